/*
 * Carries the inputs for DSA key pair generation: a KeyStore, a key size, further algorithm
 * parameters and an optional label. The three-argument constructor passes a null label to the full
 * one, and each getter returns its field as stored.
 */
package com.ibm.crypto.pkcs11.provider;

import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;

public class PKCS11DSAKeyPairParameterSpec implements AlgorithmParameterSpec
{
   private KeyStore 	       keystore;
   private int                 keySize;
   private AlgorithmParameterSpec params;
   /**
    * Stays null when the three-argument constructor is used.
    */
   private String              label = null;
   
   public PKCS11DSAKeyPairParameterSpec(KeyStore keystore, int keySize, AlgorithmParameterSpec params)
   {
       this(keystore, keySize, params, null);
   }  
   
   public PKCS11DSAKeyPairParameterSpec(KeyStore keystore, int keySize, AlgorithmParameterSpec params, String label)
   {
       this.keystore = keystore;
       this.keySize    = keySize;
       this.params = params;
       this.label = label;
   }
   
   public KeyStore getKeyStore()
   {
       return keystore;
   }
   
   public int getKeySize()
   {
       return keySize;
   }
   
   public AlgorithmParameterSpec getParams()
   {
       return params;
   }
   
   public String getLabel()
   {
       return label;
   }
}
