/*
 * Captures what Version.main prints by swapping System.out for a buffer and restoring it in
 * finally, then compares the trimmed text with the expected line. The checkVersions test passes if
 * the call returns without throwing.
 */
package com.ibm.rmi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsNameBuildAndPartnerVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("IBM Java ORB build orb50ifx-20130702e version 50.0", buffer.toString().trim());
    }

    @Test
    void checkVersionsAcceptsThisOrbOnThisJdk() {
        Version.checkVersions();
    }
}
