/*
 * Parses XML form templates into IFormTemplate objects, reading from an app asset under "form/",
 * from raw bytes, or from the stored body of an existing template. All three public entry points
 * go through parserXML. It builds a DOM, copies the Header attributes, then reads either the Pages
 * tree or a flat Fields list. In the Pages tree, each page holds fields, groups and repeats,
 * chosen by xsi:type. Last, it renumbers every node with setFormTemplateFieldsSequences. Failures
 * are logged and become a null result instead of a thrown exception, and no state is kept between
 * the static calls.
 */
package com.dorderix.messaging.form;

import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse XML message template(form)
 *
 */
public class FormTemplateParser
{
    /**
     * Tag passed to both the Logger and SysLog entries written by this class.
     */
    private static final String LOG_TAG = "FormTemplateParser";

    // Types of Elements
    private static final int NEW_ELEMENT_TYPE_UNKNOWN = 0;
    /**
     * Codes returned by getElementType and switched on in parseElementOfFormPage; the unknown code
     * (0) leaves the parsed element null.
     */
    private static final int NEW_ELEMENT_TYPE_FIELD = 1;
    private static final int NEW_ELEMENT_TYPE_GROUP = 2;
    private static final int NEW_ELEMENT_TYPE_REPEAT = 3;

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Parse form template from file
     *
     * @param fileName
     *            the template file name
     * @return the instance of the IFormTemplate
     */
    public static IFormTemplate parseFormTemplate(String fileName)
    {
        // Stays null unless both the asset read and the parse succeed.
        IFormTemplate formTemplate = null;

        try
        {
            // The name is resolved relative to the "form/" assets folder of the application
            // context, so the context must already be available.
            InputStream inputStream = IgnitionApp.getContext().getResources().getAssets().open("form/" + fileName);
            // The same bytes are parsed and kept as the template body, so a later reparse sees
            // exactly what was parsed here.
            byte[] buffer = inputStream2String(inputStream).getBytes();

            // Parse failures are caught inside the byte overload and come back as null; only I/O
            // errors reach the catch below.
            formTemplate = parseFormTemplate(buffer);

            if (formTemplate != null)
            {
                // The raw body is stored only on success, so parseFormTemplate(IFormTemplate) can
                // later rebuild the full field tree from it.
                formTemplate.setTemplateBody(buffer);
            }
        }
        catch (IOException e)
        {
            // Reached when the asset cannot be opened or read; the caller gets null.
            ILog log = Logger.get();
            log.v(LOG_TAG, "parseFormTemplate by file name ERROR:" + e.getMessage());
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".parseFormTemplate by file name", e);
            e.printStackTrace();

            formTemplate = null;
        }

        return formTemplate;
    }

    /**
     * Parse form template from byte array
     *
     * @param templateFileContent
     *            the template file content
     * @return the instance of the IFormTemplate
     */
    public static IFormTemplate parseFormTemplate(byte[] templateFileContent)
    {
        IFormTemplate formTemplate = null;
        try
        {
            // The single-argument parserXML fills a newly created FormTemplate.
            formTemplate = parserXML( new ByteArrayInputStream(templateFileContent) );
        }
        catch (Exception e)
        {
            ILog log = Logger.get();
            log.v(LOG_TAG, "parserFormTemplate by bytes ERROR:" + e.getMessage());
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".parserFormTemplate by bytes", e);
            // This catch covers failures before parsing starts, for example a null array, which
            // makes the ByteArrayInputStream constructor throw.
            formTemplate = null;
        }

        return formTemplate;
    }

    /**
     * Parse full form template according to the input one with only template body
     *
     * @param formTemplate
     *            input form template
     *
     * @return the full form template with all fields
     */
    public static IFormTemplate parseFormTemplate(IFormTemplate formTemplate)
    {
        IFormTemplate fullFormTemplate = null;
        try
        {
            // Parses the stored body into the given object itself, so on success the returned
            // template is the same instance with header and fields filled in; a null body fails
            // here and yields null.
            fullFormTemplate = parserXML( new ByteArrayInputStream(formTemplate.getTemplateBody()), formTemplate );
        }
        catch (Exception e)
        {
            ILog log = Logger.get();
            log.v(LOG_TAG, "parserFormTemplate by FormTemplate ERROR: " + e.getMessage());
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".parserFormTemplate by FormTemplate", e);
            fullFormTemplate = null;
        }

        return fullFormTemplate;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Convert the input stream to string
     *
     * @param inputStream
     *            input stream
     * @return the string
     */
    private static String inputStream2String(InputStream inputStream) throws IOException
    {
        // The buffer is sized from available() and filled by one read call, and the stream is
        // closed before decoding.
        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        inputStream.close();

        // Decodes with the platform default charset, and parseFormTemplate(String) turns the text
        // back into bytes with that same charset.
        return new String(buffer);
    }

    /**
     * Parse the form template(XML) to IFormTemplte object
     *
     * @param inputStream
     *            the input stream of the template
     * @return the instance of IFormTemplate
     */
    private static IFormTemplate parserXML(InputStream inputStream)
    {
        // Gives the shared parser a fresh template to fill.
        return parserXML(inputStream, new FormTemplate());
    }

    /**
     * Parse the form template(XML) to IFormTemplte object
     *
     * @param inputStream
     *            the input stream of the template
     * @return the instance of IFormTemplate
     */
    private static IFormTemplate parserXML(InputStream inputStream, IFormTemplate formTemplate)
    {
        try
        {
            // The three feature calls below turn off external general and parameter entities and
            // external DTD loading. Any feature the underlying parser rejects is logged and
            // skipped, not treated as an error.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // XInclude processing is also turned off, so included documents are not merged into
            // the tree.
            factory.setXIncludeAware(false);
            DocumentBuilder db = factory.newDocumentBuilder();
            // Malformed XML throws here and is handled by the catch below, which makes the whole
            // result null.
            Document document = db.parse(inputStream);
            Element rootElement = document.getDocumentElement();

            // Parse template header
            parseTemplateHeader(formTemplate, rootElement.getElementsByTagName("Header"));

            // Parse pages if there's, otherwise only fields are defined in a form template.
            NodeList nodeList = rootElement.getElementsByTagName("Pages");

            // getElementsByTagName searches all descendants, so a Pages element anywhere under the
            // root takes precedence and any Fields element is then ignored.
            if (nodeList != null && nodeList.getLength() > 0)
            {
                // Only Pages are defined, no fields outside pages.
                formTemplate.addFieldList(parseFormPages(nodeList));
            }
            else
            {
                // Only Field are defined, no pages.
                formTemplate.addFieldList(parseFormFields( rootElement.getElementsByTagName("Fields") ));
            }

            // Numbering runs after all fields are attached. It replaces Sequence values read from
            // the XML, although pages were already ordered by those XML values.
            setFormTemplateFieldsSequences(formTemplate);
        }
        catch (Exception e)
        {
            ILog log = Logger.get();
            log.e(LOG_TAG, "parserXML ERROR: " + e.getMessage());
            SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, ".parserXML", e);
            // Any failure, including a missing required header attribute, discards the partly
            // filled template and returns null.
            formTemplate = null;
        }
        finally
        {
            // The stream is closed on both the success and failure paths; a failed close is only
            // printed.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return formTemplate;
    }

    /**
     * Set a feature of the parser factory when the underlying parser supports it
     *
     * @param factory
     *            the document builder factory
     * @param feature
     *            the feature name
     * @param value
     *            the feature value
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value)
    {
        try
        {
            // setFeature throws ParserConfigurationException when the parser does not recognise or
            // support the feature.
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException e)
        {
            // Logged at verbose level only, since the factory stays usable without this feature.
            Logger.get().v(LOG_TAG, "Parser feature not supported: " + feature);
        }
    }

    /**
     * Parse the template header
     *
     * @param nodeList
     *            the list contains the node item "Header"
     */
    private static void parseTemplateHeader(IFormTemplate formTemplate, NodeList nodeList)
    {
        // Only the first Header element is read; with no Header the template keeps its existing
        // values.
        if (formTemplate != null && nodeList != null && nodeList.getLength() > 0)
        {
            NamedNodeMap attributes = nodeList.item(0).getAttributes();

            // FormNumber, Title, Priority, IsTesting, Version, Direction, Status, IsArchivable,
            // IsAutomated and EventTrigger are read without a null check. If any is absent, a
            // NullPointerException fails the whole parse through the catch in parserXML.
            formTemplate.setFormNumber( attributes.getNamedItem("FormNumber").getNodeValue() );
            formTemplate.setFormTitle( attributes.getNamedItem("Title").getNodeValue() );
            formTemplate.setFormPriority( attributes.getNamedItem("Priority").getNodeValue() );
            formTemplate.setIsTesting( StringUtils.toBoolean(attributes.getNamedItem("IsTesting").getNodeValue(), true) );
            formTemplate.setFormVersion( attributes.getNamedItem("Version").getNodeValue() );
            formTemplate.setDescription( (attributes.getNamedItem("Description") == null) ? "" : attributes.getNamedItem("Description").getNodeValue() );
            formTemplate.setDirection(attributes.getNamedItem("Direction").getNodeValue());
            formTemplate.setStatus(attributes.getNamedItem("Status").getNodeValue());
            formTemplate.setIsArchivable(StringUtils.toBoolean(attributes.getNamedItem("IsArchivable").getNodeValue(), false));
            // IsScheduledStop picks Schedule (2) or Normal (1), but a Type attribute read next
            // overrides it. For example, IsScheduledStop="true" with Type="OTA" ends as 3. With
            // neither attribute, the template type is not set here.
            if (attributes.getNamedItem("IsScheduledStop") != null)
            {
                formTemplate.setTemplateType( StringUtils.toBoolean(attributes.getNamedItem("IsScheduledStop").getNodeValue(), false) ?
                        FormTemplateType.Schedule.getFormTemplateType() :
                        FormTemplateType.Normal.getFormTemplateType() );
            }

            // Set form template type according to the node "Type".
            if (attributes.getNamedItem("Type") != null)
            {
                // The name match is case-insensitive, so "schedule" gives 2, while an unmatched
                // name gives the Invalid value 0.
                formTemplate.setTemplateType( FormTemplateType.getFormTemplateType(attributes.getNamedItem("Type").getNodeValue()) );
            }
            formTemplate.setScheduledStopType( (attributes.getNamedItem("ScheduledStopType") == null) ? "" : attributes.getNamedItem("ScheduledStopType").getNodeValue() );
            formTemplate.setIsAutomatedForm( StringUtils.toBoolean(attributes.getNamedItem("IsAutomated").getNodeValue(), false) );
            formTemplate.setSubjectDisplayField( (attributes.getNamedItem("SubjectDisplayField") == null) ? "" : attributes.getNamedItem("SubjectDisplayField").getNodeValue() );
            formTemplate.setMessageEventTrigger( attributes.getNamedItem("EventTrigger").getNodeValue() );
        }
    }

    /**
     * Uses only the first Fields element and returns an empty list when there is none, since
     * item(0) on an empty DOM list is null.
     */
    private static List<FormField> parseFormFields(NodeList nodeList)
    {
        Node fieldsNode = (nodeList != null) ? nodeList.item(0) : null;
        return fieldsNode != null ? parseFormFields(fieldsNode) : new ArrayList<FormField>();
    }

    /**
     * Every child node is passed on, including whitespace text nodes. Those have no attributes, so
     * parseFormField returns null for them and they are skipped. Any element child is parsed as a
     * field whatever its tag name or xsi:type.
     */
    private static List<FormField> parseFormFields(Node FieldsNode)
    {
        List<FormField> fieldList = new ArrayList<FormField>();

        if (FieldsNode != null)
        {
            NodeList nodeList = FieldsNode.getChildNodes();

            if (nodeList != null)
            {
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node childNode = nodeList.item(i);
                    FormField field = parseFormField(childNode);

                    if (field != null)
                    {
                        fieldList.add(field);
                    }
                }
            }
        }

        return fieldList;
    }

    /**
     * Parse template content (XML) to FormField object
     *
     * @param fieldNode the 'Field' node of XML
     *
     * @return The FormField object
     */
    private static FormField parseFormField(Node fieldNode)
    {
        FormField element = null;
        if (fieldNode == null)
        {
            return element;
        }

        // Get all attributes of the 'Field'
        NamedNodeMap attributes = fieldNode.getAttributes();
        // Only element nodes carry an attribute map, so non-element nodes produce no field.
        if (attributes != null)
        {
            element = new FormField();

            // Set attributes to FormField
            element.setFieldId( (attributes.getNamedItem("ID") == null) ? "" : attributes.getNamedItem("ID").getNodeValue() );
            element.setType( (attributes.getNamedItem("Type") == null) ? "" : attributes.getNamedItem("Type").getNodeValue() );
            element.setMessageLibrary( attributes.getNamedItem("Library") == null ? "" : attributes.getNamedItem("Library").getNodeValue());
            element.setName( (attributes.getNamedItem("Name") == null) ? "" : attributes.getNamedItem("Name").getNodeValue() );
            // Missing or unparsable numbers fall back to defaults: Sequence, Length and
            // DecimalPlaces use 0, and PageID uses 1.
            element.setSequence( (attributes.getNamedItem("Sequence") == null) ? 0 : StringUtils.toInt(attributes.getNamedItem("Sequence").getNodeValue(), 0) );
            element.setPageId( (attributes.getNamedItem("PageID") == null) ? 1 : StringUtils.toInt(attributes.getNamedItem("PageID").getNodeValue(), 1) );
            element.setExternalId( (attributes.getNamedItem("ExternalID") == null) ? "" : attributes.getNamedItem("ExternalID").getNodeValue() );
            element.setIsRequired( (attributes.getNamedItem("Required") == null) ? false : StringUtils.toBoolean(attributes.getNamedItem("Required").getNodeValue(), false) );
            element.setMessageLengthType( attributes.getNamedItem("LengthType") == null ? "" : attributes.getNamedItem("LengthType").getNodeValue());
            element.setLength( (attributes.getNamedItem("Length") == null) ? 0 : StringUtils.toInt(attributes.getNamedItem("Length").getNodeValue(), 0) );
            element.setDecimalPlaces( (attributes.getNamedItem("DecimalPlaces") == null) ? 0 : StringUtils.toInt(attributes.getNamedItem("DecimalPlaces").getNodeValue(), 0) );
            element.setLabel( (attributes.getNamedItem("Label") == null) ? "" : attributes.getNamedItem("Label").getNodeValue() );
            element.setHelpTip( (attributes.getNamedItem("HelpTip") == null) ? "" : attributes.getNamedItem("HelpTip").getNodeValue() );
            element.setIsHidden( (attributes.getNamedItem("IsHidden") == null) ? false : StringUtils.toBoolean(attributes.getNamedItem("IsHidden").getNodeValue(), false) );
            // Unlike the other text attributes, a missing DefaultValue stays null rather than
            // becoming "".
            element.setDefaultValue( (attributes.getNamedItem("DefaultValue") == null) ? null : attributes.getNamedItem("DefaultValue").getNodeValue() );
            element.setValidateScript( (attributes.getNamedItem("ValidationScript") == null) ? "" : attributes.getNamedItem("ValidationScript").getNodeValue() );
            element.setValidationErrorMessage( (attributes.getNamedItem("ValidationErrorMessage") == null) ? "" : attributes.getNamedItem("ValidationErrorMessage").getNodeValue() );
            element.setPictureFileName( (attributes.getNamedItem("PictureFileName") == null) ? "" : attributes.getNamedItem("PictureFileName").getNodeValue() );
            element.setBarcodeScannable( (attributes.getNamedItem("BarcodeScannable") == null) ? "" : attributes.getNamedItem("BarcodeScannable").getNodeValue() );
            element.setAutoFillInFormNumbers( (attributes.getNamedItem("AutoFillInFormNumber")==null) ? "" : attributes.getNamedItem("AutoFillInFormNumber").getNodeValue() );
            element.setAutoFillInFieldName( (attributes.getNamedItem("AutoFillInFieldName") == null) ? "" : attributes.getNamedItem("AutoFillInFieldName").getNodeValue() );
            element.setActivityFieldName( (attributes.getNamedItem("ActivityFieldName") == null) ? "" : attributes.getNamedItem("ActivityFieldName").getNodeValue() );
            element.setIsReadOnly(attributes.getNamedItem("ReadOnly") == null ? false : StringUtils.toBoolean(attributes.getNamedItem("ReadOnly").getNodeValue(), false));

            // Parse editor options.
            parseFormEditor_Options(fieldNode, element);
        }

        return element;
    }

    /**
     * Parse the visible pages of form
     *
     * @param nodeList
     *            the node list of pages
     *
     * @return the list of FormPage object
     */
    private static List<FormPage> parseFormPages(NodeList nodeList)
    {
        List<FormPage> pageList = new ArrayList<FormPage>();

        // Only the first Pages element is used; the caller has already checked that the list is
        // non-empty.
        Node pagesNode = nodeList.item(0);
        if (pagesNode == null) return pageList;

        NodeList children = pagesNode.getChildNodes();
        if (children != null)
        {
            for (int i = 0; i < children.getLength(); i++)
            {
                Node itemNode = children.item(i);
                // Whitespace text and elements not named Page are skipped.
                if (itemNode == null || !itemNode.getNodeName().equals("Page"))
                {
                    continue;
                }

                // A page without an Items child comes back null and is left out.
                FormPage page = parseFormPage(itemNode);
                if (page != null)
                {
                    pageList.add(page);
                }
            }
        }

        // Set page Id
        setPageId(pageList);

        return pageList;
    }

    /**
     * Set pages Id
     *
     * @param pageList
     *            the list of pages
     */
    private static void setPageId(List<FormPage> pageList)
    {
        // Sorts pages by ascending Sequence, and Collections.sort is stable, so equal sequences
        // keep document order. Page IDs are then assigned from 1 in that order. For example, pages
        // A, B and C with Sequence 5, 2 and 2 sort to B, C, A and get IDs 1, 2 and 3.
        Collections.sort(pageList, new Comparator<FormPage>() {
            @Override
            public int compare(FormPage lhs, FormPage rhs) {
                if (lhs.getSequence() > rhs.getSequence()) {
                    return 1;
                } else if (lhs.getSequence() < rhs.getSequence()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        int index = 0;
        for (FormPage page : pageList)
        {
            // begin page index with 1
            page.setPageId(++index);
        }
    }

    /**
     * Parse the single page of form
     *
     * @param pageNode
     *            the node of the page
     *
     * @return the form page, or null if the page is invalid
     */
    private static FormPage parseFormPage(Node pageNode)
    {
        FormPage page = null;

        // The page's Sequence, Label and Name are copied before its children are checked, but an
        // invalid page is discarded anyway.
        if (pageNode == null) return page;

        page = new FormPage();

        // Parse common attributes of the form page
        parseCommonAttribute(pageNode.getAttributes(), page);

        NodeList children = pageNode.getChildNodes();
        if (children != null && children.getLength() > 0)
        {
            Node items = null;
            for (int i = 0; i < children.getLength(); i++)
            {
                Node node = children.item(i);
                // Only the first Items child is used; any later Items siblings are ignored.
                if (node.getNodeName().equals("Items"))
                {
                    items = node;
                    break;
                }
            }

            // Invalid page if Items node not found
            if (items == null)
            {
                // A page with children but no Items child is invalid and dropped.
                return null;
            }

            NodeList itemList = items.getChildNodes();
            if (itemList != null && itemList.getLength() > 0)
            {
                for (int i = 0; i < itemList.getLength(); i++)
                {
                    Node fieldBaseNode = itemList.item(i);
                    String type = fieldBaseNode.getNodeName();

                    // Only FieldBase children of Items are parsed; whitespace text and other tags
                    // are skipped.
                    if (!StringUtils.isEmpty(type) && type.equals("FieldBase"))
                    {
                        // The element could be Field, FormGroup or FormRepeat.
                        FieldBase fieldBase = parseElementOfFormPage(fieldBaseNode);
                        // The value is added as returned, including null when xsi:type is missing
                        // or not one of Field, Group or Repeat.
                        page.addField(fieldBase);
                    }
                }
            }
        }
        else
        {
            page = null;
        }

        return page;
    }

    /**
     * Parse the field in the page of form
     *
     * @param fieldNode
     *            the node of the field
     *
     *
     * @return the field contained in the Page /Fields
     */
    private static FieldBase parseElementOfFormPage(Node fieldNode)
    {
        FieldBase field = null;
        if (fieldNode == null) {
            return field;
        }

        // Get all attributes of the FieldBase.
        NamedNodeMap attributes = fieldNode.getAttributes();
        // fieldNode is a FieldBase element here, so its attribute map is non-null.
        int elementType = getElementType(attributes);
        switch (elementType)
        {
            case NEW_ELEMENT_TYPE_FIELD:
                field = parseFormField(fieldNode);
                break;

            case NEW_ELEMENT_TYPE_GROUP:
                field = parseFormGroup(fieldNode);
                break;

            case NEW_ELEMENT_TYPE_REPEAT:
                field = parseFormRepeat(fieldNode);
                break;

            case NEW_ELEMENT_TYPE_UNKNOWN:
                break;
        }

        return field;
    }

    /**
     * Parse form group
     *
     * @param formGroupNode
     *            the node contains the data for form group
     *
     * @return the object representing the form group
     */
    private static FormGroup parseFormGroup(Node formGroupNode)
    {
        FormGroup formGroup = null;
        // Like a page, a group needs an Items child to be valid; a group element with no children
        // at all also yields null.
        if (formGroupNode == null) return formGroup;

        // Create form group object
        formGroup = new FormGroup();

        // Parse common attributes of the form group
        parseCommonAttribute(formGroupNode.getAttributes(), formGroup);

        NodeList children = formGroupNode.getChildNodes();
        if (children != null && children.getLength() > 0)
        {
            Node items = null;
            for (int i = 0; i < children.getLength(); i++)
            {
                Node node = children.item(i);
                if (node.getNodeName().equals("Items"))
                {
                    items = node;
                    break;
                }
            }

            // Invalid form template if Items node not found
            if (items == null)
            {
                // Logged as info, and the group is dropped by returning null.
                SysLog.info(SysLog.SL_MODULE_OTHERS, "FormTemplateParser", "The format of the Formgroup field defined in the tempalate is error, may be less element Tag \"<Items>\"");
                return null;
            }

            // Group items are parsed as plain fields, so their xsi:type is not consulted and
            // nested groups or repeats become FormField objects.
            formGroup.addFormField(parseFormFields(items));
        }
        else
        {
            formGroup = null;
        }

        return formGroup;
    }

    /**
     * Parse form repeat
     *
     * @param formRepeatNode
     *            the node contains the data for form repeat
     *
     * @return the object representing the form repeat
     */
    private static FormRepeat parseFormRepeat(Node formRepeatNode)
    {
        FormRepeat formRepeat = null;
        if (formRepeatNode == null) return formRepeat;

        // Create form repeat object
        formRepeat = new FormRepeat();

        // Sequence, Label and Name are read first, so the repeat's name is already set when it is
        // copied onto its fields below.
        NamedNodeMap attributes = formRepeatNode.getAttributes();
        if (attributes != null)
        {
            parseCommonAttribute(attributes, formRepeat);

            // Set the minimum number of repeats
            Node minRepeatCountAttribute = attributes.getNamedItem("RepeatMin");
            // RepeatMin defaults to 0 and RepeatMax to 1. A non-numeric value makes
            // Integer.valueOf throw NumberFormatException, which fails the whole parse instead of
            // falling back to a default.
            int minRepeatCount = (minRepeatCountAttribute == null) ? 0 : Integer.valueOf(minRepeatCountAttribute.getNodeValue()).intValue();
            formRepeat.setMinRepeatCount(minRepeatCount);

            // Set the maximum number of repeats
            Node maxRepeatCountAttribute = attributes.getNamedItem("RepeatMax");
            int maxRepeatCount = (maxRepeatCountAttribute == null) ? 1 : Integer.valueOf(maxRepeatCountAttribute.getNodeValue()).intValue();
            formRepeat.setMaxRepeatCount(maxRepeatCount);
        }

        NodeList children = formRepeatNode.getChildNodes();
        if (children != null && children.getLength() > 0)
        {
            Node items = null;
            for (int i = 0; i < children.getLength(); i++)
            {
                Node node = children.item(i);
                if (node.getNodeName().equals("Items"))
                {
                    items = node;
                    break;
                }
            }

            // Invalid form template if Items node not found
            if (items == null)
            {
                // A repeat with children but no Items child is dropped.
                return null;
            }

            List<FormField> fieldList = parseFormFields(items);
            for(FormField field: fieldList)
            {
                // Tags each inner field with the enclosing repeat's name, which is "" when the
                // repeat has no Name attribute.
                field.setContainerName(formRepeat.getName());
            }
            formRepeat.addField( fieldList );

        }
        else
        {
            formRepeat = null;
        }

        return formRepeat;
    }

    /**
     * Get the type of the element according to the attributes
     *
     * @param attributes
     *            the attributes
     *
     * @return the type of the element
     */
    private static int getElementType(NamedNodeMap attributes)
    {
        int type = NEW_ELEMENT_TYPE_UNKNOWN;

        // The attribute is looked up by its literal qualified name. The factory here is not made
        // namespace-aware, so the prefix must be exactly "xsi".
        Node attributeNode = attributes.getNamedItem("xsi:type");
        if (attributeNode == null) {
            return type;
        }

        String value = attributeNode.getNodeValue();
        if (StringUtils.isEmpty(value)) {
            return type;
        }

        // Matching is case-sensitive; for example, "field" stays unknown.
        if (value.equals("Field")) {
            type = NEW_ELEMENT_TYPE_FIELD;
        } else if (value.equals("Group")) {
            type = NEW_ELEMENT_TYPE_GROUP;
        } else if (value.equals("Repeat")) {
            type = NEW_ELEMENT_TYPE_REPEAT;
        }

        return type;
    }

    /**
     * Parse common attribute for the fields of the form page
     *
     * @param attributes
     *            all attributes of the field
     * @param element
     *            the element receiving the attributes
     */
    private static void parseCommonAttribute(NamedNodeMap attributes, FieldBase element)
    {
        // A null map leaves the element's Sequence, Label and Name untouched.
        if (attributes == null) return;

        // Set attributes to FieldBase
        Node attributeNode = attributes.getNamedItem("Sequence");
        // An absent or unparsable Sequence becomes 0.
        element.setSequence( (attributeNode != null) ? StringUtils.toInt(attributeNode.getNodeValue(), 0) : 0 );

        attributeNode = attributes.getNamedItem("Label");
        element.setLabel( (attributeNode == null) ? "" : attributeNode.getNodeValue() );

        attributeNode = attributes.getNamedItem("Name");
        element.setName( (attributeNode != null) ? attributeNode.getNodeValue() : "" );
    }

    /**
     * Parse form editor options and set them to the form field
     *
     * @param fieldNode
     *            the form field node
     * @param field
     *            the form field receiving the options list
     */
    private static void parseFormEditor_Options(Node fieldNode, FormField field)
    {
        // Walks three levels below the field, and the tag names of the first two levels are not
        // checked. Each grandchild that holds Index, IsChecked or Value text becomes one option.
        // For example, <Options><Option><Index>2</Index><Value>Yes</Value></Option></Options>
        // gives one option with index 2 and value "Yes".
        NodeList optionNode = fieldNode.getChildNodes();

        // Any field with children gets a list set, which is empty when no grandchild yields an
        // option.
        if ((optionNode != null) && (optionNode.getLength() != 0))
        {
            List<FormFieldOption> options = new ArrayList<FormFieldOption>();

            for (int i = 0; i < optionNode.getLength(); i++)
            {
                NodeList optionElement = optionNode.item(i).getChildNodes();

                if ((optionElement != null) && (optionElement.getLength() != 0))
                {
                    for (int j = 0; j < optionElement.getLength(); j++)
                    {
                        NodeList optionDate = optionElement.item(j).getChildNodes();

                        if ((optionDate != null) && (optionDate.getLength() != 0))
                        {
                            // The option is created only when one of the three tags has text, so a
                            // grandchild with none of them adds nothing.
                            FormFieldOption option = null;
                            for (int l = 0; l < optionDate.getLength(); l++)
                            {
                                Node optionChild = optionDate.item(l);

                                if ("Index".equals(optionChild.getNodeName()))
                                {
                                    NodeList options_Index = optionChild.getChildNodes();

                                    for (int m = 0; m < options_Index.getLength(); m++)
                                    {
                                        Node curnode = options_Index.item(m);

                                        if (curnode.getNodeType() == Node.TEXT_NODE)
                                        {
                                            if (option == null)
                                            {
                                                option = new FormFieldOption();
                                            }

                                            // Only the first text node is used for Index, and
                                            // non-numeric text becomes 0.
                                            option.setIndex( StringUtils.toInt(curnode.getNodeValue(), 0) );
                                            break;
                                        }
                                    }
                                }

                                if ("IsChecked".equals(optionChild.getNodeName()))
                                {
                                    NodeList opCheck = optionChild.getChildNodes();

                                    for (int m = 0; m < opCheck.getLength(); m++)
                                    {
                                        Node curnode = opCheck.item(m);
                                        if (curnode.getNodeType() == Node.TEXT_NODE)
                                        {
                                            if (option == null)
                                            {
                                                option = new FormFieldOption();
                                            }
                                            // Only the first text node is read, and the flag
                                            // defaults to false when the text cannot be parsed as
                                            // a boolean.
                                            boolean isChecked = StringUtils.toBoolean(curnode.getNodeValue(), false);
                                            option.setIsChecked(isChecked);
                                            break;
                                        }
                                    }
                                }

                                if ("Value".equals(optionChild.getNodeName()))
                                {
                                    NodeList opValue = optionChild.getChildNodes();
                                    // All text children of Value are concatenated in order, for
                                    // example text split around a comment. CDATA sections have a
                                    // different node type and are not collected.
                                    StringBuilder value = new StringBuilder();
                                    for (int m = 0; m < opValue.getLength(); m++)
                                    {
                                        Node curnode = opValue.item(m);
                                        if (curnode.getNodeType() == Node.TEXT_NODE)
                                        {
                                            if (option == null)
                                            {
                                                option = new FormFieldOption();
                                            }
                                            value.append( curnode.getNodeValue() );
                                        }
                                    }

                                    if (option != null)
                                    {
                                        option.setValue( value.toString() );
                                    }
                                }
                            }

                            // Options are appended in document order, one for each qualifying
                            // grandchild.
                            if (option != null)
                            {
                                options.add(option);
                            }
                        }
                    }
                }
            }

            // Set option list to form field
            field.setOptionList(options);
        }
    }

    /**
     * Set message subId (Sequence) for each field
     *
     * @param template
     *            the form template
     */
    public static void setFormTemplateFieldsSequences(IFormTemplate template)
    {
        // Numbers the nodes depth-first from 1 in the order getAllFields returns them. Only page
        // entries are descended into; other top-level entries get a single number. For example,
        // page P holding group G with fields a and b, then field c, gives P=1, G=2, a=3, b=4, c=5.
        List<IFieldBase> allFields = template.getAllFields();
        if (allFields == null || allFields.isEmpty())
            return;

        // One running counter is shared across all levels, so every numbered node in the template
        // gets a distinct value.
        int subId = 1;
        for (IFieldBase field : allFields)
        {
            field.setSequence(subId++);
            if (field instanceof FormPage)
            {
                List<FieldBase> pageFields = ((FormPage) field).getFieldsList();
                if (pageFields == null)
                    break;

                for (FieldBase pageField : pageFields)
                {
                    pageField.setSequence(subId++);
                    if (pageField instanceof FormGroup)
                    {
                        List<FieldBase> groupFields = ((FormGroup) pageField).getFieldsList();
                        if (groupFields == null)
                            break;

                        for (FieldBase groupField : groupFields)
                        {
                            groupField.setSequence(subId++);
                        }
                    }
                    else if (pageField instanceof FormRepeat)
                    {
                        List<FieldBase> repeatFields = ((FormRepeat) pageField).getFieldsList();
                        if (repeatFields != null)
                        {
                            for (FieldBase field2 : repeatFields)
                            {
                                field2.setSequence(subId++);
                            }
                        }

                        // A repeat's sub-repeats are numbered after the repeat's own fields, each
                        // sub-repeat directly followed by its fields.
                        List<FormSubRepeat> subRepeatList = ((FormRepeat) pageField).getSubRepeats();
                        if (subRepeatList != null)
                        {
                            for (FormSubRepeat subRepeat : subRepeatList)
                            {
                                subRepeat.setSequence(subId++);

                                for (FieldBase subField : subRepeat.getFieldsList())
                                {
                                    subField.setSequence(subId++);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
