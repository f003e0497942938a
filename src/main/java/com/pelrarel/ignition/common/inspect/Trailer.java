/*
 * Holds one trailer's name, plate, state, id, type id, pre-inspection flag, driver id and unlisted
 * flag. It moves them through Android Parcels, a slash-separated record and a semicolon-separated
 * key=value string. The resolved ITrailerType itself is never written out. It is looked up from
 * VehicleApplication by type id after unparcelling, in fromString, and lazily in getTrailerType.
 * writeToParcel and the Parcel constructor must keep the same order of fields.
 */
package com.pelrarel.ignition.common.inspect;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.common.contract.inspect.ITrailerType;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.HashMap;
import java.util.Map;

public class Trailer implements ITrailer {

	private static final long serialVersionUID = -762109126762454056L;

	/**
	 * Required by Parcelable to rebuild trailers through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<Trailer> CREATOR = new Parcelable.Creator<Trailer>() {
		@Override
		public Trailer createFromParcel(Parcel source) {
			return new Trailer(source);
		}

		@Override
		public Trailer[] newArray(int size) {
			return new Trailer[size];
		}
	};
	
	/**
	 * Keys recognized by buildTrailer and read by the map constructor.
	 */
	private static final String NAME = "trln";
	private static final String STATE = "trls";
	private static final String PLATE = "trlp";
	private static final String ID = "trlid";
	private static final String TYPE_ID = "trtid";
	
	private String mName;
	private String mPlate;
	private String mState;
	private String mId;
	private String mTrailerTypeId;
	private ITrailerType mTrailerType;
	private boolean mIsPreInspectionDone;
	private String mDriverId = "";
	private boolean mIsUnlisted;

	private static final String SEPARATOR = "/";

	/**
	 * Reads in exactly the order writeToParcel writes. The generateTrailerType call between reads
	 * does not touch the parcel.
	 */
	private Trailer(Parcel parcel) {
		mName = parcel.readString();
		mPlate = parcel.readString();
		mState = parcel.readString();
		mId = parcel.readString();
		mTrailerTypeId = parcel.readString();
		
		// The flag travels as a one-element boolean array to match the writer.
		boolean[] preInspectionArr = new boolean[1];
		parcel.readBooleanArray(preInspectionArr);
		mIsPreInspectionDone = preInspectionArr[0];
		mDriverId = parcel.readString();
		
		generateTrailerType();
		mIsUnlisted = (parcel.readByte() == 1);
	}

	/**
	 * The type id is set to "", so no trailer type is resolved. The driver id keeps its field
	 * initializer "".
	 */
	public Trailer(String pName, String pPlate, String pState, String pId) {
		setName(pName);
		setPlate(pPlate);
		setState(pState);
		setId(pId);
		setTrailerTypeId("");
		setPreInspectionDone(false);
		mIsUnlisted = false;
	}

	/**
	 * A missing key leaves that field null. The driver id stays "", both flags stay false, and the
	 * trailer type waits for getTrailerType.
	 */
	public Trailer(Map<String, String> values) {
		mId = values.get(ID);
		mName = values.get(NAME);
		mPlate = values.get(PLATE);
		mState = values.get(STATE);
		mTrailerTypeId = values.get(TYPE_ID);
	}

	/**
	 * Id "0" matches the default id in getNewPropertyMap.
	 */
	public Trailer() {
		this("", "", "", "0");
	}

	public Trailer(String pName, String pPlate) {
		this(pName, pPlate, "", "");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mPlate);
		dest.writeString(mState);
		dest.writeString(mId);
		dest.writeString(mTrailerTypeId);
		
		boolean[] preInspectionArr = new boolean[1];
		preInspectionArr[0] = mIsPreInspectionDone;
		dest.writeBooleanArray(preInspectionArr);
		dest.writeString(mDriverId);
		
		// Read back as true only when the byte equals 1.
		dest.writeByte((byte) (mIsUnlisted ? 1 : 0));
		
	}

	@Override
	/** Format: Name/Plate/State/Id/Type Id/Pre-inspection done/Driver Id/Unlisted */
	public String toString() {
		// A value containing "/" would shift later fields when fromString reads this record back.
		StringBuilder sb = new StringBuilder(20);
		sb.append(mName).append(SEPARATOR);
		sb.append(mPlate).append(SEPARATOR);
		sb.append(mState).append(SEPARATOR);
		sb.append(mId).append(SEPARATOR);
		sb.append(mTrailerTypeId).append(SEPARATOR);
		sb.append(mIsPreInspectionDone?"1":"0").append(SEPARATOR);
		sb.append(mDriverId).append(SEPARATOR);
		// The unlisted flag is written here and fromString reads it back from index 7.
		sb.append(!mIsUnlisted?"0":"1");
		return sb.toString();
	}

	/**
	 * Uses "#" and omits the driver id and unlisted flag, so it cannot be read by fromString.
	 */
	public String toShortString() {
		StringBuilder sb = new StringBuilder(20);
		sb.append(mName).append("#");
		sb.append(mPlate).append("#");
		sb.append(mState).append("#");
		sb.append(mId).append("#");
		sb.append(mTrailerTypeId).append("#");
		sb.append(mIsPreInspectionDone?"1":"0");
		return sb.toString().trim();
	}
	
	@Override
	/** Format: Name/Plate/State/Id/Type Id/Pre-inspection done/Driver Id/Unlisted */
	public boolean fromString(String value) {
		String[] splitted = StringUtils.split(value, SEPARATOR.charAt(0));
		if (splitted != null && splitted.length >= 1) 
		{
			for (int index = 0; index < splitted.length; ++index) 
			{
				String attr = splitted[index];
				switch (index) {
				case 0:
					mName = attr;
					break;
				case 1:
					mPlate = attr;
					break;
				case 2:
					mState = attr;
					break;
				case 3:
					mId = attr;
					break;
				case 4:
					mTrailerTypeId = attr;
					break;

				case 5:
					mIsPreInspectionDone = StringUtils.toBoolean(attr, false);
					break;

				case 6:
					mDriverId = attr;
					break;

				case 7:
					mIsUnlisted = StringUtils.toBoolean(attr, false);
					break;
				}
			}
		}
		
		// With an empty type id, any previously resolved trailer type is kept.
		if(StringUtils.hasContent(mTrailerTypeId)){
			mTrailerType = VehicleApplication.getInstance().getTrailerType(mTrailerTypeId);
		}		
		
	    // Success depends only on the name. A record with an empty first field returns false even
	    // after other fields were changed.
	    return StringUtils.hasContent(mName);
	}

	/**
	 * @return name (and) plate if present
	 */
	public String getFullName() {
		// For example, name T9, plate ABC and state TX give "T9 (ABC) TX". The state is shown only
		// when a plate is present.
		StringBuilder sb = new StringBuilder(mName);
		if (StringUtils.hasContent(mPlate)) {
			sb.append(" (").append(mPlate).append(")");
			if (StringUtils.hasContent(mState)) {
				sb.append(" ").append(mState);
			}
		}
		return sb.toString();
	}

	public String getName() {
		return mName;
	}

	public void setName(String pName) {
		mName = StringUtils.notNullStr(pName);
	}

	public String getPlate() {
		return mPlate;
	}

	public void setPlate(String pPlate) {
		mPlate = StringUtils.notNullStr(pPlate);
	}
	
	public String getState() {
		return mState;
	}

	public void setState(String pState) {
		mState = StringUtils.notNullStr(pState);
	}

	public String getId() {
		return mId;
	}

	public void setId(String pId) {
		mId = StringUtils.notNullStr(pId);
	}
	
	/**
	 * Defaults for buildTrailer, so each of the five keys is always present in the map.
	 */
	private static Map<String, String> getNewPropertyMap(){
		Map<String, String> map = new HashMap<String, String>();
		map.put(ID, "0");
		map.put(NAME, "");
		map.put(PLATE, "");
		map.put(STATE, "");
		map.put(TYPE_ID, "");
		return map;
	}
	
	/**
	 * For example, "trlid=5;trln=T9" yields id 5 and name T9 with the other fields at their
	 * defaults. xmlValue must not be null.
	 */
	public static ITrailer buildTrailer(String xmlValue){
		Map<String, String> map = getNewPropertyMap();
		String[] trailerValues = xmlValue.split(";");
		boolean valid = false;
		for (String keyValue : trailerValues) {
			String[] splittedKeyValue = keyValue.split("=");
			// Pairs without exactly one "=" are skipped, and unrecognized keys are ignored.
			if(splittedKeyValue.length==2){
				if(map.containsKey(splittedKeyValue[0])){
					map.put(splittedKeyValue[0], splittedKeyValue[1]);
					valid = true;
				}
			}
		}
		// Returns null when no recognized pair was found.
		if(valid)
			return new Trailer(map);
		else
			return null;
	}

	@Override
	public String getDriverId() {
		return mDriverId;
	}

	@Override
	public void setDriverId(String driverId) {
		// Stored as given, without notNullStr.
		mDriverId = driverId;		
	}

	@Override
	public boolean isPreInspectionDone() {
		return mIsPreInspectionDone;
	}

	@Override
	public void setPreInspectionDone(boolean isPreInspectionDone) {
		mIsPreInspectionDone = isPreInspectionDone;
	}

	@Override
	public String getTrailerTypeId() {
		return mTrailerTypeId;
	}

	@Override
	public void setTrailerTypeId(String trailerTypeId) {
		mTrailerTypeId = trailerTypeId;
	}

	@Override
	public ITrailerType getTrailerType() {
		// Resolves on first use. The result stays null while the type id is empty.
		if (mTrailerType == null){
			generateTrailerType();
		}
		return mTrailerType;
	}

	@Override
	public void setTrailerType(ITrailerType trailerType) {
		mTrailerType = trailerType;
	}

	@Override
	public void generateTrailerType() {
		// An empty type id leaves the current trailer type unchanged.
		if(!StringUtils.isEmpty(mTrailerTypeId)){
			mTrailerType = VehicleApplication.getInstance().getTrailerType(mTrailerTypeId);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean isUnlisted() {
		return mIsUnlisted;
	}

	@Override
	public void setIsUnlisted(boolean isUnlisted) {
		mIsUnlisted = isUnlisted;
	}
}
