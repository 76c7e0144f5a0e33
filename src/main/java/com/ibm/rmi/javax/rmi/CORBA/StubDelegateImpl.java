package com.ibm.rmi.javax.rmi.CORBA;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;

/**
 * StubDelegateImpl is a delegate for a Stub.
 */
public class StubDelegateImpl implements StubDelegate {

    // Instance Fields

    /**
     * Cached hash code of the Stub; 0 means it has not yet been
     * computed.
     */
    private transient int hashCode = 0;

    /**
     * The Stub's typeData
     */
    private transient int typeLength;
    /**
     * Raw bytes of the IOR type id as read from CDR, with typeLength holding their count; init and
     * readObject always allocate it at exactly that size.
     */
    private transient byte[] typeData;

    /**
     * The Stub's TaggedProfiles
     */
    private transient int numProfiles = 0;
    /**
     * profileTags and profileData are parallel arrays of length numProfiles. Entry i is one tagged
     * profile: its tag and its body bytes.
     */
    private transient int[] profileTags;
    private transient byte[][] profileData;

    // Methods

    /**
     * Initialise the Stub's TaggedProfiles
     */
    private void init(Stub stub) {
        // numProfiles == 0 marks the fields as not yet filled, so after readObject they are kept
        // and not derived again from the stub. A stub whose IOR has no profiles is re-marshalled
        // on every call.
        if (numProfiles == 0) {
            try {
                // Marshals the stub as an IOR and reads it back in the same order: type id length
                // and bytes, profile count, then tag, length and bytes for each profile.
                org.omg.CORBA.portable.OutputStream os =
                    stub._orb().create_output_stream();
                os.write_Object(stub);
                org.omg.CORBA.portable.InputStream is = os.create_input_stream();
                typeLength = is.read_long();
                typeData = new byte[typeLength];
                is.read_octet_array(typeData, 0, typeLength);
                numProfiles = is.read_long();
                profileTags = new int[numProfiles];
                profileData = new byte[numProfiles][];
                for (int i = 0; i < numProfiles; ++i) {
                    profileTags[i] = is.read_long();
                    int length = is.read_long();
                    profileData[i] = new byte[length];
                    is.read_octet_array(profileData[i], 0, length);
                }
            } catch (org.omg.CORBA.BAD_OPERATION ex) {
                // The stub is not connected to an ORB, so it has no IOR to take the fields from.
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "init:111",
                                              ex);
                throw ex;
            }
        }
    }

    // Delegate methods

    /**
     * Return the hashCode of the given Stub.  If the delegate
     * has not yet been initialised for this Stub, the delegate
     * is initialised here.
     *
     * @param self the Stub for which to return the hash code
     * @return the hash code for the Stub
     *
     * @see #init(Stub)
     */
    public int hashCode(Stub self) {

        // The stub's class is logged, not the stub, and a null self logs null.
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry( 4100L,
		                                           this,
		                                           "hashCode:130",
                                                   (self == null) ? null
                                                                  : self.getClass());

        // The hash is computed from the saved IOR fields, so they must be filled first.
        init(self);

        // 0 also means "not cached", so an IOR whose hash works out to 0 is hashed again on each
        // call with the same result. The arithmetic wraps on int overflow, and bytes are signed.
        // For example, type bytes {1, 2} and no profiles give 1*37+2 = 39.
        if (hashCode == 0) {
            for (int i = 0; i < typeLength; i++)
                hashCode = (hashCode * 37) + (int)typeData[i];
            for (int i = 0; i < numProfiles; i++) {
                hashCode = (hashCode * 37) + profileTags[i];
                for (int j = 0; j < profileData[i].length; j++)
                    hashCode = (hashCode * 37) + (int)profileData[i][j];
            }
        }

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit( 4100L,
                                                  this,
		                                          "hashCode:152","hashCode="+hashCode );
		
        return hashCode;
    }

    /**
     * Determine whether the given Stub and Object are equal.
     * @param self the Stub to compare with obj
     * @param obj the Object to compare with self
     * @return <code>true</code> if self and obj are equal,
     *         <code>false</code> otherwise
     */
    public boolean equals(Stub self, Object obj) {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry( 4100L,
		                                           this,
		                                           "equals:171",
		                                           (self == null) ? null
                                                                   : self.getClass(),
                                                   (obj == null)  ? null
                                                                   : obj.getClass());

        if (obj == null) return false;

        init(self);

        // Another delegate is equal only if its type id and its profiles match byte for byte and
        // in the same order. The same profiles in a different order are not equal.
        if (obj instanceof StubDelegateImpl) {
            StubDelegateImpl that = (StubDelegateImpl)obj;
            // Quick reject when both cached hash codes are known and differ
            if ( this.hashCode != 0 && that.hashCode != 0 && this.hashCode != that.hashCode )
                return false ;
            // Only the other delegate's fields are read; init is run on self alone.
            if (this.typeLength != that.typeLength) return false;
            for (int i = 0; i < this.typeLength; i++)
                if (this.typeData[i] != that.typeData[i]) return false;
            if (this.numProfiles != that.numProfiles) return false;
            for (int i = 0; i < this.numProfiles; i++) {
                if (this.profileTags[i] != that.profileTags[i]) return false;
                if (this.profileData[i].length != that.profileData[i].length)
                    return false;
                for (int j = 0; j < this.profileData[i].length; j++)
                    if (this.profileData[i][j] != that.profileData[i][j])
                        return false;
            }
            return true;
        } else {
            // For any other type of object, the result is whatever obj's own equals says about
            // this delegate.
            return obj.equals(this);
        }
    }

    /**
     * Return the string form of the given Stub.
     *
     * @param self the Stub whose string form is returned
     * @return the string form of the given Stub
     */
    public String toString(Stub self) {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry( 4100L,
		                                           this,
		                                           "toString:233",
		                                          (self == null) ? null
                                                                  : self.getClass());
        try {
            // Gives the stringified IOR form produced by the stub's ORB, or null if that call
            // throws BAD_OPERATION.
            return self._orb().object_to_string(self);
        } catch (org.omg.CORBA.BAD_OPERATION ex) {
            // Should never happen
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "toString:244",
                                          ex);
            return null;
        }
    }

    /**
     * Connect the given Stub with the given ORB.  If the Stub is
     * already connected, and uses the same ORB, this method returns
     * normally.  If the Stub is not already connected, this method
     * either rebuilds it from its saved profiles, or attempts to find
     * a Tie for the Stub and connect both to the given ORB.  If there
     * is no Tie for the Stub, or the Stub is already connected to a
     * different ORB, an exception is thrown.
     *
     * @param self The Stub which is to be connected to the ORB
     * @param orb  The ORB to which the Stub is to be connected
     * @exception RemoteException Stub could not be connected to the ORB
     */
    public void connect(Stub self, ORB orb)
        throws RemoteException {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry( 4100L,
		                                           this,
		                                           "connect:267",
		                                           (self == null) ? null
                                                                   : self.getClass(),
                                                   (orb == null)  ? null
                                                                  :orb.getClass());

        boolean fail = false;
        try {
            // An ObjectImpl with no delegate throws BAD_OPERATION here. The catch below treats
            // that as "not connected".
            org.omg.CORBA.portable.Delegate del = self._get_delegate();
            // A disconnected delegate is turned into the same BAD_OPERATION, so it goes down the
            // not-connected path as well.
            if (del instanceof DisconnectedDelegate) {
                throw new org.omg.CORBA.BAD_OPERATION(
                    "The stub has been previously disconnected",
                    1229123999,
                    CompletionStatus.COMPLETED_NO);
            }
            // ORBs are compared by identity. If the stub is already on this ORB, nothing changes
            // and the method returns normally.
            if (del.orb(self) != orb) {
                fail = true;
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace( 8208L,
		                                               this,
		                                               "connect:296",
		                                               "error - different orbs");
            }
        } catch (org.omg.CORBA.BAD_OPERATION ex) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace( 8208L,
		                                           this,
		                                           "connect:307",
                                                   ex.toString());

            // With no saved profiles there is no IOR to rebuild, so the stub can only be joined to
            // the Tie registered for it.
            if (numProfiles == 0) {
                Tie tie = Utility.getAndForgetTie(self);
                if (tie == null) {
                    fail = true;
                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace( 8208L,
		                                                   this,
		                                                   "connect:326",
		                                                   "error - tie is null");
                } else {
                    try {
                        // A null ORB is turned into BAD_OPERATION so that it is handled like an
                        // unconnected tie, in the catch below.
                        org.omg.CORBA.ORB o = tie.orb();
                        if ( null == o ) {
                            throw new org.omg.CORBA.BAD_OPERATION(
                                "The tie has been previously disconnected",
                                1229124000,
                                CompletionStatus.COMPLETED_NO);
                        }
                        // A tie that is already connected elsewhere is not moved, and the stub
                        // keeps no new delegate.
                        if ( o != orb ) {
                            fail = true;
                            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace( 8208L,
		                                                       this,
		                                                       "connect:354",
		                                                       "error - tie connected to different orb");
                        }
                    } catch (org.omg.CORBA.BAD_OPERATION ex2) {
                        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace( 8208L,
		                                                   this,
		                                                   "connect:367",
		                                                   ex2.toString());

                        // Connects the tie first, then gives the stub the tie's delegate so both
                        // refer to the same object.
                        tie.orb(orb);
                        self._set_delegate(((org.omg.CORBA_2_3.portable.
                                             ObjectImpl)tie)._get_delegate());
                    } catch (org.omg.CORBA.BAD_INV_ORDER ex2) {
                        // Servant-based ties report "not active" with BAD_INV_ORDER instead of
                        // BAD_OPERATION. Any other tie lets it propagate.
                        if (tie instanceof org.omg.PortableServer.Servant) {
                            // See OMG Issue 2514
                            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace( 8208L,
		                                                       this,
		                                                       "connect:385",
		                                                       "Caught BAD_INV_ORDER, treating tie as Servant (See OMG issue 2514)");

                            org.omg.PortableServer.Servant s
                                = (org.omg.PortableServer.Servant)tie;
                            // Activating the servant on the given ORB comes before the no-argument
                            // _this_object call that reads back its reference.
                            s._this_object(orb);
                            self._set_delegate(((org.omg.CORBA_2_3.portable.
                                                 ObjectImpl)
                                                s._this_object())._get_delegate());
                        } else {
                            throw ex2;
                        }
                    }
                }
            } else {

                // Rebuilds the IOR from the saved fields in the same layout init read it.
                // read_Object then gives a reference bound to the given orb.
                try {

                    org.omg.CORBA.portable.OutputStream os =
                        orb.create_output_stream();

                    os.write_long(typeLength);
                    os.write_octet_array(typeData, 0, typeLength);

                    os.write_long(numProfiles);
                    for (int i = 0; i < numProfiles; i++) {
                        os.write_long(profileTags[i]);
                        os.write_long(profileData[i].length);
                        os.write_octet_array(profileData[i], 0,
                                             profileData[i].length);
                    }

                    org.omg.CORBA.Object obj =
                        os.create_input_stream().read_Object();

                    self._set_delegate(((org.omg.CORBA_2_3.portable.
                                         ObjectImpl)obj)._get_delegate());

                } catch (Exception ex2) {
                    // Any failure in the rebuild is logged and reported only through the
                    // RemoteException below.
                    ORBRas.orbTrcLogger.exception(4104L,
                                                  this,
                                                  "connect:427",
                                                  ex2);
                    fail = true;
                }
            }
        }

        // Every failure path, including a different ORB, ends here as a RemoteException. The
        // stub's class name is in the message and "<null>" is used for a null stub.
        if (fail) {
            throw new RemoteException( "CORBA BAD_OPERATION 0 connecting " + (self==null ? "<null>" : self.getClass().getName()) );
        }

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit( 4100L,
		                                         this,
		                                         "connect:441");
    }

    /**
     * Read the state of the given Stub from the given stream.
     *
     * @param self the Stub to deserialize
     * @param s the stream from which to read the contents of the Stub
     */
    public void readObject(Stub self, ObjectInputStream s)
        throws IOException, ClassNotFoundException {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry( 4100L,
		                                           this,
		                                           "readObject:455",
		                                          (self == null) ? null
                                                                   : self.getClass(),
                                                   (s == null)    ? null 
                                                                  : s.getClass());

        // The field order must match writeObject exactly. A count of zero is accepted for the type
        // id and for profiles.
        typeLength = s.readInt();
        // Each count is checked before any array of that size is allocated, so a corrupt stream
        // fails with IOException.
        if (typeLength != 0 && !com.ibm.rmi.util.Validator.isValidPostiveInteger(typeLength) ) {
            throw new IOException("Invalid TypeData length " + typeLength);
        }
        typeData = new byte[typeLength];

        // readFully reads exactly typeLength bytes, or throws EOFException.
        s.readFully(typeData);

        numProfiles = s.readInt();
        if (numProfiles != 0 && !com.ibm.rmi.util.Validator.isValidPostiveInteger(numProfiles) ) {
            throw new IOException("Invalid number of profiles " + numProfiles);
        }
        profileTags = new int[numProfiles];
        profileData = new byte[numProfiles][];

        for (int i = 0; i < numProfiles; ++i) {
            profileTags[i] = s.readInt();
            int length = s.readInt();
            // Unlike the two counts above, a profile length is not exempt when it is zero; it must
            // pass the check.
            if (!com.ibm.rmi.util.Validator.isValidPostiveInteger(length) ) {
                throw new IOException("Invalid ProfileData length " + length);
            }
            profileData[i] = new byte[length];
            s.readFully(profileData[i]);
        }

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit( 4100L,
                                                  this,
		                                          "readObject:480");
    }

    /**
     * Write the state of the given Stub to the given stream.
     *
     * @param self the Stub to be serialized
     * @param s the stream to which the contents of the Stub will be written
     */
    public void writeObject(Stub self, ObjectOutputStream s)
        throws IOException {

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry( 4100L,
		                                           this,
		                                           "writeObject:498",
		                                          (self == null) ? null
                                                                   : self.getClass(),
                                                   (s == null)    ? null
                                                                  : s.getClass());

        // Fills the fields from the stub's current IOR if they have not been filled yet. Otherwise
        // the saved or deserialized values are written.
        init(self);

        s.writeInt(typeLength);
        // Writes the whole array. It is always typeLength long, so the count and the bytes agree.
        s.write(typeData);

        s.writeInt(numProfiles);
        for (int i = 0; i < numProfiles; ++i) {
            s.writeInt(profileTags[i]);
            s.writeInt(profileData[i].length);
            s.write(profileData[i]);
        }

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit( 4100L,
		                                         this,
		                                         "writeObject:517");
    }
}
