/*
 * Trailer-specific type that parses exactly as TransportationType does and adds the ITrailerType
 * contract.
 */
package com.pelrarel.ignition.common.inspect;

import com.dorderix.common.contract.inspect.ITrailerType;
import com.pelrarel.ignition.common.inspect.parser.TransportationCategoryType;

public class TrailerType extends TransportationType implements ITrailerType {

	@Override
	public boolean parseFromType(TransportationCategoryType trailerType) {
		return super.parseFromType(trailerType);
	}

}
