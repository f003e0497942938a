package com.pelrarel.ignition.application.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.PackageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * <p>The activity handler is a location to hold a reference to an active
 * activity so that data may be pushed to the Activity that is currently
 * visible to the user.</p>
 */
public class AppViewHandler {

    private static final String LOG_TAG = "AppViewHandler";
    private static AppViewHandler mAppViewHandler = null;
    private static final String SCHNEIDER_BACK_BUTTON_CLICK_ACTION = "com.schneider.global.backbutton.click";

    /**
     * The activity that is currently resumed, or null between a pause and the next resume. It is
     * the target for the external back-button broadcast.
     */
    private BaseActivity mCurrentActivity = null;

    private final IntentFilter mSchneiderBackButtonFilter = new IntentFilter(SCHNEIDER_BACK_BUTTON_CLICK_ACTION);

    /**
     * Forwards the external back-button broadcast to the current activity. Any exception is
     * swallowed, so a failure here never reaches the sender.
     */
    private final BroadcastReceiver mBackButtonReceiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(mCurrentActivity != null) {
                    mCurrentActivity.onBackPressed();
                }
            }catch (Exception e){}
        }
    };

    //region keep track of the active views
    private final List<BaseViewModel<? extends IBaseContract.View>> mActiveViewList = new ArrayList<BaseViewModel<? extends IBaseContract.View>>();

    //endregion

    private AppViewHandler() {
        super();
    }

    /**
     * this is a singleton class
     *
     * @return the single instance
     */
    public static synchronized AppViewHandler getInstance() {
        if (mAppViewHandler == null) {
            mAppViewHandler = new AppViewHandler();
        }
        return mAppViewHandler;
    }

    public final synchronized void register(final BaseViewModel<? extends IBaseContract.View> viewModel) {
        if (viewModel == null) {
            Logger.get().e(LOG_TAG, "Registering a null baseViewModel.");
            return;
        }

        // Duplicates are not checked, so registering the same model twice leaves two entries.
        mActiveViewList.add(viewModel);
        Class<?> activity = viewModel.getViewClass();
        Logger.get().v(LOG_TAG, "After register activity: " + (activity != null ? activity.getCanonicalName() : "null") + " Count: " + mActiveViewList.size());
    }

    /**
     * <p>When an activity is resumed it should register itself so the view
     * can be handled later.</p>
     *
     * @param activity
     */
    final synchronized void activityResumed(BaseActivity activity){
        mCurrentActivity = activity;
        // The receiver is registered on each resume and unregistered on each pause. activityPaused
        // relies on this pairing: unregistering a receiver that was never registered throws.
        if(IgnitionGlobals.isSchneiderContainerAppInstalled()){
            // From Android 14 on, a context-registered receiver must declare whether it is
            // exported. It is exported because the broadcast comes from another app.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mCurrentActivity.registerReceiver(mBackButtonReceiver, mSchneiderBackButtonFilter, Context.RECEIVER_EXPORTED);
            }else{
                mCurrentActivity.registerReceiver(mBackButtonReceiver, mSchneiderBackButtonFilter);
            }
        }
    }

    final synchronized void activityPaused(){
        if(IgnitionGlobals.isSchneiderContainerAppInstalled()){
            // This assumes activityResumed ran first. Otherwise mCurrentActivity is null here.
            mCurrentActivity.unregisterReceiver(mBackButtonReceiver);
        }
        mCurrentActivity = null;
    }

    /**
     * <p>Removes a view from the list of active views.</p>
     *
     * @param viewModel
     */
    public final synchronized void unregisterHandler(final BaseViewModel<? extends IBaseContract.View> viewModel) {
        if (viewModel != null) {
            for (int idx = 0; idx < mActiveViewList.size(); idx++) {
                // Matches by identity, and only the first matching entry is removed.
                if (viewModel == mActiveViewList.get(idx)) // Compare object not
                // uuid
                {
                    mActiveViewList.remove(idx);
                    Logger.get().v(LOG_TAG, "After unregister activity: " + viewModel.getViewClass().getCanonicalName() + " Count: " + mActiveViewList.size());
                    return;
                }
            }
        }
    }

    /**
     * <p>Display an action to the user.</p>
     *
     * @param action
     */
    public final synchronized void postToCurrentView(IViewAction<IBaseContract.View> action) {
        // An empty list drops the action without any notice.
        if (mActiveViewList.size() > 0) {
            Objects.<BaseViewModel<IBaseContract.View>>uncheckedCast(mActiveViewList.get(mActiveViewList.size() - 1)).addViewAction(action);
        }
    }

    public synchronized BaseActivity getCurrentActivity(){
        return mCurrentActivity;
    }

    public synchronized Class<?> getCurrentViewClass(){
        Class<?> viewClass = null;
        if (mActiveViewList.size() > 0) {
            viewClass = mActiveViewList.get(mActiveViewList.size() - 1).getViewClass();
        }
        return viewClass;
    }

    public synchronized BaseViewModel<? extends IBaseContract.View> getCurrentViewModel(){
        if (mActiveViewList.size() > 0) {
            return mActiveViewList.get(mActiveViewList.size() - 1);
        }
        return null;
    }

    /**
     * Finish all Views
     */
    public void finishAllViews() {
        Logger.get().v(LOG_TAG, "finishAllViews()");

        // Finish each active view
        for (int idx = mActiveViewList.size() - 1; idx >= 0; --idx) {
            BaseViewModel<IBaseContract.View> baseViewModel = Objects.<BaseViewModel<IBaseContract.View>>uncheckedCast(mActiveViewList.get(idx));
            Logger.get().v(LOG_TAG, "Activity: " + baseViewModel.getViewClass().getCanonicalName() + " closing");
            baseViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                @Override
                public void execute(IBaseContract.View view) {
                    view.finishDisplay();
                }
            });
        }
    }

    /**
     * Finishes the views on top of the given view, leaving the given view active.
     *
     * @param viewModel
     */
    public void finishViewsUntilGivenView(final BaseViewModel viewModel) {
        Logger.get().v(LOG_TAG,String.format("finishViewsUntilGivenView(UUID=%1$s): ", viewModel.getViewId()));

        // A model that is not registered leaves every view untouched. Matching is by identity, and
        // the given view itself is never finished.
        if(mActiveViewList.contains(viewModel))
        {
            for (int idx = mActiveViewList.size() - 1; idx >= 0; --idx) {
                final BaseViewModel<IBaseContract.View> baseViewModel = Objects.<BaseViewModel<IBaseContract.View>>uncheckedCast(mActiveViewList.get(idx));
                if(viewModel == baseViewModel)
                {
                    break;
                }
                Logger.get().v(LOG_TAG, "Activity: " + baseViewModel.getViewClass().getCanonicalName() + " closing");
                baseViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                    @Override
                    public void execute(IBaseContract.View view) {
                        view.finishDisplay();
                    }
                });
            }

        }

    }
    /**
     * <p>Close a particular view by UUID</p>
     *
     * @param uuid
     *            The UUID of the baseViewModel to be finished
     * @return true if a baseViewModel was finished, false if not
     */
    public synchronized boolean finishView(final UUID uuid) {
        Logger.get().v(LOG_TAG, "finishView(UUID=" + uuid + ")");
        boolean found = false;

        // Queues a finish on every entry with this UUID, not just the first. Entries with a null
        // ID never match.
        for (int idx = mActiveViewList.size() - 1; idx >= 0; --idx) {
            final BaseViewModel<IBaseContract.View> baseViewModel = Objects.<BaseViewModel<IBaseContract.View>>uncheckedCast(mActiveViewList.get(idx));
            final UUID viewId = baseViewModel.getViewId();

            if (viewId != null && viewId.compareTo(uuid) == 0) {
                Logger.get().v(LOG_TAG, "Activity: " + baseViewModel.getViewClass().getCanonicalName() + " closing");
                baseViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                    @Override
                    public void execute(IBaseContract.View view) {
                        view.finishDisplay();
                    }
                });
                found = true;
            }
        }

        if (!found) {
            Logger.get().v(LOG_TAG, "finishView(): did not find (UUID=" + uuid + ")");
        }

        return found;
    }

    /**
     * <p>
     * This method finish the baseViewModel that is on top of the baseViewModels stack
     * </p>
     * 
     * @return <code>true</code> if a baseViewModel was found to be finished, <code>false</code> if not
     */
    public boolean finishViewOnTop() {
        Logger.get().v(LOG_TAG, "finishTopView()");
        boolean finished = false;

        // Only queues the finish. The model stays in the list, so it is still on top until it is
        // unregistered.
        if (!mActiveViewList.isEmpty()) {
            final BaseViewModel<IBaseContract.View> baseViewModel = Objects.<BaseViewModel<IBaseContract.View>>uncheckedCast(mActiveViewList.get(mActiveViewList.size() - 1));

            Logger.get().v(LOG_TAG, "Activity: " + baseViewModel.getViewClass().getCanonicalName() + " closing");
            baseViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                @Override
                public void execute(IBaseContract.View view) {
                    view.finishDisplay();
                }
            });
            finished = true;
        } else {
            Logger.get().v(LOG_TAG, "finishTopView(): no active views to finish");
        }

        return finished;
    }
    public BaseViewModel<IBaseContract.View> getViewModelOnTop() {
        Logger.get().v(LOG_TAG, "finishTopView()");

        // Returns the top model without finishing it.
        if (!mActiveViewList.isEmpty()) {
            final BaseViewModel<IBaseContract.View> baseViewModel = Objects.<BaseViewModel<IBaseContract.View>>uncheckedCast(mActiveViewList.get(mActiveViewList.size() - 1));

            Logger.get().v(LOG_TAG, "Activity: " + baseViewModel.getViewClass().getCanonicalName() + " is on top");
            return baseViewModel;
        } else {
            Logger.get().v(LOG_TAG, "finishTopView(): no active views to finish");
        }
        return null;
    }
    /**
     * <p>This method is to verify if a activity finished actually.</p>
     *
     * @param uuid
     *            The UUID of the activity to be verified
     * @return true if activity is active, false otherwise
     */
    public synchronized boolean isViewActive(final UUID uuid) {
        Logger.get().z(LOG_TAG, "isViewActive(): UUID=" + uuid);

        // This only checks whether the list holds the UUID. A view whose finish is queued but not
        // yet unregistered still counts as active.
        for (int idx = mActiveViewList.size() - 1; idx >= 0; --idx) {
            final BaseViewModel<IBaseContract.View> viewModel = Objects.<BaseViewModel<IBaseContract.View>>uncheckedCast(mActiveViewList.get(idx));
            final UUID viewId = viewModel.getViewId();

            if (viewId != null && viewId.compareTo(uuid) == 0) {
                Logger.get().v(LOG_TAG, "isViewActive(): Activity: " + viewModel.getViewClass().getCanonicalName() + " is active");
                return true;
            }
        }
        return false;
    }


    /**
     * <p>Brings the application to the foreground unless MilesAhead integration is enabled.</p>
     */
    public void bringApplicationToFront() {
        bringApplicationToFront(false);
    }

    /**
     * <p>Will bring the application to the foreground depending on the integration of the application.</p>
     * @param forceBringToFront If true, the application will be brought to the foreground, even if
     *                          it is integrated with MilesAhead.
     */
    public void bringApplicationToFront(boolean forceBringToFront) {
        // When MilesAhead integration is enabled, a call without force does nothing.
        if(IgnitionGlobals.isMilesAheadIntegrationEnabled() && !forceBringToFront)
        {
            return;
        }
        // Switching is skipped when the app is already in the foreground.
        if(!IgnitionApp.getInstance().isAppInForeground())
        {
            Context ctx = Container.getInstance().resolve(Context.class);
            String ourPackageName = PackageHelper.getThisPackageName(ctx);
            PackageHelper.switchToPackage(ourPackageName, ctx);
        }
    }


    public synchronized boolean hasView(Class<? extends BaseViewModel> viewModel){
        for(int idx = mActiveViewList.size() -1; idx>= 0; --idx){
            final BaseViewModel<IBaseContract.View> baseViewModel = Objects.<BaseViewModel<IBaseContract.View>>uncheckedCast(mActiveViewList.get(idx));
            // Compares exact classes, so a subclass of the given model type does not match.
            if(baseViewModel.getClass().equals(viewModel)){
                return true;
            }
        }
        return false;
    }
}
