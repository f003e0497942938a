package com.pelrarel.ignition.application.video.camera.blackvue;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for parsing and formatting BlackVue camera configurations.
 *
 * This class handles parsing a configuration file that was created by a BlackVue camera.
 */
@SuppressWarnings({"checkstyle:WhitespaceAfter", "PMD.LongVariable", "PMD.CommentSize"})
class BlackVueCameraConfiguration
{
    /**
     * The name of the LOG tag for the blackvue camera settings class.
     */
    private static final String LOG_TAG = "BlackVueCameraConfiguration";

    /**
     * Regular expression pattern object used to determine if the current data being parsed in the
     * configuration file is a section.
     */
    private final Pattern SECTION_PATTERN = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");

    /**
     * Regular expression pattern object used to parse individual group and value pairs from a
     * configuration file.
     */
    private final Pattern KEY_VALUE_PATTERN = Pattern.compile("\\s*([^=]*)=(.*)");

    /**
     * A string constant that defines the line separator "\r\n".
     */
    private final String LINE_SEPARATOR = "\r\n";

    /**
     * A HashMap containing the important pieces of the configuration file.
     *
     * The key of this map is a string that represents a named section in a BlackVue camera
     * configuration file.
     * The data of the map is comprised of a map of key value pairs under the section defined by
     * the key of the map.
     */
    private final Map<String, Map<String, String>> mEntries;

    /**
     * Default constructor for the BlackVue camera settings class.
     */
    private BlackVueCameraConfiguration()
    {
        mEntries = new HashMap<>();
    }

    /**
     * Creates a BlackVue camera configuration instance from the specified configuration data.
     *
     * Parsing stops at the first empty line.
     *
     * @param configuration is the textual contents of a configuration file.
     */
    @SuppressWarnings("checkstyle:WhitespaceAfter")
    private BlackVueCameraConfiguration(String configuration)
    {
        this();

        try
        {
            BufferedReader bufferedReader = new BufferedReader(new StringReader(configuration));
            String line;
            String section = null;

            // The loop stops at end of input (null) and also at the first empty line, so any
            // sections after a blank line are never read; a line of only spaces is not empty and
            // does not stop it.
            for (line = bufferedReader.readLine(); !StringUtils.isEmpty(line);
                 line = bufferedReader.readLine())
            {
                // A section header such as "  [Tuning] " matches and yields "Tuning"; a header
                // line is never treated as a key-value pair even if it contains "=".
                Matcher sectionMatcher = SECTION_PATTERN.matcher(line);
                if (sectionMatcher.matches())
                {
                    // An empty header "[]" sets the section to "", which the next check treats as
                    // no section, so the lines under it are dropped.
                    section = sectionMatcher.group(1).trim();
                }
                else if (!StringUtils.isEmpty(section))
                {
                    // Key-value lines before the first non-empty section header are ignored. The
                    // key stops at the first "=", so "a=b=c" gives key "a" and value "b=c"; lines
                    // without "=" are skipped.
                    Matcher keyValueMatcher = KEY_VALUE_PATTERN.matcher(line);
                    if (keyValueMatcher.matches())
                    {
                        // A repeated key within a section keeps the last value seen.
                        putString(section,
                                  keyValueMatcher.group(1).trim(),
                                  keyValueMatcher.group(2).trim());
                    }
                }
            }
        }
        catch (IOException exception)
        {
            CommonUtils.printExceptionLog(exception,
                                          "Unable to read the configuration from the "
                                          + "provided string.");
            SysLog.error(SysLog.SL_MODULE_VIDEO,
                         LOG_TAG,
                         "Unable to read the configuration from the "
                         + "provided string.",
                         exception);

            // On a read failure the partial result is discarded, so callers see isEmpty() as true
            // rather than half a configuration.
            mEntries.clear();
        }
    }

    /**
     * Generate a BlackVueCameraSettings instance by parsing the supplied camera settings.
     *
     * @param configuration is the textual contents of a camera settings configuration file.
     * @return a BlackVueCameraSetting instance for the supplied configuration.
     */
    public static BlackVueCameraConfiguration
    fromConfigurationString(
        String configuration)
    {
        return new BlackVueCameraConfiguration(configuration);
    }

    /**
     * Formats the contents of the configuration map of this class as a string text formatted like
     * a BlackVue camera settings configuration file.
     *
     * @return the configuration map as a formatted camera settings configuration file
     */
    public String toConfigurationString()
    {
        StringBuilder configuration = new StringBuilder();

        // HashMap order is not defined, so sections and keys are written in an order that may
        // differ from the parsed file.
        for (String section : mEntries.keySet())
        {
            // Sections are separated only by "\r\n" with no blank line, because a blank line would
            // end parsing when this text is read back.
            configuration.append(String.format("[%s]", section));
            configuration.append(LINE_SEPARATOR);

            Map<String, String> group = mEntries.get(section);
            if (group != null)
            {
                for (String key : group.keySet())
                {
                    String value = group.get(key);
                    // A null value is written as "key=" so the output never contains the text
                    // "null".
                    if (StringUtils.isEmpty(value))
                    {
                        value = "";
                    }

                    configuration.append(String.format("%s=%s", key, value));
                    configuration.append(LINE_SEPARATOR);
                }
            }
        }

        return configuration.toString();
    }

    /**
     * A status checking method used for determining if the data read in from the configuration
     * file is usable for editing.
     *
     * A readable configuration file is a file that contains at least one section with data under
     * it.
     *
     * @return true if no configuration data is present. Otherwise, false.
     */
    public boolean isEmpty()
    {
        // A file with section headers but no key-value pairs also counts as empty, since sections
        // are only created by putString.
        return mEntries.isEmpty();
    }

    /**
     * Retrieves a string value for the specified group and key pair.
     *
     * If the group and key pair is valid, this method returns the current value.
     * If either group and key is invalid, the default value will be returned.
     *
     * @param group is a section in the configuration file.
     * @param key is a key in a given section.
     * @param defaultValue is used when the provided group and key is invalid.
     * @return the value associated with the given group and key pair, or the defaultValue if
     *         either field is invalid.
     */
    public String getString(String group,
                            String key,
                            String defaultValue)
    {
        String value;
        Map<String, String> entries = mEntries.get(group);
        if (entries == null)
        {
            value = defaultValue;
        }
        else
        {
            value = entries.get(key);
            if (value == null)
            {
                value = defaultValue;
            }
        }

        return value;
    }

    /**
     * Sets the string value for the specified group and key.
     *
     * The group is created if it does not exist yet.
     *
     * @param group is a section in the configuration file.
     * @param key is a key in a given section.
     * @param value is the value to associate with the given group and key.
     */
    public void putString(String group,
                          String key,
                          String value)
    {
        Map<String, String> entries = mEntries.get(group);
        if (entries == null)
        {
            entries = new HashMap<>();
            mEntries.put(group, entries);
        }

        entries.put(key, value);
    }

    /**
     * Retrieves a integer value for the specified group and key pair.
     *
     * If the group and key pair is valid, this method returns the current value.
     * If either group and key is invalid, the default value will be returned.
     *
     * @param group is a section in the configuration file.
     * @param key is a key in a given section.
     * @param defaultValue is used when the provided group and key is invalid.
     * @return the value associated with the given group and key pair, or the defaultValue if
     *         either field is invalid.
     */
    public int getInt(String group,
                      String key,
                      int defaultValue)
    {
        // The default is passed in as text so a missing entry yields the default through the same
        // parse path.
        String valueText = getString(group, key, String.valueOf(defaultValue));
        int value;
        // A stored empty value, for example from "key=", falls back to the default instead of
        // failing to parse.
        if (StringUtils.isEmpty(valueText))
        {
            value = defaultValue;
        }
        else
        {
            // Non-numeric text such as "on" or "1.5" throws NumberFormatException here; it is not
            // mapped to the default.
            value = Integer.parseInt(valueText);
        }

        return value;
    }

    /**
     * Sets the integer value for the specified group and key.
     *
     * The group is created if it does not exist yet.
     *
     * @param group is a section in the configuration file.
     * @param key is a key in a given section.
     * @param value is the value to associate with the given group and key.
     */
    public void putInt(String group,
                       String key,
                       int value)
    {
        putString(group, key, String.valueOf(value));
    }
}
