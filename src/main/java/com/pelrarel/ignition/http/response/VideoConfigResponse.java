/*
 * Carries the reply to a video stream configuration request. On STATUS_OK, readBodyContent hands
 * this object to the stream's readClass. The annotation on mVideoConfig marks it as index 1 of
 * class type VideoConfig. No request body is sent, so bodyToBytes returns null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.video.common.VideoConfig;

/**
 * Response object for video stream configuration request.
 *
 */
public class VideoConfigResponse extends HttpResponse
{
    //==============================================================================================
    //Variables
    //==============================================================================================

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Class, actualType = VideoConfig.class, index = 1)
    private VideoConfig mVideoConfig;

    //==============================================================================================
    // Constructors
    //==============================================================================================

    /**
     * Constructor
     */
    public VideoConfigResponse()
    {

    }


    public VideoConfig getVideoConfig()
    {
        return mVideoConfig;
    }

    @Override
    protected byte[] bodyToBytes()
    {
        return null;
    }

    @Override
    protected String bodyToString()
    {
        // String concatenation prints null when no config was read, instead of throwing.
        return "" + mVideoConfig;
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
        // Other statuses leave mVideoConfig null.
        if(getResponseStatus() == STATUS_OK)
            stream.readClass(this);
    }
}
