/*
 * Stand-in for the channel framework's version constant. The channel framework is outside code
 * that is not in this tree; only the one member the ORB's Version reads is given here.
 */
package com.ibm.ws.channel.framework;

public class Version {

    /** The channel framework level this stand-in reports. */
    public static final String versionString = "stand-in, no channel framework";
}
