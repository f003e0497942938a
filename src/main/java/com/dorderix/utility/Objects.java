package com.dorderix.utility;

/**
 * Utils class for Object helpers
 * 
 */
public class Objects {

	/**
	 * Casts the object to the inferred type without a check.
	 * 
	 * @param <T>
	 * @param obj
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T uncheckedCast(Object obj)
	{ 
	   // No check happens here. A wrong type fails later with ClassCastException where the result
	   // is assigned.
	   return (T)obj; 
	}

}
