/*
 * Hook through which a rule history type registers its Gson adapters.
 */
package com.pelrarel.ignition.session.model;

import com.google.gson.GsonBuilder;

public interface IRuleHistoryGson
{
    void addAdapters(GsonBuilder gsonBuilder);
}
