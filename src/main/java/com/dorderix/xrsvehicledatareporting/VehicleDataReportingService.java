/*
 * Runs as a foreground Android service that drains a queue of vehicle data items owned by a
 * reporting manager and posts one item at a time to a device integrator HTTP endpoint.
 * onStartCommand creates the manager once and starts it, refreshes the ongoing notification, then
 * replaces two RxJava loops: an hourly configuration poll and a posting loop. The configuration
 * handler stores the result, restarts the manager, publishes relay keyword changes and stops the
 * service when reporting is disabled. The posting loop removes the head item once the server
 * accepts or permanently rejects it, then waits an interval chosen from queue size, last response
 * and driver association. The manager reference is shared across threads under one lock object,
 * and both loops live in one composite disposable that is cleared on each start and disposed in
 * onDestroy.
 */
package com.dorderix.xrsvehicledatareporting;

import android.app.Notification;
import com.pelrarel.xrsmainlibs.R;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonSyntaxException;
import com.dorderix.busevents.contract.application.ObcConfigurationChangeRequested;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrsvehicledatareporting.api.DeviceIntegratorService;
import com.dorderix.xrsvehicledatareporting.api.IDeviceIntegratorServiceClient;
import com.dorderix.xrsvehicledatareporting.api.data.model.CompressedDataSetData;
import com.dorderix.xrsvehicledatareporting.api.data.model.ConfigurationData;
import com.dorderix.xrsvehicledatareporting.api.data.model.EquipmentProfileData;
import com.dorderix.xrsvehicledatareporting.contract.IVehicleDataReporting;
import com.dorderix.xrsvehicledatareporting.contract.VehicleDataReportingParameters;
import com.dorderix.xrsvehicledatareporting.data.model.VehicleData;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Response;

public class VehicleDataReportingService extends Service
{
	/**
	 * Posting interval used after a successful post while the queue holds at least
	 * FASTER_QUEUE_POSTING_MINIMUM_QUEUE_SIZE items; it is also the delay before the first cycle.
	 */
	private static final int FASTER_QUEUE_POSTING_INTERVAL_MILLISECONDS = 200;
	/**
	 * Threshold for fast posting: a queue of 3 after a success waits 200 ms, while a queue of 2
	 * falls back to the normal or unassociated interval.
	 */
	private static final int FASTER_QUEUE_POSTING_MINIMUM_QUEUE_SIZE = 3;

	/**
	 * The configuration poll fires at once (zero initial delay) and then every 60 minutes.
	 */
	private static final int RETRIEVE_EQUIPMENT_PROFILE_INTERVAL_MINUTES = 60;
	private static final int RETRIEVE_EQUIPMENT_PROFILE_INITIAL_DELAY_MINUTES = 0;

	/**
	 * Extra keys written by createStartIntent and read back by onStartCommand; both sides must use
	 * the same constants.
	 */
	private static final String EXTRA_URL = "URL";
	private static final String EXTRA_DRIVER_ID = "DriverID";
	private static final String EXTRA_VEHICLE_ID = "VehicleID";
	private static final String EXTRA_DEVICE_ID = "DeviceID";

	/**
	 * Seed value of the posting loop's shared interval, read by repeatWhen until the first
	 * emission or completion recomputes it.
	 */
	private static final int INITIAL_QUEUE_POSTING_DELAY_MILLISECONDS = FASTER_QUEUE_POSTING_INTERVAL_MILLISECONDS;

	/**
	 * Packs the start parameters into intent extras by key, so putExtra order does not matter;
	 * onStartCommand rebuilds the parameters from the same keys.
	 */
	public static Intent createStartIntent(Context context, VehicleDataReportingParameters parameters)
	{
		Intent intent = new Intent(context, VehicleDataReportingService.class);
		intent.putExtra(EXTRA_URL, parameters.getUrl());
		intent.putExtra(EXTRA_DEVICE_ID, parameters.getDeviceId());
		intent.putExtra(EXTRA_DRIVER_ID, parameters.getDriverId());
		intent.putExtra(EXTRA_VEHICLE_ID, parameters.getVehicleId());
		return intent;
	}

	/**
	 * The normal time interval in milliseconds for posting vehicle data.
	 */
	private static final int NORMAL_QUEUE_POSTING_INTERVAL_MILLISECONDS = 60000; // one minute

	/**
	 * For errors returned from post end points, this is a standard try again interval.
	 */
	private static final int POSTING_ERROR_RETRY_INTERVAL_MILLISECONDS = 60000; // one minute

	/**
	 * Time interval for posting vehicle data not associated to any driver.
	 */
	private static final int UNASSOCIATED_DRIVER_POSTING_INTERVAL_MILLISECONDS = 15 * 60000; // 15 minutes

	/**
	 * Driver ID sent to the server when the item has no usable driver, including the unassigned
	 * marker below.
	 */
	private static final String NULL_DRIVER_ID = "";
	/**
	 * Marker driver ID on queued items meaning no driver; compared case-insensitively and replaced
	 * by NULL_DRIVER_ID before posting.
	 */
	private static final String DEFAULT_UNASSIGNED_EVENT_USER = "-999";

	/**
	 * Cap passed to trim on the queue before every posting cycle.
	 */
	private static final int MAX_QUEUE_SIZE = 5040; // maximum number of items kept in the queue
	/**
	 * A queue-size warning is logged only when the queue holds more than 60 items and more than 10
	 * minutes have passed since the previous warning; otherwise the size goes to the quieter log
	 * level.
	 */
	private static final int QUEUE_SIZE_WARNING_MINIMUM_SIZE = 60;
	private static final int QUEUE_SIZE_WARNING_FREQUENCY_MINUTES = 10;
	private static final String LOG_TAG = VehicleDataReportingService.class.getSimpleName();
	/**
	 * Device type value that selects the branch reporting by vehicle ID and carrying the device
	 * type in convertToCompressedDataSetData.
	 */
	public static final String XRS_RELAY_RNA = "Relay";

	/**
	 * Keys of the keyword map published in requestRelayConfigurationChange, each set to "1" or
	 * "0"; the performance flag drives four keys and the fault flag drives the other four.
	 */
	private static final String KWD_FAULTMON_ENABLE = "fmoe";
	private static final String KWD_PERFMON_ENABLE = "perfoe";

	private static final String KWD_CDS_FAULT_BLOCK_ENABLE = "cdsfoe";

	private static final String KWD_CDS_LO_BLOCK_ENABLE = "cdslofoe";

	private static final String KWD_CDS_HI_BLOCK_ENABLE = "cdshifoe";

	private static final String KWD_CDS_LOC_BLOCK_ENABLE = "cdslocoe";

	private static final String KWD_CDS_SNAP_BLOCK_ENABLE = "cdssnapoe";

	private static final String KWD_CDS_DEVICE_INFO_BLOCK_ENABLE = "cdsdevoe";

	/**
	 * Gets the code returned from the XRS CDS posting end point for a permanent error.
	 */
	private static final int CDS_POST_PERMANENT_ERROR_CODE = 440;

	/**
	 * For calls into the CDS post end point which threw an exception in the client, this is what it should be
	 * treated as.
	 */
	private static final int CDS_POST_CLIENT_EXCEPTION_CODE = 441;
	/**
	 * One ID is shared by notify, startForeground and updateNotification, so each call replaces
	 * the same notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = R.id.vehicle_data_reporting_notification;

	/**
	 * Channel created in onCreate only on API 26 and later, with low importance and no sound.
	 */
	private static final String CHANNEL_ID = "vehicle_data_reporter";
	private static final String CHANNEL_NAME = "VehicleDataReporter";
	private static final String CHANNEL_DESCRIPTION = "Vehicle Data Reporter";

	/**
	 * Lock guarding every read and write of mVehicleDataReportingManager across the main thread,
	 * the io scheduler and the configuration handler.
	 */
	private final Object mVehicleDataReportingManagerSyncObject = new Object();

	/**
	 * Created lazily on the first start command, so it is null before then and after a failed
	 * creation; readers check for null under the lock.
	 */
	private VehicleDataReportingManager mVehicleDataReportingManager;

	/**
	 * Built in onCreate and reused by updateNotification, which depends on onCreate having run
	 * first.
	 */
	private NotificationCompat.Builder mNotificationBuilder;

	/**
	 * Time of the last queue-size warning; it starts one warning period before construction time.
	 */
	private DTDateTime mLastQueueSizeWarning = DTDateTime.now().getDateOffsetByMinutes(0 - QUEUE_SIZE_WARNING_FREQUENCY_MINUTES);

	/**
	 * Holds the configuration poll and the posting loop; clear removes them on each start command
	 * and dispose ends them in onDestroy.
	 */
	private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
	/**
	 * Returned from onBind so that in-process callers can get the service instance through
	 * getService.
	 */
	private final LocalBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind (Intent intent)
	{
		return mBinder;
	}

	/**
	 * Binder for in-process clients, exposing only the running service instance.
	 */
	class LocalBinder extends Binder
	{
		VehicleDataReportingService getService()
		{
			return VehicleDataReportingService.this;
		}
	}

	/**
	 * Creates the silent low-importance channel on API 26 and later, posts a starting
	 * notification, enters the foreground with that same notification, then tells the
	 * IVehicleDataReporting resolved from the container that the service exists.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		Logger.get().v(LOG_TAG, String.format(Locale.US, "onCreate(): Starting..., notification ID: 0x%1$04X", NOTIFICATION_ID));

		Logger.get().v(LOG_TAG, "onCreate(): Creating notification...");
		// The manager may be null; channel creation and notify are then skipped, but
		// startForeground still runs with the built notification.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
				channel.setDescription(CHANNEL_DESCRIPTION);
				channel.setSound(null, null);
				mNotificationManager.createNotificationChannel(channel);
			}
		}

		mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
		mNotificationBuilder
				.setOngoing(true)
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setContentTitle(getString(R.string.vehicle_data_reporting_notification_starting_title))
				.setContentText(getString(R.string.vehicle_data_reporting_notification_starting_text));

		Notification notification = mNotificationBuilder.build();
		if (mNotificationManager != null)
		{
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}

		// start in the foreground with the android imposed notification
		Logger.get().z(LOG_TAG, "onCreate(): Starting in the foreground...");
		startForeground(NOTIFICATION_ID, notification);

		// Notify the reporting component that the service has been created.
		IVehicleDataReporting vehicleDataReporting = Container.getInstance().resolve(IVehicleDataReporting.class);
		// Done last so the reporting component sees a service that is already in the foreground.
		vehicleDataReporting.onServiceCreated(this);

		Logger.get().v(LOG_TAG, "onCreate(): completed");
	}

	/**
	 * Stops the manager under the lock, ends both Rx loops and removes the foreground
	 * notification.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Logger.get().v(LOG_TAG, "onDestroy(): Starting...");

		synchronized (mVehicleDataReportingManagerSyncObject)
		{
			if (mVehicleDataReportingManager != null)
			{
				Logger.get().d(LOG_TAG, "onDestroy(): Stopping the vehicle data reporting manager with " + mVehicleDataReportingManager.getDataQueue().size() + " items in queue");
				mVehicleDataReportingManager.stop();
			}
		}

		// After dispose, any disposable later added to the set is disposed immediately, so loops
		// cannot restart on this instance.
		mCompositeDisposable.dispose();

		stopForeground(true); //deletes the notification.

		Logger.get().v(LOG_TAG, "onDestroy(): completed");
	}

	/**
	 * On each start command it creates the manager if needed, starts it, updates the notification
	 * and replaces both Rx loops with ones built from this intent's parameters. It returns
	 * START_REDELIVER_INTENT so that a restarted service gets the same parameters again.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		Logger.get().z(LOG_TAG, "onStartCommand(): Starting...");

		super.onStartCommand(intent, flags, startId);

		// Without an intent there are no parameters, so nothing is started or replaced.
		if(intent == null)
		{
			Log.e(LOG_TAG, "onStartCommand called with null intent");
			return START_STICKY;
		}

		// The manager constructor can throw IOException; the service then stops itself while still
		// asking for the intent to be redelivered.
		try
		{
			// avoid thread pooling conflict using double-lock strategy
			if (mVehicleDataReportingManager == null)
			{
				synchronized (mVehicleDataReportingManagerSyncObject)
				{
					if (mVehicleDataReportingManager == null)
					{
						mVehicleDataReportingManager = new VehicleDataReportingManager( getApplicationContext(), Container.getInstance().resolve(IPubSub.class));
					}
				}
			}
		}
		catch (IOException e)
		{
			Logger.get().e(LOG_TAG, "onStartCommand(): Failed to create VehicleDataReportingManager", e);

			stopSelf();
			return START_REDELIVER_INTENT;
		}

		// start runs under the lock so it cannot interleave with onDestroy stopping the manager.
		synchronized (mVehicleDataReportingManagerSyncObject)
		{
			if (mVehicleDataReportingManager == null)
			{
				Logger.get().w(LOG_TAG, "onStartCommand(): Null reporting manager");
				stopSelf();
				return START_REDELIVER_INTENT;
			}

			// Called on each start command, including when the manager already existed from an
			// earlier one.
			mVehicleDataReportingManager.start(getApplicationContext());
		}

		// Constructor order is URL, driver, vehicle, device, which differs from the order in
		// createStartIntent; the values are matched by key.
		VehicleDataReportingParameters parameters = new VehicleDataReportingParameters(
				intent.getStringExtra(EXTRA_URL),
				intent.getStringExtra(EXTRA_DRIVER_ID),
				intent.getStringExtra(EXTRA_VEHICLE_ID),
				intent.getStringExtra(EXTRA_DEVICE_ID));

		Logger.get().d(LOG_TAG, "onStartCommand(): Updating notification");

		updateNotification(parameters);

		Logger.get().d(LOG_TAG, "onStartCommand(): Retrieving configuration...");

		// clear, unlike dispose, leaves the set usable so the two new subscriptions can be added.
		mCompositeDisposable.clear();
		retrieveAndHandleConfiguration(parameters);

		Logger.get().z(LOG_TAG, "onStartCommand(): Starting to post data...");

		// Each start command replaces the configuration poll and posting loop in the
		// disposable set; they run until the next start command or until the service is destroyed.
		postVehicleDataOnRepeat(parameters);

		Logger.get().d(LOG_TAG, "onStartCommand(): completed");

		return START_REDELIVER_INTENT;
	}

	/**
	 * Updates the foreground notification with the vehicle ID and the driver ID.
	 * @param parameters Start parameters for the data-collector
	 */
	public void updateNotification(VehicleDataReportingParameters parameters)
	{
		// An empty or null driver ID shows the not-applicable text in place of a driver; the title
		// always shows the vehicle ID.
		boolean isAssociatedToDriver = true;
		if(StringUtils.isEmpty(parameters.getDriverId()))
		{
			Logger.get().v(LOG_TAG, "updateNotification(): Vehicle data reporting is not associated to a driver");
			isAssociatedToDriver = false;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationBuilder.setContentTitle(getString(R.string.vehicle_data_reporting_notification_title_format, parameters.getVehicleId()));

		if (isAssociatedToDriver)
		{
			Logger.get().d(LOG_TAG, "updateNotification(): Vehicle data reporting is associated to a driver");
			mNotificationBuilder.setContentText(getString(R.string.vehicle_data_reporting_notification_text_format, parameters.getDriverId()));
		}
		else
		{
			mNotificationBuilder.setContentText(getString(R.string.vehicle_data_reporting_notification_text_format, getString(R.string.vehicle_data_reporting_notification_text_driver_not_applicable)));
		}

		// update the notification
		Notification notification = mNotificationBuilder.build();
		if (notificationManager != null)
		{
			Logger.get().v(LOG_TAG, "updateNotification(): Notification updated");
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
		else
		{
			Logger.get().w(LOG_TAG, "updateNotification(): Unable to update notification");
		}
	}

	/**
	 * Create an observable that emits the vehicle data reporting queue when it is not empty and then completes.
	 * The onComplete method is called to repeat the {@link #postVehicleDataOnRepeat} method.
	 *
	 * @return An observable with the vehicle data reporting queue for repeat.
	 */
	public Observable<VehicleDataQueue> createObserveVehicleDataQueue()
	{
		// Each subscription emits the manager's queue object at most once, and only when it is
		// non-empty, then completes. The completion is what drives the repeat in
		// postVehicleDataOnRepeat. A null manager or queue only logs and completes, and an
		// exception is signalled through onError.
		return Observable.create(new ObservableOnSubscribe<VehicleDataQueue>()
		{
			@Override
			public void subscribe(ObservableEmitter<VehicleDataQueue> e)
			{
				try
				{
					// avoid thread pooling conflict
					VehicleDataQueue vehicleDataQueue = null;
					// Only the reference is taken under the lock; size checks and emission happen
					// outside it.
					synchronized(mVehicleDataReportingManagerSyncObject)
					{
						if (mVehicleDataReportingManager != null)
						{
							vehicleDataQueue = mVehicleDataReportingManager.getDataQueue();
						}
						else
						{
							Logger.get().w(LOG_TAG, "observeVehicleDataQueue(): Vehicle reporting manager is null.");
						}
					}
					if (vehicleDataQueue != null)
					{
						if (vehicleDataQueue.size() > 0)
						{
							// Example: a size of 61 with 11 minutes since the last warning logs a
							// warning and resets the timestamp; a size of 61 after 5 minutes only
							// logs at the verbose level.
							if (vehicleDataQueue.size() > QUEUE_SIZE_WARNING_MINIMUM_SIZE && Math.abs(DTDateTime.now().getDiffInMinutes(mLastQueueSizeWarning)) > QUEUE_SIZE_WARNING_FREQUENCY_MINUTES)
							{
								Logger.get().w(LOG_TAG, "observeVehicleDataQueue(): WARNING queue size: " + vehicleDataQueue.size());
								mLastQueueSizeWarning = DTDateTime.now();
							}
							else
							{
								Logger.get().z(LOG_TAG, "observeVehicleDataQueue(): queue size: " + vehicleDataQueue.size());
							}

							e.onNext(vehicleDataQueue);
						}
						else
						{
							Logger.get().z(LOG_TAG, "observeVehicleDataQueue(): queue empty ");
						}
					}
					else
					{
						Logger.get().w(LOG_TAG, "observeVehicleDataQueue(): queue is null");
					}
				}
				catch (Exception ex)
				{
					Logger.get().e(LOG_TAG, "observeVehicleDataQueue(): subscribe error", ex);
					e.onError(ex);
				}
				e.onComplete();
			}
		});
	}

	/**
	 * Get the vehicle data from the queue and post them to the VDMS service. After the response is received,
	 * remove the vehicle data item from the queue.
	 *
	 * This will take a queue observable provided by {@link #createObserveVehicleDataQueue} and use it with an observer.
	 *
	 * @param parameters Start parameters for the data-collector
	 */
	public void postVehicleDataOnRepeat(VehicleDataReportingParameters parameters)
	{
		// Builds one repeating cycle: read the queue, post its head item, handle the response on
		// the main thread, wait an interval, resubscribe. The loop runs until the next start
		// command clears it, or until the service is destroyed.
		Logger.get().d(LOG_TAG,"postVehicleDataOnRepeat(): parameters: " + parameters);

		// One-element arrays let the lambdas share mutable state. The observer writes
		// responseIsSuccessful on the main thread; doOnNext and doOnComplete read it on the io
		// scheduler to set timeInterval, which repeatWhen reads.
		final int[] timeInterval = {INITIAL_QUEUE_POSTING_DELAY_MILLISECONDS};
		final boolean[] responseIsSuccessful = {true};

		// switchMap keeps only the latest post. When the next cycle emits before a response
		// arrives, the pending post is disposed without a response, so its item is not removed and
		// stays at the head for the following cycle.
		Disposable disposable = createObserveVehicleDataQueue()
				.onErrorResumeNext(Observable.empty())
				.doOnNext(vehicleDataQueue ->
					timeInterval[0] = determineIntervalInMilliseconds(vehicleDataQueue.size(), responseIsSuccessful[0], !StringUtils.isEmpty(parameters.getDriverId())))
				.doOnComplete(() ->
				{
					// avoid thread pooling conflict
					VehicleDataQueue vehicleDataQueue = null;
					synchronized(mVehicleDataReportingManagerSyncObject)
					{
						if (mVehicleDataReportingManager != null)
						{
							vehicleDataQueue = mVehicleDataReportingManager.getDataQueue();
						}
						else
						{
							Logger.get().w(LOG_TAG, "postVehicleDataOnRepeat(): vehicle reporting manager is null");
						}
					}

					if (vehicleDataQueue != null)
					{
						// Recomputed at completion from the current size, for example 5 items
						// after a success gives 200 ms, and an empty queue with no driver after a
						// success gives 900000 ms.
						timeInterval[0] = determineIntervalInMilliseconds(vehicleDataQueue.size(), responseIsSuccessful[0], !StringUtils.isEmpty(parameters.getDriverId()));
					}
					else
					{
						// A null manager or queue is treated as an empty queue when choosing the
						// wait.
						timeInterval[0] = determineIntervalInMilliseconds(0, responseIsSuccessful[0], !StringUtils.isEmpty(parameters.getDriverId()));
					}
				})
				.repeatWhen(completed -> completed.switchMap((obj) -> {
					// Each completion starts a timer for the current interval, and the timer's
					// tick resubscribes the queue observable.
					Logger.get().z(LOG_TAG, "postVehicleDataOnRepeat(): Waiting " + timeInterval[0] + "ms");
					return Observable.timer(timeInterval[0], TimeUnit.MILLISECONDS);
				}))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.switchMap(vehicleDataQueue -> {
					try
					{
						Logger.get().z(LOG_TAG, "postVehicleDataOnRepeat(): grooming queue");
						// trim can throw IOException; the catch below then removes the head item.
						groomQueue(vehicleDataQueue);

						// We always attempt to handle a peek, safely, under all circumstances.
						VehicleData vehicleData = peek(vehicleDataQueue);

						Logger.get().z(LOG_TAG, "postVehicleDataOnRepeat(): validating item");
						// A null here covers a corrupt head item that peek swallowed; it is
						// removed without posting.
						if (vehicleData != null && isValid(vehicleData))
						{
							Logger.get().z(LOG_TAG, "postVehicleDataOnRepeat(): converting item to data");
							CompressedDataSetData compressedDataSetData = convertToCompressedDataSetData(vehicleData, parameters);

							Logger.get().v(LOG_TAG, "postVehicleDataOnRepeat(): Posting data " + compressedDataSetData);

							// Determine version in order to use correct endpoint
							Observable<Response<ResponseBody>> postCall = compressedDataSetData.getVersion() == CompressedDataSetData.CompressedDataSetVersion.V1
									? DeviceIntegratorService.createClient(parameters.getUrl()).postCompressedDataSetV1(compressedDataSetData)
									: DeviceIntegratorService.createClient(parameters.getUrl()).postCompressedDataSetV2(compressedDataSetData);

							// Posting exceptions are turned into an error response with the client exception code,
							// so the stream keeps running.
							return postCall.onErrorReturn((throwable) -> {
								// A failed request becomes an unsuccessful response with code 441,
								// so the observer keeps the item and the next wait uses the error
								// retry interval.
								Logger.get().e(LOG_TAG, "postVehicleDataOnRepeat(): CDS posting exception " + throwable.getClass().getSimpleName(), throwable);
								return Response.error(CDS_POST_CLIENT_EXCEPTION_CODE, ResponseBody.create(MediaType.parse("text/plain"), throwable.getClass().getSimpleName() + " " + throwable.getMessage()));
							});
						}
						else
						{
							Logger.get().i(LOG_TAG, "postVehicleDataOnRepeat(): removing null or invalid item.");
							// Returning empty produces no response, so responseIsSuccessful keeps
							// its previous value for the next interval.
							vehicleDataQueue.remove();
							return Observable.empty();
						}
					}
					catch (Exception ex)
					{
						// Any exception other than a failed peek discards the head item so the
						// rest of the queue can still be posted.
						Logger.get().e(LOG_TAG, "postVehicleDataOnRepeat(): Exception while attempting to post data. Removing item.", ex);

						try
						{
							// remove itself may fail, for example on a damaged queue; that failure
							// is only logged.
							vehicleDataQueue.remove();
						} catch (Exception ex2) {
							Logger.get().e(LOG_TAG, "postVehicleDataOnRepeat(): Exception while attempting to remove item due to posting exception", ex2);
						}

						return Observable.empty();
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<Response<ResponseBody>> ()
				{
					// Removes the head item on success or on code 440; any other code, including
					// 441, keeps it for a retry. Only success sets the flag to true, so a 440
					// removes the item yet still selects the one-minute retry wait.
					@Override
					public void onNext(Response<ResponseBody> responseBodyResponse)
					{
						Logger.get().v(LOG_TAG, "postVehicleDataOnRepeat(): received response code: " + responseBodyResponse.code());
						responseIsSuccessful[0] = responseBodyResponse.isSuccessful();

						if(responseBodyResponse.isSuccessful() || responseBodyResponse.code() == CDS_POST_PERMANENT_ERROR_CODE)
						{
							try
							{
								// avoid thread pooling conflict
								VehicleDataQueue vehicleDataQueue = null;
								// The queue is fetched again from the manager and its head
								// removed, relying on that head still being the item that was just
								// posted.
								synchronized(mVehicleDataReportingManagerSyncObject)
								{
									if (mVehicleDataReportingManager != null)
									{
										vehicleDataQueue = mVehicleDataReportingManager.getDataQueue();
									}
									else
									{
										Logger.get().w(LOG_TAG, "postVehicleDataOnRepeat(): vehicle reporting manager is null");
									}
								}
								if(vehicleDataQueue != null)
								{
									if (vehicleDataQueue.size() > 0)
									{
										Logger.get().v(LOG_TAG,"postVehicleDataOnRepeat(): item removed from the queue with code " + responseBodyResponse.code());
										vehicleDataQueue.remove();
									}
									else
									{
										Logger.get().w(LOG_TAG,"postVehicleDataOnRepeat(): unable to remove item from empty queue with code " + responseBodyResponse.code());
									}
								}
								else
								{
									Logger.get().w(LOG_TAG,"postVehicleDataOnRepeat(): unable to remove item from null queue with code " + responseBodyResponse.code());
								}
							}
							catch (IOException e)
							{
								Logger.get().e(LOG_TAG, "postVehicleDataOnRepeat(): Cannot remove vehicle data from the queue", e);
							}
						}
						else
						{
							try
							{
								// Reading the error body consumes it, and that read can throw
								// IOException.
								Logger.get().w(LOG_TAG, "postVehicleDataOnRepeat(): Received error response: " + (responseBodyResponse.errorBody() != null ? responseBodyResponse.errorBody().string() : null));
							}
							catch (IOException ex)
							{
								Logger.get().e(LOG_TAG, "postVehicleDataOnRepeat(): Unable to read error response", ex);
							}
						}
					}

					@Override
					public void onError(Throwable e)
					{
						// An error ends this subscription, so no posting happens until the next
						// start command builds a new loop.
						Logger.get().e(LOG_TAG,"postVehicleDataOnRepeat(): Vehicle data set emitting error", e);
						dispose();
					}

					@Override
					public void onComplete()
					{
						Logger.get().d(LOG_TAG, "postVehicleDataOnRepeat(): Vehicle data complete");
					}
				});

		mCompositeDisposable.add(disposable);
    }

	/**
	 * Returns null for malformed JSON or I/O failures; any other exception propagates to the
	 * caller's catch, which removes the head item.
	 */
	private VehicleData peek(VehicleDataQueue vehicleDataQueue)
	{
		VehicleData vehicleData = null;
		try
		{
			vehicleData = vehicleDataQueue.peek();
		}
		catch (JsonSyntaxException | IOException e)
		{
			// A corrupted item yields null, which is then removed from the queue.
			Logger.get().e(LOG_TAG, "getPeekItemFromQueue(): CDS bundle coming from Relay is corrupted (malformed JSON)", e);
		}
		return vehicleData;
	}

	/**
	 * Runs on every posting cycle, so the cap is applied before each post.
	 */
	private void groomQueue(VehicleDataQueue vehicleDataQueue) throws IOException
	{
		// Set the upper ceiling for queue size before posting anything new.
		vehicleDataQueue.trim(MAX_QUEUE_SIZE);
	}

	/**
	 * Example: an item driver ID of "-999", null or empty is sent as NULL_DRIVER_ID, while any
	 * other value is sent unchanged. The item bytes are serialized to a string payload.
	 */
	private CompressedDataSetData convertToCompressedDataSetData(VehicleData vehicleData, VehicleDataReportingParameters parameters)
	{
		String vehicleDataBytesSerialized = ByteArrayConverter.serialize(vehicleData.getBytes());

		String driverId = NULL_DRIVER_ID;
		if(!StringUtils.isEmpty(vehicleData.getDriverId()) && !DEFAULT_UNASSIGNED_EVENT_USER.equalsIgnoreCase(vehicleData.getDriverId()))
		{
			driverId = vehicleData.getDriverId();
		}

		final CompressedDataSetData compressedDataSetData;

		final String deviceType = vehicleData.getDeviceType();
		final String vehicleDataName = vehicleData.getVehicleName();
		final String vehicleDataId = vehicleData.getVehicleId();
		final String deviceId = parameters.getDeviceId();
		// On the relay branch the item's vehicle ID is sent in the identifier slot where other
		// devices send the configured device ID.
		final String vin = vehicleDataId;

		// Relay devices are reported by vehicle ID and carry the device type; all other devices
		// are reported by the device ID from the start parameters. A null device type throws here
		// and is caught by the caller, which removes the item.
		if (deviceType.equals(XRS_RELAY_RNA))
		{
			compressedDataSetData = new CompressedDataSetData(vehicleDataName, vin, driverId, vehicleDataBytesSerialized, deviceType);
		}
		else
		{
			compressedDataSetData = new CompressedDataSetData(vehicleDataName, deviceId, driverId, vehicleDataBytesSerialized);
		}

		return compressedDataSetData;
	}

	/**
	 * Only checks that the payload bytes exist and are non-empty; other fields are not validated
	 * here.
	 */
	private boolean isValid(VehicleData vehicleData)
	{
		if (vehicleData.getBytes() == null || vehicleData.getBytes().length == 0)
		{
			Logger.get().w(LOG_TAG, "isValid(): VehicleDataItem is corrupt (null or empty)");
			return false;
		}

        return true;
	}

	/**
	 * Retrieve equipment profile from retrofit and has it handled by {@link ConfigurationDataHandler}.
	 *
	 * @param parameters Start parameters for the data-collector
	 */
	private void retrieveAndHandleConfiguration(final VehicleDataReportingParameters parameters)
	{
		// Using an interval, the configuration is retrieved again on every tick.
		DisposableObserver<Response<ConfigurationData>> configurationDataObserver = Observable.interval(RETRIEVE_EQUIPMENT_PROFILE_INITIAL_DELAY_MINUTES, RETRIEVE_EQUIPMENT_PROFILE_INTERVAL_MINUTES, TimeUnit.MINUTES)
				.switchMap(input -> {
					Logger.get().v(LOG_TAG, "retrieveAndHandleConfiguration() Retrieving equipment profile interval: " + input + " minutes");
					// A failed fetch that surfaces as an Observable error is logged and swallowed,
					// so one failed request does not end the hourly poll.
					return getConfiguration(parameters)
							.doOnError(throwable -> Logger.get().e(LOG_TAG, "retrieveAndHandleConfiguration(): Failed to retrieve configuration", throwable))
							.onErrorResumeNext(Observable.empty());
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new ConfigurationDataHandler(parameters));

		// Added to the same set as the posting loop, so the next start command or onDestroy also
		// ends this poll.
		mCompositeDisposable.add(configurationDataObserver);
	}

	/**
     * Get configuration for the vehicle data reporting manager.
     *
     * @param parameters Start parameters for the data-collector
     * @return configuration data which includes the equipment profile, state of fault / performance monitoring
     * for the selected equipment, and if CDS messaging is required from the equipment.
     */
	private Observable<Response<ConfigurationData>> getConfiguration(VehicleDataReportingParameters parameters)
	{
		// createClient is called on each fetch, and the request carries the device ID and vehicle
		// ID from the start parameters.
		IDeviceIntegratorServiceClient service = DeviceIntegratorService.createClient(parameters.getUrl());
		Observable<Response<ConfigurationData>> equipmentProfile = service.getConfiguration(parameters.getDeviceId(), parameters.getVehicleId());
		return equipmentProfile;
	}

	/**
	 * Handles equipment profile data from the server and save it to {@link VehicleDataReportingConfigurationDataStore}.
	 */
	private class ConfigurationDataHandler extends DisposableObserver<Response<ConfigurationData>>
	{
		/**
		 * Shadows the outer LOG_TAG so handler log lines carry the nested class name.
		 */
		private final String LOG_TAG = VehicleDataReportingService.class.getSimpleName() + "." + ConfigurationDataHandler.class.getSimpleName();
		private final VehicleDataReportingParameters mParameters;
		/**
		 * Store built once per handler, that is once per start command, and read by every later
		 * response.
		 */
		private final VehicleDataReportingConfigurationDataStore mConfiguration;
		private final IPubSub mPubSub;

		ConfigurationDataHandler(final VehicleDataReportingParameters parameters)
		{
			mParameters = parameters;

			mConfiguration = new VehicleDataReportingConfigurationDataStore(getApplicationContext());
			mPubSub = Container.getInstance().resolve(IPubSub.class);
		}

		/**
		 * Stores a successful configuration, restarts the manager to apply it, then publishes
		 * relay keywords and stops the service if the stored configuration says reporting is
		 * disabled. The enabled check and the keyword publish also run after an error response,
		 * using whatever the store already holds.
		 */
		@Override
		public void onNext(Response<ConfigurationData> configurationDataResponse)
		{
			Logger.get().v(LOG_TAG,"onNext(): Received response: " + configurationDataResponse);

			if(configurationDataResponse.body() != null && configurationDataResponse.isSuccessful())
			{
				try
				{
					ConfigurationData configurationData = configurationDataResponse.body();

					Logger.get().d(LOG_TAG, "onNext(): (Config From Server) CDS: " + configurationData.isCompressedDataSetMessageEnabled() +
							" Perf: " + configurationData.isPerformanceMonitoringEnabled() + " Fault: " + configurationData.isFaultMonitoringEnabled());

					// Always make sure an equipment profile object is stored, even when the server sent none.
					if (configurationData.getEquipmentProfile() == null)
					{
						Logger.get().v(LOG_TAG, "onNext(): Adding empty equipment profile for this equipment for storage");
						// Ensures the stored configuration always has a profile, which the ID log
						// line below dereferences.
						configurationData.setEquipmentProfile(EquipmentProfileData.createEmptyEquipmentDataProfile());
					}

					mConfiguration.putConfigurationData(configurationData);

					synchronized(mVehicleDataReportingManagerSyncObject)
					{
						if (mVehicleDataReportingManager != null)
						{
							Logger.get().v(LOG_TAG, "onNext(): Restart the data reporting manager to use the updated configuration.");
							// Restart applies the configuration just stored to the running
							// manager.
							mVehicleDataReportingManager.restart(getApplicationContext());
						}
						else
						{
							Logger.get().w(LOG_TAG, "onNext(): Vehicle reporting manager is null.");
						}
					}

					Logger.get().v(LOG_TAG, "onNext(): Equipment profile ID: " + mConfiguration.getConfigurationData().getEquipmentProfile().getId());
				}
				catch (ClassCastException | NullPointerException ex)
				{
					Logger.get().e(LOG_TAG, "onNext(): Failed to store configuration", ex);
				}
				catch (Exception e)
				{
					Logger.get().e(LOG_TAG, "onNext(): Exception occurred", e);
					stopSelf();
				}
			}
			else
			{
				try
				{
					Logger.get().w(LOG_TAG, "onNext(): Received error response: " + (configurationDataResponse.errorBody() != null ? configurationDataResponse.errorBody().string() : null));
				}
				catch (IOException e)
				{
					Logger.get().e(LOG_TAG,"onNext(): Unable to read error response", e);
				}
			}

			// Read from the store rather than the response, so after an error response the
			// previously stored setting decides whether the service stops.
			boolean isEnabled = mConfiguration.isEnabled();
			Logger.get().v(LOG_TAG,"onNext(): Is Enabled: " + isEnabled);

			requestRelayConfigurationChange();

			if(!isEnabled)
			{
				Logger.get().v(LOG_TAG, "onNext(): Not enabled. Stopping... ");
				stopSelf();
			}
		}

		/**
		 * Unlike onNext, this path republishes stored keywords but never stops the service.
		 */
		@Override
		public void onError(Throwable e)
		{
			Logger.get().e(LOG_TAG, "onError(): Failed to retrieve configuration", e);

			boolean isEnabled = mConfiguration.isEnabled();
			Logger.get().v(LOG_TAG,"onError(): Is Enabled: " + isEnabled);

			requestRelayConfigurationChange();

			if(!isEnabled)
			{
				Logger.get().v(LOG_TAG, "onError(): Not enabled. Stopping... ");
			}
		}

		@Override
		public void onComplete() {}

		/**
		 * Publishes the keyword map built from the stored configuration. Example: CDS on,
		 * performance off and fault off sets the four performance keys to "1" and the four fault
		 * keys to "0".
		 */
		private void requestRelayConfigurationChange()
		{
			ConfigurationData configurationData = mConfiguration.getConfigurationData();

			final boolean isCompressedDataSetMessageEnabled = configurationData.isCompressedDataSetMessageEnabled();
			boolean isPerformanceMonitoringEnabled = configurationData.isPerformanceMonitoringEnabled();
			isPerformanceMonitoringEnabled = isPerformanceMonitoringEnabled || isCompressedDataSetMessageEnabled; // CDS message requires the performance monitoring keyword to be enabled.

			boolean isFaultMonitoringEnabled = configurationData.isFaultMonitoringEnabled();

			Logger.get().d(LOG_TAG, "requestRelayConfigurationChange(): Perf: " + isPerformanceMonitoringEnabled + " Fault: " + isFaultMonitoringEnabled);
			Map<String, String> configurationKeywords = new HashMap<>();
			configurationKeywords.put(KWD_PERFMON_ENABLE, isPerformanceMonitoringEnabled ? "1" : "0");
			configurationKeywords.put(KWD_CDS_LOC_BLOCK_ENABLE, isPerformanceMonitoringEnabled ? "1" : "0");
			configurationKeywords.put(KWD_CDS_HI_BLOCK_ENABLE, isPerformanceMonitoringEnabled ? "1" : "0");
			configurationKeywords.put(KWD_CDS_LO_BLOCK_ENABLE, isPerformanceMonitoringEnabled ? "1" : "0");
			configurationKeywords.put(KWD_FAULTMON_ENABLE, isFaultMonitoringEnabled ? "1" : "0");
			configurationKeywords.put(KWD_CDS_FAULT_BLOCK_ENABLE, isFaultMonitoringEnabled ? "1" : "0");
			configurationKeywords.put(KWD_CDS_SNAP_BLOCK_ENABLE, isFaultMonitoringEnabled ? "1" : "0");
			configurationKeywords.put(KWD_CDS_DEVICE_INFO_BLOCK_ENABLE, isFaultMonitoringEnabled ? "1" : "0");

			// The event is addressed by the vehicle ID from the start parameters.
			ObcConfigurationChangeRequested obcConfigurationChangeRequested = new ObcConfigurationChangeRequested(mParameters.getVehicleId(), configurationKeywords);
			mPubSub.post(obcConfigurationChangeRequested);
		}
	}

	/**
	 * Determines the time interval in milliseconds.
	 *
	 * @param queueSize Size of the data queue
	 * @param responseIsSuccessful Did the last call get accepted by the VDMS service
	 * @param isAssociatedToDriver Is the vehicle data associated to a driver
	 *
	 * @return the time interval in milliseconds for the next updating action.
	 */
	private int determineIntervalInMilliseconds(int queueSize, boolean responseIsSuccessful, boolean isAssociatedToDriver)
	{
		// Examples: (5, true, false) gives 200 ms because the fast path wins over the unassociated
		// case; (1, true, false) gives 900000 ms; (1, true, true) gives 60000 ms; and (10, false,
		// true) gives 60000 ms.
		int interval = NORMAL_QUEUE_POSTING_INTERVAL_MILLISECONDS;

		// After a successful post, post faster while the queue is backed up, or slower when no driver is associated.
		if(responseIsSuccessful)
		{
			if (queueSize >= FASTER_QUEUE_POSTING_MINIMUM_QUEUE_SIZE)
			{
				interval = FASTER_QUEUE_POSTING_INTERVAL_MILLISECONDS;
			} else if (!isAssociatedToDriver) {
				interval = UNASSOCIATED_DRIVER_POSTING_INTERVAL_MILLISECONDS;
			}
		}
		else
		{
			// permanent error or an unhandled exception occurred for posting
			interval = POSTING_ERROR_RETRY_INTERVAL_MILLISECONDS;
		}

		Logger.get().v(LOG_TAG, "determineIntervalInMilliseconds() queue size: " + queueSize + " responseSuccess: " + responseIsSuccessful + " isAssociatedToDriver: " + isAssociatedToDriver + " interval: " + interval + " ms");

		return interval;
	}

	/**
	 * Called by the platform when a foreground service reaches its time limit; stopSelf then leads
	 * to onDestroy, which stops the manager and disposes both loops.
	 */
	@Override
	public void onTimeout (int startId, int fgsType)
	{
		Logger.get().d(LOG_TAG, "VehicleDataReportingService onTimeout callback triggered, stopping service");
		stopSelf();
	}
}
