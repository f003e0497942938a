/*
 * Schedules and cancels a repeating or one-off alarm that drives the logging work. Both
 * startService overloads lead into initService. initService first records the start flag, repeat
 * mode, delay and interval in the ServiceConfig singleton. It then reads them back to choose
 * between a repeating and a single alarm on the Alarm built in the constructor. Because the
 * settings live in that shared singleton, a later call overwrites what an earlier one stored.
 */
package com.dorderix.platform.ot.logger.android.handler.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.configuration.ServiceConfig;
import com.dorderix.platform.ot.logger.android.handler.impl.service.Alarm;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;

public class ServiceHandler {
    ILogConfiguration configuration;
    Alarm mAlarm;
    Context mContext;
    DBHandler dbHandler;
    private String TAG= this.getClass().getName()+">>zzzz";

     public ServiceHandler(Context context, ILogConfiguration configuration ){
         mContext= context;
         this.configuration= configuration;
         mAlarm = new Alarm( configuration);
     }

    /**
     * One-shot variant: the interval is stored as 0 and repeating is turned off.
     */
    public void startService(Context context, long startExecution){
        initService(context,startExecution ,0 , false);
    }

    public void startService(Context context, long milliseconds, long repeatInterval){
       initService(context, milliseconds ,repeatInterval, true);
    }

    /**
     * Cancels through a fresh Alarm built from the same configuration, using the application
     * context.
     */
    public void stopService(Context context){
        new Alarm(configuration).cancelAlarm(context.getApplicationContext());
    }

    private void initService( Context context, long millisecondsDelayToStart, long repeatingIntervalInMilliseconds,  boolean shouldRepeatOperation){
        ServiceConfig.getInstance().setFlagStarted(true);
        ServiceConfig.getInstance().setShouldRepeat( shouldRepeatOperation);
        ServiceConfig.getInstance().setMillisecondsDelayToStart(millisecondsDelayToStart);
        ServiceConfig.getInstance().setRepeatingIntervalInMilliseconds(repeatingIntervalInMilliseconds);
        Log.d("zzzz",  "service handler, SF completed, interval : " + ServiceConfig.getInstance().getRepeatingIntervalInMilliseconds() +", should repeat operation : "+ ServiceConfig.getInstance().getShouldRepeat()+", start delay : "+ ServiceConfig.getInstance().getMillisecondsDelayToStart() );
        if(ServiceConfig.getInstance().getShouldRepeat()) {
            // The alarm is scheduled on the context given to the constructor, not the one passed
            // to startService.
            mAlarm.setRepeatingAlarm(mContext,
                    ServiceConfig.getInstance().getMillisecondsDelayToStart(),
                    ServiceConfig.getInstance().getRepeatingIntervalInMilliseconds());
        }else{
            mAlarm.setAlarm(mContext, ServiceConfig.getInstance().getMillisecondsDelayToStart());
        }
    }

    private boolean isServiceRunning(Context context,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the cap on how many running services are returned; a service
        // matches on its fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
