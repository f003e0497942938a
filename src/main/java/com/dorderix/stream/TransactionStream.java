/*
 * Keeps a growable byte buffer that is only ever written at its end, and a separate read cursor,
 * mIndex, that starts at 0. The append methods encode primitives, strings, date-times and UUIDs
 * into bytes and add them to the buffer. appendClass, appendArray and appendList, and the matching
 * read methods, hand this stream to the ISerializer taken from the Container at construction,
 * which then writes or reads through the same methods. Integers are stored little-endian through
 * appendInt(value, size). Reads go through readBytes, which returns zero-filled arrays instead of
 * failing when too few bytes remain, so the canRead methods are how callers tell a real zero from
 * a read past the end.
 */
package com.dorderix.stream;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ISerializer;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.ByteConvertor;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.datetime.DTDateTime;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class TransactionStream implements ITransactionStream {

    /**
     * The offset of the next byte a read returns. Appends never move it; reads, reset and clear
     * do.
     */
    private int mIndex;

    private StreamByteBuffer mBuffer;

    /**
     * Resolved once in the constructor, so an ISerializer must be registered with the Container
     * before any TransactionStream is created.
     */
    private final ISerializer mSerializer;

    private static final int BYTE_SIZE = 1;

    private static final int SHORT_BYTE_SIZE = 2;

    private static final int INTEGER_BYTE_SIZE = 4;

    private static final int LONG_BYTE_SIZE = 8;

    private static final int FLOAT_BYTE_SIZE = 4;

    private static final int DOUBLE_BYTE_SIZE = 8;

    private static final int BOOLEAN_BYTE_SIZE = 1;

    private static final int UUID_BYTE_SIZE = 16;

    /**
     * readDateTime takes exactly this many bytes, so ByteConvertor.dateTimeToBytes must produce 6
     * bytes for the value, and anything after it, to read back correctly.
     */
    private static final int DTDATETIME_BYTE_SIZE = 6;

    /**
     * Constructor for the Transaction Stream. The ISerializer is resolved from the container.
     */
    public TransactionStream() {
        this.mIndex = 0;

        this.mBuffer = new StreamByteBuffer();

        mSerializer = Container.getInstance().resolve(ISerializer.class);
    }

    @Override
    public ITransactionStream appendUuid(UUID uuid) {
        // The UUID is written as 16 bytes. The first 4 are bits 32 to 63 of the most significant
        // half, low byte first; next come bits 16 to 31 and then bits 0 to 15, each as two bytes
        // low byte first; last is the least significant half as 8 bytes, high byte first. Example:
        // a high half of 0x0011223344556677 becomes 33 22 11 00 55 44 77 66.
        long low = uuid.getLeastSignificantBits();
        long high = uuid.getMostSignificantBits();

        byte[] bytes =
                {
                    // Byte Swap Most Significant Bits
                    (byte) ((high >> 32) & 0xFF),
                    (byte) ((high >> 40) & 0xFF),
                    (byte) ((high >> 48) & 0xFF),
                    (byte) ((high >> 56) & 0xFF),
                    (byte) ((high >> 16) & 0xFF),
                    (byte) ((high >> 24) & 0xFF),
                    (byte) ((high      ) & 0xFF),
                    (byte) ((high >>  8) & 0xFF),

                    // Byte Swap Least Significant Bits
                    (byte) ((low  >> 56) & 0xFF),
                    (byte) ((low  >> 48) & 0xFF),
                    (byte) ((low  >> 40) & 0xFF),
                    (byte) ((low  >> 32) & 0xFF),
                    (byte) ((low  >> 24) & 0xFF),
                    (byte) ((low  >> 16) & 0xFF),
                    (byte) ((low  >>  8) & 0xFF),
                    (byte) ((low       ) & 0xFF),
                };

        return appendBytes(bytes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendDateTime(DTDateTime dateTime) {
        return appendBytes(ByteConvertor.dateTimeToBytes(dateTime));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendBoolean(boolean value) {
        return appendBytes(ByteConvertor.booleanToBytes(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendString(String value) {
        // For readString and canReadString to work, this encoding must begin with the 4-byte
        // length they read.
        return appendBytes(ByteConvertor.stringToBytes(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendStrings(String... values) {
        return appendBytes(ByteConvertor.stringsToBytes(values));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendByte(int value) {
        mBuffer.appendByte(value);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendShort(int value) {
        // Writes the low 2 bytes of value, low byte first, and drops the higher bits; for example,
        // 0x12345 becomes 45 23.
        appendInt(value, SHORT_BYTE_SIZE);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendInt(int value) {
        appendInt(value, INTEGER_BYTE_SIZE);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendLong(long value) {
        return appendBytes(ByteConvertor.longToEightBytes(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendFloat(float value) {
        return appendBytes(ByteConvertor.floatToFourBytes(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendDouble(double value) {
        return appendBytes(ByteConvertor.doubleToEightBytes(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITransactionStream appendBytes(byte[] value) {
        // Bytes go to the end of the buffer regardless of mIndex, so writing after a partial read
        // does not overwrite unread bytes.
        mBuffer.appendBytes(value);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> ITransactionStream appendClass(T classInstance) {
        // The serializer writes into this stream, so the object's fields follow whatever was
        // appended before.
        mSerializer.serializeClass(classInstance, this);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> ITransactionStream appendArray(T[] array, IgnitionSerializeType ignitionSerializeType) {
        mSerializer.serializeArray(array, ignitionSerializeType, this);

        return this;
    }

    @Override
    public <T> ITransactionStream appendList(List<T> list, IgnitionSerializeType ignitionSerializeType) {
        mSerializer.serializeList(list, ignitionSerializeType, this);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] toByteArray() {
        return mBuffer.toByteArray();
    }

    /**
     * Helper method to append the lowest "size" bytes of an integer value to the transaction stream, least significant byte first.
     *
     * @param value Value to append.
     * @param size Size of the value type.
     */
    private void appendInt(int value, int size) {
        // Example: value 0x01020304 with size 4 gives 04 03 02 01. readInt and readShort decode
        // through ByteConvertor, which must use the same byte order for values to round-trip.
        byte[] integerBytes = new byte[size];

        for (int i = 0; i < size; i++) {
            integerBytes[i] = (byte) ((value >> (i * 8)) & (0xFF));
        }

        mBuffer.appendBytes(integerBytes);
    }

    @Override
    public boolean canReadString() {
        // Peeks at the length prefix without moving mIndex, then checks that it is non-negative
        // and that that many bytes remain after the 4 prefix bytes. Example: with 10 bytes left
        // and a prefix of 6, 10 - 4 >= 6 holds, so the result is true.
        boolean canRead = canReadInt();

        if (canRead) {
            int size = ByteConvertor.fourBytesToInt(peakBytes(getIndex(), INTEGER_BYTE_SIZE));
            canRead = size >= 0 && getRemainingBytesLength() - INTEGER_BYTE_SIZE >= size;
        }

        return canRead;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String readString() {
        // The prefix is consumed even when it is rejected, and the check then runs against the
        // bytes after it. A negative or oversized prefix gives the string decoded from zero bytes.
        // With fewer than 4 bytes left, readBytes returns four zero bytes and does not move
        // mIndex.
        int length = ByteConvertor.fourBytesToInt(readBytes(INTEGER_BYTE_SIZE));

        if (length < 0 || length > getRemainingBytesLength()) {
            length = 0;
        }

        return ByteConvertor.byteArrayToString(readBytes(length));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadByte() {
        // The canRead methods only compare the bytes left with the size of the type. The matching
        // read methods make no such check and, with too few bytes, decode zero-filled arrays.
        return getRemainingBytesLength() >= BYTE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte readByte() {
        // The single byte is converted to int and then narrowed back to byte.
        return (byte) ByteConvertor.oneBytesToInt(readBytes(BYTE_SIZE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadShort() {
        return getRemainingBytesLength() >= SHORT_BYTE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short readShort() {
        return (short) ByteConvertor.twoBytesToInt(readBytes(SHORT_BYTE_SIZE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadInt() {
        return getRemainingBytesLength() >= INTEGER_BYTE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int readInt() {
        return ByteConvertor.fourBytesToInt(readBytes(INTEGER_BYTE_SIZE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadLong() {
        return getRemainingBytesLength() >= LONG_BYTE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long readLong() {
        return ByteConvertor.bytesToLong(readBytes(LONG_BYTE_SIZE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadFloat() {
        return getRemainingBytesLength() >= FLOAT_BYTE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float readFloat() {
        return ByteConvertor.bytesToFloat(readBytes(FLOAT_BYTE_SIZE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadDouble() {
        return getRemainingBytesLength() >= DOUBLE_BYTE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double readDouble() {
        return ByteConvertor.bytesToDouble(readBytes(DOUBLE_BYTE_SIZE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadBoolean() {
        return getRemainingBytesLength() >= BOOLEAN_BYTE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readBoolean() {
        return ByteConvertor.bytesToBoolean(readBytes(BOOLEAN_BYTE_SIZE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canReadDateTime() {
        return getRemainingBytesLength() >= DTDATETIME_BYTE_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DTDateTime readDateTime() {
        return ByteConvertor.bytesToDateTime(readBytes(DTDATETIME_BYTE_SIZE));
    }

    @Override
    public boolean canReadUuid() {
        return getRemainingBytesLength() >= UUID_BYTE_SIZE;
    }

    @Override
    public UUID readUuid() {
        // Reverses appendUuid: bytes 0 to 7 are put back into the big-endian order that
        // ByteBuffer.getLong reads by default, while bytes 8 to 15 are already big-endian. With
        // too few bytes left, all 16 bytes are zeros.
        byte[] uuidBytes = readBytes(UUID_BYTE_SIZE);

        long mostSigBits = ByteBuffer.wrap(new byte[]{
            uuidBytes[3], uuidBytes[2], uuidBytes[1], uuidBytes[0],
            uuidBytes[5], uuidBytes[4], uuidBytes[7], uuidBytes[6],
        }).getLong();

        long leastSigBits = ByteBuffer.wrap(new byte[]{
            uuidBytes[8], uuidBytes[9], uuidBytes[10], uuidBytes[11],
            uuidBytes[12], uuidBytes[13], uuidBytes[14], uuidBytes[15],
        }).getLong();

        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T readClass(Class<T> clazz) {
        // Delegates to the serializer, which reads from this stream's current index. With
        // IgnitionSerializer, it returns null when clazz has no accessible no-argument
        // constructor.
        return mSerializer.deserializeClass(this, clazz);
    }

    @Override
    public <T> void readClass(T obj) {
        // Fills an existing object instead of creating a new one.
        mSerializer.deserializeClass(this, obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T[] readArray(IgnitionSerializeType type, Class<T> clazz) {
        return mSerializer.deserializeArray(this, type, clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> List<T> readList(IgnitionSerializeType ignitionSerializeType, Class<T> clazz) {
        return mSerializer.deserializeList(this, ignitionSerializeType, clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Only rewinds the cursor; the buffered bytes are kept so they can be read again.
        mIndex = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Rewinds mIndex and discards the buffer contents.
        mIndex = 0;
        mBuffer = new StreamByteBuffer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] readBytes(int size) {
        // size is a byte count. When there are too few bytes it returns that
        // many zero bytes without moving mIndex, so primitive reads past the end give zeros rather
        // than throwing.
        if (((size < 0) || (mIndex + size > mBuffer.length()))) {
            // Returns Math.max(0, size) zero bytes, so a negative size does not raise
            // NegativeArraySizeException.
            return new byte[Math.max(0, size)];
        }

        byte[] bytes = new byte[size];
        // Copies from the cursor and then advances it by exactly the number of bytes copied.
        mBuffer.dumpToBuffer(mIndex, bytes);
        mIndex += size;

        return bytes;
    }

    /**
     * Reads the bytes at the given offset from the stream without moving the current index.
     *
     * @param offset an arbitrary input offset.
     * @param count number of elements to read.
     * @return an array of the peeked bytes.
     */
    private byte[] peakBytes(int offset, int count) {
        // Uses the same bounds rule as readBytes but leaves mIndex untouched; canReadString is its
        // only caller.
        if (((count < 0) || (offset + count > mBuffer.length()))) {
            return new byte[Math.max(0, count)];
        }

        byte[] bytes = new byte[count];
        mBuffer.dumpToBuffer(offset, bytes);

        return bytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] readRestBytes() {
        // Reads everything from the cursor to the end and leaves mIndex at the end of the buffer.
        return readBytes(mBuffer.length() - mIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] subBytes(int index) {
        // subBytes works on absolute offsets and ignores mIndex, so it neither reads from nor
        // moves the cursor.
        final int length = mBuffer.length();

        if (index < 0 || index >= length) {
            return new byte[0];
        }

        return mBuffer.subBytes(index, length - index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] subBytes(int index, int count) {
        final int length = mBuffer.length();
        int maxCount;

        if (index < 0 || index >= length) {
            return new byte[0];
        }

        // count is clamped to the end of the buffer. Example: with length 10, index 6 and count 8,
        // 4 bytes are returned.
        maxCount = count + index > length ? length - index : count;

        return mBuffer.subBytes(index, maxCount);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndex() {
        return mIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength() {
        return (mBuffer == null) ? 0 : mBuffer.length();
    }

    /**
     * Helper method that returns the remaining amount of bytes until the end of the internal buffer.
     *
     * @return Length of the remaining bytes.
     */
    private int getRemainingBytesLength() {
        // Floored at 0, so callers never see a negative count.
        return Math.max(0, getLength() - getIndex());
    }
}
