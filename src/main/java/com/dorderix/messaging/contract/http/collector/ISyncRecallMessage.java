/*
 * Names a recalled message by id, with a byte type code and the recall time.
 */
package com.dorderix.messaging.contract.http.collector;

import com.dorderix.utility.datetime.DTDateTime;

public interface ISyncRecallMessage {
	String getId();
	void setId(String id);
	byte getType();
	void setType(byte type);
	DTDateTime getRecallTime();
	void setRecallTime(DTDateTime recallTime);
}
