/*
 * Defines a byte buffer that is written through append calls and read back through typed read
 * calls. Each append returns the stream, so writes can be chained. Values must be read in the same
 * order and with the same types used to write them. getIndex and getLength report the read
 * position and the total size. Most scalar types have a canRead check that callers can consult
 * before reading.
 */
package com.dorderix.stream.contract;

import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;
import java.util.UUID;

public interface ITransactionStream
{
    ITransactionStream appendBytes(byte[] value);

    byte[] toByteArray();

    byte readByte();

    void clear();

    byte[] subBytes(int startIndex);

    byte[] subBytes(int startIndex, int length);

    int getLength();

    int getIndex();

    boolean canReadByte();

    byte[] readBytes(int size);

    byte[] readRestBytes();

    /**
     * Takes an int rather than a byte, so values such as 0xFF can be passed without a cast.
     */
    ITransactionStream appendByte(int value);

    ITransactionStream appendString(String value);

    ITransactionStream appendStrings(String... values);

    /**
     * Like appendByte, this takes an int, so the caller does not have to narrow the value first.
     */
    ITransactionStream appendShort(int value);

    boolean canReadShort();

    short readShort();

    ITransactionStream appendInt(int value);

    boolean canReadInt();

    int readInt();

    ITransactionStream appendLong(long value);

    boolean canReadLong();

    long readLong();

    ITransactionStream appendFloat(float value);

    boolean canReadFloat();

    float readFloat();

    ITransactionStream appendBoolean(boolean value);

    boolean canReadBoolean();

    boolean readBoolean();

    <T> ITransactionStream appendArray(T[] value, IgnitionSerializeType type);

    ITransactionStream appendDateTime(DTDateTime value);

    boolean canReadDateTime();

    DTDateTime readDateTime();

    <T> ITransactionStream appendClass(T value);

    ITransactionStream appendUuid(UUID value);

    boolean canReadUuid();

    UUID readUuid();

    boolean canReadDouble();

    double readDouble();

    <T> ITransactionStream appendList(List<T> value, IgnitionSerializeType type);

    ITransactionStream appendDouble(double value);

    <T> T[] readArray(IgnitionSerializeType type, Class<T> t);

    <T> List<T> readList(IgnitionSerializeType type, Class<T> t);

    boolean canReadString();

    String readString();

    <T> T readClass(Class<T> clazzType);

    <T> void readClass(T obj);

    /**
     * Declared separately from clear, so rewinding and emptying are distinct operations for
     * implementers.
     */
    void reset();
}
