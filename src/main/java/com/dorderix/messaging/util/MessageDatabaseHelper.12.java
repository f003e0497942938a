package com.dorderix.messaging.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import java.util.List;
import java.util.Locale;

public class MessageDatabaseHelper
{
	private static final String LOG_TAG;
	private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
	
	private ContentValues buildMessageContentValues(IMessage message) {
		ContentValues values = new ContentValues();
		values.put("MESSAGE_ID", message.getMessageId());
		values.put("DRIVER_ID", message.getDriverId());
		values.put("MESSAGE_TITLE", message.getMessageTitle());
		values.put("MESSAGE_BODY", message.getMessageBody());
		values.put("MESSAGE_SENDER_NAME", message.getSenderName());
		values.put("MESSAGE_BOX", message.getMessageBox());
		values.put("MESSAGE_PRIORITY", message.getMessagePriority());
		values.put("MESSAGE_FUNCTION_TYPE", message.getFunctionType());
		values.put("MESSAGE_TYPE", message.getMessageType());
		
		// form messages also store their form related data
		if(message.getMessageType() == 2 && message instanceof IFormMessage)
		{
			IFormMessage formMessage = (IFormMessage)message;
			IFormTemplate formTemplate = formMessage.getFormTemplate();
			// Without a template, the three form template columns are left out of the row rather
			// than written as null.
			if(formTemplate != null)
			{
				values.put("COLUMN_FORM_ID", formTemplate.getFormTemplateId());
				values.put("COLUMN_FORM_NUMBER", formTemplate.getFormNumber());
				values.put("COLUMN_FORM_VERSION", formTemplate.getFormVersion());
			}
			
			values.put("COLUMN_PLAN_ACTIVITY_SID", formMessage.getPlanActivitySID());
			values.put("COLUMN_ACTUAL_ACTIVITY_SID", formMessage.getActualActivitySID());
			values.put("COLUMN_ACTIVITY_TRIP_SID", formMessage.getActivityTripID());
			values.put("COLUMN_UNPLANNED_STOP_UUID", formMessage.getUnPlannedStopUUID());
			values.put("COLUMN_UNPLANNED_ACTIVITY_UUID", formMessage.getUnPlannedActivityUUID());
			
			values.put("COLUMN_TRIP_SID", formMessage.getTripSid());
			values.put("COLUMN_STOP_SID", formMessage.getStopSid());
		}
		
		
        // A missing time is stored as 0, not null. Readers should treat 0 as "not set". The same
        // applies to the reply, received and read times below.
        if (message.getSentTime() != null) {
            values.put("MESSAGE_SENT_TIME", message.getSentTime().getTime());
        } else {
        	values.put("MESSAGE_SENT_TIME", 0);
        }
		
		values.put("MESSAGE_SEND_STATUS", message.getSendStatus());
		
		values.put("MESSAGE_IS_NEED_REPLY", message.isNeedReplied());
		if (message.getReplyTime() != null) {
		    values.put("MESSAGE_REPLIED_TIME", message.getReplyTime().getTime());
		} else {
		    values.put("MESSAGE_REPLIED_TIME", 0);
		}
		values.put("MESSAGE_IS_FINISH_REPLY", message.isReplied());
        values.put("MESSAGE_REPLY_MESSAGE_ID", message.getReplyMessageID());
		
        values.put("IS_NEED_ACKNOWLEDGE_RECEIVED", message.isNeedAcknowledgeReceived());
        if (message.getReceivedTime() != null) {
            values.put("RECEIVED_TIME", message.getReceivedTime().getTime());
        } else {
            values.put("RECEIVED_TIME", 0);
        }
        values.put("IS_FINISH_ACKNOWLEDGE_RECEIVED", message.isFinishAcknowledgeReceived());
        values.put("IS_NEED_ACKNOWLEDGE_READ", message.isNeedAcknowledgeRead());
        if (message.getReadTime() != null) {
            values.put("READ_TIME", message.getReadTime().getTime());
        } else {
            values.put("READ_TIME", 0);
        }
        values.put("IS_FINISH_ACKNOWLEDGE_READ", message.isFinishAcknowledgeRead());
        
        values.put("RELAY_SERIAL_NUMBER", message.getRelaySerialNumber());
        
        values.put("MARKED_DELETED", message.isMarkedDeleted());
        
        return values;
    }
	
	private ContentValues buildScheduleStatusContentValues(IMessage message)
	{
		// The caller must pass a ScheduleStop, otherwise this cast throws ClassCastException.
		ScheduleStop scheduleStop = (ScheduleStop)message;
		ContentValues values = new ContentValues();
		
		values.put("schedule_stop_status_column_message_id", scheduleStop.getMessageId());
		values.put("schedule_stop_status_column_driver_id", scheduleStop.getDriverId());
		values.put("schedule_stop_status_column_stop_status", scheduleStop.getStopStatus());
		
		if(scheduleStop.getLastStopStatusTime() != null)
		{
			values.put("schedule_stop_status_column_last_status_time", scheduleStop.getLastStopStatusTime().getTime());
		}
		else
		{
			values.put("schedule_stop_status_column_last_status_time", 0);
		}
		
		if(scheduleStop.getArrivalTime() != null)
		{
			values.put("schedule_stop_status_column_arrival_time", scheduleStop.getArrivalTime().getTime());
		}
		else
		{
			values.put("schedule_stop_status_column_arrival_time", 0);
		}
		
		values.put("schedule_stop_status_column_detention_number", scheduleStop.getDetentionNumber());
		// A null unplanned UUID is stored through notNullStr rather than as SQL null.
		values.put("schedule_stop_status_column_unplanned_uuid",StringUtils.notNullStr(scheduleStop.getUnplannedUUID()));
		values.put("schedule_stop_status_column_related_location", scheduleStop.getRelatedLocation());
		
		return values;
	}
	
	/**
	 * The caller must pass an IFormMessage. REPLIED_MESSAGE_ID holds the id of the message being
	 * answered, and REPLY_MESSAGE_ID holds this reply's own id.
	 */
	private ContentValues buildReplyFormMessageContentValues(IMessage message)
	{
		IFormMessage formMessage = (IFormMessage)message;
		ContentValues contentValues = new ContentValues();
		contentValues.put("REPLIED_MESSAGE_ID", formMessage.getReplyMessageID());
		contentValues.put("REPLY_MESSAGE_ID", formMessage.getMessageId());
		
		// 只有formTemplate不等于空的情况下，才保存formTemplate number和id
		IFormTemplate formTemplate = formMessage.getFormTemplate();
		if(formTemplate != null)
		{
			contentValues.put("REPLY_MESSAGE_FORM_TEMPLATE_NUMBER", formTemplate.getFormNumber());
			contentValues.put("REPLY_MESSAGE_FORM_TEMPLATE_ID", formTemplate.getFormTemplateId());
		}
		
		contentValues.put("REPLY_MESSAGE_SEND_STATUS", formMessage.getSendStatus());
		
		return contentValues;
	}
	
	// 根据Cursor数据生成replayFormMessage对象
	private IMessage generateReplyFormMessage(Cursor cursor)
	{
		IFormMessage formMessage = new FormMessage();
		// Each column is read only when the cursor contains it, so a projection with fewer columns
		// leaves those fields at their defaults instead of throwing.
		int index = 0;
		
		// 1.设置 reply message id
        index = cursor.getColumnIndex("REPLIED_MESSAGE_ID");
        if(index != -1)
        {
        	formMessage.setReplyMessageID(cursor.getString(index));
        }
        
        // 2.设置 message id
		index = cursor.getColumnIndex("REPLY_MESSAGE_ID");
		if(index != -1)
		{
			formMessage.setMessageId(cursor.getString(index));
		}
		
		// 3. 设置表单的form template number 和id
		IFormTemplate formTemplate = formMessage.getFormTemplate();
		// Template fields are filled in only if the new FormMessage already supplies a template
		// object. Otherwise the stored number and id are ignored.
		if(formTemplate != null)
		{
    		index = cursor.getColumnIndex("REPLY_MESSAGE_FORM_TEMPLATE_NUMBER");
    		if(index != -1)
    		{
    			formTemplate.setFormNumber(cursor.getString(index));
    		}
    		
    		index = cursor.getColumnIndex("REPLY_MESSAGE_FORM_TEMPLATE_ID");
    		if(index != -1)
    		{
    			formTemplate.setFormTemplateId(cursor.getLong(index));
    		}
		}

		// 发送状态
        index = cursor.getColumnIndex("REPLY_MESSAGE_SEND_STATUS"); 
        if(index != -1)
        {
        	formMessage.setSendStatus(cursor.getInt(index));
        }
		
		return formMessage;
	}
	
	public void groomData(final String loginDriverId, final List<String> teamDriverList) {
		
		PerformanceTimer periodTimer = new PerformanceTimer();
		periodTimer.start();
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		// delete schedule stop status records whose message is no longer stored
		try {
			db.beginTransaction();
			// Deletes status rows whose message id has no matching MESSAGE_ID in message_store.
			// Ids that do match are kept, because the join returns exactly those ids. The delete
			// commits or rolls back on its own, separately from the per-driver cleanup below.
			int deletedRows = db.delete("schedule_stop_status_table", 
					"schedule_stop_status_column_message_id NOT IN (SELECT MESSAGE_ID FROM message_store AS store INNER JOIN schedule_stop_status_table AS ss ON store.MESSAGE_ID = ss.schedule_stop_status_column_message_id)",
					null);
			
			 Logger.get().d(LOG_TAG, String.format(
					 Locale.US, "groomData(): deleted %1$d orphaned records from %2$s", 
					 deletedRows, "schedule_stop_status_table"));
			 
			 db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.get().e(LOG_TAG, "groomData(): Exception deleting orphaned scheduled stop messages", e);
		} finally {
			db.endTransaction();
		}

		
		// now delete records where the driver & team id not in our list
		if (!StringUtils.isEmpty(loginDriverId) || !teamDriverList.isEmpty()) {

			// This adds the login driver to the caller's list in place, so the caller's list
			// changes after this call. Adding only when absent keeps duplicates out of the NOT IN
			// list. The list must be mutable when the login id is new.
			if (!StringUtils.isEmpty(loginDriverId) && !teamDriverList.contains(loginDriverId)) {
				teamDriverList.add(loginDriverId);
			}
			
			// The list is never empty here: either it already had entries or the login id was just
			// added. Because of that, the loop always closes the parenthesis. For example, with
			// ids A and B the loop builds "NOT IN ('A', 'B')".
			int driverSize = teamDriverList.size();
			String inClause = "NOT IN (";
			// single quotes in driver ids are doubled so they stay inside the SQL literal
			for (int i = 0; i < driverSize; i++)
				inClause += String.format(i == driverSize - 1?"'%1$s')":"'%1$s', ",
						String.valueOf(teamDriverList.get(i)).replace("'", "''"));
			
		
			try {
				
				// Create helper table listing the messages of drivers not in our list
				// that are to be deleted
				
				db.beginTransaction();
				
				db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "delete_messages"));
				// The helper table collects the ids of messages that belong to drivers outside the
				// list and that also meet the send status and box condition. Every delete that
				// follows reads from this one snapshot, so all the tables are pruned against the
				// same set of ids. The table is dropped first so that one left behind by an
				// earlier failed run cannot break the CREATE.
				db.execSQL(String.format(
						Locale.US, "CREATE TABLE %1$s AS SELECT %2$s FROM %3$s WHERE %4$s %5$s " +
						"AND (%6$s = %7$d OR (%8$s = %9$d AND %6$s = %10$d))", 
						"delete_messages", "MESSAGE_ID",
						"message_store", "DRIVER_ID", inClause,
						"MESSAGE_SEND_STATUS", 286261265, 
						"MESSAGE_BOX", 268435457, 286261264));
			

				// delete entries in MessageStore table
				int deletedRows = db.delete("message_store", 
						String.format("%1$s IN (SELECT %2$s FROM %3$s)", "MESSAGE_ID", 
								"MESSAGE_ID", "delete_messages")
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "message_store"));
				
	
				// delete entries in FormMessageData table
				deletedRows = db.delete("form_message_data_table", 
						String.format("%1$s IN (SELECT %2$s FROM %3$s)", "MESSAGE_ID", 
								"MESSAGE_ID", "delete_messages")
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "form_message_data_table"));
				
				// delete entries in FormAttachment table
				deletedRows = db.delete("form_attachment_table", 
						String.format("%1$s IN (SELECT %2$s FROM %3$s)", "form_attachment_message_id", 
								"MESSAGE_ID", "delete_messages")
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "form_attachment_table"));

				
				// delete entries in replyFormMessage
				deletedRows = db.delete("reply_form_message_table", 
						String.format("%1$s IN (SELECT %2$s FROM %3$s)", "REPLIED_MESSAGE_ID", 
								"MESSAGE_ID", "delete_messages")
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "reply_form_message_table"));
				
				// delete entries in scheduleStopStatus
				deletedRows = db.delete("schedule_stop_status_table", 
						String.format("%1$s IN (SELECT %2$s FROM %3$s)", "schedule_stop_status_column_message_id", 
								"MESSAGE_ID", "delete_messages")
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "schedule_stop_status_table"));
				
				
				// delete entries in formCategory
				deletedRows = db.delete("form_category_table", 
						String.format("%1$s %2$s", "form_driver_id", inClause)
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "form_category_table"));
				
				// delete entries in formMessageTemplate
				deletedRows = db.delete("form_message_template_table", 
						String.format("%1$s %2$s", "form_template_user_id", inClause)
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "form_message_template_table"));
				
				// delete entries in message attr
				deletedRows = db.delete("message_attr_store", 
						String.format("%1$s %2$s", "DRIVER_ID", inClause)
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "message_attr_store"));
				
				// delete entries in message settings
				deletedRows = db.delete("message_settings_table", 
						String.format("%1$s %2$s", "DRIVER_ID", inClause)
								, null);
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "message_settings_table"));
				
				// now drop the temporary table
				db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "delete_messages"));

				db.setTransactionSuccessful();		
			} catch (Exception e) {
				Logger.get().e(LOG_TAG, "groomData(): Exception", e);
		    } finally {
				db.endTransaction();
			}
			
			// The elapsed time is logged only when the per-driver cleanup ran. If the login id is
			// empty and the list is empty, only the orphan delete runs and nothing is timed.
			Logger.get().d(LOG_TAG, String.format(
					Locale.US, "groomData(): total processing time: %1$.6f seconds", 
					periodTimer.getElapsedTimeAtThisPointFromStart()));
		}
	}
	
	/**
	 * Only 1 maps to true. Any other value, including 2 or -1, reads as false.
	 */
	private boolean intToBoolean(int boolValue) {
		return boolValue == 1;
	}
}
