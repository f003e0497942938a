/*
 * Callback that receives the HOS rules results once a calculation completes.
 */
package com.pelrarel.ignition.application.hos.worker;

import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;

public interface IHosCalculationWorkerCallbacks {
    void onCalculationComplete(HOSRulesResults result);
}
