package com.pelrarel.ignition.lib.http;

import com.dorderix.busevents.contract.application.NetworkConnectionChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.common.http.DataNetworkManager;
import com.pelrarel.ignition.http.HttpDebug;
import com.pelrarel.ignition.session.DeviceSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP POST over a data connection.
 */
public class HttpSend implements IHttpSend
{
   /**
    * Set to true for detailed debugging messages.
    */
   private boolean mDebug = false;

   /**
    * Want to keep track of timestamp of last successful HTTP connection.
    */
   private static DTDateTime mLastHttpConnection = DTDateTime.now().getDateOffsetByDays(-7);

   public static final int MAX_BYTES_LENGTH = 44 * 1024;

   private static final String LOG_TAG = "HttpSend";
   private static final String XRS_ID = "738426";
   private static final String CONNECTION_REUSE_KEYWORD = "Connection";
   private static final String DISABLE_CONNECTION_REUSE = "close";
   private static final String SOURCE_ID_KEYWORD = "Source";
   private static final String MOBILE_ID_KEYWORD = "ID";
   private static final String REQUEST_TYPE_PROPERTY_KEYWORD = "RequestType";

   /**
    * How often the interrupt watcher checks whether the owning thread was interrupted.
    */
   private static final long INTERRUPT_POLL_INTERVAL_MS = 200L;

   /**
    * Single daemon thread that polls for interruption of threads blocked in a request.
    */
   private static final ScheduledExecutorService INTERRUPT_WATCHER =
         Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
         {
            // A daemon thread so the shared watcher never keeps the process alive.
            @Override
            public Thread newThread(Runnable runnable)
            {
               Thread thread = new Thread(runnable, "HttpSend-InterruptWatcher");
               thread.setDaemon(true);
               return thread;
            }
         });

   // PubSub notification of network connectivity changes
   private final IPubSub mPubSub = Container.getInstance().resolve(IPubSub.class);

   /**
    * Returns actual number of incoming gzip'd bytes for a given message.
    *
    * A GZIP stream is started and its output stored in the passed stream, and the size of that gzip stream is returned.
    *
    * @param bytesToCompress the bytes to compress
    * @return the number of bytes that a GZIP stream has
    */
   private int GetCompressedDataLength(byte[] bytesToCompress)
   {
      // Stays 0 if compression fails, so callers get 0 instead of an exception.
      int bytesWrittenToGZIP = 0;
      ByteArrayOutputStream bytesOut = null;
      GZIPOutputStream gzipStream = null;

      try
      {
         bytesOut = new ByteArrayOutputStream(); // stream for storing incoming bytes
         gzipStream = new GZIPOutputStream(bytesOut); // this is the outgoing stream receiving incoming

         gzipStream.write(bytesToCompress); // write the GZIP stream
         // Closing finishes the gzip stream and writes its trailer, so the size read next is the
         // full compressed length.
         gzipStream.close(); // flush the GZIP stream

         bytesWrittenToGZIP = bytesOut.size(); // get the number of bytes written to the stream
         bytesOut.close(); // close the stream writing the incoming bytes
      }
      catch(IOException e)
      {
         Logger.get().e(LOG_TAG, "error in GetCompressedDataLength()", e);
      }
      finally
      {
         if(bytesOut != null)
         {
            try
            {
               bytesOut.close();
            }
            catch(IOException ignore)
            {
               // ignore
            }
         }
         if(gzipStream != null)
         {
            try
            {
               gzipStream.close();
            }
            catch(IOException ignore)
            {
               // ignore
            }
         }
      }
      // The fully compressed length, or 0 if an error occurred.
      return bytesWrittenToGZIP;
   }

   /**
    * Send a GZIP-compressed HTTP POST request and receive a GZIP-compressed HTTP reply.
    * <p>
    * This is a blocking (synchronous) call and should be made from a background thread.
    * <p>
    * Uses default {@link RequestTimeouts} for the request; see
    * {@link #sendPostBytesRequest(String, byte[], INetworkConditions, boolean, String, RequestTimeouts)}
    * to supply custom timeouts.
    *
    * @param url         the URL of the HTTP server
    * @param bytes       data to send. "Any" arbitrary content.
    * @param netConditions the network conditions interface to allow/disallow/check network status.
    * @param useSSL      opens an HTTPS connection with a TLS socket factory if <code>true</code>.
    * @param requestType optional value of the request type header
    * @return an instance of HttpNetResults containing the request results.
    * @see #sendPostBytesRequest(String, byte[], INetworkConditions, boolean, String, RequestTimeouts)
    */
   @Override
   public HttpNetResults sendPostBytesRequest(String url, byte[] bytes, INetworkConditions netConditions, boolean useSSL, String requestType)
   {
      return sendPostBytesRequest(url, bytes, netConditions, useSSL, requestType, RequestTimeouts.defaults());
   }

   /**
    * Send an HTTP POST request with explicit connect/read timeouts.
    *
    * @param timeouts the connect/read timeouts applied to this single request. If null,
    *                 {@link RequestTimeouts#defaults()} is used.
    * @see #sendPostBytesRequest(String, byte[], INetworkConditions, boolean, String)
    */
   @Override
   public HttpNetResults sendPostBytesRequest(String url, byte[] bytes, INetworkConditions netConditions, boolean useSSL, String requestType, RequestTimeouts timeouts)
   {
      // Per-request timeouts. Falls back to defaults if none are given.
      RequestTimeouts effectiveTimeouts = (timeouts != null) ? timeouts : RequestTimeouts.defaults();
      int connectTimeoutMillis = effectiveTimeouts.getConnectTimeoutMs();
      int readTimeoutMillis    = effectiveTimeouts.getReadTimeoutMs();

      PerformanceTimer processingTimer = new PerformanceTimer();
      processingTimer.start();

      ConnectStats.incHttpTotal();
      ConnectStats.incPostIn();

      // Status is a unique object for this send.
      HttpNetResults results = new HttpNetResults();

      // Record the URL
      results.setRequestURL(url);

      boolean usingNetwork = false;
      final DataNetworkManager networkManager = DataNetworkManager.getInstance();

      // Checking and claiming the network under one lock keeps two senders from both seeing it
      // free; whoever sets in-use here must clear it on every path below.
      synchronized (networkManager)
      {
         if (networkManager.canUseNetwork())
         {
            usingNetwork = true;  // in-arguments are valid
            networkManager.setInUse(true);
         }
      }

      // Network state before the request, for connectivity change notification
      boolean isNetworkAvailable = SystemState.isNetworkAvailable();

      // The network is used only if this call claimed it above and the caller's conditions allow
      // it; a null netConditions imposes no extra check.
      if ((usingNetwork) && (netConditions == null || (netConditions.isNetworkAllowed() && netConditions.isInternetConnected())))  // valid conditions exist
      {
         HttpURLConnection con = null;
         InputStream input = null;
         GZIPInputStream gzip = null;
         // Tracks the per-call interrupt watcher so the finally block can cancel it.
         ScheduledFuture<?> interruptWatcher = null;

         // Error code 1 stays unless a 200 response is received or another error is recorded
         results.setErrorCode(1);

         try
         {
            URL url2 = new URL(url);
            con = (useSSL ? (HttpsURLConnection) url2.openConnection() : (HttpURLConnection) url2.openConnection());

            if(useSSL)
            {
               final HttpsURLConnection httpsConnection = (HttpsURLConnection) con;

               TlsSocketFactory socketFactory = new TlsSocketFactory();
               httpsConnection.setSSLSocketFactory(socketFactory);
            }

            // Started before any blocking call so an interrupt during connect, write or read
            // disconnects within about one poll interval, 200 ms, instead of waiting for the
            // timeouts.
            interruptWatcher = watchForInterruption(con, Thread.currentThread());

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            // Per-request timeouts
            con.setConnectTimeout(connectTimeoutMillis);
            con.setReadTimeout(readTimeoutMillis);

            // Asks the server not to keep the connection alive, so each request opens a new
            // connection.
            con.setRequestProperty(CONNECTION_REUSE_KEYWORD, DISABLE_CONNECTION_REUSE);

            // id property
            if (!StringUtils.isEmpty(requestType))
            {
               con.setRequestProperty(REQUEST_TYPE_PROPERTY_KEYWORD, requestType);
            }
            con.setRequestProperty(SOURCE_ID_KEYWORD, XRS_ID);

            DeviceSession deviceSession = DeviceSession.getInstance();
            con.setRequestProperty(MOBILE_ID_KEYWORD, deviceSession.getDeviceId());

            // Log the compression ratio for debugging
            int compressedSize = GetCompressedDataLength(bytes);
            HttpDebug.Instance().WriteDebug(bytes.length, compressedSize, bytes);

            // The body is gzip-compressed on the wire; closing the gzip stream writes the trailer
            // and must happen before getResponseCode sends the request.
            GZIPOutputStream gzipStream = new GZIPOutputStream(con.getOutputStream());
            gzipStream.write(bytes);
            gzipStream.flush();
            gzipStream.close();

            int responseCode = con.getResponseCode();

            results.setConnected(true);
            results.setHttpStatus(responseCode);

            Logger.get().z(LOG_TAG, String.format(Locale.US,
                                                  "sendPostBytesRequest(%1$s): HTTP status: %2$d",
                                                  url, responseCode));

            // Only a 200 reply sets error code 0 and reads a body, which is expected to be gzip
            // data; any other status keeps error code 1 with no response bytes.
            if (responseCode == HttpsURLConnection.HTTP_OK)
            {
               results.setErrorCode(0);

               input = con.getInputStream();
               gzip = new GZIPInputStream(input);
               byte[] buf = new byte[1024];

               StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
               int numBytesRead;

               // The loop will exit when there is no more data to read
               while ((numBytesRead = gzip.read(buf, 0, buf.length))!=-1)
               {
                  streamByteBuffer.appendBytes(buf, 0, numBytesRead);
               }

               results.setResponseBytes(streamByteBuffer.toByteArray());
               gzip.close();
            }
         }
         catch (MalformedURLException murle)
         {
            Logger.get().e(LOG_TAG, "sendPostBytesRequest(): MalformedURLException", murle);
         }
         catch (IOException ioe)
         {
            // Error codes used here: 0 success, 1 non-200 reply, 5 network disabled, 6 other
            // exception, 7 I/O failure; a malformed URL keeps code 1.
            results.setErrorCode(7);
            String errMsg = StringUtils.notNullStr(ioe.getMessage());
            results.setErrorMessage(errMsg);
            Logger.get().w(LOG_TAG, "sendPostBytesRequest(): IOException " + errMsg, ioe);
         }
         catch (Exception e)
         {
            results.setErrorCode(6);
            String errMsg = StringUtils.notNullStr(e.getMessage());
            results.setErrorMessage(errMsg);
            Logger.get().w(LOG_TAG, "sendPostBytesRequest(): Exception " + errMsg, e);
         }
         finally
         {
            // Stop watching for owner-thread interruption before tearing down the connection.
            if (interruptWatcher != null)
            {
               // Cancelled first so the watcher can no longer disconnect a connection that is
               // already being torn down; false leaves a running check to finish.
               interruptWatcher.cancel(false);
            }
            // Released in finally so a thrown request still frees the network for the next sender.
            networkManager.setInUse(false);

            if (gzip != null)
            {
               try
               {
                  gzip.close();
               }
               catch (Exception e)
               {
                  Logger.get().e(LOG_TAG, "sendPostBytesRequest(): ignored EXC1 " + StringUtils.notNullStr(e.getMessage()), e);
               }
            }
            if (input != null)
            {
               try
               {
                  input.close();
               }
               catch (IOException ioe)
               {
                  Logger.get().e(LOG_TAG, "sendPostBytesRequest(): ignored EXC2 " + StringUtils.notNullStr(ioe.getMessage()), ioe);
               }
            }
            if (con != null)
            {
               con.disconnect();
            }
         }

         // Network state after the request
         boolean isNetworkAvailableAfterRequest = SystemState.isNetworkAvailable();

         // Only an error code of 0 counts as a successful connection
         boolean isConnectionMade = (results.getErrorCode() == 0);

         ConnectStats.incHttpConnections(isConnectionMade);

         if(isConnectionMade)
         {
            // A success while the system reports no network counts as going from offline to
            // online.
            if (!isNetworkAvailableAfterRequest)
            {
               Logger.get().d(LOG_TAG, "sendPostBytesRequest(): post NetworkConnectionChanged event: OFFLINE_TO_ONLINE");
               mPubSub.post(new NetworkConnectionChanged(true));
            }

            setLastHttpTimestamp( DTDateTime.now() );
         }

         ConnectStats.incPostOut();

         double totalProcessingTime = processingTimer.getElapsedTimeAtThisPointFromStart();
         String processingTimeMessage = String.format(Locale.US, "sendPostBytesRequest(): Total processing time: %1$.6f seconds", totalProcessingTime );
         Logger.get().z(LOG_TAG, processingTimeMessage);

         return results;
      }
      else
      {
         Logger.get().z(LOG_TAG, "sendPostBytesRequest(): Network disabled" );
         results.setErrorCode(5);
         results.setErrorMessage("Network disabled");

         ConnectStats.incHttpConnections(false);
         ConnectStats.incPostOut();

         // Only a call that claimed the network may release it, otherwise this would clear another
         // sender's claim.
         if (usingNetwork)
         {
            networkManager.setInUse(false);
         }

         // Reports online to offline only when the system thought the network was up but this send
         // could not use it.
         if (isNetworkAvailable)
         {
            Logger.get().d(LOG_TAG, "sendPostBytesRequest(): post NetworkConnectionChanged event: ONLINE_TO_OFFLINE");
            mPubSub.post(new NetworkConnectionChanged(false));
         }

         return results;
      }
   }

   /**
    * Periodically checks whether the owning thread was interrupted and, if so, disconnects
    * the connection so a blocked call fails right away.
    *
    * @param connection the in-flight connection
    * @param owner      the thread performing the request
    * @return the scheduled watcher, to be cancelled when the request ends
    */
   private ScheduledFuture<?> watchForInterruption(final HttpURLConnection connection, final Thread owner)
   {
      // Fixed delay with the same initial delay means the first check runs 200 ms after start and
      // each later one 200 ms after the previous check ends.
      return INTERRUPT_WATCHER.scheduleWithFixedDelay(new Runnable()
      {
         @Override
         public void run()
         {
            // isInterrupted does not clear the flag, so the owner still sees its interrupt after
            // the connection drops.
            if (owner.isInterrupted())
            {
               Logger.get().w(LOG_TAG,
                              "watchForInterruption(): owning thread was interrupted \u2014 force-disconnecting in-flight connection so the blocked call fails immediately instead of lingering until its own read timeout elapses.");
               try
               {
                  connection.disconnect();
               }
               catch (Exception e)
               {
                  Logger.get().w(LOG_TAG, "watchForInterruption(): error force-disconnecting", e);
               }
            }
         }
      }, INTERRUPT_POLL_INTERVAL_MS, INTERRUPT_POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
   }

   public static DTDateTime getLastHttpTimestamp()
   {
      return mLastHttpConnection;
   }

   public static void setLastHttpTimestamp( DTDateTime timestamp )
   {
      // A null timestamp is ignored so the last known value is kept.
      if(timestamp != null){
         mLastHttpConnection = timestamp;
      }
   }

   /**
    * Returns the state of the debug flag.
    */
   public boolean isDebug()
   {
      return mDebug;
   }

   /**
    * Sets the debug flag for verbose messages.
    *
    * @param debug true or false
    */
   @Override
   public void setDebug(boolean debug)
   {
      mDebug = debug;
   }
}
