/*
 * Uploads a byte payload over HTTP. postData checks network conditions, Base64-encodes the data,
 * sends it with metadata headers to the URL from HttpSettings, and reads the server's reply as
 * text. The reply is parsed into one of the RESP_ codes, and any nonzero parsed result advances
 * HttpSettings to its next post URL. Progress and errors go to the optional IFeedbackSink through
 * the show helpers, while ConnectStats counts each call in and out.
 */
package com.pelrarel.ignition.lib.http;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class HttpPointsCollector
{

	// return codes
	public static final int RESP_Error = -2;
	/**
	 * A numeric server reply maps directly onto these values. RESP_Error is passed as the parse
	 * fallback, and RESP_Net_Off and RESP_Weak_Signal come from local checks.
	 */
	public static final int RESP_Upgrade = -1;
	public static final int RESP_Success = 0;
	public static final int RESP_FileSizeMismatch = 1;
	public static final int RESP_MaxFileExceeeded = 2;
	public static final int RESP_IOException = 3;
	public static final int RESP_NoFile = 4;
	public static final int RESP_InvalidID = 6;
	public static final int RESP_DBError = 7;
	public static final int RESP_Unknown = 8;
	public static final int RESP_Disabled = 9;
	public static final int RESP_NULL_Data = -3;
	public static final int RESP_Net_Off = -4;
	public static final int RESP_Weak_Signal = -5;

	public static final String LOG_TAG = "HttpPointsCollector";
	private IFeedbackSink m_feedback;

	public HttpPointsCollector(IFeedbackSink feedback)
	{
		m_feedback = feedback;
	}

	private static final String TAG = LOG_TAG;

	/**
	 * With no sink, nothing is logged either, because the Logger call sits inside the null check;
	 * the same holds for showDebug and showError.
	 */
	private void showMessage(String message)
	{
		if (m_feedback != null)
		{
			Logger.get().v(LOG_TAG, "MESSAGE-HTTPPost: + " + message);
			m_feedback.processFeedback(IFeedbackSink.FT_INF, message, false, null);
		}
	}

	private void showDebug(String message)
	{
		if (m_feedback != null)
		{
			Logger.get().d(LOG_TAG, "DEBUG-HTTPPost: + " + message);
			m_feedback.processFeedback(IFeedbackSink.FT_DBG, message, true, null);
		}
	}

	private void showError(String message)
	{
		if (m_feedback != null)
		{
			Logger.get().e(LOG_TAG, "ERROR-HTTPPost: + " + message);
			m_feedback.processFeedback(IFeedbackSink.FT_ERR, message, false, null);
		}

	}

	public int postData(String thisFileName, byte[] data, long baseId, INetworkConditions condition)
	{
		// Every exit after this increment is paired with a matching incPostOut.
		ConnectStats.incPostIn();
		int resultVal = 0;
		if (data == null)
		{
			SysLog.debug(268439553, TAG, "AP null data to send");
			ConnectStats.incPostOut();
			// Null data returns 0, the same value as RESP_Success, without contacting the server.
			return 0;
		}

		// check the radio signal is ok...
		if (condition != null && !condition.isRadioSignalAcceptable())
		{
			// Signal strength is tested before network permission, so when both fail the result is
			// RESP_Weak_Signal. These early returns also skip the URL rotation at the end.
			ConnectStats.incPostOut();
			return RESP_Weak_Signal;
		}

		if (condition != null && !condition.isNetworkAllowed())
		{
			ConnectStats.incPostOut();
			return RESP_Net_Off;
		}

		// response text, parsed into the return value
		StringBuilder sbData = new StringBuilder();

		// main try block
		try
		{
			showMessage("Data post started...");

			//
			// Step 0: encode data and add to HTTP attachment
			//

			String dataString = "<empty>";

			if (data != null)
			{
				dataString = Base64.encode(data);
			}

			URLConnection c = null;

			//
			// Step 1: setup the connection
			//

			String url = HttpSettings.getPostURL();
			if (StringUtils.hasContent(HttpSettings.getDeviceSpecificURLParameters()))
			{
				// Device parameters are appended to the post URL as they stand, with no separator
				// added here.
				url += HttpSettings.getDeviceSpecificURLParameters();
			}
			showDebug("URL: " + url);
			c = new URL(url).openConnection();

			//
			// Step 2: send the data and read the response
			//

			DataInputStream dis = null;

			if (c != null)
			{
				showDebug("Connected. Sending...");

				// content type info
				c.setRequestProperty("User-Agent", "tpMobile");
				c.setRequestProperty("Content-Language", "en-CA");

				// content encoding
				c.setRequestProperty("Content-Type", "binary/octet-stream");
				c.setRequestProperty("Content-Transfer-Encoding", "base64");

				// content length
				c.setRequestProperty("Content-Length", String.valueOf(dataString.length()));
				c.setDoOutput(true);

				// added device info_
				c.setRequestProperty("Device-Class", "mobile");
				c.setRequestProperty("Device-Lang", "android");

				// baseid & tag file
				c.setRequestProperty("baseid", String.valueOf((baseId > 0 ? baseId : 1)));
				// totalbytes carries the raw size, while Content-Length above carries the encoded
				// size; for 3 raw bytes these are 3 and 4. The baseid header above falls back to 1
				// when baseId is not positive.
				c.setRequestProperty("totalbytes", String.valueOf((data != null ? data.length : 0)));
				c.setRequestProperty("filename", thisFileName);

				// Write attachemt to the connection...
				OutputStreamWriter wr = new OutputStreamWriter(c.getOutputStream());
				wr.write(dataString);
				wr.flush();

				// to see the errors...
				showDebug("File sent. Reading response...");
				dis = new DataInputStream(c.getInputStream());
				int presult = 0;
				// Each byte is appended as one char, so the reply is treated as single-byte text.
				while ((presult = dis.read()) != -1)
				{
					sbData.append((char) presult);
				}
				try
				{
					dis.close();
				}
				catch (Exception error)
				{
				}
				try
				{
					wr.close();
				}
				catch (Exception error)
				{
				}

				// record the time of this HTTP exchange
				HttpSend.setLastHttpTimestamp(DTDateTime.now());
			}

			showMessage("Data post finished.");
		}
		catch (IOException e)
		{
			String err = e.getMessage();
			showError(err);
			// IOException messages containing NS101 or SignIn reach the feedback sink but are not
			// written to SysLog.
			if (err == null || (err.indexOf("NS101") == -1 && err.indexOf("SignIn") == -1))
				SysLog.warn(268439553, TAG, "PC.postData.1" + err, e);
			showMessage("AP Post failed (1)");
		}
		catch (Exception e)
		{
			SysLog.warn(268439553, TAG, "PC.postData.2", e);
			showMessage("AP Post failed (2)");
		}

		ConnectStats.incPostOut();
		// After an exception, sbData may be empty or partial and is still parsed here with
		// RESP_Error as the fallback. For example, a reply of "7" yields RESP_DBError.
		resultVal = StringUtils.toInt(sbData.toString(), RESP_Error);
		if (resultVal != 0)
		{
			// Any nonzero result, including the parse fallback, moves the next post to another
			// URL.
			HttpSettings.useNextPostUrl();
		}
		return resultVal;
	}
}
