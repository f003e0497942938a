/*
 * A view only needs to accept the presenter assigned to it.
 */
package com.dorderix.mvp.contract;

public interface IBaseView
{
    void setPresenter(IBasePresenter presenter);
}
