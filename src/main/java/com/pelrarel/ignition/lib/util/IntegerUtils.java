/*
 * Treats null and zero alike as empty; other values are not.
 */
package com.pelrarel.ignition.lib.util;

public class IntegerUtils
{
	
	public static boolean isEmpty(Integer value)
	{
		if (value == null || value.equals(0))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
