/*
 * Stand-in for the outside security library's DSA AlgorithmIdentifier: id-dsa with the
 * Dss-Parms p, q and g, or no parameters when they are not known.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

public class AlgIdDSA extends AlgorithmId {

    private final BigInteger p, q, g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super("1.2.840.10040.4.1");
        this.p = p;
        this.q = q;
        this.g = g;
    }

    protected byte[] encodeParams() throws IOException {
        if (p == null) {
            return new byte[0];
        }
        DerOutputStream params = new DerOutputStream();
        params.putInteger(p);
        params.putInteger(q);
        params.putInteger(g);
        return new DerValue(DerValue.tag_Sequence, params.toByteArray()).toByteArray();
    }
}
