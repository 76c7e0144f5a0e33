/*
 * Stand-in for the outside security library's DER writer, with only the members the token
 * provider calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    public DerOutputStream(int size) {
        super(size);
    }

    public void putInteger(BigInteger value) throws IOException {
        write(DerValue.tag_Integer, value.toByteArray());
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        for (DerValue value : values) {
            contents.write(value.toByteArray());
        }
        write(DerValue.tag_Sequence, contents.toByteArray());
    }

    /** Writes a tag, the DER length of the contents and the contents. */
    public void write(byte tag, byte[] contents) {
        write(tag);
        int length = contents.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >> (8 * i));
            }
        }
        write(contents, 0, contents.length);
    }
}
