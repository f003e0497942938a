package com.dorderix.messaging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.dorderix.container.Container;
import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.form.FormTemplateParser;
import com.dorderix.utility.datetime.DTDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Messages, form data, settings and form templates stored in rec.db through MessageDatabaseHelper,
 * on Robolectric's SQLite, as the messaging screens and the host sync use them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDatabaseHelperTest
{
    /** Rows of other tests stay in rec.db, so each test has a driver of its own. */
    private final String mDriver = "driver-" + UUID.randomUUID();
    private static final int INBOX = 268435457;
    private static final int OUTBOX = 268435472;
    private static final int UNSENT = 286261249;

    private MessageDatabaseHelper mHelper;

    @Before
    public void setUp() throws Exception
    {
        // The application registers the program's components on a thread of its own; rec.db
        // creates its tables through them (IMessaging.createDatabase for these).
        while (!Container.getInstance().canResolve(IMessaging.class))
        {
            Thread.sleep(50);
        }
        mHelper = MessageDatabaseHelper.getInstance();
    }

    private BaseMessage textMessage(int box, String body)
    {
        BaseMessage message = new BaseMessage();
        message.setDriverId(mDriver);
        message.setMessageBox(box);
        message.setMessageTitle("Dispatch");
        message.setMessageBody(body);
        message.setSenderName("office");
        message.setSentTime(new DTDateTime(1700000000000L));
        return message;
    }

    @Test
    public void messageIsSavedReadBackAndDeleted()
    {
        BaseMessage message = textMessage(INBOX, "Go to dock 4");
        assertTrue(mHelper.save(message));

        IMessage read = mHelper.getMessageById(message.getMessageId());
        assertNotNull(read);
        assertEquals("Go to dock 4", read.getMessageBody());
        assertEquals("Dispatch", read.getMessageTitle());
        assertEquals("office", read.getSenderName());
        assertEquals(mDriver, read.getDriverId());
        assertEquals(INBOX, read.getMessageBox());
        assertEquals(1, read.getMessageType());
        assertEquals(1700000000000L, read.getSentTime().getTime());

        assertTrue(mHelper.deleteMessage(message.getMessageId()));
        assertNull(mHelper.getMessageById(message.getMessageId()));
    }

    @Test
    public void boxCountsFollowReadDeleteAndSendState()
    {
        BaseMessage first = textMessage(INBOX, "first");
        BaseMessage second = textMessage(INBOX, "second");
        BaseMessage outgoing = textMessage(OUTBOX, "reply");
        outgoing.setSendStatus(UNSENT);
        mHelper.save(first);
        mHelper.save(second);
        mHelper.save(outgoing);

        assertEquals(2, mHelper.getInboxMessageAmount(mDriver));
        assertEquals(2, mHelper.getInboxUnreadMessageAmount(mDriver));
        assertEquals(1, mHelper.getOutboxMessageAmount(mDriver));
        assertEquals(1, mHelper.getUnfinishSendOutMessages(mDriver).size());
        assertEquals(0, mHelper.getInboxMessageAmount("another-driver"));

        // Reading stores the read time; the message stays in the inbox but no longer counts unread.
        ContentValues read = new ContentValues();
        read.put("READ_TIME", new DTDateTime(1700000100000L).getTime());
        mHelper.update(first.getMessageId(), read);
        assertEquals(2, mHelper.getInboxMessageAmount(mDriver));
        assertEquals(1, mHelper.getInboxUnreadMessageAmount(mDriver));
        assertTrue(mHelper.getMessageById(first.getMessageId()).isRead());

        // Deleting from a box marks the row, which leaves the box and waits for the host.
        assertTrue(mHelper.update(second.getMessageId(), true));
        assertEquals(1, mHelper.getInboxMessageAmount(mDriver));
        List<IMessage> toDelete = mHelper.getUnfinishDeleteMessages(mDriver);
        assertEquals(1, toDelete.size());
        assertEquals(second.getMessageId(), toDelete.get(0).getMessageId());
    }

    @Test
    public void formMessageKeepsItsFieldDataUntilDeleted()
    {
        FormMessage message = new FormMessage();
        message.setDriverId(mDriver);
        message.setMessageBox(OUTBOX);
        message.setSentTime(new DTDateTime(1700000000000L));
        message.getFormMessageData().addToFieldDataList(new FormFieldData("Trailer", "TR-42", null));
        String[] stops = { "Austin", "Dallas" };
        for (int row = 0; row < stops.length; row++)
        {
            FormFieldData stop = new FormFieldData("Stop", stops[row], "Stops");
            stop.setCurrentRepeatIndex(row);
            message.getFormMessageData().addToFieldDataList(stop);
        }
        assertTrue(mHelper.save(message));

        FormMessage loaded = new FormMessage();
        loaded.setMessageId(message.getMessageId());
        mHelper.getFormMessageData(loaded);
        assertEquals(3, loaded.getFormMessageData().getFieldDataList().size());
        assertEquals("TR-42", loaded.getFormMessageData().getFieldDataByFieldName("Trailer").getFieldData());
        IFormFieldData stop = loaded.getFormMessageData().getFieldDataByFieldName("Stop", "Stops", 1);
        assertNotNull(stop);
        assertEquals("Dallas", stop.getFieldData());
        assertEquals(2, loaded.getFormMessageData().getRepeatCountByContainerName("Stops"));

        assertTrue(mHelper.deleteMessage(message.getMessageId()));
        assertTrue(mHelper.getFormMessageData(message.getMessageId()).getFieldDataList().isEmpty());
    }

    @Test
    public void settingsAreStoredPerDriverAndUpdatedInPlace()
    {
        assertNull(mHelper.getMessageSettings(mDriver));
        MessageSettings settings = new MessageSettings();
        settings.setDriverId(mDriver);
        settings.setIsNeedReply(true);
        settings.setIsDeleteAfterReceived(true);
        settings.setMaxImageFileSize(250);
        assertTrue(mHelper.updateMessageSettings(settings));

        settings.setIsNeedReply(false);
        settings.setMaxImageFileSize(80);
        assertTrue(mHelper.updateMessageSettings(settings));

        MessageSettings stored = mHelper.getMessageSettings(mDriver);
        assertFalse(stored.isNeedReply());
        assertTrue(stored.isIsDeleteAfterReceived());
        assertEquals(80, stored.getMaxImageFileSize());
        assertNull(mHelper.getMessageSettings("another-driver"));
    }

    private static IFormTemplate template(long id, String version, boolean automated)
    {
        String xml = "<FormTemplate><Header FormNumber=\"100\" Title=\"Check call v" + version + "\" Priority=\"2\""
                + " IsTesting=\"false\" Version=\"" + version + "\" Direction=\"Inbound\" Status=\"Active\""
                + " IsArchivable=\"false\" IsAutomated=\"" + automated + "\" EventTrigger=\"\"/>"
                + "<Fields><Field Name=\"Location\" Type=\"Text\" Sequence=\"1\" Label=\"Location\"/></Fields>"
                + "</FormTemplate>";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        IFormTemplate template = FormTemplateParser.parseFormTemplate(body);
        template.setFormTemplateId(id);
        template.setTemplateBody(body);
        return template;
    }

    @Test
    public void formTemplatesAreFoundByIdAndByNewestManualVersion()
    {
        assertTrue(mHelper.saveFormTemplate(template(11L, "1", false), mDriver));
        assertTrue(mHelper.saveFormTemplate(template(12L, "2", false), mDriver));

        IFormTemplate stored = mHelper.getFormTemplate(11L, mDriver);
        assertNotNull(stored);
        assertEquals("Check call v1", stored.getFormTitle());
        IFormTemplate parsed = FormTemplateParser.parseFormTemplate(stored);
        assertEquals("Location", parsed.getFormFieldList().get(0).getName());
        assertNull(mHelper.getFormTemplate(11L, "another-driver"));
        assertTrue(mHelper.isFormTemplateExist("100", mDriver));

        assertEquals(12L, mHelper.getManualFormTemplateHeaderInfoByFormNumber("100", mDriver).getFormTemplateId());

        // An automated newest version is not offered for the driver to fill in by hand.
        assertTrue(mHelper.saveFormTemplate(template(13L, "3", true), mDriver));
        assertNull(mHelper.getManualFormTemplateHeaderInfoByFormNumber("100", mDriver));
    }
}
