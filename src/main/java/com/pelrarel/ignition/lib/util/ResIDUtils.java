package com.pelrarel.ignition.lib.util;

import android.content.Context;

public class ResIDUtils {

	/**
	 * Get the string resource id by its name.
	 * 
	 * @param context Application context.
	 * @param idName String id name.
	 * @return String id value.
	 */
	public static int getStringResID(Context context, String idName){
		// getIdentifier returns 0 when no resource of that name and type exists in this package.
		return context.getResources().getIdentifier(idName, "string",
				context.getPackageName());
	}

	/**
	 * Get the drawable resource id by its name.
	 * 
	 * @param context Application context.
	 * @param idName Drawable name.
	 * @return Drawable id value.
	 */
	public static int getDrawableResID(Context context, String idName) {
		return context.getResources().getIdentifier(idName, "drawable",
				context.getPackageName());
	}

	/**
	 * Get the id resource value by its name.
	 * 
	 * @param context Application context.
	 * @param idName Id name.
	 * @return Id value.
	 */
	public static int getIdsIDByIdName(Context context, String idName){
		return context.getResources().getIdentifier(idName, "id",
				context.getPackageName());
	}
}
