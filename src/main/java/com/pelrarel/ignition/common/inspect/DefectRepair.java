package com.pelrarel.ignition.common.inspect;

import com.dorderix.messaging.contract.common.inspect.Defect;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.xrsmainlibs.R;

/**
 * Labels of a defect's severity, as shown with its repair state in inspection summaries.
 */
public class DefectRepair
{
	/**
	 * @param severity one of Defect.SEVERITY_*
	 * @return the label of a minor or major defect, empty for any other severity
	 */
	public static String getLabelBySeverity(byte severity)
	{
		switch (severity)
		{
			case Defect.SEVERITY_MAJOR:
				return IgnitionApp.getContext().getString(R.string.dvir_defect_severity_major);
			case Defect.SEVERITY_MINOR:
				return IgnitionApp.getContext().getString(R.string.dvir_defect_severity_minor);
			default:
				return "";
		}
	}
}
