/*
 * Implements a JCA Signature that makes and checks DSA signatures on a PKCS#11 token using the raw
 * DSA mechanism. Each init method binds the key's session and token object and starts the token
 * operation. Update calls collect message bytes in a growing buffer. engineSign and engineVerify
 * pass at most the first 20 bytes to the token and convert between the token's fixed r-then-s
 * layout and a DER SEQUENCE of two INTEGERs. Calls must run in the order init, update, then sign
 * or verify, and each final call empties the buffer.
 */
package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class DatawithDSA extends Signature 
{
	// private key
	//
	private PKCS11Session		session;
	/**
	 * Token key handle set by the latest init call, so session and keyObject always come from the
	 * same key.
	 */
	private PKCS11Object		keyObject;
	
	private boolean			isSign;
	
	// encryption state constants
	//
	private static final int	STATE_UNINITIALIZED = 0;
	private static final int	STATE_SIGN = 1;
	private static final int	STATE_VERIFY = 2;
	private int			state = STATE_UNINITIALIZED;
	
	// data size increment
	//
	private static final int	ARRAY_SIZE_INC = 256;
	
	// message data being accumulated for a signature
	//
	private int			dataSize = 0;
	/**
	 * Holds the bytes passed to update since the last init, sign or verify. Only the first
	 * dataSize entries count, and a larger copy replaces the array when it fills.
	 */
	private byte[]			data = new byte[ARRAY_SIZE_INC];
	
	// names indexed by state value
	//
	private static final String	STATE_DESCRIPTION[] =
	{
		"UNINITIALIZED",
		"SIGN",
		"VERIFY"
	};

	public DatawithDSA()
		throws NoSuchAlgorithmException,
		       NoSuchProviderException
	{
		// Sets the algorithm name that getAlgorithm reports for this engine.
		super("SHA/DSA");
	}

	protected Object engineGetParameter(String param)
		throws InvalidParameterException
	{
		// Parameters are not supported, so any lookup fails at once.
		throw new UnsupportedOperationException();
	}

	protected void engineInitSign(PrivateKey privateKey)
		throws InvalidKeyException
	{
		int mech = 18; // CKM_DSA_SHA1

		// check the key
		//
		if ((privateKey instanceof DSAPKCS11PrivateKey) == false)
		{
			// Only DSAPKCS11PrivateKey exposes the session and object handle used below, so any
			// other key type is rejected.
			throw new InvalidKeyException("not a DSA private key: "+privateKey);
		}
		DSAPKCS11PrivateKey dsaPrivateKey = (DSAPKCS11PrivateKey )privateKey;
		isSign = true;
		// Discards any bytes left over from an earlier operation on this object.
		dataSize = 0;
		
		// get the session for this token that this key lives on
		// 
		session = dsaPrivateKey.getSession();
					
		// get the private key object
		//
		keyObject =  dsaPrivateKey.getObject();
		
		// get the mechanisms supported on the slot, and check for the ones we need
		//
		int[] mechList = session.getSlot().getMechanismList();
		boolean bHasCKM_DSA = false;
		
		// Searches the slot's mechanism list for 17. If it is found, 17 is the mechanism passed to
		// signInit; if not, init fails before any token operation starts.
		for (int i = 0; i < mechList.length; i++)
		{
			if (mechList[i] == 17) // CKM_DSA
			{
				bHasCKM_DSA = true;
				mech = 17;
				break;
			}
		}
		if (!bHasCKM_DSA)
		{
			throw new UnsupportedOperationException("The token does not support DSA signature");
		}

		// Starts the token sign operation with no mechanism parameter; session.sign in engineSign
		// completes it.
		session.signInit(mech, null, keyObject);
	}

	protected void engineInitVerify(PublicKey publicKey)
		throws InvalidKeyException
	{
		int mech = 18; // CKM_DSA_SHA1
		
		// check the key
		//
		if ((publicKey instanceof DSAPKCS11PublicKey) == false)
		{
			// Uses the same key check and mechanism search as engineInitSign, but for a public key
			// and the token's verify operation.
			throw new InvalidKeyException("not a DSA public key: "+publicKey);
		}
		DSAPKCS11PublicKey dsaPublicKey = (DSAPKCS11PublicKey )publicKey;
		isSign = false;
		dataSize = 0;

		// get the session for this token that this key lives on
		// 
		session = dsaPublicKey.getSession();
					
		// get the public key object
		//
		keyObject =  dsaPublicKey.getObject();
		
		// get the mechanisms supported on the slot, and check for the ones we need
		//
		int[] mechList = session.getSlot().getMechanismList();
		boolean bHasCKM_DSA = false;
		
		for (int i = 0; i < mechList.length; i++)
		{
			if (mechList[i] == 17) // CKM_DSA
			{
				bHasCKM_DSA = true;
				mech = 17;
				break;
			}
		}
		if (!bHasCKM_DSA)
		{
			throw new UnsupportedOperationException("The token does not support DSA verification");
		}

		// session.verify in engineVerify completes this operation.
		session.verifyInit(mech, null, keyObject);
	}

	protected void engineSetParameter(String param, Object value)
		throws InvalidParameterException
	{
		throw new UnsupportedOperationException();
	}

	private BigInteger multiplicativeInverse(BigInteger z, BigInteger n)
	{
		BigInteger divisor, dividend, remainder, quotient, x, y, temp;

		divisor = n;
		dividend = z;
		x = BigInteger.ZERO;
		y = BigInteger.ONE;
		do
		{
			quotient = divisor.divide(dividend);
			remainder = divisor.subtract(quotient.multiply(dividend));
			divisor = dividend;
			dividend = remainder;
			temp = y;
			y = x.subtract(quotient.multiply(y)); 
			x = temp;
		} while (remainder.compareTo(BigInteger.ZERO)>0);
		   
		return x.mod(n);
	}	

	protected byte[] engineSign()
		throws SignatureException
	{
	        // outData receives the raw token output; signature is later replaced by the DER form.
	        byte[] signature = new byte[200];
	        byte[] outData = new byte[200];
       
	        int maxLength = 20;
	        byte[] buffer = null;
	      
	        // Only the first 20 collected bytes are signed and the rest are dropped. With fewer,
	        // such as 12, all 12 are passed.
	        if (dataSize >= maxLength)
	        {
	            buffer = new byte[maxLength];
	            System.arraycopy(data, 0, buffer, 0, maxLength);
	        }
	        else 
	        {
	            buffer = new byte[dataSize];
	            System.arraycopy(data, 0, buffer, 0, dataSize);
	        }

	        // Resetting before the token call leaves the buffer empty even if sign throws.
	        dataSize = 0;

	        int length =  session.sign(buffer, 0, buffer.length, outData,  0);
	     
	        System.arraycopy(outData, 0, signature, 0, length);
                
	        try
	        {
	            // Convert the result, r and s of equal length, to an ASN.1 DER encoded sequence of integers
	            byte[] r = new byte[length / 2];
	            // The token output is split in half: for 40 bytes, bytes 0-19 become r and bytes
	            // 20-39 become s.
	            byte[] s = new byte[length / 2];
                System.arraycopy(signature, 0   , r, 0, length / 2);
                System.arraycopy(signature, length / 2, s, 0, length / 2);
                                
                DerOutputStream derOutputStream = new DerOutputStream(100);
                
                // Signum 1 reads each half as non-negative, so a half starting with a byte of 0x80
                // or more still encodes as a positive INTEGER.
                derOutputStream.putInteger(new BigInteger(1, r));
                derOutputStream.putInteger(new BigInteger(1, s));
                // Wraps the two encoded INTEGERs in a SEQUENCE, which is the DER form of the
                // signature that is returned.
                DerValue derValue = new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray());
                signature = derValue.toByteArray();                  
	        }
	        catch (IOException ioe)
	        {
                throw new SignatureException("error encoding signature");
	        }	
	        return signature;
	}

	protected void engineUpdate(byte input)
		throws SignatureException
	{
		// change buffer size if necessary
		//
		if (data.length <= dataSize + 1)
		{
			// Grows before writing when at most one free slot is left. For example, with 256 slots
			// and dataSize 255, the new array has 511 slots.
			byte[] tmp = new byte[dataSize + ARRAY_SIZE_INC];
			System.arraycopy(data, 0, tmp, 0, dataSize);
			data = tmp;
		}
		
		// add this byte to the data
		//
		data[dataSize] = input;
		dataSize++;
	}

	protected void engineUpdate(byte[] input, int offset, int length)
		throws SignatureException
	{
		// change buffer size if necessary
		//
		if (data.length <= dataSize + length)
		{
			// The new array fits the incoming length plus 256 spare slots, so one large update
			// needs only one copy.
			byte[] tmp = new byte[dataSize + length + ARRAY_SIZE_INC];
			System.arraycopy(data, 0, tmp, 0, dataSize);
			data = tmp;
		}
		
		// add this data to the data
		//
		System.arraycopy(input, offset, data, dataSize, length);
		dataSize += length;
	}

	protected boolean engineVerify(byte[] signature)
		throws SignatureException
	{
		// Token-side layout: r in bytes 0-19 and s in bytes 20-39, each right-aligned with zero
		// padding.
		byte[] sig = new byte[40];
		
		try
		{
	                // Convert ASN1 DER encoded signature into byte array
			DerInputStream derInputStream = new DerInputStream(signature);
			// Expects a SEQUENCE of two INTEGERs, r then s. Malformed input raises IOException,
			// which is rethrown as SignatureException.
			DerValue rs[] = derInputStream.getSequence(2);

			byte[] r = rs[0].getInteger().toByteArray();
			byte[] ss = rs[1].getInteger().toByteArray();
	
			int rLen = r.length;
			if (rLen > 20)
			{
				// toByteArray can add a leading zero sign byte, giving 21 bytes for a 160-bit
				// value; keeping the last 20 drops that byte.
				System.arraycopy(r, rLen - 20, sig, 0,  20);
			}
			else
			{
				// A shorter r, such as 19 bytes, starts at offset 1, so the zero padding leaves
				// its value unchanged.
				System.arraycopy(r, 0, sig, 20 - rLen,  rLen);		
			}			
			int sLen = ss.length;
			if (sLen > 20)
			{
				System.arraycopy(ss, sLen - 20, sig, 20,  20);
			}
			else
			{
				// s is right-aligned in the second half and ends at byte 39.
				System.arraycopy(ss, 0, sig, 40 - sLen,  sLen);
			}
		}
		catch (IOException ioe)
		{
			throw new SignatureException("invalid encoding for signature :" + ioe);
		}
	
		// empty out the buffer
		//
		int maxLength = 20;
		byte[] buffer = null;
		
		// As in engineSign, only the first 20 bytes are verified.
		if (dataSize >= maxLength)
		{
			buffer = new byte[maxLength];
			System.arraycopy(data, 0, buffer, 0, maxLength);
		}
		else if (dataSize == 0)
		{
			// With no data, verification fails without calling the token.
			return false;
		}
		else
		{
			buffer = new byte[dataSize];
			System.arraycopy(data, 0, buffer, 0, dataSize);
		}
	
		dataSize = 0;
	
		// The token reports whether sig matches the truncated data under the key bound by
		// engineInitVerify.
		return session.verify(buffer, 0, buffer.length, sig, 0, sig.length);
	}
	
}
