/*
 * Registers EditorJsonAdapter on a GsonBuilder for the declared type IUser, which Gson matches
 * exactly, not for its subtypes.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.GsonBuilder;
import com.dorderix.driverlog.contract.gson.IEditorGson;
import com.dorderix.xrselddatafile.contract.IUser;

public class EditorGson implements IEditorGson
{
    @Override
    public void addAdapters(GsonBuilder gsonBuilder)
    {
        gsonBuilder.registerTypeAdapter(IUser.class, new EditorJsonAdapter());
    }
}
