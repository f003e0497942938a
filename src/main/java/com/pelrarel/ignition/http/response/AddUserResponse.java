/*
 * Reads an add-user reply. When the status is the invalid-password-format code, it keeps the raw
 * format string, turns its fields into a bit sum and a minimum length, and picks a localized
 * message that it stores in IgnitionGlobals. readBodyContent calls parseInvalidFormat, which calls
 * setInvalidFormateMsg as its last step, so the global message is set as a side effect of reading
 * the stream. bodyToBytes hands the raw string back as bytes when it was read.
 */
package com.pelrarel.ignition.http.response;

import android.content.Context;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

public class AddUserResponse extends HttpResponse{

	public static final String LOG_TAG = "AddUserResponse";
	
	/**
	 * These status codes are compared against getResponseStatus(). Only INVALID_FORMAT_PWD changes
	 * how the body is read here.
	 */
	public static final int INVALID_FORMAT_PWD = 45;
	public static final int DRIVER_EXISTS = 46;
	public static final int OVER_BUDGET = 47;
	public static final int NO_RESOURCE_GROUP = 52;
	
	private String mInvalidFormat;
	/**
	 * Minimum password length taken from the "vl" value. It stays 0 unless that value starts with
	 * "0" and the rest parses.
	 */
	private int mValidLength = 0;
	/**
	 * Bit sum of the flags: 16 when "vl" does not start with "0", then 8, 4, 2 and 1 for the lca,
	 * ucc, nc and sc flags, so it ranges from 0 to 31. It starts at 0 and is only ever added to.
	 */
	private int mCountNum = 0;
	
	public String getInvalidFormat() {
		return mInvalidFormat;
	}

	public int getValidLength() {
		return mValidLength;
	}

	@Override
	protected byte[] bodyToBytes() {
		
		if (mInvalidFormat != null) {
			return ByteConvertor.stringToBytes(mInvalidFormat);
		}
		
		return null;
	}

	@Override
	protected String bodyToString() {
		
		StringBuilder message = new StringBuilder();
		if (this.getResponseStatus() == STATUS_OK) {
			message.append("mInvalidFormat=");
			message.append(mInvalidFormat);
		}
		return message.toString();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		// Any other status leaves the body unread and mInvalidFormat null, so bodyToBytes then
		// returns null.
		if (this.getResponseStatus() == INVALID_FORMAT_PWD) {
			mInvalidFormat = stream.readString();
			parseInvalidFormat(mInvalidFormat);
		} 
	}
	
	private void parseInvalidFormat(String s) {
		String pwdstring = StringUtils.getParseValue(s, "vl", "");
		// A missing or empty "vl" value is treated as not starting with "0".
		if (pwdstring.startsWith("0")) {
			try {
				// Skips the first two characters and parses the rest as a decimal int. On a parse
				// failure the exception is logged and mValidLength keeps its old value.
				mValidLength = Integer.parseInt(pwdstring.substring(2));
			} catch (NumberFormatException e) {
				SysLog.error(268439569,LOG_TAG,"NumberFormatException in ResetPasswordResponse",e);
			}
		} else {
			// Adding 16 selects message cases 16 to 30, which take no length argument.
			mCountNum += 16;
		}
		
		if (StringUtils.getParseValue(s, "lca", false) == true) {
			mCountNum += 8;
		}
		
		if (StringUtils.getParseValue(s, "ucc", false) == true) {
			mCountNum += 4;
		}
		
		if (StringUtils.getParseValue(s, "nc", false) == true) {
			mCountNum += 2;
		}
		
		if (StringUtils.getParseValue(s, "sc", false) == true) {
			mCountNum += 1;
		}
		
		setInvalidFormateMsg();
	}
	
	/**
	 * Maps mCountNum to one string resource and publishes it. Every comparison runs, but only the
	 * one equal to mCountNum replaces the empty default, so a value with no matching case
	 * publishes "".
	 */
	private void setInvalidFormateMsg() {
		String resetPwdErrMsg = "";
		
		Context appContext = IgnitionApp.getContext();
		// Cases 0 to 15 format mValidLength into the message. Example: "vl" starts with "0" and
		// lca and nc are true, giving 8 + 2 = 10, so case_10 is formatted with the parsed length.
		resetPwdErrMsg = mCountNum == 0 ? appContext.getString(R.string.login_reset_password_error_msg_case_0, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 1 ? appContext.getString(R.string.login_reset_password_error_msg_case_1, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 2 ? appContext.getString(R.string.login_reset_password_error_msg_case_2, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 3 ? appContext.getString(R.string.login_reset_password_error_msg_case_3, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 4 ? appContext.getString(R.string.login_reset_password_error_msg_case_4, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 5 ? appContext.getString(R.string.login_reset_password_error_msg_case_5, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 6 ? appContext.getString(R.string.login_reset_password_error_msg_case_6, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 7 ? appContext.getString(R.string.login_reset_password_error_msg_case_7, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 8 ? appContext.getString(R.string.login_reset_password_error_msg_case_8, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 9 ? appContext.getString(R.string.login_reset_password_error_msg_case_9, mValidLength) : resetPwdErrMsg;
		
		resetPwdErrMsg = mCountNum == 10 ? appContext.getString(R.string.login_reset_password_error_msg_case_10, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 11 ? appContext.getString(R.string.login_reset_password_error_msg_case_11, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 12 ? appContext.getString(R.string.login_reset_password_error_msg_case_12, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 13 ? appContext.getString(R.string.login_reset_password_error_msg_case_13, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 14 ? appContext.getString(R.string.login_reset_password_error_msg_case_14, mValidLength) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 15 ? appContext.getString(R.string.login_reset_password_error_msg_case_15, mValidLength) : resetPwdErrMsg;
		
		// Cases 16 to 30 take no length. Example: "vl" does not start with "0" and only sc is
		// true, giving 16 + 1 = 17, so case_17 is used.
		resetPwdErrMsg = mCountNum == 16 ? appContext.getString(R.string.login_reset_password_error_msg_case_16) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 17 ? appContext.getString(R.string.login_reset_password_error_msg_case_17) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 18 ? appContext.getString(R.string.login_reset_password_error_msg_case_18) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 19 ? appContext.getString(R.string.login_reset_password_error_msg_case_19) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 20 ? appContext.getString(R.string.login_reset_password_error_msg_case_20) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 21 ? appContext.getString(R.string.login_reset_password_error_msg_case_21) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 22 ? appContext.getString(R.string.login_reset_password_error_msg_case_22) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 23 ? appContext.getString(R.string.login_reset_password_error_msg_case_23) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 24 ? appContext.getString(R.string.login_reset_password_error_msg_case_24) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 25 ? appContext.getString(R.string.login_reset_password_error_msg_case_25) : resetPwdErrMsg;
		
		resetPwdErrMsg = mCountNum == 26 ? appContext.getString(R.string.login_reset_password_error_msg_case_26) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 27 ? appContext.getString(R.string.login_reset_password_error_msg_case_27) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 28 ? appContext.getString(R.string.login_reset_password_error_msg_case_28) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 29 ? appContext.getString(R.string.login_reset_password_error_msg_case_29) : resetPwdErrMsg;
		resetPwdErrMsg = mCountNum == 30 ? appContext.getString(R.string.login_reset_password_error_msg_case_30) : resetPwdErrMsg;
		
		IgnitionGlobals.setInvalidFormatMsg(resetPwdErrMsg);
	}

}
