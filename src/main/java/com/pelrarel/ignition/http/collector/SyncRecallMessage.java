/*
 * Holds one recall notice from a sync: the id and type of the recalled message and the time of the
 * recall, at stream indexes 0 to 2. SyncNewMessages copies these three values onto a new recall
 * message; the accessors only store and return them.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.http.collector.ISyncRecallMessage;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Deserialized message object into a sync recall message instance.
 */
public class SyncRecallMessage implements ISyncRecallMessage {

    /**
     * Unique message id.
     */
    @IgnitionSerializeIndexAnnotation(actualType = String.class,
            index = 0, type = IgnitionSerializeType.String)
    private String mId;

    /**
     * Type of message.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Byte.class,
            index = 1, type = IgnitionSerializeType.Byte)
    private byte mType;

    /**
     * The time the message was recalled.
     */
    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class,
            index = 2, type = IgnitionSerializeType.DateTime)
    private DTDateTime mRecallTime;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String value) {
        mId = value;
    }

    @Override
    public byte getType() {
        // The type is kept as the single byte read from the stream, with no mapping or range check
        // here.
        return mType;
    }

    @Override
    public void setType(byte value) {
        mType = value;
    }

    @Override
    public DTDateTime getRecallTime() {
        // Stays null until set, and is passed on unchanged as the recall time of the converted
        // message.
        return mRecallTime;
    }

    @Override
    public void setRecallTime(DTDateTime value) {
        mRecallTime = value;
    }
}
