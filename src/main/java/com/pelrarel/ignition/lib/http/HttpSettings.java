package com.pelrarel.ignition.lib.http;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressWarnings({"DeprecatedIsStillUsed", "RedundantSuppression"})
public class HttpSettings {

    // POST and socket settings
    private static final String POSTURL_IP1 = "http://192.168.0.118/FileUpload";
    private static final String POSTURL_DNS1 = "http://192.168.0.118";
    private static List<String> m_postURLs = null;
    private static int m_currentPostIndex = -1; // Index into m_postURLs
    private static int m_currentUDPIndex  = -1; // Index into m_udpURLs

    private static final Random mRandom = new Random();
    private static final String TAG_LOG = "HttpSettings";

    // When on, getSendUrl() returns m_sendUrl_Debug instead of the configured URLs
    private static boolean m_httpDebuggingOn = false;
    private static String m_sendUrl_Debug = "http://192.168.0.118/RealtimeMessaging";

    private static String m_senderName;

    private static int m_senderKey = 0;

    // HTTP send URLs
    private static List<String> m_sendURLs;
    private static int m_currentURLIndex = -1;

    /**
     * Device-specific parameters added to the posted URL as GET data
     */
    private static String m_deviceSpecificParameters = "";

    // UDP addresses
    private static List<String> m_udpURLs = null;

    private final static String AccessPoint_WebService = "http://192.168.0.118/Process/RealtimeCollector.asmx";

    // Never called, since the class is used only through its static members.
    private HttpSettings() {
        super();
        initialize("");
    }

    // Clears the send and POST lists back to their defaults and empties the UDP list; any URLs set
    // earlier are lost.
    public static void initialize(String senderName) {
        setSenderName(senderName);

        initializeHttp();
        initializePost();
        initializeUDP();
    }

    // Builds a readable dump of the three address lists, marking the one in use with "*". A null
    // list stops the dump at that point with a warning, but the lines gathered so far are still
    // returned.
    public static List<String> getDiagStrings() {
        List<String> details = new ArrayList<>();

        try {
            details.add(" ");

            details.add("HTTP addresses: " + m_sendURLs.size());
            for (int i = 0; i < m_sendURLs.size(); ++i) {
                final String url = m_sendURLs.get(i);
                details.add("HTTP " + ((i == m_currentURLIndex) ? "*" : "") + i + ":" + url);
            }
            details.add("HTTP in use: " + m_currentURLIndex);

            details.add(" ");

            details.add("POST addresses: " + m_postURLs.size());
            for (int i = 0; i < m_postURLs.size(); ++i) {
                final String url = m_postURLs.get(i);
                details.add("POST " + ((i == m_currentPostIndex) ? "*" : "") + i + ":" + url);
            }
            details.add("POST in use: " + m_currentPostIndex);

            details.add(" ");

            details.add("UDP addresses: " + m_udpURLs.size());
            for (int i = 0; i < m_udpURLs.size(); ++i) {
                final String url = m_udpURLs.get(i);
                details.add("UDP " + ((i == m_currentUDPIndex) ? "*" : "") + i + ":" + url);
            }
            details.add("UDP in use: " + m_currentUDPIndex);

            details.add("Device URL extras: " + getDeviceSpecificURLParameters());

        } catch (Exception e) {
            SysLog.warn(268439553, TAG_LOG, "HttpSettings.getDiagStrings", e);
        }

        return details;
    }

    /// <summary>
    /// Starting URL for HTTP communications to put(); initialized to a
    /// known, reasonable default but replaced by incoming configuration settings
    /// </summary>
    private static final String SENDURL_IP1 = "http://192.168.0.118/RealtimeMessaging";
    /// <summary>
    /// Second URL for HTTP communications to put(); initialized to a
    /// known, reasonable default but replaced by incoming configuration settings
    /// </summary>
    private static final String SENDURL_IP2 = "http://192.168.0.118/RealtimeMessaging";
    /// <summary>
    /// Third URL for HTTP communications; initialized to a
    /// known, reasonable default but replaced by incoming configuration settings
    /// </summary>
    private static final String SENDURL_DNS1 = "http://192.168.0.118/RealtimeMessaging";
    /// <summary>
    /// Fourth URL for HTTP communications; initialized to a
    /// known, reasonable default but replaced by incoming configuration settings
    /// </summary>
    private static final String SENDURL_DNS2 = "http://192.168.0.118/RealtimeMessaging";

    /// <summary>
    /// Initialize the HTTP transmission URL (POST) to its default
    /// </summary>
    public static void initializeHttp() {
        // Four defaults in a fixed order, the two DNS entries first, so that the random start
        // below can only land on index 0 or 1; the IP entries are reached only by rotating with
        // useNextSendURL.
        m_sendURLs = new ArrayList<>(4);
        m_sendURLs.add(SENDURL_DNS1);
        m_sendURLs.add(SENDURL_DNS2);
        m_sendURLs.add(SENDURL_IP1);
        m_sendURLs.add(SENDURL_IP2);

        // Randomly choose between the first two URLs to start
        m_currentURLIndex = mRandom.nextInt(2);

        // Not needed for the list built here, since nextInt(2) is always 0 or 1 and the list has
        // four entries; kept so the index rule holds after every change.
        validateSendURL();
    }

    /// <summary>
    /// Returns the HTTP transmission URL currently in use
    /// This is the standard URL used to communicate with the collection server,
    /// not a posted URL
    /// </summary>
    public static String getSendUrl() {
        String url;
        if (isHttpDebuggingOn()) {
            url = m_sendUrl_Debug;
        } else {
            // Re-clamps the index on every read because setSendUrlIndex and useNextSendURL may
            // have left it outside the list; any out-of-range value becomes 0.
            validateSendURL();

            try {
                url = m_sendURLs.get(m_currentURLIndex);
            } catch (Exception e) {
                SysLog.warn(268439553, TAG_LOG, "getSendUrl" + m_currentURLIndex, e);
                // Fallback when the list is null or the lookup throws, so callers always get a
                // non-null URL while debugging is off.
                url = SENDURL_DNS1;
            }
        }

        return url;
    }

    public static String getSendUrlAt(int index) {
        String url = "";

        // Index out of range, or a null entry read from the list, comes back as an empty string
        // rather than an exception.
        if ((index >= 0) && (index < m_sendURLs.size())) {
            try {
                url = m_sendURLs.get(index);
            } catch (Exception e) {
                SysLog.warn(268439553, TAG_LOG, "getSendUrlAt " + index, e);
            }
        }

        return url;
    }

    // Left as a no-op: the send list can only be changed through initializeHttp, never through
    // this method.
    public static void addSendUrls(String urls) {
        // Intentionally does nothing
    }

    public static int getSendUrlIndex() {
        return m_currentURLIndex;
    }

    public static int getSendUrlCount() {
        return m_sendURLs != null ? m_sendURLs.size() : 0;
    }

    // Any value is accepted; a negative or too-large index is reset to 0 at once, not rejected.
    public static void setSendUrlIndex(final int index) {
        m_currentURLIndex = index;
        validateSendURL();
    }

    // Round-robin step: 3 wraps to 0 with four entries. If the list is empty, the index is set to
    // 0 and a later get would fail, which getSendUrl catches.
    public static void useNextSendURL() {
        m_currentURLIndex++;
        if (m_currentURLIndex >= m_sendURLs.size()) {
            m_currentURLIndex = 0;
        }
    }

    private static void validateSendURL() {
        if ((m_currentURLIndex < 0) || (m_currentURLIndex >= m_sendURLs.size())) {
            m_currentURLIndex = 0;
        }
    }

    public static String getSendUrls() {
        return StringUtils.merge(m_sendURLs, ",");
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private static void initializePost() {
        m_postURLs = new ArrayList<>(2);
        m_postURLs.add(POSTURL_IP1);
        m_postURLs.add(POSTURL_DNS1);
        m_currentPostIndex = 0;
    }

    private static void validatePostIndex() {
        if ((m_currentPostIndex < 0) || (m_currentPostIndex >= m_postURLs.size())) {
            m_currentPostIndex = 0;
        }
    }

    /// <summary>
    /// Returns the POST transmission URL currently in use
    /// </summary>
    public static String getPostURL() {
        if (m_postURLs.size() == 0) {
            return "";
        }
        validatePostIndex();
        return m_postURLs.get(m_currentPostIndex);
    }

    /// <summary>
    /// Sets the list of posted URLs used for HTTP communications; these typically
    /// are used to send large packets (e.g. files) out
    /// The URLs should be comma seperated
    /// </summary>
    public static void setPostURLs(String value) {
        if (m_postURLs == null) {
            initializePost();
        }

        // Empty or null input leaves the existing list untouched, whereas setUdpUrls clears its
        // list first.
        if (StringUtils.hasContent(value)) {
            //Parse comma-delimited list
            m_postURLs.clear();

            String[] parts = StringUtils.split(value, ',');
            for (String part : parts) {
                String str = part.trim();
                if (StringUtils.hasContent(str)) {
                    if (str.indexOf("://") < 0) {
                        str = "http://" + str;
                    }
                    m_postURLs.add(str);
                }
            }
        }

        // -1 marks an empty list; getPostURL returns an empty string in that case before the index
        // is ever used.
        m_currentPostIndex = (m_postURLs.size() <= 0) ? -1 : 0;
    }

    public static String getPostUrlAt(int index) {
        String url = "";

        if ((index >= 0) && (index < m_postURLs.size())) {
            try {
                url = m_postURLs.get(index);
            } catch (Exception e) {
                SysLog.warn(268439553, TAG_LOG, "getPostUrlAt " + index, e);
            }
        }

        return url;
    }

    public static int getPostUrlCount() {
        return m_postURLs.size();
    }

    public static boolean useNextPostUrl() {
        if (null == m_postURLs) {
            initializePost();
        }

        m_currentPostIndex++;
        if (m_currentPostIndex >= m_postURLs.size()) {
            m_currentPostIndex = 0;
        }

        // True only when more than one URL exists, which tells the caller a retry would reach a
        // different address.
        return (m_postURLs.size() > 1);
    }

    /// <summary>
    /// Returns the points collector web service URL
    /// </summary>
    public static String getPointsCollectorWebServiceURL() {
        return AccessPoint_WebService;
    }

    private static void initializeUDP() {
        // Starts empty, so getUdpUrl returns an empty string until setUdpUrls supplies addresses.
        m_udpURLs = new ArrayList<>(2);
    }

    public static void setUdpUrls(String value) {
        if (m_udpURLs == null) {
            initializeUDP();
        }

        m_udpURLs.clear();

        if (StringUtils.hasContent(value)) {
            //Parse comma-delimited list
            String[] parts = StringUtils.split(value, ',');
            for (int i = 0; i < parts.length; i++) {
                // Unlike the POST list, UDP entries are stored untrimmed and with no scheme added;
                // empty entries are kept.
                m_udpURLs.add(parts[i]);
            }
        }

        // -1 means no UDP address; getUdpUrl returns an empty string for it.
        m_currentUDPIndex = (m_udpURLs.size() <= 0) ? -1 : 0;
    }

    public static String getUdpUrl() {
        String value = "";
        if (m_udpURLs != null) {
            if ((m_currentUDPIndex >= 0) && (m_currentUDPIndex < m_udpURLs.size())) {
                value = m_udpURLs.get(m_currentUDPIndex);
            }
        }

        return value;
    }

    public static String getUdpUrlAt(int index) {
        String url = "";

        if ((index >= 0) && (index < m_udpURLs.size())) {
            try {
                url = m_udpURLs.get(index);
            } catch (Exception e) {
                SysLog.warn(268439553, TAG_LOG, "getUdpUrlAt " + index, e);
            }
        }

        return url;
    }

    public static int getUdpUrlCount() {
        return m_udpURLs.size();
    }

    public static boolean useNextUdpUrl() {
        if (null == m_udpURLs) {
            initializeUDP();
        }

        m_currentUDPIndex++;
        if (m_currentUDPIndex >= m_udpURLs.size()) {
            m_currentUDPIndex = 0;
        }

        return (m_udpURLs.size() > 1);
    }

    /// <summary>
    /// For debugging and testing purposes, this flag will override the
    /// SendUrl and set it to a predetermined value
    /// </summary>
    public static boolean isHttpDebuggingOn() {
        return m_httpDebuggingOn;
    }

    public static void setHttpDebuggingOn(boolean httpDebuggingOn) {
        m_httpDebuggingOn = httpDebuggingOn;
    }

    /// <summary>
    /// This is the URL value used for debugging HTTP communications
    /// </summary>
    public static String getSendDebugUrl() {
        return m_sendUrl_Debug;
    }

    public static void setSendDebugUrl(String sendDebugUrl) {
        m_sendUrl_Debug = sendDebugUrl;
    }

    /// <summary>
    /// Name of the sending device
    /// </summary>
    public static String getSenderName() {
        return m_senderName;
    }

    public static void setSenderName(String senderName) {
        m_senderName = senderName;
    }

    /// <summary>
    /// Key identifying the sender
    /// </summary>
    public static int getSenderKey() {
        return m_senderKey;
    }

    public static void setSenderKey(int senderKey) {
        m_senderKey = senderKey;
    }

    /// <summary>
    /// Device-specific parameters added to the posted URL as GET data
    /// </summary>
    public static String getDeviceSpecificURLParameters() {
        return m_deviceSpecificParameters;
    }

    @Deprecated
    public static void setDeviceSpecificURLParameters(String value) {
        m_deviceSpecificParameters = value;
    }
}
