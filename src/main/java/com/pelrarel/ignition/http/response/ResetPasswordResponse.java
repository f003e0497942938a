/*
 * Decodes a password-reset reply and, when the status equals INVALID_FORMAT_PWD, turns the
 * server's invalid-format string into a user-facing message handed to IgnitionGlobals.
 * readBodyContent reads the raw string and passes it to parseInvalidFormat. That method reads
 * keyed values from the string through StringUtils.getParseValue and builds a bit code in
 * mCountNum. setInvalidFormateMsg then maps the code to one of the numbered string resources,
 * using mValidLength as the length placeholder for the lower codes. The raw string is kept for
 * bodyToBytes and bodyToString.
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

public class ResetPasswordResponse extends HttpResponse {

    private static final String LOG_TAG = "ResetPasswordResponse";
    /**
     * Only this status makes readBodyContent read the body; for every other status the fields keep
     * their defaults.
     */
    private static final int INVALID_FORMAT_PWD = 45;
    /**
     * Bit code for the message: 16 when vl does not start with "0", plus 8 for lca, 4 for ucc, 2
     * for nc and 1 for sc. It is never reset, so a second parseInvalidFormat call on the same
     * instance adds onto the first code.
     */
    private int mCountNum = 0;

    private String mInvalidFormat;
    /**
     * Minimum length taken from vl. It stays 0 when vl does not start with "0" or when its tail
     * fails to parse.
     */
    private int mValidLength = 0;

    public String getInvalidFormat() {
        return mInvalidFormat;
    }
    
    public void setInvalidFormat(String invalidFormat){
        mInvalidFormat = invalidFormat;
    }

    public int getValidLength() {
        return mValidLength;
    }

    public void setValidLength(int validLength) {
        mValidLength = validLength;
    }

    @Override
    protected byte[] bodyToBytes() {
        byte[] bytes = null;
        // Null is returned when no invalid-format string has been read or set.
        if (mInvalidFormat != null) {
            bytes = ByteConvertor.stringToBytes(mInvalidFormat);
        }
        return bytes;
    }

    @Override
    protected String bodyToString() {
        StringBuilder builder = new StringBuilder();
        // The field is appended only on STATUS_OK; on any other status this returns an empty
        // string.
        if(getResponseStatus() == STATUS_OK ){
            builder.append("mInvalidFormat="+mInvalidFormat );
        }
        return builder.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream) {
        switch (getResponseStatus()) {
            case INVALID_FORMAT_PWD:
                // The raw string is kept before parsing so that the serializers can reproduce it.
                mInvalidFormat = transactionStream.readString();
                parseInvalidFormat(mInvalidFormat);
                break;
            default:
                break;
        }
    }

    /**
     * Example: a message whose vl is "0,12" with lca and nc true gives mValidLength 12 and
     * mCountNum 8 + 2 = 10, which selects case_10 formatted with 12. A message with no vl, and
     * with ucc and sc true, gives 16 + 4 + 1 = 21, which selects case_21 with no argument.
     */
    public void parseInvalidFormat(String invalidFormatMsg) {
        String vl = StringUtils.getParseValue(invalidFormatMsg, "vl", "");
        // An empty "vl" value is treated as not starting with "0".
        if (vl.startsWith("0")) {
            try{
                // The first two characters of vl are dropped before parsing, so "0,12" yields 12.
                mValidLength = Integer.parseInt(vl.substring(2));
            }catch (NumberFormatException ex) {
                // The exception is logged and swallowed, so mValidLength keeps its prior value (0
                // by default) and flag parsing continues.
                SysLog.error(
                        268439569,
                        LOG_TAG,
                        "NumberFormatException in ResetPasswordResponse",
                        ex);
            }
        }else {
            // The 16 bit puts the code in the 16 to 30 range, whose resources take no length
            // argument.
            mCountNum += 16;
        }
        // Each flag defaults to false when its key is absent, so a missing key adds nothing to the
        // code.
        boolean lcaParam = StringUtils.getParseValue(invalidFormatMsg, "lca", false);
        if (lcaParam) {
            mCountNum += 8;
        }
        boolean uccParam = StringUtils.getParseValue(invalidFormatMsg, "ucc", false);
        if (uccParam) {
            mCountNum += 4;
        }
        boolean ncParam = StringUtils.getParseValue(invalidFormatMsg, "nc", false);
        if (ncParam) {
            mCountNum += 2;
        }
        boolean scParam = StringUtils.getParseValue(invalidFormatMsg, "sc", false);
        if (scParam) {
            mCountNum ++;
        }
        // This runs last so that the message is chosen from the complete code.
        setInvalidFormateMsg();
    }

    /**
     * Each ternary keeps the previous value unless mCountNum matches, so at most one resource is
     * chosen. Codes 0 to 15 pass mValidLength as a format argument, and codes 16 to 30 pass none.
     * A code of 31, with every bit set, matches no branch and leaves the empty string.
     */
    private void setInvalidFormateMsg() {
        // The application context is needed to resolve string resources, so this depends on
        // IgnitionApp having a context available.
        Context context = IgnitionApp.getContext();
        String invalidFormatMsg = "";
        invalidFormatMsg = (mCountNum == 0) ? context.getString(R.string.login_reset_password_error_msg_case_0, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 1) ? context.getString(R.string.login_reset_password_error_msg_case_1, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 2) ? context.getString(R.string.login_reset_password_error_msg_case_2, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 3) ? context.getString(R.string.login_reset_password_error_msg_case_3, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 4) ? context.getString(R.string.login_reset_password_error_msg_case_4, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 5) ? context.getString(R.string.login_reset_password_error_msg_case_5, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 6) ? context.getString(R.string.login_reset_password_error_msg_case_6, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 7) ? context.getString(R.string.login_reset_password_error_msg_case_7, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 8) ? context.getString(R.string.login_reset_password_error_msg_case_8, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 9) ? context.getString(R.string.login_reset_password_error_msg_case_9, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 10) ? context.getString(R.string.login_reset_password_error_msg_case_10, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 11) ? context.getString(R.string.login_reset_password_error_msg_case_11, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 12) ? context.getString(R.string.login_reset_password_error_msg_case_12, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 13) ? context.getString(R.string.login_reset_password_error_msg_case_13, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 14) ? context.getString(R.string.login_reset_password_error_msg_case_14, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 15) ? context.getString(R.string.login_reset_password_error_msg_case_15, mValidLength) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 16) ? context.getString(R.string.login_reset_password_error_msg_case_16) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 17) ? context.getString(R.string.login_reset_password_error_msg_case_17) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 18) ? context.getString(R.string.login_reset_password_error_msg_case_18) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 19) ? context.getString(R.string.login_reset_password_error_msg_case_19) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 20) ? context.getString(R.string.login_reset_password_error_msg_case_20) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 21) ? context.getString(R.string.login_reset_password_error_msg_case_21) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 22) ? context.getString(R.string.login_reset_password_error_msg_case_22) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 23) ? context.getString(R.string.login_reset_password_error_msg_case_23) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 24) ? context.getString(R.string.login_reset_password_error_msg_case_24) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 25) ? context.getString(R.string.login_reset_password_error_msg_case_25) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 26) ? context.getString(R.string.login_reset_password_error_msg_case_26) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 27) ? context.getString(R.string.login_reset_password_error_msg_case_27) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 28) ? context.getString(R.string.login_reset_password_error_msg_case_28) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 29) ? context.getString(R.string.login_reset_password_error_msg_case_29) : invalidFormatMsg;
        invalidFormatMsg = (mCountNum == 30) ? context.getString(R.string.login_reset_password_error_msg_case_30) : invalidFormatMsg;
        // The message is passed on even when it is empty.
        IgnitionGlobals.setInvalidFormatMsg(invalidFormatMsg);
    }
}
