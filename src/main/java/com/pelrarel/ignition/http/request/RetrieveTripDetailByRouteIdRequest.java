package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.MockTripData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.RetrieveTripDetailByRouteIdResponse;
import com.pelrarel.ignition.lib.http.HttpNetResults;

/**
 * request for Retrieve Trip Plan Detail By route id
 */
public class RetrieveTripDetailByRouteIdRequest extends HttpRequest {

    /** the record type */
    public static final int RECORD_TYPE = 200;
    /** the current api version */
    public static final int API_VERSION = 4;


    private String mRouteID;
    private String mTripID;
    /**
     * Read from trip module config at construction, narrowed to a byte for the wire.
     */
    private byte mUniqueRouteTripIDStrategy;


    /**
     * Constructor
     *
     * @param driverId    the driver id
     * @param routeId     the route id.
     * @param tripId      the trip id
     * @param messageId   the message is of this request
     * @param companyId   the company id
     * @param deviceId    the device id
     * @param vehicleSid the vehicle sid
     */
    public RetrieveTripDetailByRouteIdRequest(String driverId, String routeId, String tripId,
                                              String messageId, String companyId, String deviceId, long vehicleSid) {
        super(messageId, companyId, deviceId, driverId, vehicleSid, RECORD_TYPE, API_VERSION);

        mRouteID = routeId;
        mTripID = tripId;
        // Only the low 8 bits of the configured strategy value are kept by the cast.
        mUniqueRouteTripIDStrategy = (byte) Config.getInstance().getTripModule().getUniqueRouteTripIDStrategy();
    }

    @Override
    protected byte[] bodyToBytes() {
        ITransactionStream transactionStream = Container.getInstance()
                .resolve(ITransactionStream.class, true);

        // Wire order is route id, trip id, then one strategy byte; readBodyContent must mirror it.
        transactionStream.appendString(mRouteID);
        transactionStream.appendString(mTripID);
        transactionStream.appendByte(mUniqueRouteTripIDStrategy);

        return transactionStream.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream) {
        mRouteID = transactionStream.readString();
        mTripID = transactionStream.readString();
        mUniqueRouteTripIDStrategy = transactionStream.readByte();
    }

    @Override
    protected String bodyToString() {
        String out = "";
        out += "mRouteID=" + mRouteID;
        out += ", mTripID=" + mTripID;
        out += ", mUniqueRouteTripIDStrategy=" + mUniqueRouteTripIDStrategy;
        return out;
    }

    @Override
    public boolean send(HttpResponse response) {
        // A null or mismatched response type is rejected before any demo or network handling.
        if (response == null || !(response instanceof RetrieveTripDetailByRouteIdResponse)) {
            return false;
        }
        //return here if it is a demo.
        if (IgnitionGlobals.isDemo(LoginApplication.getInstance().getDriverId())) {
            // Demo drivers never reach the network: mock trip bytes for this route are parsed as
            // if received with status 0.
            HttpNetResults mNetResults = new HttpNetResults();
            mNetResults.setResponseBytes(MockTripData.mockTripPlanBytes(mRouteID));
            response.setNetResults(mNetResults);
            response.setResponseStatus(HttpResponse.STATUS_OK);
            response.fromBytes(mNetResults.getResponseBytes());
            return true;
        }
        // Non demo drivers go through the normal base class send.
        return super.send(response);
    }
}
