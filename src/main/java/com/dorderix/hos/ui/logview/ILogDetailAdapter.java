package com.dorderix.hos.ui.logview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.IDriverLogEntry;

import java.util.List;

/**
 * Shared contract for log detail lists, exposing entries, click listeners and the RecyclerView
 * adapter that backs them.
 */
public interface ILogDetailAdapter {

    /**
     * Get item method.
     *
     * @param position the item position
     * @return the log entry at the position
     */
    public IDriverLogEntry getItem(int position);

    /**
     * Get item count method.
     *
     * @return the number of items
     */
    public int getItemCount();

    /**
     * Add on item click listener.
     *
     * @param listener the listener to add
     */
    public void addOnItemClickListener(ILogDetailAdapter.OnItemClickListener listener);

    /**
     * Remove on item click listener.
     *
     * @param listener the listener to remove
     */
    public void removeOnItemClickListener(ILogDetailAdapter.OnItemClickListener listener);

    /**
     * Get associated adapter.
     *
     * @return the adapter
     */
    public RecyclerView.Adapter getAdapter();

    /**
     * Receives the clicked view and its adapter position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Optional ability for adapters whose rows offer a reassign action.
     */
    public interface ILogDetailAdapterReassignOption {

        public void addOnReassignItemClickListener(OnReassignItemClickListener listener);

        public void removeOnReassignItemClickListener(OnReassignItemClickListener listener);
    }

    /**
     * ILogDetailAdapterRemoveOption interface.
     */
    public interface ILogDetailAdapterRemoveOption {

        /**
         * Add on remove item click listener.
         *
         * @param listener the listener to add
         */
        public void addOnRemoveItemClickListener(OnRemoveItemClickListener listener);

        /**
         * Remove on remove item click listener.
         *
         * @param listener the listener to remove
         */
        public void removeOnRemoveItemClickListener(OnRemoveItemClickListener listener);
    }

    /**
     * Receives the clicked view and its adapter position.
     */
    public interface OnRemoveItemClickListener {
        public void onRemoveItemClick(View view, int position);
    }

    /**
     * Receives the clicked view and its adapter position.
     */
    public interface OnReassignItemClickListener {
        public void onReassignItemClick(View view, int position);
    }

    /**
     * OnPopulate interface.
     */
    public interface OnPopulate {

        /**
         * Set log detail symbol list method.
         *
         * @param symbols the symbols
         */
        public void setLogDetailSymbolList(List<String> symbols);
    }
}
