/*
 * Pairs a message identifier with a picture file name behind IFormMessagePictureHandle, at indexes
 * 0 and 1 for the stream's annotation-based serialization.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.http.collector.IFormMessagePictureHandle;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

public class FormMessagePictureHandle implements IFormMessagePictureHandle
{
	
	/**
	 * Exposed through getMessageId and setMessageId; both fields start null until set.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 0, type = IgnitionSerializeType.String)
	private String mMid;
	
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 1, type = IgnitionSerializeType.String)
	private String mFileName;
	
	@Override
	public String getMessageId()
	{
		return mMid;
	}
	
	@Override
	public void setMessageId(String messageId)
	{
		mMid = messageId;
	}
	
	@Override
	public String getFileName()
	{
		return mFileName;
	}
	
	@Override
	public void setFileName(String fileName)
	{
		mFileName = fileName;
	}
	
}
