package com.dorderix.hos.filetransfer;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorderix.busevents.contract.application.ErodsFileTransferred;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.hos.R;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.hos.filetransfer.entities.FileStatus;
import com.dorderix.hos.filetransfer.entities.QueryStatusType;
import com.dorderix.hos.filetransfer.entities.TransactionStatusType;
import com.dorderix.hos.filetransfer.entities.TransferStatus;
import com.dorderix.hos.filetransfer.entities.gson.FdsFileJsonAdapter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gson.DTDateTimeJsonAdapter;
import com.dorderix.utility.network.formdata.FileFormField;
import com.dorderix.utility.network.formdata.MultipartForm;
import com.dorderix.utility.network.formdata.TextFormField;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.http.PlatformCalls;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.http.TlsSocketFactory;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Background job that uploads an ELD data file to the transfer server, then polls the server until
 * it reports a final status. Finally it optionally notifies the user and publishes an
 * ErodsFileTransferred event. Work runs on the JobIntentService worker thread, so the blocking
 * pauses and network calls here are expected.
 */
public class FileTransferJobIntentService extends JobIntentService
{
	private final static String LOG_TAG = FileTransferJobIntentService.class.getSimpleName();

	private final static String CACHE_CONTROL = "Cache-Control";
	private final static String CACHE_CONTROL_NO_CACHE = "no-cache";
	private final static String COMPANY_ID = "Company-ID";
	private final static String CONTENT_TYPE = "Content-Type";
	private final static String DESTINATION_EMAIL = "Destination-Email";
	private final static String DESTINATION_TYPE = "Destination-Type";
	private final static String DRIVER_ID = "Driver-ID";
	private final static String PASSWORD = "Password";

	private final static String GUID_FORM_DATA_KEY = "guid";
	private final static String FILE_FORM_DATA_KEY = "file";
	private final static String FDS_FILE_JSON_FORM_DATA_KEY = "fdsFileJson";

	private final static String MULTIPART_FORM_DATA_BOUNDARY = "----DorderixFormBoundaryDrYUadlZpxSDrrVr";

	private final static int JOB_ID = 1000;

	public final static String ELD_DATA_FILE_INFO_KEY = "ELD_DATA_FILE_INFO_KEY";
	public final static String ELD_NOTIFY_USER_KEY = "ELD_NOTIFY_USER_KEY";

	private final static int RESP_BUFFER_SIZE = 2048;

	/**
	 * Shared between the two phases purely for attempt counting and log messages, so it is reset
	 * to 0 after each phase.
	 */
	private int mFileTransferAttempts = 0;

	private final IPortableIoC mContainer = Container.getInstance();
	private final Context mApplicationContext = mContainer.resolve(Context.class);

	private final HOSModule mHosModule = Config.getInstance().getHosModule();

	/**
	 * All work shares one JOB_ID, so enqueued transfers are handled one at a time by this service.
	 */
	public static void enqueueWork(Context context, Intent work)
	{
		enqueueWork(context, FileTransferJobIntentService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(@NonNull Intent work)
	{
		EldDataFileInfo fdsFileInfo = work.getParcelableExtra(ELD_DATA_FILE_INFO_KEY);
		// Without the extra, no notification is shown, but the event is still published.
		boolean notifyUser = work.getBooleanExtra(ELD_NOTIFY_USER_KEY, false);
		boolean transferredFileSuccessfully;
		String message;
		TransactionStatusType transactionStatusType;

		// attempt to send the file to the transfer server
		do
		{
			// Only PENDING is retried, and sendFileToTransferServer returns PENDING only on a
			// socket timeout. With a max retry setting of 3, the file is posted at most 3 times; a
			// FAILURE or SUCCESS stops after the first attempt.
			mFileTransferAttempts += 1;
			transactionStatusType = sendFileToTransferServer(fdsFileInfo);
		} while (transactionStatusType == TransactionStatusType.PENDING &&
		         mFileTransferAttempts < mHosModule.getEtsMaxConnectionRetries());

		// reset the file transfer attempts
		mFileTransferAttempts = 0;

		// check if the file was transferred successfully
		if (transactionStatusType == TransactionStatusType.SUCCESS)
		{
			// query the transfer server to see if the file transfer status was successful
			long etsQueryDelay = mHosModule.getEtsQueryDelay() * 1000L;
			long etsQueryInterval = mHosModule.getEtsQueryInterval() * 1000L;
			long etsQueryTimeout = mHosModule.getEtsQueryTimeout() * 1000L;
			int etsQueryTime = 0;
			// Starting at PENDING makes the status loop run at least once whenever the timeout is
			// above zero. With a timeout of 0 no query is made, and the result is reported as
			// "timed out".
			transactionStatusType = TransactionStatusType.PENDING;
			transferredFileSuccessfully = false;
			message = "";

			// delay to allow the ETS to process the erods file if necessary
			GenUtils.pause(etsQueryDelay);

			// query the transfer server to see if the file transfer status was successful
			while (etsQueryTime < etsQueryTimeout && transactionStatusType == TransactionStatusType.PENDING)
			{
				// Counted here only so the retry log in getFileTransferStatus can show the attempt
				// number.
				mFileTransferAttempts += 1;
				transactionStatusType = getFileTransferStatus(fdsFileInfo);

				switch (transactionStatusType)
				{
					case SUCCESS:
						transferredFileSuccessfully = true;
						message = "file transferred successfully.";
						Logger.get().i(LOG_TAG, "onHandleWork(): " + message);
						break;

					case PENDING:
						GenUtils.pause(etsQueryInterval);
						// Only the pause time is counted toward the timeout, not the time each
						// request takes. With a 60 s timeout and a 10 s interval, at most 6
						// queries are made, plus however long the requests themselves take.
						etsQueryTime += etsQueryInterval;
						break;

					default:
						break;
				}
			}

			// check if the file transfer status was not successful and give an error
			// reason for failure (either timed out or the query indicated failure)
			if (!transferredFileSuccessfully)
			{
				String timeoutStr;
				// The loop ends either because time ran out or because the status left PENDING
				// without being SUCCESS. The elapsed time tells the two apart.
				if (etsQueryTime >= etsQueryTimeout)
					timeoutStr = "timed out";
				else
					timeoutStr = "indicates failure";
				message = String.format("query for status %1$s", timeoutStr);
				Logger.get().e(LOG_TAG, "onHandleWork(): " + message);
			}

			// reset the file transfer attempts
			mFileTransferAttempts = 0;
		}
		else
		{
			transferredFileSuccessfully = false;
			message = "file did not transfer successfully.";
			Logger.get().e(LOG_TAG, "onHandleWork(): " + message);
		}

		if (fdsFileInfo == null)
			return;

		IHos.JurisdictionType jurisdictionType = fdsFileInfo.getFileJurisdictionType();

		// construct, format and send the user notification (optional)
		if (notifyUser)
		{
			// get the information needed to construct the user notification
			String driverName = LoginApplication.getInstance().getDriverById(fdsFileInfo.getDriverId()).getName();
			String requestedTimestamp = DTUtils.toLocal(fdsFileInfo.getRequestedTimestamp()).toUniversalString();
			int fileTransferType = fdsFileInfo.getFileTransferType();

			String fileTransferMethod;
			// Unrecognized transfer types fall back to the "unknown" method text rather than
			// failing.
			switch (fileTransferType)
			{
				case 2:
					fileTransferMethod = getString(R.string.transfer_method_email);
					break;

				case 4:
					fileTransferMethod = getString(R.string.transfer_method_ccmta_email_driver);
					break;

				case 3:
					fileTransferMethod = getString(R.string.transfer_method_ccmta_email);
					break;

				case 1:
					fileTransferMethod = getString(R.string.transfer_method_web_services);
					break;

				default:
					fileTransferMethod = getString(R.string.transfer_method_unknown);
					break;
			}

			// build the notification message
			String title;
			int messageFormatId;

			// CAN_ERODS files use the Canadian title and messages; every other jurisdiction uses
			// the ERODS ones.
			if (jurisdictionType == IHos.JurisdictionType.CAN_ERODS)
			{
				if (transferredFileSuccessfully)
					messageFormatId = R.string.notification_canadian_data_transfer_content_success;
				else
					messageFormatId = R.string.notification_canadian_data_transfer_content_failure;
				title = mApplicationContext.getString(R.string.notification_canadian_data_transfer_title);
			}
			else
			{
				if (transferredFileSuccessfully)
					messageFormatId = R.string.notification_erods_file_transfer_content_success;
				else
					messageFormatId = R.string.notification_erods_file_transfer_content_failure;
				title = mApplicationContext.getString(R.string.notification_erods_file_transfer_title);
			}
			// Format arguments are passed in the order the notification strings expect: timestamp,
			// driver name, transfer method.
			String messageContent = mApplicationContext.getString(messageFormatId, requestedTimestamp, driverName, fileTransferMethod);
			SerializableFeedback tag = null;
			// notification id for the file transferred event
			Notification notification = NotificationFactory.create(17891343, title, messageContent, tag);
			ApplicationManager.getInstance().sendNotification(notification);
		}

		// publish the status of the file transfer
		ErodsFileTransferred fileStatusEvent = new ErodsFileTransferred(DTDateTime.now(),
				fdsFileInfo.getDriverId(), fdsFileInfo.getFileTransferType(), fdsFileInfo.getFileTransferMode(),
				fdsFileInfo.getEldDataFilename(), fdsFileInfo.getFileTransferRequestUuid(),
				transferredFileSuccessfully, message, fdsFileInfo.getFileComment(),
				jurisdictionType, fdsFileInfo.getFileDestinationEmail());
		// Published whether or not the transfer succeeded, with the same message that was logged.
		mContainer.resolve(IPubSub.class).post(fileStatusEvent);
	}

	/**
	 * Sends the file to the transfer server.
	 *
	 * @param eldDataFileInfo Contains the ELD Data File and all necessary information needed for
	 *                        transferring the ELD Data File.
	 * @return One of the following transaction status types:
	 * - PENDING if the request timed out.
	 * - FAILURE if there was an error sending the request.
	 * - SUCCESS if the file was sent successfully.
	 */
	@NonNull
	private TransactionStatusType sendFileToTransferServer(@NonNull EldDataFileInfo eldDataFileInfo)
	{
		TransactionStatusType transactionStatusType = TransactionStatusType.FAILURE;
		InputStream httpResponseInputStream = null;
		HttpsURLConnection httpConnection = null;

		try
		{
			Logger.get().d(LOG_TAG, String.format("sendFileToTransferServer(): file name: %1$s, UUID: %2$s, URL: %3$s",
					eldDataFileInfo.getEldDataFilename(), eldDataFileInfo.getFileTransferRequestUuid().toString(),
					mHosModule.getEtsPostUrl()));

			// create HTTP connection
			httpConnection = (HttpsURLConnection) new URL(mHosModule.getEtsPostUrl()).openConnection();

			// setup HTTP connection parameters
			httpConnection.setSSLSocketFactory(new TlsSocketFactory());
			// Configured values are in seconds; the connection expects milliseconds as an int,
			// e.g. 30 becomes 30000.
			httpConnection.setConnectTimeout((int) (mHosModule.getEtsConnectionTimeout() * 1000L));
			httpConnection.setReadTimeout((int) (mHosModule.getEtsReadTimeout() * 1000L));
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			httpConnection.setUseCaches(false);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty(COMPANY_ID, eldDataFileInfo.getCompanyId());
			httpConnection.setRequestProperty(DRIVER_ID, eldDataFileInfo.getDriverId());
			httpConnection.setRequestProperty(PASSWORD, eldDataFileInfo.getPassword());
			httpConnection.setRequestProperty(CACHE_CONTROL, CACHE_CONTROL_NO_CACHE);

			URL hostUrl = httpConnection.getURL();
			String host = hostUrl.getHost();
			// getPort returns -1 when the URL has no explicit port; 443 is the HTTPS default.
			int port = (hostUrl.getPort() != -1) ? hostUrl.getPort() : 443; // port not specified so assume default port
			// Both addresses are used only in the log lines below.
			String dnsIpAddress = InetAddress.getByName(host).getHostAddress();
			String localIpAddress = PlatformCalls.getPublicIpAddress(host, port);

			// The destination email and type headers are sent only for CAN_ERODS files.
			if (eldDataFileInfo.getFileJurisdictionType() == IHos.JurisdictionType.CAN_ERODS)
			{
				httpConnection.setRequestProperty(DESTINATION_EMAIL, eldDataFileInfo.getFileDestinationEmail());
				httpConnection.setRequestProperty(DESTINATION_TYPE, mHosModule.getEtsDestinationType());
			}

			// add any additional header parameters from the HOS module configuration
			for (Tuple<String, String> httpHeaderPair : mHosModule.getEtsParams())
				httpConnection.setRequestProperty(httpHeaderPair.getFirst(), httpHeaderPair.getSecond());

			// construct data to be sent in the HTTP request
			MultipartForm multipartForm = new MultipartForm(MULTIPART_FORM_DATA_BOUNDARY);
			// The Content-Type value carries the boundary that writeDataOutput uses to separate
			// the parts, so both come from the same MultipartForm. Request headers must be set
			// before getOutputStream opens the connection.
			httpConnection.setRequestProperty(CONTENT_TYPE, multipartForm.getContentTypeValue());
			GsonBuilder fileInfoGsonBuilder = new GsonBuilder();
			fileInfoGsonBuilder.registerTypeAdapter(DTDateTime.class, new DTDateTimeJsonAdapter(2));
			fileInfoGsonBuilder.registerTypeAdapter(EldDataFileInfo.class, new FdsFileJsonAdapter());
			Gson fileInfoGson = fileInfoGsonBuilder.create();
			String fdsFileJson = fileInfoGson.toJson(eldDataFileInfo);
			multipartForm.addFormField(new TextFormField(GUID_FORM_DATA_KEY, eldDataFileInfo.getFileTransferRequestUuid().toString()));
			multipartForm.addFormField(new FileFormField(FILE_FORM_DATA_KEY, eldDataFileInfo.getEldDataFilename(), eldDataFileInfo.getEldDataFileLines()));
			multipartForm.addFormField(new TextFormField(FDS_FILE_JSON_FORM_DATA_KEY, fdsFileJson));

			DataOutputStream httpRequestOutputStream = new DataOutputStream(httpConnection.getOutputStream());
			multipartForm.writeDataOutput(httpRequestOutputStream);

			// flush the request stream buffer and close the stream
			httpRequestOutputStream.flush();
			// The body must be fully written and closed before getResponseCode, which sends the
			// request and waits for the reply.
			httpRequestOutputStream.close();

			// get the response code
			int responseCode = httpConnection.getResponseCode();
			// Only 201 Created counts as an accepted upload. Any other code yields FAILURE, which
			// is not retried.
			if (responseCode != HttpsURLConnection.HTTP_CREATED)
			{
				Logger.get().e(LOG_TAG, String.format(Locale.US,
						"sendFileToTransferServer(): file transfer failed. DNS IP Address: %1$s, Local IP Address: %2$s, Response code: %3$d",
						dnsIpAddress, localIpAddress, responseCode));
			}
			else
			{
				// get the input stream for HTTP response
				httpResponseInputStream = httpConnection.getInputStream();

				// construct the response message from the HTTP response input stream
				byte[] buffer = new byte[RESP_BUFFER_SIZE];
				int bytesRead;
				StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
				while ((bytesRead = httpResponseInputStream.read(buffer, 0, RESP_BUFFER_SIZE)) != -1)
					streamByteBuffer.appendBytes(buffer, 0, bytesRead);

				// log the response message
				byte[] byteArray = streamByteBuffer.toByteArray();
				// Decoded with the platform default charset; the text is used for logging here.
				String responseStringBuilder = new String(byteArray);
				Logger.get().d(LOG_TAG, String.format("sendFileToTransferServer(): status=HTTP_CREATED, " +
						                                      "transferredFileSuccessfully=true, DNS IP Address: %1$s, " +
						                                      "Local IP Address: %2$s, response:\n%3$s",
						dnsIpAddress, localIpAddress, responseStringBuilder));
				transactionStatusType = TransactionStatusType.SUCCESS;
			}
		}
		catch (MalformedURLException urlEx)
		{
			Logger.get().e(LOG_TAG, "sendFileToTransferServer(): MalformedURLException", urlEx);
		}
		catch (SocketTimeoutException stEx)
		{
			// PENDING tells onHandleWork to post the file again, up to the configured maximum.
			Logger.get().e(LOG_TAG, String.format(Locale.US, "sendFileToTransferServer(): SocketTimeoutException. Retrying... Attempt: %1$d", mFileTransferAttempts), stEx);
			transactionStatusType = TransactionStatusType.PENDING;
		}
		catch (Exception ex)
		{
			Logger.get().e(LOG_TAG, "sendFileToTransferServer(): Exception", ex);
		}
		finally
		{
			// close HTTP response input stream and HTTP connection
			try
			{
				// Closing and disconnecting run on every path, including failures. A close error
				// is only logged, so it does not change the returned status.
				if (httpResponseInputStream != null)
					httpResponseInputStream.close();
				if (httpConnection != null)
					httpConnection.disconnect();
			}
			catch (IOException ioEx)
			{
				Logger.get().e(LOG_TAG, "sendFileToTransferServer(): Unable to close input stream", ioEx);
			}
		}

		return transactionStatusType;
	}

	/**
	 * This method checks with web services to determine whether the file transfer was successful.
	 *
	 * @param eldDataFileInfo Contains the ELD Data File and all necessary information needed for
	 *                        transferring the ELD Data File.
	 * @return One of the following transaction status types:
	 * - PENDING if the request failed with an I/O error.
	 * - FAILURE if there was an error sending the request or no matching file status was returned.
	 * - otherwise the transaction status returned from web services for the file.
	 */
	@NonNull
	private TransactionStatusType getFileTransferStatus(@NonNull EldDataFileInfo eldDataFileInfo)
	{
		TransactionStatusType transactionStatusType = TransactionStatusType.FAILURE;
		HttpsURLConnection httpConnection = null;
		InputStream httpResponseInputStream = null;

		try
		{
			Logger.get().d(LOG_TAG, String.format("getFileTransferStatus(): file name: %1$s, UUID: %2$s, URL: %3$s",
					eldDataFileInfo.getEldDataFilename(), eldDataFileInfo.getFileTransferRequestUuid().toString(),
					mHosModule.getEtsStatusUrl()));

			// create HTTP connection
			String httpStatusRequestUrl = mHosModule.getEtsStatusUrl() + "?guid=" + eldDataFileInfo.getFileTransferRequestUuid();
			httpConnection = (HttpsURLConnection) new URL(httpStatusRequestUrl).openConnection();

			// setup HTTP connection parameters
			httpConnection.setSSLSocketFactory(new TlsSocketFactory());
			// Same seconds-to-milliseconds conversion as the upload request.
			httpConnection.setConnectTimeout((int) (mHosModule.getEtsConnectionTimeout() * 1000L));
			httpConnection.setReadTimeout((int) (mHosModule.getEtsReadTimeout() * 1000L));
			httpConnection.setDoInput(true);
			httpConnection.setUseCaches(false);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty(COMPANY_ID, eldDataFileInfo.getCompanyId());
			httpConnection.setRequestProperty(DRIVER_ID, eldDataFileInfo.getDriverId());
			httpConnection.setRequestProperty(PASSWORD, eldDataFileInfo.getPassword());
			httpConnection.setRequestProperty(CACHE_CONTROL, CACHE_CONTROL_NO_CACHE);

			URL hostUrl = httpConnection.getURL();
			String host = hostUrl.getHost();
			int port = (hostUrl.getPort() != -1) ? hostUrl.getPort() : 443; // port not specified so assume default port
			String dnsIpAddress = InetAddress.getByName(host).getHostAddress();
			String localIpAddress = PlatformCalls.getPublicIpAddress(host, port);

			// get the response code
			int responseCode = httpConnection.getResponseCode();
			if (responseCode != HttpsURLConnection.HTTP_OK)
			{
				Logger.get().e(LOG_TAG, String.format(Locale.US,
						"getFileTransferStatus(): get status failed. DNS IP Address: %1$s, Local IP Address: %2$s, Response code: %3$d",
						dnsIpAddress, localIpAddress, responseCode));
			}
			else
			{
				// get the input stream for HTTP response
				httpResponseInputStream = httpConnection.getInputStream();

				// construct the response message from the HTTP response input stream
				byte[] buffer = new byte[RESP_BUFFER_SIZE];
				int bytesRead;
				StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
				while ((bytesRead = httpResponseInputStream.read(buffer, 0, RESP_BUFFER_SIZE)) != -1)
					streamByteBuffer.appendBytes(buffer, 0, bytesRead);

				// log the response message
				byte[] byteArray = streamByteBuffer.toByteArray();
				// Decoded with the platform default charset; this text is both logged and parsed
				// as JSON below.
				String responseStringBuilder = new String(byteArray);
				Logger.get().d(LOG_TAG, String.format("getFileTransferStatus(): status=HTTP_OK, " +
						                                      "DNS IP Address: %1$s, Local IP Address: %2$s, " +
						                                      "response:\n%3$s",
						dnsIpAddress, localIpAddress, responseStringBuilder));

				// create object from JSON string
				GsonBuilder builder = new GsonBuilder();
				Gson gson = builder.create();
				TransferStatus transferStatus = gson.fromJson(responseStringBuilder.toString(), TransferStatus.class);
				// Only the first file status is examined, and it must match the company, driver
				// and file name of this request. Anything else leaves the result as FAILURE, which
				// ends polling.
				if (transferStatus.getQueryStatus().getStatus() == QueryStatusType.SUCCESS)
				{
					FileStatus[] fileStatuses = transferStatus.getFileStatuses();
					if (fileStatuses != null && fileStatuses.length > 0)
					{
						FileStatus fileStatus = fileStatuses[0];
						if (fileStatus.getCompanyId().equals(eldDataFileInfo.getCompanyId()) &&
						    fileStatus.getDriverId().equals(eldDataFileInfo.getDriverId()) &&
						    fileStatus.getFileName().equals(eldDataFileInfo.getEldDataFilename()))
						{
							transactionStatusType = fileStatus.getTransactionStatus();
						}
					}
				}
				else
				{
					Logger.get().e(LOG_TAG, "getFileTransferStatus(): transfer status error");
				}
			}
		}
		catch (MalformedURLException urlEx)
		{
			Logger.get().e(LOG_TAG, "getFileTransferStatus(): MalformedURLException", urlEx);
		}
		catch (IOException ioEx)
		{
			// SocketTimeoutException is an IOException, so timeouts land here too. Returning
			// PENDING keeps the caller polling until its timeout is reached.
			Logger.get().e(LOG_TAG, String.format(Locale.US, "getFileTransferStatus(): IOException. Retrying... Attempt: %1$d", mFileTransferAttempts), ioEx);
			transactionStatusType = TransactionStatusType.PENDING;
		}
		catch (Exception ex)
		{
			Logger.get().e(LOG_TAG, "getFileTransferStatus(): Exception", ex);
		}
		finally
		{
			// close HTTP response input stream and HTTP connection
			try
			{
				if (httpResponseInputStream != null)
					httpResponseInputStream.close();
				if (httpConnection != null)
					httpConnection.disconnect();
			}
			catch (IOException ioEx)
			{
				Logger.get().e(LOG_TAG, "getFileTransferStatus(): Unable to close input stream", ioEx);
			}
		}

		return transactionStatusType;
	}
}
