package com.pelrarel.ignition.common.gps;

/**
 * Implemented by the activity of the current view; MobileGPSHandler casts to it without checking.
 */
public interface IMobileGpsMotion
{
	/**
	 * Indicates that the mobile GPS is in motion
	 */
	public void onMobileGpsMotionStarted();
	
	/**
	 * Indicates that the mobile GPS is not in motion
	 */
	public void onMobileGpsMotionStopped();
}
