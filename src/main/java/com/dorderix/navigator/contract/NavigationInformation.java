package com.dorderix.navigator.contract;

import com.dorderix.navigator.contract.entities.Coordinate;
import com.dorderix.navigator.contract.entities.Destination;
import com.dorderix.navigator.contract.entities.IEquipment;
import com.dorderix.navigator.contract.entities.IEquipmentType;
import com.dorderix.navigator.contract.entities.IPrimaryKey;

import java.util.List;

/**
 * Route request handed to a navigator: the destination and action, plus vehicle size and
 * restrictions summed from the attached equipment.
 */
public class NavigationInformation {

    private Destination mDestination;
    private NavigatorAction mAction;
    private Coordinate mCoordinate;
    private IPrimaryKey mRouteKey;
    private double mTotalWeight;
    private double mTotalLength;
    private double mMaxHeight;
    private boolean mHasCommercialRestrictions;

    public NavigationInformation() {
        mDestination = null;
        mAction = null;
        mCoordinate = null;
        mRouteKey = null;
        mTotalWeight = 0;
        mTotalLength = 0;
        mMaxHeight = 0;
        mHasCommercialRestrictions = false;
    }

    /**
     * The fields are reset first and then overwritten, so destination and action are the only
     * values this constructor keeps.
     */
    public NavigationInformation(Destination destination, NavigatorAction navigatorAction) {
        mDestination = null;
        mAction = null;
        mCoordinate = null;
        mRouteKey = null;
        mTotalWeight = 0;
        mTotalLength = 0;
        mMaxHeight = 0;
        mHasCommercialRestrictions = false;

        mDestination = destination;
        mAction = navigatorAction;
    }

    /**
     * @param coordinate The geographical coordinate to navigate to
     */
    public void setCoordinate(Coordinate coordinate) {
        mCoordinate = coordinate;
    }

    /**
     * @return If a destination object is not null, this will return the coordinate of that destination.
     * Otherwise it will return the value passed in using setCoordinate.
     */
    public Coordinate getCoordinate() {
        // A set destination always takes precedence over setCoordinate. This throws if the
        // destination has a null location.
        return (getDestination() != null) ? getDestination().getLocation().getCoordinate() : mCoordinate;
    }

    public Destination getDestination() {
        return mDestination;
    }

    public void setDestination(Destination value) {
        mDestination = value;
    }

    public NavigatorAction getAction() {
        return mAction;
    }

    public void setAction(NavigatorAction action) {
        mAction = action;
    }

    /**
     * @return Potential stored route to calculate vehicle restrictions for.
     */
    public IPrimaryKey getRouteKey() {
        return mRouteKey;
    }

    /**
     * Sets potential stored route to calculate vehicle restrictions for.
     *
     * @param routeKey A key identifier for a route in the database
     */
    public void setRouteKey(IPrimaryKey routeKey) {
        this.mRouteKey = routeKey;
    }

    /**
     * @return The total weight of the equipment in this navigation object.
     */
    public double getTotalWeight() {
        return mTotalWeight;
    }

    /**
     * @param totalWeight Total weight of the equipment.
     */
    public void setTotalWeight(double totalWeight) {
        this.mTotalWeight = totalWeight;
    }

    /**
     * @return The total length of the equipment in this navigation object.
     */
    public double getTotalLength() {
        return mTotalLength;
    }

    /**
     * @param totalLength Total length of the equipment.
     */
    public void setTotalLength(double totalLength) {
        mTotalLength = totalLength;
    }

    /**
     * @return The highest height of attached equipment.  Does not sum the height as if
     * stacked.
     */
    public double getMaxHeight() {
        return mMaxHeight;
    }

    /**
     * @param maxHeight Maximum height of the equipment in the vehicle.
     */
    public void setMaxHeight(double maxHeight) {
        this.mMaxHeight = maxHeight;
    }

    /**
     * @return Whether or not navigating with this vehicle requires following any commercial (truck)
     * route observance.
     */
    public boolean hasCommercialRestrictions() {
        return mHasCommercialRestrictions;
    }

    /**
     * @param hasCommercialRestrictions Whether commercial (truck) routing restrictions apply.
     */
    public void setHasCommercialRestrictions(boolean hasCommercialRestrictions) {
        this.mHasCommercialRestrictions = hasCommercialRestrictions;
    }

    /**
     * Trucking equipment that affects navigation
     *
     * @param equipment  A list of IEquipment objects to consider attached for the upcoming trip.
     * @param equipTypes A list of IEquipmentTypes to attempt to match these objects with.
     */
    public void setEquipment(List<IEquipment> equipment, List<IEquipmentType> equipTypes) {
        //zero out previous values
        mTotalWeight = 0;
        mTotalLength = 0;
        mMaxHeight = 0;

        // Null lists throw here. Equipment with no matching type adds nothing, and only the first
        // matching type counts for each item.
        for (IEquipment equip : equipment) {
            for (IEquipmentType type : equipTypes) {
                // Calls equals on the equipment's type id, so a null type id throws.
                if (equip.getEquipmentTypeId().equals(type.getId())) {
                    mTotalWeight += type.getWeight();
                    mTotalLength += type.getLength();
                    // Weight and length add up across items, but height is the tallest single
                    // item. For example, heights 4.0 and 3.5 give 4.0 while lengths 20 and 15 give
                    // 35.
                    mMaxHeight = Math.max(mMaxHeight, type.getHeight());
                    // This flag is not reset at the top, so a restriction set earlier or by a
                    // previous call stays on.
                    mHasCommercialRestrictions |= type.hasCommercialRestrictions();
                    break;
                }
            }
        }
    }
}
