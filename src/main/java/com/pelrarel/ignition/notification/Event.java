/*
 * Integer identifiers for notification event types, grouped by area: driver, performance, system,
 * trip, scheduled forms, messaging, hours-of-service and regulation messages. Alerter compares
 * getEventType() against these values in its switch statements. Every value is a compile-time
 * constant, either a literal or a sum or difference of earlier constants, which is what lets them
 * be used as case labels. Any change must keep them constant expressions and keep values distinct
 * within each switch, or those switches will not compile.
 */
package com.pelrarel.ignition.notification;

/**
 * Event type identifiers for notifications
 *
 */
public class Event
{
  /**
   * Zero is a valid identifier here, so an event type of 0 is not the same as having no event
   * type.
   */
  public static final int LOG_INFO          = 0;
  public static final int DRIVER_LOGIN      = 65537;
  /**
   * The driver events run upward from DRIVER_LOGIN: 65537 through 65542 for DRIVER_CO_LOGOUT.
   */
  public static final int DRIVER_LOGOUT_NO_CODRIVER  = DRIVER_LOGIN + 1;
  public static final int DRIVER_LOGOUT_WITH_CODRIVER  = DRIVER_LOGIN + 2;
  public static final int DRIVER_SWITCH_DRIVER  = DRIVER_LOGIN + 3;
  public static final int DRIVER_CO_LOGIN  = DRIVER_LOGIN + 4;
  public static final int DRIVER_CO_LOGOUT  = DRIVER_LOGIN + 5;

  public static final int PERFORMANCE_EGN_FAULT         = 16777217;
  /**
   * OVERSPEED (16777233) is declared before HARD_BRAKE (16777232), so the declaration order does
   * not follow the values.
   */
  public static final int PERFORMANCE_OVERSPEED         = 16777233;
  public static final int PERFORMANCE_HARD_BRAKE        = 16777232;

  public static final int SYS_NEW_DRIVER = 268435457;
  /**
   * From SYS_NEW_DRIVER 268435457: SYS_NEW_VEHICLE is 268435472 and SYS_NEW_DEVICE is 268435473.
   */
  public static final int SYS_NEW_VEHICLE   = SYS_NEW_DRIVER + 15;
  public static final int SYS_NEW_DEVICE    = SYS_NEW_DRIVER + 16;
  public static final int SYS_APP_UPDATE  = 268435712;

  /**
   * 268435457 + 272 = 268435729, which is above SYS_NETWORK_UNAVAILABLE.
   */
  public static final int SYS_LOGIN_FAILED  = SYS_NEW_DRIVER + 272;

  public static final int SYS_NETWORK_UNAVAILABLE  = 268435713;

  public static final int SYS_ROUTE_TRACKER_UPDATE          = 268439553;
  public static final int SYS_APP_UPDATE_FAILED  = 268439569;

  public static final int EVENT_HOS_CONFIG_CHANGE = 17891360;

  /**
   * Event type for changing duty status to drive
   **/
  public static final int HOS_CHANGE_DUTY_STATUS_TO_DRIVE = 1048848;

  /** Event type for alerting the driver that a work-time extension can be requested */
  public static final int HOS_ASK_WORKTIME_EXTENSION = HOS_CHANGE_DUTY_STATUS_TO_DRIVE + 1;

  /**
   * 1048849 - 16 = 1048833. Because it depends on HOS_ASK_WORKTIME_EXTENSION, changing that
   * constant moves this value too.
   */
  public static final int HOS_PER_CON_EXCEEDED = HOS_ASK_WORKTIME_EXTENSION - 16;

  /**
   * 1048833 - 1 = 1048832, one of the simple-alert types in Alerter.
   */
  public static final int HOS_DRIVE_TIME_VIOLATION = HOS_PER_CON_EXCEEDED - 1;

  public static final int TRIP_RETRIEVE_END_TRIP_MESSAGE = 268500996;
  /**
   * From 268500996 the trip values are: STOP_ARRIVED_CURRENT 268500993, ARRIVED_AT_UNPLANNED_STOP
   * 268500997 and STOP_DEPARTURE 268500995.
   */
  public static final int TRIP_STOP_ARRIVED_CURRENT      = TRIP_RETRIEVE_END_TRIP_MESSAGE - 3;
  public static final int TRIP_ARRIVED_AT_UNPLANNED_STOP = TRIP_RETRIEVE_END_TRIP_MESSAGE + 1;
  public static final int TRIP_STOP_DEPARTURE = TRIP_ARRIVED_AT_UNPLANNED_STOP - 2;

  /**
   * 268500997 + 2 = 268500999; the offsets below count from this value.
   */
  public static final int TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE = TRIP_ARRIVED_AT_UNPLANNED_STOP + 2;

  public static final int TRIP_MALL_STOP_ARRIVAL         = TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE + 1;
  public static final int TRIP_MALL_STOP_DEPARTURE       = TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE + 2;
  public static final int TRIP_RETRIEVE_SUSPEND_TRIP_MESSAGE = TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE + 3;
  /**
   * +10 gives 268501009, one above TRIP_RECEIVE_DOWNLINK_ROUTES at +9, so the declaration order is
   * not numeric.
   */
  public static final int TRIP_ARRIVED_AT_LAST_DOMICILE_STOP = TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE + 10;

  public static final int TRIP_RECEIVE_DOWNLINK_ROUTES = TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE + 9;

  public static final int TRIP_MALL_STOP_ARRIVAL_OUT_OF_ORDER = TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE + 12;
  public static final int TRIP_MALL_STOP_ARRIVAL_OUT_OF_ORDER_STARTED_MANUALLY = TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE + 13;

  /**
   * +11 gives 268501010, between LAST_DOMICILE_STOP (+10) and MALL_STOP_ARRIVAL_OUT_OF_ORDER
   * (+12).
   */
  public static final int TRIP_RETRIEVE_DELETE_TRIP_MESSAGE = TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE + 11;

  public static final int SMARTFORM_SCHEDULE_ARRIVED_CURRENT_STOP = 285212672;
  public static final int SMARTFORM_SCHEDULE_ARRIVED_MULTIPLE_STOPS = 285212673;
  public static final int SMARTFORM_SCHEDULE_ARRIVED_NEXT_STOP = 285212688;
  public static final int SMARTFORM_SCHEDULE_STOP_DEPARTURE = 285212689;
  public static final int SMARTFORM_SCHEDULE_STOP_MESSAGES = 285212928;

  public static final int MESSAGING_SYNC_A_NORMAL_MESSAGE = 17825793;
  /**
   * The messaging events take 17825793 through 17825796.
   */
  public static final int MESSAGING_SYNC_A_CRITICAL_MESSAGE = MESSAGING_SYNC_A_NORMAL_MESSAGE + 1;
  public static final int MESSAGING_SYNC_NORMAL_MESSAGES = MESSAGING_SYNC_A_NORMAL_MESSAGE + 2;
  public static final int MESSAGING_SYNC_CRITICAL_MESSAGES = MESSAGING_SYNC_A_NORMAL_MESSAGE + 3;

  /**
   * DVIR_NO_PRE_TRIP sits in the same block as the relay and co-driver events, 1114112 through
   * 1114121, with HOS_NOT_IN_MOTION_PC and HOS_DISTANCE_VIOLATION_PC at the lowest two values.
   */
  public static final int DVIR_NO_PRE_TRIP = 1114114;

  public static final int HOS_KEEP_PAPER_LOGS = 17891336;
  /**
   * HOS_RESUME_USE_OF_ELD is 17891337 and HOS_LOST_RELAY_CONNECTION_EXEMPT is 17891338.
   */
  public static final int HOS_RESUME_USE_OF_ELD = HOS_KEEP_PAPER_LOGS + 1;
  public static final int HOS_LOST_RELAY_CONNECTION_EXEMPT = HOS_KEEP_PAPER_LOGS + 2;
  /**
   * Together with the short-haul, paper-log and yard-move constants, the values 17891329 through
   * 17891346 are each used once, but they are spread over several groups. Check the whole range
   * before adding a value.
   */
  public static final int HOS_ON_DUTY_TIME_VIOLATION = 17891342;
  public static final int HOS_ERODS_FILE_TRANSFER = 17891343;
  public static final int HOS_ENGINE_SYNC = 17891344;
  public static final int HOS_LOG_EDIT_EXCEPTION = 17891345;
  public static final int HOS_OFF_DUTY_TIME_VIOLATION = 17891346;

  public static final int HOS_D_LOW_DRIVE_TIME = 1048577;
  public static final int HOS_W_LOW_DUTY_TIME = 1048592;
  public static final int HOS_D_LOW_DUTY_TIME = 1048593;
  public static final int HOS_ACKNOWLEDGE_LOG_ERRORS = 1052672;
  public static final int HOS_D_LOW_DRIVE_TIME_60_MIN = 1052928;
  public static final int HOS_D_LOW_DRIVE_TIME_30_MIN = 1052944;
  public static final int HOS_PAPER_LOG_MODE_ALERT = 17891334;
  public static final int HOS_INCOMPLETE_PAPER_LOG_MODE_ALERT = 17891335;

  public static final int HOS_LOST_RELAY_CONNECTION_WITH_D_SB = 1114115;
  public static final int HOS_LOST_RELAY_CONNECTION_WITH_ON_OFF = 1114116;
  public static final int HOS_CO_DRIVER_IN_PASSENGER_SEAT_NEAR_MAXIMUM = 1114117;
  public static final int HOS_CO_DRIVER_IN_SLEEPER_LIMIT_TO_CANCEL_PASSENGER_SEAT = 1114118;
  public static final int HOS_INVALID_LOCATION_ENTER_DRIVING = 1114119;
  public static final int HOS_INVALID_LOCATION_EXIT_DRIVING = 1114120;
  public static final int HOS_LOST_RELAY_CONNECTION_WITH_BT = 1114121;
  /**
   * HOS_MOTION_DETECTED_NO_ELD_CONNECTION_WARNING (1048835) is only one apart from the split-off
   * pairing warnings on either side.
   */
  public static final int HOS_MOTION_DETECTED_NO_ELD_CONNECTION_WARNING = 1048835;
  public static final int HOS_SPLIT_OFF_SB_PAIRING_WARNING = 1048834;
  public static final int HOS_SPLIT_OFF_SB_PAIRING_PESSIMISTIC_WARNING = 1048836;

  /**
   * The short-haul values run from 17891329 to 17891333, then continue at 17891339 and 17891340
   * for the co-driver distance events.
   */
  public static final int HOS_SHORT_HAUL_DISTANCE_WARNING = 17891329;
  public static final int HOS_SHORT_HAUL_DISTANCE_EXCEEDED = 17891330;
  public static final int HOS_SHORT_HAUL_DRIVE_TIME_EXCEEDED = 17891331;
  public static final int HOS_SHORT_HAUL_DUTY_TIME_EXCEEDED = 17891332;
  public static final int HOS_SHORT_HAUL_WEEKLY_TIME_EXCEEDED = 17891333;
  public static final int HOS_SHORT_HAUL_CO_DRIVER_DISTANCE_WARNING = 17891339;
  public static final int HOS_SHORT_HAUL_CO_DRIVER_DISTANCE_EXCEEDED = 17891340;

  public static final int HOS_YARD_MOVE_TERMINATION = 17891341;

  //Event Msg Identifiers for HOS
  public static final int HOS_REG_CA121   = -1862008832;
  /**
   * All the regulation identifiers are negative ints, so a check such as eventType > 0 would leave
   * them out.
   */
  public static final int HOS_REG_CA122   = -1861943296;
  public static final int HOS_REG_CA131   =-1862270975;
  public static final int HOS_REG_CA132   =-1862074368;
  public static final int HOS_REG_CA133   =-1862205440;
  public static final int HOS_REG_CA16B   =-1861091328;
  public static final int HOS_REG_CA16C  = -1860960256;
  public static final int HOS_REG_CA16D   =-1861156864;
  public static final int HOS_REG_CA141   = -1861877760;
  public static final int HOS_REG_CA18D =-1862270974;
  public static final int HOS_REG_CA18E =-1860763646;
  public static final int HOS_REG_CA25 =   -1861812224;
  public static final int HOS_REG_CA26 =   -1862138112;
  public static final int HOS_REG_CA27A =  -1862134784;
  public static final int HOS_REG_CA27B =  -1861741568;
  public static final int HOS_REG_CA381=   -1845231616;
  public static final int HOS_REG_CA382=   -1845166080;
  public static final int HOS_REG_CA391A=  -1845493759;
  public static final int HOS_REG_CA391B=  -1845297152;
  public static final int HOS_REG_CA392 = -1845428224;
  public static final int HOS_REG_CA40=    -1845100544;
  public static final int HOS_REG_CA41D= -1845493758;
  public static final int HOS_REG_CA41E= -1843986430;
  public static final int HOS_REG_CA50 = -1845035008;
  public static final int HOS_REG_CA51 = -1845360896;
  public static final int HOS_REG_CA52A =  -1845357568;
  public static final int HOS_REG_CA52B =  -1844964352;

  /**
   * The US regulation identifiers are also negative and are compared only by exact value.
   */
  public static final int HOS_REG_US3951G1ID  = -1827143664;

  public static final int HOS_REG_US3951G1IID1  =  -1828716526;
  public static final int HOS_REG_US3951G1IID2 =  -1828650990;
  public static final int HOS_REG_US3951G3II  =  -1828716510;
  public static final int HOS_REG_US3951G3III  =  -1828650974;
  public static final int HOS_REG_US3951O2  = -1827274735;
  public static final int HOS_REG_US3953A2  = -1828650991;
  public static final int HOS_REG_US3953A3I  = -1828716527;
  public static final int HOS_REG_US3953A3II  = -1827667952;
  public static final int HOS_REG_US3953B1  = -1828583664;
  public static final int HOS_REG_US3953B2  =  -1828583408;
  public static final int HOS_REG_US3955A1  =  -1828716511;
  public static final int HOS_REG_US3955A2  = -1828650975;
  public static final int HOS_REG_US3955B1  = -1828583648;
  public static final int HOS_REG_US3955B2  = -1828583392;

  public static final int HOS_NOT_IN_MOTION_PC                    =  1114112;
  public static final int HOS_DISTANCE_VIOLATION_PC               =  1114113;

  /**
   * Directly follows EVENT_HOS_CONFIG_CHANGE (17891360).
   */
  public static final int DRIVER_CARRIER_CHANGE                   = 17891361;
}
