/*
 * Holds one remark: a numeric ID, a label, a bit mask saying where the remark may be used, and a
 * sort value. It is parsed from and written back to text of the form "id=lbl/label,use/N,sort/N",
 * so toString output parses back into the same values.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.Params;
import com.pelrarel.ignition.lib.syslog.SysLog;

/**
 * This class describes a single manually assigned reason
 *
 */
public class CustomRemark {
	private static final String LOG_TAG = CustomRemark.class.getSimpleName();
	
	/**
	 * Usage flags are bits that can be combined with OR, for example 6 means driver remark and
	 * SMS. USE_EVERYWHERE is the single bit 1, and CustomRemarks treats it as matching every
	 * usage.
	 */
	public static final int USE_NOWHERE     =  0;
	public static final int USE_EVERYWHERE  =  1;
	public static final int USE_DRIVER_REM  =  2;
	public static final int USE_SMS         =  4;
	public static final int USE_SMS_REPLY   =  8;

	/**
	 * Marks a record that did not parse. Any ID below zero ends up as this value.
	 */
	public static final int BAD_ID          = -1;
	private int         m_id;
	private String      m_label;
    //EVERYWHERE = default
	private int         m_use;
	private int         m_sort;

	private static final char   m_separator = ',';
	private static final String m_assigner  = "/";

	public CustomRemark() {
		clear();
	}
	
	public CustomRemark(String strRecord) {
		fromString(strRecord);
	}
	
	/**
	 * Builds "id=strLabel" and runs it through the same parser as the string constructor.
	 */
	public CustomRemark(int id, String strLabel) {
		fromString(id+"="+strLabel);
	}

	private void clear() {
		m_id    = BAD_ID;
		m_label = "";
		m_use   = USE_EVERYWHERE;
        m_sort  = 0;
	}
	
	@Override
	public String toString() {
		// initial capacity of the StringBuilder
		StringBuilder sb = new StringBuilder(30);
			
		sb.append(m_id);						
		// For example, id 5, label "Late", use 2 and sort 0 give "5=lbl/Late,use/2,sort/0".
		sb.append("=lbl");				sb.append(m_assigner);		sb.append(m_label); 
		sb.append(m_separator);			sb.append("use");			sb.append(m_assigner);		sb.append(m_use);
		sb.append(m_separator);			sb.append("sort");			sb.append(m_assigner);		sb.append(m_sort);
		return sb.toString();
	}

	/**
	 * Starts from cleared values. Note that a parsed record without "use" gets 0 (USE_NOWHERE),
	 * not the USE_EVERYWHERE that clear sets. Sort also falls back to 0. Exceptions are logged and
	 * leave whatever fields were already set.
	 */
	private void fromString(String strRecord) {
		clear();
		try {
			String[] strFields = StringUtils.split(strRecord, '=');
			if ((strFields != null) && (strFields.length >= 2)) {
				m_id = StringUtils.toInt(strFields[0], BAD_ID);

				if (m_id > BAD_ID) {
					Params params = new Params(m_separator, m_assigner, strFields[1]);

					m_label = params.getValue("lbl");
					m_use   = StringUtils.toInt(params.getValue("use"),  USE_NOWHERE);
					m_sort  = StringUtils.toInt(params.getValue("sort"), USE_NOWHERE);
				}
				else m_id = BAD_ID;
			}
		} catch (Exception ex) {
            SysLog.error(268439569, LOG_TAG, "CustomRemark.fromString String: " + strRecord, ex);
		}
	}
	
	public String   getLabel() { return m_label; }
	public int      getID   () { return m_id;    }
	public int      getUse  () { return m_use;   }
	public int      getSort () { return m_sort;  }
}
