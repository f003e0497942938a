package com.dorderix.hos.ui.logview.holder;

import com.dorderix.driverlog.contract.IDriverLogEntry;

/**
 * An interface for a Holder of RecyclerView that displays Log Detail Item.
 */

public interface ILogViewDetailInspectorHolder
{
	/**
	 * The symbol index selects the label for the time row, isFirstInSection shows the section
	 * header, and usesKilometers picks the units used for the location distance.
	 */
	void setLogDetail(int symbolIndex, IDriverLogEntry inspectorItem, boolean isFirstInSection, int sectionType, boolean usesKilometers);
}
