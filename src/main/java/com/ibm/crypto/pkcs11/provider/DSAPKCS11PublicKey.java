/*
 * Wraps a DSA public key held on a PKCS#11 token as an X509Key, keeping the token handle (slot,
 * object, session list) alongside the key's attributes. The first constructor stores the handle
 * and copies the label, ID, subject and flag values. The second also copies p, q, g and y, builds
 * the DSA algorithm identifier and stores y as a DER INTEGER in the inherited key bits, which
 * parseKeyBits reads back into value. Attributes that are never captured throw
 * UnsupportedOperationException when asked for.
 */
package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Date;

final class DSAPKCS11PublicKey extends X509Key implements PKCS11DSAPublicKey,
        Serializable {

    private int slotID;

    private PKCS11Object object = null;

    private PKCS11Session session = null;

    private PKCS11Session[] allSessions = null;

    private String label = null;

    private Integer keyType;

    private byte[] ID = null;

    private byte[] subject = null;

    private Boolean isEncrypt = null;

    private Boolean isVerify = null;

    private BigInteger prime = null;

    private BigInteger subprime = null;

    private BigInteger base = null;

    private BigInteger value = null;

    public DSAPKCS11PublicKey(int slotID, PKCS11Object obj, PKCS11Session session,
                       PKCS11Session[] allSessions, String label, byte[] id, byte[] subject,
                       Boolean isEncrypt, Boolean isVerify) throws InvalidKeyException {

        // The key type is set to DSA whatever the token object is, so getKeyType never reflects
        // the object itself.
        keyType = PKCS11Object.DSA;

        this.slotID = slotID;
        this.object = obj;
        this.session = session;
        this.allSessions = allSessions;
        if(label != null) {
            this.label = label;
        }
        if(id != null) {
            // The ID bytes are copied, so later changes to the caller's array do not alter this
            // key.
            ID = new byte[id.length];
            System.arraycopy(id, 0, ID, 0, id.length);
        }
        if(subject != null) {
            this.subject = new byte[subject.length];
            System.arraycopy(subject, 0, this.subject, 0, subject.length);
        }
        if(isEncrypt != null) {
            // Each flag is stored as a separate Boolean instance with the same value.
            this.isEncrypt = new Boolean(isEncrypt.booleanValue());
        }
        if(isVerify != null) {
            this.isVerify = new Boolean(isVerify.booleanValue());
        }
    }

    public DSAPKCS11PublicKey(int slotID, PKCS11Object obj, PKCS11Session session,
                       PKCS11Session[] allSessions, String label, byte[] id, byte[] subject,
                       Boolean isEncrypt, Boolean isVerify, BigInteger prime,
                       BigInteger subprime, BigInteger base, BigInteger value)
            throws InvalidKeyException {

        // Handle and attribute storage is delegated to the short constructor, so both paths copy
        // these values the same way.
        this(slotID, obj, session, allSessions, label, id, subject, isEncrypt, isVerify);

        if(prime != null) {
            // The toByteArray round trip gives a distinct BigInteger with the same value, for
            // example 23 stays 23.
            this.prime = new BigInteger(prime.toByteArray());
        }
        if(subprime != null) {
            this.subprime = new BigInteger(subprime.toByteArray());
        }
        if(base != null) {
            this.base = new BigInteger(base.toByteArray());
        }
        if(value != null) {
            this.value = new BigInteger(value.toByteArray());
        }

        // The algorithm identifier carries the domain parameters p, q and g that go with y in the
        // encoded key.
        algid = new AlgIdDSA(prime, subprime, base);

        // When y is absent, the key bits are left unset and encode() is not called.
        if(this.value != null) {
            try {
                // y becomes a DER INTEGER (tag 02, length, big-endian bytes), so y = 5 gives the
                // bytes 02 01 05, which become the key bits before the inherited encode() runs.
                DerValue val = new DerValue(DerValue.tag_Integer, this.value.toByteArray());
                key = val.toByteArray();
                encode();
            }
            catch(IOException e) {
                // The encoding IOException is rethrown as the InvalidKeyException that the
                // constructor declares.
                throw new InvalidKeyException("coud not DER encode y: " + e.getMessage());
            }
        }
    }

    public int getSlotID() {
        return slotID;
    }

    public PKCS11Object getObject() {
        return object;
    }

    public PKCS11Session getSession() {
        return session;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getID() {
        // A clone is returned, so callers cannot change the stored ID.
        return ID.clone();
    }

    public Integer getKeyType() {
        return keyType;
    }

    public byte[] getSubject() {
        return subject.clone();
    }

    public Boolean getEncrypt() {
        // A new Boolean is returned each time, holding the same value as the stored flag.
        return new Boolean(isEncrypt.booleanValue());
    }

    public Boolean getVerify() {
        return new Boolean(isVerify.booleanValue());
    }

    public BigInteger getPrime() {
        return prime;
    }

    public BigInteger getSubprime() {
        return subprime;
    }

    public BigInteger getBase() {
        return base;
    }

    public BigInteger getValue() {
        return value;
    }

    public String toString() {

        // Only the fields that are set are appended; the ID and subject bytes are turned into text
        // with the platform default charset.
        String str = "IBMPKCS11" + " DSA Public Key: ";
        if(label != null) {
            str += "\n label: " + label;
        }
        if(ID != null) {
            str += "\n ID: " + new String(ID);
        }
        if(subject != null) {
            str += "\n subject: " + new String(subject);
        }
        if(isEncrypt != null) {
            str += "\n encrypt: " + isEncrypt.booleanValue();
        }
        if(isVerify != null) {
            str += "\n verify: " + isVerify.booleanValue();
        }
        if(prime != null) {
            str += "\n prime: " + prime.toString();
        }
        if(subprime != null) {
            str += "\n subprime: " + subprime.toString();
        }
        if(base != null) {
            str += "\n base: " + base.toString();
        }
        if(value != null) {
            str += "\n value: " + value.toString();
        }

        return str;
    }

    /**
     * The reported format is "PKCS#11", not the X.509 format the base class is built around.
     */
    public String getFormat() {
        return "PKCS#11";
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public Boolean getToken() {
        // The token, private, modifiable, date, derive, local, verify-recover and wrap attributes
        // are not captured by either constructor, so their getters throw.
        throw new UnsupportedOperationException("Method is not supported");
    }

    public Boolean getPrivate() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    public Boolean getModifiable() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    public Date getStartDate() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    public Date getEndDate() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    public Boolean getDerive() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    public Boolean getLocal() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    public PKCS11Session[] getOpenSessions() {
        // The session array passed to the constructor is returned as it was stored.
        return allSessions;
    }

    public Boolean getVerifyRecover() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    public Boolean getWrap() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    /**
     * This reverses the constructor's encoding by reading a single DER INTEGER from the key bits
     * into value, so the bytes 02 01 05 give value = 5.
     */
    protected void parseKeyBits() throws InvalidKeyException {
        try {
            DerInputStream data = new DerInputStream(this.key);
            value = data.getInteger();
        }
        catch(IOException e) {
            // Any DER parse failure is reported as InvalidKeyException, with the parser's message
            // appended.
            throw new InvalidKeyException("Invalid key value\n" + e.getMessage());
        }
    }
}
