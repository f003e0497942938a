/*
 * Opens the manual location screen as soon as it is created and waits for its result. When a
 * manual location comes back, it stores the location on the driver session, creates a duty status
 * event with code 3 at the deferred timestamp, then finishes. Any other result finishes with no
 * change.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.session.DriverSession;

public class CreateDSEventForPaperLogModeActivity extends BaseActivity 
{
	private static final int REQUEST_MANUAL_LOCATION = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(IgnitionApp.getContext(), HOSDSManualLocationActivity.class);
		Bundle args = new Bundle();
		// Passes 60 * 60 = 3600 as the input timeout and makes the location screen impossible to
		// cancel.
		args.putInt("BUNDLE_INPUT_TIMEOUT", 60 * 60);
		args.putBoolean("BUNDLE_MANUAL_LOCATION_CANCELLABLE", false);
		intent.putExtras(args);
		
		startActivityForResult(intent, REQUEST_MANUAL_LOCATION);
	}

	/*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode)
        {
            case REQUEST_MANUAL_LOCATION:
            	// result code of a manually entered location
            	if(resultCode == HOSDSManualLocationActivity.RESULT_HOS_MANUAL_LOCATION)
            	{
            		Bundle args = data.getExtras();
					
					if (args != null)
					{
						String manualLocation = args.getString("BUNDLE_MANUAL_LOCATION");
	    				// Falls back to the current time when the deferred timestamp extra is
	    				// absent.
	    				long deferredTimeStamp = args.getLong("BUNDLE_DEFERRED_DSCHANGE", DTDateTime.now().getTime());
						IDriverLog driverLog = mDriverLogManager.getDriverLog();
						
						DriverSession session = LoginApplication.getInstance().getDriverSession();
						// The stored time is one second after the deferred timestamp; for example,
						// 10:00:00 becomes 10:00:01.
						session.setManualLocationAndTime(manualLocation, new DTDateTime(deferredTimeStamp).getDateOffsetBySeconds(1));
						
						// Without a driver log, the manual location is still stored but no event
						// is created.
						if (driverLog != null)
						{
							// Create a duty status event and make this the target/authoritative duty status event for use
			        		// once the duty status affix activity is called and the user completes it.
			        		HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEventNoCheckInputManualLocation(driverLog, 
			        				3, 
			        				session.getDeferredDSChangeTimestamp(),
			        				session.getManualLocation(),
			        				0,
			        				true);
			        		
			        		//set manual DS
			        		if(session.getDeferredDSChangeTimestamp() != null)
			        		{
			        		    // Also marks code 3 as the selected duty status, but only when the
			        		    // session has a deferred timestamp.
			        		    session.setSelectedDutyStatus(3, session.getDeferredDSChangeTimestamp(), true);
			        		}
						}
						
						finish();
					}
            	}
            	else
            	{
            		// Any other result code ends this activity without touching the session.
            		finish();
            	}
            	
            	break;
        }
    }
}
