/*
 * Runs the driver messaging feature. Messages live in the local database, and each server
 * operation (send, reply, acknowledge, delete, picture download) uses its own request/response
 * pair. Each of these methods looks up the stored message, sends one request and writes the
 * outcome back into the row. Most user actions only flag a row and enqueue a QueueCommand on
 * MessagingManager, and restore() re-enqueues unfinished work at setup. onSetup must run first
 * because it sets mLoginApplication, which the driver-id lookups read. When the integration flag
 * is on, a content observer reloads notifications through an AsyncTask and replaces the
 * database-based badge and newest unread message with values built from them.
 */
package com.dorderix.messaging;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.dorderix.common.contract.application.setting.ISettingItemClickedListener;
import com.dorderix.common.contract.application.setting.SettingLayout;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessagingApplication;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessageNetResults;
import com.dorderix.messaging.contract.MessagePriority;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.Notification;
import com.dorderix.messaging.contract.NotificationContentContract;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.http.collector.IFormMessagePictureHandle;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.util.SortTimeComparator;
import com.dorderix.messaging.view.MessagingBoxListActivity;
import com.dorderix.messaging.view.MessagingSettingsActivity;
import com.dorderix.messaging.view.MessagingSmartFormsActivity;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.setting.SettingInfoFactory;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.PackageHelper;
import com.pelrarel.ignition.common.Roadnet;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;
import com.pelrarel.ignition.http.collector.SyncFormMessagesPicturesResult;
import com.pelrarel.ignition.http.request.DeleteMessagesRequest;
import com.pelrarel.ignition.http.request.MessagingReadRequest;
import com.pelrarel.ignition.http.request.MessagingReceivedRequest;
import com.pelrarel.ignition.http.request.MessagingReplyFormRequest;
import com.pelrarel.ignition.http.request.MessagingReplyRequest;
import com.pelrarel.ignition.http.request.MessagingSendFormRequest;
import com.pelrarel.ignition.http.request.MessagingSendRequest;
import com.pelrarel.ignition.http.request.SyncFormMessagesPicturesRequest;
import com.pelrarel.ignition.http.response.DeleteMessagesResponse;
import com.pelrarel.ignition.http.response.MessagingReadResponse;
import com.pelrarel.ignition.http.response.MessagingReceivedResponse;
import com.pelrarel.ignition.http.response.MessagingReplyFormResponse;
import com.pelrarel.ignition.http.response.MessagingReplyResponse;
import com.pelrarel.ignition.http.response.MessagingSendFormResponse;
import com.pelrarel.ignition.http.response.MessagingSendResponse;
import com.pelrarel.ignition.http.response.SyncFormMessagesPicturesResponse;
import com.pelrarel.ignition.lib.util.ImageCompressionUtils;
import com.pelrarel.ignition.session.DeviceSession;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Acts as a bus event handler only between onSetup and onDestroy, which add and remove its
 * DepartStop subscription.
 */
public class MessagingApplication extends BaseApplication implements IMessagingApplication, IBusEventHandler
{
    private static final String LOG_TAG = "MessagingApplication";

    /**
     * Selects the list being viewed, numbered 0 to 9 as mapped in getMessageListByType.
     * isCurrentMessageInbox treats 0 to 3 as inbox views. It starts at 0 and is reset to 0 when
     * startScreen opens the list screen.
     */
    private int mCurrentMessageType = 0;
    /**
     * Cached result of the last setNewestUnreadHighPriorityMessage call, or null when there is
     * nothing to show. getNewestUnreadHighPriorityMessage returns it without touching the
     * database.
     */
    private IMessage newestUnreadMessage;
    /**
     * Newest unacknowledged inbound notification. Only NotificationUpdateTask writes it, clearing
     * it at the start of every reload, so it stays null while the integration flag is off.
     */
    private Notification mNewestUnreadNotification;
    /**
     * Sort direction for the inbox views. onSetup loads it only when the driver has a stored
     * preference; otherwise it keeps the Java default of false.
     */
    private boolean mIsTimeAscending;
    private MessageSettings mMessageSettings;
    private LoginApplication mLoginApplication;
    /**
     * The list screen that called registerDashboardUI, or null. While it is set, startScreen does
     * not open another list screen, and data changes refresh it through
     * refreshMessagingBoxListScreen.
     */
    private MessagingBoxListActivity mMessageBoxListActivity;

    /**
     * Resolved once from the container while the object is constructed, before the constructor
     * body runs.
     */
    protected final IDriverLogUtils mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
    private final MessageDatabaseHelper mMessageDatabaseHelper;
    /**
     * Number of unacknowledged notifications from the last reload. It is the badge value only
     * while the integration flag is on; otherwise the database unread count is used.
     */
    private int mNotificationCount;

    public MessagingApplication()
    {
        super();
        mMessageDatabaseHelper = MessageDatabaseHelper.getInstance();
        mNotificationCount = 0;
    }

    /**
     * Returns the instance that ApplicationManager holds under a fixed id, cast to this class,
     * rather than creating a new one.
     */
    public static MessagingApplication getInstance()
    {
        return ((MessagingApplication) ApplicationManager.getInstance().getApplicationById(65793));
    }

    /**
     * Both listeners ignore the ISettingInfo argument and start their activity from the click
     * context. getSettingsList hands them to the settings factory.
     */
    private ISettingItemClickedListener mISettingItemClickedListener = new ISettingItemClickedListener()
    {
        @Override
        public void onSettingItemClicked(Context context, ISettingInfo info)
        {
            Intent intent = new Intent(context, MessagingSettingsActivity.class);
            context.startActivity(intent);
        }
    };
    /**
     * Opens the smart forms screen. getSettingsList registers it only when the setting module
     * enables smart forms.
     */
    private ISettingItemClickedListener mSmartFormsItemClickedListener = new ISettingItemClickedListener()
    {
        @Override
        public void onSettingItemClicked(Context context, ISettingInfo info)
        {
            Intent intent = new Intent(context, MessagingSmartFormsActivity.class);
            context.startActivity(intent);
        }
    };

    @Override
    public void onCreate(String s)
    {
        super.onCreate(s);

    }

    /**
     * The isSetUp guard makes setup idempotent. The flag is set only after every step has run, so
     * an exception partway leaves the application not set up and a later call tries again.
     */
    @Override
    public void onSetup()
    {
        if (isSetUp())
        {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }
        // LoginApplication must be fetched before restore() and the preference lookup, because
        // both read the driver id from it.
        mLoginApplication = LoginApplication.getInstance();
        restore();

        // Creates the image directory before any form image is written to it or read back from it
        // by addImageData.
        MessageUtils.createDir(ImageCompressionUtils.XRS_IMG_PATH);
        // Reads the stored sort flag only when a preference row exists for this driver; otherwise
        // the field keeps its current value.
        if (mMessageDatabaseHelper.isSortByTimeAscendingExist(mLoginApplication.getDriverId()))
        {
            mIsTimeAscending = mMessageDatabaseHelper.getSortByTimeAscending(mLoginApplication.getDriverId());
        }

        final Context context = IgnitionApp.getContext();
        if (isRoadnetMessagingIntegrationEnabled(context))
        {
            // The observer gets its own handler thread, so change callbacks are delivered on that
            // thread rather than the main looper.
            HandlerThread notificationHandlerThread = new HandlerThread("notificationobserver");
            notificationHandlerThread.start();
            NotificationObserver observer = new NotificationObserver(new Handler(notificationHandlerThread.getLooper()));
            // Calling onChange directly loads the current notifications once, so the badge is
            // filled before the first change is reported.
            observer.onChange(true);
            // Registered with notifyForDescendants true, so a change to any URI beneath the
            // notifications URI also triggers a reload.
            context.getContentResolver().registerContentObserver(
                NotificationContentContract.getNotificationsUri(),
                true,
                observer
            );
        }
        // With this subscription, handler() queues auto-saved trip messages whenever a DepartStop
        // event arrives.
        EventBus.handleBusEventSubscribe(true, BusEvent.DepartStop, this);

        setIsSetUp(true);
    }

    /**
     * Returns early unless set up, so repeated calls do nothing. The bus subscription is removed
     * before the base teardown, and the flag is cleared last.
     */
    @Override
    public void onDestroy()
    {
        if (!isSetUp())
        {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }
        EventBus.handleBusEventSubscribe(false, BusEvent.DepartStop, this);

        super.onDestroy();

        setIsSetUp(false);
    }

    /**
     * When the integration flag is on, first tries the external messaging activity; PackageHelper
     * reports whether it started. MessagingBoxListActivity opens only if that did not start and no
     * list screen is registered.
     */
    @Override
    protected void startScreen(Context context)
    {
        boolean isStarted = false;

        // Attempt to start Roadnet messaging activity.
        if (isRoadnetMessagingIntegrationEnabled(context))
        {
            isStarted = PackageHelper.startActivity(Roadnet.getMessageActivity(), context);
        }

        if (!isStarted && mMessageBoxListActivity == null)
        {
            // Opening the list from here always starts on the inbox-all view, whatever view was
            // selected before.
            setCurrentMessageType(0);
            Intent intent = new Intent(context, MessagingBoxListActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing when no list screen is registered, so it is harmless to call from background
     * updates.
     */
    private void refreshMessagingBoxListScreen()
    {
        if (mMessageBoxListActivity != null)
        {
            mMessageBoxListActivity.refreshScreen();
        }
    }

    /**
     * The activity is cast, so only a MessagingBoxListActivity may be passed; any other type
     * throws ClassCastException. The reference is kept until unregisterDashboardUi clears it.
     */
    public void registerDashboardUI(Activity act)
    {
        mMessageBoxListActivity = (MessagingBoxListActivity) act;
    }

    public void unregisterDashboardUi()
    {
        mMessageBoxListActivity = null;
    }

    /**
     * Order matters. The badge is set first, then the newest unread message is recomputed, then
     * the screen is refreshed so it reads both fresh values. NotificationUpdateTask and
     * saveAlertMessage both end by calling this method.
     */
    public void setWidgetDataAndRefreshMessageListScreen()
    {
        String driverId = mLoginApplication.getDriverId();

        // Under the integration flag the badge shows the notification count from the last reload.
        // Otherwise it shows the database count of unread inbox messages for the logged-in driver.
        if (isRoadnetMessagingIntegrationEnabled(IgnitionApp.getContext()))
        {
            setAppLinkNoticeNumber(mNotificationCount);
        } else
        {
            setAppLinkNoticeNumber(mMessageDatabaseHelper.getInboxUnreadMessageAmount(driverId));
        }

        setNewestUnreadHighPriorityMessage();

        refreshMessagingBoxListScreen();
    }

    /**
     * Returns the cached value only. Call setWidgetDataAndRefreshMessageListScreen first for a
     * current one.
     */
    public IMessage getNewestUnreadHighPriorityMessage()
    {
        return newestUnreadMessage;

    }

    /**
     * Under the integration flag the result is built in memory from mNewestUnreadNotification and
     * is never saved. Without the flag it is the database's newest unread high-priority inbox
     * message for the logged-in driver.
     */
    private void setNewestUnreadHighPriorityMessage()
    {
        if (isRoadnetMessagingIntegrationEnabled(IgnitionApp.getContext()))
        {
            if (mNewestUnreadNotification != null)
            {
                IMessage message = new BaseMessage();
                // The notification timestamp in milliseconds serves as both the received time and
                // the reply time of the built message.
                DTDateTime now = new DTDateTime(mNewestUnreadNotification.getTimestamp().getTime());

                // Build an inbox message from the newest unread Roadnet notification.
                message.setMessageBody(mNewestUnreadNotification.getText());
                // The sender becomes the title and the notification text the body. Priority is
                // fixed at medium whatever the notification carries.
                message.setMessageTitle(mNewestUnreadNotification.getSender());
                message.setMessagePriority(MessagePriority.PRIORITY_MEDIUM);
                message.setNeedAcknowledgeReceived(false);
                message.setReceivedTime(now);
                message.setAcknowledgeReceivedStatus(false);
                message.setNeedAcknowledgeRead(false);
                message.setAcknowledgeReadStatus(true);
                message.setNeedReplied(false);
                message.setRepliedStatus(true);
                message.setReplyTime(now);
                message.setMessageBox(MessageBox.BOX_INBOX);
                message.setMessageType(MessageType.TYPE_TEXT);
                message.setDriverId(mLoginApplication.getDriverId());

                newestUnreadMessage = message;
            } else
            {
                newestUnreadMessage = null;
            }
        } else
        {
            newestUnreadMessage = mMessageDatabaseHelper.getNewestUnreadHighPriorityMessage(mLoginApplication.getDriverId());
        }
    }

    /**
     * Replies with an automated form when there is no received message: the message argument is
     * null and both trip and stop sids are 0.
     */
    void replyWithAutomatedFormTemplate(IActivityDetail activityDetail, IFormTemplate formTemplate)
    {
        MessageUtils.replyWithAutomatedFormTemplate(null, activityDetail, 0L, 0L, formTemplate, mLoginApplication.getDriverId());
    }

    /**
     * Opens the form editor in reply mode for messageId, using template templateKey. Intent extras
     * are keyed by literal strings, so these names must match the reading activity exactly.
     */
    void startReplyOneTemplateActivity(Context context, String messageId,
                                       long templateKey, boolean isTripRelatedForm)
    {
        Intent intent = new Intent(context, FormMessageEditActivity.class);
        intent.putExtra("com.dorderix.messaging.view.form.form.message.type", 1);
        intent.putExtra("TEMP_FORM_KEY", templateKey);
        // COMMAND_REPLY here, against COMMAND_SEND in startOneTemplateActivity, is what separates
        // the two editor modes.
        intent.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_REPLY);
        intent.putExtra("com.dorderix.messaging.view.form.reply.message.id", messageId);
        intent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_IS_TRIP_RELATED", isTripRelatedForm);

        context.startActivity(intent);
    }

    /**
     * Opens the same editor in send mode. No reply id is passed, and the trip and stop sids tie
     * the new form to a stop when they are non-zero.
     */
    void startOneTemplateActivity(Context context, long templateKey,
                                  long tripSid, long stopSid, boolean isTripRelatedForm)
    {
        Intent intent = new Intent(context, FormMessageEditActivity.class);
        intent.putExtra("TEMP_FORM_KEY", templateKey);
        intent.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_SEND);
        intent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_TRIP_SID", tripSid);
        intent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_STOP_SID", stopSid);
        intent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_IS_TRIP_RELATED", isTripRelatedForm);

        context.startActivity(intent);
    }

    public int getCurrentMessageType()
    {
        return mCurrentMessageType;
    }

    public void setCurrentMessageType(int mCurrentMessageType)
    {
        this.mCurrentMessageType = mCurrentMessageType;
    }

    /**
     * Views 0 through 3 count as inbox; 4 to 9 and any other value do not.
     */
    public boolean isCurrentMessageInbox()
    {
        return (mCurrentMessageType == 0 || // inbox all
            mCurrentMessageType == 1 || // inbox alert
            mCurrentMessageType == 3 || // inbox form
            mCurrentMessageType == 2);// inbox text
    }


    /**
     * Sends a stored text message once. It returns true only for server status 0 or 65, and both
     * move the message to the sent box with success status, in memory and in its row. A missing or
     * deleted message returns false without a request. Status 2, status 30, any other status, or
     * no network also return false and leave the row unchanged.
     */
    public boolean sendMessage(String messageId, MessageNetResults messageNetResults)
    {
        IMessage message;
        message = mMessageDatabaseHelper.getMessageById(messageId);
        if (message == null || message.isMarkedDeleted())
        {
            return false;
        }

        DeviceSession deviceSession = DeviceSession.getInstance();
        // A fresh random UUID serves as the request id on every call, so each attempt is a new
        // request.
        MessagingSendRequest request = new MessagingSendRequest(
            UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            message.getDriverId(),
            VehicleApplication.getLinkedVehicleSid(), 114, message);
        // The response object is filled by request.send; its status is only meaningful when send
        // returned true.
        MessagingSendResponse response = new MessagingSendResponse();
        boolean isNetAvailable = request.send(response);
        Logger.get().i(LOG_TAG, "sendMessage(): response code: " + response.getResponseStatusString());

        // When given, messageNetResults records whether the server was reached, so a caller can
        // tell an offline failure from a server rejection.
        if (messageNetResults != null)
        {
            messageNetResults.setIsNetAvailable(isNetAvailable);
        }

        if (isNetAvailable)
        {
            if (response.getResponseStatus() == 2)
            {
                Logger.get().e(LOG_TAG, "sendMessage(): server-side error: " + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 30)
            {
                Logger.get().e(LOG_TAG, "sendMessage(): user not found: " + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 0 || response.getResponseStatus() == 65)
            {
                message.setSendStatus(MessageSendStatus.STATUS_SUCCESS);
                message.setMessageBox(MessageBox.BOX_SENT);

                ContentValues values = new ContentValues();
                values.put("MESSAGE_SEND_STATUS", message.getSendStatus());
                values.put("MESSAGE_BOX", message.getMessageBox());
                mMessageDatabaseHelper.update(message.getMessageId(), values);

                if (response.getResponseStatus() == 65)
                {
                    Logger.get().w(LOG_TAG, "sendMessage(): message ID already exists: " + response.getResponseStatusString());
                } else
                {
                    Logger.get().i(LOG_TAG, "sendMessage(): success");
                }

                return true;
            }
        }

        // Reached with no network or with an unlisted status. Both return false and leave the
        // message where it was.
        Logger.get().e(LOG_TAG, "sendMessage(): failed: " + response.getResponseStatusString());
        return false;
    }

    /**
     * send form message
     *
     * @param messageId
     * @param messageNetResults
     * @return boolean
     */
    public boolean sendFormMessage(String messageId, MessageNetResults messageNetResults)
    {
        IMessage message;
        message = mMessageDatabaseHelper.getMessageById(messageId);
        // A row that is flagged deleted is not sent, even if it is still queued.
        if (message == null || message.isMarkedDeleted())
        {
            return false;
        }

        IFormMessage formMessage = (IFormMessage) message;
        // The actual activity sid must be resolved before sending. When it cannot be, the result
        // is recorded as network available, so the caller sees a plain failure rather than an
        // offline one.
        if (!validateMessageActualActivitySid(formMessage))
        {
            if (messageNetResults != null)
            {
                messageNetResults.setIsNetAvailable(true);
            }
            return false;
        }

        // Fills formMessage with its form data from the database, then addImageData loads the
        // image bytes. Both must happen before the request is built from the message.
        mMessageDatabaseHelper.getFormMessageData(formMessage);

        addImageData(formMessage);

        DeviceSession deviceSession = DeviceSession.getInstance();

        MessagingSendFormRequest request = new MessagingSendFormRequest(
            UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            message.getDriverId(),
            VehicleApplication.getLinkedVehicleSid(),
            130,
            message);

        MessagingSendFormResponse response = new MessagingSendFormResponse();
        boolean isNetAvailable = request.send(response);
        // Image bytes are dropped right after the send, whatever the outcome, so the message
        // object stops holding them.
        clearImageData(formMessage);

        if (messageNetResults != null)
        {
            messageNetResults.setIsNetAvailable(isNetAvailable);
        }

        if (isNetAvailable)
        {
            // Status 2 and status 30 fail without changing the row. Only 0 and 65 mark the form as
            // sent.
            if (response.getResponseStatus() == 2)
            {
                Logger.get().e(LOG_TAG, "sendFormMessage(): form message(" + message.getMessageTitle() + ", " + message.getMessageId() + ")" +
                    " server-side error: " + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 30)
            {
                Logger.get().e(LOG_TAG, "sendFormMessage(): user not found: " + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 0 || response.getResponseStatus() == 65)
            {
                message.setSendStatus(MessageSendStatus.STATUS_SUCCESS);
                message.setMessageBox(MessageBox.BOX_SENT);

                ContentValues values = new ContentValues();
                values.put("MESSAGE_SEND_STATUS", message.getSendStatus());
                values.put("MESSAGE_BOX", message.getMessageBox());
                mMessageDatabaseHelper.update(message.getMessageId(), values);

                if (response.getResponseStatus() == 65)
                {
                    Logger.get().e(LOG_TAG, "sendFormMessage(): form message ID already exists: " + response.getResponseStatusString());
                } else
                {
                    Logger.get().i(LOG_TAG, "sendFormMessage(): success: " + response.getResponseStatusString());
                }

                // link the sent form message to its trip/stop in the driver log
                long tripSid = ((IFormMessage) message).getTripSid();
                long stopSid = ((IFormMessage) message).getStopSid();

                // A driver-log link is made only when the form carries a trip or stop sid; both
                // being 0 means the form is not tied to a trip.
                if (tripSid != 0L || stopSid != 0L)
                {
                    // mDriverLogManager is inherited from the base class. The link uses the
                    // message's sent time and the original messageId.
                    IDriverLog driverLog = mDriverLogManager.getLog(message.getDriverId());
                    mDriverLogUtils.createTripInboundMessageLink(driverLog, message.getSentTime(), tripSid, stopSid, messageId);
                }

                return true;
            }
        }

        // Also reached when the network was available but the status was not handled above.
        Logger.get().e(LOG_TAG, "sendFormMessage(): failed to send form message(" + message.getMessageTitle() + ", "
                + message.getMessageId() + ") " + response.getResponseStatusString());
        return false;
    }

    /**
     * Returns false for a null message, or when a needed actual activity sid cannot be found;
     * otherwise true. Work happens only when the form points at a planned activity sid or an
     * unplanned stop UUID while its actual sid is still 0. A form with neither, or with an actual
     * sid already, passes unchanged.
     */
    private boolean validateMessageActualActivitySid(IFormMessage message)
    {
        if (message == null)
        {
            return false;
        }
        boolean isUnplannedActivity;

        if ((message.getPlanActivitySID() != 0L || !StringUtils.isEmpty(message.getUnPlannedStopUUID())) && message.getActualActivitySID() == 0L)
        {
            // An unplanned stop UUID takes precedence. The activity is then found by stop UUID and
            // activity UUID inside the trip; otherwise it is found by planned sid.
            isUnplannedActivity = !StringUtils.isEmpty(message.getUnPlannedStopUUID());
            IActivityDetail planActivity = null;
            long actualActivitySid = 0;
            ITripDetail tripDetail;
            if (isUnplannedActivity)
            {
                // A trip or stop that is no longer in the trip database leaves planActivity null,
                // which ends in a false return.
                tripDetail = TripDatabaseHelper.getInstance().getTripById(message.getActivityTripID());
                if (tripDetail != null)
                {
                    IStopDetail stopDetail = tripDetail.getStopByUUID(message.getUnPlannedStopUUID());
                    if (stopDetail != null)
                    {
                        planActivity = stopDetail.getActivityByUUID(message.getUnPlannedActivityUUID());
                    }
                }

            } else
            {
                tripDetail = TripDatabaseHelper.getInstance().getTripById(message.getActivityTripID());
                if (tripDetail != null)
                {
                    planActivity = tripDetail.getActivityBySID(message.getPlanActivitySID());
                }
            }

            if (planActivity != null)
            {
                // An actual sid already on the trip activity is reused. Otherwise the trip
                // application records the activity and returns the new actual sid.
                if (planActivity.getActualSID() != 0)
                {
                    actualActivitySid = planActivity.getActualSID();
                } else
                {
                    actualActivitySid = TripApplication.getInstance().updateRouteActivityInfo(mLoginApplication.getDriverId(), planActivity.getStop().getTrip().getID(),
                        planActivity.getStop().getUnplannedUUID(), !planActivity.isUnPlannedActivity(), planActivity.getID(), true).getActivityActualSid();
                    // When a new actual sid was created for an unplanned activity, that activity's
                    // automatic form is also sent.
                    if (actualActivitySid != 0 && planActivity.isUnPlannedActivity())
                    {
                        TripApplication.getInstance().sendAutoFormOfNewActivity(planActivity);
                    }
                }
            } else
            {
                actualActivitySid = 0;
                Logger.get().w(LOG_TAG, "validateMessageActualActivitySid(): cannot not get the activity");
            }

            // The resolved sid is written to the message and to its row, so a later send skips
            // this lookup. Example: planned sid 42 with actual 0, and a trip activity whose actual
            // sid is 7, sets the form's actual sid to 7 and returns true.
            if (actualActivitySid != 0)
            {
                message.setActualActivitySID(actualActivitySid);
                ContentValues values = new ContentValues();
                values.put("COLUMN_ACTUAL_ACTIVITY_SID", actualActivitySid);
                mMessageDatabaseHelper.update(message.getMessageId(), values);
            } else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a stored text reply and returns true for statuses 0, 65 and 60. The reply moves to the
     * sent box, and the message it answers (getReplyMessageID) is flagged replied if it still
     * exists. Statuses 1, 2, 30 and 64, any other status, or no network return false without
     * database changes.
     */
    public boolean replyMessage(String messageId,
                                MessageNetResults messageNetResults)
    {
        IMessage message = mMessageDatabaseHelper.getMessageById(messageId);
        if (message == null || message.isMarkedDeleted())
        {
            return false;
        }

        DeviceSession deviceSession = DeviceSession.getInstance();

        MessagingReplyRequest request = new MessagingReplyRequest(
            UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            message.getDriverId(),
            VehicleApplication.getLinkedVehicleSid(), 115, message);

        MessagingReplyResponse response = new MessagingReplyResponse();
        boolean isNetAvailable = request.send(response);
        Logger.get().i(LOG_TAG, "replyMessage(): message response code: " + response.getResponseStatusString());

        if (messageNetResults != null)
        {
            messageNetResults.setIsNetAvailable(isNetAvailable);
        }

        if (isNetAvailable)
        {
            // Each rejected status has its own log line. All of them return false and leave the
            // reply in its current box.
            if (response.getResponseStatus() == 1)
            {
                Logger.get().e(LOG_TAG, "replyMessage(): general error: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                    + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 2)
            {
                Logger.get().e(LOG_TAG, "replyMessage(): server-side error: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                    + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 30)
            {
                Logger.get().e(LOG_TAG, "replyMessage(): user not found: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                    + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 64)
            {
                Logger.get().e(LOG_TAG, "replyMessage(): inbox message cannot be replied: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                    + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 0 || response.getResponseStatus() == 65
                || response.getResponseStatus() == 60)
            {
                message.setSendStatus(MessageSendStatus.STATUS_SUCCESS);
                message.setMessageBox(MessageBox.BOX_SENT);


                ContentValues values = new ContentValues();
                values.put("MESSAGE_SEND_STATUS", message.getSendStatus());
                values.put("MESSAGE_BOX", message.getMessageBox());
                mMessageDatabaseHelper.update(message.getMessageId(), values);

                // Update received message
                IMessage receivedMessage = mMessageDatabaseHelper.getMessageById(message.getReplyMessageID());
                // If the original message has been deleted, only the reply row is updated.
                if (receivedMessage != null)
                {
                    receivedMessage.setRepliedStatus(true);
                    values = new ContentValues();
                    values.put("MESSAGE_IS_FINISH_REPLY", receivedMessage.isReplied());
                    mMessageDatabaseHelper.update(receivedMessage.getMessageId(), values);
                }

                if (response.getResponseStatus() == 65)
                {
                    Logger.get().w(LOG_TAG, "replyMessage(): reply message already exists: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                        + response.getResponseStatusString());
                } else if (response.getResponseStatus() == 60)
                {
                    Logger.get().e(LOG_TAG, "replyMessage(): inbox message not found: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                        + response.getResponseStatusString());
                } else
                {
                    Logger.get().i(LOG_TAG, "replyMessage(): success: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                        + response.getResponseStatusString());
                }
                return true;
            }
        }

        Logger.get().e(LOG_TAG, "replyMessage(): failed: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") " + response.getResponseStatus());
        return false;
    }

    /**
     * For driver id "omnidemodriver1" nothing is sent: the reply is marked sent locally and the
     * method returns true. For every other driver the form data and images are loaded and sent,
     * and the same status rules as replyMessage apply. A missing or deleted message returns false.
     */
    public boolean replyFormMessage(String messageId,
                                    MessageNetResults messageNetResults)
    {
        IMessage message = mMessageDatabaseHelper.getMessageById(messageId);
        if (message == null || message.isMarkedDeleted())
        {
            return false;
        }

        if ("omnidemodriver1".equals(message.getDriverId()))
        {
            message.setSendStatus(MessageSendStatus.STATUS_SUCCESS);
            message.setMessageBox(MessageBox.BOX_SENT);

            ContentValues values = new ContentValues();
            values.put("MESSAGE_SEND_STATUS", message.getSendStatus());
            values.put("MESSAGE_BOX", message.getMessageBox());
            mMessageDatabaseHelper.update(message.getMessageId(), values);

            // Update received message
            IMessage receivedMessage = mMessageDatabaseHelper.getMessageById(message.getReplyMessageID());

            // updateReplyStopMessageSentStatus runs even when the original message is gone.
            mMessageDatabaseHelper.updateReplyStopMessageSentStatus(message);

            if (receivedMessage != null)
            {
                receivedMessage.setRepliedStatus(true);
                values = new ContentValues();
                values.put("MESSAGE_IS_FINISH_REPLY", receivedMessage.isReplied());
                mMessageDatabaseHelper.update(receivedMessage.getMessageId(), values);

                TripApplication tripApplication = TripApplication.getInstance();
                // Arrival at the linked schedule stop is triggered only when all of these hold:
                // the original is a ScheduleStop, the reply is a form whose template is not
                // automated, the stop has not started, and no stop is in progress.
                if (tripApplication != null && receivedMessage instanceof ScheduleStop && message instanceof IFormMessage)
                {
                    IScheduleStop stop = mMessageDatabaseHelper.getScheduleStopByMessageId(receivedMessage.getMessageId());

                    final IFormMessage formMessage = (IFormMessage) message;
                    IFormTemplate templateHeader = MessageUtils.getTemplateFromMessage(formMessage, formMessage.getDriverId());

                    if (templateHeader != null && !templateHeader.isAutomatedForm() && stop.isNotStart() && !tripApplication.hasStopsInProgress())
                    {
                        stop.triggerArrival();
                    }
                }
            }

            return true;
        }

        // From here on the message must be a form message; the cast throws ClassCastException
        // otherwise.
        IFormMessage formMessage = (IFormMessage) message;

        // As in sendFormMessage, the form data and image bytes are loaded before the request is
        // built, and the bytes are cleared right after the send.
        mMessageDatabaseHelper.getFormMessageData(formMessage);

        addImageData(formMessage);

        DeviceSession deviceSession = DeviceSession.getInstance();

        MessagingReplyFormRequest request = new MessagingReplyFormRequest(
            UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            message.getDriverId(),
            VehicleApplication.getLinkedVehicleSid(), 131, message);

        MessagingReplyFormResponse response = new MessagingReplyFormResponse();
        boolean isNetAvailable = request.send(response);
        clearImageData(formMessage);

        if (messageNetResults != null)
        {
            messageNetResults.setIsNetAvailable(isNetAvailable);
        }

        if (isNetAvailable)
        {
            // Status 1 fails here as in replyMessage, so form replies reject the same statuses as
            // text replies.
            if (response.getResponseStatus() == 1)
            {
                Logger.get().e(LOG_TAG, "replyFormMessage(): general error: " + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 2)
            {
                Logger.get().e(LOG_TAG, "replyFormMessage(): server-side error: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                    + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 30)
            {
                Logger.get().e(LOG_TAG, "replyFormMessage(): user not found: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                    + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 64)
            {
                Logger.get().e(LOG_TAG, "replyFormMessage(): inbox message cannot be replied: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                    + response.getResponseStatusString());
                return false;
            } else if (response.getResponseStatus() == 0 || response.getResponseStatus() == 65
                || response.getResponseStatus() == 60)
            {
                message.setSendStatus(MessageSendStatus.STATUS_SUCCESS);
                message.setMessageBox(MessageBox.BOX_SENT);

                ContentValues values = new ContentValues();
                values.put("MESSAGE_SEND_STATUS", message.getSendStatus());
                values.put("MESSAGE_BOX", message.getMessageBox());
                mMessageDatabaseHelper.update(message.getMessageId(), values);

                // Update received message
                IMessage receivedMessage = mMessageDatabaseHelper.getMessageById(message.getReplyMessageID());

                mMessageDatabaseHelper.updateReplyStopMessageSentStatus(message);

                if (receivedMessage != null)
                {
                    receivedMessage.setRepliedStatus(true);
                    values = new ContentValues();
                    values.put("MESSAGE_IS_FINISH_REPLY", receivedMessage.isReplied());
                    mMessageDatabaseHelper.update(receivedMessage.getMessageId(), values);

                    TripApplication tripApplication = TripApplication.getInstance();
                    if (tripApplication != null && receivedMessage instanceof ScheduleStop)
                    {
                        IScheduleStop stop = mMessageDatabaseHelper.getScheduleStopByMessageId(receivedMessage.getMessageId());

                        IFormTemplate templateHeader = null;
                        if (formMessage.getFormTemplate() != null)
                        {
                            // The network path reads the template header from the database by
                            // template id, whereas the path above uses MessageUtils. A form
                            // without a template gives null here and never triggers arrival.
                            templateHeader = mMessageDatabaseHelper.getFormTemplateHeaderInfo(formMessage.getFormTemplate().getFormTemplateId(), formMessage.getDriverId());
                        }

                        if (templateHeader != null && !templateHeader.isAutomatedForm() && stop.isNotStart() && !tripApplication.hasStopsInProgress())
                        {
                            stop.triggerArrival();
                        }
                    }
                }

                // Status 65 and status 60 are logged at error level but have already been treated
                // as success above.
                if (response.getResponseStatus() == 65)
                {
                    Logger.get().e(LOG_TAG, "replyFormMessage(): reply form already exists: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                        + response.getResponseStatusString());
                } else if (response.getResponseStatus() == 60)
                {
                    Logger.get().e(LOG_TAG, "replyFormMessage(): inbox message not found: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                        + response.getResponseStatusString());
                } else
                {
                    Logger.get().i(LOG_TAG, "replyFormMessage(): success: " + "(" + message.getMessageTitle() + ", " + message.getMessageId() + ") "
                        + response.getResponseStatusString());
                }
                return true;
            }
        }

        Logger.get().e(LOG_TAG, "replyFormMessage(): failed: Message title:" + message.getMessageTitle() + " "
                + response.getResponseStatusString());
        return false;

    }

    /**
     * Handles a recall form. Its template is looked up locally by form number and synced from the
     * server when missing. If the template is automated and its event trigger is empty or "None",
     * the message that recallMessage replies to is answered with that template. Returns true when
     * a local template existed or the sync succeeded, and only then deletes the recall row. A
     * failed sync returns false and keeps the row.
     */
    public boolean replyWithAutomaticFormMessage(IMessage recallMessage, MessageNetResults messageNetResults)
    {
        boolean isReplied = false;

        IFormMessage recallFormMessage = (IFormMessage) recallMessage;

        String driverId = mLoginApplication.getDriverId();

        IFormTemplate templateHeader = null;
        IFormTemplate templateHeaderRecall = recallFormMessage.getFormTemplate();
        if (templateHeaderRecall != null)
        {
            templateHeader = mMessageDatabaseHelper.getFormTemplateHeaderInfoByFormNumber(templateHeaderRecall.getFormNumber(), driverId);
        }

        if (templateHeader != null)
        {
            // Upper-casing both sides makes the "None" test case-insensitive, so "none" or "NONE"
            // count the same as an empty trigger. Any other trigger skips the automatic reply but
            // still counts as handled.
            if (templateHeader.isAutomatedForm() && (StringUtils.isEmpty(templateHeader.getMessageEventTrigger()) || "None".toUpperCase().equals(templateHeader.getMessageEventTrigger().toUpperCase())))
            {
                // The reply goes to the message the recall points at, and only when that message
                // is still stored as a form message.
                IMessage replyMessage = mMessageDatabaseHelper.getMessageById(recallMessage.getReplyMessageID());
                if (replyMessage instanceof IFormMessage)
                {
                    MessageUtils.replyWithAutomatedFormTemplate(
                        (IFormMessage) replyMessage,
                        null,
                        0L, 0L,
                        templateHeader,
                        driverId);
                } else
                {
                    Logger.get().i(LOG_TAG, "replyWithAutomaticFormMessage(): replied form message "
                            + recallFormMessage.getMessageTitle() + " is deleted.");
                }
            } else
            {
                Logger.get().i(LOG_TAG, "replyWithAutomaticFormMessage(): reply form is not automatic.");
            }
            // Set to true even when no reply is sent, so the recall is deleted whenever a template
            // was found locally.
            isReplied = true;
        } else
        {
            List<IFormTemplateHandle> handleList = new ArrayList<IFormTemplateHandle>();

            FormTemplateHandle templateHandle = new FormTemplateHandle();
            templateHandle.setFormNumber(recallFormMessage.getFormTemplate().getFormNumber());

            handleList.add(templateHandle);

            // Syncs only this one form number. On success the header is looked up again, and a
            // template that is still missing is logged as not assigned to the driver.
            isReplied = MessageUtils.syncFormTemplate(driverId, handleList, messageNetResults);
            if (isReplied)
            {
                templateHeader = mMessageDatabaseHelper.getFormTemplateHeaderInfoByFormNumber(recallFormMessage.getFormTemplate().getFormNumber(), driverId);
                if (templateHeader != null)
                {
                    if (templateHeader.isAutomatedForm() && (StringUtils.isEmpty(templateHeader.getMessageEventTrigger()) || "None".toUpperCase().equals(templateHeader.getMessageEventTrigger().toUpperCase())))
                    {
                        IMessage replyMessage = mMessageDatabaseHelper.getMessageById(recallMessage.getReplyMessageID());
                        if (replyMessage instanceof IFormMessage)
                        {
                            MessageUtils.replyWithAutomatedFormTemplate(
                                (IFormMessage) replyMessage,
                                null,
                                0L, 0L,
                                templateHeader,
                                driverId);
                        } else
                        {
                            Logger.get().i(LOG_TAG, "replyWithAutomaticFormMessage(): replied form message "
                                    + recallFormMessage.getMessageTitle() + " is deleted.");
                        }
                    } else
                    {
                        Logger.get().i(LOG_TAG, "replyWithAutomaticFormMessage(): reply form is not automatic.");
                    }
                } else
                {
                    Logger.get().e(LOG_TAG, "replyWithAutomaticFormMessage(): form template "
                            + recallFormMessage.getFormTemplate().getFormNumber() + " is not assigned to " + driverId);
                }
            }
        }

        // The recall row is deleted outright, not flagged, so nothing is queued for the server.
        if (isReplied)
        {
            mMessageDatabaseHelper.deleteMessage(recallFormMessage.getMessageId());
        }

        return isReplied;

    }

    //delete message from server and local db ,according the messages box
    List<IMessage> deleteMessages(List<IMessage> messageList, MessageNetResults messageNetResults)
    {
        Logger.get().v(LOG_TAG, "deleteMessages(): begin");

        List<IMessage> restMessage = null;
        if (messageList.isEmpty())
        {
            return restMessage;
        }

        List<IMessage> inboxMessages = new ArrayList<IMessage>();
        List<IMessage> outboxMessage = new ArrayList<IMessage>();
        for (IMessage message : messageList)
        {
            switch (message.getMessageBox())
            {
                case MessageBox.BOX_INBOX:
                    inboxMessages.add(message);
                    break;
                case MessageBox.BOX_SENT:
                    outboxMessage.add(message);
                    break;
                default:
                    // The stored row is re-read because the list entry's box may be out of date. A
                    // message with no row is skipped silently.
                    IMessage savedMessage = mMessageDatabaseHelper.getMessageById(message.getMessageId());
                    if (savedMessage != null)
                    {
                        if (savedMessage.getMessageBox() == MessageBox.BOX_OUTBOX && savedMessage.getSendStatus() == MessageSendStatus.STATUS_SENDING)
                        {
                            mMessageDatabaseHelper.deleteMessage(message.getMessageId());

                        } else if (savedMessage.getMessageBox() == MessageBox.BOX_OUTBOX && savedMessage.getSendStatus() == MessageSendStatus.STATUS_FAILED)
                        {
                            mMessageDatabaseHelper.deleteMessage(message.getMessageId());

                        } else if (savedMessage.getMessageBox() == MessageBox.BOX_SENT && savedMessage.getSendStatus() == MessageSendStatus.STATUS_SUCCESS)
                        {
                            outboxMessage.add(savedMessage);
                        } else
                        {
                            Logger.get().e(LOG_TAG, "deleteMessages(): unknown message type. " +
                                "[Message id : " + savedMessage.getMessageId() + "; " +
                                "Message Box : " + savedMessage.getMessageBox() + "; " +
                                "Message Send Status : " + savedMessage.getSendStatus() + "]");
                        }
                    }
                    break;
            }
        }

        // messageNetResults is dereferenced here, so callers must pass one whenever inbox messages
        // are present. If inbox messages remain and the network was down, the sent request is
        // skipped and all sent-box messages are returned too. Example: 2 inbox and 1 sent while
        // offline returns all 3 after a single request.
        if (!inboxMessages.isEmpty())
        {
            List<IMessage> restInboxMessage = deleteMessages(inboxMessages, MessageBox.BOX_INBOX, messageNetResults);
            if (!restInboxMessage.isEmpty())
            {
                restMessage = new ArrayList<IMessage>(restInboxMessage);
                if (!messageNetResults.isNetAvailable() && !outboxMessage.isEmpty())
                {
                    restMessage.addAll(outboxMessage);
                    return restMessage;
                }
            }
        }
        if (!outboxMessage.isEmpty())
        {
            // Reached when there were no inbox messages, when they were all deleted, or when the
            // network was up. Leftovers here are appended to any inbox leftovers.
            List<IMessage> restOutboxMessage = deleteMessages(outboxMessage, MessageBox.BOX_SENT, messageNetResults);
            if (!restOutboxMessage.isEmpty())
            {
                if (restMessage == null)
                {
                    restMessage = new ArrayList<IMessage>();
                }
                restMessage.addAll(restOutboxMessage);
            }
        }

        return restMessage;
    }

    /**
     * Deleting a message of type 3 removes it only locally, because those messages are created on
     * the device and never reach the server. Messages that still need a reply are kept. All other
     * messages are flagged deleted and queued with command COMMAND_DELETE for the server delete.
     */
    public void deleteAllReadMessages()
    {
        Logger.get().v(LOG_TAG, "deleteAllReadMessages(): begin");

        // A null or empty result does nothing.
        List<IMessage> messageList = mMessageDatabaseHelper.getAllReadMessages(mLoginApplication.getDriverId());
        if (messageList != null && !messageList.isEmpty())
        {
            for (IMessage message : messageList)
            {
                // Alert messages are removed from the database at once and never queued for the
                // server.
                if (message.getMessageType() == MessageType.TYPE_ALERT)
                {
                    mMessageDatabaseHelper.deleteMessage(message.getMessageId());

                } else if (message.isNeedReplied() && !message.isReplied())
                {
                    // Messages that need a reply and have not been replied to are kept entirely,
                    // neither flagged nor queued.
                    continue;
                } else
                {
                    // The row is only flagged MARKED_DELETED here. The queued COMMAND_DELETE does
                    // the server work, and restore() re-queues unfinished deletes.
                    message.markAsDeleted();
                    ContentValues values = new ContentValues();
                    values.put("MARKED_DELETED", message.isMarkedDeleted());
                    mMessageDatabaseHelper.update(message.getMessageId(), values);
                    MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_DELETE);
                }
            }
        }
    }

    /**
     * Applies the same rules as deleteAllReadMessages to the driver's unread messages: alerts are
     * removed locally, unreplied messages that need a reply are kept, and the rest are flagged and
     * queued.
     */
    public void deleteAllUnreadMessages()
    {
        Logger.get().v(LOG_TAG, "deleteAllUnreadMessages(): begin");

        List<IMessage> messageList = mMessageDatabaseHelper.getAllUnreadMessages(mLoginApplication.getDriverId());
        if (messageList != null && !messageList.isEmpty())
        {
            for (IMessage message : messageList)
            {
                if (message.getMessageType() == MessageType.TYPE_ALERT)
                {
                    mMessageDatabaseHelper.deleteMessage(message.getMessageId());
                } else if (message.isNeedReplied() && !message.isReplied())
                {
                    continue;
                } else
                {
                    message.markAsDeleted();
                    ContentValues values = new ContentValues();
                    values.put("MARKED_DELETED", message.isMarkedDeleted());
                    mMessageDatabaseHelper.update(message.getMessageId(), values);
                    MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_DELETE);
                }
            }
        }
    }

    /**
     * Sent messages get no reply check: every one that is not an alert is flagged and queued for
     * deletion.
     */
    public void deleteAllSentMessages()
    {
        Logger.get().v(LOG_TAG, "deleteAllSentMessages(): begin");

        List<IMessage> messageList = mMessageDatabaseHelper.getAllSentMessages(mLoginApplication.getDriverId());
        if (messageList != null && !messageList.isEmpty())
        {
            for (IMessage message : messageList)
            {
                if (message.getMessageType() == MessageType.TYPE_ALERT)
                {
                    mMessageDatabaseHelper.deleteMessage(message.getMessageId());
                } else
                {
                    message.markAsDeleted();
                    ContentValues values = new ContentValues();
                    values.put("MARKED_DELETED", message.isMarkedDeleted());
                    mMessageDatabaseHelper.update(message.getMessageId(), values);
                    MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_DELETE);
                }
            }
        }
    }

    /**
     * Drafts are deleted only from the local database, and no server request is queued for them.
     */
    public void deleteAllDraftMessages()
    {
        List<IMessage> messageList = getDraftMessageList();
        if (!messageList.isEmpty())
        {
            for (IMessage message : messageList)
            {
                mMessageDatabaseHelper.deleteMessage(message.getMessageId());
            }
        }
    }

    /**
     * Unsent drafts (box BOX_OUTBOX with status STATUS_SENDING) are skipped here, as are inbox messages
     * that still need a reply. Everything else is flagged deleted and queued for the server.
     */
    public void deleteAllMessages()
    {
        Logger.get().v(LOG_TAG, "deleteAllMessages(): begin");

        List<IMessage> messageList = mMessageDatabaseHelper.getAllDeleteMessages(mLoginApplication.getDriverId());
        if (messageList != null && !messageList.isEmpty())
        {
            for (IMessage message : messageList)
            {
                // Alerts are checked before the box conditions, so an alert in any box is removed
                // locally and never queued.
                if (message.getMessageType() == MessageType.TYPE_ALERT)
                {
                    mMessageDatabaseHelper.deleteMessage(message.getMessageId());
                } else if (message.getMessageBox() == MessageBox.BOX_OUTBOX && message.getSendStatus() == MessageSendStatus.STATUS_SENDING)
                {
                    // do nothing
                } else if (message.getMessageBox() == MessageBox.BOX_INBOX && message.isNeedReplied() && !message.isReplied())
                {
                    //do nothing
                } else
                {
                    message.markAsDeleted();
                    ContentValues values = new ContentValues();
                    values.put("MARKED_DELETED", message.isMarkedDeleted());
                    mMessageDatabaseHelper.update(message.getMessageId(), values);
                    MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_DELETE);
                }
            }
        }
    }

    /**
     * Queues every auto-saved trip message (view 9) for sending. Because it goes through
     * getMessageListByType, it also sets the current view to 9, so isCurrentMessageInbox returns
     * false until the view is changed again.
     */
    private void sendAllAutoSavedMessages()
    {
        Logger.get().v(LOG_TAG, "sendAllAutoSavedMessages(): begin");

        List<IMessage> messageList = getMessageListByType(9);
        if (messageList != null && !messageList.isEmpty())
        {
            for (IMessage message : messageList)
            {
                MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_SEND);
            }
        }
    }

    /**
     * Acknowledges receipt of all given messages in one request. It returns null on status 0, and
     * the full input list in every other case. On success each message still in the database is
     * flagged acknowledged-received; deleted ones are skipped. messageNetResults is written
     * without a null check, so it must not be null.
     */
    List<IMessage> acknowledgeReceivedMessages(List<IMessage> messages, MessageNetResults messageNetResults)
    {
        List<IMessage> restMessage = null;

        List<String> midList = new ArrayList<String>();
        for (IMessage message : messages)
        {
            midList.add(message.getMessageId());
        }

        // A HashSet removes duplicate ids and also loses their order. Example: [A, A, B] sends two
        // ids.
        HashSet<String> midSet = new HashSet<String>(midList);
        midList.clear();
        midList.addAll(midSet);

        DeviceSession deviceSession = DeviceSession.getInstance();

        MessagingReceivedRequest request = new MessagingReceivedRequest(
            UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            mLoginApplication.getDriverId(),
            VehicleApplication.getLinkedVehicleSid(), 116, midList);

        MessagingReceivedResponse response = new MessagingReceivedResponse();
        boolean isNetAvailable = request.send(response);
        messageNetResults.setIsNetAvailable(isNetAvailable);

        if (isNetAvailable)
        {
            if (response.getResponseStatus() == 0)
            {
                for (IMessage message : messages)
                {
                    IMessage currentMessage = mMessageDatabaseHelper.getMessageById(message.getMessageId());
                    if (currentMessage != null)
                    {
                        currentMessage.setAcknowledgeReceivedStatus(true);
                        ContentValues values = new ContentValues();
                        values.put("IS_FINISH_ACKNOWLEDGE_RECEIVED", currentMessage.isFinishAcknowledgeReceived());
                        mMessageDatabaseHelper.update(currentMessage.getMessageId(), values);
                    }
                }
                Logger.get().i(LOG_TAG, "acknowledgeReceivedMessages(): success: " + response.getResponseStatusString());
                return restMessage;

            } else if (response.getResponseStatus() == 1)
            {
                Logger.get().e(LOG_TAG, "acknowledgeReceivedMessages(): general error (other than errors): "
                        + response.getResponseStatusString());
                return messages;

            } else if (response.getResponseStatus() == 2)
            {
                Logger.get().e(LOG_TAG, "acknowledgeReceivedMessages(): server-side error: " + response.getResponseStatusString());
                return messages;
            }
        }

        // Reached with no network or with a status other than 0, 1 or 2. The log text says IO
        // Exception in all of these cases.
        Logger.get().e(LOG_TAG, "acknowledgeReceivedMessages(): IO Exception: " + response.getResponseStatusString());
        return messages;
    }

    /**
     * Acknowledges one read message and returns true only for status 0. In that case the stored
     * row, if still present, gets IS_FINISH_ACKNOWLEDGE_READ set, and true is returned even when
     * the row has been deleted. Unlike the received variant, a null messageNetResults is allowed.
     */
    boolean acknowledgeReadMessages(String messageId, MessageNetResults messageNetResults)
    {
        boolean isNetAvailable;
        DeviceSession deviceSession = DeviceSession.getInstance();
        MessagingReadRequest request = new MessagingReadRequest(
            UUID.randomUUID().toString(),
            deviceSession.getCompanyId(),
            deviceSession.getDeviceId(),
            mLoginApplication.getDriverId(),
            VehicleApplication.getLinkedVehicleSid(), 117, messageId);

        MessagingReadResponse response = new MessagingReadResponse();

        isNetAvailable = request.send(response);

        Logger.get().i(LOG_TAG, "acknowledgeReadMessages(): response code : " + response.getResponseStatusString());

        if (messageNetResults != null)
        {
            messageNetResults.setIsNetAvailable(isNetAvailable);
        }

        if (isNetAvailable)
        {
            // The row is re-read after the send, so a message deleted in the meantime is simply
            // not updated.
            IMessage currentMessage = mMessageDatabaseHelper.getMessageById(messageId);

            if (response.getResponseStatus() == 0)
            {
                if (currentMessage != null)
                {
                    currentMessage.setAcknowledgeReadStatus(true);
                    ContentValues values = new ContentValues();
                    values.put("IS_FINISH_ACKNOWLEDGE_READ", currentMessage.isFinishAcknowledgeRead());
                    mMessageDatabaseHelper.update(currentMessage.getMessageId(), values);
                }
                return true;

            } else if (response.getResponseStatus() == 1)
            {
                Logger.get().e(LOG_TAG, "acknowledgeReadMessages(): general error (other than errors): "
                        + response.getResponseStatusString());
                return false;

            } else if (response.getResponseStatus() == 2)
            {
                Logger.get().e(LOG_TAG, "acknowledgeReadMessages(): server-side error: " + response.getResponseStatusString());
                return false;

            }
        }

        Logger.get().e(LOG_TAG, "acknowledgeReadMessages(): IO Exception: " + response.getResponseStatusString());
        return false;
    }

    /**
     * Acts only on unread inbox messages and ignores all others. Alerts get their read time and
     * read acknowledgement set locally with no server call. Other types store the read time and
     * queue COMMAND_ACKNOWLEDGE_READ unless the read was already acknowledged.
     */
    public void readMessage(IMessage message)
    {
        if (message.getMessageBox() == MessageBox.BOX_INBOX && !message.isRead())
        {
            if (message.getMessageType() == MessageType.TYPE_ALERT)
            {
                message.setReadTime(DTDateTime.now());
                message.setAcknowledgeReadStatus(true);

                ContentValues values = new ContentValues();
                // The read time is stored as epoch milliseconds from getTime().
                values.put("READ_TIME", message.getReadTime().getTime());
                values.put("IS_FINISH_ACKNOWLEDGE_READ", message.isFinishAcknowledgeRead());
                mMessageDatabaseHelper.update(message.getMessageId(), values);

            } else
            {
                message.setReadTime(DTDateTime.now());
                ContentValues values = new ContentValues();
                values.put("READ_TIME", message.getReadTime().getTime());
                mMessageDatabaseHelper.update(message.getMessageId(), values);

                if (!message.isFinishAcknowledgeRead())
                {
                    MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_ACKNOWLEDGE_READ);
                }
            }
        }
    }

    /**
     * Builds an alert inbox message from a notification, marks it as already acknowledged and
     * replied with no further acknowledgement or reply needed, saves it, and refreshes the badge
     * and list.
     */
    void saveAlertMessage(INotification notification)
    {
        IMessage message = new BaseMessage();
        DTDateTime now = DTDateTime.now();
        message.setMessageBody(notification.getNotificationContent());
        message.setMessageTitle(notification.getNotificationTitle());
        message.setMessagePriority(notification.getNotificationPriority());
        message.setNeedAcknowledgeReceived(false);
        message.setReceivedTime(now);
        message.setAcknowledgeReceivedStatus(true);
        message.setNeedAcknowledgeRead(false);
        message.setAcknowledgeReadStatus(true);
        message.setNeedReplied(false);
        message.setRepliedStatus(true);
        message.setReplyTime(now);
        message.setMessageBox(MessageBox.BOX_INBOX);
        message.setMessageType(MessageType.TYPE_ALERT);
        message.setDriverId(mLoginApplication.getDriverId());
        mMessageDatabaseHelper.save(message);
        setWidgetDataAndRefreshMessageListScreen();
    }

    /**
     * Sets the same fields as saveAlertMessage but from explicit values. Nothing is saved or
     * refreshed here, so the caller must persist the result.
     */
    public IMessage createAlertMessage(String title, String content, int priority)
    {
        IMessage message = new BaseMessage();
        DTDateTime now = DTDateTime.now();
        message.setMessageBody(content);
        message.setMessageTitle(title);
        message.setMessagePriority(priority);
        message.setNeedAcknowledgeReceived(false);
        message.setReceivedTime(now);
        message.setAcknowledgeReceivedStatus(true);
        message.setNeedAcknowledgeRead(false);
        message.setAcknowledgeReadStatus(true);
        message.setNeedReplied(false);
        message.setRepliedStatus(true);
        message.setReplyTime(now);
        message.setMessageBox(MessageBox.BOX_INBOX);
        message.setMessageType(MessageType.TYPE_ALERT);
        message.setDriverId(mLoginApplication.getDriverId());
        return message;
    }

    /*************************************************************************
     *
     * implement for form message start
     *
     *************************************************************************/
    public void restore()
    {
        // Re-queues unfinished work for the logged-in driver and, when a co-driver is also logged
        // in, for the co-driver. Each driver id goes through restore(String).
        restore(mLoginApplication.getDriverId());

        if (mLoginApplication.isCoLogin())
        {
            restore(mLoginApplication.getCoDriverId());
        }
    }

    /**
     * Maps a view number to a database query and records it as the current view. The parameter
     * name shadows the MessageType class inside this method. Inbox views 0 to 3 sort by the stored
     * ascending preference; views 4 to 9 always sort with the flag false. An unknown number falls
     * back to inbox-all as view 0 but, unlike case 0, sorts with false. Example: 12 returns the
     * inbox list ordered as if the preference were off.
     */
    public List<IMessage> getMessageListByType(int MessageType)
    {
        List<IMessage> messageList;
        boolean isTimeAscending = false;
        switch (MessageType)
        {
            case 0:
                setCurrentMessageType(0);
                messageList = getInboxAllMessageList();
                isTimeAscending = isSortByTimeAscending();
                break;
            case 1:
                setCurrentMessageType(1);
                messageList = getInboxAlertMessageList();
                isTimeAscending = isSortByTimeAscending();
                break;
            case 2:
                setCurrentMessageType(2);
                messageList = getInboxTextMessageList();
                isTimeAscending = isSortByTimeAscending();
                break;
            case 3:
                setCurrentMessageType(3);
                messageList = getInboxFormMessageList();
                isTimeAscending = isSortByTimeAscending();
                break;
            case 4:
                setCurrentMessageType(4);
                messageList = getOutboxMessageList();
                break;
            case 5:
                setCurrentMessageType(5);
                messageList = getSentAllMessageList();
                break;
            case 6:
                setCurrentMessageType(6);
                messageList = getSentTextMessageList();
                break;
            case 7:
                setCurrentMessageType(7);
                messageList = getSentFormMessageList();
                break;
            case 8:
                setCurrentMessageType(8);
                messageList = getDraftMessageList();
                break;
            case 9:
                setCurrentMessageType(9);
                messageList = getAutoSavedTripMessageList();
                break;
            default:
                setCurrentMessageType(0);
                messageList = getInboxAllMessageList();
                break;
        }

        // The sort is done in place on the list the helper returned.
        if (messageList == null)
        {
            messageList = new ArrayList<IMessage>();
        } else
        {
            Collections.sort(messageList, new SortTimeComparator(isTimeAscending));
        }
        return messageList;
    }

    /**
     * Each list helper below replaces a null database result with an empty list, so callers can
     * iterate without checking for null.
     */
    private List<IMessage> getInboxAllMessageList()
    {
        List<IMessage> inboxMessageList = mMessageDatabaseHelper.getInboxMessages(mLoginApplication.getDriverId());

        //to avoid null point exception back
        if (inboxMessageList != null)
        {
            return inboxMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    public List<IMessage> getInboxTextMessageList()
    {
        List<IMessage> inboxTextMessageList = mMessageDatabaseHelper.getInboxTextMessages(mLoginApplication.getDriverId());

        //to avoid null point exception back
        if (inboxTextMessageList != null)
        {
            return inboxTextMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    private List<IMessage> getInboxAlertMessageList()
    {
        List<IMessage> inboxAlertMessageList = mMessageDatabaseHelper.getInboxAlertMessages(mLoginApplication.getDriverId());

        //to avoid null point exception back
        if (inboxAlertMessageList != null)
        {
            return inboxAlertMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    public List<IMessage> getInboxFormMessageList()
    {
        List<IMessage> inboxFormMessageList = mMessageDatabaseHelper.getInboxFormMessages(mLoginApplication.getDriverId());
        //to avoid null point exception back
        if (inboxFormMessageList != null)
        {
            return inboxFormMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    private List<IMessage> getOutboxMessageList()
    {
        List<IMessage> outboxAllMessageList = mMessageDatabaseHelper.getOutboxMessages(mLoginApplication.getDriverId());

        //to avoid null point exception back
        if (outboxAllMessageList != null)
        {
            return outboxAllMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    private List<IMessage> getSentAllMessageList()
    {
        List<IMessage> outboxMessageList = mMessageDatabaseHelper.getSentMessages(mLoginApplication.getDriverId());

        //to avoid null point exception back
        if (outboxMessageList != null)
        {
            return outboxMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    private List<IMessage> getSentTextMessageList()
    {
        List<IMessage> outboxTextMessageList = mMessageDatabaseHelper.getSentTextMessages(mLoginApplication.getDriverId());

        //to avoid null point exception back
        if (outboxTextMessageList != null)
        {
            return outboxTextMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    private List<IMessage> getSentFormMessageList()
    {
        List<IMessage> outboxFormMessageList = mMessageDatabaseHelper.getSentFormMessages(mLoginApplication.getDriverId());
        //to avoid null point exception back
        if (outboxFormMessageList != null)
        {
            return outboxFormMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    private List<IMessage> getDraftMessageList()
    {
        List<IMessage> draftMessageList = mMessageDatabaseHelper.getDraftMessages(mLoginApplication.getDriverId());

        //to avoid null point exception back
        if (draftMessageList != null)
        {
            return draftMessageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    private List<IMessage> getAutoSavedTripMessageList()
    {
        List<IMessage> messageList = mMessageDatabaseHelper.getAutoSavedTripMessages(mLoginApplication.getDriverId());

        //to avoid null point exception back
        if (messageList != null)
        {
            return messageList;
        } else
        {
            return new ArrayList<IMessage>();
        }
    }

    /**
     * Re-reads the settings through MessageUtils on every call and overwrites the cached field; it
     * is not a plain getter.
     */
    public MessageSettings getMessageSettings()
    {
        mMessageSettings = MessageUtils.getMessageSettings();
        return mMessageSettings;
    }

    /**
     * A null argument is ignored. Otherwise both the cached field and the database are updated.
     */
    public void saveMessageSettings(MessageSettings settings)
    {
        if (settings != null)
        {
            mMessageSettings = settings;
            mMessageDatabaseHelper.updateMessageSettings(settings);
        }
    }

    /*************************************************************************
     *
     * implement for settings
     *
     *************************************************************************/
    @Override
    public List<ISettingInfo> getSettingsList()
    {
        // The message settings item is always returned. The smart forms item is added second only
        // when the setting module enables it, so the list holds one or two entries.
        ISettingInfo messageItem = SettingInfoFactory.getInstance().GenerateSettingsInfo(
            this,
            R.string.settings_list_option_message_settings,
            "",
            SettingLayout.Layout_App,
            true,
            1,
            mISettingItemClickedListener);
        List<ISettingInfo> list = new ArrayList<ISettingInfo>();
        list.add(messageItem);

        // Smart Forms item only when enabled in the settings module
        if (Config.getInstance().getSettingModule().isEnableSmartFormApp())
        {
            ISettingInfo smartFormsItem = SettingInfoFactory.getInstance().GenerateSettingsInfo(this,
                R.string.settings_list_option_smart_form_message_settings,
                "",
                SettingLayout.Layout_App,
                true,
                1,
                mSmartFormsItemClickedListener);
            list.add(smartFormsItem);
        }

        return list;
    }

    /**
     * Enqueues every unfinished operation stored for one driver, in this order: sends and replies,
     * received acknowledgements, read acknowledgements, deletes. Empty ids and the two fixed
     * driver ids below return at once.
     */
    private void restore(String driverId)
    {
        if (StringUtils.isEmpty(driverId))
        {
            return;
        }

        if ("omnidemodriver1".equals(driverId) || "omnidemodriver2".equals(driverId))
        {
            // nothing is restored for the demo drivers
            return;
        }

        List<IMessage> unfinishSendOutMessages = mMessageDatabaseHelper.getUnfinishSendOutMessages(driverId);

        if (unfinishSendOutMessages != null && unfinishSendOutMessages.size() > 0)
        {
            for (IMessage message : unfinishSendOutMessages)
            {
                // A message with no reply id is a new send. A form reply whose template id is
                // negative goes to the automatic-template command; every other reply, form or
                // text, is queued as a plain reply. Example: template id -1 gives
                // COMMAND_REPLY_WITH_AUTOMATIC_TEMPLATE_MESSAGE, while template id 5 or no
                // template gives COMMAND_REPLY.
                if (StringUtils.isEmpty(message.getReplyMessageID()))
                {
                    MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_SEND);
                } else if (message instanceof IFormMessage)
                {
                    IFormTemplate template = ((IFormMessage) message).getFormTemplate();
                    if (template != null && template.getFormTemplateId() < 0)
                    {
                        MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_REPLY_WITH_AUTOMATIC_TEMPLATE_MESSAGE);
                    } else
                    {
                        MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_REPLY);
                    }
                } else
                {
                    MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_REPLY);
                }
            }
        }

        // These lists are queued independently, so one message can appear in several of them and
        // be enqueued once per list.
        List<IMessage> unfinishAcknowledgeReceivedMessages = mMessageDatabaseHelper.getUnfinishAcknowledgeReceivedMessages(driverId);
        if (unfinishAcknowledgeReceivedMessages != null && unfinishAcknowledgeReceivedMessages.size() > 0)
        {
            for (IMessage message : unfinishAcknowledgeReceivedMessages)
            {
                MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_ACKNOWLEDGE_RECEIVED);
            }
        }

        List<IMessage> unfinishAcknowledgeReadMessages = mMessageDatabaseHelper.getUnfinishAcknowledgeReadMessages(driverId);
        if (unfinishAcknowledgeReadMessages != null && unfinishAcknowledgeReadMessages.size() > 0)
        {
            for (IMessage message : unfinishAcknowledgeReadMessages)
            {
                MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_ACKNOWLEDGE_READ);
            }
        }

        List<IMessage> unfinishDeleteMessages = mMessageDatabaseHelper.getUnfinishDeleteMessages(driverId);
        if (unfinishDeleteMessages != null && unfinishDeleteMessages.size() > 0)
        {
            for (IMessage message : unfinishDeleteMessages)
            {
                MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_DELETE);
            }
        }
    }

    public boolean isSortByTimeAscending()
    {
        return mIsTimeAscending;
    }

    /**
     * Updates the field and persists it for the driver currently logged in, read again from
     * LoginApplication rather than from the cached field.
     */
    public void setSortByTimeAscending(boolean isTimeAscending)
    {
        this.mIsTimeAscending = isTimeAscending;
        mMessageDatabaseHelper.updateSortByTimeAscending(LoginApplication.getInstance().getDriverId(), this.mIsTimeAscending);
    }

    /**
     * Prepares images and signatures for upload. An item with no bytes but a local file name is
     * loaded from the image directory, and its file name is set to that local name. Afterwards
     * each list keeps only items that have bytes, in their original order. Example: [a with bytes,
     * b with only a file, c with neither] becomes [a, b] once b loads.
     */
    private void addImageData(IFormMessage formMessage)
    {
        if (formMessage.getImages() != null && !formMessage.getImages().isEmpty())
        {
            List<IImage> allowedImages = new ArrayList<IImage>();
            for (IImage image : formMessage.getImages())
            {
                if (image.getImageData() == null && !StringUtils.isEmpty(image.getLocalFileName()))
                {
                    image.setImageData(MessageUtils.fileToByte(ImageCompressionUtils.XRS_IMG_PATH + File.separator + image.getLocalFileName()));
                    image.setFileName(image.getLocalFileName());
                }
                if (image.getImageData() != null)
                {
                    allowedImages.add(image);
                }
            }

            // The list is cleared and refilled in place, so the message itself loses the entries
            // without bytes.
            formMessage.getImages().clear();
            if (!allowedImages.isEmpty())
            {
                formMessage.getImages().addAll(allowedImages);
            }
        }

        // Signatures follow exactly the same load-and-filter steps as images.
        if (formMessage.getSignatures() != null && !formMessage.getSignatures().isEmpty())
        {
            List<IImage> allowedSignatures = new ArrayList<IImage>();
            for (IImage image : formMessage.getSignatures())
            {
                if (image.getImageData() == null && !StringUtils.isEmpty(image.getLocalFileName()))
                {
                    image.setImageData(MessageUtils.fileToByte(ImageCompressionUtils.XRS_IMG_PATH + File.separator + image.getLocalFileName()));
                    image.setFileName(image.getLocalFileName());
                }
                if (image.getImageData() != null)
                {
                    allowedSignatures.add(image);
                }
            }

            formMessage.getSignatures().clear();
            if (!allowedSignatures.isEmpty())
            {
                formMessage.getSignatures().addAll(allowedSignatures);
            }
        }
    }

    /**
     * Sets the bytes of every image and signature to null but keeps their file names, so
     * addImageData can load them again on the next send.
     */
    private void clearImageData(IFormMessage formMessage)
    {
        if (formMessage.getImages() != null && !formMessage.getImages().isEmpty())
        {
            for (IImage image : formMessage.getImages())
            {
                image.setImageData(null);
            }
        }

        if (formMessage.getSignatures() != null && !formMessage.getSignatures().isEmpty())
        {
            for (IImage image : formMessage.getSignatures())
            {
                image.setImageData(null);
            }
        }
    }

    /**
     * Fetches images for the given handles in one request. It returns null for a null or empty
     * list, a failed connection, an unsuccessful response or a missing result. Otherwise it
     * returns the server's image list, which may be null or empty.
     */
    public List<IImage> downLoadPictures(List<IFormMessagePictureHandle> imageHandleList)
    {
        SyncFormMessagesPicturesResponse response;

        if (imageHandleList == null || imageHandleList.isEmpty())
        {
            return null;
        }

        response = new SyncFormMessagesPicturesResponse();
        SyncFormMessagesPicturesRequest request = new SyncFormMessagesPicturesRequest(
            UUID.randomUUID().toString(),
            DeviceSession.getInstance().getCompanyId(),
            DeviceSession.getInstance().getDeviceId(),
            LoginApplication.getInstance().getDriverId(),
            VehicleApplication.getLinkedVehicleSid(), 137, imageHandleList);

        if (request.send(response))
        {
            if (response.isSuccess())
            {
                Logger.get().v(LOG_TAG, "downLoadPictures(): success");
                SyncFormMessagesPicturesResult result = (SyncFormMessagesPicturesResult) response.getData();
                if (result != null)
                {
                    List<IImage> images = result.getImages();
                    if (images != null && !images.isEmpty())
                    {
                        for (IImage image : images)
                        {
                            // An image whose save returns an empty file name is still in the
                            // returned list but gets no checksum, local name or database row.
                            String fileName = MessageUtils.saveImageFileWithFileName(image.getImageData(), image.getFileName());
                            if (!StringUtils.isEmpty(fileName))
                            {
                                image.setCheckSum(MessageUtils.getFileMD5String(image.getImageData()));
                                image.setLocalFileName(fileName);
                                // Every image is stored against the message id of the first
                                // handle, so the handles in one call should all belong to one
                                // message.
                                mMessageDatabaseHelper.saveImage(image, imageHandleList.get(0).getMessageId());
                            }
                        }
                    }
                    return images;
                }
            } else
            {
                Logger.get().e(LOG_TAG, "downLoadPictures(): failed, [response status = " + response.getResponseStatusString() + "]");
            }
        } else
        {
            Logger.get().e(LOG_TAG, "downLoadPictures(): connection to host failed, [response status = " + response.getResponseStatusString() + "]");
        }

        return null;
    }

    /**
     * Sends one delete request for a single box and returns the messages that still need deleting.
     * Only the inbox box BOX_INBOX and outbox box BOX_SENT build a request; any other box returns
     * an empty list without a network call, so callers must split by box first. An empty or null
     * input also returns an empty list.
     */
    private List<IMessage> deleteMessages(List<IMessage> messageList, int messageBox, MessageNetResults containerNetResults)
    {
        // Always returns a non-null list, unlike the public overload, which may return null.
        List<IMessage> restMessage = new ArrayList<IMessage>();

        if (messageList == null || messageList.isEmpty())
        {
            return restMessage;
        }

        // midList is handed to the request before any ids are added. It is filled below only when
        // a request was built, so the ids go into the list object the request was given.
        List<String> midList = new ArrayList<String>();
        DeleteMessagesRequest request = null;
        DeleteMessagesResponse response = new DeleteMessagesResponse();

        switch (messageBox)
        {
            case MessageBox.BOX_INBOX:
                // The inbox and sent-box requests differ only in the request code they pass.
                request = new DeleteMessagesRequest(UUID.randomUUID().toString(),
                    DeviceSession.getInstance().getCompanyId(),
                    DeviceSession.getInstance().getDeviceId(),
                    mLoginApplication.getDriverId(),
                    VehicleApplication.getLinkedVehicleSid(), 118, 1, midList);
                break;
            case MessageBox.BOX_SENT:
                request = new DeleteMessagesRequest(UUID.randomUUID().toString(),
                    DeviceSession.getInstance().getCompanyId(),
                    DeviceSession.getInstance().getDeviceId(),
                    mLoginApplication.getDriverId(),
                    VehicleApplication.getLinkedVehicleSid(), 119, 1, midList);
                break;
            default:
                break;
        }

        if (request != null)
        {
            for (IMessage message : messageList)
            {
                midList.add(message.getMessageId());
            }
            boolean isNetAvailable;
            isNetAvailable = request.send(response);

            if (containerNetResults != null)
            {
                containerNetResults.setIsNetAvailable(isNetAvailable);
            }

            if (isNetAvailable)
            {
                // On a failed response, ids listed in the response's mid list are deleted locally
                // and removed from messageList, which changes the caller's list; the rest are
                // returned. Example: sending [A, B, C] with mids [A, C] deletes A and C and
                // returns [B]. A failure with no mid list returns all of them.
                if (!response.isSuccess())
                {
                    Logger.get().e(LOG_TAG, "deleteMessages(): failed");
                    List<String> restMidList = response.getMidList();
                    if (restMidList != null && !restMidList.isEmpty())
                    {
                        for (String mid : restMidList)
                        {
                            mMessageDatabaseHelper.deleteMessage(mid);

                            //remove deleted message from delete message list
                            for (int i = 0; i < messageList.size(); i++)
                            {
                                // Only the first matching entry is removed, so a duplicated id
                                // leaves its second copy in the returned list.
                                if (mid.equals(messageList.get(i).getMessageId()))
                                {
                                    messageList.remove(i);
                                    break;
                                }
                            }
                        }
                        if (!messageList.isEmpty())
                        {
                            restMessage.addAll(messageList);
                        }
                    } else
                    {
                        restMessage.addAll(messageList);
                    }
                } else
                {
                    // On success every message in the list is deleted from the local database.
                    for (IMessage message : messageList)
                    {
                        mMessageDatabaseHelper.deleteMessage(message.getMessageId());
                    }
                }
            } else
            {
                // When offline, a copy of the whole input is returned and nothing is deleted.
                restMessage = new ArrayList<IMessage>(messageList);
                Logger.get().e(LOG_TAG, "deleteMessages(): connection to host failed");
            }
        }

        return restMessage;
    }
    /*************************************************************************
     *
     * implement for form message end
     *
     *************************************************************************/

    public void deleteAutomaticReplyFailedMessages(String driverId)
    {
        // Deletes, locally only, the messages the database reports as failed automatic replies for
        // the given driver. Nothing is queued for the server.
        List<IMessage> messages = mMessageDatabaseHelper.getAutomaticReplyFailedMessages(driverId);
        if (messages == null || messages.isEmpty())
        {
            return;
        }

        for (IMessage message : messages)
        {
            mMessageDatabaseHelper.deleteMessage(message.getMessageId());
        }
    }

    public void deleteMessage(IMessage message)
    {
        // Flags one message deleted in memory and in its row, then queues COMMAND_DELETE. The row
        // itself is not removed here.
        message.markAsDeleted();
        ContentValues values = new ContentValues();
        values.put("MARKED_DELETED", message.isMarkedDeleted());
        mMessageDatabaseHelper.update(message.getMessageId(), values);
        MessagingManager.getInstance().enqueue(message, QueueCommand.COMMAND_DELETE);
    }

    @Override
    public void handler(BusEvent event, EventData data)
    {
        // Only DepartStop is acted on; any other event is ignored.
        if (event == BusEvent.DepartStop)
        {
            sendAllAutoSavedMessages();
        }
    }

    /**
     * Send a recall reply message
     *
     * @param driverId  driverId that user currently logged in
     * @param replyBody body of the reply message
     */
    public void sendRecallReplyMessage(String driverId, String replyBody)
    {
        Logger.get().i(LOG_TAG, "sendRecallReplyMessage(): replyBody=" + replyBody);

        // Saving before enqueueing gives the message a database row, which sendMessage needs
        // because it reads messages by id and returns false when one is missing.
        BaseMessage regularMessage = new BaseMessage();
        regularMessage.setMessageBody(replyBody);
        regularMessage.setSendStatus(MessageSendStatus.STATUS_SENDING);
        regularMessage.setMessagePriority(MessagePriority.PRIORITY_HIGH);
        regularMessage.setMessageBox(MessageBox.BOX_OUTBOX);
        regularMessage.setDriverId(driverId);
        mMessageDatabaseHelper.save(regularMessage);
        MessagingManager.getInstance().enqueue(regularMessage, QueueCommand.COMMAND_SEND);
    }

    private boolean isRoadnetMessagingIntegrationEnabled(final Context context)
    {
        // The context argument is not read; the result comes only from the global integration
        // flag.
        return IgnitionGlobals.isRoadnetMobileIntegrationEnabled();
    }

    private void setNewestUnreadNotification(Notification notification)
    {
        mNewestUnreadNotification = notification;
    }

    /**
     * Only NotificationUpdateTask calls these two setters, from onPostExecute.
     */
    private void setNotificationCount(int count)
    {
        mNotificationCount = count;

    }

    /**
     * Loads all notification rows off the main thread. On the result callback it counts
     * unacknowledged notifications and picks the newest unacknowledged inbound one. The class is
     * static and holds the application through a WeakReference, so once the application is
     * collected onPostExecute returns without changes.
     */
    private static class NotificationUpdateTask extends AsyncTask<Void, Void, List<Notification>>
    {
        private WeakReference<MessagingApplication> mMessagingApplication;

        NotificationUpdateTask(MessagingApplication messagingApplication)
        {
            mMessagingApplication = new WeakReference<MessagingApplication>(messagingApplication);
        }

        @Override
        protected List<Notification> doInBackground(Void... voids)
        {
            List<Notification> notificationList = new ArrayList<Notification>();
            ContentResolver contentResolver = IgnitionApp.getContext().getContentResolver();
            Cursor cursor = null;

            try
            {
                Logger.get().i(LOG_TAG, "NotificationObserver(): retrieving notifications");
                // Queries every row and column with no selection or sort order, and converts each
                // row with NotificationContentContract.fromCursor.
                cursor = contentResolver.query(
                    NotificationContentContract.getNotificationsUri(),
                    null,
                    null,
                    null,
                    null
                );

                if (cursor != null)
                {
                    Logger.get().i(LOG_TAG, "NotificationObserver(): non-null result");
                    while (cursor.moveToNext())
                    {
                        notificationList.add(NotificationContentContract.fromCursor(cursor));
                    }
                }
            } catch (Exception e)
            {
                // Any exception is logged and the rows read so far are still returned. The cursor
                // is closed in finally in every case.
                Logger.get().e(LOG_TAG, "NotificationObserver(): notification contract error", e);
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            return notificationList;
        }

        @Override
        protected void onPostExecute(List<Notification> notificationList)
        {
            final MessagingApplication application = mMessagingApplication.get();
            if (application == null)
            {
                return;
            }

            Date mostRecentNotificationTimestamp = null;
            // Clearing the newest notification before the loop means a reload with nothing unread
            // leaves it null.
            application.setNewestUnreadNotification(null);
            int mNotificationCount = 0;

            for (Notification notification : notificationList)
            {
                // Every unacknowledged notification counts toward the badge, whatever its
                // direction, but only inbound ones compete for newest. Example: one outbound and
                // two inbound notifications at timestamps 100 and 200 give count 3, with the one
                // at 200 as newest. On equal timestamps the first one seen is kept, because
                // after() is strict.
                if (!notification.isAcknowledged())
                {
                    mNotificationCount += 1;

                    if (notification.getDirection() == NotificationContentContract.Direction.Inbound)
                    {
                        if (mostRecentNotificationTimestamp == null || notification.getTimestamp().after(mostRecentNotificationTimestamp))
                        {
                            mostRecentNotificationTimestamp = notification.getTimestamp();
                            application.setNewestUnreadNotification(notification);
                        }
                    }
                }
            }

            // The count is stored before the refresh so the badge reads the new value.
            application.setNotificationCount(mNotificationCount);
            application.setWidgetDataAndRefreshMessageListScreen();
        }
    }

    /**
     * An inner class so that it can hand MessagingApplication.this to each task. Its callbacks
     * arrive on the handler thread created in onSetup.
     */
    private class NotificationObserver extends ContentObserver
    {
        NotificationObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // The one-argument form forwards to the two-argument one, so both callback forms and
            // the direct call from onSetup start a reload.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            Logger.get().i(LOG_TAG, "NotificationObserver(): received update via observer");
            // A new task starts for every change and the URI is ignored, so any change reloads the
            // whole notification list.
            new NotificationUpdateTask(MessagingApplication.this).execute();
        }
    }
}
