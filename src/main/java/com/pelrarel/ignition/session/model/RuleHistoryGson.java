/*
 * Adds a RuleHistoryJsonAdapter to a caller's GsonBuilder under the IRuleHistory type.
 */
package com.pelrarel.ignition.session.model;

import com.google.gson.GsonBuilder;

public class RuleHistoryGson implements IRuleHistoryGson
{
    @Override
    public void addAdapters(GsonBuilder gsonBuilder)
    {
        gsonBuilder.registerTypeAdapter(IRuleHistory.class, new RuleHistoryJsonAdapter());
    }
}
