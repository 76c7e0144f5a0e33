/*
 * Generates secret keys on a PKCS#11 token through the provider's session, using the
 * key-generation mechanism the builder chooses for the algorithm. The init methods set the key
 * size in bytes and, when given a PKCS11SecretKeyParameterSpec, the key's id, label and usage
 * flags; these fields persist over later generateKey calls. engineGenerateKey starts from the
 * configured GENERATE attributes, overlays the fields set by init, settles the value length, and
 * passes the attributes as parallel arrays to session.generateKey. The resulting token object is
 * wrapped in a GeneralKey, and if that wrapping fails the token object is destroyed.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class GeneralPKCS11KeyGenerator extends KeyGeneratorSpi {

    /**
     * Session from the provider, used for every key generation.
     */
    private PKCS11Session session = null;

    private Config config = null;

    /**
     * The id, label and Boolean flags below are set only by the spec-based init; null means the
     * attribute is left to the configuration or the token.
     */
    private byte[] id = null;

    private String label = null;

    private Boolean isToken = null;

    private Boolean isSensitive = null;

    private Boolean encrypt = null;

    private Boolean wrapping = null;

    private Boolean extractable = null;

    // Flag to track if engineInit was called with a PKCS11SecretKeyParameterSpec
    private boolean keySpecUsed = false;

    // size in bytes
    private int keySize = 0;

    /**
     * Supplies the mechanism, key type, algorithm name and default key size.
     */
    private KeyMechanismBuilder mechanismBuilder;

    private static Debug debug = Debug.getInstance("pkcs11impl");

    private static String className = "com.ibm.crypto.pkcs11impl.provider."
            + "GeneralPKCS11KeyGenerator";

    /**
     * The provider must be the PKCS#11 provider class, since it is cast to obtain the session and
     * config.
     */
    public GeneralPKCS11KeyGenerator(Provider provider, String algorithm) {
        IBMPKCS11Impl.verifyJceJar();
        session = ((IBMPKCS11Impl) provider).getSession();
        config = ((IBMPKCS11Impl) provider).getConfig();
        mechanismBuilder = MechanismBuilderImpl
                .createKeyMechanismBuilder(algorithm);
    }

    protected void engineInit(SecureRandom random) {
        // Converts the builder's default size from bits to bytes, e.g. 128 bits gives 16.
        keySize = mechanismBuilder.getDefaultKeySize() / 8;
    }

    // SecureRandom is ignored
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Only a PKCS11SecretKeyParameterSpec or a subclass is accepted; null is rejected as well.
        if (params == null || !(params instanceof PKCS11SecretKeyParameterSpec))
            throw new InvalidAlgorithmParameterException(
                    "PKCS11 Secret Key Parameters must be specified");
        PKCS11SecretKeyParameterSpec spec = (PKCS11SecretKeyParameterSpec) params;

        try {
            // ISO-8859-1 maps each character from 0 to 255 to one byte; if that encoding cannot be
            // used, the platform default encoding is tried.
            id = spec.getKeyID().getBytes("8859_1");
        } catch (Exception e) {
            id = spec.getKeyID().getBytes();
        }
        label = spec.getLabel();
        isToken = spec.getToken();
        isSensitive = spec.getSensitive();
        encrypt = spec.getEncrypt();
        wrapping = spec.getWrap();
        extractable = spec.getExtractable();

        // Key size from the spec: the generic spec must match the builder's key type and gives its
        // own byte count, DES specs give 8 and DESede specs 24; any other spec keeps the size set
        // earlier.
        if (params instanceof GeneralPKCS11KeyParameterSpec) {
            GeneralPKCS11KeyParameterSpec gSpec = (GeneralPKCS11KeyParameterSpec) params;
            if (gSpec.getKeyType() != mechanismBuilder.getKeyType()) {
                throw new InvalidAlgorithmParameterException(
                        "The Secret Key type must be "
                                + mechanismBuilder.getAlgorithm());
            }
            keySize = gSpec.getKeySizeInBytes();
        } else if (params instanceof DESPKCS11KeyParameterSpec) {
            keySize = 8;
        } else if (params instanceof DESedePKCS11KeyParameterSpec) {
            keySize = 24;
        }
        // Marks the flags as caller-chosen, so engineGenerateKey does not apply its defaults when
        // no config exists.
        keySpecUsed = true;

    }

    // SecureRandom is ignored
    protected void engineInit(int keysize, SecureRandom random) {
        // Validates the size in bits for each known generation mechanism; any other mechanism
        // accepts any size.
        int mechanism = mechanismBuilder.getMechanism();
        switch (mechanism) {
        case 288: // CKM_DES_KEY_GEN
            if (keysize != 64) {
                throw new InvalidParameterException(
                        "DES key length must be 64 bits");
            }
            break;
        case 305: // CKM_DES3_KEY_GEN
            // 168 bits, without parity, is treated as 192, so a DESede key is stored as 24 bytes.
            if (keysize == 168)
                keysize = 192;
            if (keysize != 192) {
                throw new InvalidParameterException(
                        "DESede key length should be specified as 168 bits.  A value of 192 (which includes the DESede key parity bits) will also be accepted.");
            }
            break;

        case 272: // CKM_RC4_KEY_GEN
            if (keysize < 8 || keysize > 2048) {
                throw new InvalidParameterException(
                        "ARCFOUR key length must be between 8 and 2048 bits");
            }
            break;

        case 4224: // CKM_AES_KEY_GEN
            if (keysize != 128 && keysize != 192 && keysize != 256) {
                throw new InvalidParameterException(
                        "AES key length must be 128, 192, or 256 bits");
            }
            break;

        case 4240: // CKM_BLOWFISH_KEY_GEN
            if (keysize < 32 || keysize > 448) {
                throw new InvalidParameterException(
                        "Blowfish key length must be between 32 and 448 bits");
            }
            break;
        }

        // Integer division truncates: 40 bits gives 5 bytes, and 50 bits gives 6.
        keySize = keysize / 8;
    }

    /**
     * Builds the attribute set for generation, generates on the token and returns the key; any
     * failure surfaces as RuntimeException.
     */
    protected SecretKey engineGenerateKey() {

        PKCS11Object obj = null;
        HashMap<Integer, Object> hattrs = new HashMap<Integer, Object>();
        Boolean setValueLength = true;

        // Config attributes are the base, and the fields below override any that share a type.
        if (config != null) {
            hattrs.putAll(config.getAttributes("GENERATE",
                    PKCS11Object.SECRET_KEY, mechanismBuilder.getKeyType()));
            HashMap<Integer, Object> tempAttrs = config.getAttributes("GENERATE",
                    PKCS11Object.SECRET_KEY, mechanismBuilder.getKeyType());
            int valueLen = 0;
            // 353 = CKA_VALUE_LEN; a configured value of -1 suppresses it
            if (tempAttrs.get(353) != null) {
                valueLen = ((Integer) tempAttrs.get(353)).intValue();
            }
            if (valueLen == -1) {
                setValueLength = false;
            }
        } else if (!keySpecUsed) {
            // Without config and without a spec, the key is a session object that is not sensitive
            // and is usable for encryption and wrapping.
            isToken = new Boolean(false);
            isSensitive = new Boolean(false);
            encrypt = new Boolean(true);
            wrapping = new Boolean(true);
        }
        if (id != null) {
            hattrs.put(258, id); // CKA_ID
        }
        if (label != null) {
            hattrs.put(3, label); // CKA_LABEL
        }
        if (isToken != null) {
            hattrs.put(1, isToken); // CKA_TOKEN
        }
        if (isSensitive != null) {
            hattrs.put(259, isSensitive); // CKA_SENSITIVE
        }
        if (encrypt != null) {
            // One flag drives both encryption and decryption, and likewise wrap and unwrap below.
            hattrs.put(260, encrypt); // CKA_ENCRYPT
            hattrs.put(261, encrypt); // CKA_DECRYPT
        }
        if (wrapping != null) {
            hattrs.put(262, wrapping); // CKA_WRAP
            hattrs.put(263, wrapping); // CKA_UNWRAP
        }
        if (extractable != null) {
            hattrs.put(354, extractable); // CKA_EXTRACTABLE
        }
        int mechanism = mechanismBuilder.getMechanism();
        int[] attrTypes;
        Object[] attrValues;

        // If keySize was not specified yet, set it to the default keySize for
        // this algorithm (if the corresponding PKCS11SecretKeyParameterSpec
        // was not used and if VALUE_LEN isn't used)
        if (keySize > 0) {
            // A configured length of -1 drops the value-length attribute, even though a size was
            // set, since that -1 came in with the config attributes.
            if (setValueLength) {
                hattrs.put(353, new Integer(keySize));
            } else {
                hattrs.remove(new Integer(353));
            }
        } else if (setValueLength) {
            // No size yet, so the builder's default is applied first, e.g. 16 bytes when the
            // default is 128 bits.
            engineInit(null);
            hattrs.put(353, new Integer(keySize));
        } else {
            hattrs.remove(new Integer(353));
        }
        // Flattens the map into parallel arrays in the map's iteration order; count keeps each
        // type next to its value.
        attrTypes = new int[hattrs.size()];
        attrValues = new Object[hattrs.size()];
        Set keys = hattrs.keySet();
        Iterator it = keys.iterator();
        Integer key;
        int count = 0;

        while (it.hasNext()) {
            key = (Integer) it.next();
            attrTypes[count] = key.intValue();
            attrValues[count++] = hattrs.get(key);
            if (debug != null) {
                debug.text(16384L, className,
                        "engineGenerateKey_0.5", "attrType = "
                                + attrTypes[count - 1]);
                debug.text(16384L, className,
                        "engineGenerateKey_0.5", "attrValue = "
                                + attrValues[count - 1]);
            }
        }

        try {
            // Any generation failure is rethrown as RuntimeException carrying only the cause's
            // message.
            obj = session.generateKey(mechanism, null, attrTypes, attrValues);
        } catch (Exception e) {
            if (debug != null) {
                debug
                        .exception(16384L, className,
                                "engineGenerateKey_1", e);
            }
            throw new RuntimeException(e.getMessage());
        }

        SecretKey genKey = null;
        try {
            // Ties the generated token object to this session and the builder's algorithm name.
            genKey = new GeneralKey(session, obj, mechanismBuilder
                    .getAlgorithm());
        } catch (Exception e) {
            // The generated object is removed, and the failure is reported as for generation.
            obj.destroy();
            throw new RuntimeException(e.getMessage());
        }

        return genKey;

    }

    /**
     * Reads one attribute from a token object, returning null instead of throwing when the read
     * fails.
     */
    private Object getValue(PKCS11Object pkcs11obj, int attr) {
        if (debug != null) {
            debug.entry(16384L, className, "getValue",
                    pkcs11obj, new Integer(attr));
        }

        Object rtn;
        try {
            rtn = pkcs11obj.getAttributeValue(attr);
        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L, className, "getValue",
                        e.getMessage());
            }
            rtn = null;
        }

        if (debug != null) {
            debug.exit(16384L, className, "getValue");
        }
        return rtn;
    }
}
