/*
 * Holds a GIOP LocateRequest: a request id plus the address of the target object. write and read
 * put it into CDR form, and writeExternal and readExternal put it into Java serialization. Before
 * GIOP 1.2 the target is always an object key. From 1.2, a short addressing disposition chooses
 * among a key, a profile, or an IOR with a profile index, and each form yields objectKey. read
 * checks declared lengths before allocating and records where the body starts. The two context
 * methods wrap the message in a GIOPLocateRequestContext and keep it as the current context.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.util.Validator;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public final class LocateRequestMessage extends Message
{
    private ObjectKey objectKey;	// the object key
    /**
     * Defaults to KeyAddr, so a message built without an explicit disposition is addressed by
     * object key.
     */
    private short addressingDisposition = KeyAddr;
    /**
     * read sets this when a ProfileAddr carries a non-zero profile index; in that case the profile
     * bytes are skipped and no object key is taken.
     */
    protected boolean needsReAddressing;         // true when the target must be re-addressed
    /**
     * read uses this to build Profile and IOR objects; setOrb supplies it.
     */
    protected com.ibm.CORBA.iiop.ORB orb;
    protected Profile profile;
    protected IOR initialIOR;
    protected IOR ior;
    
    public LocateRequestMessage(byte major, byte minor) {
        super(major, minor);
    }

     /**
      * Takes the object key from the IOR's profile. With a null IOR, profile and objectKey stay
      * unset until setObjectKeyObject or read fills them.
      */
     public LocateRequestMessage(int requestId, IOR ior, IOR initialIOR, byte major, byte minor, short addressingDisposition) { 
     	super(major, minor);
     	this.setType(GIOPLocateRequest);
     	this.requestId = requestId;
     	this.ior = ior;
     	this.initialIOR = initialIOR;
     	if (null != ior) {
     		this.profile = (Profile)ior.getProfile();
            objectKey = profile.getObjectKeyObject();
     }
     	this.addressingDisposition = addressingDisposition;

    }

    /**
     * Leaves every field at its default; read or readExternal fill it in later.
     */
    public LocateRequestMessage() {
    	
    }
    
    public short getAddressingDisposition() {
    	return addressingDisposition;
    }
    
    public IOR getIOR() {
    	return ior;
    }
    
    public IOR getInitialIOR() {
    	return initialIOR;
    }
    
    public void setIOR(IOR ior) {
    	this.ior = ior;
    }
    
    public GIOPMessageContext flushToMessageContext (ByteBuffer byteBuf) throws Exception {
    	// The new context is stored in the inherited msgContext field as well as returned, so
    	// getMessageContext can reach it later.
    	msgContext = new GIOPLocateRequestContext (this, byteBuf);
    	return msgContext;
    }
    
    public GIOPMessageContext createMessageContext(byte[] buffer) throws Exception {
    	// Uses the body offset recorded by read, so the context knows where the body begins inside
    	// the raw bytes.
    	msgContext = new GIOPLocateRequestContext(this, buffer, getBodyOffset());
    	return msgContext;
    }
         
    /**
     * Derives the profile from the current IOR each time rather than returning the profile field,
     * which read may have set separately.
     */
    public Profile getProfile()	
    {
    	return (Profile)ior.getProfile();
    }
       
    public ObjectKey getObjectKeyObject()
    {
        return this.objectKey;
    }
    
    public void setObjectKeyObject(ObjectKey objectKey)
    {
        this.objectKey = objectKey;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb){
        this.orb = orb;
    }

    public boolean needsReAddressing()
    {
        return this.needsReAddressing;
    }
    
    
    /**
     * Writes the common header, then the request id, then the target. For ProfileAddr the long 0
     * comes before the profile, matching read, where index 0 means a profile follows inline. For
     * ReferenceAddr, the IOR's used profile index comes before the IOR. An unknown disposition
     * writes only the short.
     */
    public void write(CDROutputStream os) throws SystemException
    {
        super.write(os);
        os.write_long(requestId);  // write request id
        if(preGIOP12())
        {
            os.write_long(objectKey.length());
            os.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
        }
        else
        {
            os.write_short(addressingDisposition);
            
            switch(addressingDisposition)
            {
            case KeyAddr:
                os.write_long(objectKey.length());
                os.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
                break;
                
            case ProfileAddr:
                os.write_long(0);
                profile.write(os);
                break;
                
            case ReferenceAddr:
                os.write_long(((com.ibm.rmi.IOR)ior).getUsedProfileIndex());
                ior.write(os);           
                break;
            }
        }
        // IIOPOutputStream.writeTo checks headerWritten when deciding whether its trace dump
        // includes a header.
        setHeaderWritten(true);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112,this, "write:240", "offset = "+ getWriteOffset()  ); 
    }

    
    /**
     * Only the pre-1.2 branch reads the request id; the 1.2 branch starts directly with the
     * addressing disposition.
     */
    public void read(org.omg.CORBA.portable.InputStream is) throws SystemException
    {
        if (preGIOP12())
        {
            requestId = is.read_long();
            int len = is.read_long();
            
            // A length the Validator rejects throws MARSHAL before anything is allocated.
            if (!Validator.isValidPostiveInteger(len)) { 
		throw new MARSHAL("Invalid array size "+len);
            }

            // Check the key length against the stream size before allocating the buffer
            if(len > ((CDRInputStream)is).getSize()) {
                throw new MARSHAL("Encountered malformed request while reading locate request message (1) : ObjectKey length=0x"+Integer.toHexString(len),
                                  1229126022,             
                                  CompletionStatus.COMPLETED_NO);
            }
            
            byte[] buffer = new byte[len];
            is.read_octet_array(buffer, 0, len);
            objectKey = new ObjectKey(buffer);
        }
        else
        {
            addressingDisposition = is.read_short();
            switch(addressingDisposition)
            {
            case KeyAddr:
                {
                    int len = is.read_long();
                    if (!Validator.isValidPostiveInteger(len)) { 
                        throw new MARSHAL("Invalid ObjectKey length "+len);
                    }
                    byte[] buffer;
                    
                    // An absurd length, such as one near Integer.MAX_VALUE, makes the allocation
                    // fail; the OutOfMemoryError is turned into a MARSHAL with COMPLETED_NO.
                    try {
                        buffer = new byte[len];
                    } catch (OutOfMemoryError t) {
                        throw new MARSHAL("Encountered malformed request while reading locate request message (2): ObjectKey length=0x"+Integer.toHexString(len),
                                          1229126023,             
                                          CompletionStatus.COMPLETED_NO); 
                    }

                    is.read_octet_array(buffer, 0, len);
                    objectKey = new ObjectKey(buffer);
                }
                break;

            case ProfileAddr:
                {
                    int profileIndex = is.read_long();
                    // A non-zero index skips the profile bytes and flags the message for
                    // re-addressing, leaving profile and objectKey untouched.
                    if (profileIndex != 0) {
                        int len = is.read_long();

                        if (!Validator.isValidPostiveInteger(len)) { 
                            throw new MARSHAL("Invalid Profile data length "+len);
                        }
                    
                        byte buffer[];

                        try {
                            buffer = new byte[len];
                        } catch (OutOfMemoryError t) {
                            throw new MARSHAL("Encountered malformed request while reading locate request message (4): Profile length=0x"+Integer.toHexString(len),
                                              1229126025,             
                                              CompletionStatus.COMPLETED_NO); 
                        }

                        is.read_octet_array(buffer, 0, buffer.length);
                        needsReAddressing = true;
                    } else {

                        profile = new Profile(orb);
                        // A CDRInputStream is parsed in place. Any other stream supplies
                        // length-prefixed bytes, which are parsed through a new CDRInputStream.
                        if (is instanceof CDRInputStream) { 
                            profile.read((CDRInputStream)is);
                        } else {
                            int len = is.read_long();

                            if (!Validator.isValidPostiveInteger(len)) { 
                                throw new MARSHAL("Invalid Profile data length "+len);
                            }
                    
                            byte buffer[];

                            try {
                                buffer = new byte[len];
                            } catch (OutOfMemoryError t) {
                                throw new MARSHAL("Encountered malformed request while reading locate request message (3): Profile length=0x"+Integer.toHexString(len),
                                                  1229126024,             
                                                  CompletionStatus.COMPLETED_NO); 
                            }

                            is.read_octet_array(buffer, 0, buffer.length);
                            profile.read(new CDRInputStream(orb,
                                                                       buffer,
                                                                       buffer.length));
                        }
                        objectKey = profile.getObjectKeyObject();
                    }
                }
                break;
                
            case ReferenceAddr:
                int profileIndex = is.read_long();
                ior = new com.ibm.rmi.IOR(orb);
                ior.read(is);
                // Selects the profile at the given index; a null result means that entry is not
                // IIOP, and the request is rejected with INV_OBJREF.
                profile = ((com.ibm.rmi.IOR)ior).setIIOPProfileIndex(profileIndex);
                if (profile != null)
                   objectKey =  profile.getObjectKeyObject();
                else
                    throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile",1229125534, CompletionStatus.COMPLETED_NO);
                break;
            }
        }
        // Remember where the message body starts.
        setBodyOffset(((CDRInputStream)is).get_offset());
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112,this, "read:375", this+ " bodyOffset =" + getBodyOffset());
    }

    /**
     * Mirrors write in serialized form, but ProfileAddr writes no index. readExternal matches this
     * by reading the profile directly.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        
        if (preGIOP12())
        {
            out.writeObject(objectKey);
        }
        else
        {
            out.writeShort(addressingDisposition);

            switch(addressingDisposition)
            {
            case KeyAddr:
                out.writeObject(objectKey);
                break;
                
            case ProfileAddr:
                writeProfile(out, profile);
                break;
                
            case ReferenceAddr:
                out.writeInt(((com.ibm.rmi.IOR)ior).getUsedProfileIndex());
                writeIOR(out, ior);
                break;
            }
        }            
    }

    /**
     * Rebuilds the target in the same order writeExternal wrote it. ProfileAddr never sets
     * needsReAddressing here, and an unknown disposition leaves objectKey unchanged.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
 
        if (preGIOP12())
        {
            objectKey = (ObjectKey)in.readObject();
        }
        else
        {
            addressingDisposition = in.readShort();

            switch(addressingDisposition)
            {
            case KeyAddr:
                objectKey = (ObjectKey)in.readObject();
                break;
                
            case ProfileAddr:
                profile = readProfile(in);
                
                objectKey = profile.getObjectKeyObject();
                break;

            case ReferenceAddr:
                // pick the corresponding profile
                int profileIndex = in.readInt();
                ior = readIOR(in);
                profile = ((com.ibm.rmi.IOR)ior).setIIOPProfileIndex(profileIndex);
                if (profile != null)
                    objectKey = profile.getObjectKeyObject();
                else
                    throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile",1229125534, CompletionStatus.COMPLETED_NO);
            }
        }

    }
      

}
