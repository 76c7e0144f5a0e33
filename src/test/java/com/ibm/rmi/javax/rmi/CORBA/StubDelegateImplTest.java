/*
 * Starts one ORB with an active root POA for all tests and makes object references with the POA.
 * Each reference's delegate is wrapped in a minimal Stub subclass. The tests cover stub equality
 * and hash codes for the same IOR, toString giving the IOR, and serialization followed by
 * reconnecting. They also cover refusal to connect a stub to a second ORB, and a call on an
 * exported RMI object through its stub.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Stubs of the host ORB with StubDelegateImpl as their delegate (the build sets
 * javax.rmi.CORBA.StubClass for the tests).
 */
class StubDelegateImplTest {

    public interface Greeter extends Remote {
        String greet(String name) throws RemoteException;
    }

    public static class GreeterImpl implements Greeter {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    /** A stub as rmic makes them, for references made by the POA. */
    static class PlainStub extends Stub {
        public String[] _ids() {
            return new String[] { "IDL:Plain:1.0" };
        }
    }

    private static ORB orb;

    private static POA poa;

    static ORB newOrb() {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        return ORB.init(new String[0], props);
    }

    @BeforeAll
    static void startOrb() throws Exception {
        orb = newOrb();
        poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // The POA manager starts in the holding state; activating it lets the POA process requests
        // for its references.
        poa.the_POAManager().activate();
    }

    @AfterAll
    static void stopOrb() {
        orb.destroy();
    }

    private static Stub stubFor(org.omg.CORBA.Object ref) {
        PlainStub stub = new PlainStub();
        // The stub shares the reference's delegate, so it points at the same object and carries
        // the same IOR.
        stub._set_delegate(((ObjectImpl) ref)._get_delegate());
        return stub;
    }

    @Test
    void stubsForTheSameObjectAreEqual() throws Exception {
        org.omg.CORBA.Object ref = poa.create_reference("IDL:Plain:1.0");
        Stub stub = stubFor(ref);
        // Round-tripping the IOR through a string gives a separate reference object for the same
        // target, so equality must come from the IOR and not from object identity.
        Stub same = stubFor(orb.string_to_object(orb.object_to_string(ref)));
        Field delegate = Stub.class.getDeclaredField("stubDelegate");
        delegate.setAccessible(true);
        // Stub creates its delegate lazily on first use, so this call makes the stubDelegate field
        // non-null before it is read.
        stub.hashCode();
        assertInstanceOf(StubDelegateImpl.class, delegate.get(stub));
        assertEquals(stub, same);
        assertEquals(stub.hashCode(), same.hashCode());
        // Each create_reference call makes a new object id, so a stub for a second reference must
        // not be equal.
        assertNotEquals(stub, stubFor(poa.create_reference("IDL:Plain:1.0")));
    }

    @Test
    void toStringGivesTheIor() throws Exception {
        org.omg.CORBA.Object ref = poa.create_reference("IDL:Plain:1.0");
        assertEquals(orb.object_to_string(ref), stubFor(ref).toString());
    }

    @Test
    void serializedStubConnectsBackEqual() throws Exception {
        Stub stub = stubFor(poa.create_reference("IDL:Plain:1.0"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(stub);
        }
        Stub copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (Stub) in.readObject();
        }
        // The deserialized copy starts without an ORB; connect attaches it to orb, and only then
        // are equality and the IOR compared.
        copy.connect(orb);
        assertEquals(stub, copy);
        assertEquals(orb.object_to_string(stub), orb.object_to_string(copy));
    }

    @Test
    void stubOfAnotherOrbIsNotConnected() throws Exception {
        Stub stub = stubFor(poa.create_reference("IDL:Plain:1.0"));
        ORB other = newOrb();
        try {
            // The stub is already connected to orb, so connecting it to another ORB must throw
            // RemoteException. The finally block destroys the second ORB even when the assertion
            // fails.
            assertThrows(RemoteException.class, () -> stub.connect(other));
        } finally {
            other.destroy();
        }
    }

    @Test
    void exportedObjectsStubConnectsThroughItsTie() throws Exception {
        GreeterImpl impl = new GreeterImpl();
        PortableRemoteObject.exportObject(impl);
        try {
            Stub stub = (Stub) PortableRemoteObject.toStub(impl);
            stub.connect(orb);
            assertEquals("hello tie", ((Greeter) stub).greet("tie"));
        } finally {
            // Unexporting in finally keeps the implementation from staying exported after a failed
            // call.
            PortableRemoteObject.unexportObject(impl);
        }
    }
}
