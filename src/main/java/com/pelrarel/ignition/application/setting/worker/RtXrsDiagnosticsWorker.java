/*
 * Runs one diagnostic action against the on-board computer obtained from the dependency container
 * on a background thread, and reports its progress to a BaseFeedback screen. The constructor
 * captures the action type, Bluetooth address and feedback target. doInBackground waits about two
 * seconds, posts the address as a progress line, then dispatches on mType to one private test
 * method, which calls a single IObc operation or a file or user-list transfer. Every progress
 * text, whether sent by publishProgress directly or through processFeedback, reaches
 * onProgressUpdate on the UI thread and is wrapped in a Bundle for updateScreen. When the task
 * finishes, onPostExecute reports DIAGNOSTIC_RT with the result marker.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.file.IRelayFileUploader;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.vehicle.VehicleUserList;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.feedback.BaseFeedback;
import com.pelrarel.ignition.lib.util.FileUtils;

import java.io.File;

public class RtXrsDiagnosticsWorker extends AsyncTask<String, String, Void> implements IFeedbackSink {
    
    /**
     * Fully qualified class name, sent as the feedback string in onPostExecute so the receiver can
     * tell that this worker has finished.
     */
    public final static String DIAGNOSTIC_RT = "com.pelrarel.ignition.application.setting.worker.RtXrsDiagnosticsWorker";  
    
    /**
     * Selector values for the type argument; doInBackground maps each one to a single test method,
     * and any other value does nothing besides posting the address line.
     */
    public final static int DIAGNOSTIC_COMMAND_CONNECT    = 0;
    public final static int DIAGNOSTIC_COMMAND_DIS_CONNECT = 1;
    
    public final static int DIAGNOSTIC_COMMAND_UPLOAD_CONFIG  = 2;
    public final static int DIAGNOSTIC_COMMAND_GET_INFO_EVENT = 3;
    public final static int DIAGNOSTIC_COMMAND_CREATE_EVENT   = 4;    
    public final static int DIAGNOSTIC_COMMAND_DRIVER_ASSOC   = 5;
    
    public final static int DIAGNOSTIC_REQUEST_AVLS        = 10;
    public final static int DIAGNOSTIC_REQUEST_ALL_EVENTS  = 11;
    public final static int DIAGNOSTIC_REQUEST_EVENTS_NUM  = 100;
    
    public final static int DIAGNOSTIC_UPLOAD_TEST         = 20;    
    
    public final static int DIAGNOSTIC_COMMAND_DRIVER_LIST_UPLOAD = 21;
    public final static int DIAGNOSTIC_COMMAND_DRIVER_LIST_TRANSFER = 22;
    
    private final String  LOG_TAG = "RtXrsDiagnosticsWorker";    
    
    /**
     * Receives screen updates from onProgressUpdate, which drops them when this is null, and the
     * final report from onPostExecute.
     */
    private BaseFeedback mFeedback;
    private int mType;
    private String mBtAddress;    
    /**
     * Set to "END" in the finally block of doInBackground whether or not the action threw, then
     * read on the UI thread by onPostExecute.
     */
    private String mResult;  
        
    
    /**
     * Byte count passed to retrieveAllEvents for DIAGNOSTIC_REQUEST_EVENTS_NUM; it is read in the
     * background, so setMaxEventBytes must run before execute to take effect.
     */
    private int mMaxEventBytes = 512;
    /**
     * Event data type passed to createObcEvent; it stays 8 unless setCreateEventDataType is called
     * before execute.
     */
    private int mCreateEventDataType = 8;
    /**
     * When the manager returns null here, doInBackground still posts the address line but runs no
     * action.
     */
    private final IObc mObc;
    private final Context mContext;
    
    /**
     * Constructor.
     */
    public RtXrsDiagnosticsWorker(int type, String btAddress, BaseFeedback feedback, Context context)
    {
        mType  = type;
        mBtAddress  = btAddress;
        mFeedback = feedback;
        
        // The OBC is fetched once and kept in a final field, so every action of this task uses
        // that same instance.
        IObcManager obcMgr = Container.getInstance().resolve(IObcManager.class);
        mObc = obcMgr.get();
        this.mContext = context;
        
        // Constructing the worker switches the global demo flag off as a side effect, before the
        // task is even executed.
        IgnitionGlobals.setDemo(false);
    }
    
    @Override
    protected Void doInBackground(String... params) 
    {       
        try
        {            
            int cnt = 0;
            long feedbackSleepTime = 1000L;
            
            // Two pauses of 1000 ms each, so the task idles about two seconds before the first
            // progress line and the chosen action.
            while ( cnt < 2) {
                cnt++;
                GenUtils.pause(feedbackSleepTime);
            }
            String stringMessage = "Debug Bluetooth Address"  + " : " + mBtAddress;           
            // Goes through processFeedback, which only publishes the text; action 4 and the
            // success flag are ignored.
            processFeedback(4, stringMessage, true, null);
            
            if ( mObc != null)
            {
                switch (mType)
                {
               
                    case DIAGNOSTIC_COMMAND_CONNECT:
                        testCommandConnect();
                        break;
                    
                    case DIAGNOSTIC_COMMAND_DIS_CONNECT:
                        testCommandDisConnect();
                        break;
                    
                    case DIAGNOSTIC_COMMAND_UPLOAD_CONFIG:
                        testCommandUploadConfig();
                        break;
                    
                    case DIAGNOSTIC_COMMAND_GET_INFO_EVENT:
                        testGetInfoEvent();
                        break;
                    
                    case DIAGNOSTIC_COMMAND_DRIVER_ASSOC:
                        testCommandDriverAssoc();
                        break;
                        
                    case DIAGNOSTIC_COMMAND_CREATE_EVENT:
                        testCreateEvent();
                        break;
                        
                    case DIAGNOSTIC_REQUEST_AVLS:
                        testRequestAVLS();
                        break;
                    
                    case DIAGNOSTIC_REQUEST_ALL_EVENTS:
                        testRequestAllEvents();
                        break;
                    
                    case DIAGNOSTIC_REQUEST_EVENTS_NUM:
                        testRequestEvents();
                        break;
                    
                    case DIAGNOSTIC_UPLOAD_TEST:
                        testUpload();
                        break;
                        
                    case DIAGNOSTIC_COMMAND_DRIVER_LIST_UPLOAD:
                        testDriverListUpload();
                        break;
                        
                    case DIAGNOSTIC_COMMAND_DRIVER_LIST_TRANSFER:
                        getDriverListFromObc();
                        break;
                    
                    default:
                        break;
                }             
            }
               
        }
        catch(Exception e)
        {
            // Any exception from the chosen action is logged and swallowed, so the task still
            // completes normally and onPostExecute runs.
            Logger.get().e(LOG_TAG, "RtXrsDiagnosticsWorker", e);
        }
        
        finally 
        {   
            mResult = "END";
        }        
                        
        return null;
    }
    
    private void testCommandConnect(){
        mObc.connect();
    }
    
    private void testCommandDisConnect(){
        mObc.disconnect();
    }
    
    private void testGetInfoEvent(){
        mObc.getInfo();
    }
    
    private void testCommandDriverAssoc() {
        mObc.getCurrentDriverAssociationState();
    }
    
    private void testCreateEvent(){
        mObc.createObcEvent(mCreateEventDataType);
    }
    
    private void testRequestAVLS(){
        mObc.retrieveCurrentAvl();
    }
    
    private void testRequestAllEvents(){
        // Passes 0, while DIAGNOSTIC_REQUEST_EVENTS_NUM passes mMaxEventBytes (512 unless changed)
        // to the same OBC call.
        mObc.retrieveAllEvents(0);        
    }
    
    private void testRequestEvents(){
        mObc.retrieveAllEvents(mMaxEventBytes);        
    }
    
    private void testCommandUploadConfig(){
        // The configured OBC module line is uploaded as it is; the built-in string below replaces
        // it only when StringUtils.isEmpty reports it empty.
        String configString = Config.getInstance().getObcModule().getLine();
        
        // fall back to a default configuration when none is set
        if(StringUtils.isEmpty(configString)){
            // The default is a run of key=value pairs, each ended by a semicolon; the last pair
            // has an empty value.
            configString           = "utcoo=-4;";
            configString += "dr2ss=0;";
            configString += "s2ds=0;";
            configString += "dr2st=120;";
            configString += "s2dta1=60;";
            configString += "d2st=0;";
            configString += "hrpm=1750;"; // high RPM
            configString += "lrpm=1150;"; // low RPM
            configString += "spd1=15;";
            configString += "spd2=45;";
            configString += "spd3=50;";
            configString += "spd4=55;";
            configString += "spd5=60;";
            configString += "spd6=65;";
            configString += "spd7=70;";
            configString += "spd8=75;";
            configString += "spd9=85;";
            configString += "hbrk=7;";
            configString += "fspl=65;";
            configString += "y2rs=15;";
            configString += "y2rt=0;";
            configString += "spgc=0;";
            configString += "s2dd=0.25;";
            configString += "btms=;";
        }
        
        mObc.uploadConfig(configString);
    }
    
    private void testUpload() {
        // push test file to obc
        String fileName = PermissionUtils.getFolder("").getPath() + File.separator + "Dorderix/XRS/OTA/test/routeTrackerXRS_01.00.0094.000sd";
        if (FileUtils.isFileExists(fileName)) {
            IRelayFileUploader upload = Container.getInstance().resolve(IRelayFileUploader.class);
            // The whole file is read into memory before the uploader resolved from the container
            // sends it.
            byte[] data = BitConverter.getBytes(new File(fileName));
            upload.uploadFile(0, 0, data);
        } else {
            publishProgress("Test file doesn't exist");
        }
    }
    
    private void testDriverListUpload() {
        
        boolean okCancel = false;
        // waitForLock gates the transfer; the finally block releases the lock even if
        // writeUserListToObc throws, and that exception then reaches the catch in doInBackground.
        if (mObc.waitForLock())
        {
            try 
            {
                okCancel = OTAApplication.getInstance().writeUserListToObc();

                if (okCancel){
                    String resultValue = "File Successfully Uploaded";
                    publishProgress(resultValue);
                }
                else{
                    // Any false return from writeUserListToObc is reported with this text.
                    String resultValue = "Test file doesn't exist";
                    publishProgress(resultValue);
                }
            }
            finally
            {
                mObc.releaseLock(); 
            }
        }            
        else
        {
            String resultValue = "Failed to obtain OBC lock.";
            publishProgress(resultValue);
        }
        
    }
    
    private void getDriverListFromObc() {
        
        boolean okCancel = false;
        // Same lock pattern as testDriverListUpload, but the user list is read from the OBC
        // through VehicleUserList instead of written to it.
        if (mObc.waitForLock())
        {
            try 
            {
                okCancel = VehicleUserList.getInstance(mContext).getUserListFromObc();
                if (okCancel){
                    String resultValue = "User list file download succeeded";
                    publishProgress(resultValue);
                }
                else{
                    String resultValue = "User list file download failed";
                    publishProgress(resultValue);
                }
            }
            finally
            {
                mObc.releaseLock(); 
            }
        }            
        else
        {
            String resultValue = "Failed to obtain OBC lock.";
            publishProgress(resultValue);
        }
        
    }
    
    
    
    @Override
    protected void onPostExecute(Void result) 
    {           
        // Action 6 with DIAGNOSTIC_RT marks completion; mResult is always "END" here because
        // doInBackground sets it in its finally block.
        mFeedback.processFeedback(6, DIAGNOSTIC_RT, true, mResult);
        super.onPostExecute(result);
    }
    
    @Override
    protected void onProgressUpdate(String... values) 
    {
        if ( mFeedback == null) return;
        
        // Only single-string progress updates are shown, stored under a fixed Bundle key.
        if ( values.length == 1 ) {
            String message = values[0];
            Bundle bundle = new Bundle();                
            bundle.putString("com.pelrarel.ignition.application.setting.view.diagnostic.bundle.message", message);
            mFeedback.updateScreen(bundle);
        }
        
        super.onProgressUpdate(values);
    }
    
    @Override
    public int processFeedback(int action, String feedback, boolean success, Object data) 
    {
         // Only the feedback text is used; action, success and data are dropped and the return
         // value is always 0, while publishProgress carries the text to the UI thread.
         publishProgress(feedback);
        return 0;
    }

    /**
     * Sets the number of bytes to show raw event and or request events
     * @param maxBytes - number of bytes to show
     */
    public void setMaxEventBytes(int maxBytes) {
        mMaxEventBytes = maxBytes;
    }
    
    /**
     * Sets the type of event data to be sent
     * @param dataType - type of event data
     */
    public void setCreateEventDataType(int dataType) {
        mCreateEventDataType = dataType;
    }
    
   
}
