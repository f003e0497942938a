package com.pelrarel.ignition.common.module;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

/**
 * Represents the result of a request to the server to retrieve the current modules for this vehicle.
 * 
 */
public class RetrieveModulesResult
{
    /**
     * The module names returned to the client requesting modules.
     * 
     */
    @IgnitionSerializeIndexAnnotation(type=IgnitionSerializeType.String, index=1, actualType=String.class)
    private String mModuleName;

    /**
     * An array of init strings for the modules that are returned to the client.
     * 
     */
    @IgnitionSerializeIndexAnnotation(type=IgnitionSerializeType.String, index=2, actualType=String.class)
    private String[] mModulesResult;
    
    /**
     * Module name given by the server in this result.
     */
    public String getModuleName()
    {
        return mModuleName;
    }
    
    public void setModuleName(String modName)
    {
        mModuleName = modName;
    }
    
    /**
     * Returns the stored array itself, so changes a caller makes to its elements are seen through
     * this object.
     */
    public String[] getModulesResult()
    {
        return mModulesResult;
    }
    
    /**
     * Keeps the array as passed; a null array is stored unchanged.
     */
    public void setModulesResult(String[] modResult)
    {
        mModulesResult = modResult;
    }
}
