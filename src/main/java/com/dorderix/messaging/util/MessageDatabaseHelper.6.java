package com.dorderix.messaging.util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.form.FormMessageData;
import com.dorderix.messaging.form.Image;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts and loads driver-scoped rows from message_store and form tables. Every query filters on
 * MARKED_DELETED = 0, so soft-deleted rows never appear in counts or lists.
 */
public class MessageDatabaseHelper {
    private static final String LOG_TAG;

    private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());

    /**
     * Returns 0 for a null or empty driverId without touching the database, and -1 when SQLite
     * throws, so callers can tell "none" from "failed".
     */
    public int getMessageBoxCount(int box, String driverId) {
        if (StringUtils.isEmpty(driverId))
            return 0;
        int amount = 0;
        String[] selectionArgs = { Integer.toString(box), driverId };
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            if (Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                // The smart-form query has a second placeholder in the subquery, so driverId must
                // be bound twice; the argument order must match the order of the ? marks.
                selectionArgs = new String[] { Integer.toString(box), driverId, driverId };
                // With smart forms on, form messages (type 2) count only if their form id is
                // non-negative and the template is not of type 2, 9 or 10 and is not automated for
                // this driver. Function types 7 and 11 are also left out.
                cursor = db.rawQuery("SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;", selectionArgs);
            } else {
                // Without smart forms, form messages (type 2) and type 4 are excluded entirely.
                cursor = db.rawQuery("SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND MESSAGE_TYPE <> 2 AND MESSAGE_TYPE <> 4;", selectionArgs);
            }
            // COUNT(*) always yields one row, so amount stays 0 only if the cursor cannot move.
            if (cursor.moveToFirst()) {
                amount = cursor.getInt(0);
            }
        } catch (SQLiteException ex) {
            Logger.get().e(LOG_TAG, "getMessageBoxCount(): Exception", ex);
            amount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return amount;
    }

    public int getInboxRepliedMessageAmount(String driverId) {
        return getBoxRepliedMessageAmount(268435457, driverId);
    }

    /**
     * Counts messages that need no reply or whose reply is finished. The result is 0 for an empty
     * driverId and -1 on a SQLite error.
     */
    public int getBoxRepliedMessageAmount(int box, String driverId) {
        if (StringUtils.isEmpty(driverId)) {
            return 0;
        }
        // The trailing space matters, because the mode-specific clause is appended directly after
        // it.
        String sql = "SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND "
                + "(MESSAGE_IS_NEED_REPLY = 0 OR (MESSAGE_IS_NEED_REPLY = 1 AND MESSAGE_IS_FINISH_REPLY = 1)) ";
        String[] selectionArgs = { Integer.toString(box), driverId };
        if (Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";
            // This is rebound to three arguments, because the appended subquery adds a placeholder
            // for the template owner.
            selectionArgs = new String[] { Integer.toString(box), driverId, driverId };
        } else {
            sql += "AND MESSAGE_TYPE <> 2 AND MESSAGE_TYPE <> 4;";
        }
        int amount = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                amount = cursor.getInt(0);
            }
        } catch (SQLiteException ex) {
            SysLog.error(268435713, LOG_TAG, "getBoxRepliedMessageAmount", ex);
            amount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return amount;
    }

    public int getInboxTextMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(268435457, 1, driverId);
    }

    public int getInboxAlertMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(268435457, 3, driverId);
    }

    public int getInboxFormMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(268435457, 2, driverId);
    }

    public int getDraftMessageAmount(String driverId) {
        return getMessageBoxCount(268435712, driverId);
    }

    public int getAutoSavedTripMessageCount(String driverId) {
        return getMessageBoxCount(268435713, driverId);
    }

    public int getSentTextMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(268435473, 1, driverId);
    }

    public int getSentFormMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(268435473, 2, driverId);
    }

    /**
     * Type-specific count. When the smart-form setting is off and type is 2, the appended
     * MESSAGE_TYPE <> 2 contradicts MESSAGE_TYPE = ?, so the form count is always 0 in that mode.
     */
    private int getBoxTypeMessageAmount(int box, int type, String driverId) {
        if (StringUtils.isEmpty(driverId)) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MESSAGE_TYPE = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? ";
        String[] selectionArgs = { Integer.toString(box), Integer.toString(type), driverId };
        if (Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
            // Unlike the box-wide counts, this clause does not exclude MESSAGE_TYPE 4, so a caller
            // can pass type 4 directly.
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";
            // There are four placeholders in this order: box, type, driverId, then driverId again
            // for the template subquery.
            selectionArgs = new String[] { Integer.toString(box), Integer.toString(type), driverId, driverId };
        } else {
            sql += "AND MESSAGE_TYPE <> 2;";
        }
        int amount = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                amount = cursor.getInt(0);
            }
        } catch (SQLiteException ex) {
            SysLog.error(268435713, LOG_TAG, "getBoxTypeMessageAmount", ex);
            amount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return amount;
    }

    public int getInboxRepliedTextMessageAmount(String driverId) {
        return getBoxTypeRepliedMessageAmount(268435457, 1, driverId);
    }

    public int getInboxRepliedAlertMessageAmount(String driverId) {
        return getBoxTypeRepliedMessageAmount(268435457, 3, driverId);
    }

    public int getInboxRepliedFormMessageAmount(String driverId) {
        return getBoxTypeRepliedMessageAmount(268435457, 2, driverId);
    }

    /**
     * This works the same as getBoxTypeMessageAmount but also requires the reply condition. For
     * type 2 with smart forms off, the result is always 0.
     */
    public int getBoxTypeRepliedMessageAmount(int box, int type, String driverId) {
        if (StringUtils.isEmpty(driverId)) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MESSAGE_TYPE = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND "
                + "(MESSAGE_IS_NEED_REPLY = 0 OR (MESSAGE_IS_NEED_REPLY = 1 AND MESSAGE_IS_FINISH_REPLY = 1)) ";
        String[] selectionArgs = { Integer.toString(box), Integer.toString(type), driverId };
        if (Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";
            selectionArgs = new String[] { Integer.toString(box), Integer.toString(type), driverId, driverId };
        } else {
            sql += "AND MESSAGE_TYPE != 2;";
        }
        int amount = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                amount = cursor.getInt(0);
            }
        } catch (SQLiteException ex) {
            SysLog.error(268435713, LOG_TAG, "getBoxTypeRepliedMessageAmount", ex);
            amount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return amount;
    }

    /**
     * Returns null, not an empty list, for an empty driverId or on a SQLite error; the caller must
     * check for null. Read means READ_TIME > 0.
     */
    public List<IMessage> getAllReadMessages(String driverId) {
        if (StringUtils.isEmpty(driverId)) {
            return null;
        }
        List<IMessage> messages = new ArrayList<IMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String sql = "SELECT * FROM message_store WHERE READ_TIME > 0 AND MARKED_DELETED = 0 AND MESSAGE_BOX = 268435457 AND DRIVER_ID = ? ";
            // Two arguments bind the outer DRIVER_ID and the subquery's form_template_user_id.
            String[] selectionArgs = { driverId, driverId };
            // Unlike the count queries, this subquery excludes only template Type 2. Function
            // types 7 and 11 are excluded only for form messages.
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND Type = 2)));";
            cursor = db.rawQuery(sql, selectionArgs);
            IMessage message;
            while (cursor.moveToNext()) {
                message = generateMessage(cursor);
                // The SQL lets forms through regardless of the setting, so form messages are
                // dropped here when smart forms are off. The setting is re-read for every row.
                if ((message.getMessageType() != 2)
                        || Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    messages.add(message);
                }
            }
        } catch (SQLiteException ex) {
            SysLog.error(268435713, LOG_TAG, "getAllReadMessages", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * This is the unread counterpart: READ_TIME = 0. It has the same null-on-empty and
     * null-on-error contract and the same form filtering as getAllReadMessages.
     */
    public List<IMessage> getAllUnreadMessages(String driverId) {
        if (StringUtils.isEmpty(driverId)) {
            return null;
        }
        List<IMessage> messages = new ArrayList<IMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String sql = "SELECT * FROM message_store WHERE READ_TIME = 0 AND MARKED_DELETED = 0 AND MESSAGE_BOX = 268435457 AND DRIVER_ID = ? ";
            String[] selectionArgs = { driverId, driverId };
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND Type = 2)));";
            cursor = db.rawQuery(sql, selectionArgs);
            IMessage message;
            while (cursor.moveToNext()) {
                message = generateMessage(cursor);
                if ((message.getMessageType() != 2)
                        || Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    messages.add(message);
                }
            }
        } catch (SQLiteException ex) {
            SysLog.error(268435713, LOG_TAG, "getAllUnreadMessages", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Sent messages have no read-time condition. It has the same null-on-empty and null-on-error
     * contract and the same form filtering as the inbox lists.
     */
    public List<IMessage> getAllSentMessages(String driverId) {
        if (StringUtils.isEmpty(driverId)) {
            return null;
        }
        List<IMessage> messages = new ArrayList<IMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String sql = "SELECT * FROM message_store WHERE MARKED_DELETED = 0 AND MESSAGE_BOX = 268435473 AND DRIVER_ID = ? ";
            String[] selectionArgs = { driverId, driverId };
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND Type = 2)));";
            cursor = db.rawQuery(sql, selectionArgs);
            IMessage message;
            while (cursor.moveToNext()) {
                message = generateMessage(cursor);
                if ((message.getMessageType() != 2)
                        || Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    messages.add(message);
                }
            }
        } catch (SQLiteException ex) {
            SysLog.error(268435713, LOG_TAG, "getAllSentMessages", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Collects every field row for the message id into a new FormMessageData. It catches any
     * Exception, not only SQLiteException, and returns null on failure. An id with no rows yields
     * an empty object, not null.
     */
    public FormMessageData getFormMessageData(String id) {
        FormMessageData data = new FormMessageData();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM form_message_data_table WHERE MESSAGE_ID = ? ;", new String[] { id });
            while (cursor.moveToNext()) {
                data.addToFieldDataList(generateFieldData(cursor));
            }
        } catch (Exception ex) {
            SysLog.error(268435713, LOG_TAG, "getFormMessageDataByMessageId", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Fills the given message in place with its field data, images and signatures. A null message
     * is ignored.
     */
    public void getFormMessageData(IFormMessage message) {
        if (message == null) {
            return;
        }
        List<IFormFieldData> fieldDatas = new ArrayList<IFormFieldData>();
        List<IImage> signs = new ArrayList<IImage>();
        List<IImage> images = new ArrayList<IImage>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM form_message_data_table WHERE MESSAGE_ID = ? ;", new String[] { message.getMessageId() });
            while (cursor.moveToNext()) {
                fieldDatas.add(generateFieldData(cursor));
            }
            // The first cursor is closed before it is reassigned. Otherwise only the second cursor
            // would be closed in finally and the first would leak.
            if (cursor != null) {
                cursor.close();
            }
            cursor = db.rawQuery("SELECT * FROM form_attachment_table WHERE form_attachment_message_id = ? ;", new String[] { message.getMessageId() });
            Image image;
            while (cursor.moveToNext()) {
                image = generateImage(cursor);
                // attachment type 1 is a signature
                if (image.getAttachmentType() == 1) {
                    signs.add(image);
                } else {
                    images.add(image);
                }
            }

            // The lists are attached only after both queries succeed. On a SQLite error the
            // message keeps its previous lists and nothing is rethrown.
            message.getFormMessageData().setFieldDataList(fieldDatas);
            message.setImageList(images);
            message.setSignatureList(signs);
        } catch (SQLiteException ex) {
            SysLog.error(268435713, LOG_TAG, "getFormMessageData", ex);
        } finally {
            // This closes the attachment cursor, or the field cursor if the failure happened
            // before the reassignment.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
