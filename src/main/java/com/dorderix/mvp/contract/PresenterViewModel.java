/*
 * Holds one presenter for the life of a ViewModel. The factory builds it when the ViewModel is
 * constructed, and it gets onDestroyed when the ViewModel is cleared, which happens once its owner
 * is gone for good rather than on a configuration change.
 */
package com.dorderix.mvp.contract;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.dorderix.container.Logger;

import java.util.Locale;

class PresenterViewModel<P extends IBasePresenter> extends AndroidViewModel
{
    private static final String LOG_TAG = "PresenterViewModel";
    private P mPresenter;

    PresenterViewModel(Application application, IPresenterFactory<P> presenterFactory)
    {
        super(application);
        mPresenter = presenterFactory.create();
        Logger.get().z(LOG_TAG, String.format(Locale.US, "Presenter(%1$s).create()", mPresenter.getClass().getSimpleName()));
    }

    P getPresenter()
    {
        return mPresenter;
    }

    @Override
    public void onCleared()
    {
        if(mPresenter != null)
        {
            Logger.get().z(LOG_TAG, String.format(Locale.US, "Presenter(%1$s).onDestroyed()", mPresenter.getClass().getSimpleName()));
            mPresenter.onDestroyed();
        }

        super.onCleared();
    }
}
