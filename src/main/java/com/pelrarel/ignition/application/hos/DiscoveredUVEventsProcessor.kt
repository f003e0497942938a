/*
 * Turns UvaDiscovered and UdpDiscovered bus events into calls on the shared
 * ObcCommunicationDispatchThread instance; only the arrival of an event matters, not its content.
 * subscribe() registers both listeners in background mode and unsubscribe() removes both, so the
 * two calls are meant to be paired.
 */
package com.pelrarel.ignition.application.hos

import com.dorderix.busevents.contract.application.UdpDiscovered
import com.dorderix.busevents.contract.application.UvaDiscovered
import com.dorderix.pubsub.contract.IEvent
import com.dorderix.pubsub.contract.IPubSub
import com.dorderix.pubsub.contract.Mode
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread

class DiscoveredUVEventsProcessor(private val pubSub: IPubSub) {

    /**
     * Each listener is one fixed instance, so the same object reaches subscribe() and
     * unsubscribe(); null events are ignored.
     */
    private val uvaSubscriber: IEvent<UvaDiscovered> = object : IEvent<UvaDiscovered> {
        override fun onEvent(event: UvaDiscovered?) {
            if (event != null) {
                ObcCommunicationDispatchThread.getInstance().getUnhandledUvaEvents()
            }
        }
    }

    private val udpSubscriber: IEvent<UdpDiscovered> = object : IEvent<UdpDiscovered> {
        override fun onEvent(event: UdpDiscovered?) {
            if (event != null) {
                ObcCommunicationDispatchThread.getInstance().getUnhandledUdpEvents()
            }
        }
    }

    fun subscribe() {
        pubSub.subscribe(uvaSubscriber, Mode.Background)
        pubSub.subscribe(udpSubscriber, Mode.Background)
    }

    fun unsubscribe() {
        pubSub.unsubscribe(uvaSubscriber)
        pubSub.unsubscribe(udpSubscriber)
    }
}
