/*
 * Base for a downloader that fetches a remote address into a local path and reports each status
 * change, with a percentage, to one listener. Subclasses supply the transfer, cancellation and
 * accessors. The shared fields hold the byte position reached, the last failure and an MD5 string.
 * getCurrentPos reads that position at any time.
 */
package com.pelrarel.ignition.application.ota.util;

public abstract class DownLoader
{
    public enum DownLoadStatus
    {
        NOT_START,
        CONNECTING,
        DOWNLOADING,
        TIMEOUT,
        READ_ERROR,
        RECEIVE_ERROR,
        LOCAL_FILE_ERROR,
        SUCCESS_END,
        EXCEPTION_END
    }

    public interface IDownLoadStatusListener
    {
        void onProgress(DownLoader downLoader, DownLoadStatus status, int process);
    }

    protected String mAddress;
    protected String mLocalPath;
    protected long mCurrentPos;
    protected IDownLoadStatusListener mL;
    protected Exception mLastException = null;
    protected String mFinalFileMd5;

    public DownLoader(String address, String localPath, IDownLoadStatusListener l)
	{
        mAddress = address;
        mLocalPath = localPath;
        mL = l;
	}
	
	public long getCurrentPos()
	{
		return mCurrentPos;
	}
	
	public abstract boolean download();
	
	public abstract void cancel();

	public abstract Exception getLastException();
	
	public abstract String getDownloadURL();

	public abstract String getLocalPath();

	public abstract String getFinalFileMd5();
}
