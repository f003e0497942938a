/*
 * Carries a plain outgoing message as a request body. bodyToBytes writes the message id, type,
 * body text, priority, sent time and three flags. readBodyContent reads them back in that same
 * order and builds a new IMessage through the messaging service resolved from the Container. The
 * layout matches the reply request minus its leading replied-to id, and bodyToString lists every
 * written field.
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
 * Message send request
 *         
 */

public class MessagingSendRequest extends HttpRequest
{
    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------
    public static final int API_VERSION = 1;
    public static final int RECORD_TYPE = 114;
    
    // ----------------------------------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------------------------------
    private IMessage mMessage;
    
    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------	
    public MessagingSendRequest(byte[] requestBytes)
    {
    	super(requestBytes);
    }
    
    public MessagingSendRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environment, IMessage message)
    {
    	// Uses API_VERSION, which is 1.
    	super(fromApp, sequenceId, imei, companyId, driverId, environment, API_VERSION);
    	mMessage = message;                
    }
    
    public MessagingSendRequest(long timestamp, String fromApp, String sequenceId, String imei, String companyId, long driverId, int environment, int apiVersion, IMessage message)
    {
        // Also passes an explicit timestamp and API version through to the base constructor, which
        // the other two constructors do not supply.
        super(timestamp, fromApp, sequenceId, imei, companyId, driverId, environment, apiVersion);
        mMessage = message;                
    }
    
	@Override
	protected byte[] bodyToBytes() {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();        
        
        try
        {
            // The message id is the first field written; unlike the reply request, there is no
            // replied-to id before it.
            outputStream.write(ByteConvertor.stringToBytes(mMessage.getMessageId()));
            // Type and priority are each written as one byte and read back with readByte.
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
        	// A write failure prints the stack trace and returns null instead of a body.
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
        
        // The stream was closed in finally, but a ByteArrayOutputStream still returns its buffer
        // after close.
        return outputStream.toByteArray();	     
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		// Reads follow the write order in bodyToBytes exactly, and reordering either side would
		// shift every later field.
		String id = stream.readString();
		byte type = stream.readByte();
		String body = stream.readString();
		
		byte priority = stream.readByte();
		DTDateTime sentTime = stream.readDateTime();			
		boolean isNeedAckReceived = stream.readBoolean(); 	
		boolean isNeedAckRead = stream.readBoolean();
		// After this last flag the message is built. Its three timestamps come from
		// DTDateTime.now() at decode time rather than from the stream, and its second argument is
		// an empty string.
		boolean isNeedReplied = stream.readBoolean();
        
		// 268435472 is the message format code
		mMessage = Container.getInstance().resolve(IMessaging.class).getNewBaseMessage(id, "", body, 268435472,
    			priority, type, sentTime, isNeedReplied,
    			DTDateTime.now(), isNeedAckReceived, DTDateTime.now(),
    			isNeedAckRead, DTDateTime.now(), false);
	}

	@Override
    protected String bodyToString()
    {
		StringBuilder sb = new StringBuilder();
		
        // Output begins with a separator, e.g. |mMessageId=m1|mMessageType=1|mMessageBody=hi, and
        // runs through all three flags.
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
        sb.append("|mIsNeedAcknowledgeRead=");
        sb.append(mMessage.isNeedAcknowledgeRead());
        sb.append("|mIsNeedReplied=");
        sb.append(mMessage.isNeedReplied());
                                	
        return sb.toString();
    }

}
