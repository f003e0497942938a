/*
 * Fetches the linked vehicle's video settings from the host and applies them on the device,
 * reporting progress through an optional message callback. doOperation is the entry point: it
 * checks that the OBC is associated to a driver, and for CONNECT_VEHICLE it tears down the video
 * application, asks the host for video permission and sets the application up again only when
 * permitted. It then requests the video configuration and the camera list; unless both succeed,
 * the shared RetrieveVideoSettingsManager subscribes for a retry on network change, otherwise it
 * unsubscribes. The camera list step replaces every stored camera, tries to connect to each one
 * and restarts the heartbeat thread. Each failed host request is followed by a 30 second pause.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.content.Context;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.SFTPUtils;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.request.CameraListRequest;
import com.pelrarel.ignition.http.request.VideoConfigRequest;
import com.pelrarel.ignition.http.request.VideoPermissionRequest;
import com.pelrarel.ignition.http.response.CameraListResponse;
import com.pelrarel.ignition.http.response.VideoConfigResponse;
import com.pelrarel.ignition.http.response.VideoPermissionResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.UUID;

public class RetrieveVideoSettings
{
   /**
    * Request type that also checks video permission, destroys and sets up the video application,
    * and adds a network-change wait after connecting to cameras.
    */
   public static final int CONNECT_VEHICLE = 1;
   /**
    * Request type that skips the permission check and the video application restart and only
    * fetches configuration and camera list.
    */
   public static final int REFRESH_CAMERA = 2;
   
   private static final String LOG_TAG = RetrieveVideoSettings.class.getSimpleName();

   private final Context mApplicationContext;
   private final CameraManager mCameraManager;
   private final int mType;
   private final RetrieveVideoSettingsManager mRetrieveVideoSettingsManager;

   /**
    * Replaced on each doOperation call; while null, updateMessage drops progress messages.
    */
   private IOnUpdateMessage mOnUpdateMessage = null;

   /**
    * Constructor.
    * 
    * @param type Type of the request
    */
   public RetrieveVideoSettings(int type)
   {
      mType = type;
      mCameraManager = CameraManager.getInstance();
      mApplicationContext = Container.getInstance().resolve(Context.class);
      mRetrieveVideoSettingsManager = RetrieveVideoSettingsManager.getInstance();
   }

   /**
    * Perform retrieve vehicle settings operation.
    * 
    * @param callback Get update status message.
    * @return true if the operation processed or false if not to expect give up to retry.
    */
   public boolean doOperation(IOnUpdateMessage callback)
   {
      // result is never changed, so doOperation returns false only when the OBC is not associated
      // to a driver; every other path, including request failures and caught exceptions, returns
      // true.
      boolean result = true;
      mOnUpdateMessage = callback;

      String msg = mApplicationContext.getString(R.string.video_camera_retrieve_msg);
      updateMessage(msg);
      log("doOperation(): " + msg);

      // Without a driver association the retry subscription is dropped as well, so a later network
      // change will not start another attempt.
      if (!VehicleApplication.getLinkedObc().isAssociatedToDriver())
      {
         log("doOperation(): OBC is not associated to driver. Unsubscribed from bus events");
         mRetrieveVideoSettingsManager.unsubscribeFromRetry();
         return false;
      }

      String vehicleId = VideoApplication.getInstance().getVehicleId();
      String companyId = DeviceSession.getInstance().getCompanyId();
      log("doOperation(): Vehicle ID: [" + vehicleId + "] Company ID: [" + companyId + "]");
      
      // An empty vehicle ID ends the operation without touching the retry subscription and still
      // returns true.
      if (vehicleId.isEmpty())
      {
         log("doOperation(): Vehicle ID is invalid. Aborting process");
         return result;
      }

      boolean hasVideoPermission = false;
      boolean success = false;
      try
      {
         // Video permission is only checked when connecting to a vehicle.
         if (mType == RetrieveVideoSettings.CONNECT_VEHICLE)
         {
            log("doOperation(): Connecting to vehicle operation. Disabling video application");
            // Destroying first means a vehicle refused permission is left with the video
            // application torn down; it is set up again only after permission is granted.
            enableVideoApplication(false);
            hasVideoPermission = sendVideoPermissionRequest(vehicleId);
            if (!hasVideoPermission)
            {
               log("doOperation(): Vehicle does not video permission");
               // Leaves hasVideoPermission false, so the process service is not started; a retry
               // subscription made inside sendVideoPermissionRequest stays in place.
               return result;
            }
            else
            {
               log("doOperation(): Vehicle has video permission. Enabling video application");
               enableVideoApplication(true);
            }
         }

         // Determine success or failure of the video configuration/cameralist requests.
         boolean hasVideoConfigSettings = sendVideoConfigRequest(companyId, vehicleId);
         log("doOperation(): Video Configuration Request: " + (hasVideoConfigSettings ? "Successful" : "Failed"));
         
         // The camera list is requested even when the configuration request failed, so two
         // failures in a row cost two 30 second pauses.
         boolean hasCameraList = sendCameraListRequest(companyId, vehicleId);
         log("doOperation(): Camera List Request: " + (hasCameraList ? "Successful" : "Failed"));
         
         // Retry is driven by the combined result: one failed request is enough to subscribe for
         // the next network change.
         success = hasVideoConfigSettings && hasCameraList;
         if(!success)
         {
            mRetrieveVideoSettingsManager.subscribeToRetry();
         }
         else
         {
            mRetrieveVideoSettingsManager.unsubscribeFromRetry();
         }
      }
      catch (Exception e)
      {
         // Exceptions from the requests are logged and swallowed, leaving the retry subscription
         // as it was and falling through to the service start check below.
         CommonUtils.printLog("doOperation(): Retrieve video setting error:");
         CommonUtils.printStackTrace(e);
         Logger.get().e(LOG_TAG, "doOperation(): Retrieve video setting error:", e);
      }

      // Still reached after a caught exception, as long as permission was granted earlier and the
      // video application reports it is set up; a one second pause follows the service start.
      if (mType == RetrieveVideoSettings.CONNECT_VEHICLE && hasVideoPermission && VideoApplication.getInstance().isSetUp())
      {
         VideoApplication.getInstance().startProcessService();
         GenUtils.pause(1000);
      }

      return result;
   }

   /**
    * No-op when doOperation was given a null callback.
    */
   private void updateMessage(String message)
   {
      if (mOnUpdateMessage != null)
      {
         mOnUpdateMessage.updateMessage(message);
      }
   }

   /**
    * Send the request to the host to get the camera list
    * 
    * @param companyId Company ID
    * @param vehicleId Vehicle ID
    * @return If we've successfully retrieved and parsed data or not.
    */
   private synchronized boolean sendCameraListRequest(String companyId, String vehicleId)
   {
      // Synchronized on this instance, so concurrent calls on the same RetrieveVideoSettings
      // object run one at a time; separate instances are not serialized against each other.
      boolean success = false;
      // In doOperation, companyId is read from DeviceSession.getCompanyId() as well, so the same
      // company ID fills both request fields.
      CameraListRequest request = new CameraListRequest(companyId, vehicleId, UUID.randomUUID().toString(),
            DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(), 
            LoginApplication.getInstance().getDriverId(), VehicleApplication.getLinkedVehicleSid());
      CameraListResponse response = new CameraListResponse();
      // A response status of 0 counts as success; a failed send or any other status goes to the
      // else branch and its 30 second pause.
      if (request.send(response) && response.getResponseStatus() == 0)
      {
         // Keep original cameras in the database
         List<Camera> mOriginalCameras = mCameraManager.getAllCameras();
         // Get the fresh cameras from the host
         List<Camera> hostCameras = response.getCameraList();

         // A null list returns false without deleting stored cameras and without the 30 second
         // pause.
         if (hostCameras == null)
         {
            CommonUtils.printLog("sendCameraListRequest(): Received camera list from host: " + "NULL");
            Logger.get().d(LOG_TAG, "sendCameraListRequest(): Received camera list from host: " + "NULL");
            return false;
         }

         CommonUtils.printLog("sendCameraListRequest(): Received camera list from host: " + hostCameras);
         Logger.get().d(LOG_TAG, "sendCameraListRequest(): Received camera list from host: " + hostCameras);
            
         // Stored cameras are dropped only once a non-null list has arrived, so an empty list
         // clears every camera and still counts as success.
         mCameraManager.deleteAllCameras();
         
         if(!hostCameras.isEmpty())
         {
            saveCamerasFromHost(hostCameras, mOriginalCameras);
            tryToConnectToCameras();
            
            // Start heartbeat thread.
            Logger.get().i(LOG_TAG, "sendCameraListRequest(): start VideoHeartbeatThread");
            // Skipped when no camera ended up stored, for example when saveCamera stored none of
            // the host cameras.
            if(mCameraManager.hasCameras())
            {
               ApplicationManager.getInstance().restartVideoHeartbeatThread();
            }
         }
         else
         {
            CommonUtils.printLog("sendCameraListRequest(): No cameras are configured for current vehicle.");
            Logger.get().i(LOG_TAG, "sendCameraListRequest(): No cameras are configured for current vehicle.");
         }
         success = true;
      }
      else
      {
         String message = "sendCameraListRequest(): Failed to retrieve cameraList, ResponseStatus="
               + response.getResponseStatus();
         Logger.get().i(LOG_TAG, message);
         CommonUtils.printLog(message);
         // Blocks the calling thread for 30 seconds before returning false.
         GenUtils.pause(30 * 1000);
      }
      return success;
   }

   /**
    * Get the configuration cameras and audio settings from the host.
    * 
    * @param companyId Company ID
    * @param vehicleId Vehicle ID
    * @return true if the configuration was received and saved, false otherwise.
    */
   private boolean sendVideoConfigRequest(String companyId, String vehicleId)
   {
      boolean success = false;
      DeviceSession ds = DeviceSession.getInstance();
      VideoConfigRequest request = new VideoConfigRequest(companyId, vehicleId, UUID.randomUUID().toString(),
          ds.getCompanyId(), ds.getDeviceId(), LoginApplication.getInstance().getDriverId(),
          VehicleApplication.getLinkedVehicleSid());
      VideoConfigResponse response = new VideoConfigResponse();
      if (request.send(response) && response.getResponseStatus() == 0)
      {
         VideoConfig videoConfig = response.getVideoConfig();
         // A null configuration returns false without the 30 second pause and leaves the stored
         // configuration untouched.
         if (videoConfig == null)
         {
            CommonUtils.printLog("sendVideoConfigRequest(): Received VideoConfig from host: " + "NULL");
            Logger.get().i(LOG_TAG, "sendVideoConfigRequest(): Received VideoConfig from host: " + "NULL");
            return false;
         }

         // Set the initial properties.
         videoConfig.setInitialDriverFacingCameraAndAudioSettings();

         String message = "sendVideoConfigRequest(): Received VideoConfig from host: " + videoConfig;
         CommonUtils.printLog(message);
         Logger.get().d(LOG_TAG, message);
         // Store new configuration into shared preferences.
         VideoManager.getInstance().saveConfigToSharedPreferences(videoConfig);
         success = true;
      }
      else
      {
         String message = "sendVideoConfigRequest(): Failed to retrieve videoConfig, ResponseStatus="
               + response.getResponseStatus();
         CommonUtils.printLog(message);
         Logger.get().i(LOG_TAG, message);
         GenUtils.pause(30 * 1000);
      }
      return success;
   }
   
   /**
    * Setup or destroy the video application based on the flag.
    */
   private void enableVideoApplication(boolean flag)
   {
      CommonUtils.printLog("enableVideoApplication(): Video Application Setup Flag = "
            + VideoApplication.getInstance().isSetUp());

      // Both branches act only on a state change: setup runs only when not yet set up and is
      // followed by a one second pause, destroy runs only when set up and then stops the trigger
      // service.
      if (flag)
      {
         if (!VideoApplication.getInstance().isSetUp())
         {
            CommonUtils.printLog("enableVideoApplication(): Setup video application.");
            Logger.get().d(LOG_TAG, "enableVideoApplication(): Setup video application.");
            VideoApplication.getInstance().onSetup();
            GenUtils.pause(1000);
         }
      }
      else
      {
         if (VideoApplication.getInstance().isSetUp())
         {
            CommonUtils.printLog("enableVideoApplication(): Destroy video application.");
            Logger.get().d(LOG_TAG, "enableVideoApplication(): Destroy video application.");
            VideoApplication.getInstance().onDestroy();
            stopVideoTriggerIntentService();
         }
      }
   }

   private void stopVideoTriggerIntentService()
   {
      // Cancels the notification with id 1234 and then tells VideoManager to stop running and to
      // ignore new triggers.
      VideoApplication.getNotificationInstance().cancelNotification(1234);

      VideoManager videoManager = VideoManager.getInstance();
      videoManager.setCanRun(false);
      videoManager.setDoesHandleNewTrigger(false);

      List<Camera> cameras = mCameraManager.getAllCameras();
      // Only the first connected camera found is disconnected, followed by a 3 second pause,
      // because the loop breaks right after it.
      for (Camera camera : cameras)
      {
         if (camera.isConnected())
         {
            String msg = mApplicationContext.getString(R.string.video_logout_notification_change_network);
            updateMessage(msg);
            Logger.get().d(LOG_TAG, "stopVideoTriggerIntentService(): " + msg);
            camera.disconnect();
            GenUtils.pause(3 * 1000);
            break;
         }
      }
      
      // When the FTP server answers a ping, only a message and a 3 second pause follow; nothing
      // else is stopped here.
      if (SFTPUtils.pingFTPServer())
      {
         String msg = mApplicationContext.getString(R.string.video_logout_notification_stop_upload_process);
         updateMessage(msg);
         Logger.get().d(LOG_TAG, "stopVideoTriggerIntentService(): " + msg);
         GenUtils.pause(3 * 1000);
      }
   }
   
   /**
    * Send a video permission request to the host
    * 
    * @param vehicleId Vehicle ID
    * @return true if video is enabled for the vehicle, false otherwise.
    */
   private boolean sendVideoPermissionRequest(String vehicleId)
   {
      boolean hasPermission = false;

      // Up to three attempts: attempts 0 and 1 each log and pause 30 seconds on failure, and
      // attempt 2 also subscribes for a retry, so three failures take about 90 seconds and return
      // false.
      for (int i = 0; i < 3; i++)
      {
         // Create request
         DeviceSession ds = DeviceSession.getInstance();
         VideoPermissionRequest request = new VideoPermissionRequest(vehicleId, UUID.randomUUID().toString(),
             ds.getCompanyId(), ds.getDeviceId(), LoginApplication.getInstance().getDriverId(),
             VehicleApplication.getLinkedVehicleSid());
         VideoPermissionResponse response = new VideoPermissionResponse();
         // Send & parse request
         boolean requestSuccessful = request.send(response);
         int responseStatus = response.getResponseStatus();

         // Process response
         if (!requestSuccessful || responseStatus != 0)
         {
            String reason = "sendVideoPermissionRequest(): Failed to retrieve video permission, ResponseStatus="
                  + responseStatus;
            CommonUtils.printLog(reason);
            Logger.get().i(LOG_TAG, reason);
            if (i == 2)
            {
               mRetrieveVideoSettingsManager.subscribeToRetry();
            }
            GenUtils.pause(30 * 1000);
            continue;
         }

         // A successful response ends the loop; a refused permission drops the retry subscription,
         // while a granted one leaves it for doOperation to settle after the other requests.
         hasPermission = response.isEnableVideo();
         String message = "sendVideoPermissionRequest(): Permission = " + hasPermission;
         if(!hasPermission)
         {
            mRetrieveVideoSettingsManager.unsubscribeFromRetry();
         }
         CommonUtils.printLog(message);
         Logger.get().d(LOG_TAG, message);
         break;
      }
      // Update system configuration.
      Config.getInstance().getSettingModule().setEnableVideoApp(hasPermission);
      return hasPermission;
   }

   /**
    * Try to connect to cameras
    */
   private void tryToConnectToCameras()
   {
      // Reads the cameras just saved from the host, tries each in order and pauses one second
      // after each attempt whatever the result.
      List<Camera> cameras = mCameraManager.getAllCameras();
      for (Camera camera : cameras)
      {
         String msg = mApplicationContext.getString(R.string.video_camera_connect_msg, camera.getSsid());
         updateMessage(msg);
         Logger.get().d(LOG_TAG, "tryToConnectToCameras(): " + msg);

         String message = "";
         if (mCameraManager.tryToConnectToCamera(camera, true))
         {
            message = mApplicationContext.getString(R.string.video_camera_connect_success, camera.getSsid());
         }
         else
         {
            message = mApplicationContext.getString(R.string.video_camera_connect_failed, camera.getSsid());
         }
         updateMessage(message);
         CommonUtils.printLog(message);
         Logger.get().d(LOG_TAG, "tryToConnectToCameras(): " + message);
         GenUtils.pause(1 * 1000);
      }
      
      // In case of CONNECT_VEHICLE, allow some time for the wifi network to change.
      if(mType == RetrieveVideoSettings.CONNECT_VEHICLE)
      {
         String msg = mApplicationContext.getString(R.string.video_logout_notification_change_network);
         updateMessage(msg);
         Logger.get().d(LOG_TAG, "tryToConnectToCameras(): " + msg);
         GenUtils.pause(5 * 1000);
      }
   }
   
   /**
    * Populate cameras from host.
    * 
    * @param hostCameras List of cameras from host.
    * @param originalCameras List of camera that are saved in the database.
    */
   private void saveCamerasFromHost(List<Camera> hostCameras, List<Camera> originalCameras)
   {
      // Every host camera starts as unavailable with its SSID hidden; only the last communication
      // time is taken over from a stored camera whose host camera SID and vehicle SID both match
      // with ==.
      for (Camera camera : hostCameras)
      {
         camera.setAvailable(false);
         camera.setSsidVisibility(false);
         for (Camera originalCamera : originalCameras)
         {
            if (originalCamera.getHostCameraSid() == camera.getHostCameraSid()
                  && originalCamera.getVehicleSid() == camera.getVehicleSid())
            {
               camera.setLastCommunicationTime(originalCamera.getLastCommunicationTime());
               break;
            }
         }
         // Only a positive return value is copied onto the camera as its SID; otherwise the camera
         // keeps the SID it arrived with.
         long cameraSid = mCameraManager.saveCamera(camera);
         if (cameraSid > 0)
         {
            camera.setCameraSid(cameraSid);
         }
      }
   }

   private void log(String message)
   {
      // The %1$s pattern yields the message text unchanged, with a null message becoming the text
      // null.
      String logMessage = String.format("%1$s", message);
      CommonUtils.printLog(logMessage);
      Logger.get().d(LOG_TAG, logMessage);
   }
}
