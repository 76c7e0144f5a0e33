package com.ibm.CORBA.ras;

/**
 * The ORB's own trace. Off until code sets {@link #on}; then each record goes to System.err.
 */
public class Trc {

    public static volatile boolean on = false;

    public static boolean enabled() {
        return on;
    }

    /** The parts of the message, then the class and the method that wrote it. */
    public static void info(String... parts) {
        if (!on) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        // The last two parts are the class and the method, so fewer than two parts throws once
        // tracing is on. For ("a", "b", "C", "m") it prints "C.m: ab".
        for (int i = 0; i < parts.length - 2; i++) {
            msg.append(parts[i]);
        }
        System.err.println(parts[parts.length - 2] + "." + parts[parts.length - 1] + ": " + msg);
    }

    public static String str(int value) {
        return String.valueOf(value);
    }

    /** First failure data capture: records the exception and where it was caught. */
    public static void ffdc(Throwable exc, String className, String method) {
        if (on) {
            System.err.println(className + "." + method + ": FFDC");
            exc.printStackTrace();
        }
    }
}
