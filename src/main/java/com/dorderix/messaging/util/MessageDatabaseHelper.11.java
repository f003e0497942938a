package com.dorderix.messaging.util;
import android.content.ContentValues;
import android.database.Cursor;

import com.dorderix.container.Container;
import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.form.FormTemplateCategory;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.schedule.ScheduleStop;

public class MessageDatabaseHelper {

    /**
     * Builds a category from the current row and returns null as soon as any of the six category
     * columns is missing, so callers get either a full category or none.
     */
    private IFormTemplateCategory generateFormCategory(Cursor cursor) {
        IFormTemplateCategory category = new FormTemplateCategory();

        int firstColumnIndex = cursor.getColumnIndex("form_category_sid");
        if (-1 == firstColumnIndex) {
            return null;
        }
        category.setSid(cursor.getLong(firstColumnIndex));

        firstColumnIndex = cursor.getColumnIndex("form_category_id");
        if (-1 == firstColumnIndex) {
            return null;
        }
        category.setCategoryID(cursor.getString(firstColumnIndex));

        firstColumnIndex = cursor.getColumnIndex("form_category_name");
        if (-1 == firstColumnIndex) {
            return null;
        }
        category.setCategoryName(cursor.getString(firstColumnIndex));

        firstColumnIndex = cursor.getColumnIndex("form_category_mark_for_deleted");
        if (-1 == firstColumnIndex) {
            return null;
        }
        category.setMarkForDelete(cursor.getInt(firstColumnIndex));

        firstColumnIndex = cursor.getColumnIndex("form_category_modified_by");
        if (-1 == firstColumnIndex) {
            return null;
        }
        category.setModifiedBy(cursor.getLong(firstColumnIndex));

        firstColumnIndex = cursor.getColumnIndex("form_category_modified_date");
        if (-1 == firstColumnIndex) {
            return null;
        }

        // 0 is the stored form of a missing date and reads back as null.
        long modifiedDate = cursor.getLong(firstColumnIndex);
        if (0 != modifiedDate) {
            category.setModifiedDate(new DTDateTime(modifiedDate));
        }
        else {
            category.setModifiedDate(null);
        }

        return category;
    }

    /**
     * Lenient variant for cursors that carry only some category columns: each missing column is
     * skipped and leaves the field at its default, so this never returns null.
     */
    private IFormTemplateCategory generateFormCategoryForPart(Cursor cursor) {
        IFormTemplateCategory category = new FormTemplateCategory();

        int firstColumnIndex = cursor.getColumnIndex("form_category_sid");
        if (-1 != firstColumnIndex) {
            category.setSid(cursor.getLong(firstColumnIndex));
        }

        firstColumnIndex = cursor.getColumnIndex("form_category_id");
        if (-1 != firstColumnIndex) {
            category.setCategoryID(cursor.getString(firstColumnIndex));
        }

        firstColumnIndex = cursor.getColumnIndex("form_category_name");
        if (-1 != firstColumnIndex) {
            category.setCategoryName(cursor.getString(firstColumnIndex));
        }

        firstColumnIndex = cursor.getColumnIndex("form_category_mark_for_deleted");
        if (-1 != firstColumnIndex) {
            category.setMarkForDelete(cursor.getInt(firstColumnIndex));
        }

        firstColumnIndex = cursor.getColumnIndex("form_category_modified_by");
        if (-1 != firstColumnIndex) {
            category.setModifiedBy(cursor.getLong(firstColumnIndex));
        }

        firstColumnIndex = cursor.getColumnIndex("form_category_modified_date");
        if (-1 != firstColumnIndex) {
            long modifiedDate = cursor.getLong(firstColumnIndex);
            if (0 != modifiedDate) {
                category.setModifiedDate(new DTDateTime(modifiedDate));
            }
            else {
                category.setModifiedDate(null);
            }
        }

        return category;
    }

    /**
     * Maps a template to a row for the given driver. A null template gives empty values rather
     * than null, so callers must check for an empty result before inserting.
     */
    private ContentValues buildFormTemplateContentValues(IFormTemplate template, String driverID) {
        ContentValues values = new ContentValues();

        if (null == template) {
            return values;
        }

        values.put("form_template_id", template.getFormTemplateId());
        values.put("form_template_user_id", driverID);
        values.put("CompanyIdentity", template.getCompanyIdentity());
        values.put("OrganizationSid", template.getOrganizationSid());
        values.put("CategorySid", template.getCategorySid());

        // ReplyForms is left out of the values when the list is null or empty, so an update with
        // these values keeps any existing column value instead of clearing it.
        if (null != template.getReplyForms() && false == template.getReplyForms().isEmpty()) {
            // serialize the list of reply forms into a byte array
            ITransactionStream stream =
                    Container.getInstance().resolve(ITransactionStream.class, true);
            stream.appendInt(template.getReplyForms().size());
            for (String replyForm : template.getReplyForms()) {
                stream.appendString(replyForm);
            }
            values.put("ReplyForms", stream.toByteArray());
        }

        values.put("MarkForDelete", template.getMarkForDelete());
        values.put("ModifiedBy", template.getModifiedBy());

        DTDateTime modifiedDate = template.getModifiedDate();
        if (null == modifiedDate) {
            // A null date is stored as 0, which the readers in this class turn back into null.
            values.put("ModifiedDate", 0);
        }
        else {
            values.put("ModifiedDate", modifiedDate.getTime());
        }

        values.put("Body", template.getTemplateBody());
        values.put("FormNumber", template.getFormNumber());
        values.put("Title", template.getFormTitle());
        values.put("Priority", template.getFormPriority());
        values.put("IsTesting", template.isTesting());
        values.put("Version", template.getFormVersion());
        values.put("Description", template.getDescription());
        values.put("Direction", template.getDirection());
        values.put("Status", template.getStatus());
        values.put("IsArchivable", template.isArchivable());
        values.put("Type", template.getTemplateType());
        values.put("IsAutomated", template.isAutomatedForm());
        values.put("SubjectDisplayField", template.getSubjectDisplayField());
        values.put("EventTrigger", template.getMessageEventTrigger());
        values.put("CHECK_SUM", template.getCheckSum());
        values.put("MARK_DELETED_FOR_LOCAL", template.isMarkDeletedForLocal());
        values.put("ScheduledStopType", template.getScheduledStopType());

        return values;
    }

    /**
     * Returns null if any settings column is missing; the flags are stored as integers and
     * converted back to booleans.
     */
    private MessageSettings generateMessageSettings(Cursor cursor) {
        MessageSettings messageSettings = new MessageSettings();

        int columnIndex = cursor.getColumnIndex("DRIVER_ID");
        if (-1 == columnIndex) {
            return null;
        }

        messageSettings.setDriverId(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("IS_NEED_SHOW_VIRTUAL_KEY_BOARD");
        if (-1 == columnIndex) {
            return null;
        }

        messageSettings.setIsNeedShowVirtualKeyBoard(intToBoolean(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("IS_NEED_TEXT_TO_SPEECH_IN_MOTION");
        if (-1 == columnIndex) {
            return null;
        }

        messageSettings.setIsNeedTextToSpeechInMotion(intToBoolean(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("IS_NEED_TEXT_TO_SPEECH_STOPPED");
        if (-1 == columnIndex) {
            return null;
        }

        messageSettings.setIsNeedTextToSpeechStopped(intToBoolean(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("IS_NEED_ACKNOWLEDGE_RECEIVED");
        if (-1 == columnIndex) {
            return null;
        }

        messageSettings.setIsNeedAcknowledgeReceived(intToBoolean(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("IS_NEED_ACKNOWLEDGE_READ");
        if (-1 == columnIndex) {
            return null;
        }

        messageSettings.setIsNeedAcknowledgeRead(intToBoolean(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("IS_NEED_REPLY");
        if (-1 == columnIndex) {
            return null;
        }

        messageSettings.setIsNeedReply(intToBoolean(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("IS_DELETE_AFTER_RECEIVED");
        if (-1 == columnIndex) {
            return null;
        }
        messageSettings.setIsDeleteAfterReceived(intToBoolean(cursor.getInt(columnIndex)));

        columnIndex = cursor.getColumnIndex("MAX_IMG_FILE_SIZE");
        if (-1 == columnIndex) {
            return null;
        }

        messageSettings.setMaxImageFileSize(cursor.getInt(columnIndex));

        return messageSettings;
    }

    /**
     * A null argument yields empty values instead of null.
     */
    private ContentValues buildMessageSettingsContentValues(MessageSettings messageSettings) {
        ContentValues values = new ContentValues();

        if (null == messageSettings) {
            return values;
        }

        values.put("DRIVER_ID", messageSettings.getDriverId());
        values.put("IS_NEED_SHOW_VIRTUAL_KEY_BOARD", messageSettings.isNeedShowVirtualKeyBoard());
        values.put("IS_NEED_TEXT_TO_SPEECH_IN_MOTION", messageSettings.isNeedTextToSpeechInMotion());
        values.put("IS_NEED_TEXT_TO_SPEECH_STOPPED", messageSettings.isNeedTextToSpeechStopped());
        values.put("IS_NEED_ACKNOWLEDGE_RECEIVED", messageSettings.isNeedAcknowledgeReceived());
        values.put("IS_NEED_ACKNOWLEDGE_READ", messageSettings.isNeedAcknowledgeRead());
        values.put("IS_NEED_REPLY", messageSettings.isNeedReply());
        values.put("IS_DELETE_AFTER_RECEIVED", messageSettings.isIsDeleteAfterReceived());
        values.put("MAX_IMG_FILE_SIZE", messageSettings.getMaxImageFileSize());

        return values;
    }

    /**
     * Reads one form field row and returns null when any of its four columns is missing.
     */
    private FormFieldData generateFieldData(Cursor cursor) {
        FormFieldData fieldData = new FormFieldData();

        int columnIndex = cursor.getColumnIndex("form_message_data_field_name");
        if (-1 == columnIndex) {
            return null;
        }

        fieldData.setFieldName(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("form_message_data_field_data");
        if (-1 == columnIndex) {
            return null;
        }

        fieldData.setFieldData(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("form_message_data_field_container_name");
        if (-1 == columnIndex) {
            return null;
        }

        fieldData.setContainerName(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("form_message_data_field_current_repeat_count");
        if (-1 == columnIndex) {
            return null;
        }

        fieldData.setCurrentRepeatIndex(cursor.getInt(columnIndex));

        return fieldData;
    }

    /**
     * fieldData must not be null; unlike the other builders there is no null check here. The
     * message id links the field row to its message.
     */
    private ContentValues buildFieldDataContentValues(IFormFieldData fieldData, String messageID) {
        ContentValues values = new ContentValues();

        values.put("form_message_data_field_name", fieldData.getFieldName());
        values.put("MESSAGE_ID", messageID);
        values.put("form_message_data_field_data", fieldData.getFieldData());
        values.put("form_message_data_field_container_name", fieldData.getContainerName());
        values.put("form_message_data_field_current_repeat_count", fieldData.getCurrentRepeatIndex());

        return values;
    }

    /**
     * Builds one message from the current cursor row. The MESSAGE_TYPE value decides the class: 2
     * gives a form message, or a ScheduleStop when its template is a scheduled stop; any other
     * value gives a BaseMessage. Any required column missing from the cursor makes the whole
     * result null, never a partly filled message.
     */
    private IMessage generateMessage(Cursor cursor) {
        IMessage message = null;

        int columnIndex = cursor.getColumnIndex("MESSAGE_TYPE");
        if (-1 == columnIndex) {
            return null;
        }

        int messageType = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("DRIVER_ID");
        if (-1 == columnIndex) {
            return null;
        }

        // The driver id is read before branching because the form branch needs it to look up the
        // template; it is set on the message only after the object exists.
        String driverId = cursor.getString(columnIndex);

        // type 2 is a form message
        if (2 == messageType) {
            columnIndex = cursor.getColumnIndex("COLUMN_FORM_ID");
            if (-1 == columnIndex) {
                return null;
            }
            long formID = cursor.getLong(columnIndex);
            // The template is looked up by id and driver only to pick the concrete class; the
            // row's form id is then copied onto the new message's own template, which is what the
            // later COLUMN_FORM_NUMBER and COLUMN_FORM_VERSION values are written into.
            IFormTemplate formTemplate = getFormTemplate(formID, driverId);
            if(formTemplate != null && formTemplate.isScheduledStop())
            {
                message = new ScheduleStop();
            }
            else
            {
                message = new FormMessage();
            }
            IFormMessage formMessage = (IFormMessage) message;
            // If the new message has no template, this stays null and template.setFormNumber below
            // throws a NullPointerException, so FormMessage and ScheduleStop must both supply a
            // template on construction.
            IFormTemplate template = formMessage.getFormTemplate();
            if (null != template) {
                template.setFormTemplateId(formID);
            }

            // extras handle for schedule stop
            if(formTemplate != null && formTemplate.isScheduledStop())
            {
                columnIndex = cursor.getColumnIndex("COLUMN_STOP_ARRIVAL_TIME");
                if (-1 != columnIndex)
                {
                    // Unlike the sent, replied, received and read times, a stored 0 is not turned
                    // into null here; it becomes a DTDateTime at 0.
                    long actualArrivalTime = cursor.getLong(columnIndex);
                    DTDateTime actualArrivalDateTime = new DTDateTime(actualArrivalTime);
                    ((IScheduleStop)message).setActualArrivalTime(actualArrivalDateTime);
                }
            }
            // Departure time is required for scheduled stops, unlike arrival time above: a cursor
            // without this column makes the whole row unreadable and the method returns null.
            if(formTemplate != null && formTemplate.isScheduledStop())
            {
                columnIndex = cursor.getColumnIndex("COLUMN_STOP_DEAPRTURE_TIME");
                if (-1 == columnIndex) {
                    return null;
                }
                // As with arrival time, 0 is kept as a DTDateTime rather than treated as unset.
                long actualDepartureTime = cursor.getLong(columnIndex);
                DTDateTime actualDepartureDateTime = new DTDateTime(actualDepartureTime);
                ((IScheduleStop)message).setActualDepartureTime(actualDepartureDateTime);
            }

            // end extras handle for schedule stop

            columnIndex = cursor.getColumnIndex("COLUMN_FORM_NUMBER");
            if (-1 == columnIndex) {
                return null;
            }
            template.setFormNumber(cursor.getString(columnIndex));

            columnIndex = cursor.getColumnIndex("COLUMN_FORM_VERSION");
            if (-1 == columnIndex) {
                return null;
            }
            template.setFormVersion(cursor.getString(columnIndex));

            columnIndex = cursor.getColumnIndex("COLUMN_PLAN_ACTIVITY_SID");
            if (-1 == columnIndex) {
                return null;
            }
            formMessage.setPlanActivitySID(cursor.getLong(columnIndex));

            columnIndex = cursor.getColumnIndex("COLUMN_ACTUAL_ACTIVITY_SID");
            if (-1 == columnIndex) {
                return null;
            }
            formMessage.setActualActivitySID(cursor.getLong(columnIndex));

            columnIndex = cursor.getColumnIndex("COLUMN_ACTIVITY_TRIP_SID");
            if (-1 == columnIndex) {
                return null;
            }
            formMessage.setActivityTripID(cursor.getString(columnIndex));

            columnIndex = cursor.getColumnIndex("COLUMN_UNPLANNED_STOP_UUID");
            if (-1 == columnIndex) {
                return null;
            }
            formMessage.setUnPlannedStopUUID(cursor.getString(columnIndex));

            columnIndex = cursor.getColumnIndex("COLUMN_UNPLANNED_ACTIVITY_UUID");
            if (-1 == columnIndex) {
                return null;
            }
            formMessage.setUnPlannedActivityUUID(cursor.getString(columnIndex));
            
            columnIndex = cursor.getColumnIndex("COLUMN_TRIP_SID");
            if (-1 == columnIndex) {
                return null;
            }
            formMessage.setTripSid(cursor.getLong(columnIndex));
            
            columnIndex = cursor.getColumnIndex("COLUMN_STOP_SID");
            if (-1 == columnIndex) {
                return null;
            }
            formMessage.setStopSid(cursor.getLong(columnIndex));
        }
        else {
            message = new BaseMessage();
        }

        columnIndex = cursor.getColumnIndex("MESSAGE_FUNCTION_TYPE");
        if (-1 == columnIndex) {
            return null;
        }
        message.setFunctionType(cursor.getInt(columnIndex));

        message.setDriverId(driverId);

        columnIndex = cursor.getColumnIndex("MESSAGE_ID");
        if (-1 == columnIndex) {
            return null;
        }
        message.setMessageId(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_TITLE");
        if (-1 == columnIndex) {
            return null;
        }
        message.setMessageTitle(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_BODY");
        if (-1 == columnIndex) {
            return null;
        }
        message.setMessageBody(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_SENDER_NAME");
        if (-1 == columnIndex) {
            return null;
        }
        message.setSenderName(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_BOX");
        if (-1 == columnIndex) {
            return null;
        }
        message.setMessageBox(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_PRIORITY");
        if (-1 == columnIndex) {
            return null;
        }
        message.setMessagePriority(cursor.getInt(columnIndex));

        // MESSAGE_TYPE is read a second time so the stored type lands on the message whichever
        // class was chosen above.
        columnIndex = cursor.getColumnIndex("MESSAGE_TYPE");
        if (-1 == columnIndex) {
            return null;
        }
        message.setMessageType(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_SENT_TIME");
        if (-1 == columnIndex) {
            return null;
        }

        // A stored 0 means the time was never set and maps back to null, matching how times are
        // written as 0 when null.
        long sentTime = cursor.getLong(columnIndex);
        if (0 != sentTime) {
            message.setSentTime(new DTDateTime(sentTime));
        }
        else {
            message.setSentTime(null);
        }

        columnIndex = cursor.getColumnIndex("MESSAGE_SEND_STATUS");
        if (-1 == columnIndex) {
            return null;
        }
        message.setSendStatus(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_IS_NEED_REPLY");
        if (-1 == columnIndex) {
            return null;
        }
        message.setIsNeedReplied(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_REPLIED_TIME");
        if (-1 == columnIndex) {
            return null;
        }

        long repliedTime = cursor.getLong(columnIndex);
        if (0 != repliedTime) {
            message.setReplyTime(new DTDateTime(repliedTime));
        }
        else {
            message.setReplyTime(null);
        }

        columnIndex = cursor.getColumnIndex("MESSAGE_IS_FINISH_REPLY");
        if (-1 == columnIndex) {
            return null;
        }
        message.setRepliedStatus(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_REPLY_MESSAGE_ID");
        if (-1 == columnIndex) {
            return null;
        }
        message.setReplyMessageID(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("IS_NEED_ACKNOWLEDGE_RECEIVED");
        if (-1 == columnIndex) {
            return null;
        }
        message.setNeedAcknowledgeReceived(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("RECEIVED_TIME");
        if (-1 == columnIndex) {
            return null;
        }

        long receivedTime = cursor.getLong(columnIndex);
        if (0 != receivedTime) {
            message.setReceivedTime(new DTDateTime(receivedTime));
        }
        else {
            message.setReceivedTime(null);
        }

        columnIndex = cursor.getColumnIndex("IS_FINISH_ACKNOWLEDGE_RECEIVED");
        if (-1 == columnIndex) {
            return null;
        }
        message.setAcknowledgeReceivedStatus(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("IS_NEED_ACKNOWLEDGE_READ");
        if (-1 == columnIndex) {
            return null;
        }
        message.setNeedAcknowledgeRead(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("READ_TIME");
        if (-1 == columnIndex) {
            return null;
        }

        long readTime = cursor.getLong(columnIndex);
        if (0 != readTime) {
            message.setReadTime(new DTDateTime(readTime));
        }
        else {
            message.setReadTime(null);
        }

        columnIndex = cursor.getColumnIndex("IS_FINISH_ACKNOWLEDGE_READ");
        if (-1 == columnIndex) {
            return null;
        }
        message.setAcknowledgeReadStatus(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("RELAY_SERIAL_NUMBER");
        if (-1 == columnIndex) {
            return null;
        }
        message.setRelaySerialNumber(cursor.getLong(columnIndex));

        columnIndex = cursor.getColumnIndex("MARKED_DELETED");
        if (-1 == columnIndex) {
            return null;
        }
        // Only the value 1 marks the message deleted; any other value leaves the message's deleted
        // state as it was built.
        if (1 == cursor.getInt(columnIndex)) {
            message.markAsDeleted();
        }

        return message;
    } 
}
