package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.ResetPasswordResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.UUID;

/**
 * request for request to reset password
 *
 */
public class ResetPasswordRequest extends HttpRequest {

    /** the record type */
    public static final int RECORD_TYPE = 123;
    /** the current API version */
    public static final int API_VERSION = 1;

    /**
     * Serialization order follows the index values, so the new password is written before the
     * driver id.
     */
    @IgnitionSerializeIndexAnnotation(index =1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mNewPwd;
    @IgnitionSerializeIndexAnnotation(index =2, type = IgnitionSerializeType.String, actualType = String.class)
    private String mDriverId;

    /**
     * Constructor
     *
     * @param requestBytes the Request raw byte data
     */
    public ResetPasswordRequest(byte[] requestBytes) {
        super(requestBytes);
    }

    /**
     * Constructor
     *  @param newPwd          the new password
     * @param driverId        the driver id
     */
    public ResetPasswordRequest(String newPwd, String driverId) {
        // Header values come from the current device session, the logged in driver and the linked
        // vehicle, with a fresh random UUID as message id on each construction.
        super(UUID.randomUUID().toString(),
                DeviceSession.getInstance().getCompanyId(),
                DeviceSession.getInstance().getDeviceId(),
                LoginApplication.getInstance().getDriverId(),
                VehicleApplication.getLinkedVehicleSid(),
                RECORD_TYPE,
                API_VERSION
        );

        this.mNewPwd = newPwd;
        this.mDriverId = driverId;
    }

    /**
     * Sends the request.
     *
     * @param response the Response Object
     * @return true is success
     */
    @Override
    public boolean send(HttpResponse response) {
        // Any response not of type ResetPasswordResponse, including null, is rejected without
        // sending.
        if (response == null || !(response instanceof ResetPasswordResponse))
        {
            return false;
        }
        return super.send(response);
    }


    @Override
    protected byte[] bodyToBytes() {
        // A new stream is resolved per call, and appendClass writes the annotated fields by their
        // index.
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        transactionStream.appendClass(this);
        return transactionStream.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream) {
        // readClass fills the annotated fields in the same index order appendClass wrote them.
        transactionStream.readClass(this);
    }

    @Override
    protected String bodyToString() {
        // the new password is masked so it never appears in diagnostic output
        return "mNewPwd=" + (mNewPwd == null ? "null" : "***") +
                "mDriverId=" + mDriverId;
    }
}
