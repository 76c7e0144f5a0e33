package com.ibm.rmi.util;

/**
 * Checks on values read from a stream before they are used, such as array lengths.
 */
public class Validator {

    /** True when value is above zero. */
    public static boolean isValidPostiveInteger(int value) {
        // Zero fails too, so an empty length is refused.
        return value > 0;
    }
}
