package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.response.CompanyDetailResponse;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;

import java.util.Hashtable;

/**
 * Contains a request to obtain the company details.
 */
public class CompanyDetailRequest extends HttpRequest {
	/**
	 * The record type.
	 */
	private final static int RECORD_TYPE = 0x6A;

	/**
	 * The API version.
	 */
	private static final int API_VERSION = 0x1;

	/**
	 * PRM definition for company name.
	 */
	public static final String PRM_REQ_COMP_NAME = "cname";

	/**
	 * PRM definition for GMT offset.
	 */
	public static final String PRM_REQ_COMP_GMTO = "gmtoffs";

	/**
	 * PRM definition for Daylight Saving Time offset.
	 */
	public static final String PRM_REQ_COMP_DSTO = "dstoffs";

	/**
	 * PRM definition for company address 1.
	 */
	public static final String PRM_REQ_COMP_ADR1 = "addr1";

	/**
	 * PRM definition for company address 2.
	 */
	public static final String PRM_REQ_COMP_ADR2 = "addr2";

	/**
	 * PRM definition for company city.
	 */
	public static final String PRM_REQ_COMP_CITY = "city";

	/**
	 * PRM definition for company postal code.
	 */
	public static final String PRM_REQ_COMP_PCOD = "postcode";

	/**
	 * PRM definition for company state.
	 */
	public static final String PRM_REQ_COMP_STAT = "state";

	/**
	 * PRM definition for company country.
	 */
	public static final String PRM_REQ_COMP_CTRY = "ctry";

	/**
	 * PRM definition for company day start.
	 */
	public static final String PRM_REQ_COMP_START = "daystart";

	/**
	 * PRM definition for company DOT number.
	 */
	public static final String PRM_REQ_COMP_DOTN = "dotn";

	/**
	 * Constructor
	 *
	 * @param a_serverUrl
	 * @param a_accessCode
	 * @param a_appVersion
	 * @param a_driverId
	 * @param a_deviceId
	 */
	public CompanyDetailRequest(String a_serverUrl, String a_accessCode,
			String a_appVersion, String a_driverId, long a_deviceId) {
		// There are no body fields; the base request carries all the data the server needs.
		super(a_serverUrl, a_accessCode, a_appVersion, a_driverId, a_deviceId,
				RECORD_TYPE, API_VERSION);
		// Uses the aggressive timeout set, so a slow server makes this request give up sooner than
		// the defaults.
		setRequestTimeouts(RequestTimeouts.aggressive());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
	 */
	@Override
	protected byte[] bodyToBytes() {
		// No body is sent, so there are no bytes to write.
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
	 */
	@Override
	protected String bodyToString() {
		return null;
	}

	/**
	 * Only a non-null CompanyDetailResponse is accepted; anything else returns false.
	 */
	@Override
	public boolean send(HttpResponse a_response) {
		boolean success = false;

		if (a_response != null && a_response instanceof CompanyDetailResponse) {
			// Demo mode fills the response with fixed details and status 0 and returns true
			// without a network call.
			if (IgnitionGlobals.isDemo()) {

				Hashtable<String, String> demoList = new Hashtable<String, String>();
				demoList.put(PRM_REQ_COMP_NAME, "Example Company");
				demoList.put(PRM_REQ_COMP_GMTO, "-5");
				demoList.put(PRM_REQ_COMP_DSTO, "-4");
				demoList.put(PRM_REQ_COMP_ADR1, "100 Sample Street");
				demoList.put(PRM_REQ_COMP_ADR2, "");
				demoList.put(PRM_REQ_COMP_CITY, "Sampletown");
				demoList.put(PRM_REQ_COMP_PCOD, "A1B2C3");
				demoList.put(PRM_REQ_COMP_STAT, "ON");
				demoList.put(PRM_REQ_COMP_CTRY, "Canada");
				// The day start value is text, and all values use the PRM key names that the
				// response details are looked up by.
				demoList.put(PRM_REQ_COMP_START, "120");
				demoList.put(PRM_REQ_COMP_DOTN, "dotn");

				a_response.setResponseStatus(HttpResponse.STATUS_OK);
				((CompanyDetailResponse) a_response).setDetails(demoList);
				return true;
			}

			// In normal mode the base class performs the exchange and its result is returned.
			success = super.send(a_response);
		}

		return success;
	}

	@Override
	protected void readBodyContent(ITransactionStream a_stream) {
	}

}
