/*
 * Lifecycle callbacks a presenter gets as its view attaches, detaches and ends.
 */
package com.dorderix.mvp.contract;

public interface IBasePresenter
{
    void onViewAttached(IBaseView view);
    void onViewDetached();
    void onDestroyed();
}
