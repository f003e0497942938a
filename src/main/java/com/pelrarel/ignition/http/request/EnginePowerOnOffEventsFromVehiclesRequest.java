package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.ArrayList;
import java.util.List;

/** This class represents the fields of EnginePowerOnOffEventsFromVehicles Request. */
public class EnginePowerOnOffEventsFromVehiclesRequest extends HttpRequest implements IRequest
{
    private static final String LOG_TAG = EnginePowerOnOffEventsFromVehiclesRequest.class.getSimpleName();

    // API Version Number and Record Type
    public static final int RECORD_TYPE = 217;
    public static final int API_VERSION = 1;
    
    /**
     * Construct an EnginePowerOnOffEventsFromVehiclesRequest from its serialized bytes.
     * 
     * @param bodyContent The serialized request bytes.
     * 
     * @see HttpRequest.
     */
    public EnginePowerOnOffEventsFromVehiclesRequest(byte[] bodyContent)
    {
        // Rebuilds the request from bytes through the base class, which is expected to call
        // readBodyContent.
        super(bodyContent);
    }
    
    /**
     * Construct an EnginePowerOnOffEventsFromVehiclesRequest to be sent to the server.
     * 
     * @param companyId Unique ID of the company making the request.
     * @param phoneNumber Phone number of the phone making the request.
     * @param driverId Driver ID of the driver making the request.
     * @param requestId ID of the request.
     * @param senderId ID of the sender making the request.
     * @param numDays The number of days to request data for.
     * @param currentVehicleId The SID of the currently connected vehicle.
     * @param vehicleIds List of vehicle IDs to get events for.
     * 
     * @see HttpRequest.
     */
    public EnginePowerOnOffEventsFromVehiclesRequest(String companyId, String phoneNumber, String driverId, String requestId, long senderId,
                                                     int numDays, String currentVehicleId, List<String> vehicleIds)
    {
        super(companyId, phoneNumber, driverId, requestId, senderId, RECORD_TYPE, API_VERSION);
        
        this.mNumDays = numDays;
        this.mCurrentVehicleId = currentVehicleId;
        // The list is kept by reference; readBodyContent appends to it rather than replacing it.
        this.mVehicleIds = vehicleIds;
    }
    
    /**
     * The number of days to request data for.
     */
    @IgnitionSerializeIndexAnnotation(index=0, type=IgnitionSerializeType.Int, actualType=Integer.class)
    private int mNumDays;
    
    /**
     * The ID of the currently connected vehicle.
     */
    @IgnitionSerializeIndexAnnotation(index=1, type=IgnitionSerializeType.String, actualType=String.class)
    private String mCurrentVehicleId;
    
    /**
     * The IDs of the vehicles to get events for.
     */
    @IgnitionSerializeIndexAnnotation(index=2, type=IgnitionSerializeType.String, actualType=String.class)
    private List<String> mVehicleIds;    
	
	@Override
	public byte[] bodyToBytes()
	{
		ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
		// Fields are written by their index annotations: days, current vehicle ID, then the
		// vehicle ID list.
		stream.appendClass(this);
		return stream.toByteArray();
	}
	
	@Override
	public String bodyToString()
	{
		// No separators between fields, so values run together, e.g.
		// "mNumDays=7mCurrentVehicleId=...".
		return "mNumDays=" + mNumDays +
		       "mCurrentVehicleId=" + mCurrentVehicleId +
		       "mVehicleIds=" + mVehicleIds;
	}
	
	@Override
	public void readBodyContent(ITransactionStream stream)
	{
	    // Reading must follow annotation index order, the same order appendClass writes.
	    mNumDays = stream.readInt();
	    mCurrentVehicleId =stream.readString();
	    // Created only when absent; when a list already exists, the read IDs are appended to
	    // whatever it holds.
	    if(mVehicleIds == null)
	    {
	        mVehicleIds = new ArrayList<String>();
	    }
	    
	    String[] vehicleList = stream.readArray(IgnitionSerializeType.String, String.class);
	    // A null array leaves the list empty but non-null.
	    if(vehicleList != null)
	    {
	        for(String id : vehicleList)
	        {
	            mVehicleIds.add(id);
	        }
	    }
	}

}
