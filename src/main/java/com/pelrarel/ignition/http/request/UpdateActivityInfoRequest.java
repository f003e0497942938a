/*
 * Sends updated information about one trip activity. Its identifiers, activity type, field values,
 * edit flag and custom activity sid are serialized by reflection over fields annotated with
 * indexes 1 to 8. The constructor sets every field, and the body is built through an
 * ITransactionStream resolved from the container. readBodyContent fills the same fields back from
 * a stream. bodyToString renders the activity type through ActivityType.typeToString for readable
 * logs.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.trip.entity.ActivityType;

import java.util.List;

public class UpdateActivityInfoRequest extends HttpRequest
{
	/**
	 * The indexes in this class run from 1 to 8, with no field at index 0.
	 */
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
	private String mUnPlannedStopUUID;
	
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mPlanActivitySID;
	
	@IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mTripActualSID;

	@IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mActivityType;

	/**
	 * Field values are declared with IFieldTypeValue as the actual type; bodyToString accepts null
	 * here and then leaves the fields out of the log.
	 */
	@IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.Interface, actualType = IFieldTypeValue.class)
	private List<IFieldTypeValue> mFields;
	
	@IgnitionSerializeIndexAnnotation(index = 6, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mActivityActualSid;
	
	@IgnitionSerializeIndexAnnotation(index = 7, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
	private boolean mIsManualEdited;
	
	@IgnitionSerializeIndexAnnotation(index = 8, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mCustomActivitySID;
	
	public static final int RECORD_TYPE = 0xCB;

	public UpdateActivityInfoRequest(String deviceIdentifier, String unPlannedStopUUID, long planActivitySid,
			long tripActualSid, byte activityType, List<IFieldTypeValue> fields, long activityActualSid,
			boolean isManulEdited, long customActivitySID, String targetURL, String username, String password,
			long registrationNumber)
	{
		// deviceIdentifier fills the slot that other requests fill with a serial number, and
		// registrationNumber fills the sid slot; the API version is fixed at 1.
		super(targetURL, username, password, deviceIdentifier, registrationNumber, RECORD_TYPE, 1);
		mUnPlannedStopUUID = unPlannedStopUUID;
		mPlanActivitySID = planActivitySid;
		mTripActualSID = tripActualSid;
		mActivityType = activityType;
		mFields = fields;
		mActivityActualSid = activityActualSid;
		mIsManualEdited = isManulEdited;
		mCustomActivitySID = customActivitySID;
	}

	@Override 
    /** Serialize the value into a byte array. */
	protected byte[] bodyToBytes()
	{
		ITransactionStream dataStream = Container.getInstance().resolve(ITransactionStream.class, true);
		dataStream.appendClass(this);
		return dataStream.toByteArray();
	}

	@Override 
    /** 
    * Read the value from the stream.
    * @param stream the stream containing the Http body.
    */
	protected void readBodyContent(ITransactionStream stream)
	{
		stream.readClass(this);
	}

	@Override 
    /** 
    * Return the string representation of the value.
    */
	protected String bodyToString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("mUnPlannedStopUUID=");
		sb.append(mUnPlannedStopUUID);
		sb.append(", mPlanActivitySID=");
		sb.append(mPlanActivitySID);
		sb.append(", mTripActualSID=");
		sb.append(mTripActualSID);
		sb.append(", mActivityType=");
		sb.append(ActivityType.typeToString(mActivityType));
		// The "{" opened here is closed only by the "};" appended at the very end, after the
		// remaining fields, and that "};" is still appended when mFields is null.
		if(mFields != null)
		{
			sb.append(", mFields={");
			sb.append(mFields.toString());
		}
		sb.append(", mActivityActualSid=");
		sb.append(mActivityActualSid);
		sb.append(", mIsManualEdited=");
		sb.append(mIsManualEdited);
		sb.append(", mCustomActivitySID=");
		sb.append(mCustomActivitySID);
		sb.append("};");
		return sb.toString();
	}
}
