package com.pelrarel.ignition.http.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.gson.IDriverLogEmailReader;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.pelrarel.ignition.application.hos.model.gson.DriverLogEmailJsonAdapter;
import com.pelrarel.ignition.http.response.DriverLogEmailRequestData;

import java.lang.reflect.Type;
import java.util.List;

/**
 * This class represents a driver log e-mail request object
 */
public class DriverLogEmailRequest extends HttpRequest implements IRequest
{
    public static final int RECORD_TYPE = 210;
    public static final int API_VERSION = 1;



    /**
     * Initializes the class specific members.
     */
    public DriverLogEmailRequest(String companyId, String phoneNumber, String driverId, String requestId, long senderId, DriverLogEmailRequestData driverLogEmailRequestData)
    {
        // Record type and API version go to the base class, which places them in the header; the
        // server tells this body layout apart by that pair.
        super(companyId, phoneNumber, driverId, requestId, senderId, RECORD_TYPE, API_VERSION);

        this.mLatitude = driverLogEmailRequestData.getLatitude();
        this.mLongitude = driverLogEmailRequestData.getLongitude();
        this.mRelaySerialNumber = driverLogEmailRequestData.getRelaySerialNumber();
        this.mRecipientAddress = driverLogEmailRequestData.getRecipientAddress();
        this.mComment = driverLogEmailRequestData.getComment();
        // Must run after the plain fields are copied only for readability; serializing reads the
        // whole data object, so the event JSON carries every field, including those also sent
        // separately.
        this.mEvent = serializeData(driverLogEmailRequestData);
    }

    
    // **************************************************************************
    // Class specific request fields and getter/setters.
    // **************************************************************************

    /**
     * Current latitude
     */
    private float mLatitude;



    /**
     * Current longitude
     */
    private float mLongitude;
    


    /**
     * The serial number of the relay
     */
    private long mRelaySerialNumber;


    /**
     * The recipient's address
     */
    private String mRecipientAddress;


    

    /**
     * The comment
     */
    private String mComment;


    /**
     * The event
     */
    private String mEvent;
    
    // **************************************************************************
    // Public Interface HttpRequest methods
    // **************************************************************************
    
    /**
     * This method converts the request body to bytes
     */
    @Override
    protected byte[] bodyToBytes()
    {
        StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
        streamByteBuffer.appendFloat(this.mLatitude);
        streamByteBuffer.appendFloat(this.mLongitude);
        streamByteBuffer.appendLong(this.mRelaySerialNumber);
        // The three strings are written in this order and readBodyContent reads them back in the
        // same order; reordering either side corrupts the parse.
        streamByteBuffer.appendStrings(this.mRecipientAddress, this.mComment, this.mEvent);

        return streamByteBuffer.toByteArray();
    }



    /**
     * This method reads the request content
     */
    @Override
    protected void readBodyContent(ITransactionStream transactionStream)
    {
        // Reads exactly the layout bodyToBytes writes: two floats, a long, then recipient, comment
        // and event strings.
        this.mLatitude = transactionStream.readFloat();
        this.mLongitude = transactionStream.readFloat();
        this.mRelaySerialNumber = transactionStream.readLong();
        this.mRecipientAddress = transactionStream.readString();
        this.mComment = transactionStream.readString();
        this.mEvent = transactionStream.readString();
    }

    /**
     * This method converts the request to a string
     */
    @Override
    protected String bodyToString()
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("mLatitude=").append(this.mLatitude).append("|");
        stringBuilder.append("mLongitude=").append(this.mLongitude).append("|");
        stringBuilder.append("mRelaySerialNumber=").append(this.mRelaySerialNumber).append("|");
        stringBuilder.append("RecipientAddress=").append(this.mRecipientAddress).append("|");
        stringBuilder.append("mComment=").append(this.mComment).append("|");
        stringBuilder.append("mEvent=").append(this.mEvent);

        return stringBuilder.toString();
    }

    /**
     * Serialize driver log entries data
     */
    private String serializeData(DriverLogEmailRequestData driverLogEmailRequestData)
    {
        // Stays null when either Gson exception is caught, which the fallback below turns into an
        // empty string, so the request is still sent with an empty event rather than failing.
        String serializedResult = null;

        try
        {
            final GsonBuilder gsonBuilder = new GsonBuilder();

            // Add mobile specific readers
            final IDriverLogEmailReader driverLogEmailReader = Container.getInstance().resolve(IDriverLogEmailReader.class);
            // Readers must be registered before create(); a Gson instance built earlier would not
            // see them.
            driverLogEmailReader.addDriverLogEmailReader(gsonBuilder);

            // Add Json adapter for List<IDriverLogEntry> to do the right casting
            // Reflection can't figure out which classes to use for deserialization when driverLogs is List<IDriverLogEntry>
            Type listTypeToken = new TypeToken<List<IDriverLogEntry>>() {}.getType();
            // Registered against the exact List<IDriverLogEntry> type, so only fields declared
            // with that generic type use this adapter.
            gsonBuilder.registerTypeAdapter(listTypeToken, new DriverLogEmailJsonAdapter());

            Gson gson = gsonBuilder.create();

            serializedResult = gson.toJson(driverLogEmailRequestData);
        }
        catch(JsonSyntaxException jsonSyntaxException)
        {
            // Log it
            Logger.get().e(LOG_TAG, "Json syntax error.", jsonSyntaxException);
        }
        catch(JsonIOException jsonIOException)
        {
            // Log it
            Logger.get().e(LOG_TAG, "Json read failed.", jsonIOException);
        }

        // Fall back to an empty string when serialization failed
        if(serializedResult == null)
        {
            serializedResult = "";
        }

        return serializedResult;
    }

    // **************************************************************************
    // Member variables
    // **************************************************************************

    /**
     * Unique log TAG for this class
     */
    private static final String LOG_TAG = DriverLogEmailRequest.class.getSimpleName();
}
