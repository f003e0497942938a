package com.dorderix.navigator.contract.entities;

/**
 * Equipment attached for a trip, matched to its IEquipmentType through getEquipmentTypeId.
 */
public interface IEquipment {

    /***
     * <p>Method to retrieve the primary key of the object.</p>
     *
     * @return Returns the primary key of the object.
     */
    IPrimaryKey getKey();

    /**
     * <p>Method to retrieve the unique identifier of the object.</p>
     *
     * @return Returns the unique identifier of the object.
     */
    String getId();

    /**
     * <p>Method to set the unique identifier of the object.</p>
     *
     * @param id The unique identifer of the object.
     */
    void setId(String id);

    /**
     * <p>Method to retrieve the equipment type identifier.</p>
     *
     * @return Returns the equipment type identifier.
     */
    String getEquipmentTypeId();

    /**
     * <p>Method to set the equipment type identifier.</p>
     *
     * @param typeId The equipment type identifier.
     */
    void setEquipmentTypeId(String typeId);

}
