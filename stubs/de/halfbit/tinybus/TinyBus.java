/*
 * Stand-in for the TinyBus event bus library (de.halfbit:tinybus), which no registry serves; the project
 * carries its own variant of the library's impl package (EventSubscribe, EventProducer, TaskQueue).
 * Written from the project's IPubSub contract and its callers: events go to the subscribers whose
 * event type the posted object is an instance of, on the main thread (Mode.Main) or on the background
 * thread of the subscriber's queue (Mode.Background); a producer's event is handed to each new
 * subscriber of its type.
 */
package de.halfbit.tinybus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.pubsub.contract.Produce;
import com.dorderix.pubsub.contract.Subscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.halfbit.tinybus.impl.EventProducer;
import de.halfbit.tinybus.impl.EventSubscribe;
import de.halfbit.tinybus.impl.ObjectsMeta;
import de.halfbit.tinybus.impl.Task;
import de.halfbit.tinybus.impl.TaskQueue;

public class TinyBus implements IPubSub {

    private static final String TAG = "TinyBus";
    private static final String DEFAULT_QUEUE = "global";

    /** A receiver object (annotated, or an IEvent listener) with one of its callbacks. */
    private static final class Registration {
        final Object receiver;
        final Class<?> eventType;
        final ObjectsMeta.SubscriberCallback callback;

        Registration(Object receiver, Class<?> eventType, ObjectsMeta.SubscriberCallback callback) {
            this.receiver = receiver;
            this.eventType = eventType;
            this.callback = callback;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final List<EventProducer<?>> mProducers = new ArrayList<>();
    private final Map<Object, List<Callable<?>>> mAnnotatedProducers = new HashMap<>();
    private final Map<String, ExecutorService> mQueues = new HashMap<>();
    private final Map<Class<?>, List<Runnable>> mDelayed = new HashMap<>();
    private final TaskQueue mMainTasks = new TaskQueue();
    private boolean mDispatching;

    public TinyBus(Context context) {
    }

    @Override
    public synchronized void destroy() {
        mRegistrations.clear();
        mProducers.clear();
        mAnnotatedProducers.clear();
        for (Class<?> cls : new ArrayList<>(mDelayed.keySet())) {
            cancelDelayed(cls);
        }
        for (ExecutorService queue : mQueues.values()) {
            queue.shutdown();
        }
        mQueues.clear();
    }

    @Override
    public void register(Object target) {
        List<Registration> added = new ArrayList<>();
        synchronized (this) {
            if (hasRegistered(target)) {
                return;
            }
            for (Class<?> cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                for (final Method method : cls.getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && method.getParameterTypes().length == 1) {
                        Registration registration = new Registration(target, method.getParameterTypes()[0],
                                new ObjectsMeta.SubscriberCallback(method, subscribe.mode(), subscribe.queue()));
                        mRegistrations.add(registration);
                        added.add(registration);
                    }
                    if (method.getAnnotation(Produce.class) != null && method.getParameterTypes().length == 0) {
                        method.setAccessible(true);
                        final Object owner = target;
                        List<Callable<?>> producers = mAnnotatedProducers.get(target);
                        if (producers == null) {
                            producers = new ArrayList<>();
                            mAnnotatedProducers.put(target, producers);
                        }
                        producers.add(new AnnotatedProducer(owner, method));
                    }
                }
            }
        }
        for (Registration registration : added) {
            deliverProduced(registration);
        }
    }

    @Override
    public synchronized boolean hasRegistered(Object subscriber) {
        if (mAnnotatedProducers.containsKey(subscriber)) {
            return true;
        }
        for (Registration registration : mRegistrations) {
            if (registration.receiver == subscriber) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void unregister(Object target) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            if (mRegistrations.get(i).receiver == target) {
                mRegistrations.remove(i);
            }
        }
        mAnnotatedProducers.remove(target);
    }

    @Override
    public synchronized <T> void addProducer(Callable<T> producer) {
        EventProducer<T> eventProducer = new EventProducer<>(producer);
        if (!mProducers.contains(eventProducer)) {
            mProducers.add(eventProducer);
        }
    }

    @Override
    public synchronized <T> void removeProducer(Callable<T> producer) {
        mProducers.remove(new EventProducer<>(producer));
    }

    @Override
    public <T> void subscribe(IEvent<T> listener, Mode mode, String queue) {
        subscribe(listener, null, mode, queue);
    }

    @Override
    public <T> void subscribe(IEvent<T> listener, Class<T> eventType, Mode mode, String queue) {
        EventSubscribe<T> subscribe = new EventSubscribe<>(listener, eventType, mode, queue == null ? DEFAULT_QUEUE : queue);
        Registration registration = new Registration(listener, subscribe.getEventType(), subscribe.getSubscriberCallback());
        synchronized (this) {
            for (Registration existing : mRegistrations) {
                if (existing.receiver == listener && existing.eventType == registration.eventType) {
                    return;
                }
            }
            mRegistrations.add(registration);
        }
        deliverProduced(registration);
    }

    @Override
    public <T> void subscribe(IEvent<T> listener, Mode mode) {
        subscribe(listener, null, mode, DEFAULT_QUEUE);
    }

    @Override
    public <T> void subscribe(IEvent<T> listener, Class<T> eventType, Mode mode) {
        subscribe(listener, eventType, mode, DEFAULT_QUEUE);
    }

    @Override
    public <T> void subscribe(IEvent<T> listener) {
        subscribe(listener, null, Mode.Main, DEFAULT_QUEUE);
    }

    @Override
    public synchronized <T> void unsubscribe(IEvent listener, Class<T> eventType) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            Registration registration = mRegistrations.get(i);
            if (registration.receiver == listener && (eventType == null || registration.eventType == eventType)) {
                mRegistrations.remove(i);
            }
        }
    }

    @Override
    public <T> void unsubscribe(IEvent<T> listener) {
        unsubscribe(listener, null);
    }

    @Override
    public void post(Object eventArgs) {
        if (eventArgs == null) {
            return;
        }
        List<Registration> targets = new ArrayList<>();
        synchronized (this) {
            for (Registration registration : mRegistrations) {
                if (registration.eventType.isInstance(eventArgs)) {
                    targets.add(registration);
                }
            }
        }
        for (Registration registration : targets) {
            dispatch(registration, eventArgs);
        }
    }

    @Override
    public void postDelayed(final Object eventArgs, long delayMilliseconds) {
        final Class<?> cls = eventArgs.getClass();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (TinyBus.this) {
                    List<Runnable> pending = mDelayed.get(cls);
                    if (pending != null) {
                        pending.remove(this);
                    }
                }
                post(eventArgs);
            }
        };
        synchronized (this) {
            List<Runnable> pending = mDelayed.get(cls);
            if (pending == null) {
                pending = new ArrayList<>();
                mDelayed.put(cls, pending);
            }
            pending.add(runnable);
        }
        mMainHandler.postDelayed(runnable, delayMilliseconds);
    }

    @Override
    public void cancelDelayed(Class<?> cls) {
        List<Runnable> pending;
        synchronized (this) {
            pending = mDelayed.remove(cls);
        }
        if (pending != null) {
            for (Runnable runnable : pending) {
                mMainHandler.removeCallbacks(runnable);
            }
        }
    }

    private void deliverProduced(Registration registration) {
        List<Callable<?>> producers = new ArrayList<>();
        synchronized (this) {
            for (EventProducer<?> producer : mProducers) {
                if (registration.eventType.isAssignableFrom(producer.getEventType())) {
                    producers.add(producer.getEventProducer());
                }
            }
            for (List<Callable<?>> annotated : mAnnotatedProducers.values()) {
                for (Callable<?> producer : annotated) {
                    if (registration.eventType.isAssignableFrom(((AnnotatedProducer) producer).method.getReturnType())) {
                        producers.add(producer);
                    }
                }
            }
        }
        for (Callable<?> producer : producers) {
            try {
                Object event = producer.call();
                if (event != null) {
                    dispatch(registration, event);
                }
            } catch (Exception e) {
                Log.e(TAG, "producer failed", e);
            }
        }
    }

    private void dispatch(final Registration registration, final Object event) {
        final Runnable delivery = new Runnable() {
            @Override
            public void run() {
                synchronized (TinyBus.this) {
                    if (!mRegistrations.contains(registration)) {
                        return;
                    }
                }
                try {
                    registration.callback.dispatchEvent(registration.receiver, event);
                } catch (Exception e) {
                    Log.e(TAG, "subscriber failed on " + event.getClass().getName(), e);
                }
            }
        };
        if (registration.callback.mode == Mode.Background) {
            queueExecutor(registration.callback.queue).execute(delivery);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            runOnMain(delivery);
        } else {
            mMainHandler.post(delivery);
        }
    }

    /** Runs main-thread deliveries in order; a post made while delivering waits for its turn. */
    private void runOnMain(Runnable delivery) {
        mMainTasks.offer(new Task(delivery));
        if (mDispatching) {
            return;
        }
        mDispatching = true;
        try {
            Task task;
            while ((task = mMainTasks.poll()) != null) {
                task.run();
            }
        } finally {
            mDispatching = false;
        }
    }

    private synchronized ExecutorService queueExecutor(String queue) {
        String name = queue == null ? DEFAULT_QUEUE : queue;
        ExecutorService executor = mQueues.get(name);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            mQueues.put(name, executor);
        }
        return executor;
    }

    /** A @Produce method of a registered object. */
    private static final class AnnotatedProducer implements Callable<Object> {
        final Object owner;
        final Method method;

        AnnotatedProducer(Object owner, Method method) {
            this.owner = owner;
            this.method = method;
        }

        @Override
        public Object call() throws Exception {
            return method.invoke(owner);
        }
    }
}
