/*
 * Supplies the ORB's identification strings and parses the running JDK's java.version, all during
 * class initialization. Static fields initialize in textual order, so BUILD is set before FULL and
 * MAIN use it, and sdkVersion is read before the static block splits it into four numbers. The
 * ORB's major and minor levels come from PartnerVersionUtil. checkVersions compares them with the
 * parsed JDK level and rejects a mismatched pairing, and logVersions writes the strings to trace.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * <code>Version</code> is the central acess point for getting
 * version identification information about the product.
 *
 **/
public class Version {
	
    private static final String CLASS = Version.class.getName();

    public static final String PROJECT_NAME = "IBM Java ORB";

    public static final String BUILD = getBuildId();
    
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    public static final String CFW_VERSION = "IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;

    /**
     * The major level prints in hexadecimal and the minor in decimal, so major 10 with minor 3
     * gives "a.3".
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();

    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    /**
     * The lookup runs under doPrivileged with this class's own permissions. Each line break, with
     * or without a preceding carriage return, becomes Utility.LINE_SEP. The value is null when the
     * property is absent.
     */
    private static final String sdkFullVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                String fullVersion = System.getProperty("java.fullversion");
                if (fullVersion != null) {
                    fullVersion = fullVersion.replaceAll("\r?\n", Utility.LINE_SEP);
                }
                return fullVersion;
            }
        });
    
    private static final String sdkVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return System.getProperty("java.version");
            }
        });
    
    /**
     * The static block below sets these once, and any trailing part missing from the version
     * string is 0.
     */
    private static final int sdkMajor, sdkMinor, sdkRev, sdkRel;
    
    static {
        // Takes a leading number and up to three more, each after a run of non-digits, and .*
        // absorbs the rest. "1.8.0_252" gives 1, 8, 0, 252, and "11" gives 11, 0, 0, 0. "17-ea"
        // gives 17, 0, 0, 0 because "ea" has no digits.
        Matcher matcher = Pattern.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*").matcher(sdkVersion);
        if (!matcher.matches()) {
            // Thrown inside a static initializer, this surfaces as ExceptionInInitializerError.
            throw new IllegalStateException("Unable to parse java.version: '"+sdkVersion+"' - expected format: 'major[.minor[.revision[.release]]]'");
        }
        
        sdkMajor = Integer.parseInt(matcher.group(1));
        sdkMinor = (matcher.group(2) == null) ? 0 : Integer.parseInt(matcher.group(2));
        sdkRev = (matcher.group(3) == null) ? 0 : Integer.parseInt(matcher.group(3));
        sdkRel = (matcher.group(4) == null) ? 0 : Integer.parseInt(matcher.group(4));
    }
    
    private static String getBuildId() {
        return "orb50ifx-20130702e";
    }

    public static String asString() {
    	return FULL;
    }
    
    public static String getBuildLevel() {
        return BUILD;
    }

    // Method to get the major version from PartnerVersionUtil class.
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }
    
    // Method to get the minor version from PartnerVersionUtil class.
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }
    
    /**
     * Compares major, then minor, then revision, and ignores release. Against (1, 4, 0), JDK 1.3.1
     * gives true while 1.8.0 and 11 give false. Equal levels give false here and in
     * sdkVersionHigherThan.
     */
    public static boolean sdkVersionLowerThan(int major, int minor, int revision) {
    	return (sdkMajor < major ||
    		(sdkMajor == major && (sdkMinor < minor ||
    			(sdkMinor == minor && sdkRev < revision))));
    }
    
    public static boolean sdkVersionHigherThan(int major, int minor, int revision) {
    	return (sdkMajor > major ||
    		(sdkMajor == major && (sdkMinor > minor ||
    			(sdkMinor == minor && sdkRev > revision))));
    }
    
    public static void logVersions() {
    	if (Trc.enabled()) {
    		Trc.info(FULL, CLASS, "logVersions:180");
    		Trc.info(CFW_VERSION, CLASS, "logVersions:182");
    		Trc.info(sdkFullVersion, CLASS, "logVersions:184");
    		Trc.info("SDK major=", Trc.str(sdkMajor), ", minor=", Trc.str(sdkMinor), 
    			", revision=", Trc.str(sdkRev), ", release=", Trc.str(sdkRel), CLASS, "logVersions:188");
    	}
    }
    
    /**
     * An ORB that PartnerVersionUtil reports as 1.4 or greater needs a JDK at 1.4.0 or above, and
     * any older ORB needs one below 1.4.0. A mismatch prints the message to standard error before
     * failing.
     */
    public static void checkVersions() {
        String msg = "";
        short orbMajor = getVersionMajor();
        short orbMinor = getVersionMinor();
        try {
            msg = "Cannot use ORB '" + BUILD + "' with JDK '"+sdkVersion+"'";

            //choose the minimum supported JDK level
            if (PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor)) {
                if (sdkVersionLowerThan(1, 4, 0)) {
                    // old JDK running new ORB....error
                    System.err.println(msg);
                    throw new IllegalStateException(msg);
                }
            } else {
                if (!sdkVersionLowerThan(1, 4, 0)) {
                    // new JDK running old ORB....error
                    System.err.println(msg);
                    throw new IllegalStateException(msg);
                }

            }
        }  catch (IllegalStateException exc) {
            // The catch receives the IllegalStateException thrown in the try and records it
            // through Trc.ffdc. It then replaces it with a CORBA INITIALIZE marked COMPLETED_NO
            // that carries the original's text.
            Trc.ffdc(exc, CLASS, "checkVersions:219");
            // Transfer IllegalStateException to an INITIALIZE
            throw new INITIALIZE(exc.toString(),
                    1229124869,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Prints the version of the ORB.
     */
    public static void main(String[] args) {
        System.out.println(MAIN);
    }
}
