/*
 * Groups newly synced messages as text, form and recall records, and offers each group again as a
 * list of IMessage through the three List getters.
 */
package com.dorderix.messaging.contract.http.collector;

import com.dorderix.messaging.contract.IMessage;

import java.util.List;

public interface ISyncNewMessages {
	List<ISyncInboxMessage> getMessages();
	void setMessages(List<ISyncInboxMessage> messages);
	List<ISyncFormMessage> getFormMessages();
	void setFormMessages(List<ISyncFormMessage> formMessages);
	List<ISyncRecallMessage> getRecallMessages();
	void setRecallMessages(List<ISyncRecallMessage> recallMessages);
	List<IMessage> getTextMessagesList();
	List<IMessage> getFormMessagesList();
	List<IMessage> getRecallMessagesList();
}
