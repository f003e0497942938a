package com.pelrarel.ignition.lib.util;

import com.dorderix.utility.StringUtils;

/**
 *
 * HTML and Javascript utility class
 * <p>
 *
 */
public class HtmlUtils {

    private static final String JS_ESCAPE_SRC[] = new String[] {
            "\n"
    };

    private static final String JS_ESCAPE_DST[] = new String[] {
            "\\n"
    };


    /**
     * Returns @params escaped for use in a javascript call.
     */
    public static String escapeJS(String value) {
        // Null or empty input is returned unchanged; only newlines are escaped to the two
        // characters backslash and n.
        if (!StringUtils.isEmpty(value)) {
            for (int i = 0; (i < JS_ESCAPE_SRC.length) && (i < JS_ESCAPE_DST.length); i++) {
                value = StringUtils.replace(value, JS_ESCAPE_SRC[i], JS_ESCAPE_DST[i]);
            }
        }

        System.out.println("HtmlUtils.escapeJs -> " + value);
        return value;
    }

}
