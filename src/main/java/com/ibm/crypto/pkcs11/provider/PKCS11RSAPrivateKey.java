package com.ibm.crypto.pkcs11.provider;

import java.math.BigInteger;

/**
 * This interface represents the functions common to all RSA-based PKCS#11
 * private keys.
 *
 * @see	com.ibm.crypto.pkcs11.provider.PKCS11PrivateKey
 */

interface PKCS11RSAPrivateKey extends PKCS11PrivateKey
{
  /**
   * @return The modulus.
   */
  public BigInteger getModulus();
  /**
   * @return The public exponent.
   */
  public BigInteger getPublicExponent();
  /**
   * @return The private exponent.
   */
  public BigInteger getPrivateExponent();
  /**
   * @return The first prime.
   */
  public BigInteger getPrime1();
  /**
   * @return The second prime.
   */
  public BigInteger getPrime2();
  /**
   * @return The first prime's exponent.
   */
  public BigInteger getExponent1();
  /**
   * @return The second prime's exponent.
   */
  public BigInteger getExponent2();
  /**
   * @return The CRT coefficient.
   */
  public BigInteger getCoefficient();
}
