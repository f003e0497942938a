package com.dorderix.messaging.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-driver access to the message, settings and form-template tables. Every lookup is keyed by a
 * driver or user id, and an empty id returns before the database is opened.
 */
public class MessageDatabaseHelper
{
    private static final String LOG_TAG;

    private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
    
    public DTDateTime getLastSentMessagesSyncTime(String driverName){
        if(StringUtils.isEmpty(driverName))
            return null;
        
        Cursor cursor = null;
        DTDateTime localTime = null;
        
        try {
        	// Picks the oldest sent-time among outbox rows (box 268435473) whose finish reply,
        	// acknowledge-received or acknowledge-read flag is still 0. Ascending order with LIMIT
        	// 1 yields at most one row, which is the earliest time still pending.
        	cursor = mDbHelper.getReadableDatabase().rawQuery(
                    "SELECT MESSAGE_SENT_TIME FROM message_store WHERE MESSAGE_BOX = 268435473"
                    + " AND DRIVER_ID = ? AND (MESSAGE_IS_FINISH_REPLY = 0 OR IS_FINISH_ACKNOWLEDGE_RECEIVED = 0 OR IS_FINISH_ACKNOWLEDGE_READ= 0) AND MARKED_DELETED = 0 ORDER BY MESSAGE_SENT_TIME ASC LIMIT 1;",
                    new String[] {driverName}
            );
        	if (cursor.moveToFirst()) {
	        	int messageTimeIdx = cursor.getColumnIndex("MESSAGE_SENT_TIME");
	        	// Check for messageTimeIdx valid column
	        	if(messageTimeIdx != -1) {
	        		long totalMilliseconds = cursor.getLong(messageTimeIdx);
	        		
	        		// A stored sent-time of 0 counts as no time and yields null, the same result
	        		// as when no row matches.
	        		if (0 != totalMilliseconds) {
	        			localTime = new DTDateTime(totalMilliseconds);
	        		}
	        		else {
	        			localTime = null;
	        		}
	        	}
        	}
        } catch (SQLiteException e) {
        	SysLog.error(268435713, LOG_TAG, ".getLastSentMessagesSyncTime", e);
        	localTime = null;
        } finally {
        	if (cursor != null) {
				cursor.close();
			}
        }
        return localTime;
    }
    
    public DTDateTime getLastInboxMessagesSyncTime(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return null;
        return getLastSyncTime("MESSAGE_INBOX_SYNC_TIME", driverName);
    }
    
    public boolean isLastMessagesSyncTime(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return false;
        return isLastSyncTime("MESSAGE_INBOX_SYNC_TIME", driverName);
    }
    
    public boolean updateLastInboxMessagesSyncTime(String driverName, DTDateTime time){
        if(StringUtils.isEmpty(driverName) || time == null)
            return false;
       return updateLastSyncTime("MESSAGE_INBOX_SYNC_TIME", driverName, time);
    }
    
    public DTDateTime getLastMessagesSyncTime(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return null;
        return getLastSyncTime("MESSAGE_SYNC_TIME", driverName);
    }
    
    public boolean updateLastMessagesSyncTime(String driverName, DTDateTime time){	
        if(StringUtils.isEmpty(driverName) || time == null)
            return false;
       return updateLastSyncTime("MESSAGE_SYNC_TIME", driverName, time);
    }
    
    public DTDateTime getLastFormAndFormCategorySyncTime(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return null;
        return getLastSyncTime("FORM_TEMPLATE_SYNC_TIME", driverName);
    }
    
    public boolean isLastFormAndFormCategorySyncTime(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return false;
        return isLastSyncTime("FORM_TEMPLATE_SYNC_TIME", driverName);
    }
    
    public boolean updateLastFormAndFormCategorySyncTime(String driverName, DTDateTime time){
        if(StringUtils.isEmpty(driverName) || time == null)
            return false;
       return updateLastSyncTime("FORM_TEMPLATE_SYNC_TIME", driverName, time);
    }
    
    public String getFormGlobalValidationFunction(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return null;
        return getAttrData("FORM_GLOBAL_VALIDATION_FUNCTION", driverName);
    }
    
    public boolean updateFormGlobalValidationFunction(String driverName, String globalFunction) {
        // An empty function string is refused, so this method cannot clear the stored value.
        if(StringUtils.isEmpty(driverName) || StringUtils.isEmpty(globalFunction))
            return false;
        return updateAttrData("FORM_GLOBAL_VALIDATION_FUNCTION", driverName, globalFunction);
    }
    
    public boolean getSortByTimeAscending(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return false;
        // Returns false when the flag is missing or cannot be parsed. Use
        // isSortByTimeAscendingExist to tell an unset flag apart from an explicit false.
        return StringUtils.toBoolean(getAttrData("MESSAGE_SORT_FLAG", driverName),false);
    }
    
    public boolean isSortByTimeAscendingExist(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return false;
        return isAttrDataExist("MESSAGE_SORT_FLAG", driverName);
    }
    
    public boolean updateSortByTimeAscending(String driverName, boolean isAscending) {
        if(StringUtils.isEmpty(driverName)){
            return false;
        }
        // The flag is stored as the text "true" or "false".
        return updateAttrData("MESSAGE_SORT_FLAG", driverName, String.valueOf(isAscending));
    }
    
    public boolean deleteMessageSyncTime(){
        boolean ret = false;
        try {
            // Removes every row of message_attr_store for all drivers. That covers every sync
            // time, the sort flag and the global validation function, not only the sync times.
            ret = mDbHelper.getWritableDatabase().delete("message_attr_store", null, null) != -1;
        } catch(Exception e) {
            SysLog.error(268435713, LOG_TAG, ".deleteMessageSyncTime ", e);
            ret = false;
        }
        return ret;
    }
    
    public IMessage getNewestUnreadHighPriorityMessage(String driverId) {
        if(StringUtils.isEmpty(driverId)){ 
        	return null;
        }
        IMessage message = null;
        Cursor messageCursor = null;
        try {
        	SQLiteDatabase database = mDbHelper.getReadableDatabase();
        	// The SmartForm setting decides which message types count. With it on, form messages
        	// (type 2) are kept only if their form id is at least 0 and not one of this driver's
        	// templates of Type 2, 9 or 10 or marked automated. Function types 7 and 11 are left
        	// out as well. With it off, every form message is left out.
        	if ( Config.getInstance().getSettingModule().isEnableSmartFormApp() )
        	{
	        	messageCursor = database.rawQuery(
	                        "SELECT * FROM message_store WHERE READ_TIME = 0 AND MARKED_DELETED = 0 AND MESSAGE_BOX = 268435457 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11 AND MESSAGE_TYPE <> 4 AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND DRIVER_ID = ? ORDER BY MESSAGE_PRIORITY desc, MESSAGE_SENT_TIME desc",
					    new String[] {driverId, driverId});
        	}
        	else
        	{
	        	messageCursor = database.rawQuery(
	                    "SELECT * FROM message_store WHERE READ_TIME = 0 AND MARKED_DELETED = 0 AND MESSAGE_BOX = 268435457 AND MESSAGE_TYPE <> 4 AND MESSAGE_TYPE <> 2 AND DRIVER_ID = ? ORDER BY MESSAGE_PRIORITY desc, MESSAGE_SENT_TIME desc",
					new String[] {driverId});
        	}
        	// The rows are sorted by priority, then sent-time, both descending, so the first row
        	// is the highest-priority message and the newest one within that priority.
        	if (messageCursor.moveToNext())
            {           		
                message = generateMessage(messageCursor);
            }
        } catch (SQLiteException e) {
        	SysLog.error(268435713, LOG_TAG, "getNewestUnreadHighPriorityMessage", e);
        	message = null;
        } finally {
        	if (messageCursor != null) {
				messageCursor.close();
			}
        }
        return message;        
    }
    
    public int getInboxUnreadMessageAmount(String driverId){
        if(StringUtils.isEmpty(driverId)){ 
        	return 0;
        }
        int count = 0;
        Cursor messageCursor = null;
        try {
            SQLiteDatabase database = mDbHelper.getReadableDatabase();
            if ( Config.getInstance().getSettingModule().isEnableSmartFormApp() )
            {
	            // Uses the same filter as getNewestUnreadHighPriorityMessage, so this count
	            // matches the rows that method can choose from.
	            messageCursor = database.rawQuery(
	                    "SELECT COUNT(*) FROM message_store where MESSAGE_BOX = 268435457 AND READ_TIME = 0 AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;",
	                    new String[] {driverId, driverId});
            }
            else
            {
            	messageCursor = database.rawQuery(
	                    "SELECT COUNT(*) FROM message_store where MESSAGE_BOX = 268435457 AND READ_TIME = 0 AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND MESSAGE_TYPE <> 2 AND MESSAGE_TYPE <> 4;",
	                    new String[] {driverId});            	
            }


            if (messageCursor.moveToFirst()) {
            	// COUNT(*) is read as a long and narrowed to int.
            	count = (int) messageCursor.getLong(0);
            }
        } catch (SQLiteException e) {
        	SysLog.error(268435713, LOG_TAG, "getInboxUnreadMessageAmount", e);
        	// A query failure returns -1, which sets it apart from a real count of 0. An empty id
        	// returns 0.
        	count = -1;
        } finally {
        	if (messageCursor != null) {
        		messageCursor.close();
        	}
		}
        return count;
    }

    public List<IMessage> getUnreadRPCMessagesByBox(int box, String driverId) {
        if(StringUtils.isEmpty(driverId)){ 
        	return null;
        }
        Cursor messageCursor = null;
        List<IMessage> messages = new ArrayList<IMessage>();
        try {
            SQLiteDatabase database = mDbHelper.getReadableDatabase();
        	if (Config.getInstance().getSettingModule().isEnableSmartFormApp())
        	{
	        	// With SmartForm on, only unread function-type 7 messages in the given box are
	        	// selected, using the same form-template exclusion as the inbox queries.
	        	messageCursor = database.rawQuery(
	                    "SELECT * FROM message_store WHERE MESSAGE_BOX  = ? AND READ_TIME = 0 AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE == 7;",
	                    new String[] {Integer.toString(box), driverId, driverId});
        	}
        	else
        	{
        		// In this branch the query is a COUNT(*) on box 268435457 that ignores the box
        		// argument. Its single row is then passed to generateMessage.
        		messageCursor = database.rawQuery(
                        "SELECT COUNT(*) FROM message_store where MESSAGE_BOX = 268435457 AND READ_TIME = 0 AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND MESSAGE_TYPE <> 2 AND MESSAGE_TYPE <> 4;",
                        new String[] {driverId});       
        	}
        	
        	while (messageCursor.moveToNext())
            {
        		IMessage message = this.generateMessage(messageCursor);
                if (message != null)
                {
                	// Form messages (type 2) are added only when SmartForm is enabled. The setting
                	// is read again for every row.
                	if (message.getMessageType() != 2 || Config.getInstance().getSettingModule().isEnableSmartFormApp())
                		messages.add(message);
                }
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getUnreadRPCMessagesByBox(): Exception", e);
            // A query failure returns null, while a query that matches nothing returns an empty
            // list. Callers have to handle both.
            messages = null;
        } finally {
        	if (messageCursor != null) {
        		messageCursor.close();
        	}
		}
        return messages;
    }

    
    public int getMessagesAmountByFunctionType(int box, int functionType, String driverId) {
        if(StringUtils.isEmpty(driverId)){ 
        	return 0;
        }
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = mDbHelper.getReadableDatabase();
            cursor = database.rawQuery(
                    "SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ?" +
                    " AND MESSAGE_FUNCTION_TYPE = ?" +
                    " AND MARKED_DELETED = 0 AND DRIVER_ID = ?;",
                    new String[] {Integer.toString(box), Integer.toString(functionType), driverId});
            if (cursor.moveToFirst()) {
            	count = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
        	SysLog.error(268435713, LOG_TAG, "getFormMessagesAmountByFormType", e);
        	// Failure is reported as 0 here, unlike getInboxUnreadMessageAmount, which returns -1.
        	count = 0;
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
		}
        return count;
    }

    /**
     * Never returns null. An empty driver id or a query failure both give an empty list, and any
     * rows read before the failure are kept.
     */
    public List<IMessage> getMessagesByFunctionType(int box, int type, String driverId) {
        List<IMessage> messages = new ArrayList<IMessage>();
        if(StringUtils.isEmpty(driverId)){ 
        	return messages;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase database = mDbHelper.getReadableDatabase();
            cursor = database.rawQuery(
                    "SELECT * FROM message_store WHERE MESSAGE_BOX = ?" +
                    " AND MESSAGE_FUNCTION_TYPE = ?" +
                    " AND MARKED_DELETED = 0 AND DRIVER_ID = ?;",
                    new String[] {Integer.toString(box), Integer.toString(type), driverId});
            while (cursor.moveToNext())
            {
            	// The result of generateMessage is added without a null check, unlike
            	// getUnreadRPCMessagesByBox.
            	messages.add(generateMessage(cursor));
            }
        } catch (SQLiteException e) {
        	SysLog.error(268435713, LOG_TAG, "getFormMessagesByFormType", e);
        } finally { 
        	if (cursor != null) {
				cursor.close();
			}
        	
		}
        return messages;
    }


    public MessageSettings getMessageSettings(String driverId){
        if(StringUtils.isEmpty( driverId)){
            return null;
        }
        MessageSettings result_messageSetting = null;
        Cursor cursor = null;
        try {           
            cursor = mDbHelper.getReadableDatabase().rawQuery(
                    "SELECT * FROM message_settings_table WHERE DRIVER_ID = ? ;",
            new String[] {driverId});
            if (cursor.moveToFirst())
            {
                result_messageSetting = generateMessageSettings(cursor) ;
            } 
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".getMessageSettings ", e);
            result_messageSetting = null;
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
		}
        return result_messageSetting;
    }
   
    public boolean updateMessageSettings(MessageSettings messageSettings){
        if( messageSettings == null){
            return false;
        }
        if( StringUtils.isEmpty(messageSettings.getDriverId()) )
        {
            return false;
        }
        ContentValues values = new ContentValues();
        long rowId = 0;
        try {
            // This is an upsert. It inserts when no settings row is found for the driver and
            // updates otherwise. If the lookup throws, getMessageSettings returns null, so the
            // insert branch is taken.
            if(getMessageSettings(messageSettings.getDriverId()) == null)
            {
                values = buildMessageSettingsContentValues(messageSettings);         
                rowId = mDbHelper.getWritableDatabase().insert("message_settings_table", null, values);
            }
            else
            {
                values = buildMessageSettingsContentValues(messageSettings);         
                // update returns the number of affected rows, never -1, so this branch reports
                // true even when 0 rows change. Only an exception gives false.
                rowId = mDbHelper.getWritableDatabase().update("message_settings_table", values, "DRIVER_ID = ?", new String[] { messageSettings.getDriverId()});
            }
        } catch(SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".updateMessageSettings ", e);
            rowId = -1;
        }
        // insert returns -1 on failure and a row id otherwise, and both paths map to that here.
        return rowId != -1;     
    }
   
    public boolean deleteMessageSettings() {
        boolean ret = false;
        try {
            // Clears settings for all drivers, not just one. delete returns a count, so only an
            // exception yields false.
            ret = mDbHelper.getWritableDatabase().delete("message_settings_table", null, null) != -1;
        } catch(Exception e) {
            ret = false;
        }
        return ret;
    }
    
    public IFormTemplate getFormTemplate(long formTemplateID, String userId) {
        if (StringUtils.isEmpty( userId))
        {
            return null;
        }
        IFormTemplate result_formTemplate = null;
        Cursor cursor = null;
        try {            
            // The template id is bound as text. Both the id and the owner must match.
            cursor =mDbHelper.getReadableDatabase().rawQuery(
                    "SELECT * FROM form_message_template_table WHERE form_template_id = ? AND form_template_user_id = ? ;",
                       new String[] { String.valueOf(formTemplateID), userId});

            if (cursor.moveToFirst())
            {
                result_formTemplate = generateFormTemplate(cursor) ;
            } 
        } catch (SQLiteException e) {
            SysLog.error(268435713, LOG_TAG, ".getFormTemplate ", e);
            result_formTemplate = null;
        } finally {
        	if (cursor != null){
        		cursor.close();
        	}
		}
        return result_formTemplate;
    }

    
    // Reads only the header columns of the template, without its field data
    public IFormTemplate getFormTemplateHeaderInfo(long formTemplateID, String userId) {
        Cursor cursor = null;
        try
        {
            cursor = mDbHelper.getReadableDatabase().rawQuery(
                    "SELECT form_template_id, form_template_user_id, CompanyIdentity, OrganizationSid, CategorySid, ReplyForms, MarkForDelete, ModifiedBy, ModifiedDate, FormNumber, Title, Priority, IsTesting, Version, Description, Direction, Status, IsArchivable, Type, IsAutomated, SubjectDisplayField, EventTrigger, MARK_DELETED_FOR_LOCAL, CHECK_SUM, ScheduledStopType FROM form_message_template_table WHERE form_template_id = ? AND form_template_user_id = ? ;",
                       new String[] { String.valueOf(formTemplateID), userId});

            if (cursor.moveToFirst())
            {
                // Returning from inside try still runs finally, so the cursor is closed before the
                // caller gets the template.
                return generateFormTemplateForPart(cursor);
            } 
        }
        catch ( SQLiteException e)
        {
            SysLog.error(268435713, LOG_TAG, ".getFormTemplateHeaderInfo ", e);
            return null;
        }
        finally
        {
        	if ( cursor != null )
        	{
        		cursor.close();
        	}
        }
        return null;
    }
  
}
