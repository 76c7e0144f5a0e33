/*
 * Stand-in for the outside PKCS#11 binding's exception: an unchecked error from the library.
 */
package com.ibm.pkcs11;

public class PKCS11Exception extends RuntimeException {

    public PKCS11Exception(String message) {
        super(message);
    }

    public PKCS11Exception(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
