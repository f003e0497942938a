/*
 * Asks the server for the most recent inspection of a vehicle or trailer, sending the asset type
 * and name as the body under record type 113 and API version 3. In demo mode send fills the
 * LastInspectionResponse with a fixed sample inspection instead of using the network; otherwise it
 * defers to HttpRequest.send. bodyToBytes and readBodyContent write and read the same two strings
 * in the same order.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.collector.SyncLastInspectionMessage;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.LastInspectionResponse;

/**
 * Requests the last inspection of a vehicle or trailer.
 */
public class LastInspectionRequest extends HttpRequest
{
    /**
     * Packed with API_VERSION into the header field: 113 << 4 | 3 = 0x713.
     */
    private static final int RECORD_TYPE = 113;

    /**
     * Hides HttpRequest.API_VERSION inside this class. It is passed to the superclass, so this is
     * the value that goes on the wire.
     */
    private static final int API_VERSION = 3;

    // The supported asset type in Last Inspection
    public static final String ASSET_TYPE_VEHICLE = "vehicle";

    public static final String ASSET_TYPE_TRAILER = "trailer";

    /*
     * The asset name, it's corresponding value according to type
     * vehicle: unit number
     * trailer: identifier
     */
    private String mAssetName;
    /**
     * Types of request, Possible values:
     * vehicle
     * trailer
     */
    private String mAssetType;

    /**
     * The asset type is stored as given, without checking it against the ASSET_TYPE constants.
     */
    public LastInspectionRequest(final String assetType, final String assetName,
                                 final String messageId, final String companyId,
                                 final String deviceId, final String driverId, final long vehicleId)
    {
        super(messageId, companyId, deviceId, driverId, vehicleId,
                                     RECORD_TYPE, API_VERSION);

        mAssetType = assetType;
        mAssetName = assetName;
    }

    /**
     * The request will call this function to send to the server and get the response
     */
    public boolean send(HttpResponse aHttpResponse)
    {
        boolean aResult = false;
        // Rejects a null response or any other response type before any work, since the demo
        // branch casts the response to LastInspectionResponse.
        if ((aHttpResponse == null) || !(aHttpResponse instanceof LastInspectionResponse))
        {
            return false;
        }

        IMessaging aMessaging = Container.getInstance().resolve(IMessaging.class);
        // Demo mode never touches the network, so the last-response list and the host-available
        // flag are left as they were.
        if (IgnitionGlobals.isDemo())
        {
            // Every field here is a fixed sample value, and the sent time is set one day before
            // now.
            SyncLastInspectionMessage lastInspectionMessage = new SyncLastInspectionMessage();
            lastInspectionMessage.setFormTemplateSid(5666);
            lastInspectionMessage.setId("8160A522-2BB0-440C-93E2-1DBA62198B3C");
            lastInspectionMessage.setPriority((byte) 3);
            lastInspectionMessage.setFormTitle("Previous Inspection Report");
            lastInspectionMessage.setSenderName("Host");
            lastInspectionMessage.setSentTime(DTDateTime.now().getDateOffsetByDays(-1));
            lastInspectionMessage.setType((byte) 10);

            // Each field is created through IMessaging and added in order. ReportedDefects carries
            // its two defects as one XML string.
            IFormMessageData messageData = aMessaging.getNewFormMessageData();
            messageData.addToFieldDataList(aMessaging.getNewFormFieldData("IsSafe", "Yes"));
            messageData.addToFieldDataList(aMessaging.getNewFormFieldData("Vehicle", "MockVehicle"));
            messageData.addToFieldDataList(aMessaging.getNewFormFieldData("Driver", "MockDriver"));
            messageData.addToFieldDataList(aMessaging.getNewFormFieldData("InspectionDate", "2015-11-11 12:00 AM"));
            messageData.addToFieldDataList(aMessaging.getNewFormFieldData("InspectionType", "Pre-Trip Inspection"));
            messageData.addToFieldDataList(aMessaging.getNewFormFieldData("Comment", "Not safe to operate."));
            messageData.addToFieldDataList(aMessaging.getNewFormFieldData("DefectSummary", "1 defects possibly not repaired"));
            String reportedDefects = "<ReportedDefects>" +
                      "<ReportedDefect>" +
                              "<Name>Battery</Name>" +
                              "<Comment>Low battery.</Comment>" +
                              "<RepairStatus>1</RepairStatus>" +
                              "<CertifyStatus>2</CertifyStatus>" +
                              "<RepairDate>2015-10-30 09:34 PM</RepairDate>" +
                              "<RepairBy>Admin</RepairBy>" +
                              "<WorkPerformed>Cost 50 dollars.</WorkPerformed>" +
                              "<OtherDefects></OtherDefects>" +
                              "<Severity>2</Severity>" +
                      "</ReportedDefect>" +
                      "<ReportedDefect>" +
                              "<Name>Air Compressor</Name>" +
                              "<Comment>air leak</Comment>" +
                              "<RepairStatus>1</RepairStatus>" +
                              "<CertifyStatus>2</CertifyStatus>" +
                              "<RepairDate>2015-10-31 09:34 PM</RepairDate>" +
                              "<RepairBy>Admin</RepairBy>" +
                              "<WorkPerformed>Cost 150 dollars.</WorkPerformed>" +
                              "<OtherDefects></OtherDefects>" +
                              "<Severity>1</Severity>" +
                      "</ReportedDefect>" +
                            "</ReportedDefects>";
            messageData.addToFieldDataList(aMessaging.getNewFormFieldData("ReportedDefects", reportedDefects));
            lastInspectionMessage.setBody(messageData);
            LastInspectionResponse lastInspectionResponse = (LastInspectionResponse) aHttpResponse;
            lastInspectionResponse.setResponseStatus(HttpResponse.STATUS_OK);
            lastInspectionResponse.setLastInspectionMessage(lastInspectionMessage);

            // Blocks the calling thread for this pause before reporting success.
            GenUtils.pause(2000);
            aResult = true;
        }
        else
        {
            // Non-demo path: the shared HTTP send, which returns true only for a 200 reply with a
            // body.
            aResult = super.send(aHttpResponse);
        }
        return aResult;
    }

    @Override
    protected byte[] bodyToBytes()
    {
        // Type first, then name; readBodyContent must read them in this order.
        StreamByteBuffer streamBuffer = new StreamByteBuffer();
        streamBuffer.appendStrings(mAssetType, mAssetName);
        return streamBuffer.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream streamResult)
    {
        // Reads in the order bodyToBytes wrote them.
        mAssetType = streamResult.readString();
        mAssetName = streamResult.readString();
    }

    @Override
    protected String bodyToString()
    {
        return "mAssetType=" + mAssetType +
                "|mAssetName=" + mAssetName;
    }
}
