/*
 * Supplies canned event lists: getDemoData maps an integer id to one of many string arrays and
 * returns it. Each entry is a pipe-separated record of a timestamp, a numeric code and a
 * semicolon-separated key=value list. Ids 1 to 21 return arrays with fixed timestamps exactly as
 * declared. Id 0 and most ids above 21 first write entries computed as offsets from the current
 * time into reserved slots, then return that array. The arrays, temp and nowTime are static
 * (FMCSA_0 aside), so each call rewrites slots in place and the caller receives the live array; a
 * few ids also push configuration strings into the modules returned by Config.getInstance().
 */
package com.dorderix.driverlog.assist;

import com.dorderix.driverlog.contract.assist.IDemoEvent;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.module.Config;

/**
 * Each instance keeps its own FMCSA_0 and the last selection in mDemoData; every other array and
 * both scratch fields are static, so calls through different instances rewrite the same slots.
 */
public class DemoEvent implements IDemoEvent
{
	/**
	 * Reassigned from DTDateTime.now() at the start of every getDemoData call and used as the base
	 * for the first computed entry of most cases. Ids 45 to 47 move it to a fixed moment, which
	 * lasts only until the next call reassigns it.
	 */
	private static DTDateTime nowTime = null;
	/**
	 * Scratch holder for each built entry before it is stored in a slot. It is still null when the
	 * static arrays below are initialised, so every static slot written as temp starts out null
	 * until its case in getDemoData fills it.
	 */
	private static String temp = null;
	
	/**
	 * Fixed eight-entry sequence returned by id 1; unlike the later fixed arrays it has no leading
	 * code-46 entry and starts directly with code-41 entries.
	 */
	final private static String[] FMCSA_1 = { 
		"2007-01-01 00:00:00|41|ds=0",              
		"2007-01-02 00:00:00|41|ds=0",              
		"2007-01-02 04:00:00|41|ds=3",             
		"2007-01-02 08:00:00|41|ds=2", 
		"2007-01-02 13:00:00|41|ds=3",             
		"2007-01-02 17:00:00|41|ds=2",   
		"2007-01-02 18:00:00|41|ds=3",             
		"2007-01-02 22:00:00|41|ds=0"              
	};	
	
	/**
	 * Fixed sequence for id 2: a code-46 entry with rid and prerid values, then code-41 entries;
	 * its first entry separates date and time with two spaces, as most arrays below do.
	 */
	final private static String[] FMCSA_2 = { 
		"2011-09-14  00:00:00|46|rid=0;prerid=1",
		"2007-01-01 00:00:00|41|ds=0",
		"2007-01-02 00:00:00|41|ds=2",
		"2007-01-02 05:00:00|41|ds=1",
		"2007-01-02 09:00:00|41|ds=0",
		"2007-01-02 12:00:00|41|ds=1",
		"2007-01-02 15:00:00|41|ds=2",
		"2007-01-03 00:00:00|41|ds=0"
	};	
	
	/**
	 * Fixed sequence for id 3, nine entries, with the same two leading entries as FMCSA_2 and the
	 * rest falling within a single day.
	 */
	final private static String[] FMCSA_3 = { 
	    "2011-09-14  00:00:00|46|rid=0;prerid=1",
		"2007-01-01 00:00:00|41|ds=0",
		"2007-01-02 00:00:00|41|ds=0",
		"2007-01-02 02:00:00|41|ds=3",
		"2007-01-02 06:00:00|41|ds=0",
		"2007-01-02 07:00:00|41|ds=3",
		"2007-01-02 12:00:00|41|ds=0",
		"2007-01-02 21:00:00|41|ds=2",
		"2007-01-02 22:00:00|41|ds=0"
	};	

	/**
	 * Fixed sequence for id 4; getDemoData returns it as declared and never rewrites any of its
	 * slots.
	 */
	final private static String[] FMCSA_4 = { 
	    "2011-09-14  00:00:00|46|rid=0;prerid=1",
		"2007-01-01 00:00:00|41|ds=0",
		"2007-01-02 00:00:00|41|ds=0",
		"2007-01-02 02:00:00|41|ds=2",
		"2007-01-02 08:00:00|41|ds=1",
		"2007-01-02 15:00:00|41|ds=0",
		"2007-01-02 16:00:00|41|ds=1",
		"2007-01-02 17:00:00|41|ds=2",
		"2007-01-02 22:00:00|41|ds=0"
	};	
	
	/**
	 * Fixed sequence for id 5, eleven entries, whose code-41 entries run past midnight into the
	 * following day.
	 */
	final private static String[] FMCSA_5 = { 
	    "2011-09-14  00:00:00|46|rid=0;prerid=1",
		"2007-01-01 00:00:00|41|ds=0",
		"2007-01-02 00:00:00|41|ds=0",
		"2007-01-02 05:00:00|41|ds=2",
		"2007-01-02 09:00:00|41|ds=1",
		"2007-01-02 15:00:00|41|ds=3",
		"2007-01-02 15:30:00|41|ds=0",
		"2007-01-03 01:00:00|41|ds=3",
		"2007-01-03 05:00:00|41|ds=2",
		"2007-01-03 08:00:00|41|ds=3",
		"2007-01-03 09:00:00|41|ds=0"
	};
	
	/**
	 * Instance array returned by id 0, ids 70 to 75, ids 93 to 95 and every unlisted id. Its last
	 * three slots take whatever temp held when this instance was created: null if no getDemoData
	 * call had yet run anywhere, otherwise the last entry some earlier call built. Only case 0
	 * overwrites them.
	 */
	private String FMCSA_0[] = {
		"2011-09-14  00:00:00|46|rid=1;prerid=0",
		"2011-10-6  10:30:00|41|ds=2", 
		"2011-10-7  12:00:00|41|ds=3",
		temp,
		temp,
		temp
	};
	
	/**
	 * Fixed sequence for id 6, eleven entries spread over three days and ending with ds=0 at
	 * midnight.
	 */
	final private static String FMCSA_6[] = {
	    "2011-09-14  00:00:00|46|rid=0;prerid=1",
	    "2007-01-01 00:00:00|41|ds=0",
	    "2007-01-02 00:00:00|41|ds=0", //off-duty
	    "2007-01-02 02:00:00|41|ds=1", //driving
	    "2007-01-02 10:00:00|41|ds=2", //sleeper
	    "2007-01-02 19:00:00|41|ds=1", //driving
	    "2007-01-02 21:00:00|41|ds=2", //sleeper
	    "2007-01-02 23:00:00|41|ds=3", //on-duty
	    "2007-01-03 02:00:00|41|ds=0", //off-duty
	    "2007-01-03 12:00:00|41|ds=2",  //sleeper
	    "2007-01-04 00:00:00|41|ds=0" //off-duty
	};

	/**
	 * Fixed sequence for id 7; it differs from FMCSA_6 by moving the ds=1 change from 19:00 to
	 * 16:00 and adding a ds=2 entry at 01:00 after midnight.
	 */
	final private static String FMCSA_7[] = {
	    "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
	    "2007-01-02 00:00:00|41|ds=0", //off-duty
	    "2007-01-02 02:00:00|41|ds=1", //driving
	    "2007-01-02 10:00:00|41|ds=2", //sleeper
	    "2007-01-02 16:00:00|41|ds=1", //driving
	    "2007-01-02 21:00:00|41|ds=2", //sleeper
	    "2007-01-02 23:00:00|41|ds=3",  //on-duty
	    "2007-01-03 01:00:00|41|ds=2", //sleeper
	    "2007-01-03 02:00:00|41|ds=0", //off-duty
        "2007-01-03 12:00:00|41|ds=2",  //sleeper
        "2007-01-04 00:00:00|41|ds=0" //off-duty
    };

    /**
     * Fixed sequence for id 8; its first six entries are identical to those of FMCSA_10 and
     * FMCSA_12, which diverge only after the 03:00 ds=2 entry.
     */
    final private static String FMCSA_8[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 10:00:00|41|ds=2", //sleeper
        "2007-01-02 19:00:00|41|ds=1", //driving
        "2007-01-03 03:00:00|41|ds=2",  //sleeper
        "2007-01-03 06:00:00|41|ds=0", //off-duty
        "2007-01-04 00:00:00|41|ds=0" //off-duty
    };

    /**
     * Fixed sequence for id 9, twelve entries; after the two leading entries all changes fall
     * within one day, with short alternating ds=3 and ds=2 stretches.
     */
    final private static String FMCSA_9[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=3", //on-duty
        "2007-01-02 02:00:00|41|ds=2", //sleeper
        "2007-01-02 05:00:00|41|ds=0", //off-duty
        "2007-01-02 06:00:00|41|ds=2", //sleeper
        "2007-01-02 09:00:00|41|ds=3",  //on-duty
        "2007-01-02 10:00:00|41|ds=1", //driving
        "2007-01-02 18:00:00|41|ds=0", //off-duty
        "2007-01-02 19:00:00|41|ds=3",  //on-duty
        "2007-01-02 20:00:00|41|ds=2", //sleeper
        "2007-01-02 23:00:00|41|ds=0" //off-duty
    };

    /**
     * Fixed sequence for id 10; after the opening shared with FMCSA_8 it adds ds=2, ds=3 and ds=1
     * entries on the following day.
     */
    final private static String FMCSA_10[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 10:00:00|41|ds=2", //sleeper
        "2007-01-02 19:00:00|41|ds=1", //driving
        "2007-01-03 03:00:00|41|ds=2",  //sleeper
        "2007-01-03 05:00:00|41|ds=0", //off-duty
        "2007-01-03 07:00:00|41|ds=2",  //sleeper
        "2007-01-03 15:00:00|41|ds=3",  //on-duty
        "2007-01-03 16:00:00|41|ds=1", //driving
        "2007-01-04 00:00:00|41|ds=0" //off-duty
    };

    /**
     * Fixed sequence for id 11, shaped like FMCSA_13 but with a 1.5-hour ds=1 stretch from 04:00
     * to 05:30 instead of the seven-hour one from midnight.
     */
    final private static String FMCSA_11[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 10:00:00|41|ds=2", //sleeper
        "2007-01-02 15:00:00|41|ds=1", //driving
        "2007-01-02 23:00:00|41|ds=2",  //sleeper
        "2007-01-03 04:00:00|41|ds=1", //driving
        "2007-01-03 05:30:00|41|ds=2", //sleeper
        "2007-01-03 13:00:00|41|ds=0", //off-duty
        "2007-01-04 00:00:00|41|ds=0" //off-duty
    };

    /**
     * Fixed sequence for id 12; its second ds=2 stretch runs from 13:00 to 21:00, eight hours.
     */
    final private static String FMCSA_12[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        "2007-01-02 10:00:00|41|ds=2", //sleeper
        "2007-01-02 19:00:00|41|ds=1", //driving
        "2007-01-03 03:00:00|41|ds=2",  //sleeper
        "2007-01-03 05:00:00|41|ds=0", //Off
        "2007-01-03 13:00:00|41|ds=2",  //sleeper
        "2007-01-03 21:00:00|41|ds=0", //off-duty
        "2007-01-04 00:00:00|41|ds=0"  //off-duty
    };

    /**
     * Fixed sequence for id 13 with two ds=1 stretches of seven hours each: 15:00 to 22:00 and,
     * after a two-hour ds=2 gap, 00:00 to 07:00.
     */
    final private static String FMCSA_13[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        "2007-01-02 10:00:00|41|ds=2", //sleeper
        "2007-01-02 15:00:00|41|ds=1", //driving
        "2007-01-02 22:00:00|41|ds=2",  //sleeper
        "2007-01-03 00:00:00|41|ds=1", //driving
        "2007-01-03 07:00:00|41|ds=2",  //sleeper
        "2007-01-03 13:00:00|41|ds=0",  //off-duty
        "2007-01-04 00:00:00|41|ds=0"  //off-duty
    };

    /**
     * Fixed sequence for id 14, twelve entries, with ds=1 stretches of two hours (19:00 to 21:00)
     * and eight hours (00:00 to 08:00).
     */
    final private static String FMCSA_14[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 10:00:00|41|ds=2", //sleeper
        "2007-01-02 13:00:00|41|ds=3",  //on-duty
        "2007-01-02 17:00:00|41|ds=2",  //sleeper
        "2007-01-02 19:00:00|41|ds=1", //driving
        "2007-01-02 21:00:00|41|ds=2", //sleeper
        "2007-01-03 00:00:00|41|ds=1", //driving
        "2007-01-03 08:00:00|41|ds=2",  //sleeper
        "2007-01-03 21:00:00|41|ds=0",  //off-duty
        "2007-01-04 00:00:00|41|ds=0" //off-duty
    };

    /**
     * Fixed sequence for id 15; the comma after its last element is legal Java and adds no
     * element, so the array holds eleven entries.
     */
    final private static String FMCSA_15[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 10:00:00|41|ds=3", //on-duty
        "2007-01-02 10:30:00|41|ds=2",  //sleeper
        "2007-01-02 16:00:00|41|ds=1", //driving
        "2007-01-02 18:00:00|41|ds=2",  //sleeper
        "2007-01-03 01:00:00|41|ds=1", //driving
        "2007-01-03 09:30:00|41|ds=2",  //sleeper
        "2007-01-03 14:00:00|41|ds=0",  //off-duty
        "2007-01-04 00:00:00|41|ds=0", //off-duty
    };

    /**
     * Fixed sequence for id 16, twelve entries, with ds=1 stretches of nine hours, 1.5 hours and
     * two hours.
     */
    final private static String FMCSA_16[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 10:00:00|41|ds=2", //sleeper
        "2007-01-02 13:00:00|41|ds=1",  //driving
        "2007-01-02 22:00:00|41|ds=2",  //sleeper
        "2007-01-03 00:30:00|41|ds=1", //driving
        "2007-01-03 02:00:00|41|ds=2",  //sleeper
        "2007-01-03 04:00:00|41|ds=1",  //driving
        "2007-01-03 06:00:00|41|ds=2",  //sleeper
        "2007-01-03 13:00:00|41|ds=0",  //off-duty
        "2007-01-04 00:00:00|41|ds=0", //off-duty
    };

    /**
     * Fixed sequence for id 17, thirteen entries, alternating ds=2 and ds=1 before a final ds=0 at
     * midnight.
     */
    final private static String FMCSA_17[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 02:00:00|41|ds=2", //sleeper
        "2007-01-02 07:00:00|41|ds=1",  //driving
        "2007-01-02 09:00:00|41|ds=2", //sleeper
        "2007-01-02 15:00:00|41|ds=1",  //driving
        "2007-01-02 23:00:00|41|ds=2",  //sleeper
        "2007-01-03 04:00:00|41|ds=1",  //driving
        "2007-01-03 06:00:00|41|ds=2",  //sleeper
        "2007-01-03 12:00:00|41|ds=1",  //driving
        "2007-01-03 20:00:00|41|ds=2",  //sleeper
        "2007-01-04 00:00:00|41|ds=0", //off-duty
    };

    /**
     * Fixed sequence for id 18, sixteen entries; it ends with ds=0 at 21:00 on the following day
     * rather than at midnight.
     */
    final private static String FMCSA_18[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 10:00:00|41|ds=3",  //on-duty
        "2007-01-02 11:00:00|41|ds=2", //sleeper
        "2007-01-02 15:00:00|41|ds=0",  //off-duty
        "2007-01-02 16:00:00|41|ds=3",  //on-duty
        "2007-01-02 17:00:00|41|ds=2", //sleeper
        "2007-01-02 21:00:00|41|ds=0",  //off-duty
        "2007-01-02 22:00:00|41|ds=3",  //on-duty
        "2007-01-02 23:00:00|41|ds=2", //sleeper
        "2007-01-03 00:00:00|41|ds=1",  //driving
        "2007-01-03 08:00:00|41|ds=2",  //sleeper
        "2007-01-03 10:00:00|41|ds=0",  //off-duty
        "2007-01-03 12:00:00|41|ds=2",  //sleeper
        "2007-01-03 21:00:00|41|ds=0"  //off-duty
    };

    /**
     * Fixed sequence for id 19, ten entries; its first entry uses a single space between date and
     * time, and it ends on a ds=2 entry with no closing ds=0.
     */
    final private static String FMCSA_19[] = {
        "2011-09-14 00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=2", //sleeper
        "2007-01-02 06:00:00|41|ds=0", //off-duty
        "2007-01-02 08:00:00|41|ds=2",  //sleeper
        "2007-01-02 09:00:00|41|ds=1",  //driving
        "2007-01-02 10:00:00|41|ds=0", //off-duty
        "2007-01-02 11:00:00|41|ds=2",  //sleeper
        "2007-01-02 15:00:00|41|ds=1",  //driving
        "2007-01-02 23:00:00|41|ds=2",  //sleeper
    };

    /**
     * Fixed sequence for id 20, twelve entries; it has no midnight entry on the second day, so its
     * first change comes at 02:00, and it also ends on ds=2.
     */
    final private static String FMCSA_20[] = {
        "2011-09-14 00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 02:00:00|41|ds=2", //sleeper
        "2007-01-02 07:00:00|41|ds=0", //off-duty
        "2007-01-02 09:00:00|41|ds=2",  //sleeper
        "2007-01-02 15:00:00|41|ds=1",  //driving
        "2007-01-02 21:00:00|41|ds=3",  //on-duty
        "2007-01-02 22:00:00|41|ds=1", //driving
        "2007-01-03 05:00:00|41|ds=3", //on-duty
        "2007-01-03 08:00:00|41|ds=2", //sleeper
        "2007-01-03 13:00:00|41|ds=1", //driving
        "2007-01-03 21:00:00|41|ds=2",  //sleeper
    };

    /**
     * Fixed sequence for id 21, eleven entries, ending with a one-hour ds=1 entry followed by
     * ds=2.
     */
    final private static String FMCSA_21[] = {
        "2011-09-14 00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0", //off-duty
        "2007-01-02 10:00:00|41|ds=2", //sleeper
        "2007-01-02 18:00:00|41|ds=1",  //driving
        "2007-01-03 02:00:00|41|ds=2",  //sleeper
        "2007-01-03 07:00:00|41|ds=1", //driving
        "2007-01-03 15:00:00|41|ds=2", //sleeper
        "2007-01-03 21:00:00|41|ds=0",  //off-duty
        "2007-01-03 22:00:00|41|ds=1", //driving
        "2007-01-03 23:00:00|41|ds=2", //sleeper
    };

    /**
     * Template for id 30: three fixed entries and one slot at index 3 that getDemoData fills per
     * call; like every template below it is static but not final.
     */
    private static String FMCSA_30[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",  //off-duty
        temp,
    };

	/**
	 * Template for id 31, identical in shape to FMCSA_30, with its slot at index 3.
	 */
	private static String FMCSA_31[] = {
	    "2011-09-14  00:00:00|46|rid=0;prerid=1",
	    "2007-01-01 00:00:00|41|ds=0",
	    "2007-01-02 00:00:00|41|ds=0",
	    temp,
	};

	/**
	 * Template for id 32, same shape as FMCSA_31.
	 */
	private static String FMCSA_32[] = {
		"2011-09-14  00:00:00|46|rid=0;prerid=1",
		"2007-01-01 00:00:00|41|ds=0",
		"2007-01-02 00:00:00|41|ds=0",
		temp,
	};

    /**
     * Template for id 33 with two slots, indexes 3 and 4.
     */
    private static String FMCSA_33[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp,
        temp,
    };

    /**
     * Template for id 34: a code-46 entry followed by two slots and no fixed code-41 entries.
     */
    private static String FMCSA_34[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp,
        temp,
    };

    /**
     * Template for id 35, same shape as FMCSA_34.
     */
    private static String FMCSA_35[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp,
        temp,
    };

    /**
     * Template for id 36, same shape as FMCSA_34.
     */
    private static String FMCSA_36[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp,
        temp,
    };

    /**
     * Templates for ids 40 to 47 start with one fixed code-41 entry at index 0; getDemoData fills
     * every remaining slot, starting at index 1.
     */
    private static String FMCSA_40[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
        temp,
        temp,
    };

    private static String FMCSA_41[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
        temp,
        temp,
    };

    private static String FMCSA_42[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
        temp,
    };

    private static String FMCSA_43[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
        temp,
        temp,
    };

    private static String FMCSA_44[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
        temp,
    };

    private static String FMCSA_45[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
    };

    private static String FMCSA_46[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
    };

    private static String FMCSA_47[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
        temp,
    };

    /**
     * Template for id 91 with seven elements; case 91 rewrites all of them, index 0 included, so
     * the declared first entry is replaced on the first id-91 call.
     */
    private static String FMCSA_CLOCK_DEMO_DATA[] = {
        "2007-01-01 00:00:00|41|ds=0",
        temp,
        temp,
        temp,
        temp,
        temp,
        temp,
    };

    /**
     * Template for id 50: three fixed entries and slots 3 to 5; the trailing comments give the
     * intended state of each slot.
     */
    private static String FMCSA_50[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //on-duty
        temp, //off-duty
        temp, //on-duty
    };

    private static String FMCSA_51[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //on-duty
    };

    private static String FMCSA_52[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //sleeper
        temp, //off-duty
    };

    private static String FMCSA_53[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //on-duty
        temp, //off-duty
        temp, //on-duty
    };

    private static String FMCSA_54[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //on-duty
    };

    /**
     * Template for id 55; it matches FMCSA_52 except that its first entry carries rid=3 instead of
     * rid=0.
     */
    private static String FMCSA_55[] = {
        "2011-09-14  00:00:00|46|rid=3;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //sleeper
        temp, //off-duty
    };

    private static String FMCSA_56[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //on-duty
        temp, //sleeper
        temp, //off-duty
        temp,  //on-duty
    };

    private static String FMCSA_57[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //on-duty
    };

    private static String FMCSA_58[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //on-duty
        temp, //off-duty
        temp, //sleeper
        temp, //on-duty
    };

    /**
     * Template for id 59; its first entry carries code 28 where the sibling templates use 46.
     */
    private static String FMCSA_59[] = {
        "2011-09-14  00:00:00|28|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //on-duty
    };

    /**
     * Its first entry carries rid=1;prerid=0, the reverse of most templates here, as do FMCSA_61
     * to FMCSA_63 and FMCSA_69.
     */
    private static String FMCSA_60[] = {
        "2011-09-14  00:00:00|46|rid=1;prerid=0",
        temp, //on-duty
        temp, //off-duty
    };

    private static String FMCSA_61[] = {
        "2011-09-14  00:00:00|46|rid=1;prerid=0",
        temp, //on-duty
        temp, //off-duty
    };

    private static String FMCSA_62[] = {
        "2011-09-14  00:00:00|46|rid=1;prerid=0",
        temp, //on-duty
        temp, //driving
        temp, //off
    };

    private static String FMCSA_63[] = {
        "2011-09-14  00:00:00|46|rid=1;prerid=0",
        temp, //on-duty
        temp, //driving
        temp, //off-duty
    };
    private static String FMCSA_64[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //on-duty
        temp, //off-duty
    };
    private static String FMCSA_65[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //on-duty
        temp, //off-duty
    };

    private static String FMCSA_66[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //on-duty
        temp, //driving
        temp,  //off-duty
    };

    private static String FMCSA_67[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //on-duty
        temp, //driving
        temp, //off-duty
    };

    private static String FMCSA_68[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //sleeper
        temp, //on-duty
    };

    private static String FMCSA_69[] = {
        "2011-09-14  00:00:00|46|rid=1;prerid=0",
        temp, //on-duty
        temp, //off-duty
        temp, //sleeper
        temp, //on-duty
    };

    /**
     * Templates for ids 80 to 83: a code-46 entry followed by alternating ds=3 and ds=1 slots.
     */
    private static String FMCSA_80[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //on-duty
        temp, //driving
    };

    private static String FMCSA_81[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //on-duty
        temp, //driving
    };

    private static String FMCSA_82[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //on-duty
        temp, //driving
        temp, //on-duty
        temp, //driving
    };

    private static String FMCSA_83[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        temp, //on-duty
        temp, //driving
        temp, //on-duty
        temp, //driving
    };
    
    /**
     * Shared by ids 76 and 90, which write the same two slots with offsets that differ by one hour
     * and one minute respectively.
     */
    private static String FMCSA_90[] = {
        "2011-09-14  00:00:00|46|rid=0;prerid=1",
        "2007-01-01 00:00:00|41|ds=0",
        "2007-01-02 00:00:00|41|ds=0",
        temp, //sleeper
        temp, //off-duty
    };



	/**
	 * Holds the array chosen by the latest call and is what getDemoData returns; it refers to the
	 * chosen array itself rather than holding its own entries.
	 */
	private String mDemoData[] = null;
	
	
	/**
	 * Selects the array for id, first rewriting that array's computed slots, and returns it. Each
	 * computed slot is DTDateTime.toString() of an offset from the current time, followed by a
	 * pipe, a code and fields; offsets are negative except in id 91. Unknown ids are not rejected;
	 * the default branch returns FMCSA_0.
	 */
	@Override
	public String[] getDemoData(int id) {
	    // Taken once per call so entries built from nowTime in one case share a single reference
	    // instant; entries built from a fresh DTDateTime.now() may lie slightly later.
	    nowTime = DTDateTime.now();
	    
		// Ids 1 to 21 only select a fixed array; most other ids build entries into their template
		// first, and the order of slots within a case sets the order callers see.
		switch (id) {
		 	
		 	case 1:
		 		mDemoData = FMCSA_1;
		 		break;
		 		
		 	case 2:
		 		mDemoData = FMCSA_2;
		 		break;
		 		
		 	case 3:
		 		mDemoData = FMCSA_3;
		 		break;
		 		
		 	case 4:
		 		mDemoData = FMCSA_4;
		 		break;
		 		
		 	case 5:
		 		mDemoData = FMCSA_5;
		 		break;
		 		
		 	case 6:
		 		mDemoData = FMCSA_6;
		 		break;
		 	
		 	case 7:
		 		mDemoData = FMCSA_7;
                break;

            case 8:
                mDemoData = FMCSA_8;
                break;

            case 9:
                mDemoData = FMCSA_9;
                break;

            case 10:
                mDemoData = FMCSA_10;
                break;

            case 11:
                mDemoData = FMCSA_11;
                break;

            case 12:
                mDemoData = FMCSA_12;
                break;

            case 13:
                mDemoData = FMCSA_13;
                break;

            case 14:
                mDemoData = FMCSA_14;
                break;

            case 15:
                mDemoData = FMCSA_15;
                break;

            case 16:
                mDemoData = FMCSA_16;
                break;

            case 17:
                mDemoData = FMCSA_17;
                break;

            case 18:
                mDemoData = FMCSA_18;
                break;

            case 19:
                mDemoData = FMCSA_19;
                break;

            case 20:
                mDemoData = FMCSA_20;
                break;

            case 21:
                mDemoData = FMCSA_21;
                break;

            // Fills FMCSA_0's last three slots with code-48 entries carrying rid=1 and typ 0, 1
            // and 2, at 24, 23 and 22 hours back. Only this case writes those slots, so other ids
            // returning FMCSA_0 see whatever the last id-0 call on this instance left.
            case 0:
                temp = nowTime.getDateOffsetByHours(-24).toString() + "|48|typ=0;rid=1";
                FMCSA_0[3] = temp;
                // Measured from a fresh now() rather than nowTime, so the gap to the previous
                // entry is one hour plus the time elapsed between the two calls.
                temp = DTDateTime.now().getDateOffsetByHours(-23).toString() + "|48|typ=1;rid=1";
                FMCSA_0[4] = temp;
                temp = DTDateTime.now().getDateOffsetByHours(-22).toString() + "|48|typ=2;rid=1";
                FMCSA_0[5] = temp;
                mDemoData = FMCSA_0;
                break;
		 	
		 	// 809 minutes is 13 h 29 min: called at 14:00, the ds=3 entry lands at 00:31 the same
		 	// day.
		 	case 30:
                temp = nowTime.getDateOffsetByMinutes(-809).toString() + "|41|ds=3";
                FMCSA_30[3] = temp;
                mDemoData = FMCSA_30;
		 		break;
		 		
		 	// Ids 31 and 32 follow id 30 with whole-hour offsets of 15 and 17 hours; called at
		 	// 20:00 they give 05:00 and 03:00.
		 	case 31:
                temp = nowTime.getDateOffsetByHours(-15).toString() + "|41|ds=3";
                FMCSA_31[3] = temp;
                mDemoData = FMCSA_31;
		 		break;            
		 		
		 	case 32:
                temp = nowTime.getDateOffsetByHours(-17).toString() + "|41|ds=3";
                FMCSA_32[3] = temp;
                mDemoData = FMCSA_32;
                break;

            // Two slots: ds=2 eleven hours back and ds=0 thirty minutes back, so the ds=2 stretch
            // is 10 h 30 min; called at 12:00 they read 01:00 and 11:30.
            case 33:
                temp = nowTime.getDateOffsetByHours(-11).toString() + "|41|ds=2";
                FMCSA_33[3] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-30).toString() + "|41|ds=0";
                FMCSA_33[4] = temp;
                mDemoData = FMCSA_33;
                break;

            // Slot 1 is ds=3 ten hours back; slot 2, a code-47 entry, lies 1439 minutes (23 h 59
            // min) back, so it is older than slot 1 even though it comes after it in the array.
            case 34:
                temp = nowTime.getDateOffsetByHours(-10).toString() + "|41|ds=3";
                FMCSA_34[1] = temp;
                temp = nowTime.getDateOffsetByMinutes(-1439).toString() + "|47|typ=0;det=1";
                FMCSA_34[2] = temp;
                mDemoData = FMCSA_34;
                break;

            // Same as id 34 except that the code-47 entry carries typ=1 instead of typ=0.
            case 35:
                temp = nowTime.getDateOffsetByHours(-10).toString() + "|41|ds=3";
                FMCSA_35[1] = temp;
                temp = nowTime.getDateOffsetByMinutes(-1439).toString() + "|47|typ=1;det=1";
                FMCSA_35[2] = temp;
                mDemoData = FMCSA_35;
                break;

            // 8639 minutes is 143 h 59 min, one minute short of six days; here the code-47 entry
            // sits before the ds=3 entry, the reverse of ids 34 and 35.
            case 36:
                temp = nowTime.getDateOffsetByMinutes(-8639).toString() + "|47|typ=1;det=1";
                FMCSA_36[1] = temp;
                temp = nowTime.getDateOffsetByHours(-10).toString() + "|41|ds=3";
                FMCSA_36[2] = temp;
                mDemoData = FMCSA_36;
                break;

            // Five entries: a code-46 entry ten days back, ds=3 thirty hours back, a code-47 entry
            // and a ds=0 entry both 1439 minutes (23 h 59 min) back, and a second code-47 entry
            // 359 minutes (5 h 59 min) back. The two 1439-minute entries use separate now() calls,
            // so they can differ by the time between those calls.
            case 40:
            {
                temp = nowTime.getDateOffsetByDays(-10).toString() + "|46|rid=15;prerid=0";
                FMCSA_40[1] = temp;
                temp = nowTime.getDateOffsetByHours(-30).toString() + "|41|ds=3";
                FMCSA_40[2] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-1439).toString() + "|47|typ=3;det=0";
                FMCSA_40[3] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-1439).toString() + "|41|ds=0";
                FMCSA_40[4] = temp;
                temp = nowTime.getDateOffsetByMinutes(-359).toString() + "|47|typ=1;det=1";
                FMCSA_40[5] = temp;
                mDemoData = FMCSA_40;
                break;
            }
            // Like id 40 but five days back for the code-46 entry, with a code-27 entry at the
            // same offset whose fields end in free text, and without the 359-minute code-47 entry.
            case 41:
            {
                temp = nowTime.getDateOffsetByDays(-5).toString() + "|46|rid=15;prerid=0";
                FMCSA_41[1] = temp;
                temp = nowTime.getDateOffsetByDays(-5).toString() + "|27|typ=16;det=1;text=chane rule to us oilfiled 8 days ";
                FMCSA_41[2] = temp;
                temp = nowTime.getDateOffsetByHours(-30).toString() + "|41|ds=3";
                FMCSA_41[3] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-1439).toString() + "|47|typ=3;det=0";
                FMCSA_41[4] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-1439).toString() + "|41|ds=0";
                FMCSA_41[5] = temp;
                mDemoData = FMCSA_41;
                break;
            }
            // 599 minutes is 9 h 59 min; with ds=3 sixteen hours back, the ds=3 stretch lasts
            // about 6 h 1 min before the code-47 and ds=0 entries.
            case 42:
            {
                temp = nowTime.getDateOffsetByDays(-5).toString() + "|46|rid=15;prerid=0";
                FMCSA_42[1] = temp;
                temp = nowTime.getDateOffsetByHours(-16).toString() + "|41|ds=3";
                FMCSA_42[2] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-599).toString() + "|47|typ=3;det=0";
                FMCSA_42[3] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-599).toString() + "|41|ds=0";
                FMCSA_42[4] = temp;
                mDemoData = FMCSA_42;
                break;
            }
            // ds=3 at 14 h back, ds=1 at 599 minutes (9 h 59 min) and code 47 plus ds=0 at 479
            // minutes (7 h 59 min): the ds=3 stretch is about 4 h 1 min and the ds=1 stretch about
            // two hours.
            case 43:
            {
                temp = nowTime.getDateOffsetByDays(-5).toString() + "|46|rid=15;prerid=0";
                FMCSA_43[1] = temp;
                temp = nowTime.getDateOffsetByHours(-14).toString() + "|41|ds=3";
                FMCSA_43[2] = temp;
                temp = nowTime.getDateOffsetByMinutes(-599).toString() + "|41|ds=1";
                FMCSA_43[3] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-479).toString() + "|47|typ=3;det=0";
                FMCSA_43[4] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-479).toString() + "|41|ds=0";
                FMCSA_43[5] = temp;
                mDemoData = FMCSA_43;
                break;
            }
            // 2039 minutes is 33 h 59 min; with ds=3 forty hours back the ds=3 stretch lasts about
            // 6 h 1 min.
            case 44:
            {
                temp = nowTime.getDateOffsetByDays(-5).toString() + "|46|rid=15;prerid=0";
                FMCSA_44[1] = temp;
                temp = nowTime.getDateOffsetByHours(-40).toString() + "|41|ds=3";
                FMCSA_44[2] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-2039).toString() + "|47|typ=3;det=0";
                FMCSA_44[3] = temp;
                temp = DTDateTime.now().getDateOffsetByMinutes(-2039).toString() + "|41|ds=0";
                FMCSA_44[4] = temp;
                mDemoData = FMCSA_44;
                break;
            }
            // Only the code-46 entry depends on the real time. nowTime is then set to a fixed
            // calendar moment and the two later entries lie 1439 minutes (23 h 59 min) before it,
            // so they are the same on every call.
            case 45:
            {
                temp = nowTime.getDateOffsetByDays(-10).toString() + "|46|rid=15;prerid=0";
                FMCSA_45[1] = temp;
                nowTime.setFromComponents(2011, 11, 15, 2, 0, 0);
                temp = nowTime.getDateOffsetByMinutes(-1439).toString() + "|47|typ=3;det=0";
                FMCSA_45[2] = temp;
                // Resetting to the same moment before the second offset makes both entries start
                // from it, whatever the first offset call did.
                nowTime.setFromComponents(2011, 11, 15, 2, 0, 0);
                temp = nowTime.getDateOffsetByMinutes(-1439).toString() + "|41|ds=0";
                FMCSA_45[3] = temp;
                mDemoData = FMCSA_45;
                break;

            }
            // Same as id 45 except that the code-46 entry lies five days back instead of ten.
            case 46:
            {
                temp = nowTime.getDateOffsetByDays(-5).toString() + "|46|rid=15;prerid=0";
                FMCSA_46[1] = temp;
                nowTime.setFromComponents(2011, 11, 15, 2, 0, 0);
                temp = nowTime.getDateOffsetByMinutes(-1439).toString() + "|47|typ=3;det=0";
                FMCSA_46[2] = temp;
                nowTime.setFromComponents(2011, 11, 15, 2, 0, 0);
                temp = nowTime.getDateOffsetByMinutes(-1439).toString() + "|41|ds=0";
                FMCSA_46[3] = temp;
                mDemoData = FMCSA_46;
                break;

            }
            // Uses a fixed moment eight hours later in the day than ids 45 and 46: ds=1 at 599
            // minutes before it and code 47 plus ds=0 at 479 minutes, a ds=1 stretch of exactly
            // two hours regardless of when the call runs.
            case 47:
            {
                temp = nowTime.getDateOffsetByDays(-5).toString() + "|46|rid=15;prerid=0";
                FMCSA_47[1] = temp;
                // Each of the three offsets below is preceded by the same reset so every entry is
                // measured from the same fixed moment.
                nowTime.setFromComponents(2011, 11, 15, 10, 0, 0);
                temp = nowTime.getDateOffsetByMinutes(-599).toString() + "|41|ds=1";
                FMCSA_47[2] = temp;
                nowTime.setFromComponents(2011, 11, 15, 10, 0, 0);
                temp = nowTime.getDateOffsetByMinutes(-479).toString() + "|47|typ=3;det=0";
                FMCSA_47[3] = temp;
                nowTime.setFromComponents(2011, 11, 15, 10, 0, 0);
                temp = nowTime.getDateOffsetByMinutes(-479).toString() + "|41|ds=0";
                FMCSA_47[4] = temp;
                mDemoData = FMCSA_47;
                break;
            }
		 		
		 	// Slots filled newest first: ds=3 at 779 minutes (12 h 59 min) back, ds=0 at 1379 (22
		 	// h 59 min) and ds=3 at 4739 (78 h 59 min). The slot order therefore runs backwards in
		 	// time, unlike the fixed entries above them.
		 	case 50:
                    temp = nowTime.getDateOffsetByMinutes(-779).toString() + "|41|ds=3";
                    FMCSA_50[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-1379).toString() + "|41|ds=0";
                    FMCSA_50[4] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-4739).toString() + "|41|ds=3";
                    FMCSA_50[5] = temp;
                    mDemoData = FMCSA_50;
		 		break;
		 		
		 	// 839 minutes is 13 h 59 min; at 18:00 the single ds=3 entry lands at 04:01.
		 	case 51:  
                    temp = nowTime.getDateOffsetByMinutes(-839).toString() + "|41|ds=3";
                    FMCSA_51[3] = temp;
                    mDemoData = FMCSA_51;
		 		break;
		 		
		 	// ds=2 at 660 minutes (exactly 11 h) back and ds=0 five minutes back, a ds=2 stretch
		 	// of 10 h 55 min.
		 	case 52: 
                    temp = nowTime.getDateOffsetByMinutes(-660).toString() + "|41|ds=2";
                    FMCSA_52[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-5).toString() + "|41|ds=0";
                    FMCSA_52[4] = temp;
                    mDemoData = FMCSA_52;
		 		break;
		 		
		 	// Same layout as id 50 with each offset thirty minutes further back: 809, 1409 and
		 	// 4769 minutes are 13 h 29 min, 23 h 29 min and 79 h 29 min.
		 	case 53:  
                    temp = nowTime.getDateOffsetByMinutes(-809).toString() + "|41|ds=3";
                    FMCSA_53[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-1409).toString() + "|41|ds=0";
                    FMCSA_53[4] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-4769).toString() + "|41|ds=3";
                    FMCSA_53[5] = temp;
                    mDemoData = FMCSA_53;
		 		break;
		 		
		 	// Uses the same 779-minute offset as id 50's first slot, but with no further slots.
		 	case 54:  
                    temp = nowTime.getDateOffsetByMinutes(-779).toString() + "|41|ds=3";
                    FMCSA_54[3] = temp;
                    mDemoData = FMCSA_54;
		 		break;
		 		
		 	// Like id 52 but with ds=0 thirty-five minutes back, a ds=2 stretch of 10 h 25 min,
		 	// and the rid=3 header.
		 	case 55: 
                    temp = nowTime.getDateOffsetByMinutes(-660).toString() + "|41|ds=2";
                    FMCSA_55[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-35).toString() + "|41|ds=0";
                    FMCSA_55[4] = temp;
                    mDemoData = FMCSA_55;
		 		break;
		 		
		 	// Four slots newest first: ds=3 three hours back, then ds=2 at 775 (12 h 55 min), ds=0
		 	// at 1375 (22 h 55 min) and ds=3 at 4735 (78 h 55 min).
		 	case 56:  
                    temp = nowTime.getDateOffsetByMinutes(-180).toString() + "|41|ds=3";
                    FMCSA_56[3] = temp;
                    temp = nowTime.getDateOffsetByMinutes(-775).toString() + "|41|ds=2";
                    FMCSA_56[4] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-1375).toString() + "|41|ds=0";
                    FMCSA_56[5] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-4735).toString() + "|41|ds=3";
                    FMCSA_56[6] = temp;
                    mDemoData = FMCSA_56;
		 		break;
		 		
		 	// 4139 minutes is 68 h 59 min, so the single ds=3 entry lies just under three days
		 	// back.
		 	case 57:  
                    temp = nowTime.getDateOffsetByMinutes(-4139).toString() + "|41|ds=3";
                    FMCSA_57[3] = temp;
                    mDemoData = FMCSA_57;
		 		break;
		 		
		 	// Every entry comes from a fresh now() and none from nowTime. 4738, 1379, 779 and 159
		 	// minutes are 78 h 58 min, 22 h 59 min, 12 h 59 min and 2 h 39 min, written oldest
		 	// first, the opposite order from id 50.
		 	case 58:  
                    temp = DTDateTime.now().getDateOffsetByMinutes(-4738).toString() + "|41|ds=3";
                    FMCSA_58[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-1379).toString() + "|41|ds=0";
                    FMCSA_58[4] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-779).toString() + "|41|ds=2";
                    FMCSA_58[5] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-159).toString() + "|41|ds=3";                    
                    FMCSA_58[6] = temp;
                    mDemoData = FMCSA_58;
		 		break;
		 		
		 	// 800 minutes is 13 h 20 min; paired with FMCSA_59, whose first entry uses code 28.
		 	case 59:
                    temp = nowTime.getDateOffsetByMinutes(-800).toString() + "|41|ds=3";
                    FMCSA_59[3] = temp;
                    mDemoData = FMCSA_59;
		 		break;
                
            // ds=3 at 4499 minutes (74 h 59 min) back and ds=0 fifteen hours back: a ds=3 stretch
            // of 59 h 59 min.
            case 60:
                    temp = nowTime.getDateOffsetByMinutes(-4499).toString() + "|41|ds=3";
                    FMCSA_60[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-15).toString() + "|41|ds=0";
                    FMCSA_60[2] = temp;
                    mDemoData = FMCSA_60;
                    break;
                    
            // ds=3 at 76 hours back and ds=0 at 15 hours: a ds=3 stretch of 61 hours, one minute
            // over id 60's 59 h 59 min plus an hour.
            case 61:
                    temp = nowTime.getDateOffsetByHours(-76).toString() + "|41|ds=3";
                    FMCSA_61[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-15).toString() + "|41|ds=0";
                    FMCSA_61[2] = temp;
                    mDemoData = FMCSA_61;
                    break;

            // ds=3 at 4259 minutes (70 h 59 min), ds=1 at 11 h and ds=0 at 9 h: ds=3 lasts 59 h 59
            // min, as in id 60, followed by two hours of ds=1.
            case 62:
                    temp = nowTime.getDateOffsetByMinutes(-4259).toString() + "|41|ds=3";
                    FMCSA_62[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-11).toString() + "|41|ds=1";
                    FMCSA_62[2] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-9).toString() + "|41|ds=0";
                    FMCSA_62[3] = temp;
                    mDemoData = FMCSA_62;
                    break;
                    
            // ds=3 at 72 h, ds=1 at 11 h and ds=0 at 9 h: ds=3 lasts 61 h, as in id 61, then two
            // hours of ds=1.
            case 63:
                    temp = nowTime.getDateOffsetByHours(-72).toString() + "|41|ds=3";
                    FMCSA_63[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-11).toString() + "|41|ds=1";
                    FMCSA_63[2] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-9).toString() + "|41|ds=0";
                    FMCSA_63[3] = temp;
                    mDemoData = FMCSA_63;
                    break;    
                    
            // 5099 minutes is 84 h 59 min; less the 15 h to ds=0 that gives a ds=3 stretch of 69 h
            // 59 min.
            case 64:
                    temp = nowTime.getDateOffsetByMinutes(-5099).toString() + "|41|ds=3";
                    FMCSA_64[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-15).toString() + "|41|ds=0";
                    FMCSA_64[2] = temp;
                    mDemoData = FMCSA_64;
                    break;
            // 86 h less 15 h gives a ds=3 stretch of 71 h.
            case 65:
                    temp = nowTime.getDateOffsetByHours(-86).toString() + "|41|ds=3";
                    FMCSA_65[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-15).toString() + "|41|ds=0";
                    FMCSA_65[2] = temp;
                    mDemoData = FMCSA_65;
                    break;
            // 4859 minutes is 80 h 59 min; less the 11 h to ds=1 that gives 69 h 59 min of ds=3,
            // then two hours of ds=1.
            case 66:
                    temp = nowTime.getDateOffsetByMinutes(-4859).toString() + "|41|ds=3";
                    FMCSA_66[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-11).toString() + "|41|ds=1";
                    FMCSA_66[2] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-9).toString() + "|41|ds=0";
                    FMCSA_66[3] = temp;
                    mDemoData = FMCSA_66;
                    break;
            // 82 h less 11 h gives 71 h of ds=3, then two hours of ds=1 before ds=0.
            case 67:
                    temp = nowTime.getDateOffsetByHours(-82).toString() + "|41|ds=3";
                    FMCSA_67[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-11).toString() + "|41|ds=1";
                    FMCSA_67[2] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-9).toString() + "|41|ds=0";
                    FMCSA_67[3] = temp;
                    mDemoData = FMCSA_67;
                    break;
            // ds=2 at 778 minutes (12 h 58 min) back and ds=3 three hours back: a ds=2 stretch of
            // 9 h 58 min.
            case 68:
                    temp = nowTime.getDateOffsetByMinutes(-778).toString() + "|41|ds=2";
                    FMCSA_68[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-3).toString() + "|41|ds=3";
                    FMCSA_68[2] = temp;
                    mDemoData = FMCSA_68;
                    break;
            // Oldest first like id 58 but under the rid=1 header: 4138, 1375, 775 and 160 minutes
            // are 68 h 58 min, 22 h 55 min, 12 h 55 min and 2 h 40 min.
            case 69:
                    temp = nowTime.getDateOffsetByMinutes(-4138).toString() + "|41|ds=3";
                    FMCSA_69[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-1375).toString() + "|41|ds=0";
                    FMCSA_69[2] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-775).toString() + "|41|ds=2";
                    FMCSA_69[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-160).toString() + "|41|ds=3";
                    FMCSA_69[4] = temp;
                    mDemoData = FMCSA_69;
                    break;    
                    
			// Ids 70 to 73 return FMCSA_0 as last left on this instance, without touching any
			// module.
			case 70:
	                mDemoData = FMCSA_0;
					break;		
			case 71:
	                mDemoData = FMCSA_0;
					break;
			case 72:
	                mDemoData = FMCSA_0;
					break;
			case 73:
	                mDemoData = FMCSA_0;
					break;
			// Id 74 continues into the id-75 branch, so it initialises the module from
			// getDvirModule and then the one from getHosModule; id 75 on its own initialises only
			// the latter.
			case 74:
					mDemoData = FMCSA_0;
                    Config.getInstance().getDvirModule().initialize("imid=1;");
                    // falls through
			case 75:
			        // Needed when entering directly with id 75; for id 74 it repeats the
			        // assignment already made.
			        mDemoData = FMCSA_0;
	                Config.getInstance().getHosModule().initialize("crul=0;");
					break;
					
            // ds=2 at 34 h back and ds=0 at 2039 minutes (33 h 59 min): a ds=2 stretch of about
            // one minute, written into FMCSA_90, which id 90 also rewrites.
            case 76:
                    temp = nowTime.getDateOffsetByHours(-34).toString() + "|41|ds=2";
                    FMCSA_90[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-2039).toString() + "|41|ds=0";
                    FMCSA_90[4] = temp;
                    mDemoData = FMCSA_90;
                    break;     
            // ds=3 nine hours back and ds=1 at 478 minutes (7 h 58 min): a ds=3 stretch of 1 h 2
            // min, with ds=1 still open at the current time.
            case 80:
                    temp = nowTime.getDateOffsetByHours(-9).toString() + "|41|ds=3";
                    FMCSA_80[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-478).toString() + "|41|ds=1";
                    FMCSA_80[2] = temp;
                    mDemoData = FMCSA_80;
                    break;
                    
            // ds=3 at 9 h and ds=1 at 7 h: a two-hour ds=3 stretch, then ds=1 up to the current
            // time.
            case 81:
                    temp = nowTime.getDateOffsetByHours(-9).toString() + "|41|ds=3";
                    FMCSA_81[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-7).toString() + "|41|ds=1";
                    FMCSA_81[2] = temp;
                    mDemoData = FMCSA_81;
                    break;
                    
            // ds=3 at 12 h, ds=1 at 11 h, ds=3 at 3 h and ds=1 at 119 minutes (1 h 59 min): one
            // hour of ds=3, eight of ds=1, 1 h 1 min of ds=3, then ds=1 up to the current time.
            case 82:
                    temp = nowTime.getDateOffsetByHours(-12).toString() + "|41|ds=3";
                    FMCSA_82[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-11).toString() + "|41|ds=1";
                    FMCSA_82[2] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-3).toString() + "|41|ds=3";
                    FMCSA_82[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-119).toString() + "|41|ds=1";
                    FMCSA_82[4] = temp;
                    mDemoData = FMCSA_82;
                    break;
                    
            // ds=3 at 12 h, ds=1 at 11 h, ds=3 at 9 h and ds=1 at 479 minutes (7 h 59 min): one
            // hour of ds=3, two of ds=1, 1 h 1 min of ds=3, then ds=1 up to the current time.
            case 83:
                    temp = nowTime.getDateOffsetByHours(-12).toString() + "|41|ds=3";
                    FMCSA_83[1] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-11).toString() + "|41|ds=1";
                    FMCSA_83[2] = temp;
                    temp = DTDateTime.now().getDateOffsetByHours(-9).toString() + "|41|ds=3";
                    FMCSA_83[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-479).toString() + "|41|ds=1";
                    FMCSA_83[4] = temp;
                    mDemoData = FMCSA_83;
                    break;

            // Returns FMCSA_0 unchanged, as the default branch does.
            case 93:
                mDemoData = FMCSA_0;
                break;

            // Initialises both modules, the one from getDvirModule first; every listed key is set
            // to 1 except coid, which gets 3.
            case 94:
                mDemoData = FMCSA_0;
                Config.getInstance().getDvirModule().initialize("imod=1;slin=1;slit=1;coid=3;imid=1");
                Config.getInstance().getHosModule().initialize("mbgd=1;onli=1;crul=1");
                break;

            // Sends the same keys as id 94, every one set to 0.
            case 95:
                mDemoData = FMCSA_0;
                Config.getInstance().getDvirModule().initialize("imod=0;slin=0;slit=0;coid=0;imid=0");
                Config.getInstance().getHosModule().initialize("mbgd=0;onli=0;crul=0");
                break;

            // ds=2 at 35 h back and ds=0 at 2040 minutes (exactly 34 h): a one-hour ds=2 stretch,
            // in the same slots id 76 writes.
            case 90: 
                    temp = nowTime.getDateOffsetByHours(-35).toString() + "|41|ds=2";
                    FMCSA_90[3] = temp;
                    temp = DTDateTime.now().getDateOffsetByMinutes(-2040).toString() + "|41|ds=0";
                    FMCSA_90[4] = temp;
                    mDemoData = FMCSA_90;
                    break;
            // Rewrites all seven slots of FMCSA_CLOCK_DEMO_DATA: 6, 5 and 1 days back, then 10, 9,
            // 8 and 1 hours ahead. The last four run backwards in time and lie after the current
            // moment; called at 12:00 they read 22:00, 21:00, 20:00 and 13:00.
            case 91: 
                    temp = nowTime.getDateOffsetByDays(-6).toString() + "|41|ds=3";
                    FMCSA_CLOCK_DEMO_DATA[0] = temp;
                    temp = nowTime.getDateOffsetByDays(-5).toString() + "|41|ds=0";
                    FMCSA_CLOCK_DEMO_DATA[1] = temp;
                    temp = nowTime.getDateOffsetByDays(-1).toString() + "|41|ds=3";
                    FMCSA_CLOCK_DEMO_DATA[2] = temp;
                    temp = nowTime.getDateOffsetByHours(10).toString() + "|41|ds=0";
                    FMCSA_CLOCK_DEMO_DATA[3] = temp;
                    temp = nowTime.getDateOffsetByHours(9).toString() + "|41|ds=3";
                    FMCSA_CLOCK_DEMO_DATA[4] = temp;
                    temp = nowTime.getDateOffsetByHours(8).toString() + "|41|ds=0";
                    FMCSA_CLOCK_DEMO_DATA[5] = temp;
                    temp = nowTime.getDateOffsetByHours(1).toString() + "|41|ds=3";
                    FMCSA_CLOCK_DEMO_DATA[6] = temp;
                    mDemoData = FMCSA_CLOCK_DEMO_DATA;
                    break;
																	
			// Any id without its own case, negative ones included, returns FMCSA_0 as last left on
			// this instance.
			default:
		 		mDemoData = FMCSA_0;
		 		break;
		}			
		
		
		// Returns the selected array itself, so a caller holding it sees its slots change when the
		// same id is requested again, from any instance in the case of the static arrays.
		return mDemoData;
	}
	
}
