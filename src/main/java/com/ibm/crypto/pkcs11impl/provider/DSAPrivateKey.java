package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Date;

public final class DSAPrivateKey extends PrivateKeyInfo
   implements PKCS11DSAPrivateKey, Serializable
{

   /***************************************************************
	 *
	 * Class variables and constants
	 *
	 ***************************************************************/

   // This object's PKCS11Object.
   private PKCS11Object object = null;


   // This object's PKCS#11 session.
   private PKCS11Session session = null;

static final long serialVersionUID = 5036993835514453788L;

  // Attributes common to all PKCS#11 key objects.
   private Boolean isToken      = null;
   private Boolean isPrivate    = null;
   private String label     = null;
   private Boolean isModifiable = null;
   /**
    * This is fixed to DSA for every instance and is never reassigned.
    */
   private Integer keyType      = PKCS11Object.DSA;
   private byte[] ID            = null;
   private Date startDate       = null;
   private Date endDate         = null;

   // Attributes common to all private key objects.
   private Boolean isDerive    = null;
   private Boolean isLocal      = null;
   private byte[] subject            = null;
   private Boolean isSensitive  = null;
   private Boolean isSecondaryAuth = null;
   private Integer authPinFlags     = null;

   // Attributes for private keys.
   private Boolean isDecrypt      = null;
   private Boolean isSign         = null;
   private Boolean isSignRecover  = null;
   private Boolean isUnwrap       = null;
   private Boolean isExtractable  = null; 
   private Boolean isAlwaysSensitive = null; 
   private Boolean isNeverExtractable = null; 

   // Attributes for DSA private keys.
   private BigInteger prime                   = null;
   private BigInteger subprime                = null;
   private BigInteger base                    = null;
   private BigInteger value                   = null;

   // Tracing.
   private static Debug debug = Debug.getInstance("pkcs11impl");
   private static String className = "com.ibm.crypto.pkcs11impl.provider.DSAPrivateKey";

   /***************************************************************
	 *
	 * Constructor
	 *
	 ***************************************************************/

   /**
    * DSAPrivateKey constructor. Creates a PKCS11DSAPrivateKey object
    * from a PKCS#11 object.
    *
    **/
   DSAPrivateKey(PKCS11Session session, PKCS11Object object,
      String label, byte[] ID, byte[] subject, Boolean isToken,
      Boolean isSensitive, Boolean isExtractable)
      throws InvalidKeyException
   {
      // Trace level 16384 is used for entry, exit and text throughout this class.
      if(debug != null) debug.entry(16384L, className,
	 "DSAPrivateKey(...) 2");

      this.session = session; 
      this.object = object; 
      
      // Get attribute values from the PKCS#11 object, unless they were
      // provided by the caller.
      if( label != null )
	 this.label = label; 
      else
	 this.label = (String) getAttrValue(this.object, 3); // CKA_LABEL

      // The caller's array is copied, so changing it later does not change this key's ID.
      if( ID != null) {
	 this.ID = new byte[ID.length];
	 System.arraycopy(ID, 0, this.ID, 0, ID.length);
      }
      else
	 this.ID = (byte[])getAttrValue(this.object, 258); // CKA_ID

      // The caller's subject is copied in the same way as the ID.
      if( subject != null ) {
	 this.subject = new byte[subject.length];
	 System.arraycopy(subject, 0, this.subject, 0, subject.length);
      }
      else
	 this.subject = (byte[])getAttrValue(this.object, 257); // CKA_SUBJECT

      // Each attribute below comes from the token object. A read failure leaves the field null,
      // because getAttrValue returns null on any exception.
      this.isToken = (Boolean) getAttrValue(this.object,
					    1 ); // CKA_TOKEN
 
      this.isSensitive = (Boolean) getAttrValue(this.object,
					     259 ); // CKA_SENSITIVE
      
      this.isExtractable = (Boolean) getAttrValue(this.object,
						  354); // CKA_EXTRACTABLE

      this.isPrivate = (Boolean) getAttrValue(this.object,
                                              2); // CKA_PRIVATE

      this.isModifiable = (Boolean) getAttrValue(this.object,
					       368); // CKA_MODIFIABLE

    this.startDate = (Date) getAttrValue(this.object,
					       272); // CKA_START_DATE

    this.endDate = (Date) getAttrValue(this.object,
					       273); // CKA_END_DATE

    this.isDerive = (Boolean) getAttrValue(this.object,
					       268); // CKA_DERIVE

      this.isLocal = (Boolean) getAttrValue(this.object,
					       355); // CKA_LOCAL

    this.isSecondaryAuth = (Boolean) getAttrValue(this.object,
					       512); // CKA_SECONDARY_AUTH

    this.authPinFlags = (Integer) getAttrValue(this.object,
					       513); // CKA_AUTH_PIN_FLAGS

    this.isDecrypt = (Boolean) getAttrValue(this.object,
					       261); // CKA_DECRYPT

    this.isSign = (Boolean) getAttrValue(this.object,
					       264); // CKA_SIGN

    this.isSignRecover = (Boolean) getAttrValue(this.object,
					       265); // CKA_SIGN_RECOVER

    this.isUnwrap = (Boolean) getAttrValue(this.object,
					       263); // CKA_UNWRAP

    this.isAlwaysSensitive = (Boolean) getAttrValue(this.object,
					       357); // CKA_ALWAYS_SENSITIVE

    this.isNeverExtractable = (Boolean) getAttrValue(this.object,
					       356); // CKA_NEVER_EXTRACTABLE

      if(debug != null) debug.exit(16384L, className,
	 "DSAPrivateKey(...) 2");

   }


   /**
    * DSAPrivateKey constructor. Creates a PKCS11DSAPrivateKey object
    * with the given DSA parameters and private value.
    *
    **/
   public DSAPrivateKey(PKCS11Session session, PKCS11Object object,
      String label, byte[] ID, byte[] subject, Boolean isToken,
      Boolean isSensitive, Boolean isExtractable,
      BigInteger prime, BigInteger subprime, BigInteger base,
      BigInteger value)
      throws InvalidKeyException
   {
      // Runs the attribute-reading constructor first, so every PKCS#11 attribute is read from the
      // object before the DSA values are stored. Only label, ID and subject can come from the
      // caller.
      this (session, object, label, ID, subject, isToken, isSensitive, isExtractable);

      if(debug != null) debug.entry(16384L, className,
	 "DSAPrivateKey(...) 1");

      // We must keep clones of these BigIntegers.
      if(prime != null)
	 this.prime = new BigInteger(prime.toByteArray());
      // Each parameter is rebuilt from its two's-complement bytes, so this key holds its own
      // BigInteger instances. The getters below return these fields directly.
      if(subprime != null)
	 this.subprime = new BigInteger(subprime.toByteArray());
      if(base != null)
	 this.base = new BigInteger(base.toByteArray());
      if(value != null)
	 this.value = new BigInteger(value.toByteArray());

      // Create a DSA AlgorithmIdentifier from the parameters.
      if( prime != null && subprime != null && base != null )
	 algid = new AlgIdDSA(prime,subprime,base);

      // Generate the .key encoding
      if (this.value != null ) {
	 try {
	    // Sets the inherited key field to the DER INTEGER encoding of x. encode() then builds the
	    // PKCS#8 encoding from algid and key, so algid must be set first. When prime, subprime or
	    // base is null, algid is not set here.
	    key = new DerValue(DerValue.tag_Integer,value.toByteArray()).toByteArray();
	    encode();
	 } catch (IOException e) {
	    // An IOException from the DER encoding is turned into the InvalidKeyException that this
	    // constructor declares.
	    throw new InvalidKeyException("could not DER encode x: " + e.getMessage());
 	 }
      }

      if(debug != null) debug.exit(16384L, className,
	 "DSAPrivateKey(...) 1");

   }


   /***************************************************************
	 *
	 * PKCS11DSAPrivateKey interface
	 *
	 ***************************************************************/

   public PKCS11Object getObject() {
      return object;
   }

   public Boolean getToken() {
      // The value is unboxed, so this throws NullPointerException when CKA_TOKEN could not be
      // read. The other Boolean getters that lack a null check behave the same way.
      return new Boolean(isToken.booleanValue());
   }

   public Boolean getPrivate() {
      return new Boolean(isPrivate.booleanValue());
   }

   public String getLabel() {
      return label; // immutable.
   }

   public Boolean getModifiable() {
      return new Boolean(isModifiable.booleanValue());
   }

   public Integer getKeyType() {
      return keyType; // immutable;
   }

   public byte[] getID() {
      // Returns a copy so callers cannot change the stored ID. This throws NullPointerException
      // when no ID was given and CKA_ID could not be read.
      return ID.clone();
   }

   public Date getStartDate() {
      // Date is mutable, so a clone is returned. An absent date gives null.
      if( startDate != null )
	 return (Date) startDate.clone();
      else
	 return null;
   }

   public Date getEndDate() {
      if( endDate != null )
	 return (Date) endDate.clone();
      else
	 return null;
   }

   /**
    * Delete this PKCS11 private DSA key.
    */
   public void rm() {
      // The object reference is cleared only after destroy succeeds. After a PKCS11Exception the
      // reference stays set, so a later call tries again.
      if( object != null ) {
	 try {
	    getObject().destroy();
	    object = null;
	 }
	 catch(PKCS11Exception ex) {
	    // Ignore it; no good way to report this.
	 }
      }
   }

   /**
    * Indicate whether the private DSA key can be used to derive a key or not.
    * Defined by PKCS #11.
    */
   public Boolean getDerive() {
      return new Boolean(isDerive.booleanValue());
   }

   /**
    * Indicate whether this key was generated locally, e.g. via
    * C_GenerateKey or C_GenerateKeyPair, or was imported from another
    * source through C_CreateObject or C_CopyObject.
    */
   public Boolean getLocal() {
      return new Boolean(isLocal.booleanValue());
   }

   /**
    * Get the distinguished name of the subject of the key.  Defined by
    * PKCS #11.
    */
   public byte[] getSubject() {
      // Unlike getID, this gives null when no subject is known.
      if( subject == null )
         return null;
      else
         return subject.clone();
   }

   /**
    * Indicate whether the key may not be exported or not.  True means
    * that the key cannot be exposed by any means.
    */
   public Boolean getSensitive() {
      return new Boolean(isSensitive.booleanValue());
   }

   public Boolean getSecondaryAuth() {
      return new Boolean(isSecondaryAuth.booleanValue());
   }

   public Integer getAuthPinFlags() {
      // Integer is immutable, so the field is returned as it is. The result may be null.
      return authPinFlags;
   }

   public Boolean getDecrypt() {
      return new Boolean(isDecrypt.booleanValue());
   }

   public Boolean getSign() {
      return new Boolean(isSign.booleanValue());
   }

   public Boolean getSignRecover() {
      return new Boolean(isSignRecover.booleanValue());
   }

   public Boolean getUnwrap() {
      return new Boolean(isUnwrap.booleanValue());
   }

   public Boolean getExtractable() {
      // This getter allows the attribute to be absent and returns null in that case.
      if( isExtractable == null )
         return null;
      else
         return new Boolean(isExtractable.booleanValue());
   }

   public Boolean getAlwaysSensitive() {
      return new Boolean(isAlwaysSensitive.booleanValue());
   }

   public Boolean getNeverExtractable() {
      return new Boolean(isNeverExtractable.booleanValue());
   }

   public BigInteger getPrime() {
      // The field was built from a byte copy in the constructor, so no further copy is made here.
      return prime; // already a clone.
   }

   public BigInteger getSubprime() {
      return subprime; // already a clone.
   }

   public BigInteger getBase() {
      return base ; // already a clone.
   }

   public BigInteger getValue() {
      return value ; // already a clone.
   }

   public BigInteger getX() {
      // In DSA the private value is x, so this returns the same value as getValue.
      return value ; // already a clone.
   }


   public DSAParams getParams()
   {
     try{
       // When no domain parameters were given, there is no algid and so no params.
       if (algid == null)
	 return null;
       else if (algid instanceof DSAParams)
         return (DSAParams)algid;
       else
         {
           AlgorithmParameters algParams = algid.getAlgParameters();
           if (algParams == null)
	     return null;
           else
	     {
               // This converts the generic parameters into a DSAParameterSpec, which implements
               // DSAParams. A parameter set that cannot be converted gives null instead of an
               // exception.
               return algParams.getParameterSpec(DSAParameterSpec.class);
	     }
         }
     }
     catch(InvalidParameterSpecException e)
     {
       return null;
     }
   }

   /**
    * Get the session that created this key.
    */
   public PKCS11Session getSession() {
      // This returns the session passed to the constructor, which may differ from the session of
      // the object.
      return session;
   }

   /***************************************************************
	 *
	 * java.security.Key interface
	 *
	 ***************************************************************/

   public String getFormat() {
      // This returns "PKCS#11" and not "PKCS#8", even though the inherited encoding is built in
      // PKCS#8 form.
      return "PKCS#11";
   }

   public String getAlgorithm() {
      return "DSA";
   }

   /***************************************************************
	 *
	 * java.lang.Object interface
	 *
	 ***************************************************************/

   /**
    * Finalize this object. Does nothing.
    */
   @Override
   protected void finalize() {
   }

   /***************************************************************
	 *
	 * Private utility methods
	 *
	 ***************************************************************/

   private Object getAttrValue(PKCS11Object pkcs11obj, int attr)
   {
      if(debug != null) debug.entry(16384L, className, "getValue",
	 pkcs11obj, new Integer(attr) );

      Object rtn;
      try {
	 // Any exception, and not only PKCS11Exception, is treated as an absent attribute. The message
	 // is traced when debug is on.
	 rtn = pkcs11obj.getAttributeValue(attr);
      }
      catch(Exception e) {
	 if(debug != null) debug.text(16384L, className, "getValue",
	    e.getMessage());
	 // No such attribute.
         rtn = null;
      }

      if(debug != null) debug.exit(16384L, className, "getValue");
      // The result is an untyped Object. Callers cast it to the type they expect for that
      // attribute.
      return rtn;
   }

}
