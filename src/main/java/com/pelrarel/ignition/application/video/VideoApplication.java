/*
 * Receives video-related bus events and turns them into saved video triggers, duty-status camera
 * work and foreground notification updates. onSetup subscribes the singleton to engine, user,
 * driver, duty-status and vehicle-association events. onDestroy removes those subscriptions, stops
 * both workers and clears the engine-event cache. In handler, trigger events first pass a check
 * that drops repeated engine events and user requests for another vehicle. Events that pass go to
 * TriggerProcessor, update the notification and clear the video trigger worker's sleep flag.
 * Server download requests enter through processDownlinkVideoRequest, which republishes each one
 * as a user-trigger event so it follows the same handler path.
 */
package com.pelrarel.ignition.application.video;

import android.content.Context;

import androidx.work.WorkManager;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.common.XRSNotification;
import com.pelrarel.ignition.application.video.service.ProcessDutyStatusChangeForCameraConfigurationWorker;
import com.pelrarel.ignition.application.video.service.ProcessVideoTriggerWorker;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.DutyStatusChangeEventData;
import com.pelrarel.ignition.common.ipcevent.EngineTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.ipcevent.UserTriggeredEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleAssociationEventData;
import com.pelrarel.ignition.common.ipcevent.VideoEventData;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.collector.DownlinkVideoResult;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 视频应用控制类，响应电子采集设备状态的改变和事件的发生
 * 
 */
public class VideoApplication extends BaseApplication implements IBusEventHandler {

    private static final String LOG_TAG = VideoApplication.class.getSimpleName();

    /**
     * 视频应用实例
     */
    private static volatile VideoApplication mInstance;
    /**
     * 前台通知
     */
    private static XRSNotification mNotification;
    /**
     * 视频服务状态
     */
    private boolean mIsServiceRunning = false;

    /**
     * 最近的bbe报文序号
     */
    private static final List<Long> mBbeEventNumbers = new ArrayList<>();

    /**
     * 最近的bbe报文
     */
    private static final List<EngineTriggeredEventData> mBbeEvents = new ArrayList<>();
    /**
     * Job队列管理
     */
    private volatile WorkManager mWorkManager;

    /**
     * 获取视频应用实例
     * 
     * @return 实例
     */
    public static VideoApplication getInstance() {
        // Double-checked locking on a volatile field, so concurrent first calls still create only
        // one instance.
        if (mInstance == null) {
            synchronized (VideoApplication.class) {
                if (mInstance == null) {
                    mInstance = new VideoApplication();
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取Job队列管理器
     *
     * @return Job队列管理器或NULL（如果ApplicationContext为NULL）
     */
    public WorkManager getWorkManagerInstance(){
        // Returns null while the container has no Context. The field stays null in that case, so a
        // later call tries the initialization again.
        if(mWorkManager == null) {
            synchronized (VideoApplication.class) {
                Context context = Container.getInstance().resolve(Context.class);
                boolean contextIsAvailable = context != null;
                // The null check is repeated under the lock. If another thread set up WorkManager
                // first, this call only logs a warning and returns that instance.
                boolean workManagerIsNull = mWorkManager == null;
                if(workManagerIsNull && contextIsAvailable) {
                    Logger.get().d(LOG_TAG, "getWorkManagerInstance(): initializing WorkManager.");
                    mWorkManager = WorkManager.getInstance(context);
                }
                else {
                    Logger.get().w(LOG_TAG, String.format(Locale.US,
                            "getWorkManagerInstance(): could not initialize WorkManager.  %s. %s.",
                            workManagerIsNull ? "Work manager is null" : "WorkManager already initialized",
                            contextIsAvailable ? "Application context available" : "Application context is null"));
                }
            }
        }
        return mWorkManager;
    }

    /**
     * 获取前台服务通知
     * 
     * @return 服务通知
     */
    public static XRSNotification getNotificationInstance() {
        // Built lazily from the app context on first use. The same notification object is reused
        // for every later update.
        if (mNotification == null) {
            mNotification = new XRSNotification(IgnitionApp.getContext());
        }
        return mNotification;
    }

    /**
     * 订阅事件响应方法
     */
    @Override
    public void handler(BusEvent busEvent, EventData eventData) {
        // Duty-status changes are not processed here; the selected status is handed to the
        // camera-configuration worker.
        if (busEvent == BusEvent.DutyStatusChange) {
            DutyStatusChangeEventData dutyStatusChangeEventData = (DutyStatusChangeEventData) eventData;
            Logger.get().d(LOG_TAG, "handler(): duty status event detected: " + DutyStatus.getName(dutyStatusChangeEventData.getSelectedDutyStatus()));
            ProcessDutyStatusChangeForCameraConfigurationWorker.addWorker(dutyStatusChangeEventData.getSelectedDutyStatus());
        } else if (busEvent == BusEvent.VehicleAssociation) {
            VehicleAssociationEventData associationEventData = (VehicleAssociationEventData) eventData;
            // Association type 0 stops duty-status handling by dropping the subscription and
            // stopping the worker. Nothing in this class subscribes to it again until onDestroy
            // and then onSetup run.
            if (associationEventData.getAssociationType() == 0) {
                EventBus.handleBusEventSubscribe(false, BusEvent.DutyStatusChange, this);
                ProcessDutyStatusChangeForCameraConfigurationWorker.stopWorker();
                CommonUtils.printLog("DutyStatus Event is unregistered.");
                Logger.get().d(LOG_TAG, "handler(): DutyStatus Event is unregistered.");
            }
        } else {
            // Every other subscribed event (engine, user or driver trigger) reaches this branch,
            // and its data is cast to VideoEventData.
            String message = "Got TriggerEvent: Type=" + busEvent;
            CommonUtils.printLog(message);
            Logger.get().d(LOG_TAG, message);
            // Without a driver association the trigger is only logged. Processing continues, and
            // the trigger is still saved below.
            if (!VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
                CommonUtils.printLog("The mobile doesn't connect vehicle, save trigger to DB");
                Logger.get().d(LOG_TAG, "The mobile doesn't connect vehicle, save trigger to DB");
            }
            // The check returns true when the event should be handled, so a false result drops the
            // event before anything is saved.
            boolean shouldIgnore = videoTriggerTypePreCheck(busEvent, (VideoEventData) eventData);
            if (!shouldIgnore) {
                return;
            }
            VideoEventData videoEventData = (VideoEventData) eventData;
            // The event is saved and its trigger generated before the notification text is built.
            TriggerProcessor.getInstance().saveVideoEventDataAndGenerateTrigger(videoEventData);

            String tempStringPath = videoEventData.toString();
            Logger.get().d(LOG_TAG, tempStringPath);
            CommonUtils.printLog(tempStringPath);

            // The variable is reused for the notification text. For any bus event outside the
            // three trigger types the text stays empty.
            tempStringPath = "";
            switch (busEvent) {
                case EngineTriggered:
                    tempStringPath = IgnitionApp.getContext().getString(R.string.Received_an_engine_trigger);
                    break;
                case UserTriggered:
                    tempStringPath = IgnitionApp.getContext().getString(R.string.Received_a_user_trigger);
                    break;
                case DriverTriggered:
                    tempStringPath = IgnitionApp.getContext().getString(R.string.Received_a_driver_trigger);
                    break;
            }
            // The notification with id 1234 is cancelled before the normal-style notification is
            // updated; the same text is passed for both of its arguments.
            getNotificationInstance().cancelNotification(1234);
            getNotificationInstance().updateNotificationNormalStyle(tempStringPath, tempStringPath);

            // Runs last, so the worker's sleep flag is cleared only after the new trigger has been
            // stored.
            ProcessVideoTriggerWorker.mIsSleep = false;
        }
    }

    /**
     * 第一次筛选视频报文
     * 
     * @param busEvent 触发类型
     * @return 是否合法视频报文
     */
    private boolean videoTriggerTypePreCheck(BusEvent busEvent, VideoEventData videoEventData) {
        // Returns false only for a repeated engine event or a user request for another vehicle.
        // Any other case, including data that is not the expected subclass, returns true.
        boolean shouldHandler = false;
        switch (busEvent) {
        case EngineTriggered:
            if (videoEventData instanceof EngineTriggeredEventData) {
                EngineTriggeredEventData engineTriggeredEventData = (EngineTriggeredEventData) videoEventData;
                Long bbeEventNumber = engineTriggeredEventData.getEventNumber();
                // Engine events are checked against two parallel lists holding the last 20 event
                // numbers and their events. Both lists are always added to and removed from
                // together, so an index in one list matches the same index in the other.
                if (mBbeEventNumbers.contains(bbeEventNumber)) {
                    int index = mBbeEventNumbers.indexOf(bbeEventNumber);
                    if (mBbeEvents.size() > index) {
                        EngineTriggeredEventData tempEvent = mBbeEvents.get(index);
                        // A repeat needs both the same event number and the same timestamp. The
                        // same number with a different timestamp is handled, and it is not
                        // recorded again.
                        if (tempEvent.getEventTimestamp().getTime() == engineTriggeredEventData.getEventTimestamp().getTime()) {
                            CommonUtils.printLog("Event number is repeatability. Cancel handler the Trigger. " + "EngineTriggeredEventData = " + videoEventData);
                            return false;
                        }
                    } else {
                        // If the event list is shorter than the found index, the event is handled
                        // without being recorded.
                        return true;
                    }
                } else {
                    // Example: with 20 numbers stored, a new number 21 evicts the oldest pair at
                    // index 0 before appending, which keeps each list at 20 entries.
                    if (mBbeEventNumbers.size() >= 20) {
                        mBbeEventNumbers.remove(0);
                        mBbeEvents.remove(0);
                    }
                    mBbeEventNumbers.add(bbeEventNumber);
                    mBbeEvents.add(engineTriggeredEventData);
                }
            }
            break;
        case UserTriggered:
            if (videoEventData instanceof UserTriggeredEventData) {
                UserTriggeredEventData userTriggeredEventData = (UserTriggeredEventData) videoEventData;
                String requestVehicleId = userTriggeredEventData.getVehicleId();
                String vehicleId = getVehicleId();
                // A user request naming a vehicle other than the one getVehicleId returns is
                // dropped.
                if (!vehicleId.equals(requestVehicleId)) {
                    String message = "Request vehicleID=" + requestVehicleId + " does not match with linked vehicleID=" + vehicleId + ", Cancel handling trigger";
                    CommonUtils.printLog(message);
                    Logger.get().d(LOG_TAG, message);
                    return false;
                }
            }
            break;
        default:
            break;
        }
        shouldHandler = true;
        return shouldHandler;
    }

    /**
     * 处理用户触发报文
     * 
     * @param downlinkVideoResults 数据列表
     */
    public void processDownlinkVideoRequest(List<DownlinkVideoResult> downlinkVideoResults) {
        // A null or empty list does nothing.
        if (downlinkVideoResults != null && downlinkVideoResults.size() > 0) {
            for (DownlinkVideoResult result : downlinkVideoResults) {
                String message = result.toString();
                CommonUtils.printLog(message);
                Logger.get().d(LOG_TAG, result.toString());
                UserTriggeredEventData eventData = new UserTriggeredEventData();
                eventData.setRequestStartTime(result.getStartDateTime().getTime());
                eventData.setRequestEndTime(result.getEndDateTime().getTime());
                eventData.setRequestId(result.getRequestID());
                eventData.setCompanyId(result.getCompanyID());
                eventData.setVehicleId(result.getVehicleID());
                eventData.setRequestType(result.getRequestType());
                String cameraSsid = result.getCameraSSID();
                // "cameraSSID":null,
                if (cameraSsid == null)
                    cameraSsid = "";
                eventData.setCameraSsid(cameraSsid);
                // Publishing goes through EventBus, so while this instance is subscribed each
                // request comes back into handler as a UserTriggered event. It then gets the
                // vehicle-ID check there.
                EventBus.publish(BusEvent.UserTriggered, eventData);
                message = "Received and Publish UserTriggered Event: " + eventData;
                Logger.get().d(LOG_TAG, message);
                CommonUtils.printLog(message);
            }
        }
    }

    /**
     * 获取车辆ID
     * 
     * @return 车辆ID
     */
    public String getVehicleId() {
        // Prefers the tractor name the fleet holds for the linked OBC's device id. If that name is
        // empty it falls back to the OBC's vehicle name. User requests are matched against this
        // value.
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        String tractorName = Fleet.getInstance().getTractorName(linkedObc.getObcDeviceId());
        if (tractorName.isEmpty()) {
            tractorName = linkedObc.getVehicleName();
        }
        return tractorName;
    }

    @Override
    public void onCreate(String strXMLConfig) {
        super.onCreate(strXMLConfig);
        Logger.get().d(LOG_TAG, "VideoApplication is created.");
    }

    @Override
    public void onSetup() {
        // The set-up flag makes a second call return early, so the handler is not subscribed
        // twice.
        if (isSetUp()) {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }
        Logger.get().d(LOG_TAG, "onSetup()");
        EventBus.handleBusEventSubscribe(true, BusEvent.EngineTriggered, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.UserTriggered, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.DriverTriggered, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.DutyStatusChange, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.VehicleAssociation, this);

        Logger.get().d(LOG_TAG, "onSetup(): Engine, user, driver, dutyStatus & vehicleAssociation Events are registered to EventBus");
        CommonUtils.printLog("Engine, user, driver, dutyStatus & vehicleAssociation Events are registered to EventBus.");
        setIsSetUp(true);
    }

    @Override
    protected void startScreen(Context context) {

    }

    /**
     * 启动服务
     */
    public void startProcessService() {
        // Starts the worker only once. The flag is reset only by onDestroy, so calls before that
        // do nothing.
        if (!mIsServiceRunning) {
            mIsServiceRunning = true;
            ProcessVideoTriggerWorker.startWorker();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs only after a completed setup, which keeps it paired with onSetup.
        if (!isSetUp()) {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }
        super.onDestroy();
        EventBus.handleBusEventSubscribe(false, BusEvent.EngineTriggered, this);
        EventBus.handleBusEventSubscribe(false, BusEvent.UserTriggered, this);
        EventBus.handleBusEventSubscribe(false, BusEvent.DriverTriggered, this);
        EventBus.handleBusEventSubscribe(false, BusEvent.DutyStatusChange, this);
        EventBus.handleBusEventSubscribe(false, BusEvent.VehicleAssociation, this);
        CommonUtils.printLog("Engine & User & Driver & DutyStatus & VehicleAssociation Event are unregistered.");
        Logger.get().d(LOG_TAG, "onDestroy(): Engine & User & Driver & DutyStatus & VehicleAssociation Event are unregistered.");
        // Both workers are stopped, including the duty-status worker that handler may have queued.
        ProcessVideoTriggerWorker.stopWorker();
        ProcessDutyStatusChangeForCameraConfigurationWorker.stopWorker();
        // Resetting this flag lets startProcessService start the worker again after the next
        // setup.
        mIsServiceRunning = false;
        // Clearing the cache means an engine event number seen before teardown is handled again
        // after the next setup.
        mBbeEventNumbers.clear();
        mBbeEvents.clear();
        setIsSetUp(false);
    }
}
