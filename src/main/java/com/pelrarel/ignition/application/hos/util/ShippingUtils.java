/*
 * Chooses the shipping screen and its menu caption from the HOS module's shipping info type
 * setting. A value of 0 selects the shipping info screen and 1 selects the loads screen. Any other
 * value makes both public methods throw IllegalArgumentException. The setting is read fresh from
 * the Config singleton on every call, so a changed setting takes effect on the next call.
 */
package com.pelrarel.ignition.application.hos.util;

import android.content.Context;
import android.content.Intent;

import com.pelrarel.ignition.application.hos.view.LoadsActivity;
import com.pelrarel.ignition.application.hos.view.ShippingInfoActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

/**
 * Additional utilities for specific shipping functionality.
 *
 */
public class ShippingUtils {

    /**
     * Enum that identifies the two possible configuration options for the shipping information type for ELD.
     */
    private enum ShippingInfoConfigurationType {
        MANIFEST_ROUTE_OR_SHIPPER_COMMODITY,
        LOAD_ID
    }

    public static Intent getShippingActivityIntent(Context context, boolean allowExit, boolean isFromLogin){
        Intent intent;
        // The setting is mapped before any intent is built, so an unsupported value throws here
        // without creating one.
        ShippingInfoConfigurationType type = fromConfigValue(Config.getInstance().getHosModule().getShippingInfoType());
        if (type == ShippingInfoConfigurationType.MANIFEST_ROUTE_OR_SHIPPER_COMMODITY) {
            intent = new Intent(context, ShippingInfoActivity.class);
            intent.putExtra("com.xrs.application.hos.shipping.allow_exit", allowExit);
            intent.putExtra("com.xrs.application.hos.shipping.is_from_login", isFromLogin);
        }else {
            intent = new Intent(context, LoadsActivity.class);
            // The loads screen receives the inverse of allowExit as its check-conditions flag.
            // isFromLogin only reaches the shipping info screen.
            intent.putExtra("com.xrs.application.hos.loadsactivity.check_conditions", !allowExit);
        }
        return intent;
    }

    public static String getShippingInfoMenuCaption(Context context){
        String caption;
        // Uses the same mapping as getShippingActivityIntent, so for a given setting the caption
        // matches the screen that intent opens.
        if (fromConfigValue(Config.getInstance().getHosModule().getShippingInfoType()) == ShippingInfoConfigurationType.MANIFEST_ROUTE_OR_SHIPPER_COMMODITY) {
            caption = context.getString(R.string.hos_list_option_shipping_info_menu);
        }else{
            caption = context.getString(R.string.hos_list_option_view_loads);
        }
        return caption;
    }

    /**
    * Map the provided config value to its enum value. Throws IllegalArgumentException
    * for a value outside of what is supported.
    */
    private static ShippingInfoConfigurationType fromConfigValue(int configValue){
        // Values 0 and 1 are the only ones mapped, and no default enum is chosen for anything
        // else.
        switch (configValue) {
            case 0:
                return ShippingInfoConfigurationType.MANIFEST_ROUTE_OR_SHIPPER_COMMODITY;
            case 1:
                return ShippingInfoConfigurationType.LOAD_ID;
            default:
                throw new IllegalArgumentException("Invalid Shipping Info Type Config Value:" + configValue);
        }
    }

}
