/*
 * Stand-in for part of the TinyBus event bus library (de.halfbit:tinybus), which no registry serves.
 * Written from its callers in this project (TaskQueue, TinyBus): one unit of bus work in a TaskQueue.
 */
package de.halfbit.tinybus.impl;

public class Task implements Runnable {

    /** Link toward the tail of the TaskQueue: the task polled after this one. */
    public Task mPrev;

    private final Runnable mWork;

    public Task(Runnable work) {
        mWork = work;
    }

    @Override
    public void run() {
        mWork.run();
    }
}
