/*
 * Holds one shared UdpDiagnosticRecordFile reference, null until set and after clear; it neither
 * loads the file nor adds any locking.
 */
package com.pelrarel.ignition.service.task;

public class UdpDiagnosticRecordHolder
{
	private UdpDiagnosticRecordFile mUdpDiagnosticRecordFile = null;

	public UdpDiagnosticRecordHolder()
	{
	}

	public UdpDiagnosticRecordFile get()
	{
		return mUdpDiagnosticRecordFile;
	}

	public void set(UdpDiagnosticRecordFile udpDiagnosticRecordFile)
	{
		mUdpDiagnosticRecordFile = udpDiagnosticRecordFile;
	}

	public void clear()
	{
		mUdpDiagnosticRecordFile = null;
	}
}
