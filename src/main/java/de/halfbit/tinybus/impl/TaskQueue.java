/*
 * Singly linked FIFO of Task nodes where each node's mPrev points to the node polled after it;
 * offer appends at the tail, poll takes the head, and unpoll puts a task back to be polled next.
 */
package de.halfbit.tinybus.impl;

public class TaskQueue {

    protected Task mHead;

    protected Task mTail;

    public void offer(Task surrogate){
        if (mTail == null){
            mHead = surrogate;
            mTail = surrogate;
        } else {
            mTail.mPrev = surrogate;
            mTail = surrogate;
        }
    }

    public void unpoll(Task surrogate){
        if (mHead == null){
            mTail = surrogate;
            mHead = surrogate;
        } else {
            surrogate.mPrev = mHead;
            mHead = surrogate;
        }
    }

    public Task poll(){
        if (mHead == null){
            return null;
        }
        Task surrogate = mHead;
        mHead = mHead.mPrev;
        // Clearing the tail when the last node leaves keeps offer from linking onto a removed
        // node.
        if (mHead == null){
            mTail = null;
        }
        return surrogate;
    }

    public boolean isEmpty(){
        return mHead == null;
    }
}
