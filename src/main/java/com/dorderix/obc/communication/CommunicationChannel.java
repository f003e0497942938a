package com.dorderix.obc.communication;

import com.dorderix.obc.contract.communication.ICommunicationChannel;

/**
 * Base abstract class for channel communications.
 *
 */
public abstract class CommunicationChannel implements ICommunicationChannel
{

}
