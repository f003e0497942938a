package com.pelrarel.ignition.application.hos.graphiclog.logic;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.DayTotals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;

public class GraphicLogUtils
{
	/**
	 * Shared static state. The getDaily* methods read whatever the last calculateFourStatusTime
	 * call computed, which is not safe across threads.
	 */
	private static DayTotals dayTotals = new DayTotals();
	
    /**
     * The result excludes personal conveyance and yard move miles. For example, 120 total minus 10
     * PC minus 5 YM gives 115.
     */
    public static double getDayDistanceInMiles(String pid, DTDateTime time, int eldEditPendingRequestCount) {
        DaySummary summary = new DaySummary();
        VehicleApplication vehicleApplication = VehicleApplication
                .getInstance();
        summary.calculate(pid, time, vehicleApplication
                .getVehicleFinalOdometer(), vehicleApplication
                .getVehicleFinalEngineHours(), VehicleApplication.getLinkedObc()
                .getSerialNoLong(), eldEditPendingRequestCount);
        // don't count PC and YM miles
        return summary.getDistanceInMiles() - summary.getPcDistanceInMiles()
                - summary.getYmDistanceInMiles();
    }

    /*
    Formats a distance given in miles as text in the driver's unit of distance (km under Canadian rules
    when the driver uses km); negative values give "N/A".
     */
    public static String getDistanceInUnitText(double miles)
    {
    	return getDistanceInUnitText(miles, true);
    }
    
    /**
     * If 'validate' is true, negative values give "N/A" and the result is never below zero.
     */
    public static String getDistanceInUnitText(double miles, boolean validate) {

        IPortableIoC container = Container.getInstance();
        Context context = container.resolve(Context.class);

        if (validate && miles < 0) {
            return context.getString(R.string.na);
        }

        DriverSession driverSession = LoginApplication.getInstance()
                .getActiveDriverSession();
        // Converts to km only when the driver uses km and the last HOS result is under Canadian
        // rules. Otherwise the miles value is printed with the km symbol as is.
        if (driverSession.isDriversUnitOfDistanceKm()
                && (driverSession.getLastHOSResults() != null)
                && driverSession.getLastHOSResults().isCanadianRule()) {
            miles = GeoUtils.milesToKm(miles);
        }

        if (validate) {
            // A conversion cannot make the value negative, but clamping keeps "-0.0" style output
            // away.
            miles = Math.max(0.0, miles);
        }

        // Uses one decimal in the device locale. For example, 12.34 gives "12.3 mi" or "12,3 mi".
        return String.format(Locale.getDefault(), "%1$.1f %2$s", miles,
                driverSession.getUnitOfDistanceSymbol());
    }
    
    public static String getHoursInUnitText(double hours) {
        IPortableIoC container = Container.getInstance();
        Context context = container.resolve(Context.class);

        if (hours < 0.0) {
            return context.getString(R.string.na);
        }
        // One decimal. For example, 7.25 gives "7.3 hrs." or "7.2 hrs." depending on rounding.
        return String.format(Locale.getDefault(), "%1$.1f hrs.", hours);
    }
    
    /**
     * Retrieve text description of given driver/co-driver account's name and id
     */
    public static String getDriverInfo(boolean isDriver)
    {
    	StringBuilder retValue = new StringBuilder();
    	if (isDriver)
    	{
    		retValue.append(LoginApplication.getInstance().getDriverName());
    		retValue.append(" (");
    		retValue.append(LoginApplication.getInstance().getDriverId());
    		retValue.append(")");
    	}
    	else
    	{
    		retValue.append(LoginApplication.getInstance().getCoDriverName());
    		retValue.append(" (");
    		retValue.append(LoginApplication.getInstance().getCoDriverId());
    		retValue.append(")");
    	}
    	
    	return retValue.toString();
    }
    
    public static String getLinkedVehicleName()
    {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        String tractorname = linkedObc.getVehicleName();
        Tractor tractor = Fleet.getInstance().getTractorByAddress(linkedObc.getObcDeviceId());
        // Shows "none" when the vehicle has no name or the linked tractor is HOS-exempt.
        if ((StringUtils.isEmpty(tractorname)) || (tractor != null && tractor.isHosExempt()))
        	tractorname = IgnitionApp.getContext().getString(R.string.hos_log_view_none);
        
        return tractorname;        
    }

    /*
	 * Initialize Day Totals.
	 * When an engine stop calculation time is known, totals are limited by it (or by the current time
	 * for days after it); otherwise only the events of the given day are used.
	 */
	public static void calculateFourStatusTime(List<IDriverLogEntry> entries, DTDateTime dtCheck, int eldEditPendingRequestCount, int calendar)
	{
		boolean useEngineStopTime = false;

		// Make sure we are calculating using events since Engine Stop Calculation Time
		HOSApplication hosApplication = HOSApplication.getInstance();
		if (hosApplication != null)
		{
			DTDateTime engineStopCalculationTime = hosApplication.getHosEngineStopCalculationTime(true);
			if (engineStopCalculationTime != null)
			{
				// Both times are compared as local dates, so the day boundary follows the local
				// calendar.
				DTDateTime dayTotalsCalculationTime = DTUtils.toLocal(engineStopCalculationTime);
				DTDateTime entryDate = DTUtils.toLocal(dtCheck);

				DTDateTime currentTime = DTDateTime.now();

				if (dayTotalsCalculationTime.isLessDate(entryDate, calendar))
				{
					// Calculating totals past the engine stop date
					useEngineStopTime = true;
					// For days after the engine stop, the current time serves both as the driving
					// state time and the stop time, so ongoing activity is counted up to now.
					dayTotals.calculate(entries, dtCheck, eldEditPendingRequestCount, currentTime, currentTime, calendar); // use current time as the artificial engine stop calculation time
				}
				else if (dayTotalsCalculationTime.isSameDate(entryDate, calendar))
				{
					// Calculating totals for the day of the engine stop
					useEngineStopTime = true;
					dayTotals.calculate(entries, dtCheck, eldEditPendingRequestCount, null /* current driving state unknown */, engineStopCalculationTime /* use actual engine stop time */, calendar);
				}
			}
		}

		if (!useEngineStopTime) {
            // Calculating totals for a different day than the current day so just use events for that particular day.
            dayTotals.calculate(entries, dtCheck, eldEditPendingRequestCount, null/* current driving state is not taken into account */, null/* engine stop calculation time */, calendar);
        }
	}
	
	/**
	 * Get day total off duty time in seconds.
	 * Actually this function must be called after "calculateFourStatusTime()"
	 */
	public static int getDailyOffDutySeconds()
	{
		// Status index 0 is off duty, 1 is sleeper berth, 2 is drive and 3 is on duty. Seconds are
		// truncated to int.
		return (int)dayTotals.getTotalSeconds(0);
	}
	
	/**
	 * Get day total sleeper berth time in seconds.
	 * Actually this function must be called after "calculateFourStatusTime()"
	 */
	public static int getDailySleeperBerthSeconds()
	{
		return (int)dayTotals.getTotalSeconds(1);
	}
	
	/**
	 * Get day total drive time in seconds.
	 * Actually this function must be called after "calculateFourStatusTime()"
	 */
	public static int getDailyDriveSeconds()
	{
		return (int)dayTotals.getTotalSeconds(2);
	}
	
	
	/**
	 * Get day total on duty time in seconds.
	 * Actually this function must be called after "calculateFourStatusTime()"
	 */
	public static int getDailyOnDutySeconds()
	{
		return (int)dayTotals.getTotalSeconds(3);
	}
}
