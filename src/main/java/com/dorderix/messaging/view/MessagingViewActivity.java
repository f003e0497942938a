/*
 * Shows one stored message in detail and lets the user step through the current message list,
 * delete it, reply, resend a failed one, or have its text read aloud. onCreate loads the message
 * by id from the intent or the saved state; initView, setData and initButtons then set up the
 * views, and setData branches on message box and type. For form messages, setData rebuilds the
 * field views through initAutoFillIn, initFormFields and paintFormFieldView, and the page buttons
 * show one page of fields at a time. A missing form template is fetched by SyncFormTemplateWorker,
 * whose result goes to one of two feedback sinks; these open confirm screens, and onActivityResult
 * continues by request code. Full-size pictures download on worker threads into a static map,
 * which a two-second Timer drains through the Handler into the picture fields on the UI thread.
 */
package com.dorderix.messaging.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.MessagingManager;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessagePriority;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.http.collector.IFormMessagePictureHandle;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.contract.util.IndexHolder;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.form.FormTemplateParser;
import com.dorderix.messaging.form.Image;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.messaging.view.form.FormReplyTemplateListActivity;
import com.dorderix.messaging.view.form.field.FormFieldViewFactory;
import com.dorderix.messaging.view.form.field.FormPictureFieldView;
import com.dorderix.messaging.worker.ReplyAutomaticFormMessageWorker;
import com.dorderix.messaging.worker.SyncFormTemplateWorker;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.sound.TTSSounds;
import com.pelrarel.ignition.http.collector.FormMessagePictureHandle;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 这里实现消息详细查看界面，同时包含DTextMessage和DFormMessage或SmartForm
 */

public class MessagingViewActivity extends TitleBarActivity
{
    /**
     * LOG_TAG tags warnings from initAutoFillIn. MESSAGE_LIST_SELECTED_ITEM is one key used both
     * as the intent extra that names the message to open and as the saved-state key that restores
     * it after recreation.
     */
    public static final String
        LOG_TAG = "MessagingViewActivity",
        MESSAGE_LIST_SELECTED_ITEM = "com.dorderix.messaging.view.position";

    /**
     * Each id is generated once per process and passed to showWaitScreen, then to finishView in
     * the matching feedback sink. This lets the navigation sync and the reply sync each close only
     * the wait screen they opened.
     */
    private static final UUID
        SYNC_TEMPLATE_WAIT_SCREEN_VIEW_ID = UUID.randomUUID(),
        WAIT_SCREEN_VIEW_ID               = UUID.randomUUID();

    /**
     * Request codes for the confirm screens, read back by onActivityResult. Code 1 is the delete
     * confirmation. Codes 2 and 3 follow a finished template sync, split by whether the templates
     * are now stored. Code 4 is the retry-or-cancel prompt shown when a sync reports failure or no
     * network.
     */
    private static final int MESSAGE_CONFIRM_REQUEST_CODE                         = 1;
    private static final int MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE   = 2;
    private static final int MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE    = 3;
    private static final int SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE = 4;
    /**
     * Saved-state key for the id of the message whose template sync was started from next or
     * previous navigation. onCreate reloads that message from the database so onActivityResult can
     * still finish the switch after a rotation.
     */
    private static final String MESSAGE_LIST_SYNC_TEMPLATE_ITEM = "com.dorderix.messaging.view.MessagingViewActivity.MESSAGE_LIST_SYNC_TEMPLATE_ITEM";
    // 用于保存同步模板的类型
    private static final String SYNC_FORM_MESSAGE_TEMPLATE_TYPE = "com.dorderix.messaging.view.MessagingViewActivity.SYNC_FORM_MESSAGE_TEMPLATE_TYPE";
    /**
     * Values kept in mSyncFormTemplateType. syncFormTemplates sets 0 for the reply flow and
     * syncFormTemplate sets 1 for next/previous navigation. onActivityResult checks the value to
     * decide what a confirm result continues with.
     */
    private static final int SYNC_FORM_TEMPLATE_TYPE_REPLY_FORM_MESSAGE = 0; // 回复
    private static final int SYNC_FORM_TEMPLATE_TYPE_PRE_NEXT_FORM_MESSAGE = 1; // 上一页或下一页查看
    /**
     * Saved-state key for mCurPage, so a recreated screen reopens on the form page that was
     * showing.
     */
    private static final String FORM_MESSAGE_CURRENT_PAGE_ID = "com.dorderix.messaging.view.form.message.current.page.id";
    // 用于保存表单在显示过程中旋转屏幕，图片未加载进来的问题
    private static final String FORM_PICTURE_LOADING_FIELD_NAME_LIST = "com.dorderix.messaging.view.form.picture.loading.field.name.list";
    // 用于保存表单在显示过程中旋转屏幕，图片下载失败的问题
    private static final String FORM_PICTURE_DOWN_LOAD_FIELD_NAME_LIST = "com.dorderix.messaging.view.form.picture.down.load.field.name.list";
    /**
     * Saved-state key for mNotExistFormNumberList, so the retry prompt can resend the same form
     * numbers after recreation.
     */
    private static final String FORM_NOT_EXIST_FORM_NUMBER_LIST = "com.dorderix.messaging.view.form.not.exist.formNumber.list";
    //计时器的计时时长
    private static final long REFRESH_TIME = 2 * 1000;
    /**
     * Used when no field of the template is visible, so mPageList always holds at least one entry
     * after initFormFields has run for a template.
     */
    private static final int DEFAULT_PAGE_ID = 1;
    /**
     * The only Handler message code that the handler acts on; RefreshTimerTask posts it.
     */
    private static final int FORM_MESSAGE_VIEW_REFRESH = 1;
    /**
     * Downloaded picture results, keyed by file name, which is the picture field's field data.
     * Each value carries a local file name, checksum and message id. The map is static so results
     * survive activity recreation. It is a ConcurrentHashMap because download threads write to it
     * while refresh reads and removes entries on the UI thread.
     */
    private static Map<String,IImage> mDataMap;            //存放下载好的图片
    /**
     * Download threads that are still running, static so a recreated activity can find them. A
     * thread adds itself through addThread before it starts and removes itself at the end of run.
     * hasThreadRunning scans this list to put a picture field back into its loading state.
     */
    private static List<FormPictureDownLoadThread> mPictureDownLoadThreadList = new CopyOnWriteArrayList<>(); //存放下载图片的线程
    /**
     * The message on screen. Next, previous and the navigation sync flow replace it; mMessageId is
     * updated only in the sync-success path.
     */
    private IMessage     mBaseMessage;
    /**
     * Target of the last next or previous tap. The navigation sync feedback and onActivityResult
     * read it after its template has been fetched.
     */
    private IMessage     mSyncFormTemplateMessage;
    private TextView     mMsgSenderNameView;
    private TextView     mMsgPriorityView;
    private TextView     mMsgReceivedTimeView;
    private TextView     mMsgFormTemplateNumber;
    private TextView     mMsgContentView;
    private ImageButton  mPreviousBtn;
    private ImageButton  mNextBtn;
    private Button      mReplyBtn;
    private Button      mDeleteBtn;
    private String       mMessageId;
    private ImageButton  mReadBtn;
    /**
     * Messages of the current type taken from MessagingApplication. It drives next/previous
     * navigation and the enabled state of those buttons; the scheduled-stop branch of
     * onActivityResult removes entries from it.
     */
    private List<IMessage> mMessageList;
    private ScrollView mScrollView;
    private LinearLayout mMainLayout;
    private LinearLayout mPageLayout;
    private Button mPreviousPageBtn;
    private Button mNextPageBtn;
    private TextView mPageView;

    /**
     * -1 means no page has been chosen yet, and initFormFields then selects the first visible
     * page. Any other value is kept, which is how a page restored from saved state survives a
     * rebuild. refreshChangeMessageView resets it to -1 for a newly shown message.
     */
    private int mCurPage = -1;
    /**
     * After initFormFields this holds the last visible page id, not the highest page id in the
     * template.
     */
    private int mMaxPage = 1;

    /**
     * Non-null only while the picture refresh is scheduled. startTimer creates it only when it is
     * null, so at most one Timer runs per activity.
     */
    private Timer mRefreshTimer;
    /**
     * When true, refresh returns before touching any view. onCreate and onSaveInstanceState set
     * it; onResume and the end of paintFormFieldView clear it.
     */
    private boolean mIsDestroy = false;

    /**
     * Page ids that contain at least one visible field, ascending and without repeats. The page
     * buttons move along this list rather than stepping by one, so pages with only hidden fields
     * are skipped.
     */
    private List<Integer> mPageList = new ArrayList<Integer>();

    private MessagingApplication mMessagingApplication;

    /**
     * Keys from getKeyWithNameAndContainer of picture fields that were still loading, or whose
     * download had failed, when state was saved. They are used once when the views are repainted
     * or resumed, then cleared.
     */
    private List<String> mPictureLoadingFieldNameList = new ArrayList<>(); // 保存显示过程中旋转屏幕，图片未加载完的字段
    private List<String> mPictureDownLoadFieldNameList = new ArrayList<>(); // 保存显示过程中旋转屏幕，图片下载失败的字段

    private IFormMessage mFormMessage;
    /**
     * Maps the name of each AutomaticFillIn field to the type of the field it refers to in the
     * replied-to message's template. initFormFields rewrites field types from this map before
     * building views, so such a field renders like its source field.
     */
    private Map<String, String> mAutoFillInType = new HashMap<>();

    /**
     * Holds one of the SYNC_FORM_TEMPLATE_TYPE values for the sync that ran last. It is saved and
     * restored with the instance state.
     */
    private int mSyncFormTemplateType = 0;

    /**
     * One top-level view per template field, in getAllFields order. enablePageButtons reads the
     * page title from the entry at index mCurPage − 1.
     */
    private List<AbsFieldView> mDisplayingFormViews = new ArrayList<>();
    /**
     * Every field view, including those nested inside the top-level views. Picture state saving,
     * the resume logic and refresh search this flat list.
     */
    private List<IBaseFormFieldView> mFormFieldViewList = new ArrayList<>();
    /**
     * Reply form numbers that have no local template. processReplyFormMessage fills it,
     * syncFormTemplates requests exactly these numbers, and mFeedBack sorts them again once the
     * worker reports back.
     */
    private List<String> mNotExistFormNumberList = new ArrayList<>(); // 不存在的表单种类

    /**
     * The activity is constructed on the main thread, so this no-argument Handler is bound to the
     * main looper. The Timer thread posts to it, and refresh then runs on the UI thread where
     * views may be changed.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(
            Message msg)
        {
            super.handleMessage(msg);
            if (msg != null)
            {
                // Only FORM_MESSAGE_VIEW_REFRESH triggers work; any other what value is ignored.
                switch (msg.what)
                {
                    case FORM_MESSAGE_VIEW_REFRESH:
                        refresh();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Receives the result of syncFormTemplates, which is the reply flow. It first closes its wait
     * screen, then checks each number in mNotExistFormNumberList against the database and chooses
     * a confirm screen whose text depends on how many forms were found and how many are still
     * missing.
     */
    private IFeedbackSink mFeedBack = new IFeedbackSink()
    {

        @Override
        public int processFeedback(
            int feedbackType,
            String action,
            boolean success,
            Object result)
        {
            // finsh wait screen
            AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
            // Stays 0 here and is passed unchanged to every confirm screen opened by this sink.
            int errorCode                                                = 0;

            // Only feedback types 4 and 6 are handled. For any other type the wait screen is
            // closed and nothing else happens.
            if ((feedbackType == 4) || (feedbackType == 6))
            {
                if (action.equals("com.dorderix.messaging.worker.success"))
                {
                    MessageDatabaseHelper mDatabaseHelper = MessageDatabaseHelper.getInstance();

                    List<String> existFormNumberList = new ArrayList<>();
                    List<String> triggerSendNoNeedReplyFormList = new ArrayList<>(); // 触发自动回复不需要再弹框
                    List<String> realNotExistFormNumberList = new ArrayList<>(); // 真正不存在的表单类型
                    // A stored template counts as found unless it is an automated form with no
                    // event trigger, meaning an empty trigger or "None" in any letter case; those
                    // go to the auto-reply list. Numbers with no stored template are truly
                    // missing. Example: for [A, B, C], where A is stored as manual, B is automated
                    // with trigger "none" and C is absent, the result is found [A], auto-reply [B]
                    // and missing [C].
                    for (String formNumber : mNotExistFormNumberList)
                    {
                        // 判定是否存在
                        IFormTemplate formTemplate = mDatabaseHelper.getFormTemplateHeaderInfoByFormNumber(formNumber, LoginApplication.getInstance().getDriverId());
                        if (formTemplate != null)
                        {
                            if (formTemplate.isAutomatedForm())
                            {
                                if (!StringUtils.isEmpty(formTemplate.getMessageEventTrigger()) && !"None".toUpperCase().equals(formTemplate.getMessageEventTrigger().toUpperCase()))
                                {
                                    existFormNumberList.add(formNumber);
                                }
                                else
                                {
                                    triggerSendNoNeedReplyFormList.add(formNumber);
                                }
                            }
                            else
                            {
                                existFormNumberList.add(formNumber);
                            }
                        }
                        else
                        {
                            realNotExistFormNumberList.add(formNumber);
                        }
                    }

                    // The lists are built on every call, but they are only used when the worker
                    // reports success.
                    if (success)
                    {
                        // 可能更新了
                        // 系统自动回复一条
                        if (!triggerSendNoNeedReplyFormList.isEmpty())
                        {
                            // Automated forms with no trigger are answered by a worker for
                            // mFormMessage, with no dialog, so they never reach the reply screens.
                            ReplyAutomaticFormMessageWorker worker = new ReplyAutomaticFormMessageWorker(null, mFormMessage, null,  triggerSendNoNeedReplyFormList);
                            worker.execute();
                        }

                        // Nothing missing means the success confirm. Its OK result goes to
                        // MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE, which opens the
                        // reply editor or the template chooser.
                        if (realNotExistFormNumberList.size() == 0)
                        {
                            // 表单更新
                            startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title),
                                errorCode, true, getString(R.string.messaging_syn_form_template_success_info), null, null, false,
                                MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE);
                        }
                        else
                        {
                            // The message text is chosen by the count still missing (one or more
                            // than one) and the count found (none, one or more than one). With the
                            // example above, found [A] and missing [C] select the
                            // one-success-one-failure text, filled with "A" and "C" through
                            // appendFormNumbers.
                            if (realNotExistFormNumberList.size() == 1)
                            {
                                if (existFormNumberList.size() == 0)
                                {
                                    // With nothing found and one form missing, the generic error
                                    // is shown when the message's template lists a single reply
                                    // form. Otherwise the text names the missing form.
                                    IFormMessage formMessage = (IFormMessage) mBaseMessage;
                                    IFormTemplate formTemplate = formMessage.getFormTemplate();
                                    if (formTemplate != null && formTemplate.getReplyForms() != null && formTemplate.getReplyForms().size() == 1)
                                    {
                                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                                                errorCode, true, getString(R.string.messaging_syn_form_template_error_info), null, null, false,
                                                MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                    }
                                    else
                                    {
                                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                                                errorCode, true, getString(R.string.messaging_syn_multi_form_template_one_failure_error_info, appendFormNumbers(realNotExistFormNumberList)), null, null, false,
                                                MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                    }
                                }
                                else if (existFormNumberList.size() == 1)
                                {
                                    // 两张表单
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                                            errorCode, true, getString(R.string.messaging_syn_multi_form_template_one_success_one_failure_error_info, appendFormNumbers(existFormNumberList), appendFormNumbers(realNotExistFormNumberList)), null, null, false,
                                            MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                                else
                                {
                                    // 多张表单
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                                            errorCode, true, getString(R.string.messaging_syn_multi_form_template_multi_success_one_failure_error_info, appendFormNumbers(existFormNumberList), appendFormNumbers(realNotExistFormNumberList)), null, null, false,
                                            MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                            }
                            else
                            {
                                if (existFormNumberList.size() == 0)
                                {
                                    // 多张表单
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                                            errorCode, true, getString(R.string.messaging_syn_multi_form_template_multi_failure_error_info, appendFormNumbers(realNotExistFormNumberList)), null, null, false,
                                            MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                                else if (existFormNumberList.size() == 1)
                                {
                                    // 多张表单
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                                            errorCode, true, getString(R.string.messaging_syn_multi_form_template_one_success_multi_failure_error_info, appendFormNumbers(existFormNumberList), appendFormNumbers(realNotExistFormNumberList)), null, null, false,
                                            MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                                else
                                {
                                    // 多张表单
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                                            errorCode, true, getString(R.string.messaging_syn_multi_form_template_multi_success_multi_failure_error_info, appendFormNumbers(existFormNumberList), appendFormNumbers(realNotExistFormNumberList)), null, null, false,
                                            MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                            }
                        }
                    }
                    else
                    {
                        // An unsuccessful worker result carries a response code in result, turned
                        // into text for a retry/cancel prompt. OK reaches
                        // SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE, which runs
                        // syncFormTemplates again with the same list.
                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                            errorCode, false, HttpIgnitionErrors.getErrorMessageByResponseCode((Integer)result), getString(R.string.btn_retry), getString(R.string.btn_cancel), false,
                            SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE);
                    }
                }
                else if (action.equals("com.dorderix.messaging.worker.network.not.available"))
                {
                    // When there is no network, the user gets the same retry/cancel prompt as for
                    // a failed sync, built from the code passed in result.
                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                        errorCode, false, HttpIgnitionErrors.getErrorMessageByResponseCode((Integer)result),
                        getString(R.string.btn_retry), getString(R.string.btn_cancel), false, SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE);
                }
            }
            // Both paths through this sink return 0.
            return 0;
        }

    };

    /**
     * Receives the result of syncFormTemplate, the single-template fetch started by next or
     * previous. After closing its wait screen, it treats the sync as successful only if the
     * template of mSyncFormTemplateMessage can now be read from the database by id.
     */
    private IFeedbackSink mSyncTemplateFeedBack = new IFeedbackSink()
    {
        @Override
        public int processFeedback(
            int feedbackType, String action, boolean success, Object result)
        {
            // finish wait screen
            AppViewHandler.getInstance().finishView(SYNC_TEMPLATE_WAIT_SCREEN_VIEW_ID);

            int errorCode = 0;

            if ((feedbackType == 4) || (feedbackType == 6))
            {
                if (action.equals("com.dorderix.messaging.worker.success"))
                {
                    if (success)
                    {
                        // 判断模板是否存在，如果存在则提示同步成功，否则提示同步失败
                        IFormMessage syncFormMessage = (IFormMessage) mSyncFormTemplateMessage;
                        IFormTemplate formTemplate = syncFormMessage.getFormTemplate();
                        MessageDatabaseHelper instance = MessageDatabaseHelper.getInstance();
                        IFormTemplate checkTemplate = null;
                        if (formTemplate != null)
                        {
                            // If the message has no template, checkTemplate stays null and the
                            // failure confirm follows.
                            checkTemplate = instance.getFormTemplate(formTemplate.getFormTemplateId(), LoginApplication.getInstance().getDriverId());
                        }
                        if (checkTemplate != null)
                        {
                            // 触发自动回复一条
                            if (!IgnitionGlobals.isValidTime(mSyncFormTemplateMessage.getReplyTime()) && checkTemplate.getReplyForms() != null && !checkTemplate.getReplyForms().isEmpty())
                            {
                                // 系统自动回复一条
                                FormTemplateParser.parseFormTemplate(checkTemplate); // 已经入库了，需要跟新模板
                                checkTemplate.setTemplateBody(null);
                                syncFormMessage.setFormTemplate(checkTemplate);

                                ReplyAutomaticFormMessageWorker worker = new ReplyAutomaticFormMessageWorker(null, mSyncFormTemplateMessage, null, checkTemplate.getReplyForms());
                                worker.execute();
                            }

                            // Both branches show the same success confirm. When the smart form app
                            // is enabled and the template is a scheduled stop, the schedule widget
                            // and screen are also refreshed.
                            if (Config.getInstance().getSettingModule().isEnableSmartFormApp() && checkTemplate.isScheduledStop())
                            {
                                // 表单更新
                                TripApplication.getInstance().setWidgetDataAndRefreshMyScheduleScreen(true);
                                startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title),
                                        errorCode, true, getString(R.string.messaging_syn_form_template_success_info), null, null, false,
                                        MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE);
                            }
                            else
                            {
                                // 表单更新
                                startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title),
                                    errorCode, true, getString(R.string.messaging_syn_form_template_success_info), null, null, false,
                                    MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE);
                            }
                        }
                        else
                        {
                            // The template is still not stored after the sync. The failed code
                            // only continues the reply flow, and this sink follows
                            // syncFormTemplate, which set the navigation type, so OK here only
                            // closes the prompt.
                            startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                                errorCode, true, getString(R.string.messaging_syn_form_template_error_info), null, null, false,
                                MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                        }
                    }
                    else
                    {
                        // On OK, onActivityResult requests the same template id again because
                        // mSyncFormTemplateType still holds the navigation value.
                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                            errorCode, false, HttpIgnitionErrors.getErrorMessageByResponseCode((Integer)result), getString(R.string.btn_retry),
                            getString(R.string.btn_cancel), false, SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE);
                    }
                }
                else if (action.equals("com.dorderix.messaging.worker.network.not.available"))
                {
                    // When there is no network, the user gets the same retry/cancel prompt as for
                    // a failed sync, built from the code passed in result.
                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title),
                        errorCode, false, HttpIgnitionErrors.getErrorMessageByResponseCode((Integer)result),
                        getString(R.string.btn_retry), getString(R.string.btn_cancel), false, SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE);
                }
            }
            // Both paths through this sink return 0.
            return 0;
        }
    };

    @Override
    protected void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_view_message_item);
        initTitleBar(true,getString(R.string.messaging_title_text_detail),null);
        // Blocks refresh from touching views until onResume or paintFormFieldView clears the flag.
        mIsDestroy = true;

        // MessagingApplication is looked up from ApplicationManager by its numeric id and cast to
        // the concrete type.
        mMessagingApplication = (MessagingApplication) ApplicationManager.getInstance().getApplicationById(65793);

        // The static map and list are recreated when empty references are found. onDestroy sets
        // mDataMap to null when the activity is finishing rather than rotating.
        if (mDataMap == null) {
            mDataMap = new ConcurrentHashMap<>();
        }
        if (mPictureDownLoadThreadList == null) {
            mPictureDownLoadThreadList = new CopyOnWriteArrayList<>();
        }

        MessageDatabaseHelper messageDatabaseHelper = MessageDatabaseHelper.getInstance();
        // A recreated activity takes everything from the bundle: the shown message id, the pending
        // navigation message, the sync type, the current page, and the picture and missing-form
        // lists. A fresh start takes only the message id from the intent.
        if (savedInstanceState != null)
        {
            mMessageId = savedInstanceState.getString(MESSAGE_LIST_SELECTED_ITEM);
            String messageId = savedInstanceState.getString(MESSAGE_LIST_SYNC_TEMPLATE_ITEM);
            mSyncFormTemplateMessage = messageDatabaseHelper.getMessageById(messageId);
            mSyncFormTemplateType = savedInstanceState.getInt(SYNC_FORM_MESSAGE_TEMPLATE_TYPE);
            mCurPage = savedInstanceState.getInt(FORM_MESSAGE_CURRENT_PAGE_ID);
            mPictureLoadingFieldNameList = savedInstanceState.getStringArrayList(FORM_PICTURE_LOADING_FIELD_NAME_LIST);
            mPictureDownLoadFieldNameList = savedInstanceState.getStringArrayList(FORM_PICTURE_DOWN_LOAD_FIELD_NAME_LIST);
            mNotExistFormNumberList = savedInstanceState.getStringArrayList(FORM_NOT_EXIST_FORM_NUMBER_LIST);
        }
        else
        {
            mMessageId = getIntent().getStringExtra(MESSAGE_LIST_SELECTED_ITEM);
        }

        // The message is always reloaded from the database by id, both on a fresh start and after
        // recreation.
        mBaseMessage = messageDatabaseHelper.getMessageById(mMessageId);

        // This list decides which message is previous or next. It is built once here and later
        // changed only by removing scheduled-stop messages.
        mMessageList = mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType());

        // The order matters. initView needs mBaseMessage and mMessageList to set the navigation
        // buttons, setData fills the views that initView found, and initButtons attaches listeners
        // to those views.
        initView();
        setData();
        initButtons();
    }

    @Override
    protected void onSaveInstanceState(
        Bundle outState)
    {
        // Marks the screen as going away so a refresh posted after this point leaves the views
        // alone.
        mIsDestroy = true;

        if (outState != null)
        {
            // Saves the id of mBaseMessage, not mMessageId. Next and previous replace mBaseMessage
            // without updating mMessageId, so this is the message actually on screen.
            outState.putString(MESSAGE_LIST_SELECTED_ITEM, mBaseMessage.getMessageId());
            if (mSyncFormTemplateMessage != null)
            {
                outState.putString(MESSAGE_LIST_SYNC_TEMPLATE_ITEM, mSyncFormTemplateMessage.getMessageId());
            }
            outState.putInt(SYNC_FORM_MESSAGE_TEMPLATE_TYPE, mSyncFormTemplateType);
            outState.putInt(FORM_MESSAGE_CURRENT_PAGE_ID, mCurPage);
            // The lists are rebuilt from the live picture views. A field that is both loading and
            // failed is added to both lists.
            mPictureLoadingFieldNameList.clear();
            mPictureDownLoadFieldNameList.clear();
            if (mBaseMessage.getMessageType() == MessageType.TYPE_FORM)
            {
                for (IBaseFormFieldView baseFormFieldView : mFormFieldViewList)
                {
                    if (baseFormFieldView instanceof FormPictureFieldView)
                    {
                        FormPictureFieldView formPictureView = (FormPictureFieldView) baseFormFieldView;
                        if (formPictureView.isLoading())
                        {
                            mPictureLoadingFieldNameList.add(baseFormFieldView.getFormField().getKeyWithNameAndContainer());
                        }

                        if (formPictureView.isDownLoadFailed())
                        {
                            mPictureDownLoadFieldNameList.add(baseFormFieldView.getFormField().getKeyWithNameAndContainer());
                        }
                    }
                }
            }
            // The casts hold because these lists are created as ArrayList in the field
            // initialisers or restored from a bundle.
            outState.putStringArrayList(FORM_PICTURE_LOADING_FIELD_NAME_LIST, (ArrayList<String>) mPictureLoadingFieldNameList);
            outState.putStringArrayList(FORM_PICTURE_DOWN_LOAD_FIELD_NAME_LIST, (ArrayList<String>) mPictureDownLoadFieldNameList);
            outState.putStringArrayList(FORM_NOT_EXIST_FORM_NUMBER_LIST, (ArrayList<String>) mNotExistFormNumberList);

        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        MessageDatabaseHelper databaseHelper = MessageDatabaseHelper.getInstance();
        switch (requestCode)
        {
            // Deleting an alert removes its row directly. Any other message is marked deleted, the
            // flag is stored in the MARKED_DELETED column, and a delete command is queued for
            // MessagingManager. In both cases the screen closes.
            case MESSAGE_CONFIRM_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (mBaseMessage.getMessageType() == MessageType.TYPE_ALERT)
                    {
                        // 直接从数据库删除
                        databaseHelper.deleteMessage(mBaseMessage.getMessageId());
                    }
                    else
                    {
                        // 标记为已删除并加入发送队列
                        mBaseMessage.markAsDeleted();
                        ContentValues updateValue = new ContentValues();
                        updateValue.put("MARKED_DELETED", mBaseMessage.isMarkedDeleted());
                        databaseHelper.update(mBaseMessage.getMessageId(), updateValue);
                        MessagingManager.getInstance().enqueue(mBaseMessage, QueueCommand.COMMAND_DELETE);
                    }
                    finish();
                }
                break;
            // What happens after a successful sync depends on which sync ran, as recorded in
            // mSyncFormTemplateType.
            case MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // 模板同步成功
                    LoginApplication loginApplication = LoginApplication.getInstance();
                    // 1.手动回复的模板存在，跳转模板回复界面
                    // 2.模板都不存在，不做处理
                    // 3.存在多个手动回复的模板，跳转模板选择界面

                    String driverId = loginApplication.getDriverId();
                    // In the reply flow, the reply forms come from the shown message's template.
                    // Only forms with a manual template are used: one opens the editor, several
                    // open the chooser, and none leaves the screen as it is.
                    if (mSyncFormTemplateType == SYNC_FORM_TEMPLATE_TYPE_REPLY_FORM_MESSAGE)
                    {
                        IFormMessage syncFormMessage = (IFormMessage) mBaseMessage;
                        List<String> formInMessageList = null;
                        IFormTemplate formTemplate = syncFormMessage.getFormTemplate();
                        if (formTemplate != null)
                        {
                            formInMessageList = formTemplate.getReplyForms();
                        }
                        if (formInMessageList != null && formInMessageList.size() == 1)
                        {
                            // 查看可以回复的模板
                            IFormTemplate checkTemplate = databaseHelper.getManualFormTemplateHeaderInfoByFormNumber(formInMessageList.get(0), driverId);
                            if (checkTemplate != null)
                            {
                                startReplyOneTemplateActivity(checkTemplate.getFormTemplateId());
                            }
                        }
                        else if (formInMessageList != null) // 查找到对应的模板集
                        {
                            List<String> matchFormList = new ArrayList<>();
                            for (int index = 0; index < formInMessageList.size(); index ++)
                            {
                                if (databaseHelper.getManualFormTemplateHeaderInfoByFormNumber(formInMessageList.get(index), driverId) != null)
                                {
                                    matchFormList.add(formInMessageList.get(index));
                                }
                            }
                            if (!matchFormList.isEmpty())
                            {
                                if (matchFormList.size() == 1)
                                {
                                    // The manual template is looked up a second time to get its
                                    // id; the loop above confirmed it exists.
                                    startReplyOneTemplateActivity(databaseHelper.getManualFormTemplateHeaderInfoByFormNumber(matchFormList.get(0), driverId).getFormTemplateId());
                                }
                                else
                                {
                                    startReplyTemplateListActivity(matchFormList);
                                }
                            }
                        }
                    }
                    else if (mSyncFormTemplateType == SYNC_FORM_TEMPLATE_TYPE_PRE_NEXT_FORM_MESSAGE)
                    {
                        // 判断同步后的模板是不是排程模板，是的话需要提示后从消息列表移除，否则切换显示该消息
                        IFormMessage syncFormMessage = (IFormMessage) mSyncFormTemplateMessage;
                        IFormTemplate formTemplate = syncFormMessage.getFormTemplate();
                        IFormTemplate tempTemplate = null;
                        if (formTemplate != null)
                        {
                            tempTemplate = databaseHelper.getFormTemplate(formTemplate.getFormTemplateId(), driverId);
                        }
                        // In the navigation flow, the fetched template is attached to the target
                        // message. A scheduled-stop form is removed from mMessageList and a dialog
                        // explains why; any other form becomes the shown message.
                        if (tempTemplate != null)
                        {
                            syncFormMessage.setFormTemplate(tempTemplate);

                            if (tempTemplate.isScheduledStop())
                            {
                                // After the removal, clickPreOrNextBtn recomputes the next and
                                // previous buttons around the message still on screen. It also
                                // marks that message read again.
                                mMessageList.remove(mSyncFormTemplateMessage);
                                clickPreOrNextBtn(mMessageList);
                                startDialogBox(getString(R.string.messaging_read_schedule_form_failed_dialog_title),
                                    getString(R.string.messaging_read_schedule_form_failed_dialog_content),
                                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, getString(R.string.btn_ok), null);
                            }
                            else
                            {
                                // Unlike a plain next or previous tap, this path also updates
                                // mMessageId before rebuilding the screen.
                                mBaseMessage = mSyncFormTemplateMessage;
                                mMessageId = mBaseMessage.getMessageId();
                                refreshChangeMessageView();
                            }
                        }
                    }
                }
                break;
            case MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE:
                // When templates are still missing, the reply flow goes on with
                // startReplyTemplate, which uses only the reply forms whose manual templates are
                // stored. The navigation flow does nothing further.
                if (resultCode == Activity.RESULT_OK)
                {
                    if (mSyncFormTemplateType == SYNC_FORM_TEMPLATE_TYPE_REPLY_FORM_MESSAGE)
                    {
                        startReplyTemplate();
                    }
                }
                break;
            case SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE:
                // Retry repeats the sync that failed: the full missing-form list for the reply
                // flow, or the single template id of the navigation target.
                if (resultCode == Activity.RESULT_OK)
                {
                    if (mSyncFormTemplateType == SYNC_FORM_TEMPLATE_TYPE_REPLY_FORM_MESSAGE)
                    {
                        syncFormTemplates();
                    }
                    else if (mSyncFormTemplateType == SYNC_FORM_TEMPLATE_TYPE_PRE_NEXT_FORM_MESSAGE)
                    {
                        IFormMessage syncFormMessage = (IFormMessage)mSyncFormTemplateMessage;
                        IFormTemplate formTemplate = syncFormMessage.getFormTemplate();
                        if (formTemplate != null)
                        {
                            syncFormTemplate(formTemplate.getFormTemplateId());
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back to an inbox message, for example from a reply screen, re-checks whether it
        // may be deleted, since enabledDeleteBtn depends on the replied state. The content is then
        // rebuilt.
        if (mBaseMessage.getMessageBox() == MessageBox.BOX_INBOX)
        {
            enabledDeleteBtn();
            setData();
        }
    }

    @Override
    protected void onResume()
    {
        mIsDestroy = false;

        // Only received form messages with views restore picture states. Once one field asks for
        // the timer, later picture fields are not passed to resumePictureLoadingState during this
        // pass.
        if (mBaseMessage.getMessageType() == MessageType.TYPE_FORM && mBaseMessage.getMessageBox() == MessageBox.BOX_INBOX)
        {
            if (mFormFieldViewList != null && !mFormFieldViewList.isEmpty())
            {
                boolean hasPictureFieldBeLoading = false;
                for (int index = 0; index < mFormFieldViewList.size(); index ++)
                {
                    // The cast holds because every entry comes from getAllFormFieldViews of
                    // AbsFieldView instances.
                    AbsFieldView formFieldView = (AbsFieldView) mFormFieldViewList.get(index);
                    if (formFieldView instanceof FormPictureFieldView)
                    {
                        FormPictureFieldView pictureFieldView = (FormPictureFieldView) formFieldView;

                        if (!hasPictureFieldBeLoading)
                        {
                            hasPictureFieldBeLoading = resumePictureLoadingState(pictureFieldView);
                        }
                    }
                }

                // Saved loading names apply once. Later resumes rely only on mDataMap and the
                // running-thread list.
                mPictureLoadingFieldNameList.clear();

                if (hasPictureFieldBeLoading)
                {
                    // The timer starts only if some picture is still waiting, so a fully loaded
                    // form does not poll.
                    startTimer();
                }
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Make sure that the TTS engine is stopped.
        stopTts();

        // The refresh timer runs only for form messages. onResume or paintFormFieldView restarts
        // it when a picture is still loading.
        if (mBaseMessage.getMessageType() == MessageType.TYPE_FORM)
        {
            // 重置计时器
            stopTimer();
        }


        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The timer is stopped before the views are cleared so no refresh is posted into views
        // that are being released.
        stopTimer();

        clear();

        // On a rotation the static map is kept, so the recreated screen shows the results that
        // have not been shown yet. Otherwise dropping it throws them away; the next onCreate makes
        // a new map, and a thread still running then writes into that new map.
        if (mDataMap != null && !isChangingConfigurations())
        {
            mDataMap.clear();
            mDataMap = null;
        }

        super.onDestroy();
    }

    // Helper methods
    // View初始化操作
    private void initView()
    {
        //MSGBox的信息
        mMsgSenderNameView = findViewById(R.id.messaging_view_sender_name);
        mMsgPriorityView = findViewById(R.id.messaging_view_priority_text);
        mMsgReceivedTimeView = findViewById(R.id.messaging_view_received_time);
        // 显示模板号
        mMsgFormTemplateNumber = findViewById(R.id.messaging_view_form_version_number);
        mMsgContentView = findViewById(R.id.messaging_view_detail_msg_view);
        mPageView = findViewById(R.id.messaging_view_page_count_text);

        // 主界面布局
        mMainLayout = findViewById(R.id.messaging_form_body_layout);
        // 分页按钮所在的布局
        mPageLayout = findViewById(R.id.messaging_view_page_layout);

        mScrollView = findViewById(R.id.messaging_view_scroll_layout);
        mPreviousPageBtn = findViewById(R.id.messaging_view_prev_button);
        mNextPageBtn = findViewById(R.id.messaging_view_next_button);

        //消息阅读跳转按钮
        mNextBtn = findViewById(R.id.messaging_buttons_layout_next_btn);
        //消息删除
        mDeleteBtn = findViewById(R.id.common_buttons_layout_btn_left);
        //消息回复
        mReplyBtn = findViewById(R.id.common_buttons_layout_btn_right);
        //消息返回
        mPreviousBtn = findViewById(R.id.messaging_buttons_layout_privious_btn);

        mReadBtn = (ImageButton) findViewById(R.id.messaging_button_read);

        // The delete button is set before the content so its state depends only on the message's
        // box, send status and reply state.
        enabledDeleteBtn();

        // 判断前进后退跳转按钮的状态
        if (mMessageList.size() == 1)
        {
            // 判断跳转按钮的状态
            mNextBtn.setEnabled(false);
            mPreviousBtn.setEnabled(false);
        }
        else
        {
            // Finds where the shown message sits in the list. At index 0 the previous button is
            // disabled, and at the last index the next button is disabled. Example: in a list of 3
            // with the message at index 2, previous stays enabled and next is disabled. If the
            // message is not found, both keep their layout state.
            int pso = -1;
            for (int i = 0; i < mMessageList.size(); i++)
            {
                if (mBaseMessage.getMessageId().equals(mMessageList.get(i).getMessageId()))
                {
                    pso = i;
                    break;
                }
            }
            if (pso != -1)
            {
                if (pso == 0)
                {
                    mPreviousBtn.setEnabled(false);
                }

                if (pso == mMessageList.size() - 1)
                {
                    mNextBtn.setEnabled(false);
                }
            }
        }
    }

    /**
     * MSGBox模块的内容显示
     */
    // 设置界面内容
    private void setData()
    {
        // The message box decides what the reply button does; the message type decides whether the
        // body is text or a form.
        if (mBaseMessage != null)
        {
            //设置信息优先级
            switch (mBaseMessage.getMessagePriority())
            {
                case MessagePriority.PRIORITY_HIGH:
                    mMsgPriorityView.setText(getString(R.string.messaging_priority_high));
                    TextViewCompat.setTextAppearance(mMsgPriorityView, R.style.Dorderix_Messaging_TextAppearance_HighPriority);
                    break;
                case MessagePriority.PRIORITY_LOW:
                    mMsgPriorityView.setText(getString(R.string.messaging_priority_low));
                    TextViewCompat.setTextAppearance(mMsgPriorityView, R.style.Dorderix_Messaging_TextAppearance_LowPriority);
                    break;
                // Medium and any unknown priority get an empty label with the medium text style.
                default:
                    mMsgPriorityView.setText("");
                    TextViewCompat.setTextAppearance(mMsgPriorityView, R.style.Dorderix_Messaging_TextAppearance_MediumPriority);
                    break;
            }
            // 时间显示
            DTDateTime localSendTime = DTUtils.toLocal(mBaseMessage.getSentTime());
            // The sent time is converted to local time before it is formatted for display.
            mMsgReceivedTimeView.setText(localSendTime.toString("MM/dd/yyyy hh:mm ap"));
            // button显示
            switch (mBaseMessage.getMessageBox())
            {
                // Sent messages hide the sender and turn the reply button into a back button.
                case MessageBox.BOX_SENT:
                    mMsgSenderNameView.setVisibility(View.GONE);
                    //设置reply按钮
                    mReplyBtn.setText(R.string.btn_back);
                    mReplyBtn.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(
                            View v)
                        {
                            finish();
                        }
                    });
                    break;
                case MessageBox.BOX_INBOX:
                    // In the inbox, alerts have no sender line and cannot be replied to. Forms can
                    // be replied to only when the smart form app is enabled. Text messages open
                    // the text reply screen.
                    if (mBaseMessage.getMessageType() == MessageType.TYPE_ALERT)
                    {
                        mMsgSenderNameView.setVisibility(View.GONE);
                        mReplyBtn.setEnabled(false);
                    }
                    else if (mBaseMessage.getMessageType() == MessageType.TYPE_FORM)
                    {
                        // 收到的FORM表单消息
                        String formSendUser = getResources().getString(R.string.messaging_sender_name_from) + " " + mBaseMessage.getSenderName();
                        mMsgSenderNameView.setText(formSendUser);
                        mMsgSenderNameView.setVisibility(View.VISIBLE);

                        if (Config.getInstance().getSettingModule().isEnableSmartFormApp())
                        {
                            mReplyBtn.setEnabled(true);
                            //设置继续回复
                            mReplyBtn.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v) {
                                    processReplyFormMessage();
                                }
                            });
                        }
                        else
                        {
                            mReplyBtn.setEnabled(false);
                        }
                    }
                    else
                    {
                        // 收到的TEXT文本消息
                        String sendUser = getResources().getString(R.string.messaging_sender_name_from) + " " + mBaseMessage.getSenderName();
                        mMsgSenderNameView.setText(sendUser);
                        mMsgSenderNameView.setVisibility(View.VISIBLE);
                        //设置回复按钮
                        mReplyBtn.setEnabled(true);
                        mReplyBtn.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(
                                View v)
                            {
                                startReplyTextMessageActivity();
                            }
                        });
                    }
                    break;
                case MessageBox.BOX_OUTBOX:
                    mMsgSenderNameView.setVisibility(View.GONE);
                    // A failed outbox message gets a send button that requeues it and closes the
                    // screen. Failed forms stay disabled unless the smart form app is enabled.
                    // Outbox messages that have not failed get a back button.
                    if (mBaseMessage.getSendStatus() == MessageSendStatus.STATUS_FAILED)
                    {
                        //设置重传按钮
                        mReplyBtn.setText(R.string.btn_send);
                        //表单重传
                        if (mBaseMessage.getMessageType() == MessageType.TYPE_FORM &&
                                !Config.getInstance().getSettingModule().isEnableSmartFormApp())
                        {
                            mReplyBtn.setEnabled(false);
                        }
                        else
                        {
                            //设置重传事件
                            mReplyBtn.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(
                                    View v)
                                {
                                    resendMessage(mBaseMessage);
                                    finish();
                                }
                            });
                        }
                    }
                    else
                    {
                        //设置reply按钮
                        mReplyBtn.setText(R.string.btn_back);
                        mReplyBtn.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(
                                View v)
                            {
                                finish();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }


            if (mBaseMessage.getMessageType() == MessageType.TYPE_FORM)
            {
                // Form messages hide the text view and the read-aloud button and show the field
                // layout with its page bar.
                mScrollView.setBackgroundResource(R.color.COMMON_FORM_MESSAGE_COLOR_DARK);
                mMainLayout.setVisibility(View.VISIBLE);
                mPageLayout.setVisibility(View.VISIBLE);
                mMsgContentView.setVisibility(View.GONE);
                mReadBtn.setVisibility(View.GONE);

                MessageDatabaseHelper databaseHelper = MessageDatabaseHelper.getInstance();
                mFormMessage = (IFormMessage) mBaseMessage;
                IFormTemplate mFormTemplate = mFormMessage.getFormTemplate();
                IFormTemplate checkTemplate = null;
                // The template is reloaded from the database by id, parsed, has its body cleared
                // and is attached to the message, and the version label is shown. If it is not
                // stored, the message keeps its own template and the version label keeps its
                // previous visibility.
                if (mFormTemplate != null)
                {
                    checkTemplate = databaseHelper.getFormTemplate(mFormTemplate.getFormTemplateId(), LoginApplication.getInstance().getDriverId());
                }
                if (checkTemplate != null)
                {
                    FormTemplateParser.parseFormTemplate(checkTemplate); // 已经入库了，需要跟新模板
                    checkTemplate.setTemplateBody(null);
                    mFormMessage.setFormTemplate(checkTemplate);

                    // 显示模板号
                    mMsgFormTemplateNumber.setVisibility(View.VISIBLE);
                    IFormTemplate formTemplate = ((IFormMessage) mBaseMessage).getFormTemplate();
                    String numberTextBulk = String.format("%1$s %2$s", getString(R.string.messaging_form_template_version),
                            formTemplate != null ? formTemplate.getFormVersion() : "");
                    mMsgFormTemplateNumber.setText(numberTextBulk);
                }
                // 更新表单信息，主要是用于更新表单隐藏字段的内容
                databaseHelper.getFormMessageData(mFormMessage);

                // The form is built from whichever template is attached to the message at this
                // point.
                displayFormMessage();
            }
            else
            {
                mScrollView.setBackgroundResource(0);
                mMainLayout.setVisibility(View.GONE);
                mPageLayout.setVisibility(View.GONE);
                mReadBtn.setVisibility(View.VISIBLE);

                mMsgContentView.setVisibility(View.VISIBLE);
                mMsgContentView.setText(mBaseMessage.getMessageBody());
            }



        }
        else
        {
            // With no message, the labels are cleared. Because mBaseMessage is null in this
            // branch, the text layout is shown with empty content.
            mMsgPriorityView.setText("");
            TextViewCompat.setTextAppearance(mMsgPriorityView, R.style.Dorderix_Messaging_TextAppearance_MediumPriority);
            mMsgReceivedTimeView.setText("");

            if (mBaseMessage != null && mBaseMessage.getMessageType() == MessageType.TYPE_FORM)
            {
                mScrollView.setBackgroundResource(R.color.COMMON_FORM_MESSAGE_COLOR_DARK);
                mMainLayout.setVisibility(View.VISIBLE);
                mPageLayout.setVisibility(View.VISIBLE);
                mMsgContentView.setVisibility(View.GONE);
                mReadBtn.setVisibility(View.GONE);
                mFormMessage = new FormMessage();
                displayFormMessage();
            }
            else
            {
                mScrollView.setBackgroundResource(0);
                mMainLayout.setVisibility(View.GONE);
                mPageLayout.setVisibility(View.GONE);
                mReadBtn.setVisibility(View.VISIBLE);
                mMsgContentView.setVisibility(View.VISIBLE);
                mMsgContentView.setText("");
            }
        }
    }

    @Override
    protected void processConfirmDialogClickOk()
    {
        // When the base class reports OK on its confirm dialog, the missing reply templates are
        // fetched. No, below, continues with the reply templates that are already stored.
        super.processConfirmDialogClickOk();
        syncFormTemplates();
    }

    @Override
    protected void processConfirmDialogClickNo()
    {
        super.processConfirmDialogClickNo();
        startReplyTemplate();
    }

    private void startReplyTemplate()
    {
        // Keeps only the reply forms that have a manual template stored for this driver. One match
        // opens the editor, several open the chooser, and none does nothing.
        if (mBaseMessage instanceof IFormMessage)
        {
            IFormTemplate formTemplate = ((IFormMessage) mBaseMessage).getFormTemplate();
            if (formTemplate != null && (formTemplate.getReplyForms() != null && formTemplate.getReplyForms().size() > 0))
            {
                List<String> formList = formTemplate.getReplyForms();
                List<String> matchFormList = new ArrayList<>();
                for (String formNumber : formList)
                {
                    if (MessageDatabaseHelper.getInstance().getManualFormTemplateHeaderInfoByFormNumber(formNumber,
                            LoginApplication.getInstance().getDriverId()) != null)
                    {
                        matchFormList.add(formNumber);
                    }
                }
                if (matchFormList.size() == 1) // 找到了回复的模板
                {
                    IFormTemplate checkTemplate = MessageDatabaseHelper.getInstance().getManualFormTemplateHeaderInfoByFormNumber(matchFormList.get(0),
                            LoginApplication.getInstance().getDriverId());
                    // The manual template is read again to get its id; the filter above showed it
                    // exists.
                    startReplyOneTemplateActivity(checkTemplate.getFormTemplateId());
                }
                else if (matchFormList.size() > 1) // 多张表单
                {
                    startReplyTemplateListActivity(matchFormList);
                }
            }
        }
    }

    private void startReplyTemplateListActivity(List<String> formList)
    {
        // Copies the list into an array because the chooser receives the form numbers as a String
        // array extra.
        int formSize = formList.size();
        String[] realFormList = new String[formSize];
        for (int index = 0; index < formList.size(); index ++)
        {
            realFormList[index] = formList.get(index);
        }
        startReplyTemplateListActivity(realFormList);
    }

    private void startReplyTemplateListActivity(String[] formList)
    {
        // The chooser gets the replied-to message id and the allowed form numbers.
        Intent startIntent = new Intent(this, FormReplyTemplateListActivity.class);
        startIntent.putExtra("com.dorderix.messaging.view.form.reply.id", mBaseMessage.getMessageId());
        startIntent.putExtra("com.dorderix.messaging.view.form.reply.form", formList);
        startActivity(startIntent);
    }

    private void startReplyOneTemplateActivity(long formTemplateId)
    {
        // The editor gets the template id, the reply queue command and the id of the message being
        // answered.
        Intent createFormMessageIntent = new Intent(MessagingViewActivity.this, FormMessageEditActivity.class);
        createFormMessageIntent.putExtra("TEMP_FORM_KEY", formTemplateId);
        createFormMessageIntent.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_REPLY);
        createFormMessageIntent.putExtra("com.dorderix.messaging.view.form.reply.message.id", mBaseMessage.getMessageId());
        startActivity(createFormMessageIntent);
    }

    // 开始回复文本信息
    private void startReplyTextMessageActivity()
    {
        // Text replies carry the reply command and the original message id so the send screen can
        // link the answer.
        Intent replyTextMessageIntent = new Intent(MessagingViewActivity.this, MessagingSendTextActivity.class);
        replyTextMessageIntent.putExtra("com.dorderix.messaging.view.queue.command", QueueCommand.COMMAND_REPLY);
        replyTextMessageIntent.putExtra("com.dorderix.messaging.view.reply.message.id", mBaseMessage.getMessageId());
        startActivity(replyTextMessageIntent);
    }

    private String appendFormNumbers(List<String> formNumberList)
    {
        // Joins the numbers with ", ", for example [A, B, C] becomes "A, B, C"; an empty list
        // gives an empty string.
        StringBuilder result = new StringBuilder();
        for (String formNumber : formNumberList)
        {
            if (result.length() != 0)
            {
                result.append(", ");
            }
            result.append(formNumber);
        }
        return result.toString();
    }

    private void syncFormTemplate(long formTemplateId)
    {
        // Records the navigation flow before starting the worker, so the confirm result is read as
        // a next/previous switch. The single handle names the template by id, and the result goes
        // to mSyncTemplateFeedBack.
        mSyncFormTemplateType = SYNC_FORM_TEMPLATE_TYPE_PRE_NEXT_FORM_MESSAGE;
        List<IFormTemplateHandle> formTemplateHandleList = new ArrayList<>();
        FormTemplateHandle formTemplateHandle = new FormTemplateHandle();
        formTemplateHandle.setSid(formTemplateId);
        formTemplateHandleList.add(formTemplateHandle);
        String driverId = LoginApplication.getInstance().getDriverId();
        (new SyncFormTemplateWorker(mSyncTemplateFeedBack, driverId, formTemplateHandleList)).execute();
        // The wait screen uses the id that mSyncTemplateFeedBack closes.
        showWaitScreen(getString(R.string.messaging_syn_form_template_wait_msg), SYNC_TEMPLATE_WAIT_SCREEN_VIEW_ID);
    }

    private void syncFormTemplates()
    {
        // Records the reply flow and builds one handle per missing form number. When the list is
        // null or empty, the worker gets an empty handle list. Results go to mFeedBack.
        mSyncFormTemplateType = SYNC_FORM_TEMPLATE_TYPE_REPLY_FORM_MESSAGE;
        List<IFormTemplateHandle> formTemplateHandleList = new ArrayList<>();
        if (mNotExistFormNumberList != null && mNotExistFormNumberList.size() > 0)
        {
            for (String notExistFormNumber : mNotExistFormNumberList)
            {
                FormTemplateHandle formTemplateHandle = new FormTemplateHandle();
                formTemplateHandle.setFormNumber(notExistFormNumber);
                formTemplateHandleList.add(formTemplateHandle);
            }
        }
        String driverId = LoginApplication.getInstance().getDriverId();
        (new SyncFormTemplateWorker(mFeedBack, driverId, formTemplateHandleList)).execute();
        showWaitScreen(getString(R.string.messaging_syn_form_template_wait_msg), WAIT_SCREEN_VIEW_ID);
    }

    // 重新发送消息操作
    private void resendMessage(IMessage message)
    {
        //根据是否为回复消息进行不同的重传
        String commandName = message.getReplyMessageID();
        // The status is set to sending and stored before queueing, so enabledDeleteBtn blocks
        // deletion of the resent message.
        message.setSendStatus(MessageSendStatus.STATUS_SENDING);

        ContentValues updateValues = new ContentValues();
        updateValues.put("MESSAGE_SEND_STATUS", message.getSendStatus());
        MessageDatabaseHelper databaseHelper = MessageDatabaseHelper.getInstance();
        databaseHelper.update(message.getMessageId(), updateValues);

        // A message with no reply id is sent as new; one with a reply id is queued as a reply.
        if (StringUtils.isEmpty(commandName))
        {
            MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_SEND);
        }
        else
        {
            MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_REPLY);
        }
    }

    // 设置控件并添加事件监听器
    private void initButtons()
    {
        // 前一页按钮
        mPreviousPageBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // 更新按钮状态
                if (mCurPage > mPageList.get(0))
                {
                    // Moves to the previous entry of mPageList, not the page number minus one.
                    // Example: with pages [1, 3, 4] and mCurPage 3, getPageIndex gives 1, so the
                    // new page is 1.
                    mCurPage = mPageList.get(getPageIndex(mCurPage) - 1);
                    enablePageButtons();
                    displayCurrentPageFields();
                }

            }
        });

        // 后一页按钮
        mNextPageBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // mMaxPage is the last entry of mPageList, so this test stops at the last visible
                // page. Example: with [1, 3, 4] and mCurPage 3, the next page is 4.
                if (mCurPage < mMaxPage)
                {
                    // 更新按钮状态
                    mCurPage = mPageList.get(getPageIndex(mCurPage) + 1);
                    enablePageButtons();
                    displayCurrentPageFields();
                }
            }
        });
        //左跳转按钮
        mNextBtn.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(
                View v)
            {
                //检查表单模板是否存在
                mSyncFormTemplateMessage = getNextMessage(mMessageList);
                if (checkFormMessageTemplate(mSyncFormTemplateMessage))
                {
                    mBaseMessage = mSyncFormTemplateMessage;
                    refreshChangeMessageView();
                }
            }
        });

        //消息删除按钮
        mDeleteBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(
                View v)
            {
                // Asks for confirmation; the answer reaches onActivityResult under
                // MESSAGE_CONFIRM_REQUEST_CODE.
                startConfirmActivityCannotGoBack(true, getString(R.string.messaging_confirm_delete_title),
                    null, false, getString(R.string.messaging_confirm_delete_message),
                    getString(R.string.btn_yes), getString(R.string.btn_no), MESSAGE_CONFIRM_REQUEST_CODE);
            }
        });

        //右跳转按钮
        mPreviousBtn.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(
                View v)
            {
                //检查表单模板是否存在
                mSyncFormTemplateMessage = getPreMessage(mMessageList);
                if (checkFormMessageTemplate(mSyncFormTemplateMessage))
                {
                    mBaseMessage = mSyncFormTemplateMessage;
                    refreshChangeMessageView();
                }
            }
        });

        mReadBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Any speech already running is stopped first. The body is then read in the app's
                // current locale, and an empty body is not spoken.
                stopTts();
                if (mBaseMessage != null)
                {
                    if (StringUtils.isEmpty(mBaseMessage.getMessageBody()))
                    {
                        return;
                    }
                    Locale locale = IgnitionApp.getContext().getResources().getConfiguration().locale;
                    TTSSounds.getInstance().speak(mBaseMessage.getMessageBody(), locale, "", 6);
                }
            }
        });
    }

    private void refreshChangeMessageView()
    {
        // Resetting to -1 makes initFormFields open the new message on its first visible page.
        mCurPage = -1;
        mMaxPage = 1;
        // Updates the navigation buttons and marks the newly shown message read.
        clickPreOrNextBtn(mMessageList);
        // 切换了消息，清空已下载的图片
        mDataMap.clear();
        // 清空界面上所以显示的view
        clear();
        //更新界面上的显示
        setData();
    }

    // Helper method
    private boolean checkFormMessageTemplate(IMessage message)
    {
        // Returns false only for a form message whose template is known but not stored. In that
        // case a sync starts and the caller must not switch. Non-form messages and forms without a
        // template return true.
        if (message.getMessageType() == MessageType.TYPE_FORM)
        {
            IFormTemplate formTemplate = ((FormMessage) message).getFormTemplate();
            IFormTemplate checkTemplate = null;
            if (formTemplate != null)
            {
                checkTemplate = MessageDatabaseHelper.getInstance().getFormTemplate(formTemplate.getFormTemplateId(), LoginApplication.getInstance().getDriverId());
            }
            // 如果检测模板没有，下载成功后弹框提示
            if (checkTemplate == null && formTemplate != null)
            {
                syncFormTemplate(formTemplate.getFormTemplateId());
                return false;
            }

        }
        return true;
    }

    // 获取当前弹出的信息的下一条消息信息
    private IMessage getNextMessage(List<IMessage> messages)
    {
        // Returns the message after the shown one, or the shown message itself when it is last.
        // Example: in a list of 3 with the message at index 2, nextIndex is 3, which is past the
        // end, so index 2 is returned.
        if (messages != null && messages.size() > 0)
        {
            int pos = -1;
            for (int i = 0; i < messages.size(); i++)
            {
                if (mBaseMessage.getMessageId().equals(messages.get(i).getMessageId()))
                {
                    pos = i;
                    // 下一条消息的下标
                    int nextIndex = i + 1;
                    if (nextIndex <= messages.size() - 1)
                    {
                        pos = nextIndex;
                    }
                    break;
                }
            }

            return messages.get(pos);
        }

        return null;
    }

    // 获取当前弹出的消息的上一条消息信息
    private IMessage getPreMessage(List<IMessage> messages)
    {
        // Mirror of getNextMessage: returns the message before the shown one, or the shown message
        // itself when it is first.
        if (messages != null && messages.size() > 0)
        {
            int pos = -1;
            for (int i = 0; i < messages.size(); i++)
            {
                if (mBaseMessage.getMessageId().equals(messages.get(i).getMessageId()))
                {
                    pos = i;
                    // 上一条消息的下标
                    int pertIndex = i - 1;
                    if (pertIndex >= 0)
                    {
                        pos = pertIndex;
                    }
                    break;
                }
            }
            return messages.get(pos);
        }
        return null;
    }

    // 停止tts发声音
    private void stopTts()
    {
        // Make sure that the TTS engine is stopped.
        if (TTSSounds.getInstance().isSpeaking())
        {
            TTSSounds.getInstance().stop();
        }
    }

    //消息详细信息界面页面(Page)的索引下标
    private int getPageIndex(
        int curPage)
    {
        // Returns the position of curPage in mPageList, or 0 when it is not there, so paging then
        // starts from the first visible page.
        for (int i = 0; i < mPageList.size(); i++)
        {
            if (curPage == mPageList.get(i))
            {
                return i;
            }
        }
        return 0;
    }

    //更新前后消息跳转按钮的状态
    private void clickPreOrNextBtn(List<IMessage> messageList)
    {
        // Finds the position in mMessageList but compares it with the size of the list passed in.
        // Previous is enabled only above index 0. Next is disabled at or past the last index.
        // Example: in a list of 4 with the message at index 3, previous is enabled and next is
        // disabled.
        if (messageList != null && messageList.size() > 0)
        {
            //获取当前消息在消息列表中的位置
            int pso = -1;
            for (int i = 0; i < mMessageList.size(); i++)
            {
                if (mBaseMessage.getMessageId().equals(mMessageList.get(i).getMessageId()))
                {
                    pso = i;
                    break;
                }
            }

            if (pso > 0)
            {
                mPreviousBtn.setEnabled(true);
            }
            else
            {
                mPreviousBtn.setEnabled(false);
            }
            if (pso >= messageList.size() - 1)
            {
                mNextBtn.setEnabled(false);
            }
            else
            {
                mNextBtn.setEnabled(true);
            }

            // Switching messages counts as reading the new one, and its delete state is
            // re-evaluated.
            acknowledgeRead();
            enabledDeleteBtn();
        }
    }

    /**
     * 正在发送的消息和需回复但未回复的消息禁止删除
     */
    private void enabledDeleteBtn()
    {
        // Deletion is blocked for outbox messages still being sent and for inbox messages that
        // need a reply and have not been answered. All other messages can be deleted.
        if (mBaseMessage != null && mBaseMessage.getMessageBox() == MessageBox.BOX_OUTBOX && mBaseMessage.getSendStatus() == MessageSendStatus.STATUS_SENDING)
        {
            mDeleteBtn.setEnabled(false);
        }
        else if (mBaseMessage != null && mBaseMessage.getMessageBox() == MessageBox.BOX_INBOX && (mBaseMessage.isNeedReplied() && !mBaseMessage.isReplied()))
        {
            mDeleteBtn.setEnabled(false);
        }
        else
        {
            mDeleteBtn.setEnabled(true);
        }
    }

    private void acknowledgeRead()
    {
        mMessagingApplication.readMessage(mBaseMessage);
    }

    /**
     * DFormMessage信息显示及回复界面实现
     */

    private void displayFormMessage()
    {
        // The auto-fill types must be known before initFormFields, because it rewrites field types
        // from them before it creates the views. Painting needs the views that initFormFields has
        // built.
        initAutoFillIn();
        // 初始化表单所有字段
        initFormFields();
        // 绘制表单界面内容
        paintFormFieldView();
    }

    /**
     * 初始化自动填充类型.
     */
    private void initAutoFillIn()
    {
        // The types found for the message shown before do not carry over to this one.
        mAutoFillInType.clear();
        // Reads the message this form replies to. For each AutomaticFillIn field that names source
        // forms and a source field, it records the source field's type, provided the replied-to
        // template's form number is one of the named forms.
        String messageId = mFormMessage.getReplyMessageID();
        String driverId = LoginApplication.getInstance().getDriverId();
        MessageDatabaseHelper mDatabaseHelper = MessageDatabaseHelper.getInstance();

        IFormMessage replyMessage = null;
        if (StringUtils.hasContent(messageId))
        {
            replyMessage = (IFormMessage)mDatabaseHelper.getMessageById(messageId);
        }
        // Makes sure the replied-to template is loaded from the database and parsed at most once,
        // for the first qualifying field.
        boolean isReplyTemplateNeeded = true;

        IFormTemplate replyFormTemplate = null;

        IFormTemplate formTemplate = mFormMessage.getFormTemplate();
        if (formTemplate != null)
        {
            List<IFormField> formFieldList = formTemplate.getFormFieldList();
            for (IFormField tempFormField : formFieldList)
            {
                if (tempFormField.getType().equals("AutomaticFillIn"))
                {
                    // 类型正确，查找回复模板
                    List<String> autoFillInFormNumberList = tempFormField.getAutoFillInFormNumbers();
                    if (!autoFillInFormNumberList.isEmpty() && StringUtils.hasContent(tempFormField.getAutoFillInFieldName()))
                    {
                        if (isReplyTemplateNeeded && replyMessage != null)
                        {
                            // Stays 0 when the replied-to message has no template, and that 0
                            // appears in the warning.
                            long tempFormTemplateId = 0;
                            // 加载参考表单
                            IFormTemplate tempFormTemplate = replyMessage.getFormTemplate();
                            if (tempFormTemplate != null)
                            {
                                tempFormTemplateId = tempFormTemplate.getFormTemplateId();
                                replyFormTemplate = mDatabaseHelper.getFormTemplate(tempFormTemplateId, driverId);
                            }
                            // Without the stored template, the method logs and returns. Any types
                            // recorded before this point are kept, and the remaining fields keep
                            // their own types.
                            if (replyFormTemplate == null)
                            {
                                Logger.get().w(LOG_TAG, String.format(Locale.US,
                                    "initAutoFillIn(): Form template with ID %1$d not found in database, can't populate automatic fields!",
                                    tempFormTemplateId));
                                return;
                            }

                            replyMessage.setFormTemplate(replyFormTemplate);
                            FormTemplateParser.parseFormTemplate(replyFormTemplate);
                            replyFormTemplate.setTemplateBody(null);
                            // 加载成功之后就无需再次加载参考表单了
                            isReplyTemplateNeeded = false;
                        }

                        // 当前表单存在参考表单字段,并且有类型
                        if (replyFormTemplate != null && autoFillInFormNumberList.contains(replyFormTemplate.getFormNumber()))
                        {
                            // The source field is looked up by name in the replied-to template. An
                            // unknown name adds no entry.
                            IFormField tempReferenceField = replyFormTemplate.getFormFieldByFieldName(tempFormField.getAutoFillInFieldName());

                            if (tempReferenceField != null)
                            {
                                mAutoFillInType.put(tempFormField.getName(), tempReferenceField.getType());
                            }
                        }
                    }
                }
            }
        }
    }

    // 绘制表单界面内容
    private void paintFormFieldView()
    {
        // 清空全部视图
        mMainLayout.removeAllViews();
        boolean hasPictureFieldBeLoading = false;
        // 绘制所有字段内容
        for (int index = 0; index < mDisplayingFormViews.size(); index ++)
        {
            // 填入数据
            AbsFieldView formFieldView = mDisplayingFormViews.get(index);
            // Each view is added in template order and gets a background chosen from its index
            // before it is painted.
            formFieldView.setCustomFieldBackground(index);
            mMainLayout.addView(formFieldView);
            formFieldView.paint();

            // 注册事件
            if (mFormMessage.getMessageBox() == MessageBox.BOX_INBOX)
            {
                // Only received forms get picture listeners and restored states. A tap on a
                // picture that still needs its original shows the loading state and starts a
                // download keyed by the field data, which is the file name.
                List<IBaseFormFieldView> formFieldViews = formFieldView.getAllFormFieldViews();
                for (final IBaseFormFieldView iBaseFormFieldView : formFieldViews)
                {
                    // 图片字段点击下载原图
                    if (iBaseFormFieldView instanceof FormPictureFieldView)
                    {
                        final FormPictureFieldView formPictureFieldView = (FormPictureFieldView) iBaseFormFieldView;
                        // 更新图片界面
                        if (formPictureFieldView.isNeedDownLoad())
                        {
                            formPictureFieldView.setImageListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // 更新界面
                                    formPictureFieldView.updatePictureByFileName(null, null, true);
                                    // 下载原图
                                    downLoadPicture(mFormMessage.getMessageId(), formPictureFieldView.getFormFieldData().getFieldData());
                                }
                            });
                        }
                        // 恢复下载失败状态
                        resumePictureDownLoadFailedState(formPictureFieldView);

                        // As in onResume, once one field asks for the timer, later picture fields
                        // are not passed to resumePictureLoadingState.
                        if (!hasPictureFieldBeLoading)
                        {
                            hasPictureFieldBeLoading = resumePictureLoadingState(formPictureFieldView);
                        }
                    }
                }
            }
        }

        // The restored names apply only to this first paint after recreation.
        mPictureLoadingFieldNameList.clear();
        mPictureDownLoadFieldNameList.clear();

        // Allows refresh to update views again now that they exist.
        mIsDestroy = false;
        if (hasPictureFieldBeLoading)
        {
            startTimer();
        }

        // 显示当前页的内容
        displayCurrentPageFields();
        enablePageButtons();
    }

    private void resumePictureDownLoadFailedState(FormPictureFieldView formPictureFieldView)
    {
        // A field saved as failed is taken out of the loading state, so it shows as not loading
        // instead of showing a spinner.
        for (int index = 0; index < mPictureDownLoadFieldNameList.size(); index ++)
        {
            String fieldNameBulk = mPictureDownLoadFieldNameList.get(index);
            if (formPictureFieldView.getFormField().getKeyWithNameAndContainer().equals(fieldNameBulk))
            {
                formPictureFieldView.updateLoading(false);
                break;
            }
        }
    }

    private boolean resumePictureLoadingState(FormPictureFieldView formPictureFieldView)
    {
        boolean isStartTimer = false;

        // The key is the field data, which holds the file name. notNullStr is used because
        // ConcurrentHashMap rejects null keys.
        String fieldNameBulk = formPictureFieldView.getFormFieldData().getFieldData();
        boolean hasPictureBeLoading = mDataMap.containsKey(StringUtils.notNullStr(fieldNameBulk));
        // With no cached result, a field that was loading at save time and still has no data shows
        // the spinner and asks for the timer.
        if (!hasPictureBeLoading)
        {
            for (int j = 0; j < mPictureLoadingFieldNameList.size(); j ++)
            {
                String fieldName = mPictureLoadingFieldNameList.get(j);
                if (formPictureFieldView.getFormField().getKeyWithNameAndContainer().equals(fieldName))
                {
                    // 判断当前图片字段，如果有数据则不显示加载框，否则显示正在加载
                    if (formPictureFieldView.getFieldValidateData() == null)
                    {
                        formPictureFieldView.updateLoading(true);
                        isStartTimer = true;
                    }
                    break;
                }
            }
        }
        else
        {
            //进行刷新
            if (formPictureFieldView.getFieldValidateData() == null)
            {
                IImage iImage = mDataMap.get(fieldNameBulk);
                if (iImage != null)
                {
                    formPictureFieldView.updatePictureByFileName(iImage.getLocalFileName(), iImage.getCheckSum(), false);
                }
            }
            mDataMap.remove(StringUtils.notNullStr(fieldNameBulk));
        }

        // A download thread still running for this message and file also puts the field into the
        // loading state. The isLoading check avoids setting a loading field again.
        if (!formPictureFieldView.isLoading() && hasThreadRunning(mFormMessage.getMessageId(), fieldNameBulk))
        {
            formPictureFieldView.updateLoading(true);
            isStartTimer = true;
        }

        // True means a result is still expected, so the caller should start the refresh timer.
        return isStartTimer;
    }

    /**
     * 初始化所有的字段
     */
    private void initFormFields()
    {
        // 清空旧数据
        mDisplayingFormViews.clear();
        // Clears the views and page data of the previous message before rebuilding.
        mFormFieldViewList.clear();

        mPageList.clear();

        if (mFormMessage != null && mFormMessage.getFormTemplate() != null)
        {
            // The template is sorted before fields are read, because the page list below relies on
            // page ids arriving in ascending order.
            mFormMessage.getFormTemplate().sort();

            // 更新自动填充字段的类型
            List<IFormField> formFieldList = mFormMessage.getFormTemplate().getFormFieldList();
            for (IFormField tempFormField : formFieldList)
            {
                if (mAutoFillInType.containsKey(tempFormField.getName()))
                {
                    tempFormField.setType(mAutoFillInType.get(tempFormField.getName()));
                }
            }

            List<IFieldBase> allFields = mFormMessage.getFormTemplate().getAllFields();

            IndexHolder indexHolder = new IndexHolder();

            // 加载模板中所有字段到当前界面用于绘制
            for (IFieldBase iFieldBase : allFields)
            {
                // All fields share one IndexHolder while their views are created by the factory.
                AbsFieldView currentFieldView = FormFieldViewFactory.getBaseFieldLabelView(this, iFieldBase, mFormMessage, indexHolder);

                mDisplayingFormViews.add(currentFieldView);

                mFormFieldViewList.addAll(currentFieldView.getAllFormFieldViews());
                // 加载页码信息
                mMaxPage = Math.max(mMaxPage, iFieldBase.getPageId());
                if (!iFieldBase.isHidden())
                {
                    if (mPageList.isEmpty())
                    {
                        mPageList.add(iFieldBase.getPageId());
                    }
                    else if (mPageList.get(mPageList.size() - 1) < iFieldBase.getPageId())
                    {
                        mPageList.add(iFieldBase.getPageId());
                    }
                }
            }


            if (mPageList.isEmpty())
            {
                // 没有查询到一个可现实的页面
                mPageList.add(DEFAULT_PAGE_ID);
            }

            // 最后一个可显示的页码为最大页码，第一个可显示的页码为默认当前页
            mMaxPage = mPageList.get(mPageList.size() - 1);
            // A page restored from saved state, or already chosen, is kept; only -1 is replaced by
            // the first visible page.
            if (mCurPage == -1)
            {
                mCurPage = mPageList.get(0);
            }
        }
    }


    /**
     * 无回复模板的情况下，直接跳入文本，有多个回复时进入模板选择界面
     */
    private void processReplyFormMessage()
    {
        // A message whose template has no reply forms falls back to a text reply. With one reply
        // form: if it is missing, sync it; if it is stored as manual, open the editor; otherwise,
        // reply with text. With several forms, any missing one triggers a sync of all missing
        // forms before anything opens.
        IFormTemplate formTemplate = ((IFormMessage)mBaseMessage).getFormTemplate();
        if (formTemplate != null && (formTemplate.getReplyForms()!= null && formTemplate.getReplyForms().size() > 0))
        {
            List<String> formList = formTemplate.getReplyForms();
            int replyFormCount = formList.size();
            MessageDatabaseHelper databaseHelper = MessageDatabaseHelper.getInstance();
            String driverId = LoginApplication.getInstance().getDriverId();
            if (replyFormCount == 1)
            {
                // 需要回复的模板只有一个
                mNotExistFormNumberList.clear();
                String formKey = formList.get(0);
                if (!databaseHelper.isFormTemplateExist(formKey, driverId))
                {
                    mNotExistFormNumberList.add(formKey);
                    syncFormTemplates();
                }
                else
                {
                    IFormTemplate checkTemplate = databaseHelper.getManualFormTemplateHeaderInfoByFormNumber(formKey, driverId);
                    if (checkTemplate != null)
                    {
                        // 模板回复
                        startReplyOneTemplateActivity(checkTemplate.getFormTemplateId());
                    }
                    else
                    {
                        // 文本回复
                        startReplyTextMessageActivity();
                    }
                }
            }
            else
            {
                // Missing forms are collected first. Stored forms are kept only if they have a
                // manual template.
                mNotExistFormNumberList.clear();
                List<String> matchFormNumberList = new ArrayList<>();
                for (String formNumber : formList)
                {
                    if (!databaseHelper.isFormTemplateExist(formNumber, driverId))
                    {
                        mNotExistFormNumberList.add(formNumber);
                    }
                    else if (databaseHelper.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId) != null)
                    {
                        matchFormNumberList.add(formNumber);
                    }
                }
                if (!mNotExistFormNumberList.isEmpty())
                {
                    syncFormTemplates();
                }
                else
                {
                    // 存在多个，去回复模板选择界面
                    if (!matchFormNumberList.isEmpty())
                    {
                        // One manual match opens the editor directly, several open the chooser,
                        // and none falls back to a text reply.
                        if (matchFormNumberList.size() == 1)
                        {
                            startReplyOneTemplateActivity(databaseHelper.getManualFormTemplateHeaderInfoByFormNumber(matchFormNumberList.get(0), driverId).getFormTemplateId());
                        }
                        else
                        {
                            startReplyTemplateListActivity(matchFormNumberList);
                        }
                    }
                    else
                    {
                        // 启动文本回复
                        startReplyTextMessageActivity();
                    }
                }

            }
        }
        else
        {
            // 无需回复，启动文本回复
            startReplyTextMessageActivity();
        }
    }


    /**
     * 页码状态更新
     */
    private void enablePageButtons()
    {
        // The title uses the label of the top-level field at index mCurPage − 1 together with
        // mCurPage and mMaxPage. Example: mCurPage 2 shows the second field's label and "2" out of
        // mMaxPage. If there are fewer fields than the page number, the title is blank.
        if (mCurPage > 0 && mDisplayingFormViews.size() >= mCurPage)
        {
            String pageTitle = getString(R.string.messaging_smart_form_page_title, mDisplayingFormViews.get(mCurPage - 1).getField().getLabel(), mCurPage, mMaxPage);
            mPageView.setText(pageTitle);
        }
        else
        {
            mPageView.setText("");
        }

        // With a single visible page both buttons are disabled. On the first page only next works,
        // on the last page only previous works, and in between both work.
        if (mMaxPage == mPageList.get(0))
        {
            mPreviousPageBtn.setEnabled(false);
            mNextPageBtn.setEnabled(false);
        }
        else if (mCurPage == mPageList.get(0) && mMaxPage > mPageList.get(0))
        {
            mPreviousPageBtn.setEnabled(false);
            mNextPageBtn.setEnabled(true);
        }
        else if (mCurPage == mMaxPage)
        {
            mPreviousPageBtn.setEnabled(true);
            mNextPageBtn.setEnabled(false);
        }
        else
        {
            // 中布按钮状态
            mPreviousPageBtn.setEnabled(true);
            mNextPageBtn.setEnabled(true);
        }
    }

    /**
     * 根据当前页码显示当前页码对应的字段
     */
    private void displayCurrentPageFields()
    {
        // A field is visible only when it is on the current page and not hidden; all other fields
        // are gone from the layout.
        for (AbsFieldView tempFormFieldView : mDisplayingFormViews)
        {
            IFieldBase tempFormField = tempFormFieldView.getField();

            if (tempFormField.getPageId() == mCurPage)
            {
                // 更新显隐状态
                if (tempFormField.isHidden())
                {
                    tempFormFieldView.setVisibility(View.GONE);
                }
                else
                {
                    tempFormFieldView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // 隐藏
                tempFormFieldView.setVisibility(View.GONE);
            }
        }
    }

    // 清空控件
    private void clear()
    {
        // 图片控件的特殊处理
        for (IBaseFormFieldView iBaseFormFieldView : mFormFieldViewList)
        {
            // Picture views get their own clear call before the lists are emptied. The layout
            // check covers a screen whose views were never found.
            AbsFieldView fieldView = (AbsFieldView) iBaseFormFieldView;
            if (fieldView instanceof FormPictureFieldView)
            {
                FormPictureFieldView pictureFieldView = (FormPictureFieldView) fieldView;
                pictureFieldView.clear();
            }
        }

        mFormFieldViewList.clear();
        mDisplayingFormViews.clear();
        if (mMainLayout != null)
        {
            mMainLayout.removeAllViews();
        }
    }

    private void downLoadPicture(String messageId, String fileName)
    {
        // The timer starts before the thread so its result is picked up. The thread is recorded
        // before start so hasThreadRunning sees it at once.
        startTimer();
        FormPictureDownLoadThread pictureDownLoadThread = new FormPictureDownLoadThread(messageId, fileName);
        addThread(pictureDownLoadThread);
        pictureDownLoadThread.start();
    }

    private void addThread(FormPictureDownLoadThread fileName)
    {
        if (mPictureDownLoadThreadList != null)
        {
            mPictureDownLoadThreadList.add(fileName);
        }
    }

    private void deleteThread(FormPictureDownLoadThread fileName)
    {
        if (mPictureDownLoadThreadList != null)
        {
            mPictureDownLoadThreadList.remove(fileName);
        }
    }

    private boolean hasThreadRunning(String messageId, String fileName)
    {
        // An empty file name never matches. A thread matches only when both its message id and its
        // file name are equal.
        if (StringUtils.isEmpty(fileName))
        {
            return false;
        }
        if (mPictureDownLoadThreadList != null && !mPictureDownLoadThreadList.isEmpty())
        {
            for (FormPictureDownLoadThread pictureDownLoadThread : mPictureDownLoadThreadList)
            {
                if (messageId.equals(pictureDownLoadThread.getMessageId()) && fileName.equals(pictureDownLoadThread.getFileName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 表单图片刷新定时器
     */
    class RefreshTimerTask extends TimerTask
    {
        public void run()
        {
            if (mDataMap != null && !mDataMap.isEmpty())
            {
                //利用handle更新UI
                Message message = Message.obtain();
                message.what = FORM_MESSAGE_VIEW_REFRESH;
                mHandler.sendMessage(message);
            }
        }

    }

    /**
     * 开启计时任务
     * <P>
     * 每隔两秒刷一次界面
     */
    private void startTimer()
    {
        // The first run is after two seconds, then every two seconds. If a timer already exists,
        // no second one is created.
        if (mRefreshTimer == null)
        {
            TimerTask refreshTimerTask = new RefreshTimerTask();
            mRefreshTimer = new Timer();
            mRefreshTimer.schedule(refreshTimerTask, REFRESH_TIME, REFRESH_TIME);
        }
    }

    /**
     * 停止计时任务
     */
    private void stopTimer(){
        // A cancelled Timer cannot schedule new tasks, so the reference is cleared and startTimer
        // builds a new one.
        if(mRefreshTimer != null){
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * 定时器更新UI
     * <P>
     * 将已下载的图片显示到对应的图片字段
     */
    private void refresh(){
        // Handles each cached result in turn. A destroyed screen stops the loop. No views at all
        // clears the map. Results for other messages are dropped. A result for a shown field
        // updates every field whose data equals the file name and is then removed. Results with no
        // matching field stay for a later run.
        if(mDataMap != null && !mDataMap.isEmpty()){
            // Removing keys while iterating is allowed because ConcurrentHashMap iterators
            // tolerate concurrent changes.
            for(String fileName : mDataMap.keySet()){
                IImage image = mDataMap.get(fileName);
                // 当前页面被销毁，直接返回
                if (mIsDestroy)
                {
                    return;
                }

                // 当没有需要显示的图片时
                if (mDisplayingFormViews.isEmpty())
                {
                    mDataMap.clear();
                    return;
                }

                if (image == null)
                {
                    continue;
                }

                if (!mBaseMessage.getMessageId().equals(image.getMessageId()))
                {
                    mDataMap.remove(fileName);
                    continue;
                }

                //刷新当前可显示的图片字段
                for (IBaseFormFieldView baseFormFieldView : mFormFieldViewList)
                {
                    if (fileName.equals(baseFormFieldView.getFormFieldData().getFieldData()))
                    {
                        if (baseFormFieldView instanceof FormPictureFieldView)
                        {
                            // A result without a local file name updates the picture with no file.
                            if (StringUtils.isEmpty(image.getLocalFileName()))
                            {
                                ((FormPictureFieldView) baseFormFieldView).updatePictureByFileName(null, null, false);
                            }
                            else
                            {
                                ((FormPictureFieldView) baseFormFieldView).updatePictureByFileName(image.getLocalFileName(), image.getCheckSum(), false);
                            }
                        }

                        mDataMap.remove(fileName);
                    }
                }
            }
        }
    }

    private void putDataMap(String fileName, IImage image)
    {
        // If the map was set to null when the activity finished, the downloaded result is dropped.
        if (mDataMap != null)
        {
            mDataMap.put(fileName, image);
        }
    }

    /**
     * 自定义线程下载图片
     */
    class FormPictureDownLoadThread extends Thread
    {
        /**
         * File name and message id identify the download; hasThreadRunning compares both.
         */
        private String mFileName;
        private String mMessageId;

        FormPictureDownLoadThread(String messageId, String fileName)
        {
            this.mMessageId = messageId;
            this.mFileName = fileName;
        }

        /**
         * Downloads one picture by blocking on this thread. The first returned image is cached
         * with its pixel data cleared, so only its name, checksum and message id stay in memory.
         * When nothing comes back, an Image is cached whose local file name is the requested name.
         * Either way the thread then removes itself from the running list.
         */
        public void run()
        {
            // 下载原图
            List<IFormMessagePictureHandle> formMessagePictureHandles = new ArrayList<>();
            FormMessagePictureHandle formMessagePictureHandle = new FormMessagePictureHandle();
            formMessagePictureHandle.setFileName(mFileName);
            formMessagePictureHandle.setMessageId(mMessageId);
            formMessagePictureHandles.add(formMessagePictureHandle);
            List<IImage> images = mMessagingApplication.downLoadPictures(formMessagePictureHandles);
            if (images != null && !images.isEmpty())
            {
                IImage image = images.get(0);
                // The bytes are not needed once the local file exists, and clearing them keeps the
                // static cache small.
                image.setImageData(null); // 置空图片数据
                image.setMessageId(mMessageId);
                putDataMap(mFileName, image);
            }
            else
            {
                // 下载失败的情况
                Image image = new Image();
                image.setFieldName("");
                image.setLocalFileName(mFileName);
                image.setMessageId(mMessageId);
                putDataMap(mFileName, image);
            }
            // 删除自己节点
            deleteThread(this);
        }

        /**
         * Read by hasThreadRunning to match a running download to a picture field.
         */
        public String getMessageId()
        {
            return mMessageId;
        }

        public String getFileName()
        {
            return mFileName;
        }

    }
}
