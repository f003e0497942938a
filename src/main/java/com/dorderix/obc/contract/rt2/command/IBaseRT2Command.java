package com.dorderix.obc.contract.rt2.command;

import com.dorderix.obc.contract.rt2.response.ISendGreetingResult;

/**
 * Greeting constants come in pairs: a command type value and the string sequence sent for it.
 */
public interface IBaseRT2Command
{
	// <editor-fold defaultstate="collapsed" desc="Global Variables and Constants">
	
	//
	// Global Variables and Constants (External)
	//
	
	/**
	 * The command type for RT greeting file transfer.
	 */
	final static int COMMAND_REQUEST_TRANSFER_FILES = 0x00000002;
	
	/**
	 * The command type for RT greeting device information (includes device hardware and software version information).
	 */
	final static int COMMAND_REQUEST_DEVICE_INFO = 0x00000001;
	
	/**
	 * The string sequence for RT greeting transfer file command.
	 */
	final static String S_GREETING_FILE_TRANSFER = "TPG-BTFileTransfer-456\0";
	
	/**
	 * The string sequence for RT greeting device information command.
	 */
	final static String S_GREETING_DEVICE_INFO = "TPG-DeviceInfo-763";
	
	// </editor-fold>
	
	
	
	// <editor-fold defaultstate="collapsed" desc="Methods">
	
	/**
	 * Gets the RT2 device information (includes device hardware and software version information).
	 * @return The device information (includes device hardware and software version information).
	 */
	String[] getDeviceInfo();
	
	/**
	 * Sends the command.
	 * @return True if the command was sent, false otherwise.
	 */
	public boolean sendCommand();

	/**
	 * Sends a greeting message to the RT2.
	 * 
	 * @param cmdGreeting The greeting text.
	 * @param cmdNetwork The network part, or empty for none.
	 * @param expectedResult The reply value that means success.
	 */
	ISendGreetingResult sendGreeting(String cmdGreeting, String cmdNetwork, int expectedResult);
	
	// </editor-fold>
}
