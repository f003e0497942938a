package com.dorderix.messaging.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.Notification;
import com.dorderix.messaging.contract.NotificationContentContract;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.form.FormMessageData;
import com.dorderix.messaging.form.FormTemplate;
import com.dorderix.messaging.form.FormTemplateCategory;
import com.dorderix.messaging.form.Image;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
	private static final String FORM_MESSAGE_DATA_COLUMN_MESSAGE_ID = "MESSAGE_ID"; // same column name as the message table id
	/**
	 * No uniqueness constraint covers the field columns, so the same message can hold any number
	 * of field rows; update(IMessage) therefore deletes all rows of a message before inserting the
	 * current list instead of updating row by row, while updateStopStatus updates by message id
	 * plus field name.
	 */
	private static final String FORM_MESSAGE_DATA_COLUMN_FIELD_NAME = "form_message_data_field_name";
	private static final String FORM_MESSAGE_DATA_COLUMN_FIELD_DATA = "form_message_data_field_data";
	private static final String FORM_MESSAGE_DATA_COLUMN_FIELD_CONTAINER_NAME = "form_message_data_field_container_name";
	private static final String FORM_MESSAGE_DATA_COLUMN_FIELD_CURRENT_REPEAT_COUNT = "form_message_data_field_current_repeat_count";
	private static final String FORM_MESSAGE_DATA_TABLE = "form_message_data_table";

	/**form attachment table column*/
	private static final String FORM_ATTACHMENT_COLUMN_ID = "form_attachment_id";
	/**
	 * An attachment row is found by message id, field name and either its local file name or its
	 * image name. isAttachmentExist and saveAttachment use that same match to choose between
	 * insert and update, so changing how these columns are filled changes which existing row an
	 * image replaces.
	 */
	private static final String FORM_ATTACHMENT_COLUMN_LOCAL_NAME = "form_attachment_local_name";
	private static final String FORM_ATTACHMENT_COLUMN_MESSAGE_ID = "form_attachment_message_id";
	private static final String FORM_ATTACHMENT_COLUMN_IMAGE_FIELD_NAME = "form_attachment_field_name";
	private static final String FORM_ATTACHMENT_COLUMN_IMAGE_NAME = "form_attachment_image_name";
	/**
	 * Holds 0 for photos and 1 for signatures; save and update set the value on each image just
	 * before saveAttachment, and getFormMessageData and getUnfinishSendOutMessages split stored
	 * rows back into images and signatures by it.
	 */
	private static final String FORM_ATTACHMENT_COLUMN_ATTACHEMENT_TYPE = "form_attachment_type";
	private static final String FORM_ATTACHMENT_COLUMN_CHECK_SUM = "form_check_sum";
	private static final String FORM_ATTACHMENT_COLUMN_IMAGE_TYPE = "form_attachment_image_type";
	/**
	 * Attachment rows only point at files; the image bytes live on disk under the local name,
	 * which is why deleteAttachment removes the files as well as the rows.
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


	/*
	 * Table and column constants, the database singleton, table creation, drop and upgrade logic,
	 * and a bulk save helper.
	 */
  private static final String LOG_TAG = MessageDatabaseHelper.class.getSimpleName();
  
  /**
   * Set once by getInstance and reused afterwards, so every caller in the process works through
   * the same mDbHelper.
   */
  private static MessageDatabaseHelper INSTANCE = null;
  public static final String MARK_FOR_DELETE = "0";
  /**
   * Every read and write in this class goes through this helper's getReadableDatabase or
   * getWritableDatabase; the tables defined here live in the database that helper opens.
   */
  private SQLiteOpenHelper mDbHelper;
  
  /**
   * onCreate, dropStorage and onUpgrade use this constant, but most queries spell message_store
   * literally, so renaming the table means editing both the constant and every query string.
   */
  private static final String MESSAGE_TABLE = "message_store";

  /**
   * Names a row in message_attr_store rather than a column: NAME holds this text, DRIVER_ID the
   * driver, and ATTR_DATA the sync time as epoch milliseconds written with String.valueOf.
   */
  private static final String MESSAGE_SYNC_TIME = "MESSAGE_SYNC_TIME";

  /**
   * Same storage as MESSAGE_SYNC_TIME but a separate row per driver, read by
   * getLastInboxMessagesSyncTime and written by updateLastInboxMessagesSyncTime.
   */
  private static final String MESSAGE_INBOX_SYNC_TIME = "MESSAGE_INBOX_SYNC_TIME";

  /**
   * Stored as the text "true" or "false" by updateSortByTimeAscending and read back with
   * StringUtils.toBoolean, which falls back to false when the row is missing.
   */
  private static final String MESSAGE_SORT_FLAG = "MESSAGE_SORT_FLAG";
  
  private static final String MESSAGE_ATTR_TABLE = "message_attr_store";
  
  private static final String MESSAGE_SETTINGS_TABLE = "message_settings_table";
  
  /**
   * One row per schedule stop message, keyed by the message id, so a stop's status survives
   * independently of the message_store row until deleteScheduleStopRelatedData or groomData
   * removes it.
   */
  private static final String SCHEDULE_STOP_STATUS_TABLE = "schedule_stop_status_table";
  
  /**
   * Links a reply form message to the message it answers; rows are added by saveReplyStopMessage
   * and removed with the answered message in deleteMessage.
   */
  private static final String REPLY_FORM_MESSAGE_TABLE = "reply_form_message_table";
  
  /**
   * Reply Form Message Table Columns
   */
  private static final String REPLY_FORM_MESSAGE_UID = "UID";
  
  /**
   * Id of the message being answered; buildReplyFormMessageContentValues fills it from the reply's
   * getReplyMessageID, and deleteMessage and groomData delete by it.
   */
  private static final String REPLY_FORM_MESSAGE_REPLIED_MESSAGE_ID = "REPLIED_MESSAGE_ID";

  /**
   * Id of the reply message itself, taken from getMessageId of the reply; together with the column
   * above it selects the row that updateReplyStopMessageSentStatus changes.
   */
  private static final String REPLY_FORM_MESSAGE_REPLY_MESSAGE_ID = "REPLY_MESSAGE_ID";

  /**
   * Form number of the reply's template; isStopMessageReplied looks a reply up by the answered
   * message id plus this number.
   */
  private static final String REPLY_FORM_MESSAGE_REPLY_MESSAGE_FORM_TEMPLATE_NUMBER = "REPLY_MESSAGE_FORM_TEMPLATE_NUMBER";

  private static final String REPLY_FORM_MESSAGE_REPLY_MESSAGE_FORM_TEMPLATE_ID = "REPLY_MESSAGE_FORM_TEMPLATE_ID";

  /**
   * Updated on its own by updateReplyStopMessageSentStatus when the reply's send status changes
   * after it was first stored.
   */
  private static final String REPLY_FORM_MESSAGE_REPLY_MESSAGE_SEND_STATUS = "REPLY_MESSAGE_SEND_STATUS";
  
  /**
   * Message Settings Table Columns
   */
  private static final String MESSAGE_SETTINGS_COLUMN_ID = "ID";
  
  /**
   * Declared UNIQUE, so a driver has at most one settings row; updateMessageSettings reads first
   * and then inserts or updates, which keeps a second insert from hitting the constraint.
   */
  private static final String MESSAGE_SETTINGS_COLUMN_DRIVER_ID = "DRIVER_ID";
  
  /**
   * The flag columns below are written from booleans, which the database binds as 1 or 0, and read
   * back with intToBoolean, where only 1 counts as true.
   */
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_SHOW_VIRTUAL_KEY_BOARD = "IS_NEED_SHOW_VIRTUAL_KEY_BOARD";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_TEXT_TO_SPEECH_IN_MOTION = "IS_NEED_TEXT_TO_SPEECH_IN_MOTION";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_TEXT_TO_SPEECH_STOPPED = "IS_NEED_TEXT_TO_SPEECH_STOPPED";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_ACKNOWLEDGE_RECEIVED = "IS_NEED_ACKNOWLEDGE_RECEIVED";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_ACKNOWLEDGE_READ = "IS_NEED_ACKNOWLEDGE_READ";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_NEED_REPLY = "IS_NEED_REPLY";
  
  private static final String MESSAGE_SETTINGS_COLUMN_IS_DELETE_AFTER_RECEIVED = "IS_DELETE_AFTER_RECEIVED";
  
  /**
   * Plain integer copied to and from MessageSettings.getMaxImageFileSize without conversion.
   */
  private static final String MESSAGE_SETTINGS_COLUMN_MAX_IMG_FILE_SIZE = "MAX_IMG_FILE_SIZE";

  /**
   * Message Attribute Table Columns
   */
  private static final String MESSAGE_ATTR_COLUMN_ID = "ID";
  
  /**
   * Together with NAME this is the lookup key of an attribute, but no constraint enforces it;
   * updateAttrData keeps one row per pair by checking isAttrDataExist before choosing insert or
   * update.
   */
  private static final String MESSAGE_ATTR_COLUMN_DRIVER_ID = "DRIVER_ID";
  
  /**
   * Free text; sync times are stored as millisecond numbers in text form, the sort flag as "true"
   * or "false", and the validation function as given.
   */
  private static final String MESSAGE_ATTR_COLUMN_ATTR_DATA = "ATTR_DATA";
  
  private static final String MESSAGE_ATTR_COLUMN_NAME = "NAME";
  
  /**
   * One positional parameter, form_template_user_id. A message is kept if it is not MESSAGE_TYPE
   * 2, or if it has a non-negative form ID and either has send status STATUS_FAILED or uses a template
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
   * Takes one parameter, the template user id. A row is kept when it is not MESSAGE_TYPE 2, or
   * when its form id is non-negative and its template is not Type 2, 9 or 10 and not automated for
   * that user; unlike the outbox filter there is no exception for failed sends.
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
   * Takes one parameter, the template user id. Keeps non-form rows, and form rows with a
   * non-negative form id, function type other than 7 and 11, and a template that is not Type 2 for
   * that user; the same expression appears inline in getAllDeleteMessages and the read, unread and
   * sent lists.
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

  /**
   * Parameters in order: template id, then user id. A template id counts per user, so the same id
   * stored for two drivers gives two separate rows.
   */
  private static final String IS_FORM_MESSAGE_TEMPLATE_EXIST = "SELECT COUNT(*) FROM form_message_template_table" + 
                                                               " WHERE form_template_id = ?" +
                                                               " AND form_template_user_id = ?" +
                                                               " ;"
                                                               ;
  /**
   * Only inbound templates that are deleted neither locally nor on the server count; parameters
   * are the form number, then the user id.
   */
  private static final String IS_FORM_MESSAGE_TEMPLATE_EXIST_BY_FORMNUMBER = "SELECT COUNT(*) FROM form_message_template_table" + 
      " WHERE FormNumber = ?" +
      " AND form_template_user_id = ?" +
      " AND Direction = 'Inbound'" +
      " AND MARK_DELETED_FOR_LOCAL = 0" +
      " AND MarkForDelete = 0;";
  
  /**
   * Parameters are the category SID, then the driver id, matching how categories are updated and
   * read.
   */
  private static final String IS_FORM_CATEGORY_EXIST = "SELECT COUNT(*) FROM form_category_table" + 
                                                       " WHERE form_category_sid = ?" +
                                                       " AND form_driver_id = ?" +
                                                       " ;"
                                                       ;

  /**
   * Takes four parameters: message id, field name, and the same name twice, once compared with the
   * local name and once with the image name.
   */
  private static final String IS_FORM_ATTACHMENT_EXIST = "SELECT COUNT(*) FROM form_attachment_table" +
                                                           " WHERE form_attachment_message_id = ?" + 
                                                           " AND form_attachment_field_name = ?" +
                                                           " AND " + "(form_attachment_local_name = ?" + 
                                                           " OR form_attachment_image_name = ?" + ")" +
                                                           " ;";
  
  
  /**
   * Parameters are the attribute name, then the driver id, the same order getAttrData and
   * updateAttrData bind.
   */
  private static final String IS_ATTR_DATA_EXIST = "SELECT COUNT(*) FROM " + MESSAGE_ATTR_TABLE + 
                                                    " WHERE " + MESSAGE_ATTR_COLUMN_NAME + " = ?" + " AND " + 
                                                    MESSAGE_ATTR_COLUMN_DRIVER_ID + " = ?" + " ;";

  /**
   * Refers to a column constant declared further down; both are compile-time constant strings, so
   * the qualified forward reference is folded at compile time and the order of declarations does
   * not matter.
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
  
  /**
   * A missing row means "not started" to getStopStatus and -1 to getStopStatusByStopMessageId;
   * saveStopStatus and updateStopStatus rely on that -1 to choose between insert and update.
   */
  private static final String SCHEDULE_STOP_STATUS_COLUMN_STOP_STATUS = "schedule_stop_status_column_stop_status";
  
  /**
   * Epoch milliseconds; 0 is written when the stop has no last status time and is read back as
   * null.
   */
  private static final String SCHEDULE_STOP_STATUS_COLUMN_LAST_STATUS_TIME = "schedule_stop_status_column_last_status_time";
  
  /**
   * Epoch milliseconds with the same 0-means-none rule as the last status time.
   */
  private static final String SCHEDULE_STOP_STATUS_COLUMN_ARRIVAL_TIME = "schedule_stop_status_column_arrival_time";
  
  /**
   * Written through StringUtils.notNullStr, so the stored value is not null; saveStopStatus
   * generates a UUID for unplanned stops that have none before the first insert.
   */
  private static final String SCHEDULE_STOP_STATUS_COLUMN_UNPLANNED_UUID = "schedule_stop_status_column_unplanned_uuid";
  
  private static final String SCHEDULE_STOP_STATUS_COLUMN_DETENTION_NUMBER = "schedule_stop_status_column_detention_number";
  
  /**
   * Read by getStopRelatedLocationByStopMessageId, which returns "UnKnown" when no row or column
   * is found.
   */
  private static final String SCHEDULE_STOP_STATUS_COLUMN_RELATED_LOCATION = "schedule_stop_status_column_related_location";
  
  /**
   * Make the CTOR private, this is a singleton.
   */
  private MessageDatabaseHelper()
  {
    // Takes the open helper from RecStoreUtils with the context from IgnitionApp, so that context
    // has to exist when the first instance is built.
    mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
  }

  /**
   * Get the singleton instance.
   */
  public static MessageDatabaseHelper getInstance()
  {
    // The instance is created on first use and returned unchanged on every later call.
    if (INSTANCE == null)
    {
      INSTANCE = new MessageDatabaseHelper();
    }
    return INSTANCE;
  }
  
  /**
   * Creates all nine tables with CREATE TABLE IF NOT EXISTS, so running it on a database that
   * already has some of them only adds the missing ones and never changes existing columns. The
   * column lists repeat the CREATE_SQL_* constants above; a schema change must be made in both
   * places, and in onUpgrade for databases that already exist.
   */
  public void onCreate(SQLiteDatabase db)  {

    // A new database gets MESSAGE_FUNCTION_TYPE, COLUMN_TRIP_SID and COLUMN_STOP_SID here
    // directly, while older databases receive them through onUpgrade. The departure column is
    // spelled COLUMN_STOP_DEAPRTURE_TIME, and the constant, generateMessage and
    // updateStopDepartureTime use that same spelling.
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

    String dcm_store_cmd = "CREATE TABLE IF NOT EXISTS " + MESSAGE_ATTR_TABLE + " (" + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", DRIVER_ID TEXT" + ", NAME TEXT" + ", ATTR_DATA TEXT" + " );";
    db.execSQL(dcm_store_cmd);
    
    String dcm_message_settings_cmd = "CREATE TABLE IF NOT EXISTS " + MESSAGE_SETTINGS_TABLE + " (" + " ID INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", DRIVER_ID TEXT UNIQUE" + ", IS_NEED_SHOW_VIRTUAL_KEY_BOARD INTEGER" + ", IS_NEED_TEXT_TO_SPEECH_IN_MOTION INTEGER" 
        + ", IS_NEED_TEXT_TO_SPEECH_STOPPED INTEGER" + ", IS_NEED_ACKNOWLEDGE_RECEIVED INTEGER" 
        + ", IS_NEED_ACKNOWLEDGE_READ INTEGER" + ", IS_NEED_REPLY INTEGER" 
        + ", IS_DELETE_AFTER_RECEIVED INTEGER" + ", MAX_IMG_FILE_SIZE INTEGER " + " );";
    // DRIVER_ID is UNIQUE here, the only uniqueness rule in these tables apart from primary keys.
    db.execSQL(dcm_message_settings_cmd);
    
    // Version is declared varchar(1); SQLite does not enforce the length, and because the column
    // has text affinity, MAX(Version) and ORDER BY Version compare values as text.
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
    
    // MESSAGE_ID uses the same column name as message_store, so deletes and reads of field data
    // select by MESSAGE_ID directly.
    String dcm_form_message_data_cmd = "CREATE TABLE IF NOT EXISTS form_message_data_table" + " (" + " form_message_data_primary_key INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", MESSAGE_ID varchar(400)" + ", form_message_data_field_name TEXT" + ", form_message_data_field_data TEXT" + ", form_message_data_field_container_name TEXT" 
        + ", form_message_data_field_current_repeat_count INTEGER" + " );";
    db.execSQL(dcm_form_message_data_cmd);
    
    String dcm_form_category_cmd = "CREATE TABLE IF NOT EXISTS form_category_table" + " (" + " id INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", form_category_sid INTEGER" + ", form_driver_id varchar(400)" + ", form_category_id varchar(400)" + ", form_category_name varchar(400)" 
        + ", form_category_mark_for_deleted INTEGER" + ", form_category_modified_by INTEGER" + ", form_category_modified_date INTEGER"
        + " );";
    db.execSQL(dcm_form_category_cmd);
    
    // The checksum column stays nullable, and generateImage reads it with getString, which returns
    // null for such rows.
    String dcm_form_attachment_cmd = "CREATE TABLE IF NOT EXISTS form_attachment_table" + " (" + " form_attachment_id INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", form_attachment_local_name varchar(100)" + ", form_attachment_message_id varchar(400)" + ", form_attachment_field_name TEXT" + ", form_attachment_image_name varchar(100)" 
        + ", form_attachment_type INTEGER" + ", form_check_sum TEXT" + ", form_attachment_image_type INTEGER"+");";
    //checksum is NUll on the server for form attachment, especially scan images, so cannot set the value to not null.
    db.execSQL(dcm_form_attachment_cmd);
    
    // The message id is the PRIMARY KEY, so a second insert for the same stop fails;
    // saveStopStatus checks for an existing row first.
    String dcm_schedule_stop_status_cmd = "CREATE TABLE IF NOT EXISTS " + SCHEDULE_STOP_STATUS_TABLE + " ( " + SCHEDULE_STOP_STATUS_COLUMN_MESSAGE_ID + " varchar(400) PRIMARY KEY"
        + ", " + SCHEDULE_STOP_STATUS_COLUMN_DRIVER_ID + " varchar(400)" 
        + ", " + SCHEDULE_STOP_STATUS_COLUMN_STOP_STATUS + " INTEGER" + ", " + SCHEDULE_STOP_STATUS_COLUMN_LAST_STATUS_TIME + " INTEGER" 
        + ", " + SCHEDULE_STOP_STATUS_COLUMN_ARRIVAL_TIME + " INTEGER" + ", " + SCHEDULE_STOP_STATUS_COLUMN_UNPLANNED_UUID + " varchar(400)"
        + ", " + SCHEDULE_STOP_STATUS_COLUMN_DETENTION_NUMBER + " INTEGER" + ", " + SCHEDULE_STOP_STATUS_COLUMN_RELATED_LOCATION + " varchar(20)" 
        + " );";
    db.execSQL(dcm_schedule_stop_status_cmd);
    
    // UID is the only key, so nothing stops the same reply pair from being stored twice.
    String dcm_reply_form_message_cmd = "CREATE TABLE IF NOT EXISTS " + REPLY_FORM_MESSAGE_TABLE + " ( " + REPLY_FORM_MESSAGE_UID + " INTEGER PRIMARY KEY AUTOINCREMENT"
        + ", " + REPLY_FORM_MESSAGE_REPLIED_MESSAGE_ID + " varchar(400)" 
        + ", " + REPLY_FORM_MESSAGE_REPLY_MESSAGE_ID + " varchar(400)" + ", " + REPLY_FORM_MESSAGE_REPLY_MESSAGE_FORM_TEMPLATE_NUMBER + " varchar(400)" 
        + ", " + REPLY_FORM_MESSAGE_REPLY_MESSAGE_FORM_TEMPLATE_ID  + " INTEGER" + ", " + REPLY_FORM_MESSAGE_REPLY_MESSAGE_SEND_STATUS  + " INTEGER" + ");";
    db.execSQL(dcm_reply_form_message_cmd);
  }

  /**
   * Drops all nine tables created by onCreate and does not recreate them; onCreate has to run
   * again before any other method here touches the database.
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
    if (oldVersion < 33)
    {
      // DEFAULT 1 gives rows that existed before the column the same function type a fresh table
      // assigns by default.
      String cmd = String.format("ALTER TABLE %1$s ADD %2$s INTEGER DEFAULT 1;",
            MessageDatabaseHelper.MESSAGE_TABLE, "MESSAGE_FUNCTION_TYPE");
        db.execSQL(cmd);
    } 
    if (oldVersion < 53)
    {
      // The default 0 fills existing rows. generateMessage returns null for a form row whose
      // cursor lacks these columns, so they have to exist before form messages are read.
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
    // Each message gets its own transaction inside save(IMessage); a failure on one neither stops
    // nor rolls back the others, and the boolean results are dropped.
    for (IMessage message: messages)
    {
      save(message);
    }
  }

	/**
	 * Takes one of two paths. When the integration flag from IgnitionGlobals is set and the
	 * message is an alert, nothing is stored here: a Notification is built and inserted through
	 * the content resolver on a background task, and true is returned before that insert runs.
	 * Otherwise the message row and, for form messages, its field rows and attachments are written
	 * in one transaction, and the result reflects the message insert and the last insert of each
	 * child kind.
	 */
	public boolean save(IMessage message) {
		Context context = IgnitionApp.getContext();
		if(IgnitionGlobals.isRoadnetMobileIntegrationEnabled() && message.getMessageType() == MessageType.TYPE_ALERT) {
			Notification notification = new Notification();
			// getSentTime() must not be null on this path, since its getTime() is called directly
			// to build the java.util.Date.
			notification.setTimestamp(new Date(message.getSentTime().getTime()));
			notification.setAcknowledged(false);
			notification.setDirection(NotificationContentContract.Direction.Inbound);
			notification.setSender("SYSTEM");
			notification.setText(message.getMessageBody());
			notification.setType(NotificationContentContract.Type.Alert);
			// The message id becomes the notification's external id, the only link between the
			// notification and the message.
			notification.setExternalId(message.getMessageId());

			// The insert runs on an AsyncTask, off the calling thread; errors are only logged
			// there, so the caller cannot learn whether the notification was stored.
			new AsyncTask<ContentResolver, Void, Void>() {
				@Override
				protected Void doInBackground(ContentResolver... params) {
					// execute passes exactly one resolver, so the loop body runs once; the guard
					// only covers an empty varargs array.
					if (params != null && params.length > 0) {
						for (ContentResolver cr : params) {
							try {
								cr.insert(NotificationContentContract.getNotificationsUri(), NotificationContentContract.getContentValues(notification));
							} catch (Exception e) {
								SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "Notification Contract Error", e);
							}
						}
					}
					return null;
				}
			}.execute(context.getContentResolver());
		} else {
			boolean ret = false;
			
			// Built before the database is opened; the values carry every message column, and form
			// columns only when the message is a form.
			ContentValues msgVals = buildMessageContentValues(message);
			
			SQLiteDatabase db = null;
			// -1 is what SQLiteDatabase.insert returns on failure, so keeping it until the insert
			// runs also means "not inserted".
			long msgId = -1;
	    	// Each field insert overwrites this value, so the final check sees only the result of
	    	// the last field row; a message without field data keeps the 1.
	    	long dataId = 1; // THIS MUST BE 1 FOR PASS DEFAULT
	    	// Like dataId, each saveAttachment call overwrites these flags, so the final check
	    	// reflects the last image and the last signature saved.
	    	boolean allImgSaved = true;
	    	boolean allSignSaved = true;
	    	
			try {
				// Opened inside the try, so an SQLiteException while opening is caught; db then
				// stays null and the finally block skips endTransaction.
				db = mDbHelper.getWritableDatabase();
				
				db.beginTransaction();
	            // Plain insert: MESSAGE_ID is the primary key, so saving an id that is already
	            // stored makes insert return -1 instead of throwing, and save reports false
	            // through msgId. Use update(IMessage) for stored messages.
	            msgId = db.insert("message_store", null, msgVals);
	         
	            // The type field and the runtime class are both checked, so a type-2 message that
	            // is not an IFormMessage is stored as a plain row without field data or
	            // attachments.
	            if (message.getMessageType() == MessageType.TYPE_FORM && message instanceof IFormMessage) {
		            IFormMessage fm = (IFormMessage) message;
		            
		            // save the field data
		            if (fm.getFormMessageData().getFieldDataList() != null
		            		&& !fm.getFormMessageData().getFieldDataList().isEmpty()) {
		            	for (IFormFieldData fieldData : fm.getFormMessageData().getFieldDataList()) {
		            		// Null entries in the field list are skipped instead of producing
		            		// empty rows.
		            		if (fieldData != null) {
		            			ContentValues v = buildFieldDataContentValues(fieldData, fm.getMessageId());
				            	dataId = db.insert("form_message_data_table", null, v);
		            		}
		            	}
		            }
		            
		            // save images
		            if (fm.getImages() != null && !fm.getImages().isEmpty()) {
		            	for (IImage img : fm.getImages()) {
							// An image without a local file is first written to disk through
							// MessageUtils from its bytes and file name, and the returned name is
							// set on the image before the row is built, so the row records the
							// file written here.
							if(StringUtils.isEmpty(img.getLocalFileName())) {
								SysLog.warn(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "The image to save has no " +
												"local file name.", null);
								String fileName = MessageUtils.saveImageFileWithFileName(
												img.getImageData(), img.getFileName());
								img.setLocalFileName(fileName);
							}
							img.setAttachmentType(0);
		            		// Passing the open db keeps the attachment insert or update inside
		            		// this transaction.
		            		allImgSaved = saveAttachment(db, img, fm.getMessageId());
		            	}
		            }
		            
		            // save signature
		            if (fm.getSignatures() != null && !fm.getSignatures().isEmpty()) {
		            	for (IImage sign : fm.getSignatures()) {
		            		// Signatures follow the same rule as images: a missing local file is
		            		// written from the signature's bytes first.
		            		if (StringUtils.isEmpty(sign.getLocalFileName())) {
								SysLog.warn(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "The signature to save has no " +
												"local file name.", null);
								String fileName = MessageUtils.saveImageFileWithFileName(
										sign.getImageData(), sign.getFileName());
		            			sign.setLocalFileName(fileName);
		            		}
		            		// 1 marks a signature; readers use this value to put the row into the
		            		// signature list instead of the image list.
		            		sign.setAttachmentType(1);
		            		allSignSaved = saveAttachment(db, sign, fm.getMessageId());
		            	}
		            }
	            }
	            
	            // Reached when no SQLiteException was thrown; inserts that returned -1 do not stop
	            // the commit, they only affect the returned flag.
	            db.setTransactionSuccessful();
			} catch(SQLiteException e) {
				SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "save message error!" , e);
				// Returning here skips the result check below, but the finally block still ends
				// the transaction without marking it successful, which rolls back every write of
				// this call.
				return false;
			} finally {
				if (db != null) db.endTransaction();
			}
	        
			// Example: the message insert gives row id 5, two field rows give 11 and 12, and one
			// image saves, so every check passes and the result is true; a message id already
			// stored leaves msgId at -1 and the result is false.
			if (msgId != -1 && dataId != -1 && allImgSaved && allSignSaved) {
				ret = true;
			}
			
			return ret;
		}
		// Reached only on the notification path, where success means the background task was
		// started.
		return true;
	}

	public void saveImage(List<Image> images, String messageId) {
        // A null or empty list does nothing; each image is saved in its own transaction and the
        // results are dropped.
        if (images != null && !images.isEmpty()) {
        	for (Image img : images) {
        		saveImage(img, messageId);
        	}
        }
    }
	
	/**
	 * Unlike save, this neither writes a missing local file nor sets the attachment type; the
	 * image is stored with whatever values it already carries, and saveAttachment decides between
	 * insert and update.
	 */
	public boolean saveImage(IImage img, String messageId) {
		boolean ret = false;
		SQLiteDatabase db = null;
		
		try {
			db = mDbHelper.getWritableDatabase();
			
			db.beginTransaction();
			ret = saveAttachment(db, img, messageId);
			// Committed even when saveAttachment returned false, since a failed insert or update
			// returns -1 instead of throwing; the false still reaches the caller through ret.
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ":save image error!", e);
			return false;
		} finally {
			if (db != null) db.endTransaction();
		}
		
		return ret;
	}
	
	/**
	 * Saves a form template to local database.
	 * 
	 * @param formTemplate
	 *            the form template to save.
	 * @param userId
	 *            the user ID
	 * @return {@code true} if success, otherwise
	 *         {@code false}
	 */
	public boolean saveFormTemplate(IFormTemplate formTemplate, String userId) {
		boolean ret = true;
		// Built before the database is opened; a null template yields empty values and so a failed
		// insert.
		ContentValues values = buildFormTemplateContentValues(formTemplate, userId);
		SQLiteDatabase db = null;

		try {
			// Locale.US keeps the %d formatting of the id independent of the device locale.
			Logger.get().i(LOG_TAG, String.format(Locale.US, "saveFormTemplate(): saving form template ID=%1$d",
					formTemplate.getFormTemplateId()));

			db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			// This table has no unique key besides ID, so calling this twice for one template
			// stores two rows; isFormTemplateExist and updateFormTemplate cover templates that are
			// already stored. On -1 the transaction is left unmarked and endTransaction rolls it
			// back.
			if(db.insert("form_message_template_table", null, values) == -1){
				ret = false;
			}else{
				db.setTransactionSuccessful();
			}
		} catch(SQLiteException e){
			ret = false;
			Logger.get().e(LOG_TAG, "saveFormTemplate(): SQLiteException", e);
		}finally{
			if(null != db)
				db.endTransaction();
		}
			
		return ret;
	}
	
	/**
	 * Updates a form template to local database.
	 * 
	 * @param formTemplate
	 *            the form template to update.
	 * @param userId
	 *            the user ID
	 * @return {@code true} if success, otherwise
	 *         {@code false}
	 */
	public boolean updateFormTemplate(IFormTemplate formTemplate, String userId) {
		boolean result = true;
		ContentValues values = buildFormTemplateContentValues(formTemplate, userId);
		SQLiteDatabase db = null;

		try {
			Logger.get().i(LOG_TAG, String.format(Locale.US, "updateFormTemplate(): updating form template ID=%1$d",
					formTemplate.getFormTemplateId()));

			db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			// update returns the number of rows changed, 0 when nothing matches, and only -1 is
			// treated as failure, so updating a template that is not stored reports true without
			// inserting anything.
			if (db.update("form_message_template_table", values,
					"form_template_id = ? AND form_template_user_id = ?",
					new String[] { String.valueOf(formTemplate.getFormTemplateId()), userId }) == -1) {
				result = false;
			} else {
				db.setTransactionSuccessful();
			}
		} catch (SQLiteException e) {
			result = false;
			Logger.get().e(LOG_TAG, "updateFormTemplate(): SQLiteException", e);
		} finally {
			if (null != db) {
				db.endTransaction();
			}
		}

		return result;
	}
	
	/**
	 * Saves a form category to local database.
	 * 
	 * @param formCategory
	 *            the form category to save.
	 * @param driverId
	 *            the driver ID
	 * @return {@code true} if success, otherwise
	 *         {@code false}
	 */
	public boolean saveFormCategory(IFormTemplateCategory formCategory, String driverId) {
		boolean result = true;
		ContentValues values = buildFormCategoryContentValues(formCategory, driverId);
		SQLiteDatabase db = null;

		try {
			// Logs at level z, unlike the template methods, which log at level i.
			Logger.get().z(LOG_TAG, String.format(Locale.US, "saveFormCategory(): saving form category SID=%1$d",
					formCategory.getSid()));

			db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			// As with templates, no unique key covers the SID and driver, so a repeated save adds
			// a second row; updateFormCategory changes rows in place.
			if(db.insert("form_category_table", null, values) == -1){
				result = false;
			}else{
				db.setTransactionSuccessful();
			}
		} catch (SQLiteException e) {
			result = false;
			Logger.get().e(LOG_TAG, "saveFormCategory(): SQLiteException", e);
		} finally {
			if (null != db) {
				db.endTransaction();
			}
		}

		return result;
	}
	
	/**
	 * Updates a form category to local database.
	 * 
	 * @param formCategory
	 *            the form category to update.
	 * @param driverId
	 *            the driver ID
	 * @return {@code true} if success, otherwise
	 *         {@code false}
	 */
	public boolean updateFormCategory(IFormTemplateCategory formCategory, String driverId) {
		boolean result = true;
		ContentValues values = buildFormCategoryContentValues(formCategory, driverId);
		SQLiteDatabase db = null;

		try {
			Logger.get().z(LOG_TAG, String.format(Locale.US, "updateFormCategory(): updating form category SID=%1$d",
					formCategory.getSid()));

			db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			// Selects by category SID and driver; 0 matching rows still counts as success because
			// only -1 is treated as failure.
			if (db.update("form_category_table", values,
					"form_category_sid = ? AND form_driver_id = ?",
					new String[] { String.valueOf(formCategory.getSid()), driverId }) == -1) {
				result = false;
			} else {
				db.setTransactionSuccessful();
			}
		} catch (SQLiteException e) {
			result = false;
			Logger.get().e(LOG_TAG, "updateFormCategory(): SQLiteException", e);
		} finally {
			if (null != db) {
				db.endTransaction();
			}
		}

		return result;
	}
	
	/**
	 * Rewrites the message row by id and, for form messages, replaces its field rows and
	 * attachment rows, all in one transaction. Field rows are replaced only when the new list is
	 * non-empty, so a form message with an empty field list keeps its stored fields, while
	 * attachment rows are always deleted and rebuilt from the images and signatures on the object.
	 * It never inserts the message row itself.
	 */
	public boolean update(IMessage message) {
		boolean result = false;
		
		ContentValues msgVals = buildMessageContentValues(message);
		
		SQLiteDatabase db = null;
		// Stays -1 only if the update is not reached; an update matching no row gives 0 and still
		// passes the final check.
		int msgCount = -1;
		long dataId = 1;
    	boolean allImgSaved = true;
    	boolean allSignSaved = true;
    	
		try {
			db = mDbHelper.getWritableDatabase();
			
			db.beginTransaction();
	        // MESSAGE_ID is also among the values, so the key column is rewritten with its own
	        // value.
	        msgCount = db.update("message_store",
					msgVals,
					"MESSAGE_ID = ?",
					new String[]{message.getMessageId()});
	         
	        // Same double check as in save: type 2 and an IFormMessage instance are both needed
	        // before child rows are touched.
	        if (message.getMessageType() == MessageType.TYPE_FORM && message instanceof IFormMessage) {
		        IFormMessage fm = (IFormMessage) message;
		        
		        // save the field data
		        if (fm.getFormMessageData().getFieldDataList() != null
		        		&& !fm.getFormMessageData().getFieldDataList().isEmpty()) {
		        	// remove it and save a new one.
		        	db.delete("form_message_data_table", 
		        			"MESSAGE_ID = ?",
		        			new String[] {message.getMessageId()});
		        	
		        	// The delete just above removed every stored field row of this message, so the
		        	// loop leaves exactly the current list in the table.
		        	for (IFormFieldData fieldData : fm.getFormMessageData().getFieldDataList()) {
		        		if (fieldData != null) {
		        			ContentValues v = buildFieldDataContentValues(fieldData, fm.getMessageId());
			            	dataId = db.insert("form_message_data_table", null, v);
		        		}
		        	}
		        }
		        
		        // remove images and signatures
		        db.delete("form_attachment_table", 
		        		"form_attachment_message_id = ?",
		        		new String[] {fm.getMessageId()});
		        
		        // save images
		        if (fm.getImages() != null && !fm.getImages().isEmpty()) {
		        	// The attachment rows of the message were deleted just above regardless of the
		        	// lists on the object, so a message whose image list is now empty ends with no
		        	// attachment rows; that delete removes only rows, not files on disk.
		        	for (IImage img : fm.getImages()) {
						if(StringUtils.isEmpty(img.getLocalFileName())) {
							SysLog.warn(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "The image to save has no " +
											"local file name.", null);
							String fileName = MessageUtils.saveImageFileWithFileName(img.getImageData(),
											img.getFileName());
							img.setLocalFileName(fileName);
						}
		        		img.setAttachmentType(0);
		        		// Because the rows were cleared above, saveAttachment normally finds no
		        		// match here and inserts.
		        		allImgSaved = saveAttachment(db, img, fm.getMessageId());
		        	}
		        }
		        
		        // save signature
		        if (fm.getSignatures() != null && !fm.getSignatures().isEmpty()) {
		        	for (IImage sign : fm.getSignatures()) {
		        		if (StringUtils.isEmpty(sign.getLocalFileName())) {
							SysLog.warn(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "The signature to save has no " +
											"local file name.", null);
							String fileName = MessageUtils.saveImageFileWithFileName(sign.getImageData(), sign.getFileName());
	        				sign.setLocalFileName(fileName);
	        			}
		        		sign.setAttachmentType(1);
		        		allSignSaved = saveAttachment(db, sign, fm.getMessageId());
		        	}
		        }
	        }
	        
	        // Committed even when an insert returned -1; such failures show only in the returned
	        // flag.
	        db.setTransactionSuccessful();
		} catch(SQLiteException e) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".update error!", e);
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
         
        // Example: msgCount 1, last field insert 42, images and signatures saved gives true;
        // msgCount 0 for an unknown id also gives true, since only -1 fails.
        if (msgCount != -1 && dataId != -1 && allImgSaved && allSignSaved) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Moves a stored message to another driver by rewriting DRIVER_ID; an empty message id or
	 * driver id does nothing and reports true.
	 */
	public boolean update(String messageId, String driverId) {
		if (!StringUtils.isEmpty(messageId) && !StringUtils.isEmpty(driverId)) {
			ContentValues values = new ContentValues();
			values.put("DRIVER_ID", driverId);
			return update(messageId, values);
		}
		return true;
	}

	/**
	 * Records when a message was read and whether the read acknowledgement finished; the boolean
	 * is stored as 1 or 0, which the unfinished-read query compares with 0.
	 */
	public boolean update(String messageId, long readTime, boolean finishAcknowledgeRead) {
		if(StringUtils.isEmpty(messageId)){
			return true;
		}
        
		ContentValues values = new ContentValues();
		values.put("READ_TIME", readTime);
		values.put("IS_FINISH_ACKNOWLEDGE_READ", finishAcknowledgeRead);
		
        return update(messageId, values);
    }
	
	/**
	 * Soft delete: the row stays in message_store with MARKED_DELETED set, which hides it from the
	 * visible lists and makes getUnfinishDeleteMessages return it.
	 */
	public boolean update(String messageId, boolean markedDeleted) {
		if(StringUtils.isEmpty(messageId)){
			return true;
		}
        ContentValues values = new ContentValues();
        values.put("MARKED_DELETED", markedDeleted);
        return update(messageId, values);
    }
	
	/**
	 * Runs a single update without a transaction. Null or empty values, or an empty id, do nothing
	 * and report true, and an update matching no row also reports true.
	 */
	public boolean update(String messageId, ContentValues values) {
		if(values == null || values.size() == 0 || StringUtils.isEmpty(messageId)){
			return true;
		}
		
		int ret = -1;
		SQLiteDatabase db = null;
		try {
			 db = mDbHelper.getWritableDatabase();
			 ret = db.update("message_store",
					 values,
					 "MESSAGE_ID = ?",
					 new String[]{messageId});
		} catch(SQLiteException e) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".update error!", e);
			return false;
		}
		
		if(ret == -1)
			return false;
		
        return true;
	}
	
	/**
	 * Removes the message row, its field rows, its attachment rows and files, and reply rows where
	 * it is the answered message, all in one transaction. The schedule stop status row is left in
	 * place; deleteScheduleStopRelatedData removes that, and deleteAllScheduleStops calls both.
	 */
	public boolean deleteMessage(String messageId) {
		boolean ret = false;
		
		// Opened outside the try, so an exception while opening the database reaches the caller
		// instead of being logged.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			db.beginTransaction();

			int msg = db.delete("message_store",
					"MESSAGE_ID = ?",
					new String[] {messageId});
			
			int formData = db.delete("form_message_data_table",
					"MESSAGE_ID = ?",
					new String[] {messageId});
			
			// Uses the private overload on this same db, so the row delete is part of this
			// transaction while the files are deleted immediately.
			boolean success = deleteAttachment(db, messageId);

			int replyMsg = db.delete("reply_form_message_table",
					"REPLIED_MESSAGE_ID = ?",
					new String[] {messageId});
			db.setTransactionSuccessful();
			
			// delete returns the count of removed rows, 0 when nothing matched, so a message
			// without field data, attachments or replies still yields true.
			if (msg != -1 && formData != -1 && success && replyMsg != -1) {
				ret = true;
			}
			
		} catch (Exception e) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".deleteMessage", e);
			ret = false;
		} finally {
			db.endTransaction();
		}
		
		return ret;
	}
	
	/**
	 * Removes only the stop status row of the message; the message row and its other child rows
	 * are untouched.
	 */
	public boolean deleteScheduleStopRelatedData(String messageId) {
		boolean ret = false;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			db.beginTransaction();

			int msg = db.delete("schedule_stop_status_table",
					"schedule_stop_status_column_message_id = ?",
					new String[] { messageId });

			db.setTransactionSuccessful();

			if (msg != -1) {
				ret = true;
			}

		} catch (Exception e) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".delete Schedule Stop Related Data", e);
			ret = false;
		} finally {
			db.endTransaction();
		}

		return ret;
	}

	/**
	 * Public wrapper that runs the private deleteAttachment in its own transaction, removing every
	 * attachment row of the message and the local files those rows name.
	 */
	public boolean deleteAttachment(String messageId) {
		boolean result = false;
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			
			result = deleteAttachment(db, messageId);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".deleteAttachment", e);
			result = false;
		} finally {
			db.endTransaction();
		}
		
		return result;
	}

    /**
     * Lists form messages of one driver in the box getOutboxMessages reads, with the failed send
     * status from the outbox filter, whose template is Type 2 or automated. These are the failed
     * messages that only the failed-send exception keeps in the outbox list. Returns null for an
     * empty driver id or a failed query.
     */
    @SuppressWarnings("unused")
    public List<IMessage> getAutomaticReplyFailedMessages(String driverID) {
        if (StringUtils.isEmpty(driverID)) {
            return null;
        }

        List<IMessage> messages = new ArrayList<>();
        Cursor cursor = null;

        try {
            // The driver id is bound twice: first for DRIVER_ID, then for the template subquery.
            cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT * FROM message_store WHERE MESSAGE_BOX  = 268435472 AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND MESSAGE_TYPE = 2 AND MESSAGE_SEND_STATUS = 286261264 AND COLUMN_FORM_ID IN (SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR IsAutomated = 1));", new String[]{ driverID, driverID });
            while (cursor.moveToNext()) {
                messages.add(generateMessage(cursor));
            }
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAutomaticRepliedFailedMessages", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Counts non-deleted messages of all drivers with the same type and function type exclusions
     * as GET_ALL_MESSAGE_AMOUNT; -1 means the query failed or returned no row.
     */
    public int getAllMessageAmount() {
        Cursor cursor = null;

        int messageAmount = -1;

        try {
            cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM message_store WHERE MARKED_DELETED = 0 AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;", null);
            if (cursor.moveToFirst())
            {
                messageAmount = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllMessageAmount", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageAmount;
    }

    // Counts the visible messages of a single driver.
    public int getAllMessageAmount(String driverId) {

        // An empty driver id returns 0 without a query; from the reassignment below on, -1 marks a
        // failed query.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllMessageAmount", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageAmount;
    }

    /**
     * Loads one message by id whatever its driver or deleted state; only the message row is read,
     * so form field data and attachments have to be loaded separately, for example with
     * getFormMessageData.
     */
    public IMessage getMessageById(String messageId) {
        if (StringUtils.isEmpty(messageId)){
            return null;
        }

        IMessage message = null;
        String sql = "SELECT * FROM message_store WHERE MESSAGE_ID = ? ;";
        Cursor cursor = null;

        try {
            cursor = mDbHelper.getReadableDatabase().rawQuery(sql, new String[]{ messageId });
            if (cursor != null && cursor.moveToFirst()) {
                // generateMessage returns null when a column is missing, which also ends up as the
                // null result here.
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

    /**
     * Clears message and child tables for every driver in one transaction; templates, categories,
     * attributes and settings are kept. Any exception rolls everything back and gives false.
     */
    public boolean deleteAll() {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        try {
            database.beginTransaction();

            int affectRow = database.delete("message_store", null, null);

            int affectFormMessage = database.delete("form_message_data_table", null, null);

            int affectRow_Attachment = database.delete("form_attachment_table", null, null);

            int affectScheduleStopStatus = database.delete("schedule_stop_status_table", null, null);

            int affectReplyFormMessageRow = database.delete("reply_form_message_table", null, null);

            database.setTransactionSuccessful();
            return (affectRow != -1 && affectFormMessage != -1 && affectRow_Attachment != -1 && affectScheduleStopStatus != -1 && affectReplyFormMessageRow != -1);
        } catch (Exception e) {
            return false;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the attachment rows of one field of a message and then the local files of images
     * with that field name. It reads every attachment of the message first, since the files can
     * only be found from the rows before they are deleted.
     */
    public boolean deleteAttachment(String messageId, String fieldName) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        String whereClause = "form_attachment_message_id = ? AND form_attachment_field_name = ?";

        String[] whereArgs = new String[] {messageId, fieldName};

        int affectRow = -1;
        Cursor cursor = null;
        boolean isDeleteSuccessful = false;

        try {
            database.beginTransaction();

            List<Image> allImages = new ArrayList<>();

            // Reads every attachment of the message, not only those of the field, so the loop
            // below can compare field names.
            cursor = database.rawQuery("SELECT * FROM form_attachment_table WHERE form_attachment_message_id = ? ;", new String[] { messageId });
            while (cursor.moveToNext()) {
                allImages.add(generateImage(cursor));
            }

            if (!allImages.isEmpty()) {
                affectRow = database.delete("form_attachment_table", whereClause, whereArgs);
                if (affectRow != -1) {
                    for (Image image : allImages) {
                        // Only images of the requested field lose their files; other attachments
                        // of the same message were read but are left alone.
                        if (image.getFieldName().equals(fieldName)) {
                            if (!StringUtils.isEmpty(image.getLocalFileName())) {
                                MessageUtils.deleteImageFile(image.getLocalFileName());
                            }
                        }
                    }
                }
            } else {
                // A message without attachments counts as a successful delete of nothing.
                affectRow = 0;
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".deleteAttachment", e);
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

    /**
     * Deletes every stored row with this template id, for all users; exceptions are swallowed and
     * leave the result false.
     */
    public boolean deleteFormTemplate(long templateId) {
        boolean isDeleteSuccessful = false;
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        try {
            int affectedRows = database.delete("form_message_template_table", "form_template_id = ?",
                    new String[] {String.valueOf(templateId)});
            isDeleteSuccessful = (affectedRows != -1) ? true : false;
        } catch (Exception e) {
        }

        return isDeleteSuccessful;
    }

    /**
     * Soft-deletes every template, for all users, whose id is not in the list by setting
     * MARK_DELETED_FOR_LOCAL; the rows stay and resumeFormTemplate can clear the flag again.
     * Queries that hide locally deleted templates then skip them.
     */
    public boolean deleteNotExistsFormTemplateByLogic(List<Long> templateIdList) {
        boolean isDeleteSuccessful = false;
        try {
            StringBuilder templateIdSb = new StringBuilder("form_template_id NOT IN(");
            for (int i = 0; i < templateIdList.size(); i++) {
                Long templateid = templateIdList.get(i);
                if (i != 0) {
                    templateIdSb.append(",");
                }

                // Example: ids 10 and 12 build the clause form_template_id NOT IN('10','12'), with
                // each id quoted as a literal.
                templateIdSb.append("'").append(templateid).append("'");
            }

            templateIdSb.append(")");
            ContentValues contentValues = new ContentValues();
            // The boolean is stored as 1, which queries testing MARK_DELETED_FOR_LOCAL = 0 then
            // exclude.
            contentValues.put("MARK_DELETED_FOR_LOCAL", true);
            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            int affectedCount = database.update("form_message_template_table", contentValues, templateIdSb.toString(), null);
            isDeleteSuccessful = affectedCount != -1 ? true : false;
        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "deleteNotExistsFormTemplateByLogic(): Exception", ex);
        }
        return isDeleteSuccessful;
    }

    /**
     * Physically removes every template row for every user; any exception is swallowed and gives
     * false.
     */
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
    
    /**
     * Physically removes every category row for every driver, with the same swallowed-exception
     * behaviour as deleteAllFormTemplate.
     */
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
     * Soft-deletes all templates of one user by setting MARK_DELETED_FOR_LOCAL; rows of other
     * users are untouched.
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
     * Clears MARK_DELETED_FOR_LOCAL for every stored row with this template id, for all users,
     * undoing deleteNotExistsFormTemplateByLogic or deleteAllFormTemplatesByLogic for that id.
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

    /**
     * Returns inbox messages of the driver whose received acknowledgement has not finished and
     * that are not deleted. Unlike the visible lists, there is no exclusion of type 4 or of
     * function types 7 and 11 here. Null means an empty id or a failed query.
     */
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
                // Form messages are left out while the smart form setting is off, so no
                // acknowledgement is reported for them.
                if (message.getMessageType() == MessageType.TYPE_FORM &&
                    !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    continue;
                }

                messages.add(message);
            }
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getUnfinishAcknowledgeReceivedMessages", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * A positive READ_TIME means the message was read; rows read but with the read acknowledgement
     * still at 0 are returned, filtered like the received variant.
     */
    public List<IMessage> getUnfinishAcknowledgeReadMessages(String driverID) {
        if (StringUtils.isEmpty(driverID)) {
            return null;
        }

        List<IMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT * FROM message_store WHERE READ_TIME > 0 AND IS_FINISH_ACKNOWLEDGE_READ = 0 AND MARKED_DELETED = 0 and MESSAGE_BOX = 268435457 AND DRIVER_ID = ? ;", new String[] { driverID });
            while (cursor.moveToNext()) {
                IMessage message = generateMessage(cursor);
                if (message.getMessageType() == MessageType.TYPE_FORM &&
                    !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    continue;
                }

                messages.add(message);
            }
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getUnfinishAcknowledgeReadMessages", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Finds, among the given messages, a template that one of them offers as a reply form and that
     * has the given event trigger. Phase one reads the ReplyForms blob of each message's template
     * and maps every offered form number to the first message offering it; phase two looks for a
     * template with one of those numbers, the trigger and the user. Returns (-1, null) when
     * nothing matches and null for an empty list.
     */
    public Tuple<Long, IFormMessage> getFormTemplateIdAndFormMessageForEventTriggerFromMessageIdList(List<String> messageIdList, String eventTrigger, String userId) {
        if (messageIdList == null || messageIdList.size() == 0) return null;

        // The default pair returned when no template matches or a query fails.
        Tuple<Long, IFormMessage> result = new Tuple<>((long) -1, null);

        // Map each reply form number to the message that offers it.
        Cursor cursor = null;
        Map<String, String> formNumberAndMessageIDMap = new HashMap<>();
        try {
            SQLiteDatabase sqLiteDatabase = mDbHelper.getReadableDatabase();
            // One placeholder per message id; three ids give "?,?,?".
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
            // The loop variable is named formNumber, but each element it copies here is a message
            // id; the ids fill the IN placeholders and the user id goes last.
            for (String formNumber : messageIdList) {
                userIdWithMessageIdList[index] = formNumber;
                ++index;
            }
            userIdWithMessageIdList[index] = userId;

            cursor = sqLiteDatabase.rawQuery(sql, userIdWithMessageIdList);

            while (cursor.moveToNext()) {
                int messageIdIndex = cursor.getColumnIndex("MESSAGE_ID");
                int replyFormsIndex = cursor.getColumnIndex("ReplyForms");
                if (messageIdIndex != -1 && replyFormsIndex != -1) {
                    String messageId = cursor.getString(messageIdIndex);
                    byte[] replyFormDataByte = cursor.getBlob(replyFormsIndex);

                    if (replyFormDataByte != null && replyFormDataByte.length != 0) {
                        // The blob holds an int count followed by that many strings, the layout
                        // buildFormTemplateContentValues writes, so reading it needs a fresh
                        // stream per row.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllReplyFormsForMessages error", e);
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Get formId list with an event trigger.
        try {
            SQLiteDatabase sqLiteDatabase = mDbHelper.getReadableDatabase();

            // The placeholder count follows the distinct form numbers in the map, not the message
            // ids. Example: message A offers F1 and F2 and message B offers F2 and F3, so the map
            // is F1 to A, F2 to A, F3 to B and three placeholders are built.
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
            // The HashMap gives no fixed order, but the order only affects placeholder positions,
            // not which rows match.
            for (String formNumber : formNumberAndMessageIDMap.keySet()) {
                formNumberAndEventTriggerAndUserId[index] = formNumber;
                ++index;
            }
            formNumberAndEventTriggerAndUserId[index] = eventTrigger;
            ++index;
            formNumberAndEventTriggerAndUserId[index] = userId;

            cursor = sqLiteDatabase.rawQuery(sql, formNumberAndEventTriggerAndUserId);

            // Only the first row is used; the query has no ORDER BY, so when several templates
            // match, SQLite's row order decides which one is returned.
            if (cursor.moveToFirst()) {
                int formTemplateIdIndex = cursor.getColumnIndex("form_template_id");
                int formNumberIndex = cursor.getColumnIndex("FormNumber");
                if (formTemplateIdIndex != -1 && formNumberIndex != -1) {
                    // The form number of the matched template leads back to the message that
                    // offered it. In the example above a match on F3 loads message B through
                    // getMessageById, which opens a second cursor.
                    IFormMessage formMessage = (IFormMessage)getMessageById(formNumberAndMessageIDMap.get(cursor.getString(formNumberIndex)));    // Get the form message from form number.
                    result = new Tuple<>(cursor.getLong(formTemplateIdIndex), formMessage);                                                        // Get the form message and form template ID from form number.
                }
            }
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllReplyFormsForMessages error", e);
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same lookup as the second phase of the method above, but starting from a list of form
     * numbers; returns the first matching template id, or -1 for an empty list, no match or a
     * failed query.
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

            // The form numbers come first, then the event trigger, then the user id, matching the
            // order of the placeholders in the SQL.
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

            if (cursor.moveToFirst()) {
                int formTemplateIdIndex = cursor.getColumnIndex("form_template_id");
                if (formTemplateIdIndex != -1) {
                    templateId = cursor.getLong(formTemplateIdIndex);
                }
            }
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllReplyFormsForMessages error", e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return templateId;
    }

	/**
	 * Gets the undelivered outbox messages of the driver. Form messages are loaded with their field data and attachments.
	 * @param driverId The driver requesting the messages.
	 * @return The undelivered outbox messages, or null if the driver id is empty or the query fails.
	 */
	public List<IMessage> getUnfinishSendOutMessages(String driverId){
    	if(StringUtils.isEmpty(driverId)){
    		return null;
    	}
    	List<IMessage> messages = new ArrayList<IMessage>();
    	Cursor messageStatusCursor = null;
	    try {
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			String queryString = "SELECT * FROM message_store WHERE MESSAGE_SEND_STATUS = 286261249 AND "
					+ "MESSAGE_BOX = 268435472 AND "
					+ "MARKED_DELETED = 0 AND "
	                + "DRIVER_ID = ? "
					+ ";";
			String[] args = {driverId};
			messageStatusCursor = mDb.rawQuery(queryString, args);
			
			 while (messageStatusCursor.moveToNext()) {
	    		IMessage message = generateMessage(messageStatusCursor);
				// message type 2 is a form message
				if (message.getMessageType() == MessageType.TYPE_FORM && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
	    		if(message.getMessageType() == MessageType.TYPE_FORM){
	    			IFormMessage formMessage = (IFormMessage)message;
	    			// A new list replaces whatever field data the generated message held.
	    			List<IFormFieldData> formField = new ArrayList<IFormFieldData>();
					queryString = "SELECT * FROM form_message_data_table WHERE MESSAGE_ID = ? ;";
					String[] messageIdAry = {formMessage.getMessageId()};
					Cursor messageFieldsFormCursor = mDb.rawQuery(queryString, messageIdAry);
					while (messageFieldsFormCursor.moveToNext()) {
						formField.add(generateFieldData(messageFieldsFormCursor));
					}
					formMessage.getFormMessageData().setFieldDataList(formField);
					// The inner cursors are closed in the loop; only the outer cursor is covered
					// by the finally block.
					if(messageFieldsFormCursor != null){
						messageFieldsFormCursor.close();
					}
					queryString = "SELECT * FROM form_attachment_table WHERE form_attachment_message_id = ? ;";
					Cursor attachmentCursor = mDb.rawQuery(queryString, messageIdAry);
					while (attachmentCursor.moveToNext()) {
						Image image = generateImage(attachmentCursor);
						// Attachment rows without a local file name are dropped here, unlike
						// getFormMessageData, which keeps every row.
						if(!StringUtils.isEmpty(image.getLocalFileName())){
							// attachment type 0 is a photo, 1 is a signature
							if(image.getAttachmentType() == 0) {
								formMessage.addToImageList(image);
							} else if(image.getAttachmentType() == 1) {
								formMessage.addToSignatureList(image);
							}
						}
					}
					attachmentCursor.close();
	    		}
	    		// Non-form messages are added as they come from the row; form messages are added
	    		// after their children are attached.
	    		messages.add(message);
	    	}
			
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getUnfinishSendOutMessages", sqlEx);
			return null;
		} finally{
			if(messageStatusCursor != null)
				messageStatusCursor.close();
		}

    	return messages;
    }
	
	/**
	 * Gets the messages of the driver that are marked as deleted.
	 * @param driverId The driver requesting the messages.
	 * @return The messages marked as deleted, or null if the driver id is empty or the query fails.
	 */
	public List<IMessage> getUnfinishDeleteMessages(String driverId){
    	// Returns every message of the driver with MARKED_DELETED = 1, whatever its box or type;
    	// form messages are skipped while the smart form setting is off. Null means an empty id or
    	// a failed query.
    	if(StringUtils.isEmpty(driverId)){
    		return null;
    	}
    	List<IMessage> messages = new ArrayList<IMessage>();
    	Cursor messageStatusCursor = null;
	    try {
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			String queryString = "SELECT * FROM message_store WHERE MARKED_DELETED = 1 AND "
					+ "DRIVER_ID = ? "
					+ ";";
			String[] args = {driverId};
			messageStatusCursor = mDb.rawQuery(queryString, args);
			
			 while (messageStatusCursor.moveToNext()) {
	    		IMessage message = generateMessage(messageStatusCursor);
				if (message.getMessageType() == MessageType.TYPE_FORM && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
	    		messages.add(message);
	    	}
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getUnfinishDeleteMessages", sqlEx);
			return null;
		} finally{
			if(messageStatusCursor != null)
				messageStatusCursor.close();
		}

    	return messages;
    }
	
	/**
	 * Gets all the messages that are not marked as deleted, without delete, stop and social media messages
	 * @return All the messages
	 */
	public List<IMessage> getAllMessages(){
    	// Covers all drivers; the result is never null, and on a query error it holds the rows
    	// read before the failure.
    	List<IMessage> messages = new ArrayList<IMessage>();
    	Cursor messageCursor = null;
	    try {
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			String queryString = "SELECT * FROM message_store"
					+ " WHERE MARKED_DELETED = 0 "
					+ " AND MESSAGE_TYPE <> 4"
					+ " AND MESSAGE_FUNCTION_TYPE <> 7"
					+ " AND MESSAGE_FUNCTION_TYPE <> 11"
					+ ";";
			messageCursor = mDb.rawQuery(queryString, null);
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllMessages", sqlEx);
			return messages;
		} finally{
			if(messageCursor != null)
				messageCursor.close();
		}
    	return messages;
    }
	
	/**
	 * Gets all the messages of the driver that are not marked as deleted, without delete, stop and social media messages
	 * @return All the messages of the driver
	 */
	public List<IMessage> getAllMessages(String driverId){
    	// For an empty driver id the result is an empty list rather than null; the schedule stop
    	// methods below build on this list.
    	List<IMessage> messages = new ArrayList<IMessage>();
    	if(StringUtils.isEmpty(driverId)){
    		return messages;
    	}
    	Cursor messageCursor = null;
	    try {
	    	SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			String queryString = "SELECT * FROM message_store WHERE MARKED_DELETED = 0 AND "
					+ "DRIVER_ID = ?"
					+ " AND MESSAGE_TYPE <> 4"
					+ " AND MESSAGE_FUNCTION_TYPE <> 7"
					+ " AND MESSAGE_FUNCTION_TYPE <> 11"
					+ ";";
			String[] args = {driverId};
			messageCursor = mDb.rawQuery(queryString, args);
			
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllMessages", sqlEx);
			return messages;
		} finally{
			if(messageCursor != null)
				messageCursor.close();
		}
    	return messages;
	}
	
	/**
	 * Returns a driver's visible messages sent strictly after filterLastUpdateTime, oldest first,
	 * optionally limited to a set of form ids. formList and filterLastUpdateTime must be non-null,
	 * since both are read without checks.
	 */
	public List<IMessage> getAllMessages(String driverId, List<String> formList, DTDateTime filterLastUpdateTime){
    	List<IMessage> messages = new ArrayList<IMessage>();
    	if(StringUtils.isEmpty(driverId)){
    		return messages;
    	}
    	Cursor messageCursor = null;
	    try {
	    	SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
	    	String selection = "MARKED_DELETED = 0"
					+ " AND DRIVER_ID = ?"
					+ " AND MESSAGE_TYPE <> 4"
					+ " AND MESSAGE_FUNCTION_TYPE <> 7"
					+ " AND MESSAGE_FUNCTION_TYPE <> 11"
					+ " AND MESSAGE_SENT_TIME > " + "?";
	    	List<String> selectionArgList = new ArrayList<String>();
	    	selectionArgList.add(driverId);
	    	// The time is bound as a number in text form; MESSAGE_SENT_TIME holds epoch
	    	// milliseconds, so the comparison is between times in the same unit.
	    	selectionArgList.add(String.valueOf(filterLastUpdateTime.getTime()));
	    	if(!formList.isEmpty()){
	    	selection = selection + " AND COLUMN_FORM_ID IN (";
	    	// Example: formList ["5", "8"] appends " AND COLUMN_FORM_ID IN (?, ?) " and the
	    	// arguments become driver id, time, "5", "8".
	    	for(int i = 0; i<formList.size(); i++){
	    		selection = selection + "?";
	    		selectionArgList.add(formList.get(i));
	    		if(i < formList.size() - 1){
	    			selection = selection + ", ";
	    		}
	    	}
	    	selection = selection + ") " ;
	    	}
	    	String[] selectionArgs = new String[selectionArgList.size()];
	    	if(!selectionArgList.isEmpty()){
	    		selectionArgs = selectionArgList.toArray(selectionArgs);
	    	}
	    	else{
	    		selectionArgs = null;
	    	}
	    	// query with a null column list selects every column, which generateMessage needs;
	    	// results are sorted by sent time ascending.
	    	messageCursor = mDb.query("message_store", null, selection, selectionArgs, null, null, "MESSAGE_SENT_TIME ASC", null); 
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllMessages", sqlEx);
			return messages;
		} finally{
			if(messageCursor != null)
				messageCursor.close();
		}
    	return messages;
	}
	
	/**
	 * Gets the messages by the selected driver that can be seen in the GUI (delete messages are hidden)
	 * @param driverId The driver requesting the messages for the drivers messages panel.
	 * @return All messages that must be visible in the GUI for the current driver.
	 */
	public List<IMessage> getAllDeleteMessages(String driverId){
    	List<IMessage> messages = new ArrayList<IMessage>();
    	if(StringUtils.isEmpty(driverId)){
    		return messages;
    	}
    	Cursor messageCursor = null;
	    try {
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			// The driver id is bound twice, first for DRIVER_ID and then for the template
			// subquery; form messages pass only with a non-negative form id, a function type other
			// than 7 and 11, and a template that is not Type 2.
			String queryString = "SELECT * FROM message_store WHERE MARKED_DELETED = 0 AND "
					+ "DRIVER_ID = ?"
					+ " AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id"
					+ " FROM form_message_template_table WHERE form_template_user_id = ? AND Type = 2)))"
					+ " AND MESSAGE_TYPE <> 4"
					+ " AND MESSAGE_FUNCTION_TYPE <> 7"
					+ " AND MESSAGE_FUNCTION_TYPE <> 11;";
			String[] args = {driverId, driverId};
			messageCursor = mDb.rawQuery(queryString, args);
			
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				// Even with the SQL filter passed, form messages are dropped while the smart form
				// setting is off.
				if (message.getMessageType() == MessageType.TYPE_FORM && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
				messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllMessages", sqlEx);
			return messages;
		} finally{
			if(messageCursor != null)
				messageCursor.close();
		}
    	return messages;
    }
	
	// box 268435457 is the inbox
	public List<IMessage> getInboxMessages(String driverId) {
		// Delegates to getMessagesByBox, so the same template filter applies and null is returned
		// for an empty driver id.
		return getMessagesByBox(MessageBox.BOX_INBOX, driverId);
	}

	/**
	 * Delegates to getUnreadRPCMessagesByBox for the inbox box.
	 */
	public List<IMessage> getInboxUnreadRPCFormMessages(String driverId) {
		return getUnreadRPCMessagesByBox(MessageBox.BOX_INBOX, driverId);
	}

	public List<IMessage> getInboxTextMessages(String driverId) {
		// Delegates to getMessagesByBoxAndType with the text type; the other typed inbox and sent
		// getters below differ only in the constants they pass.
		return getMessagesByBoxAndType(MessageBox.BOX_INBOX,
				MessageType.TYPE_TEXT, driverId);
	}

	public List<IMessage> getInboxAlertMessages(String driverId) {
		return getMessagesByBoxAndType(MessageBox.BOX_INBOX, MessageType.TYPE_ALERT, driverId);
	}

	public List<IMessage> getInboxFormMessages(String driverId) {
		return getMessagesByBoxAndType(MessageBox.BOX_INBOX,
				MessageType.TYPE_FORM, driverId);
	}
	
	/**
	 * Returns the driver's non-deleted messages in this box. Form messages stay when their form id
	 * is non-negative and they either failed to send or use a template that is neither Type 2 nor
	 * automated, so failed automatic messages remain visible. Null means an empty driver id or a
	 * failed query.
	 */
	public List<IMessage> getOutboxMessages(String driverId) {
		if(StringUtils.isEmpty(driverId)){
    		return null;
    	}
		List<IMessage> messages = new ArrayList<IMessage>();
		Cursor messageCursor = null;
		try {
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();

			String queryString = "SELECT * FROM message_store WHERE "
					+ "MESSAGE_BOX  = 268435472 AND "
					+ "MARKED_DELETED = 0 AND "
					+ "DRIVER_ID = ?"
					+ " AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0"
					+ " AND ((MESSAGE_SEND_STATUS = 286261264)"
					+ " OR (COLUMN_FORM_ID NOT IN(SELECT form_template_id"
					+ " FROM form_message_template_table WHERE form_template_user_id = ?"
					+ " AND (Type = 2 OR IsAutomated = 1))"
					+ "))"
					+ "));";

			// Bound twice: once for DRIVER_ID, once for the template subquery.
			String[] args = { driverId , driverId};
			messageCursor = mDb.rawQuery(queryString, args);
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				if (message.getMessageType() == MessageType.TYPE_FORM && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
				messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getMessagesByBox", sqlEx);
			return null;
		} finally {
			if (messageCursor != null) {
				messageCursor.close();
			}
		}
		return messages;
	}
	
	// box 268435473 is the sent box
	public List<IMessage> getSentMessages(String driverId) {
		// Sent box through getMessagesByBox, so the template and type exclusions of that method
		// apply.
		return getMessagesByBox(MessageBox.BOX_SENT, driverId);
	}

	public List<IMessage> getSentTextMessages(String driverId) {
		return getMessagesByBoxAndType(MessageBox.BOX_SENT,
				MessageType.TYPE_TEXT, driverId);
	}

	public List<IMessage> getSentFormMessages(String driverId) {
		return getMessagesByBoxAndType(MessageBox.BOX_SENT,
				MessageType.TYPE_FORM, driverId);
	}
	
	/**
	 * Draft box through getMessagesByBox.
	 */
	public List<IMessage> getDraftMessages(String driverId) {
		return getMessagesByBox(MessageBox.BOX_DRAFT, driverId);
	}
	
	/**
	 * Trip box through getMessagesByBox.
	 */
	public List<IMessage> getAutoSavedTripMessages(String driverId) {
		return getMessagesByBox(MessageBox.BOX_TRIP, driverId);
	}
	
	/**
	 *
	 * @param messageBoxID The id of the box to get the messages for
	 * @param driverId DriverID whos messages should be returned.
	 * @return All the messages from the box that were sent to the driver, or null if the driver id is empty or the query fails.
	 */
	public List<IMessage> getMessagesByBox(int messageBoxID, String driverId) {
		if(StringUtils.isEmpty(driverId)){
    		return null;
    	}

		Cursor messageCursor = null;
		try {
			List<IMessage> messages = new ArrayList<IMessage>();
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			
			String queryString = "SELECT * FROM message_store WHERE "
					+ "MESSAGE_BOX  = ? AND "
					+ "MARKED_DELETED = 0 AND "
					+ "DRIVER_ID = ?"
					+ " AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0"
					+ " AND COLUMN_FORM_ID NOT IN(SELECT form_template_id"
					+ " FROM form_message_template_table WHERE form_template_user_id = ?"
					+ " AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)"
					+ "))"
					+ ")"
					+ " AND MESSAGE_TYPE <> 4"
					+ " AND MESSAGE_FUNCTION_TYPE <> 7"
					+ " AND MESSAGE_FUNCTION_TYPE <> 11;";

			String[] args = { Integer.toString(messageBoxID) , driverId, driverId };
			messageCursor = mDb.rawQuery(queryString, args);
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				// A null from generateMessage is skipped, and form messages are kept only when the
				// smart form setting is on.
				if (message != null && (message.getMessageType() != MessageType.TYPE_FORM || Config.getInstance().getSettingModule().isEnableSmartFormApp())) {
					messages.add(message);
				}
			}
			return messages;
		} catch (SQLiteException sqlEx) {
			Logger.get().e(LOG_TAG, "getMessagesByBox(): Exception", sqlEx);
			return null;
		} finally {
			if (messageCursor != null) {
				messageCursor.close();
			}
		}
	}

	/**
	 *
	 * @param messageBoxID The id of the box to get the message from, be it sent or received.
	 * @param messageType The message type of the messages to get
	 * @param driverId DriverID whos messages should be returned.
	 * @return All the messages from the box and with the requested type that were sent to the driver.
	 */
    public List<IMessage> getMessagesByBoxAndType(int messageBoxID, int messageType, String driverId) {
    	if(StringUtils.isEmpty(driverId)){
    		return null;
    	}
    	List<IMessage> messages = new ArrayList<IMessage>();
    	
    	Cursor messageCursor = null;
		try {
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			String queryString = "SELECT * FROM message_store"
					+ " WHERE MESSAGE_BOX = ? AND "
					+ "MESSAGE_TYPE = ? AND "
					+ "MARKED_DELETED = 0 AND "
					+ "MESSAGE_FUNCTION_TYPE <> 7 AND "
					+ "MESSAGE_FUNCTION_TYPE <> 11 AND "
					+ "DRIVER_ID = ?"
					+ " AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0"
					+ " AND COLUMN_FORM_ID NOT IN(SELECT form_template_id"
					+ " FROM form_message_template_table WHERE form_template_user_id = ?"
					+ " AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)"
					+ "))"
					+ ");";

			// Arguments follow the placeholders: box, type, driver id for DRIVER_ID, driver id for
			// the subquery.
			String[] args = { Integer.toString(messageBoxID), Integer.toString(messageType), driverId , driverId};
			messageCursor = mDb.rawQuery(queryString, args);
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				// The null check only guards the call below; a null message still reaches
				// messages.add.
				if (message != null && message.getMessageType() == MessageType.TYPE_FORM && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
                messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getMessagesByBoxAndType", sqlEx);
			return null;
		} finally {
			if (messageCursor != null) {
				messageCursor.close();
			}
		}
		return messages;
    }
    
    /**
     * Counts through getMessageBoxCount, so it uses the same two query shapes depending on the
     * smart form setting.
     */
    public int getInboxMessageAmount(String driverId){
    	return getMessageBoxCount(MessageBox.BOX_INBOX, driverId);
    }
    
    /**
     * Counts the outbox the same way getOutboxMessages lists it when smart forms are on; with them
     * off every form message is excluded in SQL. 0 means an empty driver id or no row, -1 a failed
     * query.
     */
    public int getOutboxMessageAmount(String driverId){
    	if(StringUtils.isEmpty(driverId)){
    		return 0;
    	}
    	Cursor messageCursor = null;
		try {
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			String queryString = "SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX  = "
					+ "268435472 AND "
					+ "MARKED_DELETED = 0 AND "
					+ "DRIVER_ID = ?";
			String[] args;
			// The two branches need different argument arrays because only the smart form query
			// has the second placeholder.
			if (Config.getInstance().getSettingModule().isEnableSmartFormApp())
				{
				queryString += " AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND ((MESSAGE_SEND_STATUS = 286261264) OR (COLUMN_FORM_ID NOT IN(SELECT form_template_id"
					+ " FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR IsAutomated = 1))))));"; 
					args = new String[]{ driverId , driverId}; 
				} 
			else {
				queryString += " AND MESSAGE_TYPE <> 2;"; 
				args = new String[]{ driverId };
			}
			 
			 
			messageCursor = mDb.rawQuery(queryString, args);
			if (messageCursor.moveToFirst()) {
				return messageCursor.getInt(0);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getMessageBoxCount", sqlEx);
			return -1;
		} finally {
			if (messageCursor != null) {
				messageCursor.close();
			}
		}
		return 0;
    }
    
    public int getSentMessageAmount(String driverId){
    	return getMessageBoxCount(MessageBox.BOX_SENT, driverId);
    }

    /**
     * With smart forms on, the count matches the filter of getMessagesByBox; with them off, all
     * form messages and type 4 are excluded directly in SQL, which matches what the list methods
     * keep after their Java filter. 0 for an empty driver id, -1 on a query error.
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
                selectionArgs = new String[] { Integer.toString(box), driverId, driverId };
                cursor = db.rawQuery("SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;", selectionArgs);
            } else {
                cursor = db.rawQuery("SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND MESSAGE_TYPE <> 2 AND MESSAGE_TYPE <> 4;", selectionArgs);
            }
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
        return getBoxRepliedMessageAmount(MessageBox.BOX_INBOX, driverId);
    }

    /**
     * Counts messages in the box that need no reply or whose reply has finished. Example: three
     * messages, one not needing a reply, one replied and one awaiting a reply, give 2.
     */
    public int getBoxRepliedMessageAmount(int box, String driverId) {
        if (StringUtils.isEmpty(driverId)) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND "
                + "(MESSAGE_IS_NEED_REPLY = 0 OR (MESSAGE_IS_NEED_REPLY = 1 AND MESSAGE_IS_FINISH_REPLY = 1)) ";
        String[] selectionArgs = { Integer.toString(box), driverId };
        if (Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
            // The smart form branch adds the template filter and its extra placeholder, so
            // selectionArgs is rebuilt with the driver id twice.
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getBoxRepliedMessageAmount", ex);
            amount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return amount;
    }

    public int getInboxTextMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(MessageBox.BOX_INBOX, MessageType.TYPE_TEXT, driverId);
    }

    public int getInboxAlertMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(MessageBox.BOX_INBOX, MessageType.TYPE_ALERT, driverId);
    }

    public int getInboxFormMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(MessageBox.BOX_INBOX, MessageType.TYPE_FORM, driverId);
    }

    public int getDraftMessageAmount(String driverId) {
        return getMessageBoxCount(MessageBox.BOX_DRAFT, driverId);
    }

    public int getAutoSavedTripMessageCount(String driverId) {
        return getMessageBoxCount(MessageBox.BOX_TRIP, driverId);
    }

    public int getSentTextMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(MessageBox.BOX_SENT, MessageType.TYPE_TEXT, driverId);
    }

    public int getSentFormMessageAmount(String driverId) {
        return getBoxTypeMessageAmount(MessageBox.BOX_SENT, MessageType.TYPE_FORM, driverId);
    }

    /**
     * Counts one message type in one box with the same smart form split as getMessageBoxCount;
     * unlike that method the branch without smart forms does not exclude type 4, since the type is
     * fixed by the caller.
     */
    private int getBoxTypeMessageAmount(int box, int type, String driverId) {
        if (StringUtils.isEmpty(driverId)) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM message_store WHERE MESSAGE_BOX = ? AND MESSAGE_TYPE = ? AND MARKED_DELETED = 0 AND DRIVER_ID = ? ";
        String[] selectionArgs = { Integer.toString(box), Integer.toString(type), driverId };
        if (Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11;";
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getBoxTypeMessageAmount", ex);
            amount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return amount;
    }

    public int getInboxRepliedTextMessageAmount(String driverId) {
        return getBoxTypeRepliedMessageAmount(MessageBox.BOX_INBOX, MessageType.TYPE_TEXT, driverId);
    }

    public int getInboxRepliedAlertMessageAmount(String driverId) {
        return getBoxTypeRepliedMessageAmount(MessageBox.BOX_INBOX, MessageType.TYPE_ALERT, driverId);
    }

    public int getInboxRepliedFormMessageAmount(String driverId) {
        return getBoxTypeRepliedMessageAmount(MessageBox.BOX_INBOX, MessageType.TYPE_FORM, driverId);
    }

    /**
     * Combines the typed filter with the replied test from getBoxRepliedMessageAmount; 0 for an
     * empty driver id, -1 on a query error.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getBoxTypeRepliedMessageAmount", ex);
            amount = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return amount;
    }

    /**
     * Returns read inbox messages of the driver; the SQL excludes form messages whose template is
     * Type 2 or whose function type is 7 or 11, and the loop drops all form messages while smart
     * forms are off.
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
            // Two placeholders, both the driver id: DRIVER_ID and then the template subquery.
            String[] selectionArgs = { driverId, driverId };
            sql += "AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND Type = 2)));";
            cursor = db.rawQuery(sql, selectionArgs);
            IMessage message;
            while (cursor.moveToNext()) {
                message = generateMessage(cursor);
                if ((message.getMessageType() != MessageType.TYPE_FORM)
                        || Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    messages.add(message);
                }
            }
        } catch (SQLiteException ex) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllReadMessages", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Same as getAllReadMessages but with READ_TIME = 0; rows written by this class always carry 0
     * rather than NULL when unread, since buildMessageContentValues writes 0 for a missing read
     * time.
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
                if ((message.getMessageType() != MessageType.TYPE_FORM)
                        || Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    messages.add(message);
                }
            }
        } catch (SQLiteException ex) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllUnreadMessages", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Same filter shape for the sent box, without any read-time condition.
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
                if ((message.getMessageType() != MessageType.TYPE_FORM)
                        || Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
                    messages.add(message);
                }
            }
        } catch (SQLiteException ex) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getAllSentMessages", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Builds a FormMessageData from the field rows of one message id; no rows give empty data, and
     * a failure gives null.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getFormMessageDataByMessageId", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Loads field rows, photos and signatures of a form message and sets them on it. The setters
     * run only after both queries succeed, so on an error the message keeps whatever lists it had.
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
            // The first cursor is closed before the variable is reused, because the finally block
            // can only close the cursor held last.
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

            message.getFormMessageData().setFieldDataList(fieldDatas);
            message.setImageList(images);
            message.setSignatureList(signs);
        } catch (SQLiteException ex) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getFormMessageData", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the sent time of the oldest non-deleted message in the sent box that still awaits a
     * reply or one of its acknowledgements; null when there is none, its time is 0, the driver
     * name is empty or the query fails.
     */
    public DTDateTime getLastSentMessagesSyncTime(String driverName){
        if(StringUtils.isEmpty(driverName))
            return null;
        
        Cursor cursor = null;
        DTDateTime localTime = null;
        
        try {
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
	        		
	        		// 0 is what buildMessageContentValues writes for a missing sent time, so it
	        		// maps back to null.
	        		if (0 != totalMilliseconds) {
	        			localTime = new DTDateTime(totalMilliseconds);
	        		}
	        		else {
	        			localTime = null;
	        		}
	        	}
        	}
        } catch (SQLiteException e) {
        	SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getLastSentMessagesSyncTime", e);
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
        // The literal matches MESSAGE_INBOX_SYNC_TIME, the attribute row the update method below
        // writes.
        return getLastSyncTime("MESSAGE_INBOX_SYNC_TIME", driverName);
    }
    
    /**
     * True only when a row for this attribute and driver exists, whatever its value.
     */
    public boolean isLastMessagesSyncTime(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return false;
        return isLastSyncTime("MESSAGE_INBOX_SYNC_TIME", driverName);
    }
    
    public boolean updateLastInboxMessagesSyncTime(String driverName, DTDateTime time){
        if(StringUtils.isEmpty(driverName) || time == null)
            return false;
       // The time goes through updateLastSyncTime as a millisecond number in text form.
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
        // The literal matches FORM_AND_FORM_CATEGORY_SYNC_TIME; templates and categories share
        // this one sync time.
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
        // Stored as an attribute row named FORM_GLOBAL_VALIDATION_FUNCTION; null when the name is
        // empty or no row exists.
        return getAttrData("FORM_GLOBAL_VALIDATION_FUNCTION", driverName);
    }
    
    public boolean updateFormGlobalValidationFunction(String driverName, String globalFunction) {
        // An empty function is refused rather than stored, so the previous value stays.
        if(StringUtils.isEmpty(driverName) || StringUtils.isEmpty(globalFunction))
            return false;
        return updateAttrData("FORM_GLOBAL_VALIDATION_FUNCTION", driverName, globalFunction);
    }
    
    public boolean getSortByTimeAscending(String driverName) {
        if(StringUtils.isEmpty(driverName))
            return false;
        // A missing row or text that StringUtils.toBoolean cannot read gives false.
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
        // String.valueOf writes "true" or "false", the text getSortByTimeAscending reads back.
        return updateAttrData("MESSAGE_SORT_FLAG", driverName, String.valueOf(isAscending));
    }
    
    /**
     * Deletes every row of message_attr_store for every driver, so the sort flag and the
     * validation function go as well as the sync times.
     */
    public boolean deleteMessageSyncTime(){
        boolean ret = false;
        try {
            ret = mDbHelper.getWritableDatabase().delete("message_attr_store", null, null) != -1;
        } catch(Exception e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".deleteMessageSyncTime ", e);
            ret = false;
        }
        return ret;
    }
    
    /**
     * Returns the unread, non-deleted inbox message with the highest priority, newest first within
     * a priority; with smart forms off form messages are excluded in SQL. Null for an empty id, no
     * match or a query error.
     */
    public IMessage getNewestUnreadHighPriorityMessage(String driverId) {
        if(StringUtils.isEmpty(driverId)){ 
        	return null;
        }
        IMessage message = null;
        Cursor messageCursor = null;
        try {
        	SQLiteDatabase database = mDbHelper.getReadableDatabase();
        	if ( Config.getInstance().getSettingModule().isEnableSmartFormApp() )
        	{
	        	// Here the first placeholder is the template subquery and the second DRIVER_ID;
	        	// both receive the driver id.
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
        	if (messageCursor.moveToNext())
            {           		
                message = generateMessage(messageCursor);
            }
        } catch (SQLiteException e) {
        	SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getNewestUnreadHighPriorityMessage", e);
        	message = null;
        } finally {
        	if (messageCursor != null) {
				messageCursor.close();
			}
        }
        return message;        
    }
    
    /**
     * Same filter shape as the inbox count but limited to READ_TIME = 0; 0 for an empty id, -1 on
     * a query error.
     */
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
        	SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getInboxUnreadMessageAmount", e);
        	count = -1;
        } finally {
        	if (messageCursor != null) {
        		messageCursor.close();
        	}
		}
        return count;
    }

    /**
     * With smart forms on, returns unread, non-deleted messages of function type 7 in the given
     * box that pass the usual template filter; null for an empty driver id or a query error.
     */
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
	        	messageCursor = database.rawQuery(
	                    "SELECT * FROM message_store WHERE MESSAGE_BOX  = ? AND READ_TIME = 0 AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ? AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1)))) AND MESSAGE_TYPE <> 4 AND MESSAGE_FUNCTION_TYPE == 7;",
	                    new String[] {Integer.toString(box), driverId, driverId});
        	}
        	else
        	{
        		messageCursor = database.rawQuery(
                        "SELECT COUNT(*) FROM message_store where MESSAGE_BOX = 268435457 AND READ_TIME = 0 AND MARKED_DELETED = 0 AND DRIVER_ID = ? AND MESSAGE_TYPE <> 2 AND MESSAGE_TYPE <> 4;",
                        new String[] {driverId});       
        	}
        	
        	while (messageCursor.moveToNext())
            {
        		IMessage message = this.generateMessage(messageCursor);
                if (message != null)
                {
                	if (message.getMessageType() != MessageType.TYPE_FORM || Config.getInstance().getSettingModule().isEnableSmartFormApp())
                		messages.add(message);
                }
            }
        } catch (SQLiteException e) {
            Logger.get().e(LOG_TAG, "getUnreadRPCMessagesByBox(): Exception", e);
            messages = null;
        } finally {
        	if (messageCursor != null) {
        		messageCursor.close();
        	}
		}
        return messages;
    }

    
    /**
     * Counts non-deleted messages with one function type in one box, without the template filter;
     * errors give 0 rather than -1.
     */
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
        	SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getFormMessagesAmountByFormType", e);
        	count = 0;
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
		}
        return count;
    }

    /**
     * Lists messages with one function type in one box without the template filter; an empty
     * driver id or a query error gives an empty list.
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
            	messages.add(generateMessage(cursor));
            }
        } catch (SQLiteException e) {
        	SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getFormMessagesByFormType", e);
        } finally { 
        	if (cursor != null) {
				cursor.close();
			}
        	
		}
        return messages;
    }


    /**
     * Null when the driver id is empty, no row exists, a column is missing or the query fails;
     * DRIVER_ID is unique, so at most one row matches.
     */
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getMessageSettings ", e);
            result_messageSetting = null;
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
		}
        return result_messageSetting;
    }
   
    /**
     * Inserts the settings when the driver has none, otherwise updates the row; returns false only
     * for missing input or -1. The update count is stored in rowId, so an update that changed 0
     * rows still reports true.
     */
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
            if(getMessageSettings(messageSettings.getDriverId()) == null)
            {
                values = buildMessageSettingsContentValues(messageSettings);         
                rowId = mDbHelper.getWritableDatabase().insert("message_settings_table", null, values);
            }
            else
            {
                values = buildMessageSettingsContentValues(messageSettings);         
                rowId = mDbHelper.getWritableDatabase().update("message_settings_table", values, "DRIVER_ID = ?", new String[] { messageSettings.getDriverId()});
            }
        } catch(SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".updateMessageSettings ", e);
            rowId = -1;
        }
        return rowId != -1;     
    }
   
    /**
     * Removes the settings rows of all drivers; exceptions give false.
     */
    public boolean deleteMessageSettings() {
        boolean ret = false;
        try {
            ret = mDbHelper.getWritableDatabase().delete("message_settings_table", null, null) != -1;
        } catch(Exception e) {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Reads every column, which generateFormTemplate requires; it returns null if any expected
     * column is missing.
     */
    public IFormTemplate getFormTemplate(long formTemplateID, String userId) {
        if (StringUtils.isEmpty( userId))
        {
            return null;
        }
        IFormTemplate result_formTemplate = null;
        Cursor cursor = null;
        try {            
            cursor =mDbHelper.getReadableDatabase().rawQuery(
                    "SELECT * FROM form_message_template_table WHERE form_template_id = ? AND form_template_user_id = ? ;",
                       new String[] { String.valueOf(formTemplateID), userId});

            if (cursor.moveToFirst())
            {
                result_formTemplate = generateFormTemplate(cursor) ;
            } 
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getFormTemplate ", e);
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
            // The column list leaves out Body; generateFormTemplateForPart fills only the columns
            // present, so the result has no body and getFormTemplateBody supplies it separately.
            cursor = mDbHelper.getReadableDatabase().rawQuery(
                    "SELECT form_template_id, form_template_user_id, CompanyIdentity, OrganizationSid, CategorySid, ReplyForms, MarkForDelete, ModifiedBy, ModifiedDate, FormNumber, Title, Priority, IsTesting, Version, Description, Direction, Status, IsArchivable, Type, IsAutomated, SubjectDisplayField, EventTrigger, MARK_DELETED_FOR_LOCAL, CHECK_SUM, ScheduledStopType FROM form_message_template_table WHERE form_template_id = ? AND form_template_user_id = ? ;",
                       new String[] { String.valueOf(formTemplateID), userId});

            if (cursor.moveToFirst())
            {
                return generateFormTemplateForPart(cursor);
            } 
        }
        catch ( SQLiteException e)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getFormTemplateHeaderInfo ", e);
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

    /**
     * Returns the Body blob of one template for one driver, or null when there is no row or the
     * query fails.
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
                int columnIndex = cursor.getColumnIndex("Body");
                if (columnIndex != -1) {
                    constBody = cursor.getBlob(columnIndex);
                }
            }
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getFormTemplateBody ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return constBody;
    }

    /**
     * Picks the highest stored version of an active, inbound, not deleted template by form number,
     * and returns it only when it is a normal visible form and not automated; otherwise null.
     */
    public IFormTemplate getManualFormTemplateHeaderInfoByFormNumber(String formNumber, String driverId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        IFormTemplate formTemplate = null;
        try {
            db = mDbHelper.getReadableDatabase();
            // ORDER BY FormNumber, Version DESC LIMIT 0,1 keeps one row per call; Version has text
            // affinity, so the highest version is decided by text comparison.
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
                if(formTemplate.isNormalVisibleForm() && !formTemplate.isAutomatedForm()){
                    return formTemplate;
                }

                return null;
            }

        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getManualFormTemplateHeaderInfoByFormNumber ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }


    /**
     * With a single MAX() aggregate SQLite takes the bare columns from the row holding that
     * maximum, so the header belongs to the highest Version of the form number. Unlike the manual
     * variant it does not require Status = 'Active'.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getFormTemplateHeaderInfoByFormNumber ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * For each form number with the trigger, returns the highest-version template including its
     * body, newest modification first; null on a query error.
     */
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
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return arrayListFormTemplate;
    }
    
    /**
     * Like getFormTemplateHeaderInfoByFormNumber but includes Body and does not restrict
     * Direction, so outbound templates can match.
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

    /**
     * Lists one template per active inbound form number, ordered by category and number, keeping
     * only normal visible, non-automated ones; null on a query error. Only the listed columns are
     * read, so other template fields stay at FormTemplate defaults.
     */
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

                if(formTemplate.isNormalVisibleForm() && !formTemplate.isAutomatedForm()){
                    arrayListManualFormTemplate.add(formTemplate);
                }
            }
            return arrayListManualFormTemplate;
        } catch (SQLiteException e) {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getAllFromMessageTemplate ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * True when at least one row has this template id for this driver; a query error gives false.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".isFormTemplateExist ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Counts only inbound templates that are not deleted locally or on the server; a query error
     * gives false.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".isFormTemplateExist ", e);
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getFromCategory ", e);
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

            // Only the SID, name and delete flag are read, so generateFormCategoryForPart leaves
            // id, modifier and modified date unset.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getAllFromCategory ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * True when a row has this SID for this driver; a query error gives false.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".isFormCategoryExist ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    //schedule stop
    public IScheduleStop getScheduleStopByMessageId(String messageId) {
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
    
    /**
     * Starts from getAllMessages(driverId), so only messages that list keeps can appear. Each form
     * message whose template is a scheduled stop gets that template set, then its stop status and
     * field data loaded, before it is added.
     */
    public List<IScheduleStop> getAllScheduleStopList(String driverId){
    	List<IScheduleStop> scheduleStopList = new ArrayList<IScheduleStop>();
    	
    	if (StringUtils.isEmpty(driverId)) {
            return scheduleStopList;
        }
    	
    	List<IMessage> msgList = getAllMessages(driverId);
    	if(msgList != null && !msgList.isEmpty())
        {
    		for(IMessage message: msgList)
    		{
    			// message type 2 is a form message
    			if(message.getMessageType() == MessageType.TYPE_FORM && !message.isMarkedDeleted())
    			{
    				IFormMessage formMessage = (IFormMessage)message;
    				IFormTemplate formTemplate = MessageUtils.getTemplateFromMessage(formMessage, driverId);
    				
    				if(formTemplate != null && formTemplate.isScheduledStop())
    				{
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
    
    /**
     * Hard-deletes every scheduled stop message of the driver found through getAllMessages, with
     * its child rows and its stop status row; nothing is returned.
     */
    public void deleteAllScheduleStops(String driverIdentity)
	{
    	if (StringUtils.isEmpty(driverIdentity)) {
    		return;
    	}
    	List<IMessage> msgList = getAllMessages(driverIdentity);
    	if(msgList != null && !msgList.isEmpty())
    	{
    		for(IMessage message: msgList)
    		{
    			// message type 2 is a form message
    			if(message.getMessageType() == MessageType.TYPE_FORM && !message.isMarkedDeleted())
    			{
    				IFormMessage formMessage = (IFormMessage)message;
    				IFormTemplate formTemplate = MessageUtils.getTemplateFromMessage(formMessage, driverIdentity);
    				if(formTemplate != null && formTemplate.isScheduledStop())
    				{
    					// deleteMessage leaves the stop status row, so the next call removes it
    					// separately.
    					deleteMessage(message.getMessageId());
    					deleteScheduleStopRelatedData(message.getMessageId());
    				}
    			}
			}    		
		}
	}

   // public method
   public List<IScheduleStop> getUnCompleteScheduleStopList(String driverId)
   {
      // Returns scheduled stops of the driver whose status is not complete, each with field data
      // loaded; a stop without a status row counts as not started and is included.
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
            if (msg.getMessageType() != MessageType.TYPE_FORM)
               continue;

            IFormTemplate formTmplt = ((IFormMessage)msg).getFormTemplate();
            
            if (formTmplt != null)
            {
               // The template on the generated message carries only its id and number, so the full
               // template is reloaded from the database before isScheduledStop is asked.
               formTmplt = getFormTemplate(formTmplt.getFormTemplateId(), driverId);
            }
            
            if (formTmplt != null && formTmplt.isScheduledStop())
            {
               IScheduleStop scheduleStopMessage = (IScheduleStop)msg;
               getStopStatus(scheduleStopMessage);
               // skip stops that are already completed
               if (scheduleStopMessage.getStopStatus() != IScheduleStop.STATUS_COMPLETE)
               {
                  getFormMessageData(scheduleStopMessage);
                  stopList.add(scheduleStopMessage);
               }
            }
         }
      }
      return stopList;
   }

   public List<IScheduleStop> getNotStartScheduleStopList(String driverId)
   {
      // Same walk as getUnCompleteScheduleStopList but keeps only stops whose status is not
      // started, which includes stops without a status row.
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
            if (msg.getMessageType() != MessageType.TYPE_FORM)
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
               if (scheduleStopMessage.getStopStatus() == IScheduleStop.STATUS_NOT_START)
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
    * Copies the status row of the stop into the object: status, last status time, arrival time,
    * detention number and unplanned UUID. A missing row sets the status to not started and returns
    * true; a missing column or a query error returns false, possibly after some fields were
    * already set.
    */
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
            // 0 is written for a missing time by buildScheduleStatusContentValues and becomes null
            // here.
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
            scheduleStop.setStopStatus(IScheduleStop.STATUS_NOT_START);
            return true;
         }
      }
      catch (SQLiteException ex)
      {
         SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, ".getStopStatus ", ex);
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
    * Returns the stored status of a stop, or -1 for an empty id, no row, a missing column or a
    * query error; saveStopStatus and updateStopStatus read -1 as "no row yet".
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
         SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, ".getStopStatus ", ex);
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
    * Returns the stored related location, which may be null, or "UnKnown" for an empty id, no row,
    * a missing column or a query error.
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
         SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, ".getStopStatus ", ex);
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

   /**
    * Inserts a status row when none exists and otherwise delegates to updateStopStatus. The two
    * methods call each other only across the -1 test, and this one inserts directly in that case,
    * so the pair recurses at most once.
    */
   public boolean saveStopStatus(IScheduleStop scheduleStop)
   {
      if (scheduleStop == null)
      {
         return false;
      }

      if (getStopStatusByStopMessageId(scheduleStop.getMessageId()) == -1)
      {   
         long rowId = -1;
         SQLiteDatabase db = null;
         try
         {
            db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            if (!scheduleStop.isPlannedStop() && StringUtils.isEmpty(scheduleStop.getUnplannedUUID()))
            {
               // An unplanned stop without a UUID gets one before its first insert, and the value
               // is set on the object too, so later saves reuse it.
               scheduleStop.setUnplannedUUID(VehicleApplication.generateUuid());
            }
            ContentValues ctv = buildScheduleStatusContentValues(scheduleStop);
            rowId = db.insert("schedule_stop_status_table", null, ctv);
            db.setTransactionSuccessful();
         }
         catch (SQLiteException ex)
         {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "save message error!", ex);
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

   /**
    * Updates the status row, then the stop's status field row, then the arrival time in
    * message_store, as three separate writes without a transaction; a failure after the first
    * leaves the earlier writes in place. False for null input, -1 results, a failed arrival update
    * or a query error.
    */
   public boolean updateStopStatus(IScheduleStop scheduleStop)
   {
      if (scheduleStop == null)
      {
         return false;
      }
      if (getStopStatusByStopMessageId(scheduleStop.getMessageId()) == -1)
      {
         return saveStopStatus(scheduleStop);
      }

      try
      {
         SQLiteDatabase db = mDbHelper.getWritableDatabase();

         ContentValues ctv = buildScheduleStatusContentValues(scheduleStop);

         long rows = db.update("schedule_stop_status_table", ctv,
                         "schedule_stop_status_column_message_id = ?",
                         new String[] { scheduleStop.getMessageId() });
         if (rows == -1)
         {
            return false;
         }

         // No status field data means only the status row changes; the arrival time is then left
         // as it is.
         IFormFieldData fieldData = scheduleStop.getStopStatusFormFieldData();
         if (fieldData == null)
         {
            return true;
         }

         String messageId = scheduleStop.getMessageId();
         ctv = buildFieldDataContentValues(fieldData, messageId);
         // The field row is matched by message id and field name; if none exists, nothing is
         // inserted.
         rows = db.update("form_message_data_table", ctv,
               "MESSAGE_ID=? AND form_message_data_field_name=?", new String[] { 
               messageId, fieldData.getFieldName() });
         
         if (rows==-1)
         {
            return false;
         }
         
         // updateStopArrivalTime succeeds only when exactly one row changes, and the arrival time
         // must not be null since its getTime() is read.
         if(!updateStopArrivalTime(messageId, scheduleStop.getActualArrivalTime()))
         {
            return false;
         }
         return true;
      }
      catch (SQLiteException ex)
      {
         SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, ".updateStopStatus ", ex);
      }

      return false;
   }

   /**
    * Stores the link between a reply form message and the message it answers; only IFormMessage
    * instances are accepted, and nothing prevents the same pair from being stored twice.
    */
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
         SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, ".saveReplyFormMessage", ex);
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

   /**
    * Updates the send status of the reply row selected by answered id and reply id; false for
    * missing ids or -1, and an update matching no row still gives true.
    */
   public boolean updateReplyStopMessageSentStatus(IMessage replyMessage)
   {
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
            SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, ".updateReplyFormMessageSentStatus ", ex);
         }
      }

      return false;
   }

   /**
    * Returns a FormMessage holding only the stored reply columns, or null when the pair is not
    * stored or the query fails.
    */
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
         SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, ".getReplyStopMessages ", ex);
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

   /**
    * True when any reply row links the answered message to a reply of that form number;
    * generateReplyFormMessage always returns an object, so the first row decides.
    */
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
         SysLog.error(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, ".isStopMessageReplied ", ex);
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
    * Removes reply rows of every message; exceptions are swallowed and give false.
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
    * Removes every attribute row of one driver, including sync times, the sort flag and the
    * validation function; exceptions give false.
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
    * Lists non-deleted messages of one type for the driver with the Type 2, 9, 10 or automated
    * template exclusion and without function types 7 and 11; form messages are dropped while smart
    * forms are off. Null for an empty id or a query error.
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

         String messagesFilterCondition = " AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id FROM form_message_template_table WHERE form_template_user_id = ?"
               + " AND (Type = 2 OR Type = 9 OR Type = 10 OR IsAutomated = 1))))";
               sql += messagesFilterCondition;
         sql += " AND MESSAGE_FUNCTION_TYPE <> 7";
         sql += " AND MESSAGE_FUNCTION_TYPE <> 11;";
         // Three placeholders: the type, DRIVER_ID, then the template subquery's user id.
         String[] selectionArgs = { Integer.toString(type), driverId, driverId };

         cursor = db.rawQuery(sql, selectionArgs);
         while (cursor.moveToNext())
         {
            IMessage m = generateMessage(cursor);
            if(m.getMessageType()==MessageType.TYPE_FORM && !Config.getInstance().getSettingModule().isEnableSmartFormApp())
            {
               continue;
            }
            messageList.add(m);
         }
      }
      catch (SQLiteException ex)
      {
         SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getMessagesByType", ex);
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
    * Writes the departure time into message_store, not the status table; true only when exactly
    * one row changed, and dateTime must not be null.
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
         SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "updateStopDepartureTime()", ex);
      }
      return count == 1 ? true : false;
   }

   /**
    * Same as the departure setter for COLUMN_STOP_ARRIVAL_TIME, which generateMessage reads into
    * the stop's actual arrival time.
    */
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
         SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "updateStopArrivalTime()", ex);
      }
      return count == 1 ? true : false;
   }

    /**
     * True when a row of this message and field has the given name as either its local or its
     * image name; a query error gives false.
     */
    private boolean isAttachmentExist(String messageId, String fieldName, String attName)
    {
        Cursor cursor = null;
        final String sql = "SELECT COUNT(*) FROM form_attachment_table WHERE " +
                "form_attachment_message_id = ? AND form_attachment_field_name = ? " +
                "AND (form_attachment_local_name = ? OR form_attachment_image_name = ?) ;";

        try
        {
            SQLiteDatabase db;
            db = mDbHelper.getReadableDatabase();
            // notNullStr replaces a null name, so both placeholders always receive a string.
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
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".isStopMessageReplied", e);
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
     * Inserts the attachment row or updates the matching one. Existence is checked with the local
     * file name when set, else the file name; the update matches the local name against either
     * name column or the file name against either. Example: an image with local name L and file
     * name F updates the row whose local or image name is L or F.
     */
    private boolean saveAttachment(final SQLiteDatabase db,
                                   final IImage image,
                                   final String squenceUid)
    {
        ContentValues values = buildImageContentValues(image, squenceUid);
        String nameToCheck = StringUtils.isEmpty(image.getLocalFileName()) ?
                image.getFileName() : image.getLocalFileName();
        long retVal;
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
        // Both insert and update report failure as -1, so an update that matched no row still
        // counts as saved.
        return retVal != -1;
    }

    /**
     * Reads the message's attachment rows, deletes them and then deletes each local file named in
     * them. Exceptions are not caught here; the callers catch them and end their transaction. A
     * message without attachments returns true.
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

            c = db.rawQuery(SQL, selectionArgs);
            while (c.moveToNext())
            {
                images.add(generateImage(c));
            }

            if (!images.isEmpty())
            {
                // The rows are read before the delete because the file names are only known from
                // them.
                rowsAffected = db.delete(table, selection, selectionArgs);
                if (rowsAffected != -1)
                {
                    for (Image image : images)
                    {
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

    /**
     * Reads a sync time stored as millisecond text; text that StringUtils.toLong cannot parse
     * becomes 0, so "12345" gives a DTDateTime of 12345 ms and "abc" one of 0 rather than null.
     */
    private DTDateTime getLastSyncTime(String attrName, String driverId)
    {
        if (StringUtils.isEmpty(attrName) || StringUtils.isEmpty(driverId))
        {
            return null;
        }
        DTDateTime lastSyncDate = null;
        String data = getAttrData(attrName, driverId);
        if (!StringUtils.isEmpty(data))
        {
            lastSyncDate = new DTDateTime(StringUtils.toLong(data, 0L));
        }
        return lastSyncDate;
    }

    /**
     * Checks only that the attribute row exists, not that its value is usable.
     */
    private boolean isLastSyncTime(String attrName, String driverId)
    {
        if (StringUtils.isEmpty(attrName) || StringUtils.isEmpty(driverId))
        {
            return false;
        }
        return isAttrDataExist(attrName, driverId);
    }

    private boolean updateLastSyncTime(String attrName, String driverId, DTDateTime syncDate)
    {
        if (StringUtils.isEmpty(attrName) || StringUtils.isEmpty(driverId) || syncDate == null)
        {
            return false;
        }

        // The time is stored as its millisecond value in text form, the format getLastSyncTime
        // parses.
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
            // Only the first row is read, which is the only one when updateAttrData alone writes
            // this table.
            if (c.moveToFirst())
            {
                int colPos = c.getColumnIndex("ATTR_DATA");
                if (colPos != -1)
                {
                    retVal = c.getString(colPos);
                }
            }
        }
        catch (SQLiteException e)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".getAttrData ", e);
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
                int count = c.getInt(0);
                if (count != 0)
                {
                    retVal = true;
                }
            }
        }
        catch (SQLiteException e)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".isAttrDataExist ", e);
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
            // Checks before writing so each name and driver pair keeps a single row; the insert
            // sets all three columns, while the update below changes only ATTR_DATA.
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
                values.put("ATTR_DATA", attrData);
                retVal2 =
                        sqDb.update("message_attr_store", values,
                                "NAME" + " = ? AND "
                                        + "DRIVER_ID" + " = ?",
                                new String[] {name, driverId});
            }
            // insert returns -1 on failure and update returns a row count, so both share this
            // test.
            if (retVal2 != -1)
            {
                retVal = true;
            }
        }
        catch (SQLiteException e)
        {
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".updateAttrData ", e);
        }

        return retVal;
    }

    /**
     * Strict reader: every expected column must be present or null is returned, so callers need a
     * query that selects all columns, Body included. ModifiedDate 0 becomes null, and the
     * ReplyForms blob is decoded as an int count followed by that many strings.
     */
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
        // A null or empty blob leaves the reply form list at the FormTemplate default.
        if (replyForms != null && replyForms.length != 0)
        {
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

    /**
     * Tolerant reader for partial column lists: each column present is copied and a missing one is
     * skipped, so the same method serves the header, menu and event trigger queries.
     */
    private IFormTemplate generateFormTemplateForPart(Cursor c)
    {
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

        // Queries that alias MAX(Version) AS Version reach this; a column named literally
        // MAX(Version) is not found and the version stays unset.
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

    /**
     * A null image gives empty values. The attachment type must be set before this runs, as save
     * and update do.
     */
    private ContentValues buildImageContentValues(final IImage image,
                                                  final String messageID)
    {
        ContentValues values = new ContentValues();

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

    /**
     * Tolerant reader: columns missing from the cursor are skipped, so the Image keeps its
     * defaults for them.
     */
    private Image generateImage(Cursor c)
    {
        Image img = new Image();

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

    /**
     * A null category gives empty values. A missing modified date is stored as 0, which
     * generateFormCategory turns back into null.
     */
    private ContentValues buildFormCategoryContentValues(IFormTemplateCategory formCategory, final String driverId)
    {
        ContentValues values = new ContentValues();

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

    /**
     * Strict reader for full category rows; any missing column returns null, so it suits SELECT *
     * queries only.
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
     * Tolerant counterpart used with the three-column list query; only columns present are copied.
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
     * Maps a template and driver onto template columns. Reply forms are encoded as an int count
     * followed by each string. When the list is null or empty the key is left out, so an insert
     * stores NULL and an update leaves the stored value as it was.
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

        if (null != template.getReplyForms() && false == template.getReplyForms().isEmpty()) {
            // serialize the list of reply forms into a byte array
            ITransactionStream stream =
                    Container.getInstance().resolve(ITransactionStream.class, true);
            // The count goes first so readers know how many strings follow; generateFormTemplate
            // and the event trigger lookup read it in that order.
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
            // 0 stands for a missing modified date and is read back as null.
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
     * Strict reader: any missing column returns null, and each flag is true only when stored as 1.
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
     * A null settings object gives empty values; booleans are stored as 1 or 0 for intToBoolean to
     * read back.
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
     * Strict reader for field rows; any missing column returns null, which the callers add to
     * their lists as is.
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
     * The message id goes into MESSAGE_ID, the column deletes and reads of field data select on; a
     * null fieldData is not handled here.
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
     * Turns a message_store row into a message object. For type 2 it loads the row's template with
     * getFormTemplate, one extra query per row, and builds a ScheduleStop when that template is a
     * scheduled stop, else a FormMessage; other types become BaseMessage. Any expected column
     * missing returns null. Times stored as 0 become null, except the stop arrival and departure
     * times, which are wrapped as given.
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

        String driverId = cursor.getString(columnIndex);

        // type 2 is a form message
        if (2 == messageType) {
            columnIndex = cursor.getColumnIndex("COLUMN_FORM_ID");
            if (-1 == columnIndex) {
                return null;
            }
            long formID = cursor.getLong(columnIndex);
            // The template is looked up with the row's own driver id, so a template stored only
            // for another driver gives a plain FormMessage.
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
            // The new message's own template object receives the stored form id, number and
            // version; the loaded template is used only to choose the class.
            IFormTemplate template = formMessage.getFormTemplate();
            if (null != template) {
                template.setFormTemplateId(formID);
            }

            // extras handle for schedule stop
            if(formTemplate != null && formTemplate.isScheduledStop())
            {
                // A missing arrival column is skipped, but a missing departure column below makes
                // the whole row return null.
                columnIndex = cursor.getColumnIndex("COLUMN_STOP_ARRIVAL_TIME");
                if (-1 != columnIndex)
                {
                    long actualArrivalTime = cursor.getLong(columnIndex);
                    DTDateTime actualArrivalDateTime = new DTDateTime(actualArrivalTime);
                    ((IScheduleStop)message).setActualArrivalTime(actualArrivalDateTime);
                }
            }
            if(formTemplate != null && formTemplate.isScheduledStop())
            {
                columnIndex = cursor.getColumnIndex("COLUMN_STOP_DEAPRTURE_TIME");
                if (-1 == columnIndex) {
                    return null;
                }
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

        // The fields from here on are shared by every message class, so they are read after the
        // object has been chosen.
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

        // MESSAGE_TYPE was read at the start to choose the class and is read again here to set it
        // on the object.
        columnIndex = cursor.getColumnIndex("MESSAGE_TYPE");
        if (-1 == columnIndex) {
            return null;
        }
        message.setMessageType(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("MESSAGE_SENT_TIME");
        if (-1 == columnIndex) {
            return null;
        }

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
        // Only the value 1 marks the message as deleted; 0 or any other value leaves it as
        // created.
        if (1 == cursor.getInt(columnIndex)) {
            message.markAsDeleted();
        }

        return message;
    } 

	/**
	 * Maps a message onto every message_store column. Missing times are written as 0, which
	 * generateMessage turns back into null. Form columns are filled only for form messages, so
	 * other messages leave them NULL on insert and unchanged on update.
	 */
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
		if(message.getMessageType() == MessageType.TYPE_FORM && message instanceof IFormMessage)
		{
			IFormMessage formMessage = (IFormMessage)message;
			IFormTemplate formTemplate = formMessage.getFormTemplate();
			// Without a template the form id, number and version are left out, while the activity,
			// trip and stop columns are still written.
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
        
        // The boolean is stored as 1 or 0; queries test MARKED_DELETED = 0 and = 1.
        values.put("MARKED_DELETED", message.isMarkedDeleted());
        
        return values;
    }
	
	/**
	 * The argument must be a ScheduleStop instance, not merely an IScheduleStop, or the cast
	 * throws. Missing times are written as 0 and a null unplanned UUID as the value notNullStr
	 * supplies, which getStopStatus reads back.
	 */
	private ContentValues buildScheduleStatusContentValues(IMessage message)
	{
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
		values.put("schedule_stop_status_column_unplanned_uuid",StringUtils.notNullStr(scheduleStop.getUnplannedUUID()));
		values.put("schedule_stop_status_column_related_location", scheduleStop.getRelatedLocation());
		
		return values;
	}
	
	/**
	 * The caller has already checked that the message is an IFormMessage; the cast depends on that
	 * check.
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
		// Only the reply columns are filled; every other message field keeps its FormMessage
		// default, so the result is a lookup record rather than a full message.
		IFormMessage formMessage = new FormMessage();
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
	
	/**
	 * Housekeeping in two steps. The first, in its own transaction, deletes schedule stop status
	 * rows by a subquery on message_store; a failure is logged and the second step still runs. The
	 * second runs when a login driver or team list is given: rows of drivers outside the list are
	 * deleted from every table in one transaction. teamDriverList must be non-null and modifiable,
	 * since the login driver may be added to it.
	 */
	public void groomData(final String loginDriverId, final List<String> teamDriverList) {
		
		PerformanceTimer periodTimer = new PerformanceTimer();
		periodTimer.start();
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		// delete schedule stop status records whose message is no longer stored
		try {
			db.beginTransaction();
			// The delete and its log line share one transaction, so a failure leaves the status
			// table as it was.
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

			// The login driver is added to the caller's list, so that list still holds it after
			// this method returns.
			if (!StringUtils.isEmpty(loginDriverId) && !teamDriverList.contains(loginDriverId)) {
				teamDriverList.add(loginDriverId);
			}
			
			// Example: drivers D1 and D'2 give NOT IN ('D1', 'D''2'); doubling the quote keeps the
			// second id inside its literal.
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
				
				// Dropped first in case an earlier run left the helper table behind; CREATE TABLE
				// below would fail if it still existed.
				db.execSQL(String.format("DROP TABLE IF EXISTS %1$s", "delete_messages"));
				// Snapshots the ids of messages of drivers outside the list whose send status is
				// STATUS_SUCCESS, or that sit in the inbox with STATUS_FAILED; every child delete
				// below selects from this snapshot, so all tables lose the same messages.
				db.execSQL(String.format(
						Locale.US, "CREATE TABLE %1$s AS SELECT %2$s FROM %3$s WHERE %4$s %5$s " +
						"AND (%6$s = %7$d OR (%8$s = %9$d AND %6$s = %10$d))", 
						"delete_messages", "MESSAGE_ID",
						"message_store", "DRIVER_ID", inClause,
						"MESSAGE_SEND_STATUS", MessageSendStatus.STATUS_SUCCESS, 
						"MESSAGE_BOX", MessageBox.BOX_INBOX, MessageSendStatus.STATUS_FAILED));
			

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
				// Status rows go by the snapshot ids, so they leave together with their messages.
				Logger.get().d(LOG_TAG, String.format(
						Locale.US, "groomData(): deleted %1$d records from %2$s", 
						deletedRows, "schedule_stop_status_table"));
				
				
				// delete entries in formCategory
				deletedRows = db.delete("form_category_table", 
						String.format("%1$s %2$s", "form_driver_id", inClause)
								, null);
				// Categories, templates, attributes and settings are deleted by driver column
				// directly, without the send status condition applied to messages.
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

				// Marked successful only after the helper table is dropped, so an error anywhere
				// rolls back all deletes and the helper table together.
				db.setTransactionSuccessful();		
			} catch (Exception e) {
				Logger.get().e(LOG_TAG, "groomData(): Exception", e);
		    } finally {
				db.endTransaction();
			}
			
			// Logged only when the second step ran; the timer started before the orphan cleanup,
			// so the time includes both steps.
			Logger.get().d(LOG_TAG, String.format(
					Locale.US, "groomData(): total processing time: %1$.6f seconds", 
					periodTimer.getElapsedTimeAtThisPointFromStart()));
		}
	}
	
	/**
	 * Only 1 is true; 0, 2 or any other stored value reads as false.
	 */
	private boolean intToBoolean(int boolValue) {
		return boolValue == 1;
	}
}
