/*
 * Registration states derived from a phone registration check response.
 */
package com.pelrarel.ignition.common;

public enum RegistrationStatus {
	IVGA,
	Registered, 
	Unactivited, 
	Unregistered, 
	BluetoothUnregisteredPhoneNumberPreImport, 
	BluetoothRegisteredPhoneNumberUsedByOthers ,
	BluetoothRegisteredPhoneNumberNotSame;
}
