/*
 * Stand-in for the outside security library's DER value: one tag, length and contents, with only
 * the members the token provider calls.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_Sequence = 0x30;

    final byte tag;

    final byte[] contents;

    public DerValue(byte tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents.clone();
    }

    /** Parses one whole DER encoding. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue value = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("extra data after the DER value");
        }
        this.tag = value.tag;
        this.contents = value.contents;
    }

    public BigInteger getInteger() throws IOException {
        if (tag != tag_Integer) {
            throw new IOException("DER value is not an INTEGER");
        }
        return new BigInteger(contents);
    }

    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, contents);
        return out.toByteArray();
    }
}
