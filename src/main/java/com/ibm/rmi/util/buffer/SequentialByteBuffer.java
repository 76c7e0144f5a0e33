/*
 * Unbounded first-in, first-out byte buffer built from a linked list of byte-array pieces. Writes
 * append at the tail piece and allocate growing pieces as it fills, while reads and flushes
 * consume from the head and unlink emptied pieces. headOffset and tailOffset count bytes from when
 * the buffer last became empty. A Position pairs such an offset with its piece and index, so
 * written bytes can later be overwritten or copied out. Consuming invalidates markers before the
 * new head, and emptying invalidates all of them and restarts offsets at 0.
 */
package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.util.list.LinkedList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class SequentialByteBuffer extends ByteBuffer {

    private static final int MIN_PIECE_SIZE = 1024; // 1K
    private static final int MAX_PIECE_SIZE = 1048576; // 1M
    
    /**
     * Size of the most recently allocated piece, which addPiece doubles, up to MAX_PIECE_SIZE,
     * before each allocation.
     */
    private int pieceSize;
    
    /**
     * Halved estimate from the constructor, which reset restores so piece growth starts over.
     */
    private int initialPieceSize;
    
    private final LinkedList pieces = new LinkedList(); // pieces of data
    private int headPieceCursor = 0; // cursor to data for reading in the head piece
    private int tailPieceCursor = 0; // cursor to space for writing in the tail piece
    private int dataPieceCursor = 0; // cursor for updating and copying existing data
    
    /**
     * availableData always equals tailOffset minus headOffset.
     */
    private int headOffset = 0;
    private int tailOffset = 0;
    private int availableData = 0; // data for reading/flushing
    /**
     * Counts free bytes in the tail piece only. It is 0 while no piece exists, which makes the
     * next write allocate one.
     */
    private int availableSpace = 0; // space for writing
    
    /**
     * Starts at 1024 and doubles until it reaches bufferSize, capped at 1M, then halves, so 5000
     * gives 8192 halved to 4096 and 0 gives 512. addPiece doubles before allocating, so the first
     * piece is 8192 for 5000 and 1024 for 0.
     */
    public SequentialByteBuffer(int bufferSize) {
        super();
        pieceSize = MIN_PIECE_SIZE;
        while (pieceSize < bufferSize) {
            pieceSize *= 2;
            if (pieceSize >= MAX_PIECE_SIZE) { 
                pieceSize = MAX_PIECE_SIZE;
                break;
            }
        }
        pieceSize /= 2; // use half the estimated amount to begin with
        initialPieceSize = pieceSize;
    }
    
    /**
     * Consumes increment bytes, which must not exceed availableData, and invalidates markers below
     * the new head. The cursor then moves forward one piece for each full piece length it passes.
     * The returned piece is the new head, or null once nothing is left.
     */
    private Piece incrementHeadCursor(final int increment, Piece piece) {
        availableData -= increment;
        headOffset += increment;
        this.invalidatePositions(headOffset);
        headPieceCursor += increment;
        while (headPieceCursor >= piece.data.length) {
            headPieceCursor -= piece.data.length;
            this.releaseByteArray(piece.data);
            piece = (Piece) piece.getNext();
            if (piece == null) {
                break;
            }
        }
        // An emptied buffer drops every piece and marker and zeroes all cursors and offsets.
        // Otherwise only pieces before the new head are unlinked.
        if (availableData == 0) {
            this.invalidateAllPositions();
            pieces.clear();
            headPieceCursor = tailPieceCursor = dataPieceCursor = headOffset = tailOffset = 0;
            availableSpace = 0;
            piece = null;
        } else {
            pieces.clearBeforeItem(piece);
        }
        return piece;
    }
    
    /**
     * Callers must keep increment within availableSpace, since only the tail piece's cursor moves.
     */
    private void incrementTailCursor(final int increment) {
        availableData += increment;
        tailOffset += increment;
        availableSpace -= increment;
        tailPieceCursor += increment;
    }
    
    /**
     * Same piece walk as the head cursor but read-only, with no data consumed and no pieces
     * unlinked. Null means the cursor passed the end of the last piece.
     */
    private Piece incrementDataCursor(final int increment, Piece piece) {
        dataPieceCursor += increment;
        while (dataPieceCursor >= piece.data.length) {
            dataPieceCursor -= piece.data.length;
            piece = (Piece) piece.getNext();
            if (piece == null) {
                break;
            }
        }
        return piece;
    }
    
    /**
     * Places the data cursor offset bytes after a marker, crossing pieces as needed. A marker at
     * index 8190 of an 8192-byte piece plus offset 5 lands at index 3 of the next piece.
     */
    private Piece setDataCursor(Position position, int offset) {
        dataPieceCursor = position.getPieceOffset();
        return incrementDataCursor(offset, position.getPiece());
    }
    
    private Piece setDataCursorToHead() {
        dataPieceCursor = headPieceCursor;
        return (Piece) pieces.getFirst();
    }
    
    /**
     * Doubles pieceSize at least once and until it covers size, never past 1M. From 4096, a
     * 20000-byte request goes 8192, 16384, then allocates a 32768-byte piece, which becomes the
     * tail with all its space free.
     */
    private Piece addPiece(final int size) {
        Piece piece = null;
        byte[] bytes;
        if (pieceSize < MAX_PIECE_SIZE) {
            do {
                pieceSize *= 2;
                if (pieceSize >= MAX_PIECE_SIZE) {
                    pieceSize = MAX_PIECE_SIZE;
                    break;
                }
            } while (pieceSize < size);
        }
        // If that allocation runs out of memory, growth restarts with a 1024-byte piece, and a
        // failure there propagates.
        try {
            bytes = this.allocByteArray(pieceSize);
        } catch (OutOfMemoryError e) {
            pieceSize = MIN_PIECE_SIZE;
            bytes = this.allocByteArray(pieceSize);
        }
        piece = new Piece(bytes);
        pieces.addLast(piece);
        availableSpace = piece.data.length;
        tailPieceCursor = 0;
        return piece;
    }
    
    /**
     * Allocates a first piece when the list is empty, so a piece is always returned.
     */
    private Piece getTailPiece() {
        Piece piece = (Piece) pieces.getLast();
        if (piece == null) {
            piece = this.addPiece(1);
        }
        return piece;
    }
    
    public synchronized int getAvailableSpace() {
        return Integer.MAX_VALUE;
    }

    /**
     * Reuses the newest marker if it is still valid and at tailOffset, so calls between writes
     * return one object. New markers are made only at tailOffset, which rises until the buffer
     * empties, keeping the list in ascending order. With a full tail piece, the index equals the
     * piece length and setDataCursor moves on to the next piece.
     */
    public synchronized ByteBuffer.Position getWritePosition() {
        Position p = (Position) this.getLastPosition();
        if (p != null && !p.equals(this, tailOffset)) {
            p = null;
        }
        if (p == null) {
            Piece piece = this.getTailPiece();
            p = new Position(this, tailOffset, piece, tailPieceCursor);
        }
        return p;
    }
    
    public synchronized int getWriteOffset() {
        return tailOffset;
    }
    
    public synchronized int getSize() {
        return availableData;
    }
    
    /**
     * Consumes everything through incrementHeadCursor, which empties the list and invalidates all
     * markers, then restarts piece growth.
     */
    public synchronized void reset() {
        if (availableData > 0) {
            Piece piece = (Piece) pieces.getFirst();
            this.incrementHeadCursor(availableData, piece);
        }
        pieceSize = initialPieceSize;
    }
    
    public synchronized int read() {
        // A stored byte is returned as 0..255, so -1 means empty only.
        int b = -1;
        if (availableData > 0) {
            Piece piece = (Piece) pieces.getFirst();
            b = piece.data[headPieceCursor] & 0xFF;
            this.incrementHeadCursor(1, piece);
        }
        return b;
    }

    /**
     * Copies at most availableData bytes in piece-bounded chunks and consumes them. It returns the
     * count copied, which is 0 when empty or when length is 0.
     */
    public synchronized int read(byte[] bytes, int offset, int length) {
        checkParams(bytes, offset, length);
        
        int len = Math.min(length, availableData);
        if (len > 0) {
           Piece piece = (Piece) pieces.getFirst();
           int i = len;
           do {
               int l = Math.min(i, piece.data.length - headPieceCursor);
               System.arraycopy(piece.data, headPieceCursor, bytes, offset, l);
               piece = this.incrementHeadCursor(l, piece);
               offset += l;
               i -= l;
           } while (i > 0);
        }
        return len;
    }
    
    public synchronized void write(byte i) {
        Piece piece = this.getTailPiece();
        // getTailPiece leaves free space after allocating, so a new piece is added here only when
        // the existing tail is full.
        if (availableSpace == 0) {
            piece = this.addPiece(1);
        }
        piece.data[tailPieceCursor] = i;
        this.incrementTailCursor(1);
    }
    
    public synchronized void write(byte[] bytes, int offset, int length) {
        checkParams(bytes, offset, length);
        
        if (length > 0) {
            // May be null on an empty buffer, but availableSpace is then 0, so addPiece runs
            // before the piece is used.
            Piece piece = (Piece) pieces.getLast();
            do {
                if (availableSpace == 0) {
                    piece = this.addPiece(length);
                }
                int l = Math.min(length, availableSpace);
                System.arraycopy(bytes, offset, piece.data, tailPieceCursor, l);
                this.incrementTailCursor(l);
                offset += l;
                length -= l;
            } while (length > 0);
        }
    }

    public synchronized void write(byte value, ByteBuffer.Position position, int offset) {
        if (position == null) {
            this.write(value);
        } else {
            // The byte must fall at or after the start and before tailOffset, counted from the absolute
            // position offset.
            checkUpdateByteParams(position.getOffset() + offset, tailOffset);
            Piece piece = this.setDataCursor((Position) position, offset);
            piece.data[dataPieceCursor] = value;
        }
    }
    
    public synchronized void write(byte[] value, int offset, int length, ByteBuffer.Position position, int updateOffset) {
        if (position == null) {
            this.write(value, offset, length);
        } else {
            // The target span is counted from the marker's absolute offset and must end by
            // tailOffset. An invalidated marker throws IllegalStateException from getOffset.
            checkUpdateParams(value, offset, length, position.getOffset() + updateOffset, tailOffset);
            if (length > 0) {
                Piece piece = this.setDataCursor((Position) position, updateOffset);
                do {
                    int l = Math.min(length, piece.data.length - dataPieceCursor);
                    System.arraycopy(value, offset, piece.data, dataPieceCursor, l);
                    piece = this.incrementDataCursor(l, piece);
                    offset += l;
                    length -= l;
                } while (length > 0);
            }
        }
    }

    /**
     * Hands each piece-bounded chunk straight to the CDR stream, with a first-chunk flag and the
     * data remaining including that chunk, consuming as it goes.
     */
    private void flushDataTo(CDROutputStream os) {
        boolean firstPiece = true;
        Piece piece = (Piece) pieces.getFirst();
        while (availableData > 0) {
            int i = Math.min(availableData, piece.data.length - headPieceCursor);
            os.writeOctetArrayPiece(piece.data, headPieceCursor, i, firstPiece, availableData);
            firstPiece = false;
            piece = this.incrementHeadCursor(i, piece);
        }
    }
    
    public synchronized void flushTo(OutputStream os) throws IOException {
        if (os != null && availableData > 0) {
            Piece piece = (Piece) pieces.getFirst();
            synchronized (os) {
                do {
                    int l = Math.min(availableData, piece.data.length - headPieceCursor);
                    int i = 0;
                    // A partial write reported by InterruptedIOException resumes after the bytes
                    // it transferred. If 40 of a 100-byte chunk went out, the remaining 60 are
                    // written from 40 bytes further on.
                    while (true) { // in case of the InterruptedIOException (partial writes), write again
                       try {
                           os.write(piece.data, headPieceCursor + i, l - i);
                           break;
                       } catch (InterruptedIOException e) {
                           i += e.bytesTransferred;
                       }
                    } 
                    // A chunk is consumed only once fully written, so another IOException leaves
                    // it and later chunks buffered while earlier ones are already gone.
                    piece = this.incrementHeadCursor(l, piece);
                } while (availableData > 0);
            }
        }
    }

    /**
     * Locks the buffer before the stream, the same order as the other flush. The
     * write-block flags are cleared on every exit. A write timeout is raised as
     * SocketWriteTimeOutException.
     */
    public synchronized void flushTo(OutputStream os, Connection connection) throws IOException {
        synchronized (os) {
            try {
                connection.setstuckInWriteBlock(false);
                connection.setinWriteBlock(true);
                flushTo(os);
            } catch (IOException ex) {
                // Only a failure that the connection flagged as a write timeout is converted, with
                // the original as its cause, and other IOExceptions pass unchanged.
                if (connection.getwriteTimeoutOccured()) {
                    IIOPOutputStream.SocketWriteTimeOutException timeoutException = new IIOPOutputStream.SocketWriteTimeOutException("Socket write timed out for connection to "
                                                            + connection.getRemoteHost()
                                                            + " at port "
                                                            + connection.getRemotePort());
                    timeoutException.initCause(ex);
                    throw timeoutException;
                }

                throw ex;
            } finally {
                connection.setinWriteBlock(false);
                connection.setstuckInWriteBlock(false);
            }
        }
    }

    public synchronized void flushTo(org.omg.CORBA.portable.OutputStream os) {
        if (os != null) {
            synchronized (os) {
                // A 32-bit length prefix goes first, then the data, and both branches leave the
                // buffer empty. A null stream writes nothing and keeps the data.
                os.write_long(availableData);
                if (os instanceof CDROutputStream) {
                    this.flushDataTo((CDROutputStream) os);
                } else {
                    // Other streams get one copied array, and reset empties the buffer and
                    // invalidates its markers before the bytes are written.
                    byte[] bytes = this.toByteArray();
                    this.reset();
                    os.write_octet_array(bytes, 0, bytes.length);
                }
            }
        }
    }
    
    /**
     * Fills all of bytes from the data cursor, which the caller must have set.
     */
    private void copyDataToByteArray(Piece piece, byte[] bytes) {
        int offset = 0;
        int length = bytes.length;
        while (length > 0) {
            int len = Math.min(length, piece.data.length - dataPieceCursor);
            System.arraycopy(piece.data, dataPieceCursor, bytes, offset, len);
            piece = this.incrementDataCursor(len, piece);
            offset += len;
            length -= len;
        }
    }
    
    /**
     * Copies every unread byte without consuming, so data and markers stay unchanged.
     */
    public synchronized byte[] toByteArray() {
        byte[] bytes = null;
        if (availableData == 0) {
            bytes = ByteBuffer.ZERO_BYTE_ARRAY;
        } else {
            bytes = this.allocByteArray(availableData);
            Piece piece = this.setDataCursorToHead();
            this.copyDataToByteArray(piece, bytes);
        }
        return bytes;
    }
    
    /**
     * A null marker, an invalidated one, or one from another buffer gives an empty array.
     * Otherwise it copies from the marker to the tail, so a marker at 100 with tailOffset 160
     * gives 60 bytes.
     */
    public synchronized byte[] toByteArrayFrom(ByteBuffer.Position from) {
        byte[] bytes = null;
        if (from == null || !from.isValid(this)) {
            bytes = ByteBuffer.ZERO_BYTE_ARRAY;
        } else {
            int offset = from.getOffset();
            if (offset == tailOffset) {
                bytes = ByteBuffer.ZERO_BYTE_ARRAY;
            } else {
                bytes = this.allocByteArray(tailOffset - offset);
                Piece piece = this.setDataCursor((Position) from, 0);
                this.copyDataToByteArray(piece, bytes);
            }
        }
        return bytes;
    }
    
    /**
     * Hex dump of 16 bytes per line, each followed by the same bytes as platform-charset text. It
     * does not consume the data. A line also breaks at a piece boundary.
     */
    public synchronized String toString() {
        StringWriter sw = new StringWriter(availableData * 2);
        PrintWriter pw = new PrintWriter(sw);
        int lineLength = 16;
        int dataOffset = 0;
        int spacing = 0;
        Piece piece = this.setDataCursorToHead();
        while (dataOffset < availableData) {
            int l = Math.min(lineLength, piece.data.length - dataPieceCursor);
            // Only the final line is padded. For 20 bytes in one piece, the second line shows 4
            // bytes with spacing 12, which is 36 blanks, aligning its text.
            if (dataOffset + lineLength > availableData) {
                l = Math.min(availableData - dataOffset, piece.data.length - dataPieceCursor);
                if (l == availableData - dataOffset) {
                    spacing = lineLength - l;
                }
            }
            writeHexString(pw, piece.data, dataPieceCursor, l, spacing);
            String s = new String(piece.data, dataPieceCursor, l);
            pw.println(s);
            piece = this.incrementDataCursor(l, piece);
            dataOffset += l;
        }
        return sw.toString();
    }
    
    /**
     * Also records the piece holding the marked offset and the index within it, so updates and
     * copies start there without walking from the head.
     */
    public static final class Position extends ByteBuffer.Position {
        
        private Piece piece;
        private final int pieceOffset;
        
        Position(ByteBuffer byteBuffer, int offset, Piece piece, int pieceOffset) {
            super(byteBuffer, offset, false);
            this.piece = piece;
            this.pieceOffset = pieceOffset;
            // The marker is registered only after piece and pieceOffset are set.
            byteBuffer.addPosition(this);
        }

        Piece getPiece() {
            this.checkValidity();
            return piece;
        }
        
        int getPieceOffset() {
            this.checkValidity();
            return pieceOffset;
        }
        
        /**
         * Also drops the piece reference, so an invalid marker no longer holds a piece's array.
         */
        void invalidate() {
            super.invalidate();
            piece = null;
        }
        
    }
    
    /**
     * Equality and hash are by identity, so pieces with equal contents stay distinct.
     */
    private static final class Piece extends LinkedList.Item {
        
        final byte[] data;
        
        Piece(byte[] data) {
            super();
            this.data = data;
        }
        
        public final boolean equals(Object obj) {
            return obj == this;
        }
        
        public final int hashCode() {
            return System.identityHashCode(this);
        }
        
    }

}
