package com.dorderix.common.contract;

import android.os.Parcelable;

public interface INotification extends Parcelable
{
    /**
     * Expired time limit so we can remove this notification
     *
     * @return Notification milliseconds
     */
    public int getNotificationCountDownTime();

    /**
     * Set Expired time limit so we can remove this notification
     *
     * @param milliseconds Notification countdown time
     */
    public void setNotificationCountDownTime(int milliseconds);

    /**
     * Identifier/category who produces the notification
     *
     * @return ID
     */
    public String getId();

    /**
     * Cross-Reference message. eg: In dispatch messaging, it's package id
     *
     * @return The reference string
     */
    public String getMessageId();

    /**
     * Cross-Reference message. eg: In dispatch messaging, it's package id
     *
     * @param referenceString Reference for this message
     */
    public void setMessageId(String referenceString);

    /**
     * Handling feedback
     *
     * @return Notification feedback
     */
    public SerializableFeedback getNotificationFeedback();

    /**
     * Handling feedback
     *
     * @param feedback Notification feedback
     */
    public void setNotificationFeedback(SerializableFeedback feedback);

    /**
     * Handle notification priority
     *
     * @return Notification priority
     */
    public int getNotificationPriority();

    /**
     * Handle notification priority
     *
     * @param priorityLevel Notification priority
     */
    public void setNotificationPriority(int priorityLevel);

    /**
     * Time that notification got sent
     *
     * @return Time that notification got sent
     */
    public int getSentTime();

    /**
     * Title for the popup when this notification is shows
     *
     * @return Notification title
     */
    public String getNotificationTitle();

    /**
     * Mark down notification title for the popup when this notification is shows
     *
     * @param title Notification title
     */
    public void setNotificationTitle(String title);

    /**
     * Content for the popup when this notification is shows
     *
     * @return Notification content
     */
    public String getNotificationContent();

    /**
     * Mark down content for the popup when this notification is shows
     *
     * @param message Notification content
     */
    public void setNotificationContent(String message);

    /**
     * Text for message that needs to be read by TTS
     *
     * @return TTS text
     */
    public String getTtsText();

    /**
     * Set text for message that needs to be read by TTS
     *
     * @param message TTS text
     */
    public void setTtsText(String message);
    
    /**
     * This should NOT be empty if needMediaPlay is TRUE
     *
     * @return SoundId
     */
    public int getSoundId();

    /**
     * Mark down soundId in case it needs media play
     *
     * @param soundId Sound ID
     */
    public void setSoundId(int soundId);

    /**
     * Set event type
     *
     * @param eventType Event ID
     */
    public void setEventType(int eventType);

    /**
     * Get event type for this notification
     *
     * @return Event type
     */
    public int getEventType();

    /**
     * Description String for Confirm Button
     *
     * @return Confirm button text
     */
    public String getConfirmButtonText();

    /**
     * Description String for Confirm Button
     *
     * @param confirmButtonText Confirm button text
     */
    public void setConfirmButtonText(String confirmButtonText);

    /**
     * Description String for Cancel Button
     *
     * @return Cancel button text
     */
    public String getCancelButtonText();

    /**
     * Description String for Cancel Button
     *
     * @param cancelButtonText Cancel button text
     */
    public void setCancelButtonText(String cancelButtonText);

    /**
     * For a notification, other windows can suppress it when needed. eg: In dispatch, when New Package Screen
     * is up, others are suppressed. If it is TRUE, notification maanger still can pick it up.
     *
     * @return Dialog needed
     */
    public boolean isDialogNeeded();

    /**
     * Set if notification manager needs to show popup
     *
     * @param dialogNeeded TRUE if dialog is needed
     */
    public void setDialogNeeded(boolean dialogNeeded);

    /**
     * Get if notification manager needs to read this message out by TTS
     *
     * @return TRUE if TTS is needed
     */
    public boolean isTtsNeeded();

    /**
     * Set if notification manager needs to read this message out by TTS
     *
     * @param ttsNeeded TRUE if TTS is needed
     */
    public void setTTSNeeded(boolean ttsNeeded);

    /**
     * Tells whether we've timed out or validated the feedback
     *
     * @return TRUE if we've timed out
     */
    public boolean isTimeoutFeedbackResult();

    /**
     * Tells notification manager this notification can be forwarded to SPIKE
     *
     * @return TRUE if driver message is needed
     */
    public boolean isDriverMessageNeeded();

    /**
     * Set this notification to be forwarded to SPIKE
     *
     * @param forwardMessageNeeded TRUE if driver message is needed
     */
    public void setDriverMessageNeeded(boolean forwardMessageNeeded);

    /**
     * SND should push its notification version so later comparing can decide if SPIKE can process it.
     *
     * @return Interface version
     */
    public int getVersion();

    /**
     * Get pre-record sound
     *
     * @return Pre-record sound
     */
    public String getPreRecordSoundName();

    /**
     * SND should maintain this info if this notification has to be played back
     *
     * @param isMediaPlay TRUE if this notification needs to play record
     */
    public void setIsMediaPlayer(boolean isMediaPlay);

    /**
     * Check the sound type of this sound
     *
     * @return TRUE if this notification needs to play record
     */
    public boolean isMediaPlayer();

    /**
     * Loop or single-play the sound if the flag is marked from caller
     *
     * @return TRUE if it is continuous playing mode
     */
    public boolean isContinuousMode();

    /**
     * Config params before sending to notification manager
     *
     * @param soundId             Sound ID
     * @param ttsNeeded           TRUE if the TTS engine is needed
     * @param dialogNeeded        TRUE if there should be a dialog
     * @param continuousMode      TRUE for continuous mode
     * @param driverMessageNeeded TRUE if a driver message is needed
     * @param record              Pre-recorded sound name
     * @param version             Version
     */
    public void config(int soundId, boolean ttsNeeded, boolean dialogNeeded, boolean continuousMode, boolean driverMessageNeeded, String record, int version);

    /**
     * Config params before sending to notification manager
     *
     * @param soundId             Sound ID
     * @param ttsNeeded           TRUE if the TTS engine is needed
     * @param dialogNeeded        TRUE if there should be a dialog
     */
    public void config(int soundId, boolean ttsNeeded, boolean dialogNeeded);

    /**
     * Config params before sending to notification manager
     *
     * @param soundId             Sound ID
     * @param ttsNeeded           TRUE if the TTS engine is needed
     * @param dialogNeeded        TRUE if there should be a dialog
     * @param continuousMode      TRUE for continuous mode
     */
    public void config(int soundId, boolean ttsNeeded, boolean dialogNeeded, boolean continuousMode);

    /**
     * Config params before sending to notification manager
     *
     * @param soundId             Sound ID
     * @param ttsNeeded           TRUE if the TTS engine is needed
     * @param dialogNeeded        TRUE if there should be a dialog
     * @param continuousMode      TRUE for continuous mode
     * @param driverMessageNeeded TRUE if a driver message is needed
     */
    public void config(int soundId, boolean ttsNeeded, boolean dialogNeeded, boolean continuousMode, boolean driverMessageNeeded);
}
