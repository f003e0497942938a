/*
 * Copies one vehicle data snapshot and replaces readings that are too old or unusable with marker
 * values. The constructor first copies every value from the source, then overwrites the position
 * fields with the GpsLocation invalid constants when there is no valid relay GPS connection. After
 * that it sets engine-hour and odometer fields to -1 when their time since last valid reading
 * exceeds timeToLive. A stale total invalidates both the total and the since-engine-on value,
 * while a stale power-cycle reading invalidates only the since-engine-on value. All setters except
 * setStateCode are private, so the state code is the only value that can change after
 * construction.
 */
package com.pelrarel.ignition.application.vehicle.util;

import com.dorderix.container.Logger;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.vehicle.contract.IVehicleInfo;

import java.util.Locale;

public class ValidatedVehicleInfo
{
  /**
   * Tag for the debug messages logged when a reading is marked invalid.
   */
  private final static String LOG_TAG = ValidatedVehicleInfo.class.getSimpleName();

  // information gathering from vehicle
  private float mLatitude;
  private float mLongitude;
  /**
   * Copied unchanged and never checked against timeToLive.
   */
  private short mDistanceSinceValidCoordinate;

  // vehicle messages - odometer
  private double mOdometerMiles;
  /**
   * Copied as is and kept even when the odometer readings are stale.
   */
  private float mOdometerAtPowerCycle;
  /**
   * Holds -1 when either the odometer or the odometer at power cycle is older than timeToLive.
   */
  private float mAccumulatedMilesSinceEngineOn;

  /**
   * Holds -1 when the total engine hours are older than timeToLive.
   */
  private double mEngineHours;
  /**
   * Holds -1 when either the total engine hours or the engine hours at power cycle are older than
   * timeToLive.
   */
  private float mElapsedHoursSinceEngineOn;

  private int mStateCode;

  /**
   * Each age is compared with a strict greater-than, so a reading exactly timeToLive old still
   * counts as valid. For example, with timeToLive 30 an age of 30 keeps the value and an age of 31
   * sets it to -1.
   */
  public ValidatedVehicleInfo(IVehicleInfo vehicleInfo, int timeToLive, boolean hasValidRelayGPSConnection)
  {
    // Gps position
    setLatitude(vehicleInfo.getLatitude());
    setLongitude(vehicleInfo.getLongitude());
    setStateCode(vehicleInfo.getStateCode());

    // initialize temporarily
    setOdometerMiles(vehicleInfo.getOdometerMiles());
    setAccumulatedMilesSinceEngineOn(vehicleInfo.getAccumulatedMilesSinceEngineOn());
    setOdometerAtPowerCycle(vehicleInfo.getOdometerAtEnginePowerCycle());

    setEngineHours(vehicleInfo.getEngineHours());
    setElapsedHoursSinceEngineOn(vehicleInfo.getElapsedHoursSinceEngineOn());
    setDistanceSinceValidCoordinate(vehicleInfo.getDistanceSinceValidCoordinate());

    // Without a valid relay GPS connection the position information is not used, so
    // set the position values to unknown.
    if (!hasValidRelayGPSConnection) {
      // The copy above runs first, so these invalid markers replace whatever position the vehicle
      // reported.
      setLatitude(GpsLocation.GPS_LATITUDE_INVALID_VALUE);
      setLongitude(GpsLocation.GPS_LONGITUDE_INVALID_VALUE);
      setStateCode(GpsLocation.GPS_STATE_CODE_INVALID_VALUE);
    }

    // Engine hours
    if (vehicleInfo.getTimeSinceValidTotalEngineHours() > timeToLive)
    {
      // A stale total also makes the since-engine-on value useless, so both become -1. The else-if
      // means the power-cycle check is skipped here.
      Logger.get().d(LOG_TAG, String.format(Locale.US, "All EngineHours invalid because time since valid total engine hours(%1$d) > time to live(%2$d)", vehicleInfo.getTimeSinceValidTotalEngineHours(), timeToLive));
      setEngineHours(-1);
      setElapsedHoursSinceEngineOn(-1);
    }
    else if (vehicleInfo.getTimeSinceValidEngineHoursAtPowerCycle() > timeToLive)
    {
      // Only the elapsed value is cleared, and the total engine hours are kept.
      Logger.get().d(LOG_TAG, String.format(Locale.US, "ElapsedEngineHour invalid because time since valid engine hours at power cycle(%1$d) > time to live(%2$d)", vehicleInfo.getTimeSinceValidEngineHoursAtPowerCycle(), timeToLive));
      setElapsedHoursSinceEngineOn(-1);
    }

    // odometer
    if (vehicleInfo.getTimeSinceValidOdometer() > timeToLive)
    {
      // Same rule as engine hours: a stale total odometer clears both the total and the
      // accumulated miles.
      Logger.get().d(LOG_TAG, String.format(Locale.US, "All Odometers invalid because time since valid odometer(%1$d) > time to live(%2$d)", vehicleInfo.getTimeSinceValidOdometer(), timeToLive));
      setOdometerMiles(-1);
      setAccumulatedMilesSinceEngineOn(-1);
    }
    else if (vehicleInfo.getTimeSinceValidOdometerAtPowerCycle() > timeToLive)
    {
      // Only the accumulated miles are cleared, and the odometer total is kept.
      Logger.get().d(LOG_TAG, String.format(Locale.US, "AccumulatedOdometer invalid because time since valid distance since engine on(%1$d) > time to live(%2$d)", vehicleInfo.getTimeSinceValidOdometerAtPowerCycle(), timeToLive));
      setAccumulatedMilesSinceEngineOn(-1);
    }
  }

  private void setOdometerAtPowerCycle(float odometerAtPowerCycle)
  {
    mOdometerAtPowerCycle = odometerAtPowerCycle;
  }

  private void setLatitude(float latitude)
  {
    mLatitude = latitude;
  }

  private void setLongitude(float longitude)
  {
    mLongitude = longitude;
  }

  private void setOdometerMiles(double odometerMiles)
  {
    mOdometerMiles = odometerMiles;
  }

  private void setEngineHours(double engineHours)
  {
    mEngineHours = engineHours;
  }

  private void setAccumulatedMilesSinceEngineOn(float accumulatedMilesSinceEngineOn)
  {
    mAccumulatedMilesSinceEngineOn = accumulatedMilesSinceEngineOn;
  }

  private void setElapsedHoursSinceEngineOn(float elapsedHoursSinceEngineOn)
  {
    mElapsedHoursSinceEngineOn = elapsedHoursSinceEngineOn;
  }

  private void setDistanceSinceValidCoordinate(short distanceSinceValidCoordinate)
  {
    mDistanceSinceValidCoordinate = distanceSinceValidCoordinate;
  }

  public float getLatitude()
  {
    return mLatitude;
  }

  public float getLongitude()
  {
    return mLongitude;
  }

  public double getOdometerMiles()
  {
    return mOdometerMiles;
  }

  public double getEngineHours()
  {
    return mEngineHours;
  }

  public float getOdometerAtPowerCycle()
  {
    return mOdometerAtPowerCycle;
  }

  public float getAccumulatedMilesSinceEngineOn()
  {
    return mAccumulatedMilesSinceEngineOn;
  }

  public float getElapsedHoursSinceEngineOn()
  {
    return mElapsedHoursSinceEngineOn;
  }

  public short getDistanceSinceValidCoordinate()
  {
    return mDistanceSinceValidCoordinate;
  }

  public int getStateCode()
  {
    return mStateCode;
  }

  /**
   * Public, unlike the other setters, so callers can replace the state code after construction.
   */
  public void setStateCode(int mStateCode)
  {
    this.mStateCode = mStateCode;
  }

}
