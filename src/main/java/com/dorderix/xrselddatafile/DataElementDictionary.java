/*
 * Turns raw log values into the text of each field in a comma-separated data record. String fields
 * go through getString, which picks a default for empty input, pads with underscores, truncates,
 * and swaps commas for semicolons so a value cannot split the record. Numeric fields are clamped
 * to each field's range and formatted with Locale.US. Coordinate fields and some Canadian fields
 * first decode the position-accuracy bits of dvirInfo through getPositionAccuracy. Every member is
 * static and no mutable state is shared, so calls may come in any order; a few methods resolve
 * Android string resources for labels.
 */
package com.dorderix.xrselddatafile;

import android.content.Context;
import com.pelrarel.xrsmainlibs.R;

import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.VehicleIdNumberUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.xrselddatafile.contract.IUser;

import java.util.List;
import java.util.Locale;

/**
 * Holds only static helpers and constants; the element formatting is in the methods below.
 */
public class DataElementDictionary {
    /**
     * These public letters are what a coordinate field holds in place of a number when
     * getPositionAccuracy finds the matching bit set.
     */
    public static final String COORDINATE_MANUAL = "M";

    public static final String COORDINATE_INVALID = "X";

    public static final String COORDINATE_MALFUNCTION = "E";

    private static final int MAX_SHIPPING_DOCUMENT_LENGTH = 40;

    /**
     * Bit masks tested against dvirInfo; they are independent bits, so more than one can be set at
     * once.
     */
    private static final byte POSITION_MANUAL = 0x04;
    private static final byte POSITION_INVALID = 0x01;
    private static final byte POSITION_MALFUNCTION = 0x02;

    private static final double MAX_TOTAL_VEHICLE_KM_AND_MILES  = 9999999;
    /**
     * Upper bound on miles that getTotalVehicleKilometers accepts, so the converted kilometre
     * value stays within the same 9999999 cap.
     */
    private static final double MAX_TOTAL_VEHICLE_KM_IN_MILES   = GeoUtils.kmToMile(MAX_TOTAL_VEHICLE_KM_AND_MILES);

    private static final float  MAX_ACCUMULATED_VEHICLE_MILES   = 9999;
    /**
     * Upper bound on miles that both getAccumulatedVehicleKilometers overloads accept before
     * converting.
     */
    private static final double MAX_ACCUMULATED_VEHICLE_KM_IN_MILES   = GeoUtils.kmToMile(MAX_ACCUMULATED_VEHICLE_MILES);

    private static final double MAX_TOTAL_ENGINE_HOURS          = 99999.9;
    private static final float  MAX_ELAPSED_ENGINE_HOURS        = 99.9f;

    private static final int    US_EVENT_TYPE_MAX_VALUE         = 7;
    private static final int    CAN_EVENT_TYPE_MAX_VALUE        = 23;

    private static final String DATE_FORMAT     = "MMddyy";
    private static final String TIME_FORMAT     = "HHmmss";
    /**
     * Default text for carrier name and licence number when the input is empty.
     */
    static final String NOT_AVAILABLE   = "NA";

    private static final String INVALID = "INVALID";

    /**
     * Commas separate elements in a record line, so getString and the shipping and address helpers
     * replace any comma inside a value.
     */
    static final String ELEMENT_SEPARATOR = ",";
    static final String ELEMENT_SEPARATOR_REPLACEMENT = ";";
    static final String ITEM_SEPARATOR = " ";

    /**
     * Writes a two-digit hour followed by four zeros; for example, 6 gives "060000". A value above
     * 99 yields more digits because %02d only sets a minimum width.
     */
    public static String getDayStartHour(int eldDayStartHour) {
        return String.format(Locale.US, "%1$02d0000", eldDayStartHour);
    }

    /**
     * A carrier name shorter than 4 characters is padded with underscores, and a longer one is cut
     * to 120; empty input becomes "NA" padded to "NA__".
     */
    static String getCarrierName(String carrierName) {
        return getString(carrierName, 4, 120, NOT_AVAILABLE);
    }

    /**
     * Replaces commas with spaces but applies no length limit or default, unlike the
     * getString-based fields.
     */
    static String getHomeTerminalAddress(String homeTerminalAddress) {
        return StringUtils.replace(homeTerminalAddress, ELEMENT_SEPARATOR, ITEM_SEPARATOR);
    }

    static String getPlaceOfBusinessAddress(String placeOfBusinessAddress) {
        return StringUtils.replace(placeOfBusinessAddress, ELEMENT_SEPARATOR, ITEM_SEPARATOR);
    }

    /**
     * Empty input falls back to "999999999". Input for which StringUtils.hasNumericDigits returns
     * false also gets that value, even if getString would have kept it.
     */
    static String getCarrierDotNumber(String carrierDotNumber) {
        String value = getString(carrierDotNumber, 1, 9, "999999999");
        if (!StringUtils.hasNumericDigits(carrierDotNumber)) {
            value = "999999999";
        }
        return value;
    }

    static String getCarrierMotorVehicleName(String vehicleName) {
        return getString(vehicleName, 1, 10, "");
    }

    static String getExtendedCarrierMotorVehicleName(String vehicleName) {
        return getString(vehicleName, 1, Integer.MAX_VALUE, "");
    }

    /**
     * Splits a semicolon list and formats each VIN separately so positions are kept. For example,
     * "A;;B" still yields three slots. An empty entry becomes "INVALID" padded to 17 characters
     * before the VehicleIdNumberUtils check, and any entry that check rejects is written as empty.
     */
    static String getCarrierMotorVehicleVin(String vehicleVin) {
        if (StringUtils.isEmpty(vehicleVin)) {
            return "";
        }
        String[] vinArray = vehicleVin.split(";");
        StringBuilder result = new StringBuilder();

        for (int idx = 0; idx < vinArray.length; idx++) {
            String value = getString(vinArray[idx].trim(), 17, 18, INVALID);

            if (VehicleIdNumberUtils.isInvalidVin(value)) {
                value = "";
            }

            if (idx > 0) {
                result.append(";");
            }
            result.append(value);
        }

        return result.toString();
    }

    static String getComment(String comment) {
        return getString(comment, 0, 60, "");
    }

    static String getDiagnostic(boolean value) {
        return getBoolean(value);
    }

    /**
     * Formats with the MMddyy pattern, so the date is six digits with a two-digit year.
     */
    static String getDate(DTDateTime value) {
        return value.toString(DATE_FORMAT);
    }

    /**
     * Writes a single digit: negative input clamps to 0 and anything above 6 clamps to 6, so 12
     * gives "6".
     */
    static String getMileSinceLastValidCoordinate(short value) {
        if (value != 0) {
            value = NumberUtils.clamp(value, (short) 0, (short) 6);
        }
        return String.format(Locale.US, "%1$01d", value);
    }

    /**
     * The input passes through GeoUtils.milesToKm and is cast to short, which drops the fraction,
     * and the result is then clamped to 0..9. The cast happens before the clamp, so a very large
     * input wraps as a short first.
     */
    public static String getKilometersSinceLastValidCoordinates(short value) {
        value = (short) GeoUtils.milesToKm(value);

        if (value != 0) {
            value = NumberUtils.clamp(value, (short) 0, (short) 9);
        }
        return String.format(Locale.US, "%1$01d", value);
    }

    /**
     * Always two characters: one character is padded, for example "C" becomes "C_"; longer input
     * is cut; empty input becomes "OT".
     */
    static String getLicenseState(String licenseState) {
        return getString(licenseState, 2, 2, "OT");
    }

    static String getLicenseNumber(String licenseNumber) {
        return getString(licenseNumber, 1, 20, NOT_AVAILABLE);
    }

    static String getLocation(String location) {
        return getString(location, 5, 60, "");
    }

    /**
     * Only DRIVER maps to "D"; every other value, including null, gives "S".
     */
    static String getAccountType(IUser.AccountType accountType) {
        return accountType == IUser.AccountType.DRIVER ? "D" : "S";
    }

    /**
     * Padding and truncation come from getString; empty input stays empty because the default is
     * empty, so no underscores are added.
     */
    static String getEldAuthentication(String eldAuthentication) {
        return getString(eldAuthentication, 16, 32, "");
    }

    static String getEldId(String eldId) {
        return getString(eldId, 6, 6, "");
    }

    public static String getEldProvider(String eldProvider) {
        return getString(eldProvider, 4, 120, "");
    }

    static String getEldRegistrationId(String eldRegistrationId) {
        return getString(eldRegistrationId, 4, 4, "");
    }

    static String getUsername(String value) {
        return getString(value, 4, 60, "");
    }

    static String getExtendedHeaderUsernames(String value) {
        return getString(value, 4, 360, "");
    }

    /**
     * A negative reading is treated as the maximum 99999.9, not as zero; the output always has one
     * decimal, for example 1234.56 gives "1234.6".
     */
    static String getTotalEngineHours(double totalEngineHours) {
        if (totalEngineHours < 0) {
            totalEngineHours = MAX_TOTAL_ENGINE_HOURS;
        }
        return String.format(Locale.US, "%1$.1f", NumberUtils.clamp(totalEngineHours, 0d, MAX_TOTAL_ENGINE_HOURS));
    }

    /**
     * Unlike getTotalEngineHours, any value outside 0..99999.9 gives an empty field, not a clamped
     * number.
     */
    static String getCanadianTotalEngineHours(double totalEngineHours) {
        if (totalEngineHours < 0 || totalEngineHours > MAX_TOTAL_ENGINE_HOURS) {
            return "";
        }
        return String.format(Locale.US, "%1$.1f", NumberUtils.clamp(totalEngineHours, 0d, MAX_TOTAL_ENGINE_HOURS));
    }

    /**
     * Negative input becomes 99.9; values above 99.9 clamp to 99.9, with one decimal.
     */
    static String getElapsedEngineHours(float elapsedEngineHours) {
        if (elapsedEngineHours < 0) {
            elapsedEngineHours = MAX_ELAPSED_ENGINE_HOURS;
        }
        return String.format(Locale.US, "%1$.1f", NumberUtils.clamp(elapsedEngineHours, 0f, MAX_ELAPSED_ENGINE_HOURS));
    }

    /**
     * An empty viStatus suppresses the field entirely. Out-of-range hours give "0" rather than
     * being clamped, so the clamp below only formats values already in range.
     */
    static String getCanadianElapsedEngineHours(float elapsedEngineHours, String viStatus) {
        if(viStatus.isEmpty()) {
            return "";
        } else if (elapsedEngineHours < 0 || elapsedEngineHours > MAX_ELAPSED_ENGINE_HOURS) {
            return "0";
        }
        return String.format(Locale.US, "%1$.1f", NumberUtils.clamp(elapsedEngineHours, 0f, MAX_ELAPSED_ENGINE_HOURS));
    }

    /**
     * Same as the two-argument overload, but any position-accuracy bit in dvirInfo also forces
     * "0".
     */
    static String getCanadianElapsedEngineHours(float elapsedEngineHours, byte dvirInfo, String viStatus) {
        if(viStatus.isEmpty()) {
            return "";
        }
        Tuple<Boolean, String> positionAccuracy = getPositionAccuracy(dvirInfo);

        if (elapsedEngineHours < 0 || elapsedEngineHours > MAX_ELAPSED_ENGINE_HOURS || positionAccuracy.getFirst()) {
            return "0";
        }
        return String.format(Locale.US, "%1$.1f", NumberUtils.clamp(elapsedEngineHours, 0f, MAX_ELAPSED_ENGINE_HOURS));
    }

    /**
     * Clamps to one decimal digit, 0..9.
     */
    static String getEventCode(int eventCode) {
        return String.format(Locale.US, "%1$01d", NumberUtils.clamp(eventCode, 0, 9));
    }

    /**
     * Keeps only the low 8 bits as two uppercase hex digits; for example, 0x1A3 gives "A3".
     */
    static String getEventDataCheck(int eventDataCheck) {
        return String.format(Locale.US, "%1$02X", eventDataCheck & 0xFF);
    }

    /**
     * Values 1, 3 and 4 map to themselves. Value 2 and every unlisted value, including 0 and
     * negatives, give "2".
     */
    public static String getRecordOrigin(int ruleSet) {
        String result;
        switch (ruleSet)
        {
            case 1:
                result = "1";
                break;
            case 3:
                result = "3";
                break;
            case 4:
                result = "4";
                break;
            case 2:
            default:
                result = "2";
                break;
        }
        return result;
    }

    /**
     * Values 1 to 3 map to themselves. Everything else, including 0, gives "4".
     */
    static String getRecordStatus(int recordStatus) {
        String result;
        switch (recordStatus) {
            case 1:
                result = "1";
                break;
            case 2:
                result = "2";
                break;
            case 3:
                result = "3";
                break;
            default:
                result = "4";
                break;
        }
        return result;
    }

    /**
     * Keeps the low 16 bits as four uppercase hex digits; for example, 65537 wraps to "0001".
     */
    public static String getSequenceId(int sequenceId) {
        return String.format(Locale.US, "%1$04X", sequenceId & 0xFFFF);
    }

    /**
     * Uses the USA zone with formatting, so the result is a single digit from 1 to 7.
     */
    public static String getEventType(int eventType) {
        return getEventType(eventType, OperatingZone.USA.getValue(), true);
    }

    /**
     * Both Canadian zones allow types 1..23, shown as two digits; any other zone allows 1..7,
     * shown as one digit. Out-of-range input is clamped, so 0 gives "1". With withFormat false,
     * there is no zero padding: a Canadian 5 gives "5" instead of "05".
     */
    public static String getEventType(int eventType, int operatingZone, boolean withFormat) {
        Locale locale;
        int    maxValue;
        String format;

        if(operatingZone == OperatingZone.CANADA_SOUTH.getValue() || operatingZone == OperatingZone.CANADA_NORTH.getValue()) {
            locale   = Locale.CANADA;
            maxValue = CAN_EVENT_TYPE_MAX_VALUE;
            format   = "%1$02d";
        } else {
            locale   = Locale.US;
            maxValue = US_EVENT_TYPE_MAX_VALUE;
            format   = "%1$01d";
        }
        int value = NumberUtils.clamp(eventType, 1, maxValue);
        return (withFormat) ? String.format(locale, format, value) : String.valueOf(value);
    }

    /**
     * Exempt gives "E"; otherwise the field is "0".
     */
    static String getEldExempt(boolean eldExempt) {
        return eldExempt ? "E" : "0";
    }

    /**
     * Low 16 bits as four uppercase hex digits, like getSequenceId.
     */
    static String getFileDataCheck(int fileDataCheck) {
        return String.format(Locale.US, "%1$04X", fileDataCheck & 0xFFFF);
    }

    /**
     * Trimming happens after getString, so a padded or truncated name can lose trailing spaces and
     * end up shorter than the 2-character minimum.
     */
    static String getFirstName(String name) {
        return getString(name, 2, 30, "").trim();
    }

    static String getExtendedHeaderFirstNames(String value) {
        return getString(value, 4, 360, "");
    }

    static String getLastName(String name) {
        return getString(name, 2, 30, "").trim();
    }

    static String getExtendedHeaderLastNames(String value) {
        return getString(value, 4, 360, "");
    }

    /**
     * Passes 0 as the zone, so one-decimal output applies only if 0 equals OperatingZone.USA's
     * value.
     */
    public static String getLatitude(float latitude, byte dvirInfo) {
        return getLatitude(latitude, dvirInfo, 0);
    }

    /**
     * A coordinate is replaced by the accuracy letter only when an accuracy bit is set and the
     * value is the invalid sentinel or exactly 0. A real coordinate with a bit set is still
     * printed. Otherwise it prints two decimals, or one decimal in the USA zone during personal
     * conveyance; for example, 45.678 gives "45.68" or "45.7".
     */
    public static String getLatitude(float latitude, byte dvirInfo, int operatingZone) {
        int defaultCoordinateFormat = 2;
        float clampedLatitude;
        Tuple<Boolean, String> positionAccuracy = getPositionAccuracy(dvirInfo);

        if ((positionAccuracy.getFirst())
                && (latitude == GpsLocation.GPS_LATITUDE_INVALID_VALUE || latitude == 0)) {
            return positionAccuracy.getSecond();
        }

        clampedLatitude = NumberUtils.clamp(latitude, -90f, 90f);
        if ((operatingZone == OperatingZone.USA.getValue())
                && VehicleInfoAccuracy.inPersonalConveyance(dvirInfo)){
            defaultCoordinateFormat = 1;
        }
        return String.format(Locale.US, "%1$." + defaultCoordinateFormat + "f", clampedLatitude);
    }

    /**
     * Low 8 bits as two uppercase hex digits, like getEventDataCheck.
     */
    static String getLineDataCheck(int lineDataCheck) {
        return String.format(Locale.US, "%1$02X", lineDataCheck & 0xFF);
    }

    public static String getLongitude(float longitude, byte dvirInfo) {
        return getLongitude(longitude, dvirInfo, 0);
    }

    /**
     * Same rules as getLatitude, but clamped to -179.99..180, so -180 prints as "-179.99" with two
     * decimals.
     */
    public static String getLongitude(float longitude, byte dvirInfo, int operatingZone) {
        int defaultCoordinateFormat = 2;
        float clampedLongitude;
        Tuple<Boolean, String> positionAccuracy = getPositionAccuracy(dvirInfo);

        if ((positionAccuracy.getFirst())
        && (longitude == GpsLocation.GPS_LONGITUDE_INVALID_VALUE || longitude == 0)) {
            return positionAccuracy.getSecond();
        }

        clampedLongitude = NumberUtils.clamp(longitude, -179.99f, 180f);
        if ((operatingZone == OperatingZone.USA.getValue()) &&
                VehicleInfoAccuracy.inPersonalConveyance(dvirInfo)){
            defaultCoordinateFormat = 1;
        }
        return String.format(Locale.US, "%1$." + defaultCoordinateFormat + "f", clampedLongitude);
    }

    /**
     * The character is written as a one-character string.
     */
    static String getMalfunctionDiagnosticCode(char diagnosticCode) {
        return String.format(Locale.US, "%1$c", diagnosticCode);
    }

    static String getMalfunction(boolean malfunction) {
        return getBoolean(malfunction);
    }

    /**
     * Only 7 or 8 can appear; for example, 14 gives "8" and 0 gives "7".
     */
    static String getRuleDays(int ruleDays) {
        return String.format(Locale.US, "%1$01d", NumberUtils.clamp(ruleDays, 7, 8));
    }

    /**
     * Zero or negative gives an empty field; larger values clamp to 99, for example 150 gives
     * "99".
     */
    static String getOrderNumber(int orderNumber) {
        if (orderNumber <= 0) {
            return "";
        }
        return String.format(Locale.US, "%1$d", NumberUtils.clamp(orderNumber, 1, 99));
    }

    static String getFileComment(String comment) {
        return getString(comment, 0, 60, "");
    }

    /**
     * A null or empty list yields an empty string, because getString returns "" when both value
     * and default are empty. Blank entries are skipped, and each kept entry is cut to 40
     * characters before joining with semicolons. For example, a 30-character and a 20-character
     * number join to 51 characters, so the first is dropped and only the 20-character one remains.
     */
    static String getShippingDocumentNumbers(List<String> shippingDocumentNumbers) {
        if (shippingDocumentNumbers == null || shippingDocumentNumbers.isEmpty()) {
            return getString("", 0, MAX_SHIPPING_DOCUMENT_LENGTH, "");
        }

        StringBuilder value = new StringBuilder();
        for (String documentNumber : shippingDocumentNumbers) {
            if (!StringUtils.hasContent(documentNumber)) {
                continue;
            }
            if (value.length() > 0) {
                value.append(";");
            }
            if (documentNumber.length() > MAX_SHIPPING_DOCUMENT_LENGTH) {
                documentNumber = documentNumber.substring(0, MAX_SHIPPING_DOCUMENT_LENGTH);
            }
            value.append(documentNumber);
        }
        String trimmedValue = value.toString();
        // Drop leading document numbers until the whole value fits.
        while (trimmedValue.length() > MAX_SHIPPING_DOCUMENT_LENGTH) {
            int index = trimmedValue.indexOf(";");
            if (index == -1) {
                trimmedValue = trimmedValue.substring(0, MAX_SHIPPING_DOCUMENT_LENGTH);
                break;
            }
            trimmedValue = trimmedValue.substring(index + ";".length());
        }

        // Commas inside document numbers are replaced at the end, which keeps the length unchanged
        // since one character replaces one character.
        return trimmedValue.replace(ELEMENT_SEPARATOR, ELEMENT_SEPARATOR_REPLACEMENT);
    }

    public static String getTime(DTDateTime value) {
        return value.toString(TIME_FORMAT);
    }

    /**
     * The sign of the offset is discarded, and fractional hours become whole minutes; for example,
     * -5.5 becomes 330 minutes. Without minutes, only the first two characters of
     * StringUtils.minutesToPretty's text are kept.
     */
    static String getTimeZoneOffset(float offset, boolean withMinutes) {
        String timezone = StringUtils.minutesToPretty((int) (Math.abs(offset) * 60), false, false);
        return withMinutes ? timezone : timezone.substring(0, 2);
    }

    /**
     * Names are split on commas with surrounding spaces and taken from the last backwards, each
     * cut to 10 characters. The loop stops after the third from the end. For example, "A, B, C, D"
     * gives "D C B". The joined text is then capped at 32 characters.
     */
    static String getTrailerNames(String trailerNames) {
        StringBuilder result = new StringBuilder();
        String delimiter = "";
        String[] names = trailerNames.split("\\s*,\\s*");

        for (int i = names.length - 1; i >= 0; --i) {
            int endIndex = Math.min(names[i].length(), 10);

            result.append(delimiter);
            result.append(names[i].substring(0, endIndex));
            if (i == names.length - 3) {
                break;
            }
            delimiter = ITEM_SEPARATOR;
        }
        return getString(result.toString(), 0, 32, "");
    }

    /**
     * Negative odometer values become 9999999, not zero; output has no decimals and rounds half
     * up, so 12345.6 gives "12346".
     */
    static String getTotalVehicleMiles(double totalVehicleMiles) {
        if (totalVehicleMiles < 0) {
            totalVehicleMiles = MAX_TOTAL_VEHICLE_KM_AND_MILES;
        }
        return String.format(Locale.US, "%1$.0f", NumberUtils.clamp(totalVehicleMiles, 0d, MAX_TOTAL_VEHICLE_KM_AND_MILES));
    }

    /**
     * Input outside 0..MAX_TOTAL_VEHICLE_KM_IN_MILES gives an empty field instead of a clamped
     * value.
     */
    public static String getTotalVehicleKilometers(double totalVehicleMiles) {
        if (totalVehicleMiles < 0 || totalVehicleMiles > MAX_TOTAL_VEHICLE_KM_IN_MILES) {
            return "";
        }
        double totalVehicleKilometers = GeoUtils.milesToKm(totalVehicleMiles);
        return String.format(Locale.US, "%1$.0f", NumberUtils.clamp(totalVehicleKilometers, 0d, MAX_TOTAL_VEHICLE_KM_AND_MILES));
    }

    /**
     * Each semicolon-separated entry is parsed as miles, converted, rounded to whole kilometres,
     * and clamped, and the results are rejoined with semicolons. A negative entry becomes -1,
     * which converts to a negative value and clamps to "0". An entry Float.parseFloat cannot read
     * throws NumberFormatException out of this method.
     */
    static String getTotalVehicleKilometersFromString(String totalKilometers){
        StringBuilder totalKilometersFormatted = new StringBuilder();
        if(!StringUtils.isEmpty(totalKilometers)) {
            String[] totals = totalKilometers.split(";");
            for (String totalKilometer : totals) {

                float totalKilometerInput = Float.parseFloat(totalKilometer);
                totalKilometerInput = (totalKilometerInput < 0) ? -1 : totalKilometerInput;
                String totalKmValue = String.format(Locale.US, "%1$.0f",
                        NumberUtils.clamp(NumberUtils.roundDouble(GeoUtils.milesToKm(totalKilometerInput), 0), 0d, MAX_TOTAL_VEHICLE_KM_AND_MILES));

                if(totalKilometersFormatted.length() == 0) {
                    totalKilometersFormatted.append(totalKmValue);
                } else{
                    totalKilometersFormatted.append(";")
                            .append(totalKmValue);
                }
            }
        }
        return totalKilometersFormatted.toString();
    }

    /**
     * Negative input becomes 9999; values above 9999 clamp to 9999, with no decimals.
     */
    static String getAccumulatedVehicleMiles(float accumulatedVehicleMiles) {
        if (accumulatedVehicleMiles < 0) {
            accumulatedVehicleMiles = MAX_ACCUMULATED_VEHICLE_MILES;
        }
        return String.format(Locale.US, "%1$.0f", NumberUtils.clamp(accumulatedVehicleMiles, 0f, MAX_ACCUMULATED_VEHICLE_MILES));
    }

    /**
     * Empty field when the miles fall outside 0..MAX_ACCUMULATED_VEHICLE_KM_IN_MILES; otherwise
     * whole kilometres.
     */
    public static String getAccumulatedVehicleKilometers(float accumulatedVehicleMiles) {
        if (accumulatedVehicleMiles < 0 || accumulatedVehicleMiles > MAX_ACCUMULATED_VEHICLE_KM_IN_MILES) {
            return "";
        }
        float accumulatedVehicleKilometers = (float) GeoUtils.milesToKm(accumulatedVehicleMiles);
        return String.format(Locale.US, "%1$.0f", NumberUtils.clamp(accumulatedVehicleKilometers, 0f, MAX_ACCUMULATED_VEHICLE_MILES));
    }

    /**
     * Writes "0" instead of an empty field when the value is out of range or any position-accuracy
     * bit is set in dvirInfo.
     */
    public static String getAccumulatedVehicleKilometers(float accumulatedVehicleMiles, byte dvirInfo) {
        Tuple<Boolean, String> positionAccuracy = getPositionAccuracy(dvirInfo);

        if (accumulatedVehicleMiles < 0 || accumulatedVehicleMiles > MAX_ACCUMULATED_VEHICLE_KM_IN_MILES || positionAccuracy.getFirst()) {
            return "0";
        }
        float accumulatedVehicleKilometers = (float) GeoUtils.milesToKm(accumulatedVehicleMiles);
        return String.format(Locale.US, "%1$.0f", NumberUtils.clamp(accumulatedVehicleKilometers, 0f, MAX_ACCUMULATED_VEHICLE_MILES));
    }

    /**
     * Shared string rule for the text fields. A null or empty value takes defaultValue, and if
     * that is also empty the result is "" with no padding. Otherwise the text is normalised,
     * right-padded with '_' up to minimumSize or cut to maximumSize, then commas become
     * semicolons. For example, getLicenseState("C") gives "C_", and 25 characters with max 20 keep
     * the first 20.
     */
    private static String getString(String value, int minimumSize, int maximumSize, String defaultValue) {
        String result = value;

        if (StringUtils.isEmpty(result)) {
            if(StringUtils.isEmpty(defaultValue)) {
                return "";
            }
            result = defaultValue;
        }
        result = StringUtils.normalizeString(result);
        if (result.length() < minimumSize) {
            result = StringUtils.padRight(result, minimumSize, '_');
        } else if (result.length() > maximumSize) {
            result = result.substring(0, maximumSize);
        }

        // We need to replace .csv elements separator if gathered.
        result = result.replace(ELEMENT_SEPARATOR, ELEMENT_SEPARATOR_REPLACEMENT);

        return result;
    }

    /**
     * Boolean fields are written as "1" or "0".
     */
    private static String getBoolean(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * The checks run invalid, then manual, then malfunction, and each overwrites the letter, so
     * the last set bit in that order wins. For example, 0x03 gives "E" and 0x05 gives "M". With no
     * bit set, the result is false with an empty letter.
     */
    private static Tuple<Boolean, String> getPositionAccuracy(byte dvirInfo) {
        String positionAccuracy = "";
        boolean isInaccurate = false;

        if((dvirInfo & POSITION_INVALID) != 0) {
            positionAccuracy = COORDINATE_INVALID;
            isInaccurate = true;
        }
        if((dvirInfo & POSITION_MANUAL) != 0) {
            positionAccuracy = COORDINATE_MANUAL;
            isInaccurate = true;
        }
        if((dvirInfo & POSITION_MALFUNCTION) != 0) {
            positionAccuracy = COORDINATE_MALFUNCTION;
            isInaccurate = true;
        }

        return new Tuple<Boolean, String>(isInaccurate, positionAccuracy);
    }

    /**
     * Plain decimal text with no clamping or padding; the next two methods behave the same.
     */
    public static String getCycleUsed(int cycleUsed) {
        return String.valueOf(cycleUsed);
    }

    public static String getOperatingZone(int operatingZone) {
        return String.valueOf(operatingZone);
    }

    public static String getTimeDeferralStatus(int status) {
        return String.valueOf(status);
    }

    /**
     * These four duration fields pass whole minutes to StringUtils.minutesToPretty with the same
     * flags, so they share one text format.
     */
    public static String getOffDutyTime(int timeMinutes) {
        return StringUtils.minutesToPretty(timeMinutes,false,false);
    }

    public static String geTotalHoursInWorkShift(int timeMinutes) {
        return StringUtils.minutesToPretty(timeMinutes,false,false);
    }

    public static String getTotalHoursInCycle(int timeMinutes) {
        return StringUtils.minutesToPretty(timeMinutes,false,false);
    }

    public static String getRemainingHoursInCycle(int timeMinutes) {
        return StringUtils.minutesToPretty(timeMinutes,false,false);
    }

    /**
     * String.valueOf keeps Java's double text, so 1200 becomes "1200.0", not a whole number.
     */
    public static String getStartOdometer(double startOdometer) {
        return String.valueOf(startOdometer);
    }

    /**
     * Same per-entry steps as getTotalVehicleKilometersFromString, except there is no separate
     * rounding before the format, which rounds half up itself.
     */
    public static String getStartOdometerKilometersFromString(String startOdometer) {
        StringBuilder startOdometerFormatted = new StringBuilder();
        if(!StringUtils.isEmpty(startOdometer)) {
            String[] starts = startOdometer.split(";");

            for (String start : starts) {
                float startOdometerInput;
                String startOdometerValue;

                startOdometerInput = Float.parseFloat(start);
                startOdometerInput = (startOdometerInput < 0) ? -1 : startOdometerInput;
                startOdometerValue = String.format(Locale.US, "%1$.0f",
                        NumberUtils.clamp(GeoUtils.milesToKm(startOdometerInput), 0d, MAX_TOTAL_VEHICLE_KM_AND_MILES));

                if(startOdometerFormatted.length() == 0) {
                    startOdometerFormatted.append(startOdometerValue);
                } else{
                    startOdometerFormatted.append(";")
                            .append(startOdometerValue);
                }
            }
        }
        return startOdometerFormatted.toString();
    }

    /**
     * Same double-to-text rule as getStartOdometer.
     */
    public static String getEndOdometer(double endOdometer) {
        return String.valueOf(endOdometer);
    }

    /**
     * Rounds each converted value with Math.round before clamping; negatives become -1 and end as
     * "0", and an unparsable entry makes Float.valueOf throw NumberFormatException.
     */
    public static String getEndOdometerKilometersFromString(String endOdometer) {
        StringBuilder endOdometerFormatted = new StringBuilder();
        if(!StringUtils.isEmpty(endOdometer)) {
            String[] ends = endOdometer.split(";");

            for (String start : ends) {
                float endOdometerInput;
                String endOdometerValue;

                endOdometerInput = Float.valueOf(start);
                endOdometerInput = (endOdometerInput < 0) ? -1 : endOdometerInput;
                endOdometerValue = String.format(Locale.US, "%1$.0f",
                        NumberUtils.clamp((double) Math.round(GeoUtils.milesToKm(endOdometerInput)), 0d, MAX_TOTAL_VEHICLE_KM_AND_MILES));

                if(endOdometerFormatted.length() == 0) {
                    endOdometerFormatted.append(endOdometerValue);
                } else{
                    endOdometerFormatted.append(";")
                            .append(endOdometerValue);
                }
            }
        }
        return endOdometerFormatted.toString();
    }

    /**
     * String.format here uses the default locale, and format must have a placeholder for the text
     * from DTUtils.getFormattedTimeZone.
     */
    public static String getTimeZoneFormatted(int from, String format) {
        return String.format(format, DTUtils.getFormattedTimeZone(from));
    }

    /**
     * Types 1 to 4 map to localised labels; any other type returns null, so callers must handle a
     * missing label.
     */
    public static String getInspectionLabel(Context context, int inspectionType) {
        switch (inspectionType) {
            case 1:
                return context.getString(R.string.can_eld_malfunction_logged);
            case 2:
                return context.getString(R.string.can_eld_malfunction_cleared);
            case 3:
                return context.getString(R.string.can_eld_diagnostic_logged);
            case 4:
                return context.getString(R.string.can_eld_diagnostic_cleared);
            default:
                return null;
        }
    }

    /**
     * Unlisted values return null. Value 1 shares the labels of 54.
     */
    public static String getAdditionalInfo(Context context, int additionalInfo) {
        Tuple<Integer, Integer> tuple = null;
        // Codes are the character values of the malfunction and diagnostic codes.
        switch (additionalInfo) {
            case 80:
                tuple = new Tuple<>(R.string.can_eld_code_malfunction_power, R.string.can_eld_desc_malfunction_power);
                break;
            case 69:
                tuple = new Tuple<>(R.string.can_eld_code_malfunction_engine_synchronization, R.string.can_eld_desc_malfunction_engine_synchronization);
                break;
            case 84:
                tuple = new Tuple<>(R.string.can_eld_code_malfunction_timing, R.string.can_eld_desc_malfunction_timing);
                break;
            case 76:
                tuple = new Tuple<>(R.string.can_eld_code_malfunction_positioning, R.string.can_eld_desc_malfunction_positioning);
                break;
            case 82:
                tuple = new Tuple<>(R.string.can_eld_code_malfunction_data_recording, R.string.can_eld_desc_malfunction_data_recording);
                break;
            case 83:
                tuple = new Tuple<>(R.string.can_eld_code_malfunction_data_transfer, R.string.can_eld_desc_malfunction_data_transfer);
                break;
            case 79:
                tuple = new Tuple<>(R.string.can_eld_code_malfunction_other, R.string.can_eld_desc_malfunction_other);
                break;
            case 49:
                tuple = new Tuple<>(R.string.can_eld_code_diagnostic_power, R.string.can_eld_desc_diagnostic_power);
                break;
            case 50:
                tuple = new Tuple<>(R.string.can_eld_code_diagnostic_engine_synchronization, R.string.can_eld_desc_diagnostic_engine_synchronization);
                break;
            case 52:
                tuple = new Tuple<>(R.string.can_eld_code_diagnostic_data_transfer, R.string.can_eld_desc_diagnostic_data_transfer);
                break;
            case 1:
            case 54:
                tuple = new Tuple<>(R.string.can_eld_code_diagnostic_other, R.string.can_eld_desc_diagnostic_other);
                break;
            case 51:
                tuple = new Tuple<>(R.string.can_eld_code_diagnostic_missing_required_data_elements, R.string.can_eld_desc_diagnostic_missing_required_data_elements);
                break;
            case 53:
                tuple = new Tuple<>(R.string.can_eld_code_diagnostic_unidentified_driving_records, R.string.can_eld_desc_diagnostic_unidentified_driving_records);
                break;
        }

        return (tuple != null) ? formatAdditionalInfo(context, tuple.getFirst(), tuple.getSecond()) : null;
    }

    /**
     * Fills the shared format resource with the resolved code text and then the description text,
     * using the default locale.
     */
    private static String formatAdditionalInfo(Context context, int code, int desc) {
        return String.format(context.getString(R.string.can_eld_malfunction_and_data_diagnostic_additional_info_format),
                context.getString(code), context.getString(desc));
    }
}
