/*
 * Builds a reply to a form message by copying the fields of an IFormMessage into a
 * MobileReplyFormMessage in the constructor, then serialises that mobile object as the request
 * body. The original form message is kept too, and bodyToString reads from it rather than from the
 * copy. Images and signatures are carried over only when present and non-empty. Missing form data
 * is replaced by a fresh object from the messaging service resolved through the Container.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.http.collector.MobileReplyFormMessage;

public class MessagingReplyFormRequest extends HttpRequest
{
    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------
    public static final int API_VERSION = 1;
    public static final int RECORD_TYPE = 131;
    
    // ----------------------------------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------------------------------
    private MobileReplyFormMessage mMobileReplyFormMessage;
    /**
     * The source message; bodyToString reads every field straight from it.
     */
    private IFormMessage mFormMessage;
    
    
    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------    
    public MessagingReplyFormRequest(byte[] requestBytes)
    {
        super(requestBytes);                
    }
    
    public MessagingReplyFormRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environment, IMessage message)
    {
        // No constructor here takes an API version, so replies built this way always use 1.
        super(fromApp, sequenceId, imei, companyId, driverId, environment, API_VERSION);
        
        // The cast throws ClassCastException if the message is not an IFormMessage.
        mFormMessage = (IFormMessage)message;
        mMobileReplyFormMessage = new MobileReplyFormMessage();
        mMobileReplyFormMessage.setRepliedId(mFormMessage.getReplyMessageID());
        mMobileReplyFormMessage.setId(mFormMessage.getMessageId());
        
        IFormTemplate template = mFormMessage.getFormTemplate();
        // Without a template, the form id is left unset on the mobile message.
        if (template != null)
        {
            mMobileReplyFormMessage.setFormId(template.getFormTemplateId());
        }
        mMobileReplyFormMessage.setType(mFormMessage.getMessageType());
        
        // The emptiness check runs before removeUnusefulFromList, so data that prunes down to
        // nothing is still passed on rather than replaced.
        if (mFormMessage.getFormMessageData() != null && mFormMessage.getFormMessageData().getFieldDataList() != null && mFormMessage.getFormMessageData().getFieldDataList().size() > 0)
        {
            IFormMessageData formMessageData = mFormMessage.getFormMessageData();
            formMessageData.removeUnusefulFromList();
            mMobileReplyFormMessage.setMobileFormData(formMessageData);
        }
        else
        {
            // The send form request stores null in this case, but a reply always carries a form
            // data object.
            mMobileReplyFormMessage.setMobileFormData(Container.getInstance().resolve(IMessaging.class).getNewFormMessageData());
        }
        
        mMobileReplyFormMessage.setPriority(mFormMessage.getMessagePriority());
        mMobileReplyFormMessage.setSentTime(mFormMessage.getSentTime());
        mMobileReplyFormMessage.setIsNeedAcknowledgeReceived(mFormMessage.isNeedAcknowledgeReceived());
        mMobileReplyFormMessage.setIsNeedAcknowledgeRead(mFormMessage.isNeedAcknowledgeRead());                
        mMobileReplyFormMessage.setIsNeedReply(mFormMessage.isNeedReplied());
        
        // Empty image and signature lists are stored as null, so this constructor never gives the
        // mobile message an empty list.
        if (mFormMessage.getImages() != null && mFormMessage.getImages().size() > 0)
        {
        	mMobileReplyFormMessage.setImages(mFormMessage.getImages());
        }
        else
        {
        	mMobileReplyFormMessage.setImages(null);
        }
        
        if (mFormMessage.getSignatures() != null && mFormMessage.getSignatures().size() > 0)
        {
        	mMobileReplyFormMessage.setSignatures(mFormMessage.getSignatures());
        }
        else
        {
        	mMobileReplyFormMessage.setSignatures(null);
        }
    }

    @Override
    protected byte[] bodyToBytes()
    {
        // A stream is resolved from the container on each call and the whole mobile message is
        // appended to it. The body layout therefore follows that object's fields rather than any
        // field-by-field write in this class.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(mMobileReplyFormMessage);
        return stream.toByteArray();
    }

    /**
     * Nothing is read back here, so an instance built from bytes leaves both the form message and
     * the mobile message unset.
     */
    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder sb = new StringBuilder();
        // Output starts with a separator, e.g. |mReplyMessageID=r1|mMessageId=m1. It goes on to
        // the form fields and the flags, then the name and type of each image, followed by each
        // signature.
        sb.append("|mReplyMessageID=");
        sb.append(mFormMessage.getReplyMessageID());
        sb.append("|mMessageId=");
        sb.append(mFormMessage.getMessageId());        
        sb.append("|mFormTemplateId=");
        IFormTemplate template = mFormMessage.getFormTemplate();
        sb.append(template != null ? template.getFormTemplateId() : "null");
        sb.append("|mMessageType=");
        sb.append(mFormMessage.getMessageType());        
        if (mFormMessage.getFormMessageData() != null && mFormMessage.getFormMessageData().getFieldDataList() != null && mFormMessage.getFormMessageData().getFieldDataList().size() > 0)
        {
            for (IFormFieldData fieldData : mFormMessage.getFormMessageData().getFieldDataList())
            {
                sb.append("|mFieldName=");
                sb.append(fieldData.getFieldName());
                sb.append("|mFieldData=");
                sb.append(fieldData.getFieldData());
            }
        }
        sb.append("|mMessagePriority=");
        sb.append(mFormMessage.getMessagePriority());
        sb.append("|mSentTime=");
        sb.append(mFormMessage.getSentTime());
        sb.append("|mIsNeedAcknowledgeReceived=");
        sb.append(mFormMessage.isNeedAcknowledgeReceived());
        sb.append("|mIsNeedAcknowledgeRead=");
        sb.append(mFormMessage.isNeedAcknowledgeRead());        
        sb.append("|mIsNeedReplied=");
        sb.append(mFormMessage.isNeedReplied());
        if (mFormMessage.getImages() != null && mFormMessage.getImages().size() > 0)
        {
        	for (IImage image : mFormMessage.getImages())
        	{
                sb.append("|mFieldName=");
                sb.append(image.getFieldName());
                sb.append("|mImageType=");
                sb.append(image.getImageType());
        	}
        }
        if (mFormMessage.getSignatures() != null && mFormMessage.getSignatures().size() > 0)
        {
        	for (IImage image : mFormMessage.getSignatures())
        	{
                sb.append("|mFieldName=");
                sb.append(image.getFieldName());
                sb.append("|mImageType=");
                sb.append(image.getImageType());
        	}
        }
        
        return sb.toString();
    }
}
