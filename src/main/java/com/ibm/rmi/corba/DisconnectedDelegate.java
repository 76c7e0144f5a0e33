package com.ibm.rmi.corba;

/**
 * The delegate of an object reference that has been disconnected from its ORB. Stub delegates
 * treat a stub holding one as not connected.
 */
public abstract class DisconnectedDelegate extends org.omg.CORBA.portable.Delegate {
}
