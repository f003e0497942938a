/*
 * Feeds a RecyclerView with a list that mixes date header rows and reviewed driver-log entries;
 * each entry row shows the changed entry's time, labels and comments plus a confirm/reject radio
 * group and a reject-comment field, and update rows also show the original entry. User choices
 * flow from the view holders' listeners out to the OnHostEditReviewListener by adapter position.
 * The outer class and the holders share the mNotifyListener flag, which the adapter clears while
 * it writes text or checks itself so those writes are not reported back as user input.
 * Reject-reason errors for rows that are not on screen are kept in
 * mRejectErrorPosition/mRejectErrorMessage and applied when that row is next bound.
 * setHostEditReviews must be called before anything reads items by index.
 */
package com.dorderix.hos.ui.hosteditreview;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReview;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewDate;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewUpdate;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;

import java.util.List;
import java.util.Locale;

/**
 * An adapter that presents a collection of Host edit reviews in a RecyclerView.
 */
public class HostEditReviewDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IHostEditReviewDetailAdapter
{
	/**
	 * Tag passed to Logger for every error this adapter logs.
	 */
	private static final String LOG_TAG = "HostEditReviewDetailAdapter";
	/**
	 * Backing list, stored by reference as given; null until setHostEditReviews runs, and
	 * getItemCount then reports 0.
	 */
	private List<HostEditReview> mHostEditReviews;
	private final RecyclerView mRecyclerView;
	private final OnHostEditReviewListener mListener;
	/**
	 * Shared gate for the reject-text watcher: only when true does typing reach the listener.
	 * Methods that write into views set it false first and back to true on every exit path,
	 * including their early returns.
	 */
	private boolean mNotifyListener;
	/**
	 * Position of a reject-reason error still waiting for its row to be bound; -1 means nothing is
	 * pending, since adapter positions start at 0.
	 */
	private int mRejectErrorPosition;
	/**
	 * Message paired with mRejectErrorPosition; reset to empty once it has been shown.
	 */
	private String mRejectErrorMessage;

	/**
	 * Picks which resource label formatCommentType puts in front of a comment's text.
	 */
	private enum CommentType
	{
		EditReason,
		Comment1,
		Comment2
	}

	/**
	 * Fetches the current items
	 * @return items
	 */
	public List<HostEditReview> getHostEditReviews()
	{
		// Returns the live list itself, so changes made through it show up here without any notify
		// call.
		return mHostEditReviews;
	}

	/**
	 * Constructor for creating a HostEditReviewDetailAdapter.
	 * @param recyclerView the recyclerview to which this view is a data source
	 * @param listener the observer of this's events
	 */
	HostEditReviewDetailAdapter(RecyclerView recyclerView, final OnHostEditReviewListener listener)
	{
		super();
		mRecyclerView = recyclerView;
		// Starts true so user edits are reported from the first bind onward.
		mNotifyListener = true;
		mListener = listener;
		// -1 marks that no deferred error message is pending.
		mRejectErrorPosition = -1;
		mRejectErrorMessage = "";
	}

	/**
	 * Assigns the view model
	 * @param hostEditReviews view model
	 */
	void setHostEditReviews(List<HostEditReview> hostEditReviews)
	{
		// The flag is cleared around the swap and notify; onBindViewHolder sets and restores the
		// flag itself for each bind.
		mNotifyListener = false;
		this.mHostEditReviews = hostEditReviews;
		// Every row is treated as changed, so all visible rows are rebound from the new list.
		notifyDataSetChanged();
		mNotifyListener = true;
	}

	/**
	 * Recycles the view holder
	 * @param viewHolder
	 */
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder viewHolder)
	{
		//if the view is not a date title
		if (viewHolder.getItemViewType() != 0)
		{
			((HostEditReviewViewHolder) viewHolder).detachRejectCommentListener();
		}
		super.onViewRecycled(viewHolder);
	}

	/**
	 * Creates the view holder and view
	 * @param parent
	 * @param viewType
	 * @return view holder
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder vh = null;
		View view;
		// The view type is the value the item's getType returns. 1 builds an add holder, 2 a
		// delete holder and 3 an update holder, and any other value, 0 included, gets a date
		// header.
		switch (viewType)
		{
			case 1:
			{
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.host_editor_add_view_holder, parent, false);
				vh = new HostEditReviewAddViewHolder(view);
				break;
			}
			case 3:
			{
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.host_editor_update_view_holder, parent, false);
				vh = new HostEditReviewUpdateViewHolder(view);
				break;
			}
			case 2:
			{
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.host_editor_delete_view_holder, parent, false);
				vh = new HostEditReviewDeleteViewHolder(view);
				break;
			}
			default:
			{
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.host_editor_date_header, parent, false);
				vh = new HostEditReviewDateTitleViewHolder(view);
				break;
			}
		}
		return vh;
	}

	/**
	 * Populates the view with remark data
	 * @param holder
	 * @param position
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// Suppresses watcher callbacks for the whole bind, because setText on the reject field
		// below would otherwise reach the listener as if the user had typed.
		mNotifyListener = false;
		if (holder.getItemViewType() == 0)
		{
			HostEditReviewDateTitleViewHolder dateTitleViewHolder = (HostEditReviewDateTitleViewHolder)holder;
			// A type-0 position must hold a HostEditReviewDate, or this cast throws.
			HostEditReviewDate hostEditReviewDate = (HostEditReviewDate) mHostEditReviews.get(position);

			if (hostEditReviewDate != null)
			{
				// The header shows the date in year-month-day form, for example 2021-03-09.
				dateTitleViewHolder.getHostEditorDateText().setText(hostEditReviewDate.getDate().toString("yyyy-MM-dd"));
			}
		}
		else
		{
			HostEditReviewViewHolder hostEditReviewViewHolder = (HostEditReviewViewHolder) holder;
			HostEditReview hostEditReview = mHostEditReviews.get(position);
			if (hostEditReview != null)
			{
				IDriverLogEntry dle = hostEditReview.getHostDriverLogEntryChanged();
				// The changed entry is cast to IDriverLogEntryEdit without a check, so every entry
				// in a non-date row must implement it.
				IDriverLogEntryEdit dleEdit = (IDriverLogEntryEdit)dle;
				int eventType = dle.getEventType();

				// Holders are reused across positions, so all optional comment lines start hidden
				// and are shown again only when this entry has text for them.
				hostEditReviewViewHolder.mEditReason.setVisibility(View.GONE);
				hostEditReviewViewHolder.mCommentOne.setVisibility(View.GONE);
				hostEditReviewViewHolder.mCommentTwo.setVisibility(View.GONE);

				hostEditReviewViewHolder.mId.setText(hostEditReview.getLabel());

				// The entry timestamp is converted to local time and shown as hours, minutes and
				// seconds.
				hostEditReviewViewHolder.mTime.setText(DTUtils.toLocal(dle.getTimestamp()).toString("hh:mm:ss"));

				// If present, log edit comment appears first in the list of comments
				final String editReason = dleEdit.getLogEditComment();
				if (StringUtils.hasContent(editReason))
				{
					hostEditReviewViewHolder.mEditReason.setVisibility(View.VISIBLE);
					hostEditReviewViewHolder.mEditReason.setText(formatCommentType(editReason, CommentType.EditReason));
				}

				//dle is expected to implement IDisplayInfo
				try
				{
					// If this cast or either label call throws, the catch blanks the type and
					// location and the event-type switch below is skipped, so comments and
					// radio-group visibility stay as they were before it.
					IDisplayInfo idi = (IDisplayInfo)dle;
					hostEditReviewViewHolder.mType.setText(idi.getTitleLabel());
					hostEditReviewViewHolder.mLocation.setText(idi.getBodyLabel());

					// Only event types 41, 49 and 68 have their two comments read, each through
					// its own interface. For any other type, neither the comment lines nor the
					// radio group's visibility are changed here.
					switch (eventType)
					{
						case 41:
						{
							IDutyStatusDriverLogEntry dutyStatusLogEntry = (IDutyStatusDriverLogEntry)dle;

							String comment = dutyStatusLogEntry.getDutyStatusChangeCommentOne();
							if (StringUtils.hasContent(comment))
							{
								hostEditReviewViewHolder.mCommentOne.setVisibility(View.VISIBLE);
								hostEditReviewViewHolder.mCommentOne.setText(formatCommentType(comment, CommentType.Comment1));
							}
							comment = dutyStatusLogEntry.getDutyStatusChangeCommentTwo();
							if (StringUtils.hasContent(comment))
							{
								hostEditReviewViewHolder.mCommentTwo.setVisibility(View.VISIBLE);
								hostEditReviewViewHolder.mCommentTwo.setText(formatCommentType(comment, CommentType.Comment2));
							}
							// Whether the confirm/reject choice is offered at all comes from the
							// review item, not from the entry.
							showRadioButtons(hostEditReviewViewHolder, hostEditReview.isEditButtonsShowing());
							break;
						}
						case 49:
						{
							IPersonalConveyanceDriverLogEntry pcLogEntry = (IPersonalConveyanceDriverLogEntry)dle;

							String comment = pcLogEntry.getPersonalConveyanceCommentOne();
							if (StringUtils.hasContent(comment))
							{
								hostEditReviewViewHolder.mCommentOne.setVisibility(View.VISIBLE);
								hostEditReviewViewHolder.mCommentOne.setText(formatCommentType(comment, CommentType.Comment1));
							}
							comment = pcLogEntry.getPersonalConveyanceCommentTwo();
							if (StringUtils.hasContent(comment))
							{
								hostEditReviewViewHolder.mCommentTwo.setVisibility(View.VISIBLE);
								hostEditReviewViewHolder.mCommentTwo.setText(formatCommentType(comment, CommentType.Comment2));
							}
							showRadioButtons(hostEditReviewViewHolder, hostEditReview.isEditButtonsShowing());
							break;
						}
						case 68:
						{
							IYardMoveDriverLogEntry ymLogEntry = (IYardMoveDriverLogEntry)dle;

							String comment = ymLogEntry.getYardMoveCommentOne();
							if (StringUtils.hasContent(comment))
							{
								hostEditReviewViewHolder.mCommentOne.setVisibility(View.VISIBLE);
								hostEditReviewViewHolder.mCommentOne.setText(formatCommentType(comment, CommentType.Comment1));
							}
							comment = ymLogEntry.getYardMoveCommentTwo();
							if (StringUtils.hasContent(comment))
							{
								hostEditReviewViewHolder.mCommentTwo.setVisibility(View.VISIBLE);
								hostEditReviewViewHolder.mCommentTwo.setText(formatCommentType(comment, CommentType.Comment2));
							}
							showRadioButtons(hostEditReviewViewHolder, hostEditReview.isEditButtonsShowing());
							break;
						}
					}
				}
				catch(Exception ex)
				{
					hostEditReviewViewHolder.mType.setText("");
					hostEditReviewViewHolder.mLocation.setText("");
					Logger.get().e(LOG_TAG, "onBindViewHolder(): Exception occurred in method " +
							"implementations of interface IGraphRemark, remark:"
							+ dle.toString(), ex);
				}
				// The watcher is attached before the reject field's text is set. Because
				// mNotifyListener is false during the bind, that setText is not reported.
				hostEditReviewViewHolder.attachRejectCommentListener();
				// The focus listener records the position this bind used, while the watcher and
				// radio listener look up getAdapterPosition when they fire.
				hostEditReviewViewHolder.attachRejectCommentFocusListener(position);

				hostEditReviewViewHolder.mRejectCommentEditText.setText(dleEdit.getRejectReason());
				// Final edit action 4 checks confirm and hides the reject field. Action 5 checks
				// reject and shows the field only when isRejectCommentNeeded agrees. Everything
				// else, including action 5 when no comment is needed, clears both buttons.
				if (dleEdit.getFinalEditAction() == 4)
				{
					hostEditReviewViewHolder.selectRadioOption(R.id.host_editor_confirm_button);
					hostEditReviewViewHolder.showHideRejectCommentInfo(false);
				}
				else if (dleEdit.getFinalEditAction() == 5
				&& isRejectCommentNeeded(hostEditReview))
				{
					hostEditReviewViewHolder.selectRadioOption(R.id.host_editor_reject_button);
					hostEditReviewViewHolder.showHideRejectCommentInfo(true);
					// Marks the holder non-recyclable, so RecyclerView does not hand it to another
					// position while the reject field is shown.
					hostEditReviewViewHolder.setIsRecyclable(false);
				}
				else
				{
					hostEditReviewViewHolder.clearRadioOptions();
					hostEditReviewViewHolder.showHideRejectCommentInfo(false);
				}

				// This applies an error stored while the row was off screen. For example, an error
				// raised for position 7 with no holder is kept, then shown here when row 7 is
				// bound, and the stored state is reset so it shows only once.
				if (mRejectErrorPosition == position)
				{
					showRejectReasonErrorMessage(position, mRejectErrorMessage, hostEditReviewViewHolder);
					mRejectErrorPosition = -1;
					mRejectErrorMessage = "";
				}

				// if View Holder is HostEditReviewUpdateViewHolder find the original entry
				// and populate the original view
				if (holder.getItemViewType() == 3)
				{
					HostEditReviewUpdateViewHolder hostEditReviewUpdateViewHolder = (HostEditReviewUpdateViewHolder)hostEditReviewViewHolder;
					HostEditReviewUpdate hostEditReviewUpdate = (HostEditReviewUpdate)hostEditReview;

					IDriverLogEntry originalDle = hostEditReviewUpdate.getOriginalHostDriverLogEntry();
					// These are hidden for the same reuse reason as the changed entry's comment
					// lines.
					hostEditReviewUpdateViewHolder.mEditReason2.setVisibility(View.GONE);
					hostEditReviewUpdateViewHolder.mOriginalCommentOne.setVisibility(View.GONE);
					hostEditReviewUpdateViewHolder.mOriginalCommentTwo.setVisibility(View.GONE);

					hostEditReviewUpdateViewHolder.mId2.setText(hostEditReviewUpdate.getOriginalLabel());

					if(originalDle != null)
					{
						hostEditReviewUpdateViewHolder.mTime2.setText(DTUtils.toLocal(originalDle.getTimestamp()).toString("hh:mm:ss"));
						// If present, log edit comment appears first in the list of comments
						final String originalEditReason = originalDle.getDriverLogEntryEdit().getLogEditComment();
						if (StringUtils.hasContent(originalEditReason))
						{
							hostEditReviewUpdateViewHolder.mEditReason2.setVisibility(View.VISIBLE);
							hostEditReviewUpdateViewHolder.mEditReason2.setText(formatCommentType(originalEditReason, CommentType.EditReason));
						}

						eventType = originalDle.getEventType();

						// Event types 41, 49 and 68 are handled here as for the changed entry, but
						// the radio group is left alone because it belongs to the changed entry
						// only.
						switch (eventType)
						{
							case 41:
							{
								IDutyStatusDriverLogEntry dutyStatusLogEntry = (IDutyStatusDriverLogEntry)originalDle;

								String originalComment = dutyStatusLogEntry.getDutyStatusChangeCommentOne();
								if (StringUtils.hasContent(originalComment))
								{
									hostEditReviewUpdateViewHolder.mOriginalCommentOne.setVisibility(View.VISIBLE);
									hostEditReviewUpdateViewHolder.mOriginalCommentOne.setText(formatCommentType(originalComment, CommentType.Comment1));
								}
								originalComment = dutyStatusLogEntry.getDutyStatusChangeCommentTwo();
								if (StringUtils.hasContent(originalComment))
								{
									hostEditReviewUpdateViewHolder.mOriginalCommentTwo.setVisibility(View.VISIBLE);
									hostEditReviewUpdateViewHolder.mOriginalCommentTwo.setText(formatCommentType(originalComment, CommentType.Comment2));
								}

								break;
							}
							case 49:
							{
								IPersonalConveyanceDriverLogEntry pcLogEntry = (IPersonalConveyanceDriverLogEntry)originalDle;

								String originalComment = pcLogEntry.getPersonalConveyanceCommentOne();
								if (StringUtils.hasContent(originalComment))
								{
									hostEditReviewUpdateViewHolder.mOriginalCommentOne.setVisibility(View.VISIBLE);
									hostEditReviewUpdateViewHolder.mOriginalCommentOne.setText(formatCommentType(originalComment, CommentType.Comment1));
								}
								originalComment = pcLogEntry.getPersonalConveyanceCommentTwo();
								if (StringUtils.hasContent(originalComment))
								{
									hostEditReviewUpdateViewHolder.mOriginalCommentTwo.setVisibility(View.VISIBLE);
									hostEditReviewUpdateViewHolder.mOriginalCommentTwo.setText(formatCommentType(originalComment, CommentType.Comment2));
								}

								break;
							}
							case 68:
							{
								IYardMoveDriverLogEntry ymLogEntry = (IYardMoveDriverLogEntry)originalDle;

								String originalComment = ymLogEntry.getYardMoveCommentOne();
								if (StringUtils.hasContent(originalComment))
								{
									hostEditReviewUpdateViewHolder.mOriginalCommentOne.setVisibility(View.VISIBLE);
									hostEditReviewUpdateViewHolder.mOriginalCommentOne.setText(formatCommentType(originalComment, CommentType.Comment1));
								}
								originalComment = ymLogEntry.getYardMoveCommentTwo();
								if (StringUtils.hasContent(originalComment))
								{
									hostEditReviewUpdateViewHolder.mOriginalCommentTwo.setVisibility(View.VISIBLE);
									hostEditReviewUpdateViewHolder.mOriginalCommentTwo.setText(formatCommentType(originalComment, CommentType.Comment2));
								}

								break;
							}
						}
						try
						{
							// Unlike the changed entry, the original's title and body labels are
							// set after its comments. A failing cast here blanks only these two
							// fields.
							IDisplayInfo idi = (IDisplayInfo)originalDle;
							hostEditReviewUpdateViewHolder.mType2.setText(idi.getTitleLabel());
							hostEditReviewUpdateViewHolder.mLocation2.setText(idi.getBodyLabel());
						}
						catch(Exception ex)
						{
							hostEditReviewUpdateViewHolder.mType2.setText("");
							hostEditReviewUpdateViewHolder.mLocation2.setText("");
							Logger.get().e(LOG_TAG, "onBindViewHolder(): Exception occurred in method " +
									"implementations of interface IGraphRemark, remark:"
									+ originalDle.toString(), ex);
						}
					}
					else
					{
						// With no original entry, the model's fallback strings fill time, type and
						// location, and the original comment lines stay hidden from the reset
						// above.
						hostEditReviewUpdateViewHolder.mTime2.setText(hostEditReviewUpdate.getOriginalTimeWhenNotAvailable());
						hostEditReviewUpdateViewHolder.mType2.setText(hostEditReviewUpdate.getOriginalTextWhenNotAvailable());
						hostEditReviewUpdateViewHolder.mLocation2.setText(hostEditReviewUpdate.getOriginalLocationWhenNotAvailable());
					}
				}
			}
		}
		// Watcher notifications resume only after every setText in this bind is done.
		mNotifyListener = true;
	}

	/**
	 * Either shows or hides Acceptance info
	 * @param hostEditReviewViewHolder
	 * @param visible
	 */
	private void showRadioButtons(HostEditReviewViewHolder hostEditReviewViewHolder, boolean visible)
	{
		// GONE rather than INVISIBLE, so a hidden radio group takes no space in the row.
		hostEditReviewViewHolder.mRadioGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Either shows or hides the Reject Comment Info
	 * @param position
	 * @param showInfo
	 */
	void showHideRejectCommentInfo(int position, boolean showInfo)
	{
		mNotifyListener = false;
		// Only a holder currently laid out for the position is found; for a row off screen this
		// returns null, and the request is logged and dropped rather than deferred.
		RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
		if (vh == null)
		{
			Logger.get().e(LOG_TAG, String.format(Locale.US, "showHideRejectCommentInfo: viewHolder null at position %1$d",position));
			mNotifyListener = true;
			return;
		}
		else
		{
			// Header rows have no reject field, so the request is ignored for them.
			if (vh.getItemViewType() != 0)
			{
				((HostEditReviewViewHolder) vh).showHideRejectCommentInfo(showInfo);
			}
		}
		mNotifyListener = true;
	}

	/**
	 * Tells whether a reject comment is needed for the item
	 * @param item
	 */
	public boolean isRejectCommentNeeded(HostEditReview item)
	{
		// A review item with a matching duty status never needs a reject comment; otherwise the
		// answer comes from the changed entry.
		if (item.getMatchingDutyStatus() != null)
			return false;
		return showViews(item.getHostDriverLogEntryChanged());
	}

	/**
	 * Returns false only for a duty-status edit entry that has a Uva pair guid and is neither
	 * updated nor a Uva start that was added or deleted. Entries of other kinds always return
	 * true.
	 */
	private boolean showViews(IDriverLogEntry dle)
	{
		boolean showCommentView = true;
		if (dle instanceof IDutyStatusDriverLogEntry && dle instanceof IDriverLogEntryEdit)
		{
			IDriverLogEntryEdit dleEdit = (IDriverLogEntryEdit)dle;
			IDutyStatusDriverLogEntry dutyStatusLogEntry = (IDutyStatusDriverLogEntry)dle;

			boolean isUva = StringUtils.hasContent(dutyStatusLogEntry.getUvaPairGuid());
			// Example: an entry with a pair guid that is added but has isUvaStart false gives
			// uvaStart false, so no comment field is needed. The same entry marked updated gives
			// true.
			boolean uvaStart = (!isUva) || (isUva && (dleEdit.isUpdated() || dutyStatusLogEntry.isUvaStart() && (dleEdit.isAdded() || dleEdit.isDeleted())));
			if (isUva && !uvaStart)
			{
				showCommentView = false;
			}
		}
		return showCommentView;
	}

	private String formatCommentType(String type, CommentType commentType)
	{
		String label;
		switch (commentType)
		{
			case EditReason:
			{
				label = IgnitionApp.getStringByResId(R.string.log_detail_edit_reason);
				break;
			}
			case Comment1:
			{
				label = IgnitionApp.getStringByResId(R.string.log_detail_comment_one_description);
				break;
			}
			case Comment2:
			{
				label = IgnitionApp.getStringByResId(R.string.log_detail_comment_two_description);
				break;
			}
			default:
				label = "";
		}
		// Produces "label: text". For example, a label L and the comment Late give "L: Late". The
		// default branch is unreachable for the three constants and would give ": Late".
		return String.format("%s: %s", label, type);
	}

	/**
	 * Copies reject reason while not being notified
	 * @param position item position
	 * @param rejectReason reject reason
	 */
	void copyRejectReason(int position, String rejectReason)
	{
		// Notifications stay off while the holder's text is set, so copying a reason into a row is
		// not reported back as a new edit.
		mNotifyListener = false;
		// Unlike the error message, a copy to a row without a holder is logged and lost rather
		// than stored for the next bind.
		RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
		if (vh == null)
		{
			Logger.get().e(LOG_TAG, String.format(Locale.US, "copyRejectReason: viewHolder null at position %1$d",position));
			mNotifyListener = true;
			return;
		}
		else
		{
			((HostEditReviewViewHolder)vh).setRejectReason(rejectReason);
		}
		mNotifyListener = true;
	}

	/**
	 * Displays reason error message
	 * @param position
	 * @param errorMessage
	 */
	void showRejectReasonErrorMessage(int position, String errorMessage)
	{
		// Passes a null holder on when the row is not laid out, which makes the private overload
		// store the message for the next bind.
		RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
		showRejectReasonErrorMessage(position, errorMessage, vh);
	}

	private void showRejectReasonErrorMessage(int position, String errorMessage, RecyclerView.ViewHolder vh)
	{
		mNotifyListener = false;
		if (vh == null)
		{
			//store message until this view is redrawn
			mRejectErrorPosition = position;
			mRejectErrorMessage = errorMessage;
			// This early return sets mNotifyListener back to true first. The same holds for the
			// null-holder returns in showHideRejectCommentInfo and copyRejectReason.
			mNotifyListener = true;
			return;
		}
		else
		{
			// Date rows carry no reject field, so an error aimed at one is dropped.
			if (vh.getItemViewType() != 0)
			{
				HostEditReviewViewHolder hostEditReviewViewHolder = (HostEditReviewViewHolder) vh;
				// Focus moves to the field before the error is set on it, so the cursor lands in
				// the field that now carries the error.
				hostEditReviewViewHolder.focusRejectReason(errorMessage);
				hostEditReviewViewHolder.showRejectReasonErrorMessage(errorMessage);
			}
		}
		mNotifyListener = true;
	}

	/**
	 * Returns the number of items being displayed in the log list
	 * @return item count
	 */
	@Override
	public int getItemCount()
	{
		int size = 0;
		if (mHostEditReviews != null)
		{
			size = mHostEditReviews.size();
		}
		return size;
	}

	/**
	 * Returns the HostEditReview item located at a specific index
	 * @param index position within log list/view
	 * @return log entry
	 */
	@Override
	public HostEditReview getItem(int index)
	{
		// Throws if the list has not been set or the index is outside it; no bounds check is done
		// here.
		return mHostEditReviews.get(index);
	}

	/**
	 * Returns the type of item at specific position
	 * @param position
	 * @return view type
	 */
	@Override
	public int getItemViewType(int position)
	{
		// The item's own type value selects the holder built in onCreateViewHolder and each branch
		// taken in onBindViewHolder.
		return mHostEditReviews.get(position).getType();
	}


	/**
	 * Returns the Adapter that provides data to the RecyclerView
	 * @return adapter
	 */
	@Override
	public RecyclerView.Adapter<?> getAdapter()
	{
		// Exposes this adapter through the IHostEditReviewDetailAdapter interface so callers can
		// attach it without knowing the concrete class.
		return this;
	}

	/**
	 * ViewHolder used for adding a new entry
	 */
	private class HostEditReviewAddViewHolder extends HostEditReviewViewHolder
	{
		/**
		 * Default constructor
		 * @param view current view
		 */
		HostEditReviewAddViewHolder(View view)
		{
			super(view);
		}
	}

	/**
	 * ViewHolder used for updating an existing entry
	 */
	private class HostEditReviewUpdateViewHolder extends HostEditReviewViewHolder
	{
		/**
		 * Views for the original entry's column, filled only by the type-3 branch of
		 * onBindViewHolder.
		 */
		private final TextView mId2;
		private final TextView mTime2;
		private final TextView mType2;
		private final TextView mLocation2;
		private final TextView mEditReason2;
		private final TextView mOriginalCommentOne;
		private final TextView mOriginalCommentTwo;

		/**
		 * Default constructor
		 * @param view current view
		 */
		HostEditReviewUpdateViewHolder(View view)
		{
			super(view);

			mId2 = (TextView) view.findViewById(R.id.host_detail_id2);
			mTime2 = (TextView) view.findViewById(R.id.host_detail_time2);
			mType2 = (TextView) view.findViewById(R.id.host_detail_type2);
			mLocation2 = (TextView) view.findViewById(R.id.host_detail_location2);
			mEditReason2 = (TextView) view.findViewById(R.id.host_detail_edit_reason2);
			mOriginalCommentOne = (TextView) view.findViewById(R.id.host_detail_original_comment_1);
			mOriginalCommentTwo = (TextView) view.findViewById(R.id.host_detail_original_comment_2);
		}
	}

	/**
	 * ViewHolder used for deleting an existing entry
	 */
	private class HostEditReviewDeleteViewHolder extends HostEditReviewViewHolder
	{
		/**
		 * Default constructor
		 * @param view selected view
		 */
		HostEditReviewDeleteViewHolder(View view)
		{
			super(view);
		}
	}

	/**
	 * ViewHolder that shows a reviewed log entry with its confirm/reject controls
	 */
	private class HostEditReviewViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView mId;
		private final TextView mTime;
		private final TextView mType;
		private final TextView mLocation;
		private final TextView mEditReason;
		private final TextView mCommentOne;
		private final TextView mCommentTwo;
		private final TextView mRejectCommentTextView;
		private final EditText mRejectCommentEditText;
		private final TextInputLayout mRejectCommentCounter;
		/**
		 * Kept in a field so selectRadioOption and clearRadioOptions can put back the same
		 * listener after a silent change.
		 */
		private final RadioGroup.OnCheckedChangeListener mRadioGroupListener;
		private final RadioGroup mRadioGroup;
		private final RadioButton mConfirmRadioButton;
		private final RadioButton mRejectRadioButton;
		/**
		 * One watcher instance per holder, so detachRejectCommentListener removes exactly the
		 * instance that attachRejectCommentListener added.
		 */
		private final TextWatcher mTextWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count)
			{
				//do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				//do nothing
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Text the adapter writes itself while the flag is false is ignored.
				// getAdapterPosition can be NO_POSITION while a layout is pending, and that value
				// is passed on unchanged.
				if (mNotifyListener)
				{
					String text = s.toString();
					mListener.onRejectReasonChanged(getAdapterPosition(), text);
				}
			}
		};

		/**
		 * Default constructor
		 * @param view selected view
		 */
		HostEditReviewViewHolder(View view)
		{
			super(view);
			mId = (TextView) view.findViewById(R.id.host_detail_id);
			mTime = (TextView) view.findViewById(R.id.host_detail_time);
			mType = (TextView) view.findViewById(R.id.host_detail_type);
			mLocation = (TextView) view.findViewById(R.id.host_detail_location);
			mEditReason = (TextView) view.findViewById(R.id.host_detail_edit_reason);
			mCommentOne = (TextView) view.findViewById(R.id.host_detail_comment_1);
			mCommentTwo = (TextView) view.findViewById(R.id.host_detail_comment_2);
			mRejectCommentTextView = (TextView) view.findViewById(R.id.host_editor_comment_message_label);
			mRejectCommentEditText = (EditText) view.findViewById(R.id.host_editor_reject_comment_text);
			mRejectCommentCounter = (TextInputLayout) view.findViewById(R.id.host_editor_reject_comment_counter);
			mRadioGroupListener = new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int radioId)
				{
					// Confirm reports only the position. Reject also sends the field's current
					// text at once, so the listener has a reason even if the user never types.
					if (radioId == R.id.host_editor_confirm_button)
					{
						mListener.onConfirm(getAdapterPosition());
					}
					else if (radioId == R.id.host_editor_reject_button)
					{
						mListener.onReject(getAdapterPosition());
						mListener.onRejectReasonChanged(getAdapterPosition(), mRejectCommentEditText.getText().toString());
					}
				}
			};
			mRadioGroup = (RadioGroup) view.findViewById(R.id.host_editor_radio_group);
			mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
			mConfirmRadioButton = (RadioButton) view.findViewById(R.id.host_editor_confirm_button);
			mRejectRadioButton = (RadioButton) view.findViewById(R.id.host_editor_reject_button);

			// Every new holder starts with the reject field, counter and label hidden and no
			// error.
			showHideRejectCommentInfo(false);
		}

		private void attachRejectCommentListener()
		{
			mRejectCommentEditText.addTextChangedListener(mTextWatcher);
		}

		private void detachRejectCommentListener()
		{
			mRejectCommentEditText.removeTextChangedListener(mTextWatcher);
		}

		private void attachRejectCommentFocusListener(final int position)
		{
			// Leaving the field reports the final text as entered, separate from the per-keystroke
			// onRejectReasonChanged calls. A later bind replaces this listener with one holding
			// the new position.
			mRejectCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean focus)
				{
					if (!focus)
					{
						mListener.onRejectReasonEntered(position, mRejectCommentEditText.getText().toString());
					}
				}
			});
		}

		private void showHideRejectCommentInfo(boolean toggle)
		{
			// Any error shown on the field is cleared whenever its visibility is set, whether it
			// is shown or hidden.
			mRejectCommentEditText.setError(null);
			if (toggle)
			{
				mRejectCommentCounter.setVisibility(View.VISIBLE);
				mRejectCommentEditText.setVisibility(View.VISIBLE);
				mRejectCommentTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				mRejectCommentCounter.setVisibility(View.GONE);
				mRejectCommentEditText.setVisibility(View.GONE);
				mRejectCommentTextView.setVisibility(View.GONE);
			}
		}

		private void setRejectReason(String comment)
		{
			mRejectCommentEditText.setText(comment);
		}

		private void showRejectReasonErrorMessage(String reason)
		{
			mRejectCommentEditText.setError(reason);
		}

		private void focusRejectReason(String reason)
		{
			// A null message leaves focus alone. Otherwise the cursor goes to the end of the text:
			// with "abc" in the field, the selection index is 3.
			if (reason != null)
			{
				mRejectCommentEditText.requestFocus();
				int length = mRejectCommentEditText.getText().length();
				mRejectCommentEditText.setSelection(length);
			}
		}

		private void selectRadioOption(int itemId)
		{
			// The listener is removed around check so a change made by the adapter never calls
			// onConfirm or onReject.
			mRadioGroup.setOnCheckedChangeListener(null);
			mRadioGroup.check(itemId);
			mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
		}

		private void clearRadioOptions()
		{
			// The listener is removed while clearing so the reset does not reach the listener.
			mRadioGroup.setOnCheckedChangeListener(null);
			mRadioGroup.clearCheck();
			mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
		}
	}

	/**
	 * ViewHolder for the date header row with its graph button
	 */
	private class HostEditReviewDateTitleViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView mHostEditorDateText;

		/**
		 * Default constructor
		 * @param view selected view
		 */
		HostEditReviewDateTitleViewHolder(View view)
		{
			super(view);
			mHostEditorDateText = (TextView)view.findViewById(R.id.host_editor_date_text);

			// The graph button reports the header row's current adapter position, looked up at
			// click time.
			view.findViewById(R.id.host_entry_editor_view_graph_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onGraphClick(getAdapterPosition());
				}
			});
		}

		/**
		 * getter method for the date text
		 * @return text view that displays the date
		 */
		TextView getHostEditorDateText()
		{
			return mHostEditorDateText;
		}
	}
}
