/*
 * Builds the request that sends a list of form template handles, with the body written and read by
 * reflection over its single annotated field through an ITransactionStream resolved from the
 * container. Both the record type and the API version are taken from the caller. The list can be
 * replaced through the setter before the body is built. bodyToString gives a one-line log summary
 * of each template's sid, number and version.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

public class SyncFormTemplatesRequest extends HttpRequest
{
	/**
	 * Index 0 is the only annotated field, so the list of IFormTemplateHandle elements is the
	 * whole body.
	 */
	@IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Interface, actualType = IFormTemplateHandle.class)
	private List<IFormTemplateHandle> mFormTemplateHandleList;

	public static final int RECORD_TYPE = 0x87;

	public static final int API_VERSION = 0x03;

	public SyncFormTemplatesRequest(long driverId, String domain, String username, String password, String serialNumber, long sid, int recordType, int apiVersion,
	                                List<IFormTemplateHandle> handleList)
	{
		// Record type and API version are passed through as given; the constructors do not apply
		// the RECORD_TYPE or API_VERSION constants themselves.
		super(driverId, domain, username, password, serialNumber, sid, recordType, apiVersion);
		mFormTemplateHandleList = handleList;
	}

	public SyncFormTemplatesRequest(String domain, String username, String password, String serialNumber, long sid, int recordType, int apiVersion,
	                                List<IFormTemplateHandle> handleList)
	{
		super(domain, username, password, serialNumber, sid, recordType, apiVersion);
		mFormTemplateHandleList = handleList;
	}

	public List<IFormTemplateHandle> getFormTemplateHandleList()
	{
		return mFormTemplateHandleList;
	}
	
	/**
	 * The list is kept by reference and is what a later bodyToBytes serializes.
	 */
	public void setFormTemplateHandleList(List<IFormTemplateHandle> formTemplateHandleList)
	{
		mFormTemplateHandleList = formTemplateHandleList;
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
		// A null list logs as an empty string, and an empty list as the bare label.
		if (mFormTemplateHandleList != null)
		{
			s.append("mFormTemplateHandleList=");
			for (int i = 0; i < mFormTemplateHandleList.size(); i++)
			{
				IFormTemplateHandle formTemplateHandle = mFormTemplateHandleList.get(i);
				String formTemplateSid = String.valueOf(formTemplateHandle.getSid());
				String formNumber = formTemplateHandle.getFormNumber();
				String formVersion = formTemplateHandle.getFormVersion();
				// Entries are comma-separated but the parts of one entry are not, so sid 7, number
				// "F1" and version "2" log as "mSid=7mFormNumber=F1mFormVersion=2".
				if (i != 0)
				{
					s.append(",");
				}
				s.append("mSid=");
				s.append(formTemplateSid);
				s.append("mFormNumber=");
				s.append(formNumber);
				s.append("mFormVersion=");
				s.append(formVersion);

			}
		}
		return s.toString();
	}

}
