/*
 * Holds an ELD engine power-up or power-down event (event type 65) whose event code is one of 1 to
 * 4: 1 and 2 are power up, 3 and 4 are power down, and 2 and 4 mark reduced location precision.
 * Time, sequence, odometer, engine hours, vehicle, code, origin and accuracy live in an
 * EldAttributes object. Trailer names, shipping document, comment and distance since the last
 * valid coordinate are plain fields. bodyToBytes and bodyFromLocalBytes write and read thirteen
 * values in the same order, while host bytes are ignored. The other methods adapt these values to
 * the export, inspector display and record-sequence interfaces.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldEnginePowerUpDownData;
import com.pelrarel.ignition.IgnitionApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is an ELD specific driver log entry for engine on/off events,
 * which includes the event data for an electronic log
 */
public class EngineOnOffDriverLogEntry extends DriverLogEntry implements IEngineOnOffDataLogEntry,
        IEldEnginePowerUpDownData, IInspectorDisplayInfo, IRecordSequenceEdit
{
    /**
     * Only the constructors assign this, and getEldAttributes returns the same object, so changes
     * made through it, such as in reduceLocationPrecision, alter what bodyToBytes writes.
     */
    private EldAttributes mEldAttributes;
    private String        mTrailerNames;
    private short         mDistanceSinceLastValidCoordinate;
    private String        mShippingDocument;
    private String        mComment;

    /**
     * Default Constructor
     */
    public EngineOnOffDriverLogEntry()
    {
        super();
        setEventType(65);

        mEldAttributes = new EldAttributes();
        mEldAttributes.setValidEventCodeList(new int[] {1, 2, 3, 4});
        
        // Text fields start empty and the distance starts at zero until bodyFromLocalBytes fills
        // them from a stored stream.
        mTrailerNames = "";
        mDistanceSinceLastValidCoordinate = 0;
        mShippingDocument = "";
        mComment = "";
    }
    
    /**
     * Constructor for a new engine on/off event
     * 
     * @param eventDate the event date
     * @param driverId the driver ID
     * @param eventCode the event code
     * @param shippingDocumentNumbers the shipping document numbers
     * @param recordOrigin the record origin
     * @param eldVehicleId the eld vehicle ID
     * @param serialNumber the serial number of the event
     * @param trailerNames the trailer names
     * @param distanceSinceLastValidCoordinate the distance since the last valid coordinate
     */
    public EngineOnOffDriverLogEntry(DTDateTime eventDate,
                                     String driverId,
                                     int eventCode,
                                     String shippingDocumentNumbers,
                                     short recordOrigin,
                                     String eldVehicleId,
                                     final long serialNumber,
                                     String trailerNames,
                                     short distanceSinceLastValidCoordinate)
    {
        super(eventDate, driverId);
        setEventType(65);
        
        mEldAttributes = new EldAttributes();
        mEldAttributes.setValidEventCodeList(new int[] {1, 2, 3, 4});
        
        mEldAttributes.setLocalTime(DTUtils.toLocal(eventDate));
        mEldAttributes.setVehicleId(eldVehicleId);
        mEldAttributes.setEventCode(eventCode);
        // The short record origin is stored as given, whereas bodyFromLocalBytes first passes the
        // stored value through EldAttributes.getRecordOrigin.
        mEldAttributes.setRecordOrigin(recordOrigin);
        mEldAttributes.setLocalTime(DTUtils.toLocal(eventDate));
        
        mTrailerNames = trailerNames;
        mShippingDocument = shippingDocumentNumbers;
        // The constructor takes no comment, so a new event always starts with an empty one until
        // setComment is called.
        mComment = "";
        mDistanceSinceLastValidCoordinate = distanceSinceLastValidCoordinate;
        setSerialNumber(serialNumber);
    }
    
    @Override
    public byte[] bodyToBytes()
    {
        // The stored order is local time, sequence, location, odometer, vehicle ID, trailer names,
        // event code, origin, comment, shipping document, engine hours, distance and accuracy, and
        // bodyFromLocalBytes must read them in exactly this order and width.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendDateTime(mEldAttributes.getLocalTime());   // LocalEventDateTime
        stream.appendShort(mEldAttributes.getRecordSequence());
        stream.appendString(getLocation());
        stream.appendDouble(mEldAttributes.getOdometerMiles());// OdometerInMiles
        stream.appendString(mEldAttributes.getVehicleId());
        stream.appendString(mTrailerNames);
        stream.appendShort(mEldAttributes.getEventCode());
        stream.appendShort(mEldAttributes.getRecordOrigin());
        stream.appendString(getComment());	// AnnotationCode.considered as addition information, like comment
        stream.appendString(getShippingDocument()); // Shipping document
        stream.appendDouble(mEldAttributes.getEngineHours()); // EngineHours
        stream.appendShort(getDistanceSinceLastValidCoordinates());
        stream.appendByte(mEldAttributes.getVehicleInfoAccuracy());

        return stream.toByteArray();
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // hosted event body is not read for this entry
    }
    
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mEldAttributes.setLocalTime(stream.readDateTime());
        mEldAttributes.setRecordSequence(stream.readShort());
        setLocation(stream.readString());
        mEldAttributes.setOdometerMiles(stream.readDouble());
        mEldAttributes.setVehicleId(stream.readString());
        
        setTrailerNames(stream.readString());
        
        mEldAttributes.setEventCode(stream.readShort());
        // The raw short is mapped through EldAttributes.getRecordOrigin before it is stored, while
        // bodyToBytes writes the stored origin back as a short.
        mEldAttributes.setRecordOrigin(EldAttributes.getRecordOrigin(stream.readShort()));
        setComment(stream.readString());
        setShippingDocument(stream.readString());
        mEldAttributes.setEngineHours(stream.readDouble());
        setDistanceSinceLastValidCoordinate(stream.readShort());
        mEldAttributes.setVehicleInfoAccuracy(stream.readByte());

    }
    
    @Override
    public String getTitleLabel()
    {
        // event codes 1 and 2 are power up events
        if(getEventCode() == 1 || getEventCode() == 2)
        {       
            return IgnitionApp.getContext().getString(R.string.event_remark_type_engine_power_up);
        }
        else
        {
            return IgnitionApp.getContext().getString(R.string.event_remark_type_engine_power_down);
        }
    }

    @Override
    public String getBodyLabel()
    {
        return getLocation();
    }

    @Override
    public String getInspectionLabel()
    {
        // event codes 1 and 2 are power up events
        if(getEventCode() == 1 || getEventCode() == 2)
        {       
            // Inspector labels use different string resources from the title labels but the same
            // split: codes 1 and 2 give the power-on text, and anything else gives power-off.
            return IgnitionApp.getContext().getString(R.string.eld_event_title_engine_power_on);
        }
        else
        {
            return IgnitionApp.getContext().getString(R.string.eld_event_title_engine_power_off);
        }
        
    }
    
    public int getRecordOrigin()
    {
        return mEldAttributes.getRecordOrigin();
    }
    
    @Override
    public DTDateTime getLocalTime()
    {
        return mEldAttributes.getLocalTime();
    }

    @Override
    public int getEventCode()
    {
        return mEldAttributes.getEventCode();
    }

    @Override
    public int getSequenceId()
    {
        return mEldAttributes.getRecordSequence();
    }

    @Override
    public float getOdometer()
    {
        // Odometer and engine hours are stored as doubles and narrowed to float here, so large
        // values lose precision.
        return (float) mEldAttributes.getOdometerMiles();
    }

    @Override
    public float getEngineHours()
    {
        return (float) mEldAttributes.getEngineHours();
    }

    @Override
    public String getEldVehicleId()
    {
        return mEldAttributes.getVehicleId();
    }

    @Override
    public DTDateTime getTimeStamp()
    {
        return getTimestamp();
    }

    @Override
    public float getLatitude()
    {
        return getLat();
    }

    @Override
    public float getLongitude()
    {
        return getLon();
    }

    @Override
    public List<String> getShippingDocumentNumbers()
    {
        // Always returns a new one-element list that wraps the single stored document string, even
        // when that string is empty or null. The string is not split into several numbers.
        List<String> items = new ArrayList<>();
        items.add(getShippingDocument());
        return items;
    }

    @Override
    public byte getVehicleInfoAccuracy()
    {
        return mEldAttributes.getVehicleInfoAccuracy();
    }

    @Override
    public short getDistanceSinceLastValidCoordinates()
    {
        return mDistanceSinceLastValidCoordinate;
    }

	public void setDistanceSinceLastValidCoordinate(short distanceSinceLastValidCoordinate)
	{
		mDistanceSinceLastValidCoordinate = distanceSinceLastValidCoordinate;
	}
    
    public String getShippingDocument()
    {
        return mShippingDocument;
    }

    public void setShippingDocument(String shippingDocument)
    {
        mShippingDocument = shippingDocument;
    }

    public String getComment()
    {
        return mComment;
    }

    public void setComment(String comment)
    {
        mComment = comment;
    }

    public void setTrailerNames(String trailerNames)
	{
		mTrailerNames = trailerNames;
	}
    
    @Override
    public EldAttributes getEldAttributes()
    {
        return mEldAttributes;
    }

    @Override
    public String getEventCodeString(int eventCode)
    {
        // Names any code passed in, not only this entry's own code. Codes outside 1 to 4 get a
        // generic text: for example, 7 gives "Unknown, eventCode=7", formatted with Locale.US so
        // the digits don't change with the device locale.
        switch(eventCode)
        {
            case 1:	return "Power Up Normal Location";
            case 2:	return "Power Up Reduced Location";
            case 3:	return "Power Down Normal Location";
            case 4:	return "Power Down Reduced Location";
            default:	return String.format(Locale.US, "Unknown, eventCode=%1$d", eventCode);
        }
    }

    @Override
    public String getTrailerNames()
	{
		return mTrailerNames;
	}

	@Override
    public void nextRecordSequence()
    {
        mEldAttributes.nextRecordSequence();
    }

    @Override
    public void setRecordSequence(long seq)
    {
        // Wraps a long sequence into the 16-bit record sequence. For example, 70000 % 65536 is
        // 4464, which is kept as is. 40000 stays 40000 after the modulo, but the short cast turns
        // it into -25536. A negative seq such as -1 keeps its sign under Java's %, so it gives -1.
        short seqId = (short) (seq % MAX_UNSIGNED_SHORT_VALUE);
        mEldAttributes.setRecordSequence(seqId);
    }

    @Override
    public boolean isEngineOn()
    {
    	// Power-up codes 1 and 2 mean the engine is on, and 3, 4 and any unknown code count as
    	// off.
    	final int eventCode = getEventCode();
    	
    	return (eventCode == 1 || eventCode == 2);
    }

    /**
     * Alters the event code of an existing entry to have reduced precision locations.
     */
    public void reduceLocationPrecision()
    {
        // Maps each normal-location code to its reduced form (3 to 4, 1 to 2). Codes that are
        // already 2 or 4, and unknown codes, are left unchanged, so a second call has no further
        // effect.
        if(getEventCode() == 3)
        {
            getEldAttributes().setEventCode(4);
        }
        else if(getEventCode() == 1)
        {
            getEldAttributes().setEventCode(2);
        }        
    }
    
    /**
     * 65536 is one more than the largest unsigned 16-bit value, and setRecordSequence uses it as
     * the modulus to fit a long into a short.
     */
    private final static int MAX_UNSIGNED_SHORT_VALUE = 65536;
}
