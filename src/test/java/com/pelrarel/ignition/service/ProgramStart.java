package com.pelrarel.ignition.service;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dorderix.container.Container;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionContainerApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.dorderix.hos.ui.logcertify.LogCertifyActivity;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.view.HOSRuleActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.LoginActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.http.MobileCollectorURLUtils;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.xrsmainlibs.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hoststandin.HostStandIn;

/**
 * Test support: the program's own start under Robolectric. The Application builds its container
 * on background threads; initializeApplication then sets up the application manager and the
 * standard applications, as the initialize screen has it done.
 */
public final class ProgramStart
{
    private ProgramStart()
    {
    }

    private static android.app.Application sProvidersStartedFor;

    /** The container, once the Application's background initialization has finished. */
    public static IPortableIoC container()
    {
        startProviders();
        return Container.getInstance();
    }

    /**
     * The content providers that the manifest declares (the app's own, and those that manifest
     * merging brings: WorkManager's start-up initializer, the process lifecycle owner) are created
     * at process start on a device; Robolectric creates none, so each test's Application gets them
     * here.
     */
    @SuppressWarnings("unchecked")
    public static void startProviders()
    {
        android.app.Application application = RuntimeEnvironment.getApplication();
        if (sProvidersStartedFor != application)
        {
            sProvidersStartedFor = application;
            try
            {
                // a new process starts without the caches that the AndroidX libraries keep in
                // statics: the file provider's paths and JobIntentService's job schedulers
                for (String[] cache : new String[][] { { "androidx.core.content.FileProvider", "sCache" },
                        { "androidx.core.app.JobIntentService", "sClassWorkEnqueuer" } })
                {
                    java.lang.reflect.Field field = Class.forName(cache[0]).getDeclaredField(cache[1]);
                    field.setAccessible(true);
                    synchronized (field.get(null))
                    {
                        ((java.util.Map<?, ?>) field.get(null)).clear();
                    }
                }
                // nor with the program's HOS processor, which keeps the login and HOS applications
                // of the Application that first asked for it (each test's Application makes its own)
                java.lang.reflect.Field processor = Class.forName("com.pelrarel.ignition.application.hos.HOSProcessor").getDeclaredField("mInstance");
                processor.setAccessible(true);
                processor.set(null, null);
                // nor the singletons that keep the application modules, the host's configuration
                // or the record store (rec.db, which keeps the modules' settings) of an earlier process
                for (String singleton : new String[] { "com.pelrarel.ignition.application.hos.worker.RadiusChecker",
                        "com.pelrarel.ignition.common.module.Config", "com.pelrarel.ignition.lib.util.RecStoreUtils" })
                {
                    java.lang.reflect.Field instance = Class.forName(singleton).getDeclaredField("mInstance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                }
                // and no logged-in runtime set up (an earlier test may have stopped half-way)
                java.lang.reflect.Field manager = ApplicationManager.class.getDeclaredField("mApplicationManager");
                java.lang.reflect.Field runtime = ApplicationManager.class.getDeclaredField("mOptionalRuntimeState");
                manager.setAccessible(true);
                runtime.setAccessible(true);
                if (manager.get(null) != null)
                {
                    ((java.util.concurrent.atomic.AtomicInteger) runtime.get(manager.get(null))).set(0);
                }
                // and with no screen started: the process lifecycle (whose owner is a static) is
                // back at created, so the first screen shown brings the app to the foreground
                androidx.lifecycle.LifecycleOwner process = androidx.lifecycle.ProcessLifecycleOwner.get();
                for (String count : new String[] { "mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent" })
                {
                    java.lang.reflect.Field field = process.getClass().getDeclaredField(count);
                    field.setAccessible(true);
                    if (field.getType() == int.class)
                    {
                        field.setInt(process, 0);
                    }
                    else
                    {
                        field.setBoolean(process, true);
                    }
                }
                if (process.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED))
                {
                    ((androidx.lifecycle.LifecycleRegistry) process.getLifecycle()).handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                }
                for (ProviderInfo provider : application.getPackageManager()
                        .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
                {
                    Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
                }
            }
            catch (PackageManager.NameNotFoundException | ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    public static IPortableIoC initialized() throws InterruptedException
    {
        IPortableIoC ioc = container();
        IgnitionContainerApp application = (IgnitionContainerApp) RuntimeEnvironment.getApplication();
        grantPermissions(application);
        // the initialize screen marks the launch as correct before it has the application initialized
        IgnitionApp.setWasLaunchedCorrectly(true);
        application.initializeApplication();
        application.waitForInitializeApplicationToComplete();
        newMessagingQueue();
        return ioc;
    }

    /**
     * The messaging queue (a singleton, which the message utilities keep in a static of theirs)
     * keeps in a static the messaging application it sends for: made anew for the messaging
     * application that this process's initialization created, as a new process has it.
     */
    private static void newMessagingQueue()
    {
        try
        {
            java.lang.reflect.Field apps = ApplicationManager.class.getDeclaredField("mAppInstanceMap");
            java.lang.reflect.Field sendsFor = com.dorderix.messaging.MessagingManager.class.getDeclaredField("mMessagingApplication");
            apps.setAccessible(true);
            sendsFor.setAccessible(true);
            Object messaging = ((Map<?, ?>) apps.get(ApplicationManager.getInstance())).get(com.pelrarel.ignition.application.ApplicationID.APP_ID_MESSAGING);
            if (sendsFor.get(null) != messaging)
            {
                java.lang.reflect.Field instance = com.dorderix.messaging.MessagingManager.class.getDeclaredField("mInstance");
                java.lang.reflect.Field kept = com.dorderix.messaging.form.MessageUtils.class.getDeclaredField("mMessagingManager");
                instance.setAccessible(true);
                kept.setAccessible(true);
                instance.set(null, null);
                com.dorderix.messaging.MessagingManager queue = com.dorderix.messaging.MessagingManager.getInstance();
                sendsFor.set(null, messaging);
                kept.set(null, queue);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The user grants what the manifest asks for on the initialize screen. */
    private static void grantPermissions(IgnitionContainerApp application)
    {
        try
        {
            String[] permissions = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            Shadows.shadowOf(application).grantPermissions(permissions);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    //region screens and a driver logged in through the program's own login

    /** The screens the program opened and has not finished, bottom first. */
    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();
    /** The Intent (with its request code) that opened each screen. */
    private static final Map<Activity, ShadowActivity.IntentForResult> sOpenedBy = new HashMap<>();
    /** Each screen opened, in order, as "Below>Opened": the screen on top that it opened over, and itself. */
    private static final List<String> sOpenings = new ArrayList<>();
    private static HostStandIn sHost;

    /** What a test does with each screen as it opens (enter text, press a button). */
    public interface ScreenUser
    {
        void use(Activity screen);
    }

    /**
     * Runs the main looper as a device would: each screen that the program starts is created over
     * the one on top (which pauses and stops), unless its class is in {@code notOpened}, and handed
     * to the user; when it finishes, the screen below gets its result and resumes. Returns once
     * {@code done} holds, false after the timeout.
     */
    public static boolean followScreens(BooleanSupplier done, ScreenUser user, long timeoutMillis,
                                        Class<?>... notOpened) throws InterruptedException
    {
        List<String> skipped = new ArrayList<>();
        for (Class<?> screen : notOpened)
        {
            skipped.add(screen.getName());
        }
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < deadline)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null && !skipped.contains(next.intent.getComponent().getClassName()))
            {
                open(next, user);
                continue;
            }
            for (int i = sScreens.size() - 1; i >= 0; i--)
            {
                if (sScreens.get(i).get().isFinishing())
                {
                    close(i);
                    break;
                }
            }
            if (done.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(20L);
        }
        return false;
    }

    /** As {@link #followScreens(BooleanSupplier, ScreenUser, long, Class[])}, until a screen of class {@code until} is on top. */
    public static <T extends Activity> T followScreensTo(Class<T> until, ScreenUser user, long timeoutMillis) throws InterruptedException
    {
        return followScreens(() -> until.isInstance(topScreen()), user, timeoutMillis) ? until.cast(topScreen()) : null;
    }

    /** The driver opens an application from the dashboard's drawer, as its list offers it. */
    public static void openFromDrawer(DashboardActivity dashboard, int appId)
    {
        ListView drawer = dashboard.findViewById(R.id.dashboard_activity_left_drawer);
        drawer.performItemClick(null, drawerRow(drawer, appId), appId);
    }

    /** The position of the item (an application or a menu item) with the given id in the dashboard's drawer. */
    public static int drawerRow(ListView drawer, long itemId)
    {
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++)
        {
            if (drawer.getAdapter().getItemId(i) == itemId)
            {
                return i;
            }
        }
        throw new IllegalStateException("the dashboard's drawer offers no item " + itemId);
    }

    /** The device is on a network with validated internet access. */
    public static void online()
    {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * The OBC stand-in at a Bluetooth address, linked as the vehicle scan links the device the
     * driver picks, and associated to this device (a fixed display), so that the login's
     * synchronization associates the driver with the vehicle. Undone by {@link #unlinkVehicle()}.
     */
    public static void linkVehicle(String address, com.pelrarel.ignition.standin.ObcStandIn device)
    {
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice.attach(address, device);
        container().resolve(com.dorderix.obc.contract.manager.IObcManager.class)
                .set(com.dorderix.obc.contract.type.IObc.TelematicsDeviceType.XRSRelay, address, RuntimeEnvironment.getApplication());
        com.pelrarel.ignition.common.obc.LinkedObc linkedObc = com.pelrarel.ignition.application.vehicle.VehicleApplication.getLinkedObc();
        linkedObc.registerObc(address);
        linkedObc.setTelematicsDeviceType(com.dorderix.obc.contract.type.IObc.TelematicsDeviceType.XRSRelay);
        linkedObc.setAssociatedToDevice(true);
    }

    /** The linked OBC is kept in a static: unlinked for the tests that follow. */
    public static void unlinkVehicle()
    {
        com.pelrarel.ignition.common.obc.LinkedObc linkedObc = com.pelrarel.ignition.application.vehicle.VehicleApplication.getLinkedObc();
        linkedObc.setAssociatedToDriver(false);
        linkedObc.setAssociatedToDevice(false);
        linkedObc.setTelematicsDeviceType(com.dorderix.obc.contract.type.IObc.TelematicsDeviceType.Unknown);
        linkedObc.registerObc("");
    }

    /** The screens opened so far, in order, each as "Below>Opened" (simple class names; nothing before '>' for the first). */
    public static List<String> openings()
    {
        return new ArrayList<>(sOpenings);
    }

    /** The screen on top, or null. */
    public static Activity topScreen()
    {
        return sScreens.isEmpty() ? null : sScreens.get(sScreens.size() - 1).get();
    }

    /**
     * The host stand-in (stubs/hoststandin) on a free port of this machine, its certificate
     * trusted, and the collector address pointed at it as the application's initialization does
     * with the host_address setting; the device is online. After {@link #initialized()}.
     */
    public static HostStandIn host() throws IOException
    {
        if (sHost == null)
        {
            HostStandIn.trustStandIn();
            sHost = HostStandIn.start(0);
            String address = "localhost:" + sHost.getPort();
            MobileCollectorURLUtils.getInstance().setDefaultHost(new MobileCollectorURLUtils.Host(address, "CA2"));
            HttpRequest.buildMobileCollectorURL(address);
            com.pelrarel.ignition.common.module.VehicleDataReportingModule.setDefaults("https://" + address + "/deviceintegrator/api/", true);
            online();
        }
        return sHost;
    }

    /**
     * The answers of a driver on the way to the dashboard: the ID and password entered on the
     * login screen, confirmations accepted, previous days left uncertified, the first HOS rule
     * chosen when the rule is asked for.
     */
    public static ScreenUser driver(String driverId, String password)
    {
        return screen -> {
            if (screen instanceof LoginActivity)
            {
                ((EditText) screen.findViewById(R.id.login_driver_id)).setText(driverId);
                ((EditText) screen.findViewById(R.id.login_password)).setText(password);
                screen.findViewById(R.id.login_btn_login).performClick();
            }
            else if (screen instanceof ConfirmActivity)
            {
                boolean alert = screen.findViewById(R.id.confirm_layout).getVisibility() != View.VISIBLE;
                screen.findViewById(alert ? R.id.btn_ok : R.id.btn_yes).performClick();
            }
            else if (screen instanceof LogCertifyActivity)
            {
                screen.findViewById(R.id.log_view_certify_not_ready).performClick();
            }
            else if (screen instanceof HOSRuleActivity)
            {
                ListView rules = screen.findViewById(R.id.shell_options_list);
                rules.performItemClick(rules.getAdapter().getView(0, null, rules), 0, 0);
                screen.findViewById(R.id.btn_ok).performClick();
            }
        };
    }

    /**
     * A driver logs in through the program's own login: the program is started and the host
     * stand-in with it, the application manager's start opens the login screen (by way of the
     * cached-session check), and the screens that follow are answered as {@link #driver} does,
     * through the host's validation and the synchronization, until the dashboard opens.
     *
     * @return the dashboard
     */
    public static DashboardActivity logIn(String driverId, String password) throws Exception
    {
        initialized();
        host();
        ApplicationManager.getInstance().onStart(RuntimeEnvironment.getApplication());
        DashboardActivity dashboard = followScreensTo(DashboardActivity.class, driver(driverId, password), 120000L);
        if (dashboard == null || !LoginApplication.getInstance().isSynchronizeDone())
        {
            throw new IllegalStateException("the driver did not reach the dashboard; on top: " + topScreen());
        }
        return dashboard;
    }

    /**
     * Ends what {@link #logIn(String, String)} started, so that nothing leaks into the next test:
     * the screens are destroyed, the drivers log out, the login application (its workflows and
     * tasks) is destroyed too, and the host stand-in stops.
     */
    public static void stop()
    {
        for (int i = sScreens.size() - 1; i >= 0; i--)
        {
            ActivityController<? extends Activity> controller = sScreens.remove(i);
            if (i == sScreens.size())
            {
                controller.pause().stop();
            }
            controller.destroy();
        }
        sOpenedBy.clear();
        sOpenings.clear();
        LoginApplication login = LoginApplication.getInstance();
        if (login != null)
        {
            // the driver and co-driver still logged in log out, which takes the logged-in runtime down
            for (int seat = 0; seat < 2 && login.isLogin(); seat++)
            {
                logOut();
            }
            login.onDestroy();
        }
        // the net dispatch thread runs on after the logout: it ends with this process, so that it
        // posts nothing of this test to the next test's host
        com.pelrarel.ignition.service.thread.NetDispatchThread.getInstance().stop();
        if (sHost != null)
        {
            sHost.stop();
            sHost = null;
        }
    }

    /** Opens a screen over the one on top, which is paused and stopped as on a device. */
    @SuppressWarnings("unchecked")
    private static void open(ShadowActivity.IntentForResult opening, ScreenUser user)
    {
        try
        {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(opening.intent.getComponent().getClassName());
            sOpenings.add((sScreens.isEmpty() ? "" : topScreen().getClass().getSimpleName()) + ">" + type.getSimpleName());
            if (!sScreens.isEmpty())
            {
                sScreens.get(sScreens.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, opening.intent).setup();
            sScreens.add(controller);
            sOpenedBy.put(controller.get(), opening);
            user.use(controller.get());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes a finished screen; the screen below gets its result (when it was opened for one) and,
     * back on top, resumes.
     */
    private static void close(int index)
    {
        boolean wasOnTop = index == sScreens.size() - 1;
        ActivityController<? extends Activity> controller = sScreens.remove(index);
        Activity screen = controller.get();
        ShadowActivity.IntentForResult openedBy = sOpenedBy.remove(screen);
        if (wasOnTop)
        {
            controller.pause().stop();
        }
        controller.destroy();
        // as on a device: the screen below starts, gets the result, and resumes unless it finished
        ActivityController<? extends Activity> below = (wasOnTop && !sScreens.isEmpty()) ? sScreens.get(sScreens.size() - 1).restart() : null;
        // the result goes to the screen that asked for it, not to one finishing over it (a wait screen
        // it dismissed just before it opened this one)
        int caller = index - 1;
        while (caller > 0 && sScreens.get(caller).get().isFinishing())
        {
            caller--;
        }
        if (index > 0 && openedBy.requestCode >= 0)
        {
            Shadows.shadowOf(sScreens.get(caller).get()).receiveResult(openedBy.intent, Shadows.shadowOf(screen).getResultCode(),
                    Shadows.shadowOf(screen).getResultIntent());
        }
        if (below != null && !below.get().isFinishing())
        {
            below.resume();
        }
    }

    //endregion

    /**
     * The driver logs out, which tears the logged-in runtime down, and the monitor that the
     * session started is stopped, so that no thread outlives the test.
     */
    public static void logOut()
    {
        LoginApplication.getInstance().driverLogout(DTDateTime.now());
        ApplicationManager.getInstance().stopDiagnosticMalfunctionMonitorThread();
    }

    /** Clicks the first row that is the one wanted, once the list shows it. */
    public static void clickWhenListed(Activity screen, int listId, java.util.function.Predicate<Object> wanted)
    {
        ListView list = screen.findViewById(listId);
        awaitOnMainLooper(() -> row(list, wanted) >= 0);
        int position = row(list, wanted);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The radio finds the device (named by the OBC's serial number) while the vehicle scan runs,
     * and the driver picks it in the scan's list, where it is listed under the vehicle's name.
     */
    public static void pickScannedDevice(Activity scan, String address, String serialNumber, String vehicleName)
    {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        awaitOnMainLooper(adapter::isDiscovering);
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(address);
        Shadows.shadowOf(device).setName(serialNumber);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
        clickWhenListed(scan, R.id.bt_scan_list, item -> item.toString().startsWith(vehicleName));
    }

    /** The place of the first row of the list that is the one wanted; -1 while it isn't listed. */
    public static int row(ListView list, java.util.function.Predicate<Object> wanted)
    {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            if (wanted.test(list.getAdapter().getItem(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /** The views of a type in a view tree, in the order they are laid out (depth first). */
    public static <T extends View> List<T> views(View root, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
        {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    public static void awaitOnMainLooper(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 30000L;
        while (!condition.getAsBoolean())
        {
            org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < deadline);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20L);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper, with the device's clock running on, until the condition holds or the time is up. */
    public static boolean awaitAsTimePasses(BooleanSupplier condition, long timeoutMillis) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            // the device's clock runs on while the program's threads work
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50L));
            Thread.sleep(50L);
        }
        return condition.getAsBoolean();
    }
}
