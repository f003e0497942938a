/*
 * Setup and teardown here only switch the set-up flag, and each logs and returns early when the
 * flag is already in the wanted state.
 */
package com.pelrarel.ignition.application.help;

import com.dorderix.container.Logger;

public class HelpApplication extends BaseHelpApplication {

    private static final String LOG_TAG = HelpApplication.class.getSimpleName();

    /**
     * Singleton
     */
    private HelpApplication() {
        // Intentionally blank.
    }

    @Override
    public void onSetup() {
        if (isSetUp()) {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }

        setIsSetUp(true);
    }

    @Override
    public void onDestroy() {
        if (!isSetUp()) {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }

        // The base onDestroy is empty, so clearing the flag is the only effect of a teardown.
        super.onDestroy();

        setIsSetUp(false);
    }
}
