/*
 * Builds a day-by-day review of the OBC events from HOSProcessor's UvaReviewSource, running as a
 * loader in the background. loadInBackground sorts the events by time and groups them by local
 * log-day start. It turns each event into an edited duty-status driver log entry and pairs those
 * entries into start, stop and start/stop review items. For each day it also asks getUvaGraphData
 * for graph data holding the four status totals computed by GraphicLogUtils. The result is cached
 * in mUvaReviewData, which onStartLoading redelivers before deciding whether to reload.
 */
package com.dorderix.hos.ui.uvareview.presenter;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.ui.uvareview.model.UvaReview;
import com.dorderix.hos.ui.uvareview.model.UvaReviewData;
import com.dorderix.hos.ui.uvareview.model.UvaReviewDate;
import com.dorderix.hos.ui.uvareview.model.UvaReviewGraphData;
import com.dorderix.hos.ui.uvareview.model.UvaReviewStart;
import com.dorderix.hos.ui.uvareview.model.UvaReviewStartStop;
import com.dorderix.hos.ui.uvareview.model.UvaReviewStop;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.Histogram;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.UvaReviewSource;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.module.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UvaReviewDataLoader extends AsyncTaskLoader<UvaReviewData>
{
	private static final String	LOG_TAG		= UvaReviewDataLoader.class.getSimpleName();
    /**
     * Orders entries by ascending date time and returns 0 for equal times, so the stable
     * Collections.sort keeps the source order of entries that share a timestamp.
     */
    private static final Comparator<HosEldObcEntry> ENTRY_TIME_COMPARATOR = new Comparator<HosEldObcEntry>()
    {
        @Override
        public int compare(HosEldObcEntry entry1, HosEldObcEntry entry2)
        {
            if (entry1.getDateTime().isLess(entry2.getDateTime()))
            {
                return -1;
            }
            else if (entry1.getDateTime().isGreater(entry2.getDateTime()))
            {
                return 1;
            }
            return 0;
        }
    };

	/**
	 * Set on every load from the last HOS rule, or 7 when no rule is found, and passed into every
	 * Daily and into UvaReviewData.
	 */
	private int					mLogDisplayDays;
	/**
	 * Holds the last loaded result; while it is null, onStartLoading forces a load.
	 */
	private UvaReviewData		mUvaReviewData;
	/**
	 * Chosen once, at construction, from isPrimaryDriver; it supplies the day start hour, the rule
	 * ids, the driver id and the driver sid.
	 */
	private final IDriverLog mDriverLog;
	private final boolean mIsPrimaryDriver;

	private final IDriverLogEntryFactory	mDriverLogEntryFactory;
	/**
	 * Static, so one histogram collects the getUvaGraphData durations, in seconds, from every
	 * loader instance; the bucket bounds run from 0 to 100.
	 */
	private static final Histogram			mTimeHistogram;
	static
	{
		mTimeHistogram = new Histogram();
		mTimeHistogram.addHistogramElement(0.0);
		mTimeHistogram.addHistogramElement(0.001);
		mTimeHistogram.addHistogramElement(0.01);
		mTimeHistogram.addHistogramElement(0.1);
		mTimeHistogram.addHistogramElement(1.0);
		mTimeHistogram.addHistogramElement(10.0);
		mTimeHistogram.addHistogramElement(100.0);
	}

	/**
	 * Dependencies are resolved from the container here, so the container must already hold the
	 * factory and the driver log manager when the loader is created.
	 */
	UvaReviewDataLoader(Context context, boolean isPrimaryDriver)
	{
		super(context);

        mIsPrimaryDriver = isPrimaryDriver;
        final IPortableIoC container = Container.getInstance();
        mDriverLogEntryFactory = container.resolve(IDriverLogEntryFactory.class);
        IDriverLogManager driverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLog = driverLogManager.getDriverLog(isPrimaryDriver);
	}

	@Override
	public void deliverResult(UvaReviewData data) 
	{
		// Results that arrive after a reset are dropped, and results that arrive while stopped are
		// not delivered; the copy kept in mUvaReviewData lets the next start deliver them.
		if (isReset()) 
		{ 
			return; 
		}
		if (isStarted())
		{
			super.deliverResult(data);
		}
	}
	
	@Override
	protected void onStartLoading() 
	{
	 	// Cached data is shown at once, and a reload may follow.
	 	if (mUvaReviewData != null)
		{
	 		deliverResult(mUvaReviewData);
		}
		// takeContentChanged also clears the changed flag, so each change triggers only one
		// reload.
		if (takeContentChanged() || mUvaReviewData == null) 
		{
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() 
	{
		cancelLoad();
	}

	@Override
	protected void onReset() 
	{
		// Reset only cancels the load and keeps mUvaReviewData, so a later start redelivers that
		// data.
		onStopLoading();
	}
	
	@Override
	public UvaReviewData loadInBackground()
	{
		PerformanceTimer timer = new PerformanceTimer();
		timer.start();

        final int dayStartHour = mDriverLog.getDayStartHour();

        int lastHosRuleId = mDriverLog.getLastHosRuleId();
        IHosRule lastHosRule = Config.getInstance().getHosRules().getRule(lastHosRuleId);

		UvaReviewSource uvaReviewSource = HOSProcessor.getInstance().getUvaReviewSource();
		List<HosEldObcEntry> hosOBEntries = uvaReviewSource != null ? uvaReviewSource.toAllEvents() : null;
        // A missing rule falls back to 7 display days.
        mLogDisplayDays = lastHosRule != null ? lastHosRule.getLogDisplayDays() : 7;
        Map<Long, List<HosEldObcEntry>> logEntryMap = new HashMap<>();

		long serialNum = 0L;
        // A null source leaves the map empty; the result then has no days, and serialNum stays 0
        // for the tractor lookup.
        if (hosOBEntries != null)
        {
            // Sorting first keeps each day's list in time order, which the index-based pairing
            // below depends on.
            Collections.sort(hosOBEntries, ENTRY_TIME_COMPARATOR);

            for (HosEldObcEntry obEntry : hosOBEntries)
            {
                DTDateTime dateTime;

                // A state-2 event is moved 360 s later before its day is chosen, so with day start
                // hour 0 an event at 23:57 is counted in the next day, at 00:03. This matches the
                // shift applied to the entry time further down.
                if (obEntry.getCrrHosState() == 2)
                {
                    dateTime = obEntry.getDateTime().getDateOffsetBySeconds(360);
                }
                else
                {
                    dateTime = obEntry.getDateTime();
                }

                // The map key is the local day start as returned by getTime, and every event on
                // the same log day shares it.
                Long onDutyMapKey = DTUtils.toLocal(dateTime).getDayStart(dayStartHour).getTime();

                if (!logEntryMap.containsKey(onDutyMapKey))
                {
                    logEntryMap.put(onDutyMapKey, new ArrayList<HosEldObcEntry>());
                }
                List<HosEldObcEntry> obEntryList = logEntryMap.get(onDutyMapKey);
                if (obEntryList != null)
                {
                    obEntryList.add(obEntry);
                }

                // Keeps the first non-zero serial number in time order: a zero serial on an
                // earlier entry leaves the check open for the next entry.
                if (serialNum == 0L)
                {
                    serialNum = obEntry.getSerialNumber();
                }
            }
        }
		Tractor tractor = Fleet.getInstance().getTractor(serialNum);
		// The tractor code is 2 unless the tractor is found and is HOS exempt, in which case it is
		// 3; it becomes the status of state-1 entries and a start-of-day fallback.
		int tractorHosDutyStatus = 2;
		if (tractor != null && tractor.isHosExempt())
		{
			tractorHosDutyStatus = 3;
		}

        List<Long> logKeyList = new ArrayList<>(logEntryMap.keySet());
        // Sorted keys put the days in chronological order, so uvaReviewList gets a UvaReviewDate
        // header for each day followed by that day's items.
        Collections.sort(logKeyList);

        Map<Long, UvaReviewGraphData> logGraphDataMap = new HashMap<>();
		List<UvaReview> uvaReviewList = new ArrayList<>();
		ILogEntryIdGenerator logEntryIdGenerator = Container.getInstance().resolve(ILogEntryIdGenerator.class);

        for (Long key : logKeyList)
        {
            DTDateTime localDateTime = new DTDateTime(key);
            // The key is read back as a local time and converted with fromLocal; getUvaGraphData
            // receives that converted value.
            DTDateTime onDuty = DTUtils.fromLocal(localDateTime);

            uvaReviewList.add(new UvaReviewDate(localDateTime));

            List<HosEldObcEntry> curDailyObEntries = logEntryMap.get(key);

            List<Tuple<String, IDutyStatusDriverLogEntry>> curDailyLogEntries = new ArrayList<>();

            if (curDailyObEntries == null)
            {
                continue;
            }

			// Pairing state for one day. The latest state-1 entry is kept until a later entry with
			// another state closes it into a UvaReviewStartStop. It is not cleared after pairing,
			// so every later non-1 entry pairs with the most recent state-1 entry.
			IDutyStatusDriverLogEntry prevUvaDutyStatusEntry = null;
			HosEldObcEntry prevUvaObcEntry = null;
			String prevUvaEntryId = null;
			boolean isPrevObEntry = false;

            int dailyObEntryCount = curDailyObEntries.size();
            for (int i = 0; i < dailyObEntryCount; i ++)
            {
                HosEldObcEntry obEntry = curDailyObEntries.get(i);

                // Ids come from the index within the day, which restarts at 0 each day; the "+"
                // suffix is added only to a non-empty id.
                String logEntryId = logEntryIdGenerator.generateLogEntryId(i);
                if (StringUtils.hasContent(logEntryId))
                {
                    logEntryId = logEntryId + "+";
                }

                DTDateTime uvaDateTime = obEntry.getDateTime();
                // For a state-2 event at time t, the first driver association time is used if it
                // falls within [t, t+360 s]; otherwise t+360 s is used. For example, with an event
                // at 10:00:00, an association at 10:02:00 gives 10:02:00, and an association at
                // 09:59:00 gives 10:06:00.
                if(obEntry.getCrrHosState() == 2)
                {
                    DTDateTime firstAssociationTime = VehicleApplication.getInstance().readFirstDriverAssociationTime();

                    Logger.get().i(LOG_TAG, String.format("loadInBackground(): association time: %1$s VS uvaTime: %2$s", firstAssociationTime, uvaDateTime));

                    if(firstAssociationTime.isBetweenPeriodInclusive(uvaDateTime, uvaDateTime.getDateOffsetBySeconds(360)))
                    {
                        uvaDateTime = firstAssociationTime;
                    }
                    else
                    {
                        uvaDateTime = uvaDateTime.getDateOffsetBySeconds(360);
                    }
                }

                IDutyStatusDriverLogEntry entry = mDriverLogEntryFactory.createDutyStatusDriverLogEntry(uvaDateTime, mDriverLog.getDriverId(), obEntry, mDriverLog);
                // Only editable entries are recorded and classified; other entries are skipped,
                // but isPrevObEntry is still set for them.
                if (entry instanceof IDutyStatusDriverLogEntryEdit)
                {
                    IDutyStatusDriverLogEntryEdit driverLog = (IDutyStatusDriverLogEntryEdit) entry;
                    // Marks the entry as an edit: it takes the fixed mode, origin, status and
                    // action codes, the current time as edited time, and the driver's sid as
                    // editor.
                    driverLog.setSerialNumber(obEntry.getSerialNumber());
                    driverLog.setMode(4);
                    driverLog.setRecordOrigin(4);
                    driverLog.setRecordStatus(1);
                    driverLog.setEditedTime(DTDateTime.now());
                    driverLog.setEditAction(1);
                    driverLog.setEditedBySid(mDriverLog.getDriverSid());
                    if(entry instanceof IDriverLogEntryLocation)
                    {
                        IDriverLogEntryLocation driverLogEntryLocation = (IDriverLogEntryLocation) entry;
                        // The location is taken from the OBC latitude, longitude and state code.
                        driverLogEntryLocation.setLocation(new GpsLocation(obEntry.getLatitude(), obEntry.getLongitude(), obEntry.getStateCode()), null, null);
                    }

                    curDailyLogEntries.add(new Tuple<>(logEntryId, entry));

                    // If AjObc entry is off duty
                    // And it's first AjObc entry of daily
                    // (Ex. OnDuty(-3 hour) -> Sleep(00:00) -> OffDuty(06:00))
                    if (i == 0 && obEntry.getCrrHosState() == 2)
                    {
                        driverLog.setDutyStatus(3);
                        uvaReviewList.add(new UvaReviewStop(entry, obEntry, logEntryId));
                    }
                    // If AjObc entry is on duty
                    // And it's last AjObc entry of daily
                    // (Ex. OnDuty(19:30) -> Drive(00:10) -> OffDuty(02:10) -> OnDuty(09:21)
                    else if (i == curDailyObEntries.size() - 1 && obEntry.getCrrHosState() == 1)
                    {
                        // This is the last uvaReviewEntry of day.
                        if (isPrevObEntry || curDailyObEntries.size() == 1)
                        {
                            // This branch is reached only by the last entry of a day;
                            // isPrevObEntry is true whenever i > 0, and a single-entry day passes
                            // through the size check, so the condition holds for every such entry.
                            // A trailing start becomes a UvaReviewStart and is never stored for
                            // pairing.
                            driverLog.setDutyStatus(tractorHosDutyStatus);
                            uvaReviewList.add(new UvaReviewStart(entry, obEntry, logEntryId));
                        }
                    }
                    else
                    {
                        if (obEntry.getCrrHosState() == 1)
                        {
                            driverLog.setDutyStatus(tractorHosDutyStatus);
                            prevUvaDutyStatusEntry = entry;
							prevUvaEntryId = logEntryId;
                            prevUvaObcEntry = obEntry;
                        }
                        else
                        {
                            // A non-1 state here, including a last entry in state 2, gets status 3
                            // and closes any remembered start.
                            driverLog.setDutyStatus(3);

                            if (prevUvaDutyStatusEntry != null)
                            {
	                            uvaReviewList.add(new UvaReviewStartStop(prevUvaDutyStatusEntry, prevUvaObcEntry, prevUvaEntryId,
											entry, obEntry, logEntryId));
                            }
                        }
                    }
                }

                isPrevObEntry = true;
            }
            // Graph data is built even when every entry of the day was skipped, and then has an
            // empty entry list.
            UvaReviewGraphData uvaGraphData = getUvaGraphData(onDuty, curDailyLogEntries, tractorHosDutyStatus);
            logGraphDataMap.put(key, uvaGraphData);
        }

        // Stored so that onStartLoading can redeliver it without reloading.
        mUvaReviewData = new UvaReviewData(logGraphDataMap, uvaReviewList, mLogDisplayDays);

		return mUvaReviewData;
	}

	private UvaReviewGraphData getUvaGraphData(DTDateTime currentTime, List<Tuple<String, IDutyStatusDriverLogEntry>> logEntries, int tractorHosDutyStatusCode)
	{
		PerformanceTimer timer = new PerformanceTimer();
		timer.start();
		Logger.get().i(LOG_TAG, String.format("getUvaGraphData(): current local date %1$s", DTUtils.toLocal(currentTime)));

        int dayStartHour = mDriverLog.getDayStartHour();

		// This is one second past the local day end, converted back; it is used only minus one
		// second, to find the rule in force at the day's last moment.
		DTDateTime endOfDay = DTUtils.fromLocal(DTUtils.toLocal(currentTime).getDayEnd(dayStartHour)).getDateOffsetBySeconds(1);
		Logger.get().z(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): Point1=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

		ArrayList<IDriverLogEntry> driverLogEntries = new ArrayList<IDriverLogEntry>();
		ArrayList<IDriverLogEntry> originalDriverLogEntries = new ArrayList<IDriverLogEntry>();
		ArrayList<IDriverLogEntry> logDetails = new ArrayList<IDriverLogEntry>();

		ArrayList<IDriverLogEntry> originalLogDetails = new ArrayList<IDriverLogEntry>();
		ArrayList<IDriverLogEntry> logDetailsESS = new ArrayList<IDriverLogEntry>();

        List<String> logEntryIdList = new ArrayList<>();

        IDutyStatusDriverLogEntry firstUvaEntry = null;

        // The same entry reference goes into every list, so the current and original lists start
        // out identical.
        for (int i = 0; i < logEntries.size(); i ++)
        {
            Tuple<String, IDutyStatusDriverLogEntry> tuple = logEntries.get(i);

            IDutyStatusDriverLogEntry logEntry = tuple.getSecond();

            logEntryIdList.add(tuple.getFirst());

            if (i == 0)
            {
                firstUvaEntry = logEntry;
            }

			addDriverLogEntryToDriverLogEntries(logEntry, driverLogEntries, originalDriverLogEntries);
			addDriverLogEntryToLogDetailNormalList(logEntry, logDetails, originalLogDetails, logDetailsESS);
        }

		Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): AddedLogDetail=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

		int dutyStatusCodeAtStartOfDay;
        // An empty day starts at 0. Otherwise a first entry with status 2 maps to 3, and any other
        // status maps to the tractor code. For example, with a non-exempt tractor (code 2), a
        // first state-1 entry has status 2 and the day starts at 3, while a first state-2 entry
        // has status 3 and the day starts at 2.
        if (firstUvaEntry == null)
        {
            dutyStatusCodeAtStartOfDay = 0;
        }
        else
        {
            int firstUvaEntryDutyStatus = firstUvaEntry.getDutyStatus();
            dutyStatusCodeAtStartOfDay = (firstUvaEntryDutyStatus == 2) ? 3 : tractorHosDutyStatusCode;
        }

		// Get the driver's duty times.
		GraphicLogUtils.calculateFourStatusTime(driverLogEntries, currentTime, dutyStatusCodeAtStartOfDay, dayStartHour);

		// These totals are read right after calculateFourStatusTime for this day, so that call
		// must come first.
		int offDutySeconds = GraphicLogUtils.getDailyOffDutySeconds();
		int sleeperBerthSeconds = GraphicLogUtils.getDailySleeperBerthSeconds();
		int drivingSeconds = GraphicLogUtils.getDailyDriveSeconds();
		int onDutySeconds = GraphicLogUtils.getDailyOnDutySeconds();
		Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): currentDailyCalc=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        int ruleId = mDriverLog.getLastHosRuleIdByTime(endOfDay.getDateOffsetBySeconds(-1));
		IHosRule rule = Config.getInstance().getHosRules().getRule(ruleId);
		// A rule id with no matching rule yields an empty abbreviation.
		String ruleAbbrevation = rule != null ? rule.getRuleAbbreviation() : "";
		Logger.get().z(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): ruleInfo=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

		String driverInfo = GraphicLogUtils.getDriverInfo(mIsPrimaryDriver);
		String vehicleName = GraphicLogUtils.getLinkedVehicleName();
		Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): vehicle=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

		// The graph date is the given time converted to local and straight back.
		UvaReviewGraphData uvaGraphData = new UvaReviewGraphData(DTUtils.fromLocal(DTUtils.toLocal(currentTime)), driverInfo, vehicleName, logEntryIdList);

		// The current Daily carries the computed totals; the original Daily gets the same entries
		// with all four totals set to 0.
		uvaGraphData.addCurrentDaily(uvaGraphData.new Daily(ruleAbbrevation, mLogDisplayDays, offDutySeconds, sleeperBerthSeconds, drivingSeconds, onDutySeconds, driverLogEntries, logDetails, dutyStatusCodeAtStartOfDay, true));
		uvaGraphData.addOriginalDaily(uvaGraphData.new Daily(ruleAbbrevation, mLogDisplayDays, 0, 0, 0, 0, originalDriverLogEntries, originalLogDetails, dutyStatusCodeAtStartOfDay, true));

		Logger.get().i(LOG_TAG, "getUvaGraphData(): daily log details count = " + logDetails.size());
		Logger.get().i(LOG_TAG, "getUvaGraphData(): daily driver log entries count = " + driverLogEntries.size());

		double dailyTime = timer.getElapsedTimeAtThisPointFromStart();
		Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): total=%1$.6fs", dailyTime));
		// The static histogram is shared by every loader instance.
		mTimeHistogram.addValue(dailyTime);
		Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): DailyDataLoad=%1$s", mTimeHistogram));

		return uvaGraphData;
	}

    private void addDriverLogEntryToDriverLogEntries(IDriverLogEntry logEntry, List<IDriverLogEntry> driverLogEntries, List<IDriverLogEntry> originalDriverLogEntries)
    {
        driverLogEntries.add(logEntry);
        originalDriverLogEntries.add(logEntry);
    }

    private void addDriverLogEntryToLogDetailNormalList(IDriverLogEntry driverLogEntry, List<IDriverLogEntry> logDetails, List<IDriverLogEntry> originalLogDetails, List<IDriverLogEntry> logDetailsESS)
    {
        logDetails.add(driverLogEntry);
        originalLogDetails.add(driverLogEntry);
        logDetailsESS.add(driverLogEntry);
    }
}
