/*
 * Turns registration HTTP exchanges into app-level outcomes. Each method sends a request that
 * fills the caller's response object and then reads its numeric status. getRegistrationStatus maps
 * the status to a RegistrationStatus, or returns null. execute only reports whether the status was
 * STATUS_OK. preRegistration and selfRegistration parse the phone number into a long device id,
 * build their own request, and map the status to a PhoneValidationResult. NetworkError is their
 * fallback for a failed send and for any unmapped status.
 */
package com.pelrarel.ignition.common;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.request.PhoneRegistrationCheckRequest;
import com.pelrarel.ignition.http.request.PreRegisterRequest;
import com.pelrarel.ignition.http.request.SelfRegisterRequest;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.PhoneRegistrationCheckResponse;
import com.pelrarel.ignition.http.response.PreRegisterResponse;
import com.pelrarel.ignition.http.response.SelfRegisterResponse;

public class PhoneRegistrationUtil {

	/**
	 * Returns null in three cases: either argument is null, the send fails, or the status matches
	 * none of the cases below. Callers must therefore handle null separately from every enum
	 * value.
	 */
	public static RegistrationStatus getRegistrationStatus(PhoneRegistrationCheckRequest request,
			PhoneRegistrationCheckResponse response) {
		RegistrationStatus registrationStatus = null;
		if (request == null || response == null) {
			return registrationStatus;
		}
		
		// Reading the status is only meaningful after a successful send, because send is what
		// populates the response.
		if(!request.send(response)){
			return null;
		}

		int responseStatus = response.getResponseStatus();
		// There is no default branch, so an unlisted status leaves registrationStatus at its
		// initial null.
		switch (responseStatus) {
		case HttpResponse.IVGA:
			registrationStatus = RegistrationStatus.IVGA;
			break;
		case HttpResponse.STATUS_OK:
			registrationStatus = RegistrationStatus.Registered;
			break;
		case HttpResponse.STATUS_DEVICE_NOT_REGISTERED:
			registrationStatus = RegistrationStatus.Unregistered;
			break;
		case 85:
			registrationStatus = RegistrationStatus.Unactivited;
			break;
		case HttpResponse.STATUS_DEVICE_NFD_DEVICE_ID_FD:
			registrationStatus = RegistrationStatus.BluetoothUnregisteredPhoneNumberPreImport;
			break;
		case HttpResponse.STATUS_INVALID_DEVICE_ID:
			registrationStatus = RegistrationStatus.BluetoothRegisteredPhoneNumberUsedByOthers;
			break;
		case HttpResponse.STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
			registrationStatus = RegistrationStatus.BluetoothRegisteredPhoneNumberNotSame;
			break;
		}

		return registrationStatus;
	}

	/**
	 * Returns true only when both arguments are non-null, the send succeeds and the status equals
	 * STATUS_OK. Any other status, including ones that other methods treat as meaningful, yields
	 * false.
	 */
	public static boolean execute(HttpRequest request, HttpResponse response) {
		if (request == null || response == null) {
			return false;
		}
		if(!request.send(response)){
			return false;
		}
		
		int responseStatus = response.getResponseStatus();
		return (responseStatus == HttpResponse.STATUS_OK) ;
	}
	
	/**
	 * The number is parsed as decimal, so a number like "0123" is read as 123; a non-numeric
	 * string throws NumberFormatException before any request is sent.
	 */
	public static PhoneValidationResult preRegistration(String phoneNumberStr, String userName,
			String pinNumber, String userId, PreRegisterResponse preRegisterResponse, String lang, long offset) {
		// For example, "5551234567" becomes the long 5551234567. Any value beyond the long range
		// also throws NumberFormatException.
		long deviceId = Long.parseLong(phoneNumberStr);
		// Starts as NetworkError. It stays NetworkError when send fails, and also when the status
		// falls to the default branch.
		PhoneValidationResult result = PhoneValidationResult.NetworkError;
		PreRegisterRequest request = new PreRegisterRequest(deviceId, pinNumber,
				userName, "", lang, offset, userId);
		if (request.send(preRegisterResponse)) {
			int responseStatus = preRegisterResponse.getResponseStatus();
			switch (responseStatus) {
			case HttpResponse.STATUS_OK:
				result = PhoneValidationResult.CanRegisterd;
				break;
			case 85:
				result = PhoneValidationResult.Unactivited;
				break;
			case HttpResponse.STATUS_DEVICE_ALREADY_REGISTERED:
				result = PhoneValidationResult.Registered;
				break;
			case HttpResponse.STATUS_INVALID_COMPANY_ID_OR_SETUP_PIN:
				result = PhoneValidationResult.InvalidPin;
				break;
			case HttpResponse.STATUS_INVALID_DEVICE_ID:
				result = PhoneValidationResult.InvalidPhoneNumber;
				break;
			default:
				break;
			}

		}

		return result;
	}

	/**
	 * Mirrors preRegistration but sends a SelfRegisterRequest. That request also carries plan,
	 * carrier, a fixed 2, the app version and the platform name. The status mapping adds an
	 * OverBudget case. A non-numeric phone string throws NumberFormatException before anything is
	 * sent.
	 */
	public static PhoneValidationResult selfRegistration(String phoneNumberStr,
			String userName, String pinNumber, String userId,
			int plan, int carrier, SelfRegisterResponse selfRegisterResponse, String lang, long offset) {
		// The version string gets a fixed prefix. If getAppVersion returns "1.2", the value sent
		// is "XRSAndroid_1.2".
		String appVersion = "XRSAndroid_" + IgnitionApp.getAppVersion();
		String platformName = IgnitionGlobals.getPlatformName();
		
        long deviceId = Long.parseLong(phoneNumberStr);
		PhoneValidationResult result = PhoneValidationResult.NetworkError;
		SelfRegisterRequest request = new SelfRegisterRequest(deviceId,
				pinNumber, userName, "", lang, offset, userId, 2,
				plan, carrier, appVersion, platformName);
		// Only a successful send lets the status decide the result. Otherwise NetworkError is
		// returned.
		if (request.send(selfRegisterResponse)) {
			int responseStatus = selfRegisterResponse.getResponseStatus();
			switch (responseStatus) {
			case HttpResponse.STATUS_OK:
				result = PhoneValidationResult.CanRegisterd;
				break;
			case 85:
				result = PhoneValidationResult.Unactivited;
				break;
			case HttpResponse.STATUS_DEVICE_ALREADY_REGISTERED:
				result = PhoneValidationResult.Registered;
				break;
			case HttpResponse.STATUS_INVALID_COMPANY_ID_OR_SETUP_PIN:
				result = PhoneValidationResult.InvalidPin;
				break;
			case HttpResponse.STATUS_INVALID_DEVICE_ID:
				result = PhoneValidationResult.InvalidPhoneNumber;
				break;
			case HttpResponse.STATUS_OVER_SUBSCRIPTION_BUDGET:
				result = PhoneValidationResult.OverBudget;
				break;
			default:
				break;
			}

		}

		return result;
	}
}
