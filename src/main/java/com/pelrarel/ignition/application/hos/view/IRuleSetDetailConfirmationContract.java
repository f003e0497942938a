package com.pelrarel.ignition.application.hos.view;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.view.IBaseContract;

public interface IRuleSetDetailConfirmationContract {

	interface View extends IBaseContract.View {

		/**
		 * Fills the USA clock table for the given rule and results; the flag controls whether
		 * times are shown as negative values once past their limit.
		 */
		void updateUSAClockTableValues(IHosRule updateCurrentRule, HOSRulesResults rulesResults, boolean showNegativeValues);
		/**
		 * The Canada table also needs to know whether the rule is a south rule.
		 */
		void updateCanadaClockTableValues(IHosRule updateCurrentRule, HOSRulesResults rulesResults, boolean showNegativeValues, boolean southRuleCalculation);
		void goToDashboard();
		void showDisconnectedEldPrompt();
	}
}
