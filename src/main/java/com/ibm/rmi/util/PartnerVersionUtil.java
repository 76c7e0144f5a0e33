package com.ibm.rmi.util;

/**
 * Partner version levels of the ORB. A level's major is written in hex, so level 1.4 is major
 * 0x14 and this ORB, level 5.0, is major 0x50 with minor 0.
 */
public class PartnerVersionUtil {

    private static final short ORB14 = 0x14;

    private static final short ORB50 = 0x50;

    public static short getORB_MAJOR() {
        return ORB50;
    }

    public static short getORB_MINOR() {
        return 0;
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        // Only major is compared, so major 0x14 passes with any minor value.
        return major >= ORB14;
    }
}
