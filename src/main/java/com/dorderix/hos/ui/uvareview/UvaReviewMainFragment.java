/*
 * Shows a list of UVA review entries in a RecyclerView and passes the user's taps (graph, confirm,
 * reject, location edit, overlap error) to a presenter. The hosting context serves as a
 * FragmentContainer: onAttach registers this fragment for NotifyFragment callbacks, and onResume
 * takes the container's presenter and starts it with the container's loader manager. The presenter
 * sends data back through the NotifyFragment methods. The shared mNotifyPresenter flag stops
 * adapter events from being forwarded while the list is being replaced or scrolled by code. The
 * flag, the first visible row and the layout manager state are saved to the instance bundle and
 * restored when the view is rebuilt.
 */
package com.dorderix.hos.ui.uvareview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewDate;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.uvareview.presenter.UvaReviewPresenter;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

import java.util.List;

/*
Fragment that shows the UVA review list and forwards user actions to the presenter
 */
public class UvaReviewMainFragment extends Fragment implements IUvaReviewContract.NotifyFragment, IUvaReviewDetailAdapter.OnUvaReviewListener {

    /**
     * Argument keys written by newInstance and read in onCreateView; if a key is missing,
     * onCreateView falls back to true and 1.
     */
    public static final String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";
    public static final String KEY_SCREEN_MODE = "KEY_SCREEN_MODE";

    private View                        mLogEditorMainAreaLayout;
    private View                        mLogEditorMainWaitAreaLayout;
    /**
     * Index of the first visible row, kept current by the scroll listener and carried across
     * recreation under "current_first_log_detail".
     */
    private int                         mCurrentFirstLogDetail;
    private RecyclerView                mUvaReviewDetailRecyclerView;
    private UvaReviewDetailAdapter      mUvaReviewDetailAdapter;
    private LinearLayoutManager         mUvaReviewDetailLayoutManager;
    /**
     * When false, every adapter callback below is dropped instead of reaching the presenter.
     */
    private boolean                     mNotifyPresenter;
    /**
     * Added in onStart and removed in onStop, so row tracking only happens while the fragment is
     * started.
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            // Returns RecyclerView.NO_POSITION (-1) when no row is visible, and that value is
            // stored unchanged.
            final int firstVisibleItemPosition = mUvaReviewDetailLayoutManager.findFirstVisibleItemPosition();
            if (mCurrentFirstLogDetail != firstVisibleItemPosition)
            {
                mCurrentFirstLogDetail = firstVisibleItemPosition;
            }
        }
    };

    private IUvaReviewContract.FragmentContainer<IUvaReviewContract.Presenter> mFragmentContainer = null;
    private IUvaReviewContract.Presenter mPresenter = null;

    /**
     * Values go into the arguments bundle so the framework can hand them back when it recreates
     * the fragment.
     */
    public static UvaReviewMainFragment newInstance(boolean isPrimaryDriver, final int screenMode) {
        final UvaReviewMainFragment fragment = new UvaReviewMainFragment();
        final Bundle                args     = new Bundle();

        args.putBoolean(KEY_IS_PRIMARY_DRIVER, isPrimaryDriver);
        args.putInt(KEY_SCREEN_MODE, screenMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(
        @NonNull final LayoutInflater inflater,
        final ViewGroup viewGroup,
        final Bundle savedInstanceState)
    {
        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments, for example without newInstance.
        final Bundle      args              = requireArguments();
        final boolean     primaryDriver     = args.getBoolean(KEY_IS_PRIMARY_DRIVER, true);
        final int         screenMode        = args.getInt(KEY_SCREEN_MODE, 1);
        final View        rootView          = inflater.inflate(R.layout.host_editor_main_fragment, viewGroup, false);

        // Starts as true; a saved bundle may override it further down.
        mNotifyPresenter = true;
        mLogEditorMainAreaLayout          = rootView.findViewById(R.id.host_edit_main_area_layout);
        mLogEditorMainWaitAreaLayout      = rootView.findViewById(R.id.host_edit_main_wait_area_layout);

        final TextView editorLabel = rootView.findViewById(R.id.host_editor_text);
        editorLabel.setText(R.string.uva_review_text);

        // get RecyclerView from layout and hook up the adapter to it
        mUvaReviewDetailRecyclerView = rootView.findViewById(R.id.host_editor_recycler_view);
        mUvaReviewDetailLayoutManager = new LinearLayoutManager(requireContext());
        mUvaReviewDetailRecyclerView.setLayoutManager(mUvaReviewDetailLayoutManager);
        // A presenter exists from this point so the adapter gets one at construction and the
        // setLoading call below passes its null check; onResume later replaces this field with the
        // container's presenter.
        mPresenter = new UvaReviewPresenter(requireContext(), primaryDriver, screenMode);

        // set up the adapter and connect
        mUvaReviewDetailAdapter = new UvaReviewDetailAdapter(this, mPresenter);
        mUvaReviewDetailAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.ALLOW);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL);
        mUvaReviewDetailRecyclerView.addItemDecoration(dividerItemDecoration);
        mUvaReviewDetailRecyclerView.setAdapter(mUvaReviewDetailAdapter);
        // setLoading only changes visibility when mPresenter is non-null, which is why the
        // presenter is created before this call.
        setLoading(true); // will be flipped when presenter sends us content

        // IF we're being rebuilt underneath, restore our state
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            mCurrentFirstLogDetail = savedInstanceState.getInt("current_first_log_detail", 0);
            mNotifyPresenter = savedInstanceState.getBoolean("notify_presenter", true);
            final Parcelable recyclerViewState =
                    savedInstanceState.getParcelable("recycler_state");
            // The restored layout state is applied here, before the presenter sends any rows.
            if (mUvaReviewDetailRecyclerView.getLayoutManager() != null) {
                mUvaReviewDetailRecyclerView.getLayoutManager()
                        .onRestoreInstanceState(recyclerViewState);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("current_first_log_detail", mCurrentFirstLogDetail);
        outState.putBoolean("notify_presenter", mNotifyPresenter);

        if (mUvaReviewDetailRecyclerView != null) {
            final RecyclerView.LayoutManager manager = mUvaReviewDetailRecyclerView.getLayoutManager();
            if (manager != null) {
                final Parcelable recyclerViewState = manager.onSaveInstanceState();
                outState.putParcelable("recycler_state", recyclerViewState);
            }
        }
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);

        // The attaching context is used as the container, so the host activity has to implement
        // FragmentContainer.
        mFragmentContainer = Objects.uncheckedCast(context);
        mFragmentContainer.addNotifyFragment(this);
    }

    @Override
    public void onDetach() {
        // Unregisters before the reference is cleared, so the container stops sending callbacks to
        // a detached fragment.
        mFragmentContainer.removeNotifyFragment(this);
        mFragmentContainer = null;
        mPresenter = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        mUvaReviewDetailRecyclerView.addOnScrollListener(mOnScrollListener);
    }


    @Override
    public void onStop() {
        mUvaReviewDetailRecyclerView.removeOnScrollListener(mOnScrollListener);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces the presenter built in onCreateView with the one the container owns, then
        // starts it each time the fragment resumes.
        mPresenter = mFragmentContainer.getPresenter();
        mPresenter.start(mFragmentContainer.getSupportLoaderManager());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Relies on mPresenter being set, which holds from onCreateView until onDetach.
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public void setLoading(boolean loading)
    {
        // Visibility is left unchanged while no presenter is set.
        if (null != mPresenter)
        {
            if (loading)
            {
                mLogEditorMainAreaLayout.setVisibility(View.GONE);
                mLogEditorMainWaitAreaLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mLogEditorMainAreaLayout.setVisibility(View.VISIBLE);
                mLogEditorMainWaitAreaLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateUvaReview(List<IUvaReview> logDetails) {
        // If setUvaReviews throws, the flag stays false and later adapter callbacks are dropped.
        mNotifyPresenter = false; // list layout in progress, ignore gestures
        mUvaReviewDetailAdapter.setUvaReviews(logDetails);
        mNotifyPresenter = true;
    }

    @Override
    public void showHideRejectCommentInfo(int index, boolean visible)
    {
        // Only turns forwarding back on; index and visible are not used here.
        mNotifyPresenter = true;
    }

    @Override
    public void showRejectReasonErrorMessage(int index, String message)
    {
        // Turns forwarding off so events raised during the scroll below are not sent to the
        // presenter.
        mNotifyPresenter = false;
        final int first = mUvaReviewDetailLayoutManager.findFirstVisibleItemPosition();
        final int last = mUvaReviewDetailLayoutManager.findLastVisibleItemPosition();

        // Scrolls only when the row is off screen: with first=3 and last=8, index 12 scrolls and
        // index 5 does not. If no row is visible, both bounds are -1 and any index of 0 or more
        // scrolls.
        if (index < first || index > last) {
            mUvaReviewDetailLayoutManager.scrollToPosition(index);
        }

        mNotifyPresenter = true;
    }

    @Override
    public void onGraphClick(int position) {
        if (mNotifyPresenter) {
            // Assumes the row at this position is an IUvaReviewDate; any other item type throws
            // ClassCastException. Its local date is converted to a DTDateTime for the presenter.
            final IUvaReviewDate logdetail = (IUvaReviewDate) mUvaReviewDetailAdapter.getItem(position);
            final DTDateTime dateTime = DTUtils.fromLocal(logdetail.getDate());
            mPresenter.displayUvaReviewGraph(dateTime);
        }
    }

    @Override
    public void onConfirm(int position, IUvaReview.UvaType uvaType) {
        if (mNotifyPresenter) {
            // Each callback like this one is forwarded only while mNotifyPresenter is true.
            mPresenter.confirmEdit(position, uvaType);
        }
    }

    @Override
    public void onReject(int position) {
        if (mNotifyPresenter) {
            mPresenter.rejectEdit(position);
        }
    }

    @Override
    public void onLocationEdited(int position) {
        if (mNotifyPresenter) {
            mPresenter.checkProvidedLocation(position);
        }
    }

    @Override
    public void showAnyOverlapError(int position) {
        if (mNotifyPresenter) {
            mPresenter.showAnyOverlapError(position);
        }
    }


}
