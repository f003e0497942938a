/*
 * Shows one scheduled stop's form message and lets the driver begin, complete, cancel, map or
 * reply to that stop. onCreate takes the message id from the intent and loads the stop and its
 * full form template. It then builds one view per template field, groups the views into pages and
 * sets up the action buttons, and onResume refreshes the stop status and re-applies the button
 * rules. Each action reads the stop status again, then either acts at once or opens a confirm
 * screen whose result comes back through onActivityResult under a request code. Picture fields
 * download in background threads into a shared static map, which a two-second timer polls so that
 * results are applied on the main thread.
 */
package com.pelrarel.ignition.application.schedule.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.http.collector.IFormMessagePictureHandle;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.util.IndexHolder;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IFormPictureFieldView;
import com.dorderix.navigator.contract.INavigatorProvider;
import com.dorderix.navigator.contract.NavigationInformation;
import com.dorderix.navigator.contract.NavigatorAction;
import com.dorderix.navigator.contract.NavigatorResultCodes;
import com.dorderix.navigator.contract.entities.Address;
import com.dorderix.navigator.contract.entities.Coordinate;
import com.dorderix.navigator.contract.entities.Destination;
import com.dorderix.navigator.contract.entities.ServiceLocation;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.ScheduleStopManager;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.view.TripMapDetailActivity;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.MessagingModule;
import com.pelrarel.ignition.http.collector.FormMessagePictureHandle;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the view for the schedule detail contract; startScheduledStopManually is the
 * contract's way in to the begin flow.
 */
public class ScheduleDetailActivity extends TitleBarActivity implements IScheduleDetailActivityContract.View
{
    /**
     * View ID for wait screen, since that this activity can only have one wait screen, so can use fixed viewID
     * to simply design
     */
    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    // request code for calling other activities
    private static final int MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE = 1;
    private static final int MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE = 2;
    private static final int SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE = 3;
    /**
     * Codes 4 to 9 come back from the stop action confirm screens. Alerts that need no follow-up
     * pass 0, which falls to the default branch of onActivityResult and is ignored.
     */
    private static final int SCHEDULE_REPLY_STOP_ALREADY_COMPLETE_REQUEST_CODE = 4;
    private static final int SCHEDULE_MANUAL_COMPLETE_STOP_REQUEST_CODE = 5;
    private static final int SCHEDULE_MANUAL_BEGIN_STOP_REQUEST_CODE = 6;
    private static final int SCHEDULE_REPLY_STOP_ALREADY_START = 7;
    private static final int SCHEDULE_MANUAL_COMPLETE_STOP_REQUIRE_REPLY = 8;
    private static final int SCHEDULE_MANUAL_CANCEL_STOP_REQUEST_CODE = 9;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to rebuild paging and
     * picture state after the activity is recreated.
     */
    private static final String FORM_MESSAGE_CURRENT_PAGE_ID =
        "com.pelrarel.ignition.application.schedule.view.form.message.current.page.id";
    private static final String FORM_PICTURE_LOADING_FIELD_NAME_LIST =
        "com.pelrarel.ignition.application.schedule.view.form.picture.loading.field.name.list";
    private static final String FORM_PICTURE_DOWN_LOAD_FIELD_NAME_LIST =
        "com.pelrarel.ignition.application.schedule.view.form.picture.down.load.field.name.list";
    private static final String FORM_NOT_EXIST_FORM_NUMBER_LIST =
        "com.pelrarel.ignition.application.schedule.view.form.not.exist.formNumber.list";

    /**
     * Only message code the handler reacts to; the refresh timer task sends it.
     */
    private static final int FORM_MESSAGE_VIEW_REFRESH = 1;
    /**
     * Given in seconds; startTimer multiplies by 1000 for both the first delay and the period.
     */
    private static final int REFRESH_TIME = 2;// refresh every 2 seconds

    private TripApplication mScheduleApplication;

    /**
     * -1 means no page chosen yet; initFormFields then picks the first visible page. A value
     * restored from the bundle is kept instead.
     */
    private int mCurPage = -1;
    /**
     * After initFormFields this is the last entry of mPageList, the highest visible page id.
     */
    private int mMaxPage = 1;
    /**
     * refresh() returns at once while this is true. onCreate and onSaveInstanceState set it;
     * paintFormFieldView and onResume clear it. Image updates are therefore only applied while the
     * views are painted and the activity is resumed.
     */
    private boolean mIsDestroy = false;
    /**
     * Loaded in initView. Most methods below use it without a null check, so initView must run
     * before any of them.
     */
    private IScheduleStop mStopMessage;

    private TextView mSenderNameView;
    private TextView mFormInfoView;
    private TextView mReceivedTimeView;
    private TextView mPageView;
    private LinearLayout mBodyContainerLayout;
    private LinearLayout mPageLayout;

    private Button mRightButton;
    private Button mLeftButton;
    private Button mMidButton;
    private Button mTopButton;
    private Button mCancelBtn;
    private Button mBeginBtn;
    private Button mCompleteBtn;
    private Button mActivitiesBtn;

    private Button mNextPageBtn;
    private Button mPreviousPageBtn;

    /**
     * Flat list of every inner form field view collected from all top-level field views. The
     * picture restore, save and refresh logic iterates over it.
     */
    private final List<IBaseFormFieldView> mFormFieldViewList = new ArrayList<IBaseFormFieldView>();
    /**
     * One top-level view per template field, in the order of the sorted template. Its index is
     * also used by enablePageButtons to pick the page title.
     */
    private final List<AbsFieldView> mDisplayingFieldViews = new ArrayList<AbsFieldView>();
    /**
     * Reply form numbers whose templates are not stored on the device. replyScheduleMessage fills
     * it, syncFormTemplates requests those templates and the feedback sink sorts the results.
     */
    private List<String> mNotExistFormNumberList = new ArrayList<String>();

    private String mMessageId;
    /**
     * Computed once in initView. It decides whether initButtonStatus gives a slot to the
     * activities button.
     */
    private boolean mHasManualReplyForms;
    private boolean mAllowMapping;
    /**
     * Read from the messaging module config. It controls both the visibility of the cancel button
     * and whether enableCancelBtn does anything.
     */
    private boolean mAllowStopCancellation;

    private final ScheduleStopManager mScheduleStopManager = ScheduleStopManager.getInstance();

    /**
     * Page ids of visible fields in ascending order, with no repeats. The previous and next
     * buttons step through this list by index, so page ids with no visible field are skipped.
     */
    private final List<Integer> mPageList = new ArrayList<Integer>();

    /**
     * Field keys of pictures still loading or failed at save time. They are restored from the
     * bundle, applied once while painting, then cleared.
     */
    private List<String> mPictureLoadingFieldNameList = new ArrayList<String>();
    private List<String> mPictureDownLoadFieldNameList = new ArrayList<String>();
    /**
     * Static so it outlives any one activity instance and receives results from download threads,
     * which is why it is a ConcurrentHashMap. Keys are picture file names. finish() sets it to
     * null and the next onCreate creates a new one.
     */
    private static Map<String, IImage> mDataMap;
    /**
     * Static list of running downloads. A recreated activity can still see threads started by the
     * previous instance through hasThreadRunning and show those pictures as loading.
     */
    private static List<FormPictureDownLoadThread> mPictureDownLoadThreadList = new ArrayList<FormPictureDownLoadThread>();

    /**
     * Intent extra holding the selected stop's message id, read in onCreate. DEFAULT_PAGE_ID is
     * the single page used when no field is visible.
     */
    public static final String STOP_LIST_SELECTED_MESSAGE_ID = "com.pelrarel.ignition.application.schedule.view.ScheduleStopDetailActivity.STOP_LIST_SELECTED_MESSAGE_ID";    private static final int DEFAULT_PAGE_ID = 1;
    /**
     * Null while no refresh timer runs. startTimer only creates a timer when this is null, so
     * there is never more than one.
     */
    private Timer mRefreshTimer;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Messages with any other code are ignored.
            if((msg != null) && (msg.what == FORM_MESSAGE_VIEW_REFRESH))
            {
                refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule_stop_detail);

        initTitleBar(true, getString(R.string.schedule_stop_detail_title), null);

        // Keeps refresh() inactive until setData reaches paintFormFieldView, which clears the flag
        // after the views exist.
        mIsDestroy = true;

        // The static map survives across instances and is only null after finish(); an existing
        // map keeps downloads that are still pending.
        if(mDataMap == null)
        {
            mDataMap = new ConcurrentHashMap<String, IImage>();
        }

        if(mPictureDownLoadThreadList == null)
        {
            mPictureDownLoadThreadList = new ArrayList<FormPictureDownLoadThread>();
        }

        // The page restored here survives initFormFields because that method only resets mCurPage
        // when it is -1. The picture lists feed resumePictureLoadingState and
        // resumePictureDownLoadFailedState during painting.
        if(savedInstanceState != null)
        {
            mCurPage = savedInstanceState.getInt(FORM_MESSAGE_CURRENT_PAGE_ID);
            mPictureLoadingFieldNameList =
                savedInstanceState.getStringArrayList(FORM_PICTURE_LOADING_FIELD_NAME_LIST);
            mPictureDownLoadFieldNameList =
                savedInstanceState.getStringArrayList(FORM_PICTURE_DOWN_LOAD_FIELD_NAME_LIST);
            mNotExistFormNumberList =
                savedInstanceState.getStringArrayList(FORM_NOT_EXIST_FORM_NUMBER_LIST);
        }

        mScheduleApplication = TripApplication.getInstance();

        // Must be read before initView, which looks up the stop by this id.
        mMessageId = getIntent().getStringExtra(STOP_LIST_SELECTED_MESSAGE_ID);

        // Order matters: initView loads the stop and full template, setData builds and paints the
        // field views and fills mPageList, and initButtons adds page listeners that read
        // mPageList.
        initView();
        setData();
        initButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stops refresh() from updating views once the state is saved.
        mIsDestroy = true;
        if(outState != null)
        {
            outState.putInt(FORM_MESSAGE_CURRENT_PAGE_ID, mCurPage);

            // Rebuilt from the live picture views, so only fields still loading or failed are
            // saved; each is keyed by getKeyWithNameAndContainer.
            mPictureLoadingFieldNameList.clear();
            mPictureDownLoadFieldNameList.clear();
            for(IBaseFormFieldView fieldView : mFormFieldViewList)
            {
                if(fieldView.getFormFieldViewType() == IBaseFormFieldView.FormFieldViewType.FormPictureFieldView)
                {
                    IFormPictureFieldView view = (IFormPictureFieldView) fieldView;
                    if(view.isLoading())
                    {
                        mPictureLoadingFieldNameList.add(fieldView.getFormField().getKeyWithNameAndContainer());
                    }

                    if(view.isDownLoadFailed())
                    {
                        mPictureDownLoadFieldNameList.add(fieldView.getFormField().getKeyWithNameAndContainer());
                    }
                }
            }

            // The casts hold because these fields are created as ArrayList or come from
            // getStringArrayList.
            outState.putStringArrayList(FORM_PICTURE_LOADING_FIELD_NAME_LIST,
                (ArrayList<String>) mPictureLoadingFieldNameList);
            outState.putStringArrayList(FORM_PICTURE_DOWN_LOAD_FIELD_NAME_LIST,
                (ArrayList<String>) mPictureDownLoadFieldNameList);
            outState.putStringArrayList(FORM_NOT_EXIST_FORM_NUMBER_LIST,
                (ArrayList<String>) mNotExistFormNumberList);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Most cases act only on RESULT_OK, which the confirm screens return for their positive
        // button.
        switch(requestCode)
        {
            // After a successful template sync the reply is opened. A single reply form with a
            // manual header is opened directly. With several forms, only those that have a manual
            // header are kept and then opened singly or as a list. If none qualify, the activities
            // button is hidden.
            case MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE:
                if(resultCode == RESULT_OK)
                {
                    IMessaging messaging =
                        Container.getInstance().resolve(IMessaging.class);

                    IFormTemplate formTemplate = mStopMessage.getFormTemplate();
                    if(formTemplate != null)
                    {
                        String driverId = LoginApplication.getInstance().getDriverId();
                        List<String> replyForms = formTemplate.getReplyForms();
                        // A single reply form goes straight to its template; no filtering is
                        // needed.
                        if(replyForms != null && replyForms.size() == 1)
                        {
                            String formNumber = replyForms.get(0);
                            IFormTemplate replyFormTmp =
                                messaging.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId);

                            if(replyFormTmp != null)
                            {
                                startReplyOneTemplateActivity(replyFormTmp.getFormTemplateId());
                            }
                            else
                            {
                                hideActivitiesButton();
                            }
                        }
                        else if(replyForms != null)
                        {
                            // Keeps only reply forms for which a manual template header exists
                            // locally.
                            List<String> replyFormList = new ArrayList<String>();
                            for(String formNumber : replyForms)
                            {
                                if(messaging.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId) != null)
                                {
                                    replyFormList.add(formNumber);
                                }
                            }

                            // An empty filtered list means nothing can be replied to, so the
                            // activities button is hidden instead.
                            if(!replyFormList.isEmpty())
                            {
                                if(replyFormList.size() == 1)
                                {
                                    // Only one reply form
                                    String formNumber = replyFormList.get(0);
                                    IFormTemplate replyFormTmp =
                                        messaging.getManualFormTemplateHeaderInfoByFormNumber(
                                            formNumber, driverId);
                                    startReplyOneTemplateActivity(replyFormTmp.getFormTemplateId());
                                }
                                else
                                {
                                    // Opens the picker with the filtered form numbers and this
                                    // stop's message id.
                                    TripApplication.getInstance().startReplyTemplateListActivity(this, 0,
                                        mStopMessage.getMessageId(), null, "", true, replyFormList);
                                }
                            }
                            else
                            {
                                hideActivitiesButton();
                            }
                        }
                    }
                }
                break;
            // After a sync failure notice, the reply goes ahead with whichever templates are
            // available.
            case MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE:
                if(resultCode == RESULT_OK)
                {
                    startReplyTemplate();
                }
                break;
            // The retry button on a sync error runs the same sync again with the current
            // mNotExistFormNumberList.
            case SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE:
                if(resultCode == RESULT_OK)
                {
                    syncFormTemplates();
                }
                break;
            // The stop is already complete and the driver chose to reply anyway.
            case SCHEDULE_REPLY_STOP_ALREADY_COMPLETE_REQUEST_CODE:
                if(resultCode == RESULT_OK)
                {
                    IFormTemplate formTemplate = mStopMessage.getFormTemplate();
                    if(formTemplate != null)
                    {
                        replyScheduleMessage(formTemplate);
                    }
                }
                break;
            // Both complete codes end in completeStop. That method checks the stop status again,
            // so a change while the dialog was open is taken into account.
            case SCHEDULE_MANUAL_COMPLETE_STOP_REQUEST_CODE:
                if(resultCode == RESULT_OK)
                {
                    completeStop();
                }
                break;
            case SCHEDULE_MANUAL_BEGIN_STOP_REQUEST_CODE:
                if(resultCode == RESULT_OK)
                {
                    beginStop();
                }
                break;
            // Acts whatever the result code is: the "already started" alert returns here only so
            // the buttons match the current status.
            case SCHEDULE_REPLY_STOP_ALREADY_START:
                initButtonStatus();
                break;
            case SCHEDULE_MANUAL_COMPLETE_STOP_REQUIRE_REPLY:
                if(resultCode == RESULT_OK)
                {
                    completeStop();
                }
                break;
            // Cancel is confirmed; cancelStop marks the stop as pending cancel.
            case SCHEDULE_MANUAL_CANCEL_STOP_REQUEST_CODE:
                if(resultCode == RESULT_OK)
                {
                    cancelStop();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume()
    {
        // Allows refresh() to apply images that arrived while the activity was paused.
        mIsDestroy = false;
        // Picture restore only runs for the same message box value that paintFormFieldView checks
        // under its in-box comment.
        if(mStopMessage.getMessageBox() == 268435457)
        {
            if(!mFormFieldViewList.isEmpty())
            {
                boolean needToStartTimer = false;
                // Once one picture needs the timer, the && short-circuits, so
                // resumePictureLoadingState is not called for the remaining picture views in this
                // pass.
                for(int i = 0; i < mFormFieldViewList.size(); i++)
                {
                    IBaseFormFieldView fieldView = mFormFieldViewList.get(i);
                    if(fieldView.getFormFieldViewType() == IBaseFormFieldView.FormFieldViewType.FormPictureFieldView)
                    {
                        if(!needToStartTimer
                            && !resumePictureLoadingState((IFormPictureFieldView) fieldView))
                        {
                            needToStartTimer = false;
                        }
                        else
                        {
                            needToStartTimer = true;
                        }
                    }
                }

                // Saved loading keys are consumed here so a later resume does not re-apply them.
                mPictureLoadingFieldNameList.clear();

                if(needToStartTimer)
                {
                    startTimer();
                }
            }
        }

        // The stop status is refreshed before the button rules run, since the stop may have
        // changed while another screen was in front.
        Container.getInstance().resolve(IMessaging.class).getStopStatus(mStopMessage);
        initButtonStatus();

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The timer is cancelled while paused; onResume starts it again only if a picture still
        // needs polling.
        stopTimer();

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Picture views are released before the timer stops. Any refresh message already queued is
        // then skipped through the empty-list check in refresh().
        clear();
        stopTimer();

        super.onDestroy();
    }

    @Override
    public void finish()
    {
        // Clears the shared image map only when the screen is really left, so the next instance
        // starts empty. Download threads that finish later find a null map, and putDataMap drops
        // their results.
        if(mDataMap != null)
        {
            mDataMap.clear();
            mDataMap = null;
        }

        super.finish();
    }

    /**
     * Confirm dialog OK means fetch the reply templates that are not stored locally.
     */
    @Override
    protected void processConfirmDialogClickOk()
    {
        super.processConfirmDialogClickOk();
        syncFormTemplates();
    }

    /**
     * Confirm dialog No means skip the sync and reply with the templates already stored.
     */
    @Override
    protected void processConfirmDialogClickNo()
    {
        super.processConfirmDialogClickNo();
        startReplyTemplate();
    }

    /**
     * The driver confirmed from the base-class cancel-stop dialog; the begin flow runs with its
     * own status checks and confirmations.
     */
    @Override
    protected void processCancelStopDialogClickYesManually()
    {
        super.processCancelStopDialogClickYesManually();
        beginScheduledStop();
    }

    private void initView()
    {
        mSenderNameView = (TextView) findViewById(R.id.schedule_stop_detail_sender_name);
        mFormInfoView = (TextView) findViewById(R.id.schedule_stop_detail_form_info);
        mReceivedTimeView = (TextView) findViewById(R.id.schedule_stop_detail_received_time);
        mPageView = (TextView) findViewById(R.id.schedule_stop_detail_page_count_text);
        mBodyContainerLayout = (LinearLayout) findViewById(R.id.schedule_stop_detail_body_layout);
        mPageLayout = (LinearLayout) findViewById(R.id.schedule_stop_detail_page_layout);

        mRightButton = (Button) findViewById(R.id.common_buttons_layout_btn_right);
        mLeftButton = (Button) findViewById(R.id.common_buttons_layout_btn_left);
        mMidButton = (Button) findViewById(R.id.common_buttons_layout_btn_mid);
        mTopButton = (Button) findViewById(R.id.common_buttons_layout_btn_top);
        mCancelBtn = (Button) findViewById(R.id.common_buttons_layout_btn_stop_cancel);

        mNextPageBtn = (Button) findViewById(R.id.schedule_stop_detail_next_button);
        mPreviousPageBtn = (Button) findViewById(R.id.schedule_stop_detail_prev_button);

        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        // Every later use of mStopMessage assumes this lookup found the stop.
        mStopMessage = messaging.getScheduleStopByMessageId(mMessageId);

        // using message id show form info.
        IFormTemplate formTempHeader = mStopMessage.getFormTemplate();
        // The stop carries only a template header; the full template is loaded by its id for the
        // current driver.
        IFormTemplate formTemplate = null;
        if(formTempHeader != null)
        {
            formTemplate = messaging.getFormTemplate(formTempHeader.getFormTemplateId(),
                LoginApplication.getInstance().getDriverId());
        }

        if(formTemplate != null)
        {
            // After parsing, the raw body is dropped; nothing in this screen reads it again.
            messaging.parseFormTemplate(formTemplate);
            formTemplate.setTemplateBody(null);
            // Replaces the header on the stop object, so later getFormTemplate calls return the
            // parsed template with fields and reply forms.
            mStopMessage.setFormTemplate(formTemplate);

            TextView versionNo = findViewById(R.id.schedule_stop_detail_form_version_number);
            versionNo.setText(String.format("%1$s %2$s", getString(R.string.messaging_form_template_version), formTemplate.getFormVersion()));
        }

        // Must run after the template is replaced above, because it reads the reply forms from the
        // parsed template.
        mHasManualReplyForms = this.hasManualReplyForms();
        MessagingModule config = Config.getInstance().getMessagingModule();
        mAllowMapping = config.isAllowMapping();
        mAllowStopCancellation = config.isAllowStopCancellation();

        initButtonStatus();
    }

    /**
     * Called from initView and again from onResume and onActivityResult, so each call assigns
     * roles to buttons again and re-applies enabled states.
     */
    private void initButtonStatus()
    {
        // push adds to the front, so pop returns the left, right, top and mid buttons in that
        // order. A non-Depart stop with mapping and activities uses all four: begin is left,
        // complete right, map top, activities mid. A Depart stop has no begin button, so complete
        // takes the left button.
        LinkedList<Button> buttons = new LinkedList<Button>();
        buttons.push(mMidButton);
        buttons.push(mTopButton);
        buttons.push(mRightButton);
        buttons.push(mLeftButton);

        IFormTemplate formTemplate = mStopMessage.getFormTemplate();
        if((formTemplate != null)
            && (formTemplate.getScheduledStopType().equalsIgnoreCase("Depart")))
        {
            mCompleteBtn = buttons.pop();
            mCompleteBtn.setText(R.string.schedule_stop_detail_btn_complete);
            mCompleteBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            mBeginBtn = buttons.pop();
            mBeginBtn.setText(R.string.schedule_stop_detail_btn_begin);
            mBeginBtn.setVisibility(View.VISIBLE);

            mCompleteBtn = buttons.pop();
            mCompleteBtn.setText(R.string.schedule_stop_detail_btn_complete);
            mCompleteBtn.setVisibility(View.VISIBLE);
        }

        if(mAllowMapping)
        {
            Button mappingBtn = buttons.pop();
            mappingBtn.setText(R.string.schedule_stop_detail_btn_map);
            mappingBtn.setVisibility(View.VISIBLE);
            mappingBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    processMapping();
                }
            });
        }

        if(mHasManualReplyForms)
        {
            mActivitiesBtn = buttons.pop();
            mActivitiesBtn.setText(R.string.schedule_stop_detail_btn_activities);
            mActivitiesBtn.setVisibility(View.VISIBLE);
            // Reply activities are disabled while a cancel is pending for this stop.
            mActivitiesBtn.setEnabled(!mStopMessage.isCancelPending());
            mActivitiesBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    processActivities();
                }
            });
        }

        // The cancel button has its own fixed slot and is not taken from the stack.
        if(mAllowStopCancellation)
        {
            mCancelBtn.setText(R.string.btn_cancel);
            mCancelBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            mCancelBtn.setVisibility(View.GONE);
        }

        // The enable rules follow stop status. For a stop not started or pending cancel, Depart
        // stops get complete only and other stops get begin only. An in-progress stop gets
        // complete and cancel. Any other status turns begin and complete off and allows cancel
        // only for Arrive stops.
        if(mStopMessage.isNotStart() || mStopMessage.isCancelPending())
        {
            if((formTemplate != null)
                && formTemplate.getScheduledStopType().equalsIgnoreCase("Depart"))
            {
                enableCompleteBtn(true);
            }
            else
            {
                enableCompleteBtn(false);
                enableBeginBtn(true);
            }
            enableCancelBtn(false);
        }
        else if(mStopMessage.isInProgress())
        {
            enableCompleteBtn(true);
            enableBeginBtn(false);
            enableCancelBtn(true);
        }
        else
        {
            enableCompleteBtn(false);
            enableBeginBtn(false);
            if((formTemplate != null)
                && formTemplate.getScheduledStopType().equalsIgnoreCase("Arrive"))
            {
                enableCancelBtn(true);
            }
            else
            {
                enableCancelBtn(false);
            }
        }
    }

    /**
     * Returns true when at least one reply form has a local header that is not automated and whose
     * event trigger is not CancelStop. It returns false when the stop, template or reply list is
     * absent or empty.
     */
    private boolean hasManualReplyForms()
    {
        boolean hasManualReplyForms = false;

        if(mStopMessage != null)
        {
            IFormTemplate formTemplate = mStopMessage.getFormTemplate();
            if(formTemplate != null)
            {
                List<String> replyForms = formTemplate.getReplyForms();

                if((replyForms != null) && (replyForms.size() > 0))
                {
                    List<String> replyFormList = new ArrayList<String>();
                    IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
                    String driverId = LoginApplication.getInstance().getDriverId();
                    for(String formNumber : replyForms)
                    {
                        IFormTemplate formRTemplate = messaging.getFormTemplateHeaderInfoByFormNumber(
                            formNumber, driverId);
                        // Automated forms and cancel-stop forms do not count as replies the driver
                        // can open.
                        if((formRTemplate != null) && (!formRTemplate.isAutomatedForm()) && (!formRTemplate.getMessageEventTrigger().equals(
                            "CancelStop")))
                        {
                            replyFormList.add(formNumber);
                        }
                    }

                    if(replyFormList.size() > 0)
                    {
                        hasManualReplyForms = true;
                    }
                }
            }
        }

        return hasManualReplyForms;
    }

    /**
     * Set sender name, form info and received time
     */
    private void setData()
    {
        // Does nothing when the stop was not found. Otherwise it fills the header texts and builds
        // the form body through displayFormMessage.
        if(mStopMessage != null)
        {
            String senderName =
                String.format("%1$s %2$s", getString(R.string.messaging_sender_name_from),
                    mStopMessage.getSenderName());
            mSenderNameView.setText(senderName);

            // The received-time view shows the stop's sent time converted to local time, with a
            // month/day/year, 12-hour pattern.
            DTDateTime createTime = DTUtils.toLocal(mStopMessage.getSentTime());
            mFormInfoView.setText(getFormInfo());
            mReceivedTimeView.setText(createTime.toString("MM/dd/yyyy hh:mm ap"));

            displayFormMessage();
        }
    }

    /**
     * Builds the form number, a space, then either the title or the subject display field with
     * field values substituted. For example, number 12 with title Pickup gives "12 Pickup".
     * Without a template it returns an empty string.
     */
    private String getFormInfo()
    {
        String formInfo = "";
        IFormTemplate formTemplate = mStopMessage.getFormTemplate();

        if(formTemplate != null)
        {
            StringBuilder formInfoStr = new StringBuilder();
            formInfoStr.append(formTemplate.getFormNumber());
            formInfoStr.append(" ");

            if(StringUtils.isEmpty(formTemplate.getSubjectDisplayField()))
            {
                formInfoStr.append(formTemplate.getFormTitle());
            }
            else
            {
                // Placeholders in the subject field are replaced with values from this stop's form
                // message data.
                IMessaging iMessaging = Container.getInstance().resolve(IMessaging.class);
                String subjectDispLabel =
                    iMessaging.replaceFormField(formTemplate.getSubjectDisplayField(),
                        mStopMessage.getFormMessageData().getFieldDataList());
                formInfoStr.append(subjectDispLabel);
            }

            formInfo = formInfoStr.toString();
        }

        return formInfo;
    }

    /**
     * Display form message on detail screen.
     */
    private void displayFormMessage()
    {
        initFormFields();
        paintFormFieldView();
    }

    /**
     * Rebuilds the body from mDisplayingFieldViews. It also restores saved picture states, adds
     * download-on-tap for pictures not yet fetched, then applies page visibility and page button
     * states.
     */
    private void paintFormFieldView()
    {
        // Clears earlier views so repeated painting does not add duplicates.
        mBodyContainerLayout.removeAllViews();

        boolean needToStartTimer = false;
        for(int i = 0; i < mDisplayingFieldViews.size(); i++)
        {
            AbsFieldView fieldView = mDisplayingFieldViews.get(i);
            // The background style is chosen from the field's position in the body.
            fieldView.setCustomFieldBackground(i);

            mBodyContainerLayout.addView(fieldView);

            // Paints after the view is attached to the container.
            fieldView.paint();

            // In box message
            if(mStopMessage.getMessageBox() == 268435457)
            {
                List<IBaseFormFieldView> formFieldViewList =
                    fieldView.getAllFormFieldViews();

                for(final IBaseFormFieldView fieldViewTemp : formFieldViewList)
                {
                    if(fieldViewTemp.getFormFieldViewType() == IBaseFormFieldView.FormFieldViewType.FormPictureFieldView)
                    {
                        final IFormPictureFieldView pictureFieldView =
                            (IFormPictureFieldView) fieldViewTemp;

                        // Only pictures that still need a download get a tap listener. The tap
                        // resets the picture view, then starts a download for this message and
                        // file name.
                        if(pictureFieldView.isNeedDownLoad())
                        {
                            pictureFieldView.setImageListener(new OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    pictureFieldView.updatePictureByFileName(null, null, true);
                                    downLoadPicture(mStopMessage.getMessageId(),
                                        pictureFieldView.getFormFieldData().getFieldData());
                                }
                            });
                        }

                        // resume picture field down load failed state
                        resumePictureDownLoadFailedState(pictureFieldView);

                        // Same short-circuit as in onResume: after one picture needs the timer,
                        // later pictures in this pass skip resumePictureLoadingState.
                        if(!needToStartTimer
                            && !resumePictureLoadingState(pictureFieldView))
                        {
                            needToStartTimer = false;
                        }
                        else
                        {
                            needToStartTimer = true;
                        }
                    }
                }
            }
        }

        // The restored lists are applied once and then dropped, so repainting does not bring back
        // old loading or failed states.
        mPictureLoadingFieldNameList.clear();
        mPictureDownLoadFieldNameList.clear();

        // Views now exist, so refresh() may update them.
        mIsDestroy = false;
        if(needToStartTimer)
        {
            startTimer();
        }

        // Visibility is applied first, then the page label and buttons are set for the same
        // mCurPage.
        displayCurrentPageFields();

        enablePageButtons();
    }

    /**
     * If the field's key was saved as failed, its loading indicator is switched off. Only the
     * first matching key is used.
     */
    private void resumePictureDownLoadFailedState(IFormPictureFieldView pictureFieldView)
    {
        for(int i = 0; i < mPictureDownLoadFieldNameList.size(); i++)
        {
            String name = mPictureDownLoadFieldNameList.get(i);
            if(pictureFieldView.getFormField().getKeyWithNameAndContainer().equals(name))
            {
                pictureFieldView.updateLoading(false);
                break;
            }
        }
    }

    /**
     * Decides the loading state of one picture from three sources. An image already in the map is
     * applied and removed. A key saved as loading shows the spinner when the field has no
     * validated data. A running download thread also shows the spinner. It returns true when
     * polling is needed.
     */
    private boolean resumePictureLoadingState(IFormPictureFieldView pictureFieldView)
    {
        boolean needToStartTimer = false;

        // The field data is the picture file name; it serves as both the map key and the key for
        // thread lookup.
        String drivenPictureFileName = StringUtils.notNullStr(pictureFieldView.getFormFieldData()
            .getFieldData());

        // A present key means a download finished while the view was not showing.
        boolean isContains = mDataMap.containsKey(drivenPictureFileName);

        if(!isContains)
        {
            for(String pictureFileName : mPictureLoadingFieldNameList)
            {
                if(pictureFieldView.getFormField().getKeyWithNameAndContainer()
                    .equals(pictureFileName))
                {
                    if(pictureFieldView.getFieldValidateData() == null)
                    {
                        pictureFieldView.updateLoading(true);
                        needToStartTimer = true;
                    }
                    break;
                }
            }
        }
        else
        {
            // An image is applied only when the field has no validated data yet. The entry is
            // removed in either case, so each result is used once.
            if(pictureFieldView.getFieldValidateData() == null)
            {
                IImage image = mDataMap.get(drivenPictureFileName);
                if(image != null)
                {
                    pictureFieldView.updatePictureByFileName(image.getLocalFileName(), image.getCheckSum(), false);
                }
            }

            mDataMap.remove(drivenPictureFileName);
        }

        // Checked only when not already loading. hasThreadRunning returns false for an empty file
        // name.
        if(!pictureFieldView.isLoading())
        {
            if(hasThreadRunning(mStopMessage.getMessageId(), drivenPictureFileName))
            {
                pictureFieldView.updateLoading(true);

                needToStartTimer = true;
            }
        }

        return needToStartTimer;
    }

    /**
     * Initialize form field views, and calculate max page depending field pageId.
     */
    private void initFormFields()
    {
        // Clears all three lists first, so calling it again does not duplicate views or pages.
        mFormFieldViewList.clear();
        mDisplayingFieldViews.clear();
        mPageList.clear();

        if((mStopMessage != null) && (mStopMessage.getFormTemplate() != null))
        {
            // Fields are sorted before building views, so the views and mPageList follow the
            // template order.
            mStopMessage.getFormTemplate().sort();

            IMessaging iMessaging = Container.getInstance().resolve(IMessaging.class);
            // One IndexHolder is passed to every getBaseFieldLabelView call, so any state it holds
            // carries from one field to the next.
            IndexHolder indexHolder = new IndexHolder();

            for(IFieldBase field : mStopMessage.getFormTemplate().getAllFields())
            {
                AbsFieldView fieldView =
                    iMessaging.getBaseFieldLabelView(this, field, mStopMessage, indexHolder);

                mDisplayingFieldViews.add(fieldView);
                mFormFieldViewList.addAll(fieldView.getAllFormFieldViews());

                // calculate max page number
                mMaxPage = Math.max(mMaxPage, field.getPageId());
                // Hidden fields never create a page. A page id is added only when it is larger
                // than the last entry. For example, visible page ids 1, 1, 3, 2, 4 give [1, 3, 4].
                if(!field.isHidden())
                {
                    if(mPageList.isEmpty())
                    {
                        mPageList.add(field.getPageId());
                    }
                    else
                    {
                        if(mPageList.get(mPageList.size() - 1) < field.getPageId())
                        {
                            mPageList.add(field.getPageId());
                        }
                    }
                }
            }

            // With no visible field the screen still has one page, DEFAULT_PAGE_ID.
            if(mPageList.isEmpty())
            {
                mPageList.add(DEFAULT_PAGE_ID);
            }
            // The final maximum is the last visible page, replacing the running maximum above. A
            // hidden field on page 5 with visible pages [1, 2] leaves mMaxPage at 2.
            mMaxPage = mPageList.get(mPageList.size() - 1);

            // A page restored from the bundle is kept; only a fresh start takes the first visible
            // page.
            if(mCurPage == -1)
            {
                mCurPage = mPageList.get(0);
            }

            // With one page the paging bar is hidden entirely.
            if(mPageList.size() == 1)
            {
                mPageLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the page label and the previous/next buttons from mCurPage, mMaxPage and the first
     * entry of mPageList.
     */
    private void enablePageButtons()
    {
        // The label is the field view at position mCurPage - 1 in display order. With mCurPage 2
        // it shows the second field's label. When the page id is greater than the number of field
        // views, the label is cleared.
        if((mCurPage > 0) && (mDisplayingFieldViews.size() >= mCurPage))
        {
            String curPageTitle =
                mDisplayingFieldViews.get(mCurPage - 1).getField().getLabel();

            mPageView.setText(getString(R.string.messaging_smart_form_page_title, curPageTitle,
                mCurPage, mMaxPage));
        }
        else
        {
            mPageView.setText("");
        }

        // Only one page disables both buttons. The first page disables previous. The last page
        // disables next. Any page in between enables both.
        if(mMaxPage == mPageList.get(0))
        {
            mPreviousPageBtn.setEnabled(false);
            mNextPageBtn.setEnabled(false);
        }
        else if((mCurPage == mPageList.get(0)) && (mMaxPage > mPageList.get(0)))
        {
            mPreviousPageBtn.setEnabled(false);
            mNextPageBtn.setEnabled(true);
        }
        else
        {
            if(mCurPage == mMaxPage)
            {
                mPreviousPageBtn.setEnabled(true);
                mNextPageBtn.setEnabled(false);
            }
            else
            {
                mPreviousPageBtn.setEnabled(true);
                mNextPageBtn.setEnabled(true);
            }
        }
    }

    /**
     * Display current page fields.
     */
    private void displayCurrentPageFields()
    {
        // A field is shown only when it lies on the current page and is not hidden; every other
        // field view is set to GONE.
        for(AbsFieldView fieldView : mDisplayingFieldViews)
        {
            if(fieldView.getField().getPageId() == mCurPage)
            {
                if(fieldView.getField().isHidden())
                {
                    fieldView.setVisibility(View.GONE);
                }
                else
                {
                    fieldView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                fieldView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the in-app map screen, with the stop's message id, when the config allows it. Otherwise
     * it sends the stop's address and coordinates to the preferred external navigator.
     */
    private void processMapping()
    {
        if(Config.getInstance().getMessagingModule().isAllowUseGooglePlayService())
        {
            Intent intent = new Intent(this, TripMapDetailActivity.class);
            intent.putExtra(
                "com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_MARKERS_SCHEDULESTOP_DATA",
                mStopMessage.getMessageId());
            startActivity(intent);
        }
        else
        {
            // With no geo location an empty Coordinate is passed, so navigation relies on the
            // address.
            GpsLocation tempLocation = mStopMessage.getStopGeoLocation();
            Coordinate coordinate;
            if(tempLocation != null)
            {
                coordinate =
                    new Coordinate(tempLocation.getLatitude(), tempLocation.getLongitude());
            }
            else
            {
                coordinate = new Coordinate();
            }

            Address address =
                new Address(mStopMessage.getStopAddress(), null, mStopMessage.getStopCity(), null,
                    mStopMessage.getStopState(), null, mStopMessage.getStopZipPostal());
            ServiceLocation serviceLocation =
                new ServiceLocation(null, mStopMessage.getStopName(), null, address, coordinate);

            NavigationInformation navigationInformation =
                new NavigationInformation(new Destination(serviceLocation), NavigatorAction.Navigate);

            INavigatorProvider navigatorProvider =
                Container.getInstance().resolve(
                    INavigatorProvider.class);
            NavigatorResultCodes result = navigatorProvider.getPreferredNavigator(this)
                .navigateToLocation(this, navigationInformation);
            // Any result other than Success shows a one-button failure alert.
            if(result != NavigatorResultCodes.Success)
            {
                startDialogBox(
                    getString(R.string.schedule_stop_mapping_fail_title),
                    getString(R.string.schedule_stop_mapping_fail_content),
                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
            }
        }
    }

    /**
     * Builds the warning shown when completing a stop that has no reply yet. It joins the titles
     * of stored, non-automated reply forms with commas and picks the singular or plural string. It
     * returns an empty string when there are no such forms.
     */
    private String getAllUnAutoReplyFormName()
    {
        IFormTemplate formTemplate = mStopMessage.getFormTemplate();
        if((formTemplate != null) && (formTemplate.getReplyForms() != null)
            && (formTemplate.getReplyForms().size() > 0))
        {
            List<String> formReplyFormNumberList = formTemplate.getReplyForms();
            StringBuilder replyFormNameList = new StringBuilder();
            int unAutoFormCount = 0;
            IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
            for(String replyFormNumber : formReplyFormNumberList)
            {
                String driverId = LoginApplication.getInstance().getDriverId();
                IFormTemplate replyForm =
                    messaging.getFormTemplateByFormNumber(replyFormNumber, driverId);
                // Reply forms that are automated, or have no stored template, are left out of the
                // warning.
                if((replyForm != null) && (!replyForm.isAutomatedForm()))
                {
                    replyFormNameList.append(replyForm.getFormTitle()).append(",");
                    unAutoFormCount++;
                }
            }

            if(replyFormNameList.length() > 0)
            {
                // Removes the trailing comma, so titles A and B become "A,B".
                replyFormNameList.deleteCharAt(replyFormNameList.lastIndexOf(","));
            }

            int stringResId;
            if(unAutoFormCount > 1)
            {
                stringResId = R.string.schedule_manual_complete_require_reply_multiple;
            }
            else if(unAutoFormCount == 1)
            {
                stringResId = R.string.schedule_manual_complete_require_reply_single;
            }
            else
            {
                return "";
            }

            // The stop name is passed twice because the resource text takes it in two places after
            // the form list.
            return getString(stringResId, replyFormNameList.toString(), mStopMessage.getStopName(),
                mStopMessage.getStopName());
        }

        return "";
    }

    /**
     * Check form status make sure it's safe to process complete actions
     */
    private void checkBeforeProcessComplete()
    {
        // Reads the status first, then fetches the stop again by id to check whether a reply was
        // sent.
        IMessaging iMessaging = Container.getInstance().resolve(IMessaging.class);
        iMessaging.getStopStatus(mStopMessage);

        String noReplyFormName = getAllUnAutoReplyFormName();
        IScheduleStop stopMessage = iMessaging.getScheduleStopByMessageId(this.mMessageId);
        // With no reply yet and some manual reply forms, the warning lists those forms. Otherwise
        // a plain confirmation is shown. A Yes on either ends in completeStop.
        if((stopMessage != null) && (stopMessage.getReplyTime() == null)
            && (!StringUtils.isEmpty(noReplyFormName)))
        {
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_complete_stop_confirm_title),
                false,
                noReplyFormName,
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                false,
                SCHEDULE_MANUAL_COMPLETE_STOP_REQUIRE_REPLY);
        }
        else
        {
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_complete_stop_confirm_title),
                false,
                getString(R.string.schedule_manual_complete_stop_confirm_message,
                    mStopMessage.getStopName()),
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                false,
                SCHEDULE_MANUAL_COMPLETE_STOP_REQUEST_CODE);
        }
    }

    /**
     * Handles a tap on the complete button. An in-progress stop goes to confirmation. A completed
     * stop shows when it finished. A not-started Depart stop may complete directly, unless another
     * stop is already in progress.
     */
    private void processComplete()
    {
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        messaging.getStopStatus(mStopMessage);
        if(mStopMessage.isInProgress())
        {
            checkBeforeProcessComplete();
        }
        else if(mStopMessage.isComplete())
        {
            // Shows the local finish time and disables the button, since the stop cannot be
            // completed twice.
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_complete_stop_confirm_title),
                true,
                getString(
                    R.string.schedule_manual_complete_stop_stop_already_complete,
                    DTUtils.toLocal(mStopMessage.getLastStopStatusTime())
                        .toString("hh:mm:ss ap")),
                getString(R.string.btn_ok),
                "",
                false,
                0);
            enableCompleteBtn(false);
        }
        else
        {
            IFormTemplate formTempTemplate = mStopMessage.getFormTemplate();
            if(formTempTemplate != null)
            {
                if("Depart".equalsIgnoreCase(formTempTemplate.getScheduledStopType()))
                {
                    // A Depart stop cannot be completed while another stop is in progress.
                    if(mScheduleApplication.hasStopsInProgress())
                    {
                        startConfirmActivityAlignLeft(
                            true,
                            getString(R.string.messaging_send_no_network_connection_titlebar),
                            true,
                            getString(R.string.schedule_reply_stop_is_not_active),
                            getString(R.string.btn_ok),
                            "",
                            false,
                            0);
                    }
                    else
                    {
                        checkBeforeProcessComplete();
                    }
                }
                else
                {
                    // For other stop types that have not started, complete stays unavailable until
                    // the stop begins.
                    enableCompleteBtn(false);
                }
            }
        }
    }

    /**
     * Runs after the driver confirms. The status is read again because it may have changed while
     * the dialog was open. Complete applies to an in-progress stop or to a not-started Depart
     * stop.
     */
    private void completeStop()
    {
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        messaging.getStopStatus(mStopMessage);
        IFormTemplate formTempTemplate = mStopMessage.getFormTemplate();
        if(mStopMessage.isInProgress() ||
            (mStopMessage.isNotStart() && (formTempTemplate != null) &&
                "Depart".equalsIgnoreCase(formTempTemplate.getScheduledStopType())))
        {
            // The notification is created with an empty batch key and notification id.
            String batchKey = "";
            String expNotificationId = "";
            Notification notification = NotificationFactory.create(3,
                Event.SMARTFORM_SCHEDULE_STOP_DEPARTURE, batchKey,
                expNotificationId,
                IgnitionApp.getStringByResId(R.string.notification_schedule_have_departured_messages_content),
                null);
            notification.setNotificationPriority(3);
            notification.setDialogNeeded(false);
            notification.setTTSNeeded(true);
            notification.setDriverMessageNeeded(false);
            ApplicationManager.getInstance().sendNotification(notification);
            mStopMessage.setIsManualDeparted(true);
            // The stop is marked as manually departed before the departure is triggered, then the
            // departure reply event is sent through the stop manager.
            mStopMessage.triggerDeparture();
            mScheduleStopManager.eventTriggerReply(mStopMessage, 268500992, false);
        }
        else if(mStopMessage.isComplete())
        {
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_complete_stop_confirm_title),
                true,
                getString(R.string.schedule_manual_complete_stop_stop_already_complete,
                    DTUtils.toLocal(mStopMessage.getLastStopStatusTime()).toString("hh:mm:ss ap")),
                getString(R.string.btn_ok),
                "",
                false,
                0);
        }
        // The button is disabled and stop listeners are told to refresh on every path, including
        // when no action was taken.
        enableCompleteBtn(false);
        mScheduleApplication.notifyStopsDataHaveRefreshed();
    }

    /**
     * The begin button does not confirm here. It hands a one-stop list to the trip application's
     * arrival notification instead.
     */
    private void processBeginStop()
    {
        List<IStop> destList = new ArrayList<IStop>();
        destList.add(mStopMessage);
        
        TripApplication.getInstance().sendArrivalNotification(destList, null, true, true, true);
    }

    /**
     * Runs after a begin is confirmed. It begins the stop only when it is not started or pending
     * cancel and no other stop is in progress. It then records a manual arrival with the current
     * time, triggers the arrival and sends the arrival reply event.
     */
    private void beginStop()
    {
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        messaging.getStopStatus(mStopMessage);
        if((mStopMessage.isNotStart() || mStopMessage.isCancelPending()) &&
            !mScheduleApplication.hasStopsInProgress())
        {
            String batchKey = "";
            String expNotificationId = "";
            String notificationMsg = getContext().getString(
                R.string.notification_stop_manual_arrival_messages_content,
                mStopMessage.getStopName());
            Notification notification = NotificationFactory.create(3,
                Event.SMARTFORM_SCHEDULE_ARRIVED_CURRENT_STOP, batchKey, expNotificationId,
                notificationMsg, null);
            notification.setNotificationPriority(3);
            notification.setDialogNeeded(false);
            notification.setTTSNeeded(true);
            notification.setDriverMessageNeeded(false);
            ApplicationManager.getInstance().sendNotification(notification);
            mStopMessage.setIsManualArrived(true);
            mStopMessage.setActualArrivalTime(DTDateTime.now());
            mStopMessage.triggerArrival();
            mScheduleStopManager.eventTriggerReply(mStopMessage, 268435712, false);
        }
        else if(mStopMessage.isInProgress())
        {
            // Already started: the alert uses SCHEDULE_REPLY_STOP_ALREADY_START, so the buttons
            // are re-evaluated on return, and complete is enabled now.
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_begin_stop_confirm_title),
                true,
                getString(
                    R.string.schedule_manual_begin_stop_stop_already_started,
                    DTUtils.toLocal(mStopMessage.getLastStopStatusTime())
                        .toString("hh:mm:ss ap")),
                getString(R.string.btn_ok),
                "",
                false,
                SCHEDULE_REPLY_STOP_ALREADY_START);
            enableCompleteBtn(true);
        }
        // Begin is disabled on every path, whether or not the stop began.
        enableBeginBtn(false);
    }

    /**
     * Checks run in order. Replying is blocked when this stop is inactive while another is in
     * progress. For a completed stop the driver is asked whether to reply anyway. Otherwise the
     * reply forms are opened, or the button is hidden when there are none.
     */
    private void processActivities()
    {
        IMessaging iMessaging = Container.getInstance().resolve(IMessaging.class);
        IFormTemplate formTempTemplate = mStopMessage.getFormTemplate();

        iMessaging.getStopStatus(mStopMessage);
        if((!mStopMessage.isComplete()) && (!mStopMessage.isInProgress()) &&
            mScheduleApplication.hasStopsInProgress())
        {
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.messaging_send_no_network_connection_titlebar),
                true,
                getString(R.string.schedule_reply_stop_is_not_active),
                getString(R.string.btn_ok),
                "",
                false,
                0);
        }
        else if(mStopMessage.isComplete())
        {
            // Yes comes back as SCHEDULE_REPLY_STOP_ALREADY_COMPLETE_REQUEST_CODE and then calls
            // replyScheduleMessage.
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.messaging_send_no_network_connection_titlebar),
                false,
                getString(R.string.schedule_reply_stop_already_complete),
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                false,
                SCHEDULE_REPLY_STOP_ALREADY_COMPLETE_REQUEST_CODE);
        }
        else if(formTempTemplate != null && formTempTemplate.getReplyForms() != null &&
            formTempTemplate.getReplyForms().size() > 0)
        {
            replyScheduleMessage(formTempTemplate);
        }
        else
        {
            hideActivitiesButton();
        }
    }

    /**
     * Offers cancellation only for an in-progress stop or a completed Arrive stop. Here the type
     * is compared with equals, so case matters, unlike the ignore-case checks in initButtonStatus.
     */
    private void processCancelStop()
    {
        IFormTemplate formTempTemplate = mStopMessage.getFormTemplate();
        if(mStopMessage.isInProgress() || (mStopMessage.isComplete()
            && (formTempTemplate != null)
            && formTempTemplate.getScheduledStopType().equals(
            "Arrive")))
        {
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_cancel_stop_confirm_title),
                false,
                getString(R.string.schedule_manual_cancel_stop_confirm_message),
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                false,
                SCHEDULE_MANUAL_CANCEL_STOP_REQUEST_CODE);
        }
    }

    /**
     * Runs after cancel is confirmed. The stop is marked pending cancel, begin is enabled so the
     * stop can be restarted, complete and cancel are disabled, and the cancel reply event is sent.
     */
    private void cancelStop()
    {
        mScheduleStopManager.triggerPendingCancel(mStopMessage);
        enableBeginBtn(true);
        mCompleteBtn.setEnabled(false);
        mCancelBtn.setEnabled(false);
        mScheduleStopManager.eventTriggerReply(mStopMessage, 285212672, false);
    }

    private void syncFormTemplates()
    {
        List<IFormTemplateHandle> formTemplateHandleList = new ArrayList<IFormTemplateHandle>();
        // Each form number not stored locally becomes one template handle. An empty list still
        // runs the worker.
        if((mNotExistFormNumberList != null) && (mNotExistFormNumberList.size() > 0))
        {
            for(String formNumber : mNotExistFormNumberList)
            {
                FormTemplateHandle formTemplateHandle = new FormTemplateHandle();
                formTemplateHandle.setFormNumber(formNumber);
                formTemplateHandleList.add(formTemplateHandle);
            }
        }

        String dirverId = LoginApplication.getInstance().getDriverId();
        // The worker reports back through mFeedBack, which closes the wait screen shown below.
        Container.getInstance().resolve(IMessaging.class)
            .getSynFormTemplateWorker(mFeedBack, dirverId, formTemplateHandleList).execute();

        showWaitScreen(
            getString(R.string.messaging_syn_form_template_wait_msg),
            WAIT_SCREEN_VIEW_ID);
    }

    /**
     * Opens replies for the given template. Reply forms not stored locally are collected into
     * mNotExistFormNumberList and synced first. Otherwise one usable form is opened directly and
     * several are offered as a list.
     */
    private void replyScheduleMessage(IFormTemplate formTemplate)
    {
        IMessaging iMessaging = Container.getInstance().resolve(IMessaging.class);
        List<String> replyForms = formTemplate.getReplyForms();
        String driverId = LoginApplication.getInstance().getDriverId();

        if((replyForms != null) && (replyForms.size() == 1))
        {
            // Cleared on each attempt, so only this template's forms are synced and later
            // classified.
            mNotExistFormNumberList.clear();
            String formNumber = replyForms.get(0);
            if(!iMessaging.isFormTemplateExist(formNumber, driverId))
            {
                mNotExistFormNumberList.add(formNumber);
                syncFormTemplates();
            }
            else
            {
                IFormTemplate replyForm =
                    iMessaging.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId);
                // A form with no manual header, or one that triggers CancelStop, cannot be replied
                // to from here, so the activities button is hidden.
                if(replyForm != null && !replyForm.getMessageEventTrigger().equals("CancelStop")) 
                {
                    startReplyOneTemplateActivity(replyForm.getFormTemplateId());
                }
                else
                {
                    hideActivitiesButton();
                }
            }
        }
        else if(replyForms != null)
        {
            mNotExistFormNumberList.clear();

            List<String> replyFormList = new ArrayList<String>();
            for(String formNumber : replyForms)
            {
                IFormTemplate replyForm =
                    iMessaging.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId);

                // The existence check decides between syncing and replying. The header fetched
                // above only matters when the template exists.
                if(!iMessaging.isFormTemplateExist(formNumber, driverId))
                {
                    mNotExistFormNumberList.add(formNumber);
                }
                else
                {
                    if((replyForm != null) && !replyForm.getMessageEventTrigger().equals("CancelStop"))
                    {
                        replyFormList.add(formNumber);
                    }
                }
            }

            // If any template is not stored, the sync runs, and the reply picks up again from its
            // result through onActivityResult.
            if(!mNotExistFormNumberList.isEmpty())
            {
                syncFormTemplates();
            }
            else if(!replyFormList.isEmpty())
            {
                if(replyFormList.size() == 1)
                {
                    String formNumber = replyFormList.get(0);
                    IFormTemplate replyForm =
                        iMessaging.getManualFormTemplateHeaderInfoByFormNumber(
                            formNumber, LoginApplication.getInstance().getDriverId());
                    startReplyOneTemplateActivity(replyForm.getFormTemplateId());
                }
                else
                {
                    TripApplication.getInstance().startReplyTemplateListActivity(this, 0,
                        mStopMessage.getMessageId(), null, "", true, replyFormList);
                }
            }
            else
            {
                hideActivitiesButton();
            }
        }
    }

    /**
     * Replies with the templates already stored, used when a sync is declined or partly fails. One
     * form with a manual header opens directly; any other count opens the list screen.
     */
    private void startReplyTemplate()
    {
        IFormTemplate formTemplate = mStopMessage.getFormTemplate();
        if(formTemplate != null)
        {
            List<String> replyForms = formTemplate.getReplyForms();
            if((replyForms != null) && (replyForms.size() > 0))
            {
                String driverId = LoginApplication.getInstance().getDriverId();
                IMessaging iMessaging = Container.getInstance().resolve(IMessaging.class);
                List<String> replyFormList = new ArrayList<String>();
                for(String formNumber : replyForms)
                {
                    IFormTemplate replyForm =
                        iMessaging.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId);

                    if(replyForm != null)
                    {
                        replyFormList.add(formNumber);
                    }
                }

                if(replyFormList.size() == 1)
                {
                    // Only one reply form
                    String formNumber = replyFormList.get(0);
                    IFormTemplate replyForm =
                        iMessaging.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId);
                    startReplyOneTemplateActivity(replyForm.getFormTemplateId());
                }
                else
                {
                    // This branch is also taken when no form qualifies, passing an empty list.
                    TripApplication.getInstance().startReplyTemplateListActivity(this, 0,
                        mStopMessage.getMessageId(), null, "", true, replyFormList);
                }
            }
        }
    }

    private void startReplyOneTemplateActivity(final long formTemplateId)
    {
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        // The intent is built by the messaging service for this template and this stop's message
        // id.
        Intent intent = messaging.getReplyOneTemplateIntent(this, formTemplateId, mStopMessage.getMessageId(), true);
        startActivity(intent);
    }

    /**
     * The previous and next buttons move by index through mPageList, not by page number. With [1,
     * 3, 4] and page 3, next gives 4 and previous gives 1.
     */
    private void initButtons()
    {
        OnClickListener preClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing happens on the first visible page.
                if(mCurPage > mPageList.get(0))
                {
                    mCurPage = mPageList.get(getPageIndex(mCurPage) - 1);

                    enablePageButtons();
                    displayCurrentPageFields();
                }
            }
        };

        OnClickListener nextClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mCurPage < mMaxPage)
                {
                    // mCurPage < mMaxPage means a later entry exists, so index + 1 stays within
                    // mPageList.
                    mCurPage = mPageList.get(getPageIndex(mCurPage) + 1);

                    enablePageButtons();
                    displayCurrentPageFields();
                }
            }
        };

        mPreviousPageBtn.setOnClickListener(preClickListener);
        mNextPageBtn.setOnClickListener(nextClickListener);
    }

    /**
     * Returns the position of pageId in mPageList, or 0 when it is not there.
     */
    private int getPageIndex(int pageId)
    {
        for(int i = 0; i < mPageList.size(); i++)
        {
            if(pageId == mPageList.get(i))
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Joins form numbers with ", ", so ["10", "12"] gives "10, 12". An empty list gives an empty
     * string.
     */
    private String appendFormNumbers(List<String> formList)
    {
        StringBuilder str = new StringBuilder();
        for(String formNumber : formList)
        {
            if(str.length() != 0)
            {
                str.append(", ");
            }
            str.append(formNumber);
        }

        return str.toString();
    }

    /**
     * The activities button is null when initButtonStatus never gave it a slot, so the check
     * avoids a null reference.
     */
    private void hideActivitiesButton()
    {
        if(mActivitiesBtn != null)
        {
            if(mActivitiesBtn.getVisibility() != View.GONE)
            {
                mActivitiesBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing before initButtonStatus assigns the button. A listener is attached only when
     * enabling; a disabled button keeps its old listener but cannot be clicked.
     */
    private void enableCompleteBtn(boolean enable)
    {
        if(mCompleteBtn == null)
        {
            return;
        }
        mCompleteBtn.setEnabled(enable);
        if(enable)
        {
            mCompleteBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    processComplete();
                    // After starting the complete flow, the trip application's canceled arrival
                    // and departure flags are reset.
                    mScheduleApplication.setCanceledArrival(false);
                    mScheduleApplication.setCanceledDeparture(false);
                }
            });
        }
    }

    private void enableBeginBtn(boolean enable)
    {
        if(mBeginBtn == null)
        {
            return;
        }
        mBeginBtn.setEnabled(enable);
        if(enable)
        {
            mBeginBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    processBeginStop();
                }
            });
        }
    }

    /**
     * When cancellation is not allowed the button is already hidden, and this method leaves it
     * unchanged.
     */
    private void enableCancelBtn(boolean enable)
    {
        if(mCancelBtn == null)
        {
            return;
        }
        
        if(mAllowStopCancellation)
        {
            mCancelBtn.setEnabled(enable);
            if(enable)
            {
                mCancelBtn.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        processCancelStop();
                    }
                });
            }
        }
    }

    /**
     * Lets each picture view release its resources, then drops all field views from the lists and
     * from the layout.
     */
    private void clear()
    {
        for(int i = 0; i < mFormFieldViewList.size(); i++)
        {
            IBaseFormFieldView fieldView = mFormFieldViewList.get(i);
            if(fieldView.getFormFieldViewType() == IBaseFormFieldView.FormFieldViewType.FormPictureFieldView)
            {
                ((IFormPictureFieldView) fieldView).clear();
            }
        }

        mDisplayingFieldViews.clear();
        mFormFieldViewList.clear();

        if(mBodyContainerLayout != null)
        {
            mBodyContainerLayout.removeAllViews();
        }
    }

    /**
     * The timer starts first so the result is polled. The thread is registered before it starts,
     * so hasThreadRunning sees it right away.
     */
    private void downLoadPicture(String messageId, String fileName)
    {
        startTimer();
        FormPictureDownLoadThread downLoadThread =
            new FormPictureDownLoadThread(messageId, fileName);
        addThread(downLoadThread);
        downLoadThread.start();
    }

    private void addThread(FormPictureDownLoadThread downLoadThread)
    {
        if(mPictureDownLoadThreadList != null)
        {
            mPictureDownLoadThreadList.add(downLoadThread);
        }
    }

    private void deleteThread(FormPictureDownLoadThread downLoadThread)
    {
        if(mPictureDownLoadThreadList != null)
        {
            mPictureDownLoadThreadList.remove(downLoadThread);
        }
    }

    /**
     * A download counts as running when a registered thread matches both message id and file name.
     * An empty file name never matches.
     */
    private boolean hasThreadRunning(String messageId, String fileName)
    {
        if(StringUtils.isEmpty(fileName))
        {
            return false;
        }

        if((mPictureDownLoadThreadList != null) && (!mPictureDownLoadThreadList.isEmpty()))
        {
            for(FormPictureDownLoadThread thread : mPictureDownLoadThreadList)
            {
                if(messageId.equals(thread.getMessageId()) && fileName.equals(thread.getFileName()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The first tick comes after REFRESH_TIME seconds and repeats at the same period on the
     * Timer's own thread.
     */
    private void startTimer()
    {
        if(mRefreshTimer == null)
        {
            RefreshTimerTask refreshTimerTask = new RefreshTimerTask();
            mRefreshTimer = new Timer();
            mRefreshTimer.schedule(refreshTimerTask, REFRESH_TIME * 1000, REFRESH_TIME * 1000);
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is set to null and startTimer creates
     * a fresh one.
     */
    private void stopTimer()
    {
        if(mRefreshTimer != null)
        {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Refresh UI
     */
    private void refresh()
    {
        // Applies downloaded images to matching picture views on the main thread.
        // ConcurrentHashMap allows removal while iterating its keys.
        if((mDataMap != null) && (!mDataMap.isEmpty()))
        {
            for(String fileName : mDataMap.keySet())
            {
                IImage image = mDataMap.get(fileName);
                // Checked inside the loop so that work stops as soon as the activity is paused or
                // saved.
                if(mIsDestroy)
                {
                    return;
                }

                // With no field views nothing can be updated, so all pending results are dropped.
                if(mFormFieldViewList.isEmpty())
                {
                    mDataMap.clear();
                    return;
                }

                // Results belonging to another stop's message are discarded.
                if((image != null) && !mStopMessage.getMessageId().equals(image.getMessageId()))
                {
                    mDataMap.remove(fileName);
                    continue;
                }

                if(image != null)
                {
                    for(IBaseFormFieldView fieldView : mFormFieldViewList)
                    {
                        if(fileName.equals(fieldView.getFormFieldData().getFieldData()))
                        {
                            if(fieldView.getFormFieldViewType() == IBaseFormFieldView.FormFieldViewType.FormPictureFieldView)
                            {
                                // An image with no local file name clears the picture; otherwise
                                // the file and checksum are shown.
                                if(StringUtils.isEmpty(image.getLocalFileName()))
                                {
                                    ((IFormPictureFieldView) fieldView).updatePictureByFileName(null, null, false);
                                }
                                else
                                {
                                    ((IFormPictureFieldView) fieldView).updatePictureByFileName(image.getLocalFileName(), image.getCheckSum(), false);
                                }
                            }

                            // The entry is removed only once a view with matching field data is
                            // found. Results with no matching view stay in the map.
                            mDataMap.remove(fileName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from download threads; after finish() has nulled the map, the result is discarded.
     */
    private void putDataMap(String key, IImage image)
    {
        if(mDataMap != null)
        {
            mDataMap.put(key, image);
        }
    }

    /**
     * Entry point for the begin flow from the contract and from the cancel-stop dialog. Each
     * status leads to its own confirmation or notice. Yes on a begin confirmation comes back as
     * SCHEDULE_MANUAL_BEGIN_STOP_REQUEST_CODE and then beginStop.
     */
    private void beginScheduledStop()
    {
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        messaging.getStopStatus(mStopMessage);
        if(mStopMessage.isNotStart())
        {
            // A not-started stop cannot begin while another stop is in progress.
            if(mScheduleApplication.hasStopsInProgress())
            {
                startConfirmActivityAlignLeft(
                        true,
                        getString(R.string.schedule_manual_begin_stop_confirm_title),
                        true,
                        getString(R.string.schedule_manual_begin_stop_stop_is_not_active),
                        getString(R.string.btn_ok),
                        "",
                        false,
                        0);
            }
            else
            {
                startConfirmActivityAlignLeft(
                        true,
                        getString(R.string.schedule_manual_begin_stop_confirm_title),
                        false,
                        getString(R.string.schedule_manual_begin_stop_confirm_message,
                        mStopMessage.getStopName()),
                        getString(R.string.btn_yes),
                        getString(R.string.btn_no),
                        false,
                        SCHEDULE_MANUAL_BEGIN_STOP_REQUEST_CODE);
            }
        }
        else if(mStopMessage.isInProgress())
        {
            // Already started: the buttons are re-evaluated when the alert returns, and begin is
            // disabled now.
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_begin_stop_confirm_title),
                true,
                getString(
                    R.string.schedule_manual_begin_stop_stop_already_started,
                    DTUtils.toLocal(mStopMessage.getLastStopStatusTime()).toString("hh:mm:ss ap")),
                getString(R.string.btn_ok),
                "",
                false,
                SCHEDULE_REPLY_STOP_ALREADY_START);
            enableBeginBtn(false);
        }
        else if(mStopMessage.isCancelPending())
        {
            // A stop pending cancel can be begun again after its own confirmation.
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_begin_stop_confirm_title),
                false,
                getString(R.string.schedule_manual_begin_stop_from_pending_cancel_confirm_message,
                        mStopMessage.getStopName()),
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                false,
                SCHEDULE_MANUAL_BEGIN_STOP_REQUEST_CODE);
        }
        else if(mStopMessage.isComplete())
        {
            startConfirmActivityAlignLeft(
                true,
                getString(R.string.schedule_manual_complete_stop_confirm_title),
                true,
                getString(
                    R.string.schedule_manual_complete_stop_stop_already_complete,
                    DTUtils.toLocal(mStopMessage.getLastStopStatusTime()).toString("hh:mm:ss ap")),
                getString(R.string.btn_ok),
                "",
                false,
                0);

            enableBeginBtn(false);
        }
        else
        {
            // Any other status leaves begin disabled.
            enableBeginBtn(false);
        }
    }

    @Override
    public void startScheduledStopManually()
    {
        beginScheduledStop();
    }

    /**
     * Inner thread that downloads one picture for one message. It posts the result into the shared
     * map and removes itself from the thread list afterwards.
     */
    class FormPictureDownLoadThread extends Thread
    {
        private final String mMessageId;
        private final String mFileName;

        FormPictureDownLoadThread(String messageId, String fileName)
        {
            this.mMessageId = messageId;
            this.mFileName = fileName;
        }

        @Override
        public void run()
        {
            IMessaging iMessaging = Container.getInstance().resolve(IMessaging.class);
            IFormMessagePictureHandle handle = new FormMessagePictureHandle();
            handle.setFileName(mFileName);
            handle.setMessageId(mMessageId);

            List<IFormMessagePictureHandle> handleList =
                new ArrayList<IFormMessagePictureHandle>();
            handleList.add(handle);

            // One handle per thread, so at most the first returned image is used.
            List<IImage> imageList = iMessaging.downLoadPictures(handleList);

            if((imageList != null) && (!imageList.isEmpty()))
            {
                IImage image = imageList.get(0);
                // Pixel data is dropped before storing; refresh uses only the local file name and
                // checksum.
                image.setImageData(null);
                image.setMessageId(mMessageId);
                putDataMap(mFileName, image);
            }
            else
            {
                // When nothing is returned, a new image is stored with the requested file name as
                // its local file name, so refresh still finds it by key and updates the view.
                IImage image = iMessaging.getNewImage();
                image.setFieldName("");
                image.setLocalFileName(mFileName);
                image.setMessageId(mMessageId);
                putDataMap(mFileName, image);
            }

            // The thread is removed only after its result is in the map, so hasThreadRunning stays
            // true until the image can be found.
            deleteThread(this);
        }

        public String getMessageId()
        {
            return mMessageId;
        }

        public String getFileName()
        {
            return mFileName;
        }
    }

    /**
     * Runs on the Timer thread and posts to the main-thread handler only when results are waiting.
     */
    class RefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Copies the static field once, so a concurrent finish() setting it to null cannot
            // affect the check below.
            Map<String, IImage> dataMap = mDataMap;
            if((dataMap != null) && !dataMap.isEmpty())
            {
                Message message = Message.obtain();
                message.what = FORM_MESSAGE_VIEW_REFRESH;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Receives the template sync result. It closes the wait screen first, then shows a success or
     * error screen whose request code leads back into the reply flow. The result is only handled
     * for ids 4 and 6.
     */
    private final IFeedbackSink mFeedBack = new IFeedbackSink()
    {

        @Override
        public int processFeedback(int id, String action, boolean argsbool, Object argsData)
        {
            AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
            if(id == 4 || id == 6)
            {
                if(action.equals("com.dorderix.messaging.worker.success"))
                {
                    IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
                    List<String> sentList = new ArrayList<String>();
                    List<String> autoList = new ArrayList<String>();
                    List<String> failList = new ArrayList<String>();

                    String driverId = LoginApplication.getInstance().getDriverId();
                    // Sorts the requested form numbers. A stored automated form with no trigger,
                    // or trigger "None", goes to autoList. Any other stored form goes to sentList,
                    // and a number still not stored goes to failList.
                    for(String formNumber : mNotExistFormNumberList)
                    {
                        IFormTemplate formTempTemplate =
                            messaging.getFormTemplateHeaderInfoByFormNumber(formNumber, driverId);

                        if(formTempTemplate != null)
                        {
                            // Both sides are upper-cased, so the "None" match ignores case.
                            if(formTempTemplate.isAutomatedForm() &&
                                (StringUtils.isEmpty(formTempTemplate.getMessageEventTrigger()) || "None"
                                    .toUpperCase().equals(
                                    formTempTemplate.getMessageEventTrigger().toUpperCase())))
                            {
                                autoList.add(formNumber);
                            }
                            else
                            {
                                sentList.add(formNumber);
                            }
                        }
                        else
                        {
                            failList.add(formNumber);
                        }
                    }

                    // argsbool reports whether the sync itself succeeded; when false, argsData
                    // holds the response code used for the error text.
                    if(argsbool)
                    {
                        // Automatic reply forms are sent at once for this stop instead of being
                        // opened for the driver.
                        if(!autoList.isEmpty())
                        {
                            messaging
                                .getReplyAutomaticFormMessageWorker(null, mStopMessage, null, autoList)
                                .execute();
                        }

                        // With no failures the success screen leads to
                        // MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE, which opens the
                        // reply.
                        if(failList.size() == 0)
                        {
                            startConfirmActivityCanGoBack(
                                true,
                                getString(R.string.messaging_syn_form_template_success_title),
                                0,
                                true,
                                getString(R.string.messaging_syn_form_template_success_info),
                                null,
                                null,
                                false,
                                MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE);
                        }
                        else if(failList.size() == 1)
                        {
                            if(sentList.size() == 0)
                            {
                                IFormTemplate messageFormTemplate =
                                    mStopMessage.getFormTemplate();
                                // When the stop has only one reply form, the generic error text is
                                // used instead of listing form numbers.
                                if((messageFormTemplate != null) &&
                                    (messageFormTemplate.getReplyForms() != null) &&
                                    (messageFormTemplate.getReplyForms().size() == 1))
                                {
                                    startConfirmActivityCanGoBack(true,
                                        getString(R.string.messaging_syn_form_template_error_title),
                                        0,
                                        true,
                                        getString(R.string.messaging_syn_form_template_error_info),
                                        null,
                                        null,
                                        false,
                                        MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                                else
                                {
                                    startConfirmActivityCanGoBack(
                                        true,
                                        getString(R.string.messaging_syn_form_template_error_title),
                                        0,
                                        true,
                                        getString(R.string.messaging_syn_multi_form_template_one_failure_error_info,
                                            appendFormNumbers(failList)), null, null, false,
                                        MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                            }
                            else if(sentList.size() == 1)
                            {
                                // The message is chosen by the counts of sent and failed forms.
                                // For example, two sent and one failed uses the many-success,
                                // one-failure text with both lists.
                                startConfirmActivityCanGoBack(
                                    true,
                                    getString(R.string.messaging_syn_form_template_error_title),
                                    0,
                                    true,
                                    getString(R.string.messaging_syn_multi_form_template_one_success_one_failure_error_info,
                                        appendFormNumbers(sentList), appendFormNumbers(failList)),
                                    null, null, false,
                                    MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                            }
                            else
                            {
                                startConfirmActivityCanGoBack(
                                    true,
                                    getString(R.string.messaging_syn_form_template_error_title),
                                    0,
                                    true,
                                    getString(R.string.messaging_syn_multi_form_template_multi_success_one_failure_error_info,
                                        appendFormNumbers(sentList), appendFormNumbers(failList)),
                                    null, null, false,
                                    MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                            }
                        }
                        else
                        {
                            // Two or more failures use the multi-failure texts, again chosen by
                            // how many forms were fetched.
                            if(sentList.size() == 0)
                            {
                                startConfirmActivityCanGoBack(
                                    true,
                                    getString(R.string.messaging_syn_form_template_error_title),
                                    0,
                                    true,
                                    getString(R.string.messaging_syn_multi_form_template_multi_failure_error_info,
                                        appendFormNumbers(failList)), null, null, false,
                                    MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                            }
                            else if(sentList.size() == 1)
                            {
                                startConfirmActivityCanGoBack(
                                    true,
                                    getString(R.string.messaging_syn_form_template_error_title),
                                    0,
                                    true,
                                    getString(R.string.messaging_syn_multi_form_template_one_success_multi_failure_error_info,
                                        appendFormNumbers(sentList), appendFormNumbers(failList)),
                                    null, null, false,
                                    MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                            }
                            else
                            {
                                startConfirmActivityCanGoBack(
                                    true,
                                    getString(R.string.messaging_syn_form_template_error_title),
                                    0,
                                    true,
                                    getString(R.string.messaging_syn_multi_form_template_multi_success_multi_failure_error_info,
                                        appendFormNumbers(sentList), appendFormNumbers(failList)),
                                    null, null, false,
                                    MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                            }
                        }
                    }
                    else
                    {
                        // The retry prompt uses
                        // SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE, so Retry runs
                        // syncFormTemplates again.
                        startConfirmActivityCanGoBack(
                            true,
                            getString(R.string.messaging_syn_form_template_error_title),
                            0,
                            false,
                            HttpIgnitionErrors.getErrorMessageByResponseCode((Integer) argsData),
                            getString(R.string.btn_retry), getString(R.string.btn_cancel), false,
                            SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE);
                    }
                }
                else if(action.equals("com.dorderix.messaging.worker.network.not.available"))
                {
                    // With no network, the same retry prompt is built from the response code in
                    // argsData.
                    startConfirmActivityCanGoBack(
                        true,
                        getString(R.string.messaging_syn_form_template_error_title),
                        0,
                        false,
                        HttpIgnitionErrors.getErrorMessageByResponseCode((Integer) argsData),
                        getString(R.string.btn_retry),
                        getString(R.string.btn_cancel),
                        false,
                        SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE);
                }
            }
            // Returns 0 for every id and action.
            return 0;
        }
    };
}
