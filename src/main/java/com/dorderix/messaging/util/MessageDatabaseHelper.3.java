package com.dorderix.messaging.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.Notification;
import com.dorderix.messaging.contract.NotificationContentContract;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.form.Image;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stores messages, form field data, attachments, form templates and form categories through the
 * shared RecStoreUtils helper. Multi-table writes run in one transaction, so a failure partway
 * rolls back every row written by that call.
 */
public class MessageDatabaseHelper {

	private static final String LOG_TAG;
	
	/**
	 * The database helper.
	 */
	private SQLiteOpenHelper mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
	
	public boolean save(IMessage message) {
		Context context = IgnitionApp.getContext();
		// With RoadNet integration on, type 3 messages go to the notification content provider and
		// never to message_store. The method then returns true at once, without waiting for the
		// background insert.
		if(IgnitionGlobals.isRoadnetMobileIntegrationEnabled() && message.getMessageType() == 3) {
			Notification notification = new Notification();
			notification.setTimestamp(new Date(message.getSentTime().getTime()));
			notification.setAcknowledged(false);
			notification.setDirection(NotificationContentContract.Direction.Inbound);
			notification.setSender("SYSTEM");
			notification.setText(message.getMessageBody());
			notification.setType(NotificationContentContract.Type.Alert);
			notification.setExternalId(message.getMessageId());

			new AsyncTask<ContentResolver, Void, Void>() {
				@Override
				protected Void doInBackground(ContentResolver... params) {
					// Insert errors are caught per resolver and only logged, so the caller never
					// learns that a notification insert failed.
					if (params != null && params.length > 0) {
						for (ContentResolver cr : params) {
							try {
								cr.insert(NotificationContentContract.getNotificationsUri(), NotificationContentContract.getContentValues(notification));
							} catch (Exception e) {
								SysLog.error(268435713, LOG_TAG, "Notification Contract Error", e);
							}
						}
					}
					return null;
				}
			}.execute(context.getContentResolver());
		} else {
			boolean ret = false;
			
			ContentValues msgVals = buildMessageContentValues(message);
			
			SQLiteDatabase db = null;
			long msgId = -1;
	    	// Starts at 1 so that a message with no field data still passes the final dataId != -1
	    	// check. Only the last insert's row id is kept, so an earlier failed insert is hidden
	    	// if a later one succeeds.
	    	long dataId = 1; // THIS MUST BE 1 FOR PASS DEFAULT
	    	boolean allImgSaved = true;
	    	boolean allSignSaved = true;
	    	
			try {
				db = mDbHelper.getWritableDatabase();
				
				db.beginTransaction();
	            msgId = db.insert("message_store", null, msgVals);
	         
	            // Only type 2 messages that also implement IFormMessage carry field data, images
	            // and signatures. Any other message writes just its message_store row.
	            if (message.getMessageType() == 2 && message instanceof IFormMessage) {
		            IFormMessage fm = (IFormMessage) message;
		            
		            // save the field data
		            if (fm.getFormMessageData().getFieldDataList() != null
		            		&& !fm.getFormMessageData().getFieldDataList().isEmpty()) {
		            	for (IFormFieldData fieldData : fm.getFormMessageData().getFieldDataList()) {
		            		if (fieldData != null) {
		            			ContentValues v = buildFieldDataContentValues(fieldData, fm.getMessageId());
				            	dataId = db.insert("form_message_data_table", null, v);
		            		}
		            	}
		            }
		            
		            // save images
		            if (fm.getImages() != null && !fm.getImages().isEmpty()) {
		            	for (IImage img : fm.getImages()) {
							// An image with no local file name has its data written to a file
							// first, so that the attachment row can refer to a local file.
							if(StringUtils.isEmpty(img.getLocalFileName())) {
								SysLog.warn(268435713, LOG_TAG, "The image to save has no " +
												"local file name.", null);
								String fileName = MessageUtils.saveImageFileWithFileName(
												img.getImageData(), img.getFileName());
								img.setLocalFileName(fileName);
							}
							// Attachment type 0 marks an image and type 1 marks a signature. The
							// same table holds both, so this value is the only thing that tells
							// them apart.
							img.setAttachmentType(0);
		            		// Each call overwrites the flag, so only the result of the last image
		            		// affects the return value.
		            		allImgSaved = saveAttachment(db, img, fm.getMessageId());
		            	}
		            }
		            
		            // save signature
		            if (fm.getSignatures() != null && !fm.getSignatures().isEmpty()) {
		            	for (IImage sign : fm.getSignatures()) {
		            		if (StringUtils.isEmpty(sign.getLocalFileName())) {
								SysLog.warn(268435713, LOG_TAG, "The signature to save has no " +
												"local file name.", null);
								String fileName = MessageUtils.saveImageFileWithFileName(
										sign.getImageData(), sign.getFileName());
		            			sign.setLocalFileName(fileName);
		            		}
		            		sign.setAttachmentType(1);
		            		allSignSaved = saveAttachment(db, sign, fm.getMessageId());
		            	}
		            }
	            }
	            
	            // This runs even when an insert returned -1. Rows that did insert are committed,
	            // and the failure shows only in the return value.
	            db.setTransactionSuccessful();
			} catch(SQLiteException e) {
				SysLog.error(268435713, LOG_TAG, "save message error!" , e);
				return false;
			} finally {
				if (db != null) db.endTransaction();
			}
	        
			// Every step must succeed: the message row was inserted, the last field-data insert
			// did not fail, and the last image and last signature were saved.
			if (msgId != -1 && dataId != -1 && allImgSaved && allSignSaved) {
				ret = true;
			}
			
			return ret;
		}
		return true;
	}

	/**
	 * Saves each image on its own through saveImage(IImage, String), so each image gets its own
	 * transaction. Individual results are dropped, and a null or empty list does nothing.
	 */
	public void saveImage(List<Image> images, String messageId) {
        if (images != null && !images.isEmpty()) {
        	for (Image img : images) {
        		saveImage(img, messageId);
        	}
        }
    }
	
	/**
	 * Wraps one attachment save in its own transaction. Returns false on SQLiteException,
	 * otherwise the result of saveAttachment.
	 */
	public boolean saveImage(IImage img, String messageId) {
		boolean ret = false;
		SQLiteDatabase db = null;
		
		try {
			db = mDbHelper.getWritableDatabase();
			
			db.beginTransaction();
			ret = saveAttachment(db, img, messageId);
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			SysLog.error(268435713, LOG_TAG, ":save image error!", e);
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
		ContentValues values = buildFormTemplateContentValues(formTemplate, userId);
		SQLiteDatabase db = null;

		try {
			Logger.get().i(LOG_TAG, String.format(Locale.US, "saveFormTemplate(): saving form template ID=%1$d",
					formTemplate.getFormTemplateId()));

			db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
			// The transaction is marked successful only when the insert returns a row id, so a
			// failed insert leaves nothing committed.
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
			// Matches on both template ID and user ID, so the same template ID can be stored
			// separately for different users. An update that matches no rows returns 0, not -1, so
			// it still counts as a success.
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
			Logger.get().z(LOG_TAG, String.format(Locale.US, "saveFormCategory(): saving form category SID=%1$d",
					formCategory.getSid()));

			db = mDbHelper.getWritableDatabase();
			db.beginTransaction();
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
			// Matches on both category SID and driver ID. A count of 0 matching rows still counts
			// as success, because only -1 is treated as a failure.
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
	
	public boolean update(IMessage message) {
		boolean result = false;
		
		ContentValues msgVals = buildMessageContentValues(message);
		
		SQLiteDatabase db = null;
		// This holds a row count from update. Zero means no row had this MESSAGE_ID, and that
		// still passes the final check because only -1 fails.
		int msgCount = -1;
		long dataId = 1;
    	boolean allImgSaved = true;
    	boolean allSignSaved = true;
    	
		try {
			db = mDbHelper.getWritableDatabase();
			
			db.beginTransaction();
	        msgCount = db.update("message_store",
					msgVals,
					"MESSAGE_ID = ?",
					new String[]{message.getMessageId()});
	         
	        if (message.getMessageType() == 2 && message instanceof IFormMessage) {
		        IFormMessage fm = (IFormMessage) message;
		        
		        // save the field data
		        if (fm.getFormMessageData().getFieldDataList() != null
		        		&& !fm.getFormMessageData().getFieldDataList().isEmpty()) {
		        	// remove it and save a new one.
		        	db.delete("form_message_data_table", 
		        			"MESSAGE_ID = ?",
		        			new String[] {message.getMessageId()});
		        	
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
		        	for (IImage img : fm.getImages()) {
						if(StringUtils.isEmpty(img.getLocalFileName())) {
							SysLog.warn(268435713, LOG_TAG, "The image to save has no " +
											"local file name.", null);
							String fileName = MessageUtils.saveImageFileWithFileName(img.getImageData(),
											img.getFileName());
							img.setLocalFileName(fileName);
						}
		        		img.setAttachmentType(0);
		        		allImgSaved = saveAttachment(db, img, fm.getMessageId());
		        	}
		        }
		        
		        // save signature
		        if (fm.getSignatures() != null && !fm.getSignatures().isEmpty()) {
		        	for (IImage sign : fm.getSignatures()) {
		        		if (StringUtils.isEmpty(sign.getLocalFileName())) {
							SysLog.warn(268435713, LOG_TAG, "The signature to save has no " +
											"local file name.", null);
							String fileName = MessageUtils.saveImageFileWithFileName(sign.getImageData(), sign.getFileName());
	        				sign.setLocalFileName(fileName);
	        			}
		        		sign.setAttachmentType(1);
		        		allSignSaved = saveAttachment(db, sign, fm.getMessageId());
		        	}
		        }
	        }
	        
	        db.setTransactionSuccessful();
		} catch(SQLiteException e) {
			SysLog.error(268435713, LOG_TAG, ".update error!", e);
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
         
        if (msgCount != -1 && dataId != -1 && allImgSaved && allSignSaved) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Reassigns the message to a driver. When either ID is empty it does nothing and still returns
	 * true.
	 */
	public boolean update(String messageId, String driverId) {
		if (!StringUtils.isEmpty(messageId) && !StringUtils.isEmpty(driverId)) {
			ContentValues values = new ContentValues();
			values.put("DRIVER_ID", driverId);
			return update(messageId, values);
		}
		return true;
	}

	public boolean update(String messageId, long readTime, boolean finishAcknowledgeRead) {
		if(StringUtils.isEmpty(messageId)){
			return true;
		}
        
		ContentValues values = new ContentValues();
		values.put("READ_TIME", readTime);
		values.put("IS_FINISH_ACKNOWLEDGE_READ", finishAcknowledgeRead);
		
        return update(messageId, values);
    }
	
	public boolean update(String messageId, boolean markedDeleted) {
		if(StringUtils.isEmpty(messageId)){
			return true;
		}
        ContentValues values = new ContentValues();
        values.put("MARKED_DELETED", markedDeleted);
        return update(messageId, values);
    }
	
	/**
	 * Updates columns of a single message_store row outside any transaction. A null or empty value
	 * set, or an empty message ID, counts as success without touching the database.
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
			SysLog.error(268435713, LOG_TAG, ".update error!", e);
			return false;
		}
		
		// A 0-row update still returns true, so a message ID that matches nothing cannot be told
		// apart from a successful update.
		if(ret == -1)
			return false;
		
        return true;
	}
	
	/**
	 * Removes the message row, its field data, its attachments and any reply rows that point to
	 * it, all in one transaction. getWritableDatabase is called outside the try block, so an
	 * exception while opening the database reaches the caller instead of returning false.
	 */
	public boolean deleteMessage(String messageId) {
		boolean ret = false;
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			db.beginTransaction();

			int msg = db.delete("message_store",
					"MESSAGE_ID = ?",
					new String[] {messageId});
			
			int formData = db.delete("form_message_data_table",
					"MESSAGE_ID = ?",
					new String[] {messageId});
			
			boolean success = deleteAttachment(db, messageId);

			int replyMsg = db.delete("reply_form_message_table",
					"REPLIED_MESSAGE_ID = ?",
					new String[] {messageId});
			// The transaction is committed even when deleteAttachment reports failure. In that
			// case the other deletes persist and the method returns false.
			db.setTransactionSuccessful();
			
			if (msg != -1 && formData != -1 && success && replyMsg != -1) {
				ret = true;
			}
			
		} catch (Exception e) {
			SysLog.error(268435713, LOG_TAG, ".deleteMessage", e);
			ret = false;
		} finally {
			db.endTransaction();
		}
		
		return ret;
	}
	
	/**
	 * Deletes schedule stop status rows linked to this message ID. The result is false only if an
	 * exception occurs, since a delete that removes zero rows still succeeds.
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
			SysLog.error(268435713, LOG_TAG, ".delete Schedule Stop Related Data", e);
			ret = false;
		} finally {
			db.endTransaction();
		}

		return ret;
	}

	/**
	 * Runs deleteAttachment(SQLiteDatabase, String) inside a transaction of its own, for callers
	 * that are not already in one.
	 */
	public boolean deleteAttachment(String messageId) {
		boolean result = false;
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			
			result = deleteAttachment(db, messageId);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			SysLog.error(268435713, LOG_TAG, ".deleteAttachment", e);
			result = false;
		} finally {
			db.endTransaction();
		}
		
		return result;
	}
}
