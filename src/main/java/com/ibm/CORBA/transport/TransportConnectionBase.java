/*
 * Base socket connection for the ORB transport, built either around an already accepted socket
 * (server side) or around a remote profile that is connected later (client side). The server
 * constructor wires the socket's streams into a new ORBConnection, and activateServer then
 * registers it in the ConnectionTable and ReaderPool. On the client side, the constructor records
 * the remote host and port and picks a local bind address; connect() then opens the socket,
 * retrying some socket failures, and adds the connection to the reader pool. removeConnection
 * undoes both registrations and closes the streams and socket. Subclasses supply key and socket
 * creation.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

public abstract class TransportConnectionBase
	implements TransportConnection
	,SocketConnection
{
	/**
	 * connect() compares its counter with this value using !=, so a retryable failure can be
	 * retried up to 5 times, giving at most 6 attempts in all.
	 */
	private int MAX_SOCKET_RETRIES = 5;
	private Socket socket = null;
	private ConnectionKey key = null;
	private ORBConnection conn = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private ReaderPool readerPool = null;
	private ConnectionTable table = null;
	private Object readerHandle = null;
	private ORBForTransports orbForTransports = null;
	private String remoteHostName = null;
	private int remotePort = 0;
	private String remoteHost = null;
	private String localHostName = null;
	/**
	 * -1 means the port has not yet been read from the socket; getLocalPort caches it on first
	 * use.
	 */
	private int localPort = -1;
	private String localHost = null;
	private InetAddress localInetAddress = null;
	private int connectTimeout = 0;
	private static final String DEFAULT_LOCAL_HOST="127.0.0.1";
	private static final String DEFAULT_LOCAL_HOST_NAME="localHost";

	/**
	 * Server-side constructor. Any failure here, including the TRANSIENT from getIOStreams, is
	 * logged and the socket closed, but the constructor still returns normally.
	 */
	protected TransportConnectionBase(ConnectionTable table, Socket socket, ReaderPool readerPool, ORBForTransports orbForTransports)
	{
		if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry( 4100L, this, "<init> (server-side):164", "socket="+socket);
		try
		{
			this.table = table;
			this.socket = socket;
			this.readerPool = readerPool;
			this.orbForTransports = orbForTransports;
			// The streams must be set before conn.setStreams below, which hands them to the ORB
			// connection.
			getIOStreams();
			remoteHostName = socket.getInetAddress().getHostName();
			remotePort = socket.getPort();
			conn = orbForTransports.createORBConnectionForServer();
			conn.setStreams(inputStream,outputStream,this);
		}
		catch(Exception e)
		{
			ORBRas.orbTrcLogger.exception( 4104L, this, "<init> (server-side):191", e);
			try
			{
				socket.close();
			}
			catch(Exception e_ignore)
			{
				if(ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace( 8208L, this, "<init> (server-side):199", e_ignore.toString( ));
			}
		}
		if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit( 4100L, this, "<init> (server-side):206");
	}

	/**
	 * Client-side constructor: no socket exists yet; connect() creates it from the remote host and
	 * port taken from the profile.
	 */
	protected TransportConnectionBase(ORBForTransports orbForTransports, ConnectionTable table, ConnectionKey key, ORBConnection conn,
	   ReaderPool readerPool, Profile profile)
	{                                       
		if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry( 4100L, this, "<init> (client-side):244", "key="+key);
		this.orbForTransports = orbForTransports;
		this.table = table;
		this.key = key;
		this.conn = conn;
		this.readerPool = readerPool;
		remoteHostName = profile.getHost();
		remotePort = profile.getPort();
		// On first resolution this call also fills localHost and localHostName as a side effect.
		localInetAddress = getLocalInetAddress();
		if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit( 4100L, this, "<init> (client-side):261", "localHost="+localInetAddress);
		connectTimeout = orbForTransports.getConnectTimeout();
	}

	/**
	 * Resolves the local bind address once and caches it in the ORB's transport data. A
	 * user-specified local host is looked up by name; if it is empty or cannot be resolved, the
	 * host fields fall back to the defaults and null is returned. When a cached address is found,
	 * only the address is returned and the local host fields stay unset.
	 */
	private InetAddress getLocalInetAddress()
	{
		InetAddress address = null;
		Object transportData = orbForTransports.getTransportData();
		if (transportData == null)
		{
			String userSpecifiedLocalHost = orbForTransports.getUserSpecifiedLocalHost();

			if ((userSpecifiedLocalHost != null) && (userSpecifiedLocalHost.length() > 0))
			{
				try
				{
					address = InetAddress.getByName(userSpecifiedLocalHost);
					localHost = address.getHostAddress();
					localHostName = address.getHostName();
				}
				catch (UnknownHostException e)
				{
					if(ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.exception( 8200L, this, "getLocalInetAddress:294", e);
				}

			}
			if (address == null)
			{
				localHost = DEFAULT_LOCAL_HOST;
				localHostName = DEFAULT_LOCAL_HOST_NAME;
			}
			else
			{
				localHost = address.getHostAddress();
				localHostName = address.getHostName();
			}
			// A null address is stored as-is, so transportData stays null and the next client
			// connection resolves the host again.
			orbForTransports.setTransportData(address);
		}
		else
		{
			address = (InetAddress) transportData;
		}
		return address;
	}

	private void getIOStreams()
	{
		try
		{
			// Failures are rethrown as TRANSIENT with COMPLETED_NO, carrying the original
			// exception as the cause.
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		}
		catch(Exception e)
		{
			ORBRas.orbTrcLogger.exception( 4104L, this, "getIOStreams:330", e);
			TRANSIENT transientException = new TRANSIENT(e.toString()+":socket="+socket,1229127173, CompletionStatus.COMPLETED_NO);
			transientException.initCause(e);
			throw transientException;
		}
	}

	public final void connect()
	{
		int retries = 0;
		for(;;)
		{
			try
			{
				// Without a local address the subclass's host/port overload is used. Otherwise the
				// socket is bound to that address with port 0, letting the system choose the local
				// port.
				if(localInetAddress==null)
				{
					socket = createSocket(remoteHostName, remotePort);
				}
				else
				{
					socket = createSocket(new InetSocketAddress(remoteHostName, remotePort),new InetSocketAddress(localInetAddress,0));
				}
				if(ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace( 4112L, this, "connect:365", "new socket "+socket);
				// Failing to set keep-alive or no-delay is only traced; the connection still
				// proceeds.
				try
				{
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
				}
				catch(Exception e)
				{
					if(ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.trace( 8208L, this, "connect:376", e.toString());
				}
				getIOStreams();
				conn.setStreams(inputStream,outputStream,this);
				// Locked because removeConnection reads and clears readerHandle under the same
				// monitor.
				synchronized(this)
				{
					readerHandle = readerPool.addConnection(conn);
				}
				return;	//SUCCESS!
			}
			catch(Exception e)
			{
				//Only retry socketExceptions that occurred because the socket was closed or timedout.
				//Other SocketExceptions should not be retried.
				boolean isConnectionTimeout = 
					e instanceof SocketException			&& //SocketException
					!(e instanceof BindException) 			&& //(but not BindException)
					!(e instanceof ConnectException) 		&& //(but not ConnectException)
					!(e instanceof NoRouteToHostException);	   //(but not NoRouteToHostException)
				// The || binds more loosely than the &&s, so ConnectException and
				// SocketTimeoutException are logged only when tracing is on; every other exception
				// is always logged.
				if(ORBRas.isTrcLogging || !(e instanceof ConnectException) && !(e instanceof SocketTimeoutException))
					ORBRas.orbTrcLogger.exception( 4104L, this, "connect:406", e);
				// Example: a plain SocketException on the first attempt, with table.cleanUp()
				// returning true, sets retries to 1 and loops to reconnect. A ConnectException, or
				// a false result from cleanUp, goes straight to the failure path.
				if(isConnectionTimeout && retries!=MAX_SOCKET_RETRIES && table.cleanUp())
				{
					retries++;
					//keep trying to connect
				}
				else
				{
					// An INTERNAL only cleans up the ORB connection. Every other failure also
					// removes it from the table and aborts it.
					if(e instanceof INTERNAL)
					{
						try
						{
							conn.cleanUp();
						}
						catch(Exception e_ignore)	{}
					}
					else
					{
						table.removeConnection(conn);
						conn.abortConnection();
					}
					// SystemExceptions, such as the TRANSIENT from getIOStreams, are rethrown
					// unchanged. Anything else is wrapped in a TRANSIENT whose minor code tells a
					// socket timeout apart from other failures.
					if(e instanceof SystemException)
						throw (SystemException)e;
					int minorCode;
					if(e instanceof SocketTimeoutException)
						minorCode = 1229127174;
					else
						minorCode = 1229127170;
					TRANSIENT transientException = new TRANSIENT(e.toString()+":host="+remoteHostName+",port="+remotePort, minorCode, CompletionStatus.COMPLETED_NO);
					transientException.initCause(e);
					throw transientException;
				}
			}
			catch(Error e)
			{
				// Errors bypass the retry logic: they are recorded, the connection is cleaned up,
				// and the Error is rethrown.
				Trc.ffdc( e.getMessage(), this.toString(), "connect:447");

				try
				{
					conn.cleanUp();
				}
				catch(Exception e_ignore) {}

				throw e;
			}
		}
	}
	
	/**
	 * Deregisters from the table first, then from the reader pool under the lock, then closes the
	 * streams and socket. Close failures are only traced.
	 */
	public void removeConnection()
	{
		if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry( 4100L, this, "removeConnection:474", "socket="+socket);
		table.removeConnection(conn);
		synchronized(this)
		{
			readerPool.removeConnection(conn,readerHandle);
			readerHandle = null;
		}
		try
		{
			inputStream.close();
			outputStream.close();
			socket.close();
		}
		catch(Exception e)
		{
			if(ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.trace( 4104L, this, "removeConnection:496",e.toString());
		}
		if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit( 4100L, this, "removeConnection:501");
	}

	/**
	 * Keys the connection by the remote host name and port taken from the accepted socket, and
	 * registers it in the table before handing it to the reader pool. If the pool rejects it with
	 * INTERNAL or an Error, the ORB connection is cleaned up and the throwable rethrown.
	 */
	protected void activateServer()
	{
		key = createKey(remoteHostName, remotePort);
		table.addConnection(key, conn);
		table.checkConnectionTable();
		try
		{
			synchronized(this)
			{
				readerHandle = readerPool.addConnection(conn);
			}
		}
		catch(INTERNAL internal)
		{
			try
			{
				conn.cleanUp();
			}
			catch(Exception e_ignore)	{}
			throw internal;
		}
		catch(Error e)
		{
			try
			{
				conn.cleanUp();
			}
			catch(Exception e_ignore)	{}
			Trc.ffdc( e.getMessage(), this.toString(), "activateServer:542");
			throw e;
		}
	}

	/**
	 * Built once and cached. Example: for class a.b.FooConnection it reads
	 * "FooConnection[addr=<remote ip>,port=<remote port>,local=<local port>]". Values fetched
	 * before a socket exists stay frozen in the string.
	 */
	private String theParameterString = null;
	public String getConnectionParameterString()
	{
		if(theParameterString == null)
		{
			String name = getClass().getName();
			int lastIndex = name.lastIndexOf('.');
			String s = (lastIndex == -1)? name : name.substring(lastIndex+1);
			theParameterString = s + "[addr=" + getRemoteHost() + ",port=" + getRemotePort() + ",local=" + getLocalPort() + "]";
		}
		return theParameterString;
	}

	public String toString()
	{
		return getClass().getName() + '@' + Integer.toHexString(this.hashCode()) + " socket=" + socket + " key=" + key;
	}

	// Respond to client  
	public void preReply()
	{
	}

	public abstract ConnectionKey createKey(String host, int port);
	/**
	 * Default implementation ignores the local address and falls back to the host/port overload.
	 */
	public     Socket createSocket(InetSocketAddress remote, InetSocketAddress local) throws Exception
	{
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, this, "createSocket:623", "createSocket(InetAddress remote, InetAddress local) is not implemented by this transport. Using default values for local address.");
		return createSocket(remote.getHostName(),remote.getPort());
	}
	public abstract Socket createSocket(String host, int port) throws Exception;
	public int getConnectTimeout()
	{
		return connectTimeout;
	}
	public abstract Object getConnectionData();
	/* (non-Javadoc)
	 * @see com.ibm.CORBA.transport.SocketConnection#getORBForTransports()
	 */
	public ORBForTransports getORBForTransports()
	{
		return orbForTransports;
	}

	/* (non-Javadoc)
	 * @see com.ibm.CORBA.transport.SocketConnection#getSocket()
	 */
	public Socket getSocket()
	{
		return socket;
	}

	/* (non-Javadoc)
	 * @see com.ibm.CORBA.transport.SocketConnection#getRemotePort()
	 */
	public int getRemotePort()
	{
		return remotePort;
	}

	/* (non-Javadoc)
	 * @see com.ibm.CORBA.transport.SocketConnection#getRemoteHost()
	 */
	public String getRemoteHost()
	{
		// Lazily takes the numeric address from the socket; stays null until a socket exists.
		if(remoteHost == null && socket != null)
			remoteHost = socket.getInetAddress().getHostAddress();
		return remoteHost;
	}

	/* (non-Javadoc)
	 * @see com.ibm.CORBA.transport.SocketConnection#getRemoteHostName()
	 */
	public String getRemoteHostName()
	{
		return remoteHostName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.CORBA.transport.SocketConnection#getLocalPort()
	 */
	public int getLocalPort()
	{
		if (localPort < 0 && this.socket != null)
		{
			localPort = this.socket.getLocalPort();
		}
		return localPort;
	}

	/* (non-Javadoc)
	 * @see com.ibm.CORBA.transport.SocketConnection#getLocalHost()
	 */
	public String getLocalHost()
	{
		// May already be set by getLocalInetAddress. Without a socket the default is returned but
		// not cached, so a later call can still read the real address.
		if (localHost == null)
		{
			if (this.socket == null)
			{
				return DEFAULT_LOCAL_HOST;
			}
			localHost = this.socket.getLocalAddress().getHostAddress();
		}
		return localHost;
	}

	/* (non-Javadoc)
	 * @see com.ibm.CORBA.transport.SocketConnection#getLocalHostName()
	 */
	public String getLocalHostName()
	{
		if (localHostName == null)
		{
			if (this.socket == null)
			{
				return DEFAULT_LOCAL_HOST_NAME;
			}
			// Any failure in the reverse lookup falls back to the default name, so this method
			// never throws.
			try
			{
				localHostName = this.socket.getLocalAddress().getHostName();
			}
			catch (Throwable t)
			{
				localHostName = DEFAULT_LOCAL_HOST_NAME;
			}

			// If reverse DNS fails...
			if (localHostName == null)
			{
				localHostName = DEFAULT_LOCAL_HOST_NAME;
			}
		}
		return localHostName;
	}

	/**
	 * @param fragmented - true if the message is fragmented, false if not.
	 */
	public void preWrite(boolean fragmented) {
		// Not required for the basic socket transport
	}

}
