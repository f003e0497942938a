/*
 * Asks the server for vehicle groups as record type 111, version 4, with an optional vehicle name
 * as the body. send() only proceeds for a non-null FleetResponse. In demo mode it fills that
 * response with two fixed groups and STATUS_OK and skips the network. Nothing is read back into
 * the request, because readBodyContent is empty.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.inspect.VehicleGroup;
import com.pelrarel.ignition.http.response.FleetResponse;
import com.pelrarel.ignition.http.response.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the fleet request object.
 */
public class FleetRequest extends HttpRequest
{
    // API Version Number and Record Type
    private static final int RECORD_TYPE = 111;
    public static final int API_VERSION = 4;

    public FleetRequest(String companyId, String phoneNumber, String driverId, String requestId, long senderId, String vehicleName)
    {
        super(companyId, phoneNumber, driverId, requestId, senderId, RECORD_TYPE, API_VERSION);
        // The name may be null, and that makes the body null.
        this.mVehicleName = vehicleName;
    }

    /**
     * Fills the response with fake fleet data in demo mode, otherwise sends the request
     */
    @Override
    public boolean send(HttpResponse response)
    {
        // If the response is not a FleetResponse then we don't parse it
        if (response != null && response instanceof FleetResponse)
        {
            if (IgnitionGlobals.isDemo())
            {
                List<String> vehicleInfoList1 = new ArrayList<String>();
                // Each demo entry is one slash-separated string. The first group holds three
                // vehicles and the second group holds one.
                vehicleInfoList1.add("00.15.83.4A.DA.15/Simulator_A/version 2/1111/1");
                vehicleInfoList1.add("00.15.83.43.BD.FE/Simulator_E/version 2/2222/1");
                vehicleInfoList1.add("00.A0.96.2A.32.18/RT2/version 2/3333/0");
                VehicleGroup vehicleGroup1 = new VehicleGroup();
                vehicleGroup1.setOrganizationName("AUG");
                vehicleGroup1.setVehicleInfoList(vehicleInfoList1);
                
                List<String> vehicleInfoList2 = new ArrayList<String>();
                vehicleInfoList2.add("00.A0.96.33.1C.A8/vehicle_02/version 1/4444/1");
                VehicleGroup vehicleGroup2 = new VehicleGroup();
                vehicleGroup2.setOrganizationName("demo_org");
                vehicleGroup2.setVehicleInfoList(vehicleInfoList2);                
                
                // The status is set to OK before the groups are added, so the demo response always
                // counts as successful.
                response.setResponseStatus(HttpResponse.STATUS_OK);
                
                ((FleetResponse)response).addVehicleGroups(new VehicleGroup[] { vehicleGroup1, vehicleGroup2 });
                
                return true;
            }

            // send the request via the network
            return super.send(response);
        }
        // A null response, or one that is not a FleetResponse, returns false and sends nothing.
        return false;
    }
    
    
    @Override
    protected byte[] bodyToBytes()
    {
        if (this.mVehicleName == null)
        {
        	// A null name gives a null body, not an encoded empty string.
        	return null;
        }
        
        StreamByteBuffer buffer = new StreamByteBuffer();
        buffer.appendStrings(this.mVehicleName);
        return buffer.toByteArray();
    }


    @Override
    protected String bodyToString()
    {
        return null;
    }


    /**
     * The method is empty, so mVehicleName keeps only the value passed to the constructor.
     */
    @Override
    protected void readBodyContent(ITransactionStream transactionStream)
    {
    }

    /**
     * The name of the vehicle.
     */
    private final String mVehicleName;
}
