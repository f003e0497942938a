package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;

//**********************************************************************************
// Class implementation
//**********************************************************************************

/**
 * DriverLog request
 * 
 */
public class DriverLogRequestV2 extends HttpRequest
{

    public static final int RECORD_TYPE = 108;
    public static final int API_VERSION = 4;


    /**
     * DriverLog request constructor requesting 23 days of driver log data
     */
    public DriverLogRequestV2(String requestId, String companyId, String phoneNumber, String driverId, long senderId)
    {
        // Defaults to 23 days of driver log data.
        this(requestId, 23, companyId, phoneNumber, driverId, senderId);
    }

    /**
     * DriverLog request constructor
     * 
     * @param requestId The ID of the request
     * @param days The number of days of driver log data to retrieve
     * @param companyId The ID of the company making the request
     * @param phoneNumber The phone number of the phone making the request
     * @param driverId The ID of the driver making the request
     * @param senderId The ID of the sender making the request
     */
    public DriverLogRequestV2(String requestId, int days, String companyId, String phoneNumber, String driverId, long senderId)
    {
      super(companyId, phoneNumber, driverId, requestId, senderId, RECORD_TYPE, API_VERSION);
        // Sent as-is; no range check is made on the day count.
        this.mDays = days;
    }


    // **************************************************************************
    // Public Methods overriding abstract methods in HttpRequest
    // **************************************************************************

    /**
     * Returns the body of the request as bytes
     * 
     * @return request body as bytes
     */
    @Override
    public byte[] bodyToBytes()
    {
        // Serialize the bytes for transmission
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        // The body is a single int; readBodyContent must read exactly one int to stay in step.
        transactionStream.appendInt(this.mDays);

        return transactionStream.toByteArray();
    }

    @Override
    public String bodyToString()
    {
        return "mDays=" + this.mDays;
    }

    /**
     * Read the request body
     * 
     * @param transactionStream The Ignition stream
     */
    @Override
    public void readBodyContent(ITransactionStream transactionStream)
    {
        this.mDays = transactionStream.readInt();
    }


    /**
     * Number of days of data to retrieve
     */
    private int mDays;

    /**
     * Unique Log tag for this class
     */
    private static final String LOG_TAG = DriverLogRequestV2.class.getSimpleName();
}
