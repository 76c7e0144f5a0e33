/*
 * Base for DynAny values of the value and value-box kinds: it keeps a null flag and turns a DynAny
 * tree back into a Java object for to_any. getAsSerializable walks the tree recursively and builds
 * each node by reflection. getClassFromTypeCode maps each node's TypeCode to the Java class that
 * reflection needs, and isPrimitiveType decides how boxes and classes are chosen. to_any marshals
 * the rebuilt object through a stream into a fresh Any. Every reflective or DynAny failure is
 * caught and leaves the affected result null rather than throwing.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynArray;
import org.omg.DynamicAny.DynEnum;
import org.omg.DynamicAny.DynFixed;
import org.omg.DynamicAny.DynSequence;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.DynValue;
import org.omg.DynamicAny.DynValueBox;
import org.omg.DynamicAny.DynValueCommon;
import org.omg.DynamicAny.NameDynAnyPair;

public abstract class DynValueCommonImpl
  extends com.ibm.rmi.corba.DynamicAny.ConstructedDynAnyImpl
  implements DynValueCommon
{
  /**
   * Starts true, so a new instance reports is_null until set_to_value or a subclass calls
   * setValid.
   */
  private boolean _isNullValue = true;

  public DynValueCommonImpl(org.omg.CORBA.ORB orb, TypeCode typeCode)
  {
    super(orb, typeCode);
  }

  public final boolean is_null()
  {
    return this._isNullValue;
  }

  public void set_to_null()
  {
    // Only a non-null value owns components, so a null value skips the teardown entirely.
    if (!is_null())
    {
      // Each child is destroyed before the list is dropped, because once the reference is nulled
      // the children could no longer be reached to release them.
      for (int i = 0; i < this._componentCount; i++) {
        ((DynAny)this._components.get(i)).destroy();
      }
      this._components.clear();
      this._components = null;
      this._componentCount = 0;
      this._isNullValue = true;
      // An index of -1 means there is no current component, matching a value with zero members.
      this._index = -1;
    }
  }

  public void set_to_value() {
    // Members are built first and only then is the value marked non-null, so is_null stays true if
    // initialiseMembers throws.
    if (is_null()) {
      initialiseMembers();
      setValid();
    }
  }

  protected void setValid() {
    this._isNullValue = false;
  }

  /**
   * Recursively converts a DynAny into the Java object its TypeCode maps to, and uses
   * getClassFromTypeCode to find the target classes. It returns null for a null value or box, for
   * kinds the switch does not list, and whenever a catch clause swallows a failure.
   */
  Serializable getAsSerializable(DynAny dynAny)
  {
    Serializable result = null;
    TypeCode typeCode = dynAny.type();
    try {
      switch (typeCode.kind().value()) {
      case TCKind._tk_short:
        result = new Short(dynAny.get_short());
        break;
      case TCKind._tk_ushort:
        // Unsigned kinds keep their bits in the signed wrapper of the same width: a ulong of
        // 4294967295 comes back from get_ulong as -1 and is boxed as Integer(-1).
        result = new Short(dynAny.get_ushort());
        break;
      case TCKind._tk_long:
        result = new Integer(dynAny.get_long());
        break;
      case TCKind._tk_ulong:
        result = new Integer(dynAny.get_ulong());
        break;
      case TCKind._tk_longlong:
        result = new Long(dynAny.get_longlong());
        break;
      case TCKind._tk_ulonglong:
        result = new Long(dynAny.get_ulonglong());
        break;
      case TCKind._tk_float:
        result = new Float(dynAny.get_float());
        break;
      case TCKind._tk_double:
        result = new Double(dynAny.get_double());
        break;
      case TCKind._tk_char:
        result = new Character(dynAny.get_char());
        break;
      case TCKind._tk_wchar:
        result = new Character(dynAny.get_wchar());
        break;
      case TCKind._tk_boolean:
        result = dynAny.get_boolean();
        break;
      case TCKind._tk_octet:
        result = new Byte(dynAny.get_octet());
        break;
      case TCKind._tk_string:
        result = dynAny.get_string();
        break;
      case TCKind._tk_wstring:
        result = dynAny.get_wstring();
        break;
      case TCKind._tk_any:
        result = dynAny.get_any();
        break;
      case TCKind._tk_TypeCode:
        result = dynAny.get_typecode();
        break;
      case TCKind._tk_fixed:
        // The fixed value's string form is parsed, so scale and digits are kept exactly.
        result = new BigDecimal(((DynFixed)dynAny).get_value());
        break;
      case TCKind._tk_value:
        if (((DynValue)dynAny).is_null())
          result = null;
        else {
          try {
            // The value factory registered for the repository id supplies the instance. It reads
            // from an input stream made from a new, empty output stream, and the members are then
            // filled in by reflection.
            Serializable value = ((com.ibm.rmi.corba.ORB)this._orb).lookup_value_factory(typeCode.id()).read_value((InputStream)this._orb.create_output_stream().create_input_stream());

            Class javaClass = getClassFromTypeCode(typeCode);

            NameDynAnyPair[] members = ((DynValue)dynAny).get_members_as_dyn_any();
            for (int i = 0; i < members.length; i++)
            {
              // Members are converted depth-first, so nested values are complete before they are
              // stored in this one.
              Serializable memberValue = getAsSerializable(members[i].value);

              // Member ids are field names declared on this class or on a base value class; state
              // fields need not be public. Field.set unwraps wrapper values into primitive fields.
              Field field = getStateField(javaClass, members[i].id);
              field.set(value, memberValue);
            }

            result = value;
          }
          catch (BadKind e)
          {
          }
          catch (NoSuchFieldException e)
          {
          }
          catch (IllegalAccessException e)
          {
          }
        }
        break;
      case TCKind._tk_enum:
        try {
          Class javaClass = getClassFromTypeCode(typeCode);

          // Enum classes are expected to offer a static from_int(int). The DynEnum ordinal is
          // passed to it and it returns the matching constant.
          Method method = javaClass.getDeclaredMethod("from_int", new Class[] { Integer.TYPE });
          result = (Serializable)method.invoke(null, new Object[] { new Integer(((DynEnum)dynAny).get_as_ulong()) });
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        break;
      case TCKind._tk_struct:
      case TCKind._tk_except:
        try {
          Class javaClass = getClassFromTypeCode(typeCode);

          // The instance is returned only once all its fields are set, as for value types.
          Serializable value = (Serializable)javaClass.newInstance();

          NameDynAnyPair[] members = ((DynStruct)dynAny).get_members_as_dyn_any();
          for (int i = 0; i < members.length; i++)
          {
            Serializable memberValue = getAsSerializable(members[i].value);

            // Unlike getStateField, this looks only at the class itself and does not call
            // setAccessible, so the field must be reachable as declared.
            Field field = javaClass.getDeclaredField(members[i].id);
            field.set(value, memberValue);
          }
          result = value;
        }
        catch (InstantiationException e)
        {
        }
        catch (NoSuchFieldException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        break;
      case TCKind._tk_union:
        try {
          Class javaClass = getClassFromTypeCode(typeCode);

          // A union with no active member is returned as freshly constructed, with no
          // discriminator set.
          result = (Serializable)javaClass.newInstance();

          if (!((DynUnion)dynAny).has_no_active_member()) {
            String memberName = ((DynUnion)dynAny).member_name();

            // The modifier method is named after the active member, and its parameter type comes
            // from that member's TypeCode. A long member, for example, needs a method taking int.
            Method method = javaClass.getDeclaredMethod(memberName, new Class[] { getClassFromTypeCode(((DynUnion)dynAny).member().type()) });

            method.invoke(result, new Object[] { getAsSerializable(((DynUnion)dynAny).member()) });
          }
        }
        catch (InstantiationException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        break;
      case TCKind._tk_array:
      case TCKind._tk_sequence:
        try {
          Class elementClass = getClassFromTypeCode(typeCode.content_type());

          DynAny[] elements = null;

          if (typeCode.kind().value() == TCKind._tk_sequence) {
            elements = ((DynSequence)dynAny).get_elements_as_dyn_any();
          }
          else {
            elements = ((DynArray)dynAny).get_elements_as_dyn_any();
          }

          int length = elements.length;
          // The element class comes from the content TypeCode. Array.set unwraps wrappers into
          // primitive slots, so sequence<short> becomes a short[] filled from Short objects.
          Object array = Array.newInstance(elementClass, length);

          for (int j = 0; j < length; j++) {
            Array.set(array, j, getAsSerializable(elements[j]));
          }

          result = (Serializable)array;
        }
        catch (BadKind e)
        {
        }
        break;
      case TCKind._tk_value_box:
        if (((DynValueBox)dynAny).is_null())
          result = null;
        else
          try
          {
            // Primitive contents need the box class built around them. For a boxed long, the box's
            // constructor taking int receives the converted Integer.
            if (isPrimitiveType(typeCode.content_type()))
            {
              Serializable value = getAsSerializable(((DynValueBox)dynAny).get_boxed_value_as_dyn_any());

              Class javaClass = getClassFromTypeCode(typeCode);

              Constructor constructor = javaClass.getConstructor(new Class[] { getClassFromTypeCode(typeCode.content_type()) });

              result = (Serializable)constructor.newInstance(new Object[] { value });
            }
            else {
              // A non-primitive content is returned as the boxed object itself, with no wrapper
              // class around it.
              result = getAsSerializable(((DynValueBox)dynAny).get_boxed_value_as_dyn_any());
            }
          }
          catch (BadKind e)
          {
          }
          catch (NoSuchMethodException e)
          {
          }
          catch (InstantiationException e)
          {
          }
          catch (InvocationTargetException e)
          {
          }
          catch (IllegalAccessException e)
          {
          }
        break;
      default:
        break;
      }
    } catch (TypeMismatch e) {
    }
    catch (InvalidValue e) {
    }
    return result;
  }

  /**
   * Finds a value's state field on its class or a superclass, and makes it settable.
   */
  private static Field getStateField(Class valueClass, String fieldName) throws NoSuchFieldException
  {
    // The first declaration found wins, so a subclass field hides a base-class field of the same
    // name. The walk stops when getSuperclass returns null above Object.
    for (Class javaClass = valueClass; javaClass != null; javaClass = javaClass.getSuperclass()) {
      try {
        Field field = javaClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(fieldName);
  }

  /**
   * Returns null for kinds the switch does not list, for a class that cannot be loaded, and for a
   * TypeCode that rejects content_type, length or id.
   */
  Class getClassFromTypeCode(TypeCode typeCode)
  {
    Class javaClass = null;
    try {
      switch (typeCode.kind().value()) {
      // Signed and unsigned kinds share one primitive class, matching the wrappers chosen in
      // getAsSerializable.
      case TCKind._tk_short:
      case TCKind._tk_ushort:
        javaClass = Short.TYPE;
        break;
      case TCKind._tk_long:
      case TCKind._tk_ulong:
        javaClass = Integer.TYPE;
        break;
      case TCKind._tk_longlong:
      case TCKind._tk_ulonglong:
        javaClass = Long.TYPE;
        break;
      case TCKind._tk_float:
        javaClass = Float.TYPE;
        break;
      case TCKind._tk_double:
        javaClass = Double.TYPE;
        break;
      case TCKind._tk_char:
      case TCKind._tk_wchar:
        javaClass = Character.TYPE;
        break;
      case TCKind._tk_boolean:
        javaClass = Boolean.TYPE;
        break;
      case TCKind._tk_octet:
        javaClass = Byte.TYPE;
        break;
      case TCKind._tk_string:
      case TCKind._tk_wstring:
        javaClass = Class.forName("java.lang.String");
        break;
      case TCKind._tk_fixed:
        javaClass = Class.forName("java.math.BigDecimal");
        break;
      case TCKind._tk_any:
        javaClass = Class.forName("org.omg.CORBA.Any");
        break;
      case TCKind._tk_TypeCode:
        javaClass = Class.forName("org.omg.CORBA.TypeCode");
        break;
      case TCKind._tk_value:
        javaClass = RepositoryId.get(typeCode.id()).getClassFromType();
        break;
      case TCKind._tk_value_box:
        // This mirrors getAsSerializable. A primitive box maps to its own generated class, while
        // any other box maps to the class of its content.
        if (isPrimitiveType(typeCode.content_type()))
          javaClass = RepositoryId.get(typeCode.id()).getClassFromType();
        else {
          javaClass = RepositoryId.get(typeCode.content_type().id()).getClassFromType();
        }
        break;
      case TCKind._tk_array:
      case TCKind._tk_sequence:
        TypeCode contentType = typeCode.content_type();

        int length = typeCode.length();

        // An array of the declared length (a sequence's bound) is allocated only to obtain its
        // runtime class, since sequences map to arrays and have no repository id. Nested arrays
        // recurse through the content type.
        javaClass = Array.newInstance(getClassFromTypeCode(contentType), length).getClass();
        break;
      case TCKind._tk_struct:
      case TCKind._tk_union:
      case TCKind._tk_enum:
      case TCKind._tk_except:
        // These kinds load the class named by the repository id, whereas value kinds ask
        // RepositoryId for the class directly.
        javaClass = Class.forName(RepositoryId.get(typeCode.id()).getClassName());
        break;
      default:
        break;
      }
    } catch (ClassNotFoundException e) {
    }
    catch (BadKind e)
    {
    }
    return javaClass;
  }

  /**
   * True for the twelve numeric, char, boolean and octet kinds that map to Java primitives.
   * Strings, any, TypeCode and fixed all give false.
   */
  boolean isPrimitiveType(TypeCode typeCode) {
    boolean primitive = false;
    switch (typeCode.kind().value()) {
    case TCKind._tk_short:
    case TCKind._tk_long:
    case TCKind._tk_longlong:
    case TCKind._tk_ushort:
    case TCKind._tk_ulong:
    case TCKind._tk_ulonglong:
    case TCKind._tk_float:
    case TCKind._tk_double:
    case TCKind._tk_boolean:
    case TCKind._tk_char:
    case TCKind._tk_octet:
    case TCKind._tk_wchar:
      primitive = true;
      break;
    default:
      break;
    }
    return primitive;
  }

  @Override
  public Any to_any()
  {
    // Rejects the call before any stream work if the value is not in a valid state.
    checkValid("DynValueCommonImpl.to_any()");

    Any any = this._orb.create_any();

    // The type is set first, so the Any carries this TypeCode even if marshalling fails and the
    // Any is returned unfilled.
    any.type(this._typeCode);
    try
    {
      // The whole tree is rebuilt as one Java object. It is then written with this TypeCode's
      // repository id and read back into the Any, so the Any holds marshalled data rather than the
      // DynAny itself.
      Serializable result = getAsSerializable(this);
      OutputStream out = any.create_output_stream();
      ((org.omg.CORBA_2_3.portable.OutputStream)out).write_value(result, this._typeCode.id());
      any.read_value(out.create_input_stream(), this._typeCode);
    }
    catch (BadKind e)
    {
    }

    return any;
  }
}
