/*
 * Base for byte buffers that hand out Position markers for offsets in their written data and
 * cancel markers when that data is dropped. A marker created with registration joins the tail of
 * the buffer's list, so the list keeps creation order. invalidatePositions walks that list from
 * the head and stops at the first marker at or past an offset, which is correct only while markers
 * are created at nondecreasing offsets. An invalidated marker throws on most access. Static
 * helpers check array and update ranges and format hex dumps for subclasses.
 */
package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.util.list.LinkedList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public abstract class ByteBuffer {

    public static final byte[] ZERO_BYTE_ARRAY = new byte[0];
    
    private final LinkedList positions = new LinkedList();
    
    ByteBuffer() {
        super();
    }
    
    final byte[] allocByteArray(int size) {
        return new byte[size];
    }

    final void releaseByteArray(byte[] bytes) {
    }
    
    final Position getLastPosition() {
        return (Position) positions.getLast();
    }
    
    final void addPosition(Position position) {
        positions.addLast(position);
    }
    
    /**
     * Invalidates each leading marker whose offset is below the given one and unlinks them, while
     * markers from the stop point on stay registered. getOffset is safe here because listed
     * markers are still valid.
     */
    final void invalidatePositions(int offset) {
        Position position = (Position) positions.getFirst();
        while (position != null && position.getOffset() < offset) {
            Position temp = position;
            position = (Position) position.getNext();
            temp.invalidate();
        }
        positions.clearBeforeItem(position);
    }
    
    final void invalidateAllPositions() {
        Position position = (Position) positions.getFirst();
        Position temp;
        while (position != null) {
            temp = position;
            position = (Position) position.getNext();
            temp.invalidate();
        }
        positions.clear();
    }
    
    /**
     * Rejects a null array and any range outside it. For a 10-byte array, offset 8 with length 2
     * passes, while length 3 ends at 11 and throws IndexOutOfBoundsException.
     */
    static void checkParams(final byte[] bytes, final int offset, final int length) {
        if (bytes == null) {
            throw new NullPointerException("Given byte[] is null.");
        }
        
        if (offset < 0 || length < 0 || offset + length > bytes.length) {
            final StringBuffer message = new StringBuffer();
            message.append("Given offset (").append(offset).append(") and/or data length (").append(length).
                append(") is beyond the given byte[] (length ").append(bytes.length).append(") bounds.");
            throw new IndexOutOfBoundsException(message.toString());
        }
    }
    
    /**
     * The offset must lie in 0..length-1. For length 10, offsets 0 through 9 are allowed.
     */
    static void checkUpdateByteParams(final int offset, final int length) {
        if (offset < 0 || offset + 1 > length) {
            final StringBuffer message = new StringBuffer();
            message.append("Given offset (").append(offset).append(") is beyond the available data (length ").
                append(length).append(") bounds.");
            throw new IndexOutOfBoundsException(message.toString());
        }
    }
    
    /**
     * First checks the source range within bytes. It then checks that the target span, from
     * updateOffset for length bytes, ends within dataLength. With 100 bytes of data, updateOffset
     * 96 with length 4 passes and length 5 fails.
     */
    static void checkUpdateParams(final byte[] bytes, final int offset, final int length, 
        final int updateOffset, final int dataLength) {
        checkParams(bytes, offset, length);
        
        if (updateOffset < 0 || updateOffset + length > dataLength) {
            final StringBuffer message = new StringBuffer();
            message.append("Given offset (").append(updateOffset).append(") and/or data length (").append(length).
                append(") is beyond the available data (length ").append(dataLength).append(") bounds.");
            throw new IndexOutOfBoundsException(message.toString());
        }
    }
    
    /**
     * Each byte prints as two lowercase hex digits and a space, three columns per byte. -1 becomes
     * 255 and "ff", and 10 becomes "a" padded to "0a". spacing adds three blanks per missing byte
     * so a short line lines up with full ones.
     */
    static void writeHexString(final PrintWriter pw, final byte[] bytes, final int offset, final int length, 
        final int spacing) {
        int i;
        for (i = 0; i < length; i++) {
            int temp = (int) bytes[offset + i];
            if (temp < 0) {
                temp += 256;
            }
            String hex = Integer.toHexString(temp);
            if (hex.length() == 1) {
                pw.print('0');
            }
            pw.print(hex);
            pw.print(' ');
        }
        for (i = 0; i < spacing; i++) {
            pw.print("   ");
        }
    }
    
    public abstract int getAvailableSpace();
    
    public abstract int getSize();
    
    public abstract void reset();
    
    public abstract int read();

    public abstract int read(byte[] bytes, int offset, int length);
    
    public abstract Position getWritePosition();
    
    public abstract int getWriteOffset();
    
    public abstract void write(byte i);
    
    public abstract void write(byte[] bytes, int offset, int length);
    
    public abstract void write(byte value, Position position, int updateOffset);
    
    public abstract void write(byte[] value, int offset, int length, Position position, int updateOffset);
    
    public abstract void flushTo(OutputStream os) throws IOException;
    
    public abstract void flushTo(OutputStream os, Connection connection) throws IOException;
    
    public abstract void flushTo(org.omg.CORBA.portable.OutputStream os);
    
    public abstract byte[] toByteArray();
    
    public abstract byte[] toByteArrayFrom(Position from);
    
    public abstract String toString();
    
    /**
     * Marks one absolute offset in a buffer and stays usable only while its buffer reference is
     * set. It is itself a list item, so it sits directly in the buffer's positions list.
     */
    public static class Position extends LinkedList.Item implements Comparable {
        
        private ByteBuffer byteBuffer;
        private final int offset;
        
        Position(final ByteBuffer byteBuffer, final int offset) {
            this(byteBuffer, offset, true);
        }
        
        /**
         * With add false, registration is left to the caller, so a subclass can set its own fields
         * first.
         */
        Position(final ByteBuffer byteBuffer, final int offset, final boolean add) {
            super();
            this.byteBuffer = byteBuffer;
            this.offset = offset;
            if (add) {
                byteBuffer.addPosition(this);
            }
        }
        
        void invalidate() {
            byteBuffer = null;
        }
        
        /**
         * True only for a still-valid marker owned by exactly this buffer instance.
         */
        final boolean isValid(final ByteBuffer byteBuffer) {
            return this.byteBuffer != null && this.byteBuffer == byteBuffer;
        }
        
        final void checkValidity() {
            if (byteBuffer == null) {
                throw new IllegalStateException("Position is no longer valid");
            }
        }
        
        public final int getOffset() {
            checkValidity();
            return offset;
        }
        
        private final ByteBuffer getByteBuffer() {
            return byteBuffer;
        }
        
        /**
         * Both markers must be valid and from the same buffer, else IllegalStateException or
         * IllegalArgumentException is thrown. The result is the offset difference, so 40 against
         * 25 gives 15.
         */
        public final int compareTo(Object o) {
            final Position other = (Position) o;
            checkValidity();
            other.checkValidity();
            if (byteBuffer != other.getByteBuffer()) {
                throw new IllegalArgumentException("Position objects are from different ByteBuffers.");
            }
            return offset - other.getOffset();
        }

        /**
         * Unlike getOffset this never throws, because an invalidated marker simply compares
         * unequal, which lets a possibly stale marker be tested for reuse.
         */
        final boolean equals(final ByteBuffer byteBuffer, final int offset) {
            boolean equals = false;
            if (this.byteBuffer != null) {
                equals = this.byteBuffer == byteBuffer && this.offset == offset;
            }
            return equals;
        }
        
        /**
         * Returns the distance from the given offset forward to this marker, negative if the
         * marker lies before it, and throws once invalidated.
         */
        final int calculateGap(final int offset) {
            checkValidity();
            return this.offset - offset;
        }
        
    }
    
}
