/*
 * Runs as a foreground service that creates one DriveManager, starts it with the IDs and
 * credentials delivered in the start intent, and opens the dashboard when the app broadcasts the
 * launch action. createStartIntent packs the parameters into extras under the EXTRA_ keys, and
 * onStartCommand unpacks them under the same keys. onCreate puts up the initial notification, and
 * startDriveManager replaces it with one naming the vehicle and driver. onDestroy stops the
 * manager, unregisters the receiver and clears the static running flag. mDriveManager is shared by
 * the start path, the dashboard receiver and onDestroy, which take mDriveManagerSyncObject before
 * using it.
 */
package com.dorderix.pridatra;

import android.Manifest;
import com.pelrarel.xrsmainlibs.R;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pridatra.DriveException;
import com.pridatra.DriveManager;
import com.pridatra.entities.CredentialEntity;
import com.pridatra.entities.DriverEntity;
import com.pridatra.entities.EntityInfo;
import com.pridatra.entities.FleetEntity;
import com.pridatra.entities.ResellerEntity;
import com.pridatra.entities.VehicleEntity;
import com.pridatra.providers.ExceptionReceiver;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pridatra.contract.PridatraParameters;

import java.util.Locale;

import org.json.JSONException;

/**
 * Foreground service that owns the DriveManager for the SDK integration and shows the Pridatra
 * dashboard on request.
 */
public class PridatraService extends Service {
    private static final String LOG_TAG = PridatraService.class.getSimpleName();

    /**
     * Extra keys shared by createStartIntent and onStartCommand; a key changed in one place must
     * change in the other, or the value arrives as null (or 0 for the paddings).
     */
    static final String EXTRA_RESELLER_ID = "resellerId";
    static final String EXTRA_FLEET_ID = "fleetId";
    static final String EXTRA_DRIVER_ID = "driverId";
    static final String EXTRA_VEHICLE_ID = "vehicleId";
    static final String EXTRA_USER_ID = "userId";
    static final String EXTRA_USER_TOKEN = "userToken";
    static final String EXTRA_PADDING_TOP = "topPadding";
    static final String EXTRA_PADDING_BOTTOM = "bottomPadding";
    static final String EXTRA_VEHICLE_SID = "vehicleSid";
    static final String EXTRA_COMPANY_LOGIN_ID = "companyLoginId";

    private static final String CHANNEL_ID  = "pridatra";
    private static final String CHANNEL_NAME = "Pridatra";
    private static final String CHANNEL_DESCRIPTION = "Pridatra";
    /**
     * startForeground and the later notify both use this ID, so the later notification replaces
     * the first instead of adding a second.
     */
    private static final int NOTIFICATION_ID = R.id.pridatra_notification;

    public static final String DASHBOARD_LAUNCH_ACTION = "com.dorderix.pridatra.LaunchDashboard";

    private DriveManager mDriveManager;
    /**
     * Guards mDriveManager across onStartCommand, the dashboard receiver and onDestroy.
     */
    private final Object mDriveManagerSyncObject = new Object();

    private final IBinder mBinder = new PridatraServiceBinder();

    private Context mApplicationContext;

    /**
     * Lets onDestroy unregister only when onStartCommand reached registration; unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mReceiverRegistered = false;

    private final IntentFilter mLaunchDashboardFilter = new IntentFilter(PridatraService.DASHBOARD_LAUNCH_ACTION);

    private final BroadcastReceiver mLaunchDashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents whose action differs from the filter's single action.
            if (!mLaunchDashboardFilter.matchAction(intent.getAction())) {
                return;
            }

            synchronized (mDriveManagerSyncObject) {
                if (mDriveManager != null) {
                    Logger.get().d(LOG_TAG, "Showing dashboard");
                    // Runs under the lock so onDestroy cannot null the manager between the check
                    // and this call.
                    mDriveManager.showScreen("dashboard", "dashboard");
                } else {
                    Logger.get().w(LOG_TAG, "Unable to display dashboard because the driver manager isn't initialized");
                    Toast.makeText(context.getApplicationContext(), R.string.pridatra_service_is_not_running, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Static, so it reflects the last service instance that set it; showDashboard in Pridatra
     * reads it without a service reference.
     */
    private static boolean mIsRunning = false;

    /**
     * Copies all ten parameters into extras; the two paddings are read back as ints and the rest
     * as strings.
     */
    public static Intent createStartIntent(Context context, PridatraParameters parameters) {
        Intent intent = new Intent(context, PridatraService.class);
        intent.putExtra(EXTRA_RESELLER_ID, parameters.getResellerId());
        intent.putExtra(EXTRA_FLEET_ID, parameters.getFleetId());
        intent.putExtra(EXTRA_DRIVER_ID, parameters.getDriverId());
        intent.putExtra(EXTRA_VEHICLE_ID, parameters.getVehicleId());
        intent.putExtra(EXTRA_USER_ID, parameters.getUserId());
        intent.putExtra(EXTRA_USER_TOKEN, parameters.getUserToken());
        intent.putExtra(EXTRA_PADDING_TOP, parameters.getTopPadding());
        intent.putExtra(EXTRA_PADDING_BOTTOM, parameters.getBottomPadding());
        intent.putExtra(EXTRA_COMPANY_LOGIN_ID, parameters.getCompanyLoginId());
        intent.putExtra(EXTRA_VEHICLE_SID, parameters.getVehicleSid());
        return intent;
    }

    public static boolean isRunning() {
        return mIsRunning;
    }

    public static void setRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    /**
     * Binding returns PridatraServiceBinder, whose getService gives in-process callers this
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class PridatraServiceBinder extends Binder {
        public PridatraService getService() {
            return PridatraService.this;
        }
    }

    /**
     * Static nested, so it holds no reference to the service; it runs the base handling first and
     * then logs the exception type, message and error code, formatted with Locale.US.
     */
    private static class ServiceExceptionReceiver extends ExceptionReceiver {
        @Override
        public void receiveException(DriveException exception) {
            super.receiveException(exception);
            Logger.get().e(LOG_TAG,
                    String.format(Locale.US, "Service Exception Type: %s Message: %s Code: %d",
                    exception.getExceptionType(), exception.getMessage(), exception.getErrorCode()));
        }
    }

    @Override
    public void onCreate()  {
        // The ID is printed in hex with at least four digits, e.g. 255 becomes 0x00FF.
        Logger.get().d(LOG_TAG, String.format(Locale.US, "onCreate(): start, notification ID: 0x%1$04X", NOTIFICATION_ID));
        super.onCreate();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel ID. The channel has no sound, so the ongoing notification and its later update
        // stay silent.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create new notification channel
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_intrip)
                .setOngoing(true)
                .setContentTitle(CHANNEL_NAME).build();
        // Called in onCreate so that the foreground requirement of startForegroundService is met
        // before any start work, which may fail or take time.
        startForeground(NOTIFICATION_ID, notification);
        Logger.get().v(LOG_TAG, "onCreate: complete");
    }

    @Override
    public void onDestroy() {
        Logger.get().v(LOG_TAG, "onDestroy: start");
        // Stopping under the lock keeps the dashboard receiver from calling showScreen on a
        // manager that is being torn down.
        synchronized (mDriveManagerSyncObject) {
            if (mDriveManager != null) {
                mDriveManager.stop();
                mDriveManager = null;
            }
        }
        if (mReceiverRegistered) {
            mApplicationContext.unregisterReceiver(mLaunchDashboardReceiver);
            mReceiverRegistered = false;
        }
        // Clears the static flag so Pridatra.showDashboard shows its not-running toast instead of
        // broadcasting.
        setRunning(false);
        // Removes the ongoing notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        Logger.get().v(LOG_TAG, "onDestroy: complete");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Taken from the container on each start; onDestroy uses it to unregister the receiver.
        mApplicationContext = Container.getInstance().resolve(Context.class);

        // A null intent arrives when the system recreates the sticky service after killing it;
        // nothing is rebuilt then, so the manager and receiver stay absent until a new start
        // intent comes.
        if (intent == null) {
            return START_STICKY;
        }

        if (!allPermissionsGranted()) {
            Logger.get().w(LOG_TAG, "onStartCommand: Stopping service because not all permissions are granted");
            stopSelf();
        }

        try {
            PridatraParameters parameters = new PridatraParameters();
            parameters.setResellerId(intent.getStringExtra(EXTRA_RESELLER_ID));
            parameters.setFleetId(intent.getStringExtra(EXTRA_FLEET_ID));
            parameters.setDriverId(intent.getStringExtra(EXTRA_DRIVER_ID));
            parameters.setVehicleId(intent.getStringExtra(EXTRA_VEHICLE_ID));
            parameters.setUserId(intent.getStringExtra(EXTRA_USER_ID));
            parameters.setUserToken(intent.getStringExtra(EXTRA_USER_TOKEN));
            // Paddings default to 0 when the extras are missing.
            parameters.setTopPadding(intent.getIntExtra(EXTRA_PADDING_TOP, 0));
            parameters.setBottomPadding(intent.getIntExtra(EXTRA_PADDING_BOTTOM, 0));
            parameters.setCompanyLoginId(intent.getStringExtra(EXTRA_COMPANY_LOGIN_ID));
            parameters.setVehicleSid(intent.getStringExtra(EXTRA_VEHICLE_SID));


            // startDriveManager catches its own errors and calls stopSelf itself, so execution
            // continues here to register the receiver and set the flag even when no manager was
            // created.
            startDriveManager(getApplicationContext(), parameters);

            // API 34 requires an explicit exported or not-exported flag for context-registered
            // receivers that are not for system broadcasts. It is registered as not exported, so
            // only broadcasts from this app reach it.
            mApplicationContext.registerReceiver(mLaunchDashboardReceiver, mLaunchDashboardFilter, Context.RECEIVER_NOT_EXPORTED);
            mReceiverRegistered = true;

            // Reached only after registration returns; an exception above skips it and leaves the
            // flag at its previous value.
            setRunning(true);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "onStartCommand: failed", e);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // the null intent handled above.
        return START_STICKY;
    }

    private void startDriveManager(final Context context, final PridatraParameters parameters) {
        Logger.get().d(LOG_TAG, "startDriveManager: Parameters " + parameters.toString());
        try {
            Logger.get().v(LOG_TAG, "startDriveManager: Start");
            // Double-checked: the outer test skips the lock once a manager exists, and the inner
            // test keeps two callers from both creating one. The manager is built once per service
            // instance, but start below runs on every start command.
            if (mDriveManager == null) {
                synchronized(mDriveManagerSyncObject) {
                    if (mDriveManager == null) {
                        final String serviceUrl = BuildConfig.DEFAULT_PRIDATRA_URL;
                        // The URL comes from BuildConfig, fixed at build time, not from the
                        // parameters.
                        if (TextUtils.isEmpty(serviceUrl)) {
                            Logger.get().w(LOG_TAG,"startDriveManager: Attempting to create drive manager without configured URL");
                            // Stop the service immediately because this is a fatal error
                            stopSelf();
                            return;
                        }

                        Logger.get().v(LOG_TAG, "startDriveManager: Creating drive manager");
                        // Receives the application context passed from onStartCommand rather than
                        // the service itself.
                        mDriveManager = new DriveManager(serviceUrl, context);
                        mDriveManager.setExceptionReceiver(new ServiceExceptionReceiver());
                        Logger.get().d(LOG_TAG, "startDriveManager: Drive manager created");
                    }
                }
            }

            synchronized (mDriveManagerSyncObject) {
                if (mDriveManager != null) {
                    Logger.get().d(LOG_TAG, "startDriveManager: Starting service");
                    // convertToEntityInfo can throw JSONException; the outer catch then stops the
                    // service.
                    mDriveManager.start(convertToEntityInfo(parameters));
                    Logger.get().v(LOG_TAG, "startDriveManager: Started service");

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Rebuilt with the vehicle ID in the title and the driver ID in the text, then
                    // posted under NOTIFICATION_ID so it replaces the notification from onCreate.
                    Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_intrip)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.pridatra_notification_title_format, parameters.getVehicleId()))
                        .setContentText(getString(R.string.pridatra_notification_text_format, parameters.getDriverId())).build();

                    if (notificationManager != null) {
                        Logger.get().v(LOG_TAG, "startDriveManager: Updating notification");
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    } else {
                        Logger.get().w(LOG_TAG, "startDriveManager: Unable to update notification");
                    }
                } else {
                    Logger.get().w(LOG_TAG, "startDriveManager: Drive manager is not initialized");
                }
            }
        } catch (Exception e) {
            // Stop the service immediately because this is a fatal error
            stopSelf();
            Logger.get().e(LOG_TAG, "startDriveManager: Failed to start service", e);
        }
    }

    /**
     * Maps six of the parameters: user ID and token become the credential, reseller and fleet IDs
     * become external IDs, and driver and vehicle IDs become fleet references. The paddings,
     * company login ID and vehicle SID are not included.
     */
    private static EntityInfo convertToEntityInfo(PridatraParameters parameters) throws JSONException {
        EntityInfo entityInfo = new EntityInfo();

        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setId(parameters.getUserId());
        credentialEntity.setToken(parameters.getUserToken());
        entityInfo.setCredential(credentialEntity);

        ResellerEntity resellerEntity = new ResellerEntity();
        resellerEntity.setExternalId(parameters.getResellerId());
        entityInfo.setReseller(resellerEntity);

        FleetEntity fleetEntity = new FleetEntity();
        fleetEntity.setExternalId(parameters.getFleetId());
        entityInfo.setFleet(fleetEntity);

        DriverEntity driverEntity = new DriverEntity();
        driverEntity.setFleetRef(parameters.getDriverId());
        entityInfo.setDriver(driverEntity);

        VehicleEntity vehicleEntity = new VehicleEntity();
        vehicleEntity.setFleetRef(parameters.getVehicleId());
        entityInfo.setVehicle(vehicleEntity);

        return entityInfo;
    }

    private boolean allPermissionsGranted() {
        // All three must be granted. INTERNET and WAKE_LOCK are normal permissions, granted at
        // install when declared, while ACCESS_FINE_LOCATION must be granted by the user at runtime
        // on Android 6 and later.
        boolean granted =
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return granted;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Logger.get().d(LOG_TAG, "PridatraService onTimeout callback triggered, stopping service");
        stopSelf();
    }
}
