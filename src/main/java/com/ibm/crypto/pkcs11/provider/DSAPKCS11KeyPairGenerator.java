package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
* Generates a Digital Signature Algorithm DSA key pair.
*
*
* @see java.security.KeyPairGeneratorSpi
*/
public final class DSAPKCS11KeyPairGenerator extends KeyPairGeneratorSpi {

    private int keySize = 512; // DSA default

    private PKCS11Session[] openSessions = null;
    private String label = null;
    private DSAParameterSpec dsaparams = null;

    private SecureRandom random = null;

    private boolean extractAttr = true;
    private boolean sensitive = false;

    /**
     * Initializes a KeyPairGenerator object with a given set of
     * algorithm-specific paramaters and a source of randomness.
     *
     * In this case, the parameters name a key store that supplies the
     * open sessions, and the key label.
     *
     * @param   params      the parameter set used to generate the keys
     * @param   random      the source of randomness for this generator
     * @exception InvalidAlgorithmParameterException   if the given parameters
     *                are inappropriate for this key pair generator
     */
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {

        if (params == null) throw new InvalidAlgorithmParameterException("Parameters must be specified");

        this.random = random;

        // Only PKCS11DSAKeyPairParameterSpec is accepted. Any other spec type is rejected below
        // with the same message as a null spec.
        if (params instanceof PKCS11DSAKeyPairParameterSpec) {
            PKCS11DSAKeyPairParameterSpec specs = (PKCS11DSAKeyPairParameterSpec) params;
            KeyStore keyStore = specs.getKeyStore();
            label = specs.getLabel();
            try {
                // The key store must return an RSAPKCS11PublicKey for a null alias. Its open
                // sessions are the ones used to generate keys. Any exception from the lookup is
                // reported as "Invalid KeyStore type".
                Key key = keyStore.getKey(null,null);
                if (key == null || !(key instanceof RSAPKCS11PublicKey)) {
                    throw new InvalidAlgorithmParameterException("Invalid KeyStore type");
                }
                openSessions = ((RSAPKCS11PublicKey)key).getOpenSessions();
            } catch (Exception ex) {
                throw new InvalidAlgorithmParameterException("Invalid KeyStore type");
            }
            if (openSessions == null)
                 throw new InvalidAlgorithmParameterException("All parameters must be specified");
            dsaparams = (DSAParameterSpec) specs.getParams();
            // The spec's key size is read first, so default parameters follow the spec's size.
            keySize = specs.getKeySize();
            if (dsaparams == null) generateParameters();
            label = specs.getLabel();

            // test key generation, following PKCS#11 spec
            sensitive = checkIfSensitive();
            // These probes run in this order because all three use dsaparams, which must already
            // be set. Each probe asks the token for a trial key pair.
            extractAttr = checkIfExtractable();
            // A label is needed only when the token cannot copy a private key into a token object.
            // In that case generateKeyPair regenerates the pair with CKA_LABEL set to it.
            if (!checkKeyPairGeneration() && label == null)
                throw new InvalidAlgorithmParameterException("Key label must be specified");
        }
        else {
            throw new InvalidAlgorithmParameterException("Parameters must be specified");
        }
    }

    /**
     * Probes whether any session accepts a private key with CKA_SENSITIVE false. Returns true only
     * when every session refuses. The trial pair is destroyed.
     */
    private boolean checkIfSensitive() {
         String exceptionMessage = "";
         byte[] publicID = "testid".getBytes();
         // public attributes: CKA_TOKEN, CKA_ID, CKA_VERIFY, CKA_PRIME, CKA_SUBPRIME, CKA_BASE
         int pubTypes[] = { 1, 258, 266, 304, 305, 306 };
        // Attribute values line up by position with pubTypes, so both arrays must keep the
        // same order and length.
        Object pubValues[] = { Boolean.FALSE,publicID,Boolean.TRUE, dsaparams.getP(), dsaparams.getQ(), dsaparams.getG()};
        // private attributes: CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_SIGN
        int priTypes_cap[] = { 1, 2, 258, 259, 264 };
        Object priValues_cap[] = { Boolean.FALSE, Boolean.TRUE, publicID, Boolean.FALSE, Boolean.TRUE };

        int index = 0;
        boolean isDone = false;
        boolean sensitive_flag = false;

        PKCS11Object pairOfObjects[] = null;

        // test KeyPair Generation with a non-sensitive private key (mechanism 16 is CKM_DSA_KEY_PAIR_GEN)
        while (!isDone && index < openSessions.length) {
            try {
                 pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                 pubTypes, pubValues, priTypes_cap, priValues_cap);
                 isDone = true;
                 pairOfObjects[0].destroy();
                 pairOfObjects[1].destroy();
             } catch (Exception e) {
                 exceptionMessage += index + "." + e.getMessage()+" ";
                 index++;
             }
        }
        if (!isDone)
        // true when every session refused a non-sensitive private key
            sensitive_flag = true;
        return sensitive_flag;
    }

    /**
     * Probes whether any session accepts CKA_EXTRACTABLE true on the private key. Returns false
     * when every session refuses or there are no sessions.
     */
    private boolean checkIfExtractable() {
         String exceptionMessage = "";
         byte[] publicID = "testid".getBytes();
         // public attributes: CKA_TOKEN, CKA_ID, CKA_VERIFY, CKA_PRIME, CKA_SUBPRIME, CKA_BASE
         int pubTypes[] = { 1, 258, 266, 304, 305, 306 };
        Object pubValues[] = { Boolean.FALSE,publicID,Boolean.TRUE, dsaparams.getP(), dsaparams.getQ(), dsaparams.getG()};
        // private attributes: CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_EXTRACTABLE, CKA_SIGN
        int priTypes_cap[] = { 1, 2, 258, 354, 264 };
        Object priValues_cap[] = { Boolean.FALSE, Boolean.TRUE, publicID, Boolean.TRUE, Boolean.TRUE };
        int index = 0;
        boolean isDone = false;
        boolean extractable = false;

        PKCS11Object pairOfObjects[] = null;

        // test KeyPair Generation with extract key attribute
        while (!isDone && index < openSessions.length) {
            try {
                 pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                 pubTypes, pubValues, priTypes_cap, priValues_cap);
                 isDone = true;
                 extractable = true;
                 pairOfObjects[0].destroy();
                 pairOfObjects[1].destroy();
             } catch (Exception e) {
                 exceptionMessage += index + "." + e.getMessage()+" ";
                 index++;
             }
        }

        if (!isDone) { // false when length has been reached and nothing happened
             extractable = false;
        }

        return extractable;
    }

    /**
     * Generates a session key pair, then tries to copy the private key with CKA_TOKEN true.
     * Returns whether that copy succeeds. Throws only when no session can generate a pair at all,
     * and the message carries each session's error as "index.message".
     */
    private boolean checkKeyPairGeneration() throws InvalidAlgorithmParameterException{
         String exceptionMessage = "";
         byte[] publicID = "testid".getBytes();
         // create templates for a test key pair
        int pubTypes[] = { 1, 258, 266, 304, 305, 306 };
        Object pubValues[] = { Boolean.FALSE, publicID, Boolean.TRUE, dsaparams.getP(), dsaparams.getQ(), dsaparams.getG()};
        // private attributes: CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SIGN
        int priTypes_cap[] = { 1, 2, 258, 264 };
        Object priValues_cap[] = { Boolean.FALSE, Boolean.TRUE, publicID, Boolean.TRUE };
        int index = 0;
        boolean copyable = false;
        boolean isDone = false;

        PKCS11Object pairOfObjects[] = null;

        while (!isDone && index < openSessions.length) {
            try {
                 pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                     pubTypes, pubValues, priTypes_cap, priValues_cap);
                 // The token may return the two objects in either order, so they are normalised to
                 // public first, private second.
                 pairOfObjects = orderObjects(pairOfObjects);
                 PKCS11Object pub_obj = pairOfObjects[0];
                 PKCS11Object prv_obj = pairOfObjects[1];
                 int[] copyTypes = { 1 };
                 Object[] copyValues = { Boolean.TRUE };
                 // A failed copy still counts as a successful probe, and both trial objects are
                 // destroyed either way.
                 try { // test whether the private key can be copied as a token object
                      PKCS11Object tempObject = prv_obj.copy(copyTypes, copyValues);
                      tempObject.destroy(); // remove the test copy
                      prv_obj.destroy();
                      pub_obj.destroy();
                      isDone = true;
                      copyable = true;
                 } catch (Exception e) {
                      prv_obj.destroy();
                      pub_obj.destroy();
                      isDone = true;
                      copyable = false;
                 }
             } catch (Exception e) {
                  exceptionMessage += index + "." + e.getMessage()+" ";
                  index++;
             }
        }
        if (!isDone) { // none of the sessions could generate a key pair
             throw new InvalidAlgorithmParameterException("Cannot generate key pair: "+exceptionMessage);
        }
        return copyable;
    }
    
    /**
     * Initializes a KeyPairGenerator object with a given key size
     * and a source of randomness. Not supported.
     *
     * @param   nBits       the key size
     * @param   random      the source of randomness for this generator
     * @exception   UnsupportedOperationException always
     */
    public void initialize(int nBits, SecureRandom random)
        { throw new UnsupportedOperationException("Parameters must be specified"); }

    /**
     * Initializes a KeyPairGenerator object with a given key size.
     * Not supported.
     *
     * @param   nBits       the key size
     */
    public void initialize(int nBits)
        { throw new UnsupportedOperationException("Parameters must be specified"); }

    /**
     * Generates a key pair.
     *
     * @return  KeyPair the key pair generated
     */

    public KeyPair generateKeyPair(){

        String exceptionMessage = "";
        // The 20-byte random CKA_ID links the public and private objects. It is also handed to
        // both key wrappers.
        byte[] publicID = new byte[20];
        random.nextBytes(publicID);

        // public attributes: CKA_TOKEN, CKA_ID, CKA_VERIFY, CKA_PRIME, CKA_SUBPRIME, CKA_BASE
        int pubTypes[] = { 1, 258, 266, 304, 305, 306 };
        Object pubValues[] = { Boolean.FALSE, publicID, Boolean.TRUE, dsaparams.getP(), dsaparams.getQ(), dsaparams.getG()};

        // create templates for creating key pair on token SENSITISE
        // private attributes: CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_EXTRACTABLE, CKA_SIGN
        int priTypes_sen[] = { 1, 2, 258, 259, 354, 264 };
        // In the sensitive template, CKA_SENSITIVE and CKA_EXTRACTABLE are both true.
        Object priValues_sen[] = { Boolean.FALSE, Boolean.TRUE, publicID, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE };

        // create templates for creating key pair on token EXTRACTABLE
        int priTypes_ext[] = { 1, 2, 258, 259, 354, 264 };
        Object priValues_ext[] = { Boolean.FALSE, Boolean.TRUE, publicID, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE };
        // create templates for creating key pair on token NONEXTRACTABLE
        int priTypes_nex[] = { 1, 2, 258, 259, 264 };
        Object priValues_nex[] = { Boolean.FALSE, Boolean.TRUE, publicID, Boolean.FALSE, Boolean.TRUE };

        int index = 0;
        boolean isDone = false;
        KeyPair pair = null;

        PKCS11Object pairOfObjects[] = null;
        DSAPKCS11PublicKey publicKey = null;
        DSAPKCS11PrivateKey privateKey = null;


        // Tries each session in turn. The first full success ends the loop. Once all sessions have
        // failed, a ProviderException lists each failure as "index.message".
        while (!isDone) {
            if (index >= openSessions.length) throw new ProviderException("Cannot generate key pair: "+exceptionMessage);
            try {
                // The template is chosen from the probe results: sensitive first, then
                // extractable, then non-extractable.
                if (sensitive) {
                        pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                                pubTypes, pubValues, priTypes_sen, priValues_sen);
                } else {
                    // extractable
                        if (extractAttr) {
                             pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                                   pubTypes, pubValues, priTypes_ext, priValues_ext);
                             } else {
                             // non_extractable
                                 pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                                    pubTypes, pubValues, priTypes_nex, priValues_nex);
                    }
                 }

                 boolean labelSet = false;
                 pairOfObjects = orderObjects(pairOfObjects); // see processing below
                 PKCS11Object pub_obj = pairOfObjects[0];
                 PKCS11Object prv_obj = pairOfObjects[1];

                 // check whether the private key can be copied as a token object
                 int[] copyTypes = { 1 };
                 Object[] copyValues = { Boolean.TRUE };
                 // If the session private key cannot be copied as a token object, the pair is
                 // regenerated below with CKA_TOKEN true and the label. The first session pair is
                 // destroyed.
                 try {
                      PKCS11Object tempObject = prv_obj.copy(copyTypes, copyValues);
                      tempObject.destroy(); // remove the test copy
                 } catch (Exception e) {
                      prv_obj.destroy();
                      pub_obj.destroy();
                      // private attributes: CKA_TOKEN, CKA_PRIVATE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_LABEL
                      // extractable, with CKA_EXTRACTABLE added
                      int priTypes_lab_ext[] = { 1, 2, 258, 259, 261, 264, 3, 354 };
                      Object priValues_lab_ext[] = { Boolean.TRUE, Boolean.TRUE, publicID, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, label, Boolean.TRUE };
                      // non extractable
                      int priTypes_lab_nex[] = { 1, 2, 258, 259, 261, 264, 3 };
                      Object priValues_lab_nex[] = { Boolean.TRUE, Boolean.TRUE, publicID, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, label };
                      // sensitive
                      int priTypes_lab_sen[] = { 1, 2, 258, 259, 261, 264, 3 };
                      Object priValues_lab_sen[] = { Boolean.TRUE, Boolean.TRUE, publicID, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, label };
                      // end template update
                      labelSet = true;
                      if (sensitive) {
                              pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                                  pubTypes, pubValues, priTypes_lab_sen, priValues_lab_sen);
                      } else {
                              if (extractAttr) {
                                   // with extract
                                   pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                                   pubTypes, pubValues, priTypes_lab_ext, priValues_lab_ext);
                              } else {
                                   // non extractable
                                   pairOfObjects = openSessions[index].generateKeyPair(16, null,
                                                       pubTypes, pubValues, priTypes_lab_nex, priValues_lab_nex);
                      }   }
                      pairOfObjects = orderObjects(pairOfObjects);
                      pub_obj = pairOfObjects[0];
                      prv_obj = pairOfObjects[1];
                 }

                 // attribute 17 is CKA_VALUE
                 publicKey = new DSAPKCS11PublicKey(index, pub_obj,openSessions[index],
                                 openSessions, null, publicID, null, true, true,
                                 (BigInteger) getValue(pub_obj, 304),
                                 (BigInteger) getValue(pub_obj, 305),
                                 (BigInteger) getValue(pub_obj, 306),
                                 new BigInteger(1, (byte[])getValue(pub_obj, 17)));

                 // A token-resident private key is wrapped without its key material.
                 if (labelSet) {
                      // do not deal with extractable bit
                      privateKey = new DSAPKCS11PrivateKey(index, prv_obj, openSessions[index],
                                        openSessions, null, publicID, null, true, true);
                 } else {
                      // Reading the private value fails when the token withholds it, for example
                      // for a sensitive key. The key is then wrapped without its value.
                      try {
                      // extractable bit
                           privateKey = new DSAPKCS11PrivateKey(index, prv_obj, openSessions[index],
                                            openSessions, null, publicID, null, true, true,
                                            (BigInteger) getValue(prv_obj, 304),
                                            (BigInteger) getValue(prv_obj, 305),
                                            (BigInteger) getValue(prv_obj, 306),
                                            new BigInteger(1, (byte[]) getValue(prv_obj, 17)));
                      } catch (Exception e) {
                      // non extractable bit
                           privateKey = new DSAPKCS11PrivateKey(index, prv_obj, openSessions[index],
                                            openSessions, null, publicID, null, true, true);
                      }
                 }
                 pair = new KeyPair(publicKey, privateKey);

                 isDone = true;
             } catch (Exception e) {
                  exceptionMessage += index + "." + e.getMessage()+" ";
                  index++;
             }
        }
        return pair;
    }

    /**
    * Generates the dsaparams if user not provided.
    */
    private void generateParameters() {

            // Only 512, 768 and 1024 use the fixed parameter sets. Any other size generates new
            // parameters through the IBMPKCS11 provider, which can be slow.
            switch(keySize) {
                case 512:
                    dsaparams = new DSAParameterSpec(DSAParameterGenerator.p_512, DSAParameterGenerator.q_512, DSAParameterGenerator.g_512);
                    break;
                case 768:
                    dsaparams = new DSAParameterSpec(DSAParameterGenerator.p_768, DSAParameterGenerator.q_768, DSAParameterGenerator.g_768);
                    break;
                case 1024:
                    dsaparams = new DSAParameterSpec(DSAParameterGenerator.p_1024, DSAParameterGenerator.q_1024, DSAParameterGenerator.g_1024);
                    break;
                default:
                   AlgorithmParameterGenerator apg;
                   try {
                      apg = AlgorithmParameterGenerator.getInstance("DSA","IBMPKCS11");
                   } catch (NoSuchAlgorithmException e) {
                      throw new RuntimeException(e.getMessage());
                   } catch (NoSuchProviderException e) {
                      throw new RuntimeException(e.getMessage());
                   }
                   apg.init(keySize, random);
                   AlgorithmParameters parameters =  apg.generateParameters();
                   try {
                      // The Class object is looked up lazily and cached in a static field.
                      dsaparams = parameters.getParameterSpec(DSAParameterSpec.class);
                   } catch (InvalidParameterSpecException e) {
                      throw new Error();
                   }
           }
    }

    /**
    * Checks and reorders the public and private key objects so that
    * the public key object comes first.
    */
    private PKCS11Object[] orderObjects(PKCS11Object[] objects){

        PKCS11Object publicObject = null;
        PKCS11Object privateObject = null;

        // attribute 0 is CKA_CLASS
        Integer firstClass = ((Integer)getValue(objects[0], 0));
        Integer secondClass = ((Integer)getValue(objects[1], 0));
        // these two objects should be pair key objects

        if (firstClass.equals(PKCS11Object.PUBLIC_KEY) &&
            secondClass.equals(PKCS11Object.PRIVATE_KEY)) {
               publicObject = objects[0];
               privateObject = objects[1];
        } else {
               if (firstClass.equals(PKCS11Object.PRIVATE_KEY) &&
                   secondClass.equals(PKCS11Object.PUBLIC_KEY)) {
                    publicObject = objects[1];
                    privateObject = objects[0];
               } else throw new RuntimeException("Token returns invalid objects");
        }
        objects[0] = publicObject;
        objects[1] = privateObject;
        return objects;
    }

    private Object getValue(PKCS11Object object, int type){
        return object.getAttributeValue(type);
    }
}
