/*
 * Loads notification templates from an XML asset into a HashMap keyed by event type. parseEvents
 * opens the named file under the xml/ assets folder and passes the stream to parseXML. parseXML
 * builds a DOM, walks the direct children of the first events element, turns each element's
 * attributes into a configured Notification, and closes the stream. Both methods log failures
 * instead of throwing, so callers get an empty or partly filled map, never an exception.
 */
package com.pelrarel.ignition.notification;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EventsParser parsing the events XML file, and converts it into a Notification hash map.
 */
public class EventsParser {

    private static final String LOG_TAG = "EventsParser";
    /**
     * Names the container element whose direct children are the event entries.
     */
    private static final String TAG_EVENTS = "events";

    /**
     * Parse events from the events file and the result event message list.
     *
     * @param file the name of the events file in the xml assets folder.
     * @return the result message set.
     */
    public static HashMap<Integer, Notification> parseEvents(String file) {
        try {
            Logger.get().v(LOG_TAG, "parseEvents");
            // The path is always prefixed with xml/, so file is relative to that assets folder;
            // for example, event.xml opens xml/event.xml.
            InputStream messageSetInputStream = IgnitionApp.getContext().getResources().getAssets().open("xml/" + file);
            return parseXML(messageSetInputStream);
        } catch (IOException e) {
            SysLog.error(268439569, LOG_TAG, "parseEvents ERROR", e);
        }
        // Reached only when opening the asset fails, because parseXML catches its own errors and
        // always returns a map.
        return new HashMap<Integer, Notification>();
    }

    /**
     * Parse events from the events stream and the result event message list.
     *
     * @param inputStream the event stream.
     * @return the result message set.
     */
    public static HashMap<Integer, Notification> parseXML(InputStream inputStream) {
        Logger.get().v(LOG_TAG, "parseXML");
        HashMap<Integer, Notification> resultMap = new HashMap<Integer, Notification>();
        try {
            // Create Xml Document builder
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);
            // Element.getElementsByTagName searches descendants of the root, not the root itself,
            // so the events element must be nested inside it. If none exists, item(0) is null and
            // the resulting NullPointerException lands in the catch below, leaving the map empty.
            NodeList nodeList = doc.getDocumentElement().getElementsByTagName(TAG_EVENTS).item(0).getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                NamedNodeMap namedNodeMap = node.getAttributes();
                // Non-element children such as whitespace text and comments have no attribute map,
                // so this check skips them.
                if (namedNodeMap != null) {
                    // The type text passes through HexUtils.hexStringToByteArray and then
                    // HexUtils.byteToHexInt in little-endian order to form the map key.
                    int eventType = HexUtils.byteToHexInt(HexUtils.hexStringToByteArray(namedNodeMap.getNamedItem("type") == null ? "" : namedNodeMap.getNamedItem("type").getNodeValue()), ByteOrder.LITTLE_ENDIAN);
                    // A missing version or priority attribute gives 1, and 1 is also the fallback
                    // handed to StringUtils.toInt. soundId below works the same way with 6, and
                    // the four flags default to false.
                    int version = namedNodeMap.getNamedItem("version") == null ? 1 : StringUtils.toInt(namedNodeMap.getNamedItem("version").getNodeValue(), 1);
                    int priority = namedNodeMap.getNamedItem("priority") == null ? 1 : StringUtils.toInt(namedNodeMap.getNamedItem("priority").getNodeValue(), 1);
                    String title = namedNodeMap.getNamedItem("title") == null ? "" : namedNodeMap.getNamedItem("title").getNodeValue();
                    String content = namedNodeMap.getNamedItem("content") == null ? "" : namedNodeMap.getNamedItem("content").getNodeValue();
                    boolean audible = namedNodeMap.getNamedItem("audible") == null ? false : StringUtils.toBoolean(namedNodeMap.getNamedItem("audible").getNodeValue(), false);
                    boolean visual = namedNodeMap.getNamedItem("visual") == null ? false : StringUtils.toBoolean(namedNodeMap.getNamedItem("visual").getNodeValue(), false);
                    boolean message = namedNodeMap.getNamedItem("message") == null ? false : StringUtils.toBoolean(namedNodeMap.getNamedItem("message").getNodeValue(), false);
                    boolean continuous = namedNodeMap.getNamedItem("continuous") == null ? false : StringUtils.toBoolean(namedNodeMap.getNamedItem("continuous").getNodeValue(), false);
                    int soundId = namedNodeMap.getNamedItem("soundId") == null ? 6 : StringUtils.toInt(namedNodeMap.getNamedItem("soundId").getNodeValue(), 6);
                    String record = namedNodeMap.getNamedItem("record") == null ? "" : namedNodeMap.getNamedItem("record").getNodeValue();
                    // This constructor stores title and content as resource keys, so in the XML
                    // they are string resource names that the getters resolve later, not display
                    // text.
                    Notification notification = new Notification(priority, eventType, title, content);
                    // Attributes map onto config parameters by position: audible sets TTS, visual
                    // sets dialog and message sets driver message.
                    notification.config(soundId, audible, visual, continuous, message, record, version);
                    // A repeated type overwrites the earlier entry, so the last element with that
                    // type wins.
                    resultMap.put(eventType, notification);
                }
            }
        } catch (Exception e) {
            // Entries put before the failure stay in the returned map.
            SysLog.error(268439569, LOG_TAG, "Error occurred in parseXML.", e);
        } finally {
            // The stream is closed here in every case, so callers must not reuse it after parseXML
            // returns.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    SysLog.error(268439569, LOG_TAG, "Error occurred in close inputStream.", e);
                }
            }
        }
        return resultMap;
    }
}
