package com.pelrarel.ignition.common.http;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.http.HttpNetResults;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.Crc32;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 *  HttpIgnition Transaction results.
 */
public class HttpIgnitionResults implements IHttpIgnitionResults
{
    /**
     * Results of one request: a new call must start from clear, because parseResponse only
     * overwrites fields it finds.
     */
    private static final String LOG_TAG = "HttpIgnitionResults";
    private int                 m_responseCode;
    private String              m_rawResponse;
    private String              m_body;
    private List<MobileMessage> m_respMessages;
    private long                m_crcReceived; // Received CRC
    private HttpNetResults      m_netResults;  // HTTP network operation error code and message

    /**
     * Constructor
     */
    public HttpIgnitionResults()
    {
        clear();
    }

    /**
     * Clear results fields, prepare for new call.
     */
    @Override
    public void clear()
    {
        m_responseCode = HttpIgnitionErrors.ERR_NO_RESPONSE;
        m_rawResponse = "";
        m_body = "";
        m_respMessages = new ArrayList<>();
        m_crcReceived = 0;
        m_netResults = null;
    }

    /**
     * Copies the values from the source results object to this
     * one.
     */
    @Override
    public void copyFrom(IHttpIgnitionResults src)
    {
        // The cast throws ClassCastException when src is a different IHttpIgnitionResults
        // implementation; this happens before the try block.
        HttpIgnitionResults srcX = (HttpIgnitionResults) src;
        if (srcX != null)
        {
            try
            {
                m_responseCode = srcX.m_responseCode;
                m_rawResponse = srcX.m_rawResponse;
                m_body = srcX.m_body;
                // The message list is shared with the source, not copied, so changes to either
                // list appear in both.
                m_respMessages = srcX.m_respMessages;
                m_crcReceived = srcX.m_crcReceived;
                // The existing net results object is reused and filled in place; when the source
                // has none, getNetResults supplies an empty object to copy.
                if (m_netResults == null)
                {
                    m_netResults = new HttpNetResults();
                 }
                m_netResults.copyFrom(srcX.getNetResults());
            }
            catch (Exception e)
            {
                SysLog.error(268439553, LOG_TAG, "copyFrom ResponseCode: " + src.getResponseCode(), e);
            }
        }
    }

    /**
     *
     * Return results diagnostics strings.
     *
     * @return List.
     *
     */
    @Override
    public List<String> getDiagStrings()
    {
        List<String> diagStrings = new ArrayList<String>();

        try
        {
            // Any exception stops the list at the entry that failed and logs it; the entries added
            // before that point are still returned.
            diagStrings.add("Msg: " + URLDecoder.decode(this.getNetResults().getSentMessage(), "UTF-8"));
            diagStrings.add("Resp code: " + this.getResponseCode());
            diagStrings.add("Resp: " + this.getRawResponse());
            diagStrings.add("Connected: " + StringUtils.bToYesNo(this.getNetResults().isConnected()));
            diagStrings.add("HTTP status: " + this.getNetResults().getHttpStatus());
            diagStrings.add("Net err code: " + this.getNetResults().getErrorCode());
            diagStrings.add("Net err: " + this.getNetResults().getErrorMessage());
            diagStrings.add("Body: " + this.getRespBody());
            List<? extends Object> respMessages = this.getRespMessages();

            if(respMessages != null)
            {
                diagStrings.add("Resp. messages: " + respMessages.size());
                for(Object message : respMessages)
                {
                    diagStrings.add(" >" + message.toString());
                }
            }
            else
            {
                diagStrings.add("Resp. messages: null");
            }
        }
        catch (Exception e)
        {
            SysLog.warn(268439553, LOG_TAG, "getDiagStrings error occur when adding elements ", e);
        }

        return diagStrings;
    }

    /**
     * Parse response to our request.
     *
     * @param response
     *            Data response for our request.
     */
    @Override
    public void parseResponse(String response)
    {
        // A null response is treated as empty, which gives no CRC, an empty body and
        // ERR_NO_RESPONSE.
        m_rawResponse = StringUtils.notNullStr(response);
        try
        {
            // The CRC is whatever follows the last newline, so a reply whose final character is a
            // newline has an empty CRC that parses as 0.
            int idx = m_rawResponse.lastIndexOf('\n');
            if (idx >= 0)
            {   // Parse CRC
                String sCrc = m_rawResponse.substring(idx + 1);
                m_rawResponse = m_rawResponse.substring(0, idx);
                m_crcReceived = StringUtils.toLong(sCrc, 0);
                // A CRC of 0, or a missing or unparsable one, skips the check entirely.
                if (m_crcReceived > 0)
                {
                    long crc = Crc32.calculate(m_rawResponse);
                    if (crc != m_crcReceived)
                    {
                        m_responseCode = HttpIgnitionErrors.ERR_CRC_MISMATCH;
                        SysLog.debug(268439569, LOG_TAG, "CRC error: r=" + m_crcReceived + ",c=" + crc);
                    }
                }
            }
            // On a mismatch the body, code and messages are not parsed, so ERR_CRC_MISMATCH stays
            // as the response code.
            if (m_responseCode != HttpIgnitionErrors.ERR_CRC_MISMATCH)
            {
                // Order matters: extractResponseCode reads m_body, which this call must set first.
                // The idxCrc argument is not used.
                extractMessageBody(idx);    // Parse response body
                extractResponseCode();
                extractMessages();
            }
        }
        catch (Exception e)
        {
            SysLog.error(268439553, LOG_TAG, "parseResponse Response: " + response, e);
        }
    }

    /**
     * Extracts the body of the first message line (the eighth '|' field, up to the first new line).
     */
    private void extractMessageBody(int idxCrc)
    {
        // The split covers the whole response. Field 8 therefore runs until the next '|', which
        // may lie on a later line, and that is why it is cut at the first newline.
        String sHeaders[] = StringUtils.split(m_rawResponse, '|');
        if (sHeaders.length >= 8)
        {
            String sMsg = sHeaders[7];
            int idxNL = sMsg.indexOf('\n');
            m_body = idxNL >= 0 ? sMsg.substring(0, idxNL) : sMsg;
        }
        else
        {
            m_body = "";
        }
    }

    /**
     * Extracts from the passed response data string the response code.
     */
    private void extractResponseCode()
    {
        String sResp = StringUtils.getValueStartingWith(m_body, "resp=", ";", "");
        // An empty or missing value gives ERR_NO_RESPONSE (-1). A value that is not numeric, such
        // as "abc", gives ERR_BAD_RESPONSE (255).
        m_responseCode = StringUtils.hasContent(sResp) ? StringUtils.toInt(sResp, HttpIgnitionErrors.ERR_BAD_RESPONSE) : HttpIgnitionErrors.ERR_NO_RESPONSE;
    }

    /**
     * Extracts messages from the given string.
     */
    private void extractMessages()
    {
        // Each response line may hold one message; lines that don't parse
        // as a valid message are skipped.
        String responses[] = StringUtils.split(m_rawResponse, '\n');
        List<MobileMessage> msgList = new ArrayList<MobileMessage>(responses.length);
        for (int i = 0; i < responses.length; i++)
        {
            String msg = responses[i].trim();
            MobileMessage mobileMsg = new MobileMessage();
            if (mobileMsg.fromString(msg))
            {
                msgList.add(mobileMsg);
            }
        }
        m_respMessages = msgList;
    }

    /**
     * Get response code.
     *
     * @return Response code.
     */
    @Override
    public int getResponseCode()
    {
        return m_responseCode;
    }

    /**
     * Set response code.
     *
     * @param responseCode
     *            Response code.
     */
    @Override
    public void setResponseCode(int responseCode)
    {
        m_responseCode = responseCode;
    }

    /**
     * Get raw response string.
     *
     * @return Raw response string.
     */
    @Override
    public String getRawResponse()
    {
        return m_rawResponse;
    }

    /**
     * Get response messages.
     *
     * @return Response messages list.
     */
    @Override
    public List<MobileMessage> getRespMessages()
    {
        return m_respMessages;
    }

    /**
     * Get response body.
     *
     * @return Response body string.
     */
    @Override
    public String getRespBody()
    {
        return m_body;
    }

    /**
     * Returns an empty string, never null, when no net results have been set.
     */
    @Override
    public String getExtraErrorMessage()
    {
        if (m_netResults != null)
        {
            return m_netResults.getErrorMessage();
        }
        else
        {
            return "";
        }
    }

    /**
     * Get HTTP network operation error code and message.
     *
     * @return HttpNetResults object.
     */
    @Override
    public HttpNetResults getNetResults()
    {
        // A fresh empty object is returned on each call when none is set, and it is not stored, so
        // changes made to it are lost.
        return m_netResults != null ? m_netResults : new HttpNetResults();
    }

    /**
     * Set HTTP network operation error code and message.
     *
     * @param netResults HTTP network operation error code and message.
     */
    @Override
    public void setNetResults(HttpNetResults netResults)
    {
        m_netResults = netResults;
    }

    /**
     * Returns if the network operation is successful.
     *
     * @return Network operation success.
     */
    @Override
    public boolean isNetworkSuccess()
    {
        // Counts as success only when the network error code is 0, including when no net results
        // were set and an empty object is used.
        return getNetResults().getErrorCode() == 0;
    }

    /**
     * Returns if the driver server response is successful.
     *
     * @return Driver server success.
     */
    @Override
    public boolean isServerSuccess()
    {
        return getResponseCode() == HttpIgnitionErrors.ERR_SUCCESS;
    }

    /**
     * Returns if the request was successful. It takes into
     * account network success as well as driver server success.
     *
     * @return Request success.
     */
    @Override
    public boolean isSuccess()
    {
        return isNetworkSuccess() && isServerSuccess();
    }
}
