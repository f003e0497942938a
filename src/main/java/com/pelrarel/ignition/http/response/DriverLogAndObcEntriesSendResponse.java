/*
 * Holds the host's reply to an upload of driver log and on-board entries: a last-sync time and a
 * list of typed downlink results. readBodyContent fills both from the stream only on an OK status,
 * and bodyToBytes writes them back in the same order: date, count, then a length-prefixed block
 * per result. The getters scan the shared mResult list by result type and return either every
 * match in a new list or the first match or null. The two boolean checks build on the first-match
 * getters, and two logging methods walk the same list.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.http.collector.ISyncMessagesResult;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.http.collector.DownlinkDriverCarriersResult;
import com.pelrarel.ignition.http.collector.DownlinkDriverSettingsResult;
import com.pelrarel.ignition.http.collector.DownlinkHOSResult;
import com.pelrarel.ignition.http.collector.DownlinkLogExportResult;
import com.pelrarel.ignition.http.collector.DownlinkMessagesResult;
import com.pelrarel.ignition.http.collector.DownlinkResult;
import com.pelrarel.ignition.http.collector.DownlinkRoutesResult;
import com.pelrarel.ignition.http.collector.DownlinkVideoResult;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;

public class DriverLogAndObcEntriesSendResponse extends HttpResponse
{
     /**
      * Set only by readBodyContent on an OK status, so it stays null after a non-OK read.
      */
     private DTDateTime mLastSyncTime;

     /**
      * Package-private list of downlink results in the order the host sent them; null until an OK
      * body is read, and every method below treats null and empty alike.
      */
     List<DownlinkResult> mResult;

    private static final String LOG_TAG = DriverLogAndObcEntriesSendResponse.class.getSimpleName();

    /**
     * Print all downlink type in mResults to Console Log
     */
    public void printLogForAllResult()
    {
        // Nothing is printed, not even the start and end banners, when there are no results.
        if (mResult == null || mResult.isEmpty())
            return;

        CommonUtils.printLog(" Start --------------------------------------------------------------------------------------------");

        CommonUtils.printLog(" All request size = " + mResult.size());

        for (int i = 0; i < mResult.size(); i++)
        {

            DownlinkResult downlinkResult = mResult.get(i);
            // Each result prints one line for its type; only video results also print their
            // detail, which is first cast to DownlinkVideoResult.
            switch (downlinkResult.getResultType())
            {
                case DownlinkResult.RESULT_TYPE_ROUTE:
                    CommonUtils.printLog("Get one request from Host, Type = RESULT_TYPE_ROUTE");
                    break;
                case DownlinkResult.RESULT_TYPE_MESSAGE:
                    CommonUtils.printLog("Get one request from Host, Type = RESULT_TYPE_MESSAGE");
                    break;
                case DownlinkResult.RESULT_TYPE_HOS_RESULT:
                    CommonUtils.printLog("Get one request from Host, Type = RESULT_TYPE_HOS_RESULT");
                    break;
                case DownlinkResult.RESULT_TYPE_VIDEO:
                    CommonUtils.printLog("Get one request from Host, Type = RESULT_TYPE_VIDEO");
                    CommonUtils.printLog(((DownlinkVideoResult) downlinkResult.getResultDetail()).toString());
                    break;
                case DownlinkResult.RESULT_TYPE_LOGS_EXPORT:
                    CommonUtils.printLog("Get one request from Host, Type = RESULT_TYPE_LOGS_EXPORT");
                    break;
                case DownlinkResult.RESULT_TYPE_CARRIER_INFO:
                    CommonUtils.printLog("Get one request from Host, Type = RESULT_TYPE_CARRIER_INFO");
                    break;
                // Any result type without its own case is logged as NULL rather than skipped.
                default:
                    CommonUtils.printLog("Get one request from Host, Type = NULL");
                    break;
            }
        }
        CommonUtils.printLog(" End --------------");
    }

    /**
     * Print all downlink type in mResults to debug log
     */
    public void debugLogForAllResult()
    {
        // Unlike printLogForAllResult, a missing or empty list still logs a line, so the trace
        // shows there was nothing to report.
        if (mResult == null || mResult.isEmpty())
        {
            Logger.get().z(LOG_TAG, "Empty downlink");
            return;
        }

        Logger.get().z(LOG_TAG, "Downlink type count = " + mResult.size());

        for (int i = 0; i < mResult.size(); i++)
        {
            DownlinkResult downlinkResult = mResult.get(i);
            switch (downlinkResult.getResultType())
            {
                case DownlinkResult.RESULT_TYPE_ROUTE:
                    Logger.get().d(LOG_TAG, "Got one request from Host, Type = RESULT_TYPE_ROUTE");
                    break;
                case DownlinkResult.RESULT_TYPE_MESSAGE:
                    Logger.get().d(LOG_TAG, "Got one request from Host, Type = RESULT_TYPE_MESSAGE");
                    break;
                case DownlinkResult.RESULT_TYPE_HOS_RESULT:
                    Logger.get().d(LOG_TAG, "Got one request from Host, Type = RESULT_TYPE_HOS_RESULT");
                    break;
                case DownlinkResult.RESULT_TYPE_VIDEO:
                    Logger.get().d(LOG_TAG, "Got one request from Host, Type = RESULT_TYPE_VIDEO");
                    // Here the detail is printed through its own toString without a cast.
                    Logger.get().d(LOG_TAG, downlinkResult.getResultDetail().toString());
                    break;
                case DownlinkResult.RESULT_TYPE_LOGS_EXPORT:
                    Logger.get().d(LOG_TAG, "Got one request from Host, Type = RESULT_TYPE_LOGS_EXPORT");
                    break;
                case DownlinkResult.RESULT_TYPE_CARRIER_INFO:
                    Logger.get().d(LOG_TAG, "Got one request from Host, Type = RESULT_TYPE_CARRIER_INFO");
                    break;
                default:
                    Logger.get().d(LOG_TAG, "Get one request from Host, Type = NULL");
                    break;
            }
        }

    }

    /**
     * Collects the detail of every video result, in list order, into a fresh list that is empty
     * rather than null when none match; changing it does not touch mResult.
     */
    public List<DownlinkVideoResult> getVideoData()
    {
        List<DownlinkVideoResult> downlinkVideoList = new ArrayList<>();
        if (mResult == null || mResult.isEmpty())
            return downlinkVideoList;

        // fetch video data from mResults
        for (DownlinkResult downlinkResult : mResult)
        {
            if (downlinkResult.getResultType() == DownlinkResult.RESULT_TYPE_VIDEO)
            {
                downlinkVideoList.add((DownlinkVideoResult) downlinkResult.getResultDetail());
            }
        }

        // The console note appears only when something was found, e.g. two video entries print
        // "Get 2 video result from Host.".
        if (downlinkVideoList.size() > 0)
        {
            CommonUtils.printLog("Get " + downlinkVideoList.size() + " video result from Host.");
        }
        return downlinkVideoList;
    }

    /**
     * Gathers every message result's detail, cast to DownlinkMessagesResult but exposed only as
     * ISyncMessagesResult; returns an empty list, never null.
     */
    public List<ISyncMessagesResult> getMessageData()
    {

        List<ISyncMessagesResult> downlinkMessageList = new ArrayList<>();
        if (mResult == null || mResult.isEmpty())
            return downlinkMessageList;

        for (int i = 0; i < mResult.size(); i++)
        {
            DownlinkResult downlinkResult = mResult.get(i);
            if (downlinkResult.getResultType() == DownlinkResult.RESULT_TYPE_MESSAGE)
            {
                downlinkMessageList.add((DownlinkMessagesResult) downlinkResult.getResultDetail());
            }
        }

        return downlinkMessageList;
    }

    /**
     * Same scan as getMessageData for route results; all route entries are kept in the order
     * received.
     */
    public List<DownlinkRoutesResult> getRoutesData()
    {

        List<DownlinkRoutesResult> downlinkRouteList = new ArrayList<>();

        if (mResult == null || mResult.isEmpty()) return downlinkRouteList;

        for (int i = 0; i < mResult.size(); i++)
        {
            DownlinkResult downlinkResult = mResult.get(i);

            if (downlinkResult.getResultType() == DownlinkResult.RESULT_TYPE_ROUTE)
            {
                downlinkRouteList.add((DownlinkRoutesResult) downlinkResult.getResultDetail());
            }
        }
        return downlinkRouteList;
    }

    /**
     * Returns only the first HOS result in list order, so any later HOS entry is ignored; null
     * means none was sent or no OK body was read.
     */
    public DownlinkHOSResult getHosResultData()
    {

        if (mResult == null || mResult.isEmpty())
            return null;

        for (int i = 0; i < mResult.size(); i++)
        {

            DownlinkResult downlinkResult = mResult.get(i);

            if (downlinkResult.getResultType() == DownlinkResult.RESULT_TYPE_HOS_RESULT)
            {

                return (DownlinkHOSResult) downlinkResult.getResultDetail();
            }
        }

        return null;
    }

    /**
     * Same first-match rule as getHosResultData, applied to the carrier info result.
     */
    public DownlinkDriverCarriersResult getCarrierResult()
    {
        if (mResult == null || mResult.isEmpty())
            return null;

        for (int i = 0; i < mResult.size(); i++)
        {

            DownlinkResult downlinkResult = mResult.get(i);

            if (downlinkResult.getResultType() == DownlinkResult.RESULT_TYPE_CARRIER_INFO)
            {

                return (DownlinkDriverCarriersResult) downlinkResult.getResultDetail();
            }
        }

        return null;
    }


    /**
     * False both when no HOS result came back and when it came back unedited; the value alone
     * cannot tell these apart.
     */
    public boolean isLogEditedInHost()
    {
        DownlinkHOSResult hosResult = getHosResultData();
        if (hosResult == null)
        {
            return false;
        }
        else
        {
            return hosResult.isLogEdited();
        }
    }

    /**
     * @return True: if the carriers list has been changed
     */
    public boolean isCarrierUpdated()
    {
        // A missing carrier result counts as not updated, so true needs a carrier entry in the
        // list.
        DownlinkDriverCarriersResult result = getCarrierResult();
        if (result == null)
        {
            return false;
        }
        else
        {
            return result.getCarriersUpdated();
        }
    }

    /**
     * First logs-export result or null, by the same scan as getHosResultData.
     */
    public DownlinkLogExportResult getLogsExportResultData()
    {

        if (mResult == null || mResult.isEmpty())
            return null;

        for (int i = 0; i < mResult.size(); i++)
        {

            DownlinkResult downlinkResult = mResult.get(i);

            if (downlinkResult.getResultType() == DownlinkResult.RESULT_TYPE_LOGS_EXPORT)
            {

                return (DownlinkLogExportResult) downlinkResult.getResultDetail();
            }

        }

        return null;
    }

    /**
     * First driver-settings result or null; unlike the other getters its type check uses a
     * literal, so a search for DownlinkResult constants will not find this use.
     */
    public DownlinkDriverSettingsResult getDriverSettingsResultData()
    {

        if (mResult == null || mResult.isEmpty())
            return null;

        for (DownlinkResult downlinkResult : mResult)
        {

            // result type 7: driver settings
            if (downlinkResult.getResultType() == 7)
            {

                return (DownlinkDriverSettingsResult) downlinkResult.getResultDetail();
            }

        }

        return null;
    }

    public DTDateTime getLastSyncTime()
    {
        return mLastSyncTime;
    }

    /**
     * Returns null unless the status is OK. The layout is what readBodyContent reads: sync time,
     * result count, then each result's byte length followed by its bytes; e.g. results of 10 and 4
     * bytes give 2, 10, ten bytes, 4, four bytes.
     */
    @Override
    protected byte[] bodyToBytes()
    {
        byte[] rv = null;

        if (getResponseStatus() != HttpResponse.STATUS_OK)
        {
            Logger.get().v(LOG_TAG, "Unconfirmed status. [ status=" + getResponseStatus() + "]");
        }
        else
        {
            ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

            stream.appendDateTime(mLastSyncTime);

            if (mResult == null || mResult.isEmpty())
            {
                // A missing list is written as count 0, so it reads back as an empty list, not
                // null.
                stream.appendInt(0);
            }
            else
            {
                stream.appendInt(mResult.size());

                for (int i = 0; i < mResult.size(); i++)
                {
                    // Each result serializes into its own stream first so that its length is known
                    // before it is appended.
                    byte[] resultBytes = mResult.get(i).serializeTo(null).toByteArray();
                    stream.appendInt(resultBytes.length);
                    stream.appendBytes(resultBytes);
                }
            }

            rv = stream.toByteArray();
        }

        return rv;
    }

    @Override
    protected String bodyToString()
    {
        StringBuilder result = new StringBuilder();

        // Only the sync time goes into the text form; the results are left out.
        if (getResponseStatus() == STATUS_OK)
        {
            result.append("LastSyncTime=").append(mLastSyncTime);
        }

        return result.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {

        // A non-OK status leaves both fields untouched, so the getters keep answering from the
        // previous values, null on a new instance.
        if (getResponseStatus() != HttpResponse.STATUS_OK)
        {
            Logger.get().v(LOG_TAG, "Unconfirmed status. [ status=" + getResponseStatus() + "]");
        }
        else
        {
            Logger.get().z(LOG_TAG, "Event response STATUS_OK");

            mLastSyncTime = stream.readDateTime();

            int resultSize = stream.readInt();
            try
            {
                // A negative count makes the ArrayList constructor throw IllegalArgumentException,
                // which the catch below logs, leaving mResult as it was.
                mResult = new ArrayList<>(resultSize);

                for (int i = 0; i < resultSize; i++)
                {
                    // The length prefix is only checked for being positive; deserializeFromByte
                    // then reads the entry straight from the stream, and a zero or negative length
                    // skips the entry without reading any bytes for it.
                    int downlinkResultByteSize = stream.readInt();
                    if (downlinkResultByteSize > 0)
                    {
                        DownlinkResult downlinkResult = new DownlinkResult();
                        downlinkResult.deserializeFromByte(stream);
                        mResult.add(downlinkResult);
                    }
                }
            }
            catch (Exception e)
            {
                // Entries parsed before the failure stay in mResult, so the list can be shorter
                // than the count the host sent.
                e.printStackTrace();
                SysLog.error(268439553, LOG_TAG, "Parse event response error!", e);
            }
        }

    }

}
