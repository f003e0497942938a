package com.dorderix.messaging;

import com.dorderix.messaging.contract.IMessage;

/**
 * The QueueMessage holds the IMessage and the command
 * that is to be done with that message
 */
public class QueueMessage
{
    private IMessage mMessage;
    private int mCommand;
    /**
     * Counts failed handling attempts. It starts at 0 and is only ever increased, and nothing in
     * this class resets or caps it.
     */
    private int sendErrorTimes = 0;

    public QueueMessage(IMessage message, int command)
    {
        mMessage = message;
        mCommand = command;
    }

    /**
     * Gets the message.
     *
     * @return the message
     */
    public IMessage getMessage()
    {
        return mMessage;
    }

    /**
     * Gets the command to execute.
     * This command is tied to the message when it is enqueued.
     *
     * @return the command
     */
    public int getCommand()
    {
        return mCommand;
    }

    /**
     * Adds one to the sending error times.
     */
    public void sendErrorTimePlusOne()
    {
        // Called just before each re-enqueue after a failure, so the value equals the number of
        // failed attempts for this entry.
        this.sendErrorTimes++;
    }

    /**
     * Gets the sending error times.
     *
     * @return  the sending error times
     */
    public int getSendErrorTimes()
    {
        return sendErrorTimes;
    }
}
