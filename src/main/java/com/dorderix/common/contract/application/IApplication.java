/*
 * Contract for a pluggable application. It covers a set-up flag, its name, id and icon, and a link
 * notice count with a setter. It also has lifecycle callbacks, a task hook, an options screen
 * launcher, and flags for foreground, weight and standard handling.
 */
package com.dorderix.common.contract.application;

import android.content.Context;

public interface IApplication
{
	void				setIsSetUp(boolean isSetUp);
	boolean 			isSetUp();
	
	String 				getAppName();
	Integer 			getAppId();
	int	   				getAppIcon();
	int 				getAppLinkNoticeNumber();
	void 				setAppLinkNoticeNumber(int iApplicationLinkNoticeQty);
	
	void 				onSetup();
	void 				onStart(Context applicationContext);
	void 				onDestroy();
	void 				onCreate(String strXMLConfig);

	void				runTask();
	void				startOptionListActivity(Context applicationContext);
	
	boolean				isForegroundApp();						// running in the main context
	int					getAppLinkWeight();
	boolean				isStandardApp();						// managed in the settings global list
}
