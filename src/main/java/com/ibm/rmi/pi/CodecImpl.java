/*
 * Converts CORBA Any values to and from CDR byte arrays, using the ORB and GIOP version fixed at
 * construction. encode and encode_value build an output stream inside a privileged action, write a
 * byte-order marker first, then the Any with or without its TypeCode. decode and decode_value read
 * that marker back before the value, so their input must have the layout the matching encode
 * method produces. Serializing this object is refused.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ORB;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.iiop.CDRInputStream;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;

/**
 * This is the local implementation of the IOP Codec, used by
 * interceptors to convert Anys to and from CDR encodings.
 *
 * 
 * @see com.ibm.rmi.pi
 */
public class CodecImpl
    extends LocalObjectImpl
    implements Codec
{
    private static final String CLASS = CodecImpl.class.getName() ;
	private final byte GIOPmajor;
	private final byte GIOPminor;
	private final ORB orb;
        private final static long serialVersionUID = 0 ;

	public CodecImpl( com.ibm.rmi.corba.ORB o, byte GIOPmajor, byte GIOPminor ) {

		// Only this constructor passes the ORB to the LocalObjectImpl superclass.
		super( o ) ;

		this.orb = o ;
		this.GIOPmajor = GIOPmajor;
		this.GIOPminor = GIOPminor;
	}



     public CodecImpl( ORB o, byte GIOPmajor, byte GIOPminor ) {

                this.orb = o ;
                this.GIOPmajor = GIOPmajor;
                this.GIOPminor = GIOPminor;
        }



	/*
		Encode the data from the Any, returning the CDR encoding.
	*/
	public byte[] encode( Any data ) throws InvalidTypeForEncoding {

		// The stream is built inside doPrivileged, so its construction runs with this class's own
		// permissions whatever the caller holds.
		CDROutputStream os = (com.ibm.rmi.iiop.CDROutputStream) AccessController.doPrivileged(
			new PrivilegedAction() {
                		public Object run() {
                        		return new com.ibm.rmi.iiop.CDROutputStream(orb, GIOPmajor, GIOPminor);
                		}
            		}
        	) ;

		// The byte-order marker must come before any data, because decode and decode_value call
		// consumeEndian before reading anything.
		os.putEndian();

		os.write_any( data );

		// The bytes are copied out before releaseBuffer, which gives the stream's buffer back.
		byte[] cdr_stream = os.toByteArray();

		os.releaseBuffer();

		return cdr_stream;
	}

	/*
	  Encode the  Any value only , without the TypeCode, returning the 
          CDR encoding.
         */
        public byte[] encode_value( Any data ) throws InvalidTypeForEncoding {
                
                com.ibm.rmi.iiop.CDROutputStream os = (com.ibm.rmi.iiop.CDROutputStream) AccessController.doPrivileged(
                        new PrivilegedAction() {
                                public Object run() {
                                        return new com.ibm.rmi.iiop.CDROutputStream(orb, GIOPmajor, GIOPminor);
                                }
                        }
                ) ;
                
                os.putEndian();
                
                // Only the value is written, with no TypeCode, so a reader must pass the TypeCode
                // to decode_value.
                data.write_value( os );
                
                byte[] cdr_stream = os.toByteArray();
                
                os.releaseBuffer();
                
                return cdr_stream;
        }
	
	/*
		Decode the data from the byte array, reconstructing the Any.
	*/
	public Any decode( byte[] data ) throws FormatMismatch {

		// The stream covers the whole array; a null array fails here on data.length.
		CDRInputStream is = new CDRInputStream( orb, data, data.length );

		// Sets the reader to the same GIOP version the encoder used, so the bytes are read with
		// the rules they were written with.
		is.setGIOPVersion(GIOPmajor, GIOPminor, false);

		is.consumeEndian();

		return is.read_any();
	}

	/*
            Decode the input data without TypeCode information, using the passed TypeCode.
         */
        public Any decode_value( byte[] data, TypeCode tp ) 
                            throws FormatMismatch, TypeMismatch {
                
                CDRInputStream is = new CDRInputStream( orb, data, data.length );
                
                is.setGIOPVersion(GIOPmajor, GIOPminor, false);
                
                Any any = orb.create_any();

		is.consumeEndian();

                // read_value fills the new Any, using tp to know what to read.
                any.read_value( is, tp );                
                
                return any;
        }

    /**
     * Always throws NotSerializableException after recording it for first-failure data capture.
     */
    private void writeObject(ObjectOutputStream stream)
        throws IOException
   {
       NotSerializableException ex = 
           new NotSerializableException(
               this.getClass().getName());

       Trc.ffdc(ex, CLASS, "writeObject:133");
       throw ex;
   }
}
