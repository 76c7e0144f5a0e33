/*
 * Stand-in for the outside security library's X.509 AlgorithmIdentifier, with only the members
 * the token provider calls. It is named by its dotted object identifier and encodes NULL
 * parameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class AlgorithmId {

    private final byte[] encodedOid;

    protected AlgorithmId(String oid) {
        try {
            encodedOid = new Oid(oid).getDER();
        } catch (GSSException e) {
            throw new IllegalArgumentException("not an object identifier: " + oid);
        }
    }

    public static AlgorithmId getAlgorithmId(String oid) throws NoSuchAlgorithmException {
        try {
            return new AlgorithmId(oid);
        } catch (IllegalArgumentException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        contents.write(encodedOid);
        contents.write(encodeParams());
        out.write(DerValue.tag_Sequence, contents.toByteArray());
    }

    /** The encoded parameters; NULL unless a subclass has its own. */
    protected byte[] encodeParams() throws IOException {
        return new DerValue(DerValue.tag_Null, new byte[0]).toByteArray();
    }
}
