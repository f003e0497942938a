package com.dorderix.hos.logview;

import android.content.Context;
import android.os.Handler;

import androidx.core.util.Pair;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.geo.contract.GeoConstants;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.hos.R;
import com.dorderix.hos.contract.logview.ILogViewDataGenerator;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTInterval;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.Histogram;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.MainHandler;
import com.dorderix.xrselddatafile.contract.IEldDataFile;
import com.dorderix.xrselddatafile.contract.IEldDataFileBuilder;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.dorderix.xrselddatafile.contract.IEldEnginePowerUpDownData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.entity.Carrier;
import com.pelrarel.ignition.application.hos.graphiclog.logic.DaySummary;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.util.DriverHistoryUtils;
import com.pelrarel.ignition.service.thread.ServiceThread;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverCoDrivers;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Generates the information used in the log view of a log view model.
 */
public class LogViewDataGenerator extends ServiceThread implements ILogViewDataGenerator
{
   //region Private Nested Classes
   /**
    * Wrapper for information to be passed back to utility methods.
    */
   private static class SymbolUnitInfo
   {
      /**
       * Counts the added entries numbered so far at the current add position; getLogDetailSymbol
       * resets it to 0 whenever the position changes and appends it after the position's id, so
       * the second added entry anchored to the same original gets a suffix of 2.
       */
      private int mAddCount = 0;
      /**
       * Index in the sorted original detail list that the most recent added entry was anchored to;
       * getLogDetailSymbolList resets it to 0 at the start of each list.
       */
      private int mAddPosition = 0;
      /**
       * Distance text written by whichever header builder runs; it stays empty if that builder
       * throws before its distance row, and getLogViewDataForDay passes it to the LogViewData
       * constructor.
       */
      private String mDistanceThisDayInUnitText = "";

      int getAddCount()
      {
         return mAddCount;
      }

      void setAddCount(int addCount)
      {
         mAddCount = addCount;
      }

      void incrementAddCount()
      {
         mAddCount++;
      }

      int getAddPosition()
      {
         return mAddPosition;
      }

      void setAddPosition(int addPosition)
      {
         mAddPosition = addPosition;
      }

      public void incrementAddPosition()
      {
         mAddPosition++;
      }

      String getDistanceThisDayInUnitText()
      {
         return mDistanceThisDayInUnitText;
      }

      void setDistanceThisDayInUnitText(String distanceThisDayInUnitText)
      {
         mDistanceThisDayInUnitText = distanceThisDayInUnitText;
      }
   }
   //endregion Private Nested Classes

   //region Members
   private static final String LOG_TAG = LogViewDataGenerator.class.getSimpleName();

   /**
    * Pattern for the US record date and date-of-display rows; getDailyHeader copies the local
    * wall-clock fields into a UTC Calendar and formats in UTC, so the printed digits are the local
    * date.
    */
   private static final String DATE_FORMAT_TO_USE = "dd-MMM-yy";
   /**
    * Canadian date-of-RODS pattern; the formatter is set to UTC, the same zone the US header
    * formats its local fields in.
    */
   private static final String CANADIAN_DATE_FORMAT_TO_USE = "MM-dd-yy";
   /**
    * Canadian current date and time pattern with a 24-hour clock, used both when the header is
    * built and when getLogViewData refreshes that row on a cached day.
    */
   private static final String CANADIAN_CURRENT_DATE_FORMAT_TO_USE = "MM-dd-yy HH:mm:ss";
   /**
    * Unit suffix for every kilometre value written in the Canadian rows and in the distance text
    * stored on SymbolUnitInfo.
    */
   private static final String KILOMETERS_UNITS = "km";
   /**
    * Joins the non-empty manifest, shipper, route and load values in the US shipper row.
    */
   private static final String DISPLAY_SEPARATOR = "; ";

   private static final int DEFAULT_OPERATING_ZONE = 1;

   /**
    * Position of the current date and time row in the Canadian header: getCanadianDailyHeader
    * first adds date of RODS, day start, UTC offset, current location and output file comment, so
    * that row lands at index 5, and getLogViewData overwrites that index when serving a cached
    * day; reordering rows in the builder must keep this value in step.
    */
   private static final int CAN_CURRENT_DATE_AND_TIME_HEADER_INDEX = 5;

   /**
    * Collaborators resolved once from the container in the constructor and shared by every thread
    * that calls into this object.
    */
   private final IPortableIoC mContainer                        ;
   private final Context mApplicationContext                    ;
   private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
   private final IPubSub mPubSub                                ;
   /**
    * Used only to post the event subscription and unsubscription, so both run on the main looper
    * rather than on the caller's thread.
    */
   private final Handler mMainThreadHandler                     ;
   private final IGeoTag mGeoTag                                ;


   /**
    * Session and log for the driver chosen in start; getLogViewData and run dereference them right
    * away, so start must be called before either.
    */
   private DriverSession mDriverSession                 ;
   private IDriverLog mDriverLog                        ;
   /**
    * Copy of the log's driver id taken in start, used for driver lookups, driver history and the
    * HOS module in the header builders.
    */
   private String mDriverId                             ;
   /**
    * Chooses which driver's log, session and HOS results are used, and filters
    * DriverLogDataChanged events so this instance reacts only to its own driver.
    */
   private boolean mIsPrimaryDriver                     ;
   /**
    * Time printed in the Canadian current date and time row; getLogViewData sets it to now when it
    * builds today, run sets it to the current local time when it reaches yesterday, and that value
    * is then reused for every older day built in the pass and for cached days served later.
    */
   private DTDateTime mHeaderTimestampLocal = null      ;
   /**
    * True while run is idle; getLogViewData reads it on a cache miss to decide whether the thread
    * must be woken for that request.
    */
   private boolean mWaitForCacheUpdate                  ;
   /**
    * When true, run skips the full walk over the window and only builds days that have callbacks
    * waiting; run clears it after each pass and updateData clears it so a data change always gets
    * a full rebuild.
    */
   private boolean mCalculateOnlyCallbacks              ;
   /**
    * Guarded by mCommonSyncObject; run sets it false and back to true inside one synchronized
    * block, so outside that block it is false only until the first pass has computed the window
    * fields.
    */
   private boolean mCommonInitialized                   ;
   /**
    * Number of days in the window still shown as not certified, computed in run and copied into
    * every LogViewData built afterwards.
    */
   private int mNotCertifiedCount                       ;

   /**
    * Day start hour, display day count and window bounds are computed by run under
    * mCommonSyncObject and read by getLogViewDataForDay and the header builders for every day.
    */
   private int mDayStartHour                        ;
   private int mLogDisplayDays                      ;
   private DTDateTime mLogDisplayStartUtc               ;
   private DTDateTime mLogDisplayEndUtc                 ;
   /**
    * Start of the fixed 14-day unidentified window in local time; days on or after it are flagged
    * as after the free-form period in LogViewData.
    */
   private DTDateTime mUnidentifiedLogDisplayStartInLocal ;

   /**
    * The moment treated as now by the last call to updateNowAndEnd; used for the paper log lookup,
    * for deciding which day is today and in the US header's date of display.
    */
   private DTDateTime mNowUtc;
   private DTDateTime mNowLocal;

   /**
    * Guards mLogViewData, mCallbacks and mUpdateCacheQueue together, so a lookup followed by
    * registration in getLogViewData and a store followed by callback removal in run cannot
    * interleave and lose a request.
    */
   private final Object mSyncObject                      = new Object();
   /**
    * Guards the window fields and mCommonInitialized while run recomputes them, and the today path
    * of getLogViewData while it builds with them.
    */
   private final Object mCommonSyncObject                = new Object();
   /**
    * Built days keyed by the UTC value run passes in, i.e. DTUtils.fromLocal of a local day start;
    * a request hits only when the caller's key equals that value. updateData empties it on every
    * log change.
    */
   private final Map<DTDateTime, LogViewData> mLogViewData   = new ConcurrentHashMap<DTDateTime, LogViewData>();
   /**
    * One pending callback per requested day; a second request for the same day before it is served
    * replaces the first, which is then never called.
    */
   private final Map<DTDateTime, Callback> mCallbacks        = new ConcurrentHashMap<DTDateTime, Callback>();
   /**
    * Only its emptiness matters: start and updateData add an entry and run drains it at the start
    * of each pass, so several changes in quick succession produce a single rebuild.
    */
   private final Queue<Boolean> mUpdateCacheQueue        = new ConcurrentLinkedQueue<Boolean>();

   /**
    * Shared by all instances; each getLogViewDataForDay that completes adds its elapsed time here,
    * and the static block registers the values 0 and 0.001 through 100 in tenfold steps.
    */
   private final static Histogram mTimeHistogram = new Histogram();

   static
   {
      mTimeHistogram.addHistogramElement(0.0);
      mTimeHistogram.addHistogramElement(0.001);
      mTimeHistogram.addHistogramElement(0.01);
      mTimeHistogram.addHistogramElement(0.1);
      mTimeHistogram.addHistogramElement(1.0);
      mTimeHistogram.addHistogramElement(10.0);
      mTimeHistogram.addHistogramElement(100.0);
   }

   /**
    * Values a serialized deferral day maps to in getCanadianDeferralDayForDailyHeader: 2 gives day
    * 1, 4 gives day 2, anything else gives 0.
    */
   private static final int CAN_NO_DEFERRAL_FOR_DAILY_HEADER = 0;
   private static final int CAN_DEFERRAL_DAY_1_FOR_DAILY_HEADER = 1;
   private static final int CAN_DEFERRAL_DAY_2_FOR_DAILY_HEADER = 2;


   /**
    * Diagnostic code compared with the day summary's code in both headers to fill the unidentified
    * driving records row; the US header also falls back to it when the code does not parse.
    */
   private static final int UNIDENTIFIED_DRIVER_RECORD_CODE = 5;
   /**
    * Length in days of the unidentified window, and also the display day count for Canadian
    * drivers when no HOS rule is found.
    */
   private static final int UNIDENTIFIED_DISPLAY_DAYS = 14;
   /**
    * Cap on how many trailer tokens getCanadianHeaderTrailerNames examines.
    */
   private static final int MAX_CANADIAN_HEADER_TRAILERS = 3;

   /**
    * Listens for when the driver's log data changes.
    */
   private final IEvent<DriverLogDataChanged> mDriverLogDataChanged = new IEvent<DriverLogDataChanged>()
   {
      @Override
      public void onEvent(DriverLogDataChanged event)
      {
         Logger.get().z(LOG_TAG, String.format("Event<DriverLogDataChanged>(): isPrimaryDriver = (%1$b)", event.isPrimaryDriver()));

         // The event carries which driver changed; only a match with this instance's driver
         // triggers updateData, so changes for the other driver leave this cache intact.
         if (event.isPrimaryDriver() == mIsPrimaryDriver)
         {
            updateData();
         }
      }
   };

   //==========================================================================
   // Sorting classes for log detail entries.
   //==========================================================================
   private static final Comparator<ICertificationOfRecordsDriverLogEntry> CERTIFICATION_TIME_COMPARATOR = new Comparator<ICertificationOfRecordsDriverLogEntry>()
   {
      @Override
      public int compare(ICertificationOfRecordsDriverLogEntry e1, ICertificationOfRecordsDriverLogEntry e2)
      {
         // Orders certifications by the day they certify, then by when the certification was
         // recorded; getLocalCertificationDate is dereferenced without a null check.
         DTDateTime dt1 = e1.getLocalCertificationDate();
         DTDateTime dt2 = e2.getLocalCertificationDate();

         int diff;

         if (dt1.isLess(dt2))
         {
            diff = -1;
         }
         else if (dt1.isGreater(dt2))
         {
            diff = 1;
         }
         else
         {
            // Same certified day: fall back to the recording timestamps, and treat the pair as
            // equal when either is missing.
            dt1 = e1.getTimestamp();
            dt2 = e2.getTimestamp();

            if ((dt1 != null) && (dt2 != null))
            {
               diff = dt1.compareTo(dt2);
            }
            else
            {
               diff = 0;
            }
         }

         return diff;
      }
   };

   // Sort entries by event (edit) time recorded time.  Includes edited entries and non-edited entries.
   private static final Comparator<IDriverLogEntry> EVENT_EDITED_TIME_COMPARATOR = new Comparator<IDriverLogEntry>()
   {
      @Override
      public int compare(IDriverLogEntry e1, IDriverLogEntry e2)
      {
         // Starts from each entry's timestamp; the checks below replace it with the edited time
         // for edit-capable entries that have one.
         DTDateTime dt1 = e1.getTimestamp();
         DTDateTime dt2 = e2.getTimestamp();

         // Use the edited time (if they exist), for both dt1, and dt2.
         if (e1 instanceof IDriverLogEntryEdit)
         {
            IDriverLogEntryEdit editPermissible = (IDriverLogEntryEdit) e1;

            if (editPermissible.getEditedTime() != null)
            {
               dt1 = editPermissible.getEditedTime();
            }
         }

         if (e2 instanceof IDriverLogEntryEdit)
         {
            IDriverLogEntryEdit editPermissible = (IDriverLogEntryEdit) e2;

            if (editPermissible.getEditedTime() != null)
            {
               dt2 = editPermissible.getEditedTime();
            }
         }

         // Entries with a missing time on either side compare equal, so Collections.sort, which is
         // stable, keeps their existing order.
         int diff = 0;
         if ((dt1 != null) && (dt2 != null))
         {
            if (dt1.isLess(dt2))
            {
               diff = -1;
            }
            else if (dt1.isGreater(dt2))
            {
               diff = 1;
            }
         }

         return diff;
      }
   };
   //endregion

   //--------------------------------------------------------------------------
   /**
    * Constructor.
    */
   //--------------------------------------------------------------------------
   public LogViewDataGenerator()
   {
      super();

      setTag(LOG_TAG);

      // Resolve dependencies.
      mContainer = Container.getInstance();
      // A MainHandler is assigned to a Handler field, so it is used through the plain Handler API
      // for posting.
      mApplicationContext        = mContainer.resolve(Context.class);
      mDriverLogDatabaseManager  = mContainer.resolve(IDriverLogDatabaseManager.class);
      mPubSub                    = mContainer.resolve(IPubSub.class);
      mMainThreadHandler      = mContainer.resolve(MainHandler.class);
      mGeoTag                    = mContainer.resolve(IGeoTag.class);

      // A new instance starts idle with no common state computed and no days counted; start must
      // come before any request.
      mWaitForCacheUpdate              = false;
      mCalculateOnlyCallbacks = false;
      mCommonInitialized            = false;
      mNotCertifiedCount            = 0;
   }

   //region ILogViewDataGenerator Implementation
   //--------------------------------------------------------------------------
   /**
    * @see com.dorderix.hos.contract.logview.ILogViewDataGenerator#start(boolean)
    */
   //--------------------------------------------------------------------------
   @Override
   public void start(boolean isPrimaryDriver)
   {
      // The log is fetched for the chosen slot before its driver id is read, and the session comes
      // from LoginApplication for the same slot.
      mIsPrimaryDriver = isPrimaryDriver;
      IDriverLogManager logManager = mContainer.resolve(IDriverLogManager.class);
      mDriverLog = logManager.getDriverLog(mIsPrimaryDriver);
      mDriverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);

      mDriverId = mDriverLog.getDriverId();

      // Subscribe to data changes. Generate the data for the current log.
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            // The subscription runs later on the main thread, so run may start its first pass
            // before any event can arrive; the queue entry added below makes that pass rebuild
            // without waiting for one.
            mPubSub.subscribe(mDriverLogDataChanged, Mode.Background);
         }
      });

      // Clearing first drops entries left from an earlier start, then one entry guarantees run's
      // first pass rebuilds the cache.
      mUpdateCacheQueue.clear();
      mUpdateCacheQueue.add(true);

      // Calls the inherited no-argument start, separate from this start(boolean).
      start();
   }

   //--------------------------------------------------------------------------
   /**
    * @see com.dorderix.hos.contract.logview.ILogViewDataGenerator#stop()
    */
   //--------------------------------------------------------------------------
   @Override
   public void stop()
   {
      // Unsubscribing is posted, so an event arriving before the main thread runs it can still
      // reach updateData on a stopping instance.
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            mPubSub.unsubscribe(mDriverLogDataChanged);
         }
      });

      // After the stop, builders see canRun false and return null, so the day being built at that
      // moment can reach its waiting callback as null.
      super.stop();
   }


   //--------------------------------------------------------------------------
   /**
    * @see com.dorderix.hos.contract.logview.ILogViewDataGenerator#getLogViewData(DTDateTime, Callback)
    */
   //--------------------------------------------------------------------------
   @Override
   public void getLogViewData(DTDateTime aDisplayDayUtc, Callback callback)
   {
      Logger.get().d(LOG_TAG, String.format("getLogViewData(%1$s)", aDisplayDayUtc));

      LogViewData logViewData = null;
      boolean commonInitialized = false;

      // Today, the day start hour and the window length are computed here instead of read from
      // run's fields because the branch must be chosen before waiting on mCommonSyncObject; the
      // formula matches run's.
      DTDateTime nowLocal = DTUtils.toLocal(DTDateTime.now());

      int dayStartHour = mDriverLog.getDayStartHour();
      DTDateTime displayDayLocal = DTUtils.toLocal(aDisplayDayUtc);

      int ruleType = mDriverLog.getLastHosRuleId();

      IHosRule hosRule = Config.getInstance().getHosRules().getRule(ruleType);

      // With no rule found, a US driver gets 7 days and a Canadian driver 14.
      int dayCount = (hosRule != null) ? hosRule.getLogDisplayDays() : getDefaultLogDays();

      // Example: day start hour 0, 7 days and now on day D at 10:00 give a start of D-7 at 00:00,
      // so a request for D or D-8 is built directly while D-1 through D-7 come from the cache.
      DTDateTime logDisplayStartLocal = nowLocal.getDayStart(dayStartHour).getDateOffsetByDays(-dayCount);

      Logger.get().z(LOG_TAG, String.format("getLogViewData(): nowLocal(%1$s)", nowLocal));
      Logger.get().d(LOG_TAG, String.format("getLogViewData(): displayDayLocal(%1$s)", displayDayLocal));
      Logger.get().d(LOG_TAG, String.format("getLogViewData(): logDisplayStartLocal(%1$s)", logDisplayStartLocal));

      // Today is never cached by run, and neither are days before the window because run's build
      // loop stops at the window start; both are built here on the caller's thread.
      if ( (nowLocal.isSameDate(displayDayLocal, dayStartHour)) ||
           (displayDayLocal.isLessDate(logDisplayStartLocal, dayStartHour)) )
      {
         Logger.get().d(LOG_TAG, "getLogViewData(): in if same as today");

         // Wait until the common values have been calculated by the service thread.
         while (!commonInitialized)
         {
            synchronized(mCommonSyncObject)
            {
               if (mCommonInitialized)
               {
                  commonInitialized = true;

                  // Refreshes now and the window end under the lock, so today's build uses the
                  // current moment instead of the time of run's last pass; run's later builds read
                  // these refreshed values too.
                  updateNowAndEnd();

                  if (mDriverLog.isLastOperatingZoneCanadian())
                  {
                     // Stored in the shared field as well, so cached days served afterwards show
                     // this same time in their current date and time row.
                     mHeaderTimestampLocal = nowLocal;

                     logViewData = getLogViewDataForDay(aDisplayDayUtc, nowLocal);

                     if (logViewData != null)
                     {
                        // The show-unidentified flag is set only for Canadian days; US days keep
                        // the LogViewData default.
                        logViewData.setShowUnidentified(VehicleApplication.getInstance().isInState(8448));
                     }
                  }
                  else
                  {
                     // The US header has no current-time row, so no timestamp is passed.
                     logViewData = getLogViewDataForDay(aDisplayDayUtc, null);
                  }
               }
               else
               {
                  GenUtils.pause(10L);
               }
            }
         }
      }
      else
      {
         Logger.get().d(LOG_TAG, "getLogViewData(): Not in if");

         synchronized(mSyncObject)
         {
            // Lookup and registration share the lock run uses to store days and take callbacks, so
            // a day cannot be stored between this miss and the put below.
            logViewData = mLogViewData.get(aDisplayDayUtc);

            if (logViewData == null)
            {
               // If run is busy instead of idle, this request is still served: run's next loop
               // iteration sees a non-empty mCallbacks and skips the wait.
               mCallbacks.put(aDisplayDayUtc, callback);

               if (mWaitForCacheUpdate)
               {
                  // Only the waiting days need building, so run is told to skip the full window
                  // walk on this pass.
                  mCalculateOnlyCallbacks = true;

                  wakeUpThread();
               }

            }
            else if (!logViewData.getHeader().isEmpty())
            {
               if (mDriverLog.isLastOperatingZoneCanadian())
               {
                  // Copies the header row by row, replacing the current odometer and current
                  // engine hours rows, found by label text, with fresh readings; each add at index
                  // i appends because the new list already holds i rows.
                  List<Pair<String, String>> oldHeader = logViewData.getHeader();
                  List<Pair<String, String>> newHeader = new ArrayList<Pair<String, String>>();
                  int len = oldHeader.size();

                  for (int i = 0; i < len; i++)
                  {
                     if (oldHeader.get(i).first.equals(mApplicationContext.getString(R.string.canadian_hos_daily_summary_cur_total_distance)))
                     {
                        newHeader.add(i, getCurrentOdometerInKm());
                     }
                     else if (oldHeader.get(i).first.equals(mApplicationContext.getString(R.string.canadian_hos_daily_summary_cur_total_engine_hours)))
                     {
                        newHeader.add(i, getCurrentEngineHours());
                     }
                     else
                     {
                        newHeader.add(i, oldHeader.get(i));
                     }
                  }

                  // The cached object itself is modified, so later hits for this day see the
                  // refreshed rows too.
                  logViewData.setHeader(newHeader);

                  // Uses the timestamp stored by the last today build or run pass, or now if none
                  // has been stored yet.
                  Date headerDateTime = (mHeaderTimestampLocal != null) ? new Date(mHeaderTimestampLocal.getTime()) : new Date(DTUtils.toLocal(DTDateTime.now()).getTime());

                  SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(CANADIAN_CURRENT_DATE_FORMAT_TO_USE, Locale.getDefault());

                  // Formatted in UTC as in getCanadianDailyHeader, so both paths print the same
                  // digits for the same stored value.
                  dateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                  String value = dateTimeFormatter.format(headerDateTime);

                  Pair<String, String> canadianCurrentTimeAndDate = Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_current_date_and_time), value);

                  // Replaces the current date and time row at index 5 of the header list just set
                  // on the object.
                  logViewData.getHeader().set(CAN_CURRENT_DATE_AND_TIME_HEADER_INDEX, canadianCurrentTimeAndDate);
               }
            }
         }
      }

      // On the direct and cache-hit paths the callback runs on the caller's thread before this
      // method returns; on a miss it runs later on the service thread. A direct build that returns
      // null because the thread stopped calls nothing.
      if (logViewData != null)
      {
         callback.onLogViewDataReady(logViewData);
      }
      else
      {
         Logger.get().d(LOG_TAG, "getLogViewData(): No logViewData");
      }
   }
   //endregion

   /**
    * Returns current odometer in km as onscreen Pair key-value
    *
    * @return Pair<String, String>   Current odometer reading
    */
   private Pair<String, String> getCurrentOdometerInKm()
   {
      // Reads whether a vehicle is associated; without one the row value is left as the formatted
      // empty pattern.
      boolean isVehicleAssociated = VehicleApplication.getInstance().isVehicleAssociated();

      String currentOdometerText = String.format("", KILOMETERS_UNITS);

      if (isVehicleAssociated)
      {
         AvlData avlData = IgnitionGlobals.getValidatedAvl();

         // A missing validated AVL sample gives a reading of 0, so the row prints 0 km rather than
         // staying blank.
         float currentOdometerInMiles = (avlData != null) ? avlData.getOdometer() : 0;

         // The reading is treated as miles, converted with GeoUtils.milesToKm and rounded to whole
         // kilometres, e.g. a converted 160.6 prints as 161 km.
         long currentOdometerInKm = Math.round(GeoUtils.milesToKm(currentOdometerInMiles));

         currentOdometerText = String.format(Locale.CANADA, "%1$d %2$s", currentOdometerInKm, KILOMETERS_UNITS);
      }

      return Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_cur_total_distance), currentOdometerText);
   }

   /**
    * Returns current engine hours as onscreen Pair key-value
    *
    * @return Pair<String, String>   Current engine hours reading
    */
   private Pair<String, String> getCurrentEngineHours()
   {
      boolean isVehicleAssociated = VehicleApplication.getInstance().isVehicleAssociated();

      // Starts with the label and an empty value, which is what the row shows when no vehicle is
      // associated.
      Pair<String, String> currentEngineHoursText = Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_cur_total_engine_hours), "");

      if (isVehicleAssociated)
      {
         AvlData avlData = IgnitionGlobals.getValidatedAvl();
         float currentEngineHoursTotal = (avlData != null) ? avlData.getTotalEngineHours() : 0;
         // Rounds to one decimal: 1234.56 scales to 12345.6, Math.round gives 12346 and dividing
         // gives 1234.6; a missing AVL sample shows 0.0.
         double currentEngineHoursRoundedToValue = Math.round(currentEngineHoursTotal * 10D) / 10D;
         currentEngineHoursText = Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_cur_total_engine_hours), String.valueOf(currentEngineHoursRoundedToValue));
      }

      return currentEngineHoursText;
   }

   //--------------------------------------------------------------------------
   /**
    * Default log data.
    *
    * @return The default log days.
    */
   //--------------------------------------------------------------------------
   private int getDefaultLogDays()
   {
      // Fallback when the current HOS rule id resolves to no rule: 14 days in a Canadian zone, 7
      // otherwise.
      return mDriverLog.isLastOperatingZoneCanadian() ? UNIDENTIFIED_DISPLAY_DAYS : 7;
   }

   //--------------------------------------------------------------------------
   /**
    * Refresh HOS Rule calc results.
    */
   //--------------------------------------------------------------------------
   private void updateData()
   {
      Logger.get().z(LOG_TAG, String.format("updateData(): Update requested (%1$b)", mIsPrimaryDriver));

      // Clearing the cache and queuing the rebuild under one lock means a concurrent
      // getLogViewData either reads the old entry before the clear or misses and registers a
      // callback that the rebuild answers.
      synchronized(mSyncObject)
      {
         mLogViewData.clear();

         mUpdateCacheQueue.add(true);
      }

      // A change to the log must rebuild every day, so a pending callbacks-only request is turned
      // into a full pass.
      mCalculateOnlyCallbacks = false;

      wakeUpThread();
   }

   //--------------------------------------------------------------------------
   /**
    * @see com.pelrarel.ignition.service.thread.ServiceThread#run()
    */
   //--------------------------------------------------------------------------
   @Override
   public void run()
   {
      // Each iteration is one pass: wait for work, recompute the shared window and certification
      // count, then build days and answer callbacks.
      while (canRun())
      {
         boolean updateCache = false;

         synchronized(mSyncObject)
         {
            // Work exists if a rebuild was queued or a request is waiting; the idle flag is
            // written under the same lock so a concurrent cache miss reads a value consistent with
            // this check.
            updateCache = ((mUpdateCacheQueue.size() != 0) || (mCallbacks.size() != 0));
            mWaitForCacheUpdate = !updateCache;
         }

         if (!updateCache)
         {
            try
            {
               mWaitForCacheUpdate = true;

               // The thread idles here; getLogViewData and updateData call wakeUpThread after
               // queuing work.
               waitForStop(0);
            }
            catch (InterruptedException e)
            {
               Logger.get().e(LOG_TAG, "waitForStop failed.", e);
            }
         }

         // From here the thread counts as busy, so a cache miss in getLogViewData neither sets the
         // callbacks-only flag nor wakes the thread, and its callback is left for this or the next
         // pass.
         mWaitForCacheUpdate = false;

         synchronized(mSyncObject)
         {
            // The queue is drained but callbacks are not; they are removed one by one as their
            // days are built, so requests arriving during the pass are not lost.
            updateCache = ((mUpdateCacheQueue.size() != 0) || (mCallbacks.size() != 0));

            mUpdateCacheQueue.clear();
         }

         // canRun is checked again because the wait may have ended with a stop.
         if (updateCache && canRun())
         {
            LogViewData logViewData = null;
            DTDateTime dayLocal = null;
            DTDateTime logDisplayStartLocal = null;

            DTDateTime todayLocal = null;

            synchronized(mCommonSyncObject)
            {
               // No other thread can see this false value, since readers take the same lock and it
               // is set true again before the block ends.
               mCommonInitialized = false;
               mDayStartHour = mDriverLog.getDayStartHour();

               int ruleType = mDriverLog.getLastHosRuleId();

               IHosRule hosRule = Config.getInstance().getHosRules().getRule(ruleType);

               // Same rule lookup and fallback as getLogViewData, so both agree on the window
               // length.
               mLogDisplayDays = (hosRule != null) ? hosRule.getLogDisplayDays() : getDefaultLogDays();

               updateNowAndEnd();

               DTDateTime logDisplayEndLocal = DTUtils.toLocal(mLogDisplayEndUtc);

               // Example: day start hour 0, 7 display days and now on day D at 15:00 give a start
               // of D-7 at 00:00; the count loop below then visits D-7 through D, eight days.
               logDisplayStartLocal = logDisplayEndLocal.getDayStart(mDayStartHour).getDateOffsetByDays(-mLogDisplayDays);
               mLogDisplayStartUtc = DTUtils.fromLocal(logDisplayStartLocal);

               // The unidentified window is always 14 days back, whatever the rule's display days.
               mUnidentifiedLogDisplayStartInLocal = logDisplayEndLocal.getDayStart(mDayStartHour).getDateOffsetByDays(-UNIDENTIFIED_DISPLAY_DAYS);

               List<IDriverLogEntry> entries;

               // One query covers the whole window and the loop below filters it per day instead
               // of querying each day; Canadian zones use the Canada-specific interval query.
               if (mDriverLog.isLastOperatingZoneCanadian())
               {
                  DTInterval dtInterval = new DTInterval(mLogDisplayStartUtc, mLogDisplayEndUtc);
                  entries = mDriverLog.getCanadaHosGraphicLogEntriesInclusive(dtInterval, -2);
               }
               else
               {
                  entries = mDriverLog.getHosGraphicLogEntriesInclusive(mLogDisplayStartUtc, mLogDisplayEndUtc, -2);
               }

               // Starts at the display day count and loses one per past day that is exempt or
               // certified; only the mLogDisplayDays past days in the window can decrement it and
               // today never does, so it cannot drop below 0. Example: 7 days with D-3 certified
               // and D-5 exempt leaves 5.
               int displayDays = mLogDisplayDays;

               dayLocal = logDisplayStartLocal;

               while (dayLocal.isLessEqDate(logDisplayEndLocal, mDayStartHour))
               {
                  DTDateTime dayStart = dayLocal.getDayStart(mDayStartHour);
                  DTDateTime dayEnd = dayLocal.getDayEnd(mDayStartHour);

                  DTDateTime dayStartUtc = DTUtils.fromLocal(dayStart);
                  DTDateTime dayEndUtc = DTUtils.fromLocal(dayEnd);

                  // Exemption is looked up only for past days; today always goes through the
                  // certification check, which never decrements for it.
                  boolean isTodayLocal = dayLocal.isSameDate(mNowLocal, mDayStartHour);
                  boolean isExemptThisDay = false;

                  if (!isTodayLocal)
                  {
                     IDriverHistory driverHistory = SessionCacheManager.getInstance().getDriverHistory(mDriverLog.getDriverId(), dayLocal, mDayStartHour);
                     isExemptThisDay = DriverHistoryUtils.getExemptStatus(driverHistory, mDriverSession.getDriver());
                  }

                  if (isTodayLocal || !isExemptThisDay)
                  {
                     DTDateTime recordedDate = null;
                     DTDateTime earliestCertificationDate = null;

                     // Every day scans the whole window's entries: certifications are matched to
                     // the day by the day they certify, other edit-capable entries by their own
                     // timestamp.
                     for (IDriverLogEntry entry : entries)
                     {
                        // 69: certification of records event.
                        if (entry.getEventType() == 69)
                        {
                           ICertificationOfRecordsDriverLogEntry certificationEntry = (ICertificationOfRecordsDriverLogEntry) entry;

                           if (DTUtils.fromLocal(certificationEntry.getLocalCertificationDate()).isBetweenPeriodInclusive(dayStartUtc, dayEndUtc))
                           {
                              DTDateTime certificationDate = certificationEntry.getTimestamp();

                              // Keeps the greatest timestamp among the day's certifications; with
                              // certifications recorded at 08:00 and 17:00, 17:00 is kept, and a
                              // missing timestamp is kept only when none of that day's
                              // certifications has one.
                              if (earliestCertificationDate == null || (certificationDate != null && earliestCertificationDate.isLess(certificationDate)))
                              {
                                 earliestCertificationDate = certificationDate;
                              }
                           }
                        }
                        else
                        {
                           DTDateTime currentEventDate = entry.getTimestamp();

                           if (currentEventDate != null && currentEventDate.isBetweenPeriodInclusive(dayStartUtc, dayEndUtc) && (entry instanceof IDriverLogEntryEdit))
                           {
                              IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) entry;
                              // A record's change time is its edited time when set, otherwise its
                              // timestamp; recordedDate ends as the latest such time among the
                              // day's records.
                              DTDateTime changedDate = (editEntry.getEditedTime() != null) ? editEntry.getEditedTime() : entry.getTimestamp();

                              if (recordedDate == null || recordedDate.isLess(changedDate))
                              {
                                 recordedDate = changedDate;
                              }
                           }
                        }
                     }

                     // A day counts as certified when it has a certification and either no changed
                     // records or a latest certification at or after the latest change. Example:
                     // last change at 18:00 with certification at 17:00 leaves it uncertified;
                     // certifying again at 19:00 certifies it.
                     boolean isCertifiedNow = (earliestCertificationDate != null) && ((recordedDate == null) || (earliestCertificationDate.isGreaterEq(recordedDate)));

                     if ((isCertifiedNow) && (!isTodayLocal))
                     {
                        displayDays--;
                     }
                  }
                  else
                  {
                     // A past exempt day is not counted as needing certification.
                     displayDays--;
                  }

                  dayLocal = dayLocal.getDateOffsetByDays(1);
               }

               mNotCertifiedCount = displayDays;

               // The build loop below starts at yesterday; today is never cached because
               // getLogViewData always builds it directly.
               dayLocal = logDisplayEndLocal.getDayStart(mDayStartHour).getDateOffsetByDays(-1);

               // Set inside the block that cleared it, so the today path of getLogViewData, which
               // needs this lock, only ever sees finished values.
               mCommonInitialized = true;
            }

            VehicleApplication vehicleApplication = VehicleApplication.getInstance();

            // Read once per pass and applied to every Canadian day built in it.
            boolean isConnectedToEngine = vehicleApplication.isInState(8448);

            if (!mCalculateOnlyCallbacks)
            {
               // Calculate All Days
               todayLocal = DTUtils.toLocal(DTDateTime.now());

               // Yesterday is needed to know whether or not to calculate for CAN
               DTDateTime yesterday = todayLocal.getDateOffsetByDays(-1);

               // Walks backwards from yesterday to the window start inclusive, so the most recent
               // days are built and delivered first.
               for ( ; dayLocal.isGreaterEqDate(logDisplayStartLocal, mDayStartHour); dayLocal = dayLocal.getDateOffsetByDays(-1))
               {
                  DTDateTime dayUtc = DTUtils.fromLocal(dayLocal);

                  // After a stop the loop still runs down to the window start, but each remaining
                  // iteration does nothing.
                  if (canRun())
                  {
                     if (mDriverLog.isLastOperatingZoneCanadian())
                     {
                        if (dayLocal.isSameCalendarDate(yesterday))
                        {
                           // Set on the first day of the walk, so yesterday and every older day in
                           // this pass carry the same current time.
                           mHeaderTimestampLocal = todayLocal;
                        }

                        logViewData = getLogViewDataForDay(dayUtc, mHeaderTimestampLocal);

                        if (logViewData != null)
                        {
                           logViewData.setShowUnidentified(isConnectedToEngine);
                        }
                     }
                     else
                     {
                        logViewData = getLogViewDataForDay(dayUtc, null);
                     }

                     Callback callback = null;

                     // The day is stored and its callback taken under one lock, and the callback
                     // is called after the lock is released, so callback code never runs while
                     // holding mSyncObject.
                     synchronized(mSyncObject)
                     {
                        if (logViewData != null)
                        {
                           mLogViewData.put(dayUtc, logViewData);
                        }

                        callback = mCallbacks.remove(dayUtc);
                     }

                     if (callback != null)
                     {
                        // Receives null when the build was cut short by a stop.
                        callback.onLogViewDataReady(logViewData);
                     }
                     else
                     {
                        Logger.get().z(LOG_TAG, "run(): No callbacks");
                     }
                  }
               }
            }

            // Reset each pass so the next pass is a full rebuild unless a cache miss while idle
            // requests callbacks only again.
            mCalculateOnlyCallbacks = false;

            Set<DTDateTime> dayUtcSet;

            synchronized(mSyncObject)
            {
               // keySet of a ConcurrentHashMap is a live view whose iterator tolerates the
               // removals made below; keys added during the loop may or may not be visited, and
               // any left over keep run's next iteration from waiting.
               dayUtcSet = mCallbacks.keySet();
            }

            // Serves every callback the full walk did not: on a callbacks-only pass that is all of
            // them, otherwise those whose day key matched no day built above or that arrived
            // during the walk.
            for (DTDateTime dayUtc : dayUtcSet)
            {
               if (canRun())
               {
                  if (mDriverLog.isLastOperatingZoneCanadian())
                  {
                     logViewData = getLogViewDataForDay(dayUtc, mHeaderTimestampLocal);

                     if (logViewData != null)
                     {
                        logViewData.setShowUnidentified(isConnectedToEngine);
                     }
                  }
                  else
                  {
                     logViewData = getLogViewDataForDay(dayUtc, null);
                  }

                  Callback callback = null;

                  synchronized(mSyncObject)
                  {
                     if (logViewData != null)
                     {
                        mLogViewData.put(dayUtc, logViewData);
                     }

                     callback = mCallbacks.remove(dayUtc);
                  }

                  if (callback != null)
                  {
                     callback.onLogViewDataReady(logViewData);
                  }
                  else
                  {
                     // Reaching this means the key's callback was removed between reading the key
                     // set and this point.
                     Logger.get().e(LOG_TAG, String.format("run(): Should have a callback registered for %1$s", dayUtc));
                  }
               }
            }

            synchronized(mSyncObject)
            {
               // Any key still present after both loops is logged; it also keeps the map
               // non-empty, so the next iteration of run starts another pass instead of waiting.
               if (mCallbacks.size() > 0)
               {
                  for (DTDateTime key : mCallbacks.keySet())
                  {
                     Logger.get().e(LOG_TAG, String.format("run(): Callback STILL not cleared: %1$s", key.toString()));
                  }
               }
            }
         }
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Updates now and log display end.
    */
   //--------------------------------------------------------------------------
   private void updateNowAndEnd()
   {
      // The window end is the current moment rather than a day boundary, so today's partial day is
      // the window's last day.
      mNowUtc = DTDateTime.now();
      mNowLocal = DTUtils.toLocal(mNowUtc);

      mLogDisplayEndUtc = mNowUtc;
   }

   //--------------------------------------------------------------------------
   /**
    * Gets the log view data for the specified day.
    *
    * @param aDayUtc     The day that should be set to be displayed.
    * @param aHeaderTimestampLocal  The local time shown as current time in the Canadian header, may be null.
    * @return The log view object for the day, or null if the thread stopped.
    */
   //--------------------------------------------------------------------------
   @Override
   public LogViewData getLogViewDataForDay(DTDateTime aDayUtc, DTDateTime aHeaderTimestampLocal)
   {
      // Times one whole build; builds that return null early add nothing to the histogram.
      PerformanceTimer timer = new PerformanceTimer();

      timer.start();

      DTDateTime dayLocal = DTUtils.toLocal(aDayUtc);
      // Day boundaries use mDayStartHour as run last set it, so builds give consistent days only
      // after run's first pass; with a day start hour of 4 the day begins at 04:00 local.
      DTDateTime dayStartUtc = DTUtils.fromLocal(dayLocal.getDayStart(mDayStartHour));
      DTDateTime dayEndUtc = DTUtils.fromLocal(dayLocal.getDayEnd(mDayStartHour));
      DTInterval displayInterval = new DTInterval(dayStartUtc, dayEndUtc);

      boolean isInPaperLogMode = mDriverSession.getPaperLogMode().isInPaperLogMode();

      // The paper log state is looked up for the last recorded now, not for this day.
      IDriverLogEntry lastPaperLogRemark = isInPaperLogMode ? mDriverLog.getLastPaperLogRemark(mNowUtc) : null;
      DTDateTime paperLogStartDateTime = lastPaperLogRemark != null ? lastPaperLogRemark.getTimestamp() : null;
      List<IDriverLogEntry> entries;

      // Example: a paper log remark at 09:00 on day D leaves every later day empty, while day D
      // loads its entries and removeLogsInPaperLogMode later drops those after 09:00.
      if (paperLogStartDateTime != null && paperLogStartDateTime.isLess(dayStartUtc))
      {
         // Don't show any entries when the paper log remark occurred before day start.
         entries = new ArrayList<IDriverLogEntry>();
      }
      else
      {
         // Canadian zones query by interval, others by start and end; both pass -4 to the query.
         entries = mDriverLog.isLastOperatingZoneCanadian() ? mDriverLog.getCanadaHosGraphicLogEntriesInclusive(displayInterval, -4) : mDriverLog.getHosGraphicLogEntriesInclusive(dayStartUtc, dayEndUtc, -4);
      }

      // Roles as passed to addDriverLogEntryToDisplayLists: driverDetailEntries fills its
      // currentEntries, originalDetailEntries its originalCurrentEntries and
      // originalUnidentifiedDetailEntries its originalCurrentInactiveEntries; the names differ
      // between caller and callee.
      List<IDriverLogEntry> displayEntries = new ArrayList<IDriverLogEntry>();
      List<IDriverLogEntry> driverDetailEntries = new ArrayList<IDriverLogEntry>();
      List<IDriverLogEntry> originalDetailEntries = new ArrayList<IDriverLogEntry>();
      List<IDriverLogEntry> logDetailInspectorEntries = new ArrayList<IDriverLogEntry>();
      List<IDriverLogEntry> originalEntries = new ArrayList<IDriverLogEntry>();
      List<IDriverLogEntry> originalUnidentifiedDetailEntries = new ArrayList<IDriverLogEntry>();

      // The day's exempt status decides which event kinds the detail lists leave out and whether
      // diagnostics reach the inspector list.
      boolean isCurrentDayExemptStatus = DriverHistoryUtils.getExemptStatus(SessionCacheManager.getInstance().getDriverHistory(mDriverLog.getDriverId(), dayLocal, mDayStartHour), mDriverSession.getDriver());
      boolean displayingDriverEntry  = false;

      // Split entries into proper arrays for reporting and displaying.
      for (IDriverLogEntry entry : entries)
      {
         // A stop returns null; run then delivers null to any waiting callback and caches nothing
         // for the day.
         if (!canRun())
         {
            return null;
         }

         // Remarks of type 99, 16 and 15 are skipped.
         if (!((entry instanceof IRemarkDriverLogEntry) &&
               ((((IRemarkDriverLogEntry)entry).getRemarkType() == 99) ||
                (((IRemarkDriverLogEntry)entry).getRemarkType() == 16) ||
                (((IRemarkDriverLogEntry) entry).getRemarkType() == 15))))
         {
            // The flag becomes true once any entry of the day is an edited record, or an unedited
            // status 1 record whose original type is not 0.
            displayingDriverEntry |= addDriverLogEntryToDisplayLists(entry, displayEntries, originalEntries, driverDetailEntries,
                  originalDetailEntries, originalUnidentifiedDetailEntries, logDetailInspectorEntries, isCurrentDayExemptStatus, displayInterval);
         }
      }

      // Get the status of the last entry prior to the currently processed day.
      IDutyStatusDriverLogEntry lastDriverDutyStatusFromPreviousDay = (IDutyStatusDriverLogEntry)mDriverLog.getLastDriverLogEntryBeforeCertainTime(41, dayStartUtc, 5, true);
      // The first query passes the extra arguments 5 and true, the second uses the defaults;
      // below, the later of the two becomes the driver's previous-day entry while the second
      // result stays as the co-driver's.
      IDutyStatusDriverLogEntry lastCoDriverDutyStatusFromPreviousDay = (IDutyStatusDriverLogEntry)mDriverLog.getLastDriverLogEntryBeforeCertainTime(41, dayStartUtc);

      if ((lastDriverDutyStatusFromPreviousDay == null) && (lastCoDriverDutyStatusFromPreviousDay == null))
      {
         lastDriverDutyStatusFromPreviousDay = null;
      }
      else if ((lastDriverDutyStatusFromPreviousDay != null) && (lastCoDriverDutyStatusFromPreviousDay != null))
      {
         DTDateTime lastDriverTimestamp = lastDriverDutyStatusFromPreviousDay.getTimestamp();
         DTDateTime lastCoDriverTimestamp = lastCoDriverDutyStatusFromPreviousDay.getTimestamp();

         // When both exist, the later timestamp wins; on equal or missing timestamps the first
         // query's entry is kept.
         if ( (lastDriverTimestamp != null) &&
              (lastCoDriverTimestamp != null) &&
              (lastDriverTimestamp.isLess(lastCoDriverTimestamp)) )
         {
            lastDriverDutyStatusFromPreviousDay = lastCoDriverDutyStatusFromPreviousDay;
         }
      }
      else
      {
         // With exactly one found, that one is used.
         lastDriverDutyStatusFromPreviousDay = (lastCoDriverDutyStatusFromPreviousDay != null) ? lastCoDriverDutyStatusFromPreviousDay : lastDriverDutyStatusFromPreviousDay;
      }

      int lastDriverStatusFromPreviousDay = 0;
      int lastDriverStatusFromPreviousDayForCalculation = 0;
      int lastCoDriverStatusFromPreviousDay = 0;
      int lastCoDriverStatusFromPreviousDayForCalculation = 0;

      // Without a previous entry, both the displayed and the calculation status are 0.
      if (lastDriverDutyStatusFromPreviousDay == null)
      {
         lastDriverStatusFromPreviousDay = 0;
         lastDriverStatusFromPreviousDayForCalculation = 0;
      }
      else
      {
         lastDriverStatusFromPreviousDay = lastDriverDutyStatusFromPreviousDay.getDutyStatus();
         // The displayed status and the status used for time totals are kept apart; the log
         // decides the calculation status for the entry.
         lastDriverStatusFromPreviousDayForCalculation = mDriverLog.getCalculationDutyStatus(lastDriverDutyStatusFromPreviousDay);
      }

      if (lastCoDriverDutyStatusFromPreviousDay == null)
      {
         lastCoDriverStatusFromPreviousDay = 0;
         lastCoDriverStatusFromPreviousDayForCalculation = 0;
      }
      else
      {
         lastCoDriverStatusFromPreviousDay = lastCoDriverDutyStatusFromPreviousDay.getDutyStatus();
         lastCoDriverStatusFromPreviousDayForCalculation = mDriverLog.getCalculationDutyStatus(lastCoDriverDutyStatusFromPreviousDay);
      }

      // The second argument selects the query form; the false result feeds the current daily data
      // and the true result the original daily data.
      boolean prevDayInvalidCoDriverInEntryEnd = checkPreviousDayInvalidCoDriverInPassengerEntryEnd(dayStartUtc, false);
      boolean prevDayCoDriverInPassengerEnd  = checkPreviousDayInvalidCoDriverInPassengerEntryEnd(dayStartUtc, true);
      // Passed to LogViewData; false means the last relevant entry before the day was a violation.
      boolean prevDayDriverInViolation = checkPreviousDayViolationEntryEnd(dayStartUtc);

      SymbolUnitInfo symbolUnitInfo = new SymbolUnitInfo();

      if (!canRun())
      {
         return null;
      }

      // Sorting by entry time fixes the indices the status symbols are built from, so these sorts
      // must run before the symbol lists below.
      Collections.sort(originalEntries, IDriverLogEntry.ENTRY_TIME_COMPARATOR);
      Collections.sort(originalDetailEntries, IDriverLogEntry.ENTRY_TIME_COMPARATOR);
      Collections.sort(originalUnidentifiedDetailEntries, IDriverLogEntry.ENTRY_TIME_COMPARATOR);

      // The certification date for detail entries is the last update time that's
      // on/ before the last cert entry
      List<IDriverLogEntry> editEntries = new ArrayList<IDriverLogEntry>();

      // Certification records are left out so that, after the sort below, the last element is the
      // day's most recently changed record.
      for (IDriverLogEntry entry : originalEntries)
      {
         if (!canRun())
         {
            return null;
         }

         if ( !(entry instanceof ICertificationOfRecordsDriverLogEntry) )
         {
            editEntries.add(entry);
         }
      }

      // Sort original entries by event (edited) time.
      Collections.sort(editEntries, EVENT_EDITED_TIME_COMPARATOR);

      List<ICertificationOfRecordsDriverLogEntry> canadianCertificationRecords = new ArrayList<ICertificationOfRecordsDriverLogEntry>();

      // Certifications for the whole display window are fetched and matched to this day by the day
      // they certify; each is cast, so every type 69 entry must implement
      // ICertificationOfRecordsDriverLogEntry.
      for (IDriverLogEntry entry : mDriverLog.getDriverLogEntriesBetweenTimesInclusive(69, mLogDisplayStartUtc, mLogDisplayEndUtc))
      {
         canadianCertificationRecords.add ((ICertificationOfRecordsDriverLogEntry) entry);
      }

      Collections.sort(canadianCertificationRecords, CERTIFICATION_TIME_COMPARATOR);

      // Set the certification status to uncertified if at least one entry is not updated.
      boolean certificationStatus = false;

      if (editEntries.size() > 0)
      {
         // Starts uncertified and becomes certified only if a certification of this day was
         // recorded at or after the latest change. Example: latest edit at 14:00 and a
         // certification recorded at 16:00 certifies the day; one recorded at 13:00 does not.
         certificationStatus = true;

         ICertificationOfRecordsDriverLogEntry lastCert = null;

         IDriverLogEntry lastEditRecord      = editEntries.get(editEntries.size() - 1);
         // The change time is the edited time when set, else the timestamp, matching the sort
         // above.
         DTDateTime lastEntryTimestamp = lastEditRecord.getTimestamp();

         if (lastEditRecord instanceof IDriverLogEntryEdit)
         {
            IDriverLogEntryEdit edit = (IDriverLogEntryEdit) lastEditRecord;

            if (edit.getEditedTime() != null)
            {
               lastEntryTimestamp = edit.getEditedTime();
            }
         }

         for (ICertificationOfRecordsDriverLogEntry entry : canadianCertificationRecords)
         {
            lastCert = entry;
            DTDateTime certDay = DTUtils.fromLocal(lastCert.getLocalCertificationDate());

            if (certDay.isBetweenPeriodInclusive(dayStartUtc, dayEndUtc))
            {
               DTDateTime lastEditEntryTimetamp = lastCert.getTimestamp();
               if ( (lastEditEntryTimetamp != null) && (lastEntryTimestamp != null ) )
               {
                  if (lastEditEntryTimetamp.isGreaterEq(lastEntryTimestamp))
                  {
                     certificationStatus = false;
                     break;
                  }
               }
            }
         }
      }
      else
      {
         // With no records, the day is certified as soon as any certification names it, whatever
         // its timestamp.
         certificationStatus = true;

         for (ICertificationOfRecordsDriverLogEntry entry : canadianCertificationRecords)
         {
            if (DTUtils.fromLocal(entry.getLocalCertificationDate()).isBetweenPeriodInclusive(dayStartUtc, dayEndUtc))
            {
               certificationStatus = false;
               break;
            }
         }
      }

      // Both calls share symbolUnitInfo, whose add counters are reset at the start of each list;
      // the second builds symbols for the inactive list against the same originals.
      List<String> displayEntryStatusSymbols = getLogDetailSymbolList(driverDetailEntries, originalDetailEntries, symbolUnitInfo);
      List<String> originalEntryStatusSymbols = getLogDetailSymbolList(originalUnidentifiedDetailEntries, originalDetailEntries, symbolUnitInfo);

      if (!canRun())
      {
         return null;
      }

      // Collects the detail entries dropped by paper log filtering so the inactive list can be
      // pruned to match.
      List<IDriverLogEntry> removedDisplayEntryForPaperLogMode = new ArrayList<IDriverLogEntry>();
      List<IDriverLogEntry> removedOriginalEntryForPaperLogMode = new ArrayList<IDriverLogEntry>();

      // There is no indicator distinguished between graph and detailed list, so filter it's own.
      List<IDriverLogEntry> currentEntries             = removeLogsInPaperLogMode(displayEntries, isInPaperLogMode, paperLogStartDateTime, displayingDriverEntry);
      List<IDriverLogEntry> currentDriverDetailEntries = removeLogsInPaperLogMode(driverDetailEntries, isInPaperLogMode, paperLogStartDateTime, displayingDriverEntry, removedDisplayEntryForPaperLogMode);
      // Original lists pass true, so their edited remarks are kept; the driver's lists drop edited
      // remarks of the listed subtypes only when displayingDriverEntry is false.
      List<IDriverLogEntry> allEntries                 = removeLogsInPaperLogMode(originalEntries, isInPaperLogMode, paperLogStartDateTime, true);
      // From here originalEntries holds the filtered original detail list and
      // originalDetailEntries the pruned inactive list; these reassigned lists are what
      // LogViewData and the graph data receive.
      originalEntries             = removeLogsInPaperLogMode(originalDetailEntries, isInPaperLogMode, paperLogStartDateTime, true, removedOriginalEntryForPaperLogMode);
      // removeInPaperLogMode edits originalUnidentifiedDetailEntries in place and returns that
      // same list.
      originalDetailEntries       = removeInPaperLogMode(originalUnidentifiedDetailEntries, removedDisplayEntryForPaperLogMode, removedOriginalEntryForPaperLogMode);
      logDetailInspectorEntries   = removeLogsInPaperLogMode(logDetailInspectorEntries, isInPaperLogMode, paperLogStartDateTime, displayingDriverEntry);

      if (!canRun())
      {
         return null;
      }

      // calculateFourStatusTime leaves its results in state read by the static getters, so each
      // group of four reads must follow its own calculation before the next call overwrites it;
      // the original totals start from the co-driver query's status.
      GraphicLogUtils.calculateFourStatusTime(allEntries, aDayUtc, lastCoDriverStatusFromPreviousDayForCalculation, mDayStartHour);

      int originalDailyOffDutySeconds          = GraphicLogUtils.getDailyOffDutySeconds();
      int originalDailySleepingBunkSeconds     = GraphicLogUtils.getDailySleeperBerthSeconds();
      int originalDailyDriveSeconds            = GraphicLogUtils.getDailyDriveSeconds();
      int originalDailyOnDutySeconds           = GraphicLogUtils.getDailyOnDutySeconds();

      if (!canRun())
      {
         return null;
      }

      // The current totals start from the previous-day status chosen above.
      GraphicLogUtils.calculateFourStatusTime(currentEntries, aDayUtc, lastDriverStatusFromPreviousDayForCalculation, mDayStartHour);

      int currentDailyOffDutySeconds           = GraphicLogUtils.getDailyOffDutySeconds();
      int currentDailySleepingBunkSeconds      = GraphicLogUtils.getDailySleeperBerthSeconds();
      int currentDailyDriveSeconds             = GraphicLogUtils.getDailyDriveSeconds();
      int currentDailyOnDutySeconds            = GraphicLogUtils.getDailyOnDutySeconds();

      // The rule in force at the day's end labels the graph, so a day with a rule change shows the
      // later rule.
      int ruleToken = mDriverLog.getLastHosRuleIdByTime(dayEndUtc);

      IHosRule hosRule = Config.getInstance().getHosRules().getRule(ruleToken);

      String ruleAbbreviation = "";
      // An ELD-exempt driver shows the exempt label instead of any rule abbreviation.
      if (mDriverSession.getDriver().isEldExempt())
      {
         ruleAbbreviation = mApplicationContext.getString(R.string.exempt_label);
      }
      else if (hosRule != null)
      {
         ruleAbbreviation = hosRule.getRuleAbbreviation();
      }

      String driverName = GraphicLogUtils.getDriverInfo(mIsPrimaryDriver);
      String currentDriverName = mApplicationContext.getString(R.string.hos_log_view_unidentified_driver_profile);
      String vehicleName = GraphicLogUtils.getLinkedVehicleName();

      if (!canRun())
      {
         return null;
      }

      // The header builders also write the day's distance text into symbolUnitInfo, so the header
      // must be built before LogViewData reads that text below.
      List<Pair<String, String>> headerForDisplay = mDriverLog.isLastOperatingZoneCanadian() ? getCanadianDailyHeader(aDayUtc, dayLocal, aHeaderTimestampLocal, symbolUnitInfo, entries) : getDailyHeader(aDayUtc, dayLocal, symbolUnitInfo, entries);

      // Unidentified driver entries.
      Integer[] singleEventType = {41};

      Integer[] eventTypes = {41, 66, 65, 67};

      // Unidentified records are those stored under the driver id string "-999", limited to this
      // day.
      List<IDriverLogEntry> unidentifiedEntries = mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(eventTypes, dayStartUtc, dayEndUtc, "-999", -1, true);
      List<IDriverLogEntry> originalCurrentEntries = new ArrayList<IDriverLogEntry>();
      List<IDriverLogEntry> originalDiagnosticEntries = new ArrayList<IDriverLogEntry>();

      for (IDriverLogEntry entry : unidentifiedEntries)
      {
         if (!canRun())
         {
            return null;
         }

         // Status 1 records feed the unidentified time totals, while every record goes through the
         // inspector filter with exemption off.
         if ( (entry instanceof IDriverLogEntryEdit) &&
              (((IDriverLogEntryEdit)entry).getRecordStatus() == 1) )
         {
            originalCurrentEntries.add(entry);
         }

         addDriverLogEntryToLogDetailInspectorList(entry, originalDiagnosticEntries, false, dayStartUtc);
      }

      List<String> originalDiagnosticEntryStatusSymbols = getLogDetailSymbolList(originalDiagnosticEntries, originalDiagnosticEntries, symbolUnitInfo);
      // Original driver's last unidentified status.
      IDutyStatusDriverLogEntry lastOriginalUnidentifiedStatusLogEntry = (IDutyStatusDriverLogEntry)mDriverLogDatabaseManager.getLastDriverLogEntryBeforeCertainTime(singleEventType, null, dayStartUtc, "-999");

      int previousDayOriginalUnidentifiedDriverStatus = 0;

      if (lastOriginalUnidentifiedStatusLogEntry == null)
      {
         // With no earlier unidentified status, the totals start from status 3.
         previousDayOriginalUnidentifiedDriverStatus = 3;
      }
      else
      {
         previousDayOriginalUnidentifiedDriverStatus = lastOriginalUnidentifiedStatusLogEntry.getDutyStatus();
      }

      if (!canRun())
      {
         return null;
      }

      GraphicLogUtils.calculateFourStatusTime(originalCurrentEntries, aDayUtc, previousDayOriginalUnidentifiedDriverStatus, mDayStartHour);

      int unidentifiedOffDutySeconds           = GraphicLogUtils.getDailyOffDutySeconds();
      int unidentifiedSleepingBunkSeconds      = GraphicLogUtils.getDailySleeperBerthSeconds();
      int unidentifiedDriveSeconds             = GraphicLogUtils.getDailyDriveSeconds();
      int unidentifiedOnDutySeconds            = GraphicLogUtils.getDailyOnDutySeconds();

      boolean inOperatingZoneCanada = mDriverLog.isLastOperatingZoneCanadian();

      // Engine only shows for connected
      boolean isConnectedToEngine = VehicleApplication.getInstance().isInState(8448);

      // In the US, we only show "Logs Unidentified" if the user is connected to an engine and the
      // unidentified entries are present.
      // In Canada, we always show it, as long as the user is connected to an engine.
      boolean hasUnidentifiedLogs = !inOperatingZoneCanada ? (isConnectedToEngine && !originalDiagnosticEntries.isEmpty()) : isConnectedToEngine;

      // Example: with the 14-day window starting at D-14, day D-14 and later set the flag and D-15
      // does not.
      boolean isAfterFreeFormPeriod = dayLocal.isGreaterEqDate(mUnidentifiedLogDisplayStartInLocal, mDayStartHour);

      // Create LogViewData
      LogViewData logViewData = new LogViewData(aDayUtc, driverName, currentDriverName, vehicleName, symbolUnitInfo.getDistanceThisDayInUnitText(),
                                    displayingDriverEntry, prevDayDriverInViolation, paperLogStartDateTime, displayEntryStatusSymbols,
                                    originalEntryStatusSymbols, originalDiagnosticEntryStatusSymbols, originalDetailEntries,
                                    logDetailInspectorEntries, originalDiagnosticEntries, hasUnidentifiedLogs, isAfterFreeFormPeriod,
                                    certificationStatus ? LogViewData.CERTIFY_CHECK_NOT_CERTIFIED : LogViewData.CERTIFY_CHECK_CERTIFIED, mNotCertifiedCount, headerForDisplay,
                                    isCurrentDayExemptStatus, inOperatingZoneCanada);

      // Set of data for the log graph
      HosGraphData logGraphData = logViewData.getDriverGraphData();
      // Original daily data pairs the all-entries totals with the filtered original detail list;
      // current daily data pairs the driver's current totals with the driver's filtered detail
      // list.
      HosGraphData.Daily originalDailyData = logGraphData.new Daily(ruleAbbreviation, mLogDisplayDays, originalDailyOffDutySeconds, originalDailySleepingBunkSeconds, originalDailyDriveSeconds, originalDailyOnDutySeconds, allEntries, originalEntries, lastCoDriverStatusFromPreviousDay, prevDayCoDriverInPassengerEnd);
      HosGraphData.Daily currentDailyData = logGraphData.new Daily(ruleAbbreviation, mLogDisplayDays, currentDailyOffDutySeconds, currentDailySleepingBunkSeconds, currentDailyDriveSeconds, currentDailyOnDutySeconds,
                                                                   currentEntries, currentDriverDetailEntries, lastDriverStatusFromPreviousDay, prevDayInvalidCoDriverInEntryEnd);

      HosGraphData unidentifiedLogGraphData = logViewData.getUnidentifiedGraphData();
      // The unidentified graph has no edit view, so the same daily data is added below as both
      // original and current.
      HosGraphData.Daily unidentifiedOriginalDailyData = unidentifiedLogGraphData.new Daily(ruleAbbreviation, mLogDisplayDays, unidentifiedOffDutySeconds, unidentifiedSleepingBunkSeconds, unidentifiedDriveSeconds, unidentifiedOnDutySeconds, originalCurrentEntries, originalDiagnosticEntries, previousDayOriginalUnidentifiedDriverStatus, true);

      logGraphData.addOriginalDaily(originalDailyData);
      logGraphData.addCurrentDaily(currentDailyData);

      unidentifiedLogGraphData.addOriginalDaily(unidentifiedOriginalDailyData);
      unidentifiedLogGraphData.addCurrentDaily(unidentifiedOriginalDailyData);

      // Only builds that reach this point are timed; early null returns add nothing.
      double resultTime = timer.getElapsedTimeAtThisPointFromStart();

      mTimeHistogram.addValue(resultTime);

      return logViewData;
   }

   //--------------------------------------------------------------------------
   /**
    * Place the input to drivelog entry list to the correct list(s) depending on the entries type.
    *
    * @param entry IDriverLogEntry  The entry in question.
    * @param displayEntries List<IDriverLogEntry>   The list to add to if the entry is to be displayed normally.
    * @param originalEntries List<IDriverLogEntry>  The list of original entries.
    * @param currentEntries List<IDriverLogEntry>   The list of current entries.
    * @param originalCurrentEntries List<IDriverLogEntry>   The current list of original entries.
    * @param originalCurrentInactiveEntries List<IDriverLogEntry>  The list of original detail entries.
    * @param driverLogDetailInspectorEntries List<IDriverLogEntry>  The list of log detail entries.
    * @param isCurrentDayExemptStatus boolean   Flag indicating if the current day is an exempt status day.
    * @param displayInterval DTInterval  The displayed day.
    * @return boolean  True for edited entries and for unedited changed entries that are not originally active.
    */
   //--------------------------------------------------------------------------
   private boolean addDriverLogEntryToDisplayLists(IDriverLogEntry entry, List<IDriverLogEntry> displayEntries, List<IDriverLogEntry> originalEntries, List<IDriverLogEntry> currentEntries, List<IDriverLogEntry> originalCurrentEntries,
         List<IDriverLogEntry> originalCurrentInactiveEntries, List<IDriverLogEntry> driverLogDetailInspectorEntries, boolean isCurrentDayExemptStatus, DTInterval displayInterval)
   {
      // Detail entries are those implementing IDisplayInfo; they go through the inspector filter
      // first, before any check below can return early.
      boolean entryIsDetail = false;
      boolean isDisplayedNormal = false;

      if (entry instanceof IDisplayInfo)
      {
         entryIsDetail = true;
         addDriverLogEntryToLogDetailInspectorList(entry, driverLogDetailInspectorEntries, isCurrentDayExemptStatus, displayInterval.getStartTime());
      }

      DTDateTime endDate = displayInterval.getEndTime();

      DTDateTime entryTimestamp = entry.getTimestamp();

      // In Canada, we don't want to display certification entries to the user if the certification date (entryTimestamp) is greater than the end date.
      if ( (entry.getEventType() == 69) && (entryTimestamp != null) && (entryTimestamp.isGreater(endDate)) )
      {
         // A certification recorded after the day's end stays off every list here, though it may
         // already be on the inspector list from the step above.
         return false;
      }
      else if (entry instanceof IDriverLogEntryEdit)
      {
         // This entry is to be processed if it is a current entry or a modified entry.
         IDriverLogEntryEdit currentEditedEntry = (IDriverLogEntryEdit)entry;

         // Only records with status 1 or 3 reach any list; other statuses end with false.
         int recordStatus = currentEditedEntry.getRecordStatus();

         if ( (recordStatus == 1) || (recordStatus == 3) )
         {
            // Edited records: added and updated ones go to the current side, deleted ones to the
            // original side, and all of them make the method return true.
            if (currentEditedEntry.isEdited())
            {
               if (currentEditedEntry.isAdded())
               {
                  displayEntries.add(entry);

                  if (entryIsDetail)
                  {
                     currentEntries.add(entry);
                     originalCurrentInactiveEntries.add(entry);
                  }
               }
               else if (currentEditedEntry.isUpdated())
               {
                  displayEntries.add(entry);

                  if (entryIsDetail)
                  {
                     currentEntries.add(entry);
                     originalCurrentInactiveEntries.add(entry);
                  }
               }
               else if (currentEditedEntry.isDeleted())
               {
                  // A deleted record stays on the original graph and detail lists so its removal
                  // can be shown.
                  originalEntries.add(entry);

                  if (entryIsDetail)
                  {
                     originalCurrentEntries.add(entry);
                     originalCurrentInactiveEntries.add(entry);
                  }
               }

               isDisplayedNormal = true;
            }
            else
            {
               // Unedited records with status 3 reach no list and return false.
               if (recordStatus == 1)
               {
                  int originalDriverLogEntryType = mDriverLog.getOriginalDriverLogEntryType(entry);

                  // Original type 0 puts the record on both sides and type 1 only on the original
                  // side; any other type is listed nowhere, yet every type other than 0 returns
                  // true.
                  if (originalDriverLogEntryType == 0)
                  {
                     displayEntries.add(entry);

                     originalEntries.add(entry);

                     if (entryIsDetail)
                     {
                        originalCurrentInactiveEntries.add(entry);

                        // On an exempt day diagnostics, login/logout and engine on/off records
                        // stay off the current and original detail lists while remaining on the
                        // inactive list; on other days only diagnostics are left off.
                        if (isCurrentDayExemptStatus)
                        {
                           if ( (!(entry instanceof IDiagnosticMalfunctionDriverLogEntry)) &&
                                (!(entry instanceof IEldLoginLogoutDriverLogEntry)) &&
                                (!(entry instanceof IEngineOnOffDataLogEntry)) )
                           {
                              currentEntries.add(entry);
                              originalCurrentEntries.add(entry);
                           }
                        }
                        else
                        {
                           if ( !(entry instanceof IDiagnosticMalfunctionDriverLogEntry) )
                           {
                              currentEntries.add(entry);
                              originalCurrentEntries.add(entry);
                           }
                        }
                     }
                  }
                  else
                  {
                     if (originalDriverLogEntryType == 1)
                     {
                        originalEntries.add(entry);

                        if (entryIsDetail)
                        {
                           originalCurrentEntries.add(entry);
                           originalCurrentInactiveEntries.add(entry);
                        }
                     }

                     isDisplayedNormal = true;
                  }
               }
            }
         }
      }
      else
      {
         // Records without edit support are treated as unchanged originals, with the same detail
         // rules as status 1 type 0.
         displayEntries.add(entry);
         originalEntries.add(entry);

         if (entryIsDetail)
         {
            originalCurrentInactiveEntries.add(entry);

            if (isCurrentDayExemptStatus)
            {
               if ( (!(entry instanceof IDiagnosticMalfunctionDriverLogEntry)) &&
                     (!(entry instanceof IEldLoginLogoutDriverLogEntry)) &&
                     (!(entry instanceof IEngineOnOffDataLogEntry)) )
               {
                  currentEntries.add(entry);
                  originalCurrentEntries.add(entry);
               }
            }
            else
            {
               if ( !(entry instanceof IDiagnosticMalfunctionDriverLogEntry) )
               {
                  currentEntries.add(entry);
                  originalCurrentEntries.add(entry);
               }
            }
         }
      }

      // Callers OR this into displayingDriverEntry, which decides later remark filtering in
      // removeLogsInPaperLogMode.
      return isDisplayedNormal;
   }

   //--------------------------------------------------------------------------
   /**
    * Add a driver log entry to the list of log detail inspector list for driver entries.
    *
    * @param entry IDriverLogEntry  The input entry.
    * @param logDetailInspectorList List(IDriverLogEntry)  The list to add the entry to.
    * @param isCurrentDayExemptStatus boolean  Flag indicating whether the current day is an exempt status day.
    * @param logStartTimeLocal DTDateTime  The start time of the log day.
    */
   //--------------------------------------------------------------------------
   private void addDriverLogEntryToLogDetailInspectorList(IDriverLogEntry entry, List<IDriverLogEntry> logDetailInspectorList,
         boolean isCurrentDayExemptStatus, DTDateTime logStartTimeLocal)
   {
      // Only IInspectorDisplayInfo records can be listed.
      if (entry instanceof IInspectorDisplayInfo)
      {
         // Diagnostics are dropped only on exempt days.
         if (!isCurrentDayExemptStatus || (!(entry instanceof IDiagnosticMalfunctionDriverLogEntry)))
         {
            // By default everything is kept except work time extension records that support edits
            // and carry a record status other than 1.
            boolean add =  ((!(entry instanceof IWorkTimeExtDriverLogEntry)) ||
                             !(entry instanceof IDriverLogEntryEdit)          ||
                            (((IDriverLogEntryEdit) entry).getRecordStatus() == 1));

            // In a Canadian zone each matching test below overwrites add, so the last match wins;
            // for example a work time extension record is kept exactly when it is an off-duty
            // deferral, whatever its record status.
            if (mDriverLog.isLastOperatingZoneCanadian())
            {
               if (entry instanceof ICertificationOfRecordsDriverLogEntry)
               {
                  ICertificationOfRecordsDriverLogEntry certEntry = (ICertificationOfRecordsDriverLogEntry) entry;

                  // Certifications are kept only when they certify this log day; callers pass the
                  // day's start in UTC here.
                  add = mDriverLog.isLogDayCertifiedByEntry(logStartTimeLocal, certEntry);
               }

               if (entry instanceof ICoDriverDriverLogEntry)
               {
                  add = false;
               }

               if (entry instanceof IWorkTimeExtDriverLogEntry)
               {
                  IWorkTimeExtDriverLogEntry wtExt = (IWorkTimeExtDriverLogEntry) entry;

                  add = wtExt.isOffDutyDeferral();
               }

               if (entry.getEventType() == 46)
               {
                  add = false;
               }

               if (entry instanceof IEldEnginePowerUpDownData)
               {
                  IEldEnginePowerUpDownData powerEntry = (IEldEnginePowerUpDownData) entry;

                  add = !VehicleInfoAccuracy.inPersonalConveyance(powerEntry.getVehicleInfoAccuracy());
               }

               if ((entry instanceof IEldDutyStatusData) && (entry.getEventType() == 67))
               {
                  IEldDutyStatusData eldDutyEntry = (IEldDutyStatusData) entry;

                  add = !VehicleInfoAccuracy.inPersonalConveyance(eldDutyEntry.getVehicleInfoAccuracy());
               }

               if (entry.getEventType() == 71)
               {
                  add = false;
               }
            }

            // Carrier change records and type 71 are left out in every zone, after the Canadian
            // tests have run.
            if ((entry instanceof IDriverCarrierChangeEntry) || (entry.getEventType() == 71))
            {
               add = false;
            }

            if (add)
            {
               logDetailInspectorList.add(entry);
            }
         }
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Remove those logs which happened after a paper log request.
    *
    * @param unfilteredEntries List<IDriverLogEntry>  The list to filter.
    * @param isInPaperLogMode boolean  Current driver running in paper log mode
    * @param paperLogStartDateTime DTDateTime   Date and time for the paper log.
    * @param actOnRemarks boolean   When false, edited remarks of sub type 102 or 103 are filtered out.
    * @param removedEntries List<IDriverLogEntry>  List to place the filtered out entries in.
    *
    * @return List<IDriverLogEntry>  The remaining entries.
    */
   //--------------------------------------------------------------------------
   private List<IDriverLogEntry> removeLogsInPaperLogMode(List<IDriverLogEntry> unfilteredEntries, boolean isInPaperLogMode, DTDateTime paperLogStartDateTime,
                                                          boolean actOnRemarks, List<IDriverLogEntry> removedEntries)
   {
      // Returns a new list and leaves the input untouched; dropped entries go to removedEntries
      // when one is given.
      List<IDriverLogEntry> entries = new ArrayList<IDriverLogEntry>();

      for (IDriverLogEntry entry : unfilteredEntries)
      {
         DTDateTime entryDateTime = entry.getTimestamp();

         // The comparison is strict: with a remark at 09:00 an entry at 09:00 stays and one at
         // 09:01 is dropped; entries without a timestamp always stay.
         if ( (isInPaperLogMode) &&
             (paperLogStartDateTime != null) &&
             (entryDateTime != null) &&
             (entryDateTime.isGreater(paperLogStartDateTime)) )
         {
            if (removedEntries != null)
            {
               removedEntries.add(entry);
            }

            continue;
         }

         // With actOnRemarks false, edited remarks of subtype 102 or 103 are dropped too.
         if (!actOnRemarks && (entry instanceof IRemarkDriverLogEntry) && (entry instanceof IDriverLogEntryEdit)
               && ((IDriverLogEntryEdit) entry).isEdited())
         {
            int remarkSubType = ((IRemarkDriverLogEntry) entry).getRemarkSubType();

            if ((remarkSubType == 103) || (remarkSubType == 102))
            {
               if (removedEntries != null)
               {
                  removedEntries.add(entry);
               }

               continue;
            }
         }

         entries.add(entry);
      }

      return entries;
   }

   //--------------------------------------------------------------------------
   /**
    * @see Method above.  Called by above, with removedEntries set to null.
    */
   //--------------------------------------------------------------------------
   private List<IDriverLogEntry> removeLogsInPaperLogMode(List<IDriverLogEntry> unfilteredEntries, boolean isInPaperLogMode,
                                                          DTDateTime paperLogStartDateTime, boolean actOnRemarks)
   {
      // Same filtering without recording the dropped entries.
      return removeLogsInPaperLogMode(unfilteredEntries, isInPaperLogMode, paperLogStartDateTime, actOnRemarks, null);
   }

   //--------------------------------------------------------------------------
   /**
    * Removes entries filtered out in paper log mode from the given list.
    *
    * @param originalEntries List<IDriverLogEntry>  List to remove the entries from.
    * @param removedDisplayEntriesForPaperLogMode List<IDriverLogEntry>  The entries to remove first.
    * @param removedOriginalEntriesForPaperLogMode List<IDriverLogEntry> The removed original entries to look up.
    *
    * @return List<IDriverLogEntry> The original entries filtered as a list.
    */
   //--------------------------------------------------------------------------
   private List<IDriverLogEntry> removeInPaperLogMode(List<IDriverLogEntry> originalEntries,
                                                      List<IDriverLogEntry> removedDisplayEntriesForPaperLogMode,
                                                      List<IDriverLogEntry> removedOriginalEntriesForPaperLogMode)
   {
      // Modifies the list passed as originalEntries in place and returns it; List.remove drops the
      // first equal element, and entries without edit support are kept.
      for (IDriverLogEntry entry : removedDisplayEntriesForPaperLogMode)
      {
         if (entry instanceof IDriverLogEntryEdit)
         {
            IDriverLogEntryEdit editedDisplayEntry = (IDriverLogEntryEdit)entry;

            // A dropped record is removed from the list when its own record id is among the
            // dropped originals, when it is an added record, or when its original, looked up in
            // the log, was dropped as well.
            if (findOriginalLogDetailNormalIndex(entry, removedOriginalEntriesForPaperLogMode) != -1)
            {
               originalEntries.remove(entry);
            }
            else if (editedDisplayEntry.isEdited())
            {
               if (editedDisplayEntry.isAdded())
               {
                  originalEntries.remove(entry);
               }
               else
               {
                  IDriverLogEntry originalLogs = mDriverLog.getOriginalDriverLogEntry(entry);

                  if ((originalLogs != null) && (findOriginalLogDetailNormalIndex(originalLogs, removedOriginalEntriesForPaperLogMode) != -1))
                  {
                     originalEntries.remove(entry);
                  }
               }
            }
         }
      }

      return originalEntries;
   }

   //--------------------------------------------------------------------------
   /**
    * Get a list of status symbols for the log detail of the driver.
    *
    * @param inputList   The wrapped list to process.
    * @param originalEntries   The original entries to compare with.
    * @param symbolUnitInfo   The symbol state.
    *
    * @return The status symbols as a List<String>, or null for an empty list.
    */
   //--------------------------------------------------------------------------
   private List<String> getLogDetailSymbolList(List<IDriverLogEntry> inputList, List<IDriverLogEntry> originalEntries, SymbolUnitInfo symbolUnitInfo)
   {
      int listSize = inputList.size();

      // An empty input returns null rather than an empty list, so LogViewData receives null symbol
      // lists for days without such entries.
      if (listSize == 0)
      {
         return null;
      }

      // Counters are reset so numbering of added entries starts fresh for each list.
      symbolUnitInfo.setAddCount(0);
      symbolUnitInfo.setAddPosition(0);

      List<String> returnStrings = new ArrayList<String>();

      for (int i = 0; i < listSize; ++i)
     {
        // One symbol per input entry in input order, so symbol i belongs to entry i.
        String symbol = getLogDetailSymbol(inputList.get(i), originalEntries, symbolUnitInfo);

        returnStrings.add(symbol);
      }

      return returnStrings;
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve log detail's status symbol
    *
    * @param displayEntry   The entry to get the symbol for.
    * @param originalEntries   The original entries to compare with.
    * @param symbolUnitInfo   The symbol state.
    *
    * @return String
    */
   //--------------------------------------------------------------------------
   private String getLogDetailSymbol(IDriverLogEntry displayEntry, List<IDriverLogEntry> originalEntries, SymbolUnitInfo symbolUnitInfo)
   {
      // Resolved from the container on every call.
      ILogEntryIdGenerator entryIdGenerator = Container.getInstance().resolve(ILogEntryIdGenerator.class);
      // Entries without edit support keep this empty symbol.
      String orignalStatusSymbol = "";

      if (displayEntry instanceof IDriverLogEntryEdit)
      {
         IDriverLogEntryEdit displayEntryEditCertification = (IDriverLogEntryEdit)displayEntry;

         int originalEntriesSize = originalEntries.size();

         // With no originals at all, every edit-capable entry is numbered from position 0 upward
         // with a plus sign, e.g. three entries get the ids for 0, 1 and 2, each followed by "+".
         if (originalEntriesSize == 0)
         {
            if (symbolUnitInfo.getAddPosition() != 0)
            {
               symbolUnitInfo.setAddPosition(0);
               symbolUnitInfo.setAddCount(0);
            }

            orignalStatusSymbol = entryIdGenerator.generateLogEntryId(symbolUnitInfo.getAddCount()) + "+";

            symbolUnitInfo.incrementAddCount();
         }

         // Runs only when originals exist; every branch except added breaks on the first pass, so
         // for those the loop only guards against an empty list.
         for (int i = 0; i < originalEntriesSize; ++i)
         {
            if (displayEntryEditCertification.isEdited() == false)
            {
               // An unedited record shows the id of its own position in the originals; one not
               // found there passes -1 to the generator.
               orignalStatusSymbol = entryIdGenerator.generateLogEntryId(findOriginalLogDetailNormalIndex(displayEntry, originalEntries));
               break;
            }
            else if (displayEntryEditCertification.isAdded())
            {
               IDriverLogEntry originalEntry = originalEntries.get(i);
               // For an added record, scan originals in time order until one is later than the
               // entry or the last original is reached.
               int comparisonResult = IDriverLogEntry.ENTRY_TIME_COMPARATOR.compare(displayEntry, originalEntry);

               if ( (comparisonResult > 0) && (i != originalEntriesSize - 1) )
               {
                  continue;
               }

               if (comparisonResult < 0)
               {
                  // Steps back to the original before the later one, but not below 0. Example:
                  // originals at 08:00, 10:00 and 12:00; an entry at 09:00 stops at 10:00 and
                  // anchors to 0, one at 13:00 reaches the last and anchors to 2, and one at 07:00
                  // also anchors to 0.
                  i = (i == 0) ? 0 : i - 1;
               }

               // Moving to a new anchor restarts the count, so the count reflects entries added
               // after the same original.
               if (symbolUnitInfo.getAddPosition() != i)
               {
                  symbolUnitInfo.setAddPosition(i);
                  symbolUnitInfo.setAddCount(0);
               }

               orignalStatusSymbol = entryIdGenerator.generateLogEntryId(i);

               symbolUnitInfo.incrementAddCount();

               if (symbolUnitInfo.getAddCount() == 0)
               {
                  orignalStatusSymbol += "+";
               }
               else
               {
                  // Example: two entries added between the first and second originals read as the
                  // id for 0 followed by "1+" and then "2+".
                  orignalStatusSymbol += symbolUnitInfo.getAddCount() + "+";
               }

               break;
            }
            else if (displayEntryEditCertification.isUpdated())
            {
               // Updated records show their own original position with "*", and deleted records
               // below with "-"; the mark is appended only when the generator returned some text.
               orignalStatusSymbol = entryIdGenerator.generateLogEntryId(findOriginalLogDetailNormalIndex(displayEntry, originalEntries));

               if (StringUtils.hasContent(orignalStatusSymbol))
               {
                  orignalStatusSymbol += "*";
               }

               break;
            }
            else if (displayEntryEditCertification.isDeleted())
            {
               orignalStatusSymbol = entryIdGenerator.generateLogEntryId(findOriginalLogDetailNormalIndex(displayEntry, originalEntries));

               if (StringUtils.hasContent(orignalStatusSymbol))
               {
                  orignalStatusSymbol += "-";
               }

               break;
            }
         }
      }

      return orignalStatusSymbol;
   }

   //--------------------------------------------------------------------------
   /**
    * Helper method for getLogDetailSymbol. Returns the index of an edited log
    * detail entry in the original list of log details. Returns -1 if the entry
    * was not in the original list (either it has been added or removed).
    *
    * @param displayEntry   The entry to look for.
    * @param originalEntries   The list to search.
    *
    * @return int
    */
   //--------------------------------------------------------------------------
   private int findOriginalLogDetailNormalIndex(IDriverLogEntry displayEntry, List<IDriverLogEntry> originalEntries)
   {
      // Matches by record UUID, not object identity; originals without edit support are skipped
      // and the first match wins.
      int normalIndex = -1;

      if (displayEntry instanceof IDriverLogEntryEdit)
      {
         IDriverLogEntryEdit displayEntryEdit = (IDriverLogEntryEdit)displayEntry;

         for (int i = 0; (i < originalEntries.size()) && (normalIndex == -1); ++i)
         {
            IDriverLogEntry originalEntry = originalEntries.get(i);

            if (originalEntry instanceof IDriverLogEntryEdit)
            {
               IDriverLogEntryEdit originalEntryEdit = (IDriverLogEntryEdit)originalEntry;

               UUID displayEntryEditId = displayEntryEdit.getRecordUuid();
               UUID originalEntryEditId = originalEntryEdit.getRecordUuid();

               // getRecordUuid is dereferenced on both sides without a null check.
               if (displayEntryEditId.compareTo(originalEntryEditId) == 0)
               {
                  normalIndex = i;
               }
            }
         }
      }

      return normalIndex;
   }

   //--------------------------------------------------------------------------
   /**
    * Walks the relevant entries before the given day start, most recent first.
    *
    * @param logsDayUtc  DTDateTime  The day start in UTC.
    * @param isSecondaryDriver   boolean primary / secondary.
    *
    * @return boolean
    */
   //--------------------------------------------------------------------------
   private boolean checkPreviousDayInvalidCoDriverInPassengerEntryEnd(DTDateTime logsDayUtc, boolean isSecondaryDriver)
   {
      // Find the last relevant entry prior to the currently processed day.
      Integer[] entryTypes = new Integer[] { 40, 43, 41, 45 };

      // The primary form looks back with a count of -4, includes entries in the day and keeps only
      // the current driver's entries.
      boolean includeEntriesInDay = true;
      int previousMinCount = -4;

      // The secondary query uses a count of -2 and excludes entries in the day.
      if (isSecondaryDriver)
      {
         includeEntriesInDay = false;
         previousMinCount = -2;
      }

      List<IDriverLogEntry> particularDayLogEntries = mDriverLog.getDriverLogEntriesBeforeCertainTime(entryTypes, logsDayUtc, previousMinCount, includeEntriesInDay);
      // Only the primary form is filtered to the current driver's entries.
      particularDayLogEntries = isSecondaryDriver ? particularDayLogEntries : mDriverLog.filterCurrentDriverLogEntries(particularDayLogEntries);

      // Reverse iterate on relevant log entries with the most recent entry at the end of the list.
      for (int i = particularDayLogEntries.size()-1; i >= 0; i--)
      {
         IDriverLogEntry dle = particularDayLogEntries.get(i);

         // The newest decisive entry decides: types 41 and 40, and type 43 with flag 1 or 2, give
         // true; a type 45 remark of type 5 gives false; anything else is skipped toward older
         // entries. Example: newest first, a type 5 remark then a 41 gives false, while a 41 then
         // a type 5 remark gives true.
         switch (dle.getEventType())
         {
            case 41:
            {
               return true;
            }

            case 43:
            {
               ICoDriverDriverLogEntry coDriverEntry = (ICoDriverDriverLogEntry)dle;
               if (coDriverEntry.getTypeFlag() == 2 || coDriverEntry.getTypeFlag() == 1)
               {
                  return true;
               }
               break;
            }

            case 40:
            {
               return true;
            }

            case 45:
            {
               // A co-driver off duty in the passenger seat remark (type 5) leaves the period open.
               if (((IRemarkDriverLogEntry)dle).getRemarkType() == 5)
               {
                  return false;
               }
               break;
            }
         }
      }

      // No decisive entry, including an empty list, gives true.
      return true;
   }

   //--------------------------------------------------------------------------
   /**
    * Determine whether a U.S. driver had been in violation on the previous day.
    *
    * @param dayDateTimeUtc DTDateTime  The logging day checked day.
    * @return boolean  FALSE, if a violation is the most recent relevant entry.
    */
   //--------------------------------------------------------------------------
   private boolean checkPreviousDayViolationEntryEnd(DTDateTime dayDateTimeUtc)
   {
      // Find the last relevant entry prior to the currently processed day.
      Integer[] entryTypes = new Integer[] { 48, 41 };
      // Looks back with a count of -2 and excludes entries in the day itself.
      List<IDriverLogEntry> particularDayLogEntries = mDriverLog.getDriverLogEntriesBeforeCertainTime(entryTypes, dayDateTimeUtc, -2, false);

      if (!particularDayLogEntries.isEmpty())
      {
         // Reverse iterate on relevant log entries with the most recent entry at the end of the list.
         for (int i = particularDayLogEntries.size() - 1; i >= 0; i--)
         {
            IDriverLogEntry logEntry = particularDayLogEntries.get(i);
            // Newest first: a type 48 entry gives false, a type 41 entry whose duty status is not
            // 2 gives true, and a type 41 with status 2 is skipped. Example: newest a 41 with
            // status 2, then a 48, gives false.
            switch (logEntry.getEventType())
            {
               case 48:
                  return false;

               case 41:
                  if (((IDutyStatusDriverLogEntry)logEntry).getDutyStatus() != 2)
                  {
                     return true;
                  }
            }
         }
      }

      // An empty list, or one holding only skipped entries, gives true.
      return true;
   }

   //--------------------------------------------------------------------------
   /**
    * Build entries needed for display header.
    *
    * @param currentDayUtc DTDateTime  Header day time in UTC.
    * @param currentDayLocal DTDateTime  Header day time in local time.
    * @param symbolUnitInfo SymbolUnitInfo  Symbol Unit Information
    * @param dayLogEntries List<IDriverLogEntry>  Driver's daily entries.
    *
    * @return ArrayList<Pair> Returns a list of Pair objects containing the <key, value> description from the header.
    */
   //--------------------------------------------------------------------------
   private List<Pair<String, String>> getDailyHeader(DTDateTime currentDayUtc, DTDateTime currentDayLocal, SymbolUnitInfo symbolUnitInfo, List<IDriverLogEntry> dayLogEntries)
   {
      // Row order is fixed by the add calls below; the summary is calculated before the try, so
      // its own failures are only logged inside calculateSummary.
      DaySummary daySummary = new DaySummary();
      List<Pair<String, String>> header = new ArrayList<Pair<String, String>>();

      // The summary and the vehicle rows builder are tagged with the same build id.
      String buildId = VehicleMetadataDiagnostics.nextId("hb");

      daySummary.setHeaderBuildId(buildId);
      calculateSummary(daySummary, currentDayLocal);

      // Any exception ends the header early: rows added before it are returned and the rest are
      // missing.
      try
      {
         LoginApplication loginApp = LoginApplication.getInstance();

         Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
         cal.clear();

         // The local wall-clock fields are copied into a UTC calendar, with the month reduced by
         // one for Calendar's zero-based months, so formatting in UTC prints the local date
         // unchanged.
         cal.set(currentDayLocal.getYear(), currentDayLocal.getMonth() - 1, currentDayLocal.getDay(),
                 currentDayLocal.getHour(), currentDayLocal.getMinute(), currentDayLocal.getSecond());

         Driver driver = loginApp.getDriverById(mDriverId);
         IDriverHistory driverHistory = SessionCacheManager.getInstance().getDriverHistory(mDriverId, currentDayLocal, mDayStartHour);

         Date date = cal.getTime();
         SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_TO_USE, Locale.getDefault());
         sdf.setTimeZone(cal.getTimeZone());

         String formattedDate = sdf.format(date);
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_record_date), formattedDate));

         // US Time Zone and Time Zone Offset.
         String timeZoneValue = getTimeZoneForDisplay(currentDayUtc, driverHistory);
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_time_zone_offset), timeZoneValue));

         // US Day Start Time.
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_day_start_time),
                                String.format(Locale.getDefault(), "%1$d:00", DriverHistoryUtils.getStartOfDay(driverHistory, mDriverLog))));

         // Loaded once and shared by the address and DOT lookups below.
         List<Carrier> carriers = CarrierDatabaseHelper.getInstance().getAvailableCarriers();
         // More than one carrier prints in reverse list order, one per line.
         List<String> carrierNames = getCarriersForDay(dayLogEntries, driverHistory, currentDayLocal);
         String carrierText = formatCarriersForDisplay(carrierNames);

         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_carrier), carrierText));

         List<String> daysCarrierNames = getCarrierAddressesForDay(dayLogEntries, driverHistory, currentDayLocal, carriers);
         String daysCarrierNamesText = formatCarriersForDisplay(daysCarrierNames);

         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_carrier_address),    daysCarrierNamesText));

         // US Current Location.
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_current_location),  GeoUtils.convertGeoTagDistance(daySummary.getLocation(), GeoConstants.DistanceUnits.MILES)));

         // US Fleet.
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_fleet), getFleetName(driverHistory)));

         // US Main Office.
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_fleet_address), getFleetAddress(driverHistory)));

         // US Carrier DOT.
         List<String> carrierDots = getCarrierDotsForDay(dayLogEntries, driverHistory, currentDayLocal, carriers);
         String carrierDotsText = formatCarriersForDisplay(carrierDots);

         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_carrier_dot), carrierDotsText));

         // US Driver.
         String driverName = "";
         String lastName = (driver != null) ? driver.getLastName() : "";
         String firstName = (driver != null) ? driver.getFirstName() : "";
         // Last name comes first; a missing driver prints the comma and space with nothing around
         // them.
         driverName = String.format(Locale.getDefault(), "%1$s, %2$s", lastName, firstName);
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_driver), driverName));

         // US Driver ID.
         String driverId = (driver != null) ? driver.getId() : "";
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_driver_id), driverId));

         // US Driver license number.
         String cdlNumber = (driver != null) ? driver.getCdlNumber() : "";
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_driver_licence_number), cdlNumber));

         // US Driver license state.
         String cdlJurisdiction = (driver != null) ? driver.getCdlState() : "";
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_driver_licence_state), cdlJurisdiction));

         // US Co-Driver.
         DriverCoDrivers driverCoDrivers = new DriverCoDrivers(driverId, true);

         // Co-driver names and ids are looked up at the day's start in UTC.
         DTDateTime currentDayTime = DTUtils.fromLocal(currentDayLocal.getDayStart(mDayStartHour));

         String coDriverName = driverCoDrivers.getCoDriverNames(currentDayTime, true);
         coDriverName = StringUtils.isEmpty(coDriverName) ? "" : coDriverName;
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_co_driver), coDriverName));

         // US Co-Driver IDs.
         String coDriverIds = driverCoDrivers.getCoDriverIds(currentDayTime);
         coDriverIds = StringUtils.isEmpty(coDriverIds) ? "" : coDriverIds;
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_co_driver_id), coDriverIds));

         // US Eld.
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_eld), IgnitionGlobals.getEldManufacturer()));

         // US Hos Rule Set.
         int ruleId = mDriverLog.getLastHosRuleId();
         IHosRule ruleResults = Config.getInstance().getHosRules().getRule(ruleId);
         // Window length for the ELD identifier search, with the same fallback as elsewhere.
         int maxDaysToDisplay = (ruleResults != null) ? ruleResults.getLogDisplayDays() : getDefaultLogDays();

         // US Eld Identifier.
         DTDateTime now = DTDateTime.now();
         int activeStartOfDay = loginApp.getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();
         // The search for the last type 64 record runs from the window start to this day's end, so
         // a later login does not count for an older day; none found, or an empty id, shows the
         // module default.
         DTDateTime currentDayUtcStart = DTUtils.getDayStartInUtc(now, -(maxDaysToDisplay), activeStartOfDay);
         DTDateTime currentDayUtcEnd = DTUtils.fromLocal(currentDayUtc.getDayEnd(activeStartOfDay));
         IEldLoginLogoutDriverLogEntry loginEntry = (IEldLoginLogoutDriverLogEntry) mDriverLog.getLastDriverLogEntry(64, currentDayUtcStart, currentDayUtcEnd);

         String eldIdentifier = (loginEntry != null) && StringUtils.hasContent(loginEntry.getEldId()) ? loginEntry.getEldId() : HOSModule.getDefaultEldId();
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_eld_id), eldIdentifier));

         // US Vehicle.
         DailyHeaderVehicleRows vehicleRows = DailyHeaderVehicleRows.buildUs(
            daySummary,
            currentDayLocal.isSameDate(mNowLocal, mDayStartHour),
            VehicleApplication.getLinkedObc(),
            mDriverLog.getDriverId(),
            () -> VehicleApplication.getInstance().isInState(8448),
            address -> Fleet.getInstance().getTractorByAddress(address),
            mApplicationContext.getString(R.string.canadian_hos_daily_summary_total_vehicle_distance_default_value),
            buildId);
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_tractor), vehicleRows.getVehicleIds()));

         // US Vehicle VIN.
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_tractor_vin), vehicleRows.getVehicleVins()));

         // US ODO Start End.
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_start_end_odometer), vehicleRows.getStartEndOdometers()));

         // US Engine Start End.
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_start_end_engine_hours), vehicleRows.getStartEndEngineHours()));

         // Trailer names are shown as the summary gives them; unlike the Canadian header, no cap
         // applies.
         String trailers = daySummary.getTrailerNames();
         trailers = StringUtils.isEmpty(trailers) ? "" : trailers;

         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_trailers), trailers));
         String manifest = daySummary.getManifest();
         String shipperId = daySummary.getShipper();
         String routeNumber = daySummary.getRouteNumber();
         String loadNumber = daySummary.getLoadId();
         StringBuilder builder = new StringBuilder();

         // Non-empty values are joined with the separator in manifest, shipper, route, load order;
         // e.g. manifest M1 and route R7 give "M1; R7".
         if (StringUtils.hasContent(manifest))
         {
            builder.append(manifest);
         }

         if (StringUtils.hasContent(shipperId))
         {
            if (builder.length() > 0)
            {
               builder.append(DISPLAY_SEPARATOR);
            }

            builder.append(shipperId);
         }

         if (StringUtils.hasContent(routeNumber))
         {
            if (builder.length() > 0)
            {
               builder.append(DISPLAY_SEPARATOR);
            }

            builder.append(routeNumber);
         }

         if (StringUtils.hasContent(loadNumber))
         {
            if (builder.length() > 0)
            {
               builder.append(DISPLAY_SEPARATOR);
            }

            builder.append(loadNumber);
         }

         if (builder.length() == 0)
         {
            builder.append("");
         }

         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_shipper_id), builder.toString()));
         // US Exempt_Status
         String yesNo = DriverHistoryUtils.getExemptStatus(driverHistory, driver) ? mApplicationContext.getString(R.string.hos_daily_summary_yes) : mApplicationContext.getString(R.string.hos_daily_summary_no);
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_exempt_driver_status), yesNo));

         // US File Date Today
         DTDateTime currentDateToday = mNowLocal.getDayStart(mDayStartHour);
         cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
         cal.clear();

         cal.set(currentDateToday.getYear(), currentDateToday.getMonth() - 1, currentDateToday.getDay(),
                 currentDateToday.getHour(), currentDateToday.getMinute(), currentDateToday.getSecond());

         date = cal.getTime();
         sdf.setTimeZone(cal.getTimeZone());

         formattedDate = sdf.format(date);
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_date_of_display), formattedDate));

         // US Unidentified records
         yesNo = mApplicationContext.getString(R.string.hos_daily_summary_no);
         // The unidentified row says Yes only when a diagnostic indicator exists and its code
         // equals UNIDENTIFIED_DRIVER_RECORD_CODE or does not parse as a number; a code of 3 gives
         // No.
         Boolean diagnosticIndicator = daySummary.getDiagnostic();

         if (diagnosticIndicator != null)
         {
            String code = daySummary.getDiagnosticCode();

            int diagnosticCode = UNIDENTIFIED_DRIVER_RECORD_CODE;

            try
            {
               diagnosticCode = Integer.parseInt(code);
            }
            catch (NumberFormatException nfe)
            {
               // Keep the default code.
            }

            if (diagnosticCode == UNIDENTIFIED_DRIVER_RECORD_CODE)
            {
               yesNo = mApplicationContext.getString(R.string.hos_daily_summary_yes);
            }
            else
            {
               yesNo = mApplicationContext.getString(R.string.hos_daily_summary_no);
            }
         }

         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_unidentified_driving_records), yesNo));

         // US Driver data diagnostic status
         yesNo = "";

         // A missing indicator leaves the row blank rather than No.
         if (diagnosticIndicator != null)
         {
            yesNo = diagnosticIndicator ? mApplicationContext.getString(R.string.hos_daily_summary_yes) : mApplicationContext.getString(R.string.hos_daily_summary_no);
         }

         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_driver_data_diagnostic_status), yesNo));

         // US ELD Malfunction status
         yesNo = "";
         Boolean malfunctionIndicator = daySummary.getMalfunction();

         if (malfunctionIndicator != null)
         {
            yesNo = malfunctionIndicator ? mApplicationContext.getString(R.string.hos_daily_summary_yes) : mApplicationContext.getString(R.string.hos_daily_summary_no);
         }

         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_eld_malfunction), yesNo));

         // US Distance today.
         double totalMiles = daySummary.getDistanceInMiles();
         double pcDistanceInMiles = daySummary.getPcDistanceInMiles();
         double ymDistanceInMiles = daySummary.getYmDistanceInMiles();
         // The pc and ym distances are subtracted before rounding; e.g. 250.4 minus 10.0 and 5.2
         // gives 235.2, printed as 235 with the miles abbreviation, and the same text is kept on
         // symbolUnitInfo.
         totalMiles -= (pcDistanceInMiles + ymDistanceInMiles);
         symbolUnitInfo.setDistanceThisDayInUnitText(String.format(Locale.US, "%1$d %2$s", Math.round(totalMiles), GeoConstants.MILES_ABBREVIATION));
         header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_distance_today), symbolUnitInfo.getDistanceThisDayInUnitText()));

         // The route row is appended only when a route exists, so the US header's length varies by
         // one.
         if (StringUtils.hasContent(routeNumber))
         {
            header.add(Pair.create(mApplicationContext.getString(R.string.hos_daily_summary_route_no), routeNumber));
         }
      }
      catch (Exception e)
      {
         Logger.get().w(LOG_TAG, "getDailyHeader(): Exception", e);
      }

      return header;
   }

   //--------------------------------------------------------------------------
   /***
    * Build entries needed for the Canadian display header.
    *
    * @param currentDayUtc DTDateTime Header day time in UTC.
    * @param currentDayLocal DTDateTime Header day time in Local.
    * @param headerTimestampLocal DTDateTime Header timestamp in Local.
    * @param symbolUnitInfo SymbolUnitInfo  Symbol Unit Information.
    * @param dayLogEntries List<IDriverLogEntry>    The current days driver log entries.
    *
    * @return List<Pair<String, String>>  Description from the header.
    */
   //--------------------------------------------------------------------------
   private List<Pair<String, String>> getCanadianDailyHeader(DTDateTime currentDayUtc, DTDateTime currentDayLocal, DTDateTime headerTimestampLocal, SymbolUnitInfo symbolUnitInfo, List<IDriverLogEntry> dayLogEntries)
   {
      // Rows are added in a fixed order that getLogViewData relies on for index 5; as in the US
      // header, an exception returns only the rows added so far.
      DaySummary daySummary = new DaySummary();
      List<Pair<String, String>> header = new ArrayList<Pair<String, String>>();

      IDriverLogUtils driverLogUtils = mContainer.resolve(IDriverLogUtils.class);

      String buildId = VehicleMetadataDiagnostics.nextId("hb");

      daySummary.setHeaderBuildId(buildId);
      calculateSummary(daySummary, currentDayLocal);

      try
      {
         LoginApplication loginApp = LoginApplication.getInstance();

         // CANADA $P Date of RODS
         Driver driver = loginApp.getDriverById(mDriverId);
         IDriverHistory driverHistory = SessionCacheManager.getInstance().getDriverHistory(mDriverId, currentDayLocal, mDayStartHour);
         Date date = new Date(currentDayLocal.getTime());
         SimpleDateFormat sdf = new SimpleDateFormat(CANADIAN_DATE_FORMAT_TO_USE, Locale.getDefault());
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         String formattedDate = sdf.format(date);

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_date_of_rods), formattedDate));

         // CANADA $P Day Starting Time
         int dayStart = ApplicationsRuntimeData.getInstance().getCompanyDetails().getDayStart();

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_day_starting_time), StringUtils.hoursToPretty(dayStart)));

         // CANADA $P UTC timezone Offset
         String timeZoneValue = getCanadianTimeZoneForDisplay();
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_utc_time_zone_offset), timeZoneValue));

         // Get current date and times
         DTDateTime nowDTDateTimeLocal = DTUtils.toLocal(DTDateTime.now());
         DTDateTime nowDayStart = nowDTDateTimeLocal.getDayStart(mDayStartHour);
         DTDateTime nowDayEnd   = nowDTDateTimeLocal.getDayEnd(mDayStartHour);

         DTDateTime dayStartUtc = DTUtils.fromLocal(nowDayStart);
         DTDateTime dayEndUtc   = DTUtils.fromLocal(nowDayEnd);

         AvlData avlData = IgnitionGlobals.getValidatedAvl();

         // Last login/logout entry of today, also used for the ELD identifier.
         IDriverLogEntry lastLoginLogoutEntry = mDriverLog.getLastDriverLogEntry(64, dayStartUtc, dayEndUtc);

         // CANADA $P Current Location
         String currentLocation;

         // A validated AVL sample with valid GPS wins: the geo tag's nearest city text, then the
         // coordinates to two decimals on a second line.
         if (avlData != null && avlData.hasValidGps())
         {
            currentLocation = String.format(Locale.CANADA, "%1$s\n(%2$.2f,%3$.2f)",
               mGeoTag.getNearestCityAndDistanceByLocation(avlData.getLatitude(), avlData.getLongitude(), avlData.getStateCode()).getLocation(true),
               avlData.getLatitude(),
               avlData.getLongitude());
         }
         else
         {
            // Use the most recent of today's login/logout, type 100 and duty status entries.
            IDriverLogEntry manualEntry = mDriverLog.getLastDriverLogEntry(100, dayStartUtc, dayEndUtc);
            IDriverLogEntry latestDatedutyChange = mDriverLog.getLastDriverLogEntry(41, dayStartUtc, dayEndUtc);
            IDriverLogEntryLocation         eldManualEntry = null;
            DTDateTime                      timestampLatest   = null;

            // Candidates are taken in order login/logout, type 100, type 41; each later one
            // replaces the chosen record only when strictly later, or when the chosen record has
            // no timestamp.
            if (lastLoginLogoutEntry != null)
            {
               timestampLatest = lastLoginLogoutEntry.getTimestamp();
               // Each candidate is cast to IDriverLogEntryLocation, and the type 41 one also to
               // IEldDutyStatusData, so those record types must implement them.
               eldManualEntry = (IDriverLogEntryLocation) lastLoginLogoutEntry;
            }

            if (manualEntry != null)
            {
               DTDateTime entryTimestamp = manualEntry.getTimestamp();

               if (timestampLatest == null || (entryTimestamp != null && entryTimestamp.isGreater(timestampLatest)))
               {
                  eldManualEntry = (IDriverLogEntryLocation) manualEntry;
                  timestampLatest = entryTimestamp;
               }
            }

            int locationFlag = 0;
            byte coordinatesAccuracy = 0;

            if (latestDatedutyChange != null)
            {
               DTDateTime entryTimestamp = latestDatedutyChange.getTimestamp();

               if (timestampLatest == null || (entryTimestamp != null && entryTimestamp.isGreater(timestampLatest)))
               {
                  // When the type 41 record wins, its own accuracy is used; otherwise accuracy is
                  // computed from the chosen record's time and position.
                  eldManualEntry = (IDriverLogEntryLocation) latestDatedutyChange;
                  coordinatesAccuracy = ((IEldDutyStatusData) latestDatedutyChange).getVehicleInfoAccuracy();
                  locationFlag = 1;
               }
            }

            if (eldManualEntry != null)
            {
               // The location name falls back to the manual location; with neither, the row is
               // blank even when coordinates exist.
               String locationName = eldManualEntry.getLocation();
               if ( ! StringUtils.hasContent(locationName))
               {
                  locationName = eldManualEntry.getManualLocation();
               }

               String lati;
               String longi;

               float latitude  = eldManualEntry.getLat();
               float longitude = eldManualEntry.getLon();

               if (locationFlag == 0)
               {
                  coordinatesAccuracy = driverLogUtils.calculateVehicleInfoAccuracy(timestampLatest, latitude, longitude, mDriverLog);
               }

               lati = eldManualEntry.getLatitude(latitude, coordinatesAccuracy);
               longi = eldManualEntry.getLongitude(longitude, coordinatesAccuracy);

               if (StringUtils.hasContent(locationName))
               {
                  currentLocation = String.format(Locale.CANADA, "%1$s\n(%2$s,%3$s)", locationName, lati, longi);
               }
               else
               {
                  currentLocation = "";
               }
            }
            else
            {
               currentLocation = "";
            }
         }

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_current_location), currentLocation));

         // CANADA $P Output File Comment
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_output_file_comment), ""));

         // CANADA $P Current Date Time
         date = (headerTimestampLocal != null) ? new Date(headerTimestampLocal.getTime()) : new Date(DTUtils.toLocal(DTDateTime.now()).getTime());
         sdf = new SimpleDateFormat(CANADIAN_CURRENT_DATE_FORMAT_TO_USE, Locale.getDefault());
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         formattedDate = sdf.format(date);
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_current_date_and_time), formattedDate));

         // CANADA $P Driver Name
         String driverName = "";
         String lastName = (driver != null) ? driver.getLastName() : "";
         String firstName = (driver != null) ? driver.getFirstName() : "";
         driverName = String.format(Locale.getDefault(), "%1$s, %2$s", lastName, firstName);
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_driver_name), driverName));

         // CANADA $P Driver Id
         String driverId = (driver != null) ? driver.getId() : "";
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_driver_id), driverId));

         // CANADA $P Exempt Driver Status.
         String yesNo = DriverHistoryUtils.getExemptStatus(driverHistory, driver) ? mApplicationContext.getString(R.string.canadian_hos_daily_summary_exempt_driver_status_yes) : mApplicationContext.getString(R.string.canadian_hos_daily_summary_no);
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_exempt_driver_status), yesNo));

         // CANADA $P Driver License Number & Jurisdiction
         String licenseNumber = (driver != null) ? driver.getCdlNumber() : "";
         String licenseJurisdiction = (driver != null) ? driver.getCdlJurisdictionAbbrev() : "";

         // Example: number N with jurisdiction J prints "N (J)"; without a jurisdiction only the
         // number shows.
         String licenseNumberAndJurisdiction = StringUtils.hasContent(licenseJurisdiction) ? String.format(Locale.CANADA, "%1$s (%2$s)", licenseNumber, licenseJurisdiction) : licenseNumber;

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_driver_license), licenseNumberAndJurisdiction));

         // CANADA $P Co-Driver.
         DriverCoDrivers driverCoDrivers = new DriverCoDrivers(driverId, true);

         DTDateTime currentDayTime = DTUtils.fromLocal(currentDayLocal.getDayStart(mDayStartHour));

         // $P Summary File Header - Name
         String coDriverName = driverCoDrivers.getCoDriverNames(currentDayTime, false);
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_co_driver_name), coDriverName));

         // $P Summary File Header - Co-Driver
         String coDriverId = driverCoDrivers.getCoDriverIds(currentDayTime);
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_co_driver_id), coDriverId));

         DailyHeaderVehicleRows vehicleRows = DailyHeaderVehicleRows.buildCanadian(
            daySummary,
            currentDayLocal.isSameDate(mNowLocal, mDayStartHour),
            VehicleApplication.getLinkedObc(),
            mDriverLog.getDriverId(),
            () -> VehicleApplication.getInstance().isInState(8448),
            address -> Fleet.getInstance().getTractorByAddress(address),
            mApplicationContext.getString(R.string.canadian_hos_daily_summary_total_vehicle_distance_default_value),
            mApplicationContext.getString(R.string.canadian_hos_daily_summary_distance_today_default_value),
            buildId);

         // CANADA $P Power Unit Number
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_power_unit_number), vehicleRows.getVehicleIds()));

         // CANADA  $P VIN
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_vin), vehicleRows.getVehicleVins()));

         // CANADA  $P Total Vehicle Distance
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_total_vehicle_distance), vehicleRows.getStartEndOdometers()));

         // CANADA  Distance Today km
         double totalMiles = daySummary.getDistanceInMiles();
         double pcDistanceInMiles = daySummary.getPcDistanceInMiles();
         double ymDistanceInMiles = daySummary.getYmDistanceInMiles();
         totalMiles -= (pcDistanceInMiles + ymDistanceInMiles);

         // A negative result after subtracting pc and ym is clamped to 0, then converted to
         // kilometres and rounded; this text goes to symbolUnitInfo, while the header row shows
         // the vehicle rows' distance.
         totalMiles = (totalMiles < 0) ? 0.0 : totalMiles;
         symbolUnitInfo.setDistanceThisDayInUnitText(String.format(Locale.CANADA, "%1$d %2$s", Math.round(GeoUtils.milesToKm(totalMiles)), KILOMETERS_UNITS));
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_distance_today), vehicleRows.getDistanceToday()));

         // CANADA Current Odometer Reading
         header.add(getCurrentOdometerInKm());

         // CANADA Current Engine Hours
         header.add(getCurrentEngineHours());

         // CANADA $P Trailer Number
         String trailers = daySummary.getTrailerNames();

         // Include only up to 3 trailer numbers in Canadian Daily Header
         trailers = getCanadianHeaderTrailerNames(trailers);

         trailers = StringUtils.isEmpty(trailers) ? "" : trailers;

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_trailer_number), trailers));

         // CANADA $P Carrier Name
         List<String> carrierNames = getCarriersForDay(dayLogEntries, driverHistory, currentDayLocal);
         String carrierNamesText = formatCarriersForDisplay(carrierNames);

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_carrier_name), carrierNamesText));

         // CANADA $P Home Terminal
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_home_terminal), getFleetAddress(driverHistory)));

         // CANADA $P Principal Place of Business
         List<String> carrierAddresses  = getCarrierAddressesForDay(dayLogEntries, driverHistory, currentDayLocal, CarrierDatabaseHelper.getInstance().getAvailableCarriers());
         String carrierAddressesText = formatCarriersForDisplay(carrierAddresses);

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_principal_place_of_business), carrierAddressesText));

         // Day end computed with the session's active start of day, so the zone and rule lookups
         // below use that day start.
         DTDateTime dayEndConsistentUtc = DTUtils.fromLocal(currentDayLocal.getDayEnd(LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay()));
         DTDateTime currentDayUtcConsistent = DTUtils.fromLocal(currentDayLocal);

         // CANADA $P Operating Zone
         // Get operating zone using a time consistent with day start.
         int operatingZone = mDriverLog.getLastOperatingZoneByTime(dayEndConsistentUtc).getValue();
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_operating_zone), String.valueOf(operatingZone)));

         String totalHoursInWorkShift = "";
         String hoursInCycle = "";
         String remainingDrivingTime = "";
         String offDutyTimeDeferral = "";
         String cycle = "";

         // HOS figures are filled only when the driver is found and its session has last results;
         // otherwise these five rows stay blank.
         HOSRulesResults results = (driver != null) ? loginApp.getDriverSession(driver.isPrimaryDriver()).getLastHOSResults() : null;

         if (results != null)
         {
            int ruleId = mDriverLog.getLastHosRuleIdByTime(dayEndConsistentUtc);
            IHosRule ruleResults = Config.getInstance().getHosRules().getRule(ruleId);
            // The rule's long on-duty time frame cast to int, e.g. 70.0 prints as 70.
            cycle = (ruleResults != null) ? String.valueOf((int) ruleResults.getLongOnDutyTimeFrame()) : "";

            // Use now when the day ends in the future.
            DTDateTime lastRestTime = dayEndConsistentUtc.isGreater(DTDateTime.now()) ? DTDateTime.now() : dayEndConsistentUtc;

            HOSRulesResults dailyResults = daySummary.getDailyHOSRulesResults(driver, mDriverLog, ruleResults, lastRestTime, currentDayUtcConsistent, mIsPrimaryDriver);

            DTUtils.fromLocal(mNowUtc.getDayStart(mDayStartHour));

            // Durations are truncated to whole minutes before formatting.
            totalHoursInWorkShift = StringUtils.secondsToTruncatedMinutesPretty(daySummary.getEffectiveShiftOnDutySeconds(dailyResults));

            hoursInCycle = StringUtils.secondsToTruncatedMinutesPretty(daySummary.getSecondsInCycle(dailyResults));

            remainingDrivingTime = StringUtils.secondsToTruncatedMinutesPretty(daySummary.getSecondsRemainingInCycle(dailyResults));

            IWorkTimeExtDriverLogEntry lastWorkTimeExtEntry = mDriverLog.getOffDutyDeferralEntryByTime(currentDayUtc);

            if (lastWorkTimeExtEntry != null)
            {
               // Shows the deferral status with the deferred minutes in parentheses; with no
               // deferral record it shows 0.
               offDutyTimeDeferral = String.format(Locale.CANADA, "%1$d (%2$s)", lastWorkTimeExtEntry.getDeferralStatus(), StringUtils.minutesToPretty(lastWorkTimeExtEntry.getDeferredTime(), false));
            }
            else
            {
               offDutyTimeDeferral = "0";
            }
         }
         else
         {
            // No HOS results
            totalHoursInWorkShift = "";
            hoursInCycle = "";
            remainingDrivingTime = "";
            offDutyTimeDeferral = "";
            cycle = "";
         }

         // CANADA $P Cycle
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_cycle), cycle));

         // CANADA $P Total Hours in Work Shift
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_total_hours_in_work_shift), totalHoursInWorkShift));

         // CANADA $P Total Hours in Cycle
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_total_hours_in_cycle), hoursInCycle));

         // CANADA $P Remaining Hours
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_remaining_hours), remainingDrivingTime));

         // CANADA $P Off Duty Time Deferral
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_off_duty_time_deferral), offDutyTimeDeferral));

         // CANADA $P Data Diagnostic Status
         yesNo = "";
         Boolean diagnosticIndicator = daySummary.getDiagnostic();
         String code = "";

         if (diagnosticIndicator != null)
         {
            code = daySummary.getDiagnosticCode();
            yesNo = diagnosticIndicator ? mApplicationContext.getString(R.string.canadian_hos_daily_summary_yes) : mApplicationContext.getString(R.string.canadian_hos_daily_summary_no);

            // Example: a true indicator with code 3 prints Yes followed by "(Code 3)"; a false
            // indicator prints No without a code.
            if (diagnosticIndicator && (StringUtils.hasContent(code)))
            {
               yesNo = String.format(Locale.CANADA, "%1$s (Code %2$s)", yesNo, code);
            }
         }

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_data_diagnostic_status), yesNo));

         // CANADA $P Unidentified Driving Records
         yesNo = mApplicationContext.getString(R.string.canadian_hos_daily_summary_no);

         // Checked only when the diagnostic code is non-empty; a non-numeric code makes parseInt
         // throw, and the outer catch then returns a header missing this row and every later one.
         if ((diagnosticIndicator != null) && (!code.isEmpty()))
         {
            int diagnosticCode = Integer.parseInt(daySummary.getDiagnosticCode());

            if ((diagnosticIndicator) && (diagnosticCode == UNIDENTIFIED_DRIVER_RECORD_CODE))
            {
               yesNo = mApplicationContext.getString(R.string.canadian_hos_daily_summary_yes);
            }
            else
            {
               yesNo = mApplicationContext.getString(R.string.canadian_hos_daily_summary_no);
            }
         }

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_unidentified_driving_records), yesNo));

         // CANADA $P Malfunction Status
         yesNo = "";
         Boolean malfunctionIndicator = daySummary.getMalfunction();
         code = "";

         if (malfunctionIndicator != null)
         {
            code = daySummary.getMalfunctionCode();
            yesNo = malfunctionIndicator? mApplicationContext.getString(R.string.canadian_hos_daily_summary_yes) : mApplicationContext.getString(R.string.canadian_hos_daily_summary_no);

            if (malfunctionIndicator && (StringUtils.hasContent(code)))
            {
               yesNo = String.format(Locale.CANADA, "%1$s (Code %2$s)", yesNo, code);
            }
         }

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_malfunction_status), yesNo));

         // CANADA $P Identifier ELD Identifier
         IEldLoginLogoutDriverLogEntry loginEntry = (IEldLoginLogoutDriverLogEntry) lastLoginLogoutEntry;

         // Prefers the ELD id of today's last login/logout record, else the module default.
         String identifier = (loginEntry != null) && (StringUtils.hasContent(loginEntry.getEldId())) ? loginEntry.getEldId() : HOSModule.getDefaultEldId();
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_eld_identifier), identifier));

         // CANADA $P ELD Provider Information ELD Provider Information
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_eld_provider), IgnitionGlobals.getEldManufacturer()));

         // CANADA $P Certification Information ELD Certification ID
         HOSModule hosModule = Config.getInstance().getHosModule(mDriverId);
         String defaultCertId = HOSModule.getDefaultCertificationId();
         // No login record gives the default certification id; a record with an ELD id looks up
         // the registration by that id, otherwise by the record's serial number.
         String certID = (loginEntry == null) ? defaultCertId : (StringUtils.hasContent(loginEntry.getEldId()) ? hosModule.getEldRegistration(identifier).getEldCertId() : hosModule.getEldRegistration(loginEntry.getSerialNumber()).getEldCertId());

         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_eld_certification), certID));

         // CANADA $P Eld Authentication Value
         IEldDataFile eldDataFile = Container.getInstance().resolve(IEldDataFileBuilder.class, true).build();
         header.add(Pair.create(mApplicationContext.getString(R.string.canadian_hos_daily_summary_eld_authentication_value), eldDataFile.getEldAuthenticationValue()));
      }
      catch (Exception e)
      {
         Logger.get().w(LOG_TAG, "getCanadianDailyHeader(): Exception", e);
      }

      return header;
   }

   //--------------------------------------------------------------------------
   /**
    * Calculates the day summary.
    *
    * @param daySummary   The object to calculate the summary inside of.
    * @param currentLocalTime  The local time for the summary data.
    */
   //--------------------------------------------------------------------------
   private void calculateSummary(DaySummary daySummary, DTDateTime currentLocalTime)
   {
      // Failures are logged, and daySummary then lacks the results of calculate, so the header
      // rows read whatever it holds.
      try
      {
         VehicleApplication vehicleApplication = VehicleApplication.getInstance();

         float finalOdometer       = vehicleApplication.getVehicleFinalOdometer();
         float finalEngineHours    = vehicleApplication.getVehicleFinalEngineHours();

         // Uses the linked device's serial number and the log's own day start hour.
         daySummary.calculate(mDriverLog.getDriverId(), currentLocalTime, finalOdometer, finalEngineHours, VehicleApplication.getLinkedObc().getSerialNoLong(), mDriverLog.getDayStartHour());
      }
      catch (Exception e)
      {
        Logger.get().w(LOG_TAG, "calculateSummary(): Exception", e);
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Return the time zone offset as a string.
    *
    * @param currentDayUtc DTDateTime Header day time in UTC
    * @param driverHistory  IDriverHistory   The Driver History for the day.
    *
    * @return String The time zone string for display.
    */
   //--------------------------------------------------------------------------
   private String getTimeZoneForDisplay(DTDateTime currentDayUtc, IDriverHistory driverHistory)
   {
      // Example: a device zone of -3.5 hours becomes -3 through the int cast; a history zone of -5
      // with an abbreviation prints -5 followed by the abbreviation in parentheses.
      int timeZoneOffset = (driverHistory != null) && ((driverHistory.getTimeZone() != null)) ? driverHistory.getTimeZone() : (int) DTUtils.getCurrentTimeZone(currentDayUtc);
      String timeZoneAbbr = (driverHistory != null) && (driverHistory.getTimeZoneAbbr() != null) ? driverHistory.getTimeZoneAbbr() : null;
      String timeZoneValue = "";

      if (StringUtils.isEmpty(timeZoneAbbr))
      {
         timeZoneValue = String.format(Locale.US, "%1$d", timeZoneOffset);
      }
      else
      {
         timeZoneValue = String.format(Locale.US, "%1$d (%2$s)", timeZoneOffset, timeZoneAbbr);
      }

      return timeZoneValue;
   }

   /**
    * Returns the time zone offset as a string.
    *
    * @return String The time zone string for display.
    */
   private String getCanadianTimeZoneForDisplay()
   {
      float timeZoneOffset = DTUtils.getCurrentTimeZone(DTDateTime.now());
      // Uses the absolute offset in minutes, so -5 and +5 hours both become 300 minutes before
      // formatting; the zone is taken for now, not for the displayed day.
      long timeZoneOffsetMinutesLong = (long)(Math.abs(timeZoneOffset) * 60);

      String timeZoneValue = StringUtils.minutesToPretty(timeZoneOffsetMinutesLong, true);

      return timeZoneValue;
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve carrier name from driver history if available, otherwise get the carrier name from module config for Daily Header.
    *
    * @param driverHistory  IDriverHistory   The driver history for the day.
    *
    * @return String  The carrier name.
    */
   //--------------------------------------------------------------------------
   private String getCarrierName(IDriverHistory driverHistory)
   {
      String carrier;

      // A history value wins even when empty; only null falls back to the module's carrier name,
      // with a missing module name shown as empty.
      if ((driverHistory != null) && (driverHistory.getCarrier() != null))
      {
         carrier = driverHistory.getCarrier();
      }
      else
      {
         carrier = Config.getInstance().getHosModule().getCarrierName();
         carrier = StringUtils.isEmpty(carrier) ? "" : carrier;
      }

      return carrier;
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve carrier address from driver history if available, otherwise get the carrier address from module config for Daily Header
    *
    * @param driverHistory   IDriverHistory required to search the driver history
    *
    * @return String   The carrier address
    */
   //--------------------------------------------------------------------------
   private String getCarrierAddress(IDriverHistory driverHistory)
   {
      String carrierAddress;

      if ((driverHistory != null) && (driverHistory.getCarrierAddress() != null))
      {
         carrierAddress = driverHistory.getCarrierAddress();
      }
      else
      {
         carrierAddress = Config.getInstance().getHosModule().getCarrierAddress();
         // Unlike the name and DOT fallbacks, an empty module address falls back to the localized
         // none text.
         carrierAddress = (StringUtils.isEmpty(carrierAddress)) ? mApplicationContext.getString(R.string.hos_daily_summary_none) : carrierAddress;
      }

      return carrierAddress;
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve fleet name from driver history if available, otherwise get the fleet name from module config for Daily Header
    *
    * @param driverHistory  IDriverHistory   The driver history for the day.
    *
    * @return String  The fleet name
    */
   //--------------------------------------------------------------------------
   private String getFleetName(IDriverHistory driverHistory)
   {
      String fleetName;

      if ((driverHistory != null) && (driverHistory.getFleet() != null))
      {
         fleetName = driverHistory.getFleet();
      }
      else
      {
         // Same pattern: history first, then the organization fleet name, empty when missing.
         fleetName = Config.getInstance().getHosModule().getOrganizationFleetName();
         fleetName = (StringUtils.isEmpty(fleetName)) ? "" : fleetName;
      }

      return fleetName;
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve fleet address from driver history if available, otherwise get the fleet address from module config for Daily Header
    *
    * @param driverHistory  IDriverHistory  The driver history for the day.
    *
    * @return String  The driver history address or its default.
    */
   //--------------------------------------------------------------------------
   private String getFleetAddress(IDriverHistory driverHistory)
   {
      String fleetAddress;

      if ((driverHistory != null) && (driverHistory.getFleetAddress() != null))
      {
         fleetAddress = driverHistory.getFleetAddress();
      }
      else
      {
         // The fallback reads the HOS module for this log's driver, unlike the carrier fallbacks,
         // which read the default module.
         fleetAddress = Config.getInstance().getHosModule(mDriverLog.getDriverId()).getCombineFleetAddress();
         fleetAddress = (StringUtils.isEmpty(fleetAddress)) ? mApplicationContext.getString(R.string.hos_daily_summary_none) : fleetAddress;
      }

      return fleetAddress;
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve carrier DOT number from driver history if available, otherwise get the carrier DOT from module config for Daily Header
    *
    * @param driverHistory  IDriverHistory The driver history for the day.
    *
    * @return String  The carrier DOT
    */
   //--------------------------------------------------------------------------
   private String getCarrierDot(IDriverHistory driverHistory)
   {
      String carrierDot;

      if ((driverHistory != null) && (driverHistory.getUsDotNumber() != null))
      {
         carrierDot = driverHistory.getUsDotNumber();
      }
      else
      {
         // Same pattern: history DOT first, then the module's DOT, empty when missing.
         carrierDot = Config.getInstance().getHosModule().getDotNumber();
         carrierDot = (StringUtils.isEmpty(carrierDot)) ? "" : carrierDot;
      }

      return carrierDot;
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve carrier names for the specified day.  This method will first include the name
    * of the carrier active at the start of the day, and then the names of the carriers of
    * the day's carrier change entries.
    *
    * @param dayLogEntries   The current day's log entries, pre-loaded for performance.
    * @param driverHistory   IDriverHistory required to search the driver history.
    * @param currentDayLocal   The current day in local time.
    *
    * @return List<String>   The list of carrier names for the day.
    */
   //--------------------------------------------------------------------------
   private List<String> getCarriersForDay(List<IDriverLogEntry> dayLogEntries, IDriverHistory driverHistory, DTDateTime currentDayLocal)
   {
      List<String> carrierNames = new ArrayList<String>();

      // When DeviceUtils.isOT1Environment is false, only the fallback name from history or config
      // is returned.
      if (!DeviceUtils.isOT1Environment())
      {
         addFallbackCarrierIfNeeded(carrierNames, driverHistory);
         return carrierNames;
      }

      DTDateTime currentDayUtcStart = DTUtils.fromLocal(currentDayLocal.getDayStart(mDayStartHour));

      // Get the active carrier as of the start of the day.
      HOSApplication hosApp = HOSApplication.getInstance();

      if (hosApp != null)
      {
         // The start-of-day carrier is the last type 108 record before the day start, named
         // through HOSApplication, so it is skipped when no HOS application instance exists.
         IDriverLogEntry lastCarrierEntry = mDriverLog.getLastDriverLogEntryBeforeCertainTime(108, currentDayUtcStart);
         IDriverCarrierChangeEntry lastCarrierChange = isCarrierChangeEntry(lastCarrierEntry);

         if (lastCarrierChange != null)
         {
            String carrierName = hosApp.getCarrierName(lastCarrierChange);

            if (carrierName != null)
            {
               carrierNames.add(carrierName);
            }
         }
      }

      // Add each carrier change event during the day.
      for (IDriverLogEntry entry : dayLogEntries)
      {
         // Each change in the day adds its name in list order, duplicates included; the display
         // then shows them in reverse.
         IDriverCarrierChangeEntry carrierChange = isCarrierChangeEntry(entry);

         if (carrierChange != null)
         {
            processCarrierChangeEntry(carrierChange, carrierNames, driverHistory);
         }
      }

      // If no carrier names found for the day, fall back to history or module config.
      addFallbackCarrierIfNeeded(carrierNames, driverHistory);

      return carrierNames;
   }

   //-------------------------------------------------------------------------------------------
   /**
    * Return entry as a carrier change if possible.
    *
    * @param entry  The entry to check.
    *
    * @return Instance of IDriverCarrierChangeEntry if possible, otherwise null.
    */
   //-------------------------------------------------------------------------------------------
   private IDriverCarrierChangeEntry isCarrierChangeEntry(IDriverLogEntry entry)
   {
      // Null-safe; both the event type and the interface must match.
      if ((entry != null) &&
          (entry.getEventType() == 108) &&
          (entry instanceof IDriverCarrierChangeEntry))
      {
         return (IDriverCarrierChangeEntry) entry;
      }
      else
      {
         return null;
      }
   }

   //-------------------------------------------------------------------------------------------
   /**
    * Add a carrier name to the list if possible.
    *
    * @param carrierChange   Carrier change entry to process.
    * @param carrierNames    List of carrier names to add to.
    * @param driverHistory   Driver history to search if necessary.
    */
   //-------------------------------------------------------------------------------------------
   private void processCarrierChangeEntry(IDriverCarrierChangeEntry carrierChange, List<String> carrierNames, IDriverHistory driverHistory)
   {
      String carrierName = getCarrierNameFromHistory(carrierChange.getCarrierIdentity(), driverHistory);

      // Empty names from the lookup are skipped.
      if (StringUtils.hasContent(carrierName))
      {
         carrierNames.add(carrierName);
      }
   }

   //-------------------------------------------------------------------------------------------
   /**
    * If the list of carriers is empty, use the name from driver history or module config as a fallback.
    *
    * @param carrierNames   List of carrier names to add to.
    * @param driverHistory   Driver history.
    */
   //-------------------------------------------------------------------------------------------
   private void addFallbackCarrierIfNeeded(List<String> carrierNames, IDriverHistory driverHistory)
   {
      // Only fills an empty list, so it never adds a second name.
      if (carrierNames.isEmpty())
      {
         String fallbackCarrier = getCarrierName(driverHistory);

         if (StringUtils.hasContent(fallbackCarrier))
         {
            carrierNames.add(fallbackCarrier);
         }
      }
   }

   //-------------------------------------------------------------------------------------------
   /**
    * Return the carrier name from the carrier database, using carrier identity.  If not found, fallback to
    * driver history or module config.
    *
    * @param carrierIdentity    Carrier identity.
    * @param driverHistory   Driver history.
    *
    * @return String  Carrier name.
    */
   //-------------------------------------------------------------------------------------------
   private String getCarrierNameFromHistory(UUID carrierIdentity, IDriverHistory driverHistory)
   {
      String carrierUuid = carrierIdentity.toString();
      // Looks the carrier up in the database by UUID text; a null result falls back to history or
      // config, which may itself yield an empty name.
      String carrierName = CarrierDatabaseHelper.getInstance().getCarrierName(carrierUuid);

      if (carrierName == null)
      {
         carrierName = getCarrierName(driverHistory);
      }

      return carrierName;
   }
   //-------------------------------------------------------------------------------------------


   //-------------------------------------------------------------------------------------------
   /**
    * Format a list of carriers into a display string, most recent first.
    *
    * @param carrierNames    List of carrier names.
    *
    * @return String  List of carrier names formatted for display.
    */
   //-------------------------------------------------------------------------------------------
   private String formatCarriersForDisplay(List<String> carrierNames)
   {
      if (carrierNames.isEmpty())
      {
         return "";
      }
      else if (carrierNames.size() == 1)
      {
         return carrierNames.get(0);
      }

      StringBuilder carrierNamesText = new StringBuilder();

      // Display most recent names first.
      for (int i = carrierNames.size() - 1; i >= 0; i--)
      {
         if (i < (carrierNames.size() - 1))
         {
            // Add line separator if necessary.
            carrierNamesText.append("\n");
         }

         carrierNamesText.append(carrierNames.get(i));
      }

      return carrierNamesText.toString();
   }
   //-------------------------------------------------------------------------------------------

   /**
    * Return only the first 3 trailer names from the given list
    *
    * @param trailerNames    List of trailer names.
    *
    * @return List of trailer names separated by commas for display in header
    */
   static String getCanadianHeaderTrailerNames(String trailerNames)
   {
      if (StringUtils.isEmpty(trailerNames))
      {
         return "";
      }

      // Split the trailer list using the comma as a delimiter
      String[] trailers = trailerNames.split("\\s*,\\s*");

      StringBuilder output = new StringBuilder();

      // Use up to MAX_CANADIAN_HEADER_TRAILERS (currently is 3) in this loop
      for (int counter = 0, upToTrailers = Math.min(trailers.length, MAX_CANADIAN_HEADER_TRAILERS); counter < upToTrailers; counter++)
      {
         String trailer = trailers[counter].trim();
         if (StringUtils.isEmpty(trailer))
         {
            continue;
         }

         if (output.length() > 0)
         {
            output.append(", ");
         }

         // Append trailer data
         output.append(trailer);
      }

      return output.toString();
   }

   //-------------------------------------------------------------------------------------------
   /**
    * Return the carrier address for the specified carrier id. If not found return address from
    * driver history.
    *
    * @param carrierIdentity       Carrier identity.
    * @param driverHistory   The Driver History to utilize if/when necessary.
    * @param carriers        List of available carriers.
    *
    * @return String  Carrier address.
    */
   //-------------------------------------------------------------------------------------------
   private String getCarrierAddressFromHistory(UUID carrierIdentity, IDriverHistory driverHistory, List<Carrier> carriers)
   {
      String carrierUuid = carrierIdentity.toString();

      // Linear search by identity string; the first match returns its address, even an empty one.
      for (Carrier carrier :  carriers)
      {
         if (carrier.getCarrierIdentity().equals(carrierUuid))
         {
            return carrier.getCarrierAddress();
         }
      }

      return getCarrierAddress(driverHistory);
   }
   //-------------------------------------------------------------------------------------------


   //-------------------------------------------------------------------------------------------
   /**
    * Return the carrier addresses for the specified day.  This method will first include the address
    * of the carrier active at the start of the day, and then the addresses of the carriers of
    * the day's carrier change entries.
    *
    * @param dayLogEntries   The current day's log entries, pre-loaded for performance.
    * @param driverHistory   IDriverHistory required to search the driver history.
    * @param currentDayLocal   The current day in local time.
    * @param carriers        List of available carriers.
    *
    * @return List<String>   The list of carrier addresses for the day.
    */
   //-------------------------------------------------------------------------------------------
   private List<String> getCarrierAddressesForDay(List<IDriverLogEntry> dayLogEntries, IDriverHistory driverHistory, DTDateTime currentDayLocal, List<Carrier> carriers)
   {
      List<String> carrierAddresses = new ArrayList<String>();

      // Outside that environment only the fallback address is returned.
      if (!DeviceUtils.isOT1Environment())
      {
         addFallbackCarrierAddressIfNeeded(carrierAddresses, driverHistory);
         return carrierAddresses;
      }

      DTDateTime currentDayUtcStart = DTUtils.fromLocal(currentDayLocal.getDayStart(mDayStartHour));

      // Get the active carrier as of the start of the day.
      HOSApplication hosApp = HOSApplication.getInstance();

      if (hosApp != null)
      {
         IDriverLogEntry lastCarrierEntry = mDriverLog.getLastDriverLogEntryBeforeCertainTime(108, currentDayUtcStart);
         IDriverCarrierChangeEntry lastCarrierChange = isCarrierChangeEntry(lastCarrierEntry);

         if (lastCarrierChange != null)
         {
            String carrierAddress = getCarrierAddressFromHistory(lastCarrierChange.getCarrierIdentity(), driverHistory, carriers);
            // The start-of-day address is added even when empty, unlike the day's change
            // addresses, which processCarrierAddressEntry filters; a non-empty list then
            // suppresses the fallback.
            carrierAddresses.add(carrierAddress);
         }
      }

      // Add each carrier change event during the day.
      for (IDriverLogEntry entry : dayLogEntries)
      {
         IDriverCarrierChangeEntry carrierChange = isCarrierChangeEntry(entry);

         if (carrierChange != null)
         {
            processCarrierAddressEntry(carrierChange, carrierAddresses, driverHistory, carriers);
         }
      }

      // If no carrier addresses found for the day, fall back to history or module config.
      addFallbackCarrierAddressIfNeeded(carrierAddresses, driverHistory);

      return carrierAddresses;
   }
   //-------------------------------------------------------------------------------------------

   //-------------------------------------------------------------------------------------------
   /**
    * Add a carrier address to the list if possible.
    *
    * @param carrierChange   Carrier change entry to process.
    * @param carrierAddresses    List of carrier addresses to add to.
    * @param driverHistory   Driver history to search if necessary.
    * @param carriers        List of available carriers.
    */
   //-------------------------------------------------------------------------------------------
   private void processCarrierAddressEntry(IDriverCarrierChangeEntry carrierChange, List<String> carrierAddresses, IDriverHistory driverHistory, List<Carrier> carriers)
   {
      String carrierAddress = getCarrierAddressFromHistory(carrierChange.getCarrierIdentity(), driverHistory, carriers);

      // Empty addresses from the lookup are skipped.
      if (StringUtils.hasContent(carrierAddress))
      {
         carrierAddresses.add(carrierAddress);
      }
   }
   //-------------------------------------------------------------------------------------------

   //-------------------------------------------------------------------------------------------
   /**
    * If the list of carrier addresses is empty, use the address from driver history or module config as a fallback.
    *
    * @param carrierAddresses   List of carrier addresses to add to.
    * @param driverHistory   Driver history.
    */
   //-------------------------------------------------------------------------------------------
   private void addFallbackCarrierAddressIfNeeded(List<String> carrierAddresses, IDriverHistory driverHistory)
   {
      // Only fills an empty list.
      if (carrierAddresses.isEmpty())
      {
         String fallbackAddress = getCarrierAddress(driverHistory);

         if (StringUtils.hasContent(fallbackAddress))
         {
            carrierAddresses.add(fallbackAddress);
         }
      }
   }
   //-------------------------------------------------------------------------------------------


   //-------------------------------------------------------------------------------------------
   /**
    * Return the carrier dot numbers for the specified day.  This method will first include the
    * dot number of the carrier active at the start of the day, and then the dot numbers of the
    * carriers of the day's carrier change entries.
    *
    * @param dayLogEntries   The current day's log entries, pre-loaded for performance.
    * @param driverHistory   IDriverHistory required to search the driver history.
    * @param currentDayLocal   The current day in local time.
    * @param carriers        List of available carriers.
    *
    * @return List<String>   The list of carrier dot numbers for the day.
    */
   //-------------------------------------------------------------------------------------------
   private List<String> getCarrierDotsForDay(List<IDriverLogEntry> dayLogEntries, IDriverHistory driverHistory, DTDateTime currentDayLocal, List<Carrier> carriers)
   {
      List<String> carrierDots = new ArrayList<String>();

      // Outside that environment only the fallback DOT number is returned.
      if (!DeviceUtils.isOT1Environment())
      {
         addFallbackCarrierDotIfNeeded(carrierDots, driverHistory);
         return carrierDots;
      }

      DTDateTime currentDayUtcStart = DTUtils.fromLocal(currentDayLocal.getDayStart(mDayStartHour));

      // Get the active carrier as of the start of the day.
      HOSApplication hosApp = HOSApplication.getInstance();

      if (hosApp != null)
      {
         IDriverLogEntry lastCarrierEntry = mDriverLog.getLastDriverLogEntryBeforeCertainTime(108, currentDayUtcStart);
         IDriverCarrierChangeEntry lastCarrierChange = isCarrierChangeEntry(lastCarrierEntry);

         if (lastCarrierChange != null)
         {
            String carrierDot = getCarrierDotFromHistory(lastCarrierChange.getCarrierIdentity(), driverHistory, carriers);
            // Added even when empty, as with the start-of-day address.
            carrierDots.add(carrierDot);
         }
      }

      // Add each carrier change event during the day.
      for (IDriverLogEntry entry : dayLogEntries)
      {
         IDriverCarrierChangeEntry carrierChange = isCarrierChangeEntry(entry);

         if (carrierChange != null)
         {
            processCarrierDotEntry(carrierChange, carrierDots, driverHistory, carriers);
         }
      }

      // If no carrier dot numbers found for the day, fall back to history or module config.
      addFallbackCarrierDotIfNeeded(carrierDots, driverHistory);

      return carrierDots;
   }
   //-------------------------------------------------------------------------------------------

   //-------------------------------------------------------------------------------------------
   /**
    * Add a carrier dot to the list if possible.
    *
    * @param carrierChange      Carrier change entry to process.
    * @param carrierDots        List of carrier dot numbers to add to.
    * @param driverHistory      Driver history to search if necessary.
    * @param carriers           List of available carriers.
    */
   //-------------------------------------------------------------------------------------------
   private void processCarrierDotEntry(IDriverCarrierChangeEntry carrierChange, List<String> carrierDots, IDriverHistory driverHistory, List<Carrier> carriers)
   {
      String carrierDot = getCarrierDotFromHistory(carrierChange.getCarrierIdentity(), driverHistory, carriers);

      // Empty DOT numbers from the lookup are skipped.
      if (StringUtils.hasContent(carrierDot))
      {
         carrierDots.add(carrierDot);
      }
   }
   //-------------------------------------------------------------------------------------------

   //-------------------------------------------------------------------------------------------
   /**
    * If the list of carrier dot numbers is empty, use the dot number from driver history or module config as a fallback.
    *
    * @param carrierDots   List of carrier dot numbers to add to.
    * @param driverHistory   Driver history.
    */
   //-------------------------------------------------------------------------------------------
   private void addFallbackCarrierDotIfNeeded(List<String> carrierDots, IDriverHistory driverHistory)
   {
      // Only fills an empty list.
      if (carrierDots.isEmpty())
      {
         String fallbackDot = getCarrierDot(driverHistory);

         if (StringUtils.hasContent(fallbackDot))
         {
            carrierDots.add(fallbackDot);
         }
      }
   }
   //-------------------------------------------------------------------------------------------

   //-------------------------------------------------------------------------------------------
   /**
    * Return the carrier dot number for the specified carrier id. If not found return dot number from
    * driver history.
    *
    * @param carrierIdentity       Carrier identity.
    * @param driverHistory   The Driver History to utilize if/when necessary.
    * @param carriers        List of available carriers.
    *
    * @return String  Carrier dot number.
    */
   //-------------------------------------------------------------------------------------------
   private String getCarrierDotFromHistory(UUID carrierIdentity, IDriverHistory driverHistory, List<Carrier> carriers)
   {
      String carrierId = carrierIdentity.toString();

      // Linear search by identity string; the first match returns its DOT number, else history or
      // config.
      for (Carrier carrier :  carriers)
      {
         if (carrier.getCarrierIdentity().equals(carrierId))
         {
            return carrier.getUsDOTNumber();
         }
      }

      return getCarrierDot(driverHistory);
   }

   //-------------------------------------------------------------------------------------------
   /**
    * Maps a serialized deferral day to the value shown in the Canadian daily header.
    *
    * @param deferralDaySerializedValue   The serialized deferral day.
    * @return The deferral day for the header.
    */
   //-------------------------------------------------------------------------------------------
   private int getCanadianDeferralDayForDailyHeader(int deferralDaySerializedValue)
   {
      // Any other serialized value, including 0, 1 and 3, maps to no deferral.
      int deferralDay = CAN_NO_DEFERRAL_FOR_DAILY_HEADER;

      if (deferralDaySerializedValue == 2)
      {
         deferralDay = CAN_DEFERRAL_DAY_1_FOR_DAILY_HEADER;
      }
      else if (deferralDaySerializedValue == 4)
      {
         deferralDay = CAN_DEFERRAL_DAY_2_FOR_DAILY_HEADER;
      }

      return deferralDay;
   }
}
