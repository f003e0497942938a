/*
 * Represents one message line in the native format
 * MSG_TYPE|VSN|SENDER|KEY|DATE|SRV_ID|MSG_CODE|DATA. A message is filled either by parsing with
 * fromString or by set, and toString writes it back out. HttpIgnitionResults.extractMessages
 * passes each response line to fromString and keeps only the messages for which it returns true.
 * Service ID and message code are stored as text and converted on read. The date stays as raw text
 * until getDate first parses it.
 */
package com.pelrarel.ignition.common.http;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.syslog.SysLog;

/**
 *  MobileMessage class.
 */
public class MobileMessage
{
    /**
     * clear and getServiceID also use this as the fallback when no service ID is set or it is not
     * numeric.
     */
    public static final int     SERVICEID_RT            = 102;  //  RT service ID.
    public static final int     SERVICEID_HOS           = 103;  //  HOS service ID.
    // Message types - MSG_TYPE.
    public static final String  MTYP_RESP             = "RSP";
    public static final String  MTYP_EVENT             = "EVT";

    protected boolean       m_valid;
    protected String        m_sourceLine;
    protected String        m_msgType;
    protected int           m_vsn;
    protected String        m_senderName;
    protected long          m_senderKey;
    protected String        m_dateString; // Message date as a raw string,
    // if not parsed
    protected DTDateTime    m_date; // Parsed message date
    protected String        m_serviceID;
    protected String        m_msgCode;
    protected String        m_msgBody;
    protected int           m_response;

    /*
     * Native format: MSG_TYPE|VSN|SENDER|KEY|DATE|SRV_ID|MSG_CODE|DATA
     */
    /**
     * MobileMessage constructor.
     */
    public MobileMessage()
    {
        m_senderName = "";
        m_date = null;
        m_dateString = null;
        clear();
    }

    /**
     * This constructor does not call clear itself, but fromString does, so fields are reset before
     * parsing. Check isValid afterwards, since a constructor cannot return the parse result.
     */
    public MobileMessage(String nativeString)
    {
        m_senderName = "";
        m_date = null;
        m_dateString = null;
        fromString(nativeString);
    }

    /**
     * Initialize message fields.
     *
     * @param msgType
     *            MSG_TYPE (EVT, RSP, ...).
     * @param vsn
     *            Message version.
     * @param deviceID
     *            Device ID.
     * @param deviceKey
     *            Device key.
     * @param date
     *            Message date and time.
     * @param serviceID
     *            Service ID.
     * @param msgCode
     *            Message code.
     * @param dataString
     *            Data string.
     */
    public void set(String msgType, int vsn, String deviceID, long deviceKey, DTDateTime date, int serviceID,
                    int msgCode, String dataString)
    {
        // Null type, sender and data become empty strings, and the data is trimmed. m_dateString
        // is nulled so getDate returns the given date, or the current time when date is null. The
        // message is marked valid without further checks.
        m_msgType = StringUtils.notNullStr(msgType);
        m_vsn = vsn;
        m_senderName = StringUtils.notNullStr(deviceID);
        m_senderKey = deviceKey;
        m_dateString = null;
        m_date = date;
        m_serviceID = String.valueOf(serviceID);
        m_msgCode = String.valueOf(msgCode);
        m_msgBody = StringUtils.notNullStr(dataString).trim();
        m_valid = true;
    }

    /**
     * Reset message fields to defaults (empty) values.
     */
    public void clear()
    {
        // clear leaves m_sourceLine untouched, so fromString can store the line first; a failed
        // parse then keeps these defaults with m_valid false.
        m_msgType = MTYP_EVENT;
        m_vsn = 1;
        m_senderName = "0-0";
        m_senderKey = 0;
        m_dateString = null;
        m_date = null;
        m_serviceID = String.valueOf(SERVICEID_RT);
        m_msgCode = "0";
        m_msgBody = "";
        m_response = HttpIgnitionErrors.ERR_NO_RESPONSE;
        m_valid = false;
    }

    /**
     * Parse message from native string.
     *
     * @param nativeString
     *            Native string.
     * @return true if successfully parsed a message.
     */
    public boolean fromString(String nativeString)
    {
        m_sourceLine = StringUtils.notNullStr(nativeString).trim();
        clear();
        try
        {
            // At least eight pipe-separated fields are needed. For "RSP|1|dev|42|D|103|5|resp=0;"
            // the type is RSP, version 1, key 42, service "103", code "5" and body "resp=0;".
            // Values past the eighth are not read, and a shorter line returns false with the
            // cleared defaults.
            String[] vals = StringUtils.split(m_sourceLine, '|');
            if (vals.length >= 8)
            {
                m_msgType = vals[0].toUpperCase();
                m_vsn = StringUtils.toInt(vals[1], 0);
                m_senderName = vals[2];
                m_senderKey = StringUtils.toLong(vals[3], 0);
                m_dateString = vals[4];
                m_date = null;
                m_serviceID = vals[5];
                m_msgCode = vals[6];
                m_msgBody = vals[7];

                // Only RSP messages get a response code, and the match ignores case because of the
                // toUpperCase above. An empty "resp=" value leaves -1, and a non-numeric one gives
                // ERR_BAD_RESPONSE.
                if (m_msgType.equals(MTYP_RESP))
                {   // Parse response code
                    String sResp = StringUtils.getValueStartingWith(m_msgBody,
                                                                    "resp=", ";", "");
                    if (sResp.length() > 0)
                    {
                        m_response = StringUtils.toInt(sResp, HttpIgnitionErrors.ERR_BAD_RESPONSE);
                    }
                }
                m_valid = true;
            }
        }
        catch (Exception e)
        {
            SysLog.error(268435713, "MobileMessage", "fromString String: " + nativeString, e);
        }
        return m_valid;
    }

    /**
     * Create native string from this message fields.
     *
     * @return Native string.
     */
    @Override
    public String toString()
    {
        // toString calls getDate, so rendering a message that has no date stamps it with the
        // current time, and later calls repeat that same time.
        return m_msgType + '|' + m_vsn + '|' + m_senderName + '|' + m_senderKey + '|' + getDate().toUniversalString() + '|'
               + m_serviceID + '|' + m_msgCode + '|' + m_msgBody;
    }

    public String getSourceLine()
    {
        return m_sourceLine;
    }

    public void setSourceLine(String s)
    {
        m_sourceLine = s;
    }

    public String getMessageType()
    {
        return m_msgType;
    }

    public int getVsn()
    {
        return m_vsn;
    }

    public String getSenderName()
    {
        return m_senderName;
    }

    public long getSenderKey()
    {
        return m_senderKey;
    }

    public DTDateTime getDate()
    {
        // A raw date is parsed once and then discarded, so later calls return the cached
        // DTDateTime. With neither a raw nor a parsed date, the current time is stored and reused.
        if (StringUtils.hasContent(m_dateString))
        {
            m_date = new DTDateTime(m_dateString);
        }
        if (m_date == null)
        {
            m_date = DTDateTime.now();
        }
        m_dateString = null;
        return m_date;
    }

    public int getServiceID()
    {
        return StringUtils.toInt(m_serviceID, SERVICEID_RT);
    }

    public int getMsgCode()
    {
        return StringUtils.toInt(m_msgCode, 0);
    }

    public String getMsgBody()
    {
        return m_msgBody;
    }

    public int getResponse()
    {
        return m_response;
    }

    public boolean isValid()
    {
        return m_valid;
    }
}
