package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.http.PlatformCalls;

/**
 * The HttpHeader of the request.
 * 
 */
public class HttpHeader
{
    public static final int VERSION = 8;

    public static final int SYSTEM_ID = 1;

    public static final int SERVICE_ID = 105;

    public static final int MESSAGE_TYPE_ONE_PARAM_RESPONSE = 0;
    
    public static final int MESSAGE_TYPE_MULTI_PARAM_RESPONSE = 1;
    
    public static final int MESSAGE_TYPE_AVL = 2;
    
    public static final int SENDER_TYPE = 12;

    /**
     * Identifies the type of HTTP header contained in the request
     */
    public static final int DEVICE_ID_TYPE = 1;

    /**
     * MOBILE_IP - the current mobile IP address
     */
    public static final String MOBILE_IP = PlatformCalls.getPhoneIP();

    /**
     * Initializes the {@link HttpHeader} object.
     */
    public HttpHeader(String requestId, long senderId, String companyId, String phoneNumber, String driverName, long vehicleSID)
    {
      // Uses the multi-param message type and default system, service, version, sender and ID
      // types; only caller identity varies.
      this(SYSTEM_ID, SERVICE_ID, MESSAGE_TYPE_MULTI_PARAM_RESPONSE, VERSION, SENDER_TYPE, DEVICE_ID_TYPE, senderId, MOBILE_IP, companyId,
            phoneNumber, driverName, requestId, vehicleSID);                
    }
    
    /**
     * Initializes the {@link HttpHeader} object.
     */
    public HttpHeader(int serviceId, int messageType, String requestId, long senderId, String companyId, String phoneNumber, String driverName, long vehicleSID)
    {
      this(SYSTEM_ID, serviceId, messageType, VERSION, SENDER_TYPE, DEVICE_ID_TYPE, senderId, MOBILE_IP, companyId,
            phoneNumber, driverName, requestId, vehicleSID);        
    }
        
    /**
     * Initializes the {@link HttpHeader} object.
     * 
     * @param systemId The system ID
     * @param serviceId Unique Device ID for this type of request
     * @param messageType The message type
     * @param versionId Which version of the request we are sending
     * @param senderType The sender type
     * @param IdType Identifies the type of HTTP Request Header
     * @param senderId The ID of the mobile device or user logging the requests
     * @param mobileIP The mobile IP address
     * @param companyId ID of the company the driver is part of
     * @param phoneNumber The phone number of the phone making the request
     * @param driverId The ID of the driver making the request
     * @param requestId The ID of the request
     * @param vehicleSID The SID of the vehicle
     */
    public HttpHeader(int systemId,
                      int serviceId,
                      int messageType,
                      int versionId,
                      int senderType,
                      int IdType,
                      long senderId,
                      String mobileIP,
                      String companyId,
                      String phoneNumber,
                      String driverId,
                      String requestId,
                      long vehicleSID)
    {
        this.mSystemId = systemId;
        this.mServiceId = serviceId;
        this.mMessageType = messageType;
        this.mRequestId = requestId;
        this.mVersion = versionId;
        // The request time is taken at construction, not at send, so a header built early carries
        // the earlier time.
        this.mRequestTime = DTDateTime.now();
        this.mSenderType = senderType;
        this.mIdType = IdType;
        this.mSenderId = senderId;
        this.mMobileIp = mobileIP;
        this.mCompanyId = companyId;
        this.mPhoneNumber = phoneNumber;
        this.mDriverId = driverId;
        this.mVehicleSID = vehicleSID;
    }

    /**
     * Initializes the {@link HttpHeader} object with the default header values.
     */
    public HttpHeader(long senderId, String companyId, String phoneNumber, String driverId, String requestId, long vehicleSID)
    {
      this(SYSTEM_ID, SERVICE_ID, MESSAGE_TYPE_MULTI_PARAM_RESPONSE, VERSION, SENDER_TYPE, DEVICE_ID_TYPE, senderId, MOBILE_IP, companyId,
            phoneNumber, driverId, requestId, vehicleSID);
    }

    public HttpHeader(byte[] requestBytes)
    {
        // Read the header from the serialized bytes
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        // Copies the bytes into a fresh stream so the header is parsed from the start of the
        // array.
        transactionStream.appendBytes(requestBytes);
        fromHeadContent(transactionStream);
    }

    // **************************************************************************
    // Public methods For for serialization
    // **************************************************************************

    public byte[] toBytes()
    {
        // Serialize the bytes for transmission
        StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
        // Most numeric fields go out as single bytes, so values above one byte wide do not survive
        // the round trip.
        streamByteBuffer.appendByte(this.mSystemId );
        streamByteBuffer.appendByte(this.mServiceId );
        streamByteBuffer.appendByte(this.mMessageType);
        // The wire order here must match fromHeadContent field for field; the request ID sits
        // between message type and version.
        streamByteBuffer.appendString(this.mRequestId);
        streamByteBuffer.appendByte(this.mVersion);
        // Date and time are written as six bytes; fromHeadContent reads the year as an offset from
        // 2000.
        streamByteBuffer.appendBytes(ByteConvertor.dateTimeToBytes(this.mRequestTime));
        streamByteBuffer.appendByte(this.mSenderType);
        streamByteBuffer.appendByte(this.mIdType);
        streamByteBuffer.appendLong(this.mSenderId);
        streamByteBuffer.appendString(this.mMobileIp);
        streamByteBuffer.appendString(this.mCompanyId);
        streamByteBuffer.appendString(this.mPhoneNumber);
        streamByteBuffer.appendString(this.mDriverId);
        streamByteBuffer.appendLong(this.mVehicleSID);
        return streamByteBuffer.toByteArray();
    }

    public void fromBytes(byte[] requestBytes)
    {
        // Read the header from the serialized bytes
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        transactionStream.appendBytes(requestBytes);
        fromHeadContent(transactionStream);
    }

    public void fromHeadContent(ITransactionStream transactionStream)
    {
        // The fields are read in the same order that toBytes() writes them.
        this.mSystemId =transactionStream.readByte();
        this.mServiceId = transactionStream.readByte();
        this.mMessageType = transactionStream.readByte();
        this.mRequestId = transactionStream.readString();
        this.mVersion = transactionStream.readByte();
        
        // A signed byte, so the year range is capped; for example a stored 24 yields 2024 below.
        byte year = transactionStream.readByte();
        byte month = transactionStream.readByte();
        byte date = transactionStream.readByte();
        byte hour = transactionStream.readByte();
        byte min = transactionStream.readByte();
        byte sec = transactionStream.readByte();
         
        // Month, day and time fields are passed through unchecked, so bad input depends on
        // DTDateTime's own validation.
        mRequestTime = new DTDateTime(year + 2000, month, date, hour, min, sec);
        this.mSenderType = transactionStream.readByte();
        this.mIdType = transactionStream.readByte();
        this.mSenderId = transactionStream.readLong();
        this.mMobileIp = transactionStream.readString();
        this.mCompanyId = transactionStream.readString();
        this.mPhoneNumber = transactionStream.readString();
        this.mDriverId = transactionStream.readString();
        this.mVehicleSID = transactionStream.readLong();
    }



    // **************************************************************************
    // Overridden Methods
    // **************************************************************************

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("systemId=").append(this.mSystemId).append("|");
        stringBuilder.append("serviceId=").append(this.mServiceId).append("|");
        stringBuilder.append("messageType=").append(this.mMessageType).append("|");

        stringBuilder.append("requestId=").append(this.mRequestId).append("|");
        stringBuilder.append("version=").append(this.mVersion).append("|");
        // Throws if mRequestTime is null, which only happens if no constructor or read has set it.
        stringBuilder.append("requestTime=").append(this.mRequestTime.toString()).append("|");
        stringBuilder.append("senderType=").append(this.mSenderType).append("|");
        stringBuilder.append("IdType=").append(this.mIdType).append("|");
        stringBuilder.append("senderId=").append(this.mSenderId).append("|");
        stringBuilder.append("mobileIP=").append(this.mMobileIp).append("|");
        stringBuilder.append("companyId=").append(this.mCompanyId).append("|");
        stringBuilder.append("phoneNumber=").append(this.mPhoneNumber).append("|");
        stringBuilder.append("driverId=").append(this.mDriverId).append("|");
        stringBuilder.append("vehicleSID=").append(this.mVehicleSID);

        return stringBuilder.toString();
    }

    public int getMessageType()
    {
        return mMessageType;
    }

    public void setMessageType(int value)
    {
        this.mMessageType = value;
    }
    
    public int getVersion()
    {
        return mVersion;
    }

    public void setVersion(int value)
    {
        this.mVersion = value;
    }
    
    public String getDriverId()
    {
        return mDriverId;
    }
    
    public void setDriverId(String value)
    {
        this.mDriverId = value;
    }
    
    // **************************************************************************
    // Member Variables
    // **************************************************************************

    private int mSystemId;
    private int mServiceId;
    private int mMessageType;
    private String mRequestId;
    private int mVersion;
    private DTDateTime mRequestTime;
    private int mSenderType;
    private int mIdType;
    private long mSenderId;
    private String mMobileIp;
    private String mCompanyId;
    private String mPhoneNumber;
    private String mDriverId;
    private long mVehicleSID;
}
