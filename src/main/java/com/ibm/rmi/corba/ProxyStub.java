package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.util.MethodNames;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class ProxyStub extends Stub implements InvocationHandler {
    private static final long serialVersionUID = -8706313479903292541L;

    private static final String CLASS = ProxyStub.class.getName();

    private transient MethodNames nameMapper; // Cache this

    private String repId;

    private Class rmiInterface;

    /** Creates a dynamic proxy stub for the specified Remote interface. */
    public static DynamicStub createProxyStub(Class interf, ClassLoader cl, Delegate delegate) {
        // Include Remote.class so if interf itself isn't Remote then we'll
        // at least have a built-in interface that is Remote.
        Class[] interfaces;

        if (Remote.class.isAssignableFrom(interf)) {
            interfaces = new Class[] { interf, org.omg.CORBA.Object.class, DynamicStub.class };
        } else {
            interfaces = new Class[] { interf, Remote.class, org.omg.CORBA.Object.class, DynamicStub.class };
        }

        return (DynamicStub) Proxy.newProxyInstance(cl, interfaces, new ProxyStub(interf, delegate));
    }

    public ProxyStub(Class interf, Delegate delegate) {
        rmiInterface = interf;
        repId = RepositoryId.createForJavaType(interf);
        nameMapper = MethodNames.createMapper(interf);

        _set_delegate(delegate);
    }

    // Required by javax.rmi.CORBA.Stub
    @Override
    public String[] _ids() {
        return new String[] { repId };
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class declaringClass = method.getDeclaringClass();

        if (declaringClass == Object.class || declaringClass == org.omg.CORBA.Object.class) {
            // Object and org.omg.CORBA.Object are implemented by our stub
            // (javax.rmi.CORBA.Stub).
            return method.invoke(this, args);
        } else if (declaringClass == DynamicStub.class) {
            // DynamicStub marker interface must be implemented by proxy
            return this;
        } else {
            // Any other method is a Remote interface method.
            return invokeRMI(proxy, method, args);
        }
    }

    /**
     * Invokes a Remote interface method, remotely or on a local servant.
     */
    private Object invokeRMI(Object proxy, Method method, Object[] args) throws Exception {
        String opName = nameMapper.mapMethod(method);

        if (!Util.isLocal(this)) {
            try {
                // Get (remote) method parameter and return types.
                Class[] parameterTypes = method.getParameterTypes();
                Class returnType = method.getReturnType();

                InputStream is = null;

                // Send request and marshal arguments.
                try {
                    OutputStream os = (OutputStream) _request(opName, true);

                    if (args != null) {
                        marshalParameters(os, parameterTypes, args);
                    }

                    // Send request to server and get reply.
                    is = (InputStream) _invoke(os);

                    // Unmarshal return value.
                    Object result = null;

                    if (returnType != void.class) {
                        result = unmarshalReply(is, returnType);
                    }

                    return result;
                } catch (ApplicationException ae) {
                    is = (InputStream) ae.getInputStream();
                    String exName = is.read_string();
                    RepositoryId exRepId = RepositoryId.get(exName);
                    String exClassName = exRepId.getClassName();

                    // A user exception whose Java class name ends in "Ex" is matched against the
                    // declared exceptions under two names: the name with "Ex" dropped and that
                    // base plus "Exception". For example, a repository class name "p.FooEx"
                    // matches a declared "p.Foo" or "p.FooException".
                    if (exClassName.endsWith("Ex")) {
                        String exClassNameBase = exClassName.substring(0, exClassName.length() - 2);
                        String exClassNameIDL = exClassNameBase + "Exception";
                        Class[] exceptionTypes = method.getExceptionTypes();

                        for (int i = 0; i < exceptionTypes.length; i++) {
                            if (exceptionTypes[i].getName().equals(exClassNameBase)
                                    || exceptionTypes[i].getName().equals(exClassNameIDL)) {
                                // The first declared type that matches decides how the value is
                                // read. If no declared type matches, the exception is reported as
                                // UnexpectedException carrying the repository id string.
                                throw (Exception) is.read_value(exceptionTypes[i]);
                            }
                        }
                    }

                    // No declared exception matched; log trace entry.
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "invokeRMI:213", ae.toString(), exName);
                    }

                    throw new UnexpectedException(exName);
                } catch (RemarshalException re) {
                    // Retry invocation (recursively).
                    return invokeRMI(proxy, method, args);
                } finally {
                    // This runs on every path, including the normal return and a user exception.
                    // In those cases "is" holds the reply or exception stream. It is still null if
                    // _request or marshalling failed first.
                    _releaseReply(is);
                }
            } catch (SystemException ex) {
                // This catch also covers system exceptions raised while releasing the reply and
                // while reading an exception reply. They reach the caller as RMI exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            return invokeRMILocal(opName, proxy, method, args);
        }
    }

    /** Locally invokes a Remote interface method. */
    private Object invokeRMILocal(String opName, Object proxy, Method method, Object[] args) throws Exception {
        // Find the local servant
        ServantObject so = _servant_preinvoke(opName, rmiInterface);

        // A null servant means the local call cannot go ahead. The request then goes back through
        // invokeRMI, which checks isLocal again and may make a remote call.
        if (so == null) {
            return invokeRMI(proxy, method, args);
        }

        Object result = null;
        Object servant = so.servant;

        try {
            org.omg.CORBA.ORB orb = _orb();

            // The servant implements the declaring interface directly.
            if (method.getDeclaringClass().isAssignableFrom(so.servant.getClass())) {
                try {
                    final Method fMethod = method;
                    final boolean isAccessible = method.isAccessible();
                    final Object finalServant = servant;
                    final Object[] cArgs = ProxyUtil.copyObjects(args, orb, null, null, null);

                    if (!isAccessible && ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, CLASS, "invokeLocal:262", fMethod.getDeclaringClass().getName() + "."
                                + fMethod.getName() + " is not accessible");
                    }

                    try {
                        result = java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                if (!isAccessible) {
                                    fMethod.setAccessible(true);
                                }

                                return fMethod.invoke(finalServant, cArgs);
                            }
                        });
                    } catch (PrivilegedActionException pae) {
                        Throwable orig = pae.getException();

                        if (orig instanceof InvocationTargetException) {
                            orig = ((InvocationTargetException) orig).getTargetException();
                        }

                        // Exceptions thrown by the servant come out of the reflection and
                        // privilege wrappers as they are. The catch below then copies them and
                        // wraps them for the caller.
                        throw orig;
                    }

                    // The result is copied like the arguments, so caller and servant share no state.
                    return ProxyUtil.copyObject(result, orb, null, null, null);
                } catch (Throwable ex) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "invokeLocal:287", ex.toString());
                    }

                    // As on the slower path below, exceptions declared by the interface method
                    // reach the caller as they are; any other Throwable goes through
                    // Util.wrapException.
                    Throwable copy = (Throwable) ProxyUtil.copyObject(ex, orb, null, null, null);
                    for (Class exClass : method.getExceptionTypes()) {
                        if (!(copy instanceof RemoteException) && exClass.isInstance(copy)) {
                            throw (Exception) copy;
                        }
                    }
                    throw Util.wrapException(copy);
                }
            }

            // Acquire the caller's and servant's class loaders.
            try {
                // From here on the servant was loaded by a different class loader. Arguments must
                // be copied into the servant's loader, and results must be copied back into the
                // caller's loader.
                ClassLoader callerLoader = proxy.getClass().getClassLoader();
                ClassLoader servantLoader = servant.getClass().getClassLoader();

                // Call servant method handling checked exceptions.
                try {
                    final String methodName = method.getName();
                    Class[] methodParamTypes = method.getParameterTypes();
                    Class methodReturnType = method.getReturnType();

                    // Resolve the non-primitive parameter types through the
                    // servant's class loader so the servant's own Method can
                    // be looked up.
                    boolean isStreamableArg = false;
                    final Class[] localMethodParamTypes = methodParamTypes != null ? new Class[methodParamTypes.length]
                            : null;

                    if (methodParamTypes != null) {
                        for (int i = 0; i < methodParamTypes.length; i++) {
                            // Remember whether a Streamable is included;
                            // such parameters are copied back below.
                            Class paramType = methodParamTypes[i].isArray() ? methodParamTypes[i].getComponentType()
                                    : methodParamTypes[i];

                            // A primitive or an array of primitives keeps its original Class. Any
                            // other type, including an object array, is resolved by name in the
                            // servant's loader, which can throw ClassNotFoundException.
                            localMethodParamTypes[i] = paramType.isPrimitive() ? methodParamTypes[i]
                                    : Class.forName(methodParamTypes[i].getName(), false, servantLoader);

                            // The test looks at the component type, so an array of Streamable also
                            // triggers the copy-back path below.
                            if (Streamable.class.isAssignableFrom(paramType)) {
                                isStreamableArg = true;
                            }
                        }
                    }

                    // Look up the servant's Method and make it accessible
                    // from the doPrivileged block.
                    final Method fMethod = (Method) java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            Method m = servant.getClass().getMethod(methodName, localMethodParamTypes);
                            m.setAccessible(true);

                            return m;
                        }
                    });

                    // Clone the arguments if Streamables are present, since
                    // the original array is updated from the copies afterwards.
                    Object[] tmpArgs = args;

                    if (isStreamableArg) {
                        // When Streamable holders are in play, the copying below works on a
                        // separate array, so the caller's own args array is not touched until the
                        // copy-back step.
                        tmpArgs = new Object[args.length];
                        System.arraycopy(args, 0, tmpArgs, 0, args.length);
                    }

                    // Copy the params rather than passing by reference.
                    Object[] params = ProxyUtil.copyObjects(tmpArgs, orb, servantLoader, localMethodParamTypes, null);

                    // Now actually invoke the server method.
                    try {
                        final Object finalArgs[] = params;
                        result = java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                return fMethod.invoke(servant, finalArgs);
                            }
                        });
                    } catch (PrivilegedActionException pae) {
                        Throwable orig = pae.getException();

                        if (orig instanceof InvocationTargetException) {
                            orig = ((InvocationTargetException) orig).getTargetException();
                        }

                        throw orig;
                    }

                    // If Streamable parameters are present, copy the servant's
                    // Streamable arguments together with the result back to
                    // the caller.
                    if (isStreamableArg) {
                        // The array has one extra slot at the end for the return value. For
                        // example, three arguments give a four-slot array with the result at index
                        // 3.
                        Object[] paramObjs = new Object[args.length + 1];

                        for (int i = 0; i < args.length; i++) {
                            if (args[i] instanceof Streamable) {
                                // Pass the servant's parameter.
                                paramObjs[i] = params[i];
                            } else {
                                // Slots for arguments that are not Streamable are null, so those
                                // arguments are not copied back. Only holders whose contents the
                                // servant may have changed are returned.
                                paramObjs[i] = null;
                            }
                        }

                        // The result goes at the end of the copied array;
                        // copied Streamables are written back into args.
                        paramObjs[args.length] = result;

                        // The caller's args are passed as the last argument of this copy, and each
                        // non-null copy is stored into args below. This is how Streamable
                        // out-values reach the caller's array.
                        Object[] copiedValues = ProxyUtil.copyObjects(paramObjs, orb, callerLoader, methodParamTypes, args);

                        for (int i = 0; i < args.length; i++) {
                            if (copiedValues[i] != null) {
                                args[i] = copiedValues[i];
                            }
                        }

                        return copiedValues[args.length];
                    } else {
                        // No Streamable in method signature, so just copy
                        // return values back to caller.
                        result = ProxyUtil.copyObject(result, orb, callerLoader, methodReturnType, null);
                        return result;
                    }
                } catch (Throwable ex) {
                    // Exceptions thrown by the servant are copied into the caller's loader before
                    // the outer catch checks them against the declared exception types.
                    throw (Throwable) ProxyUtil.copyObject(ex, orb, callerLoader, null, null);
                }
            } catch (Throwable ex) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "invokeLocal:391", ex.toString());
                }

                Class exClass = ex.getClass();

                // Rethrow exceptions declared by the interface method as they are.
                if (!RemoteException.class.isAssignableFrom(exClass)) {
                    Class[] exClasses = method.getExceptionTypes();

                    for (int i = 0; i < exClasses.length; i++) {
                        if (exClasses[i].isAssignableFrom(exClass)) {
                            throw (Exception) ex;
                        }
                    }
                }

                throw Util.wrapException(ex);
            }
        } finally {
            // Every call that got a non-null servant from preinvoke is paired with this
            // postinvoke, including the fast path and all exception paths.
            _servant_postinvoke(so);
        }
    }

    /** Marshals method arguments according to RMI-IIOP rules. */
    private void marshalParameters(OutputStream os, Class[] paramTypes, Object[] params) {
        // The params array and the paramTypes array must line up index by index. Primitive slots
        // must hold the matching wrapper object, or the cast fails; a null there throws
        // NullPointerException.
        for (int i = 0; i < params.length; i++) {
            Class ptype = paramTypes[i];
            Object p = params[i];

            // Primitives are tested first.
            if (ptype.isPrimitive()) {
                if (ptype == Boolean.TYPE) {
                    os.write_boolean(((Boolean) p).booleanValue());
                } else if (ptype == Byte.TYPE) {
                    os.write_octet(((Byte) p).byteValue());
                } else if (ptype == Short.TYPE) {
                    os.write_short(((Short) p).shortValue());
                } else if (ptype == Integer.TYPE) {
                    // IDL long is 32 bits and IDL longlong is 64 bits. Java int therefore maps to
                    // write_long and Java long maps to write_longlong, and char maps to wchar.
                    os.write_long(((Integer) p).intValue());
                } else if (ptype == Long.TYPE) {
                    os.write_longlong(((Long) p).longValue());
                } else if (ptype == Character.TYPE) {
                    os.write_wchar(((Character) p).charValue());
                } else if (ptype == Float.TYPE) {
                    os.write_float(((Float) p).floatValue());
                } else if (ptype == Double.TYPE) {
                    os.write_double(((Double) p).doubleValue());
                }
            }
            // Arrays can be primitive or non-primitive, but all arrays are
            // marshalled as Java arrays. So we just have to deal with them here.
            else if (ptype.isArray()) {
                os.write_value((Serializable) p, ptype);
            } else {
                // A stream that does not report a partner version is treated as UNKNOWN. The
                // type's descriptor is then chosen for that version.
                PartnerVersion partner = (os instanceof PartnerVersion) ? (PartnerVersion) os : PartnerVersion.UNKNOWN;

                ObjectStreamClass desc = ObjectStreamClass.lookup(ptype, partner.getPartnerMajor(), partner.getPartnerMinor());

                // The order of these tests decides which encoding a type gets when it fits more
                // than one category. The value-type test comes first, then remote, abstract
                // interface and any.
                if (desc.isValueType(partner)) {
                    os.write_value((Serializable) p, ptype);
                } else if (desc.isRemoteInterface()) {
                    Util.writeRemoteObject(os, p);
                } else if (desc.isAbstractInterface(partner)) {
                    Util.writeAbstractObject(os, p);
                } else if (desc.isAny()) {
                    Util.writeAny(os, p);
                } else {
                    throw new MARSHAL("Proxy stub unable to marshal " + ptype, 1229125865, CompletionStatus.COMPLETED_NO);
                }
            }
        }
    }

    /** Unmarshals method return value according to RMI-IIOP rules. */
    private Object unmarshalReply(InputStream is, Class returnType) {
        Object result = null;

        // Primitives are tested first.
        if (returnType.isPrimitive()) {
            if (returnType == Boolean.TYPE) {
                result = new Boolean(is.read_boolean());
            } else if (returnType == Byte.TYPE) {
                result = new Byte(is.read_octet());
            } else if (returnType == Short.TYPE) {
                result = new Short(is.read_short());
            } else if (returnType == Integer.TYPE) {
                // This mirrors marshalParameters: IDL long is read into an Integer and IDL
                // longlong into a Long.
                result = new Integer(is.read_long());
            } else if (returnType == Long.TYPE) {
                result = new Long(is.read_longlong());
            } else if (returnType == Character.TYPE) {
                result = new Character(is.read_wchar());
            } else if (returnType == Float.TYPE) {
                result = new Float(is.read_float());
            } else if (returnType == Double.TYPE) {
                result = new Double(is.read_double());
            }
        }
        // Arrays can be primitive or non-primitive, but all arrays are
        // marshalled as Java arrays. So we just have to deal with them here.
        else if (returnType.isArray()) {
            result = is.read_value(returnType);
        } else {
            PartnerVersion partner = (is instanceof PartnerVersion) ? (PartnerVersion) is : PartnerVersion.UNKNOWN;

            ObjectStreamClass desc = ObjectStreamClass.lookup(returnType, partner.getPartnerMajor(), partner.getPartnerMinor());

            if (desc.isValueType(partner)) {
                result = is.read_value(returnType);
            } else if (desc.isRemoteInterface()) {
                result = is.read_Object(returnType);
            } else if (desc.isAbstractInterface(partner)) {
                result = is.read_abstract_interface(returnType);
            } else if (desc.isAny()) {
                result = Util.readAny(is);
            } else {
                throw new MARSHAL("Proxy stub unable to unmarshal " + returnType, 1229125866, CompletionStatus.COMPLETED_NO);
            }
        }

        return result;
    }

    /** Restore the transient MethodNames from the stream. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // nameMapper is transient, so after deserialization it is rebuilt from rmiInterface.
        // Without this, invokeRMI would fail on a deserialized stub.
        nameMapper = MethodNames.createMapper(rmiInterface);
    }
}
