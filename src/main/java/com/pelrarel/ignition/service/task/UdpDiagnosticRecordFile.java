/*
 * Loads, queries and saves a list of UDP diagnostic records that the OBC stores as a JSON object
 * with a "records" array. retrieveFileFromObc takes the OBC lock, downloads and parses the bytes,
 * and drops records older than 30 days. addNewUdpDiagnosticRecord appends a record and uploads the
 * whole list again under the same lock. isDiagnosticActiveNow looks only at the last record in the
 * list. A separate login flag is set by callers and held only in memory.
 */
package com.pelrarel.ignition.service.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.ListUtils;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

public class UdpDiagnosticRecordFile
{
	private static final String LOG_TAG = UdpDiagnosticRecordFile.class.getSimpleName();
	private static final int MAX_OBC_LOCK_ATTEMPTS = 3;
	private static final int DAYS_OF_HISTORY_TO_KEEP = 30;
	private static final String JSON_KEY_RECORD_ARRAY = "records";
	public static final String UDP_DIAGNOSTIC_RECORD_FILE_URI = "udpDiagnosticRecords.json";

	/**
	 * Kept in file order, with new records appended at the end; isDiagnosticActiveNow takes the
	 * last element as the most recent record.
	 */
	private final List<UdpDiagnosticRecord> mFileContents;
	/**
	 * toJson never writes this flag, so every newly retrieved file starts with it false.
	 */
	private boolean mDiagnosticActiveFromThisEldLogin = false;

	private UdpDiagnosticRecordFile(byte[] udpDiagnosticRecordJsonBytes)
	{
		// Null or zero-length bytes give an empty list without a parse attempt.
		if (udpDiagnosticRecordJsonBytes != null && udpDiagnosticRecordJsonBytes.length > 0)
		{
			mFileContents = parseFileJson(udpDiagnosticRecordJsonBytes);
		}
		else
		{
			mFileContents = new ArrayList<>();
		}
	}

	public List<UdpDiagnosticRecord> getUdpDiagnosticRecords()
	{
		// Returns the backing list itself, so a caller's changes also reach the next upload.
		return mFileContents;
	}

	public void addNewUdpDiagnosticRecord(UdpDiagnosticRecord newRecord)
	{
		mFileContents.add(newRecord);
		// The record stays in memory even if the upload fails.
		saveUdpDiagnosticRecordsToObc();
	}

	/**
	 * Only the most recent record is important for figuring out if the current date is in a diagnostic period or not.
	 * Past diagnostic periods do not matter.
	 *
	 */
	public boolean isDiagnosticActiveNow(int hoursAheadForActivation, int daysOfDiagnosisActive)
	{
		//if the file is empty, then the current time can't be during an active diagnostic period.
		if (mFileContents.isEmpty())
		{
			return false;
		}

		boolean isActive = false;
		UdpDiagnosticRecord mostRecentRecord = mFileContents.get(mFileContents.size() - 1);
		DTDateTime now = DTDateTime.now();
		DTDateTime nowTruncatedToDayStart = now.getDayStart(hoursAheadForActivation);
		// Example with daysOfDiagnosisActive 7 and day start D: the window starts at D-7. A record
		// at D-3 is after that. A record at D-9 ends at D-2, which is still after D-7, so it
		// counts. A record at D-15 ends at D-8 and does not.
		DTDateTime startOfActiveDate = nowTruncatedToDayStart.getDateOffsetByDays(-daysOfDiagnosisActive);
		DTDateTime endOfCurrentDate = mostRecentRecord.getTimestamp().getDateOffsetByDays(daysOfDiagnosisActive);
		int currentStatus = mostRecentRecord.getStatus();

		// Any status other than 1 on the latest record returns false.
		if (currentStatus == 1)
		{
			if (mostRecentRecord.getTimestamp().isGreater(startOfActiveDate) ||
					(startOfActiveDate.isGreater(mostRecentRecord.getTimestamp()) && endOfCurrentDate.isGreater(startOfActiveDate)))
			{
				isActive = true;
			}
		}

		return isActive;
	}

	public boolean isDiagnosticActiveFromThisEldLogin()
	{
		return mDiagnosticActiveFromThisEldLogin;
	}

	public void setDiagnosticActiveFromThisEldLogin(boolean isActive)
	{
		mDiagnosticActiveFromThisEldLogin = isActive;
	}

	private boolean saveUdpDiagnosticRecordsToObc()
	{
		// Resolved once before the loop, so a null OBC fails all three attempts and logs both
		// messages on each.
		IObc obc = Container.getInstance().resolve(IObcManager.class).get();

		for (int i = 0; i < MAX_OBC_LOCK_ATTEMPTS; i++)
		{
			if (obc != null && obc.waitForLock())
			{
				try
				{
					boolean success = obc.uploadFile(6, 0,
							BitConverter.getBytes(toJson()).getBytes());
					return success;
				}
				finally
				{
					// Released in finally so the lock is freed even when serialization or upload
					// throws.
					obc.releaseLock();
				}
			}

			if (obc == null)
			{
				Logger.get().e(LOG_TAG, "saveUdpDiagnosticRecordsToObc(): cannot communicate with null OBC.");
			}
			Logger.get().e(LOG_TAG, "saveUdpDiagnosticRecordsToObc(): failed to obtain OBC lock.");
		}

		return false;
	}

	/**
	 * Removes all records older than the given time.
	 *
	 * @param fileDate records with a timestamp before this time are removed
	 */
	private void trimOldRecords(final DTDateTime fileDate)
	{
		List<UdpDiagnosticRecord> oldRecords =
				ListUtils.filter(mFileContents, new IFunction1<UdpDiagnosticRecord, Boolean>()
				{
					@Override
					public Boolean call(UdpDiagnosticRecord udpDiagnosticRecord)
					{
						// Strict comparison: a record stamped exactly at fileDate is kept.
						return udpDiagnosticRecord.getTimestamp().isLess(fileDate);
					}
				});
		mFileContents.removeAll(oldRecords);
	}

	private List<UdpDiagnosticRecord> parseFileJson(byte[] jsonBytes)
	{
		List<UdpDiagnosticRecord> records = new ArrayList<>();
		try
		{
			// Decoded with the platform default charset.
			String jsonStr = new String(jsonBytes);
			JsonObject obj = JsonParser.parseString(jsonStr).getAsJsonObject();
			JsonArray jsonArray = obj.getAsJsonArray(JSON_KEY_RECORD_ARRAY);
			for (JsonElement element : jsonArray)
			{
				records.add(new UdpDiagnosticRecord(element.getAsJsonObject()));
			}

		}
		catch (Exception e)
		{
			// Any failure is logged and returns the records parsed before it, possibly none. A
			// missing "records" key gives a null array, which makes the loop throw.
			Logger.get().e(LOG_TAG, "parseFileJson(): Corrupt file, cannot parse JSON", e);
		}

		return records;
	}

	private String toJson()
	{
		JsonArray recordsArray = new JsonArray();
		for (UdpDiagnosticRecord rec : mFileContents)
		{
			recordsArray.add(rec.asJson());
		}

		JsonObject obj = new JsonObject();
		obj.add(JSON_KEY_RECORD_ARRAY, recordsArray);

		return obj.toString();
	}

	public static UdpDiagnosticRecordFile retrieveFileFromObc(int hoursAheadForActivation)
	{
		IObc obc = Container.getInstance().resolve(IObcManager.class).get();

		// After three failed lock attempts, control falls through to an empty file that is not
		// uploaded.
		for (int i = 0; i < MAX_OBC_LOCK_ATTEMPTS; i++)
		{
			if (obc != null && obc.waitForLock())
			{
				try
				{
					byte[] bytes = obc.downloadFile(UdpDiagnosticRecordFile.UDP_DIAGNOSTIC_RECORD_FILE_URI);
					UdpDiagnosticRecordFile udpDiagnosticRecordFile = new UdpDiagnosticRecordFile(bytes);
					// The cutoff is the current day start, shifted by hoursAheadForActivation,
					// minus 30 days.
					DTDateTime fileDate = DTDateTime.now()
							.getDayStart(hoursAheadForActivation)
							.getDateOffsetByDays(-DAYS_OF_HISTORY_TO_KEEP);
					// Trimming is in memory only; the OBC copy keeps old records until the next
					// addNewUdpDiagnosticRecord upload.
					udpDiagnosticRecordFile.trimOldRecords(fileDate);

					return udpDiagnosticRecordFile;
				}
				finally
				{
					obc.releaseLock();
				}
			}

			if (obc == null)
			{
				Logger.get().e(LOG_TAG, "retrieveFileFromObc(): cannot communicate with null OBC.");
			}
			Logger.get().e(LOG_TAG, "retrieveFileFromObc(): failed to obtain OBC lock.");
		}

		//catchall return statement
		return new UdpDiagnosticRecordFile(new byte[] {});
	}
}
