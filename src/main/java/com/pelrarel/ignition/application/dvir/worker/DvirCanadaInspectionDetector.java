package com.pelrarel.ignition.application.dvir.worker;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class DvirCanadaInspectionDetector extends ITask
{
    /**
     * Run period in milliseconds: 1000 * 60 * 2 = 120000 ms.
     */
    private static final int INTERVAL = 1000 * 60 * 2; // 2 min
    /**
     * Window in seconds, passed to getDateOffsetBySeconds: 60 * 60 * 24 = 86400 s.
     */
    private static final int PROMPT_PRE_INSPECTION_TIME_IN_CANADA = 60 * 60 * 24; // 24 hours
    private static final String LOG_TAG = "DvirCanadaInspectionDetector";
    private final DvirModule mDvirModule;
    private final IDriverLogManager mDriverLogManager;
    public static final String VEHICLE_TYPE = "Vehicle";
    public static final String TRAILER_TYPE = "Trailer";
    /**
     * Static so the prompt handler can read the asset chosen by the last run; it is overwritten
     * only when an asset is selected, and stays set after later runs select none.
     */
    private static RequiredInspectionTransportation mRequiredInspectionTransportation; // The selected transportation from the original Transportation list.
    
    public DvirCanadaInspectionDetector()
    {
        super();

        setInterval(INTERVAL);
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        mDvirModule = Config.getInstance().getDvirModule();
    }
    
    @Override
    public void execute()
    {
        DvirApplication dvirApplication = (DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR); 
        AvlData avl = IgnitionGlobals.getValidatedAvl();
        // Without a valid GPS fix the Canada flag in the DVIR application is left unchanged from
        // the previous run.
        if (dvirApplication == null || avl == null || !avl.hasValidGps())
        {
            return;
        }

        boolean activeCanadaDVIR =  AutoFieldData.isStateCodeForCountry(avl.getStateCode(), "Canada");
        // The flag is pushed to the DVIR application before any early return, so it tracks the
        // current country on every run with a GPS fix.
        dvirApplication.activeCanadaDVIR(activeCanadaDVIR);
        
        if (!activeCanadaDVIR)
        {
            /*
             * This functionality only runs if the truck is in Canada,
             * otherwise skip
             */
            return;
        }
        
        if (!VehicleApplication.getLinkedObc().isAssociatedToDriver())
        {
            /*
             * This functionality only should trigger if the truck is associated
             * to the driver.
             */
            return;
        }

        boolean isVehicleRequiredInspection;
        List<InspectTrailer> changedTrailers = InspectionState.getInstance().getInspectTrailers();
        List<RequiredInspectionTransportation> requiredInspectionTransportationList = transferInspectedTrailerToTransportation(changedTrailers);

        // A non-zero pre-trip setting means the vehicle needs an inspection; trailers need one
        // only if the trailer setting is on and at least one trailer is attached.
        isVehicleRequiredInspection = 0 != mDvirModule.getVehiclePreTripInspection();
        boolean isTrailerRequiredInspection = checkTrailerInspectionRequired(requiredInspectionTransportationList);
        
        /*
         * If neither the vehicle nor the trailers require inspection, skip
         */
        if (!isVehicleRequiredInspection && !isTrailerRequiredInspection)
        {
            return;
        }
        
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        
        List<IDriverLogEntry> driverLogEntries = driverLog.getInspectionAndAssociationDriverLogEntries(); 
        
        /*
         * Target for finding required inspection (24 hours before)
         */
        DTDateTime canadaInspectionTarget = DTDateTime.now().getDateOffsetBySeconds(-PROMPT_PRE_INSPECTION_TIME_IN_CANADA);
        
        boolean isVehicleInspectionFoundInCanada = false;
        boolean isVehicleAssociatedFromUsa = false;
        
        long obcSerialNo = VehicleApplication.getLinkedObc().getSerialNoLong();
        
        // The vehicle entry has no trailer; its tractor may be null if the fleet has no tractor
        // for this serial number.
        RequiredInspectionTransportation requiredVehicleTransportation = (isVehicleRequiredInspection ? new RequiredInspectionTransportation(
                Fleet.getInstance().getTractor(obcSerialNo), null) : null);
        
        /*
         * Walk the log entries from the last one backwards while the vehicle or any trailer still
         * requires inspection
         */
        for (int i = (driverLogEntries.size() - 1); i >= 0
                && (isVehicleRequiredInspection || checkTrailerInspectionRequired(requiredInspectionTransportationList)); i--)
        {
            IDriverLogEntry logEntry = driverLogEntries.get(i);
            
            if (logEntry instanceof IInspectionDriverLogEntry)
            {
                IInspectionDriverLogEntry inspectionLogEntry = (IInspectionDriverLogEntry)logEntry;
                int inspType = inspectionLogEntry.getInspType();
                boolean isVehicleInsp = inspectionLogEntry.isVehicle();
                
                boolean isInspectionWithinAcceptableTarget = 
                        AutoFieldData.isStateCodeForCountry(((IDriverLogEntryLocation)inspectionLogEntry).getStateCode(),
                                "Canada");
                
                /*
                 * Need to update the times, only if we haven't seen a vehicle association in USA before finding any
                 * Canadian inspections
                 */
                if (!isVehicleAssociatedFromUsa && isInspectionWithinAcceptableTarget)
                {
                    if (isVehicleInsp)
                    {
                        /*
                         * When did the last inspection take place on the vehicle?
                         */
                        if (null != requiredVehicleTransportation && obcSerialNo == inspectionLogEntry.getSerialNumber())
                        {
                            // Only the first match, the newest one, is kept; older entries cannot
                            // overwrite it.
                            requiredVehicleTransportation
                                    .setLastInspectionTimeNotOverrideExistValue(inspectionLogEntry.getTimestamp());
                        }
                    }
                    else
                    {
                        /*
                         * When did the last inspection take place on the trailer?
                         */
                        updateLastPostTripTrailerTimeNotOverrideExistValueByTrailerId(requiredInspectionTransportationList,inspectionLogEntry.getTrailerName(),
                                inspectionLogEntry.getTimestamp())
                        ;
                    }
                }
                
                
            }
            else if (logEntry instanceof IVehicleAssociationDriverLogEntry)
            {
                /*
                 * Check for USA -> Canada transition
                 * 
                 * If an association was not found, or the association is not of the type Association,
                 * keep looking.
                 * 
                 */
                if (isVehicleAssociatedFromUsa)
                {
                    /*
                     * Already found the association, skip
                     */
                    continue;
                }
                
                IVehicleAssociationDriverLogEntry vaEvent = ((IVehicleAssociationDriverLogEntry)logEntry);
                
                // Association type 1 is the only type evaluated here; other association entries
                // are skipped.
                if (vaEvent.getVehicleAssociationType() == 1)
                {
                    isVehicleAssociatedFromUsa = AutoFieldData.isStateCodeForCountry(((IDriverLogEntryLocation)vaEvent).getStateCode(),
                            "USA");
                    
                    // The newest association belonging to another vehicle ends the run without
                    // prompting, since the log history no longer applies to this truck.
                    if (obcSerialNo != vaEvent.getSerialNumber())
                    {
                        Logger.get().v(LOG_TAG, "execute(): association found for a different vehicle");
                        
                        // not our vehicle, return.
                        return;
                    }
                    
                    Logger.get().v(LOG_TAG, String.format("execute(): This association is %1$s USA to Canada. isAssociatedInUsa: %2$b",
                            (isVehicleAssociatedFromUsa ? "from" : "not from"), isVehicleAssociatedFromUsa));
                    
                    // If the newest association happened outside the USA, there was no crossing
                    // into Canada and no prompt is needed.
                    if (!isVehicleAssociatedFromUsa)
                    {
                        Logger.get().v(LOG_TAG, "execute(): Vehicle association found, but not from USA to Canada, returning");
                        return;
                    }

                    // This flag marks that a USA-to-Canada association was found; no prompt is
                    // shown without it.
                    isVehicleInspectionFoundInCanada = true;
                }
            }
        }
        
        isTrailerRequiredInspection = checkTrailerInspectionRequired(requiredInspectionTransportationList);
        
        /*
         * If neither are required to perform a Pre-trip, return
         */
        if (!isVehicleRequiredInspection && !isTrailerRequiredInspection)
        {
            Logger.get().v(LOG_TAG, "execute(): no vehicle/trailers are required to perform Canadian Pre-trip, returning");
            return;
        }
        
        /*
         * Only continue if a USA -> Canada association was found in the driver's log
         */
        if (!isVehicleInspectionFoundInCanada)
        {
            Logger.get().v(LOG_TAG, "execute(): no transition from US to Canada found in Driver's log, returning");
            return;
        }
        
        /*
         * If the trailers do not need inspection, drop them
         */
        if (!isTrailerRequiredInspection)
        {
            // The vehicle entry is added after the trailers, so for equal times a trailer stays
            // selected, because only a strictly older time replaces the selection.
            requiredInspectionTransportationList.clear();
        }
        
        /*
         * If the vehicle needs inspection, add it
         */
        if (isVehicleRequiredInspection)
        {
            requiredInspectionTransportationList.add(requiredVehicleTransportation);
        }
        
        /*
         * Select the vehicle/trailer without an inspection, or with the oldest inspection before the
         * Canadian target time (24 hours). An asset is skipped, keeping the earlier selection, if a previous
         * inspection took place within the last 24 hours, or if a rule change to Canadian rules took place
         * within that window.
         */
        RequiredInspectionTransportation selectedTransportation = null;
        for (RequiredInspectionTransportation requiredInspectionTrans : requiredInspectionTransportationList)
        {
            Tractor vehicle = requiredInspectionTrans.getVehicle();
            ITrailer trailer = requiredInspectionTrans.getTrailer();
            DTDateTime lastVehicleInspectionTime = requiredInspectionTrans.getLastInspectionTime();
            RequiredInspectionTransportation priorSelection = selectedTransportation;
            
            String vName = "null";
            String tName = "null";
            
            // Log the vehicle/trailer in the loop
            if (vehicle != null)
            	vName = vehicle.getName();
            if (trailer != null)
            	tName = trailer.getName();
            Logger.get().v(LOG_TAG, String.format("execute(): vehicleName: %1$s trailerName: %2$s lastInspectionTime: %3$s", vName, tName, lastVehicleInspectionTime));
            
            // An asset with no Canadian inspection since the crossing is selected immediately and
            // replaces any earlier choice.
            if (lastVehicleInspectionTime != null)
            {
                // If the last inspection time is before the target time (24 hours), keep the oldest one
                if (lastVehicleInspectionTime.isLess(canadaInspectionTarget))
                {
                    DTDateTime selectedInspectionTime = (selectedTransportation == null ? null
                            : selectedTransportation.getLastInspectionTime());
                    // The oldest overdue time wins; once an asset with no time is selected,
                    // selectedInspectionTime is null and no overdue asset can replace it.
                    if (selectedTransportation == null
                            || (selectedInspectionTime != null && lastVehicleInspectionTime.isLess(selectedInspectionTime)))
                    {
                        selectedTransportation = requiredInspectionTrans;
                    }
                }
            }
            else
            {
                // No inspection time found (none in the log), set it as required inspection
                selectedTransportation = requiredInspectionTrans;
            }

            // The checks below apply to the current selection, which may be an earlier asset that
            // this iteration did not replace.
            if (selectedTransportation == null)
            {
                continue;
            }

            // Check if its a vehicle event or trailer event
            String assetName;
            String sourceType;
            if (selectedTransportation.getVehicle() != null)
            {
                assetName = selectedTransportation.getVehicle().getName();
                sourceType = "Vehicle";
            }
            else if (selectedTransportation.getTrailer() != null)
            {
                assetName = selectedTransportation.getTrailer().getName();
                sourceType = "Trailer";
            }
            else
            {
                assetName = "";
                sourceType = "";
            }

            // An inspection recorded in InspectionState inside the window restores the selection
            // held before this iteration;
            // one outside the window keeps it and skips the rule-change check.
            DTDateTime previousInspectionTime = InspectionState.getInstance().getPreviousInspectionTime(assetName, sourceType);
            if (previousInspectionTime != null)
            {
                if (previousInspectionTime.isGreater(canadaInspectionTarget))
                {
                    Logger.get().v(LOG_TAG, "execute(): inspection found, and performed within last 24 hours, ignoring asset " + assetName);
                    selectedTransportation = priorSelection;
                    continue;
                }

                Logger.get().v(LOG_TAG, "execute(): inspection found outside of window. Asset " + assetName + " needs Canadian Pre-trip!");
                continue;
            }
                
            IRuleChangeDriverLogEntry olderHosRuleEvent = driverLog.getLastHosRulesEvent();
            IRuleChangeDriverLogEntry newerHosRuleEvent = null;
            
            HOSModule hosModule = Config.getInstance().getHosModule(driverLog.getDriverId());
            int previousRule = (olderHosRuleEvent == null ? hosModule.getPreHOSRuleId() : olderHosRuleEvent.getNewRuleId());
            boolean isNotCanadaRule = !Config.getInstance().getHosRules().getRule(previousRule).isCanadianRule();
            boolean isCanadaRule = false;
            
            // Walk back through the rule changes until a change from a non-Canadian to a Canadian rule is found
            while (olderHosRuleEvent != null && (!isNotCanadaRule || !isCanadaRule))
            {
                isCanadaRule = !isNotCanadaRule;
                
                IRuleChangeDriverLogEntry previousHosRuleEvent = driverLog.getLastRuleChangeDriverLogEntryBeforeTime(olderHosRuleEvent.getTimestamp());
                previousRule = (previousHosRuleEvent == null ? hosModule.getPreHOSRuleId() : previousHosRuleEvent.getNewRuleId());
                isNotCanadaRule = !Config.getInstance().getHosRules().getRule(previousRule).isCanadianRule();
                
                newerHosRuleEvent = olderHosRuleEvent;
                olderHosRuleEvent = previousHosRuleEvent;
            }
            
            Logger.get().v(LOG_TAG, "execute(): olderHosRule: " + olderHosRuleEvent + ", newerHosRule: "
                    + newerHosRuleEvent);
            
            /*
             * If a rule change from a non-Canadian rule to a Canadian rule is found within the 24 hour
             * window, do not flag the asset for pre-inspection
             */
            if (null != newerHosRuleEvent && isNotCanadaRule && isCanadaRule)
            {
                /* 
                 * Check if rule change is within acceptable window
                 */
                if (newerHosRuleEvent.getTimestamp().isGreater(canadaInspectionTarget))
                {
                    /*
                     * Rule change found within window, do not set the asset as requiring inspection
                     */
                    Logger.get().v(LOG_TAG,
                            "execute(): rule change found within window, ignore asset " + assetName);
                    
                    selectedTransportation = priorSelection;
                    // Find the next asset
                    continue;
                }
                else
                {
                    Logger.get()
                            .v(LOG_TAG,
                                    "execute(): rule change found outside window, asset "
                                            + assetName + " needs Canadian Pre-trip!");
                }
            }
        }
        
        if (selectedTransportation == null)
        {
            Logger.get().v(LOG_TAG, "execute(): no vehicle/trailers are required to perform Canadian Pre-trip.");
            // No prompts are required
            return;
        }

        mRequiredInspectionTransportation = selectedTransportation;
        
        /*
         * Display the prompt for a Canadian pre-trip inspection if the appropriate conditions are met
         */
        
        // Get the current view model, and check if we can show dialog
        BaseViewModel currentViewModel = Objects.uncheckedCast(AppViewHandler.getInstance().getCurrentViewModel());
        
        int dutyStatus = driverLog.getCurrentDutyStatus();
        
        // The prompt is shown only when the view allows it, duty status is 3, and the vehicle is
        // not moving; otherwise the selection is stored but no prompt appears until a later run.
        if (currentViewModel == null || !currentViewModel.canShowCanadaDvirInspectionPrompt() ||
        		dutyStatus != 3 || VehicleApplication.getInstance().isInMotion())
        {
            Logger.get().v(LOG_TAG, "execute(): Need to show prompt, but can't!");
            
            return;
        }
        
        final String confirmMsg = IgnitionApp.getContext().getString(R.string.dvir_canada_full_inspection_required_prompt);
        
        currentViewModel.addViewAction(new IViewAction<IBaseContract.View>()
        {
            @Override
            public void execute(IBaseContract.View view)
            {
                // The prompt is shown with the home menu disabled and cannot be dismissed with
                // back; 32772 is the request code the confirm activity reports back with.
                BaseActivity.mHasHomeMenu = false;
                view.startConfirmActivityCannotGoBack(false, view.getContext().getString(
                        R.string.dvir_title_name), null, true, confirmMsg, null,
                        null, 32772);
            }
        });
    }
    
    /**
     * Removes only the first entry whose trailer name matches; entries without a trailer are never
     * matched.
     */
    private void removeTrailerByTrailerId(List<RequiredInspectionTransportation> list, String tName)
    {
    	RequiredInspectionTransportation requiredInspectionTransportation = null;
    	 if (list != null && !list.isEmpty())
         {
    		 // Trying to find the transportation by trailer id
             for (RequiredInspectionTransportation requiredInspTrans : list)
             {
            	 ITrailer requiredTancheTrailerEntry = requiredInspTrans.getTrailer();
                 
 				// If trailer is present, try to find the same and remove the trailer object from the list
            	 if(requiredTancheTrailerEntry != null)
            	 {
     				// Names are compared with equals, so a trailer with a null name throws here.
     				if (requiredTancheTrailerEntry.getName().equals(tName))
     		        {
     		            // Found the transportation with the matching trailer id
     					requiredInspectionTransportation = requiredInspTrans;
     					break;
     		        }
            	 }
             }
         }
    	 if(requiredInspectionTransportation != null)
    	 {
    		 list.remove(requiredInspectionTransportation);
    	 }
    }
    
    /**
     * Sets the time only on the first trailer whose name matches, and only if that trailer has no
     * time yet, so the newest log entry wins.
     */
    private void updateLastPostTripTrailerTimeNotOverrideExistValueByTrailerId(List<RequiredInspectionTransportation> list, String tName, DTDateTime lastItermTime)
    {
    	 if (list != null && !list.isEmpty())
         {
    		 // Trying to find the transportation by trailer id
             for (RequiredInspectionTransportation requiredInspTrans : list)
             {
            	 ITrailer requiredTancheTrailerEntry = requiredInspTrans.getTrailer();
                 
 				// If trailer is present, try to find the same and update its inspection time
            	 if(requiredTancheTrailerEntry != null)
            	 {
     				if (requiredTancheTrailerEntry.getName().equals(tName))
     		        {
     		            // Found the transportation with the matching trailer id
     					// Updating the last trailer inspection time
     					requiredInspTrans.setLastInspectionTimeNotOverrideExistValue(lastItermTime);
         	    		break;
     		        }
            	 }
             }
         }
    }
    
    /**
     * Generate transporation for the list of inspected trailers list.
     * 
     * @param rcTrailerList - list of trailer items.
     * 
     * @return list of transportation with trailer items.
     */
    private List<RequiredInspectionTransportation> transferInspectedTrailerToTransportation(List<InspectTrailer> rcTrailerList)
    {
        // Always returns a non-null list, empty when no trailers are given, so callers can add to
        // it or clear it.
        List<RequiredInspectionTransportation> requiredInspectionTransportations = new ArrayList<RequiredInspectionTransportation>();
        
        if (rcTrailerList != null && !rcTrailerList.isEmpty())
        {
		    for (InspectTrailer rcTrailer : rcTrailerList)
            {
                
			    // Inspected trailer instance
                ITrailer trailer = rcTrailer.getTrailer();
                RequiredInspectionTransportation newRequiredInspectionTrans = new RequiredInspectionTransportation(null, trailer);
                
			    // Now add the trailer to list
                requiredInspectionTransportations.add(newRequiredInspectionTrans);
            }
        }
	    
        return requiredInspectionTransportations;
    }
    
    /**
     * Returns flag indicating if trailer inspection is required.
     * @param requiredInspectionTransportations - list of transportation.
     * 
     * @return true if inspection is required, false if not required.
     */
    private boolean checkTrailerInspectionRequired(List<RequiredInspectionTransportation> requiredInspectionTransportations)
    {
        return mDvirModule.isTrailerPreTripInspectionOn() && (requiredInspectionTransportations != null) && (!requiredInspectionTransportations.isEmpty());
    }

    public class RequiredInspectionTransportation
    {
        private final Tractor mVehicle;
        private final ITrailer mTrailer;
        private DTDateTime mLastInspectionTime;
        
        RequiredInspectionTransportation(Tractor tractor, ITrailer trailer)
        {
            mVehicle = tractor;
            mTrailer = trailer;
        }
        
        public ITrailer getTrailer()
        {
            return mTrailer;
        }
        
        public Tractor getVehicle()
        {
            return mVehicle;
        }
        
        DTDateTime getLastInspectionTime()
        {
            return mLastInspectionTime;
        }

        /**
         * Keeps the first value given, so a newest-first scan stores the latest inspection time; a
         * null argument leaves the time unset.
         */
        void setLastInspectionTimeNotOverrideExistValue(DTDateTime lastInspectionTime)
        {
        	if (mLastInspectionTime == null)
        		mLastInspectionTime = lastInspectionTime;
        }
    }
    
    public static RequiredInspectionTransportation getRequiredInspectionTransportation()
    {
    	return mRequiredInspectionTransportation;
    }
    
}
