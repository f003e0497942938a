/*
 * Vehicle-specific type that parses exactly as TransportationType does.
 */
package com.pelrarel.ignition.common.inspect;

import com.pelrarel.ignition.common.inspect.parser.TransportationCategoryType;

public class VehicleType extends TransportationType {

	@Override
	public boolean parseFromType(TransportationCategoryType vehicleType) {
		return super.parseFromType(vehicleType);
	}

}
