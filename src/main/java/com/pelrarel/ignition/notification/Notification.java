/*
 * Carries one alert as an Android Parcelable: its priority, event type, text, sound and display
 * flags, an optional feedback object and a per-instance random ID. The four-argument constructor
 * stores title and content as string resource keys, which the getters resolve on each call through
 * IgnitionApp's context; the other constructors hold literal text. The config overloads set sound
 * and mode flags after construction. writeToParcel and the private Parcel constructor must handle
 * the same fields in the same order.
 */
package com.pelrarel.ignition.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.util.ResIDUtils;

import java.util.UUID;

/**
 * Notification describe the notification information.
 */
public class Notification implements INotification {

    public static final String MSG_KEY_ALERT_NOTIFICATION = "MSG_KEY_ALERT_NOTIFICATION";
    public static final String MSG_KEY_ALERT_NOTIFICATION_FEEDBACK = "MSG_KEY_ALERT_NOTIFICATION_FEEDBACK";

    private int mNotificationPriority;
    private int mEventType;
    /**
     * The defaults of 6 for sound and 1 for version apply to every constructor that does not set
     * them, including the keyed constructor used for XML templates.
     */
    private int mSoundId = 6;
    private int mSentTime;
    private int mVersion = 1;
    private SerializableFeedback mNotificationFeedback;
    private String mNotificationTitle;
    private String mNotificationContent;
    private String mPreRecordSoundName;
    private boolean mTTSNeeded;
    private boolean mDialogNeeded;
    private boolean mDriverMessageNeeded;
    private boolean mContinuousMode;
    private String mTTSText;
    /**
     * Resource names for title and content. When set, they override the literal text fields on
     * every read.
     */
    private String mNotificationTitleKey;
    private String mNotificationContentKey;
    private boolean mIsMediaPlayer;
    private String mMessageID;
    private String mConfirmButtonText;
    private String mCancelButtonText;
    /**
     * -1 means no countdown was set. This value, the button texts and the two keys are not
     * parceled, so a copy read from a Parcel has -1, null button texts and no keys.
     */
    private int mNotificationCountDownTime = -1;
    /**
     * A fresh random ID is made for each instance. The Parcel constructor replaces it with the
     * sent ID, so a parceled copy keeps the original's ID.
     */
    private String mID = UUID.randomUUID().toString();
    /**
     * Defaults to true and travels as the last boolean in the Parcel.
     */
    private boolean mTimeoutFeedbackResult = true;

    /**
     * Android builds instances from a Parcel through this public static field, which delegates to
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /**
     * Gives empty literal text, no keys, a null TTS text and a zero sent time.
     */
    public Notification() {
        mNotificationPriority = 1;
        mEventType = 0;
        mSoundId = 6;
        mSentTime = 0;
        mVersion = 1;
        this.mNotificationFeedback = null;
        this.mNotificationTitle = "";
        this.mNotificationContent = "";
        this.mPreRecordSoundName = "";
        this.mTTSNeeded = false;
        this.mDialogNeeded = false;
        this.mDriverMessageNeeded = false;
        this.mContinuousMode = false;
        this.mTTSText = null;
    }

    /**
     * EventsParser uses this constructor for templates. title and content become resource keys,
     * and the literal title and content stay null until their getters resolve them.
     */
    public Notification(int priority, int eventType, String title, String content) {
        this.mNotificationPriority = priority;
        this.mEventType = eventType;
        this.mNotificationTitleKey = title;
        this.mNotificationContentKey = content;

        DTDateTime time = DTDateTime.now();
        // Packs the current time of day as HHMMSS; for example, 14:05:09 gives 14*10000 + 5*100 +
        // 9 = 140509.
        this.mSentTime = (time.getHour() * 10000 + time.getMinute() * 100 + time.getSecond());
    }

    /**
     * Stores title and content as literal text with no keys, so the getters return them unchanged.
     */
    public Notification(int priority, int eventType, String title, String content, SerializableFeedback feedback) {
        this.mNotificationPriority = priority;
        this.mEventType = eventType;
        this.mNotificationTitle = title;
        this.mNotificationContent = content;
        this.mNotificationFeedback = feedback;

        DTDateTime time = DTDateTime.now();
        this.mSentTime = (time.getHour() * 10000 + time.getMinute() * 100 + time.getSecond());
    }

    private Notification(Parcel source) {
        // The sizes 5, 6 and 6 match the arrays that writeToParcel creates. Adding a field means
        // changing both methods in the same order.
        int[] intArray = new int[5];
        source.readIntArray(intArray);
        this.mNotificationPriority = intArray[0];
        this.mEventType = intArray[1];
        this.mSoundId = intArray[2];
        this.mSentTime = intArray[3];
        this.mVersion = intArray[4];

        // Read between the int and string arrays because writeToParcel writes it there; a null
        // feedback comes back as null.
        this.mNotificationFeedback = (SerializableFeedback) source.readSerializable();

        String[] strArray = new String[6];
        source.readStringArray(strArray);
        this.mNotificationTitle = strArray[0];
        this.mNotificationContent = strArray[1];
        this.mPreRecordSoundName = strArray[2];
        this.mTTSText = strArray[3];
        this.mID = strArray[4];
        this.mMessageID = strArray[5];

        boolean[] booleanArray = new boolean[6];
        source.readBooleanArray(booleanArray);
        this.mTTSNeeded = booleanArray[0];
        this.mDialogNeeded = booleanArray[1];
        this.mDriverMessageNeeded = booleanArray[2];
        this.mContinuousMode = booleanArray[3];
        this.mIsMediaPlayer = booleanArray[4];
        this.mTimeoutFeedbackResult = booleanArray[5];
    }

    /**
     * Each config overload sets only the fields it names and leaves the rest as they were. The
     * seven-argument form, used by EventsParser, is the only overload that sets the recorded sound
     * name and version.
     */
    @Override
    public void config(int soundId, boolean ttsNeeded, boolean dialogNeeded) {
        this.mSoundId = soundId;
        this.mTTSNeeded = ttsNeeded;
        this.mDialogNeeded = dialogNeeded;
    }

    @Override
    public void config(int soundId, boolean ttsNeeded, boolean dialogNeeded, boolean continuousMode) {
        this.mSoundId = soundId;
        this.mTTSNeeded = ttsNeeded;
        this.mDialogNeeded = dialogNeeded;
        this.mContinuousMode = continuousMode;
    }

    @Override
    public void config(int soundId, boolean ttsNeeded, boolean dialogNeeded, boolean continuousMode, boolean driverMessageNeeded) {
        this.mSoundId = soundId;
        this.mTTSNeeded = ttsNeeded;
        this.mDialogNeeded = dialogNeeded;
        this.mContinuousMode = continuousMode;
        this.mDriverMessageNeeded = driverMessageNeeded;
    }

    @Override
    public void config(int soundId, boolean ttsNeeded, boolean dialogNeeded, boolean continuousMode, boolean driverMessageNeeded, String record, int version) {
        this.mSoundId = soundId;
        this.mTTSNeeded = ttsNeeded;
        this.mDialogNeeded = dialogNeeded;
        this.mContinuousMode = continuousMode;
        this.mDriverMessageNeeded = driverMessageNeeded;
        this.mPreRecordSoundName = record;
        this.mVersion = version;
    }

    @Override
    public int getSentTime() {
        // The HHMMSS value set at construction; 0 from the no-argument constructor, or the
        // parceled value for a copy.
        return mSentTime;
    }

    @Override
    public int getNotificationPriority() {
        return mNotificationPriority;
    }

    @Override
    public void setNotificationPriority(int priority) {
        this.mNotificationPriority = priority;
    }

    @Override
    public int getEventType() {
        return mEventType;
    }

    @Override
    public void setEventType(int eventType) {
        this.mEventType = eventType;
    }

    @Override
    public int getSoundId() {
        return mSoundId;
    }

    @Override
    public void setSoundId(int soundId) {
        this.mSoundId = soundId;
    }

    @Override
    public boolean isTtsNeeded() {
        return mTTSNeeded;
    }

    @Override
    public void setTTSNeeded(boolean isTTSNeeded) {
        this.mTTSNeeded = isTTSNeeded;
    }

    @Override
    public boolean isDialogNeeded() {
        return mDialogNeeded;
    }

    @Override
    public void setDialogNeeded(boolean isDialogNeeded) {
        this.mDialogNeeded = isDialogNeeded;
    }

    @Override
    public boolean isDriverMessageNeeded() {
        return mDriverMessageNeeded;
    }

    @Override
    public void setDriverMessageNeeded(boolean mDriverMessageNeeded) {
        this.mDriverMessageNeeded = mDriverMessageNeeded;
    }

    @Override
    public boolean isContinuousMode() {
        return mContinuousMode;
    }

    @Override
    public SerializableFeedback getNotificationFeedback() {
        return mNotificationFeedback;
    }

    @Override
    public void setNotificationFeedback(SerializableFeedback feedback) {
        this.mNotificationFeedback = feedback;
    }

    @Override
    public String getNotificationTitle() {
        if (!StringUtils.isEmpty(mNotificationTitleKey)) {
            // Re-resolved on every call while a key exists, so a value passed to
            // setNotificationTitle is overwritten on the next read. Resolving needs IgnitionApp's
            // context.
            mNotificationTitle = IgnitionApp.getContext().getString(ResIDUtils.getStringResID(IgnitionApp.getContext(), mNotificationTitleKey));
        }
        return StringUtils.notNullStr(mNotificationTitle);
    }

    @Override
    public void setNotificationTitle(String title) {
        this.mNotificationTitle = title;
    }

    @Override
    public String getNotificationContent() {
        if (!StringUtils.isEmpty(mNotificationContentKey)) {
            // Same rule as the title: a content key wins over any literal content.
            mNotificationContent = IgnitionApp.getContext().getString(ResIDUtils.getStringResID(IgnitionApp.getContext(), mNotificationContentKey));
        }
        return StringUtils.notNullStr(mNotificationContent);
    }

    @Override
    public void setNotificationContent(String content) {
        this.mNotificationContent = content;
    }

    @Override
    public String getPreRecordSoundName() {
        return mPreRecordSoundName;
    }

    @Override
    public int getVersion() {
        return this.mVersion;
    }

    @Override
    public void setTtsText(String mTTSText) {
        this.mTTSText = mTTSText;
    }

    @Override
    public String getTtsText() {
        return mTTSText;
    }

    @Override
    public String getId() {
        return this.mID;
    }

    @Override
    public boolean isMediaPlayer() {
        return mIsMediaPlayer;
    }

    @Override
    public void setIsMediaPlayer(boolean isMediaPlayer) {
        this.mIsMediaPlayer = isMediaPlayer;
    }

    @Override
    public String getMessageId() {
        return this.mMessageID;
    }

    @Override
    public void setMessageId(String messageId) {
        this.mMessageID = messageId;
    }

    @Override
    public String getConfirmButtonText() {
        return mConfirmButtonText;
    }

    @Override
    public void setConfirmButtonText(String mConfirmButtonText) {
        this.mConfirmButtonText = mConfirmButtonText;
    }

    @Override
    public String getCancelButtonText() {
        return mCancelButtonText;
    }

    @Override
    public void setCancelButtonText(String mCancelButtonText) {
        this.mCancelButtonText = mCancelButtonText;
    }

    @Override
    public int getNotificationCountDownTime() {
        return mNotificationCountDownTime;
    }

    @Override
    public void setNotificationCountDownTime(int notificationCountDownTime) {
        this.mNotificationCountDownTime = notificationCountDownTime;
    }

    @Override
    public String toString() {
        // Calls getNotificationTitle, so logging a keyed notification also resolves its resource
        // string.
        return this.getNotificationTitle() + " : DialogNeeded -> " + this.isDialogNeeded() + "; TTSNeeded -> " + this.isTtsNeeded() + "; DriverMessageNeeded -> " + this.isDriverMessageNeeded() + "; ContinuousMode -> " + this.isContinuousMode();
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[]{mNotificationPriority, mEventType, mSoundId, mSentTime, mVersion});
        dest.writeSerializable(mNotificationFeedback);
        // Writes the title and content fields, not the keys. A keyed notification therefore
        // carries its resolved text only if its getters ran before this, and the receiver sees
        // literal text with no keys.
        dest.writeStringArray(new String[]{mNotificationTitle, mNotificationContent, mPreRecordSoundName, mTTSText, mID, mMessageID});
        // The order here fixes the indexes the Parcel constructor reads; for example,
        // mIsMediaPlayer is index 4.
        dest.writeBooleanArray(new boolean[]{mTTSNeeded, mDialogNeeded, mDriverMessageNeeded, mContinuousMode, mIsMediaPlayer, mTimeoutFeedbackResult});
    }

    /**
     * Gets the value indicating if timeout feedback result .
     *
     * @return the true if timeout feedback result; false otherwise.
     */
    @Override
    public boolean isTimeoutFeedbackResult() {
        return mTimeoutFeedbackResult;
    }

    /**
     * Sets the value indicating if timeout feedback result .
     *
     * @param timeoutFeedbackResult the timeout feedback result.
     */
    public void setTimeoutFeedbackResult(boolean timeoutFeedbackResult){
        this.mTimeoutFeedbackResult = timeoutFeedbackResult;
    }
}
