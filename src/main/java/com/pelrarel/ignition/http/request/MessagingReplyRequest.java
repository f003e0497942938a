/*
 * Carries a plain reply message as a request body. bodyToBytes writes, in a fixed order, the
 * replied-to id, message id, type, body text, priority, sent time and three flags. readBodyContent
 * reads them back in the same order and builds a new IMessage through the messaging service
 * resolved from the Container. Any change to one side of this layout has to be made to the other
 * as well.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;
import com.dorderix.utility.datetime.DTDateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Message reply request
 *         
 */

public class MessagingReplyRequest extends HttpRequest
{
    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------
    public static final int API_VERSION = 1;
    public static final int RECORD_TYPE = 115;
    
    // ----------------------------------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------------------------------
    private IMessage mMessage;
    
    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------	
    public MessagingReplyRequest(byte[] requestBytes)
    {
    	super(requestBytes);
    }
    
    public MessagingReplyRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environment, IMessage message)
    {
    	// Delegates with API_VERSION, so the version is 1 unless the longer constructor is called.
    	this(fromApp, sequenceId, imei, companyId, driverId, environment, API_VERSION, message);                
    }
    
    public MessagingReplyRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environment, int apiVersion, IMessage message)
    {
    	super(fromApp, sequenceId, imei, companyId, driverId, environment, apiVersion);
    	mMessage = message;
    }
    
    public IMessage getMessage()
    {
        return mMessage;
    }
    
	@Override
	protected byte[] bodyToBytes() {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();        
        
        try
        {
            // The reply target comes first, ahead of the message id, and readBodyContent relies on
            // that order.
            outputStream.write(ByteConvertor.stringToBytes(mMessage.getReplyMessageID()));
            outputStream.write(ByteConvertor.stringToBytes(mMessage.getMessageId()));
            // Type and priority take one byte each and are read back with readByte.
            outputStream.write(ByteConvertor.intToOneBytes(mMessage.getMessageType()));
			outputStream.write(ByteConvertor.stringToBytes(mMessage.getMessageBody()));
			outputStream.write(ByteConvertor.intToOneBytes(mMessage.getMessagePriority()));
			outputStream.write(ByteConvertor.dateTimeToBytes(mMessage.getSentTime()));
			// Three flags are written and readBodyContent reads all three.
			outputStream.write(ByteConvertor.booleanToBytes(mMessage.isNeedAcknowledgeReceived()));			
			outputStream.write(ByteConvertor.booleanToBytes(mMessage.isNeedAcknowledgeRead()));
            outputStream.write(ByteConvertor.booleanToBytes(mMessage.isNeedReplied()));
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();    
        	// On a write failure the stack trace is printed and null is returned in place of a
        	// body.
        	return null;
        }
        finally
        {
            try
            {                
                outputStream.close();
            }
            catch (IOException e)
            {
            	 e.printStackTrace();
            }
        }
        
        // Closing a ByteArrayOutputStream does not discard its contents, so the bytes are still
        // available here.
        return outputStream.toByteArray();	     
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {		
		// Each read takes the stream in exactly the order bodyToBytes wrote it, so the local names
		// map one to one onto the written fields.
		String repliedId = stream.readString();
		String id = stream.readString();
		byte type = stream.readByte();
		String body = stream.readString();
		byte priority = stream.readByte();
		DTDateTime sentTime = stream.readDateTime();			
		boolean isNeedAckReceived = stream.readBoolean();
		boolean isNeedAckRead = stream.readBoolean();
		boolean isNeedReplied = stream.readBoolean();
		// 268435472 is the message format code
		mMessage = Container.getInstance().resolve(IMessaging.class).getNewBaseMessage(id, "", body, 268435472,
    			priority, type, sentTime, isNeedReplied,
    			DTDateTime.now(), isNeedAckReceived, DTDateTime.now(),
    			isNeedAckRead, DTDateTime.now(), false);
		// The replied-to id is not a factory argument, so it is set afterwards. The three
		// timestamps passed above come from DTDateTime.now() at decode time, not from the stream.
		mMessage.setReplyMessageID(repliedId);	
	}

	@Override
    protected String bodyToString()
    {
		StringBuilder sb = new StringBuilder();
	    
        // Output has no leading separator, e.g. mRepliedID=r1|mMessageId=m1|mMessageType=1, and
        // ends after the acknowledge-received flag.
        sb.append("mRepliedID=");
        sb.append(mMessage.getReplyMessageID());
        sb.append("|mMessageId=");
        sb.append(mMessage.getMessageId());        
        sb.append("|mMessageType=");
        sb.append(mMessage.getMessageType());
        sb.append("|mMessageBody=");
        sb.append(mMessage.getMessageBody());
        sb.append("|mMessagePriority=");
        sb.append(mMessage.getMessagePriority());
        sb.append("|mSentTime=");
        sb.append(mMessage.getSentTime());                              
        sb.append("|mIsNeedAcknowledgeReceived=");
        sb.append(mMessage.isNeedAcknowledgeReceived());
                                	
        return sb.toString();
    }
}
