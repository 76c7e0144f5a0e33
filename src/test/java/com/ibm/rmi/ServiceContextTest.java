/*
 * Writes a ServiceContext to an output stream of an ORB that is started once from
 * com.sun.corba.ee.impl.orb.ORBImpl, then reads it back and checks that the id and data survive.
 * It also checks that a negative data length on the stream, and null data given to the
 * constructor, are both refused.
 */
package com.ibm.rmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.OutputStream;

/** ServiceContext on the streams of the host ORB. */
class ServiceContextTest {

    private static ORB orb;

    @BeforeAll
    static void startOrb() {
        java.util.Properties props = new java.util.Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        orb = ORB.init(new String[0], props);
    }

    @AfterAll
    static void stopOrb() {
        orb.destroy();
    }

    @Test
    void writtenContextReadsBack() {
        byte[] data = { 1, 2, 3, -4 };
        OutputStream os = orb.create_output_stream();
        new ServiceContext(17, data).write(os);
        ServiceContext read = new ServiceContext();
        // The input stream made from the output stream starts at the first byte written, so read
        // sees exactly what write produced.
        read.read(os.create_input_stream());
        assertEquals(17, read.getId());
        assertArrayEquals(data, read.getContextData());
    }

    @Test
    void badLengthOrDataIsRefused() {
        OutputStream os = orb.create_output_stream();
        os.write_long(17);
        // A length of -1 stands where the data length is expected after id 17, so read must fail
        // with MARSHAL.
        os.write_long(-1);
        assertThrows(MARSHAL.class, () -> new ServiceContext().read(os.create_input_stream()));
        assertThrows(BAD_PARAM.class, () -> new ServiceContext(17, null));
    }
}
