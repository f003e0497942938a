package com.dorderix.navigator.contract.entities;

/**
 *
 * <p>Defines the structure and behavior for objects that describe various types of equipment that
 * are used for commercial driving.  Equipment may impose certain restrictions on
 * the vehicle.</p>
 *
 */
public interface IEquipmentType {

    /***
     * <p>Method to retrieve the primary key of the object.</p>
     *
     * @return Returns the primary key of the object.
     */
    IPrimaryKey getKey();

    /**
     * <p>Method to retrieve the identifer of the object.</p>
     *
     * @return Returns the identifer of the object.
     */
    String getId();

    /**
     * <p>Method to set the identifier of the object.</p>
     *
     * @param id The identifier of the object.
     */
    void setId(String id);

    /**
     * <p>Method to retrieve the description of the object.</p>
     *
     * @return Returns the description of the object.
     */
    String getDescription();

    /**
     * <p>Method to set the description of the object.</p>
     *
     * @param description The description of the object.
     */
    void setDescription(String description);

    /**
     * <p>Method to retrieve the weight of the object.</p>
     *
     * @return Returns the weight of the object.
     */
    double getWeight();

    /**
     * <p>Method to set the weight of the object.</p>
     *
     * @param weight The weight of the object.
     */
    void setWeight(double weight);

    /**
     * <p>Method to retrieve the height of the object.</p>
     *
     * @return Returns the height of the object.
     */
    double getHeight();

    /**
     * <p>Method to set the height of the object.</p>
     *
     * @param height The height of the object.
     */
    void setHeight(double height);

    /**
     * <p>Method to retrieve the length of the object.</p>
     *
     * @return Returns the length of the object.
     */
    double getLength();

    /**
     * <p>Method to set the length of the object.</p>
     *
     * @param length The length of the object.
     */
    void setLength(double length);

    /**
     * Whether or not restrictions are applied to commercial (truck) routing for this equipment
     *
     * @return True if commercial routing restrictions apply to this equipment, false otherwise
     */
    boolean hasCommercialRestrictions();

    /**
     * Sets the route calculation scope restriction for this equipment
     *
     * @param hasCommercialRestrictions Whether this equipment has restrictions if carrying commercial loads
     */
    void setHasCommercialRestrictions(boolean hasCommercialRestrictions);

    /**
     * <p>Returns a String that represents this object.</p>
     *
     * @return Returns a String that represents this object.
     */
    @Override
    String toString();
}
