/*
 * Declares the object serializer contract over an ITransactionStream. Objects, arrays and lists
 * are written to a stream and read back. Array and list calls take an IgnitionSerializeType naming
 * the element encoding. Readers take either a target class or an existing instance to fill.
 */
package com.dorderix.stream.contract;

import java.util.List;

public interface ISerializer
{
    <T> ITransactionStream serializeClass(T obj, ITransactionStream writer);

    <T> T[] deserializeArray(ITransactionStream reader, IgnitionSerializeType t, Class<T> objType);

    <T> T deserializeInterface(ITransactionStream reader, Class<T> objType);

    <T> void deserializeClass(ITransactionStream reader, T obj);

    <T> void serializeList(List<T> lst, IgnitionSerializeType t, ITransactionStream writer);

    <T> List<T> deserializeList(ITransactionStream reader, IgnitionSerializeType t, Class<T> objType);

    <T> void serializeArray(T[] arr, IgnitionSerializeType t, ITransactionStream writer);

    <T> T deserializeClass(ITransactionStream reader, Class<T> objType);

}
