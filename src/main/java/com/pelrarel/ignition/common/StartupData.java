/*
 * Holds startup settings that persist as keyword=value text lines in the "app.startup" record
 * store. load clears the fields and then applies each stored line whose keyword prefix matches.
 * save writes the five keyword lines back. remove deletes the store. Setters normalise their
 * input: strings become non-null and trimmed, and the length unit is limited to three codes.
 */
package com.pelrarel.ignition.common;

import android.content.Context;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores input parameters for application startup.
 */
public class StartupData {
    
    /**
     * Record store name shared by load, save and remove.
     */
    public static final String STARTUP_FILE = "app.startup";
    /**
     * The only length-unit codes that setLengthUnit accepts.
     */
    public static final int LEN_UNIT_UNK = 0;
    public static final int LEN_UNIT_KM = 1;
    public static final int LEN_UNIT_MI = 2;

    public static final String DFT_LANGUAGE = "English";


    /**
     * Line prefixes that load matches with startsWith, tested in the order of its if-else chain.
     */
    private static final String KWD_RIM_PARAM = "rim_param";
    private static final String KWD_ADD_URLS  = "http_add";
    private static final String KWD_DEL_URLS  = "http_del";
    private static final String KWD_LANGUAGE  = "language";
    private static final String KWD_LEN_UNIT  = "len_unit";
    
    /** RIM URL parameter */
    private String m_rimUrlParameter;
    /** URLs to add */
    private String m_urlsToAdd;
    private String m_language;
    private int m_lengthUnit;

    public StartupData() {
	clear();
    }
    
    
    /**
     * Runs at construction and at the start of load. Settings missing from the stored file
     * therefore end up as "" or LEN_UNIT_UNK, not as values left from an earlier load.
     */
    public void clear() {
	m_rimUrlParameter = "";
	m_urlsToAdd       = "";
	m_lengthUnit      = LEN_UNIT_UNK;
    }


    public String getRimUrlParameter() {
	return m_rimUrlParameter;
    }


    public void setRimUrlParameter(String value) {
	// A null input becomes "" before trimming, so the field is never null after this call.
	m_rimUrlParameter = StringUtils.notNullStr(value).trim();
    }


    public String getUrlsToAdd() {
	return StringUtils.notNullStr(m_urlsToAdd);
    }


    public void setUrlsToAdd(String value) {
	m_urlsToAdd = StringUtils.notNullStr(value).trim();
    }


    public String getUrlsToRemove() {
    	return StringUtils.notNullStr("");
    }

    
    public void setUrlsToRemove(String value) {

    }

    
    /**
     * Lines that start with none of the keywords are ignored. If a keyword appears on several
     * lines, the last one wins because each match calls the setter again.
     */
    public void load(Context context) {
	clear();
	List<String> textLinesList = RecStoreUtils.getInstance(context).readTextStorage(STARTUP_FILE);
	String s;
	for (String line : textLinesList) {
	    if (line.startsWith(KWD_RIM_PARAM)) {
		s = StringUtils.getParseValue(line, KWD_RIM_PARAM, "");
		setRimUrlParameter(s);
	    }
	    else if (line.startsWith(KWD_ADD_URLS)) {
		s = StringUtils.getParseValue(line, KWD_ADD_URLS, "");
		setUrlsToAdd(s);
	    }
	    else if (line.startsWith(KWD_DEL_URLS)) {
		s = StringUtils.getParseValue(line, KWD_DEL_URLS, "");
		setUrlsToRemove(s);
	    }
	    else if (line.startsWith(KWD_LANGUAGE)) {
		s = StringUtils.getParseValue(line, KWD_LANGUAGE, "");
		setLanguage(s);
	    }
	    else if (line.startsWith(KWD_LEN_UNIT)) {
		// A missing or unparsable value defaults to 0. An out-of-range value such as "len_unit=5"
		// is rejected by setLengthUnit, leaving LEN_UNIT_UNK from clear().
		int iVal = StringUtils.getParseValue(line, KWD_LEN_UNIT, 0);
		setLengthUnit(iVal);
	    }
	}
    }
    

    /**
     * Lines are written in the same keyword=value form that load parses. Any exception is logged
     * and swallowed, so the caller gets no sign that the write failed.
     */
    public void save(Context context) {
	List<String> textLinesList = new ArrayList<String>();
	try {
	    textLinesList.add(KWD_RIM_PARAM + "=" + getRimUrlParameter());
	    textLinesList.add(KWD_ADD_URLS + "=" + getUrlsToAdd());
	    textLinesList.add(KWD_DEL_URLS + "=" + getUrlsToRemove());
	    textLinesList.add(KWD_LANGUAGE + "=" + getLanguage());
	    textLinesList.add(KWD_LEN_UNIT + "=" + getLengthUnit());
	    RecStoreUtils.getInstance(context).writeTextStorage(STARTUP_FILE, textLinesList);
	}
	catch (Exception e) {
	    SysLog.error(268439569, "StartupData", "save", e);
	}
    }
    
    /**
     * Static because it works only on the store name and needs no instance state.
     */
    public static void remove(Context context) {
    	RecStoreUtils.getInstance(context).deleteRecordStore(STARTUP_FILE);
    }

	public String getLanguage() {
		return m_language;
	}

	public void setLanguage(String m_language) {
		this.m_language = StringUtils.notNullStr(m_language).trim();
	}

	public int getLengthUnit() {
		return m_lengthUnit;
	}

	public void setLengthUnit(int lengthUnit) {
		// Values other than the three codes are silently ignored, and the previous unit is kept.
		if ((lengthUnit == LEN_UNIT_UNK) || (lengthUnit == LEN_UNIT_KM) || (lengthUnit == LEN_UNIT_MI)) {
			m_lengthUnit = lengthUnit;
		}
	}

    
}
