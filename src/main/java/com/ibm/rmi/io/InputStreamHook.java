/*
 * Gives an ObjectInputStream subclass a readFields that works from a map of field values already
 * read, not from the standard stream machinery. readFields hands the reading to the concrete
 * IIOPInputStream subclass through readClassFields. It wraps the resulting HashMap in
 * HookGetFields, whose typed getters fall back to the caller's default for any absent name. A
 * static helper converts java.io.ObjectStreamField descriptors into this package's
 * ObjectStreamField, logging any failure except ThreadDeath and turning it into
 * NoSuchFieldException.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.util.HashMap;

public abstract class InputStreamHook extends ObjectInputStream {

    private static final String thisClassName = "com.ibm.rmi.io.InputStreamHook";

    /**
     * Field values read for the current object; fields missing from the map
     * report their caller-supplied default.
     **/
    private class HookGetFields extends GetField {        
        /**
         * Keyed by field name; values are boxed wrappers such as Boolean or Integer, or plain
         * objects, as returned by readClassFields.
         */
        private HashMap fields = null;

        HookGetFields(HashMap fields) {
            this.fields = fields;
        }

        public java.io.ObjectStreamClass getObjectStreamClass() { 
            // No class descriptor is kept with the map, so callers always get null here.
            return null;
        }
        
        public boolean defaulted(String name) throws IOException, IllegalArgumentException {
            // A field is defaulted when it was not present in the stream.
            return (! fields.containsKey(name));
        }

        public boolean get(String name, boolean val) throws IOException, IllegalArgumentException {
            if (defaulted(name)) return val;
            // A present value is cast to the wrapper for the requested type, so calling get(name,
            // 0) on a field stored as a Long throws ClassCastException rather than converting it.
            return ((Boolean) fields.get(name)).booleanValue();
        }

        public char get(String name, char val) throws IOException, IllegalArgumentException {
            if (defaulted(name)) return val;
            return ((Character) fields.get(name)).charValue();
        }

        public byte get(String name, byte val) throws IOException, IllegalArgumentException {
            if (defaulted(name)) return val;
            return ((Byte) fields.get(name)).byteValue();
        }

        public short get(String name, short val) throws IOException, IllegalArgumentException {
            if (defaulted(name)) return val;
            return ((Short) fields.get(name)).shortValue();
        }

        public int get(String name, int val) throws IOException, IllegalArgumentException {
            if (defaulted(name)) return val;
            return ((Integer) fields.get(name)).intValue();
        }

        public long get(String name, long val) throws IOException, IllegalArgumentException {
            if (defaulted(name)) return val;
            return ((Long) fields.get(name)).longValue();
        }

        public float get(String name, float val) throws IOException, IllegalArgumentException {
            if (defaulted(name)) return val;
            return ((Float) fields.get(name)).floatValue();
        }

        public double get(String name, double val) throws IOException, IllegalArgumentException {
            if (defaulted(name)) return val;
            return ((Double) fields.get(name)).doubleValue();
        }

        public Object get(String name, Object val) throws IOException, IllegalArgumentException {
            // A field stored with a null value is still a key in the map, so this returns null
            // rather than the default.
            if (defaulted(name)) return val;
            else return fields.get(name);
        }

        public String toString() {
            return fields.toString();
        }
    }

    /**
     * Default constructor of InputStreamHook.
     **/
    public InputStreamHook() throws IOException {
        super();
    }

    /**
     * Read the persistent fields of the current object and hold them 
     * in a Map under /this/ ObjectInputStream instance.
     * @see java.io.ObjectInputStream#readFields()
     * @see java.io.ObjectInputStream.GetField
     */
    public ObjectInputStream.GetField readFields()
        throws IOException, ClassNotFoundException, NotActiveException {
        // Works only when the runtime object is an IIOPInputStream; any other subclass fails here
        // with ClassCastException.
        HashMap fields = ((IIOPInputStream) this).readClassFields();
        return new HookGetFields(fields);
    }

    /* 
     * Translate an array of java.io.ObjectStreamField descriptors
     * into this package's ObjectStreamField descriptors.
     * @param fields array of java.io.ObjectStreamField to translate
     * @param isAlwaysNonPrimitive passed on to each translated field
     * @returns array of translated fields
     *
     **/
    static Object[] translateFields(Object[] fields, boolean isAlwaysNonPrimitive)
        throws NoSuchFieldException {

        try {
              // This cast throws ClassCastException unless the argument really is a
              // java.io.ObjectStreamField array; that, like a null argument, ends in the catch
              // below as NoSuchFieldException. An empty array yields an empty result.
              java.io.ObjectStreamField[] inFields = (java.io.ObjectStreamField[]) fields;
              Object[] translatedFields = new ObjectStreamField[inFields.length];
  
  
              for (int i=0; i < inFields.length; i++) {
                 translatedFields[i] = 
                     new ObjectStreamField(inFields[i].getName(), inFields[i].getType(), isAlwaysNonPrimitive);          
            }

            return translatedFields;
       } catch (ThreadDeath td) {
           // ThreadDeath is rethrown unchanged so that stopping the thread is not swallowed by the
           // catch-all below.
           throw td;
       } catch (Throwable t) {
            if (t instanceof Exception) {
                ORBRas.orbTrcLogger.exception(4104L, thisClassName,
                        "translateFields:206", (Exception) t);
            } else {
                ORBRas.orbTrcLogger.trace(4104L, thisClassName, "translateFields:214",
                        t.toString(), t);
            }
            
            // Callers receive only a bare NoSuchFieldException; the original throwable appears
            // just in the trace log written above.
            throw new NoSuchFieldException();
       }
    }
}
