/*
 * Runs the screen where a form message is filled in from a parsed form template, paged through,
 * validated, and then stored as a draft or queued for sending. onCreate reads the launching
 * extras, loads the draft or creates a new message, and parses the template. On a fresh start it
 * builds the field views, a hidden WebView that holds each field's validation script, and the page
 * buttons. Send and Next run format checks first, then collect empty required fields, then hand
 * each scripted field in turn to the WebView. The WebView's JsInterface callback advances
 * mValidateCount and posts the outcome to mHandler. Camera, gallery and signature images are
 * compressed on worker threads that put Images into the static mDataMap, and a timer posts refresh
 * messages so the UI thread copies them into the picture views.
 */
package com.dorderix.messaging.view.form;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dorderix.container.Logger;
import com.dorderix.messaging.MessageSettingsType;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.MessagingManager;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessagePriority;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.messaging.contract.util.IndexHolder;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IFormPictureFieldView;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.form.FormTemplateParser;
import com.dorderix.messaging.form.Image;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.MessagingMenuOptionActivity;
import com.dorderix.messaging.view.MessagingSaveDraftDialog;
import com.dorderix.messaging.view.form.field.FormFieldViewFactory;
import com.dorderix.messaging.view.form.field.FormInputFieldView;
import com.dorderix.messaging.view.form.field.FormPictureFieldView;
import com.dorderix.messaging.view.form.field.FormRepeatView;
import com.dorderix.messaging.view.form.field.FormSubRepeatView;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.CommonDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.HtmlUtils;
import com.pelrarel.ignition.lib.util.ImageCompressionUtils;
import com.pelrarel.ignition.service.task.NetTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context: this is the activity for creating new form message (Smart Form)
 */
public class FormMessageEditActivity extends TitleBarActivity implements FormRepeatView.OnRepeatViewChangeListener
{
    private static final String LOG_TAG = FormMessageEditActivity.class.getSimpleName();

    /**
     * Image type names and file suffixes; the camera thread names its output with the JPG suffix
     * and the signature thread with the PNG suffix, while gallery files are named by
     * generateImageNameWithFormat from the source path.
     */
    public static final String IMAGE_TYPE_GIF      = "gif";
    public static final String IMAGE_TYPE_JPG      = "jpg";

    public static final String IMAGE_TYPE_GIF_POSTFIX = ".gif";
    public static final String IMAGE_TYPE_JPG_POSTFIX = ".jpg";
    public static final String IMAGE_TYPE_PNG_POSTFIX = ".png";

    /**
     * Encoding and MIME type that loadJScript passes to WebView.loadData along with the script
     * page built by makeJS.
     */
    private static final String WEBVIEW_ENCODING       = "utf-8";
    private static final String WEBVIEW_MIME_TYPE      = "text/html";

    /**
     * Extra keys read in onCreate. The activity extra carries a serializable ActivityDetail, and
     * its presence makes the reply target unplanned. The stop and trip arrive as separate
     * serializable extras, so onCreate links stop to trip and activity to stop again before any of
     * them is used.
     */
    public static final String FORM_MESSAGE_TO_BE_REPLY_ACTIVITY        = "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY";
    public static final String FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_ID     = "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_ID";
    public static final String FORM_MESSAGE_PARENT_STOP                 = "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_PARENT_STOP";
    public static final String FORM_MESSAGE_GRANDPARENT_TRIP            = "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_GRANDPARENT_TRIP";

    /**
     * When this extra is absent, onCreate treats the activity as planned exactly when no unplanned
     * ActivityDetail was passed.
     */
    public static final String FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_IS_PLANNED  = "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_IS_PLANNED";

    /**
     * The queue command chooses the branches taken in saveFormMessage, sendFeedback,
     * startEditExitDraftDialog and the send-result handling of onActivityResult; onCreate reads it
     * with getInt, so a missing extra gives 0.
     */
    public static final String FORM_MESSAGE_QUEUE_COMMAND_KEY           = "com.dorderix.messaging.view.form.queue.command";

    /**
     * A non-empty value under FORM_MESSAGE_ID_KEY is the id of a stored draft to edit.
     * FORM_TEMPLATE_ID is read with getLong, so a missing template id becomes 0.
     */
    public static final String FORM_MESSAGE_ID_KEY                      = "com.dorderix.messaging.view.form.TEMP_FORM_KEY";
    public static final String FORM_TEMPLATE_ID                         = "TEMP_FORM_KEY";
    public static final String FORM_MESSAGE_TO_BE_REPLY_MESSAGE_ID      = "com.dorderix.messaging.view.form.reply.message.id";

    /**
     * Any non-zero form type turns the send button label into Save; type 1 also makes an inserted
     * message be written as a reply-stop message.
     */
    public static final String FORM_MESSAGE_TYPE                        = "com.dorderix.messaging.view.form.form.message.type";

    /**
     * The trip flag makes drafts saved from the exit dialog or from onDestroy go to the trip box
     * instead of the draft box. The trip and stop sids default to 0 and are always stamped onto
     * the message in onCreate.
     */
    public static final String FORM_MESSAGE_IS_TRIP_RELATED             = "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_IS_TRIP_RELATED";
    public static final String FORM_MESSAGE_TRIP_SID                    = "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TRIP_SID";
    public static final String FORM_MESSAGE_STOP_SID                    = "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_STOP_SID";

    public static final int FORM_MESSAGE_TYPE_SCHEDULE_STOP_REPLY = 1;
    
    /**
     * Request codes handled in onActivityResult; the first two finish the screen with a result for
     * the caller, and 5 is the options screen opened from the title bar menu.
     */
    private static final int REQUEST_CODE_FORM_MESSAGE_SEND                = 1;
    private static final int REQUEST_CODE_FORM_MESSAGE_SEND_FALSE          = 2;
    
    private static final int REQUEST_CODE_MESSAGING_NEW_MESSAGE    = 5;
    
    /**
     * Dialog ids shown by startEditExitDraftDialog. Each home/back pair builds the same dialog,
     * and the id only decides whether confirming jumps to the home screen or just finishes.
     */
    public static final int DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT           = 0x10001100;
    
    private static final int DIALOG_CLICK_BACK_BUTTON_CANCEL_REPLAY_ACTIVITY           = 0x10001101;
    
    private static final int DIALOG_CLICK_BACK_BUTTON_TO_SAVE_DRAFT                    = 0x10001011;
    
    private static final int DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_CANCEL_REPLAY_ACTIVITY = 0x10001111;
    
    /**
     * Bundle keys used by saveFormMessageInstanceState and restoreFormMessageInstanceState to
     * carry the message options across recreation.
     */
    private static final String FORM_MESSAGE_PRIORITY               = "com.dorderix.messaging.view.form.message.need.priority";
    private static final String FORM_MESSAGE_NEED_ACK_RECIVED       = "com.dorderix.messaging.view.form.message.need.receiced";
    private static final String FORM_MESSAGE_NEED_ACK_READ          = "com.dorderix.messaging.view.form.message.need.read";
    private static final String FORM_MESSAGE_NEED_ACK_REPLY         = "com.dorderix.messaging.view.form.message.need.reply";
    private static final String FORM_MESSAGE_IS_SAVE                = "com.dorderix.messaging.view.form.message.is.save";
    private static final String FORM_MESSAGE_IS_USING_CUSTOM_MESSAGE_RULE  = "com.dorderix.messaging.view.form.message.is.using.custom.message.rule";
    private static final String FORM_MESSAGE_INVALID_INPUT_FIELD_NAME      = "com.dorderix.messaging.view.form.message.invalid.input.field.name";
    
    /**
     * Bundle keys for the per-field view state: field data, focus, open dialog, picture picking,
     * loading pictures and picture checksums.
     */
    private static final String FORM_RESTORE                        = "com.dorderix.messaging.view.form.restore";
    private static final String FORM_PICTURE_RESTOR                 = "com.dorderix.messaging.view.form.picture.restore";
    private static final String FORM_FOCUS_RESTORE                  = "com.dorderix.messaging.view.form.focus.restore";
    private static final String FORM_FIELD_DIALOG_SHOWING           = "com.dorderix.messaging.view.form.field.dialog.showing";
    private static final String FORM_PICTURE_ID_RESTOR              = "com.dorderix.messaging.view.form.picture.id.restore";
    private static final String MESSAGE_SMART_FORM_VALIDATION_ERROR = "com.dorderix.messaging.view.form.field.current.error.fields";
    private static final String FORM_PICTURE_LOADING_FIELD_NAME_LIST       = "com.dorderix.messaging.view.form.picture.loading.field.name.list";
    private static final String FORM_PICTURE_CHECK_SUM_DATA_LIST           = "com.dorderix.messaging.view.form.picture.check.sum.data.list";

    /**
     * Prefixes used by showErrorDialog: "- " opens each script-validation error, and the four
     * spaces indent each required field label listed under the required-entry header.
     */
    private static final String FORM_FIELD_ERROR_PRE_PRIX            = "- ";
    private static final String FORM_FIELD_ENTRY_REQUIRED_ERROR_PRE_PRIX = "    ";
    
    /**
     * Current page and pending button type, saved so a validation chain or page position survives
     * recreation.
     */
    private static final String MESSAGE_SMART_FORM_CURRENT_PAGE = "com.dorderix.messaging.view.form.field.current.page";
    
    private static final String MESSAGE_SMART_FORM_CURRENT_CLICK_BUTTON = "com.dorderix.messaging.view.form.field.current.button";
    
    /**
     * Key for the pending barcode request codes, stored as an ArrayList copy of the queue.
     */
    private static final String FORM_BC_REQUEST_IDS = "com.dorderix.messaging.view.form.bc.request.ids";
    
    /**
     * Values of mCurrentButtonType. JsInterface.callback reads it to decide which remaining fields
     * to script-check and whether to post a send or a next-page message; NONE_BUTTON marks no
     * chain in progress.
     */
    private static final int NONE_BUTTON = -1;
    private static final int SEND_BUTTON = 1;
    private static final int NEXT_BUTTON = 2;
    
    private static final int MESSAGE_SMART_FORM_DEFAULT_VALUE = 1;
    
    /**
     * Refresh period in seconds; startTimer multiplies it by 1000, so with 2 the timer fires every
     * 2000 ms.
     */
    private static final int REFRESH_TIME = 2;
    
    // ID for menu message options item on title bar options menu
    private static final int MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ID    = 101000101;
    
    /**
     * Order value given to the message options item added in onCreateOptionsMenu.
     */
    private static final int MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ORDER = 4;
    
    /**
     * What codes for mHandler. They are posted from the JavaScript bridge thread, the format
     * checks, the refresh timer, the signature thread and onActivityResult, and they are all
     * handled on the UI thread.
     */
    private static final int FORM_MESSAGE_VALIDATION_ERROR          = 1;
    private static final int FORM_MESSAGE_SEND                      = 2;
    private static final int FORM_MESSAGE_NEXT_VALIDATION_ERROR     = 3;
    private static final int FORM_MESSAGE_NEXT                      = 4;
    private static final int FORM_MESSAGE_REFRESH                   = 5;
    private static final int FORM_MESSAGE_EMAILADDRESS_INPUT_ERROR  = 6;
    private static final int FORM_MESSAGE_URL_INPUT_ERROR           = 7;
    private static final int FORM_MESSAGE_PHONE_NUMBER_INPUT_ERROR  = 8;
    private static final int FORM_MESSAGE_REAL_NUMBER_INPUT_ERROR  = 9;
    private static final int FORM_MESSAGE_SAVE_AND_EXIT             = 10;
    private static final int FORM_MESSAGE_BC_SCANNED                = 11;
    
    /** Layout containing smart form field controls */
    private LinearLayout mMainLayout;
    
    /** Form message that is being created/edited */
    private IFormMessage mFormMessage;
    
    /** Messaging database helper object */
    private MessageDatabaseHelper mMsgDbHelper;
    
    /** The web view for smart form */
    private WebView mWebView;
    
    /** Index of the field currently being validated */
    private int mValidateCount = 0;
    
    /** JSON Object containing smart form fields and their values */
    private JSONObject mJSONObject = new JSONObject();
    
    /**
     * FIFO of request codes of barcode fields that started a scan; each scan result in
     * onActivityResult polls the head, so results are matched to fields in the order the scans
     * were started.
     */
    private Queue<Integer> mBarcodeScanFieldRequestCodes = new LinkedList<Integer>();
    
    /**
     * Fields that failed validation. The required-field failures come first, then a null sentinel,
     * then the fields whose script returned false. A size of 1 therefore means only the sentinel
     * is present and nothing failed.
     */
    private List<IFormField> mValidationFailureList = new ArrayList<IFormField>();
    
    /**
     * Every input field view, including those inside repeat sub-views. mValidateCount indexes this
     * list, and the validation, saving and refresh steps all walk it. It is final because save and
     * refresh synchronize on it.
     */
    private final List<IBaseFormFieldView> mFormFieldViewList = new ArrayList<IBaseFormFieldView>();
    
    /**
     * Top-level views added to mMainLayout. The page title uses the label of the entry at position
     * page minus one, and showCurrentPage toggles their visibility.
     */
    private List<AbsFieldView> mDisplayingFormViews = new ArrayList<AbsFieldView>();
    
    /**
     * Null whenever no refresh timer runs; startTimer only creates one when this is null, so
     * repeated calls share a single timer.
     */
    private Timer mRefreshTimer;
    
    /**
     * Keys of picture fields whose compression was still running when state was saved; onResume
     * matches them against the rebuilt views and then clears the list.
     */
    private List<String> mPictureLoadingFieldNameList = new ArrayList<String>();
    
    /**
     * Parcelable form of mValidationFailureList. A null entry keeps the sentinel's position so the
     * list can be rebuilt in order after recreation.
     */
    private List<IFormFieldData> mValidationFailureDataList = new ArrayList<IFormFieldData>();
    
    private String mFocusFieldName;
    
    /**
     * Checksums of picture fields captured at save time; addFormFieldViews2Cache applies them to
     * the rebuilt views through resumPictureCheckSumData.
     */
    private List<FormFieldData> mFormPictureFieldCheckSumDataList = new ArrayList<FormFieldData>();
    
    private String mDialogShowingFieldName;
    
    /**
     * Maps a field name to the type of the field it copies from in the replied-to message's
     * template. initFormFields applies these types before views are built, and saved state stores
     * each entry under the field name itself as the bundle key.
     */
    private Map<String, String> mAutoFillInType = new HashMap<String, String>();
    
    /**
     * Key and type of the picture field whose picker was open when state was saved; type 1 is the
     * camera path, 2 the gallery path and -1 none, as onActivityResult reads them.
     */
    private String mPicturePickingFieldName;
    
    private int mPicturePickingType = -1;
    
    /**
     * Compressed images waiting to be shown, keyed by field key. It is static so that worker
     * threads finishing after a recreation hand results to the new instance. It is a
     * ConcurrentHashMap because worker threads fill it while the UI thread drains it. finish sets
     * it to null, after which putDataMap deletes late results instead of storing them.
     */
    private static Map<String, Image> mDataMap;
    
    /**
     * Shared by all three compression threads: each sleeps in one-second steps while it is true,
     * then sets it for its own run and clears it at the end.
     */
    private static boolean mIsCompressThreadRunning = false;
    
    /**
     * When true, saveFormMessage writes mMessagePriority into the message. It is set when the
     * template is found and again from the options screen result.
     */
    private boolean mIsUsingCustomMessageRule = false;
    
    /**
     * While true, refresh returns without touching views, so pending images stay in mDataMap. It
     * is true during onCreate and after state is saved, and false once displayForm or onResume
     * runs.
     */
    private boolean mIsDestory = false;
    
    /**
     * True once the message is stored or was loaded as a draft; deleteUnsavedImageFiles in finish
     * deletes image files only while this is false.
     */
    private boolean mIsSave = false;
    
    private boolean mNeedAckReceived;
    
    private boolean mNeedReply;
    
    private boolean mNeedAckRead;
    
    /**
     * Stays -1 until a draft or the template supplies a priority, or the options screen returns
     * one.
     */
    private int mMessagePriority = -1;
    
    private MessagingApplication mMessagingApplication;
    
    private Button mNextBtn;
    
    private Button mPrevBtn;
    
    private TextView mPageView;

    /**
     * Sorted ids of pages that have at least one non-hidden field. Prev and next move by position
     * in this list, so page ids need not be consecutive.
     */
    private List<Integer> mPageList = new ArrayList<Integer>();
    
    /**
     * -1 until displayForm first picks mDefaultScreen; a restored value is kept.
     */
    private int mCurScreen = -1;
    
    private int mDefaultScreen = 1;
    
    private int mMaxPage = 1;
    
    /**
     * Which button started the current validation chain; it is saved in state along with the page.
     */
    private int mCurrentButtonType = -1;
    
    private int mFormMessageType = 0;
    
    private String mDraftMessageId;
    
    private String mToBeReplyMessageId;
    
    /**
     * Id of the trip activity being answered. A planned id is parsed as a long in saveFormMessage,
     * and an unplanned one is stored as a UUID.
     */
    private String mToBeReplyActivityId;
    private ActivityDetail mToBeReplyUnplannedActivity;
    private boolean mToBeReplyActivityIsPlanned;
    
    /**
     * Queue command from the intent; compared with QueueCommand values throughout.
     */
    private int mQueueCommand;
    
    /**
     * Key of the field that failed a format check. While it is non-null, every format check
     * returns true without checking, so only one error alert is raised; it is cleared when the
     * alert's button is handled.
     */
    private String mInvalidInputFieldName;
    
    /**
     * Images the stored message already had, by field key. They decide which files are kept or
     * deleted when a picture is replaced, saved or discarded.
     */
    private Map<String, IImage> mOriginPictureMap = new HashMap<String, IImage>();
    
    private boolean mIsTripRelated = false;
    
    /**
     * Set when the form is saved, sent or discarded, so onDestroy does not save it again as a
     * draft.
     */
    private boolean mIsSavingForm = false;
    
    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        // The following fields and views are prepared before any field view is built, since
        // initFormFields and the field views read mFormMessage.
        super.onCreate(saveInstanceState);
        
        mMsgDbHelper = MessageDatabaseHelper.getInstance();
        
        setContentView(R.layout.messaging_form_edit_activity);
        mMainLayout = (LinearLayout) this.findViewById(R.id.edit_messaging_form_body_layout);
        
        TextView formVersionNumber = (TextView) this.findViewById(R.id.edit_messaging_view_form_version_number);
        
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        
        // getInt and getLong fall back to 0 for missing extras, so a launch without a queue
        // command, type or sids behaves as command 0, type 0 and sid 0.
        mQueueCommand = bundle.getInt(FORM_MESSAGE_QUEUE_COMMAND_KEY);
        mFormMessageType = bundle.getInt(FORM_MESSAGE_TYPE, 0);
        
        mToBeReplyMessageId = bundle.getString(FORM_MESSAGE_TO_BE_REPLY_MESSAGE_ID);
        
        mToBeReplyActivityId = bundle.getString(FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_ID);
        mToBeReplyUnplannedActivity = (ActivityDetail)bundle.getSerializable(FORM_MESSAGE_TO_BE_REPLY_ACTIVITY);
        
        IStopDetail parentStop = (IStopDetail)bundle.getSerializable(FORM_MESSAGE_PARENT_STOP);
        ITripDetail grandparentTrip = (ITripDetail)bundle.getSerializable(FORM_MESSAGE_GRANDPARENT_TRIP);
        // The stop and trip are deserialized separately, so they are linked here; saveFormMessage
        // and sendFeedback later reach the trip through activity.getStop().getTrip().
        if (parentStop != null)
        {
            parentStop.setTrip(grandparentTrip);
        }
        if (mToBeReplyUnplannedActivity != null)
        {
            mToBeReplyUnplannedActivity.setStop(parentStop);
        }
        
        // For example, with no flag extra and an ActivityDetail present, the activity counts as
        // unplanned; with neither present it counts as planned.
        mToBeReplyActivityIsPlanned = bundle.getBoolean(FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_IS_PLANNED, mToBeReplyUnplannedActivity == null);
        
        long formId = bundle.getLong(FORM_TEMPLATE_ID);
        
        mDraftMessageId = bundle.getString(FORM_MESSAGE_ID_KEY);
        
        mIsTripRelated = bundle.getBoolean(FORM_MESSAGE_IS_TRIP_RELATED, false);
        long tripSid   = bundle.getLong(FORM_MESSAGE_TRIP_SID, 0);
        long stopSid   = bundle.getLong(FORM_MESSAGE_STOP_SID, 0);
        
        // Keeps refresh from touching views until displayForm or onResume clears the flag.
        mIsDestory = true;
        
        // Looks up the messaging application by its numeric id; its settings supply the default
        // acknowledgement and reply flags.
        mMessagingApplication = (MessagingApplication) ApplicationManager.getInstance().getApplicationById(65793);
        
        MessageSettings settings = mMessagingApplication.getMessageSettings();

        mNeedAckReceived = settings.isNeedAcknowledgeReceived();
        mNeedAckRead = settings.isNeedAcknowledgeRead();
        mNeedReply = settings.isNeedReply();

        // Created only when absent, so results stored by worker threads of a previous instance
        // survive a recreation.
        if(mDataMap == null)
        {
            mDataMap = new ConcurrentHashMap<String, Image>();
        }

        // A draft is loaded with its field data and counts as saved, so finish will not delete its
        // image files.
        if(!StringUtils.isEmpty(mDraftMessageId))
        {
            mFormMessage = (IFormMessage)mMsgDbHelper.getMessageById(mDraftMessageId);
            mMsgDbHelper.getFormMessageData(mFormMessage);
            mIsSave = true;
            
            // A reply draft that has stop messages for its reply pair is treated as a
            // schedule-stop reply, so the reply-stop record is written as well when the message is
            // saved.
            if(mQueueCommand == QueueCommand.COMMAND_REPLY)
            {
                if(mMsgDbHelper.getReplyStopMessages(mFormMessage.getReplyMessageID(),
                        mFormMessage.getMessageId()) != null)
                {
                    mFormMessageType = FORM_MESSAGE_TYPE_SCHEDULE_STOP_REPLY;
                }
            }

            // A draft's own flags and priority override the settings read above.
            mNeedAckReceived = mFormMessage.isNeedAcknowledgeReceived();
            mNeedAckRead = mFormMessage.isNeedAcknowledgeRead();
            mNeedReply = mFormMessage.isNeedReplied();
            mMessagePriority = mFormMessage.getMessagePriority();
        } 
        else
        {
            mFormMessage = new FormMessage();
        }
        
        // The sids from the intent overwrite the draft's values too, and they are 0 when the
        // extras are absent.
        mFormMessage.setTripSid(tripSid);
        mFormMessage.setStopSid(stopSid);
        
        // The template is looked up by id and driver; when nothing is found, a draft keeps the
        // template it was loaded with.
        IFormTemplate formTemplate = mMsgDbHelper.getFormTemplate(formId, LoginApplication.getInstance().getDriverId());

        if(formTemplate != null)
        {
         	// Finding a template turns on the custom rule, but the template's priority is taken
         	// only for a new message so a draft keeps its own.
         	mIsUsingCustomMessageRule = true;
        	if (StringUtils.isEmpty(mDraftMessageId))
        	{
        		mMessagePriority = formTemplate.getFormPriority();
        	}
            FormTemplateParser.parseFormTemplate(formTemplate);

            // clear template body after parsing
            formTemplate.setTemplateBody(null);
            
            // Replaces any template the draft carried with the freshly parsed one.
            mFormMessage.setFormTemplate(formTemplate);
            
            String versionInfo = getString(R.string.messaging_form_template_version) + " " + formTemplate.getFormVersion();
            formVersionNumber.setText(versionInfo);
        }

        IFormTemplate template = mFormMessage.getFormTemplate();
        
        String title = "";
        if(template != null)
        {
        	// Sets the launched template id on the template, which sendFeedback records as a
        	// replied form id; the title becomes the form number and title, for example "12
        	// Delivery".
        	template.setFormTemplateId(formId);
        	title = template.getFormNumber() + " " + template.getFormTitle();
        }
        
        initTitleBar(true, title, null);

        // With saved state, onRestoreInstanceState runs this sequence after restoring field data,
        // so the views are built from restored values. Order matters: auto-fill types before
        // views, views before displayForm, the WebView before loadJScript, and displayButton last
        // because it needs the page list and current page.
        if(saveInstanceState == null)
        {
            initAutoFillIn();
            initFormFields();
            displayForm();
            initWebView();
            loadJScript();
            displayButton();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle saveInstanceState)
    {
        super.onRestoreInstanceState(saveInstanceState);
        
        // Same build sequence as onCreate but without initAutoFillIn, since the auto-fill types
        // come back from the bundle.
        if(saveInstanceState != null)
        {
            restoreFormMessageInstanceState(saveInstanceState);
            initFormFields();
            displayForm();
            initWebView();
            loadJScript();
            displayButton();
        }
    }
    
    @Override
    protected void onResume()
    {
        // Allows refresh to update views again after state was saved.
        mIsDestory = false;
        if(mFormFieldViewList != null && !mFormFieldViewList.isEmpty())
        {
            boolean isStart = false;
            // Picture views whose compression was pending at save time either take the finished
            // image from mDataMap now or show a loading state; the timer is started only when some
            // image is still pending.
            for(int i = 0; i < mFormFieldViewList.size(); i++)
            {
                IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
                if(formFieldView instanceof FormPictureFieldView)
                {
                    isStart = isStart || resumePictureLoadingState((FormPictureFieldView)formFieldView);
                }
            }
            // Names not matched to a view are dropped here.
            mPictureLoadingFieldNameList.clear();
            if(isStart)
            {
                startTimer();
            }
        }
  
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // No refresh messages are posted while paused; onResume and the crop helpers start the
        // timer again when needed.
        stopTimer();
        super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState)
    {
        // Set before saving so that refresh leaves views alone and keeps finished images in
        // mDataMap for the next instance.
        mIsDestory = true;
        saveFormMessageInstanceState(saveInstanceState);
        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean ret = super.onCreateOptionsMenu(menu);

        // Adds the message options item after the items the base class adds.
        menu.add(
                Menu.NONE, 
                MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ID, 
                MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ORDER, 
                getString(R.string.messaging_create_message_menu_options));
        
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case MESSAGING_SEND_SCREEN_MENU_MESSAGE_OPTIONS_ITEM_ID:
                // Passes the current flags and priority to the options screen; its result arrives
                // as REQUEST_CODE_MESSAGING_NEW_MESSAGE in onActivityResult. The method returns
                // true for any item.
                Intent intent = new Intent(this, MessagingMenuOptionActivity.class);
                intent.putExtra("com.dorderix.messaging.view.received", mNeedAckReceived);
                intent.putExtra("com.dorderix.messaging.view.read", mNeedAckRead);
                intent.putExtra("com.dorderix.messaging.view.reply", mNeedReply);
                intent.putExtra("com.dorderix.messaging.view.priority", mMessagePriority);

                startActivityForResult(intent, REQUEST_CODE_MESSAGING_NEW_MESSAGE);
                break;
                
            default:
                break;
        }

        return true;
    }

    @Override
    public void finish()
    {
        // Unsaved image files are deleted while mDataMap still exists. Nulling the map afterwards
        // makes putDataMap delete any image a worker thread finishes later.
        deleteUnsavedImageFiles();
        
        if(mDataMap != null)
        {
            mDataMap.clear();
            mDataMap = null;
        }
        super.finish();
    }
    
    @Override
    protected void onDestroy()
    {
        // A form left while the vehicle moves is saved as a draft, so the input is not lost; not
        // when it was already saved, sent or discarded, nor when the screen is only recreated.
        if (!mIsSavingForm && !isChangingConfigurations() && VehicleApplication.getInstance().isInMotion())
        {
            saveFormMessage(mFormMessage, true, StringUtils.isEmpty(mDraftMessageId), mIsTripRelated);
        }
        
        // Releases picture views before the list is cleared, then stops the timer so it posts
        // nothing to a destroyed screen.
        for(int i = 0; i < mFormFieldViewList.size(); i++)
        {
            IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
            if(formFieldView instanceof FormPictureFieldView)
            {
                ((FormPictureFieldView)formFieldView).clear();
            }
        }
        mFormFieldViewList.clear();
        stopTimer();
        if(mMainLayout != null)
        {
            mMainLayout.removeAllViews();
            mMainLayout = null;
        }
        if(mWebView != null)
        {
            // The WebView is cleared and pointed at a blank page before destroy, and the field is
            // nulled so later code sees no WebView.
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.loadUrl("about:blank");
            mWebView.clearCache(true);
            mWebView.destroyDrawingCache();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
    
    
    
    /**
     * Shows the save draft dialog instead of closing the screen directly.
     */
    @Override
    public void onBackPressed()
    {
        startEditExitDraftDialog(false);
    }

    @Override
    protected void processAlertDialogOneButton()
    {
    	// Clearing the invalid field key re-enables the format checks once the error alert is
    	// dismissed.
    	mInvalidInputFieldName = null;
    	super.processAlertDialogOneButton();
    }
    
    private void startEditExitDraftDialog(boolean isHomeButton)
    {
    	// A conduct-activity reply asks whether to cancel the reply, while other commands offer
    	// save or discard; the home button and back button versions differ only in where
    	// confirming leads.
    	if(mQueueCommand == QueueCommand.COMMAND_SEND_CONDUCT_ACTIVITY && isHomeButton)
    	{
            showDialog(DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_CANCEL_REPLAY_ACTIVITY);  
    	}
    	else if(mQueueCommand == QueueCommand.COMMAND_SEND_CONDUCT_ACTIVITY)
    	{
            showDialog(DIALOG_CLICK_BACK_BUTTON_CANCEL_REPLAY_ACTIVITY);
    	}
    	else if(isHomeButton)
    	{
    		showDialog(DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT);
    	}
    	else
    	{
    		showDialog(DIALOG_CLICK_BACK_BUTTON_TO_SAVE_DRAFT);
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_CLICK_BACK_BUTTON_CANCEL_REPLAY_ACTIVITY:
            case DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_CANCEL_REPLAY_ACTIVITY:
            {
                 // Confirming cancels without saving. mIsSavingForm is set so onDestroy does not
                 // store the form as a draft on the way out.
                 dialog = new CommonDialog(FormMessageEditActivity.this, id, CommonDialog.DialogType.DIALOG_TYPE_TWO_BUTTON,
                                getString(R.string.messaging_draft_save_dialog_title),
                                getString(R.string.trip_cancel_reply_activity_form_prompt),
                                null,
                                getString(R.string.btn_yes),
                                getString(R.string.btn_no),
                                0);
                 
                ((CommonDialog) dialog).setLeftButtonClick(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mIsSavingForm = true;
                        setResult(RESULT_CANCELED);
                        if(id == DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_CANCEL_REPLAY_ACTIVITY)
                        {
                            FormMessageEditActivity.super.jumpToHomeScreen();
                        }
                        else
                        {
                            FormMessageEditActivity.this.finish();
                        }
                    }
                });
                
                ((CommonDialog) dialog).setRightButtonClick(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Declining only removes the dialog, and the form stays open.
                        removeDialog(id);
                    }
                });
                
                 break;
            }
            case DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT:
            case DIALOG_CLICK_BACK_BUTTON_TO_SAVE_DRAFT:
            {
                // Saving inserts a new draft when there is no draft id and updates the stored one
                // otherwise. It then deletes the original files of pictures that were replaced.
                // For the back button the result is changed to RESULT_CANCELED before finishing.
                View.OnClickListener saveDraftListener = new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        saveFormMessage(mFormMessage, true, StringUtils.isEmpty(mDraftMessageId), mIsTripRelated);
                        deleteUnSavedImageFiles(true);
                        setResult(RESULT_OK);
                        removeDialog(id);
                        if(id == DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT)
                        {
                            FormMessageEditActivity.super.jumpToHomeScreen();
                        }
                        else
                        {
                            setResult(RESULT_CANCELED);
                            FormMessageEditActivity.this.finish();
                        }
                    }
                };

                // Discarding deletes the newly taken files of replaced pictures and keeps the
                // originals. mIsSavingForm stops onDestroy from saving.
                View.OnClickListener discardDraftListener = new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        mIsSavingForm = true;
                        deleteUnSavedImageFiles(false);
                        setResult(RESULT_OK);
                        removeDialog(id);
                        if(id == DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT)
                        {
                            FormMessageEditActivity.super.jumpToHomeScreen();
                        }
                        else
                        {
                            setResult(RESULT_CANCELED);
                            FormMessageEditActivity.this.finish();
                        }
                    }
                };

                // The dialog text differs for trip-related forms, whose drafts are saved to the
                // trip box.
                String renderedFormTemplateInfo = null;
                if (mIsTripRelated)
                {
                    renderedFormTemplateInfo = getString(R.string.messaging_trip_save_dialog_notification_info_save);
                }
                else
                {
                    renderedFormTemplateInfo = getString(R.string.messaging_draft_save_dialog_notification_info_save);
                }
                dialog = new MessagingSaveDraftDialog(this, id, saveDraftListener, discardDraftListener, renderedFormTemplateInfo);
                break;
            }
        }

        // Ids not built here, such as the base class alert dialogs, are created by the superclass.
        if(dialog == null)
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    
    /**
     * Only picture fields that had a stored original image and now hold a different file are
     * touched. Saving deletes the original, and discarding deletes the new file. Pictures with no
     * original are left to deleteUnsavedImageFiles in finish, which removes them only while the
     * message was never saved.
     */
    private void deleteUnSavedImageFiles(boolean clickSave)
    {
    	for(int i = 0; i < mFormFieldViewList.size(); i++)
        {
            IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
            if(formFieldView instanceof FormPictureFieldView)
            {
                String localFileName = ((FormPictureFieldView)formFieldView).getLocalFileName();
                if(!StringUtils.isEmpty(localFileName))
                {
                	String key = formFieldView.getFormField().getKeyWithNameAndContainer();
                	if(mOriginPictureMap.containsKey(key) && !localFileName.equals(mOriginPictureMap.get(key).getLocalFileName()))
                	{
                		if(clickSave)
                		{
                			MessageUtils.deleteImageFile(mOriginPictureMap.get(key).getLocalFileName());
                		}
                		else
                		{
                			MessageUtils.deleteImageFile(localFileName);
                		}
                	}
                }
            }
        }
    }
    
    private void initWebView()
    {
        // The WebView is never added to the layout; it only runs the validation scripts.
        // JsInterface is exposed to those scripts under the name android.
        mWebView = new WebView(FormMessageEditActivity.this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        JsInterface jsInterface = new JsInterface();
        mWebView.addJavascriptInterface(jsInterface, "android");
    }

    /**
     * Appends, for each template field with a non-empty validate script, its script generated with
     * the field's list index and its execute method. A template with no scripted fields still
     * loads a script page holding the global function.
     */
    private void loadJScript()
    {
        StringBuilder jsBuilder = new StringBuilder();
        String js;
        IFormTemplate template =  mFormMessage.getFormTemplate();
        if(template != null)
        {
            List<IFormField> fieldList = template.getFormFieldList();
            for(int i = 0; i < fieldList.size(); i++)
            {
                IFormField formField = fieldList.get(i);
                if(formField.getValidateScript() != null && !"".equals(formField.getValidateScript()))
                {
                    js = formField.getJSScript(i);
                    jsBuilder.append(js);
                    String executeMethod = formField.getJSExecuteMethod();
                    jsBuilder.append(executeMethod);
                }
            }
        }
        mWebView.loadData(makeJS(jsBuilder.toString()), WEBVIEW_MIME_TYPE, WEBVIEW_ENCODING);
    }

    private void displayForm()
    {
        // setCustomFieldBackground receives the previous view's color and returns the next one, so
        // backgrounds alternate down the form.
        int displayColor = 0;
        
        int viewResourceId = 0;
        
        // Each top-level view is added and painted once; showCurrentPage later hides those not on
        // the current page.
        for(AbsFieldView field : mDisplayingFormViews)
        {
            mMainLayout.addView(field);
            field.paint();
            displayColor = field.setCustomFieldBackground(displayColor);
            
        }
        
        // Reapplies per-field state restored from the bundle: focus, an open dialog, a pending
        // picture picker, format-check listeners and validation highlights. viewResourceId counts
        // fields that took focus, and showCurrentPage moves focus itself only while it is 0.
        for(int i = 0; i < mFormFieldViewList.size(); i++)
        {
        	final IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
        	if(!StringUtils.isEmpty(mFocusFieldName) && formFieldView.getFormField().getKeyWithNameAndContainer().equals(mFocusFieldName))
            {
                formFieldView.setFieldFocus();
                // Uses the focused field's page id as the counter, so a field on page 0 would
                // leave the counter at 0.
                viewResourceId = formFieldView.getFormField().getPageId();
            }
            if(!StringUtils.isEmpty(mDialogShowingFieldName) && formFieldView.getFormField().getKeyWithNameAndContainer().equals(mDialogShowingFieldName))
            {
                formFieldView.showDialog();
            }
            if(formFieldView instanceof FormPictureFieldView)
            {
                if(formFieldView.getFormField().getKeyWithNameAndContainer().equals(mPicturePickingFieldName))
                {
                    ((FormPictureFieldView)formFieldView).setCurrentType(mPicturePickingType);
                }
            }
            else if(formFieldView instanceof FormInputFieldView)
            {
            	// Format checks run when these inputs lose focus; a Password field only has its
            	// error state cleared.
            	switch(formFieldView.getFormField().getType())
            	{
            	case "EmailAddress":
		            formFieldView.getView().setOnFocusChangeListener(new View.OnFocusChangeListener()
		            {
		                @Override
		                public void onFocusChange(View v, boolean arg1)
		                {
		                    if(!arg1)
		                    {
		                        checkEmailAddress(formFieldView);
		                    }
		                }
		            });
		        	break;
            	case "Password":
		            formFieldView.getView().setOnFocusChangeListener(new View.OnFocusChangeListener()
		            {
		                @Override
		                public void onFocusChange(View v, boolean arg1)
		                {
		                    if(!arg1)
		                    {
		                        checkPassword(formFieldView);
		                    }
		                }
		            });
		        	break;
            	case "Url":
		            formFieldView.getView().setOnFocusChangeListener(new View.OnFocusChangeListener()
		            {
		                @Override
		                public void onFocusChange(View v, boolean arg1)
		                {
		                    if(!arg1)
		                    {
		                        checkWebUrl(formFieldView);
		                    }
		                }
		            });
		        	break;
            	case "PhoneNumber":
		            formFieldView.getView().setOnFocusChangeListener(new View.OnFocusChangeListener()
		            {
		                @Override
		                public void onFocusChange(View v, boolean arg1)
		                {
		                    if(!arg1)
		                    {
		                        checkPhoneNumber(formFieldView);
		                    }
		                }
		            });
		        	break;
            	case "RealNumber":
		            formFieldView.getView().setOnFocusChangeListener(new View.OnFocusChangeListener()
		            {
		                @Override
		                public void onFocusChange(View v, boolean arg1)
		                {
		                    if(!arg1)
		                    {
		                        checkRealNumber(formFieldView);
		                    }
		                }
		            });		
		        	break;
            	}
            }
            
            // A view is highlighted when it matches any restored failure entry. Only the first
            // highlighted field requests focus, and break stops after the first matching entry.
            for(IFormFieldData data : mValidationFailureDataList)
            {
                if(data != null && formFieldView.getFormFieldData().isSameContainerFieldData(data))
                {
                    formFieldView.setValidationError(true);
                    if(viewResourceId == 0)
                    {
                        formFieldView.getView().requestFocus();
                    }
                    viewResourceId++;
                    break;
                }
            }
            
            // The field that failed a format check before recreation is highlighted again and
            // takes focus.
            if(!StringUtils.isEmpty(mInvalidInputFieldName) && formFieldView.getFormField().getKeyWithNameAndContainer().equals(mInvalidInputFieldName))
            {
                formFieldView.setValidationError(true);
                formFieldView.getView().requestFocus();
                viewResourceId++;
            }
        }
        
        mIsDestory = false;
        // A first display starts at the default page, while a restored page is kept.
        if(mCurScreen == -1)
        {
            mCurScreen = mDefaultScreen;
        }
        showCurrentPage(viewResourceId);
    }
    
    /**
     * Handles one picture view listed as loading. If its compressed image arrived meanwhile, it is
     * applied and removed from mDataMap; otherwise the view shows loading and the method returns
     * true so the timer is started. The matched name is removed from the list.
     */
    private boolean resumePictureLoadingState(FormPictureFieldView formFieldView)
    {
        boolean isStart = false;
        for(int j = 0; j < mPictureLoadingFieldNameList.size(); j++)
        {
            String pictureFieldName = mPictureLoadingFieldNameList.get(j);
            if(formFieldView.getFormField().getKeyWithNameAndContainer().equals(pictureFieldName))
            {
                if(mDataMap.containsKey(pictureFieldName))
                {
                    Image image = mDataMap.get(pictureFieldName);
                    formFieldView.updatePictureByFileName(image.getLocalFileName(), image.getCheckSum(), false);
                    mDataMap.remove(pictureFieldName);
                }
                else
                {
                    isStart = true;
                    formFieldView.updateLoading(true);
                }
                mPictureLoadingFieldNameList.remove(j);
                break;
            }
        }
        return isStart;
    }
    
    /**
     * Copies the saved checksum onto the view whose data has the same name, container and repeat
     * index.
     */
    private void resumPictureCheckSumData(FormPictureFieldView formFieldView)
    {
        for(FormFieldData data : mFormPictureFieldCheckSumDataList)
        {
            if(formFieldView.getFormFieldData().isSameContainerFieldData(data))
            {
                formFieldView.setCheckSum(data.getFieldData());
            }
        }
    }

    private void saveFormMessageInstanceState(Bundle saveInstanceState)
    {
        // Rebuilds the message's field data from the live views so the bundle holds current input;
        // the restore markers are reset before the loop fills them again.
        mFormMessage.getFormMessageData().clearFieldDataList();
        mFocusFieldName = "";
        mDialogShowingFieldName = "";
        mPicturePickingFieldName = "";
        mPicturePickingType = -1;
        mPictureLoadingFieldNameList.clear();
        mFormPictureFieldCheckSumDataList.clear();
        // Uses the same lock on the view list as refresh.
        synchronized (mFormFieldViewList)
        {
            for(int i = 0; i < mFormFieldViewList.size(); i++)
            {
                IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
                if(formFieldView.isFieldFocus())
                {
                    mFocusFieldName = formFieldView.getFormField().getKeyWithNameAndContainer();
                }
                
                if(formFieldView.isDialogShowing())
                {
                	mDialogShowingFieldName = formFieldView.getFormField().getKeyWithNameAndContainer();
                	formFieldView.closeDialog();
                }
                
                if(formFieldView instanceof FormPictureFieldView)
                {    
                    // Only types 1 and 2 are recorded; any other picking type leaves
                    // mPicturePickingType at -1.
                    if(((FormPictureFieldView)formFieldView).getCurrentType() != -1)
                    {
                        mPicturePickingFieldName = formFieldView.getFormField().getKeyWithNameAndContainer();
                        if(((FormPictureFieldView)formFieldView).getCurrentType() == 1)
                        {
                            mPicturePickingType = 1;
                        }
                        else if(((FormPictureFieldView)formFieldView).getCurrentType() == 2)
                        {
                            mPicturePickingType = 2;
                        }
                    }
                    if(((FormPictureFieldView)formFieldView).isLoading())
                    {
                        mPictureLoadingFieldNameList.add(formFieldView.getFormField().getKeyWithNameAndContainer());
                    }
                    
                    if(!StringUtils.isEmpty(((FormPictureFieldView)formFieldView).getCheckSum()))
                    {
                        // The checksum entry is keyed by name, container and repeat index so
                        // resumPictureCheckSumData can find the matching repeat instance.
                        mFormPictureFieldCheckSumDataList.add(new FormFieldData(formFieldView.getFormField().getName(), ((FormPictureFieldView)formFieldView).getCheckSum(), formFieldView.getFormField().getContainerName(), formFieldView.getFormField().getCurrentRepeatIndex()));
                    }
                }
                mFormMessage.getFormMessageData().addToFieldDataList(formFieldView.getFormFieldData());
            }
        }
        
        // Failures are stored as field data because IFormField cannot go into the bundle; the
        // sentinel becomes a null entry at the same position.
        mValidationFailureDataList.clear();
        if(mValidationFailureList != null && mValidationFailureList.size() > 0)
        {
            for(IFormField field : mValidationFailureList)
            {
                if(field == null)
                {
                    mValidationFailureDataList.add(null);
                }
                else
                {
                    IFormFieldData data = mFormMessage.getFormMessageData().getFieldDataByFieldName(field.getName(), field.getContainerName(), field.getCurrentRepeatIndex());
                    mValidationFailureDataList.add(data);
                }
            }
        }
        
        // Each auto-fill type is stored under its field name as the bundle key, and restore reads
        // it back by asking for every template field's name.
        Iterator it = mAutoFillInType.keySet().iterator();
        while(it.hasNext())
        {
            String key = it.next().toString();
            String value = mAutoFillInType.get(key);
            saveInstanceState.putString(key, value);
        }
        
        // The casts require these lists to be ArrayLists of Parcelable values.
        saveInstanceState.putParcelableArrayList(FORM_RESTORE, (ArrayList<? extends Parcelable>)mFormMessage.getFormMessageData().getFieldDataList());
        saveInstanceState.putCharSequence(FORM_FOCUS_RESTORE, mFocusFieldName);
        saveInstanceState.putParcelableArrayList(MESSAGE_SMART_FORM_VALIDATION_ERROR, (ArrayList<? extends Parcelable>)mValidationFailureDataList);
        saveInstanceState.putCharSequence(FORM_FIELD_DIALOG_SHOWING, mDialogShowingFieldName);
        saveInstanceState.putCharSequence(FORM_PICTURE_ID_RESTOR, mPicturePickingFieldName);
        saveInstanceState.putInt(FORM_PICTURE_RESTOR, mPicturePickingType);
        
        saveInstanceState.putInt(MESSAGE_SMART_FORM_CURRENT_CLICK_BUTTON, mCurrentButtonType);
        saveInstanceState.putInt(MESSAGE_SMART_FORM_CURRENT_PAGE, mCurScreen);
        
        saveInstanceState.putStringArrayList(FORM_PICTURE_LOADING_FIELD_NAME_LIST, (ArrayList<String>)mPictureLoadingFieldNameList);
        saveInstanceState.putParcelableArrayList(FORM_PICTURE_CHECK_SUM_DATA_LIST, (ArrayList<? extends Parcelable>)mFormPictureFieldCheckSumDataList);
        
        saveInstanceState.putBoolean(FORM_MESSAGE_IS_USING_CUSTOM_MESSAGE_RULE, mIsUsingCustomMessageRule);
        saveInstanceState.putBoolean(FORM_MESSAGE_NEED_ACK_RECIVED, mNeedAckReceived);
        saveInstanceState.putBoolean(FORM_MESSAGE_NEED_ACK_READ, mNeedAckRead);
        saveInstanceState.putBoolean(FORM_MESSAGE_NEED_ACK_REPLY, mNeedReply);
        saveInstanceState.putInt(FORM_MESSAGE_PRIORITY, mMessagePriority);
        saveInstanceState.putBoolean(FORM_MESSAGE_IS_SAVE, mIsSave);
        saveInstanceState.putCharSequence(FORM_MESSAGE_INVALID_INPUT_FIELD_NAME, mInvalidInputFieldName);
        // The queue is copied into an ArrayList because the bundle only stores lists.
        saveInstanceState.putIntegerArrayList(FORM_BC_REQUEST_IDS, new ArrayList<Integer>(mBarcodeScanFieldRequestCodes));
    }

    private void restoreFormMessageInstanceState(Bundle saveInstanceState)
    {
        mFocusFieldName = saveInstanceState.getString(FORM_FOCUS_RESTORE);
        mDialogShowingFieldName = saveInstanceState.getString(FORM_FIELD_DIALOG_SHOWING);
        
        mPicturePickingFieldName = saveInstanceState.getString(FORM_PICTURE_ID_RESTOR);
        mCurrentButtonType = saveInstanceState.getInt(MESSAGE_SMART_FORM_CURRENT_CLICK_BUTTON);
        // -1 means the saved state had no page yet, and displayForm will pick the default page.
        mCurScreen = saveInstanceState.getInt(MESSAGE_SMART_FORM_CURRENT_PAGE);
        
        mPicturePickingType = saveInstanceState.getInt(FORM_PICTURE_RESTOR);
        
        mIsUsingCustomMessageRule = saveInstanceState.getBoolean(FORM_MESSAGE_IS_USING_CUSTOM_MESSAGE_RULE, false);
        
        mNeedAckReceived = saveInstanceState.getBoolean(FORM_MESSAGE_NEED_ACK_RECIVED, false);
        mNeedAckRead = saveInstanceState.getBoolean(FORM_MESSAGE_NEED_ACK_READ, false);
        mNeedReply = saveInstanceState.getBoolean(FORM_MESSAGE_NEED_ACK_REPLY, false);
        
        mMessagePriority = saveInstanceState.getInt(FORM_MESSAGE_PRIORITY, -1);
        
        mIsSave = saveInstanceState.getBoolean(FORM_MESSAGE_IS_SAVE, false);
        
        mInvalidInputFieldName = saveInstanceState.getString(FORM_MESSAGE_INVALID_INPUT_FIELD_NAME);
        
        // Field data is replaced only when the bundle holds some, so an empty list leaves the
        // draft data loaded in onCreate in place.
        ArrayList<FormFieldData> fieldDataList = saveInstanceState.getParcelableArrayList(FORM_RESTORE);
        if(fieldDataList != null && !fieldDataList.isEmpty())
        {
            mFormMessage.getFormMessageData().clearFieldDataList();
            for(int i = 0; i < fieldDataList.size(); i++)
            {
                FormFieldData data = fieldDataList.get(i);
                mFormMessage.getFormMessageData().addToFieldDataList(data);
            }
        }
        ArrayList<FormFieldData> errorDataList = saveInstanceState.getParcelableArrayList(MESSAGE_SMART_FORM_VALIDATION_ERROR);
        
        mValidationFailureDataList.clear();
        if(errorDataList != null)
        {
            mValidationFailureDataList.addAll(errorDataList);
        }
        // Each non-null entry is matched back to its template field, and a null entry restores the
        // sentinel; an entry with no matching field adds nothing.
        if(mValidationFailureDataList != null && mValidationFailureDataList.size() > 0)
        {
            for(IFormFieldData data : mValidationFailureDataList)
            {
                if(data == null)
                {
                    mValidationFailureList.add(null);
                }
                else
                {
                    if(mFormMessage.getFormTemplate() != null && mFormMessage.getFormTemplate().getFormFieldList() != null && mFormMessage.getFormTemplate().getFormFieldList().size() > 0)
                    {
                        for(IFormField field : mFormMessage.getFormTemplate().getFormFieldList())
                        {
                            if(field.isSameFieldData(data))
                            {
                                mValidationFailureList.add(field);
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // Reads back only names that are fields of the current template, and empty values are
        // skipped.
        mAutoFillInType.clear();
        IFormTemplate formTemplate = mFormMessage.getFormTemplate();
        if(formTemplate != null)
        {
            List<IFormField> formFieldList = formTemplate.getFormFieldList();
            for(IFormField field : formFieldList)
            {
                String value = saveInstanceState.getString(field.getName());
                if(!StringUtils.isEmpty(value))
                {
                    mAutoFillInType.put(field.getName(), value);
                }
            }
        }
        mPictureLoadingFieldNameList = saveInstanceState.getStringArrayList(FORM_PICTURE_LOADING_FIELD_NAME_LIST);
        mFormPictureFieldCheckSumDataList = saveInstanceState.getParcelableArrayList(FORM_PICTURE_CHECK_SUM_DATA_LIST);

        // Rebuilds the FIFO of barcode request codes in saved order.
        mBarcodeScanFieldRequestCodes = new LinkedList<Integer>(saveInstanceState.getIntegerArrayList(FORM_BC_REQUEST_IDS));
	}
    
    private void displayButton()
    {
        // Looks up the paging controls and sets their initial enabled state before listeners are
        // attached.
        mPageView = (TextView)findViewById(R.id.messaging_smart_form_page_count_text);
        
        mPrevBtn = (Button)findViewById(R.id.messaging_form_prev_button);
        
        mNextBtn = (Button)findViewById(R.id.messaging_form_next_button);
        
        enablePageButtons();
        
        // Previous runs the format checks for the current page only and stays put on failure. It
        // then finds the current page's position and steps back one. For example, with pages [1,
        // 3, 4] and current page 3, the position is 1 and the new page is 1, which equals the
        // default, so Previous is disabled.
        mPrevBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!checkInputValid(true))
                {
                    return;
                }
                int index = -1;
                for(int i = 0; i < mPageList.size(); i++)
                {
                    if(mPageList.get(i).intValue() == mCurScreen)
                    {
                        index = i;
                    }
                }
                if(mPageList.get(index - 1).intValue() == mDefaultScreen)
                {
                    mPrevBtn.setEnabled(false);
                }
                if(!mNextBtn.isEnabled())
                {
                    mNextBtn.setEnabled(true);
                }
                mCurScreen = mPageList.get(index - 1);
                // The title needs a top-level view at position page minus one; otherwise the title
                // is blanked.
                if(mCurScreen > 0 && mDisplayingFormViews.size() >= mCurScreen)
                {
                    mPageView.setText(getString(R.string.messaging_smart_form_page_title, mDisplayingFormViews.get(mCurScreen - 1).getField().getLabel(), mCurScreen, mMaxPage));
                }
                else
                {
                    mPageView.setText("");
                }
                // Passing 0 lets the first visible view on the new page take focus.
                showCurrentPage(0);
            }
        });
        
        // Next validates the current page and moves on only when validationCurrentPage finds no
        // failures.
        mNextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                validationCurrentPage();
            }
        });

        // send button
        Button sendButton = (Button) findViewById(R.id.messaging_form_edit_send_button);
        // Any non-zero form type relabels this button as Save; it still runs the send path.
        if(mFormMessageType != 0)
        {
            sendButton.setText(getResources().getString(R.string.btn_save));
        }
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Send runs the format checks on every field, and a failure stops here with the
                // alert already queued.
                if(!checkInputValid(false))
                {
                    return;
                }
                mValidationFailureList.clear();
                // Every field's value goes into mJSONObject, with strings escaped for JavaScript,
                // so the field scripts can read any field. Empty required fields are collected as
                // failures, except views whose repeat index is FormFieldData.UNUSEFUL_INDEX.
                for(int i = 0; i < mFormFieldViewList.size(); i++)
                {
                    try
                    {
                        Object data = mFormFieldViewList.get(i).getFieldValidateData();
                        if(data instanceof String)
                        {
                            mJSONObject.put(mFormFieldViewList.get(i).getFormField().getName(), HtmlUtils.escapeJS(data.toString()));
                        }
                        else 
                        {
                            mJSONObject.put(mFormFieldViewList.get(i).getFormField().getName(), data);
                        }

                        if(mFormFieldViewList.get(i).getFormField().isRequired() && !mFormFieldViewList.get(i).hasData())
                        {
                            if(mFormFieldViewList.get(i).getFormField().getCurrentRepeatIndex() == FormFieldData.UNUSEFUL_INDEX)
                            {
                                continue;
                            }
                            mValidationFailureList.add(mFormFieldViewList.get(i).getFormField());
                        }
                    }
                    catch(JSONException e)
                    {
                        Logger.get().v(LOG_TAG, "JsonObject error : " + e.toString());
                        e.printStackTrace();
                    }
                }

                // The null sentinel separates required-field failures from the script failures
                // added by JsInterface.callback.
                mValidationFailureList.add(null);

                // Finds the first field with a script and a non-empty string value and starts the
                // JavaScript chain with it. The send decision then happens in the callback, so
                // this click handler returns.
                mValidateCount = 0;
                while(mValidateCount < mFormFieldViewList.size())
                {
                    IFormField field = mFormFieldViewList.get(mValidateCount).getFormField();
                    Object data = mFormFieldViewList.get(mValidateCount).getFieldValidateData();
                    if(field.getValidateScript() != null && field.getValidateScript().length() > 0)
                    {
                        if(data instanceof String)
                        {
                            if(!StringUtils.isEmpty((String)data))
                            {
                                mCurrentButtonType = SEND_BUTTON;
                                executeJS(field);
                                return;
                            }
                        }
                    }
                    mValidateCount++;
                }

                mValidateCount = 0;
                // Reached only when no field needed a script run; a size of 1 means only the
                // sentinel is present, so the form is sent.
                if(mValidationFailureList.size() == 1)
                {
                    sendFeedback();
                }
                else
                {
                    showErrorDialog();
                    gotoErrorPage();
                }
            }
        });

        // cancel button
        Button cancelButton = (Button) findViewById(R.id.messaging_form_edit_cancle_button);
        // Cancel behaves like the back button and opens the exit dialog.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                startEditExitDraftDialog(false);
            }
        });
    }
    
    /**
     * Runs the type-specific format check on each field, or only on fields of the current page
     * when called from a page button. It returns false at the first failing field.
     */
    private boolean checkInputValid(boolean isPageButton)
    {
        for(int i = 0; i < mFormFieldViewList.size(); i++)
        {
            final IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
            int resultField = 0;
            
            if(isPageButton && formFieldView.getFormField().getPageId() != mCurScreen)
            {
                continue;
            }
            
        	// Maps the four checked types to the cases below; any other type gets -1 and is not
        	// checked.
        	switch(formFieldView.getFormField().getType())
        	{
        		case "EmailAddress":
              		resultField = 0;
              		break;
              	case "RealNumber":
              		resultField = 1;
              		break;
              	case "Url":
              		resultField = 2;
              		break;
              	case "PhoneNumber":
              		resultField = 3;
              		break;
              	default:
              		resultField = -1;
              		 break;
         	}
        	
        	switch(resultField)
        	{
	        	case 0:
	        		if(!checkEmailAddress(formFieldView))
	        		{
	        			return false;
	        		}
	        		break;
	        	case 1:
	        		if(!checkRealNumber(formFieldView))
	        		{
	        			return false;
	        		}
	        		break;
	        	case 2:
	        		if(!checkWebUrl(formFieldView))
	        		{
	        			return false;
	        		}
	        		break;
	        	case 3:
	        		if(!checkPhoneNumber(formFieldView))
	        		{
	        			return false;
	        		}
	        		break;
        	}
        }
        
        return true;
    }
    
    private boolean checkEmailAddress(IBaseFormFieldView formFieldView)
    {
        // Terminate other checks.
        if (mInvalidInputFieldName != null)
        {
            return true;
        }
        
        // Clears the key before the check; a failure sets it again to the failing field.
        mInvalidInputFieldName = null;

        // The validate data is cast to String, so these checks assume the field returns a string
        // value.
        if(!MessageUtils.isEmail((String)formFieldView.getFieldValidateData()))
        {
            mInvalidInputFieldName = formFieldView.getFormField().getKeyWithNameAndContainer();
            Message msg = Message.obtain();
            // The alert is shown through mHandler, which looks up the field by
            // mInvalidInputFieldName and moves to its page.
            msg.what = FORM_MESSAGE_EMAILADDRESS_INPUT_ERROR;
            mHandler.sendMessage(msg);
            return false;
        }
        else
        {
            formFieldView.setValidationError(false);
            return true;
        }
    }
    
    private boolean checkWebUrl(IBaseFormFieldView formFieldView)
    {
        // Terminate other checks.
        if (mInvalidInputFieldName != null)
        {
            return true;
        }
        
        mInvalidInputFieldName = null;

        // Same flow as the email check, using the URL test and the URL error message.
        if(!MessageUtils.isWebUrl((String)formFieldView.getFieldValidateData()))
        {
            mInvalidInputFieldName = formFieldView.getFormField().getKeyWithNameAndContainer();
            Message msg = Message.obtain();
            msg.what = FORM_MESSAGE_URL_INPUT_ERROR;
            mHandler.sendMessage(msg);
            return false;
        }
        else
        {
            formFieldView.setValidationError(false);
            return true;
        }
    }
    
    private boolean checkPhoneNumber(IBaseFormFieldView formFieldView)
    {
        // Terminate other checks.
        if (mInvalidInputFieldName != null)
        {
            return true;
        }
        
        mInvalidInputFieldName = null;

        // Same flow as the email check, using the phone number test.
        if(!MessageUtils.isPhoneNumber((String)formFieldView.getFieldValidateData()))
        {
            mInvalidInputFieldName = formFieldView.getFormField().getKeyWithNameAndContainer();
            Message msg = Message.obtain();
            msg.what = FORM_MESSAGE_PHONE_NUMBER_INPUT_ERROR;
            mHandler.sendMessage(msg);
            return false;
        }
        else
        {
            formFieldView.setValidationError(false);
            return true;
        }
    }
    
    private boolean checkRealNumber(IBaseFormFieldView formFieldView)
    {
    	// Terminate other checks.
        if (mInvalidInputFieldName != null)
        {
            return true;
        }
        
        mInvalidInputFieldName = null;

        // Same flow as the email check, using the real number test.
        if(!MessageUtils.isRealNumber((String)formFieldView.getFieldValidateData()))
        {
            mInvalidInputFieldName = formFieldView.getFormField().getKeyWithNameAndContainer();
            Message msg = Message.obtain();
            msg.what = FORM_MESSAGE_REAL_NUMBER_INPUT_ERROR;
            mHandler.sendMessage(msg);
            return false;
        }
        else
        {
            formFieldView.setValidationError(false);
            return true;
        }
    }
    
    private boolean checkPassword(IBaseFormFieldView formFieldView)
    {
        // Passwords have no format rule, so losing focus only clears a previous error highlight.
        formFieldView.setValidationError(false);
        return true;
    }
    
    private void processEmailAddress(String invalidEmail)
    {
        // Shows the error alert and moves to the failing field's page; the other process methods
        // differ only in their message text.
        startDialogBox(getString(R.string.messaging_smart_forms_error), getString(R.string.messaging_smart_forms_field_incorrect_email_address), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        displayCurrentFieldPage(invalidEmail);
    }
    
    private void processWebUrl(String invalidWebUrl)
    {
        startDialogBox(getString(R.string.messaging_smart_forms_error), getString(R.string.messaging_smart_forms_field_incorrect_link), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        displayCurrentFieldPage(invalidWebUrl);
    }
    
    private void processPhoneNumber(String invalidPhoneNumber)
    {
        startDialogBox(getString(R.string.messaging_smart_forms_error), getString(R.string.messaging_smart_forms_field_incorrect_phone_numver), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        displayCurrentFieldPage(invalidPhoneNumber);
    }
    
    private void processRealNumber(String invalidRealNumber)
    {
        startDialogBox(getString(R.string.messaging_smart_forms_error), getString(R.string.messaging_smart_forms_field_incorrect_real_number), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        displayCurrentFieldPage(invalidRealNumber);
    }
    
    /**
     * Finds the field by its key and makes its page current. Passing 1 to showCurrentPage keeps
     * the page's first view from taking focus, so the failing field takes it instead.
     */
    private void displayCurrentFieldPage(String invalidInputForField)
    {
        for(IBaseFormFieldView formFieldView : mFormFieldViewList)
        {
            if(formFieldView.getFormField().getKeyWithNameAndContainer().equals(invalidInputForField))
            {
                mCurScreen = formFieldView.getFormField().getPageId();
                enablePageButtons();
                showCurrentPage(1);
                formFieldView.setValidationError(true);
                formFieldView.getView().requestFocus();
                break;
            }
        }
    }
    
    /**
     * Runs only when the message was never saved. It deletes compressed images still waiting in
     * mDataMap and then each picture view's current file.
     */
    private void deleteUnsavedImageFiles()
    {
        if(!mIsSave)
        {
            if(mDataMap != null && !mDataMap.isEmpty())
            {
                for(String key : mDataMap.keySet())
                {
                    Image image = mDataMap.get(key);
                    MessageUtils.deleteImageFile(image.getLocalFileName());
                }
                
                mDataMap.clear();
            }
            
            for(int i = 0; i < mFormFieldViewList.size(); i++)
            {
                IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
                if(formFieldView instanceof FormPictureFieldView)
                {
                    String imageFileName = ((FormPictureFieldView)formFieldView).getLocalFileName();
                    MessageUtils.deleteImageFile(imageFileName);
                }
            }
        }
    }
    
    /**
     * Same steps as the send button, limited to fields on the current page. Failures are
     * highlighted on this page instead of jumping to the earliest failing page.
     */
    private void validationCurrentPage()
    {
        if(!checkInputValid(true))
        {
            return;
        }
        mValidationFailureList.clear();
        for(int i = 0; i < mFormFieldViewList.size(); i++)
        {
            IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
            if(formFieldView.getFormField().getPageId() == mCurScreen)
            {
                try
                {
                    Object data = formFieldView.getFieldValidateData();
                    if(data instanceof String)
                    {
                        mJSONObject.put(formFieldView.getFormField().getName(), HtmlUtils.escapeJS(data.toString()));
                    }
                    else
                    {
                        mJSONObject.put(formFieldView.getFormField().getName(), data);
                    }

                    if(formFieldView.getFormField().isRequired() && !formFieldView.hasData())
                    {
                        if(formFieldView.getFormField().getCurrentRepeatIndex() == FormFieldData.UNUSEFUL_INDEX)
                        {
                            // Required fields in a repeat view marked UNUSEFUL_INDEX are not
                            // reported as missing.
                            continue;
                        }
                        mValidationFailureList.add(formFieldView.getFormField());
                    }
                } 
                catch(JSONException e)
                {
                    Logger.get().v(LOG_TAG, "JsonObject error : " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        mValidationFailureList.add(null);

        mValidateCount = 0;
        // The scan still walks the whole list so that mValidateCount stays a valid index into
        // mFormFieldViewList for JsInterface.callback.
        while(mValidateCount < mFormFieldViewList.size())
        {
            IFormField field = mFormFieldViewList.get(mValidateCount).getFormField();
            if(field.getPageId() == mCurScreen)
            {
                Object data = mFormFieldViewList.get(mValidateCount).getFieldValidateData();
                if(field.getValidateScript() != null && field.getValidateScript().length() > 0)
                {
                    if(data instanceof String)
                    {
                        if(!StringUtils.isEmpty((String)data))
                        {
                            mCurrentButtonType = NEXT_BUTTON;
                            executeJS(field);
                            return;
                        }
                    }
                }
            }
            mValidateCount++;
        }
        mValidateCount = 0;

        if(mValidationFailureList.size() == 1)
        {
            nextPage();
        }
        else
        {
            showErrorDialog();
            setErrorBackground();
        }
    }
    
    /**
     * Steps one position forward in mPageList. For example, with pages [1, 3, 4] and current page
     * 3, the new page is 4, which equals mMaxPage, so Next is disabled and Previous enabled.
     */
    private void nextPage()
    {
        int index = -1;
        for(int i = 0; i < mPageList.size(); i++)
        {
            if(mPageList.get(i).intValue() == mCurScreen)
            {
                index = i;
            }
        }
        if(mPageList.get(index + 1).intValue() == mMaxPage)
        {
            mNextBtn.setEnabled(false);
        }
        if(!mPrevBtn.isEnabled())
        {
            mPrevBtn.setEnabled(true);
        }
        mCurScreen = mPageList.get(index + 1).intValue();
        if(mCurScreen > 0 && mDisplayingFormViews.size() >= mCurScreen)
        {
            mPageView.setText(getString(R.string.messaging_smart_form_page_title, mDisplayingFormViews.get(mCurScreen - 1).getField().getLabel(), mCurScreen, mMaxPage));
        }
        else
        {
            mPageView.setText("");
        }
        showCurrentPage(0);
    }
    
    /**
     * Hides views that are off the current page or marked hidden. Each visible view increments the
     * counter, and only the first one requests focus, and only when the counter came in as 0. For
     * example, a call with 1 shows the page without moving focus.
     */
    private void showCurrentPage(int viewResourceId)
    {
        for(int i = 0; i < mDisplayingFormViews.size(); i++)
        {
            AbsFieldView field = mDisplayingFormViews.get(i);
            if(field.getField().getPageId() != mCurScreen)
            {
                field.setVisibility(View.GONE);
            }
            else
            {
                if(field.getField().isHidden())
                {
                    field.setVisibility(View.GONE);
                }
                else
                {
                    if(viewResourceId == 0)
                    {
                        field.requestFocus();
                    }
                    viewResourceId++;
                    field.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Before the sentinel, the required-entry header is written once and each missing label goes
     * on its own indented line. After the sentinel, each script error is formatted from its label
     * and error message and separated by a blank line.
     */
    private void showErrorDialog()
    {
        StringBuilder errorMsg = new StringBuilder();
        boolean isFirstError = true;
        for(int i = 0; i < mValidationFailureList.size(); i++)
        {
            IFormField field = mValidationFailureList.get(i);
            if(field != null)
            {
                if(isFirstError)
                {
                    if(errorMsg.length() == 0)
                    {
                        errorMsg.append(getResources().getString(R.string.messaging_smart_forms_fields_entry_required_error_message));
                    }
                    errorMsg.append("\n");
                    errorMsg.append(FORM_FIELD_ENTRY_REQUIRED_ERROR_PRE_PRIX);
                    errorMsg.append(field.getLabel());
                }
                else
                {
                    if(errorMsg.length() != 0)
                    {
                        errorMsg.append("\n");
                        errorMsg.append("\n");
                        errorMsg.append(FORM_FIELD_ERROR_PRE_PRIX);
                    } 
                    else if(errorMsg.length() == 0 && i != mValidationFailureList.size() - 1)
                    {
                        errorMsg.append(FORM_FIELD_ERROR_PRE_PRIX);
                    }
                    errorMsg.append(String.format(getResources().getString(R.string.messaging_smart_forms_field_validation_error_message), field.getLabel(), field.getValidationErrorMessage()));
                }
            }
            else
            {
            	// When there are required failures and script errors follow, "- " is put in front
            	// of the whole text. For example, [A, null, B] gives "- header\n    A\n\n- B's
            	// error", while [null, B] gives B's error with no dash.
            	if(errorMsg.length() != 0 && i != mValidationFailureList.size() - 1)
                {
                	errorMsg.insert(0, FORM_FIELD_ERROR_PRE_PRIX);
                }
                isFirstError = false;
            }
        }
        startDialogBox(getResources().getString(R.string.messaging_smart_forms_fields_error_dialog_title), errorMsg.toString(), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
    }
    
    /**
     * Without a template nothing is built and the view lists keep their content.
     */
    private void initFormFields()
    {
        IFormTemplate template = mFormMessage.getFormTemplate();
        if(template == null)
        {
            return;
        }
        
        // Sorts the template so views are created in template order; the shared IndexHolder is
        // passed to each view the factory builds.
        template.sort();
        
        IndexHolder indexHolder = new IndexHolder();
        
        mFormFieldViewList.clear();
        mDisplayingFormViews.clear();
        mPageList.clear();
        
        List<IFormField> formFields = template.getFormFieldList();
        
        // Auto-fill types replace field types before the factory chooses a view class for each
        // field.
        for(IFormField field : formFields)
        {
            if(mAutoFillInType.containsKey(field.getName()))
            {
                field.setType(mAutoFillInType.get(field.getName()));
            }
        }
        
        List<IFieldBase> fields = template.getAllFields();
        
        for (IFieldBase field : fields)
        {
            AbsFieldView baseFormFieldView = FormFieldViewFactory.getBaseFieldView(this, field, mFormMessage, indexHolder);
            // Fields the factory returns no view for are skipped and add no page.
            if (baseFormFieldView == null)
            {
                continue;
            }
            addBaseFormView2Cache(baseFormFieldView);
            setPage(field);
        }
        
        // A form with no page ids is shown as a single page 1.
        if(mPageList.size() > 0)
        {
            checkAllFieldInSamePageAreHidden();
        }
        else
        {
            mMaxPage = 1;
            mDefaultScreen = 1;
        }
    }
    
    /**
     * Keeps the top-level view for display and registers all its input views for validation and
     * saving.
     */
    private void addBaseFormView2Cache(AbsFieldView field)
    {
        mDisplayingFormViews.add(field);
        
        addFormFieldViews2Cache(field.getAllFormFieldViews());
    }
    
    private void addFormFieldViews2Cache(List<IBaseFormFieldView> formFieldViews)
    {
        for (IBaseFormFieldView formFieldView : formFieldViews)
        {
            if (formFieldView instanceof FormPictureFieldView)
            {
                // A picture view whose data names an image the stored message has remembers that
                // image as its original and takes its checksum. A checksum saved in instance state
                // then takes precedence.
                IImage image = mFormMessage.getImageByFileName(formFieldView.getFormFieldData().getFieldData());

                if (image != null)
                {
                    mOriginPictureMap.put(formFieldView.getFormField().getKeyWithNameAndContainer(), image);

                    ((FormPictureFieldView) formFieldView).setCheckSum(image.getCheckSum());
                }

                resumPictureCheckSumData((FormPictureFieldView) formFieldView);
            }
            
            mFormFieldViewList.add(formFieldView);
        }
    }
    
    private void removeFormFieldViewsFromCache(List<IBaseFormFieldView> formFieldViews)
    {
        // Removed views are no longer validated, saved or refreshed.
        mFormFieldViewList.removeAll(formFieldViews);
    }
    
    private void setPage(IFieldBase field)
    {
        // Records each page id once; checkAllFieldInSamePageAreHidden sorts and filters the list
        // afterwards.
        if(!mPageList.contains(field.getPageId()))
        {
            mPageList.add(field.getPageId());
        }
    }
    
    private void checkAllFieldInSamePageAreHidden()
    {
        // When the lowest page id is 0, the whole list is dropped, so the form falls back to a
        // single page 1.
        Collections.sort(mPageList);
        if(mPageList.get(0).intValue() == 0)
        {
            mPageList.clear();
        }
        List<Integer> pageList = new ArrayList<Integer>();
        IFormTemplate template = mFormMessage.getFormTemplate();
        if(template != null)
        {
            List<IFieldBase> fields = template.getAllFields();
            // Keeps only pages with at least one non-hidden field. For example, pages [1, 2, 3]
            // with every field on page 2 hidden give [1, 3], a maximum of 3 and a default of 1.
            for(Integer page : mPageList)
            {
                for(IFieldBase field : fields)
                {
                    boolean isHidden = field.isHidden();
                    if(field.getPageId() == page.intValue() && !isHidden)
                    {
                        pageList.add(page);
                        break;
                    }
                }
            }
        }
        mPageList.clear();
        if(pageList.size() > 0)
        {
            mPageList.addAll(pageList);
            mMaxPage = Collections.max(mPageList);
            mDefaultScreen = Collections.min(mPageList);
        }
        else
        {
            mMaxPage = 1;
            mDefaultScreen = 1;
        }
    }
    
    /**
     * Wraps the driver's global validation function from the database, when there is one, and the
     * per-field scripts into one script tag for the WebView.
     */
    private String makeJS(String script)
    {
        final StringBuilder buffer = new StringBuilder("<script type=\"text/javascript\">\n");
        final String globalValidateCode = mMsgDbHelper.getFormGlobalValidationFunction(LoginApplication.getInstance().getDriverId());
        if(!StringUtils.isEmpty(globalValidateCode))
        {
            buffer.append(globalValidateCode);
        }
        buffer.append(script);
        buffer.append("\n</script>\n");

        String js = buffer.toString();
        Logger.get().v(LOG_TAG, "JS -> " + js);
        return js;
    }
    
    private void executeJS(IFormField field)
    {
    	// Builds the call for this field from the values currently in mJSONObject; the outcome
    	// comes back through JsInterface.callback, not through evaluateJavascript's result, which
    	// is ignored here.
    	final String executeJs = field.toJSExecuteString(mJSONObject);
    	
        Logger.get().v(LOG_TAG, "ExecuteJs -> [field name:" + field.getName() + ";field label:" + field.getLabel() + "]\n" + executeJs);

        // must run on UI thread
        runOnUiThread(new Runnable() {

			@Override
			public void run() 
			{
				mWebView.evaluateJavascript(executeJs, null);
			}
		});
    }
    
    public class JsInterface
    {

        @JavascriptInterface
        public void callback(String isFalse)
        {
            // Only the exact string "false" counts as a failure. A failing field with no error
            // message gets its own value as the message text.
            if("false".equals(isFalse))
            {
                IFormField field = mFormFieldViewList.get(mValidateCount).getFormField();
                if(TextUtils.isEmpty(field.getValidationErrorMessage()))
                {
                    field.setValidationErrorMessage(mFormFieldViewList.get(mValidateCount).getFieldValidateData() + "");
                }
                mValidationFailureList.add(field);
            }
            // Continues the chain from the next field, using the same filter as the button that
            // started it (every field for send, current-page fields for next). Each call evaluates
            // at most one more script and returns.
            mValidateCount++;
            while(mValidateCount < mFormFieldViewList.size())
            {
                IFormField field = mFormFieldViewList.get(mValidateCount).getFormField();
                Object data = mFormFieldViewList.get(mValidateCount).getFieldValidateData();
                if(mCurrentButtonType == SEND_BUTTON)
                {
                    if(field.getValidateScript() != null && field.getValidateScript().length() > 0)
                    {
                        if(data instanceof String)
                        {
                            if(!StringUtils.isEmpty((String)data))
                            {
                                executeJS(field);
                                return;
                            }
                        }
                    }
                } 
                else if(mCurrentButtonType == NEXT_BUTTON)
                {
                    if(field.getPageId() == mCurScreen)
                    {
                        if(field.getValidateScript() != null && field.getValidateScript().length() > 0)
                        {
                            if(data instanceof String)
                            {
                                if(!StringUtils.isEmpty((String)data))
                                {
                                    executeJS(field);
                                    return;
                                }
                            }
                        }
                     }
                }
                mValidateCount++;
            }
            mValidateCount = 0;
            // More than one entry means some failure besides the sentinel. The handler checks the
            // size again on the UI thread before showing errors.
            if(mValidationFailureList.size() > 1)
            {
                if(mCurrentButtonType == SEND_BUTTON)
                {
                    Message msg = Message.obtain();
                    msg.what = FORM_MESSAGE_VALIDATION_ERROR;
                    mHandler.sendMessage(msg);
                }
                else if(mCurrentButtonType == NEXT_BUTTON)
                {
                    Message msg = Message.obtain();
                    msg.what = FORM_MESSAGE_NEXT_VALIDATION_ERROR;
                    mHandler.sendMessage(msg);
                }
                mCurrentButtonType = NONE_BUTTON;
            }
            else
            {
                if(mCurrentButtonType == SEND_BUTTON)
                {
                    Message msg = Message.obtain();
                    msg.what = FORM_MESSAGE_SEND;
                    mHandler.sendMessage(msg);
                }
                else if(mCurrentButtonType == NEXT_BUTTON)
                {
                    Message msg = Message.obtain();
                    msg.what = FORM_MESSAGE_NEXT;
                    mHandler.sendMessage(msg);
                }
                // The chain is finished, so the button type is reset whichever outcome is posted.
                mCurrentButtonType = NONE_BUTTON;
            }
        }
    }
    
    /**
     * Adds a barcode field's request code to the end of the queue; onActivityResult takes codes
     * from the front as scan results arrive.
     */
    public void addBarcodeScanFieldRequestCode(int requestCode)
    {
        mBarcodeScanFieldRequestCodes.add(requestCode);
    }
    
    private void sendFeedback()
    {
        // Stores the message as a non-draft: it stays in the outbox whatever the trip flag, and it
        // is inserted when there is no draft id or updated otherwise.
        saveFormMessage(mFormMessage, false, StringUtils.isEmpty(mDraftMessageId), false);
        
        if(mQueueCommand == QueueCommand.COMMAND_SEND_CONDUCT_ACTIVITY)
        {
        	// Activity replies mark the activity with status 1 and record the replied template id.
        	// A new unplanned activity is added to its stop; an existing one is written back with
        	// its trip.
            // An activity no longer in the active trip is left as it is, and the form is sent
            // without it, as saveFormMessage does.
        	final IActivityDetail activity = mToBeReplyUnplannedActivity == null ? TripApplication.getInstance().getActivityFromActiveTripById(mToBeReplyActivityId, mToBeReplyActivityIsPlanned) : mToBeReplyUnplannedActivity;
            if (activity != null)
            {
                activity.setStatus((byte) 1);
                IFormTemplate formTemplate = mFormMessage.getFormTemplate();
                if (formTemplate != null)
                {
                    activity.addRepliedFormId(formTemplate.getFormTemplateId());
                }

                // A new activity is added to its stop through the unplanned object passed in,
                // while an existing one is saved by updating its whole trip.
                if(activity.isNewActivity())
                {
                    TripApplication.getInstance().addActivityToRouteStop(mToBeReplyUnplannedActivity, mToBeReplyUnplannedActivity.getStop());
                }
                else
                {
                    TripDatabaseHelper.getInstance().update(activity.getStop().getTrip());
                }
            }
        }
        
        Intent intent = null;
        if(mQueueCommand == QueueCommand.COMMAND_REPLY)
        {
            // A reply is enqueued, the replied-to message gets its reply time stored, and a
            // schedule stop that has not started is set to arrival when the smart form app is
            // enabled and no stop is in progress.
            MessagingManager.getInstance().enqueue(mFormMessage, QueueCommand.COMMAND_REPLY);
            IMessage replyMsg = mMsgDbHelper.getMessageById(mFormMessage.getReplyMessageID());
            if (replyMsg != null)
            {
                replyMsg.setReplyTime(DTDateTime.now());
                ContentValues cv = new ContentValues();
                cv.put("MESSAGE_REPLIED_TIME", replyMsg.getReplyTime().getTime());
                mMsgDbHelper.update(replyMsg.getMessageId(), cv);
                IScheduleStop scheduleStop = mMsgDbHelper.getScheduleStopByMessageId(replyMsg.getMessageId());
                if (scheduleStop != null &&
                        scheduleStop.isNotStart() &&
                        (Config.getInstance().getSettingModule().isEnableSmartFormApp()) &&
                        (!TripApplication.getInstance().hasStopsInProgress()))
                {
                    scheduleStop.triggerArrival();
                }
            }
        }
        else
        {
            // The new unplanned activity is returned to the caller in the result intent.
            if(mToBeReplyUnplannedActivity != null)
            {
            	intent = new Intent(); 
            	intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", mToBeReplyUnplannedActivity);
            }
        	MessagingManager.getInstance().enqueue(mFormMessage, QueueCommand.COMMAND_SEND);
        }
        
        
        // Any priority other than low asks the network task to send driver messages at once.
        if (mFormMessage.getMessagePriority() != MessagePriority.PRIORITY_LOW)
        {
            NetTask.forceHandleDriverMessageAsap();
        }
        
        // The intent is null except for the unplanned activity case, so callers get RESULT_OK with
        // or without data.
        setResult(RESULT_OK, intent);
        finish();
    }
    
    private void saveFormMessage(IFormMessage formMessage, boolean isDraftMessage, boolean isInsert, boolean isTripRelatedMessage)
    {
    	// Marks the form as handled so onDestroy does not save it again, and as saved so finish
    	// keeps its image files.
    	mIsSavingForm = true;
    	
    	mIsSave = true;
        // Field data, images and signatures are rebuilt from the current views, so repeated saves
        // do not add duplicates.
        formMessage.getFormMessageData().clearFieldDataList();
        formMessage.getImages().clear();
        formMessage.getSignatures().clear();
        for(int i = 0; i < mFormFieldViewList.size(); i++)
        {
            IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
    		
            // Signature and Picture fields store their local file name as field data; the view is
            // cast to FormPictureFieldView to read its checksum.
            if("Signature".equals(formFieldView.getFormField().getType()))
    		{
    			IFormFieldData data = formFieldView.getFormFieldData();
    			
    			if(!StringUtils.isEmpty(data.getFieldData()))
    			{
    				Image image = new Image();
    				image.setFieldName(data.getFieldName());
    				image.setFileName("");
    				image.setImageType(MessageUtils.toImageType(data.getFieldData()));
    				image.setLocalFileName(data.getFieldData());
                    image.setCheckSum(((FormPictureFieldView)formFieldView).getCheckSum());
    				formMessage.addToSignatureList(image);
    			}
    		}
    		else if("Picture".equals(formFieldView.getFormField().getType()))
    		{
    			IFormFieldData data = formFieldView.getFormFieldData();
    			
    			if(!StringUtils.isEmpty(data.getFieldData()))
    			{
    				Image image = new Image();
    				image.setFieldName(data.getFieldName());
    				image.setFileName("");
    				image.setImageType(MessageUtils.toImageType(data.getFieldData()));
    				image.setLocalFileName(data.getFieldData());
                    image.setCheckSum(((FormPictureFieldView)formFieldView).getCheckSum());
                    formMessage.addToImageList(image);
    			}
    		}
            formMessage.getFormMessageData().addToFieldDataList(formFieldView.getFormFieldData());
        }
        
        // Every command sets the body and title from the template, the sending status, the
        // acknowledgement flags, the custom priority when enabled, the outbox and the driver id.
        // Only conduct-activity and reply add their links.
        switch(mQueueCommand)
        {
        	case QueueCommand.COMMAND_SEND:
            {
                IFormTemplate template = formMessage.getFormTemplate();
                if(template != null)
                {
                    formMessage.setMessageBody(template.getDescription());
                    formMessage.setMessageTitle(template.getFormTitle());
                }
                
                formMessage.setSendStatus(MessageSendStatus.STATUS_SENDING);
                formMessage.setNeedAcknowledgeReceived(mNeedAckReceived);
                formMessage.setNeedAcknowledgeRead(mNeedAckRead);
                formMessage.setNeedReplied(mNeedReply);
                if(mIsUsingCustomMessageRule)
                {
                	formMessage.setMessagePriority(mMessagePriority);
                	Logger.get().v(LOG_TAG, "mMessagePriority : " + mMessagePriority);
                }
    
                // Draft messages reside in a different box
                formMessage.setMessageBox(MessageBox.BOX_OUTBOX);
                formMessage.setDriverId(LoginApplication.getInstance().getDriverId());
        		break;
        	}
        	case QueueCommand.COMMAND_SEND_CONDUCT_ACTIVITY:
            {
                // Links the message to the activity's trip and actual sid when the activity is
                // found in the active trip.
                IActivityDetail replyActivity = TripApplication.getInstance().getActivityFromActiveTripById(mToBeReplyActivityId, mToBeReplyActivityIsPlanned);
                
                if (replyActivity != null)
                {
                    formMessage.setActivityTripID(replyActivity.getStop().getTrip().getID());
                    formMessage.setActualActivitySID(replyActivity.getActualSID());
                }
                
                // A planned activity id is parsed as a long here, and an unplanned one is stored
                // as a UUID.
                if (mToBeReplyActivityIsPlanned)
                {
                    formMessage.setPlanActivitySID(Long.valueOf(mToBeReplyActivityId));
                }
                else
                {
                    formMessage.setUnPlannedActivityUUID(mToBeReplyActivityId);
                }
                
                // For an unplanned activity passed in the intent, its stop's trip and unplanned
                // stop UUID are used.
                if (mToBeReplyUnplannedActivity != null)
                {
                    formMessage.setActivityTripID(mToBeReplyUnplannedActivity.getStop().getTrip().getID());
                    formMessage.setUnPlannedStopUUID(mToBeReplyUnplannedActivity.getStop().getUnplannedUUID());
                }
                
                IFormTemplate template = formMessage.getFormTemplate();
                
                if(template != null)
                {
                    formMessage.setMessageBody(template.getDescription());
                    formMessage.setMessageTitle(template.getFormTitle());
                }

                
                formMessage.setSendStatus(MessageSendStatus.STATUS_SENDING);
                formMessage.setNeedAcknowledgeReceived(mNeedAckReceived);
                formMessage.setNeedAcknowledgeRead(mNeedAckRead);
                formMessage.setNeedReplied(mNeedReply);
                
                if(mIsUsingCustomMessageRule)
                {
                    formMessage.setMessagePriority(mMessagePriority);
                    Logger.get().v(LOG_TAG, "mMessagePriority : " + mMessagePriority);
                }
                // Draft messages reside in a different box
                formMessage.setMessageBox(MessageBox.BOX_OUTBOX);
                formMessage.setDriverId(LoginApplication.getInstance().getDriverId());
        		break;
        	}
        	case QueueCommand.COMMAND_REPLY:
        	{
        		formMessage.setReplyMessageID(mToBeReplyMessageId);
        		IFormTemplate template = formMessage.getFormTemplate();
        		if(template != null)
        		{
	        		formMessage.setMessageBody(template.getDescription());
	        		formMessage.setMessageTitle(template.getFormTitle());
        		}
        		formMessage.setSendStatus(MessageSendStatus.STATUS_SENDING);
        		formMessage.setNeedAcknowledgeReceived(mNeedAckReceived);
        		formMessage.setNeedAcknowledgeRead(mNeedAckRead);
        		formMessage.setNeedReplied(mNeedReply);
        		
        		if(mIsUsingCustomMessageRule)
            	{
        			formMessage.setMessagePriority(mMessagePriority);
            	}
        		// Draft messages reside in a different box
        		formMessage.setMessageBox(MessageBox.BOX_OUTBOX);
        		formMessage.setDriverId(LoginApplication.getInstance().getDriverId());
        		break;
        	}
        	default:
        	{
        		IFormTemplate template = formMessage.getFormTemplate();
        		if(template != null)
        		{
        			formMessage.setMessageBody(template.getDescription());
        			formMessage.setMessageTitle(template.getFormTitle());
        		}
        		formMessage.setSendStatus(MessageSendStatus.STATUS_SENDING);
        		formMessage.setNeedAcknowledgeReceived(mNeedAckReceived);
        		formMessage.setNeedAcknowledgeRead(mNeedAckRead);
        		formMessage.setNeedReplied(mNeedReply);
        		if(mIsUsingCustomMessageRule)
        		{
        			formMessage.setMessagePriority(mMessagePriority);
        		}
        		// Draft messages reside in a different box
        		formMessage.setMessageBox(MessageBox.BOX_OUTBOX);
        		formMessage.setDriverId(LoginApplication.getInstance().getDriverId());
        	}
        }
        // The sent time is stamped on drafts as well.
        formMessage.setSentTime(DTDateTime.now());
        
        // Drafts override the outbox: trip-related ones go to the trip box and others to the draft
        // box.
        if (isDraftMessage)
        {
            int msgBox = MessageBox.BOX_DRAFT;
            
            if (isTripRelatedMessage)
            {
                msgBox = MessageBox.BOX_TRIP;
            }

            Logger.get().d(LOG_TAG, "saveFormMessage(): saving draft message to " + MessageBox.getBoxAsString(msgBox));
            formMessage.setMessageBox(msgBox);
        }

        if(isInsert)
        {
        	// For a schedule-stop reply, the reply-stop record is written before the message
        	// itself.
        	if(mFormMessageType == FORM_MESSAGE_TYPE_SCHEDULE_STOP_REPLY)
        	{
        		mMsgDbHelper.saveReplyStopMessage(formMessage);
        	}
        	mMsgDbHelper.save(formMessage);
        }
        else
        {
            mMsgDbHelper.update(formMessage);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results other than OK are ignored, except the signature screen's home result, which the
        // signature case handles.
        if(resultCode != RESULT_OK && resultCode != FormSignatureActivity.RETURN_HOME_CLICK_RESULT_OK)
        {
            return;
        }
        
        switch(requestCode)
        {
            case REQUEST_CODE_FORM_MESSAGE_SEND:
            {
                // After a reply is sent, the replied-to message is marked as finished replying in
                // the database before the screen closes.
                if(mQueueCommand == QueueCommand.COMMAND_REPLY)
                {
                    IMessage formMessage = mMsgDbHelper.getMessageById(mToBeReplyMessageId);
                    if(formMessage != null)
                    {
                        formMessage.setRepliedStatus(true);
                        ContentValues values = new ContentValues();
                        values.put("MESSAGE_IS_FINISH_REPLY",
                                formMessage.isReplied());
                        mMsgDbHelper.update(formMessage.getMessageId(), values);
                    }
                    setResult(RESULT_OK);
                    FormMessageEditActivity.this.finish();
                } 
                else if(mQueueCommand == QueueCommand.COMMAND_SEND_CONDUCT_ACTIVITY)
                {
                    if(mToBeReplyUnplannedActivity != null)
                    {
                    	final Intent intent = new Intent();
                    	IActivityDetail activity = mToBeReplyUnplannedActivity;
                    	// For a new unplanned activity, the stored copy is looked up by stop and
                    	// activity UUID and given the replied form ids. That copy is returned to
                    	// the caller.
                    	if ((activity != null) && activity.isNewActivity())
                        {
                            IStopDetail stop = TripApplication.getInstance().getUnplannedStopByUUID(mToBeReplyUnplannedActivity.getStop().getUnplannedUUID());
                            if (stop != null)
                            {
                                activity = stop.getActivityByUUID(mToBeReplyUnplannedActivity.getActivityUUID());
                                activity.setRepliedFormIds(mToBeReplyUnplannedActivity.getRepliedFormIds());
                            }
                        }
                    	intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", activity);
                    	setResult(RESULT_OK, intent);
                    }
                    else
                    {
                    	setResult(RESULT_OK);
                    }
                    FormMessageEditActivity.this.finish();
                }
                else if(mQueueCommand == QueueCommand.COMMAND_SEND)
                {
                	setResult(RESULT_OK);
                	FormMessageEditActivity.this.finish();
                }
                
                break;
            }
             
            case REQUEST_CODE_MESSAGING_NEW_MESSAGE:
            {
                // Takes the options screen's choices; a missing priority reads as 0.
                if(resultCode == RESULT_OK)
                {
                    if(data == null)
                    {
                        return;
                    }
                    
                    Bundle bundle = data.getExtras();
                    mIsUsingCustomMessageRule = bundle.getBoolean("com.dorderix.messaging.view.using_require", false);
                    mNeedReply = bundle.getBoolean("com.dorderix.messaging.view.reply", false);
                    mNeedAckRead = bundle.getBoolean("com.dorderix.messaging.view.read", false);
                    mNeedAckReceived = bundle.getBoolean("com.dorderix.messaging.view.received", false);
                    mMessagePriority = bundle.getInt("com.dorderix.messaging.view.priority");
                }
                break;
            }
            // Like the conduct-activity send result: it returns the unplanned activity when there
            // is one and then finishes.
            case REQUEST_CODE_FORM_MESSAGE_SEND_FALSE :
            {
                if(mToBeReplyUnplannedActivity != null)
                {
                	Intent intent = new Intent();
                	IActivityDetail activity = mToBeReplyUnplannedActivity;
                	if (activity != null && activity.isNewActivity())
                    {
                        IStopDetail stop = TripApplication.getInstance().getUnplannedStopByUUID(mToBeReplyUnplannedActivity.getStop().getUnplannedUUID());
                        if (stop != null)
                        {
                            activity = stop.getActivityByUUID(mToBeReplyUnplannedActivity.getActivityUUID());
                            activity.setRepliedFormIds(mToBeReplyUnplannedActivity.getRepliedFormIds());
                        }
                    }
                	intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", activity);
                	setResult(RESULT_OK, intent);
                }
                else
                {
                	setResult(RESULT_OK);
                }
                FormMessageEditActivity.this.finish();
            	break;
            }
            default:
            {
                // Results the barcode library cannot parse are treated as picture results for the
                // field whose request code matches.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(
                        requestCode, resultCode, data);
                if (scanResult == null)
                {
                    for(int i = 0; i < mFormFieldViewList.size(); i++)
                    {
                        if (mFormFieldViewList.get(i) instanceof FormPictureFieldView)
                        {
                            if (mFormFieldViewList.get(i).getFieldRequestCode() == requestCode)
                            {
                                Bitmap bitmap = null;
                                FormPictureFieldView formFieldView = (FormPictureFieldView)mFormFieldViewList.get(i);
                                // Type 1 reads the camera capture file and type 2 the gallery
                                // intent. The crop helpers return null, so the view gets a null
                                // bitmap while the real image arrives later through mDataMap.
                                if(formFieldView.getCurrentType() == 1)
                                {
                                    bitmap = doCropCamera(formFieldView, IFormPictureFieldView.IMAGE_CAPTURE_FILE_URI);
                                    formFieldView.updatePictureByBitmap(bitmap, true);
                                }
                                else if(formFieldView.getCurrentType() == 2)
                                {
                                	bitmap = doCropGallery(formFieldView, data);
                                    formFieldView.updatePictureByBitmap(bitmap, true);
                                }
                                // Resets the picking type so this field is not saved as still
                                // picking.
                                formFieldView.setCurrentType(-1);
                                break;
                            }
                        }
                    }
                }
                else if(scanResult != null)
                {
                    try
                    {
                        String barcodeString = scanResult.getContents();

                        if(barcodeString != null)
                        {
                            final Message msg = Message.obtain();
                            msg.what = FORM_MESSAGE_BC_SCANNED;
                            // Matches the scan to the field that started the oldest pending scan.
                            // With an empty queue, poll returns null, unboxing it throws, and the
                            // catch drops the result.
                            msg.arg1 = mBarcodeScanFieldRequestCodes.poll();
                            msg.obj = barcodeString;

                            Handler handler = mHandler;
                            if (handler != null)
                            {
                                handler.sendMessage(msg);
                            }
                        }
                    }
                    catch (Exception e) {}
                }
                break;
            }
            // signature capture
            case FormPictureFieldView.REQUEST_SIGNATURE_CAPTURE:
            {
                // The signature screen's home result clears the field and saves a draft when no
                // bitmap came back. With a bitmap, it is compressed with the exit flag set, so the
                // thread posts save-and-exit when done.
                if(resultCode == FormSignatureActivity.RETURN_HOME_CLICK_RESULT_OK)
                {
                    if(data != null)
                    {
                        byte[] bitmapBytes = data
                                .getByteArrayExtra("com.pelrarel.message.application.messaging.view.signature.capture.image.name");
                        Bitmap bitmap = null;
                        if(bitmapBytes != null)
                        {
                            bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,
                                    bitmapBytes.length);
                        }

                        // The field is found by its view resource id; a missing extra gives -1.
                        int resourceId = data.getIntExtra("com.pelrarel.message.application.messaging.view.signature.capture.field.index", -1);
                        for(int i = 0; i < mFormFieldViewList.size(); i++)
                        {
                            if(mFormFieldViewList.get((i)).getFieldViewResourceId() == resourceId)
                            {
                                IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
                                if(formFieldView != null && formFieldView instanceof FormPictureFieldView)
                                {
                                    if(bitmap == null)
                                    {
                                        ((FormPictureFieldView)formFieldView).updatePictureByFileName(null, null, false);
                                        saveFormMessage(mFormMessage, true, StringUtils.isEmpty(mDraftMessageId), false);
                                        setResult(RESULT_OK);
                                        super.jumpToHomeScreen();
                                        break;
                                    }
                                    else
                                    {
                                        doCropSignature(bitmap, ((FormPictureFieldView)formFieldView), true);
                                        ((FormPictureFieldView)formFieldView).updatePictureByFileName(null, null, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else if(resultCode == RESULT_OK)
                {
                    if(data != null)
                    {
                        byte[] bitmapBytes = data
                                .getByteArrayExtra("com.pelrarel.message.application.messaging.view.signature.capture.image.name");
                        Bitmap bitmap = null;
                        if(bitmapBytes != null)
                        {
                            bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,
                                    bitmapBytes.length);
                        }

                        int resourceId = data.getIntExtra("com.pelrarel.message.application.messaging.view.signature.capture.field.index", -1);
                        for(int i = 0; i < mFormFieldViewList.size(); i++)
                        {
                            if(mFormFieldViewList.get((i)).getFieldViewResourceId() == resourceId)
                            {
                                IBaseFormFieldView formFieldView = mFormFieldViewList.get(i);
                                if(formFieldView != null && formFieldView instanceof FormPictureFieldView)
                                {
                                    if(bitmap == null)
                                    {
                                        ((FormPictureFieldView)formFieldView).updatePictureByFileName(null, null, false);
                                        break;
                                    }
                                    else
                                    {
                                        doCropSignature(bitmap, ((FormPictureFieldView)formFieldView), false);
                                        ((FormPictureFieldView)formFieldView).updatePictureByFileName(null, null, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Loads the replied-to message's template once, for the first automatic fill-in field, and
     * parses it. If that template is missing, the method returns before any automated values are
     * set.
     */
    private void initAutoFillIn()
    {
        final String driverId = LoginApplication.getInstance().getDriverId();
        IFormMessage formMessage = null;
        IFormMessage replyMessage = null;
        if(StringUtils.hasContent(mToBeReplyMessageId))
        {
            formMessage = (IFormMessage)mMsgDbHelper.getMessageById(mToBeReplyMessageId);
        }

        boolean isReplyMessageFound = false;

        if (mFormMessage.getFormTemplate() != null)
        {
        	IFormTemplate template = null;
            for(IFormField field : mFormMessage.getFormTemplate().getFormFieldList())
            {
                // Only AutomaticFillIn fields with source form numbers and a source field name
                // take part.
                if(field.getType().equals("AutomaticFillIn")
                        && !field.getAutoFillInFormNumbers().isEmpty()
                        && StringUtils.hasContent(field.getAutoFillInFieldName()))
                {
                    if(!isReplyMessageFound && (formMessage != null))
                    {
                    	long formTemplateId = 0;
                        IFormTemplate replyTemplate = formMessage.getFormTemplate();
                        if(replyTemplate != null)
                        {
                        	formTemplateId = replyTemplate.getFormTemplateId();
                        	template = mMsgDbHelper.getFormTemplate(formTemplateId, driverId);
                        }
                        else
                        {
                        	template = null;
                        }
                        
                        if(template == null)
                        {
                            Logger.get().w(LOG_TAG, String.format(Locale.US,
                                "initAutoFillIn(): Form template with ID %1$d not found in database, can't populate automatic fields!",
                                formTemplateId));
                            
                            return;
                        }
                        
                        formMessage.setFormTemplate(template);
                        FormTemplateParser.parseFormTemplate(template);
                        template.setTemplateBody(null);
                    }
                    
                    isReplyMessageFound = true;
                    // The field takes the source field's type only when the replied-to form's
                    // number is among its source form numbers. The reply message is then passed on
                    // as the value source.
                    if((template != null) && field.getAutoFillInFormNumbers().contains(template.getFormNumber()))
                    {
                        IFormField replyField = template.getFormFieldByFieldName(field.getAutoFillInFieldName());
                        if(replyField != null)
                        {
                            mAutoFillInType.put(field.getName(), replyField.getType());
                            replyMessage = formMessage;
                        }
                    }
                }
            }
        }

        // A planned activity is looked up in the active trip, while an unplanned one is the object
        // from the intent.
        IActivityDetail activity = mToBeReplyActivityIsPlanned ? TripApplication.getInstance().getActivityFromActiveTripById(mToBeReplyActivityId, mToBeReplyActivityIsPlanned)
                : mToBeReplyUnplannedActivity;
        // Automated values are filled only for a new message, so a draft keeps its saved values.
        if(StringUtils.isEmpty(mDraftMessageId))
        {
            MessageUtils.setAutomatedFieldsValues(mFormMessage, replyMessage, driverId, activity);
        }
    }
    
    /**
     * Compression runs on a worker thread, and the timer delivers the result; the null return is
     * what the caller passes to the view meanwhile.
     */
    private Bitmap doCropCamera(FormPictureFieldView formFieldView, Uri imageUri)
    {
        String fieldKey = formFieldView.getFormField().getKeyWithNameAndContainer();
        CropCameraThread cropCamera = new CropCameraThread(fieldKey, imageUri);
        cropCamera.start();
        startTimer();
        return null;
    }
    
    private Bitmap doCropGallery(FormPictureFieldView formFieldView, Intent data)
    {
        String fieldKey = formFieldView.getFormField().getKeyWithNameAndContainer();
        CropGalleryThread cropGallery = new CropGalleryThread(fieldKey, data);
        cropGallery.start();
        startTimer();
        return null;
    }
    
    private Bitmap doCropSignature(Bitmap signatureBitmap, FormPictureFieldView formFieldView, boolean isExitActivity)
    {
        String fieldKey = formFieldView.getFormField().getKeyWithNameAndContainer();
        CropSignatureThread cropSignature = new CropSignatureThread(signatureBitmap, fieldKey, isExitActivity);
        cropSignature.start();
        startTimer();
        return null;
    }
    
    /**
     * Copies the source file to the destination. Failures are only logged, so the calling thread
     * goes on to name the file and compute its checksum.
     */
    public void saveImage(String srcFilePath, String destFilePath)
    {
        InputStream in = null;
        FileOutputStream fout = null;
        try
        {
            in = new FileInputStream(srcFilePath);
            fout = new FileOutputStream(destFilePath);

            byte[] bt = new byte[in.available()];
            in.read(bt);
            fout.write(bt);
            fout.close();

            in.close();
        }
        catch(Exception e)
        {
            Logger.get().v(LOG_TAG, "saveImage() EXCEPTION: " + e);
        }
        finally
        {
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {}
            }
            if(fout != null)
            {
                try
                {
                    fout.close();
                }
                catch(IOException e)
                {}
            }
        }
    }
    
    /**
     * Sets the page title and button states from the current page. For example, with pages [1, 3,
     * 4] page 1 disables Previous, page 4 disables Next and page 3 enables both; with one page or
     * none, both stay disabled.
     */
    private void enablePageButtons()
    {
        if(mCurScreen > 0 && mDisplayingFormViews.size() >= mCurScreen)
        {
            mPageView.setText(getString(R.string.messaging_smart_form_page_title, mDisplayingFormViews.get(mCurScreen - 1).getField().getLabel(), mCurScreen, mMaxPage));
        }
        else
        {
            mPageView.setText("");
        }
        if(mPageList.size() > 1)
        {
            if(mCurScreen == mDefaultScreen)
            {
                mPrevBtn.setEnabled(false);
                mNextBtn.setEnabled(true);
            }
            else if(mCurScreen == mMaxPage)
            {
                mNextBtn.setEnabled(false);
                mPrevBtn.setEnabled(true);
            }
            else
            {
                mNextBtn.setEnabled(true);
                mPrevBtn.setEnabled(true);
            }
        }
        else
        {
            mNextBtn.setEnabled(false);
            mPrevBtn.setEnabled(false);
        }
    }
    
    private void gotoErrorPage()
    {
        // Picks the lowest page among the failing fields, capped at mMaxPage, and skips the
        // sentinel. For example, failures on pages 3 and 2 with a maximum of 4 give page 2.
        int errorPageId = mMaxPage;
        for(IFormField field : mValidationFailureList)
        {
            if(field == null)
            {
                continue;
            }
            errorPageId = Math.min(errorPageId, Math.min(field.getPageId(),
                    mMaxPage));
        }
        mCurScreen = errorPageId;
        enablePageButtons();
        showCurrentPage(0);
        setErrorBackground();
    }
    
    private void setErrorBackground()
    {
        // Highlights every view whose field is in the failure list and clears the rest. The first
        // highlighted view in list order takes focus.
        boolean focusOnFirstErrorField = true;
        for(IBaseFormFieldView formFieldView : mFormFieldViewList)
        {
            if(mValidationFailureList.contains(formFieldView.getFormField()))
            {
                formFieldView.setValidationError(true);
                if(focusOnFirstErrorField)
                {
                    formFieldView.getView().requestFocus();
                    focusOnFirstErrorField = false;
                }
            }
            else
            {
                formFieldView.setValidationError(false);
            }
        }
    }
    
    private void startTimer()
    {
        // The first run comes after 2000 ms and then every REFRESH_TIME * 1000 ms, which is 2000
        // ms with the value 2.
        if(mRefreshTimer == null)
        {
            TimerTask refreshTimerTask = new RefreshTimerTask();
            mRefreshTimer = new Timer();
            mRefreshTimer.schedule(refreshTimerTask, 2000, REFRESH_TIME * 1000);
        }
    }
    
    private void stopTimer()
    {
        // Cancelling and nulling lets the next startTimer create a fresh timer, since a cancelled
        // Timer cannot be scheduled again.
        if(mRefreshTimer != null)
        {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * The Handler processes messages received from other sources
     */
    private final Handler mHandler = new Handler()
    {
        /**
         * Process message events according to message type
         */
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Work on views and the saved state happens here on the UI thread, whichever thread
            // posted the message.
            if(msg == null)
            {
                return;
            }
            final Message message = msg;

            switch(message.what)
            {
                case FORM_MESSAGE_VALIDATION_ERROR:
                {
                    // The size is checked again before showing errors; send failures jump to the
                    // earliest failing page, while next-page failures only highlight fields.
                    if(mValidationFailureList.size() > 1)
                    {
                        showErrorDialog();
                        gotoErrorPage();
                    }
                    break;
                } 
                case FORM_MESSAGE_NEXT_VALIDATION_ERROR:
                {
                    if(mValidationFailureList.size() > 1)
                    {
                        showErrorDialog();
                        setErrorBackground();
                    }
                    break;
                }
                case FORM_MESSAGE_NEXT:
                {
                    // A passing chain clears the failure list and every highlight before moving
                    // on.
                    mValidationFailureList.clear();
                    for(int i = 0; i < mFormFieldViewList.size(); i++)
                    {
                        mFormFieldViewList.get(i).setValidationError(false);
                    }
                    nextPage();
                    break;
                }
                case FORM_MESSAGE_SEND:
                {
                    mValidationFailureList.clear();
                    for(Iterator iterator = mFormFieldViewList.iterator(); iterator.hasNext();)
                    {
                        IBaseFormFieldView formFieldView = (IBaseFormFieldView)iterator.next();
                        formFieldView.setValidationError(false);
                    }
                    sendFeedback();
                    break;
                }
                case FORM_MESSAGE_REFRESH:
                {
                    refresh();
                    break;
                }
                case FORM_MESSAGE_EMAILADDRESS_INPUT_ERROR:
                {
                	if(!StringUtils.isEmpty(mInvalidInputFieldName))
                	{
                		processEmailAddress(mInvalidInputFieldName);
                	}
                	break;
                }
                case FORM_MESSAGE_URL_INPUT_ERROR:
                {
                	if(!StringUtils.isEmpty(mInvalidInputFieldName))
                	{
                		processWebUrl(mInvalidInputFieldName);
                	}
                	break;
                }
                case FORM_MESSAGE_PHONE_NUMBER_INPUT_ERROR:
                {
                	if(!StringUtils.isEmpty(mInvalidInputFieldName))
                	{
                		processPhoneNumber(mInvalidInputFieldName);
                	}
                	break;
                }
                case FORM_MESSAGE_REAL_NUMBER_INPUT_ERROR:
                {
                	if(!StringUtils.isEmpty(mInvalidInputFieldName))
                	{
                		processRealNumber(mInvalidInputFieldName);
                	}
                	break;
                }
                case FORM_MESSAGE_SAVE_AND_EXIT:
                {
                    // Refresh first moves the just-compressed signature into its view, so the
                    // draft saved next includes it.
                    refresh();
                    
                    saveFormMessage(mFormMessage, true, StringUtils.isEmpty(mDraftMessageId), false);
                    
                    setResult(RESULT_OK);
                    
                    FormMessageEditActivity.super.jumpToHomeScreen();
                    
                    break;
                }
                case FORM_MESSAGE_BC_SCANNED:
                {
                    // arg1 is the request code polled from the barcode queue; every field view
                    // with that code gets the scanned text.
                    int requestCode = (Integer)message.arg1;
                    String barcode  = (String)message.obj;
                    
                    // Get proper view with request code
                    for (IBaseFormFieldView fieldView : mFormFieldViewList)
                    {
                        if(fieldView.getFieldRequestCode() == requestCode)
                        {
                            fieldView.setText(barcode);
                        }
                    }

                    break;
                }
            }
        }
    };
    
    /**
     * Compresses a camera capture into the image folder and hands the result to mDataMap under the
     * field key.
     */
    class CropCameraThread extends Thread
    {
        private String mFieldKey;
        
        private Uri mSourceUri;
        
        public CropCameraThread(String key, Uri sourceUri)
        {
            mFieldKey = key;
            mSourceUri = sourceUri;
        }

        @Override
        public void run()
        {

            // Waits in one-second steps until no other compression thread runs, then claims the
            // flag.
            while(mIsCompressThreadRunning)
            {
                try
                {
                    sleep(1000);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            mIsCompressThreadRunning = true;
            String saveFileName = MessageUtils.generateImageName() + IMAGE_TYPE_JPG_POSTFIX;
            String imageFilePath = ImageCompressionUtils.XRS_IMG_PATH + File.separator + saveFileName;
            // The size limit is the messaging settings value for the maximum image file size.
            int maxSizeLimit = (Integer)MessageSettingsType.getConfigDefaultValueById(MessageSettingsType.MESSAGING_MESSAGING_SETTINGS_OPTION_MAX_IMG_FILE_SIZE, mMessagingApplication.getMessageSettings());
            
            // A capture within the limit is copied as is. A larger one is compressed by options
            // into the same name, and if still too large it is scaled into a new name and the
            // intermediate file is deleted. The capture file is deleted either way.
            if(ImageCompressionUtils.getImageSize(mSourceUri) <= maxSizeLimit)
            {
                saveImage(mSourceUri.getPath(), imageFilePath);
                ImageCompressionUtils.deleteFile(mSourceUri);
            }
            else
            {
                ImageCompressionUtils.compressImageByOptions(mSourceUri, saveFileName);
                ImageCompressionUtils.deleteFile(mSourceUri);
                Uri compressUri = Uri.parse(imageFilePath);
                if(ImageCompressionUtils.getImageSize(compressUri) > maxSizeLimit)
                {
                    saveFileName = MessageUtils.generateImageName() + IMAGE_TYPE_JPG_POSTFIX;
                    ImageCompressionUtils.compressImageByScale(compressUri, saveFileName, maxSizeLimit);
                    ImageCompressionUtils.deleteFile(compressUri);
                }
            }
            Image image = new Image();
            image.setLocalFileName(saveFileName);
            // The checksum is computed from the final file name and travels with the Image into
            // mDataMap.
            String checkSum = MessageUtils.getFileMD5String(saveFileName);
            Logger.get().v(LOG_TAG, "Check Sum: " + checkSum);
            image.setCheckSum(checkSum);
            putDataMap(mFieldKey, image);
            
            mIsCompressThreadRunning = false;
        }
    }
    
    class CropSignatureThread extends Thread
    {
        private String mFieldKey;
        
        private Bitmap mBitmap;
        
        private boolean mIsExit;
        
        CropSignatureThread(Bitmap bitmap, String key, boolean isExit)
        {
            mBitmap  = bitmap;
            mFieldKey = key;
            mIsExit = isExit;
        }

        @Override
        public void run()
        {
            // Waits like the camera thread; a null bitmap returns before the flag is claimed.
            while(mIsCompressThreadRunning)
            {
                try
                {
                    sleep(1000);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            if(mBitmap == null)
            {
                return;
            }
            mIsCompressThreadRunning = true;
            String saveFileName = MessageUtils.generateImageName() + IMAGE_TYPE_PNG_POSTFIX;
            String imageFilePath = ImageCompressionUtils.XRS_IMG_PATH + File.separator + saveFileName;
            // Writes the bitmap as PNG and recycles it, since only the file is used from here on.
            MessageUtils.savePNG(imageFilePath, mBitmap);
            if(!mBitmap.isRecycled())
            {
                mBitmap.recycle();
            }
            
            String saveCompressFileName = MessageUtils.generateImageName() + IMAGE_TYPE_PNG_POSTFIX;
            int maxSizeLimit = (Integer)MessageSettingsType.getConfigDefaultValueById(MessageSettingsType.MESSAGING_MESSAGING_SETTINGS_OPTION_MAX_IMG_FILE_SIZE, mMessagingApplication.getMessageSettings());
            
            // An oversized PNG is scaled into a second name and the first file is deleted, so only
            // one file remains for the field.
            if(ImageCompressionUtils.getImageSize(imageFilePath) > maxSizeLimit)
            {
                Uri compressUri = Uri.parse(imageFilePath);
                ImageCompressionUtils.compressImageByScale(compressUri, saveCompressFileName, maxSizeLimit);
                ImageCompressionUtils.deleteFile(compressUri);
                saveFileName = saveCompressFileName;
            }
            
            Image image = new Image();
            image.setLocalFileName(saveFileName);
            String checkSum = MessageUtils.getFileMD5String(saveFileName);
            Logger.get().v(LOG_TAG, "Check Sum: " + checkSum);
            image.setCheckSum(checkSum);
            putDataMap(mFieldKey, image);
            
            mIsCompressThreadRunning = false;
            
            // When the signature came with the home result, the handler is asked to refresh, save
            // a draft and go home.
            if(mIsExit)
            {
                mHandler.obtainMessage(FORM_MESSAGE_SAVE_AND_EXIT).sendToTarget();
            }
        }
    }
    
    /**
     * Copies or compresses a gallery image into the image folder under a name built from the
     * source path.
     */
    class CropGalleryThread extends Thread
    {
        private String mFieldKey;
        
        private Intent mIntent;
        
        CropGalleryThread(String key, Intent intent)
        {
            mFieldKey = key;
            mIntent = intent;
        }
        
        @Override
        public void run()
        {
            String srcFilePath = null;
            try
            {
                while(mIsCompressThreadRunning)
                {
                    try
                    {
                        sleep(1000);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                mIsCompressThreadRunning = true;
                Uri originalUri = mIntent.getData();
                srcFilePath = ImageCompressionUtils.getImagePath(originalUri);

                String saveFileName = MessageUtils.generateImageNameWithFormat(srcFilePath);
                String destFilePath = ImageCompressionUtils.XRS_IMG_PATH + File.separator + saveFileName;
                int maxSizeLimit = (Integer)MessageSettingsType.getConfigDefaultValueById(MessageSettingsType.MESSAGING_MESSAGING_SETTINGS_OPTION_MAX_IMG_FILE_SIZE, mMessagingApplication.getMessageSettings());
                long originalSize = ImageCompressionUtils.getImageSize(srcFilePath);
                
                // Within the limit the file is copied. Otherwise it is compressed by options, and
                // when still over the limit it is scaled into a fresh name and the intermediate
                // file is deleted.
                if(originalSize <= maxSizeLimit)
                {
                    saveImage(srcFilePath, destFilePath);
                }
                else
                {
                    ImageCompressionUtils.compressImageByOptions(originalUri, saveFileName);
                    long compressSize = ImageCompressionUtils.getImageSize(destFilePath);
                    if(compressSize > maxSizeLimit)
                    {
                        Uri compressUri = Uri.parse(destFilePath);
                        saveFileName = MessageUtils.generateImageNameWithFormat(srcFilePath);
                        ImageCompressionUtils.compressImageByScale(compressUri, saveFileName, maxSizeLimit);
                        ImageCompressionUtils.deleteFile(compressUri);
                    }
                }
                
                Image image = new Image();
                image.setLocalFileName(saveFileName);
                String checkSum = MessageUtils.getFileMD5String(saveFileName);
                Logger.get().v(LOG_TAG, "Check Sum: " + checkSum);
                image.setCheckSum(checkSum);
                
                putDataMap(mFieldKey, image);
            }
            catch (Exception e) 
            {
                SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".CropGalleryThread.IOException", e);
                // On any failure an empty Image is stored, so refresh clears the field's picture
                // instead of leaving it loading.
                putDataMap(mFieldKey, new Image());
            }
            finally
            {
                // The flag is cleared in finally so a failure does not block later compression
                // threads.
                mIsCompressThreadRunning = false;
            }
        }
    }
    
    class RefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Posts a refresh only when a result is waiting, so an idle timer does no UI work.
            if(mDataMap != null && !mDataMap.isEmpty())
            {
                Message msg = Message.obtain();
                msg.what = FORM_MESSAGE_REFRESH;
                mHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Moves each finished image into its picture view and deletes the file it replaced, unless
     * that file is the field's stored original, then removes the entry. Removing entries while
     * iterating is allowed because ConcurrentHashMap's iterators are weakly consistent.
     */
    private void refresh()
    {
        if(mDataMap != null && !mDataMap.isEmpty())
        {
            for(String fieldKey : mDataMap.keySet())
            {
                Image image = mDataMap.get(fieldKey);
                String fileName = image.getLocalFileName();
                String oldImageFileName = null;
                synchronized (mFormFieldViewList)
                {
                    // While state is saved or no views exist yet, the entries stay in mDataMap for
                    // the next refresh or for onResume.
                    if(mIsDestory)
                    {
                        return;
                    }
                    else if(mFormFieldViewList.isEmpty())
                    {
                        return;
                    }
                    
                    for(IBaseFormFieldView formFieldView : mFormFieldViewList)
                    {
                        if(fieldKey.equals(formFieldView.getFormField()
                                .getKeyWithNameAndContainer()))
                        {
                            if(formFieldView instanceof FormPictureFieldView)
                            {
                                // An Image with an empty file name, as stored after a gallery
                                // failure, clears the picture.
                                if(StringUtils.isEmpty(fileName))
                                {
                                    ((FormPictureFieldView)formFieldView).updatePictureByFileName(null, null, false);
                                }
                                else
                                {
                                    oldImageFileName = ((FormPictureFieldView)formFieldView).getLocalFileName();
                                    ((FormPictureFieldView)formFieldView).updatePictureByFileName(fileName, image.getCheckSum(), false);
                                }
                            }
                            
                            String key = formFieldView.getFormField().getKeyWithNameAndContainer();
                            // With a stored original, the replaced file is deleted unless it is
                            // that original; without one, the replaced file is always deleted.
                            if(mOriginPictureMap.containsKey(key))
                            {
                            	if(oldImageFileName != null && !oldImageFileName.isEmpty() && !oldImageFileName.equals(mOriginPictureMap.get(key).getLocalFileName()))
                            	{
                            		MessageUtils.deleteImageFile(oldImageFileName);
                            	}
                            }
                            else
                            {
                            	MessageUtils.deleteImageFile(oldImageFileName);
                            }
                            
                            mDataMap.remove(fieldKey);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * After finish has set the map to null, a late result has no screen to go to, so its file is
     * deleted.
     */
    private void putDataMap(String key, Image image)
    {
        if(mDataMap != null)
        {
            mDataMap.put(key, image);
        }
        else
        {
            MessageUtils.deleteImageFile(image.getLocalFileName());
        }
    }
    
    /**
     * The title bar home button opens the exit dialog; the dialogs call super.jumpToHomeScreen to
     * actually leave.
     */
    @Override
    protected void jumpToHomeScreen()
    {
        startEditExitDraftDialog(true);
    }
    
    @Override
    public void onAddRepeatView(FormRepeatView formRepeatView, FormSubRepeatView formSubRepeatView)
    {
        // A new repeat instance's input views join the cache so they are validated, saved and
        // refreshed like the others.
        if (formSubRepeatView != null)
        {
            addFormFieldViews2Cache(formSubRepeatView.getAllFormFieldViews());
        }
    }

    @Override
    public void onRemoveRepeatView(FormRepeatView formRepeatView, FormSubRepeatView formSubRepeatView)
    {
        // A removed repeat instance's views leave the cache so they are no longer validated or
        // saved.
        if (formSubRepeatView != null)
        {
            removeFormFieldViewsFromCache(formSubRepeatView.getAllFormFieldViews());
        }
    }
}
