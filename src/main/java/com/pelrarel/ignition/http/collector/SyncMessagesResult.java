/*
 * Holds one deserialized result of a message sync: a last-sync time, a group of new messages, a
 * list of changes to sent messages and a group of deleted messages. Each field is tagged with a
 * stream index and serialize type. Apart from plain getters and setters, the class offers one
 * conversion. It turns the stored sent-message changes into IMessage objects built by the
 * IMessaging implementer resolved from the Container. Callers can read either the raw change list
 * or the converted message list.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.http.collector.ISyncDeletedMessages;
import com.dorderix.messaging.contract.http.collector.ISyncMessagesResult;
import com.dorderix.messaging.contract.http.collector.ISyncNewMessages;
import com.dorderix.messaging.contract.http.collector.ISyncSentMessageChanges;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Deserialized message object into a sync message instance.
 */
public class SyncMessagesResult implements ISyncMessagesResult {

    /**
     * Sync new messages result object.
     */
    @IgnitionSerializeIndexAnnotation(actualType = ISyncNewMessages.class,
            index = 1, type = IgnitionSerializeType.Interface)
    private ISyncNewMessages mNewMessages;

    /**
     * The list of sent messages that were updated.
     */
    @IgnitionSerializeIndexAnnotation(actualType = ISyncSentMessageChanges.class,
            index = 2, type = IgnitionSerializeType.Interface)
    private List<ISyncSentMessageChanges> mUpdatedMessageList;

    /**
     * Sync deleted messages result object.
     */
    @IgnitionSerializeIndexAnnotation(actualType = ISyncDeletedMessages.class,
            index = 3, type = IgnitionSerializeType.Interface)
    private ISyncDeletedMessages mDeletedMessages;

    /**
     * Time of the last sync.
     */
    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class,
            index = 0, type = IgnitionSerializeType.DateTime)
    private DTDateTime mLastSyncTime;

    @Override
    public ISyncNewMessages getNewMessages() {
        return mNewMessages;
    }

    @Override
    public void setNewMessages(ISyncNewMessages value) {
        mNewMessages = value;
    }

    @Override
    public List<ISyncSentMessageChanges> getUpdatedMessages() {
        return mUpdatedMessageList;
    }

    /**
     * Builds a fresh list on each call from the stored change list, so nothing is cached. It
     * returns null while no change list has been set.
     */
    @Override
    public List<IMessage> getUpdatedMessageList() {
        return getUpdatedMessageList(mUpdatedMessageList);
    }

    @Override
    public void setUpdatedMessages(List<ISyncSentMessageChanges> value) {
        mUpdatedMessageList = value;
    }

    @Override
    public ISyncDeletedMessages getDeletedMessages() {
        return mDeletedMessages;
    }

    @Override
    public void setDeletedMessages(ISyncDeletedMessages value) {
        mDeletedMessages = value;
    }

    public DTDateTime getLastSyncTime() {
        return mLastSyncTime;
    }

    public void setLastSyncTime(DTDateTime value) {
        mLastSyncTime = value;
    }

    /**
     * Convert synced contracts to IMessage objects.
     *
     * @param items Messages to be synced.
     * @return Converted messages, or null if items is null.
     */
    private List<IMessage> getUpdatedMessageList(List<ISyncSentMessageChanges> items) {
        // The implementer is resolved on every call, before the null check, so the Container must
        // supply IMessaging even when items is null.
        IMessaging messagingImplementer = Container.getInstance().resolve(IMessaging.class);
        List<IMessage> messages = null;
        // A null input yields null rather than an empty list; an empty input yields an empty list;
        // output order follows input order.
        if (items != null) {
            messages = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ISyncSentMessageChanges sync = items.get(i);
                // Only the id and the received, read and replied times are copied; every other
                // field keeps what getNewBaseMessage gave it. For example, a change with id "A", a
                // read time and no received time gives a message with id "A", that read time and a
                // null received time.
                IMessage message = messagingImplementer.getNewBaseMessage();
                message.setMessageId(sync.getId());
                message.setReceivedTime(sync.getReceivedTime());
                message.setReadTime(sync.getReadTime());
                // The change's replied time becomes the message's reply time.
                message.setReplyTime(sync.getRepliedTime());
                messages.add(message);
            }
        }
        return messages;
    }
}
