/*
 * Implements a JCE cipher whose actual work runs on a PKCS#11 token, through a PKCS11Cipher that
 * each engineInit builds from the mechanism builder's current mechanism and the provider's shared
 * session. The mechanism builder is fixed by the constructor and can be changed by setMode and
 * setPadding. It supplies the algorithm name, whether an IV is needed, whether padding is used,
 * and the mechanism itself. Init turns the caller's key into a token key; a raw secret key from
 * outside the token is imported through the provider's SecretKeyFactory and recorded, so it is
 * removed at the next init or in finalize. Update, doFinal, wrap and unwrap all delegate to the
 * PKCS11Cipher, so an init must come before any of them.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * PKCS11 cipher implementation class This class wraps a PKCS11Cipher. It imports
 * any Key that is not a PKCS11SecretKey into the token; otherwise, it assumes
 * it is already in the token.
 * 
 */

public class GeneralPKCS11Cipher extends CipherSpi {
    /**
     * IV from the last init, either taken from the caller's parameters or generated; engineGetIV
     * and engineGetParameters report it, and it stays null until a mode that needs an IV is
     * initialised.
     */
    private byte iv[] = null;

    /**
     * Replaced by a new token cipher on every engineInit; every data, wrap and unwrap call goes
     * through whichever instance the latest init created.
     */
    private PKCS11Cipher cipher = null;

    /**
     * Holds algorithm, mode and padding, and answers the block-size, padding and IV questions
     * asked throughout this class.
     */
    private CipherMechanismBuilder mechanismBuilder;

    /**
     * Set only when translateToPKCS11SecretKey imports an outside key; a key the caller passed in
     * as a PKCS11SecretKey is never recorded here, so the caller's own token keys are not removed.
     */
    private PKCS11Key hw_key_to_delete = null;

    /**
     * Session taken from the provider at construction and handed to every PKCS11Cipher this object
     * creates.
     */
    private PKCS11Session session = null;

    private Provider provider = null;

    private Config config = null;

    /**
     * Block sizes in bytes, keyed by the exact algorithm name the builder returns; a name not in
     * the map gives a block size of 0.
     */
    private static HashMap<String, Integer> BLOCK_SIZES = new HashMap<String, Integer>();
    static {
        BLOCK_SIZES.put("AES", new Integer(16));
        BLOCK_SIZES.put("DES", new Integer(8));
        BLOCK_SIZES.put("DESede", new Integer(8));
        BLOCK_SIZES.put("Blowfish", new Integer(8));
    };

    private static Debug debug = Debug.getInstance("pkcs11impl");

    /**
     * The provider must be the PKCS#11 provider class, since it is cast to read its config and
     * session; any other Provider fails the cast.
     */
    public GeneralPKCS11Cipher(Provider provider, String algorithm) {
        IBMPKCS11Impl.verifyJceJar();
        if (!IBMPKCS11Impl.verifySelfIntegrity(getClass()))
            throw new java.lang.SecurityException(
                    "The IBM JCE PKCS11 provider may have been tampered.");
        this.provider = provider;
        this.config = ((IBMPKCS11Impl) provider).getConfig();
        this.session = ((IBMPKCS11Impl) provider).getSession();
        mechanismBuilder = MechanismBuilderImpl
                .createCipherMechanismBuilder(algorithm);
    }

    /**
     * Same setup as the public constructor, but mode and padding come from the requested
     * transformation instead of builder defaults.
     */
    protected GeneralPKCS11Cipher(Provider provider, String algorithm,
            String mode, String padding) {
        IBMPKCS11Impl.verifyJceJar();
        if (!IBMPKCS11Impl.verifySelfIntegrity(getClass()))
            throw new java.lang.SecurityException(
                    "The IBM JCE PKCS11 provider may have been tampered.");
        this.provider = provider;
        this.config = ((IBMPKCS11Impl) provider).getConfig();
        this.session = ((IBMPKCS11Impl) provider).getSession();
        mechanismBuilder = MechanismBuilderImpl.createCipherMechanismBuilder(
                algorithm, mode, padding);
    }

    // NoSuchAlgorithmException - if the requested transformation is not
    // available in this provider
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        mechanismBuilder.setMode(mode);
    }

    // NoSuchPaddingException - if the requested padding mechanism is not
    // available in this provider
    protected void engineSetPadding(String paddingScheme)
            throws NoSuchPaddingException {
        mechanismBuilder.setPadding(paddingScheme);
    }

    /**
     * Looks the algorithm up in BLOCK_SIZES, e.g. DESede gives 8 bytes, and returns 0 for any
     * algorithm missing from the table.
     */
    protected int engineGetBlockSize() {
        Integer size = BLOCK_SIZES.get(mechanismBuilder.getAlgorithm());
        if (size == null)
            return 0;
        else
            return size.intValue();
    }

    /**
     * With padding, the size is rounded up to the next whole block, and aligned input gets one
     * whole extra block: for AES, 20 bytes gives 16 + 16 = 32, and 32 bytes gives 32 + 16 = 48.
     * Only inputLen is considered.
     */
    protected int engineGetOutputSize(int inputLen) {
        if (mechanismBuilder.isPadding()) {
            Integer size = BLOCK_SIZES.get(mechanismBuilder.getAlgorithm());
            int s = 0;
            if (size != null)
                s = size.intValue();
            int rem = inputLen % s;
            int ret = inputLen - rem;
            if (rem != 0)
                ret += s;
            else
                ret = inputLen + s;
            return ret;
        } else
            return inputLen;
    }

    /**
     * Returns the stored array itself, so changes made by the caller reach the IV kept here.
     */
    protected byte[] engineGetIV() {
        return iv;
    }

    /**
     * Builds an AlgorithmParameters object for the algorithm from this provider and fills it with
     * the current IV, or returns null when there is none; a failure to obtain or fill it becomes
     * an unchecked RuntimeException.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if (iv == null)
            return null;
        try {
            params = AlgorithmParameters.getInstance(mechanismBuilder
                    .getAlgorithm(), provider);
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(
                    "IBMPKCS11Impl called, but not configured");
        } catch (Exception nspe) {
            throw new RuntimeException(
                    "IBMPKCS11Impl called, but not configured");
        }
        // only IvParameterSpec is supported
        try {
            params.init(new IvParameterSpec(iv));
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException("IvParameterSpec not supported");
        }
        return params;
    }

    /**
     * Resolves the key for init: token keys are used directly, raw secret keys of the same
     * algorithm are imported, and anything else is rejected with InvalidKeyException.
     */
    private PKCS11SecretKey translateToPKCS11SecretKey(Key key)
            throws InvalidKeyException {
        PKCS11SecretKey tokenKey = null;

        // Check to make sure the key is a SecretKey or PKCS11SecretKey
        if (key == null)
            throw new InvalidKeyException("No key given");
        else {
            // A key already on the token is used as is and is not marked for removal.
            if (key instanceof PKCS11SecretKey) {
                tokenKey = (PKCS11SecretKey) key;
            } else if (!(key instanceof SecretKey)
                    || !key.getAlgorithm()
                            .equalsIgnoreCase(mechanismBuilder.getAlgorithm())
                    || !key.getFormat().equalsIgnoreCase("RAW")) {
                // Reached when the key is not a SecretKey, its algorithm name differs from the
                // builder's even ignoring case ("aes" matches "AES"), or its format is not RAW.
                throw new InvalidKeyException(
                        "Key given is not the correct key.");
            } else { // it is not a PKCS11SecretKey, import it into the token
                // import the key into the token
                SecretKeyFactory kf;
                try {
                    kf = SecretKeyFactory.getInstance(mechanismBuilder
                            .getAlgorithm(), provider);
                    // The cast expects the provider's factory to return a PKCS11SecretKey; a
                    // different result fails the cast and is reported by the catch below.
                    tokenKey = (PKCS11SecretKey) kf.translateKey((SecretKey) key);
                    // Recorded so the imported token object is removed at the next init or in
                    // finalize.
                    hw_key_to_delete = tokenKey;
                } catch (Exception e) {
                    // Every import failure is reported as InvalidKeyException, with the key's
                    // string form and the cause's message.
                    throw new InvalidKeyException("Cannot convert key: " + key
                            + " with reason: " + e.getMessage());
                }
            }
        }
        return tokenKey;
    }

    /**
     * Init without parameters: the mode must work without caller-supplied parameters, any
     * previously imported key is removed, the new key is resolved, and a fresh IV is generated
     * when one is needed.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // Passing null parameters asks the builder whether this mode can start without them; modes
        // that need a caller IV are rejected here.
        if (!mechanismBuilder.isCompatibleOperationMode(opmode, null))
            throw new InvalidKeyException("Parameters missing. IV required.");

        // Since we do our own lazy cleanup we may have some left over from a
        // previous call
        if (hw_key_to_delete != null) {
            if (debug != null)
                debug.text(16384L, "GeneralPKCS11Cipher",
                        "engineInit", "delete generated hw key");
            // The earlier import is removed before the new key is resolved, so the field can then
            // hold the key imported by this init.
            hw_key_to_delete.rm();
            hw_key_to_delete = null;
        }

        // If this throws, no new PKCS11Cipher is created, and the cipher field still holds the one
        // from any earlier init.
        PKCS11SecretKey tokenKey = translateToPKCS11SecretKey(key);

        if (mechanismBuilder.isIVRequired()) {
            // IV length equals the block size, e.g. 16 bytes for AES and 8 for DES, filled from
            // the caller's SecureRandom.
            iv = new byte[engineGetBlockSize()];
            random.nextBytes(iv);
        }

        // Create the PKCS11Cipher and set up the mechanism first
        cipher = new PKCS11Cipher(mechanismBuilder.getMechanism(), session,
                provider);
        // Next, initialize PKCS11Cipher with the PKCS11SecretKey and the IV
        cipher.engineInit(opmode, tokenKey.getObject(), iv, engineGetBlockSize());
    }

    /**
     * Init with an AlgorithmParameterSpec: the same steps as the parameterless init, except that a
     * supplied IvParameterSpec gives the IV.
     */
    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The builder checks the operation mode together with the supplied parameters, so a
        // missing IV can be rejected before any token work.
        if (!mechanismBuilder.isCompatibleOperationMode(opmode, params))
            throw new InvalidAlgorithmParameterException("IV parameter missing");

        // Since we do our own lazy cleanup we may have some left over from a
        // previous call
        if (hw_key_to_delete != null) {
            if (debug != null)
                debug.text(16384L, "GeneralPKCS11Cipher",
                        "engineInit", "delete generated hw key");
            // Same lazy removal as in the other init, done before the new key may be imported.
            hw_key_to_delete.rm();
            hw_key_to_delete = null;
        }

        PKCS11SecretKey tokenKey = translateToPKCS11SecretKey(key);

        // Parameters are only checked when the mode needs an IV; the caller's IV is used without
        // checking its length, and a random IV of block size is generated when none is given.
        if (mechanismBuilder.isIVRequired()) {
            if (params != null) {
                if (params instanceof IvParameterSpec)
                    iv = ((IvParameterSpec) params).getIV();
                else
                    throw new InvalidAlgorithmParameterException(
                            "Wrong parameter type: IV expected");
            } else {
                iv = new byte[engineGetBlockSize()];
                random.nextBytes(iv);
            }
        }

        // Create the PKCS11Cipher and set up the mechanism first
        cipher = new PKCS11Cipher(mechanismBuilder.getMechanism(), session,
                provider);
        // Next, initialize PKCS11Cipher with the PKCS11SecretKey and the IV
        cipher.engineInit(opmode, tokenKey.getObject(), iv, engineGetBlockSize());
    }

    /**
     * Extracts an IvParameterSpec from the AlgorithmParameters and hands it to the spec-based
     * init; null parameters pass a null spec, so the compatibility check there decides.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        IvParameterSpec ivSpec = null;

        // only IvParameterSpec is supported
        if (params != null) {
            try {
                ivSpec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(
                        "Wrong parameter type: IV expected");
            }
        }

        engineInit(opmode, key, ivSpec, random);
    }

    /**
     * Both update forms pass straight through to the token cipher created by the last init.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output,
                outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // The cipher stays initialized after doFinal, so a key it imported stays on the token until
        // the next init or finalize.
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    /**
     * Passes through to the token cipher, which writes the result into output at outputOffset.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws IllegalBlockSizeException,
            ShortBufferException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen,
                output, outputOffset);
    }

    // Returns key in bits (n key bytes * 8 = n bits : if n key bytes =8,
    // return 64)
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Only secret keys can be measured here; other key types are rejected at once.
        if (!(key instanceof SecretKey))
            throw new InvalidKeyException("SecretKey type expected.");

        if (key instanceof PKCS11SecretKey) {
            // Token key length comes from its value-length attribute in bytes, or from the encoded
            // form when that attribute reads 0; this step casts token keys to GeneralPKCS11Key.
            int len = ((GeneralPKCS11Key) key).getValueLen();
            if (len == 0) {
                byte[] encode = null;
                if ((encode = key.getEncoded()) != null) {
                    len = encode.length;
                }
            }
            // Shifting by three multiplies bytes by 8: a 24-byte DESede key gives 192 bits.
            return len << 3;
        } else {
            SecretKeyFactory factory;
            try {
                // An outside key is measured by importing it through the provider's factory for
                // the builder's algorithm.
                factory = SecretKeyFactory.getInstance(mechanismBuilder
                        .getAlgorithm(), provider);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
            // A key from outside the token is imported only to measure it, and the temporary token
            // object is removed before returning. It is held in a local, so a key imported at init
            // stays recorded.
            SecretKey translatedKey = factory.translateKey((SecretKey) key);
            PKCS11Key measuredKey = (PKCS11Key) translatedKey;
            // Same value-length-then-encoded rule as for token keys, applied to the temporary
            // import, e.g. 16 bytes gives 128.
            if (translatedKey instanceof GeneralPKCS11Key) {
                int len = ((GeneralPKCS11Key) translatedKey).getValueLen();
                if (len == 0) {
                    byte[] encode = null;
                    if ((encode = translatedKey.getEncoded()) != null)
                        len = encode.length;
                }
                if (measuredKey != null) {
                    measuredKey.rm();
                    measuredKey = null;
                }
                return len << 3;
            } else {
                // A translated key that is not a GeneralPKCS11Key is measured by its encoded
                // length.
                int len = translatedKey.getEncoded().length;
                if (measuredKey != null) {
                    measuredKey.rm();
                    measuredKey = null;
                }
                return len << 3;
            }
        }
    }

    /**
     * Asks ConstructKeys for an attribute template for the requested key type, with types in
     * attrs[0] and values in attrs[1]. The token cipher unwraps with that template, and the
     * resulting token object is turned into a Java key of that type; an unknown wrappedKeyType
     * returns null.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        Key result = null;
        int[] attrTypes = null;
        Object[] attrValues = null;
        Object[] attrs = new Object[2];
        PKCS11Object objKey = null;

        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            attrs = ConstructKeys.constructPublicKeyAttrs(wrappedKeyAlgorithm,
                    config);
            attrTypes = (int[]) attrs[0];
            attrValues = (Object[]) attrs[1];
            objKey = cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
            result = ConstructKeys.constructPublicKey(objKey,
                    wrappedKeyAlgorithm, provider);
            break;
        case Cipher.PRIVATE_KEY:
            attrs = ConstructKeys.constructPrivateKeyAttrs(wrappedKeyAlgorithm,
                    config);
            attrTypes = (int[]) attrs[0];
            attrValues = (Object[]) attrs[1];
            objKey = cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
            result = ConstructKeys.constructPrivateKey(objKey,
                    wrappedKeyAlgorithm, provider);
            break;
        case Cipher.SECRET_KEY:
            attrs = ConstructKeys.constructSecretKeyAttrs(wrappedKeyAlgorithm,
                    config);
            attrTypes = (int[]) attrs[0];
            attrValues = (Object[]) attrs[1];
            objKey = cipher.engineUnwrap(wrappedKey, attrTypes, attrValues);
            result = ConstructKeys.constructSecretKey(objKey,
                    wrappedKeyAlgorithm, provider);
            break;
        default:
            break;
        }

        return result;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        // The key must be a PKCS11Key; the token object is wrapped, with an output length based on
        // that object's size.
        int len = ((PKCS11Key) key).getObject().size() + 7;
        return cipher.engineWrap(((PKCS11Key) key).getObject(), len);
    }

    /**
     * This is the last chance to remove a key imported at the last init. Exceptions are caught so
     * they do not escape the finalizer.
     */
    protected void finalize() {
        if (debug != null)
            debug.entry(16384L, "GeneralPKCS11Cipher",
                    "finalize");

        // Only a key this cipher imported itself is removed; a key the caller supplied stays on
        // the token.
        if (hw_key_to_delete != null) {
            try {
                if (debug != null)
                    debug.text(16384L,
                            "GeneralPKCS11Cipher", "finalize",
                            "delete generated hw key");
                hw_key_to_delete.rm();
            } catch (Exception ex) {
                debug.exception(16384L,
                        "GeneralPKCS11Cipher", "finalize", ex);
            }
        }

        if (debug != null)
            debug.exit(16384L, "GeneralPKCS11Cipher",
                    "finalize");

    }

}
