/*
 * Signs and verifies data with MD5 and RSA on a PKCS#11 token, as a java.security.Signature
 * engine. An init call checks the key type, takes the key's session and token object, and picks a
 * mechanism from the slot's list: raw RSA if the slot offers it, otherwise the token's combined
 * MD5-RSA mechanism. In raw mode, update calls feed a software MD5 digest, and sign or verify
 * wraps that digest in a DER DigestInfo and makes one token call. In combined mode, the data
 * streams to the token, and the final call finishes the operation there. The fields set by init
 * steer every later call, so an init must come before any update, sign or verify.
 */
package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public final class PKCS11MD5withRSA extends Signature
{
   // PKCS#11 mechanism types
   private static final int CKM_RSA_PKCS = 1;
   private static final int CKM_MD5_RSA_PKCS = 5;

   private PKCS11Session session;
   private PKCS11Object keyObject;
   /**
    * Dotted OID passed to AlgorithmId.getAlgorithmId. Its encoding is the algorithm element of the
    * DigestInfo built in raw mode.
    */
   private String oid = "1.2.840.113549.2.5";

   private boolean isSign;
   /**
    * True when init chose raw RSA and the data is hashed here. False when the token hashes the
    * data through the combined mechanism.
    */
   private boolean isSinglePart;

   /**
    * Holds the latest signature, trimmed to the token's reported length. Each sign call replaces
    * it with a new array.
    */
   private byte[] returnSignature;

   /**
    * Software digest, read only in raw mode. Because it is built in the constructor, a missing
    * algorithm or provider fails construction, not init.
    */
   private MessageDigest dataMD5;

   public PKCS11MD5withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
       super("MD5/RSA");
       this.dataMD5 = MessageDigest.getInstance("MD5", "IBMPKCS11");
   };

   /**
    * Parameters are not supported: setting one is ignored, and every lookup returns null.
    */
   protected void engineSetParameter(String param, Object value) {}

   protected Object engineGetParameter(String param) { return null; }

   /**
    * Accepts only the provider's RSA private key type; any other key gets InvalidKeyException. It
    * then picks the mechanism and opens a token sign operation.
    */
   protected void engineInitSign(PrivateKey privateKey)  throws InvalidKeyException
   {
      if (!(privateKey instanceof RSAPKCS11PrivateKey))
          throw new InvalidKeyException("not a RSA private key: "+privateKey);

      RSAPKCS11PrivateKey key = ((RSAPKCS11PrivateKey)privateKey);
      int mech = CKM_MD5_RSA_PKCS;
      this.isSign = true;
      // Clears any bytes hashed by an earlier unfinished operation, so a re-init starts from an
      // empty digest.
      this.dataMD5.reset();
      this.session = key.getSession();
      this.keyObject = key.getObject();

      int[] mechs = this.session.getSlot().getMechanismList();
      boolean support = false;

      // Raw RSA is searched for across the whole list first and wins even when the combined
      // mechanism is also present. For example, {CKM_MD5_RSA_PKCS, CKM_RSA_PKCS} picks raw RSA,
      // while {CKM_MD5_RSA_PKCS} alone reaches the second pass.
      for (int i = 0; i < mechs.length; i++) {
           if (mechs[i] == CKM_RSA_PKCS) {
               support = true;
               mech = CKM_RSA_PKCS;
               this.isSinglePart = true;
               break;
           }
      }

      if (!support) {
           for (int i = 0; i < mechs.length; i++) {
                if (mechs[i] == CKM_MD5_RSA_PKCS) {
                    support = true;
                    mech = CKM_MD5_RSA_PKCS;
                    this.isSinglePart = false;
                    break;
                }
           }
           // With neither mechanism listed, including an empty list, init throws the unchecked
           // UnsupportedOperationException and never calls signInit.
           if (!support)
               throw new UnsupportedOperationException("The token does not support MD5withRSA");
      }

      // No mechanism parameter is passed. In raw mode the token sees no data until engineSign
      // sends the DigestInfo in one call.
      this.session.signInit(mech, null, this.keyObject);
   }

   /**
    * Same mechanism choice and mode flags as engineInitSign, for a public key, with isSign false
    * and the token operation opened by verifyInit.
    */
   protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
   {
      if (!(publicKey instanceof RSAPKCS11PublicKey))
          throw new InvalidKeyException("not a RSA public key: "+publicKey);

      RSAPKCS11PublicKey key = ((RSAPKCS11PublicKey)publicKey);
      int mech = CKM_MD5_RSA_PKCS;
      this.isSign = false;
      this.dataMD5.reset();
      this.session = key.getSession();
      this.keyObject = key.getObject();

      int[] mechs = this.session.getSlot().getMechanismList();
      boolean support = false;

      for (int i = 0; i < mechs.length; i++) {
           if (mechs[i] == CKM_RSA_PKCS) {
               support = true;
               mech = CKM_RSA_PKCS;
               this.isSinglePart = true;
               break;
           }
      }

      if (!support) {
           for (int i = 0; i < mechs.length; i++) {
                if (mechs[i] == CKM_MD5_RSA_PKCS) {
                    support = true;
                    mech = CKM_MD5_RSA_PKCS;
                    this.isSinglePart = false;
                    break;
                }
           }

           if (!support)
               throw new UnsupportedOperationException("The token does not support MD5withRSA");
     }

     this.session.verifyInit(mech, null, this.keyObject);
   }

   /**
     * Updates this signature with the specified byte.
     *
     * @param data the byte to use for the update.
     */

   protected void engineUpdate(byte data) {
       byte b[] = new byte[1];
       b[0] = data;
       // The one-byte array matters only for the token calls; raw mode hands the byte directly to
       // the digest.
       if (this.isSinglePart)
           this.dataMD5.update(data);
       else if (this.isSign)
           this.session.signUpdate(b, 0, b.length);
       else
           this.session.verifyUpdate(b, 0, b.length);
   }

   /**
     * Updates this signature with the specified byte array.
     *
     * @param data the array of bytes to use for the update.
     * @param off offset into the array of bytes to use for the update.
     * @param len number of bytes to use, starting from the offset.
     */

   protected void engineUpdate(byte[] data, int off, int len) {
       // Routes by the init flags: raw mode hashes the slice locally, and combined mode forwards
       // it to the token's open sign or verify operation.
       if (this.isSinglePart)
           this.dataMD5.update(data, off, len);
       else if (this.isSign)
           this.session.signUpdate(data, off, len);
       else
           this.session.verifyUpdate(data, off, len);
   }
   
   /**
     * Generate the sign value by the pkcs#11 API. Returns the value in a byte array.
     *
     * @return the sign value.
     *
     * @exception SignatureException if the digest cannot be encoded.
     */

   protected byte[] engineSign() throws SignatureException
   {
       byte[] digest = null;
       DerOutputStream out = null;
       byte[] hashValue;
       // The value buffer below holds a whole modulus: a 1024-bit modulus gives (1024 + 7) / 8 =
       // 128 bytes, and a 1025-bit one rounds up to 129.
       int length=0;

       // the signature is as long as the key's modulus (attribute 288 is CKA_MODULUS)
       byte[] value = new byte[(((BigInteger) this.keyObject.getAttributeValue(288)).bitLength() + 7) / 8];

       if (this.isSinglePart) {
              // digest() resets the MessageDigest as well, ready for the next operation.
              digest = this.dataMD5.digest();

              // the raw RSA mechanism needs the digest wrapped in a DigestInfo
              try {
                  out = new DerOutputStream();

                  DerOutputStream tmpOut = new DerOutputStream();
                  // The AlgorithmIdentifier is encoded separately to become the first DerValue of
                  // the sequence, ahead of the digest as an OCTET STRING.
                  AlgorithmId ai = AlgorithmId.getAlgorithmId(oid);

                  ai.encode(tmpOut);

                  DerValue[] contentInfo = new DerValue[2];
                  contentInfo[0]=new DerValue(tmpOut.toByteArray());
                  contentInfo[1]=new DerValue (DerValue.tag_OctetString, digest);

                  out.putSequence(contentInfo);

              } catch ( java.io.IOException ioe ) {
                  // An I/O error and an unknown OID both become the same SignatureException.
                  throw new SignatureException("error encoding signature");
              } catch (NoSuchAlgorithmException nse) {
                  throw new SignatureException("error encoding signature");
              }

              hashValue = out.toByteArray();

              // The token signs the DigestInfo bytes under the raw mechanism and reports how many
              // bytes it wrote into value.
              length = this.session.sign(hashValue, 0, hashValue.length, value, 0);

              // Only the written bytes are copied, so the signature length is the token's count,
              // not the buffer size.
              returnSignature = new byte[length];
              System.arraycopy(value, 0, this.returnSignature, 0, returnSignature.length);
       } else {
              // The combined mechanism already received all data through signUpdate, so only the
              // final call remains.
              length = this.session.signFinal(value, 0);

              returnSignature = new byte[length];
              System.arraycopy(value, 0, this.returnSignature, 0, returnSignature.length);
       }

       return returnSignature;
   }

   /**
     * Verify the sign value by the pkcs#11 API.
     *
     * @param sigBytes  the sign value signed on this data.
     *
     * @exception SignatureException if the digest cannot be encoded.
     */

   protected boolean engineVerify(byte[] sigBytes) throws SignatureException
   {
       byte[] digest = null;
       DerOutputStream out = null;
       byte[] hashValue;
       boolean result = false;

       // Raw mode rebuilds the same DigestInfo as engineSign from the local digest.
       if (this.isSinglePart) {
              digest = this.dataMD5.digest();

              try {
                   out = new DerOutputStream();

	           DerOutputStream tmpOut = new DerOutputStream();
	           AlgorithmId ai = AlgorithmId.getAlgorithmId(oid);

	           ai.encode(tmpOut);

	           DerValue[] contentInfo = new DerValue[2];
	           contentInfo[0]=new DerValue(tmpOut.toByteArray());
	           contentInfo[1]=new DerValue (DerValue.tag_OctetString, digest);

	           out.putSequence(contentInfo);

              } catch ( java.io.IOException ioe ) {
                  throw new SignatureException("error encoding signature");
              } catch (NoSuchAlgorithmException nse) {
                  throw new SignatureException("error encoding signature");
              }

              hashValue = out.toByteArray();

              // sigBytes goes to the token whole, checked against the DigestInfo in raw mode, or
              // by verifyFinal against the streamed data in combined mode.
              result = this.session.verify(hashValue, 0, hashValue.length, sigBytes, 0, sigBytes.length);
       } else
           result = this.session.verifyFinal(sigBytes, 0, sigBytes.length);

       return result;
   }
}
