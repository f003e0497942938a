package com.dorderix.ProtoCodec;

/**
 * This class defines any callback methods necessary for notifying the app kit of 
 * received events.
 */
public abstract class ProtoCallback
{
	/**
	 * Callback indicating that an API connection status has changed.
	 * @param isConnected true if the API is now connected; otherwise, false.
	 */
	public void OnApiConnectionChange(boolean isConnected) {}
	
	/**
	 * Callback indicating that a peer connection status has changed.
	 * @param status connection status value
	 */
	public void OnPeerStateChange(int status, boolean isConnected){}
	
	/**
	 * Callback indicating that a message was successfully sent to a peer.
	 * @param msgId message ID.
	 */
	public void OnDeliverySuccess(int msgId){}
	
	/**
	 * Callback indicating that a message was unsuccessfully sent to a peer.
	 * @param msgId Message ID.
	 */
	public void OnDeliveryFailed(int msgId){}
	
	/**
	 * Callback indicating that a message was received from a peer.
	 *  
	 * @param msg Message data
	 */
	public void OnMessageReceived(byte [] msg){}
	
	/**
	 * Called when a web request is received.
	 * @param reqId request ID
	 * @param urlId URL ID
	 * @param data web request data
	 */
	public void OnWebRequestReceived(int reqId, int urlId, byte [] data){}
	
	/**
	 * Called when a web response is received.
	 * @param data web response data
	 */
	public void OnWebResponseReceived(int responseId, int reqId, byte [] data){}
	
	/**
	 * Called when the connection cost of connecting peers changes.
	 */
	public void ConnectionCostChange(int dollarCost) {}
}
