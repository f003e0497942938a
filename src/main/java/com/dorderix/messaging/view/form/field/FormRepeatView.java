/*
 * Lays out a repeatable group of sub-forms, one FormSubRepeatView per repeat, and handles their
 * add and remove buttons. The constructor sets the repeat count to at least one more than the
 * repeat's minimum, and paint() shows that many of the prepared sub views. onButtonClick() asks
 * FormRepeat whether the change is allowed before doing anything. It then adds a recycled or newly
 * built sub view, or moves a removed one into a pool for reuse, renumbers all children and tells
 * the registered listener. mReserveIndex holds the starting index for the next newly built sub
 * view and survives view state save and restore.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.util.IndexHolder;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormRepeat;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.IBaseContract;

import java.util.ArrayList;
import java.util.List;

public class FormRepeatView extends FieldContainerView implements FormSubRepeatView.IFormRepeatOnClickListener {

	private OnRepeatViewChangeListener mRepeatCountChangeListener;
	/**
	 * Sub views the user removed, already cleared and kept for reuse by the next add.
	 */
	private List<FormSubRepeatView> mUnDisplayedSubViews = new ArrayList<FormSubRepeatView>();

	private FormRepeat mFormRepeat;
	/**
	 * Starting value for the IndexHolder handed to the next newly built sub view.
	 */
	private int mReserveIndex;
	private boolean mIsCanEdit;

	public FormRepeatView(Context context, FormRepeat repeat, IFormMessage formMessage, boolean isCanEdit) {
		super(context, repeat, formMessage);
		mFormRepeat = repeat;
		this.mIsCanEdit = isCanEdit;
		if (repeat != null && formMessage != null) {
			int currentCount = formMessage.getFormMessageData().getRepeatCountByContainerName(repeat.getName());
			// Example: with minimum 0 and a stored count of 0 the count becomes 1; with minimum 2
			// it is raised to 3 unless the stored count is already larger, such as 5.
			repeat.setCurrentCount(currentCount < repeat.getMinRepeatCount() + 1 ? repeat.getMinRepeatCount() + 1 : currentCount);
		}
	}

	public FormRepeatView(Context context) {
		this(context, null, null, true);
	}

	@Override
	public void paint() {
		if (mSubViews != null && mSubViews.size() > 0) {
			// Shows only as many sub views as both the repeat count and the built list allow; a
			// null entry stops painting early.
			int length = Math.min(mFormRepeat.getCurrentCount(), mSubViews.size());
			for (int i = 0; i < length; ++i) {
				FormSubRepeatView subRepeatView = (FormSubRepeatView) mSubViews.get(i);
				if (subRepeatView == null) {
					return;
				}
				subRepeatView.paint();
				// Each sub view takes its position as the index for its fields, data, title and
				// buttons.
				subRepeatView.setFormFieldAndFieldDataIndex(i);
				subRepeatView.setRepeatTitleAndButtonVisible(i);
				addView(subRepeatView);
			}
		}
	}

	/**
	 * Parcelable state that adds only mReserveIndex to the base view state; writeToParcel and the
	 * Parcel constructor must write and read in the same order.
	 */
	public static class SavedState extends View.BaseSavedState {
		int reserveIndex;

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(reserveIndex);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public String toString() {
			return "FormRepeatView.SavedState{"
					+ Integer.toHexString(System.identityHashCode(this))
					+ " reserveIndex=" + reserveIndex + "}";
		}

		private SavedState(Parcel in) {
			super(in);
			reserveIndex = in.readInt();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.reserveIndex = mReserveIndex;

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State not written by this class goes straight to the base class.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		mReserveIndex = ss.reserveIndex;
	}

	/**
	 * Whether new sub repeats are created as editable views.
	 *
	 * @return true if the sub repeats can be edited
	 */
	public boolean isCanEdit() {
		return mIsCanEdit;
	}

	/**
	 * Sets the shared index used when new sub repeat views are created.
	 *
	 * @param reserveIndex
	 */
	public void setReserveIndex(int reserveIndex) {
		mReserveIndex = reserveIndex;
	}

	/**
	 * Sets the listener notified when a sub repeat view is added or removed.
	 *
	 * @param repeatCountChangeListener
	 */
	public void setOnRepeatViewChangeListener(OnRepeatViewChangeListener repeatCountChangeListener) {
		mRepeatCountChangeListener = repeatCountChangeListener;
	}

	public static interface OnRepeatViewChangeListener {
		public void onAddRepeatView(FormRepeatView parentRepeatView, FormSubRepeatView subRepeatView);

		public void onRemoveRepeatView(FormRepeatView parentRepeatView, FormSubRepeatView subRepeatView);
	}

	/**
	 * get form repeat button clicked event
	 * 
	 * @param isRemoveRepeat
	 *            whether to remove repeat
	 * @param subRepeatView
	 */
	@Override
	public void onButtonClick(boolean isRemoveRepeat, FormSubRepeatView subRepeatView) {
		if (!isRemoveRepeat) {
			// When increaseRepeat() refuses, the else branch only shows a dialog and nothing else
			// changes.
			if (mFormRepeat.increaseRepeat()) {
				FormSubRepeatView cloneSubRepeatView = null;
				// A pooled view is preferred over building a new one, and the oldest pooled view
				// is taken first.
				if (mUnDisplayedSubViews.isEmpty()) {
					/**
					 * A shared index keeps the indexes of all children form
					 * design objects consistent.
					 */
					IndexHolder sharedIndex = new IndexHolder(mReserveIndex);

					if (isCanEdit()) {
						// In editable mode input sub views are built, otherwise label-only ones;
						// both use the last sub repeat as their template.
						cloneSubRepeatView = FormFieldViewFactory.getFormSubRepeatView(mContext, mFormRepeat.getLastSubRepeat(), getFormMessage(),
								sharedIndex, this);
					} else {
						cloneSubRepeatView = FormFieldViewFactory.getFormSubRepeatLabelView(mContext, mFormRepeat.getLastSubRepeat(), getFormMessage(),
								sharedIndex, this);
					}

					cloneSubRepeatView.paint();
					// The holder's value after painting is stored, so the next newly built sub
					// view starts from where this one ended.
					mReserveIndex = sharedIndex.value();
				} else {
					cloneSubRepeatView = mUnDisplayedSubViews.remove(0);
				}
				cloneSubRepeatView.setCustomFieldBackground(CUSTOM_FIELD_BACKGROUND_COLOR_DARK);
				addView(cloneSubRepeatView);
				mSubViews.add(cloneSubRepeatView);
				// Renumbering runs over all children so that titles, buttons and data indexes
				// follow the new order.
				resetSubRepeatViewsIndex();

				if (mRepeatCountChangeListener != null) {
					mRepeatCountChangeListener.onAddRepeatView(this, cloneSubRepeatView);
				}
			} else {
				String title = getResources().getString(R.string.message_form_template_repeat_add_failed_title_text);

				String content = getResources().getString(R.string.message_form_template_repeat_add_failed_content_text, mFormRepeat.getCurrentCount(),
						StringUtils.notNullStr(mFormRepeat.getLabel()));
				((BaseActivity) getParentContext()).startDialogBox(title, content, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
			}
		} else {
			// decreaseRepeat() receives the view's position in mSubViews and decides whether
			// removal is allowed; if it refuses, a dialog is shown instead.
			if (mFormRepeat.decreaseRepeat(mSubViews.indexOf(subRepeatView))) {
				mSubViews.remove(subRepeatView);
				removeView(subRepeatView);
				// The view is detached and cleared but kept, so a later add can reuse it without
				// rebuilding.
				mUnDisplayedSubViews.add(subRepeatView);
				subRepeatView.clearAllFieldDatas();
				resetSubRepeatViewsIndex();

				if (mRepeatCountChangeListener != null) {
					mRepeatCountChangeListener.onRemoveRepeatView(this, subRepeatView);
				}
			} else {
				String title = getResources().getString(R.string.message_form_template_repeat_remove_failed_title_text);

				String content = getResources()
						.getString(R.string.message_form_template_repeat_remove_failed_content_text, mFormRepeat.getCurrentCount(),
								StringUtils.notNullStr(mFormRepeat.getLabel()));
				((BaseActivity) getParentContext()).startDialogBox(title, content, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
			}

		}
	}

	@Override
	public List<IBaseFormFieldView> getAllFormFieldViews() {
		// Built on the first call from the sub views present at that time; later calls return that
		// same list.
		if (mAllSubFormFieldViews == null) {
			mAllSubFormFieldViews = new ArrayList<IBaseFormFieldView>();
			for (AbsFieldView absFieldView : mSubViews) {
				mAllSubFormFieldViews.addAll(absFieldView.getAllFormFieldViews());
			}
		}
		return mAllSubFormFieldViews;
	}

	@Override
	public int setCustomFieldBackground(int colorType) {
		// Every sub view gets the dark background whatever colorType is passed, and the light type
		// is always returned.
		for (AbsFieldView subView : mSubViews) {
			subView.setCustomFieldBackground(CUSTOM_FIELD_BACKGROUND_COLOR_DARK);
		}
		return CUSTOM_FIELD_BACKGROUND_COLOR_LIGHT;
	}

	private void resetSubRepeatViewsIndex() {
		// Positions come from the layout's child order, and every child is cast to
		// FormSubRepeatView.
		for (int i = 0; i < getChildCount(); i++) {
			FormSubRepeatView view = (FormSubRepeatView) getChildAt(i);
			view.setRepeatTitleAndButtonVisible(i);
			view.setFormFieldAndFieldDataIndex(i);
		}
	}
}
