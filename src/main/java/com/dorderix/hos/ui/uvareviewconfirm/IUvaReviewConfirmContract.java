/*
 * Sets up the MVP pair for the UVA review confirm screen: the view passes the confirm tap and
 * activity results to the presenter, and the presenter answers by having the view finish with a
 * result code or show the disconnected notice.
 */
package com.dorderix.hos.ui.uvareviewconfirm;

import android.content.Intent;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

/**
 * UVA review confirm contract.
 */
public interface IUvaReviewConfirmContract
{
	interface Presenter extends IBasePresenter
	{
        void uvaReviewConfirmed();
        void result(final int requestCode, final int resultCode, final Intent data);
    }

	interface View extends IBaseView
	{
        void finishDisplay(final int resultCode);
        void showObcDisconnected(int requestCode);
    }
}
