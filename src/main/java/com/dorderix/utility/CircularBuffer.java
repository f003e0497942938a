package com.dorderix.utility;

import java.io.IOException;

/**
 * Fixed-size byte ring. mHead is the next write index, mTail the next read index and mCount the
 * number of unread bytes, so head equals tail both when empty and when full and mCount tells them
 * apart.
 */
public class CircularBuffer
	{
	
	private byte[]	mBuffer;
	private int 	mHead;
	private int 	mTail;
	private int 	mCount;
	private int 	mBufferSize;
	
	
	public CircularBuffer(int pmBufferSize)
		{
		mBufferSize = pmBufferSize;
		mBuffer = new byte[mBufferSize];
		mHead = 0;
		mTail = 0;
		mCount = 0;
		}
	
	
	public void write(
		byte[] pmBuffer, 
		int pmOffset, 
		int pmLength) throws IOException
		{
		int pmLengthRemaining;
		
		// cannot write more data than our local buffer can hold.
		if (pmLength > mBuffer.length - mCount)
			{
				throw new IOException("Cannot write more data than circular buffer can contain");
			}
		
		// number of bytes we can copy starting from the head (without passing the end)
		pmLengthRemaining = mBuffer.length - mHead;
		
		// Will the data fit without wrapping?
		if (pmLength <= pmLengthRemaining)
			{
			GenUtils.byteArrayCopy(
				pmBuffer,
				pmOffset,
				mBuffer,
				mHead,
				pmLength);
			}
		else
			{
			// write as much data as we can up to the end of buffer
			GenUtils.byteArrayCopy(
				pmBuffer,
				pmOffset,
				mBuffer,
				mHead,
				pmLengthRemaining);
				
			// adjust offset to account for the data we already wrote in
			pmOffset += pmLengthRemaining;
		
			// calculate how much is left, will start writting at beginning of buffer
			pmLengthRemaining = pmLength - pmLengthRemaining;
			
			GenUtils.byteArrayCopy(
				pmBuffer,
				pmOffset,
				mBuffer, 
				0, 
				pmLengthRemaining);
			}

		// adjust positions
		mHead += pmLength;
		mCount += pmLength;
		
		// if head moved past the end of buffer
		while (mHead >= mBuffer.length)
			mHead = mHead - mBuffer.length;
		}
	
	
	public int read(byte pmBuffer[], int pmOffset, int pmLength) throws IOException
		{
		// Cannot read more data than buffer provided can hold
		if (pmLength > pmBuffer.length-pmOffset)
			throw new IOException("Cannot read more data than buffer provided can hold");
		
		int lmLengthRemaining;
		int lmAmountRead;
		
		// number of bytes we can read starting from the tail (without passing the end)
		lmLengthRemaining = mBuffer.length - mTail;
		
		// never read more than we contain
		lmAmountRead = pmLength > mCount ? mCount : pmLength;
		
		// Will the data we want to read need to wrap? 
		if (lmAmountRead <= lmLengthRemaining)
			{
			// can read the data in single shot to end of buffer
			GenUtils.byteArrayCopy(
				mBuffer, 
				mTail, 
				pmBuffer,
				pmOffset,
				lmAmountRead);
			}
		else
			{
			// read as much data as we can starting at the tail up to the end of buffer
			GenUtils.byteArrayCopy(
				mBuffer, 
				mTail, 
				pmBuffer, 
				pmOffset,
				lmLengthRemaining);
				
			// adjust offset to account for the data we already read in
			pmOffset += lmLengthRemaining;
				
			// calculate how much is left, will start reading at beginning of buffer
			lmLengthRemaining = lmAmountRead - lmLengthRemaining;
			
			GenUtils.byteArrayCopy(
				mBuffer, 
				0, 
				pmBuffer,
				pmOffset,
				lmLengthRemaining);
			}
		
		// adjust the tail
		mTail += lmAmountRead;
		mCount -= lmAmountRead;
		
		// if tail moved past the end of buffer
		while (mTail >= mBuffer.length)
			mTail = mTail - mBuffer.length;
			
		return lmAmountRead;
		}
	
	
	public void flush() 
		{
		mTail = 0;
		mHead = 0;
		mCount = 0;
		// A new array drops the old contents so bufferToHexString no longer shows them.
		mBuffer = new byte[mBufferSize];
		}
	
	
	public int size()
		{
		return mCount;
		}
	
	
	public boolean isEmpty()
		{
		return mCount == 0;
		}
	
	
	public String bufferToHexString()
		{
		// The whole backing array is shown, including stale bytes outside the unread range, not
		// only the stored data.
		return BitConverter.byteToHexString(mBuffer);
		}
	
	}
