/*
 * Lets the initialization view model ask its view to process the current initialization
 * requirement.
 */
package com.pelrarel.ignition.view;

import com.pelrarel.ignition.application.view.IBaseContract;

public interface IInitializeContract {
    interface View extends IBaseContract.View {

        void processInitializationRequirement();
    }

}
