/*
 * Serializes a list of driver log entries into a JSON array that groups entry keys by event type.
 * Each entry goes into a bucket by its numeric event type and is reduced to one string key,
 * depending on the type: a record UUID from its edit, a co-driver UUID or a formatted timestamp.
 * Entries of other types are dropped. Every bucket is then written as an object holding "type" and
 * a "key" array, and buckets that stayed empty are written too.
 */
package com.pelrarel.ignition.application.hos.model.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DriverLogEmailJsonAdapter implements JsonSerializer<List<IDriverLogEntry>> {
    public DriverLogEmailJsonAdapter() {
    }

    @Override
    public JsonElement serialize(List<IDriverLogEntry> driverLogEntries,
                                 Type typeOfSrc,
                                 JsonSerializationContext jsonSerializationContext) {

        //The key in this map represents an event type. The Value is a list of entry keys.
        Map<Integer, List<String>> driverLogEntryMap = new HashMap<>();
        // All eleven buckets are created up front, so the switch can call get() without a null
        // check and the output always lists every type, with an empty "key" array where no entry
        // matched.
        driverLogEntryMap.put(43, new LinkedList<String>());
        driverLogEntryMap.put(41, new LinkedList<String>());
        driverLogEntryMap.put(44, new LinkedList<String>());
        driverLogEntryMap.put(49, new LinkedList<String>());
        driverLogEntryMap.put(45, new LinkedList<String>());
        driverLogEntryMap.put(46, new LinkedList<String>());
        driverLogEntryMap.put(42, new LinkedList<String>());
        driverLogEntryMap.put(62, new LinkedList<String>());
        driverLogEntryMap.put(71, new LinkedList<String>());
        driverLogEntryMap.put(48, new LinkedList<String>());
        driverLogEntryMap.put(47, new LinkedList<String>());

        for (IDriverLogEntry entry : driverLogEntries) {
            String entryKey;
            String formattedDate;
            // Nothing merges duplicates, so two entries that yield the same key add that key twice
            // to their bucket.
            switch (entry.getEventType()) {
                case 41:
                    // Edit-based types take their UUID from the entry's edit record, so these
                    // entries need a non-null edit with a record UUID or the chained call throws.
                    entryKey = entry.getDriverLogEntryEdit().getRecordUuid().toString();
                    driverLogEntryMap.get(41).add(entryKey);
                    break;
                case 42:
                    entryKey = entry.getDriverLogEntryEdit().getRecordUuid().toString();
                    driverLogEntryMap.get(42).add(entryKey);
                    break;
                case 43:
                    // Entries of type 43 must implement ICoDriverDriverLogEntry, because any other
                    // implementation fails this cast with ClassCastException.
                    entryKey = ((ICoDriverDriverLogEntry) entry).getUuid();
                    driverLogEntryMap.get(43).add(entryKey);
                    break;
                case 44:
                    // These event types are keyed by timestamp instead of a UUID; DTDateTime gives
                    // "hh" the 24-hour value, as the pattern has no "ap".
                    formattedDate = entry.getTimestamp().toString("yyyy-MM-dd hh:mm:ss");
                    driverLogEntryMap.get(44).add(formattedDate);
                    break;
                case 45:
                    entryKey = entry.getDriverLogEntryEdit().getRecordUuid().toString();
                    driverLogEntryMap.get(45).add(entryKey);
                    break;
                case 46:
                    entryKey = entry.getDriverLogEntryEdit().getRecordUuid().toString();
                    driverLogEntryMap.get(46).add(entryKey);
                    break;
                case 47:
                    entryKey = entry.getDriverLogEntryEdit().getRecordUuid().toString();
                    driverLogEntryMap.get(47).add(entryKey);
                    break;
                case 48:
                    entryKey = entry.getDriverLogEntryEdit().getRecordUuid().toString();
                    driverLogEntryMap.get(48).add(entryKey);
                    break;
                case 49:
                    entryKey = entry.getDriverLogEntryEdit().getRecordUuid().toString();
                    driverLogEntryMap.get(49).add(entryKey);
                    break;
                case 62:
                    formattedDate = entry.getTimestamp().toString("yyyy-MM-dd hh:mm:ss");
                    driverLogEntryMap.get(62).add(formattedDate);
                    break;
                case 71:
                    formattedDate = entry.getTimestamp().toString("yyyy-MM-dd hh:mm:ss");
                    driverLogEntryMap.get(71).add(formattedDate);
                    break;
                // Event types without a bucket are skipped here and never reach the output.
                default:
                    break;
            }
        }

        JsonArray jsonArray = new JsonArray();
        // HashMap iteration order is not the order of the put calls above, so this code does not
        // fix the order of the type objects in the array and consumers must match them by "type".
        for (Map.Entry<Integer, List<String>> eventType : driverLogEntryMap.entrySet()) {
            jsonArray.add(createEventJsonObject(eventType.getKey(), eventType.getValue()));
        }

        return jsonArray;
    }

    /**
     * Builds one group object that keeps the list order, for example
     * {"type":41,"key":["uuid-a","uuid-b"]}, or {"type":41,"key":[]} when the bucket is empty.
     */
    private static JsonObject createEventJsonObject(int eventType, List<String> keyList) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", eventType);

        JsonArray jsonArray = new JsonArray();
        for (String key : keyList) {
            jsonArray.add(key);
        }
        jsonObject.add("key", jsonArray);
        return jsonObject;
    }
}
