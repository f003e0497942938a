/*
 * Describes an HTTP request as public fields and converts it to and from Java serialization bytes
 * with ToBinary and FromBinary, so it can be passed as a byte array. Method takes an HttpMethod
 * value and Type a RequestType value. For byte-based types, writeObject appends Data to the stream
 * after the default fields. Retry, timeout, budget and lifetime fields keep their defaults until a
 * caller sets them.
 */
package com.dorderix.ProtoCodec.include;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * 
 * @ingroup CloudService-include
 * @brief Class for constructing HTTP requests.
 */
@SuppressWarnings("serial")
public class  WebRequest implements Serializable
{
	/**
	 * Plain int constants rather than an enum, so Method can hold any int; -1 marks the deprecated
	 * GET-or-POST choice.
	 */
	public class HttpMethod
	{
		public static final int DEPRECATED_GET_OR_POST = -1;
		public static final int GET     = 0;
		public static final int POST    = 1;
		public static final int PUT     = 2;
		public static final int DELETE  = 3;
		public static final int HEAD    = 4;
		public static final int OPTIONS = 5;
		public static final int TRACE   = 6;
		public static final int PATCH   = 7;
	}
	
	public enum Priority
	{
		LOW,    // Not time critical
		NORMAL, // Default
		HIGH,   // Mid-range
		IMMEDIATE // To be processed real time
	}
	
	/**
	 * Types of Requests
	 */
	public class RequestType
	{
		public static final int Multipart = 0;
		public static final int JsonObject = 1;
		public static final int JsonArray = 2;
		public static final int StringType = 3;
		public static final int ByteArray = 4;
		public static final int GzipByteArray = 5;
		public static final int Raw = 6;
	}

	public String   URL;
	/**
	 * Method/verb for the HTTP Request
	 * Possible values are defined in class HttpMethod
	 */
	public int      Method;
	
	public String   ContentType;

	/**
	 * Priority of the request
	 */
	public Priority RequestPriority = Priority.NORMAL;

	/**
 	 * Socket Timeout in millisecond.
 	 */
	public int SocketTimeout = 0;

	/**
	 * Request Retry limit
	 */
	public int RetryCount    = 0;
	
	/**
	 * Backoff multiplier for exponential backoff
	 */
	public int BackoffMultiplier = 0;

	/**
	 * Volume to measure how expensive this request is.
	 */
	public int RequestBudget = 100;
	
	public int NetworkType = 0;
		
	/**
	 * Placeholder for response
	 */
	public int RequestToken = 0;
	
	/**
	 * Unique identifier for request
	 */
	public String MessageId = "";
	
	/**
	 * HTTP Headers in order to support overriding the HTTP headers
	 */
	public Map<String,String> HttpHeaders = Collections.emptyMap(); 

  public int      Type; // Must match one of the values in RequestType for Data Array
  public byte[]   Data;

  /**
   * Interval in milliseconds to wait before trying to send a request again.
   */
  public int      RetryInterval = 30 * 1000;

  /**
   * Delay in milliseconds before a failed request is retried
   */
  public long RetryDelay = 30 * 1000;

  public long RetryTime = 0;

  /**
   * Readable only through IsSynchronous; being protected, it can be set only from this package or
   * a subclass.
   */
  protected boolean mSynchronous = false;

  /**
   * Channel the request belongs to
   */
  protected int ChannelId = -1;



  /**
   * Seven days in milliseconds, 7 × 24 × 60 × 60 × 1000 = 604,800,000, held as a long.
   */
  public long TimeToLive = 7L * 24 * 60 * 60 * 1000;

    /**
     * Text-based types such as JsonObject or StringType get only the default fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
     {
         out.defaultWriteObject();
         // Byte payloads are written once more after the default fields
         if (Data != null
                 && (Type == RequestType.ByteArray
                 || Type == RequestType.GzipByteArray
                 || Type == RequestType.Raw)) {
             out.writeObject(Data);
         }
     }
  
    /**
     * Restores only the fields written by defaultWriteObject.
     */
    private void readObject(java.io.ObjectInputStream in)
     throws ClassNotFoundException, IOException {
         in.defaultReadObject();

     }
    
	public int GetChannel()
	{
		return ChannelId;
	}
	
	public boolean IsSynchronous() {
		return mSynchronous;
	}

  /**
   * Data prints as the array's identity string rather than its contents, and priority prints as
   * its ordinal, e.g. NORMAL shows 1.
   */
  @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("   MessageId:   " + MessageId);
		sb.append("   ChannelId:   " + ChannelId);
		sb.append("   HttpMethod:  " + Method);
		sb.append("   Type:        " + Type);
		sb.append("   URL:         " + URL);
		sb.append("   HTTP Header: " + HttpHeaders);
		sb.append("   Priority:    " + RequestPriority.ordinal());
		sb.append("   Timeout:     " + SocketTimeout);
		sb.append("   Retry:       " + RetryCount);
		sb.append("   Budget:      " + RequestBudget);
		sb.append("   Data:        " + (Data == null ? "Null" : Data));
	
		return sb.toString();
	}
	
	
	/**
	 * Returns null when any exception occurs while writing, such as a non-serializable map in
	 * HttpHeaders.
	 */
	public  static byte[] ToBinary(WebRequest request) {
		byte[] result = null;
	
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
	
		try {
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(arrayOutputStream);
			objectOutputStream.writeObject(request);
			objectOutputStream.flush();
			result = arrayOutputStream.toByteArray();
		} catch (Exception e) {
		}
	    
		return result;
	}

	/**
	 * Returns null if reading fails or the object is not a WebRequest, since the
	 * ClassCastException is caught too.
	 */
	public  static WebRequest FromBinary(byte[] data)  {
		WebRequest result = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
			
		try {
			ObjectInputStream objectInputStream  = new ObjectInputStream(bais);
			result = (WebRequest) objectInputStream.readObject();
			objectInputStream.close();
			bais.close();
		} catch (Exception e) {
		}
			
		return result;
	}
}
