package com.pelrarel.ignition.lib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.pelrarel.ignition.IgnitionApp;

/*
 * Battery utility class.
 */
public class BatteryUtils {
	
	private static int mCurrentBatteryPercent = -1;
	private static BroadcastReceiver mBatteryLevelReceiver;
	
	/**
	 * Gets the current battery level as a percent.
	 * Tablets may not use battery, so the returned value is not guaranteed.
	 * @return Current battery level (0 - 100).  -1 if battery is not being used.
	 */
	public static int getBatteryLevel() {
		return mCurrentBatteryPercent;
	}
    
    /**
     * Register battery level listener.  Will unregister automatically when "unregisterListenBatteryLevel()" is called.
     */
    public static void registerListenBatteryLevel() {
    	// The receiver is created when none is held, so a register after an unregister creates a
    	// new object.
    	if (mBatteryLevelReceiver == null) {
    		mBatteryLevelReceiver = new BatteryLevelReceiver();
    	}
    	
    	IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	IgnitionApp.getContext().registerReceiver(mBatteryLevelReceiver, filter);
    }
    
    /**
     * Stop listening for battery status changes.
     */
    public static void unregisterListenBatteryLevel() {
    	// The field is cleared after unregistering, so a second call does nothing.
    	if (mBatteryLevelReceiver != null) {
    		IgnitionApp.getContext().unregisterReceiver(mBatteryLevelReceiver);
    		mBatteryLevelReceiver = null;
    	}
    }
        
    public static class BatteryLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            
            // Check to see if the scale is valid (some tablets may not have a battery)
            if (level >= 0 && scale > 0) {
	            // Multiply before the float division so integer math cannot truncate; for example
	            // level 57 with scale 200 gives 28.5, stored as 28.
	            float batteryPct = level * 100 / (float) scale;
	            mCurrentBatteryPercent = (int)batteryPct;
            } else { // Battery scale not valid
            	mCurrentBatteryPercent = -1;
            }
        }
    }
}
