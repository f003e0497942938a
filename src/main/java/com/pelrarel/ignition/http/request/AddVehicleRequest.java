/*
 * Builds the add-vehicle request. The constructor stores the vehicle details in ten annotated
 * fields, prefixing the VIN with a dash, and bodyToBytes and readBodyContent move those fields
 * through an ITransactionStream by their annotations. Getters and setters expose the vehicle id
 * and organization identity, and a getter exposes mTGT. In demo mode send hands the response a
 * locally built body and reports success; otherwise HttpRequest performs the send.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.response.HttpResponse;

/**
 * Contains a request to add a vehicle.
 */
public class AddVehicleRequest extends HttpRequest
{

    /**
     * Handed to the HttpRequest constructor for every instance.
     */
    public static final int RECORD_TYPE = 0x80;
    public static final int API_VERSION = 0x2;

    /**
     * Indices 1 to 10 follow field order. appendClass and readClass take each field's index and
     * wire type from these annotations, so a change here affects both directions.
     */
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mVehicleId;
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private String mOrgIdentity;
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.String, actualType = String.class)
    private String mOBCType;
    @IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.String, actualType = String.class)
    private String mTGT;
    @IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.String, actualType = String.class)
    private String mVIN;
    @IgnitionSerializeIndexAnnotation(index = 6, type = IgnitionSerializeType.String, actualType = String.class)
    private String mPIN;
    @IgnitionSerializeIndexAnnotation(index = 7, type = IgnitionSerializeType.String, actualType = String.class)
    private String mOdometer;
    @IgnitionSerializeIndexAnnotation(index = 8, type = IgnitionSerializeType.String, actualType = String.class)
    private String mLicensePlate;
    @IgnitionSerializeIndexAnnotation(index = 9, type = IgnitionSerializeType.String, actualType = String.class)
    private String mVehicleTypeId;   
    /**
     * Boxed from the primitive constructor argument, so the constructor never leaves it null.
     */
    @IgnitionSerializeIndexAnnotation(index = 10, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
    private Boolean mIsEldVehicle;

    /**
     * Constructor
     */
    public AddVehicleRequest(String a_vehicleId, String a_orgIdentity, String a_OBCType, String a_tgt, String a_VIN,
            String a_pin, String a_odometer, String a_licensePlate, String a_VehicleTypeId, String a_serverUrl, String a_accessCode,
            String a_appVersion, String a_userId, long a_deviceId, boolean a_isEldVehicle)
    {
        super(a_serverUrl,a_accessCode,a_appVersion,a_userId,a_deviceId,RECORD_TYPE, API_VERSION);
        mVehicleId = a_vehicleId;
        mOrgIdentity = a_orgIdentity;
        mOBCType = a_OBCType;
        mTGT = a_tgt;
        // A char plus a String is string concatenation. A VIN of ABC123 is stored as -ABC123, and
        // a null argument becomes -null.
        mVIN = '-' + a_VIN;
        mPIN = a_pin;
        mOdometer = a_odometer;
        mLicensePlate = a_licensePlate;
        mVehicleTypeId = a_VehicleTypeId;
        mIsEldVehicle = a_isEldVehicle;
    }

    /**
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
     */
    @Override
    public byte[] bodyToBytes()
    {
        // Resolves a stream per call and writes the annotated fields, including the VIN with its
        // dash prefix as stored.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(this);
        return stream.toByteArray();
    }


    /**
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
     */
    @Override
    public String bodyToString()
    {
        return "mVehicleId=" + mVehicleId + "|mOrgIdentity=" + mOrgIdentity + "|mOBCType=" + mOBCType + "|mTGT=" + mTGT + 
               "|mVIN=" + mVIN + "|mPIN=" + mPIN + "|mOdometer=" + mOdometer + "|mLicensePlate=" + mLicensePlate + 
               "|mVehicleTypeId=" + mVehicleTypeId + "|mIsEldVehicle=" + mIsEldVehicle;
    }

    /**
     * GETTER: mOrgIdentity
     *
     * @return mOrgIdentity
     */
    public String getOrgIdentity()
    {
        return mOrgIdentity;
    }

    /**
     * GETTER: mVehicleId
     *
     * @return mVehicleId
     */
    public String getVehicleId()
    {
        return mVehicleId;
    }

    /**
     * SETTER: mOrgIdentity
     *
     * @param a_orgIdentity
     */
    public void setOrgIdentity(String a_orgIdentity)
    {
        // The setters change what a later bodyToBytes call writes, since appendClass reads the
        // fields at call time.
        mOrgIdentity = a_orgIdentity;
    }

    /**
     * SETTER: mVehicleId
     *
     * @param a_vehicleId
     */
    public void setVehicleId(String a_vehicleId)
    {
        mVehicleId = a_vehicleId;
    }

    /**
     * GETTER: mTGT
     *
     * @return mTGT
     */
    public String getTGT()
    {
        return mTGT;
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
     */
    @Override
    public void readBodyContent(ITransactionStream a_stream)
    {
        // Reads the annotated fields back. mVIN keeps whatever the stream holds, with no dash
        // added or removed.
        a_stream.readClass(this);
    }
    
    /**
     * In demo mode, fills the response with a successful empty result
     * instead of contacting the server.
     * 
     * @param a_response HTTP response which receive data from server
     * @see HttpRequest#send(HttpResponse)
     */
    @Override
    public boolean send(HttpResponse a_response)
    {
		// In demo mode nothing is sent. A stream holding a short 0 followed by an empty string is
		// passed to a_response.fromBytes as the reply body, and true is returned.
		if (IgnitionGlobals.isDemo()) {
			ITransactionStream stream = Container.getInstance().resolve(
					ITransactionStream.class, true);
			stream.appendShort((short) 0);
			stream.appendString("");
			a_response.fromBytes(stream.toByteArray());
			return true;
		}
        
        // Outside demo mode the base class performs the send and its result is returned.
        return super.send(a_response);
	}
}
