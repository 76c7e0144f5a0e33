/*
 * Generates one RSA and one DSA key pair on the SoftHSM2 token through IBMPKCS11, once for all
 * tests. It then signs fixed data with the token's private keys and checks that each signature
 * verifies on the token, and for RSA also in the JDK's SunRsaSign. A one-bit change to the data
 * must make verification fail. It also checks that software keys from the PKCS12 store are refused
 * with an InvalidKeyException whose message names the expected key type. The key store opened in
 * generatePairs stays shared until closeStore runs after the last test.
 */
package com.ibm.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Signatures of IBMPKCS11 with key pairs generated on the token. */
class SignatureTest {

    private static final byte[] DATA = "data signed on the token".getBytes();

    private static KeyStore ks;

    private static KeyPair rsa;

    private static KeyPair dsa;

    @BeforeAll
    static void generatePairs() throws Exception {
        // TestToken.load builds the token and registers the IBMPKCS11 provider on first use, so it
        // must run before any Signature.getInstance that names that provider.
        ks = TestToken.load();
        // 3072 bits: the signatures are longer than 256 bytes.
        rsa = KeyPairGeneratorTest.generate("RSA", new PKCS11RSAKeyPairParameterSpec(ks, 3072));
        dsa = KeyPairGeneratorTest.generate("DSA", new PKCS11DSAKeyPairParameterSpec(ks, 1024, null));
    }

    @AfterAll
    static void closeStore() throws Exception {
        ks.store(null, null);
    }

    static byte[] sign(String algorithm, KeyPair pair, byte[] data) throws Exception {
        Signature signer = Signature.getInstance(algorithm, "IBMPKCS11");
        signer.initSign(pair.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    static boolean verify(String algorithm, PublicKey key, String provider, byte[] data, byte[] signature)
            throws Exception {
        Signature verifier = Signature.getInstance(algorithm, provider);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * Flips the lowest bit of the first byte in a copy, so DATA itself stays unchanged for the
     * other tests. For example, 'd' (0x64) becomes 'e' (0x65). An empty array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] changed(byte[] data) {
        byte[] copy = data.clone();
        copy[0] ^= 1;
        return copy;
    }

    @ParameterizedTest
    @ValueSource(strings = { "SHA1withRSA", "MD5withRSA", "MD2withRSA" })
    void rsaSignatureVerifiesInTheJdkAndOnTheToken(String algorithm) throws Exception {
        byte[] signature = sign(algorithm, rsa, DATA);
        // Rebuilds the public key from its X.509 encoding with the default RSA KeyFactory, so
        // SunRsaSign gets a key object of its own type instead of the token's key.
        PublicKey jdkKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded()));
        assertTrue(verify(algorithm, jdkKey, "SunRsaSign", DATA, signature));
        assertTrue(verify(algorithm, rsa.getPublic(), "IBMPKCS11", DATA, signature));
        // Same signature, but over data that differs in one bit, so the token must report it as
        // invalid and return false.
        assertFalse(verify(algorithm, rsa.getPublic(), "IBMPKCS11", changed(DATA), signature));
    }

    @Test
    void dsaSignatureVerifiesOnTheToken() throws Exception {
        byte[] signature = sign("SHA1withDSA", dsa, DATA);
        assertTrue(verify("SHA1withDSA", dsa.getPublic(), "IBMPKCS11", DATA, signature));
        assertFalse(verify("SHA1withDSA", dsa.getPublic(), "IBMPKCS11", changed(DATA), signature));
    }

    @Test
    void rawDataSignaturesVerifyOnTheToken() throws Exception {
        byte[] data = "twenty bytes of data".getBytes();
        // The Datawith algorithms sign the bytes as given, without hashing first; this string is
        // 20 bytes long, the size of a SHA-1 digest.
        assertTrue(verify("DatawithRSA", rsa.getPublic(), "IBMPKCS11", data, sign("DatawithRSA", rsa, data)));
        assertTrue(verify("DatawithDSA", dsa.getPublic(), "IBMPKCS11", data, sign("DatawithDSA", dsa, data)));
    }

    @Test
    void softwareKeysAreRefused() throws Exception {
        KeyStore soft = TestToken.software();
        // A software RSA private key passed to the token's signer must be refused at initSign,
        // before any data is signed.
        InvalidKeyException e = assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA1withRSA",
                "IBMPKCS11").initSign((java.security.PrivateKey) soft.getKey("rsa", TestToken.SOFT_PASSWORD)));
        assertTrue(e.getMessage().startsWith("not a RSA private key: "));
        e = assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA1withDSA", "IBMPKCS11")
                .initSign((java.security.PrivateKey) soft.getKey("dsa", TestToken.SOFT_PASSWORD)));
        assertTrue(e.getMessage().startsWith("not a DSA private key: "));
        // The DSA certificate's public key is given to an RSA verifier, so the refusal comes from
        // the key type not matching.
        e = assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA1withRSA", "IBMPKCS11")
                .initVerify(soft.getCertificate("dsa").getPublicKey()));
        assertTrue(e.getMessage().startsWith("not a RSA public key: "));
        // Software public keys are refused too: only token keys verify.
        for (String algorithm : new String[] { "SHA1withRSA", "MD5withRSA", "MD2withRSA", "DatawithRSA",
                "SHA1withDSA", "DatawithDSA" }) {
            // The key type comes from the algorithm's suffix: "MD2withRSA" gives "RSA" and
            // "DatawithDSA" gives "DSA". Its lower-case form is the alias keytool used in
            // TestToken.
            String type = algorithm.endsWith("RSA") ? "RSA" : "DSA";
            // A fresh verifier for each algorithm, declared inside the loop so the lambda can
            // capture it as effectively final.
            Signature verifier = Signature.getInstance(algorithm, "IBMPKCS11");
            e = assertThrows(InvalidKeyException.class,
                    () -> verifier.initVerify(soft.getCertificate(type.toLowerCase()).getPublicKey()));
            assertTrue(e.getMessage().startsWith("not a " + type + " public key: "));
        }
    }
}
