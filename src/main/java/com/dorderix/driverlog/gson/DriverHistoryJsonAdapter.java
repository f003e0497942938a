/*
 * Converts a DriverHistory to and from a flat JSON object through Gson's serializer and
 * deserializer hooks, using the short key names declared below for both directions. Deserializing
 * starts from a new DriverHistory and copies each key only when it is present and not JSON null,
 * so any absent key leaves that field at the object's own default. The history date is handed to
 * the Gson context, so the same Gson must also carry a DTDateTime adapter, as
 * DriverLogJsonReaderV2 registers. Serializing writes all ten keys every time, whatever their
 * values.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.assist.DriverHistory;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

@SuppressWarnings("WrongConstant")
public class DriverHistoryJsonAdapter implements JsonDeserializer<DriverHistory>, JsonSerializer<DriverHistory> {
	/**
	 * Both methods read these names, so changing one changes the wire key for reading and writing
	 * at once and makes data written under the old key unreadable.
	 */
	private final String KEYWORD_HISTORY_DATE = "HistDate";
	private final String KEYWORD_TIMEZONE = "Timezone";
	private final String KEYWORD_CARRIER = "Carrier";
	private final String KEYWORD_CARRIER_ADDRESS = "CarrierAddr";
	private final String KEYWORD_FLEET = "Fleet";
	private final String KEYWORD_FLEET_ADDRESS = "FleetAddr";
	private final String KEYWORD_US_DOT_NUMBER = "UsDotNbr";
	private final String KEYWORD_EXEMPT_STATUS = "ExmptStatus";
	private final String KEYWORD_START_OF_DAY = "StartofDay";
	private final String KEYWORD_TIMEZONE_ABBR = "TzAbbr";

	@Override
	public DriverHistory deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jsonObject = json.getAsJsonObject();
		DriverHistory driverHistory = new DriverHistory();

		JsonElement historyDateElement = jsonObject.get(KEYWORD_HISTORY_DATE);
		// A missing key gives null from get and an explicit JSON null gives JsonNull; either one
		// skips the setter.
		if (historyDateElement != null && !historyDateElement.isJsonNull()) {
			// The context sends the element to whichever adapter is registered for DTDateTime on
			// the Gson that is running this adapter; without one, Gson falls back to its default
			// reflection-based handling of that class.
			driverHistory.setHistoryDate(context.<DTDateTime>deserialize(historyDateElement, DTDateTime.class));
		}

		JsonElement timeZoneElement = jsonObject.get(KEYWORD_TIMEZONE);
		if (timeZoneElement != null && !timeZoneElement.isJsonNull()) {
            // getAsInt throws instead of skipping when the value is present but not a number, for
            // example a non-numeric string, so one bad field fails the whole object.
            driverHistory.setTimeZone(timeZoneElement.getAsInt());
		}

		JsonElement carrierElement = jsonObject.get(KEYWORD_CARRIER);
		if (carrierElement != null && !carrierElement.isJsonNull()) {
            driverHistory.setCarrier(carrierElement.getAsString());
		}

		JsonElement carrierAddressElement = jsonObject.get(KEYWORD_CARRIER_ADDRESS);
		if (carrierAddressElement != null && !carrierAddressElement.isJsonNull()) {
			driverHistory.setCarrierAddress(carrierAddressElement.getAsString());
		}

		JsonElement fleetElement = jsonObject.get(KEYWORD_FLEET);
		if (fleetElement != null && !fleetElement.isJsonNull()) {
            driverHistory.setFleet(fleetElement.getAsString());
		}

		JsonElement fleetAddressElement = jsonObject.get(KEYWORD_FLEET_ADDRESS);
		if (fleetAddressElement != null && !fleetAddressElement.isJsonNull()) {
            driverHistory.setFleetAddress(fleetAddressElement.getAsString());
		}

		JsonElement usDotNumberElement = jsonObject.get(KEYWORD_US_DOT_NUMBER);
		if (usDotNumberElement != null && !usDotNumberElement.isJsonNull()) {
            driverHistory.setUsDotNumber(usDotNumberElement.getAsString());
		}

		JsonElement exemptionStatusElement = jsonObject.get(KEYWORD_EXEMPT_STATUS);
		if (exemptionStatusElement != null && !exemptionStatusElement.isJsonNull()) {
            driverHistory.setExemptStatusHost(exemptionStatusElement.getAsInt());
		}

		JsonElement startOfDayElement = jsonObject.get(KEYWORD_START_OF_DAY);
		if (startOfDayElement != null && !startOfDayElement.isJsonNull()) {
            driverHistory.setStartOfDay(startOfDayElement.getAsInt());
		}

		JsonElement timeZoneAbbrElement = jsonObject.get(KEYWORD_TIMEZONE_ABBR);
		if (timeZoneAbbrElement != null && !timeZoneAbbrElement.isJsonNull()) {
            driverHistory.setTimeZoneAbbr(timeZoneAbbrElement.getAsString());
		}

		return driverHistory;
	}

	@Override
	public JsonElement serialize(DriverHistory mDriverHistory, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();

		// String.valueOf writes the date's toString text, so a null date becomes the
		// four-character text null rather than a JSON null, and reading it back goes through the
		// DTDateTime adapter rather than the null check.
		jsonObject.addProperty(KEYWORD_HISTORY_DATE, String.valueOf(mDriverHistory.getHistoryDate()));
		jsonObject.addProperty(KEYWORD_TIMEZONE, mDriverHistory.getTimeZone());
		// Gson's addProperty stores a null string as JSON null, which deserialize then skips, so a
		// null carrier reads back as an untouched field.
		jsonObject.addProperty(KEYWORD_CARRIER, mDriverHistory.getCarrier());
		jsonObject.addProperty(KEYWORD_CARRIER_ADDRESS, mDriverHistory.getCarrierAddress());
		jsonObject.addProperty(KEYWORD_FLEET, mDriverHistory.getFleet());
		jsonObject.addProperty(KEYWORD_FLEET_ADDRESS, mDriverHistory.getFleetAddress());
		jsonObject.addProperty(KEYWORD_US_DOT_NUMBER, mDriverHistory.getUsDotNumber());
		jsonObject.addProperty(KEYWORD_EXEMPT_STATUS, mDriverHistory.getExemptStatusHost());
		jsonObject.addProperty(KEYWORD_START_OF_DAY, mDriverHistory.getStartOfDay());
		jsonObject.addProperty(KEYWORD_TIMEZONE_ABBR, mDriverHistory.getTimeZoneAbbr());

		return jsonObject;
	}
}
