/*
 * Models one shipping-info manual field (manifest number, route number, shipper/commodity or load
 * info) as a serializable record. It holds an operation code, client id, server id, time, location
 * and OBC serial, and the annotated fields are serialized at their indexes. New entries come from
 * the build factories, which run the main constructor to stamp time, location, OBC serial and a
 * fresh UUID, then set mType. toString uses that type to choose the display text, and a
 * process-wide counter, reseeded by updateClientId, supplies client ids.
 */
package com.pelrarel.ignition.application.hos;

import com.dorderix.driverlog.contract.assist.IShipping;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.UUID;

/**
 * Represents a Shipping Info Manual Field entered by the driver.
 */

public class Shipping implements Cloneable, IShipping
{
    /**
     * Option None
     */
    private static final byte OPT_NONE = 0x0;

    /**
     * Option Add manual field data
     */
    private static final byte OPT_ADD = 0x01;

    /**
     * Option Edit manual field data
     */
    private static final byte OPT_EDIT = 0x02;

    /**
     * Option Delete manual field data
     */
    private static final byte OPT_DEL = 0x03;
    private static final String DISPLAY_SHIPPER_COMMODITY_SEPARATOR = "/";
    /**
     * Next client id to hand out; it is static, so all instances share it, and updateClientId
     * resets it.
     */
    private static int CLIENT_ID = 0;
    /**
     * Indexes 0 to 10 give each annotated field's position for the Ignition serializer, so
     * changing or reusing an index changes the encoded layout.
     */
    @IgnitionSerializeIndexAnnotation(index = 0, actualType = byte.class, type = IgnitionSerializeType.Byte)
    private byte mOpt = Shipping.OPT_NONE;
    @IgnitionSerializeIndexAnnotation(index = 1, actualType = int.class, type = IgnitionSerializeType.Int)
    private int mClientId;
    @IgnitionSerializeIndexAnnotation(index = 2, actualType = long.class, type = IgnitionSerializeType.Long)
    private long mSid;
    @IgnitionSerializeIndexAnnotation(index = 3, actualType = DTDateTime.class, type = IgnitionSerializeType.DateTime)
    private DTDateTime mTime;
    /**
     * Latitude and longitude start at the GPS invalid markers and keep them when no recent AVL
     * data exists.
     */
    @IgnitionSerializeIndexAnnotation(index = 4, actualType = float.class, type = IgnitionSerializeType.Float)
    private float mLatitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
    @IgnitionSerializeIndexAnnotation(index = 5, actualType = float.class, type = IgnitionSerializeType.Float)
    private float mLongitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
    @IgnitionSerializeIndexAnnotation(index = 6, actualType = long.class, type = IgnitionSerializeType.Long)
    private long mSerialNumber;
    @IgnitionSerializeIndexAnnotation(index = 7, actualType = byte.class, type = IgnitionSerializeType.Byte)
    private byte mType;
    @IgnitionSerializeIndexAnnotation(index = 8, actualType = String.class, type = IgnitionSerializeType.String)
    private String mShipperInfo;
    @IgnitionSerializeIndexAnnotation(index = 9, actualType = String.class, type = IgnitionSerializeType.String)
    private String mCommodity;
    @IgnitionSerializeIndexAnnotation(index = 10, actualType = String.class, type = IgnitionSerializeType.String)
    private String mShippingUuid;
    /**
     * Carries no serialize annotation, so the indexed serialization leaves it out; it is set only
     * through setEventId.
     */
    private long mMevShippingInfoId;

    // Empty constructor for deserialization
    public Shipping()
    {
    }

    /**
     * Construct a new instance with the given values, the current time as the event time, and the current GPS location.<br>
     * A new clientId is generated.<br>
     *
     * @param opt Value; ADD when null.
     */
    public Shipping(OPT opt, String shipperInfo, String commodity)
    {
        // A null opt is treated as ADD.
        if (opt == null)
        {
            opt = OPT.ADD;
        }

        this.mOpt = opt.mV;
        mClientId = generateClientId();
        mTime = DTDateTime.now();

        AvlData data = IgnitionGlobals.getRecentAVLData();
        if (data != null)
        {
            this.mLatitude = data.getLatitude();
            this.mLongitude = data.getLongitude();
        }

        // Reads the serial of the OBC linked at construction time; no setter changes it
        // afterwards.
        this.mSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
        mShipperInfo = shipperInfo;
        mCommodity = commodity;
        // Every constructed entry gets a new random UUID, and clone keeps it, so a clone stays the
        // same logical entry.
        mShippingUuid = UUID.randomUUID().toString();
    }

    public void setSid(long sid)
    {
        this.mSid = sid;
    }

    /**
     * Only the byte code is stored, so getOpt returns the byte rather than the enum; OPT.valueOf
     * converts it back.
     */
    public void setOpt(OPT opt)
    {
        this.mOpt = opt.mV;
    }

    /** Not part of IShipping. */
    public void setShipperInfo(String info) { mShipperInfo = info; }
    /** Not part of IShipping. */
    public void setCommodity(String   c)    { mCommodity   = c; }
    /** Not part of IShipping. */
    public void setTime(DTDateTime  t)      { mTime        = t; }

    public byte getOpt()
    {
        return mOpt;
    }

    public int getClientId()
    {
        return mClientId;
    }

    public long getSid()
    {
        return mSid;
    }

    @Override
    public DTDateTime getTime()
    {
        return mTime;
    }

    @Override
    public float getLatitude()
    {
        return mLatitude;
    }

    @Override
    public float getLongitude()
    {
        return mLongitude;
    }

    @Override
    public long getSerialNumber()
    {
        return mSerialNumber;
    }

    @Override
    public byte getType()
    {
        return mType;
    }

    @Override
    public String getShipperInfo()
    {
        return mShipperInfo;
    }

    @Override
    public String getCommodity()
    {
        return mCommodity;
    }

    @Override
    public long getEventId() { return mMevShippingInfoId; }

    public void setEventId(long value) { mMevShippingInfoId = value; }

    @Override
    public String getShippingUuid() { return mShippingUuid; }

    public void setShippingUuid(String value) { this.mShippingUuid = value; }

    @Override
    public String toString() {
        // mType codes come from the build factories: 1 manifest number, 2 route number, 3
        // shipper/commodity, 4 load info. Types 3 and 4 join both parts; all other types,
        // including 0 from the no-argument constructor, show only the shipper info.
        switch (mType) {
            case 4: // load info
            case 3: // shipper/commodity
                return formatMultiPartShippingInfo(mShipperInfo, mCommodity);
            case 1: // manifest number
            case 2: // route number
                return mShipperInfo;
            default:
                return mShipperInfo;
        }
    }

    public static String formatMultiPartShippingInfo(String shipperValue, String commodityValue)
    {
        // Examples: ("ACME", "Steel") gives "ACME/Steel", ("", "Steel") gives "Steel", and
        // ("ACME", "") gives "ACME". When both are empty, the commodity value is returned.
        if (StringUtils.isEmpty(shipperValue))
        {
            shipperValue = commodityValue;
        }
        else if (!StringUtils.isEmpty(commodityValue))
        {
            shipperValue = shipperValue + DISPLAY_SHIPPER_COMMODITY_SEPARATOR + commodityValue;
        }
        return shipperValue;
    }

    /**
     * @return a copy of this instance
     */
    @Override
    public Shipping clone()
    {
        Shipping cloned = new Shipping();
        cloned.mOpt = mOpt;
        cloned.mClientId = mClientId;
        cloned.mSid = mSid;
        // A null time becomes DTDateTime(0) instead of staying null, and a non-null time is copied
        // into a new object, so the clone's time does not share the original's instance.
        cloned.mTime = new DTDateTime(mTime == null ? 0 : mTime.getTime());
        cloned.mLatitude = mLatitude;
        cloned.mLongitude = mLongitude;
        cloned.mSerialNumber = mSerialNumber;
        cloned.mType = mType;
        cloned.mShipperInfo = mShipperInfo;
        cloned.mCommodity = mCommodity;
        cloned.mShippingUuid = mShippingUuid;
        return cloned;
    }

    /**
     * Generate a local id<br>
     *
     * @return an local ID.
     */
    public static int generateClientId()
    {
        // Post-increment returns the current counter and then advances it; for example, after
        // updateClientId(5) the next two calls return 5 and then 6.
        return CLIENT_ID++;
    }

    /**
     * Creates a shipping info manifest number object.
     *
     * @param opt the opt to go with the constructor
     * @param info the shipping info to go with the constructor
     * @return the shipping info object
     */
    public static Shipping buildManifestNumber(OPT opt, String info)
    {
        Shipping returnValue = new Shipping(opt, info, "");
        returnValue.mType = 1;
        return returnValue;
    }

    /**
     * Creates a shipping info route number object.
     *
     * @param opt the opt to go with the constructor
     * @param info the shipping info to go with the constructor
     * @return the shipping info object
     */
    public static Shipping buildRouteNumber(OPT opt, String info)
    {
        // Route-number entries carry the route id in the shipper info and an empty commodity.
        Shipping returnValue = new Shipping(opt, info, "");
        returnValue.mType = 2;
        return returnValue;
    }

    /**
     * Creates a shipping info Shipper/Commodity object.
     *
     * @param opt the opt to go with the constructor
     * @param shipInfo the shipping info to go with the constructor
     * @return the shipping info object
     */
    public static Shipping buildShipperCommodity(OPT opt, String shipInfo, String commodity)
    {
        Shipping returnValue = new Shipping(opt, shipInfo, commodity);
        returnValue.mType = 3;
        return returnValue;
    }

    /**
     * Creates a shipping info Load Info object.
     *
     * @param opt the opt to go with the constructor
     * @param shipInfo the shipping info to go with the constructor
     * @return the shipping info object
     */
    public static Shipping buildLoadInfo(OPT opt, String shipInfo, String commodity)
    {
        Shipping returnValue = new Shipping(opt, shipInfo, commodity);
        returnValue.mType = 4;
        return returnValue;
    }

    /**
     * Sets the current client Id for shipping info
     *
     * @param clientId the new client Id
     */
    public static void updateClientId(int clientId) {
        CLIENT_ID = clientId;
    }

    /**
     * Valid OPT values for manipulating shipping fields
     */
    public enum OPT
    {
        NONE(Shipping.OPT_NONE),
        ADD(Shipping.OPT_ADD),
        EDIT(Shipping.OPT_EDIT),
        DEL(Shipping.OPT_DEL);

        public final byte mV;

        /**
         * For creating enum values
         *
         * @param value byte
         */
        OPT(byte value)
        {
            this.mV = value;
        }

        /**
         * static method to return a OPT enum based on byte value
         *
         * @param value byte
         * @return OPT
         */
        public static OPT valueOf(int value)
        {
            // The default label shares the NONE branch, so any unlisted value, such as 7, maps to
            // NONE instead of throwing. This method overloads the enum's own valueOf(String).
            switch (value)
            {
                default:
                case Shipping.OPT_NONE:
                    return OPT.NONE;
                case Shipping.OPT_ADD:
                    return OPT.ADD;
                case Shipping.OPT_EDIT:
                    return OPT.EDIT;
                case Shipping.OPT_DEL:
                    return OPT.DEL;
            }
        }
    }

}
