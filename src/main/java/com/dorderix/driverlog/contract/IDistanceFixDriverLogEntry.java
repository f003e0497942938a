package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A manual distance fix entry from the driver.
 */
public interface IDistanceFixDriverLogEntry extends IDriverLogEntry
{
    /**
     * The numeric values 0 to 2 are part of the stored format; do not renumber them.
     */
    int FIXTYPE_UNK = 0;
    int FIXTYPE_ADD = 1;
    int FIXTYPE_SET = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FIXTYPE_UNK, FIXTYPE_ADD, FIXTYPE_SET})
    @interface FixType{}

    /**
     * With FIXTYPE_ADD the value is presumably added to the distance; with FIXTYPE_SET it
     * presumably replaces it.
     */
    float getFix();
    @FixType int getType(); //0=unknown, 1=add, 2=set
}
