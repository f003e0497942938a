package com.pelrarel.ignition.application.view.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * **** CLASS HEADER DESCRIPTION ****************************************** <br> {@code
 * CustomPromptSpinnerAdapter.java} <br> Wrapper SpinnerAdapter class. This class can be used to show
 * a Spinner with a custom non selectable prompt row in the dropdown. This is needed because the
 * built in prompt support of the Spinner always renders the prompt view as the first selected item
 * in the Spinner view itself. But not in the dropdown. This class offers support to render one
 * additional different view as the first row of the dropdown. Spinner items themselves
 * are still rendered like normal.<br>
 * ************************************************************************************
 */
public class CustomPromptSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    /** Number of extra rows added in front of the wrapped items for the prompt */
    protected static final int EXTRA = 1;

    /** Wrapped SpinnerAdapter for normal Spinner items */
    protected SpinnerAdapter mAdapter;

    /** Context of the Spinner */
    protected Context        mContext;

    /** Resource ID of selected view */
    protected int            mPromptLayout;

    /** Resource ID of dropdown view. -1 if not defined */
    protected int            mPromptDropdownLayout;

    /** The inflater used to inflate the prompt column */
    protected LayoutInflater layoutInflater;

    public CustomPromptSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nPrompt, Context nContext) {
        // A prompt dropdown layout of -1 means there is none, so the dropdown shows an empty View
        // at row 0 instead of a prompt.
        this(spinnerAdapter, nPrompt, -1, nContext);
    }

    /**
     * Use this constructor if you want to use a different view for the dropdown
     *
     * @param spinnerAdapter             - spinnerAdapter
     * @param promptResourceResId        - selected view
     * @param promptDropdownResourceResId - dropdown view
     * @param nContext                  - context
     */
    public CustomPromptSpinnerAdapter(SpinnerAdapter spinnerAdapter, int promptResourceResId, int promptDropdownResourceResId, Context nContext) {
        mAdapter = spinnerAdapter;
        mContext = nContext;
        mPromptLayout = promptResourceResId;
        mPromptDropdownLayout = promptDropdownResourceResId;
        layoutInflater = LayoutInflater.from(nContext);
    }

    /**
     * ADAPTER - GET VIEW <br> get the spinner view for each row. The prompt layout should be shown for the first row.
     * @param position   - position
     * @param view       - view
     * @param viewGroup  - viewGroup
     * @return view
     */
    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        // Position 0 always shows the prompt, so wrapped item i appears at spinner position i +
        // EXTRA.
        if (position == 0) {
            return getCustomPromptView(viewGroup);
        }

        // The position is shifted back by EXTRA, so position 3 maps to wrapped index 2. Passing
        // null means the wrapped adapter never gets a prompt view to recycle and always builds its
        // own view.
        return mAdapter.getView(position - EXTRA, null, viewGroup);
    }

    /**
     * ADAPTER - GET DROP DOWN VIEW <br> provide custom dropdown view from the prompt dropdown layout
     * @param position  - position
     * @param view      - view
     * @param viewGroup - viewGroup
     * @return view
     */
    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        if (position == 0) {
            // The prompt row uses the dropdown layout only when one was given. Otherwise a blank
            // View stands in so that row 0 still exists.
            return mPromptDropdownLayout == -1  ? new View(mContext) : getCustomPromptDropdownView(viewGroup);
        }

        return mAdapter.getDropDownView(position - EXTRA, null, viewGroup);
    }

    @Override
    public int getCount() {
        int count = mAdapter.getCount();
        // An empty wrapped adapter gives 0 rows, so the prompt is never shown on its own. With 3
        // wrapped items the spinner has 4 rows.
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        // The prompt row has no backing item, so getItem returns null for position 0.
        return position == 0 ? null : mAdapter.getItem(position - EXTRA);
    }

    @Override
    public long getItemId(int position) {
        // Wrapped positions keep the wrapped adapter's ids. The prompt row gets 0 - EXTRA = -1.
        return position >= EXTRA ? mAdapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids come only from the wrapped items. The prompt id is always -1.
        return mAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers attach to the wrapped adapter, so its data changes notify the spinner
        // directly. The extra row is recomputed through getCount.
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    /**
     * GET CUSTOM PROMPT VIEW <br> This is the prompt column to be shown as the spinners first selected item
     * @param parent  - parent viewGroup
     * @return view
     */
    protected View getCustomPromptView(ViewGroup parent) {
        return this.layoutInflater.inflate(this.mPromptLayout, parent, false);
    }

    /**
     * GET CUSTOM PROMPT DROPDOWN VIEW <br> This is the prompt column to be shown as the spinners first row in the dropdown
     * @param parent - viewGroup
     * @return view
     */
    protected View getCustomPromptDropdownView(ViewGroup parent) {
        return this.layoutInflater.inflate(this.mPromptDropdownLayout, parent, false);
    }

    /**
     * Not all items are enabled because the prompt row is disabled
     * @return boolean - false
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The prompt row at position 0 is disabled, all other rows are enabled
     * @param position  - position
     * @return boolean
     */
    @Override
    public boolean isEnabled(int position) {
        // The prompt row cannot be picked from the dropdown. Every wrapped item is selectable.
        return position != 0;
    }

    /**
     * Each is of type int 0
     * @param position  - position
     * @return int 0
     */
    @Override
    public int getItemViewType(int position) {
        // With one view type, the list may offer the prompt view as a recycled view for any row.
        // getView and getDropDownView ignore the passed view, so that recycling has no effect.
        return 0;
    }

    /**
     * There is only one view type. 0
     * @return int 1
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
