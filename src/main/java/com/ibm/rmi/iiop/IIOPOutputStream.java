/*
 * Marshals GIOP messages into a CDR buffer and writes them to a connection. sendFragment splits a
 * large message into a first piece followed by GIOP Fragment messages. The stream tracks the
 * current Message, which is replaced by an associated Fragment or CancelRequest message after each
 * send, along with whether the first piece has gone, that piece's type, and the cancel flags.
 * cancelRequest and cancelReply use that state to abandon a message that is only partly sent. A
 * finished message leaves through a writeTo variant. The channel-framework path flushes the buffer
 * into a GIOPMessageContext. The other path sets the message size, optionally dumps a trace, and
 * flushes the buffer to a java.io.OutputStream.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.orb.ORBClientCallLink;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.HollowByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.portable.InputStream;

/**
 * com.ibm.rmi.iiop.IIOPOutputStream is responsible
 * for writing Java types to an output stream in IIOP
 * GIOP format.
 *
 * It takes care of message fragmentation.
 */

public class IIOPOutputStream extends CDROutputStream 
                              implements com.ibm.CORBA.iiop.IIOPOutputStream 
{
    /**
     * Class name passed to Trc.warn when a send fails.
     */
    private static final String CLASS = "IIOPOutputStream";

    protected Connection conn;
    protected Message msg;
    /**
     * Becomes true after the first piece of a fragmented message is sent; every later
     * Connection.sendFragment call receives it, and the cancel methods act only while it is true.
     */
    boolean firstFragSent;
    /**
     * Set only through lastFragSent(); once true, cancelRequest and cancelReply do nothing.
     */
    boolean lastFragSent;
    /**
     * Set after a cancel has been sent, so a second cancel call for the same message is skipped.
     */
    boolean requestCancelled;
    /**
     * Type of the first piece sent, or -1 until sendFragment records it; cancelRequest acts only
     * when it is Request or LocateRequest.
     */
    int firstMsgType = -1;
    OutCallDesc call;
    /**
     * Socket write timeout read from the ORB; zero selects the plain flushTo(os) in writeTo.
     */
    int writeTimeout;
    
    public static class SocketWriteTimeOutException extends IOException {

		public SocketWriteTimeOutException(String message) {
            super(message);
        }
    }
    
    
    /**
     * Each constructor reads the ORB's socket write timeout. The constructors that take a
     * connection pass it through setConnection, so the superclass also receives its connection
     * info.
     */
    public IIOPOutputStream(ORB orb, Connection conn) 
    {
        super(orb);
        writeTimeout =  orb.getSocketWriteTimeout();      
        setConnection(conn);
    }
        
    public IIOPOutputStream(ORB orb, boolean littleEndian)
    {
        super(orb, littleEndian);
        writeTimeout =  orb.getSocketWriteTimeout();
    }
    
    /**
     * The GIOP version is set before the connection, so both are in place before any marshalling.
     */
    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor)
    {
        super(orb);
        writeTimeout =  orb.getSocketWriteTimeout();
        setGIOPVersion(major, minor, false);
        setConnection(conn);
    }

    /**
     * Copies the ORB, GIOP version and connection from an incoming stream.
     */
    public IIOPOutputStream(IIOPInputStream in)
    {
        super(in.orb);
        writeTimeout =  ( (ORB)orb).getSocketWriteTimeout();
        setGIOPVersion(in.getGIOPMajor(), in.getGIOPMinor(), false);
        setConnection(in.getConnection());
    }

        
    public final Connection getConnection() 
    {
        return conn;
    }

    public final void setConnection(Connection c) 
    {
        // Use setConnection rather than assigning conn directly, because setConnectionInfo must
        // see the same connection.
        conn = c;
        setConnectionInfo(c);
    }

    public final com.ibm.CORBA.iiop.Message getMessage()
    {
	return msg;
    }

    public final void setMessage(com.ibm.CORBA.iiop.Message m)
    {
	// Casts to this package's Message, so any other implementation of the interface fails here
	// with ClassCastException.
	msg = (Message)m;
    }

    public void lastFragSent() {
	lastFragSent = true;
    }

    public boolean isFirstFragSent() {
        return firstFragSent;
    }

    public void setCall(OutCallDesc outCall)
    {
        call = outCall;
    }

    
    public OutCallDesc getCall()
    {
        return call;
    }
		

    /**
     * Sends the bytes marshalled so far as one fragment and prepares the stream for the next one.
     * offset accumulates the bytes already sent: for example, a buffer with write offset 1024 adds
     * 1024, or 1008 outside the channel framework.
     */
    protected void sendFragment() 
    {
        offset += byteBuf.getWriteOffset();
        if (!((ORB)orb).useChannelFramework()) {
        	offset -= 16;
        }
        // mark the message as having fragments
        // to follow ...this will later set a bit in the flags byte
        msg.setFragmentToFollow(true);
        Connection c = getConnection();
        // A stream with no connection cannot fragment, so this throws INTERNAL with COMPLETED_NO.
        if (c == null)
        {
            INTERNAL e = new INTERNAL("ClientRequest without connection details",
                                      1229125053, 
                                      CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(4104, this, "sendFragment:188", e);
            throw e;
        }
        else
        {
            try
            {
                // fragment the message
                c.sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
                // Only the first successful send records the message type; every later send passes
                // firstFragSent as true.
                if (!firstFragSent)
                {
                    firstMsgType = msg.getType();
                    firstFragSent = true;
                }
            }
            catch(Exception e)
            {
                if (Trc.enabled())
                    Trc.warn(e, CLASS, "sendFragment:202");
                // These communication errors are rethrown as they are;
                // anything else is wrapped in a MARSHAL.
                if (e instanceof COMM_FAILURE &&
                    ((COMM_FAILURE)e).minor == 1229124368) {
                    handleSendFragmentException((COMM_FAILURE)e, "sendFragment");
                } else if (e instanceof NO_RESPONSE) {
                    handleSendFragmentException((NO_RESPONSE)e, "sendFragment");
                } else {
                    MARSHAL marshalException = new MARSHAL("Error sending fragment",
                                                  1229125820,
                                                  CompletionStatus.COMPLETED_NO);
                    marshalException.initCause(e);
                    handleSendFragmentException(marshalException, "sendFragment");
                }
                byteBuf = HollowByteBuffer.INSTANCE;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112,this, "sendFragment:222",
                                                "reqId "+msg.getRequestId()+
                                                " buffer replaced by a hollow buffer."+
                                                " All data beyond this point will be "+
                                                " discarded.");
            }
        }
        // Reached only when the send succeeded, because handleSendFragmentException always throws.
        // The next piece becomes a Fragment message tied to the same request.
        msg =  msg.createAssociatedMessage((byte)Message.GIOPFragment); // Follow on fragments

        // A GIOP+Fragment message has a new header plus 
        // id of the message it is fragment for.
        if (!((ORB)orb).useChannelFramework()) {
        	// The header is written with chunking turned off.
	        boolean savedStartNewChunk = startNewChunk;
	        startNewChunk = false;
	 
	        msg.write(this);
	        // Restores the caller's chunking state so the body that follows is chunked as before;
	        // the request id is written after the header.
	        startNewChunk = savedStartNewChunk;
	        write_long(msg.getRequestId(), false);
        }
        // Traces the offset at which the next fragment's data will begin.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112,this, "sendFragment:257",
                                         "reqId "+msg.getRequestId()+
                                         " next fragment offset_hex "+
                                         Integer.toHexString(get_offset()));
    }

    /**
     * Sends a CancelRequest for a partly sent message.
     * Only allowed if the previous fragments were a request
     * or locate request message.
     */

    protected void cancelRequest()
    {
        Connection c = getConnection();
        // Unlike sendFragment and cancelReply, a missing connection is only logged here and not
        // thrown.
        if (c == null)
        {
            INTERNAL e = new INTERNAL("ClientRequest without connection details",
                                        1229125054, 
                                        CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(4104, this, "cancelRequest:275", e);
        }
        else if(!(firstFragSent && !lastFragSent && !requestCancelled))
        {
            // nothing in progress to cancel
        }
                                            
        else if(firstMsgType == Message.GIOPRequest || firstMsgType == Message.GIOPLocateRequest)
        {       
            // discard anything already marshalled
            byteBuf.reset();

            // send the cancel request flag
            msg = msg.createAssociatedMessage((byte)Message.GIOPCancelRequest); 
            // Outside the channel framework, the CancelRequest header is written into the buffer
            // that was just reset.
            if (!((ORB)orb).useChannelFramework()) {
	            boolean savedStartNewChunk = startNewChunk;
	            startNewChunk = false;
		 
	            msg.write(this);
		        startNewChunk = savedStartNewChunk;
            }
            
            
            try
            {
                // requestCancelled is set only when the send succeeds; a failure is just traced,
                // so a later call still sees an uncancelled, in-progress message and sends again.
                c.sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
                requestCancelled = true;
            }
            catch(Exception e)
            {
                if (Trc.enabled())
                    Trc.warn(e, CLASS, "cancelRequest:307");
            }
        }
    }

    /**
     * Abandons a partly sent reply. With fragments in progress, it discards the buffer, sends a
     * Fragment message whose body is only the request id, marks the message cancelled and always
     * throws CancelRequestException. Otherwise it returns quietly. A null connection throws
     * INTERNAL.
     */
    protected void cancelReply()
    {
        Connection c = getConnection();
        if (c == null)
        {
            INTERNAL e = new INTERNAL("ClientRequest without connection details",1229125055, CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(4104, this, "cancelReply:325", e);
            throw e;
        }
        else if (firstFragSent && !lastFragSent && !requestCancelled)
        {
            // discard anything already marshalled
            byteBuf.reset();

            // follow-on fragment carrying only the request id
            msg = msg.createAssociatedMessage((byte)Message.GIOPFragment);

            if (!((ORB)orb).useChannelFramework()) {
	            boolean savedStartNewChunk = startNewChunk;
	            startNewChunk = false;
	 
	            msg.write(this);
	            write_long(msg.getRequestId());
		        startNewChunk = savedStartNewChunk;
            } else {
            	write_long(msg.getRequestId());
            }
            try
            {
                c.sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
            }
            catch(Exception e)
            {
                 // A failed send is only logged; the reply is still marked cancelled and the
                 // exception is still thrown.
                 ORBRas.orbTrcLogger.exception(4104, this, "cancelReply:363", e);
            }
            requestCancelled = true;
            throw new CancelRequestException();
        }
    }

    /**
     * Channel-framework write. It flushes the buffer into a message context and hands a client
     * call link the context's request id. It then writes the context without a timeout and finally
     * releases the message's context.
     */
    public void writeTo(CallLink callLink, GIOPConnectionContext gcc) throws IOException 
	{
         GIOPMessageContext msgContext = null;
         try {
         	
	        msgContext = msg.flushToMessageContext(byteBuf);
	        if ( callLink instanceof ORBClientCallLink ) {
	        	( (ORBClientCallLink) callLink ).setRequestId(msgContext.getRequestId());
	        }
         	gcc.writeMessage(callLink, msgContext, -1); // -1: no timeout
         } catch (Exception e) {
           	// A failed write releases the message context too, so its buffers are freed.
           	if (msgContext != null)
           		msgContext.release();
           	throw new IOException(e.toString());
		 }
         	 
	     msg.getMessageContext().release();
         if (conn != null) 
         	conn.updateTimeStamp();
        
    }    
    
    /**
     * Flushes the buffer like writeTo, but with no call link. The caller's callback, async flag
     * and timeout go to the connection context, and this returns the VirtualConnection that
     * writeMessage gives back.
     */
    public VirtualConnection writeAsyncExceptionResponse(GIOPConnectionContext gcc, GIOPWriteCompletedCallback callback,
    		boolean useAsync, int timeout) throws IOException 
    {
    	VirtualConnection vc = null;
    	try {
        	
	        GIOPMessageContext msgContext = msg.flushToMessageContext(byteBuf);
        	
        	vc = gcc.writeMessage(null, msgContext, callback, useAsync, timeout);
    	} catch (Exception e) {
    		throw new IOException(e.getMessage());
		}
    	
         if (conn != null) 
        	 conn.updateTimeStamp();
         
         return vc;
    }
    
    /**
     * The finally block releases the message context even when writeContext throws; the timestamp
     * is updated only after a successful write.
     */
    private void writeTo(OutputStream os, ByteBuffer dstBuffer) throws IOException {
    	try {
     		msg.writeContext(os, dstBuffer);
		} finally {
			msg.getMessageContext().release();
		}

        // only update the timestamp if this stream is associated with a connection
     	if (conn != null)
            conn.updateTimeStamp();
    }
    
    public void writeTo(java.io.OutputStream os) throws java.io.IOException
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100,this, "writeTo:477");
        
        // Channel-framework streams return early, skipping the size update, trace dump and timeout
        // handling below.
        if ( ((ORB)orb).useChannelFramework() ) {
        	writeTo(os, byteBuf);
        	if (ORBRas.isTrcLogging)
        		ORBRas.orbTrcLogger.exit(4100,this, "writeTo:488");	
        	return;
        }
        
        // Before the flush, the header's size is set to the number of bytes written.
        msg.setSize(byteBuf.getWriteOffset());

        if (conn != null) {
	    boolean commTraceEnabled;
		// Uses the ORB's comm-trace switch when orb is this package's ORB; otherwise it falls back
		// to the general trace flag.
		if (orb instanceof ORB)
		    commTraceEnabled=((ORB)orb).CommTraceIsEnabled();
		else
		    commTraceEnabled=ORBRas.isTrcLogging;
		if (commTraceEnabled) {
	            boolean headerPresent = true;
		    int msgType = msg.getType();
		    // Look for request, reply, locate request, locate reply, fragment
                    if (!firstFragSent &&
                           !msg.headerWritten() &&
                           (msgType == Message.GIOPRequest ||
                            msgType == Message.GIOPLocateRequest ||
                            msgType == Message.GIOPReply ||
                            msgType == Message.GIOPLocateReply ||
                            msgType == Message.GIOPFragment)) {
                        headerPresent = false;
                    }

                    byte[] reqMsgArray = getBuffer();

                    Trace.dump(Utility.getMessage("Trace.outGoing"),
                                 headerPresent, true,
                                 reqMsgArray, reqMsgArray.length, 0,
                                 conn.getTransportConnection());

                }
        }

        // A zero timeout flushes straight to the stream. Any other value passes the connection as
        // well, so the flush can apply the timeout.
        if (writeTimeout == 0) {
        	byteBuf.flushTo(os);
        } else {
        	byteBuf.flushTo(os, conn);
        }
        
        if (conn != null)
            conn.updateTimeStamp();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100,this, "writeTo:552");
        
    }
    
    /**
     * Gives a read-back view of what was marshalled: an IIOPInputStream over getBuffer's bytes,
     * with the same byte order and message.
     */
    public org.omg.CORBA.portable.InputStream create_input_stream() {
    byte [] buf = getBuffer();
    return new IIOPInputStream((ORB)orb, buf, buf.length, 
                               littleEndian, msg);
}

        
        /**
         * Traces and then rethrows the given exception, so this method never returns normally.
         */
        void handleSendFragmentException(RuntimeException rtE, String methodName)
        {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4104,this,methodName +":578", "Exception While sending a Fragment "+rtE);
        
                //
                // Throw the exception out to the caller.
                //
                throw rtE;
        }       

}
