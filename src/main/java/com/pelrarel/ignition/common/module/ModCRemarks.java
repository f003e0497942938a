/*
 * Keeps a set of custom remarks that always starts with two built-in entries, ids 10001 and 10000,
 * each labelled from a localized string. initialize rebuilds those defaults before adding remarks
 * from a configuration string, toInitString writes them back out under a module prefix, and
 * getDiagStrings lists them for diagnostics.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class ModCRemarks implements IModuleConfig
{
	private static final String LOG_TAG = "ModCRemarks";
	private boolean m_active = true;

	private CustomRemarks m_remarks;

	public ModCRemarks()
	{ 
		// Seeding the defaults here means m_remarks is never null once construction finishes.
		setDefaults();
	}

	@Override
	public void setDefaults()
	{
		m_remarks = new CustomRemarks();
		CustomRemark rem = new CustomRemark(10001, String.format("lbl/%s,use/2",IgnitionApp.getContext().getString(R.string.hos_free_input)));
		m_remarks.add(rem);
		rem = new CustomRemark(10000, String.format("lbl/%s,use/2",IgnitionApp.getContext().getString(R.string.hos_current_location)));
		m_remarks.add(rem);
	}

	public void initialize(String initStr)
	{
		// Resetting first means each call starts from the two defaults rather than adding to
		// earlier calls; a null or empty string leaves only the defaults.
		setDefaults();
		if (!StringUtils.isEmpty(initStr))
		{
			m_remarks.add(initStr);

		}
	}

	public String toInitString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("module=CREM");
		builder.append(";");
		builder.append(m_remarks.toString());

		return builder.toString();
	}

	public List<String> getDiagStrings()
	{
		List<String> result = new ArrayList<String>();
		// If anything fails, the exception is logged and the lines built so far are still
		// returned.
		try
		{
			result.add("Active: " + StringUtils.bToYesNo(isActive()));
			result.add("Count: " + m_remarks.getCount());
			result.add("IDs: " + m_remarks.getIDs().size());

			for (int id: m_remarks.getIDs())
			{
				result.add(id + "-" + m_remarks.get(id).toString());
			}
		}
		catch (Exception e)
		{
			SysLog.warn(268439569, LOG_TAG, "ModCRemarks.getDiagStrings", e);
		}
		return result;
	}

	public boolean isActive()
	{
		return m_active;
	}

	public void setActive(boolean active)
	{
		m_active = active;
	}
	
	public CustomRemarks getRemarks() 
	{
		return m_remarks;
	}

}
