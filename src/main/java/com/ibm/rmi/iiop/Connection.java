/*
 * Manages one GIOP connection between an RMI-IIOP client and server, on either end. Outgoing
 * messages are registered in a table of outstanding calls keyed by request id and written to the
 * transport, either plain streams or the GIOP connection framework. The sending thread then waits
 * until the reader thread hands it the reply or a failure. Incoming bytes are framed into messages
 * in a reusable buffer, turned into typed input streams and routed: replies go to waiting calls,
 * fragments and cancels go to per-request fragment lists, and requests go to a request handler
 * whose reply is sent back. Per-connection state is negotiated and cached, including service
 * context lists, code sets, partner and stream format versions and the partner's codebase
 * reference. A state field gates sending, purge_calls fails waiting calls and detaches the
 * transport, and use counters rank connections for reuse by the current thread.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPClientLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.IOP.CodeSets;
import org.omg.IOP.SendingContextRunTime;

/**
* Title:        Connection
* Description:  Handles all messaging between a given RMI-IIOP server and
*               client.
*/
public class Connection
    implements CDRConnection, PartnerVersion, ORBConnection, GIOPConnectionInfo
{
    private static final String CLASS = Connection.class.getName();

    private static final boolean NO_RESPONSE_EXPECTED = false;
    private static final boolean RESPONSE_EXPECTED = true;

    // Markers placed in a fragment list.
    static final public Object END_FRAG = new Object();
    /**
     * Identity markers put into fragment lists: END_FRAG is appended after the last fragment of a
     * message, and CANCEL_REQUEST is pushed to the front of a list when a CancelRequest arrives
     * for that id. Both are plain Objects, so they can only be recognised by reference.
     */
    static final public Object CANCEL_REQUEST = new Object();

    /**
     * Address fallbacks, -1 or null until purge_calls copies the transport's addresses into them;
     * the getters read them only while transportConnection is null.
     */
    private int localPort = -1;
    private int remotePort = -1;
    private String remoteHost;
    private String localHost;
    /**
     * Write-state flags shared across threads and changed only through the public setters.
     * writeTimeoutOccured changes the exceptions and minor codes raised by purge_calls, send,
     * sendFragment, sendReply and checkEstablished.
     */
    private volatile boolean inWriteBlock = false;
    private volatile boolean stuckInWriteBlock = false;
    private volatile boolean writeTimeoutOccured = false;
    /**
     * Flipped once by getRemoveToken, so the remove token goes to a single caller only.
     */
    private AtomicBoolean tokenAddedInRemovelList = new AtomicBoolean(false);

    /**
     * Process-wide counter shared by every Connection. Each use takes the next value, so timeStamp
     * values order uses across all connections.
     */
    private static AtomicLong globalTimeCounter = new AtomicLong(0);

    private final ORB orb;
    /**
     * Counter value at this connection's latest use. considerForCurrentThread subtracts it from
     * the current counter, and isMoreStaleThan compares it between connections.
     */
    protected volatile long timeStamp = 0;

    /**
     * useCount counts every updateTimeStamp call. switchCount counts the calls where another use
     * happened since the calling thread's previous one, or where the thread uses the connection
     * for the first time. Both change together under countMutex.
     */
    private long useCount = 0;
    private long switchCount = 0;
    private ThreadLocal threadLocal = new ThreadLocal(); //use ThreadLocal to maintain the state of use[Count/Timestamp] per thread

    private static class CountLock {//dummy class to be used as a lock object
    }

    private Object countMutex = new CountLock(); //synchronize access to switchCount and useCount.
    //neither is updated atomically so both counts must be in synch.

    protected boolean isServer = false;
    /**
     * Each list gets fragment input streams in arrival order and END_FRAG after the final one;
     * exceptions and CANCEL_REQUEST go to the front. An entry lives from a message announcing more
     * fragments until its last fragment arrives, or until doWork removes it.
     */
    private final Hashtable fragments = new Hashtable(); // fragment lists, keyed by requestId
    /**
     * An entry is added by send or sendFragment before the message is written, so a reply that
     * arrives at once still finds it. It is removed in send's finally block, on sendFragment
     * failure or cancel, or when purge_calls clears the table.
     */
    private final Hashtable out_calls = new Hashtable(); // outstanding calls, keyed by requestId
    /**
     * Server requests being processed inline. requestBegins raises it, requestEnds lowers it, and
     * isBusy and cleanUp check it.
     */
    protected int requestCount = 0;
    protected ServerGIOP server;

    // temporary GIOP version until first message processed
    private byte GIOPMajor = 1;
    /**
     * Replaced by the version of the first message read; sendCloseConnection writes its header
     * with these values.
     */
    private byte GIOPMinor = 0;

    private boolean firstMessage = true;
    /**
     * Stays true until send, sendFragment or respondTo runs, and while true isBusy reports the
     * connection busy outside framework mode.
     */
    private boolean newConnection = true;
    /**
     * Set once a first request or reply has carried the connection contexts; getServiceContexts
     * and getServiceContextReplyList then return shorter lists.
     */
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    /**
     * Negotiated transmission code sets, where 0 means not yet set. setCodeSets replaces 0 with
     * the first value given and only traces later differing values.
     */
    private int tcsChar = 0;
    private int tcsWChar = 0;
    /**
     * The partner's codebase reference is held in one of three forms: pooled buffers, a byte array
     * or an unmarshalled IOR. Each setter stores one form and clears the others and the FVD
     * delegate, and the getters derive and cache missing forms under codeBaseServerIORLock.
     */
    private WsByteBuffer[] codeBaseServerIORBytes;
    private byte[] codeBaseServerIORByteArray;
    private IOR codeBaseServerIOR = null;
    private FVDCodeBaseDelegate codeBaseDelegate = null;
    private final Object codeBaseServerIORLock = new Object();

    // cached result of getConnectionString()
    private String connectionString = null;

    /**
     * Current State, changed only through setState, which wakes threads blocked in
     * waitForStateChange.
     */
    private State state;

    /**
     * connectionContexts is the full list sent with the first request. requestContexts caches the
     * shorter list used after that and is reset whenever connectionContexts is rebuilt.
     * replyContexts caches the reply list.
     */
    private ServiceContext[] requestContexts = null;
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] connectionContexts = null;

    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected boolean versionIdSent = false;
    /**
     * Shared read buffer; the bytes between startMsgOffset and endDataOffset have been received
     * but not yet turned into a message.
     */
    byte[] buf; // buffer is reallocated according to demand

    /**
     * startMsgOffset marks where the next message starts in buf and endDataOffset where the
     * received bytes end. bytesAlreadyRead is their difference at the start of createInputStream,
     * and readMoreData keeps it current.
     */
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;
    /**
     * Default only: the constructor replaces it with the ORB's buffer size and recomputes
     * halfBufferSize, which limits read-ahead in createInputStream.
     */
    private int bufferSize = 2048;

    private int halfBufferSize = bufferSize / 2;

    /**
     * requestTimeout and locateTimeout are milliseconds, since getCallStream adds them to the
     * current time. For these and fragTimeout, 0 means no limit.
     */
    private final int requestTimeout;
    private final int locateTimeout;
    private final int fragTimeout;
    private final boolean finiteFragTimeout;
    private final boolean allowUserInterrupt;

    private TransportConnection transportConnection = null;
    private Object removeToken; // Unique token used by scavenger to allow atomic removal of this Connection from collection
    //                             of established or client connections.
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;

    /**
     * Disposition written into LOC_NEEDS_ADDRESSING_MODE replies. It starts from the ORB setting,
     * and its accessors guard it with addrDispLock.
     */
    private short addressingDisposition = 0;

    /**
     * -1 marks the partner version as unset. setPartnerVersion stores all three parts once, under
     * the connection's monitor.
     */
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    /**
     * 0 means unset; the first non-zero value passed to setStreamFormatVersion is kept.
     */
    private byte streamFormatVersion = (byte) 0x00;

    private final Object codesetLock = new Object();
    private final Object addrDispLock = new Object();
    private final Object replyContextsLock = new Object();

    /**
     * Set as soon as a target IOR with code set information was seen, even if negotiation produced
     * no context, so the CodeSets context is not tried again.
     */
    private boolean codeSetNegotiationCompleted = false;

    /**
     * Framework reader and writer, installed as inputStream and outputStream by setContext.
     */
    private MessageReader inputContext;
    private MessageWriter outputContext;

    /**
     * True while processInput routes a message; isBusy and cleanUp read it through the
     * synchronized accessor.
     */
    private boolean processingInput = false;

    /**
     * True after setContext. In this mode writes go through callLink and giopConnCtx, message
     * headers are not written here, fragment assembly is left to the framework, and purge_calls
     * does not fail outstanding calls.
     */
    private boolean useCFW = false;
    private GIOPConnectionContext giopConnCtx;
    private CallLink callLink;
    private GIOPClientLink giopClientLink;

    private Object lsdLock = new Object();
    /**
     * Set once the LSD plugin has been fetched from the ORB, so the lookup is done only once;
     * guarded by lsdLock.
     */
    private boolean checkedLSDPlugin = false;

    /**
    * Get the ORB Object used by this connection
    * @return an ORB object
    */
    public ORB getORB()
    {
        return orb;
    } // getORB

    // The returned LinkedList must be synchronized on by the caller.
    public LinkedList getFragmentsList(int requestId)
    {
        // Lists are keyed by Integer request id. The result is null when no fragments are being
        // collected for that id.
        return (LinkedList)fragments.get(new Integer(requestId));
    } // getFragmentsList

    public int getFragmentTimeout() { return fragTimeout; }

    public boolean allowUserInterrupt() { return allowUserInterrupt; }

    /**
     * Removes and returns the list for the id, or null if none is held.
     */
    public Object removeFragments(Integer key) { return fragments.remove(key); }

    public boolean finiteFragTimeout() { return finiteFragTimeout; }

    /**
     * Fetches the LSD plugin from the ORB once and caches it. While the ORB state is 1 or less it
     * returns null without caching, so a later call looks again.
     */
    private LSDPlugin getLSDPlugin()
    {
        synchronized (lsdLock)
        {
            // Fast path: after the first lookup the cached value is returned, even when that value
            // is null.
            if (checkedLSDPlugin)
                return lsdPlugin;
        }
        // the plugin is only looked up once the ORB is past state 1
        if (orb.getState() <= 1)
            return null;
        // The plugin and the flag are set under the same lock, so the fast path never sees the
        // flag without the plugin.
        synchronized (lsdLock)
        {
            lsdPlugin = orb.getLSDPlugin();
            checkedLSDPlugin = true;
        }
        return lsdPlugin;
    } // getLSDPlugin

    /**
    * locate - Sends a LocateRequest for the given IOR.
    * @param ior   - instance of the IOR for which we want to validate the object key
    * @param otherAddressing
    * @param major
    * @param minor
    * @return null if the object is here, the forwarding IOR if the object
    *         is relocated.
    */
    public IOR locate(int requestId,
                      IOR ior,
                      IOR otherAddressing,
                      byte major,
                      byte minor,
                      short disposition)
    {
        // Starts with zero readdressing attempts; _locate handles each reply status.
        return _locate(requestId,
                       ior,
                       otherAddressing,
                       major,
                       minor,
                       disposition,
                       0);
    } // locate

    /**
     * @return forwarding IOR if ior needs relocation, null if the object is
     * here; throws OBJECT_NOT_EXIST if the object is not known to the server
     */
    private IOR _locate(int requestId,
                        IOR ior,
                        IOR otherAddressing,
                        byte major,
                        byte minor,
                        short disposition,
                        int attempts)
    {
        // Builds the LocateRequest for this id and disposition. On the single retry, the
        // disposition comes from the partner's reply.
        LocateRequestMessage message = new LocateRequestMessage(requestId,
                                                                ior,
                                                                otherAddressing,
                                                                major,
                                                                minor,
                                                                disposition);
        // The stream is created for the caller's GIOP version, so header and body match the
        // version the request goes out with.
        IIOPOutputStream os = (com.ibm.rmi.iiop.IIOPOutputStream)
                              orb.newOutputStream(this, major, minor);
        // Connection context case
        if (!useCFW)
            message.write(os);
        // The message is attached to the stream in both modes, because send reads the request id
        // and type from it.
        os.setMessage(message);

        // Waits for the LocateReply using locateTimeout, since getCallStream picks that timeout
        // for a LocateRequestMessage. Failures come back as a thrown SystemException.
        IIOPInputStream is = (IIOPInputStream)send(os, false);

        LocateReplyMessage reply = (LocateReplyMessage)is.getMessage();

        // Only OBJECT_HERE and OBJECT_FORWARD return normally. Status 3 and any unlisted value
        // fall through to the INTERNAL thrown after the switch.
        switch (reply.getLocateReplyStatus())
        {
            case 0: // UNKNOWN_OBJECT
                throw new OBJECT_NOT_EXIST("LocateRequest " + requestId +
                                           " received LocateReply.UNKNOWN_OBJECT",
                                           1229126657,
                                           CompletionStatus.COMPLETED_NO);

            case 1: // OBJECT_HERE
                return null;

            case 2: // OBJECT_FORWARD
            {
                // The forward IOR follows the LocateReply header in the same input stream.
                com.ibm.rmi.IOR forwardIOR = new com.ibm.rmi.IOR(orb);
                forwardIOR.read(is);
                return forwardIOR;
            }

            case 4: // SYSTEM_EXCEPTION
                throw reply.getSystemException();

            case 5: // LOC_NEEDS_ADDRESSING_MODE
            {
                // The partner names the addressing disposition it needs, and the request is resent
                // once with it.
                short address = reply.getAddressingDisposition();
                // do not allow infinite loop
                if (attempts > 0)
                {
                    throw new INTERNAL("LocateRequest " + requestId +
                                       " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
                                       1229125049,
                                       CompletionStatus.COMPLETED_NO);
                }
                // Example: the first reply asks for another disposition, so attempts becomes 1 and
                // the request is resent. A second LOC_NEEDS_ADDRESSING_MODE then throws INTERNAL
                // instead of recursing again.
                attempts += 1;
                return _locate(requestId,
                               ior,
                               otherAddressing,
                               major,
                               minor,
                               address,
                               attempts);
            }
        } // switch

        throw new INTERNAL("LocateRequest " + requestId +
                           " received unknown LocateReply status: " +
                           reply.getLocateReplyStatus(),
                           1229124997,
                           CompletionStatus.COMPLETED_NO);
    } // _locate

    /**
     * Update the use count and timestamp for this connection
     */
    public void updateTimeStamp()
    {

        // Each thread keeps its own UseMeter for this connection, created on that thread's first
        // use.
        UseMeter meter = (UseMeter)threadLocal.get(); //get the use counter for this thread
        if (meter == null)
        { //if this is first time this thread is using this connection
            meter = new UseMeter(); //create the meter
            threadLocal.set(meter); //and set it for this thread as well
        }

        // Stays 0 unless this use counts as a switch.
        long switches = 0; //it has not switched yet
        long lastuse = meter.lastUse;   //save so we can update the meter (thread might not be the same as last use)

        // Taken outside countMutex, because it only needs to be unique and increasing.
        timeStamp = nextGlobalTimeStamp(); //update the connection timeStamp to the next unique value

        synchronized (countMutex)
        {
            // Trace: after the constructor's call, useCount and switchCount are both 1. Thread A
            // then uses the connection; its meter holds -1, which differs from 1, so switchCount
            // becomes 2 and useCount 2. When A uses it again, its lastUse of 2 equals useCount, so
            // only useCount rises, to 3.
            if (lastuse != useCount) //another use happened since this thread's last use
            {
                switches = ++switchCount;
            }
            lastuse = ++useCount;
        }

        // the meter belongs to the current thread only
        meter.lastUse = lastuse;
        if (switches > 0)
        {
            meter.lastSwitch = switches;
        }
    }

    /**
     * Each call returns a value above every value returned before, across all connections.
     */
    private static long nextGlobalTimeStamp()
    {
        return globalTimeCounter.incrementAndGet();
    }

    private static long getGlobalTimeStamp()
    {
        return globalTimeCounter.get();
    }

    /**
     * True once the current thread has called updateTimeStamp here. Meters are never removed from
     * threadLocal, so it stays true.
     */
    public boolean usedOnCurrentThread()
    {
        return threadLocal.get() != null;
    }

    /**
     * Calculates suitability of this connection for the current thread,
     * based on time since last use, switch count and use count.
     */
    public long considerForCurrentThread()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(8196L, this, "considerForCurrentThread:641");

        // Without a meter the current thread never used this connection, so both offsets stay 0.
        UseMeter meter = (UseMeter)threadLocal.get(); //get the meter for the current thread

        long timeinuse = 0;
        long switchcount = 0;
        if (meter != null)
        {
            // Starts from minus this thread's last use number, so adding useCount below gives the
            // number of uses since then.
            timeinuse = -meter.lastUse; //initialize meter for current use, and switches
            switchcount = -meter.lastSwitch;
        }

        long switchCountCurrent = 0;
        synchronized (countMutex)
        { // read both counts consistently
            timeinuse += useCount;
            // 0 means the current thread made the latest use, and that case gets the highest
            // possible rating.
            if (timeinuse == 0)
                return Long.MAX_VALUE;
            // switchCount is at least 1 after construction, because the constructor's
            // updateTimeStamp always counts as a switch. The division below therefore has a
            // non-zero divisor.
            switchCountCurrent = switchCount;
        }

        // Number of uses of any connection since this one was last used.
        long timeSinceLastUse = getGlobalTimeStamp() - timeStamp;

        // Example: counter 100, timeStamp 80, switchCount 4 and 5 uses since this thread's last
        // one give 20 + 20/4 + 20/5 = 29 by integer division. A longer idle time raises every
        // term, while more switches or more uses by others shrink the added terms.
        long thissuitability = timeSinceLastUse
                               + timeSinceLastUse / switchCountCurrent
                               + timeSinceLastUse / timeinuse;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(8196L, this, "considerForCurrentThread:676", "suitability = " + thissuitability);
        return thissuitability;
    }

    /**
     * Tells whether this ORBConnection is stale compared to the given
     * ORBConnection (not necessarily absolutely, but only in comparison
     * to the given ORBConnection).
     */
    public boolean isMoreStaleThan(ORBConnection reference)
    {
        // timeStamp incremented every use
        if (reference == null)
            return true;

        // A smaller timeStamp means an earlier last use. The reference must be a Connection or the
        // cast throws ClassCastException.
        if (timeStamp < ((Connection)reference).timeStamp)
            return true; //Return true to indicate this connection is more stale than the
        //given connection
        return false;
    }

    /**
     * Get the local port for this connection
     * For debugging purposes.
     * @return local port number or -1 if unknown
     */
    public synchronized int getLocalPort()
    {
        // Prefers the live transport and otherwise falls back to the saved port, which starts at
        // -1.
        if (transportConnection != null)
        {
            return transportConnection.getLocalPort();
        }
        else
        {
            return localPort;
        }
    }


    /**
     * Get the local host for this connection
     * For debugging purposes.
     * @return local host name or null if unknown
     */
    public synchronized String getLocalHost()
    {
        if (transportConnection != null)
        {
            return transportConnection.getLocalHost();
        }
        else
        {
            return localHost;
        }
    }

    /**
     * Type-safe connection states compared by identity; only setState changes the current one.
     * OPENING lasts until setStreams marks ESTABLISHED, and purge_calls ends in CLOSED.
     */
    public static class State
    {

        private final String type;

        public static final State OPENING = new State("OPENING (1)");
        public static final State ESTABLISHED = new State("ESTABLISHED (2)");
        public static final State CLOSE_SENT = new State("CLOSE_SENT (3)");
        public static final State CLOSE_RECVD = new State("CLOSE_RECVD (4)");
        public static final State ABORT = new State("ABORT (5)");
        public static final State FAILING = new State("FAILING (6)");
        public static final State CLOSED = new State("CLOSED (7)");

        private State(String s) { type = ("State: " + s); }

        @Override
        public String toString() { return type; }
    }


    /**
     * Caches the ORB's PMI server. requestBegins and requestEnds report to it only when it is
     * non-null.
     */
    public void pmiInit()
    {
        if (orb != null)
        {
            pmiServer = orb.getPMIServer();
        }
    } // pmiInit


    /**
    * RMI-IIOP Connection constructor.
    * Note that a Connection can be the server handler or the client end point.
    * @param orb - ORB instance handling the Connection
    * @param server - server instance handling the Connection
    * @param isServer - true indicates is the server end of the connection
    */
    public Connection(ORB orb, ServerGIOP server, boolean isServer)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "<init>:786");
        }

        this.orb = orb;
        this.server = server;

        // Allocates the shared read buffer at the ORB's size. createInputStream reads ahead only
        // into its first half and compacts it or uses a separate array when needed.
        bufferSize = orb.getBufferSize();
        halfBufferSize = bufferSize / 2;
        buf = new byte[bufferSize];

        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        // A fragment timeout of 0 means fragments are awaited without limit.
        finiteFragTimeout = 0 != fragTimeout;

        allowUserInterrupt = orb.getAllowUserInterrupt();

        addressingDisposition = orb.getAddressingDisposition();

        if (isServer)
            this.isServer = true;

        // Stays OPENING until setStreams or setContext; until then checkEstablished and isClosed
        // block.
        state = State.OPENING;

        pmiInit();
        // The result is not used here; the call only fills the cache when the ORB is already past
        // state 1.
        getLSDPlugin();

        // Records the constructing thread's first use, which sets useCount and switchCount to 1.
        updateTimeStamp();
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L, this, "<init>:822");
        }
    }


    // Used across threads
    public void setPartnerVersion(short major, short minor, short extended)
    {
        // Double-checked: the unlocked test skips the lock once a version is stored, and the
        // locked test stops two first callers from both storing.
        if (partnerMajor == -1)
        { //if partnerMajor has not been set, it must be first time.
            synchronized (this)
            {
                if (partnerMajor == -1)
                {
                    partnerMajor = major;
                    partnerMinor = minor;
                    partnerExtended = extended;

                    if (Trc.enabled()) Trc.info("partnerVersion=0x" +
                                                    Integer.toHexString(major) + ":" +
                                                    minor + ":" +
                                                    Integer.toHexString(extended), CLASS, "setPartnerVersion:838");
                    return;
                }
            }
        }

        // Reached on every later call and by a caller that lost the race. A differing major or
        // minor goes to ffdc, and a differing extended part is only traced; the stored version
        // stays unchanged.
        if ((partnerMajor != major) || (partnerMinor != minor))
        {
            Trc.ffdc("PartnerVersion conflict: received 0x" +
                     Integer.toHexString(major) + ":" +
                     minor + ":" +
                     Integer.toHexString(extended) +
                     ". Already set to 0x" +
                     Integer.toHexString(partnerMajor) + ":" +
                     partnerMinor + ":" +
                     Integer.toHexString(partnerExtended), CLASS, "setPartnerVersion:851");
        }
        else if (partnerExtended != extended)
        {

            if (Trc.enabled())
            {
                Trc.warn("Extended PartnerVersion conflict: received 0x" +
                         Integer.toHexString(extended) +
                         ". Already set to 0x" +
                         Integer.toHexString(partnerExtended), CLASS, "setPartnerVersion:858");
            }
        }
    }

    /**
     * While unset, it reads under the monitor so a value stored concurrently by setPartnerVersion
     * is seen. Once set the fields no longer change, so no lock is taken.
     */
    public short getPartnerMajor()
    {
        if (partnerMajor == -1)
        {
            synchronized (this)
            {
                return partnerMajor;
            }
        }
        else
        {
            return partnerMajor;
        }
    }

    /**
     * Tests partnerMajor rather than partnerMinor, because setPartnerVersion stores all three
     * parts together.
     */
    public short getPartnerMinor()
    {
        if (partnerMajor == -1)
        {
            synchronized (this)
            {
                return partnerMinor;
            }
        }
        else
        {
            return partnerMinor;
        }
    }


    public short getPartnerExtended()
    {
        if (partnerMajor == -1)
        {
            synchronized (this)
            {
                return partnerExtended;
            }
        }
        else
        {
            return partnerExtended;
        }
    }


    public byte getStreamFormatVersion()
    {
        return streamFormatVersion;
    }

    public void setStreamFormatVersion(byte svr)
    {

        // Once set, the stream format version must be the same for all
        // invocations.

        if (streamFormatVersion == 0)
        {
            // The first non-zero format version sticks, and a later different value is only
            // traced. Passing 0 while unset leaves the field unset.
            streamFormatVersion = svr;
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(4112L, this, "setStreamFormatVersion:915", "streamFormatVersion=" + svr);
            }
        }
        else
        {
            if (streamFormatVersion != svr)
            { // reported, but not ffdc'ed
                ORBRas.orbTrcLogger.trace(4112L, this, "setStreamFormatVersion:919", "StreamFormatVersion conflict: received=" + svr
                                                                            + ", already set=" + streamFormatVersion);
            }
        }
    }

    /**
     * Negotiates against the target IOR's code set component. If negotiation yields a context, it
     * records the pair for this connection and adds a CodeSets service context holding the encoded
     * context.
     */
    private void addCodesetsContextIfPossible(ArrayList ctx, IOR ior)
    {
        // CodeSets
        CodeSetComponentInfo cinfo =
            (CodeSetComponentInfo)ior.getCodeSetComponentInfo();
        if (cinfo != null) // do we know target's codesets?
        {
            com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext csc =
                (com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext)
                orb.getCodeSetComponentInfo().
                negotiate(cinfo);

            if (csc != null) // do we have a CodeSets context to send?
            {
                setCodeSets(csc.getCharCodeSet(), csc.getWCharCodeSet());
                com.ibm.CORBA.iiop.CDROutputStream cdr = orb.newOutputStream();
                // putEndian starts the encapsulation with its byte-order flag, as the CDR encoding
                // of service context data requires.
                cdr.putEndian();
                csc.write(cdr);
                ctx.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
                            CodeSets.value, cdr.toByteArray()));
                // The temporary stream's buffer is released once toByteArray has produced the
                // context data.
                cdr.releaseBuffer();
            }

            // Marked complete whenever the IOR had code set information, even when no context
            // resulted, so later requests do not retry.
            codeSetNegotiationCompleted = true;
            if (Trc.enabled()) Trc.info("CodeSet Negotiation Completed", CLASS, "negotiateCodesets:960");
        }
    }

    /**
     * The partner version context is always added. The stream format version context is added only
     * for GIOP versions that advertise it.
     */
    private void addInitialContexts(ArrayList ctx, byte major, byte minor)
    {
        ctx.add(orb.getPartnerServiceCtx());
        if (GIOPVersion.getGIOPVersion(major, minor)
            .advertiseCustomMarshalStreamFormatVersion())
        {
            ctx.add(orb.getStreamFormatVersionCtx());
        }
    }

    // Send a CodeBase reference to the partner.
    private void addCodeBaseContext(ArrayList ctx)
    {
        // Adds a SendingContextRunTime context holding this ORB's codebase servant reference,
        // marshalled as an encapsulation, but only when codebase support is enabled.
        if (orb.getCbSupported())
        {
            IIOPOutputStream os = (IIOPOutputStream)orb.newOutputStream(this);
            os.putEndian();
            os.write_Object(orb.getCodeBaseServant(this));
            ctx.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
                        SendingContextRunTime.value,
                        os.toByteArray()));
            os.releaseBuffer();
        }
    }

    /**
     * Publishes a rebuilt connection list and resets request state, so the next request sends the
     * full list again.
     */
    private void setConnectionContexts(ArrayList ctx)
    {

        connectionContexts = new ServiceContext[ctx.size()];
        ctx.toArray(connectionContexts);

        // request and reply lists must be negotiated again for next message.
        postInitialRequestContexts = false;
        requestContexts = null;
    }

    // Synchronized so that no thread reads an incompletely built context list.
    public final synchronized ServiceContext[] getServiceContexts(IOR ior,
                                                                  byte major,
                                                                  byte minor)
    {

        // bootstrap requests carry only the partner version context
        if (ior.isBootstrap())
        {
            // Bootstrap requests get a new one-element array and leave every cached list
            // untouched.
            return new ServiceContext[] { orb.getPartnerServiceCtx() };
        }

        // First request on this connection: build and cache the full connection list.
        if (connectionContexts == null)
        {
            // No connection contexts known yet.  Build them.

            ArrayList ctx = new ArrayList();
            addInitialContexts(ctx, major, minor);
            addCodesetsContextIfPossible(ctx, ior);
            addCodeBaseContext(ctx);

            setConnectionContexts(ctx);
            return connectionContexts;
        }

        // Code sets are still open and this target offers them, so the cached list gains a
        // CodeSets context. setConnectionContexts makes the next request resend the whole list.
        if (!codeSetNegotiationCompleted && ior.getCodeSetComponentInfo() != null)
        {
            ArrayList ctx = new ArrayList(Arrays.asList(connectionContexts));
            addCodesetsContextIfPossible(ctx, ior);

            setConnectionContexts(ctx);

            return connectionContexts;
        }

        // Until setPostInitialRequestContexts is called, every request resends the full connection
        // list.
        if (!isPostInitialRequestContexts())
        {
            return connectionContexts;
        }

        // Either the connection context list is resent, or only the
        // initial contexts, or nothing when the partner caches them.
        if (requestContexts == null)
        {
            // Chosen once and cached. With alwaysSendConnectionContexts, every request repeats the
            // full list. A partner that caches request contexts gets an empty array, and any other
            // partner gets only the partner version and stream format contexts.
            if (orb.alwaysSendConnectionContexts())
            {
                requestContexts = connectionContexts; // return ALL connection contexts
            }
            else
            {
                if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor,
                                                                 partnerMinor,
                                                                 partnerExtended))
                {
                    // Partner does not cache request contexts.  Send partner service
                    // and GIOP-dependent contexts on every request.

                    ArrayList ctx = new ArrayList();
                    addInitialContexts(ctx, major, minor);

                    requestContexts = new ServiceContext[ctx.size()];
                    ctx.toArray(requestContexts);
                }
                else
                {
                    requestContexts = new ServiceContext[0]; // zero length array
                }
            }
        }

        return requestContexts;
    }

    /**
    * Return the array of service context objects to be used in a reply.
    * Returns null when there are no context objects to be sent.
    */
    public final ServiceContext[] getServiceContextReplyList()
    {
        // Returns null once the initial reply contexts have reached a partner that caches them,
        // unless the ORB always sends connection contexts.
        if (!orb.alwaysSendConnectionContexts())
        {
            if (isPostInitialReplyContexts())
            {
                return null;
            }
        }

        // Built once under replyContextsLock: the codebase context when supported, otherwise an
        // empty array.
        synchronized (replyContextsLock)
        {
            if (replyContexts == null)
            {
                if (orb.getCbSupported())
                {
                    replyContexts = new ServiceContext[1];
                    IIOPOutputStream os = (IIOPOutputStream)orb.newOutputStream(this);
                    os.putEndian();
                    os.write_Object(orb.getCodeBaseServant(this));
                    replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(SendingContextRunTime.value,
                                                                os.toByteArray());
                    os.releaseBuffer();
                }
                else
                {
                    replyContexts = new ServiceContext[0]; // zero length array
                }
            }
        }

        return replyContexts;
    }

    public void setAddressingDisposition(short disposition)
    {
        // The lock pairs this update with reads through getAddressingDisposition.
        synchronized (addrDispLock)
        {
            addressingDisposition = disposition;
        }
    }

    public short getAddressingDisposition()
    {
        synchronized (addrDispLock)
        {
            return addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts()
    {
        return postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts()
    {
        return postInitialReplyContexts;
    }

    /**
     * Cleared again only by setConnectionContexts, when the connection list changes.
     */
    public void setPostInitialRequestContexts()
    {
        postInitialRequestContexts = true;
    }

    /**
     * Set by respondTo after a reply with initial contexts went to a partner that caches them;
     * nothing in this class clears it.
     */
    public void setPostInitialReplyContexts()
    {
        postInitialReplyContexts = true;
    }

    /**
     * Stores the pooled-buffer form and drops the other forms, so the IOR and the delegate are
     * rebuilt from these bytes on demand.
     */
    public void setCodeBaseRefBytes(WsByteBuffer[] bytes)
    {
        synchronized (codeBaseServerIORLock)
        {
            codeBaseServerIORByteArray = null;
            codeBaseServerIORBytes = bytes;
            codeBaseServerIOR = null;
            codeBaseDelegate = null;
        }
    } // setCodeBaseRefBytes

    public void setCodeBaseRefByteArray(byte[] bytes)
    {
        synchronized (codeBaseServerIORLock)
        {
            codeBaseServerIORByteArray = bytes;
            codeBaseServerIORBytes = null;
            codeBaseServerIOR = null;
            codeBaseDelegate = null;
        }
    } // setCodeBaseRefByteArray

    // For returning the context bytes to the client.
    public WsByteBuffer[] getCodeBaseRefBytes()
    {
        // Returns the buffer form, deriving it on demand from the byte array or else by
        // marshalling the IOR. The result is null when no form is held.
        synchronized (codeBaseServerIORLock)
        {
            if (codeBaseServerIORBytes == null)
            {
                if (codeBaseServerIORByteArray == null)
                {
                    // Only the IOR is known, so it is marshalled and the resulting byte array is
                    // kept as well.
                    if (codeBaseServerIOR != null)
                    {
                        com.ibm.CORBA.iiop.CDROutputStream osStream = orb.newOutputStream();
                        codeBaseServerIOR.write(osStream);
                        codeBaseServerIORByteArray = osStream.toByteArray();
                        osStream.releaseBuffer();
                    }
                }
                // Wraps the byte array in one pooled buffer and caches that array of buffers.
                if (codeBaseServerIORByteArray != null)
                {
                    WsByteBuffer[] wrappedBuffers = new WsByteBuffer[1];
                    wrappedBuffers[0] = WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray);
                    codeBaseServerIORBytes = wrappedBuffers;
                }
            }

            return codeBaseServerIORBytes;
        }
    } // getCodeBaseRefBytes

    /**
     * Stores an unmarshalled reference and drops both byte forms. A non-equivalent reference
     * replacing an existing one is traced as a warning but is still stored.
     */
    public void setCodeBaseRef(IOR ref)
    {
        synchronized (codeBaseServerIORLock)
        {
            if (codeBaseServerIOR != null && !codeBaseServerIOR.isEquivalent(ref))
            {
                if (Trc.enabled()) Trc.warn("codeBaseRef conflict: ", ref.stringify(),
                                            " replacing ", codeBaseServerIOR.stringify(), CLASS, "setCodeBaseRef:1247");
            }
            codeBaseServerIORByteArray = null;
            codeBaseServerIORBytes = null;
            codeBaseServerIOR = ref;
            codeBaseDelegate = null;
        }
    } // setCodeBaseRef

    /**
     * Returns the IOR form, unmarshalling it from a byte form on first use. The result is null
     * when nothing was set.
     */
    public IOR getCodeBaseRef()
    {
        synchronized (codeBaseServerIORLock)
        {
            // first decide if we need to convert local byte array data to an IOR
            if (codeBaseServerIOR == null)
            {
                if (codeBaseServerIORBytes != null ||
                    codeBaseServerIORByteArray != null)
                {
                    // check if the information was unmarshalled on another connection from the same client & ORB
                    GIOPConnectionInfo gci = giopConnCtx == null ? null : giopConnCtx.getGIOPConnectionInfo();

                    // In framework mode the context's shared connection info may already hold the
                    // IOR for these bytes, which avoids a second unmarshal. The shared info is
                    // skipped when it is this connection, because its getCodeBaseRef(key) would
                    // call straight back into this method.
                    if (gci != null && gci != this)
                    {
                        if (codeBaseServerIORBytes == null)
                            codeBaseServerIORBytes = getCodeBaseRefBytes();
                        codeBaseServerIOR = gci.getCodeBaseRef(codeBaseServerIORBytes);
                    }

                    // if we still haven't got the IOR, create it now.
                    if (codeBaseServerIOR == null)
                    {
                        // Unmarshals from a byte array, first flattening the pooled buffers when
                        // only they are held.
                        if (codeBaseServerIORByteArray == null)
                            codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);

                        // create an input stream to use to unmarshal the IOR from the byte array
                        CDRInputStream myIStream = new CDRInputStream(orb, codeBaseServerIORByteArray, codeBaseServerIORByteArray.length);
                        // The bytes form an encapsulation, so the byte-order flag is consumed
                        // before the IOR is read.
                        myIStream.consumeEndian();
                        com.ibm.rmi.IOR tempRef = new com.ibm.rmi.IOR(orb);
                        tempRef.read(myIStream);
                        if (Trc.enabled()) Trc.info(tempRef.stringify(), CLASS, "getCodeBaseRef:1295");
                        // Cached here for later calls and for getFVDCodeBase, then offered to the
                        // shared connection info, if any.
                        codeBaseServerIOR = tempRef;

                        // cache the reference in the shared connection info
                        if (gci != null)
                            gci.cacheCodeBaseRef(tempRef, codeBaseServerIORBytes);
                    }

                    // If the partner supports callbacks over the same connection,
                    // set this connection on the codebase IOR profile.
                    Profile profile = codeBaseServerIOR.getProfile();
                    // Only com.ibm.rmi.Profile instances can be bound to a connection. cleanUp
                    // sets the binding back to null when the connection is released.
                    if (profile instanceof com.ibm.rmi.Profile)
                    {
                        if (PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended()))
                        {
                            if (Trc.enabled()) Trc.info("Adding Connection to codebase IOR profile", CLASS, "getCodeBaseRef:1308");
                            ((com.ibm.rmi.Profile)profile).setConnection(this);
                        }
                    }
                }
            }

            return codeBaseServerIOR;
        }
    } // getCodeBaseRef


    /**
     * GIOPConnectionInfo form. The key is ignored because this connection holds a single codebase
     * reference.
     */
    public IOR getCodeBaseRef(WsByteBuffer[] key)
    {
        return getCodeBaseRef();
    } // getCodeBaseRef

    /**
     * The key is ignored; this behaves exactly like setCodeBaseRef.
     */
    public void cacheCodeBaseRef(IOR ref, WsByteBuffer[] key)
    {
        setCodeBaseRef(ref);
    } // cacheCodeBaseRef

    /**
     * Negotiates against a partner's code set component and records the result. It stores nothing
     * and returns null when negotiation yields null.
     */
    private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(com.ibm.CORBA.iiop.CodeSetComponentInfo info)
    {
        com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext c =
            (com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext)
            orb.getCodeSetComponentInfo().negotiate(info);
        if (c != null)
            setCodeSets(c.getCharCodeSet(), c.getWCharCodeSet());
        return c;
    }

    /**
     * The first value wins for char and wchar independently. Example: calls with (A, 0) and then
     * (B, C) leave char A, with the conflict traced, and store wchar C.
     */
    public void setCodeSets(int charSet, int wcharSet)
    {
        synchronized (codesetLock)
        {
            if (tcsChar == 0)
            {
                this.tcsChar = charSet;
            }
            else if (tcsChar != charSet)
            {
                if (Trc.enabled()) Trc.warn("charSet conflict: received ", Trc.str(charSet),
                                            " already set to ", Trc.str(tcsChar), CLASS, "setCodeSets:1365");
            }

            if (tcsWChar == 0)
            {
                this.tcsWChar = wcharSet;
            }
            else if (tcsWChar != wcharSet)
            {
                if (Trc.enabled()) Trc.warn("wcharSet conflict: received ", Trc.str(wcharSet),
                                            " already set to ", Trc.str(tcsWChar), CLASS, "setCodeSets:1373");
            }
        } // synchronized
    }

    // Use in CDRin/OutStreams for lazy codeset determination.
    public int getCharCodeSet()
    {
        synchronized (codesetLock)
        {
            return tcsChar;
        }
    }

    public int getWCharCodeSet()
    {
        synchronized (codesetLock)
        {
            return tcsWChar;
        }
    }

    /**
     * Builds the FVD codebase delegate from the current codebase IOR once and caches it. Every
     * codebase setter drops it, so the next call rebuilds it.
     */
    public CodeBase getFVDCodeBase()
    {
        synchronized (codeBaseServerIORLock)
        {

            if (codeBaseDelegate == null)
            {
                codeBaseDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
            }
            return codeBaseDelegate;
        }

    }

    /**
    * Returns input stream used to read from the socket connection to the client
    */
    public InputStream getInputStream()
    {
        return inputStream;
    }

    /**
    * Returns the reference to the server who accepted this connection.
    */
    public ServerGIOP getServerGIOP()
    {
        return server;
    }


    public boolean isVersionIdSent() { return versionIdSent; }

    public void setVersionIdSent() { versionIdSent = true; }


    /**
     * Reads the next message into the shared buffer (or a dedicated buffer
     * for messages too large for it) and builds an input stream for it.
     */
    public IIOPInputStream createInputStream() throws Exception
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:1452");
        }

        // Bytes left over from the previous call, such as the start of the next message read
        // ahead.
        bytesAlreadyRead = endDataOffset - startMsgOffset;
        IIOPInputStream inStream;
        Message message = null;
        byte[] bufForLargeMsg = null;

        // Fewer than 12 bytes means the GIOP header is incomplete and must be read first.
        if (bytesAlreadyRead < 12) // GIOP header size
        {
            // reallocate buf if the data has moved too far into it
            if (endDataOffset > (0.8 * halfBufferSize))
            {
                // Compacts into a fresh buffer. Example: bufferSize 2048 gives halfBufferSize 1024
                // and a limit of 819.2; with startMsgOffset 895 and endDataOffset 900, the 5
                // leftover bytes move to offset 0.
                byte[] oldbuf = buf;
                buf = new byte[bufferSize];
                System.arraycopy(oldbuf, startMsgOffset, buf, 0, bytesAlreadyRead);
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
            }
            // Reads at least the rest of the header and at most up to the half mark. In the
            // example that is at least 7 and at most 1019 bytes.
            readMoreData(buf,
                         endDataOffset,
                         12 - bytesAlreadyRead,
                         (halfBufferSize - endDataOffset));
        }

        try
        {
            // Parses the header at startMsgOffset. A GIOP minor version above the ORB's maximum is
            // refused.
            message = Message.createMessage(buf, startMsgOffset);
            if (message.getGIOPMinor() > orb.getMaxGIOPMinor())
            {
                throw new GIOPVersionException(message.getGIOPMajor()
                                               + "."
                                               + message.getGIOPMinor());
            }
        }
        catch (GIOPVersionException ex)
        {
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L, this, "createInputStream:1492", "Exception=" + ex);
            }

            // The partner is told with a MessageError before the exception propagates. When called
            // from doReaderWorkOnce, the connection is then purged.
            sendGIOPExceptionMessage(ex);

            throw ex;
        }

        // Whole message length including the header, as the offset arithmetic below treats it.
        int msgSize = message.getSize();

        // GIOP version for internal ORB usage
        if (firstMessage)
        {
            // Only the first message fixes the connection's GIOP version.
            GIOPMajor = message.getGIOPMajor();
            GIOPMinor = message.getGIOPMinor();
            firstMessage = false;
        }

        // Messages that do not fit in buf get their own buffer.
        if (startMsgOffset + msgSize > buf.length)
        {
            // Example: startMsgOffset 0, a 3000-byte message and a 2048-byte buf lead to a
            // 3000-byte array, with the bytes already read copied to its start.
            bufForLargeMsg = new byte[msgSize];
            System.arraycopy(buf, startMsgOffset, bufForLargeMsg, 0, bytesAlreadyRead); //data already read
        }

        // Ensure that we've read all of the current message.
        if (msgSize > bytesAlreadyRead)
        {
            if (bufForLargeMsg == null)
            {
                int sizeFragment;
                // A message ending past 80% of the first half is read exactly to its end, so
                // nothing beyond it lands in buf. Otherwise reading may continue up to the half
                // mark and pull in the next message. Example: start 0, size 100 and half 1024
                // allow up to 1024 - endDataOffset bytes.
                if (startMsgOffset + msgSize > (0.8 * halfBufferSize))
                {
                    sizeFragment = msgSize - bytesAlreadyRead;
                }
                else
                {
                    sizeFragment = halfBufferSize - endDataOffset;
                }
                readMoreData(buf, endDataOffset, msgSize - bytesAlreadyRead, sizeFragment);
            }
            else
            {
                // this read will fill up the "large message" buffer
                readMoreData(bufForLargeMsg, bytesAlreadyRead, msgSize - bytesAlreadyRead, msgSize - bytesAlreadyRead);
            }
        }

        // create input stream
        if (bufForLargeMsg == null)
        {
            inStream = createStreamObject(buf, startMsgOffset, message);
            // The next message starts right after this one; any read-ahead bytes sit between here
            // and endDataOffset.
            startMsgOffset += msgSize;
        }
        else
        {
            inStream = createStreamObject(bufForLargeMsg, 0, message);
            // The large message took every byte from startMsgOffset on, so buf is marked empty
            // from that point.
            endDataOffset = startMsgOffset;
        }

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:1553");
        }
        return inStream;
    } // createInputStream

    /**
     * @param buf - byte array
     * @param offset - offset within buffer
     * @param message - message whose stream object is created
     * @return a IOP input stream used to unmarshal message body
     */
    public IIOPInputStream getStreamObject(byte buf[], int offset, Message message) throws Exception
    {
        // Lets the message pick its own stream class; unlike createStreamObject, no type check is
        // done here.
        return message.getStreamObject(orb, this, buf, offset);
    }

    /**
     * Accessor for the connection service contexts.  These service contexts
     * will be contained in the service context list for the first request sent
     * or received on this connection.
     */
    public ServiceContext[] getConnectionServiceContexts()
    {
        return connectionContexts;
    }

    public ServiceContext[] getRequestServiceContexts()
    {
        return requestContexts;
    }

    public ServiceContext[] getReplyServiceContexts()
    {
        return replyContexts;
    }

    /**
     * Chooses the stream class by message type: ServerRequestImpl for requests, ClientResponseImpl
     * for replies and a plain IIOPInputStream for the other known types. Any other type throws
     * INTERNAL.
     */
    private IIOPInputStream createStreamObject(byte buf[], int offset, Message message) throws Exception
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:1594");
        }

        IIOPInputStream inStream;

        switch (message.getType())
        {
            case Message.GIOPRequest:
                ((RequestMessage)message).setOrb((com.ibm.CORBA.iiop.ORB)orb);
                // The ORB is set on the request message before the server request stream is built
                // from it.
                inStream = new ServerRequestImpl(this, buf, (RequestMessage)message, offset);
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1605");
                }
                break;

            case Message.GIOPReply:
                inStream = new ClientResponseImpl(this, buf, (ReplyMessage)message, offset);
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1613");
                }
                break;

            case Message.GIOPLocateRequest:
                ((LocateRequestMessage)message).setOrb((com.ibm.CORBA.iiop.ORB)orb);
                // FALLTHROUGH

            case Message.GIOPCancelRequest:
                // FALLTHROUGH

            case Message.GIOPLocateReply:
                // FALLTHROUGH

            case Message.GIOPCloseConnection:
                // FALLTHROUGH

            case Message.GIOPMessageError:
                // FALLTHROUGH

            case Message.GIOPFragment:
                inStream = new IIOPInputStream(this, buf, message, offset);
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1627");
                }
                break;

            default:
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1633");
                }
                throw new INTERNAL("Bad GIOP message type:0x" +
                                   Integer.toHexString(message.getType()),
                                   1229125000,
                                   CompletionStatus.COMPLETED_NO);
        } //switch

        return inStream;
    } // createStreamObject


    /**
     * Reads from the input stream into destination until at least
     * minAmountToRead bytes have been read.
     * @param fragSize is the maximum number of bytes to be added to the
     *        buffer.
     */
    private void readMoreData(byte[] destination,
                              int offset,
                              int minAmountToRead,
                              int fragSize)
    throws IOException
    {
        // Reads at least minAmountToRead and at most fragSize bytes, stopping as soon as the
        // minimum is reached even if fragSize would allow more.
        int totalBytesRead = 0;
        readLoop:
        while (totalBytesRead < fragSize)
        {
            // Per-attempt counters, reset each time the outer loop starts a new read.
            int numTimeouts = 0;
            int interruptedBytes = 0;

            while (true)
            {
                // A read interrupted by InterruptedIOException keeps its partial count in
                // interruptedBytes, so the retry continues after those bytes and its result
                // includes them.
                int morebytes;
                try
                {
                    // Block read, which could take a while.
                    morebytes = inputStream.read(destination,
                                                 offset + totalBytesRead + interruptedBytes,
                                                 fragSize - totalBytesRead - interruptedBytes)
                                + interruptedBytes;
                }
                catch (InterruptedIOException iioex)
                {
                    // keep the bytes transferred before the interruption
                    interruptedBytes += iioex.bytesTransferred;
                    continue;
                }
                catch (SocketException se)
                {
                    // Example: five SocketExceptions in a row are retried while numTimeouts goes
                    // from 0 to 4, and the sixth is rethrown.
                    if (numTimeouts++ >= 5)
                    {
                        throw se;
                    }
                    continue;
                }

                // read returns -1 at end of stream; with no interrupted bytes pending, this
                // becomes an IOException.
                if (morebytes < 0)
                {
                    throw new IOException("bytesRead < 0");
                }
                totalBytesRead += morebytes;

                // Stop reading once at least minAmountToRead bytes are in.
                if (totalBytesRead >= minAmountToRead)
                    break readLoop;
                // Restarts the outer loop, which resets the retry counters and stops once fragSize
                // is filled.
                continue readLoop;
            } //while (true)
        } //while( totalBytesRead < fragSize )

        // Don't update the buf-related counters if we're reading into some other array.
        if (destination == buf)
        {
            // Only buf's offsets track reads; reads into a large-message array leave them alone.
            endDataOffset += totalBytesRead;
            bytesAlreadyRead += totalBytesRead;
        }
    } // readMoreData

    /**
     * Tells the partner its GIOP version is unsupported by sending a MessageError built with this
     * ORB's maximum GIOP minor version.
     */
    public void sendGIOPExceptionMessage(GIOPVersionException e)
    {
        // The stream is created inside doPrivileged, so its construction runs with this code's
        // permissions rather than the caller's.
        final IIOPOutputStream os =
            (IIOPOutputStream)AccessController.doPrivileged(
                new PrivilegedAction()
                {
                    public Object run()
                    {
                        return new IIOPOutputStream(orb, Connection.this);
                    }
                });

        Message message = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
        os.setMessage(message);
        // Connection context case
        if (!useCFW)
            message.write(os);
        // Sent one-way: send waits for no reply and returns null.
        send(os, true);
    } // sendGIOPExceptionMessage

    /**
     * Called when in connection context mode.
     * Sets a COMM_FAILURE as the response of the call for this requestId.
     */
    public void notifyErrorResponse(int requestID, Exception ex)
    {
        // Used in framework mode: the outstanding call for the id gets a COMM_FAILURE with
        // COMPLETED_MAYBE, which getCallStream then throws to the waiting thread.
        OutCallDesc call = ((OutCallDesc)out_calls.get(new Integer(requestID)));
        CompletionStatus completionStatus = CompletionStatus.COMPLETED_MAYBE;
        COMM_FAILURE sysex = new COMM_FAILURE("notifyErrorResponse:1728, reason=" + ex.getMessage() + ", state=" + state, 1229124358, completionStatus);
        call.setResponse(sysex);
    } // notifyErrorResponse

    /**
     * If message is response, get call stream object corresponding to request
     * message ID and place response stream in it.  If incoming message is a
     * request, dispatch it.
     */
    public void processInput(IIOPInputStream inStream)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "processInput:1746");
        }

        // Marks input as in progress for isBusy and cleanUp while the message is routed.
        setProcessingInput(true);

        // Registers a fragment list first, so fragments that follow this message find it.
        handleFirstFragment(inStream);
        Message msg = (Message)inStream.getMessage();
        int msgType = msg.getType();
        Integer msgID = new Integer(msg.getRequestId());

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "processInput:1757", "messageType=" + msg.getTypeName());
        }

        switch (msgType)
        {
            case Message.GIOPReply:
                // FALLTHROUGH
            case Message.GIOPLocateReply:
            {
                // A waiting call without a response takes the stream; a duplicate or late reply
                // skips this branch.
                OutCallDesc call = ((OutCallDesc)out_calls.get(msgID));
                if (null != call && !call.isResponseSet())
                {
                    call.setResponse(inStream);
                    break;
                }

                // Otherwise any fragment list for the id gets the reply's exception information at
                // its front, and its waiting reader is notified.
                LinkedList fragList = (LinkedList)fragments.get(msgID);

                if (fragList != null)
                {

                    synchronized (fragList)
                    {
                        if (msgType == Message.GIOPReply)
                        {
                            ReplyMessage reply = (ReplyMessage)msg;
                            switch (reply.getReplyStatus())
                            {
                                case 1: // USER_EXCEPTION
                                    // pass the exception ID up at the front of the list.
                                    fragList.addFirst(reply.getExceptionId());
                                    break;
                                case 2: // SYSTEM_EXCEPTION
                                    // pass the System Exception up at the front of the list.
                                    fragList.addFirst(reply.getSystemException());
                                    break;
                                default:
                                    break;
                            } //switch
                        }
                        else
                        {
                            LocateReplyMessage locateReply = (LocateReplyMessage)msg;
                            if (locateReply.getLocateReplyStatus() == 4) // SYSTEM_EXCEPTION
                            {
                                // pass the exception up, at the front of the list instead of the end.
                                fragList.addFirst(locateReply.getSystemException());
                            }
                        }
                        // Notify the thread that inputstream was added to the list
                        fragList.notify();
                    } // synchronized
                } //if (fragList != null)
                break;
            }

            case Message.GIOPRequest:
            // FALLTHROUGH
            case Message.GIOPLocateRequest:
            // Dispatch or thread-switch to a requestHandler
            // based on orb.useWorkQueue()
            {
                // With a work queue, the request runs on a pool thread and this reader returns at
                // once. Otherwise it runs on this thread, counted by requestBegins and requestEnds
                // even if doWork throws.
                if (orb.useWorkQueue())
                {
                    WorkUnitImpl work = new WorkUnitImpl(server.getRequestHandler(),
                                                         this, inStream);
                    orb.getThreadPool().startWorkerThread(work);
                }
                else
                {
                    requestBegins();
                    try
                    {
                        doWork(server.getRequestHandler(), inStream);
                    }
                    finally
                    {
                        requestEnds();
                    }
                }
                break;
            }

            case Message.GIOPCancelRequest:
            {
                // A cancel only reaches requests still collecting fragments. CANCEL_REQUEST goes
                // ahead of any queued fragments.
                LinkedList fragList = (LinkedList)fragments.get(msgID);
                if (fragList != null)
                {
                    synchronized (fragList)
                    {
                        fragList.addFirst(Connection.CANCEL_REQUEST);
                        // Notify the thread that canc_req object was added to the list
                        fragList.notify();
                    }
                }
                break;
            }

            case Message.GIOPFragment:
            {
                // Ignore orphaned fragments; such requests have no
                // established list to receive them.
                LinkedList fragList = (LinkedList)fragments.get(msgID);
                if (fragList != null)
                {
                    synchronized (fragList)
                    {
                        // Fragments queue in arrival order behind earlier ones.
                        fragList.add(inStream);
                        if (!msg.isFragmentToFollow())
                        {
                            fragList.add(END_FRAG);
                            // The last fragment is followed by END_FRAG, and the table entry is
                            // dropped. The list stays reachable from the stream it was given in
                            // handleFirstFragment.
                            fragments.remove(msgID);
                        }
                        // Notify the thread that a fragment was added to the list
                        fragList.notify();
                    }
                }
                else
                {
                    if (Trc.enabled()) Trc.info("Ignoring orphaned fragment (reqId=",
                                                Trc.str(msgID), ")", CLASS, "processInput:1868");
                }
                break;
            }

            case Message.GIOPCloseConnection:
                // CloseConnection from the partner fails calls through CONN_REBIND with
                // COMPLETED_NO.
                purge_calls(Reason.CONN_REBIND);
                break;

            default:
                // MessageError and any other unhandled type abort the connection.
                purge_calls(Reason.CONN_ABORT);
        } //switch

        setProcessingInput(false);

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L, this, "processInput:1884");
        }
    } // processInput


    // If more fragments follow, prepare an entry in the fragments table
    // to collect them.
    public void handleFirstFragment(IIOPInputStream inStream)
    {

        Message msg = (Message)inStream.getMessage();
        Integer reqId = msg.getRequestId();
        // Unfragmented messages need no list.
        if (!msg.isFragmentToFollow())
        {
            return;
        }

        switch (msg.getType())
        {
            // Avoid interest in orphan or duplicate replies
            case Message.GIOPReply:
            case Message.GIOPLocateReply:
            {
                // Replies nobody waits for, or that already have a response, get no list, so their
                // fragments are later ignored as orphans.
                OutCallDesc call = ((OutCallDesc)out_calls.get(reqId));
                if (null == call || call.isResponseSet())
                {
                    return;
                }
                break;
            }
            case Message.GIOPFragment:
                return; //initial frag has already come

            default:
                break;
        }

        // Keyed by the same request id that the following Fragment messages carry. A second first
        // piece with the same id replaces the earlier list.
        LinkedList concatenated = new LinkedList();
        fragments.put(reqId, concatenated);
        if (inStream instanceof IIOPInputStream)
        {
            inStream.setFragmentsList(concatenated);
        }
        if (Trc.enabled()) Trc.info("request Id =" + reqId.toString(), CLASS, "handleFirstFragment:1917");
    }

    /**
     * Public entry that fails the connection with Reason.FAILING, so calls fail with
     * COMPLETED_MAYBE.
     */
    public void purge_calls()
    {
        purge_calls(Reason.FAILING);
    }

    /**
     * Purge all calls and complete any work in progress
     */
    private synchronized void purge_calls(Reason reason)
    {
        if (Trc.enabled()) Trc.begin2(reason, state, CLASS, "purge_calls:1941");

        // Only the first purge fails waiting calls and detaches the transport. Once ABORT,
        // CLOSE_RECVD or CLOSED is set, later calls just settle on CLOSED.
        if (state == State.ABORT || state == State.CLOSE_RECVD || state == State.CLOSED)
        {
            if (state != State.CLOSED)
            {
                setState(State.CLOSED);
            }
            if (Trc.enabled()) Trc.complete(CLASS, "purge_calls:1958");
            return;
        }

        int majorError;
        CompletionStatus status;

        // An orderly close by the partner means requests were not processed, so COMPLETED_NO. Any
        // other reason leaves it open whether they ran, hence COMPLETED_MAYBE, with a minor code
        // that depends on an earlier write timeout.
        if (reason == Reason.CONN_REBIND)
        {
            setState(State.CLOSE_RECVD);
            majorError = 1229124357;
            status = CompletionStatus.COMPLETED_NO;
        }
        else
        {
            setState(State.ABORT);
            status = CompletionStatus.COMPLETED_MAYBE;
            if (writeTimeoutOccured)
            {
                majorError = 1229126405;
            }
            else
            {
                majorError = 1229124358;
            }
        }
        //Sets the exception out_call table, so that sending threads of those out_calls
        //can know they've failed.
        COMM_FAILURE sysex = new COMM_FAILURE("purge_calls:1984 " + reason + ", " + state, majorError, status);

        // Outstanding calls are not failed here when using the connection framework.
        if (!useCFW)
        {

            // Cancel and Clear all threads waiting for a message reply
            for (Enumeration e = out_calls.elements(); e.hasMoreElements();)
            {
                // Every outstanding call gets the same exception as its response.
                OutCallDesc call = ((OutCallDesc)e.nextElement());
                call.setResponse(sysex);
            }

            // wake threads waiting on their fragment lists
            for (Enumeration e = fragments.elements(); e.hasMoreElements();)
            {
                // Readers waiting on fragment lists find the exception at the front of their list
                // and are notified.
                LinkedList fragList = (LinkedList)e.nextElement();
                synchronized (fragList)
                {
                    fragList.addFirst(sysex);
                    fragList.notify();
                }
            }

            out_calls.clear();
        }

        // Store local and remote address information before
        // removing the transport connection.
        if (transportConnection != null)
        {
            // Copies the addresses into the fallback fields that the getters read when no
            // transport connection is set, then asks the transport to remove the connection.
            localPort = transportConnection.getLocalPort();
            remotePort = transportConnection.getRemotePort();
            remoteHost = transportConnection.getRemoteHost();
            localHost = transportConnection.getLocalHost();
            transportConnection.removeConnection();
        }

        // Setting CLOSED wakes anything waiting in waitForStateChange.
        setState(State.CLOSED);

        if (Trc.enabled()) Trc.complete(CLASS, "purge_calls:2033");
    }


    /**
     * Sets the streams and transport connection and marks the connection
     * established.
     */
    public void setStreams(InputStream is, OutputStream os, TransportConnection transportConnection)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "setStreams:2053",
                                      "setting streams into " + this
                                      + ", transport conn params:" + transportConnection.getConnectionParameterString());
        }

        // The streams are stored before the state change, so threads released by ESTABLISHED
        // through the monitor find them in place.
        this.inputStream = is;
        this.outputStream = os;
        this.transportConnection = transportConnection;
        setState(State.ESTABLISHED);
    } // setStreams


    /**
    * Switches to the GIOP connection framework.
    */
    public void setContext(TransportConnection transportConnection, GIOPConnectionContext giopConnCtx)
    {
        // Framework mode: the message reader and writer stand in for socket streams, and useCFW
        // changes how write, send, respondTo and purge_calls behave.
        useCFW = true;
        this.giopConnCtx = giopConnCtx;
        inputContext = (MessageReader)giopConnCtx.getReadInterface();
        outputContext = (MessageWriter)giopConnCtx.getWriteInterface();
        setStreams(inputContext, outputContext, transportConnection);
    }

    public void setContext(TransportConnection transportConnection,
                           GIOPConnectionContext giopConnCtx,
                           GIOPConnectionProfile profile)
    {

        // The profile's packed partner version is unpacked before storing. Code sets are applied
        // only when the profile carries them.
        setPartnerVersion(PartnerVersionUtil.unpackMajor(profile.getPartnerVersion()),
                          PartnerVersionUtil.unpackMinor(profile.getPartnerVersion()),
                          profile.getPartnerExtended());

        com.ibm.CORBA.iiop.CodeSetComponentInfo cs = profile.getCodeSetComponentInfo();

        if (cs != null)
            setCodeSets(cs);

        setContext(transportConnection, giopConnCtx);
    }

    public void setContext(CallLink callLink, TransportConnection transportConnection, GIOPConnectionContext giopConnectionContext)
    {
        // Copies code sets, partner version and stream format version from the context's shared
        // connection info before switching to framework mode.
        this.callLink = callLink;
        setGIOPConnectionInfo(giopConnectionContext.getGIOPConnectionInfo());
        setContext(transportConnection, giopConnectionContext);
    }

    // Copy information from the remote GIOPConnectionInfo parent.
    private void setGIOPConnectionInfo(GIOPConnectionInfo remoteInfo)
    {
        setCodeSets(remoteInfo.getCharCodeSet(), remoteInfo.getWCharCodeSet());
        setPartnerVersion(remoteInfo.getPartnerMajor(), remoteInfo.getPartnerMinor(), remoteInfo.getPartnerExtended());
        setStreamFormatVersion(remoteInfo.getStreamFormatVersion());
    }

    /**
     * Get the code set component for this ORB.
     */
    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return orb.getCodeSetComponentInfo();
    }

    /**
    * Sets the current connection state to aborted.  Pending calls
    * are not purged.
    */
    public void abortConnection()
    {
        // Only the state changes, and waiting calls are not failed. A later purge_calls sees ABORT
        // and just moves the state to CLOSED.
        setState(State.ABORT);
    }

    /**
     * Sends a GIOP request and waits for the response.
     */
    public IIOPInputStream invoke(IIOPOutputStream outStream) throws SystemException
    {
        // Requests are sent expecting a response; send does the waiting.
        return send(outStream, false);
    }

    private void write(IIOPOutputStream os, boolean expectResponse) throws IOException
    {
        // The transport is told before every write whether a reply is expected.
        transportConnection.preWrite(expectResponse);
        if (useCFW)
            os.writeTo(callLink, giopConnCtx);
        else
        {
            os.writeTo(outputStream);
            outputStream.flush();
        }
    }

    /**
     *  Send a GIOP message.  Unless oneWay is set, waits for and
     *  returns the response.
     */
    public IIOPInputStream send(IIOPOutputStream outStream, boolean oneWay)
    {
        IIOPInputStream callStream = null;

        // Any send counts as use, which ends the busy status of a new connection.
        newConnection = false;
        final Message message = (Message)outStream.getMessage();
        final int id = message.getRequestId();
        Integer requestID = id;
        int messageType = message.getType();
        OutCallDesc call = null;

        if (Trc.enabled()) Trc.begin1("reqID=" + id + " type=" + message.getTypeName(), CLASS, "send:2194");

        // A fragment continues a call registered by an earlier send or sendFragment. Any other
        // message registers a fresh call before writing, replacing an entry with the same id.
        if (messageType == Message.GIOPFragment)
        {
            call = (OutCallDesc)out_calls.get(requestID);
        }
        else
        {
            call = new OutCallDesc();
            out_calls.put(requestID, call);
        }

        try
        {
            try
            {
                // Blocks while OPENING. Any state other than ESTABLISHED raises TRANSIENT, which
                // the catch below handles like a socket error.
                checkEstablished();

                write(outStream, !oneWay);
                outStream.lastFragSent(); //notify stream that its last fragment has been written

            }
            catch (Exception ex)
            {
                // A socket write timeout becomes NO_RESPONSE, and the connection is not purged.
                if (ex instanceof IIOPOutputStream.SocketWriteTimeOutException)
                {
                    NO_RESPONSE noResponse = new NO_RESPONSE(ex.getMessage(), 1229126405, CompletionStatus.COMPLETED_NO);
                    noResponse.initCause(ex.getCause());
                    throw noResponse;
                }
                else if ((ex instanceof SocketException) || (ex instanceof TRANSIENT))
                {
                    // After an earlier write timeout only this call fails. Otherwise the
                    // connection is marked FAILING and purged, which fails every other waiting
                    // call too.
                    if (writeTimeoutOccured)
                    {
                        COMM_FAILURE sysEx = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = " + getRemotePort(),
                                                              1229126405, CompletionStatus.COMPLETED_NO);
                        sysEx.initCause(ex);
                        throw sysEx;
                    }
                    else
                    {
                        setState(State.FAILING);
                        purge_calls(Reason.CONN_ABORT);
                        COMM_FAILURE sysEx = new COMM_FAILURE(ex.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
                        sysEx.initCause(ex);
                        throw sysEx;
                    }
                }
                else
                {
                    // Any other error also purges the connection.
                    setState(State.FAILING);
                    purge_calls(Reason.CONN_ABORT);
                    COMM_FAILURE sysEx = new COMM_FAILURE(ex.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
                    sysEx.initCause(ex);
                    throw sysEx;
                }
            }

            // Message is sent.  One-way case is waiting for nothing...
            if (oneWay)
            {
                if (Trc.enabled()) Trc.complete("reqID=" + id + ":one-way", CLASS, "send:2237");

                return null;
            }

            if (transportConnection != null)
            {
                transportConnection.preReply();
            }
            // Blocks until the reader thread delivers the reply or a failure, or until the timeout
            // fires.
            callStream = getCallStream(call, message, id);

        }
        finally
        {
            // The call is unregistered in every case, including one-way sends and failures.
            out_calls.remove(requestID);
        }

        if (false == useCFW)
        {
            // Done elsewhere in connection framework mode.
            Message inMsg = ((Message)callStream.getMessage());
            // A fragmented reply is completed here by reading its remaining fragments through the
            // stream's fragment list.
            if (inMsg.isFragmentToFollow())
            {
                inMsg.read(callStream);
                if (callStream.isFirstFragment())
                    callStream.logCommTrace();
            }
        }

        if (Trc.enabled()) Trc.complete("reqID=" + id + " type=" + message.getTypeName(), CLASS, "send:2268");

        return callStream;
    } // send - client only


    // Wait for an InputStream response object and return it, else throw
    // whatever exception is found to take its place.
    // For the locate message, use the locate timeout instead of the
    // request timeout.
    private IIOPInputStream getCallStream(OutCallDesc call, Message message, int id)
    {
        Object response;
        // LocateRequests use locateTimeout and every other message requestTimeout; 0 means wait
        // until a response or failure is set.
        long timeout = ((message instanceof LocateRequestMessage) ? locateTimeout
                        : requestTimeout);
        boolean finiteWait = (0 != timeout);
        // Example: a 30000 ms timeout at time T gives a deadline of T+30000. After a wake-up at
        // T+12000 the next wait is 18000, and once the remainder reaches 0 or less a NO_RESPONSE
        // timeout becomes the response.
        long deadline = finiteWait ? System.currentTimeMillis() + timeout : 0;
        long waitTime = timeout;

        while ((response = call.getResponse()) == null)
        {
            try
            {
                call.waitForResponse(waitTime);
            }
            catch (InterruptedException intrEx)
            {
                // With user interrupts allowed, an interrupt ends the wait with NO_RESPONSE.
                // Otherwise it is traced and waiting resumes.
                if (allowUserInterrupt)
                {
                    call.setResponse(new NO_RESPONSE("Request " + id +
                                                     " interrupted by user",
                                                     1229126403,
                                                     CompletionStatus.COMPLETED_MAYBE));
                    continue;
                }
                if (Trc.enabled()) Trc.warn(intrEx, CLASS, "getCallStream2303");
            }

            if (finiteWait)
            {
                waitTime = deadline - System.currentTimeMillis();
                if (waitTime <= 0)
                {
                    call.setResponse(new NO_RESPONSE("Request " + id +
                                                     " timed out",
                                                     1229126401,
                                                     CompletionStatus.COMPLETED_MAYBE));
                }
            }
        } //while

        // Failures set as responses are thrown, and in framework mode the framework is first told
        // the request is finished.
        if (response instanceof SystemException)
        {
            if (useCFW)
                giopConnCtx.finishRequest(id);

            Trc.ffdc((SystemException)response, CLASS, "getCallStream:2327");
            throw (SystemException)response;
        }
        else
        {
            return (IIOPInputStream)response;
        }
    }

    /**
     * Send a GIOP fragment.
     */
    public void sendFragment(IIOPOutputStream outStream, int id, int msgType, boolean increment) throws Exception
    {
        Integer requestID = id;
        newConnection = false;

        try
        {
            checkEstablished();
            OutCallDesc call = null;
            // out_calls changes are made under the connection's monitor; the write itself happens
            // outside it.
            synchronized (this)
            {
                switch (msgType)
                {
                    case Message.GIOPCancelRequest:
                    {
                        // Cancelling drops the call, so nothing waits for a reply.
                        out_calls.remove(requestID);
                        break;
                    }

                    case Message.GIOPRequest:
                        // FALLTHROUGH
                    case Message.GIOPLocateRequest:
                        // With increment true, this is a later piece of a message already
                        // registered, and the call stored on the stream is reused. With false, a
                        // new call is registered and stored on the stream for the pieces that
                        // follow.
                        if (increment)
                        {
                            call = outStream.getCall();
                        }
                        else
                        {
                            call = new OutCallDesc();
                            out_calls.put(requestID, call);
                            outStream.setCall(call);
                        }

                        // put in check for call status here
                        SystemException x = call.getResponseException();
                        // If the call has already failed, for example through purge_calls, sending
                        // the rest of the message stops with that exception.
                        if (x != null)
                        {
                            Trc.ffdc(x, CLASS, "sendFragment:2371");
                            throw x;
                        }

                        // FALLTHROUGH

                    default:
                        break;
                }
            }

            write(outStream, false);

        }
        catch (Exception ex)
        {

            if (Trc.enabled()) Trc.warn(ex, CLASS, "sendFragment:2382");

            // On any failure the call is unregistered; unlike send, the connection is not purged.
            out_calls.remove(requestID);

            if (ex instanceof IIOPOutputStream.SocketWriteTimeOutException)
            {
                NO_RESPONSE noResponse = new NO_RESPONSE(ex.getMessage(), 1229126405, CompletionStatus.COMPLETED_NO);
                noResponse.initCause(ex.getCause());
                throw noResponse;
            }
            else if ((ex instanceof SocketException) || (ex instanceof TRANSIENT))
            {
                if (writeTimeoutOccured)
                {

                    COMM_FAILURE sysEx = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = " + getRemotePort(),
                                                          1229126405, CompletionStatus.COMPLETED_NO);
                    sysEx.initCause(ex);
                    throw sysEx;
                }
                else
                {
                    COMM_FAILURE sysEx = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = " + getRemotePort(),
                                                          1229124368, CompletionStatus.COMPLETED_NO);
                    sysEx.initCause(ex);
                    throw sysEx;
                }
            }
            else
            {
                // Other exceptions, including a SystemException from an already failed call, are
                // rethrown unchanged.
                throw ex;
            }
        }
    } // sendFragment (client only)


    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream outStream) throws Exception
    {
        // Called before the try, so a TRANSIENT for a connection that is not established
        // propagates unwrapped.
        checkEstablished();

        try
        {
            write((IIOPOutputStream)outStream, false);
        }
        catch (Exception ex)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendReply:2436", ex);

            // The request has already run, so write-timeout failures report COMPLETED_YES; other
            // write errors are rethrown as they are.
            if (ex instanceof IIOPOutputStream.SocketWriteTimeOutException ||
                writeTimeoutOccured)
            {
                COMM_FAILURE sysEx = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() + " port = " + getRemotePort(),
                                                      1229126405, CompletionStatus.COMPLETED_YES);
                sysEx.initCause(ex);
                throw sysEx;
            }
            else
            {
                throw ex;
            }
        }
    } // sendReply (server only)

    // These methods are no longer supported and always throw INTERNAL.
    public String getImplementation(String repositoryId)
    {
        INTERNAL streamEx = new INTERNAL(CLASS + "." + "getImplementation" +
                                         " no longer in use",
                                         1229125056,
                                         CompletionStatus.COMPLETED_MAYBE);

        ORBRas.orbTrcLogger.exception(4104L, CLASS, "getImplementation:2463", streamEx);
        throw streamEx;
    }

    public FullValueDescription getFVD(String repositoryId)
    {
        INTERNAL streamEx = new INTERNAL(CLASS + "." + "getFVD" +
                                         " no longer in use",
                                         1229125057,
                                         CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, CLASS, "getFVD:2476", streamEx);
        throw streamEx;
    }

    public String[] getBases(String repositoryId)
    {
        INTERNAL streamEx = new INTERNAL(CLASS + "." + "getBases" +
                                         " no longer in use",
                                         1229125058,
                                         CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, CLASS, "getBases:2488", streamEx);
        throw streamEx;
    }

    private void sendCloseConnection()
    {
        // Uses the GIOP version of the first message received, or 1.0 if none arrived.
        Message msg = new Message(GIOPMajor, GIOPMinor);
        msg.setType(Message.GIOPCloseConnection);
        IIOPOutputStream os = (IIOPOutputStream)
                              orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        if (!useCFW)
        {
            msg.write(os);
        }

        os.setMessage(msg);
        try
        {
            // Only IOExceptions are caught here; cleanUp catches any other exception from this
            // call.
            write(os, false);
        }
        catch (IOException e)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendCloseConnection:2515", e);
        }
    } // sendCloseConnection

    /**
     * Return whether the Connection is in use by another thread.
     * In connection framework mode just call giopConn.isBusy() and
     * return the result.  Otherwise, return whether processInput
     * in progress or requestBegins called without corresponding
     * requestEnd call.
     */
    public boolean isBusy()
    {
        // Framework mode asks the GIOP connection. Otherwise the connection is busy when input is
        // being processed, inline requests are running, calls await replies, or nothing has been
        // sent or answered yet.
        if (useCFW)
        {
            if (((GIOPConnection)giopConnCtx).isBusy())
                return true;
        }
        else
        {
            if (isProcessingInput()
                || requestCount > 0
                || out_calls.size() > 0
                || newConnection)
                return true;
        }
        return false;
    }

    /**
     * Clean up the connection (used when both ends want to close the connection)
     */
    public synchronized void cleanUp() throws Exception
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "cleanUp:2562",
                                      "cleaning up " + this);
        }

        // Only an idle connection is released: no input being processed, no inline requests and no
        // outstanding calls.
        if (!isProcessingInput()
            && 0 >= requestCount
            && 0 >= out_calls.size())
        {
            try
            {
                // Only the server end announces the close with a CloseConnection message, after
                // which the state becomes CLOSE_SENT.
                if (isServer)
                {
                    sendCloseConnection();

                    setState(State.CLOSE_SENT);
                }
            }
            catch (Exception e)
            {
                // can ignore failure to send a "Close Connection" message
                ORBRas.orbTrcLogger.exception(4104L, this, "cleanUp:2579", e);
            }
            finally
            {
                // Runs even if sending the close fails. CLOSE_SENT is not one of the final states,
                // so purge_calls still detaches the transport and ends in CLOSED.
                purge_calls(Reason.CONN_REBIND);
            }

            // Unbinds the codebase profile bound in getCodeBaseRef. Only the IOR form is dropped;
            // its byte forms stay, so getCodeBaseRef can rebuild it.
            if (codeBaseServerIOR != null)
            {
                // clear the profile's reference back to this connection
                if (codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile)
                {
                    ((com.ibm.rmi.Profile)codeBaseServerIOR.getProfile()).setConnection(null);
                }
            }
            codeBaseServerIOR = null;
            requestContexts = null;
            replyContexts = null;
            connectionContexts = null;
        }
        else
        {
            // Busy connections are refused with a plain Exception.
            throw new Exception("Connection is busy");
        }
    }

    /**
     * Counts a request starting and informs PMI.
     */
    public synchronized void requestBegins()
    {
        if (Trc.enabled()) Trc.info(CLASS, "requestBegins:2610");

        // Counts change under the monitor, which cleanUp also holds while checking requestCount.
        if (pmiServer != null)
            pmiServer.newRequest();
        requestCount++;
    }

    /**
     * Counts a request ending and informs PMI.
     */
    public synchronized void requestEnds()
    {
        if (Trc.enabled()) Trc.info(CLASS, "requestEnds:2627");

        if (pmiServer != null)
            pmiServer.requestCompleted();
        requestCount--;
    }

    /**
    * Predicate to determine if the connection is closed
    * @return true if it is closed - otherwise false
    */
    public boolean isClosed()
    {
        // Blocks while OPENING. Any state other than ESTABLISHED, including FAILING and
        // CLOSE_SENT, counts as closed.
        waitForStateChange(State.OPENING);
        return (state != State.ESTABLISHED);
    }


    /**
     * Force the state to change and notify all objects waiting.
     */
    private synchronized void setState(State s)
    {
        // notifyAll wakes every thread in waitForStateChange so each one rechecks the new state.
        state = s;
        notifyAll();
    }


    /**
     * Wait until the state is no longer the one passed.
     */
    private synchronized void waitForStateChange(State initialState)
    {
        // Waits on the connection's monitor. Interrupts are swallowed and the wait goes on, so
        // only a state change ends it.
        while (state == initialState)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    /**
    * Responds to the request and releases the response stream.
    */
    public void doWork(RequestHandler requestHandler, IIOPInputStream inStream)
    {
        IIOPOutputStream outResponse = null;
        try
        {
            outResponse = respondTo(requestHandler, inStream);
        }
        finally
        {
            // Runs even when respondTo throws: the request's fragment list leaves the table and
            // the response buffer is released.
            Integer requestID = new Integer(inStream.getMessage().getRequestId());
            // Remove the fragment list for the current request
            // or else memory leak will happen.
            if (fragments.containsKey(requestID))
            {
                if (Trc.enabled()) Trc.info("Cleaning up fragments for request ID: ", Trc.str(requestID), CLASS, "doWork:2660");
                fragments.remove(requestID);
            }

            if (outResponse != null)
            {
                try
                {
                    outResponse.releaseBuffer();
                    outResponse.close();
                }
                catch (IOException e)
                {
                    if (Trc.enabled()) Trc.warn(e, CLASS, "doWork:2671");
                }
            }
        }
    } // doWork


    /**
     * Read the incoming request.
     * Process and respond to the request.
     */
    public IIOPOutputStream respondTo(RequestHandler requestHandler, IIOPInputStream inStream)
    {
        if (Trc.enabled())
            Trc.begin1(getConnectionString(), CLASS, "respondTo:2687");

        IIOPOutputStream outResponse = null;
        Message msg = (Message)inStream.getMessage(); // this is message header
        // Outside framework mode a fragmented request is assembled here before dispatch. A cancel
        // arriving meanwhile ends the work with no reply.
        if (!useCFW && (msg.getType() == Message.GIOPFragment || msg.isFragmentToFollow()))
        {
            try
            {
                msg.read(inStream);
                if (inStream.isFirstFragment())
                    inStream.logCommTrace();
            }
            catch (CancelRequestException ex)
            {
                if (Trc.enabled()) Trc.complete("REQUEST CANCELLED", CLASS, "respondTo:2706");
                return outResponse;
            }
        } // if message is fragment


        newConnection = false;

        // A connection closed in the meantime gets no reply, and null is returned.
        if (isClosed())
        {
            if (Trc.enabled()) Trc.complete("Abandon respondTo - connection is closed", CLASS, "respondTo:2721");
            return outResponse;
        }

        if (Trc.enabled()) Trc.info("msgType=", Trc.str(msg.getType()), CLASS, "respondTo:2727");

        switch (msg.getType())
        {
            case Message.GIOPRequest:

                ServerRequestImpl srequest = (ServerRequestImpl)inStream;
                // Interceptors run before the readdressing and forwarding checks.
                srequest.runInterceptors();

                // When the request needs readdressing, the reply is LOC_NEEDS_ADDRESSING_MODE with
                // this connection's disposition, and dispatch is skipped.
                if (((RequestMessage)msg).needsReAddressing())
                {
                    // Bypass dispatching to the ORB. Just create the LOC_NEEDS_ADDRESSING_MODE reply.
                    outResponse = (IIOPOutputStream)srequest.createNeedsAddressingMode(addressingDisposition);
                    break;
                }

                try
                {
                    // Refreshes the cached plugin; the check below reads the field, not a return
                    // value.
                    getLSDPlugin();

                    // If the LSD plugin yields a direct IOR for this object key and client
                    // address, the request is answered with LOCATION_FORWARD to it and never
                    // dispatched. LSDPlugin_02 takes the key object, other plugins its bytes.
                    if (!srequest.hasException() && lsdPlugin != null)
                    {
                        final IOR lsdIor;
                        if (lsdPlugin instanceof LSDPlugin_02)
                        {
                            lsdIor = ((LSDPlugin_02)lsdPlugin).getDirectIOR(((RequestMessage)msg).getObjectKeyObject(),
                                                                             transportConnection.getRemoteHost(),
                                                                             transportConnection.getRemotePort());
                        }
                        else
                        { // byte array object key
                            lsdIor = lsdPlugin.getDirectIOR(((RequestMessage)msg).getObjectKeyObject().getBytes(),
                                                            transportConnection.getRemoteHost(),
                                                            transportConnection.getRemotePort());
                        }
                        if (lsdIor != null)
                        {
                            final ReplyMessage reply =
                            new ReplyMessage(null,
                            msg.getRequestId(),
                            3, // LOCATION_FORWARD
                            msg.getGIOPMajor(),
                            msg.getGIOPMinor());
                            outResponse = (IIOPOutputStream)AccessController.doPrivileged(
                                new PrivilegedAction()
                                {
                                    public Object run()
                                    {
                                        return new ServerResponseImpl(srequest,
                                                                      reply,
                                                                      lsdIor,
                                                                      true);
                                    }
                                });
                            break; // switch
                        }
                    }

                    if (Trc.enabled()) Trc.info("Dispatching request to request handler", " - i.e. the ORB", CLASS, "respondTo:2793");

                    try
                    {
                        outResponse = (IIOPOutputStream)requestHandler.process(srequest);
                        if (Trc.enabled()) Trc.info("Request handler returned ", outResponse, CLASS, "respondTo:2798");
                    }
                    catch (Throwable e)
                    {
                        if (Trc.enabled()) Trc.warn("Request handler threw ", e, CLASS, "respondTo:2802");
                        // Rethrown so the outer catch clauses below turn it into a reply.
                        throw e;
                    }

                    // One-way requests get no reply, but the stream is still returned so doWork
                    // can release it.
                    if (srequest.isOneWay())
                    {
                        if (Trc.enabled()) Trc.complete("Request is one-way", CLASS, "respondTo:2809");
                        return outResponse;
                    }
                }
                catch (CancelRequestException ex)
                {
                    // Cancelled during dispatch: a dummy TRANSIENT response is created on the
                    // request, nothing is sent, and null is returned.
                    srequest.createDummyExceptionResponse(
                        new TRANSIENT("Request Cancelled",
                                      1330446339,
                                      CompletionStatus.COMPLETED_NO));

                    if (Trc.enabled()) Trc.complete("REQUEST CANCELLED", CLASS, "respondTo:2825");
                    return outResponse;
                }
                catch (SystemException ex)
                {
                    // reported back to the client as a system exception
                    if (Trc.enabled()) Trc.warn(ex, CLASS, "respondTo:2831");
                    try
                    {
                        // The failure goes back to the client as a system exception reply. If even
                        // that cannot be built, nothing is sent.
                        outResponse = (IIOPOutputStream)srequest.createSystemExceptionResponse(ex);
                    }
                    catch (Exception eSys)
                    {
                        if (Trc.enabled()) Trc.warn(ex, CLASS, "respondTo:2837");
                        return outResponse;
                    }
                }
                catch (ThreadDeath ex)
                {
                    // Not recoverable
                    throw ex;
                }
                catch (Throwable ex)
                {
                    if (Trc.enabled()) Trc.warn("Caught an unknown Throwable, ",
                                                "marshal SystemException to client", ex, CLASS, "respondTo:2849");
                    // Any other Throwable is reported as UNKNOWN with COMPLETED_MAYBE.
                    SystemException sysExc = new UNKNOWN(ex.toString(),
                                                         1229127299,
                                                         CompletionStatus.COMPLETED_MAYBE);
                    try
                    {
                        outResponse = (IIOPOutputStream)srequest.createSystemExceptionResponse(sysExc);
                    }
                    catch (Exception eSys)
                    {
                        if (Trc.enabled()) Trc.warn(ex, CLASS, "respondTo:2863");
                        return outResponse;
                    }
                }
                break;

            // Send back an LocateReply message
            case Message.GIOPLocateRequest:
                outResponse = (IIOPOutputStream)doLocateRequestWork(requestHandler, inStream, msg);
                break;

            case Message.GIOPCancelRequest:
                if (Trc.enabled()) Trc.complete("Received GIOPCancelRequest", CLASS, "respondTo:2881");
                return outResponse;

            default:
                if (Trc.enabled()) Trc.complete("Unexpected Message type: ", Trc.str(msg.getType()), CLASS, "respondTo:2894");
                return outResponse;
        } //switch

        try
        {
            // Sends the reply. When the partner caches contexts and this reply carried the initial
            // ones, later replies leave them out.
            sendReply(outResponse);
            if ((outResponse instanceof ServerResponseImpl) &&
                PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended))
            {
                if (((ServerResponseImpl)outResponse).replyHasInitialContexts())
                {
                    setPostInitialReplyContexts();
                }
            }
        }
        catch (Exception ex)
        {
            if (Trc.enabled()) Trc.warn(ex, CLASS, "respondTo:2917");
            // Send failures are only traced; the stream is returned so doWork can release it.
            return outResponse;
        }

        if (Trc.enabled()) Trc.complete(CLASS, "respondTo:2922");
        return outResponse;
    } // respondTo


    /**
     * Builds the LocateReply for a LocateRequest without sending it. It covers readdressing, an
     * LSD direct IOR, the request handler's lookup and failure statuses, and writes the body that
     * matches each status.
     */
    private IIOPOutputStream doLocateRequestWork(final RequestHandler requestHandler, final IIOPInputStream inStream, final Message msg)
    {
        LocateReplyMessage msgReply;
        LocateRequestMessage msgLocateRequest = (LocateRequestMessage)msg;
        final int id = msg.getRequestId();
        IOR ior = null;
        SystemException ex = null;

        if (msgLocateRequest.needsReAddressing())
        {
            msgReply = new LocateReplyMessage(id,
                                              5, // LOC_NEEDS_ADDRESSING_MODE
                                              msg.getGIOPMajor(),
                                              msg.getGIOPMinor());
        }
        else
        {
            // Handle the normal operation case
            try
            {
                // An LSD direct IOR takes precedence; the request handler is asked only when there
                // is no plugin or the plugin returns null.
                getLSDPlugin();
                if (lsdPlugin != null)
                {
                    if (lsdPlugin instanceof LSDPlugin_02)
                    {
                        ior = ((LSDPlugin_02)lsdPlugin).getDirectIOR(msgLocateRequest.getObjectKeyObject(),
                                                                      transportConnection.getRemoteHost(),
                                                                      transportConnection.getRemotePort());
                    }
                    else // byte array object key
                    {
                        ior = lsdPlugin.getDirectIOR(msgLocateRequest.getObjectKeyObject().getBytes(),
                                                     transportConnection.getRemoteHost(),
                                                     transportConnection.getRemotePort());
                    }
                }

                if (ior == null)
                {
                    ior = requestHandler.locate(msgLocateRequest.getObjectKeyObject());
                }

                // A null IOR from both sources means the object is here; otherwise the reply
                // forwards to that IOR.
                if (ior == null)
                {
                    msgReply = new LocateReplyMessage(id,
                                                      1, // OBJECT_HERE
                                                      msg.getGIOPMajor(),
                                                      msg.getGIOPMinor());
                }
                else
                {
                    msgReply = new LocateReplyMessage(id,
                                                      2, // OBJECT_FORWARD
                                                      msg.getGIOPMajor(),
                                                      msg.getGIOPMinor());
                }
            }
            catch (Exception e)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "doLocateRequestWork:2995", e);

                // Example: a SystemException on a GIOP 1.2 request yields SYSTEM_EXCEPTION
                // carrying it. The same exception on GIOP 1.1, or any other exception, yields
                // UNKNOWN_OBJECT with no body.
                if (e instanceof SystemException && !msg.preGIOP12())
                {
                    ex = (SystemException)e;
                    msgReply = new LocateReplyMessage(id,
                                                      4, // SYSTEM_EXCEPTION
                                                      msg.getGIOPMajor(),
                                                      msg.getGIOPMinor());
                }
                else
                {
                    // GIOP before 1.2 cannot carry the system exception.
                    msgReply = new LocateReplyMessage(id,
                                                      0, // UNKNOWN_OBJECT
                                                      msg.getGIOPMajor(),
                                                      msg.getGIOPMinor());
                }
            }
        }  //if !needsReAddressing

        // The reply stream uses the request's GIOP version and is created with this code's
        // permissions.
        final IIOPOutputStream os = (IIOPOutputStream)AccessController.doPrivileged(
            new PrivilegedAction()
            {
                public Object run()
                {
                    return new IIOPOutputStream(inStream.getConnection().getORB(),
                                                inStream.getConnection(),
                                                msg.getGIOPMajor(),
                                                msg.getGIOPMinor());
                }
            });
        // Connection context case
        if (!useCFW)
            msgReply.write(os);
        os.setMessage(msgReply);

        // The body follows the status: the exception, the addressing disposition or the forward
        // IOR. OBJECT_HERE and UNKNOWN_OBJECT have no body.
        if (ex != null)
        {
            Utility.writeSystemException(ex, os);
        }
        else
        {
            if (msgLocateRequest.needsReAddressing())
            {
                os.write_short(addressingDisposition);
            }
            else if (ior != null)
            {
                ior.write(os);
            }
        }
        return os;
    } // doLocateRequestWork


    /**
     * Read and process a single message.
     */
    public void doReaderWorkOnce() throws java.lang.Exception
    {
        try
        {
            IIOPInputStream inStream = null;

            try
            {
                // An IOException while reading aborts the connection, and the method returns
                // normally with nothing processed.
                inStream = createInputStream();
            }
            catch (IOException ex)
            {
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.exception(8208L, this, "doReaderWorkOnce:3074", ex);
                }

                purge_calls(Reason.CONN_ABORT);
            }

            if (inStream != null)
            {
                processInput(inStream);
            }
        }
        catch (ThreadDeath ex)
        {
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(4104L, this, "doReaderWorkOnce:3088",
                                          ex.toString(), ex);
            }

            // Any other failure also purges the connection, ignoring errors from the purge itself,
            // and is then rethrown.
            try
            {
                purge_calls(Reason.CONN_ABORT);
            }
            catch (Throwable t)
            {
                // ignore
            }

            throw ex;
        }
        catch (Error ex)
        {
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(4104L, this, "doReaderWorkOnce:3105",
                                          ex.toString(), ex);
            }

            try
            {
                purge_calls(Reason.CONN_ABORT);
            }
            catch (Throwable t)
            {
                // ignore
            }

            throw ex;
        }
        catch (Exception ex)
        {
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "doReaderWorkOnce:3120", ex);
            }

            try
            {
                purge_calls(Reason.CONN_ABORT);
            }
            catch (Throwable t)
            {
                // ignore
            }

            throw ex;
        }
    } // doReaderWorkOnce

    @Override
    public String toString()
    {
        // Identity hash, last-use stamp, role, state and transport, for tracing.
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(hashCode()));

        sb.append(": timeStamp=").append(timeStamp);
        sb.append(", isServer=").append(isServer);
        sb.append(", ").append(state);
        sb.append(", transportConnection: ").append(transportConnection);
        return sb.toString();
    } // toString

    public void checkEstablished()
    {
        // Wait until some state other than OPENING is set.
        waitForStateChange(State.OPENING);

        // TRANSIENT with COMPLETED_NO, since nothing has been written yet. The minor code marks
        // whether an earlier write timeout occurred.
        if (state != State.ESTABLISHED)
        {
            if (writeTimeoutOccured)
            {
                throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() +
                                    getRemotePort(),
                                    1229126405, CompletionStatus.COMPLETED_NO);
            }
            else
            {
                throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() +
                                    " port = " + getRemotePort(),
                                    1229124359, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    public TransportConnection getTransportConnection()
    {
        // This and the next two accessors block while OPENING and throw TRANSIENT once the
        // connection is not ESTABLISHED.
        checkEstablished();
        return transportConnection;
    }

    public String getConnectionParameterString()
    {
        checkEstablished();
        if (transportConnection != null)
        {
            return transportConnection.getConnectionParameterString();
        }
        else
        {
            return "";
        }
    } // getConnectionParameterString

    public Object getConnectionData()
    {
        checkEstablished();
        if (transportConnection != null)
        {
            return transportConnection.getConnectionData();
        }
        else
        {
            return null;
        }
    } // getConnectionData

    /**
     * Get the removeToken for this Connection
     * @return the token used to remove this Connection from a collection, or null if
     *         it has already been used to allow for atomic removal
     */
    public Object getRemoveToken()
    {
        // Only the first caller receives the token and every later call gets null, so only one
        // remover acts on this connection. setRemoveToken does not reset the flag.
        if (tokenAddedInRemovelList.compareAndSet(false, true))
        { // if token already added to removal list don't give it out again
            return removeToken;
        }
        else
        {
            return null;
        }
    }

    /**
     * Set the removeToken for this Connection
     * @param theToken the object used to identify the corresponding collection to
     *                 remove this Connection from.
     */
    public void setRemoveToken(Object theToken)
    {
        removeToken = theToken;
    }

    private String getConnectionString()
    {
        // Built once and cached for respondTo's trace. It combines the ORB load time, the ORB
        // instance number and the transport parameters, and can block or throw through
        // checkEstablished.
        if (connectionString == null)
        {

            StringBuilder sbuf = new StringBuilder();

            sbuf.append("P=").append(ORB.orbLoadTime).append(":");
            sbuf.append("O=").append(orb.thisInstanceNumber).append(":");

            sbuf.append(getConnectionParameterString());

            connectionString = sbuf.toString();
        }
        return connectionString;
    }


    private synchronized boolean isProcessingInput()
    {
        return processingInput;
    }

    private synchronized void setProcessingInput(boolean processing)
    {
        processingInput = processing;
    }

    // Per-thread record of the last use and switch counts.
    private static class UseMeter
    {
        /**
         * Both start at -1, which can never equal useCount, so a thread's first use always counts
         * as a switch.
         */
        long lastSwitch = -1, lastUse = -1;
    }

    public GIOPClientLink getGiopClientLink()
    {
        return giopClientLink;
    }

    public GIOPConnectionContext getGiopConnCtx()
    {
        return giopConnCtx;
    }

    /**
     * Only socket-based transports expose a socket. Others are reported through ffdc and rejected
     * with UnsupportedOperationException.
     */
    public Socket getSocket()
    {
        try
        {
            return ((SocketConnection)transportConnection).getSocket();
        }
        catch (ClassCastException cce)
        {
            Trc.ffdc("Cannot get socket from transportConnection = " + transportConnection,
                     CLASS, "getSocket:3255");
            throw new UnsupportedOperationException("transport does not use sockets");
        }
    }

    /**
     * Package access to the live tables, which are shared with the reader thread and the senders.
     */
    Hashtable getFragmentsTable()
    {
        return fragments;
    }

    Hashtable getOutCallsTable()
    {
        return out_calls;
    }

    /**
     * Same fallback as getLocalPort, but without taking the monitor.
     */
    public int getRemotePort()
    {
        if (transportConnection != null)
        {
            return transportConnection.getRemotePort();
        }
        else
        {
            return remotePort;
        }
    }

    public String getRemoteHost()
    {
        if (transportConnection != null)
        {
            return transportConnection.getRemoteHost();
        }
        else
        {
            return remoteHost;
        }
    } // end getRemoteHost

    public boolean getinWriteBlock()
    {
        return inWriteBlock;
    }

    public void setinWriteBlock(boolean inWriteBlock)
    {
        this.inWriteBlock = inWriteBlock;
    }

    public boolean getstuckInWriteBlock()
    {
        return stuckInWriteBlock;
    }

    public void setstuckInWriteBlock(boolean stuckInWriteBlock)
    {
        this.stuckInWriteBlock = stuckInWriteBlock;
    }

    public boolean getwriteTimeoutOccured()
    {
        return writeTimeoutOccured;
    }

    public void setwriteTimeoutOccured(boolean writeTimeoutOccured)
    {
        this.writeTimeoutOccured = writeTimeoutOccured;
    }

    // reasons for connection close
    static public class Reason
    {

        private final String reasontype;

        /**
         * Passed to purge_calls: CONN_REBIND is an orderly close that fails calls with
         * COMPLETED_NO, while CONN_ABORT and FAILING abort them with COMPLETED_MAYBE.
         */
        public static final Reason CONN_ABORT = new Reason("CONN_ABORT (1)");
        public static final Reason CONN_REBIND = new Reason("CONN_REBIND (2)");
        public static final Reason FAILING = new Reason("FAILING (6)");

        private Reason(String s)
        {
            reasontype = "Reason: " + s;
        }

        @Override
        public String toString() { return reasontype; }
    }
} // class Connection
