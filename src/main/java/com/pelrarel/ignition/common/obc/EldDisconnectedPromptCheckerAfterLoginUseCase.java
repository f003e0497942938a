/*
 * Checks after login whether the listener should show the ELD-not-connected prompt, reading all
 * state from the repository. The listener gets onShowPrompt at most once per call and no callback
 * otherwise.
 */
package com.pelrarel.ignition.common.obc;

public class EldDisconnectedPromptCheckerAfterLoginUseCase {
    private final PromptListener mPromptListener;
    private final IEldDisconnectedPromptCheckerRepository mEldDisconnectedPromptCheckerRepository;

    public EldDisconnectedPromptCheckerAfterLoginUseCase(PromptListener promptListener, IEldDisconnectedPromptCheckerRepository eldDisconnectedPromptCheckerRepository) {
        mPromptListener = promptListener;
        mEldDisconnectedPromptCheckerRepository = eldDisconnectedPromptCheckerRepository;
    }

    public void checkIfShowEldPromptNotConnectedAfterLogin() {
        boolean isCanadianOperatingZone = mEldDisconnectedPromptCheckerRepository.isCanadianOperatingZone();
        boolean isEldInPaperLog = mEldDisconnectedPromptCheckerRepository.isInPaperLogMode();
        boolean isVehicleAssociated = mEldDisconnectedPromptCheckerRepository.isVehicleAssociated();

        // Shows the prompt only for a Canadian zone with no associated vehicle, outside paper log
        // mode. The ELD connection state is not consulted here.
        if (isCanadianOperatingZone && !isVehicleAssociated && !isEldInPaperLog) {
            mPromptListener.onShowPrompt();
        }
    }

    public interface PromptListener {
        void onShowPrompt();
    }

}
