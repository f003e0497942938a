/*
 * Drives a RecyclerView that lists review items of four kinds (date headers, start-only, stop-only
 * and start-and-stop rows) from a list handed in through setUvaReviews. onCreateViewHolder picks a
 * layout from the view type, which is the item's type ordinal, and onBindViewHolder fills the
 * texts, collapses rows that pass the rejection-time check, and restores each stop row's confirm
 * or reject choice from the final edit action of its stop log entry. Holders built on
 * UvaReviewViewHolder turn the driver's taps, spinner picks and location typing into listener
 * calls, asking the presenter about overlaps and missing data. For start-and-stop rows,
 * determineUvaAsYMGeofence sets the item's geofence flag during the bind, before the annotation
 * spinner reads it.
 */
package com.dorderix.hos.ui.uvareview;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewDate;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStart;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStartStop;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStop;
import com.dorderix.hos.ui.R;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.geohash.util.GeofenceManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.List;

/**
 * Data and control flow one way: the list is set from outside, binds read it, and every driver
 * decision leaves through mListener while mPresenter is only queried.
 */
public class UvaReviewDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IUvaReviewDetailAdapter
{
    private static final String LOG_TAG = UvaReviewDetailAdapter.class.getSimpleName();
    private final IUvaReviewDetailAdapter.OnUvaReviewListener mListener;
    private final IUvaReviewContract.Presenter mPresenter;
    /**
     * Read once at construction from the Config singleton; supplies the rejection time and the
     * geofence and YMGF switches used during binds.
     */
    final HOSModule mHosModule = Config.getInstance().getHosModule();

    /**
     * Resolved from the Container and used only to load the annotation label strings, so labels
     * compare equal to those placed in the spinner list.
     */
    private final Context mContext;
    /**
     * May be null; populateAnnotationSpinnerForUva then returns early and offers no annotation
     * choices.
     */
    private final Driver mDriver;

    /**
     * Null until setUvaReviews runs, which is why getItemCount guards against it while getItem and
     * getItemViewType index straight into it.
     */
    private List<IUvaReview> mUvaReviews;
    /**
     * Hold a start or stop entry from one determineUvaAsYMGeofence call so a later call for the
     * opposite single-sided item can pair with it; each pairing clears the held entry.
     */
    private IDriverLogEntry mTempStartLogEntry;
    private IDriverLogEntry mTempStopLogEntry;

    /**
     * Pulls its Context and the logged-in Driver from global singletons, so both must be ready
     * before the adapter is built.
     */
    UvaReviewDetailAdapter(IUvaReviewDetailAdapter.OnUvaReviewListener listener, IUvaReviewContract.Presenter presenter)
    {
        mListener = listener;
        mPresenter = presenter;
        mContext = Container.getInstance().resolve(Context.class);
        mDriver = LoginApplication.getInstance().getDriverSession().getDriver();
    }

    /**
     * Keeps the caller's list itself, so changes the caller makes later show up on the next bind;
     * notifyDataSetChanged makes every visible row rebind.
     */
    void setUvaReviews(List<IUvaReview> uvaReviews)
    {
        mUvaReviews = uvaReviews;
        notifyDataSetChanged();
    }

    /**
     * The view type is an ordinal of IUvaReview.UvaReviewType, produced by getItemViewType, so
     * both sides stay in step however the enum is ordered.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder;

        IUvaReview.UvaReviewType uvaType = IUvaReview.UvaReviewType.values()[viewType];
        switch (uvaType)
        {
            case DATE:
                View dateTitleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uva_edit_date, parent, false);
                holder = new UvaReviewDateTitleViewHolder(dateTitleView);
                break;
            case START:
                View startView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uva_edit_start, parent, false);
                holder = new UvaReviewStartViewHolder(startView);
                break;
            case STOP:
                View stopView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uva_edit_stop, parent, false);
                holder = new UvaReviewStopViewHolder(stopView);
                break;
            case START_STOP:
            // Any unknown type falls through to the start-and-stop layout along with START_STOP
            // itself.
            default:
                View twoItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uva_edit_start_stop, parent, false);
                holder = new UvaReviewStartStopViewHolder(twoItemView);
                break;
        }

        return holder;
    }

    /**
     * Each branch casts the holder and the list item to the type named by the view type, then
     * decides visibility before filling the texts.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        IUvaReview.UvaReviewType uvaType = IUvaReview.UvaReviewType.values()[holder.getItemViewType()];
        // Every bind starts from full width and wrapped height; the collapse paths below replace
        // this with 0 by 0 params.
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.itemView.setVisibility(View.VISIBLE);
        switch (uvaType)
        {
            case DATE:
                View updateTitle = holder.itemView.getRootView();
                final UvaReviewDateTitleViewHolder uvaReviewDateTitleViewHolder = (UvaReviewDateTitleViewHolder) holder;
                IUvaReviewDate uvaReviewDate = (IUvaReviewDate) mUvaReviews.get(position);

                // The date is shown as yyyy-MM-dd, for example 2021-03-07, before the scan below
                // decides whether the header stays visible.
                if (uvaReviewDate != null)
                {
                    uvaReviewDateTitleViewHolder.getUvaReviewDateText().setText(uvaReviewDate.getDate().toString("yyyy-MM-dd"));

                    // Hide the date title when every entry under it is automatically rejected
                    for (int i = position + 1; ; i++)
                    {
                        // The scan also hides a header with no entries at all: if it is the last
                        // item or is followed directly by another date, the first check is true on
                        // the first step.
                        if (i >= mUvaReviews.size() || mUvaReviews.get(i) instanceof IUvaReviewDate)
                        {
                            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                            updateTitle.setVisibility(View.GONE);
                            break;
                        }

                        if (!mUvaReviews.get(i).isAutomaticallyRejected())
                        {
                            break;
                        }
                    }
                }
                break;
            case START:
                View updateStart = holder.itemView.getRootView();
                final UvaReviewStartViewHolder uvaReviewStartViewHolder = (UvaReviewStartViewHolder) holder;
                IUvaReviewStart uvaReviewStart = (IUvaReviewStart) mUvaReviews.get(position);

                // A start row is judged against the first stop found after it; if no stop follows,
                // the row stays visible.
                if (uvaReviewStart != null)
                {
                    for (int i = position + 1; i < mUvaReviews.size(); i++)
                    {
                        if (mUvaReviews.get(i) instanceof IUvaReviewStop)
                        {
                            if (uvaReviewStart.isDrivingSegmentTimeOverUvaRejectionTime((IUvaReviewStop) mUvaReviews.get(i), mHosModule.getUvaRejectionTime()))
                            {
                                // A hidden row is restored at the start of each bind, so a
                                // recycled holder does not stay collapsed.
                                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                                updateStart.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }

                    // Time is shown in local time as hh:mm:ss, a 12-hour clock with no AM or PM
                    // marker.
                    IDriverLogEntry uvaLogEntry = uvaReviewStart.getStartUvaLogEntry();
                    uvaReviewStartViewHolder.mId.setText(uvaReviewStart.getStartLabel());
                    uvaReviewStartViewHolder.mTime.setText(DTUtils.toLocal(uvaLogEntry.getTimestamp()).toString("hh:mm:ss"));

                    try
                    {
                        // If the entry does not implement IDisplayInfo, the cast throws and the
                        // catch blanks type and location instead of failing the bind.
                        IDisplayInfo uvaDisplayInfo = (IDisplayInfo) uvaLogEntry;
                        uvaReviewStartViewHolder.mType.setText(uvaDisplayInfo.getTitleLabel());
                        uvaReviewStartViewHolder.mLocation.setText(uvaDisplayInfo.getBodyLabel());
                    }
                    catch (Exception e)
                    {
                        uvaReviewStartViewHolder.mType.setText("");
                        uvaReviewStartViewHolder.mLocation.setText("");

                        SysLog.error(268435472, LOG_TAG, "Exception occurred in method implementations of interface " +
                                "IGraphRemark, remark:" + uvaLogEntry, e);
                    }
                }
                break;
            case STOP:
                View updateStop = holder.itemView.getRootView();
                final UvaReviewStopViewHolder uvaReviewStopViewHolder = (UvaReviewStopViewHolder) holder;
                IUvaReviewStop uvaReviewStop = (IUvaReviewStop) mUvaReviews.get(position);

                // Mirrors the start case: the search walks backward to the nearest start and
                // collapses this row when that pair is over the rejection time.
                if (uvaReviewStop != null)
                {
                    for (int i = position - 1; i > -1; i--)
                    {
                        if (mUvaReviews.get(i) instanceof IUvaReviewStart)
                        {
                            if (((IUvaReviewStart) mUvaReviews.get(i)).isDrivingSegmentTimeOverUvaRejectionTime(uvaReviewStop, mHosModule.getUvaRejectionTime()))
                            {
                                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                                updateStop.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }

                    IDriverLogEntry uvaLogEntry = uvaReviewStop.getStopUvaLogEntry();
                    // The cast assumes every stop log entry also implements IDriverLogEntryEdit;
                    // its final edit action drives the radio state below.
                    IDriverLogEntryEdit uvaLogEntryEdit = (IDriverLogEntryEdit) uvaLogEntry;
                    uvaReviewStopViewHolder.mId.setText(uvaReviewStop.getStopLabel());
                    uvaReviewStopViewHolder.mTime.setText(DTUtils.toLocal(uvaLogEntry.getTimestamp()).toString("hh:mm:ss"));

                    try
                    {
                        IDisplayInfo uvaDisplayInfo = (IDisplayInfo) uvaLogEntry;
                        uvaReviewStopViewHolder.mType.setText(uvaDisplayInfo.getTitleLabel());
                        uvaReviewStopViewHolder.mLocation.setText(uvaDisplayInfo.getBodyLabel());
                    }
                    catch (Exception e)
                    {
                        uvaReviewStopViewHolder.mType.setText("");
                        uvaReviewStopViewHolder.mLocation.setText("");

                        SysLog.error(268435472, LOG_TAG, "Exception occurred in method implementations of interface " +
                                "IGraphRemark, remark:" + uvaLogEntry, e);
                    }

                    // An action of 4 restores a confirmed row: confirm is checked without firing
                    // the listener, the stored type is set before enableUVATypeRadioGroup rebuilds
                    // the spinner, and the spinner is then moved to that type's label.
                    if (uvaLogEntryEdit.getFinalEditAction() == 4)
                    {
                        uvaReviewStopViewHolder.selectRadioOption(R.id.uva_edit_confirm_button);
                        uvaReviewStopViewHolder.setSelectedUvaType(uvaReviewStop.getUvaType());
                        uvaReviewStopViewHolder.enableUVATypeRadioGroup(true);
                        uvaReviewStopViewHolder.selectSpinnerById(uvaReviewStop.getUvaType());
                    }
                    else if (uvaLogEntryEdit.getFinalEditAction() == 5)
                    {
                        // A reject restores the reject option and hides the type and annotation
                        // controls; any other action leaves the row unanswered.
                        uvaReviewStopViewHolder.selectRadioOption(R.id.uva_edit_reject_button);
                        uvaReviewStopViewHolder.hideLabels();
                    }
                    else
                    {
                        uvaReviewStopViewHolder.clearRadioOptions();
                    }
                }
                break;
            case START_STOP:
                // The same value the stop branch compares against for reject; an automatic
                // rejection below writes this value into the stop entry.
                int rejectByDriverAction = 5;
                View updateStartStop = holder.itemView.getRootView();
                final UvaReviewStartStopViewHolder uvaReviewStartStopViewHolder = (UvaReviewStartStopViewHolder) holder;
                IUvaReviewStartStop uvaReviewStartStop = (IUvaReviewStartStop) mUvaReviews.get(position);

                if (uvaReviewStartStop != null)
                {
                    // A start-and-stop item checks its own segment against the rejection time,
                    // with no search through neighbouring rows.
                    if (uvaReviewStartStop.isDrivingSegmentTimeOverUvaRejectionTime(mHosModule.getUvaRejectionTime()))
                    {
                        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                        updateStartStop.setVisibility(View.GONE);
                    }

                    IDriverLogEntry uvaStartLogEntry = uvaReviewStartStop.getStartUvaLogEntry();
                    IDriverLogEntry uvaStopLogEntry = uvaReviewStartStop.getStopUvaLogEntry();
                    // Only the stop entry's final edit action is read and written for this row;
                    // the start entry is used for display only.
                    IDriverLogEntryEdit uvaLogEntryEdit = (IDriverLogEntryEdit) uvaStopLogEntry;

                    uvaReviewStartStopViewHolder.mId1.setText(uvaReviewStartStop.getStartLabel());
                    uvaReviewStartStopViewHolder.mTime1.setText(DTUtils.toLocal(uvaStartLogEntry.getTimestamp()).toString("hh:mm:ss"));
                    // Runs before the radio state is restored, because restoring a confirm goes
                    // through populateAnnotationSpinnerForUva, which reads the geofence flag this
                    // call sets.
                    determineUvaAsYMGeofence(position);

                    try
                    {
                        IDisplayInfo uvaDisplayInfo = (IDisplayInfo) uvaStartLogEntry;
                        uvaReviewStartStopViewHolder.mType1.setText(uvaDisplayInfo.getTitleLabel());
                        uvaReviewStartStopViewHolder.mLocation1.setText(uvaDisplayInfo.getBodyLabel());
                    }
                    catch (Exception e)
                    {
                        uvaReviewStartStopViewHolder.mType1.setText("");
                        uvaReviewStartStopViewHolder.mLocation1.setText("");

                        SysLog.error(268435472, LOG_TAG, "Exception occurred in method implementations of interface " +
                                "IGraphRemark, remark:" + uvaStartLogEntry, e);
                    }

                    uvaReviewStartStopViewHolder.mId.setText(uvaReviewStartStop.getStopLabel());
                    uvaReviewStartStopViewHolder.mTime.setText(DTUtils.toLocal(uvaStopLogEntry.getTimestamp()).toString("hh:mm:ss"));

                    try
                    {
                        IDisplayInfo uvaDisplayInfo = (IDisplayInfo) uvaStopLogEntry;
                        uvaReviewStartStopViewHolder.mType.setText(uvaDisplayInfo.getTitleLabel());
                        uvaReviewStartStopViewHolder.mLocation.setText(uvaDisplayInfo.getBodyLabel());
                    }
                    catch (Exception e)
                    {
                        uvaReviewStartStopViewHolder.mType.setText("");
                        uvaReviewStartStopViewHolder.mLocation.setText("");

                        SysLog.error(268435472, LOG_TAG, "Exception occurred in method implementations of interface " +
                                "IGraphRemark, remark:" + uvaStopLogEntry, e);
                    }

                    // The three overlap answers come from the presenter on every bind and decide
                    // whether the row is forced to reject.
                    boolean uvaOverlapsWithDriveEvent = mPresenter.uvaOverlapsWithDriveEvent(uvaReviewStartStop);
                    boolean uvaOverlapsWithPc = mPresenter.isUvaOverlappingPersonalConveyance(uvaReviewStartStop);
                    boolean uvaOverlapsWithYm = mPresenter.isUvaOverlappingYardMove(uvaReviewStartStop);

                    if (uvaLogEntryEdit.getFinalEditAction() == 4)
                    {
                        // Checked first, so an entry already confirmed keeps its confirm even when
                        // it overlaps a drive, PC or YM event.
                        uvaReviewStartStopViewHolder.selectRadioOption(R.id.uva_edit_confirm_button);
                        uvaReviewStartStopViewHolder.setSelectedUvaType(uvaReviewStartStop.getUvaType());
                        uvaReviewStartStopViewHolder.enableUVATypeRadioGroup(true);
                        uvaReviewStartStopViewHolder.selectSpinnerById(uvaReviewStartStop.getUvaType());
                    }
                    else if (!uvaOverlapsWithDriveEvent && !uvaOverlapsWithPc && !uvaOverlapsWithYm && uvaLogEntryEdit.getFinalEditAction() == rejectByDriverAction)
                    {
                        // A driver rejection with no overlap re-enables confirm, since a recycled
                        // holder may carry a confirm button disabled by an earlier overlapping
                        // row.
                        uvaReviewStartStopViewHolder.selectRadioOption(R.id.uva_edit_reject_button);
                        uvaReviewStartStopViewHolder.enableConfirmRadioButton();
                        uvaReviewStartStopViewHolder.hideLabels();
                    }
                    else if (uvaOverlapsWithDriveEvent)
                    {
                        // The entry is written and onReject fires only when the action is not
                        // already the reject value, so later rebinds of the same row do not report
                        // it again.
                        if (uvaLogEntryEdit.getFinalEditAction() != rejectByDriverAction)
                        {
                            uvaLogEntryEdit.setFinalEditAction(rejectByDriverAction);
                            mListener.onReject(position);
                        }
                        uvaReviewStartStopViewHolder.selectRadioOption(R.id.uva_edit_reject_button);
                        uvaReviewStartStopViewHolder.hideLabels();
                        uvaReviewStartStopViewHolder.disableConfirmRadioOption();
                    }
                    else if (uvaOverlapsWithPc)
                    {
                        if (uvaLogEntryEdit.getFinalEditAction() != rejectByDriverAction)
                        {
                            uvaLogEntryEdit.setFinalEditAction(rejectByDriverAction);
                            mListener.onReject(position);
                        }
                        uvaReviewStartStopViewHolder.selectRadioOption(R.id.uva_edit_reject_button);
                        uvaReviewStartStopViewHolder.hideLabels();
                        uvaReviewStartStopViewHolder.disableConfirmRadioOption();
                    }
                    else if (uvaOverlapsWithYm)
                    {
                        if (uvaLogEntryEdit.getFinalEditAction() != rejectByDriverAction)
                        {
                            uvaLogEntryEdit.setFinalEditAction(rejectByDriverAction);
                            mListener.onReject(position);
                        }
                        uvaReviewStartStopViewHolder.selectRadioOption(R.id.uva_edit_reject_button);
                        uvaReviewStartStopViewHolder.hideLabels();
                        uvaReviewStartStopViewHolder.disableConfirmRadioOption();
                    }
                    else
                    {
                        // No recorded choice and no overlap: both options are cleared and confirm
                        // is re-enabled for this row.
                        uvaReviewStartStopViewHolder.clearRadioOptions();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Zero before setUvaReviews has been called.
     */
    @Override
    public int getItemCount()
    {
        return mUvaReviews == null ? 0 : mUvaReviews.size();
    }

    /**
     * No bounds or null check; callers must pass a position valid in the current list.
     */
    @Override
    public IUvaReview getItem(int position)
    {
        return mUvaReviews.get(position);
    }

    /**
     * Ordinal of the item's type; onCreateViewHolder and onBindViewHolder turn it back into the
     * enum.
     */
    @Override
    public int getItemViewType(int position)
    {
        return mUvaReviews.get(position).getType().ordinal();
    }

    /**
     * Create a view holder for a UVA Date.
     */
    private class UvaReviewDateTitleViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView mUvaReviewDateText;

        UvaReviewDateTitleViewHolder(View itemView)
        {
            super(itemView);
            mUvaReviewDateText = itemView.findViewById(R.id.uva_edit_date_text);

            // The graph button reports the holder's absolute position to the listener rather than
            // anything about the date.
            itemView.findViewById(R.id.uva_entry_editor_view_graph_button).setOnClickListener(v ->
                    mListener.onGraphClick(getAbsoluteAdapterPosition()));
        }

        TextView getUvaReviewDateText()
        {
            return mUvaReviewDateText;
        }
    }

    /**
     * Base view holder with the confirm/reject and annotation controls of a UVA.
     */
    private class UvaReviewViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * mRadioGroup holds confirm and reject; mRadioGroupType holds the type choice, whose
         * driving button is the only one this class sets.
         */
        final RadioGroup mRadioGroup;
        final RadioGroup mRadioGroupType;
        private final RadioButton mConfirmRadioButton;
        final RadioButton mButtonDriving;

        private final Spinner mAnnotationSpinner;
        /**
         * The type sent with every onConfirm; starts as DRIVING and changes through the spinner,
         * setSelectedUvaType or the auto-confirm in populateAnnotationSpinnerForUva.
         */
        IUvaReview.UvaType mSelectedId;

        final TextView mCommentLabel;
        final TextView mLocationLabel;
        private final ClearTextInputView mLocationEditText;

        /**
         * Set by selectSpinnerById so the selection callback caused by its own setSelection is
         * swallowed once.
         */
        private boolean mSkipNextSpinnerCallback;
        /**
         * Set by a touch down or an Enter or centre key press on the spinner, and cleared once a
         * selection is handled; selection callbacks without it are ignored.
         */
        private boolean mUserInitiatedSpinner;
        /**
         * Spinner entries in display order, the blank entry first; cleared and rebuilt on each
         * enable so entries from a previous bind do not linger.
         */
        private final List<String> mAnnotationsList;

        /**
         * Confirm shows and rebuilds the type controls, which can itself call onConfirm from
         * populateAnnotationSpinnerForUva, and then reports onConfirm with the current type;
         * reject hides the controls and reports onReject.
         */
        final RadioGroup.OnCheckedChangeListener mRadioGroupListener = (radioGroup, checkedId) ->
        {
            if (checkedId == R.id.uva_edit_confirm_button)
            {
                enableUVATypeRadioGroup(true);
                mListener.onConfirm(getBindingAdapterPosition(), mSelectedId);
            }
            else if (checkedId == R.id.uva_edit_reject_button)
            {
                enableUVATypeRadioGroup(false);
                mListener.onReject(getBindingAdapterPosition());
            }
        };

        final AdapterView.OnItemSelectedListener mAnnotationSpinnerListener;

        /**
         * Fires for clicks on the group itself; NO_POSITION means the holder has no bound
         * position, so nothing is reported.
         */
        final View.OnClickListener mRadioGroupOnClickListener = view ->
        {
            int adapterPosition = getBindingAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION)
            {
                return;
            }
            mListener.showAnyOverlapError(adapterPosition);
        };

        /**
         * Wires the radio listeners and captures all child views; the spinner's selection listener
         * is built here but attached only when the spinner has entries.
         */
        UvaReviewViewHolder(View itemView)
        {
            super(itemView);

            mRadioGroup = itemView.findViewById(R.id.uva_edit_radio_group);
            mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
            mRadioGroup.setOnClickListener(mRadioGroupOnClickListener);

            mConfirmRadioButton = itemView.findViewById(R.id.uva_edit_confirm_button);
            mSelectedId = IUvaReview.UvaType.DRIVING;
            mRadioGroupType = itemView.findViewById(R.id.uva_type_radio_group);
            mButtonDriving = itemView.findViewById(R.id.uva_type_driving_button);
            mAnnotationsList = new ArrayList<>();
            mAnnotationSpinner = itemView.findViewById(R.id.annotation_spinner);
            mCommentLabel = itemView.findViewById(R.id.comment_label);
            mLocationLabel = itemView.findViewById(R.id.location_label);
            mLocationEditText = itemView.findViewById(R.id.location_edit_text);
            // Returning false leaves the spinner's own touch and key handling untouched; these
            // handlers only record that the driver began the interaction.
            mAnnotationSpinner.setOnTouchListener((view, event) ->
            {
                int mask = event.getActionMasked();

                if (mask == MotionEvent.ACTION_DOWN)
                {
                    mUserInitiatedSpinner = true;
                }
                else if (mask == MotionEvent.ACTION_CANCEL)
                {
                    mUserInitiatedSpinner = false;
                }
                return false;
            });

            mAnnotationSpinner.setOnKeyListener((view, keyCode, event) ->
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
                {
                    mUserInitiatedSpinner = true;
                }
                return false;
            });

            // Maps the picked index back to a type by comparing it with the index of each label; a
            // label missing from the list has index -1 and can never match.
            mAnnotationSpinnerListener = new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                {

                    // A programmatic selection is swallowed first, before the user check, so a
                    // restored selection never reaches onConfirm.
                    if (mSkipNextSpinnerCallback)
                    {
                        mSkipNextSpinnerCallback = false;
                        return;
                    }

                    if (!mUserInitiatedSpinner)
                    {
                        return;
                    }

                    mUserInitiatedSpinner = false;

                    // With entries blank, YM and PC, index 2 gives PERSONAL_CONVEYANCE, index 1
                    // YARD_MOVE, and index 0 falls through to DRIVING.
                    if (position == mAnnotationsList.indexOf(mContext.getString(R.string.annotate_as_pc)))
                    {
                        mSelectedId = IUvaReview.UvaType.PERSONAL_CONVEYANCE;
                    }
                    else if (position == mAnnotationsList.indexOf(mContext.getString(R.string.annotate_as_ym)))
                    {
                        mSelectedId = IUvaReview.UvaType.YARD_MOVE;
                    }
                    else
                    {
                        mSelectedId = IUvaReview.UvaType.DRIVING;
                    }
                    mListener.onConfirm(getBindingAdapterPosition(), mSelectedId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                    // Clearing the selection only resets the stored type and sends nothing to the
                    // listener.
                    mSelectedId = IUvaReview.UvaType.DRIVING;
                }
            };

            // New holders start with the type group disabled and every label hidden, so a fresh
            // row shows no type controls until a confirm is restored or tapped.
            enableUVATypeRadioGroup(false);
        }

        /**
         * Detaching the listener around check() keeps restoring a saved state during a bind from
         * firing onConfirm or onReject back to the listener.
         */
        void selectRadioOption(int radioButtonId)
        {
            mRadioGroup.setOnCheckedChangeListener(null);
            mRadioGroup.check(radioButtonId);
            mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
        }

        /**
         * Builds the list as blank, then YM when allowed, then PC when enabled; more than one
         * entry shows the spinner, otherwise the row confirms at once with the current type.
         */
        void populateAnnotationSpinnerForUva()
        {
            if (mDriver == null)
            {
                return;
            }

            boolean enableYardMove = mDriver.isYardMoveEnabled();
            boolean enablePersonalConveyance = mDriver.isPersonalConveyanceEnabled();

            // Show the dropDown for selecting menu options for annotation of UVAs only if yardMove or PC is enabled.
            boolean isYmgfEnabled = mHosModule.isYmgfEnabled();
            boolean restrictYMFeatureToGeofence = mHosModule.getRestrictYardMoveToGeofence();
            // The blank first entry means a list with no real options has size 1, which the size
            // check below treats as nothing to pick.
            mAnnotationsList.add("");

            // Enable yard move option if the feature is enabled and, when restricted to geofences, movement occurred in a geofence site
            if (enableYardMove && (!restrictYMFeatureToGeofence ||
                    getItem(getAbsoluteAdapterPosition()).isMovementWithinGeoFenceSite()))
            {
                addUnique(mAnnotationsList, mContext.getString(R.string.annotate_as_ym));
            }

            if (enablePersonalConveyance)
            {
                addUnique(mAnnotationsList, mContext.getString(R.string.annotate_as_pc));
            }


            // Show spinner if more than one option other than blank option is available for UVA annotation
            if (mAnnotationsList.size() > 1)
            {
                // The listener is attached after the adapter so the spinner's initial selection is
                // dropped by the user-initiated guard rather than confirming index 0.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(itemView.getContext(), android.R.layout.simple_spinner_dropdown_item, mAnnotationsList);
                mAnnotationSpinner.setAdapter(dataAdapter);
                dataAdapter.notifyDataSetChanged();
                mCommentLabel.setVisibility(View.VISIBLE);
                mAnnotationSpinner.setVisibility(View.VISIBLE);
                mAnnotationSpinner.setOnItemSelectedListener(mAnnotationSpinnerListener);

                // Automatically confirm as "Yard Move" if YMGF, restrict Yard Move and within geofence site
                if (isYmgfEnabled && restrictYMFeatureToGeofence && getItem(getAbsoluteAdapterPosition()).isMovementWithinGeoFenceSite())
                {
                    mSelectedId = IUvaReview.UvaType.YARD_MOVE;
                    mListener.onConfirm(getBindingAdapterPosition(), mSelectedId);
                }
            }
            else
            {
                // With only the blank entry left, the stored type is confirmed straight away; for
                // a restored confirm that re-sends the saved type.
                mAnnotationSpinner.setVisibility(View.GONE);
                mCommentLabel.setVisibility(View.GONE);
                mListener.onConfirm(getBindingAdapterPosition(), mSelectedId);
            }
        }

        /**
         * Must be called before enableUVATypeRadioGroup(true) when restoring a row, because
         * populate can confirm immediately with this value.
         */
        void setSelectedUvaType(IUvaReview.UvaType type)
        {
            mSelectedId = type;
        }

        /**
         * Shows the location field only when the presenter reports missing data for the item; the
         * stored user location is filled in and checked before this call attaches its text
         * listener.
         */
        void showUvaLocationInput()
        {
            IUvaReview uvaReview = getItem(getAbsoluteAdapterPosition());
            if (mPresenter.isDataMissingForAcceptedUva(uvaReview))
            {
                int minLocationLength = mPresenter.getMinLocationLength();
                String location = uvaReview.getUserLocation();

                if (!StringUtils.isEmpty(location))
                {
                    mLocationEditText.setText(location);
                    checkErrorForLocationInput(location, minLocationLength);
                }
                else
                {
                    mLocationEditText.setText("");
                }

                mLocationLabel.setVisibility(View.VISIBLE);
                mLocationEditText.setVisibility(View.VISIBLE);

                // Each edit is checked, written back to the item at the holder's current position,
                // and reported through onLocationEdited.
                mLocationEditText.setTextChangedListener(charSequence ->
                {
                    String locationString = charSequence.toString();
                    checkErrorForLocationInput(locationString, minLocationLength);
                    getItem(getAbsoluteAdapterPosition()).setUserLocation(mLocationEditText.getText());
                    mListener.onLocationEdited(getBindingAdapterPosition());
                });
            }
            else
            {
                mLocationLabel.setVisibility(View.GONE);
                mLocationEditText.setVisibility(View.GONE);
            }
        }

        /**
         * Trims before measuring and treats null as empty; with a minimum of 3, input "  ab "
         * trims to "ab", length 2, so the error is set, while a minimum of 0 never sets one.
         */
        void checkErrorForLocationInput(String location, int minLocationLength)
        {
            location = (location != null) ? location.trim() : "";

            if (location.length() < minLocationLength)
            {
                mLocationEditText.setError(mLocationEditText.getContext().getString(R.string.manual_location_characters));
            }
            else
            {
                mLocationEditText.setError(null);
            }
        }

        /**
         * Leaves reject usable while confirm can no longer be tapped; clearRadioOptions and
         * enableConfirmRadioButton undo it.
         */
        void disableConfirmRadioOption()
        {
            mRadioGroup.setOnCheckedChangeListener(null);
            mConfirmRadioButton.setClickable(false);
            mConfirmRadioButton.setEnabled(false);
            mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
        }

        void clearRadioOptions()
        {
            mRadioGroup.setOnCheckedChangeListener(null);
            mRadioGroup.clearCheck();
            mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
            // Confirm is re-enabled because a recycled holder may still have it disabled from an
            // overlapping row.
            enableConfirmRadioButton();
            hideLabels();
        }

        /**
         * Also empties the annotation list, so the next enable starts from a blank list.
         */
        void hideLabels()
        {
            mRadioGroupType.clearCheck();
            mAnnotationsList.clear();
            mRadioGroupType.setVisibility(View.GONE);
            mCommentLabel.setVisibility(View.GONE);
            mAnnotationSpinner.setVisibility(View.GONE);
            mLocationLabel.setVisibility(View.GONE);
            mLocationEditText.setVisibility(View.GONE);
        }

        void enableConfirmRadioButton()
        {
            mConfirmRadioButton.setClickable(true);
            mConfirmRadioButton.setEnabled(true);
        }

        /**
         * Enabling resets the type to driving, drops the old spinner adapter and entries, then
         * shows the location field before rebuilding the spinner, which may confirm at once.
         */
        void enableUVATypeRadioGroup(boolean enable)
        {
            if (enable)
            {
                mRadioGroupType.clearCheck();
                mButtonDriving.setChecked(true);
                mButtonDriving.setEnabled(true);
                enableConfirmRadioButton();
                mRadioGroupType.setVisibility(View.VISIBLE);
                mAnnotationsList.clear();
                // The listener is removed before the adapter is dropped so clearing the spinner
                // sends nothing to the old listener.
                mAnnotationSpinner.setOnItemSelectedListener(null);
                mAnnotationSpinner.setAdapter(null);
                showUvaLocationInput();

                populateAnnotationSpinnerForUva();
            }
            else
            {
                // Disabling unchecks and disables driving, then hides every label and input
                // through hideLabels.
                mButtonDriving.setEnabled(false);
                mButtonDriving.setChecked(false);
                mRadioGroupType.clearCheck();
                hideLabels();
            }
        }

        /**
         * Does nothing when the spinner has no adapter or entries, as after populate found no
         * options or returned for a null driver.
         */
        public void selectSpinnerById(IUvaReview.UvaType type)
        {
            SpinnerAdapter adapter = mAnnotationSpinner.getAdapter();
            if (adapter == null || adapter.getCount() == 0 || mAnnotationsList == null || mAnnotationsList.isEmpty())
            {
                return;
            }

            // PC and YM map to their labels; other types map to the same blank string placed first
            // in the list, and a label not in the list falls back to index 0.
            String label = mapIdToLabel(type);

            int index = mAnnotationsList.indexOf(label);
            if (index < 0)
            {
                index = 0;
            }

            // The flag is set before setSelection so the callback it triggers is consumed instead
            // of being taken as a driver choice.
            mSkipNextSpinnerCallback = true;
            mAnnotationSpinner.setSelection(index, false);
        }

        private String mapIdToLabel(IUvaReview.UvaType uvaType)
        {
            if (uvaType == IUvaReview.UvaType.PERSONAL_CONVEYANCE)
            {
                return mContext.getString(R.string.annotate_as_pc);
            }
            else if (uvaType == IUvaReview.UvaType.YARD_MOVE)
            {
                return mContext.getString(R.string.annotate_as_ym);
            }
            return "";
        }
    }

    /**
     * Start rows carry text fields only, with no radio or spinner controls, so the driver makes no
     * choice on them.
     */
    private static class UvaReviewStartViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView mId;
        private final TextView mTime;
        private final TextView mType;
        private final TextView mLocation;

        UvaReviewStartViewHolder(View view)
        {
            super(view);
            mId = view.findViewById(R.id.uva_detail_id);
            mTime = view.findViewById(R.id.uva_detail_time);
            mType = view.findViewById(R.id.uva_detail_type);
            mLocation = view.findViewById(R.id.uva_detail_location);
        }
    }

    /**
     * View holder for a STOP UVA log entry.
     */
    private class UvaReviewStopViewHolder extends UvaReviewViewHolder
    {
        /**
         * Stop rows add their text fields to the decision controls inherited from
         * UvaReviewViewHolder.
         */
        private final TextView mId;
        private final TextView mTime;
        private final TextView mType;
        private final TextView mLocation;

        UvaReviewStopViewHolder(View itemView)
        {
            super(itemView);
            mId = itemView.findViewById(R.id.uva_detail_id);
            mTime = itemView.findViewById(R.id.uva_detail_time);
            mType = itemView.findViewById(R.id.uva_detail_type);
            mLocation = itemView.findViewById(R.id.uva_detail_location);
        }
    }

    /**
     * View holder for a UVA that has both a START and a STOP.
     */
    private class UvaReviewStartStopViewHolder extends UvaReviewViewHolder
    {
        /**
         * The unsuffixed fields show the stop entry and the fields ending in 1 show the start
         * entry, as filled in onBindViewHolder.
         */
        private final TextView mId;
        private final TextView mTime;
        private final TextView mType;
        private final TextView mLocation;
        private final TextView mId1;
        private final TextView mTime1;
        private final TextView mType1;
        private final TextView mLocation1;

        UvaReviewStartStopViewHolder(View itemView)
        {
            super(itemView);
            mId = itemView.findViewById(R.id.uva_detail_id);
            mTime = itemView.findViewById(R.id.uva_detail_time);
            mType = itemView.findViewById(R.id.uva_detail_type);
            mLocation = itemView.findViewById(R.id.uva_detail_location);
            mId1 = itemView.findViewById(R.id.uva_detail_id1);
            mTime1 = itemView.findViewById(R.id.uva_detail_time1);
            mType1 = itemView.findViewById(R.id.uva_detail_type1);
            mLocation1 = itemView.findViewById(R.id.uva_detail_location1);
        }
    }

    /**
     * Adds only when the string is absent, so each label appears at most once in the list.
     */
    private void addUnique(List<String> mAnnotationsList, String item)
    {
        if (!mAnnotationsList.contains(item))
        {
            mAnnotationsList.add(item);
        }
    }

    /**
     * Sets the item's geofence flag: true only when the start point lies in a site and the stop
     * point lies in that same site by either of the two checks.
     */
    private void determineUvaAsYMGeofence(final int position)
    {
        IUvaReview uvaItem = (mUvaReviews.get(position));
        // Reset first so a flag from an earlier bind never survives when the checks below are
        // skipped or find no site.
        uvaItem.setMovementWithinGeoFenceSite(false);

        // If the driver exists and both module switches are off, the flag stays false.
        if (mDriver == null || mHosModule.isYmgfEnabled() || mHosModule.getRestrictYardMoveToGeofence())
        {
            IDriverLogEntry uvaStartLogEntry = null;
            IDriverLogEntry uvaStopLogEntry = null;

            // START and STOP items pair their own entry with one held from an earlier call and
            // hold their own for the next; START_STOP supplies both entries, and other types leave
            // both null so nothing is computed.
            switch (uvaItem.getType())
            {
                case START:
                    uvaStartLogEntry = ((IUvaReviewStart) uvaItem).getStartUvaLogEntry();
                    mTempStartLogEntry = uvaStartLogEntry;

                    if (mTempStopLogEntry != null)
                    {
                        uvaStopLogEntry = mTempStopLogEntry;
                        mTempStopLogEntry = null;
                    }
                    break;

                case STOP:
                    uvaStopLogEntry = ((IUvaReviewStop) uvaItem).getStopUvaLogEntry();
                    mTempStopLogEntry = uvaStopLogEntry;
                    if (mTempStartLogEntry != null)
                    {
                        uvaStartLogEntry = mTempStartLogEntry;
                        mTempStartLogEntry = null;
                    }
                    break;

                case START_STOP:
                    uvaStartLogEntry = ((IUvaReviewStartStop) uvaItem).getStartUvaLogEntry();
                    uvaStopLogEntry = ((IUvaReviewStartStop) uvaItem).getStopUvaLogEntry();
            }

            // Both ends are needed; a single-sided item with nothing held from before keeps the
            // flag false.
            if (uvaStartLogEntry != null && uvaStopLogEntry != null)
            {
                IPolygonPoint startPoint = new PolygonPoint();
                startPoint.setLatitude(uvaStartLogEntry.getGPSLocation().getLatitude());
                startPoint.setLongitude(uvaStartLogEntry.getGPSLocation().getLongitude());
                Site matchedSite = GeofenceManager.getInstance().getSiteForVehicleLocation(startPoint);

                // The flag is set true on a site match, then replaced by the result of the
                // stop-point checks.
                if (matchedSite != null)
                {
                    uvaItem.setMovementWithinGeoFenceSite(true);
                    IPolygonPoint endPoint = new PolygonPoint();
                    endPoint.setLatitude(uvaStopLogEntry.getGPSLocation().getLatitude());
                    endPoint.setLongitude(uvaStopLogEntry.getGPSLocation().getLongitude());

                    // find if end of Uva is in an arrival or departure geofence site
                    boolean isStoppedInSite = GeofenceManager.getInstance().isLocationWithinGeofence(endPoint, matchedSite, false);
                    boolean isStoppedInDepartureSite = GeofenceManager.getInstance().isLocationWithinGeofence(endPoint, matchedSite, true);

                    Logger.get().d(LOG_TAG, "determineUvaAsYMGeofence(): uvaReview position: " + position +
                            ", Started in Arrival: true, Stopped in Arrival: " + isStoppedInSite +
                            ", Stopped in Departure: " + isStoppedInDepartureSite);
                    // Example: start inside a site and stop outside it in both checks gives false;
                    // stop inside it in either check gives true.
                    uvaItem.setMovementWithinGeoFenceSite((isStoppedInSite || isStoppedInDepartureSite));
                }
                else
                {
                    uvaItem.setMovementWithinGeoFenceSite(false);
                }
            }
        }
    }

    /**
     * Hands out this instance through IUvaReviewDetailAdapter, giving callers the concrete
     * adapter.
     */
    @Override
    public UvaReviewDetailAdapter getAdapter()
    {
        return this;
    }
}
