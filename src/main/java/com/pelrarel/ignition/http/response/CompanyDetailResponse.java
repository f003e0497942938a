/*
 * Reads a company-details reply and keeps it two ways: as a CompanyDetails object and as a
 * Hashtable of strings under short keys. Both are built only on STATUS_OK. The user-not-found and
 * not-logged-in statuses clear only the object, and any other status leaves both fields as they
 * were. getString exposes the log text built by bodyToString.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.common.CompanyDetails;

import java.util.Hashtable;

public class CompanyDetailResponse extends HttpResponse {
	
	private CompanyDetails mCompanyDetails;
	/**
	 * Holds the same values as mCompanyDetails under short keys, with numbers stored as their
	 * String.valueOf text. For example, a float 5.5 is stored as "5.5".
	 */
	private Hashtable<String, String> mDetails = null;
	
	@Override
	protected String bodyToString() {
		// Labels and values are joined with no separators, so the text reads like "Response code:
		// 0cname: ...".
		if (mCompanyDetails != null) {
			StringBuilder message = new StringBuilder();
			message.append("Response code: ").append(this.getResponseStatus());
			message.append("cname: ").append(mCompanyDetails.getName());
			message.append("gmtoffs: ").append(mCompanyDetails.getGmtOffset());
			message.append("dstoffs: ").append(mCompanyDetails.getDstOffset());
			message.append("addr1: ").append(mCompanyDetails.getAddr1());
			message.append("addr2: ").append(mCompanyDetails.getAddr2());
			message.append("city: ").append(mCompanyDetails.getCity());
			message.append("postcode: ").append(mCompanyDetails.getPCode());
			message.append("state: ").append(mCompanyDetails.getState());
			message.append("ctry: ").append(mCompanyDetails.getCountry());
			message.append("daystart: ").append(mCompanyDetails.getDayStart());
			message.append("daystart: ").append(mCompanyDetails.getDotNumber());
			return message.toString();
		}
		return "";
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {

		int statusCode = this.getResponseStatus();
		switch (statusCode) {
			case STATUS_OK:
				// Fields must be read in this wire order: a name string, two float offsets, six
				// address strings, an int day start, then the DOT number string. Reading them out
				// of order misaligns every later value.
				String name = stream.readString();
				float gmtOffset = stream.readFloat();
				float dstOffset = stream.readFloat();
				String addr1 = stream.readString();
				String addr2 = stream.readString();
				String city = stream.readString();
				String pcode = stream.readString();
				String state = stream.readString();
				String contry = stream.readString();
				int dayStart = stream.readInt();
				String dotNumber = stream.readString();

				mCompanyDetails = new CompanyDetails();

				mCompanyDetails.setName(name);
				mCompanyDetails.setGmtOffset(gmtOffset);
				mCompanyDetails.setDstOffset(dstOffset);
				mCompanyDetails.setAddr1(addr1);
				mCompanyDetails.setAddr2(addr2);
				mCompanyDetails.setCity(city);
				mCompanyDetails.setPCode(pcode);
				mCompanyDetails.setState(state);
				mCompanyDetails.setCountry(contry);
				mCompanyDetails.setDayStart(dayStart);
				mCompanyDetails.setDotNumber(dotNumber);

				// A new table replaces the old one on each OK read. Hashtable rejects null values,
				// so each string put here must be non-null. dotNumber goes through String.valueOf,
				// which turns null into "null".
				mDetails = new Hashtable<String, String>();
				mDetails.put("cname", name);
				mDetails.put("gmtoffs", String.valueOf(gmtOffset));
				mDetails.put("dstoffs", String.valueOf(dstOffset));
				mDetails.put("addr1", addr1);
				mDetails.put("addr2", addr2);
				mDetails.put("city", city);
				mDetails.put("postcode", pcode);
				mDetails.put("state", state);
				mDetails.put("ctry", contry);
				mDetails.put("daystart", String.valueOf(dayStart));
				mDetails.put("dotn", String.valueOf(dotNumber));

				break;
			case STATUS_USER_NOT_FOUND:
			case STATUS_USER_NOT_LOGIN:
				// Clears only the object; mDetails keeps any table from an earlier read.
				mCompanyDetails = null;
				break;
		}	
	}

	@Override
	protected byte[] bodyToBytes() {
		return null;
	}

	public CompanyDetails getCompanyDetails() {
		return mCompanyDetails;
	}

	public Hashtable<String, String> getCompanyDetailsContent() {
		return mDetails;
	}
	
	public void setCompanyDetails(CompanyDetails details) {
		mCompanyDetails = details;
	}
	
	public void setDetails(Hashtable<String, String> details) {
		mDetails = details;
	}
	
	public String getString() {
		return this.bodyToString();
	}
}
