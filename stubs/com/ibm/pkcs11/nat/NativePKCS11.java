/*
 * Stand-in for the outside PKCS#11 binding's native library handle. It loads the library through
 * the JDK's own wrapper, sun.security.pkcs11.wrapper.PKCS11 (module jdk.crypto.cryptoki).
 *
 * The name it is given is the library path with the file name's "lib" prefix and ".so" suffix
 * stripped, as PKCS11KeyStore.engineLoad makes it; both are put back here.
 *
 * The JDK's wrapper initializes a library once per process and cannot initialize it again, so
 * libInitialize and libFinalize track this handle only: a second libInitialize on the same handle
 * fails as the library's own C_Initialize would, and the library stays loaded until the JVM ends.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;

import java.io.File;
import java.io.IOException;

public class NativePKCS11 implements PKCS11 {

    private final sun.security.pkcs11.wrapper.PKCS11 library;

    private boolean initialized = false;

    public NativePKCS11(String name) {
        File file = new File(name);
        String path = new File(file.getParent(), "lib" + file.getName() + ".so").getPath();
        try {
            library = sun.security.pkcs11.wrapper.PKCS11.getInstance(path, "C_GetFunctionList", null, false);
        } catch (IOException | sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void libInitialize() {
        if (initialized) {
            throw new PKCS11Exception("CKR_CRYPTOKI_ALREADY_INITIALIZED");
        }
        initialized = true;
    }

    public void libFinalize() {
        initialized = false;
    }

    public PKCS11Slot[] getSlotList(boolean tokenPresent) {
        try {
            long[] ids = library.C_GetSlotList(tokenPresent);
            PKCS11Slot[] slots = new PKCS11Slot[ids.length];
            for (int i = 0; i < ids.length; i++) {
                slots[i] = new PKCS11Slot(library, ids[i]);
            }
            return slots;
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }
}
