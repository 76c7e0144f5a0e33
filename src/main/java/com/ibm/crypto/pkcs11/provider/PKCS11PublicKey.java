package com.ibm.crypto.pkcs11.provider;

import java.security.PublicKey;

/**
 * This interface represents the base functionality supported by all PKCS#11
 * public keys.
 *
 * @see	com.ibm.crypto.pkcs11.provider.PKCS11Key
 */

interface PKCS11PublicKey extends PKCS11Key, PublicKey
{
  /**
   * @return The subject.
   */
  public byte[] getSubject();
  /**
   * @return the CKA_ENCRYPT boolean flag.
   */
  public Boolean getEncrypt();
  /**
   * @return the CKA_VERIFY boolean flag.
   */
  public Boolean getVerify();
  /**
   * @return the CKA_VERIFY_RECOVER boolean flag.
   */
  public Boolean getVerifyRecover();
  /**
   * @return the CKA_WRAP boolean flag.
   */
  public Boolean getWrap();
}
