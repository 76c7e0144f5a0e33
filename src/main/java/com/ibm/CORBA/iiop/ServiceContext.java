package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A GIOP service context: an id and its data, written to and read from a stream.
 */
public interface ServiceContext {

    /**
     * The context id; getContextData holds the bytes carried under it.
     */
    int getId();

    byte[] getContextData();

    void write(OutputStream os) throws SystemException;

    void read(InputStream is) throws SystemException;
}
