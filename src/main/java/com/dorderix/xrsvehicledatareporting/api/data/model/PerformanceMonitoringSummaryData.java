/*
 * Response body of the performance-monitoring-summaries GET for one worker, built by Gson from the
 * JSON keys. It carries the worker id and name object, distance, fuel economy and fuel used as
 * nested value-and-unit objects, engine run time, four percentage figures and a status. Nested
 * objects stay null and numbers stay 0 when their keys are missing, so callers must null-check
 * getDistance, getFuelEconomy, getFuelUsed and getStatus. Setters allow the values to be set or
 * replaced after parsing.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class PerformanceMonitoringSummaryData
{
    @SerializedName("WorkerIdentifier")
    private String mWorkerId;

    @SerializedName("WorkerName")
    private WorkerNameData mWorkerName;

    @SerializedName("Distance")
    private DistanceData mDistance;

    @SerializedName("FuelEconomy")
    private FuelEconomyData mFuelEconomy;

    @SerializedName("FuelUsed")
    private FuelUsedData mFuelUsed;

    /**
     * Parsed as an int, so a fractional JSON value such as 12.5 makes Gson fail the whole response
     * instead of truncating it.
     */
    @SerializedName("EngineRunTime")
    private int mEngineRuntime;

    /**
     * Carries the response's numeric status code; it is null if the Status key is missing.
     */
    @SerializedName("Status")
    private StatusData mStatus;

    /**
     * This and the other three percentages are stored exactly as received; no range or sum is
     * enforced here.
     */
    @SerializedName("PercentHighSpeedTime")
    private float mHighSpeedTimePercent;

    @SerializedName("PercentIdleTime")
    private float mIdleTimePercent;

    @SerializedName("PercentTimeInCruiseControl")
    private float mTimeInCruiseControlPercent;

    @SerializedName("PercentTimeInTopGear")
    private float mTimeInTopGearPercent;

    /**
     * Has no SerializedName, so Gson matches it only to a JSON key spelled mTimestamp and writes
     * it back under that name; otherwise it is set through setTimestamp.
     */
    private String mTimestamp;

    public String getWorkerId()
    {
        return mWorkerId;
    }

    public void setWorkerId(String workerId)
    {
        this.mWorkerId = workerId;
    }

    public WorkerNameData getWorkerName()
    {
        return mWorkerName;
    }

    public void setWorkerName(WorkerNameData workerName)
    {
        this.mWorkerName = workerName;
    }

    public DistanceData getDistance()
    {
        return mDistance;
    }

    public void setDistance(DistanceData distance)
    {
        this.mDistance = distance;
    }

    public FuelEconomyData getFuelEconomy()
    {
        return mFuelEconomy;
    }

    public void setFuelEconomy(FuelEconomyData fuelEconomy)
    {
        this.mFuelEconomy = fuelEconomy;
    }

    public FuelUsedData getFuelUsed()
    {
        return mFuelUsed;
    }

    public void setFuelUsed(FuelUsedData fuelUsed)
    {
        this.mFuelUsed = fuelUsed;
    }

    public int getEngineRuntime()
    {
        return mEngineRuntime;
    }

    public void setEngineRuntime(int engineRuntime)
    {
        this.mEngineRuntime = engineRuntime;
    }

    public StatusData getStatus()
    {
        return mStatus;
    }

    public void setStatus(StatusData status)
    {
        this.mStatus = status;
    }

    public float getHighSpeedTimePercent()
    {
        return mHighSpeedTimePercent;
    }

    public void setHighSpeedTimePercent(float highSpeedTimePercent)
    {
        this.mHighSpeedTimePercent = highSpeedTimePercent;
    }

    public float getIdleTimePercent()
    {
        return mIdleTimePercent;
    }

    public void setIdleTimePercent(float idleTimePercent)
    {
        this.mIdleTimePercent = idleTimePercent;
    }

    public float getTimeInCruiseControlPercent()
    {
        return mTimeInCruiseControlPercent;
    }

    public void setTimeInCruiseControlPercent(float timeInCruiseControlPercent)
    {
        this.mTimeInCruiseControlPercent = timeInCruiseControlPercent;
    }

    public float getTimeInTopGearPercent()
    {
        return mTimeInTopGearPercent;
    }

    public void setTimeInTopGearPercent(float timeInTopGearPercent)
    {
        this.mTimeInTopGearPercent = timeInTopGearPercent;
    }

    public String getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.mTimestamp = timestamp;
    }
}
