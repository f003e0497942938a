/*
 * Represents one tractor or trailer entry in a pre-, mid- or post-trip inspection list, and turns
 * it into a localized menu label. Identity (name, Bluetooth address, trailer, tractor flag),
 * inspection type and trailer inspection mode are fixed at construction. GPS, state code,
 * odometer, defects, report form and safety flag are filled in afterwards through setters. Only
 * the fixed fields travel through the Parcel, so a parcelled copy reverts the rest to their field
 * initializers. toString reads the Context from Container, tractor names from Fleet and the
 * trailer pre/post-off switches from the DvirModule in Config on every call.
 */
package com.pelrarel.ignition.common.inspect;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.common.contract.inspect.ITrailerType;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;

/**
 * Common Inspection Item.
 */
public class InspectionItem implements Parcelable
{
	private static final String LOG_TAG = "InspectionItem";
	
	/**
	 * Values for mTrailerInspectionMode; toString tests only LAST_TRAILER, NEW_TRAILER_PART_NAME
	 * and NEW_TRAILER_FREE_INPUT, so the other values produce no mode-specific label there.
	 */
	public static final int TRAILER_INSPECTION_MODE_NONE = 0;
	public static final int TRAILER_INSPECTION_MODE_LAST_TRAILER = 1;
	public static final int TRAILER_INSPECTION_MODE_NEW_TRAILER_PART_NAME = 2;
	public static final int TRAILER_INSPECTION_MODE_NEW_TRAILER_FREE_INPUT = 3;
	public static final int TRAILER_HOOK_MODE = 4;
	public static final int TRAILER_DROP_MODE = 5;
	/**
	 * Default for mStateCodeForVehicleInspection until setStateCodeForVehicleInspection stores a
	 * real code.
	 */
	public static final int INVALID_STATE_CODE = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
	
	private String mName;
	private String mBtAddress;
	private ITrailer mTrailer;
	private boolean mTractor;
	private String mManualLocation = "";
	private boolean mHasValidGps;
	/**
	 * Matched by the predicates below as 0 mid, 1 pre and 2 post; any other value matches none of
	 * them, and toString then takes its tractor post-trip branch.
	 */
	private int mInspectionType;
	private GpsLocation mGpsLocationForInspection;
	private int mStateCodeForVehicleInspection = INVALID_STATE_CODE;
	private boolean mHasCachedMobileGpsLocation = false;
	private int mTrailerInspectionMode;
	private float mOdometer = 0.0f;
	private IFormMessage mReportFormMessage;
	private List<String> mDefects;
	/**
	 * Starts true and stays true unless a caller sets it.
	 */
	private boolean mIsSafeToOperate = true;
	
	/**
	 * Name and address go through StringUtils.notNullStr, and toString later calls
	 * mBtAddress.length() directly, so it relies on the value stored here.
	 */
	public InspectionItem(int inspectionType, boolean isTractor, String name, String bluetoothAddress, ITrailer trailer, int trailerInspectionMode)
	{
		super();
		setName(name);
		setBtAddress(bluetoothAddress);
		setTrailer(trailer);
		setTractor(isTractor);
		setInspectionType(inspectionType);
		mTrailerInspectionMode = trailerInspectionMode;
	}
	
	public InspectionItem(int inspectionType, boolean isTractor, String name, String bluetoothAddress, ITrailer trailer)
	{
		// With mode NONE, a trailer item on a pre-trip inspection gets an empty label, since none
		// of the pre-trip branches in toString appends text for mode 0.
		this(inspectionType, isTractor, name, bluetoothAddress, trailer, TRAILER_INSPECTION_MODE_NONE);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other misaligns every following field.
	 */
	public InspectionItem(Parcel in)
	{
		mName = in.readString();
		mBtAddress = in.readString();
		mTrailer = in.readParcelable(Trailer.class.getClassLoader());
		// The tractor flag was written as a one-element boolean array, so it is read back the same
		// way.
		boolean[] bIsTractor = new boolean[1];
		in.readBooleanArray(bIsTractor);
		mTractor = bIsTractor[0];
		mInspectionType = in.readInt();
		mTrailerInspectionMode = in.readInt();
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(mName);
		dest.writeString(mBtAddress);
		dest.writeParcelable(mTrailer, flags);
		dest.writeBooleanArray(new boolean[] { mTractor } );
		dest.writeInt(mInspectionType);
		dest.writeInt(mTrailerInspectionMode);
	}
	
	public static final Parcelable.Creator<InspectionItem> CREATOR
			= new Parcelable.Creator<InspectionItem>() 
	{
		public InspectionItem createFromParcel(Parcel in) 
		{
			return new InspectionItem(in);
		}
	
		public InspectionItem[] newArray(int size) 
		{
			return new InspectionItem[size];
		}
	};
	
	/**
	 * Localize all content that may change dynamically by the user.
	 * @return The string for the current choice.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		final Context context = Container.getInstance().resolve(Context.class);
		
		//all post inspections not required to post the hooked trailers can just display one line entry. 
		if(mTractor)
		{
			// Pre and mid tractor entries show the tractor name looked up by Bluetooth address; an
			// empty address means no known tractor and gives the "new tractor" label instead.
			if(isPreInspection() || isMidInspection())
			{
				if(mBtAddress.length() > 0)
				{
					if (isMidInspection()) {
						sb.append(context.getString(R.string.dvir_inspect_menu_midday, 
							context.getString(R.string.inspection_upper_case_vehicle),
							Fleet.getInstance().getTractorName(mBtAddress)));
					}
					else {
						sb.append(context.getString(R.string.inspection_hos_menu_pre_tractor, 
								Fleet.getInstance().getTractorName(mBtAddress)));
					}
				}
				else
				{
					sb.append(context.getString(R.string.inspection_hos_menu_pre_new_tractor));
				}
			}
			else //the final else case is for post-trip
			{
				sb.append(context.getString(R.string.inspection_hos_menu_post_tractor, 
						Fleet.getInstance().getTractorName(mBtAddress)));
			}
		}
		else
		{
			final String trailerStr = getTrailerTypeName();
			final DvirModule dvirModule = Config.getInstance().getDvirModule();
			final boolean bIsTrailerPreInspectionOff = dvirModule.isTrailerPreInspectionOFF();
			final boolean bIsTrailerPostInspectionOff = dvirModule.isTrailerPostInspectionOFF();

			// default to the post-trip trailer entry
			int nStringResourceID = R.string.inspection_hos_menu_post_trailer;

			// Example: a pre-trip trailer with trailer pre-inspection off uses the hook-trailer
			// text; a post-trip trailer with post-inspection off uses the drop text; a mid-trip
			// trailer keeps the post-trailer default.
			if( bIsTrailerPreInspectionOff && isPreInspection() )
				nStringResourceID = R.string.inspection_hos_menu_prev_hook_trailer;
			else if( isPreInspection() )
				nStringResourceID = R.string.inspection_hos_menu_prev_pre_trailer;
			else if( bIsTrailerPostInspectionOff && isPostInspection() )
				nStringResourceID = R.string.dvir_drop_trailer;

			if(isPreInspection() || isMidInspection()) 
			{
				// Checked before the mid-trip test, so a mid-trip item in LAST_TRAILER mode is
				// formatted with nStringResourceID, which is still the post-trailer text.
				if (isLastPreTrailer()) {
					sb.append(context.getString(nStringResourceID, trailerStr, mName));
				}
				else {
					if (isMidInspection()) {
						sb.append(context.getString(R.string.dvir_inspect_menu_midday, trailerStr, mName));
					}
					else {
						// New-trailer modes have no name yet, so the selection-method label takes
						// the first format slot and the name slot gets an empty string.
						if((TRAILER_INSPECTION_MODE_NEW_TRAILER_PART_NAME == mTrailerInspectionMode))
						{
							sb.append(context.getString(nStringResourceID, 
																 context.getString(R.string.inspection_hos_trailer_selection_method_name, trailerStr), 
																 ""));
						}
						else if(TRAILER_INSPECTION_MODE_NEW_TRAILER_FREE_INPUT == mTrailerInspectionMode)
						{
							sb.append(context.getString(nStringResourceID, 
																 context.getString(R.string.inspection_hos_trailer_selection_method_unlisted, trailerStr), 
																 ""));
						}
					}
				}
			}
			else if( bIsTrailerPostInspectionOff )
			{
				// Post-trip with trailer post-inspection off is built by concatenation, giving
				// "<drop text>: <type> <name>" rather than a format resource.
				sb.append( context.getString( R.string.dvir_drop_trailer ) );
				sb.append( ": " );
				sb.append( trailerStr );
				sb.append( " " );
				sb.append( mName );
			}
			else
			{
				// Remaining trailer cases, normally post-trip, format the chosen resource with
				// trailer type and name.
				sb.append(context.getString(nStringResourceID, trailerStr, mName));
			}
		}
		
		return sb.toString();
	}
	
	public String getName() {
		return mName;
	}

	private void setName(String mName) 
	{
		this.mName = StringUtils.notNullStr(mName);
	}

	public String getBtAddress() {
		return mBtAddress;
	}

	public void setBtAddress(String mBtAddress) 
	{
		this.mBtAddress = StringUtils.notNullStr(mBtAddress);
	}

	public ITrailer getTrailer() {
		return mTrailer;
	}

	public void setTrailer(ITrailer mTrailer) {
		this.mTrailer = mTrailer;
	}
	
	public boolean isPreInspection() {
		return(mInspectionType == 1);
	}

	public boolean isMidInspection() {
		return(mInspectionType == 0);
	}
	
	public boolean isPostInspection() {
		return (mInspectionType == 2);
	}

	public boolean isTractor() {
		return mTractor;
	}

	private void setTractor(boolean mTractor) {
		this.mTractor = mTractor;
	}
	public boolean isLastPreTrailer()
	{
		return (TRAILER_INSPECTION_MODE_LAST_TRAILER == mTrailerInspectionMode);
	}
	private void setInspectionType(int inspectionType)
	{
		mInspectionType = inspectionType;
	}

	public int getInspectionType()
	{
		return mInspectionType;
	}
	
	/**
	 * Falls back to the localized generic "trailer" word when there is no trailer or the trailer
	 * has no type.
	 */
	private String getTrailerTypeName() {
		String trailerStr = Container.getInstance().resolve(Context.class).getString(R.string.inspection_upper_case_trailer);

		if(null != mTrailer)
		{
			ITrailerType trailerType = mTrailer.getTrailerType();
			if(null != trailerType)
			{
				trailerStr = trailerType.getTypeName();
			}
		}
		return trailerStr;
	}

	public String getManualLocation() {
		return mManualLocation;
	}

	public void setManualLocation(String mManualLocation) {
		this.mManualLocation = mManualLocation;
	}

	
	public boolean isValidGps() {
		return mHasValidGps;
	}
	
	public void setHasValidGps(boolean hasValidGps) {
		mHasValidGps = hasValidGps;
	}

	public GpsLocation getGpsLocationForInspection() 
	{
		return mGpsLocationForInspection;
	}

	public void setGpsLocationForInspection(GpsLocation mGpsLocationForInspection) 
	{
		this.mGpsLocationForInspection = mGpsLocationForInspection;

		String sLog = null;
		if (mGpsLocationForInspection != null)
		{
			// Locale.US keeps a dot as the decimal separator in the six-decimal coordinates
			// whatever the device locale is.
			sLog = String.format(Locale.US, "setGpsLocationForInspection(): gpsLocation: lat=%1$.6f, lon=%2$.6f, stateCode=%3$d",
					mGpsLocationForInspection.getLatitude(),
					mGpsLocationForInspection.getLongitude(),
					mGpsLocationForInspection.getStateCode());
		}
		else
			sLog = "setGpsLocationForInspection(): gpsLocation is null";

		Logger.get().i(LOG_TAG, sLog);
	}

	public int getStateCodeForVehicleInspection()
	{
		return mStateCodeForVehicleInspection;
	}

	public void setStateCodeForVehicleInspection(int mStateCodeForVehicleInspection)
	{
		this.mStateCodeForVehicleInspection = mStateCodeForVehicleInspection;

		// Logged so the state code used for the inspection can be traced alongside the GPS log
		// above.
		Logger.get().i(LOG_TAG, String.format(Locale.US, "setStateCodeForVehicleInspection(): stateCode=%1$d", mStateCodeForVehicleInspection));
	}

	public boolean hasCachedMobileGpsLocation() {
		return mHasCachedMobileGpsLocation;
	}

	public void setHasCachedMobileGpsLocation(boolean cachedMobileGpsLocation) {
		this.mHasCachedMobileGpsLocation = cachedMobileGpsLocation;
	}

	public float getOdometer() {
		return mOdometer;
	}

	public void setOdometer(float mOdometer) {
		this.mOdometer = mOdometer;
	}
	
	public IFormMessage getReportFormMessage() {
		return mReportFormMessage;
	}

	public void setReportFormMessage(IFormMessage reportFormMessage) {
		this.mReportFormMessage = reportFormMessage;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to that list show through
	 * getDefectsList.
	 */
	public void setDefectsList(List<String> defectsList) {
		this.mDefects = defectsList;
	}
	
	public List<String> getDefectsList() {
		return mDefects;
	}

	
	/**
	 * The mode has no setter; it is set only by the constructors and the Parcel.
	 */
	public int getTrailerInspectionMode() {
		return mTrailerInspectionMode;
	}

	public boolean isSafeToOperate() {
		return mIsSafeToOperate;
	}

	public void setIsSafeToOperate(boolean isSafeToOperate) {
		this.mIsSafeToOperate = isSafeToOperate;
	}
}
