package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

/**
 * Response listing the SID/client-id pairs of items the host edited.
 */
public class EditShippingInfoResponse extends HttpResponse
{
    private SidClientIdPair[] mSidClientPairs;

    /**
     * Gets the SidClientIdPair array to identify the items which are
     * successfully edited.
     *
     * @return The array.
     */
    public SidClientIdPair[] getSidClientIdPairs()
    {
        return mSidClientPairs;
    }

    /**
     * Sets the SidClientIdPair array.
     *
     * @param val The array to set.
     */
    public void setSidClientIdPairs(SidClientIdPair[] val)
    {
        mSidClientPairs = val;
    }


    /**
     * Body to bytes.
     * Parse response to bytes.
     */
    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        // A null array writes an empty body, not an empty array marker.
        if (mSidClientPairs != null)
        {
            stream.appendArray(mSidClientPairs, IgnitionSerializeType.Class);
        }

        return stream.toByteArray();
    }

    /**
     * Body to string.
     * Parse response to string for logging.
     */
    @Override
    public String bodyToString()
    {
        return "";
    }


    /**
     * Read binary content of form.
     * Read Response from HTTPS response.
     */
    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
        // On any status other than OK the array stays null, so callers must handle null.
        if(getResponseStatus() == STATUS_OK)
        {
            mSidClientPairs = stream.readArray(IgnitionSerializeType.Class, SidClientIdPair.class);
        }
    }

    /**
     * Holds the SID/ClientId pair.
     */
    public static class SidClientIdPair
    {
        /**
         * The index values set the wire order: SID first as a long, then client id as an int.
         * Changing them breaks compatibility.
         */
        @IgnitionSerializeIndexAnnotation(actualType = long.class, index = 0, type = IgnitionSerializeType.Long)
        private long mSid;

        @IgnitionSerializeIndexAnnotation(actualType = int.class, index = 1, type = IgnitionSerializeType.Int)
        private int mClientId;

        public SidClientIdPair() { }

        /**
         * The argument order is client id first, then SID, which is the reverse of the wire order;
         * the int SID is widened to long.
         */
        public SidClientIdPair(int clientID, int sid) {
            mClientId = clientID;
            mSid = sid;
        }

        public long getSid()
        {
            return mSid;
        }

        public void setSid(long sid)
        {
            mSid = sid;
        }

        public int getClientId()
        {
            return mClientId;
        }

        public void setClientId(int clientId)
        {
            mClientId = clientId;
        }
    }
}
