package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * PKCS11 SHA1withRSA
 *	
 */
public final class PKCS11SHA1withRSA extends Signature
{

    private PKCS11Session session;
    private PKCS11Object keyObject;
    private String oid 	 = "1.3.14.3.2.26";
    private MessageDigest dataSHA;
    private boolean isSign;
    private boolean isSinglePart;
    private byte [] returnSignature;


    /**
     * The digest is taken from the IBMPKCS11 provider up front, so construction fails with
     * NoSuchProviderException if that provider is not installed, even when the token later hashes
     * by itself.
     */
    public PKCS11SHA1withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
	super("SHA/RSA");
	dataSHA = MessageDigest.getInstance("SHA", "IBMPKCS11");
    }

    protected void engineSetParameter(String param, Object value) {
    }

    protected Object engineGetParameter(String param) {
	return null;
    }
    
   
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
	// Mechanism 0x0001 is preferred over 0x0006 even if both are listed; with 0x0001 the SHA
	// digest is computed here and only the DigestInfo goes to the token.
	int mechanism = 0x0006;
	int [] tokenMechanisms = null;
	
        if (!(key instanceof RSAPKCS11PrivateKey))
            throw new InvalidKeyException("not a RSA private key: " + key);

        RSAPKCS11PrivateKey rsaPrivateKey = (RSAPKCS11PrivateKey)key;
	isSign = true;
	dataSHA.reset();
	this.session = rsaPrivateKey.getSession();
	this.keyObject = rsaPrivateKey.getObject();
	
	//Test the token to see if it supports RSA_PKCS
	tokenMechanisms = this.session.getSlot().getMechanismList();
	boolean support = false;
	for(int i=0; i<tokenMechanisms.length; i++)
	{
	    if (tokenMechanisms[i] ==  0x00000001) {
		support = true;
		mechanism = 0x00000001;
		// isSinglePart decides where update data goes; it must be set before signInit so that
		// engineUpdate and engineSign agree on the path.
		isSinglePart = true;
		break;
	    }
	}
	if(support ==  false)
	{
	    //if RSA_PKCS mechanism is not supported, check if token supports SHA1_RSA_PKCS
	    for(int i=0; i<tokenMechanisms.length; i++)
	    {
		if (tokenMechanisms[i] ==  0x0006) {
		    support = true;
		    mechanism = 0x0006;
		    isSinglePart = false;
		    break;
		}
	    }
	    if(support == false)
		throw new UnsupportedOperationException("The token does not support SHA1withRSA");
	}
	//token supports either RSA_PKCS or SHA1_RSA_PKCS; thus do a signInit
	//if RSA_PKCS is supported, then use it with the digest computed by our crypto; else let the token hash with SHA1_RSA_PKCS
	this.session.signInit(mechanism, null, this.keyObject);
    }


    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
	int mechanism = 0x0006;
	int [] tokenMechanisms = null;

        if (!(key instanceof RSAPKCS11PublicKey))
            throw new InvalidKeyException("not a RSA public key: " + key);

        RSAPKCS11PublicKey rsaPublicKey = (RSAPKCS11PublicKey)key;
	isSign = false;
	dataSHA.reset();
	this.session = rsaPublicKey.getSession();
	this.keyObject = rsaPublicKey.getObject();

	//Test the token to see if it supports RSA_PKCS
	tokenMechanisms = this.session.getSlot().getMechanismList();
	boolean support = false;
	for(int i=0; i<tokenMechanisms.length; i++)
	{
	    // Same mechanism preference as engineInitSign, so a signature made on one token verifies
	    // through the same path on a token with the same mechanism list.
	    if (tokenMechanisms[i] ==  0x00000001) {
		support = true;
		mechanism = 0x00000001;
		isSinglePart = true;
		break;
	    }
	}
	if(support ==  false)
	{
	    //if RSA_PKCS mechanism is not supported, check if token supports SHA1_RSA_PKCS
	    for(int i=0; i<tokenMechanisms.length; i++)
	    {
		if (tokenMechanisms[i] ==  0x0006) {
		    support = true;
		    mechanism = 0x0006;
		    isSinglePart = false;
		    break;
		}
	    }
	    if(support == false)
		throw new UnsupportedOperationException("The token does not support SHA1withRSA");
	}
	//token supports either RSA_PKCS or SHA1_RSA_PKCS; thus do a verifyInit
	//if RSA_PKCS is supported, then use it with the digest computed by our crypto; else let the token hash with SHA1_RSA_PKCS
	this.session.verifyInit(mechanism, null, this.keyObject);
    }
    
    /**
     * A single byte is wrapped in a one-element array because the session update calls take only
     * array, offset and length.
     */
    protected void engineUpdate(byte data) {
	byte [] dataByte = new byte[1];	
	dataByte[0] = data;
	if(isSinglePart)
	    dataSHA.update(data);
	else
	{
	    if(isSign)
		this.session.signUpdate(dataByte,0,1);
	    else
		this.session.verifyUpdate(dataByte,0,1);	
	}
    }

    protected void engineUpdate(byte[] data, int offset, int length) {
	if(isSinglePart)
	    dataSHA.update(data,offset,length);
	else
	{
	    if(isSign)
		this.session.signUpdate(data,offset,length);
	    else
		this.session.verifyUpdate(data,offset,length);
	}
    }

    protected byte[] engineSign() throws SignatureException {
	int length = 0;
	byte[] returnSignature = null;
	// The output buffer is as long as the key's modulus (attribute 288 is CKA_MODULUS); only the
	// first length bytes are returned.
	byte[] buffer = new byte[(((BigInteger) this.keyObject.getAttributeValue(288)).bitLength() + 7) / 8];
	if(isSinglePart)
	{
	    // digest() also resets dataSHA, so the object can take fresh data for the next signature
	    // on the single-part path.
	    byte [] hash  = dataSHA.digest(); 			
	    byte[] encodedAlg = null; 		
	    
	    try {
		//encode the a DER encoding of the ASN1 type, defined in PKCS #1, for the digest and the OID
		//DigestInformation ::= SEQUENCE {
		//	   digestAlgorithm DigestAlgorithmIdentifier,   
		//		   digest Digest }
		//Digest ::= OCTET STRING
		DerOutputStream tmp = new DerOutputStream();
		DerOutputStream out = new DerOutputStream();		    
		AlgorithmId algId = AlgorithmId.getAlgorithmId(this.oid); 
		algId.encode(tmp);
		DerValue[] value  = new DerValue[2];
		value[0] = new DerValue(tmp.toByteArray());
		// An ASN.1 OCTET STRING, matching the Digest type above; for SHA-1 the hash is 20 bytes.
		value[1] = new DerValue(DerValue.tag_OctetString, hash);
		out.putSequence(value);		    
		encodedAlg = out.toByteArray();		   
		
		//do a sign on the encoded data. Since we are using mechanism type = CKM_RSA_PKCS, C_Sign pads and signs the encoded digest, which is what JDK expects 
		length = this.session.sign(encodedAlg,0,encodedAlg.length,buffer,0);
	    } catch(IOException ioe) { 
		throw new SignatureException("error encoding signature");
	    } catch(NoSuchAlgorithmException nse) {
		throw new SignatureException("error encoding signature");
	    }
	}
	else
	{
	    // On the multi-part path the token already holds all data from signUpdate; signFinal only
	    // produces the signature.
	    length = this.session.signFinal(buffer,0);
	}
	returnSignature = new byte[length];
	System.arraycopy(buffer,0,returnSignature,0,length);

	return returnSignature;		    
    }
	
	
    protected boolean engineVerify(byte[] sigBytes)
	throws SignatureException {	  
	if(isSinglePart)
	{
	    // The DigestInfo built here must match engineSign byte for byte, or verification on the
	    // 0x0001 path always fails.
	    byte [] hash  = dataSHA.digest(); 			
	    byte[] encodedAlg = null; 		
	    
	    try {
		//encode the a DER encoding of the ASN1 type, defined in PKCS #1, for the digest and the OID
		//DigestInformation ::= SEQUENCE {
		//	   digestAlgorithm DigestAlgorithmIdentifier,   
		//		   digest Digest }
		//Digest ::= OCTET STRING
		DerOutputStream tmp = new DerOutputStream();
		DerOutputStream out = new DerOutputStream();		    
		AlgorithmId algId = AlgorithmId.getAlgorithmId(this.oid); 
		algId.encode(tmp);
		DerValue[] value  = new DerValue[2];
		value[0] = new DerValue(tmp.toByteArray());
		value[1] = new DerValue(DerValue.tag_OctetString, hash);
		out.putSequence(value);
		encodedAlg = out.toByteArray();	   
		//and verify the encoded digest
		return this.session.verify(encodedAlg,0, encodedAlg.length, sigBytes,0, sigBytes.length);
	    } catch(IOException ioe) {	    
		throw new SignatureException("error encoding signature");
	    } catch(NoSuchAlgorithmException nse) {	    
		throw new SignatureException("error encoding signature");
	    }
	}
	else
	{
	    // verifyFinal checks the signature against all data sent through verifyUpdate since
	    // verifyInit.
	    return this.session.verifyFinal(sigBytes, 0, sigBytes.length);
	}
	
	
    }
}
