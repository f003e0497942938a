package com.dorderix.messaging.util;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.form.Image;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageDatabaseHelper {
    private static final String LOG_TAG;

    private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());

    @SuppressWarnings("unused")
    public List<IMessage> getAutomaticReplyFailedMessages(String driverID) {
        // A null or empty driver id returns null, not an empty list.
        if (StringUtils.isEmpty(driverID)) {
            return null;
        }

        List<IMessage> messages = new ArrayList<>();
        Cursor cursor = null;

        try {
            // The driver id is bound twice: once for the messages and once for the owner of the
            // form templates in the subquery.
            cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT * FROM message_store WHERE MESSAGE_BOX  = 268435472 AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND MESSAGE_TYPE = 2 AND MESSAGE_SEND_STATUS = 286261264 AND COLUMN_FORM_ID IN (SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR IsAutomated = 1));", new String[]{ driverID, driverID });
            while (cursor.moveToNext()) {
                messages.add(generateMessage(cursor));
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, "getAutomaticRepliedFailedMessages", e);
            // A database error returns null so callers can tell it from an empty result.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    public int getAllMessageAmount() {
        Cursor cursor = null;

        // -1 is returned when the query fails or gives no row, so it can be told apart from a real
        // count of zero.
        int messageAmount = -1;

        try {
            cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM message_store WHERE MARKED_DELETED = 0 AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;", null);
            if (cursor.moveToFirst())
            {
                messageAmount = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, "getAllMessageAmount", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageAmount;
    }

    // Counts the visible messages of a single driver.
    public int getAllMessageAmount(String driverId) {

        // An empty driver id returns 0 without querying, while a failed query returns -1.
        int messageAmount = 0;

        if (StringUtils.isEmpty(driverId)){
            return messageAmount;
        }

        Cursor cursor = null;

        messageAmount = -1;

        try {
            cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM message_store WHERE MARKED_DELETED = 0 AND DRIVER_ID = ?  AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;", new String[] {driverId});
            if (cursor.moveToFirst())
            {
                messageAmount = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, "getAllMessageAmount", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageAmount;
    }

    public IMessage getMessageById(String messageId) {
        if (StringUtils.isEmpty(messageId)){
            return null;
        }

        IMessage message = null;
        String sql = "SELECT * FROM message_store WHERE MESSAGE_ID = ? ;";
        Cursor cursor = null;

        try {
            cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[]{ messageId });
            // A missing id yields null, the same as a database error.
            if (cursor != null && cursor.moveToFirst()) {
                message = generateMessage(cursor);
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getMessageById(): SQLiteException", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    public boolean deleteAll() {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        try {
            // All five tables are cleared in one transaction so a failure part way leaves none of
            // them emptied.
            database.beginTransaction();

            int affectRow = database.delete("message_store", null, null);

            int affectFormMessage = database.delete("form_message_data_table", null, null);

            int affectRow_Attachment = database.delete("form_attachment_table", null, null);

            int affectScheduleStopStatus = database.delete("schedule_stop_status_table", null, null);

            int affectReplyFormMessageRow = database.delete("reply_form_message_table", null, null);

            database.setTransactionSuccessful();
            return (affectRow != -1 && affectFormMessage != -1 && affectRow_Attachment != -1 && affectScheduleStopStatus != -1 && affectReplyFormMessageRow != -1);
        } catch (Exception e) {
            // Any exception returns false and endTransaction in finally rolls back, because
            // setTransactionSuccessful was not reached.
            return false;
        } finally {
            database.endTransaction();
        }
    }

    public boolean deleteAttachment(String messageId, String fieldName) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        String whereClause = "form_attachment_message_id = ? AND FORM_ATTACHMENT_COLUMN_IMAGE_FIELD_NAME = ?";

        String[] whereArgs = new String[] {messageId, fieldName};

        int affectRow = -1;
        Cursor cursor = null;
        boolean isDeleteSuccessful = false;

        try {
            database.beginTransaction();

            List<Image> allImages = new ArrayList<>();

            // All attachments of the message are loaded first so the image files can be found once
            // the rows are gone.
            cursor = database.rawQuery("SELECT * FROM form_attachment_table WHERE form_attachment_message_id = ? ;", new String[] { messageId });
            while (cursor.moveToNext()) {
                allImages.add(generateImage(cursor));
            }

            if (!allImages.isEmpty()) {
                // Only rows matching both the message id and the field name are deleted, while the
                // loaded list also holds the other fields' images, so the loop below filters again
                // by field name.
                affectRow = database.delete("form_attachment_table", whereClause, whereArgs);
                if (affectRow != -1) {
                    for (Image image : allImages) {
                        if (image.getFieldName().equals(fieldName)) {
                            if (!StringUtils.isEmpty(image.getLocalFileName())) {
                                // Files are removed only after the row delete reports success; the
                                // transaction is not yet committed at this point.
                                MessageUtils.deleteImageFile(image.getLocalFileName());
                            }
                        }
                    }
                }
            } else {
                // No attachments at all counts as a successful delete of zero rows.
                affectRow = 0;
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            SysLog.error(268435713, LOG_TAG, ".deleteAttachment", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            database.endTransaction();
        }

        isDeleteSuccessful = (affectRow != -1) ? true : false;

        return isDeleteSuccessful;
    }

    public boolean deleteFormTemplate(long templateId) {
        boolean isDeleteSuccessful = false;
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        try {
            // A failure is swallowed and reported only as false.
            int affectedRows = database.delete("form_message_template_table", "form_template_id = ?",
                    new String[] {String.valueOf(templateId)});
            isDeleteSuccessful = (affectedRows != -1) ? true : false;
        } catch (Exception e) {
        }

        return isDeleteSuccessful;
    }

    /**
     * Marks every template whose id is not in the list as deleted locally; the rows stay in the
     * table.
     */
    public boolean deleteNotExistsFormTemplateByLogic(List<Long> templateIdList) {
        boolean isDeleteSuccessful = false;
        try {
            // Builds an "id NOT IN (...)" clause by putting the ids straight into the SQL text,
            // each one quoted, for example [3, 7] gives form_template_id NOT IN('3','7').
            StringBuilder templateIdSb = new StringBuilder("form_template_id NOT IN(");
            for (int i = 0; i < templateIdList.size(); i++) {
                Long templateid = templateIdList.get(i);
                if (i != 0) {
                    templateIdSb.append(",");
                }

                templateIdSb.append("'").append(templateid).append("'");
            }

            templateIdSb.append(")");
            ContentValues contentValues = new ContentValues();
            // Setting this flag is a soft delete: resumeFormTemplate clears it again for a single
            // template.
            contentValues.put("MARK_DELETED_FOR_LOCAL", true);
            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            int affectedCount = database.update("form_message_template_table", contentValues, templateIdSb.toString(), null);
            isDeleteSuccessful = affectedCount != -1 ? true : false;
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "deleteNotExistsFormTemplateByLogic(): Exception", ex);
        }
        return isDeleteSuccessful;
    }

    public boolean deleteAllFormTemplate()
    {
        boolean isDeleteSuccessful = false;
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        try
        {
            int affectedRows = database.delete("form_message_template_table", null, null);
            isDeleteSuccessful = (affectedRows != -1) ? true : false;
        } catch (Exception e)
        {
        }
        
        return isDeleteSuccessful;
    }
    
    public boolean deleteAllFormCategory()
    {
        boolean isDeleteSuccessful = false;
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        try
        {
            int affectedRows = database.delete("form_category_table", null, null);
            isDeleteSuccessful = (affectedRows != -1) ? true : false;
        } catch (Exception e)
        {
        }
        
        return isDeleteSuccessful;
    }

    /**
     * Soft-deletes all templates of one user by setting the local delete flag; rows are not
     * removed.
     */
    public boolean deleteAllFormTemplatesByLogic(String userId) {
        boolean isDeleteSuccessful = false;

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("MARK_DELETED_FOR_LOCAL", true);
            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            int affectedCount = database.update("form_message_template_table", contentValues, "form_template_user_id = ?", new String[] {userId});
            isDeleteSuccessful = (affectedCount != -1) ? true: false;
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "deleteAllFormTemplatesByLogic(): Exception", ex);
        }
        return isDeleteSuccessful;
    }

    /**
     * Undoes a soft delete by clearing the local delete flag on one template.
     */
    public boolean resumeFormTemplate(long templateId) {
        boolean isResumeSuccessful = false;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("MARK_DELETED_FOR_LOCAL", false);
            int affectedCount = mDbHelper.getWritableDatabase().update("form_message_template_table", contentValues, "form_template_id = ?", new String[] {String.valueOf(templateId)});
            isResumeSuccessful = (affectedCount != -1) ? true : false;
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "resumeFormTemplate(): Exception", e);
        }

        return isResumeSuccessful;
    }

    public List<IMessage> getUnfinishAcknowledgeReceivedMessages(String driverID) {
        if (StringUtils.isEmpty(driverID)) {
            return null;
        }

        List<IMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT * FROM message_store WHERE IS_FINISH_ACKNOWLEDGE_RECEIVED = 0 AND MARKED_DELETED = 0 and MESSAGE_BOX = 268435457 AND DRIVER_ID = ? ;", new String[] { driverID });
            while (cursor.moveToNext()) {
                IMessage message = generateMessage(cursor);
                // Messages of type 2 are left out while the smart form app setting is off; the
                // check is made per row.
                if (message.getMessageType() == 2 &&
                    !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    continue;
                }

                messages.add(message);
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, "getUnfinishAcknowledgeReceivedMessages", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    public List<IMessage> getUnfinishAcknowledgeReadMessages(String driverID) {
        if (StringUtils.isEmpty(driverID)) {
            return null;
        }

        List<IMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only messages already read, with READ_TIME above zero, can still owe a read
            // acknowledgement.
            cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT * FROM message_store WHERE READ_TIME > 0 AND IS_FINISH_ACKNOWLEDGE_READ = 0 AND MARKED_DELETED = 0 and MESSAGE_BOX = 268435457 AND DRIVER_ID = ? ;", new String[] { driverID });
            while (cursor.moveToNext()) {
                IMessage message = generateMessage(cursor);
                // Same type 2 filter as for the received acknowledgements, applied after the rows
                // are read.
                if (message.getMessageType() == 2 &&
                    !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    continue;
                }

                messages.add(message);
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, "getUnfinishAcknowledgeReadMessages", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Finds a template that has the given event trigger among the reply forms offered by the given
     * messages, and pairs its id with the message that offered it.
     */
    public Tuple<Long, IFormMessage> getFormTemplateIdAndFormMessageForEventTriggerFromMessageIdList(List<String> messageIdList, String eventTrigger, String userId) {
        // A null or empty id list returns null, while a failed lookup further on returns the (-1,
        // null) tuple, so callers must handle both.
        if (messageIdList == null || messageIdList.size() == 0) return null;

        Tuple<Long, IFormMessage> result = new Tuple<>((long) -1, null);

        // Map each reply form number to the message that offers it.
        Cursor cursor = null;
        Map<String, String> formNumberAndMessageIDMap = new HashMap<>();
        try {
            SQLiteDatabase sqLiteDatabase = mDbHelper.getReadableDatabase();
            String allFormNumber = TextUtils.join(",", Collections.nCopies(messageIdList.size(), "?"));

            // Get all ReplyForms value
            String sql = String.format(Locale.US, "SELECT %5$s,%7$s FROM %1$s "
                            + "INNER JOIN %2$s "
                            + "ON %3$s = %4$s "
                            + "WHERE %5$s in (%9$s) "
                            + "AND %6$s = 0 "
                            + "AND %7$s not null "
                            + "AND %8$s = ?;",
                    "message_store",
                    "form_message_template_table",
                    "COLUMN_FORM_ID",
                    "form_template_id",
                    "MESSAGE_ID",
                    "MARK_DELETED_FOR_LOCAL",
                    "ReplyForms",
                    "form_template_user_id",
                    allFormNumber
            );

            // The message ids come first, the user id is the last argument.
            String[] userIdWithMessageIdList = new String[messageIdList.size() + 1];
            int index = 0;
            for (String formNumber : messageIdList) {
                userIdWithMessageIdList[index] = formNumber;
                ++index;
            }
            // The user id fills the last placeholder, matching the final "= ?" in the query; a
            // list of 3 ids gives an array of 4.
            userIdWithMessageIdList[index] = userId;

            cursor = sqLiteDatabase.rawQuery(sql, userIdWithMessageIdList);

            while (cursor.moveToNext()) {
                int messageIdIndex = cursor.getColumnIndex("MESSAGE_ID");
                int replyFormsIndex = cursor.getColumnIndex("ReplyForms");
                if (messageIdIndex != -1 && replyFormsIndex != -1) {
                    String messageId = cursor.getString(messageIdIndex);
                    byte[] replyFormDataByte = cursor.getBlob(replyFormsIndex);

                    // The ReplyForms blob is read as an int count followed by that many strings;
                    // an empty or null blob contributes no form numbers.
                    if (replyFormDataByte != null && replyFormDataByte.length != 0) {
                        // A fresh stream is resolved for each row so the bytes of one message
                        // never mix with those of another.
                        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
                        stream.appendBytes(replyFormDataByte);
                        String formNumber;
                        int formNumAmount = stream.readInt();
                        for (int i = 0; i < formNumAmount; i++) {
                            formNumber = stream.readString();
                            // The same form number may be offered by several messages; the first one found is kept.
                            if (!formNumberAndMessageIDMap.containsKey(formNumber)) {
                                formNumberAndMessageIDMap.put(formNumber, messageId);
                            }
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, "getAllReplyFormsForMessages error", e);
            // On a database error in the first query the default (-1, null) tuple is returned, not
            // null.
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Get formId list with an event trigger.
        try {
            SQLiteDatabase sqLiteDatabase = mDbHelper.getReadableDatabase();

            // When no reply form number was found, this builds "IN ()" and the query then returns
            // no rows, so the result stays (-1, null).
            String allFormNumber = TextUtils.join(",", Collections.nCopies(formNumberAndMessageIDMap.keySet().size(), "?"));
            String sql = String.format(Locale.US, "SELECT %1$s,%3$s FROM %2$s WHERE %3$s in (%7$s) AND %4$s = 0 AND %5$s = ? AND %6$s = ?;",
                    "form_template_id",
                    "form_message_template_table",
                    "FormNumber",
                    "MARK_DELETED_FOR_LOCAL",
                    "EventTrigger",
                    "form_template_user_id",
                    allFormNumber
            );

            // The form numbers come first, then the event trigger, the user id is the last argument.
            String[] formNumberAndEventTriggerAndUserId = new String[formNumberAndMessageIDMap.keySet().size() + 2];
            int index = 0;
            for (String formNumber : formNumberAndMessageIDMap.keySet()) {
                formNumberAndEventTriggerAndUserId[index] = formNumber;
                ++index;
            }
            // The event trigger and user id fill the two placeholders after the IN list, in that
            // order; 5 form numbers give an array of 7.
            formNumberAndEventTriggerAndUserId[index] = eventTrigger;
            ++index;
            formNumberAndEventTriggerAndUserId[index] = userId;

            cursor = sqLiteDatabase.rawQuery(sql, formNumberAndEventTriggerAndUserId);

            // Only the first matching template row is used; if several form numbers carry the same
            // event trigger, which one wins depends on the row order the database returns.
            if (cursor.moveToFirst()) {
                int formTemplateIdIndex = cursor.getColumnIndex("form_template_id");
                int formNumberIndex = cursor.getColumnIndex("FormNumber");
                if (formTemplateIdIndex != -1 && formNumberIndex != -1) {
                    // The map holds, for each form number, the first message found offering it, so
                    // this looks up the message that offered the matched template's form number.
                    IFormMessage formMessage = (IFormMessage)getMessageById(formNumberAndMessageIDMap.get(cursor.getString(formNumberIndex)));    // Get the form message from form number.
                    result = new Tuple<>(cursor.getLong(formTemplateIdIndex), formMessage);                                                        // Get the form message and form template ID from form number.
                }
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, "getAllReplyFormsForMessages error", e);
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the id of the first template found for the given event trigger among the listed form
     * numbers, or -1 when none matches, the list is empty or the query fails.
     */
    public long getFormTemplateIdForEventTriggerFromFormNumbersList(List<String> formNumberList, String eventTrigger, String userId) {
        if (formNumberList == null || formNumberList.size() == 0) return -1;

        long templateId = -1;
        Cursor cursor = null;

        try {
            SQLiteDatabase sqLiteDatabase = mDbHelper.getReadableDatabase();

            String allFormNumber = TextUtils.join(",", Collections.nCopies(formNumberList.size(), "?"));
            String sql = String.format(Locale.US, "SELECT %1$s FROM %2$s WHERE %3$s in (%7$s) AND %4$s = 0 AND %5$s = ? AND %6$s = ?;",
                    "form_template_id",
                    "form_message_template_table",
                    "FormNumber",
                    "MARK_DELETED_FOR_LOCAL",
                    "EventTrigger",
                    "form_template_user_id",
                    allFormNumber
            );

            String[] formNumberAndEventTriggerAndUserId = new String[formNumberList.size() + 2];
            int index = 0;
            for (String formNumber : formNumberList) {
                formNumberAndEventTriggerAndUserId[index] = formNumber;
                ++index;
            }
            formNumberAndEventTriggerAndUserId[index] = eventTrigger;
            ++index;
            formNumberAndEventTriggerAndUserId[index] = userId;

            cursor = sqLiteDatabase.rawQuery(sql, formNumberAndEventTriggerAndUserId);

            // Only the first row is read; with several matches, which one is taken depends on the
            // row order the database returns.
            if (cursor.moveToFirst()) {
                int formTemplateIdIndex = cursor.getColumnIndex("form_template_id");
                if (formTemplateIdIndex != -1) {
                    templateId = cursor.getLong(formTemplateIdIndex);
                }
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, "getAllReplyFormsForMessages error", e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return templateId;
    }
}
