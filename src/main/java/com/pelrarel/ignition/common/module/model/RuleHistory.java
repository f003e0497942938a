/*
 * Pairs an operating zone with a rule id for IRuleHistory, both set once in the constructor. Gson
 * maps them to the capitalized "Zone" and "RuleId" JSON keys.
 */
package com.pelrarel.ignition.common.module.model;

import com.google.gson.annotations.SerializedName;
import com.pelrarel.ignition.session.model.IRuleHistory;

public class RuleHistory implements IRuleHistory {

    @SerializedName("Zone") private final String mOperatingZone;
    @SerializedName("RuleId") private final String mRuleId;

    public RuleHistory(String zone, String ruleId) {
        this.mOperatingZone = zone;
        this.mRuleId = ruleId;
    }

    @Override
    public String getOperatingZone() {
        return mOperatingZone;
    }

    @Override
    public String getRuleId() {
        return mRuleId;
    }
}
