/*
 * Passes fragment lifecycle events to an optional PresenterManager: attach after resume, detach
 * before pause, and the reference dropped on destroy. It stays null, and every hook does nothing,
 * until a subclass assigns it.
 */
package com.pelrarel.ignition.application.view;

import androidx.fragment.app.Fragment;

import com.dorderix.mvp.contract.PresenterManager;

public class BaseFragment extends Fragment {
    protected PresenterManager mPresenterManager = null;

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenterManager != null) {
            mPresenterManager.onViewAttached();
        }
    }

    @Override
    public void onPause() {
        if (mPresenterManager != null) {
            mPresenterManager.onViewDetached();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenterManager != null) {

            mPresenterManager = null;
        }
    }

}
