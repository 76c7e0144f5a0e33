/*
 * Registers, in the constructor, a fixed table from service type and name to implementing class,
 * which the JCA framework instantiates when getInstance names this provider. The key store, key
 * pair generators and signatures are top-level classes of this package. The secure random,
 * certificate factory and digests are nested adapters that each hold one service of the JDK's
 * "SUN" provider and pass every call through. Those adapters obtain their service through sun(),
 * which turns a failed lookup into an unchecked ProviderException so it can run in field
 * initializers and constructors.
 */
package com.ibm.crypto.pkcs11.provider;

import com.ibm.security.x509.X509CertImpl;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.ProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The "IBMPKCS11" provider: a key store, key pair generators and signatures over a PKCS#11
 * token. The digests, random numbers and certificate factory that this code asks the provider for
 * by name are handed on to the JDK's "SUN" provider.
 */
public final class IBMPKCS11 extends Provider {

    /**
     * Class names are prefixed with this package, and nested classes are given by binary name with
     * '$', as in IBMPKCS11$SHA, because that is the name the class is loaded by.
     */
    private static final String PACKAGE = "com.ibm.crypto.pkcs11.provider.";

    public IBMPKCS11() {
        super("IBMPKCS11", "1.0", "IBMPKCS11 provider: key store, key pairs and signatures on a PKCS#11 token");
        put("KeyStore.PKCS11KeyStore", PACKAGE + "PKCS11KeyStore");
        put("SecureRandom.IBMSecureRandom", PACKAGE + "IBMPKCS11$IBMSecureRandom");
        put("CertificateFactory.X509", PACKAGE + "IBMPKCS11$X509Factory");
        // "SHA" is the name callers ask for; the class behind it computes SHA-1.
        put("MessageDigest.SHA", PACKAGE + "IBMPKCS11$SHA");
        put("KeyPairGenerator.RSA", PACKAGE + "RSAPKCS11KeyPairGenerator");
        put("KeyPairGenerator.DSA", PACKAGE + "DSAPKCS11KeyPairGenerator");
        put("AlgorithmParameterGenerator.DSA", PACKAGE + "DSAParameterGenerator");
        put("MessageDigest.MD5", PACKAGE + "IBMPKCS11$MD5");
        put("MessageDigest.MD2", PACKAGE + "IBMPKCS11$MD2");
        put("Signature.SHA1withRSA", PACKAGE + "PKCS11SHA1withRSA");
        put("Signature.MD5withRSA", PACKAGE + "PKCS11MD5withRSA");
        put("Signature.MD2withRSA", PACKAGE + "PKCS11MD2withRSA");
        put("Signature.SHA1withDSA", PACKAGE + "PKCS11SHA1withDSA");
        put("Signature.DatawithRSA", PACKAGE + "DatawithRSA");
        put("Signature.DatawithDSA", PACKAGE + "DatawithDSA");
    }

    /** Finds a service of the JDK's "SUN" provider; names are fixed, so a failure is a fault. */
    interface Lookup<T> {
        T get() throws GeneralSecurityException;
    }

    /**
     * Runs the lookup once and returns its result; a GeneralSecurityException, such as a missing
     * algorithm, is rethrown wrapped in a ProviderException with the original as its cause.
     */
    static <T> T sun(Lookup<T> lookup) {
        try {
            return lookup.get();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    /** SecureRandom "IBMSecureRandom": the JDK's DRBG. */
    public static final class IBMSecureRandom extends SecureRandomSpi {
        /**
         * Each IBMSecureRandom instance gets its own DRBG, so seeding one does not affect another.
         */
        private final SecureRandom random = sun(() -> SecureRandom.getInstance("DRBG", "SUN"));

        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }

    /** CertificateFactory "X509": the JDK's, giving X509CertImpl certificates. */
    public static final class X509Factory extends CertificateFactorySpi {
        private final CertificateFactory factory = sun(() -> CertificateFactory.getInstance("X.509", "SUN"));

        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            // Each certificate from the JDK factory is wrapped in X509CertImpl, so callers of this
            // provider get that class rather than the JDK's.
            return new X509CertImpl((X509Certificate) factory.generateCertificate(in));
        }

        public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
            // A new list is built because every element is replaced by its wrapper, and the order
            // of the JDK's collection is kept.
            Collection<Certificate> certs = new ArrayList<>();
            for (Certificate cert : factory.generateCertificates(in)) {
                certs.add(new X509CertImpl((X509Certificate) cert));
            }
            return certs;
        }

        /**
         * CRLs are not wrapped; they come back exactly as the JDK factory made them.
         */
        public CRL engineGenerateCRL(InputStream in) throws CRLException {
            return factory.generateCRL(in);
        }

        public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
            return factory.generateCRLs(in);
        }
    }

    /** A MessageDigest of the JDK's, by name. */
    private static class Digest extends MessageDigestSpi {
        /**
         * Each digest object owns a separate MessageDigest, so two digest objects never share
         * state.
         */
        private final MessageDigest digest;

        Digest(String algorithm) {
            digest = sun(() -> MessageDigest.getInstance(algorithm, "SUN"));
        }

        protected void engineUpdate(byte input) {
            digest.update(input);
        }

        protected void engineUpdate(byte[] input, int offset, int len) {
            digest.update(input, offset, len);
        }

        protected byte[] engineDigest() {
            // MessageDigest.digest() also resets the JDK digest, so the next update starts a new
            // hash.
            return digest.digest();
        }

        protected void engineReset() {
            digest.reset();
        }
    }

    /** MessageDigest "SHA": SHA-1. */
    public static final class SHA extends Digest {
        public SHA() {
            super("SHA-1");
        }
    }

    /** MessageDigest "MD5". */
    public static final class MD5 extends Digest {
        public MD5() {
            super("MD5");
        }
    }

    /** MessageDigest "MD2". */
    public static final class MD2 extends Digest {
        public MD2() {
            super("MD2");
        }
    }
}
