/*
 * Defines the login screen's view calls for the remember choice, the shown driver ID, and the
 * add-driver option.
 */
package com.pelrarel.ignition.application.login.view;

import com.pelrarel.ignition.application.view.IBaseContract;

public interface ILoginContract
{
    String LOGIN = "ILoginContract.LOGIN";

    interface View extends IBaseContract.View
    {
        void setRemember(boolean selected);
        void initDriverId(String userId);
        void showAddDriver(boolean selected);
    }
}
