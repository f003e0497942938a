/*
 * Rechecks the ELD-not-connected prompt after an operating zone change and reports every outcome
 * to the listener.
 */
package com.pelrarel.ignition.common.obc;

public class EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase {
    private final PromptListener mPromptListener;
    private final IEldDisconnectedPromptCheckerRepository mEldDisconnectedPromptCheckerRepository;

    public EldDisconnectedPromptCheckerAfterOperatingZoneChangeUseCase(PromptListener promptListener, IEldDisconnectedPromptCheckerRepository eldDisconnectedPromptCheckerRepository) {
        mPromptListener = promptListener;
        mEldDisconnectedPromptCheckerRepository = eldDisconnectedPromptCheckerRepository;
    }

    public void checkIfShowPromptEldNotConnectedAfterOperatingZoneChange() {
        boolean isCanadianOperatingZone = mEldDisconnectedPromptCheckerRepository.isCanadianOperatingZone();
        boolean isEldInPaperLog = mEldDisconnectedPromptCheckerRepository.isInPaperLogMode();
        boolean isEldConnected = mEldDisconnectedPromptCheckerRepository.isEldConnected();

        // Each call fires exactly one callback, so the listener always hears a result.
        // onShowPrompt fires only for a Canadian zone where the ELD is neither connected nor in
        // paper log mode, and onDoNotShowPrompt fires in every other case.
        if (isCanadianOperatingZone) {
            if (isEldConnected || isEldInPaperLog) {
                mPromptListener.onDoNotShowPrompt();
            } else {
                mPromptListener.onShowPrompt();
            }
        } else {
            mPromptListener.onDoNotShowPrompt();
        }
    }

    public interface PromptListener {
        void onShowPrompt();
        void onDoNotShowPrompt();
    }

}
