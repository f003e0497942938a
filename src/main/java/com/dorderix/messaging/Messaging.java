/*
 * Acts as the single entry point for messaging, implementing IMessaging by forwarding each call to
 * one of several places: the shared MessageDatabaseHelper for storage, static MessageUtils
 * helpers, the MessagingManager queue, or the MessagingApplication instance. Calls that need
 * MessagingApplication reach it in one of two ways. getMessagingApp blocks, polling until setup
 * finishes. getMessagingAppIfSetUp returns null straight away, and its callers then skip the work,
 * log a warning or return a default. Storage, parsing and factory calls never wait for setup. The
 * rest of the class builds Intents for FormMessageEditActivity and MessagingViewActivity, keyed by
 * the extra names that activity reads, and creates new message, field, widget, adapter and worker
 * objects.
 */
package com.dorderix.messaging;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.INotification;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.IRecallMessage;
import com.dorderix.messaging.contract.MessageNetResults;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.http.collector.IForm;
import com.dorderix.messaging.contract.http.collector.IFormMessagePictureHandle;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.contract.http.collector.ISyncMessagesResult;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.messaging.contract.util.IndexHolder;
import com.dorderix.messaging.contract.view.IViewWidget;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IFormInspectionCanadaDefectFieldView;
import com.dorderix.messaging.contract.view.form.IFormInspectionDefectFieldView;
import com.dorderix.messaging.form.DemoFormTemplate;
import com.dorderix.messaging.form.FormField;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.form.FormMessageData;
import com.dorderix.messaging.form.FormTemplateCategory;
import com.dorderix.messaging.form.FormTemplateParser;
import com.dorderix.messaging.form.Image;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.messaging.recall.RecallMessage;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.MessagingViewActivity;
import com.dorderix.messaging.view.adapter.MessageListAdapter;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.messaging.view.form.field.FormFieldViewFactory;
import com.dorderix.messaging.view.form.field.FormInspectionCanadaDefectFieldView;
import com.dorderix.messaging.view.form.field.FormInspectionDefectFieldView;
import com.dorderix.messaging.widget.AutoSavedMessagesWidget;
import com.dorderix.messaging.widget.MessagingWidget;
import com.dorderix.messaging.worker.ReplyAutomaticFormMessageWorker;
import com.dorderix.messaging.worker.SyncFormTemplateWorker;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * default implementation of Messaging interface
 *
 */
public class Messaging implements IMessaging
{
    /**
     * Tag used by the warnings that the non-blocking methods log when they find messaging not yet
     * set up.
     */
    private final String LOG_TAG = "Messaging";

    /**
     * Set once in the constructor and never reassigned, so every storage delegation below goes
     * through the same helper instance.
     */
    private MessageDatabaseHelper       mMsgDbHelper;

    /**
     * Works out to 250 × 1000 × 1000 = 250,000,000 nanoseconds, which is 250 milliseconds; this is
     * the park interval between setup checks in getMessagingApp.
     */
    private static final long WAIT_TIME = (250L * 1000L * 1000L);   // 250 milliseconds

    /**
     * 构造函数
     */
    public Messaging()
    {
        // The helper is fetched when this object is built, not on each call, so it must be
        // obtainable by the time a Messaging is constructed.
        mMsgDbHelper = MessageDatabaseHelper.getInstance();
    }

    /**
     * get MessagingApplication instance
     * @return the MessagingApplication instance
     */
    private MessagingApplication getMessagingApp()
    {
        // If no MessagingApplication instance exists yet, the loop below is skipped and null goes
        // back to the caller without any waiting.
        MessagingApplication mApp = MessagingApplication.getInstance();

        // Waiting only happens when an instance exists; a null instance falls straight through to
        // the return.
        if (mApp != null)
        {
            // wait for setup to finish
            while (!mApp.isSetUp())
            {
                // parkNanos may return early, for example on a spurious wakeup, so the loop
                // re-checks isSetUp after every park. There is no upper bound on the total wait:
                // the calling thread stays here for as long as setup is incomplete.
                LockSupport.parkNanos(WAIT_TIME);
            }
        }
        return mApp;
    }

    /**
     * Non-blocking counterpart of getMessagingApp: it returns null both when there is no instance
     * and when setup is unfinished, so callers cannot tell the two apart.
     */
    private MessagingApplication getMessagingAppIfSetUp()
    {
        MessagingApplication mApp = MessagingApplication.getInstance();

        if (mApp == null || !mApp.isSetUp())
        {
            return null;
        }

        return mApp;
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#isAppAvailable()
     */
    public boolean isAppAvailable()
    {
        // Asks ApplicationManager about a fixed numeric application identifier; the answer does
        // not depend on whether messaging has finished setup.
        return ApplicationManager.getInstance().isAppAvailable(65793);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#setWidgetDataAndRefreshMessageListScreen()
     */
    public void setWidgetDataAndRefreshMessageListScreen()
    {
        // Uses the non-blocking accessor; if messaging is not set up, the refresh is dropped
        // without any log entry, unlike readMessage.
        MessagingApplication mApp = getMessagingAppIfSetUp();

        if (mApp != null)
        {
            mApp.setWidgetDataAndRefreshMessageListScreen();
        }
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#deleteAutomaticReplyFailedMessages(String)
     */
    public void deleteAutomaticReplyFailedMessages(String driverId)
    {
        // Blocks until setup completes, then deletes; the result of getMessagingApp is used
        // without a null check.
        MessagingApplication mApp = getMessagingApp();
        mApp.deleteAutomaticReplyFailedMessages(driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#enqueue(com.dorderix.messaging.contract.IMessage, int)
     */
    public void enqueue(IMessage message, int command)
    {
        // Goes straight to the MessagingManager singleton without waiting for setup, so a message
        // can be queued even while MessagingApplication is still starting.
        MessagingManager.getInstance().enqueue(message, command);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#readMessage(com.dorderix.messaging.contract.IMessage)
     */
    public void readMessage(IMessage message)
    {
        // The read is handed over only if setup has finished; otherwise it is not retried here.
        MessagingApplication mApp = getMessagingAppIfSetUp();
        if (mApp != null)
        {
            mApp.readMessage(message);
        }
        else
        {
            // Only a warning is logged, so a message read before setup completes does not reach
            // MessagingApplication through this call.
            Logger.get().w(LOG_TAG, "readMessage(): messaging not set up yet, skipping");
        }
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getFormTemplate(long, String)
     */
    public IFormTemplate getFormTemplate(long formId, String driverId)
    {
        // Reads straight from the database helper with no setup wait; the other direct helper
        // delegations in this class behave the same way.
        return mMsgDbHelper.getFormTemplate(formId, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#replyWithAutomatedFormTemplate(com.dorderix.messaging.contract.form.IFormMessage, com.dorderix.messaging.contract.form.IFormTemplate)
     */
    public void replyWithAutomatedFormTemplate(IFormMessage formMessage, IFormTemplate formTemplate)
    {
        // This shorthand passes no activity, trip id 0 and stop id 0, and takes the driver id from
        // the current LoginApplication, so its result depends on who is logged in at call time.
        MessageUtils.replyWithAutomatedFormTemplate(formMessage, null, 0, 0, formTemplate,
                                                    LoginApplication.getInstance().getDriverId());
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#replyWithAutomatedFormTemplate(com.dorderix.messaging.contract.form.IFormMessage, com.dorderix.messaging.contract.trip.entity.IActivityDetail, com.dorderix.messaging.contract.form.IFormTemplate, String)
     */
    public void replyWithAutomatedFormTemplate(IFormMessage formMessage, IActivityDetail activity, IFormTemplate formTemplate, String driverId)
    {
        // Same as the full overload, with trip id and stop id both fixed at 0.
        MessageUtils.replyWithAutomatedFormTemplate(formMessage, activity, 0, 0, formTemplate, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#replyWithAutomatedFormTemplate(com.dorderix.messaging.contract.trip.entity.IActivityDetail, com.dorderix.messaging.contract.form.IFormTemplate)
     */
    public void replyWithAutomatedFormTemplate(IActivityDetail activity, IFormTemplate formTemplate)
    {
        // Unlike the other replyWithAutomatedFormTemplate overloads, this one goes through
        // MessagingApplication and therefore blocks until setup finishes.
        MessagingApplication mApp = getMessagingApp();
        mApp.replyWithAutomatedFormTemplate(activity, formTemplate);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#replyWithAutomatedFormTemplate(com.dorderix.messaging.contract.form.IFormMessage, com.dorderix.messaging.contract.trip.entity.IActivityDetail, long, long, com.dorderix.messaging.contract.form.IFormTemplate, String)
     */
    public void replyWithAutomatedFormTemplate(IFormMessage formMessage, IActivityDetail activity, long tripId, long stopId, IFormTemplate formTemplate, String driverId)
    {
        // Full overload; the three shorter ones either fill default values into the same
        // MessageUtils call or route through MessagingApplication.
        MessageUtils.replyWithAutomatedFormTemplate(formMessage, activity, tripId, stopId, formTemplate, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#startReplyOneTemplateActivity(android.content.Context, String, long, boolean)
     */
    public void startReplyOneTemplateActivity(Context context, String replyMessageId, long templateId, boolean isTripRelated)
    {
        MessagingApplication mApp = getMessagingAppIfSetUp();
        if (mApp != null)
        {
            // Starting the screen is delegated to MessagingApplication, which receives the
            // caller's Context.
            mApp.startReplyOneTemplateActivity(context, replyMessageId, templateId, isTripRelated);
        }
        else
        {
            // When setup is unfinished the screen is not opened, and the caller gets no signal
            // apart from this log line.
            Logger.get().w(LOG_TAG, "startReplyOneTemplateActivity(): messaging not set up yet, skipping");
        }
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#startOneTemplateActivity(android.content.Context, long, long, long, boolean)
     */
    public void startOneTemplateActivity(Context context, long templateId, long tripSid, long stopSid, boolean isTripRelated)
    {
        MessagingApplication mApp = getMessagingAppIfSetUp();
        if (mApp != null)
        {
            // Trip and stop ids are passed through unchanged to MessagingApplication.
            mApp.startOneTemplateActivity(context, templateId, tripSid, stopSid, isTripRelated);
        }
        else
        {
            // Same skip-and-warn behaviour as startReplyOneTemplateActivity.
            Logger.get().w(LOG_TAG, "startOneTemplateActivity(): messaging not set up yet, skipping");
        }
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getFormTemplateHeaderInfoByFormNumber(String, String)
     */
    public IFormTemplate getFormTemplateHeaderInfoByFormNumber(String formNumber, String driverId)
    {
        // Looks up the template by its form number rather than its numeric id; the driver id
        // scopes the lookup.
        return mMsgDbHelper.getFormTemplateHeaderInfoByFormNumber(formNumber, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#updateStopStatus(com.dorderix.messaging.contract.schedule.IScheduleStop)
     */
    public boolean updateStopStatus(IScheduleStop stop)
    {
        // The helper's boolean is returned unchanged; this layer adds no retry or logging.
        return mMsgDbHelper.updateStopStatus(stop);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#updateStopDepartureTime(String, com.dorderix.utility.datetime.DTDateTime)
     */
    public boolean updateStopDepartureTime(String stopMsgId, DTDateTime departureTime)
    {
        // The stop is identified by its message id, and the departure time is passed through as
        // given.
        return mMsgDbHelper.updateStopDepartureTime(stopMsgId, departureTime);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getAllScheduleStopList(String)
     */
    public List<IScheduleStop> getAllScheduleStopList(String driverId)
    {
        // Returns whatever list the helper builds for this driver, with no filtering or copying at
        // this level.
        return mMsgDbHelper.getAllScheduleStopList(driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#isStopMessageReplied(String, String)
     */
    public boolean isStopMessageReplied(String repliedMessageId, String replyFormTemplateNumber)
    {
        // Takes both the replied message id and the reply template's form number, so a stop can
        // count as replied for one template and not for another.
        return mMsgDbHelper.isStopMessageReplied(repliedMessageId, replyFormTemplateNumber);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#replaceFormField(String, List)
     */
    public String replaceFormField(String text, List<IFormFieldData> list)
    {
        // Pure text substitution done by MessageUtils; it needs neither the database nor setup.
        return MessageUtils.replaceFormField(text, list);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getAppLinkNoticeNumber()
     */
    public int getAppLinkNoticeNumber()
    {
        MessagingApplication mApp = getMessagingAppIfSetUp();
        if (mApp != null)
        {
            // Delegates the count to MessagingApplication once setup is done.
            return mApp.getAppLinkNoticeNumber();
        }
        // Before setup the result is 0, which cannot be told apart from a real count of zero.
        return 0;   // default to 0
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getFormTemplateByFormNumber(String, String)
     */
    public IFormTemplate getFormTemplateByFormNumber(String formNo, String driverId)
    {
        // Full template by form number, whereas getFormTemplateHeaderInfoByFormNumber returns
        // header data.
        return mMsgDbHelper.getFormTemplateByFormNumber(formNo, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getFormTemplatesByEventTrigger(String, String)
     */
    public List<IFormTemplate> getFormTemplatesByEventTrigger(String eventTrigger, String driverId)
    {
        // May return several templates for one trigger; the list comes straight from the helper.
        return mMsgDbHelper.getFormTemplatesByEventTrigger(eventTrigger, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#save(com.dorderix.messaging.contract.IMessage)
     */
    public boolean save(IMessage message)
    {
        // Single-message save; the boolean reports the helper's result.
        return mMsgDbHelper.save(message);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#save(java.util.List)
     */
    public void save(List<IMessage> list)
    {
        // List save has no return value, so the caller cannot learn from it whether any individual
        // message failed.
        mMsgDbHelper.save(list);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getMessagesByFunctionType(int, int, String)
     */
    public List<IMessage> getMessagesByFunctionType(int box,int type,String driverId){
        // The box and type integers are passed through unchecked; valid values are whatever the
        // helper's query accepts.
        return mMsgDbHelper.getMessagesByFunctionType(box,type,driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getMessagesAmountByFunctionType(int, int, String)
     */
    public int getMessagesAmountByFunctionType(int box, int type, String driverId) {
        // Count counterpart of getMessagesByFunctionType, using the same box, type and driver
        // arguments.
        return mMsgDbHelper.getMessagesAmountByFunctionType(box, type, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getFormMessageData(com.dorderix.messaging.contract.form.IFormMessage)
     */
    public void getFormMessageData(IFormMessage formMessage)
    {
        // Returns nothing: the helper fills the data into the formMessage passed in, so the caller
        // must keep and read that same object.
        mMsgDbHelper.getFormMessageData(formMessage);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#update(com.dorderix.messaging.contract.IMessage)
     */
    public boolean update(IMessage message)
    {
        // Updates the stored row for the given message object.
        return mMsgDbHelper.update(message);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#update(String, boolean)
     */
    public boolean update(String messageId, boolean isRead)
    {
        return false;
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#update(String, String)
     */
    public boolean update(String messageId, String driverId)
    {
        // Passes the message id and driver id on to the helper and returns its result.
        return mMsgDbHelper.update(messageId, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#update(String, long, boolean)
     */
    public boolean update(String messageId, long readTime, boolean finishAcknowledgeRead)
    {
        // Records the read time and the acknowledge-read flag for one message id in a single
        // helper call.
        return mMsgDbHelper.update(messageId, readTime, finishAcknowledgeRead);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#isQueueNull()
     */
    public boolean isQueueNull()
    {
        // Queue state lives in MessagingManager, not in the database helper.
        return MessagingManager.getInstance().isQueueNull();
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#saveFormTemplate(com.dorderix.messaging.contract.http.collector.IForm, String)
     */
    public boolean saveFormTemplate(IForm form, String driverId)
    {
        // This overload takes a collector IForm and goes through MessageUtils; the IFormTemplate
        // overload below writes straight to the helper.
        return MessageUtils.saveFormTemplate(form, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#saveFormTemplate(com.dorderix.messaging.contract.form.IFormTemplate, String)
     */
    public boolean saveFormTemplate(IFormTemplate formTemplate, String driverId)
    {
        // Saves an already-built template object directly, with no conversion step.
        return mMsgDbHelper.saveFormTemplate(formTemplate, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#updateFormTemplate(com.dorderix.messaging.contract.form.IFormTemplate, String)
     */
    public boolean updateFormTemplate(IFormTemplate formTemplate, String driverId)
    {
        // Update counterpart of the IFormTemplate save; both are scoped by driver id.
        return mMsgDbHelper.updateFormTemplate(formTemplate, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#saveFormCategory(com.dorderix.messaging.contract.form.IFormTemplateCategory, String)
     */
    public boolean saveFormCategory(IFormTemplateCategory formCategory, String driverId)
    {
        // Category saving goes through MessageUtils rather than the helper directly.
        return MessageUtils.saveFormCategory(formCategory, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#syncFormTemplate(String, List, MessageNetResults)
     */
    public boolean syncFormTemplate(String driverId, List<IFormTemplateHandle> handle, MessageNetResults results)
    {
        // The results object is handed to MessageUtils along with the handles; the boolean is
        // MessageUtils' own return value.
        return MessageUtils.syncFormTemplate(driverId, handle, results);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#retrieveMessages(String, boolean)
     */
    public boolean retrieveMessages(String driverId, boolean foreground)
    {
        // The return value is discarded on purpose: the call only blocks until messaging is set up
        // before MessageUtils retrieves messages.
        getMessagingApp();   // wait for messaging to be set up
        return MessageUtils.retrieveMessages(driverId, foreground);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getLastFormAndFormCategorySyncTime(String)
     */
    public DTDateTime getLastFormAndFormCategorySyncTime(String driverId)
    {
        // Per-driver timestamp of the last form and category sync, read from storage.
        return mMsgDbHelper.getLastFormAndFormCategorySyncTime(driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#updateLastFormAndFormCategorySyncTime(String, com.dorderix.utility.datetime.DTDateTime)
     */
    public boolean updateLastFormAndFormCategorySyncTime(String driverId, DTDateTime formSyncTime)
    {
        // Stores the sync time that getLastFormAndFormCategorySyncTime later returns for the same
        // driver.
        return mMsgDbHelper.updateLastFormAndFormCategorySyncTime(driverId, formSyncTime);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#deleteNotExistsFormTemplateByLogic(List)
     */
    public boolean deleteNotExistsFormTemplateByLogic(List<Long> formIdList)
    {
        // The id list is passed whole to the helper, which decides which stored templates count as
        // absent from it.
        return mMsgDbHelper.deleteNotExistsFormTemplateByLogic(formIdList);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getFormTemplateHeaderInfo(long, String)
     */
    public IFormTemplate getFormTemplateHeaderInfo(long formId, String driverId)
    {
        // Header lookup by numeric form id, the id-based twin of
        // getFormTemplateHeaderInfoByFormNumber.
        return mMsgDbHelper.getFormTemplateHeaderInfo(formId, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#resumeFormTemplate(long)
     */
    public boolean resumeFormTemplate(long formId)
    {
        // Takes only a form id with no driver id, unlike most template calls here.
        return mMsgDbHelper.resumeFormTemplate(formId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#deleteAllFormTemplatesByLogic(String)
     */
    public boolean deleteAllFormTemplatesByLogic(String logic)
    {
        // Scoped by a logic string rather than a driver id.
        return mMsgDbHelper.deleteAllFormTemplatesByLogic(logic);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#updateFormGlobalValidationFunction(String, String)
     */
    public boolean updateFormGlobalValidationFunction(String driverId, String globalValidationFunction)
    {
        // The validation function text is stored per driver and read back by
        // getFormGlobalValidationFunction.
        return mMsgDbHelper.updateFormGlobalValidationFunction(driverId, globalValidationFunction);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#downLoadPictures(List)
     */
    public List<IImage> downLoadPictures(List<IFormMessagePictureHandle> pictureHandle)
    {
        // Picture download blocks until setup finishes, then runs in MessagingApplication on the
        // calling thread.
        MessagingApplication mApp = getMessagingApp();
        return mApp.downLoadPictures(pictureHandle);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getManualFormTemplateHeaderInfoByFormNumber(String, String)
     */
    public IFormTemplate getManualFormTemplateHeaderInfoByFormNumber(String formNumber, String driverId)
    {
        // Separate helper query from getFormTemplateHeaderInfoByFormNumber, although both take the
        // same arguments.
        return mMsgDbHelper.getManualFormTemplateHeaderInfoByFormNumber(formNumber, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getStopStatus(com.dorderix.messaging.contract.schedule.IScheduleStop)
     */
    public boolean getStopStatus(IScheduleStop scheduleStop)
    {
        // Returns the helper's boolean for the given stop.
        return mMsgDbHelper.getStopStatus(scheduleStop);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getScheduleStopByMessageId(String)
     */
    public IScheduleStop getScheduleStopByMessageId(String formMessageId)
    {
        // Reverse lookup from a form message id to its schedule stop.
        return mMsgDbHelper.getScheduleStopByMessageId(formMessageId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#isFormTemplateExist(String, String)
     */
    public boolean isFormTemplateExist(String formNumber, String driverId)
    {
        // Existence check by form number; the overload below checks by numeric template id.
        return mMsgDbHelper.isFormTemplateExist(formNumber, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#isFormTemplateExist(long, String)
     */
    public boolean isFormTemplateExist(long templateId, String driverId)
    {
        // Same check keyed by template id.
        return mMsgDbHelper.isFormTemplateExist(templateId, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewFormMessage()
     */
    public IFormMessage getNewFormMessage()
    {
        // A new empty FormMessage on every call; no instance is shared between callers.
        return new FormMessage();
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewFormMessage(java.lang.String, java.lang.String, java.lang.String, int, int, int, com.dorderix.utility.datetime.DTDateTime, int, boolean, com.dorderix.utility.datetime.DTDateTime, java.lang.String, boolean, boolean, com.dorderix.utility.datetime.DTDateTime, boolean, boolean, com.dorderix.utility.datetime.DTDateTime, boolean, boolean, java.lang.String)
     */
    public IFormMessage getNewFormMessage(String messageId, String messageTitle, String messageBody, int messageBox, int messagePriority, int messageType, DTDateTime sentTime, int sendStatus, boolean isNeedReply, DTDateTime repliedTime, String replyMessageID, boolean isFinishReplied, boolean isNeedAcknowledgeReceived, DTDateTime receivedTime, boolean isFinishAcknowledgeReceived, boolean isNeedAcknowledgeRead, DTDateTime readTime, boolean isFinishAcknowledgeRead, boolean markAsDeleted, String driverId)
    {
        // Arguments go in strictly by position, so swapping two neighbouring parameters of the
        // same type (several booleans and DTDateTimes sit side by side) would still compile but
        // store values in the wrong fields.
        return new FormMessage(messageId, messageTitle, messageBody, messageBox, messagePriority, messageType, sentTime, sendStatus, isNeedReply, repliedTime, replyMessageID, isFinishReplied, isNeedAcknowledgeReceived, receivedTime, isFinishAcknowledgeReceived,
                                isNeedAcknowledgeRead, readTime, isFinishAcknowledgeRead, markAsDeleted, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewBaseMessage(java.lang.String, java.lang.String, java.lang.String, int, int, int, com.dorderix.utility.datetime.DTDateTime, boolean, com.dorderix.utility.datetime.DTDateTime, boolean, com.dorderix.utility.datetime.DTDateTime, boolean, com.dorderix.utility.datetime.DTDateTime, boolean)
     */
    public IMessage getNewBaseMessage(String messageId, String messageTitle, String messageBody, int messageBox, int messagePriority, int messageType, DTDateTime sentTime, boolean isNeedReply,
                                        DTDateTime repliedTime, boolean isNeedAcknowledgeReceived, DTDateTime receivedTime, boolean isNeedAcknowledgeRead, DTDateTime readTime, boolean markAsDeleted)
    {
        // The base message takes fewer fields than the form message: it has no send status, reply
        // message id, finished flags or driver id.
        return new BaseMessage(messageId, messageTitle, messageBody, messageBox, messagePriority, messageType, sentTime, isNeedReply, repliedTime, isNeedAcknowledgeReceived, receivedTime, isNeedAcknowledgeRead, readTime, markAsDeleted);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewBaseMessage()
     */
    public IMessage getNewBaseMessage()
    {
        // Empty BaseMessage, matching getNewFormMessage() for plain messages.
        return new BaseMessage();
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewRecallMessage()
     */
    public IRecallMessage getNewRecallMessage()
    {
        // Fresh RecallMessage for the caller to populate.
        return new RecallMessage();
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNotStartScheduleStopList(String)
     */
    public List<IScheduleStop> getNotStartScheduleStopList(String driverId)
    {
        // Only the stops the helper treats as not started, in contrast to getAllScheduleStopList.
        return mMsgDbHelper.getNotStartScheduleStopList(driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewFormMessageData()
     */
    public IFormMessageData getNewFormMessageData()
    {
        // Fresh form data container, typically filled by getFormMessageData.
        return new FormMessageData();
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getInboxMessages(String)
     */
    public List<IMessage> getInboxMessages(String driverId)
    {
        // Inbox view for one driver, whereas getAllMessages returns every box.
        return mMsgDbHelper.getInboxMessages(driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getMessageSettings()
     */
    public MessageSettings getMessageSettings()
    {
        MessagingApplication mApp = getMessagingAppIfSetUp();
        if (mApp != null)
        {
            // Settings come from MessagingApplication once setup has finished.
            return mApp.getMessageSettings();
        }

        // Callers before setup get default-constructed settings instead of null, so they need no
        // null check.
        Logger.get().w(LOG_TAG, "getMessageSettings(): messaging not set up yet, returning defaults");
        // The default object is newly created and not linked to MessagingApplication, so changes
        // made to it are not seen there.
        return new MessageSettings();
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Runs on the caller's database handle, so the schema upgrade happens inside the caller's
        // SQLite open and upgrade cycle.
        mMsgDbHelper.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#createDatabase(android.database.sqlite.SQLiteDatabase)
     */
    public void createDatabase(SQLiteDatabase db)
    {
        // Maps onto the helper's onCreate with the caller's database, so messaging tables are
        // created together with the caller's schema.
        mMsgDbHelper.onCreate(db);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#dropStorage(android.database.sqlite.SQLiteDatabase)
     */
    public void dropStorage(SQLiteDatabase database)
    {
        // Uses the database passed in, not one opened by the helper itself.
        mMsgDbHelper.dropStorage(database);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getMessageById(String)
     */
    public IMessage getMessageById(String messageId)
    {
        // Single lookup by message id.
        return mMsgDbHelper.getMessageById(messageId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getFormTemplateIdAndFormMessageForEventTriggerFromMessageIdList(List, String, String)
     */
    public Tuple<Long, IFormMessage> getFormTemplateIdAndFormMessageForEventTriggerFromMessageIdList(List<String> messageIdList, String eventTrigger,
                                                                                                       String driverId)
    {
        // Returns both the template id and the matching form message as a Tuple, so one helper
        // query answers both.
        return mMsgDbHelper.getFormTemplateIdAndFormMessageForEventTriggerFromMessageIdList(messageIdList,
                                                                                            eventTrigger, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getFormTemplateIdForEventTriggerFromFormNumbersList(List, String, String)
     */
    public long getFormTemplateIdForEventTriggerFromFormNumbersList(List<String> formNumbers, String eventTrigger,
                                                                    String driverId)
    {
        // Id-only variant that searches by form numbers instead of message ids.
        return mMsgDbHelper.getFormTemplateIdForEventTriggerFromFormNumbersList(formNumbers, eventTrigger, driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#createAlertMessage(String, String, int)
     */
    public IMessage createAlertMessage(String title, String content, int priority)
    {
        // getMessagingApp returns null only when there is no instance; if one exists it waits, so
        // this check only guards the no-instance case.
        MessagingApplication mApp = getMessagingApp();
        if (mApp != null)
        {
            return mApp.createAlertMessage(title, content, priority);
        }

        // Null means no MessagingApplication instance existed at all.
        return null;
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#saveAlertMessage(com.dorderix.common.contract.INotification)
     */
    public void saveAlertMessage(INotification not)
    {
        // Blocks like createAlertMessage; the notification is dropped without a log if no instance
        // exists.
        MessagingApplication mApp = getMessagingApp();
        if (mApp != null)
        {
            mApp.saveAlertMessage(not);
        }
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewFormFieldData(String, String)
     */
    public IFormFieldData getNewFormFieldData(String name, String value)
    {
        // Field data with no container name; the overload below also sets one.
        return new FormFieldData(name, value);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewFormFieldData(String, String, String)
     */
    public IFormFieldData getNewFormFieldData(String name, String value, String containerName)
    {
        // Adds a container name to the name and value pair.
        return new FormFieldData(name, value, containerName);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#deleteMessage(String)
     */
    public boolean deleteMessage(String messageId)
    {
        // Deletes by message id; the boolean is the helper's result.
        return mMsgDbHelper.deleteMessage(messageId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#deleteScheduleStopRelatedData(String)
     */
    public boolean deleteScheduleStopRelatedData(String messageId)
    {
        // Only the schedule-stop data tied to this message id is removed, through a helper call
        // separate from deleteMessage.
        return mMsgDbHelper.deleteScheduleStopRelatedData(messageId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewMessagingWidget(android.content.Context)
     */
    public IViewWidget getNewMessagingWidget(Context context)
    {
        // A new widget on each call, bound to the supplied Context.
        return new MessagingWidget(context);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewPendingMessagesWidget(android.content.Context)
     */
    public IViewWidget getNewPendingMessagesWidget(Context context)
    {
        // Same pattern as getNewMessagingWidget, for the auto-saved message list.
        return new AutoSavedMessagesWidget(context);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewMessageListAdapter(android.content.Context, List)
     */
    public ListAdapter getNewMessageListAdapter(Context context, List<OptionListItem> list)
    {
        // The returned adapter is the concrete MessageListAdapter that setMessageList later
        // expects.
        return new MessageListAdapter(context, list);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#parseFormTemplate(com.dorderix.messaging.contract.form.IFormTemplate)
     */
    public IFormTemplate parseFormTemplate(IFormTemplate formTemplate)
    {
        // Static parse; the object overload and the text overload below both go to
        // FormTemplateParser.
        return FormTemplateParser.parseFormTemplate(formTemplate);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#parseFormTemplate(String)
     */
    public IFormTemplate parseFormTemplate(String formTemplateText)
    {
        // Builds a template from raw template text.
        return FormTemplateParser.parseFormTemplate(formTemplateText);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getReplyAutomaticFormMessageWorker(com.dorderix.common.contract.IFeedbackSink, com.dorderix.messaging.contract.IMessage, com.dorderix.messaging.contract.trip.entity.IActivityDetail, List)
     */
    public AsyncTask<?, ?, ?> getReplyAutomaticFormMessageWorker(IFeedbackSink feedbackSink, IMessage message, IActivityDetail currentActivityDetail, List<String> replyFormNumbers)
    {
        // Only constructs the AsyncTask; the caller must still execute it.
        return new ReplyAutomaticFormMessageWorker(feedbackSink, message, currentActivityDetail, replyFormNumbers);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#setMessageList(android.widget.ListAdapter, List)
     */
    public void setMessageList(ListAdapter adapter, List<OptionListItem> list)
    {
        // The adapter must be one made by getNewMessageListAdapter, otherwise this cast throws
        // ClassCastException.
        MessageListAdapter messageListAdapter = (MessageListAdapter) adapter;
        messageListAdapter.setMessageList(list);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getSynFormTemplateWorker(com.dorderix.common.contract.IFeedbackSink, String, List)
     */
    public AsyncTask<?, ?, ?> getSynFormTemplateWorker(IFeedbackSink feedbackSink, String driverId, List<IFormTemplateHandle> list)
    {
        // Returns an unstarted task, as getReplyAutomaticFormMessageWorker does.
        return new SyncFormTemplateWorker(feedbackSink, driverId, list);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#genDemoTemplate(String)
     */
    public void genDemoTemplate(String driverId)
    {
        // Generates the demo template for the given driver through the DemoFormTemplate singleton.
        DemoFormTemplate.getInstance().genDemoTemplate(driverId);
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#getNewImage()
     */
    public IImage getNewImage()
    {
        // New empty image object.
        return new Image();
    }

    /**
     * (non-Javadoc)
     * @see com.dorderix.messaging.contract.IMessaging#doDownlinkMessageResult(List, com.dorderix.utility.datetime.DTDateTime, String, boolean)
     */
    public void doDownlinkMessageResult(List<ISyncMessagesResult> syncMessages, DTDateTime lastSyncTime, String driverId, boolean clearOldFormMessage)
    {
        // As in retrieveMessages, this call exists only to block until setup finishes before the
        // downlink result is processed.
        getMessagingApp();   // wait for messaging to be set up
        MessageUtils.doDownlinkMessageResult(syncMessages, lastSyncTime, driverId, clearOldFormMessage);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#formatFormNumber(String)
     */
    public String formatFormNumber(String formNumber)
    {
        // String formatting only; no storage or setup needed.
        return MessageUtils.formatFormNumber(formNumber);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getAllFromCategory(String)
     */
    public List<IFormTemplateCategory> getAllFromCategory(String driverId)
    {
        // All template categories for this driver, read from storage.
        return mMsgDbHelper.getAllFromCategory(driverId);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getNewFormTemplateCategory()
     */
    public IFormTemplateCategory getNewFormTemplateCategory()
    {
        // New empty category for the caller to fill and pass to saveFormCategory.
        return new FormTemplateCategory();
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#saveStopStatus(IScheduleStop)
     */
    public boolean saveStopStatus(IScheduleStop scheduleStop)
    {
        // Save counterpart of updateStopStatus; both hand the stop to the helper.
        return mMsgDbHelper.saveStopStatus(scheduleStop);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#deleteAllFormTemplates()
     */
    public boolean deleteAllFormTemplates()
    {
        // The helper method is named deleteAllFormTemplate in the singular; the result is passed
        // through.
        return mMsgDbHelper.deleteAllFormTemplate();
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#sendFormMessage(String, MessageNetResults)
     */
    public boolean sendFormMessage(String messageId, MessageNetResults results)
    {
        // Blocks until setup finishes before sending.
        MessagingApplication mApp = getMessagingApp();

        if(mApp != null)
        {
            // Sending is done by MessagingApplication, which also receives the results holder.
            return mApp.sendFormMessage(messageId, results);
        }

        // False is reached only when no MessagingApplication instance exists.
        return false;
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getReplyOneFormIntent(Context, IActivityDetail, long, boolean)
     */
    public Intent getReplyOneFormIntent(Context parent, IActivityDetail currentActivityDetail, long templateId, boolean isTripRelated)
    {
        // Always opens the edit screen with COMMAND_SEND_CONDUCT_ACTIVITY and the template id
        // under TEMP_FORM_KEY.
        Intent replyToEvent = new Intent(parent, FormMessageEditActivity.class);
        replyToEvent.putExtra("TEMP_FORM_KEY", templateId);
        replyToEvent.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_SEND_CONDUCT_ACTIVITY);
        // The planned flag is true only for a non-null, planned activity; for example, a null
        // activity gives false, and so does an unplanned one.
        replyToEvent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_IS_PLANNED",
                currentActivityDetail != null && !currentActivityDetail.isUnPlannedActivity());
        replyToEvent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_IS_TRIP_RELATED", isTripRelated);

        // With no activity, only the template, command, planned flag and trip flag are set; no
        // activity id extra is added.
        if (currentActivityDetail != null)
        {
            if (currentActivityDetail.isUnPlannedActivity())
            {
                // For an unplanned activity the activity object itself is passed, since its UUID
                // is the only id sent for it.
                replyToEvent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY", currentActivityDetail);
                IStopDetail stopDetail = currentActivityDetail.getStop();
                // Parent stop and grandparent trip extras are added only when the activity has a
                // stop; otherwise both are left out.
                if (stopDetail != null)
                {
                    replyToEvent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_PARENT_STOP", stopDetail);
                    replyToEvent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_GRANDPARENT_TRIP", stopDetail.getTrip());
                }
                // Unplanned activities are identified by their UUID string.
                replyToEvent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_ID", currentActivityDetail.getActivityUUID());
            }
            else
                replyToEvent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_ID", Long.toString(currentActivityDetail.getSID()));
        }

        // Planned activities are identified by their numeric SID turned into a string, so SID 42
        // is sent as "42".
        return replyToEvent;
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getReplyOneFormIntent(Context, long)
     */
    public Intent getReplyOneFormIntent(Context parent, long templateId)
    {
        // Plain new-form Intent: COMMAND_SEND and the template id only, with no trip flag,
        // activity or reply id.
        Intent newForm = new Intent(parent, FormMessageEditActivity.class);
        newForm.putExtra("TEMP_FORM_KEY", templateId);
        newForm.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_SEND);
        return newForm;
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#hasRequiredFields(IFormTemplate)
     */
    public boolean hasRequiredFields(IFormTemplate formTemplate) {
        // Starts false, so a template with no fields reports no required fields.
        boolean required = false;
        // The template is parsed on every call, so the parse cost is paid each time.
        List<IFormField> allFieldsInTemplate = parseFormTemplate(formTemplate).getFormFieldList();
        for (IFormField field : allFieldsInTemplate) {
            // We know there is a required field, no need to iterate anymore
            if (field.isRequired()) {
                // Stops at the first required field; later fields are not examined.
                required = true;
                break;
            }
        }
        return required;
    }


    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getFormMessageEditIntent(Context, String, boolean, IActivityDetail , long, boolean, String, IStopDetail, ITripDetail, boolean)
     */
    public Intent getFormMessageEditIntent(Context parent, String currentActivityId, boolean isReplyForm, IActivityDetail currentActivityDetail , long templateId, boolean isPlanned, String messageId, IStopDetail stopDetail, ITripDetail tripDetail, boolean isTripRelated)
    {
        // The template id and trip flag are always set; the other extras depend on isReplyForm.
        Intent newForm = new Intent(parent, FormMessageEditActivity.class);
        newForm.putExtra("TEMP_FORM_KEY", templateId);
        newForm.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_IS_TRIP_RELATED", isTripRelated);
        // When isReplyForm is true, the activity branch is taken with
        // COMMAND_SEND_CONDUCT_ACTIVITY, and messageId is not used.
        if(isReplyForm)
        {
            newForm.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_ID", currentActivityId);
            newForm.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_SEND_CONDUCT_ACTIVITY);
            newForm.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY", currentActivityDetail);
            newForm.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_PARENT_STOP", stopDetail);
            // The stop and trip are passed as supplied, so nulls are put as nulls rather than left
            // out.
            newForm.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_GRANDPARENT_TRIP", tripDetail);
            // Here the planned flag comes from the isPlanned parameter, not from the activity as
            // in getReplyOneFormIntent.
            newForm.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_IS_PLANNED", isPlanned);
        }
        else
        {
            // When isReplyForm is false, the message type extra is set to 1 and the reply message
            // id is passed with COMMAND_REPLY; the activity, stop and trip parameters are ignored.
            newForm.putExtra("com.dorderix.messaging.view.form.form.message.type", 1);
            newForm.putExtra("com.dorderix.messaging.view.form.reply.message.id", messageId);
            newForm.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_REPLY);
        }
        return newForm;
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getMessageViewIntent(Context, String)
     */
    public Intent getMessageViewIntent(Context parent, String messageId)
    {
        // The viewer receives the message id under the extra key ending in "position".
        Intent messageIntent = new Intent(parent, MessagingViewActivity.class);
        messageIntent.putExtra("com.dorderix.messaging.view.position", messageId);
        return messageIntent;
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getReplyOneTemplateIntent(Context, long, String, boolean)
     */
    public Intent getReplyOneTemplateIntent(Context parent, long templateId, String replyMessageId, boolean isTripRelated)
    {
        Intent replayMessageIntent = new Intent(parent,FormMessageEditActivity.class);
        // Sets the same extras as the non-activity branch of getFormMessageEditIntent, plus the
        // trip-related flag.
        replayMessageIntent.putExtra("com.dorderix.messaging.view.form.form.message.type", 1);
        replayMessageIntent.putExtra("TEMP_FORM_KEY", templateId);
        replayMessageIntent.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_REPLY);
        replayMessageIntent.putExtra("com.dorderix.messaging.view.form.reply.message.id", replyMessageId);
        replayMessageIntent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_IS_TRIP_RELATED", isTripRelated);
        return replayMessageIntent;
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#dispatchMessageQueue()
     */
    public boolean dispatchMessageQueue()
    {
        // Queue dispatch is handled by MessagingManager, like enqueue and isQueueNull.
        return MessagingManager.getInstance().dispatchMessageQueue();
    }

    public AbsFieldView getBaseFieldLabelView(Context context, IFieldBase field, IFormMessage formMessage, IndexHolder indexHolder)
    {
        // Label view for a field, built by the static factory with the shared index holder.
        return FormFieldViewFactory.getBaseFieldLabelView(context, field, formMessage, indexHolder);
    }

    public AbsFieldView getBaseFieldView(Context context, IFieldBase field, IFormMessage formMessage, IndexHolder indexHolder)
    {
        // Input view counterpart of getBaseFieldLabelView, with the same arguments.
        return FormFieldViewFactory.getBaseFieldView(context, field, formMessage, indexHolder);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getAllMessages(String)
     */
    public List<IMessage> getAllMessages(String driverId)
    {
        // Every stored message for the driver, with no filtering by box.
        return mMsgDbHelper.getAllMessages(driverId);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getAllMessages(String, List, DTDateTime)
     */
    public List<IMessage> getAllMessages(String driverId, List<String> formIdList, DTDateTime queryTime)
    {
        // Narrowed by form id list and query time, both of which the helper interprets.
        return mMsgDbHelper.getAllMessages(driverId, formIdList, queryTime);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#getFormGlobalValidationFunction(String)
     */
    public String getFormGlobalValidationFunction(String driverId)
    {
        // Reads back the per-driver text stored by updateFormGlobalValidationFunction.
        return mMsgDbHelper.getFormGlobalValidationFunction(driverId);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#isFormDefectFieldValueChecked(IFormFieldData)
     */
    public boolean isFormDefectFieldValueChecked(IFormFieldData formFieldData)
    {
        // The check is a static method on the defect field view, so no view instance is needed.
        return FormInspectionDefectFieldView.isFormDefectFieldValueChecked(formFieldData);
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#isFormCanadianDefectFieldValueChecked(IFormFieldData)
     */
    public boolean isFormCanadianDefectFieldValueChecked(IFormFieldData formFieldData)
    {
        // Canadian variant of the same static check, on its own view class.
        return FormInspectionCanadaDefectFieldView.isFormDefectFieldValueChecked(formFieldData);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#isEmail(String)
     */
    public boolean isEmail(String emailAddress)
    {
        // Format checks here and in the next three methods go to MessageUtils and need neither
        // setup nor storage.
        return MessageUtils.isEmail(emailAddress);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#isWebUrl(String)
     */
    public boolean isWebUrl(String urlString)
    {
        // URL format check in MessageUtils.
        return MessageUtils.isWebUrl(urlString);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#isPhoneNumber(String)
     */
    public boolean isPhoneNumber(String phoneNumber)
    {
        // Phone number format check in MessageUtils.
        return MessageUtils.isPhoneNumber(phoneNumber);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#isRealNumber(String)
     */
    public boolean isRealNumber(String text)
    {
        // Numeric text check in MessageUtils.
        return MessageUtils.isRealNumber(text);
    }

    /**
     * (非 Javadoc)
     *
     * @see com.dorderix.messaging.contract.IMessaging#setDefaultEnableComment(boolean)
     */
    public void setDefaultEnableComment(boolean enable)
    {
        // Goes through a static method, so the setting is not tied to any one view instance.
        FormInspectionDefectFieldView.setDefaultEnableComment(enable);
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#setCanadianDefaultEnableComment(boolean)
     */
    public void setCanadianDefaultEnableComment(boolean enable)
    {
        // Same static setting for the Canadian defect view class.
        FormInspectionCanadaDefectFieldView.setDefaultEnableComment(enable);
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#getStopRelatedLocationByStopMessageId(String)
     */
    public String getStopRelatedLocationByStopMessageId(String stopMessageId)
    {
        // Location text for a stop, looked up by the stop's message id.
        return mMsgDbHelper.getStopRelatedLocationByStopMessageId(stopMessageId);
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#getNewFormInspectionDefectFieldView(Context, int)
     */
    public IFormInspectionDefectFieldView getNewFormInspectionDefectFieldView(Context context, int index)
    {
        // The view is built around a blank FormField and blank FormFieldData; only the index comes
        // from the caller.
        return new FormInspectionDefectFieldView(context, new FormField(), new FormFieldData(), index);
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#getNewFormInspectionCanadaDefectFieldView(Context, int)
     */
    public IFormInspectionCanadaDefectFieldView getNewFormInspectionCanadaDefectFieldView(Context context, int index)
    {
        // Canadian counterpart, built the same way around blank field objects.
        return new FormInspectionCanadaDefectFieldView(context, new FormField(), new FormFieldData(), index);
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#groomData(String, List)
     */
    public void groomData(String driverId, List<String> messageIdList)
    {
        // Passes the driver id and message id list to the helper in one call.
        mMsgDbHelper.groomData(driverId, messageIdList);
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#getTemplateFromMessage(IFormMessage, String)
     */
    public IFormTemplate getTemplateFromMessage(IFormMessage formMessage, String driverId)
    {
        // Resolves the template for a given message through MessageUtils for the given driver.
        return MessageUtils.getTemplateFromMessage(formMessage, driverId);
    }

    /**
     * (非 Javadoc)
     *
     * @see IMessaging#saveReplyStopMessage(IFormMessage)
     */
    public void saveReplyStopMessage(IFormMessage formMessage)
    {
        // Stores the reply stop message through the helper and returns nothing to the caller.
        mMsgDbHelper.saveReplyStopMessage(formMessage);
    }
}
