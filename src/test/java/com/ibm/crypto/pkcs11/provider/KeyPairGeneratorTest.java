/*
 * Generates RSA and DSA key pairs on a SoftHSM2 token through the provider's generators, then
 * checks them by decoding the public keys with the JDK's own KeyFactory. Each test loads the token
 * key store and stores it in a finally block, which closes it so the next test can log in. The DSA
 * tests cover three ways parameters are chosen: the fixed set for the spec size, the caller's own
 * set, and generated parameters for a size that has no fixed set.
 */
package com.ibm.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

/** Key pairs generated on the token through KeyPairGenerator "RSA" and "DSA" of IBMPKCS11. */
class KeyPairGeneratorTest {

    /**
     * The spec must be passed to initialize before generateKeyPair, because the generators refuse
     * a bare key size.
     */
    static KeyPair generate(String algorithm, AlgorithmParameterSpec spec) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "IBMPKCS11");
        generator.initialize(spec);
        return generator.generateKeyPair();
    }

    // SoftHSM's OpenSSL 3 makes DSA keys only with p of 1024, 2048 or 3072 bits, so the sizes
    // below are among those.

    /** A DSA pair from a new generator, with its public key as the JDK reads it. */
    private static DSAPublicKey dsaPublicKey(KeyStore ks, int size, DSAParameterSpec params) throws Exception {
        KeyPair pair = generate("DSA", new PKCS11DSAKeyPairParameterSpec(ks, size, params));
        // Decoding the encoded key with the JDK's KeyFactory checks that it is a standard X.509
        // key and gives access to its DSA parameters.
        return (DSAPublicKey) KeyFactory.getInstance("DSA")
                .generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
    }

    @Test
    void rsaPairHasTheAskedModulusLength() throws Exception {
        KeyStore ks = TestToken.load();
        try {
            for (int size : new int[] { 1024, 2048 }) {
                KeyPair pair = generate("RSA", new PKCS11RSAKeyPairParameterSpec(ks, size));
                RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
                // The modulus must have exactly the requested number of bits, first 1024 and then
                // 2048.
                assertEquals(size, pub.getModulus().bitLength());
                assertInstanceOf(RSAPKCS11PrivateKey.class, pair.getPrivate());
                // A non-null token object shows that the private key lives on the token.
                assertNotNull(((RSAPKCS11PrivateKey) pair.getPrivate()).getObject());
            }
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void dsaPairUsesTheFixedParametersOfTheSpecSize() throws Exception {
        KeyStore ks = TestToken.load();
        try {
            // With no parameters at size 1024, the public key's p must equal the fixed p_1024 of
            // DSAParameterGenerator.
            assertEquals(DSAParameterGenerator.p_1024, dsaPublicKey(ks, 1024, null).getParams().getP());
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void dsaPrivateKeyTextHoldsNoPrivateValue() throws Exception {
        KeyStore ks = TestToken.load();
        try {
            DSAPKCS11PrivateKey key = (DSAPKCS11PrivateKey) generate("DSA",
                    new PKCS11DSAKeyPairParameterSpec(ks, 1024, null)).getPrivate();
            assertNotNull(key.getValue());
            // BigInteger.toString gives the private value in decimal, and the key's text form must
            // not contain it.
            assertFalse(key.toString().contains(key.getValue().toString()));
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void dsaPairCarriesTheCallersParameters() throws Exception {
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("DSA", "SUN");
        // These parameters are made for 2048 bits while the spec asks for 1024, so an equal p
        // shows that the caller's parameters take precedence over the size.
        jdk.initialize(2048);
        DSAParams given = ((DSAPublicKey) jdk.generateKeyPair().getPublic()).getParams();
        DSAParameterSpec params = new DSAParameterSpec(given.getP(), given.getQ(), given.getG());
        KeyStore ks = TestToken.load();
        try {
            assertEquals(params.getP(), dsaPublicKey(ks, 1024, params).getParams().getP());
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void dsaPairOfAnotherSizeGetsGeneratedParameters() throws Exception {
        KeyStore ks = TestToken.load();
        try {
            // 2048 has no fixed set, so p comes from generated parameters and must still have 2048
            // bits.
            assertEquals(2048, dsaPublicKey(ks, 2048, null).getParams().getP().bitLength());
        } finally {
            ks.store(null, null);
        }
    }

    @Test
    void generatorsNeedASpecNamingATokenKeyStore() throws Exception {
        TestToken.make();
        KeyStore other = KeyStore.getInstance("PKCS12");
        // Loading with null gives an empty PKCS12 store, because a KeyStore must be loaded before
        // use.
        other.load(null, null);
        for (String algorithm : new String[] { "RSA", "DSA" }) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "IBMPKCS11");
            // initialize(int) carries no key store, and both generators reject it with this
            // message.
            UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                    () -> generator.initialize(1024));
            assertEquals("Parameters must be specified", e.getMessage());
        }
        // A spec that names a key store of another type is rejected inside generate.
        InvalidAlgorithmParameterException e = assertThrows(InvalidAlgorithmParameterException.class,
                () -> generate("RSA", new PKCS11RSAKeyPairParameterSpec(other, 1024)));
        assertEquals("Invalid KeyStore type", e.getMessage());
        e = assertThrows(InvalidAlgorithmParameterException.class,
                () -> generate("DSA", new PKCS11DSAKeyPairParameterSpec(other, 1024, null)));
        assertEquals("Invalid KeyStore type", e.getMessage());
    }
}
