/*
 * Holds one service context as an integer id plus an opaque byte payload, and marshals it to or
 * from a CORBA stream as the id, the payload length, then the payload octets.
 */
package com.ibm.rmi;

import com.ibm.rmi.util.Validator;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {

    private int id;
    private byte data[];

    /**
     * Leaves data null, so read must fill it before write or getContextData is used.
     */
    public ServiceContext() {
    }

    public ServiceContext(int id, byte[] data) {
        // Rejecting null here lets write take data.length without a check.
        if (data == null) {
            throw new BAD_PARAM("ServiceContext data cannot be null", 1229124119, CompletionStatus.COMPLETED_MAYBE);
        }
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return data;
    }

    public void write(OutputStream os) throws SystemException {
        os.write_long(id);
        os.write_long(data.length);
        os.write_octet_array(data, 0, data.length);
    }

    public void read(InputStream is) throws SystemException {
        id = is.read_long();
        int intLength = is.read_long();
        // The length arrives as a signed long and is checked before any allocation, so a bad value
        // fails as MARSHAL.
        if (!Validator.isValidPostiveInteger(intLength)) {
            throw new MARSHAL("Invalid ServiceContext data length " + intLength);
        }
        try {
            data = new byte[intLength];
        } catch (OutOfMemoryError ex) {
            throw new MARSHAL("Encountered malformed request while reading service context", 1229126034, CompletionStatus.COMPLETED_NO);
        }
        is.read_octet_array(data, 0, intLength);
    }
}
