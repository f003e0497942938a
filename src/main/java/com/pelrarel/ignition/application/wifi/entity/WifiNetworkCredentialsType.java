/*
 * Lists the Wi-Fi credential kinds, each carrying a fixed integer code that value() returns.
 */
package com.pelrarel.ignition.application.wifi.entity;

public enum WifiNetworkCredentialsType
{
   OBC_HOTSPOT(0),
   CAMERA(1);

   private final int mValue;


   WifiNetworkCredentialsType(int value)
   {
      mValue = value;
   }


   public int value()
   {
      return mValue;
   }

}
