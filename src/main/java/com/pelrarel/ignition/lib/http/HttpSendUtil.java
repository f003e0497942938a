package com.pelrarel.ignition.lib.http;

/**
 * Holds the HTTP sender used by the application.
 */
public class HttpSendUtil
{
   // ===========================================================================
   // STATIC MEMBERS
   // ===========================================================================
   /**
    * Holds a reference to the one instance of this class
    */
   private static HttpSendUtil mHttpSendUtil = null;

   /**
    * Provides singleton instance of this class
    *
    * @return Instance of HttpSendUtil
    */
   public static synchronized HttpSendUtil getInstance()
   {
      // Synchronized, so concurrent first calls still create only one instance.
      if ( mHttpSendUtil == null )
      {
         mHttpSendUtil = new HttpSendUtil();
      }

      return mHttpSendUtil;
   }

   /**
    * Used to send data across HTTP.
    */
   private IHttpSend mHttpSend;

   // ===========================================================================
   // PRIVATE MEMBERS
   // ===========================================================================

   /**
    * Prevent creation of this class.
    */
   private HttpSendUtil()
   {
      // Starts with the real sender; setHttpSend can replace it later, for example with a
      // different IHttpSend implementation.
      mHttpSend = new HttpSend();
   }

   // ===========================================================================
   // METHODS
   // ===========================================================================

   /**
    * Get the Http sender object.
    *
    * @return the mHttpSend
    */
   public IHttpSend getHttpSend()
   {
      return mHttpSend;
   }

   /**
    * Set the Http sender object.
    *
    * @param httpSend the mHttpSend to set
    */
   public void setHttpSend(IHttpSend httpSend)
   {
      // No null check here, so passing null leaves getHttpSend returning null.
      mHttpSend = httpSend;
   }
}
