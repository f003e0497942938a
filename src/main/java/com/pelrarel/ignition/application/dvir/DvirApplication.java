package com.pelrarel.ignition.application.dvir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.inspect.ICountryType;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.common.contract.inspect.ITrailerType;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.inspect.Defect;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.ListUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import com.pelrarel.ignition.application.dashboard.view.presenter.DashboardViewModel;
import com.pelrarel.ignition.application.dvir.view.InspectionActivity;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.graphiclog.logic.DaySummary;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.schedule.ScheduleStopManager;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.RetrievedTrailers;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.inspect.Trailer;
import com.pelrarel.ignition.common.inspect.TrailerType;
import com.pelrarel.ignition.common.inspect.VehicleType;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.ipcevent.TrailerStateChangeEventData;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.request.TrailersRequest;
import com.pelrarel.ignition.http.response.TrailersResponse;
import com.pelrarel.ignition.lib.routetracker.AVLQueue;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Relies on BaseDvirApplication for the selected inspection item (mSelectedInspectItem), the
 * driver log manager, the view handler and checks such as isTractor and isPreInspection. As an
 * IMobileAPICommand it receives, through execute, the commands registered in registerApiCommand.
 * As an IBusEventHandler it receives the SwitchVehicle events it subscribes to in onSetup.
 */
public class DvirApplication extends BaseDvirApplication
                                 implements IMobileAPICommand,
                                            IBusEventHandler
{
    public  static final int OPTION_DROP = 3;
	
    /**
     * Compared case-insensitively with the Action field of a drop/hook trailer form message, so
     * "Drop", "DROP" and "drop" all take the drop path; any other text leaves the message
     * unprocessed.
     */
    private static final String ACTION_DROP = "drop";
    private static final String ACTION_HOOK = "hook";
	
    /**
     * Request code handed to startConfirmActivityCannotGoBack when the driver tries to start an
     * inspection while not on duty.
     */
    private static final int REQUEST_CODE_INSPECTION_MUST_BE_ON_DUTY = 1;

    public static final String IGNITION_GLOBALS_PREFERENCES_NAME = "DvirApplication.INSPECTION_STATE_PREFERENCES_NAME";
    /**
     * SharedPreferences file holding the three keys below; saveInspectionState writes them and
     * restoreInspectionState reads them back, with false, false and empty-string defaults.
     */
    public  static final String  INSPECTION_STATE_PREFERENCES_NAME = "DvirApplication.INSPECTION_STATE_PREFERENCES_NAME";
    public  static final String  IS_PRE_INSPECTION_DONE = "DvirApplication.IS_PRE_INSPECTION_DONE";
    public  static final String  IS_POST_INSPECTION_DONE = "DvirApplication.IS_POST_INSPECTION_DONE";
    public  static final String  TRAILERS_INFO = "DvirApplication.TRAILERS_INFO";
    private static final String LOG_TAG = "DvirApplication";
	/**
	 * Seconds added to the measured duration of a post-trip inspection. postProcessInspection and
	 * completeInspectionFormReport both add it, so the log entry and the form report carry the
	 * same figure: 120 s measured becomes 135 s.
	 */
	public  static final long TIME_GAP_IN_SEC = 15L; 
	/**
	 * Together with the next constant, initializeDashboard polls at most 15 times at 200 ms,
	 * roughly 3 seconds, for the dashboard view before giving up.
	 */
	private static final int MILLIS_TO_WAIT_TO_INITIALIZE_DASHBOARD = 200;
	private static final int MAX_TIMES_TO_WAIT_FOR_DASHBOARD_INITIALIZATION = 15;

    /**
     * Action of the local broadcast that ends a blocking API screen; mApiActivityReceiver listens
     * for it only while one of the wait methods has it registered.
     */
    public static final String ACTION_API_COMPLETED = "DvirApplication.ACTION_API_COMPLETED";

	private final Context mApplicationContext;
    private final IMessaging mMessaging;
    private final IDriverLogUtils mDriverLogUtils;
	
    /**
     * Start time of the current inspection. When null, postProcessInspection and
     * completeInspectionFormReport record a duration of 0, and the RecordTime form field falls
     * back to the current time.
     */
    private DTDateTime mInspectionStart;
    /**
     * Sid of the inspection being repaired; createCertifyRepairEvent passes it to the
     * certify-repair log entry together with the repair fields below.
     */
    private long mInspectionSid = 0;
    private int mRepairVehicleType = 1; // Tractor;
    private String mRepairVehicleAddress = "";
    private ITrailer mRepairTrailer = null;
    private String mWorkPerformed = "";
    private String mRepairedBy = "";
    private DTDateTime mRepairedDt = null;
    /**
     * Stays null until setRepairedDefectIds is called. getRepairedDefectIdsString iterates it
     * directly, so it must be set before createCertifyRepairEvent runs.
     */
    private List<Integer> mRepairedDefectIds = null;
    private boolean mAssetSafe;
    
    /**
     * Becomes true once createUnverifiedOdometerExceptionEvent logs the exception.
     * isUnverifiedOdometer then returns false, so the warning is raised at most once per instance.
     */
    private boolean mUnvalidatedOdometerWarned = false;
    
    private float mOdometer = 0;
    private boolean mInspectTrailerAfterTractor;
    
    /**
     * Current mobile API inspection mode, 0 to 3 as mapped by getApiInspectionModeFromString. It
     * is set just before an API inspection starts and set back to 0 in the finally blocks, in
     * cmdPostTrip and by the receiver, so UI-driven inspections read 0.
     */
    private int mApiInspectionMode;

	private String mLocation = "" ;
	/**
	 * Starts invalid. postProcessInspection and cmdCreateInspectionLogEvent compute it through
	 * getInspectionStateCode only while it is invalid, so a valid value given through
	 * setStateCodeWhenInspection takes precedence over the computed one.
	 */
	private int mStateCodeWhenInspection = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
	/**
	 * postProcessInspection sets this true after a safe tractor pre-trip and false after a tractor
	 * post-trip. Trailer inspections and unsafe pre-trips leave it as it was.
	 */
	private boolean mNeedPromptShippingInfo = false;
	/**
	 * Changed only through activeCanadaDVIR. When true it turns off the pre-trip safe-to-operate
	 * option and can force full pre-trip and post-trip inspections.
	 */
	private boolean mIsCanadaDVIRActive = false;

	/**
	 * Monitor shared by the two wait methods and the receiver; mApiActivityCompleted is read and
	 * written only while it is held.
	 */
	private final Object mApiActivitySyncObject = new Object();
	private boolean mApiActivityCompleted = false;
	/**
	 * Wakes a thread blocked in a wait method. A completion intent with no extras, or one whose
	 * app id extra is the mobile API id, sets the flag and notifies. An intent whose extras carry
	 * another app id is ignored, and the waiter keeps waiting.
	 */
	private final BroadcastReceiver mApiActivityReceiver = new BroadcastReceiver()
	{
		@Override
		public  void  onReceive(Context context, Intent intent)
		{
			if (ACTION_API_COMPLETED.equals(intent.getAction()))
			{
				if (intent.getExtras() == null)
				{
					synchronized (mApiActivitySyncObject)
					{
						Logger.get().d(LOG_TAG, "DvirApplication Receiver - Received DvirApplication.ACTION_API_COMPLETED");
						mApiActivityCompleted = true;
						mApiActivitySyncObject.notifyAll();
					}
				}
				// Completion sent by the mobile API application
				else if ((ApplicationID.APP_ID_API == intent.getExtras().getInt
						("IInspectionContract.KEY_APP_ID", -1)))
				{
					// On the API path the inspection mode is also put back to standard here, under
					// the same lock, before the waiting thread resumes.
					synchronized (mApiActivitySyncObject)
					{
						Logger.get().d(LOG_TAG, "DvirApplication Receiver - Received DvirApplication.ACTION_API_COMPLETED");
						mApiActivityCompleted = true;
                        resetApiInspectionMode();
						mApiActivitySyncObject.notifyAll();
					}
				}
			}
		}
	};

    /**
     * Resolves the context, the messaging service and the driver-log utilities from the IoC
     * container once. All three fields are final, so the instance uses the same objects for its
     * whole life.
     */
    private DvirApplication()
    {
        IPortableIoC portableIoC = Container.getInstance();
        mApplicationContext = portableIoC.resolve(Context.class);
        mMessaging = portableIoC.resolve(IMessaging.class);
        mDriverLogUtils = portableIoC.resolve(IDriverLogUtils.class);
    }

    /**
     * Pairs with onDestroy, which unsubscribes from SwitchVehicle and unregisters the same
     * commands. If the mobile API application is not available yet, registerApiCommand returns
     * without registering anything.
     */
    @Override
    public void onSetup()
    {
        super.onSetup();
        registerApiCommand();
        EventBus.handleBusEventSubscribe(true, BusEvent.SwitchVehicle, this);
    }

    /**
     * Finishes an accepted inspection in this order: it computes the duration and type, writes the
     * inspection entry to the driver log, adds the co-driver trailer remark, persists the
     * inspection state and globals, completes and queues the form report, updates the
     * shipping-info prompt and publishes the trailer state. All steps share one try block, so an
     * exception is logged and the remaining steps are skipped.
     */
    public void  postProcessInspection()
	{
        try
        {
            if (isAccepted() == false)
            {
                // Driver rejected inspection, nothing to do.
                return;
            }

            // Duration is the number of seconds since mInspectionStart, plus TIME_GAP_IN_SEC for a
            // post-trip: a post-trip started 300 s ago gives 315.
            int duration = 0;
            if (mInspectionStart != null)
            {
                DTTimeSpan durationTimeSpan = new DTTimeSpan(mInspectionStart);
                duration = (int) durationTimeSpan.getTotalSeconds();
                
                if (isPostInspection())
                {
                    duration += TIME_GAP_IN_SEC;
                }
            }

            // 0 = mid-trip, 1 = pre-trip, 2 = post-trip
            int type;
            // Mid-trip is tested before pre-trip, and anything that is neither becomes post-trip.
            // These are the same 0/1/2 codes the InspectionType form field uses.
            if (isMidInspection())
            {
                type = 0;
            }
            else if (isPreInspection())
            {
                type = 1;
            }
            else
            {
                type = 2;
            }

            mLocation = "";

            boolean isTractor = isTractor();

            // A tractor pre-trip clears the unexpected-driving flag in the runtime data; trailer
            // inspections and other inspection types leave it unchanged.
            if (isTractor && (type == 1))
            {
                ApplicationsRuntimeData.getInstance().setUnexpectedDrivingReported(false);
            }

            InspectionItem inspectionItem = getSelectedInspectItem();

            float odometer = 0;
            String manualLocation = "";
            GpsLocation gpsLocationForInspection = null;
            boolean hasCachedMobileGpsLocation = false;
            // If no item is selected, the log entry gets these defaults: odometer 0, empty manual
            // location, no GPS location, and safe to operate.
            boolean isSafeToOperate = true; // default: Safe to operate
            // The stored state code is only replaced while it is invalid, so a code set earlier
            // through setStateCodeWhenInspection is kept.
            if (!(GpsLocation.isStateCodeValid(mStateCodeWhenInspection)))
            {
                mStateCodeWhenInspection = getInspectionStateCode(inspectionItem);
            }
            if (inspectionItem != null)
            {
                odometer = inspectionItem.getOdometer();
                manualLocation = inspectionItem.getManualLocation();
                gpsLocationForInspection = inspectionItem.getGpsLocationForInspection();
                hasCachedMobileGpsLocation = inspectionItem.hasCachedMobileGpsLocation();
                isSafeToOperate = inspectionItem.isSafeToOperate();
            }

            // API mode 3 marks a form-fail inspection. getApiInspectionModeFromString returns 3
            // for external mode.
            int isFormFailInspection = (getApiInspectionMode() == 3) ? 1 : 0;

            // The entry goes to the primary driver's log; the co-driver only gets a trailer
            // remark, through the next call.
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            mDriverLogUtils.createInspectionDriverLogEntry(
                    driverLog,
                    mInspectionStart,
                    duration,
                    type,
                    isTractor,
                    getSelectedTractorAddress(),
                    getSelectedTrailer(),
                    Config.getInstance().getDvirModule().isTrailerInventory(),
                    getCurrentHosRuleId(),
                    getInspectionNotes(),
                    getLastInspAck(),
                    mLocation,
                    odometer,
                    manualLocation,
                    mStateCodeWhenInspection,
                    gpsLocationForInspection,
                    hasCachedMobileGpsLocation,
                    isFormFailInspection,
                    isSafeToOperate);

	        // Writes a remark to the co-driver's log only for a trailer inspection during a
	        // co-login, and only when a trailer is selected.
	        createCoDriverTrailerRemarkForInspection(isTractor, getSelectedTrailer(), type);

	        // Make sure data is saved
            saveInspectionState();
            // The state and globals are saved before the report is completed, so they are
            // persisted even if report completion throws.
            IgnitionGlobals.save();

			completeInspectionFormReport();

		    // The prompt flag only changes for tractors, and an unsafe pre-trip leaves it
		    // untouched.
		    boolean safe = isSafeToOperate;
		    if (isTractor && mSelectedInspectItem.isPreInspection() && safe)
		    {
		        mNeedPromptShippingInfo = true;
		    }
            else if (isTractor && mSelectedInspectItem.isPostInspection())
            {
                // no need to ask shipping information after a post-trip
                mNeedPromptShippingInfo = false;
            }

			// For a trailer, a pre-trip publishes Hooked and every other type, mid-trip included,
			// publishes Dropped, keyed by the selected trailer's name and type id.
			if (isTractor == false)
			{
			    TrailerStateChangeEventData.State state;

				if (type == 1)
				{
				    state = TrailerStateChangeEventData.State.Hooked;
				}
				else
				{
				    state = TrailerStateChangeEventData.State.Dropped;
				}

			    EventBus.publish(BusEvent.TrailerStateChange, new TrailerStateChangeEventData(getSelectedTrailer().getName(), getSelectedTrailer().getTrailerTypeId(), state));
			}

	    }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "postProcessInspection(): Exception", e);
        }
    }
    
    /**
     * Builds a display name: the fleet tractor's name with plate, or the selected trailer's full
     * name, with "Tractor" or "Trailer" when nothing is found. An exception is logged, and
     * whatever was appended so far, possibly an empty string, is returned.
     */
    public String buildVehicleName()
    {
        StringBuilder name = new StringBuilder();
        
        try
        {
            if (isTractor())
            {
                Tractor t = Fleet.getInstance().getTractorByAddress(getSelectedTractorAddress());
                if (t != null)
                {
                    name.append(t.getNameWithPlate());
                }
                else
                {
                    name.append("Tractor");
                }
            }
            else
            {
            	if (getSelectedTrailer() != null)
				{
					name.append(getSelectedTrailer().getFullName());
				}
				else
				{
					name.append("Trailer");
				}
            }
        } 
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "buildVehicleName(): Exception", e);
        }
        
        return name.toString();
    }
    
    /**
     * Returns null when no trailer is selected; otherwise returns the selected trailer's own type.
     */
    public ITrailerType getTrailerType()
    {
        ITrailerType trailerType = null;
        
        ITrailer trailer = getSelectedTrailer();
        
        if(trailer != null)
        {
            trailerType = trailer.getTrailerType();
        }
        
        return trailerType;
    }
    
    /**
     * True when the inspection was started from the settings application, judged by the app id
     * that startInspectionScreen stores in InspectionState.
     */
    public boolean  isFromSetup()
    {
    	boolean  fromSetup = (InspectionState.getInstance().getAppId() == ApplicationID.APP_ID_SETTINGS);
    	return fromSetup;
    }

    // ------------------------------------------
    // Inspection data
    // ------------------------------------------
	
    public DTDateTime getInspectionStart()
    {
        return mInspectionStart;
    }
    
    public void setInspectionStart(DTDateTime inspectionStart)
    {
        mInspectionStart = inspectionStart;
    }
    
	long getInspectionSid()
    {
        return mInspectionSid;
    }

    void setInspectionSid(long inspectionSid)
    {
        mInspectionSid = inspectionSid;
    }

    public int getRepairVehicleType()
    {
        return mRepairVehicleType;
    }

    public void setRepairVehicleType(int repairVehicleType)
    {
        mRepairVehicleType = repairVehicleType;
    }

    public String getRepairVehicleAddr()
    {
        return mRepairVehicleAddress;
    }

    public void setRepairVehicleAddr(String repairVehicleAddress)
    {
        mRepairVehicleAddress = repairVehicleAddress;
    }

    public ITrailer getRepairTrailer()
    {
        return mRepairTrailer;
    }

    public void setRepairTrailer(ITrailer repairTrailer)
    {
        mRepairTrailer = repairTrailer;
    }

    String getWorkPerformed()
    {
        return mWorkPerformed;
    }

    public void setWorkPerformed(String workPerformed)
    {
        mWorkPerformed = workPerformed;
    }

    public String getRepairedBy()
    {
        return mRepairedBy;
    }

    public void setRepairedBy(String repairedBy)
    {
        mRepairedBy = repairedBy;
    }

    DTDateTime getRepairedDt()
    {
        return mRepairedDt;
    }

    public void setRepairedDt(DTDateTime repairedDt)
    {
        mRepairedDt = repairedDt;
    }

    List<Integer> getRepairedDefectIds()
    {
        return mRepairedDefectIds;
    }

    public void setRepairedDefectIds(List<Integer> repairedDefectIds)
    {
        mRepairedDefectIds = repairedDefectIds;
    }

    public void setAssetSafe(boolean assetSafe)
    {
        mAssetSafe = assetSafe;
    }
    
    boolean isAssetSafe()
    {
        return mAssetSafe;
    }
    
    public float getOdometer()
    {
        return mOdometer;
    }

    public void setOdometer(float odometer)
    {
        mOdometer = odometer;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public void setLocation(String location)
    {
        mLocation = location;
    }

	/**
	 * Starts the inspection screen when the driver is on duty, otherwise shows a
	 * dialog telling the driver that inspections require on-duty status.
	 */
	public void startInspectionScreen(Context context, Integer appId, boolean doPreTripVehicle)
	{
	    Logger.get().d(LOG_TAG, "startInspectionScreen(): appId: " + appId + ", doPreTripVehicle=" +  doPreTripVehicle);
	    
	    IDriverLog driverLog = mDriverLogManager.getDriverLog();

		// duty status 3 = on duty
		if (((driverLog != null) && (driverLog.getCurrentDutyStatus() == 3))
                && (LoginApplication.getInstance().getDriverSession().getSelectedDutyStatus()
										== 3))
		{
		    // Both the driver log's current status and the session's selected status must be on
		    // duty; a missing driver log counts as not on duty. The app id and start time are
		    // stored in InspectionState before the activity starts, and isFromSetup reads the app
		    // id from there.
		    InspectionState.getInstance().setAppId(appId);
		    InspectionState.getInstance().setLastInspectionStart(DTDateTime.now());

            Intent intent = new Intent(context, InspectionActivity.class);
            // The short-way extra is 1 for a vehicle pre-trip request and 0 otherwise. The app id
            // travels in the intent as well as in InspectionState.
            intent.putExtra("com.pelrarel.ignition.application.dvir.view.InspectionActivity.KEY_SHORT_WAY", (doPreTripVehicle? 1 : 0));
            intent.putExtra("IInspectionContract.KEY_APP_ID", appId);
            context.startActivity(intent);

			// An inspection launched from the dashboard stops the trip application from showing
			// the assigned-new-routes dialog.
			if ((appId == ApplicationID.APP_ID_DASHBOARD)
					&& (TripApplication.getInstance() != null))
			{
				TripApplication.getInstance().setIsCanShowAssignedNewRoutesDialog(false);
			}
		}
		else // not on duty
		{
		    // The not-on-duty branch casts the context to BaseActivity, so callers must pass a
		    // BaseActivity here; any other context type throws ClassCastException.
		    BaseActivity baseActivity = (BaseActivity) context;
			// Built from three strings: the not-available text, a line break, the reason label
			// followed directly by the must-be-on-duty text, and a trailing line break.
			final String MESSAGE = String.format("%1$s\n%2$s%3$s\n",
					context.getString(R.string.dvir_option_list_not_available),
					context.getString(R.string.dvir_option_list_reason),
					context.getString(R.string.dvir_option_list_must_be_on_duty));

			baseActivity.startConfirmActivityCannotGoBack(
					true,
					context.getString(R.string.dvir_title_name),
					null,
					true,
					MESSAGE,
					null,
					null,
					REQUEST_CODE_INSPECTION_MUST_BE_ON_DUTY);
		}
	}

	/**
	 * Same as the three-argument form with doPreTripVehicle false, so the short-way extra is 0.
	 */
	@Override
	public void startInspectionScreen(final Context context, final Integer appId)
	{
		startInspectionScreen(context, appId, false);
	}

	/**
	 * Clearing alone only affects memory; saving afterwards writes the cleared state, so a later
	 * restoreInspectionState does not bring the old values back.
	 */
	public  void  clearInspectionState()
	{
        InspectionState.getInstance().clear();

        saveInspectionState();
	}

	/**
	 * Writes the pre-trip and post-trip done flags and the serialized trailer list. apply updates
	 * the in-memory preferences at once and writes to disk in the background.
	 */
	public  void  saveInspectionState()
	{
		SharedPreferences.Editor prefs = mApplicationContext.getSharedPreferences(INSPECTION_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();

        InspectionState inspectionState = InspectionState.getInstance();

        prefs.putBoolean(IS_PRE_INSPECTION_DONE, inspectionState.isPreInspectionDone());
        prefs.putBoolean(IS_POST_INSPECTION_DONE, inspectionState.isPostInspectionDone());

        String trailersInfo = inspectionState.getTrailersAsString();
        prefs.putString(TRAILERS_INFO, trailersInfo);

		prefs.apply();
	}

	/**
	 * Missing keys restore as "not done" for both inspections and as an empty trailer string. Both
	 * flags are set together through setInspectionDone.
	 */
	void  restoreInspectionState()
	{
        final SharedPreferences prefs = mApplicationContext.getSharedPreferences(INSPECTION_STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);

        InspectionState inspectionState = InspectionState.getInstance();

        boolean isPreInspectionDone = prefs.getBoolean(IS_PRE_INSPECTION_DONE, false);
        boolean isPostInspectionDone = prefs.getBoolean(IS_POST_INSPECTION_DONE, false);
        inspectionState.setInspectionDone(isPreInspectionDone, isPostInspectionDone);

        String trailersInfo = prefs.getString(TRAILERS_INFO, "");
        inspectionState.setTrailersFromString(trailersInfo);
	}

    public void restore()
    {
        restoreInspectionState();
    }

    /**
     * Writes a certify-repair entry to the driver log, timestamped now. It uses the inspection
     * sid, the joined defect ids, the repairer, the work performed, the repair time and the
     * asset-safe flag, all set earlier through the setters.
     */
    public void  createCertifyRepairEvent()
	{
	    long inspectionSid = getInspectionSid();
        String repairedDefects = getRepairedDefectIdsString();
        String repairedBy = getRepairedBy();
        String workPerformed = getWorkPerformed();
        DTDateTime repairedDt = getRepairedDt();

        mDriverLogUtils.createCertifyRepairDriverLogEntry(
                mDriverLogManager.getDriverLog(), DTDateTime.now(),
                inspectionSid, repairedDefects, repairedBy, workPerformed, repairedDt, isAssetSafe());
	}

    /**
     * Unsubscribes before the base teardown, then clears the in-memory inspection state without
     * saving it, so the values in SharedPreferences remain for restoreInspectionState. Cached AVL
     * data is dropped and the API commands are unregistered.
     */
    @Override
	public void  onDestroy()
	{
        EventBus.handleBusEventSubscribe(false, BusEvent.SwitchVehicle, this);
		super.onDestroy();

        // Cleanup
        InspectionState.getInstance().clear();
        IgnitionGlobals.clearCachedAvlData();
    	unregisterApiCommand();
	}
    
    /**
     * Joins the repaired defect ids with '/': [3, 7, 12] gives "3/7/12", a single id gives just
     * that id, and an empty list gives "".
     */
    private String  getRepairedDefectIdsString()
    {
        StringBuilder sb = new StringBuilder();

        for (Integer defectId : getRepairedDefectIds())
        {
            if (sb.length() > 0)
            {
                sb.append('/');
            }

            sb.append(defectId);
        }

        return sb.toString();
    }

    /**
     * Finds the newest inspection form for a vehicle or trailer. The type's template ids select
     * the messages. The driver's messages since login are searched first; during a co-login, the
     * co-driver's messages since their login are searched next. Returns null when the type is
     * unknown, has no templates, or no form names this vehicle or trailer.
     */
    IFormMessage getLastFormMessage(boolean  isVehicle, String  name, String  typeId)
    {
        List<String> vehTemplateIdList = new ArrayList<String>();
        
        if (isVehicle) {
            VehicleType vehType = VehicleApplication.getInstance().getVehicleType(typeId);
            if (vehType != null) {
                vehTemplateIdList = vehType.getTemplateList();
            }
        }
        else {
            TrailerType trailerType = VehicleApplication.getInstance().getTrailerType(typeId);
            if (trailerType != null)
            {
                vehTemplateIdList = trailerType.getTemplateList();    
            }
        }
        
        if (vehTemplateIdList.isEmpty())
        {
            return null;
        }
        
        LoginApplication loginApp = LoginApplication.getInstance();
        IFormMessage vdiForm = getInspectionFormMessage(loginApp.getDriverId(), vehTemplateIdList, 
                     loginApp.getDriverSession().getLoginTime(), isVehicle, name);
        
        if (vdiForm == null)
        {
            if (loginApp.isCoLogin())
            {
                vdiForm = getInspectionFormMessage(loginApp.getCoDriverId(), vehTemplateIdList,
                		loginApp.getCoDriverSession().getLoginTime(), isVehicle, name);
            }
        }
        
        return vdiForm;
    }
    
    /**
     * Loads each form's data before reading it. A form matches when its VehicleID field (for
     * vehicles) or TrailerID field (for trailers) equals name exactly and case-sensitively. Every
     * message returned for these templates is cast to IFormMessage.
     */
    private IFormMessage getInspectionFormMessage(String loginId, List<String> vehTemplateIdList, DTDateTime loginTime, 
            	boolean isVehicle, String name)
    {
        IFormMessage vdiFormMessage = null;
        List<IMessage> filteredMsgList = mMessaging.getAllMessages(loginId, vehTemplateIdList, loginTime);
        
        if (!filteredMsgList.isEmpty())
        {
            // Search from the end of the list to find the most recent form for the given vehicle/trailer name.
            for (int i = filteredMsgList.size() - 1; i >= 0 ; i--)
            {
                IFormMessage vdi = (IFormMessage) filteredMsgList.get(i);
                mMessaging.getFormMessageData(vdi);
                IFormMessageData vdiData = vdi.getFormMessageData(); 
                IFormFieldData inspectedItem;
                if (isVehicle)
                {
                    inspectedItem = vdiData.getFieldDataByFieldName("VehicleID");                 
                }
                else
                {
                    inspectedItem = vdiData.getFieldDataByFieldName("TrailerID");
                }
                
                if ((inspectedItem != null) && (inspectedItem.getFieldData().equals(name)))
                {
                    vdiFormMessage = vdi;
                    break;
                }
            }
        }
        
        return vdiFormMessage;
    }
    
    /**
     * Returns null when no previous form exists or its template is still missing after
     * reloadFormTemplate; otherwise returns the checked defects of that form.
     */
    public List<Defect> getLastInspectionDefects(boolean  isVehicle, String  menuName, String  typeId)
    {
        IFormMessage vdiForm = getLastFormMessage(isVehicle, menuName, typeId);
        
        if (vdiForm == null)
        {
            return null;
        }

        vdiForm.reloadFormTemplate();
        
        IFormTemplate formTemplate = vdiForm.getFormTemplate();
        if (formTemplate == null)
        {
            return null;
        }
        IFormMessageData vdiFormData = vdiForm.getFormMessageData(); 
        
        List<Defect> selectedDefects = getSelectedDefectList(formTemplate, vdiFormData);
        
        return selectedDefects;
    }

    /**
     * Pairs each template field with the data entry at the same index, so the data list must
     * follow template order. Only checked Defect and DefectCDN fields become Defect objects, each
     * named after its field.
     */
    public List<Defect> getSelectedDefectList(IFormTemplate formTemplate, IFormMessageData formData)
    {
        List<IFormField> formFieldList = formTemplate.getFormFieldList();
        List<IFormFieldData> formDataList = formData.getFieldDataList();
        
        List<Defect> selectedDefects = new ArrayList<Defect>();
        
        for (IFormField field : formFieldList)
        {
            String type = field.getType();
            if ("Defect".equals(type))
            {
                int index = formFieldList.indexOf(field);
                IFormFieldData formFieldData = formDataList.get(index);
                
                if (mMessaging.isFormDefectFieldValueChecked(formFieldData) == true)
                {
            		Defect defect = new Defect(formFieldData.getFieldName());
            		// The comment is the trimmed text after the first '/': "1/ cracked lens" gives
            		// "cracked lens". With no '/', indexOf returns -1, so the whole value is kept.
            		String str = formFieldData.getFieldData().substring(formFieldData.getFieldData().indexOf("/") + 1).trim();
            		
            		defect.setComment(str);
            		selectedDefects.add(defect);
                }
            }
            else if ("DefectCDN".equals(type))
            {
            	int index = formFieldList.indexOf(field);
            	IFormFieldData formFieldData = formDataList.get(index);
            	if (mMessaging.isFormCanadianDefectFieldValueChecked(formFieldData) == true)
            	{
            		// Canadian defects also carry a severity: "2/brakes" gives severity 2 with
            		// comment "brakes", while "1/light" or any value not starting with "2/" gives
            		// severity 1.
            		Defect defect = new Defect(formFieldData.getFieldName());
            		// "2/..." marks a major defect, anything else a minor one
            		defect.setSeverity(formFieldData.getFieldData().startsWith("2/") ? (byte) 2 : (byte) 1);
            		String str = formFieldData.getFieldData().substring(formFieldData.getFieldData().indexOf("/") + 1).trim();
            		defect.setComment(str);
            		
            		selectedDefects.add(defect);
            	}
            }
        }

        return selectedDefects;
    }
    
    /**
     * Looks up the linked tractor in the fleet by its OBC serial number and returns that vehicle's
     * newest inspection form, or null when the tractor is not in the fleet.
     */
    private IFormMessage locateLastVehicleInspectionReport()
    {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        long serialNo = linkedObc.getSerialNoLong();
        Fleet fleet = Fleet.getInstance();
        Tractor vehicle = fleet.getTractor(serialNo);
        if (vehicle != null)
        {
            return getLastFormMessage(true, linkedObc.getVehicleName(), vehicle.getVehicleTypeId());
        }
        else
        {
            return null;
        }
    }
    
	/**
	 * Collects the template ids of every vehicle and trailer type, skipping null entries, and
	 * returns all of the driver's messages for them since login. Returns null when no type has a
	 * template. Co-driver messages are not included.
	 */
	public List<IMessage> getInspectionSummaryReports()
	{
		List<String> vehTemplateIdList = new ArrayList<String>();
		
		VehicleApplication vehApp = VehicleApplication.getInstance();
		List<VehicleType> vehicleTypes = vehApp.getVehicleTypes();
		List<TrailerType> trailerTypes = vehApp.getTrailerTypes();

		if (vehicleTypes != null)
		{
			for (VehicleType vehicleType : vehicleTypes)
			{
				if (vehicleType != null)
				{
					vehTemplateIdList.addAll(vehicleType.getTemplateList());
				}
			}
		}

		if (trailerTypes != null)
		{
			for (TrailerType trailerType : trailerTypes)
			{
				if (trailerType != null)
				{
					vehTemplateIdList.addAll(trailerType.getTemplateList());
				}
			}
		}

		if (vehTemplateIdList.isEmpty())
		{
			return null;
		}

		LoginApplication loginApp = LoginApplication.getInstance();
		DTDateTime lastLogin = loginApp.getDriverSession().getLoginTime();
		String driverId = loginApp.getDriverId();

		return mMessaging.getAllMessages(driverId, vehTemplateIdList, lastLogin);
	}

    /**
     * The default HOS rule for the current driver log at the present time; it is stored in each
     * inspection log entry.
     */
    private int  getCurrentHosRuleId()
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        int hosRuleId = HOSApplication.getDefaultHOSRule(driverLog, DTDateTime.now());

        return hosRuleId;
    }

    /**
     * Logs exception type 2 with empty text and records that the warning was given, which makes
     * isUnverifiedOdometer false from then on.
     */
    public void  createUnverifiedOdometerExceptionEvent()
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // 2 = unverified odometer exception
        mDriverLogUtils.createExceptionDriverLogEntry(driverLog, 2, "");

        mUnvalidatedOdometerWarned = true;
    }
    
    /**
     * True only for a tractor post-trip in a restored session, before any warning has been logged,
     * when the HOS processor reports no positive odometer since start. A last odometer of 0
     * qualifies; 12.5 does not.
     */
    public boolean  isUnverifiedOdometer()
    {
        boolean  isUnverifiedOdometer = (isTractor() && isPostInspection())
                                            && LoginApplication.getInstance().isSessionRestored()
                                            && (mUnvalidatedOdometerWarned == false)
                                            && (HOSProcessor.getInstance().getLastOdometerSinceStart() <= 0);
        return isUnverifiedOdometer;
    }
    
    /**
     * Returns null for a driver id that is empty or is neither the current driver nor the
     * co-driver, or when that driver has no log. Otherwise walks the log newest first, stops at
     * the most recent login, and collects the distinct trailer names from trailer pre-trip
     * entries, newest first.
     */
    List<String>  getInspectedTrailerIds(String  driverId)
    {
        List<String> inspectedTrailerIdList = null;

        if (isValidDriverId(driverId))
        {
            IDriverLog driverLog = mDriverLogManager.getLog(driverId);
            
            if (driverLog != null)
            {
                List<IDriverLogEntry> inspectionAndLoginEntries = driverLog.getInspectionAndLoginDriverLogEntries();
                inspectedTrailerIdList = new ArrayList<String>();

                for (int i = (inspectionAndLoginEntries.size() - 1); i >= 0; i--)
                {
                    IDriverLogEntry e = inspectionAndLoginEntries.get(i);
                    // 40 = login event, 71 = inspection event
                    if (e.getEventType() == 40)
                    {
                        break;
                    }
                    else if ((e.getEventType() == 71))
                    {
                        IInspectionDriverLogEntry ie = (IInspectionDriverLogEntry) e;
                        // pre-trip inspection of a trailer
                        if ((ie.getInspType() == 1)
                                            && (ie.getVehicleType() == 2))
                        {
                            String rtAddr = ie.getRtBdAddr();
                            String trailerId = ie.getTrailerName();

                            // Only entries with an empty getRtBdAddr value are collected, and a
                            // name already in the list is not added again.
                            if (StringUtils.isEmpty(rtAddr) && !inspectedTrailerIdList.contains(trailerId))
                            {
                                inspectedTrailerIdList.add(trailerId);
                            }
                        }
                    }
                }
            }
        }

        return inspectedTrailerIdList;
    }

    /**
     * Null or empty ids are rejected before the comparison, so equals is never called on null.
     */
    private boolean  isValidDriverId(String  driverId)
    {
        boolean  isValidDriverId = ((driverId != null) && !driverId.isEmpty());
        if (isValidDriverId)
        {
            String loginDriverId = LoginApplication.getInstance().getDriverId();
            String coDriverId = LoginApplication.getInstance().getCoDriverId();
            isValidDriverId = driverId.equals(loginDriverId) || driverId.equals(coDriverId);
        }

        return isValidDriverId;
    }

	/**
	 * Logs the old and new codes. The new value is used as-is by the next postProcessInspection or
	 * API log entry.
	 */
	public void setStateCodeWhenInspection(int stateCode) {
		Logger.get().i(LOG_TAG,
				String.format(Locale.US, "setStateCodeWhenInspection(): previous stateCode=%1$d, new stateCode=%2$d",
						mStateCodeWhenInspection, stateCode));
		mStateCodeWhenInspection = stateCode;
	}
	
	/**
	 * False when no item is selected or the item already has valid GPS. Otherwise the answer comes
	 * from the latest validated AVL, and a missing AVL counts as invalid.
	 */
	public boolean isObcGpsLocationInvalid()
	{

		if ((mSelectedInspectItem != null) && (!mSelectedInspectItem.isValidGps()))
		{
			AvlData avlData = IgnitionGlobals.getValidatedAvl();
			// If there is AVL data, check if it is valid GPS. Otherwise it
			// is invalid GPS
			if (avlData != null)
			{
				return (!avlData.hasValidGps());
			}
			return true; // no AVL data - invalid GPS data.
		}
		return false;
	}
	
	/**
	 * Copies the odometer, GPS validity and state code from the AVL into the selected item. A GPS
	 * location is stored only when the AVL has valid GPS, so a location cached earlier survives an
	 * AVL without GPS. A null AVL marks both GPS and the state code invalid but keeps the
	 * odometer.
	 */
	public void cacheInspectionData(AvlData avlData)
	{
		if (mSelectedInspectItem != null)
		{
			if(avlData != null)
			{
				boolean mobileGpsAvailable = avlData.hasValidGps();
				mSelectedInspectItem.setOdometer(avlData.getOdometer());
				mSelectedInspectItem.setHasValidGps(mobileGpsAvailable);
				mSelectedInspectItem.setStateCodeForVehicleInspection(avlData.getStateCode());
				if (mobileGpsAvailable)
				{
					GpsLocation gpsLocationForInspection = new GpsLocation(avlData.getLatitude(),
							avlData.getLongitude(), avlData.getStateCode());
					mSelectedInspectItem.setGpsLocationForInspection(gpsLocationForInspection);
				}
			}
			else
			{
				mSelectedInspectItem.setHasValidGps(false);
				mSelectedInspectItem.setStateCodeForVehicleInspection(InspectionItem.INVALID_STATE_CODE);
			}
		}
	}
	
	/**
	 * Returns the last vehicle report when the current validated AVL odometer is within 2 of the
	 * report's value. Report 10500 with AVL 10501.5 differs by 1.5 and returns the report; AVL
	 * 10502 differs by exactly 2 and returns null. A missing or non-numeric Odometer field throws
	 * out of this method.
	 */
	public IFormMessage getPreTripVehicleReportInValidOdometerRange()
	{
		IFormMessage vehicleReport = null;
		AvlData latestValidatedAvl = IgnitionGlobals.getValidatedAvl();
		IFormMessage lastVehicleInspectionReport = locateLastVehicleInspectionReport();
		if ((lastVehicleInspectionReport != null) && (latestValidatedAvl != null))
		{
			IFormMessageData vehicleInspectionReportFields = lastVehicleInspectionReport.getFormMessageData();
			IFormFieldData odometerField = vehicleInspectionReportFields
					.getFieldDataByFieldName("Odometer");
			float vehicleInspectionReportOdometer = Float.parseFloat(odometerField.getFieldData());
			float odometerDifference = Math.abs(latestValidatedAvl.getOdometer() - vehicleInspectionReportOdometer);
			// report is valid when the odometer moved less than 2 miles
			if (odometerDifference < 2.0F)
			{
				vehicleReport = lastVehicleInspectionReport;
			}
		}

		return vehicleReport;
	}

	/**
	 * Copies latitude, longitude, state code and manual location from a report into the selected
	 * item. All three numbers are parsed before anything is set, so a non-numeric value is logged
	 * and leaves the item unchanged.
	 */
	public void autoFillPreTripTrailerLocation(IFormMessage inspReport)
	{
		GpsLocation gpsLocation;
		if (inspReport != null)
		{
			try
			{
				IFormMessageData inspectionReportFields = inspReport.getFormMessageData();
				IFormFieldData latitudeField = inspectionReportFields.getFieldDataByFieldName("Latitude");
				IFormFieldData longitudeField = inspectionReportFields.getFieldDataByFieldName("Longitude");
				IFormFieldData stateCodeField = inspectionReportFields
						.getFieldDataByFieldName("StateCode");
				IFormFieldData manualLocationField = inspectionReportFields
						.getFieldDataByFieldName("ManualLocation");
				gpsLocation = new GpsLocation(Float.parseFloat(latitudeField.getFieldData()),
						Float.parseFloat(longitudeField.getFieldData()),
						Integer.parseInt(stateCodeField.getFieldData()));
				mSelectedInspectItem.setGpsLocationForInspection(gpsLocation);
				mSelectedInspectItem.setManualLocation(manualLocationField.getFieldData());
			}
			catch (NumberFormatException nfe)
			{
				Logger.get().e(LOG_TAG, "autoFillPreTripTrailerLocation() : Exception", nfe);
			}
		}
	}
	
	/**
	 * Silent and external API runs report true. Standard and defects modes, and UI-driven
	 * inspections (mode 0), report false.
	 */
	public boolean isMobileApiExternalOrSilentInspectionMode()
	{
		// 3 = external, 1 = silent
		boolean result = (getApiInspectionMode() == 3) ||
							(getApiInspectionMode() == 1);
		return result;
	}

    public boolean inspectTrailerAfterTractor()
    {
        return mInspectTrailerAfterTractor;
    }

    public void setInspectTrailerAfterTractor(boolean mInspectTrailerAfterTractor)
    {
        this.mInspectTrailerAfterTractor = mInspectTrailerAfterTractor;
    }
    // ---------------------------------------------------
    // MOBILE API MANAGEMENT
    // ---------------------------------------------------

    @Override
    public void unregisterApiCommand()
    {
        // Removes the same eleven command names, all at version 1.0, that registerApiCommand adds.
        // Nothing happens when the mobile API application is not present.
        MobileAPIApplication mobileapi = (MobileAPIApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);

        if (mobileapi == null)
        {
            return;
        }

        mobileapi.unregisterCommand("pretrip", "1.0");
        mobileapi.unregisterCommand("posttrip", "1.0");
        mobileapi.unregisterCommand("viewinspections", "1.0");

        mobileapi.unregisterCommand("avl", "1.0");
        mobileapi.unregisterCommand("mileage", "1.0");
        mobileapi.unregisterCommand("getinsptruck", "1.0");

        mobileapi.unregisterCommand("getinsptrailers", "1.0");
        mobileapi.unregisterCommand("hooktrailer", "1.0");
        mobileapi.unregisterCommand("gethookedtrailers", "1.0");
        mobileapi.unregisterCommand("droptrailer", "1.0");

        mobileapi.unregisterCommand("createinspectiondriverlogentry", "1.0");
    }

    /**
     * Registers this object as the handler for eleven commands at version 1.0; execute then
     * receives the raw command line for each of them.
     */
    @Override
    public void registerApiCommand()
    {
        MobileAPIApplication mobileapi = (MobileAPIApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);

        if (mobileapi == null)
        {
            return;
        }
        mobileapi.registerCommand("pretrip",
                "1.0",  this);

        mobileapi.registerCommand("posttrip",
                "1.0",  this);

        mobileapi.registerCommand("createinspectiondriverlogentry",
                "1.0",  this);
        mobileapi.registerCommand("viewinspections",
                "1.0",  this);

        mobileapi.registerCommand("avl",
                "1.0",  this);
        mobileapi.registerCommand("mileage",
                "1.0",  this);
        mobileapi.registerCommand("getinsptruck",
                "1.0",  this);

        mobileapi.registerCommand("getinsptrailers",
                "1.0",  this);

        mobileapi.registerCommand("hooktrailer",
                "1.0",  this);
        mobileapi.registerCommand("gethookedtrailers",
                "1.0",  this);
        mobileapi.registerCommand("droptrailer",
                "1.0",  this);
    }

    /**
     * Checks run in order, each returning its own code: login application missing (1), no driver
     * logged in (3), DVIR application disabled (8), then the version. Command names are trimmed
     * and lowercased, so "PreTrip" matches "pretrip". A version other than 1.0, or an unknown
     * command, returns 11.
     */
    @Override
    public String  execute(String  requestCommandLine)
    {
        LoginApplication loginApp = LoginApplication.getInstance();
        
        if (loginApp == null)
        {
            return MobileAPIApplication.buildResponse(1, "text=Initialization error");
        }

        String response;
        String  cmdName = StringUtils.getParseValue(requestCommandLine, "cmd", "").trim().toLowerCase();
        String  version = StringUtils.getParseValue(requestCommandLine, "version", "1.0").trim().toLowerCase();

        if (!loginApp.isLogin())
        {
            response = MobileAPIApplication.buildResponse(3, "text=No driver login");
            return response;
        }

        if (!Config.getInstance().getSettingModule().isEnabledDVIRApp())
        {
            response = MobileAPIApplication.buildResponse(8, "text=No HOS session running");
            return response;
        }

        if ("1.0".equals(version))
        {
            // Command dispatch
            switch(cmdName)
            {
                case "pretrip":
                    response = cmdPreTrip(requestCommandLine);
                    break;
                case "posttrip":
                    response = cmdPostTrip(requestCommandLine);
                    break;

                case "viewinspections":
                    response = cmdViewInspections();
                    break;

                case "avl":
                    response = cmdGetAvl(requestCommandLine);
                    break;

                case "mileage":
                    response = cmdGetMileage();
                    break;

                case "getinsptruck":
                    response = cmdInspTruck();
                    break;

                case "getinsptrailers":
                    response = cmdInspTrailers();
                    break;

                case "hooktrailer":
                    response = cmdHookTrailer(requestCommandLine);
                    break;

                case "gethookedtrailers":
                    response = cmdGetHookedTrailers();
                    break;

                case "droptrailer":
                    response = cmdDropTrailer(requestCommandLine);
                    break;
                    
                case "createinspectiondriverlogentry":
                    response = cmdCreateInspectionLogEvent(requestCommandLine);
                    break;

                default:
                    response = MobileAPIApplication.buildResponse(11, "text=Command not found.");
                    break;
            }
        }
        else
        {
            response = MobileAPIApplication.buildResponse(11, "text=Command not found.");
        }

        return response;
    }

    /**
     * PRETRIP TYPE=TRACTOR|TRAILER [VERSION=1.0] [CMD=PRETRIP] [MODE=STANDARD|SILENT|DEFECTS|EXTERNAL] [ADDR=<VEH MAC>] [NAME=<VEHICLE ID|TRAILER NAME>]
     *
     * RESPONSE CODE=0 TEXT=Vehicle PRE-TRIP / Trailer PRE-TRIP
     * RESPONSE CODE=1 TEXT=Vehicle PRE-TRIP inspection error
     * RESPONSE CODE=1 TEXT=Trailer PRE-TRIP inspection error
     * RESPONSE CODE=1 TEXT=Inspection form template not found
     * RESPONSE CODE=2 TEXT=Missing inspection type
     * RESPONSE CODE=2 TEXT=Missing trailer name
     * RESPONSE CODE=3 TEXT=No logged in driver
     * RESPONSE CODE=4 TEXT=Vehicle not in fleet
     * RESPONSE CODE=5 TEXT=No linked Vehicle
     * RESPONSE CODE=7 TEXT=Not on duty
     * RESPONSE CODE=11 TEXT=Incompatibility between command and company/organization configuration
     * RESPONSE CODE=12 TEXT=First perform POST-TRIP inspection
     * RESPONSE CODE=15 TEXT=Invalid inspection type
     * RESPONSE CODE=17 TEXT=Inspection cancelled
     * RESPONSE CODE=17 TEXT=Driver not associated to vehicle
     * RESPONSE CODE=27 TEXT=Vehicle is in motion
     * RESPONSE CODE=28 TEXT=Pre-trip failed to connect to truck
     * RESPONSE CODE=40 TEXT=Post-Trip trailer inspection required
     * RESPONSE CODE=50 TEXT=Wrong vehicle type
     */
    private String cmdPreTrip(String requestCommandLine)
    {
        // Rejections come in this order: vehicle in motion, missing type, not on duty, disabled
        // setting. After that, the helper's result code is mapped to a response code.
        Logger.get().d(LOG_TAG, "cmdPreTrip(): requestCommandLine=" + requestCommandLine);
        
        if(VehicleApplication.getInstance().isInMotion())
        {
            String response = MobileAPIApplication.buildResponse(27, "text=Vehicle is in motion");
            Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
            return response;
        }
        
        String response = "";
        int resultCode = 1;

        // The address is uppercased before any lookup. Type and name keep their case, so only
        // lowercase "tractor" and "trailer" are recognised.
        String addr = StringUtils.getParseValue(requestCommandLine, "addr", "").toUpperCase();
        String type = StringUtils.getParseValue(requestCommandLine, "type", "");
        String name = StringUtils.getParseValue(requestCommandLine, "name", "");

        if (StringUtils.isEmpty(type) == true)
        {
            response = MobileAPIApplication.buildResponse(2, "text=Missing inspection type");
            Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
            return response;
        }

        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        // A missing driver log is treated as duty status 0, so the command answers "Not on duty".
        int currentDutyStatus = ((driverLog != null)? driverLog.getCurrentDutyStatus() : 0);
        // 3 = on duty
        if (currentDutyStatus != 3)
        {
            response = MobileAPIApplication.buildResponse(7, "text=Not on duty");
            Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
            return response;
        }

        // A missing mode defaults to "standard", which maps to 0; unrecognised strings map to 0 as
        // well.
        String sStartupMode = StringUtils.getParseValue(requestCommandLine, "mode", "standard");
        int  startupMode = getApiInspectionModeFromString(sStartupMode);

        if ("tractor".equals(type))
        {
            if (Config.getInstance().getDvirModule().isVehiclePreInspectionOFF() == true)
            {
                response = MobileAPIApplication.buildResponse(11, "text=Incompatibility between command and company/organization configuration");
                Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
                return response;
            }

            // Without an address, a vehicle id given in name is resolved to that tractor's
            // address. "?" is passed on as the address and means no specific tractor.
            if (StringUtils.isEmpty(addr) && StringUtils.hasContent(name))
            {
            	// look up by vehicleId
                if ("?".equals(name))
                {
                    addr = "?";
                }
                else
                {
                    Tractor tractor = Fleet.getInstance().getTractorByVehicleId(name);

                    if (tractor == null)
                    {
                        response = MobileAPIApplication.buildResponse(4,
                                                                "name=" + name + ";text=Vehicle not in fleet");
                        Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
                        return response;
                    }

                    addr = tractor.getAddress();
                }
            }    
            
        	// Helper codes map to API codes as follows: 0 is success, 1 becomes 3, 3 becomes 12, 4
        	// stays 4, 5 stays 5, 6 becomes 17, 8 becomes 28, 10 becomes 50, 11 becomes 40, and
        	// anything else becomes 1.
        	int  result = preTripTractor(addr, startupMode);
        	switch (result)
        	{
        		case 0:
        			resultCode = 0;
        			// defnum counts the defects of the item selected by the finished inspection; a
        			// null defect list counts as 0.
        			List<String> defectList = getSelectedInspectItem().getDefectsList();
        			int numberOfDefects = (defectList != null)? defectList.size() : 0;
        			response = "name=" + name + ";defnum=" + numberOfDefects + ";text=Vehicle PRE-TRIP";
        			break;
        		case 1:
        			resultCode = 3;
        			response = "text=No logged in driver";
        			break;
        		case 3:
        			resultCode = 12;
        			response = "text=First perform POST-TRIP inspection";
        			break;
        		case 4:
        			resultCode = 4;
        			response = "addr=" + addr + ";text=Vehicle not in fleet";
        			break;
        		case 5:
        			resultCode = 5;
        			response = "text=No linked Vehicle";
        			break;
        		case 6:
        			resultCode = 17;
        			response = "text=Inspection cancelled";
        			break;
        		case 8:
        			resultCode = 28;
        			response = "text=Pre-trip failed to connect to truck";
        			break;
        		case 10:
        			resultCode = 50;
        			response = "text=Wrong vehicle type";
        			break;
        		case 11:
        			resultCode = 40;
        			response = "text=Post-Trip trailer inspection required";
        			break;
				default:
        			resultCode = 1;
        			response = "text=Vehicle PRE-TRIP inspection error";
        			break;
        	}
        }
        else if ("trailer".equals(type))
        {
            if (Config.getInstance().getDvirModule().isTrailerPreInspectionOFF() == true)
            {
                response = MobileAPIApplication.buildResponse(11, "text=Incompatibility between command and company/organization configuration");
                Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
                return response;
            }

            if (StringUtils.isEmpty(name) == true)
            {
                response = MobileAPIApplication.buildResponse(2, "text=Missing trailer name");
                Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
                return response;
            }

            // A trailer pre-trip requires a vehicle associated with the driver.
            if (!VehicleApplication.getInstance().isVehicleAssociated())
            {
                resultCode = 17;
                response = "text=Driver not associated to vehicle";
                response = MobileAPIApplication.buildResponse(resultCode, response);
                Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
                return response;
            }
            
        	// Trailer results map as follows: 0 is success, 1 becomes 3, 3 becomes 12, 6 becomes
        	// 17, 9 becomes 1 with the template text, and anything else becomes 1.
        	int  result = preTripTrailer(name, startupMode);
        	switch (result)
        	{
        		case 0:
        			resultCode = 0;
        			// After a successful trailer pre-trip, the HOS processor is told to select
        			// duty status 3 (on duty) at the current time.
        			HOSProcessor hosProcessor = HOSProcessor.getInstance();
        			hosProcessor.selectDutyStatus(3, DTDateTime.now(), false, true);
        			response = "name=" + name + ";defnum=" + 0 + ";text=Trailer PRE-TRIP";
        			break;
        		case 1:
        			resultCode = 3;
        			response = "text=No logged in driver";
        			break;
        		case 3:
        			resultCode = 12;
        			response = "text=First perform POST-TRIP inspection";
        			break;
        		case 6:
        			resultCode = 17;
        			response = "text=Inspection cancelled";
        			break;
        		case 9:
        			resultCode = 1;
        			response = "text=Inspection form template not found";
        			break;
        		default:
        			resultCode = 1;
        			response = "text=Trailer PRE-TRIP inspection error";
        			break;
        	}
        }
        else
        {
            resultCode = 15;
            response = "text=Invalid inspection type";
        }

        // Every path that reaches this point wraps resultCode and its text into the final response
        // string.
        response = MobileAPIApplication.buildResponse(resultCode, response);

        Logger.get().d(LOG_TAG, "cmdPreTrip(): response=" + response);
        return response;
    }

	/**
	 * Removes any existing entry for the trailer first, so success can be read from the trailer
	 * reappearing in InspectionState once the screen completes. Returns 0 on success, 6 when the
	 * trailer is absent afterwards, 9 when no form template exists, and 1 when the API application
	 * is missing, no driver is logged in, or an exception occurs.
	 */
	private int  preTripTrailer(String  name, int  startupMode)
	{
		int  result;
		InspectionState inspectionState = InspectionState.getInstance();
		if (inspectionState.hasTrailer(name))
		{
			inspectionState.removeTrailer(name);
		}

		MobileAPIApplication mobileApp = (MobileAPIApplication) ApplicationManager.getInstance()
				.getApplicationById(ApplicationID.APP_ID_API);

		if (mobileApp != null)
		{
			LoginApplication loginApp = LoginApplication.getInstance();
			if (loginApp.isLogin())
			{
				try
				{
					// The mode is set before the item is built, so the finally block resets it
					// even when the template check returns 9.
					setApiInspectionMode(startupMode);

                    InspectionItem inspectionItem;

                    if ("?".equals(name))
                    {
                        inspectionItem = new InspectionItem(1,
                                false, "", "", null, 3);
                    }
                    else
                    {
                        Trailer trailer = new Trailer(name, "");

                        inspectionItem = new InspectionItem(1,
                                false, name, "", trailer, 1);

                        // The default trailer type must have a form template for the current
                        // country and language; this is checked before any screen is shown.
                        TrailerType trailerType = getDefaultTrailerType(inspectionItem);

                        if (trailerType == null)
                        {
                            // No form template available for the trailer type.
                            return 9;
                        }

                        trailer.setTrailerType(trailerType);
                        trailer.setTrailerTypeId(trailerType.getTypeId());
                    }

					// Blocks this thread until the completion broadcast arrives.
					startApiInspectionScreenAndWaitToComplete(mApplicationContext, inspectionItem);

					if (inspectionState.hasTrailer(name))
					{
						result = 0;
					}
					else
					{
						result = 6;
					}
				}
				catch (Exception e)
				{
					Logger.get().e(LOG_TAG, "preTripTrailer(): Exception", e);
					result = 1;
				}
				finally
				{
					resetApiInspectionMode();
				}
			}
			else
			{
				result = 1;
			}
		}
		else
		{
			result = 1;
		}
		return result;
	}

	/**
	 * Resolves the device id from addr or, when addr is empty, from the linked OBC (returns 5 when
	 * there is none). Returns 3 when a pre-trip is already done, 4 when the tractor is not in the
	 * fleet, and 10 when the device needs a Wi-Fi hotspot but the tractor's telematics device is
	 * not a black box. After the screen closes, returns 0 if the pre-trip is done, 6 if not, and 1
	 * on an exception.
	 */
	private int  preTripTractor(String  addr, int  startupMode)
	{
		String  vehicleBlackBoxDeviceId;
		if (StringUtils.isEmpty(addr))
		{
			vehicleBlackBoxDeviceId = VehicleApplication.getLinkedObc().getObcDeviceId();
			if (StringUtils.isEmpty(vehicleBlackBoxDeviceId))
			{
				return 5;
			}
		}
		else
		{
			vehicleBlackBoxDeviceId = addr;
		}
		
		if (InspectionState.getInstance().isPreInspectionDone())
		{
			return 3;
		}

		int  result;
		Fleet fleet = Fleet.getInstance();
		// The lookup uses the resolved device id: the given address, or the linked OBC id when
		// addr is empty. A tractor missing from the fleet returns 4.
		Tractor tractor = fleet.getTractorByAddress(vehicleBlackBoxDeviceId);

		// "?" skips the fleet and device-type checks, and an item without a tractor is built
		// below.
		if (vehicleBlackBoxDeviceId != null && !vehicleBlackBoxDeviceId.equals("?"))
		{
			if (tractor == null)
			{
				return 4;
			}
			IObc.TelematicsDeviceType obcDeviceType = tractor.getTelematicsDeviceType();
			if (DeviceUtils.deviceRequiresWifiHotspot() && !IObc.TelematicsDeviceType.isBlackBox(obcDeviceType))
			{
				return 10;
			}
		}

		try
		{
			setApiInspectionMode(startupMode);

            InspectionItem obcItem;

            if ("?".equals(addr))
            {
                obcItem = new InspectionItem(1,
                        true, "", "", null, 0);
            }
            else if (tractor != null)
            {
                obcItem = new InspectionItem(1,
                        true, tractor.getName(), tractor.getAddress(), null, 0);
            }
            else
            {
                return 4;
            }

			// Success is read from the pre-inspection done flag after the screen returns; the flag
			// was false beforehand, since a completed pre-trip already returned 3 above.
			startApiInspectionScreenAndWaitToComplete(mApplicationContext, obcItem);
	
			if (InspectionState.getInstance().isPreInspectionDone())
			{
				result = 0;
			}
			else
			{
				result = 6;
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG, "preTripTractor(): Exception", e);
			result = 1;
		}
		finally
		{
			resetApiInspectionMode();
		}

		return result;
	}

    /**
     * Returns 2 when no pre-trip is done while vehicle pre-trips are enabled, and 11 when trailers
     * still await inspection while trailer post-trips are enabled. Otherwise inspects the linked
     * vehicle and returns 0 when the post-inspection done flag is set afterwards, 6 when it is
     * not, and 1 on an exception.
     */
    private int  cmdPostTripTractor(int  startupMode)
    {
        int  result;
        InspectionState inspectionState = InspectionState.getInstance();

        if (!inspectionState.isPreInspectionDone())
        {
            if (!Config.getInstance().getDvirModule().isVehiclePreInspectionOFF())
            {
                return 2;
            }
        }

        boolean hasPendingTrailers = inspectionState.hasPendingTrailerInspections();

        if (hasPendingTrailers)
        {
            if (!Config.getInstance().getDvirModule().isTrailerPostInspectionOFF())
            {
                List<InspectTrailer> trailers = inspectionState.getInspectTrailers();
                InspectTrailer trailer = trailers.get(0);
                // Only the first pending trailer decides the wording: inspect type 1 reads
                // "Hooked", any other type "Inspected". This response is only logged; cmdPostTrip
                // turns 11 into code 40 with its own text.
                String trailerState = (trailer.getInspectType() == 1) ? "Hooked" : "Inspected";
                String response = MobileAPIApplication.buildResponse(40,
                        "text=" + trailerState + " trailers exist");
                Logger.get().d(LOG_TAG, "cmdPostTripTruck: response=" + response);

                return 11;
            }
        }

        LinkedObc linkedObc = VehicleApplication.getLinkedObc();

        String  vehicleName = linkedObc.getVehicleName();

        try
        {
            setApiInspectionMode(startupMode);
            
            InspectionItem obcItem = new InspectionItem(2,
                    true, vehicleName, linkedObc.getObcDeviceId(), null, 0);

            startApiInspectionScreenAndWaitToComplete(mApplicationContext, obcItem);
    
            if (InspectionState.getInstance().isPostInspectionDone())
            {
                result = 0;
            }
            else
            {
                result = 6;
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "cmdPostTripTractor(): Exception", e);
            result = 1;
        }
        finally
        {
            resetApiInspectionMode();
        }

        return result;
    }

    /**
     * Returns 2 when the trailer is not hooked while trailer pre-trips are enabled. Success is
     * read the opposite way from the pre-trip: the trailer must be gone from InspectionState after
     * the screen closes (0), and a trailer still present means cancelled (6). Returns 9 without a
     * template, and 1 when the API application is missing, nobody is logged in, or an exception
     * occurs.
     */
    private int  cmdPostTripTrailer(String name, int  startupMode)
    {
        int  result;
        InspectionState inspectionState = InspectionState.getInstance();

        if (!inspectionState.hasTrailer(name))
        {
            if (!Config.getInstance().getDvirModule().isTrailerPreInspectionOFF())
            {
                return 2;
            }
        }

        MobileAPIApplication mobileApp = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);

        if (mobileApp != null)
        {
            LoginApplication loginApp = LoginApplication.getInstance();
            if (loginApp.isLogin() == true)
            {
                try
                {
                    setApiInspectionMode(startupMode);

                    LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                    String  vehicleBlackBoxDeviceId = linkedObc.getObcDeviceId();
                    
                    Trailer trailer = new Trailer(name, "");

                    InspectionItem obcItem = new InspectionItem(2,
                            false, name, vehicleBlackBoxDeviceId, trailer, 0);

                    TrailerType trailerType = getDefaultTrailerType(obcItem);

                    if (trailerType == null)
                    {
                        // No form template available for the trailer type.
                        return 9;
                    }

                    trailer.setTrailerType(trailerType);
                    trailer.setTrailerTypeId(trailerType.getTypeId());

                    startApiInspectionScreenAndWaitToComplete(mApplicationContext, obcItem);
            
                    if (InspectionState.getInstance().hasTrailer(name))
                    {
                        result = 6;
                    }
                    else
                    {
                        result = 0;
                    }
                }
                catch (Exception e)
                {
                    Logger.get().e(LOG_TAG, "cmdPostTripTrailer(): Exception", e);
                    result = 1;
                }
                finally
                {
                    resetApiInspectionMode();
                }
            }
            else
            {
                result = 1;
            }
        }
        else
        {
            result = 1;
        }
        return result;
    }

    /** VIEWINSPECTIONS **/
    private String cmdViewInspections()
    {
		// Blocks until the summary screen broadcasts completion, then answers 0 with empty text.
		// Answers 27 while the vehicle is moving, and 8 when the API application is missing or no
		// driver is logged in.
		if (VehicleApplication.getInstance().isInMotion())
		{
			return MobileAPIApplication.buildResponse(27, "text=Vehicle is in motion");
		}

    	int  resultCode;
    	String response;
        MobileAPIApplication mobileApp = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);

        if (mobileApp != null)
        {
            LoginApplication loginApp = LoginApplication.getInstance();
            if (loginApp.isLogin() == true)
            {
        		Intent intent = new Intent("IDashboardContract.ACTION_SHOW_INSPECTION_SUMMARY");
        		startApiScreenAndWaitToComplete(intent);

        		resultCode = 0;
        		response = "";
            }
            else
            {
            	resultCode = 8;
            	response = "text=No HOS session running";
            }
        }
        else
        {
        	resultCode = 8;
        	response = "text=No HOS session running";
        }

        response = MobileAPIApplication.buildResponse(resultCode, response);
        return response;
    }
	
    /**
     * POSTTRIP TYPE=TRACTOR|TRAILER [VERSION=1.0] [CMD=POSTTRIP] [MODE=STANDARD|SILENT|DEFECTS|EXTERNAL] [NAME=<TRAILER NAME>]
     *
     * RESPONSE CODE=0 TEXT=Vehicle POST-TRIP / Trailer POST-TRIP
     * RESPONSE CODE=1 TEXT="Vehicle POST-TRIP inspection error"
     * RESPONSE CODE=1 TEXT="Trailer POST-TRIP inspection error"
     * RESPONSE CODE=1 TEXT=Inspection form template not found
     * RESPONSE CODE=2 TEXT="Missing inspection type"
     * RESPONSE CODE=2 TEXT="Missing trailer name"
     * RESPONSE CODE=3 TEXT="No logged in driver"
     * RESPONSE CODE=6 TEXT="No pre-trip inspection found"
     * RESPONSE CODE=7 TEXT="Not on duty"
     * RESPONSE CODE=11 TEXT="Incompatibility between command and company/organization configuration"
     * RESPONSE CODE=15 TEXT="Invalid inspection type"
     * RESPONSE CODE=17 TEXT=Inspection cancelled
     * RESPONSE CODE=27 TEXT="Vehicle is in motion"
     * RESPONSE CODE=40 TEXT="Post-Trip trailer inspection required"
     */
    private String cmdPostTrip(String requestCommandLine)
    {
        // Same rejection order as cmdPreTrip: motion, missing type, not on duty, disabled setting.
        // A trailer post-trip also requires a name.
        Logger.get().d(LOG_TAG, "cmdPostTrip(): requestCommandLine=" + requestCommandLine);
        
        if(VehicleApplication.getInstance().isInMotion())
        {
            String response = MobileAPIApplication.buildResponse(27, "text=Vehicle is in motion");
            Logger.get().d(LOG_TAG, "cmdPostTrip(): response=" + response);
            return response;
        }
        
        int  resultCode;
        String response;

        String  type = StringUtils.getParseValue(requestCommandLine, "type", "");
        if (StringUtils.isEmpty(type))
        {
            response = MobileAPIApplication.buildResponse(2, "text=Missing inspection type");
            Logger.get().d(LOG_TAG, "cmdPostTrip(): response=" + response);
            return response;
        }

        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        int currentDutyStatus = ((driverLog != null)? driverLog.getCurrentDutyStatus() : 0);
        // 3 = on duty
        if (currentDutyStatus != 3)
        {
            response = MobileAPIApplication.buildResponse(7, "text=Not on duty");
            Logger.get().d(LOG_TAG, "cmdPostTrip(): response=" + response);
            return response;
        }

        int  result;
        String sStartupMode = StringUtils.getParseValue(requestCommandLine, "mode", "standard");
        int  startupMode = getApiInspectionModeFromString(sStartupMode);
        
        // Only "tractor" sets isTractor, so for any other type the result mapping uses the trailer
        // wording, apart from the explicit 15 case.
        boolean isTractor = "tractor".equals(type);

        if (isTractor)
        {
            if (Config.getInstance().getDvirModule().isVehiclePostInspectionOFF() == true)
            {
                response = MobileAPIApplication.buildResponse(11, "text=Incompatibility between command and company/organization configuration");
                Logger.get().d(LOG_TAG, "cmdPostTrip(): response=" + response);
                return response;
            }

            result = cmdPostTripTractor(startupMode);
        }
        else if ("trailer".equals(type))
        {
            if (Config.getInstance().getDvirModule().isTrailerPostInspectionOFF() == true)
            {
                response = MobileAPIApplication.buildResponse(11, "text=Incompatibility between command and company/organization configuration");
                Logger.get().d(LOG_TAG, "cmdPostTrip(): response=" + response);
                return response;
            }
            String  name = StringUtils.getParseValue(requestCommandLine, "name", "");
            if (StringUtils.isEmpty(name) == true)
            {
                response = MobileAPIApplication.buildResponse(2, "text=Missing trailer name");
                Logger.get().d(LOG_TAG, "cmdPostTrip(): response=" + response);
                return response;
            }

            result = cmdPostTripTrailer(name, startupMode);
        }
        else
        {
        	// Invalid inspection type
            result = 15;
        }

        // The mapping is: 0 is success, with the defect count for tractors and 0 for trailers; 1
        // stays 1 for tractors but becomes 3 for trailers; 2 becomes 6; 6 becomes 17; 9 becomes 1;
        // 11 becomes 40; 15 stays 15; anything else becomes 1.
        switch (result)
        {
            case 0:
                resultCode = 0;
                if (isTractor)
                {
                	List<String> defectList = getSelectedInspectItem().getDefectsList();
                	int numberOfDefects = (defectList != null)? defectList.size() : 0;
        			response = "defnum=" + numberOfDefects + ";text=Vehicle POST-TRIP";
                }
                else
                {
        			response = "defnum=" + 0 + ";text=Trailer POST-TRIP";
                }
                break;
            case 1:
                if (isTractor)
                {
                    resultCode = 1;
                    response = "text=Vehicle POST-TRIP inspection error";
                }
                else
                {
                    resultCode = 3;
                    response = "text=No logged in driver";
                }
                break;
            case 2:
                resultCode = 6;
                response = "text=No pre-trip inspection found";
                break;
            case 5:
                if (isTractor)
                {
                    resultCode = 5;
                    response = "text=No linked Vehicle";
                }
                else
                {
                    resultCode = 1;
                    response = "text=Trailer POST-TRIP inspection error";
                }
                break;
            case 6:
                resultCode = 17;
                response = "text=Inspection cancelled";
                break;
            case 9:
                resultCode = 1;
                response = isTractor ? "text=Vehicle POST-TRIP inspection error" : "text=Inspection form template not found";
                break;
            case 11:
                resultCode = 40;
                response = "text=Post-Trip trailer inspection required";
                break;
            case 15:
                resultCode = 15;
                response = "text=Invalid inspection type";
                break;
            default:
                resultCode = 1;
                response = isTractor ? "text=Vehicle POST-TRIP inspection error" : "text=Trailer POST-TRIP inspection error";
                break;
        }
        
        // Resets the mode once more after the result is mapped, whichever branch ran.
        resetApiInspectionMode();

        response = MobileAPIApplication.buildResponse(resultCode, response);
        Logger.get().d(LOG_TAG, "cmdPostTrip(): response=" + response);
    	return response;
    }

    /**
     * INSPTRAILERS.
     *
     * response CODE=0 NAME=TRAILER_NAME_LIST
     * response CODE=3 TEXT=No logged in driver
     * response CODE=6 TEXT=No pre-trip inspected trailers
     */
    private String cmdInspTrailers()
    {
        // Returns 0 with the short list of names while InspectionState holds any trailer, and 6
        // when it holds none. Returns 3 when the API application is missing or nobody is logged
        // in.
        String  response;
        int  resultCode;

        MobileAPIApplication mobileApp = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);
        if (mobileApp != null)
        {
            LoginApplication loginApp = LoginApplication.getInstance();
            if (loginApp.isLogin() == true)
            {
                InspectionState inspectionState = InspectionState.getInstance();
                int numTrailers = inspectionState.getTrailersCount();
                if (numTrailers > 0)
                {
                    String trailerNames = inspectionState.getTrailersAsShortString();

                    resultCode = 0;
                    response = "name=" + trailerNames;
                }
                else
                {
                    resultCode = 6;
                    response = "text=No pre-trip inspected trailers";
                }
            }
            else
            {
                resultCode = 3;
                response = "text=No logged in driver";
            }
        }
        else
        {
            resultCode = 3;
            response = "text=No logged in driver";
        }

        response = MobileAPIApplication.buildResponse(resultCode, response);
        return response;
    }

    /**
     * INSPTRUCK.
     *
     * response CODE=0 ADDR=OBC_BT_ADDRESS
     * response CODE=3 TEXT=No logged in driver
     * response CODE=6 TEXT=No pre-trip inspection found
     */
    private String cmdInspTruck()
    {
        // When a pre-trip is done, returns the linked OBC's device id rather than an address taken
        // from the inspection. Returns 6 when no pre-trip is done, and 3 when the API application
        // is missing or nobody is logged in.
        String  response;
        int  resultCode;

        MobileAPIApplication mobileApp = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);
        if (mobileApp != null)
        {
            LoginApplication loginApp = LoginApplication.getInstance();
            if (loginApp.isLogin() == true)
            {
                InspectionState inspectionState = InspectionState.getInstance();
                boolean  isDone = inspectionState.isPreInspectionDone();
                if (isDone)
                {
                    LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                    String  obcBtAddress = linkedObc.getObcDeviceId();
                    response = "addr=" + obcBtAddress;

                    resultCode = 0;
                }
                else
                {
                    resultCode = 6;
                    response = "text=No pre-trip inspection found";
                }
            }
            else
            {
                resultCode = 3;
                response = "text=No logged in driver";
            }
        }
        else
        {
            resultCode = 3;
            response = "text=No logged in driver";
        }

        response = MobileAPIApplication.buildResponse(resultCode, response);
        return response;
    }

    /** GETMILEAGE - driving mileage since the beginning of current day. **/
    private String cmdGetMileage()
    {
    	// Computes today's summary from the driver's start of day in local time and the vehicle's
    	// final odometer and engine hours. The getPcDistanceInMiles and getYmDistanceInMiles parts
    	// are subtracted from the total: a 250 total with parts of 10 and 5 gives "mileage=235.0".
    	// The response code is 0.
    	DaySummary daySummary = new DaySummary();
    	VehicleApplication vehicleApp = VehicleApplication.getInstance();
    	
    	float  odometer = vehicleApp.getVehicleFinalOdometer();
    	float  engineHours = vehicleApp.getVehicleFinalEngineHours();
    	IDriverLog driverLog = mDriverLogManager.getDriverLog();
    	String  driverId = (driverLog != null)? driverLog.getDriverId() : "";
    	DTDateTime nowUtc = DTDateTime.now();
    	DTDateTime now = DTUtils.toLocal(nowUtc);
    	int  startOfDayMinutes = LoginApplication.getInstance().getDriverSession().getActiveStartOfDay();
    	
    	daySummary.calculate(driverId, now, odometer, engineHours, VehicleApplication.getLinkedObc().getSerialNoLong(), startOfDayMinutes);

    	float  totalDrivingDuration = (float) (daySummary.getDistanceInMiles() - (daySummary.getPcDistanceInMiles() + daySummary.getYmDistanceInMiles()));

        String response = MobileAPIApplication.buildResponse(0, "mileage=" + totalDrivingDuration);

        return response;
    }

    /**
     * Returns 7 when there is no linked OBC or the chosen AVL has no valid GPS. Type 2 returns the
     * AVL init string; type 1 (the default) or any other value returns latitude and longitude.
     * Mode "last" (the default) uses the last AVL as it is, while "new" requires AVL no older than
     * 20 seconds.
     */
    private String cmdGetAvl(String requestCommandLine)
    {
        String response;
        int resultCode;

        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        if (linkedObc.hasLinkedObc() == false)
        {
            resultCode = 7;
            response = "text=No recent GPS data available";
            response = MobileAPIApplication.buildResponse(resultCode, response);
            return response;
        }

        // type 1 = coordinates only, 2 = full AVL init string
        int type = StringUtils.getParseValue(requestCommandLine, "type", 1);
        String mode = StringUtils.getParseValue(requestCommandLine, "mode", "last");

        AvlData avlData = IgnitionGlobals.getLastAvlData();

        if (mode.equalsIgnoreCase("new"))
        {
            // AVL data is considered recent for 20 seconds
            boolean  isValidAvlData = ((avlData != null) &&
                    new DTTimeSpan(IgnitionGlobals.getLastAvlDataTimestamp()).getTotalSeconds() <= 20L);

            if (!isValidAvlData)
            {
                avlData = null;
                IgnitionGlobals.downloadAvlDataNow();

                int  checkTimes = 0;
                isValidAvlData = false;

                // Polls once a second for up to 30 tries, about 30 seconds, holding the calling
                // thread. If no fresh AVL arrives, avlData stays null and the command returns 7.
                while ((isValidAvlData == false) &&(checkTimes < 30))
                {
                    GenUtils.pause(1000);
                    isValidAvlData = (new DTTimeSpan(IgnitionGlobals.getLastAvlDataTimestamp()).getTotalSeconds() <= 20L);
                    if (isValidAvlData)
                    {
                        avlData = IgnitionGlobals.getLastAvlData();
                    }
                    checkTimes++;
                }
            }
        }

        if ((avlData == null) || (!avlData.hasValidGps()))
        {
            resultCode = 7;
            response = "text=No recent GPS data available";
            response = MobileAPIApplication.buildResponse(resultCode, response);
            return response;
        }

        if (type == 2)
        {
            String  initString = avlData.toInitString();
            response = MobileAPIApplication.buildResponse(0, initString);
        }
        else
            // base type or unknown parameter
        {
            // Formats with the US locale and six decimals, e.g. "lat=45.501234;long=-73.567890",
            // so a comma decimal separator never appears.
            String  latitude = String.format(java.util.Locale.US,
                    "lat=" + "%1$f" + ";",
                        avlData.getLatitude());
            String  longitude = String.format(java.util.Locale.US,
                    "long=" + "%1$f",
                        avlData.getLongitude());

            String  coords = (latitude + longitude);
            response = MobileAPIApplication.buildResponse(0, coords);
        }

        return response;
    }

    /**
     * Only SwitchVehicle is handled; all other events are ignored.
     */
    @Override
    public void handler(BusEvent event, EventData data)
    {
        if (event == BusEvent.SwitchVehicle)
        {
            onSwitchVehicle();
        }
    }

    /**
     * Clears the outstanding defects on the DVIR application registered with the manager, when
     * there is one.
     */
    private void onSwitchVehicle()
    {
        DvirApplication dvirApp = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        if (dvirApp != null)
        {
            dvirApp.setOutstandingDefects(null);
        }
    }
    
    /**
     * Fills Duration, Comment and IsSafe into the selected item's report, at the positions those
     * fields hold in the template, then saves the report and queues it for sending. Returns
     * without changes when there is no item, report or template. The three field lookups are used
     * without null checks, so the template must contain all three fields.
     */
    private void completeInspectionFormReport()
	{
		if (mSelectedInspectItem != null)
		{
			IFormMessage reportMessage = mSelectedInspectItem.getReportFormMessage();
			if (reportMessage != null)
			{
				IFormTemplate formTemplate = reportMessage.getFormTemplate();
				if (formTemplate == null)
				{
					return;
				}

				IFormMessageData formData = reportMessage.getFormMessageData();

				List <IFormField> fields = formTemplate.getFormFieldList();

                int  duration = 0;
				if (mInspectionStart != null)
				{
					DTTimeSpan durationTimeSpan = new DTTimeSpan(mInspectionStart);
					// The duration is computed the same way as in postProcessInspection, so both
					// carry the same number of seconds.
					duration = (int) durationTimeSpan.getTotalSeconds();
                    
					if (isPostInspection())
	                {
						duration += TIME_GAP_IN_SEC;
	                }
				}
				IFormField durationField = formTemplate.getFormFieldByFieldName("Duration");
				IFormFieldData durationFieldData = mMessaging.getNewFormFieldData(durationField.getName(), String.valueOf(duration), durationField.getContainerName());

				int index = fields.indexOf(durationField);
				formData.setFieldDataToList(durationFieldData, index);

				IFormField commentField = formTemplate.getFormFieldByFieldName("Comment");
				IFormFieldData  commentFieldData = mMessaging.getNewFormFieldData(commentField.getName(), getInspectionNotes(), commentField.getContainerName());

				index = fields.indexOf(commentField);
				formData.setFieldDataToList(commentFieldData, index);
				
				IFormField isSafeField = formTemplate.getFormFieldByFieldName("IsSafe");
				String isSafeValue = mSelectedInspectItem.isSafeToOperate() ? "Yes" : "No";
				IFormFieldData isSafeFieldData = mMessaging.getNewFormFieldData(isSafeField.getName(), isSafeValue, isSafeField.getContainerName());
				index = fields.indexOf(isSafeField);
				formData.setFieldDataToList(isSafeFieldData, index);
				
				mMessaging.save(reportMessage);
				mMessaging.enqueue(reportMessage, 286326785);
			}
		}
	}
    
	/**
	 * Chooses the trigger from post-trip versus any other type and from tractor versus trailer,
	 * then takes the first template for it, preferring the first one that an in-progress stop
	 * lists as a reply form. A template without required fields is sent at once as an automated
	 * reply, linked to the stop's message when there is one, and null is returned; any other
	 * template is returned for the screen. Returns null when no template matches.
	 */
	public IFormTemplate getFormTemplateByTrigger()
	{
		IFormMessage inspectionMessage = mSelectedInspectItem.getReportFormMessage();
		String eventTrigger = null;
		if (isPostInspection())
		{
			eventTrigger = (isTractor()) ? "PostTripVehicle" : "PostTripTrailer";
		}
		else
		{
			eventTrigger = (isTractor()) ? "PreTripVehicle" : "PreTripTrailer";
		}
		// Templates are looked up for the primary driver only, even during a co-login.
		List <IFormTemplate> formTemplates = mMessaging.getFormTemplatesByEventTrigger(eventTrigger, LoginApplication.getInstance().getDriverId());
		if (formTemplates == null || formTemplates.isEmpty())
		{
			return null;
		}
		IFormTemplate template = formTemplates.get(0);

		String messageId = null;
		for(IFormTemplate formTemplate : formTemplates)
		{
			messageId = getMessageIdOfSourceForm(formTemplate);
			if (messageId != null)
			{
				template = formTemplate;
				break;
			}
		}
		if (!mMessaging.hasRequiredFields(template))
		{
			mMessaging.replyWithAutomatedFormTemplate(inspectionMessage, template);
			// Set the reply to message id
			if (messageId != null)
			{
				saveTemplate(inspectionMessage, template, messageId);
			}
			return null;
		}

		return template;
	}
	
	/**
	 * Empties the message's field data, images and signatures before linking it to the source
	 * message and copying the template's description and title. Then the send status is set and
	 * the message is saved as a reply stop message.
	 */
	private void saveTemplate(IFormMessage inspectionMessage, IFormTemplate formTemplate, String replyMessageID)
	{
		IFormMessageData formData  = inspectionMessage.getFormMessageData();
		formData.clearFieldDataList();
        inspectionMessage.getImages().clear();
        inspectionMessage.getSignatures().clear();
		inspectionMessage.setReplyMessageID(replyMessageID);
		if (formTemplate != null)
		{
			inspectionMessage.setFormTemplate(formTemplate);
			inspectionMessage.setMessageBody(formTemplate.getDescription());
			inspectionMessage.setMessageTitle(formTemplate.getFormTitle());
		}
		inspectionMessage.setSendStatus(286261249);
		mMessaging.saveReplyStopMessage(inspectionMessage);
	}
	
	/**
	 * Only the first in-progress stop is considered. Returns that stop's message id when its form
	 * template lists this template's form number among its reply forms. Returns null when there is
	 * no stop, no stop template, or no reply list. The reply list is cast to ArrayList.
	 */
	public String getMessageIdOfSourceForm(IFormTemplate formTemplate)
	{
		List<IStop> stops = ScheduleStopManager.getInstance().getInProgressStop();
		if (stops.isEmpty())
		{
			return null;
		}
		
		ScheduleStop stop = (ScheduleStop) stops.get(0);
		IFormTemplate vehicleFormTemplate = stop.getFormTemplate();
		if (vehicleFormTemplate == null)
		{
			return null;
		}
		
		ArrayList<String> replyForms = (ArrayList<String>) vehicleFormTemplate.getReplyForms();
		if (replyForms == null)
		{
			return null;
		}
		if (replyForms.contains(formTemplate.getFormNumber()))
		{
			return stop.getMessageId();
		}
		
		return null;
	}
    
	/**
	 * Builds an empty form message for the template id. A found template is parsed, then its body
	 * is dropped before it is attached. The id is written onto whatever template the message
	 * holds, and the driver id is set.
	 */
	public IFormMessage generateInspectionFormMessage(long templateId)
	{
		IFormMessage inspectionMessage = mMessaging.getNewFormMessage();
        String templateDriverId = LoginApplication.getInstance().getDriverId();
		IFormTemplate formTemplate = mMessaging.getFormTemplate(templateId, templateDriverId);
		if (formTemplate != null)
		{
			mMessaging.parseFormTemplate(formTemplate);
			formTemplate.setTemplateBody(null);
			inspectionMessage.setFormTemplate(formTemplate);
		}
		
		IFormTemplate inspMessageTemplate = inspectionMessage.getFormTemplate();
		if (inspMessageTemplate != null)
		{
			inspMessageTemplate.setFormTemplateId(templateId);
		}
		// set the driver id so the message is automatically filtered to the active driver
		inspectionMessage.setDriverId(templateDriverId);
		
		return inspectionMessage;
	}
	
	/**
	 * Appends one field-data entry per non-null template field, in template order. Returns without
	 * changes when the message has no template. Known field names get computed values, Defect
	 * fields get "0/", and any other field gets an empty value.
	 */
	public void autoFillInMessageDataWithoutUI(IFormMessage inspectionMessage, int stateCode)
	{
		IFormTemplate template = inspectionMessage.getFormTemplate();
		if (template == null)
		{
			return;
		}

		InspectionItem inspectionItem = getSelectedInspectItem();
		boolean isTractor = inspectionItem.isTractor();
		// asset type options: 0 = tractor, 1 = trailer
		int fieldIndex = isTractor ? 0 : 1;

		GpsLocation inspectionGpsLocation = inspectionItem.getGpsLocationForInspection();
		AvlData avlData = IgnitionGlobals.getValidatedAvl();

		IFormFieldData data;
		FormFieldOption option;
		IFormMessageData formData = inspectionMessage.getFormMessageData();
		List<IFormField> formFields = template.getFormFieldList();
		for (IFormField field : formFields)
		{
			String fieldName = null;
			if (field == null)
			{
				continue;
			}
			fieldName = field.getName();
			// Reset for each field; it is used only in the log lines of the state code, longitude
			// and latitude branches.
			String inspectionStateCodeSource = "AVL data";
			if (fieldName.equals("DriverID"))
			{
				data = mMessaging.getNewFormFieldData(fieldName, LoginApplication.getInstance().getDriverId(), field.getContainerName());
			}
			else if (fieldName.equals("AssetType"))
			{
				// Option 0 or option 1 of AssetType is used, so the field must list at least two
				// options.
				option = field.getOptionList().get(fieldIndex);
				data = mMessaging.getNewFormFieldData(fieldName, option.getValue(), field.getContainerName());
			}
			else if (fieldName.equals("VehicleID"))
			{
				data = mMessaging.getNewFormFieldData(fieldName, VehicleApplication.getLinkedObc().getVehicleName(), field.getContainerName());
			}
			else if (fieldName.equals("TrailerID"))
			{
				if (isTractor == true)
				{
					data = mMessaging.getNewFormFieldData(fieldName, "", field.getContainerName());
				}
				else
				{
					data = mMessaging.getNewFormFieldData(fieldName, getSelectedTrailer().getName(), field.getContainerName());
				}
			}
			else if (fieldName.equals("TrailerTypeID"))
			{
				if (isTractor == true)
				{
					data = mMessaging.getNewFormFieldData(fieldName, "", field.getContainerName());
				}
				else
				{
					data = mMessaging.getNewFormFieldData(fieldName, getSelectedTrailer().getTrailerTypeId(), field.getContainerName());
				}
			}
			else if (fieldName.equals("LastInspectionAcknowledgement"))
			{
				// The last-inspection acknowledgement value is used directly as an option index,
				// so it must lie within the option list.
				option = field.getOptionList().get(getLastInspAck());
				data = mMessaging.getNewFormFieldData(fieldName, option.getValue(), field.getContainerName());
			}
			else if (fieldName.equals("RTSerialNumber"))
			{
				data = mMessaging.getNewFormFieldData(fieldName, VehicleApplication.getLinkedObc().getSerialNumber(), field.getContainerName());
			}
			else if (fieldName.equals("Odometer"))
			{
				float odometer = 0;
				// Trailers report 0. For a tractor, an odometer of 0 in the item falls back to the
				// validated AVL odometer when one exists.
				if (isTractor == true)
				{
					// Odometer cached in the inspection item, falling back to the latest AVL
					odometer = inspectionItem.getOdometer(); // odometer in miles.
					if ((odometer == 0) && (avlData != null))
					{
						odometer = avlData.getOdometer();
					}
				}
				data = mMessaging.getNewFormFieldData(fieldName, String.valueOf(odometer), field.getContainerName());
			}
			else if (fieldName.equals("InspectionType"))
			{
				// inspection type options: 0 = mid-trip, 1 = pre-trip, 2 = post-trip
				int index = 2;
				// Same precedence as postProcessInspection: mid-trip first, then pre-trip,
				// otherwise post-trip.
				if (isMidInspection() == true)
				{
					index = 0;
				}
				else
				{
					if (isPreInspection() == true)
					{
						index = 1;
					}
				}
				option = field.getOptionList().get(index);
				data = mMessaging.getNewFormFieldData(fieldName, option.getValue(), field.getContainerName());
			}
			else if (fieldName.equals("ManualLocation"))
			{
				data = mMessaging.getNewFormFieldData(fieldName, inspectionItem.getManualLocation(),
						field.getContainerName());
			}
			else if (fieldName.equals("StateCode"))
			{
				// A valid passed code wins. Otherwise the cached inspection location is tried,
				// then the validated AVL, each only when it has valid GPS under the stricter check
				// (argument true). If neither qualifies, the invalid passed code is written. The
				// log line names the source used.
				int inspectionStateCode = stateCode;
				if (GpsLocation.isStateCodeValid(stateCode) == false)
				{
					if ((inspectionGpsLocation != null) && (inspectionGpsLocation.isValidGps(true)))
					{
						inspectionStateCode = inspectionGpsLocation.getStateCode();
						inspectionStateCodeSource = "cached GPS location";
					}
					else if ((avlData != null) && (avlData.hasValidGps(true)))
					{
						inspectionStateCode = avlData.getStateCode();
					}
					else
					{
						inspectionStateCodeSource = "passed";
					}
				}
				else
				{
					inspectionStateCodeSource = "passed";
				}
				data = mMessaging.getNewFormFieldData(fieldName, String.valueOf(inspectionStateCode), field.getContainerName());
				Logger.get().i(
						LOG_TAG,
						String.format(Locale.US, "autoFillInMessageDataWithoutUI(): using %1$s state code: %2$d",
								inspectionStateCodeSource, inspectionStateCode));
			}
			else if (fieldName.equals("Longitude"))
			{
				float longitude;
				// Tries the cached inspection location, then the AVL, each under the plain GPS
				// check, and otherwise writes the invalid longitude constant; latitude below
				// follows the same order.
				if ((inspectionGpsLocation != null) && (inspectionGpsLocation.isValidGps()))
				{
					longitude = inspectionGpsLocation.getLongitude();
					inspectionStateCodeSource = "cached GPS location";
				}
				else if ((avlData != null) && (avlData.hasValidGps()))
				{
					longitude = avlData.getLongitude();
				}
				else
				{
					longitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
					inspectionStateCodeSource = "default invalid";
				}
				data = mMessaging.getNewFormFieldData(fieldName, String.valueOf(longitude), field.getContainerName());
				Logger.get().i(
						LOG_TAG,
						String.format(Locale.US, "autoFillInMessageDataWithoutUI(): using %1$s longitude: %2$.6f",
								inspectionStateCodeSource, longitude));
			}
			else if (fieldName.equals("Latitude"))
			{
				float latitude;
				if ((inspectionGpsLocation != null) && (inspectionGpsLocation.isValidGps()))
				{
					latitude = inspectionGpsLocation.getLatitude();
					inspectionStateCodeSource = "cached GPS location";
				}
				else if ((avlData != null) && (avlData.hasValidGps()))
				{
					latitude = avlData.getLatitude();
				}
				else
				{
					latitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
					inspectionStateCodeSource = "default invalid";
				}
				data = mMessaging.getNewFormFieldData(fieldName, String.valueOf(latitude), field.getContainerName());
				Logger.get().i(
						LOG_TAG,
						String.format(Locale.US, "autoFillInMessageDataWithoutUI(): using %1$s latitude: %2$.6f",
								inspectionStateCodeSource, latitude));
			}
			else if (fieldName.equals("RecordTime"))
			{
				// We use inspection start time.
				DTDateTime recordTime = getInspectionStart();
				// Uses the inspection start when it is known, formatted as MM/dd/yyyy hh:mm:ss
				// with the am/pm marker.
				if (recordTime == null)
				{
					recordTime = DTDateTime.now();
				}
				data = mMessaging.getNewFormFieldData(fieldName, recordTime.toString("MM/dd/yyyy hh:mm:ss ap"),
						field.getContainerName());
			}
			else if (fieldName.equals("HOSRuleID"))
			{
				IDriverLog driverLog = mDriverLogManager.getDriverLog();
				if (driverLog != null)
				{
					// -1 means the log has no last rule, so the default rule for the current time
					// is used. Without a driver log the entry is null, and it is still appended.
					int hosRuleId = driverLog.getLastHosRuleId();
					if (hosRuleId == -1)
					{
						hosRuleId = HOSApplication.getDefaultHOSRule(driverLog, DTDateTime.now());
					}
					data = mMessaging.getNewFormFieldData(fieldName, String.valueOf(hosRuleId), field.getContainerName());
				}
				else
				{
					data = null;
				}
			}
			else if (fieldName.equals("Mode"))
			{
				// 1 when the inspection runs in silent mode
				int index = (getApiInspectionMode() == 1) ? 1 : 0;
				data = mMessaging.getNewFormFieldData(fieldName, String.valueOf(index), field.getContainerName());
			}
			else if (fieldName.equals("TrailerPlate"))
			{
				if (isTractor == true)
				{
					data = mMessaging.getNewFormFieldData(fieldName, "", field.getContainerName());
				}
				else
				{
					data = mMessaging.getNewFormFieldData(fieldName, getSelectedTrailer().getPlate(),
							field.getContainerName());
				}
			}
			else if (fieldName.equals("TrailerState"))
			{
				if (isTractor == true)
				{
					data = mMessaging.getNewFormFieldData(fieldName, "", field.getContainerName());
				}
				else
				{
					data = mMessaging.getNewFormFieldData(fieldName, getSelectedTrailer().getState(),
							field.getContainerName());
				}
			}
			else if ("Defect".equals(field.getType()))
			{
				// Defect fields start as "0/" with nothing after the slash, the same
				// digit-slash-comment layout that getSelectedDefectList parses.
				data = mMessaging.getNewFormFieldData(fieldName, "0/", field.getContainerName());
			}
			else
			{
				// The field is not found in data fields to display/edit
				data = mMessaging.getNewFormFieldData(fieldName, "", field.getContainerName());
			}
			// A null entry is only logged here; it is still appended on the next line.
			if (data == null)
			{
				Logger.get().w(LOG_TAG, "autoFillInMessageDataWithoutUI(): No field data provided for " + fieldName + " in " + field.getContainerName());
			}
			formData.addToFieldDataList(data);
		}
	}
	
    /**
     * Chooses the state code in this order. First, the item's own code when it is valid. Next, the
     * validated AVL's code, when that AVL has valid GPS and comes from the linked OBC's serial.
     * For an AVL without GPS, the AVL queue's last valid-GPS entry is used when the AVL odometer
     * is positive and in range; otherwise the organization code is used. With no AVL at all, the
     * organization code is used. An AVL with GPS from another serial, or a missing linked serial,
     * leaves the result invalid.
     */
    public int getInspectionStateCode(InspectionItem inspectionItem)
    {
        // This code obtains the stateCode for DVIR REPORT AUTO FIELDS.

        int stateCode = InspectionItem.INVALID_STATE_CODE;


        AVLQueue avlQueue = IgnitionGlobals.getAvlQueue();
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        String vehicleSerialNumber = VehicleApplication.getLinkedObc().getSerialNumber();

        if (inspectionItem != null)
        {
            stateCode = inspectionItem.getStateCodeForVehicleInspection();
        }

        if (stateCode != InspectionItem.INVALID_STATE_CODE)
        {
            Logger.get()
                    .i(LOG_TAG,
                            String.format(Locale.US,
                                    "getInspectionStateCode(): stateCode=%1$d, obtained from pre-trip", stateCode));
        }
        else if ((avlData != null) && avlData.hasValidGps() && StringUtils.hasContent(vehicleSerialNumber)
                && vehicleSerialNumber.equals(avlData.getSerialNo()))
        {
            stateCode = avlData.getStateCode();
            Logger.get().i(LOG_TAG,
                    String.format(Locale.US, "getInspectionStateCode(): stateCode=%1$d, obtained from current AVL",
                            stateCode));
         }
        else if ((avlData != null) && !avlData.hasValidGps() && StringUtils.hasContent(vehicleSerialNumber))
        {
        	float avlOdometer = avlData.getOdometer();
        	if ((avlOdometer > 0) && (avlQueue.isLastAvlOdometerWithinValidRange(avlOdometer) == true))
        	{
            	stateCode = avlQueue.lastElementWithValidGps().getStateCode();
            	Logger.get().i(
                        LOG_TAG,
                        String.format(Locale.US,
                                "getInspectionStateCode(): stateCode=%1$d, obtained from last valid location", stateCode));
        	}
        	else
        	{
        	        // Use the organization setting for the vehicle
	            stateCode = getStateCodeFromOrganizationForVehicle(vehicleSerialNumber);
	            Logger.get().i(
	                    LOG_TAG,
	                    String.format(Locale.US,
	                            "getInspectionStateCode(): stateCode=%1$d, obtained from vehicle's organization since the AVL is stale", stateCode));
        		
        	}
        }
        else if ((avlData == null) && StringUtils.hasContent(vehicleSerialNumber))
        {
            stateCode = getStateCodeFromOrganizationForVehicle(vehicleSerialNumber);
            Logger.get().i(
                    LOG_TAG,
                    String.format(Locale.US,
                            "getInspectionStateCode(): stateCode=%1$d, obtained from vehicle's organization since there is no AVL", stateCode));

        }

        Logger.get().i(LOG_TAG,
                String.format(Locale.US, "getInspectionStateCode(): returning stateCode=%1$d", stateCode));
        return stateCode;
    }

    /**
     * Parses the serial as a long, so a non-numeric serial throws NumberFormatException to the
     * caller. Returns the vehicle's organization state code as an integer. Returns the invalid
     * code when the vehicle is not in the fleet or the stored code is empty or not numeric.
     */
    private int getStateCodeFromOrganizationForVehicle(String vehicleSerialNumber)
    {
        Fleet fleet = Fleet.getInstance();
        Tractor vehicle = fleet.getTractor(Long.parseLong(vehicleSerialNumber));
        String orgStateCodeValue = "";
        int stateCodeValue = InspectionItem.INVALID_STATE_CODE;

        if (vehicle != null)
        {
            orgStateCodeValue = vehicle.getOrgStateCode();
        }

        try
        {
            if (StringUtils.hasContent(orgStateCodeValue))
            {
                stateCodeValue = (StringUtils.hasContent(orgStateCodeValue) ? Integer.parseInt(orgStateCodeValue)
                        : InspectionItem.INVALID_STATE_CODE);
            }
        } catch (NumberFormatException nfe)
        {
        }

        return stateCodeValue;
    }
	
	public boolean isNeedPromptShippingInfo()
	{
		return mNeedPromptShippingInfo;
	}
	
	public void setNeedPromptShippingInfo(boolean needPromptShippingInfo)
	{
		mNeedPromptShippingInfo = needPromptShippingInfo;
	}
	
	/**
	 * Scans the log newest first and stops at the first event of type 62 or at a truck
	 * pre-inspection. Before either, the first truck post-inspection with the linked OBC's serial
	 * is returned. Post-inspections for other serials are passed over and the scan continues.
	 * Returns null when none qualifies or there is no log.
	 */
	public IInspectionDriverLogEntry locateLastPostVehicleInspection()
	{
		long serialNo = VehicleApplication.getLinkedObc().getSerialNoLong();
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        // No driver log available
        if(driverLog == null)
        {
            return null;
        }
        
        List<IDriverLogEntry> entries = driverLog.getInspectionAndAssociationDriverLogEntries();

        for (int i = entries.size() - 1; i >= 0; i--)
        {
            IDriverLogEntry e = entries.get(i);

            if (e.getEventType() == 62)
            {
                break;
            }

            if (e instanceof IInspectionDriverLogEntry)
            {
                IInspectionDriverLogEntry inspection = (IInspectionDriverLogEntry)e;

                // vehicle type 1 = truck
                if (inspection.isPreInspection() && inspection.getVehicleType() == 1)
                {
                    break;
                }

                if (inspection.isPostInspection())
                {
                    if ((inspection.getSerialNumber() == serialNo) && (inspection.getVehicleType() == 1))
                    {
                        return inspection;
                    }
                }
            }
        }

		return null;
	}
	
	/**
	 * Ignored while an inspection is in progress, so the flag stays fixed for the whole
	 * inspection.
	 */
	public void activeCanadaDVIR(boolean isActive) {
		if (!InspectionState.getInstance().isInspectionInProgress())
			mIsCanadaDVIRActive = isActive;
	}
	
	/**
	 * While the Canadian DVIR is active this returns false, whatever the configuration says.
	 */
	public boolean isPreTripInspectionSetSafeToOperate(boolean defaultSetting)
	{
		return Config.getInstance().getDvirModule().isPreTripInspectionSetSafeToOperate(defaultSetting)
				&& !mIsCanadaDVIRActive;
	}
	
	/**
	 * True when the configuration asks for a full inspection, or when the Canadian DVIR is active
	 * and the safe-to-operate setting is on. For example, full inspection off, Canadian on and
	 * safe-to-operate on gives true.
	 */
	public boolean isPreTripInspectionSetFullInspection(boolean defaultVal)
	{
		return Config.getInstance().getDvirModule().isPreTripInspectionSetFullInspection(defaultVal)
				|| (mIsCanadaDVIRActive && Config.getInstance().getDvirModule().isPreTripInspectionSetSafeToOperate(defaultVal));
	}
	
	/**
	 * A trailer pre-trip setting of 0 removes all trailers and saves. A vehicle pre-trip setting
	 * of 0 clears the whole inspection state, trailers included, and saves.
	 */
	public void setupPreTrip()
	{
		DvirModule dvirModule = Config.getInstance().getDvirModule();
		InspectionState inspectionState = InspectionState.getInstance();
		if (dvirModule.getTrailerPreTripInspection() == 0)
		{
			inspectionState.removeAllTrailers();
			saveInspectionState();
		}
		if (dvirModule.getVehiclePreTripInspection() == 0)
		{
			clearInspectionState();
		}
	}
	
	/**
	 * When checkPending is set and trailers await inspection, each trailer gets a drop remark,
	 * without an explicit time, in the primary driver log only; then all trailers are removed and
	 * the state is saved. A trailer post-trip setting of 0, or a vehicle post-trip setting of 0,
	 * then clears the trailers or the whole state, as in setupPreTrip.
	 */
	public void setupPostTrip(boolean checkPending)
	{
		InspectionState inspectionState = InspectionState.getInstance();
		if (checkPending && inspectionState.hasPendingTrailerInspections())
		{
			List<InspectTrailer> inspTrailers = inspectionState.getInspectTrailers();
			IDriverLog driverLog = mDriverLogManager.getDriverLog();
			for (InspectTrailer trailer : inspTrailers)
			{
				// 131 = trailer dropped remark
				createHookDropTrailerRemark(driverLog, trailer.getTrailer(), 131);
			}
			inspectionState.removeAllTrailers();
			saveInspectionState();
		}
		
		if (Config.getInstance().getDvirModule().getTrailerPostTripInspection() == 0)
		{
			inspectionState.removeAllTrailers();
			saveInspectionState();
		}
		
		if (Config.getInstance().getDvirModule().getVehiclePostTripInspection() == 0)
		{			
			clearInspectionState();
		}
	}
	
    /**
     * Uses only the first trailer type. The country is "CAN" when the item's state code belongs to
     * Canada, otherwise "USA". The template id comes from that country type for the app language,
     * falling back to the type's default id. The type is returned only when that template exists
     * for the driver; no types, no country entry, or no template gives null. A non-numeric
     * template id throws NumberFormatException.
     */
    private TrailerType getDefaultTrailerType(InspectionItem item)
    {
        List<TrailerType> trailerTypes = VehicleApplication.getInstance().getTrailerTypes();
        TrailerType result = null;

        if ((trailerTypes != null) && (trailerTypes.size() > 0))
        {
            TrailerType trailerType = trailerTypes.get(0);
            int stateCode = getInspectionStateCode(item);

            String countryName = "USA"; // default

            if (AutoFieldData.isStateCodeForCountry(stateCode, "Canada") == true)
            {
                countryName = "CAN";
            }
            
            ICountryType countryType = trailerType.getICountryType(countryName);
            if (countryType == null)
            {
                return null;
            }

            String locale = IgnitionApp.getLocale();
            Locale loc = new Locale(locale);

            String language = loc.getLanguage();
            String formTemplateId = countryType.getTemplateId(language);

            String defaultTemplateId = trailerType.getDefaultTemplateId();

            if (formTemplateId == null)
            {
                formTemplateId = (defaultTemplateId != null)? defaultTemplateId : "";
            }

            if (StringUtils.hasContent(formTemplateId) &&
                    mMessaging.getFormTemplate(Long.parseLong(formTemplateId), LoginApplication.getInstance().getDriverId()) != null)
            {
                result = trailerType;
            }
            else
            {
                    Logger.get().w(LOG_TAG,
                    "getDefaultTrailerType() : Trailer type form template does not exist. Country: " + countryName + " ID: " + formTemplateId);
            }
        }
        else
        {
            Logger.get().w(LOG_TAG, "getDefaultTrailerType() : No available trailer types");
        }

        return result;
    }

    private int  getApiInspectionMode()
    {
        return mApiInspectionMode;
    }

    private void setApiInspectionMode(int  apiInspectionMode)
    {
        mApiInspectionMode = apiInspectionMode;
    }

	// 0 = standard, 1 = silent, 2 = defects (driver intervention), 3 = external
	private int  getApiInspectionModeFromString(String  sMode)
	{
		// Matching ignores case, so "SILENT" gives 1; unknown strings such as "quiet" give 0, the
		// standard mode.
		int  result;
		if (sMode.equalsIgnoreCase("silent"))
		{
			result = 1;
		}
		else if (sMode.equalsIgnoreCase("defects"))
		{
			result = 2;
		}
        else if (sMode.equalsIgnoreCase("external"))
        {
            result = 3;
        }
		else
		{
			result = 0;
		}

		return result;
	}

    /**
     * Mode 0, standard, is what UI-driven inspections see and what unrecognised mode strings map
     * to.
     */
    private void resetApiInspectionMode()
    {
        setApiInspectionMode(0);
    }

	/**
	 * Holds the monitor from start to finish. The dashboard view must already exist or be created
	 * within about 3 seconds; otherwise the method returns without starting anything, and the
	 * caller sees the inspection as not done. It then registers the receiver, clears a stale
	 * completion flag, broadcasts the start intent with the item, brings the app to the front, and
	 * waits for the receiver's notify. The finally block clears the flag and unregisters the
	 * receiver on every exit.
	 */
	private void  startApiInspectionScreenAndWaitToComplete(final Context context, InspectionItem inspectionItem)
	{
		synchronized (mApiActivitySyncObject)
		{
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

			try
			{
			    if (!mAppViewHandler.hasView(DashboardViewModel.class) && !initializeDashboard())
                {
                    return;
                }

				localBroadcastManager.registerReceiver(mApiActivityReceiver,
						new IntentFilter(DvirApplication.ACTION_API_COMPLETED));

				// A flag left true by an earlier run would make the check below skip the wait, so
				// it is cleared before the start broadcast.
				if (mApiActivityCompleted)
				{
					Logger.get()
							.d(LOG_TAG,
									"startApiInspectionScreenAndWaitToComplete(): Invalid state. Inspection already marked as completed. Resetting flag");
					mApiActivityCompleted = false;
				}

				Logger.get()
						.d(LOG_TAG,
								"startApiInspectionScreenAndWaitToComplete(): Starting new inspection activity for inspection item:"
										+ inspectionItem);
				Intent intent = new Intent("IDashboardContract.ACTION_START_INSPECTION");
				intent.putExtra("IInspectionContract.KEY_APP_ID", ApplicationID.APP_ID_API);
                intent.putExtra("com.pelrarel.ignition.application.dvir.view.InspectionActivity.KEY_INSPECTION_ITEM", inspectionItem);
                localBroadcastManager.sendBroadcast(intent);

                mAppViewHandler.bringApplicationToFront();
                
				if (!mApiActivityCompleted)
				{
					Logger.get().d(LOG_TAG,
							"startApiInspectionScreenAndWaitToComplete(): Waiting for inspection activity to complete for inspection item: "
									+ inspectionItem);
					try
					{
						// wait releases the monitor, so the receiver can enter its synchronized
						// block. There is no timeout, so the thread blocks until a completion
						// broadcast arrives; an interrupt is logged and treated as completion.
						mApiActivitySyncObject.wait();
					}
					catch (InterruptedException e)
					{
						Logger.get()
								.w(LOG_TAG,
										"startApiInspectionScreenAndWaitToComplete(): Waiting for inspection activity interrupted for inspection item: "
												+ inspectionItem);
					}
				}
				Logger.get()
						.d(LOG_TAG,
								"startApiInspectionScreenAndWaitToComplete(): Inspection activity completed for inspection item: "
										+ inspectionItem);
			}
			finally
			{
				mApiActivityCompleted = false;
				localBroadcastManager.unregisterReceiver(mApiActivityReceiver);
			}
		}
	}

    /**
     * @return True if dashboard was initialized
     */
    private boolean initializeDashboard()
    {
        // Brings the app forward, then checks for the dashboard view after each 200 ms sleep, up
        // to 15 times. Interruptions of the sleep are ignored.
        mAppViewHandler.bringApplicationToFront();

        for (int i = 0; i < MAX_TIMES_TO_WAIT_FOR_DASHBOARD_INITIALIZATION; i++)
        {
            try
            {
                Thread.sleep(MILLIS_TO_WAIT_TO_INITIALIZE_DASHBOARD);
            }
            catch (Exception e)
            {}


            if (mAppViewHandler.hasView(DashboardViewModel.class))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The same start-and-wait handshake as the inspection variant, for any intent, but without the
     * dashboard check.
     */
    private void  startApiScreenAndWaitToComplete(Intent intent)
	{
		synchronized (mApiActivitySyncObject)
		{
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mApplicationContext);
			try
			{
				localBroadcastManager.registerReceiver(mApiActivityReceiver,
						new IntentFilter(ACTION_API_COMPLETED));

				if (mApiActivityCompleted)
				{
					Logger.get()
							.d(LOG_TAG,
									"startApiInspectionScreenAndWaitToComplete(): Invalid state. Inspection already marked as completed. Resetting flag");
					mApiActivityCompleted = false;
				}

				Logger.get().d(LOG_TAG, "startApiScreenAndWaitToComplete(): Starting new activity");
				localBroadcastManager.sendBroadcast(intent);
                mAppViewHandler.bringApplicationToFront();
                
                if (!mApiActivityCompleted)
				{
					Logger.get().d(LOG_TAG, "startApiScreenAndWaitToComplete(): Waiting for activity to complete");
					try
					{
						mApiActivitySyncObject.wait();
					}
					catch (InterruptedException e)
					{
						Logger.get().e(LOG_TAG, "startApiScreenAndWaitToComplete(): Waiting for activity interrupted", e);
					}
				}
				Logger.get().d(LOG_TAG, "startApiInspectionScreenAndWaitToComplete(): activity completed");
			}
			finally
			{
				mApiActivityCompleted = false;
				localBroadcastManager.unregisterReceiver(mApiActivityReceiver);
			}
		}
	}
	
	/**
	 * True only for non-null drop/hook trailer messages, the only kind processMessage handles.
	 */
	public  boolean  canProcessMessage(IFormMessage  message)
	{
		boolean  canProcess = ((message != null) && message.isDropHookTrailerMessage());
		return canProcess;
	}
	
    /**
     * Returns false for null and for any other kind of message. A drop/hook message returns the
     * result of processDropHookTrailerMessage, and a failure is logged.
     */
    public boolean processMessage(IFormMessage message)
    {
        boolean processed;

        if (message == null)
        {
            return false;
        }

        if (message.isDropHookTrailerMessage())
        {
            processed = processDropHookTrailerMessage(message);

            if (!processed)
            {
                Logger.get().e(LOG_TAG, "processMessage(): processing failed");
            }
        }
        else
        {
            processed = false;
        }

        return processed;
    }
	

	/**
	 * <DropHookTrailer>
	 *  <Action>{Hook, Drop}</Action>
	 *  <TrailerId>trailer</TrailerId>
	 *  <RemarkTime>time</RemarkTime>
	 * </DropHookTrailer>
	 */
	private  boolean  processDropHookTrailerMessage(IFormMessage  message)
	{
		// Reads the Action, TrailerId and RemarkTime fields; an empty time becomes now. A request
		// that matches the current state returns true without changes, and other action texts
		// return false. Any exception, such as a missing field, returns false.
		boolean  processed = false;
		if ((message == null) || (message.isDropHookTrailerMessage() == false))
		{
			return processed;
		}

		Logger.get().d(LOG_TAG, "processDropHookTrailerMessage(): processing message");

		try
		{
			IFormMessageData formMessageData = message.getFormMessageData();
			IFormFieldData field = formMessageData.getFieldDataByFieldName("Action");
			String  action = field.getFieldData();
			if (action.equalsIgnoreCase(ACTION_DROP) || action.equalsIgnoreCase(ACTION_HOOK))
			{
				boolean  dropTrailer = action.equalsIgnoreCase(ACTION_DROP);
				
				field = formMessageData.getFieldDataByFieldName("TrailerId");
				
				final String trailerId = field.getFieldData();
				Trailer trailer = new Trailer(trailerId, "");
	
				field = formMessageData.getFieldDataByFieldName("RemarkTime");
				DTDateTime  driverTime = new DTDateTime(field.getFieldData());
				if (driverTime.isEmpty())
				{
					driverTime = DTDateTime.now();
				}
		    
                InspectionState inspectionState = InspectionState.getInstance();
                List   <InspectTrailer> attachedTrailers = inspectionState.getInspectTrailers();
                List<InspectTrailer> filteredTrailers = ListUtils.filter(attachedTrailers, new IFunction1<InspectTrailer, Boolean>(){

                    @Override
                    public Boolean call(InspectTrailer inspectTrailer) {
                        return trailerId.equals(inspectTrailer.getTrailer().getName());
                    }});
                
		        // A trailer that is not in InspectionState's trailer list counts as dropped.
		        boolean  isTrailerDropped = (filteredTrailers.size() == 0);
	
				// Dropping an absent trailer, or hooking a trailer already listed, makes both
				// flags equal and ends here.
				if (dropTrailer == isTrailerDropped)
				{
					// Already dropped/hooked
					Logger.get().v(LOG_TAG, 
			    					String.format("processDropHookTrailerMessage(): Tried to %1$s trailer, but it was already %2$s",
			    						(dropTrailer ? ACTION_DROP : ACTION_HOOK), 
			        					(isTrailerDropped ? "dropped" : "hooked")));
					    
					processed = true;
					return processed;
				}
	
				if (dropTrailer)
				{
					dropTrailer(trailer, driverTime);
				}
				else
				{
					hookTrailer(trailer, driverTime);
				}
				
				processed = true;
			}
		}
		catch (Exception e)
		{}
		
		return processed;
	}

	/**
	 * Writes a drop remark at the given time to the driver log and, when present, the co-driver
	 * log. Then publishes Dropped, records the trailer as the last trailer, and removes it from
	 * InspectionState. The state is not saved here.
	 */
	public void dropTrailer(ITrailer trailer, DTDateTime utcTime)
	{
		if (trailer == null)
		{
			return;
		}

		Logger.get().d(LOG_TAG, "dropTrailer(): dropping trailer id '" + trailer.getId() + "'");

		IDriverLog driverLog;

		// 131 = trailer dropped remark
		driverLog = mDriverLogManager.getDriverLog();
		createHookDropTrailerRemark(driverLog, trailer, utcTime, 131);

		driverLog = mDriverLogManager.getCoDriverLog();
		if (driverLog != null)
		{
			createHookDropTrailerRemark(driverLog, trailer, utcTime, 131);
		}
		EventBus.publish(BusEvent.TrailerStateChange, new TrailerStateChangeEventData(trailer.getName(), trailer.getTrailerTypeId(), TrailerStateChangeEventData.State.Dropped));
        IgnitionGlobals.setLastTrailer(trailer);

        InspectionState inspectionState = InspectionState.getInstance();
        inspectionState.removeTrailer(trailer.getName());
	}

	/**
	 * The public hook always publishes the Hooked event; cmdHookTrailer uses the private form to
	 * skip it.
	 */
	public void hookTrailer(ITrailer trailer, DTDateTime utcTime)
	{
		hookTrailer(trailer, utcTime, true);
	}

	/**
	 * Adds the trailer to InspectionState with inspect type 1, records it as the last trailer, and
	 * writes hook remarks to the driver log and, when present, the co-driver log. A null trailer
	 * is ignored. The state is not saved here.
	 */
	private void hookTrailer(ITrailer trailer, DTDateTime utcTime, boolean  publishTrailerStateChange)
	{
		if (trailer == null)
		{
			return;
		}

		Logger.get().d(LOG_TAG, "hookTrailer(): hooking trailer id '" + trailer.getId() + "'");

		InspectTrailer inspectTrailer = new InspectTrailer();
		inspectTrailer.setInspectTrailerType(1);
		inspectTrailer.setTrailer(trailer);

		IgnitionGlobals.setLastTrailer(trailer);

		InspectionState inspectionState = InspectionState.getInstance();
		inspectionState.addTrailer(inspectTrailer);

		// 130 = trailer hooked remark
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		createHookDropTrailerRemark(driverLog, trailer, utcTime, 130);

		driverLog = mDriverLogManager.getCoDriverLog();
		if (driverLog != null)
		{
			createHookDropTrailerRemark(driverLog, trailer, utcTime, 130);
		}

		if (publishTrailerStateChange)
		{
            EventBus.publish(BusEvent.TrailerStateChange, new TrailerStateChangeEventData(trailer.getName(), trailer.getId(), TrailerStateChangeEventData.State.Hooked));
		}
	}

    /**
     * Remark without an explicit time; used for co-driver inspection remarks and in setupPostTrip.
     */
    private void createHookDropTrailerRemark(IDriverLog driverLog, ITrailer trailer, int  trailerRemarkType)
    {
        String message = getHookDropTrailerMessage(trailer, trailerRemarkType);
        mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, 13, trailerRemarkType, message);
    }

    /**
     * The same remark stamped with the given time; used by hookTrailer and dropTrailer.
     */
    private void createHookDropTrailerRemark(IDriverLog driverLog, ITrailer trailer, DTDateTime driverTime, int  trailerRemarkType)
    {
        String message = getHookDropTrailerMessage(trailer, trailerRemarkType);
        mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, driverTime, 13, trailerRemarkType, message);
    }

    /**
     * Type 130 picks the hook text and any other type picks the drop text, both formatted with the
     * trailer name. A non-empty plate is appended after '|': plate ABC123 gives "<text>|ABC123".
     */
    private String getHookDropTrailerMessage(ITrailer trailer, int trailerRemarkType)
    {
        String message;
        int stringId  = (trailerRemarkType == 130) ? R.string.inspection_hos_trailer_remark_hook_trailer : R.string.inspection_hos_trailer_remark_drop_trailer;
        message = mApplicationContext.getString(stringId, trailer.getName());

        String plate = trailer.getPlate();
        if (StringUtils.hasContent(plate))
        {
            message = message + '|' + plate;
        }
        return message;
    }

    /**
	 * HOOKTRAILER NAME=TRAILER_NAME [VERSION=1.0] [CMD=HOOKTRAILER] [PLATE=TRAILER_PLATE]
	 *
	 * RESPONSE CODE=0 TEXT=Hooked trailer
	 * RESPONSE CODE=2 TEXT=Missing trailer name
	 * RESPONSE CODE=4 TEXT=Trailer is not listed
	 * RESPONSE CODE=5 TEXT=Linked vehicle required before hooking trailer
	 * RESPONSE CODE=20 TEXT=Configuration settings require inspections
     * RESPONSE CODE=21 TEXT=Connection with SaaS failed, unable to verify if trailer is listed
	 * RESPONSE CODE=41 TEXT=Trailer is already hooked
	 */
	private String  cmdHookTrailer(String  requestCommandLine)
	{
	    // Rejections come in order: no associated vehicle (5), trailer pre-trip or post-trip
	    // inspections on (20), missing name (2), already hooked (41). Without trailer inventory,
	    // the name is checked remotely: a failed request gives 21, no exact case-sensitive name
	    // match gives 4, and a match replaces the plate parameter with the listed plate. The
	    // trailer is then hooked at the current time without publishing a state event.
	    DvirModule dvirModule = Config.getInstance().getDvirModule();

		if (VehicleApplication.getInstance().isVehicleAssociated() == false)
		{
			return MobileAPIApplication.buildResponse(5, "text=Linked vehicle required before hooking trailer");
		}

		// error if trailer pretrip or post trip
		if (dvirModule.isTrailerPreTripInspectionOn() || dvirModule.isTrailerPostTripInspectionOn())
		{
			return MobileAPIApplication.buildResponse(20, "text=Configuration settings require inspections");
		}

		String  name = StringUtils.getParseValue(requestCommandLine, "name", "");
		if (StringUtils.isEmpty(name))
		{
			return MobileAPIApplication.buildResponse(2, "text=Missing trailer name");
		}
		InspectionState inspectionState = InspectionState.getInstance();

		if (inspectionState.hasTrailer(name))
		{
			return MobileAPIApplication.buildResponse(41, String.format("text=Trailer %1$s is already hooked", name));
		}

		String  plate = StringUtils.getParseValue(requestCommandLine, "plate", "");

        // If trailer inventory is not on, we validate trailer by calling Saas
        if(!dvirModule.isTrailerInventory())
        {
            DeviceSession deviceSession = DeviceSession.getInstance();
            TrailersRequest trailerRequest = new TrailersRequest(
                    name,
                    UUID.randomUUID().toString(),
                    deviceSession.getCompanyId(),
                    deviceSession.getDeviceId(),
                    LoginApplication.getInstance().getDriverId(),
                    VehicleApplication.getLinkedVehicleSid());
            TrailersResponse trailerResponse = new TrailersResponse();

            boolean success = trailerRequest.send(trailerResponse);
            Logger.get().d(LOG_TAG, "cmdHookTrailer(): TrailersResponse=" + success);

            if(!success)
            {
                return MobileAPIApplication.buildResponse(21, "text=Connection with SaaS failed, unable to verify if trailer is listed.");
            }

            RetrievedTrailers verifyTrailerName = new RetrievedTrailers(trailerResponse.getSearchStatus(), trailerResponse.getTrailerInfoList(), trailerResponse.getResponseStatus());
            List<ITrailer> trailerList = verifyTrailerName.getTrailers();

            boolean  found = false;

            for(ITrailer trailer : trailerList)
            {
                if(trailer.getName().equals(name))
                {
                    plate = trailer.getPlate();
                    found = true;
                    break;
                }
            }

            if(!found)
            {
                String response = String.format("text=Trailer %1$s is not listed", name);
                Logger.get().d(LOG_TAG, "cmdHookTrailer(): response=" + response);
                return MobileAPIApplication.buildResponse(4, response);
            }
        }

		ITrailer trailer = new Trailer(name, plate);

		hookTrailer(trailer, DTDateTime.now(), /*publishTrailerStateChange*/ false);

		String response = "text=Hooked trailer " + name;
        Logger.get().d(LOG_TAG, "cmdHookTrailer(): response=" + response);

        return MobileAPIApplication.buildResponse(0, response);
	}
	
	/**
	 * GETHOOKED TRAILERS.
	 *
	 * response CODE=0 TEXT=TRAILER_NAME_LIST
	 * response CODE=42 TEXT=No hooked trailers
	 */
	private String  cmdGetHookedTrailers()
	{
		// Returns 0 with InspectionState's trailer name list, or 42 when no trailer is held.
		String  response;
		int resultCode;

		InspectionState inspectionState = InspectionState.getInstance();

		if (inspectionState.getTrailersCount() > 0)
		{
			response = "text=" + inspectionState.getTrailerNameList();
			resultCode = 0;
		}
		else
		{
			resultCode = 42;
			response = "text=No hooked trailers";
		}

        Logger.get().z(LOG_TAG, "cmdGetHookedTrailers(): response=" + response);

		return MobileAPIApplication.buildResponse(resultCode, response);
	}

	/**
	 * DROPTRAILER NAME=TRAILER NAME [VERSION=1.0] [CMD=DROPTRAILER]
	 *
	 * RESPONSE CODE=0 TEXT=Dropped trailer
	 * RESPONSE CODE=1 TEXT=Trailer is not hooked
	 * RESPONSE CODE=2 TEXT=Missing trailer name
	 * RESPONSE CODE=20 TEXT=Configuration settings require inspections
	 */
	private String  cmdDropTrailer(String  requestCommandLine)
	{
        // Only the trailer post-trip setting blocks a drop (20); a name that is not hooked gives
        // 1. The hooked trailer object held by InspectionState is the one dropped.
        DvirModule dvirModule = Config.getInstance().getDvirModule();

		if (dvirModule.isTrailerPostTripInspectionOn())
		{
			return MobileAPIApplication.buildResponse(20, "text=Configuration settings require inspections");
		}

		String  name = StringUtils.getParseValue(requestCommandLine, "name", "");
		if (StringUtils.isEmpty(name))
		{
			return MobileAPIApplication.buildResponse(2, "text=Missing trailer name");
		}

		InspectionState inspectionState = InspectionState.getInstance();
		ITrailer trailer = inspectionState.getTrailer(name);

		if (trailer == null)
		{
			return MobileAPIApplication.buildResponse(1, String.format("text=Trailer %1$s is not hooked", name));
		}

		dropTrailer(trailer, DTDateTime.now());
		
		String response = "text=Dropped trailer " + name;
        Logger.get().d(LOG_TAG, "cmdDropTrailer(): response=" + response);

		return MobileAPIApplication.buildResponse(0, response);
	}
	
    /**
    <INSPECTION
    InspectionStart=[Start]
    Type=[midTrip | preTrip | postTrip]
    TruckID=[Tractorid]
    TrailerID=[Trailerid]
    IsSafeToOperate=[false|true]
    ModifyTrailers=[false|true]
    Note=[Inspection Note Goes Here]>
    </INSPECTION>
     */
    private String cmdCreateInspectionLogEvent(String commandLine)
    {
        // Writes an inspection log entry from command parameters instead of a screen. Duration is
        // 0, and the vehicle id comes from the linked OBC's black-box address. It then adds the
        // co-driver remark, saves the state and globals, and completes any pending report. Any
        // exception gives code 1; otherwise the answer is code 0 with no text.
        Logger.get().d(LOG_TAG, "cmdCreateInspectionLogEvent(): requestCommandLine= " + commandLine);
        String response = MobileAPIApplication.buildResponse(0, "");
        try
        {
            DTDateTime inspectionStart = StringUtils.getParseValue(commandLine, "inspectionstart", DTDateTime.now());
            String  type = StringUtils.getParseValue(commandLine, "type", "");
            // 0 = mid-trip, 1 = pre-trip, 2 = post-trip
            int inspectionType;
            // Matching is case-sensitive: only "midTrip" and "preTrip" match, so "pretrip" or a
            // missing type is logged as a post-trip.
            if (type.equals("midTrip"))
            {
                inspectionType = 0;
            }
            else if (type.equals("preTrip"))
            {
                inspectionType = 1;
            }
            else
            {
                inspectionType = 2;
            }
            
            mLocation = "";

            LinkedObc linkedobc = VehicleApplication.getLinkedObc();
            boolean isTractor;
            // Only the literal text "null" marks a trailer inspection; a missing truckid gives ""
            // and counts as a tractor.
            if (StringUtils.getParseValue(commandLine, "truckid", "").equals("null"))
            {
                linkedobc.getVehicleName();
                isTractor = false;
            }
            else
            {
                isTractor = true;
            }

            String vehicleId = linkedobc.getBlackBoxAddress();

            String trailerId = StringUtils.getParseValue(commandLine, "trailerid", "");
			Trailer trailer = trailerId.equals("")? null : new Trailer(trailerId, "");
			// Only exactly "true" means safe; a missing value or any other text, "TRUE" included,
			// means not safe.
			boolean isSafeToOperate = StringUtils.getParseValue(commandLine, "issafetooperate", "").equals("true");
            String note = StringUtils.getParseValue(commandLine, "note", "");

            InspectionItem inspectionItem = getSelectedInspectItem();
            
            float odometer = 0;
            String manualLocation = "";
            GpsLocation gpsLocationForInspection = null;
            boolean hasCachedMobileGpsLocation = false;
            if (!(GpsLocation.isStateCodeValid(mStateCodeWhenInspection)))
            {
                mStateCodeWhenInspection = getInspectionStateCode(inspectionItem);
            }
            if (inspectionItem != null)
            {
                odometer = inspectionItem.getOdometer();
                manualLocation = inspectionItem.getManualLocation();
                gpsLocationForInspection = inspectionItem.getGpsLocationForInspection();
                hasCachedMobileGpsLocation = inspectionItem.hasCachedMobileGpsLocation();
            }
            
            int isFormFailInspection = (getApiInspectionMode() == 3) ? 1 : 0;
            
            // modifytrailers defaults to false, and this path is the only one that passes it to
            // the log entry.
            boolean modifyTrailers = StringUtils.getParseValue(commandLine, "modifytrailers", false);
            
            mDriverLogUtils.createInspectionDriverLogEntry(
                    mDriverLogManager.getDriverLog(),
                    inspectionStart,
                    0,
                    inspectionType,
                    isTractor,
                    vehicleId,
                    trailer,
                    Config.getInstance().getDvirModule().isTrailerInventory(),
                    getCurrentHosRuleId(),
                    note,
                    getLastInspAck(),
                    mLocation,
                    odometer,
                    manualLocation,
                    mStateCodeWhenInspection,
                    gpsLocationForInspection,
                    hasCachedMobileGpsLocation,
                    isFormFailInspection,
            		isSafeToOperate,
                    modifyTrailers);

            createCoDriverTrailerRemarkForInspection(isTractor, trailer, inspectionType);

            saveInspectionState();
            IgnitionGlobals.save();

    		completeInspectionFormReport();
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "cmdCreateInspectionLogEvent(): Exception", e);
            response = MobileAPIApplication.buildResponse(1, "text=Inspection log entry error");
        }
        
        return response;
    }

	/**
	 * Writes to the co-driver log only for a trailer inspection during a co-login with a trailer
	 * given; the remark type is derived from the inspection type. Returns whether a remark was
	 * written.
	 */
	boolean  createCoDriverTrailerRemarkForInspection(boolean  isTractor, ITrailer  inspectedTrailer, int  inspectionType)
	{
		boolean  created = false;
		if (!isTractor && LoginApplication.getInstance().isCoLogin())
		{
			if (inspectedTrailer == null)
			{
				Logger.get().w(LOG_TAG, "Skipping co-driver trailer remark: inspection has no trailer ID");
			}
			else
			{
				IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
				int noteType = CoDriverTrailerRemarkType.fromInspectionType(inspectionType);
				createHookDropTrailerRemark(driverLog, inspectedTrailer, noteType);

				created = true;
			}
		}
		return created;
	}

	/**
	 * Converts to miles when the driver uses kilometres (160.9344 km becomes 100 miles), then
	 * writes the value into the report's Odometer field. Requires a selected item whose report
	 * holds an Odometer field.
	 */
	public void setManualOdometerValue(float odometer)
	{
		float odometerValue = LoginApplication.getInstance().getActiveDriverSession().isDriversUnitOfDistanceKm() ? (float) GeoUtils.kmToMile(odometer) : odometer;

		IFormMessage inspectionReportMessage = mSelectedInspectItem.getReportFormMessage();
		IFormMessageData formMessageData = inspectionReportMessage.getFormMessageData();
		IFormFieldData odometerField = formMessageData.getFieldDataByFieldName("Odometer");
		odometerField.setFieldData(String.valueOf(odometerValue));
		formMessageData.replaceFieldDataInList(odometerField);
	}

    /**
     * A full post-trip is required when the configuration asks for it, and always while the
     * Canadian DVIR is active.
     */
    public boolean isPostTripInspectionSetFullInspection()
	{
		return Config.getInstance().getDvirModule().isPostTripInspectionSetFullInspection()
				|| mIsCanadaDVIRActive;
	}

}
