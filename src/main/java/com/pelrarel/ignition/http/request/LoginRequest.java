/*
 * Builds the login request body: an option byte that is 0 for logon and 1 otherwise, followed by
 * two strings held in mDriverId and mPassword. bodyToBytes serializes the annotated fields through
 * ITransactionStream.appendClass, and readBodyContent reads them back as a byte and two strings.
 * In demo mode send answers locally with a fixed response instead of posting.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.response.HttpResponse;

/**
 * LoginRequestData sent to the collector when the device requires authentication.
 */
public class LoginRequest extends HttpRequest
{
    public static final int RECORD_TYPE = 105;

    public static final int API_VERSION = 5;

    /**
     * Index annotations number the body fields 1 to 3, and readBodyContent reads them in that
     * order, so any new field must fit both.
     */
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Byte, actualType = Integer.class)
    private byte mOption;
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private String mDriverId;
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.String, actualType = String.class)
    private String mPassword;

    public LoginRequest(byte[] byteArray)
    {
        super(byteArray);
    }


    /**
     * Defaults to logon, with empty strings for both body values.
     */
    public LoginRequest(final String messageId, final String companyId, final String deviceId, final String driverId, final long vehicleId,
                        final int recordType, int apiVersion)
    {
        this(messageId, companyId, deviceId, driverId, vehicleId, recordType, apiVersion, true, "", "");
    }

    /**
     * The Constructor for Session
     * @param messageId
     * @param companyId
     * @param deviceId
     * @param driverId
     * @param vehicleId
     * @param isLogon
     * @param logEmailList
     * @param lOutTime
     */
    public LoginRequest(final String messageId, final String companyId, final String deviceId, final String driverId, final long vehicleId,
                        final boolean isLogon, final String logEmailList, final String lOutTime)
    {
        this(messageId, companyId, deviceId, driverId, vehicleId, RECORD_TYPE, API_VERSION, isLogon, logEmailList, lOutTime);
    }

    /**
     * The Constructor for Session
     * @param messageId
     * @param companyId
     * @param deviceId
     * @param driverId
     * @param vehicleId
     * @param recordType
     * @param apiVersion
     * @param isLogon
     * @param logEmailList
     * @param lOutTime
     */
    public LoginRequest(final String messageId, final String companyId, final String deviceId, final String driverId, final long vehicleId,
                        final int recordType, int apiVersion, final boolean isLogon, final String logEmailList, final String lOutTime)
    {
        super(messageId, companyId, deviceId, driverId, vehicleId, recordType, apiVersion);

        // 0 for logon, 1 otherwise.
        mOption = (byte) (isLogon ? 0x0 : 0x1);
        // The logEmailList parameter goes into mDriverId and lOutTime into mPassword.
        mDriverId = logEmailList;
        mPassword = lOutTime;
    }

    /**
     * LoginRequestData version
     *
     *
     * @return the byte[] of the body
     */
    @Override
    public byte[] bodyToBytes()
    {
        // Uses a fresh stream on each call and serializes this object through its annotations.
        ITransactionStream streamResult = Container.getInstance().resolve(ITransactionStream.class, true);
        streamResult.appendClass(this);
        return streamResult.toByteArray();
    }

    @Override
    public String bodyToString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("mOption=").append(mOption);
        builder.append("|mDriverId=").append(mDriverId);
        // A non-empty password is shown as asterisks, so this string does not carry it; an empty
        // one prints nothing.
        builder.append("|mPassword=").append(StringUtils.isEmpty(mPassword) ? "" : "****");

        // The mAthcd and mToken labels are always printed with no value.
        builder.append("|mAthcd=");

        builder.append("|mToken=");

        return builder.toString();
    }

    @Override
    public boolean send(HttpResponse aHttpResponse)
    {
        boolean aResult = false;

        // The demo check uses the driver id stored in the body, not the one in the header.
        if (IgnitionGlobals.isDemo(mDriverId))
        {
            // Builds the bytes a server reply would hold: a zero response code followed by five
            // strings. The first string is chosen by a case-insensitive match on the driver id.
            ITransactionStream streamResult = Container.getInstance().resolve(ITransactionStream.class, true);

            short responseCode = 0;

            streamResult.appendShort(responseCode);
            String companyId = "Demo Driver2";
            if ("omnidemodriver1".equalsIgnoreCase(mDriverId))
            {
                companyId = "Omni Demo";
            }

            streamResult.appendString(companyId);                    // CompanyID
            streamResult.appendString("Demo_OrgId");
            streamResult.appendString("Demo_OrgName");  // Org Name
            streamResult.appendString("Demo_First_Name");
            streamResult.appendString("Demo_Last_name");

            byte[] bytes = streamResult.toByteArray();

            // Parsed exactly like a real reply, but this path skips the network, the last-response
            // records and the host-available flag.
            aHttpResponse.fromBytes(bytes);
            aResult = true;
        }
        else
        {
            aResult = super.send(aHttpResponse);
        }
        return aResult;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    public String getPassword()
    {
        return mPassword;
    }

    /**
     * @param driverId is the email address of the driver or the driver id
     */
    public void setDriverId(String driverId)
    {
        mDriverId = driverId;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    @Override
    public void readBodyContent(ITransactionStream streamResult)
    {
        // Same order as the index annotations: option, driver id, password.
        mOption = streamResult.readByte();
        mDriverId = streamResult.readString();
        mPassword = streamResult.readString();
    }
}
