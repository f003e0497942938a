package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.xrsmainlibs.R;

/**
 * Activity for power-cycle Yard Move confirmation
 * 
 */
public class PowerCycleYMConfirmActivity extends ConfirmActivity
{
    private static final String LOG_TAG = "PowerCycleYMConfirmActivity";
    
    // Number of seconds that the dialog will display if the vehicle is moving
    private static final int COUNT_DOWN_TIMER_SECONDS = 5;
    
    /**
     * Static reference that keeps only one confirmation on screen. It is cleared only in onDestroy
     * of the same instance.
     */
    private static PowerCycleYMConfirmActivity mActiveInstance = null;
    
    /**
     * The application is looked up once per activity instance, when the field is initialized.
     */
    final HOSApplication hosApplication = (HOSApplication) (ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_HOS));
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.forceWhenOverlaid = true;
        
        if(mActiveInstance != null)
        {
            // Calls super.finish() directly, so the overridden finish() does not run and the
            // prompt flag set by the active instance is left alone.
            super.finish(); // Only one instance allowed at a time
        }
        else
        {
            mActiveInstance = this;
            Logger.get().d(LOG_TAG, "Bluetooth or power cycled. Prompting driver whether to remain in Yard Move.");
           
            hosApplication.setEndYardMovePromptShowing(true);
        }
    }
    
    @Override
    public void finish()
    {
        int clickPosition = getClickResult();
        
        Intent intent = this.getIntent();
        // This extra is never set by getIntent below, so it defaults to true unless the caller
        // adds it.
        boolean isEndYardMove = intent.getBooleanExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isEndYardMove", true);
        
        if(clickPosition == 0)
        {
        	// With the default isEndYardMove of true, the left button (0) leaves Yard Move
        	// running.
        	if( !isEndYardMove )
        	{
        		YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
        	}
        }
        else if(clickPosition == -1)
        {
            // With isEndYardMove true, a -1 result stops Yard Move first. On a timed dismissal in
            // motion, stopYardMove can then be called a second time below.
            if(isEndYardMove)
            {
                YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
            }
            if(mIsTimedDismissal)
            {
                // Timed out while the vehicle is still moving: end Yard Move
                if(VehicleApplication.getInstance().isInMotion())
                {
                    YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                    
                    // Also cleared by the general check below whenever the result is not -99.
                    hosApplication.setEndYardMovePromptShowing(false);
                }
            }            
        }
        
        // Keep the prompt marked as showing while the click result is -99
        if(clickPosition != -99)
        {
            hosApplication.setEndYardMovePromptShowing(false);
        }
        
        super.finish();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // The instance is already being destroyed at this point, so this assignment does not
        // affect the activity's behaviour.
        this.forceWhenOverlaid = false;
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
    public static Intent getIntent(Context context, String confirmMessage )
    {
        return getIntent( context, confirmMessage, false );
    }
    
    /**
     * Return the intent that will display this confirmation
     * 
     * @param context The context  
     * @param confirmMessage The message to confirm
     * @param isAlert: Whether to display as an alert
     * @return Intent to start the activity
     */
    public static Intent getIntent(Context context, String confirmMessage, boolean isAlert )
    {
        Intent rtnIntent = new Intent(context, PowerCycleYMConfirmActivity.class);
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
        
        return rtnIntent;
    }
}
