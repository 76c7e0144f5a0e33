/*
 * Wraps a PKCS#11 DSA private key object together with the session it lives in and every open
 * session. It also keeps copies of its ID, subject and usage flags. When the full constructor is
 * given the private value x, it fills PrivateKeyInfo's algid and key fields and calls encode(), so
 * the key also has a PKCS#8 form. parseKeyBits goes the other way: it reads x back out of key, but
 * first refuses if the token object says the key must not leave it. Many optional attribute
 * getters are not kept here and throw UnsupportedOperationException.
 */
package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Date;

/**
 * This class represents the DSAPrivateKey interface for an PKCS#11 DSA private key object.
 */
@SuppressWarnings("serial")
final class DSAPKCS11PrivateKey extends PrivateKeyInfo implements PKCS11DSAPrivateKey, Serializable {

    private PKCS11Object object = null;
    private PKCS11Session session = null;
    private PKCS11Session[] allSessions = null;
    private String label = null;
    private Integer keyType = PKCS11Object.DSA;
    private byte[] ID = null;
    private byte[] subject = null;
    private boolean isSensitive = false;
    private Boolean isDecrypt = null;
    private Boolean isSign = null;

    private BigInteger prime = null;
    private BigInteger subprime = null;
    private BigInteger base = null;
    private BigInteger value = null;
    private int slotID;


	/**
	 * A null ID throws InvalidKeyException, so keys built here always have an ID. slotID stays 0,
	 * and the DSA parameters and x stay null, so no PKCS#8 encoding is made.
	 */
	public DSAPKCS11PrivateKey(PKCS11Object object, PKCS11Session session, PKCS11Session[] allSessions, byte[] ID) throws InvalidKeyException {
		this.object = object;
		this.session = session;
		this.allSessions = allSessions;

		if(ID == null) throw new InvalidKeyException("ID must be specified");
		this.ID = new byte[ID.length];
		System.arraycopy(ID,0,this.ID,0,ID.length);

		this.label = null;
		this.subject = null;
		this.isDecrypt = null;
		this.isSign = null;
		this.isSensitive = true;
	}

	/**
	 * Each argument is optional and a null leaves its field null. ID and subject are copied into
	 * new arrays, so later changes to the caller's arrays do not reach this key. An ID of null
	 * makes getID throw NullPointerException when it calls clone.
	 */
	public DSAPKCS11PrivateKey(int slotID, PKCS11Object object, PKCS11Session session, PKCS11Session[] allSessions, String label, byte[] ID, byte[] subject, Boolean isDecrypt, Boolean isSign) throws InvalidKeyException {
        this.slotID = slotID;
        this.object = object;
        this.session = session;
        this.allSessions = allSessions;

        if(label != null) this.label = label;

        if(ID != null) {
            this.ID = new byte[ID.length];
            System.arraycopy(ID,0,this.ID,0,ID.length);
        }

        if(subject != null) {
            this.subject = new byte[subject.length];
            System.arraycopy(subject,0,this.subject,0,subject.length);
        }

        // The flags are rewrapped into new Boolean objects rather than stored as given.
        if(isDecrypt != null) this.isDecrypt = new Boolean(isDecrypt.booleanValue());
        if(isSign != null) this.isSign = new Boolean(isSign.booleanValue());
        this.isSensitive = true;
    }

    public DSAPKCS11PrivateKey(int slotID, PKCS11Object object, PKCS11Session session, PKCS11Session[] allSessions, String label, byte[] ID, byte[] subject, Boolean isDecrypt, Boolean isSign, BigInteger prime, BigInteger subprime, BigInteger base, BigInteger value) throws InvalidKeyException {
        // Runs the nine-argument constructor first, so slot, handles, ID, subject and flags are
        // set before the DSA numbers.
        this(slotID,object, session, allSessions, label, ID, subject, isDecrypt, isSign);

        // Each number is rebuilt from its two's-complement bytes, which gives an equal BigInteger.
        // For example, 255 becomes the bytes 00 FF and comes back as 255.
        if(prime != null) this.prime = new BigInteger(prime.toByteArray());
        if(subprime != null) this.subprime = new BigInteger(subprime.toByteArray());
        if(base != null) this.base = new BigInteger(base.toByteArray());
        if(value != null) this.value = new BigInteger(value.toByteArray());
        // algid is built from the arguments as passed, and this happens even when value is null.
        algid = new AlgIdDSA(prime, subprime, base);
        if(this.value != null) {
            try {
                // x is stored as a DER INTEGER in the PKCS#8 key field, and then encode() builds
                // the full encoding.
                key = new DerValue(DerValue.tag_Integer, this.value.toByteArray()).toByteArray();
                encode();
            } catch (IOException e) {
                // The IOException message is kept, but the exception is rethrown as
                // InvalidKeyException, the constructor's declared type.
                throw new InvalidKeyException("could not DER encode x: " + e.getMessage());
            }
        }
    }

    public int getSlotID(){
         return this.slotID;
    }

    public PKCS11Object getObject(){
        return this.object;
    }

    public PKCS11Session getSession(){
        return this.session;
    }

    public String getLabel(){
        return this.label;
    }

    public byte[] getID(){
        // The caller gets a copy, so changing it does not change this key's ID.
        return this.ID.clone();
    }

    public Integer getKeyType(){
        return this.keyType;
    }

    public byte[] getSubject(){
        // Returns a copy when a subject is stored, or null when none is.
        return this.subject == null ? null : this.subject.clone();
    }

    public Boolean getDecrypt(){
        return this.isDecrypt;
    }

    public Boolean getSign(){
        return this.isSign;
    }

    public BigInteger getPrime(){
        return this.prime;
    }

    public BigInteger getSubprime(){
        return this.subprime;
    }

    public BigInteger getBase(){
        return this.base;
    }

    public BigInteger getValue(){
        return this.value;
    }

    public String toString(){
        String s = "IBMPKCS11"+" DSA Private Key: ";
        if(this.label != null) s = s+"\n label: "+this.label;
        // The ID and subject bytes are turned into text with the platform's default charset, so
        // binary IDs may not print as readable text.
        if(this.ID != null) s = s+"\n ID: "+new String(this.ID);
        if(this.subject != null) s = s+"\n subject: "+new String(this.subject);
        if(this.isDecrypt != null) s = s+"\n decrypt: "+this.isDecrypt.booleanValue();
        if(this.isSign != null) s = s+"\n sign: "+this.isSign.booleanValue();
        if(this.prime != null) s = s+"\n prime: "+this.prime.toString();
        if(this.subprime != null) s = s+"\n subprime: "+this.subprime.toString();
        if(this.base != null) s = s+"\n base: "+this.base.toString();
        // The private value x is secret, so the text only says that the key holds it.
        if(this.value != null) s = s+"\n value: (private)";
        return s;
    }

    // implementing the PrivateKey interface
    public String getFormat(){
        // Every constructor sets isSensitive to true, so keys built by them report the PKCS#11
        // format.
        if (!isSensitive) return "PKCS#8";
        else return "PKCS#11";
    }

    public String getAlgorithm(){
        return "DSA";
    }
    // end of the Key interface implementation

    public Boolean getToken()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public Boolean getPrivate()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public Boolean getModifiable()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public Date getStartDate()
   	{ throw new UnsupportedOperationException("Method is not supported"); }

    public Date getEndDate()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public Boolean getDerive()
   	{ throw new UnsupportedOperationException("Method is not supported"); }

    public Boolean getLocal()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public PKCS11Session[] getOpenSessions(){
        // Returns the shared session array itself, not a copy, so a change made through it affects
        // every key that holds it.
        return allSessions;
    }

    public Boolean getSensitive()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public Boolean getSecondaryAuth()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public Integer getAuthPinFlags()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public Boolean getSignRecover()
    { throw new UnsupportedOperationException("Method is not supported"); }

    public Boolean getUnwrap()
   	{ throw new UnsupportedOperationException("Method is not supported"); }

   	public Boolean getExtractable()
   	{ throw new UnsupportedOperationException("Method is not supported"); }

   	public Boolean getAlwaysSensitive()
   	{ throw new UnsupportedOperationException("Method is not supported"); }

   	public Boolean getNeverExtractable()
   	{ throw new UnsupportedOperationException("Method is not supported"); }

    protected void parseKeyBits() throws IOException {

          // attributes 259 and 354 are CKA_SENSITIVE and CKA_EXTRACTABLE
          if (object != null) {
             // Attribute 259 is read from the token and cast to Boolean. A TRUE value stops the
             // decoding before key is touched.
             if (((Boolean) getValue(object, 259)).equals(Boolean.TRUE)) throw new IOException("This key cannot be revealed");
             // Decoding also stops when attribute 354 is TRUE.
             if (((Boolean) getValue(object, 354)).equals(Boolean.TRUE))
                                  throw new IOException("This key cannot be extracted");
          }
          // With no token object, or with both checks passed, x is read from the DER INTEGER in
          // key and stored in value.
          try {
               DerInputStream in = new DerInputStream(key);
               value = in.getInteger();
          } catch (IOException ex) {
               // Only the message of the decoding error is carried into the new IOException.
               throw new IOException(ex.getMessage());
          }
    }

    /**
     * Reads one attribute straight from the token object each time it is called; no value is
     * cached.
     */
    private Object getValue(PKCS11Object pkcs11object, int type){
        return pkcs11object.getAttributeValue(type);
    }

}
