package com.dorderix.messaging.util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads form templates, form categories and schedule stops from the shared record store, always
 * scoped to one driver id. Every query method closes its cursor in finally, but never closes the
 * database, because the SQLiteOpenHelper owns it.
 */
public class MessageDatabaseHelper {

    private static final String LOG_TAG = MessageDatabaseHelper.class.getSimpleName();

    private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());

    /**
     * Returns the stored Body blob of one template version. It returns null when no row matches,
     * when the Body column is absent, or when the query fails.
     */
    public byte[] getFormTemplateBody(long formTemplateId, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        byte[] constBody = null;
        try {
            db = mDbHelper.getReadableDatabase();
            String sql = "SELECT Body FROM form_message_template_table WHERE form_template_id = ? AND form_template_user_id = ? ;";
            String[] selectionArgs = new String[] {
               String.valueOf(formTemplateId),
               driverId };
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                // getColumnIndex gives -1 for an unknown column, so a missing column leaves the
                // result null and does not throw.
                int columnIndex = cursor.getColumnIndex("Body");
                if (columnIndex != -1) {
                    constBody = cursor.getBlob(columnIndex);
                }
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".getFormTemplateBody ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return constBody;
    }

    public IFormTemplate getManualFormTemplateHeaderInfoByFormNumber(String formNumber, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        IFormTemplate formTemplate = null;
        try {
            db = mDbHelper.getReadableDatabase();
            String sql = "SELECT form_template_id, form_template_user_id, CompanyIdentity, "
                    + "OrganizationSid, CategorySid, ReplyForms, "
                    + "MarkForDelete, ModifiedBy, ModifiedDate, "
                    + "FormNumber, Title, Priority, "
                    + "IsTesting, Description, Direction, "
                    + "Status, IsArchivable, Type, "
                    + "IsAutomated, SubjectDisplayField, "
                    + "EventTrigger, MARK_DELETED_FOR_LOCAL, CHECK_SUM, "
                    + "Version, ScheduledStopType FROM form_message_template_table"
                    + " WHERE FormNumber = ? AND form_template_user_id = ? AND Direction = 'Inbound' AND "
                    + "MARK_DELETED_FOR_LOCAL = 0 AND MarkForDelete = 0 AND "
                    + "Status = 'Active' ORDER BY FormNumber, Version DESC LIMIT 0,1;";

            String[] selectionArgs = new String[] {
               formNumber,
               driverId };
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                formTemplate = generateFormTemplateForPart(cursor);
                // Only forms a driver can pick by hand are returned. A found row that is automated
                // or not normally visible gives null, the same as no row.
                if(formTemplate.isNormalVisibleForm() && !formTemplate.isAutomatedForm()){
                    return formTemplate;
                }

                return null;
            }

        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".getManualFormTemplateHeaderInfoByFormNumber ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }


    /**
     * Returns the header of the newest non-deleted inbound version of the form, whatever its
     * status. It returns null when nothing matches or the query fails.
     */
    public IFormTemplate getFormTemplateHeaderInfoByFormNumber(String formNumber, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        IFormTemplate formTemplate = null;
        try {
            db = mDbHelper.getReadableDatabase();
            String sql = "SELECT form_template_id, form_template_user_id, CompanyIdentity, "
                    + "OrganizationSid, CategorySid, ReplyForms, "
                    + "MarkForDelete, ModifiedBy, ModifiedDate, "
                    + "FormNumber, Title, Priority, "
                    + "IsTesting, Description, Direction, "
                    + "Status, IsArchivable, Type, "
                    + "IsAutomated, SubjectDisplayField, "
                    + "EventTrigger, MARK_DELETED_FOR_LOCAL, CHECK_SUM,"
                    + "MAX(Version) AS Version, ScheduledStopType FROM form_message_template_table"
                    + " WHERE FormNumber = ? AND form_template_user_id = ? AND Direction = 'Inbound' AND "
                    + "MARK_DELETED_FOR_LOCAL = 0 AND MarkForDelete = 0 GROUP BY FormNumber";

            String[] selectionArgs = new String[] {
               formNumber,
               driverId };
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                formTemplate = generateFormTemplateForPart(cursor);
                return formTemplate;
            }

        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".getFormTemplateHeaderInfoByFormNumber ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public List<IFormTemplate> getFormTemplatesByEventTrigger(String eventTrigger, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<IFormTemplate> arrayListFormTemplate = new ArrayList<IFormTemplate>();
        try {
            db = mDbHelper.getReadableDatabase();

            String sql = "SELECT form_template_id, form_template_user_id, CompanyIdentity, "
                + "OrganizationSid, CategorySid, ReplyForms, "
                + "MarkForDelete, ModifiedBy, ModifiedDate, "
                + "FormNumber, Title, Priority, "
                + "IsTesting, Description, Direction, "
                + "Status, IsArchivable, Type, "
                + "IsAutomated, SubjectDisplayField, "
                + "EventTrigger, MARK_DELETED_FOR_LOCAL, CHECK_SUM,"
                + "MAX(Version) AS Version, ScheduledStopType, Body FROM form_message_template_table"
                + " WHERE EventTrigger = ? AND form_template_user_id = ? AND "
                + "MARK_DELETED_FOR_LOCAL = 0 AND MarkForDelete = 0 GROUP BY FormNumber ORDER BY ModifiedDate DESC";

            String[] selectionArgs = new String[] {
               eventTrigger,
               driverId,
            };

            cursor = db.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
            	IFormTemplate formTemplate = generateFormTemplateForPart(cursor);
                arrayListFormTemplate.add(formTemplate);
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getFormTemplatesByEventTrigger(): SQLiteException", e);
            // Unlike the other list queries, a query failure returns null after logging, while no
            // matches give an empty list. Callers must tell the two apart.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return arrayListFormTemplate;
    }
    
    /**
     * Like the header lookup, but without the Inbound restriction, and the returned template also
     * carries its Body.
     */
    public IFormTemplate getFormTemplateByFormNumber(String formNumber, String driverId) {
       SQLiteDatabase db = null;
       Cursor cursor = null;

       IFormTemplate formTemplate = null;
       try {
           db = mDbHelper.getReadableDatabase();

           String sql = "SELECT form_template_id, form_template_user_id, CompanyIdentity, "
             + "OrganizationSid, CategorySid, ReplyForms, "
             + "MarkForDelete, ModifiedBy, ModifiedDate, "
             + "FormNumber, Title, Priority, "
             + "IsTesting, Description, Direction, "
             + "Status, IsArchivable, Type, "
             + "IsAutomated, SubjectDisplayField, "
             + "EventTrigger, MARK_DELETED_FOR_LOCAL, CHECK_SUM,"
             + "MAX(Version) AS Version, ScheduledStopType, Body"
             + " FROM form_message_template_table"
             + " WHERE FormNumber = ? AND form_template_user_id = ? AND "
             + "MARK_DELETED_FOR_LOCAL = 0 AND MarkForDelete = 0 GROUP BY FormNumber";

           String[] selectionArgs = new String[] { formNumber, driverId, };

           cursor = db.rawQuery(sql, selectionArgs);
           // The cursor null check is kept here only; the other methods assume rawQuery never
           // returns null.
           if (cursor != null && cursor.moveToFirst()) {
               formTemplate = generateFormTemplateForPart(cursor);
               return formTemplate;
           }
       }
       catch (SQLiteException e) {
           Logger.get().e(LOG_TAG, "getFormTemplateByFormNumber(): SQLiteException", e);
       }
       finally {
           if (cursor != null) {
               cursor.close();
           }
       }
       return null;
    }

    public List<IFormTemplate> getAllManualInboundFromMessageTemplate(String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<IFormTemplate> arrayListManualFormTemplate = new ArrayList<IFormTemplate>();
        try {
            db = mDbHelper.getReadableDatabase();

            String sql = "SELECT form_template_id,"
                    + "CategorySid,"
                    + "MarkForDelete,"
                    + "FormNumber,"
                    + "Title,"
                    + "Type,"
                    + "ScheduledStopType,"
                    + "IsAutomated,"
                    + "MAX(Version)"
                    + " FROM form_message_template_table"
                    + " WHERE form_template_user_id = ? AND Direction = 'Inbound' AND "
                    + "MARK_DELETED_FOR_LOCAL = 0 AND MarkForDelete = 0 AND "
                    + "Status = 'Active' GROUP BY FormNumber ORDER BY "
                    + "CategorySid ASC, FormNumber ASC;";

            String[] selectionArgs = new String[] {driverId};

            cursor = db.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                IFormTemplate formTemplate = generateFormTemplateForPart(cursor);

                // Automated and hidden forms are filtered in Java after the query. A FormNumber
                // whose newest active version is automated therefore drops out entirely, with no
                // older version shown in its place.
                if(formTemplate.isNormalVisibleForm() && !formTemplate.isAutomatedForm()){
                    arrayListManualFormTemplate.add(formTemplate);
                }
            }
            return arrayListManualFormTemplate;
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".getAllFromMessageTemplate ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Counts every row for the id and driver, including rows marked deleted. A query error reads
     * as "does not exist".
     */
    public boolean isFormTemplateExist(long formTemplateId, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            String sql = "SELECT COUNT(*) FROM form_message_template_table WHERE form_template_id = ? AND form_template_user_id = ? ;";

            String[] selectionArgs = new String[] {
               String.valueOf(formTemplateId),
               driverId };
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".isFormTemplateExist ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Unlike the overload that takes an id, this one counts only inbound rows that are not
     * deleted, of any status or version.
     */
    public boolean isFormTemplateExist(String formNumber, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            String sql = "SELECT COUNT(*) FROM form_message_template_table WHERE FormNumber = ? AND form_template_user_id = ? AND "
                    + "Direction = 'Inbound' AND "
                    + "MARK_DELETED_FOR_LOCAL = 0 AND MarkForDelete = 0;";

            String[] selectionArgs = new String[] {
               formNumber,
               driverId };
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".isFormTemplateExist ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    // Form Category
    public IFormTemplateCategory getFormCategory(long formCategoryId, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            String sql = "SELECT * FROM form_category_table WHERE form_category_sid = ? AND form_driver_id = ? ;";

            String[] selectionArgs = new String[] {
               String.valueOf(formCategoryId),
               driverId };
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                return generateFormCategory(cursor);
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".getFromCategory ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public List<IFormTemplateCategory> getAllFromCategory(String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<IFormTemplateCategory> arrayListFormTemplateCategory = new ArrayList<IFormTemplateCategory>();
        try {
            db = mDbHelper.getReadableDatabase();

            // Categories marked deleted are left out. Sorting by sid matches the CategorySid order
            // used for the manual form list.
            String sql = "SELECT form_category_sid,form_category_name,form_category_mark_for_deleted FROM "
                + "form_category_table WHERE form_category_mark_for_deleted = 0 AND form_driver_id = ? ORDER BY form_category_sid ASC;";

            String[] selectionArgs = new String[] {driverId};
            cursor = db.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext()) {
                IFormTemplateCategory formCategory = generateFormCategoryForPart(cursor);
                arrayListFormTemplateCategory.add(formCategory);
            }
            return arrayListFormTemplateCategory;
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".getAllFromCategory ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Deleted categories still count as existing here, since there is no
     * form_category_mark_for_deleted filter.
     */
    public boolean isFormCategoryExist(long formCategoryId, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDbHelper.getReadableDatabase();
            String sql = "SELECT COUNT(*) FROM form_category_table WHERE form_category_sid = ? AND form_driver_id = ? ;";

            String[] selectionArgs = new String[] {
               String.valueOf(formCategoryId),
               driverId };
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".isFormCategoryExist ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    //schedule stop
    public IScheduleStop getScheduleStopByMessageId(String messageId) {
		// This is null unless the message exists and is itself a schedule stop. For a stop, its
		// status and form data are loaded onto the same object before it is returned.
		IScheduleStop scheduleStop = null;
		
		IMessage message = getMessageById(messageId);
		if(message instanceof IScheduleStop)
		{
			scheduleStop = (IScheduleStop)message;
			getStopStatus(scheduleStop);
			getFormMessageData(scheduleStop);
		}

        return scheduleStop;
    }
    
    public List<IScheduleStop> getAllScheduleStopList(String driverId){
    	List<IScheduleStop> scheduleStopList = new ArrayList<IScheduleStop>();
    	
    	// An empty driver id gives an empty list, so no query is run without a driver scope.
    	if (StringUtils.isEmpty(driverId)) {
            return scheduleStopList;
        }
    	
    	List<IMessage> msgList = getAllMessages(driverId);
    	if(msgList != null && !msgList.isEmpty())
        {
    		for(IMessage message: msgList)
    		{
    			// message type 2 is a form message
    			if(message.getMessageType() == 2 && !message.isMarkedDeleted())
    			{
    				// The cast assumes every message of type 2 implements IFormMessage.
    				IFormMessage formMessage = (IFormMessage)message;
    				IFormTemplate formTemplate = MessageUtils.getTemplateFromMessage(formMessage, driverId);
    				
    				// Only messages whose template is a scheduled stop are kept. A missing
    				// template skips the message, so it is neither listed nor deleted.
    				if(formTemplate != null && formTemplate.isScheduledStop())
    				{
    					// The cast assumes a form message with a scheduled-stop template is also
    					// an IScheduleStop. The template is attached before status and form data
    					// are loaded.
    					IScheduleStop scheduleStop = (IScheduleStop) message;
						scheduleStop.setFormTemplate(formTemplate);
						getStopStatus(scheduleStop);
   						getFormMessageData(scheduleStop);
   						scheduleStopList.add(scheduleStop);
       				}
   				}
    		}
   		}
    	
    	return scheduleStopList;
    }
    
    public void deleteAllScheduleStops(String driverIdentity)
	{
    	// With no driver id, nothing is deleted, so stops cannot be removed across all drivers.
    	if (StringUtils.isEmpty(driverIdentity)) {
    		return;
    	}
    	List<IMessage> msgList = getAllMessages(driverIdentity);
    	if(msgList != null && !msgList.isEmpty())
    	{
    		for(IMessage message: msgList)
    		{
    			// message type 2 is a form message
    			if(message.getMessageType() == 2 && !message.isMarkedDeleted())
    			{
    				IFormMessage formMessage = (IFormMessage)message;
    				IFormTemplate formTemplate = MessageUtils.getTemplateFromMessage(formMessage, driverIdentity);
    				if(formTemplate != null && formTemplate.isScheduledStop())
    				{
    					// The message is deleted first, then its related stop data, both by the
    					// same message id. Messages already marked deleted are skipped above, so
    					// their related data is left in place.
    					deleteMessage(message.getMessageId());
    					deleteScheduleStopRelatedData(message.getMessageId());
    				}
    			}
			}    		
		}
	}

}
