package com.pelrarel.ignition.application.dvir.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDropHookDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pairs trailer hook and drop log entries for one day window and lists trailer IDs from them.
 * Results are built once on the first call to getHooksAndDrops and cached, so later changes to the
 * driver log are not seen by this instance.
 */
public class TrailerListProcessor {
    private final List<HookAndDrop> mHooksAndDrops;
    private final List<IDropHookDriverLogEntry> mUnmatchedHooks;
    private final IDriverLog mDriverLog;
    private final DTDateTime mDayStartUtc;
    private final DTDateTime mDayEndUtc;
    private final boolean mIncludeInspections;

    private boolean mProcessingComplete;

    /**
     * Constructor
     *
     * @param driverLog       driver's DriverLog
     * @param dayStartUtc     time to use as beginning of the day
     * @param includeInspections whether to include Inspections as hook/drops
     */
    public TrailerListProcessor(IDriverLog driverLog, DTDateTime dayStartUtc, boolean includeInspections) {
        mDriverLog = driverLog;
        mDayStartUtc = dayStartUtc;
        // The window is half-open, [dayStart, dayStart + 1 day), and isTimestampOnSelectedDay
        // tests it that way.
        mDayEndUtc = dayStartUtc.getDateOffsetByDays(1L);
        mIncludeInspections = includeInspections;
        mHooksAndDrops = new ArrayList<HookAndDrop>();
        mUnmatchedHooks = new ArrayList<IDropHookDriverLogEntry>();
    }

    /**
     * Gets list of unique Trailer IDs preceded by the first hook on or after the beginning of the day
     *
     * @return list of unique trailer names and optionally plates
     */
    public List<String> getTrailerIds() {
        List<HookAndDrop> defaultHookAndDropList = new ArrayList<HookAndDrop>();
        for (HookAndDrop hookAndDrop : getHooksAndDrops()) {
            // filter to only those defaults that were defined during the Trailer Select time range
            if (isExplicitHook(hookAndDrop) || hasActivityOnSelectedDay(hookAndDrop)) {
                defaultHookAndDropList.add(hookAndDrop);
            }
        }
        // always sort, regardless of whether the list is empty
        sortNewestHookFirst(defaultHookAndDropList);

        List<String> trailerDefaultList = new ArrayList<String>();
        Set<String> uniqueTrailerNameSet = new HashSet<String>();
        for (HookAndDrop hookAndDrop : defaultHookAndDropList) {
            String trailerName = hookAndDrop.hook.getTrailerName();
            String trailerPlate = hookAndDrop.hook.getTrailerPlate();
            // The set removes duplicates by trailer name, not by plate. The list is sorted newest
            // hook first, so each name keeps its newest pair. Blank names are skipped.
            if (StringUtils.hasContent(trailerName) && uniqueTrailerNameSet.add(trailerName)) {
                String trailerFriendlyName;
                // In a Canadian zone only the name is shown. Elsewhere the plate is added when
                // present, for example "T12 (ABC123)".
                if (mDriverLog.isLastOperatingZoneCanadian()) {
                    trailerFriendlyName = trailerName;
                } else {
                    if (StringUtils.hasContent(trailerPlate)) {
                        trailerFriendlyName = String.format("%1$s (%2$s)", trailerName, trailerPlate);
                    } else {
                        trailerFriendlyName = trailerName;
                    }
                }
                trailerDefaultList.add(trailerFriendlyName);
            }
        }
        return trailerDefaultList;
    }

    private boolean isExplicitHook(HookAndDrop hookAndDrop) {
        return hookAndDrop.hook.getEventType() == 45;
    }

    private boolean hasActivityOnSelectedDay(HookAndDrop hookAndDrop) {
        return isTimestampOnSelectedDay(hookAndDrop.hook.getTimestamp()) ||
                (hookAndDrop.drop != null && isTimestampOnSelectedDay(hookAndDrop.drop.getTimestamp()));
    }

    private boolean isTimestampOnSelectedDay(DTDateTime timestamp) {
        return timestamp != null && timestamp.isGreaterEq(mDayStartUtc) && timestamp.isLess(mDayEndUtc);
    }

    /**
     * Gets a filtered list of hooks and immediate drops
     *
     * @return list of hooks and immediate drops (both times in range)
     */
    public List<HookAndDrop> getHooksAndDrops() {
        // The guard makes this method build the lists once. Calling it again returns the same list
        // instead of adding every pair a second time.
        if (!mProcessingComplete) {
            Iterable<IDriverLogEntry> trailerEntries;
            if (mIncludeInspections) {
                // 45 = hook/drop entries, 71 = inspection entries
                trailerEntries = mDriverLog.getDriverLogEntries(new Integer[] {45, 71}, -2, false);
            } else {
                trailerEntries = mDriverLog.getDriverLogEntriesByType(45);
            }

            for (IDriverLogEntry trailerEntry : trailerEntries) {
                // The cast assumes that every entry of type 45 or 71 implements
                // IDropHookDriverLogEntry. Any other entry type would throw ClassCastException
                // here.
                IDropHookDriverLogEntry hookEntry = (IDropHookDriverLogEntry)trailerEntry;
                IDropHookDriverLogEntry.Type dropHookType = hookEntry.getDropHookType();
                if (dropHookType == IDropHookDriverLogEntry.Type.Hook) {
                    processHook(hookEntry);
                } else if (dropHookType == IDropHookDriverLogEntry.Type.Drop) {
                    processDrop(hookEntry);
                }
            }

            // don't forget about any leftover hooks
            for (IDropHookDriverLogEntry hook : mUnmatchedHooks) {
                mHooksAndDrops.add(new HookAndDrop(hook, null));
            }

            mProcessingComplete = true;
        }

        return mHooksAndDrops;
    }

    /**
     * Sorts in descending order of hook time. Hooks with a null timestamp go last, and equal times
     * compare as 0.
     */
    private static void sortNewestHookFirst(List<HookAndDrop> hooksAndDrops) {
        Collections.sort(hooksAndDrops, new Comparator<HookAndDrop>() {
            @Override
            public int compare(HookAndDrop hn1, HookAndDrop hn2) {
                DTDateTime timestamp1 = hn1.hook.getTimestamp();
                DTDateTime timestamp2 = hn2.hook.getTimestamp();
                if (timestamp1 == null && timestamp2 == null) {
                    return 0;
                } else if (timestamp1 == null) {
                    return 1;
                } else if (timestamp2 == null) {
                    return -1;
                }
                if (timestamp1.isGreater(timestamp2)) {
                    return -1;
                } else if (timestamp2.isGreater(timestamp1)) {
                    return 1;
                }
                return 0;
            }
        });
    }

    private void processHook(IDropHookDriverLogEntry hookEntry) {
        DTDateTime hookTimestamp = hookEntry.getTimestamp();

        // remove sequential hooks
        IDropHookDriverLogEntry sequentialHook = findTrailerHook(hookEntry.getTrailerName());
        if (sequentialHook != null) {
            mUnmatchedHooks.remove(sequentialHook);
            // The check uses the new hook's time, not the old hook's. The old hook is kept only
            // when this newer hook falls on or after the start of the day.
            if (hookTimestamp != null && hookTimestamp.isGreaterEq(mDayStartUtc)) {
                // don't want hooks that were built before our range
                mHooksAndDrops.add(new HookAndDrop(sequentialHook, null));
            }
        }

        // don't need hooks that were built after our range
        if (hookTimestamp != null && hookTimestamp.isLess(mDayEndUtc)) {
            mUnmatchedHooks.add(hookEntry);
        }
    }

    private void processDrop(IDropHookDriverLogEntry dropEntry) {
        // match the hook and its drop and remove it from the hooks collection
        IDropHookDriverLogEntry matchingHook = findTrailerHook(dropEntry.getTrailerName());
        // A drop with no open hook for the same trailer name is ignored.
        if (matchingHook != null) {
            DTDateTime dropTimestamp = dropEntry.getTimestamp();
            mUnmatchedHooks.remove(matchingHook);
            // A pair is kept only when the drop is on or after the start of the day. A pair
            // dropped before the day began is discarded, even though its hook was removed.
            if (dropTimestamp != null && dropTimestamp.isGreaterEq(mDayStartUtc)) {
                // don't want immediate hooks/drops that were built before our range
                mHooksAndDrops.add(new HookAndDrop(matchingHook, dropEntry));
            }
        }
    }

    private IDropHookDriverLogEntry findTrailerHook(String trailerName) {
        for (IDropHookDriverLogEntry hook : mUnmatchedHooks) {
            // Hooks with an empty trailer name never match, so they can't be closed by a drop or
            // by a later hook. They stay open until the end of processing.
            if (StringUtils.hasContent(hook.getTrailerName()) && hook.getTrailerName().equals(trailerName)) {
                return hook;
            }
        }
        return null;
    }
}
