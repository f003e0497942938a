package com.pelrarel.ignition.service;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.dorderix.container.Container;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionContainerApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.notification.NotificationManager;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
                for (ProviderInfo provider : application.getPackageManager()
                        .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
                {
                    Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
                }
            }
            catch (PackageManager.NameNotFoundException | ClassNotFoundException e)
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
        return ioc;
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

    /**
     * A driver logs in as the login workflow has it done: the ignition session is launched (which
     * starts the diagnostic and malfunction monitor), the driver whom the host validated gets a
     * session, the synchronization sets up the logged-in applications and threads (among them the
     * OBC communication), the login completes and the notification queue opens.
     */
    public static LoginApplication logIn(String driverId) throws Exception
    {
        LoginApplication login = LoginApplication.getInstance();
        IgnitionSession.getInstance().launch();
        if (!login.driverLogin(new Driver(driverId, "Driver " + driverId, "secret", true), login.getSessionGeneration(true)))
        {
            throw new IllegalStateException("the driver was not logged in");
        }
        ApplicationManager.getInstance().onSetup();
        login.completeDriverLogin(true);
        login.activeDriverSession();
        NotificationManager.getInstance().setQueueReadyCanRun(true);
        return login;
    }

    //region screens

    /** The screens the program opened and has not finished, bottom first. */
    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();
    /** The Intent that opened each screen, to hand its result back to the screen below. */
    private static final Map<Activity, ShadowActivity.IntentForResult> sOpenedBy = new HashMap<>();

    /** What a test does with each screen as it opens (enter text, press a button). */
    public interface ScreenUser
    {
        void use(Activity screen);
    }

    /**
     * Runs the main looper as a device would: each Activity that the program starts is created and
     * shown (unless its class is in {@code notOpened}), handed to the user, and when it finishes its
     * result goes to the screen below it. Returns once {@code done} holds, false after the timeout.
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
                Activity screen = sScreens.get(i).get();
                if (screen.isFinishing())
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

    /** The screen on top, or null. */
    public static Activity topScreen()
    {
        return sScreens.isEmpty() ? null : sScreens.get(sScreens.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private static void open(ShadowActivity.IntentForResult opening, ScreenUser user)
    {
        Intent intent = opening.intent;
        try
        {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("SCREEN open " + type.getSimpleName() + " " + intent.getAction() + " " + intent.getExtras());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            sScreens.add(controller);
            sOpenedBy.put(controller.get(), opening);
            user.use(controller.get());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void close(int index)
    {
        ActivityController<? extends Activity> controller = sScreens.remove(index);
        Activity screen = controller.get();
        ShadowActivity.IntentForResult openedBy = sOpenedBy.remove(screen);
        System.out.println("SCREEN close " + screen.getClass().getSimpleName() + " " + Shadows.shadowOf(screen).getResultCode());
        controller.pause().stop().destroy();
        if (index > 0 && openedBy.requestCode >= 0)
        {
            Shadows.shadowOf(sScreens.get(index - 1).get()).receiveResult(openedBy.intent, Shadows.shadowOf(screen).getResultCode(),
                    Shadows.shadowOf(screen).getResultIntent());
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
}
