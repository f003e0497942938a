package com.dorderix.messaging.util;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageDatabaseHelper
{
   private static final String LOG_TAG;

   private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());

   // public method
   public List<IScheduleStop> getUnCompleteScheduleStopList(String driverId)
   {
      List<IScheduleStop> stopList = new ArrayList<IScheduleStop>();
      if (StringUtils.isEmpty(driverId))
      {
         return stopList;
      }

      List<IMessage> msgList = getAllMessages(driverId);

      if (msgList != null && msgList.isEmpty() == false)
      {
         for (IMessage msg : msgList)
         {
            // Type 2 marks form messages; only those can be cast to IFormMessage and checked as
            // scheduled stops.
            if (msg.getMessageType() != 2)
               continue;

            IFormTemplate formTmplt = ((IFormMessage)msg).getFormTemplate();
            
            if (formTmplt != null)
            {
               // The template carried by the message is only used for its id; the stored template
               // for this driver is reloaded so isScheduledStop reflects the saved template.
               formTmplt = getFormTemplate(formTmplt.getFormTemplateId(), driverId);
            }
            
            if (formTmplt != null && formTmplt.isScheduledStop())
            {
               IScheduleStop scheduleStopMessage = (IScheduleStop)msg;
               // The status row is loaded onto the message before filtering, because the filter
               // reads the status it sets (not-started when no row exists).
               getStopStatus(scheduleStopMessage);
               // skip stops that are already completed
               if (scheduleStopMessage.getStopStatus() != 269484032)
               {
                  getFormMessageData(scheduleStopMessage);
                  stopList.add(scheduleStopMessage);
               }
            }
         }
      }
      return stopList;
   }

   /**
    * Same walk as getUnCompleteScheduleStopList, but keeps only stops whose status is the
    * not-started value, which includes stops with no stored status row.
    */
   public List<IScheduleStop> getNotStartScheduleStopList(String driverId)
   {
      List<IScheduleStop> stopList = new ArrayList<IScheduleStop>();
      if (StringUtils.isEmpty(driverId))
      {
         return stopList;
      }

      List<IMessage> msgList = getAllMessages(driverId);
      if (msgList != null && !msgList.isEmpty())
      {
         for (IMessage msg : msgList)
         {
            if (msg.getMessageType() != 2)
            {
               continue;
            }
            IFormTemplate formTmplt = ((IFormMessage) msg).getFormTemplate();
            if (formTmplt != null)
            {
               formTmplt = getFormTemplate(formTmplt.getFormTemplateId(), driverId);
            }
            if (formTmplt != null && formTmplt.isScheduledStop())
            {
               IScheduleStop scheduleStopMessage = (IScheduleStop) msg;
               getStopStatus(scheduleStopMessage);
         
               // only stops that have not been started
               if (scheduleStopMessage.getStopStatus() == 268435457)
               {
                  getFormMessageData(scheduleStopMessage);
                  stopList.add(scheduleStopMessage);
               }
            }
         }
      }
      return stopList;
   }

   public boolean getStopStatus(IScheduleStop scheduleStop)
   {
      if (scheduleStop == null)
      {
         return false;
      }
      Cursor cursor = null;
      try
      {
         SQLiteDatabase db = mDbHelper.getReadableDatabase();

         String sql = "SELECT * FROM schedule_stop_status_table WHERE schedule_stop_status_column_message_id = ? ;";
         String[] selectionArgs = { scheduleStop.getMessageId() };
         cursor = db.rawQuery(sql, selectionArgs);
         if (cursor.moveToFirst())
         {
            int index = cursor.getColumnIndex("schedule_stop_status_column_stop_status");
            int status;
            // Each column is checked before it is read; a missing column stops loading with false,
            // leaving fields set so far already copied onto the stop.
            if (index == -1)
            {
               return false;
            }
            status = cursor.getInt(index);
            scheduleStop.setStopStatus(status);

            index = cursor.getColumnIndex("schedule_stop_status_column_last_status_time");
            if (index == -1)
            {
               return false;
            }
            long lastStopStatusTime = cursor.getLong(index);
            // A stored time of 0 means "not set" and is turned into null rather than a DTDateTime
            // at time 0.
            if (lastStopStatusTime != 0)
            {
               scheduleStop.setLastStopStatusTime(new DTDateTime(lastStopStatusTime));
            }
            else
            {
               scheduleStop.setLastStopStatusTime(null);
            }

            index = cursor.getColumnIndex("schedule_stop_status_column_arrival_time");
            if (index == -1)
            {
               return false;
            }
            long arrivalTime = cursor.getLong(index);
            if (arrivalTime != 0)
            {
               scheduleStop.setArrivalTime(new DTDateTime(arrivalTime));
            }
            else
            {
               scheduleStop.setArrivalTime(null);
            }

            index = cursor.getColumnIndex("schedule_stop_status_column_detention_number");
            if (index == -1)
            {
               return false;
            }
            int detentionEvent = cursor.getInt(index);
            scheduleStop.setDetentionNumber(detentionEvent);

            index = cursor.getColumnIndex("schedule_stop_status_column_unplanned_uuid");
            if (index == -1)
            {
               return false;
            }
            String unplannedUUID = cursor.getString(index);
            scheduleStop.setUnplannedUUID(unplannedUUID);

            return true;
         }
         else
         {
            // no stored status yet: the stop is not started
            scheduleStop.setStopStatus(268435457);
            return true;
         }
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268439808, LOG_TAG, ".getStopStatus ", ex);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return false;
   }

   /**
    * Returns -1 for an empty id, a missing row, a missing column or a query error, so callers
    * cannot tell these cases apart.
    */
   public int getStopStatusByStopMessageId(String messageId)
   {
      if (StringUtils.isEmpty(messageId))
      {
         return -1;
      }

      Cursor cursor = null;
      try
      {
         SQLiteDatabase db = mDbHelper.getReadableDatabase();

         String sql = "SELECT * FROM schedule_stop_status_table WHERE schedule_stop_status_column_message_id = ? ;";
         String[] selectionArgs = { messageId };
         cursor = db.rawQuery(sql, selectionArgs);
         if (cursor.moveToFirst())
         {
            int index = cursor.getColumnIndex("schedule_stop_status_column_stop_status");

            if (index == -1)
            {
               return -1;
            }

            return cursor.getInt(index);
         }
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268439808, LOG_TAG, ".getStopStatus ", ex);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return -1;
   }

   /**
    * "UnKnown" is returned for an empty id, a missing row or column, or a query error; a present
    * row with a null location returns null.
    */
   public String getStopRelatedLocationByStopMessageId(String messageId)
   {
      if (StringUtils.isEmpty(messageId))
      {
         return "UnKnown";
      }

      Cursor cursor = null;
      try
      {
         SQLiteDatabase db = mDbHelper.getReadableDatabase();

         String sql = "SELECT * FROM schedule_stop_status_table WHERE schedule_stop_status_column_message_id = ? ;";
         String[] selectionArgs = { messageId };
         cursor = db.rawQuery(sql, selectionArgs);
         if (cursor.moveToFirst())
         {
            int index = cursor.getColumnIndex("schedule_stop_status_column_related_location");

            if (index == -1)
            {
               return "UnKnown";
            }

            return cursor.getString(index);
         }
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268439808, LOG_TAG, ".getStopStatus ", ex);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return "UnKnown";
   }

   public boolean saveStopStatus(IScheduleStop scheduleStop)
   {
      if (scheduleStop == null)
      {
         return false;
      }

      // A stored status of -1 is not possible for a real stop, so -1 here means "no row for this
      // message yet": insert a new status row, otherwise fall through to an update.
      if (getStopStatusByStopMessageId(scheduleStop.getMessageId()) == -1)
      {   
         long rowId = -1;
         SQLiteDatabase db = null;
         try
         {
            db = mDbHelper.getWritableDatabase();
            // The insert runs in a transaction; endTransaction in finally rolls it back when
            // setTransactionSuccessful was not reached, and rowId then stays -1 so the method
            // returns false.
            db.beginTransaction();
            // An unplanned stop is keyed by its own UUID; one is generated only on first insert
            // and only when none is set, so a reloaded stop keeps the UUID read back by
            // getStopStatus.
            if (!scheduleStop.isPlannedStop() && StringUtils.isEmpty(scheduleStop.getUnplannedUUID()))
            {
               scheduleStop.setUnplannedUUID(VehicleApplication.generateUuid());
            }
            ContentValues ctv = buildScheduleStatusContentValues(scheduleStop);
            rowId = db.insert("schedule_stop_status_table", null, ctv);
            db.setTransactionSuccessful();
         }
         catch (SQLiteException ex)
         {
            SysLog.error(268435713, LOG_TAG, "save message error!", ex);
         }
         finally
         {
            if (db != null)
            {
               db.endTransaction();
            }
         }
         return rowId != -1;
      }
      return updateStopStatus(scheduleStop);
   }

   public boolean updateStopStatus(IScheduleStop scheduleStop)
   {
      if (scheduleStop == null)
      {
         return false;
      }
      // saveStopStatus and updateStopStatus call each other only on opposite outcomes of the same
      // lookup, so one call inserts or updates and the pair does not loop while that lookup is
      // stable.
      if (getStopStatusByStopMessageId(scheduleStop.getMessageId()) == -1)
      {
         return saveStopStatus(scheduleStop);
      }

      try
      {
         SQLiteDatabase db = mDbHelper.getWritableDatabase();

         ContentValues ctv = buildScheduleStatusContentValues(scheduleStop);

         // Only a missing row is checked here: update() returns the count of rows changed, and
         // with a row already present (checked above) a normal result is 1 or more, never -1.
         long rows = db.update("schedule_stop_status_table", ctv,
                         "schedule_stop_status_column_message_id = ?",
                         new String[] { scheduleStop.getMessageId() });
         if (rows == -1)
         {
            return false;
         }

         // Without form field data only the status row is written; with it, the matching field row
         // and the stop's arrival time in message_store are updated too.
         IFormFieldData fieldData = scheduleStop.getStopStatusFormFieldData();
         if (fieldData == null)
         {
            return true;
         }

         String messageId = scheduleStop.getMessageId();
         ctv = buildFieldDataContentValues(fieldData, messageId);
         rows = db.update("form_message_data_table", ctv,
               "MESSAGE_ID=? AND form_message_data_field_name=?", new String[] { 
               messageId, fieldData.getFieldName() });
         
         if (rows==-1)
         {
            return false;
         }
         
         // updateStopArrivalTime reports success only when exactly one message_store row changed,
         // so a missing message makes the whole update return false.
         if(!updateStopArrivalTime(messageId, scheduleStop.getActualArrivalTime()))
         {
            return false;
         }
         return true;
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268439808, LOG_TAG, ".updateStopStatus ", ex);
      }

      return false;
   }

   public boolean saveReplyStopMessage(IMessage message)
   {
      if (null == message || !(message instanceof IFormMessage))
      {
         return false;
      }
      long rowId = -1;
      SQLiteDatabase db = null;
      try
      {
         db = mDbHelper.getWritableDatabase();
         db.beginTransaction();
         ContentValues ctv = buildReplyFormMessageContentValues(message);
         rowId = db.insert("reply_form_message_table", null, ctv);
         db.setTransactionSuccessful();
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268439808, LOG_TAG, ".saveReplyFormMessage", ex);
      }
      finally
      {
         if (db != null)
         {
            db.endTransaction();
         }
      }
      return rowId != -1;
   }

   public boolean updateReplyStopMessageSentStatus(IMessage replyMessage)
   {
      // Both ids are needed because a reply row is found by the replied message id together with
      // the reply's own id.
      if (replyMessage == null || StringUtils.isEmpty(replyMessage.getReplyMessageID()) || StringUtils.isEmpty(replyMessage.getMessageId()))
      {
         return false;
      }
      else
      {
         ContentValues ctv = new ContentValues();
         try
         {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ctv.put("REPLY_MESSAGE_SEND_STATUS",
                  Integer.valueOf(replyMessage.getSendStatus()));
            long rows = db.update("reply_form_message_table", ctv, "REPLIED_MESSAGE_ID = ? AND REPLY_MESSAGE_ID = ?",
                  new String[] { replyMessage.getReplyMessageID(), replyMessage.getMessageId() });

            if (rows == -1)
            {
               return false;
            }
            else
            {
               return true;
            }
         }
         catch (SQLiteException ex)
         {
            SysLog.error(268439808, LOG_TAG, ".updateReplyFormMessageSentStatus ", ex);
         }
      }

      return false;
   }

   public IMessage getReplyStopMessages(String repliedMessageId, String replyFormMessageId)
   {
      Cursor cursor = null;
      IMessage replyMessage = null;
      try
      {
         SQLiteDatabase db = mDbHelper.getReadableDatabase();

         String sql = "SELECT * FROM reply_form_message_table WHERE REPLIED_MESSAGE_ID = ? AND REPLY_MESSAGE_ID = ? ;";
         String[] selectionArgs = { repliedMessageId, replyFormMessageId };
         cursor = db.rawQuery(sql, selectionArgs);
         if (cursor.moveToFirst())
         {
            replyMessage = generateReplyFormMessage(cursor);
         }
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268439808, LOG_TAG, ".getReplyStopMessages ", ex);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return replyMessage;
   }

   public boolean isStopMessageReplied(String repliedMessageId, String replyFormTemplateNumber)
   {
      if (StringUtils.isEmpty(repliedMessageId) || StringUtils.isEmpty(replyFormTemplateNumber))
      {
         return false;
      }

      Cursor cursor = null;
      try
      {
         SQLiteDatabase db = mDbHelper.getReadableDatabase();

         String sql = "SELECT * FROM reply_form_message_table WHERE REPLIED_MESSAGE_ID = ? AND REPLY_MESSAGE_FORM_TEMPLATE_NUMBER = ? ;";
         String[] selectionArgs = { repliedMessageId, replyFormTemplateNumber };
         cursor = db.rawQuery(sql, selectionArgs);
         // Any row that turns into a message counts as a reply; rows the generator rejects with
         // null are skipped.
         while (cursor.moveToNext())
         {
            if (generateReplyFormMessage(cursor) != null)
            {
               return true;
            }
         }
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268439808, LOG_TAG, ".isStopMessageReplied ", ex);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return false;
   }

   /**
    * Deletes every reply row for all drivers; any exception, not only SQLiteException, is
    * swallowed and yields false.
    */
   public boolean deleteAllReplyStopMessage()
   {
      boolean result = false;
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      try
      {
         int results = db.delete("reply_form_message_table", null, null);
         if (results != -1)
         {
            result = true;
         }
      }
      catch (Exception e)
      {

      }

      return result;
   }

   /**
    * Removes only the given driver's attribute rows; failures are swallowed and reported as false.
    */
   public boolean deleteAttrData(String driverId)
   {
      boolean result = false;
      SQLiteDatabase db = mDbHelper.getWritableDatabase();

      try
      {
         int results = db.delete("message_attr_store", "DRIVER_ID = ?", new String[] { driverId });
         if (results != -1)
         {
            result = true;
         }
      }
      catch (Exception e)
      {

      }

      return result;
   }

   /**
    * Returns null, not an empty list, for an empty driver id or a query error; callers must tell
    * the two apart from "no messages".
    */
   public List<IMessage> getMessagesByType(int type, String driverId)
   {
      if (StringUtils.isEmpty(driverId))
      {
         return null;
      }
      List<IMessage> messageList = new ArrayList<IMessage>();
      Cursor cursor = null;
      try
      {
         SQLiteDatabase db = mDbHelper.getReadableDatabase();

         String sql = "SELECT * FROM message_store WHERE MESSAGE_TYPE =? AND MARKED_DELETED = 0 AND DRIVER_ID = ?";

         // Non-form messages always pass; form messages pass only with a non-negative form id
         // whose template, for this driver, is not one of the excluded types or automated. The
         // driver id is bound twice for this reason.
         String messagesFilterCondition = " AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ?"
               + " AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1))))";
               sql += messagesFilterCondition;
         sql += " AND MESSAGE_FUNCTION_TYPE <> 7";
         sql += " AND MESSAGE_FUNCTION_TYPE <> 11;";
         String[] selectionArgs = { Integer.toString(type), driverId, driverId };

         cursor = db.rawQuery(sql, selectionArgs);
         while (cursor.moveToNext())
         {
            IMessage m = generateMessage(cursor);
            // Form messages are also dropped when the smart form app setting is off, after the
            // query, so the SQL result can hold more rows than the list.
            if(m.getMessageType()==2 && !Config.getInstance().getSettingModule().isEnableSmartFormApp())
            {
               continue;
            }
            messageList.add(m);
         }
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268435713, LOG_TAG, "getMessagesByType", ex);
         messageList = null;
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }
      return messageList;
   }

   /**
    * True only when exactly one message_store row was changed; zero or several matching rows give
    * false.
    */
   public boolean updateStopDepartureTime(String messageId, DTDateTime dateTime)
   {
      int count = -1;
      try
      {
         SQLiteDatabase db = mDbHelper.getWritableDatabase();

         ContentValues cv = new ContentValues();
         cv.put("COLUMN_STOP_DEAPRTURE_TIME", dateTime.getTime());
         count = db.update("message_store", cv, "MESSAGE_ID = ?", new String[] { messageId });
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268435713, LOG_TAG, "updateStopDepartureTime()", ex);
      }
      return count == 1 ? true : false;
   }

   public boolean updateStopArrivalTime(String messageId, DTDateTime dateTime)
   {
      int count = -1;
      try
      {
         SQLiteDatabase db = mDbHelper.getWritableDatabase();

         ContentValues cv = new ContentValues();
         cv.put("COLUMN_STOP_ARRIVAL_TIME", dateTime.getTime());
         count = db.update("message_store", cv, "MESSAGE_ID = ?", new String[] { messageId });
      }
      catch (SQLiteException ex)
      {
         SysLog.error(268435713, LOG_TAG, "updateStopArrivalTime()", ex);
      }
      return count == 1 ? true : false;
   }

}
