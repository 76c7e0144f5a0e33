/*
 * Stand-in for the outside security library's X.509 public key: the algorithm and the key bits,
 * encoded as a SubjectPublicKeyInfo.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.PublicKey;

public abstract class X509Key implements PublicKey {

    protected AlgorithmId algid;

    /** The subjectPublicKey bits, whole bytes. */
    protected byte[] key;

    private byte[] encodedKey;

    /** Builds the SubjectPublicKeyInfo from algid and key. */
    protected void encode() throws IOException {
        DerOutputStream contents = new DerOutputStream();
        algid.encode(contents);
        byte[] bits = new byte[key.length + 1];
        System.arraycopy(key, 0, bits, 1, key.length);
        contents.write(DerValue.tag_BitString, bits);
        encodedKey = new DerValue(DerValue.tag_Sequence, contents.toByteArray()).toByteArray();
    }

    public byte[] getEncoded() {
        return encodedKey == null ? null : encodedKey.clone();
    }
}
