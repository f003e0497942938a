/*
 * Buffers notifications in three priority queues and hands each one to the Alerter configured for
 * its priority when the periodic scheduler runs this task. sendNotification routes by priority and
 * drops a notification whose event type is already waiting in the same queue. execute drains the
 * queues only after setQueueReadyCanRun(true), always high before middle before low. start
 * registers the task and creates the text-to-speech sounds; stop unregisters it, discards pending
 * items and nulls the alerter map, which start rebuilds. One feedback object shared by all
 * alerters sends a notification back into the queues when its display or speech acknowledgement
 * fails.
 */
package com.pelrarel.ignition.notification;

import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.sound.TTSSounds;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.ignition.service.thread.ApplicationThread;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NotificationManager extends ITask
{
	private static final String LOG_TAG = NotificationManager.class.getSimpleName();

	/**
	 * Period passed to setInterval, in whatever unit ITask uses, between scheduler calls to
	 * execute.
	 */
	private static final int THREAD_PAUSE_TIME_INTERVAL = 5000;
	/**
	 * Created lazily by getInstance; start and stop register and unregister this field, not this,
	 * so callers must go through getInstance.
	 */
	private static NotificationManager mNotificationManager;
	/**
	 * Gate checked by execute: while false, notifications keep queuing but none are alerted; stop
	 * resets it, so a restart needs setQueueReadyCanRun(true) again.
	 */
	private boolean mQueueReadyCanRun = false;
	/**
	 * The same instance is attached to all three alerters, so feedback from any of them re-enters
	 * this manager.
	 */
	private final NotificationFeedback mNotificationFeedback = new NotificationFeedback();

	private Queue<INotification> mHighPriorityNotificationQueue;
	private Queue<INotification> mMiddlePriorityNotificationQueue;
	private Queue<INotification> mLowPriorityNotificationQueue;
	/**
	 * Keyed by the priority values 3, 2 and 1 that execute passes to processNotification; set to
	 * null by stop until start rebuilds it.
	 */
	private Map<Integer, Alerter> mPriorityAlerterMap;

	/**
	 * The map must exist before loadAlertConfiguration, which writes into it.
	 * ConcurrentLinkedQueue lets execute poll while other threads add.
	 */
	private NotificationManager()
	{
		mHighPriorityNotificationQueue = new ConcurrentLinkedQueue<INotification>();
		mMiddlePriorityNotificationQueue = new ConcurrentLinkedQueue<INotification>();
		mLowPriorityNotificationQueue = new ConcurrentLinkedQueue<INotification>();
		mPriorityAlerterMap = new HashMap<Integer, Alerter>();

		setInterval(THREAD_PAUSE_TIME_INTERVAL);

		loadAlertConfiguration();
	}

	/**
	 * Synchronized, so two threads making the first call still share one instance.
	 */
	public static synchronized NotificationManager getInstance()
	{
		if (mNotificationManager == null)
		{
			mNotificationManager = new NotificationManager();
		}
		return mNotificationManager;
	}

	/**
	 * The map is null only after stop, so here it is rebuilt; on a first start the constructor has
	 * already filled it.
	 */
	public void start()
	{
		Logger.get().d(LOG_TAG, "start()");
		if (mPriorityAlerterMap == null)
		{
			mPriorityAlerterMap = new HashMap<Integer, Alerter>();
			loadAlertConfiguration();
		}
		PeriodicTaskManager.getInstance().registerTask(mNotificationManager);
		TTSSounds.getInstance().create();
	}

	/**
	 * Queues are replaced with new empty ones rather than cleared, so anything queued before stop
	 * is never alerted.
	 */
	public void stop()
	{
		TTSSounds.getInstance().shutDown();
		PeriodicTaskManager.getInstance().unregisterTask(mNotificationManager);
		mQueueReadyCanRun = false;
		mHighPriorityNotificationQueue = new ConcurrentLinkedQueue<INotification>();
		mMiddlePriorityNotificationQueue = new ConcurrentLinkedQueue<INotification>();
		mLowPriorityNotificationQueue = new ConcurrentLinkedQueue<INotification>();
		if (mPriorityAlerterMap != null)
		{
			mPriorityAlerterMap.clear();
			mPriorityAlerterMap = null;
		}

	}

	/**
	 * Queues the notification according to its priority (1 = low, 2 = middle, 3 = high);
	 * other priorities are ignored.
	 * 
	 * @param notification - the notification to queue
	 */
	public synchronized void sendNotification(final INotification notification)
	{
		switch (notification.getNotificationPriority())
		{
			case 1:
				Logger.get().v(LOG_TAG, "sendNotification(): low priority -> " + notification);
				addToNotificationQueue(mLowPriorityNotificationQueue, notification);
				break;
			case 2:
				Logger.get().v(LOG_TAG, "sendNotification(): medium priority -> " + notification);
				addToNotificationQueue(mMiddlePriorityNotificationQueue, notification);
				break;
			case 3:
				Logger.get().z(LOG_TAG, "sendNotification(): high priority -> " + notification);
				addToNotificationQueue(mHighPriorityNotificationQueue, notification);
				break;
		}
	}

	/**
	 * The notification goes through sendNotification, so a duplicate event type is still dropped.
	 * The tick timestamp is then set 1000000 getTime() units before now and the application thread
	 * asked to run at once, so execute can run before the next interval.
	 */
	public synchronized void executeNotificationImmediately(final INotification notification)
	{
		sendNotification(notification);
		setTickTimeStamp(new DTDateTime(DTDateTime.now().getTime() - 1000000L));
		ApplicationThread.getInstance().executeImmediately();
	}

	/**
	 * Builds one Alerter per priority with different constructor arguments; map.put replaces
	 * earlier entries, so calling it again does not add alerters.
	 */
	public void loadAlertConfiguration()
	{
		Alerter highPriorityAlerter = new Alerter(6, true, true, true);
		highPriorityAlerter.setNotificationFeedback(mNotificationFeedback);
		mPriorityAlerterMap.put(3, highPriorityAlerter);

		Alerter middlePriorityAlerter = new Alerter(0, true, false, true);
		middlePriorityAlerter.setNotificationFeedback(mNotificationFeedback);
		mPriorityAlerterMap.put(2, middlePriorityAlerter);

		Alerter lowPriorityAlerter = new Alerter(0, false, false, true);
		lowPriorityAlerter.setNotificationFeedback(mNotificationFeedback);
		mPriorityAlerterMap.put(1, lowPriorityAlerter);
	}

	/**
	 * Each queue is drained completely in one tick, so a long high-priority backlog is fully
	 * alerted before any middle or low item.
	 */
	@Override
	public void execute()
	{
		if (mQueueReadyCanRun)
		{
			// check HIGH notification first
			processNotification(mHighPriorityNotificationQueue, 3);
			// check MIDDLE notification
			processNotification(mMiddlePriorityNotificationQueue, 2);
			// check LOW notification
			processNotification(mLowPriorityNotificationQueue, 1);
		}
	}

	public void setQueueReadyCanRun(boolean queReadyCanRun)
	{
		this.mQueueReadyCanRun = queReadyCanRun;
	}

	/**
	 * Drops pending notifications without alerting them, keeping the same queue objects unlike
	 * stop.
	 */
	public void clearQueue()
	{
		if (mHighPriorityNotificationQueue != null)
		{
			mHighPriorityNotificationQueue.clear();
		}

		if (mMiddlePriorityNotificationQueue != null)
		{
			mMiddlePriorityNotificationQueue.clear();
		}

		if (mLowPriorityNotificationQueue != null)
		{
			mLowPriorityNotificationQueue.clear();
		}
	}

	/**
	 * Process notification queue for a given priority.
	 * 
	 * @param queue - an active notification queue
	 * @param priority - priority of the notification queue
	 */
	private void processNotification(final Queue<INotification> queue, final int priority)
	{
		// The alerter is looked up once per drain. The loop re-checks isEmpty, so items added
		// while draining are handled in the same tick; with three items queued the log shows sizes
		// 3, 2, 1.
		if (queue != null && !queue.isEmpty())
		{
			Alerter alerter = mPriorityAlerterMap.get(priority);
			while (!queue.isEmpty())
			{
				Logger.get().z(LOG_TAG, String.format(Locale.US, "processNotification(): Notification queue contains %1$d items", queue.size()));
				INotification notification = queue.poll();
				alerter.alert(notification);
			}
		}
	}

	/**
	 * Add input notification to queue, repeated notification is ignored.
	 * 
	 * @param queue - queue to add notification to
	 * @param notification - input notification
	 */
	private void addToNotificationQueue(final Queue<INotification> queue, final INotification notification)
	{
		// Duplicate check is a linear scan by event type only: with event types 5 and 7 queued, a
		// new type-5 notification is dropped even if its title differs. Other queues are not
		// checked, so one event type can wait at two priorities.
		int eventType = notification.getEventType();
		boolean isRepeat = false;
		for (INotification notf : queue)
		{
			if (eventType == notf.getEventType())
			{
				isRepeat = true;
				break;
			}
		}
		if (!isRepeat)
		{
			queue.add(notification);
			Logger.get().z(LOG_TAG, "addToNotificationQueue(): new notification -> " + notification.getNotificationTitle());
		}
		else
		{
			Logger.get().i(LOG_TAG, "addToNotificationQueue(): repeat notification -> " + notification.getNotificationTitle());
		}
	}

	/**
	 * An inner (non-static) class, so it can reach NotificationManager.this to re-queue.
	 */
	private class NotificationFeedback implements SerializableFeedback
	{
		private static final long serialVersionUID = -121311234124311L;

		@Override
		public int processFeedback(final int serialNumber, final String actionType, final boolean executeActionResult, final Object actionData)
		{
			Logger.get().z(LOG_TAG, "Process feedback![message=" + actionType + "]");
			// Only failed results for the two acknowledgement action types re-queue anything;
			// every other case is logged and ignored, and 0 is returned either way.
			if (executeActionResult == false)
			{
				if ("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY".equals(actionType) 
						|| "IBaseContract.NOTIFICATION_ACK_NO_SPEAK".equals(actionType))
				{
					if(actionData != null)
					{
						// The re-sent notification keeps its own priority and goes through the
						// duplicate check, so it is dropped if its event type is already queued.
						final Notification notification = (Notification)actionData;
						NotificationManager.this.sendNotification(notification);
					}
				}
			}

			return 0;
		}
	}
}
