/*
 * Downloads a URL into mLocalPath and can resume from a byte offset with an HTTP Range request.
 * download first checks the SD card. init then reads the total length on one connection and opens
 * a second connection for the data. Bytes are copied in 1024-byte chunks, through a
 * RandomAccessFile before Android Q, or from Q onward through a descriptor obtained from
 * StorageAccess. Each state change goes to the listener. A failed run reports EXCEPTION_END and
 * deletes the local file.
 */
package com.pelrarel.ignition.application.ota.util;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.pelrarel.ignition.lib.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class PackageDownLoader extends DownLoader
{
	private URLConnection connection = null;
	/**
	 * Offset where writing starts. It is also the value sent in the Range header, so bytes already
	 * on disk are not fetched again.
	 */
	private final long mStartPos;
	private long mFileLength;	// 这个文件长度如果少于已下载的长度，则以下载长度为准
	private final Context mContext;
	
	public PackageDownLoader(String address, String localPath, IDownLoadStatusListener l, long startPos,Context context)
	{
		super(address, localPath, l);
		mStartPos = startPos;
		this.mCurrentPos = startPos;
		this.mContext = context;
	}
	
	/**
	 * Returns false after it has reported its own status to the listener. download then adds
	 * RECEIVE_ERROR, so a listener sees two statuses for one failure.
	 */
	private boolean init()
	{
		URL url;
		try
		{
			url = new URL(mAddress);
		}
		catch (MalformedURLException e)
		{
			mL.onProgress(this, DownLoadStatus.RECEIVE_ERROR,0);
			mLastException = e;
			return false;
		}
		mL.onProgress(this, DownLoadStatus.CONNECTING,0);
        // Probed on a separate connection that sends no Range header, so this is the full length
        // and not the remaining part. A value of -1 means the probe failed, and 0 means the length
        // is unknown.
        mFileLength = getFileLength(url);
		if (mFileLength < 0)
		{
			mL.onProgress(this, DownLoadStatus.READ_ERROR,0);
			return false;
		}
		
		try
		{
			connection = getConnection(url);
			// With an offset of 400, this sends "bytes=400-".
			if (mStartPos > 0)
			{
				connection.setRequestProperty("Range", "bytes=" + mStartPos + "-");
			}
			connection.connect();
		}
		catch (IOException e)
		{
			mL.onProgress(this, DownLoadStatus.READ_ERROR,0);
			mLastException = e;
			return false;
		}

		return true;
	}

	@Override
	public boolean download()
	{
		boolean downloadSucess = true;
		RandomAccessFile file = null;
		InputStream inputStream = null;

		FileOutputStream outputStream = null;
		ParcelFileDescriptor mFileDescriptor = null;
		
		// Returns before any listener call or file deletion.
		if(!FileUtils.isSDMounted()){
			return false;
		}
		if (!init())
		{
			mL.onProgress(this, DownLoadStatus.RECEIVE_ERROR,0);
			downloadSucess = false;
		}
		else
		{
			byte[] buf = new byte[1024];
			int size;

			if(!PermissionUtils.isAndroidQOrGreater()){
				try
				{
					inputStream = new BufferedInputStream(connection.getInputStream());
					file = new RandomAccessFile(mLocalPath, "rw");
					mCurrentPos = mStartPos;
					// Places the new bytes after the resumed prefix. For example, with a start of
					// 400 and a 1000-byte file, 600 more bytes bring mCurrentPos to 1000.
					file.seek(mStartPos);
					while (true)
					{
						size = inputStream.read(buf);
						if (size == -1)
						{
							if (mCurrentPos == mFileLength || mFileLength == 0)	// 下载完成
							{
								// Only reached when the length was unknown. The count of bytes
								// received then becomes the length.
								if(mFileLength != mCurrentPos)
								{
									mFileLength = mCurrentPos;
								}
								mL.onProgress(this, DownLoadStatus.SUCCESS_END, mFileLength == 0 ? 0 : (int)(mCurrentPos * 100 / mFileLength));
							}
							else
							{
								// The stream ended before the expected length, for example at 700
								// of 1000 bytes, which reports 70.
								mL.onProgress(this, DownLoadStatus.READ_ERROR, (int)(mCurrentPos * 100 / mFileLength));
								downloadSucess = false;
							}
							break;
						}
						file.write(buf, 0, size);
						mCurrentPos += size;
						mL.onProgress(this, DownLoadStatus.DOWNLOADING, mFileLength == 0 ? 0 : (int)(mCurrentPos * 100 / mFileLength));
					}
				}
				catch (FileNotFoundException e)
				{
					mL.onProgress(this, DownLoadStatus.RECEIVE_ERROR,0);
					downloadSucess = false;
					mLastException = e;
				}
				catch (IOException e)
				{
					// The 60-second read timeout set in getConnection arrives here as a
					// SocketTimeoutException and is reported as TIMEOUT rather than a generic
					// receive error.
					if (e instanceof SocketTimeoutException)
					{
						mL.onProgress(this, DownLoadStatus.TIMEOUT,0);
					}
					else
					{
						mL.onProgress(this, DownLoadStatus.RECEIVE_ERROR,0);
					}
					downloadSucess = false;
					mLastException = e;
				}
				finally
				{
					try
					{
						if (inputStream != null) inputStream.close();
						if (file != null) file.close();
						close();
					}
					catch (IOException e)
					{
					}
				}
			}else {
				try {
					mCurrentPos = mStartPos;
					StorageAccess storageAccess = new StorageAccess(mContext);

					if(storageAccess.hasStorageAccessPermission()){
						File file1 = new File(mLocalPath);
						mFileDescriptor = storageAccess.getWriteFileDescriptor(file1.getParent(),file1.getName(),false);
						// A FileOutputStream on a raw descriptor writes at the descriptor's
						// current offset, so seeking first appends after the resumed prefix.
						Os.lseek(mFileDescriptor.getFileDescriptor(), mStartPos, OsConstants.SEEK_SET);
						outputStream = new FileOutputStream(mFileDescriptor.getFileDescriptor());
					}
					else {
						// Without storage permission nothing can be written, so the download fails
						throw new FileNotFoundException("No storage access permission");
					}
					inputStream = new BufferedInputStream(connection.getInputStream());

					while (true) {
						size = inputStream.read(buf);
						if (size == -1) {
							break;
						} else {
							try {
								if(outputStream != null)
									outputStream.write(buf, 0, size);
							} catch (Exception e) {
								// Leaves the loop with mCurrentPos short of the bytes read. The
								// length check below decides the outcome.
								Logger.get().d("EXCEPTION ---", e.toString());
								break;
							}
							mCurrentPos += size;
							mL.onProgress(this, DownLoadStatus.DOWNLOADING,
									mFileLength == 0 ? 0 : (int) (mCurrentPos * 100 / mFileLength));
						}
					}
					// Same completion rule as the RandomAccessFile branch: the expected length
					// must be reached exactly unless it was unknown.
					if (mCurrentPos == mFileLength || mFileLength == 0)	// 下载完成
					{
						if(mFileLength != mCurrentPos)
						{
							mFileLength = mCurrentPos;
						}
						mL.onProgress(this, DownLoadStatus.SUCCESS_END, mFileLength == 0 ? 0 : (int)(mCurrentPos * 100 / mFileLength));
					}
					else
					{
						mL.onProgress(this, DownLoadStatus.READ_ERROR, (int)(mCurrentPos * 100 / mFileLength));
						downloadSucess = false;
					}
				} catch (FileNotFoundException e) {
					mL.onProgress(this, DownLoadStatus.RECEIVE_ERROR, 0);
					downloadSucess = false;
					mLastException = e;
				} catch (IOException e) {
					if (e instanceof SocketTimeoutException) {
						mL.onProgress(this, DownLoadStatus.TIMEOUT, 0);
					} else {
						mL.onProgress(this, DownLoadStatus.RECEIVE_ERROR, 0);
					}
					downloadSucess = false;
					mLastException = e;
				} catch (Exception e) {
					e.printStackTrace();
					mL.onProgress(this, DownLoadStatus.READ_ERROR, 0);
					downloadSucess = false;
					mLastException = e;
				} finally {
					try {
						if (inputStream != null) inputStream.close();
						if(mFileDescriptor != null) mFileDescriptor.close();
						if (outputStream != null) outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					close();
				}
			}
		}
		if (!downloadSucess)
		{	// 不成功，默认删除
			// The percentage shows how far the run got before failing, or 0 when the length was
			// unknown.
			mL.onProgress(this, DownLoadStatus.EXCEPTION_END, mFileLength == 0 ? 0 : (int)(mCurrentPos * 100 / mFileLength));
			try
			{
				// Deletes the whole file, including any prefix written by earlier runs, so a
				// failed resume must restart from offset 0.
				File f = new File(mLocalPath);
				if (f.exists()) f.delete();
			}
			catch (Exception e){}
		}

		return downloadSucess;
	}
	
	@Override
	public void cancel()
	{
		close();
	}

	private synchronized void close()
	{
	}

	private URLConnection getConnection(URL url) throws IOException
	{
		URLConnection connection = url.openConnection();

        // One minute, that is 60 000 ms, for connecting and the same again for each read.
        connection.setConnectTimeout(1 * 60 * 1000);
		connection.setReadTimeout(1 * 60 * 1000);	// 读取数据超时

		return connection;
	}
	
	/**
	 * Returns 0 when the server sends no Content-Length header, and -1 when the connection fails,
	 * with the exception kept in mLastException.
	 */
	private long getFileLength(URL url) 
	{
		int fileLength = 0;
		try
		{
			URLConnection connection = getConnection(url);
			connection.connect();
			if (connection.getHeaderField("Content-Length") == null)
			{
				return 0;
			}
			// getContentLength gives -1 if the header cannot be read as a number. init treats that
			// as a READ_ERROR.
			fileLength = connection.getContentLength();
		}
		catch (IOException e)
		{
			mLastException = e;
			return -1;
		}

		return fileLength;
	}

	@Override
	public Exception getLastException()
	{
		return mLastException;
	}

	@Override
	public String getDownloadURL()
	{
		return mAddress;
	}

	@Override
	public String getLocalPath()
	{
		return mLocalPath;
	}

	@Override
	public String getFinalFileMd5()
	{
		return mFinalFileMd5;
	}

	/**
	 * Stores the value that getFinalFileMd5 returns.
	 */
	public void setFinalFileMd5(String finalFileMd5)
	{
		this.mFinalFileMd5 = finalFileMd5;
	}
}
