/*
 * Converts hours-of-service data between Java objects and a flat binary layout that is written and
 * read through TransactionStream. The serializers append fields one after another for events,
 * rules, time offsets, duty tour flags and break periods. deserializeHOSCalcResult reads a whole
 * calculation result in one fixed pass, using readPropertyValue for each primitive,
 * getNumFromArray to turn a byte-length prefix into an element count, and nested readers that
 * continue on the same stream. Writer and reader must agree field for field, because one value out
 * of place shifts every later read. The test methods send serialized bytes through
 * CalcEngine.test1 and decode the bytes that come back.
 */
package com.pelrarel.ignition.common.engine.utils;

import com.dorderix.utility.ByteConvertor;
import com.pelrarel.ignition.common.engine.CalcEngine;
import com.pelrarel.ignition.common.engine.HOSCalcResult;
import com.pelrarel.ignition.common.engine.event.HOSEvent;
import com.pelrarel.ignition.common.engine.event.HOSEvtCoDriver;
import com.pelrarel.ignition.common.engine.event.HOSEvtDutyStatus;
import com.pelrarel.ignition.common.engine.event.HOSEvtHOSRules;
import com.pelrarel.ignition.common.engine.event.HOSEvtLogin;
import com.pelrarel.ignition.common.engine.event.HOSEvtPersonalConveyance;
import com.pelrarel.ignition.common.engine.event.HOSEvtRemark;
import com.pelrarel.ignition.common.engine.event.HOSEvtWorkTimeExt;
import com.pelrarel.ignition.common.engine.ruleresult.BreakPeriod;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.ignition.common.engine.ruleresult.DutyTourFlag;
import com.pelrarel.ignition.common.engine.ruleresult.EventDutyStatus;
import com.pelrarel.ignition.common.engine.ruleresult.ExtendDriveCondition;
import com.pelrarel.ignition.common.engine.ruleresult.HOSCANSpareTimeOff;
import com.pelrarel.ignition.common.engine.ruleresult.HOSOnNewEvents;
import com.pelrarel.ignition.common.engine.ruleresult.HOSRule;
import com.pelrarel.ignition.common.engine.ruleresult.HOSViolations;
import com.pelrarel.ignition.common.engine.ruleresult.ShiftInfo;
import com.pelrarel.ignition.common.engine.ruleresult.TimeOffsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods and no fields, so calls share no state. Each serializer builds its own
 * TransactionStream. The readers pass one stream down through their helpers, so every nested read
 * starts where the previous one stopped.
 */
public class SerializeUtil {
    /**
     * Reads one value from the current position of src, with the width chosen by objType, and
     * moves src past it. clazz only fixes T: the cast is unchecked, so pairing SerializeType.Int
     * with Float.class fails only where the caller uses the result. A type with no case yields
     * null, and a caller that unboxes that null, such as the int eventTypes below, throws
     * NullPointerException.
     */
    public static <T> T readPropertyValue(SerializeType objType, Class<T> clazz, TransactionStream src) {
        Object obj;
        switch (objType) {
            case Boolean:
                obj = src.readBoolean();
                break;
            case Byte:
                obj = src.readByte();
                break;
            case Short:
                obj = src.readShort();
                break;
            case Int:
                obj = src.readInt();
                break;
            case Long:
                obj = src.readLong();
                break;
            case Float:
                obj = src.readFloat();
                break;
            case DateTime:
                obj = src.readDateTime();
                break;
            case String:
                obj = src.readString();
                break;
            default:
                obj = null;
                break;
        }
        return obj == null ? null : (T) obj;
    }
    /**
     * Always consumes exactly strLen bytes, so the stream moves by the full fixed width however
     * short the text is. Only the bytes before the first zero reach ByteConvertor: a 1020-byte
     * field holding the bytes of "abc" followed by zeros passes just those three bytes on.
     */
    public static String readBytesToStringValue(TransactionStream src, int strLen) {
        return ByteConvertor.byteArrayToString(
                getActualBytes(src.readBytes(strLen)));
    }

    // --------------------------------------------------------------------------------------
    //           The serialize method for HOSEvent struct
    // --------------------------------------------------------------------------------------
    public static byte[] serializeHOSEvent(List<HOSEvent> events) {
        // Frames each non-null event as a four-byte length followed by the bytes from its
        // toLocalBytes. A null list and an empty list both return null, not an empty array. Null
        // elements are skipped without a placeholder, so the output can hold fewer records than
        // the list size.
        TransactionStream dest = new TransactionStream();
        if (events == null) {
            return null;
        }
        int count = events.size();
        if (count == 0) {
            return null;
        }
        byte[] tmpBytes;
        for (int i = 0; i < count; i++) {
            HOSEvent evt = events.get(i);
            if (evt != null) {
                tmpBytes = evt.toLocalBytes();
                // The prefix counts itself plus the payload, so a 20-byte event gets the prefix
                // 24. deserializeHOSEvent subtracts the 4 again to learn how many payload bytes
                // follow.
                dest.appendBytes(ByteConvertor.intToFourBytes(4 + tmpBytes.length));
                dest.appendBytes(tmpBytes);
            }
        }
        return dest.toByteArray();
    }

    /**
     * Writes DST start and end as date-times, then the DST and standard offsets as ints. A null
     * input returns null rather than an empty array.
     */
    public static byte[] serializeTimeOffsets(TimeOffsets val) {
        if (val == null) {
            return null;
        }
        TransactionStream dest = new TransactionStream();
        dest.appendDateTime(val.getStartOfDst());
        dest.appendDateTime(val.getEndOfDst());
        dest.appendInt(val.getDstOffset());
        dest.appendInt(val.getStdOffset());
        return dest.toByteArray();
    }

    /**
     * The timestamp goes first, through ByteConvertor.dateTimeToBytes, then the begin flag,
     * latitude and longitude. The duty-tour-flag entries in serializeHOSCalcResultTest use a
     * different order (flag, pad byte, lat, lon, timestamp), so the two encodings cannot be
     * swapped.
     */
    public static byte[] serializeDutyTourFlag(DutyTourFlag val) {
        if (val == null) {
            return null;
        }
        TransactionStream dest = new TransactionStream();
        dest.appendBytes(ByteConvertor.dateTimeToBytes(val.getTimestamp()));
        dest.appendBoolean(val.isBeginFlag());
        dest.appendFloat(val.getLat());
        dest.appendFloat(val.getLon());
        return dest.toByteArray();
    }

    /**
     * Uses the same length-prefixed framing as one record of serializeHOSEvent, so
     * deserializeHOSEvent can read the result as a single record.
     */
    public static byte[] serializeDutyStatusEvent(HOSEvtDutyStatus evt) {
        if (evt == null) {
            return null;
        }
        TransactionStream ts = new TransactionStream();
        byte[] et = evt.toLocalBytes();
        ts.appendBytes(ByteConvertor.intToFourBytes(4 + et.length));
        ts.appendBytes(et);
        return ts.toByteArray();
    }

    /**
     * Concatenates the rules with no count or length prefix, so the reader has to know how many
     * rules to expect. deserializeHOSRule reads exactly one rule in this field order. Null entries
     * are skipped. A null list or an empty list returns null.
     */
    public static byte[] serializeHOSRules(List<HOSRule> rules) {
        TransactionStream ts = new TransactionStream();
        if (rules == null) {
            return null;
        }
        int count = rules.size();
        if (count == 0) {
            return null;
        }
        HOSRule tmpRule;
        for (int i = 0; i < count; i++) {
            tmpRule = rules.get(i);
            if (tmpRule != null) {
                // This field order must match deserializeHOSRule and the inline rule block in
                // serializeHOSCalcResultTest exactly. A new field has to go in at the same
                // position in all three places, or every later field will be misread.
                ts.appendInt(tmpRule.getRuleId());
                ts.appendString(tmpRule.getRuleName());
                ts.appendString(tmpRule.getRuleAbbreviation());
                ts.appendInt(tmpRule.getCalcId());
                ts.appendFloat(tmpRule.getLongOnDutyTimeFrame());
                ts.appendFloat(tmpRule.getMaxTotalLongOnDuty());
                ts.appendFloat(tmpRule.getMaxTotalDrive());
                ts.appendFloat(tmpRule.getMaxShortOnDuty());
                ts.appendFloat(tmpRule.getSmallReset());
                ts.appendFloat(tmpRule.getBigReset());
                ts.appendBoolean(tmpRule.isNewLongOnDuty());
                ts.appendBoolean(tmpRule.isShortOnDutyCumulative());
                ts.appendFloat(tmpRule.getBigResetMinPeriod());
                ts.appendInt(tmpRule.getBigResetInclusiveStartHour());
                ts.appendInt(tmpRule.getBigResetInclusiveEndHour());
                ts.appendInt(tmpRule.getBigResetInclusiveCount());
                ts.appendFloat(tmpRule.getMinBreakPeriod());
                ts.appendFloat(tmpRule.getMaxTimeBeforeBreakRequired());
                ts.appendFloat(tmpRule.getMaxOffDutyInMovingVehicle());
                ts.appendFloat(tmpRule.getAdverseConditions());
                ts.appendFloat(tmpRule.getBigDay());
                ts.appendFloat(tmpRule.getBigDayPrevDays());
                ts.appendBoolean(tmpRule.isAdverseConditionExtendsOnDuty());
                ts.appendBoolean(tmpRule.isCountOnlyDriveTowardsTimeBeforeBreak());
                ts.appendBoolean(tmpRule.isSbActive());
                ts.appendFloat(tmpRule.getSbMinimalBreakPeriodLength());
                ts.appendFloat(tmpRule.getSbLongerSleeperPeriodLength());
                ts.appendFloat(tmpRule.getSbShorterSleeperPeriodLength());
                ts.appendFloat(tmpRule.getSbTotalBreakTimeRequired());
                ts.appendFloat(tmpRule.getSbTotalSleeperTimeRequired());
                ts.appendFloat(tmpRule.getSbShortOnDutyHoursAdd());
                ts.appendBoolean(tmpRule.isSbJumpBackToFirstBreak());
                ts.appendBoolean(tmpRule.isSbExcludeBreakFromShortOnDuty());
                ts.appendFloat(tmpRule.getSbMinSleeperInMovingVehicle());
                ts.appendFloat(tmpRule.getSbMinimalBreakPeriodLengthForCoDriver());
                ts.appendFloat(tmpRule.getSbTotalSleeperTimeRequiredForCoDriver());
                ts.appendInt(tmpRule.getCanDayStartHour());
                ts.appendFloat(tmpRule.getCanMaxDailyDriveTime());
                ts.appendFloat(tmpRule.getCanMaxDailyOnDutyTime());
                ts.appendFloat(tmpRule.getCanMaxAccumulatedWorkTime());
                ts.appendFloat(tmpRule.getCanMinDailyOffDuty());
                ts.appendFloat(tmpRule.getCanMinDailyOffDutyChunk());
                ts.appendFloat(tmpRule.getCanMinOffDutyBlockSize());
                ts.appendInt(tmpRule.getCanMinReqConsecBreakTimeCount());
                ts.appendFloat(tmpRule.getCanMinReqConsecBreakTime());
                ts.appendFloat(tmpRule.getCanMinReqConsecBreakTimeFrame());
                ts.appendInt(tmpRule.getCanCycleNo());
                ts.appendFloat(tmpRule.getCanMaxExtraCumulOnDuty());
                ts.appendFloat(tmpRule.getCanMinExtraCumulOffDuty());
                ts.appendInt(tmpRule.getCanAddSmallResetAfterDays());
                ts.appendFloat(tmpRule.getCanSmallResetHoursAdd());
                ts.appendBoolean(tmpRule.isCanAllowDeferral());
                ts.appendBoolean(tmpRule.isOilActive());
                ts.appendBoolean(tmpRule.isAllowedBigResetDecline());
                ts.appendBoolean(tmpRule.isAllowBreakOnDuty());
                ts.appendFloat(tmpRule.getOilDaysRequiredForReset());
                ts.appendFloat(tmpRule.getOilBigReset());
            }
        }
        return ts.toByteArray();
    }

    /**
     * Writes the actual status, then the calculation status, as two ints (8 bytes).
     * deserializeEventDutyStatus reads back the same pair. A null input returns null.
     */
    private static byte[] serializeEventDutyStatus(EventDutyStatus val){
        if (val == null) {
            return null;
        }
        TransactionStream ts = new TransactionStream();

        ts.appendInt(val.getActualDutyStatus());
        ts.appendInt(val.getCalculationDutyStatus());
        return ts.toByteArray();
    }
    /**
     * Writes a break period as the nested duty status, an end index, two date-times and eleven
     * more ints. That is fourteen 4-byte ints plus two date-times. Taking a date-time as the 6
     * bytes used elsewhere in this class, the total is 56 + 12 = 68 bytes, the element width
     * deserializeHOSCalcResult passes to getNumFromArray for break-period lists.
     */
    private static byte[] serializeBreakPeriod(BreakPeriod val){
        if (val == null) {
            return null;
        }
        TransactionStream ts = new TransactionStream();
        // The nested status comes first because deserializeBreakPeriod reads it before the end
        // index.
        ts.appendBytes(serializeEventDutyStatus(val.getLastDutyStatus()));
        ts.appendInt(val.getEndIndex());
        ts.appendDateTime(val.getStartTime());
        ts.appendDateTime(val.getEndTime());
        ts.appendInt(val.getEndLongOnDutySeconds());
        ts.appendInt(val.getTotalSeconds());
        ts.appendInt(val.getSleeperBerthSeconds());
        ts.appendInt(val.getBigResetOnDutySeconds());
        ts.appendInt(val.getResetTypeFlag());
        ts.appendInt(val.getLongestSleeperBerthSeconds());
        // This zero fills the slot that deserializeBreakPeriod reads and discards, which keeps the
        // last four fields at the offsets the reader expects.
        ts.appendInt(0);
        ts.appendInt(val.getEndLongOnDutyForYesterdaySeconds());
        ts.appendInt(val.getEndLongDriveForYesterdaySeconds());
        ts.appendInt(val.getExcludedShortOnDutySecondsBeforeBreak());
        ts.appendInt(val.getEndIndexOfLongestSleeperBerth());
        return ts.toByteArray();
    }
    // --------------------------------------------------------------------------------------
    //           The Deserialize method for HOSCalcResult struct
    // --------------------------------------------------------------------------------------
    public static HOSCalcResult deserializeHOSCalcResult(byte[] data) {
        // A null input returns null. Most lists in this layout start with a byte length that
        // getNumFromArray divides by the element width: 6 for date-times, 68 for break periods, 28
        // for spare-time days. The duty-tour-flag list instead starts with a plain element count.
        // Up to the four flags before eventTypes, the field order matches
        // serializeHOSCalcResultTest apart from the early flags and the in-violation lists. That
        // writer prefixes its lists with counts, though, so its output is decoded by
        // deserializeHOSCalcResultTest.
        if (data == null) {
            return null;
        }
        TransactionStream ts = new TransactionStream(data);
        HOSCalcResult val = new HOSCalcResult();
        val.setTotalDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setTotalLongOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setConsecSecondsOff(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setOffDutyInPassengerSeatSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setSecondsSinceLastBreak(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setDriveSecondsLeftToViolation(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setDriveSecondsLeftToViolationNoSplitBerth(readPropertyValue(SerializeType.Int, Integer.class, ts));
        // Fills the array that HOSCalcResult already holds, in place, so the length of that array
        // decides how many ints are read here. deserializeHOSCalcResultTest allocates 19 instead.
        int[] secondsLeftToViolationType = val.getSecondsLeftToViolationType();
        for (int i=0;i<secondsLeftToViolationType.length;i++){
            secondsLeftToViolationType[i]=readPropertyValue(SerializeType.Int, Integer.class, ts);
        }
        val.setDriveSecondsRemaining(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setOilfieldCumulativeWaitSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANAccumWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANMaxDeferralSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setTotalShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setEffectiveShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setEffectiveShortOnDutySecondsNoSplitBerth(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCurrentBerthDurationSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setPreviousBerthDurationSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));

        // Eight rule limits follow as floats. Their order (big-reset minimum first, split-berth
        // minimum last) has to match the producer of these bytes.
        val.setBigResetMinPeriod(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setLongOnDutyTimeFrame(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setMaxTotalDrive(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setMaxTimeBeforeBreakRequired(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setMaxTotalLongOnDuty(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setMinBreakPeriod(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setSBTotalBreakTimeRequired(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setSBMinBreakPeriodLength(readPropertyValue(SerializeType.Float, Float.class, ts));

        // The deferral int and the four flags come in this order: rest break, then in-violation,
        // then the two split-berth flags. The test writer puts in-violation before rest break and
        // writes neither the deferral value nor the split-berth flags.
        val.setDeferralAvailability(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setRestBreakExistsAfterShiftReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setInViolation(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setInSplitBerth(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsInSplitBerthPairingCycle(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));

        // Each of the 19 violation slots gets one violation time here and one list of in-violation
        // times in the next loop, keyed by slot index.
        final int VIOLATION_SIZE=19;
        HOSViolations violations=new HOSViolations();
        DateTime[] dates=new DateTime[VIOLATION_SIZE];
        for (int i=0;i<VIOLATION_SIZE;i++){
            dates[i]=readPropertyValue(SerializeType.DateTime, DateTime.class, ts);
        }
        violations.setViolationTime(dates);
        HashMap<Integer,ArrayList<DateTime>> map =new HashMap<Integer,ArrayList<DateTime>>();
        for (int i=0;i<VIOLATION_SIZE;i++){
            // Every slot is preceded by a byte length, whether or not it has entries. A prefix of
            // 18 gives three date-times, and 0 stores an empty list, so the map always ends with
            // keys 0 through 18.
            int size=getNumFromArray(6,ts);
            ArrayList<DateTime> tmpResult=new ArrayList<DateTime>();
            while(size>0){
                tmpResult.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
                size--;
            }
            map.put(i, tmpResult);
        }
        violations.setInViolationTime(map);
        val.setViolations(violations);

        // The extend-drive condition, including its full embedded rule, is read inline from the
        // same stream. Its size therefore has to match deserializeExtendDriveCondition exactly for
        // the date-time that follows to line up.
        val.setExtendDriveCondition(deserializeExtendDriveCondition(ts));

        val.setEndDateTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setBigDayUsed(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setCoDriverPresent(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setOilfieldWaitOn(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setAdverseConditionsOn(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setOnDutyTooEarly(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setOilfieldEligibleForShorterReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setLastDailyReset(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setBigResetStart(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setLastBigReset(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));

        val.setLastDeclinedBigReset(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        ArrayList<DateTime> tmpResultHOS = new ArrayList<DateTime>();
        // The byte length becomes a count of 6-byte date-times. A prefix of 12 gives 2 entries; 13
        // is not a multiple of 6 and throws SerializeException.
        int size =getNumFromArray(6,ts);
        for (int i = 0; i < size; i++) {
            tmpResultHOS.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        }
        val.setInvalidOffDutiesInPassengerSeat(tmpResultHOS);
        val.setNextAvailableResetTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setResetCompleteOnTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));

        val.setRecapTomorrowSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setSegmentSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setSegmentStartTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setBigReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setSegmentDutyStatus(deserializeEventDutyStatus(ts));
        val.setCalculationDutyStatus(readPropertyValue(SerializeType.Int, Integer.class, ts));

        val.setBigDayTimestamp(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setOffDutyInPassengerSeat(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setPCIsActive(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setCANDeferralDay(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setPCTotalDistance(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setPCTime(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setPCTimeSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setPCTotalTimeSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        // The main shift info and then the alternate one are read with the same five fields in the
        // same order: drive seconds, last short on-duty time, excluded seconds, accumulated work
        // seconds, cumulative seconds.
        ShiftInfo mainShiftInfo=new ShiftInfo();
        mainShiftInfo.setTotalDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        mainShiftInfo.setLastShortOnDuty(readPropertyValue(SerializeType.DateTime, DateTime.class, ts)) ;
        mainShiftInfo.setExcludedShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        mainShiftInfo.setCANAccumWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        mainShiftInfo.setCumulativeShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        val.setMainShiftInfo(mainShiftInfo);
        ShiftInfo alternateShiftInfo=new ShiftInfo();
        alternateShiftInfo.setTotalDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        alternateShiftInfo.setLastShortOnDuty(readPropertyValue(SerializeType.DateTime, DateTime.class, ts)) ;
        alternateShiftInfo.setExcludedShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        alternateShiftInfo.setCANAccumWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        alternateShiftInfo.setCumulativeShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        val.setAlternateShiftInfo(alternateShiftInfo);

        val.setPCStartTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setSmalResetStart(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        ArrayList<DateTime> declinedBigResetRemarks = new ArrayList<DateTime>();
        // The declined-reset list and the big-reset list below follow the same pattern: a byte
        // length in 6-byte units, then that many date-times.
        size =getNumFromArray(6,ts);
        for (int i = 0; i < size; i++) {
            declinedBigResetRemarks.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        }
        val.setDeclinedBigResetRemarks(declinedBigResetRemarks);
        ArrayList<DateTime> bigResetsRemarks = new ArrayList<DateTime>();
        size =getNumFromArray(6,ts);
        for (int i = 0; i < size; i++) {
            bigResetsRemarks.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        }
        val.setBigResets(bigResetsRemarks);
        val.setLastWeeklyReset(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setIsExistOnAfter10HourReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsOilfieldEligibleForShorterReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setPCDistance(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setBigResetOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        ArrayList<BreakPeriod> breakPeriods = new ArrayList<BreakPeriod>();
        // Each break period takes the 68 bytes laid out by serializeBreakPeriod, so a prefix of
        // 136 yields two periods. A prefix of 70 throws SerializeException.
        size =getNumFromArray(68,ts);
        for (int i = 0; i < size; i++) {
            breakPeriods.add(deserializeBreakPeriod(ts));
        }
        val.setBreakPeriods(breakPeriods);
        val.setCANFinalDayDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANPrevDayDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANDeferraIDay2MandatoryOffDuty(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANFinalDayWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        ArrayList<DateTime> offDutiesInPassengerSeat=new ArrayList<DateTime>();
        size =getNumFromArray(6,ts);
        for (int i = 0; i < size; i++) {
            offDutiesInPassengerSeat.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        }
        val.setOffDutiesInPassengerSeat(offDutiesInPassengerSeat);
        val.setOnDutySecondsLeft(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCumulativeShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setExcludedShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setOnDutyLowSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setAvailableWeeklyOnDutySecondsLeft(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setIsBigDayToCalculate(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsAdverseWeatherToCalculate(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsOilfieldAffectBigDay(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsBigDayAffectOilfield(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        // The errors map is filled later by buildErrors, after the eight new-event lists, because
        // the error block follows them in the stream.
        HashMap<Integer,ArrayList<String>> errors = new HashMap<Integer,ArrayList<String>>();

        // eventTypes is a bit mask that decides which of the eight new-event lists are kept. A
        // negative value throws SerializeException before any list is read.
        int eventTypes = readPropertyValue(SerializeType.Int, Integer.class, ts);
        if (eventTypes < 0 || eventTypes > Integer.MAX_VALUE){
            throw new SerializeException("HOSOnNewEvents eventTypes error.");
        }
        HOSOnNewEvents hosOnNewEvents =new HOSOnNewEvents();
        HashMap<Integer,ArrayList<DateTime>> eventMap =new HashMap<Integer,ArrayList<DateTime>>();
        // Every call consumes one length prefix whatever the mask says, so all eight calls must
        // run in this order. Bit 0x01 maps to key 0 and so on up to 0x80 for key 7. With mask 0x05
        // and non-empty lists, keys 0 and 2 get their lists, and the other six keys map to null.
        buildHOSOnNewEvents(eventMap,eventTypes,0x01,0,ts);
        buildHOSOnNewEvents(eventMap,eventTypes,0x02,1,ts);
        buildHOSOnNewEvents(eventMap,eventTypes,0x04,2,ts);
        buildHOSOnNewEvents(eventMap,eventTypes,0x08,3,ts);
        buildHOSOnNewEvents(eventMap,eventTypes,0x10,4,ts);
        buildHOSOnNewEvents(eventMap,eventTypes,0x20,5,ts);
        buildHOSOnNewEvents(eventMap,eventTypes,0x40,6,ts);
        buildHOSOnNewEvents(eventMap,eventTypes,0x80,7,ts);
        hosOnNewEvents.setDate(eventMap);
        buildErrors(errors,ts);
        hosOnNewEvents.setErrors(errors);
        val.setOnNewEvents(hosOnNewEvents);

        HOSCANSpareTimeOff canSpareTimeOff = new HOSCANSpareTimeOff();
        // Four spare-time settings in seconds and hours come before the per-day array and must
        // keep this order.
        canSpareTimeOff.setMinBlockSizeSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        canSpareTimeOff.setSmallResetSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        canSpareTimeOff.setMinDailyOffDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        canSpareTimeOff.setDayStartHour(readPropertyValue(SerializeType.Int, Integer.class, ts));
        // Each spare-time day takes 28 bytes, covering the date, two flags and five ints read in
        // the loop. A prefix of 56 therefore gives two days, and the array is sized to exactly
        // that count.
        size=getNumFromArray(28,ts);
        HOSCANSpareTimeOff.HOSSpareTimeForDay[] days=new HOSCANSpareTimeOff.HOSSpareTimeForDay[size];
        for (int i = 0; i < size; i++) {
            // HOSSpareTimeForDay is a non-static inner class, so each day has to be created
            // through the canSpareTimeOff instance that will own the array.
            HOSCANSpareTimeOff.HOSSpareTimeForDay day=canSpareTimeOff.new HOSSpareTimeForDay();
            day.setDate(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
            day.setSmallResetUsedThisDay(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
            day.setDailyOffSatisfied(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
            day.setTotalOffSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
            day.setEndOfDaySpareSecondsNeeded(readPropertyValue(SerializeType.Int, Integer.class, ts));
            day.setMaxDeferralSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
            day.setSpareSecondsExcludingEndOfDayOffDuty(readPropertyValue(SerializeType.Int, Integer.class, ts));
            day.setSpareSecondsExcludingEndOfDayOffDutyForDeferral(readPropertyValue(SerializeType.Int, Integer.class, ts));
            days[i]=day;
        }
        canSpareTimeOff.setDays(days);
        canSpareTimeOff.setStartDay(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        canSpareTimeOff.setEnd(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));

        val.setCanSpareTimeOff(canSpareTimeOff);
        val.setAdverseConditionsTimestamp(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));

        // Leaving this read out would move every following field four bytes early.
        readPropertyValue(SerializeType.Int, Integer.class, ts);   // value not used
        val.setPrvBPIdx(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCrrBPIdx(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setTotalLongOnDutyForYesterdaySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANPrev2DayDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANPrevDayWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANPrev2DayWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANPrevDeferralDay(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setTotalLongDriveForYesterdaySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setEffectiveShortOnDutySecondsLeft(readPropertyValue(SerializeType.Int, Integer.class, ts));

        val.setEffectiveShortOnDutySecondsLeftNoSplitBerth(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setOnDutySecondsLeftNoSplitBerth(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setEffectiveRuleBigResetSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        // Filled in place like the seconds-left array, so the length of HOSCalcResult's own array
        // decides how many ints are consumed.
        int [] resetSecondsArray=val.getResetSecondsArray();
        for (int i=0;i<resetSecondsArray.length;i++) {
            resetSecondsArray[i]=(int) readPropertyValue(SerializeType.Int, Integer.class, ts);
        }

        ArrayList<DutyTourFlag> dutyTourFlags = new ArrayList<DutyTourFlag>();
        // Unlike the lists above, this prefix is an element count, not a byte length. Zero or a
        // negative count leaves the list empty and reads nothing more for it.
        int count=readPropertyValue(SerializeType.Int, Integer.class, ts);
        if (count > 0) {
            for (int i=0;i<count;i++){
                DutyTourFlag dtf=new DutyTourFlag();
                dtf.setBeginFlag(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
                // One byte between the flag and the latitude is read and thrown away. The test
                // writer puts a single zero byte in that slot.
                readPropertyValue(SerializeType.Byte, Byte.class, ts);
                dtf.setLat(readPropertyValue(SerializeType.Float, Float.class, ts));
                dtf.setLon(readPropertyValue(SerializeType.Float, Float.class, ts));
                dtf.setTimestamp(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
                dutyTourFlags.add(dtf);
            }
        }
        val.setDutyTourFlags(dutyTourFlags);
        val.setAdverseConditionsUsedTimestamp(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setBigDayUsedTimestamp(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        return val;
    }

    /**
     * Reads the actual status, then the calculation status, as two ints. This is the same 8-byte
     * pair that serializeEventDutyStatus writes. It always returns a new object and never null.
     */
    private static EventDutyStatus deserializeEventDutyStatus(TransactionStream ts) {
        EventDutyStatus val=new EventDutyStatus();
        val.setActualDutyStatus(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCalculationDutyStatus(readPropertyValue(SerializeType.Int, Integer.class, ts));
        return val;
    }

    /**
     * Reads a byte length and converts it to an element count for the given width. The expression
     * in the check is the remainder of the division, so only exact multiples pass. With width 6:
     * 30 gives 5, 0 gives 0, and 31 or any negative length throws SerializeException.
     */
    private static int getNumFromArray(int messageLength, TransactionStream ts){
        int length=readPropertyValue(SerializeType.Int, Integer.class, ts);
        if (length < 0 || (length - (length / messageLength) * messageLength) != 0){
            throw new SerializeException("Deserialize array size error.");
        }
        return length/messageLength;
    }

    /**
     * Always reads the list's byte length in 6-byte units. When the mask bit is set and the count
     * is positive, it reads that many date-times into a new list stored under baseIndex. Otherwise
     * baseIndex maps to null, so every key from 0 to 7 ends up present.
     */
    private static void buildHOSOnNewEvents(HashMap<Integer,ArrayList<DateTime>> map, int eventTypes, int hex, int baseIndex, TransactionStream ts){
        int count = getNumFromArray(6,ts);
        if ((eventTypes & hex) == hex && count > 0) {
            ArrayList<DateTime> eventList = new ArrayList<DateTime>();
            for (int i=0;i<count;i++){
                eventList.add(readPropertyValue(SerializeType.DateTime,DateTime.class,ts));
            }
            map.put(baseIndex,eventList);
        } else {
            map.put(baseIndex,null);
        }
    }
    /**
     * Each error record is a 4-byte message id followed by a 1020-byte zero-padded text, 1024
     * bytes in all. The prefix is a byte length divided by 1024, so 2048 gives two records. Any
     * remainder is dropped here rather than rejected as in getNumFromArray. Records are grouped by
     * ids 10000, 10001 and 10002; a record with any other id is still read in full but then
     * dropped.
     */
    private static void buildErrors(HashMap<Integer,ArrayList<String>> map, TransactionStream ts){
        int messageLength=1020;
        int TYPE_SIZE=4+messageLength;
        int length = readPropertyValue(SerializeType.Int, Integer.class, ts);
        int count=length/TYPE_SIZE;
        ArrayList<String> error10000 = new ArrayList<String>();
        ArrayList<String> error10001 = new ArrayList<String>();
        ArrayList<String> error10002 = new ArrayList<String>();
        ArrayList<String> tmp=null;
        for (int i=0;i<count;i++){
            int msgId = readPropertyValue(SerializeType.Int, Integer.class, ts);
            String str = readBytesToStringValue(ts,messageLength);
            // tmp is set afresh on every record, so an unknown id cannot add its text to the group
            // chosen for the record before it.
            switch (msgId){
                case 10000:
                    tmp=error10000;
                    break;
                case 10001:
                    tmp=error10001;
                    break;
                case 10002:
                    tmp=error10002;
                    break;
                default:
                    tmp=null;
                    break;
            }
            if (tmp != null) {
                tmp.add(str);
            }
        }
        // Only groups that received at least one message are added, so a missing key means no
        // message with that id arrived.
        putValueToMap(map,10000,error10000);
        putValueToMap(map,10001,error10001);
        putValueToMap(map,10002,error10002);
    }

    /**
     * Returns a new array holding the bytes before the first zero. It is the whole array when
     * there is no zero and an empty array when the first byte is zero.
     */
    private static byte[] getActualBytes(byte[] value){
        byte[] real;
        int i=0;
        int size=value.length;
        for (;i<size;i++){
            if (value[i]==0){
                break;
            }
        }
        real=new byte[i];
        System.arraycopy(value,0,real,0,i);
        return real;
    }

    /**
     * Skips null and empty lists, so the map never holds an empty entry.
     */
    private static void putValueToMap(HashMap<Integer,ArrayList<String>> map,int key,ArrayList<String> arr){
        if (arr !=null && arr.size()>0){
            map.put(key, arr);
        }
    }

    /**
     * Round trip for events: serializes them, passes the bytes through CalcEngine.test1, and
     * decodes the returned bytes expecting in.size() records. A null in fails at in.size(). An
     * empty list serializes to null, and the method then returns null without calling the engine.
     */
    public static List<HOSEvent> testSerialAndDeserialHOSEvent(List<HOSEvent> in){
        int size=in.size();
        byte[] tmp=serializeHOSEvent(in);
        List<HOSEvent> out=null;
        if (tmp!=null) {
            out = deserializeHOSEvent(size,new CalcEngine().test1(tmp));
        }
        return out;
    }
    /**
     * Wraps the single rule in a list because serializeHOSRules takes a list. The returned bytes
     * are decoded as exactly one rule from offset 0.
     */
    public static HOSRule testSerialAndDeserialHOSRule(HOSRule in){
        List<HOSRule> list=new ArrayList<HOSRule>();
        list.add(in);
        byte[] b=serializeHOSRules(list);
        HOSRule hosRule=null;
        if (b!=null) {
            hosRule=deserializeHOSRule(new CalcEngine().test1(b));
        }
        return hosRule;
    }
    /**
     * Uses the test layout pair. serializeHOSCalcResultTest dereferences the nested violations,
     * extend-drive condition, rule, shift infos, segment status and lists, so in must have all of
     * these set.
     */
    public static HOSCalcResult testSerialAndDeserialHOSCalcResult(HOSCalcResult in){
        byte[] b=serializeHOSCalcResultTest(in);
        HOSCalcResult out=null;
        if (b!=null) {
            out=deserializeHOSCalcResultTest(new CalcEngine().test1(b));
        }
        return out;
    }

    /**
     * Wraps data in a new stream, so reading begins at offset 0 of that array rather than at any
     * outer stream's position.
     */
    private static ExtendDriveCondition deserializeExtendDriveCondition(byte[] data){
        return deserializeExtendDriveCondition(new TransactionStream(data));
    }

    /**
     * Always reads seven ints for each of the two arrays, then the split-berth int, the
     * small-reset flag and a complete rule. The writer outputs whatever length its arrays hold, so
     * both arrays must hold seven entries for the fields after them to align.
     */
    private static ExtendDriveCondition deserializeExtendDriveCondition(TransactionStream ts){
        ExtendDriveCondition extendDriveCondition=new ExtendDriveCondition();
        final int SIZE=7;
        int[] driveTimeLeftForExtendDriveCondition=new int[SIZE];
        for (int i=0;i<SIZE;i++){
            driveTimeLeftForExtendDriveCondition[i]=readPropertyValue(SerializeType.Int,Integer.class,ts);
        }
        extendDriveCondition.setDriveTimeLeftForExtendDriveCondition(driveTimeLeftForExtendDriveCondition);
        int[] timesRemainingToCompleteBreak=new int[SIZE];
        for (int i=0;i<SIZE;i++){
            timesRemainingToCompleteBreak[i]=readPropertyValue(SerializeType.Int,Integer.class,ts);
        }
        extendDriveCondition.setTimesRemainingToCompleteBreak(timesRemainingToCompleteBreak);
        extendDriveCondition.setTimeRemainingToCompleteSplitBerth(readPropertyValue(SerializeType.Int,Integer.class,ts));
        extendDriveCondition.setSpareTimeAccommodatedForSmallReset(readPropertyValue(SerializeType.Boolean,Boolean.class,ts));

        extendDriveCondition.setHosRules(deserializeHOSRule(ts));
        return extendDriveCondition;
    }
    private static HOSRule deserializeHOSRule(byte[] data) {
        return deserializeHOSRule(new TransactionStream(data));
    }
    /**
     * Reads exactly one rule in the order serializeHOSRules writes it: ints, strings, floats and
     * flags interleaved. The two strings use TransactionStream's own length handling. Every field
     * is set, so no HOSRule default survives.
     */
    private static HOSRule deserializeHOSRule(TransactionStream ts) {
        HOSRule rule = new HOSRule();
        rule.setRuleId(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setRuleName(readPropertyValue(SerializeType.String, String.class, ts));
        rule.setRuleAbbreviation(readPropertyValue(SerializeType.String, String.class, ts));
        rule.setCalcId(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setLongOnDutyTimeFrame(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setMaxTotalLongOnDuty(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setMaxTotalDrive(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setMaxShortOnDuty(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSmallReset(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setBigReset(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setNewLongOnDuty(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setShortOnDutyCumulative(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setBigResetMinPeriod(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setBigResetInclusiveStartHour(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setBigResetInclusiveEndHour(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setBigResetInclusiveCount(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setMinBreakPeriod(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setMaxTimeBeforeBreakRequired(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setMaxOffDutyInMovingVehicle(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setAdverseConditions(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setBigDay(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setBigDayPrevDays(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setAdverseConditionExtendsOnDuty(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setCountOnlyDriveTowardsTimeBeforeBreak(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setSbActive(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setSbMinimalBreakPeriodLength(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSbLongerSleeperPeriodLength(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSbShorterSleeperPeriodLength(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSbTotalBreakTimeRequired(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSbTotalSleeperTimeRequired(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSbShortOnDutyHoursAdd(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSbJumpBackToFirstBreak(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setSbExcludeBreakFromShortOnDuty(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setSbMinSleeperInMovingVehicle(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSbMinimalBreakPeriodLengthForCoDriver(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setSbTotalSleeperTimeRequiredForCoDriver(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanDayStartHour(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setCanMaxDailyDriveTime(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanMaxDailyOnDutyTime(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanMaxAccumulatedWorkTime(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanMinDailyOffDuty(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanMinDailyOffDutyChunk(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanMinOffDutyBlockSize(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanMinReqConsecBreakTimeCount(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setCanMinReqConsecBreakTime(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanMinReqConsecBreakTimeFrame(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanCycleNo(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setCanMaxExtraCumulOnDuty(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanMinExtraCumulOffDuty(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanAddSmallResetAfterDays(readPropertyValue(SerializeType.Int, Integer.class, ts));
        rule.setCanSmallResetHoursAdd(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setCanAllowDeferral(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setOilActive(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setAllowedBigResetDecline(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setAllowBreakOnDuty(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        rule.setOilDaysRequiredForReset(readPropertyValue(SerializeType.Float, Float.class, ts));
        rule.setOilBigReset(readPropertyValue(SerializeType.Float, Float.class, ts));
        return rule;
    }

    private static BreakPeriod deserializeBreakPeriod(byte[] data){
        return deserializeBreakPeriod(new TransactionStream(data));
    }
    /**
     * Mirrors serializeBreakPeriod: the nested duty status, the end index, two date-times and then
     * the ints, 68 bytes per period.
     */
    private static BreakPeriod deserializeBreakPeriod(TransactionStream ts){
        BreakPeriod val = new BreakPeriod();
        val.setLastDutyStatus(deserializeEventDutyStatus(ts));
        val.setEndIndex(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setStartTime(readPropertyValue(SerializeType.DateTime,DateTime.class,ts));
        val.setEndTime(readPropertyValue(SerializeType.DateTime,DateTime.class,ts));
        val.setEndLongOnDutySeconds(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setTotalSeconds(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setSleeperBerthSeconds(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setBigResetOnDutySeconds(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setResetTypeFlag(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setLongestSleeperBerthSeconds(readPropertyValue(SerializeType.Int,Integer.class,ts));
        // This slot is the zero that serializeBreakPeriod writes; it is read only to stay aligned.
        readPropertyValue(SerializeType.Int,Integer.class,ts);
        val.setEndLongOnDutyForYesterdaySeconds(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setEndLongDriveForYesterdaySeconds(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setExcludedShortOnDutySecondsBeforeBreak(readPropertyValue(SerializeType.Int,Integer.class,ts));
        val.setEndIndexOfLongestSleeperBerth(readPropertyValue(SerializeType.Int,Integer.class,ts));
        return val;
    }


    /**
     * size is the number of records expected, and zero returns null rather than an empty list.
     * Each record's four-byte prefix includes itself, so a prefix of 24 reads 20 payload bytes.
     * Because readBytes takes the whole payload before the type check, records with an unknown
     * type code are skipped cleanly and the next record still starts at the right offset.
     */
    private static List<HOSEvent> deserializeHOSEvent(int size, byte[] events) {
        if (size == 0) {
            return null;
        }
        TransactionStream ts = new TransactionStream(events);
        List<HOSEvent> hosEvents = new ArrayList<HOSEvent>();

        for (int i = 0; i < size; i++) {
            int arraySize =readPropertyValue(SerializeType.Int, Integer.class, ts);
            byte[] eventBytes = ts.readBytes(arraySize - 4);
            TransactionStream stream = new TransactionStream(eventBytes);
            // A separate stream over the record is used only to look at its first byte, the type
            // code. The outer stream ts is not moved by this peek.
            int eventTypeCode = readPropertyValue(SerializeType.Byte, Byte.class, stream).intValue();
            HOSEvent hosEvent = null;
            switch (eventTypeCode) {
                case 0x28: //LoginEvent
                    hosEvent = new HOSEvtLogin();
                    break;
                case 0x29: //DutyStatusEvent
                    hosEvent = new HOSEvtDutyStatus();
                    break;
                case 0x2B: //CoDriverEvent
                    hosEvent = new HOSEvtCoDriver();
                    break;
                case 0x2D: //RemarkEvent
                    hosEvent = new HOSEvtRemark();
                    break;
                case 0x2E: //HOSRulesEvent
                    hosEvent = new HOSEvtHOSRules();
                    break;
                case 0x2F: //WorkTimeExtEvent
                    hosEvent = new HOSEvtWorkTimeExt();
                    break;
                case 0x31: //PersonalConvEvent
                    hosEvent = new HOSEvtPersonalConveyance();
                    break;
                default:
                    break;
            }
            if (hosEvent != null) {
                // The object receives the whole payload, including the type byte just peeked, and
                // parses its own fields from it.
                hosEvent.fromLocalBytes(eventBytes);
                hosEvents.add(hosEvent);
            }
        }
        return hosEvents;
    }
    /**
     * Writes the layout that deserializeHOSCalcResultTest reads. Its lists start with element
     * counts, not the byte lengths getNumFromArray expects. A null violation time is written as
     * six zero bytes, and a null duty-tour-flag list as count 0. Every other nested object is
     * dereferenced without a null check.
     */
    private static byte[] serializeHOSCalcResultTest(HOSCalcResult val){
        TransactionStream dest = new TransactionStream();
        dest.appendInt(val.getTotalDriveSeconds());
        dest.appendInt(val.getTotalLongOnDutySeconds());
        dest.appendInt(val.getConsecSecondsOff());
        dest.appendInt(val.getOffDutyInPassengerSeatSeconds());
        dest.appendInt(val.getSecondsSinceLastBreak());
        dest.appendInt(val.getDriveSecondsLeftToViolation());
        dest.appendInt(val.getDriveSecondsLeftToViolationNoSplitBerth());
        int[] secondsLeftToViolationType = val.getSecondsLeftToViolationType();
        for (int i=0;i<secondsLeftToViolationType.length;i++){
            dest.appendInt(secondsLeftToViolationType[i]);
        }
        dest.appendInt(val.getDriveSecondsRemaining());
        dest.appendInt(val.getOilfieldCumulativeWaitSeconds());
        dest.appendInt(val.getCANAccumWorkSeconds());
        dest.appendInt(val.getCANMaxDeferralSeconds());
        dest.appendInt(val.getTotalShortOnDutySeconds());
        dest.appendInt(val.getEffectiveShortOnDutySeconds());
        dest.appendInt(val.getEffectiveShortOnDutySecondsNoSplitBerth());
        dest.appendInt(val.getCurrentBerthDurationSeconds());
        dest.appendInt(val.getPreviousBerthDurationSeconds());

        dest.appendFloat(val.getBigResetMinPeriod());
        dest.appendFloat(val.getLongOnDutyTimeFrame());
        dest.appendFloat(val.getMaxTotalDrive());
        dest.appendFloat(val.getMaxTimeBeforeBreakRequired());
        dest.appendFloat(val.getMaxTotalLongOnDuty());
        dest.appendFloat(val.getMinBreakPeriod());
        dest.appendFloat(val.getSBTotalBreakTimeRequired());
        dest.appendFloat(val.getSBMinBreakPeriodLength());

        // Each violation slot has a fixed width, so a missing time still takes six bytes. That
        // keeps the in-violation and rest-break flags at the offsets the reader expects.
        DateTime[] violationTime = val.getViolations().getViolationTime();
        for (int i=0;i<violationTime.length;i++){
            DateTime time = violationTime[i];
            if (time != null) {
                dest.appendDateTime(time);
            } else {
                byte[] empty = new byte[6];
                dest.appendBytes(empty);
            }
        }
        dest.appendBoolean(val.isInViolation());
        dest.appendBoolean(val.isRestBreakExistsAfterShiftReset());
        // The extend-drive condition is written inline, and its rule fields follow in the same
        // order serializeHOSRules uses, so deserializeExtendDriveCondition can read them back
        // directly.
        ExtendDriveCondition extendDriveCondition = val.getExtendDriveCondition();
        int[] driveTimeLeftForExtendDriveCondition = extendDriveCondition.getDriveTimeLeftForExtendDriveCondition();
        for (int i=0;i<driveTimeLeftForExtendDriveCondition.length;i++){
            dest.appendInt(driveTimeLeftForExtendDriveCondition[i]);
        }
        int[] timesRemainingToCompleteBreak = extendDriveCondition.getTimesRemainingToCompleteBreak();
        for (int i=0;i<timesRemainingToCompleteBreak.length;i++){
            dest.appendInt(timesRemainingToCompleteBreak[i]);
        }
        dest.appendInt(extendDriveCondition.getTimeRemainingToCompleteSplitBerth());
        dest.appendBoolean(extendDriveCondition.isSpareTimeAccommodatedForSmallReset());
        HOSRule hosRules = extendDriveCondition.getHosRules();
        dest.appendInt(hosRules.getRuleId());
        dest.appendString(hosRules.getRuleName());
        dest.appendString(hosRules.getRuleAbbreviation());
        dest.appendInt(hosRules.getCalcId());
        dest.appendFloat(hosRules.getLongOnDutyTimeFrame());
        dest.appendFloat(hosRules.getMaxTotalLongOnDuty());
        dest.appendFloat(hosRules.getMaxTotalDrive());
        dest.appendFloat(hosRules.getMaxShortOnDuty());
        dest.appendFloat(hosRules.getSmallReset());
        dest.appendFloat(hosRules.getBigReset());
        dest.appendBoolean(hosRules.isNewLongOnDuty());
        dest.appendBoolean(hosRules.isShortOnDutyCumulative());
        dest.appendFloat(hosRules.getBigResetMinPeriod());
        dest.appendInt(hosRules.getBigResetInclusiveStartHour());
        dest.appendInt(hosRules.getBigResetInclusiveEndHour());
        dest.appendInt(hosRules.getBigResetInclusiveCount());
        dest.appendFloat(hosRules.getMinBreakPeriod());
        dest.appendFloat(hosRules.getMaxTimeBeforeBreakRequired());
        dest.appendFloat(hosRules.getMaxOffDutyInMovingVehicle());
        dest.appendFloat(hosRules.getAdverseConditions());
        dest.appendFloat(hosRules.getBigDay());
        dest.appendFloat(hosRules.getBigDayPrevDays());
        dest.appendBoolean(hosRules.isAdverseConditionExtendsOnDuty());
        dest.appendBoolean(hosRules.isCountOnlyDriveTowardsTimeBeforeBreak());
        dest.appendBoolean(hosRules.isSbActive());
        dest.appendFloat(hosRules.getSbMinimalBreakPeriodLength());
        dest.appendFloat(hosRules.getSbLongerSleeperPeriodLength());
        dest.appendFloat(hosRules.getSbShorterSleeperPeriodLength());
        dest.appendFloat(hosRules.getSbTotalBreakTimeRequired());
        dest.appendFloat(hosRules.getSbTotalSleeperTimeRequired());
        dest.appendFloat(hosRules.getSbShortOnDutyHoursAdd());
        dest.appendBoolean(hosRules.isSbJumpBackToFirstBreak());
        dest.appendBoolean(hosRules.isSbExcludeBreakFromShortOnDuty());
        dest.appendFloat(hosRules.getSbMinSleeperInMovingVehicle());
        dest.appendFloat(hosRules.getSbMinimalBreakPeriodLengthForCoDriver());
        dest.appendFloat(hosRules.getSbTotalSleeperTimeRequiredForCoDriver());
        dest.appendInt(hosRules.getCanDayStartHour());
        dest.appendFloat(hosRules.getCanMaxDailyDriveTime());
        dest.appendFloat(hosRules.getCanMaxDailyOnDutyTime());
        dest.appendFloat(hosRules.getCanMaxAccumulatedWorkTime());
        dest.appendFloat(hosRules.getCanMinDailyOffDuty());
        dest.appendFloat(hosRules.getCanMinDailyOffDutyChunk());
        dest.appendFloat(hosRules.getCanMinOffDutyBlockSize());
        dest.appendInt(hosRules.getCanMinReqConsecBreakTimeCount());
        dest.appendFloat(hosRules.getCanMinReqConsecBreakTime());
        dest.appendFloat(hosRules.getCanMinReqConsecBreakTimeFrame());
        dest.appendInt(hosRules.getCanCycleNo());
        dest.appendFloat(hosRules.getCanMaxExtraCumulOnDuty());
        dest.appendFloat(hosRules.getCanMinExtraCumulOffDuty());
        dest.appendInt(hosRules.getCanAddSmallResetAfterDays());
        dest.appendFloat(hosRules.getCanSmallResetHoursAdd());
        dest.appendBoolean(hosRules.isCanAllowDeferral());
        dest.appendBoolean(hosRules.isOilActive());
        dest.appendBoolean(hosRules.isAllowedBigResetDecline());
        dest.appendBoolean(hosRules.isAllowBreakOnDuty());
        dest.appendFloat(hosRules.getOilDaysRequiredForReset());
        dest.appendFloat(hosRules.getOilBigReset());

        // From here the field order matches both readers. Only the list prefixes differ: a count
        // here, against the byte length that deserializeHOSCalcResult expects.
        dest.appendDateTime(val.getEndDateTime());
        dest.appendBoolean(val.isBigDayUsed());
        dest.appendBoolean(val.isCoDriverPresent());
        dest.appendBoolean(val.isOilfieldWaitOn());
        dest.appendBoolean(val.isAdverseConditionsOn());
        dest.appendBoolean(val.isOnDutyTooEarly());
        dest.appendBoolean(val.isOilfieldEligibleForShorterReset());
        dest.appendDateTime(val.getLastDailyReset());
        dest.appendDateTime(val.getBigResetStart());
        dest.appendDateTime(val.getLastBigReset());
        dest.appendDateTime(val.getLastDeclinedBigReset());
        ArrayList<DateTime> invalidOffDutiesInPassengerSeat = val.getInvalidOffDutiesInPassengerSeat();
        // The list size is written as an element count. deserializeHOSCalcResultTest reads it
        // directly as the number of date-times that follow.
        dest.appendInt(invalidOffDutiesInPassengerSeat.size());
        for (int i=0;i<invalidOffDutiesInPassengerSeat.size();i++){
            dest.appendDateTime(invalidOffDutiesInPassengerSeat.get(i));
        }
        dest.appendDateTime(val.getNextAvailableResetTime());
        dest.appendDateTime(val.getResetCompleteOnTime());
        dest.appendInt(val.getRecapTomorrowSeconds());
        dest.appendInt(val.getSegmentSeconds());
        dest.appendDateTime(val.getSegmentStartTime());
        dest.appendBoolean(val.isBigReset());
        dest.appendInt(val.getSegmentDutyStatus().getActualDutyStatus());
        dest.appendInt(val.getSegmentDutyStatus().getCalculationDutyStatus());
        dest.appendInt(val.getCalculationDutyStatus());
        dest.appendDateTime(val.getBigDayTimestamp());
        dest.appendBoolean(val.isOffDutyInPassengerSeat());
        dest.appendBoolean(val.isPCIsActive());
        dest.appendInt(val.getCANDeferralDay());
        dest.appendFloat(val.getPCTotalDistance());
        dest.appendInt(val.getPCTime());
        dest.appendInt(val.getPCTimeSeconds());
        dest.appendInt(val.getPCTotalTimeSeconds());
        ShiftInfo mainShiftInfo = val.getMainShiftInfo();
        dest.appendInt(mainShiftInfo.getTotalDriveSeconds());
        dest.appendDateTime(mainShiftInfo.getLastShortOnDuty());
        dest.appendInt(mainShiftInfo.getExcludedShortOnDutySeconds());
        dest.appendInt(mainShiftInfo.getCANAccumWorkSeconds());
        dest.appendInt(mainShiftInfo.getCumulativeShortOnDutySeconds());
        ShiftInfo alternateShiftInfo = val.getAlternateShiftInfo();
        dest.appendInt(alternateShiftInfo.getTotalDriveSeconds());
        dest.appendDateTime(alternateShiftInfo.getLastShortOnDuty());
        dest.appendInt(alternateShiftInfo.getExcludedShortOnDutySeconds());
        dest.appendInt(alternateShiftInfo.getCANAccumWorkSeconds());
        dest.appendInt(alternateShiftInfo.getCumulativeShortOnDutySeconds());
        dest.appendDateTime(val.getPCStartTime());
        dest.appendDateTime(val.getSmalResetStart());
        ArrayList<DateTime> declinedBigResetRemarks = val.getDeclinedBigResetRemarks();
        dest.appendInt(declinedBigResetRemarks.size());
        for (int i=0;i<declinedBigResetRemarks.size();i++){
            dest.appendDateTime(declinedBigResetRemarks.get(i));
        }
        ArrayList<DateTime> bigResets = val.getBigResets();
        dest.appendInt(bigResets.size());
        for (int i=0;i<bigResets.size();i++){
            dest.appendDateTime(bigResets.get(i));
        }
        dest.appendDateTime(val.getLastWeeklyReset());
        dest.appendBoolean(val.isExistOnAfter10HourReset());
        dest.appendBoolean(val.isIsOilfieldEligibleForShorterReset());
        dest.appendFloat(val.getPCDistance());
        dest.appendInt(val.getBigResetOnDutySeconds());
        ArrayList<BreakPeriod> breakPeriods = val.getBreakPeriods();
        // A count of break periods, each appended as the 68 bytes produced by
        // serializeBreakPeriod.
        dest.appendInt(breakPeriods.size());
        for (int i=0;i<breakPeriods.size();i++){
            dest.appendBytes(serializeBreakPeriod(breakPeriods.get(i)));
        }
        dest.appendInt(val.getCANFinalDayDriveSeconds());
        dest.appendInt(val.getCANPrevDayDriveSeconds());
        dest.appendInt(val.getCANDeferraIDay2MandatoryOffDuty());
        dest.appendInt(val.getCANFinalDayWorkSeconds());
        ArrayList<DateTime> offDutiesInPassengerSeat = val.getOffDutiesInPassengerSeat();
        dest.appendInt(offDutiesInPassengerSeat.size());
        for (int i=0;i<offDutiesInPassengerSeat.size();i++){
            dest.appendDateTime(offDutiesInPassengerSeat.get(i));
        }
        dest.appendInt(val.getOnDutySecondsLeft());
        dest.appendInt(val.getCumulativeShortOnDutySeconds());
        dest.appendInt(val.getExcludedShortOnDutySeconds());
        dest.appendInt(val.getOnDutyLowSeconds());
        dest.appendInt(val.getAvailableWeeklyOnDutySecondsLeft());
        dest.appendBoolean(val.isBigDayToCalculate());
        dest.appendBoolean(val.isAdverseWeatherToCalculate());
        dest.appendBoolean(val.isOilfieldAffectBigDay());
        dest.appendBoolean(val.isBigDayAffectOilfield());
        dest.appendInt(val.getEffectiveShortOnDutySecondsLeft());
        dest.appendInt(val.getEffectiveShortOnDutySecondsLeftNoSplitBerth());
        dest.appendInt(val.getOnDutySecondsLeftNoSplitBerth());
        dest.appendInt(val.getEffectiveRuleBigResetSeconds());
        // Writes every entry the array holds. deserializeHOSCalcResultTest reads exactly two, so a
        // longer or shorter array would misalign the duty-tour-flag count after it.
        int[] resetSecondsArray=val.getResetSecondsArray();
        for (int i=0;i<resetSecondsArray.length;i++) {
            dest.appendInt(resetSecondsArray[i]);
        }

        ArrayList<DutyTourFlag> dutyTourFlags = val.getDutyTourFlags();
        if (dutyTourFlags != null) {
            dest.appendInt(dutyTourFlags.size());
            for (int i=0;i<dutyTourFlags.size();i++){
                DutyTourFlag dutyTourFlag = dutyTourFlags.get(i);
                dest.appendBoolean(dutyTourFlag.isBeginFlag());
                // A single zero pad byte follows the begin flag. Both readers consume it and
                // discard it before the latitude.
                dest.appendBytes(new byte[1]);
                dest.appendFloat(dutyTourFlag.getLat());
                dest.appendFloat(dutyTourFlag.getLon());
                dest.appendDateTime(dutyTourFlag.getTimestamp());
            }
        } else {
            dest.appendInt(0);
        }
        return dest.toByteArray();
    }

    /**
     * Reads the layout written by serializeHOSCalcResultTest. The seconds-left array and the
     * violation times are fixed at 19 entries, and the reset-seconds array at two. Lists are read
     * by plain counts. There is no in-violation map, new-event block, error block or spare-time
     * block. New arrays are handed to the setters instead of being filled in place. A null data
     * argument is not checked here.
     */
    public static HOSCalcResult deserializeHOSCalcResultTest(byte[] data){
        TransactionStream ts = new TransactionStream(data);
        HOSCalcResult val = new HOSCalcResult();
        val.setTotalDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setTotalLongOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setConsecSecondsOff(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setOffDutyInPassengerSeatSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setSecondsSinceLastBreak(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setDriveSecondsLeftToViolation(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setDriveSecondsLeftToViolationNoSplitBerth(readPropertyValue(SerializeType.Int, Integer.class, ts));
        // Allocates 19 ints rather than using HOSCalcResult's own array, so the writer's array
        // must also have 19 entries to keep later fields aligned.
        int[] secondsLeftToViolationType = new int[19];
        for (int i=0;i<secondsLeftToViolationType.length;i++){
            secondsLeftToViolationType[i]=readPropertyValue(SerializeType.Int, Integer.class, ts);
        }
        val.setSecondsLeftToViolationType(secondsLeftToViolationType);
        val.setDriveSecondsRemaining(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setOilfieldCumulativeWaitSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANAccumWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANMaxDeferralSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setTotalShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setEffectiveShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setEffectiveShortOnDutySecondsNoSplitBerth(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCurrentBerthDurationSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setPreviousBerthDurationSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));

        val.setBigResetMinPeriod(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setLongOnDutyTimeFrame(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setMaxTotalDrive(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setMaxTimeBeforeBreakRequired(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setMaxTotalLongOnDuty(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setMinBreakPeriod(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setSBTotalBreakTimeRequired(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setSBMinBreakPeriodLength(readPropertyValue(SerializeType.Float, Float.class, ts));

        HOSViolations violations=new HOSViolations();
        // Reads the 19 fixed-width violation slots. Slots written as six zero bytes come back as
        // whatever readDateTime builds from zeros.
        DateTime[] dates=new DateTime[19];
        for (int i=0;i<19;i++){
            dates[i]=readPropertyValue(SerializeType.DateTime, DateTime.class, ts);
        }
        violations.setViolationTime(dates);
        val.setViolations(violations);
        // In-violation comes before rest break here, which is the order serializeHOSCalcResultTest
        // writes them.
        val.setInViolation(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setRestBreakExistsAfterShiftReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));

        val.setExtendDriveCondition(deserializeExtendDriveCondition(ts));

        val.setEndDateTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setBigDayUsed(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setCoDriverPresent(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setOilfieldWaitOn(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setAdverseConditionsOn(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setOnDutyTooEarly(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setOilfieldEligibleForShorterReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setLastDailyReset(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setBigResetStart(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setLastBigReset(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setLastDeclinedBigReset(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        ArrayList<DateTime> tmpResultHOS = new ArrayList<DateTime>();
        // A plain element count, not a byte length, so no divisibility check applies. A value of 3
        // reads three date-times.
        int size = readPropertyValue(SerializeType.Int, Integer.class, ts);
        for (int i = 0; i < size; i++) {
            tmpResultHOS.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        }
        val.setInvalidOffDutiesInPassengerSeat(tmpResultHOS);
        val.setNextAvailableResetTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setResetCompleteOnTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));

        val.setRecapTomorrowSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setSegmentSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setSegmentStartTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setBigReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setSegmentDutyStatus(deserializeEventDutyStatus(ts));
        val.setCalculationDutyStatus(readPropertyValue(SerializeType.Int, Integer.class, ts));

        val.setBigDayTimestamp(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setOffDutyInPassengerSeat(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setPCIsActive(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setCANDeferralDay(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setPCTotalDistance(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setPCTime(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setPCTimeSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setPCTotalTimeSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        ShiftInfo mainShiftInfo=new ShiftInfo();
        mainShiftInfo.setTotalDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        mainShiftInfo.setLastShortOnDuty(readPropertyValue(SerializeType.DateTime, DateTime.class, ts)) ;
        mainShiftInfo.setExcludedShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        mainShiftInfo.setCANAccumWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        mainShiftInfo.setCumulativeShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        val.setMainShiftInfo(mainShiftInfo);
        ShiftInfo alternateShiftInfo=new ShiftInfo();
        alternateShiftInfo.setTotalDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        alternateShiftInfo.setLastShortOnDuty(readPropertyValue(SerializeType.DateTime, DateTime.class, ts)) ;
        alternateShiftInfo.setExcludedShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        alternateShiftInfo.setCANAccumWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        alternateShiftInfo.setCumulativeShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts)) ;
        val.setAlternateShiftInfo(alternateShiftInfo);

        val.setPCStartTime(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setSmalResetStart(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        ArrayList<DateTime> declinedBigResetRemarks = new ArrayList<DateTime>();
        size = readPropertyValue(SerializeType.Int, Integer.class, ts);
        for (int i = 0; i < size; i++) {
            declinedBigResetRemarks.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        }
        val.setDeclinedBigResetRemarks(declinedBigResetRemarks);
        ArrayList<DateTime> bigResetsRemarks = new ArrayList<DateTime>();
        size = readPropertyValue(SerializeType.Int, Integer.class, ts);
        for (int i = 0; i < size; i++) {
            bigResetsRemarks.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        }
        val.setBigResets(bigResetsRemarks);
        val.setLastWeeklyReset(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        val.setIsExistOnAfter10HourReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsOilfieldEligibleForShorterReset(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setPCDistance(readPropertyValue(SerializeType.Float, Float.class, ts));
        val.setBigResetOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        ArrayList<BreakPeriod> breakPeriods = new ArrayList<BreakPeriod>();
        // Counts break periods directly. Each iteration consumes the 68 bytes that
        // serializeBreakPeriod produced.
        size = readPropertyValue(SerializeType.Int, Integer.class, ts);
        for (int i = 0; i < size; i++) {
            breakPeriods.add(deserializeBreakPeriod(ts));
        }
        val.setBreakPeriods(breakPeriods);
        val.setCANFinalDayDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANPrevDayDriveSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANDeferraIDay2MandatoryOffDuty(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCANFinalDayWorkSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        ArrayList<DateTime> offDutiesInPassengerSeat=new ArrayList<DateTime>();
        size = readPropertyValue(SerializeType.Int, Integer.class, ts);
        for (int i = 0; i < size; i++) {
            offDutiesInPassengerSeat.add(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
        }
        val.setOffDutiesInPassengerSeat(offDutiesInPassengerSeat);
        val.setOnDutySecondsLeft(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setCumulativeShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setExcludedShortOnDutySeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setOnDutyLowSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setAvailableWeeklyOnDutySecondsLeft(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setIsBigDayToCalculate(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsAdverseWeatherToCalculate(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsOilfieldAffectBigDay(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setIsBigDayAffectOilfield(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
        val.setEffectiveShortOnDutySecondsLeft(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setEffectiveShortOnDutySecondsLeftNoSplitBerth(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setOnDutySecondsLeftNoSplitBerth(readPropertyValue(SerializeType.Int, Integer.class, ts));
        val.setEffectiveRuleBigResetSeconds(readPropertyValue(SerializeType.Int, Integer.class, ts));
        // Exactly two reset values are read, which matches the writer only when its array has two
        // entries.
        int[] resetSecondsArray=new int[2];
        for (int i=0;i<2;i++) {
            resetSecondsArray[i]=readPropertyValue(SerializeType.Int, Integer.class, ts);
        }
        val.setResetSecondsArray(resetSecondsArray);
        ArrayList<DutyTourFlag> dutyTourFlags = new ArrayList<DutyTourFlag>();
        // Same duty-tour-flag encoding as in deserializeHOSCalcResult: a count, then for each flag
        // a begin flag, one pad byte, latitude, longitude and timestamp. A count of zero or less
        // leaves the list empty.
        int count=readPropertyValue(SerializeType.Int, Integer.class, ts);
        if (count > 0) {
            for (int i=0;i<count;i++){
                DutyTourFlag dtf=new DutyTourFlag();
                dtf.setBeginFlag(readPropertyValue(SerializeType.Boolean, Boolean.class, ts));
                readPropertyValue(SerializeType.Byte, Byte.class, ts);
                dtf.setLat(readPropertyValue(SerializeType.Float, Float.class, ts));
                dtf.setLon(readPropertyValue(SerializeType.Float, Float.class, ts));
                dtf.setTimestamp(readPropertyValue(SerializeType.DateTime, DateTime.class, ts));
                dutyTourFlags.add(dtf);
            }
        }
        val.setDutyTourFlags(dutyTourFlags);
        return val;
    }
}
