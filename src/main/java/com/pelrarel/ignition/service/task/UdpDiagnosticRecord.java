/*
 * Holds one diagnostic record with its time, status, position, state code, odometer, engine hours
 * and sequence id in final fields. It is built either from raw values or from a Gson JsonObject,
 * and asJson writes the fields back under the same key constants that the JSON constructor reads.
 * The getters only return the stored fields.
 */
package com.pelrarel.ignition.service.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorderix.utility.datetime.DTDateTime;

public class UdpDiagnosticRecord
{
  /**
   * These key names are shared by the JSON constructor and asJson, so renaming one changes both
   * the parsed and the written form.
   */
  private static final String JSON_KEY_TIMESTAMP = "timestamp";
  private static final String JSON_KEY_STATUS = "status";
  private static final String JSON_KEY_LATITUDE = "latitude";
  private static final String JSON_KEY_LONGITUDE = "longitude";
  private static final String JSON_KEY_STATE_CODE = "state_code";
  private static final String JSON_KEY_ODOMETER = "odometer";
  private static final String JSON_KEY_ENGINE_HOURS = "engine_hours";
  private static final String JSON_KEY_SEQUENCE_ID = "sequence_id";

  private final DTDateTime mTimestamp;
  private final int mStatus;
  private final float mLatitude;
  private final float mLongitude;
  private final int mStateCode;
  private final float mOdometer;
  private final float mEngineHours;
  /**
   * Stored as a short, so it holds -32768 to 32767.
   */
  private final short mSequenceId;

  public UdpDiagnosticRecord(DTDateTime timestamp, int status, float latitude, float longitude, int stateCode, float odometer, float engineHours, short sequenceId)
  {
    mTimestamp = timestamp;
    mStatus = status;
    mLatitude = latitude;
    mLongitude = longitude;
    mStateCode = stateCode;
    mOdometer = odometer;
    mEngineHours = engineHours;
    mSequenceId = sequenceId;
  }

  /**
   * json.get returns null for an absent key, and the check below throws IllegalArgumentException
   * only when timestamp, status or sequence_id is absent.
   */
  public UdpDiagnosticRecord(JsonObject json) throws IllegalArgumentException
  {
    final JsonElement recordTimestamp = json.get(JSON_KEY_TIMESTAMP);
    final JsonElement recordStatus = json.get(JSON_KEY_STATUS);
    final JsonElement latitude = json.get(JSON_KEY_LATITUDE);
    final JsonElement longitude = json.get(JSON_KEY_LONGITUDE);
    final JsonElement stateHours = json.get(JSON_KEY_STATE_CODE);
    final JsonElement odometer = json.get(JSON_KEY_ODOMETER);
    final JsonElement engineHours = json.get(JSON_KEY_ENGINE_HOURS);
    final JsonElement sequenceId = json.get(JSON_KEY_SEQUENCE_ID);

    if(recordTimestamp == null ||
        recordStatus == null ||
        sequenceId == null)
    {
      throw new IllegalArgumentException("Missing JSON key when parsing UDP diagnostic record!");
    }
    // The timestamp is read as a long and handed to the DTDateTime constructor, while asJson
    // writes getTime() back under the same key.
    mTimestamp = new DTDateTime(recordTimestamp.getAsLong());
    mStatus = recordStatus.getAsInt();
    mLatitude = latitude.getAsFloat();
    mLongitude = longitude.getAsFloat();
    mStateCode = stateHours.getAsInt();
    mOdometer = odometer.getAsFloat();
    mEngineHours = engineHours.getAsFloat();
    // getAsShort narrows the JSON number the way a Java cast does, so a value such as 32768
    // becomes -32768.
    mSequenceId = sequenceId.getAsShort();
  }

  /**
   * All eight fields are written, one property for each key constant.
   */
  public JsonObject asJson()
  {
    final JsonObject json = new JsonObject();
    json.addProperty(JSON_KEY_TIMESTAMP, mTimestamp.getTime());
    json.addProperty(JSON_KEY_STATUS, mStatus);
    json.addProperty(JSON_KEY_LATITUDE, mLatitude);
    json.addProperty(JSON_KEY_LONGITUDE, mLongitude);
    json.addProperty(JSON_KEY_STATE_CODE, mStateCode);
    json.addProperty(JSON_KEY_ODOMETER, mOdometer);
    json.addProperty(JSON_KEY_ENGINE_HOURS, mEngineHours);
    json.addProperty(JSON_KEY_SEQUENCE_ID, mSequenceId);
    return json;
  }

  public DTDateTime getTimestamp()
  {
    return mTimestamp;
  }

  public int getStatus()
  {
    return mStatus;
  }

  public short getSequenceId()
  {
    return mSequenceId;
  }

  public float getLatitude()
  {
    return mLatitude;
  }

  public float getLongitude()
  {
    return mLongitude;
  }

  public int getStateCode()
  {
    return mStateCode;
  }

  public float getOdometer()
  {
    return mOdometer;
  }

  public float getEngineHours()
  {
    return mEngineHours;
  }
}
