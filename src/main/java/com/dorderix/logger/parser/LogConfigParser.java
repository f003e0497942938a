package com.dorderix.logger.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the debug.xml logging settings: each &lt;add key="..." value="..."/&gt; under
 * &lt;configuration&gt;&lt;debugSettings&gt; gives one entry; an entry without a key is skipped.
 */
public class LogConfigParser {

    public Map<String, String> parse(InputStream inputStream) throws XmlPullParserException, IOException {
        Map<String, String> values = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "add".equals(parser.getName())) {
                String key = parser.getAttributeValue(null, "key");
                if (key != null) {
                    values.put(key, parser.getAttributeValue(null, "value"));
                }
            }
        }
        return values;
    }
}
