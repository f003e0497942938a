/*
 * Keeps a set of CustomRemark objects keyed by ID. Remarks are added one at a time or from
 * ';'-separated text. IDs can be listed, filtered by a usage bit mask. toString writes the set
 * back in the same ';'-separated form that add(String) reads.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Class responsible for parsing and storing custom remarks
 *
 */
public class CustomRemarks {

	private static final String LOG_TAG = CustomRemarks.class.getSimpleName();

	/**
	 * Keyed by remark ID. Hashtable synchronizes each call, but sequences such as exists-then-put
	 * are not atomic.
	 */
	Hashtable<Integer, CustomRemark> m_remarks = new Hashtable<Integer, CustomRemark>(20);

	public CustomRemarks() {}
	
	public int getCount() {
		return m_remarks.size();
	}
	
	/**
	 * Null remarks and those with BAD_ID are ignored. For a duplicate ID the first remark added is
	 * kept and later ones are dropped.
	 */
	public void add(CustomRemark cr) {
		if ((cr != null) && (cr.getID() != CustomRemark.BAD_ID)) {
			if (!exists(cr.getID()))
				m_remarks.put(new Integer(cr.getID()), cr);
		}
	}
	
	/**
	 * Each ';' token is parsed on its own. Tokens that do not give a valid ID are dropped by
	 * add(CustomRemark), so a bad token does not stop the others.
	 */
	public void add(String strRecords) {
		String[] strArray = StringUtils.split(strRecords,';');

		for (int ii = 0; ii < strArray.length; ii++) {
			String strRecord = strArray[ii];

			try {
				add(new CustomRemark(strRecord));
			} catch(Exception ex) {
				SysLog.error(268439569, LOG_TAG, "CREM.add text token:" + strRecord, ex);
			}
		}
	}	
	
	public CustomRemark get(int id) {
		if (exists(id)) return m_remarks.get(new Integer(id));
		else				  return null;
	}

	public String getLabel(int id) {
		CustomRemark cr = get(id);
		return (cr != null ? cr.getLabel() : "");
	}
	
	public boolean exists(int id) {
		return m_remarks.containsKey(new Integer(id));
	}

    /**
     * A remark is included if the request is USE_EVERYWHERE, if the remark's use is
     * USE_EVERYWHERE, or if the masks share a bit. For example, for request 4 a remark with use 6
     * is included and one with use 2 is not. A remark with use 0 appears only for USE_EVERYWHERE
     * requests.
     */
    public List<Integer> getIDs(int use)
    {
        List<Integer> lst = new ArrayList<Integer>();
        CustomRemark cr;
        int id;

        for(Enumeration<CustomRemark> e = m_remarks.elements();e.hasMoreElements();) {
            cr = e.nextElement();

            if(     (use == CustomRemark.USE_EVERYWHERE) ||
                    (cr.getUse() ==  CustomRemark.USE_EVERYWHERE) ||
                    ((cr.getUse() & use) > 0) ){

                // Hashtable enumeration order is unspecified. Inserting at index 0 reverses that
                // order for ordinary IDs.
                id = cr.getID();

                // remarks 10000 and 10001 go to the end of the list, all others to the front
                if((id == 10000) || (id == 10001))
                    lst.add(new Integer(id));
                else lst.add(0,new Integer(id));
            }

        }

        return lst;
    }

	public List<Integer> getIDs() {
        return getIDs(CustomRemark.USE_EVERYWHERE);
	}

	@Override
	public String toString() {
		// The output starts with ";" and ends each remark with ";", for example
		// ";1=lbl/A,use/1,sort/0;". The empty tokens this produces are dropped when add(String)
		// reads it back.
		StringBuilder sb = new StringBuilder(";");

		for (Enumeration<CustomRemark> e = m_remarks.elements(); e.hasMoreElements();) {
			sb.append(e.nextElement().toString());
			sb.append(";");
		}

		return sb.toString();
	}
}
