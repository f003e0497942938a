/*
 * Holds HOS violation state per integer type 0 to 18 in three maps: actual violation times as
 * sorted lists, the time each violation would occur, and the seconds left before each limit.
 * setFromHosCoreData clears all three and refills them from the engine result. toString and
 * fromString round-trip only the actual violation times, as keyword-tagged, comma-separated
 * universal time strings. Static helpers map a type to a display name, the rest length that clears
 * it, whether driving can cause it, or a detail text built by a resolved driver-log entry.
 */
package com.pelrarel.ignition.application.hos.rule;

import android.content.Context;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IViolationDetails;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.util.HOSEventUtils;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HOSViolations
{
  private final Map<Integer,HOSViolationEntry>  mInViolationTimes;                // Actual violations that have occurred
  private final Map<Integer,DTDateTime>         mPossibleViolationTimes;          // Times at which a violation would occur
  private final Map<Integer,Integer>            mSecondsLeftToViolation;          // Seconds left before each violation limit is reached
  
  public HOSViolations()
  {
    // A capacity of 19 matches the type range 0 to 18 used by the loops below.
    mInViolationTimes       = new HashMap<Integer,HOSViolationEntry>(19);
    mPossibleViolationTimes = new HashMap<Integer,DTDateTime>(19);
    mSecondsLeftToViolation = new HashMap<Integer,Integer>(19);
    clear();
  }

  public void clear()
  {
    mInViolationTimes.clear();
    mPossibleViolationTimes.clear();
    mSecondsLeftToViolation.clear();
  }

  /**
   * Replaces all state, so possible times and limits are also left empty. Types with no keyword,
   * such as 17, are skipped, and tags absent from value leave no entry.
   */
  public void fromString(String value)
  {
    clear();
    for (int ndx = 0; ndx < 19; ndx++)
    {
      String tag = getViolationKeyword(ndx);
      if (!StringUtils.hasContent(tag)) continue;
      String work = StringUtils.getParseValue(value, tag, "");
      
      if (StringUtils.hasContent(work))
      {
        fieldFromString(ndx, work);
      }
    }
  }

  /**
   * Pieces that fail to parse are dropped, and the entry is stored only if at least one time
   * parsed. Example: "t1,bad,t2" stores t1 and t2 in ascending order.
   */
  private void fieldFromString(int index, String value)
  {
    HOSViolationEntry entry = mInViolationTimes.get(Integer.valueOf(index));
    if(entry == null)
      entry = new HOSViolationEntry();

    boolean validEntry = false;
    String[] tList = StringUtils.split(value, ',');
    for (String each : tList)
    {
      // A new object for each piece keeps times that were already stored from being overwritten
      // when fromString fills it.
      DTDateTime time = new DTDateTime(0L);
      if(time.fromString(each))
      {
        entry.setViolationTime(time);
        validEntry = true;
      }
    }

    if(validEntry)
      mInViolationTimes.put(Integer.valueOf(index), entry);
  }

  /**
   * Output follows the HashMap's key order, not type order. Types with no keyword or no times are
   * left out.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (Integer violation : mInViolationTimes.keySet())
    {
      appendViolation(sb, violation);
    }
    return sb.toString();
  }

  private void appendViolation(StringBuilder to, int vtype)
  {
    String tag = "";
    String work = "";
    HOSViolationEntry entry = mInViolationTimes.get(Integer.valueOf(vtype));
    if(entry == null)
      return;

    tag = getViolationKeyword(vtype);
    if (!StringUtils.hasContent(tag)) return;
    work = entry.violationTimesString();
    
    if (StringUtils.hasContent(work)) StringUtils.appendParameter(to, tag, work);
  }
  
  /**
   * Adds a time only to a type that already has an entry; otherwise it does nothing.
   * setViolationTimes creates entries.
   */
  public void setViolationTime(final int violationType, final DTDateTime violationTime)
  {
    if(violationTime == null)
      return;

    HOSViolationEntry entry = mInViolationTimes.get(Integer.valueOf(violationType));
    if(entry != null)
      entry.setViolationTime(violationTime);
  }

  /**
   * Index 17 and any value outside 0 to 18 return "", which callers treat as having no tag.
   */
  private String getViolationKeyword(int vtype)
  {
    String tag = "";
    switch (vtype)
    {
      case 0:
        tag = "v11";
        break;
      case 1:
        tag = "v14";
        break;
      case 2:
        tag = "v7";
        break;
      case 3:
        tag = "vcawt";
        break;
      case 4:
        tag = "vcddt";
        break;
      case 5:
        tag = "vcdwt";
        break;
      case 6:
        tag = "vcdof";
        break;
      case 7:
        tag = "vcrof";
        break;
      case 8:
        tag = "vcc2r";
        break;
      case 9:
        tag = "vpcdis";
        break;
      case 10:
        tag = "vrsbr";
        break;
      case 11:
        tag = "vcddt2";
        break;
      case 12:
        tag = "vcdof2";
        break;
      case 13:
        tag = "vcdm1";
        break;
      case 14:
        tag = "vcdm2";
        break;
      case 15:
        tag = "vcsof";
        break;
      case 16:
        tag = "v16bd";
        break;
      case 18:
        tag = "vpsof";
        break;
    }
    return tag;
  }

  /**
   * An empty list is a no-op and keeps any existing times. Otherwise the entry is created, or its
   * times are replaced by a sorted copy.
   */
  public void setViolationTimes(final int violationType, final List<DTDateTime> violationTimes)
  {
    if(violationTimes.isEmpty())
      return;

    HOSViolationEntry newEntry = mInViolationTimes.get(Integer.valueOf(violationType));
    if(newEntry == null)
      newEntry = new HOSViolationEntry(violationTimes);
    else
      newEntry.setViolationTimes(violationTimes);

    mInViolationTimes.put(Integer.valueOf(violationType), newEntry);
  }

  /**
   * Returns the entry's own list rather than a copy, so changing it changes this object. Returns
   * null for a type with no entry.
   */
  public List<DTDateTime> getViolationTimes(final int violationType)
  {
    HOSViolationEntry entry = mInViolationTimes.get(Integer.valueOf(violationType));
    if(entry != null)
      return entry.getViolationTimes();

    return null;
  }

  /**
   * Order follows the map's key order.
   */
  public List<Integer> getActiveViolationLimits()
  {
    List<Integer> activeViolationTypeLimits = new ArrayList<Integer>();
    for(Integer key : mSecondsLeftToViolation.keySet())
    {
      if(hasViolationLimit(key))
        activeViolationTypeLimits.add(key);
    }
    return activeViolationTypeLimits;
  }

    /**
     * Null when the engine gave no limit between 0 and Integer.MAX_VALUE for this type.
     */
    public Integer getViolationLimit(int vltype)
    {
        return mSecondsLeftToViolation.get(Integer.valueOf(vltype));
    }

  public boolean isViolation(final int violationType)
  {
    HOSViolationEntry violation = mInViolationTimes.get(Integer.valueOf(violationType));
    if(violation != null)
      return violation.isViolation();

    return false;
  }

  public boolean hasViolations()
  {
    return !mInViolationTimes.isEmpty();
  }
  
  public boolean hasPossibleViolations()
  {
    return !mPossibleViolationTimes.isEmpty();
  }
  
  public boolean hasViolationLimits()
  {
    return !mSecondsLeftToViolation.isEmpty();
  }

  public boolean hasPossibleViolation(int violationType)
  {
    return mPossibleViolationTimes.containsKey(Integer.valueOf(violationType)) && (mPossibleViolationTimes.get(Integer.valueOf(violationType)) != null);
  }
  
  public boolean hasViolation(int violationType)
  {
    return mInViolationTimes.containsKey(Integer.valueOf(violationType)) && (mInViolationTimes.get(Integer.valueOf(violationType)) != null);
  }

  public boolean hasViolationLimit(int violationType)
  {
    return mSecondsLeftToViolation.containsKey(Integer.valueOf(violationType)) && (mSecondsLeftToViolation.get(Integer.valueOf(violationType)) != null);
  }
  
  /**
   * The name is added only when the entry holds at least one time.
   */
  private void checkAddViolationString(List<String> data, int vtype)
  {
    HOSViolationEntry entry = mInViolationTimes.get(Integer.valueOf(vtype));
    if (entry == null) return;

    DTDateTime tTime = entry.getFirstViolationTime();
    if (tTime != null)
      data.add(getViolationName(vtype));
  }

  /**
   * The fixed loop from 0 to 18 yields names in type order, unlike getViolationTypes.
   */
  public List<String> getViolationStrings()
  {
    List<String> data = new ArrayList<String>();

    for (int i = 0; i < 19; i++)
    {
      checkAddViolationString(data, i);
    }

    return data;
  }
  
  /**
   * Order follows the HashMap's iteration, not type order.
   */
  public List<Integer> getViolationTypes()
  {
    List<Integer> data = new ArrayList<Integer>();
    for(Integer key : mInViolationTimes.keySet())
    {
      HOSViolationEntry entry = mInViolationTimes.get(key);
      if(entry != null && entry.getFirstViolationTime() != null)
        data.add(key);
    }

    return data;
  }

  /**
   * The Context is resolved from the container on every call. Type 17 has a name even though it
   * has no keyword, and any other unknown type gets the default name.
   */
  static String getViolationName(int violationType)
  {
    Context context = Container.getInstance().resolve(Context.class);
    switch (violationType)
    {
      case 16:
      {
        return context.getString(R.string.hos_violation_name_bigday_short_onduty_16h);
      }

      case 1:
      {
          return context.getString(R.string.hos_violation_name_short_onduty_14h);
      }

      case 17:
      {
          return context.getString(R.string.hos_violation_name_split_berth_short_onduty_18h);
      }

      case 0:
        return context.getString(R.string.hos_violation_name_drive_time_11h);

      case 2:
        return context.getString(R.string.hos_violation_name_long_onduty_7d);

      case 9:
        return context.getString(R.string.hos_violation_name_pc_distance);

      case 10:
        return context.getString(R.string.hos_violation_name_rest_break);

      case 3:
        return context.getString(R.string.hos_violation_name_can_accum_work_time);

      case 4:
        return context.getString(R.string.hos_violation_name_can_daily_drive_time);

      case 5:
        return context.getString(R.string.hos_violation_name_can_daily_work_time);

      case 6:
          return context.getString(R.string.hos_violation_name_can_daily_offduty);

      case 7:
          return context.getString(R.string.hos_violation_name_can_required_offduty);

      case 8:
          return context.getString(R.string.hos_violation_name_can_cycle2_restriction);

      case 11:
        return context.getString(R.string.hos_violation_name_can_deferral_drive_time);

      case 12:
        return context.getString(R.string.hos_violation_name_can_deferral_offduty);

      case 13:
        return context.getString(R.string.hos_violation_name_can_deferral_day_1_mandatory_offduty);

      case 14:
        return context.getString(R.string.hos_violation_name_can_deferral_day_2_mandatory_offduty);

      case 15:
        return context.getString(R.string.hos_violation_name_can_spare_offduty);

      case 18:
        return context.getString(R.string.hos_violation_name_passenger_seat);

      default:
        return context.getString(R.string.hos_violation_name_default);
    }
  }
  
  /**
   * Maps a violation type to the rule's duration that clears it. Type 9, type 17 and unknown
   * values return 0.
   */
  public static int getClearViolationBreakTimeSeconds(int violationValue, HOSRulesResults rulesResults)
  {     
    int              seconds  = 0;
    IHosRule  hosRules = rulesResults.getHosRules();
    
    switch (violationValue)
    {
      case 16:
      case 1:
      case 0:
      case 3:
      case 4:
      case 5:
      case 6:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 18:
        seconds = hosRules.getSmallResetSeconds();
        break;
      
      case 2:
        seconds = hosRules.getBigResetSeconds();
        break;
        
      case 8:
        seconds = hosRules.getCanadianMinExtraCumulOffDutySeconds();
        break;

      case 7:
          seconds = hosRules.getCanadianMinReqConsecBreakTimeSeconds();
          break;
        
      case 10:
        seconds = hosRules.getMinBreakPeriodSeconds();
        break;
    }
    
    return seconds;
  }
  
  static String getViolationExplanation(int violationValue, HOSRulesResults rulesResults)
  {
    // The factory's violation entry is cast to IViolationDetails, which builds the text for this
    // type under the results' rule.
    IViolationDetails driverLog = (IViolationDetails)Container.getInstance().resolve(IDriverLogEntryFactory.class).createViolationDriverLogEntry();
    return driverLog.getViolationDetails(violationValue, rulesResults.getHosRules());
  }
  
  /**
   * Clears first, so types missing from the engine result lose their old state. A type whose time
   * list is empty gets no entry.
   */
  void setFromHosCoreData(com.pelrarel.ignition.common.engine.ruleresult.HOSViolations violations, int[] violationLimits)
  {
    this.clear();
    for (Integer key : violations.getInViolationTime().keySet())
    {
      List<DateTime> stimes = violations.getInViolationTime().get(key);
      if(stimes != null)
      {
        List<DTDateTime> times = new ArrayList<DTDateTime>();
        for(DateTime stime : stimes)
        {
          times.add(HOSEventUtils.toDTDateTime(stime));
        }
        if(times.size() > 0)
          mInViolationTimes.put(key, new HOSViolationEntry(times));
      }
    }
    
    // The array index becomes the type key; null slots add nothing.
    DateTime[] tViolations = violations.getViolationTime();
    
    for (int ndx = 0; ndx < tViolations.length; ndx++)
    {
      if (tViolations[ndx] != null)
      {
        DTDateTime tTime = HOSEventUtils.toDTDateTime(tViolations[ndx]);
        mPossibleViolationTimes.put(ndx, tTime);
      }
    }

    for(int ndx = 0; ndx < violationLimits.length; ndx++)
    {
      // Only limits strictly between 0 and Integer.MAX_VALUE are kept. Example: [3600, 0,
      // Integer.MAX_VALUE] stores only type 0 with 3600.
      if(violationLimits[ndx] > 0 && violationLimits[ndx] < Integer.MAX_VALUE)
      {
        mSecondsLeftToViolation.put(ndx, violationLimits[ndx]);
      }
    }
  }
  /**
   * Checks whether the given violation type can occur from a drive event.
   * 
   * @return true if it is any drive related violation
   */
  public static boolean isViolationOccurredOnDrive(int violation)
  {
    int[] driveViolationList = new int[] {0, 1, 2, 3, 4, 7, 8, 10, 16};

    // List is sorted in ascending order, binary search is acceptable.
    return Arrays.binarySearch(driveViolationList, violation) >= 0;
  }

  /**
   * Keeps one type's times in ascending order; a null list means no times.
   */
  protected static class HOSViolationEntry
  {
    private List<DTDateTime> mViolationTimes;
    HOSViolationEntry()
    {
      mViolationTimes = null;
    }

    HOSViolationEntry(List<DTDateTime> times)
    {
      this.setViolationTimes(times);
    }

    /**
     * Sets the list back to null, so isViolation then returns false.
     */
    public void clear()
    {
      if(mViolationTimes != null)
        mViolationTimes.clear();
      mViolationTimes = null;
    }

    DTDateTime getFirstViolationTime()
    {
      if(mViolationTimes != null && mViolationTimes.size() > 0)
        return mViolationTimes.get(0);

      return null;
    }

    List<DTDateTime> getViolationTimes()
    {
      return this.mViolationTimes;
    }

    /**
     * If there is no list yet, insertionPoint returns -1 and a new list is started. Example: for
     * [10:00, 12:00], inserting 11:00 stops at index 1 and gives [10:00, 11:00, 12:00].
     */
    public void setViolationTime(final DTDateTime violationTime)
    {
      if(violationTime == null)
        return;

      int ins = this.insertionPoint(violationTime);

      if(ins >= 0)
      {
        mViolationTimes.add(ins, violationTime);
      }
      else
      {
        mViolationTimes = new ArrayList<DTDateTime>();
        mViolationTimes.add(violationTime);
      }
    }

    /**
     * The input is copied before sorting, so the caller's list is not reordered. A null or empty
     * input leaves the list null.
     */
    void setViolationTimes(final List<DTDateTime> violationTimes)
    {
      if(mViolationTimes != null)
      {
        mViolationTimes.clear();
        mViolationTimes = null;
      }
      if(violationTimes != null && violationTimes.size() > 0)
      {
        mViolationTimes = new ArrayList<DTDateTime>(violationTimes);
        Collections.sort(mViolationTimes);
      }
    }

    public boolean isViolation()
    {
      return (getFirstViolationTime() != null);
    }

    /**
     * Example: three times give "a,b,c", with no trailing comma; an empty or null list gives "",
     * which appendViolation skips.
     */
    String violationTimesString()
    {
      StringBuilder times = new StringBuilder();
      if(mViolationTimes != null)
      {
        for(int i = 0; i < mViolationTimes.size(); i++)
        {
          times.append(mViolationTimes.get(i).toUniversalString()).append((i < (mViolationTimes.size() - 1)) ? "," : "");
        }
      }
      return times.toString();
    }

    /**
     * Returns the first index whose time is greater than or equal to the given one, so an equal
     * time goes before its match. Returns -1 when there is no list.
     */
    private int insertionPoint(final DTDateTime time)
    {
      int result = -1;
      if(time != null && mViolationTimes != null)
      {
        // Later than every stored time: append at the end
        result = mViolationTimes.size();
        for(int i = 0; i < mViolationTimes.size(); i++)
        {
          if(mViolationTimes.get(i).isGreaterEq(time))
          {
            result = i;
            break;
          }
        }
      }
      return result;
    }
  }
}
