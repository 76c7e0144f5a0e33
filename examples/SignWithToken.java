/*
 * Signs one fixed message with a key pair made on a PKCS#11 token and checks the signature, first
 * with RSA and then with DSA. The token key store must be loaded first, because each key pair
 * generator takes it inside its parameter spec and makes the keys on its token.
 */
import com.ibm.crypto.pkcs11.provider.IBMPKCS11;
import com.ibm.crypto.pkcs11.provider.PKCS11DSAKeyPairParameterSpec;
import com.ibm.crypto.pkcs11.provider.PKCS11RSAKeyPairParameterSpec;

import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;

/**
 * Loads the token key store named by the first argument with the PIN given second, generates an
 * RSA and a DSA key pair on the token, and signs and verifies with each.
 */
public class SignWithToken {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new IBMPKCS11());
        KeyStore ks = KeyStore.getInstance("PKCS11KeyStore", "IBMPKCS11");
        try (FileInputStream in = new FileInputStream(args[0])) {
            ks.load(in, args[1].toCharArray());
        }
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "IBMPKCS11");
        // 2048 is the modulus length in bits, so the RSA signature printed below is 2048 / 8 = 256
        // bytes long.
        rsa.initialize(new PKCS11RSAKeyPairParameterSpec(ks, 2048));
        signAndVerify("SHA1withRSA", rsa.generateKeyPair());
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", "IBMPKCS11");
        // With null parameters the generator chooses them; the tests show that at size 1024 it
        // uses the fixed 1024-bit set of DSAParameterGenerator.
        dsa.initialize(new PKCS11DSAKeyPairParameterSpec(ks, 1024, null));
        signAndVerify("SHA1withDSA", dsa.generateKeyPair());
        // Storing with no stream and no password writes no file; the tests call it this way to
        // close the key store before the next load.
        ks.store(null, null);
    }

    private static void signAndVerify(String algorithm, KeyPair pair) throws Exception {
        byte[] data = "signed on the token".getBytes();
        Signature signer = Signature.getInstance(algorithm, "IBMPKCS11");
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(algorithm, "IBMPKCS11");
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        System.out.println(algorithm + ": " + signature.length + "-byte signature, verified: " + verifier.verify(signature));
    }
}
