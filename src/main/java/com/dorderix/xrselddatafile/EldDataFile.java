/*
 * Turns the driver, vehicle and event data held by an EldDataFileBuilder into the comma-separated
 * lines of an ELD data transfer file, in either a US layout (getEldDataFileLines) or a Canadian
 * layout (getCanadianEldDataFileLines), and also derives the file name and an MD5-based
 * authentication value. Each segment method reads the builder, formats every field through
 * DataElementDictionary and joins the fields with generateLineSection. Most lines then pass
 * through AddLineDataCheck, which appends a line check and records it in mLineDataChecks. That
 * list is the state shared by the segments: the end-of-file line is computed from every check
 * recorded before it, so the segment methods must run before getEndOfFileLines. The construction
 * instant and the authentication value are fixed in the constructor, so the main header, the file
 * name and the hash all refer to the same moment.
 */
package com.dorderix.xrselddatafile;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.geo.contract.GeoConstants;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datacheck.DataCheck;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.ICarrierMotorVehicle;
import com.dorderix.xrselddatafile.contract.IDriverAnnotationData;
import com.dorderix.xrselddatafile.contract.IEldCertificationOfRecordsData;
import com.dorderix.xrselddatafile.contract.IEldCycleChangeData;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDataFile;
import com.dorderix.xrselddatafile.contract.IEldDataFileBuilder;
import com.dorderix.xrselddatafile.contract.IEldDiagnosticMalfunctionData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.dorderix.xrselddatafile.contract.IEldEnginePowerUpDownData;
import com.dorderix.xrselddatafile.contract.IEldLoginLogoutData;
import com.dorderix.xrselddatafile.contract.IEldOperatingZoneChangeData;
import com.dorderix.xrselddatafile.contract.IEldWorkTimeExtData;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.application.hos.util.OperatingZoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Instances come only from the package-private constructor. Every method that builds checked lines
 * appends to the one mLineDataChecks list owned by the instance, so the file check reflects every
 * checked line produced by that instance since construction.
 */
public class EldDataFile implements IEldDataFile
{
    public static final int INVALID_EDITOR_SID = 0;

    private static final String LOG_TAG = EldDataFile.class.getSimpleName();
    /**
     * Each output line, titles included, ends in a lone carriage return. AddLineDataCheck puts the
     * check element before it, while the extended login/logout and engine lines attach it to their
     * last element instead.
     */
    private static final String LINE_END = "\r";
    /**
     * Separates elements within a line, and also sits between a line's content and its line check.
     */
    private static final String ELEMENT_SEPARATOR = ",";
    private static final Charset CHARSET_UTF_8 = StandardCharsets.UTF_8;

    /**
     * Titles for the US layout. Each is written as its own line with LINE_END and, unlike data
     * lines, gets no line check, so titles are not counted in the file check.
     */
    private static final String HEADER_TITLE =                                  "ELD File Header Segment:";
    private static final String USERS_TITLE =                                   "User List:";
    private static final String CARRIER_MOTOR_VEHICLES_TITLE =                  "CMV List:";
    private static final String RECORD_OF_DUTY_STATUSES_TITLE =                 "ELD Event List:";
    private static final String ANNOTATION_OR_COMMENTS_TITLE =                  "ELD Event Annotations or Comments:";
    private static final String CERTIFICATION_OF_RECORDS_TITLE =                "Driver's Certification/Recertification Actions:";
    private static final String DIAGNOSTIC_MALFUNCTIONS_TITLE =                 "Malfunctions and Data Diagnostic Events:";
    private static final String ELD_LOGIN_LOGOUTS_TITLE =                       "ELD Login/Logout Report:";
    private static final String ENGINE_POWER_UPS_AND_DOWNS_TITLE =              "CMV Engine Power-Up and Shut Down Activity:";
    private static final String UNIDENTIFIED_DRIVER_PROFILES_TITLE =            "Unidentified Driver Profile Records:";
    private static final String END_OF_FILE_TITLE =                             "End of File:";

    /**
     * Titles used only by the Canadian layout. They either replace a US title for the same kind of
     * data or open segments the US layout does not have; the last three label the extended
     * segments written after the end-of-file line.
     */
    private static final String CERTIFICATION_OF_RECORDS_CAN_ELD_TITLE =          "Driver's Certification/Recertification Events:";
    private static final String ELD_LOGIN_LOGOUTS_CAN_ELD_TITLE =                 "ELD Login/Logout Events:";
    private static final String ENGINE_POWER_UPS_AND_DOWNS_CAN_ELD_TITLE =        "CMV's Engine Power-Up and Shut Down Events:";
    private static final String UNIDENTIFIED_DRIVER_PROFILES_CAN_ELD_TITLE =      "Unidentified Driver Profile Events:";
    private static final String RECORD_OF_OFF_DUTY_TIME_DEFERRAL_TITLE =        "Off-Duty Time Deferral Events:";
    private static final String RECORD_OF_CHANGE_IN_OPERATING_ZONE_TITLE =       "Change in Operating Zone Events:";
    private static final String RECORD_OF_CHANGE_IN_DRIVERS_CYCLE_TITLE =        "Change in Driver's Cycle Events:";
    private static final String RECORD_OF_ADDITIONAL_HOURS_NOT_RECORDED_TITLE = "Additional Hours not recorded Events:";
    private static final String CARRIER_MOTOR_VEHICLES_EXTENDED_TITLE =         "CMV's Engine Power-Up and Shut Down Events Extended:";
    private static final String CARRIER_LOGIN_LOGOUTS__EXTENDED_TITLE =          "ELD Login/Logout Events Extended:";
    private static final String HEADER_EXTENDED_TITLE =                         "ELD File Header Segment Extended:";

    /**
     * Fixed comment text written for each unidentified-driver duty status whose record status is
     * 1; see getUnidentifiedDriverProfilesAnnotations.
     */
    private static final String DRIVER_REJECTED_ANNOTATION = "Driver indicated the record is not attributable to driver";

    /**
     * 16 MD5 bytes, each written as two hex digits, give 32 characters; the value is used only to
     * size the StringBuilder.
     */
    private static final int MD5_HASH_LENGTH = 32;

    private final EldDataFileBuilder mBuilder;
    /**
     * The construction time, converted once from the builder's UTC value with the one-argument
     * DTUtils.toLocal and without the builder's time-zone offset that event lines use. The main
     * header's date and time, the file name and the authentication hash all read this one value.
     */
    private final DTDateTime mCurrentDateTimeInLocal;
    /**
     * Computed once in the constructor, so the header line and getEldAuthenticationValue always
     * report the same string.
     */
    private final String mEldAuthenticationValue;
    /**
     * Read from the builder once. It sets the Canadian flag for time-zone formatting in both
     * header kinds, is passed to the coordinate formatting of US duty-status lines, and feeds
     * event-type formatting for cycle and zone changes.
     */
    private final int mOperatingZone;
    /**
     * Line checks in the order AddLineDataCheck computed them. The list is only appended to and is
     * read only by getEndOfFileLines, which folds all of the entries into the file check.
     */
    private final List<Integer> mLineDataChecks;
    /**
     * Used only by outputFileDataChecks to reach storage.
     */
    private final Context mContext;

    /**
     * The order of assignments matters. computeEldAuthenticationValue reads mBuilder and
     * getCurrentDateTimeInLocal, so both fields must be set before it runs; moving the hash line
     * above them would dereference a null field. mOperatingZone and mLineDataChecks are not used
     * by the hash and are set afterwards.
     */
    EldDataFile(EldDataFileBuilder builder, Context context) {
        mBuilder = builder;
        mCurrentDateTimeInLocal = DTUtils.toLocal(builder.getCurrentDateTimeInUtc());
        mEldAuthenticationValue = computeEldAuthenticationValue();
        mOperatingZone = builder.getOperatingZone();
        mLineDataChecks = new ArrayList<>();
        mContext = context;
    }

    private DTDateTime getCurrentDateTimeInLocal() {
        return mCurrentDateTimeInLocal;
    }

    /**
     * Computes a LINE-type checksum of the line text, reduces it to the integer check, formats it
     * through DataElementDictionary, and records the integer in mLineDataChecks. It returns the
     * line with a comma, the formatted check and the carriage return appended, so 'a,b' becomes
     * 'a,b,' + check + '\r'. Every call grows the list, so a checked line that is later discarded
     * still changes the file check.
     */
    private String AddLineDataCheck(String line) {
        int iLineValue = DataCheck.getDataCheck(DataCheck.getChecksum(line, DataCheck.DataCheckType.LINE), DataCheck.DataCheckType.LINE);
        String sLineValue = DataElementDictionary.getLineDataCheck(iLineValue);
        mLineDataChecks.add(iLineValue);
        return line + ELEMENT_SEPARATOR + sLineValue + LINE_END;
    }

    /**
     * Builds the authentication value as the uppercase hex MD5 of five values concatenated with no
     * separator: the formatted registration id, the ELD id, the license number, and the
     * construction date and time. Because it uses the same formatters and the same instant as the
     * header and the file name, changing any of those formatters changes the hash.
     */
    private String computeEldAuthenticationValue() {
        StringBuilder eldAuthenticationValueStringBuilder = new StringBuilder(MD5_HASH_LENGTH);

        // The order of concatenation is part of the result: the same five values in another order
        // give a different digest. The UTF-8 encoding below fixes the byte form regardless of the
        // device's default charset.
        String dataToHash = DataElementDictionary.getEldRegistrationId(mBuilder.getEldRegistrationId()) +
                DataElementDictionary.getEldId(mBuilder.getEldId()) +
                DataElementDictionary.getLicenseNumber(mBuilder.getDriverLicenseNumber()) +
                DataElementDictionary.getDate(getCurrentDateTimeInLocal()) +
                DataElementDictionary.getTime(getCurrentDateTimeInLocal());

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] digest = md.digest(dataToHash.getBytes(CHARSET_UTF_8));

            // String.format with %02X treats a negative byte as unsigned, so each byte yields
            // exactly two uppercase digits. For example, 0x0A gives '0A' and -1 gives 'FF', and 16
            // bytes give 32 characters.
            for (byte b : digest)
            {
                eldAuthenticationValueStringBuilder.append(String.format(Locale.US, "%1$02X", b));
            }
        }
        catch (NoSuchAlgorithmException nsae) {
            // On failure nothing has been appended, so the method returns an empty result instead
            // of throwing, and the header's authentication element is formatted from that result.
            Logger.get().e(LOG_TAG, "computeEldAuthenticationValue(): NoSuchAlgorithmException", nsae);
        }

        return eldAuthenticationValueStringBuilder.toString();
    }

    /**
     * Builds the seven US header lines in a fixed order. They are: driver; co-driver; vehicle and
     * trailers; carrier and rule settings; shipping documents with exemption; current date, time,
     * position, odometer and engine hours; and ELD identity with authentication and comment. Each
     * line is checked, so on a fresh instance these seven checks are the first entries in
     * mLineDataChecks.
     */
    private List<String> getHeaderLines() {
        List<String> headerSegment = new ArrayList<String>();

        String lastName = DataElementDictionary.getLastName(mBuilder.getDriverLastName());
        String firstName = DataElementDictionary.getFirstName(mBuilder.getDriverFirstName());
        String username = DataElementDictionary.getUsername(mBuilder.getDriverId());
        String licenseState = DataElementDictionary.getLicenseState(mBuilder.getDriverLicenseState());
        String licenseNumber = DataElementDictionary.getLicenseNumber(mBuilder.getDriverLicenseNumber());

        headerSegment.add(AddLineDataCheck(generateLineSection(lastName, firstName, username, licenseState, licenseNumber)));

        String coDriverLastName = DataElementDictionary.getLastName(mBuilder.getCoDriverLastName());
        String coDriverFirstName = DataElementDictionary.getFirstName(mBuilder.getCoDriverFirstName());
        String coDriverUsername = DataElementDictionary.getUsername(mBuilder.getCoDriverId());

        // The co-driver line has only three elements and no license fields. The builder values are
        // formatted as returned, and nothing here checks whether a co-driver exists.
        headerSegment.add(AddLineDataCheck(generateLineSection(coDriverLastName, coDriverFirstName, coDriverUsername)));

        String cmvName = DataElementDictionary.getCarrierMotorVehicleName(mBuilder.getCarrierMotorVehicleName());
        String cmvVin = DataElementDictionary.getCarrierMotorVehicleVin(mBuilder.getCarrierMotorVehicleVin());
        String trailerNames = DataElementDictionary.getTrailerNames(mBuilder.getTrailerNames());

        headerSegment.add(AddLineDataCheck(generateLineSection(cmvName, cmvVin, trailerNames)));

        String carrierDotNumber = DataElementDictionary.getCarrierDotNumber(mBuilder.getCarrierDotNumber());
        String carrierName = DataElementDictionary.getCarrierName(mBuilder.getCarrierName());
        String ruleDays = DataElementDictionary.getRuleDays(mBuilder.getRuleDays());
        String dayStartHour = DataElementDictionary.getDayStartHour(mBuilder.getDayStartHour());
        // The time-zone offset formatter is told whether the operating zone is Canadian, so even
        // this US header is formatted with the Canadian flag when mOperatingZone is a Canadian
        // zone.
        String timeZoneOffset = DataElementDictionary.getTimeZoneOffset(mBuilder.getTimeZoneOffset(), OperatingZoneUtils.isOperatingZoneCanadian(mOperatingZone));

        headerSegment.add(AddLineDataCheck(generateLineSection(carrierDotNumber, carrierName, ruleDays, dayStartHour, timeZoneOffset)));

        String shippingDocuments = DataElementDictionary.getShippingDocumentNumbers(mBuilder.getShippingDocumentNumbers());
        String eldExempt = DataElementDictionary.getEldExempt(mBuilder.isEldExempt());

        headerSegment.add(AddLineDataCheck(generateLineSection(shippingDocuments, eldExempt)));

        String currentDate = DataElementDictionary.getDate(getCurrentDateTimeInLocal());
        String currentTime = DataElementDictionary.getTime(getCurrentDateTimeInLocal());
        // Latitude and longitude here use the two-argument formatter with the current vehicle-info
        // accuracy. US duty-status lines instead use a three-argument form that also takes the
        // operating zone.
        String latitude = DataElementDictionary.getLatitude(mBuilder.getCurrentLatitude(), mBuilder.getCurrentVehicleInfoAccuracy());
        String longitude = DataElementDictionary.getLongitude(mBuilder.getCurrentLongitude(), mBuilder.getCurrentVehicleInfoAccuracy());
        String totalVehicleMiles = DataElementDictionary.getTotalVehicleMiles(mBuilder.getCurrentVehicleMiles());
        String totalEngineHours = DataElementDictionary.getTotalEngineHours(mBuilder.getCurrentTotalEngineHours());

        headerSegment.add(AddLineDataCheck(generateLineSection(currentDate, currentTime, latitude, longitude, totalVehicleMiles, totalEngineHours)));

        String eldRegistrationId = DataElementDictionary.getEldRegistrationId(mBuilder.getEldRegistrationId());
        String eldId = DataElementDictionary.getEldId(mBuilder.getEldId());
        // Reuses the value cached in the constructor rather than hashing again, so it matches
        // getEldAuthenticationValue.
        String eldAuthenticationValue = DataElementDictionary.getEldAuthentication(getEldAuthenticationValue());
        String fileComment = DataElementDictionary.getFileComment(mBuilder.getFileComment());

        headerSegment.add(AddLineDataCheck(generateLineSection(eldRegistrationId, eldId, eldAuthenticationValue, fileComment)));

        return headerSegment;
    }

    /**
     * Canadian counterpart of getHeaderLines, also producing seven checked lines. The carrier line
     * carries home terminal, principal place and cycle instead of DOT number and rule days. The
     * exemption flag stands alone without shipping documents, distance and engine hours use the
     * kilometre and Canadian hour formatters, and the identity line carries the certification id.
     */
    private List<String> getCanadianHeaderLines() {
        List<String> headerSegment = new ArrayList<>();

        String lastName = DataElementDictionary.getLastName(mBuilder.getDriverLastName());
        String firstName = DataElementDictionary.getFirstName(mBuilder.getDriverFirstName());
        String username = DataElementDictionary.getUsername(mBuilder.getDriverId());
        String licenseState = DataElementDictionary.getLicenseState(mBuilder.getDriverLicenseState());
        String licenseNumber = DataElementDictionary.getLicenseNumber(mBuilder.getDriverLicenseNumber());

        headerSegment.add(AddLineDataCheck(generateLineSection(lastName, firstName, username, licenseState, licenseNumber)));

        String coDriverLastName = DataElementDictionary.getLastName(mBuilder.getCoDriverLastName());
        String coDriverFirstName = DataElementDictionary.getFirstName(mBuilder.getCoDriverFirstName());
        String coDriverUsername = DataElementDictionary.getUsername(mBuilder.getCoDriverId());

        headerSegment.add(AddLineDataCheck(generateLineSection(coDriverLastName, coDriverFirstName, coDriverUsername)));

        String cmvName = DataElementDictionary.getCarrierMotorVehicleName(mBuilder.getCarrierMotorVehicleName());
        String cmvVin = DataElementDictionary.getCarrierMotorVehicleVin(mBuilder.getCarrierMotorVehicleVin());
        String trailerNames = DataElementDictionary.getTrailerNames(mBuilder.getTrailerNames());

        headerSegment.add(AddLineDataCheck(generateLineSection(cmvName, cmvVin, trailerNames)));

        String carrierName = DataElementDictionary.getCarrierName(mBuilder.getCarrierName());
        String homeTerminalAddress = DataElementDictionary.getHomeTerminalAddress(mBuilder.getHomeTerminal());
        String principalPlace = DataElementDictionary.getPlaceOfBusinessAddress(mBuilder.getPrincipalPlace());
        String cycleUsed = DataElementDictionary.getCycleUsed(mBuilder.getCycleUsed());
        String dayStartHour = DataElementDictionary.getDayStartHour(mBuilder.getDayStartHour());
        String timeZoneOffset = DataElementDictionary.getTimeZoneOffset(mBuilder.getTimeZoneOffset(), OperatingZoneUtils.isOperatingZoneCanadian(mOperatingZone));

        headerSegment.add(AddLineDataCheck(generateLineSection(carrierName, homeTerminalAddress, principalPlace, cycleUsed, dayStartHour, timeZoneOffset)));

        String eldExempt = DataElementDictionary.getEldExempt(mBuilder.isEldExempt());

        headerSegment.add(AddLineDataCheck(generateLineSection(eldExempt)));

        String currentDate = DataElementDictionary.getDate(getCurrentDateTimeInLocal());
        String currentTime = DataElementDictionary.getTime(getCurrentDateTimeInLocal());
        String latitude = DataElementDictionary.getLatitude(mBuilder.getCurrentLatitude(), mBuilder.getCurrentVehicleInfoAccuracy());
        String longitude = DataElementDictionary.getLongitude(mBuilder.getCurrentLongitude(), mBuilder.getCurrentVehicleInfoAccuracy());
        // The builder's vehicle miles value is given to the kilometre formatter; any unit handling
        // is left to DataElementDictionary.
        String totalVehicleKilometers = DataElementDictionary.getTotalVehicleKilometers(mBuilder.getCurrentVehicleMiles());
        String totalEngineHours = DataElementDictionary.getCanadianTotalEngineHours(mBuilder.getCurrentTotalEngineHours());

        headerSegment.add(AddLineDataCheck(generateLineSection(currentDate, currentTime, latitude, longitude, totalVehicleKilometers, totalEngineHours)));

        // The certification id is formatted with the registration-id formatter. The authentication
        // value in this same line was hashed at construction from the registration id, not from
        // this certification id.
        String eldCertificationId = DataElementDictionary.getEldRegistrationId(mBuilder.getEldCertificationId());
        String eldId = DataElementDictionary.getEldId(mBuilder.getEldId());
        String eldAuthenticationValue = DataElementDictionary.getEldAuthentication(getEldAuthenticationValue());
        String fileComment = DataElementDictionary.getFileComment(mBuilder.getFileComment());

        headerSegment.add(AddLineDataCheck(generateLineSection(eldCertificationId, eldId, eldAuthenticationValue, fileComment)));

        return headerSegment;
    }

    /**
     * Writes one checked line per user in the builder's ordered list: order number, account type,
     * last name, first name. If the list is empty, the caller's title line stands alone.
     */
    private List<String> getUsers() {

        List<String> userSegment = new ArrayList<String>();

        for (Tuple<Integer, IUser> orderNumberAndUser : mBuilder.getOrderedUsers()) {
            IUser user = orderNumberAndUser.getSecond();

            String orderNumber = DataElementDictionary.getOrderNumber(orderNumberAndUser.getFirst());
            String accountType = DataElementDictionary.getAccountType(user.getAccountType());
            String lastName = DataElementDictionary.getLastName(user.getLastName());
            String firstName = DataElementDictionary.getFirstName(user.getFirstName());

            userSegment.add(AddLineDataCheck(generateLineSection(orderNumber, accountType, lastName, firstName)));
        }

        return userSegment;
    }

    /**
     * Writes one checked line per vehicle in the builder's ordered list: order number, name, VIN.
     * Event lines refer to vehicles by an order number from getCarrierMotorVehicleOrderNumber
     * rather than by name; an empty list leaves just the title.
     */
    private List<String> getCarrierMotorVehicles() {
        List<String> carrierMotorVehiclesSegment = new ArrayList<String>();

        for (Tuple<Integer, ICarrierMotorVehicle> carrierMotorVehicleOrderNumberAndObject : mBuilder.getOrderedCarrierMotorVehicles()) {
            ICarrierMotorVehicle carrierMotorVehicle = carrierMotorVehicleOrderNumberAndObject.getSecond();

            String orderNumber = DataElementDictionary.getOrderNumber(carrierMotorVehicleOrderNumberAndObject.getFirst());
            String carrierMotorVehicleName = DataElementDictionary.getCarrierMotorVehicleName(carrierMotorVehicle.getName());
            String vin = DataElementDictionary.getCarrierMotorVehicleVin(carrierMotorVehicle.getVin());

            carrierMotorVehiclesSegment.add(AddLineDataCheck(generateLineSection(orderNumber, carrierMotorVehicleName, vin)));
        }

        return carrierMotorVehiclesSegment;
    }

    /**
     * US event list. Walks the builder's ELD data in its given order and writes one 17-element
     * checked line per duty-status item, skipping every other data kind. Date and time are the
     * event timestamp shifted by the builder's time-zone offset, and distance and hours are the
     * since-engine-on values. The event data check is the value stored on the item, not recomputed
     * as the Canadian path does.
     */
    private List<String> getRecordOfDutyStatuses() {
        List<String> recordOfDutyStatusSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldDutyStatusData) {
                IEldDutyStatusData dutyStatusEldData = (IEldDutyStatusData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(dutyStatusEldData.getSequenceId());
                String recordStatus = DataElementDictionary.getRecordStatus(dutyStatusEldData.getRecordStatus());
                String recordOrigin = DataElementDictionary.getRecordOrigin(dutyStatusEldData.getRecordOrigin());
                String eventType = DataElementDictionary.getEventType(dutyStatusEldData.getEldEventType());
                String eventCode = DataElementDictionary.getEventCode(dutyStatusEldData.getEventCode());
                // Date and time convert the same timestamp with the same offset. If one call
                // changes without the other, the two fields can disagree around midnight.
                String date = DataElementDictionary.getDate(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));

                String accumulatedVehicleMiles = DataElementDictionary.getAccumulatedVehicleMiles(dutyStatusEldData.getMilesSinceEngineOn());
                String elapsedEngineHours = DataElementDictionary.getElapsedEngineHours(dutyStatusEldData.getEngineHoursSinceEngineOn());
                // The accuracy passed here is the adjusted one from adjustBeginPcVia, and the
                // operating zone is passed as a third argument. Other segments pass the raw
                // accuracy to the two-argument form.
                String latitude = DataElementDictionary.getLatitude(dutyStatusEldData.getLatitude(), adjustBeginPcVia(dutyStatusEldData), mOperatingZone);
                String longitude = DataElementDictionary.getLongitude(dutyStatusEldData.getLongitude(), adjustBeginPcVia(dutyStatusEldData), mOperatingZone);
                String milesSinceLastValidCoordinate = DataElementDictionary.getMileSinceLastValidCoordinate(dutyStatusEldData.getMilesSinceLastValidCoordinate()); 
                // Vehicle reference written as an order number looked up from the item's ELD
                // vehicle id, the same form the CMV list uses for its first column.
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(dutyStatusEldData.getEldVehicleId()));

                // The user reference is looked up by the builder from both the editor sid and the
                // driver id, and written as an order number like the user list's first column.
                String userId = DataElementDictionary.getOrderNumber(mBuilder.getUserOrderNumber(dutyStatusEldData.getEditedBySid(), dutyStatusEldData.getDriverId()));
                String malfunction = DataElementDictionary.getMalfunction(dutyStatusEldData.getMalfunction());
                String diagnostic = DataElementDictionary.getDiagnostic(dutyStatusEldData.getDiagnostic());
                String eventDataCheck = DataElementDictionary.getEventDataCheck(dutyStatusEldData.getEventDataCheck());

                recordOfDutyStatusSegment.add(AddLineDataCheck(generateLineSection(
                                sequenceId, recordStatus, recordOrigin, eventType, eventCode, date, time,
                                accumulatedVehicleMiles, elapsedEngineHours, latitude, longitude,
                                milesSinceLastValidCoordinate, vehicleId, userId, malfunction,
                                diagnostic, eventDataCheck)));
            }
        }

        return recordOfDutyStatusSegment;
    }

    // Marks the accuracy as personal conveyance for the event code 1 of a personal conveyance entry
    private byte adjustBeginPcVia(IEldDutyStatusData eldData) {
        byte via = eldData.getVehicleInfoAccuracy();
        // The flag is set only when both conditions hold. Every other item, including
        // personal-conveyance items with other event codes, keeps its accuracy unchanged. Only the
        // US duty-status lines call this; Canadian and unidentified-driver lines pass the raw
        // accuracy.
        if (eldData instanceof IPersonalConveyanceDriverLogEntry && eldData.getEventCode() == 1)
            via = VehicleInfoAccuracy.setPersonalConveyance(via);
        return via;
    }

    /**
     * Canadian event list. It uses the same filter and order as getRecordOfDutyStatuses but writes
     * 18 elements, adding total vehicle kilometres from the odometer. It uses the kilometre and
     * Canadian hour formatters and raw coordinates. The event data check is recomputed by
     * getCanadianEventDataCheck instead of taken from the item.
     */
    private List<String> getCanadianRecordOfDutyStatuses() {
        List<String> recordOfDutyStatusSegment = new ArrayList<>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldDutyStatusData) {
                IEldDutyStatusData dutyStatusEldData = (IEldDutyStatusData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(dutyStatusEldData.getSequenceId());
                String recordStatus = DataElementDictionary.getRecordStatus(dutyStatusEldData.getRecordStatus());
                String recordOrigin = DataElementDictionary.getRecordOrigin(dutyStatusEldData.getRecordOrigin());
                String eventType = DataElementDictionary.getEventType(dutyStatusEldData.getEldEventType());
                String eventCode = DataElementDictionary.getEventCode(dutyStatusEldData.getEventCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));

                String accumulatedVehicleKilometers = null;
                String canadianAccumulatedEngineHours = null;

                // This cast is unconditional, so every duty-status item reaching this segment must
                // also implement IDriverLogEntryEdit. Otherwise a ClassCastException ends the
                // whole file generation.
                IDriverLogEntryEdit logEntry = (IDriverLogEntryEdit) dutyStatusEldData;
                // Edited items pass their vehicle-info accuracy to the kilometre and engine-hour
                // formatters, and unedited ones do not. The null initial values above are always
                // overwritten by one of the two branches.
                if (logEntry.isEdited())
                {
                    accumulatedVehicleKilometers = DataElementDictionary.getAccumulatedVehicleKilometers(dutyStatusEldData.getMilesSinceEngineOn(), dutyStatusEldData.getVehicleInfoAccuracy());
                    canadianAccumulatedEngineHours = DataElementDictionary.getCanadianElapsedEngineHours(dutyStatusEldData.getEngineHoursSinceEngineOn(), dutyStatusEldData.getVehicleInfoAccuracy(), dutyStatusEldData.getEldVehicleId());
                }
                else
                {
                    accumulatedVehicleKilometers = DataElementDictionary.getAccumulatedVehicleKilometers(dutyStatusEldData.getMilesSinceEngineOn());
                    canadianAccumulatedEngineHours = DataElementDictionary.getCanadianElapsedEngineHours(dutyStatusEldData.getEngineHoursSinceEngineOn(), dutyStatusEldData.getEldVehicleId());
                }

                // The item's odometer formatted as total kilometres; this element exists only in
                // the Canadian line.
                String totalVehicleKilometers = DataElementDictionary.getTotalVehicleKilometers(dutyStatusEldData.getOdometer());
                String latitude = DataElementDictionary.getLatitude(dutyStatusEldData.getLatitude(), dutyStatusEldData.getVehicleInfoAccuracy());
                String longitude = DataElementDictionary.getLongitude(dutyStatusEldData.getLongitude(), dutyStatusEldData.getVehicleInfoAccuracy());
                String kilometersSinceLastValidCoordinate  = DataElementDictionary.getKilometersSinceLastValidCoordinates(dutyStatusEldData.getMilesSinceLastValidCoordinate());
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(dutyStatusEldData.getEldVehicleId()));

                String userId = DataElementDictionary.getOrderNumber(mBuilder.getUserOrderNumber(dutyStatusEldData.getEditedBySid(), dutyStatusEldData.getDriverId()));
                String malfunction = DataElementDictionary.getMalfunction(dutyStatusEldData.getMalfunction());
                String diagnostic = DataElementDictionary.getDiagnostic(dutyStatusEldData.getDiagnostic());
                // The recomputed check is built from formatted fields, so changing any formatter
                // used in getCanadianEventDataCheck changes this element too.
                String eventDataCheck = DataElementDictionary.getEventDataCheck(getCanadianEventDataCheck(dutyStatusEldData));

                recordOfDutyStatusSegment.add(AddLineDataCheck(generateLineSection(
                                sequenceId, recordStatus, recordOrigin, eventType, eventCode, date, time,
                                accumulatedVehicleKilometers, canadianAccumulatedEngineHours, totalVehicleKilometers, latitude, longitude,
                                kilometersSinceLastValidCoordinate, vehicleId, userId, malfunction, diagnostic, eventDataCheck)));
            }
        }

        return recordOfDutyStatusSegment;
    }
    /**
     * US annotations segment. Driver comment lines come first, then the rejected-record lines for
     * unidentified-driver data. Both use the six-element US comment format, selected by Locale.US.
     */
    private List<String> getAnnotationOrComments() {
        List<String> annotationOrCommentsSegment = new ArrayList<String>();

        getDriverAnnotationOrComments(annotationOrCommentsSegment, Locale.US);
        getUnidentifiedDriverProfilesAnnotations(annotationOrCommentsSegment, Locale.US);

        return annotationOrCommentsSegment;
    }

    /**
     * Runs the same two passes as getAnnotationOrComments but with Locale.CANADA. That switches
     * comment lines to eight elements with edit date and time, converts geo-tag distances to
     * kilometres, and leaves out the matching driver annotations.
     */
    private List<String> getCanadianAnnotationOrComments() {
        List<String> annotationOrCommentsSegment = new ArrayList<String>();

        getDriverAnnotationOrComments(annotationOrCommentsSegment, Locale.CANADA);
        getUnidentifiedDriverProfilesAnnotations(annotationOrCommentsSegment, Locale.CANADA);

        return annotationOrCommentsSegment;
    }

    /**
     * Each duty-status item, in the builder's data order, can add several lines. A manual-location
     * line (empty comment, location filled) is added when the accuracy marks a manual position and
     * a manual location is present. Then come a line for the general comment and up to two
     * type-specific comments. Work-time extension items add at most one line for their comment.
     * Comments that fail StringUtils.hasContent are skipped, so one item can yield anywhere from
     * no lines to several.
     */
    private void getDriverAnnotationOrComments(List<String> annotationOrCommentsSegment, Locale locale) {
        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldDutyStatusData) {
                IEldDutyStatusData dutyStatusEldData = (IEldDutyStatusData)eldData;
                // The user written in each comment line is the builder's user name for this item,
                // not the order number used in event lines.
                String userId = mBuilder.getUserName(dutyStatusEldData);
                if (VehicleInfoAccuracy.isManualPosition(dutyStatusEldData.getVehicleInfoAccuracy()) && StringUtils.hasContent(dutyStatusEldData.getManualLocation()))
                    annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, "",  true, locale));
                if (StringUtils.hasContent(dutyStatusEldData.getComment()))
                    annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, dutyStatusEldData.getComment(),  false, locale));
                // The three type checks are exclusive and tried in this order. An item
                // implementing more than one of these interfaces gets only the comments of the
                // first match: yard move, then personal conveyance, then duty-status change.
                if (eldData instanceof IYardMoveDriverLogEntry) {
                    IYardMoveDriverLogEntry yardMmoveEldData = (IYardMoveDriverLogEntry)eldData;
                    if (StringUtils.hasContent(yardMmoveEldData.getYardMoveCommentOne()))
                        annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, yardMmoveEldData.getYardMoveCommentOne(), false, locale));
                    if (StringUtils.hasContent(yardMmoveEldData.getYardMoveCommentTwo()))
                        annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, yardMmoveEldData.getYardMoveCommentTwo(), false, locale));
                } else if (eldData instanceof IPersonalConveyanceDriverLogEntry) {
                    IPersonalConveyanceDriverLogEntry personalConveyanceEldData = (IPersonalConveyanceDriverLogEntry) eldData;
                    if (StringUtils.hasContent(personalConveyanceEldData.getPersonalConveyanceCommentOne()))
                        annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, personalConveyanceEldData.getPersonalConveyanceCommentOne(), false, locale));
                    if (StringUtils.hasContent(personalConveyanceEldData.getPersonalConveyanceCommentTwo()))
                        annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, personalConveyanceEldData.getPersonalConveyanceCommentTwo(), false, locale));
                } else if (eldData instanceof IDutyStatusDriverLogEntry) {
                    IDutyStatusDriverLogEntry dutyStatusLogEntry = (IDutyStatusDriverLogEntry)eldData;
                    if (StringUtils.hasContent(dutyStatusLogEntry.getDutyStatusChangeCommentOne()))
                        annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, dutyStatusLogEntry.getDutyStatusChangeCommentOne(), false, locale));
                    if (StringUtils.hasContent(dutyStatusLogEntry.getDutyStatusChangeCommentTwo()))
                        annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, dutyStatusLogEntry.getDutyStatusChangeCommentTwo(), false, locale));
                    // This is an identity comparison with the Locale.US constant. Callers pass
                    // that exact constant; a different Locale object equal to it would skip the
                    // annotations.
                    if (locale == Locale.US) {
                        for (IDriverAnnotationData driverAnnotationData : mBuilder.getDriverAnnotationData()) {
                            // Every driver annotation whose duty-status timestamp equals this
                            // entry's timestamp is written, so several annotations on one
                            // timestamp give several lines. An annotation with a null timestamp is
                            // never written, and the full annotation list is scanned once per
                            // duty-status change entry.
                            if ((driverAnnotationData.getDutyStatusTimeStamp() != null) && driverAnnotationData.getDutyStatusTimeStamp().equals(dutyStatusLogEntry.getTimestamp())) {
                                annotationOrCommentsSegment.add(formatCommentLine(userId, dutyStatusEldData, driverAnnotationData.getAnnotation(), false, locale));
                            }
                        }
                    }
                }
            } else if (eldData instanceof IEldWorkTimeExtData) {
                // The check is on IEldWorkTimeExtData but the cast is to
                // IWorkTimeExtDriverLogEntry, so such items must implement both. Their lines use
                // the four-argument formatCommentLine, with no location and the driver id as the
                // user.
                IWorkTimeExtDriverLogEntry workTimeExtEldData = (IWorkTimeExtDriverLogEntry)eldData;
                String userId = workTimeExtEldData.getDriverId();
                if (StringUtils.hasContent(workTimeExtEldData.getComment()))
                    annotationOrCommentsSegment.add(formatCommentLine(userId, eldData, workTimeExtEldData.getComment(), locale));
            }
        }
    } 

    /**
     * Scans the builder's unidentified-driver data, not the regular ELD data. For duty-status
     * items whose record status is 1, it writes the fixed rejected-record annotation, attributed
     * to this file's driver id and with the location filled in.
     */
    private void getUnidentifiedDriverProfilesAnnotations(List<String> annotationOrCommentsSegment, Locale locale) {
        for (IEldData eldData : mBuilder.getUdpData()) {
            if (eldData instanceof IEldDutyStatusData) {
                IEldDutyStatusData dutyStatusEldData = (IEldDutyStatusData)eldData;
                // Record status 1 is the only value that produces a line here; unidentified-driver
                // items with any other status get no annotation.
                if (dutyStatusEldData.getRecordStatus() == 1)
                    annotationOrCommentsSegment.add(formatCommentLine(mBuilder.getDriverId(), dutyStatusEldData, DRIVER_REJECTED_ANNOTATION, true, locale));
            }
        }
    }

    /**
     * When the item's location passes hasContent, its geo-tag distance is converted to kilometres
     * for Locale.CANADA and to miles for any other locale. Otherwise the manual location is
     * returned unconverted.
     */
    private String getLocation(IEldDutyStatusData dutyStatusEldData, Locale locale) {
        return (StringUtils.hasContent(dutyStatusEldData.getLocation()))
                ? GeoUtils.convertGeoTagDistance(dutyStatusEldData.getLocation(),
                (locale == Locale.CANADA) ? GeoConstants.DistanceUnits.KILOMETERS : GeoConstants.DistanceUnits.MILES)
                : dutyStatusEldData.getManualLocation();
    }

    /**
     * Builds a comment line for a duty-status item: six elements for the US, eight for Canada. The
     * elements are sequence id, user name, comment, event date and time shifted by the builder
     * offset, and location; Canada adds the edit date and time, shifted the same way. The location
     * is looked up only when manualLocation is true; otherwise an empty location is passed to the
     * formatter.
     */
    private String formatCommentLine(String userId, IEldDutyStatusData dutyStatusEldData, String comment, boolean manualLocation, Locale locale) {
        String location = (manualLocation) ? getLocation(dutyStatusEldData, locale) : "";
        // An identity comparison against Locale.CANADA chooses the layout. Any other locale
        // object, including Locale.US, gives the six-element form.
        return AddLineDataCheck((locale == Locale.CANADA)  ?
                generateLineSection(
                    DataElementDictionary.getSequenceId(dutyStatusEldData.getSequenceId()),
                    DataElementDictionary.getUsername(userId),
                    DataElementDictionary.getComment(comment),
                    DataElementDictionary.getDate(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getTime(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getLocation(location),
                    DataElementDictionary.getDate(DTUtils.toLocal(dutyStatusEldData.getEditedTime(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getTime(DTUtils.toLocal(dutyStatusEldData.getEditedTime(), mBuilder.getTimeZoneOffset()))) : 
                generateLineSection(
                    DataElementDictionary.getSequenceId(dutyStatusEldData.getSequenceId()),
                    DataElementDictionary.getUsername(userId),
                    DataElementDictionary.getComment(comment),
                    DataElementDictionary.getDate(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getTime(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getLocation(location)));
    }

    /**
     * Variant for data that is not a duty status. The location is always empty. For Canada, the
     * edit date and time come from getEditedTime only when the data implements
     * IDriverLogEntryEdit; otherwise a null time is passed to DTUtils.toLocal and the formatters.
     */
    private String formatCommentLine(String userId, IEldData eldData, String comment, Locale locale) {
        DTDateTime editedTime = null;
        if (eldData instanceof IDriverLogEntryEdit)
            editedTime = ((IDriverLogEntryEdit) eldData).getEditedTime();
        return AddLineDataCheck((locale == Locale.CANADA)  ?
                generateLineSection(
                    DataElementDictionary.getSequenceId(eldData.getSequenceId()),
                    DataElementDictionary.getUsername(userId),
                    DataElementDictionary.getComment(comment),
                    DataElementDictionary.getDate(DTUtils.toLocal(eldData.getTimeStamp(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getTime(DTUtils.toLocal(eldData.getTimeStamp(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getLocation(""),
                    DataElementDictionary.getDate(DTUtils.toLocal(editedTime, mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getTime(DTUtils.toLocal(editedTime, mBuilder.getTimeZoneOffset()))) :
                generateLineSection(
                    DataElementDictionary.getSequenceId(eldData.getSequenceId()),
                    DataElementDictionary.getUsername(userId),
                    DataElementDictionary.getComment(comment),
                    DataElementDictionary.getDate(DTUtils.toLocal(eldData.getTimeStamp(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getTime(DTUtils.toLocal(eldData.getTimeStamp(), mBuilder.getTimeZoneOffset())),
                    DataElementDictionary.getLocation("")));
    }

    /**
     * Writes one checked six-element line per certification item and is shared by both layouts.
     * The elements are sequence id, event code, event date and time shifted by the builder offset,
     * the certified date, and the vehicle order number.
     */
    private List<String> getCertificationOfRecords() {
        List<String> recordCertificationSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldCertificationOfRecordsData) {
                IEldCertificationOfRecordsData certificationOfRecordsEldData = (IEldCertificationOfRecordsData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(certificationOfRecordsEldData.getSequenceId());
                String eventCode = DataElementDictionary.getEventCode(certificationOfRecordsEldData.getEventCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(certificationOfRecordsEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(certificationOfRecordsEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                // The certified date is treated as already local and formatted directly, with no
                // offset applied, unlike the event timestamp above.
                String certificationDate = DataElementDictionary.getDate(certificationOfRecordsEldData.getLocalCertificationDate());
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(certificationOfRecordsEldData.getEldVehicleId()));

                recordCertificationSegment.add(AddLineDataCheck(generateLineSection(sequenceId, eventCode, date, time, certificationDate, vehicleId)));
            }
        }

        return recordCertificationSegment;
    }

    /**
     * US malfunction and diagnostic segment. Writes one eight-element checked line per diagnostic
     * or malfunction item, with odometer and engine hours formatted as totals by the US
     * formatters.
     */
    private List<String> getDiagnosticMalfunctions() {
        List<String> diagnosticMalfunctionsSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldDiagnosticMalfunctionData) {
                IEldDiagnosticMalfunctionData diagnosticAndMalfunctionEldData = (IEldDiagnosticMalfunctionData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(diagnosticAndMalfunctionEldData.getSequenceId());
                String eventCode = DataElementDictionary.getEventCode(diagnosticAndMalfunctionEldData.getEventCode());
                String diagnosticMalfunctionCode = DataElementDictionary.getMalfunctionDiagnosticCode(diagnosticAndMalfunctionEldData.getDiagnosticMalfunctionCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(diagnosticAndMalfunctionEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(diagnosticAndMalfunctionEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String odometer = DataElementDictionary.getTotalVehicleMiles(diagnosticAndMalfunctionEldData.getOdometer());
                String engineHours = DataElementDictionary.getTotalEngineHours(diagnosticAndMalfunctionEldData.getEngineHours());
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(diagnosticAndMalfunctionEldData.getEldVehicleId()));

                diagnosticMalfunctionsSegment.add(AddLineDataCheck(generateLineSection(sequenceId, eventCode, diagnosticMalfunctionCode, date, time, odometer, engineHours, vehicleId)));
            }
        }

        return diagnosticMalfunctionsSegment;
    }

    /**
     * Canadian counterpart of getDiagnosticMalfunctions, with the same eight elements in the same
     * order; only the odometer and engine-hour formatters differ.
     */
    private List<String> getCanadianDiagnosticMalfunctions() {
        List<String> diagnosticMalfunctionsSegment = new ArrayList<>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldDiagnosticMalfunctionData) {
                IEldDiagnosticMalfunctionData diagnosticAndMalfunctionEldData = (IEldDiagnosticMalfunctionData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(diagnosticAndMalfunctionEldData.getSequenceId());
                String eventCode = DataElementDictionary.getEventCode(diagnosticAndMalfunctionEldData.getEventCode());
                String diagnosticMalfunctionCode = DataElementDictionary.getMalfunctionDiagnosticCode(diagnosticAndMalfunctionEldData.getDiagnosticMalfunctionCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(diagnosticAndMalfunctionEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(diagnosticAndMalfunctionEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String odometer = DataElementDictionary.getTotalVehicleKilometers(diagnosticAndMalfunctionEldData.getOdometer());
                String canadianEngineHours = DataElementDictionary.getCanadianTotalEngineHours(diagnosticAndMalfunctionEldData.getEngineHours());
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(diagnosticAndMalfunctionEldData.getEldVehicleId()));

                diagnosticMalfunctionsSegment.add(AddLineDataCheck(generateLineSection(sequenceId, eventCode, diagnosticMalfunctionCode, date, time, odometer, canadianEngineHours, vehicleId)));
            }
        }

        return diagnosticMalfunctionsSegment;
    }

    /**
     * US login/logout segment. Each line has seven elements, with the driver id formatted as the
     * user name rather than an order number, plus odometer and engine-hour totals. The vehicle is
     * not in this line; the Canadian layout carries it separately in the extended login/logout
     * segment.
     */
    private List<String> getEldLoginLogoutReport() {
        List<String> eldLoginLogoutReportSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldLoginLogoutData) {
                IEldLoginLogoutData loginLogoutEldData = (IEldLoginLogoutData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(loginLogoutEldData.getSequenceId());
                String eventCode = DataElementDictionary.getEventCode(loginLogoutEldData.getEventCode());
                String userId = DataElementDictionary.getUsername(loginLogoutEldData.getDriverId());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(loginLogoutEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(loginLogoutEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String odometer = DataElementDictionary.getTotalVehicleMiles(loginLogoutEldData.getOdometer());
                String engineHours = DataElementDictionary.getTotalEngineHours(loginLogoutEldData.getEngineHours());

                eldLoginLogoutReportSegment.add(AddLineDataCheck(generateLineSection(sequenceId, eventCode, userId, date, time, odometer, engineHours)));
            }
        }

        return eldLoginLogoutReportSegment;
    }

    /**
     * Canadian counterpart, using the kilometre and Canadian hour formatters.
     * getCanadianEldLoginLogoutReportExtended uses the same filter over the same data, so as long
     * as getEldData returns the same order, its lines pair one-to-one with these.
     */
    private List<String> getCanadianEldLoginLogoutReport() {
        List<String> eldLoginLogoutReportSegment = new ArrayList<>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldLoginLogoutData) {
                IEldLoginLogoutData loginLogoutEldData = (IEldLoginLogoutData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(loginLogoutEldData.getSequenceId());
                String eventCode = DataElementDictionary.getEventCode(loginLogoutEldData.getEventCode());
                String userId = DataElementDictionary.getUsername(loginLogoutEldData.getDriverId());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(loginLogoutEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(loginLogoutEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String odometer = DataElementDictionary.getTotalVehicleKilometers(loginLogoutEldData.getOdometer());
                String canadianEngineHours = DataElementDictionary.getCanadianTotalEngineHours(loginLogoutEldData.getEngineHours());

                eldLoginLogoutReportSegment.add(AddLineDataCheck(generateLineSection(sequenceId, eventCode, userId, date, time, odometer, canadianEngineHours)));
            }
        }

        return eldLoginLogoutReportSegment;
    }

    /**
     * US engine power-up and shut-down segment. Each line has twelve elements, including the
     * vehicle name and VIN looked up from the item's vehicle id, trailers and shipping documents.
     * Unlike the Canadian path, no event is skipped, so events with driver id "-998" are listed
     * even when another engine event shares their timestamp.
     */
    private List<String> getEnginePowerUpsAndDowns() {
        List<String> enginePowerUpsAndDownsSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldEnginePowerUpDownData) {
                IEldEnginePowerUpDownData engineEldData = (IEldEnginePowerUpDownData)eldData;
                // When the vehicle id has no matching CMV, the name and VIN stay null and are
                // passed to the formatters as null.
                ICarrierMotorVehicle cmv = mBuilder.getCarrierMotorVehicle(engineEldData.getEldVehicleId());
                String cmvName = null;
                String cmvVin = null;
                if (cmv != null) {
                    cmvName = cmv.getName();
                    cmvVin = cmv.getVin();
                }

                String sequenceId = DataElementDictionary.getSequenceId(engineEldData.getSequenceId());
                String eventCode = DataElementDictionary.getEventCode(engineEldData.getEventCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(engineEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(engineEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String odometer = DataElementDictionary.getTotalVehicleMiles(engineEldData.getOdometer());
                String engineHours = DataElementDictionary.getTotalEngineHours(engineEldData.getEngineHours());
                String latitude = DataElementDictionary.getLatitude(engineEldData.getLatitude(), engineEldData.getVehicleInfoAccuracy());
                String longitude = DataElementDictionary.getLongitude(engineEldData.getLongitude(), engineEldData.getVehicleInfoAccuracy());
                String vehicleName = DataElementDictionary.getCarrierMotorVehicleName(cmvName);
                String vehicleVin = DataElementDictionary.getCarrierMotorVehicleVin(cmvVin);
                String trailerNames = DataElementDictionary.getTrailerNames(engineEldData.getTrailerNames());
                String shippingDocuments = DataElementDictionary.getShippingDocumentNumbers(engineEldData.getShippingDocumentNumbers());

                enginePowerUpsAndDownsSegment.add(AddLineDataCheck(generateLineSection(sequenceId, eventCode, date, time, odometer, engineHours, latitude, longitude, vehicleName, vehicleVin, trailerNames, shippingDocuments)));
            }
        }

        return enginePowerUpsAndDownsSegment;
    }

    /**
     * Canadian engine segment. Each line has eleven elements, without shipping documents, and a
     * two-pass filter decides which events appear. The first pass collects the timestamps of
     * engine events whose driver id is not "-998". The second pass writes each engine event unless
     * its driver id is "-998" and its timestamp is in that set. For example, events A (driver D,
     * time T), B ("-998", T) and C ("-998", T2) give lines for A and C only.
     */
    private List<String> getCanadianEnginePowerUpsAndDowns() {
        List<String> enginePowerUpsAndDownsSegment = new ArrayList<>();
        Set<DTDateTime> driverEnginePowerUpsAndDownsTime = new HashSet<>();

        //Build driver power up/down time set
        for (IEldData eldData : mBuilder.getEldData()) {
            // equals is called on the driver id, so every engine item must have a non-null driver
            // id. Set membership uses DTDateTime's equals and hashCode, so only timestamps equal
            // under those count as the same time.
            if ((eldData instanceof IEldEnginePowerUpDownData) && !(eldData.getDriverId().equals("-998")))
                driverEnginePowerUpsAndDownsTime.add(eldData.getTimeStamp());
        }

        //Skip unidentified driver power up/down event if there is a driver power up/down event at the same time
        for (IEldData eldData : mBuilder.getEldData()) {
            // This condition matches the one in getEnginePowerUpsAndDownsExtended, which lists the
            // same events by user and sequence id; the two must change together to stay aligned.
            if ((eldData instanceof IEldEnginePowerUpDownData) && !(eldData.getDriverId().equals("-998") && driverEnginePowerUpsAndDownsTime.contains(eldData.getTimeStamp()))) {
                IEldEnginePowerUpDownData engineEldData = (IEldEnginePowerUpDownData)eldData;
                ICarrierMotorVehicle cmv = mBuilder.getCarrierMotorVehicle(engineEldData.getEldVehicleId());
                String cmvName = null;
                String cmvVin = null;

                if (cmv != null) {
                    cmvName = cmv.getName();
                    cmvVin = cmv.getVin();
                }

                String sequenceId = DataElementDictionary.getSequenceId(engineEldData.getSequenceId());
                String eventCode = DataElementDictionary.getEventCode(engineEldData.getEventCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(engineEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(engineEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String odometer = DataElementDictionary.getTotalVehicleKilometers(engineEldData.getOdometer());
                String canadianEngineHours = DataElementDictionary.getCanadianTotalEngineHours(engineEldData.getEngineHours());
                String latitude = DataElementDictionary.getLatitude(engineEldData.getLatitude(), engineEldData.getVehicleInfoAccuracy());
                String longitude = DataElementDictionary.getLongitude(engineEldData.getLongitude(), engineEldData.getVehicleInfoAccuracy());
                String vehicleName = DataElementDictionary.getCarrierMotorVehicleName(cmvName);
                String vehicleVin = DataElementDictionary.getCarrierMotorVehicleVin(cmvVin);
                String trailerNames = DataElementDictionary.getTrailerNames(engineEldData.getTrailerNames());

                enginePowerUpsAndDownsSegment.add(AddLineDataCheck(generateLineSection(sequenceId, eventCode, date, time, odometer, canadianEngineHours, latitude, longitude, vehicleName, vehicleVin, trailerNames)));
            }
        }

        return enginePowerUpsAndDownsSegment;
    }

    /**
     * US unidentified-driver segment, built from the builder's separate unidentified-driver data.
     * Each line has 15 elements: like the duty-status line but without the user reference and the
     * diagnostic flag. It uses raw coordinates and the stored event data check.
     */
    private List<String> getUnidentifiedDriverProfiles() {
        List<String> unidentifiedDriverProfilesSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getUdpData()) {
            if (eldData instanceof IEldDutyStatusData) {
                IEldDutyStatusData dutyStatusEldData = (IEldDutyStatusData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(dutyStatusEldData.getSequenceId());
                String recordStatus = DataElementDictionary.getRecordStatus(dutyStatusEldData.getRecordStatus());
                String recordOrigin = DataElementDictionary.getRecordOrigin(dutyStatusEldData.getRecordOrigin());
                String eventType = DataElementDictionary.getEventType(dutyStatusEldData.getEldEventType());
                String eventCode = DataElementDictionary.getEventCode(dutyStatusEldData.getEventCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String accumulatedVehicleMiles = DataElementDictionary.getAccumulatedVehicleMiles(dutyStatusEldData.getMilesSinceEngineOn());
                String elapsedEngineHours = DataElementDictionary.getElapsedEngineHours(dutyStatusEldData.getEngineHoursSinceEngineOn());
                String latitude = DataElementDictionary.getLatitude(dutyStatusEldData.getLatitude(), dutyStatusEldData.getVehicleInfoAccuracy());
                String longitude = DataElementDictionary.getLongitude(dutyStatusEldData.getLongitude(), dutyStatusEldData.getVehicleInfoAccuracy());
                String milesSinceLastValidCoordinate  = DataElementDictionary.getMileSinceLastValidCoordinate(dutyStatusEldData.getMilesSinceLastValidCoordinate());
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(dutyStatusEldData.getEldVehicleId()));
                String malfunction = DataElementDictionary.getMalfunction(dutyStatusEldData.getMalfunction());
                String eventDataCheck = DataElementDictionary.getEventDataCheck(dutyStatusEldData.getEventDataCheck());

                unidentifiedDriverProfilesSegment.add(AddLineDataCheck(generateLineSection(
                        sequenceId, recordStatus, recordOrigin, eventType, eventCode, date, time,
                        accumulatedVehicleMiles, elapsedEngineHours, latitude, longitude,
                        milesSinceLastValidCoordinate, vehicleId, malfunction, eventDataCheck)));
            }
        }

        return unidentifiedDriverProfilesSegment;
    }

    /**
     * Canadian counterpart, with the same 15 positions, the kilometre and Canadian hour
     * formatters, and a recomputed event data check. Unlike the Canadian duty-status line, it has
     * no edited branch and no total-kilometre element.
     */
    private List<String> getCanadianUnidentifiedDriverProfiles() {
        List<String> unidentifiedDriverProfilesSegment = new ArrayList<>();

        for (IEldData eldData : mBuilder.getUdpData()) {
            if (eldData instanceof IEldDutyStatusData) {
                IEldDutyStatusData dutyStatusEldData = (IEldDutyStatusData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(dutyStatusEldData.getSequenceId());
                String recordStatus = DataElementDictionary.getRecordStatus(dutyStatusEldData.getRecordStatus());
                String recordOrigin = DataElementDictionary.getRecordOrigin(dutyStatusEldData.getRecordOrigin());
                String eventType = DataElementDictionary.getEventType(dutyStatusEldData.getEldEventType());
                String eventCode = DataElementDictionary.getEventCode(dutyStatusEldData.getEventCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(dutyStatusEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String accumulatedVehicleKilometers = DataElementDictionary.getAccumulatedVehicleKilometers(dutyStatusEldData.getMilesSinceEngineOn());
                String canadianElapsedEngineHours = DataElementDictionary.getCanadianElapsedEngineHours(dutyStatusEldData.getEngineHoursSinceEngineOn(), dutyStatusEldData.getEldVehicleId());
                String latitude = DataElementDictionary.getLatitude(dutyStatusEldData.getLatitude(), dutyStatusEldData.getVehicleInfoAccuracy());
                String longitude = DataElementDictionary.getLongitude(dutyStatusEldData.getLongitude(), dutyStatusEldData.getVehicleInfoAccuracy());
                String kilometrersSinceLastValidCoordinate  = DataElementDictionary.getKilometersSinceLastValidCoordinates(dutyStatusEldData.getMilesSinceLastValidCoordinate());
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(dutyStatusEldData.getEldVehicleId()));
                String malfunction = DataElementDictionary.getMalfunction(dutyStatusEldData.getMalfunction());
                String eventDataCheck = DataElementDictionary.getEventDataCheck(getCanadianEventDataCheck(dutyStatusEldData));

                unidentifiedDriverProfilesSegment.add(AddLineDataCheck(generateLineSection(
                        sequenceId, recordStatus, recordOrigin, eventType, eventCode, date, time,
                        accumulatedVehicleKilometers, canadianElapsedEngineHours, latitude, longitude,
                        kilometrersSinceLastValidCoordinate, vehicleId, malfunction, eventDataCheck)));
            }
        }

        return unidentifiedDriverProfilesSegment;
    }

    /**
     * Canadian-only segment listing work-time extension items of type 4, with eleven elements per
     * line. They are sequence id, status, origin, event type, deferral status as the event code,
     * date, time, vehicle and user order numbers, the deferral status again, and the deferred
     * off-duty time.
     */
    private List<String> getRecordOfOffDutyTimeDeferral() {
        List<String> recordOfOffDutyTimeDeferralSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldWorkTimeExtData) {
                IEldWorkTimeExtData workTimeExtEldData = (IEldWorkTimeExtData)eldData;
                IWorkTimeExtDriverLogEntry workTimeExtDriverLogEntry = (IWorkTimeExtDriverLogEntry)eldData;

                // Items of any other type are skipped here but still appear in the annotation
                // segment when they carry a comment.
                if (workTimeExtDriverLogEntry.getType() == 4) {
                    String sequenceId = DataElementDictionary.getSequenceId(workTimeExtEldData.getSequenceId());
                    String recordStatus = DataElementDictionary.getRecordStatus(workTimeExtEldData.getRecordStatus());
                    String recordOrigin = DataElementDictionary.getRecordOrigin(workTimeExtEldData.getOrigin());
                    // The event type is formatted as if the zone were CANADA_SOUTH with the flag
                    // false, whatever mOperatingZone is. The cycle and zone change segments
                    // instead pass mOperatingZone and true.
                    String eventType = DataElementDictionary.getEventType(workTimeExtEldData.getEldEventType(), OperatingZone.CANADA_SOUTH.getValue(), false);
                    // The deferral status is written twice: here through the event-code formatter,
                    // and below through the deferral-status formatter.
                    String eventCode = DataElementDictionary.getEventCode(workTimeExtEldData.getDeferralStatus());
                    String date = DataElementDictionary.getDate(DTUtils.toLocal(workTimeExtEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                    String time = DataElementDictionary.getTime(DTUtils.toLocal(workTimeExtEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                    String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(workTimeExtEldData.getEldVehicleId()));
                    String userId = DataElementDictionary.getOrderNumber(mBuilder.getUserOrderNumber(workTimeExtEldData.getEditedBySid(), workTimeExtEldData.getDriverId()));
                    String timeDeferred = DataElementDictionary.getTimeDeferralStatus(workTimeExtEldData.getDeferralStatus());
                    String offDutyTimeDeferred = DataElementDictionary.getOffDutyTime(workTimeExtEldData.getDeferredTime());

                    recordOfOffDutyTimeDeferralSegment.add(AddLineDataCheck(generateLineSection(sequenceId, recordStatus, recordOrigin, eventType, eventCode, date, time, vehicleId, userId, timeDeferred, offDutyTimeDeferred)));
                }
            }
        }

        return recordOfOffDutyTimeDeferralSegment;
    }

    /**
     * Canadian-only segment. Writes ten elements per cycle change item, ending with the cycle
     * used; the event type is formatted with mOperatingZone and the flag true.
     */
    private List<String> getChangeInDriversCycle() {
        List<String> changeInDriversCycleSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldCycleChangeData) {
                IEldCycleChangeData cycleChangeEldData = (IEldCycleChangeData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(cycleChangeEldData.getSequenceId());
                String recordStatus = DataElementDictionary.getRecordStatus(cycleChangeEldData.getRecordStatus());
                String recordOrigin = DataElementDictionary.getRecordOrigin(cycleChangeEldData.getRecordOrigin());
                String eventType = DataElementDictionary.getEventType(cycleChangeEldData.getEldEventType(), mOperatingZone, true);
                String eventCode = DataElementDictionary.getEventCode(cycleChangeEldData.getEventCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(cycleChangeEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(cycleChangeEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(cycleChangeEldData.getEldVehicleId()));
                String userId = DataElementDictionary.getOrderNumber(mBuilder.getUserOrderNumber(cycleChangeEldData.getEditedBySid(), cycleChangeEldData.getDriverId()));
                String cycleUsed = DataElementDictionary.getCycleUsed(cycleChangeEldData.getCycleChangeUsed());

                changeInDriversCycleSegment.add(AddLineDataCheck(generateLineSection(sequenceId, recordStatus, recordOrigin, eventType, eventCode, date, time, vehicleId, userId, cycleUsed)));
            }
        }

        return changeInDriversCycleSegment;
    }

    /**
     * Canadian-only segment. Writes thirteen elements per operating-zone change, including raw
     * coordinates, distance since the last valid coordinate in kilometres, vehicle and user order
     * numbers, and the new zone.
     */
    private List<String> getChangeInOperatingZone() {
        List<String> changeInOperatingZoneSegment = new ArrayList<String>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldOperatingZoneChangeData) {
                IEldOperatingZoneChangeData operatingZoneChangeEldData = (IEldOperatingZoneChangeData)eldData;

                String sequenceId = DataElementDictionary.getSequenceId(operatingZoneChangeEldData.getSequenceId());
                String recordStatus = DataElementDictionary.getRecordStatus(operatingZoneChangeEldData.getRecordStatus());
                String recordOrigin = DataElementDictionary.getRecordOrigin(operatingZoneChangeEldData.getRecordOrigin());
                String eventType = DataElementDictionary.getEventType(operatingZoneChangeEldData.getEldEventType(), mOperatingZone, true);
                String eventCode = DataElementDictionary.getEventCode(operatingZoneChangeEldData.getEventCode());
                String date = DataElementDictionary.getDate(DTUtils.toLocal(operatingZoneChangeEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String time = DataElementDictionary.getTime(DTUtils.toLocal(operatingZoneChangeEldData.getTimeStamp(), mBuilder.getTimeZoneOffset()));
                String latitude = DataElementDictionary.getLatitude(operatingZoneChangeEldData.getLatitude(), operatingZoneChangeEldData.getVehicleInfoAccuracy());
                String longitude  = DataElementDictionary.getLongitude(operatingZoneChangeEldData.getLongitude(), operatingZoneChangeEldData.getVehicleInfoAccuracy());
                String kilometerSinceLastValidCoordinate = DataElementDictionary.getKilometersSinceLastValidCoordinates(operatingZoneChangeEldData.getMilesSinceLastValidCoordinate());
                String vehicleId = DataElementDictionary.getOrderNumber(mBuilder.getCarrierMotorVehicleOrderNumber(operatingZoneChangeEldData.getEldVehicleId()));
                String userId = DataElementDictionary.getOrderNumber(mBuilder.getUserOrderNumber(operatingZoneChangeEldData.getEditedBySid(), operatingZoneChangeEldData.getDriverId()));
                String operatingZone  = DataElementDictionary.getOperatingZone(operatingZoneChangeEldData.getOperatingZone());

                changeInOperatingZoneSegment.add(AddLineDataCheck(generateLineSection(sequenceId, recordStatus, recordOrigin, eventType, eventCode, date, time, latitude, longitude, kilometerSinceLastValidCoordinate, vehicleId, userId, operatingZone)));
            }
        }

        return changeInOperatingZoneSegment;
    }

    /**
     * Extended companion to the Canadian engine segment. It applies the same two-pass filter over
     * the same data, so its lines follow the same events in the same order, each pairing a user
     * order number with a sequence id.
     */
    private List<String> getEnginePowerUpsAndDownsExtended() {
        List<String> enginePowerUpsAndDownsSegmentExtended = new ArrayList<String>();
        Set<DTDateTime> driverEnginePowerUpsAndDownsTime = new HashSet<>();

        //Build driver power up/down time set
        for (IEldData eldData : mBuilder.getEldData()) {
            if ((eldData instanceof IEldEnginePowerUpDownData) && !(eldData.getDriverId().equals("-998")))
                driverEnginePowerUpsAndDownsTime.add(eldData.getTimeStamp());
        }

        //Skip unidentified driver power up/down event if there is a driver power up/down event at the same time
        for (IEldData eldData : mBuilder.getEldData()) {
            if ((eldData instanceof IEldEnginePowerUpDownData) && !(eldData.getDriverId().equals("-998") && driverEnginePowerUpsAndDownsTime.contains(eldData.getTimeStamp()))) {
                IEldEnginePowerUpDownData enginePowerUpDownData = (IEldEnginePowerUpDownData) eldData;
                String userId = DataElementDictionary.getOrderNumber(mBuilder.getUserOrderNumber(enginePowerUpDownData.getEditedBySid(), enginePowerUpDownData.getDriverId()));
                String sequenceId = DataElementDictionary.getSequenceId(enginePowerUpDownData.getSequenceId());
                // These lines get no line check and are not added to mLineDataChecks. The carriage
                // return is concatenated onto the sequence id, so a line reads: user order number,
                // comma, sequence id, '\r'.
                enginePowerUpsAndDownsSegmentExtended.add(generateLineSection(userId,  sequenceId + LINE_END));
            }
        }

        return enginePowerUpsAndDownsSegmentExtended;
    }

    /**
     * Extended companion to the Canadian login/logout segment, with the same filter and order.
     * Each line gives the sequence id and the item's ELD vehicle id, without a line check.
     */
    private List<String> getCanadianEldLoginLogoutReportExtended() {
        List<String> eldLoginLogoutSegmentExtended = new ArrayList<>();

        for (IEldData eldData : mBuilder.getEldData()) {
            if (eldData instanceof IEldLoginLogoutData) {
                IEldLoginLogoutData loginLogoutData = (IEldLoginLogoutData)eldData;
                String sequenceId = DataElementDictionary.getSequenceId(loginLogoutData.getSequenceId());
                // getEldVehicleId must not return null, since length() is called on it. For
                // example, a 12-character id 'ABCDEFGHIJKL' is cut to 'ABCDEFGHIJ', while ids of
                // 10 or fewer characters are written whole.
                String eldVehicleId = loginLogoutData.getEldVehicleId();
                // Keep at most the first 10 characters of the ELD vehicle id to limit the line length.
                if (eldVehicleId.length() > 10)
                    eldVehicleId = eldVehicleId.substring(0,10);
                eldLoginLogoutSegmentExtended.add(generateLineSection(sequenceId, eldVehicleId + LINE_END));
            }
        }

        return eldLoginLogoutSegmentExtended;
    }

    /**
     * For each extra builder from getEldDataForExtendedSegment, it builds that builder, takes the
     * builder held by the result, and writes one extended header block with its own title. The
     * lines are checked through this instance's AddLineDataCheck, so their checks join this
     * instance's list. The Canadian layout calls this after getEndOfFileLines, so these checks are
     * not part of the file check already written.
     */
    private List<String> getHeaderExtendedLines() {
        List<String> headerSegment = new ArrayList<>();
        for (IEldDataFileBuilder builder : mBuilder.getEldDataForExtendedSegment()) {
            // The cast requires build() to return an EldDataFile, or a ClassCastException is
            // thrown. Only that object's builder field is used; none of its line-building methods
            // run.
            EldDataFileBuilder eldDataFileBuilder = ((EldDataFile) builder.build()).mBuilder;
            // Generate lines for an extended segment.
            headerSegment.addAll(generateHeaderExtendedSegment(eldDataFileBuilder, false));
        }
        return headerSegment;
    }

    /**
     * Writes the optional title and seven checked lines from the given builder. The lines are:
     * co-driver name and id lists; vehicle and trailers; carrier and cycle settings; exemption;
     * current date, time, position, odometer and engine hours; work-shift and cycle hours with
     * start, end and current odometer; and operating zone with deferral. The builder's data is
     * mixed with this instance's mOperatingZone for the time-zone flag.
     */
    private List<String> generateHeaderExtendedSegment(EldDataFileBuilder builder, boolean skipHeader) {
        List<String> headerSegment = new ArrayList<>();
        // Every call in this file passes false, so each extended block starts with its own title
        // line, which gets no check.
        if (!skipHeader)
            headerSegment.add(HEADER_EXTENDED_TITLE + LINE_END);

        String coDriverLastName = DataElementDictionary.getExtendedHeaderLastNames(builder.getCoDriverLastNames());
        String coDriverFirstName = DataElementDictionary.getExtendedHeaderFirstNames(builder.getCoDriverFirstNames());
        String coDriverUsername = DataElementDictionary.getExtendedHeaderUsernames(builder.getCoDriverIds());

        headerSegment.add(AddLineDataCheck(generateLineSection(coDriverLastName, coDriverFirstName, coDriverUsername)));

        String cmvName = DataElementDictionary.getExtendedCarrierMotorVehicleName(builder.getCarrierMotorVehicleName());
        String cmvVin = DataElementDictionary.getCarrierMotorVehicleVin(builder.getCarrierMotorVehicleVin());
        // Trailer names are used exactly as returned by the builder, without a
        // DataElementDictionary formatter; a null value would appear as the text 'null' through
        // generateLineSection.
        String trailerNames = builder.getTrailerNames();

        headerSegment.add(AddLineDataCheck(generateLineSection(cmvName, cmvVin, trailerNames)));

        String carrierName = DataElementDictionary.getCarrierName(builder.getCarrierName());
        String homeTerminalAddress = DataElementDictionary.getHomeTerminalAddress(builder.getHomeTerminal());
        String principalPlace = DataElementDictionary.getPlaceOfBusinessAddress(builder.getPrincipalPlace());
        String cycleUsed = DataElementDictionary.getCycleUsed(builder.getCycleUsed());
        String dayStartHour = DataElementDictionary.getDayStartHour(builder.getDayStartHour());
        // The Canadian flag comes from this instance's zone, not the extra builder's, while the
        // operating-zone element below uses the extra builder's zone.
        String timeZoneOffset = DataElementDictionary.getTimeZoneOffset(builder.getTimeZoneOffset(), OperatingZoneUtils.isOperatingZoneCanadian(mOperatingZone));

        headerSegment.add(AddLineDataCheck(generateLineSection(carrierName, homeTerminalAddress, principalPlace, cycleUsed, dayStartHour, timeZoneOffset)));

        String eldExempt = DataElementDictionary.getEldExempt(builder.isEldExempt());

        headerSegment.add(AddLineDataCheck(generateLineSection(eldExempt)));

        // The extra builder's UTC time is converted with the one-argument DTUtils.toLocal, the
        // same way as mCurrentDateTimeInLocal, not with the builder's offset.
        String currentDate = DataElementDictionary.getDate(DTUtils.toLocal(builder.getCurrentDateTimeInUtc()));
        String currentTime = DataElementDictionary.getTime(DTUtils.toLocal(builder.getCurrentDateTimeInUtc()));
        String latitude = DataElementDictionary.getLatitude(builder.getCurrentLatitude(), builder.getCurrentVehicleInfoAccuracy());
        String longitude = DataElementDictionary.getLongitude(builder.getCurrentLongitude(), builder.getCurrentVehicleInfoAccuracy());
        String totalVehicleKilometers = DataElementDictionary.getTotalVehicleKilometers(builder.getCurrentVehicleMiles());
        String totalEngineHours = DataElementDictionary.getCanadianTotalEngineHours(builder.getCurrentTotalEngineHours());

        headerSegment.add(AddLineDataCheck(generateLineSection(currentDate, currentTime, latitude, longitude, totalVehicleKilometers, totalEngineHours)));

        String totalHoursInWorkShift = DataElementDictionary.geTotalHoursInWorkShift(builder.getTotalMinutesInWorkShift());
        String totalHoursInCycle = DataElementDictionary.getTotalHoursInCycle(builder.getTotalMinutesInCycle());
        String remainingHoursInCycle = DataElementDictionary.getRemainingHoursInCycle(builder.getRemainingMinutesInCycle());
        // Odometer values here come from the builder's string getters and are formatted through
        // the FromString variants.
        String startOdometerKilometers = DataElementDictionary.getStartOdometerKilometersFromString(builder.getStartOdometerString());
        String endOdometerKilometers = DataElementDictionary.getEndOdometerKilometersFromString(builder.getEndOdometerString());
        String currentVehicleKilometers = DataElementDictionary.getTotalVehicleKilometersFromString(builder.getCurrentVehicleMilesString());

        headerSegment.add(AddLineDataCheck(generateLineSection(totalHoursInWorkShift, totalHoursInCycle, remainingHoursInCycle, startOdometerKilometers, endOdometerKilometers, currentVehicleKilometers)));

        String operatingZone = DataElementDictionary.getOperatingZone(builder.getOperatingZone());
        String timeDeferredStatus = DataElementDictionary.getTimeDeferralStatus(builder.getTimeDeferredStatus());
        String offDutyTimeDeferred = DataElementDictionary.getOffDutyTime(builder.getOffDutyTimeDeferred());

        headerSegment.add(AddLineDataCheck(generateLineSection(operatingZone, timeDeferredStatus, offDutyTimeDeferred)));

        return headerSegment;
    }

    /**
     * Joins the elements with commas and no trailing separator: ('a','b','c') gives 'a,b,c', one
     * element gives that element alone, and none gives an empty result. StringBuilder writes a
     * null element as 'null'. No line end is added; callers either pass the result to
     * AddLineDataCheck or attach LINE_END themselves.
     */
    private String generateLineSection(String... elements) {
        StringBuilder lineSection = new StringBuilder();

        int numElements = elements.length;

        for (int i = 0; i < numElements; i++) {
            lineSection.append(elements[i]);

            if (i < (numElements - 1)) {
                lineSection.append(ELEMENT_SEPARATOR);
            }
        }

        return lineSection.toString();
    }

    private String getValidatedVehicleName(long vehicleId, String vehicleName) {
        return ((vehicleId > 0) && StringUtils.hasContent(vehicleName)) ? vehicleName : "";
    }

    /**
     * Produces the single end-of-file line: a FILE-type checksum over every line check recorded so
     * far, reduced, formatted and followed by '\r'. This line gets no check of its own. A segment
     * generated after this call is left out of the file check. Calling both layout methods on one
     * instance folds both files' line checks into the second file's value.
     */
    private List<String> getEndOfFileLines() {
        List<String> endOfFileSegment = new ArrayList<String>();

        int iFileDataCheck = DataCheck.getDataCheck(DataCheck.getChecksum(mLineDataChecks), DataCheck.DataCheckType.FILE);
        String sFileDataCheck = DataElementDictionary.getFileDataCheck(iFileDataCheck);
        String sLineEndFile = sFileDataCheck + LINE_END;

        endOfFileSegment.add(sLineEndFile);

        return endOfFileSegment;
    }

    /**
     * Assembles the US file as a title line followed by each segment's lines. The order is header,
     * users, vehicles, events, annotations, certifications, malfunctions and diagnostics,
     * login/logout, engine power, unidentified driver, end of file. Each segment method runs in
     * turn, so its line checks land in mLineDataChecks in file order, and getEndOfFileLines,
     * called last, sees them all. An empty segment still gets its title.
     */
    @Override
    public List<String> getEldDataFileLines() {
        List<String> eldDataFileLines = new ArrayList<String>();

        eldDataFileLines.add(HEADER_TITLE + LINE_END);
        AddAll(eldDataFileLines, getHeaderLines());
        eldDataFileLines.add(USERS_TITLE + LINE_END);
        AddAll(eldDataFileLines, getUsers());
        eldDataFileLines.add(CARRIER_MOTOR_VEHICLES_TITLE + LINE_END);
        AddAll(eldDataFileLines, getCarrierMotorVehicles());
        eldDataFileLines.add(RECORD_OF_DUTY_STATUSES_TITLE + LINE_END);
        AddAll(eldDataFileLines, getRecordOfDutyStatuses());
        eldDataFileLines.add(ANNOTATION_OR_COMMENTS_TITLE + LINE_END);
        AddAll(eldDataFileLines, getAnnotationOrComments());
        eldDataFileLines.add(CERTIFICATION_OF_RECORDS_TITLE + LINE_END);
        AddAll(eldDataFileLines, getCertificationOfRecords());
        eldDataFileLines.add(DIAGNOSTIC_MALFUNCTIONS_TITLE + LINE_END);
        AddAll(eldDataFileLines, getDiagnosticMalfunctions());
        eldDataFileLines.add(ELD_LOGIN_LOGOUTS_TITLE + LINE_END);
        AddAll(eldDataFileLines, getEldLoginLogoutReport());
        eldDataFileLines.add(ENGINE_POWER_UPS_AND_DOWNS_TITLE + LINE_END);
        AddAll(eldDataFileLines, getEnginePowerUpsAndDowns());
        eldDataFileLines.add(UNIDENTIFIED_DRIVER_PROFILES_TITLE + LINE_END);
        AddAll(eldDataFileLines, getUnidentifiedDriverProfiles());
        // Must stay last, since it reads the line checks gathered by every segment before it.
        eldDataFileLines.add(END_OF_FILE_TITLE + LINE_END);
        AddAll(eldDataFileLines, getEndOfFileLines());

        return eldDataFileLines;
    }

    /**
     * Assembles the Canadian file from the Canadian variants plus the Canadian-only segments for
     * deferral, cycle change and operating-zone change. After the end-of-file line it appends
     * three extended segments whose lines are outside the file check. The login/logout and engine
     * pairs carry no line checks at all, and the extended header lines are checked only after the
     * file check was computed.
     */
    @Override
    public List<String> getCanadianEldDataFileLines() {
        List<String> canadianEldDataFileLines = new ArrayList<>();

        canadianEldDataFileLines.add(HEADER_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getCanadianHeaderLines());
        canadianEldDataFileLines.add(USERS_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getUsers());
        canadianEldDataFileLines.add(CARRIER_MOTOR_VEHICLES_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getCarrierMotorVehicles());
        canadianEldDataFileLines.add(RECORD_OF_DUTY_STATUSES_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getCanadianRecordOfDutyStatuses());
        canadianEldDataFileLines.add(ANNOTATION_OR_COMMENTS_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getCanadianAnnotationOrComments());
        canadianEldDataFileLines.add(CERTIFICATION_OF_RECORDS_CAN_ELD_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getCertificationOfRecords());
        canadianEldDataFileLines.add(DIAGNOSTIC_MALFUNCTIONS_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getCanadianDiagnosticMalfunctions());
        canadianEldDataFileLines.add(ELD_LOGIN_LOGOUTS_CAN_ELD_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getCanadianEldLoginLogoutReport());
        canadianEldDataFileLines.add(ENGINE_POWER_UPS_AND_DOWNS_CAN_ELD_TITLE  + LINE_END);
        AddAll(canadianEldDataFileLines, getCanadianEnginePowerUpsAndDowns());
        canadianEldDataFileLines.add(UNIDENTIFIED_DRIVER_PROFILES_CAN_ELD_TITLE  + LINE_END);
        AddAll(canadianEldDataFileLines, getCanadianUnidentifiedDriverProfiles());
        canadianEldDataFileLines.add(RECORD_OF_OFF_DUTY_TIME_DEFERRAL_TITLE  + LINE_END);
        AddAll(canadianEldDataFileLines, getRecordOfOffDutyTimeDeferral());
        canadianEldDataFileLines.add(RECORD_OF_CHANGE_IN_DRIVERS_CYCLE_TITLE  + LINE_END);
        AddAll(canadianEldDataFileLines, getChangeInDriversCycle());
        canadianEldDataFileLines.add(RECORD_OF_CHANGE_IN_OPERATING_ZONE_TITLE  + LINE_END);
        AddAll(canadianEldDataFileLines, getChangeInOperatingZone());
        // This title is written with no lines under it; no segment method supplies data for it.
        canadianEldDataFileLines.add(RECORD_OF_ADDITIONAL_HOURS_NOT_RECORDED_TITLE  + LINE_END);
        canadianEldDataFileLines.add(END_OF_FILE_TITLE + LINE_END);
        AddAll(canadianEldDataFileLines, getEndOfFileLines());
        // Everything from here on comes after the end-of-file line.
        canadianEldDataFileLines.add(CARRIER_LOGIN_LOGOUTS__EXTENDED_TITLE  + LINE_END);
        AddAll(canadianEldDataFileLines, getCanadianEldLoginLogoutReportExtended());
        canadianEldDataFileLines.add(CARRIER_MOTOR_VEHICLES_EXTENDED_TITLE  + LINE_END);
        AddAll(canadianEldDataFileLines, getEnginePowerUpsAndDownsExtended());
        // No title is added here: generateHeaderExtendedSegment writes a title per extra builder,
        // so none appears when there are no extra builders.
        AddAll(canadianEldDataFileLines, getHeaderExtendedLines());

        return canadianEldDataFileLines;
    }

    /**
     * Builds the name from five pieces in order. They are: five characters of the normalized last
     * name with spaces turned into underscores; the last two characters of the license number; the
     * last two digits of the license's digit sum; the construction date; and a dash followed by
     * the construction time and '000'. The license number must be non-null, since length() is
     * called on it.
     */
    @Override
    public String getEldDataFileName() {
        String fileName = StringUtils.replace(StringUtils.normalizeString(mBuilder.getDriverLastName()), " ", "_");
        int nameLength = fileName.length();

        // Names shorter than five characters go to StringUtils.padRight with width 5 and '_'.
        // Longer names are cut, so 'Abcdefg' becomes 'Abcde', and a name of exactly five
        // characters is kept whole.
        if (nameLength < 5) {
            fileName = StringUtils.padRight(fileName, 5, '_');
        }
        else {
            fileName = fileName.substring(0, 5);
        }

        String licenseNumber = mBuilder.getDriverLicenseNumber();
        int licenseNumberLength = licenseNumber.length();

        // A license shorter than two characters adds nothing here; 'X12345' adds '45'.
        if (licenseNumberLength >= 2) {
            fileName += licenseNumber.substring(licenseNumberLength - 2);
        }

        // Sums only the characters Character.isDigit accepts and ignores letters, so 'X12345'
        // gives 1+2+3+4+5 = 15.
        char[] licenseNumberCharArray = licenseNumber.toCharArray();
        int sumOfDigits = 0;

        for (char c : licenseNumberCharArray) {
            if (Character.isDigit(c)) {
                sumOfDigits += (c - '0');
            }
        }

        String sumOfDigitsString = Integer.toString(sumOfDigits);
        int sumOfDigitsStringLength = sumOfDigitsString.length();

        // Keeps the last two digits of the sum, or left-pads with zeros. For example, 15 stays
        // '15', 123 becomes '23', 7 becomes '07', and a license with no digits gives '00'.
        if (sumOfDigitsStringLength >= 2) {
            sumOfDigitsString = sumOfDigitsString.substring(sumOfDigitsStringLength - 2);
        }
        else {
            StringBuilder sumOfDigitsPadBuilder = new StringBuilder();
            for (int numberOfZerosToPad = (2 - sumOfDigitsStringLength); numberOfZerosToPad > 0; numberOfZerosToPad--) {
                sumOfDigitsPadBuilder.append('0');
            }
            sumOfDigitsString = sumOfDigitsPadBuilder + sumOfDigitsString;
        }

        fileName += sumOfDigitsString;
        // The date and time come from the construction instant, so this part of the name is the
        // same on every call on one instance.
        fileName += DataElementDictionary.getDate(getCurrentDateTimeInLocal());
        fileName += "-";
        fileName += DataElementDictionary.getTime(getCurrentDateTimeInLocal()) + "000";

        return fileName;
    }

    @Override
    public String getEldAuthenticationValue() {
        return mEldAuthenticationValue;
    }

    private void AddAll(List<String> list, List<String> itemsToAdd) {
        list.addAll(itemsToAdd);
    }

    /**
     * Recomputes an EVENT-type check for Canadian lines from ten formatted values joined by
     * commas. They are: event type, event code, the item's local date and time, accumulated
     * kilometres, Canadian elapsed engine hours, coordinates with the raw accuracy, the vehicle id
     * through the vehicle-name formatter, and the builder's user name for the item.
     */
    private int getCanadianEventDataCheck(IEldDutyStatusData eldData) {

        String driverId = mBuilder.getUserName(eldData);
        // Date and time here come from getLocalTime rather than from the builder-offset conversion
        // the written line uses. The kilometre and hour formatters are the forms without accuracy,
        // even for edited items. Changing any element or its order changes every recomputed check.
        String eventData = DataElementDictionary.getEventType(eldData.getEldEventType()) + "," +
                "" + DataElementDictionary.getEventCode(eldData.getEventCode()) + "," +
                "" + DataElementDictionary.getDate(eldData.getLocalTime()) + "," +
                "" + DataElementDictionary.getTime(eldData.getLocalTime()) + "," +
                "" + DataElementDictionary.getAccumulatedVehicleKilometers(eldData.getMilesSinceEngineOn()) + "," +
                "" + DataElementDictionary.getCanadianElapsedEngineHours(eldData.getEngineHoursSinceEngineOn(), eldData.getEldVehicleId()) + "," +
                "" + DataElementDictionary.getLatitude(eldData.getLatitude(), eldData.getVehicleInfoAccuracy()) + "," +
                "" + DataElementDictionary.getLongitude(eldData.getLongitude(), eldData.getVehicleInfoAccuracy()) + "," +
                "" + DataElementDictionary.getCarrierMotorVehicleName(eldData.getEldVehicleId()) + "," +
                "" + DataElementDictionary.getUsername(driverId);

        // Uses the same checksum-then-reduce steps as AddLineDataCheck, but with the EVENT type
        // and without recording anything in mLineDataChecks.
        int eventDataCheck = DataCheck.getDataCheck(DataCheck.getChecksum(eventData, DataCheck.DataCheckType.EVENT), DataCheck.DataCheckType.EVENT);
        if ("release".equals("debug")) {
            DTDateTime editedTime = DTUtils.toLocal(DTDateTime.now());
            outputFileDataChecks(eventData + " Datacheck=" + DataElementDictionary.getLineDataCheck((short) eventDataCheck) + " DateTime=" + editedTime.toString() + " Sequence ID=" + DataElementDictionary.getSequenceId(eldData.getSequenceId())+ "\n");
        }

        return eventDataCheck;
    }

    // For Debugging
    public void outputFileDataChecks(String data) {
        // Writes the given text to a file named after getEldDataFileName with '.datacheck' added.
        // When PermissionUtils reports Android Q or later, it writes through StorageAccess if
        // storage permission is held and logs otherwise. On the KitKat branch it creates the
        // directory and file under the public Documents folder and appends. When neither version
        // check passes, nothing is written, and any exception is logged rather than thrown.
        try {
            FileOutputStream os;
            String fileName = getEldDataFileName() + ".datacheck";
            if (PermissionUtils.isAndroidQOrGreater())
            {
                StorageAccess access = new StorageAccess(mContext);
                if(access.hasStorageAccessPermission()) {
                    ParcelFileDescriptor p = access.getWriteFileDescriptor("Dorderix/XRS/Debug/", fileName, false);
                    os = new FileOutputStream(p.getFileDescriptor());
                    os.write(data.getBytes());
                }
                else {
                    Logger.get().e(LOG_TAG, "outputFileDataChecks(): Permission to Documents not granted.");
                }
            } else if (PermissionUtils.isAndroidKitKatOrGreater()) {
                String directoryName = "Dorderix/XRS/Debug/";
                String filePath = directoryName + fileName;
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), filePath);
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), directoryName);

                if (!directory.exists())
                    directory.mkdirs();
                if (!file.exists())
                    file.createNewFile();

                // Writing happens only if both exist after the creation attempts; the results of
                // mkdirs and createNewFile are not used, and these exists checks decide instead.
                if (directory.exists() && file.exists()) {
                    os = new FileOutputStream(file, true);
                    os.write(data.getBytes());
                }
                else {
                    Logger.get().e(LOG_TAG, "outputFileDataChecks(): DataCheck File or Directory creation error.");
                }
            }
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "outputFileDataChecks(): DataCheck File creation error. ", e);
        }
    }
}
