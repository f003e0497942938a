/*
 * Converts RemarkDriverLogEntry to and from a flat JSON object for Gson. In both directions,
 * DriverLogEntryJsonAdapter handles the common entry fields first. This adapter then handles the
 * remark keys and the edit-tracking keys under the same names, so a key added to serialize needs a
 * matching read in deserialize to survive a round trip. On reading, absent or JSON-null keys are
 * skipped, and the driver id always comes from the constructor.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.RemarkDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class RemarkJsonAdapter implements JsonDeserializer<RemarkDriverLogEntry>, JsonSerializer<RemarkDriverLogEntry> {

	/**
	 * Set on each deserialized entry; serialize never reads it.
	 */
	private String mDriverId;

	public RemarkJsonAdapter(String driverId) {
		mDriverId = driverId;
	}

	@Override
	public RemarkDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jsonObject = json.getAsJsonObject();

		RemarkDriverLogEntry driverLogEntry = new RemarkDriverLogEntry();
		driverLogEntry.setDriverId(mDriverId);
		DriverLogEntryJsonAdapter.deserialize(jsonObject, driverLogEntry, context);

		JsonElement remarkType = jsonObject.get("RemarkType");
		if (remarkType != null && !remarkType.isJsonNull()) {
			// RemarkType and RSType are read with getAsByte, so a JSON number outside -128..127 is
			// narrowed rather than rejected.
			driverLogEntry.setRemarkType(remarkType.getAsByte());
		}

		JsonElement remarkSubType = jsonObject.get("RSType");
		if (remarkSubType != null && !remarkSubType.isJsonNull()) {
			driverLogEntry.setRemarkSubType(remarkSubType.getAsByte());
		}

		JsonElement text = jsonObject.get("Text");
		if (text != null && !text.isJsonNull()) {
			driverLogEntry.setText(text.getAsString());
		}

		JsonElement stateCode = jsonObject.get("StCo");
		if (stateCode != null && !stateCode.isJsonNull()) {
			driverLogEntry.setStateCode(stateCode.getAsInt());
		}

		JsonElement action = jsonObject.get("Action");
		if (action != null && !action.isJsonNull()) {
			driverLogEntry.getDriverLogEntryEdit().setEditAction(action.getAsInt());
		}

		JsonElement recordUuid = jsonObject.get("EvtGUID");
		// Any string other than "null" must be a canonical UUID, or UUID.fromString throws
		// IllegalArgumentException and no entry is produced.
		if (recordUuid != null && !recordUuid.isJsonNull() && !"null".equals(recordUuid.getAsString())) {
			driverLogEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(recordUuid.getAsString()));
		}

		JsonElement editedTime = jsonObject.get("EdtTime");
		if (editedTime != null && !editedTime.isJsonNull()) {
			// context.deserialize passes EdtTime to the DTDateTime adapter registered on the same
			// Gson.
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

		JsonElement logEditComment = jsonObject.get("Comment");
		if (logEditComment != null && !logEditComment.isJsonNull()) {
			driverLogEntry.setLogEditComment(logEditComment.getAsString());
		}

		return driverLogEntry;
	}

	/**
	 * Builds a new object on each call, writing the shared fields first and then fixed keys;
	 * typeOfT and context are not used.
	 */
	@Override
	public JsonElement serialize(RemarkDriverLogEntry driverLogEntry, Type typeOfT, JsonSerializationContext context) {

		JsonObject jsonObject = new JsonObject();

		DriverLogEntryJsonAdapter.serialize(jsonObject, driverLogEntry);
		jsonObject.addProperty("RemarkType", driverLogEntry.getRemarkType());
		jsonObject.addProperty("RSType", driverLogEntry.getRemarkSubType());
		// addProperty stores a null String as JSON null, which deserialize skips, so a null Text,
		// Reason or Comment comes back as null.
		jsonObject.addProperty("Text", driverLogEntry.getText());
		jsonObject.addProperty("StCo", driverLogEntry.getStateCode());
		jsonObject.addProperty("Action", driverLogEntry.getEditAction());
		// String.valueOf turns a null UUID into the text "null", which deserialize skips.
		jsonObject.addProperty("EvtGUID", String.valueOf(driverLogEntry.getRecordUuid()));
		// The time is written as its String.valueOf text, so reading it back depends on the
		// DTDateTime adapter accepting that form. A null time becomes the text "null" rather than
		// JSON null, so it passes the null check in deserialize.
		jsonObject.addProperty("EdtTime", String.valueOf(driverLogEntry.getEditedTime()));
		jsonObject.addProperty("EdtBy", driverLogEntry.getEditedBySid());
		jsonObject.addProperty("Status", driverLogEntry.getRecordStatus());
		jsonObject.addProperty("Reason", driverLogEntry.getRejectReason());
		jsonObject.addProperty("Comment", driverLogEntry.getLogEditComment());

		return jsonObject;
	}
}
