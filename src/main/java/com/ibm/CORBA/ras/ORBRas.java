package com.ibm.CORBA.ras;

/**
 * The ORB's trace logger. Off until code sets {@link #isTrcLogging}; then each record goes to
 * System.err as the trace type, the object's class, the method and the record's parts.
 */
public class ORBRas {

    public static volatile boolean isTrcLogging = false;

    public static final Logger orbTrcLogger = new Logger();

    public static class Logger {

        public void entry(long type, Object obj, String method, Object... args) {
            log(type, obj, method, "entry", args);
        }

        public void exit(long type, Object obj, String method, Object... result) {
            log(type, obj, method, "exit", result);
        }

        public void trace(long type, Object obj, String method, String text) {
            log(type, obj, method, text);
        }

        public void exception(long type, Object obj, String method, Throwable exc) {
            log(type, obj, method, "exception", exc);
        }

        private void log(long type, Object obj, String method, Object... parts) {
            // Read on every call, and volatile, so a change from any thread takes effect at the
            // next record.
            if (isTrcLogging) {
                // obj is dereferenced only while logging is on, and a null obj then throws.
                // deepToString prints the contents of nested arrays, such as entry's args passed
                // as one part.
                System.err.println(type + " " + obj.getClass().getName() + "." + method + " "
                        + java.util.Arrays.deepToString(parts));
            }
        }
    }
}
