package com.pelrarel.ignition.application.login;

import android.os.Looper;

import com.dorderix.finitestatemachine.contract.FiniteStateMachine;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.Driver;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program, whose application manager builds the login application from the
 * configuration, and waits for work that the login code hands to its own threads.
 */
final class LoginTestSupport
{
    private LoginTestSupport()
    {
    }

    static LoginApplication startProgram() throws Exception
    {
        ProgramStart.initialized();
        return LoginApplication.getInstance();
    }

    /**
     * Waits for the workflows that the login application set up to run; their state machines
     * start on the main looper.
     */
    static void awaitWorkflows(LoginApplication loginApplication) throws Exception
    {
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
        if (!waitFor(task::isDone, 60000L))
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
     * Runs the main looper until the condition holds or twenty seconds have passed.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        return waitFor(condition, 20000L);
    }

    static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + timeoutMillis;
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
