/*
 * Downlink result holding one driver's settings: identifiers, HOS rule names, and flags and
 * numbers for personal conveyance, yard moves and other options. Unlike the single-byte results,
 * it reads and writes itself through the stream's readClass and appendClass, and its fields carry
 * index annotations numbered 1 to 21. The class has no setters, so its values come from
 * deserializeFromByte. Before that runs, booleans read false, ints 0 and strings null.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

public class DownlinkDriverSettingsResult implements IDownlinkResult
{
    /**
     * Field indexes here start at 1, whereas DeviceTypeHandle starts at 0.
     */
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Long, index = 1, actualType = Long.class)
    private long mDriverSID;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, index = 2, actualType = String.class)
    private String mDriverID;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 3, actualType = Boolean.class)
    private boolean mIsELDExempt;

    /**
     * The three rule fields are strings passed through unchanged; nothing in this class parses or
     * checks them.
     */
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, index = 4, actualType = String.class)
    private String mEnableHOSRule;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, index = 5, actualType = String.class)
    private String mDefaultHOSRuleUs;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, index = 6, actualType = String.class)
    private String mDefaultHOSRuleCa;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 7, actualType = Boolean.class)
    private boolean mEnablePersonalConveyance;

    /**
     * Kept as the raw int received; this class applies no unit conversion.
     */
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Int, index = 8, actualType = Integer.class)
    private int mMaxConveyanceDistance;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 9, actualType = Boolean.class)
    private boolean mEnableYardMove;

    /**
     * An int option that sits alongside the boolean termination flags at indexes 16 to 18; this
     * class does not check them against each other.
     */
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Int, index = 10, actualType = Integer.class)
    private int mYardMoveTerminationOption;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 11, actualType = Boolean.class)
    private boolean mEnableBigDay;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 12, actualType = Boolean.class)
    private boolean mEnableShortHaulExemption;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 13, actualType = Boolean.class)
    private boolean mEnableAdverseWeather;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 14, actualType = Boolean.class)
    private boolean mEnableSplitBerth;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 15, actualType = Boolean.class)
    private boolean mWillPair;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 16, actualType = Boolean.class)
    private boolean mYardMoveTerminationBySpeed;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 17, actualType = Boolean.class)
    private boolean mYardMoveTerminationByGeoFence;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 18, actualType = Boolean.class)
    private boolean mYardMoveTerminationByPowerCycle;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 19, actualType = Boolean.class)
    private boolean mRestrictYardMoveToGeoFencedYards;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 20, actualType = Boolean.class)
    private boolean mPromptForYardMoveInGeoFencedYards;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, index = 21, actualType = Boolean.class)
    private boolean mEnableCarrierChange;

    @Override
    public void deserializeFromByte(ITransactionStream ts) {
        // The whole object is filled from the stream in one call rather than field by field.
        ts.readClass(this);
    }

    @Override
    public ITransactionStream serializeTo(ITransactionStream ts) {
        // A null stream is replaced by one resolved from the Container before writing, whereas the
        // single-byte results return null in that case.
        if (ts == null) {
            ts = Container.getInstance().resolve(ITransactionStream.class, true);
        }
        // Writes this object into the stream and returns that stream, whether it was passed in or
        // resolved above.
        ts.appendClass(this);
        return ts;
    }

    public long getDriverSID() {
        return mDriverSID;
    }

    public String getDriverID() {
        return mDriverID;
    }

    public boolean isELDExempt() {
        return mIsELDExempt;
    }

    public String getEnableHOSRule() {
        return mEnableHOSRule;
    }

    public String getDefaultHOSRuleUs() {
        return mDefaultHOSRuleUs;
    }

    public String getDefaultHOSRuleCa() {
        return mDefaultHOSRuleCa;
    }

    public boolean isEnablePersonalConveyance() {
        return mEnablePersonalConveyance;
    }

    public int getMaxConveyanceDistance() {
        return mMaxConveyanceDistance;
    }

    public boolean isEnableYardMove() {
        return mEnableYardMove;
    }

    public int getYardMoveTerminationOption() {
        return mYardMoveTerminationOption;
    }

    public boolean isEnableBigDay() {
        return mEnableBigDay;
    }

    public boolean isEnableShortHaulExemption() {
        return mEnableShortHaulExemption;
    }

    public boolean isEnableAdverseWeather() {
        return mEnableAdverseWeather;
    }

    public boolean isEnableSplitBerth() {
        return mEnableSplitBerth;
    }

    public boolean isWillPair() {
        return mWillPair;
    }

    public boolean isYardMoveTerminationBySpeed() {
        return mYardMoveTerminationBySpeed;
    }

    public boolean isYardMoveTerminationByGeoFence() {
        return mYardMoveTerminationByGeoFence;
    }

    public boolean isYardMoveTerminationByPowerCycle() {
        return mYardMoveTerminationByPowerCycle;
    }

    public boolean isRestrictYardMoveToGeoFencedYards() {
        return mRestrictYardMoveToGeoFencedYards;
    }

    public boolean isPromptForYardMoveInGeoFencedYards() {
        return mPromptForYardMoveInGeoFencedYards;
    }

    public boolean isEnableCarrierChange() {
        return mEnableCarrierChange;
    }
}
