/*
 * Produces a violation details string from an int violation type and the current HOS rule.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.common.contract.application.hos.IHosRule;

public interface IViolationDetails {

    String getViolationDetails(int violationType, IHosRule currentHosRules);
}
