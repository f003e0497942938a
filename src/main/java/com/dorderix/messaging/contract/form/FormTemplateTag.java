package com.dorderix.messaging.contract.form;

/**
 * String names of tags, attributes and values in form template documents; matching is by exact
 * text, so changing a value breaks reading existing templates.
 */
public class FormTemplateTag {
	/**
	 * Tag defines a message header.
	 */
	public final static String FORM_HEADER = "Header";
	
    /**
     * Header attribute defines a message number.
     */
    public final static String FORM_HEADER_NUMBER = "FormNumber";
    /**
     * Header attribute defines a message title.
     */
    public final static String FORM_HEADER_TITLE = "Title";
    /**
     * Header attribute defines a message direction.
     */
    public final static String FORM_HEADER_DIRECTION = "Direction";
    /**
     * Header attribute defines a message type.
     */
    public final static String FORM_HEADER_TYPE = "Type";
    /**
     * Header attribute defines a message description.
     */
    public final static String FORM_HEADER_DESCRIPTION = "Description";
    /**
     * Header attribute defines a message priority.
     */
    public final static String FORM_HEADER_PRIORITY = "Priority";
    /**
     * Header attribute defines a message version. e.g. "1.0.0.0"
     */
    public final static String FORM_HEADER_VERSION = "Version";
    /**
     * Header attribute defines a message trigger event by string.
     */
    public final static String FORM_HEADER_EVENT_TRIGGER = "EventTrigger";
    /**
     * Header attribute defines what should be displayed as subject when delivered to mobile device.
     */
    public final static String FORM_HEADER_SUBJECT_DISPLAY_FIELD = "SubjectDisplayField";
    /**
     * Indicates this a manually triggered form or an automated form.
     */
    public final static String FORM_HEADER_IS_AUTOMATED = "IsAutomated";
    /**
     * Indicates whether the message/form is an archivable type.
     */
    public final static String FORM_HEADER_IS_ARCHIVABLE = "IsArchivable";
    /**
     * Indicates the message/form type has testing mode.
     */
    public final static String FORM_HEADER_IS_TESTING = "IsTesting";
    /**
     * Indicates whether the message/form is an scheduled stop type.
     */
    public final static String FORM_HEADER_IS_SCHEDULED_STOP = "IsScheduledStop";
    /**
     * Defines schedule stop type.
     */
    public final static String FORM_HEADER_SCHEDULED_STOP_TYPE = "ScheduledStopType";
    /**
     * Header attribute defines the template state.
     */
    public final static String FORM_HEADER_STATUS = "Status";
    
    /**
     * Tag defines message direction value-Inbound.
     */
    public static final String FORM_MESSAGE_DIRECTION_INBOUND = "Inbound";
    /**
     * Tag defines message direction value-Outbound.
     */
    public static final String FORM_MESSAGE_DIRECTION_OUTBOUND = "Outbound";
    
    /**
     * Tag defines a message priority low.
     */
    public static final String FORM_MESSAGE_PRIORITY_LOW = "Low";
    /**
     * Tag defines a message priority medium.
     */
    public static final String FORM_MESSAGE_PRIORITY_MEDIUM = "Normal";
    /**
     * Tag defines a message priority high.
     */
    public static final String FORM_MESSAGE_PRIORITY_HIGH = "High";
    
    /**
     * Status attribute value-Inactive.
     */
    public static final String FORM_FIELD_INACTIVE_STATUS = "Inactive";
    /**
     * Status attribute value-Active.
     */
    public static final String FORM_FIELD_ACTIVE_STATUS = "Active";
    
    /**
     * Describes a message structure, which can contain any parameter items.
     */
    public static final String FORM_ITEMS = "Items";
    /**
     * Parameter items grouped together. */
    public static final String FORM_GROUP = "Group";
    
    /**
     * A page of the form.
     */
    public static final String FORM_PAGE = "Page";
    /**
     * All pages of the form.
     */
    public static final String FORM_PAGES = "Pages";
    
    /**
     * Defines a repeat item.
     */
    public static final String FORM_REPEAT = "Repeat";
    
    /**
     * parameter item attribute defines a maximum limit when repeating a
     * parameter item
     */
    public static final String FORM_REPEAT_ATTRIBUTE_REPEAT_MAX = "RepeatMax";
    /**
     * parameter item attribute defines the minimum limit when repeating a
     * parameter item
     */
    public static final String FORM_REPEAT_ATTRIBUTE_REPEAT_MIN = "RepeatMin";
    
    /**
     * Encloses the form fields.
     */
    public static final String FORM_FIELDS = "Fields";
    
    /**
     * A basic field is defined by field tag.
     */
    public static final String FORM_FIELD = "Field";
    
    /**
     * The Type attribute defines the item type within a form.
     */
    public static final String FORM_FIELD_TYPE_DEFINITION = "xsi:type";
    /**
     * Field types.
     */
    public static final String FORM_FIELD_TYPE_TEXT = "Text";
    /**
     * Each field type value is matched against the xsi:type attribute of a field.
     */
    public static final String FORM_FIELD_TYPE_PASSWORD = "Password";
    /**
     * TextArea - multi-line text field.
     */
    public static final String FORM_FIELD_TYPE_TEXTAREA = "TextArea";
    /**
     * Integer.
     */
    public static final String FORM_FIELD_TYPE_INTEGER = "Integer";
    /**
     * Real number.
     */
    public static final String FORM_FIELD_TYPE_REALNUMBER = "RealNumber";
    /**
     * Monetary.
     */
    public static final String FORM_FIELD_TYPE_MONETARY = "Monetary";
    /**
     * Date.
     */
    public static final String FORM_FIELD_TYPE_DATE = "Date";
    /**
     * Time.
     */
    public static final String FORM_FIELD_TYPE_TIME = "Time";
    /**
     * Date Time.
     */
    public static final String FORM_FIELD_TYPE_DATETIME = "DateTime";
    /**
     * Time - 12 hour based.
     */
    public static final String FORM_FIELD_TYPE_TWELVEHOURTIME = "TwelveHourTime";
    /**
     * Barcode.
     */
    public static final String FORM_FIELD_TYPE_BARCODE = "Barcode";
    /**
     * DropdownList - list of text values in a pop-up to choose from.
     */
    public static final String FORM_FIELD_TYPE_DROPDOWNLIST = "List";
    /**
     * Radiobutton - single select list of text values with bullet.
     */
    public static final String FORM_FIELD_TYPE_RADIO = "RadioButtonSingleSelect";
    /**
     * Checkbox - multi select list of text values with checkbox.
     */
    public static final String FORM_FIELD_TYPE_CHECKBOX = "CheckBoxMultiSelect";
    /**
     * Yes/No field
     */
    public static final String FORM_FIELD_TYPE_CHECKBOX_YESNO = "CheckBoxYesNo";
    /**
     * URL.
     */
    public static final String FORM_FIELD_TYPE_URL = "Url";
    /**
     * Email address.
     */
    public static final String FORM_FIELD_TYPE_EMAILADDRESS = "EmailAddress";
    /**
     * Phone number.
     */
    public static final String FORM_FIELD_TYPE_PHONENUMBER = "PhoneNumber";
    /**
     * Picture.
     */
    public static final String FORM_FIELD_TYPE_PICTURE = "Picture";
    /**
     * Signature.
     */
    public static final String FORM_FIELD_TYPE_SIGNATURECAPTURE = "Signature";
    /**
     * Label.
     */
    public static final String FORM_FIELD_TYPE_LABEL = "Label";
    /**
     * Self Update Action
     */
    public static final String FORM_FIELD_TYPE_ACTION = "Action";
    /**
     * KeyValueLabel.
     */
    public static final String FORM_FIELD_TYPE_KEYVALUE_LABEL = "KeyValueLabel";
    
    /**
     * Modified by.
     */
    public static final String FORM_FIELD_TYPE_MODIFIED_BY = "ModifiedBy";
    /**
     * Modified time.
     */
    public static final String FORM_FIELD_TYPE_MODIFIED_TIME = "ModifiedDate";
    
    /**
     * Automatic time.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_TIME = "AutomaticTime";
    /**
     * Automatic date.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_DATE = "AutomaticDate";
    /**
     * Automatic date time.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_DATETIME = "AutomaticDateTime";
    /**
     * Automatic odometer.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_ODOMETER = "AutomaticOdometer";
    /**
     * Automatic vehicle data.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_VEHICLE = "AutomaticVehicle";
    /**
     * Automatic driver.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_DRIVER = "AutomaticDriver";
    /**
     * Automatic calculated fuel used.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_FUEL = "AutomaticFuel";
    /**
     * Automatic current state.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_STATE = "AutomaticState";
    /**
     * Automatic current location latitude/longitude
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_GEOCODE = "AutomaticGeoCode";
    /**
     * Automatic motion state.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_MOTIONSTATE = "AutomaticMotionState";
    /**
     * Automatic Orientation direction.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_HEADING = "AutomaticHeading";
    /**
     * Automatic site ID.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_SITE_ID = "AutomaticSiteID";
    /**
     * Automatic activity name and field.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_ACTIVITY_NAME = "AutomaticActivityName";
    /**
     * Paired with FORM_FIELD_ATTRIBUTE_ACTIVITY_FIELD_NAME, which names the activity field to
     * show.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_ACTIVITY_FIELD = "AutomaticActivityField";
    /**
     * Stop address
     */
    public static final String FORM_FIELD_TYPE_ADDRESSFIELD = "AddressField";
    /**
     * Stop city
     */
    public static final String FORM_FIELD_TYPE_CITYFIELD = "CityField";
    /**
     * Stop state
     */
    public static final String FORM_FIELD_TYPE_STATEFIELD = "StateField";
    /**
     * Stop zip
     */
    public static final String FORM_FIELD_TYPE_ZIPFIELD = "ZipField";
    /**
     * Stop name
     */
    public static final String FORM_FIELD_TYPE_SITEFIELD = "SiteField";
    /**
     * Automatic Route ID.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_ROUTE_ID = "AutomaticRouteID";
    /**
     * Automatic Stop ID.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_STOP_ID = "AutomaticStopID";
    /**
     * Automatic Inspected trailers.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_INSPECTEDTRAILERS = "AutomaticInspectedTrailers";
    /**
     * Remark time.
     */
    public static final String FORM_FIELD_TYPE_REMARK_TIME = "RemarkTime";
    /**
     * Automatic Driver cycle data.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_REMAININGDAILYHOURS = "AutomaticRemainingDailyHours";
    /**
     * Like AutomaticRemainingDailyHours, filled from the driver's current cycle data.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_REMAININGDRIVETIME = "AutomaticRemainingDriveTime";
    public static final String FORM_FIELD_TYPE_AUTOMATIC_REMAININGWEEKLYHOURS = "AutomaticRemainingWeeklyHours";
    public static final String FORM_FIELD_TYPE_AUTOMATIC_HOSRULESET = "AutomaticHOSRuleSet";
    /**
     * Indicates the driver status i.e. driving, on duty, off duty etc.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_DUTYSTATUS = "AutomaticDutyStatus";
    /**
     * Ignition status.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_IGNITIONSTATUS = "AutomaticIgnitionStatus";
    /**
     * Automatic idle fuel.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_IDLEFUEL = "AutomaticIdleFuel";
    /**
     * Automatic speed.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_SPEED = "AutomaticSpeed";
    
    /**
     * Fill-in types; AutomaticFillInForm and AutomaticFillInField go with the AutoFillInFormNumber
     * and AutoFillInFieldName attributes.
     */
    public static final String FORM_FIELD_TYPE_AUTOMATIC_34HOURRESET = "Automatic34HourReset";
    public static final String FORM_FIELD_TYPE_AUTOMATIC_AUTOFILLIN = "AutomaticFillIn";
    public static final String FORM_FIELD_TYPE_AUTOMATIC_FILLINFORM = "AutomaticFillInForm";
    public static final String FORM_FIELD_TYPE_AUTOMATIC_FILLINFIELD = "AutomaticFillInField";
    /**
     * Same text as FORM_HEADER_STATUS; which one applies depends on whether it is read as a header
     * attribute or a field type.
     */
    public static final String FORM_FIELD_TYPE_STATUS = "Status";
    public static final String FORM_FIELD_TYPE_PHONENUMBERFIELD = "PhoneNumberField";
    
    /**
     * Field attributes.
     */
    public static final String FORM_FIELD_ATTRIBUTE_ID = "ID";
    /**
     * Field attribute names; several share text with constants above, such as "Type", "Label" and
     * "Name".
     */
    public static final String FORM_FIELD_ATTRIBUTE_NAME = "Name";
    public static final String FORM_FIELD_ATTRIBUTE_HELP_TIP = "HelpTip";
    public static final String FORM_FIELD_ATTRIBUTE_REQUIRED = "Required";
    /**
     * Same text as FORM_FIELD_TYPE_LABEL, used here as an attribute name, not a type.
     */
    public static final String FORM_FIELD_ATTRIBUTE_LABLE = "Label";
    public static final String FORM_FIELD_ATTRIBUTE_IS_READ_ONLY = "ReadOnly";
    public static final String FORM_FIELD_ATTRIBUTE_IS_HIDDEN = "IsHidden";
    public static final String FORM_FIELD_ATTRIBUTE_TYPE = "Type";
    public static final String FORM_FIELD_ATTRIBUTE_LENGTH = "Length";
    public static final String FORM_FIELD_ATTRIBUTE_SEQUENCE = "Sequence";
    public static final String FORM_FIELD_ATTRIBUTE_LENGTH_TYPE = "LengthType";
    public static final String FORM_FIELD_ATTRIBUTE_AUTO_FILL_IN_FORM_NUMBER = "AutoFillInFormNumber";
    public static final String FORM_FIELD_ATTRIBUTE_AUTO_FILL_IN_FIELD_NAME = "AutoFillInFieldName";
    public static final String FORM_FIELD_ATTRIBUTE_ACTIVITY_FIELD_NAME = "ActivityFieldName";
    public static final String FORM_FIELD_ATTRIBUTE_DEFAULE_VALUE = "DefaultValue";
    public static final String FORM_FIELD_ATTRIBUTE_BARCODE_SCANNABLE = "BarcodeScannable";
    /**
     * The scannable attribute counts as on only when it equals this text.
     */
    public static final String FORM_FIELD_ATTRIBUTE_BARCODE_SCANNABLE_VALUE_TRUE = "True";
    public static final String FORM_FIELD_ATTRIBUTE_PAGE_ID = "PageID";
    public static final String FORM_FIELD_ATTRIBUTE_EXTERNAL_ID = "ExternalID";
    
    /**
     * Predefined value list of a field.
     */
    public static final String FORM_FIELD_ATTRIBUTE_OPTIONLIST = "OptionList";
    /**
     * An option of a value list.
     */
    public static final String FORM_FIELD_ATTRIBUTE_OPTION = "Option";
    
    /**
     * Index of an option.
     */
    public static final String FORM_FIELD_ATTRIBUTE_OPTION_INDEX = "Index";
    /**
     * boolean indicates if an option is selected or not.
     */
    public static final String FORM_FIELD_ATTRIBUTE_OPTION_IS_CHECKED = "IsChecked";
    /**
     * Displayed value of an option.
     */
    public static final String FORM_FIELD_ATTRIBUTE_OPTION_VALUE = "Value";
    
    /**
     * Number of decimal places.
     */
    public static final String FORM_FIELD_ATTRIBUTE_DECIMAL_PLACES = "DecimalPlaces";
    /**
     * Define the value Validation script.
     */
    public static final String FORM_FIELD_ATTRIBUTE_VALIDATION_SCRIPT = "ValidationScript";
    /**
     * Define the validation error message.
     */
    public static final String FORM_FIELD_ATTRIBUTE_VALIDATION_ERROR_MESSAGE = "ValidationErrorMessage";
    /**
     * For self-update file name
     */
    public static final String FORM_FIELD_ATTRIBUTE_PICTURE_FILE_NAME = "PictureFileName";
    
    /**
     * Defect field types.
     */
    public static final String FORM_FIELD_TYPE_CAN_DEFECT = "DefectCDN";
    /**
     * Defect field types; a field of these types carries defect entries.
     */
    public static final String FORM_FIELD_TYPE_DEFECT = "Defect";
    /**
     * Names a base type, not a concrete field type.
     */
    public static final String FORM_FIELD_BASE = "FieldBase";
    /**
     * Library attribute of a field.
     */
    public static final String FORM_FIELD_ATTRIBUTE_LIBRARY = "Library";
    /**
     * For special library AutoFill
     */
    public static final String MESSAGE_LIBRARY_AUTO_FILL = "AutoFill";
    /**
     * For special library Custom
     */
    public static final String MESSAGE_LIBRARY_CUSTOM = "Custom";
    /**
     * For library predefined
     */
    public static final String MESSAGE_LIBRARY_PREDEFINED = "Predefined";
    /**
     * Length types: fixed or variable length.
     */
    public static final String MESSAGE_LENGTH_TYPE_FIXED = "Fixed";
    /**
     * Values for the LengthType attribute.
     */
    public static final String MESSAGE_LENGTH_TYPE_VARIABLE = "Variable";
    /**
     * More field type values, kept apart from the main list.
     */
    public static final String FORM_FIELD_TYPE_IS_SAFE_TO_OPERATE = "IsSafe";
    public static final String FORM_FIELD_TYPE_TRAILER_DATA = "TrailerData";
    public static final String FORM_FIELD_TYPE_PAGEBREAK = "PageBreak";
    
    /**
     * Message event triggers
     */
    public static final String MESSAGE_EVENT_TRIGGER_NONE = "None";
    /**
     * Values for the EventTrigger header attribute; None means the form is not tied to an event.
     */
    public static final String MESSAGE_EVENT_TRIGGER_PRE_TRIP_VEHICLE = "PreTripVehicle";
    public static final String MESSAGE_EVENT_TRIGGER_POST_TRIP_VEHICLE = "PostTripVehicle";
    public static final String MESSAGE_EVENT_TRIGGER_PRE_TRIP_TRAILER = "PreTripTrailer";
    public static final String MESSAGE_EVENT_TRIGGER_POST_TRIP_TRAILER = "PostTripTrailer";
    public static final String MESSAGE_EVENT_TRIGGER_STOP_ARRIVAL = "StopArrival";
    public static final String MESSAGE_EVENT_TRIGGER_STOP_DEPARTURE = "StopDeparture";
    public static final String MESSAGE_EVENT_TRIGGER_STOP_CANCEL = "CancelStop";
    public static final String MESSAGE_EVENT_TRIGGER_DRIVER_LOGIN = "DriverLogin";
    public static final String MESSAGE_EVENT_TRIGGER_DRIVER_LOGOUT = "DriverLogout";
        
    /** Private field types */
    public static final String FORM_FIELD_TYPE_TRIP_ID = "TripId";
    /**
     * Private field types; RouteID differs in case from AutomaticRouteID and from TripId.
     */
    public static final String FORM_FIELD_TYPE_ROUTE_ID = "RouteID";
    public static final String FORM_FIELD_TYPE_TRIP_PLAN_SID = "TripPlanSid";
    public static final String FORM_FIELD_TYPE_TRAILER_ID = "TrailerId";

    /**
     * Field type for previously reported defects.
     */
    public static final String FORM_FIELD_TYPE_REPORTED_DEFECT = "ReportedDefects";

    /**
	 * Tag schedule stop address details
	 */
    public static final String FORM_CONTENT = "Content";   
    /**
     * Schedule stop field type names read inside a Content element.
     */
    public static final String SCHEDULE_FIELD_TYPE_STOP_ADDRESS = "StopAddress";
    public static final String SCHEDULE_FIELD_TYPE_STOP_CITY = "StopCity";
    public static final String SCHEDULE_FIELD_TYPE_STOP_STATE = "StopState";
    public static final String SCHEDULE_FIELD_TYPE_STOP_ZIPPOSTAL = "StopZipPostal";
    public static final String SCHEDULE_FIELD_TYPE_STOP_COUNTRY = "StopCountry";
    public static final String SCHEDULE_FIELD_TYPE_STOP_NAME = "StopName";
    public static final String SCHEDULE_FIELD_TYPE_SITEID = "SiteID";
    public static final String SCHEDULE_FIELD_TYPE_STOP_TIME = "StopTime";
    public static final String SCHEDULE_FIELD_TYPE_STOP_DATE = "StopDate";
    public static final String SCHEDULE_FIELD_TYPE_STOP_DATETIME = "StopDateTime";
    public static final String SCHEDULE_FIELD_TYPE_STOP_TRIP = "Trip";
    public static final String SCHEDULE_FIELD_TYPE_STOP_SEQUENCE = "StopSequence";
    public static final String SCHEDULE_FIELD_TYPE_STOP_STATUS = "StopStatus";
    /**
     * Holds the text "Order", not a stop name prefix like the others.
     */
    public static final String SCHEDULE_FIELD_TYPE_STOP_ORDER = "Order";
    public static final String SCHEDULE_FIELD_TYPE_STOP_DETENTION_FREQUENCY = "StopDetentionFrequency";
    public static final String SCHEDULE_FIELD_TYPE_STOP_ARRIVAL_RADIUS = "StopArrivalRadius";
    public static final String SCHEDULE_FIELD_TYPE_STOP_DEPARTURE_RADIUS = "StopDepartureRadius";
    public static final String SCHEDULE_FIELD_TYPE_STOP_ARRIVAL_GEO_CODE_TYPE = "StopArrivalGeoCodeType";
    public static final String SCHEDULE_FIELD_TYPE_STOP_ARRIVAL_POLYGON = "StopArrivalPolygon";
    public static final String SCHEDULE_FIELD_TYPE_STOP_DEPARTURE_GEO_CODE_TYPE = "StopDepartureGeoCodeType";
    public static final String SCHEDULE_FIELD_TYPE_STOP_DEPARTURE_POLYGON = "StopDeparturePolygon";
    public static final String SCHEDULE_FIELD_TYPE_STOP_ARRIVAL_WINDOW = "StopArrivalWindow";
    public static final String SCHEDULE_FIELD_TYPE_STOP_GEO_LOCATION = "StopGeoLocation";
    public static final String SCHEDULE_FIELD_TYPE_STOP_GEO_FENCEUM = "StopGeoFenceUM";
    /**
     * Allowed values of StopGeoFenceUM.
     */
    public static final String SCHEDULE_FIELD_TYPE_STOP_GEO_FENCEUM_MILES = "Miles";
    public static final String SCHEDULE_FIELD_TYPE_STOP_GEO_FENCEUM_KM = "KM";
    public static final String SCHEDULE_FIELD_TYPE_STOP_GEO_FENCEUM_METERS = "Meters";
    public static final String SCHEDULE_FIELD_TYPE_STOP_GEO_FENCEUM_FEET = "Feet";
    /**
     * Allowed geocode type values; lower case, unlike the other values here.
     */
    public static final String SCHEDULE_FIELD_TYPE_STOP_GEO_CODE_TYPE_CIRCLE = "circle";
    public static final String SCHEDULE_FIELD_TYPE_STOP_GEO_CODE_TYPE_POLYGON = "polygon";
}
