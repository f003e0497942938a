/*
 * Decides, after a Bluetooth failure, whether to ask the listener to show the ELD-not-connected
 * prompt, using state read from the repository. All four conditions must hold: a Canadian zone, an
 * ELD that is not connected, no paper log mode and the first-time disconnect flag set.
 */
package com.pelrarel.ignition.common.obc;

import com.pelrarel.ignition.application.vehicle.VehicleApplication;

public class EldDisconnectedPromptCheckerAfterBluetoothFailureUseCase {
    private final PromptListener mPromptListener;
    private final IEldDisconnectedPromptCheckerRepository mEldDisconnectedPromptCheckerRepository;

    public EldDisconnectedPromptCheckerAfterBluetoothFailureUseCase(PromptListener promptListener, IEldDisconnectedPromptCheckerRepository eldDisconnectedPromptCheckerRepository) {
        mPromptListener = promptListener;
        mEldDisconnectedPromptCheckerRepository = eldDisconnectedPromptCheckerRepository;
    }

    public void checkIfShowEldPromptNotConnectedAfterBluetoothFailure() {
        boolean isCanadianOperatingZone = mEldDisconnectedPromptCheckerRepository.isCanadianOperatingZone();
        boolean isEldInPaperLog = mEldDisconnectedPromptCheckerRepository.isInPaperLogMode();
        boolean isEldConnected = mEldDisconnectedPromptCheckerRepository.isEldConnected();

        // The first-time flag is read last, so it is queried only when the other three checks
        // pass. It is cleared through the linked OBC from VehicleApplication before the listener
        // runs.
        if (isCanadianOperatingZone && !isEldConnected && !isEldInPaperLog
                && mEldDisconnectedPromptCheckerRepository.isDisconnectedFirstTime()) {
            VehicleApplication.getLinkedObc().setDisconnectedFirstTime(false);
            mPromptListener.onShowPrompt();
        }
    }

    public interface PromptListener {
        void onShowPrompt();
    }

}
