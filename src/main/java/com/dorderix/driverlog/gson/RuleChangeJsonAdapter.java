/*
 * Reads a RuleChangeDriverLogEntry from JSON for Gson; there is no serializer. It sets the
 * adapter's driver id and lets DriverLogEntryJsonAdapter fill the common fields. It then copies
 * the new and previous rule ids, the state code and the edit-tracking keys, skipping any key that
 * is absent or JSON null.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.driverlog.RuleChangeDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class RuleChangeJsonAdapter implements JsonDeserializer<RuleChangeDriverLogEntry> {

	private String mDriverId;

	public RuleChangeJsonAdapter(String driverId) {
		mDriverId = driverId;
	}

	@Override
	public RuleChangeDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jsonObject = json.getAsJsonObject();
		RuleChangeDriverLogEntry driverLogEntry = new RuleChangeDriverLogEntry();
		driverLogEntry.setDriverId(mDriverId);
		DriverLogEntryJsonAdapter.deserialize(jsonObject, driverLogEntry, context);

		JsonElement ruleId = jsonObject.get("Rid");
		if (ruleId != null && !ruleId.isJsonNull()) {
			// Rid holds the new rule and pRid the previous one. Both are read as bytes, so a JSON
			// number outside -128..127 is narrowed rather than rejected.
			driverLogEntry.setNewRuleId(ruleId.getAsByte());
		}

		JsonElement preRuleId = jsonObject.get("pRid");
		if (preRuleId != null && !preRuleId.isJsonNull()) {
			driverLogEntry.setPreRuleId(preRuleId.getAsByte());
		}

		JsonElement stateCode = jsonObject.get("StCo");
		if (stateCode != null && !stateCode.isJsonNull()) {
			driverLogEntry.setStateCode(stateCode.getAsInt());
		}

		JsonElement action = jsonObject.get("Action");
		if (action != null && !action.isJsonNull()) {
			// Edit-tracking values go into the object returned by getDriverLogEntryEdit.
			driverLogEntry.getDriverLogEntryEdit().setEditAction(action.getAsInt());
		}

		JsonElement recordUuid = jsonObject.get("EvtGUID");
		if (recordUuid != null && !recordUuid.isJsonNull()) {
			// The text "null" is not skipped here, so it reaches UUID.fromString and throws
			// IllegalArgumentException like any other malformed value.
			driverLogEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(recordUuid.getAsString()));
		}

		JsonElement editedTime = jsonObject.get("EdtTime");
		if (editedTime != null && !editedTime.isJsonNull()) {
			DTDateTime editedTimeXdt = context.deserialize(editedTime, DTDateTime.class);
			driverLogEntry.getDriverLogEntryEdit().setEditedTime(editedTimeXdt);
		}

		JsonElement editedBy = jsonObject.get("EdtBy");
		if (editedBy != null && !editedBy.isJsonNull()) {
			driverLogEntry.getDriverLogEntryEdit().setEditedBySid(editedBy.getAsLong());
		}

		JsonElement recordStatus = jsonObject.get("Status");
		if (recordStatus != null && !recordStatus.isJsonNull()) {
			driverLogEntry.getDriverLogEntryEdit().setRecordStatus(recordStatus.getAsInt());
		}

		JsonElement rejectReason = jsonObject.get("Reason");
		if (rejectReason != null && !rejectReason.isJsonNull()) {
			driverLogEntry.getDriverLogEntryEdit().setRejectReason(rejectReason.getAsString());
		}

		// No Comment key is read for rule changes, so the log edit comment stays as the shared
		// reader left it.
		return driverLogEntry;
	}

}
