/*
 * Holds the status changes of one sent message from a sync: its id and the times it was received,
 * read and replied to, at stream indexes 0 to 3. SyncMessagesResult copies all four values onto a
 * new base message and passes the replied time on as the reply time.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.http.collector.ISyncSentMessageChanges;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Deserialized object into a SyncSentMessageChanges instance.
 */
public class SyncSentMessageChanges implements ISyncSentMessageChanges {

    /**
     * The id sits at index 0 and the three times follow at indexes 1 to 3; each time stays null
     * until set.
     */
    @IgnitionSerializeIndexAnnotation(actualType = String.class, index = 0, type = IgnitionSerializeType.String)
    private String mId;

    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 1, type = IgnitionSerializeType.DateTime)
    private DTDateTime mReceivedTime;

    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 2, type = IgnitionSerializeType.DateTime)
    private DTDateTime mReadTime;

    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 3, type = IgnitionSerializeType.DateTime)
    private DTDateTime mRepliedTime;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String value) {
        mId = value;
    }

    @Override
    public DTDateTime getReceivedTime() {
        // Copied as is onto the converted message; no clearing rule is applied to received times
        // of sent-message changes.
        return mReceivedTime;
    }

    @Override
    public void setReceivedTime(DTDateTime value) {
        mReceivedTime = value;
    }

    @Override
    public DTDateTime getReadTime() {
        return mReadTime;
    }

    @Override
    public void setReadTime(DTDateTime value) {
        mReadTime = value;
    }

    @Override
    public DTDateTime getRepliedTime() {
        // Read by SyncMessagesResult and stored on the converted message through setReplyTime.
        return mRepliedTime;
    }

    @Override
    public void setRepliedTime(DTDateTime value) {
        mRepliedTime = value;
    }
}
