/*
 * Turns objects into bytes on an ITransactionStream and back, using reflection over fields that
 * carry IgnitionSerializeIndexAnnotation. Both serializeClass and deserializeClass sort the
 * declared fields by the annotation's index, so the byte layout follows index order and the reader
 * must see the same annotated fields as the writer. Arrays and lists are written as an int count
 * followed by their elements; other values go through writePropertyValue and readPropertyValue,
 * which switch on the annotation's type. Nested Class and Interface values are serialized into a
 * separate stream resolved from the Container and embedded behind a length prefix. On read,
 * readLength caps every prefix at the bytes that remain.
 */
package com.dorderix.stream;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ISerializer;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class IgnitionSerializer implements ISerializer {

    private static final String LOG_TAG = "IgnitionSerializer";

    /**
     * Orders fields by ascending annotation index, giving unannotated fields -1 so they sort
     * first; they are skipped later anyway. Fields with equal indices compare as equal, and
     * Arrays.sort keeps them in getDeclaredFields order, which the JVM does not specify, so
     * indices should be distinct.
     */
    private final Comparator<Field> Comparator = new Comparator<Field>() {
        @Override
        public int compare(Field o1, Field o2) {
            IgnitionSerializeIndexAnnotation index1 = o1.getAnnotation(IgnitionSerializeIndexAnnotation.class);
            IgnitionSerializeIndexAnnotation index2 = o2.getAnnotation(IgnitionSerializeIndexAnnotation.class);

            return (index1 == null ? -1 : index1.index()) - (index2 == null ? -1 : index2.index());
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> ITransactionStream serializeClass(T classInstance, ITransactionStream stream) {
        if (classInstance == null || stream == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        // getDeclaredFields returns only the runtime class's own fields, so annotated fields
        // inherited from a superclass are neither written nor read.
        Field[] fields = classInstance.getClass().getDeclaredFields();

        // Sorting here and in deserializeClass with the same comparator is what makes the write
        // order match the read order.
        Arrays.sort(fields, Comparator);

        for (Field field : fields) {
            IgnitionSerializeIndexAnnotation ignitionSerializeIndexAnnotation = field.getAnnotation(IgnitionSerializeIndexAnnotation.class);

            if (ignitionSerializeIndexAnnotation != null) {
                IgnitionSerializeType ignitionSerializeType = ignitionSerializeIndexAnnotation.type();

                Class<?> fieldClazz = field.getType();

                try {
                    // Lets private annotated fields be read; without it field.get throws
                    // IllegalAccessException, which the catch below swallows, and the field is
                    // silently dropped.
                    field.setAccessible(true);

                    if (fieldClazz.isArray()) {
                        Object obj = field.get(classInstance);

                        // A null array is written as count 0, so it reads back as an empty array
                        // or a zero-length byte[], not as null.
                        if (obj == null) {
                            stream.appendInt(0);
                        } else {
                            // A byte[] is written raw after its length, and deserializeClass reads
                            // it back with a single readBytes.
                            if (fieldClazz.getComponentType() == byte.class) {
                                stream.appendInt(Array.getLength(obj));
                                stream.appendBytes((byte[]) obj);
                            } else {
                                Object[] objects;

                                // Primitive arrays cannot be cast to Object[], so each element is
                                // boxed with Array.get; writePropertyValue then unboxes it by the
                                // annotation type. For example, an int[] {7, 9} with type Int
                                // becomes count 2 followed by two 4-byte ints.
                                if (fieldClazz.getComponentType().isPrimitive()) {
                                    int length = Array.getLength(obj);
                                    objects = new Object[length];

                                    for (int i = 0; i < length; i++) {
                                        objects[i] = Array.get(obj, i);
                                    }
                                } else {
                                    objects = (Object[]) obj;
                                }

                                serializeArray(objects, ignitionSerializeType, stream);
                            }
                        }
                    } else if (List.class.isAssignableFrom(fieldClazz)) {
                        // Lists use the same count-then-elements layout as arrays; the element
                        // class is not written, so the reader relies on the annotation's
                        // actualType.
                        serializeList((List<?>) field.get(classInstance), ignitionSerializeType, stream);
                    } else {
                        writePropertyValue(ignitionSerializeType, field.get(classInstance), stream);
                    }

                } catch (IllegalArgumentException | IllegalAccessException ex) {
                    // Purposely ignored.
                }
            }
        }

        // The same stream is returned, with the fields appended after whatever it already held.
        return stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void serializeArray(T[] array, IgnitionSerializeType ignitionSerializeType, ITransactionStream stream) {
        if (stream == null || ignitionSerializeType == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        // A null array writes count 0 and no elements, which a reader cannot tell apart from an
        // empty array.
        int size = array == null ? 0 : array.length;

        stream.appendInt(size);

        for (int i = 0; i < size; i++) {
            writePropertyValue(ignitionSerializeType, array[i], stream);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void serializeList(List<T> list, IgnitionSerializeType ignitionSerializeType, ITransactionStream stream) {
        // A null list is written as count 0, the same as an empty one.
        int size = list == null ? 0 : list.size();

        stream.appendInt(size);

        for (int i = 0; i < size; i++) {
            writePropertyValue(ignitionSerializeType, list.get(i), stream);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void deserializeClass(ITransactionStream stream, T classInstance) {
        if (stream == null || classInstance == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        // Uses the same declared-field list and sort as serializeClass, so fields are filled in
        // the order they were written.
        Field[] fields = classInstance.getClass().getDeclaredFields();

        Arrays.sort(fields, Comparator);

        for (Field field : fields) {
            IgnitionSerializeIndexAnnotation ignitionSerializeIndexAnnotation = field.getAnnotation(IgnitionSerializeIndexAnnotation.class);

            if (ignitionSerializeIndexAnnotation != null) {
                IgnitionSerializeType ignitionSerializeType = ignitionSerializeIndexAnnotation.type();

                Class<?> fieldClazz = field.getType();

                try {
                    field.setAccessible(true);

                    if (fieldClazz.isArray()) {
                        if (fieldClazz.getComponentType().isPrimitive()) {
                            // Consumes the 4-byte count and gets 0 back if the count is negative
                            // or larger than the bytes left.
                            int length = readLength(stream);

                            // For byte[] the count is a byte count, and the bytes are taken in one
                            // read.
                            if (fieldClazz.getComponentType() == byte.class) {
                                field.set(classInstance, stream.readBytes(length));
                            } else {
                                // Other primitive arrays are created with their component type,
                                // and Array.set unboxes each value that readPropertyValue returns.
                                // The annotation type must therefore match the component type;
                                // otherwise Array.set throws IllegalArgumentException, which the
                                // catch swallows after the bytes have been consumed.
                                Object obj = Array.newInstance(fieldClazz.getComponentType(), length);

                                for (int i = 0; i < length; i++) {
                                    Array.set(obj, i, readPropertyValue(ignitionSerializeType, fieldClazz.getComponentType(), stream));
                                }

                                field.set(classInstance, obj);
                            }
                        } else {
                            field.set(classInstance, deserializeArray(stream, ignitionSerializeType, fieldClazz.getComponentType()));
                        }
                    } else if (List.class.isAssignableFrom(fieldClazz)) {
                        // Erasure hides the list's element class, so it comes from the
                        // annotation's actualType; the field receives an ArrayList.
                        field.set(classInstance, deserializeList(stream, ignitionSerializeType, ignitionSerializeIndexAnnotation.actualType()));
                    } else {
                        // If the annotation type does not match the field type, field.set throws
                        // IllegalArgumentException. It is caught, so the field keeps its previous
                        // value while the stream has already moved past the value's bytes.
                        field.set(classInstance, readPropertyValue(ignitionSerializeType, fieldClazz, stream));
                    }

                } catch (IllegalArgumentException | IllegalAccessException ex) {
                    // Purposely ignored.
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T deserializeClass(ITransactionStream stream, Class<T> abstractClazz) {
        if (stream == null || abstractClazz == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        T instance = null;

        try {
            // newInstance needs an accessible no-argument constructor; when it fails, the error is
            // logged and null is returned.
            instance = abstractClazz.newInstance();
            deserializeClass(stream, instance);
        } catch (IllegalAccessException ex) {
            Logger.get().e(LOG_TAG, String.format("%1$s has not public default constructor.", abstractClazz.getName()), ex);
        } catch (InstantiationException ex) {
            Logger.get().e(LOG_TAG, String.format("%1$s has not public default constructor.", abstractClazz.getName()), ex);
        }

        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T deserializeInterface(ITransactionStream stream, Class<T> interfaceClazz) {
        if (stream == null || interfaceClazz == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        T instance = null;

        try {
            // Passing true asks the container for a fresh object rather than the registration's
            // held one, so each decoded value is a distinct instance.
            instance = Container.getInstance().resolve(interfaceClazz, true);
            deserializeClass(stream, instance);
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, String.format("%1$s cannot be resolved.", interfaceClazz.getName()), ex);
        }

        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T[] deserializeArray(ITransactionStream stream, IgnitionSerializeType ignitionSerializeType, Class<T> clazz) {
        if (stream == null || ignitionSerializeType == null || clazz == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        // Example: a prefix of 1000 with 12 bytes left gives length 0 and an empty array, and the
        // 4 prefix bytes are still consumed.
        int length = readLength(stream);

        // The array's runtime type is clazz[], so the cast to T[] holds for reference types.
        T[] arrayItems = (T[]) Array.newInstance(clazz, length);

        for (int i = 0; i < length; i++) {
            arrayItems[i] = readPropertyValue(ignitionSerializeType, clazz, stream);
        }

        return arrayItems;
    }

    @Override
    public <T> List<T> deserializeList(ITransactionStream stream, IgnitionSerializeType ignitionSerializeType, Class<T> clazz) {
        if (stream == null || ignitionSerializeType == null || clazz == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        int length = readLength(stream);

        // The initial capacity is bounded by readLength; items are added in read order.
        List<T> list = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            list.add(i, readPropertyValue(ignitionSerializeType, clazz, stream));
        }

        return list;
    }

    /**
     * Reads a length prefix, treating values that are negative or exceed the remaining bytes as zero.
     *
     * @param stream Stream to read.
     * @return The length read, or zero if it does not fit the stream.
     */
    private int readLength(ITransactionStream stream) {
        // readInt moves the index past the 4 prefix bytes before the remaining count is taken, so
        // the check compares against the bytes after the prefix.
        int length = stream.readInt();
        int remaining = stream.getLength() - stream.getIndex();

        // Example: length 8 with 5 bytes left returns 0, and length 5 with 5 left returns 5. The
        // bound is a byte count, so an element count can pass even when its elements need more
        // bytes than remain.
        return (length < 0 || length > remaining) ? 0 : length;
    }

    /**
     * Writes the property value.
     *
     * @param ignitionSerializeType Type of the ignition.
     * @param value Value to write.
     * @param stream Stream to write to.
     * @param <T> Generic.
     */
    private <T> void writePropertyValue(IgnitionSerializeType ignitionSerializeType, T value, ITransactionStream stream) {
        // The value is cast to the wrapper class of the annotation type and unboxed, so a null or
        // a differently typed value throws at the cast. Types without a case write nothing.
        switch (ignitionSerializeType) {
            default:
                break;

            case Byte:
                // The Byte is unboxed and widened to int for appendByte.
                stream.appendByte((Byte)value);
                break;

            case Boolean:
                stream.appendBoolean((Boolean)value);
                break;

            case Short:
                stream.appendShort((Short)value);
                break;

            case Int:
                stream.appendInt((Integer) value);
                break;

            case Long:
                stream.appendLong((Long) value);
                break;

            case Float:
                stream.appendFloat((Float) value);
                break;

            case Double:
                stream.appendDouble((Double) value);
                break;

            case DateTime:
                stream.appendDateTime((DTDateTime) value);
                break;

            case String:
                stream.appendString((String) value);
                break;

            case Class:
            case Interface:
                // A null nested object is written as length 0, and readPropertyValue turns that
                // back into null. A nested object with no annotated fields also serializes to 0
                // bytes, so it too reads back as null.
                if (value == null) {
                    stream.appendInt(0);
                } else {
                    // A fresh stream for each nested value keeps its bytes apart, so their length
                    // can be written ahead of them.
                    ITransactionStream serializedStream = Container.getInstance().resolve(ITransactionStream.class, true);

                    serializeClass(value, serializedStream);

                    int length = serializedStream.getLength();

                    stream.appendInt(length);
                    // Example: a nested object whose fields take 9 bytes is written as int 9
                    // followed by those 9 bytes.
                    stream.appendBytes(serializedStream.subBytes(0, length));
                }
                break;
        }
    }

    /**
     * Reads the property value.
     *
     * @param ignitionSerializeType Type of the ignition.
     * @param clazz Class of the type.
     * @param stream Stream to read.
     * @param <T> Generic.
     * @return Returns a generic object with the type's value.
     */
    private <T> T readPropertyValue(IgnitionSerializeType ignitionSerializeType, Class<T> clazz, ITransactionStream stream) {
        switch (ignitionSerializeType) {
            case Byte:
                // Each primitive case boxes the value it reads. The cast to T is unchecked, so a
                // mismatch with clazz only shows up when the caller stores the result.
                return (T) Byte.valueOf(stream.readByte());

            case Boolean:
                return (T) Boolean.valueOf(stream.readBoolean());

            case Short:
                return (T) Short.valueOf(stream.readShort());

            case Int:
                return (T) Integer.valueOf(stream.readInt());

            case Long:
                return (T) Long.valueOf(stream.readLong());

            case Float:
                return (T) Float.valueOf(stream.readFloat());

            case Double:
                return (T) Double.valueOf(stream.readDouble());

            case DateTime:
                return (T) stream.readDateTime();

            case String:
                return (T) stream.readString();

            case Class: {
                // The nested bytes are copied into a separate stream, so the nested fields are
                // read from that copy while the outer index has already moved past them.
                int length = readLength(stream);

                if (length != 0) {
                    ITransactionStream serializedStream = Container.getInstance().resolve(ITransactionStream.class, true);
                    serializedStream.appendBytes(stream.readBytes(length));

                    // Needs an accessible no-argument constructor on clazz, as
                    // deserializeClass(stream, Class) does.
                    return deserializeClass(serializedStream, clazz);
                }
            }
            // A length of 0 leads to the null return below.
            break;

            case Interface: {
                int length = readLength(stream);

                if (length != 0) {
                    ITransactionStream serializedStream = Container.getInstance().resolve(ITransactionStream.class, true);
                    serializedStream.appendBytes(stream.readBytes(length));

                    // The target object is created by resolving clazz from the Container.
                    return deserializeInterface(serializedStream, clazz);
                }
            }
            break;

            default:
                break;
        }

        // Reached for a zero-length nested value and for types that have no case.
        return null;
    }
}
