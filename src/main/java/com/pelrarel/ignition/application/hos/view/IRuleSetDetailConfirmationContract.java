package com.pelrarel.ignition.application.hos.view;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.view.IBaseContract;

public interface IRuleSetDetailConfirmationContract {

	interface View extends IBaseContract.View {

		/**
		 * Fills the USA clock table for the given rule and results; the flag controls whether
		 * start time detail and RCH are shown.
		 */
		void updateUSAClockTableValues(IHosRule updateCurrentRule, HOSRulesResults rulesResults, boolean showDetailStartTimeAndRCH);
		/**
		 * The Canada table also needs to know whether it is drawn on the dashboard.
		 */
		void updateCanadaClockTableValues(IHosRule updateCurrentRule, HOSRulesResults rulesResults, boolean showDetailStartTimeAndRCH, boolean isTableOnDashboard);
		void goToDashboard();
		void showDisconnectedEldPrompt();
	}
}
