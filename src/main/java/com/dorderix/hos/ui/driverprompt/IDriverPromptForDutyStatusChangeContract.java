/*
 * Declares the prompt's view contract, adding nothing beyond IBaseContract.View.
 */
package com.dorderix.hos.ui.driverprompt;

import com.pelrarel.ignition.application.view.IBaseContract;

public interface IDriverPromptForDutyStatusChangeContract
{
    /**
     * Defines all view operations.
     */
    interface View extends IBaseContract.View
    {
    }
}
