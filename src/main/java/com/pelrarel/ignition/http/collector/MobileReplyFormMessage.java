/*
 * Carries one replied form message as a plain data object. Each field is tagged with
 * IgnitionSerializeIndexAnnotation, which gives it an index from 0 to 11 and a serialize type, and
 * the getters and setters read and write those fields directly with no checks. No constructor sets
 * anything, so strings, lists, the form data and the sent time start as null, numbers start at 0
 * and flags at false.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * The annotation indices on the fields follow declaration order from 0 to 11 with no gap or
 * repeat. Keep each index unique when adding a field.
 */
public class MobileReplyFormMessage {
    //<editor-fold desc="private fields">
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.String, actualType = String.class)
    private String mRepliedId;

    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mId;

    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.Long, actualType = Long.class)
    private long mFormId;

    /**
     * Stored as a byte although its accessors use int. See setType for how wider values are
     * narrowed.
     */
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Byte, actualType = Byte.class)
    private byte mType;

    /**
     * Read and written through getMobileFormData and setMobileFormData, not through accessors
     * named after the field. Typed as an interface, so the concrete form data class is whatever
     * the caller passes to the setter.
     */
    @IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.Interface, actualType = IFormMessageData.class)
    private IFormMessageData mFormMessageData;

    @IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.Byte, actualType = Byte.class)
    private byte mPriority;

    @IgnitionSerializeIndexAnnotation(index = 6, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mSentTime;

    /**
     * Each of the three acknowledgement and reply flags stays false until its setter is called.
     */
    @IgnitionSerializeIndexAnnotation(index = 7, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
    private boolean mIsNeedAcknowledgeReceived;
    @IgnitionSerializeIndexAnnotation(index = 8, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
    public boolean mIsNeedAcknowledgeRead;

    @IgnitionSerializeIndexAnnotation(index = 9, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
    private boolean mIsNeedReply;

    /**
     * Images collected in the reply
     */
    @IgnitionSerializeIndexAnnotation(index = 10, type = IgnitionSerializeType.Interface, actualType = IImage.class)
    private List<IImage> mImages;

    /**
     * Signature images contained in the form
     */
    @IgnitionSerializeIndexAnnotation(index = 11, type = IgnitionSerializeType.Interface, actualType = IImage.class)
    private List<IImage> mSignatures;
    //</editor-fold>

    //<editor-fold desc="getter setter">
    public String getRepliedId() {
        return mRepliedId;
    }

    public void setRepliedId(String repliedId) {
        mRepliedId = repliedId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public long getFormId() {
        return mFormId;
    }

    public void setFormId(long formId) {
        mFormId = formId;
    }

    /**
     * Widens the stored byte to int with sign extension, so a type stored from 200 reads back as
     * -56.
     */
    public int getType() {
        return mType;
    }

    /**
     * Narrows to byte by keeping the low 8 bits, with no error for out-of-range values. For
     * example, setType(5) stores 5, setType(200) stores -56 and setType(300) stores 44.
     */
    public void setType(int type) {
        mType = (byte) type;
    }

    public IFormMessageData getMobileFormData() {
        return mFormMessageData;
    }

    public void setMobileFormData(IFormMessageData mobileFormData) {
        mFormMessageData = mobileFormData;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Same narrowing as setType: priorities from -128 to 127 round-trip unchanged and larger
     * values wrap.
     */
    public void setPriority(int priority) {
        mPriority = (byte) priority;
    }

    public DTDateTime getSentTime() {
        return mSentTime;
    }

    public void setSentTime(DTDateTime sentTime) {
        mSentTime = sentTime;
    }

    public boolean isIsNeedAcknowledgeReceived() {
        return mIsNeedAcknowledgeReceived;
    }

    public void setIsNeedAcknowledgeReceived(boolean isNeedAcknowledgeReceived) {
        mIsNeedAcknowledgeReceived = isNeedAcknowledgeReceived;
    }

    public boolean isIsNeedAcknowledgeRead() {
        return mIsNeedAcknowledgeRead;
    }

    public void setIsNeedAcknowledgeRead(boolean isNeedAcknowledgeRead) {
        mIsNeedAcknowledgeRead = isNeedAcknowledgeRead;
    }

    public boolean isIsNeedReply() {
        return mIsNeedReply;
    }

    public void setIsNeedReply(boolean isNeedReply) {
        mIsNeedReply = isNeedReply;
    }

    public List<IImage> getImages() {
        return mImages;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getImages. A null list is accepted and kept.
     */
    public void setImages(List<IImage> images) {
        mImages = images;
    }

    public List<IImage> getSignatures() {
        return mSignatures;
    }

    /**
     * Same as setImages: the given list reference, or null, is kept without copying.
     */
    public void setSignatures(List<IImage> signatures) {
        mSignatures = signatures;
    }
    //</editor-fold>
}
