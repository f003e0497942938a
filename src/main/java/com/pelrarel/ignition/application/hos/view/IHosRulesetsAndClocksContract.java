package com.pelrarel.ignition.application.hos.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The hours of service application's ruleset and clocks view
 */
public interface IHosRulesetsAndClocksContract {

	/** main HOS ruleset and clock view */
	public interface View extends IBaseContract.View {

	}
}
