package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

/**
 * Contains a request to delete inbox or sent messages by their message ids.
 */
public class DeleteMessagesRequest extends HttpRequest
{
    /**
     * The inbox and sent record types choose which mailbox the ids are deleted from; the caller
     * passes one of them as a_identifier.
     */
    public final static int INBOX_MESSAGES_RECORD_TYPE = 0x76;
    public final static int SENT_MESSAGES_RECORD_TYPE = 0x77;

    /**
     * The single list field is serialized at index 0 with String elements.
     */
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.String, actualType = String.class)
    private List<String> mMidList;

    /**
     * Constructor
     *
     * @param a_buffer
     */
    public DeleteMessagesRequest(byte[] a_buffer)
    {
        // Builds the request from serialized bytes, populating the id list through
        // readBodyContent.
        super(a_buffer);
    }

    /**
     * Constructor for HttpRequest objects
     *
     * @param a_serverUrl server url
     * @param a_accessCode access code
     * @param a_appVersion version of the application
     * @param a_driverId id of the driver who's accessCode you're using
     * @param a_deviceId id of the device which originally generated this
     *                   request
     * @param a_identifier unique identifier of this particular HttpRequest
     * @param a_version version of this HttpRequest
     * @param a_midList ids of the messages to delete
     */
    public DeleteMessagesRequest(String a_serverUrl, String a_accessCode, String a_appVersion, String a_driverId, 
            long a_deviceId, int a_identifier, int a_version, List<String> a_midList)
    {
        super(a_serverUrl, a_accessCode, a_appVersion, a_driverId, a_deviceId, a_identifier, a_version);
        // The list is stored as given, so later changes the caller makes to it show up in what is
        // sent.
        mMidList = a_midList;
    }


    public void setMidList(List<String> a_midList)
    {
        mMidList = a_midList;
    }

    public List<String> getMidList()
    {
        return mMidList;
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
     */
    @Override
    protected byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(this);
        return stream.toByteArray();
    }


    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
     */
    @Override
    protected void readBodyContent(ITransactionStream a_stream)
    {
        a_stream.readClass(this);
    }


    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
     */
    @Override
    protected String bodyToString()
    {
        // A null list gives an empty string; ids are joined by commas, for example "mMidList=a,b".
        StringBuilder sb = new StringBuilder();
        if (mMidList != null)
        {
           sb.append("mMidList=");
           for (int i = 0; i<mMidList.size(); i++)
           {
              String msg = mMidList.get(i);
              if (i != 0) sb.append(",");
              sb.append(msg);
           }
        }
        return sb.toString();
    }
}
