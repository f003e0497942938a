/*
 * Outcomes of phone pre-registration and self-registration checks.
 */
package com.pelrarel.ignition.common;

public enum PhoneValidationResult {
	NetworkError,
	Unactivited,
	Registered, 
	UnRegistered,
	CanRegisterd,
	InvalidPin, 
	PhoneNumberFound,
	InvalidPhoneNumber,
	OverBudget
}
