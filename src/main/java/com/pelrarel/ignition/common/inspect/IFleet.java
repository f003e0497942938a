package com.pelrarel.ignition.common.inspect;

/**
 * Looks up the vehicles of the local Fleet by serial number or Bluetooth address.
 */
public interface IFleet
{
	/**
	 * @return the vehicle with the specified serial number, or null if not in the Fleet
	 */
	Tractor getTractor(long serialNumber);

	/**
	 * @return the vehicle with the specified Bluetooth address, or null if not in the Fleet
	 */
	Tractor getTractorByAddress(String btAddress);

	/**
	 * @return the serial number of the vehicle with the specified Bluetooth address, or 0 if not
	 * in the Fleet
	 */
	long getSerialNumber(String btAddress);
}
