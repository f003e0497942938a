/*
 * Keeps an insertion-ordered list of trimmed strings with no case-insensitive duplicates and
 * renders it as a comma-separated line. In tractor mode the entries are object ids, and toString
 * looks each one up in Fleet to print its name and plate. Otherwise the strings are printed as
 * stored.
 */
package com.pelrarel.ignition.application.hos.graphiclog.logic;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple list of String (tractor names to display or just object id to store).
 * Most of the time, you deal with object id (long) and let this list convert it to String of tractor names automatically.
 */
public class DaySummaryVehicles
{
    private static final String LOG_TAG = "DaySummaryVehicles";

    private List<String> mNames = new ArrayList<String>();
    /**
     * When true, every entry must parse as a long, because toString passes each one to
     * Long.parseLong.
     */
    private boolean mTractors;

    public DaySummaryVehicles(boolean tractors)
    {
        mTractors = tractors;
    }

    /**
     * Trims the argument and matches case-insensitively; a null argument fails in trim, is logged,
     * and yields false.
     */
    public boolean exists(String name)
    {
        boolean exists = false;
        try {
            name = name.trim();
            for (String s : mNames)
                if (s.equalsIgnoreCase(name))
                {
                    exists = true;
                    break;
                }
        } catch (Exception e) {
            SysLog.warn(SysLog.SL_MODULE_HOS, LOG_TAG, "Exception occurs in exists()!", e);
        }
        return exists;
    }
    
    public void add(long objId)
    {
        // Ids of zero or below are ignored. An id that Fleet does not know is still added, since
        // only a found HOS-exempt tractor is skipped; for example add(42) stores "42".
        if (objId > 0)
        {
        	//exclude HOS-exempt tractors
            Tractor tractor = Fleet.getInstance().getTractor(objId);
            if (tractor!=null && tractor.isHosExempt())
            	return;
            
            add(String.valueOf(objId));
        }
    }
    
    public void add(String name)
    {
        try {
            name = name.trim();
            // Blank names are dropped, and a name equal ignoring case to one already stored is not
            // added, so the first spelling wins.
            if (name.length()>0)
	            if (!exists(name))
	                mNames.add(name);
        } catch (Exception e) {
            SysLog.warn(SysLog.SL_MODULE_HOS, LOG_TAG, "Exception occurs in add()!", e);
        }
    }

    public void remove(long objId)
    {
        remove(String.valueOf(objId));
    }

    public void remove(String name)
    {
        try {
            name = name.trim();
            // Removes the first entry equal to the trimmed name using case-sensitive equals,
            // unlike the case-insensitive check in exists.
            mNames.remove(name);
        } catch (Exception e) {
            SysLog.warn(SysLog.SL_MODULE_HOS, LOG_TAG, "Exception occurs in remove()!", e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder expression = new StringBuilder();

        for (String s : mNames)
        {
            if (expression.length()!=0)
                expression.append(", ");
            
            if (mTractors)
            {
                Tractor tractor = Fleet.getInstance().getTractor(Long.parseLong(s));
                if (tractor != null) {
                    String name = tractor.getName();
                    String plate = tractor.getPlate();
                    // A tractor named "T1" with plate "ABC" prints as "T1 (ABC)"; with no plate
                    // content it prints as "T1".
                    if (StringUtils.hasContent(plate)) {
                        expression.append(String.format("%s (%s)", name, plate));
                    } else {
                        expression.append(String.format("%s", name));
                    }
                }
            } else {
                expression.append(s);
            }
        }
        return expression.toString();
    }
}
