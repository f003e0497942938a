/*
 * Response to marking a message as read. On success it carries only the status; otherwise the body
 * is a single string holding the message id. bodyToBytes, bodyToString and readBodyContent all
 * test the status the same way, so the written and read layouts match.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * MessagingReadHandler Response 
 *
 */
public class MessagingReadResponse extends HttpResponse {
    private String mMessageId;
    
    public MessagingReadResponse() {
        super();
    }
    
    /**
     * @return the mMessageId
     */
    public String getMessageId() {
        return mMessageId;
    }


    /** {@inheritDoc} */
    @Override
    protected byte[] bodyToBytes() {
        
        if (getResponseStatus() != HttpResponse.STATUS_OK) {
            // The message id is only carried when the status is not 0.
            ByteArrayOutputStream messageIdBytes = new ByteArrayOutputStream();            
            try {
                
                // Written with ByteConvertor.stringToBytes; readBodyContent reads the id back with
                // readString.
                messageIdBytes.write(ByteConvertor.stringToBytes(mMessageId));
                
                return messageIdBytes.toByteArray();
            } catch (IOException e) {
                // After a write failure, execution leaves the if and returns null, so toBytes
                // sends only the status.
                e.printStackTrace();
            } finally {
                try {
                    messageIdBytes.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            
        } 

        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected String bodyToString() {
        // A failure with id "abc" and status 63 prints "status=63|abc" in toString; a success, or
        // a null id, prints only the status.
        if (getResponseStatus() != HttpResponse.STATUS_OK) {
            return mMessageId;
        }
        
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected void readBodyContent(ITransactionStream pTransactionStream) {
        if (getResponseStatus() != HttpResponse.STATUS_OK) {
            // The message id is only carried when the status is not 0.
            mMessageId = pTransactionStream.readString();
        }
    }

}
