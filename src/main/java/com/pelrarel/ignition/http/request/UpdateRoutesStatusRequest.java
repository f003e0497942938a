package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.trip.entity.RouteSIDStatus;
import com.pelrarel.ignition.application.trip.entity.TripStatus;

import java.util.List;

public class UpdateRoutesStatusRequest extends HttpRequest {

    public static final int RECORD_TYPE = 205;
    public static final int API_VERSION = 1;

    private String mDriverID;
    private long mRelaySerialNumber;

    List<RouteSIDStatus> mRouteSIDStatusList;

    /**
     * create a update route status request object for a given driver.
     * @param driverID the securityID of the worker the object belongs to.
     * @param relaySerialNumber serial number of the relay.
     * @param RouteSIDStatusList the route status changes to send.
     * @param address Http address for authentication.
     * @param authenticationKey key used for decrypting authentication data.
     * @param tokenKey key used for encrypting application data.
     * @param timeout the time out for the request in milliseconds.
     */
    public UpdateRoutesStatusRequest(
        String driverID,
        long relaySerialNumber,
        List<RouteSIDStatus> RouteSIDStatusList,
        String address,
        String authenticationKey,
        String tokenKey,
        long timeout) {

        // The driver ID is passed to the base class as its authentication-data argument and is
        // also kept for logging.
        super(address, authenticationKey, tokenKey, driverID, timeout, RECORD_TYPE, API_VERSION);

        mDriverID = driverID;
        mRelaySerialNumber = relaySerialNumber;
        mRouteSIDStatusList = RouteSIDStatusList;
    }

    /**
     * Field order is the wire format: the route status list first, then the relay serial as a
     * long; readBodyContent must read in the same order.
     */
    @Override
    protected byte[] bodyToBytes() {

        ITransactionStream stream = Container.getInstance()
            .resolve(ITransactionStream.class, true);

        /* write in RouteSIDStatuslist object */
        stream.appendList(mRouteSIDStatusList, IgnitionSerializeType.Class);

        /* write in mRelaySerialNumber */
        stream.appendLong(mRelaySerialNumber);

        byte[] data = stream.toByteArray();

        return data;
    }

    @Override
    protected String bodyToString() {

        StringBuilder sb = new StringBuilder();

        sb.append("mDriverID=" + mDriverID + ", ");

        sb.append("RouteSIDStatus={");

        // Throws if the list was never set, since the constructor stores whatever list it is
        // given, including null.
        for (int i = 0; i < mRouteSIDStatusList.size(); i++) {
            sb.append("SID=" + String.valueOf(mRouteSIDStatusList.get(i).getSID()) + ",");
            sb.append("TargetStatus=" + TripStatus.statusToString(mRouteSIDStatusList.get(i).getTargetStatus()) + ",");
            sb.append("OriginalStatus=" + TripStatus.statusToString(mRouteSIDStatusList.get(i).getOriginalStatus()) + ",");
        }

        sb.append("}, ");

        sb.append("RelaySerialNumber=" + String.valueOf(mRelaySerialNumber));

        return sb.toString();
    }

    /**
     * read in the response information
     */
    @Override
    protected void readBodyContent(ITransactionStream stream) {

        // Mirrors bodyToBytes: list first, then serial; swapping these would misalign every later
        // field.
        mRouteSIDStatusList = stream.readList(IgnitionSerializeType.Class, RouteSIDStatus.class);
        mRelaySerialNumber = stream.readLong();

    }

}
