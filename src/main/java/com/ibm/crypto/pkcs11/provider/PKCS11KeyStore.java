package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.nat.NativePKCS11;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
This class provides the "PKCS11KeyStore" implementation of
<code>
KeyStore</code>.

@see		KeyStore
 */

final public class PKCS11KeyStore
extends KeyStoreSpi
{

	private static boolean debug = false;
	/** Flag to indicate that the library has been initialized */
	private boolean libInitialized=false;
	/** name of dll/so specified in load method */
	private String dllName=null;    

    /* token management objects */
    private static int pkcs11LibCount = 0;
    private static Date returnDate = new Date(0L);

    private PKCS11 pkcs11 = null;
    private PKCS11Session openSessions[] = null;
    private PKCS11Slot tokenSlots[] = null;
    private PKCS11Slot tokenSlot = null;
    
    /*
     * keep track of the slot we opened for the user so that we can return
     * an instance of their key with the correct slot member variable set
     */
    private int slotIndex = 0; 

	/** KeyStore entry hashtable. This stores the associated entry object keyed by its alias **/
	private Hashtable entries = new Hashtable();

 	protected void finalize() {
		return;
	}

/*========================================*/
/* KeyStoreSpi interface implementation */
/*========================================*/

/**
 * Returns the key associated with the given alias.
 * The password is not used by this implementation.
 * If the alias is <code>null</code>, an RSA public key object bound to the
 * open sessions is returned.
 * 
 * @param alias name of the alias
 * @param password password for the key, or <code>null</code> if none
 * @return the requested key, or <code>null</code> if the alias does not exist 
 * or has no associated key
 */
  public Key engineGetKey(String alias, char[] password)
                          throws NoSuchAlgorithmException,
  						         UnrecoverableKeyException
  {
  	Object    obj = null;
 
	if (alias == null) {
		try {
			// A null alias returns a key that is bound only to the open sessions and has no token
			// object. This is a special case, not a lookup.
			return new RSAPKCS11PublicKey(0,null,null,openSessions,null,null, null, null, null);
		} catch (InvalidKeyException e) {
			//error occurred
			return null;
		}
	}

/* get the entry associated with alias */
	if ((obj = entries.get(alias.toLowerCase())) instanceof PrivateKeyEntry)
		return ((PrivateKeyEntry) obj).key;
	else
		return null;
  }
	
/**
 * Returns the certificate chain associated with the given alias. 
 * The certificate chain must have been associated with the alias   
 * by a call to <code>setKeyEntry</code>.
 * 
 * @param alias name of the alias
 * @return certificate chain (ordered with the user's certificate first 
 * followed by other certificates chaining back to the CA), or <code>null</code> 
 * if the given alias does not exist or does not contain a certificate chain
 */
  public Certificate[] engineGetCertificateChain(String alias) {
  	Certificate[] certs = null;
  	Object obj = null;
  	
/* get the entry associated with alias */
  	if ((obj = entries.get(alias.toLowerCase())) == null)
  		return null;
	if (obj instanceof PrivateKeyEntry) {
			if (((PrivateKeyEntry) obj).chain != null)
	  			certs = ((PrivateKeyEntry) obj).chain.clone();
			return certs;
	}
	return null;
  }
	
/**
 * Returns the certificate associated with the given alias. 
 * If  the given alias name identifies an entry created by a call to 
 * <code>setCertificateEntry</code>, the certificate in the entry is returned.
 * If the given alias name identifies an entry created by a call to
 * <code>setKeyEntry</code> with a certificate chain, the  
 * first element of the certificate chain in that entry is returned.
 *
 * @param alias alias name
 * @return certificate, or <code>null</code> if the given alias does not exist 
 * or does not contain a certificate.
 */

  public Certificate engineGetCertificate(String alias) {
  	Object obj = null;
  	Certificate cert = null;
  
	if ((obj = entries.get(alias.toLowerCase())) != null) {
		if (obj instanceof TrustedCertEntry)
			return ((TrustedCertEntry) obj).cert;
		else if (obj instanceof PrivateKeyEntry) {
			if (((PrivateKeyEntry) obj).chain != null)
	  			 return ((PrivateKeyEntry) obj).chain[0];
			return null;
		}
	}
	return null;
  }
  
/**
 * Returns the creation date of the entry identified by the given alias.
 * The token does not record creation dates, so a fixed date (the epoch)
 * is returned for every alias.
 *                      
 * @param alias the alias name
 *                      
 * @return a fixed date
 */ 
  public Date engineGetCreationDate(String alias) {
  	// The same shared Date object is returned for every alias.
  	return returnDate;
  }
  
/**
 * Assigns the given key to the given alias.
 * In the case of this implementation, the password does not play a role (it
 * is typically null).  However, the alias does.
 * If the given key is of type PKCS11PrivateKey, such as is returned by the
 * getKey method of this implementation, the key contains a reference (handle)
 * to an actual private key which resides on a token.  In this case the referenced
 * object is reused, or copied to the token under the given alias.
 * Otherwise, if the key was created externally by conventional means, this
 * implementation creates a private key object on the token.
 *
 * @param alias the alias name
 * @param key the key to be associated with the alias
 * @param password the password to protect the key, or <code>null</code>
 * @param chain the certificate chain for the key
 *
 * @exception KeyStoreException if this operation fails
 */
  public void engineSetKeyEntry(String alias, Key key, char[] password,
  					 Certificate[] chain) throws KeyStoreException {
  	// The whole replace step holds the lock on entries, so another thread cannot see a
  	// half-replaced alias. The entry being replaced stays whole until the new key and all its
  	// certificates are on the token.
  	synchronized (entries) {
	  	/* check the format of the key */
	  	PKCS11PrivateKey newKey;
	  	byte[] id;// generated ID
	  	SecureRandom rng = null;

        try {
        	rng = SecureRandom.getInstance("IBMSecureRandom","IBMPKCS11");
        } catch (Exception e) {
        	throw new KeyStoreException(e.toString());
        }
        // This 20-byte random ID is written as attribute 258 of the new key. It links the key to
        // its certificates when the store is loaded again.
        id = new byte[20];
        rng.nextBytes(id);

	  	PrivateKeyEntry entry = new PrivateKeyEntry();
		if (key instanceof PKCS11PrivateKey) {
			newKey = createPrivateKeyObject(alias,key,password);
		} else if (key instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey)key;
			// PKCS#11 attribute types, paired with the values below
			int attrType[] = {0,
								1,
								2,
								3,
								256,
								258,
								264,
								265,
								288,
								291,
								261,
								268,
								296,
								290,
								292,
								293,
								294,
								295,
								};
			Object attr[] = {PKCS11Object.PRIVATE_KEY,
								Boolean.TRUE,
								Boolean.TRUE,
								alias,
								PKCS11Object.RSA,																
								id,
								Boolean.TRUE,
								Boolean.TRUE,
								rsaKey.getModulus(),
								rsaKey.getPrivateExponent(),
								Boolean.TRUE,
								Boolean.FALSE,
							    rsaKey.getCrtCoefficient(),
							    rsaKey.getPublicExponent(),
							    rsaKey.getPrimeP(),
								rsaKey.getPrimeQ(),
								rsaKey.getPrimeExponentP(),
								rsaKey.getPrimeExponentQ(),
										};
			newKey = createPrivateKeyObject(alias,attrType,attr,id,true);			
		} else if (key instanceof RSAPrivateKey) {
			RSAPrivateKey rsaKey = (RSAPrivateKey)key;
			// PKCS#11 attribute types, paired with the values below
			int attrType[] = {0,
								1,
								2,
								3,
								256,
								258,
								264,
								265,
								261,
								268,
								259,
								288,
								291,
								};
			Object attr[] = {PKCS11Object.PRIVATE_KEY,
								Boolean.TRUE,
								Boolean.TRUE,
								alias,
								PKCS11Object.RSA,									
								id,
								Boolean.TRUE,
								Boolean.TRUE,
								Boolean.TRUE,
								Boolean.FALSE,
								Boolean.FALSE,
								rsaKey.getModulus(),
								rsaKey.getPrivateExponent(),
										};
			newKey = createPrivateKeyObject(alias,attrType,attr,id,true);
				
		} else if (key instanceof DSAPrivateKey) {
			DSAPrivateKey dsaKey = (DSAPrivateKey)key;
			// PKCS#11 attribute types, paired with the values below
			int attrType[] = {17,								
									0,
									1,
									2,
									3,
									256,
									258,																				
									264,
									259,
									304,
									305,
									306,
									};
			Object attr[] = {dsaKey.getX().toByteArray(),
									PKCS11Object.PRIVATE_KEY,
									Boolean.TRUE,
									Boolean.TRUE,
									alias,
									PKCS11Object.DSA,									
									id,																		
									Boolean.TRUE,
									Boolean.FALSE,
									dsaKey.getParams().getP(),
									dsaKey.getParams().getQ(),
									dsaKey.getParams().getG(),																			
										};
			newKey = createPrivateKeyObject(alias, attrType, attr, id, false);
		} else 
			throw new KeyStoreException("Invalid key type");
		
		/* import the certificates of the chain to the token */
		
		PKCS11Object[] newCerts = null; 
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X509","IBMPKCS11");
			// chain must not be null here. A null chain throws inside the try block, which
			// destroys the new key and rethrows the error as KeyStoreException.
			newCerts = new PKCS11Object[chain.length];
			for (int i=0; i<chain.length; i++) {
			    X509CertImpl x509;
			    if (chain[i] instanceof X509Certificate) {	
			      PKCS11Object certObject = null;
			      byte[] subject = null;
			      byte[] issuer = null;
			      BigInteger serialNumber=null;
			      if (chain[i] instanceof X509CertImpl) {
							x509 = (X509CertImpl)chain[i];
							DerOutputStream subjectOut = new DerOutputStream();
							X500Name name = (X500Name)(x509.getSubjectDN());
							name.encode(subjectOut);
							subject = subjectOut.toByteArray();
							DerOutputStream issuerOut = new DerOutputStream();
							X500Name issuerName = (X500Name)(x509.getIssuerDN());
							issuerName.encode(issuerOut);
							issuer = issuerOut.toByteArray();
							serialNumber = x509.getSerialNumber();
							// Each certificate is created on the new key's session, carries the
							// key's ID and stores the encoded issuer name.
							certObject = createCertObject(newKey.getSession(),alias,x509.getEncoded(),subject,newKey.getID(),issuer,serialNumber);
			      } 
				  else {
        	                    // caution: ByteArrayInputStream likes to barf on a null argument
			            x509 = (X509CertImpl)factory.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
							DerOutputStream subjectOut = new DerOutputStream();
							X500Name name = (X500Name)(x509.getSubjectDN());
							name.encode(subjectOut);
							subject = subjectOut.toByteArray();
							DerOutputStream issuerOut = new DerOutputStream();
							X500Name issuerName = (X500Name)(x509.getIssuerDN());
							issuerName.encode(issuerOut);
							serialNumber = x509.getSerialNumber();
							// In this branch issuer stays null, so the issuer encoding that was
							// built is not stored.
							certObject = createCertObject(newKey.getSession(),alias,x509.getEncoded(),subject,newKey.getID(),issuer,serialNumber);
						}
			    	
			    	newCerts[i] = certObject;
			  	} else 
			  		throw new KeyStoreException("Unsupported certificate type. Only X509 certificate is supported");
			}
		}
		catch (Exception e) {
		    //clean up the key and all certs
		    if (newKey != null)
		    	if (newKey.getObject() != null && !(key instanceof PKCS11PrivateKey
		    			&& ((PKCS11PrivateKey) key).getObject() == newKey.getObject()))
		    		newKey.getObject().destroy();
		    // On any failure, the key and every certificate created so far are destroyed, so
		    // nothing partial is left on the token. A token key object that was reused, not
		    // copied, is the caller's own and stays.
		    if (newCerts != null)
		  		for (int i=0; i< newCerts.length;i++)
		  			if (newCerts[i] != null)
		  				newCerts[i].destroy();
		    throw new KeyStoreException(e.toString());
		}

			/* if entry with alias already exists, delete it now that the new one is on the token */
			if (engineIsKeyEntry(alias)) {
				PrivateKeyEntry keyEntry = (PrivateKeyEntry) entries.get(alias.toLowerCase());
				PKCS11Object certObjects[] = keyEntry.certObjects;
				for (int i=0; i < certObjects.length; i++)
					if (certObjects[i] != null)
						certObjects[i].destroy();
				// The old key object is destroyed unless the new key reuses it.
				PKCS11PrivateKey oldKey = (PKCS11PrivateKey) keyEntry.key;
				if (newKey.getObject() != oldKey.getObject() && oldKey.getObject() != null)
					oldKey.getObject().destroy();
			} else if (engineIsCertificateEntry(alias)) {
				TrustedCertEntry certEntry = (TrustedCertEntry) entries.get(alias.toLowerCase());
				certEntry.certObject.destroy();
			}

			// The entry is stored only after every certificate object has been created.
			entry.key = newKey;
			if (chain != null) {
				entry.chain = chain.clone();
				entry.certObjects = newCerts;
			}
			entries.put(alias.toLowerCase(), entry);
		}
}	

	private PKCS11PrivateKey createPrivateKeyObject(String alias,int[] attrType, Object[] attr,
											byte[] id, boolean rsa) throws KeyStoreException{
		PKCS11Object object=null;	
		boolean success = false;
		int i = 0;
		String error="";
		// Each open session is tried in turn until one accepts the object. The failures are
		// collected as "index.message " pairs for the final error.
		while(!success) {
			if (i >= openSessions.length)
				throw new KeyStoreException("Cannot store key: "+error);
			try {			
				object = openSessions[i].createObject(attrType,attr);
				success = true;
			} catch (Exception e) {
				//destroy it
				if (object != null)
					object.destroy();
				error += i+"."+e.getMessage()+" ";
				i++;
				continue;
			}
		}
		if (rsa){
			try {
				// i is the index of the session that created the object, and the key stays bound
				// to that session.
				return new RSAPKCS11PrivateKey(slotIndex,object,openSessions[i],openSessions,alias,id,null,Boolean.TRUE,Boolean.TRUE,null,null,null,null,null,null,null,null);
			} catch (InvalidKeyException e) {
				throw new KeyStoreException(e.getMessage());
			}	
		} else {
			try {
				return new DSAPKCS11PrivateKey(slotIndex, object, openSessions[i], openSessions,alias,id,null,Boolean.TRUE,Boolean.TRUE);
			} catch (InvalidKeyException e) {
				throw new KeyStoreException(e.getMessage());
			}	
		}
	}
	
	private PKCS11PrivateKey createPrivateKeyObject(String alias,Key key, char[] password) throws KeyStoreException{
		if (key instanceof PKCS11RSAPrivateKey) {
			PKCS11RSAPrivateKey k = (PKCS11RSAPrivateKey)key;
			if (k.getObject() != null) {
				PKCS11Object object=k.getObject();
				int[] attrType = {1,
							   2,
							   3,
							   257};						
				Object[] attr = {Boolean.TRUE,
				        		Boolean.TRUE,
							   alias,
				 			k.getSubject()};
                                PKCS11Object newPKCS11Object = null;
				try {
					// reuse the object if it is already a token object, otherwise copy it
					if (((Boolean)getValue(object,1)).equals(Boolean.TRUE)) {
						newPKCS11Object = object;
						// Keeping the key's own session and session list means the reused object
						// is used exactly as before.
						return new RSAPKCS11PrivateKey(slotIndex,newPKCS11Object,k.getSession(),k.getOpenSessions(),alias,k.getID(),k.getSubject(),k.getDecrypt(),k.getSign());
					}
					newPKCS11Object = object.copy(attrType,attr);
					return new RSAPKCS11PrivateKey(slotIndex,newPKCS11Object,k.getSession(),openSessions,alias,k.getID(),k.getSubject(),k.getDecrypt(),k.getSign(),k.getModulus(),k.getPublicExponent(),k.getPrivateExponent(),k.getPrime1(),k.getPrime2(),k.getExponent1(),k.getExponent2(),k.getCoefficient());
				} catch (PKCS11Exception e) {
					//destroy it
					if (newPKCS11Object != null)
						newPKCS11Object.destroy();
					throw new KeyStoreException(e.getMessage());
				} catch (InvalidKeyException e) {
					throw new KeyStoreException(e.getMessage());
				}
			} else {
				int[] attrType = {0,
								   1,
								   2,
								   3,
								   256,	
								   257,
								   258,																		
								   264,
								   265,
								   288,
							       291,							       
							       261,
								   268,	
								   259,							   
								   296,
								   290,
								   292,
								   293,	
								   294,
								   295,
	        					   };
				Object[] attr = {PKCS11Object.PRIVATE_KEY,
							   Boolean.TRUE,
							   Boolean.TRUE,
							   alias,
							   PKCS11Object.RSA,		
							   k.getSubject(),
							   k.getID(),																		
							   Boolean.TRUE,
							   Boolean.TRUE,
							   k.getModulus(),
							   k.getPrivateExponent(),
							   Boolean.TRUE,	
							   Boolean.FALSE,
							   Boolean.FALSE,							   
							   k.getCoefficient(),
							   k.getPublicExponent(),
							   k.getPrime1(),
							   k.getPrime2(),
							   k.getExponent1(),
							   k.getExponent2(),
							   };
				boolean success = false;
				int i = 0;
				String error="";
				PKCS11Object newPKCS11Object = null;
				while(!success) {
					if (i >= openSessions.length)
						throw new KeyStoreException("Cannot store key: "+error);
					try {			
						newPKCS11Object = openSessions[i].createObject(attrType,attr);
						success = true;
					} catch (Exception e) {
						//destroy it
						if (newPKCS11Object != null)
							newPKCS11Object.destroy();
						error += i+"."+e.getMessage()+" ";
						i++;
						continue;
					}
				}
				try {
					return new RSAPKCS11PrivateKey(slotIndex,newPKCS11Object,openSessions[i],openSessions,alias,k.getID(),k.getSubject(),k.getDecrypt(),k.getSign(),k.getModulus(),k.getPublicExponent(),k.getPrivateExponent(),k.getPrime1(),k.getPrime2(),k.getExponent1(),k.getExponent2(),k.getCoefficient());
				} catch (InvalidKeyException e) {
					throw new KeyStoreException(e.getMessage());
				}	
			}
		} else if (key instanceof PKCS11DSAPrivateKey) {
			PKCS11DSAPrivateKey k = (PKCS11DSAPrivateKey)key;
			if (k.getObject() != null) {
				PKCS11Object object=k.getObject();
				int[] attrType = {1,
							   2,
							   3,
							   257};						
				Object[] attr = {Boolean.TRUE,
				        		Boolean.TRUE,
							   alias,
				 			k.getSubject()};
				PKCS11Object newPKCS11Object = null;
				try {
					// reuse the object if it is already a token object, otherwise copy it
					if (((Boolean)getValue(object,1)).equals(Boolean.TRUE)) {
						newPKCS11Object = object;
						return new DSAPKCS11PrivateKey(slotIndex,newPKCS11Object,k.getSession(),k.getOpenSessions(),alias,k.getID(),k.getSubject(),k.getDecrypt(),k.getSign());
					}
					newPKCS11Object = object.copy(attrType,attr);
					return new DSAPKCS11PrivateKey(slotIndex,newPKCS11Object,k.getSession(),openSessions,alias,k.getID(),k.getSubject(),k.getDecrypt(),k.getSign(),k.getPrime(),k.getSubprime(),k.getBase(),k.getValue());
				} catch (PKCS11Exception e) {
					//destroy it
					if (newPKCS11Object != null)
						newPKCS11Object.destroy();
					throw new KeyStoreException(e.getMessage());
				} catch (InvalidKeyException e) {
					throw new KeyStoreException(e.getMessage());
				}
			} else {
				int[] attrType = new int[]{17,
						    0,
							1,
							2,
							3,
							256,
							257,																		
							258,
							264,
							265,
							306,
							305,
							304,
							261,
							268,
							259
						   };
				// The DSA value is passed as the two's-complement bytes of the BigInteger, which
				// can start with a zero sign byte.
				Object[] attr = new Object[]{k.getValue().toByteArray(),
						   PKCS11Object.PRIVATE_KEY,
							Boolean.TRUE,
							Boolean.TRUE,
							alias,
							PKCS11Object.DSA,																
							k.getSubject(),
							k.getID(),
							Boolean.TRUE,
							Boolean.TRUE,														
							k.getBase(),
							k.getSubprime(),								   
							k.getPrime(),
							Boolean.TRUE,
							Boolean.FALSE,
							Boolean.FALSE,
						   };
				boolean success = false;
				int i = 0;
				String error="";
				PKCS11Object newPKCS11Object = null;
				while(!success) {
					if (i >= openSessions.length)
						throw new KeyStoreException("Cannot store key: "+error);
					try {			
						newPKCS11Object = openSessions[i].createObject(attrType,attr);
						success = true;
					} catch (Exception e) {
						error += i+"."+e.getMessage()+" ";
						i++;
						continue;
					}
				}
				try {
					return new DSAPKCS11PrivateKey(slotIndex,newPKCS11Object,openSessions[i], openSessions, alias,k.getID(),k.getSubject(),k.getDecrypt(),k.getSign(),k.getPrime(),k.getSubprime(),k.getBase(),k.getValue());
				} catch (InvalidKeyException e) {
					throw new KeyStoreException(e.getMessage());
				}	
			}
		} else {
			throw new KeyStoreException("Invalid key type: "+key);
		}
	}
	
	
	/**
	 * When session is null, each open session is tried in turn until one creates the object.
	 * Otherwise only the given session is used, and any failure there is final.
	 */
	private PKCS11Object createCertObject(PKCS11Session session, String alias,byte[] certBytes, byte[] subject, 
										  byte[] id,byte[] issuer,BigInteger serialNumber) throws KeyStoreException
	{
		// PKCS#11 attribute types, paired with the values below
		int[] attrType = new int[]{
		        					0,
		        					1,
		        					2,
		        					3,
		        					128,
		        					258,																		
		        					257,																		
		        					130,
		        					17,										   
		        					129,										   
		        					};
		Object[] attr = new Object[] {PKCS11Object.CERTIFICATE,
				   Boolean.TRUE,
				   Boolean.FALSE,
				   alias,
				   PKCS11Object.X_509,			   
				   id,
				   subject,
				   serialNumber.toByteArray(),
				   certBytes,
				   issuer,
				};
		PKCS11Object newPKCS11Object = null;

		if (session != null) {
			try {		
				return session.createObject(attrType,attr);
			} catch (Exception e) {
				throw new KeyStoreException("Cannot store certificate: "+e.getMessage());
			}
		} else {
			boolean success = false;
			int i = 0;
			String error="";
			while(!success) {
				if (i >= openSessions.length)
					throw new KeyStoreException("Cannot store certificate: "+error);
				try {			
					newPKCS11Object = openSessions[i].createObject(attrType,attr);
					success = true;
				} catch (Exception e) {
					error += i+"."+e.getMessage()+" ";
					i++;
					continue;
				}
			}
			return newPKCS11Object;
		}
	}


/**
 * Assigns the given key (that has already been protected) to the given
 * alias.
 * <p>If the protected key is of type
 * <code>java.security.PrivateKey</code>,
 * it must be DER-encoded 
 * <code>PKCS8EncodedKeySpecs</code>,
 * as defined in PKCS #8.
 * Otherwise, the protected key is treated as an encrypted private
 * key.
 *
 * @param alias the alias name
 * @param key the key (in protected format) to be associated with the alias
 * @param chain the certificate chain for the key
 *
 * @exception KeyStoreException this operation is not supported for
 *            PKCS#11: this method will always throw a KeyStoreException.
 */
  public void engineSetKeyEntry(String alias, byte[] key,
								Certificate[] chain)
							   throws KeyStoreException {
  	throw new KeyStoreException("This method is not supported for PKCS#11");
}
	
/**
 * Assigns the given trusted certificate to the given alias.
 * This adds a <em>trusted certificate entry</em>
 * to the keystore and stores the certificate on the token. 
 *
 * @param alias the alias name
 * @param cert the certificate
 *
 * @exception KeyStoreException if a private-key entry with this alias exists,
 * if the certificate is not an instance of
 * <code>java.security.cert.X509Certificate</code>, or if it cannot be stored.
 */

  public void engineSetCertificateEntry(String alias, Certificate cert)
						throws KeyStoreException {

	/* If a private-key entry exist with the same alias exists, it is an error
	 to overwrite it */
  	synchronized (entries) {
		// A trusted certificate may replace another trusted certificate, but it never replaces a
		// private-key entry.
		Object obj = entries.get(alias.toLowerCase());
		if (obj instanceof PrivateKeyEntry)
			throw new KeyStoreException("Cannot overwrite own certificate");
		
		/* check cert type */
	    if (!(cert instanceof X509Certificate))
	    	throw new KeyStoreException("Unsupported certificate type. Only X509 certificate is supported");

		byte[] newAlias;
		try {
			newAlias = alias.getBytes("8859_1");
		} catch (java.io.UnsupportedEncodingException e) {
			newAlias = alias.getBytes();
		}
		byte[] subject=null;
		byte[] issuer = null;
		BigInteger serialNumber=null;
		PKCS11Object certObject=null;
		//ensure that new alias is only 20 bytes
		if( newAlias.length>20 ) {
			byte[] trimmedAlias = new byte[20];
			System.arraycopy(newAlias,0,trimmedAlias,0,20);
			newAlias = trimmedAlias;
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X509","IBMPKCS11");;
			if (cert instanceof X509CertImpl) {
				X509CertImpl x509 = (X509CertImpl)cert;
				DerOutputStream subjectOut = new DerOutputStream();
				X500Name name = (X500Name)(x509.getSubjectDN());
				name.encode(subjectOut);
				subject = subjectOut.toByteArray();
				DerOutputStream issuerOut = new DerOutputStream();
				X500Name issuerName = (X500Name)(x509.getIssuerDN());
				issuerName.encode(issuerOut);
				issuer = issuerOut.toByteArray();
				serialNumber = x509.getSerialNumber();
				// The certificate is created on the first open session that accepts it. Its ID is
				// the alias bytes, and the key's ID is not used.
				certObject = createCertObject(null,alias,x509.getEncoded(),subject,newAlias,issuer,serialNumber);
			} else {
				// caution: ByteArrayInputStream dislikes null arguments
			    X509CertImpl x509 = (X509CertImpl)factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
				DerOutputStream subjectOut = new DerOutputStream();
				X500Name name = (X500Name)(x509.getSubjectDN());
				name.encode(subjectOut);
				subject = subjectOut.toByteArray();
				DerOutputStream issuerOut = new DerOutputStream();
				X500Name issuerName = (X500Name)(x509.getIssuerDN());
				issuerName.encode(issuerOut);
				serialNumber = x509.getSerialNumber();
				// In this branch issuer stays null, just as in the key-entry path.
				certObject = createCertObject(null,alias,x509.getEncoded(),subject,newAlias,issuer,serialNumber);
			}
		}
		catch (Exception e) {
			throw new KeyStoreException("Cannot store certificat :"+e.getMessage());
		}		
		TrustedCertEntry certEntry = new TrustedCertEntry();
		certEntry.cert = cert;
		certEntry.certObject = certObject;
		/*
		 * with session=null the certificate is created on the first
		 * open session that accepts it
		 */
		entries.put(alias.toLowerCase(), certEntry);
	}
  }

/** 
  * Deletes the entry identified by the given alias.
  * The key and certificate objects of the entry are destroyed on the token.
  *
  * @param alias alias of the entry to be removed
  *
  * @exception KeyStoreException if the entry cannot be removed.
*/

public void engineDeleteEntry(String alias) throws KeyStoreException{
		
  	synchronized (entries) {
		// The token objects are destroyed before the alias is removed. If destroy throws, the
		// alias stays in the table.
		if (engineIsKeyEntry(alias)) {
			PrivateKeyEntry keyEntry = (PrivateKeyEntry) entries.get(alias.toLowerCase());
			//remove it from the token
			((PKCS11Key)keyEntry.key).getObject().destroy();
			PKCS11Object certObjects[] = keyEntry.certObjects;
			for (int i=0; i < certObjects.length; i++)
				if (certObjects[i] != null) {
					certObjects[i].destroy();
				}
		} else if (engineIsCertificateEntry(alias)) {
				TrustedCertEntry certEntry = (TrustedCertEntry) entries.get(alias.toLowerCase());
				//remove it from the token!
				certEntry.certObject.destroy();
		}
		entries.remove(alias.toLowerCase());
  	}
}
	
/**
 * List all the alias names of this keystore.
 *
 * @return enumeration of the alias names
 */

  public Enumeration engineAliases() {
  	// The enumeration reads the live table and returns the lowercased aliases.
  	return entries.keys();
}

/**
 * Checks if the given alias exists in this keystore.
 *
 * @param alias the alias name
 *
 * @return true if the alias exists, false otherwise
 */

  public boolean engineContainsAlias(String alias) {
  	return entries.containsKey(alias.toLowerCase());
}

/**
 * Retrieves the number of entries in the keystore.
 *
 * @return the number of entries in the keystore
 */

  public int engineSize() {
  	return entries.size();
}

/**
 * Returns true if the entry identified by the given alias
 * is a <em>key entry</em>, and false otherwise.
 *
 * @return true if the entry identified by the given alias is a
 *          <em>key entry</em>, false otherwise.
 */

  public boolean engineIsKeyEntry(String alias) {
  	Object obj;
  	boolean keyEntry = false;
 
  	/* get the entry associated with the alias */
	if ((obj = entries.get(alias.toLowerCase())) != null)
		if (obj instanceof PrivateKeyEntry)
			keyEntry = true;
	return keyEntry;
}
	
/**
 * Returns true if the entry identified by the given alias
 * is a <em>trusted certificate entry</em>, and false otherwise.
 *
 * @return true if the entry identified by the given alias is a
 * <em>trusted certificate entry</em>,
 * false otherwise.
 */
public boolean engineIsCertificateEntry(String alias) {
  	Object obj;
  	boolean certEntry = false;
 
  	/* get the entry associated with the alias */
	if ((obj = entries.get(alias.toLowerCase())) != null)
		if (obj instanceof TrustedCertEntry)
			certEntry = true;
	return certEntry;
}

/**
 * Returns the name of the alias corresponding to the given certificate.
 * Note that this will return the first alias found whose certificate matches
 * the given certificate object by a call to equals().
 *
 * @return first alias whose associated certificate matches the given
 * certificate
 */
public String engineGetCertificateAlias(Certificate cert){
	Certificate aliasCert;
  	Object obj;
  	String realAlias = null;
 	Certificate[] certs = null;;
  	
  	for (Enumeration keys = entries.keys();keys.hasMoreElements();) {
		String alias = (String) keys.nextElement();
		/* get the entry associated with alias */
	  	obj = entries.get(alias);
	  	if (obj instanceof TrustedCertEntry) {
		    	aliasCert = ((TrustedCertEntry) obj).cert;
	  	} else if (obj instanceof PrivateKeyEntry) {
		    	if (((PrivateKeyEntry) obj).chain != null) {
		    		certs = ((PrivateKeyEntry) obj).chain;
		    		aliasCert = certs[0];
		    	} else
		    		continue;
		} else 
			continue;
		/* check the first certificate */
		if (aliasCert.equals(cert)) {
		    realAlias = alias;
		    break;
		}
	  }
  	return realAlias;
 }
  
/**
 * Stores this keystore.
 * Our implementation writes nothing to the stream; it closes the sessions
 * and finalizes the PKCS#11 library.
 *
 * @param stream the output stream to which this keystore is written.
 * @param password the password to generate the keystore integrity check
 *
 * @exception IOException if there was an I/O problem with data
 * @exception NoSuchAlgorithmException if the appropriate data integrity
 *            algorithm could not be found
 * @exception CertificateException if any of the certificates included in
 *            the keystore data could not be stored
 *
 */

	public void engineStore(OutputStream stream, char[] password)
						throws IOException,
							   NoSuchAlgorithmException,
							   CertificateException
	{
		// Storing writes nothing to the stream. It closes the sessions and finalizes the library,
		// so keys bound to these sessions cannot be used after this.
		for (int i=0;i<openSessions.length;i++) {
			openSessions[i].close();
			tokenSlots[i].closeAllSessions();
		}
		/* clean up PKCS#11 library */
		if (pkcs11 != null) {
			pkcs11.libFinalize();
			libInitialized = false;
		}
		
		synchronized (entries) {
			/* 
			 * Do nothing. Changes happen against the token objects in real time.
			 */
		}
	}
	
	private Object getValue(PKCS11Object object,int attribute){
		Object obj=null;
		try {
			obj = object.getAttributeValue(attribute);
		} catch (Exception e) {
			return null;
		}
		return obj;
	}

	private Object[] getAttributes(PKCS11Object object)
	{
		return null;
	}

	private boolean bytesEquals(byte[] id, byte[] certId)
	{
		// Two nulls count as equal. Null compared with a non-null array counts as not equal.
		if (id == null && certId == null) return true;
		if ((id != null && certId == null )|| (id == null ) || (certId.length != id.length))
			return false;
		for (int i=0; i<id.length; i++)
			if (id[i] != certId[i])
				return false;
		return true;
	}
	
	/**
	* Loads the token objects into this object's hashtable.
	* The first line of the stream names the PKCS#11 library, optionally
	* followed by ':' and a slot number.
	* Loaded entries will have the following alias naming convention:
	*    private-key entries with matching certificates: their label, or
	*        "privatekeyN" where N is a sequential integer
	*    remaining certificate entries: their label, or "certN"
	*/

	  public void engineLoad(InputStream stream, char[] password)
						        throws IOException,
							           NoSuchAlgorithmException,
							           CertificateException
      {
	    synchronized (entries) {
	
		/* read and validate the info line in the keystore file */
	    BufferedReader bufStream;
	    if (debug)
	    	System.out.println("P1");
	    try {
	    	bufStream = new BufferedReader(new InputStreamReader(stream,"8859_1"));
	    } catch (java.io.UnsupportedEncodingException e) {
	    	bufStream = new BufferedReader(new InputStreamReader(stream));
	    }
	    if (debug)
	    	System.out.println("P2");
	    String line = bufStream.readLine();
		// The single & evaluates both sides, but dllName cannot be null at this point anyway. When
		// the same library line is loaded again, the method returns early and the entries and
		// sessions are left as they were. Any other load reads the token's entries afresh.
		if (dllName != null & libInitialized) {
			//the same library is already initialized, just return
			if (dllName.equals(line.trim())) {
				return;
			}
		} else
	    	dllName = line.trim();
		entries.clear();
	    
		String lib = null;
		// e.g. X:\lib\ncpkcs11.dll:0, X:\lib\ncpkcs11.dll, lib/libncPKCS11.so:0
		
		if (line.toLowerCase().indexOf(".dll") >= 0 ) {
			if (debug)
			  	System.out.println("P4");
			// Adding 4 to indexOf(".dll:") gives the index of the ':' itself. When the pattern is
			// absent, -1 + 4 = 3 fails the check. For example, in "a.dll:2" the ':' is at 5, so
			// the library part is "a.dll" and the slot is "2".
			int colon = line.toLowerCase().indexOf(".dll:") + 4;
			if (colon > 3) {
				// lib was specified which has a slot number
				lib = line.substring(0,colon);  
				try {
					slotIndex = Integer.valueOf(line.substring(colon+1,line.length())).intValue();
				} catch (NumberFormatException e) {
					throw new IOException("Invalid slot number");
				}
			} else {
				// lib was specified without slot number, 
				lib = line;
			}
			if (lib.toLowerCase().endsWith(".dll"))
				lib = lib.substring(0,lib.length() - 4);
		}
		else if (line.toLowerCase().indexOf(".so") >= 0) {
			if (debug)
			  	System.out.println("P3");
			// This is the same rule for ".so:". When the pattern is absent, -1 + 3 = 2 fails the
			// check.
			int colon = line.toLowerCase().indexOf(".so:") + 3;
			if (colon > 2) {
				// lib was specified which a slot number
				lib = line.substring(0,colon);  
				try { 
					slotIndex = Integer.valueOf(line.substring(colon+1,line.length())).intValue();
				} catch( NumberFormatException x ) {
					throw new IOException("Invalid slot number");
				}
			} else {
				// ".so64:" is matched at the same offset as ".so:", and colon is then moved forward
				// by 2 so that it lands on the ':'. For example, "x.so64:1" gives the library
				// "x.so64" and slot 1.
				colon = line.toLowerCase().indexOf(".so64:") + 3;
				// also check for so64
				if (colon > 2) {
					// found so64
					colon += 2;
					lib = line.substring(0,colon);  
					try { 
						slotIndex = Integer.valueOf(line.substring(colon+1,line.length())).intValue();
					} catch( NumberFormatException x ) {
						throw new IOException("Invalid slot number");
					}
				} else {
					lib = line;
				}
			}
			File f = new File(lib);
			String libName = f.getName();
			// strip the "lib" prefix of the file name
			if (libName != null && libName.toLowerCase().startsWith("lib") ) {
				// The "lib" prefix is removed from the file name. For example, "dir/libfoo.so"
				// becomes "dir" + separator + "foo.so" and then "dir/foo" once ".so" is stripped.
				// A path without a directory keeps just the name, "libfoo.so" giving "foo".
				lib = (f.getParent() == null ? "" : f.getParent() + File.separator) + libName.substring(3,libName.length());
			}
			if (lib.toLowerCase().endsWith(".so"))
				lib = lib.substring(0,lib.length() - 3);
		} else {
			//no .so, no .dll
			throw new IOException("Invalid library name");
		}
		
		try {
		  pkcs11 = new NativePKCS11(lib);
		} catch (PKCS11Exception e) {
	  		throw new IOException("Invalid dll name : "+lib);
        }
		  
		  if (debug)
			System.out.println("P5");
		  /* init PKCS#11 library */
		  if (!libInitialized) {
		  	pkcs11.libInitialize();
		  	libInitialized = true;
		  }
		  
		  // This is a second initialize call, made even right after the first one. Any
		  // PKCS11Exception it throws is ignored.
		  try {
		  	pkcs11.libInitialize();
		  } catch (PKCS11Exception e) {
		  }
		  /* get a handle to slot for libname:slotnumber specified */
	      tokenSlots = pkcs11.getSlotList(true);
	      // The slot number must index the list of slots that have a token present. For example,
	      // with two such slots only 0 and 1 are accepted.
	      if ( slotIndex < 0 || slotIndex > tokenSlots.length -1) {
	      	throw new IOException("Invalid slot number : "+slotIndex);
	      }
	      tokenSlot = tokenSlots[slotIndex];
	      // From here on, tokenSlots holds just the chosen slot. That is why openSessions has
	      // exactly one element, and why engineStore closes only that slot.
	      tokenSlots = new PKCS11Slot[1];
	      tokenSlots[0] = tokenSlot;
			
		String privateKeyAlias = "privateKey"; 
	    
	    PKCS11Object priKeyObject=null;
	    PKCS11Object certObject=null;        

		Vector vPrivateKeyObject=null, vCertObject=null;
		  	  
		byte[] certBytes = null;
	    
		openSessions = new PKCS11Session[tokenSlots.length];
		CertificateFactory factory = null;
        try {
		    factory = CertificateFactory.getInstance("X509","IBMPKCS11");
        } catch(Exception e) {}
		for (int i=0;i<tokenSlots.length;i++) {
			try {
			  // The session is opened with flags 6. If that fails, the error is reported as the
			  // slot being read only.
			  openSessions[i] = tokenSlots[i].openSession(6, null, null);
			} catch (Exception e) {
				throw new IOException("slot "+slotIndex+" is read only");
			}
		  	vPrivateKeyObject=new Vector();
		  	vCertObject=new Vector();
		  	try {
				// With a null password, login is called with null. Otherwise the characters are
				// turned into a String.
				if (password == null  ) {
					openSessions[i].login(false,null);
				} else {
					openSessions[i].login(false,new String(password));
				}
			}catch(Exception e) {
        		// problem logging in: the session is closed and the library finalized, so that a
        		// later load starts afresh
        		openSessions[i].close();
        		pkcs11.libFinalize();
        		libInitialized = false;
        		throw new IOException("cannot login to slot "+slotIndex+" : "+e.getMessage());
			}
		  	openSessions[i].findObjectsInit(null,null);
			/* put all the token private keys and certs in separate vectors;
		 	 *we'll pair up keys and certs later */
		  	PKCS11Object object=null;
		  	while ((object=openSessions[i].findObject()) != null) {
				Object obj = getValue(object,1);
		 	 	// Only objects whose attribute 1 is TRUE are kept. Anything else is ignored,
		 	 	// including objects whose attribute cannot be read, because getValue returns null
		 	 	// for them.
		 	 	if (obj != null && ((Boolean) obj).equals(Boolean.TRUE)) {
					obj=getValue(object,0);
			  		if (obj != null && ((Integer) obj).equals(PKCS11Object.PRIVATE_KEY))
				  		/* private key */
			  			vPrivateKeyObject.add(object);
			  		else if (obj != null && ((Integer) obj).equals(PKCS11Object.CERTIFICATE)) {
			  			vCertObject.add(object);
					}
		 	 	}
            }
			
			/* now create key entries and store in hashtable */
		  	int count=0;
		  	int labelCount = 0;
		  	// pair each key with the certificates that have the same id;
		  	// keys without an id or without such certificates are skipped
		  	if (vPrivateKeyObject.size() > 0) {
		  		for (Enumeration e = vPrivateKeyObject.elements(); e.hasMoreElements();) {
		  			priKeyObject = (PKCS11Object)e.nextElement();
		  			CertObject[] aoCertObject;
                    String alias = (String)getValue(priKeyObject,3);
                    byte[] keyId = (byte[]) getValue(priKeyObject,258);
                    int index1 = 0;
		  			if (keyId != null) {
			  			int len = vCertObject.size();
			  			Enumeration ex = vCertObject.elements();
	                	Vector vec = new Vector();
			  			for (int i1 = 0; i1 < len ; i1++) {
	                		certObject = (PKCS11Object) ex.nextElement();
			  				byte[] certId = (byte[]) getValue(certObject,258);
	                		// A key and a certificate belong together only when their byte arrays
	                		// under attribute 258 are equal. A key with no such array, or with no
	                		// matching certificate, gets no entry at all.
	                		if (certId != null && bytesEquals(keyId,certId)) {   
	                			vec.add(certObject);
	                			index1++;
	                		}
	                	}
		  				if (vec.size() > 0) {
		  					aoCertObject = new CertObject[index1];
			                ex = vec.elements();
			                for (int k = 0; k < index1; k++) {
			                    CertObject o = new CertObject();
			                    certObject = (PKCS11Object) ex.nextElement();
			                    // A certificate taken by a key is removed from vCertObject, so the
			                    // trusted-certificate pass below never loads it a second time
			                    // under another alias.
			                    vCertObject.remove(certObject);
			                    certBytes = (byte[]) getValue(certObject,17);
			                    o.cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
			                    o.certObject = certObject;
			                    aoCertObject[k] = o;
			                }

			                // With a single matching certificate there is nothing to order.
			                // Otherwise the leaf goes to position 0, and each later certificate is
			                // swapped with an earlier one whose subject matches its issuer.
			                if (index1 != 1) {
				                // find the certificate that issued no other one and put it first
				                Hashtable names = new Hashtable();
				                X500Name subject = null;
				                X500Name selfSigned = null;
				                for (int k = 0; k < aoCertObject.length; k++) {
				                    subject = (X500Name) aoCertObject[k].cert.getSubjectDN();
				                    X500Name issuer = (X500Name) aoCertObject[k].cert.getIssuerDN();
				                    if (subject.equals(issuer)) {
				                        selfSigned = subject;
				                    }

				                    // The subject and issuer names of every certificate go into
				                    // the table, and a name is dropped once it has been seen
				                    // twice. The name that is left is meant to appear only once,
				                    // which marks the end of the chain.
				                    if (names.get(subject.toString().toLowerCase()) != null) {
				                        names.remove(subject.toString().toLowerCase());
				                    }
				                    else {
				                        names.put(subject.toString().toLowerCase(),new Integer(k));
				                    }

				                    if (names.get(issuer.toString().toLowerCase()) != null) {
				                        names.remove(issuer.toString().toLowerCase());
				                    }
				                    else {
				                        names.put(issuer.toString().toLowerCase(),new Integer(k));
				                    }
				                }

				                if (selfSigned != null)
				                    names.remove(selfSigned.toString().toLowerCase());// remove leftover self signed
				                // Every name is stored and looked up lowercased, so the name left is
				                // the leaf's subject.
				                Object leaf = names.keys().nextElement(); // just get the first one left
				                leaf = names.get(leaf);
				                index1 = ((Integer) leaf).intValue();
				                names.clear();

				                CertObject first = aoCertObject[0];
				                aoCertObject[0] = aoCertObject[index1];
				                aoCertObject[index1] = first;

				                // This flag limits the inner loop to one swap for each k. It is
				                // reset after each k so the next certificate can be swapped again.
				                boolean swapped = false;
				                X500Name subjectName = null;
				                X500Name issuerName = null;
				                for (int k = 0; k < aoCertObject.length; k++) {
				                    issuerName = (X500Name) aoCertObject[k].cert.getIssuerDN();
				                    // The inner loop starts at j = 1 so that the leaf, already
				                    // moved to position 0, never moves again.
				                    for (int j = 1; (swapped == false) && j < k; j++) {
				                        subjectName = (X500Name) aoCertObject[j].cert.getSubjectDN();
				                        if (issuerName.equals(subjectName)) {
				                            swapped = true;
				                            CertObject swap = aoCertObject[j];
				                            aoCertObject[j] = aoCertObject[k];
				                            aoCertObject[k] = swap;
				                        }
				                    }
				                    swapped = false;
				                }
			                }

						    Integer keyType = (Integer)getValue(priKeyObject,256);
							PrivateKeyInfo pki = null; 
						  	if (keyType.equals(PKCS11Object.RSA)) {
								try {
									pki = new RSAPKCS11PrivateKey(
													 slotIndex,
							  		      	         priKeyObject,
							  		      	         openSessions[i],
													 openSessions,											 
													 (String)getValue(priKeyObject, 3),
													 (byte[])getValue(priKeyObject, 258),
													 (byte[])getValue(priKeyObject, 257),
												     (Boolean)getValue(priKeyObject, 261),
							  		      	         (Boolean)getValue(priKeyObject, 264), 
							  		      	         (BigInteger)getValue(priKeyObject, 288), 
							  		      	         (BigInteger)getValue(priKeyObject, 290), 
							  		      	         (BigInteger)getValue(priKeyObject, 291), 
							  		      	         (BigInteger)getValue(priKeyObject, 292), 
						  			    	      	 (BigInteger)getValue(priKeyObject, 293),
													 (BigInteger)getValue(priKeyObject, 294),
							  		      	         (BigInteger)getValue(priKeyObject, 295),
												     (BigInteger)getValue(priKeyObject, 296));
								} catch (Exception e1) {
									try {
										pki = new RSAPKCS11PrivateKey(
													 slotIndex,
							 		      	   	     priKeyObject,
							 		      	     	 openSessions[i],
													 openSessions,																							
													 (String)getValue(priKeyObject, 3),
													 (byte[])getValue(priKeyObject, 258),
												 	 (byte[])getValue(priKeyObject, 257),
													 (Boolean)getValue(priKeyObject, 261),
							 		      	         (Boolean)getValue(priKeyObject, 264));
									} catch( InvalidKeyException e2 ) {
										// no entry without a key
										continue;
									}
								}
						  	} else if (keyType.equals(PKCS11Object.DSA)) {
								try {
									pki = new DSAPKCS11PrivateKey(
													 slotIndex,
								  		      	     priKeyObject, 
								  		      	     openSessions[i],openSessions,											 
												     (String)getValue(priKeyObject, 3),
													 (byte[])getValue(priKeyObject, 258),
												     (byte[])getValue(priKeyObject, 257),
													 (Boolean)getValue(priKeyObject, 261),
								  		      	     (Boolean)getValue(priKeyObject, 264), 	
								  		      	     (BigInteger)getValue(priKeyObject, 304), 
								  		      	     (BigInteger)getValue(priKeyObject, 305),
								  		      	     (BigInteger)getValue(priKeyObject, 306),
								  		      	     new BigInteger(1,(byte[])getValue(priKeyObject, 17)));
								} catch (Exception e1) {
									try {
										pki = new DSAPKCS11PrivateKey(
													 slotIndex,	
													 priKeyObject, 
								  		      	     openSessions[i],
													 openSessions,																			
													 (String)getValue(priKeyObject, 3),
													 (byte[])getValue(priKeyObject, 258),
													 (byte[])getValue(priKeyObject, 257),
												     (Boolean)getValue(priKeyObject, 261),
								  		      	     (Boolean)getValue(priKeyObject, 264));
									} catch( InvalidKeyException e2 ) {
										// no entry without a key
										continue;
									}
								}
							} else {
						  		continue;
						  	}
							
							PrivateKeyEntry keyEntry = new PrivateKeyEntry();
							keyEntry.key = pki;
					  	
				        	// put all the certs in the chain
				  			Certificate[] certChain = new Certificate[aoCertObject.length];
				  			PKCS11Object[] certObjects = new PKCS11Object[aoCertObject.length];
				  			for (int j=0;j<aoCertObject.length;j++) {
				  				certChain[j] = aoCertObject[j].cert;
				  				certObjects[j] = aoCertObject[j].certObject;
				  			}
				  			keyEntry.chain = certChain;
				  			keyEntry.certObjects = certObjects;
					
					  		// If the label is already taken, labelCount is appended, for example
					  		// "mykey0" and then "mykey1". labelCount is never reset within a slot, so
					  		// later suffixes keep growing.
					  		if (alias != null) {  
								if( entries.get(alias.toLowerCase()) == null ) {
									entries.put(alias.toLowerCase(), keyEntry);
								} else {
									boolean success = false;
									while( success == false ) {
										String candidate = alias+""+labelCount;
										if( entries.get(candidate.toLowerCase()) == null ) {
											entries.put(candidate.toLowerCase(), keyEntry);
											success = true;
										} else
											labelCount++;
									}
								}
					  		}
					  		else {
								// no label: use a generic "privateKey" alias
							    boolean success = false;
							    while( success == false ) {
									String candidate = privateKeyAlias+""+count;
									// The generic name comes out as "privatekey0", "privatekey1"
									// and so on. Each name is stored lowercased, so this check is
									// done on the lowercased form.
									if( !entries.containsKey(candidate.toLowerCase()) ) {
										entries.put(candidate.toLowerCase(), keyEntry);
										success = true;
									} else
										count++;
							    }
			            	}
		  				}
		  			}
		  		}
		  	}
	
		  	vPrivateKeyObject.removeAllElements();
					
			/*
		  	 * the remaining certificates have no matching key; make them
		  	 * trusted certs
		  	 */
		  	count=0;
		  	String trustedCertAlias = "cert";
			if( vCertObject.size()>0 ) {
					
					int size=vCertObject.size();
					Enumeration en = vCertObject.elements();
					for (int i1=0; i1<size; i1++) {
						Object obj = null;
						try {
							obj = en.nextElement();
						} catch (NoSuchElementException e) {
							i1 = size;
							continue;
						}
						certObject = (PKCS11Object) obj;
						String certAlias = (String)getValue(certObject,3);
                        try {
                            certBytes = (byte[]) getValue(certObject,17);
                        } catch (Exception e ) {
                        }
                    	// If attribute 17 could not be read, certBytes still holds the value from
                    	// the previous certificate, or null before any certificate has been read.
                    	ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);

                    	TrustedCertEntry tce = new TrustedCertEntry();
                    	tce.cert =  factory.generateCertificate(bais);
                    	tce.certObject = certObject;
                         
						// A labelled certificate is put under its label unless an entry already
						// holds that lowercased name; then it gets a "certN" alias.
						if( certAlias !=null && entries.get(certAlias.toLowerCase()) == null ) {
	                        entries.put(certAlias.toLowerCase(), tce);
					  	} else {
				    		boolean success = false;
	                		while( success == false ) {
								String candidate = trustedCertAlias+""+count;
								// This lookup uses the name without lowercasing. That is harmless
								// here only because "cert" plus a number is already all lowercase.
								if( entries.get(candidate) == null ) {
							  		entries.put(candidate.toLowerCase(), tce);
					      	  		success = true;
								} else
									count++;
	                		}
					  	}
                    }
                    vCertObject.removeAllElements();
            }
			
            // finalize each session to release filter objects
			for (int i1=0;i1<openSessions.length;i1++) {
				try {
					openSessions[i1].findObjectsFinal();
				} catch (Exception e ) {}
			}
		}
	    }
	  }

	  /**
	   * The hash input is each password char as two bytes, high byte first, followed by a fixed
	   * UTF-8 string. For example, 'A' (0x0041) is hashed as 00 41. The temporary byte buffer is
	   * cleared before returning, but the digest still holds its state.
	   */
	  private MessageDigest getPreKeyedHash(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		  MessageDigest md = null; 
		  try {
		  	md = MessageDigest.getInstance("SHA","IBMPKCS11");
		  } catch (NoSuchProviderException e) {
		  	md = MessageDigest.getInstance("SHA");
		  }
		  int mark =0;
		  // A null password throws NullPointerException here.
		  byte[] passwordBytes = new byte[password.length * 2];
		  for (int i=0;i<password.length;i++) {
		  	passwordBytes[mark++] = (byte)(password[i] >> 8);
		  	passwordBytes[mark++] = (byte)(password[i]);
		  }
		  md.update(passwordBytes);
		  for (int i=0;i<passwordBytes.length;i++)
		  	passwordBytes[i] = 0;
		  byte[] ekBytes = "Mighty Aphrodite".getBytes("UTF8");
		  	

		  md.update(ekBytes);
		  return md;
	  }	  
	
/**
 * private key entry
 */
class PrivateKeyEntry
    {
    Key key;
    byte[] protectedKey;
    Certificate[] chain;
	PKCS11Object certObjects[];
}

/**
 * trusted certificate
 */
class TrustedCertEntry
    {
    Certificate cert;
	PKCS11Object certObject;
	int slotNumber; // keystore slot integer
}

class CertObject {
	PKCS11Object certObject;
	X509Certificate cert;
	boolean flag;
}
}
