/*
 * Base for server responses whose wire form is a short status code followed by a body that depends
 * on the response type. Parsing runs from fromBytes, which loads the bytes into a transaction
 * stream from the container, to readContent, which takes the status and hands the rest of the
 * stream to the subclass's readBodyContent. Writing runs the other way: toBytes puts the status
 * first and then appends whatever bodyToBytes returns. Both paths share the status field, and
 * subclasses read it inside their body hooks to decide whether a body exists. The status constants
 * and getResponseStatusString turn the code into text, and getDiagStrings adds transport details
 * from the attached HttpNetResults.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.lib.http.HttpNetResults;
import com.pelrarel.xrsmainlibs.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * readBodyContent gets a stream already past the status, and bodyToBytes must return only the
 * body, because this class reads and writes the status itself.
 */
public abstract class HttpResponse implements IResponse 
{
    /**
     * Private, so subclasses that log declare their own tag.
     */
    private static final String LOG_TAG = HttpResponse.class.getSimpleName();
    
    //server response error
    public static final int STATUS_OK = 0;    
    /**
     * Many of these codes are case labels in getResponseStatusString, so giving two of those the
     * same value would stop that switch from compiling.
     */
    public static final int STATUS_GENERAL_ERROR = 1;   
    public static final int STATUS_SERVER_ERROR = 2;
    public static final int STATUS_DEVICE_NOT_REGISTERED = 3;
    public static final int STATUS_DEVICE_BLACKlISTED = 4;
    public static final int STATUS_DEVICE_KEY_MISSMATCH = 5;
    public static final int STATUS_UNSUPPORTED_MESSAGE_CODE = 6;
    public static final int STATUS_UNSUPPORTED_MESSAGE_VERSION = 7;
    public static final int STATUS_SYNTAX_ERROR = 8;
    public static final int STATUS_PARAMETER_MISS = 9;
    public static final int STATUS_UNSUPPORTED_SERVICE_ID = 10;
    public static final int STATUS_DATA_REJECTED = 11;
    public static final int STATUS_OUT_OF_RANGE = 12;
    public static final int STATUS_PARSE_EXCEPTION = 13;
    public static final int STATUS_NULL_RESPONSE = 14;
    public static final int STATUS_INVALID_NUMBER_OF_RESULT_TABLE = 15;
    public static final int STATUS_INVALID_NUMBER_OF_RESULT_ROWS = 16;
    public static final int STATUS_PARAMETER_OUT_OF_RANGE = 17;
    public static final int STATUS_SYSTEM_BUSY = 18;
    public static final int STATUS_DATABASE_TIMEOUT = 19;
    public static final int STATUS_EMPTY_MESSAGE_RECEIVED = 20;
    public static final int STATUS_EMPTY_COLLECTOR_RESPONSE = 21;
    public static final int STATUS_CRC_MISMATCH = 22;
    public static final int STATUS_MAINTENANCE = 23;
    public static final int STATUS_MISS_PHONE_ID = 24;
    public static final int STATUS_MISS_DRIVER_PIN = 25;
    public static final int STATUS_INVALID_DATE = 26;
    public static final int STATUS_OTHER_DATABASE_ERROR = 27;
    public static final int STATUS_INVALID_PASSWORD = 28;
    public static final int STATUS_USER_NOT_FOUND = 30;
    public static final int STATUS_USER_NOT_LOGIN = 31;
    public static final int STATUS_USER_ALREADY_LOGIN = 32;
    public static final int STATUS_USER_CANNOT_LOGIN = 33;
    public static final int STATUS_REQUEST_NOT_FULLFILLED = 34;
    public static final int STATUS_EVENTSLOG_UNAVAILABLE = 35;
    public static final int STATUS_DEVICE_VEHICLE_ASSOCIATION_ERROR = 36;
    public static final int STATUS_INVALID_COMPANY_ID_OR_SETUP_PIN = 37;
    public static final int STATUS_DEVICE_NFD_DEVICE_ID_FD = 38;
    public static final int STATUS_DEVICE_ALREADY_REGISTERED = 39;
    public static final int STATUS_INVALID_DEVICE_ID = 40;
    public static final int STATUS_DRIVERS_NOT_GROUPED = 41;
    public static final int STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME = 42;
    public static final int STATUS_DEVICE_ID_INCORRECT_LENGTH = 43;
    ///////////////////////////////////////////////////////////////////////
    public static final int STATUS_VEHICLE_NOT_EXISTED = 49;
    /**
     * Codes 48 and 50 to 56 cover vehicle and TGT lookups; only 48 to 52 have text in
     * getResponseStatusString, and the rest print as the bare number.
     */
    public static final int STATUS_VEHICLE_EXISTED_WITHOUT_RT = 48;
    public static final int STATUS_VEHICLE_EXISTED_WITH_RT = 50;
    public static final int STATUS_INVALID_VEHICLE_IDENTITY = 51;
    public static final int STATUS_TGT_NOT_EXISTED = 52;
    public static final int STATUS_VEHICLE_BELONG_ANOTHER_ORGANIZATION = 53;
    public static final int STATUS_TGT_INVALID = 54;
    public static final int STATUS_VIN_EXIST = 55;
    public static final int STATUS_TGT_EXIST = 56;

    /**
     * Netcomm error.
     */
    public static final int STATUS_NOT_NETWORK = -2;    //Netcomm error  
    
    /** 47: Over subscription budget. */
    public static final int STATUS_OVER_SUBSCRIPTION_BUDGET = 47;
    
    ///////////////////////////////////////////////////////////////////////
    //  Messaging.
    
    /** 60: Inbox message not found. */
    public static final int STATUS_INBOX_MESSAGE_NOT_FOUND = 0x003C;
    /** 61: Sent message not found. */
    public static final int STATUS_SENT_MESSAGE_NOT_FOUND = 0x003D;
    /** 62: Inbox message cannot be acknowledge received. */
    public static final int STATUS_INBOX_MESSAGE_CANNOT_RECEIVED = 0x003E;
    /** 63: Inbox message cannot be acknowledge read. */
    public static final int STATUS_INBOX_MESSAGE_CANNOT_READ = 0x003F;
    /** 64: Inbox message cannot be replied. */
    public static final int STATUS_INBOX_MESSAGE_CANNOT_REPLIED = 0x0040;
    /** 65: Message id has already existed */
    public static final int STATUS_SENT_MESSAGE_ALREADY_EXISTS = 0x0041;

    /** 69: Running on IVGA. */
    public static final int IVGA = 69;
    /** 70: No vehicle/trailer last inspection. */
    public static final int STATUS_NO_LAST_INSPECTION = 70;

    /** 80: Driver is locked. */
    public static final int STATUS_DRIVER_LOCKED = 80;
    /** 81: Driver is inactive. */
    public static final int STATUS_DRIVER_INACTIVE = 81;
    
    ///////////////////////////////////////////////////////////////////////
    //  Trip status
    
    /**
     * Trip status failed to Update :  Trip does not exist.
     */
    public static final int STATUS_TRIP_NOT_EXIST = 87;
    /**
     * Trip status failed to Update :  Trip has already been assigned,
     */
    public static final int STATUS_TRIP_HAS_ALREADY_ASSIGNED = 88;
    /**
     * Trip status failed to Update : Trip has already been assigned to you,
     */
    public static final int STATUS_TRIP_HAS_ALREADY_ASSIGNED_TO_YOU = 89;
    /**
     * Trip status failed to Update :  Trip has already been completed,
     */
    public static final int STATUS_TRIP_HAS_ALREADY_BEEN_COMPLETED = 90;
    /**
     * Trip already exist.
     */
    public static final int STATUS_TRIP_ALREADY_EXIST = 91;
    /**
     * Multiple Trips of the same Route Exists, Trip Id required to distinguish between Trips.
     */
    public static final int STATUS_TRIP_DUPLICATE_ROUTE_NEED_SPECIFY_TRIPID = 92;
    /**
     * Trip has already suspended.
     */
    public static final int STATUS_TRIP_HAS_ALREADY_SUSPENDED = 93;
    /**
     * Trip has already ended.
     */
    public static final int STATUS_TRIP_HAS_ALREADY_ENDED = 94;
    /**
     * Trip does not exist on current date.
     */
    public static final int STATUS_TRIP_NOT_EXIST_ON_CURRENT_DATE = 95;
    
    
    /**
     * No previous inspection form found.
     */
    public static final int STATUS_NO_PREVIOUS_INSPECTION_FOUND = 96;
    
    
    /**
     * CDL already exists.
     */
    public static final int STATUS_CDL_EXIST = 97;
    
    

    /**
     * Site not found.
     */
    public static final int STATUS_SITE_NOT_FOUND = 98;
    
    
    ///////////////////////////////////////////////////////////////////////
    //  Trip status. End
    
    
    private int mResponseStatus = -1;

    /**
     * Transport details attached through setNetResults after the call; the field stays null until
     * then, and getDiagStrings reads it without a null check, so calling that method first gives a
     * list holding only the request-name line.
     */
    private HttpNetResults mNetResults = null;

    /**
     * Leaves the status at -1, which getResponseStatusString reports as a time-out until fromBytes
     * or setResponseStatus replaces it.
     */
    public HttpResponse() 
    {
    }

    /** {@inheritDoc} */
    public final byte[] toBytes() 
    {
        // Asked for first so the empty case can be detected; several subclasses return null here
        // when they carry no body.
        byte[] pBodyBytes = bodyToBytes();

        StreamByteBuffer byteBuffer = null;

        // Null and zero-length bodies are handled the same way: the result holds only the status,
        // written as a short. LogoutResponse, for example, always takes this branch.
        if (pBodyBytes == null || pBodyBytes.length == 0) 
        {
            byteBuffer = new StreamByteBuffer();
            byteBuffer.appendShort(mResponseStatus);
            return byteBuffer.toByteArray();
        }
        else
        {
            // A non-empty body is appended as is after the status, with no length prefix added
            // here, so the body's own layout must let the reader find its end.
            byteBuffer = new StreamByteBuffer();
            byteBuffer.appendShort(mResponseStatus);
            byteBuffer.appendBytes(pBodyBytes);
            return byteBuffer.toByteArray();
        }
    }

    @Override
    public String toString() 
    {
        // Builds "status=N" and adds a bar and the body text only when there is body text, so an
        // empty or null body leaves no trailing separator.
        StringBuilder sb = new StringBuilder();
        sb.append("status=");
        sb.append(getResponseStatus());

        // May be null; subclasses return null or an empty string when they have nothing to show.
        String bodyString = bodyToString();

        // For example, status 60 with body text "x" gives "status=60|x", and status 0 with a null
        // body gives "status=0".
        if (bodyString != null && bodyString.length() > 0) 
        {
            sb.append("|");
            sb.append(bodyString);
        }
        return sb.toString();
    }

    
    /** {@inheritDoc} */
    public void fromBytes(byte[] bytes)
    {
        // Only OutOfMemoryError is caught here; the status then keeps its earlier value (-1 for a
        // new instance), body fields stay unset, and any other error from the stream goes to the
        // caller.
        try
        {
	        // A stream is resolved for each call and filled with the whole payload before any
	        // read, so readContent starts at the status.
	        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class,true);
	        transactionStream.appendBytes(bytes);
	        readContent(transactionStream); 
        }
        catch (OutOfMemoryError e)
        {
            Logger.get().e(LOG_TAG, "Host response error"+e.getMessage());
        }
    }
    
        /**
     * @return the mResponseStatus
     */
    public int getResponseStatus() 
    {
        return mResponseStatus;
    }

    /**
     * @param responseStatus the mResponseStatus to set
     */
    public void setResponseStatus(int responseStatus) 
    {
        // Used by subclasses such as LoginOnOtherDeviceResponse that take the status from their
        // body instead of the leading short.
        this.mResponseStatus = responseStatus;
    }
    
    /**
     * @return the mNetResults
     */
    public HttpNetResults getNetResults() 
    {
        return mNetResults;
    }

    /**
     * @param netResults the mNetResults to set
     */
    public void setNetResults(HttpNetResults netResults) 
    {
        this.mNetResults = netResults;
    }
    
    

    /**
     * Reads the status code followed by the response body.
     */
    protected void readContent(ITransactionStream pTransactionStream) 
    {
        // The status has to be read first: that moves the stream past the leading short, and
        // readBodyContent implementations test getResponseStatus to decide what follows.
        mResponseStatus = pTransactionStream.readShort();
        readBodyContent(pTransactionStream);
    }

    /**
     * Called with the stream just after the status and with the status field already set.
     */
    protected abstract void readBodyContent(ITransactionStream pTransactionStream);

    /**
     * Return null or an empty array when there is no body; toBytes then writes only the status.
     */
    protected abstract byte[] bodyToBytes();

    /**
     * Text shown after "status=N|" in toString and on the result-body line of getDiagStrings; null
     * or empty text leaves out the bar in toString.
     */
    protected abstract String bodyToString();

    public List<String> getDiagStrings()
    {

        // If an exception interrupts the list, the lines added so far are kept, so the result can
        // have fewer than its ten entries.
        List<String> diagStrings = new ArrayList<String>();

        try
        {

            // Derives the request name from this class name, so LogoutResponse becomes
            // LogoutRequest; String.replace swaps every "Response" in the name.
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_request_name) + ": " + this.getClass().getSimpleName().replace("Response",  "Request"));
            // The sent message is URL-decoded as UTF-8; a malformed percent escape or a null
            // message throws, and the catch below then returns the lines added before it.
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_result_msg) + ": " + URLDecoder.decode(this.getNetResults().getSentMessage(), "UTF-8"));
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_result_msg_body) + ": " + this.getNetResults().getSentBody());
            // The raw numeric status, not the text from getResponseStatusString.
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_result_resp_code) + ": " + this.getResponseStatus());
            // A null bodyToString result appears as the text "null" through string concatenation.
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_result_body) + ": " + this.bodyToString());
            // The raw received bytes, in the form built by originalResponseToString.
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_original_body) + ": " + originalResponseToString());
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_result_connected) + ": " + StringUtils.bToYesNo(this.getNetResults().isConnected()));
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_result_http_status) + ": " + this.getNetResults().getHttpStatus());
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_result_net_err_code) + ": " + this.getNetResults().getErrorCode());
            diagStrings.add(IgnitionApp.getStringByResId(R.string.settings_diagnostic_http_result_net_err) + ": " + this.getNetResults().getErrorMessage());
        }
        catch (Exception exception)
        {
            // Catches any Exception, such as missing net results or a decode failure, logs it and
            // falls through to return the partial list.
            Logger.get().e(LOG_TAG, "HttpResponse.getDiagStrings", exception);
        }

        return diagStrings;

    }
    
    
    /**
     * Throws NullPointerException when there are no net results or no response bytes; its only
     * caller, getDiagStrings, catches that.
     */
    private String originalResponseToString()
    {
        HttpNetResults results = getNetResults();
        byte[] responseBytes = results.getResponseBytes();
        
        StringBuilder sb = new StringBuilder();
        
        for(byte b:responseBytes)
        {
            // StringBuilder has no byte overload, so each byte is widened and written as its
            // signed decimal value with no separator: the bytes 1, -2 and 30 give "1-230".
            sb.append(b);
        }
        
        return sb.toString();
    }
    
    
    
    
    /**
     * Maps the status to a label that starts with its number; status is seeded with the plain
     * number, and the default branch sets the same value again, so unmatched codes still return
     * their digits.
     */
    public String getResponseStatusString()
    {

        String status = String.valueOf(mResponseStatus);

        // Codes declared above with no case here, such as 47, 53 to 56 and 87 to 98, fall to the
        // default and return only the number, for example "91".
        switch (mResponseStatus)
        {
            case STATUS_OK: // 0
                status = "0-success";
                break;
                
            case STATUS_GENERAL_ERROR: // 1
                status = "1-general error (other than errors 2..255)";
                break;
                
            case STATUS_SERVER_ERROR: // 2
                status = "2-server-side error, please try later";
                break;
                
            case STATUS_DEVICE_NOT_REGISTERED: // 3
                status = "3-device not registered";
                break;
                
            case STATUS_DEVICE_BLACKlISTED: // 4
                status = "4-device blacklisted";
                break;
                
            case STATUS_DEVICE_KEY_MISSMATCH: // 5
                status = "5-device and key mismatch";
                break;
                
            case STATUS_UNSUPPORTED_MESSAGE_CODE: // 6
                status = "6-unsupported message code";
                break;
                
            case STATUS_UNSUPPORTED_MESSAGE_VERSION: // 7
                status = "7-unsupported message version";
                break;
                
            case STATUS_SYNTAX_ERROR: // 8
                status = "8-syntax error (for example wrong number of message sections";
                break;
                
            case STATUS_PARAMETER_MISS: // 9
                status = "9-required parameter not found";
                break;
                
            case STATUS_UNSUPPORTED_SERVICE_ID: // 10
                status = "10-unsupported service code";
                break;
                
            case STATUS_DATA_REJECTED: // 11
                status = "11-data rejected (Check sum issue?)";
                break;
                
            case STATUS_OUT_OF_RANGE: // 12
                status = "12-server response out of range (which situation can cause this?)";
                break;
                
            case STATUS_PARSE_EXCEPTION: // 13
                status = "13-response parsing exception";
                break;
                
            case STATUS_NULL_RESPONSE: // 14
                status = "14-NULL response result";
                break;
                
            case STATUS_INVALID_NUMBER_OF_RESULT_TABLE: // 15
                status = "15-invalid number of result tables";
                break;
                
            case STATUS_INVALID_NUMBER_OF_RESULT_ROWS: // 16
                status = "16-invalid number of result rows";
                break;
                
            case STATUS_PARAMETER_OUT_OF_RANGE: // 17
                status = "17-parameter out of range (response whether has the priority?)";
                break;
                
            case STATUS_SYSTEM_BUSY: // 18
                status = "18-system busy / database down";
                break;
                
            case STATUS_DATABASE_TIMEOUT: // 19
                status = "19-database Timeout (20 secs)";
                break;
                
            case STATUS_EMPTY_MESSAGE_RECEIVED: // 20
                status = "20-empty Message Received";
                break;
                
            case STATUS_EMPTY_COLLECTOR_RESPONSE: // 21
                status = "21-empty Collector Response";
                break;
                
            case STATUS_CRC_MISMATCH: // 22
                status = "22-CRC mismatch (no need)";
                break;
                
            case STATUS_MAINTENANCE: // 23
                status = "23-maintenance, try later (?)";
                break;
                
            case STATUS_MISS_PHONE_ID: // 24
                status = "24-missing phone ID";
                break;
                
            case STATUS_MISS_DRIVER_PIN: // 25
                status = "25-missing driver PIN";
                break;
                
            case STATUS_INVALID_DATE: // 26
                status = "26-invalid date";
                break;
                
            case STATUS_OTHER_DATABASE_ERROR: // 27
                status = "27-other database error ( how to know and how to define the other database?)";
                break;
                
            case STATUS_INVALID_PASSWORD: // 28
                status = "28-invalid Password";
                break;
                
            case STATUS_USER_NOT_FOUND: // 30
                status = "30-user not found";
                break;
                
            case STATUS_USER_NOT_LOGIN: // 31
                status = "31-user not logged in";
                break;
                
            case STATUS_USER_ALREADY_LOGIN: // 32
                status = "32-user already logged in";
                break;
                
            case STATUS_USER_CANNOT_LOGIN: // 33
                status = "33-user cannot be logged in";
                break;
                
            case STATUS_REQUEST_NOT_FULLFILLED: // 34
                status = "34-request cannot be fulfilled";
                break;
                
            case STATUS_EVENTSLOG_UNAVAILABLE: // 35
                status = "35-events log data currently unavailable (?)";
                break;
                
            case STATUS_DEVICE_VEHICLE_ASSOCIATION_ERROR: // 36
                status = "36-Driver-vehicle association error";
                break;
                
            case STATUS_INVALID_COMPANY_ID_OR_SETUP_PIN: // 37
                status = "37-Invalid Company ID or Setup PIN";
                break;
                
            case STATUS_DEVICE_NFD_DEVICE_ID_FD:
                status = "38-Device not registered but Device ID found"; // 38
                break;

            case STATUS_DEVICE_ALREADY_REGISTERED:
                status = "39-Device Already Registered"; // 39
                break;
                
            case STATUS_INVALID_DEVICE_ID:
                status = "40-Invalid Device ID"; // 40
                break;
                
            case STATUS_DRIVERS_NOT_GROUPED:
                status = "41-Co-driver and primary driver not in the same group.";  // 41
                break;
                
            case STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
                status = "42-device registered but the Device ID is not the same with the previous one";    // 42
                break;
                
            case STATUS_DEVICE_ID_INCORRECT_LENGTH:
                // The limit is read from DeviceUtils each time this text is built, so the message
                // follows whatever that method returns.
                status = "43-The length of the phone number is more than " + DeviceUtils.getDeviceIdMaximumLength() + "."; // 43
                break;
        
            // Value 49, listed here out of numeric order; case order has no effect on which branch
            // is chosen.
            case STATUS_VEHICLE_NOT_EXISTED:
                status = "49-vehicle not existed";
                break;
                
            case STATUS_VEHICLE_EXISTED_WITHOUT_RT: // 48
                status = "48-Vehicle existed without RT";
                break;
                
            case  STATUS_VEHICLE_EXISTED_WITH_RT: // 50
                status = "50-vehicle existed with RT";
                break; 
            
            case STATUS_INVALID_VEHICLE_IDENTITY: // 51
                status = "51-Invalid vehicle identity";
                break;
            case STATUS_TGT_NOT_EXISTED: // 52
                status = "52-TGT not existed.";
                break; 
                
            // Messaging.
            case STATUS_INBOX_MESSAGE_NOT_FOUND: // 60
                status = "60-Inbox message not found.";
                break;
            case STATUS_SENT_MESSAGE_NOT_FOUND: // 61
                status = "61-Sent message not found.";
                break;
            case STATUS_INBOX_MESSAGE_CANNOT_RECEIVED: // 62
                status = "62-Inbox message cannot be acknowledge received.";
                break;
            case STATUS_INBOX_MESSAGE_CANNOT_READ: // 63
                status = "63-Inbox message cannot be acknowledge read.";
                break;
            case STATUS_INBOX_MESSAGE_CANNOT_REPLIED: // 64
                status = "64-Inbox message cannot be replied.";
                break;
            case STATUS_SENT_MESSAGE_ALREADY_EXISTS: // 65
                status = "65-Message id has already existed.";
                break;

            // IVGA
            case IVGA: // 69
                status = "69-Running on IVGA.";
                break;
            case STATUS_NO_LAST_INSPECTION: // 70
                status = "70-no vehicle/trailer last inspection";
                break;
            
            // Driver status.
            case STATUS_DRIVER_LOCKED: // 80
                status = "80-Driver is locked because of inputing invalid password more than 2 times.";
                break;
            case STATUS_DRIVER_INACTIVE: // 81
                status = "81-Driver is inactive.";
                break;
                
            case STATUS_NOT_NETWORK: // -2
                status = "-2 NET_OFF or WEAK_SIGNAL";
                break;

            // -1 has no constant; it is the field's starting value, so asking before fromBytes
            // succeeds, or after an OutOfMemoryError inside it, gives "-1 Time out".
            case -1: // initial value, no response received
                status = "-1 Time out";
                break;
                
            default:
                status = String.valueOf(mResponseStatus);
                break;
        }

        return status;
    }
}
