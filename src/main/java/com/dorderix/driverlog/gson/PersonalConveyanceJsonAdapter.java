/*
 * Builds a PersonalConveyanceDriverLogEntry from one JSON object for Gson; there is no serializer.
 * The driver id comes from the adapter, not from the JSON, and is set first.
 * DriverLogEntryJsonAdapter.deserialize then fills the common entry fields. After that, this
 * adapter copies each of its own optional keys into the entry, or into the edit, ELD or RODS
 * attribute objects that the entry returns. Any key that is absent or JSON null is skipped, so the
 * entry keeps whatever value it already held.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.PersonalConveyanceDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class PersonalConveyanceJsonAdapter implements JsonDeserializer<PersonalConveyanceDriverLogEntry> {

	/**
	 * Driver id stamped on every entry this instance builds, so one adapter instance serves a
	 * single driver.
	 */
	private String mDriverId;

	public PersonalConveyanceJsonAdapter(String driverId) {
		mDriverId = driverId;
	}

	/**
	 * getAsJsonObject throws IllegalStateException when the element is not a JSON object. A value
	 * of the wrong kind under any key, such as an object where a number is expected, fails in its
	 * getAs call and aborts the whole entry.
	 */
	@Override
	public PersonalConveyanceDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jsonObject = json.getAsJsonObject();
		PersonalConveyanceDriverLogEntry driverLogEntry = new PersonalConveyanceDriverLogEntry();
		driverLogEntry.setDriverId(mDriverId);
		DriverLogEntryJsonAdapter.deserialize(jsonObject, driverLogEntry, context);

		JsonElement begEnd = jsonObject.get("BegEnd");
		if (begEnd != null && !begEnd.isJsonNull()) {
			// BegEnd is read as a byte. A JSON number is narrowed through Number.byteValue, so 300
			// becomes 44. A quoted value is instead parsed with Byte.parseByte, where out-of-range
			// text throws NumberFormatException.
			driverLogEntry.setBeginEndFlag(begEnd.getAsByte());
		}

		JsonElement odometer = jsonObject.get("Odo");
		if (odometer != null && !odometer.isJsonNull()) {
			// Odo accepts either a JSON number or a numeric string, because getAsFloat parses text
			// with Float.parseFloat.
			driverLogEntry.setOdometer(odometer.getAsFloat());
		}

		JsonElement stateCode = jsonObject.get("StCo");
		if (stateCode != null && !stateCode.isJsonNull()) {
			driverLogEntry.setStateCode(stateCode.getAsInt());
		}

		JsonElement action = jsonObject.get("Action");
		if (action != null && !action.isJsonNull()) {
			// Edit values are written through getDriverLogEntryEdit each time, so that getter must
			// return an object for the entry or these lines throw NullPointerException.
			driverLogEntry.getDriverLogEntryEdit().setEditAction(action.getAsInt());
		}

		JsonElement recordUuid = jsonObject.get("EvtGUID");
		if (recordUuid != null && !recordUuid.isJsonNull()) {
			// The text must be a canonical UUID. Any other string, including the text "null",
			// makes UUID.fromString throw IllegalArgumentException.
			driverLogEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(recordUuid.getAsString()));
		}

		JsonElement editedTime = jsonObject.get("EdtTime");
		if (editedTime != null && !editedTime.isJsonNull()) {
			// The time is handed back to Gson, so it is parsed by whatever adapter is registered
			// for DTDateTime on the same Gson instance.
			DTDateTime editedTimeXdt = context.deserialize(editedTime, DTDateTime.class);
			driverLogEntry.getDriverLogEntryEdit().setEditedTime(editedTimeXdt);
		}

		JsonElement editedById = jsonObject.get("EdtBy");
		if (editedById != null && !editedById.isJsonNull()) {
			driverLogEntry.getDriverLogEntryEdit().setEditedBySid(editedById.getAsLong());
		}

		JsonElement localTime = jsonObject.get("LocTime");
		if (localTime != null && !localTime.isJsonNull()) {
			DTDateTime localTimeXdt = context.deserialize(localTime, DTDateTime.class);
			// ELD values go into the object from getEldAttributes, which has the same non-null
			// requirement as the edit object.
			driverLogEntry.getEldAttributes().setLocalTime(localTimeXdt);
		}

		JsonElement recSeq = jsonObject.get("RecSeq");
		if (recSeq != null && !recSeq.isJsonNull()) {
			driverLogEntry.getEldAttributes().setRecordSequence(recSeq.getAsShort());
		}

		JsonElement location = jsonObject.get("Location");
		if (location != null && !location.isJsonNull()) {
			driverLogEntry.setLocation(location.getAsString());
		}

		JsonElement vehId = jsonObject.get("VehID");
		if (vehId != null && !vehId.isJsonNull()) {
			driverLogEntry.getEldAttributes().setVehicleId(vehId.getAsString());
		}

		JsonElement eventCode = jsonObject.get("EvtCode");
		if (eventCode != null && !eventCode.isJsonNull()) {
			driverLogEntry.getEldAttributes().setEventCode(eventCode.getAsShort());
		}

		JsonElement origin = jsonObject.get("Origin");
		if (origin != null && !origin.isJsonNull()) {
			driverLogEntry.getEldAttributes().setRecordOrigin(origin.getAsInt());
		}

		JsonElement recordStatus = jsonObject.get("Status");
		if (recordStatus != null && !recordStatus.isJsonNull()) {
			driverLogEntry.getDriverLogEntryEdit().setRecordStatus(recordStatus.getAsInt());
		}

		JsonElement rejectReason = jsonObject.get("Reason");
		if (rejectReason != null && !rejectReason.isJsonNull()) {
			driverLogEntry.getDriverLogEntryEdit().setRejectReason(rejectReason.getAsString());
		}

		JsonElement logEditComment = jsonObject.get("Comment");
		if (logEditComment != null && !logEditComment.isJsonNull()) {
			driverLogEntry.setLogEditComment(logEditComment.getAsString());
		}

		JsonElement miles = jsonObject.get("Miles");
		if (miles != null && !miles.isJsonNull()) {
			driverLogEntry.getRodsAttributes().setMilesSinceEngineOn(miles.getAsFloat());
		}

		JsonElement hours = jsonObject.get("Hours");
		if (hours != null && !hours.isJsonNull()) {
			driverLogEntry.getRodsAttributes().setHoursSinceEngineOn(hours.getAsFloat());
		}

		JsonElement distance = jsonObject.get("Distance");
		if (distance != null && !distance.isJsonNull()) {
			// Distance is stored as a short, while Miles and Hours just above are floats.
			driverLogEntry.getRodsAttributes().setMileSinceLastValidCoordinate(distance.getAsShort());
		}

		JsonElement malfunction = jsonObject.get("Malfunction");
		if (malfunction != null && !malfunction.isJsonNull()) {
			// Flags arrive as integers: 0 gives false, and any other value, such as 1 or 2, gives
			// true.
			driverLogEntry.getRodsAttributes().setMalfunction(malfunction.getAsInt() != 0);
		}

		JsonElement diagnostic = jsonObject.get("Diagnostic");
		if (diagnostic != null && !diagnostic.isJsonNull()) {
			driverLogEntry.getRodsAttributes().setDiagnostic(diagnostic.getAsInt() != 0);
		}

		JsonElement checkSum = jsonObject.get("Checksum");
		if (checkSum != null && !checkSum.isJsonNull()) {
			driverLogEntry.getRodsAttributes().setEventDataCheck(checkSum.getAsShort());
		}

		JsonElement viAcc = jsonObject.get("VIAcc");
		if (viAcc != null && !viAcc.isJsonNull()) {
			driverLogEntry.getEldAttributes().setVehicleInfoAccuracy(viAcc.getAsByte());
		}

		JsonElement pcOne = jsonObject.get("SCComment1");
		if (pcOne != null && !pcOne.isJsonNull()) {
			// The JSON keys SCComment1 and SCComment2 feed the two personal conveyance comment
			// setters.
			driverLogEntry.setPersonalConveyanceCommentOne(pcOne.getAsString());
		}

		JsonElement pcTwo = jsonObject.get("SCComment2");
		if (pcTwo != null && !pcTwo.isJsonNull()) {
			driverLogEntry.setPersonalConveyanceCommentTwo(pcTwo.getAsString());
		}

		// The entry is returned even when no optional key was present, so an empty object yields
		// an entry holding only the driver id and whatever the shared reader set.
		return driverLogEntry;
	}
}
