/*
 * Holds a Wi-Fi network's SSID, password and credentials type, all fixed at construction. The
 * no-argument constructor gives empty strings with the OBC_HOTSPOT type, which isValid reports as
 * not valid. toString hides the password so the object can be logged.
 */
package com.pelrarel.ignition.application.wifi.entity;

import com.dorderix.utility.StringUtils;

/*
 * Contains encapsulated shared credentials to a WIFI network (SSID & passphrase)
 */
public class WifiNetworkCredentials
{
   private final String mSSID;
   private final String mPassword;
   private final WifiNetworkCredentialsType mType;


   public WifiNetworkCredentials()
   {
      this("", "", WifiNetworkCredentialsType.OBC_HOTSPOT);
   }


   public WifiNetworkCredentials(String ssid, String password, WifiNetworkCredentialsType type)
   {
      mSSID = ssid;
      mPassword = password;
      mType = type;
   }


   public String getSSID()
   {
      return mSSID;
   }


   public String getPassword()
   {
      return mPassword;
   }


   public WifiNetworkCredentialsType getCredentialsType()
   {
      return mType;
   }


   /**
    * Both the SSID and the password must have content; a value that StringUtils.hasContent rejects
    * makes the whole set of credentials not valid.
    */
   public boolean isValid()
   {
      return StringUtils.hasContent(mSSID) && StringUtils.hasContent(mPassword);
   }


   @Override
   public String toString()
   {
      String passwordValue;
      // The password text itself never appears in the output; the output only shows whether the
      // password has content.
      if (StringUtils.hasContent(mPassword))
         passwordValue = "MASKED VALUE";
      else
         passwordValue = "NULL";

      return "{Type='" + mType.name() + "', SSID='" + mSSID + "', Password='" + passwordValue + "'}";
   }

}
