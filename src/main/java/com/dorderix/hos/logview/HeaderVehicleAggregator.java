/*
 * Merges vehicle observations from day-summary distance details, trip details and the current
 * vehicle into one entry per vehicle, so a log header can show each vehicle's name, VIN and
 * odometer or distance readings. Every add method goes through entryFor, which picks a key from
 * the id, name or serial number and reuses or creates the entry in an insertion-ordered map. The
 * name and VIN text getters therefore join values in the order vehicles were first seen. The US
 * distance path keeps the first start and the latest end odometer, while the Canadian path adds up
 * each detail's span. When debug or warn diagnostics are on, entries also gather capped samples of
 * raw VINs, resolution ids and linked addresses, which logSummary reports along with concerns such
 * as missing names or VIN conflicts.
 */
package com.dorderix.hos.logview;

import com.dorderix.container.Logger;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.VehicleIdNumberUtils;
import com.dorderix.utility.vehicleReadings.VehicleReadings;
import com.pelrarel.ignition.application.hos.graphiclog.logic.DaySummary;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class HeaderVehicleAggregator {
    private static final String LOG_TAG = HeaderVehicleAggregator.class.getSimpleName();
    /**
     * Caps how many per-vehicle rows the debug summary prints; entries beyond this still count
     * toward vehicles, observations and concerns.
     */
    private static final int MAX_SUMMARY_VEHICLES = 10;
    /**
     * Caps how many distinct values each diagnostic set keeps; the matching counters keep counting
     * past this cap.
     */
    private static final int MAX_SUMMARY_VALUES_PER_VEHICLE = 10;

    /**
     * Says which observation counter entryFor raises: DISTANCE, TRIP and CURRENT each raise their
     * own counter, and UNSPECIFIED raises none.
     */
    enum Contribution {
        DISTANCE,
        TRIP,
        CURRENT,
        UNSPECIFIED
    }

    /**
     * One merged vehicle. Its readings, name and VIN are built up by the add methods, and its
     * counters record how many observations of each kind were merged into it.
     */
    static final class Entry {
        private final String mKey;
        private final VehicleReadings mReadings = new VehicleReadings();
        /**
         * Only the Canadian distance path adds to this, and it is subtracted from the running
         * total to get the distance without PC and YM.
         */
        private double mExcludedDistanceInMiles;
        private String mName = "";
        private String mVin = "";
        private boolean mHasVinConflict;
        /**
         * Counts invalid VINs offered after a valid one was already stored; it stops rising at
         * Integer.MAX_VALUE.
         */
        private int mVinDowngradeAttemptCount;
        private int mDistanceCount;
        private int mTripCount;
        private int mCurrentCount;
        /**
         * These three counters hold how many distinct values were offered, and the sets below keep
         * at most ten samples of each, so a count larger than its set's size means values were
         * dropped.
         */
        private int mResolutionIdCount;
        private int mRawVinCount;
        private int mLinkedAddressCount;
        private final Set<String> mResolutionIds = new LinkedHashSet<>();
        private final Set<String> mRawVins = new LinkedHashSet<>();
        private final Set<String> mLinkedAddresses = new LinkedHashSet<>();

        private Entry(String key) {
            mKey = key;
        }

        double getExcludedDistanceInMiles() {
            return mExcludedDistanceInMiles;
        }

        boolean hasDistanceDetail() {
            return mDistanceCount > 0;
        }

        VehicleReadings getReadings() {
            return mReadings;
        }

        String getName() {
            return mName;
        }

        String getVin() {
            return mVin;
        }

        boolean hasVinConflict() {
            return mHasVinConflict;
        }
    }

    private static final String ID_KEY_PREFIX = "id:";
    private static final String SERIAL_KEY_PREFIX = "serial:";
    private static final String UNRESOLVED_KEY_PREFIX = "unresolved:";
    private final Map<String, Entry> mEntries = new LinkedHashMap<>();
    /**
     * Numbers the unresolved keys so each observation with no id, name or serial gets its own
     * entry.
     */
    private int mUnresolvedCount;

    HeaderVehicleAggregator() {
        mUnresolvedCount = 0;
    }

    Entry entryFor(String vehicleId, String vehicleName, long vehicleSerialNumber) {
        return entryFor(vehicleId, vehicleName, vehicleSerialNumber, Contribution.UNSPECIFIED, null);
    }

    Entry entryFor(String vehicleId, String vehicleName, long vehicleSerialNumber, Contribution contribution, String vehicleResolutionId) {
        // Key preference: vehicle id, then name, then serial number; otherwise a fresh unresolved key
        String key;
        if (StringUtils.hasContent(vehicleId)) {
            key = ID_KEY_PREFIX + vehicleId.toLowerCase(Locale.ROOT);
        } else if (StringUtils.hasContent(vehicleName)) {
            key = ID_KEY_PREFIX + vehicleName.toLowerCase(Locale.ROOT);
        } else if (vehicleSerialNumber != 0) {
            key = SERIAL_KEY_PREFIX + vehicleSerialNumber;
        } else {
            // The counter goes up on every unresolved call, so the key is always new and such
            // observations are never merged.
            key = UNRESOLVED_KEY_PREFIX + mUnresolvedCount++;
        }

        Entry entry = mEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            mEntries.put(key, entry);
        }

        // The counter is raised before the callers check it, so the first distance detail for an
        // entry sees mDistanceCount equal to 1, even when a trip or the current vehicle created
        // the entry earlier.
        switch (contribution) {
            case DISTANCE -> entry.mDistanceCount++;
            case TRIP -> entry.mTripCount++;
            case CURRENT -> entry.mCurrentCount++;
            case UNSPECIFIED -> {
            }
        }

        // Resolution ids are recorded only while diagnostics are on; they play no part in choosing
        // the key.
        if (StringUtils.hasContent(vehicleResolutionId) && isDiagnosticEnabled()) {
            entry.mResolutionIdCount = addDiagnosticValue(entry.mResolutionIds, vehicleResolutionId, entry.mResolutionIdCount);
        }

        return entry;
    }

    void setName(Entry entry, String vehicleName) {
        if (StringUtils.hasContent(vehicleName)) {
            entry.mName = vehicleName;
        }
    }

    /**
     * Keeps an existing name; an empty incoming name is ignored by setName as well.
     */
    void setNameIfAbsent(Entry entry, String vehicleName) {
        if (!StringUtils.hasContent(entry.mName)) {
            setName(entry, vehicleName);
        }
    }

    void addVin(Entry entry, String vin) {
        // The raw VIN is sampled before validation, so invalid VINs still appear in the
        // diagnostics.
        if (isDiagnosticEnabled()) {
            entry.mRawVinCount = addDiagnosticValue(
                    entry.mRawVins,
                    VehicleMetadataDiagnostics.text(vin),
                    entry.mRawVinCount);
        }

        // An invalid VIN never replaces or clears a stored one. If a valid VIN is already present,
        // the attempt is only counted so logSummary can report it.
        if (VehicleIdNumberUtils.isInvalidVin(vin)) {
            if (StringUtils.hasContent(entry.mVin) && entry.mVinDowngradeAttemptCount < Integer.MAX_VALUE) {
                entry.mVinDowngradeAttemptCount++;
            }
            return;
        }

        // The first valid VIN wins. A later, different valid VIN only sets the conflict flag, so
        // the displayed VIN stays the first one seen.
        if (!StringUtils.hasContent(entry.mVin)) {
            entry.mVin = vin;
        } else if (!entry.mVin.equals(vin)) {
            entry.mHasVinConflict = true;
        }
    }

    Entry addCurrentVehicle(String currentVehicleId, long currentVehicleSerialNumber, Tractor currentTractor, boolean includePlateNumber) {
        return addCurrentVehicle(currentVehicleId, currentVehicleSerialNumber, null, currentTractor, includePlateNumber);
    }

    Entry addCurrentVehicle(String currentVehicleId, long currentVehicleSerialNumber, String currentLinkedAddress, Tractor currentTractor, boolean includePlateNumber) {
        boolean hasVehicleId = StringUtils.hasContent(currentVehicleId);
        // The tractor is used when there is no vehicle id, or when the id matches the tractor's
        // name ignoring case. For example, an id "T12" with a tractor named "t12" uses the
        // tractor.
        boolean usesTractorId = currentTractor != null
                && (!hasVehicleId || currentVehicleId.equalsIgnoreCase(currentTractor.getName()));

        String currentVehicleName;
        if (hasVehicleId) {
            currentVehicleName = currentVehicleId;
        } else if (usesTractorId) {
            currentVehicleName = currentTractor.getName();
        } else if (currentVehicleSerialNumber != 0) {
            currentVehicleName = "";
        } else {
            // No id, no usable tractor and a zero serial mean there is nothing to key on, so no
            // entry is made.
            return null;
        }

        // The same value is passed as both id and name, so the key becomes "id:" plus the
        // lowercased value whenever it has content.
        Entry entry = entryFor(currentVehicleName, currentVehicleName, currentVehicleSerialNumber, Contribution.CURRENT, null);
        if (StringUtils.hasContent(currentLinkedAddress) && isDiagnosticEnabled()) {
            entry.mLinkedAddressCount = addDiagnosticValue(
                    entry.mLinkedAddresses,
                    VehicleMetadataDiagnostics.text(currentLinkedAddress),
                    entry.mLinkedAddressCount);
        }
        // A tractor name overwrites any earlier name. For example, "t12" with plate "ABC" and
        // includePlateNumber set gives "t12 (ABC)", and the tractor's VIN goes through the usual
        // VIN rules.
        if (usesTractorId) {
            String tractorName = includePlateNumber
                    ? formatNameWithPlate(currentTractor.getName(), currentTractor.getPlate())
                    : currentTractor.getName();
            setName(entry, tractorName);
            addVin(entry, currentTractor.getVin());
        } else {
            setNameIfAbsent(entry, currentVehicleName);
        }
        return entry;
    }

    void addUsDistanceDetail(DaySummary.SummaryDistanceDetail distanceDetail) {
        Entry entry = entryFor(
                distanceDetail.getVehicleId(),
                distanceDetail.getVehicleName(),
                distanceDetail.getVehicleSerialNumber(),
                Contribution.DISTANCE,
                distanceDetail.getVehicleResolutionId());
        VehicleReadings readings = entry.getReadings();
        // The start odometer is taken from the first detail only, the one that made the count 1,
        // whatever its reading. The end odometer is overwritten by each later detail, so the
        // span runs from the first detail to the last one added.
        if (entry.mDistanceCount <= 1) {
            readings.setVehicleStartOdometer(distanceDetail.getStartOdometerInMiles());
        }
        readings.setVehicleEndOdometer(distanceDetail.getEndOdometerInMiles());
        addVin(entry, distanceDetail.getVehicleVin());
        // ELD details do not set the name here; for ELD vehicles the name comes from trips or the
        // current vehicle.
        if (!distanceDetail.isEldVehicle()) {
            setName(entry, formatNameWithPlate(distanceDetail.getVehicleName(), distanceDetail.getVehiclePlate()));
        }
    }

    Entry addUsTripDetail(DaySummary.SummaryTripDetail trip) {
        // Non-ELD trips are skipped and return null, because the distance details already name
        // those vehicles.
        if (!trip.isEldVehicle()) {
            return null;
        }
        Entry entry = entryFor(
                trip.getVehicleId(),
                trip.getVehicleName(),
                trip.getVehicleSerialNumber(),
                Contribution.TRIP,
                trip.getVehicleResolutionId());
        setName(entry, formatNameWithPlate(trip.getVehicleName(), trip.getVehiclePlate()));
        addVin(entry, trip.getVehicleVin());
        return entry;
    }

    void addCanadianDistanceDetail(DaySummary.SummaryDistanceDetail distanceDetail) {
        Entry entry = entryFor(
                distanceDetail.getVehicleId(),
                distanceDetail.getVehicleName(),
                distanceDetail.getVehicleSerialNumber(),
                Contribution.DISTANCE,
                distanceDetail.getVehicleResolutionId());
        VehicleReadings readings = entry.getReadings();
        // Excluded distance builds up over every detail for this vehicle before the totals below
        // subtract it.
        entry.mExcludedDistanceInMiles += distanceDetail.getExcludedDistanceInMiles();

        // The start odometer is clamped at zero before the span is taken; the end odometer is used
        // as given.
        double startOdometerInMiles = NumberUtils.clamp(distanceDetail.getStartOdometerInMiles(), 0.0, Double.MAX_VALUE).doubleValue();
        double endOdometerInMiles = distanceDetail.getEndOdometerInMiles();
        // First detail sets the total, later details add their spans. For example, a first detail
        // of 100 to 150 with 5 excluded gives total 50 and 45 without PC and YM. A second detail
        // of 200 to 230 with 3 excluded gives total 80 and 72, the end odometer becomes 230 and
        // the start stays 100.
        if (entry.mDistanceCount <= 1) {
            double totalDistance = endOdometerInMiles - startOdometerInMiles;
            readings.setVehicleTodayTotalDistance(totalDistance);
            readings.setVehicleTodayTotalDistanceWithoutPCAndYM(totalDistance - entry.mExcludedDistanceInMiles);
            readings.setVehicleStartOdometer(startOdometerInMiles);
            readings.setVehicleEndOdometer(endOdometerInMiles);
        } else {
            double totalDistance = readings.getVehicleTodayTotalDistance() + (endOdometerInMiles - startOdometerInMiles);
            readings.setVehicleTodayTotalDistance(totalDistance);
            readings.setVehicleTodayTotalDistanceWithoutPCAndYM(totalDistance - entry.mExcludedDistanceInMiles);
            readings.setVehicleEndOdometer(endOdometerInMiles);
        }
        addVin(entry, distanceDetail.getVehicleVin());
        if (!distanceDetail.isEldVehicle()) {
            setName(entry, distanceDetail.getVehicleName());
        }
    }

    Entry addCanadianTripDetail(DaySummary.SummaryTripDetail trip) {
        // ELD trips without a name are skipped too, so on the Canadian path a trip never creates
        // an entry keyed only by id or serial.
        if (!trip.isEldVehicle() || !StringUtils.hasContent(trip.getVehicleName())) {
            return null;
        }
        Entry entry = entryFor(
                trip.getVehicleId(),
                trip.getVehicleName(),
                trip.getVehicleSerialNumber(),
                Contribution.TRIP,
                trip.getVehicleResolutionId());
        setName(entry, trip.getVehicleName());
        addVin(entry, trip.getVehicleVin());
        return entry;
    }

    boolean isEmpty() {
        return mEntries.isEmpty();
    }

    /**
     * Returns a new list, so callers may change it without touching the map; the Entry objects
     * inside are shared.
     */
    List<Entry> getEntries() {
        return new ArrayList<>(mEntries.values());
    }

    /**
     * Entries with no name still add a separator, so three vehicles where the middle one is
     * unnamed give "A, , C" with ", "; an empty aggregator gives "".
     */
    String getVehicleNameText(String separator) {
        StringBuilder sb = new StringBuilder();
        boolean firstEntry = true;
        for (Entry entry : mEntries.values()) {
            if (!firstEntry) {
                sb.append(separator);
            }
            sb.append(entry.mName);
            firstEntry = false;
        }
        return sb.toString();
    }

    String getVehicleVinText(String separator) {
        StringBuilder sb = new StringBuilder();
        boolean firstEntry = true;
        for (Entry entry : mEntries.values()) {
            if (!firstEntry) {
                sb.append(separator);
            }
            sb.append(entry.mVin);
            firstEntry = false;
        }
        return sb.toString();
    }

    void logSummary(String headerBuildId, String driverLabel, int usDistanceDetailCount, int usTripDetailCount, String vehicleNameText, String vehicleVinText) {
        boolean debugEnabled = VehicleMetadataDiagnostics.isDebugEnabled();
        boolean warnEnabled = VehicleMetadataDiagnostics.isWarnEnabled();
        // With both levels off nothing is built. The diagnostic sets are also empty in that case,
        // because isDiagnosticEnabled stopped their collection.
        if (!debugEnabled && !warnEnabled) {
            return;
        }

        StringBuilder entriesSummary = new StringBuilder();
        List<String> concerns = new ArrayList<>();
        int observationCount = 0;
        int emittedEntrySummaryCount = 0;
        // Concerns are gathered for every entry, but detailed rows are written only for the first
        // MAX_SUMMARY_VEHICLES entries, and only under debug.
        for (Entry entry : mEntries.values()) {
            observationCount += entry.mDistanceCount + entry.mTripCount + entry.mCurrentCount;
            String key = VehicleMetadataDiagnostics.text(entry.mKey);
            if (!StringUtils.hasContent(entry.mName)) {
                concerns.add("missingName:" + key);
            }
            if (entry.mHasVinConflict) {
                concerns.add("vinConflict:" + key);
            }
            if (entry.mVinDowngradeAttemptCount > 0) {
                concerns.add("vinDowngradeAttempt:" + key + "x" + entry.mVinDowngradeAttemptCount);
            }
            if (debugEnabled && emittedEntrySummaryCount < MAX_SUMMARY_VEHICLES) {
                if (emittedEntrySummaryCount > 0) {
                    entriesSummary.append(", ");
                }
                entriesSummary.append(String.format(
                        Locale.US,
                        "{key=%1$s name=%2$s rawVins=%3$s displayVin=%4$s linkedAddresses=%5$s distance=%6$d trip=%7$d current=%8$d resolutions=%9$s resolutionIdsTotal=%10$d resolutionIdsEmitted=%11$d rawVinsTotal=%12$d rawVinsEmitted=%13$d linkedAddressesTotal=%14$d linkedAddressesEmitted=%15$d startOdometer=%16$.1f endOdometer=%17$.1f}",
                        key,
                        VehicleMetadataDiagnostics.text(entry.mName),
                        entry.mRawVins,
                        VehicleMetadataDiagnostics.text(entry.mVin),
                        entry.mLinkedAddresses,
                        entry.mDistanceCount,
                        entry.mTripCount,
                        entry.mCurrentCount,
                        entry.mResolutionIds,
                        entry.mResolutionIdCount,
                        entry.mResolutionIds.size(),
                        entry.mRawVinCount,
                        entry.mRawVins.size(),
                        entry.mLinkedAddressCount,
                        entry.mLinkedAddresses.size(),
                        entry.mReadings.getVehicleStartOdometer(),
                        entry.mReadings.getVehicleEndOdometer()));
                emittedEntrySummaryCount++;
            }
        }

        int vehicleCount = mEntries.size();
        // The report is flagged incomplete when rows were cut off or any diagnostic set dropped
        // values. Without debug no rows are written, so any non-empty aggregator counts as
        // incomplete, though that flag is only logged under debug.
        boolean diagnosticsIncomplete = emittedEntrySummaryCount < vehicleCount;
        if (!diagnosticsIncomplete) {
            for (Entry entry : mEntries.values()) {
                if (entry.mResolutionIdCount > entry.mResolutionIds.size()
                        || entry.mRawVinCount > entry.mRawVins.size()
                        || entry.mLinkedAddressCount > entry.mLinkedAddresses.size()) {
                    diagnosticsIncomplete = true;
                    break;
                }
            }
        }

        String summary = String.format(
                Locale.US,
                "headerBuildId=%1$s driver=%2$s distanceDetails=%3$d tripDetails=%4$d vehicles=%5$d observations=%6$d mergedObservations=%7$d renderedIds=%8$s renderedVins=%9$s",
                VehicleMetadataDiagnostics.text(headerBuildId),
                VehicleMetadataDiagnostics.text(driverLabel),
                usDistanceDetailCount,
                usTripDetailCount,
                vehicleCount,
                observationCount,
                Math.max(0, observationCount - vehicleCount),
                VehicleMetadataDiagnostics.text(vehicleNameText),
                VehicleMetadataDiagnostics.text(vehicleVinText));
        if (debugEnabled) {
            Logger.get().d(LOG_TAG, "headerVehicleSummary " + summary
                    + " rows=[" + entriesSummary + "]"
                    + " rowsShown=" + emittedEntrySummaryCount
                    + " diagnosticsIncomplete=" + diagnosticsIncomplete);
        }
        // The warning carries the concerns and the shared summary, but not the per-entry rows.
        if (warnEnabled && !concerns.isEmpty()) {
            Logger.get().w(LOG_TAG, "headerVehicleSummary concerns=" + concerns + " " + summary);
        }
    }

    /**
     * Gives "T12 (ABC)" for name "T12" and plate "ABC", and just the name when the plate is empty.
     * An empty name gives "" even when a plate is present.
     */
    static String formatNameWithPlate(String name, String plate) {
        if (!StringUtils.hasContent(name)) {
            return "";
        }
        return StringUtils.hasContent(plate)
                ? String.format(Locale.US, "%1$s (%2$s)", name, plate)
                : name;
    }

    /**
     * Diagnostic collection is allowed when either the debug or the warn level is on, which
     * matches the levels logSummary can write at.
     */
    private static boolean isDiagnosticEnabled() {
        return VehicleMetadataDiagnostics.isDebugEnabled() || VehicleMetadataDiagnostics.isWarnEnabled();
    }

    // Counts every distinct value, but keeps only a limited number of them for logging
    private static int addDiagnosticValue(Set<String> values, String value, int totalCount) {
        // Duplicates are detected only among the kept values, so once the set holds ten values,
        // every further value, even a repeated one, raises the total.
        if (values.contains(value)) {
            return totalCount;
        }
        // The total stops at Integer.MAX_VALUE instead of wrapping to a negative number.
        if (totalCount < Integer.MAX_VALUE) {
            if (values.size() < MAX_SUMMARY_VALUES_PER_VEHICLE) {
                values.add(value);
            }
            return totalCount + 1;
        }
        return totalCount;
    }
}
