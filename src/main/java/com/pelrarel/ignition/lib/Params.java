/*
 * Parses and builds strings of name/value pairs such as a=1;b=2, with a configurable separator
 * character and assigner string (';' and "=" by default). Pairs are kept in insertion order in a
 * list of OneItem. fromString replaces the list, the add overloads append to it, and toString
 * joins it back with the same separator and assigner. Names are looked up case-insensitively and
 * the first match wins, since duplicates are allowed. The typed getValue overloads read the string
 * value and convert it, falling back to a caller default.
 */
package com.pelrarel.ignition.lib;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

public class Params {
    private char m_separator;
    private String m_assigner;
    /**
     * Starts empty rather than null, so adds work before any parse.
     */
    private List<OneItem> m_list = new ArrayList<OneItem>(10);

    //==============================================================================================
    // Internal classes
    //==============================================================================================

    // ---- PRIVATE: --------------------------------------------------------------------------
    private class OneItem {
        private String m_name;
        private String m_value;

        // -- PUBLIC: -----------------------------------------------------
        public OneItem(String srcName, String srcValue) {
            m_name = StringUtils.notNullStr(srcName);
            m_value = StringUtils.notNullStr(srcValue);
        }

        // -- PUBLIC: -----------------------------------------------------
        public String toString(String assigner) {
            // The name and assigner are always written and the value only if it has content, so
            // name a with an empty value gives a=.
            String result = m_name + assigner;
            if (StringUtils.hasContent(m_value))
                result += m_value;
            return result;
        }

        // -- PUBLIC: -----------------------------------------------------
        public String getName() {
            return m_name;
        }

        // -- PUBLIC: -----------------------------------------------------
        public String getValue() {
            return m_value;
        }

        // -- PUBLIC: -----------------------------------------------------
        public boolean isName(String name) {
            // A name without content never matches; otherwise case is ignored, so ID matches id.
            boolean result = StringUtils.hasContent(name);
            if (result)
                result = m_name.equalsIgnoreCase(name);
            return result;
        }

    }

    //==============================================================================================
    // Public functions
    //==============================================================================================

    // ---- PUBLIC: --------------------------------------------------------------------------
    public Params() {
        this(';', "=", null);
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public Params(String parms) {
        this(';', "=", parms);
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public Params(char separator, String assigner) {
        this(separator, assigner, null);
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public Params(char separator, String assigner, String parms) {
        m_separator = separator;
        m_assigner = assigner;
        // Without content in parms the list stays empty.
        if (StringUtils.hasContent(parms))
            fromString(parms);
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public int add(String name, String value) {
        int result = 0;
        if (m_list != null) {
            m_list.add(new OneItem(name, value));
            // Returns the new count, so the first add returns 1; a repeated name is appended, not
            // merged.
            result = m_list.size();
        }
        return result;
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public void add(String name, int value) {
        add(name, String.valueOf(value));
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public void add(String name, long value) {
        add(name, String.valueOf(value));
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public void add(String name, float value) {
        add(name, String.valueOf(value));
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public void add(String name, double value) {
        add(name, String.valueOf(value));
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public void add(String name, boolean value) {
        add(name, StringUtils.bTo01Str(value));
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public void add(String name, DTDateTime value) {
        // A null date is stored as an empty value rather than throwing.
        String sDate = value == null ? "" : value.toUniversalString();
        add(name, sDate);
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public int fromString(String src) {
        // Any pairs already held, including ones from add, are discarded before parsing.
        m_list = new ArrayList<OneItem>(10);
        if (StringUtils.hasContent(src)) {
            String[] items = StringUtils.split(src, m_separator);
            int assignerLen = m_assigner.length();
            for (int index = 0; index < items.length; index++) {
                // Only each whole piece is trimmed, so in a = 1 the value keeps its leading space;
                // empty pieces, such as the one between ;;, are skipped.
                String wrk = items[index].trim();
                if (!StringUtils.isEmpty(wrk)) {
                    // Splits at the first assigner only, so a=b=c gives name a and value b=c.
                    int pos = wrk.indexOf(m_assigner);
                    // A piece without the assigner, such as flag, is kept as a name with an empty
                    // value.
                    if (pos >= 0) {
                        String name = StringUtils.left(wrk, pos);
                        // A piece with no name before the assigner, such as =x, is dropped.
                        if (StringUtils.hasContent(name)) {
                            String value = wrk.substring(pos + assignerLen);
                            add(name, value);
                        }
                    } else
                        add(wrk, "");
                }
            }
        }
        return m_list.size();
    }

    // ---- PUBLIC: ---------------------------------------------------------------------
    @Override
    public String toString() {
        String result = "";
        if (m_list != null) {
            for (OneItem item : m_list) {
                // The separator goes only between items, so (a,1) and (b,empty) give a=1;b= with
                // none trailing.
                if (result.length() > 0)
                    result += m_separator;
                result += item.toString(m_assigner);
            }
        }
        return result;
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    /// <summary>
    /// number of items
    /// </summary>
    public int getCount() {
        return m_list.size();
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public List<String> getNames() {
        // Names come back in list order and include duplicates.
        List<String> result = new ArrayList<String>(m_list.size());
        for (int index = 0; index < m_list.size(); index++)
            result.add(m_list.get(index).getName());
        return result;
    }

    // ---- PRIVATE: -------------------------------------------------------------------------
    /// <summary>
    /// Function attempts to find position of particular parameter
    /// with name='name'. If not found, result is set to -1
    /// </summary>
    private int getIndex(String name) {
        int result = -1;
        // Returns the first matching index, so when a name repeats, its later values are never
        // reached by lookup.
        if ((m_list != null) && (StringUtils.hasContent(name))) {
            for (int i = 0; i < m_list.size(); i++)
                if (m_list.get(i).isName(name)) {
                    result = i;
                    break;
                }
        }
        return result;
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public boolean hasName(String name) {
        return getIndex(name) >= 0;
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    public String getValue(String name) {
        // An absent name and a name with an empty value both give "", so use hasName to tell them
        // apart.
        String result = "";
        int index = getIndex(name);
        if (index >= 0) {
            OneItem item = m_list.get(index);
            if (item != null)
                result = item.getValue();
        }
        return result;
    }


    // ---- PUBLIC: --------------------------------------------------------------------------
    /// <summary>
    /// attempts to find value bound to name
    /// if not found, returns 'defaultStr'
    /// </summary>
    /// <param name="name">(I) parameter name</param>
    /// <param name="defaultStr">(I) default value</param>
    /// <returns>string</returns>
    public String getValue(String name, String defaultStr) {
        String result = getValue(name);
        // The default is also used when the name exists but its value has no content.
        return (StringUtils.hasContent(result)) ? result : defaultStr;
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    /// <summary>
    /// attempts to find value bound to name and convert it to int
    /// if not found or not convertible, returns 'defaultInt'
    /// </summary>
    /// <param name="name">(I) parameter name</param>
    /// <param name="defaultInt">(I) default value</param>
    /// <returns>int</returns>
    public int getValue(String name, int defaultInt) {
        String tmpResult = getValue(name);
        return StringUtils.toInt(tmpResult, defaultInt);
    }

    // ---- PUBLIC: --------------------------------------------------------------------------
    /// <summary>
    /// attempts to find value bound to name and convert it to float
    /// if not found or not convertible, returns 'defaultFloat'
    /// </summary>
    /// <param name="name">(I) parameter name</param>
    /// <param name="defaultFloat">(I) default value</param>
    /// <returns>float</returns>
    public float getValue(String name, float defaultFloat) {
        String tmpResult = getValue(name);
        return StringUtils.toFloat(tmpResult, defaultFloat);
    }
}
