package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.xrsmainlibs.R;

/**
 * Activity for power-cycle Personal Conveyance confirmation
 * 
 */
public class PowerCyclePCConfirmActivity extends ConfirmActivity
{
    private static String LOG_TAG = "PowerCyclePCConfirmActivity";
    
    // Number of seconds that the dialog will display if the vehicle is moving
    private static final int COUNT_DOWN_TIMER_SECONDS = 5;
    
    /**
     * Static reference that keeps only one confirmation on screen. It is cleared only in onDestroy
     * of the same instance.
     */
    private static PowerCyclePCConfirmActivity mActiveInstance = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(mActiveInstance != null)
        {
            // Calls super.finish() directly, so the overridden finish() and its Personal
            // Conveyance handling do not run for the duplicate.
            super.finish(); // Only one instance allowed at a time
        }
        else
        {
            mActiveInstance = this;
            Logger.get().d(LOG_TAG, "Bluetooth or power cycled. Prompting driver whether to remain in Personal Conveyance");
            
            // Mark that a Personal Conveyance confirmation is pending
            HOSApplication.getInstance().isAwaitingPcConfirmation(true);
        }
    }
    
    @Override
    public void finish()
    {
        int clickPosition = getClickResult();
        if(clickPosition == 0)
        {
            // Click result 0 is the left (Yes) button here, which ends Personal Conveyance.
            PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog());
        }
        else if(clickPosition == -1)
        {
            // Click result -1 covers both the countdown ending and the right (No) button.
            if(mIsTimedDismissal)
            {
                // If the vehicle is still in motion, reflect that the driver has been put on drive duty in the driver log.
                if(VehicleApplication.getInstance().isInMotion())
                {
                    // On a timed dismissal with the vehicle stopped, nothing changes in Personal
                    // Conveyance; only the pending flag is cleared below.
                    PersonalConveyanceHandler.getInstance().stopPersonalConveyanceAndSwitchToDrive();
                }
            }
            else
            {
                PersonalConveyanceHandler.getInstance().continuePersonalConveyance();
            }
        }
        
        // Keep awaiting the confirmation while the click result is -99
        if(clickPosition != -99)
        {
            HOSApplication.getInstance().isAwaitingPcConfirmation(false);
        }
        
        super.finish();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if(mActiveInstance == this)
        {
            mActiveInstance = null;
        }
    }
    
    /**
     * Return the intent that will display this confirmation
     * 
     * @param context The context  
     * @param confirmMessage The message to confirm
     * @return Intent to start the activity
     */
    public static Intent getIntent(Context context, String confirmMessage)
    {
        return getIntent(context, confirmMessage, false);
    }
    
    /**
     * Return the intent that will display this confirmation
     * 
     * @param context The context  
     * @param confirmMessage The message to confirm
     * @param isAlert: Whether to display as an alert
     * @return Intent to start the activity
     */
    public static Intent getIntent(Context context, String confirmMessage, boolean isAlert)
    {
        Intent rtnIntent = new Intent(context, PowerCyclePCConfirmActivity.class);
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", context.getString(R.string.settings_language_title_option_confirm));
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.activityID", 0);
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", false);
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_yes));
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", context.getString(R.string.btn_no));
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", confirmMessage);
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", isAlert);
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.disableBackButton", true);
        // Only timeout if the vehicle is in motion
        if(VehicleApplication.getInstance().isInMotion())
        {
            rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isTimedDismissal", true);
            rtnIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.countDownNumber", COUNT_DOWN_TIMER_SECONDS);
        }
        
        // Stored on every call, even if the activity is never started or is dropped as a
        // duplicate.
        HOSApplication.getInstance().setAwaitingPcConfirmationPromptString(confirmMessage);
        
        return rtnIntent;
    }
}
