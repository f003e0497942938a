/*
 * Decides, separately for each OBC event retrieval request mode, when the next retrieval may run,
 * and counts failures so it can back off between attempts. Callers check isEligible before a
 * request and report the result afterwards through one of the record methods. The first failure in
 * a streak leaves the mode eligible at once. Each later failure pushes eligibility out by a delay
 * that doubles each time and is capped at one hour. One lock guards all state, and a requested UDP
 * reset takes effect on the next call that reads or updates a mode.
 */
package com.pelrarel.ignition.service.task;

import android.os.SystemClock;

import com.dorderix.container.Logger;
import com.dorderix.obc.contract.type.EventsRetrievalResult;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Per-mode gate and backoff state for inbound OBC event retrieval.
 */
class EventRetrievalRetryPolicy
{
   /**
    * The delay doubles from this base for each deferral: 5, 10, 20 and 40 minutes, and the next
    * step, 80 minutes, is cut to MAX_BACKOFF_MS.
    */
   static final long INITIAL_BACKOFF_MS = 5 * 60 * 1000L;
   static final long MAX_BACKOFF_MS = 60 * 60 * 1000L;
   /**
    * With 2, the first failure in a streak retries at once and the second schedules the first
    * delay.
    */
   static final int MAX_IMMEDIATE_ATTEMPTS = 2;

   private static final String LOG_TAG = EventRetrievalRetryPolicy.class.getSimpleName();
   private static final String EMPTY_COMPLETE_SIGNATURE = "emptyComplete";
   private static final String LOCAL_PROCESSING_FAILURE_SIGNATURE = "localProcessingFailure";

   private final LongSupplier mClock;
   private final Object mLock = new Object();
   /**
    * The constructor fills this with a ModeState for every RequestMode, so a lookup by mode never
    * returns null.
    */
   private final Map<EventsRetrievalResult.RequestMode, ModeState> mStates =
      new EnumMap<>(EventsRetrievalResult.RequestMode.class);

   /**
    * While this is set, the two UDP modes are reset before their state is next read or updated.
    */
   private boolean mUdpResetRequested;

   EventRetrievalRetryPolicy()
   {
      this(() -> SystemClock.elapsedRealtime());
   }

   EventRetrievalRetryPolicy(LongSupplier clock)
   {
      mClock = clock;
      for (EventsRetrievalResult.RequestMode mode : EventsRetrievalResult.RequestMode.values())
      {
         mStates.put(mode, new ModeState());
      }
   }

   boolean isEligible(EventsRetrievalResult.RequestMode requestMode)
   {
      synchronized (mLock)
      {
         consumePendingResetLocked();
         // A nextEligibleElapsedMs of 0 means no pending backoff, so the mode is eligible at any
         // non-negative clock reading.
         return mClock.getAsLong() >= mStates.get(requestMode).nextEligibleElapsedMs;
      }
   }

   void recordOutcome(EventsRetrievalResult.RequestMode requestMode, EventsRetrievalResult.Outcome outcome)
   {
      synchronized (mLock)
      {
         consumePendingResetLocked();
         ModeState state = mStates.get(requestMode);
         switch (outcome)
         {
            case COMPLETE:
               resetModeLocked(state);
               // A complete UDP_ALL retrieval also clears the failures and backoff of
               // UDP_UNHANDLED.
               if (requestMode == EventsRetrievalResult.RequestMode.UDP_ALL)
               {
                  resetModeLocked(mStates.get(EventsRetrievalResult.RequestMode.UDP_UNHANDLED));
               }
               break;
            case PARTIAL_PREFIX:
               // For UDP_ALL a partial prefix counts as success; for every other mode it counts as
               // a failure.
               if (requestMode == EventsRetrievalResult.RequestMode.UDP_ALL)
               {
                  resetModeLocked(state);
               }
               else
               {
                  recordFailureLocked(requestMode, state);
               }
               break;
            case FAILED:
               recordFailureLocked(requestMode, state);
               break;
            default:
               break;
         }
      }
   }

   void recordRetrievalResult(EventsRetrievalResult.RequestMode requestMode, EventsRetrievalResult eventsRetrievalResult)
   {
      synchronized (mLock)
      {
         EventsRetrievalResult.Outcome outcome = eventsRetrievalResult.getOutcome();

         if (outcome == EventsRetrievalResult.Outcome.FAILED
            || (outcome == EventsRetrievalResult.Outcome.PARTIAL_PREFIX
            && requestMode != EventsRetrievalResult.RequestMode.UDP_ALL))
         {
            // A negative failed index marks no failing event, so the failure is counted without a
            // no-progress signature.
            if (eventsRetrievalResult.getFailedEventIndex() < 0)
            {
               consumePendingResetLocked();
               recordFailureLocked(requestMode, mStates.get(requestMode));
            }
            else
            {
               // For example, reading 12 events with a failure at index 3 gives the signature
               // "12/3".
               recordNoProgressLocked(
                  requestMode,
                  eventsRetrievalResult.getReadCount() + "/" + eventsRetrievalResult.getFailedEventIndex(),
                  eventsRetrievalResult.getDeclaredCount());
            }
            return;
         }
         // The nested synchronized block re-enters the same monitor, which Java allows on the same
         // thread.
         recordOutcome(requestMode, outcome);
      }
   }

   void recordEmptyCompleteResult(EventsRetrievalResult.RequestMode requestMode)
   {
      synchronized (mLock)
      {
         // Repeated empty results share one fixed signature with a declared count of 0, so they
         // build up failures toward backoff.
         recordNoProgressLocked(requestMode, EMPTY_COMPLETE_SIGNATURE, 0);
      }
   }

   void recordLocalProcessingFailure(EventsRetrievalResult.RequestMode requestMode)
   {
      synchronized (mLock)
      {
         recordNoProgressLocked(requestMode, LOCAL_PROCESSING_FAILURE_SIGNATURE, 0);
      }
   }

   void requestUdpReset()
   {
      synchronized (mLock)
      {
         mUdpResetRequested = true;
      }
   }

   void resetAll()
   {
      synchronized (mLock)
      {
         for (ModeState state : mStates.values())
         {
            resetModeLocked(state);
         }
         mUdpResetRequested = false;
      }
   }

   private void recordNoProgressLocked(
      EventsRetrievalResult.RequestMode requestMode,
      String nonFailedFailureSignature,
      int nonFailedFailureDeclaredCount)
   {
      consumePendingResetLocked();
      ModeState state = mStates.get(requestMode);
      // A new signature, or a lower declared count, resets the mode, so the failure below starts a
      // fresh streak at 1. For example, "12/3" twice schedules a 5-minute backoff, and "15/4"
      // after it allows an immediate retry.
      if (!nonFailedFailureSignature.equals(state.lastNoProgressSignature)
         || nonFailedFailureDeclaredCount < state.lastDeclaredCount)
      {
         resetModeLocked(state);
         state.lastNoProgressSignature = nonFailedFailureSignature;
      }
      state.lastDeclaredCount = nonFailedFailureDeclaredCount;
      recordFailureLocked(requestMode, state);
   }

   private void recordFailureLocked(EventsRetrievalResult.RequestMode requestMode, ModeState state)
   {
      state.consecutiveFailures++;
      if (state.consecutiveFailures >= MAX_IMMEDIATE_ATTEMPTS)
      {
         scheduleBackoffLocked(requestMode, state);
      }
      else
      {
         state.nextEligibleElapsedMs = 0L;
      }
   }

   private void consumePendingResetLocked()
   {
      if (mUdpResetRequested)
      {
         resetModeLocked(mStates.get(EventsRetrievalResult.RequestMode.UDP_ALL));
         resetModeLocked(mStates.get(EventsRetrievalResult.RequestMode.UDP_UNHANDLED));
         mUdpResetRequested = false;
      }
   }

   private static void resetModeLocked(ModeState state)
   {
      state.consecutiveFailures = 0;
      state.deferralCount = 0;
      state.nextEligibleElapsedMs = 0L;
      state.lastNoProgressSignature = null;
      state.lastDeclaredCount = 0;
   }

   private void scheduleBackoffLocked(EventsRetrievalResult.RequestMode requestMode, ModeState state)
   {
      long backoffMs = computeBackoffMs(state.deferralCount);
      state.nextEligibleElapsedMs = mClock.getAsLong() + backoffMs;
      // Only the first deferral of a streak is logged.
      if (state.deferralCount == 0)
      {
         Logger.get().w(LOG_TAG, String.format(
            Locale.ROOT,
            "scheduleBackoffLocked(): deferring %s retrieval; next attempt in %d ms.",
            requestMode,
            backoffMs));
      }
      state.deferralCount++;
   }

   private static long computeBackoffMs(int deferralCount)
   {
      // Capping the shift at 32 keeps the value within a long. For example, deferralCount 4 gives
      // 80 minutes, which is returned as 60.
      long backoffMs = INITIAL_BACKOFF_MS << Math.min(deferralCount, 32);
      if (backoffMs <= 0L || backoffMs > MAX_BACKOFF_MS)
      {
         return MAX_BACKOFF_MS;
      }
      return backoffMs;
   }

   private static final class ModeState
   {
      int consecutiveFailures;
      int deferralCount;
      long nextEligibleElapsedMs;
      String lastNoProgressSignature;
      int lastDeclaredCount;
   }
}
