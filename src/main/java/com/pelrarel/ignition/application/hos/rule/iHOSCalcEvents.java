/*
 * Callbacks that HOSCalc fires on each registered listener after a calculation, passing itself
 * with reset times or a Canadian deferral time and its type.
 */
package com.pelrarel.ignition.application.hos.rule;

import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;

public interface iHOSCalcEvents
{
	void onNewBigResetEvent(HOSCalc cHosCalc, DTDateTime when);
	void onBigResetsEvent(HOSCalc cHosCalc, ArrayList<DTDateTime> big);
	void onShiftResetEvent(HOSCalc cHosCalc, DTDateTime when);
	void onCanadianDeferralViolation(HOSCalc cHosCalc, DTDateTime when, int type);
}
