/*
 * Stand-in for the outside security library's DER reader, with only the members the token
 * provider calls.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerInputStream {

    private final byte[] data;

    private int position = 0;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    /** Reads a SEQUENCE and returns its elements; expected is only a size hint. */
    public DerValue[] getSequence(int expected) throws IOException {
        DerValue sequence = getDerValue();
        if (sequence.tag != DerValue.tag_Sequence) {
            throw new IOException("DER value is not a SEQUENCE");
        }
        DerInputStream in = new DerInputStream(sequence.contents);
        java.util.List<DerValue> elements = new java.util.ArrayList<>(expected);
        while (in.available() > 0) {
            elements.add(in.getDerValue());
        }
        return elements.toArray(new DerValue[0]);
    }

    DerValue getDerValue() throws IOException {
        byte tag = next();
        int length = next() & 0xff;
        if (length > 0x80) {
            int count = length & 0x7f;
            if (count > 3) {
                throw new IOException("DER length too long");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (next() & 0xff);
            }
        } else if (length == 0x80) {
            throw new IOException("indefinite DER length");
        }
        if (length > available()) {
            throw new IOException("DER length past the end of the data");
        }
        byte[] contents = java.util.Arrays.copyOfRange(data, position, position + length);
        position += length;
        return new DerValue(tag, contents);
    }

    int available() {
        return data.length - position;
    }

    private byte next() throws IOException {
        if (position >= data.length) {
            throw new IOException("DER data ends too early");
        }
        return data[position++];
    }
}
