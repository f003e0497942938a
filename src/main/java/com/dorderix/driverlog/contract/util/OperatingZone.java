/*
 * Maps the integer operating zone codes 0 to 3 to enum constants and back. It gives each real zone
 * a display name read from Android string resources through the Context held by the container.
 */
package com.dorderix.driverlog.contract.util;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.R;

public enum OperatingZone
{
    INVALID_OPERATING_ZONE(0),
    CANADA_SOUTH(1),
    CANADA_NORTH(2),
    USA(3);

    private final int mValue;

    OperatingZone(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * Scans values() in a linear pass. Any unknown code, for example 7, yields
     * INVALID_OPERATING_ZONE rather than null.
     */
    public static OperatingZone getZone(int value)
    {
        for (OperatingZone i : OperatingZone.values())
        {
            if (i.mValue == value)
            {
                return i;
            }
        }

        return INVALID_OPERATING_ZONE;
    }

    /**
     * Compares codes rather than constants. The invalid zone has no string resource, so it returns
     * its constant name instead.
     */
    public String getDisplayName()
    {
        if (mValue == CANADA_SOUTH.mValue)
        {
            // Needs a Context to be registered in the container at the time of the call.
            return Container.getInstance().resolve(Context.class).getString(R.string.hos_operating_zone_one_display_name);
        }
        else if (mValue == CANADA_NORTH.mValue)
        {
            return Container.getInstance().resolve(Context.class).getString(R.string.hos_operating_zone_two_display_name);
        }
        else if (mValue == USA.mValue)
        {
            return Container.getInstance().resolve(Context.class).getString(R.string.hos_operating_zone_three_display_name);
        }
        else
        {
            // Any code outside 1 to 3 ends up here, which is only the invalid zone itself.
            return OperatingZone.INVALID_OPERATING_ZONE.name();
        }
    }

    /**
     * Code 0 counts as valid here because INVALID_OPERATING_ZONE carries it, so only codes outside
     * 0 to 3 give false.
     */
    public static boolean isOperatingZoneValid(int value)
    {
        for (OperatingZone i : OperatingZone.values())
        {
            if (i.mValue == value)
            {
                return true;
            }
        }
        return false;
    }

}
