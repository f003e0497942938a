package com.pelrarel.ignition.application.hos.util;

import com.dorderix.common.contract.application.hos.IHosRule;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("Duplicates")
public class RuleUtils {

    /**
     * Sort the list of rules, putting the current rule first.
     * Sort algorithm:
     * 1. short haul and oilfield rules are left out of the list
     * 2. rules of the same country as the current rule come before the others
     * 3. move the current value to the first position
     */
    public static List<IHosRule> sortHosRules(List<IHosRule> rules, IHosRule currentValue){
        // A null list gives an empty list, but a null currentValue throws as soon as there is any
        // rule.
        List<IHosRule> sortedRules = new ArrayList<>();
        if (rules == null)
            return sortedRules;

        for (IHosRule rule : rules) {
            // The current rule is matched by id and placed first before the short haul and
            // oilfield filter, so it stays in the list even if it is one of those.
            if (rule.getRuleId() == currentValue.getRuleId()){
                sortedRules.add(0, rule);
                continue;
            }

            if (rule.isShortHaulRule() || rule.isOilfieldRule()){
                continue;
            }

            boolean isAdded = false;
            // Inserts a same-country rule in front of the first entry from the other country; with
            // rules A-US, B-CA, C-US and current US, the order becomes current, A, C, B.
            for(int ndx=0;ndx<sortedRules.size() && !isAdded; ndx++){
                IHosRule itemToCompare = sortedRules.get(ndx);
                if (currentValue.isCanadianRule() != itemToCompare.isCanadianRule()){
                    if (rule.isCanadianRule() == currentValue.isCanadianRule()) {
                        sortedRules.add(ndx, rule);
                        isAdded = true;
                    }
                }
            }

            // A rule from the other country, or one with no other-country entry ahead of it, goes
            // at the end, so input order is kept within each group.
            if (!isAdded)
                sortedRules.add(rule);
        }

        return sortedRules;
    }
}
