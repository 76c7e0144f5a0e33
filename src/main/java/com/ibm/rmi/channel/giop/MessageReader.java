/*
 * Reassembles GIOP messages from the TCP byte stream of one connection and passes each complete
 * message on for routing. Reads go through retrieveData, which either finishes at once or leaves
 * the work to the complete and error callbacks. Either way, grabNewBuffers appends the filled
 * buffers to the buffers queue and adds their size to bytesAvailable. The startReading loop then
 * drains that queue one message at a time through getJustOneMessage, the plugin's
 * processIncomingMsg and dealWithMessage. Each message is split off using the size in its header,
 * so bytes beyond it stay queued for the next pass. Depending on the plugin's scheduling policy,
 * dealWithMessage may hand further reading to a pool thread that runs this object, after which the
 * current thread stops reading.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.ORB;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.MessageErrorMessage;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import org.omg.CORBA.SystemException;

/**
 * Acts as the TCP read callback (complete and error), as the handler that votes on early dispatch,
 * and as the Runnable that pool threads run to carry on reading. One instance holds the queued
 * buffers and byte count for its GIOPConnection.
 */
public class MessageReader extends GIOPReadContext implements NextMessageHandler, Runnable {
    private static final String CLASS = MessageReader.class.getName();

    /**
     * The fixed GIOP header length. getJustOneMessage peeks this many bytes to learn the body
     * size, and the whole message length is this value plus that size.
     */
    private static final int GIOP_HDR_LEN = 12;

    private static WsByteBufferPoolManager bBPoolManager = WsByteBufferPoolManagerImpl.getRef();
    /**
     * Shared zero-length array that becomes the value of buffers when a message takes every queued
     * buffer. EMPTY_SPARES holds it at index 0, so spareBufferArrays starts with only a
     * zero-length entry.
     */
    private static WsByteBuffer[] EMPTY = new WsByteBuffer[0];
    private static WsByteBuffer[][] EMPTY_SPARES = {
        EMPTY
    };

    private VirtualConnection virtualConnection;
    private TCPReadRequestContext tcpContext;
    private ThreadPool threadPool;
    private GIOPChannelConfig giopConfig;
    private String threadPoolName;
    private final GIOPChannelPlugin giopPlugin;
    private final GIOPConnection giopConn;
    private ORB orb;

    /**
     * Scratch space reused each time getJustOneMessage peeks a header. dealWithMessage is static,
     * so it allocates its own.
     */
    private final byte[] giopHeaderBytes = new byte[GIOP_HDR_LEN];

    /**
     * Spare arrays indexed by their length. reclaimBufferArray stores only arrays whose length is
     * at most maxBufferCount, which starts at 0, so only zero-length arrays are kept until
     * growSpareBuffers enlarges the table.
     */
    private WsByteBuffer[][] spareBufferArrays = EMPTY_SPARES;
    private int maxBufferCount =  spareBufferArrays.length -1;
    /**
     * Queued buffers, already flipped for reading, in stream order. bytesAvailable is the sum of
     * their remaining bytes and must be updated whenever this array changes.
     */
    private WsByteBuffer[] buffers = spareBufferArrays[0];
    private int bytesAvailable;
    /**
     * Chooses whether a routed message goes to routeIncomingRequest or routeIncomingReply, and how
     * a failed context is reported back.
     */
    private final boolean isServer;

    private final com.ibm.CORBA.transport.TransportConnection transport;

    MessageReader(VirtualConnection virtualConnection,
                  com.ibm.CORBA.transport.TransportConnection transport,
                  TCPReadRequestContext tcpContext,
                  GIOPConnection giopConn,
                  GIOPChannelConfig giopConfig,
                  GIOPChannelPlugin giopPlugin,
                  String threadPoolName,
                  boolean isServer) {
        this.virtualConnection = virtualConnection;
        this.transport = transport;
        this.tcpContext = tcpContext;
        this.giopConn = giopConn;
        this.giopConfig = giopConfig;
        this.threadPoolName = threadPoolName;
        this.giopPlugin = giopPlugin;
        this.isServer = isServer;
    }

//////////////////////////////////////////////////
//
// Read methods
//
//////////////////////////////////////////////////

    public void complete(VirtualConnection virtualConnection, TCPReadRequestContext readContext) {
        if (Trc.enabled()) {
            Trc.begin(CLASS, "complete:176");
        }

        // Called when a queued read finishes. The read is marked done, then the filled buffers are
        // appended so that the resumed loop sees them in buffers and bytesAvailable.
        postRead();

        grabNewBuffers();

        try {
            startReading();
        } catch (Exception exc) {
            if (Trc.enabled()) {
                Trc.warn(exc, CLASS, "complete:189");
            }

            // Any failure while draining releases the TCP context's buffers and closes the
            // connection; the exception is not passed back to the channel.
            handleReadError(exc);
        }

        if (Trc.enabled()) {
            Trc.complete(CLASS, "complete:194");
        }
    }

    /**
     * @return boolean true if another reading operation should be started
     */

    private boolean readGIOPMessage() throws Exception {
        if (Trc.enabled()) {
            Trc.begin(CLASS, "readGIOPMessage:200");
        }

        // Stays true unless a routed message makes dealWithMessage return false. A partial
        // message, a close request or a pool thread reading ahead each end the loop instead.
        boolean readRequired = true;

        try{
            WsByteBuffer[] buffers = getJustOneMessage();

            if (buffers == null) { //case where there are not enough bytes to read.
                if (Trc.enabled()) {
                    Trc.complete("waiting for partial message, readRequired=" + false, CLASS, "readGIOPMessage:208");
                }
                // False stops the startReading loop. retrieveData has already queued a read, and
                // its complete callback restarts the loop.
                return false;
            }

            if (Trc.enabled()) {
                Trc.info("Got whole message ", Trc.array(buffers), " : ", Trc.hex(buffers), CLASS, "readGIOPMessage:213");
            }
    
            WsByteBuffer[] pgiopMessageBuffers = null;
    
            try {
                // The plugin may return the same array, a different one, or null when nothing is
                // left to route. Non-null buffers are released after dealWithMessage returns.
                pgiopMessageBuffers = giopPlugin.processIncomingMsg(giopConn, buffers);
            }
            catch (CloseConnectionMessageException ccme) {
                // A close message marks and closes the connection, and returning false ends
                // reading.
                giopConn.markCloseConnection(ccme);
                giopConn.closeConnection(ccme);

                if (Trc.enabled()) {
                    Trc.complete("Received GIOPCloseConnection", " - closing down connection", CLASS, "readGIOPMessage:224");
                }

                return false;
            }

            if (pgiopMessageBuffers == buffers) {
                if (Trc.enabled()) {
                    Trc.info("Plugin returned same array.", CLASS, "readGIOPMessage:231");
                }
            } else if (Trc.enabled()) {
                Trc.info("Plugin returned different array ", Trc.array(pgiopMessageBuffers), " : ", Trc.hex(pgiopMessageBuffers), CLASS, "readGIOPMessage:237");
            }
    
            if (pgiopMessageBuffers != null) {
                readRequired = dealWithMessage(
                        pgiopMessageBuffers, giopConn, transport, giopPlugin, this, getOrb(), isServer);

                releaseBufferArray(pgiopMessageBuffers);
            } else {
                if (Trc.enabled()) {
                    Trc.info("Nothing to do for this message", CLASS, "readGIOPMessage:248");
                }
            }
    
            if (Trc.enabled()) {
                Trc.complete("readRequired=", Trc.str(readRequired), CLASS, "readGIOPMessage:254");
            }
    
            return readRequired;
        }catch(GIOPVersionException ge){
            // A GIOPVersionException is answered with a MessageError message before it is
            // rethrown, so the peer is told before the caller's handleReadError closes the
            // connection.
            Trc.ffdc(ge, CLASS, "readGIOPMessage:256");
            sendGIOPExceptionMessage(ge);
            throw ge;
        }
    }

    /**
     *
     * @param buffer the byte buffer array containing a whole message
     * @param connection the thing that can send responses back
     * @return if we want to come around for more outcalls
     * @throws Exception
     */

    private static boolean dealWithMessage(WsByteBuffer[] buffer,
                                           GIOPConnection connection,
                                           TransportConnection transportConn,
                                           GIOPChannelPlugin messageProcessor,
                                           NextMessageHandler messageHandler,
                                           ORB orb,
                                           boolean server) throws Exception {
        if (Trc.enabled()) {
            Trc.begin(CLASS, "dealWithMessage:270");
        }

        // Vote on whether to process the next message before we have an understanding of the current message
        int numberOfStages = messageProcessor.getGiopReadSchedulingPolicy() == GIOPReadSchedulingPolicy.LATE ? Integer.MAX_VALUE : 0;

        // --- EARLY ---
        // Initial voting phase: vote on whether to process the next message without knowing anything about the current message
        int votes = numberOfStages - 1;

        // With the LATE policy, votes starts at Integer.MAX_VALUE - 1 and never reaches 0 in the
        // two later phases, so nothing is dispatched early and the result is true. Otherwise votes
        // is -1 and handleNextMessageEarly is asked at once. A -1 answer (pool thread started)
        // makes both later checks miss and gives a final votes of -3, so the result is false. A 0
        // answer (dispatch failed) matches the next check, which asks again.
        if (0 == numberOfStages) {
            votes = messageHandler.handleNextMessageEarly();
	}

        // --- READ GIOP HEADERS ---

        byte[] giopHeaderAndServiceContextsBytes = new byte[GIOP_HDR_LEN];
        // Stays null until peekGIOPHeader succeeds; the client error path checks it before reading
        // a request id.
        Message giopMessage = null;

        try{
            // assert the magic number is OK and find out the message size
            giopMessage = peekGIOPHeader(buffer, giopHeaderAndServiceContextsBytes);
        }
        catch (GIOPVersionException ge) {
            throw ge;
        }
        catch (IOException ioe) {
            throw ioe;
        }

        // create our input stream so we can read in the rest of the header bytes
        IIOPInputStream in = new IIOPInputStream(orb);

        // Copies the whole message, header included, into one array for the input stream. The
        // bytes returned by readWholeHeader become the input to createMessageContext.
        byte[] messageBytes = WsByteBufferUtils.asByteArray(buffer);

        if (Trc.enabled()) {
            Trc.info("Reading in header", Trc.str(messageBytes.length), CLASS, "dealWithMessage:296");
        }

        byte[] inServiceContextsBytes =
            in.readWholeHeader(giopMessage, messageBytes, transportConn);

        // --- READ SERVICE CONTEXTS ---

        // Voting phase 1
        if (0 == votes--) {
            votes = messageHandler.handleNextMessageEarly();
	}

        // success records whether the context was built and routed without an exception; the
        // message is activated below only in that case.
        GIOPMessageContext context = null;
        boolean success = true;
        GIOPMessageContext routedContext = null;

        try{
            context = giopMessage.createMessageContext(inServiceContextsBytes);

            try {
                if (context.getServiceContexts() != null) {
                    // Service contexts are consumed into the connection only when present, and a
                    // missing sending context is filled in from the connection's code base bytes.
                    connection.consumeServiceContexts(context);
                }
    
                if (context.getSendingContextBytes() == null) {
                    ((GIOPMessageContextBase)context).setSendingContextBytes(connection.getCodeBaseRefBytes());
                }
            }
            catch (UnsupportedOperationException uoe) {
                // AlternateIIOP messages don't need this stuff
            }

            // --- ROUTE THE CONTEXT ---
            routedContext = messageProcessor.processIncomingContext(connection, context);
        } catch (Exception e) {
            success = false;

            // Report the failure back to the other side. Without a message context no exception
            // response can be built, so the read error closes the connection with this cause.
            if (server) {
                if (context == null) {
                    throw e;
                }
                // On the server, an exception reply goes out only for messages that expect a
                // response. Either way the exception is not rethrown, and the votes still decide
                // whether reading continues.
                if (context.isResponseExpected()) {
                    connection.sendExceptionResponse(e, context, -1);
                }
            } else {
                if (giopMessage != null) {
                    // On the client, the failure is handed to the plugin together with the reply's
                    // request id.
                    messageProcessor.routeErrorResponse(connection, giopMessage.getRequestId(), e);
                }
            }
        }

        // Voting phase 2
        if (0 == votes--) {
            votes = messageHandler.handleNextMessageEarly();
	}

        // --- ACTIVATE THE MESSAGE ---
        if (success && routedContext != null) {
            if (server) {
                messageProcessor.routeIncomingRequest(connection, routedContext);
            } else {
                messageProcessor.routeIncomingReply(connection, routedContext);
            }
        }

        // True asks the caller to read the next message on this thread; negative votes mean a pool
        // thread has taken over reading.
        boolean readRequired = votes >= 0;

        if (Trc.enabled()) {
            Trc.complete("readRequired=", Trc.str(readRequired), CLASS, "dealWithMessage:354");
        }

        return readRequired;
    }

    //////////////////////////////////////////////////
    //
    // NextMessageHandler implementation
    //
    ////////////////////////////////////////////////// 

    public int handleNextMessageEarly() {
        // Returns -1 when pool.execute(this) returns 0, which makes the caller stop reading.
        // Returns 0 when execute returns anything else or the pool cannot be obtained, so the
        // current thread keeps reading.
        int result = 0;

        if (Trc.enabled()) {
            Trc.begin(CLASS, "handleNextMessageEarly:379");
        }

        try {
            ThreadPool pool = getThreadPool();

            if (pool.execute(this) == 0) {
                result = -1;

                if (Trc.enabled()) {
                    Trc.complete(CLASS, "handleNextMessageEarly:385");
                }
            } else if (Trc.enabled()) {
                Trc.fail("Thread dispatch failed", CLASS, "handleNextMessageEarly:389");
            }
        }
        catch (ChannelException ce) {
            if (Trc.enabled()) {
                Trc.fail(ce, CLASS, "handleNextMessageEarly:393");
            }
        }

        return result;
    }
    
    //////////////////////////////////////////////////
    //
    // Implementation
    //
    //////////////////////////////////////////////////   

    /**
     *
     * @return WsByteBuffer[] of buffers that only contain this message, or null if the message is not complete yet.
     */

    private WsByteBuffer[] getJustOneMessage() throws IOException {
        if (Trc.enabled()) {
            Trc.info(Trc.str(bytesAvailable), " bytes available", CLASS, "ensureMessage:408");
        }

        int msgSize;

        // With fewer than 12 bytes queued, only the missing count is requested. True means
        // retrieveData appended the read's buffers at once, after which the header is peeked.
        if (bytesAvailable < GIOP_HDR_LEN) { //no buffers or less than 12 bytes
            if (retrieveData(GIOP_HDR_LEN - bytesAvailable)) {
                peekBuffersInto(buffers, giopHeaderBytes);
                msgSize = GIOPUtil.msgSize(giopHeaderBytes);
            } else {
                if (Trc.enabled()) {
                    Trc.info(Trc.str(GIOP_HDR_LEN - bytesAvailable), " bytes not available for header yet", CLASS, "ensureMessage:415");
                }

                return null;
            }
        } else { //We have 12 bytes or more, though a slice left by the last message may hold fewer
            peekBuffersInto(buffers, giopHeaderBytes);
            msgSize = GIOPUtil.msgSize(giopHeaderBytes);
        }

        if (Trc.enabled()) {
            Trc.info("buffers=", Trc.array(buffers), ", msgSize=", Trc.str(msgSize), CLASS, "ensureMessage:427");
        }

        // Rejects sizes that would make GIOP_HDR_LEN + msgSize overflow int. For example,
        // Integer.MAX_VALUE - 5 plus 12 would wrap to a negative total.
        if (msgSize < 0 || msgSize > Integer.MAX_VALUE - GIOP_HDR_LEN) {
            throw new IOException("invalid GIOP message size " + msgSize);
        }

        // When the body is incomplete, only the shortfall is requested; the empty statement means
        // processing carries on when that data arrived at once.
        if (bytesAvailable < (GIOP_HDR_LEN + msgSize)) {
            if (retrieveData((GIOP_HDR_LEN + msgSize) - bytesAvailable))
                ;
            else
            {
                if (Trc.enabled()){
                    Trc.info(Trc.str((GIOP_HDR_LEN + msgSize) - bytesAvailable),
                            " bytes not available for body yet", CLASS, "ensureMessage:435");
                }
                return null;
            }
        }

        WsByteBuffer[] oneBufferArray;

        // An exact fit hands over the whole queue without copying and leaves the reader with EMPTY
        // and zero bytes.
        if ((GIOP_HDR_LEN + msgSize) == bytesAvailable)
        {
            oneBufferArray = buffers;
            buffers = EMPTY;
            bytesAvailable = 0;
        } else
        {
            // Walks the queue, subtracting each buffer's remaining bytes until the message end
            // lies inside buffers[index]; bytesInvolved is then the message's share of that
            // buffer. With remaining sizes 10, 20 and 30 and a 25-byte message, 25 > 10 leaves 15
            // at index 1, and 15 <= 20 stops the loop.
            int index = 0;
            int bytesInvolved = GIOP_HDR_LEN + msgSize;
            int partialBufferRemaining;
            for (partialBufferRemaining = buffers[index].remaining();
                 bytesInvolved > partialBufferRemaining;
                 partialBufferRemaining = buffers[index].remaining())
            {
                bytesInvolved -= partialBufferRemaining;
                index++;
            }

            //array that has just one message.
            oneBufferArray = reserveBufferArray(index+1);
            System.arraycopy(buffers, 0, oneBufferArray, 0, index+1);

            //extra bytes after message (in any)
            int leftover = buffers.length - oneBufferArray.length;
            WsByteBuffer[] overflow;
            // The message ends exactly at this buffer's end, so every later buffer moves to the
            // overflow queue unchanged.
            if (bytesInvolved == partialBufferRemaining) {
                overflow = new WsByteBuffer[leftover];
                System.arraycopy(buffers, index+1, overflow, 0, leftover);
            } else {
                overflow = new WsByteBuffer[leftover + 1];

                // The end falls inside the buffer. Setting the position to the end offset and
                // slicing gives the tail as the first overflow buffer, then flip limits the
                // original to the message bytes and rewinds it. In the example, the slice holds 5
                // bytes and the flipped buffer 15. The absolute offset relies on the buffer
                // starting at position zero, as flip and slice leave it.
                oneBufferArray[index].position(bytesInvolved);

                overflow[0] = oneBufferArray[index].slice();

                oneBufferArray[index].flip();

                System.arraycopy(buffers, index+1, overflow, 1, leftover);
            }

            // Every buffer in the old array now belongs to the message or the overflow queue, so
            // the old array is only nulled and offered for reuse, not released.
            emptyBufferArray(buffers);
            buffers = overflow;

            bytesAvailable -= (GIOP_HDR_LEN + msgSize);
        }

        return oneBufferArray;
    }

    /**
     * Create a buffer array of the requested dimension
     */

    private WsByteBuffer[] reserveBufferArray(int dimension)
    {
        return new WsByteBuffer[dimension];
    }

    /**
     * Mirror of reserve: for when the buffers are finished with.
     */

    private void releaseBufferArray(WsByteBuffer[] depleted)
    {
        // Releases each buffer, so none of them may be read after this call.
        for (int j = 0; j < depleted.length; j++)
        {
            depleted[j].release();
        }

        emptyBufferArray(depleted);
    }

    private void emptyBufferArray(WsByteBuffer[] depleted) {
        Arrays.fill(depleted, null);
        reclaimBufferArray(depleted);
    }

    private void reclaimBufferArray(WsByteBuffer[] fixed)
    {
        // Keeps the array as the spare for its length when that length is within maxBufferCount;
        // longer arrays are simply dropped.
        if (fixed != null && fixed.length <= maxBufferCount)
        {
            spareBufferArrays[fixed.length] = fixed;
        }
    }

//////////////////////////////////////////////////
//
// Utility methods...
//
////////////////////////////////////////////////// 

    public TCPConnectionContext getInterface() {
        return giopConn;
    }

    /**
     * Called when a queued read fails. The read is marked done, then the TCP context's buffers are
     * released and the connection is closed with this cause.
     */
    public void error(VirtualConnection virtualConnection, TCPReadRequestContext readContext, IOException ioe) {
        if (Trc.enabled()) {
            Trc.warn("VC=", virtualConnection, " TCP read=", readContext, ioe.toString(), CLASS, "error:542");
        }

        postRead();

        handleReadError(ioe);
    }

    protected void readFirstMessage() throws Exception {
        // Starts the loop on buffers the TCP context already holds. Unlike complete, the failure
        // is rethrown after the connection has been closed.
        grabNewBuffers();

        try {
            startReading();
        } catch (Exception exc) {
            if (Trc.enabled()) {
                Trc.warn(exc, CLASS, "readFirstMessage:564");
            }

            handleReadError(exc);
            throw exc;
        }
    }

    private void startReading() throws Exception {
        boolean continueread = false;

        do{
            // Each pass marks the connection active before any read or message work is done.
            giopConn.updateActivityIndicator();

            // An empty queue first needs a header's worth of bytes. False from either branch ends
            // the loop, leaving a pending read, a pool thread or a closed connection behind.
            if(bytesAvailable == 0){
                continueread = retrieveData(GIOP_HDR_LEN); //data is stored in buffers.
            }

            else{
                continueread = readGIOPMessage();
            }
        }while(continueread);
    }

    /**
     * Reads the GIOP header from the buffers without consuming it
     * and creates the matching message.
     *
     * @param theArray buffers holding the message
     * @param giopHeaderBytes target for the header bytes
     * @return the message described by the header
     * @throws GIOPVersionException
     * @throws IOException
     */

    private static Message peekGIOPHeader(WsByteBuffer[] theArray,
                                          byte[] giopHeaderBytes) throws GIOPVersionException, IOException {
        if (Trc.enabled()) {
            Trc.begin(CLASS, "peekGIOPHeader:602");
        }

        try{
            Message message = null;

            // The header is copied without moving any buffer position, so the byte-array copy made
            // later in dealWithMessage still includes it.
            peekBuffersInto(theArray, giopHeaderBytes);
            // construct the Message just to get the GIOP length
            message = Message.createMessage(giopHeaderBytes, 0);

            if (Trc.enabled()) {
                Trc.complete("Message = ", message, CLASS, "peekGIOPHeader:608");
            }

            return message;
        }
        catch (SystemException se) {
            // A SystemException from message creation is recorded through Trc.ffdc and rethrown
            // unchanged.
            Trc.ffdc(se, CLASS, "peekGIOPHeader:611");

            if (Trc.enabled()) {
                Trc.fail(CLASS, "peekGIOPHeader:613");
            }

            throw se;
        }
        catch (IOException ioe) {
            if (Trc.enabled()) {
                Trc.warn(ioe, CLASS, "peekGIOPHeader:617");
                Trc.fail(CLASS, "peekGIOPHeader:618");
            }

            throw ioe;
        }
    }

    /**
     * Fills targetArray from successive buffers, taking at most each buffer's remaining bytes and
     * restoring its position, so nothing is consumed. Callers must make sure the buffers hold at
     * least targetArray.length bytes. With remaining sizes 5 and 20 and a 12-byte target, 5 bytes
     * come from the first buffer and 7 from the second.
     */
    private static void peekBuffersInto(WsByteBuffer[] buffers, byte[] targetArray)
    {
        int targetByteCount = targetArray.length;

        // filledByIt starts at -1 but is always set before the increment adds it to filledByAll.
        for (int loop = 0, filledByAll = 0, filledByIt = -1; ; loop++, filledByAll += filledByIt)
        {
            filledByIt =
                    Math.min(targetByteCount - filledByAll, buffers[loop].remaining());

            int position = buffers[loop].position();

            buffers[loop].get(targetArray, filledByAll, filledByIt);

            buffers[loop].position(position);

            if (filledByAll + filledByIt == targetByteCount)
            {
                break;
            }
        }
    }

//////////////////////////////////////////////////
//
// I/O methods...
//
////////////////////////////////////////////////// 

    /**
     * Requests a TCP read to populate the buffers array.
     *
     * @param numBytes number of bytes required to complete the read. Note that this may already be available
     * @return true if the read was retrieved immediately and allowed to complete.
     *         false when the read will complete later through the callback.
     */

    private boolean retrieveData(int numBytes) throws IOException {
        if (Trc.enabled()) {
            Trc.begin1("numBytes=", Trc.str(numBytes), CLASS, "retrieveData:659");
        }

        boolean readRequired;

        // A non-positive count means the bytes are already queued, so no read is issued and the
        // caller proceeds as if it had completed.
        if (numBytes <= 0) {
            if (Trc.enabled()) {
                Trc.complete("Nothing to do!", CLASS, "retrieveData:663");
            }

            readRequired = true;
        } else {
            preRead(numBytes);

            VirtualConnection vc = tcpContext.read(numBytes, this, false, -1); //Asking here to read numBytes bytes
            
            if (vc == null) {
                // means that there are no more bytes in the channel, so your read callback will be called when some appear
                if (Trc.enabled()) {
                    Trc.complete("no more bytes yet - call me back later", CLASS, "retrieveData:673");
                }
                
                readRequired = false;
            } else {
                // A read that finished at once is handled like the complete callback: the read
                // state is marked done, then the buffers are appended.
                postRead();

                grabNewBuffers();

                readRequired = true;

                if (Trc.enabled()) {
                    Trc.complete("bytes were available", CLASS, "retrieveData:680");
                }
            }
        }

        return readRequired;
    }

    /**
     * Asynchronous read of numBytes bytes; completion is reported through the callback.
     */

    protected void retrieveDataLater(int numBytes) throws IOException {
        if (Trc.enabled()) {
            Trc.info("requested callback: numBytes=", Trc.str(numBytes), CLASS, "retrieveDataLater:693");
        }

        preRead(numBytes);

        tcpContext.read(numBytes, this, true, -1);
    }

    private void preRead(int numBytes) throws IOException {
        // Mode 1 clears the context's buffers and sets a just-in-time allocation size of numBytes.
        // Mode 3 supplies a pooled direct buffer whose limit is numBytes. Any other mode leaves
        // the context's buffer setup as it is.
        int bufferMode = giopConfig.getGIOPBufferMode();
        if(bufferMode == 1){
            tcpContext.setBuffers(null);
            tcpContext.setJITAllocateSize(numBytes);

        }
        else if(bufferMode == 3){
            WsByteBuffer thisBuffer = bBPoolManager.allocateDirect(numBytes);

            thisBuffer.limit(numBytes);

            tcpContext.setBuffer(thisBuffer);
        }

        // Permission is requested before each read, and a refusal reaches the caller as an
        // IOException.
        if (!virtualConnection.requestPermissionToRead()) {
            throw new IOException("request to read failed");
        }
    }

    /**
     * Use this method to discard any buffers that wont be used in this context
     */

    private void discardBuffers(int reclaimedBuffers) {
        if (reclaimedBuffers == 0)
        {
            if (Trc.enabled())
            {
                Trc.info("nothing to do", CLASS, "discardBuffers:749");
            }
        } else
        {
            if (Trc.enabled())
            {
                Trc.info("discarding ", Trc.str(reclaimedBuffers), " buffers of ", Trc.str(buffers.length), CLASS, "discardBuffers:753");
            }

            // Moves the last buffers.length - reclaimedBuffers buffers into the spare array of
            // that length and drops the references to the first reclaimedBuffers buffers.
            int numberRetained = buffers.length - reclaimedBuffers;

            System.arraycopy(buffers,
                             reclaimedBuffers,
                             spareBufferArrays[numberRetained],
                             0,
                             numberRetained);

            assert(buffers != spareBufferArrays[numberRetained]);

            // empty the buffer we're about to replace

            Arrays.fill(buffers, null);

            buffers = spareBufferArrays[numberRetained];
        }
    }

    private void postRead() {
        // Both callbacks and a synchronous read mark the read done before the buffers are touched.
        virtualConnection.setReadStateToDone();
    }

    private void grabNewBuffers() {
        if (Trc.enabled()) {
            Trc.begin(CLASS, "grabNewBuffers:771");
        }

        WsByteBuffer[] newbufs = tcpContext.getBuffers();

        WsByteBuffer[] bufs = buffers;

        // When nothing was read, the queue and the byte count stay unchanged.
        if (newbufs == null || newbufs.length == 0) {
            if (Trc.enabled())
            {
                Trc.complete("nothing to do", CLASS, "grabNewBuffers:776");
            }

            return;
        }

        if (Trc.enabled()) {
            Trc.info("new buffers retrieved: ", Trc.array(newbufs), CLASS, "grabNewBuffers:782");
        }

        // The freshly filled buffers are flipped so their remaining bytes are the bytes read, and
        // only then are they counted.
        WsByteBufferUtils.flip(newbufs);

        bytesAvailable += WsByteBufferUtils.lengthOf(newbufs);

        if (Trc.enabled()) {
            Trc.info("adding ", Trc.str(newbufs.length), " new buffers to existing ", Trc.str(buffers.length), CLASS, "grabNewBuffers:790");
        }

        buffers = reserveBufferArray(bufs.length + newbufs.length);

        //copying

        System.arraycopy(bufs, 0, buffers, 0, bufs.length);

        if (Trc.enabled()) {
            Trc.info("Copied old buffers into new array", CLASS, "grabNewBuffers:798");
        }

        // This must follow the copy above, because it nulls every slot of the old array.
        emptyBufferArray(bufs);

        System.arraycopy(newbufs, 0, buffers, bufs.length, newbufs.length);

        if (Trc.enabled()) {
            Trc.info("Copied new buffers into new array", CLASS, "grabNewBuffers:805");
            Trc.complete("buffers.length=", Trc.str(buffers.length), " bytesAvailable=", Trc.str(bytesAvailable), CLASS, "grabNewBuffers:808");
        }
    }

    private void growSpareBuffers(int spareBuffers) {
        if (Trc.enabled()) {
            Trc.begin1("size=", Trc.str(spareBuffers), CLASS, "growSpareBuffers:815");
        }

        WsByteBuffer[][] current = spareBufferArrays;


        // Replaces the table with one of spareBuffers + 1 slots and keeps the existing spares. The
        // loop then gives each slot from maxBufferCount up to spareBuffers a new array of that
        // length, raising maxBufferCount as it goes.
        spareBufferArrays = new WsByteBuffer[spareBuffers + 1][];

        System.arraycopy(current, 0, spareBufferArrays, 0, current.length);

        while (maxBufferCount <= spareBuffers) {
            spareBufferArrays[maxBufferCount] = new WsByteBuffer[maxBufferCount];

            maxBufferCount++;
        }

        if (Trc.enabled()) {
            Trc.complete("created new spare buffer arrays: new max count = ", Trc.str(maxBufferCount), CLASS, "growSpareBuffers:827");
        }
    }

    private ORB getOrb() {
        // Resolves the ORB once and caches it. The connection state map's "ORB" entry is used
        // first, and the channel configuration's ORB otherwise.
        if(orb == null){
            orb = (ORB) virtualConnection.getStateMap().get("ORB");

            if(orb == null){
                orb = giopConfig.getOrb();
            }
        }

        return orb;
    }

    private ThreadPool getThreadPool() throws ChannelException {
        if (Trc.enabled()) {
            Trc.begin1(threadPool, CLASS, "getThreadPool:852");
        }

        // Looks the pool up on first use and caches it. A named pool must exist in the repository;
        // without a name, the framework default is used. Either one being absent raises
        // ChannelException, which handleNextMessageEarly turns into a 0 vote.
        if (threadPool == null) {
             ChannelFramework cf = ChannelFrameworkFactory.getChannelFramework();

            if (threadPoolName != null) {
                threadPool = ThreadPoolRepositoryManager.getThreadPoolRepository().getThreadPool(threadPoolName);

                if (null == threadPool) {
                    String msg = threadPoolName + " not found";

                    if (Trc.enabled()) {
                        Trc.warn(msg, CLASS, "getThreadPool:873");
                    }

                    throw new ChannelException(msg);
                }
            } else {
                threadPool = cf.getDefaultThreadPool();

                if (threadPool == null) {
                    String msg = "default ThreadPool not found";
                    
                    if (Trc.enabled()) {
                        Trc.warn(msg, CLASS, "getThreadPool:885");
                    }

                    throw new ChannelException(msg);
                }
            }
        }

        if (Trc.enabled()) {
            Trc.complete(threadPool, CLASS, "getThreadPool:892");
        }

        return threadPool;
    }

    private void handleReadError(Exception exc) {
        releaseBuffers();
        
        giopConn.closeConnection(exc);
    }

    private void releaseBuffers() {
        // This local shadows the field: only the buffers still attached to the TCP context are
        // released, and the queued buffers field is left untouched.
        WsByteBuffer[] buffers = tcpContext.getBuffers();

        if (buffers != null) {
            WsByteBufferUtils.releaseBufferArray(buffers);
        }
    }

    private void sendGIOPExceptionMessage(GIOPVersionException ge) {

        // The output stream is constructed inside doPrivileged.
        IIOPOutputStream out = (IIOPOutputStream)
            AccessController.doPrivileged(new PrivilegedAction()
                                          {
                                              public Object run()
                                              {
                                                  return new IIOPOutputStream( (com.ibm.rmi.iiop.ORB)getOrb(), null);
                                              }
                                          });

        // The message error is built with the minor version the ORB reports through
        // getMaxGIOPMinor.
        out.setMessage(new MessageErrorMessage( (byte)1,
                                                ( (com.ibm.rmi.iiop.ORB)getOrb())
                                                .getMaxGIOPMinor()));
        try
        {
            out.writeTo( (MessageWriter)giopConn.getWriteInterface() );
        }
        catch (IOException ioe) {
            // A failed send is only recorded; the caller still rethrows the version exception.
            Trc.ffdc(ioe, CLASS, "sendGIOPExceptionMessage:943");
        }
    }

    public void run() { //reader thread

        if (Trc.enabled()) {
            Trc.begin(CLASS, "run:950");
        }

        // Runs on a pool thread after handleNextMessageEarly dispatched this reader and continues
        // the same read loop. Failures close the connection here because there is no caller to
        // rethrow to.
        try {
            startReading();

            if (Trc.enabled()) {
                Trc.complete(CLASS, "run:954");
            }
        } catch (Exception e) {
            if (Trc.enabled()) {
                Trc.fail(e, CLASS, "run:957");
            }

            handleReadError(e);
        }
    }
}
