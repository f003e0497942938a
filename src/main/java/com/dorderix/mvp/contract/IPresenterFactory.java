/*
 * Builds a new presenter when its ViewModel holder is first created.
 */
package com.dorderix.mvp.contract;

public interface IPresenterFactory<T extends IBasePresenter>
{
    T create();
}
