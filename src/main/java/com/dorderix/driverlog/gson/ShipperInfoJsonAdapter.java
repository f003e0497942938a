/*
 * Converts ShipperInfoDriverLogEntry to and from JSON for Gson. The short keys ST, SI and Cm carry
 * shipping type, shipping info or manifest, and commodity. In both directions, common entry fields
 * go through DriverLogEntryJsonAdapter before the shipper and edit-tracking keys. Deserialize
 * takes the driver id from the constructor, and skips keys that are absent or JSON null.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.ShipperInfoDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;
import java.util.UUID;

public class ShipperInfoJsonAdapter implements JsonDeserializer<ShipperInfoDriverLogEntry>, JsonSerializer<ShipperInfoDriverLogEntry> {

	/**
	 * Driver id applied to every entry this instance reads; serialize does not use it.
	 */
	private String mDriverId;

	public ShipperInfoJsonAdapter(String driverId) {
		mDriverId = driverId;
	}

	@Override
	public ShipperInfoDriverLogEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jsonObject = json.getAsJsonObject();
		ShipperInfoDriverLogEntry driverLogEntry = new ShipperInfoDriverLogEntry();
		driverLogEntry.setDriverId(mDriverId);
		DriverLogEntryJsonAdapter.deserialize(jsonObject, driverLogEntry, context);

		JsonElement shippingType = jsonObject.get("ST");
		if (shippingType != null && !shippingType.isJsonNull()) {
			// ST is read as a byte. A quoted value is parsed with Byte.parseByte, so text outside
			// -128..127 throws NumberFormatException.
			driverLogEntry.setShippingType(shippingType.getAsByte());
		}

		JsonElement shippingInfo = jsonObject.get("SI");
		if (shippingInfo != null && !shippingInfo.isJsonNull()) {
			// SI also accepts a JSON number, since getAsString returns the number's text.
			driverLogEntry.setShippingInfoOrManifest(shippingInfo.getAsString());
		}

		JsonElement commodity = jsonObject.get("Cm");
		if (commodity != null && !commodity.isJsonNull()) {
			driverLogEntry.setCommodity(commodity.getAsString());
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
		// Any string other than "null" must parse as a UUID, or UUID.fromString throws and no
		// entry is produced.
		if (recordUuid != null && !recordUuid.isJsonNull() && !"null".equals(recordUuid.getAsString())) {
			driverLogEntry.getDriverLogEntryEdit().setRecordUuid(UUID.fromString(recordUuid.getAsString()));
		}

		JsonElement editedTime = jsonObject.get("EdtTime");
		if (editedTime != null && !editedTime.isJsonNull()) {
			// EdtTime is parsed by the DTDateTime adapter registered on the same Gson, reached
			// through context.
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
	 * typeOfT and context are unused.
	 */
	@Override
	public JsonElement serialize(ShipperInfoDriverLogEntry driverLogEntry, Type typeOfT, JsonSerializationContext context) {

		JsonObject jsonObject = new JsonObject();

		DriverLogEntryJsonAdapter.serialize(jsonObject, driverLogEntry);
		jsonObject.addProperty("ST", driverLogEntry.getShippingType());
		// addProperty stores a null shipping info or commodity as JSON null, which deserialize
		// skips, so the null survives a round trip.
		jsonObject.addProperty("SI", driverLogEntry.getShippingInfoOrManifest());
		jsonObject.addProperty("Cm", driverLogEntry.getCommodity());
		jsonObject.addProperty("StCo", driverLogEntry.getStateCode());
		jsonObject.addProperty("Action", driverLogEntry.getEditAction());
		// A null UUID is written as the string "null", which deserialize skips.
		jsonObject.addProperty("EvtGUID", String.valueOf(driverLogEntry.getRecordUuid()));
		// A null edited time becomes the text "null" here rather than JSON null, so deserialize
		// passes it to the DTDateTime adapter instead of skipping it.
		jsonObject.addProperty("EdtTime", String.valueOf(driverLogEntry.getEditedTime()));
		jsonObject.addProperty("EdtBy", driverLogEntry.getEditedBySid());
		jsonObject.addProperty("Status", driverLogEntry.getRecordStatus());
		jsonObject.addProperty("Reason", driverLogEntry.getRejectReason());
		jsonObject.addProperty("Comment", driverLogEntry.getLogEditComment());

		return jsonObject;
	}
}
