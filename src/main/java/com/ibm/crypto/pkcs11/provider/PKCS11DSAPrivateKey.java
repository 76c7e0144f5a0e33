/*
 * Declares accessors returning a DSA private key's prime, subprime, base and key value as
 * BigIntegers.
 */
package com.ibm.crypto.pkcs11.provider;

import java.math.BigInteger;

interface PKCS11DSAPrivateKey extends PKCS11PrivateKey
{	
    public BigInteger getPrime ();
    
    public BigInteger getSubprime ();
    
    public BigInteger getBase ();
    
    public BigInteger getValue ();
    
}
