/*
 * Contract for a message built from a form: it links a template with the entered field data, keeps
 * pictures and signatures as separate image lists, and records the trip, stop and activity
 * identifiers the message belongs to, including identifiers for unplanned stops and activities.
 */
package com.dorderix.messaging.contract.form;

import com.dorderix.messaging.contract.IMessage;

import java.util.List;

public interface IFormMessage extends IMessage {
	/**
	 * These four checks classify the message by its purpose; they are queries only, with no
	 * matching setters in this contract.
	 */
	boolean isEndTripFormMessage();
	boolean isSuspendTripFormMessage();
	boolean isDeleteTripFormMessage();
	boolean isDropHookTrailerMessage();
	IFormTemplate getFormTemplate();
	void setFormTemplate(IFormTemplate value);
	IFormMessageData getFormMessageData();
	void setFormMessageData(IFormMessageData value);
	void reloadFormTemplate();
	List<IImage> getImages();
	void addToImageList(IImage image);
	void setImageList(List<IImage> imageList);
	List<IImage> getSignatures();
	void addToSignatureList(IImage signature);
	void setSignatureList(List<IImage> signatureList);
	IImage getImageByFileName(String imageFileName);
	String getActivityTripID();
	void setActivityTripID(String tripID);
	long getPlanActivitySID();
	void setPlanActivitySID(long sid);
	long getActualActivitySID();
	void setActualActivitySID(long sid);
	void copyForm(IFormMessage message);
	long getStopSid();
	void setStopSid(long stopSid);
	long getTripSid();
	void setTripSid(long tripSid);
	IFormFieldData getTripPlanSidFieldData();
	String getUnPlannedStopUUID();
	void setUnPlannedStopUUID(String unPlannedStopUUID);
	String getUnPlannedActivityUUID();
	void setUnPlannedActivityUUID(String unPlannedActivityUUID);
}
