/*
 * Builds an outgoing form message request by copying an IFormMessage into a MobileFormMessage in
 * the constructor and writing that object as the body. Both fields are final and are set only
 * there. bodyToBytes serialises the mobile copy, while bodyToString reads the original message.
 * There is no byte-array constructor and readBodyContent reads nothing, so this class only
 * produces bodies. It uses API version 2 and also carries the actual activity SID and the relay
 * serial number.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.http.collector.MobileFormMessage;

public class MessagingSendFormRequest extends HttpRequest {
    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------
    public static final int API_VERSION = 2;
    public static final int RECORD_TYPE = 130;
    
    // ----------------------------------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------------------------------
    private final MobileFormMessage mMobileFormMessage;
    private final IFormMessage mFormMessage;
    
    
    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------
    public MessagingSendFormRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environment, IMessage message)
    {
        super(fromApp, sequenceId, imei, companyId, driverId, environment, API_VERSION);
        
        // A message that is not an IFormMessage makes this cast throw ClassCastException.
        mFormMessage = (IFormMessage)message;
        mMobileFormMessage = new MobileFormMessage();
        mMobileFormMessage.setId(mFormMessage.getMessageId());
        
        IFormTemplate template = mFormMessage.getFormTemplate();
        // A missing template leaves the form id unset.
        if (template != null)
        {
            mMobileFormMessage.setFormId(template.getFormTemplateId());
        }
        mMobileFormMessage.setType(mFormMessage.getMessageType());
        
        // Emptiness is checked before pruning, so data whose list becomes empty after
        // removeUnusefulFromList is still attached.
        if (mFormMessage.getFormMessageData() != null && mFormMessage.getFormMessageData().getFieldDataList() != null && mFormMessage.getFormMessageData().getFieldDataList().size() > 0)
        {
            IFormMessageData formMessageData = mFormMessage.getFormMessageData();
            formMessageData.removeUnusefulFromList();
            mMobileFormMessage.setMobileFormData(formMessageData);
        }
        else
        {
        	// The reply request substitutes a new empty data object in this case, but this request
        	// stores null.
        	mMobileFormMessage.setMobileFormData(null);
        }
        
        mMobileFormMessage.setPriority(mFormMessage.getMessagePriority());
        mMobileFormMessage.setSentTime(mFormMessage.getSentTime());
        mMobileFormMessage.setIsNeedAcknowledgeReceived(mFormMessage.isNeedAcknowledgeReceived());
        mMobileFormMessage.setIsNeedAcknowledgeRead(mFormMessage.isNeedAcknowledgeRead());                
        mMobileFormMessage.setIsNeedReply(mFormMessage.isNeedReplied());
        
        // A null or an empty list of images is stored as null, and signatures below are treated
        // the same way.
        if (mFormMessage.getImages() != null && mFormMessage.getImages().size() > 0)
        {
            mMobileFormMessage.setImages(mFormMessage.getImages());
        }
        else
        {
            mMobileFormMessage.setImages(null);
        }
        
        if (mFormMessage.getSignatures() != null && mFormMessage.getSignatures().size() > 0)
        {
            mMobileFormMessage.setSignatures(mFormMessage.getSignatures());
        }
        else
        {
            mMobileFormMessage.setSignatures(null);
        }
        
        // The reply form request does not copy these two fields, so only the send form carries
        // them.
        mMobileFormMessage.setActualActivitySID(mFormMessage.getActualActivitySID());
        mMobileFormMessage.setRelaySerialNumber(mFormMessage.getRelaySerialNumber());
    }

    @Override
    protected byte[] bodyToBytes()
    {
        // A transaction stream is resolved on each call and the mobile message is appended whole.
        // The body format is therefore decided by that object's fields, not by writes in this
        // class.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(mMobileFormMessage);
        return stream.toByteArray();
    }

    /**
     * No constructor takes bytes, so there is nothing to fill from a stream.
     */
    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder sb = new StringBuilder();
        // Output begins with a separator, e.g. |mMessageId=m1|mFormTemplateId=null when there is
        // no template, and it ends with the actual activity SID.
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
        // Images and signatures print in the same name-and-type format, so the two groups can be
        // told apart only by their order.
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
        sb.append("|mActualActivitySID=");
        sb.append(mFormMessage.getActualActivitySID());
        
        return sb.toString();
    }
}
