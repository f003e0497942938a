package com.dorderix.xrsvehicledatareporting;

import android.content.Context;
import com.pelrarel.xrsmainlibs.R;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorderix.container.Logger;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrsvehicledatareporting.api.data.model.EquipmentProfileData;
import com.dorderix.xrsvehicledatareporting.sound.VehicleDataReportingTTSManager;

/**
 * Monitors vehicle speed and notifies driver of over speed or excessive speed event with tts and tones.
 */
public class SpeedingAlertsNotifier {

    private static final String LOG_TAG = SpeedingAlertsNotifier.class.getSimpleName();

    /**
     * Guards mStarted, the tone generator, the TTS manager and every state transition, so speed
     * samples, start and stop never interleave.
     */
    private final Object mLockObj = new Object();

    private final VehicleDataReportingConfigurationDataStore mDataReportingConfigurationDataStore;
    private final String mOverSpeedText;
    private final String mExcessiveSpeedText;
    /**
     * Passed to ToneGenerator.startTone as the tone type for every repeated alert; the spoken text
     * is used only for the first alert in an alert state.
     */
    private static final int SPEED_ALERT_TONE = 93;
    /**
     * Tone length in milliseconds, so each repeated alert beeps for one second.
     */
    private static final int SPEED_ALERT_TONE_DURATION = 1000;

    private EquipmentProfileData mEquipmentProfileData;
    private ToneGenerator mToneGenerator;
    private VehicleDataReportingTTSManager mTTSManager;
    private boolean mStarted;

    /**
     * Constructor.
     *
     * @param context application context.
     */
    SpeedingAlertsNotifier(Context context) {
        mDataReportingConfigurationDataStore = new VehicleDataReportingConfigurationDataStore(context);
        // Loaded here as well as in start, so the states always have a profile even before the
        // first start.
        mEquipmentProfileData = mDataReportingConfigurationDataStore.getConfigurationData().getEquipmentProfile();
        mCurrentState = INITIAL_STATE_INDEX;
        mOverSpeedText = context.getString(R.string.vehicle_data_reporting_over_speed_notification);
        mExcessiveSpeedText = context.getString(R.string.vehicle_data_reporting_excessive_speed_notification);
    }

    /**
     * Processes AVL data.
     *
     * @param avlData The avl data to process.
     */
    public void processAVLSMessage(AvlData avlData) {
        synchronized (mLockObj) {
            // Samples arriving before start or after stop are dropped, and the state machine keeps
            // whatever state it was in.
            if (!mStarted) return;

            // Pass current speed into current state to evaluate if we should alert or not.
            mStates[mCurrentState].onSpeedDataReceived(avlData.getEcmSpeed());
        }
    }

    // Current state.
    private int mCurrentState;

    // Array of state objects to use where the index is the current state.
    private final State[] mStates = new State[] {
            new InitialState(),
            new OverSpeedState(),
            new ExcessiveSpeedState(),
            new OverSpeedAlertState(),
            new ExcessiveSpeedAlertState()
    };
    /**
     * These indexes must match the order of mStates; reordering either one sends transitions to
     * the wrong state.
     */
    private static final int INITIAL_STATE_INDEX = 0;
    private static final int OVER_SPEED_STATE_INDEX = 1;
    private static final int EXCESSIVE_SPEED_STATE_INDEX = 2;
    private static final int OVER_SPEED_ALERT_STATE = 3;
    private static final int EXCESSIVE_SPEED_ALERT_STATE = 4;


    /**
     * Returns current state.
     *
     * @return current state.
     */
    public int getCurrentState() {
        return mCurrentState;
    }

    public void start(Context context) {
        synchronized(mLockObj) {
            Logger.get().v(LOG_TAG, "start(): Starting speeding alerts notifier");

            try {
                mEquipmentProfileData = mDataReportingConfigurationDataStore.getConfigurationData().getEquipmentProfile();
                // Volume 100 is the maximum for ToneGenerator. If construction fails, the
                // generator stays null and the alert states skip tones but can still speak.
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            } catch (Exception e) {
                Logger.get().e(LOG_TAG, "Could not initialize tone generator", e);
            }

            mTTSManager = new VehicleDataReportingTTSManager(context);
            // Set last, so a sample is only processed once the profile and the TTS manager are in
            // place.
            mStarted = true;
        }
    }

    public void stop() {
        synchronized (mLockObj) {
            Logger.get().z(LOG_TAG, "stop(): Stopping speeding alerts notifier");

            // Cleared before the resources are released, so no sample that runs after this point
            // can reach a released generator or TTS manager.
            mStarted = false;

            try {
                if (mToneGenerator != null) {
                    mToneGenerator.release();
                    mToneGenerator = null;
                }

                if (mTTSManager != null) {
                    mTTSManager.shutDown();
                    mTTSManager = null;
                }
            } catch (Exception e) {
                Logger.get().w(LOG_TAG, "stop(): Exception while destroying.", e);
            }
        }
    }

    /**
     * Represents each state the FSM notifier can be in. Each state will have an event object fire at the given points
     * which the FSM can then choose on how to react.
     */
    private abstract class State {
        /**
         * When current speed data is received, this will be called to notify FSM of the current state and speed.
         *
         * @param currentSpeedMph the current speed in miles/hr
         */
        void onSpeedDataReceived(float currentSpeedMph) {
            // Read once into a local so both thresholds come from the same profile even if start
            // replaces the field mid-call.
            EquipmentProfileData equipmentProfileData = mEquipmentProfileData;
            float excessiveOverSpeedThresholdMph = convertSpeedToMilesPerHour(equipmentProfileData.getExcessiveOverSpeedThreshold().getValue(),
                    equipmentProfileData.getExcessiveOverSpeedThreshold().getSpeedUnit());
            float overSpeedThresholdMph = convertSpeedToMilesPerHour(equipmentProfileData.getOverSpeedThreshold().getValue(),
                    equipmentProfileData.getOverSpeedThreshold().getSpeedUnit());

            Logger.get().z(LOG_TAG, "onSpeedDataReceived(): State: " + this.getClass().getSimpleName() + " Current Speed: " + currentSpeedMph);

            // Excessive speed is tested first, so a speed above both thresholds counts only as
            // excessive. A threshold of zero or less disables that level. For example, with an
            // over speed of 65 and an excessive speed of 0, a speed of 80 is only over speed.
            if (currentSpeedMph >= excessiveOverSpeedThresholdMph && excessiveOverSpeedThresholdMph > 0) {
                Logger.get().v(LOG_TAG, "onSpeedDataReceived(): driverIsOverExcessiveSpeed" +
                        " Current Speed: " + currentSpeedMph + " Threshold: " + excessiveOverSpeedThresholdMph);
                driverIsOverExcessiveSpeed(currentSpeedMph);
            } else if (currentSpeedMph >= overSpeedThresholdMph && overSpeedThresholdMph > 0) {
                Logger.get().v(LOG_TAG, "onSpeedDataReceived(): driverIsOverSpeed" +
                        " Current Speed: " + currentSpeedMph + " Threshold: " + overSpeedThresholdMph);
                driverIsOverSpeed(currentSpeedMph);
            } else {
                driverSlowedDown();
            }
        }

        /**
         * Driver has exceeded the normal over speed threshold but not the excessive speed threshold.
         *
         * @param currentSpeedMph the current driver speed in miles/hr
         */
        public abstract void driverIsOverSpeed(float currentSpeedMph);

        /**
         * Driver has exceeded the excessive speed threshold.
         *
         * @param currentSpeedMph the current driver speed in miles/hr
         */
        public abstract void driverIsOverExcessiveSpeed(float currentSpeedMph);

        /**
         * Driver has slowed down from current state.
         */
        public abstract void driverSlowedDown();
    }

    /**
     * Represents the initial state. This state is where we throw events to other states.
     */
    private class InitialState extends State {
        @Override
        public void driverIsOverSpeed(float currentSpeedMph) {
            // Move to overspeed state and pass event.
            mCurrentState = OVER_SPEED_STATE_INDEX;
            // The sample is re-dispatched so the new state starts its grace timer on this sample
            // instead of waiting for the next one.
            mStates[mCurrentState].onSpeedDataReceived(currentSpeedMph);
        }

        @Override
        public void driverIsOverExcessiveSpeed(float currentSpeedMph) {
            // Move to excessive speed state and pass event.
            mCurrentState = EXCESSIVE_SPEED_STATE_INDEX;
            mStates[mCurrentState].onSpeedDataReceived(currentSpeedMph);
        }

        @Override
        public void driverSlowedDown() {
            // Initial state is slowed down state. Do nothing.
        }
    }

    /**
     * Represents the normal over speed state.. This state listens for events to decide when it should move to next state.
     * This is where we look for grace period and move to alert state when needed.
     */
    private class OverSpeedState extends State {
        private DTDateTime mTimeEnteredState = null;

        private void reset() {
            mTimeEnteredState = null;
        }

        @Override
        public void driverIsOverSpeed(float currentSpeedMph) {
            if (mTimeEnteredState == null) {
                // The timer starts on the first over speed sample and is kept across samples until
                // a reset. A profile change does not restart it.
                mTimeEnteredState = DTDateTime.now();
            }

            // Whole seconds spent continuously over speed. A grace period of 0 alerts on the first
            // sample.
            int timeInState = (DTDateTime.now().getDiffInSeconds(mTimeEnteredState));
            int gracePeriod = mEquipmentProfileData.getOverSpeedMinimumDuration();

            Logger.get().v(LOG_TAG, "driverIsOverSpeed(): Current speed: " + currentSpeedMph +
                    " Time In State: " + timeInState + " Grace Period: " + gracePeriod);

            // Are we past grace period?
            if (timeInState >= gracePeriod) {
                // Reset and move to over speed alert state and pass event.
                reset();
                mCurrentState = OVER_SPEED_ALERT_STATE;
                // Re-dispatched so the first spoken alert fires on the same sample that ends the
                // grace period.
                mStates[mCurrentState].onSpeedDataReceived(currentSpeedMph);
            }
        }

        @Override
        public void driverIsOverExcessiveSpeed(float currentSpeedMph) {
            // Reset and move to excessive speed state. The next speed data is handled by the new state.
            reset();
            // The sample is not passed on, so the excessive grace timer starts with the next
            // sample.
            mCurrentState = EXCESSIVE_SPEED_STATE_INDEX;
        }

        @Override
        public void driverSlowedDown() {
            Logger.get().v(LOG_TAG, "driverSlowedDown() State: " + this.getClass().getSimpleName());

            // reset and move to initial state.
            reset();
            mCurrentState = INITIAL_STATE_INDEX;
        }
    }

    /**
     * Represents the excessive speed state. This state listens for events to decide when it should move to next state.
     * This is where we look for grace period and move to alert state when needed.
     */
    private class ExcessiveSpeedState extends State {
        private DTDateTime mTimeEnteredState = null;

        private void reset() {
            mTimeEnteredState = null;
        }

        @Override
        public void driverIsOverSpeed(float currentSpeedMph) {
            // Reset and move back to over speed state.
            reset();
            // Dropping below the excessive threshold restarts the over speed grace period from
            // scratch on the next sample.
            mCurrentState = OVER_SPEED_STATE_INDEX;
        }

        @Override
        public void driverIsOverExcessiveSpeed(float currentSpeedMph) {
            if (mTimeEnteredState == null) {
                mTimeEnteredState = DTDateTime.now();
            }

            int timeInState = (DTDateTime.now().getDiffInSeconds(mTimeEnteredState));
            int gracePeriod = mEquipmentProfileData.getExcessiveOverSpeedMinimumDuration();

            Logger.get().v(LOG_TAG, "driverIsOverExcessiveSpeed(): Current speed: " + currentSpeedMph +
                    " Time In State: " + timeInState + " Grace Period: " + gracePeriod);

            // Are we past grace period?
            if (timeInState >= gracePeriod) {
                // Reset and move to excessive overspeed alert state and pass event.
                reset();
                mCurrentState = EXCESSIVE_SPEED_ALERT_STATE;
                mStates[mCurrentState].onSpeedDataReceived(currentSpeedMph);
            }

        }

        @Override
        public void driverSlowedDown() {
            Logger.get().v(LOG_TAG, "driverSlowedDown() State: " + this.getClass().getSimpleName());

            // reset and move to initial state.
            reset();
            mCurrentState = INITIAL_STATE_INDEX;
        }
    }

    /**
     * Represents the over speed alert state. This state listens for events to decide when it should move to next state.
     * This is where we look for alert mechanism and alert driver based on those mechanisms.
     */
    private class OverSpeedAlertState extends State {
        private DTDateTime mLastAlertTime = null;
        private int mAlertCounter = 0;

        private void reset() {
            mLastAlertTime = null;
            mAlertCounter = 0;
        }

        private boolean shouldAlert() {
            EquipmentProfileData equipmentProfileData = mEquipmentProfileData;
            // Alerts stop after MaxRepeats alerts (the spoken one plus the tones) until the driver
            // slows down or changes level, which resets the counter. MaxRepeats of 0 never alerts.
            return equipmentProfileData.areMobileSpeedingAlertsEnabled() && mAlertCounter < equipmentProfileData.getMobileSpeedingAlertMaxRepeats();
        }

        @Override
        public void driverIsOverSpeed(float currentSpeedMph) {
            if (shouldAlert()) {
                EquipmentProfileData equipmentProfileData = mEquipmentProfileData;

                // The first alert is spoken. If TTS is unavailable, this branch is skipped while
                // mLastAlertTime is null.
                if (mLastAlertTime == null && mTTSManager != null) {
                    // Play tts because we've never alerted before.
                    Logger.get().v(LOG_TAG, "driverIsOverSpeed(): Current speed: " + currentSpeedMph + " Text alert: " + mOverSpeedText);
                    mTTSManager.speak(mOverSpeedText);
                    mLastAlertTime = DTDateTime.now();
                    mAlertCounter++;
                } else if (DTDateTime.now().getDiffInSeconds(mLastAlertTime) >= equipmentProfileData.getMobileSpeedingAlertRepeatInterval() && mToneGenerator != null) {
                    // Play tone because the repeated interval has passed.
                    Logger.get().v(LOG_TAG, "driverIsOverSpeed(): Current speed: " + currentSpeedMph + " Tone");
                    mToneGenerator.startTone(SPEED_ALERT_TONE, SPEED_ALERT_TONE_DURATION);
                    mLastAlertTime = DTDateTime.now();
                    mAlertCounter++;
                }
            }
        }

        @Override
        public void driverIsOverExcessiveSpeed(float currentSpeedMph) {
            // Reset and move to excessive speed state. The next speed data is handled by the new state.
            reset();
            // Alert history is cleared, so reaching excessive alerting speaks its own text first.
            mCurrentState = EXCESSIVE_SPEED_STATE_INDEX;
        }

        @Override
        public void driverSlowedDown() {
            Logger.get().v(LOG_TAG, "driverSlowedDown() State: " + this.getClass().getSimpleName());

            // reset and move to initial state.
            reset();
            mCurrentState = INITIAL_STATE_INDEX;
        }
    }

    /**
     * Represents the excessive speed alert state. This state listens for events to decide when it should move to next state.
     * This is where we look for alert mechanism and alert driver based on those mechanisms.
     */
    private class ExcessiveSpeedAlertState extends State {
        private DTDateTime mLastAlertTime = null;
        private int mAlertCounter = 0;

        private void reset() {
            mLastAlertTime = null;
            mAlertCounter = 0;
        }

        @Override
        public void driverIsOverSpeed(float currentSpeedMph) {
            // Reset and move to over speed state.
            reset();
            // Falling back to over speed goes through its grace period again before any alert.
            mCurrentState = OVER_SPEED_STATE_INDEX;
        }

        private boolean shouldAlert() {
            EquipmentProfileData equipmentProfileData = mEquipmentProfileData;
            // Same limit as the over speed alert state, counted separately for excessive speed
            // alerts.
            return equipmentProfileData.areMobileSpeedingAlertsEnabled() && mAlertCounter < equipmentProfileData.getMobileSpeedingAlertMaxRepeats();
        }

        @Override
        public void driverIsOverExcessiveSpeed(float currentSpeedMph) {
            if (shouldAlert()) {
                EquipmentProfileData equipmentProfileData = mEquipmentProfileData;

                if (mLastAlertTime == null && mTTSManager != null) {
                    // Play tts because we've never alerted before.
                    Logger.get().v(LOG_TAG, "driverIsOverExcessiveSpeed(): Current speed: " + currentSpeedMph + " Text alert: " + mExcessiveSpeedText);
                    mTTSManager.speak(mExcessiveSpeedText);
                    mLastAlertTime = DTDateTime.now();
                    mAlertCounter++;
                } else if (DTDateTime.now().getDiffInSeconds(mLastAlertTime) >= equipmentProfileData.getMobileSpeedingAlertRepeatInterval() && mToneGenerator != null) {
                    // Play tone because the repeated interval has passed.
                    Logger.get().v(LOG_TAG, "driverIsOverExcessiveSpeed(): Current speed: " + currentSpeedMph + " Tone");
                    mToneGenerator.startTone(SPEED_ALERT_TONE, SPEED_ALERT_TONE_DURATION);
                    mLastAlertTime = DTDateTime.now();
                    mAlertCounter++;
                }
            }
        }

        @Override
        public void driverSlowedDown() {
            Logger.get().v(LOG_TAG, "driverSlowedDown() State: " + this.getClass().getSimpleName());

            // reset and move to initial state.
            reset();
            mCurrentState = INITIAL_STATE_INDEX;
        }
    }

    /**
     * Converts speed from kilometers/hr to miles/hr if needed.
     * @param speed the speed value.
     * @param fromUnit the unit of measure speed is in.
     * @return speed in miles per hour.
     */
    private float convertSpeedToMilesPerHour(float speed, String fromUnit) {
        // Any unit other than this exact string is treated as miles per hour. A null unit throws a
        // NullPointerException.
        if (fromUnit.equals("KilometersPerHour")) {
            return (float) GeoUtils.kmToMile(speed);
        } else {
            // assume MilesPerHour.
            return speed;
        }
    }
}
