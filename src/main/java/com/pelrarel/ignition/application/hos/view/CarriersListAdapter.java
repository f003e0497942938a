/*
 * Lists carriers as rows of a name and a radio button and lets the user pick one carrier at a
 * time. The checked row is held as a single adapter position. A click on a row or its radio button
 * reads the live current-carrier id. If the row holds a different carrier, the check moves there,
 * the old and new rows are rebound and the listener gets the chosen uuid and position. updateData
 * swaps in a new list and animates the change through DiffUtil, matching rows by carrier uuid.
 */
package com.pelrarel.ignition.application.hos.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrarel.ignition.application.hos.entity.CarrierUIItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class CarriersListAdapter extends RecyclerView.Adapter<CarriersListAdapter.ViewHolder> {
    /**
     * Rows to show; this may be null, in which case getItemCount reports zero.
     */
    private List<CarrierUIItem> mCarrierUIItems;
    /**
     * Holds the uuid of the carrier already in use. It is read on every click, so a new value
     * applies without rebinding, and a null value lets every row be chosen.
     */
    private final MutableLiveData<String> mCurrentCarrierId;
    private OnClickSelectorListener mListener;
    /**
     * Position of the checked row, or NO_POSITION while nothing is chosen. It tracks a position,
     * not a carrier uuid, so it stays the same when updateData reorders or shrinks the list.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;

    /**
     * Constructor of the class.
     *
     * @param carrierUIItems List of carrier items that are being displayed.
     * @param currentCarrierId the current carrier id
     */
    public CarriersListAdapter(List<CarrierUIItem> carrierUIItems, MutableLiveData<String> currentCarrierId) {
        mCarrierUIItems = carrierUIItems;
        mCurrentCarrierId = currentCarrierId;
    }

    public void setOnClickSelectorListener(OnClickSelectorListener listener) {
        mListener = listener;
    }

    /**
     * Rows count as the same item when their uuids match and as unchanged when equals holds. So
     * old [A, B] and new [B, C] remove A and insert C. A null list counts as empty, so get is
     * never called on it.
     */
    public void updateData(List<CarrierUIItem> carrierUiItems) {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return mCarrierUIItems != null ? mCarrierUIItems.size() : 0;
            }

            @Override
            public int getNewListSize() {
                return carrierUiItems != null ? carrierUiItems.size() : 0;
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return mCarrierUIItems.get(oldPosition).getCarrierUuid().equals(carrierUiItems.get(newPosition).getCarrierUuid());
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return mCarrierUIItems.get(oldPosition).equals(carrierUiItems.get(newPosition));
            }
        });

        // The callback reads mCarrierUIItems as the old list, so it is replaced only after
        // calculateDiff. getItemCount must already give the new size when the updates are
        // dispatched.
        mCarrierUIItems = carrierUiItems;
        diffResult.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carrier_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CarrierUIItem item = mCarrierUIItems.get(position);
        holder.carrierNameTextView.setText(item.getCarrierName());

        // Holders are recycled, so the checked state is set on every bind instead of being left
        // over from a row shown before.
        holder.carrierRadioButton.setChecked(position == mSelectedPosition);
        // The position and the current-carrier flag are read when the row is clicked, so they
        // follow rows that moved without being rebound.
        View.OnClickListener handler = view1 -> {
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition != RecyclerView.NO_POSITION) {
                handleCarrierClick(!isCarrierSelectable(clickedPosition), clickedPosition, view1 == holder.carrierRadioButton);
            }
        };
        holder.itemLayout.setOnClickListener(handler);
        holder.carrierRadioButton.setOnClickListener(handler);
    }

    /**
     * isCurrentCarrier is true for any row that can't be selected, which is the current carrier or
     * a position outside the list. Row clicks on such rows do nothing.
     */
    private void handleCarrierClick(boolean isCurrentCarrier, int position, boolean isRadioButtonClick) {
        if (!isCurrentCarrier) {
            selectCarrier(position);
        } else if (isRadioButtonClick) {
            // A tap on the radio button checks it by itself, so rebinding the row sets it back
            // from mSelectedPosition.
            notifyItemChanged(position);
        }
    }

    /**
     * A position is selectable when it lies inside the list and its uuid differs from the current
     * carrier id.
     */
    private boolean isCarrierSelectable(int position) {
        String currentCarrierId = mCurrentCarrierId.getValue();
        return position >= 0 && position < mCarrierUIItems.size()
                && (currentCarrierId == null || !currentCarrierId.equals(mCarrierUIItems.get(position).getCarrierUuid()));
    }

    /**
     * Does nothing for a row that can't be chosen or is already checked. Example: with row 2
     * checked, choosing row 4 rebinds rows 2 and 4 and reports row 4's uuid with position 4.
     */
    private void selectCarrier(int position) {
        if (isCarrierSelectable(position) && position != mSelectedPosition) {
            int previousSelectedPosition = mSelectedPosition;
            mSelectedPosition = position;
            if (previousSelectedPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(previousSelectedPosition);
            }
            notifyItemChanged(mSelectedPosition);
            if (mListener != null) {
                mListener.onCarrierSelected(mCarrierUIItems.get(position).getCarrierUuid(), position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mCarrierUIItems != null ? mCarrierUIItems.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout itemLayout;
        TextView carrierNameTextView;
        RadioButton carrierRadioButton;

        ViewHolder(View view) {
            super(view);
            carrierNameTextView = view.findViewById(R.id.carrierNameTxtView);
            carrierRadioButton = view.findViewById(R.id.carrierRadioButton);
            itemLayout = view.findViewById(R.id.carrier_list_item);
        }
    }

    public interface OnClickSelectorListener {
        void onCarrierSelected(String carrierUuid, int position);
    }
}
