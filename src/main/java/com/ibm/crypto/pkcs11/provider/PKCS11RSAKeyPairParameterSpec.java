package com.ibm.crypto.pkcs11.provider;

import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies a RSA keypair generation parameter specification.
 */

public class PKCS11RSAKeyPairParameterSpec
implements AlgorithmParameterSpec
{
  /**
   * All three values are stored as given, without checks.
   */
  private KeyStore keystore;
  private int strength;
  /**
   * The label is optional and stays null when the two-argument constructor is used.
   */
  private String label = null;

  /**
   * Construct a new RSA key pair generation parameter set without a label.
   *
   * @param	ks	the key store for the generated key pair.
   * @param	strength	the RSA key strength.
   */

  public PKCS11RSAKeyPairParameterSpec(KeyStore ks, int strength)
  {
    this(ks, strength, null);
  }

  /**
   * A null label means the key pair is generated without one.
   */
  public PKCS11RSAKeyPairParameterSpec(KeyStore ks, int strength, String label)
  {
    this.keystore = ks;
    this.strength = strength;
    this.label = label;
  }

  /**
   * @return The key store where the label public/private key pair will be stored.
   */
  public KeyStore getKeyStore()
  {
      return keystore;
  }

  /**
   * @return The RSA generation key strength.
   */
  public int getStrength()
  {
      return strength;
  }

  /**
   * @return The label of the RSA key pair.
   */
  public String getLabel()
  {
      return label;
  }
}
