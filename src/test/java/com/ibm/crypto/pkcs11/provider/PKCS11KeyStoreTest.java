/*
 * Exercises the token key store on a SoftHSM2 token: imported RSA and DSA keys with certificates,
 * trusted certificates, deletion, a failed replacement, a foreign certificate with a clashing
 * label, chain order, the library path, and login failures. Each check reads the token through a
 * fresh load after a store, so it sees what was written to the token rather than what the open
 * store holds in memory. Several tests delete the entries they create before the final store.
 */
package com.ibm.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import com.ibm.pkcs11.PKCS11Object;

import org.junit.jupiter.api.Test;

/**
 * The key store jobs on a SoftHSM2 token. Each test stores (closes) its key store before the next
 * load, as the token allows one login at a time.
 */
class PKCS11KeyStoreTest {

    /** Imports the software key "rsa" or "dsa" under alias, then reloads the store. */
    private static KeyStore importAndReload(String softAlias, String alias) throws Exception {
        // The software store holds the keys and certificates, under "rsa" and "dsa", that are
        // copied to the token.
        KeyStore soft = TestToken.software();
        KeyStore ks = TestToken.load();
        // The token entry gets a null password, because the store already logged in with the PIN
        // when it was loaded.
        ks.setKeyEntry(alias, soft.getKey(softAlias, TestToken.SOFT_PASSWORD), null,
                soft.getCertificateChain(softAlias));
        // Storing closes this store, so the reload below must log in again and read the entry from
        // the token.
        ks.store(null, null);
        // The caller receives an open store and must store it when done.
        return TestToken.load();
    }

    private static void assertKeyEntry(KeyStore ks, String softAlias, String alias, Class<?> keyClass)
            throws Exception {
        // Taken from the software store, so the token's copy can be compared with it byte for
        // byte.
        Certificate cert = TestToken.software().getCertificate(softAlias);
        try {
            assertTrue(Collections.list(ks.aliases()).contains(alias));
            assertTrue(ks.isKeyEntry(alias));
            Key key = ks.getKey(alias, null);
            assertInstanceOf(keyClass, key);
            assertInstanceOf(PrivateKey.class, key);
            assertArrayEquals(cert.getEncoded(), ks.getCertificate(alias).getEncoded());
            // The key was imported with a one-certificate chain, so exactly one certificate must
            // come back.
            assertEquals(1, ks.getCertificateChain(alias).length);
            assertEquals(alias, ks.getCertificateAlias(cert));
        } finally {
            // Stored even when an assertion fails, so the next test can log in.
            ks.store(null, null);
        }
    }

    @Test
    void rsaKeyWithCertificateIsStoredOnTheToken() throws Exception {
        assertKeyEntry(importAndReload("rsa", "rsakey"), "rsa", "rsakey", RSAPKCS11PrivateKey.class);
    }

    @Test
    void dsaKeyWithCertificateIsStoredOnTheToken() throws Exception {
        assertKeyEntry(importAndReload("dsa", "dsakey"), "dsa", "dsakey", DSAPKCS11PrivateKey.class);
    }

    @Test
    void trustedCertificateIsStoredOnTheToken() throws Exception {
        Certificate cert = TestToken.software().getCertificate("rsa");
        KeyStore ks = TestToken.load();
        // A certificate without a key becomes a trusted certificate entry.
        ks.setCertificateEntry("trusted", cert);
        ks.store(null, null);
        ks = TestToken.load();
        try {
            assertTrue(ks.isCertificateEntry("trusted"));
            assertArrayEquals(cert.getEncoded(), ks.getCertificate("trusted").getEncoded());
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void deletedEntryIsGoneAfterReload() throws Exception {
        KeyStore ks = importAndReload("rsa", "gone");
        ks.deleteEntry("gone");
        ks.store(null, null);
        ks = TestToken.load();
        try {
            assertFalse(ks.containsAlias("gone"));
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void failedReplacementLeavesTheEntry() throws Exception {
        KeyStore ks = importAndReload("rsa", "kept");
        Key tokenKey = ks.getKey("kept", null);
        // The chain's one certificate cannot be stored, so the replacement fails.
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("kept", tokenKey, null, new Certificate[] { null }));
        // Stored and reloaded to show that the failed call left the token entry and its
        // certificate unchanged.
        ks.store(null, null);
        KeyStore reloaded = TestToken.load();
        try {
            assertTrue(reloaded.isKeyEntry("kept"));
            assertArrayEquals(TestToken.software().getCertificate("rsa").getEncoded(),
                    reloaded.getCertificate("kept").getEncoded());
            reloaded.deleteEntry("kept");
        } finally {
            reloaded.store(null, null);
        }
    }

    @Test
    void certificateLabelledLikeAKeyTakesAnotherAlias() throws Exception {
        KeyStore ks = importAndReload("rsa", "shared");
        // A certificate that another application stored with the key's label, and another ID.
        X509Certificate other = (X509Certificate) TestToken.software().getCertificate("dsa");
        ((RSAPKCS11PublicKey) ks.getKey(null, null)).getOpenSessions()[0].createObject(
                new int[] { 0, 1, 3, 128, 257, 17 },
                new Object[] { PKCS11Object.CERTIFICATE, Boolean.TRUE, "shared", PKCS11Object.X_509,
                        other.getSubjectX500Principal().getEncoded(), other.getEncoded() });
        // The new certificate shares the label "shared" with the key but belongs to the "dsa"
        // software entry.
        ks.store(null, null);
        KeyStore reloaded = TestToken.load();
        try {
            assertTrue(reloaded.isKeyEntry("shared"));
            // "shared" stays a key entry and certAlias must be a certificate entry, so the
            // certificate was given an alias other than "shared".
            String certAlias = reloaded.getCertificateAlias(other);
            assertTrue(reloaded.isCertificateEntry(certAlias));
            reloaded.deleteEntry("shared");
            reloaded.deleteEntry(certAlias);
        } finally {
            reloaded.store(null, null);
        }
    }

    @Test
    void chainIsReloadedLeafFirst() throws Exception {
        // The software key "rsa" certified as CN=Server by CN=Mid, CN=Top and CN=Root: names with
        // upper case letters, in a chain long enough for the order to matter.
        TestToken.make();
        Path dir = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent();
        String cas = dir.resolve("ca.p12").toString();
        String csr = dir.resolve("rsa.csr").toString();
        // One request for the software key "rsa" is reused for every certificate below, so all
        // four certificates certify that same public key.
        TestToken.run("keytool", "-certreq", "-keystore", dir.resolve("software.p12").toString(), "-storepass",
                "changeit", "-alias", "rsa", "-file", csr);
        for (String ca : new String[] { "Root", "Top", "Mid" }) {
            TestToken.run("keytool", "-genkeypair", "-keystore", cas, "-storetype", "PKCS12", "-storepass",
                    "changeit", "-alias", ca, "-keyalg", "EC", "-dname", "CN=" + ca);
        }
        // Each row is {subject, issuer}: Server by Mid, Mid by Top, Top by Root, and Root by
        // itself. The chain is built in this order, with the leaf at index 0.
        String[][] issued = { { "Server", "Mid" }, { "Mid", "Top" }, { "Top", "Root" }, { "Root", "Root" } };
        Certificate[] chain = new Certificate[issued.length];
        for (int i = 0; i < issued.length; i++) {
            String cer = dir.resolve(issued[i][0] + ".cer").toString();
            TestToken.run("keytool", "-gencert", "-keystore", cas, "-storepass", "changeit", "-alias", issued[i][1],
                    "-infile", csr, "-outfile", cer, "-dname", "CN=" + issued[i][0]);
            try (FileInputStream in = new FileInputStream(cer)) {
                chain[i] = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        KeyStore ks = TestToken.load();
        ks.setKeyEntry("chained", TestToken.software().getKey("rsa", TestToken.SOFT_PASSWORD), null, chain);
        ks.store(null, null);
        ks = TestToken.load();
        try {
            // getCertificate must return chain[0], the CN=Server leaf, which shows that the order
            // survived storing and reloading.
            assertArrayEquals(chain[0].getEncoded(), ks.getCertificate("chained").getEncoded());
            ks.deleteEntry("chained");
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void libraryNamedWithoutDirectoryIsFoundOnTheLibraryPath() throws Exception {
        // The build puts SoftHSM's folder on the test JVM's library path.
        KeyStore ks = TestToken.load("libsofthsm2.so:0", TestToken.PIN);
        try {
            // A non-null key shows that the store loaded and logged in with a library given by
            // file name only.
            assertNotNull(ks.getKey(null, null));
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void wrongPinFailsToLogIn() throws Exception {
        // "9999" is not the token PIN, so loading fails at login with a message naming slot 0.
        IOException e = assertThrows(IOException.class, () -> TestToken.load(TestToken.LINE, "9999".toCharArray()));
        assertTrue(e.getMessage().startsWith("cannot login to slot 0 : "), e.getMessage());
    }

    @Test
    void lineWithoutLibraryIsRefused() throws Exception {
        // A line that names no library is refused with this exact message.
        IOException e = assertThrows(IOException.class, () -> TestToken.load("no library here", TestToken.PIN));
        assertEquals("Invalid library name", e.getMessage());
    }
}
