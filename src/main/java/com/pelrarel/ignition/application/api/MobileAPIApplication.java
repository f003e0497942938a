/*
 * Receives text commands from other apps on the device, routes each one to a registered handler,
 * and relays internal pub/sub events back to apps that asked for callbacks. A command line of
 * semicolon-separated key=value pairs becomes a lowercase cmd-version key. That key is looked up
 * first in a private map guarded by a caller-package allowlist, then in a public map, and an
 * unknown key gets a nack chosen by login state. Replies are built as "resp=ack;..." or
 * "resp=nack;err=N;..." strings. onSetup registers the built-in commands, creates the callback
 * handler, re-subscribes it for stored callback event types and posts pub/sub subscriptions to the
 * main thread, and onDestroy undoes these in an order that still needs the handler. The callback
 * commands keep database rows and EventBus subscriptions in step: the shared handler is subscribed
 * to an event type when a callback connects to it and dropped when the last one of that type
 * disconnects.
 */
package com.pelrarel.ignition.application.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.util.JsonWriter;

import com.dorderix.busevents.contract.application.ActiveDriverChanged;
import com.dorderix.busevents.contract.application.DiagnosticMalfunctionChanged;
import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.EldLoginStateChanged;
import com.dorderix.busevents.contract.application.HistoricUvaEntriesRetrieved;
import com.dorderix.busevents.contract.application.HostLogEditsRetrieved;
import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.busevents.contract.application.NotificationAlertEvent;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.PendingEntriesBeingSent;
import com.dorderix.busevents.contract.application.ShippingInfoNeeded;
import com.dorderix.busevents.contract.application.SpecialDrivingConditionActionRequired;
import com.dorderix.busevents.contract.application.SpecialDrivingConditionChanged;
import com.dorderix.busevents.contract.application.UnhandledUvaEntriesPresent;
import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.api.ipcclient.IPCClientFactory;
import com.pelrarel.ignition.application.api.model.CallbackEvent;
import com.pelrarel.ignition.application.api.model.CallbackIPC;
import com.pelrarel.ignition.application.api.utils.MobileApiDatabaseHelper;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.OTNav;
import com.pelrarel.ignition.common.Roadnet;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.IPCEventData;
import com.pelrarel.ignition.common.ipcevent.MobileAPICallbackEventHandler;
import com.pelrarel.ignition.common.ipcevent.MotionStateChangeEventData;
import com.pelrarel.ignition.common.ipcevent.PubSubIPCEvent;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.IgnitionService;
import com.pelrarel.xrsmainlibs.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobileAPIApplication extends BaseApplication implements IMobileAPICommand
{
    public static final String LOG_TAG = MobileAPIApplication.class.getSimpleName();

    /**
     * Upper bound on the logged key length, suffix included: a longer value keeps its first 50
     * characters plus the 14-character suffix, so it is cut to exactly 64 characters.
     */
    private static final int MAX_LOGGED_COMMAND_KEY_LENGTH = 64;
    private static final String TRUNCATED_LOG_VALUE_SUFFIX = "...(truncated)";

    /**
     * Package names of callers allowed to run commands from the private map, compared by
     * executeCommand against the package of the binder caller. The list is filled once when the
     * class loads, from three helper getters, and nothing in this class changes it afterwards.
     */
    private static final List<String> mPrivateApps = new ArrayList<>();

    static
    {
        mPrivateApps.add(IgnitionGlobals.getMilesAheadPackageName());
        mPrivateApps.add(Roadnet.getPackageName());
        mPrivateApps.add(OTNav.getPackageName());
    }

    /**
     * Public commands keyed by the "cmd-version" string from the two-argument generateCommandKey,
     * open to any caller. Keys are stored exactly as built while lookups are trimmed and
     * lowercased, so registered names and versions must already be lowercase and trimmed to be
     * found.
     */
    private final Map<String, IMobileAPICommand> mMobileApiInstanceMap = new HashMap<>();

    /**
     * Commands that executeCommand runs only for callers on the mPrivateApps list. A key found
     * here takes priority over the public map, so a key registered in both maps is treated as
     * private.
     */
    private final Map<String, IMobileAPICommand> mMobilePrivateApiInstanceMap = new HashMap<>();

    /**
     * Receives EventBus events for connected callbacks and forwards them to the subscribed IPCs.
     * It is created in onSetup before restoreEventBus uses it and set back to null at the end of
     * onDestroy, so the callback commands and unregister helpers expect setup to have run.
     */
    private MobileAPICallbackEventHandler mMobileApiCallbackEventHandler = null;

    //pub/sub event hooks
    private IEvent<UnhandledUvaEntriesPresent> mUnhandledUvaEntriesPresentHandler;
    /**
     * Each listener is kept in a field so that unregisterPubSubEvents can pass to unsubscribe the
     * very instance that registerPubSubEvents subscribed.
     */
    private IEvent<HistoricUvaEntriesRetrieved> mHistoricUvaEntriesRetrievedListener;
    private IEvent<DiagnosticMalfunctionChanged> mDiagnosticMalfunctionChangeHandler;
    private IEvent<ObcConnectionChanged> mObcConnectionChangeHandler;
    private IEvent<EldLoginStateChanged> mEldLoginStateChangeHandler;
    private IEvent<HostLogEditsRetrieved> mHostLogEditsRetrievedHandler;
    private IEvent<NotificationAlertEvent> mNotificationAlertEventHandler;
    private IEvent<SpecialDrivingConditionActionRequired> mSpecialDrivingConditionActionRequiredHandler;
    private IEvent<DriverActionRequired> mDriverActionRequiredHandler;
    private IEvent<ShippingInfoNeeded> mShippingInfoNeededHandler;
    private IEvent<IntegratedWorkflowFeedback> mIntegratedWorkflowFeedbackHandler;
    private IEvent<SpecialDrivingConditionChanged> mSpecialDrivingConditionChangedHandler;
    private IEvent<ActiveDriverChanged> mActiveDriverChangedHandler;
    private IEvent<PendingEntriesBeingSent> mPendingEntriesBeingSentHandler;

    /**
     * Adds a public command under its cmd-version key. A null instance is ignored and an existing
     * key is left untouched, so the first registration wins and a replacement needs
     * unregisterCommand first. An empty version becomes the literal "version" in the key, not
     * "1.0".
     */
    public void registerCommand(String cmd, String version, IMobileAPICommand cmdInstance)
    {
        if (cmdInstance != null)
        {
            String key = generateCommandKey(cmd, version);
            if (!mMobileApiInstanceMap.containsKey(key))
            {
                mMobileApiInstanceMap.put(key, cmdInstance);
            }
        }
    }

    /**
     * Removing a key that was never registered does nothing. Only the public map is touched;
     * private entries need unregisterPrivateCommand.
     */
    public void unregisterCommand(String cmd, String version)
    {
        String key = generateCommandKey(cmd, version);
        mMobileApiInstanceMap.remove(key);
    }

    /**
     * Same rules as registerCommand, applied to the private map: a null instance is ignored and
     * the first registration of a key wins.
     */
    public void registerPrivateCommand(String cmd, String version, IMobileAPICommand cmdInstance)
    {
        if (cmdInstance != null)
        {
            String key = generateCommandKey(cmd, version);
            if (!mMobilePrivateApiInstanceMap.containsKey(key))
            {
                mMobilePrivateApiInstanceMap.put(key, cmdInstance);
            }
        }
    }

    public void unregisterPrivateCommand(String cmd, String version)
    {
        String key = generateCommandKey(cmd, version);
        mMobilePrivateApiInstanceMap.remove(key);
    }

    /**
     * Routes one command line and returns the reply string for the caller. The key comes from the
     * cmd and version fields, with the version defaulting to 1.0, so "cmd=Ping" gives "ping-1.0".
     * Only the sanitized key and a coarse outcome are logged, never the full command line.
     */
    public String executeCommand(String commandLine)
    {
        String response;
        // 65792 is the id of the login application
        LoginApplication loginApplication = (LoginApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);

        // Without a login application nothing can be routed, so the call ends with error 1 before
        // either map is read.
        if (loginApplication == null)
        {
            response = buildResponse(1, "text=Initialization error");
            Logger.get().d(LOG_TAG, "executeCommand(): cmd=" + sanitizeForLog(generateCommandKey(commandLine)) + ", " + extractCommandOutcome(response));
            return response;
        }

        String commandKey = generateCommandKey(commandLine);
        IMobileAPICommand cmdInstance = mMobileApiInstanceMap.get(commandKey);
        // Private keys are checked first: the package name for the binder calling uid must be in
        // mPrivateApps. Binder.getCallingUid reports the remote caller only while a binder
        // transaction is being handled; on a local call it returns this process's own uid.
        if (mMobilePrivateApiInstanceMap.containsKey(commandKey))
        {
            IMobileAPICommand privateCmdInstance = mMobilePrivateApiInstanceMap.get(commandKey);
            Context context = Container.getInstance().resolve(Context.class);
            String uidPkgName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (mPrivateApps.contains(uidPkgName) && privateCmdInstance != null)
            {
                response = privateCmdInstance.execute(commandLine);

            }
            else
            {
                // This denial is plain text rather than a resp= string, so extractCommandOutcome
                // logs it as non-standard.
                response = "Access denied for this API call.";
            }
        }
        else
        {   // Handle normal mobile API commands that are always registered.
            if (mMobileApiInstanceMap.containsKey(commandKey) && cmdInstance != null)
            {
                response = cmdInstance.execute(commandLine);
            }
            else
            {   // Command doesn't exist in the list of available functions.
                // Splitting on "-" keeps the name before the first hyphen, so "offduty-1.0" gives
                // "offduty". The order of checks decides the error: with no driver logged in any
                // unknown command gets 3, a name listed by isHosCommand with a driver logged in
                // gets 8, and anything else gets 11.
                String[] commandParts = commandKey.split("-");
                if (!loginApplication.isLogin())
                {
                    response = buildResponse(3, "text=No driver login");
                }
                else if (isHosCommand(commandParts[0]))
                {
                    response = buildResponse(8, "No HOS session running.");
                }
                else
                {
                    response = buildResponse(11, "text=Command not found.");
                }
            }
        }
        // The log line holds the sanitized key and the summary from extractCommandOutcome, so free
        // text from the caller or from the handler's reply stays out of the log.
        Logger.get().d(LOG_TAG, "executeCommand(): cmd=" + sanitizeForLog(commandKey) + ", " + extractCommandOutcome(response));
        return response;
    }

    /**
     * Returns a log-safe version of the value by replacing control characters, format characters,
     * and line separators so it cannot forge multi-line log entries. Values longer than
     * {@link #MAX_LOGGED_COMMAND_KEY_LENGTH} characters are truncated.
     */
    private static String sanitizeForLog(String value)
    {
        // Null and empty values both log as an empty string.
        if (StringUtils.isEmpty(value))
        {
            return "";
        }
        // Control (Cc), format (Cf), line separator (Zl) and paragraph separator (Zp) characters
        // each become "?", so a value with an embedded newline stays on one log line: "ping\n-1.0"
        // logs as "ping?-1.0".
        String scrubbed = value.replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]", "?");
        if (scrubbed.length() > MAX_LOGGED_COMMAND_KEY_LENGTH)
        {
            // For example, a 100-character key keeps its first 50 characters followed by the
            // 14-character suffix, 64 characters in total.
            return scrubbed.substring(0, MAX_LOGGED_COMMAND_KEY_LENGTH - TRUNCATED_LOG_VALUE_SUFFIX.length())
                    + TRUNCATED_LOG_VALUE_SUFFIX;
        }
        return scrubbed;
    }

    /**
     * Extracts a low-severity summary of a command response for logging, e.g. "ack", "resp=nack;err=53",
     * or "non-standard". Error text is never logged.
     */
    private static String extractCommandOutcome(String response)
    {
        // A null or empty response counts as non-standard.
        if (StringUtils.isEmpty(response))
        {
            return "non-standard";
        }
        else if (response.equals("resp=ack") || response.startsWith("resp=ack;"))
        {
            return "ack";
        }
        else if (response.equals("resp=nack") || response.startsWith("resp=nack;"))
        {
            // A nack is summarised only if a numeric code follows "resp=nack;err=" directly;
            // "resp=nack;text=x" and a bare "resp=nack" are both non-standard.
            String errorPrefix = "resp=nack;err=";
            if (!response.startsWith(errorPrefix))
            {
                return "non-standard";
            }
            int errorCodeEnd = errorPrefix.length();
            // Scans the digits after the prefix. For "resp=nack;err=53;text=Bad" the scan stops at
            // the semicolon after 53 and the summary is "resp=nack;err=53", which drops the error
            // text. If no digit follows, as in "resp=nack;err=;", the end stays at the prefix
            // length and the summary is non-standard.
            while (errorCodeEnd < response.length() && Character.isDigit(response.charAt(errorCodeEnd)))
            {
                errorCodeEnd++;
            }
            return (errorCodeEnd > errorPrefix.length()) ? response.substring(0, errorCodeEnd) : "non-standard";
        }
        else
        {
            return "non-standard";
        }
    }

    /**
     * Builds the key used at registration time. Unlike the static overload used for lookups, it
     * neither trims nor lowercases.
     */
    private String generateCommandKey(String cmd, String version)
    {
        return cmd + "-" + (StringUtils.isEmpty(version) ? "version" : version);
    }

    /**
     * Builds the lookup key from a raw command line, with a missing version counted as "1.0". Trim
     * and lowercase are applied to the joined string, so spaces at its two ends are removed but
     * spaces next to the hyphen remain.
     */
    public static String generateCommandKey(String commandLine)
    {
        return (StringUtils.getParseValue(commandLine, "cmd", "") + "-" + StringUtils.getParseValue(commandLine, "version", "1.0")).trim().toLowerCase();
    }

    /**
     * Error code 0 yields an ack and any other code a nack carrying the number. The text is
     * appended as given, so callers supply their own key=value fields. (0, "text=PONG") gives
     * "resp=ack;text=PONG", (11, "text=Command not found.") gives "resp=nack;err=11;text=Command
     * not found.", and (0, "") gives "resp=ack;".
     */
    public static String buildResponse(int errorCode, String errorText)
    {
        StringBuilder response = new StringBuilder();
        if (errorCode == 0)
        {
            response.append(String.format("resp=ack;%1$s", errorText));
        }
        else
        {
            // Locale.US keeps the error number in ASCII digits whatever the device locale, so
            // callers that parse the reply see a plain number.
            response.append(String.format(Locale.US, "resp=nack;err=%1$d;%2$s", errorCode, errorText));
        }
        return response.toString();
    }

    /**
     * Splits a command line into key/value pairs on ";" and then "=", and a null input gives an
     * empty map. A token with no value, such as "flag" or "flag=", splits to one part and is
     * dropped. A repeated key keeps its last value. For "a=b=c" only "b" is kept, because the
     * value ends at the second "=".
     */
    public static Map<String, String> getApiArgMap(String commandLineInput)
    {
        Map<String, String> argsMap = new HashMap<>();
        if (commandLineInput == null)
        {
            return argsMap;
        }

        String[] tokens = commandLineInput.split(";");
        for (String token : tokens)
        {
            String[] keyValPair = token.split("=");
            if (keyValPair.length >= 2)
            {
                argsMap.put(keyValPair[0], keyValPair[1]);
            }
        }

        return argsMap;
    }

    /**
     * Processes {@link WorkflowStepInfo} and returns a string that should be sent in response to an API command to indicate the state of the desired effect
     *
     * @param stepInfo           {@link WorkflowStepInfo} to send to the API caller
     * @param message            Message used when stepInfo is null
     * @param unsuccessErrorCode Error code to be sent in response if the operation was not performed successfully
     * @return String to send in response to an API command
     */
    public static String processWorkflowStepInfo(WorkflowStepInfo stepInfo, String message, int unsuccessErrorCode)
    {
        // A null step is treated as a failed result that carries message, so it ends as a nack
        // with unsuccessErrorCode.
        WorkflowStepInfo info = stepInfo;
        if (info == null)
        {
            info = new WorkflowResultInfo(false, message);
        }
        String resultData;
        int errorCode;
        // A finished result becomes either an ack with text=Success or a nack whose text is the
        // result's data. Any other step is reported with error 52, serialised as one JSON object
        // under data=.
        if (info instanceof WorkflowResultInfo)
        {
            WorkflowResultInfo resultInfo = (WorkflowResultInfo) info;
            if (resultInfo.isSuccess())
            {
                errorCode = 0;
                resultData = "text=Success";
            }
            else
            {
                errorCode = unsuccessErrorCode;
                resultData = String.format("text=%s", info.getData());
            }
        }
        else
        {
            errorCode = 52;
            // The step writes its own fields between beginObject and endObject, giving a reply
            // such as "resp=nack;err=52;data={...}". If writing throws, the exception is logged
            // and data= carries whatever had already been written.
            StringWriter stringWriter = new StringWriter();
            try
            {
                JsonWriter writer = new JsonWriter(stringWriter);
                writer.beginObject();
                info.appendToJsonWriter(writer);
                writer.endObject();
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "Exception while formatting workflow prompt", e);
            }
            stringWriter.flush();
            resultData = String.format("data=%s", stringWriter.toString());
        }

        return buildResponse(errorCode, resultData);
    }

    @Override
    public void onDestroy()
    {
        // Teardown runs only after a completed setup, so a second onDestroy in a row does nothing
        // beyond logging.
        if (!isSetUp())
        {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }

        super.onDestroy();
        // unregisterAllIpcs must run while mMobileApiCallbackEventHandler is still set, because it
        // passes that handler to EventBus to unsubscribe it; that is why the null assignment comes
        // last.
        mMobileApiInstanceMap.clear();
        unregisterApiCommand();
        // This also deletes every stored callback and IPC, so the next onSetup's restoreEventBus
        // finds no event types to restore.
        unregisterAllIpcs();
        unregisterPubSubEvents();
        mMobileApiCallbackEventHandler = null;

        setIsSetUp(false);
    }

    @Override
    public void onSetup()
    {
        // Guarded by the set-up flag, so repeated calls do not register commands or subscribe
        // listeners twice.
        if (isSetUp())
        {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }

        registerApiCommand();
        // The handler must exist before restoreEventBus, which subscribes it for each event type
        // saved in the database.
        mMobileApiCallbackEventHandler = new MobileAPICallbackEventHandler();
        restoreEventBus();

        // Pub/sub listeners are subscribed last and through the main-thread handler, so the set-up
        // flag can already be true before any of them receives an event.
        registerPubSubEvents();


        setIsSetUp(true);
    }

    /**
     * Creates one listener per pub/sub event class and subscribes them all on the main thread.
     * Each listener hands its event to publishIPCEvent, which turns the internal notification into
     * an EventBus event that connected callbacks can receive.
     */
    private void registerPubSubEvents()
    {
        IPortableIoC container = Container.getInstance();
        final MainHandler mainHandler = container.resolve(MainHandler.class);
        final IPubSub pubSub = container.resolve(IPubSub.class);

        mUnhandledUvaEntriesPresentHandler = new IEvent<UnhandledUvaEntriesPresent>()
        {
            @Override
            public void onEvent(UnhandledUvaEntriesPresent event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mHistoricUvaEntriesRetrievedListener = new IEvent<HistoricUvaEntriesRetrieved>()
        {
            @Override
            public void onEvent(HistoricUvaEntriesRetrieved event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mDiagnosticMalfunctionChangeHandler = new IEvent<DiagnosticMalfunctionChanged>()
        {
            @Override
            public void onEvent(DiagnosticMalfunctionChanged event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mObcConnectionChangeHandler = new IEvent<ObcConnectionChanged>()
        {
            @Override
            public void onEvent(ObcConnectionChanged data)
            {
                MobileAPIApplication.this.publishIPCEvent(data);
            }
        };

        mEldLoginStateChangeHandler = new IEvent<EldLoginStateChanged>()
        {
            @Override
            public void onEvent(EldLoginStateChanged event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mHostLogEditsRetrievedHandler = new IEvent<HostLogEditsRetrieved>()
        {
            @Override
            public void onEvent(HostLogEditsRetrieved event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mNotificationAlertEventHandler = new IEvent<NotificationAlertEvent>()
        {
            @Override
            public void onEvent(NotificationAlertEvent event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mSpecialDrivingConditionActionRequiredHandler = new IEvent<SpecialDrivingConditionActionRequired>()
        {
            @Override
            public void onEvent(SpecialDrivingConditionActionRequired event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mDriverActionRequiredHandler = new IEvent<DriverActionRequired>()
        {
            @Override
            public void onEvent(DriverActionRequired event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mShippingInfoNeededHandler = new IEvent<ShippingInfoNeeded>()
        {
            @Override
            public void onEvent(ShippingInfoNeeded event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mIntegratedWorkflowFeedbackHandler = new IEvent<IntegratedWorkflowFeedback>()
        {
            @Override
            public void onEvent(IntegratedWorkflowFeedback event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mSpecialDrivingConditionChangedHandler = new IEvent<SpecialDrivingConditionChanged>()
        {
            @Override
            public void onEvent(SpecialDrivingConditionChanged event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mActiveDriverChangedHandler = new IEvent<ActiveDriverChanged>()
        {
            @Override
            public void onEvent(ActiveDriverChanged event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        mPendingEntriesBeingSentHandler = new IEvent<PendingEntriesBeingSent>()
        {
            @Override
            public void onEvent(PendingEntriesBeingSent event)
            {
                MobileAPIApplication.this.publishIPCEvent(event);
            }
        };

        // Subscription is posted rather than done inline, so it happens after this method returns,
        // and events published before the runnable runs are not forwarded. The runnable reads the
        // listener fields when it runs, and all of them are assigned above before the post.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                pubSub.subscribe(mDiagnosticMalfunctionChangeHandler);
                pubSub.subscribe(mHistoricUvaEntriesRetrievedListener);
                pubSub.subscribe(mUnhandledUvaEntriesPresentHandler);
                pubSub.subscribe(mEldLoginStateChangeHandler);
                pubSub.subscribe(mHostLogEditsRetrievedHandler);
                pubSub.subscribe(mNotificationAlertEventHandler);
                pubSub.subscribe(mSpecialDrivingConditionActionRequiredHandler);
                pubSub.subscribe(mDriverActionRequiredHandler);
                pubSub.subscribe(mShippingInfoNeededHandler);
                pubSub.subscribe(mIntegratedWorkflowFeedbackHandler);
                pubSub.subscribe(mSpecialDrivingConditionChangedHandler);
                pubSub.subscribe(mActiveDriverChangedHandler);
                pubSub.subscribe(mPendingEntriesBeingSentHandler);
                pubSub.subscribe(mObcConnectionChangeHandler);
            }
        });

    }

    /**
     * Unsubscribes the same listener instances that registerPubSubEvents created, again by posting
     * to the main-thread handler, so the work happens after onDestroy has returned.
     */
    private void unregisterPubSubEvents()
    {
        IPortableIoC container = Container.getInstance();
        final MainHandler mainHandler = container.resolve(MainHandler.class);
        final IPubSub pubSub = container.resolve(IPubSub.class);

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                pubSub.unsubscribe(mDiagnosticMalfunctionChangeHandler);
                pubSub.unsubscribe(mHistoricUvaEntriesRetrievedListener);
                pubSub.unsubscribe(mUnhandledUvaEntriesPresentHandler);
                pubSub.unsubscribe(mEldLoginStateChangeHandler);
                pubSub.unsubscribe(mHostLogEditsRetrievedHandler);
                pubSub.unsubscribe(mNotificationAlertEventHandler);
                pubSub.unsubscribe(mSpecialDrivingConditionActionRequiredHandler);
                pubSub.unsubscribe(mDriverActionRequiredHandler);
                pubSub.unsubscribe(mShippingInfoNeededHandler);
                pubSub.unsubscribe(mIntegratedWorkflowFeedbackHandler);
                pubSub.unsubscribe(mSpecialDrivingConditionChangedHandler);
                pubSub.unsubscribe(mActiveDriverChangedHandler);
                pubSub.unsubscribe(mPendingEntriesBeingSentHandler);
                pubSub.unsubscribe(mObcConnectionChangeHandler);
            }
        });
    }

    /**
     * Wraps the event, maps its event name to a BusEvent type and publishes it on that channel.
     * MobileAPICallbackEventHandler only sees it if some callback has connected to that type and
     * the handler was subscribed for it.
     */
    private void publishIPCEvent(ICallbackEventData event)
    {
        IPCEventData eventData = new PubSubIPCEvent(event);
        EventBus.publish(BusEvent.convertEventNameToType(eventData.getEventName()), eventData);
    }

    /**
     * Registers this instance for every built-in command. Eleven public entries are open to any
     * caller, and the six network commands go to the private map so only allowlisted packages can
     * run them. Every name registered here also needs a case in execute, otherwise the caller gets
     * error 11 from there.
     */
    @Override
    public void registerApiCommand()
    {
        registerCommand("application", "1.0", this);
        registerCommand("version", "1.0", this);
        registerCommand("version", "2.0", this);
        registerCommand("ping", "1.0", this);
        registerCommand("activate", "1.0", this);
        registerCommand("exit", "1.0", this);
        registerCommand("geotag", "1.0", this);
        registerCommand("cbregister", "1.0", this);
        registerCommand("cbunregister", "1.0", this);
        registerCommand("cbconnect", "1.0", this);
        registerCommand("cbdisconnect", "1.0", this);
        registerPrivateCommand("getcanusenetwork", "1.0", this);
        registerPrivateCommand("setnetworkinuse", "1.0", this);
        registerPrivateCommand("setnetworknotinuse", "1.0", this);
        registerPrivateCommand("getcandisablenetwork", "1.0", this);
        registerPrivateCommand("disablenetwork", "1.0", this);
        registerPrivateCommand("enablenetwork", "1.0", this);
    }

    /**
     * Mirrors registerApiCommand entry for entry, so a command added there needs a matching
     * removal here.
     */
    @Override
    public void unregisterApiCommand()
    {
        unregisterCommand("application", "1.0");
        unregisterCommand("version", "1.0");
        unregisterCommand("version", "2.0");
        unregisterCommand("ping", "1.0");
        unregisterCommand("activate", "1.0");
        unregisterCommand("exit", "1.0");
        unregisterCommand("geotag", "1.0");
        unregisterCommand("cbregister", "1.0");
        unregisterCommand("cbunregister", "1.0");
        unregisterCommand("cbconnect", "1.0");
        unregisterCommand("cbdisconnect", "1.0");
        unregisterPrivateCommand("getcanusenetwork", "1.0");
        unregisterPrivateCommand("setnetworkinuse", "1.0");
        unregisterPrivateCommand("setnetworknotinuse", "1.0");
        unregisterPrivateCommand("getcandisablenetwork", "1.0");
        unregisterPrivateCommand("disablenetwork", "1.0");
        unregisterPrivateCommand("enablenetwork", "1.0");
    }

    /**
     * Opens no screen; the override does nothing.
     */
    @Override
    protected void startScreen(Context context)
    {
    }

    /**
     * Execute the application API commands
     *
     * @param command Command line from API caller.
     * @return String to be returned to the API caller.
     */
    @Override
    public String execute(String command)
    {
        String response;
        // Both fields are trimmed and lowercased the same way as the lookup key, so a command that
        // passed the lookup in executeCommand matches a case label here. A missing version is
        // treated as 1.0.
        String cmd = StringUtils.getParseValue(command, "cmd", "").trim().toLowerCase();
        String version = StringUtils.getParseValue(command, "version", "1.0").trim().toLowerCase();

        // Switch on the version
        switch (version)
        {
            case "1.0":
                switch (cmd)
                {
                    case "exit":
                        response = cmdExit(command);
                        break;
                    case "activate":
                        response = cmdActivate();
                        break;
                    case "ping":
                        response = cmdPing();
                        break;
                    case "version":
                        response = cmdApplicationVersion();
                        break;
                    case "application":
                        response = cmdApplicationName();
                        break;
                    case "btpause":
                        response = cmdBtPause(command);
                        break;
                    case "geotag":
                        response = cmdGetGeoTag(command);
                        break;
                    case "cbregister":
                        response = cmdCallbackRegister(command);
                        break;
                    case "cbunregister":
                        response = cmdCallbackUnregister(command);
                        break;
                    case "cbconnect":
                        response = cmdCallbackConnect(command);
                        break;
                    case "cbdisconnect":
                        response = cmdCallbackDisConnect(command);
                        break;
                    // These network cases are reached through executeCommand only after its
                    // caller-package check, because they are registered in the private map.
                    case "getcanusenetwork":
                        response = cmdCanUseNetwork();
                        break;
                    case "setnetworkinuse":
                        response = cmdSetNetworkInUse();
                        break;
                    case "setnetworknotinuse":
                        response = cmdSetNetworkNotInUse();
                        break;
                    case "getcandisablenetwork":
                        response = cmdCanDisableNetwork();
                        break;
                    case "disablenetwork":
                        response = cmdDisableNetwork();
                        break;
                    case "enablenetwork":
                        response = cmdEnableNetwork();
                        break;
                    default:
                        response = buildResponse(11, "text=Command not found.");
                        break;
                }
                break;
            case "2.0":
                switch (cmd)
                {
                    case "version":
                        response = cmdApplicationVersionV2();
                        break;

                    default:
                        response = buildResponse(11, "text=Command not found.");
                        break;
                }
                break;
            default:
                response = buildResponse(11, "text=Command not found.");
                break;
        }
        return response;
    }

    /**
     * Stops the whole application through ApplicationManager, but only when no driver is logged in
     * and the exit code matches.
     */
    private String cmdExit(String command)
    {
        String response;

        // Exit is refused with error 16 while a driver is logged in; with no login application at
        // all it proceeds as if no driver were logged in.
        LoginApplication loginApplication = LoginApplication.getInstance();
        if (loginApplication == null || !loginApplication.isLogin())
        {
            String exitCode = Config.getInstance().getLoginModule().getExitCode();
            String code = StringUtils.getParseValue(command, "code", "");
            // An empty configured exit code accepts any code, including none; otherwise the code
            // field must match it, ignoring case. With "ABC" configured, "cmd=exit;code=abc" exits
            // with an ack and "code=x" gets error 1.
            if (StringUtils.isEmpty(exitCode) || code.equalsIgnoreCase(exitCode))
            {
                ApplicationManager.getInstance().exitApplication();
                response = buildResponse(0, "");
            }
            else
            {
                response = buildResponse(1, "text=Invalid exit code");
            }
        }
        else
        {
            response = buildResponse(16, "text=Driver still logged in");
        }
        return response;
    }

    /**
     * Brings the main activity forward and acks as soon as the start request is sent; the reply
     * does not confirm that the activity appeared.
     */
    private String cmdActivate()
    {
        Logger.get().d(LOG_TAG, "cmdActivate()");
        Intent msgIntent = new Intent();
        // The activity is started from a non-activity context, so NEW_TASK is required.
        // RESET_TASK_IF_NEEDED together with the MAIN action and LAUNCHER category brings the
        // app's existing task forward the way a launcher tap would.
        msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        msgIntent.setComponent(new ComponentName(IgnitionService.getIgnitionPackage(), "com.pelrarel.ignition.view.IgnitionActivity"));
        msgIntent.setAction(Intent.ACTION_MAIN);
        msgIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Context ctx = Container.getInstance().resolve(Context.class);
        ctx.startActivity(msgIntent);

        return buildResponse(0, "");
    }

    private String cmdPing()
    {
        return buildResponse(0, "text=PONG");
    }

    private String cmdApplicationVersion()
    {
        // Version 1.0 puts a fixed label in front of the version, while cmdApplicationVersionV2
        // returns the bare version.
        return buildResponse(0, String.format("text=%s%s", "XRSAndroid_", IgnitionApp.getAppVersion()));
    }

    private String cmdApplicationVersionV2()
    {
        return buildResponse(0, String.format("text=%s", IgnitionApp.getAppVersion()));
    }

    /**
     * The reply text is the app name read from resources, so it follows the device language.
     */
    private String cmdApplicationName()
    {
        Context ctx = Container.getInstance().resolve(Context.class);
        return buildResponse(0, String.format("text=%s", ctx.getResources().getString(R.string.xrs_app_name)));
    }

    private String cmdBtPause(String command)
    {
        String response;
        VehicleApplication vehicleApp = VehicleApplication.getInstance();
        // Bluetooth state is not changed while the vehicle moves; the call answers error 27
        // instead.
        if (vehicleApp.isInMotion())
        {
            response = buildResponse(27, "text=Vehicle is in motion");
        }
        else
        {
            // pause is read as whole minutes and defaults to 0. A positive value pauses Bluetooth
            // for that many minutes; zero, a negative value or a missing field resumes it and
            // starts an immediate data download. pause=15 pauses for 15 minutes, and pause=0
            // resumes.
            int minutes = StringUtils.getParseValue(command, "pause", 0);

            if (minutes > 0)
            {
                IgnitionGlobals.pauseBluetooth(0, minutes);
                response = buildResponse(0, "text=Bluetooth paused");
            }
            else
            {
                IgnitionGlobals.pauseBluetooth(0, 0);
                IgnitionGlobals.downloadAvlDataNow();
                response = buildResponse(0, "text=Bluetooth resumed");
            }
        }
        return response;
    }

    /**
     * Looks up a location description for lat and lon. A missing lat or lon gives error 2, zero or
     * invalid coordinates give 15, an empty lookup result gives 1, and success replies
     * "resp=ack;geotag=<tag>".
     */
    private String cmdGetGeoTag(String command)
    {
        String response;

        String latitudeString = StringUtils.getParseValue(command, "lat", "");
        String longitudeString = StringUtils.getParseValue(command, "lon", "");
        // Coordinates are parsed before the presence checks. Text that does not parse becomes 0
        // and then fails the zero test below with error 15 rather than error 2.
        float latitude = StringUtils.toFloat(latitudeString, 0f);
        float longitude = StringUtils.toFloat(longitudeString, 0f);

        if (StringUtils.isEmpty(latitudeString))
        {
            response = buildResponse(2, "text=A parameter in the request is missing (latitude)");
        }
        else if (StringUtils.isEmpty(longitudeString))
        {
            response = buildResponse(2, "text=A parameter in the request is missing (longitude)");
        }
        else if (GenUtils.isSimilar(latitude, 0.0) || GenUtils.isSimilar(longitude, 0.0) ||
                !new GpsLocation(latitude, longitude).isValidGps())
        {
            response = buildResponse(15, "text=latitude/longitude");
        }
        else
        {
            // jur defaults to -1 when absent and is passed to the lookup unchanged.
            int jurisdiction = StringUtils.getParseValue(command, "jur", -1);
            String geoTag = getGeoTag(latitude, longitude, jurisdiction);
            // A null or empty tag counts as a failed lookup and gives error 1.
            if (StringUtils.hasContent(geoTag))
            {
                response = buildResponse(0, "geotag=" + geoTag);
            }
            else
            {
                response = buildResponse(1, "text=Lookup failed");
            }
        }

        return response;
    }

    /**
     * Blocks the calling thread, checking every 500 ms, until the geotag service reports that it
     * is initialized. An interrupt or any other exception ends the wait silently and the lookup
     * runs anyway. Distances use kilometres when the global isLenUnitKm setting is true.
     */
    private String getGeoTag(float latitude, float longitude, int jurisdiction)
    {
        IGeoTag geoTag = Container.getInstance().resolve(IGeoTag.class);
        try
        {
            while (!geoTag.isInitialized())
            {
                Thread.sleep(500);
            }
        }
        catch (Exception ex)
        {
        }
        return geoTag.getNearestCityAndDistanceByLocation(latitude, longitude, jurisdiction).getLocation(IgnitionGlobals.isLenUnitKm());
    }

    private void restoreEventBus()
    {
        // Callback connections are stored in the database, so setup re-subscribes the shared
        // handler for every stored event type; without this step, callbacks connected before a
        // restart would receive nothing until they connected again.
        List<BusEvent> eventTypeList = MobileApiDatabaseHelper.getInstance().getAllCallbackEventTypeList();

        for (BusEvent eventType : eventTypeList)
        {
            EventBus.handleBusEventSubscribe(true, eventType, mMobileApiCallbackEventHandler);
        }
    }

    /**
     * Android Mobile API cbregister command listener
     *
     * @param command Command line from API caller.
     * @return String to be returned to the API caller
     */
    private String cmdCallbackRegister(String command)
    {
        int errorCode;
        String resultData;

        // Invalid parameters give error 15. Registration does not create duplicates: an existing
        // entry with the same version, type and address returns its stored id instead of saving a
        // new row, so registering twice yields the same ipcid.
        if (!CallbackIPC.isValidRegisterCommand(command))
        {
            errorCode = 15;
            resultData = "text=One or more parameters are invalid";
            Logger.get().d(LOG_TAG, "cmdCallbackRegister check parameters failed. requestCommandLine");
        }
        else
        {
            CallbackIPC callbackIPC = new CallbackIPC(command);
            CallbackIPC mobileAPIData = MobileApiDatabaseHelper.getInstance().getCallbackIPCByKey(callbackIPC.getVersion(), callbackIPC.getType(), callbackIPC.getAddress());
            if (mobileAPIData != null && mobileAPIData.getId() != -1)
            {
                errorCode = 0;
                resultData = "ipcid=" + mobileAPIData.getId();
            }
            else
            {
                // A save result of -1 means failure and maps to error 1; any other value is the
                // new id, returned as "resp=ack;ipcid=N".
                int ipcId = MobileApiDatabaseHelper.getInstance().saveIPC(callbackIPC);
                if (-1 == ipcId)
                {
                    errorCode = 1;
                    resultData = "text=Unknown error occurred";
                    Logger.get().d(LOG_TAG, "cmdCallbackRegister save to database failed. callbackIPC " + callbackIPC.toString());
                }
                else
                {
                    errorCode = 0;
                    resultData = "ipcid=" + ipcId;
                }
            }
        }

        if (StringUtils.isEmpty(resultData))
        {
            resultData += ";";
        }

        return buildResponse(errorCode, resultData);
    }

    /**
     * Android Mobile API cbunregister command listener
     *
     * @param command Command line from API caller.
     * @return String to be returned to the API caller
     */
    private String cmdCallbackUnregister(String command)
    {
        int errorCode;
        String resultData = "";
        // ipcid defaults to -1 when absent, so a missing id is answered with error 15 before the
        // database is consulted.
        int ipcId = StringUtils.getParseValue(command, "ipcid", -1);

        if (ipcId == -1)
        {
            errorCode = 15;
            resultData = "text=One or more parameters are invalid";
            Logger.get().d(LOG_TAG, "cmdCallbackUnregister check parameters failed. ipcid " + ipcId);
        }

        else if (!MobileApiDatabaseHelper.getInstance().isExist(ipcId))
        {
            // An id the database does not know gives error 34.
            errorCode = 34;
            resultData = "text=the IPC is not registered";
            Logger.get().d(LOG_TAG, "cmdCallbackUnregister ipcid does not exist. ipcid " + ipcId);
        }
        else if (!unregisterIpc(ipcId))
        {
            errorCode = 1;
            resultData = "text=Unknown error occurred";
            Logger.get().d(LOG_TAG, "cmdCallbackUnregister unregisterIPC failed. ipcid " + ipcId);
        }
        else
        {
            errorCode = 0;
        }

        // A non-empty text gets a trailing semicolon, as in "resp=nack;err=34;text=the IPC is not
        // registered;", while success leaves it empty and gives "resp=ack;".
        if (!StringUtils.isEmpty(resultData))
        {
            resultData += ";";
        }

        return buildResponse(errorCode, resultData);
    }

    /**
     * Android Mobile API cmdCanUseNetwork command listener
     *
     * @return String to be returned to the API caller
     */
    private String cmdCanUseNetwork()
    {
        boolean canUse;
        String message;

        // The check runs under the manager's lock, the same lock the set, enable and disable
        // commands take, so it does not interleave with them.
        synchronized (mDataNetworkManager)
        {
            if (mDataNetworkManager.canUseNetwork())
            {
                canUse = true;
                message = "Can use network";
            }
            else
            {
                canUse = false;
                message = "Cannot use network";
            }
        }

        // Produces text such as "canuse=true;text=Can use network"; %s formats the boolean as true
        // or false.
        String resultData = String.format("%1$s%2$s%3$s%4$s%5$s", "canuse=", canUse, ";", "text=", message);

        Context ctx = Container.getInstance().resolve(Context.class);
        // The caller's package is looked up here only for the log line, since access was already
        // checked in executeCommand.
        String uidPkgName = ctx.getPackageManager().getNameForUid(Binder.getCallingUid());
        Logger.get().d(LOG_TAG, "cmdCanUseNetwork(): Caller: " + uidPkgName + " Message: " + resultData);

        return buildResponse(0, resultData);
    }

    /**
     * Android Mobile API cmdSetNetworkInUse command listener
     *
     * @return String to be returned to the API caller
     */
    private String cmdSetNetworkInUse()
    {
        String message;
        synchronized (mDataNetworkManager)
        {
            // Marks the shared network manager as in use, under the same lock the query commands
            // take; the reply is an ack whatever the previous state was.
            mDataNetworkManager.setInUse(true);
            message = "Network is now in use";
        }

        String resultData = String.format("%1$s%2$s", "text=", message);

        Context ctx = Container.getInstance().resolve(Context.class);
        String uidPkgName = ctx.getPackageManager().getNameForUid(Binder.getCallingUid());
        Logger.get().d(LOG_TAG, "cmdSetNetworkInUse(): Caller: " + uidPkgName + " Message: " + message);

        return buildResponse(0, resultData);
    }

    /**
     * Android Mobile API cmdSetNetworkNotInUse command listener
     *
     * @return String to be returned to the API caller
     */
    private String cmdSetNetworkNotInUse()
    {
        String message;
        synchronized (mDataNetworkManager)
        {
            // Clears the in-use mark under the shared lock; the reply does not report the previous
            // state.
            mDataNetworkManager.setInUse(false);
            message = "Network is now not in use";
        }

        String resultData = String.format("%1$s%2$s", "text=", message);

        Context ctx = Container.getInstance().resolve(Context.class);
        String uidPkgName = ctx.getPackageManager().getNameForUid(Binder.getCallingUid());
        Logger.get().d(LOG_TAG, "cmdSetNetworkNotInUse(): Caller: " + uidPkgName + " Message: " + message);

        return buildResponse(0, resultData);
    }

    /**
     * Android Mobile API cmdCanDisableNetwork command listener
     *
     * @return String to be returned to the API caller.
     */
    private String cmdCanDisableNetwork()
    {
        boolean canDisable = false;
        String message;

        synchronized (mDataNetworkManager)
        {
            if (mDataNetworkManager.canDisableNetwork())
            {
                canDisable = true;
                message = "Can disable network";
            }
            else
            {
                canDisable = false;
                message = "Cannot disable network";
            }
        }

        // Produces text such as "candisable=false;text=Cannot disable network", and the reply is
        // an ack in both cases.
        String resultData = String.format("%1$s%2$s%3$s%4$s%5$s", "candisable=", canDisable, ";", "text=", message);

        Context ctx = Container.getInstance().resolve(Context.class);
        String uidPkgName = ctx.getPackageManager().getNameForUid(Binder.getCallingUid());
        Logger.get().d(LOG_TAG, "cmdCanDisableNetwork(): Caller: " + uidPkgName + " Message: " + resultData);

        return buildResponse(0, resultData);
    }

    /**
     * Android Mobile API cmdDisableNetwork command listener
     *
     * @return String to be returned to the API caller.
     */
    private String cmdDisableNetwork()
    {
        String message;
        synchronized (mDataNetworkManager)
        {
            // Sets the disabled flag on the manager under the shared lock; cmdEnableNetwork clears
            // the same flag.
            mDataNetworkManager.setDisabled(true);
            message = "Network is now disabled";
        }

        String resultData = String.format("%1$s%2$s", "text=", message);

        Context ctx = Container.getInstance().resolve(Context.class);
        String uidPkgName = ctx.getPackageManager().getNameForUid(Binder.getCallingUid());
        Logger.get().d(LOG_TAG, "cmdDisableNetwork(): Caller: " + uidPkgName + " Message: " + message);

        return buildResponse(0, resultData);
    }

    /**
     * Android Mobile API cmdEnableNetwork command listener
     *
     * @return String to be returned to the API caller.
     */
    private String cmdEnableNetwork()
    {
        String message;
        synchronized (mDataNetworkManager)
        {
            // Reverses cmdDisableNetwork under the same lock.
            mDataNetworkManager.setDisabled(false);
            message = "Network is now enabled";
        }

        String resultData = String.format("%1$s%2$s", "text=", message);

        Context ctx = Container.getInstance().resolve(Context.class);
        String uidPkgName = ctx.getPackageManager().getNameForUid(Binder.getCallingUid());
        Logger.get().d(LOG_TAG, "cmdEnableNetwork(): Caller: " + uidPkgName + " Message: " + message);

        return buildResponse(0, resultData);
    }


    /**
     * Unregister Ipc
     *
     * @param ipcId Ipc Id
     * @return whether the operation was successful
     */
    private boolean unregisterIpc(int ipcId)
    {
        Logger.get().d(LOG_TAG, "unregisterIpc() - Removing IPC ID:" + ipcId);

        final MobileApiDatabaseHelper db = MobileApiDatabaseHelper.getInstance();
        // This IPC's event types must be read before removeCallBackData deletes its rows, or the
        // loop would find nothing to unsubscribe.
        List<BusEvent> ipcAssociatedEventTypes = db.getAllCallbackEventTypeList(ipcId);

        for (BusEvent eventType : ipcAssociatedEventTypes)
        {
            // The handler stays subscribed to a type while any other IPC still has it connected.
            // If IPC 3 and IPC 5 both connected one type, removing 3 counts 1 other, so the
            // subscription stays for 5; removing 5 afterwards counts 0 and unsubscribes.
            long ipcsWithSameEventCount = db.getCallbackEventCountByEventTypeNotBelongToIPCID(eventType, ipcId);
            if (0 == ipcsWithSameEventCount)
            {
                EventBus.handleBusEventSubscribe(false, eventType, mMobileApiCallbackEventHandler);
            }
        }

        // Disposing the client and deleting the stored rows finish the removal, after which the
        // method reports success.
        IPCClientFactory.disposeIpcClient(ipcId);
        db.removeCallBackData(ipcId);
        return true;
    }

    //This should used only when the application is being destroyed
    private void unregisterAllIpcs()
    {
        Logger.get().d(LOG_TAG, "unregisterAllIpcs() - Removing All IPCs");

        final MobileApiDatabaseHelper db = MobileApiDatabaseHelper.getInstance();
        // Every type is unsubscribed without counting, because every IPC is about to be removed.
        List<BusEvent> ipcAssociatedEventTypes = db.getAllCallbackEventTypeList();
        for (BusEvent eventType : ipcAssociatedEventTypes)
        {
            EventBus.handleBusEventSubscribe(false, eventType, mMobileApiCallbackEventHandler);
        }

        List<CallbackIPC> callbackIpcs = db.getAllCallbackIpc();
        for (CallbackIPC ipc : callbackIpcs)
        {
            int ipcId = ipc.getId();
            // An id of -1 marks a record without a real id, so no client is disposed for it.
            if (ipcId != -1)
            {
                IPCClientFactory.disposeIpcClient(ipcId);
            }
        }
        db.removeAllCallBackData();
    }


    /**
     * Connects one event type to a registered IPC, both parsed from the command. It saves the pair
     * and subscribes the shared handler to that bus event type if it is not subscribed yet.
     */
    private String cmdCallbackConnect(String command)
    {
        String resultData;
        int errorCode;
        // Checks run in a fixed order, each with its own code: bad parameters give 15, an
        // unsupported event 37, an unknown IPC 34, and an event already connected 36.
        if (!CallbackEvent.isValidConnectionCommand(command))
        {
            Logger.get().d(LOG_TAG, "cmdCallbackConnect check parameters failed. requestCommandLine " + command);
            errorCode = 15;
            resultData = "text=One or more parameters are invalid";
        }
        else
        {
            CallbackEvent callbackEvent = new CallbackEvent(command);
            BusEvent busEvent = callbackEvent.getEventType();
            if (BusEvent.Invalid.equals(busEvent))
            {
                errorCode = 37;
                resultData = "text=The callback event is unsupported";
                Logger.get().d(LOG_TAG, "cmdCallbackConnect bus event not support. callbackEvent " + callbackEvent.toString());
            }
            else if (!MobileApiDatabaseHelper.getInstance().isExist(callbackEvent.getIpcId()))
            {
                errorCode = 34;
                resultData = "text=the IPC is not registered";
                Logger.get().d(LOG_TAG, "cmdCallbackConnect the IPC for this event is not registered. callbackEvent " + callbackEvent.toString());
            }
            else if (MobileApiDatabaseHelper.getInstance().isExist(callbackEvent))
            {
                // A repeat connect is answered with error 36, but for motion-state events the
                // current state is still replayed, so the caller learns it in either case.
                Logger.get().d(LOG_TAG, "cmdCallbackConnect the callback event has been connected. callbackEvent " + callbackEvent.toString());
                errorCode = 36;
                resultData = "text=Callback event is already connected";

                // Replay the current motion state to the subscriber.
                if (BusEvent.MotionStateChange.equals(busEvent))
                {
                    replayCurrentMotionState(callbackEvent);
                }
            }
            else
            {
                // The event row is saved before subscribing, and a non-positive id counts as a
                // failed save that leaves the bus subscription unchanged.
                long eventId = MobileApiDatabaseHelper.getInstance().saveCallbackEvent(callbackEvent);

                if (eventId <= 0)
                {
                    errorCode = 1;
                    resultData = "text=Unknown error occurred";
                    Logger.get().d(LOG_TAG, "cmdCallbackConnect save to database failed. callbackEvent " + callbackEvent.toString());
                }
                else
                {
                    errorCode = 0;
                    resultData = "";

                    // Subscribe MobileAPICallbackEventHandler to correspond EventBus if it is not subscribed
                    if (!EventBus.isSubscribed(busEvent, mMobileApiCallbackEventHandler))
                    {
                        // One handler serves all IPCs, so a single subscription per event type
                        // covers every connected callback of that type.
                        EventBus.handleBusEventSubscribe(true, busEvent, mMobileApiCallbackEventHandler);

                        Logger.get().d(LOG_TAG, "cmdCallbackConnect subscribe MobileAPICallbackEventHandler to EventBus. BusEvent is: " + callbackEvent.getEventType());
                    }

                    // Immediately deliver the current motion state to the newly connected subscriber.
                    if (BusEvent.MotionStateChange.equals(busEvent))
                    {
                        replayCurrentMotionState(callbackEvent);
                    }
                }
            }
        }

        // Success leaves resultData empty, so the reply is just "resp=ack;", while error texts get
        // a trailing semicolon.
        if (!StringUtils.isEmpty(resultData))
        {
            resultData += ";";
        }

        return buildResponse(errorCode, resultData);
    }

    /**
     * Reads the current motion state from VehicleApplication and dispatches it directly to the
     * subscriber via the callback handler.
     *
     * @param callbackEvent The subscribed callback event whose IPC will receive the replay.
     */
    void replayCurrentMotionState(CallbackEvent callbackEvent)
    {
        // Sends to this one subscriber through the callback handler rather than publishing on
        // EventBus, so other subscribers of the motion event get no extra copy. Without a
        // VehicleApplication nothing is sent, and the connect reply does not change.
        VehicleApplication vehicleApp = VehicleApplication.getInstance();
        if (vehicleApp == null)
        {
            Logger.get().d(LOG_TAG, "replayCurrentMotionState VehicleApplication is not available, skipping replay.");
            return;
        }

        boolean isInMotion = vehicleApp.isInMotion();
        Logger.get().d(LOG_TAG, "replayCurrentMotionState pushing current motion state to the connecting subscriber. isInMotion=" + isInMotion);
        MotionStateChangeEventData eventData = new MotionStateChangeEventData(isInMotion);
        mMobileApiCallbackEventHandler.sendEventToSubscriber(callbackEvent, eventData, false);
    }


    /**
     * Disconnects one event type from an IPC. It drops the bus subscription when no connection of
     * that type remains and disposes the IPC client when the database no longer reports the IPC.
     */
    private String cmdCallbackDisConnect(String command)
    {
        String resultData;
        int errorCode;
        // Uses the same validation order and codes as cmdCallbackConnect, except that an event
        // that is not connected gets a plain ack, so disconnecting twice is not an error.
        if (!CallbackEvent.isValidConnectionCommand(command))
        {
            Logger.get().d(LOG_TAG, "cmdCallbackDisConnect check parameters failed. requestCommandLine " + command);
            errorCode = 15;
            resultData = "text=One or more parameters are invalid";
        }
        else
        {
            CallbackEvent callbackEvent = new CallbackEvent(command);
            if (callbackEvent.getEventType() == BusEvent.Invalid)
            {
                errorCode = 37;
                resultData = "text=The callback event is unsupported";
                Logger.get().d(LOG_TAG, "cmdCallbackConnect bus event not support. callbackEvent " + callbackEvent.toString());
            }

            else if (!MobileApiDatabaseHelper.getInstance().isExist(callbackEvent.getIpcId()))
            {
                errorCode = 34;
                resultData = "text=the IPC is not registered";
                Logger.get().d(LOG_TAG, "cmdCallbackDisConnect the IPC for this event is not registered. callbackEvent " + callbackEvent.toString());
            }
            else if (MobileApiDatabaseHelper.getInstance().isExist(callbackEvent))
            {
                BusEvent eventType = callbackEvent.getEventType();

                // A count of 1 means this is the last connection of its type across all IPCs, so
                // the shared handler is unsubscribed; with more connections it must stay for the
                // others. The count is taken before the row is deleted, which is why the test is 1
                // and not 0.
                long callbackEventCount = MobileApiDatabaseHelper.getInstance().getCallbackEventCountByEventType(eventType);
                if (1 == callbackEventCount)
                {
                    EventBus.handleBusEventSubscribe(false, eventType, mMobileApiCallbackEventHandler);
                }

                if (!MobileApiDatabaseHelper.getInstance().deleteCallBackEvent(callbackEvent))
                {
                    errorCode = 1;
                    resultData = "text=Unknown error occurred";
                    Logger.get().d(LOG_TAG, "cmdCallbackDisConnect delete from database failed. callbackEvent " + callbackEvent.toString());
                }
                else
                {
                    int ipcId = callbackEvent.getIpcId();
                    // After the delete, an IPC id that the database no longer reports as existing
                    // gets its client disposed, the case the log line below describes as all of
                    // its events being disconnected.
                    if (!MobileApiDatabaseHelper.getInstance().isExist(ipcId))
                    {
                        IPCClientFactory.disposeIpcClient(ipcId);
                        Logger.get().d(LOG_TAG, "cmdCallbackDisConnect All events associate with IPC " + callbackEvent.getIpcId() + " have been disconnected, Close IPC client.");
                    }
                    errorCode = 0;
                    resultData = "";
                }
            }
            else
            {
                // Disconnecting an event that was never connected still acks with "resp=ack;".
                errorCode = 0;
                resultData = "";
            }
        }

        if (!StringUtils.isEmpty(resultData))
        {
            resultData += ";";
        }

        return buildResponse(errorCode, resultData);
    }

    /**
     * Lists the names that executeCommand answers with error 8 rather than 11 when a driver is
     * logged in but no handler is registered for the key. Matching is exact and case-sensitive,
     * which fits the lowercased key part it receives.
     */
    private boolean isHosCommand(String cmd)
    {
        boolean isHosCmd = false;

        switch (cmd)
        {
            case "offduty":
            case "onduty":
            case "sethosstatus":
            case "dsloc":
            case "hosstatus":
            case "newremark":
            case "shippinginfo":
            case "viewlog":
            case "viewsummary":
            case "viewdutystatus":
            case "drivetimeleft":
                isHosCmd = true;
                break;
        }

        return isHosCmd;
    }
}
