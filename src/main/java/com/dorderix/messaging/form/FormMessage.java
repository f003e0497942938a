/*
 * Represents a message of form type carrying its template, the entered field values, attached
 * images and signatures, and the trip, stop and activity it belongs to. Both constructors mark the
 * type as form and start with empty image and signature lists, a blank template and data object,
 * and zero trip and stop ids. copyForm takes over another form's state by reference.
 * reloadFormTemplate replaces the template with a freshly parsed copy read from the database for
 * the current driver.
 */
package com.dorderix.messaging.form;

import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.ArrayList;
import java.util.List;

public class FormMessage extends BaseMessage implements IFormMessage
{
    // form template
    private IFormTemplate mFormTemplate;
    //form message data
    private IFormMessageData mFormMessageData;
    // images in form
    private List<IImage> mImages;
    // signatures in form
    private List<IImage> mSignatures;

    // Activity Trip ID in Activity
    private String mActivityTripID;
    // Plan Activity SID in Activity
    private long mPlanActivitySID;
    // Actual Activity SID in Activity
    private long mActualActivitySID;
    // correspond to UUID in TripStop for unplanned stop.
    private String mUnPlannedStopUUID;
    // correspond to UUID in Activity for unplanned activity.
    private String mUnPlannedActivityUUID;

    /**
     * Trip and stop ids, 0 until set.
     */
    private long mTripSid;
    private long mStopSid;

    public FormMessage()
    {
        super();
        setMessageType(MessageType.TYPE_FORM);

        mImages = new ArrayList<IImage>();
        mSignatures = new ArrayList<IImage>();
        mFormTemplate = new FormTemplate();
        mFormMessageData = new FormMessageData();

        mTripSid = 0l;
        mStopSid = 0l;
    }

    /**
     * Passes the common message fields to BaseMessage, then forces the form type whatever
     * messageType says, and records the driver.
     */
    public FormMessage(String messageUID,
                       String messageTitle,
                       String messageBody,
                       int messageBox,
                       int messagePriority,
                       int messageType,
                       DTDateTime sentTime,
                       int sendStatus,
                       boolean isNeedReply,
                       DTDateTime repliedTime,
                       String replyMessageID,
                       boolean isFinishReplied,
                       boolean isNeedAcknowledgeReceived,
                       DTDateTime receivedTime,
                       boolean isFinishAcknowledgeReceived,
                       boolean isNeedAcknowledgeRead,
                       DTDateTime readTime,
                       boolean isFinishAcknowledgeRead,
                       boolean markAsDeleted,
                       String driverId)
    {
        super(messageUID,
              messageTitle,
              messageBody,
              messageBox,
              messagePriority,
              messageType,
              sentTime,
              sendStatus,
              isNeedReply,
              repliedTime,
              replyMessageID,
              isFinishReplied,
              isNeedAcknowledgeReceived,
              receivedTime,
              isFinishAcknowledgeReceived,
              isNeedAcknowledgeRead,
              readTime,
              isFinishAcknowledgeRead,
              markAsDeleted);

        setMessageType(MessageType.TYPE_FORM);
        setDriverId(driverId);

        mImages = new ArrayList<IImage>();
        mSignatures = new ArrayList<IImage>();
        mFormTemplate = new FormTemplate();
        mFormMessageData = new FormMessageData();

        mTripSid = 0l;
        mStopSid = 0l;
    }

    public IFormMessageData getFormMessageData()
    {
        return mFormMessageData;
    }

    public void setFormMessageData(IFormMessageData formMessageData)
    {
        this.mFormMessageData = formMessageData;
    }

    public IFormTemplate getFormTemplate()
    {
        return mFormTemplate;
    }

    public void setFormTemplate(IFormTemplate formTemplate)
    {
        this.mFormTemplate = formTemplate;
    }

    public List<IImage> getImages()
    {
        return mImages;
    }

    /**
     * Stores the list reference as given; later adds need it to be non-null.
     */
    public void setImageList(List<IImage> images)
    {
        this.mImages = images;
    }

    /**
     * Null images are skipped; mImages must be non-null, which both constructors ensure.
     */
    public void addToImageList(IImage image)
    {
        if (image != null) mImages.add(image);
    }

    /**
     * Searches images before signatures and matches either the local or the remote file name,
     * returning the first hit. An empty name or no match gives null.
     */
    public IImage getImageByFileName(String fileName)
    {
        if(StringUtils.isEmpty(fileName))
            return null;

        if(mImages!=null && !mImages.isEmpty())
        {
            for(IImage image : mImages)
            {
                if(fileName.equals(image.getLocalFileName()) || fileName.equals(image.getFileName()))
                {
                    return image;
                }
            }
        }

        if(mSignatures!=null && !mSignatures.isEmpty())
        {
            for(IImage signature : mSignatures)
            {
                if(fileName.equals(signature.getLocalFileName()) || fileName.equals(signature.getFileName()))
                {
                    return signature;
                }
            }
        }

        return null;
    }

    public List<IImage> getSignatures()
    {
        return mSignatures;
    }

    public void setSignatureList(List<IImage> signatures)
    {
        this.mSignatures = signatures;
    }

    /**
     * Same null rule as addToImageList, applied to the signature list.
     */
    public void addToSignatureList(IImage image)
    {
        if (image != null) mSignatures.add(image);
    }

    public long getPlanActivitySID()
    {
        return mPlanActivitySID;
    }

    public void setPlanActivitySID(long planActivitySID)
    {
        this.mPlanActivitySID = planActivitySID;
    }

    public long getActualActivitySID()
    {
        return mActualActivitySID;
    }

    public void setActualActivitySID(long actualActivitySID)
    {
        this.mActualActivitySID = actualActivitySID;
    }

    public String getActivityTripID()
    {
        return mActivityTripID;
    }

    public void setActivityTripID(String activityTripID)
    {
        this.mActivityTripID = activityTripID;
    }

    public String getUnPlannedStopUUID() {
        return mUnPlannedStopUUID;
    }

    public void setUnPlannedStopUUID(String unPlannedStopUUID) {
        this.mUnPlannedStopUUID = unPlannedStopUUID;
    }

    public String getUnPlannedActivityUUID() {
        return mUnPlannedActivityUUID;
    }

    public void setUnPlannedActivityUUID(String unPlannedActivityUUID) {
        this.mUnPlannedActivityUUID = unPlannedActivityUUID;
    }

    public long getTripSid() {
        return mTripSid;
    }

    public void setTripSid(long mTripSid) {
        this.mTripSid = mTripSid;
    }

    public long getStopSid() {
        return mStopSid;
    }

    public void setStopSid(long mStopSid) {
        this.mStopSid = mStopSid;
    }

    /**
     * Each of these checks compares getFunctionType() with one fixed code, so at most one of them
     * is true for a message.
     */
    public boolean isEndTripFormMessage()
    {
        return (getFunctionType()==5);
    }

    public boolean isSuspendTripFormMessage()
    {
        return (getFunctionType()==6);
    }

    public boolean isDropHookTrailerMessage()
    {
        return (getFunctionType()==11);
    }

    public boolean isDeleteTripFormMessage()
    {
        return (getFunctionType()==12);
    }

    /**
     * Looks up the field named TripPlanSid in the message data; the data object must be non-null.
     */
    public IFormFieldData getTripPlanSidFieldData()
    {
        return mFormMessageData.getFieldDataByFieldName("TripPlanSid");
    }

    /**
     * Copies by reference, so after the call both messages share the same lists, template and data
     * object. other must also be a BaseMessage, since it is cast for the base-class copy; a null
     * other changes nothing.
     */
    @Override
    public void copyForm(IFormMessage other)
    {
        if(other==null)
            return;

        super.copyFrom((BaseMessage) other);

        mImages = other.getImages();
        mSignatures = other.getSignatures();
        mFormTemplate = other.getFormTemplate();
        mFormMessageData = other.getFormMessageData();

        // related activity
        mActivityTripID = other.getActivityTripID();
        mPlanActivitySID = other.getPlanActivitySID();
        mActualActivitySID = other.getActualActivitySID();
        mUnPlannedStopUUID = other.getUnPlannedStopUUID();
        mUnPlannedActivityUUID = other.getUnPlannedActivityUUID();
        mTripSid = other.getTripSid();
        mStopSid = other.getStopSid();
    }

    /**
     * Reloads only a template with a positive id, using the logged-in driver's id. If the database
     * returns nothing, the current template is kept.
     */
    @Override
    public void reloadFormTemplate()
    {
        // Take template from database
        if(mFormTemplate!=null && mFormTemplate.getFormTemplateId()>0)
        {
            IFormTemplate formTemplate = MessageDatabaseHelper.getInstance().getFormTemplate(mFormTemplate.getFormTemplateId(), LoginApplication.getInstance().getDriverId());

            if(formTemplate!=null)
            {
                //parse template info
                FormTemplateParser.parseFormTemplate(formTemplate);

                // The body text is cleared only after parsing, so the held template no longer
                // carries it.
                formTemplate.setTemplateBody(null);

                //set form template
                setFormTemplate(formTemplate);
            }
        }
    }
}
