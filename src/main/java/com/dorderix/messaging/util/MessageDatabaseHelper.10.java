package com.dorderix.messaging.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.form.FormTemplate;
import com.dorderix.messaging.form.Image;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageDatabaseHelper
{
    private static final String LOG_TAG;

    /**
     * All queries in this class go through this one open helper, taking a readable database for
     * lookups and a writable one for inserts and updates.
     */
    private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());

    private boolean isAttachmentExist(String messageId, String fieldName, String attName)
    {
        Cursor cursor = null;
        // A single COUNT(*) row is returned, and any count above zero means the attachment is
        // already stored.
        final String sql = "SELECT COUNT(*) FROM form_attachment_table WHERE " +
                "form_attachment_message_id = ? AND form_attachment_field_name = ? " +
                "AND (form_attachment_local_name = ? OR form_attachment_image_name = ?) ;";

        try
        {
            SQLiteDatabase db;
            db = mDbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[] {messageId, fieldName,
                    StringUtils.notNullStr(attName), StringUtils.notNullStr(attName)});
            if (cursor.moveToFirst())
            {
                int count = cursor.getInt(0);
                if (count > 0)
                {
                    return true;
                }
            }
        }
        catch (SQLiteException e)
        {
            SysLog.error(268435713, LOG_TAG, ".isStopMessageReplied", e);
        }
        finally
        {
            // The cursor is closed on every path, including after a logged SQLiteException, so no
            // cursor is left open.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return false;
    }

    private boolean saveAttachment(final SQLiteDatabase db,
                                   final IImage image,
                                   final String squenceUid)
    {
        ContentValues values = buildImageContentValues(image, squenceUid);
        // Attachments are identified by local file name when one exists, otherwise by the server
        // file name. The existence query matches either column, so both kinds of saved row are
        // found.
        String nameToCheck = StringUtils.isEmpty(image.getLocalFileName()) ?
                image.getFileName() : image.getLocalFileName();
        long retVal;
        // The existence check decides between insert and update, so a message ID, field name and
        // file name combination is kept to a single row.
        if (!isAttachmentExist(squenceUid, image.getFieldName(), nameToCheck))
        {
            retVal = db.insert("form_attachment_table", null, values);
        }
        else
        {
            retVal = db.update("form_attachment_table", values,
                    "form_attachment_message_id = ?" + " AND "
                            + "form_attachment_field_name = ?" + " AND "
                            + "(form_attachment_local_name = ? OR form_attachment_image_name = ?)",
                    new String[] {squenceUid, image.getFieldName(),
                            image.getLocalFileName(), image.getFileName()});
        }
        // insert returns -1 on failure, while update returns a row count. Any update result,
        // including 0 rows matched, is therefore reported as success.
        return retVal != -1;
    }

    /**
     * No SQLiteException is caught here, so a database error reaches the caller. The cursor is
     * still closed in the finally block.
     */
    private boolean deleteAttachment(final SQLiteDatabase db, final String squenceUid)
    {
        Cursor c = null;
        int rowsAffected = 0;
        List<Image> images = new ArrayList<>();
        try
        {
            final String table = "form_attachment_table";
            final String selection  = "form_attachment_message_id = ?";
            final String[] selectionArgs = new String[] {squenceUid};
            final String SQL = "SELECT * FROM " + table + " WHERE " + selection + " ;";

            // The rows are read before they are deleted, because the local file names are needed
            // afterwards to remove the image files. Once the rows are gone, those names can no
            // longer be looked up.
            c = db.rawQuery(SQL, selectionArgs);
            while (c.moveToNext())
            {
                images.add(generateImage(c));
            }

            // When the message has no attachment rows, nothing is deleted and the method returns
            // true because rowsAffected stays 0.
            if (!images.isEmpty())
            {
                rowsAffected = db.delete(table, selection, selectionArgs);
                if (rowsAffected != -1)
                {
                    for (Image image : images)
                    {
                        // Only attachments that have a local copy own a file on the device. Rows
                        // with just a server file name have nothing to remove.
                        if (!StringUtils.isEmpty(image.getLocalFileName()))
                        {
                            MessageUtils.deleteImageFile(image.getLocalFileName());
                        }
                    }
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return rowsAffected != -1;
    }

    private DTDateTime getLastSyncTime(String attrName, String driverId)
    {
        // Without both keys there is no row to look up, so null is returned without touching the
        // database.
        if (StringUtils.isEmpty(attrName) || StringUtils.isEmpty(driverId))
        {
            return null;
        }
        DTDateTime lastSyncDate = null;
        String data = getAttrData(attrName, driverId);
        if (!StringUtils.isEmpty(data))
        {
            // The sync time is stored as a decimal string of DTDateTime.getTime(). Text that does
            // not parse falls back to 0. For example, "1500" becomes new DTDateTime(1500L).
            lastSyncDate = new DTDateTime(StringUtils.toLong(data, 0L));
        }
        return lastSyncDate;
    }

    private boolean isLastSyncTime(String attrName, String driverId)
    {
        // Missing keys are reported as "no stored sync time" rather than querying with empty
        // values.
        if (StringUtils.isEmpty(attrName) || StringUtils.isEmpty(driverId))
        {
            return false;
        }
        return isAttrDataExist(attrName, driverId);
    }

    private boolean updateLastSyncTime(String attrName, String driverId, DTDateTime syncDate)
    {
        // A null date is rejected here so that no empty or invalid value is ever written to the
        // attribute store.
        if (StringUtils.isEmpty(attrName) || StringUtils.isEmpty(driverId) || syncDate == null)
        {
            return false;
        }

        // This writes the same decimal string format that getLastSyncTime reads back, for example
        // a getTime() of 1500 is stored as "1500".
        String data = String.valueOf(syncDate.getTime());
        return updateAttrData(attrName, driverId, data);
    }

    /**
     * Gets the attribute data associated with the specified attribute name and driver identifier.
     * @param name A reference to the string representation of the attribute name.
     * @param driverId A reference to the driver identification.
     * @return The attribute data associated with the specified attribute name and driver identifier
     * if the query succeeded; otherwise, null.
     */
    private String getAttrData(String name, String driverId)
    {
        SQLiteDatabase sqDb;
        Cursor c = null;
        String retVal = null;
        String sql = "SELECT ATTR_DATA FROM message_attr_store WHERE NAME = ? AND DRIVER_ID = ? ;";

        try
        {
            sqDb = mDbHelper.getReadableDatabase();
            c = sqDb.rawQuery(sql, new String[] {name, driverId});
            if (c.moveToFirst())
            {
                // If the column lookup fails, the method returns null, the same result as when no
                // row exists.
                int colPos = c.getColumnIndex("ATTR_DATA");
                if (colPos != -1)
                {
                    retVal = c.getString(colPos);
                }
            }
        }
        catch (SQLiteException e)
        {
            SysLog.error(268435713, LOG_TAG, ".getAttrData ", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Determines whether the specified attribute name matches the driver identifier that exists in
     * the database.
     * @param name A reference to the string representation of the attribute name.
     * @param driverId A reference to the driver identification.
     * @return true if the specified attribute name matches the driver identifier that exists in
     * the database; otherwise, false.
     */
    private boolean isAttrDataExist(String name, String driverId)
    {
        SQLiteDatabase sqDb;
        Cursor c = null;
        boolean retVal = false;
        String sql = "SELECT COUNT(*) FROM message_attr_store WHERE NAME = ? AND DRIVER_ID = ? ;";

        try
        {
            sqDb = mDbHelper.getReadableDatabase();
            c = sqDb.rawQuery(sql, new String[] {name, driverId});
            if (c.moveToFirst())
            {
                // Any nonzero count means the pair exists. Query errors are logged and reported as
                // false, which makes updateAttrData attempt an insert.
                int count = c.getInt(0);
                if (count != 0)
                {
                    retVal = true;
                }
            }
        }
        catch (SQLiteException e)
        {
            SysLog.error(268435713, LOG_TAG, ".isAttrDataExist ", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return retVal;
    }

    /**
     * Updates the attribute data associated with the specified attribute name and driver
     * identifier.
     * @param name A reference to the string representation of the attribute name.
     * @param driverId A reference to the driver identification.
     * @param attrData A reference to the string representation of the attribute data to be stored.
     * @return true if the attribute data table associated with the specified attribute name and
     * driver identifier is updated; otherwise, false.
     */
    private boolean updateAttrData(String name, String driverId, String attrData)
    {
        boolean retVal = false;
        long retVal2;
        SQLiteDatabase sqDb;
        ContentValues values = new ContentValues();

        try
        {
            // Rows are keyed by the NAME and DRIVER_ID pair. The existence check picks insert for
            // a new pair and update for a known one, so each pair keeps one row.
            if (!isAttrDataExist(name, driverId))
            {
                sqDb = mDbHelper.getWritableDatabase();
                values.put("DRIVER_ID", driverId);
                values.put("NAME", name);
                values.put("ATTR_DATA", attrData);

                retVal2 = sqDb.insert("message_attr_store", null, values);
            }
            else
            {
                sqDb = mDbHelper.getWritableDatabase();
                // Only ATTR_DATA changes on update; the key columns already match the WHERE
                // clause.
                values.put("ATTR_DATA", attrData);
                retVal2 =
                        sqDb.update("message_attr_store", values,
                                "NAME" + " = ? AND "
                                        + "DRIVER_ID" + " = ?",
                                new String[] {name, driverId});
            }
            // insert signals failure with -1. An update that matched no rows still counts as
            // success.
            if (retVal2 != -1)
            {
                retVal = true;
            }
        }
        catch (SQLiteException e)
        {
            SysLog.error(268435713, LOG_TAG, ".updateAttrData ", e);
        }

        return retVal;
    }

    private IFormTemplate generateFormTemplate(Cursor c)
    {
        IFormTemplate templ = new FormTemplate();

        int ftIDPos = c.getColumnIndex("form_template_id");
        if (ftIDPos == -1)
        {
            return null;
        }
        templ.setFormTemplateId(c.getLong(ftIDPos));

        int compIDPos = c.getColumnIndex("CompanyIdentity");
        if (compIDPos <= -1)
        {
            return null;
        }
        templ.setCompanyIdentity(c.getString(compIDPos));

        int orgIDPos = c.getColumnIndex("OrganizationSid");
        if (orgIDPos <= -1)
        {
            return null;
        }
        templ.setOrganizationSid(c.getLong(orgIDPos));

        int formCatPos = c.getColumnIndex("CategorySid");
        if (formCatPos <= -1)
        {
            return null;
        }
        templ.setCategorySid(c.getLong(formCatPos));

        int replyFormsPos = c.getColumnIndex("ReplyForms");
        if (replyFormsPos <= -1)
        {
            return null;
        }
        byte[] replyForms = c.getBlob(replyFormsPos);
        if (replyForms != null && replyForms.length != 0)
        {
            // The ReplyForms blob holds an int count followed by that many strings, read back in
            // the same order. For example, a count of 2 followed by "A" and "B" yields ["A", "B"].
            // A null or empty blob skips parsing, so the template's reply forms stay unset.
            ITransactionStream stream = Container.getInstance()
                    .resolve(ITransactionStream.class, true);
            stream.appendBytes(replyForms);
            int replyFormCount = stream.readInt();
            List<String> replyFormIDs = new ArrayList<>();
            for (int i = 0; i < replyFormCount; i++)
            {
                replyFormIDs.add( stream.readString());
            }
            templ.setReplyForms(replyFormIDs);
        }

        int markForDelPos = c.getColumnIndex("MarkForDelete");
        if (markForDelPos <= -1)
        {
            return null;
        }
        templ.setMarkForDelete(c.getInt(markForDelPos));

        int modifiedByPos = c.getColumnIndex("ModifiedBy");
        if (modifiedByPos <= -1)
        {
            return null;
        }
        templ.setModifiedBy(c.getLong(modifiedByPos));

        int modifiedDatePos = c.getColumnIndex("ModifiedDate");
        if (modifiedDatePos <= -1)
        {
            return null;
        }
        long time = c.getLong(modifiedDatePos);
        // A stored ModifiedDate of 0 means "no date" and becomes null.
        // buildFormCategoryContentValues writes 0 for a null date, following the same convention.
        if (time != 0 )
        {
            templ.setModifiedDate(new DTDateTime(time));
        }
        else
        {
            templ.setModifiedDate(null);
        }

        int bodyPos = c.getColumnIndex("Body");
        if (bodyPos <= -1)
        {
            return null;
        }
        templ.setTemplateBody(c.getBlob(bodyPos));

        int formNumberPos = c.getColumnIndex("FormNumber");
        if (formNumberPos <= -1)
        {
            return null;
        }
        templ.setFormNumber(c.getString(formNumberPos));

        int titlePos = c.getColumnIndex("Title");
        if (titlePos <= -1)
            return null;
        templ.setFormTitle(c.getString(titlePos));

        int priorityPos = c.getColumnIndex("Priority");
        if (priorityPos <= -1)
        {
            return null;
        }
        templ.setFormPriority(c.getInt(priorityPos));

        int isTestingPos = c.getColumnIndex("IsTesting");
        if (isTestingPos <= -1)
        {
            return null;
        }
        templ.setIsTesting(c.getInt(isTestingPos));

        int versionPos = c.getColumnIndex("Version");
        if (versionPos <= -1)
        {
            return null;
        }
        templ.setFormVersion(c.getString(versionPos));

        int descPos = c.getColumnIndex("Description");
        if (descPos <= -1)
        {
            return null;
        }
        templ.setDescription(c.getString(descPos));

        int dirPos = c.getColumnIndex("Direction");
        if (dirPos <= -1)
        {
            return null;
        }
        templ.setDirection(c.getString(dirPos));

        int statusPos = c.getColumnIndex("Status");
        if (statusPos <= -1)
        {
            return null;
        }
        templ.setStatus(c.getString(statusPos));

        int nIsArchivablePos = c.getColumnIndex("IsArchivable");
        if (nIsArchivablePos <= -1)
        {
            return null;
        }
        templ.setIsArchivable(c.getInt(nIsArchivablePos));

        int nTypePos = c.getColumnIndex("Type");
        if (nTypePos <= -1)
        {
            return null;
        }
        templ.setTemplateType(c.getInt(nTypePos));

        int nIsAutomatedPos = c.getColumnIndex("IsAutomated");
        if (nIsAutomatedPos <= -1)
        {
            return null;
        }
        templ.setIsAutomatedForm(c.getInt(nIsAutomatedPos));

        int nSubjectDisplayFieldPos = c.getColumnIndex("SubjectDisplayField");
        if (nSubjectDisplayFieldPos <= -1)
        {
            return null;
        }
        templ.setSubjectDisplayField(c.getString(nSubjectDisplayFieldPos));

        int nMessageEventTriggerPos = c.getColumnIndex("EventTrigger");
        if (nMessageEventTriggerPos <= -1)
        {
            return null;
        }
        templ.setMessageEventTrigger(c.getString(nMessageEventTriggerPos));

        int checkSumPos = c.getColumnIndex("CHECK_SUM");
        if (checkSumPos <= -1)
        {
            return null;
        }
        templ.setCheckSum(c.getInt(checkSumPos));

        int markDeletedForLocalPos = c.getColumnIndex("MARK_DELETED_FOR_LOCAL");
        if (markDeletedForLocalPos <= -1)
        {
            return null;
        }
        templ.setMarkDeletedForLocal(c.getInt(markDeletedForLocalPos));

        int ScheduledStopTypePos = c.getColumnIndex("ScheduledStopType");
        if (ScheduledStopTypePos <= -1)
        {
            return null;
        }
        templ.setScheduledStopType(c.getString(ScheduledStopTypePos));

        return templ;
    }

    private IFormTemplate generateFormTemplateForPart(Cursor c)
    {
        // This is the lenient counterpart of generateFormTemplate for cursors built from a partial
        // projection. Missing columns are skipped and keep the FormTemplate defaults, so the
        // result is never null.
        IFormTemplate templ = new FormTemplate();

        int ftIDPos = c.getColumnIndex("form_template_id");
        if (ftIDPos != -1)
        {
            templ.setFormTemplateId(c.getLong(ftIDPos));
        }

        int compIDPos = c.getColumnIndex("CompanyIdentity");
        if (compIDPos != -1)
        {
            templ.setCompanyIdentity(c.getString(compIDPos));
        }

        int orgIDPos = c.getColumnIndex("OrganizationSid");
        if (orgIDPos != -1)
        {
            templ.setOrganizationSid(c.getLong(orgIDPos));
        }

        int formCatPos = c.getColumnIndex("CategorySid");
        if (formCatPos != -1)
        {
            templ.setCategorySid(c.getLong(formCatPos));
        }

        int replyFormsPos = c.getColumnIndex("ReplyForms");
        if (replyFormsPos != -1)
        {
            byte[] replyForms = c.getBlob(replyFormsPos);
            if (replyForms != null && replyForms.length != 0)
            {
                // This is the same ReplyForms layout as in generateFormTemplate: an int count,
                // then that many strings.
                ITransactionStream stream = Container.getInstance()
                        .resolve(ITransactionStream.class, true);
                stream.appendBytes(replyForms);
                int replyFormCount = stream.readInt();
                List<String> replyFormIDs = new ArrayList<String>();
                for (int i = 0; i < replyFormCount; i++)
                {
                    replyFormIDs.add(stream.readString());
                }
                templ.setReplyForms(replyFormIDs);
            }
        }

        int markForDelPos = c.getColumnIndex("MarkForDelete");
        if (markForDelPos != -1)
        {
            templ.setMarkForDelete(c.getInt(markForDelPos));
        }

        int modifiedByPos = c.getColumnIndex("ModifiedBy");
        if (modifiedByPos != -1)
        {
            templ.setModifiedBy(c.getLong(modifiedByPos));
        }

        int modifiedDatePos = c.getColumnIndex("ModifiedDate");
        if (modifiedDatePos != -1)
        {
            long time = c.getLong(modifiedDatePos);
            if (time != 0)
            {
                templ.setModifiedDate(new DTDateTime(time));
            }
            else
            {
                templ.setModifiedDate(null);
            }
        }

        int bodyPos = c.getColumnIndex("Body");
        if (bodyPos != -1)
        {
            templ.setTemplateBody(c.getBlob(bodyPos));
        }

        int formNumberPos = c.getColumnIndex("FormNumber");
        if (formNumberPos != -1)
        {
            templ.setFormNumber(c.getString(formNumberPos));
        }

        int titlePos = c.getColumnIndex("Title");
        if (titlePos != -1)
        {
            templ.setFormTitle(c.getString(titlePos));
        }

        int priorityPos = c.getColumnIndex("Priority");
        if (priorityPos != -1)
        {
            templ.setFormPriority(c.getInt(priorityPos));
        }

        int isTestingPos = c.getColumnIndex("IsTesting");
        if (isTestingPos != -1)
        {
            templ.setIsTesting(c.getInt(isTestingPos));
        }

        int versionPos = c.getColumnIndex("Version");
        if (versionPos != -1)
        {
            templ.setFormVersion(c.getString(versionPos));
        }

        int descPos = c.getColumnIndex("Description");
        if (descPos != -1)
        {
            templ.setDescription(c.getString(descPos));
        }

        int dirPos = c.getColumnIndex("Direction");
        if (dirPos != -1)
        {
            templ.setDirection(c.getString(dirPos));
        }

        int statusPos = c.getColumnIndex("Status");
        if (statusPos != -1)
        {
            templ.setStatus(c.getString(statusPos));
        }

        int nIsArchivablePos = c.getColumnIndex("IsArchivable");
        if (nIsArchivablePos != -1)
        {
            templ.setIsArchivable(c.getInt(nIsArchivablePos));
        }

        int nTypePos = c.getColumnIndex("Type");
        if (nTypePos != -1)
        {
            templ.setTemplateType(c.getInt(nTypePos));
        }

        int nIsAutomatedPos = c.getColumnIndex("IsAutomated");
        if (nIsAutomatedPos != -1)
        {
            templ.setIsAutomatedForm(c.getInt(nIsAutomatedPos));
        }

        int nSubjectDisplayFieldPos = c.getColumnIndex("SubjectDisplayField");
        if (nSubjectDisplayFieldPos != -1)
        {
            templ.setSubjectDisplayField(c.getString(nSubjectDisplayFieldPos));
        }

        int nMessageEventTriggerPos = c.getColumnIndex("EventTrigger");
        if (nMessageEventTriggerPos != -1)
        {
            templ.setMessageEventTrigger(c.getString(nMessageEventTriggerPos));
        }

        int checkSumPos = c.getColumnIndex("CHECK_SUM");
        if (checkSumPos != -1)
        {
            templ.setCheckSum(c.getInt(checkSumPos));
        }

        int markDeletedForLocalPos = c.getColumnIndex("MARK_DELETED_FOR_LOCAL");
        if (markDeletedForLocalPos != -1)
        {
            templ.setMarkDeletedForLocal(c.getInt(markDeletedForLocalPos));
        }

        int ScheduledStopTypePos = c.getColumnIndex("ScheduledStopType");
        if (ScheduledStopTypePos != -1)
        {
            templ.setScheduledStopType(c.getString(ScheduledStopTypePos));
        }

        return templ;
    }

    private ContentValues buildImageContentValues(final IImage image,
                                                  final String messageID)
    {
        ContentValues values = new ContentValues();

        // A null image yields empty values rather than a partly filled row.
        if (image == null)
        {
            return values;
        }

        values.put("form_attachment_local_name", image.getLocalFileName());
        values.put("form_attachment_message_id", messageID);
        values.put("form_attachment_field_name", image.getFieldName());
        values.put("form_attachment_image_name", image.getFileName());
        values.put("form_attachment_type", image.getAttachmentType());
        values.put("form_check_sum", image.getCheckSum());
        values.put("form_attachment_image_type", image.getImageType());

        return values;
    }

    private Image generateImage(Cursor c)
    {
        Image img = new Image();

        // Each field is set only when its column is in the cursor, so callers may query a subset
        // of the attachment columns.
        int imgLocalName = c.getColumnIndex("form_attachment_local_name");
        if (imgLocalName != -1)
        {
            img.setLocalFileName(c.getString(imgLocalName));
        }

        int imgMessagID = c.getColumnIndex("form_attachment_message_id");
        if (imgMessagID != -1)
        {
            img.setMessageId(c.getString(imgMessagID));
        }

        int imgFldName = c.getColumnIndex("form_attachment_field_name");
        if (imgFldName != -1)
        {
            img.setFieldName(c.getString(imgFldName));
        }

        int imgName = c.getColumnIndex("form_attachment_image_name");
        if (imgName != -1)
        {
            img.setFileName(c.getString(imgName));
        }

        int attachmentType = c.getColumnIndex("form_attachment_type");
        if (attachmentType != -1)
        {
            img.setAttachmentType(c.getInt(attachmentType));
        }

        int checkSum = c.getColumnIndex("form_check_sum");
        if (checkSum != -1)
        {
            img.setCheckSum(c.getString(checkSum));
        }

        int imageType = c.getColumnIndex("form_attachment_image_type");
        if (imageType != -1)
        {
            img.setImageType(c.getInt(imageType));
        }

        return img;
    }

    private ContentValues buildFormCategoryContentValues(IFormTemplateCategory formCategory, final String driverId)
    {
        ContentValues values = new ContentValues();

        // A null category yields empty values rather than a partly filled row.
        if (formCategory == null)
        {
            return values;
        }

        values.put("form_category_sid", formCategory.getSid());
        values.put("form_driver_id", driverId);
        values.put("form_category_id", formCategory.getCategoryID());
        values.put("form_category_name", formCategory.getCategoryName());
        values.put("form_category_mark_for_deleted", formCategory.isMarkForDelete());
        values.put("form_category_modified_by", formCategory.getModifiedBy());

        // A null modified date is stored as 0 so the column always holds a number. Readers treat 0
        // as "no date".
        if (formCategory.getModifiedDate() == null)
        {
            values.put("form_category_modified_date", 0);
        }
        else
        {
            values.put("form_category_modified_date", formCategory.getModifiedDate().getTime());
        }

        return values;
    }
}
