/*
 * Represents an RSA private key held on a PKCS#11 token. It keeps the token object, the session
 * the key is used through, the token's open sessions, the key's CKA_ID and subject, and its
 * decrypt and sign flags. The second constructor also stores the key's numbers. When the private
 * exponent is among them, it fills the algid and key fields inherited from PrivateKeyInfo and
 * calls encode(), so the key gets a PKCS#8 encoding; without it only the token handle and
 * attributes are present. Several attribute getters have no field behind them and always throw
 * UnsupportedOperationException.
 */
package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * This class represents the RSAPrivateKey interface for a PKCS#11 RSA private key object.
 */
@SuppressWarnings("serial")
final class RSAPKCS11PrivateKey extends PrivateKeyInfo implements PKCS11RSAPrivateKey, Serializable {

    private PKCS11Object object = null;
    private PKCS11Session session = null;
    /**
     * Kept as given, and getOpenSessions returns this same array, so it is shared with whoever
     * passed it in.
     */
    private PKCS11Session[] allSessions = null;
    private byte[] ID = null;
    private byte[] subject = null;
    /**
     * Boolean rather than boolean, so that null can stand for a flag that was not given.
     */
    private Boolean isDecrypt = null;
    private Boolean isSign = null;

    /**
     * These stay null unless the second constructor receives them.
     */
    private BigInteger modulus = null;
    private BigInteger publicExponent = null;
    private BigInteger privateExponent = null;
    private BigInteger prime1 = null;
    private BigInteger prime2 = null;
    private BigInteger exponent1 = null;
    private BigInteger exponent2 = null;
    private BigInteger coefficient = null;

    /**
     * Null arguments leave the field null. The slot and label are not kept.
     */
    public RSAPKCS11PrivateKey(int slotID, PKCS11Object object, PKCS11Session session, PKCS11Session[] allSessions, String label, byte[] ID, byte[] subject, Boolean isDecrypt, Boolean isSign) throws InvalidKeyException {
        this.object = object;
        this.session = session;
        this.allSessions = allSessions;
        // Copies are stored, so later changes to the caller's arrays do not reach this key.
        if(ID != null) this.ID = ID.clone();
        if(subject != null) this.subject = subject.clone();
        this.isDecrypt = isDecrypt;
        this.isSign = isSign;
    }

    /**
     * Also takes the key's numbers. When the private exponent is given, all of them are encoded
     * as a PKCS#1 RSAPrivateKey in the PKCS#8 key field.
     */
    public RSAPKCS11PrivateKey(int slotID, PKCS11Object object, PKCS11Session session, PKCS11Session[] allSessions, String label, byte[] ID, byte[] subject, Boolean isDecrypt, Boolean isSign, BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger prime1, BigInteger prime2, BigInteger exponent1, BigInteger exponent2, BigInteger coefficient) throws InvalidKeyException {
        this(slotID, object, session, allSessions, label, ID, subject, isDecrypt, isSign);

        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;
        if(privateExponent != null) {
            try {
                algid = AlgorithmId.getAlgorithmId("1.2.840.113549.1.1.1");
                DerOutputStream out = new DerOutputStream();
                // The PKCS#1 RSAPrivateKey sequence starts with its version, 0, before the eight
                // numbers.
                out.putInteger(BigInteger.ZERO);
                // The order is the one PKCS#1 fixes for RSAPrivateKey; with any other order,
                // readers of the encoding would parse the numbers into the wrong fields.
                BigInteger[] numbers = { modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient };
                for (BigInteger number : numbers) out.putInteger(number);
                // key ends up holding the DER SEQUENCE of the version and the eight integers.
                key = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
                // Called only after algid and key are assigned, because it works from the values
                // just set.
                encode();
            } catch (IOException | NoSuchAlgorithmException e) {
                // Only the message of the original exception is kept; the exception is not
                // attached as the cause.
                throw new InvalidKeyException("could not DER encode the RSA key: " + e.getMessage());
            }
        }
    }

    public PKCS11Object getObject(){
        return this.object;
    }

    public PKCS11Session getSession(){
        return this.session;
    }

    public byte[] getID(){
        // Returns a copy, so callers cannot change the stored ID.
        return this.ID.clone();
    }

    public byte[] getSubject(){
        return this.subject == null ? null : this.subject.clone();
    }

    public Boolean getDecrypt(){
        return this.isDecrypt;
    }

    public Boolean getSign(){
        return this.isSign;
    }

    public BigInteger getModulus(){
        return this.modulus;
    }

    public BigInteger getPublicExponent(){
        return this.publicExponent;
    }

    public BigInteger getPrivateExponent(){
        return this.privateExponent;
    }

    public BigInteger getPrime1(){
        return this.prime1;
    }

    public BigInteger getPrime2(){
        return this.prime2;
    }

    public BigInteger getExponent1(){
        return this.exponent1;
    }

    public BigInteger getExponent2(){
        return this.exponent2;
    }

    public BigInteger getCoefficient(){
        return this.coefficient;
    }

    public String getFormat(){
        return "PKCS#11";
    }

    public String getAlgorithm(){
        return "RSA";
    }

    public PKCS11Session[] getOpenSessions(){
        return allSessions;
    }

    /**
     * This getter and each one after it throw UnsupportedOperationException for every key, so
     * callers must not rely on these attributes.
     */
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
}
