/*
 * Runs a driving session around JDrive.instance(): a public API sets options and providers, logs
 * in, starts and stops a background worker thread, and turns requests into JSON events. The worker
 * thread calls work() in a loop. Each pass lets JDrive process, lets each registered event handler
 * pull its matching events (replication, UI screens, data responses, HOS e-inspection,
 * exceptions), and finally emits events that other threads queued. Handlers that wait on other
 * threads park their results in concurrent queues, so every JDrive emit call in this class is made
 * inside work(). initialize() must run before the public API, because setters use the handlers and
 * the location listener it creates.
 */
package com.pridatra;

import com.pridatra.entities.CredentialEntity;
import com.pridatra.entities.EntityInfo;
import com.pridatra.internal.EventQueue;
import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;
import com.pridatra.model.EventBuilder;
import com.pridatra.model.GetDataCallback;
import com.pridatra.model.Location;
import com.pridatra.model.Response;
import com.pridatra.model.UiEvent;
import com.pridatra.providers.ExceptionReceiver;
import com.pridatra.providers.HosProvider;
import com.pridatra.providers.NetworkProvider;
import com.pridatra.providers.PropertyChangedObserver;
import com.pridatra.providers.UiProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractDriveManager {
    private static final String TAG = "Drive.MGR";
    /**
     * Random per-instance id; UI dismiss timers compare it with the latest manager's id so that a
     * timer only emits to the manager that created it.
     */
    private String hash = UUID.randomUUID().toString();
    /**
     * Points at the most recently constructed manager; close() clears it only while it still names
     * the closing instance.
     */
    protected static AbstractDriveManager latestInstance;
    /**
     * Set once at the end of close(); after that, every method that calls assertNotClosed throws.
     */
    private boolean closed = false;
    private final String apiUrl;
    private final String configFilesPath;
    private final String logFilesPath;
    private final String resourcesPath;
    /**
     * Handlers run in the order they are added here, once per work() pass.
     */
    private ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();
    private ReplicatorEventHandler replicatorEventHandler;
    private UiEventHandler uiEventHandler;
    private DataResponseEventHandler dataResponseEventHandler;
    private HosEventHandler hosEventHandler;
    private DriveExceptionHandler exceptionHandler = null;
    private WorkerThread workerThread;
    protected LocationProvider locationProvider;
    protected NetworkProvider networkProvider;
    protected UiProvider uiProvider;
    /**
     * Optional provider answering HOS e-inspection requests. Refer to
     * {@link HosProvider#sendEldFile(String, String)} and
     * {@link HosProvider#getHosData(String)} for details.
     */
    protected HosProvider hosProvider;
    private PropertyChangedObserver propertyChangedObserver = null;
    /**
     * Maps a data type to the callbacks waiting for it; the same map object is handed to
     * DataResponseEventHandler, and both sides lock on it.
     */
    private HashMap<String, ArrayList<GetDataCallback>> dataResponseCallbacks = new HashMap<>();
    /**
     * One listener for the whole manager; setLocationProvider moves it from the old provider to
     * the new one.
     */
    private LocationProvider.LocationListener locationListener;

    /**
     * Non-null only while the worker-state logger runs; it is created when 'ready' turns true and
     * the logState attribute is on.
     */
    private WorkerThreadStateLoggerThread stateLoggerThread = null;

    /**
     * Static lock shared by every replicator handler and response callback, so draining and adding
     * replies never interleave.
     */
    private static Object replResponseSync = new Object();

    /**
     * Holds events from any thread until the worker thread emits them at the end of a work() pass.
     */
    private ConcurrentLinkedQueue<String> newEventQueue = new ConcurrentLinkedQueue<>();

    /**
     * Records paths only and makes this the latest instance; it does not call initialize(), and
     * until that runs the event handlers that the provider setters use are null.
     */
    protected AbstractDriveManager(String apiUrl, String configFilesPath, String logFilesPath, String resourcesPath) {
        latestInstance = this;
        this.apiUrl = apiUrl;
        this.configFilesPath = configFilesPath;
        this.logFilesPath = logFilesPath;
        this.resourcesPath = resourcesPath;
    }

    public String hashString() {
        return hash;
    }

    public String getOption(String key) {
        assertNotClosed();
        return JDrive.instance().getStringOption(key);
    }

    /**
     * Checks the value against a rule for its key before storing it in JDrive; a value that fails
     * a checked key's rule is dropped without error. The key is first mapped to an index, and the
     * index picks the rule.
     */
    public void setOption(String key, String value) {
        assertNotClosed();

        int keyIndex = -1;

        switch (key) {
            case "lang":
                keyIndex = 0;break;
            case "disableNativeGps":
                keyIndex = 1;break;
            case "gpxFilePath":
                keyIndex = 2;break;
            case "audible":
                keyIndex = 3;break;
            case "wifiCost":
                keyIndex = 4;break;
            case "spokenAlertsOn":
                keyIndex = 5;break;
            case "htmlContainer":
                keyIndex = 6;break;
            default:
                keyIndex = -1;
        }

        // Index 6 has no case of its own, so htmlContainer reaches the default branch and is
        // stored as a plain string, like any unmapped key.
        switch (keyIndex) {
            case 0:
                // LANG - language code
                value = (value == null) ? "" : value;
                JDrive.instance().setStringOption(key, value);
                break;
            case 1:
                // DISABLE_NATIVE_GPS - disable the use of the Drive SDK Current Location provider service
                if ("true".equals(value) || "false".equals(value)) {
                    if (!value.equals(JDrive.instance().getStringOption(key))) {
                        JDrive.instance().setStringOption(key, value);
                        setLocationProvider(computeLocationProvider());
                    }
                }
                break;
            case 2:
                // GPX_FILE_PATH - the path to a .gpx file to use in place of a GPS receiver
                value = (value == null) ? "" : value;
                // Null is stored as an empty path. Any change rebuilds the provider: with
                // disableNativeGps 'false', a non-empty path switches to a GpxLocationProvider and
                // an empty one back to the subclass default.
                if (!value.equals(JDrive.instance().getStringOption(key))) {
                    JDrive.instance().setStringOption(key, value);
                    setLocationProvider(computeLocationProvider());
                }
                break;
            case 3:
                // AUDIBLE for setting audio files or tones
                if ("TONE".equals(value) || "VOICE".equals(value) || "NONE".equals(value)) {
                    JDrive.instance().setStringOption(key, value);
                }
                break;
            case 4:
                // WIFI_COST for setting WiFi cost in IntOption(s)
                try {
                    // For example, '50' is stored as 50, '150' and '-1' fail the range check, and
                    // 'abc' or null throw NumberFormatException, which is only logged.
                    int num = Integer.parseInt(value);
                    if (num >= 0 && num <= 100) {
                        JDrive.instance().setIntOption(key, num);
                    }
                } catch (NumberFormatException e) {
                    Log.debug("setOption", "Invalid WIFI Cost: " + e.toString());
                }
                break;
            case 5:
                // SPOKEN Alerts On/OFF switch
                if ("true".equals(value) || "false".equals(value)) {
                    // Reached only for the exact strings 'true' or 'false', so the parse cannot
                    // silently turn a typo into false.
                    boolean withBool = Boolean.valueOf(value);
                    JDrive.instance().setBoolOption(key, withBool);
                }
                break;
            default:
                value = (value == null) ? "" : value;
                JDrive.instance().setStringOption(key, value);
        }
    }

    public LocationProvider getLocationProvider() { return locationProvider; }
    /**
     * The old provider is closed and detached before the new one gets the shared listener, so
     * fixes from a replaced provider no longer reach setLocation. Passing the current provider
     * again does nothing, and null leaves locations to the host's own setLocation calls.
     */
    public void setLocationProvider(LocationProvider provider) {
        assertNotClosed();

        if(provider != locationProvider) {
            if(locationProvider != null) {
                locationProvider.close();
                locationProvider.setListener(null);
            }

            locationProvider = provider;

            if(locationProvider != null) {
                locationProvider.setListener(locationListener);

                // A new provider starts at once only while the 'started' property is true;
                // otherwise startDriving starts it later. For example, setting a GPX path
                // mid-drive starts the GPX provider immediately.
                if (Boolean.parseBoolean(JDrive.instance().getProperty("started")))
                    locationProvider.start();
            }
        }
    }

    public NetworkProvider getNetworkProvider() { return networkProvider; }
    public void setNetworkProvider(NetworkProvider provider) {
        // Requires initialize() to have created replicatorEventHandler. Null is replaced by a
        // fresh default from the subclass.
        assertNotClosed();

        if(provider == null)
            provider = createDefaultNetworkProvider();

        networkProvider = provider;
        replicatorEventHandler.setNetworkProvider(networkProvider);
    }

    public UiProvider getUiProvider() { return uiProvider; }
    public void setUiProvider(UiProvider provider) {
        // Requires initialize() to have created uiEventHandler. Null is replaced by a fresh
        // default from the subclass.
        assertNotClosed();

        if(provider == null)
            provider = createDefaultUiProvider();

        uiProvider = provider;
        uiEventHandler.setUiProvider(uiProvider);
    }

    /**
     * @return the current HOS provider, if any. Refer to
     *         {@link AbstractDriveManager#setHosProvider(HosProvider)} for more information.
     */
    public HosProvider getHosProvider() {
        return hosProvider;
    }

    /**
     * Registers the {@link HosProvider} object used to answer HOS e-inspection
     * requests. Pass <code>null</code> to remove any existing provider.
     *
     * @param hosProvider an instance of provider interface, or <code>null</code>
     *         to clear the current provider reference.
     */
    public void setHosProvider(HosProvider hosProvider) {
        assertNotClosed();
        // The HOS handler calls this provider for each e-inspection request; while it holds null,
        // requests are consumed and get no response.
        this.hosEventHandler.setProvider(hosProvider);
    }

    public void setExceptionReceiver(ExceptionReceiver receiver) {
        // Null removes the handler and closes its event query, so exception events stop reaching
        // any receiver. A receiver given when no handler exists creates the handler that work()
        // polls on each pass.
        if (receiver == null && exceptionHandler != null) {
            exceptionHandler.stop();
            exceptionHandler = null;
            return;
        }

        if (receiver != null && exceptionHandler == null) {
            exceptionHandler = new DriveExceptionHandler();
            exceptionHandler.setReceiver(receiver);
        }
    }

    /**
     * Returns the value of the property with the specified name. If no property
     * exists, <code>null</code> is returned.
     *
     * The property values are simple string name/value pairs. To wait for
     * specific property changes, you should register a callback using
     * {@link #setPropertyChangedObserver(PropertyChangedObserver)}.
     *
     * @param propertyName a string with the name of the property for which the
     *         value is to be returned.
     * @return a string with the property value, or <code>null</code> if the
     *         property wasn't found.
     */
    public String getProperty(String propertyName) {
        return JDrive.instance().getProperty(propertyName);
    }

    /**
     * Stores a property and notifies the observer only when the value differs from the stored one,
     * so repeated writes of the same value are silent. The observer gets the old value, which is
     * null for a property not set before.
     */
    protected void propertyChanged(String propertyName, String propertyValue) {
        String currentValue = getProperty(propertyName);
        
        if (!propertyValue.equals(currentValue)) {
            // The first change of 'ready' to true (in any letter case) also starts the
            // worker-state logger, if the logState attribute is on.
            if (propertyName.equalsIgnoreCase("ready") && (propertyValue.equalsIgnoreCase("true")) 
                && LogWorkerThreadState()) {
                
                Log.debug(TAG, "Initializing the worker thread state logger.");
                
                // The logger watches whichever worker thread exists right now; stopDriving and
                // startDriving stop it.
                stateLoggerThread = new WorkerThreadStateLoggerThread(workerThread);
                stateLoggerThread.period = getLogStatePeriod();
                stateLoggerThread.start();
            }
            
            // The value is stored before the observer runs, so getProperty inside the callback
            // already returns the new value.
            JDrive.instance().setProperty(propertyName, propertyValue);             
            
            if (propertyChangedObserver != null)
                propertyChangedObserver.PropertyChanged(propertyName, currentValue, propertyValue);
        }
    }

    /**
     * Array form: name, value and a feature level, all as strings. The change applies when the
     * level is 0 or at least the app level from getDriveSdkVersion(). With app level 7, levels '0'
     * and '9' apply, '5' is ignored, and a non-numeric level is logged and ignored. Fewer than
     * three entries are ignored, and the result is null in every case.
     */
    protected String propertyChanged(String[] args) {
        if (args.length < 3)
            return null;

        int scriptLevel;
        int appLevel;
        try {

            scriptLevel = Integer.parseInt(args[2]);
            appLevel = Integer.parseInt(this.getDriveSdkVersion());

        } catch (NumberFormatException e) {
            Log.warn("Drive.MGR.propertyChanged(String[])",
                    String.format("Could not parse feature levels as numbers: script level is %s and app level is %s", args[2], getDriveSdkVersion()));
            return null;
        }

        if (scriptLevel == 0 || scriptLevel >= appLevel) {
            propertyChanged(args[0], args[1]);
        }

        return null;
    }

    public void setPropertyChangedObserver(PropertyChangedObserver observer) {
        // Only one observer is kept; a new one replaces the old, and null stops notifications.
        propertyChangedObserver = observer;
    }

    /**
     * Requests data of the given type. The result is delivered through the callback.
     *
     * @param dataType the type of data requested
     * @param callback implemented by caller to receive the requested data.
     */
    public void getData(String dataType, GetDataCallback callback) {
        // The request is queued and emitted on the next work pass. The callback runs later, on the
        // worker thread, when a data-response event for the same type arrives; a JSON failure
        // drops the request silently.
        assertNotClosed();
        JSONObject requestEvent;
        try {
            requestEvent = new JSONObject();
            requestEvent.put("eventType", "data-request");
            requestEvent.put("dataType", dataType);

            // Requests of the same type share one callback list, so one response answers every
            // caller still waiting on that type. The list is changed under the lock that the
            // worker thread holds while it answers and removes it.
            synchronized (dataResponseCallbacks) {
                ArrayList<GetDataCallback> callbacks = dataResponseCallbacks.get(dataType);
                if (callbacks == null) {
                    callbacks = new ArrayList<>();
                    dataResponseCallbacks.put(dataType, callbacks);
                }

                callbacks.add(callback);
            }
            
            // Emitted only after the callback is registered, so a fast response cannot arrive
            // before anyone is waiting for it.
            emitEvent(requestEvent.toString());
        } catch (JSONException e) {
            // Do nothing
        }
    }

    /**
     * Shows a predefined screen.
     *
     * @param screenName the name of the screen to show
     * @param frameName the name of the frame in which to show the screen
     */
    public void showScreen(String screenName, String frameName) {
        // Only queues a showScreen event for the next work pass; a failure to build the event is
        // logged, not thrown.
        assertNotClosed();

        try {
            JSONObject showEvent = new JSONObject();

            showEvent.put("eventType", "showScreen");
            showEvent.put("screenName", screenName);
            showEvent.put("frameName", frameName);

            emitEvent(showEvent.toString());
        } catch(JSONException e) {
            Log.exception(TAG, e.getMessage());
        }
    }

    /**
     * Logs the driver in and starts driving.
     *
     * @param entityInfoJson a string with the account information; see
     *         {@link EntityInfo#parse(String)} for the expected format
     * @throws Exception if the operation cannot be fulfilled
     */
    public void start(String entityInfoJson) throws Exception {
        assertNotClosed();
        // Parsing happens first, so malformed JSON throws before any login or thread start.
        start(EntityInfo.parse(entityInfoJson));
    }

    /**
     * Logs the driver in and starts driving.
     *
     * @param entityInfo an instance of {@link EntityInfo} with the account
     *         information
     * @throws Exception if the operation cannot be fulfilled
     */
    public void start(EntityInfo entityInfo) throws Exception {
        assertNotClosed();

        Log.info(TAG, "DriveManager.Start");
        // Login runs before startDriving, so a rejected credential throws before any worker thread
        // is started.
        login(entityInfo);
        startDriving();
    }

    /**
     * Stops driving: stops the location provider and the worker thread.
     */
    public void stop() {
        assertNotClosed();
        Log.info(TAG, "DriveManager.Stop");
        // Does not wait for the worker: it finishes its current pass and sleep and then exits.
        // close() is the call that joins it.
        stopDriving();
    }

    /**
     * Sets the current (latest) location of the device.
     *
     * @param location the current location of the device
     */
    public void setLocation(Location location) {
        // Usually called from the location listener on the provider's thread. Failures, including
        // use after close, are logged here rather than thrown back into the provider.
        try {
            assertNotClosed();
            JDrive.instance().gps(
                    location.getTime(), location.getLatitude(), location.getLongitude(),
                    location.getBearing(), location.getSpeed(),
                    location.getAccuracy(), 1);
        } catch(RuntimeException e) {
            Log.exception(TAG, "setLocation: " + e.getMessage());
        }
    }

    /**
     * Closes the instance of the drive manager along with all or any protected
     * resources allocated to the object. This is a synchronous method call.
     *
     * <p>
     *
     * The method has no effect and doesn't raise any errors if it is called
     * more than once.
     */
    public void close() {
        // Repeat calls return here, which keeps close() and finalize() from shutting JDrive down
        // twice.
        if (closed)
            return;

        // Stop the UiEventHandler background thread. 
        try {
            // The UI executor is shut down first, so queued show, hide and notify calls are
            // dropped rather than run against a closing session.
            if(uiEventHandler != null){
                uiEventHandler.finalize();
            } else {
                Log.info(TAG + ".close", "UI provider was already null.");
            }
        } catch (Exception e) {
            Log.warn(TAG + ".close", "Failure trying to stop the UI event handler thread: " + e.getMessage());
        }

        try {
            Log.info(TAG + ".close", "Closing Drive Manager");

            // stopDriving only clears the worker's flag; the join below then waits for the loop to
            // leave its last sleep, which can take up to one sleep interval.
            stopDriving();

            if (workerThread != null) {
                Log.info(TAG + ".close", "Waiting for worker thread to stop");
                workerThread.join();
                Log.info(TAG + ".close", "Worker thread stopped");
                workerThread = null;
            } else {
                Log.info(TAG + ".close", "Worker thread was already null.");
            }
        } catch (InterruptedException e) {
            Log.warn(TAG + ".close", "Failure trying to stop and shut down threads, message: " + e.getMessage());
        } finally {
            // Runs even if the join is interrupted, so observers hear that 'ready' became false
            // (if it was not already) before JDrive shuts down.
            propertyChanged("ready", "false");
            JDrive.instance().shutdown();
        }

        closed = true;
        // Clears the static reference while it still names this manager, which also stops dismiss
        // timers created by this manager from emitting events; a newer manager stays referenced.
        if (latestInstance == this)
            latestInstance = null;
    }

    /**
     * Any thread may call this. The event is emitted from work() on the worker thread at the end
     * of the next pass, in queue order; the closed flag is not checked.
     */
    public void emitEvent(String eventJson) {
        newEventQueue.add(eventJson);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    private void assertNotClosed() {
        if (closed)
            throw new RuntimeException("This operation cannot be performed because the drive manager instance has already been closed.");
    }

    protected String getPlatform() {
        return "java";
    }

    /**
     * The order matters. Options must exist before computeLocationProvider reads them, and the
     * handlers and listener must exist before initializeProviders, whose setters hand providers to
     * the handlers and attach the listener.
     */
    protected void initialize() {
        JDrive.instance().initialize(configFilesPath, logFilesPath, resourcesPath);
        initializeOptions();
        setVersion();
        initializeEventHandlers();
        initializeLocationListener();
        initializeProviders();
        addExternalFunctions();
        Log.info(TAG, "DriveManager initialized");
    }

    private void initializeOptions() {
        // Keys and values are paired by index. Only defaults are set here, so a value already set
        // by setOption is kept.
        String[] keys = {
                "lang",
                "disableNativeGps",
                "gpxFilePath",
                "audible",
                "popupType",
                "platform"
        };
        String[] values = {
                getDefaultLanguage(),
                "false",
                "",
                "TONE",
                "WEB",
                getPlatform()
        };
        for (int i = 0; i < keys.length; ++i)
            JDrive.instance().setDefaultStringOption(keys[i], values[i]);
    }

    private void initializeEventHandlers() {
        // These four handlers run in this order on every work pass, after the exception handler;
        // the data-response handler shares dataResponseCallbacks with getData.
        replicatorEventHandler = new ReplicatorEventHandler(apiUrl);
        uiEventHandler = new UiEventHandler(resourcesPath);
        dataResponseEventHandler = new DataResponseEventHandler(dataResponseCallbacks);
        hosEventHandler = new HosEventHandler();
        handlers.add(replicatorEventHandler);
        handlers.add(uiEventHandler);
        handlers.add(dataResponseEventHandler);
        handlers.add(hosEventHandler);
    }

    protected void initializeLocationListener() {
        locationListener = new AbstractDriveManager.InternalLocationListener(this);
    }

    /**
     * Returns the most recently constructed manager, or null once that manager is closed; an older
     * manager that is still open is not returned.
     */
    public static AbstractDriveManager getInstance()
    {
        return latestInstance;
    }
    
    private void initializeProviders() {
        // At this point 'started' is not yet true, so the chosen location provider is attached but
        // not started.
        setLocationProvider(computeLocationProvider());
        setNetworkProvider(createDefaultNetworkProvider());
        setUiProvider(createDefaultUiProvider());
    }

    private void addExternalFunctions() {
        addExternalFunction("cfgls", this, "ConfigureLocationService", true);
        addExternalFunction("pchg", this, "propertyChanged", false);
    }

    /**
     * Binds flsName to the method named targetMethod on targetReceiver, identified by the
     * receiver's runtime class.
     */
    protected void addExternalFunction(String flsName, Object targetReceiver, String targetMethod, boolean responsive)
    {
        // The native binding takes the class name in slash-separated form, for example
        // com/pridatra/Foo.
        String targetClass = targetReceiver.getClass().getName().replace('.', '/');
        JDrive.instance().bindExternalFunction(flsName, targetClass, targetMethod, targetReceiver, responsive);
    }

    
    protected String ConfigureLocationService(String[] args) {
        // Ignored while the host supplies locations and no provider is set. Otherwise args needs
        // at least four entries that parse as doubles, or this throws; the four values are passed
        // in order. Returns null in every case.
        if (locationProvider != null) {
            assertNotClosed();
            locationProvider.ConfigureLocationService(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        }

        return null;
    }


    /**
     * disableNativeGps set to anything other than exactly 'false' yields null, so the host must
     * feed setLocation. Otherwise a non-empty gpxFilePath yields a GPX file provider, and an empty
     * one the subclass default; for example 'false' with '' gives createDefaultLocationProvider().
     */
    private LocationProvider computeLocationProvider() {
        if ( "false".equals(getOption("disableNativeGps")) ) {
            String gpxFilePath = getOption("gpxFilePath");

            if ( gpxFilePath != null && gpxFilePath.length() != 0 ) {
                Log.info(TAG, String.format("GPS points will be provided by the GPX file '%s'.", gpxFilePath));
                return new GpxLocationProvider(gpxFilePath);
            }

            Log.info(TAG, String.format("GPS points will be provided by the native GPS service.", gpxFilePath));
            return createDefaultLocationProvider();
        }

        Log.info(TAG, "GPS points will be provided by the host application.");
        return null;
    }

    /**
     * Checks the credential, logs the account with its token masked, and passes an identity event
     * plus the credential JSON to JDrive. Each failure surfaces as a RuntimeException, with any
     * JSON error as its cause.
     */
    private void login(EntityInfo entityInfo) throws JSONException {
        if (entityInfo == null)
            throw new RuntimeException("The entity information was not provided.");

        // The log line uses a second object parsed from the same JSON. The credential check and
        // the login call below read the caller's entityInfo.
        EntityInfo obfuscatedEntityInfo = EntityInfo.parse(entityInfo.toString());
        CredentialEntity credential = obfuscatedEntityInfo.getCredential();
        credential.setToken("*****"); // Mask the token before logging.
        obfuscatedEntityInfo.setCredential(credential);

        Log.info(TAG, "Logging in: " + obfuscatedEntityInfo.toString());

        try {
            CredentialEntity cred = entityInfo.getCredential();

            // Rejects a missing credential, or a null or empty id or token, before anything
            // reaches JDrive.
            if (cred == null || cred.getId() == null || cred.getId().length() == 0 || cred.getToken() == null || cred.getToken().length() == 0)
                throw new RuntimeException("No authorization credentials were found. You must specify them before you can login.");
        } catch (JSONException e) {
            Log.exception(TAG, e.getMessage());
            throw new RuntimeException("Unable to extract the authorization credentials.", e);
        }

        try {

            Log.trace(TAG, "persisting the IDENT data");
            // 'identityReady' is reset before the new identity is handed over, so observers see a
            // false-to-true change for this login.
            propertyChanged("identityReady", "false");

            JSONObject internalInfo = new JSONObject();
            internalInfo.put("driveSdkVersion", getDriveSdkVersion());
            internalInfo.put("driveSdkBuildNumber", getDriveSdkBuildNumber());
            internalInfo.put("osVersion", getOsVersion());
            internalInfo.put("phoneType", getPhoneType());
            internalInfo.put("carrier", getCarrier());
            internalInfo.put("installId", getInstallationId());
            internalInfo.put("platform", JDrive.instance().getStringOption("platform"));
            
            JSONObject identEvent = new JSONObject();
            identEvent.put("entityInfo", entityInfo);
            identEvent.put("internalInfo", internalInfo);
            // TS is the wall-clock time in milliseconds when the identity event is built.
            identEvent.put("TS", System.currentTimeMillis());

            JDrive.instance().login(identEvent.toString(), entityInfo.getCredential().toString());
        } catch(JSONException e) {
            Log.exception(TAG, e.getMessage());
            throw new RuntimeException("Unable to persist the IDENT data.", e);
        }
    }

    /**
     * Order: reap a terminated worker, stop the state logger, start a worker if none is left,
     * start the location provider, then publish 'started'. A worker that is still active is kept,
     * so calling start twice does not create a second loop.
     */
    private void startDriving() throws Exception {
        // A worker stopped by stop() may still be in its final sleep. Joining it before creating a
        // new one keeps two loops from calling work() at the same time.
        if(workerThread != null && !workerThread.isActive()) {
            Log.debug(TAG, "Waiting for previous worker thread to stop.");
            workerThread.join();
            workerThread = null;
        }
        
        // The logger is bound to the old worker thread. It only checks its flag between sleeps, so
        // this join can wait up to one logging period.
        if (stateLoggerThread != null) {
            stateLoggerThread.stop = true;
            stateLoggerThread.join();
        }

        if (workerThread == null) {
            Log.debug(TAG, "Starting the worker thread.");
            workerThread = new WorkerThread(this);
            workerThread.start();
        }

        if (locationProvider != null) {
            Log.debug(TAG, "Starting the location provider.");
            locationProvider.start();
        }

        // True only when the manager is open and the worker's loop flag is set.
        propertyChanged("started", String.valueOf(!closed && workerThread != null && workerThread.isActive()));
    }

    private void stopDriving() {
        // The location provider is stopped only when a worker exists.
        if (workerThread != null) {
            if (locationProvider != null) {
                Log.debug(TAG, "Stopping the location provider");
                locationProvider.stop();
            }

            workerThread.terminate();
        }
        
         // The logger is told to stop but not joined; it exits after its current sleep.
         if (stateLoggerThread != null) {
             stateLoggerThread.stop = true;
             stateLoggerThread = null;
         }
        
        // terminate() has already cleared the worker's flag, so this publishes 'false' whenever a
        // worker exists.
        propertyChanged("started", String.valueOf(!closed && workerThread != null && workerThread.isActive()));
    }

    /**
     * Falls back to 1000 ms when the attribute is missing or empty; a non-numeric value throws
     * NumberFormatException.
     */
    private int getWorkerThreadSleepTime() {
        int sleepTime = 1000;
        String sleepTimeStr = JDrive.instance().stringAttr("evtloop.workerThread.sleepTime");
        if (sleepTimeStr != null && sleepTimeStr.length() != 0) {
            sleepTime = Integer.parseInt(sleepTimeStr);
            Log.trace(TAG, "Setting worker thread sleep time to " + sleepTime + " ms");
        } else {
            Log.warn(TAG, "couldn't find worker thread sleep value. Defaulting to 1 second");
        }
        return sleepTime;
    }
    
    private int getWorkerThreadPingLogTime() {
        // Zero, the value used when the attribute is absent, turns the ping log off.
        int pingLogTime = 0;
        String pingLogTimeStr = JDrive.instance().stringAttr("evtloop.workerThread.pinglog");
        if (pingLogTimeStr != null && pingLogTimeStr.length() > 0) {
            pingLogTime = Integer.parseInt(pingLogTimeStr);
        }
        
        return pingLogTime;
    }
    
    private boolean LogWorkerThreadState() {
        // Defaults to false when the attribute is absent, so the state logger is opt-in.
        boolean doLog = JDrive.instance().booleanAttr("evtloop.workerThread.logState", false);
        
        Log.debug(TAG, "STATELOG flag is: " + doLog);
        
        return doLog;
    }
    
    private int getLogStatePeriod() {
        // Defaults to one minute; the value is in milliseconds because it is passed straight to
        // Thread.sleep.
        int logStateTime = 60000;
        String logStatePeriodStr = JDrive.instance().stringAttr("evtloop.workerThread.logStatePeriod");
        if (logStatePeriodStr != null && logStatePeriodStr.length() > 0) {
            logStateTime = Integer.parseInt(logStatePeriodStr);
        }
        
        return logStateTime;
    }

    /**
     * One loop pass: JDrive processes its work, the exception handler and then each handler in
     * registration order take their events, and queued events are emitted last. Any exception ends
     * the pass early and is logged; events still queued go out on a later pass. Returns
     * processWork's result, or -1 if it threw.
     */
    protected int work() {
        int nextWake = -1;

        try {
            nextWake = JDrive.instance().processWork();
            if (exceptionHandler != null)
                exceptionHandler.handleEvents();

            for (EventHandler handler : handlers) {
                handler.handleEvents();
            }

            // Only the worker thread polls, so poll never returns null here; events added by other
            // threads during the drain are sent in this same pass.
            while (!newEventQueue.isEmpty()) {
                String nextEvent = newEventQueue.poll();
                JDrive.instance().emit(nextEvent);
            }
        } catch (Exception e) {
            Log.exception(TAG, e.getMessage());
        }

        return nextWake;
    }

    protected abstract String getDefaultLanguage();
    protected abstract void setVersion();
    protected abstract String getDriveSdkVersion();
    protected abstract String getDriveSdkBuildNumber();
    protected abstract String getOsVersion();
    protected abstract String getPhoneType();
    protected abstract String getCarrier();
    protected abstract String getInstallationId();
    protected abstract UiProvider createDefaultUiProvider();
    protected abstract NetworkProvider createDefaultNetworkProvider();
    protected abstract LocationProvider createDefaultLocationProvider();


    /**
     * Logs the watched thread's state every period milliseconds until stop is set, then logs it
     * once more. An interrupt ends the loop early but still reaches the final log line.
     */
    private class WorkerThreadStateLoggerThread extends Thread{
        
        private Thread threadToWatch;        
        public boolean stop = false;
        public int period = 60000;
        
        public WorkerThreadStateLoggerThread(Thread worker) {
            threadToWatch = worker;
        }
        
        @Override
        public void run() {
            try {
                while (!stop) {
                    Log.debug("EvtLoop", "State: " + threadToWatch.getState().toString());
                    Thread.sleep(period);
                }
            } catch (Exception e) {
                // Nothing to do here
            }
            Log.debug("EvtLoop", "State: " + threadToWatch.getState().toString());
        }
    }
    
    
    /**
     * Each pass may log a ping, calls work(), then sleeps. terminate() clears active, and the loop
     * notices only after the current sleep ends.
     */
    private class WorkerThread extends Thread {
        private static final String TAG = "WorkerThread";

        private boolean active = true;
        private AbstractDriveManager driveManager;

        public WorkerThread(AbstractDriveManager dm) {
            driveManager = dm;
        }

        private boolean isActive() {
            return active;
        }

        public void terminate() {
            active = false;
        }

        public void run() {
            Log.debug(TAG, "Worker thread started.");
            long lastLoggedAt = System.currentTimeMillis();
            int pingTime;

            // Read once before the loop and reread each pass only after 'ready' becomes true, so
            // until then the first value (1000 ms by default) is used.
            int sleepTime = driveManager.getWorkerThreadSleepTime();
            boolean isReady = false;

            while (active) {
                try {
                    // Periodic ping log, enabled when the ping interval is positive
                    pingTime = driveManager.getWorkerThreadPingLogTime();
                    // Reread every pass, so a changed interval takes effect without a restart.
                    // With pinglog at 5000 and a 1000 ms sleep, a ping is logged about every fifth
                    // pass.
                    if ((pingTime > 0) && ((System.currentTimeMillis() - lastLoggedAt) >= pingTime)) {
                        Log.debug("EvtLoop.Ping", "Ping");
                        lastLoggedAt = System.currentTimeMillis();
                    }

                    isReady = Boolean.parseBoolean(JDrive.instance().getProperty("ready"));

                    if (isReady) {
                        sleepTime = driveManager.getWorkerThreadSleepTime();
                    }

                    driveManager.work();
                    Thread.sleep(sleepTime);

                } catch (InterruptedException e) {
                    Log.exception(TAG, "Event Loop Interrupted: " + e.getMessage());
                } catch (Exception e) {
                    Log.exception(TAG, e.getMessage());
                }
            }

            Log.debug(TAG, "Worker thread stopped.");
        }
    }

    /**
     * Feeds every fix from the active location provider into setLocation on the manager that
     * created it.
     */
    private class InternalLocationListener implements LocationProvider.LocationListener {
        AbstractDriveManager driveManager;

        InternalLocationListener(AbstractDriveManager dm)
        {
            driveManager = dm;
        }

        @Override
        public void onLocationChange(Location location) {
            driveManager.setLocation(location);
        }
    }

    /**
     * Base for handlers that pull events matching a query from an EventQueue and pass each one to
     * execute(). Every subclass here passes a non-empty query, so evtQ is set before handleEvents
     * reads it.
     */
    protected static abstract class EventHandler {
        protected EventQueue evtQ;

        private String name;

        public  EventHandler(String name, String query, boolean lastValue, boolean removeFromQ) {
            if (!query.isEmpty())
                evtQ = new EventQueue(query, lastValue, removeFromQ);
            this.name = name;
        }

        public EventHandler(String name, String query) {
            if (!query.isEmpty())
                evtQ = new EventQueue(query);
            this.name = name;
        }

        public abstract boolean execute(String eventJson, String eventTS);

        public String getName() { return name; }

        /**
         * Closing the queue stops further events from matching this handler's query.
         */
        public void stop(){
            if (evtQ != null) {
                evtQ.close();
            }
        }
        /**
         * Drains until getEvent returns null or an empty string. The result of execute() is not
         * checked, so an event answered with false is not retried.
         */
        public void handleEvents() {

            String currEvent = evtQ.getEvent();

            while (currEvent != null && !currEvent.isEmpty()) {
                execute(currEvent, evtQ.getEventTS(currEvent));

                currEvent = evtQ.getEvent();
            }
        }
    }

    /**
     * Sends each 'replicate' event to apiUrl through the network provider and feeds each reply
     * back as a ReplResponse event. Replies arrive on the provider's threads and are queued; they
     * are emitted at the start of a later handleEvents, so a reply goes out at least one pass
     * after its request.
     */
    private static class ReplicatorEventHandler extends EventHandler {
        private NetworkProvider provider;
        private ConcurrentLinkedQueue<Response> responses = new ConcurrentLinkedQueue<>();
        private String apiUrl;

        public ReplicatorEventHandler(String apiUrl) {
            super("replicatorEventHandler", "((eq argv.eventType 'replicate'))");
            this.apiUrl = apiUrl;
        }

        public void setNetworkProvider(NetworkProvider provider)
        {
            this.provider = provider;
        }

        public void handleEvents() {
            // The shared lock makes the emit-then-clear step atomic with respect to the callbacks,
            // so a reply added during the loop cannot be cleared without being emitted.
            synchronized (replResponseSync) {
                for (Response r : responses) {
                    try {
                        JSONObject responseEvent = new JSONObject();
                        responseEvent.put("eventType", "ReplResponse");
                        responseEvent.put("body", r.body);
                        responseEvent.put("status", r.status);
                        JDrive.instance().emit(responseEvent.toString());
                    } catch (JSONException e) {
                        // empty
                    }
                }
                responses.clear();
            }

            super.handleEvents();
        }

        /**
         * Headers come from an array of name/value objects, with a missing field read as empty;
         * for example [{"name":"A","value":"1"},{"value":"2"}] gives A=1 and ""=2, and a repeated
         * name keeps its last value. A missing body, headers or credential is logged and the event
         * is consumed unsent.
         */
        public boolean execute(String eventJson, String eventTS) {
            try {
                JSONObject eventInfo = new JSONObject(eventJson);
                String body = eventInfo.getString("body");
                JSONArray jHeaders = eventInfo.getJSONArray("headers");

                Map<String, String> headers = new HashMap<>();
                for (int i = 0; i < jHeaders.length(); ++i) {
                    headers.put(jHeaders.getJSONObject(i).optString("name", ""), jHeaders.getJSONObject(i).optString("value", ""));
                }

                String credentialId = eventInfo.getJSONObject("credential").getString("id");
                String token = eventInfo.getJSONObject("credential").getString("token");

                // The provider is the one set by setNetworkProvider; initializeProviders sets it
                // before the worker can run.
                provider.postAsync(apiUrl, headers, body, credentialId, token, new AbstractDriveManager.AddReplResponseImpl(responses));
            } catch (JSONException e) {
                Log.exception("ReplicatorEventHandler.execute",
                        "JSON failure trying to process a replicate event for transmission. Error message: " +
                                e.getMessage() + " Event: " + eventJson);
            }

            return true;
        }
    }

    /**
     * Callback given to postAsync; it adds the reply under the shared lock so it cannot slip
     * between a drain's emit and its clear.
     */
    public static class AddReplResponseImpl implements AddReplResponse {
        ConcurrentLinkedQueue<Response> responses;

        public AddReplResponseImpl(ConcurrentLinkedQueue<Response> respRef) {
            responses = respRef;
        }

        @Override
        public void addReplResponse(Response resp) {
            synchronized (replResponseSync) {
                responses.add(resp);
            }
        }
    }

    public interface AddReplResponse {
        void addReplResponse(Response resp);
    }


    /**
     * Keeps, per frame name, one displayed screen and at most one pending screen, and forwards
     * show, hide and notify calls to the UI provider on one background thread in submission order.
     * A pending screen is shown only once its frame is empty. A dismiss timer hides each shown
     * screen after its maximum display time, and the timer is shortened to the end of its minimum
     * display time once another screen is waiting.
     */
    private static class UiEventHandler extends EventHandler {
        private enum ProviderMethod {
            show,
            hide,
            notify
        }

        /**
         * A single thread runs provider calls in the order they were submitted and keeps slow UI
         * code off the worker thread.
         */
        private final ExecutorService providerCallQueue = Executors.newSingleThreadExecutor();
        private UiProvider provider;
        private final String resourceDirectory;
        /**
         * At most one waiting screen per frame; a key mapped to null means a show was seen but
         * nothing is waiting now.
         */
        private Map<String, UiEvent> pendingScreens = new HashMap<>();
        /**
         * Delay of the current screen's dismiss timer, in milliseconds; zero means no automatic
         * hide.
         */
        private Map<String, Long> millisToWait = new HashMap<>();
        /**
         * When the current screen was promoted, used to compute how much of its minimum display
         * time is left.
         */
        private Map<String, Long> currentUIEventStartTime = new HashMap<>();
        /**
         * Set on promotion and by 'shown' events, cleared by 'hidden' events.
         */
        private Map<String, UiEvent> currentScreen = new HashMap<>();
        /**
         * One timer per frame; a cancelled Timer cannot schedule again, so a new one is created
         * for each schedule.
         */
        private Map<String, Timer> uiEventDismissTimer = new HashMap<>();

        public UiEventHandler(String resourcesPath) {
            super("UI", "((eq argv.eventType 'UI2'))");
            resourceDirectory = resourcesPath;
        }

        public void setUiProvider(UiProvider provider) {
            this.provider = provider;
        }

        /**
         * shutdownNow drops provider calls that have not started yet; close() calls this.
         */
        public void finalize(){
            Log.debug("AbstractDriveManager.UiEventHandler.finalize", "Finalizing the UiEventHandler instance."); 
            providerCallQueue.shutdownNow();            
        }
        
        /**
         * Updates the frame's state for the action, then always tries to advance the frame's
         * queue. hide, update and notify act only when the named screen is the frame's current
         * one, so a hide for any other screen is ignored; actions with no case only trigger the
         * queue step.
         */
        public boolean execute(String eventJson, String eventTS) {
            UiEvent event = new UiEvent(eventJson, resourceDirectory);
            String action = event.getAction();
            String screenName = event.getScreenName();
            String frameName = event.getFrameName();

            Log.debug("AbstractDriveManager.UiEventHandler.execute", "Frame: " + frameName + " Screen: " + screenName + " Action: " + action);
            Log.debug("AbstractDriveManager.UiEventHandler.execute", (currentScreen.get(frameName) != null ? "has current screen" : "current screen is empty"));
            switch(action) {
                case "show":
                    addScreenToQueue(frameName, event);
                    break;
                case "hide":
                    if( currentScreen.get(frameName) != null && screenName.equals(currentScreen.get(frameName).getScreenName())) {
                        stopTheRunningTimer(frameName);
                        callProvider(ProviderMethod.hide, event);
                    }
                    break;
                case "shown":
                    // A 'shown' event makes this event the frame's current screen, even if it
                    // never passed through the pending slot.
                    currentScreen.put(frameName, event);
                    break;
                case "hidden":
                    // Clearing the frame lets processUiEventQueue, later in this same call,
                    // promote any screen that is waiting.
                    currentScreen.put(frameName, null);
                    break;
                case "update":
                    if(currentScreen.get(frameName) != null && screenName.equals(currentScreen.get(frameName).getScreenName())) {
                        callProvider(ProviderMethod.show, event);
                    }
                    break;
                case "notify":
                    if(currentScreen.get(frameName) != null && screenName.equals(currentScreen.get(frameName).getScreenName())) {
                        callProvider(ProviderMethod.notify, event);
                    }
                    break;
            }
            processUiEventQueue(frameName);
            return true;
        }

        /**
         * The task reads the provider field when it runs, so a provider set after submission
         * receives calls that were queued earlier.
         */
        private void callProvider(final ProviderMethod method, final UiEvent event) {
            providerCallQueue.execute(new Runnable() {
                @Override
                public void run() {                    
                    Log.debug("AbstractDriveManager.UiEventHandler.callProvider", String.format("Passing UI event to UI provider for action '%s', TS: '%s'.", method.toString(), event.getJSONObject().opt("TS")));
                    
                    switch(method) {
                        case show:
                            provider.showScreen(event);
                            break;
                        case hide:
                            provider.hideScreen(event);
                            break;
                        case notify:
                            provider.notifyScreen(event);
                            break;
                    }
                }
            });
        }

        /**
         * On a frame with nothing shown or pending, the event simply becomes pending. Otherwise it
         * competes with the pending screen, or with the shown one when nothing is pending, and
         * equal or higher priority wins. Example: shown priority 3, a new 2 is suppressed and
         * reported complete with false; a new 3 becomes pending; a later 4 replaces that 3, which
         * is reported complete with false.
         */
        private void addScreenToQueue(String frameName, UiEvent event) {
            long lastItemAlertPriority;
            if((pendingScreens.get(frameName) == null) && (currentScreen.get(frameName) == null)) {
                Log.debug("AbstractDriveManager.UiEventHandler.addScreenToQueue", String.format("Adding event TS=%s to empty screen queue for frame '%s'.", event.getJSONObject().opt("TS"), frameName));
                pendingScreens.put(frameName, event);                
            }
            else{ // Something is on queue or being displayed, therefore regardless compare priority.
                if(pendingScreens.get(frameName) == null) {
                    lastItemAlertPriority = currentScreen.get(frameName).getAlertPriority();
                    Log.debug("AbstractDriveManager.UiEventHandler.addScreenToQueue", String.format("Screen queue for frame name %s is empty.", frameName));
                }
                else {
                    lastItemAlertPriority = pendingScreens.get(frameName).getAlertPriority();
                    Log.debug("AbstractDriveManager.UiEventHandler.addScreenToQueue", String.format("Screen queue for frame name %s is not empty, last item priority is %d.", frameName, lastItemAlertPriority));
                }
                
                long newItemAlertPriority = event.getAlertPriority();
                
                // Ties go to the newer event.
                if(newItemAlertPriority >= lastItemAlertPriority){
                    Log.debug("AbstractDriveManager.UiEventHandler.addScreenToQueue", String.format("Adding event TS=%s to screen queue for frame '%s', because its priority %d >= last item/own priority %d.", event.getJSONObject().opt("TS"), frameName, newItemAlertPriority, lastItemAlertPriority));
                    // A replaced pending screen is reported as completed with false, like a
                    // suppressed one, so its waiter is released too.
                    if(pendingScreens.get(frameName) != null) {
                        UiProvider.notifyActionComplete(pendingScreens.get(frameName), false); //mark as completed
                    }
                    pendingScreens.put(frameName, event);
                }
                else{
                    Log.debug("AbstractDriveManager.UiEventHandler.addScreenToQueue", String.format("Suppressing event TS=%s from screen queue for frame '%s', because its priority %d < last item priority %d.", event.getJSONObject().opt("TS"), frameName, newItemAlertPriority, lastItemAlertPriority));
                    
                    UiProvider.notifyActionComplete(event, false); //mark as completed
                }
            }
        }

        /**
         * Does nothing for a frame that never had a show queued. With the frame empty, the pending
         * screen is promoted, sent to the provider and given a dismiss timer of its maximum
         * display time. With a screen shown and another one waiting, the dismiss timer is cut to
         * the rest of the current screen's minimum display time.
         */
        private void processUiEventQueue(final String frameName){
            if(pendingScreens.containsKey(frameName)){
                Log.debug("AbstractDriveManager.UiEventHandler.processUiEventQueue", String.format("Processing screen queue for frame name %s.", frameName));
                if (currentScreen.get(frameName) == null && pendingScreens.get(frameName) != null) {
                    //If no current screen shown in frame, show the first one in queue.
                    currentScreen.put(frameName, pendingScreens.get(frameName));
                    pendingScreens.put(frameName, null); //item has moved onto display from queue
                    // For example, 30 maximum display seconds gives a 30000 ms timer, and 0 gives
                    // no timer at all.
                    millisToWait.put(frameName, currentScreen.get(frameName).getMaxDisplaySeconds() * 1000L);
                    currentUIEventStartTime.put(frameName, System.currentTimeMillis());

                    Log.debug("AbstractDriveManager.UiEventHandler.processUiEventQueue", String.format("Replacing current screen with new screen event TS=%s in frame '%s' starting at %d for %dms.", currentScreen.get(frameName).getJSONObject().opt("TS"), frameName, currentUIEventStartTime.get(frameName), millisToWait.get(frameName)));

                    callProvider(ProviderMethod.show, currentScreen.get(frameName));

                    setCallbackForProcessUiEventQueue(frameName);
                }
                else if (pendingScreens.get(frameName) != null) {
                    // There is something on queue waiting.                    
                    long minDisplayTime = currentScreen.get(frameName).getMinDisplaySeconds() * 1000;
                    
                    if (millisToWait.get(frameName) >= minDisplayTime){
                        millisToWait.put(frameName, getMillisToWait(frameName));
                        setCallbackForProcessUiEventQueue(frameName);
                    }                

                    Log.debug("AbstractDriveManager.UiEventHandler.processUiEventQueue", String.format("Showing screen event TS=%s in frame '%s' starting at %d for %dms.", currentScreen.get(frameName).getJSONObject().opt("TS"), frameName, System.currentTimeMillis(), millisToWait.get(frameName)));                    
                }
            }
        }

        private void setCallbackForProcessUiEventQueue(final String frameName) {
            // The task reads currentScreen when it fires, so it hides whatever screen is current
            // then. It emits a copy with its action set to 'hide' through emitEvent, so the hide
            // leaves from the worker thread on a later pass. Timer(true) runs on a daemon thread,
            // which does not keep the JVM alive.
            stopTheRunningTimer(frameName);
            
            // A wait of zero leaves the screen up with no automatic hide. Any earlier timer of
            // this frame has already been cancelled above.
            if (millisToWait.get(frameName) != 0) {
                Log.debug("AbstractDriveManager.UiEventHandler.setCallbackForProcessUiEventQueue", String.format("Create new UI timer for frame '%s'.", frameName));
                // Records which manager was the latest when the timer was scheduled.
                final String contemporaryDM = AbstractDriveManager.getInstance().hashString();
                this.uiEventDismissTimer.put(frameName, new Timer(true));
                this.uiEventDismissTimer.get(frameName).schedule(new TimerTask() {
                    public void run() {
                        UiEvent event = currentScreen.get(frameName);
                        
                        if (event == null) {
                            Log.debug("AbstractDriveManager.UiEventHandler.setCallbackForProcessUiEventQueue", String.format("Timer for frame '%s' triggered, currentScreen is empty already.", frameName));
                            return;
                        }
                        
                        Log.debug("AbstractDriveManager.UiEventHandler.setCallbackForProcessUiEventQueue", String.format("Timer for frame '%s' triggered, hiding event TS=%s and clearing currentScreen.", frameName, event.getJSONObject().opt("TS")));                        
                        UiEvent uiEvent = event.clone();
                        
                        EventBuilder.setProperty(uiEvent, "action", "hide");
                        
                        // Only emit to the drive manager that created this timer
                        AbstractDriveManager dm = AbstractDriveManager.getInstance();
                        if (dm != null && dm.hashString().equals(contemporaryDM)){
                            dm.emitEvent(uiEvent.getJsonString());
                        }
                    }
                }, millisToWait.get(frameName));
            }
        }

        /**
         * Example: minimum 10 s and shown 4 s ago gives 6000 ms; shown 12 s ago gives the 100 ms
         * floor, so the waiting screen follows almost at once.
         */
        private long getMillisToWait(String frameName) {
            long minDisplayTime = currentScreen.get(frameName).getMinDisplaySeconds() * 1000;
            
            long millisToWait = 100;
            if (System.currentTimeMillis()- currentUIEventStartTime.get(frameName) < minDisplayTime) {
                millisToWait = minDisplayTime - (System.currentTimeMillis() - currentUIEventStartTime.get(frameName));
            }
            return millisToWait;
        }

        /**
         * Cancelling stops a pending dismiss; the map entry stays until the next schedule replaces
         * it.
         */
        private void stopTheRunningTimer(String frameName) {
            if (uiEventDismissTimer.get(frameName) != null) {
                uiEventDismissTimer.get(frameName).cancel();
            }
        }
    }

    /**
     * Wraps each exception event's JSON in a DriveException and calls the receiver on its own
     * one-thread pool, which shuts down after that task. The worker thread does not wait for the
     * receiver, and calls for separate events may run in any order. An exception thrown by the
     * receiver is kept inside the FutureTask and not rethrown.
     */
    private static class DriveExceptionHandler extends EventHandler {
        private ExceptionReceiver receiver;

        public DriveExceptionHandler() {
            super("EXCEPTION", "((eq argv.eventType 'exception'))");
        }

        public void setReceiver(ExceptionReceiver r) {
            receiver = r;
        }

        public boolean execute(String eventJson, String eventTS) {

            if (receiver != null) {
                ExceptionCallable task = new ExceptionCallable(receiver, new DriveException(eventJson));
                FutureTask<String> futureTask = new FutureTask<String>(task);

                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(futureTask);
                executor.shutdown();
            }
            return true;
        }

        public class ExceptionCallable implements Callable<String> {
            ExceptionReceiver receiver;
            DriveException ex;

            ExceptionCallable(ExceptionReceiver r, DriveException e) {
                receiver = r;
                ex = e;
            }

            public String call() {
                String result = "";
                receiver.receiveException(ex);
                return result;
            }
        }
    }

    /**
     * Answers getData: each data-response event calls every callback waiting on its dataType, then
     * removes the list, so each callback fires once. A response with no waiters is ignored, and
     * one lacking dataType or dataPayload returns false. Callbacks run on the worker thread with
     * the map locked, so other threads calling getData wait until they return.
     */
    private static class DataResponseEventHandler extends EventHandler {
        private HashMap<String, ArrayList<GetDataCallback>> dataResponseCallbacks;

        public DataResponseEventHandler(HashMap<String, ArrayList<GetDataCallback>> callbacks) {
            super("data-response", "((eq argv.eventType 'data-response'))");
            dataResponseCallbacks = callbacks;
        }

        @Override
        public boolean execute(String eventJson, String eventTs) {
            try {
                JSONObject eventInfo = new JSONObject(eventJson);
                String dataType = eventInfo.getString("dataType");
                String dataPayload = eventInfo.getString("dataPayload");

                synchronized (dataResponseCallbacks) {
                    ArrayList<GetDataCallback> callbacks = dataResponseCallbacks.get(dataType);
                    if (callbacks != null) {
                        for (GetDataCallback callback : callbacks) {
                            callback.onDataReady(dataType, dataPayload);
                        }
                        // clean up and remove the callbacks after triggering them
                        dataResponseCallbacks.remove(dataType);
                    }
                }

                return true;
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Handles e-inspection request events on a new thread per request. That thread calls the HOS
     * provider for the ELD file and/or the HOS data, as the request's flags ask, and queues an
     * EINS 'dataReady' response holding the request's contextData plus the results.
     */
    private static class HosEventHandler extends EventHandler {
        private static final String EVENT_TYPE = "EINS";
        private static final String RESPONSE_TRIGGER = "dataReady";

        private HosProvider provider;
        /**
         * Passes finished responses from the request threads to the worker thread.
         */
        private ConcurrentLinkedQueue<String> pendingEvents = new ConcurrentLinkedQueue<>();

        public HosEventHandler() {
            super(EVENT_TYPE, "((and (eq argv.eventType 'EINS') (eq argv.trigger 'request')))");
        }

        public void setProvider(HosProvider provider) {
            this.provider = provider;
        }

        @Override
        public void handleEvents() {
            // Finished responses are emitted before new requests are taken, so each response goes
            // out on the first pass after its thread queues it.
            String event = pendingEvents.poll();
            while (event != null) {
                JDrive.instance().emit(event);
                event = pendingEvents.poll();
            }

            super.handleEvents();
        }

        @Override
        public boolean execute(String eventJson, String eventTS) {
            // Without a provider the request is consumed and never answered.
            if (provider == null) {
                return false;
            }

            final JSONObject responseEvent = new JSONObject();
            final JSONObject eventObject;
            try {
                eventObject = new JSONObject(eventJson);
                responseEvent.putOpt("eventType", EVENT_TYPE);
                responseEvent.putOpt("trigger", RESPONSE_TRIGGER);
                // put with a null value leaves the key out, so a request without contextData gets
                // a response without it.
                responseEvent.put("contextData", eventObject.optJSONObject("contextData"));
            } catch (JSONException e) {
                Log.exception(TAG, "Unable to initialize the e-inspection response event, giving up: " + e.getMessage());
                return false;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A missing flag reads as false. With both flags false, the response holds
                    // only eventType, trigger and contextData.
                    if (eventObject.optBoolean("sendEldFile")) {
                        try {
                            Log.info(TAG, "Sending ELD file");
                            String guid = provider.sendEldFile(
                                    eventObject.optString("fmcsaComment"),
                                    eventObject.optString("dwSubmissionId"));

                            Log.debug(TAG, String.format("Sent ELD file. Received GUID: %s", guid));
                            // A null GUID, like a failed send, is reported as an empty string.
                            responseEvent.put("guid", (guid == null) ? "" : guid);
                        } catch (Exception e) {
                            Log.exception(TAG, "Failure trying to trigger send ELD file to FMCSA through HOS provider: " + e.getMessage());

                            try {
                                responseEvent.put("guid", "");
                            } catch (JSONException ee) {
                                Log.exception(TAG, "Couldn't add default FMCSA GUID value to event: " + ee.getMessage());
                            }
                        }
                    } else {
                        Log.debug(TAG, "Skipping 'sendEldFile'");
                    }

                    if (eventObject.optBoolean("getHosData")) {
                        try {
                            Log.info(TAG, "Retrieving HOS data");
                            String hosData = provider.getHosData(
                                    eventObject.optString("getHosDataType"));

                            Log.debug(TAG, String.format("Got HOS data. HOS_DATA: %s", hosData));
                            // The data must be a JSON object: '{"a":1}' is nested as an object,
                            // while plain text throws, and the failure path below stores an empty
                            // string.
                            responseEvent.put("hosData", (hosData == null) ? "" : new JSONObject(hosData));
                        } catch (Exception e) {
                            Log.exception(TAG, "Failure trying to retrieve or parse HOS data from HOS provider: " + e.getMessage());

                            try {
                                responseEvent.put("hosData", "");
                            } catch (JSONException ee) {
                                Log.exception(TAG, "Couldn't add default hosData value to event: " + ee.getMessage());
                            }
                        }
                    } else {
                        Log.debug(TAG, "Skipping 'getHosData'");
                    }

                    // Queued even when both steps failed, so each request that reaches this thread
                    // gets exactly one response.
                    pendingEvents.add(responseEvent.toString());
                    Log.info(TAG, "HOS task completed.");
                }
            }).start();

            return true;
        }
    }


}
