/*
 * Represents one incoming request on the server side: it reads the request from the connection as
 * an input stream, exposes its header data and builds the matching responses. Header reads that
 * work for every instance go through the pseudo request, while reads that need connection details
 * first check for a RequestMessage and throw INTERNAL when there is none. Each response kind
 * (normal, user exception, UNKNOWN, system exception, location forward, addressing mode) is built
 * as a ServerResponseImpl inside a privileged action. State kept between calls includes the
 * interceptor outcome from runInterceptors, the postinvoke data from setPostInvoke and the first
 * response recorded by cancelFirstResponse, and close clears part of it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.CodeSets;
import org.omg.IOP.ExceptionDetailMessage;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableServer.POA;

public class ServerRequestImpl extends IIOPInputStream implements ServerRequest
{
    /**
     * Class name passed to the Trc calls as the source class.
     */
    private final static String CLASS = ServerRequestImpl.class.getName();

    /**
     * Cached by createReply, so repeated calls return the same stream; close resets it to null.
     */
    OutputStream replyStream;
    /**
     * Cached by createExceptionReply in the same way; close does not reset it.
     */
    OutputStream exceptionReplyStream;
    private int startBodyOffset;
    /**
     * Null only for instances built from an operation name; isConnectionless tests exactly this.
     */
    private final RequestMessage request;
    /**
     * Same object as request for connection-backed instances, otherwise a PseudoRequestMsgImpl;
     * the members that must work in both cases read through it.
     */
    private final PseudoRequestMessage pseudoRequest;

    /**
     * Hands the connection, header bytes and body offset to the stream superclass and sets the
     * connection type, then points both request fields at the same message.
     */
    ServerRequestImpl(Connection conn, byte[] header, RequestMessage request, int startBodyOffset)
        throws IOException
    {
        super(conn, header, request, startBodyOffset);
        setConnectionType((byte) 2);
        this.request = request;
        this.pseudoRequest = this.request;
    }

    /**
     * Same as the four-argument constructor, but also passes requestId to the superclass.
     */
    ServerRequestImpl(Connection conn, byte[] header, RequestMessage request,
                      int startBodyOffset,
                      int requestId)
        throws IOException
    {
        super(conn, header, request, startBodyOffset, requestId);
        setConnectionType((byte) 2);
        this.request = request;
        this.pseudoRequest = this.request;
        this.startBodyOffset = requestId;
    }

    /**
     * Builds a connectionless request with no connection or stream data; every member guarded by
     * checkServerRequestIntegrity throws INTERNAL on it.
     */
    public ServerRequestImpl(String operation, boolean isResponseExpected)
    {
        this.request = null;
        this.pseudoRequest =
            new PseudoRequestMsgImpl(operation, isResponseExpected);
    }

    /**
     * Runs receive-side server interceptors only when some are registered. Any Throwable from
     * creating the info or iterating the interceptors is stored rather than thrown, so the caller
     * can test hasException and rethrow it later through throwInterceptorException.
     */
    public void runInterceptors()
    {
        InterceptorManager manager =
            (InterceptorManager)((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();

        if (manager.haveServerInterceptors())
        {
            try
            {

                interceptorInfo =
                    (ServerRequestInfoImpl)manager.createServerInfo(this, request, conn.getConnectionData(), false);

                manager.iterateReceiveContext(interceptorInfo);
            }
            catch (Throwable t)
            {
                interceptorException = t;
            }
        }
    }

    /**
     * Rethrows the Throwable stored by runInterceptors; does nothing when none was stored.
     */
    public void throwInterceptorException()
        throws Throwable
    {
        if (interceptorException != null)
            throw interceptorException;
    }

    public boolean hasException()
    {
        return interceptorException != null;
    }

    /**
     * Needs the RequestMessage, so a connectionless request gets INTERNAL instead of a value.
     */
    public int getRequestId()
    {
        checkServerRequestIntegrity("getRequestId");
        return request.getRequestId();
    }

    /**
     * Read through the pseudo request, so it also works for connectionless requests.
     */
    public boolean isOneWay()
    {
        return !pseudoRequest.isResponseExpected();
    }

    public boolean isConnectionless()
    {
        // True only for instances made by the operation-name constructor.
        return request == null;
    }

    public ServiceContext[] getServiceContextList()
    {
        // The service context and operation accessors delegate to the pseudo request, so they also
        // work without a connection.
        return pseudoRequest.getServiceContextList();
    }

    public ServiceContext getServiceContext(int id)
    {
        return pseudoRequest.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext newServiceContext, boolean acceptDuplicates)
    {
        return pseudoRequest.setServiceContext(newServiceContext, acceptDuplicates);
    }

    public String getOperationName()
    {
        return pseudoRequest.getOperation();
    }

    public ObjectKey getObjectKeyObject()
    {
        checkServerRequestIntegrity("getObjectKeyObject");
        return request.getObjectKeyObject();
    }

    public byte[] getObjectKey()
    {
        checkServerRequestIntegrity("getObjectKey");
        return request.getObjectKeyObject().getBytes();
    }

    public byte[] getAdapterId()
    {
        checkServerRequestIntegrity("getAdapterId");
        return request.getAdapterId();
    }

    public byte getGIOPMajor()
    {
        checkServerRequestIntegrity("getGIOPMajor");
        return request.getGIOPMajor();
    }

    public byte getGIOPMinor()
    {
        checkServerRequestIntegrity("getGIOPMinor");
        return request.getGIOPMinor();
    }

    /**
     * Creates the normal reply inside a privileged action; only a non-null context array marks the
     * reply as carrying initial contexts, so a null svc leaves that flag unset.
     */
    public ServerResponse createResponse(final ServiceContext[] svc)
    {
        ServerResponseImpl response =
            (ServerResponseImpl) AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    return new ServerResponseImpl(ServerRequestImpl.this, svc);
                }
            });

        if (svc != null)
            response.setReplyHasInitialContexts();

        return response;
    }

    /**
     * Builds the reply stream on the first call from the connection's reply service contexts and
     * returns that same stream until close clears it.
     */
    public OutputStream createReply()
    {
        if (replyStream == null)
        {
            replyStream = (OutputStream) createResponse(getConnection().getServiceContextReplyList());
        }

        return replyStream;
    }

    /**
     * create a storage for the Marshaled exception reply
     */
    public OutputStream createExceptionReply()
    {
        // Creates one user-exception response on first use and reuses it on later calls.
        if (exceptionReplyStream == null) {
            exceptionReplyStream = (OutputStream) createUserExceptionResponse();
        }

        return exceptionReplyStream;
    }

    /**
     * The true argument marks the response as a user exception reply; it carries the connection's
     * reply service contexts.
     */
    public ServerResponse createUserExceptionResponse()
    {
        return (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    return new ServerResponseImpl(ServerRequestImpl.this, getConnection().getServiceContextReplyList(), true);
                }
            });
    }

    /**
     * Replies with a CORBA UNKNOWN and adds two service contexts: UnknownExceptionInfo holds the
     * original exception marshaled as a value, and ExceptionDetailMessage holds its text details.
     */
    public ServerResponse createUnknownExceptionResponse(final UnknownException jdkUserException)
    {
        // If marshaling below fails before ctx is replaced, ctx keeps the connection's original
        // contexts, so the UNKNOWN reply is still built and sent.
        ServiceContext[] tmpCtx = getConnection().getServiceContextReplyList();
        ServiceContext[] ctx = tmpCtx;

        // Append the marshaled original exception and its details
        // as additional service contexts.

        final UNKNOWN sys =
            new UNKNOWN("Unknown exception:"+jdkUserException.getMessage(),
                        1229127302,
                        CompletionStatus.COMPLETED_MAYBE);

        try
        {
            // The original exception is marshaled on a fresh CDR stream with this request's GIOP
            // version; putEndian writes the byte-order marker first so the context data can be
            // decoded on its own.
            final com.ibm.CORBA.iiop.CDROutputStream os =
                (com.ibm.CORBA.iiop.CDROutputStream)
                AccessController.doPrivileged(new PrivilegedAction()
                {
                    @Override
                    public Object run()
                    {
                        return new CDROutputStream(orb,
                                                   getGIOPMajor(),
                                                   getGIOPMinor());
                    }
                });

            os.putEndian();
            os.write_value(jdkUserException.originalEx);
            byte[] jdkExceptionData = os.toByteArray();

            // The stream's buffer is released once toByteArray has produced the context data.
            os.releaseBuffer();

            // A null or empty list gives originalLen 0 and an array of just the two new contexts;
            // with three existing contexts the array has five, and the new ones go to indexes 3
            // and 4.
            int originalLen = (tmpCtx == null) ? 0 : tmpCtx.length;

            if (originalLen == 0)
            {
                ctx = new ServiceContext[2];
            }
            else
            {
                ctx = new ServiceContext[originalLen + 2];
                System.arraycopy(tmpCtx, 0, ctx, 0, originalLen);
            }

            ctx[originalLen] =
                com.ibm.CORBA.iiop.ORB.createServiceContext(UnknownExceptionInfo.value,
                                                            jdkExceptionData);

            ctx[originalLen + 1] =
                createExceptionDetailMessage(jdkUserException.originalEx);
        }
        catch(ThreadDeath death)
        {
            throw death;
        }
        catch(Throwable t)
        {
            // Best effort only.
            if (t instanceof Exception)
                ORBRas.orbTrcLogger.exception(4104L, this, "createUnknownExceptionResponse:349", (Exception)t);
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "createUnknownExceptionResponse:354", t.toString(), t);
        }

        // Copied into a final local so the anonymous action can capture it.
        final ServiceContext[] replyContexts = ctx;
        ServerResponseImpl r = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    return new ServerResponseImpl(ServerRequestImpl.this, replyContexts, sys);
                }
            });

        // The UNKNOWN exception is written into the reply body after the response object exists.
        Utility.writeSystemException(sys, r);
        return r;
    }

    public ServerResponse createSystemExceptionResponse(final SystemException ex)
    {
        // Copies the connection's reply contexts and appends one detail context; a null or empty
        // list gives a one-slot array holding only the detail at index 0.
        ServiceContext[] tmp = getConnection().getServiceContextReplyList();
        int tmplen = (tmp == null) ? 0 : tmp.length;
        final ServiceContext[] newCtx = new ServiceContext[tmplen + 1];

        for (int i = 0; i < tmplen; i++)
            newCtx[i] = tmp[i];
        newCtx[tmplen] = createExceptionDetailMessage(ex);

        ServerResponseImpl r = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    return new ServerResponseImpl(ServerRequestImpl.this, newCtx, ex);
                }
            });

        Utility.writeSystemException(ex, r);
        return r;
    }

    /**
     * Builds a detailed description of the exception with the server id,
     * host and stack trace.
     **/
    private String createLongExceptionDetails(Throwable t) {
        String serverHost = ((com.ibm.CORBA.iiop.ORB)orb).getORBServerHost();
        int    serverId   = ((com.ibm.CORBA.iiop.ORB)orb).getServerId();

        StringWriter buf = new StringWriter();
        PrintWriter out  = new PrintWriter(buf);

        // The leading empty line starts the block on its own line, and each following line carries
        // a tab and '>>' prefix with the server id printed in hex.
        out.println();
        out.print("\t>> SERVER (id=");
        out.print(Integer.toHexString(serverId));
        out.print(", host=");
        out.print(serverHost);
        out.println(") TRACE START:");
        out.print("\t>>    ");
        out.println(t);

        StackTraceElement[] stea = t.getStackTrace();
        // One line per stack frame, in the order getStackTrace returns them.
        for (int i=0; i<stea.length; i++) {
            out.print("\t>>\t at ");
            out.println(stea[i].toString());
        }

        out.print("\t>> SERVER (id=");
        out.print(Integer.toHexString(serverId));
        out.print(", host=");
        out.print(serverHost);
        out.println(") TRACE END.");

        // flush moves any text still buffered in the PrintWriter into the StringWriter before its
        // contents are read.
        out.flush();

        return buf.toString();

    } // createLongExceptionDetails

    /**
     * Creates the exception details ServiceContext.
     */

    private ServiceContext createExceptionDetailMessage( final Throwable ex )
    {
        final com.ibm.CORBA.iiop.CDROutputStream os =
            (com.ibm.CORBA.iiop.CDROutputStream)
            AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                   return new CDROutputStream(orb, getGIOPMajor(), getGIOPMinor());
                }
            });

        // The byte-order marker comes first so the wstring can be decoded from the context data
        // alone.
        os.putEndian();

        // The ORB setting chooses between the short form, just the exception's toString, and the
        // long form with server id, host and stack trace.
        if (((ORB) orb).isShortExceptionDetails()) {
            os.write_wstring(ex.toString());
        } else {
            os.write_wstring(createLongExceptionDetails(ex));
        }

        byte[] b = os.toByteArray();

        os.releaseBuffer();

        return com.ibm.CORBA.iiop.ORB.createServiceContext(ExceptionDetailMessage.value, b);
    }

    /**
     * Unlike createSystemExceptionResponse, this method itself neither adds a detail context nor
     * calls writeSystemException.
     */
    public ServerResponse createDummyExceptionResponse(final SystemException ex)
    {
        return
            (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    return new ServerResponseImpl(ServerRequestImpl.this, ex);
                }
            });
    }

    public ServerResponse createLocationForward(final IOR ior)
    {
        // GIOP reply status 3 is LOCATION_FORWARD; the reply reuses this request's id and GIOP
        // version, and getRequestId throws INTERNAL for a connectionless request.
        final ReplyMessage reply = new ReplyMessage(getConnection().getServiceContextReplyList(),
                                                    getRequestId(),
                                                    3,
                                                    getGIOPMajor(),
                                                    getGIOPMinor());

        ServerResponseImpl response = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    return new ServerResponseImpl(ServerRequestImpl.this, reply, ior, true);
                }
            });

        return response;
    }


    public ServerResponse createNeedsAddressingMode(final short addrdisp)
    {
        // GIOP reply status 5 is NEEDS_ADDRESSING_MODE, and addrdisp gives the addressing
        // disposition the client is asked to use; connectionless requests fail in getRequestId as
        // above.
        final ReplyMessage reply = new ReplyMessage(getConnection().getServiceContextReplyList(),
                                                    getRequestId(),
                                                    5,
                                                    getGIOPMajor(),
                                                    getGIOPMinor());

        ServerResponseImpl response = (ServerResponseImpl)
            AccessController.doPrivileged(new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    return new ServerResponseImpl(ServerRequestImpl.this, reply, addrdisp);
                }
            });

        return response;
    }

    /**
     * Null until runInterceptors has created the info, and it stays null when no server
     * interceptors are registered or when creating the info threw.
     */
    public ServerRequestInfoImpl getServerRequestInfo()
    {
        return interceptorInfo;
    }

    /**
     * Saves the information needed to call postinvoke later.
     *
     * @param sd server delegate to perform postinvoke.
     */
    public void setPostInvoke(ServerDelegate sd, POA poa, Object servant, Object cookie) {
        this.sd=sd;
        this.poa=poa;
        this.servant=servant;
        this.cookie=cookie;
    }

    /**
     * Calls postinvoke if it was set up with setPostInvoke.
     */
    public void callPostInvoke() {
        // Nothing happens unless setPostInvoke stored a delegate; the object key lookup then
        // requires connection details.
        if ( sd != null) {
            sd.doPostinvoke(poa, getObjectKeyObject(), servant, cookie, getOperationName());
        }
    }

    public boolean isResponseDone()
    {
        return responseDone;
    }

    public void setResponseDone()
    {
        responseDone = true;
    }

    /**
     * The first call only records the given response; every later call cancels the reply of that
     * recorded first response, not of the one passed in.
     */
    public void cancelFirstResponse( ServerResponseImpl currentResponse )
    {
        if ( firstResponse == null )
            firstResponse = currentResponse;
        else
            firstResponse.cancelReply();
    }

    /**
     * Set by runInterceptors when an interceptor or the info creation throws; read by hasException
     * and throwInterceptorException.
     */
    private Throwable interceptorException = null;
    protected ServerRequestInfoImpl interceptorInfo;

    /**
     * sd, cookie, poa and servant are stored by setPostInvoke and used by callPostInvoke.
     */
    private ServerDelegate sd;
    private boolean responseDone = false;
    private Object cookie;
    private POA poa;
    private Object servant;
    /**
     * Recorded by cancelFirstResponse and cleared by close.
     */
    private ServerResponseImpl firstResponse = null;

    /**
     * Processes the service contexts received with the request.
     */
    public final void consumeServiceContexts()
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "consumeServiceContexts:575");
        }

        final ORB orb = (ORB) this.orb;
        final Connection connection = (Connection)getConnection();

        // On a connection whose ORB uses the channel framework, the contexts are not processed
        // here at all.
        if (connection != null) {
            if (orb.useChannelFramework()) {
                return;
            }
        }

        // Each recognised context id updates the connection; ids not listed in the switch are
        // skipped.
        ServiceContext[] ctxs = getServiceContextList();

        com.ibm.CORBA.iiop.CDRInputStream inputStream;
        CodeSetComponentInfo.CodeSetContext codeSetContext;

        for (int i=0; i<ctxs.length; i++)
        {
            switch(ctxs[i].getId())
            {
            // SendingContextRunTime carries the client's codebase reference bytes, which are stored
            // on the connection as they are.
            case SendingContextRunTime.value:
                byte[] data = ctxs[i].getContextData();

                if (ORBRas.isTrcLogging)  
                {
                    ORBRas.orbTrcLogger.trace(8208L, this, 
                                              "consumeServiceContexts:644",
                                              "SENDING_CONTEXT_RUNTIME");
                }
                if (connection != null) {
                    connection.setCodeBaseRefByteArray(data);
                }
                break;
            // A CodeSets context must pass validation, and it must not change
            // code sets the connection has already fixed.
            case CodeSets.value:

                data = ctxs[i].getContextData();
                // The context data is a CDR encapsulation, so consumeEndian must read its
                // byte-order marker before the code set pair is read.
                inputStream = orb.newInputStream(data, data.length);
                inputStream.consumeEndian();

                codeSetContext = new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
                codeSetContext.read(inputStream);

                int char_data = codeSetContext.getCharCodeSet();
                int wchar_data = codeSetContext.getWCharCodeSet();

                if (Trc.enabled())
                    Trc.info("CODE_SETS: ", "char_data=", Trc.hex(char_data),
                             "wchar_data=", Trc.hex(wchar_data),
                             CLASS, "consumeServiceContexts:601");

                if ( ! orb.getCodeSetComponentInfo().validate(codeSetContext) ) {
                    // A Latin-1 char code set is tolerated while the connection has none set yet.
                    if ((char_data == 0x00010001) && connection != null
                        && connection.getCharCodeSet() == 0) {
                        if (Trc.enabled())
                            Trc.info("Ignoring unexpected Latin-1 codeset",
                                     CLASS, "consumeServiceContexts:613");
                        // This break leaves the switch without storing the code sets on the
                        // connection.
                        break;

                    } else {
                        // The message includes the raw context bytes in hex.
                        throw new DATA_CONVERSION(
                                                  "CodeSetComponent 0x"
                                                  + Utility.bytesToHexString(data)
                                                  + " appears to be invalid.",
                                                  1229124488,
                                                  CompletionStatus.COMPLETED_NO);
                    }
                }

                //
                // Reject code sets that differ from those already set on the connection.
                //
                if (connection != null) {
                    // A zero current value counts as unset; a differing nonzero char or wide char
                    // value fails with MARSHAL, while the same pair sent again passes and is
                    // stored again.
                    int curCharCS = connection.getCharCodeSet();
                    int curWCharCS = connection.getWCharCodeSet();

                    if (((curCharCS != 0 && curCharCS != char_data) ||
                         (curWCharCS != 0 && curWCharCS != wchar_data))){
                        throw new MARSHAL("Codeset has already been set.",
                                          1229125859,
                                          CompletionStatus.COMPLETED_NO);
                    }

                    connection.setCodeSets(char_data, wchar_data);
                }

                break;

            // RMICustomMaxStreamFormat holds a single octet that gives the stream format version for
            // this connection.
            case RMICustomMaxStreamFormat.value:
                byte[] contextData = ctxs[i].getContextData();

                inputStream = orb.newInputStream(contextData, contextData.length);

                inputStream.consumeEndian();

                if (connection != null) {
                    // Only the first octet after the byte-order marker is read; any further bytes
                    // are ignored.
                    connection.setStreamFormatVersion(inputStream.read_octet());
                }

                if (ORBRas.isTrcLogging)  
                {
                    ORBRas.orbTrcLogger.trace(8208L, 
                                              this, "consumeServiceContexts:688",
                                              "RMICustomMaxStreamFormat="+
                                              this.getStreamFormatVersion());
                }
                break;

            // The context with this id carries a ushort server id followed by a ulong packed
            // version, which PartnerVersionUtil splits into major and minor.
            case 1229081874:

                contextData = ctxs[i].getContextData();

                inputStream = orb.newInputStream(contextData, contextData.length);
                inputStream.consumeEndian();
                short   serverId = inputStream.read_ushort();
                int     orbVer   = inputStream.read_ulong();
                short   major    = PartnerVersionUtil.unpackMajor(orbVer);
                short   minor    = PartnerVersionUtil.unpackMinor(orbVer);

                if (ORBRas.isTrcLogging)  
                {
                    ORBRas.orbTrcLogger.trace(8208L, this, 
                                              "consumeServiceContexts:663",
                                              "IBM_ORB_VERSION",
                                              major + "(0x" + Integer.toHexString(major) + ')'
                                              + ':' + minor
                                              + ':' + serverId);
                }

                if (connection != null) {
                    // A packed version of 0 stores the value from PartnerVersionUtil.getORB11 with
                    // minor 0 instead of the unpacked halves.
                    if (orbVer == 0) { // corba ORB 1.1
                        connection.setPartnerVersion(PartnerVersionUtil.getORB11(),
                                                     (short) 0,
                                                     serverId);
                    } else {
                        connection.setPartnerVersion(major, minor, serverId);
                    }
                }

                break;
            }
        }

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L, this, "consumeServiceContexts:696");
        }
    }

    /**
     * Drops the reply stream, first response and servant and clears the interceptor response
     * before the superclass closes the stream; exceptionReplyStream and the other postinvoke
     * fields stay set.
     */
    public void close() throws IOException {

        replyStream = null;
        firstResponse = null;
        servant = null;

        if (interceptorInfo != null) {
            interceptorInfo.clearResponse();
        }

        super.close();
    }

    /**
     * Guard for members that read the RequestMessage: a connectionless request gets INTERNAL with
     * COMPLETED_NO, which is traced before it is thrown.
     */
    private void checkServerRequestIntegrity(String mname)
    {
        if (isConnectionless()) {
            INTERNAL ie =
                new INTERNAL("ServerRequest has no connection details",
                             1229125051, CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(4104L, this, mname+":722", ie);
            throw ie;
        }
    }
}
