/*
 * Translates a numeric record type code into a readable name and returns an empty string for any
 * code that is not listed.
 */
package com.pelrarel.ignition.common.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Ignition HTTP transaction record - message - types.
 */
public class HttpRecordType
{
    /**
     * Returns record type name from its code type
     *
     * @param type Record type code.
     * @return Record type name, or an empty string if unknown.
     */
    public static String getRecordTypeName(int type)
    {
        // The table is rebuilt on every call and cleared before the method returns. No state
        // survives between calls, and each lookup costs 41 insertions.
        Map<Integer, String> typeNames = new HashMap<Integer, String>();
        // Keys are autoboxed Integers, so the negative code -1 is looked up like any other.
        typeNames.put(-1, "Send Events");
        typeNames.put(1, "Ping");
        typeNames.put(101,"Registration status verification");
        typeNames.put(102,"Pre-registration validation");
        typeNames.put(103,"Self-registration request");
        typeNames.put(104,"Device activation update");
        typeNames.put(105,"Driver Details request");
        typeNames.put(106,"Request Driver Company");
        typeNames.put(107,"Driver Logout");
        typeNames.put(108,"Request Driver Log");
        typeNames.put(109,"Request Modules");
        typeNames.put(110,"Request GEOTAG");
        typeNames.put(111,"Request Fleets");
        // 113 is put before 112; the insertion order does not matter because lookup is by key.
        typeNames.put(113,"Request Last Inspection");
        typeNames.put(112,"Request Trailers");
        typeNames.put(114,"Send message request");
        typeNames.put(115,"Reply message request");
        typeNames.put(116,"Acknowledge received request");
        typeNames.put(117,"Acknowledge read request");
        typeNames.put(118,"Delete inbox message request");
        typeNames.put(119,"Delete sent messages request");
        typeNames.put(120,"Sync inbox messages request");
        typeNames.put(121,"Sync sent messages status request");
        typeNames.put(122,"Check driver CDL number before Reset password request");
        typeNames.put(123,"Reset password request");
        typeNames.put(124,"Company Defects Request");
        typeNames.put(125,"Add Driver");
        typeNames.put(126,"Send syslog to Host");
        typeNames.put(127,"Add Vehicle(Validate Vehicle ID)");
        typeNames.put(128,"Add Vehicle(Validating PIN and vehicle ID)");
        typeNames.put(129,"Update Vehicle");
        typeNames.put(130,"Send form message");
        typeNames.put(131,"Reply form message");
        typeNames.put(132,"Ack read batch");
        typeNames.put(133,"Sync message");
        typeNames.put(134,"Sync form and form cagegory");
        typeNames.put(135,"Get form templates");
        typeNames.put(136,"Edit shipping info");
        typeNames.put(137,"Get pictures of form message");
        typeNames.put(138,"RT modules request");

        // Codes 139 to 209 have no entry, so 150, for example, returns an empty string.
        typeNames.put(210,"Driver log email request");

        String recordTypeName = typeNames.get(type);

        // A null from get means the code is unlisted; callers get "" instead of null and can
        // concatenate or display the result without a null check.
        if(recordTypeName == null)
        {
            recordTypeName = "";
        }

        typeNames.clear();
        return recordTypeName;
    }

}
