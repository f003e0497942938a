/*
 * Lists the bus events, each with a numeric id and a wire name, and offers two static lookups that
 * turn either form back into a constant. convertEventNameToType walks an if/else chain of exact
 * string matches, and convertEventTypeIdToType switches on the id. Both start from Invalid and
 * return it when nothing matches. For every constant, passing its own getEventTypeId() or
 * getEventName() to the matching converter returns that same constant. That round trip holds only
 * while the constant list, the name chain and the id switch are edited together. One wire name is
 * read from OperationalProfileEventData.EventName instead of a literal.
 */
package com.pelrarel.ignition.common.ipcevent;

/**
 * Each event has a numeric id and a wire name. The ids do not follow declaration order (23, 24 and
 * 26 sit early, and 41 sits between 16 and 17), so look events up with the converters and never use
 * ordinal().
 */
public enum BusEvent
{
	/**
	 * Invalid is what both converters return on no match; its id -1 has no case in the switch and
	 * reaches Invalid through the default branch.
	 */
	Invalid(-1, "invalid"), 
	LowDriveTime(0, "lowdrivetime"), 
	LowDutyTime(1, "lowdutytime"), 
	DriveTimeViolation(2, "drivetimeviolation"), 
	DutyStatusChange(3, "dutystatuschange"), 
	/**
	 * These three ids (23, 24, 26) come before id 4 in declaration order, so a constant's position
	 * says nothing about its id.
	 */
	MotionStateChange(23, "motionstatechange"), 
	TrailerStateChange(24, "trailerstatechange"), 
	DriverStatusChange(26, "driverstatuschange"), 
	DriveTimeLeft(4, "drivetimeleft"), 
    DutyTimeLeft(5, "dutytimeleft"), 
    ShiftTimeLeft(6, "shifttimeleft"), 
    TimeToViolation(7, "timetoviolation"), 
    ConsecutiveTimeOff(8, "consecutivetimeoff"), 
	ArriveStop(9, "arrivestop"), 
	DepartStop(10, "departstop"), 
	VehicleConnected(11, "vehicleconnected"), 
	VehicleConnectionStatusChanged(12, "vehicleconnectionstatuschanged"), 
	PaperLogModeChanged(13, "paperlogmodechanged"), 
	DriverSwitched(14,"driverswitched"),
	/**
	 * From here on several wire names use mixed case, and the name lookup compares them
	 * case-sensitively, so "loginEventData" would give Invalid.
	 */
	VehicleAssociation(15,"VehicleAssociationEvent"),
	Login(16,"LoginEventData"),
    /**
     * LoginCompleted (41) sits between Login and Logout out of id order; both converters map its
     * name and its id.
     */
    LoginCompleted(41,"LoginCompletedEventData"),
	Logout(17,"LogoutEventData"),
	SwitchVehicle(18,"SwitchVehicleEventData"),
	EngineTriggered(19,"EngineTriggeredEventData"),
	UserTriggered(20,"UserTriggeredEventData"),
	DriverTriggered(21,"DriverTriggeredEventData"),
	/**
	 * The wire name lives in OperationalProfileEventData, and the name lookup compares against the
	 * same constant, so changing it there changes both sides at once.
	 */
	OperationalProfileEvent(22, OperationalProfileEventData.EventName),
	/**
	 * The wire name does not echo the constant name, so lookups must use the string shown here.
	 */
	PridatraAlert(25,"drivewyzealert"),
	DiagnosticMalfunctionChange(27,"diagnosticmalfunctionchange"),
	HistoricUvaRetrieved(28, "historicuvaentriesretrieved"),
	UnhandledUvaRetrieved(29, "unhandleduvaentriesretrieved"),
	EldLoginStateChange(30, "eldloginstatechanged"),
    HostEditsRetrieved(31, "hosteditsretrieved"),
    NotificationAlert(32, "notificationalert"),
    SpecialDrivingConditionActionRequired(33, "specialdrivingconditionactionrequired"),
    DriverActionRequired(34, "driveractionrequired"),
    ShippingInfoNeeded(35, "shippinginfoneeded"),
    IntegratedWorkflowFeedback(36, "integratedworkflowfeedback"),
    SpecialDrivingConditionChanged(37, "specialdrivingconditionchanged"),
    ActiveDriverChanged(38, "activedriverchanged"),
    PendingEntriesBeingSent(39, "pendingentriesbeingsent"),
    /**
     * Id 40 is the highest declared before LoginCompleted; a new event would take the next free
     * id, 42.
     */
    EcmConnectedState(40, "ecmconnectedstatechanged");

	private int mEventType;
	private String mEventName;

	/**
	 * Ids and names are set once per constant; each id and each name appears on exactly one
	 * constant.
	 */
	private BusEvent(int eventTypeID, String eventName)
	{
		this.mEventType = eventTypeID;
		this.mEventName = eventName;
	}
	
	/**
	 * This is the value convertEventTypeIdToType expects, not ordinal(); for example
	 * MotionStateChange gives 23 but sits sixth in declaration order.
	 */
	public int getEventTypeId()
	{
		return mEventType;
	}
	
	/**
	 * This is the string convertEventNameToType matches, so it must equal the literal in that
	 * method's chain.
	 */
	public String getEventName()
	{
		return mEventName;
	}
	
	/**
	 * Maps a wire name back to an event with an exact, case-sensitive match. Unknown names give
	 * Invalid and a null name throws NullPointerException.
	 * A new event needs a branch here as well as a constant above.
	 */
	public static BusEvent convertEventNameToType(String eventName)
	{
		// Stays Invalid when no branch below matches, for example for "ArriveStop" against the
		// stored "arrivestop".
		BusEvent ret = BusEvent.Invalid;

		// The first equals call dereferences eventName, which is where a null argument fails.
		if(eventName.equals("invalid")) {
            ret= BusEvent.Invalid;
        }else if(eventName.equals("lowdrivetime")) {
            ret= BusEvent.LowDriveTime;
        }else if(eventName.equals("lowdutytime")){
            ret = BusEvent.LowDutyTime;
        }else if(eventName.equals("drivetimeviolation")){
            ret = BusEvent.DriveTimeViolation;
        }else if(eventName.equals("dutystatuschange")){
            ret = BusEvent.DutyStatusChange;
        }else if(eventName.equals("motionstatechange")){
            ret = BusEvent.MotionStateChange;
        }else if(eventName.equals("trailerstatechange")){
            ret = BusEvent.TrailerStateChange;
        }else if(eventName.equals("driverstatuschange")){
            ret = BusEvent.DriverStatusChange;
        }else if(eventName.equals("drivetimeleft")){
            ret = BusEvent.DriveTimeLeft;
        }else if(eventName.equals("dutytimeleft")){
            ret = BusEvent.DutyTimeLeft;
        }else if(eventName.equals("shifttimeleft")){
            ret = BusEvent.ShiftTimeLeft;
        }else if(eventName.equals("timetoviolation")){
            ret = BusEvent.TimeToViolation;
        }else if(eventName.equals("consecutivetimeoff")){
            ret = BusEvent.ConsecutiveTimeOff;
        }else if(eventName.equals("arrivestop")){
            ret = BusEvent.ArriveStop;
        }else if(eventName.equals("departstop")){
            ret = BusEvent.DepartStop;
        }else if(eventName.equals("vehicleconnected")){
            ret = BusEvent.VehicleConnected;
        }else if(eventName.equals("vehicleconnectionstatuschanged")){
            ret = BusEvent.VehicleConnectionStatusChanged;
        }else if(eventName.equals("paperlogmodechanged")){
            ret = BusEvent.PaperLogModeChanged;
        }else if(eventName.equals("driverswitched")){
            ret = BusEvent.DriverSwitched;
        }else if(eventName.equals("VehicleAssociationEvent")){
            ret = BusEvent.VehicleAssociation;
        }else if(eventName.equals("LoginEventData")){
            ret = BusEvent.Login;
        }else if(eventName.equals("LoginCompletedEventData")){
            ret = BusEvent.LoginCompleted;
        }else if(eventName.equals("LogoutEventData")){
            ret = BusEvent.Logout;
        }else if(eventName.equals("SwitchVehicleEventData")){
            ret = BusEvent.SwitchVehicle;
        }else if(eventName.equals("EngineTriggeredEventData")){
            ret = BusEvent.EngineTriggered;
        }else if(eventName.equals("UserTriggeredEventData")){
            ret = BusEvent.UserTriggered;
        }else if(eventName.equals("DriverTriggeredEventData")){
            ret = BusEvent.DriverTriggered;
        }else if(eventName.equals(OperationalProfileEventData.EventName)){
            ret= BusEvent.OperationalProfileEvent;
        }else if(eventName.equals("drivewyzealert")){
            ret = BusEvent.PridatraAlert;
        }else if(eventName.equals("diagnosticmalfunctionchange")){
            ret = BusEvent.DiagnosticMalfunctionChange;
        }else if(eventName.equals("historicuvaentriesretrieved")){
            ret = BusEvent.HistoricUvaRetrieved;
        }else if(eventName.equals("unhandleduvaentriesretrieved")){
            ret = BusEvent.UnhandledUvaRetrieved;
        }else if(eventName.equals("eldloginstatechanged")){
            ret = BusEvent.EldLoginStateChange;
        }else if(eventName.equals("hosteditsretrieved")){
            ret = BusEvent.HostEditsRetrieved;
        }else if(eventName.equals("notificationalert")){
            ret = BusEvent.NotificationAlert;
        }else if(eventName.equals("specialdrivingconditionactionrequired")){
            ret = BusEvent.SpecialDrivingConditionActionRequired;
        }else if(eventName.equals("driveractionrequired")){
            ret = BusEvent.DriverActionRequired;
        }else if(eventName.equals("shippinginfoneeded")){
            ret = BusEvent.ShippingInfoNeeded;
        }else if(eventName.equals("integratedworkflowfeedback")){
            ret = BusEvent.IntegratedWorkflowFeedback;
        }else if(eventName.equals("specialdrivingconditionchanged")){
            ret = BusEvent.SpecialDrivingConditionChanged;
        }else if(eventName.equals("activedriverchanged")){
            ret = BusEvent.ActiveDriverChanged;
        }else if(eventName.equals("pendingentriesbeingsent")){
            ret = BusEvent.PendingEntriesBeingSent;
        }else if(eventName.equals("ecmconnectedstatechanged")){
            ret = BusEvent.EcmConnectedState;
        }


		// Branches are checked in declaration order, but because names are unique only one can
		// match.
		return ret; 
	}
	
	/**
	 * Maps a numeric id back to an event. Unknown ids and -1 give
	 * Invalid. A new id needs a case here.
	 */
	public static BusEvent convertEventTypeIdToType(int eventTypeId) {

        // Default result, kept by the switch's default branch.
        BusEvent ret = BusEvent.Invalid;

        // Cases run in id order, 0 through 41, unlike the declarations above; for example 23 gives
        // MotionStateChange and 41 gives LoginCompleted.
        switch (eventTypeId) {
            case 0: { ret = BusEvent.LowDriveTime; break;}
            case 1: { ret = BusEvent.LowDutyTime; break;}
            case 2: { ret = BusEvent.DriveTimeViolation; break;}
            case 3: { ret = BusEvent.DutyStatusChange; break;}
            case 4: { ret = BusEvent.DriveTimeLeft; break;}
            case 5: { ret = BusEvent.DutyTimeLeft; break;}
            case 6: { ret = BusEvent.ShiftTimeLeft; break;}
            case 7: { ret = BusEvent.TimeToViolation; break;}
            case 8: { ret = BusEvent.ConsecutiveTimeOff; break; }
            case 9: { ret = BusEvent.ArriveStop; break;}
            case 10: { ret = BusEvent.DepartStop; break;}
            case 11: { ret = BusEvent.VehicleConnected; break;}
            case 12: { ret = BusEvent.VehicleConnectionStatusChanged; break;}
            case 13: { ret = BusEvent.PaperLogModeChanged; break;}
            case 14: { ret = BusEvent.DriverSwitched; break;}
            case 15: { ret = BusEvent.VehicleAssociation; break;}
            case 16: { ret = BusEvent.Login; break;}
            case 17: { ret = BusEvent.Logout; break;}
            case 18: { ret = BusEvent.SwitchVehicle; break;}
            case 19: { ret = BusEvent.EngineTriggered; break;}
            case 20: { ret = BusEvent.UserTriggered; break;}
            case 21: { ret =  BusEvent.DriverTriggered; break;}
            case 22: { ret = BusEvent.OperationalProfileEvent; break;}
            case 23: { ret = BusEvent.MotionStateChange; break;}
            case 24: { ret = BusEvent.TrailerStateChange; break;}
            case 25: { ret = BusEvent.PridatraAlert; break;}
            case 26:{  ret = BusEvent.DriverStatusChange; break;}
            case 27:{  ret = BusEvent.DiagnosticMalfunctionChange; break;}
            case 28:{  ret = BusEvent.HistoricUvaRetrieved; break;}
            case 29:{ ret = BusEvent.UnhandledUvaRetrieved; break;}
            case 30:{ ret = BusEvent.EldLoginStateChange; break;}
            case 31:{  ret = BusEvent.HostEditsRetrieved; break;}
            case 32:{  ret = BusEvent.NotificationAlert; break;}
            case 33:{  ret = BusEvent.SpecialDrivingConditionActionRequired; break;}
            case 34:{  ret = BusEvent.DriverActionRequired; break;}
            case 35:{  ret = BusEvent.ShippingInfoNeeded; break;}
            case 36:{  ret = BusEvent.IntegratedWorkflowFeedback; break;}
            case 37:{  ret = BusEvent.SpecialDrivingConditionChanged; break;}
            case 38:{  ret = BusEvent.ActiveDriverChanged; break;}
            case 39:{  ret = BusEvent.PendingEntriesBeingSent; break;}
            case 40:{  ret = BusEvent.EcmConnectedState; break;}
            case 41:{  ret = BusEvent.LoginCompleted; break;}
            // Any id outside 0 to 41, such as -1 or 42, falls here and leaves Invalid.
            default: {
                break;
            }
        }

        return ret;
	}
}
