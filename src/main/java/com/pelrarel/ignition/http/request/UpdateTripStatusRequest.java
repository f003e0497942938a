package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

/**
 * Sends the updated status of the trip from device to the server. 
 */
public class UpdateTripStatusRequest extends HttpRequest
{

    public static final int RECORD_TYPE = 201;
    public static final int API_VERSION = 1;
    private long mTripSID;
    private byte mTripStatus;
    private long mRtSerialsNumber;
    private boolean mIsPlannedTrip;
    private byte  mOriginalTripStatus;


    /**
     * Creates a update trip status request object for the specified trip.
     * @param driverID     Security ID of the worker the object belongs to.
     * @param tripSID      Trip's unique server id.
     * @param tripStatus   Trip status that is to be set on the server.
     * @param isPlannedTrip Indicates if this is a planned trip
     * @param originalTripStatus Trip's original status before it was changed.
     * @param address           Http address for authentication.
     * @param authenticationKey key used for decrypting authentication data.
     * @param tokenKey          key used for encrypting application data.
     * @param timeout       the time out for the request in milliseconds.
     */
    public UpdateTripStatusRequest(String driverID, long tripSID, byte tripStatus, boolean isPlannedTrip, byte originalTripStatus, String address, String authenticationKey, String tokenKey, long timeout)
    {
        super(address, authenticationKey, tokenKey, driverID, timeout, RECORD_TYPE, API_VERSION);

        mTripSID = tripSID;
        mTripStatus = tripStatus;
        // The serial is only filled in when the linked OBC is associated to the driver; otherwise
        // it keeps its default of 0.
        if (VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
            mRtSerialsNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
        }
        mIsPlannedTrip = isPlannedTrip;
        mOriginalTripStatus = originalTripStatus;
    }

    @Override
    protected byte[] bodyToBytes()  
    {
        ITransactionStream
            stream = Container.getInstance().resolve(ITransactionStream.class,true);

        // Wire order is trip SID, status byte, serial, planned flag, original status byte;
        // readBodyContent reads in exactly this order, so both must change together.
        stream.appendLong(mTripSID);
        stream.appendByte(mTripStatus);
        //serial number stays 0 when no OBC is associated to the driver
        stream.appendLong(mRtSerialsNumber);
        //true for planned trip and false for unplanned trip
        stream.appendBoolean(mIsPlannedTrip);
        stream.appendByte(mOriginalTripStatus);

        return stream.toByteArray();
    }

    @Override
    protected String bodyToString() 
    {
        // The serial number is left out of this log text even though it is sent in the body.
        String res = "UpdateTripStatusRequest: [mTripSID = " + mTripSID + ","
                + "  mTripStatus = " + mTripStatus + ","
                + "  mIsPlannedTrip = " + mIsPlannedTrip + ","
                + " mOriginalTripStatus = " + mOriginalTripStatus + "]";

        return res;
    }

    /**
     * read in the response information
     */
	@Override
	protected void readBodyContent(ITransactionStream stream)
	{
		// Must match the field order written by bodyToBytes one for one.
		mTripSID = stream.readLong();
		mTripStatus = stream.readByte();
		mRtSerialsNumber = stream.readLong();
		mIsPlannedTrip = stream.readBoolean();
		mOriginalTripStatus = stream.readByte();
	}
}
