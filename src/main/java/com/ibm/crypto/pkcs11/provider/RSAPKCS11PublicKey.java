/*
 * Represents an RSA public key held on a PKCS#11 token, carrying the token object, the sessions,
 * the CKA_ID, the subject, and the encrypt and verify flags. When the second constructor receives
 * both the modulus and the public exponent, it sets the algid and key fields inherited from
 * X509Key and calls encode(), so the key gets an encoded form. When either number is missing, only
 * the token handle and attributes are present.
 */
package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

/**
 * This class represents the RSAPublicKey interface for a PKCS#11 RSA public key object.
 */
final class RSAPKCS11PublicKey extends X509Key implements PKCS11PublicKey, RSAPublicKey,
        Serializable {

    private PKCS11Object object = null;

    private PKCS11Session session = null;

    private PKCS11Session[] allSessions = null;

    private byte[] ID = null;

    private byte[] subject = null;

    private Boolean isEncrypt = null;

    private Boolean isVerify = null;

    /**
     * Null unless the second constructor receives it.
     */
    private BigInteger modulus = null;

    private BigInteger publicExponent = null;

    /**
     * Arrays are copied, so later changes by the caller do not reach this key. The PKCS11Object
     * and sessions are stored as given and shared. The slot and label are not kept.
     */
    public RSAPKCS11PublicKey(int slotID, PKCS11Object obj, PKCS11Session session,
                       PKCS11Session[] allSessions, String label, byte[] id, byte[] subject,
                       Boolean isEncrypt, Boolean isVerify) throws InvalidKeyException {

        this.object = obj;
        this.session = session;
        this.allSessions = allSessions;
        if(id != null) {
            ID = id.clone();
        }
        if(subject != null) {
            this.subject = subject.clone();
        }
        this.isEncrypt = isEncrypt;
        this.isVerify = isVerify;
    }

    /**
     * Also takes the modulus, its length in bits (not kept) and the public exponent, and builds the X.509 encoding from them when
     * both are given.
     */
    public RSAPKCS11PublicKey(int slotID, PKCS11Object obj, PKCS11Session session,
                       PKCS11Session[] allSessions, String label, byte[] id, byte[] subject,
                       Boolean isEncrypt, Boolean isVerify, BigInteger modulus,
                       Integer modulusBits, BigInteger publicExponent)
            throws InvalidKeyException {

        this(slotID, obj, session, allSessions, label, id, subject, isEncrypt, isVerify);

        this.modulus = modulus;
        this.publicExponent = publicExponent;

        // If either number is missing, no encoding is built and the inherited fields are left as
        // they are.
        if(modulus != null && publicExponent != null) {
            try {
                // key holds the PKCS#1 RSAPublicKey: SEQUENCE { modulus, publicExponent }
                algid = AlgorithmId.getAlgorithmId("1.2.840.113549.1.1.1");
                DerOutputStream out = new DerOutputStream();
                // The modulus comes first and the exponent second, as the PKCS#1 structure
                // requires; an exponent of 65537 is written as an INTEGER with content bytes 01 00
                // 01.
                out.putInteger(modulus);
                out.putInteger(publicExponent);
                key = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
                // Called after algid and key are set, because it encodes from them.
                encode();
            }
            catch(IOException | NoSuchAlgorithmException e) {
                // Only the message is kept; the original exception is not attached as the cause.
                throw new InvalidKeyException("could not DER encode the RSA key: " + e.getMessage());
            }
        }
    }

    public PKCS11Object getObject() {
        return object;
    }

    public PKCS11Session getSession() {
        return session;
    }

    public byte[] getID() {
        // Returns a copy, so the caller cannot change the stored ID.
        return ID.clone();
    }

    public byte[] getSubject() {
        return subject.clone();
    }

    public Boolean getEncrypt() {
        return isEncrypt;
    }

    public Boolean getVerify() {
        return isVerify;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public String getFormat() {
        return "PKCS#11";
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public PKCS11Session[] getOpenSessions() {
        // Returns the array itself, shared with whoever passed it in.
        return allSessions;
    }

    /**
     * This method and getWrap always throw UnsupportedOperationException.
     */
    public Boolean getVerifyRecover() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    public Boolean getWrap() {
        throw new UnsupportedOperationException("Method is not supported");
    }
}
