/*
 * Represents a driver log event of type 42 that carries a shipping type, a shipping info or
 * manifest text and a commodity text, and moves them between object, text and byte forms. Entries
 * are built from values, copied, parsed from a keyed description through fromString, or parsed
 * from a comma-separated line through fromStringV2. Byte bodies come in two layouts: a host layout
 * with the type and two strings, and a local layout that adds the state code and, from record
 * version 2, seven edit fields; bodyToBytes writes the local layout. The shipping type picks the
 * display title and forms the sub-identify key.
 */
package com.dorderix.driverlog;

import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.edit.IShipperInfoDriverLogEntryEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.Params;

public class ShipperInfoDriverLogEntry extends DriverLogEntry implements IShipperInfoDriverLogEntry,
        IShipperInfoDriverLogEntryEdit, IDisplayInfo {
    /**
     * Shipping info or manifest text, kept under key "ship" in text form and passed first to every
     * non-empty title.
     */
    private String mShippingInfoOrManifest;
    private String mCommodity;
    /**
     * Kept as a byte; it selects the title format and becomes the sub-identify key.
     */
    private byte mShippingType;
    
    /**
     * Record version given to new entries, and the lowest record version whose local byte body
     * holds the edit fields.
     */
    private static final int EVENT_VERSION = 2;
    
    public ShipperInfoDriverLogEntry() {
	    this.setEventType(42);
        this.setRecordVersion(ShipperInfoDriverLogEntry.EVENT_VERSION);
    }
    
    public ShipperInfoDriverLogEntry(DTDateTime eventTime, String driverId) {
        super(eventTime, driverId);
        
        this.setEventType(42);
        this.setRecordVersion(ShipperInfoDriverLogEntry.EVENT_VERSION);
    }
    
    /**
     * The parent copies base state, then the three body fields are copied; clone relies on this.
     */
    public ShipperInfoDriverLogEntry(ShipperInfoDriverLogEntry original) {
        super(original);
        
        mShippingType			= original.mShippingType;
        mShippingInfoOrManifest = original.mShippingInfoOrManifest;
        mCommodity 				= original.mCommodity;
    }

    /**
     * Driver id starts empty; fromString then fills base and body fields from the description.
     */
    public ShipperInfoDriverLogEntry(DTDateTime eventTime, String eventDesc, byte recordVersion) {
		this(eventTime, "");
        fromString(eventDesc);
    }

    public ShipperInfoDriverLogEntry(DTDateTime eventTime, String driverId, int shippingType, 
            String shippingInfoOrManifest, String commodity) {
        this(eventTime, driverId);
        setShippingType(shippingType);
        setShippingInfoOrManifest(shippingInfoOrManifest);
        setCommodity(commodity);
    }
    
    /**
     * The first field is a time offset and the second and third are manifest and commodity, and at
     * least four fields are needed. For "300,ABC,Steel," with eventTime at 1000, the split gives
     * four parts and the entry gets time 1300, type 1, and the manifest and commodity from ABC and
     * Steel after escapeField.
     */
    public static ShipperInfoDriverLogEntry fromStringV2(String strShipperInfo, DTDateTime eventTime, String driverId) {
        // Returns null when strShipperInfo is empty; a null eventTime is handled below.
        if (TextUtils.isEmpty(strShipperInfo)) {
            return null;
        }
        
        // Limit -1 keeps trailing empty fields, so a line ending in a comma still counts toward
        // the four-field minimum.
        String[] shipperParams = strShipperInfo.split(",", -1);
        if (shipperParams.length < 4) {
            return null;
        }
        
        try {
            // A non-numeric offset falls to the catch below; a negative one returns null.
            long timeSpan = Long.parseLong(shipperParams[0]);
            if (timeSpan < 0) {
                return null;
            }
            
            // With no eventTime the offset is counted from zero.
            long baseTime = (eventTime != null) ? eventTime.getTime() : 0;
            eventTime = new DTDateTime(baseTime + timeSpan);

            // Lines parsed here always get shipping type 1.
            return new ShipperInfoDriverLogEntry(eventTime, driverId, 1, 
                    StringUtils.escapeField(shipperParams[1]), 
                    StringUtils.escapeField(shipperParams[2]));
            
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parent fields are read first; a missing ship or comm key leaves an empty string, and a
     * missing StCo gives state code 0.
     */
    @Override
    public void fromString(String eventDesc) {
        super.fromString(eventDesc);
        
        mShippingInfoOrManifest	= StringUtils.getParseValue(eventDesc, "ship", "");
        mCommodity	= StringUtils.getParseValue(eventDesc, "comm", "");
        setStateCode(StringUtils.getParseValue(eventDesc, "StCo", 0));
    }
    
    /**
     * Writes the parent text, a semicolon, then ship, comm and StCo, and last the edit comment as
     * a Comment parameter; these keys must stay in step with fromString.
     */
    @Override
    public String toString() {
        Params eventDescParams = new Params();
        eventDescParams.add("ship", mShippingInfoOrManifest);
        eventDescParams.add("comm", mCommodity);
        eventDescParams.add("StCo", getStateCode());
        
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(";");
        builder.append(eventDescParams.toString());
        StringUtils.appendParameter(builder, "Comment", this.getLogEditComment());

        return builder.toString();
    }

    @Override
    public String getShippingInfoOrManifest() {
        return mShippingInfoOrManifest;
    }

    @Override
    public void setShippingInfoOrManifest(String shippingInfoOrManifest) {
        mShippingInfoOrManifest = shippingInfoOrManifest;
    }

    @Override
    public String getCommodity() {
        return mCommodity;
    }

    @Override
    public void setCommodity(String commodity) {
        mCommodity = commodity;
    }

    @Override
    public int getShippingType() {
        return mShippingType;
    }

    /**
     * Narrows to a byte, so values outside -128 to 127 wrap, e.g. 258 becomes 2.
     */
    @Override
    public void setShippingType(int shippingType) {
        mShippingType = (byte)shippingType;
    }

	@Override
	public IDriverLogEntry clone() {
	    return new ShipperInfoDriverLogEntry(this);
	}

	/**
	 * Host layout: type byte, then manifest and commodity strings, with no state code and no edit
	 * fields.
	 */
	@Override
    public void bodyFromHostBytes(ITransactionStream stream){
	    mShippingType = stream.readByte();
        mShippingInfoOrManifest	= stream.readString();
        mCommodity	= stream.readString();
    }

    /**
     * Must read fields in the same order bodyToBytes writes them; one out of order shifts every
     * later value.
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream) {
        mShippingType = stream.readByte();
        mShippingInfoOrManifest	= stream.readString();
        mCommodity	= stream.readString();
        setStateCode(stream.readInt());
        
        // Edit fields are only present from record version 2 on
        if (this.getRecordVersion() >= ShipperInfoDriverLogEntry.EVENT_VERSION) {
            // Action byte, record UUID, edited time, editor sid as a long, status as a short,
            // reject reason and comment, in the order bodyToBytes writes them.
            this.setEditAction(DriverLogEntryEdit.getEditAction(stream.readByte()));
            this.getDriverLogEntryEdit().setRecordUuid(stream.readUuid());
            this.setEditedTime(stream.readDateTime());
            this.setEditedBySid(stream.readLong());
            this.getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(stream.readShort()));
            this.setRejectReason(stream.readString());
            this.setLogEditComment(stream.readString());
        }
    }
    
	@Override
	public byte[] bodyToBytes(){
		 ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
		 
		 stream.appendByte(mShippingType);
		 stream.appendString(mShippingInfoOrManifest);
		 stream.appendString(mCommodity);
		 stream.appendInt(getStateCode());
		 
		 // Same version gate as bodyFromLocalBytes, so entries below version 2 round-trip without
		 // edit fields.
		 if (this.getRecordVersion() >= ShipperInfoDriverLogEntry.EVENT_VERSION) {
		     stream.appendByte(this.getEditAction());
		     stream.appendUuid(this.getRecordUuid());
		     stream.appendDateTime(this.getEditedTime());
		     stream.appendLong(this.getEditedBySid());
		     stream.appendShort(this.getRecordStatus());
		     stream.appendString(this.getRejectReason());
		     stream.appendString(this.getLogEditComment());
		 }
		 
		 return stream.toByteArray();
	}

	/**
	 * Shipping type as decimal text, e.g. type 3 gives "3".
	 */
	@Override
	protected String getSubIdentifyKey() {
		return String.valueOf(mShippingType);
	}

	/**
	 * Types 1 and 2 share the manifest format and pass only the manifest; 3 and 4 pass manifest
	 * and commodity to their own formats; any other type gives an empty title.
	 */
	@Override
	public String getTitleLabel() {
	    switch (mShippingType) {
            case 1:
                return IgnitionApp.getContext().getString(R.string.event_remark_type_shipping_manifest, mShippingInfoOrManifest);

            case 2:
                return IgnitionApp.getContext().getString(R.string.event_remark_type_shipping_manifest, mShippingInfoOrManifest);
                
            case 3:
                return IgnitionApp.getContext().getString(R.string.event_remark_type_shipping_shipper_commodity, mShippingInfoOrManifest, mCommodity);
                
            case 4:
                return IgnitionApp.getContext().getString(R.string.event_remark_type_shipping_load_id_bill_of_lading, mShippingInfoOrManifest, mCommodity);
                
            default:
                return "";
        }
    }

    /**
     * This event shows no body text.
     */
    @Override
    public String getBodyLabel() {
        return "";
    }
    
}
