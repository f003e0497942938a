/*
 * MVP contract for the log edit confirmation screen. The view opens remark input and closes with a
 * result code, while the presenter handles the three buttons and the remark input's activity
 * result.
 */
package com.dorderix.hos.ui.logeditconfirm;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

public interface ILogEditConfirmContract {
    interface View extends IBaseView {
        void showRemarkInput(int activityRequestCode, String title);
        void finishDisplay(int resultCode);
    }
    interface Presenter extends IBasePresenter {
        void confirmOk();
        void addRemark();
        void acknowledgeError();
        void result(int activityRequestCode, int resultCode, Intent data);
    }
}
