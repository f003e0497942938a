/*
 * Builds the request that sends a list of form-message picture handles, with the body written and
 * read by reflection over the annotated field instead of by hand. bodyToBytes resolves an
 * ITransactionStream from the container and appends this object, and readBodyContent fills the
 * same field back from a stream, so the annotation ties writing and reading together. bodyToString
 * only gives a log summary of message ids and file names.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.http.collector.IFormMessagePictureHandle;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

/**
 * Provides the functionality to construct an HTTP request that syncs the pictures of form messages.
 */
public class SyncFormMessagesPicturesRequest extends HttpRequest
{
	/**
	 * Index 0 is the only annotated field, so this list is the whole body, and its elements are
	 * declared with IFormMessagePictureHandle as the actual type.
	 */
	@IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Interface, actualType = IFormMessagePictureHandle.class)
	private List<IFormMessagePictureHandle> mFormMessagePicturesList;

	public static final int RECORD_TYPE = 0x89;
	public static final int API_VERSION = 0x02;

	public SyncFormMessagesPicturesRequest(long driverId, String domain, String username, String password, String serialNumber, long sid, int recordType, List<IFormMessagePictureHandle> formMessageList)
	{
		// The record type comes from the caller, but the API version is always this class's
		// API_VERSION.
		super(driverId, domain, username, password, serialNumber, sid, recordType, API_VERSION);
		mFormMessagePicturesList = formMessageList;
	}

	/**
	 * Same as the other constructor but uses the superclass overload without a driver id.
	 */
	public SyncFormMessagesPicturesRequest(String domain, String username, String password, String serialNumber, long sid, int recordType, List<IFormMessagePictureHandle> formMessageList)
	{
		super(domain, username, password, serialNumber, sid, recordType, API_VERSION);
		mFormMessagePicturesList = formMessageList;
	}

	@Override
	protected byte[] bodyToBytes()
	{
		ITransactionStream dataStream = Container.getInstance().resolve(ITransactionStream.class, true);
		dataStream.appendClass(this);
		return dataStream.toByteArray();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream)
	{
		stream.readClass(this);
	}

	@Override
	protected String bodyToString()
	{
		StringBuilder s = new StringBuilder();
		// A null list logs as an empty string, while an empty list logs as
		// "mFormMessagePicturesList=0" followed by a newline.
		if (mFormMessagePicturesList != null)
		{
			s.append("mFormMessagePicturesList=");
			s.append(mFormMessagePicturesList.size());
			s.append("\n");
			for (int i = 0; i < mFormMessagePicturesList.size(); i++)
			{
				IFormMessagePictureHandle forMessageHandle = mFormMessagePicturesList.get(i);
				String messageMID = forMessageHandle.getMessageId();
				String fileName = forMessageHandle.getFileName();
				// The separator goes before every entry but the first, so two pictures give
				// "mMid=a,mFileName=x;mMid=b,mFileName=y".
				if (i != 0)
				{
					s.append(";");
				}
				s.append("mMid=");
				s.append(messageMID);
				s.append(",mFileName=");
				s.append(fileName);
			}
		}
		return s.toString();
	}
}
