/*
 * Stand-in for the outside security library's PKCS#8 private key: the algorithm and the private
 * key octets, encoded as a PrivateKeyInfo of version 0.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

public abstract class PrivateKeyInfo implements PrivateKey {

    protected AlgorithmId algid;

    /** The privateKey octets. */
    protected byte[] key;

    private byte[] encodedKey;

    /** Builds the PrivateKeyInfo from algid and key. */
    protected void encode() throws IOException {
        DerOutputStream contents = new DerOutputStream();
        contents.putInteger(BigInteger.ZERO);
        algid.encode(contents);
        contents.write(DerValue.tag_OctetString, key);
        encodedKey = new DerValue(DerValue.tag_Sequence, contents.toByteArray()).toByteArray();
    }

    public byte[] getEncoded() {
        return encodedKey == null ? null : encodedKey.clone();
    }
}
