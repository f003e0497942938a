/*
 * Holds the new messages delivered by a sync as three lists: text inbox messages, form messages
 * and recall messages, at stream indexes 0 to 2. Each list has a getter that returns it as stored
 * and a second getter that converts it into IMessage objects. Those objects are made by the
 * IMessaging implementer, which is resolved from the Container once, when this object is created.
 * Conversion copies the sync fields onto each new message. For text and form messages that need a
 * receipt acknowledgement, a received time equal to the sent time is cleared. Each converter
 * returns null for a null list.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.IRecallMessage;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.http.collector.ISyncFormMessage;
import com.dorderix.messaging.contract.http.collector.ISyncInboxMessage;
import com.dorderix.messaging.contract.http.collector.ISyncNewMessages;
import com.dorderix.messaging.contract.http.collector.ISyncRecallMessage;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Deserialized message object into a sync messages instance.
 */
public class SyncNewMessages implements ISyncNewMessages {

    /**
     * The list of synced text messages.
     */
    @IgnitionSerializeIndexAnnotation(actualType = ISyncInboxMessage.class,
            index = 0, type = IgnitionSerializeType.Interface)
    private List<ISyncInboxMessage> mMessages;

    /**
     * The list of synced form messages.
     */
    @IgnitionSerializeIndexAnnotation(actualType = ISyncFormMessage.class,
            index = 1, type = IgnitionSerializeType.Interface)
    private List<ISyncFormMessage> mFormMessages;

    /**
     * The list of synced recall messages.
     */
    @IgnitionSerializeIndexAnnotation(actualType = ISyncRecallMessage.class,
            index = 2, type = IgnitionSerializeType.Interface)
    private List<ISyncRecallMessage> mRecallMessages;

    /**
     * Messaging implementer.
     */
    private IMessaging mMessaging = Container.getInstance().resolve(
            IMessaging.class);

    @Override
    public List<ISyncInboxMessage> getMessages() {
        return mMessages;
    }

    @Override
    public List<IMessage> getTextMessagesList() {
        // Converts on every call, so each call returns new message objects rather than a cached
        // result.
        return getTextMessagesList(mMessages);
    }

    @Override
    public void setMessages(List<ISyncInboxMessage> value) {
        mMessages = value;
    }

    @Override
    public List<ISyncFormMessage> getFormMessages() {
        return mFormMessages;
    }

    @Override
    public List<IMessage> getFormMessagesList() {
        // Same conversion pattern as the text list, but builds form messages that also carry
        // template, attachments, signatures and form type.
        return getFormMessagesList(mFormMessages);
    }

    @Override
    public void setFormMessages(List<ISyncFormMessage> value) {
        mFormMessages = value;
    }

    @Override
    public List<ISyncRecallMessage> getRecallMessages() {
        return mRecallMessages;
    }

    @Override
    public List<IMessage> getRecallMessagesList() {
        // Recall messages are built as IRecallMessage but returned in a list typed as IMessage.
        return getRecallMessagesList(mRecallMessages);
    }

    @Override
    public void setRecallMessages(List<ISyncRecallMessage> value) {
        mRecallMessages = value;
    }

    /**
     * Convert synced contracts to IMessage objects.
     *
     * @param items Messages to be synced.
     * @return Converted messages, or null if items is null.
     */
    private List<IMessage> getTextMessagesList(List<ISyncInboxMessage> items) {
        // Null input gives null, an empty input gives an empty list, and the output keeps the
        // input order.
        List<IMessage> messages = null;
        if (items != null) {
            messages = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ISyncInboxMessage sync = items.get(i);
                // All three acknowledgement flags are copied before the check below, because that
                // check reads the flag back from the message rather than from the sync item.
                IMessage message = mMessaging.getNewBaseMessage();
                message.setMessageId(sync.getId());
                message.setMessageType(sync.getType());
                message.setSenderName(sync.getSenderName());
                message.setMessageBody(sync.getBody());
                message.setMessagePriority(sync.getPriority());
                message.setSentTime(sync.getSentTime());
                message.setReceivedTime(sync.getReceivedTime());
                message.setReadTime(sync.getReadTime());
                message.setReplyTime(sync.getRepliedTime());
                message.setNeedAcknowledgeReceived(sync.isNeedAcknowledgeReceived());
                message.setNeedAcknowledgeRead(sync.isNeedAcknowledgeRead());
                message.setNeedReplied(sync.isNeedReply());
                // When a receipt acknowledgement is needed and the received time equals the sent
                // time, the received time is cleared so that the message counts as not yet
                // received. A null received time is left as it is.
                if (message.isNeedAcknowledgeReceived()
                        && message.getReceivedTime() != null
                        && message.getReceivedTime().isEq(
                        message.getSentTime())) {
                    // For example, with a receipt acknowledgement needed and received and sent
                    // times both equal, the received time becomes null. With a received time one
                    // second later it stays as copied. Without the acknowledgement flag it stays
                    // in either case.
                    message.setReceivedTime(null);
                }
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Convert synced contracts to IRecallMessage objects.
     *
     * @param items Recall messages to be synced.
     * @return Converted messages, or null if items is null.
     */
    private List<IMessage> getRecallMessagesList(List<ISyncRecallMessage> items) {
        List<IMessage> messages = null;
        if (items != null) {
            messages = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ISyncRecallMessage sync = items.get(i);
                // Only the id, type and recall time are copied; sender, body and other times keep
                // whatever getNewRecallMessage set.
                IRecallMessage message = mMessaging.getNewRecallMessage();
                message.setMessageId(sync.getId());
                message.setMessageType(sync.getType());
                message.setRecallTime(sync.getRecallTime());
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Convert synced contracts to IFormMessage objects.
     *
     * @param items Form messages to be synced.
     * @return Converted messages, or null if items is null.
     */
    private List<IMessage> getFormMessagesList(List<ISyncFormMessage> items) {
        List<IMessage> messages = null;
        if (items != null) {
            messages = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ISyncFormMessage sync = items.get(i);
                // The template comes from the newly created message, so the sync template id is
                // applied only when that message already has one. Otherwise the id is dropped
                // without error.
                IFormMessage message = mMessaging.getNewFormMessage();
                message.setMessageId(sync.getId());
                IFormTemplate formTemplate;
                formTemplate = message.getFormTemplate();
                if (formTemplate != null) {
                    formTemplate.setFormTemplateId(sync.getFormTemplateSid());
                }
                message.setMessageTitle(sync.getFormTitle());
                message.setMessageType(sync.getType());
                message.setSenderName(sync.getSenderName());
                message.setFormMessageData(sync.getBody());
                message.setMessagePriority(sync.getPriority());
                message.setSentTime(sync.getSentTime());
                message.setReceivedTime(sync.getReceivedTime());
                message.setReadTime(sync.getReadTime());
                message.setReplyTime(sync.getRepliedTime());
                message.setNeedAcknowledgeReceived(sync.isNeedAcknowledgeReceived());
                message.setNeedAcknowledgeRead(sync.isNeedAcknowledgeRead());
                message.setNeedReplied(sync.isNeedReply());
                // Attachments, signatures and form type are copied here and nowhere else among the
                // three converters.
                message.setImageList(sync.getAttachments());
                message.setSignatureList(sync.getSignatures());
                message.setFunctionType(sync.getFormType());
                // This is the same clearing rule as for text messages, but the comparison runs
                // from the sent time to the received time. It depends on setSentTime and
                // setReceivedTime above having run first.
                if (message.isNeedAcknowledgeReceived()
                        && message.getSentTime().isEq(
                        message.getReceivedTime())) {
                    message.setReceivedTime(null);
                }
                messages.add(message);
            }
        }
        return messages;
    }
}
