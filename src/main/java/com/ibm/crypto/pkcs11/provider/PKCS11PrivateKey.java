package com.ibm.crypto.pkcs11.provider;

import java.security.PrivateKey;

/**
 * This interface represents the base functionality supported by all PKCS#11
 * private keys.
 *
 * @see	com.ibm.crypto.pkcs11.provider.PKCS11Key
 */

interface PKCS11PrivateKey extends PKCS11Key, PrivateKey
{
  /**
   * @return The subject.
   */
  public byte[] getSubject();
  /** @return the CKA_SENSITIVE boolean flag, or null if it has not be set. */
  public Boolean getSensitive();
  /** @return the CKA_SECONDARY_AUTH boolean flag, or null if it has not be set. */
  public Boolean getSecondaryAuth();
  /** @return the CKA_AUTH_PIN_FLAGS integer flag, or null if it has not be set. */
  public Integer getAuthPinFlags();
  /** @return the CKA_DECRYPT boolean flag. */
  public Boolean getDecrypt();
  /** @return the CKA_SIGN boolean flag. */
  public Boolean getSign();
  /** @return the CKA_SIGN_RECOVER boolean flag. */
  public Boolean getSignRecover();
  /** @return the CKA_UNWRAP boolean flag. */
  public Boolean getUnwrap();
  /** @return the CKA_EXTRACTABLE boolean flag. */
  public Boolean getExtractable();
  /** @return the CKA_ALWAYS_SENSITIVE boolean flag, or null if it has not be set. */
  public Boolean getAlwaysSensitive();
  /** @return the CKA_NEVER_EXTRACTABLE boolean flag, or null if it has not be set. */
  public Boolean getNeverExtractable();
}
