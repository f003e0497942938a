package com.pelrarel.ignition.queue;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.service.task.ITask;

import java.util.ArrayList;
import java.util.List;

/**
 * The class manages the periodic tasks.
 */

public class PeriodicTaskManager {

    private static final String LOG_TAG = PeriodicTaskManager.class.getSimpleName();

    private static volatile PeriodicTaskManager mPeriodicTaskManager;
    /**
     * Static, so every caller shares one list; all access goes through the synchronized methods
     * below.
     */
    private static final List<ITask> mTasksList = new ArrayList<>();

    private PeriodicTaskManager() {

    }

    /**
     * Double-checked locking; the volatile field keeps a half-built instance from being seen by
     * another thread.
     */
    public static PeriodicTaskManager getInstance() {

        if (mPeriodicTaskManager == null) {
            synchronized (PeriodicTaskManager.class) {
                if (mPeriodicTaskManager == null) {
                    mPeriodicTaskManager = new PeriodicTaskManager();
                }
            }
        }

        return mPeriodicTaskManager;
    }

    /**
     * Register a Task to the list.
     *
     * @param task Task
     */
    public synchronized void registerTask(final ITask task) {

        Logger.get().z(LOG_TAG, "Register task: " + task);
        // The task's own register flag blocks duplicates; a null task is only logged and ignored.
        if (task != null && !task.isRegister()) {
            task.setRegister(true);
            mTasksList.add(task);
        }
    }

    /**
     * Unregister task from the list.
     *
     * @param task object
     */
    public synchronized void unregisterTask(final ITask task) {

        Logger.get().v(LOG_TAG, "UnRegister task: " + task);
        if (task != null && !mTasksList.isEmpty()) {
            // Compares by identity, not equals, and removes only the last matching entry; the
            // task's register flag is cleared so it can be registered again.
            for (int index = mTasksList.size() - 1; index >= 0; index--) {
                if (mTasksList.get(index) == task) {
                    mTasksList.remove(index);
                    task.setRegister(false);
                    break;
                }
            }
        }
    }

    /**
     * The cleared tasks' register flags are cleared too, so registerTask can add them again.
     */
    public synchronized void clearTaskQueue() {
        for (ITask task : mTasksList) {
            task.setRegister(false);
        }
        mTasksList.clear();
    }

    /**
     * Returns a copy so callers can iterate without holding the lock or seeing later changes.
     */
    public synchronized List<ITask> getTaskList() {
        return new ArrayList<>(mTasksList);
    }
}
