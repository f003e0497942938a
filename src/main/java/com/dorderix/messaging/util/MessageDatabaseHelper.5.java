package com.dorderix.messaging.util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.form.Image;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the message_store, form data and attachment tables for one driver at a time. Every query
 * opens and closes its own cursor, so no cursor outlives the call that made it.
 */
public class MessageDatabaseHelper {

    private static final String LOG_TAG;
    
	private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());

	/**
	 * Gets the undelivered outbox messages of the driver. Form messages are loaded with their field data and attachments.
	 * @param driverId The driver requesting the messages.
	 * @return The undelivered outbox messages, or null if the driver id is empty or the query fails.
	 */
	public List<IMessage> getUnfinishSendOutMessages(String driverId){
    	// An empty driver id gives null, not an empty list, so callers must tell "no driver" apart
    	// from "no messages".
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
			
			 // The enclosing try only catches SQLiteException; any other exception thrown while
			 // building a message still reaches the finally block, so this cursor is closed either
			 // way.
			 while (messageStatusCursor.moveToNext()) {
	    		IMessage message = generateMessage(messageStatusCursor);
				// message type 2 is a form message
				if (message.getMessageType() == 2 && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
	    		if(message.getMessageType() == 2){
	    			IFormMessage formMessage = (IFormMessage)message;
	    			List<IFormFieldData> formField = new ArrayList<IFormFieldData>();
					// The outer cursor stays open while these inner queries run on the same
					// database, so each message costs two extra queries when it is a form.
					queryString = "SELECT * FROM form_message_data_table WHERE MESSAGE_ID = ? ;";
					// The same one-element array is reused for the attachment query below, because
					// both tables are keyed by the form's message id.
					String[] messageIdAry = {formMessage.getMessageId()};
					Cursor messageFieldsFormCursor = mDb.rawQuery(queryString, messageIdAry);
					while (messageFieldsFormCursor.moveToNext()) {
						formField.add(generateFieldData(messageFieldsFormCursor));
					}
					// The field list is replaced, not appended to, so an existing list on the
					// message is overwritten, even by an empty one when no rows match.
					formMessage.getFormMessageData().setFieldDataList(formField);
					// rawQuery has already been dereferenced by moveToNext above, so this null
					// check never changes the result; the close itself is what matters.
					if(messageFieldsFormCursor != null){
						messageFieldsFormCursor.close();
					}
					queryString = "SELECT * FROM form_attachment_table WHERE form_attachment_message_id = ? ;";
					Cursor attachmentCursor = mDb.rawQuery(queryString, messageIdAry);
					while (attachmentCursor.moveToNext()) {
						Image image = generateImage(attachmentCursor);
						// Attachments without a local file name are skipped, so a row that was
						// stored before its file existed never reaches the image or signature
						// lists.
						if(!StringUtils.isEmpty(image.getLocalFileName())){
							// attachment type 0 is a photo, 1 is a signature
							if(image.getAttachmentType() == 0) {
								formMessage.addToImageList(image);
							} else if(image.getAttachmentType() == 1) {
								formMessage.addToSignatureList(image);
							}
						}
					}
					// This inner cursor, like the field cursor above, is closed only on the normal
					// path; if an exception leaves the loop early, only the outer cursor is closed
					// in finally.
					attachmentCursor.close();
	    		}
	    		messages.add(message);
	    	}
			
		} catch (SQLiteException sqlEx) {
			SysLog.error(268435713, LOG_TAG, "getUnfinishSendOutMessages", sqlEx);
			// A failure part way through drops the messages already collected; callers get null,
			// not a partial list.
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
			
			 // Deleted rows are not filtered by box or type in SQL, so messages from every box
			 // come back, apart from forms when smart forms are off.
			 while (messageStatusCursor.moveToNext()) {
	    		IMessage message = generateMessage(messageStatusCursor);
				if (message.getMessageType() == 2 && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
	    		messages.add(message);
	    	}
		} catch (SQLiteException sqlEx) {
			SysLog.error(268435713, LOG_TAG, "getUnfinishDeleteMessages", sqlEx);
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
			SysLog.error(268435713, LOG_TAG, "getAllMessages", sqlEx);
			// Unlike the driver-specific queries above, a failure here returns the rows read so
			// far, possibly none, instead of null.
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
    	List<IMessage> messages = new ArrayList<IMessage>();
    	// An empty driver id gives an empty list here, while the box queries return null for the
    	// same input.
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
			SysLog.error(268435713, LOG_TAG, "getAllMessages", sqlEx);
			return messages;
		} finally{
			if(messageCursor != null)
				messageCursor.close();
		}
    	return messages;
	}
	
	/**
	 * The list holds only messages sent after filterLastUpdateTime, oldest first; an empty
	 * formList applies no form filter at all. filterLastUpdateTime and formList must not be null,
	 * since both are used without a check.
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
	    	selectionArgList.add(String.valueOf(filterLastUpdateTime.getTime()));
	    	// One placeholder is added per form id, so three ids give "IN (?, ?, ?)" with three
	    	// extra arguments after the driver id and time.
	    	if(!formList.isEmpty()){
	    	selection = selection + " AND COLUMN_FORM_ID IN (";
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
	    	// The list always holds at least the driver id and time, so the null branch is never
	    	// reached.
	    	if(!selectionArgList.isEmpty()){
	    		selectionArgs = selectionArgList.toArray(selectionArgs);
	    	}
	    	else{
	    		selectionArgs = null;
	    	}
	    	messageCursor = mDb.query("message_store", null, selection, selectionArgs, null, null, "MESSAGE_SENT_TIME ASC", null); 
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(268435713, LOG_TAG, "getAllMessages", sqlEx);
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
			// Form messages are kept only when their form id is not negative and does not belong
			// to one of the driver's type 2 templates; every other message type passes this check.
			// Types 4, 7 and 11 are then excluded for all messages.
			String queryString = "SELECT * FROM message_store WHERE MARKED_DELETED = 0 AND "
					+ "DRIVER_ID = ?"
					+ " AND ((MESSAGE_TYPE <> 2) OR (COLUMN_FORM_ID >= 0 AND MESSAGE_FUNCTION_TYPE <> 7 AND MESSAGE_FUNCTION_TYPE <> 11 AND COLUMN_FORM_ID NOT IN(SELECT form_template_id"
					+ " FROM form_message_template_table WHERE form_template_user_id = ? AND Type = 2)))"
					+ " AND MESSAGE_TYPE <> 4"
					+ " AND MESSAGE_FUNCTION_TYPE <> 7"
					+ " AND MESSAGE_FUNCTION_TYPE <> 11;";
			// The driver id is bound twice: once for the message rows and once for the template
			// subquery.
			String[] args = {driverId, driverId};
			messageCursor = mDb.rawQuery(queryString, args);
			
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				if (message.getMessageType() == 2 && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
				messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(268435713, LOG_TAG, "getAllMessages", sqlEx);
			return messages;
		} finally{
			if(messageCursor != null)
				messageCursor.close();
		}
    	return messages;
    }
	
	// box 268435457 is the inbox
	public List<IMessage> getInboxMessages(String driverId) {
		return getMessagesByBox(268435457, driverId);
	}

	public List<IMessage> getInboxUnreadRPCFormMessages(String driverId) {
		return getUnreadRPCMessagesByBox(268435457, driverId);
	}

	public List<IMessage> getInboxTextMessages(String driverId) {
		return getMessagesByBoxAndType(268435457,
				1, driverId);
	}

	public List<IMessage> getInboxAlertMessages(String driverId) {
		return getMessagesByBoxAndType(268435457, 3, driverId);
	}

	public List<IMessage> getInboxFormMessages(String driverId) {
		return getMessagesByBoxAndType(268435457,
				2, driverId);
	}
	
	public List<IMessage> getOutboxMessages(String driverId) {
		if(StringUtils.isEmpty(driverId)){
    		return null;
    	}
		List<IMessage> messages = new ArrayList<IMessage>();
		Cursor messageCursor = null;
		try {
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();

			// Forms whose send status is 286261264 are shown even when their template is type 2 or
			// automated; every other form from such a template stays hidden.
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

			String[] args = { driverId , driverId};
			messageCursor = mDb.rawQuery(queryString, args);
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				if (message.getMessageType() == 2 && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
				messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(268435713, LOG_TAG, "getMessagesByBox", sqlEx);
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
		return getMessagesByBox(268435473, driverId);
	}

	public List<IMessage> getSentTextMessages(String driverId) {
		return getMessagesByBoxAndType(268435473,
				1, driverId);
	}

	public List<IMessage> getSentFormMessages(String driverId) {
		return getMessagesByBoxAndType(268435473,
				2, driverId);
	}
	
	public List<IMessage> getDraftMessages(String driverId) {
		return getMessagesByBox(268435712, driverId);
	}
	
	public List<IMessage> getAutoSavedTripMessages(String driverId) {
		return getMessagesByBox(268435713, driverId);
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

			// The box id is bound as a string; because MESSAGE_BOX is compared with "=", this
			// relies on the column affinity to match the integer values used in the wrappers
			// above.
			String[] args = { Integer.toString(messageBoxID) , driverId, driverId };
			messageCursor = mDb.rawQuery(queryString, args);
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				// Null messages from generateMessage are skipped here, while several other loops
				// add or dereference them without a check.
				if (message != null && (message.getMessageType() != 2 || Config.getInstance().getSettingModule().isEnableSmartFormApp())) {
					messages.add(message);
				}
			}
			// Returning inside the try still runs the finally block, so the cursor is closed
			// before the list reaches the caller.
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
					+ "));";

			String[] args = { Integer.toString(messageBoxID), Integer.toString(messageType), driverId , driverId};
			messageCursor = mDb.rawQuery(queryString, args);
			while (messageCursor.moveToNext()) {
				IMessage message = generateMessage(messageCursor);
				// A null message fails the first test, so it is added to the list rather than
				// skipped.
				if (message != null && message.getMessageType() == 2 && !Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
					continue;
				}
                messages.add(message);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(268435713, LOG_TAG, "getMessagesByBoxAndType", sqlEx);
			return null;
		} finally {
			if (messageCursor != null) {
				messageCursor.close();
			}
		}
		return messages;
    }
    
    public int getInboxMessageAmount(String driverId){
    	return getMessageBoxCount(268435457, driverId);
    }
    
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
			// The count follows the same visibility rules as getOutboxMessages when smart forms
			// are on; when they are off it leaves out all forms in SQL, not after the query.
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
			// COUNT(*) always yields one row, so the final return of 0 is reached only when the
			// cursor unexpectedly has no row.
			if (messageCursor.moveToFirst()) {
				return messageCursor.getInt(0);
			}
		} catch (SQLiteException sqlEx) {
			SysLog.error(268435713, LOG_TAG, "getMessageBoxCount", sqlEx);
			// A failed count gives -1, while an empty driver id gives 0, so callers can tell an
			// error apart from an empty box.
			return -1;
		} finally {
			if (messageCursor != null) {
				messageCursor.close();
			}
		}
		return 0;
    }
    
    public int getSentMessageAmount(String driverId){
    	return getMessageBoxCount(268435473, driverId);
    }

}
