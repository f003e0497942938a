/*
 * Works out which diagnostic or malfunction codes are still set at the end of a day. Each public
 * method queries type-66 driver log entries through the database manager resolved from the
 * Container at construction. It keeps only diagnostic-malfunction entries with the wanted event
 * codes and hands them to processDiagnosticMalfunctionEntries, which replays set and clear events
 * in time order. sortMapAndReturnCodeList then orders the codes still set by the time they were
 * set.
 */
package com.pelrarel.ignition.application.hos.graphiclog.logic;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.utility.ListUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiagnosticMalfunctionHeaderCalculator {

    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;

    public DiagnosticMalfunctionHeaderCalculator() {
        mDriverLogDatabaseManager = Container.getInstance().resolve(IDriverLogDatabaseManager.class);

    }


    /**
     * Entries from the database for the given recipient are merged with the caller-supplied
     * outFieldNoDataEntries, and both pass the same diagnostic filter, so supplied entries count
     * only when they carry event code 3 or 4.
     */
    public List<Integer> getDiagnosticCodeForDay(DTDateTime dayEnd, String packageRecipientId,
                                                   DTDateTime currentTime,
                                                   List<IDiagnosticMalfunctionDriverLogEntry> outFieldNoDataEntries) {
        List<IDriverLogEntry> dlEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType(
                new Integer[]{66}, currentTime, null,
                packageRecipientId, -1, true);
        List<IDriverLogEntry> dlMdEntries = new ArrayList<IDriverLogEntry>();
        // add the supplied entries to the ones read from the database
        dlMdEntries.addAll(dlEntries);
        dlMdEntries.addAll(outFieldNoDataEntries);
        // The filter also ensures every remaining entry implements
        // IDiagnosticMalfunctionDriverLogEntry, which the processing step relies on when it casts
        // each entry.
        dlMdEntries = ListUtils.filter(dlMdEntries, new IFunction1<IDriverLogEntry, Boolean>() {
            @Override
            public Boolean call(IDriverLogEntry arg1) {
                if (arg1 instanceof IDiagnosticMalfunctionDriverLogEntry) {
                    int eventCode = ((IDiagnosticMalfunctionDriverLogEntry) arg1).getEventCode();
                    // diagnostic event codes
                    return (eventCode == 3
                            || eventCode == 4);

                }
                return false;
            }
        });

        return processDiagnosticMalfunctionEntries(dlMdEntries, dayEnd);
    }

    public List<Integer> getMalfunctionCodeForDay(DTDateTime dayEnd, String packageRecipientId,
                                                   DTDateTime currentTime) {
        List<IDriverLogEntry> dlEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType(
                new Integer[]{66}, currentTime, null,
                packageRecipientId, -1, true);
        // The second query uses recipient "-999". Its entries are combined with the recipient's
        // own before filtering, so a code set in one list and cleared in the other is resolved
        // across both.
        List<IDriverLogEntry> eldEntries = mDriverLogDatabaseManager.getDriverLogEntriesByType(
                new Integer[]{66}, currentTime, null,
                "-999", -1, true);

        List<IDriverLogEntry> dlMdEntries = new ArrayList<IDriverLogEntry>();
        dlMdEntries.addAll(dlEntries);
        dlMdEntries.addAll(eldEntries);

        dlMdEntries = ListUtils.filter(dlMdEntries, new IFunction1<IDriverLogEntry, Boolean>() {
            @Override
            public Boolean call(IDriverLogEntry arg1) {
                if (arg1 instanceof IDiagnosticMalfunctionDriverLogEntry) {
                    int eventCode = ((IDiagnosticMalfunctionDriverLogEntry) arg1).getEventCode();
                    // malfunction event codes
                    return (eventCode == 1
                            || eventCode == 2);

                }
                return false;
            }
        });

        return processDiagnosticMalfunctionEntries(dlMdEntries, dayEnd);
    }

    private List<Integer> processDiagnosticMalfunctionEntries(List<IDriverLogEntry> dlmdEntries, DTDateTime dayEnd) {
        // Sorting by entry time matters because a set followed by a clear must be replayed in that
        // order; out of order, a code cleared at 10:00 could still appear set.
        Collections.sort(dlmdEntries, IDriverLogEntry.ENTRY_TIME_COMPARATOR);

        // Maps each code, as the int value of its char, to the time it was first set since its
        // last clear.
        Map<Integer, DTDateTime> mdcMap = new HashMap<Integer, DTDateTime>();
        List<Integer> mdcList = new ArrayList<Integer>();

        for (IDriverLogEntry dlmd : dlmdEntries) {
            IDiagnosticMalfunctionDriverLogEntry dlmdEntry = (IDiagnosticMalfunctionDriverLogEntry) dlmd;
            int eCode = dlmdEntry.getEventCode();
            // event codes 3 and 1 set a diagnostic or malfunction, the others clear it
            boolean isActive = eCode == 3
                    || eCode == 1;
            char mdc = dlmdEntry.getDiagnosticMalfunctionCode();

            DTDateTime entryTime = dlmdEntry.getTimestamp();
            if (entryTime == null) {
                // skip entries without a timestamp
                continue;
            }
            // Only entries at or before dayEnd change the map. For example, a code set at 08:00,
            // set again at 09:00, cleared at 10:00 and set at 11:00 ends up mapped to 11:00 when
            // dayEnd is 12:00, and is absent when dayEnd is 10:30.
            if (entryTime.isLessEq(dayEnd)) {
                if (isActive) {
                    if (!mdcMap.containsKey((int) mdc)) {
                        mdcMap.put((int) mdc, entryTime);
                    }
                } else {
                    // Integer.valueOf widens the char to int here, so this removes the same key
                    // that (int) mdc put.
                    mdcMap.remove(Integer.valueOf(mdc)); // *** Note: Remove the current seen dlmd mdc and handle next entry.
                }
            } else {
                if (isActive) {
                    if (!mdcMap.containsKey((int) mdc)) { //***Note: Map can't contain the dlmd mdc in question and same mdc code should not exist in mdcList.
                        if (!mdcList.contains((int) mdc)) {
                            mdcList.add((int) mdc); //if not yet in the list, we add the mdc in question (entries are sorted by entry time above)...
                        }
                    }
                }
            }
        }
        return sortMapAndReturnCodeList(mdcMap);
    }

    /**
     * Returns the codes in ascending order of the time each was set; for {65 at 09:00, 66 at
     * 07:00} the result is [66, 65].
     */
    private List<Integer> sortMapAndReturnCodeList(Map<Integer, DTDateTime> mdcMap) {
        List<Tuple<Integer, DTDateTime>> mapAsList = new ArrayList<Tuple<Integer, DTDateTime>>();
        for (Map.Entry<Integer, DTDateTime> entry : mdcMap.entrySet()) {
            mapAsList.add(new Tuple<>(entry.getKey(), entry.getValue()));
        }

        Collections.sort(mapAsList, new Comparator<Tuple<Integer, DTDateTime>>() {

            @Override
            public int compare(Tuple<Integer, DTDateTime> arg0,
                               Tuple<Integer, DTDateTime> arg1) {
                // Collections.sort is stable, so codes set at the same time keep the HashMap's
                // iteration order.
                return arg0.getSecond().compareTo(arg1.getSecond());
            }
        });
        return ListUtils.map(mapAsList, new IFunction1<Tuple<Integer, DTDateTime>, Integer>() {

            @Override
            public Integer call(Tuple<Integer, DTDateTime> arg1) {
                return arg1.getFirst();
            }

        });
    }
}
