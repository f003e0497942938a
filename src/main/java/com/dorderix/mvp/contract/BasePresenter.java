/*
 * Base presenter that keeps the attached view typed as V and forwards attach and detach to its
 * ViewManager.
 */
package com.dorderix.mvp.contract;

import com.dorderix.utility.Objects;

public abstract class BasePresenter<V extends IBaseView> implements IBasePresenter
{
    protected V mView = null;
    protected final ViewManager<V> mViewManager = new ViewManager<>();

    public BasePresenter()
    {

    }

    @Override
    public void onViewAttached(IBaseView view)
    {
        // Set before notifying the manager, so replayed runnables can already use mView.
        mView = Objects.uncheckedCast(view);
        mViewManager.onViewAttached(mView);
    }

    @Override
    public void onViewDetached()
    {
        mViewManager.onViewDetached();
        mView = null;
    }

    @Override
    public abstract void onDestroyed();
}
