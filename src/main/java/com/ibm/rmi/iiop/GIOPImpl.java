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
   * The fallback counter only produces even ids: 6, 8, 10 and so on.
   */
  private int requestId = 4;
  private TransportInterface transport = null;
  private ORB orb;
  private IIOPChannelPlugin channelPlugin;
  private RequestHandler handler;

  /**
   * Synchronized so that concurrent callers never share a fallback id.
   */
  private synchronized int getNextRequestId(Connection paramConnection)
  {
    int i = 0;

    if (this.orb.useChannelFramework()) {
      GIOPConnectionContext localGIOPConnectionContext = paramConnection == null ? null : paramConnection.getGiopConnCtx();

      i = this.channelPlugin.nextRequestId(localGIOPConnectionContext);
    }

    // A result of 0 from the channel plugin, or no channel framework, falls back to the local
    // counter.
    if (i == 0) {
      this.requestId += 2;
      i = this.requestId;
    }
    return i;
  }

  private int getNextRequestId(Connection paramConnection, String paramString)
  {
    int i = getNextRequestId(paramConnection);

    if (paramString.equals("meta"))
    {
      // The XOR applies a fixed bit mask to "meta" requests, and applying it a second time gives
      // back the original id.
      i ^= 134217729;
    }

    return i;
  }

  GIOPImpl(ORB paramORB, RequestHandler paramRequestHandler)
  {
    this.orb = paramORB;
    setRequestHandler(paramRequestHandler);
  }

  void useChannelFrameworkTransport()
  {
    this.transport = new TransportService(this.orb, this);

    this.channelPlugin = ((IIOPChannelPlugin)(IIOPChannelPlugin)this.orb.getPlugin(IIOPChannelPlugin.class.getName()));
  }

  void usePluggableTransport()
  {
    this.transport = new TransportManager(this.orb, this);
  }

  TransportInterface getTransportInterface()
  {
    return this.transport;
  }

  /**
   * With the channel framework, the transport always supplies the connection. Otherwise a
   * connection cached on the profile is reused, and the transport is asked only when none is
   * cached.
   */
  private Connection getConnection(IOR paramIOR, Profile paramProfile, ClientDelegate paramClientDelegate, String paramString)
  {
    Connection localConnection;
    if (this.orb.useChannelFramework())
      localConnection = this.transport.getConnection(paramIOR, (com.ibm.CORBA.iiop.ClientDelegate)paramClientDelegate, paramString);
    else
    {
      localConnection = paramProfile.getConnection();
      if (localConnection == null)
      {
        localConnection = this.transport.get(paramProfile, paramClientDelegate, paramString);
      }
    }
    return localConnection;
  }

  public ClientRequest createRequest(final IOR paramIOR, final String paramString, final boolean paramBoolean, final org.omg.CORBA.Object paramObject, final ClientDelegate paramClientDelegate, final Request paramRequest)
  {
    if (Trc.enabled()) {
      Trc.info("opName=", paramString, ", target=", Trc.clz(paramObject), ", oneway=", Trc.str(paramBoolean), CLASS, "createRequest:152");
    }

    Profile localProfile = (Profile)(Profile)paramIOR.getProfile();

    final byte giopMajor = localProfile.getMajor();
    byte giopMinor = localProfile.getMinor();

    // The profile's minor version is capped at the ORB's maximum, so requests never use a newer
    // GIOP than this ORB allows.
    if (giopMinor > this.orb.getMaxGIOPMinor()) {
      giopMinor = this.orb.getMaxGIOPMinor();
    }

    final byte streamFormatVersion = localProfile.getStreamFormatVersion();

    final Connection localConnection = getConnection(paramIOR, localProfile, paramClientDelegate, paramString);
    final int id = getNextRequestId(localConnection, paramString);

    // Final copies are needed because the anonymous class below captures these values, and
    // giopMinor may have been reassigned.
    final byte fMinor = giopMinor;
    final short addressDisp;
    // Below GIOP 1.2 the addressing disposition is always 0, and the connection is not asked for
    // one.
    if ((giopMajor == 1) && (fMinor < 2))
      addressDisp = 0;
    else {
      addressDisp = localConnection.getAddressingDisposition();
    }
    return (ClientRequest)(ClientRequest)AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        ClientRequestImpl localClientRequestImpl = null;
        localClientRequestImpl = new ClientRequestImpl(paramIOR, paramString, paramBoolean, localConnection.getServiceContexts(paramIOR, giopMajor, fMinor), id, localConnection, giopMajor, fMinor, streamFormatVersion, paramObject, paramClientDelegate, paramRequest, addressDisp);

        return localClientRequestImpl;
      }
    });
  }

  public int allocateRequestId()
  {
    return getNextRequestId(null);
  }

  public void setRequestHandler(RequestHandler paramRequestHandler)
  {
    this.handler = paramRequestHandler;
  }

  public RequestHandler getRequestHandler()
  {
    return this.handler;
  }

  public IOR locate(IOR paramIOR, ClientDelegate paramClientDelegate)
  {
    IOR localIOR = null;
    Profile localProfile = (Profile)(Profile)paramIOR.getProfile();

    byte giopMajor = localProfile.getMajor();
    byte giopMinor = localProfile.getMinor();

    if (giopMinor > this.orb.getMaxGIOPMinor()) {
      giopMinor = this.orb.getMaxGIOPMinor();
    }

    short addressDisp = 0;

    // Locate requests pass an empty string where createRequest passes the operation name, so they
    // never receive the "meta" id mask.
    Connection localConnection = getConnection(paramIOR, localProfile, paramClientDelegate, "");

    if ((giopMajor == 1) && (giopMinor < 2))
      addressDisp = 0;
    else {
      addressDisp = localConnection.getAddressingDisposition();
    }
    localIOR = localConnection.locate(getNextRequestId(localConnection), paramIOR, paramClientDelegate.getInitialIOR(), giopMajor, giopMinor, addressDisp);

    // If the connection returns no forwarded IOR, the original IOR is used.
    if (localIOR == null)
    {
      localIOR = paramIOR;
    }

    return localIOR;
  }
}
