/*
 * Holds one driver message and its delivery state, and flattens it into an Android Parcel so it
 * can cross process boundaries. The fields cover content, box, priority, type, send status, four
 * timestamps, and need/finish flag pairs for reply, received-acknowledge and read-acknowledge.
 * They are read and written through the IMessage accessors. writeToParcel packs the fields into
 * four typed arrays, and the private Parcel constructor, reached through CREATOR, unpacks them in
 * the same order, so the two must always change together. Public constructors either store every
 * status value as given or derive send status and finish flags from which times are present, while
 * copyFrom lets subclasses take over another message's state.
 */
package com.dorderix.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessagePriority;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.UUID;

/**
 * The base message implementation, parcelable so it can be passed between processes
 */
public class BaseMessage implements IMessage {
    /**
     * Function type codes passed to setFunctionType and returned by getFunctionType; the byte
     * values widen unchanged into the int field.
     */
    public static final byte FUNCTION_TYPE_STANDARD = 0x01;
    public static final byte FUNCTION_TYPE_SCHEDULE = 0x02;
    public static final byte FUNCTION_TYPE_OTA = 0x03;
    public static final byte FUNCTION_TYPE_TRIP_ACTIVITY_REPLY = 0x04;
    public static final byte FUNCTION_TYPE_COMPLETE_ROUTE = 0x05;
    public static final byte FUNCTION_TYPE_SUSPEND_ROUTE = 0x06;
    public static final byte FUNCTION_TYPE_RPC = 0x07;
    public static final byte FUNCTION_TYPE_DROP_HOOK_TRAILER = 0x0B;
    public static final byte FUNCTION_TYPE_DELETE_ROUTE = 0x0C;

    /**
     * Starts as FUNCTION_TYPE_STANDARD; no constructor assigns it, so inside this class only
     * setFunctionType and copyFrom change it.
     */
    private int mFunctionType = FUNCTION_TYPE_STANDARD;

    /**
     * 1.The message id 2.The driver id 3.The message title 4.The message body 5.The reply message id 6.The sender name
     */
    private String mMessageId;
    /**
     * Stays null unless a driver-id constructor, setDriverId, copyFrom or the parcel supplies it.
     */
    private String mDriverId;
    private String mMessageTitle;
    private String mMessageBody;
    /**
     * Filled by the constructors that take every status value; the time-derived constructors never
     * assign it, so it stays null there.
     */
    private String mReplyMessageID;
    /**
     * Set only through setSenderName, copyFrom or the parcel; no constructor assigns it.
     */
    private String mSenderName;

    /**
     * 1.The message box 2.The message priority 3.The message type 4.The message send status
     */
    private int mMessageBox;
    /**
     * These hold codes from MessageBox, MessagePriority, MessageType and MessageSendStatus; the
     * setters store any int without a range check.
     */
    private int mMessagePriority;
    private int mMessageType;
    private int mSendStatus;

    /**
     * 1.The sent time 2.The replied time 3.The received time 4.The read time
     */
    private DTDateTime mSentTime;
    /**
     * A null time means the event has not happened; in a Parcel it travels as 0 and is read back
     * as null.
     */
    private DTDateTime mRepliedTime;
    private DTDateTime mReceivedTime;
    private DTDateTime mReadTime;

    /**
     * 1.The message needs to be replied flag 2.The message has been replied flag
     */
    private boolean mIsNeedReply;
    /**
     * Each need flag says the event was requested and the matching finish flag says it is done;
     * the time-derived constructor sets a finish flag only when its need flag is true and its time
     * is non-null.
     */
    private boolean mIsFinishReplied;

    /**
     * 1.The message needs acknowledge received flag 2.The message has been acknowledge received flag
     */
    private boolean mIsNeedAcknowledgeReceived;
    private boolean mIsFinishAcknoledgeReceived;

    /**
     * 1.The message needs acknowledge read flag 2.The message has been acknowledge read flag
     */
    private boolean mIsNeedAcknowledgeRead;
    private boolean mIsFinishAcknoledgeRead;

    /**
     * The serial number associated with message
     */
    private long mRelaySerialNumber;

    /**
     * The message has been marked for deletion
     */
    private boolean mMarkAsDeleted;

    /**
     * Builds a blank outgoing-style text message with defaults; driver id, sender name and reply
     * id are left null.
     */
    public BaseMessage() {
        // A fresh random UUID gives each default-constructed message its own id.
        mMessageId = UUID.randomUUID().toString();
        mMessageTitle = "";
        mMessageBody = "";
        mMessageBox = MessageBox.BOX_INBOX;
        mMessagePriority = MessagePriority.PRIORITY_MEDIUM;
        mMessageType = MessageType.TYPE_TEXT;
        mSentTime = DTDateTime.now();
        // Status starts at STATUS_FAILED even though a sent time was just set; only setSendStatus
        // or copyFrom change it later.
        mSendStatus = MessageSendStatus.STATUS_FAILED;
        mIsNeedReply = false;
        mRepliedTime = null;
        mIsFinishReplied = false;
        mIsNeedAcknowledgeReceived = false;
        mReceivedTime = null;
        mIsFinishAcknoledgeReceived = false;
        mIsNeedAcknowledgeRead = false;
        mReadTime = null;
        mIsFinishAcknoledgeRead = false;
        // The relay serial is sampled from VehicleApplication at construction time, not when the
        // message is sent.
        mRelaySerialNumber = VehicleApplication.getAssociatedSerialNumber();
        mMarkAsDeleted = false;
    }

    /**
     * Reads back exactly what writeToParcel wrote. The array sizes 6, 4, 5 and 7 and the index of
     * each field must match that method, or values land in the wrong fields. Parcel's read*Array
     * calls also expect the same lengths that were written.
     */
    private BaseMessage(Parcel in) {
        String[] strings = new String[6];
        in.readStringArray(strings);
        this.mMessageId = strings[0];
        this.mDriverId = strings[1];
        this.mMessageTitle = strings[2];
        this.mMessageBody = strings[3];
        this.mReplyMessageID = strings[4];
        this.mSenderName = strings[5];

        int[] ints = new int[4];
        in.readIntArray(ints);
        this.mMessageBox = ints[0];
        this.mMessagePriority = ints[1];
        this.mMessageType = ints[2];
        this.mSendStatus = ints[3];

        long[] longs = new long[5];
        in.readLongArray(longs);
        // Times come back through getDateTime, so a written 0 becomes null here.
        this.mSentTime = getDateTime(longs[0]);
        this.mRepliedTime = getDateTime(longs[1]);
        this.mReceivedTime = getDateTime(longs[2]);
        this.mReadTime = getDateTime(longs[3]);
        // In this constructor the relay serial comes from the parcel, not from VehicleApplication.
        this.mRelaySerialNumber = longs[4];

        boolean[] booleans = new boolean[7];
        in.readBooleanArray(booleans);
        this.mIsNeedReply = booleans[0];
        this.mIsFinishReplied = booleans[1];
        this.mIsNeedAcknowledgeReceived = booleans[2];
        this.mIsFinishAcknoledgeReceived = booleans[3];
        this.mIsNeedAcknowledgeRead = booleans[4];
        this.mIsFinishAcknoledgeRead = booleans[5];
        this.mMarkAsDeleted = booleans[6];
    }

    /**
     * Stores every value as given, including send status and all finish flags; only the id is
     * checked, and the relay serial is still taken from VehicleApplication rather than passed in.
     */
    public BaseMessage(String iMessageId,
                       String iMessageTitle,
                       String iMessageBody,
                       int iMessageBox,
                       int iMessagePriority,
                       int iMessageType,
                       DTDateTime iSentTime,
                       int iSendStatus,
                       boolean iIsNeedReply,
                       DTDateTime iRepliedTime,
                       String iReplyMessageID,
                       boolean iIsFinishReplied,
                       boolean iIsNeedAcknowledgeReceived,
                       DTDateTime iReceivedTime,
                       boolean iIsFinishAcknoledgeReceived,
                       boolean iIsNeedAcknowledgeRead,
                       DTDateTime iReadTime,
                       boolean iIsFinishAcknoledgeRead,
                       boolean iMarkAsDeleted) {
        // When StringUtils.isEmpty reports the id empty, a random UUID replaces it so a
        // constructed message starts with an id.
        if (!StringUtils.isEmpty(iMessageId)) {
            mMessageId = iMessageId;
        } else {
            mMessageId = UUID.randomUUID().toString();
        }
        mMessageTitle = iMessageTitle;
        mMessageBody = iMessageBody;
        mMessageBox = iMessageBox;
        mMessagePriority = iMessagePriority;
        mMessageType = iMessageType;
        mSentTime = iSentTime;
        mSendStatus = iSendStatus;
        mIsNeedReply = iIsNeedReply;
        mRepliedTime = iRepliedTime;
        mReplyMessageID = iReplyMessageID;
        mIsFinishReplied = iIsFinishReplied;
        mIsNeedAcknowledgeReceived = iIsNeedAcknowledgeReceived;
        mReceivedTime = iReceivedTime;
        mIsFinishAcknoledgeReceived = iIsFinishAcknoledgeReceived;
        mIsNeedAcknowledgeRead = iIsNeedAcknowledgeRead;
        mReadTime = iReadTime;
        mIsFinishAcknoledgeRead = iIsFinishAcknoledgeRead;
        mRelaySerialNumber = VehicleApplication.getAssociatedSerialNumber();
        mMarkAsDeleted = iMarkAsDeleted;
    }

    // Send status and finish flags are derived from the given times
    public BaseMessage(String iMessageId,
                       String iMessageTitle,
                       String iMessageBody,
                       int iMessageBox,
                       int iMessagePriority,
                       int iMessageType,
                       DTDateTime iSentTime,
                       boolean iIsNeedReply,
                       DTDateTime iRepliedTime,
                       boolean iIsNeedAcknowledgeReceived,
                       DTDateTime iReceivedTime,
                       boolean iIsNeedAcknowledgeRead,
                       DTDateTime iReadTime,
                       boolean iMarkAsDeleted) {
        if (!StringUtils.isEmpty(iMessageId)) {
            mMessageId = iMessageId;
        } else {
            mMessageId = UUID.randomUUID().toString();
        }
        // Unlike the full-status constructor, this one never assigns mReplyMessageID, which stays
        // null.
        mMessageTitle = iMessageTitle;
        mMessageBody = iMessageBody;
        mMessageBox = iMessageBox;
        mMessagePriority = iMessagePriority;
        mMessageType = iMessageType;
        mSentTime = iSentTime;
        // Send status is STATUS_SUCCESS exactly when a sent time is given; a null iSentTime gives
        // STATUS_FAILED.
        if (mSentTime == null) {
            mSendStatus = MessageSendStatus.STATUS_FAILED;
        } else {
            mSendStatus = MessageSendStatus.STATUS_SUCCESS;
        }
        mIsNeedReply = iIsNeedReply;
        mRepliedTime = iRepliedTime;
        // For example, iIsNeedReply true with iRepliedTime null gives false, and true with a time
        // gives true. False with a time still gives false, because no reply was asked for. The two
        // acknowledge flags below follow the same rule.
        mIsFinishReplied = iIsNeedReply && (iRepliedTime != null);
        mIsNeedAcknowledgeReceived = iIsNeedAcknowledgeReceived;
        mReceivedTime = iReceivedTime;
        mIsFinishAcknoledgeReceived = iIsNeedAcknowledgeReceived && (iReceivedTime != null);
        mIsNeedAcknowledgeRead = iIsNeedAcknowledgeRead;
        mReadTime = iReadTime;
        mIsFinishAcknoledgeRead = iIsNeedAcknowledgeRead && (iReadTime != null);
        mRelaySerialNumber = VehicleApplication.getAssociatedSerialNumber();
        mMarkAsDeleted = iMarkAsDeleted;
    }

    /**
     * Same as the full-status constructor, then records the driver id.
     */
    public BaseMessage(String iMessageId,
                       String iMessageTitle,
                       String iMessageBody,
                       int iMessageBox,
                       int iMessagePriority,
                       int iMessageType,
                       DTDateTime iSentTime,
                       int iSendStatus,
                       boolean iIsNeedReply,
                       DTDateTime iRepliedTime,
                       String iReplyMessageID,
                       boolean iIsFinishReplied,
                       boolean iIsNeedAcknowledgeReceived,
                       DTDateTime iReceivedTime,
                       boolean iIsFinishAcknoledgeReceived,
                       boolean iIsNeedAcknowledgeRead,
                       DTDateTime iReadTime,
                       boolean iIsFinishAcknoledgeRead,
                       boolean iMarkAsDeleted,
                       String iDriverId) {
        this(iMessageId, iMessageTitle, iMessageBody, iMessageBox,
                iMessagePriority, iMessageType, iSentTime, iSendStatus,
                iIsNeedReply, iRepliedTime, iReplyMessageID, iIsFinishReplied,
                iIsNeedAcknowledgeReceived, iReceivedTime, iIsFinishAcknoledgeReceived,
                iIsNeedAcknowledgeRead, iReadTime, iIsFinishAcknoledgeRead, iMarkAsDeleted);
        // Assigned after this(...) because Java requires the delegating call to be the first
        // statement.
        mDriverId = iDriverId;
    }

    /**
     * Time-derived variant that also records the driver id after delegating.
     */
    public BaseMessage(String iMessageId,
                       String iMessageTitle,
                       String iMessageBody,
                       int iMessageBox,
                       int iMessagePriority,
                       int iMessageType,
                       DTDateTime iSentTime,
                       boolean iIsNeedReply,
                       DTDateTime iRepliedTime,
                       boolean iIsNeedAcknowledgeReceived,
                       DTDateTime iReceivedTime,
                       boolean iIsNeedAcknowledgeRead,
                       DTDateTime iReadTime,
                       boolean iMarkAsDeleted,
                       String iDriverId) {
        this(iMessageId, iMessageTitle, iMessageBody, iMessageBox,
                iMessagePriority, iMessageType, iSentTime,
                iIsNeedReply, iRepliedTime, iIsNeedAcknowledgeReceived, iReceivedTime,
                iIsNeedAcknowledgeRead, iReadTime, iMarkAsDeleted);
        mDriverId = iDriverId;
    }

    /**
     * Builds a Name=value; list for logging; null strings and times print as "null". Driver id,
     * sender name, reply id and function type are not included.
     */
    @Override
    public String toString() {
        String message = "MessageId=" + mMessageId + ";" + "MessageTitle=" + mMessageTitle + ";"
                + "MessageBody=" + mMessageBody + ";" + "MessageBox=" + mMessageBox + ";"
                + "MessagePriority=" + mMessagePriority + ";" + "MessageType=" + mMessageType + ";"
                + "SentTime=" + mSentTime + ";" + "SendStatus=" + mSendStatus + ";"
                + "IsNeedReply=" + mIsNeedReply + ";" + "RepliedTime=" + mRepliedTime + ";"
                + "IsFinishReplied=" + mIsFinishReplied + ";" + "IsNeedAcknowledgeReceived=" + mIsNeedAcknowledgeReceived + ";"
                + "ReceivedTime=" + mReceivedTime + ";" + "IsFinishAcknoledgeReceived=" + mIsFinishAcknoledgeReceived + ";"
                + "IsNeedAcknowledgeRead=" + mIsNeedAcknowledgeRead + ";" + "ReadTime=" + mReadTime + ";"
                + "IsFinishAcknoledgeRead=" + mIsFinishAcknoledgeRead + ";" + "mRelaySerialNumber=" + mRelaySerialNumber + ";"
                + "MarkAsDeleted=" + mMarkAsDeleted + ";";
        return message;
    }

    @Override
    public String getMessageId() {
        return mMessageId;
    }

    @Override
    public void setMessageId(String iMessageId) {
        this.mMessageId = iMessageId;
    }

    @Override
    public String getMessageTitle() {
        return mMessageTitle;
    }

    @Override
    public void setMessageTitle(String iMessageTitle) {
        this.mMessageTitle = iMessageTitle;
    }

    @Override
    public String getMessageBody() {
        return mMessageBody;
    }

    @Override
    public void setMessageBody(String iMessageBody) {
        this.mMessageBody = iMessageBody;
    }

    @Override
    public String getSenderName() {
        return mSenderName;
    }

    @Override
    public void setSenderName(String iSenderName) {
        mSenderName = iSenderName;
    }

    @Override
    public void setMessageBox(int iMessageBox) {
        this.mMessageBox = iMessageBox;
    }

    @Override
    public int getMessageBox() {
        return mMessageBox;
    }

    @Override
    public int getMessagePriority() {
        return mMessagePriority;
    }

    @Override
    public void setMessagePriority(int iMessagePriority) {
        this.mMessagePriority = iMessagePriority;
    }

    @Override
    public int getMessageType() {
        return mMessageType;
    }

    @Override
    public void setMessageType(int iMessageType) {
        this.mMessageType = iMessageType;
    }

    @Override
    public void setSentTime(DTDateTime iSentTime) {
        this.mSentTime = iSentTime;
    }

    @Override
    public DTDateTime getSentTime() {
        return mSentTime;
    }

    /**
     * Returns the stored finish flag, not whether a reply time exists.
     */
    @Override
    public boolean isReplied() {
        return mIsFinishReplied;
    }

    @Override
    public void setRepliedStatus(boolean iIsFinishReplied) {
        this.mIsFinishReplied = iIsFinishReplied;
    }

    /**
     * Only exactly 1 maps to true; any other int, such as 0 or 2, sets false.
     */
    @Override
    public void setRepliedStatus(int iIsFinishReplied) {
        this.mIsFinishReplied = iIsFinishReplied == 1 ? true : false;
    }

    @Override
    public void setReplyTime(DTDateTime iRepliedTime) {
        this.mRepliedTime = iRepliedTime;
    }

    @Override
    public DTDateTime getReplyTime() {
        return mRepliedTime;
    }

    @Override
    public String getReplyMessageID() {
        return mReplyMessageID;
    }

    @Override
    public void setReplyMessageID(String iReplyMessageID) {
        this.mReplyMessageID = iReplyMessageID;
    }

    @Override
    public boolean isFinishAcknowledgeReceived() {
        return mIsFinishAcknoledgeReceived;
    }

    @Override
    public void setAcknowledgeReceivedStatus(boolean iIsFinishAcknoledgeReceived) {
        this.mIsFinishAcknoledgeReceived = iIsFinishAcknoledgeReceived;
    }

    /**
     * Same 1-means-true mapping as setRepliedStatus(int).
     */
    @Override
    public void setAcknowledgeReceivedStatus(int iIsFinishAcknoledgeReceived) {
        this.mIsFinishAcknoledgeReceived = iIsFinishAcknoledgeReceived == 1 ? true : false;
    }

    @Override
    public void setReceivedTime(DTDateTime iReceivedTime) {
        this.mReceivedTime = iReceivedTime;
    }

    @Override
    public DTDateTime getReceivedTime() {
        return mReceivedTime;
    }

    @Override
    public boolean isFinishAcknowledgeRead() {
        return mIsFinishAcknoledgeRead;
    }

    @Override
    public void setAcknowledgeReadStatus(boolean iIsFinishAcknoledgeRead) {
        this.mIsFinishAcknoledgeRead = iIsFinishAcknoledgeRead;
    }

    /**
     * Same 1-means-true mapping as setRepliedStatus(int).
     */
    @Override
    public void setAcknowledgeReadStatus(int iIsFinishAcknoledgeRead) {
        this.mIsFinishAcknoledgeRead = iIsFinishAcknoledgeRead == 1 ? true : false;
    }

    @Override
    public void setReadTime(DTDateTime iReadTime) {
        this.mReadTime = iReadTime;
    }

    @Override
    public DTDateTime getReadTime() {
        return mReadTime;
    }

    /**
     * Read means a read time exists and its year is after 2000. A read time in 2001 gives true,
     * while one in 2000 or earlier gives false. It does not consult mIsFinishAcknoledgeRead.
     */
    @Override
    public boolean isRead() {
        return (mReadTime != null && mReadTime.getYear() - 2000 > 0) ? true : false;
    }

    @Override
    public boolean isNeedReplied() {
        return mIsNeedReply;
    }

    @Override
    public void setNeedReplied(boolean iIsNeedReply) {
        this.mIsNeedReply = iIsNeedReply;
    }

    /**
     * Same 1-means-true mapping as setRepliedStatus(int).
     */
    @Override
    public void setIsNeedReplied(int iIsNeedReply) {
        this.mIsNeedReply = iIsNeedReply == 1 ? true : false;
    }

    @Override
    public boolean isNeedAcknowledgeReceived() {
        return mIsNeedAcknowledgeReceived;
    }

    @Override
    public void setNeedAcknowledgeReceived(boolean iIsNeedAcknowledgeReceived) {
        this.mIsNeedAcknowledgeReceived = iIsNeedAcknowledgeReceived;
    }

    /**
     * Same 1-means-true mapping as setRepliedStatus(int).
     */
    @Override
    public void setNeedAcknowledgeReceived(int iIsNeedAcknowledgeReceived) {
        this.mIsNeedAcknowledgeReceived = iIsNeedAcknowledgeReceived == 1 ? true : false;
    }

    @Override
    public boolean isNeedAcknowledgeRead() {
        return mIsNeedAcknowledgeRead;
    }

    @Override
    public void setNeedAcknowledgeRead(boolean iIsNeedAcknowledgeRead) {
        mIsNeedAcknowledgeRead = iIsNeedAcknowledgeRead;
    }

    /**
     * Same 1-means-true mapping as setRepliedStatus(int).
     */
    @Override
    public void setNeedAcknowledgeRead(int iIsNeedAcknowledgeRead) {
        mIsNeedAcknowledgeRead = iIsNeedAcknowledgeRead == 1 ? true : false;
    }

    @Override
    public long getRelaySerialNumber() {
        return mRelaySerialNumber;
    }

    @Override
    public void setRelaySerialNumber(long iRelaySerialNumber) {
        mRelaySerialNumber = iRelaySerialNumber;
    }

    /**
     * One-way: there is no method to clear the flag, so it returns to false only through a
     * constructor or the parcel.
     */
    @Override
    public void markAsDeleted() {
        mMarkAsDeleted = true;
    }

    @Override
    public boolean isMarkedDeleted() {
        return mMarkAsDeleted;
    }

    @Override
    public void setSendStatus(int iSendStatus) {
        this.mSendStatus = iSendStatus;
    }

    @Override
    public int getSendStatus() {
        return mSendStatus;
    }

    @Override
    public void setDriverId(String iDriverId) {
        mDriverId = iDriverId;
    }

    @Override
    public String getDriverId() {
        return mDriverId;
    }

    /**
     * The order of fields inside each array is the contract with the Parcel constructor. Adding a
     * field means extending the array here and the matching size and index there. The flags
     * argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{mMessageId, mDriverId, mMessageTitle, mMessageBody, mReplyMessageID, mSenderName});
        dest.writeIntArray(new int[]{mMessageBox, mMessagePriority, mMessageType, mSendStatus});
        // Null times are written as 0 through getTime so they fit in the long array.
        dest.writeLongArray(new long[]{getTime(mSentTime), getTime(mRepliedTime), getTime(mReceivedTime), 
                getTime(mReadTime), mRelaySerialNumber});
        dest.writeBooleanArray(new boolean[]{mIsNeedReply, mIsFinishReplied, mIsNeedAcknowledgeReceived, 
                mIsFinishAcknoledgeReceived, mIsNeedAcknowledgeRead, mIsFinishAcknoledgeRead, mMarkAsDeleted});
    }

    /**
     * Maps a missing time to 0; getDateTime performs the reverse mapping.
     */
    private long getTime(DTDateTime iDTDateTime) {
        return iDTDateTime != null ? iDTDateTime.getTime() : 0;
    }

    /**
     * Treats 0 as absent, so any time whose getTime() is 0 also comes back as null.
     */
    private DTDateTime getDateTime(long iTime) {
        return iTime == 0 ? null : new DTDateTime(iTime);
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild a BaseMessage from a Parcel; newArray
     * only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<BaseMessage> CREATOR = new Parcelable.Creator<BaseMessage>() {
        @Override
        public BaseMessage createFromParcel(Parcel source) {
            return new BaseMessage(source);
        }

        @Override
        public BaseMessage[] newArray(int size) {
            return new BaseMessage[size];
        }
    };

    @Override
    public int getFunctionType() {
        return mFunctionType;
    }

    @Override
    public void setFunctionType(int iFunctionType) {
        mFunctionType = iFunctionType;
    }

    /**
     * Overwrites this message's state with the source's values through its getters, and a null
     * source leaves everything unchanged. Strings and DTDateTime values are shared references, not
     * cloned.
     */
    protected void copyFrom(BaseMessage iMessage) {
        if (iMessage == null) {
            return;
        }
        mMessageId = iMessage.getMessageId();
        mDriverId = iMessage.getDriverId();
        mMessageTitle = iMessage.getMessageTitle();
        mMessageBody = iMessage.getMessageBody();
        mSenderName = iMessage.getSenderName();
        mMessageBox = iMessage.getMessageBox();
        mMessagePriority = iMessage.getMessagePriority();
        mMessageType = iMessage.getMessageType();
        mSentTime = iMessage.getSentTime();
        mIsNeedReply = iMessage.isNeedReplied();
        mRepliedTime = iMessage.getReplyTime();
        mReplyMessageID = iMessage.getReplyMessageID();
        mIsFinishReplied = iMessage.isReplied();
        mIsNeedAcknowledgeReceived = iMessage.isNeedAcknowledgeReceived();
        mReceivedTime = iMessage.getReceivedTime();
        mIsFinishAcknoledgeReceived = iMessage.isFinishAcknowledgeReceived();
        mIsNeedAcknowledgeRead = iMessage.isNeedAcknowledgeRead();
        mReadTime = iMessage.getReadTime();
        // The read-acknowledged flag is copied from the source's finish flag.
        mIsFinishAcknoledgeRead = iMessage.isFinishAcknowledgeRead();
        // Besides setFunctionType, this is the only way the function type moves from one message
        // to another.
        mFunctionType = iMessage.getFunctionType();
        mSendStatus = iMessage.getSendStatus();
        // Replaces the relay serial sampled at construction with the source's.
        mRelaySerialNumber = iMessage.getRelaySerialNumber();
    }
}
