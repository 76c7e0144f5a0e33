package com.ibm.crypto.pkcs11.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Signature engine that collects message bytes and signs or verifies them with raw CKM_RSA_PKCS on
 * the key's token.
 */
public final class DatawithRSA extends Signature 
{
	// private key
	//
	private PKCS11Session	session;
	private PKCS11Object	keyObject;

	private boolean			isSign;
	private byte[]			returnSignature;

	// data size increment
	//
	private static final int	ARRAY_SIZE_INC = 256;

	// message data being accumulated for a signature
	//
	private int					dataSize = 0;
	private byte[]				data = new byte[ARRAY_SIZE_INC];

	public DatawithRSA()
	{
		super("Data/RSA");
		// This line runs on every construction and writes to standard output.
		System.out.println("** DATA WITH RSA CALLED **");
	}

	/**
	 * Parameters are ignored without error.
	 */
	protected void engineSetParameter(String param,
									  Object value)
	{
	}
	
	protected Object engineGetParameter(String param)
	{
		// No parameters are kept, so every query gets null.
		return null;
	}

	protected void engineInitSign(PrivateKey privateKey)
		throws InvalidKeyException
	{
		System.out.println("******************* DatawithRSA initSign *********");
		int mech = 6; // CKM_SHA1_RSA_PKCS

		// check the key
		//
		if ((privateKey instanceof RSAPKCS11PrivateKey) == false)
		{
			throw new InvalidKeyException("not a RSA private key: "+privateKey);
		}
		RSAPKCS11PrivateKey rsaPrivateKey = (RSAPKCS11PrivateKey)privateKey;
		isSign = true;
		dataSize = 0;
		
		// get the session for this token that this key lives on
		// 
		session = rsaPrivateKey.getSession();
					
		// get the private key object
		//
		keyObject =rsaPrivateKey.getObject();

		// get the mechanisms supported on the slot, and check for the ones we need
		//
		int[] mechList = session.getSlot().getMechanismList();
		boolean bHasCKM_RSA_PKCS = false;

		for (int i = 0; i < mechList.length; i++)
		{
			// Only mechanism 1 is accepted, and init fails when the slot lacks it. The token
			// applies PKCS#1 padding to the bytes as given and does no hashing.
			if (mechList[i] == 1) // CKM_RSA_PKCS
			{
				bHasCKM_RSA_PKCS = true;
				mech = 1;
				break;
			}
		}

		if (!bHasCKM_RSA_PKCS)
		{
			throw new UnsupportedOperationException("The token does not support RSA signature");
		}
		

		session.signInit(mech, null, keyObject);
	}

	protected void engineInitVerify(PublicKey publicKey)
		throws InvalidKeyException
	{
		int mech = 6; // CKM_SHA1_RSA_PKCS
		
		// check the key
		//
		if ((publicKey instanceof RSAPKCS11PublicKey) == false)
		{
			throw new InvalidKeyException("not a RSA public key: "+publicKey);
		}
		RSAPKCS11PublicKey rsaPublicKey = (RSAPKCS11PublicKey)publicKey;
		isSign = false;
		dataSize = 0;

		// get the session for this token that this key lives on
		// 
		session = rsaPublicKey.getSession();
					
		// get the public key object
		//
		keyObject = rsaPublicKey.getObject();

		// get the mechanisms supported on the slot, and check for the ones we need
		//
		int[] mechList = session.getSlot().getMechanismList();
		boolean bHasCKM_RSA_PKCS = false;

		for (int i = 0; i < mechList.length; i++)
		{
			if (mechList[i] == 1) // CKM_RSA_PKCS
			{
				bHasCKM_RSA_PKCS = true;
				mech = 1;
				break;
			}
		}

		if (!bHasCKM_RSA_PKCS)
		{
			throw new UnsupportedOperationException("The token does not support RSA verification");
		}

		session.verifyInit(mech, null, keyObject);
	}

	protected void engineUpdate(byte input)
	{
		// change buffer size if necessary
		//
		if (data.length <= dataSize + 1)
		{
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
	{
		// change buffer size if necessary
		//
		if (data.length <= dataSize + length)
		{
			byte[] tmp = new byte[dataSize + length + ARRAY_SIZE_INC];
			System.arraycopy(data, 0, tmp, 0, dataSize);
			data = tmp;
		}

		// add this data to the data
		//
		System.arraycopy(input, offset, data, dataSize, length);
		dataSize += length;
	}

	protected byte[] engineSign()
		throws SignatureException
	{				
		// empty out the buffer, signing at most the first 36 bytes
		//
		int length = 36;
		
		byte[] toSign = null;
		// as long as the key's modulus (attribute 288 is CKA_MODULUS)
		byte[] outData = new byte[(((BigInteger) keyObject.getAttributeValue(288)).bitLength() + 7) / 8];

		// At most the first 36 bytes are signed, and length follows the bytes actually sent.
		if (dataSize >= length)
		{
			toSign = new byte[length];
			System.arraycopy(data, 0, toSign, 0, length);
		}
		else
		{
			toSign = new byte[dataSize];
			System.arraycopy(data, 0, toSign, 0, dataSize);
			length = dataSize;
		}
		
		// The buffer is emptied before the token call, so the next operation starts empty even if
		// sign throws.
		dataSize = 0;

		int bytesSigned = session.sign(toSign, 0, length, outData,  0);

		// The result is trimmed to the byte count the token reports.
		byte[] signature = new byte[bytesSigned];		
		System.arraycopy(outData, 0, signature, 0, bytesSigned);

		return signature;
	}

	protected boolean engineVerify(byte[] signature)
		throws SignatureException
	{
		// empty out the buffer
		//
		int length = 36;
		byte[] toSign = null;
		
		if (dataSize >= length)
		{
			toSign = new byte[length];
			System.arraycopy(data, 0, toSign, 0, length);
		}
		else if (dataSize == 0)
		{
			// With no data the result is false and the token is never called.
			return false;
		}
		else
		{
			toSign = new byte[dataSize];
			System.arraycopy(data, 0, toSign, 0, dataSize);
			length = dataSize;
		}
		
		dataSize = 0;
		
		// The signature bytes go to the token unchanged, with no decoding.
		return session.verify(toSign, 0, length, signature, 0, signature.length);
	}
}
