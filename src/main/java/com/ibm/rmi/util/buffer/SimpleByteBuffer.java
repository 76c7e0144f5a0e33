/*
 * Holds bytes in one fixed-size array: writes append at tailCursor, reads consume from headCursor,
 * and space freed by reads comes back only when reset empties the buffer. Positions taken at the
 * write offset let callers patch bytes already written through the positioned write methods
 * without moving tailCursor. Each flushTo sends the unread bytes to a stream and then resets, so
 * filling starts again at offset zero. Public methods that touch the cursors synchronize on the
 * buffer.
 */
package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class SimpleByteBuffer extends ByteBuffer {
   public SimpleByteBuffer(int size) {
      data = allocByteArray(size);
      // The cursors must be set explicitly here, since reset is what sets availableSpace to the
      // array length.
      reset();
   }

   public synchronized int getAvailableSpace() {
      // Counts only room after tailCursor; reads never add to it, so a 10-byte buffer with 10
      // written and 10 read still reports 0 until reset.
      return availableSpace;
   }

   public synchronized int getSize() {
      return availableData;
   }

   public synchronized Position getWritePosition() {
      // Reuses the last position handed out while it still matches tailCursor, so repeated calls
      // with no writes between them share one Position.
      Position ret = getLastPosition();
      if ((ret != null) && (!ret.equals(this, tailCursor))) {
         ret = null;
      }
      if (ret == null) {
         ret = new Position(this, tailCursor);
      }
      return ret;
   }

   public synchronized int getWriteOffset() {
      return tailCursor;
   }

   public synchronized void reset() {
      invalidateAllPositions();
      tailCursor = headCursor = availableData = 0;
      availableSpace = data.length;
   }

   private void incrementHead(int len) {
      headCursor += len;
      availableData -= len;
      invalidatePositions(headCursor);
   }

   private void incrementTail(int len) {
      tailCursor += len;
      availableData += len;
      // availableSpace only ever shrinks here; reset is the only place it is restored.
      availableSpace -= len;
   }

   public synchronized int read() {
      int ret = -1;
      if (availableData > 0) {
         // Masking to 0..255 keeps a stored 0xFF byte distinct from the -1 returned when empty.
         ret = data[headCursor] & 0xFF;
         incrementHead(1);
      }
      return ret;
   }

   public synchronized int read(byte[] b, int off, int len) {
      checkParams(b, off, len);
      // Returns 0, not -1, when no data is left.
      int readCount = Math.min(len, availableData);
      if (readCount > 0) {
         System.arraycopy(data, headCursor, b, off, readCount);
         incrementHead(readCount);
      }
      return readCount;
   }

   public synchronized void write(byte b) {
      if (availableSpace == 0) {
         throw new IndexOutOfBoundsException("The SimpleByteBuffer is full.");
      }
      data[tailCursor] = b;
      incrementTail(1);
   }

   public synchronized void write(byte[] b, int off, int len) {
      checkParams(b, off, len);
      if (availableSpace < len) {
         throw new IndexOutOfBoundsException(
            "Data to be copied (length "
               + len
               + ") exceeds space available ("
               + availableSpace
               + ")");
      }
      System.arraycopy(b, off, data, tailCursor, len);
      incrementTail(len);
   }

   public synchronized void write(byte b, Position p, int incr) {
      if (p == null) {
         write(b);
      } else {
         // Overwrites a byte already written, at the position's offset plus incr, with tailCursor
         // as the limit passed to the check; for example offset 8 and incr 3 patch data[11].
         int wp = p.getOffset() + incr;
         checkUpdateByteParams(wp, tailCursor);
         data[wp] = b;
      }
   }

   public synchronized void write(byte[] b, int off, int len, Position p, int incr) {
      if (p == null) {
         write(b, off, len);
      } else {
         int wp = p.getOffset() + incr;
         checkUpdateParams(b, off, len, wp, tailCursor);
         if (len > 0) {
            System.arraycopy(b, off, data, wp, len);
         }
      }
   }

   public synchronized void flushTo(OutputStream os) throws IOException {
      if (os != null) {
         synchronized (os) {
            int wcount = 0;
            while (true) {
               try {
                  // After a partial write, wcount skips what was already sent: if 5 of 20 bytes
                  // went out, the retry sends the last 15 starting 5 bytes further on.
                  os.write(data, headCursor + wcount, availableData - wcount);
               } catch (InterruptedIOException e) {
                  // resume after the bytes already transferred
                  wcount += e.bytesTransferred;
                  continue;
               }
               break;
            }
         }
         // Resetting discards the flushed bytes and invalidates all positions.
         reset();
      }
   }

   public void flushTo(OutputStream os, Connection conn) throws IOException {
      synchronized (os) {
         try {
            // The write-block flags are set just before writing and cleared in finally, so they
            // are true only during the write.
            conn.setstuckInWriteBlock(false);
            conn.setinWriteBlock(true);
            this.flushTo(os);
         } catch (IOException ioex) {
            // A failure during a write timeout is rethrown as SocketWriteTimeOutException with the
            // original as cause; other IOExceptions propagate unchanged.
            if (conn.getwriteTimeoutOccured()) {
               IIOPOutputStream.SocketWriteTimeOutException timeoutException =
                  new IIOPOutputStream.SocketWriteTimeOutException(
                     "Socket write timed out for connection to "
                        + conn.getRemoteHost()
                        + " at port "
                        + conn.getRemotePort());
               timeoutException.initCause(ioex);
               throw timeoutException;
            }
            throw ioex;
         } finally {
            conn.setinWriteBlock(false);
            conn.setstuckInWriteBlock(false);
         }
      }
   }

   public synchronized void flushTo(org.omg.CORBA.portable.OutputStream os) {
      if (os != null) {
         synchronized (os) {
            // Writes the byte count ahead of the bytes.
            os.write_long(availableData);
            os.write_octet_array(data, headCursor, availableData);
         }
         reset();
      }
   }

   public synchronized byte[] toByteArray() {
      byte[] b;
      if (availableData == 0) {
         b = ZERO_BYTE_ARRAY;
      } else {
         b = allocByteArray(availableData);
         System.arraycopy(data, headCursor, b, 0, availableData);
      }
      return b;
   }

   public synchronized byte[] toByteArrayFrom(Position p) {
      byte[] b = null;
      // A null or invalid position yields an empty array rather than an exception.
      if ((p == null) || (!p.isValid(this))) {
         b = ZERO_BYTE_ARRAY;
      } else {
         int off = p.getOffset();
         if (off == tailCursor) {
            b = ZERO_BYTE_ARRAY;
         } else {
            // Copies from the position's offset up to tailCursor; offset 4 with tailCursor 10
            // gives 6 bytes.
            b = allocByteArray(tailCursor - off);
            System.arraycopy(data, off, b, 0, b.length);
         }
      }
      return b;
   }

   public synchronized String toString() {
      // Builds a dump of 16 bytes per line: hex first, then the same bytes as text.
      StringWriter sw = new StringWriter(availableData * 2);
      PrintWriter pw = new PrintWriter(sw);
      int len = 0, extra = 0;
      for (int bytesPrinted = 0, off = headCursor; bytesPrinted < availableData;
         off += len, bytesPrinted += len) {
         // For a short last line, with 20 bytes available, the second pass gets len 4 and extra
         // 12, which is passed to writeHexString along with the bytes.
         if (bytesPrinted + 16 > availableData) {
            len = Math.min(availableData - bytesPrinted, data.length - off);
            if (len == (availableData - bytesPrinted)) {
               extra = 16 - len;
            }
         } else {
            len = 16;
         }
         writeHexString(pw, data, off, len, extra);
         pw.println(new String(data, off, len));
      }

      return sw.toString();
   }

   /**
    * A buffer is equal only to itself.
    */
   public final boolean equals(Object os) {
      return this == os;
   }

   /**
    * Identity hash, matching the identity-only equals.
    */
   public final int hashCode() {
      return System.identityHashCode(this);
   }

   private final byte[] data;
   /**
    * Between calls, headCursor <= tailCursor <= data.length, availableData equals tailCursor -
    * headCursor, and availableSpace equals data.length - tailCursor.
    */
   private int headCursor, tailCursor, availableData, availableSpace;
}
