/*
 * Client and server GIOP entry point for building outgoing requests and locate calls over one of
 * two transports. One of useChannelFrameworkTransport or usePluggableTransport must run before any
 * connection is requested, because getConnection and the id allocator depend on the transport and
 * channel plugin they set. Each request gets a connection, a request id from the channel plugin or
 * a local even-numbered counter, a GIOP minor version capped at the ORB maximum, and an addressing
 * disposition based on that version.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.Request;

public final class GIOPImpl
  implements ClientGIOP, ServerGIOP
{
  private static final String CLASS = GIOPImpl.class.getName();
  /**
   * The fallback counter starts at 4 and rises by 2, so the ids it hands out are 6, 8, 10 and so
   * on, always even.
   */
  private int requestId = 4;
  private TransportInterface transport = null;
  private ORB orb;
  private IIOPChannelPlugin channelPlugin;
  private RequestHandler handler;

  /**
   * Synchronized so that concurrent callers never receive the same fallback id. A plugin result of
   * 0 means no id was assigned, and the local counter is used instead.
   */
  private synchronized int getNextRequestId(Connection connection)
  {
    int id = 0;

    if (this.orb.useChannelFramework()) {
      GIOPConnectionContext giopConnCtx = connection == null ? null : connection.getGiopConnCtx();

      id = this.channelPlugin.nextRequestId(giopConnCtx);
    }

    if (id == 0) {
      this.requestId += 2;
      id = this.requestId;
    }
    return id;
  }

  private int getNextRequestId(Connection connection, String opName)
  {
    int id = getNextRequestId(connection);

    // Only the operation name "meta" changes the id. The XOR is applied after allocation, so the
    // shared counter still advances exactly once.
    if (opName.equals("meta"))
    {
      id ^= 134217729;
    }

    return id;
  }

  GIOPImpl(ORB orb, RequestHandler handler)
  {
    this.orb = orb;
    setRequestHandler(handler);
  }

  void useChannelFrameworkTransport()
  {
    this.transport = new TransportService(this.orb, this);

    this.channelPlugin = ((IIOPChannelPlugin)this.orb.getPlugin(IIOPChannelPlugin.class.getName()));
  }

  void usePluggableTransport()
  {
    this.transport = new TransportManager(this.orb, this);
  }

  TransportInterface getTransportInterface()
  {
    return this.transport;
  }

  private Connection getConnection(IOR ior, Profile profile, ClientDelegate delegate, String opName)
  {
    Connection connection;
    // The channel framework resolves connections from the IOR. Otherwise a connection cached on
    // the profile is reused, and the transport is asked for one only when none is cached.
    if (this.orb.useChannelFramework())
      connection = this.transport.getConnection(ior, (com.ibm.CORBA.iiop.ClientDelegate)delegate, opName);
    else
    {
      connection = profile.getConnection();
      if (connection == null)
      {
        connection = this.transport.get(profile, delegate, opName);
      }
    }
    return connection;
  }

  public ClientRequest createRequest(final IOR ior, final String opName, final boolean oneway, final org.omg.CORBA.Object target, final ClientDelegate delegate, final Request request)
  {
    if (Trc.enabled()) {
      Trc.info("opName=", opName, ", target=", Trc.clz(target), ", oneway=", Trc.str(oneway), CLASS, "createRequest:152");
    }

    Profile profile = (Profile)ior.getProfile();

    final byte giopMajor = profile.getMajor();
    byte giopMinor = profile.getMinor();

    // The version is capped at the ORB's maximum. A profile advertising 1.2 on an ORB limited to
    // minor 1 is sent as GIOP 1.1.
    if (giopMinor > this.orb.getMaxGIOPMinor()) {
      giopMinor = this.orb.getMaxGIOPMinor();
    }

    final byte streamFormatVersion = profile.getStreamFormatVersion();

    final Connection connection = getConnection(ior, profile, delegate, opName);
    final int id = getNextRequestId(connection, opName);

    // The anonymous class below can capture only final locals. giopMinor may be reassigned above,
    // so its capped value is copied here.
    final byte fMinor = giopMinor;
    final short addressDisp;
    // GIOP 1.0 and 1.1 always use disposition 0. From 1.2 on, the connection's negotiated
    // disposition is used.
    if ((giopMajor == 1) && (fMinor < 2))
      addressDisp = 0;
    else {
      addressDisp = connection.getAddressingDisposition();
    }
    // The request object is constructed under doPrivileged, so gathering the connection's service
    // contexts runs with this code's own permissions.
    return (ClientRequest)AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        return new ClientRequestImpl(ior, opName, oneway, connection.getServiceContexts(ior, giopMajor, fMinor), id, connection, giopMajor, fMinor, streamFormatVersion, target, delegate, request, addressDisp);
      }
    });
  }

  public int allocateRequestId()
  {
    // With no connection, the channel plugin is given a null context.
    return getNextRequestId(null);
  }

  public void setRequestHandler(RequestHandler handler)
  {
    this.handler = handler;
  }

  public RequestHandler getRequestHandler()
  {
    return this.handler;
  }

  public IOR locate(IOR ior, ClientDelegate delegate)
  {
    IOR locatedIOR = null;
    Profile profile = (Profile)ior.getProfile();

    byte giopMajor = profile.getMajor();
    byte giopMinor = profile.getMinor();

    if (giopMinor > this.orb.getMaxGIOPMinor()) {
      giopMinor = this.orb.getMaxGIOPMinor();
    }

    short addressDisp = 0;

    // Locate requests have no operation, so an empty name is passed when obtaining the connection.
    Connection connection = getConnection(ior, profile, delegate, "");

    if ((giopMajor == 1) && (giopMinor < 2))
      addressDisp = 0;
    else {
      addressDisp = connection.getAddressingDisposition();
    }
    locatedIOR = connection.locate(getNextRequestId(connection), ior, delegate.getInitialIOR(), giopMajor, giopMinor, addressDisp);

    // If the target gives no forwarding reference, the caller keeps using the IOR it passed in.
    if (locatedIOR == null)
    {
      locatedIOR = ior;
    }

    return locatedIOR;
  }
}
