package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Inspection and comment settings for DVIR, read from and written back to a keyword=value init
 * string.
 */
public class DvirModule implements IModuleConfig
{
	private static final boolean DFT_ALLOW_PRE_TRIP_TRAILER_AFTER_PRE_TRIP_TRACTOR = true;
	private static final boolean DFT_INSPECTION_MANUAL_ODOMETER = false;
	private static final int     DFT_CARRY_OVER_INSP_DEFECTS = 0;
	private static final boolean DFT_TRAILER_INVENTORY = false;
	private static final boolean DFT_PROMPT_LOGOUT_AFTER_POST_TRIP = false;

	public static final int INSPECTION_VALUE_OFF = 0;
	public static final int INSPECTION_VALUE_FULL_REQUIRED = 1;
	public static final int INSPECTION_VALUE_SAFE_TO_OPERATE = 2;
	public static final int INSPECTION_VALUE_ON = 3;
	
	public static final int BOOLEAN_VALUE_NO = 0;
	public static final int BOOLEAN_VALUE_YES = 1;
	
	public static final int INSPECTION_REPORT_VALUE_ALWAYS = 0;
	public static final int INSPECTION_REPORT_VALUE_DEFECTS_EXIST = 1;
	private static final int DEF_VEHICLEPRETRIPINSPECTION = INSPECTION_VALUE_SAFE_TO_OPERATE;
	private static final int DEF_VEHICLEPOSTTRIPINSPECTION = INSPECTION_VALUE_FULL_REQUIRED;
	private static final int DEF_MIDDAYINSPECTION = INSPECTION_VALUE_OFF;
	
	private static final int DEF_TRAILERPRETRIPINSPECTION = INSPECTION_VALUE_SAFE_TO_OPERATE;
	private static final int DEF_TRAILERPOSTTRIPINSPECTION = INSPECTION_VALUE_FULL_REQUIRED;
	/**
	 * 1 here means COMMENT_VALUE_DEFECTS_EXIST for prompt-for-comment and
	 * COMMENT_DEFECTS_EXIST_VALUE_OPTIONAL for comment-when-defects-exist.
	 */
	private static final int DEF_PROMPTFORCOMMENT = 1;
	private static final int DEF_COMMENTWHENDEFECTSEXISTS = 1;
	
	public static final int COMMENT_VALUE_ALWAYS = 0;
	public static final int COMMENT_VALUE_DEFECTS_EXIST = 1;
	public static final int COMMENT_VALUE_NEVER = 2;
	
	public static final int COMMENT_DEFECTS_EXIST_VALUE_REQUIRED = 0;
	public static final int COMMENT_DEFECTS_EXIST_VALUE_OPTIONAL = 1;
	
	public static final int COMMENT_FREQUENCY_VALUE_ONE_DEFECT = 0;
	public static final int COMMENT_FREQUENCY_VALUE_ONE_INSPECTION = 1;
	/**
	 * 1 here means COMMENT_FREQUENCY_VALUE_ONE_INSPECTION.
	 */
	private static final int DEF_COMMENTFREQUENCY = 1;
	
	private static final boolean DEF_PROMPTREMAINASSOCIATED = false;

	private static final String KWD_IMOD = "imod";
	private static final String KWD_AMIOT = "amiot";
	private static final String KWD_CF = "cf";
	private static final String KWD_COID = "coid";
	private static final String KWD_PC = "pc";
	private static final String KWD_CWDE = "cwde";
	private static final String KWD_DNTAFFTI = "dntaffti";
	private static final String KWD_MIDI = "midi";
	private static final String KWD_VPRTI = "vprti";
	private static final String KWD_TPRTI = "tprti";
	private static final String KWD_VPTTI = "vptti";
	private static final String KWD_PLPD  = "plptt";
	private static final String KWD_TPTTI = "tptti";
	private static final String KWD_PRAPTT = "praptt";

	private boolean mInspectionManualTractorOdometer;
	private boolean mInspectionManualTrailerOdometer;
	private int mCarryOverInspDefects;
	private boolean mTrailerInventory;
	private boolean mLogoutPostTrip;
	private boolean mAllowPreTripTrailerAfterPreTripTractor;
	private int mVehiclePreTripInspection;
	private int mVehiclePostTripInspection;
	private int mMiddayInspection;
	private int mTrailerPreTripInspection;
	private int mTrailerPostTripInspection;
	private int mPromptForComment;
	private int mCommentWhenDefectsExists;
	private int mCommentFrequency;
	private boolean mPromptRemainAssociated;
	
   private boolean mActive = true;
   
	public DvirModule()
	{
		setDefaults();
	}
	
	@Override
	public void setDefaults()
	{
		mInspectionManualTractorOdometer = DFT_INSPECTION_MANUAL_ODOMETER;
		mInspectionManualTrailerOdometer = DFT_INSPECTION_MANUAL_ODOMETER;
		mCarryOverInspDefects = DFT_CARRY_OVER_INSP_DEFECTS;
		// mTrailerInventory holds the inverse of the dntaffti setting, so the default flag is
		// negated here; the value is true, the same result
		// setTrailerInventory(DFT_TRAILER_INVENTORY) gives.
		mTrailerInventory = !DFT_TRAILER_INVENTORY;
		mLogoutPostTrip = DFT_PROMPT_LOGOUT_AFTER_POST_TRIP;
		mAllowPreTripTrailerAfterPreTripTractor = DFT_ALLOW_PRE_TRIP_TRAILER_AFTER_PRE_TRIP_TRACTOR;
		setVehiclePreTripInspection(DEF_VEHICLEPRETRIPINSPECTION);
		setVehiclePostTripInspection(DEF_VEHICLEPOSTTRIPINSPECTION);
		setMiddayInspection(DEF_MIDDAYINSPECTION);
		setTrailerPreTripInspection(DEF_TRAILERPRETRIPINSPECTION);
		setTrailerPostTripInspection(DEF_TRAILERPOSTTRIPINSPECTION);
		setPromptForComment(DEF_PROMPTFORCOMMENT);
		setCommentWhenDefectsExists(DEF_COMMENTWHENDEFECTSEXISTS);
		setCommentFrequency(DEF_COMMENTFREQUENCY);
		setPromptRemainAssociated( DEF_PROMPTREMAINASSOCIATED );
	}

	@Override
	public void initialize( String s )
	{
		// Reset first so any keyword missing from the string falls back to its default.
		setDefaults();
		
		if( !StringUtils.isEmpty( s ) )
		{
			setInspectionManualTractorOdometer( StringUtils.getParseValue( s, KWD_IMOD, DFT_INSPECTION_MANUAL_ODOMETER ) );
			setInspectionManualTrailerOdometer( StringUtils.getParseValue( s, KWD_AMIOT, DFT_INSPECTION_MANUAL_ODOMETER ) );
			setCarryOverInspDefects( StringUtils.getParseValue( s, KWD_COID, DFT_CARRY_OVER_INSP_DEFECTS ) );
			// The parsed value is the "do not allow free form trailer IDs" flag; the setter stores
			// its inverse.
			setTrailerInventory( StringUtils.getParseValue( s, KWD_DNTAFFTI, DFT_TRAILER_INVENTORY ) );
			setLogoutPostTrip( StringUtils.getParseValue( s, KWD_PLPD, DFT_PROMPT_LOGOUT_AFTER_POST_TRIP ) );

			setVehiclePreTripInspection( StringUtils.getParseValue( s, KWD_VPRTI, DEF_VEHICLEPRETRIPINSPECTION ) );
			setVehiclePostTripInspection( StringUtils.getParseValue( s, KWD_VPTTI, DEF_VEHICLEPOSTTRIPINSPECTION ) );
			setMiddayInspection( StringUtils.getParseValue( s, KWD_MIDI, DEF_MIDDAYINSPECTION ) );
			
			setTrailerPreTripInspection( StringUtils.getParseValue( s, KWD_TPRTI, DEF_TRAILERPRETRIPINSPECTION ) );
			setTrailerPostTripInspection( StringUtils.getParseValue( s, KWD_TPTTI, DEF_TRAILERPOSTTRIPINSPECTION ) );
			setPromptForComment( StringUtils.getParseValue( s, KWD_PC, DEF_PROMPTFORCOMMENT ) );			
			setCommentWhenDefectsExists( StringUtils.getParseValue( s, KWD_CWDE, DEF_COMMENTWHENDEFECTSEXISTS ) );
			setCommentFrequency( StringUtils.getParseValue( s, KWD_CF, DEF_COMMENTFREQUENCY ) );

			// mAllowPreTripTrailerAfterPreTripTractor is not read here, written to the init string
			// or listed in diagnostics, so it keeps its default unless its setter is called.
			setPromptRemainAssociated( StringUtils.getParseValue( s, KWD_PRAPTT, DEF_PROMPTREMAINASSOCIATED ) );
		}	
	}

	@Override
	public String toInitString()
	{
		StringBuilder s = new StringBuilder();
		
		s.append( "module=DVIR" );
		StringUtils.appendParameter( s, KWD_IMOD, isInspectionManualTractorOdometer() );
		StringUtils.appendParameter( s, KWD_AMIOT, isInspectionManualTrailerOdometer() );
		StringUtils.appendParameter( s, KWD_COID, getCarryOverInspDefects() );
		// Writes the un-inverted flag, the form initialize reads for this keyword. getDiagStrings
		// also re-inverts before display.
		StringUtils.appendParameter( s, KWD_DNTAFFTI, !isTrailerInventory() );
		StringUtils.appendParameter( s, KWD_PLPD, isLogoutPostTrip() );
		
		StringUtils.appendParameter( s, KWD_VPRTI, mVehiclePreTripInspection );
		StringUtils.appendParameter( s, KWD_VPTTI, mVehiclePostTripInspection );
		StringUtils.appendParameter( s, KWD_MIDI, mMiddayInspection );

		StringUtils.appendParameter( s, KWD_TPRTI, mTrailerPreTripInspection );
		StringUtils.appendParameter( s, KWD_TPTTI, mTrailerPostTripInspection );

		StringUtils.appendParameter( s, KWD_PC, mPromptForComment );
		StringUtils.appendParameter( s, KWD_CWDE, mCommentWhenDefectsExists );
		StringUtils.appendParameter( s, KWD_CF, mCommentFrequency );
		
		StringUtils.appendParameter( s, KWD_PRAPTT, mPromptRemainAssociated );
		
		return s.toString();
	}

   @Override
   public List<String> getDiagStrings()
   {
      List<String> list = new ArrayList<String>();
      
      ConfigManager.AddDiagString( list, KWD_IMOD, "Insp. tractor manual Odometer", isInspectionManualTractorOdometer() );
      ConfigManager.AddDiagString( list, KWD_AMIOT, "Insp. trailer manual Odometer", isInspectionManualTrailerOdometer() );
      ConfigManager.AddDiagString( list, KWD_COID, "Carry over insp. defects",  getCarryOverInspDefects() );
      // Shown negated so the label matches the stored inverse.
      ConfigManager.AddDiagString( list, KWD_DNTAFFTI, "Do Not Allow Free Form Trailer IDs", !mTrailerInventory );
      ConfigManager.AddDiagString( list, KWD_PLPD, "Prompt to Logout after POST-Trip", isLogoutPostTrip() );
      
      ConfigManager.AddDiagString( list, KWD_VPRTI, "Vehicle Pre-Trip Inspection", mVehiclePreTripInspection );
      ConfigManager.AddDiagString( list, KWD_VPTTI, "Vehicle Post-Trip Inspection", mVehiclePostTripInspection );
      ConfigManager.AddDiagString( list, KWD_MIDI, "Midday Inspection", mMiddayInspection );

      ConfigManager.AddDiagString( list, KWD_TPRTI, "Trailer Pre-Trip Inspection", mTrailerPreTripInspection );
      ConfigManager.AddDiagString( list, KWD_TPTTI, "Trailer Post-Trip Inspection", mTrailerPostTripInspection );

      ConfigManager.AddDiagString( list, KWD_PC, "Prompt For Comment", mPromptForComment );
      ConfigManager.AddDiagString( list, KWD_CWDE, "Comment When Defects Exists", mCommentWhenDefectsExists );
      ConfigManager.AddDiagString( list, KWD_CF, "Comment Frequency", mCommentFrequency );
      
      ConfigManager.AddDiagString( list, KWD_PRAPTT, "Prompt to remain associated upon Post-Trip", mPromptRemainAssociated );

      return list;
   }
      
   @Override
   public boolean isActive()
   {
      return mActive;
   }

   @Override
   public void setActive( boolean active )
   {
      mActive = active;
   }

   private void setInspectionManualTractorOdometer(boolean inspectionForceTractorOdometer)
	{
		mInspectionManualTractorOdometer = inspectionForceTractorOdometer;
	}

	private void setInspectionManualTrailerOdometer(boolean inspectionForceTrailerOdometer)
	{
		mInspectionManualTrailerOdometer = inspectionForceTrailerOdometer;
	}

	public boolean isInspectionManualTractorOdometer()
	{
		return mInspectionManualTractorOdometer;
	}

	public boolean isInspectionManualTrailerOdometer()
	{
		return mInspectionManualTrailerOdometer;
	}

	public int getCarryOverInspDefects()
   {
		return mCarryOverInspDefects;
   }

   /**
    * Only the value 1 counts as yes; any other value, including out-of-range ones, reads as no.
    */
   public boolean isCarryOverInspDefects()
   {
		return mCarryOverInspDefects == BOOLEAN_VALUE_YES;
   }

	public void setCarryOverInspDefects(int carryOverInspDefects)
	{
		mCarryOverInspDefects = carryOverInspDefects;
	}
	
	public boolean isTrailerInventory()
	{
		return mTrailerInventory;
	}

	/**
	 * The parameter is the inverse of the stored field: true means free form IDs are disallowed,
	 * so trailer inventory becomes false.
	 */
	public void setTrailerInventory(boolean dontAllowFreeFormTrailerIds)
	{
		mTrailerInventory = !dontAllowFreeFormTrailerIds;
	}
	
	public boolean isLogoutPostTrip()
	{
		return mLogoutPostTrip;
	}

	public void setLogoutPostTrip(boolean promptToLogoutAfterPostTrip)
	{
		mLogoutPostTrip = promptToLogoutAfterPostTrip;
	}
	
	public boolean isAllowPreTripTrailerAfterPreTripTractor()
	{
		return mAllowPreTripTrailerAfterPreTripTractor;
	}

	public void setAllowPreTripTrailerAfterPreTripTractor(boolean allowTrailerPreTripAfterTractor)
	{
		mAllowPreTripTrailerAfterPreTripTractor = allowTrailerPreTripAfterTractor;
	}

	public int getVehiclePreTripInspection()
	{
		return mVehiclePreTripInspection;
	}

	public void setVehiclePreTripInspection(int vehiclePreTripInspection)
	{
		mVehiclePreTripInspection = vehiclePreTripInspection;
	}

	public int getVehiclePostTripInspection()
	{
		return mVehiclePostTripInspection;
	}

	public void setVehiclePostTripInspection(int vehiclePostTripInspection)
	{
		mVehiclePostTripInspection = vehiclePostTripInspection;
	}

	public int getMiddayInspection()
	{
		return mMiddayInspection;
	}
	
	/**
	 * When midday is ON it takes the matching pre-trip mode, for example vehicle pre-trip 2 (safe
	 * to operate) gives 2; any other midday value is returned as it is.
	 */
	public int getMiddayInspectionWithPreTrip(boolean isTractorInspection)
	{
	    if(mMiddayInspection==INSPECTION_VALUE_ON)
	    {
	        if(isTractorInspection)
	            return mVehiclePreTripInspection;
	        else
	            return mTrailerPreTripInspection;
	    }
	    else
	        return mMiddayInspection;
	}

	public void setMiddayInspection(int middayInspection)
	{
		mMiddayInspection = middayInspection;
	}

	public int getTrailerPreTripInspection()
	{
		return mTrailerPreTripInspection;
	}

	public void setTrailerPreTripInspection(int trailerPreTripInspection)
	{
		mTrailerPreTripInspection = trailerPreTripInspection;
	}

	public int getTrailerPostTripInspection()
	{
		return mTrailerPostTripInspection;
	}

	public void setTrailerPostTripInspection(int trailerPostTripInspection)
	{
		mTrailerPostTripInspection = trailerPostTripInspection;
	}

	public int getPromptForComment()
	{
		return mPromptForComment;
	}
	
	public void setPromptForComment(int promptForComment)
	{
		mPromptForComment = promptForComment;
	}
	
	public int getCommentWhenDefectsExists()
	{
		return mCommentWhenDefectsExists;
	}
	
	public void setCommentWhenDefectsExists(int commentWhenDefectsExists)
	{
		mCommentWhenDefectsExists = commentWhenDefectsExists;
	}

	public int getCommentFrequency()
	{
		return mCommentFrequency;
	}
	
	public void setCommentFrequency(int commentFrequency)
	{
		mCommentFrequency = commentFrequency;
	}
	
	public boolean isPromptRemainAssociated()
	{
		return mPromptRemainAssociated;
	}
	
	public void setPromptRemainAssociated( boolean promptRemainAssociated )
	{
		mPromptRemainAssociated = promptRemainAssociated;
	}
	
	/**
	 * True when comments are not turned off and are taken once per defect.
	 */
	public boolean isDefectCommentRequired()
	{
		boolean isDefectCommentRequired = false;
		if((mPromptForComment != COMMENT_VALUE_NEVER) &&
			(mCommentFrequency == COMMENT_FREQUENCY_VALUE_ONE_DEFECT))
		{
			isDefectCommentRequired = true;
		}
		return isDefectCommentRequired;
	}
	
	/**
	 * As isDefectCommentRequired, and also requires COMMENT_DEFECTS_EXIST_VALUE_REQUIRED (0). With
	 * the defaults (pc=1, cf=1) this is false.
	 */
	public boolean isCommentWhenCommentFrequencyRequired()
	{
		boolean isCommentWhenCommentFrequencyRequired = false;
		if((mPromptForComment != COMMENT_VALUE_NEVER) &&
				(mCommentFrequency == COMMENT_FREQUENCY_VALUE_ONE_DEFECT) &&
				(mCommentWhenDefectsExists == COMMENT_DEFECTS_EXIST_VALUE_REQUIRED))
		{
			isCommentWhenCommentFrequencyRequired = true;
		}
		return isCommentWhenCommentFrequencyRequired;
	}
	
	public boolean isCommentWhenDefectsExistsRequired()
	{
		boolean isCommentWhenDefectsExistsRequired = false;
		if(mCommentWhenDefectsExists == COMMENT_DEFECTS_EXIST_VALUE_REQUIRED)
		{
			isCommentWhenDefectsExistsRequired = true;
		}
		return isCommentWhenDefectsExistsRequired;
	}
	
	/**
	 * Method: isInspectionCommentRequired
	 * Description:  Determines whether an inspection comment is required.
	 * 
	 * @param isPretrip indicates whether the inspection is a pre trip or a post trip.
	 * @return true if an inspection comment is required; otherwise it returns false.
	 */
	public boolean isInspectionCommentRequired(boolean isPretrip)
	{
		boolean isInspectionCommentRequired = false;
		// With once-per-inspection frequency, ALWAYS requires a comment on both pre and post trip,
		// while DEFECTS_EXIST requires one on pre trip only.
		if((mPromptForComment == COMMENT_VALUE_ALWAYS) && 
			(mCommentFrequency == COMMENT_FREQUENCY_VALUE_ONE_INSPECTION))
		{
			isInspectionCommentRequired = true;
		}
		else if(isPretrip && (mPromptForComment == COMMENT_VALUE_DEFECTS_EXIST) && 
			(mCommentFrequency == COMMENT_FREQUENCY_VALUE_ONE_INSPECTION))
		{
			isInspectionCommentRequired = true;
		}
		return isInspectionCommentRequired;
	}	
	
	/**
	 * Method: isInspectionCommentOptional
	 * Description:  Determines whether an inspection comment is optional.
	 * 
	 * @param isPretrip indicates whether the inspection is a pre trip or a post trip.
	 *  
	 * @return true if an inspection comment is optional; otherwise it returns false.
	 */
	public boolean isInspectionCommentOptional(boolean isPretrip)
	{
	    boolean isInspectionCommentOptional = false;
        // This can be true at the same time as isInspectionCommentRequired(true), because that
        // method does not check mCommentWhenDefectsExists.
        if(isPretrip && 
            (mPromptForComment == COMMENT_VALUE_DEFECTS_EXIST) && 
            (mCommentWhenDefectsExists == COMMENT_DEFECTS_EXIST_VALUE_OPTIONAL) &&
            (mCommentFrequency == COMMENT_FREQUENCY_VALUE_ONE_INSPECTION))
        {
            isInspectionCommentOptional = true;
        }
        return isInspectionCommentOptional;
    }
	
	/**
	 * Method: isTrailerPreTripInspectionOn
	 * Description:  Checks to see if trailer pre-trip inspection is enabled
	 * 
	 * @return boolean true if trailer pre-trip inspection is enabled
	 *         boolean false if trailer pre-trip inspection is not enabled
	 */
	public boolean isTrailerPreTripInspectionOn()
	{
		// Needs both the DVIR setting and the vehicle application allowing trailer inspection; the
		// setting alone is not enough.
		return (mTrailerPreTripInspection != INSPECTION_VALUE_OFF) && 
			   VehicleApplication.getInstance().isVehicleAllowTrailerInspection();
	}
	
	/**
	 * Method: isTrailerPostTripInspectionOn
	 * Description:  Checks to see if trailer post-trip inspection is enabled
	 * 
	 * @return boolean true if trailer post-trip inspection is enabled
	 *         boolean false if trailer post-trip inspection is not enabled
	 */
	public boolean isTrailerPostTripInspectionOn()
	{
		return (mTrailerPostTripInspection != INSPECTION_VALUE_OFF) && 
			   VehicleApplication.getInstance().isVehicleAllowTrailerInspection();
	}
	
	/**
	 * Method: isVehiclePreInspectionOFF
	 * Description:  Checks to see if vehicle pre trip inspection turned off
	 * 
	 * @return boolean true if pre trip inspection is turned off, otherwise return false
	 */
	public boolean isVehiclePreInspectionOFF()
	{
		return mVehiclePreTripInspection == INSPECTION_VALUE_OFF;
	}
	
	/**
	 * Method: isVehiclePostInspectionOFF
	 * Description:  Checks to see if vehicle post trip inspection turned off
	 * 
	 * @return boolean true if post trip inspection is turned off, otherwise return false
	 */
	public boolean isVehiclePostInspectionOFF()
	{
		return mVehiclePostTripInspection == INSPECTION_VALUE_OFF;
	}
	
	/**
	 * Method: isTrailerPostInspectionOFF
	 * Description:  Checks to see if trailer post trip inspection turned off
	 * 
	 * @return boolean true if post trip inspection is turned off, otherwise return false
	 */
	public boolean isTrailerPostInspectionOFF()
	{
		return mTrailerPostTripInspection == INSPECTION_VALUE_OFF;
	}
	
	/**
	 * Method: isTrailerPreInspectionOFF
	 * Description:  Checks to see if trailer pre trip inspection turned off
	 * 
	 * @return boolean true if pre trip inspection is turned off, otherwise return false
	 */
	public boolean isTrailerPreInspectionOFF()
	{
		return mTrailerPreTripInspection == INSPECTION_VALUE_OFF;
	}

	/**
	 * Method: isPreTripInspectionSetSafeToOperate
	 * Description:  Determines if Inspection is set Safe To Operate or Full Inspection
	 * to determine button text
	 * 
	 * @param isTractorInspection whether the inspection is for the tractor rather than the trailer
	 * @return boolean true if pre trip is set to Safe To Operate. 
	 *         otherwise returns false, indicating Pre trip is Full Inspection
	 */
	public boolean isPreTripInspectionSetSafeToOperate(boolean isTractorInspection)
	{
		boolean inspectionSetTo = false;
		if(isTractorInspection)
		{
			inspectionSetTo = mVehiclePreTripInspection == INSPECTION_VALUE_SAFE_TO_OPERATE;
		}
		else
		{
			inspectionSetTo = mTrailerPreTripInspection == INSPECTION_VALUE_SAFE_TO_OPERATE;
		}
		return inspectionSetTo;
	}

	/**
	 * Method: isPreTripInspectionSetFullInspection
	 * Description:  Determines if Inspection is set Safe To Operate or Full Inspection
	 * to determine button text
	 * 
	 * @param isTractorInspection whether the inspection is for the tractor rather than the trailer
	 * @return boolean true if pre trip is set to Full Inspection. 
	 *         otherwise returns false, indicating Pre trip is Safe To Operate
	 */
	public boolean isPreTripInspectionSetFullInspection(boolean isTractorInspection)
	{
		boolean inspectionSetTo = false;
		if(isTractorInspection)
		{
			inspectionSetTo = mVehiclePreTripInspection == INSPECTION_VALUE_FULL_REQUIRED;
		}
		else
		{
			inspectionSetTo = mTrailerPreTripInspection == INSPECTION_VALUE_FULL_REQUIRED;
		}
		return inspectionSetTo;
	}

	/**
	 * Method: isPostTripInspectionSetFullInspection
	 * Description:  Determines if Inspection is set Safe To Operate or Full Inspection
	 * to determine button text for vehicle post trip
	 * 
	 * @return boolean true if post trip is set to Full Inspection. 
	 *         otherwise returns false, indicating Post trip has been set some other way
	 */
	public boolean isPostTripInspectionSetFullInspection()
	{
	    return mVehiclePostTripInspection == INSPECTION_VALUE_FULL_REQUIRED;
	}
}
