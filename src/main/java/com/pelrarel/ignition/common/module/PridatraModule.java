/*
 * Holds a user ID, user token and reseller ID, loaded from and saved to a keyword=value init
 * string through StringUtils. initialize first resets all three to empty strings, so a keyword
 * missing from the input doesn't keep an earlier value. toInitString writes the same three
 * keywords after a "module=PRIDATRA" header, and getDiagStrings turns them into labelled
 * diagnostic lines. The active flag is kept apart: neither setDefaults nor initialize touches it.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for the Pridatra module, read from and written back to a keyword=value init
 * string.
 */
public class PridatraModule implements IModuleConfig
{
   // keywords
	private static final String KWD_USER_ID	= "dwzid";
	private static final String KWD_USER_TOKEN = "dwztoken";
	private static final String KWD_RESELLER_ID	= "dwzresellerid";
	
   // default values
	private static final String DFT_USER_ID = "";
	private static final String DFT_USER_TOKEN = "";
	private static final String DFT_RESELLER_ID = "";
	
	private String mUserId;
	private String mUserToken;
	private String mResellerId;
	
   /**
    * Starts false by field default, while DvirModule starts true.
    */
   private boolean mActive;
	
	/**
	 * Package-private, so only code in this package can create one.
	 */
	PridatraModule()
	{
		setDefaults();
	}
	
	@Override
	public void setDefaults()
	{
		mUserId = DFT_USER_ID;
		mUserToken = DFT_USER_TOKEN;
		mResellerId = DFT_RESELLER_ID;
	}

	@Override
	public void initialize( String s )
	{
		setDefaults();
		
		if( !StringUtils.isEmpty( s ) )
		{
			setResellerId( StringUtils.getParseValue( s, KWD_RESELLER_ID, DFT_RESELLER_ID ) );
			setUserId( StringUtils.getParseValue( s, KWD_USER_ID, DFT_USER_ID ) );
			setUserToken( StringUtils.getParseValue( s, KWD_USER_TOKEN, DFT_USER_TOKEN ) );		
		}
	}

	@Override
	public String toInitString()
	{
		StringBuilder s = new StringBuilder();
		
		// "%1s" sets a minimum width of one, which adds no padding here, giving "module=PRIDATRA".
		s.append( String.format( "module=%1s", "PRIDATRA" ) );
		StringUtils.appendParameter( s, KWD_USER_ID, getUserId() );
		StringUtils.appendParameter( s, KWD_USER_TOKEN, getUserToken() );
		StringUtils.appendParameter( s, KWD_RESELLER_ID, getResellerId() );
		
		return s.toString();
	}

   @Override
   public List<String> getDiagStrings()
   {
      List<String> list = new ArrayList<String>();
      
      ConfigManager.AddDiagString( list, KWD_USER_ID, "Pridatra user IF", getUserId() );
      ConfigManager.AddDiagString( list, KWD_USER_TOKEN, "Pridatra user token", getUserToken() );
      ConfigManager.AddDiagString( list, KWD_RESELLER_ID, "Pridatra reseller ID", getResellerId() );
      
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

   // accessors
	public String getUserId()
	{
		return mUserId;
	}

	/**
	 * Stores the given value as is; no check for null or empty.
	 */
	public void setUserId( String mUserId )
	{
		this.mUserId = mUserId;
	}

	public String getUserToken()
	{
		return mUserToken;
	}

	public void setUserToken( String mUserToken )
	{
		this.mUserToken = mUserToken;
	}

	public String getResellerId()
	{
		return mResellerId;
	}

	public void setResellerId( String mResellerId )
	{
		this.mResellerId = mResellerId;
	}
}
