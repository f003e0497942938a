/*
 * Sends an add-vehicle request synchronously on the caller's thread and wraps the outcome in
 * VehicleResultData, combining the response fields with the request's TGT.
 */
package com.pelrarel.ignition.application.setting.worker;

import com.pelrarel.ignition.application.setting.worker.entity.VehicleResultData;
import com.pelrarel.ignition.http.request.AddVehicleRequest;
import com.pelrarel.ignition.http.response.AddVehicleResponse;

public class AddVehicle {
    public VehicleResultData doOperation(AddVehicleRequest request) {
        AddVehicleResponse response = new AddVehicleResponse();
        if (request.send(response)) {
            return new VehicleResultData(true, response.getResponseStatus(), response.getFleetInfo(), response.getOBCType(), response.getSerialNum(), request.getTGT(), response.getVehicleId());
        }

        // When send returns false, the result is a false flag, status 1 and empty strings.
        return new VehicleResultData(false, 1, "", "", "", "", "");
    }
}
