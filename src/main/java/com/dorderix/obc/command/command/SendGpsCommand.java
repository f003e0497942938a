/*
 * Builds the XDGPS message that carries one GpsLocation fix to the OBC as a fixed 21-byte payload,
 * which ObcCommand.toByteArray then wraps with the command type, length and checksum.
 * getCommandPayload reads the location's date-time, latitude, longitude, heading, speed and
 * horizontal accuracy and writes them in that order at running offsets, replacing zero readings
 * with GpsLocation's invalid marker values. The command reports that it expects no response and is
 * neither a connect nor a disconnect command.
 */
package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.ObcSimpleResponse;
import com.dorderix.obc.contract.command.command.IObcSimpleCommand;
import com.dorderix.obc.contract.command.response.IObcSimpleResponse;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;
import com.dorderix.utility.gps.GpsLocation;

/**
 * This class implements the logic for preparing a XDGPS command which is sent to the Obc Hotspot.
 * The goal of this command is to provide the driver's phone's GPS location to the Obc.
 */
public class SendGpsCommand extends ObcCommand implements IObcSimpleCommand {

    /**
     * Field widths in bytes; their sum, 1+3+3+4+4+2+2+2 = 21, sizes the payload array, and each
     * width is also the step added to the write offset after its field.
     */
    private static int MSG_VERSION_BYTES_LENGTH = Byte.BYTES;
    /**
     * Never assigned, so the message version written is the int default 0.
     */
    private static int MSG_VERSION_DEFAULT_VALUE;

    private static int MSG_GPS_DATE_BYTES_LENGTH = 3;
    private static int MSG_GPS_TIME_BYTES_LENGTH = 3;
    private static int MSG_GPS_LATITUDE_BYTES_LENGTH = 4;
    private static int MSG_GPS_LONGITUDE_BYTES_LENGTH = 4;
    private static int MSG_GPS_HEADING_BYTES_LENGTH = 2;
    private static int MSG_GPS_SPEED_BYTES_LENGTH = 2;
    private static int MSG_GPS_HORIZONTAL_ACCURACY_BYTES_LENGTH = 2;

    /**
     * Read each time getCommandPayload runs, so the location's values at that moment are the ones
     * sent.
     */
    final GpsLocation mGpsLocation;

    public SendGpsCommand(GpsLocation gpsLocation) {
        super("XDGPS");

        mGpsLocation = gpsLocation;
    }

    /**
     * Wraps only the int result code; doesHaveResponse returns false for this command, so no reply
     * message is expected.
     */
    @Override
    public IObcSimpleResponse processResponse(int result) {
        return new ObcSimpleResponse(result);
    }

    @Override
    protected byte[] getCommandPayload() {
        byte[] payload = new byte[MSG_VERSION_BYTES_LENGTH
                + MSG_GPS_DATE_BYTES_LENGTH
                + MSG_GPS_TIME_BYTES_LENGTH
                + MSG_GPS_LATITUDE_BYTES_LENGTH
                + MSG_GPS_LONGITUDE_BYTES_LENGTH
                + MSG_GPS_HEADING_BYTES_LENGTH
                + MSG_GPS_SPEED_BYTES_LENGTH
                + MSG_GPS_HORIZONTAL_ACCURACY_BYTES_LENGTH];

        // Each field is copied at nextOffset, and the offset then moves by that field's declared
        // width rather than by the length of the bytes BitConverter returned.
        int nextOffset = 0;

        // Bytes[0] = message version
        TempBytes versionBytes = BitConverter.getBytes2(SendGpsCommand.MSG_VERSION_DEFAULT_VALUE);
        versionBytes.copyTo(payload, nextOffset);
        nextOffset += SendGpsCommand.MSG_VERSION_BYTES_LENGTH;

        // Bytes[1-6] = GPS date and time
        TempBytes gpsDateBytes = BitConverter.getBytes(mGpsLocation.getGpsDateTime());
        gpsDateBytes.copyTo(payload, nextOffset);
        // Date and time come from one value and one copy, so the offset skips both 3-byte fields
        // together, from 1 to 7.
        nextOffset += SendGpsCommand.MSG_GPS_DATE_BYTES_LENGTH + SendGpsCommand.MSG_GPS_TIME_BYTES_LENGTH;

        // Bytes[7-10] = GPS latitude
        TempBytes gpsLatBytes = BitConverter.getBytes4(mGpsLocation.getLatitude(), 6);
        gpsLatBytes.copyTo(payload, nextOffset);
        nextOffset += SendGpsCommand.MSG_GPS_LATITUDE_BYTES_LENGTH;

        // Bytes[11-14] = GPS longitude
        TempBytes gpsLonBytes = BitConverter.getBytes4(mGpsLocation.getLongitude(), 6);
        gpsLonBytes.copyTo(payload, nextOffset);
        nextOffset += SendGpsCommand.MSG_GPS_LONGITUDE_BYTES_LENGTH;

        // Bytes[15-16] = GPS heading
        TempBytes gpsHeadingBytes;
        float headingValue = mGpsLocation.getGpsHeading();
        // The test is exact, so a genuine heading of 0 is also sent as the invalid marker; any
        // non-zero heading goes through getBytes2 with a second argument of 1.
        if (headingValue == 0) {
            // A zero heading is sent as the invalid heading marker value.
            gpsHeadingBytes = BitConverter.getBytes2(GpsLocation.GPS_HEADING_INVALID_VALUE);
        }
        else {
            gpsHeadingBytes = BitConverter.getBytes2(headingValue, 1);
        }
        gpsHeadingBytes.copyTo(payload, nextOffset);
        nextOffset += SendGpsCommand.MSG_GPS_HEADING_BYTES_LENGTH;

        // Bytes[17-18] = GPS speed
        TempBytes speedBytes;
        float speedValue = mGpsLocation.getGpsSpeedMph();
        // Same rule as the heading: exactly 0 mph becomes the invalid speed marker, anything else
        // is encoded with a second argument of 1.
        if (speedValue == 0) {
            // A zero speed is sent as the invalid speed marker value.
            speedBytes = BitConverter.getBytes2(GpsLocation.GPS_SPEED_INVALID_VALUE);
        }
        else {
            speedBytes = BitConverter.getBytes2(speedValue, 1);
        }
        speedBytes.copyTo(payload, nextOffset);
        nextOffset += SendGpsCommand.MSG_GPS_SPEED_BYTES_LENGTH;

        // Bytes[19-20] = GPS horizontal accuracy
        int horizontalAccuracyValding = (int) this.mGpsLocation.getHorizontalAccuracy();
        TempBytes horizontalAccuracyBytes;

        // The accuracy was truncated to an int above, so a reading of 0.7 becomes 0 and is sent as
        // the invalid marker, while 2500.4 becomes 2500 and is capped to 1000 here; negative
        // values pass through unchanged.
        if ( horizontalAccuracyValding > 1000 ) {
            horizontalAccuracyValding = 1000;
        }

        if ( horizontalAccuracyValding == 0 ) {
            horizontalAccuracyBytes = BitConverter.getBytes2(GpsLocation.GPS_HORIZONTAL_ACCURACY_INVALID_VALUE);
        } else {
            horizontalAccuracyBytes = BitConverter.getBytes2(horizontalAccuracyValding);
        }
        // This last field fills bytes 19 and 20, the end of the 21-byte array, so nextOffset is
        // not advanced again.
        horizontalAccuracyBytes.copyTo(payload, nextOffset);

        return payload;
    }
    @Override
    public boolean doesHaveResponse() {
        // Tells the caller that no reply follows this command.
        return false;
    }
    @Override
    public boolean isConnectCommand() {
        return false;
    }

    @Override
    public boolean isDisconnectCommand() {
        return false;
    }

}
