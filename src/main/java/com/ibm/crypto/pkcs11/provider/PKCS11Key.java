package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.security.Key;

/**
 * This interface represents the base functionality supported by all PKCS#11
 * keys: the token object behind the key and the sessions it is used through.
 */

interface PKCS11Key extends Key
{
  /**
   * @return The token object of this key, or null if it has none.
   */
  public PKCS11Object getObject();
  /**
   * @return The session the key object is used through.
   */
  public PKCS11Session getSession();
  /**
   * @return The sessions open on the key store's token.
   */
  public PKCS11Session[] getOpenSessions();
  /**
   * @return The CKA_ID of the key.
   */
  public byte[] getID();
}
