package com.dorderix.messaging.form;

/**
 * Define the form template types for the form template XML content
 *
 */
public enum FormTemplateType
{
    /** Invalid form template type: (0) */
    Invalid(0),

    /** Normal form:(1) */
    Normal(1),

    /** Schedule Stop form: (2) */
    Schedule(2),

    /** OTA over-the-air dialog message type: (3) */
    OTA(3),

    /** Trip Activity Reply record message type: (4) */
    TripActivityReply(4),

    /** Trip Completed Message: (5) */
    TripCompleted(5),

    /** Trip Suspended Message: (6) */
    TripSuspended(6),

    /** RPC (Remote Procedure Call) Method Call Message: (7) */
    RPCMethodCall(7),

    /** RPC (Remote Procedure Call) Method Call Response Message: (8) */
    RPCMethodCallResponse(8),

    /** DVIR Inspection Message: (9) */
    DVIRInspection(9),

    /** DVIR Last Inspection Message: (10) */
    DVIRLastInspection(10);

    /**
     * The field type according to the type defined in the template XML
     */
    private int mFormTemplateType;

    /**
     * Form Template Type constructor
     *
     * @param formTemplateType
     *            the form template type
     */
    private FormTemplateType(int formTemplateType)
    {
        // This number is what setTemplateType stores, so the numeric values must stay stable.
        mFormTemplateType = formTemplateType;
    }

    /**
     * Get the type of a field from the name of the field type defined in template XML
     *
     * @param typeName the name of field type defined in template XML
     * @return the field type (default is Invalid)
     */
    public static FormTemplateType getFormTemplateTypeByName(String typeName)
    {
        // typeName must not be null; a null throws a NullPointerException. Names are compared
        // ignoring case, and unmatched names give Invalid.
        FormTemplateType type = Invalid;

        // Each name is matched against the name of its enum constant.
        if (typeName.equalsIgnoreCase(Normal.name()))
            type = Normal;
        else if (typeName.equalsIgnoreCase(Schedule.name()))
            type = Schedule;
        else if (typeName.equalsIgnoreCase(OTA.name()))
            type = OTA;
        else if (typeName.equalsIgnoreCase(TripActivityReply.name()))
            type = TripActivityReply;
        else if (typeName.equalsIgnoreCase(TripCompleted.name()))
            type = TripCompleted;
        else if (typeName.equalsIgnoreCase(TripSuspended.name()))
            type = TripSuspended;
        else if (typeName.equalsIgnoreCase(RPCMethodCall.name()))
            type = RPCMethodCall;
        else if (typeName.equalsIgnoreCase(RPCMethodCallResponse.name()))
            type = RPCMethodCallResponse;
        else if (typeName.equalsIgnoreCase(DVIRInspection.name()))
            type = DVIRInspection;
        else if (typeName.equalsIgnoreCase(DVIRLastInspection.name()))
            type = DVIRLastInspection;

        return type;
    }

    /**
     * Get the type of a field from the name of the field type defined in template XML
     *
     * @param typeName the name of field type defined in template XML
     * @return the field type value (default is the value of Invalid)
     */
    public static int getFormTemplateType(String typeName)
    {
        // For example, "schedule" yields 2, and an unknown name yields 0.
        return getFormTemplateTypeByName(typeName).getFormTemplateType();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get form template type
     *
     * @return the m form template type
     */
    public int getFormTemplateType()
    {
        return mFormTemplateType;
    }
}
