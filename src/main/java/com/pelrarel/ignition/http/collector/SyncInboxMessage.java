/*
 * Implements ISyncInboxMessage as a record of one inbox message with a plain string body, a type,
 * a priority, four timestamps and three flags, each tagged with a serialize index. Accessors read
 * and write the fields directly with no checks. Numeric fields and flags start at 0 and false, and
 * the rest start at null.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.http.collector.ISyncInboxMessage;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * HTTP collector for syncing inbox message.
 *
 */
public class SyncInboxMessage
    implements ISyncInboxMessage
{
    //<editor-fold desc="private fields">
    @IgnitionSerializeIndexAnnotation(index=0, type=IgnitionSerializeType.String, actualType=String.class)
    private String mId;

    /**
     * Stored as a byte: setType keeps only the low 8 bits of its int argument, and getType widens
     * back with sign extension.
     */
    @IgnitionSerializeIndexAnnotation(index=1, type=IgnitionSerializeType.Byte, actualType=Byte.class)
    private byte mType;

    /**
     * Indices go 0, 1, then 3, and no field here uses index 2. This field and every one after it
     * therefore carry an index one above its declaration position.
     */
    @IgnitionSerializeIndexAnnotation(index=3, type=IgnitionSerializeType.String, actualType=String.class)
    private String mSenderName;

    /**
     * A plain string, unlike the IFormMessageData body in SyncFormMessage.
     */
    @IgnitionSerializeIndexAnnotation(index=4, type=IgnitionSerializeType.String, actualType=String.class)
    private String mBody;

    @IgnitionSerializeIndexAnnotation(index=5, type=IgnitionSerializeType.Byte, actualType=Byte.class)
    private byte mPriority;

    /**
     * None of the four timestamps is required or checked against the others; each is null until
     * set.
     */
    @IgnitionSerializeIndexAnnotation(index=6, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mSentTime;

    @IgnitionSerializeIndexAnnotation(index=7, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mReceivedTime;

    @IgnitionSerializeIndexAnnotation(index=8, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mReadTime;

    @IgnitionSerializeIndexAnnotation(index=9, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mRepliedTime;

    /**
     * The three acknowledgement and reply flags default to false.
     */
    @IgnitionSerializeIndexAnnotation(index=10, type=IgnitionSerializeType.Boolean, actualType=Boolean.class)
    private boolean mIsNeedAcknowledgeReceived;
    @IgnitionSerializeIndexAnnotation(index=11, type=IgnitionSerializeType.Boolean, actualType=Boolean.class)
    public boolean mIsNeedAcknowledgeRead;
    @IgnitionSerializeIndexAnnotation(index=12, type=IgnitionSerializeType.Boolean, actualType=Boolean.class)
    private boolean mIsNeedReply;
    //</editor-fold>

    //<editor-fold desc="getter setter">
    @Override
    public String getId() { return mId; }
    @Override
    public void setId(String id) { mId = id; }
    @Override
    public int getType() { return mType; }
    /**
     * For example, setType(130) stores -126, and getType then returns -126, not 130.
     */
    @Override
    public void setType(int type) { mType = (byte) type; }
    @Override
    public String getSenderName() { return mSenderName; }
    @Override
    public void setSenderName(String senderName) { mSenderName = senderName; }
    @Override
    public String getBody() { return mBody; }
    /**
     * Stores the string as given, including null or empty.
     */
    @Override
    public void setBody(String body) { mBody = body; }
    @Override
    public int getPriority() { return mPriority; }
    /**
     * Same narrowing as setType: priorities from -128 to 127 round-trip and larger values wrap.
     */
    @Override
    public void setPriority(int priority) { mPriority = (byte)priority; }
    @Override
    public DTDateTime getSentTime() { return mSentTime; }
    @Override
    public void setSentTime(DTDateTime sentTime) { mSentTime = sentTime; }
    @Override
    public DTDateTime getReceivedTime() { return mReceivedTime; }
    @Override
    public void setReceivedTime(DTDateTime receivedTime) { mReceivedTime = receivedTime; }
    @Override
    public DTDateTime getReadTime() { return mReadTime; }
    @Override
    public void setReadTime(DTDateTime readTime) { mReadTime = readTime; }
    @Override
    public DTDateTime getRepliedTime() { return mRepliedTime; }
    @Override
    public void setRepliedTime(DTDateTime repliedTime) { mRepliedTime = repliedTime; }
    @Override
    public boolean isNeedAcknowledgeReceived() { return mIsNeedAcknowledgeReceived; }
    @Override
    public void setIsNeedAcknowledgeReceived(boolean isNeedAcknowledgeReceived) { mIsNeedAcknowledgeReceived = isNeedAcknowledgeReceived; }
    @Override
    public boolean isNeedAcknowledgeRead() { return mIsNeedAcknowledgeRead; }
    @Override
    public void setIsNeedAcknowledgeRead(boolean isNeedAcknowledgeRead) { mIsNeedAcknowledgeRead = isNeedAcknowledgeRead; }
    @Override
    public boolean isNeedReply() { return mIsNeedReply; }
    @Override
    public void setIsNeedReply(boolean isNeedReply) { mIsNeedReply = isNeedReply; }
    //</editor-fold>
}
