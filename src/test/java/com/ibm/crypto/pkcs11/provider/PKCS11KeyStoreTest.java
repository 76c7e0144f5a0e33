package com.ibm.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The key store jobs on a SoftHSM2 token. Each test stores (closes) its key store before the next
 * load, as the token allows one login at a time.
 */
class PKCS11KeyStoreTest {

    /** Imports the software key "rsa" or "dsa" under alias, then reloads the store. */
    private static KeyStore importAndReload(String softAlias, String alias) throws Exception {
        KeyStore soft = TestToken.software();
        KeyStore ks = TestToken.load();
        ks.setKeyEntry(alias, soft.getKey(softAlias, TestToken.SOFT_PASSWORD), null,
                soft.getCertificateChain(softAlias));
        ks.store(null, null);
        return TestToken.load();
    }

    private static void assertKeyEntry(KeyStore ks, String softAlias, String alias, Class<?> keyClass)
            throws Exception {
        Certificate cert = TestToken.software().getCertificate(softAlias);
        try {
            assertTrue(Collections.list(ks.aliases()).contains(alias));
            assertTrue(ks.isKeyEntry(alias));
            Key key = ks.getKey(alias, null);
            assertInstanceOf(keyClass, key);
            assertInstanceOf(PrivateKey.class, key);
            assertArrayEquals(cert.getEncoded(), ks.getCertificate(alias).getEncoded());
            assertEquals(1, ks.getCertificateChain(alias).length);
            assertEquals(alias, ks.getCertificateAlias(cert));
        } finally {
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
    void wrongPinFailsToLogIn() throws Exception {
        IOException e = assertThrows(IOException.class, () -> TestToken.load(TestToken.LINE, "9999".toCharArray()));
        assertTrue(e.getMessage().startsWith("cannot login to slot 0 : "), e.getMessage());
    }

    @Test
    void lineWithoutLibraryIsRefused() throws Exception {
        IOException e = assertThrows(IOException.class, () -> TestToken.load("no library here", TestToken.PIN));
        assertEquals("Invalid library name", e.getMessage());
    }
}
