/*
 * Carries a single message id as the body of a request, on top of the header fields held by
 * HttpRequest. The id is either set through the constructors and written by bodyToBytes as one
 * encoded string, or filled by readBodyContent, which reads exactly that one string back from an
 * ITransactionStream. bodyToString renders the id as text.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Message read request.
 */

public class MessagingReadRequest extends HttpRequest
{
    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------
    public static final int API_VERSION = 1;
    public static final int RECORD_TYPE = 117;
    
    // ----------------------------------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------------------------------    
    private String mMessageId;
    
    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------	
    public MessagingReadRequest(byte[] requestBytes)
    {
        super(requestBytes);                
    }
    
    public MessagingReadRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environ,
            String messageId)
    {
        // Delegates with API_VERSION, so callers that do not pick a version get 1.
        this(fromApp, sequenceId, imei, companyId, driverId, environ, API_VERSION, messageId);
    }
    
    public MessagingReadRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environ,
            int apiVersion, String messageId)
    {
        super(fromApp, sequenceId, imei, companyId, driverId, environ, apiVersion);        
        mMessageId = messageId;
    }
    
	@Override
	protected byte[] bodyToBytes() {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();        
        try
        {
            // This is the only body field, and its encoding must stay in step with the single
            // readString in readBodyContent.
            outputStream.write(ByteConvertor.stringToBytes(mMessageId));
        }
        catch (IOException e)
        {        
        	// When the write fails, callers of bodyToBytes get null rather than an exception.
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
                // Do nothing.
            }
        }        
        // Closing a ByteArrayOutputStream has no effect, so the buffer can still be read here
        // after the finally block.
        return outputStream.toByteArray();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		mMessageId = stream.readString();
	}

    @Override
    protected String bodyToString()
    {                
        // For an id of 42 this yields mMessageId=42, and a null id prints as mMessageId=null.
        return "mMessageId=" + mMessageId;        
    }
	
}
