/*
 * Stand-in for the outside security library's X.500 name, standing on the JDK's X500Principal:
 * names compare as X500Principal does and print in RFC 2253 form.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class X500Name implements Principal {

    private final X500Principal principal;

    public X500Name(X500Principal principal) {
        this.principal = principal;
    }

    public void encode(DerOutputStream out) throws IOException {
        out.write(principal.getEncoded());
    }

    public String getName() {
        return principal.getName();
    }

    public boolean equals(Object other) {
        return other instanceof X500Name && principal.equals(((X500Name) other).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    public String toString() {
        return getName();
    }
}
