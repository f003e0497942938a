/*
 * Stores received bytes per integer key as lists of copied blocks, and lets readers take either an
 * exact byte count or everything available. WriteBytes appends a copy under mLockByteArray, then
 * signals the key's event after leaving the lock. ReadBytes and AvailableBytes inspect the same
 * Buffer list under that lock. A reader that finds too little data waits on the event outside the
 * lock and retries until its timeout runs out. A key's Buffer is removed once all its blocks are
 * consumed or Flush is called.
 */
package com.dorderix.ProtoCodec;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class ReceiveBuffer {
	
	/**
	 * Limit per key in bytes, 131072; a write is refused when it would make the stored total reach
	 * or pass it.
	 */
	private int mMaxSize				  = 128*1024;
	private final Object mLockByteArray   = new Object();
	private List<Buffer> mBuffers         = new ArrayList<Buffer>();
	private EventBuffer mEventBuffer      = new EventBuffer();
	private EventWaitHandle mEvent        = new ManualResetEvent("ProtoCodecReadBytes");
	
	public ManualResetEvent GetManualResetEvent(int appId, byte channelId) {
		// The low 16 bits carry the app id and the channel sits above them, e.g. app 5 on channel
		// 2 gives 5 | 131072 = 131077, which matches the split used in the log lines.
		final int key = appId | channelId << 16;		
		return mEventBuffer.GetEvent(key);
	}
	
	
	/**
	 * Linear scan of mBuffers by combined key that returns null when no entry exists; callers hold
	 * mLockByteArray.
	 */
	private Buffer Find(final int key) {
		
		for (int i = 0; i < mBuffers.size(); i++) {
			if (mBuffers.get(i).AppId == key) {
				return mBuffers.get(i);
			}
		}
		
		LogV("No buffer for app id " + (0xFFFF & key) + "  Channel:" + (key >>>16));
		return null;
	}
	
	public void Flush(int appId) {
		synchronized(mLockByteArray)  {
			final Buffer buffer = Find(appId);
			
			if (buffer != null) {
				mBuffers.remove(buffer);
			}
		}
	}

	
	public int WriteBytes(byte[] data, final int appId, final byte channelId, int destination) {
		int result = 0;
		ManualResetEvent event;
		synchronized(mLockByteArray)  {
			LogV("WriteBytes...");
			Buffer buffer = Find(appId);
			event = mEventBuffer.GetEvent(appId);			
			
			// The Buffer is added before the size check, so a refused write still leaves an entry
			// for the key.
			if (buffer == null) {
				buffer = new Buffer(appId);
				mBuffers.add(buffer);
				LogV("New data received from " + (appId & 0xFFFF) + "  Channel:" + (appId >>>16) +  " to " + destination);
			}
			
			// Null data, or a write that would reach mMaxSize, stores nothing and returns 0; e.g.
			// Size 131000 plus 72 bytes gives 131072 and is refused.
			if (data == null || data.length + buffer.Size >= mMaxSize) {
				LogV("Buffer cannot hold additional data from source " + appId + ". Max size is " + mMaxSize);					
			} else {
				// Queues a private copy, so later changes to the caller's array don't alter stored
				// data.
				byte[] tmp = new byte[data.length];		
				System.arraycopy(data, 0, tmp, 0, data.length);
				buffer.Data.add(tmp);
				result += data.length;
				buffer.Size += data.length;
			}
			
			LogV("Buffer size for " + (appId & 0xFFFF) + "  Channel:" + (appId >>>16) +  " is " + buffer.Size);
		}
		
		LogV("Signalling waiter...");			
		event.Set();
		return result;
	}
				
	/**
	 * Unread byte count: the sum of block lengths minus ReadPointer, or 0 when the key has no
	 * Buffer.
	 */
	int AvailableBytes(int appId, byte channelId) {
		int result = 0;
		appId |= (channelId << 16);
		synchronized(mLockByteArray)  {
			LogV("AvailableBytes...");
			Buffer buffer = Find(appId);
			if (buffer != null) {
				List<byte[]>buf = buffer.Data;
				int bufferSize = 0;
				
				for (int i = 0; i < buf.size(); i++) {
					bufferSize += buf.get(i).length;
				}
				
				result = bufferSize - buffer.ReadPointer;
			}
		}
		
		return result;
	}
	
	
	byte[] ReadAllAvailableBytes(int appId, int timeout, byte channelId) {
		return ReadBytes(appId, -1, timeout, channelId);
	}
	
	/**
	 * Returns exactly length bytes, or null when they don't arrive in time; a timeout of zero or
	 * less makes one attempt without waiting.
	 */
	byte[] ReadBytes(int appId, int length, int timeout, byte channelId) {
		LogV("ReadBytes...");
		byte[] result = null;
		boolean wait = true;
		long startTime = SystemClock.uptimeMillis();
		long timeRemaining = timeout;
		final int key = (channelId << 16) | appId;
		
		boolean keepReading = true;
				
		while (keepReading) {
			keepReading = false;
			ManualResetEvent event = null;
			synchronized(mLockByteArray)  {
				
				final Buffer buffer = Find(key);
				
				event = mEventBuffer.GetEvent(key);
				
				if (buffer != null) {
					List<byte[]> buf = buffer.Data;
					
					int bufferSize = 0;
					
					for (int i = 0; i < buf.size(); i++) {
						bufferSize += buf.get(i).length;
					}
					
					
					int bytesAvailable = bufferSize - buffer.ReadPointer;
				
					if (length == -1 && bytesAvailable > 0){
						length = bytesAvailable;
					}
					
					int readPointer = buffer.ReadPointer;
					
					// Copies only when the full amount is present, otherwise nothing is taken and
					// the caller waits; a length of 0 with an existing Buffer returns an empty
					// array.
					if (length >= 0 && bytesAvailable >= length) {					
						wait = false;
						result = new byte[length];
						int totalBytesRead = 0;
						int totalPreviousBufferSize = 0;
						
						// Example: with blocks of 4 and 6 bytes, ReadPointer 2 and length 5, 2
						// bytes come from offset 2 of the first block and 3 from the start of the
						// second, leaving readPointer at 7.
						for (int i = 0; i<buf.size(); i++) {
							final int bufferBbbb = buf.get(i).length;
							final byte[] bufferB = buf.get(i);
		                    //Check if the data we need is this block
							if (readPointer >= totalPreviousBufferSize && readPointer < (totalPreviousBufferSize + bufferBbbb)) {
		                        //Determine how many bytes we can read from this block
								final int currentReadPointer = readPointer - totalPreviousBufferSize;
								final int bytesToRead = Math.min(length - totalBytesRead, bufferBbbb - currentReadPointer);
								System.arraycopy(bufferB, currentReadPointer, result, totalBytesRead, bytesToRead);
								readPointer += bytesToRead;
								totalBytesRead += bytesToRead;
							}
							
							totalPreviousBufferSize += bufferBbbb;
							
							if (totalBytesRead < length) {
								//Not enough data yet, go on with the next block
								continue;
							}
							
							if (totalBytesRead > length) {
								LogV("CHECK YOUR MATH");
							}
							
							break;
						}
						
						//Clear the buffer we have read from.
						while (buf.size() != 0 && readPointer >= buf.get(0).length) {
							final int sz = buf.get(0).length;
							readPointer -= sz;
							buffer.Size -= sz;
							buf.remove(0);
						}
						
						if (buf.size() == 0) {
							LogV("No more data for app " + (0xFFFF & key) + "  Channel:" + (key >>>16));
							mBuffers.remove(buffer);
						} else {
							buffer.ReadPointer = readPointer;
						}
					}
				} else {
					LogV("No data to read from APP  " + key);
				}
			}				
			
			if (wait && timeRemaining > 0) {
				final boolean signalled = !WaitEvent(timeRemaining, event);
				long currentTime = SystemClock.uptimeMillis();
				// Subtracts the time spent in this wait, e.g. a 1000 ms timeout and a 300 ms wait
				// leave 700.
				timeRemaining = timeRemaining - (currentTime - startTime);
				startTime = currentTime;
				// A signalled event rereads the buffer, a timed out wait goes on while time remains
				keepReading = signalled || timeRemaining > 0;
			}
		}
		return result;
	}
	
	
	/**
	 * Casts the remaining time to int for WaitOne and calls Reset after each wait; false comes
	 * back when either call throws.
	 */
	private boolean WaitEvent(long timeRemaining, ManualResetEvent event) {
		final int delay = (int) timeRemaining;
		boolean res = false;
		try {
			res = event.WaitOne(delay);
			event.Reset();
		} catch (Exception e) {
			LogV("WaitOne was interrupted");
		}
		
		return res;
	}

	private void LogV(String text) {
		Log.v("ReceiveBuffer", text);
	}
	
	/**
	 * Per-key state: Size is the byte total of the Data blocks, and ReadPointer is the read offset
	 * into the first block.
	 */
	private class Buffer {
		public int Size;
		public int AppId;
		public int ReadPointer;
		public List<byte[]>Data;
		
		public Buffer(final int appId) {
			Size = 0;
			ReadPointer = 0;
			AppId = appId;
			Data = new ArrayList<byte[]>();
		}
	}
	
	/**
	 * Creates one event per key on first request and keeps it for this object's lifetime, so
	 * writers and readers of a key share it.
	 */
	private class EventBuffer {
		
		public SparseArray<ManualResetEvent> mEventBuffer;
				
		public EventBuffer() {
			mEventBuffer = new SparseArray<ManualResetEvent>();
		}
		
		private void Add(final int key) {
			mEventBuffer.append(key, new ManualResetEvent(Integer.toString(key)));
		}
		
		public ManualResetEvent GetEvent(final int key) {
			if (mEventBuffer.get(key) == null) {
				Add(key);
			}
			
			return mEventBuffer.get(key);
		}
	}
}
