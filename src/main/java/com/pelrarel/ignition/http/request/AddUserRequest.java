/*
 * Builds the add-user request. The constructor copies the driver profile into annotated fields,
 * takes the organization id from the LoginApplication singleton, and turns the two expiration
 * strings into DTDateTime values. bodyToBytes writes those fields through an ITransactionStream
 * resolved from the container. readBodyContent fills them back from a stream, so both directions
 * go through the same annotation indices and types. bodyToString gives a pipe-separated text of
 * the fields for logs.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;

/**
 * Initiates a request to add a user.
 */
public class AddUserRequest extends HttpRequest
{
    /**
     * Handed to the HttpRequest constructor for every instance built here.
     */
    public final static int RECORD_TYPE = 0x7D;
    public final static int API_VERSION = 0x2;

    /**
     * Indices run from 1 to 15 without gaps across the fields below. The index and type in each
     * annotation are what appendClass and readClass get for that field, so a change here affects
     * both bodyToBytes and readBodyContent.
     */
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mOrganization;
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private String mDriverId;
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.String, actualType = String.class)
    private String mPassword;
    @IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.String, actualType = String.class)
    private String mFirstName;
    @IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.String, actualType = String.class)
    private String mLastName;
    @IgnitionSerializeIndexAnnotation(index = 6, type = IgnitionSerializeType.String, actualType = String.class)
    private String mCDLNumber;
    @IgnitionSerializeIndexAnnotation(index = 7, type = IgnitionSerializeType.String, actualType = String.class)
    private String mSecurityPIN;
    @IgnitionSerializeIndexAnnotation(index = 8, type = IgnitionSerializeType.String, actualType = String.class)
    private String mLanguage;
    @IgnitionSerializeIndexAnnotation(index = 9, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mCDLExpiration;
    @IgnitionSerializeIndexAnnotation(index = 10, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mMedicalExpiration;
    @IgnitionSerializeIndexAnnotation(index = 11, type = IgnitionSerializeType.String, actualType = String.class)
    private String mEndorsements;    
    @IgnitionSerializeIndexAnnotation(index = 12, type = IgnitionSerializeType.String, actualType = String.class)
    private String mCdlCountry;
    @IgnitionSerializeIndexAnnotation(index = 13, type = IgnitionSerializeType.String, actualType = String.class)
    private String mCdlState;
    /**
     * Set from a primitive boolean in the constructor, so autoboxing never leaves it null there.
     */
    @IgnitionSerializeIndexAnnotation(index = 14, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
    private Boolean mEldExempt;
    @IgnitionSerializeIndexAnnotation(index = 15, type = IgnitionSerializeType.String, actualType = String.class)
    private String mEldExemptExplanation;

    /**
     * Fixed date 2000-01-01 00:00:00, used for any expiration string that StringUtils.isEmpty
     * reports as empty. It is an instance field, so each request holds its own object.
     */
    private final DTDateTime NULL_DATETIME = new DTDateTime(2000, 1, 1, 0, 0, 0);
    
    /**
     * Constructor
     */
    public AddUserRequest(String a_userId, String a_password, String a_firstName, String a_lastName, String a_cdlNumber, 
            String a_securityPin, String a_language, String a_cdlExpiration, String a_medicalExpiration, String a_endorsements,
            String a_cdlCountry, String a_cdlState,String a_severUrl, String a_accessCode, String a_appVersion, long a_deviceId, boolean a_eldExempt,String a_eldExemptExplanation)
    {
        // The same user id goes to HttpRequest as the driver id and is kept again in mDriverId for
        // the body.
        super(a_severUrl, a_accessCode, a_appVersion, a_userId, a_deviceId, RECORD_TYPE, API_VERSION);
        mDriverId = a_userId;
        mPassword = a_password;
        // The organization is read from the LoginApplication singleton at construction time rather
        // than passed in. A request carries whatever getOrgId returns at the moment it is built.
        mOrganization = LoginApplication.getInstance().getOrgId();
        mFirstName = a_firstName;
        mLastName = a_lastName;
        mCDLNumber = a_cdlNumber;
        mSecurityPIN = a_securityPin;
        mLanguage = a_language;
        // For example, an empty a_cdlExpiration yields NULL_DATETIME (2000-01-01 00:00:00). A
        // non-empty one goes to the DTDateTime string constructor, and any format rules come from
        // that constructor.
        mCDLExpiration = StringUtils.isEmpty(a_cdlExpiration) ? NULL_DATETIME : new DTDateTime(a_cdlExpiration);
        mMedicalExpiration = StringUtils.isEmpty(a_medicalExpiration) ? NULL_DATETIME : new DTDateTime(a_medicalExpiration);
        mEndorsements = a_endorsements;
        mCdlCountry = a_cdlCountry;
        mCdlState = a_cdlState;
        mEldExempt = a_eldExempt;
        mEldExemptExplanation = a_eldExemptExplanation;
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
     */
    @Override
    protected byte[] bodyToBytes()
    {
        // A stream is resolved from the container on each call. appendClass writes this object's
        // annotated fields as they are at that moment, and toByteArray returns them as the body
        // bytes.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(this);
        return stream.toByteArray();
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
     */
    @Override
    protected void readBodyContent(ITransactionStream a_stream)
    {
        // Fills the annotated fields from the stream, the reverse of bodyToBytes.
        a_stream.readClass(this);
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
     */
    @Override
    protected String bodyToString()
    {
        // This text masks the password and security PIN, since it may be logged.
        return "orgid=" + mOrganization + "|did=" + mDriverId + "|passwrod=" + "***" + "|fname=" + mFirstName + "|lname=" + mLastName + "|CDLNum=" + mCDLNumber
                + "|dpin=" + "***" + "|Language=" + mLanguage + "|CDLExp=" + mCDLExpiration + "|medExp=" + mMedicalExpiration + "|Endorsements=" + mEndorsements
                + "|CdlCountry=" + mCdlCountry + "|CDLState=" + mCdlState 
                + "|Eldexempt=" + mEldExempt + "|Eldexplain=" + mEldExemptExplanation;
    }
}
