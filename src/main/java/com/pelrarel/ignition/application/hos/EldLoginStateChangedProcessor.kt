package com.pelrarel.ignition.application.hos

import android.os.Handler
import android.os.HandlerThread
import com.dorderix.busevents.contract.application.DriverLogDataChanged
import com.dorderix.busevents.contract.application.EldLoginStateChanged
import com.dorderix.busevents.contract.application.HistoricUvaChanged
import com.dorderix.container.Logger
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager
import com.dorderix.pubsub.contract.IEvent
import com.dorderix.pubsub.contract.IPubSub
import com.dorderix.pubsub.contract.Mode
import com.pelrarel.ignition.application.login.LoginApplication
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread
import java.util.concurrent.atomic.AtomicLong

/**
 * Processes [EldLoginStateChanged] events on a dedicated [HandlerThread].
 *
 * On login, it runs a staggered post-login OBC request sequence. Each login/logout
 * event bumps the activeSequenceId; every later step in the sequence checks that the
 * id is still current before running, so a newer event cancels pending -- but not
 * currently executing -- post-login requests.
 *
 * The event arrives on a PubSub background worker thread and is forwarded to the
 * handler thread so the work runs off PubSub's thread and is serialized with itself.
 */
class EldLoginStateChangedProcessor @JvmOverloads constructor(
    private val pubSub: IPubSub,
    private val driverLogDatabaseManager: IDriverLogDatabaseManager,
    private val loginApplication: LoginApplication,
    private val obcCommunicationDispatchThread: ObcCommunicationDispatchThread,
    private val onGeoFenceEntryCheckNeeded: Runnable,
    /**
     * Optional override of the inter-step stagger mechanism. When null the stagger
     * is scheduled on [handler], or run inline if there is no handler.
     */
    private val postLoginRequestStagger: ((delayMs: Long, action: () -> Unit) -> Unit)? = null,
) {

    private val tag = "EldLoginStateChangedProcessor"

    private var handlerThread: HandlerThread? = null

    // Written on the subscribe/unsubscribe thread, read on the PubSub worker -> @Volatile.
    @Volatile
    private var handler: Handler? = null

    // Sequence id of the current post-login OBC request sequence. Incremented on every
    // login/logout event and on unsubscribe() so stale staggered steps are skipped.
    private val activeSequenceId: AtomicLong = AtomicLong(0)

    /**
     * Subscriber that hops from the PubSub worker thread onto [handler]. The actual
     * processing is [onEldLoginStateChanged].
     */
    internal val subscriber: IEvent<EldLoginStateChanged> = object : IEvent<EldLoginStateChanged> {
        override fun onEvent(event: EldLoginStateChanged?) {
            if (event == null) return
            // `handler` is cleared in unsubscribe(). Reading it once here gives a
            // stable local snapshot; if it is null, the event is dropped.
            val h = handler
            if (h != null) {
                h.post { onEldLoginStateChanged(event) }
            } else {
                Logger.get().w(
                    tag,
                    "subscriber: received EldLoginStateChanged event before subscribe() was called; event dropped"
                )
            }
        }
    }

    @Synchronized
    fun subscribe() {
        // Defensive: if already subscribed, tear down first so we don't leak a
        // second HandlerThread or double-subscribe to PubSub.
        unsubscribe()
        // A new thread is started on each subscribe; unsubscribe() above has already quit any
        // previous one.
        val thread = HandlerThread("EldLoginStateChangedProcessor").apply { start() }
        handler = Handler(thread.looper)
        handlerThread = thread
        // PubSub is subscribed only after handler is set, so events from this subscription find a
        // handler.
        pubSub.subscribe(subscriber, Mode.Background)
    }

    @Synchronized
    fun unsubscribe() {
        try {
            pubSub.unsubscribe(subscriber)
        } catch (_: IllegalArgumentException) {
            // Ignored; the cleanup below still runs.
        } catch (e: Exception) {
            Logger.get().e(tag, "unsubscribe(): Exception while unsubscribing", e)
        } finally {
            // Stop the thread even if the unsubscribe call throws for any reason that
            // was not caught above (any thrown exception propagates only after this runs)
            handlerThread?.apply {
                if (isAlive) {
                    quitSafely()
                }
            }
            // Cleared even when quitSafely() was skipped, so later events are dropped with a
            // warning.
            handler = null
            handlerThread = null
            // Supersede any in-flight post-login request sequence so a queued stagger
            // runnable no-ops when it runs.
            activeSequenceId.incrementAndGet()
        }
    }

    /**
     * Core handler for [EldLoginStateChanged].
     *
     * Order:
     *  1. Post `HistoricUvaChanged(false)`.
     *  2. Remove all driver log entries of "-999".
     *  3. On login: request the historic UVA events, then the staggered diagnostic/malfunction
     *     and UDP requests, then run the geofence entry check.
     *  4. Otherwise: post `DriverLogDataChanged(true)` when the driver is logged in,
     *     and `DriverLogDataChanged(false)` when a co-driver is logged in.
     */
    internal fun onEldLoginStateChanged(event: EldLoginStateChanged) {
        // A new login/logout event supersedes any in-flight post-login OBC request sequence.
        val sequenceId = activeSequenceId.incrementAndGet()

        // Runs first on every login/logout event, before any driver log cleanup or OBC request.
        pubSub.post(HistoricUvaChanged(false))
        driverLogDatabaseManager.removeAllDriverLogEntries("-999", false)

        // Event code 1 takes the login path; any other code is handled as a non-login event.
        if (event.eventCode == 1) {
            // The historic UVA request is sent at once; only the later requests are staggered.
            obcCommunicationDispatchThread.getHistoricUvaEvents()

            // Each further request is delayed and skipped if a newer event arrived meanwhile.
            scheduleIfCurrent(sequenceId) {
                obcCommunicationDispatchThread.getAllDiagnosticMalfunctionEvents()
                scheduleIfCurrent(sequenceId) {
                    obcCommunicationDispatchThread.getAllUdpEvents()
                }
            }

            // Check whether a geofence has been entered.
            onGeoFenceEntryCheckNeeded.run()
        } else {
            // Both checks are independent, so with driver and co-driver logged in two events are
            // posted, true then false.
            if (loginApplication.isLogin()) {
                pubSub.post(DriverLogDataChanged(true))
            }
            if (loginApplication.isCoLogin()) {
                pubSub.post(DriverLogDataChanged(false))
            }
        }
    }

    // ---- activeSequenceId-guarded stagger helpers ----

    private fun scheduleIfCurrent(sequenceId: Long, step: () -> Unit) {
        // The id is compared when the delayed action runs, not when it is scheduled, so a newer
        // event in between skips the step.
        stagger(POST_LOGIN_REQUEST_STAGGER_MS) {
            if (activeSequenceId.get() == sequenceId) {
                step()
            } else {
                Logger.get().i(
                    tag,
                    "scheduleIfCurrent(): a newer ELD login/logout event superseded this in-flight post-login OBC request sequence; skipping remaining request(s)"
                )
            }
        }
    }

    private fun stagger(delayMs: Long, action: () -> Unit) {
        // An injected stagger takes over completely; handler is not used in that case.
        postLoginRequestStagger?.let { it(delayMs, action); return }
        // If there is no handler, run inline.
        handler?.postDelayed({ action() }, delayMs) ?: action()
    }
    companion object {
        /** Delay between the staggered post-login OBC requests. */
        internal const val POST_LOGIN_REQUEST_STAGGER_MS: Long = 1500L
    }
}
