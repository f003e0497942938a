/*
 * Declares the review list adapter and the callback set through which its rows report graph taps,
 * confirm or reject decisions and reject-reason edits.
 */
package com.dorderix.hos.ui.hosteditreview;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.hos.ui.hosteditreview.model.HostEditReview;

/**
 * @exclude
 */
public interface IHostEditReviewDetailAdapter {
  interface OnHostEditReviewListener {
    void onGraphClick(int position);

    void onConfirm(int hostReviewItemPosition);

    void onReject(int hostReviewItemPosition);

    void onRejectReasonChanged(int hostReviewItemPosition, String rejectReason);

    void onRejectReasonEntered(int hostReviewItemPosition, String rejectReason);
  }

  RecyclerView.Adapter<?> getAdapter();

  /**
   * Returns the row item at an adapter position.
   */
  HostEditReview getItem(int position);
}
