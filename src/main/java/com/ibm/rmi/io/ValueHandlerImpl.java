/*
 * Implements the RMI-IIOP value handler, converting Serializable Java objects to and from CORBA
 * value streams. writeValue and readValue each point a lazily created bridge stream from JDKBridge
 * at the caller's ORB stream and delegate the marshalling to it. Both bridges are kept on the
 * instance and reused by later calls; reset clears their streams. Repository IDs and
 * custom-marshalling checks depend on the partner version stored in THREAD_LOCAL_PV for the
 * calling thread, with PartnerVersion.UNKNOWN when none is set.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;

import javax.rmi.CORBA.ValueHandlerMultiFormat;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

public final class ValueHandlerImpl implements ValueHandlerMultiFormat {

    static final byte kFormatVersion1 = 1;
    static final byte kFormatVersion2 = 2;

    /**
     * Highest stream format this handler reports; writeValue without an explicit version writes
     * format 1.
     */
    public static final byte kMaxFormatVersion = kFormatVersion2;

    private IIOPOutputStream outputStreamBridge = null;
    private IIOPInputStream inputStreamBridge = null;

    // Partner version for the current thread; UNKNOWN is used when unset.
    public static ThreadLocal THREAD_LOCAL_PV = new ThreadLocal();

    /**
     * Package-private, so instances are created only from within com.ibm.rmi.io.
     */
    ValueHandlerImpl() {}

    public String getRMIRepositoryID(Class clz) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,
                    "getRMIRepositoryID:74", clz);

        PartnerVersion pv = (PartnerVersion) THREAD_LOCAL_PV.get();

        if (null == pv) {
            // Threads that never set a partner version get UNKNOWN, so the repository ID is still
            // built against a definite version.
            pv = PartnerVersion.UNKNOWN;
        }

        String id = RepositoryId.createForJavaType(clz, false, pv);


        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,
                    "getRMIRepositoryID:87", id);

        return id;
    }

    public boolean isCustomMarshaled(Class clz) {

        // Use the partner version of the current thread, if any.

        PartnerVersion pv = (PartnerVersion) THREAD_LOCAL_PV.get();

        if (null == pv) {
            pv = PartnerVersion.UNKNOWN;
        }


        // The class descriptor is looked up with the major and minor numbers taken from the
        // thread's PartnerVersion.
        boolean custom =
            ObjectStreamClass.lookup(clz, pv.getPartnerMajor(),
                pv.getPartnerMinor()).isCustomIDL();

        if (ORBRas.isTrcLogging && custom)
            ORBRas.orbTrcLogger.trace(4112L, this,
                "isCustomMarshaled:110", clz + " is custom marshaled");

        return custom;
    }

    public org.omg.SendingContext.RunTime getRunTimeCodeBase() {
        return new FVDCodeBaseImpl();
    }

    public Serializable writeReplace(Serializable value) {
        // Unlike the methods above, this lookup passes major and minor version 0 instead of the
        // thread's partner version; a null value fails with NullPointerException at getClass.
        return ObjectStreamClass.lookup(value.getClass(), (short) 0, (short) 0).writeReplace(value);
    }

    public byte getMaximumStreamFormatVersion () {
        return kMaxFormatVersion; 
    }

    public void writeValue(OutputStream os, Serializable value) {
        writeValue(os, value, kFormatVersion1);
    }

    public void writeValue(OutputStream os, Serializable value, 
        byte streamFormatVersion) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,
                    "writeValue:158", 
                     value == null ? value : value.getClass(), 
                     Byte.toString(streamFormatVersion));

        // The portable stream must be a CORBA_2_3 OutputStream; any other kind throws
        // ClassCastException.
        org.omg.CORBA_2_3.portable.OutputStream orbOS =
            (org.omg.CORBA_2_3.portable.OutputStream) os;

        if (outputStreamBridge == null)
            outputStreamBridge = 
                JDKBridge.createOutputStream();

        // The reused bridge is pointed at this call's ORB stream and format version before every
        // write, so these two settings from an earlier call do not carry over.
        outputStreamBridge.setOrbStream(orbOS);
        outputStreamBridge.setFormatVersion(streamFormatVersion);

        outputStreamBridge.simpleWriteObject(value);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,
                    "writeValue:173");
    }

    public Serializable readValue(InputStream is,
                                  int offset,
                                  Class clz,
                                  String repId,
                                  RunTime sender) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this,
                    "readValue:197", clz);

        CodeBase codeBase = CodeBaseHelper.narrow(sender);

        org.omg.CORBA_2_3.portable.InputStream orbIS = 
            (org.omg.CORBA_2_3.portable.InputStream) is;

        // Created on the first read and kept for later calls; the ORB stream and sender are set on
        // it anew each time.
        if (inputStreamBridge == null)
            inputStreamBridge =
                JDKBridge.createInputStream();

        inputStreamBridge.setOrbStream(orbIS);
        inputStreamBridge.setSender(codeBase);

        Serializable value = (Serializable) 
            inputStreamBridge.simpleReadObject(clz, repId, offset);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this,
                    "readValue:216",
                    value == null ? null : value.getClass());

        return value;
    }

    public void reset() {
        // Only bridges created so far are cleared; the bridge objects stay on the instance for
        // reuse by the next write or read.
        if (outputStreamBridge != null)
            outputStreamBridge.clearStream();
        if (inputStreamBridge != null)
            inputStreamBridge.clearStream();
    }
}
