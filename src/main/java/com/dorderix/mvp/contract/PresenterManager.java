/*
 * Connects a view to a presenter held in an activity-scoped ViewModel, so the presenter outlives
 * view objects across configuration changes. The view gets the presenter during construction, and
 * later attach and detach calls are relayed to the presenter.
 */
package com.dorderix.mvp.contract;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.utility.Objects;

public class PresenterManager<P extends IBasePresenter, V extends IBaseView>
{
    private V mView;
    private P mPresenter;

    public PresenterManager(FragmentActivity fragmentActivity, IPresenterFactory<P> presenterFactory, V view)
    {
        PresenterViewModelFactory<P> viewModelFactory = new PresenterViewModelFactory<>(
                PresenterViewModelFactory.checkApplication(fragmentActivity), presenterFactory);
        mView = view;
        // The factory runs only if the activity has no PresenterViewModel stored yet; otherwise
        // the stored one and its presenter are reused.
        PresenterViewModel<P> presenterViewModel = Objects.uncheckedCast(
                new ViewModelProvider(fragmentActivity, viewModelFactory).get(PresenterViewModel.class));
        mPresenter = presenterViewModel.getPresenter();
        mView.setPresenter(mPresenter);
    }

    public PresenterManager(Fragment fragment, IPresenterFactory<P> presenterFactory, V view)
    {
        // Fragments use their host activity's ViewModel store here, not their own.
        this(PresenterViewModelFactory.checkActivity(fragment), presenterFactory, view);
    }

    public P getPresenter()
    {
        return Objects.uncheckedCast(mPresenter);
    }

    public void onViewAttached()
    {
        mPresenter.onViewAttached(mView);
    }

    public void onViewDetached()
    {
        mPresenter.onViewDetached();
    }
}
