/*
 * Collects VehicleMotionStateChanged events from a PubSub background thread into a concurrent FIFO
 * queue and later hands them, in arrival order, to a caller-supplied consumer through drain(). The
 * queue is the only state shared between the delivering thread and the draining thread.
 */
package com.pelrarel.ignition.application.hos

import com.dorderix.busevents.contract.application.VehicleMotionStateChanged
import com.dorderix.container.Logger
import com.dorderix.pubsub.contract.IEvent
import com.dorderix.pubsub.contract.IPubSub
import com.dorderix.pubsub.contract.Mode
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.function.Consumer

/**
 * Buffers [VehicleMotionStateChanged] events as they arrive until [drain] is called.
 */
class VehicleMotionStateChangedProcessor(private val pubSub: IPubSub) {
    private val tag = "VehicleMotionStateChangedProcessor"

    private val queue = ConcurrentLinkedQueue<VehicleMotionStateChanged>()

    internal val subscriber: IEvent<VehicleMotionStateChanged> = object : IEvent<VehicleMotionStateChanged> {
        override fun onEvent(event: VehicleMotionStateChanged?) {
            if (event != null) {
                queue.add(event)
            }
        }
    }

    fun subscribe() {
        pubSub.subscribe(subscriber, Mode.Background)
    }

    fun unsubscribe() {
        pubSub.unsubscribe(subscriber)
    }

    fun drain(onEvent: Consumer<VehicleMotionStateChanged>) {
        var totalProcessed = 0
        var msc = queue.poll()
        // Polls until the queue is empty, so events added while draining are also passed on before
        // drain() returns.
        while (msc != null) {
            onEvent.accept(msc)
            totalProcessed++
            msc = queue.poll()
        }
        // Logs only when more than one event was drained: 3 events log "Processed 3", while 0 or 1
        // log nothing.
        if (totalProcessed > 1) {
            Logger.get().v(tag, "drain(): Processed $totalProcessed MSC Events")
        }
    }
}
