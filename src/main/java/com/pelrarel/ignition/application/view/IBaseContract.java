/*
 * Declares the contract that screens share: string keys, menu ids and orders, request codes,
 * dialog ids, acknowledgement strings and style values, plus the nested View interface that
 * screens implement. Request codes are plain ints passed to startActivityForResult and the confirm
 * methods, so each must stay distinct from the others. The View methods cover navigation,
 * finishing with a result, wait screens, confirm activities, dialog boxes, and callbacks for
 * motion, language and Bluetooth state changes.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.SerializableFeedback;
import com.pelrarel.ignition.notification.notificationcommunication.BTStateCommunicationData;

import java.util.UUID;

/**
 * Fields in an interface are implicitly public, static and final, so every constant here is a
 * compile-time value that implementing classes can use by its simple name.
 */
public interface IBaseContract
{
    /**
     * Each of these keys is "IBaseContract." followed by the constant's own name; the two padding
     * keys below use bare words without that prefix.
     */
    String BASE_SCREEN_DIALOG_TITLE_ID = "IBaseContract.BASE_SCREEN_DIALOG_TITLE_ID";
    String BASE_SCREEN_DIALOG_CONTENT_ID = "IBaseContract.BASE_SCREEN_DIALOG_CONTENT_ID";
    String BASE_SCREEN_NOTIFICATION_ID = "IBaseContract.BASE_SCREEN_NOTIFICATION_ID";
    String BASE_SCREEN_MESSAGE_ID = "IBaseContract.BASE_SCREEN_MESSAGE_ID";
    String BASE_PADDING_TOP = "TopPadding";
    String BASE_PADDING_BOTTOM = "BottomPadding";
    int MENU_GROUP_ID = 0;

    /**
     * Menu item ids sit in the 0x100000xx range, and the orders run 1, 2, 3 for home, help and
     * options.
     */
    int MENU_HOME_ITEM_ID = 0x10000002;
    int MENU_HOME_ORDER = 1;

    int MENU_HELP_ITEM_ID = 0x10000011;
    int MENU_HELP_ORDER = 2;
    int MENU_OPTIONS_ITEM_ID = 0x10000012;
    int MENU_OPTIONS_ORDER = 3;
    String DOWNLOAD_VOICE_DATA = "com.svox.pico.DownloadVoiceData";

    // Centralized Request Code
    int REQUEST_CERTIFY_PREVIOUS_DAY_LOGS = 2050;

    /**
     * Decimal request codes run from 2049 to 2054, with REQUEST_CERTIFY_PREVIOUS_DAY_LOGS taking
     * 2050 above, so a new code in this series must avoid all six.
     */
    int REQUEST_CODE_DEFERRED_TIME_CONFIRM = 2049;
    int REQUEST_CODE_CERTIFY_OUTSIDE_CYCLE = 2051;
    int REQUEST_WIFI_HOT_SPOT_ACCEPTED = 2052;
    int REQUEST_START_YARD_MOVE_BY_GEOFENCE_ENTRY = 2053;
    int REQUEST_STOP_YARD_MOVE_BY_GEOFENCE_EXIT = 2054;

    int DIALOG_COMMON_ALERT_ONE_BUTTON = 0x11001000;
    /**
     * Flags are OR-ed onto the one-button base: 0x11001000 | 1 = 0x11001001 here, and 0x11001000 |
     * 0x10 = 0x11001010 on the next line. Both keep the base bits, so the three ids stay distinct.
     */
    int DIALOG_COMMON_CONFIRM_TWO_BUTTON = DIALOG_COMMON_ALERT_ONE_BUTTON | 1;
    int DIALOG_COMMON_CONFIRM_TWO_BUTTON_WITH_PAPER_LOG_MODE = DIALOG_COMMON_ALERT_ONE_BUTTON | 0x10;
    String KEY_VIEW_ID = "IBaseContract.KEY_VIEW_ID";
    String KEY_IS_PRIMARY_DRIVER = "IBaseContract.KEY_IS_PRIMARY_DRIVER";
    /**
     * Hex request codes cover 0x8001 to 0x800F but are declared out of order (0x8006 and 0x800F
     * appear further down), and 0x800D is not assigned here, so scan the whole list before picking
     * a value.
     */
    int REQUEST_CODE_TREAT_BREAK_ON_PROMPT = 0x8001;
    int REQUEST_CODE_CO_DRIVER_AUTO_ON = 0x8005;
    int REQUEST_CODE_HOST_EDIT_AOBRD_REVIEW_PROMPT = 0x8002;
    int REQUEST_CODE_CANADA_DVIR_INSPECTION_PROMPT = 0x8004;
    int REQUEST_TTS_STATUS_CHECK = 0x8003;

    int REQUEST_CODE_EXCEPTION_MESSAGE = 0x8007;
    int REQUEST_CODE_HOST_EDIT_ELD_REVIEW_PROMPT = 0x8008;
    int REQUEST_CODE_HOST_EDIT_ELD_REVIEW = 0x8009;
    int REQUEST_CODE_UVA_REVIEW_CONFIRM = 0x800A;
    int REQUEST_CODE_UVA_REVIEW = 0x800B;
    int REQUEST_CODE_HOST_EDIT_AOBRD_REVIEW = 0x800C;
    int REQUEST_CODE_DUAL_DRIVER_CONFIRM = 0x800E;
    String KEY_INCLUDE_TODAY_FOR_LOGS_CERTIFICATION = "IBaseContract.KEY_INCLUDE_TODAY_FOR_LOGS_CERTIFICATION";
    int REQUEST_CODE_RESUME_OFFLINE_DRIVER_LOGGED_IN_OTHER_DEVICE_CONFIRM = 0x8006;
    int REQUEST_CODE_YARD_MOVES_CONFIRM = 0x800F;

    /**
     * Notification dialog ids use the 0x110000xx, 0x110001xx and 0x100000xx ranges, and no two of
     * the ids in this group share a value.
     */
    int DIALOG_NOTIFICATION_COMMON_ALERT_ONE_BUTTON_TWO_TEXT_LINES = 0x11000111;
    int DIALOG_NOTIFICATION_COMMON_ALERT_ONE_BUTTON_WARNING_TEXT_IN_DIALOG_TITLE = 0x11000101;
    int DIALOG_NOTIFICATION_RED_WARNING_ONE_BUTTON = 0x11000001;
    int DIALOG_NOTIFICATION_COMMON_SCHEDULE_DEPARTURE = 0x11000002;
    int DIALOG_NOTIFICATION_COMMON_SCHEDULE_ARRIVED = 0x11000003;
    int DIALOG_NOTIFICATION_COMMON_ONE_BUTTON = 0x11000006;
    int DIALOG_NOTIFICATION_WARNING_ONE_BUTTON_INVALID_LOCATION = 0x11000005;
    int DIALOG_NOTIFICATION_WARNING_TWO_BUTTON_CANCEL_SCHEDULE_STOP_DEPARTURE = 0x11000004;
    int DIALOG_NOTIFICATION_WARNING_CANCEL_SCHEDULED_OUT_OF_ORDER_STOP_ARRIVAL = 0x11000008;
    int DIALOG_NOTIFICATION_WARNING_CANCEL_SCHEDULED_OUT_OF_ORDER_STOP_ARRIVAL_STARTED_MANUALLY = 0x11000009;
    int DIALOG_NOTIFICATION_WARNING_TWO_BUTTON_CANCEL_SCHEDULE_STOP_ARRIVAL = 0x11000007;
    int DIALOG_NOTIFICATION_COUNTDOWN = 0x11000100;
    /**
     * 0x10000011 equals MENU_HELP_ITEM_ID and the next id equals MENU_OPTIONS_ITEM_ID, so code
     * receiving one of these ints cannot tell a menu item from a dialog id by its value alone.
     */
    int DIALOG_NOTIFICATION_COMMON_TWO_BUTTON = 0x10000011;
    int DIALOG_NOTIFICATION_BLACK_WARNING_ONE_BUTTON = 0x10000012;

    int DIALOG_NOTIFICATION_RED_WARNING_WITHOUT_COUNTDOWN = 0x10000013;

    int DIALOG_NOTIFICATION_BLACK_WARNING_WITHOUT_COUNTDOWN = 0x10000014;

    /**
     * 0x11000010 differs from DIALOG_COMMON_CONFIRM_TWO_BUTTON_WITH_PAPER_LOG_MODE (0x11001010) in
     * only one hex digit, so take care when copying these values.
     */
    int DIALOG_NOTIFICATION_WARNING_ONE_BUTTON_TWO_TEXT_LINES = 0x11000010;

    /**
     * This is two above DIALOG_NOTIFICATION_COUNTDOWN (0x11000100) and one above the warning-title
     * id 0x11000101.
     */
    int DIALOG_NOTIFICATION_HIDDEN_COUNTDOWN = 0x11000102;
    /**
     * Each of the eight acknowledgement values is "IBaseContract." plus its constant's name, so no
     * two are equal.
     */
    String NOTIFICATION_ACK_COMMUNICATION = "IBaseContract.NOTIFICATION_ACK_COMMUNICATION";
    String NOTIFICATION_ACK_OK = "IBaseContract.NOTIFICATION_ACK_OK";
    String NOTIFICATION_ACK_CANCEL = "IBaseContract.NOTIFICATION_ACK_CANCEL";
    String NOTIFICATION_ACK_DISPLAY = "IBaseContract.NOTIFICATION_ACK_DISPLAY";
    String NOTIFICATION_ACK_NO_DISPLAY = "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY";
    String NOTIFICATION_ACK_AUTO_DISMISS = "IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS";
    String NOTIFICATION_ACK_PAGE_CLOSED = "IBaseContract.NOTIFICATION_ACK_PAGE_CLOSED";
    String NOTIFICATION_ACK_NO_SPEAK = "IBaseContract.NOTIFICATION_ACK_NO_SPEAK";
    /**
     * These are 0 and 1, the only style values declared in this interface.
     */
    int STYLE_NORMAL = 0;
    int STYLE_DISCONNECTED = 1;
    String SCREEN_CONFIGURATION_PREFERENCES = "ScreenConfigurationPreferences";
    String EXTRA_CALLING_PACKAGE_NAME = "CALLING_PACKAGE_NAME";

    /**
     * No method here has a default body, so every concrete implementer must provide all of them.
     */
    interface View
    {
        Context getContext();

        BaseActivity getActivity();

        void showWaitScreen(String message, UUID id);

        /**
         * finishDisplay comes in three forms: with no result, with a result code, or, in
         * finishDisplayWithData, with a result code plus an Intent of data.
         */
        void finishDisplay();

        void finishDisplay(int resultCode);

        void finishDisplayWithData(int resultCode, Intent data);

        void startActivity(Intent intent);

        void startActivityForResult(Intent intent, int requestCode);

        void setStyleMode(int mode);

        /**
         * A final modifier on a parameter of an abstract method does not bind implementations,
         * which may declare these parameters non-final.
         */
        void checkForSwitchBeforeAlertDialog(final INotification notification, final SerializableFeedback feedback);

        void showYardMoveStartPromptByGeoFenceEntry();

        void showYardMoveStopPromptByGeoFenceExit();

        /**
         * Only this overload takes showCountdown, canCancel and isHiddenContent, and it has no
         * isAlert. The next two add isAlert and isHandledInView, and the second of them also takes
         * an options Bundle. iconId is a boxed Integer, so a caller can pass null.
         */
        void startConfirmActivityCanGoBack(boolean isShowWarning, String title, Integer iconId, String message,
                                           String okButtonText, String cancelButtonText, boolean showCountdown, boolean canCancel, boolean isHiddenContent, int requestCode);

        void startConfirmActivityCanGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                           String okButtonText, String cancelButtonText, boolean isHandledInView,
                                           int requestCode);

        void startConfirmActivityCanGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                           String okButtonText, String cancelButtonText, boolean isHandledInView,
                                           int requestCode, Bundle optionsBundle);

        void startConfirmActivityCanGoBackWithImage(boolean isShowWarning, String title, boolean showCountdown, String message, String okButtonText,
                                                    String cancelButtonText, boolean canCancel, int imageId, int requestCode);

        /**
         * There are four overloads: the base form, one with an options Bundle, one with
         * isNeverAllowNewFeedback, and one with both. None of them takes isHandledInView, unlike
         * the go-back forms.
         */
        void startConfirmActivityCannotGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                              String okButtonText, String cancelButtonText, int requestCode);

        void startConfirmActivityCannotGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                              String okButtonText, String cancelButtonText,
                                              int requestCode, Bundle optionsBundle);

        void startConfirmActivityCannotGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                              String okButtonText, String cancelButtonText,
                                              int requestCode, boolean isNeverAllowNewFeedback);

        void startConfirmActivityCannotGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                              String okButtonText, String cancelButtonText,
                                              int requestCode, boolean isNeverAllowNewFeedback, Bundle optionsBundle);

        void refreshCurrentScreen();

        /**
         * Unlike the other confirm methods, this one takes an explicit Context as its last
         * parameter.
         */
        void startConfirmActivityOnTopCanGoBack(boolean isShowWarning, String title, Integer iconId, boolean isAlert, String message,
                                                String okButtonText, String cancelButtonText, boolean isHandledInView,
                                                int requestCode, Context context);

        void startDialogBox(String title, String message, int dialogId);

        /**
         * Adds positive and negative button texts to the three-argument form.
         */
        void startDialogBox(String title, String message, int dialogId, String positiveButtonText, String negativeButtonText);

        void onMotionStateChanged(boolean isMoving);

        void onLanguageChanged();

        void sendMessageToDialog(BTStateCommunicationData btStateCommunicationData);

        String getCallingPackageName();
    }
}
