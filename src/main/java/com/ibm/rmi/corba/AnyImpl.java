/*
 * Holds one CORBA any value with its TypeCode in one of three forms: primitive kinds as a long bit
 * pattern in primitiveValue, strings, references, values and other inserted objects in
 * complexValue, and kinds marked in isStreamed as a cached CDR input stream. Every insert_* and
 * type(t) replaces typeCode and clears the cached stream, and a non-null stream takes priority
 * over the fields in write_value and create_input_stream. The extract_* methods check the TypeCode
 * before reading the matching field. read_value and write_value move values between CDR streams
 * and this storage, and the cached stream is dup'ed whenever it is read so its position is never
 * consumed. writeExternal and readExternal give a Java serialization form headed by the partner
 * version, with complex kinds carried as a length-prefixed CDR encoding of the whole any.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.io.ValueUtility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Validator;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCodePackage.BadKind;

/**
 * Externalizable, so the public no-arg constructor and the writeExternal/readExternal pair define
 * its Java serialization; orb and lastOutputStream are transient and are not written.
 */
public final class AnyImpl extends org.omg.CORBA.Any implements java.io.Externalizable {

    private static final String CLASS = AnyImpl.class.getName();
    /**
     * Used to create every output stream and to convert foreign TypeCodes to native form;
     * readExternal resets it to ORB.init() because it is not serialized.
     */
    private transient org.omg.CORBA.ORB orb;

    /**
     * Cached encapsulated form of values of streamed kinds. It is dup'ed whenever it is handed
     * out by create_input_stream.
     */
    private CDRInputStream stream; // The Encapsulated form
    /**
     * Float and double are kept as their IEEE bit patterns, boolean as 1 or 0, chars as their code
     * and narrower integers sign-extended; for example insert_ushort((short) 65535) stores -1, and
     * extract_ushort returns (short) -1.
     */
    private long primitiveValue; // Used to hold primitive values, but not _tk_string and
    // _tk_wstring; these are kept as a Java String below.
    private Object complexValue;
    /**
     * Kept in native TypeCodeImpl form: every assignment passes through convertToNative, comes
     * from get_primitive_tc or is taken from another AnyImpl.
     */
    private TypeCodeImpl typeCode;

    /**
     * Written as the first two shorts of the externalized form and matched exactly by
     * readExternal, which rejects any other major:minor pair; also passed to the CDR streams used
     * for complex kinds.
     */
    private final static short pvMajor = PartnerVersionUtil.getORB50(); // the major part of the
                                                                       // partner version of the
                                                                       // orb this class belongs to.
    private final static short pvMinor = 0; // this minor part of the partner version of the orb
                                            // this class belongs to.
    private final static short pvExt = 0; // the version extension of the orb this class belongs to.

    /**
     * Passed only when configuring the output stream in writeExternal; readExternal configures its
     * input stream without it.
     */
    private final static byte cmsfv = (byte) 2; // Chunk mode settings for this
                                                // new GIOP format version.

    private final static byte giopMajor = (byte) 1;
    /**
     * GIOP 1.2 is set on both the stream written by writeExternal and the stream read by
     * readExternal, so both sides use the same encoding rules.
     */
    private final static byte giopMinor = (byte) 2;

    /**
     * Set by create_output_stream so that read_value can recognize an input stream made from it
     * and keep that stream as the cached value without copying.
     */
    private transient CDROutputStream lastOutputStream; // The last OutputStream handed out

    /**
     * Table indexed by kind value, telling whether values of that kind are cached as a stream.
     */
    private static final boolean isStreamed[] = {
            false, // _tk_null $0
            false, // _tk_void
            false, // _tk_short
            false, // _tk_long
            false, // _tk_ushort
            false, // _tk_ulong
            false, // _tk_float
            false, // _tk_double
            false, // _tk_boolean $8
            false, // _tk_char
            false, // _tk_octet
            false, // _tk_any
            false, // _tk_TypeCode
            true, // _tk_Principal $13
            false, // _tk_objref
            true, // _tk_struct
            true, // _tk_union
            true, // _tk_enum $17
            false, // _tk_string
            true, // _tk_sequence
            true, // _tk_array
            true, // _tk_alias
            true, // _tk_except $22
            false, // _tk_longlong
            false, // _tk_ulonglong
            false, // _tk_longdouble
            false, // _tk_wchar
            false, // _tk_wstring
            false, // _tk_fixed
            false, // _tk_value
            false, // _tk_value_box
            false, // _tk_native
            false // _tk_abstract_interface
    };

    /**
     * Starts as a tk_null any with no value; other kinds are reached only through insert_*,
     * type(t) or read_value.
     */
    public AnyImpl(org.omg.CORBA.ORB o) {
        orb = o;
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_null);
        stream = null;
        complexValue = null;
        primitiveValue = 0;
    }

    /**
     * Creates an any holding the same value as the given any.
     */
    public AnyImpl(org.omg.CORBA.ORB o, org.omg.CORBA.Any a) {
        this(o);
        // The copy shares typeCode and complexValue with the source, while the cached stream is
        // dup'ed so each any keeps its own read position.
        if (a instanceof AnyImpl) { // copy the fields directly
            AnyImpl i = (AnyImpl) a;
            typeCode = i.typeCode;
            primitiveValue = i.primitiveValue;
            complexValue = i.complexValue;
            if (i.stream != null) {
                stream = (CDRInputStream) i.stream.dup();
            }
        } else { // otherwise unmarshal the contents of the other any
            // A different Any implementation is copied through its encoded form, and read_value
            // converts its TypeCode to native form on the way.
            read_value(a.create_input_stream(), a.type());
        }
    }

    /**
     * Required by Externalizable; it leaves orb and typeCode null, so the instance can be used
     * only after readExternal fills them in.
     */
    public AnyImpl() {}

    // The externalized form of any:
    // - short PartnerVersion major
    // - short PartnerVersion minor
    // - short Kind
    // - Value, dependent on Kind:
    // primitive value
    // complex type: length (int), bytes

    @Override
    public void writeExternal(java.io.ObjectOutput stream) throws java.io.IOException {
        // Header of partner version major and minor, then the kind; the payload depends on the
        // kind, e.g. insert_short(7) is externalized as pvMajor, 0, kind 2 and then the short 7.
        stream.writeShort(pvMajor);
        stream.writeShort(pvMinor);
        stream.writeShort(typeCode.kind().value());
        // Dispatches on the declared kind, not the real kind, so an alias of a primitive goes
        // through the complex default branch with its full TypeCode.
        switch (typeCode.kind().value()) {
        case org.omg.CORBA.TCKind._tk_null:
            // nothing
            break;
        case org.omg.CORBA.TCKind._tk_short:
        case org.omg.CORBA.TCKind._tk_ushort:
        case org.omg.CORBA.TCKind._tk_wchar:
            // ushort and wchar are narrowed to 16 bits; readExternal reads them back as a signed
            // short and the matching insert method restores the same bits.
            stream.writeShort((short) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_long:
        case org.omg.CORBA.TCKind._tk_ulong:
        case org.omg.CORBA.TCKind._tk_float:
            // For float this writes the raw bits from floatToIntBits, e.g. 1.0f is written as
            // 0x3F800000.
            stream.writeInt((int) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_longlong:
        case org.omg.CORBA.TCKind._tk_ulonglong:
        case org.omg.CORBA.TCKind._tk_double:
            stream.writeLong(primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_char:
        case org.omg.CORBA.TCKind._tk_octet:
        case org.omg.CORBA.TCKind._tk_boolean:
            // Booleans are written as 1 or 0, matching readExternal's primitiveValue == 1 test; a
            // char keeps only its low byte here.
            stream.writeByte((byte) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_string: {
            String realString = (String) complexValue;
            // The int counts chars and writeBytes emits one byte per char (its low eight bits), so
            // it equals the number of bytes readExternal reads back with readFully.
            stream.writeInt(realString.length());
            stream.writeBytes(realString);
            break;
        }
        case org.omg.CORBA.TCKind._tk_wstring:
            // writeUTF carries its own length prefix, so no separate int is written for wstrings.
            stream.writeUTF((String) complexValue);
            break;
        default: // Complex Types
        {
            // Encodes the whole any, TypeCode included, into a fresh CDR stream from the
            // ORB.init() singleton, set to GIOP 1.2 with this ORB's partner version.
            org.omg.CORBA_2_3.portable.OutputStream out =
                            (org.omg.CORBA_2_3.portable.OutputStream) ((ORBSingleton) ORB.init()).newOutputStream();
            ((CDROutputStream) out).setGIOPVersions(giopMajor, giopMinor, pvMajor, pvExt, pvMinor,
                                                    cmsfv);
            ((CDROutputStream) out).putEndian();
            out.write_any(this);
            byte[] buf = ((CDROutputStream) out).getByteBuffer().toByteArray();
            out.close();
            // Length-prefixed so readExternal can read exactly these bytes with readFully.
            stream.writeInt(buf.length);
            stream.write(buf);
        }
        }
    }

    @Override
    public void readExternal(java.io.ObjectInput stream)
                    throws java.io.IOException, ClassNotFoundException {
        // orb is transient, so it is taken from ORB.init() here, and the fields are reset to an
        // empty tk_null any before anything is read, so a read that throws leaves that empty any.
        orb = ORB.init();
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind._tk_null);
        primitiveValue = 0;
        complexValue = null;
        this.stream = null;
        short major = stream.readShort();
        short minor = stream.readShort();
        // Both parts must match this ORB's exactly; any mismatch is traced and the read fails with
        // IOException.
        if (major != pvMajor || minor != pvMinor) {
            String exception =
                            "Unexpected PartnerVersion " + major + ":" + minor
                                            + " while reading externalized form";
            Trc.ffdc(exception, CLASS, "readExternal:298");
            throw new java.io.IOException(exception);
        }
        short kind = stream.readShort();
        switch (kind) {
        case org.omg.CORBA.TCKind._tk_null:
            // nothing
            break;
        case org.omg.CORBA.TCKind._tk_short:
            // Each insert_* call in this switch sets typeCode and stores its own form of the
            // value, replacing what was just assigned; for wchar a short of -1 becomes the char
            // 0xFFFF, stored as 65535.
            primitiveValue = stream.readShort();
            insert_short((short) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_ushort:
            primitiveValue = stream.readShort();
            insert_ushort((short) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_wchar:
            primitiveValue = stream.readShort();
            insert_wchar((char) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_long:
            primitiveValue = stream.readInt();
            insert_long((int) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_ulong:
            primitiveValue = stream.readInt();
            insert_ulong((int) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_float:
            primitiveValue = stream.readInt();
            // The int read is a float bit pattern, rebuilt into a float before insert_float turns
            // it back into bits.
            insert_float(Float.intBitsToFloat((int) primitiveValue));
            break;
        case org.omg.CORBA.TCKind._tk_longlong:
            primitiveValue = stream.readLong();
            insert_longlong(primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_ulonglong:
            primitiveValue = stream.readLong();
            insert_ulonglong(primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_double:
            primitiveValue = stream.readLong();
            insert_double(Double.longBitsToDouble(primitiveValue));
            break;
        case org.omg.CORBA.TCKind._tk_char:
            primitiveValue = stream.readByte();
            insert_char((char) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_octet:
            primitiveValue = stream.readByte();
            insert_octet((byte) primitiveValue);
            break;
        case org.omg.CORBA.TCKind._tk_boolean:
            primitiveValue = stream.readByte();
            // Only a byte of 1 yields true, matching the 1 or 0 that writeExternal writes for
            // booleans.
            insert_boolean(primitiveValue == 1);
            break;
        case org.omg.CORBA.TCKind._tk_string: {
            int length = stream.readInt();
            // The length is checked by Validator before it sizes the byte array, and a rejected
            // length becomes IOException.
            if (!Validator.isValidPostiveInteger(length)) {
                throw new java.io.IOException("Invalid String length " + length);
            }
            byte[] bytes = new byte[length];
            stream.readFully(bytes);
            // new String(bytes) decodes with the platform default charset.
            insert_string(new String(bytes));
            break;
        }
        case org.omg.CORBA.TCKind._tk_wstring:
            insert_wstring(stream.readUTF());
            break;
        default: // Complex Types
        {
            // Mirrors the default branch of writeExternal: a length-checked byte block holding an
            // endian marker followed by a GIOP 1.2 encoded any.
            int length = stream.readInt();
            if (!Validator.isValidPostiveInteger(length)) {
                throw new java.io.IOException("Invalid data length " + length);
            }
            byte[] bytes = new byte[length];
            stream.readFully(bytes);
            org.omg.CORBA_2_3.portable.InputStream in =
                            (org.omg.CORBA_2_3.portable.InputStream) ((ORBSingleton) orb).newInputStream(bytes,
                                                                                                         bytes.length);
            ((CDRInputStream) in).consumeEndian();
            ((CDRInputStream) in).setGIOPVersions(giopMajor, giopMinor, pvMajor, pvExt, pvMinor);
            // read_any builds a separate AnyImpl whose fields, including any cached stream, are
            // then adopted by this instance.
            AnyImpl theAny = (AnyImpl) in.read_any();
            in.close();
            typeCode = theAny.typeCode;
            complexValue = theAny.complexValue;
            primitiveValue = theAny.primitiveValue;
            this.stream = theAny.stream;
            break;
        }
        }
    }

    @Override
    public org.omg.CORBA.TypeCode type() {
        return typeCode;
    }

    @Override
    public void type(org.omg.CORBA.TypeCode t) {
        // Changing the type discards the current value in every storage form, so the value must be
        // set again afterwards.
        typeCode = TypeCodeImpl.convertToNative(orb, t);
        stream = null;
        primitiveValue = 0;
        complexValue = null;
    }

    @Override
    public boolean equal(org.omg.CORBA.Any a) {
        // Anys whose TypeCodes differ are never equal; past this check both share a type, so each
        // case extracts and compares by kind.
        if (!typeCode.equal(a.type())) {
            return false;
        } else {
            switch (typeCode.kind().value()) {

            case org.omg.CORBA.TCKind._tk_null: {
                return true;
            }
            case org.omg.CORBA.TCKind._tk_void: {
                return true;
            }
            case org.omg.CORBA.TCKind._tk_short: {
                return extract_short() == a.extract_short();
            }
            case org.omg.CORBA.TCKind._tk_ushort: {
                return extract_ushort() == a.extract_ushort();
            }
            case org.omg.CORBA.TCKind._tk_wchar: {
                return extract_wchar() == a.extract_wchar();
            }
            case org.omg.CORBA.TCKind._tk_long: {
                return extract_long() == a.extract_long();
            }
            case org.omg.CORBA.TCKind._tk_ulong: {
                return extract_ulong() == a.extract_ulong();
            }
            case org.omg.CORBA.TCKind._tk_float: {
                // Uses == on the float values, as the double case does, so NaN never equals itself
                // and 0.0 equals -0.0.
                return extract_float() == a.extract_float();
            }
            case org.omg.CORBA.TCKind._tk_ulonglong: {
                return extract_ulonglong() == a.extract_ulonglong();
            }
            case org.omg.CORBA.TCKind._tk_longlong: {
                return extract_longlong() == a.extract_longlong();
            }
            case org.omg.CORBA.TCKind._tk_double: {
                return extract_double() == a.extract_double();
            }
            case org.omg.CORBA.TCKind._tk_boolean: {
                return extract_boolean() == a.extract_boolean();
            }
            case org.omg.CORBA.TCKind._tk_char: {
                return extract_char() == a.extract_char();
            }
            case org.omg.CORBA.TCKind._tk_octet: {
                return extract_octet() == a.extract_octet();
            }
            case org.omg.CORBA.TCKind._tk_any: {
                // Nested anys are compared recursively through their own equal.
                return extract_any().equal(a.extract_any());
            }
            case org.omg.CORBA.TCKind._tk_TypeCode: {
                return extract_TypeCode().equal(a.extract_TypeCode());
            }
            case org.omg.CORBA.TCKind._tk_Principal: {
                // Kinds without a direct extractor are compared by their marshalled bytes in
                // compareComplexTypes.
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_objref: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_struct: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_union: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_enum: {
                // An enum is encoded as its ordinal in a CDR long, so comparing the first long of
                // each input stream compares the enum values.
                return create_input_stream().read_long() == a.create_input_stream().read_long();
            }
            case org.omg.CORBA.TCKind._tk_string: {
                return extract_string().equals(a.extract_string());
            }
            case org.omg.CORBA.TCKind._tk_sequence: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_array: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_wstring: {
                return extract_wstring().equals(a.extract_wstring());
            }
            case org.omg.CORBA.TCKind._tk_alias: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_except: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_value: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_value_box: {
                return compareComplexTypes(this, a);
            }
            case org.omg.CORBA.TCKind._tk_longdouble: {
                // long double is not supported, so comparing two long double anys throws instead
                // of returning.
                throw new org.omg.CORBA.NO_IMPLEMENT("LONG_DOUBLE_NOT_IMPLEMENTED (1) - TCKind._tk_longdouble",
                                                     1229124490, CompletionStatus.COMPLETED_NO);
            }
            default: {
                // The remaining kinds, fixed, native and abstract_interface, compare as unequal.
                return false;
            }
            }
        }
    }

    /**
     * Two anys match here when their TypeCodes are equivalent and write_value gives byte-for-byte
     * identical encodings; encodings of 8 and 12 bytes, for example, fail on the length test
     * before any byte is compared.
     */
    private boolean compareComplexTypes(org.omg.CORBA.Any a1, org.omg.CORBA.Any a2) {
        // first, check for the equality
        if (a1 == a2)
            return true;
        if (a1 == null && a2 != null)
            return false;
        if (a1 != null && a2 == null)
            return false;
        if (a1 == null && a2 == null)
            return false;
        // second, check for the type codes equality first...
        boolean result = true;
        byte[] data1 = null;
        byte[] data2 = null;
        // Uses equivalent, a looser test than the equal already applied by the caller.
        if (!a1.type().equivalent(a2.type())) {
            result = false;
        }
        // third, if the type codes are equal, marshal the data inside and
        // compare bytes
        if (result == true) {
            // Each any is written into its own fresh ORB stream, so the two byte arrays hold only
            // the two values and are compared index by index.
            org.omg.CORBA.portable.OutputStream o1 = orb.create_output_stream();
            org.omg.CORBA.portable.OutputStream o2 = orb.create_output_stream();
            a1.write_value(o1);
            a2.write_value(o2);
            data1 = ((CDROutputStream) o1).toByteArray();
            data2 = ((CDROutputStream) o2).toByteArray();
            if (data1 == null || data2 == null)
                result = false;
        }
        if (result == true && (data1.length != data2.length))
            result = false;
        if (result == true) {
            // Returns false at the first differing byte.
            for (int i = 0; i < data1.length; i++) {
                if (data1[i] != data2[i])
                    return false;
            }
        }
        return result;
    }

    @Override
    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        // Remembered so read_value can adopt an input stream created from this output stream
        // instead of copying it.
        lastOutputStream = (CDROutputStream) orb.create_output_stream();
        return lastOutputStream;
    }

    @Override
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        if (stream != null) {
            // dup gives the caller its own read position, so reading it does not consume the
            // cached value used by later calls.
            return (CDRInputStream) stream.dup();
        } else {
            org.omg.CORBA_2_3.portable.OutputStream out =
                            (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
            // With no cached stream, the fields are marshalled by real kind into a new stream, and
            // an input stream over those bytes is returned.
            TCUtility.marshalIn(out, TCUtility.getRealTypeCode(typeCode).kind().value(),
                                primitiveValue, complexValue);
            return out.create_input_stream();
        }
    }

    /**
     * Reads a value of the given type; values of streamed kinds are cached as an input stream.
     */
    @Override
    public void read_value(org.omg.CORBA.portable.InputStream s, org.omg.CORBA.TypeCode t) {
        typeCode = TypeCodeImpl.convertToNative(orb, t);
        // kind keeps the declared kind for the bounded string check below, while realKind chooses
        // the storage form and the marshalling rules.
        int kind = typeCode.kind().value();
        int realKind = TCUtility.getRealTypeCode(typeCode).kind().value();
        if (isStreamed[realKind]) {
            // It is a complex type (Principal, struct, union, enum, sequence, array, alias,
            // except)
            // It might be our internal stream
            if (s instanceof CDRInputStream
                && ((CDRInputStream) s).wasCreatedFrom(lastOutputStream)) { // reuse it directly
                // The stream came from this any's own create_output_stream, so it holds just this
                // value's encoding and the caller's stream object itself becomes the cache.
                stream = (CDRInputStream) s;
            } else {
                org.omg.CORBA_2_3.portable.OutputStream out =
                                (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
                // Otherwise the value is copied from s into a private stream under the TypeCode's
                // control, leaving s positioned after the value.
                typeCode.copy((org.omg.CORBA_2_3.portable.InputStream) s, out);
                stream = (CDRInputStream) out.create_input_stream();
            }
        } else {
            // Not cached as a stream
            Object[] realCV = {complexValue};
            long[] realPV = {0};
            TCUtility.unmarshalIn(s, realKind, realPV, realCV);
            primitiveValue = realPV[0];
            complexValue = realCV[0];
            stream = null;
            // extra check for bounded strings of
            // kinds _tk_string and _tk_wstring
            try {
                if (kind == org.omg.CORBA.TCKind._tk_string
                    || kind == org.omg.CORBA.TCKind._tk_wstring) {
                    // A length of 0 means an unbounded string; otherwise it is the bound, e.g. a
                    // string<5> TypeCode with a 6-character value throws MARSHAL.
                    int read_length = (int)typeCode.length();
                    if (read_length!=0 && ((String) complexValue).length() > read_length) {
                        throw new org.omg.CORBA.MARSHAL("erroneous bounded string - _tk_string | _tk_wstring",
                                                        1229125772,
                                                        CompletionStatus.COMPLETED_NO);
                    }
                }
            } catch (BadKind bd) {
                ORBRas.orbTrcLogger.exception(4104L, this, "read_value:682", bd);
                // BadKind from length() is logged and turned into MARSHAL, since read_value
                // declares no checked exceptions.
                throw new org.omg.CORBA.MARSHAL("(org.omg.CORBA.TypeCodePackage.BadKind)",
                                                1229125773,
                                                CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Writes the value, copying it from the cached stream if there is one.
     */
    @Override
    public void write_value(org.omg.CORBA.portable.OutputStream s) {
        if (stream != null) { // value is cached as a stream
            // The cached stream is dup'ed so this write does not move its read position, letting
            // the value be written any number of times.
            typeCode.copy((org.omg.CORBA_2_3.portable.InputStream) stream.dup(),
                          (org.omg.CORBA_2_3.portable.OutputStream) s);
        } else { // value is held in the fields
            // Otherwise the fields are marshalled by real kind, the same path create_input_stream
            // uses.
            TCUtility.marshalIn(s, TCUtility.getRealTypeCode(typeCode).kind().value(),
                                primitiveValue, complexValue);
        }
    }

    @Override
    public void insert_Streamable(org.omg.CORBA.portable.Streamable s) {
        typeCode = TypeCodeImpl.convertToNative(orb, s._type());
        // The value is held in complexValue and written out through the TypeCode, so any stream
        // cached by an earlier read_value is cleared, as every insert does.
        complexValue = s;
        stream = null;
    }

    @Override
    public void insert_short(short s) {
        // Each primitive insert sets the matching primitive TypeCode, stores the value in
        // primitiveValue and drops any cached stream; complexValue is left as it was.
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_short);
        primitiveValue = s;
        stream = null;
    }

    @Override
    public short extract_short() {
        // Each primitive extract requires a TypeCode equal to the primitive one; any other
        // TypeCode gets BAD_OPERATION.
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_short))) {
            return (short) primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting short", 1229123969,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_long(int I) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_long);
        primitiveValue = I;
        stream = null;
    }

    @Override
    public int extract_long() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_long))) {
            return (int) primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting long", 1229123970,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_ushort(short s) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ushort);
        primitiveValue = s;
        stream = null;
    }

    @Override
    public short extract_ushort() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ushort))) {
            // Returned as the Java short with the same 16 bits, so values above 32767 come back
            // negative, e.g. 40000 as -25536.
            return (short) primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting ushort", 1229123971,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_ulong(int I) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong);
        primitiveValue = I;
        stream = null;
    }

    @Override
    public int extract_ulong() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong))) {
            // Returned as the Java int with the same 32 bits, so values above 2147483647 come back
            // negative, e.g. 3000000000 as -1294967296.
            return (int) primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting ulong", 1229123972,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_float(float f) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_float);
        // Stored as the raw IEEE bits so the float fits the long field and writeExternal can write
        // it with writeInt.
        primitiveValue = Float.floatToIntBits(f);
        stream = null;
    }

    @Override
    public float extract_float() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_float))) {
            return Float.intBitsToFloat((int) primitiveValue);
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting float", 1229123973,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_double(double d) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_double);
        // Stored as raw bits, so extract_double rebuilds the identical double with
        // longBitsToDouble.
        primitiveValue = Double.doubleToLongBits(d);
        stream = null;
    }

    @Override
    public double extract_double() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_double))) {
            return Double.longBitsToDouble(primitiveValue);
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting double", 1229123974,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_longlong(long l) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong);
        primitiveValue = l;
        stream = null;
    }

    @Override
    public long extract_longlong() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong))) {
            return primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting longlong", 1229123975,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_ulonglong(long l) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulonglong);
        primitiveValue = l;
        stream = null;
    }

    @Override
    public long extract_ulonglong() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulonglong))) {
            return primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting ulonglong", 1229123976,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_boolean(boolean b) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean);
        // Stored as 1 or 0, while extract_boolean treats any nonzero value as true.
        primitiveValue = b ? 1 : 0;
        stream = null;
    }

    @Override
    public boolean extract_boolean() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean))) {
            return primitiveValue != 0;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting boolean", 1229123977,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_char(char c) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_char);
        primitiveValue = c;
        stream = null;
    }

    @Override
    public char extract_char() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_char))) {
            return (char) primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting char", 1229123978,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_wchar(char c) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_wchar);
        primitiveValue = c;
        stream = null;
    }

    @Override
    public char extract_wchar() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_wchar))) {
            return (char) primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting wchar", 1229123980,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_octet(byte b) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_octet);
        // The byte is sign-extended, e.g. (byte) 0xFF is stored as -1 and cast back to the same
        // byte.
        primitiveValue = b;
        stream = null;
    }

    @Override
    public byte extract_octet() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_octet))) {
            return (byte) primitiveValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting octet", 1229123979,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_string(String s) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_string);
        // Strings live in complexValue; primitiveValue keeps whatever it held before.
        complexValue = s;
        stream = null;
    }

    @Override
    public String extract_string() {
        // Checks only the kind, so a bounded string TypeCode set through read_value or type(t) is
        // accepted too, unlike the primitive extractors, which require an equal TypeCode.
        if (typeCode.kind() == org.omg.CORBA.TCKind.tk_string) {
            return (String) complexValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting string", 1229123981,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_wstring(String ws) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_wstring);
        complexValue = ws;
        stream = null;
    }

    @Override
    public String extract_wstring() {
        if (typeCode.kind() == org.omg.CORBA.TCKind.tk_wstring) {
            return (String) complexValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting wstring", 1229123982,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_any(org.omg.CORBA.Any a) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_any);
        // The inserted any is held by reference, so later changes to it are seen through this any.
        complexValue = a;
        stream = null;
    }

    @Override
    public org.omg.CORBA.Any extract_any() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_any))) {
            return (org.omg.CORBA.Any) complexValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting any", 1229123983,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_Object(org.omg.CORBA.Object o) {

        // Cannot insert local objects into an Any
        if (o != null && o instanceof LocalObject) {
            throw new org.omg.CORBA.BAD_PARAM("LocalObjects cannot be passed to insert_Object",
                                              1229124138,
                                              CompletionStatus.COMPLETED_NO);
        }

        // A null reference gets the generic tk_objref TypeCode; otherwise ValueUtility derives a
        // TypeCode from the object.
        if (o == null) {
            typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_objref);
        } else {
            org.omg.CORBA.TypeCode myTC = ValueUtility.getTypeCode(orb, o);
            typeCode = TypeCodeImpl.convertToNative(orb, myTC);
        }
        complexValue = o;
        stream = null;
    }

    @Override
    public void insert_Object(org.omg.CORBA.Object o, org.omg.CORBA.TypeCode t) {

        // Cannot insert local objects into an Any
        if (o != null && o instanceof LocalObject) {
            throw new org.omg.CORBA.BAD_PARAM("LocalObjects cannot be passed to insert_Object",
                                              1229124138,
                                              CompletionStatus.COMPLETED_NO);
        }

        try {
            // Accepted when t has the generic Object repository id or the object reports that it
            // is a t; with any other id a null o fails inside _is_a.
            if (t.id().equals("IDL:omg.org/CORBA/Object:1.0") == true || o._is_a(t.id()) == true) {
                typeCode = TypeCodeImpl.convertToNative(orb, t);
                complexValue = o;
                stream = null;
            } else {
                throw new org.omg.CORBA.BAD_OPERATION("inserting Object (1)", 1229123984,
                                                      CompletionStatus.COMPLETED_NO);
            }
        } catch (Exception ex) {
            // Every exception raised in the try, including the BAD_OPERATION (1) just above, a
            // BadKind from id() and a failure on a null o, ends here and is rethrown as
            // BAD_OPERATION (2).
            ORBRas.orbTrcLogger.exception(4104L, this, "insert_Object:1103", ex);
            throw new org.omg.CORBA.BAD_OPERATION("inserting Object (2)", 1229123985,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public org.omg.CORBA.Object extract_Object() {
        org.omg.CORBA.Object result = null;
        try {
            // A complexValue that is not an org.omg.CORBA.Object fails this cast and is reported
            // as BAD_OPERATION (2) by the catch below.
            result = (org.omg.CORBA.Object) complexValue;
            // With the generic Object id the reference is returned without calling _is_a, so a
            // stored null comes back as null; with any other id a null reference fails and is
            // reported.
            if (typeCode.id().equals("IDL:omg.org/CORBA/Object:1.0") == true
                || result._is_a(typeCode.id()) == true) {
                return result;
            } else {
                throw new org.omg.CORBA.BAD_OPERATION("extracting Object (1)", 1229123986,
                                                      CompletionStatus.COMPLETED_NO);
            }
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "extract_Object:1131", ex);
            throw new org.omg.CORBA.BAD_OPERATION("extracting Object (2)", 1229123987,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_TypeCode(org.omg.CORBA.TypeCode t) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_TypeCode);
        // The TypeCode passed in is the value itself, while the any's own TypeCode is the
        // primitive tk_TypeCode.
        complexValue = t;
        stream = null;
    }

    @Override
    public org.omg.CORBA.TypeCode extract_TypeCode() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_TypeCode))) {
            return (org.omg.CORBA.TypeCode) complexValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting TypeCode", 1229123988,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_Principal(org.omg.CORBA.Principal p) {
        typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_Principal);
        // Stored in complexValue, and with the stream cleared, write_value marshals it through
        // marshalIn.
        complexValue = p;
        stream = null;
    }

    @Override
    public org.omg.CORBA.Principal extract_Principal() {
        if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_Principal))) {
            return (org.omg.CORBA.Principal) complexValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting Principal", 1229123989,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public java.io.Serializable extract_Value() throws org.omg.CORBA.BAD_OPERATION {
        // Checks the real kind from TCUtility.getRealTypeCode, unlike the primitive extractors,
        // which compare the whole TypeCode.
        int realKind = TCUtility.getRealTypeCode(typeCode).kind().value();
        if (realKind == org.omg.CORBA.TCKind._tk_value || realKind == org.omg.CORBA.TCKind._tk_value_box
            || realKind == org.omg.CORBA.TCKind._tk_abstract_interface) {
            // Under an abstract interface TypeCode the any may hold an object reference or a
            // value, and only the value case can be extracted here.
            if (realKind == org.omg.CORBA.TCKind._tk_abstract_interface
                && (complexValue instanceof org.omg.CORBA.Object)) {
                throw new org.omg.CORBA.BAD_OPERATION("extracting Value (2)", 1229123990,
                                                      CompletionStatus.COMPLETED_NO);
            }
            return (java.io.Serializable) complexValue;
        } else {
            throw new org.omg.CORBA.BAD_OPERATION("extracting Value (1)", 1229123990,
                                                  CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void insert_Value(java.io.Serializable value) {
        complexValue = value;
        stream = null;
        // A null value gets the bare tk_value TypeCode; otherwise ValueUtility derives the
        // TypeCode from the value.
        if (value == null) {
            typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_value);
        } else {
            org.omg.CORBA.TypeCode myTC = ValueUtility.getTypeCode(orb, value);
            typeCode = TypeCodeImpl.convertToNative(orb, myTC);
        }
    }

    @Override
    public void insert_Value(java.io.Serializable value, org.omg.CORBA.TypeCode t) throws org.omg.CORBA.MARSHAL {
        // The caller's TypeCode is used as given, only converted to native form, with no check
        // against the value.
        complexValue = value;
        stream = null;
        typeCode = TypeCodeImpl.convertToNative(orb, t);
    }
}
