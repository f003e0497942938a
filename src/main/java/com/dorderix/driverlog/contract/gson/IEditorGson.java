package com.dorderix.driverlog.contract.gson;

import com.google.gson.GsonBuilder;

/**
* Interface for adding gson adapters to a GsonBuilder.
*/
public interface IEditorGson {
    /**
     * Adds gson adapter to parse a IDriverLogEditorEntry entry or entries.
     *
     * @param builder The gson builder.
     */
    void addAdapters(GsonBuilder builder);
}
