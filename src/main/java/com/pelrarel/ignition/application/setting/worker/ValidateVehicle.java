/*
 * Sends a vehicle validation request synchronously on the caller's thread and wraps the outcome in
 * a VehicleResultData. On a successful send, the status, OBC type, serial number and TGT number
 * come from the response and the vehicle id comes from the request.
 */
package com.pelrarel.ignition.application.setting.worker;

import com.pelrarel.ignition.application.setting.worker.entity.VehicleResultData;
import com.pelrarel.ignition.http.request.ValidateVehicleRequest;
import com.pelrarel.ignition.http.response.ValidateVehicleResponse;

public class ValidateVehicle {
    
    public VehicleResultData doOperation(ValidateVehicleRequest req){
        
        final ValidateVehicleResponse response = new ValidateVehicleResponse();
        
        VehicleResultData result = null;
        boolean success  = req.send(response);
        if( success ){
            result = new VehicleResultData( 
                    true, 
                    response.getResponseStatus(),
                    "",
                    response.getOBCType(),
                    response.getSerialNum(),
                    response.getTGTNum(),
                    req.getVehicleId() );
        }else{
            // A failed send yields a false flag, status 1 and empty strings, including an empty
            // vehicle id.
            result = new VehicleResultData( 
                    false, 
                    1,
                    "",
                    "",
                    "",
                    "",
                    "" );
        }
        
        return result;
    }
}
