package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.Streamable;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Client-side delegate that sends calls to a servant in the same process when one is registered
 * for its IOR, and otherwise takes the remote path of the base class. Request counts on the local
 * servant let unexport leave calls already in flight running before the tie is detached.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements
		InvocationHandler {

	private static final String CLASS = ClientDelegate.class.getName();

	private ServantObjectImpl localServant;

	private ServerDelegate serverDelegate;

	private boolean disconnected;

	private SubcontractRegistry registry;

	private final ProxyServantHandler proxyServantHandler = new ProxyServantHandler();

	private IOR headlessIOR = null;

	private boolean clientCallback = false;

	// Proxy servants, keyed by stub class
	private Cache proxyCache = CacheFactories.SOFT.create(MapFactories.WEAK);

	/**
	 * Set the ORB for this client delegate, and the IOR to be used for the
	 * request. Ensure that the client's subcontract registry is also accessible
	 * from the delegate.
	 * 
	 * @param orb
	 *            the ORB instance
	 * 
	 * @param ior
	 *            the target IOR
	 */
	public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
		// A headless IOR is kept aside rather than unmarshalled, so one delegate holds one form or
		// the other.
		clientCallback = ior.isHeadless();
		if (clientCallback) {
			setHeadlessIOR(ior);
		} else {
			unmarshal(ior);
		}
		setOrb((ORB) orb);
		// Set after setOrb(ORB), which keeps any existing registry. This line therefore always
		// takes the registry of the ORB passed here.
		registry = orb.getSubcontractRegistry();
	}

	/**
	 * Set the orb for this client delegate, the IOR to be used for the request,
	 * and if known exactly which java object that IOR is associated with.
	 * 
	 * @param orb
	 *            the orb instance
	 * 
	 * @param ior
	 *            the target IOR
	 * 
	 * @param servant
	 *            the java object associated with the IOR
	 */
	public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior,
			Object servant, ServerSubcontract serverSubcontract) {
		setOrb(orb, ior);
		setServant(servant, serverSubcontract);
	}

	/**
	 * Disconnect the delegate from any local java object implementation.
	 */
	public final synchronized void unexport() {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "unexport:251");
		if (localServant != null) {
			// While requests are still in flight the tie keeps its delegate. The last
			// decrementRequestCounter then switches it to the disconnected delegate.
			if (localServant.requestCount() == 0) {
				((ObjectImpl) localServant.tie)
						._set_delegate(orb.getDisconnectedDelegate());
			}
		}
		disconnected = true;
		localServant = null;
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "unexport:271");
	}

	/**
	 * Answers the boolean indicating whether or not this IOR is solely a
	 * "callback Headless" IOR.
	 * 
	 * @return boolean <code>true</code> if this IOR is a headless callback IOR,
	 *         <code>false</code> otherwise
	 */
	public boolean isClientCallback() {
		return clientCallback;
	}

	/**
	 * Returns a callback IOR for the given host and port.
	 * 
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @return IOR callback IOR for the given host and port
	 */
	public IOR getCallbackIOR(String host, int port) {
		IOR ior = null;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this,
					"getCallbackIOR:310", "host=" + host + ",port=" + port);
		}
		// The result is null unless a headless IOR is set. The new IOR keeps the headless IOR's
		// type id and object key and takes only the given host and port.
		if (headlessIOR != null) {
			ior = new com.ibm.rmi.IOR(orb, headlessIOR.getTypeId(), host, port,
					(headlessIOR.getProfile()).getObjectKeyObject());
		}
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "getCallbackIOR:321",
					ior == null ? null : ior.stringify());
		}
		return ior;
	}

	/**
	 * Set the headless IOR, clearing any previously unmarshalled IOR.
	 */
	public void setHeadlessIOR(IOR headlessIOR_) {
		// Clears any unmarshalled IOR so that the delegate never holds both forms.
		if (marshal() != null) {
			unmarshal(null);
		}
		headlessIOR = headlessIOR_;
	}

	/**
	 * If this is a local object, return the interface definition obtained from
	 * the servant. Otherwise, do the standard processing.
	 */
	public final org.omg.CORBA.Object get_interface_def(
			org.omg.CORBA.Object proxy) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"get_interface_def:360", proxy == null ? null : proxy
							.getClass());
		if (is_local(proxy)) {
			ServantObject so = (ServantObject) servant_preinvoke(proxy,
					"_interface", java.lang.Object.class);
			if (so == null) {
				// No local servant available; dispatch the call again
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.exit(4100L, this,
							"get_interface_def:373");
				return get_interface_def(proxy);
			} else {
				try {
					SpecialMethod actMethod = SpecialMethod.GETINTERFACE;
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.exit(4100L, this,
								"get_interface_def:383");
					return ((GetInterface) actMethod).execute(so.tie);
				} finally {
					// servant_postinvoke is called always
					servant_postinvoke(proxy, so);
				}
			}
		}
		return super.get_interface_def(proxy);
	}

	/**
	 * Checks whether the object reference is of the type implied by the
	 * repository id. A check based on the repository ids known locally is done
	 * first. If this is not satisfiable and the object is local, the check is
	 * delegated to the servant; otherwise the server is asked.
	 */
	public final boolean is_a(org.omg.CORBA.Object proxy, String repid) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "is_a:413", repid,
					proxy == null ? null : proxy.getClass());
		if (is_a_byRepid(proxy, repid)) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this, "is_a:423",
						"true");
			return true;
		} else if (is_local(proxy)) {
			ServantObject so = (ServantObject) servant_preinvoke(proxy,
					"_is_a", java.lang.Object.class);
			if (so == null) {
				// No local servant available; dispatch the call again
				boolean isReturnValue = is_a(proxy, repid);
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.exit(4100L, this,
							"is_a:437", String.valueOf(isReturnValue));
				return isReturnValue;
			} else {
				try {
					SpecialMethod actMethod = SpecialMethod.ISA;
					boolean isReturnValue = ((IsA) actMethod).execute(so.tie,
							repid);
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.exit(4100L, this,
								"is_a:446", String.valueOf(isReturnValue));
					return isReturnValue;
				} finally {
					// servant_postinvoke is called always
					servant_postinvoke(proxy, so);
				}
			}
		}
		boolean isReturnValue = is_a_byServer(proxy, repid);
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"is_a:460", String.valueOf(isReturnValue));
		return isReturnValue;
	}

	/**
	 * If a local object must do direct processing, delegation to the servant
	 * implementation is required.
	 */
	public final boolean non_existent(org.omg.CORBA.Object proxy) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "non_existent:480",
					proxy == null ? null : proxy.getClass());

		if (is_local(proxy)) {
			ServantObject so = null;
			try {
				so = (ServantObject) servant_preinvoke(proxy, "_non_existent",
						java.lang.Object.class);

				if (so == null) {
					// No local servant available; dispatch the call again
					boolean isReturnValue = non_existent(proxy);
					if (ORBRas.isTrcLogging)
						ORBRas.orbTrcLogger.exit(4100L, this,
								"non_existent:497",
								String.valueOf(isReturnValue));
					return isReturnValue;
				} else {
					try {
						SpecialMethod actMethod = SpecialMethod.NONEXISTENT;
						boolean isReturnValue = ((NonExistent) actMethod)
								.execute(so.tie);
						if (ORBRas.isTrcLogging)
							ORBRas.orbTrcLogger.exit(4100L, this,
									"non_existent:508",
									String.valueOf(isReturnValue));
						return isReturnValue;
					} finally {
						// servant_postinvoke is called always
						servant_postinvoke(proxy, so);
					}
				}
			} catch (OBJECT_NOT_EXIST obne) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this,
							"non_existent:523", obne.toString());
				}
				return true;
			} catch (OBJ_ADAPTER obje) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(8208L, this,
							"non_existent:533", obje.toString());
				}
				return true;
			} catch (SystemException se) {
				ORBRas.orbTrcLogger.exception(4104L, this,
						"non_existent:543", se);
				throw se;
			}
		}
		return super.non_existent(proxy);
	}

	/**
	 * Determine if there is a local object which must be accessed directly.
	 * 
	 * @param obj
	 *            the object being checked
	 * @return <code>true</code> if a local implementation of the object exists,
	 *         <code>false</code> if not
	 */
	public synchronized boolean is_local(org.omg.CORBA.Object obj) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "is_local:576",
					obj == null ? null : obj.getClass());
		// If the registry still holds a servant for this object key, setServant clears the
		// disconnected flag and the object becomes local again.
		if (disconnected) {
			// The servant may have been registered again since the disconnect
			lookupServant(ior);
		}
		boolean isReturnValue = ((localServant != null) && !disconnected);
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this, "is_local:586",
					String.valueOf(isReturnValue));
		return isReturnValue;
	}

	/**
	 * Increment the request counter, if a local object exists, and return its
	 * value. If the value is -1 as a returned value then a local object was not
	 * detected, and normal processing should ensue. Any other value results in
	 * a requirement to potentially do a decrement if a local object did exist.
	 * 
	 * @return int the new requestCounter value of the Servant or -1
	 */
	public final synchronized int incrementRequestCounter() {
		// Synchronized with unexport, so a request is either counted before the disconnect or sees
		// the disconnect and takes the remote path.
		if (disconnected || (localServant == null)) {
			return -1;
		} else {
			return localServant.incrementRequestCounter();
		}
	}

	/**
	 * Decrement the request counter of a given localServant object. This code
	 * detects when a local servant was originally detected, but the delegate
	 * was since disconnected, and the delegate should be converted to a
	 * disconnected delegate if this was the last servant request.
	 * 
	 * @param localServant_
	 *            the local servant to be decremented
	 */
	public final synchronized void decrementRequestCounter(
			ServantObjectImpl localServant_) {
		// Only the request that brings the count to zero may swap the delegate, and only when the
		// servant it used is no longer this delegate's current one.
		if (localServant_.decrementRequestCounter() == 0) {
			if (servantDisconnected(localServant_)) {
				if (localServant_.tie != null) {
					((ObjectImpl) localServant_.tie)
							._set_delegate(orb.getDisconnectedDelegate());
				}
			}
		}
	}

	private synchronized boolean servantDisconnected(
			ServantObjectImpl localServant_) {
		if (disconnected || localServant == null) {
			return true;
		}
		// Compared by identity of the wrapped servant. If the same servant object is registered
		// again, the tie stays attached.
		if ((localServant_ == null)
				|| localServant_.servant != localServant.servant) {
			return true;
		}
		return false;
	}

	private void lookupServant(IOR iior) {
		// Check to see if the referenced IOR is ours
		ObjectKey registryObjectKey = ((com.ibm.rmi.Profile) (iior
				.getProfile())).getObjectKeyObject();
		ServerSubcontract ssc = registry
				.getServerSubcontract(registryObjectKey);
		if (ssc != null) {
			setServant(ssc.getServant(registryObjectKey), ssc);
		}
	}

	/**
	 * This method is called if the collocated invocation path is to be taken.
	 * 
	 * @param proxy
	 *            the local object reference representing the invocation target
	 * @param operation
	 *            the name of the operation being run
	 * @param expectedType
	 *            the type the servant is expected to have
	 * @return ServantObject the object which can be used for local by reference
	 *         access, or null if the remote path must be taken
	 */
	public org.omg.CORBA.portable.ServantObject servant_preinvoke(
			org.omg.CORBA.Object proxy, String operation, Class expectedType) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"servant_preinvoke:685", operation, expectedType);

		if (!runLocal(proxy, operation)) {
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this,
						"servant_preinvoke:695");
			return null;
		}

		// If the invocation is permitted, return the ServantObject
		// representing
		// the local servant.
		ServantObject so = getServantObject();

		if (so == null) {
			// Unable to obtain servant object; use RMI/IIOP path.
			if (ORBRas.isTrcLogging)
				ORBRas.orbTrcLogger.exit(4100L, this,
						"servant_preinvoke:709");
			return null;
		}

		// Saved so that servant_postinvoke can restore the outer call's state when collocated
		// calls nest. invoke0 reads the current entry through orb.getProxyServantInvoke.
		so.previousProxy = orb.getProxyServantInvoke();
		com.ibm.rmi.pi.LocalRequest localRequest_ = null;

		// It is only worth creating this object if there are PI
		// interceptors.
		com.ibm.rmi.pi.InterceptorManager iInterceptorManager = (com.ibm.rmi.pi.InterceptorManager) orb
				.getInterceptorManager();
		// A LocalRequest is built only when interceptors are registered. Otherwise so.localRequest
		// stays null and postinvoke skips the response points.
		if (iInterceptorManager.haveLocalClientInterceptors()
				|| iInterceptorManager.haveLocalServerInterceptors()) {
			// A location forward recorded by servant_postinvoke takes precedence over the
			// delegate's own IOR.
			IOR targetIOR = (locatedIOR != null) ? locatedIOR : marshal();

			// Create the LocalRequest for the invocation and set it in
			// the ServantObject
			// so we can use in the servant_postinvoke() call.
			localRequest_ = new LocalRequest((ORB) orb, targetIOR, operation,
					this, proxy);
			so.localRequest = localRequest_;
		}

		try {
			// Run the PI Request Interceptor start points
			if (localRequest_ != null) {
				localRequest_.runRequestInterceptors1();
			}

			// Get the servant from the ServantObject and set it in the
			// ServantObject
			// returned from preinvoke so postinvoke has access to it.
			java.lang.Object servant = getLocalServant(so, operation);
			so.servant = servant;
			so.byProxy = false;

			Class servantType = servant.getClass();
			if (needProxyServant(proxy, servantType, expectedType)) {
				// Create a local proxy for collocated copyin, copyout.
				java.lang.Object proxyServant = createProxyServant(proxy);
				boolean isTypeMismatch = expectedType
						.isAssignableFrom(servantType) ? false : true;
				if (proxyServant != null) {
					// Local proxy value
					so.servant = proxyServant;
					so.typeMismatch = isTypeMismatch;
					so.byProxy = true;
				} else {
					// No proxy value and we've determined a type mismatch
					if (isTypeMismatch) {
						// Without a proxy, a mismatched servant cannot be handed back to the
						// caller, so the call fails before the servant runs.
						throw new BAD_PARAM(
								"Servant is not of the expected type.",
								1229124126,
								CompletionStatus.COMPLETED_NO);
					}
				}

			}

			// Run the PI Request Interceptor intermediate points
			if (localRequest_ != null) {
				localRequest_.runRequestInterceptors2();
			}

			// Set the ORB state to reflect that a collocated invocation
			// is being executed.
			if (so.byProxy || so.previousProxy != null) {
				// Set only when needed. With no proxy and no outer collocated call, the ORB state
				// is left unchanged.
				orb.setProxyServantInvoke(so);
			}

		} catch (Throwable t) {
			if (t instanceof ThreadDeath) {
				throw (ThreadDeath) t;
			}

			if (!(t instanceof ForwardRequest))
				Trc.ffdc(t.toString() + t, CLASS, "servant_preinvoke:796");

			if (null != localRequest_)
				localRequest_.setException(t);

			servant_postinvoke(proxy, so);

			// If this is a ForwardRequest
			// then we must stop the collocated invocation and allow
			// the remote path logic to forward to the new IOR.
			if (t instanceof ForwardRequest) {
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, this,
							"servant_preinvoke:816", t.toString());
				return null;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else if (t instanceof java.lang.Error) {
				throw (java.lang.Error) t;
			} else { // checked Throwable
				// This method cannot rethrow a checked throwable other than ForwardRequest, so it
				// becomes UNKNOWN with COMPLETED_NO because the servant method has not run yet.
				throw new UNKNOWN("Unexpected preinvoke "
						+ "exception while executing operation: "
						+ operation + ", " + "class: " + expectedType + ". " + ""
						+ "Caught " + "exception: " + t.getMessage(),
						1229127301,
						CompletionStatus.COMPLETED_NO);
			}
		}
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"servant_preinvoke:785");
		return so;
	}

	/**
	 * Called on the invocation path to return a servant that has been returned
	 * from the servant_preinvoke call, upon completion of the invocation.
	 * 
	 * @param proxy
	 *            the local object reference representing the invocation target
	 * @param localServant_
	 *            the ServantObject returned by servant_preinvoke
	 */
	public void servant_postinvoke(org.omg.CORBA.Object proxy,
			org.omg.CORBA.portable.ServantObject localServant_) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this,
					"servant_postinvoke:867", proxy == null ? null : proxy
							.getClass());
		ServantObject so = (ServantObject) localServant_;

		// Restored before the servant is released, so a nested call's state never stays on the ORB
		// after that call returns.
		if (so.byProxy || so.previousProxy != null) {
			orb.setProxyServantInvoke(so.previousProxy);
		}

		returnLocalServant(so);

		// Do we have reason to call the final interceptor calls?
		if (so.localRequest != null) {
			LocalRequest localRequest_ = (LocalRequest) so.localRequest;

			try {
				// Run the Response Interceptors
				localRequest_.runResponseInterceptors();
			} catch (ForwardRequest fwd) {
				// This is the interceptor forwarding us.
				if (ORBRas.isTrcLogging)
					ORBRas.orbTrcLogger.trace(8208L, this,
							"servant_postinvoke:891", fwd.toString());
				// The forward target is kept for later requests. If that target is served in this
				// process, its servant becomes the local one.
				locatedIOR = orb.objectToIOR(fwd.forward);
				lookupServant(locatedIOR);
			}
		}
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.exit(4100L, this,
					"servant_postinvoke:902");
	}

	public final void setServant(java.lang.Object val,
			ServerSubcontract serverSubcontract) {
		if (val != null) {
			localServant = (ServantObjectImpl) createLocalServantObject(val);
			disconnected = false;
			// A subcontract that is not a ServerDelegate leaves any earlier serverDelegate in
			// place.
			if (serverSubcontract instanceof ServerDelegate) {
				serverDelegate = (ServerDelegate) serverSubcontract;
			}
		} else {
			// A null servant clears both references but leaves the disconnected flag unchanged.
			localServant = null;
			serverDelegate = null;
		}
	}

	protected final ServantObject createLocalServantObject(java.lang.Object val) {
		ServantObjectImpl rValue = new ServantObjectImpl((ORB) orb);
		// For a Tie, the tie is the CORBA object and the servant is its Java target. A plain
		// object serves as both.
		if (val instanceof Tie) {
			rValue.tie = ((Tie) val).thisObject();
			rValue.servant = ((Tie) val).getTarget();
		} else {
			rValue.tie = val;
			rValue.servant = val;
		}
		return rValue;
	}

	/**
	 * Returns a Tie for this delegate, if it is connected; otherwise returns
	 * null.
	 * 
	 * @return the tie, if the delegate is connected; otherwise, null.
	 */
	public synchronized java.lang.Object getCorbaServant() {
		if (disconnected || localServant == null) {
			return null;
		}
		return localServant.tie;
	}

	/**
	 * Returns this delegate's local servant object, if known.
	 * 
	 * @return the local servant object, or null
	 */
	public final ServantObjectImpl getServant() {
		return localServant;
	}

	/**
	 * Returns the Java target implementation of for this delegate, if it is
	 * connected; otherwise returns null.
	 * 
	 * @return the target, if the delegate is connected; otherwise, null.
	 */
	public java.lang.Object getTarget() {
		if (disconnected || localServant == null) {
			return null;
		}
		return localServant.servant;
	}

	/**
	 * Returns true if we need to create a proxy servant.
	 * 
	 * @param proxy
	 *            the proxy for this delegate.
	 * @param servantType
	 *            type of the servant.
	 * @param expectedType
	 *            type of the expected servant.
	 * 
	 * @return true, if a proxy servants is needed.
	 */
	private boolean needProxyServant(org.omg.CORBA.Object proxy,
			Class servantType, Class expectedType) {
		// No proxy servant if we have a stub directly
		if (proxy instanceof ProxyStub) {
			return false;
		}
		// If the servant is not part of the type hierarchy we need a proxy
		if (!expectedType.isAssignableFrom(servantType)) {
			return true;
		}

		// If we have a SecurityManager we need a proxy servant
		return System.getSecurityManager() == null ? false : true;
	}

	/**
	 * Create a proxy servant for this delegate.
	 * 
	 * @param proxy
	 *            the proxy for this delegate.
	 * @return the proxy servant
	 */
	private java.lang.Object createProxyServant(org.omg.CORBA.Object proxy) {

		// Reuse the cached proxy for this stub class, or create one
		// implementing the stub's interfaces.
		Class proxyClass = proxy.getClass();
		java.lang.Object proxyServant = proxyCache.get(proxyClass);
		// Only a FutureEntry triggers creation, and any other value is returned as found. Locking
		// the entry makes concurrent callers for the same stub class build a single proxy and
		// share it.
		if (proxyServant instanceof Cache.FutureEntry) {
			Cache.FutureEntry futureEntry = (Cache.FutureEntry) proxyServant;
			synchronized (futureEntry) {
				proxyServant = futureEntry.get();
				if (proxyServant == null) {
					// The proxy implements every interface of the stub class and forwards calls
					// through proxyServantHandler.
					Class[] interfaces = proxyClass.getInterfaces();
					try {
						proxyServant = futureEntry.get(Proxy.newProxyInstance(
								proxyClass.getClassLoader(), interfaces,
								proxyServantHandler));
					} catch (Exception e) {
						ORBRas.orbTrcLogger.exception(4104L, this,
								"createProxyServant:1049", e);
					} // end try
				} // end if
			} // end sync
		} // end if

		if (proxyServant != null && ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(4112L, this,
					"createProxyServant:1058", "Using proxy with interfaces",
					proxyServant.getClass().getInterfaces());
		}
		return proxyServant;
	}

	private class ProxyServantHandler implements InvocationHandler {

		public java.lang.Object invoke(java.lang.Object proxy, Method method,
				java.lang.Object[] args) throws Throwable {
			return invoke0(proxy, method, args);
		}
	}

	/*
	 * Invoked through the proxy servant of a collocated call. If the servant's
	 * type matches, the method is called directly on the servant. Otherwise
	 * the arguments are copied in, and the result and any Streamable arguments
	 * are copied out to the caller's class loader.
	 */
	final java.lang.Object invoke0(java.lang.Object proxy, Method method,
			java.lang.Object[] args) throws Throwable {

		ServantObject so = orb.getProxyServantInvoke();
		// The servant comes from the ServantObject that servant_preinvoke installed on the ORB for
		// the current collocated call.
		final java.lang.Object servant = ((ServantObject) so
				.getLocalServantObject()).servant;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(4112L, this, "invoke:1152", String
					.valueOf(method), String.valueOf(so.typeMismatch));
		}

		// typeMismatch is false when the proxy exists only because of the SecurityManager, and the
		// servant then accepts the caller's arguments unchanged.
		if (!so.typeMismatch) {
			// The servant's type matches, so just call the method on the
			// servant.
			final boolean isAccessible = method.isAccessible();
			// Only traced here. Access is granted inside the privileged block.
			if (!isAccessible) {
				if (ORBRas.isTrcLogging) {
					ORBRas.orbTrcLogger.trace(4112L, CLASS,
							"invoke:1172", method.getDeclaringClass().getName()
									+ "." + method.getName()
									+ " is not accessible");
				}
			}
			try {
				return AccessController
						.doPrivileged(new PrivilegedExceptionAction() {

							public java.lang.Object run() throws Exception {
								if (!isAccessible) {
									method.setAccessible(true);
								}

								return method.invoke(servant, args);
							}
						});
			} catch (PrivilegedActionException pae) {
				// Unwrapping lets the caller see the servant's own exception rather than the
				// reflection wrapper.
				Throwable targetException = pae.getException();
				if (targetException instanceof InvocationTargetException) {
					targetException = ((InvocationTargetException) targetException)
							.getTargetException();
				}
				throw targetException;
			}
		}
		ClassLoader proxyClassLoader = proxy.getClass().getClassLoader();
		ClassLoader servantClassLoader = servant.getClass().getClassLoader();

		try {
			boolean isStreamableArg = false;
			String name = method.getName();
			final Class[] parms = method.getParameterTypes();
			Class returnType = method.getReturnType();
			// Parameter types are reloaded by name through the servant's class loader so that
			// getMethod matches the servant's own signature. Primitives and arrays of primitives
			// are kept as they are.
			final Class[] _parms = (parms != null ? new Class[parms.length]
					: null);
			if (parms != null) {
				for (int i = 0; i < parms.length; i++) {
					Class actualParm = (parms[i].isArray() ? parms[i]
							.getComponentType() : parms[i]);
					// Because initialize is false, loading the type does not run its static
					// initializers.
					_parms[i] = (actualParm.isPrimitive() ? parms[i]
							: Class.forName(parms[i].getName(), false,
									servantClassLoader));
					// The component type is tested, so an array of Streamable also counts.
					if (Streamable.class.isAssignableFrom(actualParm)) {
						isStreamableArg = true;
					}
				}
			}
			final Method fMethod = (Method) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {

						public java.lang.Object run() throws Exception {
							Method m = servant.getClass().getMethod(name,
									_parms);
							m.setAccessible(true);
							return m;
						}
					});

			java.lang.Object[] _args = args;
			// If we have streamable args we need to remember the
			// args as they are after invoke
			if (isStreamableArg) {
				_args = new java.lang.Object[args.length];
				System.arraycopy(args, 0, _args, 0, args.length);
			}
			// Copyin
			final java.lang.Object[] fArgs = ProxyUtil.copyObjects(_args, orb,
					servantClassLoader, _parms, null);

			java.lang.Object returnValue = null;
			try {
				returnValue = AccessController
						.doPrivileged(new PrivilegedExceptionAction() {

							public java.lang.Object run() throws Exception {
								return fMethod.invoke(servant, fArgs);
							}
						});
			} catch (PrivilegedActionException pae) {
				Throwable targetException = pae.getException();
				if (targetException instanceof InvocationTargetException) {
					targetException = ((InvocationTargetException) targetException)
							.getTargetException();
				}
				throw targetException;
			}

			// If we have a streamable args we need to copyout the args
			// and return value in one call.
			if (isStreamableArg) {
				// There is one slot per argument plus the return value in the last slot. For three
				// arguments the array has four entries, and index 3 holds the result. Slots for
				// non-Streamable arguments stay null.
				java.lang.Object[] returnValues = new java.lang.Object[args.length + 1];
				for (int i = 0; i < args.length; i++) {
					if (args[i] instanceof Streamable) {
						returnValues[i] = _args[i];
					} else {
						returnValues[i] = null;
					}
				}
				returnValues[args.length] = returnValue;
				returnValues = ProxyUtil.copyObjects(returnValues, orb,
						proxyClassLoader, parms, args);
				for (int i = 0; i < args.length; i++) {
					// A null entry leaves the caller's argument untouched.
					if (returnValues[i] != null) {
						args[i] = returnValues[i];
					}
				}
				returnValue = returnValues[args.length];
			} else {
				// Copyout
				returnValue = ProxyUtil.copyObject(returnValue, orb,
						proxyClassLoader, returnType, null);
			}
			return returnValue;

		} catch (Throwable t) {
			// Copyout and throw
			t = (Throwable) ProxyUtil.copyObject(t, orb, proxyClassLoader,
					null, null);
			throw t;
		}

	}

	public ClientResponse invoke(ClientRequest request)
			throws RemarshalException {
		return super.invoke(request);
	}

	public InputStream invoke(org.omg.CORBA.Object target,
			OutputStream markedOut) throws ApplicationException,
			RemarshalException {
		return super.invoke(target, markedOut);
	}

	public OutputStream request(org.omg.CORBA.Object target, String op,
			boolean responseExpected) {
		return super.request(target, op, responseExpected);
	}

	public org.omg.CORBA.Request request(org.omg.CORBA.Object target, String op) {
		return super.request(target, op);
	}

	public ClientRequest createRequest(org.omg.CORBA.Object target, String op,
			boolean responseExpected) {
		return super.createRequest(target, op, responseExpected);
	}

	public ClientRequest createRequest(org.omg.CORBA.Object target, String op,
			boolean responseExpected, org.omg.CORBA.Request r) {
		return super.createRequest(target, op, responseExpected, r);
	}

	public void setOrb(ORB o) {
		super.setOrb(o);
		// A registry that is already set is left in place.
		if (this.registry == null) {
			this.registry = o.getSubcontractRegistry();
		}
	}

	public void unmarshal(IOR ior) {
		super.unmarshal(ior);
	}

	public java.lang.Object invoke(java.lang.Object proxy, Method method,
			java.lang.Object[] args) throws Throwable {
		// Proxy servants never dispatch here, because they use the private ProxyServantHandler
		// handler. This public entry refuses every call, so it cannot be used to reach invoke0
		// from outside.
		throw new SecurityException("Access to ClientDelegate.invoke denied");
	}

	/**
	 * Decides whether the invocation may take the local path.
	 * 
	 * @param targetObject
	 *            the object reference of the invocation
	 * @param localOperation
	 *            the operation that is going to be invoked
	 * 
	 * @return boolean <code>true</code> if the local path may be used
	 */
	protected boolean runLocal(org.omg.CORBA.Object targetObject,
			String localOperation) {
		return true;
	}

	/**
	 * Returns a ServantObject for the local servant of this delegate, or null
	 * if the delegate has no connected local servant.
	 * 
	 * @return the ServantObject for the local servant, or null
	 */
	protected synchronized ServantObject getServantObject() {
		// A negative count means there is no connected local servant, and the caller then takes
		// the remote path.
		if (incrementRequestCounter() < 0) {
			return null;
		}
		return new ServantObjectImpl((ORB) orb, localServant);
	} // getServantObject

	protected java.lang.Object getLocalServant(ServantObject servantObject,
			String localOperation) {
		// The cookie from doPreinvoke is kept on the ServantObject and handed back to doPostinvoke
		// by returnLocalServant.
		if (serverDelegate != null) {
			((ServantObjectImpl) servantObject).preinvoked = true;
			((ServantObjectImpl) servantObject).cookie = serverDelegate
					.doPreinvoke(localServant.tie, localOperation);
		}
		return localServant.servant;
	}

	protected void returnLocalServant(ServantObject servantObject) {
		// Decrements the ServantObjectImpl captured at preinvoke rather than the current
		// localServant, which may have been replaced or cleared since then.
		decrementRequestCounter((ServantObjectImpl) ((ServantObjectImpl) servantObject)
				.getLocalServantObject());
		// doPostinvoke runs only for ServantObjects that went through doPreinvoke, so the two
		// calls stay paired on the same cookie.
		if (((ServantObjectImpl) servantObject).preinvoked) {
			serverDelegate.doPostinvoke(null, null, null,
					((ServantObjectImpl) servantObject).cookie, null);
		}
	}
}
