package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.Profile;
import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;

/**
 * Base class from which all GIOP messages are derived.
 * <p>
 * Contains data common to all messages and a method to create a
 * specific message subclass from a byte sequence header.
 * <p>
 * It is used directly for messages of type MessageError,
 * CloseConnection, and Fragment.
 */
public class Message implements com.ibm.CORBA.iiop.Message, Externalizable {
    private static final String CLASS = Message.class.getName();
    protected static final boolean debug = false;

    static final int defaultBufferSize = 1024;
    static final int GIOPBigEndian = 0;
    static final int GIOPLittleEndian = 1;
    static final int FragHdrLength = 4;  // length of the fragment header

    /** 
     * String containing "GIOP" in big-endian format.
     */
    static final int GIOPBigMagic = 0x47494f50;

    /** 
     * Magic value accepted for little-endian headers.
     */
    static final int GIOPLittleMagic = 0x504f4947;

    /**
     * Addressing disposition: object key.
     */
    public static final int KeyAddr = 0;

    /**
     * Addressing disposition: profile.
     */
    public static final int ProfileAddr = 1;

    /**
     * Addressing disposition: IOR reference.
     */
    public static final int ReferenceAddr = 2;

    /**
     * The highest GIOP version supported by this Message class
     */
    public static final byte HighestGIOPMajor = 1;
    public static final byte HighestGIOPMinor = 2;

    /** 
     * Number of bytes needed to reach the next multiple of four,
     * indexed by the low two bits of an offset.
     */
    private static final int[] b4Align = {0, 3, 2, 1};

    // These are the bits that mask binary fields in
    // the GIOP header.  Given the stream encoding,
    // byteOrder must be the low order bit.  The
    // remaining 7 bits in the "flags" byte are reserved
    // for future flag bits and fragmentation bits.
    private static final byte BYTE_ORDER_MASK = 0x1;
    /**
     * Bit 1 of the flags byte marks that more fragments follow.
     */
    private static final byte FRAG_MASK = 0x2;
    private static final byte INV_FRAG_MASK = (byte)0xfd;

    private static final byte[] alignContextData = {0x3c, 0x2d, 0x2d, 0x3e}; // "<-->", for align SC
    private static final ServiceContext alignSC = new ServiceContext(1229081864, alignContextData);

    private int magic;

    /**
     * Message byte order.
     */
    private byte byteOrder = GIOPBigEndian;

    /**
     * Protocol specific message flags.
     */
    private byte flags = 0;

    /**
     * Indicates if a data fragment is following.
     */
    private boolean fragToFollow = false;

    /**
     * Indicates the type of request.
     */
    private byte type;

    /**
     * Size of the message.
     */
    private int size = 0;

    /**
     * GIOP major version.
     */
    private final byte GIOPMajor;

    /**
     * GIOP minor version.
     */
    private final byte GIOPMinor;
    private boolean isPreGIOP12;

    /**
     * Saved value of flagsPosition in case we have to procedurally write.
     */
    private transient ByteBuffer.Position flagsPosition = null;
    /**
     * Saved value of typePosition in case we have to procedurally write.
     */
    private transient ByteBuffer.Position typePosition = null;
    /**
     * Saved value of sizePosition in case we have to procedurally write.
     */
    private transient ByteBuffer.Position sizePosition = null;

    private transient CDROutputStream cdrOutputStream = null;

    /**
     * Relative absolute (meaning the byte buffer equivalent of the Java stream)
     * offset of first byte of the body.
     */
    protected int bodyOffset;

    protected transient GIOPMessageContext msgContext = null;

    private boolean hdrWritten = false;

    protected int requestId;

    /**
     * Message constructor that takes the GIOP version of the message.
     * @param GIOPMajor - <code>byte</code> value representing
     *    the major GIOP message version.
     * @param GIOPMinor - <code>byte</code> value representing
     *    the minor GIOP message version.
     */
    public Message(byte GIOPMajor, byte GIOPMinor) {
        this.GIOPMajor = GIOPMajor;
        this.GIOPMinor = GIOPMinor;
        // Versions 1.0 and 1.1 count as pre-1.2.
        isPreGIOP12 = GIOPMajor == 1 && GIOPMinor <= 1;
    }

    /**
     * Externalizable needs this public no-argument constructor. It fixes the version at 1.2 and
     * leaves isPreGIOP12 false until readExternal sets it.
     */
    public Message() {
        GIOPMajor = HighestGIOPMajor;
        GIOPMinor = HighestGIOPMinor;
    }

    public boolean preGIOP12() {
        return isPreGIOP12;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * Get the type of message which can be <code>Request</code>,
     * <code>LocateRequest</code>, <code>Reply</code>, 
     * <code>LocateReply</code>, <code>CancelRequest</code>,
     * <code>CloseConnection</code>, <code>MessageError</code>,
     * or <code>Fragment</code>.
     * @return The message type.
     */
    public final int getType() {
        return type;
    }

    /**
     * Sets the type of message which can be <code>Request</code>,
     * <code>LocateRequest</code>, <code>Reply</code>, 
     * <code>LocateReply</code>, <code>CancelRequest</code>,
     * <code>CloseConnection</code>, <code>MessageError</code>,
     * or <code>Fragment</code>.
     * @param type The message type.
     */
    void setType(int type) {
        // remember, type is one byte (octet)
        this.type = (byte)type;
        // If the header has already been written, the new type is also written back into its
        // octet.
        if (typePosition != null) {
            this.cdrOutputStream.write_octet(this.type, typePosition);
        }
    }

    /**
     * Set the flag to indicate that the
     * header has been fully written to
     * the buffer.
     * 
     * @param flag
     */
    protected void setHeaderWritten(boolean flag) {
        hdrWritten = flag;
    }

    /**
     * Check if header has been written.
     * 
     * @return boolean - Value of hdrWritten
     */
    protected boolean headerWritten() {
        return hdrWritten;
    }

    /**
     * Return the message size in bytes.
     * @return The message size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Check if a message fragment is following.
     * @return Fragment to follow.
     */
    public boolean isFragmentToFollow() {
        return fragToFollow;
    }

    /**
     * Check byte order.
     * @return Little endian.
     */
    public boolean isLittleEndian() {
        return (byteOrder == GIOPLittleEndian);
    }

    byte getByteOrder() {
        return byteOrder;
    }

    /**
     * Gets the major GIOP version of this message.
     * @return The major GIOP version.
     */
    public byte getGIOPMajor() {
        return GIOPMajor;
    }

    /**
     * Gets the minor GIOP version of this message.
     * @return The minor GIOP version.
     */
    public byte getGIOPMinor() {
        return GIOPMinor;
    }

    /**
     * Set message size by subtracting the 12 byte header size from
     * the total length.
     * @param totalLength Full length of the message.
     */
    void setSize(int totalLength) {
        // This stores the body length: a total length of 76 gives size 64.
        size = totalLength - 12;
        // If the header has already been written, the body size is also written into its saved
        // size slot.
        if (sizePosition != null) {
            this.cdrOutputStream.write_long(size, sizePosition);
            this.cdrOutputStream.clearPaddingPending();
        }
    }

    /**
     * Sets whether the next part of the message is
     * a fragment or not.
     * @param fragToFollow True means a fragment will follow.
     */
    void setFragmentToFollow(boolean fragToFollow) {
        this.fragToFollow = fragToFollow;
        if (fragToFollow) {
            this.flags |= FRAG_MASK;
        } else {
            // INV_FRAG_MASK is the complement of FRAG_MASK, so only bit 1 is cleared and the
            // byte-order bit is kept.
            this.flags &= INV_FRAG_MASK;
        }
        // If the header has already been written, the changed flags byte is also written back into
        // it.
        if (flagsPosition != null) {
            this.cdrOutputStream.write_octet(this.flags, flagsPosition);
        }
    }

    /**
     * Sets the data structure members of this Message.
     * 
     * @param magic Magic value from the message header.
     * @param flags Byte containing the flags.
     * @param type The message type.
     * @param size Total message size.
     * @param requestId The request id.
     */
    private void initializeData(int magic, byte flags, byte type, int size, int requestId) {
        this.magic = magic;
        this.flags = flags;

        this.byteOrder = (byte)(flags & BYTE_ORDER_MASK);
        this.fragToFollow = (flags & FRAG_MASK) == FRAG_MASK;
        this.type = type;

        this.size = size;
        this.requestId = requestId;
    }

    /**
     * Factory method to create a Message subclass implementation at its
     * least derived implementation type (Request, Reply, ...).
     */
    static Message createMessage(byte major, byte minor, byte type) {
        Message result = null;
        switch (type) {
        case Message.GIOPRequest:
            result = new RequestMessage(major, minor);
            break;
        case Message.GIOPReply:
            result = new ReplyMessage(major, minor);
            break;
        case Message.GIOPCancelRequest:
            result = new CancelRequestMessage(major, minor);
            break;
        case Message.GIOPLocateRequest:
            result = new LocateRequestMessage(major, minor);
            break;
        case Message.GIOPLocateReply:
            result = new LocateReplyMessage(major, minor);
            break;
        case Message.GIOPCloseConnection:
        case Message.GIOPMessageError:
        case Message.GIOPFragment:
            result = new Message(major, minor);
            break;
        default:
            throw new IllegalArgumentException("Bad message type: " + type);
        }
        return result;
    }

    /**
     * Create a new Message of the given type carrying the current request id.
     * A Fragment message asked for another Fragment is reused.
     */
    Message createAssociatedMessage(byte type) {
        Message result = null;
        // A Fragment that asks for another Fragment returns itself with its stream and header
        // positions cleared, so the next writeHeader builds a fresh stream instead of patching the
        // old header.
        if (this.type == Message.GIOPFragment && type == Message.GIOPFragment) {
            resetPositions();
            result = this;
        } else {
            result = createMessage(this.GIOPMajor, this.GIOPMinor, type);
            // The new message inherits magic, flags (and with them the byte order) and the request
            // id, and starts with size 0.
            result.initializeData(magic, flags, type, 0, requestId);
        }
        // This always clears the fragment bit. Because the positions are null on both paths, only
        // the field changes and nothing is written to a stream.
        result.setFragmentToFollow(false);
        return result;
    }

    /**
     * Check if a message is GIOP or not and determine
     * if in big or little endian format.
     * @param bb Byte sequence array with message header bytes.
     * @param offset Starting offset of the header within the array.
     * @return One of <code>GIOPBigMagic</code> or
     * <code>GIOPLittleMagic</code>.
     */
    public static int discriminate(byte[] bb, int offset) throws GIOPVersionException {
        // The four bytes are combined in big-endian order, so a little-endian header yields
        // GIOPLittleMagic, the byte-reversed form of GIOPBigMagic.
        int endian = ((bb[offset + 0] << 24) & 0xff000000)
            | ((bb[offset + 1] << 16) & 0x00ff0000)
            | ((bb[offset + 2] << 8) & 0x0000ff00)
            | ((bb[offset + 3] << 0) & 0x000000ff);

        switch (endian) {
        case Message.GIOPBigMagic:
        case Message.GIOPLittleMagic:
            break; // continue parsing
        default:
            // Any other value is reported in hexadecimal as a GIOPVersionException.
            throw new GIOPVersionException("0x" + Integer.toHexString(endian));
        }
        return endian;
    }

    /**
     * Create a <code>Message</code> instance by parsing the
     * byte sequence parameter.
     * @param bb A <code>byte[]</code> containing header bytes.
     * @param offset Starting offset within byte[] for this message.
     * @return A concrete instance of <code>Message</code>.
     * @exception IOException I/O error.
     * @exception SystemException A subclass of SystemException.
     */
    public static Message createMessage(byte[] bb, int offset) throws SystemException, IOException, GIOPVersionException {
        Message msg = null;

        // Do some simple verifying before we return the message
        if (bb.length < 12){
            throw new GIOPVersionException(
                "0x" + Utility.bytesToHexString(bb));
        }

        // The type byte is read before the magic check, but it is only used once discriminate has
        // accepted the magic.
        int msgtp = bb[offset + 7];

        int magic = discriminate(bb, offset); // do the check
        byte major = bb[offset + 4];
        byte minor = bb[offset + 5];

        // Reject versions greater than what we support.
        if (major != HighestGIOPMajor || (major == HighestGIOPMajor && minor > HighestGIOPMinor)) {
            throw new GIOPVersionException("" + major + "." + minor);
        }

        // Everything looks ok, create the correct message type.
        try {
            // An unknown type byte surfaces as INTERNAL with COMPLETED_NO rather than as
            // IllegalArgumentException.
            msg = Message.createMessage(major, minor, (byte)msgtp);
        } catch (IllegalArgumentException iex) {
            throw new INTERNAL("Bad GIOP request:" + msgtp, 
                                                     1229125003,
                                                     CompletionStatus.COMPLETED_NO);
        }

        byte flags = bb[offset + 6];

        int len0 = 0, len1 = 0, len2 = 0, len3 = 0;

        // Get the number of bytes left in this message
        if ((flags & BYTE_ORDER_MASK) == GIOPBigEndian) { // payload is big endian
            len0 = (bb[offset + 8] << 24) & 0xff000000;
            len1 = (bb[offset + 9] << 16) & 0x00ff0000;
            len2 = (bb[offset + 10] << 8) & 0x0000ff00;
            len3 = (bb[offset + 11] << 0) & 0x000000ff;
        } else { // payload is little endian
            len0 = (bb[offset + 11] << 24) & 0xff000000;
            len1 = (bb[offset + 10] << 16) & 0x00ff0000;
            len2 = (bb[offset + 9] << 8) & 0x0000ff00;
            len3 = (bb[offset + 8] << 0) & 0x000000ff;
        }

        // Each byte was shifted and then masked, so a byte with its top bit set cannot sign-extend
        // into the higher bytes; for instance (byte)0xC8 << 8 gives 0xFFFFC800 before the mask and
        // 0x0000C800 after it.
        int msgLength = len0 | len1 | len2 | len3; // remember two's complement
        
        // Add the header length to the message body length to calculate total length
        msgLength += 12;

        // Finally, initialize msg
        msg.initializeData(magic, flags, (byte)msgtp, msgLength, 0);

        return msg;
    }

    /**
     * Reads as many bytes as needed to fill the buffer.
     */
    public static void readFully(InputStream is, byte[] buffer, int offset, int readCount) throws IOException {
        int done = 0;

        while (done < readCount) {
            int count;

            // A failing read is retried: the sixth consecutive IOException is rethrown. After a
            // successful read, count holds the bytes read rather than the retry tally.
            for (count = 0;;) {
                try {
                    count = is.read(buffer, offset + done, readCount - done);
                    break;
                } catch (IOException e) {
                    if (count++ < 5) {
                        continue;
                    }
                    
                    throw e;
                }
            }

            // A negative count means the stream ended before readCount bytes arrived.
            if (count < 0) {
                throw new IOException();
            }

            done += count;
        }
    }

    public ByteBuffer writeHeader(boolean writeRequestId, boolean onBoundary) {
        if (cdrOutputStream == null) {
            // The first call creates the stream inside doPrivileged. Later calls reuse the bound
            // stream after releasing its buffer, so write() sees the same stream and does not
            // throw.
            cdrOutputStream = (CDROutputStream)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {

                    return new CDROutputStream();
                }
            });
        } else {
            cdrOutputStream.releaseBuffer();
        }
        write(cdrOutputStream);
        if (writeRequestId) {
            cdrOutputStream.write_long(requestId, false);
        }
        if (onBoundary) {
            cdrOutputStream.checkPadding();
        }

        return getByteBuffer();
    }

    /**
     * Writes the header only.
     *
     * @param cos output stream
     * @exception SystemException if fails
     */
    public void write(CDROutputStream cos) throws SystemException {
        // Only one CDROutputStream may be bound to a message. A second, different stream raises
        // IllegalStateException until resetPositions clears the binding.
        if (cdrOutputStream != cos) {
            if (cdrOutputStream != null) {
                throw new IllegalStateException("CDROutputStream already set for message");
            }
            cdrOutputStream = cos;
        }
        
        // The magic is always written as GIOPBigMagic whatever the byte-order flag says. The
        // header is 4 magic, 1 major, 1 minor, 1 flags, 1 type and 4 size bytes, 12 in all, which
        // is where the 12 in setSize and createMessage comes from.
        cos.write_long(GIOPBigMagic);
        cos.write_octet(GIOPMajor);
        cos.write_octet(GIOPMinor);
        // The flags, type and size positions are kept so that setFragmentToFollow, setType and
        // setSize can patch the header after later data has been written.
        flagsPosition = cos.write_octet(flags, true);
        typePosition = cos.write_octet(type, true);
        sizePosition = cos.write_long(size, false, true);
    }

    /**
     * Reading the header from an input stream is not supported;
     * this method does nothing.
     *
     * @param in input stream
     * @exception SystemException if problems during read.
     */
    public void read(org.omg.CORBA.portable.InputStream in) throws SystemException {
    }

    public String getTypeName() {
        String name;
        switch (type) {
        case GIOPRequest:
            name = "GIOPRequest";
            break;
        case GIOPReply:
            name = "GIOPReply";
            break;
        case GIOPCancelRequest:
            name = "GIOPCancelRequest";
            break;
        case GIOPLocateRequest:
            name = "GIOPLocateRequest";
            break;
        case GIOPLocateReply:
            name = "GIOPLocateReply";
            break;
        case GIOPCloseConnection:
            name = "GIOPCloseConnection";
            break;
        case GIOPMessageError:
            name = "GIOPMessageError";
            break;
        case GIOPFragment:
            name = "GIOPFragment";
            break;
        default:
            name = "UNKNOWN MESSAGE TYPE";
            break;
        }

        return name;
    }

    /**
     * After this, getWriteOffset and getByteBuffer cannot be used until the header is written
     * again.
     */
    void resetPositions() {
        sizePosition = null;
        typePosition = null;
        flagsPosition = null;
        cdrOutputStream = null;
    }

    /** 
     * This is not part of the normal Message interface.  Since
     * all of the IIOP messages share the same header, the creation
     * of the IIOPInputStream may be shared, and is therefore implemented here.
     */
    public IIOPInputStream getStreamObject(ORB orb, Connection connection, byte[] data, int bodyOffset) throws Exception {
        // The body offset is stored first so that createMessageContext, which reads getBodyOffset,
        // sees it.
        this.bodyOffset = bodyOffset;
        return new IIOPInputStream(connection, data, this, 0, bodyOffset);
    }

    /**
     * Traces outgoing messages if comm tracing is enabled. 
     * 
     * @param orb - the ORB whose trace setting is checked
     * @param messages - Array of WsByteBuffer containing the message
     * @param tc - the connection the message is sent on
     */
    public void dumpMessageIfTracing(ORB orb, WsByteBuffer[] messages, TransportConnection tc) {
        if (orb.CommTraceIsEnabled()) {
            boolean sent = true;
            int messageType = getType();

            // Until setHeaderWritten(true) is called, messages of these types are traced as not
            // yet sent. All other types are traced as sent.
            if (!headerWritten() && (messageType == Message.GIOPRequest || messageType == Message.GIOPLocateRequest
                    || messageType == Message.GIOPReply || messageType == Message.GIOPLocateReply
                    || messageType == Message.GIOPFragment)) {
                sent = false;
            }
            
            byte[] message = WsByteBufferUtils.asByteArray(messages);
            
            
            Trace.dump(com.ibm.rmi.ras.Utility.getMessage("Trace.outGoing"), sent, true, message, message.length, 0, tc);
        }
    }

    public GIOPMessageContext createMessageContext(byte[] data) throws Exception {
        // The body offset must already be set by getStreamObject or setBodyOffset.
        msgContext = new GIOPMessageContextBase(this, data, getBodyOffset());
        return msgContext;
    }

    public GIOPMessageContext getMessageContext() {
        return msgContext;
    }

    public GIOPMessageContext flushToMessageContext(ByteBuffer byteBuffer) throws Exception {
        msgContext = new GIOPMessageContextBase(this, byteBuffer);
        return msgContext;
    }

    public void writeContext(OutputStream os, ByteBuffer byteBuffer) throws IOException {
        try {
            msgContext = new GIOPMessageContextBase(this, byteBuffer);
            ((GIOPMessageContextBase)msgContext).write(os, 0);
        } catch (Exception ex) {
            // Any failure while building or writing the context is reported as an IOException
            // carrying only its text.
            throw new IOException(ex.toString());
        }
    }

    //------------------------------------------------------------------------
    // Methods to get/set the bodyOffset
    //------------------------------------------------------------------------

    /**
     * Relative absolute (meaning the byte buffer equivalent of the
     * Java stream; not necessarily the same as the position in the
     * containing Connection's buffer) offset of first byte of the body.
     * 
     * @return the body offset
     */
    public int getBodyOffset() {
        return bodyOffset;
    }

    /**
     * Relative absolute (meaning the byte buffer equivalent of the
     * Java stream; not necessarily the same as the position in the
     * containing Connection's buffer) offset of first byte of the body.
     * 
     * @param bodyOffset
     */
    public void setBodyOffset(int bodyOffset) {
        this.bodyOffset = bodyOffset;
    }

    /**
     * Returns the current 0-based index of the CDROutputStream used to create
     * the message.
     */
    public int getWriteOffset() {
        // This requires a bound stream from write or writeHeader; after resetPositions the stream
        // is null.
        return cdrOutputStream.get_offset();
    }

    /**
     * Returns the ByteBuffer used to create the message.
     */
    public ByteBuffer getByteBuffer() {
        // The same precondition as getWriteOffset applies.
        return cdrOutputStream.getByteBuffer();
    }

    //------------------------------------------------------------------------
    // Externalizable implementation for RMI-IIOP.
    //------------------------------------------------------------------------

    public void writeExternal(ObjectOutput stream) throws IOException {
        // Only these three fields are serialized. GIOPMajor and GIOPMinor are final, so a
        // deserialized message always reports 1.2 even when isPreGIOP12 is restored as true.
        stream.writeBoolean(isPreGIOP12);
        stream.writeInt(requestId);
        stream.writeInt(bodyOffset);
    }

    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
        isPreGIOP12 = stream.readBoolean();
        requestId = stream.readInt();
        bodyOffset = stream.readInt();
    }

    /**
     * Write a IOR over the wire.
     * 
     * @param stream the stream that gets written out.
     * @param ior the ior to be written.
     */
    protected static void writeIOR(ObjectOutput stream, IOR ior) throws IOException {
        // A null IOR is written as a null object, and readIOR turns it back into null.
        if (ior == null) {
            stream.writeObject(null);
        } else {
            stream.writeObject(ior.stringify());
        }
    }

    /**
     * Reads an IOR from over the wire.
     */
    protected static IOR readIOR(ObjectInput stream) throws IOException, ClassNotFoundException {
        // Read the embedded stringified IOR
        String strIOR = (String)stream.readObject();
        if (strIOR == null) {
            return null;
        } else {
            // Rebuilding an IOR needs the ORB from GIOPChannelHelper. Without it the failure is
            // recorded through ffdc and surfaces as an IOException.
            com.ibm.CORBA.iiop.ORB orb = GIOPChannelHelper.getOrb();
            if (orb == null) {
                Trc.ffdc("No ORB available from GIOPChannelHelper: cannot reconstruct IOR object.", CLASS, "readIOR:799");
                throw new IOException("No ORB available from GIOPChannelHelper: cannot reconstruct IOR object.");
            } else {
                return new com.ibm.rmi.IOR(orb, strIOR);
            }
        }
    }

    protected static void writeProfile(ObjectOutput stream, Profile profile) throws IOException {
        // The host, port and object key order must match the reads in readProfile.
        stream.writeObject(profile.getHost());
        stream.writeInt(profile.getPort());
        stream.writeObject(profile.getObjectKeyObject());
    }

    /**
     * Generate the appropriate profile and object key given a stream.
     */
    protected static Profile readProfile(ObjectInput stream) throws IOException, ClassNotFoundException {
        String host = (String)stream.readObject();
        int port = stream.readInt();
        ObjectKey objKey = (ObjectKey) stream.readObject();
        // As in readIOR, a missing ORB causes an IOException, and the host, port and key already
        // read are discarded.
        com.ibm.CORBA.iiop.ORB orb = GIOPChannelHelper.getOrb();
        if (orb == null) {
            Trc.ffdc("No ORB available from GIOPChannelHelper: cannot reconstruct Profile object", CLASS, "readProfile:848");
            throw new IOException("No ORB available from GIOPChannelHelper: cannot reconstruct Profile object");
        } else {
            return new Profile(orb, host, port, objKey);
        }
    }

    //-----------------------------------------------------------------

    /** 
     * Writes the alignment service context, then writes the given
     * alignment value at the given position.
     */
    protected void addAlignmentContext(CDROutputStream out, int alignment, ByteBuffer.Position pos) {
        // The alignment value is patched into pos, which must be a slot already reserved earlier
        // in the same stream.
        alignSC.write(out);
        out.write_long(alignment, pos);
    }

    protected int alignToWordBoundary(int src) {
        // The offset is rounded up to a multiple of four: 13 has low bits 1 and becomes 16, while
        // 16 stays 16.
        return src + b4Align[src & 3];
    }
}
