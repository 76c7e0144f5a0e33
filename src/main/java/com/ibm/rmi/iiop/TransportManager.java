package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.transport.TCPTransport;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects the ORB to its transport.
 */
public class TransportManager
    implements ORBForTransports, TransportInterface
{
    private Transport theTransport = null;

    private GIOPImpl  theGIOPImpl  = null;

    private ORB       theORB       = null;

    private AtomicBoolean serverHasBeenInitialized = new AtomicBoolean(false);

    private AtomicBoolean serverInitStarted = new AtomicBoolean(false);

    public TransportManager( ORB theORB, GIOPImpl giopImpl )
    {
        theGIOPImpl = giopImpl;
        this.theORB = theORB;
    }

    //----------------------------------------------------------------------
    //     Methods defined in ORBForTransports
    //----------------------------------------------------------------------

    public Connection getConnection(IOR ior,
                                    ClientDelegate delegate,
                                    String transportName)
    {
        Profile profile = (Profile) ior.getProfile();

        return get(profile, delegate, transportName);
    }

    /**
     * Gets a connection from the transport and, if the profile has one, passes on the partner
     * version. In that value the high 16 bits are the major version and the low 16 bits the minor
     * version.
     */
    public Connection get(Profile profile,
                          ClientSubcontract delegate,
                          String transportName)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "get:96", "before calling Transport.getConnection");
        }

        Connection c = (Connection)
            theTransport.getConnection(profile, transportName, delegate);

        if (profile != null) {
            int v = profile.getPartnerVersion();

            // Only a partner version other than -1 and 0 is passed on to the connection.

            if (v != -1 && v != 0) {
                // The unsigned shift avoids sign extension. For example, 0x80010002 gives a high
                // half of 0x8001 and a minor version of 2.
                int high = v >>> 16;
                int minor = v & (0xffff);

                short major = (short) high; // Here we deliberately cast to short to
                // make sure that we don't get a high bit sign
                // extension when we go int->short.

                short extended = (short) (0xffff &  profile.getPartnerExtended());

                c.setPartnerVersion(major, (short) minor, extended);
            }
        }
        return c;
    }

    public void setTransport(Transport theTransport)
    {
        this.theTransport = theTransport;
    }

    /**
     * Client-side connection; the false flag marks it as not a server connection.
     */
    public ORBConnection createORBConnection()
    {
        Connection connection = new Connection(theORB, theGIOPImpl, false);

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "createORBConnection:130", " created " + connection);
        }
        return connection;
    }


    public ORBConnection createORBConnectionForServer()
    {
        Connection connection = new Connection(theORB, theGIOPImpl, true);

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "createORBConnectionForServer:147", " created " + connection);
        }

        return connection;
    }


    //----------------------------------------------------------------------
    //       Methods defined in TransportInterface
    //----------------------------------------------------------------------

    /**
     * @see com.ibm.rmi.iiop.TransportInterface#initTransports()
     */
    public synchronized void initTransports()
    {

        // Fast path once initialization has succeeded. A thread that arrives while another is
        // still initializing waits here until initialization has finished or failed.
        if (serverInitStarted.get() && serverHasBeenInitialized.get()) {
            // the server has already been initialized so return.
            return;
        }

        if (serverInitStarted.compareAndSet(false, true)) {
            // Server has never been initialized, do it now.
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(4112L, this, 
                                          "initTransports:165",
                                          "before calling Transport.initTransports");
            }
            try {
                theTransport.initTransports();
                serverHasBeenInitialized.set(true); // init has finished
            } finally {
                // Reached when initTransports threw; the exception still propagates after the
                // reset.
                if (serverHasBeenInitialized.get() == false) {
                    // Initialization failed, so allow a later attempt.
                    serverInitStarted.set(false);
                }
            }
        }
    }

    /**
     * Makes sure the transports are initialized before asking for the IIOP profile.
     */
    public Profile getServerIIOPProfile()
    {
        initTransports();
       return (Profile) theTransport.getIIOPProfile();
    }

    public String getProperty(String key)
    {
        return theORB.getProperty(key);
    }

    public void createListener(int port) {
        theTransport.createListener(port);
    }

    public void shutdown()
    {
        theTransport.shutdown();
    }

    /**
     * @see TransportInterface#getHostIPAddress(java.lang.String)
     */
    public String getHostIPAddress(String host)
    {
        return theTransport.getHostIPAddress(host);
    }

    /**
     * @see com.ibm.rmi.iiop.TransportInterface#getLocalHost()
     */
    public String getLocalHost()
    {
        return theTransport.getLocalHost();
    }

    /**
     * @see com.ibm.rmi.iiop.TransportInterface#setTransportData(Object)
     */
    public void setTransportData(Object transportData)
    {
        theTransport.setTransportData(transportData);
    }

    /**
     * @see com.ibm.rmi.iiop.TransportInterface#getTransportData()
     */
    public Object getTransportData()
    {
        return theTransport.getTransportData();
    }

    /**
     * @return the connect timeout configured on the ORB
     */
    public int getConnectTimeout()
    {
        return theORB.getConnectTimeout();
    }

    /**
     * The user can specify a particular interface to bind to
     * @see com.ibm.rmi.iiop.TransportInterface#getUserSpecifiedLocalHost()
     */
    public String getUserSpecifiedLocalHost()
    {
        return theORB.getUserSpecifiedLocalHost();
    }

    /**
     * Returns the transport used by this manager.
     */
    Transport getTheTransport()
    {
        return theTransport;
    }

   
    /**
     * Returns the ConnectionTableImpl when the transport is a TCPTransport,
     * otherwise null.
     */
    public ConnectionTableImpl getConnectionTable() {
        if (theTransport instanceof com.ibm.rmi.transport.TCPTransport ) {
            return (ConnectionTableImpl) (((TCPTransport)theTransport).getConnectionTable());
        } else {
            return null;
        }
    }
}
// End TransportManager
