/*
 * Base for binary requests posted to the collector: subclasses supply the body, and this class
 * frames it behind a header and a packed request-type/API-version field, posts it, and fills the
 * caller's HttpResponse. Serialization runs through toBytes, which calls bodyToBytes. Parsing runs
 * through fromBytes, which calls readBodyContent, so each subclass must write and read its body
 * fields in the same order. The two endpoint URLs, the last response and the recent-response list
 * are static and shared by every request. buildMobileCollectorURL must run before send if requests
 * are to reach a configured host instead of the built-in URLs.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.http.HttpRecordType;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.lib.http.HttpNetResults;
import com.pelrarel.ignition.lib.http.HttpSendUtil;
import com.pelrarel.ignition.lib.http.IHttpSend;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.lib.util.FileUtils;
import com.pelrarel.ignition.session.DeviceSession;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A request is an outgoing message to the server.
 */
public abstract class HttpRequest implements IRequest
{
    public static final int API_VERSION = 1;
    /**
     * Passing -1 as either the record type or the API version makes toBytes leave out the two-byte
     * type/version field.
     */
    static final int NOT_NEED_RECORD_TYPE = -1;
    static final int NOT_NEED_API_VERSION = -1;
    /**
     * Request type string passed to the sender when mHostRequestType is zero or negative.
     */
    static final String EVENT_REQUEST_TYPE = "0";

    private static final String LOG_TAG = HttpRequest.class.getSimpleName();

    /**
     * Endpoints shared by all requests. buildMobileCollectorURL replaces both, and getSendUrl
     * picks between them by message type.
     */
    private static String mSendUrlAvl = "http://collector.example/avl/event";
    private static String mSendUrlRequest = "http://collector.example/mg/request";

    protected HttpHeader mHttpHeader;

    // Whether this request is Event or Last inspection or trip report
    private int mHostRequestType = 1;
    /**
     * Encoded in four bits, so only 0 to 15 round-trip; 17 would be written as 1.
     */
    private int mAPIVersion = API_VERSION;
    /**
     * Set in send's finally block, so it holds the most recent response even when sending threw.
     */
    private static HttpResponse LastHttpResponse = null;
    private static final int TOP_HTTP_RESPONSE_SIZE = 10;
    /**
     * Rolling window of the last TOP_HTTP_RESPONSE_SIZE responses, oldest first, kept by
     * addTopHttpResponse.
     */
    private static final List<HttpResponse> topHttpResponses = new ArrayList<HttpResponse>(TOP_HTTP_RESPONSE_SIZE);
    private RequestTimeouts mRequestTimeouts = RequestTimeouts.defaults();

    /**
     * Creates a request
     */
    public HttpRequest(int version, int transactionType, String messageId, String companyId, String deviceId, String driverId, long vehicleId, int hostRequestType, int apiVersion)
    {
        // The header takes the Bluetooth address as a long, or -1 when none can be parsed.
        mHttpHeader = new HttpHeader(version, transactionType, messageId, getBluetoothAddress(), companyId, deviceId, driverId, vehicleId);
        mHostRequestType = hostRequestType;
        mAPIVersion = apiVersion;
    }

    public HttpRequest(long machineId, String messageId, String companyId, String deviceId, String driverId, long vehicleId, int hostRequestType, int apiVersion)
    {
        // This header variant takes a machine id instead of the Bluetooth address.
        mHttpHeader = new HttpHeader(machineId, messageId, companyId, deviceId, driverId, vehicleId);
        mHostRequestType = hostRequestType;
        mAPIVersion = apiVersion;
    }

    public HttpRequest(String messageId, String companyId, String deviceId, String driverId, long vehicleId, int hostRequestType, int apiVersion)
    {
        mHttpHeader = new HttpHeader(messageId, getBluetoothAddress(), companyId, deviceId, driverId, vehicleId);
        mHostRequestType = hostRequestType;
        mAPIVersion = apiVersion;
    }

    /**
     * Creates a request
     */
    public HttpRequest(byte[] byteArray)
    {
        // fromBytes calls the subclass's readBodyContent before the subclass's field initializers
        // and constructor body run, so a body field with an initializer would be reset after being
        // read.
        fromBytes(byteArray);
    }

    /**
     * Returns true only for HTTP 200 with a non-empty body, after parsing that body into
     * aHttpResponse. Any exception is logged and yields false, and the outcome also sets the
     * global host-available flag.
     */
    public boolean send(HttpResponse aHttpResponse)
    {
        boolean aResult = false;

        IHttpSend aIHttpSend = HttpSendUtil.getInstance().getHttpSend();
        try
        {
            boolean aEnableTLS = Config.getInstance().getSettingModule().isEnableTLS();

            // Positive types are formatted with StringUtils.longToPretty; zero or negative ones
            // fall back to EVENT_REQUEST_TYPE.
            String aRequestType = mHostRequestType > 0 ? StringUtils.longToPretty(mHostRequestType) : EVENT_REQUEST_TYPE;
            HttpNetResults aHttpNetResults = aIHttpSend.sendPostBytesRequest(getSendUrl(), toBytes(), IgnitionGlobals.getNetworkConditionsProvider(), aEnableTLS, aRequestType, getRequestTimeouts());

            aIHttpSend.setDebug(true);
            if (aHttpNetResults != null)
            {
                // Keeps the readable form of the request alongside the network results for later
                // inspection.
                aHttpNetResults.setSentBody(toString());
                aHttpResponse.setNetResults(aHttpNetResults);

                // A 200 with an empty body takes neither branch, so the response status is left as
                // it was and the result stays false. Error codes 4 and 5 mark the response
                // STATUS_NOT_NETWORK.
                if (aHttpNetResults.getHttpStatus() == 200 &&
                        aHttpNetResults.getResponseBytes().length > 0)
                {
                    aHttpResponse.fromBytes(aHttpNetResults.getResponseBytes());
                    aResult = true;
                }
                else if (aHttpNetResults.getErrorCode() == 4 ||
                         aHttpNetResults.getErrorCode() == 5)
                {
                    aHttpResponse.setResponseStatus(HttpResponse.STATUS_NOT_NETWORK);
                }
            }

            // The debug dump is written whether or not the send succeeded, and null results count
            // as zero response bytes.
            if (IgnitionGlobals.isDumpNetworkPayloadToSDCardOn())
            {
                recordNetworkFlowToSDCard(aHttpResponse, aHttpNetResults);
            }
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "Exception HttpResponse: " + aHttpResponse.getResponseStatusString(), ex);
        }
        finally
        {
            // Runs even after an exception, so the diagnostics always see this attempt.
            HttpRequest.LastHttpResponse = aHttpResponse;
            addTopHttpResponse(aHttpResponse);
        }
        // Any failure, including a non-200 status, marks the host unavailable.
        IgnitionGlobals.setHostAvailable(aResult);
        return aResult;
    }

    /**
     * Appends one CSV row (time, request code and name, request and response sizes, status) and
     * passes the header line along with it.
     */
    private void recordNetworkFlowToSDCard(HttpResponse aHttpResponse, HttpNetResults httpNetResults)
    {
        int requestSize = toBytes() != null ? toBytes().length : 0;

        int responseSize = 0;
        if (httpNetResults != null && httpNetResults.getResponseBytes() != null) // Actual response body
        {
            responseSize = httpNetResults.getResponseBytes().length;
        }

        String aHeader =  "Time" + ",";
        aHeader +=  "Request Code" + ",";
        aHeader +=  "Request Name";
        aHeader += ",";
        aHeader +=  "Request Size";
        aHeader += ",";
        aHeader += "Response Size";
        aHeader += ",";
        aHeader +=  "Response Status";
        aHeader += "\r\n";

        String content =  DTDateTime.now().toUniversalString() + ",";
        content += mHostRequestType;
        content += ",";
        content += HttpRecordType.getRecordTypeName(mHostRequestType);
        content += ",";
        content += requestSize;
        content += ",";
        content += responseSize;
        content += ",";
        content += aHttpResponse.getResponseStatusString();
        content += "\r\n";

        IgnitionApp.getContext();
        FileUtils.write2SDFromInput2("Dorderix/XRS/Http Debug/", "NetworkPayloadDebug.csv", content, aHeader);
    }

    public void setHeader(HttpHeader aHttpHeader)
    {
        mHttpHeader = aHttpHeader;
    }

    /**
     * Layout is the header bytes, then the two-byte type/version field unless either value is -1,
     * then the body when it is non-empty. For LastInspectionRequest (type 113, version 3) the
     * middle field is 0x13 0x07.
     */
    public final byte[] toBytes()
    {
        StreamByteBuffer streamByteBuffer = new StreamByteBuffer();

        streamByteBuffer.appendBytes(mHttpHeader.toBytes());

        if (mHostRequestType != NOT_NEED_RECORD_TYPE
                && mAPIVersion != NOT_NEED_API_VERSION)
        {
            streamByteBuffer.appendBytes(requestIdAndAPIVersionToBytes(mHostRequestType, mAPIVersion));
        }

        byte[] dataBytes = bodyToBytes();
        if (dataBytes != null && dataBytes.length > 0)
        {
            streamByteBuffer.appendBytes(dataBytes);
        }

        return streamByteBuffer.toByteArray();
    }

    /**
     * Creates a string representation of the transaction
     */
    @Override
    public String toString()
    {
        StringBuilder builder =  new StringBuilder();
        builder.append(mHttpHeader.toString());
        builder.append("|mHostRequestType=");
        builder.append(mHostRequestType);
        builder.append("|mAPIVersion=");
        builder.append(mAPIVersion);

        // A null or empty body adds nothing, so the string then ends after the API version.
        String dataString = bodyToString();
        if (dataString != null && dataString.length() > 0)
        {
            builder.append("|").append(dataString);
        }
        return builder.toString();
    }

    /**
     * Reads the header, the request type, the API version and the body from the given bytes.
     */
    public final void fromBytes(byte[] readBuffer)
    {
        ITransactionStream streamResult = Container.getInstance().resolve(ITransactionStream.class, true);
        streamResult.appendBytes(readBuffer);

        // The header is still null only when the request is built from bytes. A default header is
        // filled from the session and then overwritten by fromHeadContent.
        if (mHttpHeader == null)
        {
            mHttpHeader = new HttpHeader(UUID.randomUUID().toString(), getBluetoothAddress(),
                                         DeviceSession.getInstance().getCompanyId(),
                                         DeviceSession.getInstance().getDeviceId(),
                                         LoginApplication.getInstance().getDriverId(),
                                         VehicleApplication.getLinkedVehicleSid());
        }
        mHttpHeader.fromHeadContent(streamResult);

        // Always reads the type/version short after the header. For example, 0x0713 gives type
        // (0x0713 & ~0xF) >> 4 = 0x71 = 113 and version 3. A short with its top bit set is
        // sign-extended and yields a negative type.
        short requestAndAPIVersion = streamResult.readShort();
        mHostRequestType = (requestAndAPIVersion & (~0xF)) >> 4;
        mAPIVersion = requestAndAPIVersion & 0xF;

        // The subclass reads its body from the stream position just after this field.
        readBodyContent(streamResult);
    }

    abstract protected void readBodyContent(ITransactionStream streamResult);

    abstract protected byte[] bodyToBytes();

    abstract protected String bodyToString();

    /**
     * Packs the type into bit 4 and above and the version into the low four bits, then writes the
     * low byte first. For type 105, version 5: 105 << 4 = 0x690, | 5 = 0x695, giving bytes 0x95,
     * 0x06. Bits beyond 16 are dropped, so types above 4095 do not fit.
     */
    private byte[] requestIdAndAPIVersionToBytes(int requestType, int apiVersion)
    {
        byte[] requestAndAPIVersionBytes = new byte[2];

        int requestAndAPIVersion = requestType << 4;
        requestAndAPIVersion |= (apiVersion & 0xF); // set version
        requestAndAPIVersionBytes[0] = (byte) (requestAndAPIVersion & 0xFF);
        requestAndAPIVersionBytes[1] = (byte) ((requestAndAPIVersion >> 8) & 0xFF);

        return requestAndAPIVersionBytes;
    }

    // Event messages go to the AVL endpoint, everything else to the request endpoint
    private String getSendUrl()
    {
        String url = mSendUrlRequest;

        if (mHttpHeader.getMessageType() == HttpHeader.MESSAGE_TYPE_AVL)
        {
            url = mSendUrlAvl;
        }

        return url;
    }

    public static HttpResponse getLastHttpResponse() { return HttpRequest.LastHttpResponse; }

    public static List<HttpResponse> getTopHttpResponse() { return HttpRequest.topHttpResponses; }

    /**
     * Synchronized so concurrent sends do not interleave the size check with the removal. Once ten
     * entries are held, an eleventh drops the entry at index 0.
     */
    private static synchronized void addTopHttpResponse(HttpResponse httpResponse)
    {
        final List<HttpResponse> httpResponses = HttpRequest.topHttpResponses;
        if (httpResponses.size() < TOP_HTTP_RESPONSE_SIZE)
        {
            httpResponses.add(httpResponse);
        }
        else
        {
            httpResponses.remove(0);
            httpResponses.add(httpResponse);
        }
    }

    public static void buildMobileCollectorURL(String hostIp)
    {
        int aPort = Config.getInstance().getSettingModule().isEnableTLS() ? 443 : 80;

        if (!StringUtils.isEmpty(hostIp))
        {
            try
            {
                if (hostIp.contains(":"))
                {
                    // Only the parts before and after the first colon are used; any further parts
                    // are ignored.
                    String[] ipAndPort = hostIp.split(":");
                    hostIp = ipAndPort[0];
                    aPort = Integer.valueOf(ipAndPort[1]);
                }

                URL url;
                URL urlEvent;
                if (Config.getInstance().getSettingModule().isEnableTLS())
                {
                    url = new URL("https", hostIp, aPort, "/mg/request");
                    urlEvent = new URL("https", hostIp, aPort, "/avl/event");
                }
                else
                {
                    url = new URL("http", hostIp, aPort, "/mg/request");
                    urlEvent = new URL("http", hostIp, aPort, "/avl/event");
                }

                mSendUrlRequest = url.toString();
                mSendUrlAvl = urlEvent.toString();
            }
            catch (MalformedURLException e)
            {
                Logger.get().w(LOG_TAG, "Fail to init mobile collector url. hostIp:" + hostIp, e);
            }
        }
    }

    protected RequestTimeouts getRequestTimeouts()
    {
        return mRequestTimeouts;
    }

    /**
     * A null argument restores the defaults, so null is never stored from here.
     */
    public final void setRequestTimeouts(RequestTimeouts requestTimeouts)
    {
        mRequestTimeouts = requestTimeouts != null ? requestTimeouts : RequestTimeouts.defaults();
    }

    /**
     * Tries the session's address, then the device's, then -1. A value that does not parse as a
     * decimal long also yields -1.
     */
    private long getBluetoothAddress()
    {
        String addressInfo = DeviceSession.getInstance().getBluetoothAddress();
        if(StringUtils.isEmpty(addressInfo))
        {
            addressInfo = DeviceUtils.getBluetoothAddress();
            if(StringUtils.isEmpty(addressInfo))
            {
                addressInfo = "-1";
            }
        }
        long address = -1;
        try
        {
           address = Long.parseLong(addressInfo);
        }
        catch (NumberFormatException ignored)
        {

        }
        return address;
    }

    public void sendAsync()
    {
        return;
    }
}
