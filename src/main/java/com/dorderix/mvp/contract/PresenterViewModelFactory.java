package com.dorderix.mvp.contract;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.utility.Objects;

/**
 * Builds the PresenterViewModel that holds one presenter per activity scope; the presenter comes
 * from the given factory when the view model is first created.
 */
public class PresenterViewModelFactory<P extends IBasePresenter> implements ViewModelProvider.Factory
{
    private final Application mApplication;
    private final IPresenterFactory<P> mPresenterFactory;

    public PresenterViewModelFactory(Application application, IPresenterFactory<P> presenterFactory)
    {
        mApplication = application;
        mPresenterFactory = presenterFactory;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass)
    {
        if (!modelClass.isAssignableFrom(PresenterViewModel.class))
        {
            throw new IllegalArgumentException("Unknown view model class " + modelClass.getName());
        }
        return Objects.uncheckedCast(new PresenterViewModel<>(mApplication, mPresenterFactory));
    }

    static Application checkApplication(FragmentActivity activity)
    {
        Application application = activity.getApplication();
        if (application == null)
        {
            throw new IllegalStateException("Your activity is not yet attached to Application. You can't request "
                    + "a presenter before onCreate call.");
        }
        return application;
    }

    static FragmentActivity checkActivity(Fragment fragment)
    {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
        {
            throw new IllegalStateException("Can't create a presenter for a detached fragment");
        }
        return activity;
    }
}
