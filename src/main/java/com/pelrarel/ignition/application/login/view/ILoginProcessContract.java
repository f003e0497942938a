/*
 * Holds the extra keys and result codes shared by the login process screens, plus a view call that
 * shows a form message.
 */
package com.pelrarel.ignition.application.login.view;

import com.dorderix.messaging.contract.form.IFormTemplate;
import com.pelrarel.ignition.application.view.IBaseContract;

public interface ILoginProcessContract
{
    /**
     * The keys name the values exchanged between login screens, and each is prefixed with the
     * contract name to keep it unique.
     */
    static final String KEY_LOAD_UNFINISHED_SESSION = "ILoginProcessContract.KEY_LOAD_UNFINISHED_SESSION";
    static final String KEY_IS_PRIMARY_DRIVER = "ILoginProcessContract.KEY_IS_PRIMARY_DRIVER";
    static final String KEY_ENTERED_DRIVER_ID = "ILoginProcessContract.KEY_ENTERED_DRIVER_ID";
    static final String KEY_ENTERED_PASSWORD = "ILoginProcessContract.KEY_ENTERED_PASSWORD";
    static final String KEY_IS_MOBILE_API_LOGIN = "ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN";
    static final int RESULT_CODE_DRIVER_LOGIN = 2;
    static final int RESULT_CODE_CO_DRIVER_LOGIN = 3;
    static final int RESULT_CODE_GO_BACK = 4;
    static final int RESULT_CODE_LOGIN_FAILED = 5;
    static final int RESULT_CODE_EXIT_APPLICATION = 6;
    static final int RESULT_CODE_DEVICE_SETUP = 7;
    /**
     * Has the same name as ILoginConfirmContract's cancel code but a different value (8 here, 7
     * there), so the two cannot be compared directly.
     */
    static final int RESULT_CODE_VALIDATE_CONFIRM_CANCEL = 8;
    static final int RESULT_CODE_LOAD_UNFINISHED_SESSION_COMPLETE = 9;
    static final int RESULT_CODE_LOAD_UNFINISHED_SESSION_FAILED = 10;
    static final int RESULT_CODE_CANCEL_AMG_CONNECTION = 11;
    static final int RESULT_CODE_SUPERSEDED_BY_LOGOUT = 12;

    interface View extends IBaseContract.View
    {
        void showFormMessageActivity(IFormTemplate formTemplate);
    }
}
