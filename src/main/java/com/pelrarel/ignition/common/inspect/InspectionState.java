/*
 * Keeps the device's inspection state in one shared instance: the vehicle pre-trip and post-trip
 * done flags, the trailers awaiting inspection, the ids of previous inspections viewed, and an
 * in-progress flag that other threads can wait on. Flag changes and trailer add or remove calls
 * are written to SharedPreferences as they happen. toString and fromString give a compact
 * "pre=..;post=..;trl=.." text form of the same fields. Previous inspection times are fetched from
 * the web service on demand and cached in memory until clear() runs. The pending and required
 * checks combine these fields with the DVIR module settings from Config.
 */
package com.pelrarel.ignition.common.inspect;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.ignition.http.request.PreviousInspectionRequest;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.PreviousInspectionResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class InspectionState
{
	
	
	// LOG_TAG
	private static final String LOG_TAG = InspectionState.class.getSimpleName();

	// members
	private boolean mPreInspectionDone;
	private boolean mPostInspectionDone;
	/**
	 * Trailers pending inspection; when added through addTrailer, each name appears at most once,
	 * compared ignoring case.
	 */
	private List<InspectTrailer> mInspectTrailers;
	/**
	 * Ids of previous inspections the driver viewed, kept in the order added;
	 * addPrevInspectionViewed does not reject duplicates.
	 */
	private List<String> mPrevInspectionsViewed;
	private int mAppId;

	/**
	 * Single-entry vehicle cache: a null value with mResultVehiclePreviousInspection true means
	 * "looked up, none found", as opposed to "not looked up yet".
	 */
	private DTDateTime mLastVehiclePreviousInspection = null;
	private boolean mResultVehiclePreviousInspection = false;
	private String mVehiclePreviousInspectionUnitId = null;

	/**
	 * Per-trailer cache keyed by the exact name (case-sensitive, unlike the trailer list); a
	 * stored null means no inspection was found.
	 */
	private HashMap<String, DTDateTime> mTrailerPreviousInspectionTimes;

	/**
	 * Set to true by every persisted change; only a caller's setDirty(false) clears it.
	 */
	private boolean mDirty;
	private static InspectionState mInstance;

	/**
	 * Monitor guarding mIsInspectionInProgress; threads in waitForInspectionToComplete wait on it
	 * and finishInspection wakes them.
	 */
	private final Object mIsInspectionInProgressSyncObject = new Object();
	private boolean mIsInspectionInProgress = false;

	private DTDateTime mLastInspectionStart = null;

	/**
	 * clear() runs here, and through clearInspectionDone it writes false for both flags to
	 * SharedPreferences, so any saved state has to be restored afterwards, e.g. with fromString.
	 */
	private InspectionState()
	{
		mTrailerPreviousInspectionTimes = new HashMap<String, DTDateTime>();

		clear();
	}

	/**
	 * Lazily creates the instance under the class lock; the first call needs IgnitionApp's
	 * context, because the constructor persists values.
	 */
	public static synchronized InspectionState getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new InspectionState();
		}
		return mInstance;
	}

	/**
	 * Retrieves the previous inspection time for a vehicle or trailer from the Web Service
	 * @param unitId The vehicle SID or trailer Name
	 * @param unitType String constant representing a Vehicle or Trailer
	 * @return A DTDateTime instance representing the previous inspection date/time. null if no previous
	 * inspection or if an error occurs
	 */
	public DTDateTime getPreviousInspectionTime(String unitId, String unitType)
	{
		// get the previous inspection time
		switch (unitType)
		{
		// A cache hit needs both a stored result and the same unit id; Objects.equals also matches
		// two null ids.
		case "Vehicle":

			// get the vehicle previous inspection - cached once a result has been retrieved
			if (mResultVehiclePreviousInspection
					&& Objects.equals(unitId, mVehiclePreviousInspectionUnitId))
			{
				// The cache holds a single value, valid only for the vehicle id it was retrieved for.
				return mLastVehiclePreviousInspection;
			}
			else
			{
				// Each request carries a fresh random UUID plus the company, device, driver and
				// linked vehicle ids from their session singletons.
				PreviousInspectionRequest previousInspectionRequest = new PreviousInspectionRequest(unitType, unitId,
						UUID.randomUUID().toString(), DeviceSession.getInstance().getCompanyId(),
						DeviceSession.getInstance().getDeviceId(), LoginApplication.getInstance().getDriverId(),
						VehicleApplication.getLinkedVehicleSid());

				PreviousInspectionResponse response = new PreviousInspectionResponse();

				boolean ok = previousInspectionRequest.send(response);

				if (ok && response.getResponseStatus() == HttpResponse.STATUS_OK)
				{
					mLastVehiclePreviousInspection = response.getInspectionResponseDate();
					mResultVehiclePreviousInspection = true;
					mVehiclePreviousInspectionUnitId = unitId;

					return mLastVehiclePreviousInspection;
				}
				else if (ok && response.getResponseStatus() == HttpResponse.STATUS_NO_PREVIOUS_INSPECTION_FOUND)
				{
					// Caching null here means later calls for this id return null without a
					// request; a failed send or any other status caches nothing, so the next call
					// tries again.
					mLastVehiclePreviousInspection = null;
					mResultVehiclePreviousInspection = true;
					mVehiclePreviousInspectionUnitId = unitId;
				}
			}

			// Reaches the final return null.
			break;
		case "Trailer":

			// get the trailer previous inspection time - cached in memory per trailer.
			// If no inspection is found, null is stored.
			if (mTrailerPreviousInspectionTimes.containsKey(unitId))
			{
				// containsKey makes a stored null count as a hit, so trailers with no inspection
				// are not queried again.
				return mTrailerPreviousInspectionTimes.get(unitId);
			}
			else
			{
				PreviousInspectionRequest previousInspectionRequest = new PreviousInspectionRequest(unitType, unitId,
						UUID.randomUUID().toString(), DeviceSession.getInstance().getCompanyId(),
						DeviceSession.getInstance().getDeviceId(), LoginApplication.getInstance().getDriverId(),
						VehicleApplication.getLinkedVehicleSid());

				PreviousInspectionResponse response = new PreviousInspectionResponse();

				boolean ok = previousInspectionRequest.send(response);

				if (ok && response.getResponseStatus() == HttpResponse.STATUS_OK)
				{
					DTDateTime inspectionDate = response.getInspectionResponseDate();
					mTrailerPreviousInspectionTimes.put(unitId, inspectionDate);

					return inspectionDate;
				}
				else if (ok && response.getResponseStatus() == HttpResponse.STATUS_NO_PREVIOUS_INSPECTION_FOUND)
				{
					// As for the vehicle, only a "not found" answer is cached; errors leave the
					// trailer uncached.
					mTrailerPreviousInspectionTimes.put(unitId, null);
				}
			}

			break;
		}

		// An unitType other than "Vehicle" or "Trailer" also ends here, without any request.
		return null;
	}

	/**
	 * Replaces the lists and map with new objects, so references handed out earlier by
	 * getInspectTrailers keep the old contents. It also persists both flags as false and ends any
	 * inspection in progress.
	 */
	public void clear()
	{
        // Both the vehicle and the trailer previous-inspection caches are reset.
        mLastVehiclePreviousInspection = null;
        mResultVehiclePreviousInspection = false;
        mVehiclePreviousInspectionUnitId = null;
        mInspectTrailers = new ArrayList<InspectTrailer>();
        mPrevInspectionsViewed = new ArrayList<String>();
        mTrailerPreviousInspectionTimes = new HashMap<String, DTDateTime>();

        clearInspectionDone();
	}

	/**
	 * Pending means pre-trip done without post-trip, or at least one trailer listed; settings are
	 * not consulted here.
	 */
	public boolean hasPendingInspections()
	{
		return (!mPostInspectionDone && mPreInspectionDone) || hasPendingTrailerInspections();
	}
	
	/**
	 * Like hasPendingInspections, but the vehicle part counts only when the pre-trip setting is
	 * nonzero, and the trailer part only when trailer pre-trip is on.
	 */
	public boolean hasPendingInspectionsWithPreTripOn()
	{
		DvirModule dvirModule = Config.getInstance().getDvirModule();

		return (!mPostInspectionDone && dvirModule.getVehiclePreTripInspection() != 0 && mPreInspectionDone)
				|| (hasPendingTrailerInspections() && dvirModule.isTrailerPreTripInspectionOn());
	}

	public boolean hasPendingTrailerInspections()
	{
		return (mInspectTrailers.size() > 0);
	}

	/**
	 * For example, with pre-trip done, post-trip not done and no trailers, this gives
	 * ";pre=1;post=0;trl=".
	 */
	@Override
	public String toString()
	{
		// @formatter:off
        return ";pre=" + (isPreInspectionDone() ? 1 : 0) + ";" +
                "post=" + (isPostInspectionDone() ? 1 : 0) + ";" +
                "trl=" + getTrailersAsString();
        // @formatter:on
	}

	/**
	 * A flag is set only when its value equals "1". An empty trailer value leaves the current list
	 * untouched because setTrailersFromString returns early. After an exception, fields already
	 * set keep their new values.
	 */
	public void fromString(String s)
	{
		try
		{
			setPreInspectionDone(StringUtils.getValueStartingWith(s, "pre=", ";", "0").equals("1"));
			setPostInspectionDone(StringUtils.getValueStartingWith(s, "post=", ";", "0").equals("1"));
			setTrailersFromString(StringUtils.getValueStartingWith(s, "trl=", ";", ""));
		}
		catch (Exception e)
		{
			SysLog.warn(268435473, LOG_TAG, "Exception occurs in fromString()! String: " + s, e);
		}
	}

	public List<String> getDiagStrings()
	{
		List<String> list = new ArrayList<String>();

		try
		{
			list.add("Trailers: " + getTrailersAsString());
			list.add("Insp. PRE: " + String.valueOf(isPreInspectionDone()) + ", POST: " + String.valueOf(isPostInspectionDone()));
			list.add("Prev. insp: " + getPrevInspectionsViewed());
		}
		catch (Exception e)
		{
			SysLog.warn(268435473, LOG_TAG, "Exception occurs in getDiagStrings()!", e);
		}

		return list;
	}

	/**
	 * The id is trimmed; null or blank ids are ignored.
	 */
	public void addPrevInspectionViewed(String id)
	{
		id = StringUtils.notNullStr(id).trim();

		if (StringUtils.hasContent(id))
		{
			mPrevInspectionsViewed.add(id);
		}
	}

	/**
	 * Matching ignores case but uses the untrimmed id, and only the first match is removed. The
	 * break right after the remove keeps the iterator from being advanced over a modified list.
	 */
	public void removePrevInspectionViewed(String id)
	{
		if (StringUtils.hasContent(StringUtils.notNullStr(id).trim()))
		{
			Iterator<String> iterator = mPrevInspectionsViewed.iterator();
			while (iterator.hasNext())
			{
				String s = iterator.next();
				if (id.equalsIgnoreCase(s))
				{
					mPrevInspectionsViewed.remove(s);
					break;
				}
			}
		}
	}

	private String getPrevInspectionsViewed()
	{
		return StringUtils.merge(mPrevInspectionsViewed, ",");
	}

	/**
	 * Persists the whole trailer string after each successful add. Unnamed trailers and names
	 * already present (ignoring case) are skipped silently.
	 */
	public void addTrailer(InspectTrailer trailer)
	{
		// always initialize in case loading saved data hasn't been executed
		if (mInspectTrailers == null)
		{
			mInspectTrailers = new ArrayList<InspectTrailer>();
		}

		// add only trailers with names
		if ((trailer != null) && (trailer.getTrailer() != null))
		{
			if (StringUtils.hasContent(trailer.getTrailer().getName()) && !hasTrailer(trailer.getTrailer().getName()))
			{
				mInspectTrailers.add(trailer);
				setDirty(true);
				saveString("DvirApplication.TRAILERS_INFO", getTrailersAsString());
			}
		}
	}

	/**
	 * Removes the first name match, ignoring case, then persists; when nothing matches, nothing is
	 * saved or marked dirty.
	 */
	public void removeTrailer(String name)
	{
		for (int i = 0; i < mInspectTrailers.size(); i++)
		{
			if (mInspectTrailers.get(i).getTrailer().getName().equalsIgnoreCase(name))
			{
				mInspectTrailers.remove(i);
				setDirty(true);
				saveString("DvirApplication.TRAILERS_INFO", getTrailersAsString());
				break;
			}
		}
	}

	/**
	 * Persists an empty trailer string.
	 */
	public void removeAllTrailers()
	{
		mInspectTrailers.clear();
		setDirty(true);
		saveString("DvirApplication.TRAILERS_INFO", getTrailersAsString());
	}

	/**
	 * Returns the live list, so a caller's changes alter this state without persisting or setting
	 * dirty.
	 */
	public List<InspectTrailer> getInspectTrailers()
	{
		return (mInspectTrailers == null) ? new ArrayList<InspectTrailer>() : mInspectTrailers;
	}

	/**
	 * Replaces the list without marking dirty or persisting.
	 */
	public void setInspectTrailers(List<InspectTrailer> inspectTrailers)
	{
		mInspectTrailers = inspectTrailers;
	}

	/**
	 * Unlike removeAllTrailers, this neither persists nor marks dirty.
	 */
	public void clearInspectTrailers()
	{
		mInspectTrailers.clear();
	}

	public boolean hasTrailer(String name)
	{
		boolean result = false;
		for (InspectTrailer it : mInspectTrailers)
		{
			if (it.getTrailer().getName().equalsIgnoreCase(name))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	public ITrailer getTrailer(String name)
	{
		for (InspectTrailer it : mInspectTrailers)
		{
			ITrailer t = it.getTrailer();

			if (t.getName().equalsIgnoreCase(name))
			{
				return t;
			}
		}
		return null;
	}

	public int getTrailersCount()
	{
		return mInspectTrailers.size();
	}

	/**
	 * Joins each trailer's toString with ","; setTrailersFromString splits on the same comma, so
	 * an entry only round-trips if its own text contains no comma.
	 */
	public String getTrailersAsString()
	{
		StringBuilder sb = new StringBuilder();

		for (InspectTrailer it : mInspectTrailers)
		{
			// add separator
			if (sb.length() > 0)
			{
				sb.append(",");
			}
			
			sb.append(it.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Comma-joined short forms for display; nothing in this class parses this output.
	 */
	public String getTrailersAsShortString()
	{
		StringBuilder sb = new StringBuilder();

		for (InspectTrailer it : mInspectTrailers)
		{
			ITrailer t = it.getTrailer();
			
			// add separator
			if (sb.length() > 0)
			{
				sb.append(",");
			}
			
			sb.append(t.toShortString());
		}
		return sb.toString();
	}

	/** 
	 * populate the class's trailer list based on string stored in persistent storage
	 * 
	 * @param s the persisted value from which to populate
	 */
	public void setTrailersFromString(String s)
	{
		// An empty string returns without clearing, so removeAllTrailers is the way to persist an
		// empty list.
		if (StringUtils.isEmpty(s))
		{
			return;
		}
		
		// delete current list (will rebuild it)
		mInspectTrailers.clear();

		String[] trailerArray;
		trailerArray = StringUtils.split(s, ',');
		
		InspectTrailer inspectTrailer; 
		for (String trailer : trailerArray)
		{
			inspectTrailer = new InspectTrailer();
			if (inspectTrailer.fromString(trailer))
			{
				this.addTrailer(inspectTrailer);
			}
		}		
		
		setDirty(true);
		saveString("DvirApplication.TRAILERS_INFO", getTrailersAsString());
	}

	/**
	 * Name of the most recently added trailer, or "" when none.
	 */
	public String getLastTrailerName()
	{
		String name = "";
		if (mInspectTrailers.size() > 0)
		{
			name = mInspectTrailers.get(mInspectTrailers.size() - 1).getTrailer().getName();
		}
		return name;
	}

	/**
	 * Returns a comma separated list of all trailer names associated with this inspection as a string.
	 * 
	 * @return A string containing a list of trailer names.
	 */
	public String getTrailerNameList()
	{
		StringBuilder sb = new StringBuilder();
		String separator = "";
		for (InspectTrailer inspectTrailer : mInspectTrailers)
        {
			sb.append(separator);
			sb.append(inspectTrailer.getTrailer().getName());
			separator = ", ";
        }

		return sb.toString();
	}

	public boolean isDirty()
	{
		return mDirty;
	}

	public void setDirty(boolean dirty)
	{
		this.mDirty = dirty;
	}

	/**
	 * Also clears the post-trip flag, because setInspectionDone sets both flags.
	 */
	public void setPreInspectionDone()
	{
		setInspectionDone(true, false);
	}

	public void setPostInspectionDone()
	{
		setInspectionDone(false, true);
	}

	public void clearInspectionDone()
	{
		setInspectionDone(false, false);
	}

	/**
	 * Sets and persists both flags, then ends any inspection in progress. For example,
	 * setPostInspectionDone() leaves pre false and post true.
	 */
	public void setInspectionDone(boolean preTrip, boolean postTrip)
	{
		setPreInspectionDone(preTrip);
		setPostInspectionDone(postTrip);

		finishInspection();
	}

	public boolean isPreInspectionDone()
	{
		return mPreInspectionDone;
	}

	public boolean isPostInspectionDone()
	{
		return mPostInspectionDone;
	}

	public boolean isBetweenPrePost()
	{
		return mPreInspectionDone && !mPostInspectionDone;
	}

	public void startInspection()
	{
		try
		{
			startInspection(false);
		}
		catch (InterruptedException e)
		{
			// Not using waitForCompletion, this exception will never happen
		}
	}

	/**
	 * wait() releases the monitor until finishInspection notifies, and then the flag is set again.
	 * There is no nesting count, so a second start while one is running changes nothing, and one
	 * finish ends it.
	 */
	public void startInspection(boolean waitForCompletion) throws InterruptedException
	{
		synchronized (mIsInspectionInProgressSyncObject)
		{
			if (waitForCompletion)
			{
				waitForInspectionToComplete();
			}

			if (!mIsInspectionInProgress)
			{
				// Set inspection started
				mIsInspectionInProgress = true;
			}
		}
	}

	/**
	 * Ends the in-progress state without touching the done flags.
	 */
	public void cancelInspection()
	{
		finishInspection();
	}

	public boolean isInspectionInProgress()
	{
		synchronized (mIsInspectionInProgressSyncObject)
		{
			return mIsInspectionInProgress;
		}
	}

	/**
	 * Waits until the inspection in progress is finished by another thread
	 * 
	 * @throws InterruptedException
	 */
	public void waitForInspectionToComplete() throws InterruptedException
	{
		synchronized (mIsInspectionInProgressSyncObject)
		{
			if (mIsInspectionInProgress)
			{
				mIsInspectionInProgressSyncObject.wait();
			}
		}
	}

	public void setLastInspectionStart(DTDateTime lastInspectionStart)
	{
		this.mLastInspectionStart = lastInspectionStart;
	}

	public DTDateTime getLastInspectionStart()
	{
		return mLastInspectionStart;
	}

	public void setAppId(int appId)
	{
		this.mAppId = appId;
	}

	public int getAppId()
	{
		return mAppId;
	}

	/**
	 * Example: pre-trip setting 0, post-trip setting 1, post not done and prePostMatch true gives
	 * vehiclePost true. With pre-trip on, pre must be done instead.
	 */
	public boolean isPostTripRequired(boolean prePostMatch)
	{
		DvirModule dvirModule = Config.getInstance().getDvirModule();
		boolean preTripOn = dvirModule.getVehiclePreTripInspection() != 0;
		
		// vehicle post trip is required if setting is on AND no post trip already done AND
		// ((pre-trip is on AND pre-trip already done) OR (pre-trip is off AND prePostMatch))
		boolean vehiclePost = (dvirModule.getVehiclePostTripInspection() != 0) && !isPostInspectionDone() && ((preTripOn && isPreInspectionDone()) || (!preTripOn && prePostMatch));

		// trailer post trip is required if there are inspected trailers AND trailer post is on.
		boolean trailerPost = hasPendingTrailerInspections() && dvirModule.isTrailerPostTripInspectionOn();

		return vehiclePost || trailerPost;
	}

	private void setPreInspectionDone(boolean on)
	{
		mPreInspectionDone = on;
		setDirty(true);
		saveBoolean("DvirApplication.IS_PRE_INSPECTION_DONE", on);
	}

	private void setPostInspectionDone(boolean on)
	{
		mPostInspectionDone = on;
		setDirty(true);
		saveBoolean("DvirApplication.IS_POST_INSPECTION_DONE", on);
	}

	/**
	 * notifyAll wakes every thread blocked in waitForInspectionToComplete or in
	 * startInspection(true).
	 */
	private void finishInspection()
	{
		synchronized (mIsInspectionInProgressSyncObject)
		{
			// Set inspection stopped
			if (mIsInspectionInProgress)
			{
				mIsInspectionInProgress = false;
				mIsInspectionInProgressSyncObject.notifyAll();
			}
		}
	}

	/**
	 * apply() commits to the in-memory preferences right away and writes to disk in the
	 * background.
	 */
	private void saveBoolean(String key, boolean value)
	{
		SharedPreferences app_preferences = IgnitionApp.getContext().getSharedPreferences("DvirApplication.INSPECTION_STATE_PREFERENCES_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	private void saveString(String key, String value)
	{
		SharedPreferences app_preferences = IgnitionApp.getContext().getSharedPreferences("DvirApplication.INSPECTION_STATE_PREFERENCES_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putString(key, value);
		editor.apply();				
	}
	
	/**
	 * False only when the vehicle is between pre-trip and post-trip and the post-trip setting is
	 * nonzero.
	 */
	public boolean canDisassociateVehicle()
	{
		DvirModule dvirModule = Config.getInstance().getDvirModule();
		boolean postTrip = (dvirModule.getVehiclePostTripInspection() != 0);
		
		return (!isBetweenPrePost() || !postTrip);	
	}

	public boolean isPreTripVehicleInspectionRequired()
	{
		return Config.getInstance().getDvirModule().getVehiclePreTripInspection() != 0;
	}
}
