package com.pelrarel.ignition.common.inspect;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.utility.StringUtils;

/**
 * A trailer awaiting inspection, with how it came to the vehicle: hooked (1) or added for
 * inspection (0).
 */
public class InspectTrailer {

	public static final int INSPECT_TYPE_INSPECTED = 0;
	public static final int INSPECT_TYPE_HOOKED = 1;

	private static final String SEPARATOR = "/";

	private ITrailer mTrailer;
	private int mInspectType = INSPECT_TYPE_INSPECTED;

	public ITrailer getTrailer() {
		return mTrailer;
	}

	public void setTrailer(ITrailer trailer) {
		mTrailer = trailer;
	}

	public int getInspectType() {
		return mInspectType;
	}

	public void setInspectTrailerType(int inspectType) {
		mInspectType = inspectType;
	}

	/** Format: the trailer's own string (Name/Plate/.../Unlisted), then /Inspect type */
	@Override
	public String toString() {
		return String.valueOf(mTrailer) + SEPARATOR + mInspectType;
	}

	/**
	 * Reads the format written by toString. The trailer's fields come first; the inspect type
	 * is the field after them and defaults to inspected.
	 *
	 * @return true if a trailer with a name was read
	 */
	public boolean fromString(String value) {
		Trailer trailer = new Trailer();
		if (!trailer.fromString(value)) {
			return false;
		}
		mTrailer = trailer;
		String[] fields = StringUtils.split(value, SEPARATOR.charAt(0));
		mInspectType = (fields != null && fields.length > 8 && "1".equals(fields[8]))
				? INSPECT_TYPE_HOOKED : INSPECT_TYPE_INSPECTED;
		return true;
	}
}
