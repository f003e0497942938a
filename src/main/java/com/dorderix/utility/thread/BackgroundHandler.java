/*
 * Runs posted work on its own named HandlerThread through a Handler bound to that thread's looper.
 * start must be called before any post or remove call, since the Handler exists only after it;
 * stop ends the looper.
 */
package com.dorderix.utility.thread;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundHandler{
    private HandlerThread mBackgroundHandlerThread;
    private Handler mBackgroundHandler;

    private BackgroundHandler(){

    }
    public BackgroundHandler(String backgroundThreadName){
        mBackgroundHandlerThread = new HandlerThread(backgroundThreadName);

    }

    public void start(){
        mBackgroundHandlerThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the Handler is bound
        // to the background thread.
        mBackgroundHandler = new Handler(mBackgroundHandlerThread.getLooper());
    }

    public void stop(){
        // Messages already due are still delivered, later ones are dropped, and posts made after
        // quitting return false.
        mBackgroundHandlerThread.quitSafely();
    }

    public final boolean post(Runnable r){
        return mBackgroundHandler.post(r);
    }

    public final boolean postAtTime(Runnable r, long uptimeMillis){
        return mBackgroundHandler.postAtTime(r, uptimeMillis);
    }

    public final boolean postAtTime(Runnable r, Object token, long uptimeMillis){
        return mBackgroundHandler.postAtTime(r, token, uptimeMillis);
    }

    public final boolean postDelayed(Runnable r, long delayMillis){
        return mBackgroundHandler.postDelayed(r, delayMillis);
    }

    public final boolean postAtFrontOfQueue(Runnable r){
        return mBackgroundHandler.postAtFrontOfQueue(r);
    }

    public final void removeCallbacksAndMessages(Object token){
        mBackgroundHandler.removeCallbacksAndMessages(token);
    }

}
