/*
 * Holds the shared numeric and string codes of the OBC RT2 messaging protocol: relay status bits,
 * buffer limits, five-character message type tags, command and data type numbers, event trigger
 * bits, OBC error codes and state values. It also declares three source-only marker annotations
 * and an enum that maps data request kinds to wire values. No state is held, since every field is
 * a constant or a value table.
 */
package com.dorderix.obc.contract;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
	Class for constants used to define parts of the OBC RT2 messaging protocol
 */
public class ObcConstants {
    //Relay Constants
    public static final int RELAY_FAILED = -1;
    /**
     * These values (0, 5, 6 and 7) all fit within the eight bit positions of one byte.
     */
    public static final int RELAY_RETURN_ERROR_BIT = 0;
    public static final int RELAY_RETURN_NOT_READY_BIT = 5;
    public static final int RELAY_RETURN_UDP_BIT = 6;
    public static final int RELAY_RETURN_UVA_BIT = 7;

    //Configurable Relay Param Constants
    public static final int DEFAULT_PACKET_SIZE = 20000;

    /*
     * Motion Segment types
     */
    public static final byte SEGMENT_TYPE_UNKNOW = 0;
    /**
     * Segment type codes run 0, 1, 2, with 0 used when the type is unknown.
     */
    public static final byte SEGMENT_TYPE_MOTION = 1;
    public static final byte SEGMENT_TYPE_STOP = 2;

    //Upper Limit Packet Sizes
    public static final int MAX_OBC_BUFFER_SIZE = 20480;
    /**
     * 102400 is 100 * 1024 bytes, five times the OBC limit of 20480 (20 * 1024); the default
     * packet size of 20000 stays under that OBC limit.
     */
    public static final int MAX_UDP_BUFFER_SIZE = 102400;
    public static final int MAX_UVA_BUFFER_SIZE = 102400;
    public static final int MAX_DM_BUFFER_SIZE = 102400;

    //App-Device interaction
    public static final int DEFAULT_MAX_OBC_LOCK_ATTEMPTS = 3;

    /**
     * Every MSGTYPE_* string below is exactly five characters, matching this length. Together with
     * the two length bytes and two checksum bytes, these fields account for 5 + 2 + 2 = 9 bytes of
     * each message.
     */
    public static final int MSG_TYPE_BYTES_LENGTH = 5;
    public static final int MSG_LENGTH_BYTES_LENGTH = 2;
    public static final int MSG_CHECKSUM_BYTES_LENGTH = 2;

    //Message types
    public static final String MSGTYPE_RECONNECT_REQUEST = "RECON";
    public static final String MSGTYPE_INFO_REQUEST = "XINFO";
    public static final String MSGTYPE_GPS_DATE_REQUEST = "XDGPS";
    public static final String MSGTYPE_DATA_REQUEST = "XDREQ";
    public static final String MSGTYPE_SIMPLE_COMMAND = "XSCMD";
    public static final String MSGTYPE_FILE_TRANSFER = "XFILE";
    public static final String MSGTYPE_FILE_UPLOAD = "XUPLD";
    public static final String MSGTYPE_INTERMEDIATE_LOG_REQUEST = "XILOG";
    public static final String MSGTYPE_GET_DRIVER_ASSOCIATION = "XDATG";
    public static final String MSGTYPE_HEARTBEAT_REQUEST = "HEART";
    public static final String MSGTYPE_DISCONTINUE_COMMUNICATION_REQUEST = "DISCT";
    public static final String MSGTYPE_SECURE_PROTOCOL_NEGOTIATION_REQUEST = "SCNEG";
    public static final String MSGTYPE_DEVICE_AUTHENTICATION_REQUEST = "SCATH";
    public static final String MSGTYPE_DRIVER_AUTHENTICATION_REQUEST = "DRATH";

    /**
     * A single-bit flag, so it can be combined with other flag bits by OR.
     */
    public static final byte DATAREQ_FLAG_DELAYED_SEND = 0x01;

    //Misc Constants
    public static final int RELAY_MAX_OBC_LOCK_ATTEMPTS = 20;
    public static final boolean DRIVER_DISASSOCIATE = false;
    public static final boolean DRIVER_ASSOCIATE = true;

    /**
     * Each UVA variant is the plain value with bit 0x80 set, e.g. DRIVER_ASSOCIATION_ON_UVA is
     * 0x80 | 0x01 = 0x81.
     */
    public static final int DRIVER_ASSOCIATION_OFF = 0x00;
    public static final int DRIVER_ASSOCIATION_ON = 0x01;
    public static final int DRIVER_ASSOCIATION_OFF_UVA = 0x80;
    public static final int DRIVER_ASSOCIATION_ON_UVA = 0x81;

    /**
     * 4095 is 0xFFF, the largest value that fits in 12 bits.
     */
    public static final int SIMPLE_COMMAND_MAX_TEXT_SIZE = 4095;

    public static final byte UVA_STATUS_REJECTED = 0;
    public static final byte UVA_STATUS_ACCEPTED = 1;

    /**
     * Command type numbers run consecutively from 0 to 10 with no gaps.
     */
    public static final int CMDTYPE_CONNECT = 0;
    public static final int CMDTYPE_DISCONNECT = 1;
    public static final int CMDTYPE_UPDATE_CONFIG = 2;
    public static final int CMDTYPE_RESET = 3;
    public static final int CMDTYPE_CLEAR = 4;
    public static final int CMDTYPE_RUN_SELF_TESTS = 5;
    public static final int CMDTYPE_CREATE_EVENT = 6;
    public static final int CMDTYPE_FORCE_STOP = 7;
    public static final int CMDTYPE_DRIVER_ASSOCIATION = 8;
    public static final int CMDTYPE_RELAY_SWAP = 9;
    public static final int CMDTYPE_ACK_UNASSIGNED_EVENTS = 10;
    /**
     * These ACK values are separate from the command numbers: UDP events use 0x02, and the UVA
     * modes use 0x01 (unassigned) and 0x00 (assigned).
     */
    public static final int ACK_UDP_EVENTS = 0x02;
    public static final int ACK_UNASSIGNED_MODE_UVA = 0x01;
    public static final int ACK_ASSIGNED_MODE_UVA = 0x00;
    /**
     * 0 means success, and the failure codes run consecutively from 1001 to 1010.
     */
    public static final int RT2_UPGRADE_ERROR_CODE_OK = 0;
    public static final int RT2_UPGRADE_ERROR_CODE_MISS_FILE_URL = 1001;
    public static final int RT2_UPGRADE_ERROR_CODE_DOWNLOAD_FILE_FAIL = 1002;
    public static final int RT2_UPGRADE_ERROR_CODE_DOWNLOAD_FILE_INVALID = 1003;
    public static final int RT2_UPGRADE_ERROR_CODE_UPLOAD_MP_FAIL = 1004;
    public static final int RT2_UPGRADE_ERROR_CODE_UPLOAD_CP_FAIL = 1005;
    public static final int RT2_UPGRADE_ERROR_CODE_FIRST_REBOOT_FAIL = 1006;
    public static final int RT2_UPGRADE_ERROR_CODE_UPLOAD_JC_FAIL = 1007;
    public static final int RT2_UPGRADE_ERROR_CODE_UPLOAD_TRC_FAIL = 1008;
    public static final int RT2_UPGRADE_ERROR_CODE_LAST_REBOOT_FAIL = 1009;
    public static final int RT2_UPGRADE_ERROR_CODE_VERSION_CHECK_FAIL = 1010;

    //Event Triggers
    public static final int EVTTRIG_STATE_CHANGE = 0x0001;
    public static final int EVTTRIG_REQUESTED = 0x0002;
    public static final int EVTTRIG_TIMED_RESPONSE = 0x0004;
    public static final int EVTTRIG_INITIAL_STATE = 0x0008;
    public static final int EVTTRIG_MIDNIGHT = 0x0010;
    public static final int EVTTRIG_NEW_HOUR = 0x0020;
    public static final int EVTTRIG_NULL_EVENT = 0x0040;
    public static final int EVTTRIG_CONSTS_UPDATED = 0x0080;
    public static final int EVTTRIG_JURISDICTION_CHANGE = 0x0100;
    public static final int EVTTRIG_TOLL_ROAD_CHANGE = 0x0200;
    public static final int EVTTRIG_COMMANDED_STOP = 0x0400;

    //Data Type Abbreviations, indexed by data type
    public static String[] DATATYPE_ABBR =
            {"ANY", "MSC", "HOSSC", "EISC", "JC", "TRC",
                    "RD", "PE",
                    "BBE", "TVE", "VEHID",
                    "DTC1",
                    "SNAP",
                    "DSRC", "DTC2", "UN0F", "UN10",
                    "PROF",
                    "AVLS", "PTOSC", "INFO", "UN15", "UN16", "ESC", "DM", "HOSELD"
            };

    //Present data Types
    public static final int DATATYPE_UNKNOWN = 0xFF;
    /**
     * The DATATYPE_ABBR table above has 26 entries, indices 0 to 25, and these codes index into
     * it: 0x11 (17) gives "PROF" and 0x19 (25) gives "HOSELD". Indices 0x10, 0x15 and 0x16 have
     * table entries but no constant here.
     */
    public static final int DATATYPE_MOTION_STATE_CHANGE = 0x01;
    public static final int DATATYPE_HOS_STATE_CHANGE = 0x02;
    public static final int DATATYPE_ENGINE_IGNITION_STATE_CHANGE = 0x03;
    public static final int DATATYPE_JURISDICTION_CHANGE = 0x04;
    public static final int DATATYPE_TOLL_ROAD_CHANGE = 0x05;
    public static final int DATATYPE_REBOOT_DETECTED = 0x06;
    public static final int DATATYPE_POWER_EXCEPTION = 0x07;
    public static final int DATATYPE_BLACK_BOX_EXCEPTION = 0x08;
    public static final int DATATYPE_TOTAL_VALUE_EXCEPTION = 0x09;
    public static final int DATATYPE_VEHICLE_ID_CHANGE = 0x0A;
    public static final int DATATYPE_DTC_1_J_1708 = 0x0B;
    public static final int DATATYPE_OPERATIONAL_SNAPSHOT = 0x0c;
    public static final int DATATYPE_DATA_SOURCES = 0x0d;
    public static final int DATATYPE_DTC2_J1939 = 0x0e;
    public static final int DATATYPE_VEHICLE_SPEED_HISTOGRAM = 0x0F;
    public static final int DATATYPE_OPERATIONAL_PROFILE = 0x11;
    public static final int DATATYPE_AVLS = 0x12;
    public static final int DATATYPE_POWER_TAKEOFF_STATE_CHANGE = 0x13;
    public static final int DATATYPE_INFO = 0x14;
    public static final int DATATYPE_ENGINE_STATE_CHANGE = 0x17;
    public static final int DATATYPE_DIAGNOSTIC_MALFUNCTION = 0x18;
    public static final int DATATYPE_HOS_ELD = 0x19;

    /**
     * These codes (28 to 30), like DATATYPE_UNKNOWN (0xFF), lie past index 25, so using them to
     * index DATATYPE_ABBR throws ArrayIndexOutOfBoundsException.
     */
    public static final int DATATYPE_COMPRESSED_DATA_SET = 0x1c;
    public static final int DATATYPE_EXACT_FUEL = 0x1d;
    public static final int DATATYPE_INTERMEDIATE_LOG = 0x1e;

    //DATATYPE_INFO
    public static final byte INFO_FLAGS_DEVICEIDS = 0x01;
    public static final byte INFO_FLAGS_SWVERSIONS = 0x02;
    public static final byte INFO_FLAGS_PERFSTATS = 0x04;
    public static final byte INFO_FLAGS_CONFIGCONSTANTS = 0x08;
    public static final byte INFO_FLAGS_COMPONENT_IDENTIFIERS = 0x10;
    public static final byte INFO_FLAGS_ALL = 0x0f;

    /**
     * Type of BBE sent when manual HOS Mode changes were made on the device.
     */
    public static final int MANUAL_BBE_TYPE = 18;
    /** Type of BBE sent from the Panic button input action being made on the device. */
    public static final int PANIC_BBE_TYPE = 17;
    /** Type of BBE sent for the work-alone input on the device. */
    public static final int WORK_ALONE_BBE_TYPE = 19;

    /*
        Return Error Codes from the OBC
    */
    public static final byte RTERR_SUCCESS = 0x00;
    /**
     * OBC error codes are consecutive byte values from 0x00 (success) to 0x0B.
     */
    public static final byte RTERR_OTHER = 0x01;
    public static final byte RTERR_CRC = 0x02;
    public static final byte RTERR_PARTIAL_CRC = 0x03;
    public static final byte RTERR_BUSY = 0x04;
    public static final byte RTERR_SYNTAX_VIOLATION = 0x05;
    public static final byte RTERR_UNK_MESSAGE_TYPE = 0x06;
    public static final byte RTERR_UNK_DATA_TYPE = 0x07;
    public static final byte RTERR_UNK_COMMAND_TYPE = 0x08;
    public static final byte RTERR_NO_MORE_DATA = 0x09;
    public static final byte RTERR_PARAM_OUT_OF_RANGE = 0x0A;
    public static final byte RTERR_OUT_OF_MEMORY = 0x0B;
    //Constants used to communicate information between XData* objects and the OBCAdapter.
    public static final byte IGNITIONSTATE_UNK = 0x00;
    /**
     * In the ignition, motion and HOS state groups, 0x00 always means unknown and the other states
     * count up from 0x01.
     */
    public static final byte IGNITIONSTATE_OFF = 0x01;
    public static final byte IGNITIONSTATE_ACCESSORY = 0x02;
    public static final byte IGNITIONSTATE_ON = 0x03;
    public static final byte MOTIONSTATE_UNK = 0x00;
    public static final byte MOTIONSTATE_ROAD = 0x01;
    public static final byte MOTIONSTATE_NONROAD = 0x02;
    public static final byte MOTIONSTATE_STOPPED = 0x03;
    public static final byte MOTIONSTATE_DELAY = 0x04;
    public static final byte HOSSTATE_UNK = 0x00;
    public static final byte HOSSTATE_DRIVE = 0x01;
    public static final byte HOSSTATE_STOPPED = 0x02;

    /**
     * The path ends with a separator.
     */
    public static final String REMOTE_DIR = "/xataturnpike/bin/";
    /**
     * 255 is the largest value an unsigned byte can hold.
     */
    public static final int INVALID_JURISDICTION = 255;
    public static final int MAX_ALLOWED_CONTINUOUS_INVALID_SPEED = 2;

    /**
     * With SOURCE retention the compiler discards these empty marker annotations, so they have no
     * effect at run time and serve only as source-level tags.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SimpleCommandType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface EventType {
    }

    /**
     * Each constant carries its wire value. AVLS and DIAGNOSTIC_MALFUNCTION reuse the data type
     * codes 0x12 (18) and 0x18 (24), while UNHANDLED_UVA is 25 and the last three are 128 to 130
     * (0x80 to 0x82).
     */
    public enum ObcDataRequestType {
        ANY(0), AVLS(ObcConstants.DATATYPE_AVLS),
        DIAGNOSTIC_MALFUNCTION(ObcConstants.DATATYPE_DIAGNOSTIC_MALFUNCTION),
        UNHANDLED_UVA(25), HISTORIC_UVA(128), ALL_UDP(129), UNHANDLED_UDP(130);

        /**
         * Fixed at construction, so a constant's wire value cannot change.
         */
        private final int mValue;

        ObcDataRequestType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CommandType { }
}
