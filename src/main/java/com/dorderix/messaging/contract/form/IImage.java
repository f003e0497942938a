/*
 * Contract for an image attached to a form message, carrying the bytes, file names, image type
 * code, attachment type, checksum and the owning message id and field name.
 */
package com.dorderix.messaging.contract.form;

public interface IImage {
	String IMAGE_TYPE_JPG_POSTFIX = "jpg";
	String IMAGE_TYPE_PNG_POSTFIX = "png";
	String IMAGE_TYPE_GIF_POSTFIX = "gif";
	int IMAGE_TYPE_JPG = 0;
	int IMAGE_TYPE_PNG = 1;
	int IMAGE_TYPE_GIF = 2;

	/**
	 * Attachment type values for getAttachmentType: 0 for a picture, 1 for a signature.
	 */
	int FORM_ATTACHMENT_TYPE_PICATURE = 0;
	int FORM_ATTACHMENT_TYPE_SIGNATURE = 1;

	byte[] getImageData();
	void setImageData(byte[] imageArray);

	String getFileName();
	void setFileName(String fileName);

	int getImageType();
	void setImageType(int imageType);

	String getLocalFileName();
	void setLocalFileName(String localFileName);

	int getAttachmentType();
	void setAttachmentType(int attachmentType);

	String getCheckSum();
	void setCheckSum(String checkSum);

	String getMessageId();
	void setMessageId(String messageId);

	String getFieldName();
	void setFieldName(String fieldName);
}
