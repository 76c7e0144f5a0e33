package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.GIOPVersionProvider;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Validator;

import java.io.IOException;
import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TAG_RMI_CUSTOM_MAX_STREAM_FORMAT;

/**
 * An IIOP profile: GIOP version, host, port, object key and, when minor is above 0, a sequence of
 * tagged components. Values from the code sets, partner version, stream format and codebase
 * components are cached in fields as components are built, parsed or put, so callers need not
 * decode them again.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile {

    protected String host;
    protected byte major = 1;
    protected byte minor = 2;
    protected int port;
    protected ObjectKey objectKey;

    // Holder for WSIOP profile data.
    private byte data[];

    /**
     * Never null after construction or read. Methods that change the number of components replace
     * this array rather than editing it, so an array handed out earlier keeps its old contents.
     */
    protected Profile.TaggedComponent[] components;

    // Our ORB.
    private ORB factory;

    /**
     * Derived from host. setHost and read clear it so it is resolved again.
     */
    private String dottedDecimalHostAddress = null;

    // For improved performance, these are cached versions of component data.

    // Cached code sets data.
    private CodeSetComponentInfo cs = null;

    // Cached partner version component data.
    private int partnerVersion = 0; // packed version as an integer.
                                    // Java to IDL mapping spec
    private short partnerExtended = 0; // extended ORB version info tag

    // Cached stream format version data.
    private byte streamFormatVersion = 0;

    // Cached codebase information
    private String codebase = null;

    // Set to True if the profile that was read in from
    // the network has already had client interceptors run on it.
    private boolean interceptorsRun = false;

    // For colocated calls, keep null connection since there is no connection.
    private Connection connection = null;

    /**
     * One tag plus opaque data. Data built in this file always starts with an endian marker, which
     * getComponentData consumes.
     */
    public static class TaggedComponent implements com.ibm.CORBA.iiop.Profile.TaggedComponent {

        private int tag;
        private byte data[];

        /**************************************************************************
         * Default constructor.
         **************************************************************************/
        public TaggedComponent() {
            // Placeholder state until read fills it. write needs data to be non-null.
            tag = -1;
            data = null;
        }

        /**************************************************************************
         * Constructor.
         * 
         * @param tag
         *            The tag of the component.
         * @param data
         *            The component data.
         **************************************************************************/
        public TaggedComponent(int tag, byte data[]) {
            this.tag = tag;
            this.data = data;
        }

        /**************************************************************************
         * Read a TaggedComponent from a CDRInputStream. This method is intended for use by
         * Profile objects.
         * <P>
         * The stream must be positioned at the beginning of a TaggedComponent.
         * 
         * @param in
         *            The stream to read the TaggedComponent from.
         **************************************************************************/
        public void read(CDRInputStream in) {
            // Wire layout is a ulong tag, a long length, then that many octets. write emits the
            // same order.
            tag = in.read_ulong();

            int length = in.read_long();
            // The length is checked before allocating, so a corrupt stream fails with MARSHAL
            // instead of reaching the array allocation with a bad size.
            if (!Validator.isValidPostiveInteger(length)) {
                throw new MARSHAL("Invalid Component data length " + length);
            }
            byte componentData[];
            // An allocation the heap cannot satisfy is reported as MARSHAL with COMPLETED_NO
            // instead of letting the error escape.
            try {
                componentData = new byte[length];
            } catch (OutOfMemoryError ex) {
                throw new MARSHAL("Component data of length 0x" + Integer.toHexString(length) + " while reading Profile", 1229126035, CompletionStatus.COMPLETED_NO);
            }
            in.read_octet_array(componentData, 0, length);
            data = componentData;
        }

        /**************************************************************************
         * Write a TaggedComponent to a stream. This mehod is intended for use by Profile objects.
         * 
         * @param out
         *            The stream to write the tagged component to.
         **************************************************************************/
        public void write(CDROutputStream out) {
            out.write_ulong(tag);
            out.write_long(data.length);
            out.write_octet_array(data, 0, data.length);
        }

        /**************************************************************************
         * <code>getComponentData()</code> returns the tagged components data, encapsulated as a
         * CDRInputStream.
         * 
         * @param orb
         *            The ORB that will be used for the stream's format.
         * @return a CDRInputStream containing the component data.
         **************************************************************************/
        public CDRInputStream getComponentData(com.ibm.CORBA.iiop.ORB orb) {
            // Narrows to this package's ORB. Any other ORB implementation gives
            // ClassCastException.
            return getComponentData((ORB) orb);
        }

        /**************************************************************************
         * <code>getComponentData()</code> returns the tagged components data, encapsulated as a
         * CDRInputStream.
         * 
         * @param orb
         *            The ORB that will be used for the stream's format.
         * @return a CDRInputStream containing the component data.
         **************************************************************************/
        public CDRInputStream getComponentData(ORB orb) {

            // The stream reads this component's own array. The endian marker must be consumed
            // before any typed read, or multi-byte values come out in the wrong byte order.
            CDRInputStream in = orb.newInputStream(data, data.length);

            // Read off the encapsulation's endianness.
            in.consumeEndian();

            return in;
        }

        /**
         * Returns the component's tag.
         * 
         * @return the component's tag.
         **/
        public int tag() {
            return tag;
        }

        /**
         * Returns the component's data.
         * 
         * @return the component's data.
         **/
        public byte[] componentData() {
            // Returns the internal array itself, so changes made by the caller show up in the
            // profile.
            return data;
        }

        /**
         * Set the component's data.
         **/
        private void setData(byte[] data) {
            // Used by putTaggedComponent to replace data in place. Any clone holding this same
            // component object sees the change.
            this.data = data;
        }

    } // End Profile.TaggedComponent

    /**
     * Highest GIOP minor the ORB supports. setMinor clamps requests to it.
     */
    private final byte maxMinor;

    public Profile(ORB factory) {
        this(factory, null, 0, null, new TaggedComponent[0]);
    }

    public Profile(ORB factory, ObjectKey objectKey) {
        this(factory, null, 0, objectKey, new TaggedComponent[0]);
    }

    /**
     * With hasTaggedComps the profile starts with no components at all and the partner fields set
     * to -1. Without it, the default components are built.
     */
    public Profile(ORB factory, String host, int port, ObjectKey key, boolean hasTaggedComps) {
        this(factory, host, port, key, hasTaggedComps ? new TaggedComponent[0] : null);
        if (hasTaggedComps) {
            partnerVersion = PartnerVersionUtil.pack((short) -1, (short) -1);
            partnerExtended = -1;
        }
    }

    public Profile(ORB factory, String host, int port, ObjectKey key) {
        this(factory, host, port, key, (TaggedComponent[]) null);
    }

    public Profile(ORB factory, String host, int port, ObjectKey key, TaggedComponent[] components) {

        this.factory = factory;

        this.host = host;
        this.port = port;

        objectKey = key;

        // keep track of the minor version used so the profile can be rebuilt if needed.
        maxMinor = ((GIOPVersionProvider) factory).getMaxGIOPMinor();
        // minor must be set before the component count is chosen below, because the count depends
        // on it.
        minor = maxMinor;

        // Null means the profile builds its own components. A supplied array, even an empty one,
        // is used as is and only scanned to fill the caches.
        if (components == null) {

            // GIOP 1.2 gets code sets, partner and stream format components. Any other version
            // gets only the first two.
            int numberOfComponents = ((major == 1) && (minor == 2)) ? 3 : 2;

            this.components = new TaggedComponent[numberOfComponents];

            this.components[0] = createCodeSetComponent();
            this.components[1] = createPartnerComponent();
            if (numberOfComponents > 2)
                this.components[2] = createStreamFormatComponent();

        } else {
            // Tagged components sent to us.
            this.components = components;

            // Cache our versions of these components' data.
            setCachedComponentInfo();
        }
    }

    /**************************************************************************
     * Create a TaggedComponent for the proprietary CodeSetComponentInfo info.
     **************************************************************************/
    private TaggedComponent createCodeSetComponent() {

        CDROutputStream tmp = factory.newOutputStream();
        // Side effect: cs caches the ORB's code set info, so getCodeSetComponentInfo returns what
        // is encoded here.
        cs = (CodeSetComponentInfo) factory.getCodeSetComponentInfo();

        // Write the encapsulation's endianness.
        tmp.putEndian();

        // Write the CodeSets data.
        cs.write(tmp);

        // Take the bytes before releaseBuffer hands the buffer back.
        byte[] tmpData = tmp.toByteArray();
        tmp.releaseBuffer();

        return new TaggedComponent(TAG_CODE_SETS.value, tmpData);
    }

    /**************************************************************************
     * Create a TaggedComponent for the proprietary ORBVersion info.
     **************************************************************************/
    private TaggedComponent createPartnerComponent() {

        CDROutputStream tmp = factory.newOutputStream();

        // Write the encapsulation's endianness.
        tmp.putEndian();

        // Save off the partner's ORB version info.
        // Java to IDL mapping spec
        partnerExtended = ((com.ibm.rmi.corba.ORB) factory).getPartnerExtended();
        // Write out the partner extended version info
        tmp.write_ushort(partnerExtended);

        // The ushort extended value goes out before the ulong packed version.
        // setCachedComponentInfo reads them back in this same order.
        partnerVersion = ((com.ibm.rmi.corba.ORB) factory).getPartnerVersion();
        // Write out the partner packed version info
        tmp.write_ulong(partnerVersion);

        byte[] tmpData = tmp.toByteArray();
        tmp.releaseBuffer();

        // The ORB's partner version component
        return new TaggedComponent(1229081866, tmpData);
    }

    /**************************************************************************
     * Create a TaggedComponent for the stream format version info.
     **************************************************************************/
    private TaggedComponent createStreamFormatComponent() {

        CDROutputStream tmp = factory.newOutputStream();

        // Write the encapsulation's endianness.
        tmp.putEndian();

        // Write the stream format version used.
        streamFormatVersion = 2;

        // Written as a single octet to match the read_octet in setCachedComponentInfo.
        tmp.write_octet(streamFormatVersion);

        byte[] tmpData = tmp.toByteArray();
        tmp.releaseBuffer();

        return new TaggedComponent(TAG_RMI_CUSTOM_MAX_STREAM_FORMAT.value, tmpData);
    }

    /**************************************************************************
     * Add the TAG_JAVA_CODEBASE component with the RMI codebase.
     **************************************************************************/
    void addCodebaseComponent(String codebase) {

        // Appends without removing any existing codebase component. getTaggedComponent then
        // returns the first one, while the cached codebase holds this value.
        CDROutputStream tmp = factory.newOutputStream();

        // Write the encapsulation's endianness.
        tmp.putEndian();

        // Write the codebase.
        tmp.write_string(codebase);

        byte[] tmpData = tmp.toByteArray();
        tmp.releaseBuffer();

        addTaggedComponent(new TaggedComponent(TAG_JAVA_CODEBASE.value, tmpData));

        // Also cache this value.
        this.codebase = codebase;
    }

    /**************************************************************************
     * Cache proprietary component info.
     **************************************************************************/
    private void setCachedComponentInfo() {

        // Scanned in array order, so when a tag repeats, the last component's value is the one
        // cached.
        for (int i = 0; i < components.length; i++) {
            setCachedComponentInfo(components[i]);
        }
    }

    /**************************************************************************
     * Cache proprietary component info for a single component.
     **************************************************************************/
    private void setCachedComponentInfo(TaggedComponent component) {

        CDRInputStream in;

        // Components with tags not listed here are kept but not cached.
        switch (component.tag()) {
        case TAG_CODE_SETS.value:
            in = component.getComponentData(factory);
            cs = new CodeSetComponentInfo();
            cs.read(in);
            break;

        case TAG_RMI_CUSTOM_MAX_STREAM_FORMAT.value:
            in = component.getComponentData(factory);
            streamFormatVersion = in.read_octet();
            break;

        // Layout is a ushort extended value followed by a ulong packed version, as
        // createPartnerComponent writes it.
        case 1229081866: // the ORB's partner version component
            in = component.getComponentData(factory);

            // Java to IDL
            // Read the extended partnerVersion bits
            partnerExtended = in.read_ushort();

            // Now read the packed version info
            partnerVersion = in.read_ulong();

            // For prior versions of the ORB, the version info will
            // be 0, so use default values.
            if (partnerVersion == 0)
                partnerVersion = PartnerVersionUtil.pack(PartnerVersionUtil.getORB11(), (short) 0);
            break;

        case TAG_JAVA_CODEBASE.value:
            in = component.getComponentData(factory);
            codebase = in.read_string();
            break;
        }
    }

    /**************************************************************************
     * <code>getEncapsulation()</code> returns the encapsulation direct from the holder for read
     * access only to be sent directly to the transport.
     * 
     * @return byte[] containing the encapsulation holder.
     **************************************************************************/
    public byte[] getEncapsulation() throws SystemException {

        // We are always ready to deliver a holder.
        if (data != null)
            return data;

        // We need to encode to deliver a holder.
        CDROutputStream out = factory.newOutputStream();

        // Write the encapsulation's endianness.
        out.putEndian();

        // This layout must match write() and what read(byte[]) parses: endian, major, minor, host,
        // port, key length, key, and then components only when minor is above 0.
        out.write_octet(major);
        out.write_octet(minor);
        out.write_string(host);
        // Port is cast to short, and read restores 0..65535 with & 0xFFFF. For example, 40000 goes
        // out as -25536 and comes back as 40000.
        out.write_short((short) port);
        out.write_long(objectKey.length());
        out.write_octet_array(objectKey.getBytes(), 0, objectKey.length());

        // GIOP 1.0 profile bodies carry no component sequence.
        if (minor > 0) {
            out.write_long(components.length);
            for (int i = 0; i < components.length; i++) {
                components[i].write(out);
            }
        }

        // We are ready to return the holder.
        data = out.toByteArray();
        out.releaseBuffer();
        // Every change to host, port, minor, key or components clears data, so it is encoded again.
        return data;
    }

    /**************************************************************************
     * <code>getTaggedComponents()</code> returns the profiles tagged components.
     * 
     * @return TaggedComponent[].
     **************************************************************************/
    public com.ibm.CORBA.iiop.Profile.TaggedComponent[] getTaggedComponents() {

        // Returns the live array, not a copy.
        return components;
    }

    /**************************************************************************
     * <code>getTaggedComponent()</code> returns the tagged components of the specified tag.
     * 
     * @param int
     *            tag - The specified tag for the specified tagged components.
     * @return TaggedComponent[] containing the specified tagged components.
     **************************************************************************/
    public com.ibm.CORBA.iiop.Profile.TaggedComponent[] getTaggedComponents(int tag) {

        // Two passes: count the matches, then fill an array of exactly that size. No match gives
        // an empty array, not null.
        int componentsFound = 0;

        for (int i = 0; i < components.length; i++)
            if (components[i].tag() == tag)
                componentsFound++;

        // This local array shadows the field, so this.components is the source in the loop below.
        TaggedComponent[] components = new TaggedComponent[componentsFound];

        int ii = 0;
        for (int i = 0; i < this.components.length; i++)
            if (this.components[i].tag() == tag)
                components[ii++] = this.components[i];

        return components;
    }

    /**************************************************************************
     * <code>getTaggedComponent()</code> returns the data of the first tagged component of the
     * specified tag type.
     * 
     * @param int
     *            tag - The specified tag for the specified tagged component.
     * @return byte[] containing the component data, or null if none has the tag.
     **************************************************************************/
    public byte[] getTaggedComponent(int tag) {

        for (int i = 0; i < components.length; i++)
            if (components[i].tag() == tag)
                return components[i].componentData();

        return null;
    }

    /**************************************************************************
     * <code>putTaggedComponent()</code> replaces an existing tagged component with the same tag.
     * 
     * @param int
     *            tag - The tag of the tagged component to be placed in the Profile.
     * @param data
     *            byte[] holding the encapsulation of the new tagged component.
     * @see TaggedComponent.
     **************************************************************************/
    public void putTaggedComponent(int tag, byte[] data) {

        // add the component iff not there => replace
        putTaggedComponent(tag, data, true);
    }

    /**************************************************************************
     * <code>putTaggedComponent()</code> replaces an existing tagged component with the same tag.
     * 
     * @param int
     *            tag - The tag of the tagged component to be placed in the Profile.
     * @param data
     *            byte[] holding the encapsulation of the new tagged component.
     * @param replace
     *            boolean to indicate whether we should replace a component with the same tag (if
     *            one exists) or not.
     * @see TaggedComponent.
     **************************************************************************/
    public void putTaggedComponent(int tag, byte[] data, boolean replace) {

        // There is no break, so with duplicate tags the last match is the one replaced. With
        // replace false, a new component is always appended.
        Profile.TaggedComponent c = null;
        if (replace)
            for (int i = 0; i < components.length; i++)
                if (components[i].tag() == tag)
                    c = components[i];

        if (c == null) { // add if not found
            int length = this.components.length;
            Profile.TaggedComponent[] old = this.components;
            this.components = new TaggedComponent[length + 1];
            System.arraycopy(old, 0, this.components, 0, length);
            // data is stored as given, not copied.
            c = new TaggedComponent(tag, data);
            this.components[length] = c;
        } else
            c.setData(data); // replace is the default, let's replace and make sure it works.

        // Now cache our versions of these components' data.
        setCachedComponentInfo(c);
        this.data = null;
    }

    /**************************************************************************
     * <code>removeTaggedComponent()</code> removes all tagged components of the specified tag.
     * 
     * @param int
     *            tag - The specified tag of the tagged components to remove.
     **************************************************************************/
    public void removeTaggedComponent(int tag) {

        int length = 0;

        for (int i = 0; i < components.length; i++)
            if (components[i].tag() != tag)
                length++;

        // The array is replaced only when something matched, so an absent tag leaves the same
        // array. Cached values taken from removed components stay as they were.
        if (length < components.length) {

            Profile.TaggedComponent[] tmpComponents = new TaggedComponent[length];
            int index = 0;
            for (int i = 0; i < components.length; i++)
                if (components[i].tag() != tag)
                    tmpComponents[index++] = components[i];
            components = tmpComponents;
            data = null;
        }
    }

    /**************************************************************************
     * <code>addTaggedComponent()</code> appends a single tagged component to the tagged
     * components.
     * 
     * @param tc -
     *            the tagged component to be placed in the Profile.
     **************************************************************************/
    public void addTaggedComponent(Profile.TaggedComponent tc) {

        // Unlike putTaggedComponent, neither add method updates the cached component values.
        Profile.TaggedComponent[] old = components;

        components = new TaggedComponent[old.length + 1];

        System.arraycopy(old, 0, components, 0, old.length);
        components[old.length] = tc;
        data = null;
    }

    /**************************************************************************
     * <code>addTaggedComponents()</code> appends the given tagged components to the tagged
     * components.
     * 
     * @param addComponents -
     *            TaggedComponent[] containing the tagged components to be placed in the Profile.
     **************************************************************************/
    public void addTaggedComponents(Profile.TaggedComponent[] addComponents) {

        Profile.TaggedComponent[] old = components;

        components = new TaggedComponent[old.length + addComponents.length];

        System.arraycopy(old, 0, components, 0, old.length);
        System.arraycopy(addComponents, 0, components, old.length, addComponents.length);
        data = null;
    }

    /**************************************************************************
     * <code>getHost()</code> returns the host domain name providing the service.
     * 
     * @return String representing the host domain name.
     **************************************************************************/
    public String getHost() {

        return host;
    }

    /**************************************************************************
     * <code>setHost()</code> sets the host domain name providing the service.
     * 
     * @param String
     *            representing the host domain name.
     **************************************************************************/
    public void setHost(String host) {

        this.host = host;
        // Clear the resolved address so the next getHostIPAddress resolves the new host.
        dottedDecimalHostAddress = null;
        data = null;
    }

    /**************************************************************************
     * <code>getHostIPAddress()</code> returns the dotted decimal address of the host providing the
     * service.
     * 
     * @return String holding the dotted decimal address.
     **************************************************************************/
    public String getHostIPAddress() {

        // Resolved once and then cached. If the transport returns null, it is asked again on the
        // next call.
        if (dottedDecimalHostAddress == null) {

            // ask the tranport to resolve host address
            dottedDecimalHostAddress = factory.getTransport().getHostIPAddress(host);
        }

        return dottedDecimalHostAddress;
    }

    /**************************************************************************
     * <code>getPort()</code> returns the port on the host from which the service is available.
     * 
     * @return int containing the port.
     **************************************************************************/
    public int getPort() {

        return port;
    }

    /**************************************************************************
     * <code>setPort()</code> sets the port on the host from which the service is available.
     * 
     * @param int
     *            containing the port.
     **************************************************************************/
    public void setPort(int port) {

        this.port = port;
        data = null;
    }

    /**************************************************************************
     * <code>getObjectKey()</code> returns the objectKey byte array.
     * 
     * @return byte[] containing the object key.
     **************************************************************************/
    public byte[] getObjectKey() {

        return objectKey.getBytes();
    }

    /**************************************************************************
     * <code>getObjectKeyObject()</code> returns the ObjectKey object.
     * 
     * @return ObjectKey of this profile.
     **************************************************************************/
    public ObjectKey getObjectKeyObject() {

        return objectKey;
    }

    /**************************************************************************
     * <code>setObjectKey()</code> sets the object key.
     * 
     * @param ObjectKey
     *            containing the object key.
     **************************************************************************/
    public void setObjectKey(ObjectKey ok) {

        objectKey = ok;
        data = null;
    }

    /**************************************************************************
     * <code>getFactory()</code> returns the factory.
     * 
     * @return ORB representing the factory.
     **************************************************************************/
    public ORB getFactory() {

        return factory;
    }

    /**************************************************************************
     * <code>getMajor()</code> returns the major version of the profile.
     * 
     * @return byte representing the major version of the profile.
     **************************************************************************/
    public byte getMajor() {

        return major;
    }

    /**************************************************************************
     * <code>getMinor()</code> returns the minor version of the profile.
     * 
     * @return byte representing the minor version of the profile.
     **************************************************************************/
    public byte getMinor() {

        return minor;
    }

    /**************************************************************************
     * Set the minor GIOP version used by the Profile.
     **************************************************************************/
    public void setMinor(byte minor) {

        // Clamp to 0..maxMinor. For example, with maxMinor 2, a request of 5 becomes 2 and -1
        // becomes 0. Components are not rebuilt here.
        if (minor < 0)
            this.minor = 0;
        else if (minor > maxMinor)
            this.minor = maxMinor;
        else
            this.minor = minor;
        data = null;

        // Trace only when the stored value differs from the request.
        if (this.minor != minor) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "setMinor:540", "requested GIOP minor = " + minor + " out of range, reset to " + this.minor);
        }
    }

    /**************************************************************************
     * Return the cached code sets.
     **************************************************************************/
    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return cs;
    }

    /**************************************************************************
     * returns the cached ORBVersion information.
     **************************************************************************/
    // Java to IDL mapping spec: return value is an int
    public int getPartnerVersion() {
        return partnerVersion;
    }

    // Java to IDL spec - return the cached extended partner version info.
    public short getPartnerExtended() {
        return partnerExtended;
    }

    /**************************************************************************
     * <code>getStreamFormatVersion()</code> returns the cached StreamFormatVersion.
     * 
     * @return byte - The cached StreamFormatVersion.
     **************************************************************************/
    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**************************************************************************
     * <code>getCodebase()</code> returns the cached TAG_JAVA_CODEBASE component data.
     * 
     * @return String - The cached TAG_JAVA_CODEBASE component data.
     **************************************************************************/
    public String getCodebase() {
        return codebase;
    }

    /**************************************************************************
     * <code>isEquivalent()</code> returns whether the specified profile has the same host, port,
     * and objectKey as this profile.
     * 
     * @param profile -
     *            The profile being compared to this profile.
     * @return boolean Indication as to wheter the specified profile and this profile are
     *         equivalent.
     **************************************************************************/
    public boolean isEquivalent(com.ibm.CORBA.iiop.Profile profile) {

        // Host is compared ignoring case. Version and components are not compared, unlike equals.
        return (getPort() == profile.getPort()) && getHost().equalsIgnoreCase(profile.getHost()) && getObjectKeyObject().equals(profile.getObjectKeyObject());
    }

    /**************************************************************************
     * read a WSIOP profile from input stream.
     * 
     * @param in
     *            input stream
     **************************************************************************/
    public void read(CDRInputStream in) {

        // Read the profile into an byte array ...
        //
        int intLength = in.read_ulong();
        // The profile body arrives as a ulong length and that many octets. It is copied out and
        // then parsed as its own encapsulation. The length is checked before allocating.
        if (!Validator.isValidPostiveInteger(intLength)) {
            throw new MARSHAL("Invalid Profile data length " + intLength);
        }
        byte localData[];
        try {
            localData = new byte[intLength];
        } catch (OutOfMemoryError ex) {
            throw new MARSHAL("Data of length 0x" + Integer.toHexString(intLength) + " while reading Profile", 1229126036, CompletionStatus.COMPLETED_NO);
        }
        in.read_octet_array(localData, 0, intLength);

        // now parse it.
        read(localData);
    }

    /**************************************************************************
     * read from the localData passed in.
     * 
     * @param localData
     **************************************************************************/
    protected void read(byte[] localData) {

        // erase any prior cached information
        dottedDecimalHostAddress = null;
        data = null;

        // Now parse that profile...
        CDRInputStream encIn = new com.ibm.rmi.iiop.CDRInputStream(factory, localData, localData.length);

        // Read the encapsulation's endianness.
        encIn.consumeEndian();

        // Fields are read in the order getEncapsulation and write emit them.
        major = encIn.read_octet();
        minor = encIn.read_octet();
        host = encIn.read_string();
        // The wire value is a signed short, and masking maps it to 0..65535. For example, -1
        // becomes 65535.
        port = encIn.read_short() & 0xFFFF; // convert to unsigned
        int intLength = encIn.read_long();
        // Checked before allocating, so a corrupt key length fails with MARSHAL.
        if (!Validator.isValidPostiveInteger(intLength)) {
            throw new MARSHAL("Invalid ObjectKey length " + intLength);
        }
        byte objectKeyBytes[];
        try {
            objectKeyBytes = new byte[intLength];
        } catch (OutOfMemoryError ex) {
            throw new MARSHAL("ObjectKey of length 0x" + Integer.toHexString(intLength) + " while reading Profile", 1229126037, CompletionStatus.COMPLETED_NO);
        }
        encIn.read_octet_array(objectKeyBytes, 0, intLength);

        // using createObjectKey method from factory, instead of new ObjectKey
        objectKey = factory.createObjectKey(objectKeyBytes);

        // Do we have tagged components?
        if (minor > 0) {

            // Yup.
            int componentCount = encIn.read_long();
            // Each tagged component takes at least a tag and a length (8 octets).
            if (componentCount < 0 || componentCount > localData.length / 8) {
                throw new MARSHAL("Invalid TaggedComponent count " + componentCount);
            }

            // By the bound above, a 400-byte profile allows at most 50 components, so a bogus
            // count cannot size this array.
            try {
                components = new Profile.TaggedComponent[componentCount];
            } catch (OutOfMemoryError ex) {
                throw new MARSHAL("TaggedComponent sequence of length 0x" + Integer.toHexString(componentCount) + " while reading Profile", 1229126038, CompletionStatus.COMPLETED_NO);
            }

            for (int i = 0; i < componentCount; i++) {
                components[i] = new TaggedComponent();
                components[i].read(encIn);
            }

            // Caches are filled before the codebase check, so a received codebase suppresses the
            // local one.
            setCachedComponentInfo();

            // Only add the local codebase if the IOR did not already
            // specify one.
            if (codebase == null) {
                String local = JDKBridge.getLocalCodebase();

                // Append our local codebase to the profile.
                if (local != null) {
                    // This adds to the received components, so once re-encoded the profile no
                    // longer matches the bytes it was read from.
                    addCodebaseComponent(local);
                }
            }

        } else {
            // Minor 0 gets an empty array, never null, so later loops need no null check.
            components = new Profile.TaggedComponent[0];
        }

        // Time to close the encapsulation stream.
        try {
            // A close failure is only traced, since the profile is already fully parsed.
            encIn.close();
        } catch (IOException ex) {
            // shouldn't happen
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exception(0x1008, this, "read:670", ex);
        }
    }

    /**************************************************************************
     * Write a WSIOP profile to output stream
     * 
     * @param out
     *            the output stream
     **************************************************************************/
    public void write(CDROutputStream out) {

        // We need to encode to deliver a holder.
        CDROutputStream encOut = factory.newOutputStream();

        // Write the encapsulation's endianness.
        encOut.putEndian();

        // Same layout as getEncapsulation, but encoded fresh on each call from the current fields
        // instead of from cached data. The whole encapsulation then goes out as a length followed
        // by octets, the form read(CDRInputStream) expects.
        encOut.write_octet(major);
        encOut.write_octet(minor);
        encOut.write_string(host);
        encOut.write_short((short) port);
        encOut.write_long(objectKey.length());
        encOut.write_octet_array(objectKey.getBytes(), 0, objectKey.length());

        if (minor > 0) {
            encOut.write_long(components.length);
            for (int i = 0; i < components.length; i++) {
                components[i].write(encOut);
            }
        }

        // We are ready to return the holder.
        encOut.writeOctetSequenceTo(out);
        encOut.releaseBuffer();
    }

    /**************************************************************************
     * Clones the profile
     **************************************************************************/
    public Object clone() {
        // Shallow: the clone shares the components array, its TaggedComponent objects, objectKey,
        // the encoded data and the connection. Adding or removing components swaps the array in
        // only one copy. A putTaggedComponent replace changes a component that both copies hold.
        try {
            // just do a shallow clone...
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            // this should never happen !
            ORBRas.orbTrcLogger.exception(0x1008, this, "clone:710", ex);
            throw new INTERNAL("failed to clone Profile:" + ex.getMessage(), 1229125048, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public void interceptorsRun(boolean flag) {
        interceptorsRun = flag;
    }

    public boolean interceptorsRun() {
        return interceptorsRun;
    }

    /**
     * Returns a hash code value for the Profile. This method calculates the hash code based on
     * ObjectKey, host, and port fields of the profile.
     * 
     * @return int - the hash code value
     */
    public int hashCode() {
        return objectKey.hashCode() + host.hashCode() + port;
    }

    /**
     * Determines if a profile is equal to this profile. Two Profiles are equal if their
     * encapsulations are equal.
     * 
     * @param other -
     *            the profile to compare with.
     * @return boolean - true if the objects are equal, false otherwise.
     */
    public boolean equals(Profile other) {
        // Equality is byte equality of the encodings, so version, component order and the endian
        // marker all count. Both profiles cache their encoding as a side effect.
        return Arrays.equals(getEncapsulation(), other.getEncapsulation());
    }

    public boolean equals(Object other) {
        if (other instanceof Profile)
            return equals((Profile) other);
        else
            return false;
    }

    //
    // Methods to support connection caching.
    //

    /**
     * Set the connection, if any, assoiated with this Profile.
     * Caching the connection in the profile obviates the need for a special connection cache.
     * 
     * @param con -
     *            the connection associated with this Profile.
     */

    public void setConnection(Connection con) {
        connection = con;
    }

    /**
     * Gets the connection, if any, associated with this Profile.
     * Remember to set the connection in the Profile if a new connection is created for it.
     * <p>
     * 
     * @return the connection associated with this Profile;
     *         null if none has been set.
     */
    public Connection getConnection() {
        return connection;
    }

} // End Profile.
