/*
 * Builds the vehicle rows of a daily log header from a DaySummary: vehicle names, VINs, start and
 * end odometers, and either engine-hour ranges (US) or today's distance (Canadian). Each builder
 * feeds the summary's distance details and then its trip details into a new
 * HeaderVehicleAggregator. In view mode, when the OBC is linked to the driver, it also adds the
 * linked vehicle. It then formats one numbered line per aggregator entry. The strings are stored
 * in an immutable instance read through getters. A US build leaves the distance row empty, and a
 * Canadian build leaves the engine-hours row empty.
 */
package com.dorderix.hos.logview;

import com.dorderix.geo.contract.GeoConstants;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.vehicleReadings.VehicleReadings;
import com.pelrarel.ignition.application.hos.graphiclog.logic.DaySummary;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.obc.LinkedObc;

import java.util.List;
import java.util.Locale;

final class DailyHeaderVehicleRows {
    /**
     * DISPLAY_SEPARATOR joins items that share one line (names, VINs, engine-hour ranges), while
     * NEW_LINE_SEPARATOR puts each numbered odometer or distance entry on its own line.
     */
    static final String DISPLAY_SEPARATOR = "; ";
    static final String NEW_LINE_SEPARATOR = "\n";
    private static final String KILOMETERS_UNITS = "km";

    /**
     * Supplied by the caller; the Tractor it returns for the linked OBC's device id is passed
     * straight into addCurrentVehicle.
     */
    interface AddressLookup {
        Tractor find(String obcDeviceId);
    }

    interface EldLoginState {
        boolean isActive();
    }

    /**
     * Finished display strings; a row the chosen builder does not produce holds an empty string.
     */
    private final String mVehicleIds;
    private final String mVehicleVins;
    private final String mStartEndOdometers;
    private final String mStartEndEngineHours;
    private final String mDistanceToday;

    private DailyHeaderVehicleRows(String vehicleIds, String vehicleVins, String startEndOdometers,
            String startEndEngineHours, String distanceToday) {
        mVehicleIds = vehicleIds;
        mVehicleVins = vehicleVins;
        mStartEndOdometers = startEndOdometers;
        mStartEndEngineHours = startEndEngineHours;
        mDistanceToday = distanceToday;
    }

    String getVehicleIds() {
        return mVehicleIds;
    }

    String getVehicleVins() {
        return mVehicleVins;
    }

    String getStartEndOdometers() {
        return mStartEndOdometers;
    }

    String getStartEndEngineHours() {
        return mStartEndEngineHours;
    }

    String getDistanceToday() {
        return mDistanceToday;
    }

    /**
     * Returns true only if the OBC reports an association and either its driver id equals username
     * or the ELD login is active. A null driver id leaves the result to the login state. For
     * example, an associated OBC with driver id "a", username "b" and an inactive login gives
     * false. linkedObc must not be null, because getDriverId is called on it first.
     */
    static boolean isLinkedToDriver(LinkedObc linkedObc, String username, EldLoginState eldLoginState) {
        String obcUser = linkedObc.getDriverId();
        return linkedObc.isAssociatedToDriver() && ((obcUser != null && obcUser.equals(username)) || eldLoginState.isActive());
    }

    static DailyHeaderVehicleRows buildUs(DaySummary summary, boolean fromViewMode,
            LinkedObc linkedObc, String username, EldLoginState eldLoginState,
            AddressLookup addressLookup, String noOdometerDefaultDisplay, String tag) {
        StringBuilder vehicleId = new StringBuilder();
        StringBuilder vehicleVin = new StringBuilder();
        StringBuilder odometer = new StringBuilder();
        StringBuilder engineUsageTime = new StringBuilder();

        HeaderVehicleAggregator vehicleAgg = new HeaderVehicleAggregator();
        // Distance details are added before trip details, and the aggregator is shared by every
        // later step, so this order decides which entries exist when trips and the current vehicle
        // arrive.
        for (DaySummary.SummaryDistanceDetail detail : summary.getDistanceDetails()) {
            vehicleAgg.addUsDistanceDetail(detail);
        }

        // Counts the engine-hour ranges already written, so the separator goes between ranges and
        // never before the first one. A trip for which addUsTripDetail returns null adds no range
        // and does not advance the count.
        int i = 0;
        for (DaySummary.SummaryTripDetail detail : summary.getTripDetails()) {
            HeaderVehicleAggregator.Entry entry = vehicleAgg.addUsTripDetail(detail);
            if (entry != null) {
                if (i > 0) {
                    engineUsageTime.append(DISPLAY_SEPARATOR);
                }
                engineUsageTime.append(
                        String.format(
                                Locale.getDefault(),
                                "%1$s - %2$s",
                                GraphicLogUtils.getHoursInUnitText(detail.getStartEngineHours()),
                                GraphicLogUtils.getHoursInUnitText(detail.getEndEngineHours()))
                );
                i++;
            }
        }

        // The linked vehicle is only merged in view mode and only when isLinkedToDriver holds;
        // otherwise the rows come from the day's records alone.
        if (fromViewMode && isLinkedToDriver(linkedObc, username, eldLoginState)) {
            long serialNo = linkedObc.getSerialNoLong();
            HeaderVehicleAggregator.Entry entry = vehicleAgg.addCurrentVehicle(
                    linkedObc.getVehicleName(),
                    serialNo,
                    linkedObc.getObcDeviceId(),
                    addressLookup.find(linkedObc.getObcDeviceId()),
                    true
            );
            if (summary.isFinalOdometerValid() && entry != null) {
                VehicleReadings vehReading = entry.getReadings();
                // A positive start odometer already taken from the day's records is kept, and the
                // summary's start fills in only when that value is zero or negative. The end
                // odometer is always replaced by the summary's end.
                if (vehReading.getVehicleStartOdometer() <= 0) {
                    vehReading.setVehicleStartOdometer(summary.getStartOdometerInMiles());
                }
                vehReading.setVehicleEndOdometer(summary.getEndOdometerInMiles());
            }

            if (summary.isFinalEngineHoursValid() && linkedObc.isEldVehicle()) {
                // Uses the builder's length instead of the trip counter, so the separator is right
                // even when no trip range was written earlier.
                if (engineUsageTime.length() > 0) {
                    engineUsageTime.append(DISPLAY_SEPARATOR);
                }
                engineUsageTime.append(String.format(
                        Locale.getDefault(),
                        "%1$s - %2$s",
                        GraphicLogUtils.getHoursInUnitText(summary.getStartEngineHours()),
                        GraphicLogUtils.getHoursInUnitText(summary.getEndEngineHours()))
                );
            }
        }

        // With no entries, the odometer row shows the caller's placeholder and the vehicle id and
        // VIN rows stay empty.
        if (vehicleAgg.isEmpty()) {
            odometer.append(noOdometerDefaultDisplay);
            vehicleVin.append("");
            vehicleId.append("");
        } else {
            List<HeaderVehicleAggregator.Entry> entries = vehicleAgg.getEntries();
            for (int i1 = 0; i1 < entries.size(); i1++) {
                VehicleReadings vehicleReadings = entries.get(i1).getReadings();
                if (i1 > 0) {
                    odometer.append(NEW_LINE_SEPARATOR);
                }
                // US odometers stay in miles and are rounded to whole numbers, for example a start
                // of 1000.4 and an end of 1120.6 print as 1000 and 1121. Locale.CANADA fixes the
                // number formatting whatever the device locale is.
                odometer.append(String.format(
                        Locale.CANADA,
                        "%1$d) %2$s %3$s - %4$s %5$s",
                        i1 + 1,
                        Math.round(vehicleReadings.getVehicleStartOdometer()),
                        GeoConstants.MILES_ABBREVIATION,
                        Math.round(vehicleReadings.getVehicleEndOdometer()),
                        GeoConstants.MILES_ABBREVIATION));
            }
            vehicleId.append(vehicleAgg.getVehicleNameText(DISPLAY_SEPARATOR));
            vehicleVin.append(vehicleAgg.getVehicleVinText(DISPLAY_SEPARATOR));
        }

        // Logging happens after the id and VIN strings are final, so the log records exactly what
        // the header will show, together with the input detail counts.
        vehicleAgg.logSummary(tag, username,
                summary.getDistanceDetails().size(), summary.getTripDetails().size(),
                vehicleId.toString(), vehicleVin.toString());

        // A US header carries engine hours but no distance-today row, so that field is empty.
        return new DailyHeaderVehicleRows(
                vehicleId.toString(),
                vehicleVin.toString(),
                odometer.toString(),
                engineUsageTime.toString(),
                "");
    }

    static DailyHeaderVehicleRows buildCanadian(DaySummary summary, boolean fromViewMode,
            LinkedObc linkedObc, String username, EldLoginState eldLoginState,
            AddressLookup addressLookup, String noOdometerDefaultDisplay,
            String noDistanceTodayDefaultDisplay, String tag) {
        StringBuilder vehicleId = new StringBuilder();
        StringBuilder vehicleVin = new StringBuilder();
        StringBuilder odometer = new StringBuilder();
        StringBuilder distanceToday = new StringBuilder();

        HeaderVehicleAggregator vehicleAgg = new HeaderVehicleAggregator();
        for (DaySummary.SummaryDistanceDetail distanceDetail : summary.getDistanceDetails()) {
            vehicleAgg.addCanadianDistanceDetail(distanceDetail);
        }

        for (DaySummary.SummaryTripDetail tripDetail : summary.getTripDetails()) {
            // The entries returned for Canadian trips are not used, because this layout shows no
            // engine hours.
            vehicleAgg.addCanadianTripDetail(tripDetail);
        }

        if (fromViewMode && isLinkedToDriver(linkedObc, username, eldLoginState)) {
            long serialNo = linkedObc.getSerialNoLong();
            HeaderVehicleAggregator.Entry entry = vehicleAgg.addCurrentVehicle(
                    linkedObc.getVehicleName(),
                    serialNo,
                    linkedObc.getObcDeviceId(),
                    addressLookup.find(linkedObc.getObcDeviceId()),
                    false
            );
            if (summary.isFinalOdometerValid() && entry != null) {
                VehicleReadings vehReading = entry.getReadings();
                // The summary's start odometer is clamped to zero or more (-5.0 becomes 0.0)
                // before it is used. The end odometer is taken as it is.
                double startOdometer = NumberUtils.clamp(summary.getStartOdometerInMiles(), 0.0, Double.MAX_VALUE)
                        .doubleValue();
                double endOdometer = summary.getEndOdometerInMiles();
                // Comes from the entry, and is subtracted from each total to give the second
                // figure, which the distance row later displays.
                double excludedDistance = entry.getExcludedDistanceInMiles();

                // Without a distance detail, today's span starts the total; otherwise it is added to it
                if (!entry.hasDistanceDetail()) {
                    // When the entry has no distance detail, the linked vehicle's own span is the
                    // whole day's distance. Example: start 1000.0 mi, end 1120.0 mi, excluded 20.0
                    // mi gives a total of 120.0 and 100.0 without excluded distance.
                    double todayEndOdometer = endOdometer - startOdometer;
                    vehReading.setVehicleTodayTotalDistance(todayEndOdometer);
                    vehReading.setVehicleTodayTotalDistanceWithoutPCAndYM(todayEndOdometer - excludedDistance);

                    vehReading.setVehicleStartOdometer(startOdometer);
                    vehReading.setVehicleEndOdometer(endOdometer);
                } else {
                    // The entry already has a distance from the day's records, so the linked
                    // vehicle's span is added to the existing total. The start odometer is left
                    // unchanged and only the end reading moves forward.
                    double totalDistanceTodayMiles = vehReading.getVehicleTodayTotalDistance()
                            + (endOdometer - startOdometer);
                    vehReading.setVehicleTodayTotalDistance(totalDistanceTodayMiles);
                    vehReading.setVehicleTodayTotalDistanceWithoutPCAndYM(totalDistanceTodayMiles - excludedDistance);
                    vehReading.setVehicleEndOdometer(endOdometer);
                }
            }
        }

        if (vehicleAgg.isEmpty()) {
            vehicleVin.append("");
            vehicleId.append("");
            odometer.append(noOdometerDefaultDisplay);
            distanceToday.append(noDistanceTodayDefaultDisplay);
        } else {
            List<HeaderVehicleAggregator.Entry> entries = vehicleAgg.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                VehicleReadings vehicleReadings = entries.get(i).getReadings();
                if (i > 0) {
                    odometer.append(NEW_LINE_SEPARATOR);
                    distanceToday.append(NEW_LINE_SEPARATOR);
                }

                // Stored readings are in miles and converted to kilometres before rounding. For
                // example, if the conversion gives 1609.3 and 1802.5 km for the first entry, the
                // line reads 1) 1609 km - 1803 km. %d fits because Math.round on a double returns
                // a long.
                odometer.append(String.format(
                        Locale.CANADA,
                        "%1$d) %2$d %3$s - %4$d %5$s",
                        i + 1,
                        Math.round(GeoUtils.milesToKm(vehicleReadings.getVehicleStartOdometer())),
                        KILOMETERS_UNITS,
                        Math.round(GeoUtils.milesToKm(vehicleReadings.getVehicleEndOdometer())),
                        KILOMETERS_UNITS));

                // The distance row uses the total with the excluded distance removed, not the
                // plain total. The value is rounded to one decimal by NumberUtils and then to a
                // whole number by Math.round.
                distanceToday.append(String.format(
                        Locale.CANADA,
                        "%1$d) %2$d %3$s",
                        i + 1,
                        Math.round(NumberUtils.roundDouble(
                                GeoUtils.milesToKm(vehicleReadings.getVehicleTodayTotalDistanceWithoutPCAndYM()), 1)),
                        KILOMETERS_UNITS));
            }
            // Vehicle names and VINs are built by the aggregator as single lines joined by
            // DISPLAY_SEPARATOR, unlike the numbered per-entry rows above.
            vehicleId.append(vehicleAgg.getVehicleNameText(DISPLAY_SEPARATOR));
            vehicleVin.append(vehicleAgg.getVehicleVinText(DISPLAY_SEPARATOR));
        }

        vehicleAgg.logSummary(tag, username,
                summary.getDistanceDetails().size(), summary.getTripDetails().size(),
                vehicleId.toString(), vehicleVin.toString());

        // A Canadian header carries today's distance but no engine-hour row, so that field is
        // empty.
        return new DailyHeaderVehicleRows(
                vehicleId.toString(),
                vehicleVin.toString(),
                odometer.toString(),
                "",
                distanceToday.toString());
    }
}
