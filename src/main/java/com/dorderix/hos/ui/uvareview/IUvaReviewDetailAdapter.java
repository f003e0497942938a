/*
 * Describes an adapter that exposes a RecyclerView adapter and items by position, plus a listener
 * through which rows report reject, graph, confirm, location-edit and overlap actions by item
 * index.
 */
package com.dorderix.hos.ui.uvareview;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.hos.contract.model.uvareview.IUvaReview;

public interface IUvaReviewDetailAdapter {
    public interface OnUvaReviewListener {
        void onReject(int pIndexItem);

        void onGraphClick(int pIndexItem);

        void onConfirm(int pIndexItem, IUvaReview.UvaType pUvaType);

        void onLocationEdited(int pIndexItem);

        void showAnyOverlapError(int pIndexItem);
    }

    RecyclerView.Adapter getAdapter();

    IUvaReview getItem(int pPosition);
}
