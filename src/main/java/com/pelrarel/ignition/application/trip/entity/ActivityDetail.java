/*
 * Models one activity of a trip stop: its identity, type, status, field values and the IDs of
 * forms the driver has replied to. Planned activities are identified by plan SID and unplanned
 * ones by a UUID, and getStop uses that identity to find and cache the owning stop among the
 * current and queued trips of TripApplication. Reply checks compare mRepliedFormIds with the form
 * SIDs that TripManager lists for this activity, reading templates through the IMessaging resolved
 * from Container. Custom writeObject and readObject persist the fields in one fixed order that
 * both methods must keep.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.xrsmainlibs.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivityDetail implements Comparable<IActivityDetail>, IActivityDetail {

	/** Default serial version UUID */
	private static final long serialVersionUID = 7998616516582819662L;
	
	public static final byte ACTIVITY_STATUS_NOT_REPLIED = 0;
	public static final byte ACTIVITY_STATUS_REPLIED     = 1;
	
	/**
	 * Equal to the 0 that haveActualSid and isNewActivity treat as no actual SID.
	 */
	public static final int    NOT_ASSIGNED_ACTIVITY_ACTUAL_SID = 0;
	
    /**
     * Plan SID; getID returns it as text for planned activities.
     */
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long          mPlanSID;
	
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType =  String.class)
	private String        mActivityID;
	
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte          mActivityType;
	
    @IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte          mStatus;
	
	/**
	 * Unplanned UUID of the owning stop, set by setStop. When it is empty, getStop finds the stop
	 * through this activity's ID instead. It carries no serialize index annotation but is still
	 * written by writeObject.
	 */
	private String mStopUUID = "";
	
    @IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.Interface, actualType = IFieldTypeValue.class)
	private List<IFieldTypeValue>  mFields;
	/**
	 * Starts true; readObject and copyFromWithoutStop can overwrite it.
	 */
	private boolean       mIsSendSuccessful = true;
	
    /**
     * Actual SID; 0 means none has been assigned yet.
     */
    @IgnitionSerializeIndexAnnotation(index = 6, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long          mActualSID;
	
	private static final String STOP_NOT_INITIALIZED = "";
	
    @IgnitionSerializeIndexAnnotation(index = 7, type = IgnitionSerializeType.Long, actualType = Long.class)
	private List<Long>    mRepliedFormIds;
	
    /**
     * Not written by writeObject, so a deserialized object has it false.
     */
    private boolean mIsActivityInfoUpdated;
    
    @IgnitionSerializeIndexAnnotation(index = 8, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mLastModifiedTime;

    /**
     * 0 marks a system predefined activity; any other value keys a CustomActivity looked up
     * through TripManager.
     */
    @IgnitionSerializeIndexAnnotation(index = 9, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mCustomActivitySID;
    
	/**
	 * Cached owning stop, filled by setStop or by the first getStop search that succeeds. It is
	 * not serialized, so it is null after readObject.
	 */
	private IStopDetail mStop = null;
	
    /**
     * When non-empty, marks the activity as unplanned and serves as its ID.
     */
    private String mActivityUUID;
    
	/**
	 * Orders activities in compareTo and fills the label built by getUnRepliedFormString.
	 */
	private int mSequence;
	
    private boolean mIsManualEdited;

    private boolean mIsFieldsEdited;
    
    @IgnitionSerializeIndexAnnotation(index = 10, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mVersion;
	
	/**
	 * Example: with mActivityUUID empty and mPlanSID 42 the ID is "42". With a UUID set, the UUID
	 * is returned and the plan SID is ignored.
	 */
	public String getID() {
	    if(isUnPlannedActivity()){
	        return mActivityUUID;
	    }else{
	        return String.valueOf(mPlanSID);
	    }
	}
	
	public boolean isSendSuccessful() {
		return mIsSendSuccessful;
	}
	
	public void setIsSendSuccessful(boolean b) {
	}
	
	public long getSID() {
		return mPlanSID;
	}

	public void setSID(long sid) {
		mPlanSID = sid;
	}

	public String getActivityID() {
		return mActivityID;
	}

	public void setActivityID(String activityId) {
		mActivityID = activityId;
	}

	public byte getActivityType() {
		return mActivityType;
	}

	public void setActivityType(byte type) {
		mActivityType = type;
	}

	public List<IFieldTypeValue> getFields() {
		return mFields;
	}

	public void setFields(List<IFieldTypeValue> fields) {
		mFields = fields;
	}

	public byte getStatus() {
		return mStatus;
	}

	public void setStatus(byte status) {
		mStatus = status;
	}
	
	public int getSequence() {
		return mSequence;
	}

	public void setSequence(int sequence) {
		mSequence = sequence;
	}
    
    /**
     * Returns the cached stop when one is set. Otherwise it searches the current trip's stops,
     * then each queued trip in order, and caches the first match. A stop matches by its unplanned
     * UUID when mStopUUID is set; otherwise it matches when its activity list holds an activity
     * with the same getID. With no match, mStop stays null and the next call searches again.
     */
    public IStopDetail getStop() {
        if(mStop == null){
            TripApplication app = TripApplication.getInstance();
            ITripDetail trip = app.getCurrentTrip();
            List<IStopDetail> stops = null;
            boolean haveSetStop = false;
            if (trip != null) {
                stops = trip.getStops();
                if (stops != null) {
                    for (IStopDetail stopDetail : stops) {
                        if(StringUtils.isEmpty(mStopUUID)){
                            List<IActivityDetail> activities = stopDetail.getActivities();
                            if (activities != null) {
                                for (IActivityDetail activitiDetail : activities) {
                                    if (getID().equals(activitiDetail.getID())) {
                                        mStop = stopDetail;
                                        haveSetStop = true;
                                        break;
                                    }
                                }
                            }
                            // The inner break only leaves the activity loop; this check ends the
                            // stop loop as well.
                            if(haveSetStop){
                                break;
                            }
                        }else{
                            if(mStopUUID.equals(stopDetail.getUnplannedUUID())){
                                mStop = stopDetail;
                                haveSetStop = true;
                                break;
                            }
                        }
                    }
                }

            }

            // Queued trips are searched only when the current trip gave no match.
            if (!haveSetStop) {
                List<ITripDetail> queuedTrip = app.getQueuedTrips();
                for (ITripDetail tripDetail : queuedTrip) {
                    stops = tripDetail.getStops();

                    if (stops != null) {
                        for (IStopDetail stopDetail : stops) {
                            if(StringUtils.isEmpty(mStopUUID)){
                                List<IActivityDetail> activities = stopDetail.getActivities();
                                if (activities != null) {
                                    for (IActivityDetail activitiDetail : activities) {
                                        if (getID().equals(activitiDetail.getID())) {
                                            mStop = stopDetail;
                                            haveSetStop = true;
                                            break;
                                        }
                                    }
                                }
                                if(haveSetStop){
                                    break;
                                }
                            }else{
                                if(mStopUUID.equals(stopDetail.getUnplannedUUID())){
                                    mStop = stopDetail;
                                    haveSetStop = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Ends the walk over queued trips at the first trip that held the stop.
                    if (haveSetStop) {
                        break;
                    }
                }
            }
        }
    	return mStop;
    }
    
    /**
     * Also records the stop's unplanned UUID, so later getStop lookups match by UUID. Passing null
     * clears the cache but keeps the previous UUID.
     */
    public void setStop(IStopDetail stop) {
    	mStop = stop;
    	if(mStop != null){
    	    mStopUUID = stop.getUnplannedUUID();
    	}
    }
    
    public List<Long> getRepliedFormIds() {
    	return mRepliedFormIds;
    }

    public void setRepliedFormIds(List<Long> repliedFormIds) {
    	mRepliedFormIds = repliedFormIds;
    }
    
    public long getActualSID() {
    	return mActualSID;
    }

    public void setActualSID(long actualSID) {
    	mActualSID = actualSID;
    }

    public String getActivityUUID() {
    	return this.mActivityUUID;
    }
    
    public void setActivityUUID(String activityUUID) {
    	this.mActivityUUID = activityUUID;
    }
    
    public boolean isActivityInfoUpdated() {
    	return mIsActivityInfoUpdated;
    }
    
    public void setIsActivityInfoUpdated(boolean b) {
    	mIsActivityInfoUpdated = b;
    }
    

	public DTDateTime getLastModifiedTime() {
		return mLastModifiedTime;
	}

	public void setLastModifiedTime(DTDateTime mLastModifiedTime) {
		this.mLastModifiedTime = mLastModifiedTime;
	}

	public long getCustomActivitySID() {
		return mCustomActivitySID;
	}

	public void setCustomActivitySID(long customActivitySID) {
		this.mCustomActivitySID = customActivitySID;
	}
	/**
	 * Selects which branch haveEditableFields takes.
	 */
	public boolean isSystemPreDefinedActivity(){
		return mCustomActivitySID == 0;
	}
	
	public boolean isManualEdited() {
    	return mIsManualEdited;
    }
	
    public void setIsManualEdited(boolean b) {
    	mIsManualEdited = b;
    }
    
    public boolean isFieldsEdited() {
    	return mIsFieldsEdited;
    }
	
    public void setIsFieldsEdited(boolean b) {
    	mIsFieldsEdited = b;
    }
    
	public boolean haveActualSid() {
		return mActualSID != 0;
	}
    
    public int getFieldsCount() {
		if (mFields == null)
			return 0;
		return mFields.size();
    }

    /**
     * Returns null for a null list or for a position at or past the end. A negative position is
     * not checked and goes straight to List.get.
     */
    public IFieldTypeValue getFieldDetail(int position) {
		if (mFields == null || (position >= mFields.size()))
			return null;
		else
			return mFields.get(position);
    }

    /**
     * Returns null when TripManager lists no reply forms for this activity. Otherwise element 0
     * counts the forms a driver can reply to manually, and element 1 counts how many of those are
     * in mRepliedFormIds. A form whose template is not found still counts. Example: forms 10, 11
     * and 12, with 11 automated and replies {10, 11}, give [2, 1].
     */
    public int[] getManualReplyAndRepliedFormCount() {
		List<Long> replyFormIds =TripManager.getInstance().getReplyFormSIDsForActivity(this);
		if(replyFormIds == null || replyFormIds.isEmpty()){
			return null;
		}
		int[]formCount = new int[]{0, 0};
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		for(Long formId: replyFormIds){
			IFormTemplate temp = messaging.getFormTemplate(formId, LoginApplication.getInstance().getDriverId());
			// Skip known forms that are not manually repliable
			if(temp != null && ( !temp.getStatus().equalsIgnoreCase("Active") || 
			        !temp.IsTemplateParseSuccess() || 
			        temp.isMarkDeletedForLocal() || 
			        !temp.isNormalVisibleForm() || 
			        temp.isAutomatedForm() )){
				continue;
			}
			formCount[0] += 1;
			if(mRepliedFormIds != null && mRepliedFormIds.contains(formId)){
				formCount[1] ++;
			}
		}
		return formCount;
    }
    
    /**
     * Creates the list on first use and ignores an ID already present, so each ID appears at most
     * once.
     */
    public void addRepliedFormId(long id){
    	if (mRepliedFormIds == null)
    		mRepliedFormIds = new ArrayList<Long>();
    	
    	if (mRepliedFormIds.contains(id))
    		return;
    	
    	mRepliedFormIds.add(id);
    }
    
    /**
     * True when no reply forms are listed. Otherwise every listed form must be in mRepliedFormIds,
     * except forms whose template is found and marked automated. Unlike
     * getManualReplyAndRepliedFormCount, forms that are inactive, unparsed, marked deleted or not
     * normally visible still need a reply here.
     */
    public boolean isAllFormReplied(){
		List<Long> replyFormIds = TripManager.getInstance().getReplyFormSIDsForActivity(this);
		if(replyFormIds == null || replyFormIds.size() == 0){
			return true;
		}
		
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		for(Long formId: replyFormIds){
			IFormTemplate temp = messaging.getFormTemplate(formId, LoginApplication.getInstance().getDriverId());
			if(temp == null){
				if(mRepliedFormIds == null || !mRepliedFormIds.contains(formId))
                    return false;
			}
			if(temp != null){
			    if(!temp.isAutomatedForm()){
			        if(mRepliedFormIds == null || !mRepliedFormIds.contains(formId))
			            return false;
				}
			}
		}
		return true;
    }
    
	/**
	 * Fields of type 3 never count as editable, and a predefined activity is editable when any
	 * other field exists. A custom activity needs its CustomActivity from TripManager. With the
	 * CARGO option any non-empty field list is enough; otherwise some non-type-3 field must map to
	 * a custom field definition that exists and is not hidden. An unknown custom activity yields
	 * false.
	 */
	public boolean haveEditableFields() {
		if(isSystemPreDefinedActivity()){
			if (mFields != null && mFields.size() > 0) {
				for (int i = 0; i < mFields.size(); i++) {
					if(mFields.get(i).getType() != 3){
						return true;
					}
				}
			}
		} else if (mFields != null && mFields.size() > 0) {
		    TripManager tripManager = TripManager.getInstance();
			CustomActivity activity = tripManager.getCustomActivityByActivitySID(mCustomActivitySID);
			if(activity != null){
				if(activity.getActivityOption() == ActivityOption.CARGO){
					return true;
				}
				for (int i = 0; i < mFields.size(); i++) {
					if(mFields.get(i).getType() != 3){
						CustomActivityField field = activity.getCustomActivityFieldByFieldSID(mFields.get(i).getCustomActivityFieldSID());
						if(field != null && !field.isHidden()){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
    /**
     * Returns null when no reply forms are listed. Otherwise it returns the localized activity
     * label for mSequence, followed in brackets by the comma-separated template numbers of the
     * unreplied forms. Forms without a template number are left out, so a fully replied activity
     * gives empty brackets. Example: forms 5, 6 and 7, with 6 replied and numbers F5 and F7, give
     * the label then [F5,F7].
     */
    public String getUnRepliedFormString(){
    	List<Long> replyFormIds = TripManager.getInstance().getReplyFormSIDsForActivity(this);
    	if(replyFormIds == null || replyFormIds.size() == 0){
    		return null;
    	}
    	
    	StringBuilder sb = new StringBuilder();
		String activityId = IgnitionApp.getContext().getString(R.string.stop_detail_activity_id, mSequence);
		sb.append(activityId);
		sb.append("[");
		List<String> forms = new ArrayList<String>();
		for(int i=0; i<replyFormIds.size(); i++){
			if(mRepliedFormIds == null || !mRepliedFormIds.contains(replyFormIds.get(i))){
				// Appends un-replied forms
				String formNumber = TripApplication.getInstance().getFormTemplateNumberById(replyFormIds.get(i));
				if(!StringUtils.isEmpty(formNumber)){
					forms.add(formNumber);
				}
			}
		}
		for( int i=0; i< forms.size(); i++){
			if(i>0){
				sb.append(',');
			}
			sb.append(forms.get(i));
		}
		sb.append("]");

    	return sb.toString();	
    }
    
    /**
     * Debug text. The keys mSID and mRepliedFormNumbers show mPlanSID and mRepliedFormIds, and
     * each list element is followed by a comma and a space.
     */
    @Override
    public String toString() {
    	StringBuilder b = new StringBuilder();
    	b.append("{mSID=" + mPlanSID + ", ");
    	b.append("mActivityID=" + mActivityID + ", ");
    	b.append("mActivityType=" + ActivityType.typeToString(mActivityType) + ", ");
    	b.append("mStatus=" + mStatus + ", ");
    	b.append("mFields={");
    	if (mFields != null) {
    		for (IFieldTypeValue field: mFields) {
    			b.append(field.toString() + ", ");
    		}
    	} else {
    		b.append("null");
    	}
    	b.append("}, ");
    	b.append("mActualSID=" + mActualSID + ", ");
    	b.append("mRepliedFormNumbers={");
    	if (mRepliedFormIds != null) {
    		for (Long formSid: mRepliedFormIds) {
    			b.append(formSid + ", ");
    		}
    	} else {
    		b.append("null");
    	}
    	b.append("}, ");
    	b.append("mLastModifiedTime=" + mLastModifiedTime + ", ");
    	b.append("mCustomActivitySID=" + mCustomActivitySID + ", ");
    	b.append("mSequence=" + mSequence + ", ");
    	b.append("mActivityUUID=" + mActivityUUID + ", ");
    	b.append("mVersion=" + mVersion);
    	b.append("}");
    	
    	return b.toString();
    }
    
    /**
     * Orders activities by ascending sequence number.
     */
    public int compareTo(IActivityDetail o) {
		   return (this.getSequence() < o.getSequence()) ? -1 : 1;
    }
 
    /**
     * Java serialization hook. readObject reads the same values in the same order, so any field
     * added, removed or moved must change both methods together. writeUTF rejects null, so the
     * three strings pass through StringUtils.notNullStr first.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
		 oos.writeLong(mPlanSID);
		 oos.writeUTF(StringUtils.notNullStr(mActivityID));
		 oos.writeByte(mActivityType);
		 oos.writeByte(mStatus);
		 oos.writeUTF(StringUtils.notNullStr(mStopUUID));
		 oos.writeObject(mFields);
		 oos.writeLong(mActualSID);
		 oos.writeObject(mRepliedFormIds);
		 oos.writeObject(mLastModifiedTime);
		 oos.writeLong(mCustomActivitySID);
		 oos.writeInt(mSequence);
		 oos.writeUTF(StringUtils.notNullStr(mActivityUUID));
		 oos.writeBoolean(isManualEdited());
		 oos.writeBoolean(mIsFieldsEdited);
		 oos.writeBoolean(mIsSendSuccessful);
		 oos.writeByte(mVersion);
	 }
	 
	 /**
	  * mStop and mIsActivityInfoUpdated are not read, so they keep their defaults of null and
	  * false, and getStop looks up the stop again by mStopUUID or by ID.
	  */
	 @SuppressWarnings("unchecked")
	 private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		 mPlanSID = ois.readLong();
		 mActivityID = ois.readUTF();
		 mActivityType = ois.readByte();
		 mStatus = ois.readByte();
		 mStopUUID = ois.readUTF();
		 mFields = Objects.uncheckedCast(ois.readObject());
		 mActualSID = ois.readLong();
		 mRepliedFormIds = Objects.uncheckedCast(ois.readObject());
		 mLastModifiedTime = (DTDateTime)ois.readObject();
		 mCustomActivitySID =  ois.readLong();
		 mSequence = ois.readInt();
		 mActivityUUID = ois.readUTF();
		 mIsManualEdited = ois.readBoolean();
		 mIsFieldsEdited = ois.readBoolean();
		 mIsSendSuccessful = ois.readBoolean();
		 mVersion = ois.readByte();
	 }

	/**
	 * An unplanned activity that has not yet received an actual SID.
	 */
	public boolean isNewActivity() {
		return !StringUtils.isEmpty(mActivityUUID) && mActualSID == 0;
	}
	
	public boolean isUnPlannedActivity(){
	    return !StringUtils.isEmpty(mActivityUUID);
	}
	
	/**
	 * Copies identity, type, status, fields, reply data and edit flags from another activity. The
	 * stop link, stop UUID, last modified time, version and info-updated flag keep their current
	 * values.
	 */
	public void copyFromWithoutStop(IActivityDetail activity) {
		mPlanSID = activity.getSID();
		mActivityID = activity.getActivityID();
		mActivityType = activity.getActivityType();
		mStatus = activity.getStatus();
		mFields = activity.getFields();
		mIsSendSuccessful = activity.isSendSuccessful();
		mActualSID = activity.getActualSID();
		mRepliedFormIds = activity.getRepliedFormIds();
		mCustomActivitySID = activity.getCustomActivitySID();
		mActivityUUID = activity.getActivityUUID();
		mSequence = activity.getSequence();
		mIsManualEdited = activity.isManualEdited();
		mIsFieldsEdited = activity.isFieldsEdited();
	}
	
	/**
	 * Returns a new list holding only the fields whose type is not 3. It is empty rather than null
	 * when there are no fields, and mFields is left unchanged.
	 */
	public List<IFieldTypeValue> getNeedUpdateFields(){
		List<IFieldTypeValue> fields = new ArrayList<IFieldTypeValue>();
		if (mFields != null && mFields.size() > 0) {
			for (int i = 0; i < mFields.size(); i++) {
				IFieldTypeValue fieldValueType = mFields.get(i);
				if(fieldValueType.getType() != 3){
					fields.add(fieldValueType);
				}
			}
		}
		return fields;
	}
}
