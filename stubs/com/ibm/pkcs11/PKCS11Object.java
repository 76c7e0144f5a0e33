/*
 * Stand-in for the outside PKCS#11 binding's object handle, handing each call on to the JDK's
 * wrapper. Attribute values go in and come back as the Java types the token provider uses:
 * Integer for CK_ULONG values, Boolean, String for labels, byte[], BigInteger for the RSA and DSA
 * numbers, and Date.
 */
package com.ibm.pkcs11;

import java.math.BigInteger;
import java.util.GregorianCalendar;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_DATE;

public class PKCS11Object {

    // CKA_CLASS values
    public static final Integer CERTIFICATE = 1;
    public static final Integer PUBLIC_KEY = 2;
    public static final Integer PRIVATE_KEY = 3;

    // CKA_KEY_TYPE values
    public static final Integer RSA = 0;
    public static final Integer DSA = 1;

    // CKA_CERTIFICATE_TYPE value
    public static final Integer X_509 = 0;

    private final PKCS11Session session;

    final long handle;

    PKCS11Object(PKCS11Session session, long handle) {
        this.session = session;
        this.handle = handle;
    }

    public Object getAttributeValue(int type) {
        CK_ATTRIBUTE[] attribute = { new CK_ATTRIBUTE(type) };
        PKCS11Session.call(() -> {
            session.getSlot().library.C_GetAttributeValue(session.handle, handle, attribute);
            return null;
        });
        return value(type, attribute[0].pValue);
    }

    public PKCS11Object copy(int[] types, Object[] values) {
        return new PKCS11Object(session, PKCS11Session.call(
                () -> session.getSlot().library.C_CopyObject(session.handle, handle, template(types, values))));
    }

    public void destroy() {
        PKCS11Session.call(() -> { session.getSlot().library.C_DestroyObject(session.handle, handle); return null; });
    }

    static CK_ATTRIBUTE[] template(int[] types, Object[] values) {
        if (types == null) {
            return new CK_ATTRIBUTE[0];
        }
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = values[i];
            if (value instanceof BigInteger) {
                template[i] = new CK_ATTRIBUTE(types[i], (BigInteger) value);
                continue;
            }
            if (value instanceof Integer) {
                value = Long.valueOf((Integer) value);
            } else if (value instanceof String) {
                value = ((String) value).toCharArray();
            }
            template[i] = new CK_ATTRIBUTE(types[i], value);
        }
        return template;
    }

    private static Object value(int type, Object value) {
        if (value instanceof Long) {
            return Integer.valueOf(((Long) value).intValue());
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        if (value instanceof CK_DATE) {
            CK_DATE date = (CK_DATE) value;
            return new GregorianCalendar(Integer.parseInt(new String(date.year)),
                    Integer.parseInt(new String(date.month)) - 1, Integer.parseInt(new String(date.day))).getTime();
        }
        // CKA_MODULUS (288), CKA_PUBLIC_EXPONENT through CKA_COEFFICIENT (290-296), and CKA_PRIME,
        // CKA_SUBPRIME and CKA_BASE (304-306) are big numbers
        if (value instanceof byte[] && ((type >= 288 && type <= 296 && type != 289) || (type >= 304 && type <= 306))) {
            return new BigInteger(1, (byte[]) value);
        }
        return value;
    }
}
