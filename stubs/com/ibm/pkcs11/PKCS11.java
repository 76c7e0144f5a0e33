/*
 * Stand-in for the outside PKCS#11 binding's library handle, with only the members the token
 * provider calls. NativePKCS11 hands each call on to a real PKCS#11 library.
 */
package com.ibm.pkcs11;

public interface PKCS11 {

    void libInitialize();

    void libFinalize();

    PKCS11Slot[] getSlotList(boolean tokenPresent);
}
