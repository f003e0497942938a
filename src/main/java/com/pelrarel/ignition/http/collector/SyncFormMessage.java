/*
 * Implements ISyncFormMessage as a record of one form message, with each field tagged by a
 * serialize index from 0 to 16. Accessors are one-line reads and writes with no validation.
 * Numeric fields and flags start at 0 and false, and object fields start at null. The static
 * FORM_TYPE_ byte constants give named byte values alongside the fields.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.http.collector.ISyncFormMessage;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * HTTP collector for syncing form message.
 *
 */
public class SyncFormMessage
    implements ISyncFormMessage
{
    //<editor-fold desc="private fields">
    public static final byte FORM_TYPE_STANDARD = 1;
    /**
     * The constants run 1 to 7, then jump to 11 and 12; none here uses 8, 9 or 10. They are typed
     * byte, so each can be passed to setFormType without a cast.
     */
    public static final byte FORM_TYPE_SCHEDULE = 2;
    public static final byte FORM_TYPE_OTA = 3;
    public static final byte FORM_TYPE_TRIP_ACTIVITY_REPLY = 4;
    public static final byte FORM_TYPE_COMPLETE_ROUTE = 5;
    public static final byte FORM_TYPE_SUSPEND_ROUTE = 6;
    public static final byte FORM_TYPE_RPC = 7;
    public static final byte FORM_TYPE_DROP_HOOK_TRAILER = 11;
    public static final byte FORM_TYPE_DELETE_ROUTE = 12;
    /**
     * The static constants carry no index. Annotated fields begin here at index 0 and run to 16
     * with no gap.
     */
    @IgnitionSerializeIndexAnnotation(index=0, type=IgnitionSerializeType.String, actualType=String.class)
    private String mId;

    @IgnitionSerializeIndexAnnotation(index=1, type=IgnitionSerializeType.Long, actualType=Long.class)
    private long mFormTemplateSid;

    @IgnitionSerializeIndexAnnotation(index=2, type=IgnitionSerializeType.String, actualType=String.class)
    private String mFormTitle;

    /**
     * Separate from mFormType at index 16. Both are bytes, but setType narrows an int while
     * setFormType takes a byte.
     */
    @IgnitionSerializeIndexAnnotation(index=3, type=IgnitionSerializeType.Byte, actualType=Byte.class)
    private byte mType;

    @IgnitionSerializeIndexAnnotation(index=4, type=IgnitionSerializeType.String, actualType=String.class)
    private String mSenderName;

    /**
     * Holds structured form data behind an interface, unlike the plain string body of
     * SyncInboxMessage.
     */
    @IgnitionSerializeIndexAnnotation(index=5, type=IgnitionSerializeType.Interface, actualType=IFormMessageData.class)
    private IFormMessageData mBody;

    @IgnitionSerializeIndexAnnotation(index=6, type=IgnitionSerializeType.Byte, actualType=Byte.class)
    private byte mPriority;

    /**
     * The four timestamps are independent: nothing here checks their order or requires any of
     * them, so each may be null.
     */
    @IgnitionSerializeIndexAnnotation(index=7, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mSentTime;

    @IgnitionSerializeIndexAnnotation(index=8, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mReceivedTime;

    @IgnitionSerializeIndexAnnotation(index=9, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mReadTime;

    @IgnitionSerializeIndexAnnotation(index=10, type=IgnitionSerializeType.DateTime, actualType=DTDateTime.class)
    private DTDateTime mRepliedTime;

    /**
     * Each of the three flags defaults to false until set.
     */
    @IgnitionSerializeIndexAnnotation(index=11, type=IgnitionSerializeType.Boolean, actualType=Boolean.class)
    private boolean mIsNeedAcknowledgeReceived;
    @IgnitionSerializeIndexAnnotation(index=12, type=IgnitionSerializeType.Boolean, actualType=Boolean.class)
    public boolean mIsNeedAcknowledgeRead;
    @IgnitionSerializeIndexAnnotation(index=13, type=IgnitionSerializeType.Boolean, actualType=Boolean.class)
    private boolean mIsNeedReply;

    /**
     * Both image lists use IImage as the element type, and their setters keep the caller's list
     * reference.
     */
    @IgnitionSerializeIndexAnnotation(index=14, type=IgnitionSerializeType.Interface, actualType=IImage.class)
    private List<IImage> mAttachments;

    @IgnitionSerializeIndexAnnotation(index=15, type=IgnitionSerializeType.Interface, actualType=IImage.class)
    private List<IImage> mSignatures;

    /**
     * Read as int through getFormType, which widens this byte with sign extension.
     */
    @IgnitionSerializeIndexAnnotation(index=16, type=IgnitionSerializeType.Byte, actualType=Byte.class)
    private byte mFormType;
    //</editor-fold>

    //<editor-fold desc="getter setter">
    @Override
    public String getId() { return mId; }
    @Override
    public void setId(String id) { mId = id; }
    @Override
    public long getFormTemplateSid() { return mFormTemplateSid; }
    @Override
    public void setFormTemplateSid(long formTemplateSid) { mFormTemplateSid = formTemplateSid; }
    @Override
    public String getFormTitle() { return mFormTitle; }
    @Override
    public void setFormTitle(String formTitle) { mFormTitle = formTitle; }
    @Override
    public String getSenderName() { return mSenderName; }
    @Override
    public void setSenderName(String senderName) { mSenderName = senderName; }
    @Override
    public int getType() { return mType; }
    /**
     * Keeps the low 8 bits of type: 7 stays 7, 263 becomes 7 and 255 becomes -1.
     */
    @Override
    public void setType(int type) { mType = (byte)type; }
    @Override
    public IFormMessageData getBody() { return mBody; }
    @Override
    public void setBody(IFormMessageData body) { mBody = body; }
    @Override
    public int getPriority() { return mPriority; }
    /**
     * Same narrowing as setType, so a priority set to 128 reads back as -128.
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
    @Override
    public List<IImage> getAttachments() { return mAttachments; }
    /**
     * Stores the given list reference, so later edits by the caller are visible through
     * getAttachments.
     */
    @Override
    public void setAttachments(List<IImage> attachments) { mAttachments = attachments; }

    @Override
    public List<IImage> getSignatures() {
        return mSignatures;
    }

    @Override
    public void setSignatures(List<IImage> signatures) {
        mSignatures = signatures;
    }

    /**
     * Returns int although the setter takes byte, so FORM_TYPE_DELETE_ROUTE stored here reads back
     * as 12.
     */
    @Override
    public int getFormType() {
        return mFormType;
    }

    /**
     * Takes a byte directly, unlike setType and setPriority, which narrow an int. Callers must
     * pass a byte value, such as a FORM_TYPE_ constant or an explicit cast, because an int literal
     * argument does not compile here.
     */
    @Override
    public void setFormType(byte formType) {
        mFormType = formType;
    }
    //</editor-fold>
}
