/*
 * Plain data holder for one notification: sender, text, timestamp, acknowledged flag, direction,
 * type and an external id. Direction and type use enums nested in NotificationContentContract.
 * Every field starts at its Java default (null or false) except the identifier.
 */
package com.dorderix.messaging.contract;

import java.util.Date;

public class Notification
{
	private int _identifier;
	private String _sender;
	private String _text;
	private Date _timestamp;
	private boolean _isAcknowledged;
	private NotificationContentContract.Direction _direction;
	private NotificationContentContract.Type _type;
	private String _externalId;
	
	public Notification()
	{
		// The identifier stays -1 until setIdentifier is called.
		_identifier = -1;
	}

	public int getIdentifier()
	{
		return _identifier;
	}

	public void setIdentifier(int aValue)
	{
		_identifier = aValue;
	}

	public String getSender()
	{
		return _sender;
	}

	public void setSender(String aValue)
	{
		_sender = aValue;
	}

	public String getText()
	{
		return _text;
	}

	public void setText(String aValue)
	{
		_text = aValue;
	}

	/**
	 * Returns the stored Date object itself, so a caller that changes it also changes this
	 * notification's timestamp.
	 */
	public java.util.Date getTimestamp()
	{
		return _timestamp;
	}

	/**
	 * Keeps the caller's Date reference as given; later changes to that Date show up here.
	 */
	public void setTimestamp(java.util.Date aValue)
	{
		_timestamp = aValue;
	}

	public boolean isAcknowledged()
	{
		return _isAcknowledged;
	}

	public void setAcknowledged(boolean aValue)
	{
		_isAcknowledged = aValue;
	}

	public NotificationContentContract.Direction getDirection()
	{
		return _direction;
	}

	public void setDirection(NotificationContentContract.Direction aValue)
	{
		_direction = aValue;
	}

	public NotificationContentContract.Type getType()
	{
		return _type;
	}

	public void setType(NotificationContentContract.Type aValue)
	{
		_type = aValue;
	}

	public String getExternalId()
	{
		return _externalId;
	}

	public void setExternalId(String aValue)
	{
		_externalId = aValue;
	}
}
