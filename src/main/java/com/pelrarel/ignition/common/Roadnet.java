/*
 * Supplies a fixed Android package name, and an inbox name formed by appending ".INBOX" to it.
 */
package com.pelrarel.ignition.common;

public class Roadnet {
	private static final String ROADNET_PACKAGE = "com.roadnet.mobile.amx";
	private static final String ROADNET_PACKAGE_DEMO = ROADNET_PACKAGE + ".demo.ra";

    public static String getPackageName(){
		return ROADNET_PACKAGE;
	}

	public static String getMessageActivity(){
		return getPackageName() + ".INBOX";
	}

}
