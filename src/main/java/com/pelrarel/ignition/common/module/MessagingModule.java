/*
 * Holds the messaging and scheduled-stop settings of a module configuration: text-to-speech,
 * acknowledgement and reply defaults, image size, schedule sort codes, stop arrival and departure
 * options, and display and archive periods. initialize calls setDefaults and then, for a non-empty
 * string, reads each of the 24 keywords with its DFT_ constant as fallback through a setter.
 * toInitString writes all 24 back after a "module=Messaging" prefix, and getDiagStrings turns the
 * values into labelled lines through ConfigManager. The getters are public; the setters are
 * private except setActive and setScheduledStopArchivedPeriod.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MessagingModule implements IModuleConfig
{
    /**
     * These four-letter keys are looked up by initialize and emitted by toInitString and
     * getDiagStrings. Renaming one changes the stored format, and a string that still uses the old
     * key is then read with that setting's DFT_ fallback.
     */
    private static final String KWD_AUDU = "audu";  ///< Auto-delete User Messages setting
    private static final String KWD_USIM = "usim";  ///< Use Text-To-Speech In Motion Setting
    private static final String KWD_USST = "usst";  ///< Use Text-To-Speech Stopped Setting
    private static final String KWD_ACKA = "acka";  ///< Default Acknowledge Upon Reception setting
    private static final String KWD_ACKR = "ackr";  ///< Default Acknowledge Upon Read
    private static final String KWD_REPR = "repr";  ///< Default: Reply Required
    private static final String KWD_CFAR = "cfar";  ///< Delete Captured/Attached Files After Received Setting
    private static final String KWD_MIFS = "mifs";  ///< Maximum Image File Size Setting
    /**
     * Both sort keys carry an integer code. The table printed by getDiagStrings gives
     * DateOrStopTime 0, DateOrStopSequence 1, DateOrStopReceived 2, TripNumber 3, OrderNumber 4
     * and None 5.
     */
    private static final String KWD_SHST = "shst";  ///< Schedule Main Sorting setting
    private static final String KWD_SSST = "ssst";  ///< Schedule Secondary Sorting setting
    private static final String KWD_AMAP = "amap";  ///< Schedule Stop Allow Mapping
    private static final String KWD_AUAD = "auad";  ///< Schedule Stop Auto Arrival Departure
    private static final String KWD_SSAR = "ssar";  ///< Schedule Stop Allow Arrival Cancellation
    private static final String KWD_SSDP = "ssdp";  ///< Schedule Stop Allow Departure Cancellation
    private static final String KWD_UGPS = "ugps";  ///< Schedule Stop Allow Using Google Play Service
    /**
     * Both countdown keys carry a number of seconds, matching the "in XXX seconds" labels in
     * getDiagStrings.
     */
    private static final String KWD_CAAD = "caad";  ///< Schedule Stop Auto Arrival Dialog Count Down in Amount of Seconds
    private static final String KWD_CADD = "cadd";  ///< Schedule Stop Auto Departure Dialog Count Down in Amount of Seconds
    private static final String KWD_PSDP = "psdp";  ///< Past Scheduled Stop Display Period
    private static final String KWD_SSAP = "ssap";  ///< Scheduled Stop Archive Period
    private static final String KWD_DASM = "dasm";  ///< Display Auto Saved Trips Messages
    /**
     * Declared out of sequence here, but initialize, toInitString and getDiagStrings all handle
     * ausk second, right after audu.
     */
    private static final String KWD_AUSK = "ausk";  ///< Auto Show Virtual Keyboard
    private static final String KWD_ACST = "acst";  ///< Allow Cancel Stop.
    private static final String KWD_SSCS = "sscs";  ///< Sort Schedule By Completion State.
    private static final String KWD_OOON = "ooon";  ///< Out Of Order Notification

    /**
     * Each DFT_ value is passed to getParseValue in initialize as the fallback for its key, so it
     * is what a non-empty module string without that key produces.
     */
    private static final int     DFT_AUTO_DET_MSG                                   = 30;   ///< Default: Auto-delete User Messages
    private static final boolean DFT_TEXT_TO_SPEECH_MOTION                          = true; ///< Default: Use Text-To-Speech In Motion Setting
    private static final boolean DFT_TEXT_TO_SPEECH_STOP                            = true; ///< Default: Use Text-To-Speech Stopped Setting
    private static final boolean DFT_ACKNOWLEDGE_RECEIVED                           = true; ///< Default: Acknowledge Upon Reception setting
    private static final boolean DFT_ACKNOWLEDGE_READ                               = false;///< Default: Acknowledge Upon Read setting
    private static final boolean DFT_REPLY_REQUIRED                                 = false;///< Default: Reply Required setting
    private static final boolean DFT_DET_FILES_AFTER_RECEIVED                       = true; ///< Default: Delete Captured/Attached Files After Received Setting
    private static final int     DFT_MAX_IMAGE_FILE_SIZE                            = 100;  ///< Default: Maximum Image File Size Setting
    /**
     * Read through the table in getDiagStrings, these defaults select DateOrStopTime as the main
     * sort and None as the secondary sort.
     */
    private static final int     DFT_SCHEDULE_SORT                                  = 0;    ///< Default: Schedule Main Sorting setting
    private static final int     DFT_SCHEDULE_SECONDARY_SORT                        = 5;    ///< Default: Schedule Secondary Sorting setting
    private static final boolean DFT_SCHEDULE_ALLOW_MAPPING                         = false;///< Default: Allow Schedule Stop Mapping
    private static final boolean DFT_AUTO_SHOW_VIRTUAL_KEYBOARD                     = true; ///< Default: Auto Show Virtual Keyboard
    private static final boolean DFT_SCHEDULE_AUTO_ARRIVAL_DEPARTURE                = false; ///< Default: Schedule Stop Auto Arrival Departure Enabled
    private static final boolean DFT_ALLOW_CANCEL_ARRIVAL                           = false; ///< Default: Allow Schedule Stop Cancel Arrival
    private static final boolean DFT_ALLOW_CANCEL_DEPARTURE                         = false; ///< Default: Allow Schedule Stop Cancel Departure
    /**
     * Defaults to false, so stop cancellation and the arrival and departure cancellations are all
     * off when a non-empty string omits acst, ssar and ssdp.
     */
    private static final boolean DFT_ALLOW_CANCEL_STOP                              = false; ///< Default: Allow Cancellation Scheduled Stop
    private static final boolean DFT_ALLOW_USE_GOOGLE_PLAY_SERVICE                  = true; ///< Default: Schedule Stop Allow Using Google Play Service
    /**
     * Both countdowns default to 45 seconds, the number that takes the place of XXX in their
     * diagnostic labels.
     */
    private static final int     DFT_AUTO_ARRIVAL_DIALOG_COUNT_DOWN_SECONDS_AMOUNT  = 45;   ///< Default: Schedule Stop Auto Arrival Dialog Count Down in Seconds
    private static final int     DFT_AUTO_DEPARTURE_DIALOG_COUNT_DOWN_SECONDS_AMOUNT= 45;   ///< Default: Schedule Stop Auto Departure Dialog Count Down in Seconds
    private static final int     DFT_PAST_SCHEDULED_STOP_DISPLAY_PERIOD             = 7;    ///< Default: Schedule Stop Display Period in Days
    /**
     * With a non-empty string that lacks ssap, the archive period is 90 days, compared with 7 days
     * for the past-stop display period.
     */
    private static final int     DFT_SCHEDULED_STOP_ARCHIVE_PERIOD                  = 90;    ///< Default: Schedule Stop Archive Period in Days
    private static final boolean DFT_DISPLAY_AUTO_SAVED_TRIP_MESSAGES               = true; ///< Default: Display Auto Saved Trips Messages
    private static final boolean DFT_SORT_SCHEDULE_BY_COMPLETION_STATE              = false;///< Default: Sort Schedule By Completion State
    private static final boolean DFT_OUT_OF_ORDER_NOTIFICATION                      = false;///< Default: Out Of Order Notification

    /**
     * Neither setDefaults nor initialize touches this flag; only setActive changes it, so it
     * survives re-initialization.
     */
    private boolean mActive = true;         ///< Indicates whether the module is enabled

    /***************************************************************************
     * Auto-delete User Message:
     **************************************************************************/
    private int mAutoUserMsg;

    /***************************************************************************
     * Show Virtual Keyboard:
     **************************************************************************/
    private boolean mShowVirtualKeyboard;

    /***************************************************************************
     * Use Text-To-Speech In Motion setting:
     **************************************************************************/
    private boolean mTextToSpeechWhileMotion;


    /***************************************************************************
     * Use Text-To-Speech Stopped setting:
     **************************************************************************/
    private boolean mTextToSpeechWhileStop;


    /***************************************************************************
     * Default Acknowledge Upon Reception setting:
     **************************************************************************/
    private boolean mAcknowledgeReceived;

    /***************************************************************************
     * Default Acknowledge Upon Read setting:
     **************************************************************************/
    private boolean mAcknowledgeRead = DFT_ACKNOWLEDGE_READ;

    /***************************************************************************
     * Default Reply Required setting:
     **************************************************************************/
    private boolean mReplyRequired = DFT_REPLY_REQUIRED;

    /***************************************************************************
     * Default Delete Captured/Attached files setting:
     **************************************************************************/
    private boolean mDeleteAfterReceived;

    /***************************************************************************
     * Default Maximum files setting:
     **************************************************************************/
    private int mMaxImageFileSize;

    /***************************************************************************
     * Schedule Main Sorting setting:
     **************************************************************************/
    private int mScheduleSorting = DFT_SCHEDULE_SORT;

    /***************************************************************************
     * Schedule Secondary Sorting setting:
     **************************************************************************/
    private int mScheduleSecondarySorting;

    /***************************************************************************
     * Schedule Stop Allow Mapping:
     **************************************************************************/
    private boolean mAllowMapping = DFT_SCHEDULE_ALLOW_MAPPING;

    /***************************************************************************
     * Schedule Stop Auto Arrival Departure:
     **************************************************************************/
    private boolean mAutoArrivalDeparture = DFT_SCHEDULE_AUTO_ARRIVAL_DEPARTURE;

    /***************************************************************************
     * Schedule Stop Allow Cancel Arrival:
     **************************************************************************/
    private boolean mAllowCancelArrival = true;

    /***************************************************************************
     * Schedule Stop Allow Cancel Departure:
     **************************************************************************/
    private boolean mAllowCancelDeparture = true;

    /***************************************************************************
     * Schedule Stop Allow Using Google Play Service:
     **************************************************************************/
    private boolean mAllowUseGooglePlayService = DFT_ALLOW_USE_GOOGLE_PLAY_SERVICE;

    /***************************************************************************
     * Schedule Stop Auto Arrival Dialog Count Down in Amount of Second:
     **************************************************************************/
    private int mAutoArrivalDialogCountDownSecondsAmount = DFT_AUTO_ARRIVAL_DIALOG_COUNT_DOWN_SECONDS_AMOUNT;

    /***************************************************************************
     * Schedule Stop Auto Departure Dialog Count Down in Amount of Second:
     **************************************************************************/
    private int mAutoDepartureDialogCountDownSecondsAmount = DFT_AUTO_DEPARTURE_DIALOG_COUNT_DOWN_SECONDS_AMOUNT;

    /***************************************************************************
     * Scheduled Stop Display Period.
     **************************************************************************/
    private int mScheduledStopDisplayPeriod;

    /***************************************************************************
     * Scheduled Stop Archive Period.
     **************************************************************************/
    private int mScheduledStopArchivedPeriod;

    /***************************************************************************
     * Display Auto Saved Trips Messages
     **************************************************************************/
    private boolean mDisplayAutoSavedTripMessages = DFT_DISPLAY_AUTO_SAVED_TRIP_MESSAGES;
    
    /***************************************************************************
     * Allow Stop Cancellation
     **************************************************************************/
    private boolean mAllowStopCancellation = DFT_ALLOW_CANCEL_STOP;
    
    /***************************************************************************
     * Sort Schedule By Completion State
     **************************************************************************/
    private boolean mIsSortScheduleByCompletionAllowed = DFT_SORT_SCHEDULE_BY_COMPLETION_STATE;
    
    /***************************************************************************
     * Out Of Order Notification
     **************************************************************************/
    private boolean mIsOutOfOrderNotificationAllowed = DFT_OUT_OF_ORDER_NOTIFICATION;

    public void setDefaults()
    {

    }

    /**
     * Read values from module string. Values not found get set to DEFAULT values.
     * 
     * @param moduleString Comma delimited name=value pairs
     */
    public void initialize(String moduleString)
    {
        setDefaults();

        // With an empty string nothing below runs, and each setting keeps the value it held before
        // this call.
        if(!StringUtils.isEmpty(moduleString))
        {
            // Each line reads one key and stores it through its setter. For example, a string
            // containing audu=14 but no ssap sets the auto-delete value to 14 and the archive
            // period to its fallback of 90.
            setAutoUserMsg(StringUtils.getParseValue(moduleString, KWD_AUDU, DFT_AUTO_DET_MSG));
            setShowVirtualKeyboard(StringUtils.getParseValue(moduleString, KWD_AUSK, DFT_AUTO_SHOW_VIRTUAL_KEYBOARD));
            setTextToSpeechWhileMotion(StringUtils.getParseValue(moduleString, KWD_USIM, DFT_TEXT_TO_SPEECH_MOTION));
            setTextToSpeechWhileStop(StringUtils.getParseValue(moduleString, KWD_USST, DFT_TEXT_TO_SPEECH_STOP));
            setAcknowledgeReceived(StringUtils.getParseValue(moduleString, KWD_ACKA, DFT_ACKNOWLEDGE_RECEIVED));
            setAcknowledgeRead(StringUtils.getParseValue(moduleString, KWD_ACKR, DFT_ACKNOWLEDGE_READ));
            setReplyRequired(StringUtils.getParseValue(moduleString, KWD_REPR, DFT_REPLY_REQUIRED));
            setDeleteAfterReceived(StringUtils.getParseValue(moduleString, KWD_CFAR, DFT_DET_FILES_AFTER_RECEIVED));
            setMaxImageFileSize(StringUtils.getParseValue(moduleString, KWD_MIFS, DFT_MAX_IMAGE_FILE_SIZE));
            // The codes go straight to the setters with no range check here, so a value outside 0
            // to 5 is kept as given.
            setScheduleSorting(StringUtils.getParseValue(moduleString, KWD_SHST, DFT_SCHEDULE_SORT));
            setScheduleSecondarySorting(StringUtils.getParseValue(moduleString, KWD_SSST, DFT_SCHEDULE_SECONDARY_SORT));
            setAllowMapping(StringUtils.getParseValue(moduleString, KWD_AMAP, DFT_SCHEDULE_ALLOW_MAPPING));
            setAutoArrivalDeparture(StringUtils.getParseValue(moduleString, KWD_AUAD, DFT_SCHEDULE_AUTO_ARRIVAL_DEPARTURE));
            // ssar and ssdp feed the arrival and departure cancellation flags, while acst further
            // down feeds the separate whole-stop cancellation flag.
            setAllowCancelArrival(StringUtils.getParseValue(moduleString, KWD_SSAR, DFT_ALLOW_CANCEL_ARRIVAL));
            setAllowCancelDeparture(StringUtils.getParseValue(moduleString, KWD_SSDP, DFT_ALLOW_CANCEL_DEPARTURE));
            setAllowUseGooglePlayService(StringUtils.getParseValue(moduleString, KWD_UGPS, DFT_ALLOW_USE_GOOGLE_PLAY_SERVICE));
            // Countdowns and periods are integers read with the same fallback pattern; a string
            // with caad=30 shortens only the arrival countdown.
            setAutoArrivalDialogCountDownSecondsAmount(StringUtils.getParseValue(moduleString, KWD_CAAD, DFT_AUTO_ARRIVAL_DIALOG_COUNT_DOWN_SECONDS_AMOUNT));
            setAutoDepartureDialogCountDownSecondsAmount(StringUtils.getParseValue(moduleString, KWD_CADD, DFT_AUTO_DEPARTURE_DIALOG_COUNT_DOWN_SECONDS_AMOUNT));
            setScheduledStopDisplayPeriod(StringUtils.getParseValue(moduleString, KWD_PSDP, DFT_PAST_SCHEDULED_STOP_DISPLAY_PERIOD));
            setScheduledStopArchivedPeriod((StringUtils.getParseValue(moduleString, KWD_SSAP, DFT_SCHEDULED_STOP_ARCHIVE_PERIOD)));
            setDisplayAutoSavedTripMessages(StringUtils.getParseValue(moduleString, KWD_DASM, DFT_DISPLAY_AUTO_SAVED_TRIP_MESSAGES));
            setAllowStopCancellation(StringUtils.getParseValue(moduleString, KWD_ACST, DFT_ALLOW_CANCEL_STOP));
        	setSortScheduleByCompletionAllowed(StringUtils.getParseValue(moduleString, KWD_SSCS, DFT_SORT_SCHEDULE_BY_COMPLETION_STATE));
        	setOutOfOrderNotificationAllowed(StringUtils.getParseValue(moduleString, KWD_OOON, DFT_OUT_OF_ORDER_NOTIFICATION));
        }
    }

    public String toInitString()
    {
        // The string opens with module=Messaging, where the login module writes LOGIN. It then
        // gets one key and value per setting, passed to appendParameter in the same order that
        // initialize reads them.
        StringBuilder sbInit = new StringBuilder();

        /********************
         * MUST be in FUNCTION ROW Order!
         ********************/
        sbInit.append("module=Messaging");

        // Booleans and integers go to appendParameter as they are; how each is rendered, and the
        // separator between pairs, is left to StringUtils.
        StringUtils.appendParameter(sbInit, KWD_AUDU, getAutoUserMsg());
        StringUtils.appendParameter(sbInit, KWD_AUSK, isShowVirtualKeyboard());
        StringUtils.appendParameter(sbInit, KWD_USIM, isTextToSpeechWhileMotion());
        StringUtils.appendParameter(sbInit, KWD_USST, isTextToSpeechWhileStop());
        StringUtils.appendParameter(sbInit, KWD_ACKA, isAcknowledgeReceived());
        StringUtils.appendParameter(sbInit, KWD_ACKR, isAcknowledgeRead());
        StringUtils.appendParameter(sbInit, KWD_REPR, isReplyRequired());
        StringUtils.appendParameter(sbInit, KWD_CFAR, isDeleteAfterReceived());
        StringUtils.appendParameter(sbInit, KWD_MIFS, getMaxImageFileSize());
        // Sort codes are written as plain integers, so by default the init string carries 0 and 5
        // rather than names.
        StringUtils.appendParameter(sbInit, KWD_SHST, getScheduleSorting());
        StringUtils.appendParameter(sbInit, KWD_SSST, getScheduleSecondarySorting());
        StringUtils.appendParameter(sbInit, KWD_AMAP, isAllowMapping());
        StringUtils.appendParameter(sbInit, KWD_AUAD, isAutoArrivalDeparture());
        StringUtils.appendParameter(sbInit, KWD_SSAR, isAllowCancelArrival());
        StringUtils.appendParameter(sbInit, KWD_SSDP, isAllowCancelDeparture());
        StringUtils.appendParameter(sbInit, KWD_UGPS, isAllowUseGooglePlayService());
        StringUtils.appendParameter(sbInit, KWD_CAAD, getAutoArrivalDialogCountDownSecondsAmount());
        StringUtils.appendParameter(sbInit, KWD_CADD, getAutoDepartureDialogCountDownSecondsAmount());
        StringUtils.appendParameter(sbInit, KWD_PSDP, getScheduledStopDisplayPeriod());
        StringUtils.appendParameter(sbInit, KWD_SSAP, getScheduledStopArchivedPeriod());
        // dasm is the one flag read through a get-prefixed accessor; it still holds a boolean.
        StringUtils.appendParameter(sbInit, KWD_DASM, getDisplayAutoSavedTripMessages());
        StringUtils.appendParameter(sbInit, KWD_ACST, isAllowStopCancellation());
        StringUtils.appendParameter(sbInit, KWD_SSCS, isSortScheduleByCompletionAllowed());
        StringUtils.appendParameter(sbInit, KWD_OOON, isOutOfOrderNotificationAllowed());
        
        return sbInit.toString();
    }

    public List<String> getDiagStrings()
    {
        /********************
         * MUST be in FUNCTION ROW Order!
         ********************/
        ArrayList<String> lstStrings = new ArrayList<String>();

        // Each call hands ConfigManager the key, a display label and the current value to add to
        // lstStrings.
        ConfigManager.AddDiagString(lstStrings, KWD_AUDU, "Auto-delete user messages after:", getAutoUserMsg());
        ConfigManager.AddDiagString(lstStrings, KWD_AUSK, "Automatically Show Virtual Keyboard ", isShowVirtualKeyboard());
        ConfigManager.AddDiagString(lstStrings, KWD_USIM, "Use Text-To-Speech In Motion", isTextToSpeechWhileMotion());
        ConfigManager.AddDiagString(lstStrings, KWD_USST, "Use Text-To-Speech Stopped", isTextToSpeechWhileStop());
        ConfigManager.AddDiagString(lstStrings, KWD_ACKA, "Default: Acknowledge when received?", isAcknowledgeReceived());
        ConfigManager.AddDiagString(lstStrings, KWD_ACKR, "Default: Acknowledge when read?:", isAcknowledgeRead());
        ConfigManager.AddDiagString(lstStrings, KWD_REPR, "Default: Reply required?", isReplyRequired());
        ConfigManager.AddDiagString(lstStrings, KWD_CFAR, "Delete Captured/Attached Files After Received", isDeleteAfterReceived());
        ConfigManager.AddDiagString(lstStrings, KWD_MIFS, "Maximum image file size", getMaxImageFileSize());
        // The int sort code is joined to a newline and the code table by string concatenation.
        // With the default, the value passed is "0" followed by that table, not a bare number.
        ConfigManager.AddDiagString(lstStrings, KWD_SHST, "Schedule Sorting method:",  getScheduleSorting() +
                "\nDateOrStopTime = 0,DateOrStopSequence = 1,DateOrStopReceived = 2, TripNumber = 3, OrderNumber = 4, None = 5");
        // The secondary entry repeats the same table, so both sort values are shown against
        // identical code lists.
        ConfigManager.AddDiagString(lstStrings, KWD_SSST, "Schedule Secondary Sorting method",  getScheduleSecondarySorting() +
                "\nDateOrStopTime = 0,DateOrStopSequence = 1,DateOrStopReceived = 2, TripNumber = 3, OrderNumber = 4, None = 5");
        ConfigManager.AddDiagString(lstStrings, KWD_AMAP, "Schedule Stop Allow Mapping?", isAllowMapping());
        ConfigManager.AddDiagString(lstStrings, KWD_AUAD, "Schedule Stop Auto Arrival/Departure Enabled?", isAutoArrivalDeparture());
        ConfigManager.AddDiagString(lstStrings, KWD_SSAR, "Schedule Stop Allow Arrival", isAllowCancelArrival());
        ConfigManager.AddDiagString(lstStrings, KWD_SSDP, "Schedule Stop Allow Departure", isAllowCancelDeparture());
        ConfigManager.AddDiagString(lstStrings, KWD_UGPS, "Schedule Stop Allow Use Google Play Service", isAllowUseGooglePlayService());
        // The XXX in these labels is literal text; the seconds value is passed as the separate
        // argument.
        ConfigManager.AddDiagString(lstStrings, KWD_CAAD, "Close auto arrival dialog in XXX seconds", getAutoArrivalDialogCountDownSecondsAmount());
        ConfigManager.AddDiagString(lstStrings, KWD_CADD, "Close auto departure dialog in XXX seconds", getAutoDepartureDialogCountDownSecondsAmount());
        ConfigManager.AddDiagString(lstStrings, KWD_PSDP, "Past Scheduled Stop Display Period", getScheduledStopDisplayPeriod());
        ConfigManager.AddDiagString(lstStrings, KWD_SSAP, "Scheduled Stop Archive Period", getScheduledStopArchivedPeriod());
        ConfigManager.AddDiagString(lstStrings, KWD_ACST, "Allow Cancel Stop", isAllowStopCancellation());
        ConfigManager.AddDiagString(lstStrings, KWD_SSCS, "Sort Schedule By Completion State", isSortScheduleByCompletionAllowed());
        ConfigManager.AddDiagString(lstStrings, KWD_OOON, "Out Of Order Notification", isOutOfOrderNotificationAllowed());
        return lstStrings;
    }

    public boolean isActive()
    {
        return mActive;
    }

    public void setActive(boolean active)
    {
        mActive = active;
    }

    /**
     * Returns the audu value as read, 30 when a non-empty string lacks the key. The code applies
     * no unit or bound to it.
     */
    public int getAutoUserMsg()
    {
        return mAutoUserMsg;
    }

    /**
     * Like most setters here it is private, so the value changes only through initialize.
     */
    private void setAutoUserMsg(int autoUserMsg)
    {
        mAutoUserMsg = autoUserMsg;
    }

    /**
     * True to show the keyboard automatically, per its diagnostic label; it is true when a
     * non-empty string lacks ausk.
     */
    public boolean isShowVirtualKeyboard()
    {
        return mShowVirtualKeyboard;
    }

    private void setShowVirtualKeyboard(boolean showVirtualKeyboard)
    {
        mShowVirtualKeyboard = showVirtualKeyboard;
    }

    /**
     * Text-to-speech in motion and when stopped are separate flags under usim and usst, both
     * defaulting to true.
     */
    public boolean isTextToSpeechWhileMotion()
    {
        return mTextToSpeechWhileMotion;
    }

    private void setTextToSpeechWhileMotion(boolean textToSpeechWhileMotion)
    {
        mTextToSpeechWhileMotion = textToSpeechWhileMotion;
    }

    public boolean isTextToSpeechWhileStop()
    {
        return mTextToSpeechWhileStop;
    }

    private void setTextToSpeechWhileStop(boolean textToSpeechWhileStop)
    {
        mTextToSpeechWhileStop = textToSpeechWhileStop;
    }

    /**
     * Acknowledge-on-receipt and acknowledge-on-read are independent flags; with their defaults
     * the received flag is true and the read flag is false.
     */
    public boolean isAcknowledgeReceived()
    {
        return mAcknowledgeReceived;
    }

    private void setAcknowledgeReceived(boolean acknowledgeReceived)
    {
        mAcknowledgeReceived = acknowledgeReceived;
    }

    public boolean isAcknowledgeRead()
    {
        return mAcknowledgeRead;
    }

    private void setAcknowledgeRead(boolean acknowledgeRead)
    {
        mAcknowledgeRead = acknowledgeRead;
    }

    /**
     * Reply-required flag from repr, false unless the string sets it.
     */
    public boolean isReplyRequired()
    {
        return mReplyRequired;
    }

    private void setReplyRequired(boolean replyRequired)
    {
        mReplyRequired = replyRequired;
    }

    /**
     * cfar flag for deleting captured or attached files after receipt, true by default.
     */
    public boolean isDeleteAfterReceived()
    {
        return mDeleteAfterReceived;
    }

    private void setDeleteAfterReceived(boolean deleteAfterReceived)
    {
        mDeleteAfterReceived = deleteAfterReceived;
    }

    /**
     * Returns the mifs value, 100 by default; no bound is applied in this class.
     */
    public int getMaxImageFileSize()
    {
        return mMaxImageFileSize;
    }

    private void setMaxImageFileSize(int maxImageFileSize)
    {
        mMaxImageFileSize = maxImageFileSize;
    }

    /**
     * Returns the main sort code; for instance, 3 means TripNumber in the table that
     * getDiagStrings prints.
     */
    public int getScheduleSorting()
    {
        return mScheduleSorting;
    }

    private void setScheduleSorting(int scheduleSorting)
    {
        mScheduleSorting = scheduleSorting;
    }

    /**
     * Returns the secondary sort code, default 5, which that table lists as None.
     */
    public int getScheduleSecondarySorting()
    {
        return mScheduleSecondarySorting;
    }

    private void setScheduleSecondarySorting(int scheduleSecondarySorting)
    {
        mScheduleSecondarySorting = scheduleSecondarySorting;
    }

    /**
     * amap flag; mapping of schedule stops is off by default.
     */
    public boolean isAllowMapping()
    {
        return mAllowMapping;
    }

    private void setAllowMapping(boolean allowMapping)
    {
        mAllowMapping = allowMapping;
    }

    /**
     * Flag from auad for automatic arrival and departure, off by default. The countdown getters
     * below hold the dialog times in seconds.
     */
    public boolean isAutoArrivalDeparture()
    {
        return mAutoArrivalDeparture;
    }

    private void setAutoArrivalDeparture(boolean autoArrivalDeparture)
    {
        this.mAutoArrivalDeparture = autoArrivalDeparture;
    }

    /**
     * Value of ssar, false when a non-empty string omits it.
     */
    public boolean isAllowCancelArrival()
    {
        return mAllowCancelArrival;
    }

    private void setAllowCancelArrival(boolean allowCancelArrival)
    {
        this.mAllowCancelArrival = allowCancelArrival;
    }

    /**
     * Value of ssdp, false when a non-empty string omits it.
     */
    public boolean isAllowCancelDeparture()
    {
        return mAllowCancelDeparture;
    }

    private void setAllowCancelDeparture(boolean allowCancelDeparture)
    {
        this.mAllowCancelDeparture = allowCancelDeparture;
    }

    /**
     * Value of ugps, true when a non-empty string omits it.
     */
    public boolean isAllowUseGooglePlayService()
    {
        return mAllowUseGooglePlayService;
    }

    private void setAllowUseGooglePlayService(boolean allowUseGooglePlayService)
    {
        this.mAllowUseGooglePlayService = allowUseGooglePlayService;
    }

    private void setAutoArrivalDialogCountDownSecondsAmount(int autoArrivalDialogCountDownSecondsAmount)
    {
        this.mAutoArrivalDialogCountDownSecondsAmount = autoArrivalDialogCountDownSecondsAmount;
    }

    /**
     * Seconds for the auto arrival dialog countdown from caad, 45 unless the string sets another
     * value.
     */
    public int getAutoArrivalDialogCountDownSecondsAmount()
    {
        return mAutoArrivalDialogCountDownSecondsAmount;
    }

    private void setAutoDepartureDialogCountDownSecondsAmount(int autoDepartureDialogCountDownSecondsAmount)
    {
        this.mAutoDepartureDialogCountDownSecondsAmount = autoDepartureDialogCountDownSecondsAmount;
    }

    /**
     * The same for the departure dialog under cadd, also 45 by default.
     */
    public int getAutoDepartureDialogCountDownSecondsAmount()
    {
        return mAutoDepartureDialogCountDownSecondsAmount;
    }

    /**
     * Value of psdp; a non-empty string without it gives 7.
     */
    public int getScheduledStopDisplayPeriod()
    {
        return mScheduledStopDisplayPeriod;
    }

    private void setScheduledStopDisplayPeriod(int scheduledStopDisplayPeriod)
    {
        this.mScheduledStopDisplayPeriod = scheduledStopDisplayPeriod;
    }

    public int getScheduledStopArchivedPeriod()
    {
        return mScheduledStopArchivedPeriod;
    }

    /**
     * Unlike the other setters this one is public, so outside code can change the archive period
     * after initialize. A later initialize with a non-empty string overwrites it.
     */
    public void setScheduledStopArchivedPeriod(int scheduledStopArchivedPeriod)
    {
        this.mScheduledStopArchivedPeriod = scheduledStopArchivedPeriod;
    }

    /**
     * Holds the dasm flag, true by default; toInitString uses this accessor for that key.
     */
    public boolean getDisplayAutoSavedTripMessages() { return mDisplayAutoSavedTripMessages; }
    private void setDisplayAutoSavedTripMessages(boolean displayAutoSavedTripMessages)
    {
        this.mDisplayAutoSavedTripMessages = displayAutoSavedTripMessages;
    }
    
    /**
     * Whole-stop cancellation flag from acst, separate from the arrival and departure cancellation
     * flags.
     */
    public boolean isAllowStopCancellation()
    {
        return mAllowStopCancellation;
    }

    private void setAllowStopCancellation(boolean allowStopCancellation)
    {
        this.mAllowStopCancellation = allowStopCancellation;
    }
    
    /**
     * Private like the other setters; set only by initialize from sscs.
     */
    private void setSortScheduleByCompletionAllowed(boolean allowed)
    {
    	this.mIsSortScheduleByCompletionAllowed = allowed;
    }
    
    /**
     * Sort-by-completion flag under sscs, false by default.
     */
    public boolean isSortScheduleByCompletionAllowed()
    {
    	return this.mIsSortScheduleByCompletionAllowed;
    }

    /**
     * Set only by initialize from ooon.
     */
    private void setOutOfOrderNotificationAllowed(boolean allowed)
    {
    	mIsOutOfOrderNotificationAllowed = allowed;
    }
    
    /**
     * Out-of-order notification flag, false by default.
     */
    public boolean isOutOfOrderNotificationAllowed()
    {
    	return mIsOutOfOrderNotificationAllowed;
    }
}
