/*
 * Keeps one lazily created queue of QueueMessage entries, each a message paired with a command,
 * and drains it by handing entries to the configured MessagingApplication. Callers add entries
 * with enqueue, which puts priority 2 and 3 at the head and all others at the tail, then call
 * dispatchMessageQueue, which works from the head. Delete and acknowledge-received commands are
 * gathered from the whole queue and sent as one batch, while send, reply, automatic-form reply and
 * acknowledge-read are sent one entry at a time. Failed entries get their error count raised and
 * are put back, and the dispatch loop ends once a handler reports failure. A processing flag and a
 * count of entries added since the dispatch began are shared between enqueue and the dispatch
 * loop, so a nested dispatch is skipped and the loop stops once the queue holds no more entries
 * than that count.
 */
package com.dorderix.messaging;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageNetResults;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.utility.performance.PerformanceTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The MessagingManager is responsible for storing messages that need to be sent,
 * as well as processing the messages that are enqueued.
 */
public class MessagingManager
{
    private static final String LOG_TAG = MessagingManager.class.getSimpleName();
    /**
     * Volatile so the unsynchronized read in getInstance sees a fully constructed object.
     */
    private static volatile MessagingManager mInstance = null;
    /**
     * Assigned by the constructor; while it is null, dispatchMessageQueue does nothing and returns
     * true.
     */
    private static MessagingApplication mMessagingApplication = null;
    /**
     * True only while dispatchMessageQueue is inside its loop, and cleared in its finally block so
     * an exception cannot leave it set; isQueueNull also reads it.
     */
    private boolean mIsProcessingMessage = false;
    /**
     * Index 0 is the head: dispatch reads and removes from there, while the bulk search scans from
     * the tail.
     */
    private Vector<QueueMessage> mMessagingQueue = null;
    // number of messages enqueued since the current dispatch started
    private int mNewEnqueueMessageAmount = 0;

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private MessagingManager()
    {
        mMessagingQueue = new Vector<QueueMessage>();
        mMessagingApplication = MessagingApplication.getInstance();
    }

    /**
     * Gets the instance of the MessagingManager object.
     * @return  the instance of the MessagingManager object
     */
    public static MessagingManager getInstance()
    {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each building an instance.
        if(mInstance == null)
        {
            synchronized(MessagingManager.class)
            {
                if(mInstance == null)
                {
                    mInstance = new MessagingManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Queue the message based on its priority: priorities 2 and 3 go to the
     * front of the queue, all others to the end.
     *
     * @param queueMessage to queue
     */
    public void enqueue(QueueMessage queueMessage)
    {
        IMessage message = queueMessage.getMessage();

        int priority = message.getMessagePriority();

        Logger.get().v(LOG_TAG, "enqueue(): message ID " + message.getMessageId());

        // Example: with queue [A, B], a priority 3 entry C gives [C, A, B], and a priority 1 entry
        // gives [A, B, C]. Later head inserts go ahead of earlier ones, so priority entries run
        // newest first.
        if((priority == 3) ||
           (priority == 2))
        {
            mMessagingQueue.add(0, queueMessage);
        }
        else
        {
            mMessagingQueue.add(queueMessage);
        }

        // Raised for every insert, including the re-queues made by the dispatch path itself, so
        // each entry put back during a dispatch shrinks how much of the queue that dispatch will
        // still take.
        mNewEnqueueMessageAmount++;
    }

    /**
     * Queue the message.
     *
     * @param message to queue
     * @param command for message
     */
    public void enqueue(IMessage message, int command)
    {
        // Priority still comes from the message itself, not from the command.
        enqueue(new QueueMessage(message, command));
    }

    /**
     * Checks whether the message queue is empty and not being processed.
     * @return  true if the message queue is empty and not being processed; otherwise, false
     */
    public boolean isQueueNull()
    {
        Logger.get().v(LOG_TAG, "isQueueNull(): size: " + mMessagingQueue.size() + ", isProcessing: " + mIsProcessingMessage);

        // Returns false while a dispatch runs even if the queue is empty, because the entry being
        // processed may still be put back.
        return (mMessagingQueue.size() == 0) && !mIsProcessingMessage;
    }

    /**
     * Processes the messages that are in the messaging queue, leaving
     * the messages that are added to the queue while processing
     * for a later dispatch.
     *
     * @return  false if a message could not be handled; otherwise, true
     */
    public boolean dispatchMessageQueue()
    {
        if(mMessagingApplication == null)
        {
            Logger.get().i(LOG_TAG, "dispatchMessageQueue(): " +
                    "Ignoring request to dispatch the message queue because there is no messaging application configured");

            return true;
        }

        // refresh the widget data and the message list screen
        mMessagingApplication.setWidgetDataAndRefreshMessageListScreen();

        // The refresh above still runs for a rejected nested call, and returning true reports no
        // failure to the caller.
        if(mIsProcessingMessage)
        {
            Logger.get().d(LOG_TAG, "dispatchMessageQueue(): " +
                        "Ignoring request to dispatch the message queue because the queue is already being processed");

            return true;
        }

        mIsProcessingMessage = true;

        boolean processed = true;
        boolean messagesProcessed = false;

        // reset new enqueue message amount
        mNewEnqueueMessageAmount = 0;

        // Started only when the first entry is taken, so the finally block logs a duration only
        // when at least one loop pass ran.
        PerformanceTimer timer = new PerformanceTimer();

        try
        {
            // Example: 4 entries at start, 2 added during the pass and 1 taken so far gives size 5
            // and count 2, and 5 minus 2 is still above zero, so the loop goes on.
            while((mMessagingQueue.size() - mNewEnqueueMessageAmount > 0) && processed)
            {
                if(!messagesProcessed)
                {
                    messagesProcessed = true;

                    timer.start();
                    Logger.get().v(LOG_TAG, "dispatchMessageQueue(): start processing messages");
                }

                // Peeked rather than removed so the branches below can choose between removing
                // just the head and gathering every entry with the same command.
                QueueMessage queueMessage = peekTop();
                int command = queueMessage.getCommand();
                Logger.get().d(LOG_TAG, "dispatchMessageQueue(): message ID " + queueMessage.getMessage().getMessageId() + " with command " + QueueCommand.getCommandAsString(command));
                Logger.get().v(LOG_TAG, "dispatchMessageQueue(): body: " + queueMessage.getMessage().getMessageBody());

                IMessage message = queueMessage.getMessage();

                // Entries for the two driver IDs checked by isForDemoUser are dropped without
                // being sent. If the removed head's ID differs from the peeked one, the removed
                // entry is put back instead of dropped.
                if(isForDemoUser(message))
                {
                    Logger.get().v(LOG_TAG, "dispatchMessageQueue(): Ignoring message from demo user");
                    QueueMessage originalQueueMessage = dequeueTop();
                    if(!isSameMessage(message, originalQueueMessage.getMessage()))
                    {
                        Logger.get().w(LOG_TAG, "dispatchMessageQueue(): Message queue changed! Re-queuing message ID " +
                                                   originalQueueMessage.getMessage().getMessageId());
                        enqueue(originalQueueMessage);
                    }
                }
                else if(usesBulkMessageProcessing(command))
                {
                    Logger.get().d(LOG_TAG, "dispatchMessageQueue(): Bulk processing messages for command " + QueueCommand.getCommandAsString(command));

                    // bulk messages by command type
                    processed = bulkProcessQueuedMessagesForCommand(command);
                }
                else if(usesSingleMessageProcessing(command))
                {
                    Logger.get().d(LOG_TAG, "dispatchMessageQueue(): single message processing for message ID " + message.getMessageId() +
                                                " for command " + QueueCommand.getCommandAsString(command));

                    // process one message at a time
                    processed = processSingleQueuedMessage(queueMessage);
                }
                else
                {
                    Logger.get().w(LOG_TAG, "dispatchMessageQueue() Unhandled message ID " + message.getMessageId() +
                                               " for command " + QueueCommand.getCommandAsString(command));
                }
            }
        }
        catch(Exception ex)
        {
            Logger.get().e(LOG_TAG, "dispatchMessageQueue() Exception", ex);
        }
        finally
        {
            if(messagesProcessed)
            {
                // Locale.US keeps a dot as the decimal separator in the logged seconds, whatever
                // the default locale is.
                String logMessage = String.format(Locale.US, "dispatchMessageQueue() completed processing messages in: %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart());
                Logger.get().v(LOG_TAG, logMessage);
            }

            mIsProcessingMessage = false;
        }

        return processed;
    }

    /**
     * Processes the message in the top of the queue.
     *
     * @param queueMessage to process
     * @return  true if the message was handled; otherwise, false
     */
    private boolean processSingleQueuedMessage(QueueMessage queueMessage)
    {
        // Removes the head that dispatch peeked. If its ID differs from the peeked message, the
        // removed entry is put back and false ends the current dispatch without sending anything.
        QueueMessage originalQueueMessage = dequeueTop();
        if(!isSameMessage(queueMessage.getMessage(), originalQueueMessage.getMessage()))
        {
            Logger.get().w(LOG_TAG, "processSingleQueuedMessage(): Message queue changed! Re-queuing message ID " +
                                       originalQueueMessage.getMessage().getMessageId());
            enqueue(originalQueueMessage);
            return false;
        }

        IMessage message = queueMessage.getMessage();
        MessageNetResults responseResults = new MessageNetResults();
        boolean handled = false;

        // For send and reply, form-type messages use the form variants. Each handler gets only the
        // message ID, except the automatic-form reply, which gets the whole message.
        switch(queueMessage.getCommand())
        {
            case QueueCommand.COMMAND_SEND:
                // message type 2 is a form message
                if(message.getMessageType() == MessageType.TYPE_FORM)
                {
                    Logger.get().d(LOG_TAG, "processSingleQueuedMessage(): Send form message ID " + message.getMessageId());
                    handled = mMessagingApplication.sendFormMessage(message.getMessageId(), responseResults);
                }
                else
                {
                    Logger.get().d(LOG_TAG, "processSingleQueuedMessage(): Send message ID " + message.getMessageId());
                    handled = mMessagingApplication.sendMessage(message.getMessageId(), responseResults);
                }
                break;

            case QueueCommand.COMMAND_REPLY:
                if(message.getMessageType() == MessageType.TYPE_FORM)
                {
                    Logger.get().d(LOG_TAG, "processSingleQueuedMessage(): Reply form message ID " + message.getMessageId());
                    handled = mMessagingApplication.replyFormMessage(message.getMessageId(), responseResults);
                }
                else
                {
                    Logger.get().d(LOG_TAG, "processSingleQueuedMessage(): Reply message ID " + message.getMessageId());
                    handled = mMessagingApplication.replyMessage(message.getMessageId(), responseResults);
                }
                break;

            case QueueCommand.COMMAND_REPLY_WITH_AUTOMATIC_TEMPLATE_MESSAGE:
                Logger.get().d(LOG_TAG, "processSingleQueuedMessage(): Reply automatic form message ID " + message.getMessageId());
                handled = mMessagingApplication.replyWithAutomaticFormMessage(message, responseResults);
                break;

            case QueueCommand.COMMAND_ACKNOWLEDGE_READ:
                Logger.get().d(LOG_TAG, "processSingleQueuedMessage(): Acknowledge read message ID " + message.getMessageId());
                handled = mMessagingApplication.acknowledgeReadMessages(message.getMessageId(), responseResults);
                break;

            default:
                Logger.get().w(LOG_TAG, "processSingleQueuedMessage(): " +
                        "Ignoring unhandled message ID " + queueMessage.getMessage().getMessageId() +
                        " with command " + QueueCommand.getCommandAsString(queueMessage.getCommand()));
                // The head is already removed, so an entry with an unknown command is dropped and
                // reported as handled.
                return true;
        }

        // On failure the entry goes back through enqueue, landing at the head or tail by its
        // priority, and the false result ends the dispatch loop.
        if(!handled)
        {
            Logger.get().w(LOG_TAG, "processSingleQueuedMessage(): " +
                                       "Failed to handle message ID " + message.getMessageId() +
                                       " with error: " + responseResults.getResponseStatus());

            // if there is an error, re-enqueue this message with its error count increased
            queueMessage.sendErrorTimePlusOne();
            enqueue(queueMessage);
        }

        return handled;
    }

    /**
     * Processes the messages based on their command.
     *
     * @param command specifies which command these messages are for
     * @return  true if the queued messages were handled; otherwise, false
     */
    private boolean bulkProcessQueuedMessagesForCommand(int command)
    {
        Logger.get().v(LOG_TAG, "bulkProcessMessagesForCommand(): Starting to process messages for queue command " + QueueCommand.getCommandAsString(command));

        // The gathered entries are already out of the queue, so any not put back below are gone
        // once this method returns.
        List<QueueMessage> queuedMessages = findAndDequeueQueuedMessagesForCommand(command);
        List<IMessage> messages = convertToMessageList(queuedMessages);

        List<IMessage> messagesToReturn = null;
        MessageNetResults responseResults = new MessageNetResults();

        // Any other command leaves messagesToReturn null, so the gathered entries are dropped and
        // success is reported.
        switch(command)
        {
            case QueueCommand.COMMAND_DELETE:
                Logger.get().d(LOG_TAG, "bulkProcessMessagesForCommand(): Deleting messages");
                messagesToReturn = mMessagingApplication.deleteMessages(messages, responseResults);
                break;

            case QueueCommand.COMMAND_ACKNOWLEDGE_RECEIVED:
                Logger.get().d(LOG_TAG, "bulkProcessMessagesForCommand(): Acknowledging received messages");
                messagesToReturn = mMessagingApplication.acknowledgeReceivedMessages(messages, responseResults);
                break;

            default:
                Logger.get().w(LOG_TAG, "bulkProcessMessagesForCommand(): Ignoring unhandled message " + command);
                break;
        }

        boolean succeeded = true;

        // The application returns the messages it could not handle. Each one is matched to its
        // queued entry by ID, and the inner break re-queues at most one entry per returned
        // message. Example: 3 deletes with 1 returned means that entry's error count rises by one,
        // it is re-enqueued, and false is returned.
        if(messagesToReturn != null)
        {
            // If a message wasn't handled, re-enqueue it
            for(IMessage messageToReturn : messagesToReturn)
            {
                for(QueueMessage queuedMessage : queuedMessages)
                {
                    if(isSameMessage(queuedMessage.getMessage(), messageToReturn))
                    {
                        Logger.get().v(LOG_TAG, "bulkProcessMessagesForCommand(): Failed to handle message ID " + messageToReturn.getMessageId());

                        // if there is an error, re-enqueue this message with its error count increased
                        queuedMessage.sendErrorTimePlusOne();
                        enqueue(queuedMessage);
                        succeeded = false;
                        break;
                    }
                }
            }
        }

        return succeeded;
    }

    /**
     * Find all the messages in the messaging queue matching the specified command and remove them from the queue.
     *
     * @param command to search
     * @return  a List of queued messages that match the specified command
     */
    private List<QueueMessage> findAndDequeueQueuedMessagesForCommand(int command)
    {
        Logger.get().v(LOG_TAG, "findAndDequeueQueuedMessagesForCommand(): Finding messages for command " + QueueCommand.getCommandAsString(command));

        List<QueueMessage> queuedMessages = new ArrayList<QueueMessage>();

        // Example: for [A delete, B send, C delete], C is removed at index 2 and the scan restarts
        // at index 1, where B does not match. A is removed at index 0, the scan restarts, B is
        // checked again, and the result is [C, A], tail first.
        for(int i = mMessagingQueue.size() - 1; i >= 0; i--)
        {
            QueueMessage queuedMessage = peek(i);

            if(queuedMessage.getCommand() == command)
            {
                QueueMessage originalQueueMessage = dequeue(i);

                // If the removed entry does not match the peeked one, it is put back and the scan
                // continues at the next lower index without restarting.
                if(!isSameMessage(queuedMessage.getMessage(), originalQueueMessage.getMessage()))
                {
                    Logger.get().v(LOG_TAG, "findAndDequeueQueuedMessagesForCommand(): Message queue changed! Re-queuing message ID " +
                                                  originalQueueMessage.getMessage().getMessageId());
                    enqueue(originalQueueMessage);
                }
                else
                {
                    // Matching entries for the two listed driver IDs are removed but not returned,
                    // so they are never sent. After every matching removal the index is reset, so
                    // the scan starts again from the new tail and re-checks the entries that
                    // shifted down.
                    if(isForDemoUser(queuedMessage.getMessage()))
                    {
                        Logger.get().v(LOG_TAG, "findAndDequeueQueuedMessagesForCommand(): Ignoring message for demo user");
                    }
                    else
                    {
                        Logger.get().v(LOG_TAG, "findAndDequeueQueuedMessagesForCommand(): Found message ID " + originalQueueMessage.getMessage().getMessageId() +
                                " for command " + QueueCommand.getCommandAsString(command));

                        queuedMessages.add(originalQueueMessage);
                    }

                    // re-start the loop from the end of the queue (the loop decrement follows)
                    i = mMessagingQueue.size();
                }
            }
        }

        Logger.get().v(LOG_TAG, "findAndDequeueQueuedMessagesForCommand(): Found " + queuedMessages.size() +
                " messages for command " + QueueCommand.getCommandAsString(command));

        return queuedMessages;
    }

    private QueueMessage dequeue(int index)
    {
        // Vector.remove shifts every later entry down one index and returns the removed entry.
        return mMessagingQueue.remove(index);
    }

    private QueueMessage dequeueTop()
    {
        return dequeue(0);
    }

    private QueueMessage peekTop()
    {
        return peek(0);
    }

    private QueueMessage peek(int index)
    {
        return mMessagingQueue.get(index);
    }

    private boolean isForDemoUser(IMessage message)
    {
        // Calling equals on the literals means a null driver ID gives false rather than an
        // exception.
        return "omnidemodriver1".equals(message.getDriverId()) ||
               "omnidemodriver2".equals(message.getDriverId());
    }

    private List<IMessage> convertToMessageList(List<QueueMessage> queuedMessages)
    {
        // Keeps the order of the input list.
        List<IMessage> messages = new ArrayList<IMessage>();
        for(QueueMessage queuedMessage : queuedMessages)
        {
            messages.add(queuedMessage.getMessage());
        }
        return messages;
    }

    private boolean isSameMessage(IMessage message1, IMessage message2)
    {
        // Two entries count as the same message only by ID. A null ID on the first message throws
        // NullPointerException.
        return message1.getMessageId().equals(message2.getMessageId());
    }

    // delete messages and acknowledge received messages
    private boolean usesBulkMessageProcessing(int command)
    {
        // Both commands here are sent in batches by bulkProcessQueuedMessagesForCommand, and its
        // switch handles exactly these two.
        return (command == QueueCommand.COMMAND_DELETE) ||
                (command == QueueCommand.COMMAND_ACKNOWLEDGE_RECEIVED);
    }

    // send, reply, reply with automatic form and acknowledge read
    private boolean usesSingleMessageProcessing(int command)
    {
        // Each command listed here has a case in processSingleQueuedMessage.
        return ((QueueCommand.COMMAND_SEND == command) ||
                (QueueCommand.COMMAND_REPLY == command) ||
                (QueueCommand.COMMAND_REPLY_WITH_AUTOMATIC_TEMPLATE_MESSAGE == command) ||
                (QueueCommand.COMMAND_ACKNOWLEDGE_READ == command));
    }
}
