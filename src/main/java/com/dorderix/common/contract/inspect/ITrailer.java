/*
 * Describes a trailer: id, name, plate, state, driver id and trailer type id as string properties,
 * a resolved ITrailerType, and unlisted and pre-inspection flags. Implementations must be both
 * Parcelable and Serializable. fromString loads values from a string and reports success as a
 * boolean, while getFullName and toShortString give text forms.
 */
package com.dorderix.common.contract.inspect;

import android.os.Parcelable;

import java.io.Serializable;

public interface ITrailer extends Parcelable, Serializable
{
    public String getId();
    public void setId(String id);
    public String getName();
    public void setName(String name);
    public String getPlate();
    public void setPlate(String plate);
    public String getState();
    public void setState(String state);
    public String getDriverId();
    public void setDriverId(String driverId);
    public String getTrailerTypeId();
    public void setTrailerTypeId(String trailerTypeId);
    public ITrailerType getTrailerType();
    public String getFullName();
    public void setTrailerType(ITrailerType iTrailerType);
    public void generateTrailerType();
    public boolean fromString(String value);
    public void setIsUnlisted(boolean isUnlisted);
    public boolean isUnlisted();
    public boolean isPreInspectionDone();
    public void setPreInspectionDone(boolean preInspectionDone);
    public String toShortString();
}
