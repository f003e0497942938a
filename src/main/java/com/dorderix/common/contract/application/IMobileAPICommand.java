/*
 * Registerable command that answers a request string with a response string.
 */
package com.dorderix.common.contract.application;

public interface IMobileAPICommand
{
	void 	registerApiCommand();
	void 	unregisterApiCommand();
	String 	execute(String sRequest);


}
