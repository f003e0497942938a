/*
 * Decides whether a Bluetooth ELD prompt should be shown or withdrawn for a Canadian operating
 * zone. It reads driver and vehicle state from the repository and reports through OnCanShowPrompt.
 * It also remembers the last decision in a flag that callers can query later.
 */
package com.pelrarel.ignition.common.obc;

public class EldDisconnectedPromptCheckerInteractor {
    private static final String LOG_TAG = "EldDisconnectedPromptCheckerInteractor";

    private final OnCanShowPrompt mOnCanShowPrompt;
    private final IEldDisconnectedPromptCheckerRepository mEldDisconnectedPromptCheckerRepository;
    /**
     * Starts false and changes only when one of the two branches below fires. Calls where neither
     * applies leave the previous value.
     */
    private boolean mHasBtPromptToShow;

    public boolean hasBtPromptToShow() {
        return mHasBtPromptToShow;
    }

    public EldDisconnectedPromptCheckerInteractor(OnCanShowPrompt onCanShowPrompt, IEldDisconnectedPromptCheckerRepository eldDisconnectedPromptCheckerRepository) {
        mOnCanShowPrompt = onCanShowPrompt;
        mEldDisconnectedPromptCheckerRepository = eldDisconnectedPromptCheckerRepository;
    }

    public void checkAssociatedVehicleAfterLogin(OnCanShowPrompt.PromptReason promptReason) {
        boolean isCanadianOperatingZone = mEldDisconnectedPromptCheckerRepository.isCanadianOperatingZone();
        boolean isVehicleInMotion = mEldDisconnectedPromptCheckerRepository.isVehicleInMotion();
        boolean isSleeping = mEldDisconnectedPromptCheckerRepository.isInSleepBerth();
        boolean isInPaperLog = mEldDisconnectedPromptCheckerRepository.isInPaperLogMode();

        if (isCanadianOperatingZone) {
            boolean status = false;
            // The reason selects the status that is checked: vehicle association after login, ELD
            // connection after a Bluetooth failure. promptReason must not be null, because equals
            // is called on it.
            if (promptReason.equals(OnCanShowPrompt.PromptReason.AFTER_LOGIN)) {
                status = mEldDisconnectedPromptCheckerRepository.isVehicleAssociated();
            } else if (promptReason.equals(OnCanShowPrompt.PromptReason.AFTER_BT_FAILURE)) {
                status = mEldDisconnectedPromptCheckerRepository.isEldConnected();
            }

            // The two branches need opposite status values, so at most one fires. For example, no
            // vehicle associated, stopped, and neither sleeping nor in paper log gives
            // onShowPrompt(true). An associated vehicle that is stopped matches neither branch,
            // and nothing is reported.
            if (!status && !isVehicleInMotion && !isSleeping && !isInPaperLog) {
                mHasBtPromptToShow = true;
                mOnCanShowPrompt.onShowPrompt(true);
            }

            if (status && isVehicleInMotion && !isSleeping && !isInPaperLog) {
                mHasBtPromptToShow = false;
                mOnCanShowPrompt.onShowPrompt(false);
            }
        }
    }

    public interface OnCanShowPrompt {
        enum PromptReason{AFTER_BT_FAILURE, AFTER_LOGIN}
        void onShowPrompt(boolean shouldAddOrUpdateNoti);
    }

}
