/*
 * Builds record type 213, which carries a vehicle id, an organisation id and a replacement vehicle
 * id. The three strings are written and read as one annotated object through a transaction stream
 * resolved from the container. In demo mode, send makes a response locally and never calls the
 * parent class.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.response.HttpResponse;

public class UpdateVehicleIdRequest extends HttpRequest {

    public static final int   RECORD_TYPE = 213;
    public static final int   API_VERSION = 1;

    /**
     * The index annotations give each field's position when appendClass writes the whole object
     * and readClass fills it back in, so renumbering them changes the body layout.
     */
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mVehicleId;
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private String mOrgId;
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.String, actualType = String.class)
    private String mNewVehicleId;

    /**
     * create a UpdateVehicleId request object.
     */
    public UpdateVehicleIdRequest(String vehicleId, String orgId, String newVehicleId, String address, String authenticationKey, String authenticationData, String tokenKey, long timeout) {
        // The super call takes authentication data in the slot that driver-based requests fill
        // with a driver id.
        super(address, authenticationKey, authenticationData, tokenKey, timeout, RECORD_TYPE, API_VERSION);

        mVehicleId = vehicleId;
        mOrgId = orgId;
        mNewVehicleId = newVehicleId;
    }

    /**
     * create the body of the request as an array of bytes.
     * parameters are all strings.
     */
    @Override
    public byte[] bodyToBytes() {

        ITransactionStream
                stream = Container.getInstance().resolve(ITransactionStream.class, true);

        // Writes only the annotated fields, in index order 1 to 3; the static constants are not
        // part of the body.
        stream.appendClass(this);

        byte[] data = stream.toByteArray();

        return data;
    }

    @Override
    public String bodyToString() {
        return "mVehicleId=" + mVehicleId + "|mOrgId=" + mOrgId + "|mNewVehicleId=" +
               mNewVehicleId;
    }


    public String getVehicleId() {
        return mVehicleId;
    }

    public void setVehicleId(String mVehicleId) {
        this.mVehicleId = mVehicleId;
    }

    public String getOrgId() {
        return mOrgId;
    }

    public void setOrgId(String mOrgId) {
        this.mOrgId = mOrgId;
    }

    public String getNewVehicleId() {
        return mNewVehicleId;
    }

    public void setNewVehicleId(String mNewVehicleId) {
        this.mNewVehicleId = mNewVehicleId;
    }

    /**
     * read in the response information
     */
    @Override
    public void readBodyContent(ITransactionStream stream) {

        // Overwrites the three fields in place from the stream in the same index order that
        // bodyToBytes used.
        stream.readClass(this);

    }
    

    @Override
    public boolean send(HttpResponse response) {
        if (IgnitionGlobals.isDemo()) {
            // demo mode answers locally with a successful, empty response
            ITransactionStream stream =
                Container.getInstance().resolve(ITransactionStream.class, true);
            // The made-up reply is a short of 0 followed by an empty string. It is passed to
            // response.fromBytes as if the server had sent it.
            stream.appendShort(0);
            stream.appendString("");

            response.fromBytes(stream.toByteArray());

            return true;
        } else {
            // Outside demo mode, the parent request does the actual network send and its result is
            // returned unchanged.
            return super.send(response);
        }
    }
}
