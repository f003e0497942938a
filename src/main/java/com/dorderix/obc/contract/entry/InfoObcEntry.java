/*
 * Decodes a device information record whose payload, from byte 46 to the end, is text holding
 * keyed values. The constructor copies the buffer and decodes that payload as UTF-8 into mInfo
 * once. Every accessor then looks up its key in that text through parseValue, falling back to a
 * default when the key is missing. ToDiagStrings splits the same text on braces and semicolons for
 * display.
 */
package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.TempBytes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoObcEntry extends BaseObcEntry {

    private static final String LOG_TAG = "InfoObcEntry";
    public static final byte Version = 1;
    /**
     * Start of the text payload; a buffer of 46 bytes or fewer leaves mInfo empty.
     */
    private static final byte OfsInfo = 46;
    private static final String ELD_MODE_ON = "1";

    private static final String OBC_SUPPORTS_MOBILE_GPS = "1";
    private static final String KEY_MAIN_PRO_VER = "mainsw";
    private static final String KEY_CO_PRO_VER = "coprocsw";
    private static final String KEY_CO_JUR_VER = "jurdb";
    private static final String KEY_CO_TOLL_VER = "tolldb";
    private static final String KEY_HOS_ELD_ENABLED = "eldhosen";
    private static final String KEY_MOBILE_GPS_SUPPORTED_VER = "mgps";
    private static final String KEY_ELD_CAPABILITY = "eld";
    private static final String KEY_PLATFORM = "platform";
    private static final String RELAY_DEVICE = "xrsrt";
    private static final String ABB_DEVICE = "ivgabb";
    private static final String KEY_ENHANCED_UVA = "enhanceduva";
    private static final String DEFAULT_FALSE = "0";
    private static final String DEFAULT_TRUE = "1";

    private String mInfo;

    /**
     * Decoding errors are logged rather than thrown, so the entry is always created for a non-null
     * buffer, with mInfo left as "" on failure.
     */
    public InfoObcEntry(byte[] buffer) throws ObcEntryLengthException {
        if(buffer == null) {
            throw(new ObcEntryLengthException("NULL buffer"));
        }
        mBinaryBuffer = new byte[buffer.length];
        (new TempBytes(buffer)).copyTo(mBinaryBuffer, 0);
        mInfo = "";
        try {
            // Payload length is the whole buffer minus the offset, e.g. a 60-byte buffer gives 14
            // bytes of text.
            int infoLength = getInfoBufferLength() - OfsInfo;
            if(infoLength > 0){
                mInfo = new String(mBinaryBuffer, OfsInfo, infoLength, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Logger.get().e(LOG_TAG, "Encoding not supported", e);
        }catch(StringIndexOutOfBoundsException OutOfBoundExp){
            Logger.get().e(LOG_TAG, "String index out of bound", OutOfBoundExp);
        }
    }

    public String getInfo(){
        return mInfo;
    }

    private int getInfoBufferLength() {
        return mBinaryBuffer.length;
    }

    /**
     * Requires a non-empty payload and a non-empty mainsw value.
     */
    public boolean isInfoValid(){
        return getInfoBufferLength() > 0 && !StringUtils.isEmpty(getInfo()) && !StringUtils.isEmpty(getMainProVer());
    }

    public String toString()
    {
        return super.toString() + " INFO" + getMainProVer() + " " + getCoProVer() + " " + getJurProVer() + " " + getTollProVer();
    }

    public String getMainProVer() {
        return parseValue(KEY_MAIN_PRO_VER, "");
    }

    public String getCoProVer() {
        return parseValue(KEY_CO_PRO_VER, "");
    }

    public String getJurProVer() {
        return parseValue(KEY_CO_JUR_VER, "");
    }

    public String getTollProVer() {
        return parseValue(KEY_CO_TOLL_VER, "");
    }

    public boolean isMobileGpsSupported() {
        // Only the exact value "1" counts as supported; a missing key defaults to "0".
        return OBC_SUPPORTS_MOBILE_GPS.equals(parseValue(KEY_MOBILE_GPS_SUPPORTED_VER, DEFAULT_FALSE));
    }

    public boolean isEldCapable(int deviceType) {
        // A missing eld key defaults to not capable for device type 1 and capable for any other
        // type; only "1" counts as capable.
        String defaultVal = deviceType == 1 ? DEFAULT_FALSE : DEFAULT_TRUE;
        return OBC_SUPPORTS_MOBILE_GPS.equals(parseValue(KEY_ELD_CAPABILITY, defaultVal));
    }

    public boolean isEldVehicle(int deviceType) {
        // Same default rule as isEldCapable, applied to the eldhosen key.
        String defaultVal = deviceType == 1 ? DEFAULT_FALSE : DEFAULT_TRUE;
        return ELD_MODE_ON.equals(parseValue(KEY_HOS_ELD_ENABLED, defaultVal));
    }

    public boolean isRelayDevice() {
        // A missing platform key defaults to the relay value, so an entry without that key reports
        // a relay device.
        return RELAY_DEVICE.equals(parseValue(KEY_PLATFORM, RELAY_DEVICE));
    }

    public boolean enhancedUvaProcessingSupported() {
        return OBC_SUPPORTS_MOBILE_GPS.equals(parseValue(KEY_ENHANCED_UVA, DEFAULT_FALSE));
    }

    private String parseValue(String key, String defaultVal) {
        // Keeps only the part of the looked-up value before the first "}", so a value that runs up
        // to a closing brace is cut there.
        return StringUtils.getParseValue(getInfo(), key, defaultVal).split("\\}")[0];
    }

    /**
     * Each brace group is added whole and then split on ";", e.g. "{a=1;b=2}" adds "a=1;b=2",
     * "a=1" and "b=2".
     */
    public List<String> ToDiagStrings() {
        List<String> diagStrings = new ArrayList<String>();

        diagStrings.add(getDiagSeparator());
        diagStrings.add("INFO");
        diagStrings.add(getDiagSeparator());

        if(getInfoBufferLength() > 0) {

            Pattern pattern;

            // The lazy match stops at the first "}", so each group holds one brace section without
            // the braces.
            pattern = Pattern.compile("(\\{(.*?)\\})");
            Matcher match = pattern.matcher(getInfo());
            while (match.find()) {
                diagStrings.add(match.group(2));
                Collections.addAll(diagStrings, match.group(2).split(";"));
            }
        }
        return diagStrings;
    }
}
