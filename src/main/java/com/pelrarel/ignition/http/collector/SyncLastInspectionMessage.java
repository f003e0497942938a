package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Deserialized message object into a sync form message instance.
 */
public class SyncLastInspectionMessage {

    /**
     * Unique message id.
     */
    @IgnitionSerializeIndexAnnotation(actualType = String.class,
            index = 0, type = IgnitionSerializeType.String)
    private String mId;

    /**
     * Id that denotes a particular form template.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Long.class,
            index = 1, type = IgnitionSerializeType.Long)
    private long mFormTemplateSid;

    /**
     * Form title.
     */
    @IgnitionSerializeIndexAnnotation(actualType = String.class,
            index = 2, type = IgnitionSerializeType.String)
    private String mFormTitle;

    /**
     * Type of message.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Byte.class,
            index = 3, type = IgnitionSerializeType.Byte)
    private byte mType;

    /**
     * Name of the sender.
     */
    @IgnitionSerializeIndexAnnotation(actualType = String.class,
            index = 4, type = IgnitionSerializeType.String)
    private String mSenderName;

    /**
     * The data of the form message body.
     */
    @IgnitionSerializeIndexAnnotation(actualType = IFormMessageData.class,
            index = 5, type = IgnitionSerializeType.Interface)
    private IFormMessageData mBody;

    /**
     * Message priority.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Byte.class,
            index = 6, type = IgnitionSerializeType.Byte)
    private byte mPriority;

    /**
     * The time the message was sent.
     */
    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class,
            index = 7, type = IgnitionSerializeType.DateTime)
    private DTDateTime mSentTime;

    /**
     * @return Unique message id.
     */
    public String getId() {
        return mId;
    }

    /**
     * @param id Unique message id.
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * @return Id that denotes a particular form template.
     */
    public long getFormTemplateSid() {
        return mFormTemplateSid;
    }

    /**
     * @param formTemplateSid Id that denotes a particular form template.
     */
    public void setFormTemplateSid(long formTemplateSid) {
        this.mFormTemplateSid = formTemplateSid;
    }

    /**
     * @return Form title.
     */
    public String getFormTitle() {
        return mFormTitle;
    }

    /**
     * @param formTitle Form title.
     */
    public void setFormTitle(String formTitle) {
        this.mFormTitle = formTitle;
    }

    /**
     * @return Type of message.
     */
    public byte getType() {
        return mType;
    }

    /**
     * @param type Type of message.
     */
    public void setType(byte type) {
        this.mType = type;
    }

    /**
     * @return Name of the sender.
     */
    public String getSenderName() {
        return mSenderName;
    }

    /**
     * @param senderName Name of the sender.
     */
    public void setSenderName(String senderName) {
        this.mSenderName = senderName;
    }

    /**
     * @return Message body.
     */
    public IFormMessageData getBody() {
        return mBody;
    }

    /**
     * @param body The data of the form message body.
     */
    public void setBody(IFormMessageData body) {
        this.mBody = body;
    }

    /**
     * @return Message priority.
     */
    public byte getPriority() {
        return mPriority;
    }

    /**
     * @param priority Message priority.
     */
    public void setPriority(byte priority) {
        this.mPriority = priority;
    }

    /**
     * @return The time the message was sent.
     */
    public DTDateTime getSentTime() {
        return mSentTime;
    }

    /**
     * @param sentTime The time the message was sent.
     */
    public void setSentTime(DTDateTime sentTime) {
        this.mSentTime = sentTime;
    }

    /**
     * The returned text holds only the literal field names, not their values, so it does not help
     * tell two instances apart.
     */
    @Override
    public String toString() {
        return "mid=midmFormTemplateSid=mFormTemplateSidmFormTitle=mFormTitlemType=mTypemSenderName=mSenderNamemBody=mBodymPriority=mPrioritymSentTime=mSentTime";
    }

    /**
     * Builds a new form message from this object's fields; the object itself is left unchanged and
     * a fresh message is returned on every call.
     */
    public IFormMessage convertToFormMessage() {
        // Create the message and set its fields.
        IFormMessage message = Container.getInstance().resolve(
                IMessaging.class).getNewFormMessage();
        // Fields are copied one to one, so a null id, title, sender or sent time here leaves the
        // same null on the message.
        message.setMessageId(this.getId());
        // The template is only updated if the new message already carries one; when it is null,
        // the template sid is dropped without any error.
        IFormTemplate template = message.getFormTemplate();
        if (template != null) {
            template.setFormTemplateId(this.getFormTemplateSid());
        }
        message.setMessageTitle(this.getFormTitle());
        message.setMessageType(this.getType());
        message.setSenderName(this.getSenderName());
        // The body is handed over as the same reference, so later changes to it through either
        // object are seen by both.
        message.setFormMessageData(this.getBody());
        message.setMessagePriority(this.getPriority());
        message.setSentTime(this.getSentTime());
        return message;
    }
}
