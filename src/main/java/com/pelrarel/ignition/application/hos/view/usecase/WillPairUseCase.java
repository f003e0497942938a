package com.pelrarel.ignition.application.hos.view.usecase;

import com.pelrarel.ignition.application.hos.view.WillPairViewModel;
import com.pelrarel.ignition.application.hos.view.repository.WillPairRepository;

/**
 * Links the will-pair view model to its repository and relays repository results back to the view
 * model.
 */
public class WillPairUseCase  {
    private WillPairViewModel mWillPairViewModel;
    private WillPairRepository mWillPairRepository;
    private static final String LOG_TAG = "WillPairActivity";

    public WillPairUseCase(WillPairViewModel willPairViewModel) {
        this.mWillPairViewModel = willPairViewModel;
        // The repository gets this instance as its callback target, so the two are created as a
        // pair.
        this.mWillPairRepository = new WillPairRepository(this);
    }


    /**
     * Callback set for clock updates and save outcomes.
     */
    public interface OnUpdate {
        void onUpdateClocks(boolean willPairSetting);
        void onUpdateSuccess();
        void onUpdateError();
    }

    /**
     * Get current willPair setting
     *
     * @return - current willPair setting
     */
    public boolean getWillPairSetting() {
         return mWillPairRepository.getCurrentWillPairSetting();
    }

    /**
     * Calculates the violations for the given willPair setting
     *
     * @param newWillPairSetting current willPair setting
     */
    public void calculateViolations(boolean newWillPairSetting) {
        // Violations are computed against the driver log of the side captured by the repository.
        mWillPairViewModel.calculateViolations(mWillPairRepository.getDriverLog(), newWillPairSetting);
    }

    /**
     * Save willPair setting in the database
     *
     * @param isEnable current willPair setting
     */
    public void saveWillPairSetting(boolean isEnable) {
        // Saves locally, then sends to the host; the outcome arrives later through updateSuccess
        // or updateError.
        mWillPairRepository.saveWillPairSettingDataBase(isEnable);
    }

    /**
     * Updates the clocks for the given willPair setting
     *
     * @param newWillPairSetting willPair setting
     */
    public void updateWillPairSetting(boolean newWillPairSetting) {
        mWillPairViewModel.onUpdateClocks(newWillPairSetting);
    }

    /**
     * Shows the willPair setting ack view
     */
    public void updateSuccess() {
        mWillPairViewModel.onUpdateSuccess();
    }

    /**
     * Shows the willPair setting failure view
     */
    public void updateError() {
        mWillPairViewModel.onUpdateError();
    }

}
