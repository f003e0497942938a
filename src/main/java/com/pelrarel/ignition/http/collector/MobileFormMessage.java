/*
 * Holds one mobile form message for the sync layer: its id, the form it fills, a type and
 * priority, the form data, when it was sent, three flags for acknowledgement and reply, lists of
 * images and signatures, an activity id and a relay serial number. Thirteen fields carry indexes 0
 * to 12 and serialize types for annotation-based stream handling; the class has no stream methods
 * of its own. The type and priority accessors take and give int but store a byte, so only values
 * from -128 to 127 survive unchanged.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/*
 * This class is used for storing mobile form messages that are sent over the sync layer.
 */
public class MobileFormMessage
{
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 0, type = IgnitionSerializeType.String)
	private String mId;
	
	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 1, type = IgnitionSerializeType.Long)
	private long mFormId;

	/**
	 * Stored as one byte to match its Byte serialize type.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = Byte.class, index = 2, type = IgnitionSerializeType.Byte)
	private byte mType;
	
	@IgnitionSerializeIndexAnnotation(actualType = IFormMessageData.class, index = 3, type = IgnitionSerializeType.Interface)
	private IFormMessageData mFormMessageData;
	
	@IgnitionSerializeIndexAnnotation(actualType = Byte.class, index = 4, type = IgnitionSerializeType.Byte)
	private byte mPriority;
	
	@IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 5, type = IgnitionSerializeType.DateTime)
	private DTDateTime mSentTime;
	
	@IgnitionSerializeIndexAnnotation(actualType = Boolean.class, index = 6, type = IgnitionSerializeType.Boolean)
	private boolean mIsNeedAcknowledgeReceived;
	
	/**
	 * Public, unlike the other flags, so it can be read or written directly as well as through its
	 * accessors.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = Boolean.class, index = 7, type = IgnitionSerializeType.Boolean)
	public boolean mIsNeedAcknowledgeRead;
	
	@IgnitionSerializeIndexAnnotation(actualType = Boolean.class, index = 8, type = IgnitionSerializeType.Boolean)
	private boolean mIsNeedReply;

	/**
	 * Images and signatures share the IImage element type but are kept at separate indexes 9 and
	 * 10.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = IImage.class, index = 9, type = IgnitionSerializeType.Interface)
	private List<IImage> mImages;
	
	@IgnitionSerializeIndexAnnotation(actualType = IImage.class, index = 10, type = IgnitionSerializeType.Interface)
	private List<IImage> mSignatures;
	
	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 11, type = IgnitionSerializeType.Long)
	private long mActualActivitySID;
	
	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 12, type = IgnitionSerializeType.Long)
	private long mRelaySerialNumber;
	
	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public long getFormId() {
		return mFormId;
	}

	public void setFormId(long sID) {
		this.mFormId = sID;
	}

	public int getType() {
		return mType;
	}

	/**
	 * The cast keeps only the low 8 bits: setType(300) stores 44, and setType(200) stores -56.
	 */
	public void setType(int type) {
		this.mType = (byte)type;
	}

	public IFormMessageData getMobileFormData() {
		return mFormMessageData;
	}

	public void setMobileFormData(IFormMessageData formMessageData) {
		this.mFormMessageData = formMessageData;
	}

	/**
	 * Widens the stored byte with its sign, so a stored -56 comes back as -56, not 200.
	 */
	public int getPriority() {
		return mPriority;
	}

	/**
	 * Same narrowing as setType: setPriority(256) stores 0.
	 */
	public void setPriority(int priority) {
		this.mPriority = (byte)priority;
	}

	public DTDateTime getSentTime() {
		return mSentTime;
	}

	public void setSentTime(DTDateTime sentTime) {
		this.mSentTime = sentTime;
	}

	public boolean isIsNeedAcknowledgeReceived() {
		return mIsNeedAcknowledgeReceived;
	}

	public void setIsNeedAcknowledgeReceived(boolean isNeedAcknowledgeReceived) {
		this.mIsNeedAcknowledgeReceived = isNeedAcknowledgeReceived;
	}

	public boolean isIsNeedAcknowledgeRead() {
		return mIsNeedAcknowledgeRead;
	}

	public void setIsNeedAcknowledgeRead(boolean isNeedAcknowledgeRead) {
		this.mIsNeedAcknowledgeRead = isNeedAcknowledgeRead;
	}

	public boolean isIsNeedReply() {
		return mIsNeedReply;
	}

	public void setIsNeedReply(boolean isNeedReply) {
		this.mIsNeedReply = isNeedReply;
	}

	public List<IImage> getImages() {
		return mImages;
	}

	public void setImages(List<IImage> images) {
		this.mImages = images;
	}

	public List<IImage> getSignatures() {
		return mSignatures;
	}

	public void setSignatures(List<IImage> signatures) {
		this.mSignatures = signatures;
	}

	public long getActualActivitySID() {
		return mActualActivitySID;
	}

	public void setActualActivitySID(long actualActivitySID) {
		this.mActualActivitySID = actualActivitySID;
	}
	
	public long getRelaySerialNumber() {
		return mRelaySerialNumber;
	}

	public void setRelaySerialNumber(long relaySerialNumber) {
		this.mRelaySerialNumber = relaySerialNumber;
	}

}
