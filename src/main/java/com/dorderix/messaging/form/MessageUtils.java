/*
 * Static helpers for the messaging module: pulling messages and form templates from the host and
 * storing them, reconciling recall requests, raising inbox notifications, building automated reply
 * forms, turning form data into display or spoken text, and small file, image, checksum and
 * input-validation routines. The sync path runs retrieveMessages, then doSyncMessagesResults, then
 * doDownlinkMessageResult. That last method records sync times, filters new messages through the
 * two recallMessage overloads and passes what is left to saveSyncMessages, which stores each
 * message, starts automated replies and raises notifications. All database work goes through the
 * static mMsgDbHelper singleton, and all queued sends and acknowledgements go through
 * mMessagingManager, both captured when the class loads. The recall passes must run before
 * saveSyncMessages, because they remove recalled and repeated messages from the very list that is
 * then stored.
 */
package com.dorderix.messaging.form;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Patterns;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.MessagingManager;
import com.dorderix.messaging.QueueMessage;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessageNetResults;
import com.dorderix.messaging.contract.MessagePriority;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.http.collector.IForm;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.contract.http.collector.ISyncDeletedMessages;
import com.dorderix.messaging.contract.http.collector.ISyncMessagesResult;
import com.dorderix.messaging.contract.http.collector.ISyncNewMessages;
import com.dorderix.messaging.contract.http.collector.ISyncSentMessageChanges;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.utility.MD5Utils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.diagnostic.FormRPCManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.ActivityType;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.FieldType;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.messaging.AutoFieldDataManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.collector.DownlinkMessagesResult;
import com.pelrarel.ignition.http.collector.Form;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;
import com.pelrarel.ignition.http.collector.SyncDeletedMessages;
import com.pelrarel.ignition.http.collector.SyncFormTemplatesResult;
import com.pelrarel.ignition.http.collector.SyncMessagesResult;
import com.pelrarel.ignition.http.collector.SyncNewMessages;
import com.pelrarel.ignition.http.request.SyncFormTemplatesRequest;
import com.pelrarel.ignition.http.request.SyncMessagesRequest;
import com.pelrarel.ignition.http.response.SyncFormTemplatesResponse;
import com.pelrarel.ignition.http.response.SyncMessagesResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.ImageCompressionUtils;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.DeviceSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class MessageUtils
{
    private static String LOG_TAG = "MessageUtils";

    /**
     * Whole-string patterns that parseFormData tests with String.matches to choose a parse format;
     * matches anchors both ends, so a value with any extra text falls through to that method's
     * fallback format.
     */
    private static final String REGULAR_EXPRESSION_HH_MM_SS = "[0-9]{2}:[0-9]{2}:[0-9]{2}";
    private static final String REGULAR_EXPRESSION_MM_DD_YYYY = "[0-9]{2}/[0-9]{2}/[0-9]{4}";
    private static final String REGULAR_EXPRESSION_MM_DD_YYYY_HH_MM_AA = "[0-9]{2}/[0-9]{2}/[0-9]{4} [0-9]{2}:[0-9]{2} [A-Z]{2}";
    private static final String REGULAR_EXPRESSION_MM_DD_YYYY_HH_MM_SS = "[0-9]{2}/[0-9]{2}/[0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2}";
    private static final String REGULAR_EXPRESSION_YYYY_MM_DD = "[0-9]{4}-[0-9]{2}-[0-9]{2}";

    /**
     * Both singletons are fetched once at class load and shared by every static method here; every
     * read and write of messages, templates, stops and settings goes through this helper.
     */
    private static MessageDatabaseHelper mMsgDbHelper = MessageDatabaseHelper.getInstance();
    private static MessagingManager mMessagingManager = MessagingManager.getInstance();
    /**
     * Compared with the age of a stored recall command in the three-argument recallMessage; at
     * 1800 minutes or more the recall is answered with the timeout text and removed.
     */
    private static final int RECALL_MESSAGE_TIME_MINUTES = 60 * 30; // 30 hours in minutes
    /**
     * Only the length of this string, four, is ever used: formatFormNumber cuts or pads form
     * numbers to that width.
     */
    private static final String FORM_NUMBER_FORMAT_STRING = "    ";
    /**
     * Builds one string of "label : value;" pairs for every visible field that has data, skipping
     * Picture, Signature and Password fields, and returns an empty string when either argument is
     * null. Before reading, each FormRepeat found in a FormPage's field list gets its current
     * count set past its maximum; that change stays on the template objects after the method
     * returns.
     */
    public static String toTTSText(IFormTemplate formTemplate, IFormMessageData formMessageData)
    {
        StringBuilder sbTTS = new StringBuilder();
        if (formTemplate != null && formMessageData != null)
        {
            //避免translate过程出现repeat的formfield没有translate到，先将repetCurrentCount设置为最大值，然后塞入数据
            for (IFieldBase fk : formTemplate.getAllFields())
            {
                // Repeats are found only by looking inside entries of getAllFields that are
                // FormPage instances, through each page's own field list.
                if (fk instanceof FormPage)
                {
                    List<FieldBase> fieldBases = ((FormPage) fk).getFieldsList();
                    for (FieldBase fb : fieldBases)
                    {
                        if (fb instanceof FormRepeat)
                        {
                            FormRepeat fr = (FormRepeat) fb;
                            // The raised count is not reset afterwards, so any later code that
                            // reads this template sees the repeat as over its maximum.
                            fr.setCurrentCount(fr.getMaxRepeatCount() + 1);
                        }
                    }
                }
            }

            IFormFieldData ffdata = null;
            for (IFormField ff : formTemplate.getFormFieldList())
            {
                // Exact, case-sensitive type names; content of these three types is never added to
                // the text.
                if ("Picture".equals(ff.getType()) || "Signature".equals(ff.getType())
                        || "Password".equals(ff.getType()))
                {
                    continue;
                }

                // Data is looked up by field name, container and repeat index together, so the
                // same name in different repeat rows gives separate entries.
                ffdata = formMessageData.getFieldDataByFieldName(ff.getName(), ff.getContainerName(), ff.getCurrentRepeatIndex());
                // Hidden fields and fields without stored data add nothing, not even their label.
                if (ffdata != null && !ff.isHidden())
                {
                    sbTTS.append(ff.getLabel());
                    sbTTS.append(" : ");
                    try
                    {
                        // parseFormData already catches every exception inside its own body and
                        // returns an empty string, so a value that cannot be converted shows up as
                        // "label : ;" in the output.
                        sbTTS.append(parseFormData(ff.getType(), ffdata.getFieldData()));
                    }
                    catch (ParseException e)
                    {
                        sbTTS.append("");
                    }
                    sbTTS.append(";");
                }
            }
        }
        return sbTTS.toString();
    }

    /**
     * Converts a stored field value to display text by field type: date types become MM/dd/yyyy,
     * time types use the "hh:mm ap" pattern, date-time types are converted to local time first,
     * and every other type is returned unchanged with null turned into an empty string. Any
     * exception raised while parsing is logged and the method returns an empty string, so the
     * declared ParseException never reaches the caller.
     */
    public static String parseFormData(String type, String data) throws ParseException
    {
        try {
            DTDateTime dt;
            String fieldData;

            // Each group holds a plain, an automatic and a stop variant of the same kind, compared
            // as exact strings.
            if ("Date".equals(type)
                    || "AutomaticDate".equals(type)
                    || "StopDate".equals(type))
            {
                // Null data becomes an empty string here; it matches none of the patterns, goes to
                // the fallback parse, and any failure there ends in the catch at the bottom.
                fieldData = StringUtils.notNullStr(data);
                // A value of the shape two digits, slash, two digits, slash, four digits is parsed
                // directly with the MM/dd/yyyy format.
                if (fieldData.matches(REGULAR_EXPRESSION_MM_DD_YYYY))
                {
                    dt = DTUtils.getDTDateTime(fieldData, "MM/dd/yyyy");
                }
                else if (fieldData.matches(REGULAR_EXPRESSION_YYYY_MM_DD))
                {
                    // Year-month-day values are split on '-' and rebuilt with hour, minute and
                    // second set to zero, so the formatted result carries no time part.
                    String[] strings = StringUtils.split(fieldData, '-');
                    int year = Integer.parseInt(strings[0]);
                    int month = Integer.parseInt(strings[1]);
                    int day = Integer.parseInt(strings[2]);
                    dt = new DTDateTime(year, month, day, 0, 0, 0);
                }
                else
                {
                    // Any other shape is read as a full 12-hour timestamp with seconds and a
                    // marker; if the text does not fit, the parse error is caught below and the
                    // result is empty.
                    dt = DTUtils.getDTDateTime(fieldData, "MM/dd/yyyy hh:mm:ss aa");
                }

                return dt.toString("MM/dd/yyyy");
            }
            else if ("Time".equals(type)
                    || "AutomaticTime".equals(type)
                    || "StopTime".equals(type)
                    || "TwelveHourTime".equals(type))
            {
                fieldData = StringUtils.notNullStr(data);
                // A bare HH:mm:ss value carries no date, so today's year, month and day from
                // DTDateTime.now() are attached before formatting.
                if (fieldData.matches(REGULAR_EXPRESSION_HH_MM_SS))
                {
                    String[] strings = StringUtils.split(fieldData, ':');
                    int hour = Integer.parseInt(strings[0]);
                    int miniute = Integer.parseInt(strings[1]);
                    int second = Integer.parseInt(strings[2]);

                    dt = DTDateTime.now();
                    dt = new DTDateTime(dt.getYear(), dt.getMonth(), dt.getDay(), hour, miniute, second);
                }
                else
                {
                    dt = DTUtils.getDTDateTime(fieldData, "MM/dd/yyyy hh:mm:ss aa");
                }

                // Only hour and minute appear in this output pattern, so any seconds in the stored
                // value are dropped.
                return dt.toString("hh:mm ap");

            }
            else if ("DateTime".equals(type)
                    || "AutomaticDateTime".equals(type)
                    || "StopDateTime".equals(type))
            {
                fieldData = StringUtils.notNullStr(data);
                // Each date-time branch passes the parsed value through DTUtils.toLocal before
                // formatting, so the shown time can differ from the stored text by whatever offset
                // that helper applies.
                if (fieldData.matches(REGULAR_EXPRESSION_MM_DD_YYYY_HH_MM_SS))//MM/dd/yyyy HH:mm:ss
                {
                    dt = DTUtils.getDTDateTime(fieldData, "MM/dd/yyyy HH:mm:ss");
                    dt = DTUtils.toLocal(dt);
                    return dt.toString("MM/dd/yyyy hh:mm ap");
                }
                else if (fieldData.matches(REGULAR_EXPRESSION_MM_DD_YYYY_HH_MM_AA))
                {
                    dt = DTUtils.getDTDateTime(fieldData, "MM/dd/yyyy hh:mm aa");
                    dt = DTUtils.toLocal(dt);
                    return dt.toString("MM/dd/yyyy hh:mm ap");
                }
                else
                {
                    // The fallback keeps seconds in its output pattern, unlike the two branches
                    // above, so the length of the result depends on the shape of the input.
                    dt = DTUtils.getDTDateTime(fieldData, "MM/dd/yyyy hh:mm:ss aa");
                    dt = DTUtils.toLocal(dt);
                    return dt.toString("MM/dd/yyyy hh:mm:ss ap");
                }
            }
            else
            {
                return StringUtils.notNullStr(data);
            }
        } catch (Exception ex) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".parseFormData", ex);
        }

        return "";
    }

    /**
     * Parses a template body received from the host, copies the host metadata onto the parsed
     * template and inserts or updates it for the driver, keyed on the host sid. Returns false when
     * the body is empty or the parser yields null; otherwise returns the result of the database
     * write.
     */
    public static boolean saveFormTemplate(IForm form, String driverId)
    {
        if (!StringUtils.isEmpty(form.getBody()))
        {
            // The body is encoded as UTF-16 for parsing, and these same bytes are stored as the
            // template body, so stored bodies are in that encoding.
            byte[] bBody = form.getBody().getBytes(StandardCharsets.UTF_16);
            IFormTemplate formtemplate = FormTemplateParser.parseFormTemplate(bBody);
            if (formtemplate != null)
            {
                // These host values are set after parsing, so they override whatever the parser
                // read from the body for the same fields.
                formtemplate.setFormTemplateId(form.getSid());
                formtemplate.setCompanyIdentity(form.getCompanyIdentity());
                formtemplate.setOrganizationSid(form.getOrganizationSid());
                formtemplate.setCategorySid(form.getCategorySid());
                formtemplate.setReplyForms(form.getReplyForms());
                formtemplate.setMarkForDelete(form.isMarkForDelete());
                formtemplate.setModifiedBy(form.getModifiedBy());
                formtemplate.setModifiedDate(form.getModifiedDate());
                formtemplate.setTemplateBody(bBody);

                // Insert or update is decided by a lookup followed by a separate write, using the
                // sid assigned just above as the template id.
                if (mMsgDbHelper.isFormTemplateExist(formtemplate.getFormTemplateId(), driverId))
                {
                    return mMsgDbHelper.updateFormTemplate(formtemplate, driverId);
                }
                else
                {
                    return mMsgDbHelper.saveFormTemplate(formtemplate, driverId);
                }
            }
        }
        return false;
    }

    /**
     * Inserts or updates a form category for a driver, keyed on its sid. A null category or one
     * whose name is exactly the empty string is refused with false; a null name is not caught by
     * this check and goes on to the database helper.
     */
    public static boolean saveFormCategory(IFormTemplateCategory category, String driverId)
    {
        if (category == null || "".equals(category.getCategoryName()))
        {
            return false;
        }
        else
        {
            // Existence is checked per driver, so the same category sid can be stored once for
            // each driver.
            if (mMsgDbHelper.isFormCategoryExist(category.getSid(), driverId))
            {
                return mMsgDbHelper.updateFormCategory(category, driverId);
            }
            else
            {
                return mMsgDbHelper.saveFormCategory(category, driverId);
            }
        }
    }

    /**
     * Pulls messages changed since the driver's last sync from the host and applies them locally.
     * Returns true in demo mode without any request, true whenever the request was sent even if
     * the server answered with a failure, and false only when sending failed. The user's scheduled
     * stops are deleted first, whatever the outcome of the request.
     */
    public static boolean retrieveMessages(String userId, boolean fromSync)
    {
        //If user is in Demo mode, just return true because we don't need to retrieve any messages from host.
        if (IgnitionGlobals.isDemo()) {
            return true;
        }

        // The timer first measures the network round trip, then is restarted to measure local
        // processing on its own.
        PerformanceTimer timer = new PerformanceTimer();
        timer.start();

        //loss if not deletes last schedule stops,delete every time
        mMsgDbHelper.deleteAllScheduleStops(userId);
        Logger.get().i(LOG_TAG, "retrieveMessages(): retrieve messages from host when there are no events to be sent, or for login or logout");

        // Two timestamps are kept per user: the general message sync time, which is sent to the
        // host, and the inbox sync time, which doDownlinkMessageResult only ever moves forward.
        DTDateTime lastSync = mMsgDbHelper.getLastMessagesSyncTime(userId);
        DTDateTime lastInboxSync = mMsgDbHelper.getLastInboxMessagesSyncTime(userId);

        // If there is no last sync time found, set it to a week ago.
        if (lastSync == null)
        {
            // With no stored sync time the window starts seven days back: 7 * 24 * 60 * 60 =
            // 604,800 is computed as int, then multiplied by 1000L, giving 604,800,000 ms in long
            // arithmetic subtracted from now.
            lastSync = new DTDateTime(DTDateTime.now().getTime() - 7 * 24 * 60 * 60 * 1000L);
            // The inbox time is seeded with the same value only when it is also missing; an
            // existing inbox time is left unchanged.
            if (lastInboxSync == null)
            {
                if (!mMsgDbHelper.updateLastInboxMessagesSyncTime(userId, lastSync))
                    Logger.get().e(LOG_TAG, String.format(Locale.US, "retrieveMessages(): error in updateLastInboxMessagesSyncTime() for driver %1$s", userId));
            }

            if (!mMsgDbHelper.updateLastMessagesSyncTime(userId, lastSync))
                Logger.get().e(LOG_TAG, String.format(Locale.US, "retrieveMessages(): error in updateLastMessagesSyncTime() for driver %1$s", userId));
        }

        Logger.get().i(LOG_TAG, String.format("retrieveMessages(): last sync time: %1$s, sending SyncMessagesRequest", lastSync.toString()));

        // The request id is a fresh random UUID, so each call is a separate request; the company
        // and device ids come from the current device session.
        DeviceSession session = DeviceSession.getInstance();
        // The request carries the last sync time as the start of the window; the two integer
        // constants are passed through exactly as written.
        SyncMessagesRequest request = new SyncMessagesRequest(UUID.randomUUID().toString(),
                session.getCompanyId(),
                session.getDeviceId(),
                userId,
                VehicleApplication.getLinkedVehicleSid(),
                133,
                1,
                lastSync);
        SyncMessagesResponse response = new SyncMessagesResponse();
        SyncMessagesResult data = null;
        // send fills the response object in place and reports only whether the exchange took
        // place; the server's own verdict is read separately through isSuccess.
        boolean result = request.send(response);

        // Logged time is the elapsed time from the first start of the timer, so it covers building
        // and sending the request.
        Logger.get().i(LOG_TAG, String.format(Locale.US, "retrieveMessages(): Http response received in %1$.6f seconds, response code: %2$d", timer.getElapsedTimeAtThisPointFromStart(), response.getResponseStatus()));

        timer.start();
        if (result)
        {
            if (response.isSuccess())
            {
                Logger.get().i(LOG_TAG, "retrieveMessages(): successfully retrieved messages");
                // The payload is cast to the concrete SyncMessagesResult, which is the type
                // doSyncMessagesResults takes.
                data = (SyncMessagesResult) response.getData();
                Logger.get().i(LOG_TAG, "retrieveMessages(): calling doSyncMessagesResults() for driver: " + userId);
                doSyncMessagesResults(data, userId, fromSync);

                // equals is called on the logged-in driver id, so a driver must be logged in when
                // this branch runs.
                String currentUserId = LoginApplication.getInstance().getDriverId();
                TripApplication tripApp = TripApplication.getInstance();
                // When the messages were fetched for a user other than the logged-in driver and
                // the smart-form app is on, the trip application is asked to change scheduled-stop
                // ownership between the two ids.
                if (!currentUserId.equals(userId) && Config.getInstance().getSettingModule().isEnableSmartFormApp() && tripApp != null)
                {
                    tripApp.changeScheduleStopOwner(currentUserId, userId);
                }

                //端到端性能测量ProcessServerRetrieveMessages
                Logger.get().i(LOG_TAG, String.format(Locale.US, "retrieveMessages(): processed response in %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart()));
            }
            else
            {
                Logger.get().e(LOG_TAG, "retrieveMessages(): SyncMessagesRequest failure. [response status = " + response.getResponseStatus() + "]");
            }
            // True is returned for server-side failures as well, so the return value tells only
            // whether the request reached the host.
            return true;
        }
        else
        {
            Logger.get().e(LOG_TAG, "retrieveMessages(): error sending SyncMessagesRequest");
            return false;
        }
    }

    /**
     * Processes a list of downlink results for one user. A null or empty list does nothing and a
     * single result is handled directly; otherwise new text, form and recall messages and updated
     * messages from every element are gathered into one DownlinkMessagesResult and processed once.
     * Every element is cast to DownlinkMessagesResult, so the list may hold only that
     * implementation.
     */
    public static void doDownlinkMessageResult(List<ISyncMessagesResult> syncMessagesResultList, DTDateTime lastMessageSyncTime, String userId, boolean fromSync) {
        if (syncMessagesResultList != null && !syncMessagesResultList.isEmpty()){
            if (syncMessagesResultList.size() == 1) {
                ISyncMessagesResult syncMessagesResult = syncMessagesResultList.get(0);
                doDownlinkMessageResult(syncMessagesResult, lastMessageSyncTime, userId, fromSync);
            } else {
                // Every list in the merged result is created empty first, so the addAll calls
                // below never meet null.
                DownlinkMessagesResult downlinkMessageResult = new DownlinkMessagesResult();
                downlinkMessageResult.setNewMessages(new SyncNewMessages());
                downlinkMessageResult.getNewMessages().setMessages(new ArrayList<>());
                downlinkMessageResult.getNewMessages().setFormMessages(new ArrayList<>());
                downlinkMessageResult.getNewMessages().setRecallMessages(new ArrayList<>());
                downlinkMessageResult.setUpdatedMessages(new ArrayList<>());
                downlinkMessageResult.setDeletedMessages(new SyncDeletedMessages());
                downlinkMessageResult.getDeletedMessages().setDeletedInboxMessageIDList(new ArrayList<>());
                downlinkMessageResult.getDeletedMessages().setDeletedSentMessageIDList(new ArrayList<>());
                // Elements are merged in list order, so messages from earlier results come before
                // those from later ones in each merged list.
                for (int index = 0; index < syncMessagesResultList.size(); index++){
                    DownlinkMessagesResult tempResult = (DownlinkMessagesResult) syncMessagesResultList.get(index);
                    ISyncNewMessages syncNewMessage = tempResult.getNewMessages();
                    if (syncNewMessage != null) {
                        if (syncNewMessage.getMessages() != null && syncNewMessage.getMessages().size() > 0){
                            downlinkMessageResult.getNewMessages().getMessages().addAll(syncNewMessage.getMessages());
                        }
                        if (syncNewMessage.getFormMessages() != null && syncNewMessage.getFormMessages().size() > 0){
                            downlinkMessageResult.getNewMessages().getFormMessages().addAll(syncNewMessage.getFormMessages());
                        }
                        if (syncNewMessage.getRecallMessages() != null && syncNewMessage.getRecallMessages().size() > 0){
                            downlinkMessageResult.getNewMessages().getRecallMessages().addAll(syncNewMessage.getRecallMessages());
                        }
                    }

                    List<ISyncSentMessageChanges> syncSentMessageChangesList = tempResult.getUpdatedMessages();
                    if (syncSentMessageChangesList != null && syncSentMessageChangesList.size() > 0){
                        downlinkMessageResult.getUpdatedMessages().addAll(syncSentMessageChangesList);
                    }

                    ISyncDeletedMessages deletedMessages = tempResult.getDeletedMessages();
                    if (deletedMessages != null){
                        List<String> deletedInboxList = deletedMessages.getDeletedInboxMessageIDList();
                        List<String> deletedSentList = deletedMessages.getDeletedSentMessageIDList();
                        if (deletedInboxList != null && deletedInboxList.size() > 0){
                            downlinkMessageResult.getDeletedMessages().setDeletedInboxMessageIDList(deletedInboxList);
                        }

                        if (deletedSentList != null){
                            if (deletedSentList.size() > 0){
                                downlinkMessageResult.getDeletedMessages().setDeletedSentMessageIDList(deletedSentList);
                            }
                        }
                    }
                }

                doDownlinkMessageResult(downlinkMessageResult, lastMessageSyncTime, userId, fromSync);
            }
        }
    }

    /**
     * Applies one downlink result for a user: records sync times, filters new messages against
     * recalls and duplicates, stores the survivors, applies status changes to sent messages and
     * deletions, and refreshes screens when anything new or updated arrived. Null input does
     * nothing.
     */
    public static void doDownlinkMessageResult(ISyncMessagesResult syncMessagesResult, DTDateTime lastMessageSyncTime, String userId, boolean fromSync){
        if (syncMessagesResult != null)
        {
            /*
             * Normally, the lastMessageSyncTime will be larger than the LastInboxMessagesSyncTime
             * And should save all the LastInboxMessagesSyncTime in Db with the max value of
             * DownLink MessageSyncTime
             *
             * */
            DTDateTime lastInboxSync = mMsgDbHelper.getLastInboxMessagesSyncTime(userId);
            // The inbox time only moves forward. Example: with T stored and an incoming time one
            // hour before T, the inbox time stays T, while the general sync time below is still
            // set to the earlier value.
            if (lastInboxSync == null || (lastMessageSyncTime != null && lastMessageSyncTime.isGreater(lastInboxSync)))
            {
                if (!mMsgDbHelper.updateLastInboxMessagesSyncTime(userId, lastMessageSyncTime))
                    Logger.get().e(LOG_TAG, String.format(Locale.US, "doDownlinkMessageResult(): error in updateLastInboxMessagesSyncTime() for driver %1$s", userId));
            }

            // The general sync time is written without the forward-only check used above.
            if (!mMsgDbHelper.updateLastMessagesSyncTime(userId, lastMessageSyncTime))
                Logger.get().e(LOG_TAG, String.format(Locale.US, "doDownlinkMessageResult(): error in updateLastMessagesSyncTime() for driver %1$s", userId));

            if (syncMessagesResult.getNewMessages() != null)
            {

                // Text messages come first and form messages after them; both recall passes remove
                // entries from this list in place.
                List<IMessage> messageList = new ArrayList<IMessage>();
                List<IMessage> receivedMessageList = syncMessagesResult.getNewMessages().getTextMessagesList();
                // Null or empty sub-lists are skipped, so a result with no new messages leaves
                // messageList empty.
                if (receivedMessageList != null && !receivedMessageList.isEmpty())
                {
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "doDownlinkMessageResult(): %1$d new text messages for driver %2$s", receivedMessageList.size(), userId));
                    messageList.addAll(receivedMessageList);
                }

                receivedMessageList = syncMessagesResult.getNewMessages().getFormMessagesList();
                if (receivedMessageList != null && !receivedMessageList.isEmpty())
                {
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "doDownlinkMessageResult(): %1$d new form messages for driver %2$s", receivedMessageList.size(), userId));
                    messageList.addAll(receivedMessageList);
                }

                // check recall message
                recallMessage(userId, messageList);

                // By now the two-argument recallMessage has removed every incoming message whose
                // id was already stored, answering recalls that arrived before their message; host
                // recall commands are matched against what is left.
                List<IMessage> hostRecallMessageList = syncMessagesResult.getNewMessages().getRecallMessagesList();
                if (hostRecallMessageList != null)
                {
                    for (IMessage message : hostRecallMessageList)
                    {
                        Logger.get().v(LOG_TAG, "doDownlinkMessageResult(): hostRecallMessageList: " + message.toString());
                    }
                }

                // A null or empty recall list skips matching and saving entirely.
                if (hostRecallMessageList != null && !hostRecallMessageList.isEmpty())
                {
                    Logger.get().i(LOG_TAG, "doDownlinkMessageResult(): hostRecallMessageList size before recall: " + hostRecallMessageList.size());
                    // The three-argument overload removes matched and resolved recalls from its
                    // list and returns it; only the recalls still pending are saved, so later
                    // syncs can match them.
                    hostRecallMessageList = recallMessage(userId, hostRecallMessageList, messageList);
                    Logger.get().i(LOG_TAG, "doDownlinkMessageResult(): hostRecallMessageList size after recall: " + hostRecallMessageList.size());
                    mMsgDbHelper.save(hostRecallMessageList);
                }

                // Stored messages of type 4 for the logged-in driver, the type the timeout branch
                // of recallMessage handles, are also checked against this batch; the list returned
                // by that call is not used here.
                List<IMessage> msgRecallHistoryList = mMsgDbHelper.getMessagesByType(4, LoginApplication.getInstance().getDriverId());
                if (msgRecallHistoryList != null && !msgRecallHistoryList.isEmpty())
                {
                    Logger.get().i(LOG_TAG, "doDownlinkMessageResult(): calling RecallMessage()");
                    recallMessage(userId, msgRecallHistoryList, messageList);
                }

                // Only messages that survived both recall passes reach saveSyncMessages.
                if (!messageList.isEmpty())
                {
                    Logger.get().i(LOG_TAG, "doDownlinkMessageResult(): calling saveSyncMessages()");
                    saveSyncMessages(userId, messageList, fromSync);
                }
            }

            if (syncMessagesResult.getUpdatedMessages() != null)
            {
                // The raw updated list is checked for null, but the converted list from
                // getUpdatedMessageList is what gets applied.
                List<IMessage> updatedMessageList = syncMessagesResult.getUpdatedMessageList();
                if (updatedMessageList != null && !updatedMessageList.isEmpty())
                {
                    Logger.get().i(LOG_TAG, String.format(Locale.US,
                            "doDownlinkMessageResult(): %1$d messages have been updated. Calling updateMessageChangeStatus()", updatedMessageList.size()));
                    updateMessageChangeStatus(updatedMessageList);
                }
            }

            if (syncMessagesResult.getDeletedMessages() != null) {
                // Inbox and sent deletions both go through the same delete-by-id call, one id at a
                // time.
                List<String> deletedInboxMessageList = syncMessagesResult.getDeletedMessages().getDeletedInboxMessageIDList();
                if (deletedInboxMessageList != null && !deletedInboxMessageList.isEmpty()) {
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "doDownlinkMessageResult(): %1$d inbox messages will be deleted", deletedInboxMessageList.size()));
                    for (String strID : deletedInboxMessageList) {
                        mMsgDbHelper.deleteMessage(strID);
                    }
                }

                List<String> sentDeletedMessageList = syncMessagesResult.getDeletedMessages().getDeletedSentMessageIDList();
                if (sentDeletedMessageList != null && !sentDeletedMessageList.isEmpty()) {
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "doDownlinkMessageResult(): %1$d sent messages will be deleted", sentDeletedMessageList.size()));
                    for (String strID : sentDeletedMessageList) {
                        mMsgDbHelper.deleteMessage(strID);
                    }
                }
            }

            // A refresh happens whenever a new-messages section exists, even an empty one, or when
            // at least one update arrived; deletions alone do not refresh the screens.
            if (syncMessagesResult.getNewMessages() != null || (syncMessagesResult.getUpdatedMessages() != null && !syncMessagesResult.getUpdatedMessages().isEmpty()))
            {
                calcMessageAmountAndRefreshScreenAfterSyncMessage(userId);
            }
        }
    }

    /**
     * Entry point used by retrieveMessages: the result's own last sync time becomes the new sync
     * mark. getLastSyncTime is dereferenced for the log line, so it must not be null here.
     */
    public static void doSyncMessagesResults(SyncMessagesResult syncMessagesResult, String userId, boolean fromSync)
    {
        if (syncMessagesResult != null)
        {
            Logger.get().v(LOG_TAG, "LastSyncTime:" + syncMessagesResult.getLastSyncTime().toString());
            doDownlinkMessageResult(syncMessagesResult, syncMessagesResult.getLastSyncTime(), userId, fromSync);
        }
    }

    /**
     * Checks each incoming message against the database by id, walking from the end so removals by
     * index do not shift entries still to visit. An id not stored means a new message, which
     * stays. If the stored row is a recall, the recall came before its message: the message is
     * removed from the list, deleted, and a reply is sent. Any other stored row means a repeat,
     * which is only removed from the list.
     */
    private static void recallMessage(String userId, List<IMessage> msgList)
    {
        int msgIndex; //= 0;
        IMessage curMsg = null;
        IFormTemplate formTemplate = null;
        int arraySize = msgList.size();

        MessagingApplication messagingApp = MessagingApplication.getInstance();

        String replayMsgRecallBody;
        for (msgIndex = arraySize - 1; msgIndex >= 0; msgIndex--) {
            curMsg = msgList.get(msgIndex);
            // The lookup is by message id alone, with no driver filter.
            IMessage historyMessage = mMsgDbHelper.getMessageById(curMsg.getMessageId());

            if (historyMessage == null)
            {
                Logger.get().d(LOG_TAG, "recallMessage(): receivedMessage is a new message: " + curMsg.toString());
            }
            else
            {
                if (historyMessage.getMessageType() == MessageType.TYPE_RECALL)
                {
                    // This default reply text is used as is for message types other than 1 and 2.
                    replayMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, curMsg.getMessageTitle(), userId);
                    switch (curMsg.getMessageType())
                    {
                        case 1:
                            replayMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, curMsg.getMessageTitle(), userId);
                            break;
                        case 2:
                            // Type 2 is treated as a form and cast; its template is reloaded from
                            // the database and attached so that scheduled-stop forms can name
                            // their stop in the reply.
                            IFormMessage curFormMsg = (IFormMessage) curMsg;
                            formTemplate = getTemplateFromMessage(curFormMsg, userId);
                            curFormMsg.setFormTemplate(formTemplate);
                            if (formTemplate == null)
                            {
                                replayMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, curFormMsg.getMessageTitle(), userId);
                            }
                            else if (formTemplate.isScheduledStop())
                            {
                                // A scheduled-stop reply names the stop in square brackets; a stop
                                // named Depot gives "[Depot]" instead of the message title.
                                replayMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_schedule_message_reply_body_success,
                                        "[" + ScheduleStop.getStopName(curFormMsg.getFormMessageData()) + "]", userId);

                            }
                            else
                            {
                                replayMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, curFormMsg.getMessageTitle(), userId);
                            }
                            break;
                    }

                    // The entry is removed from the list before the delete and reply, so the
                    // recalled message never reaches saveSyncMessages.
                    msgList.remove(msgIndex);
                    messagingApp.deleteMessage(curMsg);

                    messagingApp.sendRecallReplyMessage(userId, replayMsgRecallBody);
                    Logger.get().d(LOG_TAG, "recallMessage(): recall message has been received before this message: " + curMsg.toString());
                }
                else
                {
                    // A repeat message is dropped from the list without touching the stored copy.
                    msgList.remove(msgIndex); //WARNING this should need more testing.
                    Logger.get().d(LOG_TAG, "recallMessage(): receivedMessage is a repeat message. Not saved to local db: " + curMsg.toString());
                }
            }
        }
    }

    /**
     * Resolves host recall commands in two passes and returns those still pending; both lists are
     * changed in place. Pass one matches each recall against msgList by id, removes the message so
     * it is never stored, and answers the recall with success without deleting anything. Pass two
     * looks up each remaining recall's target in the database and, based on the stored message's
     * state, either deletes it and answers with success or keeps it and answers with a failure
     * reason.
     */
    private static List<IMessage> recallMessage(String userId, List<IMessage> hostRecallMessageList, List<IMessage> msgList)
    {
        // Null or empty input is handed back unchanged.
        if (hostRecallMessageList == null || hostRecallMessageList.isEmpty())
            return hostRecallMessageList;

        int msgIndex; //= 0;
        int historyMsgIndex; //= 0;
        if (msgList != null && !msgList.isEmpty())
        {
            // Both loops count down, so index-based removals do not disturb positions still to be
            // visited.
            for (msgIndex = msgList.size() - 1; msgIndex >= 0; msgIndex--)
            {
                IMessage message = msgList.get(msgIndex);
                for (historyMsgIndex = hostRecallMessageList.size() - 1; historyMsgIndex >= 0; historyMsgIndex--)
                {
                    IMessage historyMsg = hostRecallMessageList.get(historyMsgIndex);
                    String messageId = message.getMessageId();
                    String messageId1 = historyMsg.getMessageId();
                    // A match means the recall arrived in the same batch as the message it
                    // targets.
                    if (messageId.equals(messageId1))
                    {
                        Logger.get().d(LOG_TAG, "recallMessage(): recall the message when received it: " + message.toString());
                        msgList.remove(msgIndex);
                        // Only types 1 and 2 are answered here; for any other type the message
                        // leaves msgList but its recall stays in the list and is looked at again
                        // in pass two.
                        switch (message.getMessageType())
                        {
                            case 1:
                                String replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, message.getMessageTitle(), userId);
                                removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, message, replyMsgRecallBody, false);
                                break;
                            case 2:
                                IFormMessage formMessage = (IFormMessage) message;
                                IFormTemplate formTemplate = getTemplateFromMessage(formMessage, userId);
                                formMessage.setFormTemplate(formTemplate);

                                if (formTemplate == null)
                                {
                                    replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, formMessage.getMessageTitle(), userId);
                                    removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, message, replyMsgRecallBody, false);
                                }
                                else if (formTemplate.isScheduledStop())
                                {
                                    replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_schedule_message_reply_body_success,
                                            "[" + ScheduleStop.getStopName(formMessage.getFormMessageData()) + "]", userId);
                                    removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, message, replyMsgRecallBody, false);
                                }
                                else
                                {
                                    replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, formMessage.getMessageTitle(), userId);
                                    removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, message, replyMsgRecallBody, false);
                                }
                                break;
                        }
                    }
                }
            }
        }

        // Pass two covers recalls whose target was not in this batch, plus any that pass one left
        // in the list.
        String replyMsgRecallBody;
        for (historyMsgIndex = hostRecallMessageList.size() - 1; historyMsgIndex >= 0; historyMsgIndex--)
        {
            IMessage currentMsg = null;
            IMessage recallMsg = hostRecallMessageList.get(historyMsgIndex);
            // When no stored message has the recall's id, the recall is left in the list and
            // returned as pending.
            IMessage historyMsg = mMsgDbHelper.getMessageById(recallMsg.getMessageId());
            if (historyMsg != null)
            {
                // The decision is made on the stored message, not on the recall command itself.
                switch (historyMsg.getMessageType())
                {
                    case 1:
                        currentMsg = historyMsg;
                        // A text message that is already read cannot be withdrawn: the
                        // read-failure text is sent and the message is kept (needResponse false);
                        // an unread one is deleted and success is sent.
                        if (currentMsg.isRead())
                        {
                            replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_failed_read, currentMsg.getMessageTitle(), userId);
                            removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, currentMsg, replyMsgRecallBody, false);
                        }
                        else
                        {
                            replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, currentMsg.getMessageTitle(), userId);
                            removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, currentMsg, replyMsgRecallBody, true);
                        }
                        break;
                    case 2:
                        currentMsg = historyMsg;
                        IFormMessage curFormMsg = (IFormMessage) currentMsg;
                        IFormTemplate formTemplate = getTemplateFromMessage(curFormMsg, userId);
                        curFormMsg.setFormTemplate(formTemplate);
                        if (formTemplate == null)
                        {
                            replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, curFormMsg.getMessageTitle(), userId);
                            removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, currentMsg, replyMsgRecallBody, true);
                        }
                        else if (formTemplate.isScheduledStop())
                        {
                            // userId is overwritten with the logged-in driver, and the new value
                            // stays for every later iteration of this loop.
                            userId = LoginApplication.getInstance().getDriverId();
                            // The stop row is read without a null check, so a scheduled-stop
                            // message must have its stop stored. The message is withdrawn only if
                            // the stop has not started; a completed or started stop keeps its
                            // message and gets the matching failure text.
                            IScheduleStop schedule = mMsgDbHelper.getScheduleStopByMessageId(curFormMsg.getMessageId());
                            if (schedule.isNotStart())
                            {
                                replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_schedule_message_reply_body_success,
                                        "[" + schedule.getStopName() + "]", userId);
                                removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, currentMsg, replyMsgRecallBody, true);
                            }
                            else if (schedule.isComplete())
                            {
                                replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_schedule_message_reply_body_failed_completed
                                        , "[" + schedule.getStopName() + "]", userId);
                                removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, currentMsg, replyMsgRecallBody, false);
                            }
                            else
                            {
                                replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_schedule_message_reply_body_failed_started
                                        , "[" + schedule.getStopName() + "]", userId);
                                removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, currentMsg, replyMsgRecallBody, false);
                            }
                        }
                        else
                        {
                            // Ordinary forms follow the same read rule as text messages.
                            if (curFormMsg.isRead())
                            {
                                replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_failed_read, curFormMsg.getMessageTitle(), userId);
                                removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, currentMsg, replyMsgRecallBody, false);
                            }
                            else
                            {
                                replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_text_message_reply_body_success, curFormMsg.getMessageTitle(), userId);
                                removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, currentMsg, replyMsgRecallBody, true);
                            }
                        }
                        break;
                    case 4:
                        // A recall command that has waited too long times out.
                        DTTimeSpan ts = new DTTimeSpan(recallMsg.getReceivedTime());
                        if (ts.getTotalMinutes() >= RECALL_MESSAGE_TIME_MINUTES)
                        {
                            replyMsgRecallBody = IgnitionApp.getStringByResId(R.string.message_recall_message_reply_body_failed_timeout, userId, userId);
                            removeRecallMessage(userId, hostRecallMessageList, historyMsgIndex, historyMsg, replyMsgRecallBody, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return hostRecallMessageList;
    }

    /**
     * Removes the recall at historyMsgIndex from the host list and always sends the reply text for
     * userId; the given message is deleted from storage only when needResponse is true. Callers
     * pass an index they are iterating downward, so the removal does not shift entries still to be
     * visited.
     */
    private static void removeRecallMessage(String userId, List<IMessage> hostRecallMessageList, int historyMsgIndex, IMessage currentMsg, String replayMsgRecallBody, boolean needResponse)
    {
        Logger.get().d(LOG_TAG, "removeRecallMessage(): " + replayMsgRecallBody + currentMsg.toString());
        hostRecallMessageList.remove(historyMsgIndex);
        if (needResponse)
            MessagingApplication.getInstance().deleteMessage(currentMsg);
        MessagingApplication.getInstance().sendRecallReplyMessage(userId, replayMsgRecallBody);
    }

    /**
     * Applies host-reported status changes to stored messages by id; unknown ids and stored recall
     * rows are skipped and logged. An outbox message is moved to the sent box with send status
     * success when any change for it arrives. Received, read and reply times are copied only when
     * valid, each setting its own acknowledge or finish flag, and the row is written for every
     * matched message.
     */
    public static void updateMessageChangeStatus(List<IMessage> msgChangeList)
    {
        if (msgChangeList != null && !msgChangeList.isEmpty())
        {
            IMessage originalMessage = null;
            ContentValues values = null;
            for (IMessage message : msgChangeList)
            {
                originalMessage = mMsgDbHelper.getMessageById(message.getMessageId());
                if (originalMessage != null && originalMessage.getMessageType() != MessageType.TYPE_RECALL)
                {
                    values = new ContentValues();
                    boolean needUpdate = false;
                    // The move to the sent box does not depend on any of the time fields below.
                    if (originalMessage.getMessageBox() == MessageBox.BOX_OUTBOX)
                    {
                        values.put("MESSAGE_SEND_STATUS", MessageSendStatus.STATUS_SUCCESS);
                        values.put("MESSAGE_BOX", MessageBox.BOX_SENT);
                    }

                    // Only these three time fields set needUpdate, which gates nothing but the
                    // attachment deletion further down.
                    if (IgnitionGlobals.isValidTime(message.getReceivedTime()))
                    {
                        values.put("RECEIVED_TIME", message.getReceivedTime().getTime());
                        values.put("IS_FINISH_ACKNOWLEDGE_RECEIVED", true);
                        needUpdate = true;
                    }

                    if (IgnitionGlobals.isValidTime(message.getReadTime()))
                    {
                        values.put("READ_TIME", message.getReadTime().getTime());
                        values.put("IS_FINISH_ACKNOWLEDGE_READ", true);
                        needUpdate = true;
                    }

                    if (IgnitionGlobals.isValidTime(message.getReplyTime()))
                    {
                        values.put("MESSAGE_REPLIED_TIME", message.getReplyTime().getTime());
                        values.put("MESSAGE_IS_FINISH_REPLY", true);
                        needUpdate = true;
                    }

                    // A form's attachments are deleted once any acknowledgement time arrives, but
                    // only if the current message settings ask for deletion after receipt;
                    // getMessageSettings may itself write the settings row.
                    if (needUpdate && originalMessage.getMessageType() == MessageType.TYPE_FORM
                            && getMessageSettings().isIsDeleteAfterReceived())
                    {
                        mMsgDbHelper.deleteAttachment(originalMessage.getMessageId());
                    }

                    mMsgDbHelper.update(originalMessage.getMessageId(), values);
                }
                else
                {
                    SysLog.info(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "updateMessageChangeStatus(List<IMessage> list) Message is not exists. [mid=" + message.getMessageId() + "]");
                }
            }
        }
    }

    /**
     * Stores each new message for userId, branching on type. A message already stored for the same
     * driver is skipped; one stored under another driver causes all of that driver's messages and
     * attribute data to be wiped, and the new copy is then saved. Forms get their template,
     * subject title, stop row, remote-call handling and automated replies; text and alert messages
     * are saved as they are. Unread synced messages are collected and notified in one batch at the
     * end, then scheduled stops are handed to the logged-in driver.
     */
    public static void saveSyncMessages(String userId, List<IMessage> msgList, boolean fromSync)
    {
        String currentUserId = LoginApplication.getInstance().getDriverId();
        List<IScheduleStop> scheduleStops = new ArrayList<>();
        List<IMessage> messageList = new ArrayList<>();
        List<IMessage> messageListCritical = new ArrayList<>();
        List<IFormMessage> noFormMessageList = new ArrayList<>();
        for (IMessage msg : msgList)
        {
            // Duplicate detection is by message id across all drivers.
            IMessage msgDb = mMsgDbHelper.getMessageById(msg.getMessageId());
            if (msgDb != null)
            {
                // A stored copy owned by a different driver removes every message of that driver,
                // not just this one; the loop then goes on to save this message for userId.
                if (!msgDb.getDriverId().equals(userId))
                {
                    clearMessagingDataByDriverId(msgDb.getDriverId());
                }
                else
                {
                    Logger.get().v(LOG_TAG, "saveSyncMessages() saveMessages message has existed." + "[messageid=" + msg.getMessageId() + ";messagebody=" + msg.getMessageBody() + "]");
                    continue;
                }
            }

            /* Search date in MON_MESSAGE, so every new message must call setSyncMessageTimes() to update last received message time, every user must have last received message time in DB. */
            if (msg.getMessageType() == MessageType.TYPE_FORM && msg instanceof IFormMessage)
            {
                // Called before saving, because it fixes the read, reply and received flags on the
                // message and queues a received acknowledgement when none was recorded; its
                // result, true for an unread message, gates every notification below.
                boolean needsNotification = setSyncMessageTimes(msg);

                msg.setDriverId(userId);
                IFormMessage formMsg = (IFormMessage) msg;
                // The template is reloaded from the database using the id on the message's own
                // template; it is null when the message has none or it is not stored, and the
                // message is then saved without template-derived fields.
                IFormTemplate formTemplate = getTemplateFromMessage(formMsg, userId);
                String subjectStr = "";
                if (formTemplate != null) {
                    if (formTemplate.isScheduledStop())
                    {
                        // A stop status row is built from the form and saved at once; it is listed
                        // for an owner change only when a different driver is logged in and the
                        // smart-form app is enabled.
                        ScheduleStop scheduleStop = new ScheduleStop();
                        scheduleStop.copyForm(formMsg);
                        scheduleStop.initStopStatus();
                        mMsgDbHelper.saveStopStatus(scheduleStop);

                        if (!StringUtils.isEmpty(currentUserId) && !currentUserId.equals(userId)
                                && Config.getInstance().getSettingModule().isEnableSmartFormApp() && TripApplication.getInstance() != null)
                        {
                            // In that case the message itself is assigned to the logged-in driver
                            // before it is saved below.
                            formMsg.setDriverId(currentUserId);
                            scheduleStops.add(scheduleStop);
                        }
                    }


                    // The template description becomes the body; later it may be replaced by the
                    // form title for remote-call forms or by spoken text for unread synced forms.
                    formMsg.setMessageBody(formTemplate.getDescription());

                    if (formTemplate.getSubjectDisplayField() != null && formTemplate.getSubjectDisplayField().trim().length() != 0)
                    {
                        // Placeholders in the subject are filled from the message's field data; a
                        // subject "Load {LoadNo}" with LoadNo = 42 gives "Load 42".
                        subjectStr = replaceFormField(formTemplate.getSubjectDisplayField(), formMsg.getFormMessageData().getFieldDataList());
                    }
                    // The filled subject is written onto the message's attached template object,
                    // which is a separate object from formTemplate; an empty string is written
                    // when the template has no subject field.
                    if(null != formMsg.getFormTemplate())
                    {
                        formMsg.getFormTemplate().setSubjectDisplayField(subjectStr);
                    }
                    if (!StringUtils.isEmpty(subjectStr))
                    {
                        formMsg.setMessageTitle(subjectStr);
                    }

                    // Remote-call forms get function type 7 and go to FormRPCManager before
                    // saving; they are left out of automated replies and notifications below.
                    if (formTemplate.isFormRPCCallMessage())
                    {
                        formMsg.setFunctionType(7);
                        FormRPCManager.getInstance().processFormRPC(formMsg);
                        formMsg.setMessageBody(formTemplate.getFormTitle());
                    }
                }

                // The message is saved before any automated reply, so replies can refer to it by
                // id.
                mMsgDbHelper.save(formMsg);

                // Automated replies go out only for messages not yet replied. isAutomatedForm is
                // passed as syncIfNotFound, so reply templates missing locally are fetched from
                // the host only for automated forms.
                if (formTemplate != null && !formMsg.isReplied() && !formTemplate.isFormRPCCallMessage())
                {
                    replyWithAutomatedForms(formMsg, null, formTemplate.isAutomatedForm(), formTemplate.getReplyForms(), userId);
                }

                if (needsNotification)
                {
                    // Notifications are gathered only for messages that came from a sync and only
                    // while the smart-form app is enabled.
                    if (fromSync && Config.getInstance().getSettingModule().isEnableSmartFormApp())
                    {
                        if (formTemplate != null)
                        {
                            if (!formTemplate.isFormRPCCallMessage())
                            {
                                // The stored template must be parsed before toTTSText can walk its
                                // fields; the body then becomes the spoken text of the form.
                                FormTemplateParser.parseFormTemplate(formTemplate);
                                formMsg.setMessageBody(toTTSText(formTemplate, formMsg.getFormMessageData()));
                                // High-priority scheduled stops go to messageListCritical;
                                // automated forms are not notified at all; any other form joins
                                // the ordinary notification list.
                                if (formTemplate.isScheduledStop())
                                {
                                    if (formMsg.getMessagePriority() == MessagePriority.PRIORITY_HIGH)
                                        messageListCritical.add(formMsg);
                                }
                                else if (!formTemplate.isAutomatedForm())
                                {
                                    messageList.add(formMsg);
                                }
                            }
                        }
                        else
                        {
                            // Forms whose template is not stored get a separate notification that
                            // shows only titles.
                            noFormMessageList.add(formMsg);
                        }
                    }
                }

                if (needsNotification)
                {
                    ApplicationManager manager = ApplicationManager.getInstance();
                    // Applications are looked up by the numeric ids 65537 and 69649; the trip
                    // application gets the first chance at the message, and DvirApplication only
                    // if the trip application is missing or declines it.
                    DvirApplication diFitApp = (DvirApplication) manager.getApplicationById(65537);
                    TripApplication tripApp = (TripApplication) manager.getApplicationById(69649);
                    if (tripApp != null && tripApp.canProcessMessage(formMsg))
                    {
                        tripApp.processMessage(formMsg);
                    }
                    else if (diFitApp != null && diFitApp.canProcessMessage(formMsg))
                    {
                        diFitApp.processMessage(formMsg);
                    }
                }
            }
            else if (msg.getMessageType() == MessageType.TYPE_TEXT || msg.getMessageType() == MessageType.TYPE_ALERT)
            {
                // Only BaseMessage instances are accepted for text and alert types; other
                // implementations are logged and skipped.
                if (msg instanceof BaseMessage)
                {
                    boolean needsNotification = setSyncMessageTimes(msg);

                    msg.setDriverId(userId);
                    // save message
                    mMsgDbHelper.save(msg);

                    // Send notification for brand new message
                    if (needsNotification)
                    {
                        // Text and alert messages are notified for any priority the notification
                        // builder accepts, with no smart-form setting check.
                        if (fromSync)
                        {
                            messageList.add(msg);
                        }
                    }
                }
                else
                {
                    Logger.get().v(LOG_TAG, "saveSyncMessages() Message type error." + "[messageid=" + msg.getMessageId() + ";messagebody=" + msg.getMessageBody() + ";messagetitle=" + msg.getMessageTitle() + "]");
                }
            }
            else
            {
                Logger.get().v(LOG_TAG, "saveSyncMessages() Message type error." + "[messageid=" + msg.getMessageId() + ";messagebody=" + msg.getMessageBody() + ";messagetitle=" + msg.getMessageTitle() + "]");
            }
        }
        // Both helpers return at once on an empty list, so they can be called unconditionally.
        sendMessagesNotification(messageList);
        sendNoTemplateMessagesNotification(noFormMessageList);

        // Ownership is changed after every message is saved, so each listed stop already exists in
        // the database.
        if (scheduleStops.size() > 0)
        {
            //forcing the ownership change to prevent issues where the saveSyncMessage is called
            // when the previous owner has already started.
            TripApplication.getInstance().changeScheduleStopOwner(currentUserId, scheduleStops);
        }
    }

    /**
     * Normalises the three server times on a freshly received message. A valid read time marks it
     * read-acknowledged; otherwise the read time is cleared and the method returns true, meaning
     * the message is unread and may be notified. Reply time is handled the same way without
     * affecting the result. A missing received time is set to now and an acknowledge-received
     * command is queued so the host learns of the receipt.
     */
    private static boolean setSyncMessageTimes(IMessage msg)
    {
        boolean result = false;
        if (IgnitionGlobals.isValidTime(msg.getReadTime()))
        {
            msg.setAcknowledgeReadStatus(true);
        }
        else
        {
            msg.setReadTime(null);
            msg.setAcknowledgeReadStatus(false);

            //only send message related notifications to un-read messages.
            result = true;
        }

        // Reply time affects only the replied flag, never the return value.
        if (IgnitionGlobals.isValidTime(msg.getReplyTime()))
        {
            msg.setRepliedStatus(true);
        }
        else
        {
            msg.setReplyTime(null);
            msg.setRepliedStatus(false);
        }

        if (IgnitionGlobals.isValidTime(msg.getReceivedTime()))
        {
            msg.setAcknowledgeReceivedStatus(true);
        }
        else
        {
            msg.setReceivedTime(DTDateTime.now());
            msg.setAcknowledgeReceivedStatus(false);
            // The acknowledgement is queued only for messages that arrived without a valid
            // received time, so messages already acknowledged are not acknowledged twice.
            mMessagingManager.enqueue(new QueueMessage(msg, QueueCommand.COMMAND_ACKNOWLEDGE_RECEIVED));
        }

        return result;
    }

    /**
     * Builds one combined notification for a batch. The body joins high and medium priority bodies
     * with ".. " and stops at the first message of any other priority; a null body or one over 500
     * characters is replaced by a generic line. The kind of notification is chosen in order: more
     * than one critical, exactly one critical, more than one normal, exactly one normal; with none
     * of these, nothing is sent.
     */
    private static void sendMessagesNotification(List<IMessage> messages)
    {
        if (messages == null || messages.isEmpty())
            return;

        // SyncInboxComparator orders by descending priority value and then newest first, and the
        // single-message branches below describe the entry at index 0 after this sort.
        Collections.sort(messages, new SyncInboxComparator());

        String notificationTitle;
        String notificationBodyHTML;
        int totalNotificationCritical = 0;
        int totalNotificationNormal = 0;

        // The count in the title is the whole list size, including messages of other priorities
        // that are left out of the body.
        notificationTitle = String.format(IgnitionApp.getContext().getString(R.string.notification_messaging_sync_messages_title), messages.size());

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messages.size(); i++)
        {
            IMessage msg = messages.get(i);
            if (msg.getMessagePriority() == MessagePriority.PRIORITY_HIGH)
            {
                if (i != 0)
                {
                    builder.append(".. ");
                }

                // Example: a 600-character body is replaced by the generic critical line, while a
                // 400-character body is shown in full.
                if (msg.getMessageBody() == null || msg.getMessageBody().length() > 500)
                {
                    builder.append(IgnitionApp.getContext().getString(R.string.notification_messaging_sync_a_critical_message_content));
                }
                else
                {
                    builder.append(msg.getMessageBody());
                }
                totalNotificationCritical++;
            }
            else if (msg.getMessagePriority() == MessagePriority.PRIORITY_MEDIUM)
            {
                if (i != 0)
                {
                    builder.append(".. ");
                }

                if (msg.getMessageBody() == null || msg.getMessageBody().length() > 500)
                {
                    builder.append(IgnitionApp.getContext().getString(R.string.notification_messaging_sync_a_normal_message_content));
                }
                else
                {
                    builder.append(msg.getMessageBody());
                }
                totalNotificationNormal++;
            }
            else
            {
                // The first message of any other priority ends the scan; later entries are neither
                // shown nor counted.
                break;
            }
        }
        notificationBodyHTML = builder.toString();

        //NOTE - if we are going to use a dynamic notification ID for every message we receive, then
        //       we will always replace the older notification with the new one.... limiting the
        //       total amount of messages to one!  THEREFORE, we will be keeping all of our messages
        //       under a single notification ID so we can keep the count of messages to the correct number.
        Notification newNotification = null;
        // Example: two high and three medium messages give the multi-critical notification with
        // count 2, and the body still holds all five texts.
        if (totalNotificationCritical > 1)
        {
            newNotification = NotificationFactory.create(3, Event.MESSAGING_SYNC_CRITICAL_MESSAGES, notificationTitle, String.format(
                    IgnitionApp.getContext().getString(R.string.notification_messaging_sync_critical_messages_content), totalNotificationCritical), notificationBodyHTML, null);
        }
        else if (totalNotificationCritical == 1)
        {
            String content = "";
            // For one critical message, a form shows its template's subject when that has content,
            // otherwise its title; other messages show their body. The content is always taken
            // from messages.get(0).
            if (messages.get(0).getMessageType() == MessageType.TYPE_FORM)
            {
                // show the subject instead of body
                IFormMessage aFormMessage = (IFormMessage) messages.get(0);
                IFormTemplate aFormTemplate = aFormMessage.getFormTemplate();
                if (aFormTemplate != null && StringUtils.hasContent(aFormTemplate.getSubjectDisplayField())) {
                    content = aFormTemplate.getSubjectDisplayField();
                } else {
                    content = aFormMessage.getMessageTitle();
                }
            } else {
                content = messages.get(0).getMessageBody();
            }

            // The 500-character limit applies to the chosen content as well; over it, or null, the
            // generic critical line is used.
            if (content == null || content.length() > 500)
            {
                content = IgnitionApp.getContext().getString(R.string.notification_messaging_sync_a_critical_message_content);
            }
            newNotification = NotificationFactory.create(3, Event.MESSAGING_SYNC_A_CRITICAL_MESSAGE,
                    notificationTitle, content, notificationBodyHTML, null);
            newNotification.setMessageId(messages.get(0).getMessageId());
        }
        else if (totalNotificationNormal > 1)
        {
            newNotification = NotificationFactory.create(3, Event.MESSAGING_SYNC_NORMAL_MESSAGES, notificationTitle, String.format(
                    IgnitionApp.getContext().getString(R.string.notification_messaging_sync_normal_messages_content), totalNotificationNormal), notificationBodyHTML, null);
        }
        else if (totalNotificationNormal == 1)
        {
            String content = "";
            if (messages.get(0).getMessageType() == MessageType.TYPE_FORM)
            {
                // show the subject instead of body
                IFormMessage aFormMessage = (IFormMessage) messages.get(0);
                IFormTemplate aFormTemplate = aFormMessage.getFormTemplate();
                if (aFormTemplate != null && StringUtils.hasContent(aFormTemplate.getSubjectDisplayField())) {
                    content = aFormTemplate.getSubjectDisplayField();
                } else {
                    content = aFormMessage.getMessageTitle();
                }
            } else {
                content = messages.get(0).getMessageBody();
            }

            if (content == null || content.length() > 500)
            {
                content = IgnitionApp.getContext().getString(R.string.notification_messaging_sync_a_normal_message_content);
            }
            newNotification = NotificationFactory.create(3, Event.MESSAGING_SYNC_A_NORMAL_MESSAGE, notificationTitle, content, notificationBodyHTML, null);
            newNotification.setMessageId(messages.get(0).getMessageId());
        }

        if (newNotification != null)
        {
            ApplicationManager.getInstance().sendNotification(newNotification);
        }
    }

    /**
     * Uses the same sorting, counting and branch order as sendMessagesNotification, but for forms
     * whose template is not stored: no body text is built, the single-message case shows the
     * title, and single-message notifications are flagged with setIsMediaPlayer(true).
     */
    private static void sendNoTemplateMessagesNotification(List<IFormMessage> messages)
    {
        if (messages == null || messages.isEmpty())
            return;

        Collections.sort(messages, new SyncInboxComparator());

        String notificationTitle;
        int totalNotificationCritical = 0;
        int totalNotificationNormal = 0;
        notificationTitle = String.format(IgnitionApp.getContext().getString(R.string.notification_messaging_sync_messages_title), messages.size());

        for (int i = 0; i < messages.size(); i++)
        {
            IFormMessage msg = messages.get(i);
            if (msg.getMessagePriority() == MessagePriority.PRIORITY_HIGH)
            {
                totalNotificationCritical++;
            }
            else if (msg.getMessagePriority() == MessagePriority.PRIORITY_MEDIUM)
            {
                totalNotificationNormal++;
            }
            else
            {
                // As above, the first message of another priority ends the count.
                break;
            }
        }

        //NOTE - if we are going to use a dynamic notification ID for every message we receive, then
        //       we will always replace the older notification with the new one.... limiting the
        //       total amount of messages to one!  THEREFORE, we will be keeping all of our messages
        //       under a single notification ID so we can keep the count of messages to the correct number.
        Notification newNotification = null;
        if (totalNotificationCritical > 1)
        {
            newNotification = NotificationFactory.create(3, Event.MESSAGING_SYNC_CRITICAL_MESSAGES, notificationTitle, String.format(
                    IgnitionApp.getContext().getString(R.string.notification_messaging_sync_critical_messages_content), totalNotificationCritical), "", null);
        }
        else if (totalNotificationCritical == 1)
        {
            // Only the title is available here, since these forms have no stored template to
            // supply a subject.
            String content = messages.get(0).getMessageTitle();
            if (content == null || content.length() > 500)
            {
                content = IgnitionApp.getContext().getString(R.string.notification_messaging_sync_a_critical_message_content);
            }
            newNotification = NotificationFactory.create(3, Event.MESSAGING_SYNC_A_CRITICAL_MESSAGE, notificationTitle, content, "", null);
            newNotification.setIsMediaPlayer(true);
            newNotification.setMessageId(messages.get(0).getMessageId());
        }
        else if (totalNotificationNormal > 1)
        {
            newNotification = NotificationFactory.create(3, Event.MESSAGING_SYNC_NORMAL_MESSAGES, notificationTitle, String.format(
                    IgnitionApp.getContext().getString(R.string.notification_messaging_sync_normal_messages_content), totalNotificationNormal), "", null);
        }
        else if (totalNotificationNormal == 1)
        {
            String content = messages.get(0).getMessageTitle();
            if (content == null || content.length() > 500)
            {
                content = IgnitionApp.getContext().getString(R.string.notification_messaging_sync_a_normal_message_content);
            }
            newNotification = NotificationFactory.create(3, Event.MESSAGING_SYNC_A_NORMAL_MESSAGE, notificationTitle, content, "", null);
            newNotification.setIsMediaPlayer(true);
            newNotification.setMessageId(messages.get(0).getMessageId());
        }


        if (newNotification != null) {
            ApplicationManager.getInstance().sendNotification(newNotification);
        }
    }

    /**
     * Always raises one scheduled-stop notification for a non-empty list, whatever the priorities.
     * Bodies are joined with a ".." line between them, and a body that is null or longer than 2000
     * characters is replaced by the generic critical text.
     */
    public static void sendScheduledStopMessagesNotification(List<IFormMessage> messages)
    {
        if (messages == null || messages.isEmpty())
            return;

        StringBuilder builder = new StringBuilder();
        for (IFormMessage message : messages)
        {
            if (builder.length() != 0)
            {
                builder.append("\n" + ".." + "\n");
            }

            if (message.getMessageBody() == null || message.getMessageBody().length() > 2000)
            {
                builder.append(IgnitionApp.getContext().getString(R.string.notification_messaging_sync_a_critical_message_content));
            }
            else
            {
                builder.append(message.getMessageBody());
            }
        }
        // The title count is the full list size, since no message is skipped.
        int criticalMsgCount = messages.size();
        //NOTE - if we are going to use a dynamic notification ID for every message we receive, then
        //       we will always replace the older notification with the new one.... limiting the
        //       total amount of messages to one!  THEREFORE, we will be keeping all of our messages
        //       under a single notification ID so we can keep the count of messages to the correct number.
        String title = String.format(IgnitionApp.getContext().getString(R.string.notification_messaging_sync_messages_title), criticalMsgCount);
        Notification newNotification = null;
        newNotification = NotificationFactory.create(3, Event.SMARTFORM_SCHEDULE_STOP_MESSAGES, title, builder.toString(), null, null);
        ApplicationManager.getInstance().sendNotification(newNotification);
    }

    /**
     * Refreshes the message widget and list screen; the schedule screen is refreshed as well only
     * when the smart-form app is enabled.
     */
    private static void calcMessageAmountAndRefreshScreenAfterSyncMessage(String curUserId)
    {
        MessagingApplication.getInstance().setWidgetDataAndRefreshMessageListScreen();

        if (Config.getInstance().getSettingModule().isEnableSmartFormApp())
            TripApplication.getInstance().setWidgetDataAndRefreshMyScheduleScreen(true);
    }

    /**
     * For each reply form number, loads the template header for the user and sends an automated
     * reply when the template is automated and its trigger is empty or "None", "DriverLogin"
     * during a login, or "DriverLogout". Numbers with no stored template are gathered when
     * syncIfNotFound is true and fetched from the host in one request, then checked again; one
     * still missing after a successful fetch becomes a saved alert. If the fetch fails, a
     * placeholder reply carrying only the form number is queued for each.
     */
    public static void replyWithAutomatedForms(IFormMessage message, IActivityDetail detail, boolean syncIfNotFound, List<String> formNumbers, String userId)
    {
        if (formNumbers != null && !formNumbers.isEmpty())
        {
            Logger.get().v(LOG_TAG, "Reply automated form messages.");

            IFormTemplate desireFT = null;
            List<IFormTemplateHandle> fkeys = new ArrayList<IFormTemplateHandle>();
            FormTemplateHandle fkey = null;
            for (String s : formNumbers)
            {
                desireFT = mMsgDbHelper.getFormTemplateHeaderInfoByFormNumber(s, userId);
                // Triggers are compared by upper-casing both sides, so "driverlogout" and
                // "DriverLogout" are treated alike.
                if (desireFT != null && desireFT.isAutomatedForm() && (StringUtils.isEmpty(desireFT.getMessageEventTrigger()) || "None".toUpperCase().equals(desireFT.getMessageEventTrigger().toUpperCase())))
                {
                    replyWithAutomatedFormTemplate(message, detail, 0, 0, desireFT, userId);
                }
                else if (LoginApplication.getInstance().isDriverLoggingIn() && desireFT != null && desireFT.isAutomatedForm() && "DriverLogin".toUpperCase().equals(desireFT.getMessageEventTrigger().toUpperCase()))
                {
                    replyWithAutomatedFormTemplate(message, detail, 0, 0, desireFT, userId);
                }
                else if (desireFT != null && desireFT.isAutomatedForm() && "DriverLogout".toUpperCase().equals(desireFT.getMessageEventTrigger().toUpperCase()))
                {
                    replyWithAutomatedFormTemplate(message, detail, 0, 0, desireFT, userId);
                }
                else if (desireFT == null && syncIfNotFound)
                {
                    fkey = new FormTemplateHandle();
                    fkey.setFormNumber(s);
                    fkeys.add(fkey);
                }
            }

            //从服务端下载form，下载完后才能回复。
            if (!fkeys.isEmpty())
            {
                // One host request covers every missing number; saveFormTemplate stores the
                // returned forms before they are read again below.
                boolean isWebServiceCallSuccess = MessageUtils.syncFormTemplate(userId, fkeys, null);
                if (isWebServiceCallSuccess)
                {
                    for (int n = 0; n < fkeys.size(); n++)
                    {
                        String formNumber = fkeys.get(n).getFormNumber();
                        desireFT = mMsgDbHelper.getFormTemplateHeaderInfoByFormNumber(formNumber, userId);

                        if (desireFT != null && desireFT.isAutomatedForm() && (StringUtils.isEmpty(desireFT.getMessageEventTrigger()) || "None".toUpperCase().equals(desireFT.getMessageEventTrigger().toUpperCase())))
                        {
                            replyWithAutomatedFormTemplate(message, detail, 0, 0, desireFT, userId);
                        }
                        else if (LoginApplication.getInstance().isDriverLoggingIn() && desireFT != null && desireFT.isAutomatedForm() && "DriverLogin".toUpperCase().equals(desireFT.getMessageEventTrigger().toUpperCase()))
                        {
                            replyWithAutomatedFormTemplate(message, detail, 0, 0, desireFT, userId);
                        }
                        else if (desireFT != null && desireFT.isAutomatedForm() && "DriverLogout".toUpperCase().equals(desireFT.getMessageEventTrigger().toUpperCase()))
                        {
                            replyWithAutomatedFormTemplate(message, detail, 0, 0, desireFT, userId);
                        }
                        else if (desireFT == null)
                        {
                            String title = IgnitionApp.getStringByResId(R.string.messaging_syn_form_template_error_title);
                            String content = IgnitionApp.getStringByResId(R.string.messaging_reply_automatic_form_but_no_template_error_info, formNumber);
                            // The alert is only saved locally; no reply is sent for that form
                            // number.
                            IMessage alertMsg = MessagingApplication.getInstance().createAlertMessage(title, content, 2);
                            mMsgDbHelper.save(alertMsg);
                        }
                    }
                }
                else
                {
                    for (int index = 0; index < fkeys.size(); index++)
                    {
                        // Without the templates each number still gets a stored outbox message,
                        // queued with the automatic-template reply command.
                        replyWithUnsyncFormTemplate(message, detail, fkeys.get(index).getFormNumber(), userId);
                    }
                }
            }
        }
    }

    /**
     * Builds an outgoing form from a template, fills its automatic fields from the referenced
     * message or activity, saves it, and decides how to send it from the login state and the
     * template's event trigger. A missing template body is loaded from the database, parsed and
     * then cleared, so the template object passed in is changed by this call.
     */
    public static void replyWithAutomatedFormTemplate(IFormMessage message, IActivityDetail detail, long tid, long sid, IFormTemplate formTemplate, String userId)
    {
        Logger.get().v(LOG_TAG, "Reply automated form message.");

        IFormMessage formMsg = new FormMessage();
        formMsg.setTripSid(tid);
        formMsg.setStopSid(sid);

        // Headers read by form number may come without a body, which is why it is loaded here on
        // demand.
        if (formTemplate.getTemplateBody() == null || formTemplate.getTemplateBody().length == 0)
        {
            formTemplate.setTemplateBody(mMsgDbHelper.getFormTemplateBody(formTemplate.getFormTemplateId(), userId));
        }
        FormTemplateParser.parseFormTemplate(formTemplate);
        // The body is cleared once parsed, so the object attached to the message carries parsed
        // fields only.
        formTemplate.setTemplateBody(null);
        formMsg.setFormTemplate(formTemplate);

        // Fields are filled before the title is computed, because replaceFormField reads the
        // filled field data.
        setAutomatedFieldsValues(formMsg, message, userId, detail);
        setAutomatedFormMessageState(formMsg, message, detail, userId);
        formMsg.setMessagePriority(formTemplate.getFormPriority());
        IFormTemplate messageFormTemplate = formMsg.getFormTemplate();
        // Without a subject field the form title becomes the message title; otherwise placeholders
        // are filled, so "Stop {StopNo}" with StopNo = 3 gives "Stop 3".
        if (null != messageFormTemplate && StringUtils.isEmpty(messageFormTemplate.getSubjectDisplayField()))
        {
            formMsg.setMessageTitle(messageFormTemplate.getFormTitle());
        }
        else if (null != messageFormTemplate)
        {
            String title = replaceFormField(messageFormTemplate.getSubjectDisplayField(), formMsg.getFormMessageData().getFieldDataList());
            formMsg.setMessageTitle(title);
        }

        // && binds tighter than ||, so this reads as (logging in and trigger DriverLogin) or (not
        // logging out and trigger DriverLogout). Either way the form is saved unsent with a reply
        // pending and the method returns without queuing anything.
        if (LoginApplication.getInstance().isDriverLoggingIn() && "DriverLogin".equalsIgnoreCase(formTemplate.getMessageEventTrigger())
                || !LoginApplication.getInstance().isLoggingOut() && "DriverLogout".equalsIgnoreCase(formTemplate.getMessageEventTrigger()))
        {
            //login 尽可能早的save messages 进入数据库
            formMsg.setNeedReplied(true);
            formMsg.setRepliedStatus(false);
            formMsg.setSendStatus(MessageSendStatus.STATUS_NOT_SEND);
            mMsgDbHelper.save(formMsg);
            return;
        }
        else
        {
            // Reached for a DriverLogin form outside a login, or a DriverLogout form during
            // logout; their automatic date and time fields are rewritten from the driver log
            // before saving.
            if ("DriverLogin".equalsIgnoreCase(formTemplate.getMessageEventTrigger())
                    || LoginApplication.getInstance().isLoggingOut() && "DriverLogout".equalsIgnoreCase(formTemplate.getMessageEventTrigger()))
            {
                modifyAutomatedFieldsValues(formMsg);
            }

            mMsgDbHelper.save(formMsg);
        }

        // During logout a DriverLogout form is replied at once when possible, else the reply is
        // queued; after a direct reply the original message's replied time is set to now. A send
        // command is queued in both cases.
        if (LoginApplication.getInstance().isLoggingOut() && "DriverLogout".equalsIgnoreCase(formTemplate.getMessageEventTrigger()))
        {
            MessageNetResults messageNetResults = new MessageNetResults();
            if (!MessagingApplication.getInstance().replyFormMessage(formMsg.getMessageId(), messageNetResults))
            {
                mMessagingManager.enqueue(formMsg, QueueCommand.COMMAND_REPLY);
            }
            else
            {
                IMessage replyMessage = MessageDatabaseHelper.getInstance().getMessageById(formMsg.getReplyMessageID());
                if(replyMessage != null)
                {
                    replyMessage.setReplyTime(DTDateTime.now());
                    ContentValues values = new ContentValues();
                    values.put("MESSAGE_REPLIED_TIME", replyMessage.getReplyTime().getTime());
                    mMsgDbHelper.update(replyMessage.getMessageId(), values);

                }
            }
            mMessagingManager.enqueue(formMsg, QueueCommand.COMMAND_SEND);
        }
        else if (detail != null ||
                "PreTripVehicle".equalsIgnoreCase(formTemplate.getMessageEventTrigger()) ||
                "PostTripVehicle".equalsIgnoreCase(formTemplate.getMessageEventTrigger()) ||
                "PreTripTrailer".equalsIgnoreCase(formTemplate.getMessageEventTrigger()) ||
                "PostTripTrailer".equalsIgnoreCase(formTemplate.getMessageEventTrigger()) ||
                "DriverLogin".equalsIgnoreCase(formTemplate.getMessageEventTrigger()) ||
                "DriverLogout".equalsIgnoreCase(formTemplate.getMessageEventTrigger()))
        {
            // Forms tied to an activity, or with a vehicle, trailer, login or logout trigger, are
            // queued as plain sends rather than replies.
            mMessagingManager.enqueue(formMsg, QueueCommand.COMMAND_SEND);
        }
        else
        {
            // Remaining forms are queued as replies and the original message's replied time is set
            // to now; during a login nothing is queued here.
            if (!LoginApplication.getInstance().isDriverLoggingIn())
            {
                mMessagingManager.enqueue(formMsg, QueueCommand.COMMAND_REPLY);
                IMessage replyMessage = MessageDatabaseHelper.getInstance().getMessageById(formMsg.getReplyMessageID());
                if(replyMessage != null)
                {
                    replyMessage.setReplyTime(DTDateTime.now());
                    ContentValues values = new ContentValues();
                    values.put("MESSAGE_REPLIED_TIME", replyMessage.getReplyTime().getTime());
                    MessageDatabaseHelper.getInstance().update(replyMessage.getMessageId(), values);
                }
            }
        }
    }

    /**
     * Rewrites the AutomaticDate, AutomaticTime and AutomaticDateTime entries of a form's data
     * with the timestamp of the last login/logout entry in the driver log. The log chosen depends
     * on whether the message belongs to the logged-in driver. Values are worked out per field type
     * from the template, then applied to data entries whose field name equals that type string; an
     * empty data list or no driver log leaves the form unchanged.
     */
    private static void modifyAutomatedFieldsValues(IFormMessage message)
    {
        List<IFormFieldData> fieldDataList = message.getFormMessageData().getFieldDataList();
        if (fieldDataList.isEmpty())
            return;

        ILoginLogoutDriverLogEntry lastLoginTime = null;
        IFormField field = null;
        DTDateTime modifyDate = null;
        FormFieldData automaticField = null;
        String modifyDateStr = "";
        String modifyTimeStr = "";
        String modifyDateTimeStr = "";

        IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(message.getDriverId().equals(LoginApplication.getInstance().getDriverId()));
        if (driverLog == null)
            return;

        // The entry is fetched by type 40 and cast to ILoginLogoutDriverLogEntry; its timestamp
        // supplies every value below.
        lastLoginTime = (ILoginLogoutDriverLogEntry) driverLog.getLastDriverLogEntry(40);
        modifyDate = lastLoginTime.getTimestamp();
        IFormTemplate formTemplate = message.getFormTemplate();
        if (null != formTemplate)
        {

            for (int index = 0; index < formTemplate.getFormFieldList().size(); index++)
            {
                field = formTemplate.getFormFieldList().get(index);
                if ("AutomaticDate".equals(field.getType()))
                {
                    // Date and time fields both get the full local date-time text; the date-time
                    // field uses the timestamp as is, without toLocal.
                    modifyDateStr = DTUtils.toLocal(modifyDate).toString("MM/dd/yyyy hh:mm:ss ap");
                }
                else if ("AutomaticTime".equals(field.getType()))
                {
                    modifyTimeStr = DTUtils.toLocal(modifyDate).toString("MM/dd/yyyy hh:mm:ss ap");
                }
                else if ("AutomaticDateTime".equals(field.getType()) && modifyDate != null)
                {
                    modifyDateTimeStr = modifyDate.toString("MM/dd/yyyy hh:mm:ss ap");
                }
            }
        }

        // Each matching entry is removed and added back at the same index, so the order of the
        // data list is kept.
        for (int i = fieldDataList.size() - 1; i >= 0; i--)
        {
            IFormFieldData fieldData = fieldDataList.get(i);
            if ("AutomaticDate".equals(fieldData.getFieldName()))
            {
                automaticField = new FormFieldData(fieldData.getFieldName(), modifyDateStr, fieldData.getContainerName(), fieldData.getCurrentRepeatIndex());
            }
            else if ("AutomaticTime".equals(fieldData.getFieldName()))
            {
                automaticField = new FormFieldData(fieldData.getFieldName(), modifyTimeStr, fieldData.getContainerName(), fieldData.getCurrentRepeatIndex());
            }
            else if ("AutomaticDateTime".equals(fieldData.getFieldName()))
            {
                automaticField = new FormFieldData(fieldData.getFieldName(), modifyDateTimeStr, fieldData.getContainerName(), fieldData.getCurrentRepeatIndex());
            }

            if (automaticField != null)
            {
                fieldDataList.remove(i);
                fieldDataList.add(i, automaticField);
            }
            // Reset on every pass, so a non-matching entry is never replaced with the previous
            // entry's value.
            automaticField = null;
        }
        message.getFormMessageData().setFieldDataList(fieldDataList);
    }

    /**
     * Adds a value for each field in the message's template: route, stop, activity and site fields
     * come from the trip or activity, AutomaticFillIn fields copy a named field from the reference
     * form, and all other types go to the automatic field manager. Nothing is added for a fill-in
     * field without a reference or match. A message without a template gets nothing.
     */
    public static void setAutomatedFieldsValues(IFormMessage message, IFormMessage reference, String userId, IActivityDetail detail)
    {
        IFormMessageData fillInFormData = null;
        IFormTemplate fillInTemplate = null;
        if (reference != null)
        {
            fillInFormData = reference.getFormMessageData();
            fillInTemplate = reference.getFormTemplate();
        }

        FormFieldData formFieldData = null;
        IFormField formField = null;
        IFormTemplate formTemplate = message.getFormTemplate();
        if (null != formTemplate)
        {
            String type = "";
            boolean breakByFirstTime = true;

            for (int index = 0; index < formTemplate.getFormFieldList().size(); index++)
            {
                formField = formTemplate.getFormFieldList().get(index);
                type = formField.getType();
                // Type names are matched exactly, case included.
                if (type.equals("AutomaticRouteID")
                        || type.equals("AutomaticStopID")
                        || type.equals("AutomaticActivityField")
                        || type.equals("AutomaticActivityName")
                        || type.equals("AutomaticSiteID"))
                {
                    formFieldData = getAutoFillRouteValue(formField, detail);
                }
                else if (type.equals("AutomaticFillIn"))
                {
                    if (reference != null)
                    {
                        // Reference data and template are loaded at most once per call, on the
                        // first fill-in field, reading from the database when the in-memory copies
                        // are empty or lack a form number or field list.
                        if (breakByFirstTime)
                        {
                            if (fillInFormData == null || fillInFormData.getFieldDataList().isEmpty())
                            {
                                //Get form data from database
                                fillInFormData = mMsgDbHelper.getFormMessageData(reference.getMessageId());
                            }

                            if (fillInTemplate != null && (StringUtils.isEmpty(fillInTemplate.getFormNumber()) || fillInTemplate.getFormFieldList() == null || fillInTemplate.getFormFieldList().isEmpty()))
                            {
                                fillInTemplate = mMsgDbHelper.getFormTemplate(fillInTemplate.getFormTemplateId(), userId);
                                if (fillInTemplate != null)
                                {
                                    // The reloaded template is parsed so its form number and
                                    // fields are available, then its body is cleared.
                                    FormTemplateParser.parseFormTemplate(fillInTemplate);
                                    fillInTemplate.setTemplateBody(null);
                                }
                            }
                            breakByFirstTime = false;
                        }

                        // Fill-in needs both data and a template with a form number, because
                        // getAutoFillInValue checks that number against the field's allowed source
                        // forms.
                        if (fillInFormData != null && !fillInFormData.getFieldDataList().isEmpty() && fillInTemplate != null && !StringUtils.isEmpty(fillInTemplate.getFormNumber()))
                        {
                            formFieldData = getAutoFillInValue(formField, fillInFormData, fillInTemplate);
                        }
                    }
                }
                else
                {
                    formFieldData = getAutomatedFieldValue(formField, userId);
                }

                if (formFieldData != null)
                {
                    message.getFormMessageData().addToFieldDataList(formFieldData);
                }

                // Reset so a field that yields nothing never adds the previous field's value
                // again.
                formFieldData = null;
            }
        }
    }

    /**
     * Requests the given template handles from the host and saves each returned form. Returns
     * false on send failure, on status 2, and on any status other than 0; on status 0 it returns
     * true even if some saves failed, which are only logged. When given, messageNetResults records
     * whether the exchange happened and the response status. The response's global validation
     * function is stored as well.
     */
    public static boolean syncFormTemplate(String userId, List<IFormTemplateHandle> list, MessageNetResults messageNetResults)
    {
        boolean bRes = false;

        Logger.get().i(LOG_TAG, "syncFormTemplate(): sending SyncFormTemplatesRequest");

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();

        DeviceSession session = DeviceSession.getInstance();
        SyncFormTemplatesRequest request = new SyncFormTemplatesRequest(UUID.randomUUID().toString(),
                session.getCompanyId(),
                session.getDeviceId(),
                userId,
                VehicleApplication.getLinkedVehicleSid(),
                135,
                3,
                list);
        SyncFormTemplatesResponse response = new SyncFormTemplatesResponse();
        bRes = request.send(response);

        Logger.get().i(LOG_TAG, String.format(Locale.US, "syncFormTemplate(): Http response received in %1$.6f seconds, response code: %2$d",
                timer.getElapsedTimeAtThisPointFromStart(),
                response.getResponseStatus()));

        // The network result is recorded before any status check, so the caller sees it even when
        // the method returns false.
        if (messageNetResults != null)
        {
            messageNetResults.setIsNetAvailable(bRes);
            messageNetResults.setResponseStatus(response.getResponseStatus());
        }

        if (bRes)
        {
            if (response.getResponseStatus() == 2)
            {
                Logger.get().e(LOG_TAG, "syncFormTemplate(): server-side error: " + response.getResponseStatus());
                return false;
            }

            if (response.getResponseStatus() == 0)
            {
                SyncFormTemplatesResult data = (SyncFormTemplatesResult) response.getData();
                if (data.getForms() != null && !data.getForms().isEmpty())
                {
                    Logger.get().i(LOG_TAG, "syncFormTemplate(): response form size: " + data.getForms().size());
                    for (Form template : data.getForms())
                    {
                        // bRes is reused for each save, but the method returns true after the loop
                        // whatever these saves returned.
                        bRes = MessageUtils.saveFormTemplate(template, userId);
                        if (!bRes)
                        {
                            Logger.get().e(LOG_TAG, String.format(Locale.US, "syncFormTemplate(): error saving form template SID=%1$d", template.getSid()));
                        }
                    }
                }

                // The global function is stored even when the response held no forms.
                if (!mMsgDbHelper.updateFormGlobalValidationFunction(userId, data.getGlobalFunc()))
                {
                    Logger.get().e(LOG_TAG, "syncFormTemplate(): error in updateFormGlobalValidationFunction()");
                }

                return true;
            }
        }

        Logger.get().e(LOG_TAG, String.format(Locale.US, "syncFormTemplate(): request error, response code: %1$d", response.getResponseStatus()));

        return false;
    }

    /**
     * Replaces each {FieldName} placeholder with that field's data, going through the fields in
     * list order. Example: "Trip {T} at {S}" with T = 5 and S = Yard gives "Trip 5 at Yard"; a
     * placeholder with no matching field in the list stays as written.
     */
    public static String replaceFormField(String subjectField, List<IFormFieldData> fieldDataList)
    {
        for (IFormFieldData fieldData : fieldDataList)
        {
            subjectField = StringUtils.replace(subjectField, "{" + fieldData.getFieldName() + "}", fieldData.getFieldData());
        }
        return subjectField;
    }

    /**
     * Maps a file name to an image type code by its ending, ignoring case: png gives 1, gif gives
     * 2, anything else 0, and an empty name -1. Only the ending is checked, so a name ending in
     * "png" without a dot also gives 1. The codes match the cases in saveImageFile.
     */
    public static int toImageType(String fileName)
    {
        int imageType = -1;
        if (!StringUtils.isEmpty(fileName))
        {
            if (fileName.toLowerCase().endsWith("png".toLowerCase()))
            {
                imageType = 1;
            }
            else if (fileName.toLowerCase().endsWith("gif".toLowerCase()))
            {
                imageType = 2;
            }
            else
            {
                imageType = 0;
            }
        }
        return imageType;
    }

    /**
     * Returns a new random name keeping only the extension family: a name ending in jpg gets .jpg,
     * gif gets .gif, and anything else, including jpeg, gets .png.
     */
    public static String generateImageNameWithFormat(String fileName)
    {
        String toFileName = "";
        if (fileName.toLowerCase().endsWith("jpg"))
        {
            toFileName = MessageUtils.generateImageName() + ".jpg";
        }
        else if (fileName.toLowerCase().endsWith("gif"))
        {
            toFileName = MessageUtils.generateImageName() + ".gif";
        }
        else
        {
            toFileName = MessageUtils.generateImageName() + ".png";
        }
        return toFileName;
    }

    public static String generateImageName()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Deletes a file from the image folder; an empty name counts as success, otherwise the result
     * of File.delete is returned.
     */
    public static boolean deleteImageFile(String fileName)
    {
        if (!StringUtils.isEmpty(fileName))
        {
            File f = new File(ImageCompressionUtils.XRS_IMG_PATH + File.separator + fileName);
            return f.delete();
        }
        return true;
    }

    public static void createDir(String path)
    {
        if (!StringUtils.isEmpty(path))
        {
            File file = new File(ImageCompressionUtils.XRS_IMG_PATH);
            // mkdirs also returns false when the folder already exists, and that case is logged at
            // debug level too.
            if (!file.mkdirs())
            {
                SysLog.debug(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "createDir() path-> " + path + " not created");
            }
        }
    }

    public static String saveImageFileWithFileName(byte[] iconBody, String fileName)
    {
        // Null or empty bytes write nothing and return an empty string.
        if (iconBody != null && iconBody.length > 0)
        {
            save(ImageCompressionUtils.XRS_IMG_PATH + File.separator + fileName, iconBody);
            return fileName;
        }
        else
        {
            return "";
        }
    }

    /**
     * Writes the bytes under a new random name and returns that name. Type 0 gives .jpg, 2 gives
     * .gif, and 1 or any other value gives .png, since the default label sits on the png case.
     * Null or empty bytes return an empty string.
     */
    public static String saveImageFile(byte[] iconBody, int fileType)
    {
        if (iconBody != null && iconBody.length > 0)
        {
            String fileName = "";
            switch (fileType)
            {
                case 0:
                    fileName = generateImageName() + ".jpg";
                    save(ImageCompressionUtils.XRS_IMG_PATH + File.separator + fileName, iconBody);
                    break;

                default:
                case 1:
                    fileName = generateImageName() + ".png";
                    save(ImageCompressionUtils.XRS_IMG_PATH + File.separator + fileName, iconBody);
                    break;

                case 2:
                    fileName = generateImageName() + ".gif";
                    save(ImageCompressionUtils.XRS_IMG_PATH + File.separator + fileName, iconBody);
                    break;
            }
            return fileName;
        }
        else
        {
            return "";
        }
    }

    /**
     * Writes the whole array to the path, replacing any existing file, and returns true only if
     * write, flush and close all succeed; any exception is logged and gives false.
     */
    public static boolean save(String filePath, byte[] bitmapByteArray)
    {
        boolean result = false;
        try
        {
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(bitmapByteArray);
            fos.flush();
            fos.close();
            result = true;
        }
        catch (Exception ex2)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "save()", ex2);
        }
        return result;
    }

    /**
     * Compresses the bitmap as PNG at quality 100 and recycles it on success, so the caller must
     * not use the bitmap afterwards; a null bitmap returns false and a failure is logged.
     */
    public static boolean savePNG(String filePath, Bitmap bitmap)
    {
        boolean isSuccess = false;
        if (bitmap != null)
        {
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                bitmap.recycle();
                isSuccess = true;
            }
            catch (Exception e)
            {
                SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".savePng", e);
            }
            finally
            {
                // The finally block closes the stream on the failure path as well; an error from
                // that close is ignored.
                try
                {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException ex2)
                {

                }
            }
        }
        return isSuccess;
    }

    /**
     * Same steps as savePNG with JPEG compression at quality 100: the bitmap is recycled on
     * success and a null bitmap returns false.
     */
    public static boolean saveJPG(String filePath, Bitmap bitmap)
    {
        boolean isSuccess = false;
        if (bitmap != null)
        {
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bitmap.recycle();
                isSuccess = true;
            }
            catch (Exception e)
            {
                SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".saveJPG", e);
            }
            finally
            {
                try
                {
                    if (out != null) {
                        out.close();
                    }
                }
                catch (IOException ex2)
                {
                }
            }
        }
        return isSuccess;
    }

    /**
     * Reads a whole file into memory in 1024-byte chunks. Returns null when the file does not
     * exist, when it is empty, or on any read error, so these cases cannot be told apart by the
     * result.
     */
    public static byte[] fileToByte(String filePath)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(40);
        FileInputStream fis = null;
        BufferedInputStream in = null;
        try
        {
            File f = new File(filePath);
            if (!f.exists()) {
                return null;
            }

            fis = new FileInputStream(f);
            in = new BufferedInputStream(fis);
            int bufSize = 1024;
            byte[] buffer = new byte[bufSize];

            int len = 0;
            while ((len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
            byte[] bytes = null;
            if (out.size() != 0)
            {
                bytes = out.toByteArray();
            }
            return bytes;
        }
        catch (Exception e)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".toByte", e);
            return null;
        }
        finally
        {
            // Both the file stream and the buffered wrapper are closed, each in its own try so one
            // failure does not skip the other.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "Close file input stream failed.", e);
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "Close buffered input stream failed.", e);
                }
            }
        }
    }

    /**
     * When device settings may be overridden, the driver's stored settings win, and config values
     * are stored only if the driver has none; otherwise config values are rebuilt and written on
     * every call. Either way the caller gets a non-null settings object built from one of the two
     * sources.
     */
    public static MessageSettings getMessageSettings()
    {
        MessageSettings msgSet = null;
        if (Config.getInstance().getSettingModule().isAllowOverrideDeviceSettings())
        {
            msgSet = mMsgDbHelper.getMessageSettings(LoginApplication.getInstance().getDriverId());
            if (msgSet == null)
            {
                msgSet = getConfigMessageSettings();
                //已经有就更新，没有就保存
                mMsgDbHelper.updateMessageSettings(msgSet);
            }
        }
        else
        {
            msgSet = getConfigMessageSettings();
            //已经有就更新，没有就保存
            mMsgDbHelper.updateMessageSettings(msgSet);
        }
        return msgSet;
    }

    /*
         Get file md5 digest string.
    */
    public static String getFileMD5String(String fileName)
    {
        // The digest covers the named file in the image folder; a missing file or any error gives
        // an empty string.
        String md5Str = "";
        try
        {
            File f = new File(ImageCompressionUtils.XRS_IMG_PATH + File.separator + fileName);
            if (f.exists())
            {
                md5Str = MD5Utils.genMD5String(f, IgnitionApp.getContext());
            }
        }
        catch (Exception e)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "Get file md5 string failed.", e);
        }
        return md5Str;
    }

    public static String getFileMD5String(byte[] iconBody)
    {
        // Null bytes or an error give an empty string.
        String md5Str = "";
        try
        {
            if (iconBody != null)
            {
                md5Str = MD5Utils.genMD5String(iconBody);
            }
        }
        catch (Exception e)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "Get bytes md5 string failed.", e);
        }
        return md5Str;
    }

    /**
     * Compares a host checksum with the digest of a file in the image folder and returns false on
     * any error.
     */
    public static boolean checkSum(String checkSumFromWeb, String fileName)
    {
        boolean isMD5Same = false;
        try
        {
            File f = new File(ImageCompressionUtils.XRS_IMG_PATH + File.separator + fileName);
            // Returns false early only when the file is missing and the expected checksum is
            // empty; every other combination goes to MD5Utils.checkSum.
            if (!f.exists() && StringUtils.isEmpty(checkSumFromWeb))
            {
                return isMD5Same;
            }
            isMD5Same = MD5Utils.checkSum(checkSumFromWeb, f, IgnitionApp.getContext());
        }
        catch (Exception ex2)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getFileMD5String", ex2);
        }
        return isMD5Same;
    }

    /**
     * Empty input is accepted as valid; otherwise the lower-cased text must match Android's
     * EMAIL_ADDRESS pattern in full.
     */
    public static boolean isEmail(String email)
    {
        if (StringUtils.isEmpty(email))
            return true;

        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        return emailPattern.matcher(email.toLowerCase()).matches();
    }

    /**
     * Empty input is accepted; otherwise the lower-cased text must fully match Android's WEB_URL
     * pattern.
     */
    public static boolean isWebUrl(String url)
    {
        if (StringUtils.isEmpty(url))
            return true;

        Pattern webPattern = Patterns.WEB_URL;
        return webPattern.matcher(url.toLowerCase()).matches();
    }

    /**
     * Empty input is accepted; the number is matched as given, without lower-casing, against
     * Android's PHONE pattern.
     */
    public static boolean isPhoneNumber(String number)
    {
        if (StringUtils.isEmpty(number))
            return true;

        Pattern phonePattern = Patterns.PHONE;
        return phonePattern.matcher(number).matches();
    }

    /**
     * Accepts an optional sign, digits with an optional decimal point, and an optional exponent,
     * so "-3.5e2" and ".5" match, but "5." fails because at least one digit must follow the point.
     */
    private static final Pattern REAL_NUMBER_REGEX = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");

    /**
     * Empty input is accepted as valid, like the other validators here.
     */
    public static boolean isRealNumber(String NumberStr)
    {
        if (StringUtils.isEmpty(NumberStr))
            return true;

        return REAL_NUMBER_REGEX.matcher(NumberStr).matches();
    }

    /**
     * Builds settings for the logged-in driver from the messaging config module only; nothing is
     * read from the database.
     */
    private static MessageSettings getConfigMessageSettings()
    {
        MessageSettings msgSet = new MessageSettings();
        msgSet.setDriverId(LoginApplication.getInstance().getDriverId());
        msgSet.setIsNeedShowVirtualKeyBoard(Config.getInstance().getMessagingModule().isShowVirtualKeyboard());
        msgSet.setIsNeedTextToSpeechInMotion(Config.getInstance().getMessagingModule().isTextToSpeechWhileMotion());
        msgSet.setIsNeedTextToSpeechStopped(Config.getInstance().getMessagingModule().isTextToSpeechWhileStop());
        msgSet.setIsNeedAcknowledgeRead(Config.getInstance().getMessagingModule().isAcknowledgeRead());
        msgSet.setIsNeedAcknowledgeReceived(Config.getInstance().getMessagingModule().isAcknowledgeReceived());
        msgSet.setIsNeedReply(Config.getInstance().getMessagingModule().isReplyRequired());
        msgSet.setIsDeleteAfterReceived(Config.getInstance().getMessagingModule().isDeleteAfterReceived());
        msgSet.setMaxImageFileSize(Config.getInstance().getMessagingModule().getMaxImageFileSize());

        return msgSet;
    }

    /**
     * Asks the automatic field manager for the value of this field's type; relay-sourced types get
     * null instead when relay communication is not allowed. An entry is always returned, so
     * setAutomatedFieldsValues adds the field even with a null value.
     */
    private static FormFieldData getAutomatedFieldValue(IFormField formField, String userId)
    {
        String automaticType = formField.getType();
        String autoFieldData;
        // Relay data is left empty when communication with the relay is not allowed
        if (AutoFieldData.isRelayData(automaticType) && !IgnitionGlobals.allowCommunicateWithRelay())
        {
            autoFieldData = null;
        }
        else
        {
            autoFieldData = AutoFieldDataManager.getInstance().getAutoFieldValue(automaticType, userId);
        }

        return new FormFieldData(formField.getName(),
                autoFieldData,
                formField.getContainerName(),
                formField.getCurrentRepeatIndex());
    }

    /**
     * Returns an entry for a route, stop, site or activity field, holding an empty value when the
     * trip app is disabled or nothing applies. Without an activity detail, values come from the
     * active trip, and stops or sites in progress are joined with commas, so stops A and B give
     * "A,B". With a detail, they come from that detail's stop and trip, and activity name and
     * activity field are filled only in that case.
     */
    private static FormFieldData getAutoFillRouteValue(IFormField formField, IActivityDetail detail)
    {
        String autoFieldData = "";

        if (Config.getInstance().getSettingModule().isTripAppEnabled())
        {
            String autoFieldType = formField.getType();
            // With no detail and no active trip, the value stays empty.
            if (detail == null)
            {
                ITripDetail tripDetail = TripApplication.getInstance().getActiveTrip();
                if (tripDetail != null)
                {
                    switch (autoFieldType)
                    {
                        case "AutomaticRouteID":
                            autoFieldData = tripDetail.getRouteID();
                            Logger.get().v(LOG_TAG, "Setting automatic route ID to " + autoFieldData);
                            break;
                        case "AutomaticStopID":
                        {
                            List<IStop> stops = TripManager.getInstance().getInProgressStop();
                            List<String> stopNames = new ArrayList<String>();
                            for (IStop stop : stops)
                            {
                                stopNames.add(stop.getStopName());
                            }
                            if (!stopNames.isEmpty())
                            {
                                autoFieldData = TextUtils.join(String.valueOf(','), stopNames);
                            }
                            Logger.get().v(LOG_TAG, "Setting automatic stop IDs to " + autoFieldData);
                            break;
                        }
                        case "AutomaticSiteID":
                        {
                            List<String> siteIDs = TripManager.getInstance().getInProgressStopsSiteIDs();
                            if (!siteIDs.isEmpty())
                            {
                                autoFieldData = TextUtils.join(String.valueOf(','), siteIDs);
                            }
                            Logger.get().v(LOG_TAG, "Setting automatic site IDs to " + autoFieldData);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            else
            {
                switch (autoFieldType)
                {
                    case "AutomaticRouteID":
                        autoFieldData = detail.getStop().getTrip().getRouteID();
                        Logger.get().v(LOG_TAG, "Setting automatic route ID to " + autoFieldData);
                        break;
                    case "AutomaticStopID":
                        autoFieldData = detail.getStop().getStopName();
                        Logger.get().v(LOG_TAG, "Setting automatic stop IDs to " + autoFieldData);
                        break;
                    case "AutomaticSiteID":
                        autoFieldData = detail.getStop().getSiteID();
                        Logger.get().v(LOG_TAG, "Setting automatic site IDs to " + autoFieldData);
                        break;
                    case "AutomaticActivityName":
                        // System activities use the name of their type; custom activities are
                        // looked up by sid for their name.
                        if (detail.isSystemPreDefinedActivity())
                        {
                            autoFieldData = ActivityType.typeToString(detail.getActivityType());
                        }
                        else
                        {
                            CustomActivity customActivity = TripApplication.getInstance().getCustomActivityByActivitySID(detail.getCustomActivitySID());
                            autoFieldData = customActivity.getCustomActivityName();
                        }
                        break;
                    case "AutomaticActivityField":
                        // The field's activity field name is matched against each activity field:
                        // custom ones, with a sid above 0, by their custom name, others by their
                        // base type name; the first match wins.
                        String fieldName = formField.getActivityFieldName();
                        if (!StringUtils.isEmpty(fieldName))
                        {
                            if (detail.getFields() != null)
                            {
                                CustomActivity customActivity = TripApplication.getInstance().getCustomActivityByActivitySID(detail.getCustomActivitySID());
                                for (IFieldTypeValue fieldTypeValue : detail.getFields())
                                {
                                    if (fieldTypeValue.getCustomActivityFieldSID() > 0)
                                    {
                                        String customFieldName = customActivity.getCustomActivityFieldByFieldSID(fieldTypeValue.getCustomActivityFieldSID()).getCustomFieldName();
                                        if (fieldName.equals(customFieldName))
                                        {
                                            autoFieldData = fieldTypeValue.getValue();
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        String baseFieldName = FieldType.typeToString(fieldTypeValue.getType());
                                        if (fieldName.equals(baseFieldName))
                                        {
                                            autoFieldData = fieldTypeValue.getValue();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return new FormFieldData(formField.getName(),
                autoFieldData,
                formField.getContainerName(),
                formField.getCurrentRepeatIndex());
    }

    /* DIFIT- Function to get auto fill in value*/
    private static FormFieldData getAutoFillInValue(IFormField formField, IFormMessageData fillInFormData, IFormTemplate fillInTemplate)
    {
        // Copies the value of the field named by autoFillInFieldName from the source form data,
        // but only when the source template's form number is in the field's allowed list. Returns
        // null when not allowed or not found, and setAutomatedFieldsValues then adds nothing for
        // that field.
        String fillInValue = "";
        String fromFormNumber = fillInTemplate.getFormNumber();
        List<String> autoFillInFormNumbers = formField.getAutoFillInFormNumbers();
        String autoFillInFieldName = formField.getAutoFillInFieldName();
        if (!autoFillInFormNumbers.isEmpty() && !StringUtils.isEmpty(autoFillInFieldName) && autoFillInFormNumbers.contains(fromFormNumber))
        {
            for (IFormFieldData formFieldData : fillInFormData.getFieldDataList())
            {
                String fieldName = formFieldData.getFieldName();
                if (autoFillInFieldName.equals(fieldName))
                {
                    fillInValue = formFieldData.getFieldData();
                    return new FormFieldData(formField.getName(), fillInValue, formField.getContainerName(), formField.getCurrentRepeatIndex());
                }
            }
        }
        return null;
    }

    /*For XEOS DIFIT, long form numbers are cut to 4 characters and short ones are padded with spaces*/
    public static String formatFormNumber(String formNumber)
    {
        // Trims and fits the number to four characters, the length of FORM_NUMBER_FORMAT_STRING,
        // so "ABCDE" becomes "ABCD"; empty input gives an empty string.
        if (StringUtils.isEmpty(formNumber))
        {
            return "";
        }
        else
        {
            formNumber = formNumber.trim();
            if (formNumber.length() >= FORM_NUMBER_FORMAT_STRING.length())
            {
                formNumber = formNumber.substring(0, FORM_NUMBER_FORMAT_STRING.length());
            }
            else
            {
                // Short numbers get as many spaces as they lack, and the result is cut to four.
                // For example, "AB" lacks two characters, so the result is "AB" followed by two spaces.
                formNumber = new StringBuilder().append(formNumber).append("        ").substring(0, FORM_NUMBER_FORMAT_STRING.length());
            }
            return formNumber;
        }
    }

    /**
     * Saves an outbox form with no template content for the given form number and queues it with
     * the automatic-template reply command. The form number is stored only when the new message
     * already has a template object.
     */
    private static void replyWithUnsyncFormTemplate(IFormMessage message, IActivityDetail detail, String formNumber, String userId)
    {
        Logger.get().v(LOG_TAG, "Reply no form template message.");

        IFormMessage formMsg = new FormMessage();
        setAutomatedFormMessageState(formMsg, message, detail, userId);
        IFormTemplate formTemplate = formMsg.getFormTemplate();
        if (formTemplate != null)
        {
            formTemplate.setFormNumber(formNumber);
        }
        mMsgDbHelper.save(formMsg);
        mMessagingManager.enqueue(formMsg, QueueCommand.COMMAND_REPLY_WITH_AUTOMATIC_TEMPLATE_MESSAGE);
    }

    /**
     * Marks the new form as outgoing, needing no acknowledgement or reply, and already sending
     * from the outbox. It is linked to the original message when there is one; otherwise to the
     * activity's trip, actual and planned activity sids, plus the unplanned activity and stop
     * UUIDs when the activity has a UUID.
     */
    private static void setAutomatedFormMessageState(IFormMessage formMsg, IFormMessage message, IActivityDetail detail, String userId)
    {
        formMsg.setNeedAcknowledgeReceived(false);
        formMsg.setNeedAcknowledgeRead(false);
        formMsg.setNeedReplied(false);
        formMsg.setAcknowledgeReceivedStatus(true);
        formMsg.setAcknowledgeReadStatus(true);
        formMsg.setRepliedStatus(true);
        formMsg.setDriverId(userId);
        formMsg.setSendStatus(MessageSendStatus.STATUS_SENDING);
        formMsg.setMessageBox(MessageBox.BOX_OUTBOX);

        if (message != null)
        {
            formMsg.setReplyMessageID(message.getMessageId());
        }
        else if (detail != null)
        {
            formMsg.setActivityTripID(detail.getStop().getTrip().getID());
            formMsg.setActualActivitySID(detail.getActualSID());
            formMsg.setPlanActivitySID(detail.getSID());

            if (!StringUtils.isEmpty(detail.getActivityUUID())) {
                formMsg.setUnPlannedActivityUUID(detail.getActivityUUID());
                formMsg.setUnPlannedStopUUID(detail.getStop().getUnplannedUUID());
            }
        }
    }

    /**
     * Deletes every message of the given driver one at a time, then that driver's attribute data.
     */
    private static void clearMessagingDataByDriverId(String userId)
    {
        List<IMessage> messageList = mMsgDbHelper.getAllMessages(userId);
        if (messageList != null && !messageList.isEmpty())
        {
            for (IMessage message : messageList)
            {
                mMsgDbHelper.deleteMessage(message.getMessageId());
            }
        }
        mMsgDbHelper.deleteAttrData(userId);
    }

    /**
     * Orders messages by descending priority value, then newest sent time first. A message with no
     * sent time goes after one that has it, and two without sent times compare equal;
     * sendMessagesNotification relies on this order to describe the entry at index 0.
     */
    private static class SyncInboxComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            IMessage lhsMessage = (IMessage) lhs;
            IMessage rhsMessage = (IMessage) rhs;

            if (lhsMessage.getMessagePriority() < rhsMessage.getMessagePriority())
            {
                return 1;
            }
            if (lhsMessage.getMessagePriority() == rhsMessage.getMessagePriority())
            {
                if ((lhsMessage.getSentTime() != null) && (rhsMessage.getSentTime() != null))
                {
                    if (lhsMessage.getSentTime().isLess(rhsMessage.getSentTime()))
                    {
                        return 1;
                    }
                    // Equal priorities and equal sent times give 0, keeping their order under a
                    // stable sort.
                    return lhsMessage.getSentTime().isGreater(rhsMessage.getSentTime()) ? -1 : 0;
                }
                else if (lhsMessage.getSentTime() == null && rhsMessage.getSentTime() != null)
                {
                    return 1;
                }
                else if (lhsMessage.getSentTime() == null)
                {
                    return 0;
                }
            }
            return -1;
        }
    }

    /**
     * Reloads the template from the database by the id on the message's attached template; returns
     * null when the message has no template or none is stored. The result is not attached to the
     * message here, so callers that need it there call setFormTemplate themselves.
     */
    public static IFormTemplate getTemplateFromMessage(IFormMessage formMessage, String userId) {
        IFormTemplate template = null;
        IFormTemplate tempTemplate = formMessage.getFormTemplate();
        if (tempTemplate != null)
            template = mMsgDbHelper.getFormTemplate(tempTemplate.getFormTemplateId(), userId);
        return template;
    }
}
