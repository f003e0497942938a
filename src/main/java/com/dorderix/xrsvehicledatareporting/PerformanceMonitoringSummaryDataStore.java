/*
 * Persists a single performance monitoring summary in a private shared preferences file, with one
 * key per field. putSummaryData flattens the nested summary objects into those keys,
 * getSummaryData builds a new summary from them with defaults for missing keys, and clear empties
 * the file. Each put overwrites the previous snapshot, so only the latest summary is kept.
 * PerformanceMonitoring stores a snapshot after a successful retrieve and reads it back when a
 * retrieve fails.
 */
package com.dorderix.xrsvehicledatareporting;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorderix.xrsvehicledatareporting.api.data.model.DistanceData;
import com.dorderix.xrsvehicledatareporting.api.data.model.FuelEconomyData;
import com.dorderix.xrsvehicledatareporting.api.data.model.FuelUsedData;
import com.dorderix.xrsvehicledatareporting.api.data.model.PerformanceMonitoringSummaryData;
import com.dorderix.xrsvehicledatareporting.api.data.model.StatusData;
import com.dorderix.xrsvehicledatareporting.api.data.model.WorkerNameData;

/**
 * Stores and retrieves performance monitoring summary data via shared preferences
 */
public class PerformanceMonitoringSummaryDataStore {

    /**
     * Every instance opens the same preferences file under this name, so a store created in one
     * place reads what another instance wrote.
     */
    private static final String PERFMON_SUMMARY_PREFERENCES = "PerformanceMonitoringSummaryDataStore";

    // Summary data keys for summary data values
    private static final String
            KEY_DRIVER_ID = "DRIVER_ID",
            KEY_DRIVER_FIRST_NAME = "DRIVER_FIRST_NAME",
            KEY_DRIVER_LAST_NAME = "DRIVER_LAST_NAME",
            KEY_DRIVER_MIDDLE_NAME = "DRIVER_MIDDLE_NAME",
            KEY_STATUS_CODE = "STATUS_CODE",
            KEY_DISTANCE_UNIT = "DISTANCE_UNIT",
            KEY_DISTANCE_VALUE = "DISTANCE_VALUE",
            KEY_FUEL_ECONOMY_UNIT = "FUEL_ECONOMY_UNIT",
            KEY_FUEL_ECONOMY_VALUE = "FUEL_ECONOMY_VALUE",
            KEY_FUEL_USED_UNIT = "FUEL_USED_UNIT",
            KEY_FUEL_USED_VALUE = "FUEL_USED_VALUE",
            KEY_ENGINE_RUNTIME = "ENGINE_RUNTIME",
            KEY_HIGH_SPEED_PERCENT = "HIGH_SPEED_PERCENT",
            KEY_IDLE_PERCENT = "IDLE_PERCENT",
            KEY_CRUISE_CONTROL_PERCENT = "CRUISE_CONTROL_PERCENT",
            KEY_TOP_GEAR_PERCENT = "TOP_GEAR_PERCENT",
            KEY_TIMESTAMP = "TIMESTAMP";

    /**
     * Default for missing float keys, giving -1.0 for the distance, fuel and percent values when
     * nothing is stored; it is unboxed when passed to getFloat.
     */
    private static final Float DEFAULT_FLOAT = -1.0f;
    /**
     * Default for missing int keys, so an empty store yields status code 0 and engine runtime 0
     * rather than -1.
     */
    private static final int DEFAULT_INT = 0;
    /**
     * PerformanceMonitoring also uses this as the blank value for ids, names and units in its
     * placeholder summaries.
     */
    public static final String EMPTY_STRING = "";

    private final SharedPreferences mSharedPreferences;

    /**
     * Constructor
     * @param context Context, android context
     */
    PerformanceMonitoringSummaryDataStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        mSharedPreferences = context.getSharedPreferences(PERFMON_SUMMARY_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Store performance monitoring summary data to shared preferences
     * @param performanceMonitoringSummaryData, performance monitoring summary data object
     */
    void putSummaryData (PerformanceMonitoringSummaryData performanceMonitoringSummaryData) {
        // All edits stay in this editor until apply. If a nested object such as the worker name or
        // status is null, the NullPointerException thrown here leaves the stored snapshot
        // unchanged.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_DRIVER_ID, performanceMonitoringSummaryData.getWorkerId());
        editor.putString(KEY_DRIVER_FIRST_NAME, performanceMonitoringSummaryData.getWorkerName().getFirst());
        editor.putString(KEY_DRIVER_LAST_NAME, performanceMonitoringSummaryData.getWorkerName().getLast());
        editor.putString(KEY_DRIVER_MIDDLE_NAME, performanceMonitoringSummaryData.getWorkerName().getMiddle());
        editor.putInt(KEY_STATUS_CODE, performanceMonitoringSummaryData.getStatus().getStatusCode());
        // Only the unit name string is stored; the numeric unit that setUnit holds is neither
        // written nor restored.
        editor.putString(KEY_DISTANCE_UNIT, performanceMonitoringSummaryData.getDistance().getDistanceUnit());
        editor.putFloat(KEY_DISTANCE_VALUE, performanceMonitoringSummaryData.getDistance().getValue());
        editor.putString(KEY_FUEL_ECONOMY_UNIT, performanceMonitoringSummaryData.getFuelEconomy().getFuelEconomyUnit());
        editor.putFloat(KEY_FUEL_ECONOMY_VALUE, performanceMonitoringSummaryData.getFuelEconomy().getValue());
        editor.putString(KEY_FUEL_USED_UNIT, performanceMonitoringSummaryData.getFuelUsed().getLiquidVolumeUnit());
        editor.putFloat(KEY_FUEL_USED_VALUE, performanceMonitoringSummaryData.getFuelUsed().getValue());
        editor.putInt(KEY_ENGINE_RUNTIME, performanceMonitoringSummaryData.getEngineRuntime());
        editor.putFloat(KEY_HIGH_SPEED_PERCENT, performanceMonitoringSummaryData.getHighSpeedTimePercent());
        editor.putFloat(KEY_IDLE_PERCENT, performanceMonitoringSummaryData.getIdleTimePercent());
        editor.putFloat(KEY_CRUISE_CONTROL_PERCENT, performanceMonitoringSummaryData.getTimeInCruiseControlPercent());
        editor.putFloat(KEY_TOP_GEAR_PERCENT, performanceMonitoringSummaryData.getTimeInTopGearPercent());
        // Passing a null timestamp removes the key, so it reads back as an empty string.
        editor.putString(KEY_TIMESTAMP, performanceMonitoringSummaryData.getTimestamp());
        // apply updates the in-memory values at once and writes to disk in the background, without
        // reporting a failure.
        editor.apply();
    }

    /**
     * Retrieve performance monitoring summary data from shared preferences
     * @return PerformanceMonitoringSummaryData, summary data object that holds summary data from
     * shared preferences
     */
    PerformanceMonitoringSummaryData getSummaryData () {
        // A new object is built on every call and is never null. After clear, or before any put,
        // it holds an empty worker id and names, status 0, engine runtime 0 and -1.0 for every
        // float value.
        PerformanceMonitoringSummaryData performanceMonitoringSummaryData = new PerformanceMonitoringSummaryData();
        // Get summary data from shared preferences
        performanceMonitoringSummaryData.setWorkerId(mSharedPreferences.getString(KEY_DRIVER_ID, EMPTY_STRING));
        // Nested objects are rebuilt field by field because shared preferences holds only flat
        // values.
        WorkerNameData workerNameData = new WorkerNameData();
        workerNameData.setFirst(mSharedPreferences.getString(KEY_DRIVER_FIRST_NAME, EMPTY_STRING));
        workerNameData.setLast(mSharedPreferences.getString(KEY_DRIVER_LAST_NAME, EMPTY_STRING));
        workerNameData.setMiddle(mSharedPreferences.getString(KEY_DRIVER_MIDDLE_NAME, EMPTY_STRING));
        performanceMonitoringSummaryData.setWorkerName(workerNameData);
        StatusData statusData = new StatusData();
        // getInt throws ClassCastException if this key holds a value of another type.
        statusData.setStatusCode(mSharedPreferences.getInt(KEY_STATUS_CODE, DEFAULT_INT));
        performanceMonitoringSummaryData.setStatus(statusData);
        DistanceData distanceData = new DistanceData();
        distanceData.setDistanceUnit(mSharedPreferences.getString(KEY_DISTANCE_UNIT, EMPTY_STRING));
        distanceData.setValue(mSharedPreferences.getFloat(KEY_DISTANCE_VALUE, DEFAULT_FLOAT));
        performanceMonitoringSummaryData.setDistance(distanceData);
        FuelEconomyData fuelEconomyData = new FuelEconomyData();
        fuelEconomyData.setFuelEconomyUnit(mSharedPreferences.getString(KEY_FUEL_ECONOMY_UNIT, EMPTY_STRING));
        fuelEconomyData.setValue(mSharedPreferences.getFloat(KEY_FUEL_ECONOMY_VALUE, DEFAULT_FLOAT));
        performanceMonitoringSummaryData.setFuelEconomy(fuelEconomyData);
        FuelUsedData fuelUsedData = new FuelUsedData();
        fuelUsedData.setLiquidVolumeUnit(mSharedPreferences.getString(KEY_FUEL_USED_UNIT, EMPTY_STRING));
        fuelUsedData.setValue(mSharedPreferences.getFloat(KEY_FUEL_USED_VALUE, DEFAULT_FLOAT));
        performanceMonitoringSummaryData.setFuelUsed(fuelUsedData);
        performanceMonitoringSummaryData.setEngineRuntime(mSharedPreferences.getInt(KEY_ENGINE_RUNTIME, DEFAULT_INT));
        performanceMonitoringSummaryData.setHighSpeedTimePercent(mSharedPreferences.getFloat(KEY_HIGH_SPEED_PERCENT, DEFAULT_FLOAT));
        performanceMonitoringSummaryData.setIdleTimePercent(mSharedPreferences.getFloat(KEY_IDLE_PERCENT, DEFAULT_FLOAT));
        performanceMonitoringSummaryData.setTimeInCruiseControlPercent(mSharedPreferences.getFloat(KEY_CRUISE_CONTROL_PERCENT, DEFAULT_FLOAT));
        performanceMonitoringSummaryData.setTimeInTopGearPercent(mSharedPreferences.getFloat(KEY_TOP_GEAR_PERCENT, DEFAULT_FLOAT));
        performanceMonitoringSummaryData.setTimestamp(mSharedPreferences.getString(KEY_TIMESTAMP, EMPTY_STRING));
        return performanceMonitoringSummaryData;
    }

    /**
     * Clear all stored summary data
     */
    void clear() {
        // Removes every key in this preferences file, not only the ones putSummaryData writes;
        // apply makes the removal visible at once and writes it to disk in the background.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
