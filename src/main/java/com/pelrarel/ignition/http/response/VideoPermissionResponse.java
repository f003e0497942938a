/*
 * Carries the reply to a video permission request for a user or company. On STATUS_OK,
 * readBodyContent hands this object to the stream's readClass. The annotation on mEnableVideo
 * marks it as index 1 of Boolean type. No request body is sent, so bodyToBytes returns null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

/**
 * Response object when retrieving permission for a user/company to view video.
 *
 */
public class VideoPermissionResponse extends HttpResponse
{
    //==============================================================================================
    //Variables
    //==============================================================================================

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Boolean, actualType = Boolean.class, index = 1)
    private boolean mEnableVideo;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    /**
     * Constructor
     */
    public VideoPermissionResponse()
    {
    }

    /**
     * False unless a STATUS_OK body set it, since a boolean field defaults to false.
     */
    public boolean isEnableVideo()
    {
        return mEnableVideo;
    }

    @Override
    protected byte[] bodyToBytes()
    {
        return null;
    }

    @Override
    protected String bodyToString()
    {
        // Gives "true" or "false", and "false" also when no body was read.
        return "" + mEnableVideo;
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
        if(getResponseStatus() == STATUS_OK)
            stream.readClass(this);
    }
}
