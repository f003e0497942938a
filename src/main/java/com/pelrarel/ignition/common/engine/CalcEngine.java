/*
 * Bridges Java callers to the native HOSCore calculation library. calculate serializes rules,
 * events, time, offsets and flags through SerializeUtil and TransactionStream, passes the buffers
 * to nativeCalculate, checks the reply in errorHandling and deserializes it into an HOSCalcResult.
 * The library loads once when the class initializes, and every native method depends on that load.
 * Other methods expose the raw native call, a test hook, log-level control and the engine version.
 * CALC_TIME_PROCESSING_ALLOWANCE is shared by all instances and is read on each calculation.
 */
package com.pelrarel.ignition.common.engine;

import com.pelrarel.ignition.common.engine.event.HOSEvent;
import com.pelrarel.ignition.common.engine.event.HOSEvtDutyStatus;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.ignition.common.engine.ruleresult.DutyTourFlag;
import com.pelrarel.ignition.common.engine.ruleresult.HOSRule;
import com.pelrarel.ignition.common.engine.ruleresult.TimeOffsets;
import com.pelrarel.ignition.common.engine.utils.NullReturnedValueException;
import com.pelrarel.ignition.common.engine.utils.SerializeType;
import com.pelrarel.ignition.common.engine.utils.SerializeUtil;
import com.pelrarel.ignition.common.engine.utils.TransactionStream;

import java.util.List;

public class CalcEngine
{
    /**
     * Static and mutable, so a change applies to every later calculate and calculateInC call on
     * any instance.
     */
    public static int CALC_TIME_PROCESSING_ALLOWANCE = 0;
    private String TAG = CalcEngine.class.getSimpleName();

    static
    {
        // If HOSCore cannot be loaded, class initialization fails with UnsatisfiedLinkError and no
        // method of this class is usable.
        System.loadLibrary("HOSCore");
    }

    public HOSCalcResult calculate(int baseState, List<HOSRule> rules, List<HOSEvent> events,
                                   DateTime time, TimeOffsets offsets,int state, boolean isTwoD,
                                   float longitude, DutyTourFlag dutyTourFlag, HOSEvtDutyStatus evtDutyStatus)
            throws NullReturnedValueException
    {
        byte[] rulesBuf = null;
        byte[] eventsBuf = null;
        boolean is2D = isTwoD;

        // calculate
        TransactionStream stream = new TransactionStream();
        // One serialized time feeds both the current and the reference date buffers, so the native
        // side receives identical cur and ref.
        stream.appendDateTime(time);
        byte[] cur = stream.toByteArray();
        byte[] ref = stream.toByteArray();

        byte[] curDateBuf = cur;
        byte[] refDateBuf = ref;

        rulesBuf = SerializeUtil.serializeHOSRules(rules);
        // A null rules buffer is sent with length 0.
        int rulesLen = rulesBuf == null ? 0 : rulesBuf.length;
        eventsBuf = SerializeUtil.serializeHOSEvent(events);
        byte[] offsetsBuf = SerializeUtil.serializeTimeOffsets(offsets);
        int stateCode = state;
        int timeProcessingAllowance = CALC_TIME_PROCESSING_ALLOWANCE;
        byte[] dutyTourFlagBuf = SerializeUtil.serializeDutyTourFlag(dutyTourFlag);
        byte[] evtDutyStatusBuf = SerializeUtil.serializeDutyStatusEvent(evtDutyStatus);

        // true is sent as byte 1 and false as byte 0.
        byte[] ret = nativeCalculate(baseState,rulesBuf, rulesLen, eventsBuf, curDateBuf, offsetsBuf,
                stateCode, (byte)(is2D?1:0), refDateBuf, longitude, timeProcessingAllowance,
                dutyTourFlagBuf, evtDutyStatusBuf);

        // error handling
        errorHandling(ret);


        // deserialization
        HOSCalcResult result = SerializeUtil.deserializeHOSCalcResult(ret);

        return result;
    }

    /**
     * Two replies count as failures here. A null reply is reported with a fixed message and code
     * 12. A reply of 8 bytes or fewer is passed back to nativeGetErrorInfo to fetch a code and
     * message. Longer replies return normally.
     */
    private void errorHandling(byte[] ret) throws NullReturnedValueException
    {
        if (ret == null)
        {
            throw new NullReturnedValueException("[File]engine_processor.c,[Method]calculate,[Line],[Msg]Malloc failed", 12);
        }

        if (ret != null && ret.length <= 8)
        {// a result this short refers to error details held by the native side
            byte[] errorInfo = nativeGetErrorInfo(ret);

            int code = 0;
            String errorMsg = "";
            // With no details from the native side, the exception is still thrown, with code 0 and
            // an empty message.
            if (errorInfo != null)
            {
                TransactionStream stream = new TransactionStream(errorInfo);

                // The error payload is read as an int code first, then message text read with 1020
                // as the length argument.
                int codeLen = Integer.class.cast(SerializeUtil.readPropertyValue(SerializeType.Int, Integer.class, stream));
                code = codeLen;

                String msg = SerializeUtil.readBytesToStringValue(stream, 1020);
                errorMsg = msg;
            }

            throw new NullReturnedValueException(errorMsg, code);
        }
    }

    /**
     * Takes buffers that are already serialized and returns the raw native reply without
     * errorHandling, so a null or short error reply reaches the caller as is. rules must be
     * non-null because its length is read, and cur also serves as the reference date.
     */
    public byte[] calculateInC(int baseState, byte[] rules, byte[] events, byte[] cur, byte[] offsets, int stateCode, byte is2D, float longitude,
                               byte[] dutyTourFlag,byte[] evtDutyStatus)
    {
        byte[] ref = cur;
        return nativeCalculate(baseState, rules, rules.length, events, cur, offsets, stateCode, is2D, ref, longitude, CALC_TIME_PROCESSING_ALLOWANCE, dutyTourFlag,
             evtDutyStatus);
    }

    public byte[] test1(byte[] input)
    {
        return nativeCalculateTest(input);
    }

    private native byte[] nativeCalculate(int baseState, byte[] rules, int rulesLen, byte[] events, byte[] cur, byte[] offsets,
                                          int stateCode, byte is2D, byte[] ref, float longitude, int timeProcessingAllowance,
                                          byte[] dutyTourFlag,byte[] evtDutyStatus);

    private native byte[] nativeGetErrorInfo(byte[] ret);

    private native byte[] nativeCalculateTest(byte[] input);

    /**
     * Enum for java to native log level.
     */
    public enum LogLevel
    {
        /**
         * No log will be logged.
         */
        NOLOG(0),
        /**
         * Only Error logs will be logged.
         */
        ERROR(1),
        /**
         * Error and warning logs will be logged.
         */
        WARNING(2),
        /**
         * Error/warning/info logs will be logged.
         */
        INFO(3),
        /**
         * All logs will be logged.
         */
        DEBUG(4);

        public final int mValue;

        private LogLevel(int val)
        {
            mValue = val;
        }

        /**
         * Any value outside 0 to 4 shares the default label with case 0 and yields NOLOG. For
         * example, valueOf(7) and valueOf(-1) return NOLOG, while valueOf(3) returns INFO.
         */
        public static LogLevel valueOf(int state)
        {
            switch (state)
            {
                default:
                case 0:
                    return NOLOG;
                case 1:
                    return ERROR;
                case 2:
                    return WARNING;
                case 3:
                    return INFO;
                case 4:
                    return DEBUG;
            }
        }
    }

    ;

    public void setHosEngineLogLevel(LogLevel level)
    {
        nativeSetLogLevel(level.mValue);
    }

    private native void nativeSetLogLevel(int level);

    public String getHosEngineVersion()
    {
        byte[] verByte = nativeGetVersion();
        // Decoded with the platform default charset; the result is null when the native side
        // returns no bytes.
        return verByte != null ? new String(verByte) : null;
    }

    private native byte[] nativeGetVersion();
}
