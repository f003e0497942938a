package com.dorderix.messaging.util;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dorderix.messaging.contract.IMessage;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import java.util.List;

/*
 * Table and column constants, the database singleton, table creation, drop and upgrade logic,
 * and a bulk save helper.
 */
public class MessageDatabaseHelper
{
  private static final String LOG_TAG = MessageDatabaseHelper.class.getSimpleName();
  
  private static MessageDatabaseHelper INSTANCE = null;
  public static final String MARK_FOR_DELETE = "0";
  private SQLiteOpenHelper mDbHelper;
  
  private static final String MESSAGE_TABLE = "message_store";

  private static final String MESSAGE_SYNC_TIME = "MESSAGE_SYNC_TIME";

  private static final String MESSAGE_INBOX_SYNC_TIME = "MESSAGE_INBOX_SYNC_TIME";

  private static final String MESSAGE_SORT_FLAG = "MESSAGE_SORT_FLAG";
  
  private static final String MESSAGE_ATTR_TABLE = "message_attr_store";
  
  private static final String MESSAGE_SETTINGS_TABLE = "message_settings_table";
  
  private static final String SCHEDULE_STOP_STATUS_TABLE = "schedule_stop_status_table";
  
  private static final String REPLY_FORM_MESSAGE_TABLE = "reply_form_message_table";
  
  /**
   * Reply Form Message Table Columns
   */
  private static final String REPLY_FORM_MESSAGE_UID = "UID";
  
  private static final String REPLY_FORM_MESSAGE_REPLIED_MESSAGE_ID = "REPLIED_MESSAGE_ID";

  private static final String REPLY_FORM_MESSAGE_REPLY_MESSAGE_ID = "REPLY_MESSAGE_ID";

  private static final String REPLY_FORM_MESSAGE_REPLY_MESSAGE_FORM_TEMPLATE_NUMBER = "REPLY_MESSAGE_FORM_TEMPLATE_NUMBER";

  private static final String REPLY_FORM_MESSAGE_REPLY_MESSAGE_FORM_TEMPLATE_ID = "REPLY_MESSAGE_FORM_TEMPLATE_ID";

  private static final String REPLY_FORM_MESSAGE_REPLY_MESSAGE_SEND_STATUS = "REPLY_MESSAGE_SEND_STATUS";
  
  /**
   * Message Settings Table Columns
   */
  private static final String MESSAGE_SETTINGS_COLUMN_ID = "ID";
  
  private static final String MESSAGE_SETTINGS_COLUMN_DRIVER_ID = "DRIVER_ID";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_SHOW_VIRTUAL_KEY_BOARD = "IS_NEED_SHOW_VIRTUAL_KEY_BOARD";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_TEXT_TO_SPEECH_IN_MOTION = "IS_NEED_TEXT_TO_SPEECH_IN_MOTION";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_TEXT_TO_SPEECH_STOPPED = "IS_NEED_TEXT_TO_SPEECH_STOPPED";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_ACKNOWLEDGE_RECEIVED = "IS_NEED_ACKNOWLEDGE_RECEIVED";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_ACKNOWLEDGE_READ = "IS_NEED_ACKNOWLEDGE_READ";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_REPLY = "IS_NEED_REPLY";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_DELETE_AFTER_RECEIVED = "IS_DELETE_AFTER_RECEIVED";
  
  private static final String MESSAGE_SETTINGS_COLUMN_MAX_IMG_FILE_SIZE = "MAX_IMG_FILE_SIZE";

  /**
   * Message Attribute Table Columns
   */
  private static final String MESSAGE_ATTR_COLUMN_ID = "ID";
  
  private static final String MESSAGE_ATTR_COLUMN_DRIVER_ID = "DRIVER_ID";
  
  private static final String MESSAGE_ATTR_COLUMN_ATTR_DATA = "ATTR_DATA";
  
  private static final String MESSAGE_ATTR_COLUMN_NAME = "NAME";
  
  /**
   * One positional parameter, form_template_user_id. A message is kept if it is not MESSAGE_TYPE
   * 2, or if it has a non-negative form ID and either has send status 286261264 or uses a template
   * that is neither Type 2 nor automated for that user. A negative COLUMN_FORM_ID is always
   * excluded when MESSAGE_TYPE is 2.
   */
  private static final String NOT_AUTOMATIC_OR_STOP_FORM_MESSAGE_FOR_OUTBOX = 
          "((MESSAGE_TYPE <> 2) OR " + // exclude scheduled stop form message
          "(COLUMN_FORM_ID >= 0 AND " + // exclude other system or automatic form messages in the outbox 
          "((MESSAGE_SEND_STATUS = 286261264) OR " + // failed to send form messages
          "(COLUMN_FORM_ID NOT IN(" + 
          "SELECT form_template_id" + 
          " FROM form_message_template_table" + 
          " WHERE form_template_user_id = ?" + 
          " AND (Type = 2 OR " + 
          "IsAutomated = 1" + "))))))";

  
  /**
   * One positional parameter, form_template_user_id. This is the same as the outbox filter but
   * without the send-status exception, and templates of Type 9 and 10 are also excluded.
   */
  private static final String NOT_AUTOMATIC_OR_SCHEDULE_STOP_OR_INSPECTION_MESSAGE = 
          "((MESSAGE_TYPE <> 2) OR " + // exclude scheduled stop form message
          "(COLUMN_FORM_ID >= 0 AND " + // exclude other system or automatic form messages in the outbox 
          "COLUMN_FORM_ID NOT IN(" + 
          "SELECT form_template_id" + 
          " FROM form_message_template_table" + 
          " WHERE form_template_user_id = ?" + 
          " AND (Type = 2 OR " + 
          "Type = 9 OR " + 
          "Type = 10 OR " + 
          "IsAutomated = 1" + "))))";
 
  /**
   * One positional parameter, form_template_user_id. Here only Type 2 templates are excluded, and
   * function types 7 and 11 are also left out because they are queried separately.
   */
  private static final String NOT_SCHEDULE_STOP_MESSAGE = 
          "((MESSAGE_TYPE <> 2) OR " + // exclude scheduled stop form message
          "(COLUMN_FORM_ID >= 0 AND " + // exclude other system or automatic form messages in the outbox 
          "MESSAGE_FUNCTION_TYPE <> 7" +   // excluding explicit NON_FORM_INBOX_REFERENCE_FORMS query
          " AND MESSAGE_FUNCTION_TYPE <> 11" +   // excluding explicit NON_FORM_INBOX_SCHEDULED_STOP_FORMS query
          " AND COLUMN_FORM_ID NOT IN(" + 
          "SELECT form_template_id" + 
          " FROM form_message_template_table" + 
          " WHERE form_template_user_id = ?" + 
          " AND Type = 2" + ")))";

  private static final String IS_FORM_MESSAGE_TEMPLATE_EXIST = "SELECT COUNT(*) FROM form_message_template_table" + 
                                                               " WHERE form_template_id = ?" +
                                                               " AND form_template_user_id = ?" +
                                                               " ;"
                                                               ;
  /**
   * Counts only inbound templates that are flagged neither MARK_DELETED_FOR_LOCAL nor
   * MarkForDelete. A nonzero result means a usable template with this number exists for the user.
   */
  private static final String IS_FORM_MESSAGE_TEMPLATE_EXIST_BY_FORMNUMBER = "SELECT COUNT(*) FROM form_message_template_table" + 
      " WHERE FormNumber = ?" +
      " AND form_template_user_id = ?" +
      " AND Direction = 'Inbound'" +
      " AND MARK_DELETED_FOR_LOCAL = 0" +
      " AND MarkForDelete = 0;";
  
  private static final String IS_FORM_CATEGORY_EXIST = "SELECT COUNT(*) FROM form_category_table" + 
                                                       " WHERE form_category_sid = ?" +
                                                       " AND form_driver_id = ?" +
                                                       " ;"
                                                       ;

  /**
   * Four parameters in order: message ID, field name, and then a name that is matched against
   * either the local name or the image name.
   */
  private static final String IS_FORM_ATTACHMENT_EXIST = "SELECT COUNT(*) FROM form_attachment_table" +
                                                           " WHERE form_attachment_message_id = ?" + 
                                                           " AND form_attachment_field_name = ?" +
                                                           " AND " + "(form_attachment_local_name = ?" + 
                                                           " OR form_attachment_image_name = ?" + ")" +
                                                           " ;";
  
  
  private static final String IS_ATTR_DATA_EXIST = "SELECT COUNT(*) FROM " + MESSAGE_ATTR_TABLE + 
                                                    " WHERE " + MESSAGE_ATTR_COLUMN_NAME + " = ?" + " AND " + 
                                                    MESSAGE_ATTR_COLUMN_DRIVER_ID + " = ?" + " ;";

  /**
   * SCHEDULE_STOP_STATUS_COLUMN_MESSAGE_ID is the primary key of this table, so this query returns
   * at most one row.
   */
  private static final String SCHEDULE_GET_STOP_STATUS_BY_MESSAGE_ID =
      "SELECT * FROM " + MessageDatabaseHelper.SCHEDULE_STOP_STATUS_TABLE + 
      " WHERE " + MessageDatabaseHelper.SCHEDULE_STOP_STATUS_COLUMN_MESSAGE_ID + " = ?" +
      " ;";
  
  /**
   * Schedule stop status columns
   */
  private static final String SCHEDULE_STOP_STATUS_COLUMN_MESSAGE_ID = "schedule_stop_status_column_message_id";
  
  private static final String SCHEDULE_STOP_STATUS_COLUMN_DRIVER_ID = "schedule_stop_status_column_driver_id";
  
  private static final String SCHEDULE_STOP_STATUS_COLUMN_STOP_STATUS = "schedule_stop_status_column_stop_status";
  
  private static final String SCHEDULE_STOP_STATUS_COLUMN_LAST_STATUS_TIME = "schedule_stop_status_column_last_status_time";
  
  private static final String SCHEDULE_STOP_STATUS_COLUMN_ARRIVAL_TIME = "schedule_stop_status_column_arrival_time";
  
  private static final String SCHEDULE_STOP_STATUS_COLUMN_UNPLANNED_UUID = "schedule_stop_status_column_unplanned_uuid";
  
  private static final String SCHEDULE_STOP_STATUS_COLUMN_DETENTION_NUMBER = "schedule_stop_status_column_detention_number";
  
  private static final String SCHEDULE_STOP_STATUS_COLUMN_RELATED_LOCATION = "schedule_stop_status_column_related_location";
  
  /**
   * Make the CTOR private, this is a singleton.
   */
  private MessageDatabaseHelper()
  {
    // The underlying open helper comes from RecStoreUtils for the app context. This class does not
    // create or open the database itself.
    mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
  }

  /**
   * Get the singleton instance.
   */
  public static MessageDatabaseHelper getInstance()
  {
    // The check and the assignment are not synchronized, so two threads calling this for the first
    // time at the same moment could each build an instance.
    if (INSTANCE == null)
    {
      INSTANCE = new MessageDatabaseHelper();
    }
    return INSTANCE;
  }
  
  public void onCreate(SQLiteDatabase db)  {

    // The columns here must stay in step with onUpgrade. A fresh install gets
    // MESSAGE_FUNCTION_TYPE, COLUMN_TRIP_SID and COLUMN_STOP_SID directly, and an older database
    // gets them through ALTER TABLE, so a column added here also needs a matching upgrade step
    // with the same default.
    String dcm_attr_cmd = "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE + " (" + " MESSAGE_ID varchar(400) PRIMARY KEY"
        + ", DRIVER_ID TEXT" + ", MESSAGE_TITLE TEXT" + ", MESSAGE_BODY TEXT" + ", MESSAGE_SENDER_NAME TEXT"
        + ", MESSAGE_BOX INTEGER" + ", MESSAGE_PRIORITY INTEGER" + ", MESSAGE_TYPE INTEGER"
        + ", MESSAGE_SENT_TIME INTEGER" + ", MESSAGE_SEND_STATUS INTEGER" + ", MESSAGE_IS_NEED_REPLY INTEGER"
        + ", MESSAGE_REPLIED_TIME INTEGER" + ", MESSAGE_REPLY_MESSAGE_ID varchar(400)"
        + ", MESSAGE_IS_FINISH_REPLY INTEGER" + ", IS_NEED_ACKNOWLEDGE_RECEIVED INTEGER"
        + ", RECEIVED_TIME INTEGER" + ", IS_FINISH_ACKNOWLEDGE_RECEIVED INTEGER"
        + ", IS_NEED_ACKNOWLEDGE_READ INTEGER" + ", READ_TIME INTEGER" + ", IS_FINISH_ACKNOWLEDGE_READ INTEGER"
        + ", COLUMN_FORM_ID INTEGER" + ", COLUMN_FORM_NUMBER varchar(400)" + ", COLUMN_FORM_VERSION varchar(1)"
        + ", MESSAGE_FUNCTION_TYPE INTEGER DEFAULT 1" +
        ", RELAY_SERIAL_NUMBER INTEGER" +
        ", MARKED_DELETED INTEGER" +
        // Activity SIDs and the unplanned stop/activity UUIDs
        ", COLUMN_PLAN_ACTIVITY_SID INTEGER" + ", COLUMN_ACTUAL_ACTIVITY_SID INTEGER" +
        ", COLUMN_ACTIVITY_TRIP_SID INTEGER" + " " +
        ", COLUMN_UNPLANNED_STOP_UUID TEXT" + ", COLUMN_UNPLANNED_ACTIVITY_UUID TEXT"
        + ", COLUMN_STOP_ARRIVAL_TIME INTEGER" + ", COLUMN_STOP_DEAPRTURE_TIME INTEGER"
        + ", COLUMN_TRIP_SID INTEGER DEFAULT 0" + ", COLUMN_STOP_SID INTEGER DEFAULT 0"
        + ");";
    db.execSQL(dcm_attr_cmd);

    // Nothing in the table definition stops NAME and DRIVER_ID from repeating, so
    // IS_ATTR_DATA_EXIST is there to check for an existing row.
    String dcm_store_cmd = "CREATE TABLE IF NOT EXISTS " + MESSAGE_ATTR_TABLE + " (" + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", DRIVER_ID TEXT" + ", NAME TEXT" + ", ATTR_DATA TEXT" + " );";
    db.execSQL(dcm_store_cmd);
    
    // DRIVER_ID is UNIQUE, so each driver has at most one settings row, and inserting a second row
    // for the same driver fails.
    String dcm_message_settings_cmd = "CREATE TABLE IF NOT EXISTS " + MESSAGE_SETTINGS_TABLE + " (" + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", DRIVER_ID TEXT UNIQUE" + ", IS_NEED_SHOW_VIRTUAL_KEY_BOARD INTEGER" + ", IS_NEED_TEXT_TO_SPEECH_IN_MOTION INTEGER" 
        + ", IS_NEED_TEXT_TO_SPEECH_STOPPED INTEGER" + ", IS_NEED_ACKNOWLEDGE_RECEIVED INTEGER" 
        + ", IS_NEED_ACKNOWLEDGE_READ INTEGER" + ", IS_NEED_REPLY INTEGER" 
        + ", IS_DELETE_AFTER_RECEIVED INTEGER" + ", MAX_IMG_FILE_SIZE INTEGER " + " );";
    db.execSQL(dcm_message_settings_cmd);
    
    // SQLite accepts BOLB as a type name and gives it BLOB affinity, so the column holds raw
    // bytes.
    String dcm_form_template_cmd = "CREATE TABLE IF NOT EXISTS form_message_template_table" + " (" + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", form_template_id INTEGER" + ", form_template_user_id varchar(400)" 
        + ", CompanyIdentity varchar(400)" + ", OrganizationSid INTEGER" + ", CategorySid INTEGER" 
        + ", ReplyForms BOLB" + ", MarkForDelete INTEGER" + ", ModifiedBy INTEGER" 
        + ", ModifiedDate INTEGER" + ", Body BOLB" + ", FormNumber varchar(400)" 
        + ", Title varchar(400)" + ", Priority INTEGER" + ", IsTesting INTEGER" + ", Version varchar(1)"
        + ", Description TEXT" + ", Direction TEXT"+ ", Status varchar(100)" + ", IsArchivable INTEGER" 
        + ", Type INTEGER" + ", IsAutomated INTEGER" + ", SubjectDisplayField TEXT" 
        + ", EventTrigger TEXT" + ", MARK_DELETED_FOR_LOCAL INTEGER" + ", CHECK_SUM INTEGER"
        + ", ScheduledStopType varchar(20)" 
        + " ); ";
    db.execSQL(dcm_form_template_cmd);
    
    String dcm_form_message_data_cmd = "CREATE TABLE IF NOT EXISTS form_message_data_table" + " (" + " form_message_data_primary_key INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", MESSAGE_ID varchar(400)" + ", form_message_data_field_name TEXT" + ", form_message_data_field_data TEXT" + ", form_message_data_field_container_name TEXT" 
        + ", form_message_data_field_current_repeat_count INTEGER" + " );";
    db.execSQL(dcm_form_message_data_cmd);
    
    String dcm_form_category_cmd = "CREATE TABLE IF NOT EXISTS form_category_table" + " (" + " id INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", form_category_sid INTEGER" + ", form_driver_id varchar(400)" + ", form_category_id varchar(400)" + ", form_category_name varchar(400)" 
        + ", form_category_mark_for_deleted INTEGER" + ", form_category_modified_by INTEGER" + ", form_category_modified_date INTEGER"
        + " );";
    db.execSQL(dcm_form_category_cmd);
    
    String dcm_form_attachment_cmd = "CREATE TABLE IF NOT EXISTS form_attachment_table" + " (" + " form_attachment_id INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", form_attachment_local_name varchar(100)" + ", form_attachment_message_id varchar(400)" + ", form_attachment_field_name TEXT" + ", form_attachment_image_name varchar(100)" 
        + ", form_attachment_type INTEGER" + ", form_check_sum TEXT" + ", form_attachment_image_type INTEGER"+");";
    //checksum is NUll on the server for form attachment, especially scan images, so cannot set the value to not null.
    db.execSQL(dcm_form_attachment_cmd);
    
    // The message ID is the primary key, so a message has at most one stop status row.
    String dcm_schedule_stop_status_cmd = "CREATE TABLE IF NOT EXISTS " + SCHEDULE_STOP_STATUS_TABLE + " ( " + SCHEDULE_STOP_STATUS_COLUMN_MESSAGE_ID + " varchar(400) PRIMARY KEY"
        + ", " + SCHEDULE_STOP_STATUS_COLUMN_DRIVER_ID + " varchar(400)" 
        + ", " + SCHEDULE_STOP_STATUS_COLUMN_STOP_STATUS + " INTEGER" + ", " + SCHEDULE_STOP_STATUS_COLUMN_LAST_STATUS_TIME + " INTEGER" 
        + ", " + SCHEDULE_STOP_STATUS_COLUMN_ARRIVAL_TIME + " INTEGER" + ", " + SCHEDULE_STOP_STATUS_COLUMN_UNPLANNED_UUID + " varchar(400)"
        + ", " + SCHEDULE_STOP_STATUS_COLUMN_DETENTION_NUMBER + " INTEGER" + ", " + SCHEDULE_STOP_STATUS_COLUMN_RELATED_LOCATION + " varchar(20)" 
        + " );";
    db.execSQL(dcm_schedule_stop_status_cmd);
    
    String dcm_reply_form_message_cmd = "CREATE TABLE IF NOT EXISTS " + REPLY_FORM_MESSAGE_TABLE + " ( " + REPLY_FORM_MESSAGE_UID + " INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", " + REPLY_FORM_MESSAGE_REPLIED_MESSAGE_ID + " varchar(400)" 
        + ", " + REPLY_FORM_MESSAGE_REPLY_MESSAGE_ID + " varchar(400)" + ", " + REPLY_FORM_MESSAGE_REPLY_MESSAGE_FORM_TEMPLATE_NUMBER + " varchar(400)" 
        + ", " + REPLY_FORM_MESSAGE_REPLY_MESSAGE_FORM_TEMPLATE_ID  + " INTEGER" + ", " + REPLY_FORM_MESSAGE_REPLY_MESSAGE_SEND_STATUS  + " INTEGER" + ");";
    db.execSQL(dcm_reply_form_message_cmd);
  }

  /**
   * Removes every table that onCreate makes, and IF EXISTS lets it run on a partly created
   * database. Any table added to onCreate should also be dropped here, or a rebuild will keep its
   * old rows.
   */
  public void dropStorage(SQLiteDatabase db)
  {
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",MessageDatabaseHelper.MESSAGE_TABLE));
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",MessageDatabaseHelper.MESSAGE_ATTR_TABLE));
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",MessageDatabaseHelper.MESSAGE_SETTINGS_TABLE));
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s","form_message_template_table"));
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s","form_message_data_table"));
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s","form_category_table"));
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s","form_attachment_table"));
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",MessageDatabaseHelper.SCHEDULE_STOP_STATUS_TABLE));
    db.execSQL(String.format("DROP TABLE IF EXISTS %1$s",MessageDatabaseHelper.REPLY_FORM_MESSAGE_TABLE));
  }

  /**
   * Upgrade code goes here. Called based on the oldVersion, so previous upgrade code is blocked
   * if the the current upgrade code is installed.
   */
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Each block tests only the stored version, not newVersion, so a database several versions
    // behind runs every later block in order in one pass. For example, oldVersion 30 adds
    // MESSAGE_FUNCTION_TYPE and then COLUMN_TRIP_SID and COLUMN_STOP_SID, while oldVersion 40 gets
    // only the last two. A new step must use a higher bound and go after the existing ones.
    if (oldVersion < 33)
    {
      // Existing rows get the value 1 for the new column, which matches the DEFAULT 1 that
      // onCreate declares, so upgraded and fresh installs agree.
      String cmd = String.format("ALTER TABLE %1$s ADD %2$s INTEGER DEFAULT 1;",
            MessageDatabaseHelper.MESSAGE_TABLE, "MESSAGE_FUNCTION_TYPE");
        db.execSQL(cmd);
    } 
    if (oldVersion < 53)
    {
      // Existing rows get 0 for trip and stop SID, the same default that onCreate declares for
      // these columns.
      String cmd = String.format("ALTER TABLE %1$s ADD COLUMN %2$s INTEGER DEFAULT 0;",
            MessageDatabaseHelper.MESSAGE_TABLE, "COLUMN_TRIP_SID");
      db.execSQL(cmd);
      String stopSidCmd = String.format("ALTER TABLE %1$s ADD COLUMN %2$s INTEGER DEFAULT 0;",
            MessageDatabaseHelper.MESSAGE_TABLE, "COLUMN_STOP_SID");
        db.execSQL(stopSidCmd);
    }
  }
  
  /**
   * Save each message in the list.
   */
  public void save(List<IMessage> messages)
  {
    // A null list throws, and an empty list does nothing. Each message is saved on its own, with
    // no transaction around the loop, so a failure partway through leaves the earlier messages
    // saved.
    for (IMessage message: messages)
    {
      save(message);
    }
  }

}
