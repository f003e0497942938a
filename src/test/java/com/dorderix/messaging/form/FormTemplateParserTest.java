package com.dorderix.messaging.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormTemplate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Form templates as the host sends them, parsed into pages, groups, repeats and fields, and the
 * checks the form editor applies to typed field values.
 */
@RunWith(RobolectricTestRunner.class)
public class FormTemplateParserTest
{
    private static final String HEADER = "<Header FormNumber=\"200\" Title=\"Delivery\" Priority=\"3\" IsTesting=\"false\""
            + " Version=\"2\" Direction=\"Inbound\" Status=\"Active\" IsArchivable=\"true\" IsAutomated=\"false\""
            + " EventTrigger=\"\"/>";

    private static final String PAGED_TEMPLATE = "<FormTemplate xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + HEADER
            + "<Pages>"
            + "<Page Sequence=\"2\" Name=\"P2\" Label=\"Stops\"><Items>"
            + "<FieldBase xsi:type=\"Repeat\" Name=\"Stops\" Label=\"Stop\" RepeatMin=\"1\" RepeatMax=\"3\" Sequence=\"1\"><Items>"
            + "<Field Name=\"City\" Type=\"Text\" Sequence=\"1\" Label=\"City\" Required=\"true\"/>"
            + "</Items></FieldBase>"
            + "</Items></Page>"
            + "<Page Sequence=\"1\" Name=\"P1\" Label=\"Load\"><Items>"
            + "<FieldBase xsi:type=\"Field\" Name=\"Email\" Type=\"EmailAddress\" Sequence=\"1\" Label=\"Email\" Required=\"true\"/>"
            + "<FieldBase xsi:type=\"Group\" Name=\"Load\" Label=\"Load\" Sequence=\"2\"><Items>"
            + "<Field Name=\"Weight\" Type=\"RealNumber\" Sequence=\"1\" Label=\"Weight\"/>"
            + "<Field Name=\"Unit\" Type=\"DropDown\" Sequence=\"2\" Label=\"Unit\"><Options>"
            + "<Option><Index>0</Index><IsChecked>false</IsChecked><Value>lb</Value></Option>"
            + "<Option><Index>1</Index><IsChecked>true</IsChecked><Value>kg</Value></Option>"
            + "</Options></Field>"
            + "</Items></FieldBase>"
            + "</Items></Page>"
            + "</Pages></FormTemplate>";

    @Before
    public void waitForTheProgramsComponents() throws InterruptedException
    {
        // The application registers them on a thread of its own; MessageUtils reaches them.
        while (!Container.getInstance().canResolve(IMessaging.class))
        {
            Thread.sleep(50);
        }
    }

    private static IFormTemplate parse(String xml)
    {
        return FormTemplateParser.parseFormTemplate(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static IFormField field(IFormTemplate template, String name)
    {
        for (IFormField field : template.getFormFieldList())
        {
            if (name.equals(field.getName()))
            {
                return field;
            }
        }
        return null;
    }

    @Test
    public void pagedTemplateIsParsedIntoPagesGroupsRepeatsAndOptions()
    {
        IFormTemplate template = parse(PAGED_TEMPLATE);
        assertNotNull(template);
        assertEquals("200", template.getFormNumber());
        assertEquals("Delivery", template.getFormTitle());
        assertEquals("2", template.getFormVersion());
        assertEquals("Inbound", template.getDirection());
        assertTrue(template.isArchivable());
        assertFalse(template.isAutomatedForm());

        // Pages are ordered by their Sequence and numbered from 1.
        List<IFieldBase> pages = template.getAllFields();
        assertEquals(2, pages.size());
        assertEquals("P1", pages.get(0).getName());
        assertEquals(1, pages.get(0).getPageId());
        assertEquals(2, pages.get(1).getPageId());

        IFormField email = field(template, "Email");
        assertTrue(email.isRequired());
        assertEquals("EmailAddress", email.getType());
        assertEquals(1, email.getPageId());

        List<FormFieldOption> options = field(template, "Unit").getOptionList();
        assertEquals(2, options.size());
        assertEquals("kg", options.get(1).getValue());
        assertTrue(options.get(1).isChecked());
        assertFalse(options.get(0).isChecked());

        // The repeat keeps min + 1 rows; each row has its own copy of the fields, named by the
        // repeat and numbered by the row, on the repeat's page.
        FormRepeat repeat = (FormRepeat) ((FormPage) pages.get(1)).getFieldByIndex(0);
        assertEquals(1, repeat.getMinRepeatCount());
        assertEquals(3, repeat.getMaxRepeatCount());
        assertEquals(2, repeat.getSubRepeats().size());
        int row = 0;
        for (IFormField city : template.getFormFieldList())
        {
            if ("City".equals(city.getName()))
            {
                assertEquals("Stops", city.getContainerName());
                assertEquals(row++, city.getCurrentRepeatIndex());
                assertEquals(2, city.getPageId());
                assertTrue(city.isRequired());
            }
        }
        assertEquals(2, row);

        // Every element gets its own sequence number.
        Set<Integer> sequences = new HashSet<Integer>();
        for (IFormField formField : template.getFormFieldList())
        {
            assertTrue(sequences.add(formField.getSequence()));
        }
    }

    @Test
    public void repeatRowsAreAddedAndRemovedWithinTheirLimits()
    {
        FormRepeat repeat = (FormRepeat) ((FormPage) parse(PAGED_TEMPLATE).getAllFields().get(1)).getFieldByIndex(0);
        assertTrue(repeat.increaseRepeat());
        assertEquals(3, repeat.getCurrentCount());
        assertEquals(2, repeat.getLastSubRepeat().getFieldsList().get(0).getPageId());

        // A position outside the rows is refused, and at least min + 1 rows stay.
        assertFalse(repeat.decreaseRepeat(5));
        assertTrue(repeat.decreaseRepeat(0));
        assertFalse(repeat.decreaseRepeat(0));
        assertEquals(2, repeat.getCurrentCount());
    }

    @Test
    public void templateWithoutPagesHasItsFieldsOnPageOneAndBrokenTemplatesGiveNull()
    {
        IFormTemplate template = parse("<FormTemplate>" + HEADER + "<Fields>"
                + "<Field Name=\"Note\" Type=\"TextArea\" Sequence=\"2\" Label=\"Note\"/>"
                + "<Field Name=\"Pieces\" Type=\"Integer\" Sequence=\"1\" Label=\"Pieces\" Required=\"true\" DefaultValue=\"1\"/>"
                + "</Fields></FormTemplate>");
        assertEquals(2, template.getFormFieldList().size());
        IFormField pieces = field(template, "Pieces");
        assertEquals(1, pieces.getPageId());
        assertEquals("1", pieces.getDefaultValue());
        assertNull(field(template, "Note").getDefaultValue());

        // A header without its form number, and text that is not XML, are refused.
        assertNull(parse("<FormTemplate><Header Title=\"x\"/><Fields/></FormTemplate>"));
        assertNull(parse("not a template"));
    }

    @Test
    public void typedFieldValuesAreValidatedAndEmptyValuesPass()
    {
        assertTrue(MessageUtils.isEmail("driver@fleet.example.com"));
        assertFalse(MessageUtils.isEmail("driver@"));
        assertTrue(MessageUtils.isRealNumber("-1.5e3"));
        assertTrue(MessageUtils.isRealNumber(".5"));
        assertFalse(MessageUtils.isRealNumber("5."));
        assertFalse(MessageUtils.isRealNumber("12kg"));
        assertTrue(MessageUtils.isPhoneNumber("+1 (214) 555-0100"));
        assertFalse(MessageUtils.isPhoneNumber("call me"));
        assertTrue(MessageUtils.isWebUrl("www.example.com/track"));
        assertFalse(MessageUtils.isWebUrl("not a link"));

        // An optional field left empty is not an error.
        assertTrue(MessageUtils.isEmail(""));
        assertTrue(MessageUtils.isRealNumber(null));
        assertTrue(MessageUtils.isPhoneNumber(""));
        assertTrue(MessageUtils.isWebUrl(null));
    }
}
