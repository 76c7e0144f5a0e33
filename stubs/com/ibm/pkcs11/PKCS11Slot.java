/*
 * Stand-in for the outside PKCS#11 binding's slot, handing each call on to the JDK's wrapper.
 * The wrapper has no C_CloseAllSessions, so the slot closes the sessions it opened itself.
 */
package com.ibm.pkcs11;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.PKCS11;

public class PKCS11Slot {

    final PKCS11 library;

    private final long id;

    final List<PKCS11Session> sessions = new ArrayList<>();

    public PKCS11Slot(PKCS11 library, long id) {
        this.library = library;
        this.id = id;
    }

    public PKCS11Session openSession(int flags, Object application, Object notify) {
        try {
            PKCS11Session session = new PKCS11Session(this, library.C_OpenSession(id, flags, application, null));
            sessions.add(session);
            return session;
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }

    public void closeAllSessions() {
        for (PKCS11Session session : new ArrayList<>(sessions)) {
            session.close();
        }
    }

    public int[] getMechanismList() {
        try {
            long[] mechanisms = library.C_GetMechanismList(id);
            int[] result = new int[mechanisms.length];
            for (int i = 0; i < mechanisms.length; i++) {
                result[i] = (int) mechanisms[i];
            }
            return result;
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e);
        }
    }
}
