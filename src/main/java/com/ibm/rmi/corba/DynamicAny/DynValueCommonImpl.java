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
   * A new instance starts as a null value; set_to_value or setValid clears this flag.
   */
  private boolean _isNullValue = true;

  public DynValueCommonImpl(org.omg.CORBA.ORB paramORB, TypeCode paramTypeCode)
  {
    super(paramORB, paramTypeCode);
  }

  public final boolean is_null()
  {
    return this._isNullValue;
  }

  /**
   * Does nothing when already null. Otherwise every component is destroyed before the list is
   * dropped, so no child DynAny stays alive after its owner has become null.
   */
  public void set_to_null()
  {
    if (!is_null())
    {
      for (int i = 0; i < this._componentCount; i++) {
        ((DynAny)this._components.get(i)).destroy();
      }
      this._components.clear();
      this._components = null;
      this._componentCount = 0;
      this._isNullValue = true;
      // An index of -1 means no current component while the value is null.
      this._index = -1;
    }
  }

  /**
   * initialiseMembers runs before the flag is cleared. A value that is already non-null keeps its
   * current members.
   */
  public void set_to_value() {
    if (is_null()) {
      initialiseMembers();
      setValid();
    }
  }

  protected void setValid() {
    this._isNullValue = false;
  }

  /**
   * Builds the Java object for a DynAny by recursing through its members. It returns null for a
   * null value or value box and for kinds not listed. It also returns null when any of the caught
   * exceptions occurs.
   */
  Serializable getAsSerializable(DynAny paramDynAny)
  {
    Serializable localSerializable = null;
    TypeCode localTypeCode = paramDynAny.type();
    try {
      switch (localTypeCode.kind().value()) {
      case 2:
        localSerializable = new Short(paramDynAny.get_short());
        break;
      // Unsigned kinds keep the signed Java type their getter returns, so the bits are kept
      // unchanged. For example, a ushort of 65535 becomes Short -1.
      case 4:
        localSerializable = new Short(paramDynAny.get_ushort());
        break;
      case 3:
        localSerializable = new Integer(paramDynAny.get_long());
        break;
      case 5:
        localSerializable = new Integer(paramDynAny.get_ulong());
        break;
      case 23:
        localSerializable = new Long(paramDynAny.get_longlong());
        break;
      case 24:
        localSerializable = new Long(paramDynAny.get_ulonglong());
        break;
      case 6:
        localSerializable = new Float(paramDynAny.get_float());
        break;
      case 7:
        localSerializable = new Double(paramDynAny.get_double());
        break;
      case 9:
        localSerializable = new Character(paramDynAny.get_char());
        break;
      case 26:
        localSerializable = new Character(paramDynAny.get_wchar());
        break;
      case 8:
        localSerializable = paramDynAny.get_boolean();
        break;
      case 10:
        localSerializable = new Byte(paramDynAny.get_octet());
        break;
      case 18:
        localSerializable = paramDynAny.get_string();
        break;
      case 27:
        localSerializable = paramDynAny.get_wstring();
        break;
      case 11:
        localSerializable = paramDynAny.get_any();
        break;
      case 12:
        localSerializable = paramDynAny.get_typecode();
        break;
      case 28:
        localSerializable = new BigDecimal(((DynFixed)paramDynAny).get_value());
        break;
      case 29:
        if (((DynValue)paramDynAny).is_null())
          localSerializable = null;
        else {
          try {
            // The factory reads from an input stream made from a new, empty output stream. The
            // fields are then filled in by reflection from the members below.
            Serializable localSerializable1 = ((com.ibm.rmi.corba.ORB)this._orb).lookup_value_factory(localTypeCode.id()).read_value((InputStream)this._orb.create_output_stream().create_input_stream());

            Class localClass = getClassFromTypeCode(localTypeCode);

            NameDynAnyPair[] arrayOfNameDynAnyPair = ((DynValue)paramDynAny).get_members_as_dyn_any();
            for (int i = 0; i < arrayOfNameDynAnyPair.length; i++)
            {
              Serializable localMemberValue = getAsSerializable(arrayOfNameDynAnyPair[i].value);

              // Member ids are field names declared on this class or on a base value class; state
              // fields need not be public. Field.set unwraps wrapper values into primitive fields.
              Field localField = getStateField(localClass, arrayOfNameDynAnyPair[i].id);
              localField.set(localSerializable1, localMemberValue);
            }

            localSerializable = localSerializable1;
          }
          catch (BadKind localBadKind1)
          {
          }
          catch (NoSuchFieldException localNoSuchFieldException)
          {
          }
          catch (IllegalAccessException localIllegalAccessException)
          {
          }
        }
        break;
      case 17:
        try {
          Class localClass = getClassFromTypeCode(localTypeCode);

          // from_int is static, so it is invoked with a null receiver.
          Method localMethod = localClass.getDeclaredMethod("from_int", new Class[] { Integer.TYPE });
          localSerializable = (Serializable)localMethod.invoke(null, new Object[] { new Integer(((DynEnum)paramDynAny).get_as_ulong()) });
        }
        catch (NoSuchMethodException localNoSuchMethodException)
        {
        }
        catch (InvocationTargetException localInvocationTargetException1)
        {
        }
        catch (IllegalAccessException localIllegalAccessException1)
        {
        }
        break;
      case 15:
      case 22:
        try {
          Class localClass = getClassFromTypeCode(localTypeCode);

          // The instance is returned only once all its fields are set, as for value types.
          Serializable localSerializable1 = (Serializable)localClass.newInstance();

          NameDynAnyPair[] arrayOfNameDynAnyPair = ((DynStruct)paramDynAny).get_members_as_dyn_any();
          for (int i = 0; i < arrayOfNameDynAnyPair.length; i++)
          {
            Serializable localMemberValue = getAsSerializable(arrayOfNameDynAnyPair[i].value);

            Field localField = localClass.getDeclaredField(arrayOfNameDynAnyPair[i].id);
            localField.set(localSerializable1, localMemberValue);
          }
          localSerializable = localSerializable1;
        }
        catch (InstantiationException localInstantiationException)
        {
        }
        catch (NoSuchFieldException localNoSuchFieldException)
        {
        }
        catch (IllegalAccessException localIllegalAccessException2)
        {
        }
        break;
      case 16:
        try {
          Class localClass = getClassFromTypeCode(localTypeCode);

          localSerializable = (Serializable)localClass.newInstance();

          // With no active member, a newly constructed default instance is returned.
          if (!((DynUnion)paramDynAny).has_no_active_member()) {
            String str = ((DynUnion)paramDynAny).member_name();

            // The setter is named after the active member and takes that member's Java type.
            Method localMethod = localClass.getDeclaredMethod(str, new Class[] { getClassFromTypeCode(((DynUnion)paramDynAny).member().type()) });

            localMethod.invoke(localSerializable, new Object[] { getAsSerializable(((DynUnion)paramDynAny).member()) });
          }
        }
        catch (InstantiationException localInstantiationException1)
        {
        }
        catch (NoSuchMethodException localNoSuchMethodException1)
        {
        }
        catch (IllegalAccessException localIllegalAccessException3)
        {
        }
        catch (InvocationTargetException localInvocationTargetException2)
        {
        }
        break;
      case 20:
      case 19:
        try {
          // The element class comes from the content type, so primitive kinds give primitive
          // arrays. Array.set unwraps each boxed element.
          Class localClass1 = getClassFromTypeCode(localTypeCode.content_type());

          DynAny[] arrayOfDynAny = null;

          if (localTypeCode.kind().value() == 19) {
            arrayOfDynAny = ((DynSequence)paramDynAny).get_elements_as_dyn_any();
          }
          else {
            arrayOfDynAny = ((DynArray)paramDynAny).get_elements_as_dyn_any();
          }

          int i = arrayOfDynAny.length;
          Object localObject = Array.newInstance(localClass1, i);

          for (int j = 0; j < i; j++) {
            Array.set(localObject, j, getAsSerializable(arrayOfDynAny[j]));
          }

          localSerializable = (Serializable)localObject;
        }
        catch (BadKind localBadKind2)
        {
        }
        break;
      case 30:
        if (((DynValueBox)paramDynAny).is_null())
          localSerializable = null;
        else
          try
          {
            // A primitive content type is wrapped with the box class's one-argument constructor.
            // Any other content is returned as itself, with no box object.
            if (isPrimitiveType(localTypeCode.content_type()))
            {
              Serializable localSerializable1 = getAsSerializable(((DynValueBox)paramDynAny).get_boxed_value_as_dyn_any());

              Class localClass = getClassFromTypeCode(localTypeCode);

              Constructor localConstructor = localClass.getConstructor(new Class[] { getClassFromTypeCode(localTypeCode.content_type()) });

              localSerializable = (Serializable)localConstructor.newInstance(new Object[] { localSerializable1 });
            }
            else {
              Serializable localSerializable1 = getAsSerializable(((DynValueBox)paramDynAny).get_boxed_value_as_dyn_any());

              localSerializable = localSerializable1;
            }
          }
          catch (BadKind localBadKind3)
          {
          }
          catch (NoSuchMethodException localNoSuchMethodException2)
          {
          }
          catch (InstantiationException localInstantiationException2)
          {
          }
          catch (InvocationTargetException localInvocationTargetException3)
          {
          }
          catch (IllegalAccessException localIllegalAccessException4)
          {
          }
        break;
      default:
        break;
      }
    } catch (TypeMismatch localTypeMismatch) {
    }
    catch (InvalidValue localInvalidValue) {
    }
    return localSerializable;
  }

  /**
   * Finds a value's state field on its class or a superclass, and makes it settable.
   */
  private static Field getStateField(Class paramClass, String paramString) throws NoSuchFieldException
  {
    for (Class localClass = paramClass; localClass != null; localClass = localClass.getSuperclass()) {
      try {
        Field localField = localClass.getDeclaredField(paramString);
        localField.setAccessible(true);
        return localField;
      } catch (NoSuchFieldException localNoSuchFieldException) {
      }
    }
    throw new NoSuchFieldException(paramString);
  }

  /**
   * Maps a TypeCode to the Java class used for it. It returns null for unlisted kinds, unknown
   * class names and BadKind.
   */
  Class getClassFromTypeCode(TypeCode paramTypeCode)
  {
    Class localClass = null;
    try {
      switch (paramTypeCode.kind().value()) {
      case 2:
      case 4:
        localClass = Short.TYPE;
        break;
      case 3:
      case 5:
        localClass = Integer.TYPE;
        break;
      case 23:
      case 24:
        localClass = Long.TYPE;
        break;
      case 6:
        localClass = Float.TYPE;
        break;
      case 7:
        localClass = Double.TYPE;
        break;
      case 9:
      case 26:
        localClass = Character.TYPE;
        break;
      case 8:
        localClass = Boolean.TYPE;
        break;
      case 10:
        localClass = Byte.TYPE;
        break;
      case 18:
      case 27:
        localClass = Class.forName("java.lang.String");
        break;
      case 28:
        localClass = Class.forName("java.math.BigDecimal");
        break;
      case 11:
        localClass = Class.forName("org.omg.CORBA.Any");
        break;
      case 12:
        localClass = Class.forName("org.omg.CORBA.TypeCode");
        break;
      case 29:
        // Value types resolve through the repository id's type lookup, not through Class.forName.
        localClass = RepositoryId.get(paramTypeCode.id()).getClassFromType();
        break;
      case 30:
        if (isPrimitiveType(paramTypeCode.content_type()))
          localClass = RepositoryId.get(paramTypeCode.id()).getClassFromType();
        else {
          localClass = RepositoryId.get(paramTypeCode.content_type().id()).getClassFromType();
        }
        break;
      case 20:
      case 19:
        TypeCode localTypeCode = paramTypeCode.content_type();

        int i = paramTypeCode.length();

        // An array of the declared length (a sequence's bound) is allocated only to obtain its
        // runtime class, since sequences map to arrays and have no repository id. Nested arrays
        // recurse through the content type.
        localClass = Array.newInstance(getClassFromTypeCode(localTypeCode), i).getClass();
        break;
      case 15:
      case 16:
      case 17:
      case 22:
        localClass = Class.forName(RepositoryId.get(paramTypeCode.id()).getClassName());
        break;
      default:
        break;
      }
    } catch (ClassNotFoundException localClassNotFoundException) {
    }
    catch (BadKind localBadKind)
    {
    }
    return localClass;
  }

  /**
   * True exactly for the kinds that getClassFromTypeCode maps to a Java primitive type; strings,
   * fixed, any and TypeCode are excluded.
   */
  boolean isPrimitiveType(TypeCode paramTypeCode) {
    boolean bool = false;
    switch (paramTypeCode.kind().value()) {
    case 2:
    case 3:
    case 23:
    case 4:
    case 5:
    case 24:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 26:
      bool = true;
      break;
    default:
      break;
    }
    return bool;
  }

  @Override
  public Any to_any()
  {
    // checkValid runs first, so no Any is built for an invalid DynAny.
    checkValid("DynValueCommonImpl.to_any()");

    Any localAny = this._orb.create_any();

    localAny.type(this._typeCode);
    try
    {
      Serializable localSerializable = getAsSerializable(this);
      OutputStream localOutputStream = localAny.create_output_stream();
      ((org.omg.CORBA_2_3.portable.OutputStream)localOutputStream).write_value(localSerializable, this._typeCode.id());
      // The value is written with the repository id and read back into the Any under the same
      // TypeCode, which sets the Any's contents.
      localAny.read_value(localOutputStream.create_input_stream(), this._typeCode);
    }
    catch (BadKind localBadKind)
    {
    }

    return localAny;
  }
}
