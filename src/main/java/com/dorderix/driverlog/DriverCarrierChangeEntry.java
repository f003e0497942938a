package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;
import com.pelrarel.ignition.lib.Params;

import java.util.UUID;

/**
 * The CarrierChange Driver Log ELD Event is generated when the driver sets or changes the carrier of operation
 *
 */
public class DriverCarrierChangeEntry extends DriverLogEntry 
                                         implements IDriverCarrierChangeEntry,
                                                    IDisplayInfo
{
	
    /**
     * Constructor - Initializes the driver log type.
     */
    public DriverCarrierChangeEntry()
    {
        setEventType(108);
    }
    
    /**
     * Constructor - Simple constructor
     * @param carrierIdentity carrier's identity
     */
    public DriverCarrierChangeEntry(UUID carrierIdentity)
    {
    	mCarrierId = carrierIdentity;
        setEventType(108);
    }


    /**
     * Initializes this object before using any serialization transactions.
     *
     * @param timestamp The timestamp to be used if a timestamp field could not be found in this
     *                  object's serializable data.
     * @param driverId The driver ID this driver log is associated with.
     */
    public DriverCarrierChangeEntry( final DTDateTime timestamp, final String driverId )
    {
        super(timestamp, driverId);

        setEventType(108);
        // A fresh random id stands in until fromString, the stream or a setter supplies the real
        // carrier.
        mCarrierId = UUID.randomUUID(); // Initialize with a random UUID. 
    }
    
    
    /**
     * Creates an initialized object from a pre-existing string of data.
     *
     * @param defaultTimestamp
     *            The timestamp to be used if a timestamp field could not be found in this object's
     *            string data.
     * @param stream
     *            String data to be used as a transaction to initialize this object.
     * @param reserved
     *            Reserved.
     */
    public DriverCarrierChangeEntry(DTDateTime defaultTimestamp, String stream, byte reserved)
    {
    	// Builds with a random id first; fromString in the base class handles the shared fields.
    	this(defaultTimestamp, "");

        fromString(stream);
    }

    /**
     * @param timestamp
     * @param driverId
     * @param carrierId
     */
    public DriverCarrierChangeEntry(DTDateTime timestamp, String driverId, UUID carrierId)
    {
        this(timestamp, driverId);
        setEventType(108);
        // Replaces the random id assigned by the delegated constructor.
        mCarrierId = carrierId;
    }


	/**
     * Writes this object's data into a byte array.
     *
     * @return The serialized body data.
     */
    @Override
    public byte[] bodyToBytes()
    {
    	ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class , true);
    	
    	// The local and host readers both expect a single UUID here.
    	stream.appendUuid(mCarrierId);
    	
        return stream.toByteArray();
    }

    /**
     * Reads enough additional data from the stream (that was written to in the bodyToBytes call)
     * into this object for a full object instantiation. 
     *
     * @param aStream
     *            The Transaction Stream to read data from.
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream aStream)
    {
        mCarrierId = aStream.readUuid();
    }
    
    
    @Override
    public void bodyFromHostBytes(ITransactionStream aStream)
    {
        mCarrierId = aStream.readUuid();
    }
    
    /**
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        Params params = new Params();
        
        // A null carrier id is written as a string via notNullStr instead of throwing.
        params.add(DriverCarrierChangeEntry.CARRIER_IDENTITY, StringUtils.notNullStr(getCarrierIdentity() == null ? null : getCarrierIdentity().toString()));

        return super.toString() + ";" + params;
    }
    
    /**
     * @see IDriverCarrierChangeEntry#setCarrierIdentity
     */
	@Override
	public void setCarrierIdentity(UUID carrierIdentity) 
	{
		mCarrierId = carrierIdentity;
	}



	@Override
	public UUID getCarrierIdentity() 
	{
		return mCarrierId;
	}


    @Override
    public String getTitleLabel()
    {
        String carrierName = "";
        // With no id there is nothing to look up, and the title shows an empty name.
        if (mCarrierId != null)
        {
            carrierName = CarrierDatabaseHelper.getInstance().getCarrierName(mCarrierId.toString());
        }

        if (StringUtils.isEmpty(carrierName))
        {
            // A missing name is only logged; the title is still built with an empty name.
            Logger.get().w(DriverCarrierChangeEntry.class.getSimpleName(), "Unable to retrieve carrier name by Id: " + mCarrierId);
        }

        return String.format("%s [ %s ]", IgnitionApp.getContext().getString(R.string.eld_event_title_carrier_change),
                                                                              carrierName);
    }

    @Override
    public String getBodyLabel()
    {
        return "";
    }

    private static final String 	CARRIER_IDENTITY = "carrierId";
	
    private UUID                  	mCarrierId;
}
