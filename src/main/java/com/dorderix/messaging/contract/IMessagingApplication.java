/*
 * Extends the application and application-setting contracts with ten message-type codes, 0 through
 * 9, covering inbox, outbox, sent, draft and trip views.
 */
package com.dorderix.messaging.contract;

import com.dorderix.common.contract.application.IApplication;
import com.dorderix.common.contract.application.setting.IApplicationSetting;

/**
 * @brief Messaging application contract definition
 */

public interface IMessagingApplication extends IApplication, IApplicationSetting
{
	/**
	 * These values overlap MessageType's 1 to 4, so a bare int doesn't say which set it came from.
	 */
	public final int MESSAGE_TYPE_INBOX = 0;
	public final int MESSAGE_TYPE_INBOX_ALERT = 1;
	public final int MESSAGE_TYPE_INBOX_TEXT = 2;
	public final int MESSAGE_TYPE_INBOX_FORM = 3;
	public final int MESSAGE_TYPE_OUTBOX = 4;
	public final int MESSAGE_TYPE_SENT = 5;
	public final int MESSAGE_TYPE_SENT_TEXT = 6;
	public final int MESSAGE_TYPE_SENT_FORM = 7;
	public final int MESSAGE_TYPE_DRAFT = 8;
	public final int MESSAGE_TYPE_TRIP = 9;
}
