/*
 * Carries a list of message ids as a request body. bodyToBytes writes a four-byte count followed
 * by each id as an encoded string. readBodyContent reads an int count and then that many strings
 * into a fresh ArrayList. The list passed to the constructor is stored as given, and bodyToString
 * joins the ids for display.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Message received notification request
 *         
 */

public class MessagingReceivedRequest extends HttpRequest 
{
    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------
    public static final int API_VERSION = 1;
    public static final int RECORD_TYPE = 116;
    
    // ----------------------------------------------------------------------
    // ATTRIBUTES
    // ----------------------------------------------------------------------    
    private List<String> mMessageIDList;
    
    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------	
    public MessagingReceivedRequest(byte[] requestBytes)
    {
        super(requestBytes);                
    }
    
    public MessagingReceivedRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environ, List<String> messageIdList)
    {
    	this(fromApp, sequenceId, imei, companyId, driverId, environ, API_VERSION, messageIdList);
    }
    
    public MessagingReceivedRequest(String fromApp, String sequenceId, String imei, String companyId, long driverId, int environ, int apiVersion, List<String> messageIdList)
    {
        super(fromApp, sequenceId, imei, companyId, driverId, environ, apiVersion);
        mMessageIDList = messageIdList;
    }
    
	@Override
	protected byte[] bodyToBytes() {
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();        
        
        try
        {
        	// A null or empty list writes nothing, so the body comes out as an empty array with no
        	// count. For the ids a and b, the body is the count 2 in four bytes, then a, then b.
        	if (mMessageIDList != null && mMessageIDList.size() > 0) {
        		outputStream.write(ByteConvertor.intToFourBytes(mMessageIDList.size()));
        		for (String messageId : mMessageIDList) {
        			outputStream.write(ByteConvertor.stringToBytes(messageId));
        		}
        	}        	
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();    
        	// Failure is reported only by the stack trace and a null result, so callers of
        	// bodyToBytes must allow for null.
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
        
        return outputStream.toByteArray();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		int size = stream.readInt();
		// A new list replaces any earlier one. A count of zero or less leaves it empty, because
		// the loop body never runs.
		mMessageIDList = new ArrayList<String>();
		for (int i = 0; i < size; ++i) {
			mMessageIDList.add(stream.readString());
		}
	}

	@Override
    protected String bodyToString()
    {
		StringBuilder sb = new StringBuilder();
		sb.append("mMessageId=");
		
		// For the ids a and b the result is mMessageId=|a|b. A null or empty list gives just
		// mMessageId=.
		if (mMessageIDList != null && mMessageIDList.size() > 0) {		
			for (String messageId : mMessageIDList) {
				sb.append("|");
				sb.append(messageId);		
			}
		}
		
        return sb.toString();
    }
}
