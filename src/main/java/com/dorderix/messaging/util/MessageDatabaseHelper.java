package com.dorderix.messaging.util;

/**
 * Database helper for the message, form and form category tables.
 */
public class MessageDatabaseHelper {

	/**message id field*/
	private static final String COLUMN_ID = "MESSAGE_ID";

	/**driver id*/
	private static final String COLUMN_DRIVER_ID = "DRIVER_ID";

	/**message title filed*/
	private static final String COLUMN_TITLE = "MESSAGE_TITLE";

	/**message body filed*/
	public static final String COLUMN_BODY = "MESSAGE_BODY";

	/**message box field*/
	public static final String COLUMN_BOX = "MESSAGE_BOX";

	/**message priority filed*/
	private static final String COLUMN_PRIORITY = "MESSAGE_PRIORITY";

	/**message type filed*/
	private static final String COLUMN_TYPE = "MESSAGE_TYPE";

	/**message function type filed*/
	private static final String COLUMN_MESSAGE_FUNCTION_TYPE = "MESSAGE_FUNCTION_TYPE";

	/**message sent date filed*/
	private static final String COLUMN_SENT_TIME = "MESSAGE_SENT_TIME";

	/**message send status field*/
	public static final String COLUMN_SEND_STATUS = "MESSAGE_SEND_STATUS";

	/**message is delete filed*/
	public static final String COLUMN_MESSAGE_MARKED_DELETED = "MARKED_DELETED";

	/**message is need reply filed*/
	private static final String COLUMN_IS_NEED_REPLY = "MESSAGE_IS_NEED_REPLY";

	/**message replied time filed*/
	public static final String COLUMN_REPLIED_TIME = "MESSAGE_REPLIED_TIME";

	/**message replied to id filed*/
	private static final String COLUMN_REPLY_MESSAGE_ID = "MESSAGE_REPLY_MESSAGE_ID";

	/**message is replied filed*/
	public static final String COLUMN_IS_FINISH_REPLY = "MESSAGE_IS_FINISH_REPLY";

	/**message is need received ack filed*/
	private static final String COLUMN_IS_NEED_ACKNOWLEDGE_RECEIVED = "IS_NEED_ACKNOWLEDGE_RECEIVED";

	/**message received date filed*/
	public static final String COLUMN_RECEIVED_TIME = "RECEIVED_TIME";

	/**message is acknowledge received filed*/
	public static final String COLUMN_IS_FINISH_ACKNOWLEDGE_RECEIVED = "IS_FINISH_ACKNOWLEDGE_RECEIVED";

	/**message is need read ack filed*/
	private static final String COLUMN_IS_NEED_ACKNOWLEDGE_READ = "IS_NEED_ACKNOWLEDGE_READ";

	/**message read date filed*/
	public static final String COLUMN_READ_TIME = "READ_TIME";

	/**message is acknowledge read filed*/
	public static final String COLUMN_IS_FINISH_ACKNOWLEDGE_READ = "IS_FINISH_ACKNOWLEDGE_READ";

	/**message sender name field*/
	private static final String COLUMN_SENDER_NAME = "MESSAGE_SENDER_NAME";

	/**message form id field*/
	private static final String COLUMN_FORM_ID = "COLUMN_FORM_ID";

	/**message form number field*/
	private static final String COLUMN_FORM_NUMBER = "COLUMN_FORM_NUMBER";

	/**message form version field*/
	private static final String COLUMN_FORM_VERSION = "COLUMN_FORM_VERSION";

	/**message relay serial number field*/
	private static final String COLUMN_RELAY_SERIAL_NUMBER = "RELAY_SERIAL_NUMBER";

	/**create message table sql*/
	private static final String CREATE_SQL_MESSAGES = "CREATE TABLE IF NOT EXISTS " +
			"message_store ( " +
			"MESSAGE_ID varchar(400) PRIMARY KEY, " +
			"DRIVER_ID TEXT, MESSAGE_TITLE TEXT, " +
			"MESSAGE_BODY TEXT, " +
			"MESSAGE_SENDER_NAME TEXT, " +
			"MESSAGE_BOX INTEGER, " +
			"MESSAGE_PRIORITY INTEGER, " +
			"MESSAGE_TYPE INTEGER, " +
			"MESSAGE_SENT_TIME INTEGER, " +
			"MESSAGE_SEND_STATUS INTEGER, " +
			"MESSAGE_IS_NEED_REPLY INTEGER, " +
			"MESSAGE_REPLIED_TIME INTEGER, " +
			"MESSAGE_REPLY_MESSAGE_ID varchar(400), " +
			"MESSAGE_IS_FINISH_REPLY INTEGER, " +
			"IS_NEED_ACKNOWLEDGE_RECEIVED INTEGER, " +
			"RECEIVED_TIME INTEGER, " +
			"IS_FINISH_ACKNOWLEDGE_RECEIVED INTEGER, " +
			"IS_NEED_ACKNOWLEDGE_READ INTEGER, " +
			"READ_TIME INTEGER, " +
			"IS_FINISH_ACKNOWLEDGE_READ INTEGER, " +
			"COLUMN_FORM_ID INTEGER, " +
			"COLUMN_FORM_NUMBER varchar(400), " +
			"COLUMN_FORM_VERSION varchar(1), " +
			"MESSAGE_FUNCTION_TYPE INTEGER DEFAULT 1, " +
			"RELAY_SERIAL_NUMBER INTEGER, " +
			"MARKED_DELETED INTEGER, " +
			"COLUMN_PLAN_ACTIVITY_SID INTEGER, " +
			"COLUMN_ACTUAL_ACTIVITY_SID INTEGER, " +
			"COLUMN_ACTIVITY_TRIP_SID INTEGER " +
			", COLUMN_UNPLANNED_STOP_UUID TEXT, " +
			"COLUMN_UNPLANNED_ACTIVITY_UUID TEXT, " +
			"COLUMN_STOP_ARRIVAL_TIME INTEGER, " +
			"COLUMN_STOP_DEAPRTURE_TIME INTEGER, " +
			"COLUMN_TRIP_SID INTEGER DEFAULT 0, " +
			"COLUMN_STOP_SID INTEGER DEFAULT 0);";

	/**create message settings table sql*/
	private static final String CREATE_SQL_MESSAGE_SETTINGS = "CREATE TABLE IF NOT EXISTS message_settings_table ( ID INTEGER PRIMARY KEY AUTOINCREMENT, DRIVER_ID TEXT UNIQUE, IS_NEED_SHOW_VIRTUAL_KEY_BOARD INTEGER, IS_NEED_TEXT_TO_SPEECH_IN_MOTION INTEGER, IS_NEED_TEXT_TO_SPEECH_STOPPED INTEGER, IS_NEED_ACKNOWLEDGE_RECEIVED INTEGER, IS_NEED_ACKNOWLEDGE_READ INTEGER, IS_NEED_REPLY INTEGER, IS_DELETE_AFTER_RECEIVED INTEGER, MAX_IMG_FILE_SIZE INTEGER  );";

	/**create message attribute table sql*/
	private static final String CREATE_SQL_MESSAGE_ATTR_TABLE = "CREATE TABLE IF NOT EXISTS message_attr_store ( ID INTEGER PRIMARY KEY AUTOINCREMENT, DRIVER_ID TEXT, NAME TEXT, ATTR_DATA TEXT );";

	//columns for form template table
	/**formId field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_TEMPLATE_ID = "form_template_id";

	/**Driver id*/
	private static final String FORM_TEMPLATE_COLUMN_DRIVER_ID = "form_template_user_id";

	/**primary key id*/
	private static final String FORM_TEMPLATE_COLUMN_ID = "ID";

	/**company id field*/
	private static final String FORM_TEMPLATE_COLUMN_COMPANY_INDENTITY = "CompanyIdentity";

	/**organization sid filed*/
	private static final String FORM_TEMPLATE_COLUMN_ORGANIZATION_SID = "OrganizationSid";

	/**category sid field*/
	private static final String FORM_TEMPLATE_COLUMN_CATEGORY_SID = "CategorySid";

	/**reply forms field*/
	private static final String FORM_TEMPLATE_COLUMN_REPLY_FORMS = "ReplyForms";

	/*** form body field*/
	private static final String FORM_TEMPLATE_COLUMN_BODY = "Body";

	/*** is mark deleted filed*/
	private static final String FORM_TEMPLATE_COLUMN_MARK_FOR_DELETED = "MarkForDelete";

	/**form modified by field*/
	private static final String FORM_TEMPLATE_COLUMN_MODIFIED_BY = "ModifiedBy";

	/**form version field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_VERSION = "Version";

	/**form number field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_NUMBER = "FormNumber";

	/**form title field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_TITLE = "Title";

	/**form priority field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_PRIORITY = "Priority";

	/**form testing filed*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_ISTESTING = "IsTesting";

	/**form description field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_DESCRIPTION = "Description";

	/**from direction field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_DIRECTION = "Direction";

	/*** modified date field*/
	private static final String FORM_TEMPLATE_COLUMN_MODIFIED_DATE = "ModifiedDate";

	/**from status field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_STATUS = "Status";

	/**form is archivable field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_IS_ARCHIVABLE = "IsArchivable";

	/**form type field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_TYPE = "Type";

	/**form is automated filed*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_IS_AUTOMATED = "IsAutomated";

	/**form subject display field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_SUBJECT_DISPLAY_FIELD = "SubjectDisplayField";

	/**form event trigger field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_EVENT_TRIGGER = "EventTrigger";

	/**form is deleted by loacl filed*/
	private static final String FORM_TEMPLATE_COLUMN_MARK_DELETED_FOR_LOCAL = "MARK_DELETED_FOR_LOCAL";

	/**form check sum fied*/
	private static final String FORM_TEMPLATE_COLUMN_CHECK_SUM = "CHECK_SUM";

	/**form schedule stop type field*/
	private static final String FORM_TEMPLATE_COLUMN_FORM_SCHEDULE_STOP_TYPE = "ScheduledStopType";

	/**form template table name*/
	private static final String FORM_TEMPLATE_TABLE = "form_message_template_table";

	/**message global validation fucntion field*/
	private static final String FORM_GLOBAL_VALIDATION_FUNCTION = "FORM_GLOBAL_VALIDATION_FUNCTION";

	/**form and form category sync time key*/
	private static final String FORM_AND_FORM_CATEGORY_SYNC_TIME = "FORM_TEMPLATE_SYNC_TIME";

	/**form template table columns*/
	private static final String FORM_TEMPLATE_ALL_HEADER_COLUMN = FORM_TEMPLATE_COLUMN_FORM_TEMPLATE_ID + ", " +
			FORM_TEMPLATE_COLUMN_DRIVER_ID + ", " +
			FORM_TEMPLATE_COLUMN_COMPANY_INDENTITY + ", " +
			FORM_TEMPLATE_COLUMN_ORGANIZATION_SID + ", " +
			FORM_TEMPLATE_COLUMN_CATEGORY_SID + ", " +
			FORM_TEMPLATE_COLUMN_REPLY_FORMS + ", " +
			FORM_TEMPLATE_COLUMN_MARK_FOR_DELETED + ", " +
			FORM_TEMPLATE_COLUMN_MODIFIED_BY + ", " +
			FORM_TEMPLATE_COLUMN_MODIFIED_DATE + ", " +
			FORM_TEMPLATE_COLUMN_FORM_NUMBER + ", " +
			FORM_TEMPLATE_COLUMN_FORM_TITLE + ", " +
			FORM_TEMPLATE_COLUMN_FORM_PRIORITY + ", " +
			FORM_TEMPLATE_COLUMN_FORM_ISTESTING + ", " +
			FORM_TEMPLATE_COLUMN_FORM_DESCRIPTION + ", " +
			FORM_TEMPLATE_COLUMN_FORM_DIRECTION + ", " +
			FORM_TEMPLATE_COLUMN_FORM_STATUS + ", " +
			FORM_TEMPLATE_COLUMN_FORM_IS_ARCHIVABLE + ", " +
			FORM_TEMPLATE_COLUMN_FORM_TYPE + ", " +
			FORM_TEMPLATE_COLUMN_FORM_IS_AUTOMATED + ", " +
			FORM_TEMPLATE_COLUMN_FORM_SUBJECT_DISPLAY_FIELD + ", " +
			FORM_TEMPLATE_COLUMN_FORM_EVENT_TRIGGER + ", " +
			FORM_TEMPLATE_COLUMN_MARK_DELETED_FOR_LOCAL + ", " +
			FORM_TEMPLATE_COLUMN_CHECK_SUM + ", " +
			FORM_TEMPLATE_COLUMN_FORM_VERSION + ", " +
			FORM_TEMPLATE_COLUMN_FORM_SCHEDULE_STOP_TYPE;

	/**form template table columns with the highest version*/
	private static final String FORM_TEMPLATE_ALL_HEADER_COLUMN_BY_FORM_NUMBER = FORM_TEMPLATE_COLUMN_FORM_TEMPLATE_ID + ", " +
			FORM_TEMPLATE_COLUMN_DRIVER_ID + ", " +
			FORM_TEMPLATE_COLUMN_COMPANY_INDENTITY + ", " +
			FORM_TEMPLATE_COLUMN_ORGANIZATION_SID + ", " +
			FORM_TEMPLATE_COLUMN_CATEGORY_SID + ", " +
			FORM_TEMPLATE_COLUMN_REPLY_FORMS + ", " +
			FORM_TEMPLATE_COLUMN_MARK_FOR_DELETED + ", " +
			FORM_TEMPLATE_COLUMN_MODIFIED_BY + ", " +
			FORM_TEMPLATE_COLUMN_MODIFIED_DATE + ", " +
			FORM_TEMPLATE_COLUMN_FORM_NUMBER + ", " +
			FORM_TEMPLATE_COLUMN_FORM_TITLE + ", " +
			FORM_TEMPLATE_COLUMN_FORM_PRIORITY + ", " +
			FORM_TEMPLATE_COLUMN_FORM_ISTESTING + ", " +
			FORM_TEMPLATE_COLUMN_FORM_DESCRIPTION + ", " +
			FORM_TEMPLATE_COLUMN_FORM_DIRECTION + ", " +
			FORM_TEMPLATE_COLUMN_FORM_STATUS + ", " +
			FORM_TEMPLATE_COLUMN_FORM_IS_ARCHIVABLE + ", " +
			FORM_TEMPLATE_COLUMN_FORM_TYPE + ", " +
			FORM_TEMPLATE_COLUMN_FORM_IS_AUTOMATED + ", " +
			FORM_TEMPLATE_COLUMN_FORM_SUBJECT_DISPLAY_FIELD + ", " +
			FORM_TEMPLATE_COLUMN_FORM_EVENT_TRIGGER + ", " +
			FORM_TEMPLATE_COLUMN_MARK_DELETED_FOR_LOCAL + ", " +
			FORM_TEMPLATE_COLUMN_CHECK_SUM + "," +
			"MAX(" + FORM_TEMPLATE_COLUMN_FORM_VERSION + ")" + " AS " + FORM_TEMPLATE_COLUMN_FORM_VERSION + ", " +
			FORM_TEMPLATE_COLUMN_FORM_SCHEDULE_STOP_TYPE;

	/**create form template table sql*/
	private static final String CREATE_SQL_FORM_MESSAGE_TEMPLATE = "CREATE TABLE IF NOT EXISTS " +
			FORM_TEMPLATE_TABLE + " ( " +
			FORM_TEMPLATE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			FORM_TEMPLATE_COLUMN_FORM_TEMPLATE_ID + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_DRIVER_ID + " varchar(400), " +
			FORM_TEMPLATE_COLUMN_COMPANY_INDENTITY + " varchar(400), " +
			FORM_TEMPLATE_COLUMN_ORGANIZATION_SID + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_CATEGORY_SID + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_REPLY_FORMS + " BOLB, " +
			FORM_TEMPLATE_COLUMN_MARK_FOR_DELETED + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_MODIFIED_BY + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_MODIFIED_DATE + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_BODY + " BOLB, " +
			FORM_TEMPLATE_COLUMN_FORM_NUMBER + " varchar(400), " +
			FORM_TEMPLATE_COLUMN_FORM_TITLE + " varchar(400), " +
			FORM_TEMPLATE_COLUMN_FORM_PRIORITY + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_FORM_ISTESTING + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_FORM_VERSION + " varchar(1), " +
			FORM_TEMPLATE_COLUMN_FORM_DESCRIPTION + " TEXT, " +
			FORM_TEMPLATE_COLUMN_FORM_DIRECTION + " TEXT, " +
			FORM_TEMPLATE_COLUMN_FORM_STATUS + " varchar(100), " +
			FORM_TEMPLATE_COLUMN_FORM_IS_ARCHIVABLE + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_FORM_TYPE + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_FORM_IS_AUTOMATED + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_FORM_SUBJECT_DISPLAY_FIELD + " TEXT, " +
			FORM_TEMPLATE_COLUMN_FORM_EVENT_TRIGGER + " TEXT, " +
			FORM_TEMPLATE_COLUMN_MARK_DELETED_FOR_LOCAL + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_CHECK_SUM + " INTEGER, " +
			FORM_TEMPLATE_COLUMN_FORM_SCHEDULE_STOP_TYPE + " varchar(20)" +
			" ); ";

	/**create schedule stop status table sql*/
	private static final String CREATE_SCHEDULE_STOP_TABLEE = "CREATE TABLE IF NOT EXISTS " +
			"schedule_stop_status_table ( " +
			"schedule_stop_status_column_message_id varchar(400) PRIMARY KEY, " +
			"schedule_stop_status_column_driver_id varchar(400), " +
			"schedule_stop_status_column_stop_status INTEGER, " +
			"schedule_stop_status_column_last_status_time INTEGER, " +
			"schedule_stop_status_column_arrival_time INTEGER, " +
			"schedule_stop_status_column_unplanned_uuid varchar(400), " +
			"schedule_stop_status_column_detention_number INTEGER, " +
			"schedule_stop_status_column_related_location varchar(20) " +
			");";

	/**create reply form message table sql*/
	private static final String CREATE_REPLY_FORM_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS " +
			"reply_form_message_table ( " +
			"UID INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"REPLIED_MESSAGE_ID varchar(400), " +
			"REPLY_MESSAGE_ID varchar(400), " +
			"REPLY_MESSAGE_FORM_TEMPLATE_NUMBER varchar(400), " +
			"REPLY_MESSAGE_FORM_TEMPLATE_ID INTEGER, " +
			"REPLY_MESSAGE_SEND_STATUS INTEGER" +
			");";

	/**COLUMN_TRIP_SID field*/
	private static final String COLUMN_TRIP_SID = "COLUMN_TRIP_SID";
	/**COLUMN_STOP_SID field*/
	private static final String COLUMN_STOP_SID = "COLUMN_STOP_SID";
	/**COLUMN_UNPLANNED_STOP_UUID field*/
	private static final String COLUMN_UNPLANNED_STOP_UUID = "COLUMN_UNPLANNED_STOP_UUID";
	/**COLUMN_UNPLANNED_ACTIVITY_UUID field*/
	private static final String COLUMN_UNPLANNED_ACTIVITY_UUID = "COLUMN_UNPLANNED_ACTIVITY_UUID";
	/**COLUMN_STOP_ARRIVAL_TIME field*/
	private static final String COLUMN_STOP_ARRIVAL_TIME = "COLUMN_STOP_ARRIVAL_TIME";
	/**COLUMN_STOP_DEPARTURE_TIME field*/
	private static final String COLUMN_STOP_DEPARTURE_TIME = "COLUMN_STOP_DEAPRTURE_TIME";
	/**COLUMN_PLAN_ACTIVITY_SID field*/
	private static final String COLUMN_PLAN_ACTIVITY_SID = "COLUMN_PLAN_ACTIVITY_SID";
	/**COLUMN_ACTUAL_ACTIVITY_SID field*/
	public static final String COLUMN_ACTUAL_ACTIVITY_SID = "COLUMN_ACTUAL_ACTIVITY_SID";
	/**COLUMN_ACTIVITY_TRIP_SID field*/
	private static final String COLUMN_ACTIVITY_TRIP_SID = "COLUMN_ACTIVITY_TRIP_SID";

	/**form category table columns*/
	private static final String FORM_CATEGORY_COLUMN_PRIMARY_KEY_ID = "id";
	/**form category driver id*/
	private static final String FORM_CATEGORY_COLUMN_DRIVER_ID = "form_driver_id";
	/**form category id*/
	private static final String FORM_CATEGORY_COLUMN_ID = "form_category_id";
	/**form category sid*/
	private static final String FORM_CATEGORY_COLUMN_SID = "form_category_sid";
	/**form category name*/
	private static final String FORM_CATEGORY_COLUMN_NAME = "form_category_name";
	/**form category is mark for deleted*/
	private static final String FORM_CATEGORY_COLUMN_MARK_FOR_DELETED = "form_category_mark_for_deleted";
	/**form category modify by*/
	private static final String FORM_CATEGORY_COLUMN_MODIFIED_BY = "form_category_modified_by";
	/**form category modify date*/
	private static final String FORM_CATEGORY_COLUMN_MODIFIED_DATE = "form_category_modified_date";
	/**form category table*/
	private static final String FORM_CATEGORY_TABLE = "form_category_table";
	/**query all not deleted form categories of a driver*/
	private static final String GET_ALL_FORM_CATEGORY = "SELECT " +
			FORM_CATEGORY_COLUMN_SID + "," +
			FORM_CATEGORY_COLUMN_NAME + "," +
			FORM_CATEGORY_COLUMN_MARK_FOR_DELETED +
			" FROM " + FORM_CATEGORY_TABLE +
			" WHERE " +
			FORM_CATEGORY_COLUMN_MARK_FOR_DELETED + " = 0 AND " + FORM_CATEGORY_COLUMN_DRIVER_ID + " = ?" +
			" ORDER BY " + FORM_CATEGORY_COLUMN_SID + " ASC;";

	/**form message data table columns*/
	private static final String FORM_MESSAGE_DATA_COLUMN_PRIMARY_KEY_ID = "form_message_data_primary_key";
	/**
	 * The name deliberately matches the message_store key column, and the type in the create
	 * statement matches too (varchar(400)). A form data row is tied to its message by this value
	 * alone, since no foreign key is declared. Renaming either column breaks that match.
	 */
	private static final String FORM_MESSAGE_DATA_COLUMN_MESSAGE_ID = "MESSAGE_ID"; // same column name as the message table id
	/**
	 * Form data rows have their own autoincrement key, so MESSAGE_ID is not unique here. One
	 * message can own any number of field rows, and duplicates are not rejected.
	 */
	private static final String FORM_MESSAGE_DATA_COLUMN_FIELD_NAME = "form_message_data_field_name";
	/**
	 * The field value is stored as TEXT, whatever type the form field has.
	 */
	private static final String FORM_MESSAGE_DATA_COLUMN_FIELD_DATA = "form_message_data_field_data";
	/**
	 * This is stored as TEXT next to the field name.
	 */
	private static final String FORM_MESSAGE_DATA_COLUMN_FIELD_CONTAINER_NAME = "form_message_data_field_container_name";
	/**
	 * This is the only integer column in the form data table besides the key.
	 */
	private static final String FORM_MESSAGE_DATA_COLUMN_FIELD_CURRENT_REPEAT_COUNT = "form_message_data_field_current_repeat_count";
	/**
	 * The create statement uses IF NOT EXISTS, so renaming this table leaves the old table and its
	 * rows in place and starts a new, empty one.
	 */
	private static final String FORM_MESSAGE_DATA_TABLE = "form_message_data_table";

	/**form attachment table column*/
	private static final String FORM_ATTACHMENT_COLUMN_ID = "form_attachment_id";
	/**
	 * Limited to varchar(100). SQLite does not enforce declared lengths, so longer names are still
	 * stored whole.
	 */
	private static final String FORM_ATTACHMENT_COLUMN_LOCAL_NAME = "form_attachment_local_name";
	/**
	 * This holds a message id, declared varchar(400) like MESSAGE_ID, but under a different column
	 * name than the form data table uses. Queries joining the two tables must name both columns
	 * explicitly.
	 */
	private static final String FORM_ATTACHMENT_COLUMN_MESSAGE_ID = "form_attachment_message_id";
	/**
	 * Declared TEXT, unlike the image name column, which is declared varchar(100).
	 */
	private static final String FORM_ATTACHMENT_COLUMN_IMAGE_FIELD_NAME = "form_attachment_field_name";
	/**
	 * Declared varchar(100). As with the local name, the length is not enforced by SQLite.
	 */
	private static final String FORM_ATTACHMENT_COLUMN_IMAGE_NAME = "form_attachment_image_name";
	/**
	 * Stored as INTEGER.
	 */
	private static final String FORM_ATTACHMENT_COLUMN_ATTACHEMENT_TYPE = "form_attachment_type";
	/**
	 * The column name lacks the "attachment" part the other columns in this table carry. It is
	 * declared TEXT, while the form template CHECK_SUM column is INTEGER, so the two checksum
	 * values are not stored the same way.
	 */
	private static final String FORM_ATTACHMENT_COLUMN_CHECK_SUM = "form_check_sum";
	/**
	 * Stored as INTEGER, separate from the attachment type column.
	 */
	private static final String FORM_ATTACHMENT_COLUMN_IMAGE_TYPE = "form_attachment_image_type";
	/**
	 * As with the form data table, the create statement uses IF NOT EXISTS, so changing this name
	 * on an existing database starts an empty table rather than moving rows.
	 */
	private static final String FORM_ATTACHMENT_TABLE = "form_attachment_table";

	/**create form category table sql*/
	private static final String CREATE_SQL_FORM_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS " +
			FORM_CATEGORY_TABLE + " ( " +
			FORM_CATEGORY_COLUMN_PRIMARY_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			FORM_CATEGORY_COLUMN_SID + " INTEGER, " +
			FORM_CATEGORY_COLUMN_DRIVER_ID + " varchar(400), " +
			FORM_CATEGORY_COLUMN_ID + " varchar(400), " +
			FORM_CATEGORY_COLUMN_NAME + " varchar(400), " +
			FORM_CATEGORY_COLUMN_MARK_FOR_DELETED + " INTEGER, " +
			FORM_CATEGORY_COLUMN_MODIFIED_BY + " INTEGER, " +
			FORM_CATEGORY_COLUMN_MODIFIED_DATE + " INTEGER" +
			" );";

	/**create form message data table sql*/
	private static final String CREATE_SQL_FORM_MESSAGE_DATA = "CREATE TABLE IF NOT EXISTS " +
			FORM_MESSAGE_DATA_TABLE + " ( " +
			FORM_MESSAGE_DATA_COLUMN_PRIMARY_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			FORM_MESSAGE_DATA_COLUMN_MESSAGE_ID + " varchar(400), " +
			FORM_MESSAGE_DATA_COLUMN_FIELD_NAME + " TEXT, " +
			FORM_MESSAGE_DATA_COLUMN_FIELD_DATA + " TEXT, " +
			FORM_MESSAGE_DATA_COLUMN_FIELD_CONTAINER_NAME + " TEXT, " +
			FORM_MESSAGE_DATA_COLUMN_FIELD_CURRENT_REPEAT_COUNT + " INTEGER" +
			" );";

	/**create form message attachement table sql*/
	private static final String CREATE_SQL_ATTACHMENT_TABLE = "CREATE TABLE IF NOT EXISTS " +
			FORM_ATTACHMENT_TABLE + " ( " +
			FORM_ATTACHMENT_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			FORM_ATTACHMENT_COLUMN_LOCAL_NAME + " varchar(100), " +
			FORM_ATTACHMENT_COLUMN_MESSAGE_ID + " varchar(400), " +
			FORM_ATTACHMENT_COLUMN_IMAGE_FIELD_NAME + " TEXT, " +
			FORM_ATTACHMENT_COLUMN_IMAGE_NAME + " varchar(100), " +
			FORM_ATTACHMENT_COLUMN_ATTACHEMENT_TYPE + " INTEGER, " +
			FORM_ATTACHMENT_COLUMN_CHECK_SUM + " TEXT, " +
			FORM_ATTACHMENT_COLUMN_IMAGE_TYPE + " INTEGER" +
			");";

	/**query active inbound form templates of a driver, highest version per form number*/
	private static final String GET_ALL_INBOUND_MANUAL_FORM_MESSAGE_TEMPLATE = "SELECT " +
					FORM_TEMPLATE_COLUMN_FORM_TEMPLATE_ID + "," +
					FORM_TEMPLATE_COLUMN_CATEGORY_SID + "," +
					FORM_TEMPLATE_COLUMN_MARK_FOR_DELETED + "," +
					FORM_TEMPLATE_COLUMN_FORM_NUMBER + "," +
					FORM_TEMPLATE_COLUMN_FORM_TITLE + "," +
					FORM_TEMPLATE_COLUMN_FORM_TYPE + "," +
					FORM_TEMPLATE_COLUMN_FORM_SCHEDULE_STOP_TYPE + "," +
					FORM_TEMPLATE_COLUMN_FORM_IS_AUTOMATED + "," +
					"MAX(" + FORM_TEMPLATE_COLUMN_FORM_VERSION + ") FROM " + FORM_TEMPLATE_TABLE +
					" WHERE " +
					FORM_TEMPLATE_COLUMN_DRIVER_ID + " = ?" + " AND " +
					FORM_TEMPLATE_COLUMN_FORM_DIRECTION + " = 'Inbound'" + " AND " +
					FORM_TEMPLATE_COLUMN_MARK_DELETED_FOR_LOCAL + " = 0" + " AND " +
					FORM_TEMPLATE_COLUMN_MARK_FOR_DELETED + " = 0" + " AND " +
					FORM_TEMPLATE_COLUMN_FORM_STATUS + " = 'Active'" +
					" GROUP BY " + FORM_TEMPLATE_COLUMN_FORM_NUMBER +
					" ORDER BY " + FORM_TEMPLATE_COLUMN_CATEGORY_SID + " ASC, " +
					FORM_TEMPLATE_COLUMN_FORM_NUMBER + " ASC;";

	/**get all not deleted messages*/
	private static final String GET_ALL_MESSAGES = "SELECT * " +
			"FROM " +
			"message_store " +
			"WHERE " +
			"MARKED_DELETED = 0 " +
            " AND MESSAGE_TYPE <> 4 " +
            "AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";

	/**get all not deleted messages by driver id*/
	private static final String GET_ALL_MESSAGES_BY_DRIVER_ID = "SELECT * " +
			"FROM " +
			"message_store " +
			"WHERE " +
			"MARKED_DELETED = 0" + " AND " +
			COLUMN_DRIVER_ID + " = ?" +
            " AND MESSAGE_TYPE <> 4 " +
            "AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";

	/**count of all not deleted messages*/
	private static final String GET_ALL_MESSAGE_AMOUNT = "SELECT COUNT(*) " +
			"FROM " +
			"message_store " +
			"WHERE " +
			"MARKED_DELETED = 0" +
            " AND MESSAGE_TYPE <> 4 " +
            "AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";

	/**count of all not deleted messages by driver id*/
	private static final String GET_ALL_MESSAGE_AMOUNT_BY_DRIVER_ID = "SELECT COUNT(*) " +
			"FROM " +
			"message_store " +
			"WHERE " +
			"MARKED_DELETED = 0 " +
			"AND DRIVER_ID = ? " +
            " AND MESSAGE_TYPE <> 4 " +
            "AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";

	/**get all not deleted messages by driver id, without predetermined forms*/
	private static final String GET_ALL_DELETE_MESSAGES_BY_DRIVER_ID = "SELECT * " +
            "FROM " +
            "message_store " +
            "WHERE " +
            "MARKED_DELETED = 0 " +
            "AND DRIVER_ID = ? " +
            "AND ((MESSAGE_TYPE <> 2)" +
            " OR " +
            "(" + COLUMN_FORM_ID + " >= 0" +
            " AND MESSAGE_FUNCTION_TYPE <> 7" +
            " AND MESSAGE_FUNCTION_TYPE <> 11" +
            " AND " + COLUMN_FORM_ID + " NOT IN" +
            "(SELECT " + FORM_TEMPLATE_COLUMN_FORM_TEMPLATE_ID +
            " FROM " + FORM_TEMPLATE_TABLE +
            " WHERE " + FORM_TEMPLATE_COLUMN_DRIVER_ID + " = ?" +
            " AND " + FORM_TEMPLATE_COLUMN_FORM_TYPE + " = 2)" +
            ")" +
            ")" +
            " AND MESSAGE_TYPE <> 4" +
            " AND MESSAGE_FUNCTION_TYPE <> 7" +
            " AND MESSAGE_FUNCTION_TYPE <> 11;";

    /**get all read messages db table */
	private static final String GET_ALL_READ_MESSAGES = "SELECT * " +
            "FROM " +
            "message_store " +
            "WHERE " +
            "READ_TIME > 0 " +
            "AND MARKED_DELETED = 0 " +
            "AND MESSAGE_BOX = 268435457 " +
            "AND DRIVER_ID = ? " +
            "AND ((MESSAGE_TYPE <> 2)" +
            " OR " +
            "(" + COLUMN_FORM_ID + " >= 0" +
            " AND MESSAGE_FUNCTION_TYPE <> 7" +
            " AND MESSAGE_FUNCTION_TYPE <> 11" +
            " AND " + COLUMN_FORM_ID + " NOT IN" +
            "(SELECT " + FORM_TEMPLATE_COLUMN_FORM_TEMPLATE_ID +
            " FROM " + FORM_TEMPLATE_TABLE +
            " WHERE " + FORM_TEMPLATE_COLUMN_DRIVER_ID + " = ?" +
            " AND " + FORM_TEMPLATE_COLUMN_FORM_TYPE + " = 2)" +
            ")" +
            ");";

	/**get all send messages db table*/
    private static final String GET_ALL_SENT_MESSAGES = "SELECT * " +
            "FROM " +
            "message_store " +
            "WHERE " +
            "MARKED_DELETED = 0 " +
            "AND MESSAGE_BOX = 268435473 " +
            "AND DRIVER_ID = ? " +
            "AND ((MESSAGE_TYPE <> 2)" +
            " OR " +
            "(" + COLUMN_FORM_ID + " >= 0" +
            " AND MESSAGE_FUNCTION_TYPE <> 7" +
            " AND MESSAGE_FUNCTION_TYPE <> 11" +
            " AND " + COLUMN_FORM_ID + " NOT IN" +
            "(SELECT " + FORM_TEMPLATE_COLUMN_FORM_TEMPLATE_ID +
            " FROM " + FORM_TEMPLATE_TABLE +
            " WHERE " + FORM_TEMPLATE_COLUMN_DRIVER_ID + " = ?" +
            " AND " + FORM_TEMPLATE_COLUMN_FORM_TYPE + " = 2)" +
            ")" +
            ");";

}
