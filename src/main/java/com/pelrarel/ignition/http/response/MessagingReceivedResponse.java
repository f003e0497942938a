/*
 * Response to acknowledging received messages. When the status is non-zero, the body is a
 * four-byte count followed by that many message id strings. The same status test controls writing,
 * reading and the text form, so a success response carries only the status and leaves the id list
 * null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessagingReceivedResponse extends HttpResponse {
    /**
     * Null until readBodyContent runs with a non-zero status; an incoming count of zero gives an
     * empty list.
     */
    private List<String> mMessageIdList;

    public MessagingReceivedResponse() {
        super();
    }

    /**
     * @return the mMessageIdList
     */
    public List<String> getMessageIdList() {
        return mMessageIdList;
    }

    /** {@inheritDoc} */
    @Override
    protected byte[] bodyToBytes() {
        if (getResponseStatus() != HttpResponse.STATUS_OK) {
            // The message id list is only carried when the status is not 0.
            ByteArrayOutputStream messageIdBytes = new ByteArrayOutputStream();
            try {
                // An empty or null list writes a count of zero, so readBodyContent always finds
                // the count it expects.
                messageIdBytes.write(ByteConvertor.intToFourBytes(mMessageIdList != null ? mMessageIdList.size() : 0));
                if (mMessageIdList != null && mMessageIdList.size() > 0) {
                    for (String messageId : mMessageIdList) {
                        // Each id is written with ByteConvertor.stringToBytes in list order,
                        // matching the readString calls in readBodyContent.
                        messageIdBytes.write(ByteConvertor.stringToBytes(messageId));
                    }
                }

                // For a non-zero status with an empty list, the body is just the four count bytes;
                // that is not empty, so toBytes still appends it.
                return messageIdBytes.toByteArray();
            } catch (IOException e) {
                // A write failure falls through to return null, which drops both the count and the
                // ids from toBytes.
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
        if (getResponseStatus() != HttpResponse.STATUS_OK) {
            if (mMessageIdList != null && mMessageIdList.size() > 0) {
                StringBuilder messageIdBytes = new StringBuilder();
                for (String messageId : mMessageIdList) {
                    // Each id gets its own leading bar and toString adds one more, so status 62
                    // with ids a and b prints "status=62||a|b".
                    messageIdBytes.append("|");
                    messageIdBytes.append(messageId);
                }

                return messageIdBytes.toString();
            }
        }

        // Null for success or for an empty list, which makes toString print only the status.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected void readBodyContent(ITransactionStream pTransactionStream) {
        if (getResponseStatus() != HttpResponse.STATUS_OK) {
            // The message id list is only carried when the status is not 0.
            int messageIdListSize = pTransactionStream.readInt();
            mMessageIdList = new ArrayList<String>();
            for (int i = 0; i < messageIdListSize; i++) {
                mMessageIdList.add(pTransactionStream.readString());
            }
        }
    }

}
