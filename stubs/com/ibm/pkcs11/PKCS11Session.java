/*
 * Stand-in for the outside PKCS#11 binding's session, handing each call on to the JDK's wrapper.
 * Mechanisms are taken without parameters, as the token provider passes none.
 */
package com.ibm.pkcs11;

import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_MECHANISM;

public class PKCS11Session {

    /** A call into the JDK's wrapper, whose errors come back as PKCS11Exception. */
    interface Call<T> {
        T run() throws sun.security.pkcs11.wrapper.PKCS11Exception;
    }

    static <T> T call(Call<T> call) {
        try {
            return call.run();
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    private final PKCS11Slot slot;

    final long handle;

    PKCS11Session(PKCS11Slot slot, long handle) {
        this.slot = slot;
        this.handle = handle;
    }

    public PKCS11Slot getSlot() {
        return slot;
    }

    public void close() {
        call(() -> { slot.library.C_CloseSession(handle); return null; });
        slot.sessions.remove(this);
    }

    public void login(boolean securityOfficer, String pin) {
        call(() -> {
            slot.library.C_Login(handle, securityOfficer ? 0 : 1, pin == null ? null : pin.toCharArray());
            return null;
        });
    }

    public PKCS11Object createObject(int[] types, Object[] values) {
        return new PKCS11Object(this, call(() -> slot.library.C_CreateObject(handle, PKCS11Object.template(types, values))));
    }

    public PKCS11Object[] generateKeyPair(int mechanism, Object parameter, int[] publicTypes, Object[] publicValues,
                                          int[] privateTypes, Object[] privateValues) {
        long[] pair = call(() -> slot.library.C_GenerateKeyPair(handle, new CK_MECHANISM(mechanism),
                PKCS11Object.template(publicTypes, publicValues), PKCS11Object.template(privateTypes, privateValues)));
        return new PKCS11Object[] { new PKCS11Object(this, pair[0]), new PKCS11Object(this, pair[1]) };
    }

    public void findObjectsInit(int[] types, Object[] values) {
        call(() -> { slot.library.C_FindObjectsInit(handle, PKCS11Object.template(types, values)); return null; });
    }

    /** The next object found, or null when there are no more. */
    public PKCS11Object findObject() {
        long[] found = call(() -> slot.library.C_FindObjects(handle, 1));
        return found.length == 0 ? null : new PKCS11Object(this, found[0]);
    }

    public void findObjectsFinal() {
        call(() -> { slot.library.C_FindObjectsFinal(handle); return null; });
    }

    public void signInit(int mechanism, Object parameter, PKCS11Object key) {
        call(() -> { slot.library.C_SignInit(handle, new CK_MECHANISM(mechanism), key.handle); return null; });
    }

    public void signUpdate(byte[] data, int offset, int length) {
        call(() -> { slot.library.C_SignUpdate(handle, 0, data, offset, length); return null; });
    }

    /** Signs the data and writes the signature to out at outOffset; returns its length. */
    public int sign(byte[] data, int offset, int length, byte[] out, int outOffset) {
        byte[] signature = call(() -> slot.library.C_Sign(handle, Arrays.copyOfRange(data, offset, offset + length)));
        System.arraycopy(signature, 0, out, outOffset, signature.length);
        return signature.length;
    }

    public int signFinal(byte[] out, int outOffset) {
        byte[] signature = call(() -> slot.library.C_SignFinal(handle, out.length - outOffset));
        System.arraycopy(signature, 0, out, outOffset, signature.length);
        return signature.length;
    }

    public void verifyInit(int mechanism, Object parameter, PKCS11Object key) {
        call(() -> { slot.library.C_VerifyInit(handle, new CK_MECHANISM(mechanism), key.handle); return null; });
    }

    public void verifyUpdate(byte[] data, int offset, int length) {
        call(() -> { slot.library.C_VerifyUpdate(handle, 0, data, offset, length); return null; });
    }

    /** False when the token finds the signature invalid; other errors are thrown. */
    public boolean verify(byte[] data, int offset, int length, byte[] signature, int sigOffset, int sigLength) {
        return verified(() -> {
            slot.library.C_Verify(handle, Arrays.copyOfRange(data, offset, offset + length),
                    Arrays.copyOfRange(signature, sigOffset, sigOffset + sigLength));
            return null;
        });
    }

    public boolean verifyFinal(byte[] signature, int offset, int length) {
        return verified(() -> {
            slot.library.C_VerifyFinal(handle, Arrays.copyOfRange(signature, offset, offset + length));
            return null;
        });
    }

    private static boolean verified(Call<Void> verification) {
        try {
            verification.run();
            return true;
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            if (e.getErrorCode() == sun.security.pkcs11.wrapper.PKCS11Exception.CKR_SIGNATURE_INVALID
                    || e.getErrorCode() == sun.security.pkcs11.wrapper.PKCS11Exception.CKR_SIGNATURE_LEN_RANGE) {
                return false;
            }
            throw new PKCS11Exception(e);
        }
    }
}
