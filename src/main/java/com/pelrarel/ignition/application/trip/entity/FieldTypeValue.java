/*
 * Holds one typed value of a trip activity field: a FieldType code, the value text and the SID of
 * the CustomActivityField it belongs to. Java serialization goes through the private writeObject
 * and readObject pair, which handle the three fields in a fixed order: value, type, SID. The
 * Ignition annotations number the same fields 1 to 3 for the other serializer. toString renders
 * the type through FieldType.typeToString, so it depends on the application context.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FieldTypeValue implements Serializable, IFieldTypeValue {
	private static final long serialVersionUID = -735419697833237069L;
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mType;
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
	private String mValue;
	@IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mCustomActivityFieldSID;

	/**
	 * The no-arg constructor leaves the type at 0, the value null and the SID at 0.
	 */
	public FieldTypeValue(){

	}

	/**
	 * The field SID stays 0 until setCustomActivityFieldSID is called.
	 */
	public FieldTypeValue(byte type, String value){
		mType = type;
		mValue = value;
	}

	public byte getType() {
		return mType;
	}

	public void setType(byte type) {
		this.mType = type;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	public long getCustomActivityFieldSID() {
		return mCustomActivityFieldSID;
	}

	public void setCustomActivityFieldSID(long customActivityFieldSID) {
		this.mCustomActivityFieldSID = customActivityFieldSID;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{mType=");
		// This needs the application context; an unknown code such as 0 prints as an empty type.
		sb.append(FieldType.typeToString(mType));
		sb.append(", ");
		sb.append("mValue=");
		sb.append(mValue);
		sb.append(", ");
		sb.append("mCustomActivityFieldSID=");
		sb.append(mCustomActivityFieldSID);
		sb.append("}");
		return sb.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException{
		// writeUTF throws UTFDataFormatException when the encoded value is longer than 65535
		// bytes.
		out.writeUTF(StringUtils.notNullStr(mValue));
		out.writeByte(mType);
		out.writeLong(mCustomActivityFieldSID);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		// Reads must follow the write order exactly: the UTF value, then the type byte, then the
		// SID long. Swapping any step misreads the stream.
		mValue = in.readUTF();
		mType = in.readByte();
		mCustomActivityFieldSID = in.readLong();
	}

}
