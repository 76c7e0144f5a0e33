/*
 * Signs and verifies data with SHA-1 and DSA on a PKCS#11 token, as a java.security.Signature
 * engine. Init checks the key type and picks raw DSA when the slot lists it, otherwise the token's
 * combined SHA-1 DSA mechanism. Raw mode hashes the data in software and hands the bare digest to
 * the token; combined mode streams the data to the token. The token works with a fixed-width
 * r-then-s byte string, so engineSign re-encodes it as a DER SEQUENCE of two INTEGERs, and
 * engineVerify turns such a sequence back into 40 bytes. Init must run before any update, sign or
 * verify, since it sets the session, key object and mode flags they read.
 */
package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public final class PKCS11SHA1withDSA extends Signature
{
   // PKCS#11 mechanism types
   private static final int CKM_DSA = 17;
   private static final int CKM_SHA1_DSA = 18;

   private PKCS11Session session;
   private PKCS11Object keyObject;

   private boolean isSign;
   /**
    * True when init chose raw DSA, so the data is hashed here before a single token call. False
    * when the token hashes the streamed data itself.
    */
   private boolean isSinglePart;

   /**
    * Software digest, read only in raw mode. A missing algorithm or provider makes the constructor
    * fail.
    */
   private MessageDigest dataSHA;

   public PKCS11SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
       super("SHA/DSA");
       this.dataSHA = MessageDigest.getInstance("SHA", "IBMPKCS11");
   };

   /**
    * Parameters are not supported: setting one does nothing, and every lookup returns null.
    */
   protected void engineSetParameter(String param, Object value) {}

   protected Object engineGetParameter(String param) { return null; }

   /**
    * Accepts only the provider's DSA private key type. The mechanism search matches the RSA
    * engines: raw DSA first, then the combined mechanism.
    */
   protected void engineInitSign(PrivateKey privateKey)  throws InvalidKeyException
   {
      if (!(privateKey instanceof DSAPKCS11PrivateKey))
          throw new InvalidKeyException("not a DSA private key: "+privateKey);

      DSAPKCS11PrivateKey key = ((DSAPKCS11PrivateKey)privateKey);
      int mech = CKM_SHA1_DSA;
      this.isSign = true;
      // Drops data hashed by an earlier unfinished operation, so a re-init starts from an empty
      // digest.
      this.dataSHA.reset();
      this.session = key.getSession();
      this.keyObject = key.getObject();

      int[] mechs = this.session.getSlot().getMechanismList();
      boolean support = false;

      // The whole list is scanned for raw DSA before the combined mechanism is considered. For
      // example, {CKM_SHA1_DSA, CKM_DSA} picks CKM_DSA even though it is listed second.
      for (int i = 0; i < mechs.length; i++) {
           if (mechs[i] == CKM_DSA) {
               support = true;
               mech = CKM_DSA;
               this.isSinglePart = true;
               break;
           }
      }

      if (!support) {
           for (int i = 0; i < mechs.length; i++) {
                if (mechs[i] == CKM_SHA1_DSA) {
                    support = true;
                    mech = CKM_SHA1_DSA;
                    this.isSinglePart = false;
                    break;
                }
           }
           // If neither mechanism is listed, init throws the unchecked
           // UnsupportedOperationException and never calls signInit.
           if (!support)
               throw new UnsupportedOperationException("The token does not support SHA1withDSA");
      }

      this.session.signInit(mech, null, this.keyObject);
   }

   /**
    * Same mechanism choice as engineInitSign, for a public key, with isSign false and the
    * operation opened by verifyInit.
    */
   protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
   {
      if (!(publicKey instanceof DSAPKCS11PublicKey))
          throw new InvalidKeyException("not a DSA public key: "+publicKey);

      DSAPKCS11PublicKey key = ((DSAPKCS11PublicKey)publicKey);
      int mech = CKM_SHA1_DSA;
      this.isSign = false;
      this.dataSHA.reset();
      this.session = key.getSession();
      this.keyObject = key.getObject();

      int[] mechs = this.session.getSlot().getMechanismList();
      boolean support = false;

      for (int i = 0; i < mechs.length; i++) {
           if (mechs[i] == CKM_DSA) {
               support = true;
               mech = CKM_DSA;
               this.isSinglePart = true;
               break;
           }
      }

      if (!support) {
           for (int i = 0; i < mechs.length; i++) {
                if (mechs[i] == CKM_SHA1_DSA) {
                    support = true;
                    mech = CKM_SHA1_DSA;
                    this.isSinglePart = false;
                    break;
                }
           }

           if (!support)
               throw new UnsupportedOperationException("The token does not support SHA1withDSA");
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
       // The one-byte array is used only by the token calls; raw mode updates the digest directly.
       if (this.isSinglePart)
           this.dataSHA.update(data);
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
       // Routes by the init flags: local hashing in raw mode, otherwise the token's open sign or
       // verify operation.
       if (this.isSinglePart)
           this.dataSHA.update(data, off, len);
       else if (this.isSign)
           this.session.signUpdate(data, off, len);
       else
           this.session.verifyUpdate(data, off, len);
   }

   /**
    * Gets r followed by s from the token, either by signing the local digest or by finishing the
    * streamed operation, and returns them DER encoded.
    */
   protected byte[] engineSign() throws SignatureException
   {
       int length = 0;
       byte[] digest;

       // Both buffers are a fixed 200 bytes. The token's byte count in length says how much of
       // output is valid, and only that prefix is copied to value.
       byte[] value = new byte[200];
       byte[] output = new byte[200];

       if (this.isSinglePart) {
              digest = this.dataSHA.digest();
              // The raw DSA mechanism signs the SHA-1 digest as is, with no DigestInfo wrapping.
              length = this.session.sign(digest, 0, digest.length, output, 0);

              System.arraycopy(output, 0, value, 0, length);
       } else {
              length = this.session.signFinal(output, 0);
              System.arraycopy(output, 0, value, 0, length);
       }

       // the token returns r and s as two values of equal length; encode them as a DER sequence
       try {
           // For a 40-byte token result, length / 2 is 20, so r comes from bytes 0 to 19 and s
           // from bytes 20 to 39.
           byte[] r = new byte[length / 2];
           byte[] s = new byte[length / 2];

           System.arraycopy(value, 0, r, 0, length / 2);
           System.arraycopy(value, length / 2, s, 0, length / 2);

           DerOutputStream tmpOut = new DerOutputStream(100);

           // Signum 1 reads each half as unsigned, so a first byte of 0x80 or more still yields a
           // positive INTEGER.
           BigInteger biR = new BigInteger(1, r);
           BigInteger biS = new BigInteger(1, s);

           tmpOut.putInteger(biR);
           tmpOut.putInteger(biS);

           // The two INTEGERs are wrapped under a SEQUENCE tag, giving SEQUENCE { r, s }.
           return new DerValue(DerValue.tag_Sequence, tmpOut.toByteArray()).toByteArray();
       } catch (java.io.IOException ioe) {
           throw new SignatureException("error encoding signature");
       }
   }

   /**
    * Converts the DER signature to the token's fixed r-then-s form before the digest is taken or
    * the token is called, so a badly encoded signature throws SignatureException first.
    */
   protected boolean engineVerify(byte[] sigBytes) throws SignatureException
   {
       boolean result = false;
       byte[] digest;

       // The array starts zeroed, so short values end up left-padded with zeros. r fills bytes 0
       // to 19, and s fills bytes 20 to 39.
       byte[] sig = new byte[40];

       // decode the DER sequence into the 40-byte r||s form the token expects
       try {
              DerValue[] contentInfo = new DerInputStream(sigBytes).getSequence(2);
              // toByteArray yields two's-complement bytes and may add a leading zero. For example,
              // a 20-byte value with its top bit set comes back as 21 bytes.
              byte[] r = contentInfo[0].getInteger().toByteArray();
              byte[] s = contentInfo[1].getInteger().toByteArray();

              int byteR = r.length;
              int byteS = s.length;

              // A value longer than 20 bytes keeps its last 20, dropping the leading sign byte. A
              // shorter one is right-aligned, so a 19-byte r lands at offset 1.
              if (byteR > 20) {
                  System.arraycopy(r, byteR-20, sig, 0, 20);
              } else
                  System.arraycopy(r, 0, sig, 20-byteR, byteR);

              // s follows the same rule within the second half: a 21-byte s keeps its last 20 at
              // offset 20, and an 18-byte s is copied to offset 40 - 18 = 22.
              if (byteS > 20) {
                  System.arraycopy(s, byteS-20, sig, 20, 20);
              } else
                  System.arraycopy(s, 0, sig, 40-byteS, byteS);
          } catch (java.io.IOException ioe) {
               // Any DER parse error becomes a SignatureException that carries the cause's text.
               throw new SignatureException("invalid encoding for signature :"+ioe);
          }

       if (this.isSinglePart) {
                    digest = this.dataSHA.digest();

                    // In raw mode the token checks the 40-byte sig against the bare digest in one
                    // call. In combined mode, verifyFinal checks it against the data already
                    // streamed.
                    result = this.session.verify(digest, 0, digest.length, sig, 0, sig.length);
       } else
                    result = this.session.verifyFinal(sig, 0, sig.length);

       return result;
  }
}
