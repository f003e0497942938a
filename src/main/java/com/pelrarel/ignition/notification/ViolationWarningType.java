/*
 * Lists hours-of-service regulation warnings, each tying an eight-character regulation key to its
 * rule citation, a limit keyword, a duty status number, a DutyPeriod, a notification id and a
 * DutyModifier. getWarningByKey finds a constant by exact key. buildRegulationKey assembles a key
 * of the same shape from an operating zone, a two-digit duty status and the key fragments of the
 * nested CycleDays, RuleType and SplitBerth enums. Lookups are linear over values() and return
 * null when nothing matches.
 */
package com.pelrarel.ignition.notification;

import com.dorderix.driverlog.contract.util.OperatingZone;
import com.pelrarel.ignition.application.hos.rule.DutyPeriod;

import java.util.Locale;

@SuppressWarnings({ "PMD.LongVariable", "PMD.VariableNamingConventions" })
public enum ViolationWarningType
{
	// Keys follow the buildRegulationKey layout: "9", one zone digit, two duty-status digits, two
	// cycle-day digits, one rule-type digit and one split-berth digit. US entries carry zone digit
	// 3 and CA entries 1 or 2. Every key is distinct, which getWarningByKey relies on; the
	// citation text can repeat, as "39(1)" does.
	Reg_US3951g1iD("93180010", "395.1(g)(1)(i)(D)", Constants.KWD_DOFH,0, DutyPeriod.Shift, 0x93180010, DutyModifier.None),
	Reg_US3951g1iiD1("93000012", "395.1(g)(1)(ii)(D)(1)", Constants.KWD_DRVH,2, DutyPeriod.Shift, 0x93000012, DutyModifier.None),
	Reg_US3951g1iiD2("93010012", "395.1(g)(1)(ii)(D)(2)", Constants.KWD_SODH,3, DutyPeriod.Shift, 0x93010012, DutyModifier.None),
	Reg_US3953a2("93010011", "395.3(a)(2)", Constants.KWD_SODH,3, DutyPeriod.Shift, 0x93010011, DutyModifier.None),
	Reg_US3951o2("93160011", "395.1(o)(2)",Constants.KWD_BGDH, 3, DutyPeriod.Shift, 0x93160011, DutyModifier.None),
	Reg_US3953a3i("93000011", "395.3(a)(3)(i)",Constants.KWD_DRVH, 2, DutyPeriod.Shift, 0x93000011, DutyModifier.None),
	Reg_US3953a3ii("93100010", "395.3(a)(3)(ii)", Constants.KWD_NBPR,2, DutyPeriod.Shift, 0x93100010, DutyModifier.None),
	Reg_US3953b1("93020710", "395.3(b)(1)", Constants.KWD_LODH,3, DutyPeriod.Cycle, 0x93020710, DutyModifier.None),
	Reg_US3953b2("93020810", "395.3(b)(2)", Constants.KWD_LODH,3, DutyPeriod.Cycle, 0x93020810, DutyModifier.None),
	Reg_US3951g3ii("93000022", "395.1(g)(3)(ii)", Constants.KWD_DRVH,2, DutyPeriod.Shift, 0x93000022, DutyModifier.None),
	Reg_US3951g3iii("93010022", "395.1(g)(3)(iii)", Constants.KWD_SODH,3, DutyPeriod.Shift, 0x93010022, DutyModifier.None),
	Reg_US3955a1("93000021", "395.5(a)(1)", Constants.KWD_DRVH,2, DutyPeriod.Shift, 0x93000021, DutyModifier.None),
	Reg_US3955a2("93010021", "395.5(a)(2)",  Constants.KWD_SODH,3, DutyPeriod.Shift, 0x93010021, DutyModifier.None),
	Reg_US3955b1("93020720", "395.5(b)(1)",  Constants.KWD_LODH,3, DutyPeriod.Cycle, 0x93020720, DutyModifier.None),
	Reg_US3955b2("93020820", "395.5(b)(2)",  Constants.KWD_LODH,3, DutyPeriod.Cycle, 0x93020820, DutyModifier.None),

	Reg_CA121("91040000", "12(1)", Constants.KWD_DDRH,2, DutyPeriod.Daily, 0x91040000, DutyModifier.None),
	Reg_CA122("91050000", "12(2)", Constants.KWD_DONH,3, DutyPeriod.Daily, 0x91050000, DutyModifier.None),
	Reg_CA131("91000001", "13(1)", Constants.KWD_DRVH,2, DutyPeriod.Shift, 0x91000001, DutyModifier.None),
	Reg_CA132("91030000", "13(2)", Constants.KWD_WRKH,3, DutyPeriod.Shift, 0x91030000, DutyModifier.Accumulated),
	Reg_CA133("91010000", "13(3)", Constants.KWD_SODH,3, DutyPeriod.Shift, 0x91010000, DutyModifier.Elapsed),
	Reg_CA141("91060000", "14(1)", Constants.KWD_DOFH, 0, DutyPeriod.Daily, 0x91060000, DutyModifier.None),
	Reg_CA16b("91120000", "16(b)", Constants.KWD_DNOD, 0, DutyPeriod.Daily, 0x91120000, DutyModifier.Deferred),
	Reg_CA16c("91140000", "16(c)", Constants.KWD_DNOF, 0, DutyPeriod.Day, 0x91140000, DutyModifier.Deferred),
	Reg_CA16d("91110000", "16(d)", Constants.KWD_DXDT,2, DutyPeriod.Daily, 0x91110000, DutyModifier.Deferred),
	Reg_CA18d("91000002", "18(d)", Constants.KWD_DRVH,2, DutyPeriod.Shift, 0x91000002, DutyModifier.None),
	Reg_CA18e("91170002", "18(e)", Constants.KWD_SODH,3, DutyPeriod.Shift, 0x91170002, DutyModifier.None),
	Reg_CA25("91070000", "25", Constants.KWD_RQBH, 0, DutyPeriod.Cycle, 0x91070000, DutyModifier.None),
	Reg_CA26("91020700", "26", Constants.KWD_LODH,3, DutyPeriod.Cycle, 0x91020700, DutyModifier.None),
	Reg_CA27a("91021400", "27(a)",Constants.KWD_LODH, 3, DutyPeriod.Cycle, 0x91021400, DutyModifier.None),
	Reg_CA27b("91081400", "27(b)", Constants.KWD_CXON,3, DutyPeriod.Cycle, 0x91081400, DutyModifier.None),

	Reg_CA381("92040000", "38(1)", Constants.KWD_DDRH,2, DutyPeriod.Daily, 0x92040000, DutyModifier.Accumulated),
	Reg_CA382("92050000", "38(2)", Constants.KWD_DONH,3, DutyPeriod.Daily, 0x92050000, DutyModifier.Elapsed),
	Reg_CA391a("92000001", "39(1)", Constants.KWD_DRVH,2, DutyPeriod.Shift, 0x92000001, DutyModifier.Accumulated),
	Reg_CA391b("92030000", "39(1)", Constants.KWD_WRKH,3, DutyPeriod.Shift, 0x92030000, DutyModifier.Accumulated),
	Reg_CA392("92010000", "39(2)", Constants.KWD_SODH,3, DutyPeriod.Shift, 0x92010000, DutyModifier.Elapsed),
	Reg_CA40("92060000", "40", Constants.KWD_DOFH,0, DutyPeriod.Daily, 0x92060000, DutyModifier.None),
	Reg_CA41d("92000002", "41(d)", Constants.KWD_DRVH,2, DutyPeriod.Shift, 0x92000002, DutyModifier.None),
	Reg_CA41e("92170002", "41(e)", Constants.KWD_SODH,3, DutyPeriod.Shift, 0x92170002, DutyModifier.None),
	Reg_CA50("92070000", "50", Constants.KWD_RQBH,0, DutyPeriod.Cycle, 0x92070000, DutyModifier.None),
	Reg_CA51("92020700", "51", Constants.KWD_LODH,3, DutyPeriod.Cycle, 0x92020700, DutyModifier.None),
	Reg_CA52a("92021400", "52(a)",Constants.KWD_LODH, 3, DutyPeriod.Cycle, 0x92021400, DutyModifier.None),
	Reg_CA52b("92081400", "52(b)", Constants.KWD_CXON,3, DutyPeriod.Cycle, 0x92081400, DutyModifier.None);


	// Limit keywords stored in mLimitKeyword; several constants share one keyword.
	public static class Constants
	{
		public static final String KWD_DDRH = "ddrh";
		public static final String KWD_DONH = "donh";
		public static final String KWD_SODH = "sodh";
		public static final String KWD_LODH = "lodh";
		public static final String KWD_CXON = "cxon";
		public static final String KWD_DRVH = "drvh";
		public static final String KWD_WRKH = "wrkh";
		public static final String KWD_RQBH = "rqbh";
		public static final String KWD_DOFH = "dofh";
		public static final String KWD_DXDT = "dxdt";
		public static final String KWD_DNOD = "dnod";
		public static final String KWD_DNOF = "dnof";
		public static final String KWD_NBPR = "nbpr";
		public static final String KWD_BGDH = "bgdh";
	}



	// Supplies the two-digit cycle-day fragment of a regulation key.
	public enum CycleDays
	{
		Any(0)
		{
			public String getKeyValue()
			{
				return "00";
			}
		},
		Seven(7)
		{
			public String getKeyValue()
			{
				return "07";
			}
		},
		Eight(8)
		{
			public String getKeyValue()
			{
				return "08";
			}
		},
		Fourteen(14)
		{
			public String getKeyValue()
			{
				return "14";
			}
		};

		int mCycleDays;
		private CycleDays(int cycleDays)
		{
			mCycleDays = cycleDays;
		}

		/**
		 * Maps 7, 8 and 14 to Seven, Eight and Fourteen and anything else, such as 0 or 21, to
		 * Any. It also writes the argument into mCycleDays of the constant it is called on.
		 */
		public CycleDays setFromInt(int cycleDays)
		{
			CycleDays x = Any;
			mCycleDays = cycleDays;
			switch (cycleDays)
			{
				case 7:
					x = Seven;
					break;
				case 8:
					x = Eight;
					break;
				case 14:
					x = Fourteen;
					break;
			}
			return x;
		}


		/**
		 * Every constant overrides this, so this body runs for none of them.
		 */
		public String getKeyValue()
		{
			return "00";
		}
	}

	// Supplies the one-digit rule-type fragment: Any "0", Property "1", Passenger "2".
	public enum RuleType
	{
		Any
		{
			public String getKeyValue()
			{
				return "0";
			}
		},
		Property
		{
			public String getKeyValue()
			{
				return "1";
			}
		},
		Passenger
		{
			public String getKeyValue()
			{
				return "2";
			}
		};

		public String getKeyValue()
		{
			return "0";
		}
	}

	// Supplies the one-digit split-berth fragment: Any "0", Off "1", On "2".
	public enum SplitBerth
	{
		Any
		{
			public String getKeyValue()
			{
				return "0";
			}
		},
		Off
		{
			public String getKeyValue()
			{
				return "1";
			}
		},
		On
		{
			public String getKeyValue()
			{
				return "2";
			}
		};

		public String getKeyValue()
		{
			return "0";
		}
	}

	// Holds an int from 0 to 3 per modifier; no accessor for it appears here.
	public enum DutyModifier
	{
		None(0),Elapsed(1),Accumulated(2),Deferred(3);

		int mDutyModifier;
		private DutyModifier(int dutyModifier)
		{
			mDutyModifier = dutyModifier;
		}
	}

	final String mRegulationKey;
	final String mRegulationText;
	final String mLimitKeyword;
	// Takes only 0, 2 or 3 in the table, and is not the same value as the two duty-status digits
	// inside the key.
	final int mDutyStatus;
	final DutyPeriod mDutyPeriod;
	// Each id is its key's digits written as a hex literal, such as 0x93180010 for "93180010"; the
	// top bit is set, so the int is negative.
	final int mNotificationId;
	final DutyModifier mDutyModifier;

	private ViolationWarningType(final String regulationKey, final String regulationText, final String limitKeyword,
			final int dutyStatus, final DutyPeriod dutyPeriod, final int notificationId, final DutyModifier dutyModifier)
	{
		mRegulationKey = regulationKey;
		mRegulationText = regulationText;
		mLimitKeyword = limitKeyword;
		mDutyStatus = dutyStatus;
		mDutyPeriod = dutyPeriod;
		mNotificationId = notificationId;
		mDutyModifier = dutyModifier;
	}

	public String getRegulationKey()
	{
		return mRegulationKey;
	}
	public String getRegulationText()
	{
		return mRegulationText;
	}
	public String getLimitKeyword()
	{
		return mLimitKeyword;
	}
	public int getDutyStatus()
	{
		return mDutyStatus;
	}
	public DutyPeriod getDutyPeriod()
	{
		return mDutyPeriod;
	}
	public int getNotificationId()
	{
		return mNotificationId;
	}
	public DutyModifier getDutyModifier()
	{
		return mDutyModifier;
	}

	// Exact, case-sensitive match: "93020710" returns Reg_US3953b1. An unknown or null key returns
	// null, since equals(null) is false.
	public static ViolationWarningType getWarningByKey(final String regulationKey)
	{
		for (ViolationWarningType violationWarningType : ViolationWarningType.values())
		{
			if (violationWarningType.getRegulationKey().equals(regulationKey))
			{
				return violationWarningType;
			}
		}
		return null;
	}

	// Example: a zone whose getValue() is 3 with dutyStatus 2, Seven, Property and Any gives "9" +
	// "3" + "02" + "07" + "1" + "0" = "93020710". A null zone throws NullPointerException. A zone
	// value of 10 or more, or a status over 99, widens the key past eight characters, so it
	// matches no constant.
	public static String buildRegulationKey(final OperatingZone zone, final int dutyStatus,
			final CycleDays cycleDays, final RuleType ruleType, final SplitBerth splitBerth)
	{
		return "9" + String.format(Locale.US,"%01d",zone.getValue())
				+ String.format(Locale.US, "%02d", dutyStatus) 
				+ cycleDays.getKeyValue() 
				+ ruleType.getKeyValue() 
				+ splitBerth.getKeyValue();
	}

}
