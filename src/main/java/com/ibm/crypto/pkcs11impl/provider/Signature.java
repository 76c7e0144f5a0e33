/*
 * Adapts a PKCS#11 session to the signature engine calls. An init method picks the key object and
 * starts a sign or verify operation on the session, update calls stream data into it, and a sign
 * or verify call finishes it. Keys that are not already this package's RSA or DSA key classes are
 * translated through the provider's KeyFactory. The translated key is kept in hw_key_to_delete so
 * that the finishing call, or the next init if the operation never finished, calls rm on it.
 * isSign, mechanism, modSize and keyObject are shared state set at init and read by the later
 * calls, so an init must come before update, sign or verify. For mechanism 18, verification
 * reshapes an encoded r and s pair into a fixed 40-byte form before handing it to the session.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.crypto.provider.RSAKeyFactory;
import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * Each instance holds the single session it obtained at construction, so every operation of this
 * object runs on that session.
 */
final class Signature {

    /**
     * Obtained from the provider in the constructor; every init, update and final call goes
     * through it.
     */
    private PKCS11Session session;
    /**
     * Token object of the key chosen by the latest init; it is passed to signInit or verifyInit.
     */
    private PKCS11Object keyObject;
    /**
     * True after engineInitSign and false after engineInitVerify; engineUpdate uses it to route
     * data, and it is false before any init.
     */
    private boolean isSign;
    /**
     * PKCS#11 mechanism number given at construction and passed unchanged to every init; the
     * verify methods also compare it with 18.
     */
    private int mechanism;
    /**
     * Output buffer size for a signature. RSA init sets it from the modulus and DSA init leaves it
     * as is, so a DSA sign uses 256 or the value left by an earlier RSA init.
     */
    private int modSize = 256;
    /**
     * Key made by translation at init, if any; it stays null when the caller's key was used
     * directly.
     */
    private PKCS11Key hw_key_to_delete = null;
    private MessageDigest msgdig;
    /**
     * Source of the session and of the KeyFactory that translates foreign keys.
     */
    private Provider provider;

    /**
     * Null when tracing is off; every trace call below is guarded by a null check, so no trace
     * text is built then.
     */
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.Signature";

    /**
     * Casts the provider to IBMPKCS11Impl to get the session, so any other Provider type fails
     * here with a ClassCastException.
     */
    protected Signature(int mech, Provider provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        if (debug != null)
            debug.entry(16384L, className, "Signature", new Integer(
                    mech));
        this.mechanism = mech;
        session = ((IBMPKCS11Impl) provider).getSession();
        this.provider = provider;
        if (debug != null)
            debug.exit(16384L, className, "Signature");
    }

    /**
     * Prepares a sign operation. It first clears any key left over from an unfinished operation. A
     * JCA RSA or DSA private key is translated into this provider's key class, while a key already
     * of that class is used as given. The method then checks RSA key length and starts signInit
     * with the key's token object.
     */
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (debug != null) {
            String keyString = key.toString();
            debug.entry(16384L, className, "engineInitSign", keyString);
        }
        isSign = true;
        // A key translated at an earlier init that was not finished is removed first.
        if (hw_key_to_delete != null) {
            hw_key_to_delete.rm();
            hw_key_to_delete = null;
        }
        // Starts as the caller's key and is replaced by the translated key when translation is
        // needed.
        PrivateKey ppkey = key;

        // the key is still not PKCS11 private key, do conversion.
        if ((!(key instanceof com.ibm.crypto.pkcs11impl.provider.RSAPrivateKey))
                && (!(key instanceof com.ibm.crypto.pkcs11impl.provider.DSAPrivateKey))) {
            // Only the JCA RSA or DSA private key interfaces are accepted for translation; any
            // other key type is rejected below.
            if ((key instanceof java.security.interfaces.RSAPrivateKey)
                    || (key instanceof RSAPrivateCrtKey)
                    || (key instanceof java.security.interfaces.DSAPrivateKey)) {
                KeyFactory kf = null;
                String alg = key.getAlgorithm();
                try {
                    // The algorithm name decides the factory: "DSA" in any letter case picks the
                    // DSA factory, and every other name goes to the RSA factory.
                    if (alg.equalsIgnoreCase("DSA")) {
                        kf = KeyFactory.getInstance("DSA", provider);
                        ppkey = (PKCS11PrivateKey) kf.translateKey(key);
                        // Recorded so that the finishing call runs rm on this translated key.
                        hw_key_to_delete = (PKCS11Key) ppkey;
                    } else {
                        kf = KeyFactory.getInstance("RSA", provider);
                        ppkey = (PKCS11PrivateKey) kf.translateKey(key);
                        hw_key_to_delete = (PKCS11Key) ppkey;
                    }
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className,
                                "engineInitSign_1", new InvalidKeyException("Cannot convert private key: "
                                + key + " with reason: " + e.getMessage()));
                        debug.exit(16384L, className, "engineInitSign");
                    }
                    // Any failure is reported as InvalidKeyException carrying the cause's message.
                    // This includes a factory result that is not a PKCS11PrivateKey and so fails
                    // the cast.
                    throw new InvalidKeyException("Cannot convert private key: "
                            + key + " with reason: " + e.getMessage());
                }
            } else {
                if (debug != null) {
                    debug.exception(16384L, className,
                            "engineInitSign_2", new InvalidKeyException(
                                    "not a PKCS11 DSA or PKCS11 RSA private key"));
                    debug.exit(16384L, className, "engineInitSign");
                }
                throw new InvalidKeyException("not a DSA or RSA private key: "
                        + key);
            }
        }

        // The unqualified RSAPrivateKey here is this package's class, so only the given or
        // translated PKCS11 keys take this branch.
        if (ppkey instanceof RSAPrivateKey) {
            keyObject = ((RSAPrivateKey) ppkey).getObject();
            // The buffer is the modulus byte length plus 10 spare bytes: a 2048-bit modulus gives
            // 2048 / 8 + 10 = 266.
            modSize = (((RSAPrivateKey) ppkey).getModulus().bitLength() / 8) + 10;

	    //------------------------------------------------------
	    // Make sure the Key Length is in the accepted range
	    //------------------------------------------------------
	    RSAKeyFactory.checkKeyLengths( ((RSAPrivateKey) ppkey).getModulus().bitLength(), 
					            ((RSAPrivateKey) ppkey).getPublicExponent(),
			                            512, Integer.MAX_VALUE );
        }
        // A DSA key leaves modSize untouched.
        if (ppkey instanceof DSAPrivateKey) {
            keyObject = ((DSAPrivateKey) ppkey).getObject();
        }
        // Starts the sign operation with no mechanism parameter; updates and a final sign must
        // follow on the same session.
        session.signInit(mechanism, null, keyObject);

        if (debug != null)
            debug.exit(16384L, className, "engineInitSign");
    }


    /**
     * Mirrors engineInitSign for public keys. It clears any leftover translated key, translates
     * JCA RSA or DSA public keys through the provider's KeyFactory, then starts a verify
     * operation. Unlike the sign path, it does not change modSize.
     */
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (debug != null) {
            String keyString = key.toString();
            debug.entry(16384L, className, "engineInitVerify", keyString);
        }

        isSign = false;
        // A key translated at an earlier init that was not finished is removed first.
        if (hw_key_to_delete != null) {
            hw_key_to_delete.rm();
            hw_key_to_delete = null;
        }

        PublicKey ppkey = key;

        // the key is still not PKCS11 public key, do conversion.
        if ((!(key instanceof com.ibm.crypto.pkcs11impl.provider.RSAPublicKey))
                && (!(key instanceof com.ibm.crypto.pkcs11impl.provider.DSAPublicKey))) {
            // There is no CRT variant here; any other public key type is rejected.
            if ((key instanceof java.security.interfaces.RSAPublicKey)
                    || (key instanceof java.security.interfaces.DSAPublicKey)) {
                KeyFactory kf = null;
                String alg = key.getAlgorithm();
                try {
                    if (alg.equalsIgnoreCase("DSA")) {
                        kf = KeyFactory.getInstance("DSA", provider);
                        ppkey = (PKCS11PublicKey) kf.translateKey(key);
                        hw_key_to_delete = (PKCS11Key) ppkey;
                    } else {
                        kf = KeyFactory.getInstance("RSA", provider);
                        ppkey = (PKCS11PublicKey) kf.translateKey(key);
                        hw_key_to_delete = (PKCS11Key) ppkey;
                    }
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className,
                                "engineInitVerify_1", new InvalidKeyException("Cannot convert public key: "
                                + key + " with reason: " + e.getMessage()));
                        debug.exit(16384L, className, "engineInitVerify");
                    }
                    throw new InvalidKeyException("Cannot convert public key: "
                            + key + " with reason: " + e.getMessage());
                }
            } else {
                if (debug != null) {
                    debug.exception(16384L, className,
                            "engineInitVerify_2", new InvalidKeyException(
                                    "not a DSA or RSA public key"));
                    debug.exit(16384L, className, "engineInitVerify");
                }
                throw new InvalidKeyException("not a DSA or RSA public key: "
                        + key);
            }
        }

        // RSA public keys pass the same 512-bit minimum as private keys before verifyInit is
        // called.
        if (ppkey instanceof RSAPublicKey) {
            keyObject = ((RSAPublicKey) ppkey).getObject();
	    //------------------------------------------------------
	    // Make sure the Key Length is in the accepted range
	    //------------------------------------------------------
	    RSAKeyFactory.checkKeyLengths( ((RSAPublicKey) ppkey).getModulus().bitLength(), 
					            ((RSAPublicKey) ppkey).getPublicExponent(),
			                            512, Integer.MAX_VALUE );
        }
        if (ppkey instanceof DSAPublicKey) {
            keyObject = ((DSAPublicKey) ppkey).getObject();
        }
        // Starts verification; engineUpdate then feeds data and engineVerify(byte[]) finishes it.
        session.verifyInit(mechanism, null, keyObject);

        if (debug != null)
            debug.exit(16384L, className, "engineInitVerify");
    }

    /**
     * Sends the bytes to whichever operation the latest init started. With no init yet, isSign is
     * false, so data goes to verifyUpdate.
     */
    protected void engineUpdate(byte[] b, int off, int len) {
        if (debug != null) {
            Object[] parms={b, new Integer(off), new Integer(len)};
            debug.entry(16384L, className, "engineUpdate", parms);
        }
        if (isSign) {
            session.signUpdate(b, off, len);
        } else {
            session.verifyUpdate(b, off, len);
        }

        if (debug != null)
            debug.exit(16384L, className, "engineUpdate");
    }

    /**
     * Finishes a multi-part sign. The session writes into a buffer of modSize bytes and reports
     * the real length. Only that many bytes are copied out, so the caller gets no trailing spare
     * bytes.
     */
    protected byte[] engineSign() throws SignatureException {
        if (debug != null)
            debug.entry(16384L, className, "engineSign");
        int size = 0;
        byte[] signature = null;
        byte[] outdata = new byte[modSize];
        // Example: a 2048-bit RSA key gives a 266-byte buffer and a 256-byte signature, so size is
        // 256 and the 10 spare bytes are dropped.
        size = session.signFinal(outdata, 0);
        signature = new byte[size];
        System.arraycopy(outdata, 0, signature, 0, size);

        if (debug != null) {
            debug.text(16384L, className, "engineSign", "Sign() size = " + size);
            HexDumpEncoder hde = new HexDumpEncoder();
            debug.text(16384L, className, "engineSign", "outdata = " + hde.encode(outdata));
            debug.text(16384L, className, "engineSign", "signature = " + hde.encode(signature));
            debug.exit(16384L, className, "engineSign");
        } // end of if (debug != null)

        // Removal happens only after signFinal returns. If signFinal throws, the key stays
        // recorded and the next init removes it.
        if (hw_key_to_delete != null) {
            hw_key_to_delete.rm(); // delete the hw_key "converted"
            hw_key_to_delete = null;
        }

        return signature;
    }

    /**
     * Signs the first len bytes of b in one call, without the update stream, using the operation
     * engineInitSign started. The output is trimmed the same way as in engineSign().
     */
    protected byte[] engineSign(byte[] b, int len) throws SignatureException {
        if (debug != null)
            debug.entry(16384L, className, "engineSign", b, new Integer(len));
        int size = 0;
        byte[] signature = null;
        byte[] outdata = new byte[modSize];
        size = session.sign(b, 0, len, outdata, 0);
        signature = new byte[size];
        System.arraycopy(outdata, 0, signature, 0, size);

        if (debug != null) {
            debug.text(16384L, className, "engineSign", "Sign(data, len) size = "
                    + size);
            HexDumpEncoder hde = new HexDumpEncoder();
            debug.text(16384L, className, "engineSign",
                    "signature(data, len) = " + hde.encode(signature));
            debug.exit(16384L, className, "engineSign");
        } // end of if (debug != null)

        if (hw_key_to_delete != null) {
            hw_key_to_delete.rm(); // delete the hw_key "converted"
            hw_key_to_delete = null;
        }

        return signature;
    }

    /**
     * Finishes a multi-part verify with the given signature. For mechanism 18, any signature not
     * exactly 40 bytes is treated as an encoded pair and rebuilt as r and s, each right-aligned in
     * 20 bytes. Other mechanisms, and 40-byte input, go to verifyFinal unchanged. Token errors
     * become SignatureException, and a false result is returned as is.
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

        boolean result = false;
        if (debug != null) {
            debug.entry(16384L, className, "engineVerify", sigBytes);
        }
        if (debug != null) {
            debug.text(16384L, className, "engineVerify", "signature.length = "
                    + sigBytes.length);
            HexDumpEncoder hde = new HexDumpEncoder();
            debug.text(16384L, className, "engineVerify", "signature = " + hde.encode(sigBytes));
        } // end of if (debug != null)

        // Fixed 40-byte buffer: bytes 0 to 19 hold r and bytes 20 to 39 hold s, zero-padded on the
        // left when a value is shorter than 20 bytes.
        byte[] signingBytes = new byte[40];
        if ((mechanism == 18) && (sigBytes.length != 40)) { // SHA1 DSA
            // check if the conversion is even possible
            if (sigBytes.length < 4) {
                // Fewer than 4 bytes cannot even hold the length byte of r read at index 3.
                throw new SignatureException("Invalid signature length: "
                        + sigBytes.length);
            }

            // Layout read here: index 3 is r's length and r starts at 4. The length of s sits at
            // lenr + 5, after r and its tag, and s starts right after it at lenr + 6. The byte is
            // signed, so values above 127 come out negative.
            int lenr = sigBytes[3];
            // want to make sure lenr + 3 + 2 is greater than 0 so that lens
            // index is not negative
            if ((lenr + 3 + 2) < 0) {
                // Rejects lengths that would make the s-length index negative; the sum is below
                // zero only when lenr is under -5.
                throw new SignatureException(
                        "Decoded invalid value from signature: " + lenr);
            }

            // verify the signature array contains an entry in the lens position
            if (sigBytes.length < ((lenr + 3 + 2) + 1)) {
                // Ensures index lenr + 5 exists before it is read.
                throw new SignatureException("Invalid signature length: "
                        + sigBytes.length);
            }

            // Read while lenr is still unclamped, so the index points past the full r value.
            int lens = sigBytes[lenr + 3 + 2];
            int startPosR = 4;
            int startPosS = lenr + 3 + 2 + 1;
            // Let's verify that the length is right
            // If they are not, our buffer will overflow
            if (lens > 20) {
                // Example: a 21-byte s with a leading zero gives lens 21, so lens becomes 20 and
                // startPosS moves one byte on, dropping that leading byte.
                lens = 20;
                ++startPosS;
            }

            if (lenr > 20) {
                // Same step for r: with lenr 21, r is read from index 5 for 20 bytes. This
                // clamping runs after lens and startPosS were computed, because they depend on the
                // raw lenr.
                lenr = 20;
                ++startPosR;
            }

            if (debug != null) {
                debug.text(16384L, className, "engineVerify", "signature len = "
                        + sigBytes[1]);
                debug.text(16384L, className, "engineVerify", "signature lenr = "
                        + lenr);
                debug.text(16384L, className, "engineVerify", "signature lens = "
                        + lens);
                debug.text(16384L, className, "engineVerify", "signature startPosR = "
                        + startPosR);
                debug.text(16384L, className, "engineVerify", "signature startPosS = "
                        + startPosS);
            } // end of if (debug != null)

            try {// copy r and s into single byte array
                // Right-aligns each value: lenr 19 copies r into positions 1 to 19 and leaves
                // position 0 zero.
                System.arraycopy(sigBytes, startPosR, signingBytes, 0
                        + (20 - lenr), lenr);
                System
                        .arraycopy(sigBytes, startPosS, signingBytes, 20
                                + (20 - lens), lens);
            } catch (ArrayIndexOutOfBoundsException ex) {
                // A copy that runs past the end of sigBytes surfaces as SignatureException instead
                // of an array error.
                throw new SignatureException("Invalid signature length.");
            }
            try {
                if (debug != null) {
                    HexDumpEncoder hde = new HexDumpEncoder();
                    debug.text(16384L, className, "engineVerify", "signingBytes = "
                            + hde.encode(signingBytes));
                }
                // Hands the rebuilt 40 bytes to the session to finish the verify operation begun
                // in engineInitVerify.
                result = session.verifyFinal(signingBytes, 0,
                        signingBytes.length);
                if (debug != null) {
                    debug.text(16384L, className, "engineVerify", "signature result = "
                            + result);
                    HexDumpEncoder hde = new HexDumpEncoder();
                    debug.text(16384L, className, "engineVerify", "signingBytes = "
                            + hde.encode(signingBytes));
                }
            } catch (PKCS11Exception pe) {
                if (debug != null) {
                    debug.exception(16384L, className, "engineVerify", pe);
                    debug.exit(16384L, className, "engineVerify");
                }
                throw new SignatureException("PKCS11 Exception : "
                        + pe.getMessage());
            }

        } else {
            try {
                // Other mechanisms, and 40-byte input for mechanism 18, are passed to the session
                // unchanged.
                result = session.verifyFinal(sigBytes, 0, sigBytes.length);
            } catch (PKCS11Exception pe) {
                if (debug != null) {
                    debug.exception(16384L, className, "engineVerify", pe);
                    debug.exit(16384L, className, "engineVerify");
                }
                throw new SignatureException("PKCS11 Exception : "
                        + pe.getMessage());
            }
        }

        if (debug != null)
            debug.exit(16384L, className, "engineVerify");

        // Reached only when verification did not throw, so a failed call leaves the translated key
        // for the next init to remove.
        if (hw_key_to_delete != null) {
            hw_key_to_delete.rm(); // delete the hw_key "converted"
            hw_key_to_delete = null;
        }

        return result;
    }

    /**
     * Verifies the first len bytes of b against sigBytes in one call, using the operation
     * engineInitVerify started, without update calls. The signature is reshaped exactly as in
     * engineVerify(byte[]) before it goes to session.verify together with the data.
     */
    protected boolean engineVerify(byte[] sigBytes, byte[] b, int len)
            throws SignatureException {
        boolean result = false;
        if (debug != null) {
            Object[] parms = { sigBytes, b, new Integer(len) };
            debug.entry(16384L, className, "engineVerify", parms);
        }

        // Same 40-byte layout, r then s, as in the multi-part verify.
        byte[] signingBytes = new byte[40];

        if (debug != null) {
            debug.text(16384L, className, "engineVerify",
                    "signature.length = " + sigBytes.length);
            HexDumpEncoder hde = new HexDumpEncoder();
            debug.text(16384L, className, "engineVerify", "signature = " + hde.encode(sigBytes));
        } // end of if (debug != null)
        if ((mechanism == 18) && (sigBytes.length != 40)) { // DSA SHA-1
            // check if the conversion is even possible
            if (sigBytes.length < 4) {
                throw new SignatureException("Invalid signature length: "
                        + sigBytes.length);
            }

            // The parsing, bounds checks and clamping below repeat engineVerify(byte[]) step for
            // step, so a change to one needs the same change in the other.
            int lenr = sigBytes[3];
            // want to make sure lenr + 3 + 2 is greater than 0 so that lens
            // index is not negative
            if ((lenr + 3 + 2) < 0) {
                throw new SignatureException(
                        "Decoded invalid value from signature: " + lenr);
            }

            // verify the signature array contains an entry in the lens position
            if (sigBytes.length < ((lenr + 3 + 2) + 1)) {
                throw new SignatureException("Invalid signature length: "
                        + sigBytes.length);
            }

            int lens = sigBytes[lenr + 3 + 2];
            int startPosR = 4;
            int startPosS = lenr + 3 + 2 + 1;
            // Let's verify that the length is right
            // If they are not, our buffer will overflow
            if (lens > 20) {
                // As in the multi-part path, clamping drops only one leading byte of s.
                lens = 20;
                ++startPosS;
            }

            if (lenr > 20) {
                lenr = 20;
                ++startPosR;
            }

            if (debug != null) {
                debug.text(16384L, className, "engineVerify",
                        "signature len = " + sigBytes[1]);
                debug.text(16384L, className, "engineVerify",
                        "signature lenr = " + lenr);
                debug.text(16384L, className, "engineVerify",
                        "signature lens = " + lens);
                debug.text(16384L, className, "engineVerify",
                        "signature startPosR = " + startPosR);
                debug.text(16384L, className, "engineVerify",
                        "signature startPosS = " + startPosS);
            } // end of if (debug != null)

            try {// copy r and s into single byte array
                System.arraycopy(sigBytes, startPosR, signingBytes, 0
                        + (20 - lenr), lenr);
                System
                        .arraycopy(sigBytes, startPosS, signingBytes, 20
                                + (20 - lens), lens);
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new SignatureException("Invalid signature length.");
            }
            try {
                if (debug != null) {
                    HexDumpEncoder hde = new HexDumpEncoder();
                    debug.text(16384L, className, "engineVerify",
                            "signingBytes = " + hde.encode(signingBytes));
                }
                // Data and rebuilt signature go in one call, so this path needs no verifyUpdate.
                result = session.verify(b, 0, len, signingBytes, 0,
                        signingBytes.length);
                if (debug != null) {
                    debug.text(16384L, className, "engineVerify", "signature result = "
                            + result);
                    HexDumpEncoder hde = new HexDumpEncoder();
                    debug.text(16384L, className, "engineVerify",
                            "signingBytes = " + hde.encode(signingBytes));
                }
            } catch (PKCS11Exception pe) {
                if (debug != null) {
                    debug.exception(16384L, className, "engineVerify", pe);
                    debug.exit(16384L, className, "engineVerify");
                }
                throw new SignatureException("PKCS11 Exception : "
                        + pe.getMessage());
            }
        } else {
            try {
                // Other mechanisms pass sigBytes unchanged.
                result = session.verify(b, 0, len, sigBytes, 0,
                        sigBytes.length);
            } catch (PKCS11Exception pe) {
                if (debug != null) {
                    debug.exception(16384L, className, "engineVerify", pe);
                    debug.exit(16384L, className, "engineVerify");
                }
                throw new SignatureException("PKCS11 Exception : "
                        + pe.getMessage());
            }
        }

        if (debug != null)
            debug.exit(16384L, className, "engineVerify");

        // The translated key is removed only on success, as in the other finishing calls.
        if (hw_key_to_delete != null) {
            hw_key_to_delete.rm(); // delete the hw_key "converted"
            hw_key_to_delete = null;
        }

        return result;
    }
}
