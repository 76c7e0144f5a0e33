package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS11 key pair generator.
 */
public final class RSAPKCS11KeyPairGenerator extends KeyPairGeneratorSpi
{
    /**
     * Default modulus length in bits; initialize with a parameter spec always replaces it with the
     * spec's strength.
     */
    private int modlen = 1024;
    private PKCS11Session[] openSessions = null;
    private String label = null;
    SecureRandom random = null;
    private boolean extractAttr = true;
    private boolean sensitive = false;
    
    public void initialize(AlgorithmParameterSpec userParams, SecureRandom random) 
	throws InvalidAlgorithmParameterException
    {
	// Parameters are required; the int-only initialize overloads always throw.
	if(userParams == null)
	    throw new InvalidAlgorithmParameterException("Parameters must be specified");		
	
	this.random = random;
	
	if(userParams instanceof PKCS11RSAKeyPairParameterSpec)
	{
	    PKCS11RSAKeyPairParameterSpec spec = (PKCS11RSAKeyPairParameterSpec)userParams;		
	    
	    KeyStore ks = spec.getKeyStore();
	    label       = spec.getLabel();		    		   
	    
	    try
	    {				
		// The key store has to expose an RSAPKCS11PublicKey under a null alias, which supplies the
		// open sessions used for every generation.
		Key key = ks.getKey(null,null);
		if((key == null) || !(key instanceof RSAPKCS11PublicKey))
		    throw new InvalidAlgorithmParameterException("Invalid KeyStore type");
		this.openSessions = ((RSAPKCS11PublicKey)key).getOpenSessions();
	    } catch(Exception eks) {
		 // Any failure, including the type check above, is reported with the same message because
		 // this catch wraps the whole block.
		 throw new InvalidAlgorithmParameterException("Invalid KeyStore type");
	    }
	    if(this.openSessions == null)
		throw new InvalidAlgorithmParameterException("All parameters must be specified");
		
	    modlen      = spec.getStrength(); 
	    label       = spec.getLabel();		
	    
	    //check if the key should be sensitive
	    this.sensitive = checkIfSensitive();
	    //check if the key should be extractable
	    this.extractAttr = checkIfExtractable();

	    //check that we can generate a key pair
	    if((checkKeyPairGeneration() == false) && (label == null))
		throw new InvalidAlgorithmParameterException("Key label must be specified");
	}
	else	
	    throw new InvalidAlgorithmParameterException ("Parameters must be specified");
    }	

    /**
     * Returns false as soon as one session can make a session private key with CKA_SENSITIVE
     * false, and true when all sessions refuse; the probe pair itself is destroyed.
     */
    private boolean checkIfSensitive()
    {
	byte[] id               = "testid".getBytes();
	//CKA_TOKEN, CKA_ID, CKA_ENCRYPT, CKA_VERIFY, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT
	int[] publicAttrTypes   = { 1, 258, 260, 266, 289, 290 };
	Object[] publicAttrValues = { Boolean.FALSE,
				      id,
				      Boolean.TRUE,
				      Boolean.TRUE,
				      new Integer(modlen),
				      new BigInteger("65537") };
	//CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN
	int[] privateAttrTypes   = { 1, 2, 258, 259, 261, 264 };
	Object[] privateAttrValues = { Boolean.FALSE,
				      Boolean.TRUE,
				      id,                
				      Boolean.FALSE,
				      Boolean.TRUE,
				      Boolean.TRUE };
	boolean isDone = false;
	int counter = 0;
	String textError = "";
	PKCS11Object[] keypair = null;
	
	while(isDone == false)
	{
	    if (counter >= this.openSessions.length)
	    {
		//no session could generate a non-sensitive private key. Return true
		return true;
	    }
	    else
	    {
		try
		{
		    //generate the key pair with the above attributes
		    keypair = this.openSessions[counter].generateKeyPair(0,
									 null,
									 publicAttrTypes,
									 publicAttrValues,
									 privateAttrTypes,
									 privateAttrValues);
		    isDone = true;
		    keypair[0].destroy();
		    keypair[1].destroy();
		} catch(Exception eGen) {
		    textError += counter + "." + eGen.getMessage() + " ";
		    counter ++;
		}
	    }
	}
	return false;
    }
    
    /**
     * Returns true once a session accepts a private key with CKA_EXTRACTABLE true, false when all
     * sessions refuse.
     */
    private boolean checkIfExtractable()
    {
	byte[] id               = "testid".getBytes();
	//CKA_TOKEN, CKA_ID, CKA_ENCRYPT, CKA_VERIFY, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT
	int[] publicAttrTypes   = { 1, 258, 260, 266, 289, 290 };
	Object[] publicAttrValues = { Boolean.FALSE,
				      id,
				      Boolean.TRUE,
				      Boolean.TRUE,
				      new Integer(modlen),
				      new BigInteger("65537") };
	//CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_EXTRACTABLE
	int[] privateAttrTypes   = { 1, 2, 258, 259, 261, 264, 354 };
	Object[] privateAttrValues = { Boolean.FALSE,
				      Boolean.TRUE,
				      id,                
				      Boolean.FALSE,
				      Boolean.TRUE,
				      Boolean.TRUE,
				      Boolean.TRUE };
	boolean isDone = false;
	int counter = 0;
	String textError = "";
	PKCS11Object[] keypair = null;
	
	while(isDone == false)
	{
	    if (counter >= this.openSessions.length)
	    {
		//no session could generate an extractable private key. Return false
		return false;
	    }
	    else
	    {
		try
		{
		    //generate the key pair with the above attributes
		    keypair = this.openSessions[counter].generateKeyPair(0,
									 null,
									 publicAttrTypes,
									 publicAttrValues,
									 privateAttrTypes,
									 privateAttrValues);
		    isDone = true;
		    keypair[0].destroy();
		    keypair[1].destroy();
		} catch(Exception eGen) {
		    textError += counter + "." + eGen.getMessage() + " ";
		    counter ++;
		}
	    }
	}
	return true;
    }


    /**
     * Returns false only when a pair is generated but its private key cannot be copied as a token
     * object; throws when no session can generate a pair at all.
     */
    private boolean checkKeyPairGeneration() 
	throws InvalidAlgorithmParameterException
    {
	byte[] id               = "testid".getBytes();
	//CKA_TOKEN, CKA_ID, CKA_ENCRYPT, CKA_VERIFY, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT
	int[] publicAttrTypes   = { 1, 258, 260, 266, 289, 290 };
	Object[] publicAttrValues = { Boolean.FALSE,
				      id,
				      Boolean.TRUE,
				      Boolean.TRUE,
				      new Integer(modlen),
				      new BigInteger("65537") };
	//CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_DECRYPT, CKA_SIGN
	int[] privateAttrTypes   = { 1, 2, 258, 261, 264 };
	Object[] privateAttrValues = { Boolean.FALSE,
				      Boolean.TRUE,
				      id,                
				      Boolean.TRUE,
				      Boolean.TRUE };
	boolean isDone = false;
	int counter = 0;
	String textError = "";
	PKCS11Object[] keypair = null;
	PKCS11Object[] keypairOrdered = null;
	
	while(isDone == false)
	{
	    if (counter >= this.openSessions.length)
	    {			
		throw new InvalidAlgorithmParameterException("Cannot generate key pair: " + textError);
	    }
	    else
	    {
		try
		{		
		    //generate the key pair with the above attributes
		    keypair = this.openSessions[counter].generateKeyPair(0,
									 null,
									 publicAttrTypes,
									 publicAttrValues,
									 privateAttrTypes,
									 privateAttrValues);
		    //sorts the objects so that the public key is at 0  and the private key is at 1
		    keypairOrdered = this.orderObjects(keypair);

		    PKCS11Object keyPublic = keypairOrdered[0];
		    PKCS11Object keyPrivate = keypairOrdered[1];
		    
		    //try to copy the private key as a token object (CKA_TOKEN = true), then destroy the key pair
		    int[] copyAttrTypes = {1};
		    // Attribute type 1 is CKA_TOKEN; setting it true in the copy asks for a persistent
		    // copy on the token.
		    Object[] copyAttrValues = {Boolean.TRUE};
		    
		    try
		    {
			PKCS11Object copyPriv = keyPrivate.copy(copyAttrTypes,copyAttrValues);
			// Both the copy and the probe pair are destroyed so the test leaves no objects behind
			// on the token.
			copyPriv.destroy();
			keyPrivate.destroy();
			keyPublic.destroy();
			isDone = true;
		    } catch(Exception ed) {				
			keyPrivate.destroy();
			keyPublic.destroy();
			return false;
		    }
		} catch(Exception eGen) {
		    textError += counter + "." + eGen.getMessage() + " ";
		    counter ++;
		}
	    }
	}

	return true;
    }	

    public void initialize(int modulusLength, SecureRandom random)
    {
	throw new UnsupportedOperationException("Parameters must be specified");
    }
    
    public void initialize(int modulusLength)
    {	
	throw new UnsupportedOperationException("Parameters must be specified");
    }
    
    public KeyPair generateKeyPair()
    {
	byte[] id               = new byte[20];
	// The 20 random bytes become CKA_ID on both keys, linking public and private key; random must
	// have been set by initialize.
	random.nextBytes(id);
	//CKA_TOKEN, CKA_ID, CKA_ENCRYPT, CKA_VERIFY, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT
	int[] publicAttrTypes   = { 1, 258, 260, 266, 289, 290 };
	Object[] publicAttrValues = { Boolean.FALSE,
				      id,
				      Boolean.TRUE,
				      Boolean.TRUE,
				      new Integer(modlen),
				      new BigInteger("65537") };
	//extractable private key: CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_EXTRACTABLE
	int[] extractableAttrTypes   = { 1, 2, 258, 259, 261, 264, 354 };
	Object[] extractableAttrValues = { Boolean.FALSE,
				      Boolean.TRUE,
				      id,                
				      Boolean.FALSE,
				      Boolean.TRUE,
				      Boolean.TRUE,
				      Boolean.TRUE };
	//non-sensitive private key: CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN
	int[] nonSensitiveAttrTypes   = { 1, 2, 258, 259, 261, 264 };
	Object[] nonSensitiveAttrValues = { Boolean.FALSE,
					    Boolean.TRUE,
					    id,                
					    Boolean.FALSE,
					    Boolean.TRUE,
					    Boolean.TRUE };
	//sensitive private key: CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN
	int[] sensitiveAttrTypes   =  { 1, 2, 258, 259, 261, 264 };
	Object[] sensitiveAttrValues = { Boolean.FALSE,
				       Boolean.TRUE,
				       id,                
				       Boolean.TRUE,
				       Boolean.TRUE,
				       Boolean.TRUE };
	boolean isDone = false;
	int counter = 0;
	String textError = "";
	KeyPair keyPair = null;
	PKCS11Object[] keypair = null;
	PKCS11Object[] keypairOrdered = null;
	
	while(isDone == false)
	{
	    // Each session is tried in turn; the error text keeps every failure, prefixed with the
	    // session index.
	    if (counter >= this.openSessions.length)
	    {
		throw new ProviderException("Cannot generate key pair: " + textError);
	    }
	    else
	    {
		try
		{
		    //generate the key pair with the above attributes
		    if (this.sensitive == true)
			keypair = this.openSessions[counter].generateKeyPair(0,
									     null,
									     publicAttrTypes,
									     publicAttrValues,
									     sensitiveAttrTypes,
									     sensitiveAttrValues);
		    else
			if(this.extractAttr == true)
			    keypair = this.openSessions[counter].generateKeyPair(0,
										 null,
										 publicAttrTypes,
										 publicAttrValues,
										 extractableAttrTypes,
										 extractableAttrValues);
			else
			    keypair = this.openSessions[counter].generateKeyPair(0,
										 null,
										 publicAttrTypes,
										 publicAttrValues,
										 nonSensitiveAttrTypes,
										 nonSensitiveAttrValues);
		    
		    //set when the private key had to be generated on the token with a label
		    boolean labelSet = false;
		    //sorts the objects so that the public key is at 0  and the private key is at 1
		    keypairOrdered = this.orderObjects(keypair);
		    
		    PKCS11Object keyPublic = keypairOrdered[0];
		    PKCS11Object keyPrivate = keypairOrdered[1];
		    
		    //copy template: CKA_TOKEN = true
		    int[] copyAttrTypes = {1};
		    Object[] copyAttrValues = {Boolean.TRUE};
		    
		    try
		    {
			//check if the private key can be copied as a token object
			PKCS11Object copyPriv = keyPrivate.copy(copyAttrTypes,copyAttrValues);
			// The copy is only a test that the private key can be moved to the token and is
			// discarded at once.
			copyPriv.destroy();
		    } catch(Exception ecp) {			    
			//the private key can not be copied to the token, thus
			//generate the pair again as token objects with the label
			
			//CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_LABEL, CKA_EXTRACTABLE
			int[] extractableLabelTypes         =  { 1, 2, 258, 259, 261, 264, 3, 354 };
			Object[] extractableLabelValues      =  { Boolean.TRUE,
						     Boolean.TRUE,
						     id,                
						     Boolean.FALSE,
						     Boolean.TRUE,
						     Boolean.TRUE,
						     this.label,
						     Boolean.TRUE };				
			
			//CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_LABEL
			int[] nonSensitiveLabelTypes          =  { 1, 2, 258, 259, 261, 264, 3 };
			Object[] nonSensitiveLabelValues       =  { Boolean.TRUE,
						     Boolean.TRUE,
						     id,                
						     Boolean.FALSE,
						     Boolean.TRUE,
						     Boolean.TRUE,
						     this.label };
			
			//CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_LABEL
			int[] sensitiveLabelTypes         =  { 1, 2, 258, 259, 261, 264, 3 };
			Object[] sensitiveLabelValues      =  { Boolean.TRUE,
						     Boolean.TRUE,
						     id,                
						     Boolean.TRUE,
						     Boolean.TRUE,
						     Boolean.TRUE,
						     this.label };
			
			// labelSet later stops reading private key components, which a token object generated
			// this way may not reveal.
			labelSet = true;
			
			int[] finalAttrTypes  = null;
			Object[] finalAttrValues =  null;
			if (this.sensitive == true)
			{	    
			    finalAttrTypes = sensitiveLabelTypes;
			    finalAttrValues = sensitiveLabelValues;
			}
			else
			{
			    if(this.extractAttr == true)
			    {
				finalAttrTypes  = extractableLabelTypes;
				finalAttrValues = extractableLabelValues;
			    }
			    else
			    {
				finalAttrTypes  = nonSensitiveLabelTypes;
				finalAttrValues = nonSensitiveLabelValues;
			    }
			}
			
			// The first pair from this session is destroyed before the pair is generated again
			// as token objects.
			keyPrivate.destroy();
			keyPublic.destroy();
			keypair = this.openSessions[counter].generateKeyPair(0,
									     null, 
									     publicAttrTypes,
									     publicAttrValues,
									     finalAttrTypes,
									     finalAttrValues);
			//sort them
			keypairOrdered = this.orderObjects(keypair);		
			
			keyPublic = keypairOrdered[0];
			keyPrivate = keypairOrdered[1];
		    }		    
		    //CKA_MODULUS, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT
		    BigInteger modPub = (BigInteger) this.getValue(keyPublic,288);
		    Integer modBits = (Integer) this.getValue(keyPublic,289);
		    BigInteger pubExp = (BigInteger) this.getValue(keyPublic,290);
		    
		    BigInteger privModulus = null;
		    BigInteger privPubExp = null;
		    BigInteger privPrivExp = null;
		    BigInteger privPrime1 = null;
		    BigInteger privPrime2 = null;
		    BigInteger privExponent1 = null;
		    BigInteger privExponent2 = null;
		    BigInteger privCoefficient = null;
		    
		    //create the public and private keys
		    RSAPKCS11PublicKey publicKey =  new RSAPKCS11PublicKey(counter, keyPublic, this.openSessions[counter],this.openSessions, null, id, null, 
										     Boolean.TRUE, Boolean.TRUE, modPub, modBits, pubExp);
		    //create the private keys
		    RSAPKCS11PrivateKey privateKey = null;
		    if(labelSet == true)
			privateKey =  new RSAPKCS11PrivateKey(counter,keyPrivate, this.openSessions[counter], this.openSessions, null, id, null, 
								       Boolean.TRUE, Boolean.TRUE);
		    else
		    {
			// Reading the private components fails on sensitive keys; the catch then builds the
			// key from the object handle only.
			try
			{			    
			    //CKA_MODULUS, CKA_PUBLIC_EXPONENT, CKA_PRIVATE_EXPONENT, CKA_PRIME_1, CKA_PRIME_2,
			    //CKA_EXPONENT_1, CKA_EXPONENT_2, CKA_COEFFICIENT
			    privModulus= (BigInteger) this.getValue(keyPrivate, 288);
			    privPubExp= (BigInteger) this.getValue(keyPrivate,290);
			    privPrivExp = (BigInteger) this.getValue(keyPrivate,291);			    
			    privPrime1 = (BigInteger) this.getValue(keyPrivate,292);
			    privPrime2 = (BigInteger) this.getValue(keyPrivate,293);
			    privExponent1 =(BigInteger) this.getValue(keyPrivate,294);
			    privExponent2 =(BigInteger) this.getValue(keyPrivate,295);
			    privCoefficient =(BigInteger) this.getValue(keyPrivate,296);
			    privateKey =  new RSAPKCS11PrivateKey(counter,keyPrivate, this.openSessions[counter],this.openSessions, null, id, null,Boolean.TRUE, Boolean.TRUE, 
									   privModulus, privPubExp, privPrivExp, privPrime1, privPrime2,
									   privExponent1, privExponent2, privCoefficient );
			} catch (Exception er) {
			    privateKey =  new RSAPKCS11PrivateKey(counter,keyPrivate, this.openSessions[counter],this.openSessions, null, id, null,Boolean.TRUE, Boolean.TRUE);
			}
		    }
		    keyPair =  new KeyPair(publicKey, privateKey);
		    isDone = true;
		} catch(Exception eGen) {
		    textError += counter + "." + eGen.getMessage() + " ";
		    counter ++;
		}
	    }
	}
	return keyPair;
    }

    /**
     * The token may return the pair in either order; attribute 0 is CKA_CLASS, and anything other
     * than one public and one private key is rejected.
     */
    private PKCS11Object[] orderObjects(PKCS11Object [] objects)
    {
	PKCS11Object objPub = null;
	PKCS11Object objPriv = null;
	
	//sort the objects returned by C_GenerateKeyPair by their CKA_CLASS
	Integer firstClass = (Integer) this.getValue(objects[0],0); 
	Integer secondClass = (Integer) this.getValue(objects[1],0); 
	
	if(firstClass.equals(PKCS11Object.PUBLIC_KEY) && secondClass.equals(PKCS11Object.PRIVATE_KEY))
	{
	    //public is at 0 and private is at 1; this is what the order should be
	    objPub = objects[0];
	    objPriv = objects[1];
	}	
	else
	{
	    if(firstClass.equals(PKCS11Object.PRIVATE_KEY) && secondClass.equals(PKCS11Object.PUBLIC_KEY))
	    {
		//public is at 1 and private is at 0
		objPub = objects[1];
		objPriv = objects[0];
	    }
	    else
	    {
		throw new RuntimeException("Token returns invalid objects");
	    }
	}
	// The input array itself is reordered and returned, not a copy.
	objects[0] = objPub;
	objects[1] = objPriv;
	return objects;		
    }
    
    private Object getValue(PKCS11Object obj, int type)
    {
	return obj.getAttributeValue(type);
    }
}
