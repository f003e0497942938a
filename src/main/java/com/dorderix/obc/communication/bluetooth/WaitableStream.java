/*
 * Decouples a blocking input stream from its callers. A daemon thread, started by the constructor,
 * copies incoming bytes into a circular buffer, and read() waits on the mReadEvent monitor until
 * data arrives, the stream ends, or the read timeout passes. Writes go straight to the output
 * stream. close() stops the reader and closes both streams. requestStop() only stops the reader.
 */
package com.dorderix.obc.communication.bluetooth;

import com.dorderix.container.Logger;
import com.dorderix.utility.CircularBuffer;
import com.dorderix.utility.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Emulates a blocking read and size method
 * 
 */
public class WaitableStream implements Runnable
{
	private final static String LOG_TAG = WaitableStream.class.getSimpleName();
    private final static int READ_BUFFER_SIZE = 2048;
    
    /**
     * Monitor that guards mReadBuffer and mStreamEnded. read() waits on it, and the reader thread
     * notifies it after each append and at end of stream.
     */
    private final Object mReadEvent = new Object();
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	/**
	 * Capacity is 1024 * 200 = 204,800 bytes.
	 */
	private CircularBuffer mReadBuffer = new CircularBuffer(1024 * 200);
    private int mReadTimeout = 5000;
    private int mWriteTimeout = 5000;
    private final ExecutorService mReaderExecutor;
    /**
     * Set by the reader thread itself, so it stays null until the executor runs the task. An early
     * close() or requestStop() then skips the interrupt, but the cleared mCanRun still ends the
     * loop at its first check.
     */
    private volatile Thread mReaderThread = null;
    private volatile boolean mCanRun = true;
    private volatile boolean mClosed = false;
    /**
     * Only the reader thread sets this to true, when the stream reports an end or an IOException.
     * It lets read() return -1 once the buffer is empty.
     */
    private volatile boolean mStreamEnded = false;
    private final String mChannelName;

    WaitableStream(InputStream inputStream, OutputStream outputStream, String channelName)
	{
		mInputStream = inputStream;
		mOutputStream = outputStream;
        mChannelName = StringUtils.notNullStr(channelName);
        // A daemon thread named after the channel, so it does not keep the JVM alive and can be
        // spotted in thread dumps.
        mReaderExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WaitableStream-" + mChannelName);
            t.setDaemon(true);
            return t;
        });
        // Reading starts at once, so bytes that arrive before the first read() are already
        // buffered.
        mReaderExecutor.execute(this);
	}
    
    public int getReadTimeout()
    {
        return mReadTimeout;
    }

    /**
     * Used directly as the Object.wait timeout: 0 waits until notified, and a negative value makes
     * wait throw IllegalArgumentException.
     */
    public void setReadTimeout(int readTimeout)
    {
        mReadTimeout = readTimeout;
    }

    public int getWriteTimeout()
    {
        return mWriteTimeout;
    }

    public void setWriteTimeout(int writeTimeout)
    {
        mWriteTimeout = writeTimeout;
    }

    public int read(byte[] data, int offset, int length) throws IOException
	{
        synchronized (mReadEvent)
        {
            // Waits at most once; after a timeout, a notify from close() or requestStop(), or an
            // interrupt, whatever the buffer holds is returned, which may be nothing; once the
            // stream has ended and the buffer is empty, -1 is returned.
            if (mReadBuffer.isEmpty() && !mStreamEnded) {
                // Block only if the buffer is empty, and wait up to readTimeout for data.
                try {
                    // A notify, interrupt or spurious wakeup ends the wait early, and the method
                    // does not loop back to wait again.
                    mReadEvent.wait(getReadTimeout());
                } catch (InterruptedException ignored) { }
            }
            if (mReadBuffer.isEmpty() && mStreamEnded) {
                return -1;
            }
            try
            {
                return mReadBuffer.read(data, offset, length);
            }
            catch (IOException e)
            {
                Logger.get().w(LOG_TAG, "read(): IOException: read buffer failed on " + mChannelName, e);
                throw e;
            }
        }
	}

	/**
	 * Discards pending data. It drains the bytes the underlying stream reports as available, then
	 * clears mReadBuffer. Holding mReadEvent keeps the reader thread from appending to the buffer
	 * until flush returns.
	 */
	void flush() throws IOException
	{
        synchronized (mReadEvent) {
            try {
                int numBytes = mInputStream.available();
                // available() is checked again after each read, because more bytes may have
                // arrived meanwhile.
                while (numBytes > 0) {
                    byte[] bytes = new byte[numBytes];
                    mInputStream.read(bytes);
                    numBytes = mInputStream.available();
                }
            } catch (IOException e) {
                Logger.get().e(LOG_TAG, "flush(): IOException: bluetooth stream bytes buffer flush on " + mChannelName, e);
                throw e; 
            }
            mReadBuffer.flush();
		}
	}
	
	public int size()
	{
        synchronized (mReadEvent)
        {
            return mReadBuffer.size();
        }
	}

	public void write(byte data) throws IOException
	{
		this.write(new byte[] {data}, 0, 1);
	}
	
	public void write(byte[] data, int offset, int length) throws IOException
	{
		// Not buffered or synchronized; the call blocks for as long as the output stream does.
		mOutputStream.write(data, offset, length);
	}

	@Override
	public void run()
	{
        mReaderThread = Thread.currentThread();
        Logger.get().z(LOG_TAG, "run(): begin on " + mChannelName);
		byte[] buffer = new byte[READ_BUFFER_SIZE];
		while (mCanRun)
	    {
			try
			{
				// Blocks here until the underlying stream yields data, ends or fails.
				int len = mInputStream.read(buffer, 0, READ_BUFFER_SIZE);
				if (len < 0)
				{
					// End of stream is turned into an IOException, so that it shares the shutdown
					// path below.
					throw new IOException("end of stream");
				}
				if (len > 0)
				{
					synchronized (mReadEvent)
					{
						try
						{
							mReadBuffer.write(buffer, 0, len);
						}
						catch (IOException e)
						{
							// When the buffer rejects a write, that chunk is lost, but waiting
							// readers are still notified.
							Logger.get().w(LOG_TAG, "run(): IOException: write buffer failed on " + mChannelName, e);
						}
						// wake up a reader that might be waiting for data
						mReadEvent.notify();
					}
                }
				else
				{
                    Logger.get().v(LOG_TAG, "run(): stream.read() <= 0 bytes on " + mChannelName);
                }
				// The short pause between reads throttles the loop. An interrupt during it lands
				// in the generic catch, and the loop then exits through mCanRun.
				Thread.sleep(10);
			}
			catch (IOException e)
			{
				Logger.get().w(LOG_TAG, "run(): stream ended or failed on " + mChannelName, e);
				synchronized (mReadEvent)
				{
					mStreamEnded = true;
					mReadEvent.notifyAll();
				}
				break;
			}
			catch (Exception e) { }
		}
        Logger.get().v(LOG_TAG, "run(): end on " + mChannelName);
	}

	public void close()
	{
        // Repeat calls return at once after the first close has finished.
        if (mClosed) {
            return;
        }
        Logger.get().v(LOG_TAG, "close(): closing the input and output streams on " + mChannelName);
        mCanRun = false;
        // Interrupt the reader thread so it can't stay blocked on read() indefinitely
        if (mReaderThread != null) {
            mReaderThread.interrupt();
        }
        // Wake up any blocked read() caller so it doesn't wait out its full timeout
        synchronized (mReadEvent) {
            mReadEvent.notify();
        }
        // shutdownNow also interrupts the executor's thread. Closing the streams afterwards
        // ignores any IOException.
        mReaderExecutor.shutdownNow();
        try {
            mInputStream.close();
        } catch (IOException ignored) { }
        try {
            mOutputStream.close();
        } catch (IOException ignored) { }
        mClosed = true;
	}

    /**
     * Signals the internal reader thread to stop without closing the underlying streams or
     * the executor.
     */
    public void requestStop()
    {
        // Unlike close(), this leaves the streams open and mStreamEnded false, so later read()
        // calls on an empty buffer wait out the full timeout rather than returning -1.
        mCanRun = false;
        if (mReaderThread != null) {
            mReaderThread.interrupt();
        }
        synchronized (mReadEvent) {
            mReadEvent.notify();
        }
    }

    public String dumpReadBufferToHexString()
	{
		return mReadBuffer.bufferToHexString();
	}
    
}
