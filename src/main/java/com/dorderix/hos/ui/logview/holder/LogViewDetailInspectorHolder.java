/*
 * Binds one driver log entry to a RecyclerView item made of labelled detail rows for an inspector
 * view. The constructor looks up every row and picks the miles or kilometres accumulated-distance
 * row from the driver session. It also wires a click listener that forwards the adapter position
 * to the shared listeners, then blanks every row. Each setLogDetail call sets the id/time row,
 * hides all optional rows, and reveals only those that fit the entry's type. Record origin comes
 * through EldDataHelper, and status, origin and remark text through SectionHolderUtils. A recycled
 * holder keeps old texts, so every row is written before it is revealed.
 */
package com.dorderix.hos.ui.logview.holder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.ICycleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IIntermediateDriverLogEntry;
import com.dorderix.driverlog.contract.IOperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.geo.contract.GeoConstants;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.LogDetailItemRowView;
import com.dorderix.hos.ui.logview.helper.EldDataHelper;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.DataElementDictionary;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 *
 * This class functions as a view holder for the log view inspector's recycler view.
 *
 */
public class LogViewDetailInspectorHolder extends RecyclerView.ViewHolder
		implements ILogViewDetailInspectorHolder
{
	private final DriverSession mDriverSession;
	/**
	 * Kept by reference, not copied, so listeners the caller adds or removes later are seen on the
	 * next click.
	 */
	private final List<ILogDetailAdapter.OnItemClickListener> mListeners;
	private final EldDataHelper mEldDataHelper;
	private final Context mContext;
	/**
	 * Resolved once from resources and used as the default text for the location, odometer and
	 * engine-hours rows.
	 */
	private final String mNotApplicableText;
	/**
	 * Labels for the id/time row, indexed by the symbolIndex passed to setLogDetail.
	 */
	private final String[] mSymbols;
	/**
	 * Replaced in initializeNonEmptyRows by a fixed-size list, read once by clearAllRows.
	 */
	private List<LogDetailItemRowView> mNonEmptyRows = new ArrayList<>();
	private final SectionHolderUtils mSectionHolderUtils;

	private final LogDetailItemRowView mIdTimeRowView;
	private final LogDetailItemRowView mTypeRowView;
	private final LogDetailItemRowView mEventCodeRowView;
	private final LogDetailItemRowView mLocationRowView;
	private final LogDetailItemRowView mRecordOriginRowView;
	private final LogDetailItemRowView mOdometerRowView;
	private final LogDetailItemRowView mElapsedEngineHoursRowView;
	private final LogDetailItemRowView mEngineHoursRowView;
	private final LogDetailItemRowView mRecordStatusRowView;
	private final LogDetailItemRowView mSequenceIdRowView;
	private final LogDetailItemRowView mCommentRowView;
	private final LogDetailItemRowView mCommentOneRowView;
	private final LogDetailItemRowView mCommentTwoRowView;
	private final LogDetailItemRowView mLogDetailNewCycleUsedRowView;

	private final LogDetailItemRowView mLatitudeRowView;
	private final LogDetailItemRowView mLongitudeRowView;
	/**
	 * Set in the constructor to either the miles row or the kilometres row; the other row stays
	 * hidden for the holder's lifetime.
	 */
	private final LogDetailItemRowView mAccumulatedVehicleUnitsRowView;

	public LogViewDetailInspectorHolder(View itemView,
										DriverSession driverSession,
	                                    List<ILogDetailAdapter.OnItemClickListener> listeners,
										EldDataHelper eldDataHelper,
										Context context, String[] symbols)
	{
		super(itemView);

		mDriverSession = driverSession;
		mListeners = listeners;
		mEldDataHelper = eldDataHelper;
		mContext = context;
		mNotApplicableText = context.getString(R.string.na);
		mSymbols = symbols;
		mSectionHolderUtils = new SectionHolderUtils();

		mIdTimeRowView = itemView.findViewById(R.id.log_detail_id_row);
		mTypeRowView = itemView.findViewById(R.id.log_detail_event_type_row);
		mEventCodeRowView = itemView.findViewById(R.id.log_detail_event_code_row);
		mLocationRowView = itemView.findViewById(R.id.log_detail_location_row);
		mRecordOriginRowView = itemView.findViewById(R.id.log_detail_record_origin_row);
		mOdometerRowView = itemView.findViewById(R.id.log_detail_odometer_row);
		mElapsedEngineHoursRowView = itemView.findViewById(R.id.log_detail_elapsed_engine_hours_row);
		mEngineHoursRowView = itemView.findViewById(R.id.log_detail_engine_hours_row);
		mRecordStatusRowView = itemView.findViewById(R.id.log_detail_record_status_row);
		mSequenceIdRowView = itemView.findViewById(R.id.log_detail_sequence_id_row);
		mCommentRowView = itemView.findViewById(R.id.log_detail_comment_row);
		mCommentOneRowView = itemView.findViewById(R.id.log_detail_comment_one);
		mCommentTwoRowView = itemView.findViewById(R.id.log_detail_comment_two);
		mLogDetailNewCycleUsedRowView =  itemView.findViewById(R.id.log_detail_new_cycle_used);

		mLatitudeRowView =  itemView.findViewById(R.id.log_detail_location_latitude_row);
		mLongitudeRowView =  itemView.findViewById(R.id.log_detail_location_longitude_row);

		//Show the accumulated vehicle kilometers row under Canadian rules with km units, otherwise the miles row
		LogDetailItemRowView logDetailItemRowViewMile = itemView.findViewById(R.id.log_detail_acc_vehicle_miles_row);
		LogDetailItemRowView logDetailItemRowViewKm = itemView.findViewById(R.id.log_detail_acc_vehicle_kilometers_row);
		// Decided once at construction from the session's last HOS result, so later changes to
		// rule set or unit do not reach holders already created. A null result falls back to
		// miles.
		if(mDriverSession.getLastHOSResults() != null && mDriverSession.getLastHOSResults().isCanadianRule() && mDriverSession.isDriversUnitOfDistanceKm())
		{
			mAccumulatedVehicleUnitsRowView =   logDetailItemRowViewKm;
			logDetailItemRowViewMile.setVisibility(View.GONE);
		}
		else
		{
			mAccumulatedVehicleUnitsRowView =   logDetailItemRowViewMile;
			logDetailItemRowViewKm.setVisibility(View.GONE);
		}

		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final int adapterPosition = getAdapterPosition();

				// NO_POSITION means the holder is not bound to an adapter item, so the click is
				// dropped instead of reporting a stale position.
				if (adapterPosition != RecyclerView.NO_POSITION)
				{
					// Every listener in the list gets the same view and position, in list order.
					for (final ILogDetailAdapter.OnItemClickListener onItemClickListener : mListeners)
					{
						onItemClickListener.onItemClick(v, adapterPosition);
					}
				}
			}
		});

		// Must run after mAccumulatedVehicleUnitsRowView is assigned. Called earlier, the list
		// would hold null for that row and clearAllRows would throw.
		initializeNonEmptyRows();
		clearAllRows();
	}

	private void initializeNonEmptyRows()
	{
		mNonEmptyRows = Arrays.asList(
				mIdTimeRowView, mTypeRowView, mEventCodeRowView, mLocationRowView, mRecordOriginRowView,
				mAccumulatedVehicleUnitsRowView, mOdometerRowView, mElapsedEngineHoursRowView, mEngineHoursRowView,
				mRecordStatusRowView, mSequenceIdRowView, mCommentRowView, mCommentOneRowView, mCommentTwoRowView,
				mLogDetailNewCycleUsedRowView, mLatitudeRowView, mLongitudeRowView);
	}

	private void clearAllRows()
	{
		// Iterates a copy of the row list. Only the texts are blanked; visibility is left to
		// hideOptionalRows.
		final List<LogDetailItemRowView> clearRows = new ArrayList<>();
		clearRows.addAll(mNonEmptyRows);

		for (final LogDetailItemRowView rowView : clearRows)
		{
			rowView.setValueText("");
		}
	}

	/**
	 * symbolIndex must be a valid index into mSymbols. Entries that are not IInspectorDisplayInfo
	 * show only the id/time row.
	 */
	@Override
	public void setLogDetail(final int symbolIndex, final IDriverLogEntry inspectorItem, final boolean isEditable, final int rowIndex, final boolean isKmSetInPreference)
	{
		String symbol;

		symbol = mSymbols[symbolIndex];

		mIdTimeRowView.setLabelText(symbol);
		// The pattern has no AM/PM field.
		final String idTime = DTUtils.toLocal(inspectorItem.getTimestamp()).toString("hh:mm:ss");
		mIdTimeRowView.setValueText(idTime);

		// Runs after the id/time row is set and before any reveal, so rows from a previously bound
		// entry never stay visible.
		hideOptionalRows();

		if (inspectorItem instanceof IInspectorDisplayInfo)
		{
			IInspectorDisplayInfo displayInfo = (IInspectorDisplayInfo) inspectorItem;

			// Location falls back in order: the geo tag distance text in the preferred unit, then
			// the manual location, then N/A.
			String locationText = getDefaultValue();

			if (inspectorItem instanceof IDriverLogEntryLocation)
			{
				IDriverLogEntryLocation locationData = (IDriverLogEntryLocation) inspectorItem;

				final String geography = GeoUtils.convertGeoTagDistance(locationData.getLocation(), isKmSetInPreference ? GeoConstants.DistanceUnits.KILOMETERS : GeoConstants.DistanceUnits.MILES);
				if (StringUtils.hasContent(geography))
				{
					locationText = geography;
				}
				else
				{
					final String outOfRange = locationData.getManualLocation();
					if (StringUtils.hasContent(outOfRange))
					{
						locationText = outOfRange;
					}
				}
			}

			// Revealed for every display-info entry, even when the text is N/A.
			setTextAndReveal(mLocationRowView, locationText);

			// Event type 45 is a remark entry
			if (inspectorItem.getEventType() == 45)
			{
				// Any entry with this event type must implement IRemarkDriverLogEntry, or the cast
				// throws ClassCastException.
				setTextAndReveal(mTypeRowView, mSectionHolderUtils
						.getRemarkEventText((IRemarkDriverLogEntry) inspectorItem, displayInfo.getInspectionLabel()));
			}
			else
			{
				setTextAndReveal(mTypeRowView, displayInfo.getInspectionLabel());
			}

			// Fills the ELD rows for ELD data, but a work-time extension entry qualifies only when
			// it is an off-duty deferral.
			if (displayInfo instanceof IEldData &&
					((inspectorItem instanceof IWorkTimeExtDriverLogEntry && ((IWorkTimeExtDriverLogEntry) inspectorItem).isOffDutyDeferral()) ||
					!(inspectorItem instanceof IWorkTimeExtDriverLogEntry)))
			{
				final IEldData eldData = (IEldData) inspectorItem;
				setTextAndReveal(mEventCodeRowView, String.format(Locale.getDefault(), "%1$d", eldData.getEventCode()));

				final String sequenceId = DataElementDictionary.getSequenceId(eldData.getSequenceId());
				setTextAndReveal(mSequenceIdRowView, sequenceId);

				// Both start as N/A. A branch sets a text to empty to keep its row hidden, or to a
				// value to show it.
				String engineHoursText = getDefaultValue();
				String odometerText = getDefaultValue();

				// Operating zone changes leave both texts at N/A, so the odometer and engine-hours
				// rows show N/A.
				if (inspectorItem instanceof IOperatingZoneChangeDriverLogEntry)
				{
					final String recordStatus = mSectionHolderUtils.getRecordStatusString(
							inspectorItem.getRecordStatus(), mContext);
					setTextAndReveal(mRecordStatusRowView, recordStatus);
				}
				else if (inspectorItem instanceof ICycleChangeDriverLogEntry)
				{
					final ICycleChangeDriverLogEntry cycleChangeDriverLogEntry = (ICycleChangeDriverLogEntry) inspectorItem;
					setTextAndReveal(mCommentOneRowView, cycleChangeDriverLogEntry.getCycleChangeComment());
					setTextAndReveal(mLogDetailNewCycleUsedRowView, String.valueOf(
							cycleChangeDriverLogEntry.getNewCycleUsedId()));
					final String recordStatus = mSectionHolderUtils.getRecordStatusString(
							cycleChangeDriverLogEntry.getRecordStatus(), mContext);
					setTextAndReveal(mRecordStatusRowView, recordStatus);

					int recordOrigin = mEldDataHelper.getRecordOrigin(inspectorItem);
					final String originString = mSectionHolderUtils.getRecordOriginString(recordOrigin, mContext);
					setTextAndReveal(mRecordOriginRowView, originString);

					// Empty texts keep the odometer and engine-hours rows hidden for cycle
					// changes.
					engineHoursText = "";
					odometerText = "";
				}
				else if (!(eldData instanceof IDutyStatusDriverLogEntry) && !(inspectorItem instanceof IIntermediateDriverLogEntry))
				{
					// Groups as (neither yard move nor personal conveyance) or km preference. Yard
					// move and personal conveyance entries get in only when kilometres are
					// preferred, and then show the odometer but never engine hours.
					if (!(eldData instanceof IYardMoveDriverLogEntry) && !(inspectorItem instanceof IPersonalConveyanceDriverLogEntry) || isKmSetInPreference)
					{
						if((inspectorItem instanceof IPersonalConveyanceDriverLogEntry || inspectorItem instanceof IYardMoveDriverLogEntry))
						{
							engineHoursText = "";
						}
						else
						{
							// Only a positive value is shown, so zero and -1 leave N/A. For
							// example, 1234.56 hours formats as 1234.6, using the default locale's
							// decimal mark.
							if (eldData.getEngineHours() != -1 && eldData.getEngineHours() > 0)
							{
								engineHoursText = String.format(Locale.getDefault(), "%1$.1f", eldData.getEngineHours());
							}
						}

						if (eldData.getOdometer() != -1 && eldData.getOdometer() > 0)
						{
							double distance;
							float odometerInMiles = eldData.getOdometer();
							// Same rule-and-unit test as the constructor: a Canadian rule with km
							// units converts the stored miles through GeoUtils.milesToKm, and
							// anything else shows miles.
							if (mDriverSession.getLastHOSResults() != null && mDriverSession.getLastHOSResults().isCanadianRule() &&
									mDriverSession.isDriversUnitOfDistanceKm())
							{
								distance = GeoUtils.milesToKm(odometerInMiles);
							}
							else
							{
								distance = odometerInMiles;
							}

							// Zero decimals round to a whole unit, so a distance of 1234.6 prints
							// as 1235.
							odometerText = String.format(Locale.getDefault(), "%1$.0f", distance);
						}
					}
					else
					{
						engineHoursText = "";
						odometerText = "";
					}
				}
				else
				{
					engineHoursText = "";
					odometerText = "";
				}

				// Empty text keeps the row hidden; N/A or a real value reveals it.
				if (!odometerText.equals(""))
				{
					setTextAndReveal(mOdometerRowView, odometerText);
				}

				if (!engineHoursText.equals(""))
				{
					setTextAndReveal(mEngineHoursRowView, engineHoursText);
				}

				// Only duty-status ELD data fills the comment, accumulated distance, elapsed
				// hours, status and origin rows.
				if (eldData instanceof IEldDutyStatusData)
				{
					final IEldDutyStatusData dlData = (IEldDutyStatusData) eldData;

					setTextAndReveal(mCommentRowView, dlData.getComment());

					float miles = dlData.getMilesSinceEngineOn();
					double accumulatedDistance;
					if(mDriverSession.getLastHOSResults() != null && mDriverSession.getLastHOSResults().isCanadianRule() &&
							mDriverSession.isDriversUnitOfDistanceKm()){
						accumulatedDistance = GeoUtils.milesToKm(miles);
					}else
					{
						accumulatedDistance = miles;
					}
					accumulatedDistance = NumberUtils.roundDouble(accumulatedDistance, 0);

					String tempText = "";
					// A negative result leaves empty text, but the row is still revealed below
					// with that empty text.
					if (accumulatedDistance >= 0)
						tempText = String.format(Locale.getDefault(), "%1$.0f", accumulatedDistance);

					// The first matching type supplies comment one and comment two. Other
					// duty-status data leaves both rows hidden from hideOptionalRows.
					if(eldData instanceof IYardMoveDriverLogEntry)
					{
						IYardMoveDriverLogEntry yardMoveDriverLogEntry = (IYardMoveDriverLogEntry) inspectorItem;
						setTextAndRevealMultipleComments(yardMoveDriverLogEntry.getYardMoveCommentOne(), yardMoveDriverLogEntry.getYardMoveCommentTwo());
					}
					else if(eldData instanceof IPersonalConveyanceDriverLogEntry)
					{
						IPersonalConveyanceDriverLogEntry personalConveyanceDriverLogEntry = (IPersonalConveyanceDriverLogEntry) inspectorItem;
						setTextAndRevealMultipleComments(personalConveyanceDriverLogEntry.getPersonalConveyanceCommentOne(), personalConveyanceDriverLogEntry.getPersonalConveyanceCommentTwo());
					}
					else if(eldData instanceof IDutyStatusDriverLogEntry)
					{
						IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) inspectorItem;
						setTextAndRevealMultipleComments(dutyStatusDriverLogEntry.getDutyStatusChangeCommentOne(), dutyStatusDriverLogEntry.getDutyStatusChangeCommentTwo());
					}

					setTextAndReveal(mAccumulatedVehicleUnitsRowView, tempText);

					// Same pattern at one decimal: 2.34 hours shows as 2.3, and a negative value
					// leaves the row visible but empty.
					double hours = NumberUtils.roundDouble(dlData.getEngineHoursSinceEngineOn(), 1);

					tempText = "";
					if (hours >= 0)
						tempText = String.format(Locale.getDefault(), "%1$.1f", hours);

					setTextAndReveal(mElapsedEngineHoursRowView, tempText);

					final String recordStatus = mSectionHolderUtils.getRecordStatusString(
							dlData.getRecordStatus(), mContext);
					setTextAndReveal(mRecordStatusRowView, recordStatus);

					// getRecordOrigin picks its getter from the entry's first matching ELD
					// interface.
					int recordOrigin = mEldDataHelper.getRecordOrigin(inspectorItem);
					final String originString = mSectionHolderUtils.getRecordOriginString(recordOrigin, mContext);
					setTextAndReveal(mRecordOriginRowView, originString);
				}
			}
		}
	}

	private String getDefaultValue()
	{
		return mNotApplicableText;
	}

	/**
	 * A comment with no content hides its row instead of showing empty text.
	 */
	private void setTextAndRevealMultipleComments(final String commentOne, final String commentTwo)
	{
		if (StringUtils.hasContent(commentOne))
		{
			setTextAndReveal(mCommentOneRowView, commentOne);
		}
		else
		{
			mCommentOneRowView.setVisibility(View.GONE);
		}

		if (StringUtils.hasContent(commentTwo))
		{
			setTextAndReveal(mCommentTwoRowView, commentTwo);
		}
		else
		{
			mCommentTwoRowView.setVisibility(View.GONE);
		}
	}

	/**
	 * Used for every revealed row, so the text is always current before the row becomes visible.
	 */
	private void setTextAndReveal(final LogDetailItemRowView locationRowView, final String locationText)
	{
		locationRowView.setValueText(locationText);
		locationRowView.setVisibility(View.VISIBLE);
	}

	/**
	 * Covers every row except the id/time row, which setLogDetail always fills.
	 */
	private void hideOptionalRows()
	{
		mTypeRowView.setVisibility(View.GONE);
		mLocationRowView.setVisibility(View.GONE);
		mEventCodeRowView.setVisibility(View.GONE);
		mRecordOriginRowView.setVisibility(View.GONE);
		mAccumulatedVehicleUnitsRowView.setVisibility(View.GONE);
		mOdometerRowView.setVisibility(View.GONE);
		mElapsedEngineHoursRowView.setVisibility(View.GONE);
		mEngineHoursRowView.setVisibility(View.GONE);
		mRecordStatusRowView.setVisibility(View.GONE);
		mLogDetailNewCycleUsedRowView.setVisibility(View.GONE);
		mLatitudeRowView.setVisibility(View.GONE);
		mLongitudeRowView.setVisibility(View.GONE);
		mSequenceIdRowView.setVisibility(View.GONE);
		mCommentRowView.setVisibility(View.GONE);
		mCommentOneRowView.setVisibility(View.GONE);
		mCommentTwoRowView.setVisibility(View.GONE);
	}
}
