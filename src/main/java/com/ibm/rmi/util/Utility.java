package com.ibm.rmi.util;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

public class Utility {

    /**
     * Read once when the class loads; null if the property is unset.
     */
    public static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * The tie registered for the stub, which is then forgotten. The table belongs to the RMI-IIOP
     * runtime that made the stub, so the call is handed on to it.
     */
    public static Tie getAndForgetTie(Stub stub) {
        return com.sun.corba.ee.impl.util.Utility.getAndForgetTie(stub);
    }
}
