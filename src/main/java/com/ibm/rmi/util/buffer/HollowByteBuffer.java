/*
 * Shared empty buffer that discards writes and stream flushes, returns nothing from reads, keeps
 * size 0 and reports unbounded space.
 */
package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;

import java.io.IOException;
import java.io.OutputStream;

public final class HollowByteBuffer extends ByteBuffer {

    public static final ByteBuffer INSTANCE = new HollowByteBuffer();
    
    /**
     * The same marker at offset 0 serves as every write position, and no method of this class
     * invalidates it.
     */
    private final ByteBuffer.Position position;
    
    private HollowByteBuffer() {
        super();
        position = new ByteBuffer.Position(this, 0);
    }
    
    public int getAvailableSpace() {
        return Integer.MAX_VALUE;
    }
    
    public int getSize() {
        return 0;
    }
    
    public ByteBuffer.Position getWritePosition() {
        return position;
    }
    
    public int getWriteOffset() {
        return 0;
    }
    
    public void reset() {}
    
    /**
     * -1 signals that no data is available.
     */
    public int read() {
        return -1;
    }

    public int read(byte[] bytes, int offset, int length) {
        return 0;
    }
    
    public void write(byte b) {}
    
    public void write(byte[] bytes, int offset, int length) {}
    
    public void write(byte value, ByteBuffer.Position position, int offset) {}
    
    public void write(byte[] value, int offset, int length, ByteBuffer.Position position, int updateOffset) {}

    public void flushTo(OutputStream os) throws IOException {}

    public void flushTo(org.omg.CORBA.portable.OutputStream os) {}

    /**
     * Unlike the other flushes, which do nothing, the connection-aware form refuses outright.
     */
    public void flushTo(OutputStream os, Connection connection) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    public byte[] toByteArray() {
        return ByteBuffer.ZERO_BYTE_ARRAY;
    }
    
    public byte[] toByteArrayFrom(ByteBuffer.Position from) {
        return ByteBuffer.ZERO_BYTE_ARRAY;
    }
    
    public synchronized String toString() {
        return "";
    }

    /**
     * Equality and hash are by identity, matching the single shared instance.
     */
    public final boolean equals(Object obj) {
        return this == obj;
    }
    
    public final int hashCode() {
        return System.identityHashCode(this);
    }
    
}
