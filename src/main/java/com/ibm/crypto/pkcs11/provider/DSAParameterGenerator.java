package com.ibm.crypto.pkcs11.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * AlgorithmParameterGenerator "DSA" of the IBMPKCS11 provider; it hands the generation on to the
 * JDK's "SUN" provider. It also holds the fixed DSA parameter sets for 512, 768 and 1024 bits,
 * the same ones the JDK's own DSA key pair generator uses for those sizes.
 */
public final class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {

    static final BigInteger p_512, q_512, g_512;
    static final BigInteger p_768, q_768, g_768;
    static final BigInteger p_1024, q_1024, g_1024;

    static {
        // Runs three SUN key generations when the class loads, one per size. The tests compare
        // p_1024 with the parameters of token keys.
        DSAParams params = fixedParameters(512);
        p_512 = params.getP();
        q_512 = params.getQ();
        g_512 = params.getG();
        params = fixedParameters(768);
        p_768 = params.getP();
        q_768 = params.getQ();
        g_768 = params.getG();
        params = fixedParameters(1024);
        p_1024 = params.getP();
        q_1024 = params.getQ();
        g_1024 = params.getG();
    }

    /** The parameters of a key from the JDK's DSA key pair generator, which uses the fixed set. */
    private static DSAParams fixedParameters(int size) {
        // A missing SUN generator becomes a ProviderException, which here in static initialization
        // fails the class load.
        KeyPairGenerator generator = IBMPKCS11.sun(() -> KeyPairGenerator.getInstance("DSA", "SUN"));
        generator.initialize(size);
        // Only the parameters are kept and the generated pair is dropped; this relies on SUN using
        // its fixed set for these sizes.
        return ((DSAPublicKey) generator.generateKeyPair().getPublic()).getParams();
    }

    private final AlgorithmParameterGenerator generator;

    public DSAParameterGenerator() throws GeneralSecurityException {
        // Unlike fixedParameters, a lookup failure here reaches the caller as the checked
        // exception.
        generator = AlgorithmParameterGenerator.getInstance("DSA", "SUN");
    }

    protected void engineInit(int size, SecureRandom random) {
        generator.init(size, random);
    }

    protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        generator.init(genParamSpec, random);
    }

    protected AlgorithmParameters engineGenerateParameters() {
        return generator.generateParameters();
    }
}
