package com.dorderix.messaging.contract;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.INotification;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFieldBase;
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
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface IMessaging
{
	/**
	 * Returns the worker unstarted; the caller must execute it, and it reports progress through
	 * the given feedback sink.
	 */
	public AsyncTask<?, ?, ?> getReplyAutomaticFormMessageWorker(IFeedbackSink aFeedbackSink, IMessage aOriginalMessage, IActivityDetail aActivity, List<String> aReplyFormNumbers);
	
	/**
	 * Name for the automatic form reply worker; callers that look the worker up by name rely on
	 * this exact text.
	 */
	public final static String REPLY_AUTOMATIC_FORM_MESSAGE_WORKER = "ReplyAutomaticFormMessageWorker";
	
	/**
	 * Returns an unstarted worker that syncs the listed template handles for one driver.
	 */
	public AsyncTask<?, ?, ?> getSynFormTemplateWorker(IFeedbackSink aFeedbackSink, String aDriverId, List<IFormTemplateHandle> aTemplateHandles);
	
	public Intent getReplyOneTemplateIntent(Context context, long aFormTemplateId, String aMessageId, boolean aIsTripRelated);
	public Intent getReplyOneFormIntent(Context context, long aFormTemplateId);
	public Intent getReplyOneFormIntent(Context context, IActivityDetail aActivityDetail, long aFormTemplateId, boolean aIsTripRelated);
	public AbsFieldView getBaseFieldView(Context aContext, IFieldBase aField, IFormMessage aFormMessage, IndexHolder aHolder);
	public AbsFieldView getBaseFieldLabelView(Context context, IFieldBase field, IFormMessage formMessage, IndexHolder holder);
	/**
	 * No-argument overload returns an empty base message for the caller to fill with setters.
	 */
	public IMessage getNewBaseMessage();
	/**
	 * @brief Get new base message filled with the given fields
	 * @return New base message object
	 */
	public IMessage getNewBaseMessage(
			String aMessageId,
			String aMessageTitle,
			String aMessageBody,
			int aMessageBox,
			int aMessagePriority,
			int aMessageType,
			DTDateTime aSentTime,
			boolean aIsNeedReply,
			DTDateTime aRepliedTime,
			boolean aIsNeedAcknowledgeReceived,
			DTDateTime aReceivedTime,
			boolean aIsNeedAcknowledgeRead,
			DTDateTime aReadTime,
			boolean aMarkAsDeleted);
	/**
	 * @brief Create an alert message
	 * @return New alert message
	 */
	public IMessage createAlertMessage(String aTitle, String aMessageBody, int aMessagePriority);
	/**
	 * Saves the alert message built from the notification.
	 */
	public void saveAlertMessage(INotification aNotification);
	public IFormMessageData getNewFormMessageData();
	public IFormTemplateCategory getNewFormTemplateCategory();
	/**
	 * @brief Get new form message object
	 * @return New form message object
	 */
	public IFormMessage getNewFormMessage();
	/**
	 * @brief Get new form message filled with the given fields
	 * @return New form message object
	 */
	public IFormMessage getNewFormMessage(
			String aMessageId,
			String aMessageTitle,
			String aMessageBody,
			int aMessageBox,
			int aMessagePriority,
			int aMessageType,
			DTDateTime aSentTime,
			int aSendStatus,
			boolean aIsNeedReply,
			DTDateTime aRepliedTime,
			String aReplyMessageID,
			boolean aIsFinishReplied,
			boolean aIsNeedAcknowledgeReceived,
			DTDateTime aReceivedTime,
			boolean aIsFinishAcknowledgeReceived,
			boolean aIsNeedAcknowledgeRead,
			DTDateTime aReadTime,
			boolean aIsFinishAcknowledgeRead,
			boolean aMarkAsDeleted,
			String aDriverId);
	/**
	 * @brief Get new value for inspection defect field view
	 * @return New value for inspection defect field view
	 */
	public IFormInspectionDefectFieldView getNewFormInspectionDefectFieldView(Context aContext, int aSequence);
	/**
	 * @brief Get new value for inspection Canadian defect field view
	 * @return New value for inspection Canadian defect field view
	 */
	public IFormInspectionCanadaDefectFieldView getNewFormInspectionCanadaDefectFieldView(Context aContext, int aSequence);
	
	public IImage getNewImage();
	/**
	 * @brief Create a message instance
	 * @return New message instance
	 */
	public IRecallMessage getNewRecallMessage();
	/**
	 * @brief Format the given form number
	 * @param aFormNumber - form number to be formatted
	 * @return - formatted form number
	 */
	public String formatFormNumber(String aFormNumber);
	/**
	 * @brief Create a new form field data
	 * @return New form field data
	 */
	public IFormFieldData getNewFormFieldData(String aName, String aValue);
	/**
	 * Variant of getNewFormFieldData that also carries the name of the field's container.
	 */
	public IFormFieldData getNewFormFieldData(String aName, String aValue, String aContainerName);
	/**
	 * @brief get all messages
	 *@param aDriverId - driver id
	 * @return message by driverId
	 */
	public List<IMessage> getAllMessages(String aDriverId);
	/**
	 * @brief Delete message by message id
	 * @param aMessageId - message id
	 * @return True if message was deleted successfully, otherwise returns false
	 */
	public boolean deleteMessage(String aMessageId);
	/**
	 * @brief Check whether the given string is a real number
	 * @return boolean
	 * 
	 */
	public boolean isRealNumber(String aCharParam);
	/**
	 * Text classifiers for form field values; each returns true or false only.
	 */
	public boolean isPhoneNumber(String value);
	public boolean isEmail(String value);
	public boolean isWebUrl(String value);
	/**
	 * Note the argument order differs from getReplyOneTemplateIntent: message id comes before
	 * template id here.
	 */
	public void startReplyOneTemplateActivity(Context aContext, String aMessageId, long aFormTemplateId, boolean aIsTripRelated);
	/**
	 * @brief Start one-template for creating new message or reply form message
	 * @param context
	 * @param templateId
	 * @param tripSid
	 * @param stopSid
	 * @param isTripRelated
	 */
	public void startOneTemplateActivity(Context context, long templateId, long tripSid, long stopSid, boolean isTripRelated);
	/**
	 * Tells whether the template declares any required fields, so a form must be filled before
	 * sending.
	 */
	public boolean hasRequiredFields(IFormTemplate aFormTemplate);
	/**
	 * @brief Get the form template cateory.
	 * @param aDriverId
	 * @return list of form category
	 */
	public List<IFormTemplateCategory> getAllFromCategory(String aDriverId);
	/**
	 * Two overloads save a template from either a parsed IFormTemplate or a synced IForm; both are
	 * scoped to the driver.
	 */
	public boolean saveFormTemplate(IFormTemplate aFormTemplate, String aDriverID);
	public boolean saveFormTemplate(IForm aForm, String aDriverID);
	public boolean saveFormCategory(IFormTemplateCategory aCategory, String aDriverID);
	public boolean updateFormTemplate(IFormTemplate aFormTemplate, String aDriverID);
	/**
	 * @brief   deletes all external form templates from the database
	 * @return  true when templates were successfully removed, otherwise false
	 */
	public boolean deleteAllFormTemplates();
	/**
	 * @brief   deletes all external form templates which belongs to the given trigger logic from the database
	 * @param   triggerLogic    trigger logic of form templates to be removed
	 * @return  true when templates were successfully removed, otherwise false
	 */
	public boolean deleteAllFormTemplatesByLogic(String triggerLogic);
	/**
	 * @brief Return whether there are pending messages that need to be employed by the application
	 * @return True when there are pending messages, otherwise false
	 */
	public boolean dispatchMessageQueue();
	
	/**
	 * Pulls messages for the driver; the flag separates automatic polling from a user-triggered
	 * retrieval.
	 */
	public boolean retrieveMessages(String aDriverId, boolean aIsAutoRetrieval);
	/**
	 * update has several overloads; this one writes the whole message, while the others change
	 * only selected fields.
	 */
	public boolean update(IMessage message);
	public IViewWidget getNewPendingMessagesWidget(Context aContext);
	public IViewWidget getNewMessagingWidget(Context aContext);
	/**
	 * Returns the source text with form field values substituted from the given field data.
	 */
	public String replaceFormField(String aSource, List<IFormFieldData> aFormFieldData);
	/**
	 * @brief Get messaging application settings
	 * @return Application settings object
	 */
	public MessageSettings getMessageSettings();
	/**
	 * Batch save with no result; use save(IMessage) when a success flag is needed.
	 */
	public void save(List<IMessage> messages);
	/**
	 * @brief Remove the schedule stop data related to the given message
	 * @param aMessageId message id
	 */
	public boolean deleteScheduleStopRelatedData(String aMessageId);
	public boolean save(IMessage message);
	public boolean update(String messageId, boolean isRead);
	/**
	 * Removes stored messages for the driver, using the given list of message ids.
	 */
	public void groomData(String driverId, List<String> listMessages);
	/**
	 * @brief Get all stop of dispatched from eg computer
	 * @return List of all schedule stop entities
	 */
	public List<IScheduleStop> getAllScheduleStopList(String aDriverId);
	/**
	 * @brief Get schedule stop by message id
	 * @param aMessageId message id
	 * @return the schedule stop
	 */
	public IScheduleStop getScheduleStopByMessageId(String aMessageId);
	/**
	 * @brief Give the status of stop
	 * @param aScheduleStop object of the stop
	 * @return the status of stop
	 */
	public boolean getStopStatus(IScheduleStop aScheduleStop);
	/**
	 * @brief Save status of stop
	 * @return the boolean
	 */
	public boolean saveStopStatus(IScheduleStop aScheduleStop);
	/**
	 * @brief Update status of stop
	 * @return the boolean
	 */
	public boolean updateStopStatus(IScheduleStop aScheduleStop);
	/**
	 * @brief Update departure time of stop
	 * @return the boolean
	 */
	public boolean updateStopDepartureTime(String stopId, DTDateTime aStopDepartureDateTime);
	/**
	 * @brief get string of stop related location
	 * @param aStopMessageId The stop message id
	 * @return string of stop related location
	 */
	public String getStopRelatedLocationByStopMessageId(String aStopMessageId);
	/**
	 * @brief get all message
	 * @return the list of messages
	 */
	public List<IMessage> getAllMessages(String aDriverId, List<String> aFormIdList, DTDateTime aFromTimestamp);
	/**
	 * @brief Get messages by function type
	 * @return List of messages
	 */
	public List<IMessage> getMessagesByFunctionType(int aMessageBox, int aFunctionType, String aDriverId);
	/**
	 * @brief Get amount of messages by function type
	 * @return Amount of messages
	 */
	public int getMessagesAmountByFunctionType(int aMessageBox, int aFunctionType, String aDriverId);
	/**
	 * @brief Save all reply messages to 'sent' tab
	 */
	public void saveReplyStopMessage(IFormMessage aFormMessage);
	/**
	 * @brief Determine who stop related messages were replied
	 * @return True if all the messages were replied, False if one message is not replied
	 */
	public boolean isStopMessageReplied(String repliedMessageId, String replyFormTemplateNumber);
	
	/**
	 * @brief fetch message object by id
	 * @param messageId message id
	 * @return message object
	 */
	public IMessage getMessageById(String messageId);
	/**
	 * @brief
	 * @param messageId
	 * @param readTime
	 * @param finishAcknowledgeRead
	 * @return true update success
	 */
	public boolean update(String messageId, long readTime, boolean finishAcknowledgeRead);
	/**
	 * @brief Update message of the given driver
	 * @param aMessageId
	 * @param aDriverId
	 * @return true if update success
	 */
	public boolean update(String aMessageId, String aDriverId);
	/**
	 * @brief Find certain form template by trigger logic
	 * @param aTriggerLogic form template trigger logic
	 * @param aDriverId driver id
	 * @return Form templates with the given trigger logic
	 */
	public List<IFormTemplate> getFormTemplatesByEventTrigger(String aTriggerLogic, String aDriverId);
	/**
	 * @brief Set widget data and refresh messages list
	 */
	public void setWidgetDataAndRefreshMessageListScreen();
	/**
	 * @brief Check to see whether there are pending messages
	 * @return Result of checking
	 */
	public boolean isQueueNull();
	/**
	 * @brief Get inbox messages
	 * @return List of inbox messages
	 */
	public List<IMessage> getInboxMessages(String aDriverId);
	/**
	 * Stop-message overload; three further overloads of this method work from an activity or from
	 * an original form message.
	 */
	public void replyWithAutomatedFormTemplate(IFormMessage aStopMessage, IFormTemplate aFormTemplate);
	
	/**
	 * @brief Mark message as is read
	 * @param aMessage message objects wants to be marked
	 */
	public void readMessage(IMessage aMessage);
	
	/**
	 * Loads header data only, not the parsed field layout; call parseFormTemplate for the fields.
	 */
	public IFormTemplate getFormTemplateHeaderInfo(long aFormTemplateId, String aDriverId);
	/**
	 * The first parameter is matched as a form number string.
	 */
	public IFormTemplate getFormTemplateHeaderInfoByFormNumber(String aFormNumber, String aDriverId);
	/**
	 * Returns the driver's schedule stops that have not started.
	 */
	public List<IScheduleStop> getNotStartScheduleStopList(String driverId);
	/**
	 * Part of the database helper lifecycle, alongside createDatabase and dropStorage, all given
	 * the open SQLiteDatabase.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	/**
	 * @brief Get the resume state of form template by id
	 * @param aFormTemplateId form template id
	 * @return Resume state of form template
	 */
	public boolean resumeFormTemplate(long aFormTemplateId);
	/**
	 * Looks up one template by id for the driver.
	 */
	public IFormTemplate getFormTemplate(long formId, String driverId);
	/**
	 * Creates this module's tables in the given database; dropStorage removes them.
	 */
	public void createDatabase(SQLiteDatabase db);
	public void dropStorage(SQLiteDatabase db);
	/**
	 * @brief read content from xml string and parse them into form template object
	 * @param aXmlResource xml string
	 * @return the formtemplate object
	 */
	public IFormTemplate parseFormTemplate(String aXmlResource);
	/**
	 * @brief Enqueue message with the given queue command
	 */
	public void enqueue(IMessage message, int command);
	/**
	 * @brief Parse the form template and assign the parsed result to the input argument of this method
	 * @param aFormTemplate Form template which maintain the result of parsing
 	 * @return The parsed form template
	 */
	public IFormTemplate parseFormTemplate(IFormTemplate aFormTemplate);
	/**
	 * @brief Get form message intent
	 * @param context Context
	 * @param activityId Id of the activity to be replied
	 * @param isReplyForm if the form replies to an activity
	 * @param activityDetail Activity entity
	 * @param templateId Form template id
	 * @param isPlanned Whether the activity is planned
	 * @param replyMessageId Id of the message to be replied
	 * @param aStopDetail The stop entity
	 * @param aTripDetail Trip detail entity
	 * @param isTripRelated Whether the form is trip related
	 * @return Form start intent
	 */
	public Intent getFormMessageEditIntent(Context context, String activityId, boolean isReplyForm,
											IActivityDetail activityDetail, long templateId, boolean isPlanned, String replyMessageId, 
											IStopDetail aStopDetail, ITripDetail aTripDetail, boolean isTripRelated);
	/**
	 * @brief Get form message view intent
	 * @param context Context
	 * @param messageId Message id
	 * @return Form start intent
	 */
	public Intent getMessageViewIntent(Context context, String messageId);
	/**
	 * @brief Check whether form template exist
	 * @param formTemplateId Form template id
	 * @param driverId Driver's id
	 * @return True if form template exist, else false
	 */
	public boolean isFormTemplateExist(long formTemplateId, String driverId);
	/**
	 * @brief Check whether form template exist
	 * @param formNumber Form number
	 * @param driverId Driver's id
	 * @return True if form template exist, else false
	 */
	public boolean isFormTemplateExist(String formNumber, String driverId);
	
	/**
	 * Same lookup by form number as getFormTemplateHeaderInfoByFormNumber, restricted to manual
	 * templates.
	 */
	public IFormTemplate getManualFormTemplateHeaderInfoByFormNumber(String aFormNumber, String aDriverId);
	/**
	 * @brief Get last form and form category sync time
	 * @param driverId driver id
	 * @return the form and form category sync time
	 */
	public DTDateTime getLastFormAndFormCategorySyncTime(String driverId);
	/**
	 * @brief Only send the form message
	 * @param messageId id of the form message to send
	 * @param messageNetResults save the result of sending message
	 * @return the result of sending message
	 */
	public boolean sendFormMessage(String messageId, MessageNetResults messageNetResults);
	/**
	 * @brief Send and receive form template
	 * @param driverID driver id
	 * @param aTemplateHandle List of form template
	 * @param aMessageNetResults result of send message
	 * @return result of sync form template
	 */
	public boolean syncFormTemplate(String driverID, List<IFormTemplateHandle> aTemplateHandle, MessageNetResults aMessageNetResults);
	/**
	 * @brief update Last Form And Form Category Sync Time
	 * @param driverId driver id
	 * @param syncTime sync time
	 * @return result of update
	 */
	public boolean updateLastFormAndFormCategorySyncTime(String driverId, DTDateTime syncTime);
	/**
	 * @brief Do sync message result
	 * @param aSyncMessageResults Sync messase results
	 * @param aSyncTimeStamp Sync timestamp
	 * @param aDriverId The driver id
	 * @param aSuccessfullySyncForms If it was successful sync forms
	 */
	public void doDownlinkMessageResult(List<ISyncMessagesResult> aSyncMessageResults, DTDateTime aSyncTimeStamp, String aDriverId, boolean aSuccessfullySyncForms);
	/**
	 * @brief Set default enable comment
	 * @param enableComment enable comment
	 */
	public void setDefaultEnableComment(boolean enableComment);
	/**
	 * @brief Set Canadian default enable comment
	 * @param enableComment enable comment
	 */
	public void setCanadianDefaultEnableComment(boolean enableComment);
	/**
	 * @brief Download pictures
	 * @param aFormPictureHandles Handles to form pictures
	 * @return List of downloaded pictures
	 */
	public List<IImage> downLoadPictures(List<IFormMessagePictureHandle> aFormPictureHandles);
	/**
	 * @brief Check whether is canadian defect view and value is true
	 * @param aFieldData
	 * @return Result of checking, return true if it is, otherwise return false
	 */
	public boolean isFormCanadianDefectFieldValueChecked(IFormFieldData aFieldData);
	/**
	 * @brief Check whether is defect view and value is true
	 * @param aFieldData
	 * @return Result of checking, return true if it is, otherwise return false
	 */
	public boolean isFormDefectFieldValueChecked(IFormFieldData aFieldData);
	/**
	 * Binds the option list to an adapter that getNewMessageListAdapter creates.
	 */
	public void setMessageList(ListAdapter adapter, List<OptionListItem> list);
	public ListAdapter getNewMessageListAdapter(Context context, List<OptionListItem> list);
	/**
	 * Returns nothing, so results must be written into the form message passed in.
	 */
	public void getFormMessageData(IFormMessage aFormMessage);
	/**
	 * @brief replies to activity with the automated form message
	 * @param aActivityDetail activity object
	 * @param aReplyTemplate  the reply form template, this may having populated field values
	 */
	public void replyWithAutomatedFormTemplate(IActivityDetail aActivityDetail, IFormTemplate aReplyTemplate);
	
	/**
	 * Overload that names the trip id and stop id explicitly.
	 */
	public void replyWithAutomatedFormTemplate(IFormMessage aOriginalFormMessage, IActivityDetail aActivityDetail, long aTripId, long aStopId, IFormTemplate aReplyTemplate, String driverId);
	
	/**
	 * Overload that replies to an original form message with no explicit trip id or stop id.
	 */
	public void replyWithAutomatedFormTemplate(IFormMessage aOriginalFormMessage, IActivityDetail aActivityDetail, IFormTemplate aReplyTemplate, String driverId);
	/**
	 * @brief Get the form template id for event trigger from form Number field
	 * @param aFormNumbers list of form numbers
	 * @param aRequiredTriggerEvent trigger we are looking for this form
	 * @param aDriverId driver id
	 * @return the form template id
	 */
	public long getFormTemplateIdForEventTriggerFromFormNumbersList(List<String> aFormNumbers, String aRequiredTriggerEvent, String aDriverId);
	/**
	 * @brief get the form template id for event trigger and form message, used for stop reply
	 */
	public Tuple<Long, IFormMessage> getFormTemplateIdAndFormMessageForEventTriggerFromMessageIdList(List<String> aMessageIds, String aRequiredTriggerEvent, String aDriverId);
	/**
	 * @brief Get form template from form message object
	 * @param aFormMessage the related form message object
	 * @param aDriverId driver id
	 * @return the related form template object
	 */
	public IFormTemplate getTemplateFromMessage(IFormMessage aFormMessage, String aDriverId);
	/**
	 * Deletes the driver's failed automatic replies.
	 */
	public void deleteAutomaticReplyFailedMessages(String aDriverId);
	/**
	 * @brief regenerate demo data tool
	 */
	public void genDemoTemplate(String aDriverId);
	/**
	 * @brief  Delete form templates that are not in the given list.
	 * @param aTemplates form template ids.
	 * @return the boolean
	 */
	public boolean deleteNotExistsFormTemplateByLogic(List<Long> aTemplates);
	/**
	 * @brief Get the form layout of a template from the database 
	 * @param formNumber the number used to retrieve form template
	 * @param driverId driver id
	 * @return The form template correspondent to the specified form number and driver, if it is exist
	 */
	public IFormTemplate getFormTemplateByFormNumber(String formNumber, String driverId);
	
	/**
	 * Global validation function text stored for a driver; updateFormGlobalValidationFunction
	 * replaces it.
	 */
	public String getFormGlobalValidationFunction(String aDriverId);

	public boolean updateFormGlobalValidationFunction(String aDriverId, String aGlobalValidationFunction);

	/**
	 * Count of app link notices.
	 */
	public int getAppLinkNoticeNumber();

	/**
	 * Reports whether the messaging application is available.
	 */
	public boolean isAppAvailable();
}
