/*
 * Asks the server to create an unplanned route for the linked OBC. Unlike the annotated requests,
 * its body is written by hand: the OBC serial as a long, the route id as a string, and the cargo
 * option as a byte. readBodyContent reads the same three values in that order.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;

/**
 * Contains a request to create an unplanned route.
 */
public class CreateUnplannedRouteRequest extends HttpRequest
{
    public static final int RECORD_TYPE = 0xCA;
    public static final int API_VERSION = 2;



    /**
     * These fields carry no serialization annotations; bodyToBytes and readBodyContent alone
     * define the layout.
     */
    private String mRouteID;
    private long mRtSerialsNumber;
    private byte mCargoOption;

    /**
     * Constructor
     */
    public CreateUnplannedRouteRequest(String a_driverId, String a_routeId, String a_serverUrl, String a_accessCode, String a_appVersion, long a_deviceId)
    {
        super(a_serverUrl, a_accessCode,a_appVersion, a_driverId, a_deviceId,  RECORD_TYPE, API_VERSION);
        mRouteID = a_routeId;
        // The serial and the cargo option are captured once at construction, from the linked OBC
        // and the trip module config, so later changes there do not reach this request.
        mRtSerialsNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
        mCargoOption = Config.getInstance().getTripModule().getCargoOption();
    }

    /**
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
     */
    @Override
    protected byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(
                ITransactionStream.class, true);
        // The write order must match readBodyContent (long, string, byte); swapping either side
        // misreads the body.
        stream.appendLong(mRtSerialsNumber);
        stream.appendString(mRouteID);
        stream.appendByte(mCargoOption);
        return stream.toByteArray();
    }

    /**
     * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
     */
    @Override
    protected void readBodyContent(ITransactionStream a_stream)
    {
        mRtSerialsNumber = a_stream.readLong();
        mRouteID = a_stream.readString();
        mCargoOption = a_stream.readByte();
    }

    /**
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
     */
    @Override
    protected String bodyToString()
    {
        // Lists the route id, serial and cargo option, with the cargo byte shown as a signed
        // number.
        return "CreatUnplannedRouteRequest: " + "[mRouteID = " + mRouteID
                + ", mRtSerialsNumber = " + mRtSerialsNumber
                + ", CargoOption = " + mCargoOption
                + "]"; 
    }

}
