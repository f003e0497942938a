package com.pelrarel.ignition.application.login;

import android.content.Context;
import android.os.Looper;

import com.dorderix.common.contract.application.IApplication;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.FiniteStateMachine;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.session.Driver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts a fresh login application in the application manager, the way the manager builds it from
 * the configuration, and waits for work that the login code hands to its own threads.
 */
final class LoginTestSupport
{
    private LoginTestSupport()
    {
    }

    static LoginApplication newLoginApplication() throws Exception
    {
        awaitContainer();
        // The parts of ApplicationManager.onCreate() that the login uses; the rest of it needs the
        // global configuration.
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        setField(applicationManager, "mContainer", Container.getInstance());
        setField(applicationManager, "mObcManager", Container.getInstance().resolve(IObcManager.class));
        setField(applicationManager, "mDriverLogManager", Container.getInstance().resolve(IDriverLogManager.class));
        Constructor<LoginApplication> constructor = LoginApplication.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        LoginApplication loginApplication = constructor.newInstance();
        register(65792, loginApplication);
        return loginApplication;
    }

    private static void setField(Object target, String name, Object value) throws Exception
    {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @SuppressWarnings("unchecked")
    static void register(int appId, IApplication application) throws Exception
    {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        Field field = ApplicationManager.class.getDeclaredField("mAppInstanceMap");
        field.setAccessible(true);
        ((Map<Integer, IApplication>) field.get(applicationManager)).put(appId, application);
        applicationManager.enableApp(appId);
    }

    /**
     * Makes sure the container is the one of this test's application. The application builds it on
     * threads of its own, and with the container of an earlier test still in place these can
     * leave only the minimal part of it; the application's full build is then run again.
     */
    static void awaitContainer() throws Exception
    {
        final Context application = RuntimeEnvironment.getApplication();
        BooleanSupplier ready = () -> {
            try
            {
                IPortableIoC container = Container.getInstance();
                return container.resolve(Context.class) == application && container.resolve(IObcManager.class) != null;
            }
            catch (RuntimeException notYet)
            {
                return false;
            }
        };
        for (int attempt = 0; attempt < 3; attempt++)
        {
            if (waitFor(ready))
            {
                Thread.sleep(100L);
                if (ready.getAsBoolean())
                {
                    return;
                }
            }
            Method fullInitialization = application.getClass().getDeclaredMethod("initializeFullContainer", boolean.class);
            fullInitialization.setAccessible(true);
            fullInitialization.invoke(application, true);
        }
        throw new IllegalStateException("the container of the application was not built");
    }

    /**
     * Sets the login application up and waits for its workflows to run; their state machines
     * start on the main looper.
     */
    static void setUp(LoginApplication loginApplication) throws Exception
    {
        loginApplication.onSetup();
        for (String name : new String[] { "mLoginStateMachine", "mLogoutStateMachine", "mChangeDriverStateMachine" })
        {
            Field machineField = LoginApplication.class.getDeclaredField(name);
            machineField.setAccessible(true);
            Object machine = machineField.get(loginApplication);
            Field runningField = FiniteStateMachine.class.getDeclaredField("mRunning");
            runningField.setAccessible(true);
            if (!waitFor(() -> {
                try
                {
                    return runningField.getBoolean(machine);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }))
            {
                throw new IllegalStateException(name + " did not start");
            }
        }
    }

    /**
     * Sends a command as another application does, from a thread of its own, while the main looper
     * runs.
     */
    static String api(LoginApplication loginApplication, String command) throws Exception
    {
        FutureTask<String> task = new FutureTask<>(() -> loginApplication.execute(command));
        new Thread(task, "api").start();
        if (!waitFor(task::isDone))
        {
            throw new IllegalStateException("no answer to " + command);
        }
        return task.get();
    }

    static Driver driver(String id, String password, boolean isPrimary)
    {
        return new Driver(id, "Name " + id, password, isPrimary);
    }

    /**
     * Runs the main looper until the condition holds or five seconds have passed.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 5000L;
        while (System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(20L);
        }
        return false;
    }
}
