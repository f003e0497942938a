/*
 * Holds carriers and assigned carriers. Gson maps them from the JSON keys "Carriers" and
 * "AssignedCarriers", and Java serialization saves them through custom write and read hooks.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.annotations.SerializedName;
import com.pelrarel.ignition.application.hos.entity.AssignedCarrier;
import com.pelrarel.ignition.application.hos.entity.Carrier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CarrierInfo implements Serializable {
	
	private static final long serialVersionUID = 121231212L;

	@SerializedName("Carriers")
	private List<Carrier> mCarriers = new ArrayList<Carrier>();
	@SerializedName("AssignedCarriers")
	private List<AssignedCarrier> mAssignedCarriers = new ArrayList<AssignedCarrier>();

	public List<Carrier> getCarriers() {
		return mCarriers;
	}

	public void setCarriers(List<Carrier> carriers) {
		mCarriers = carriers;
	}
	
	public List<AssignedCarrier> getAssignedCarriers() {
		return mAssignedCarriers;
	}

	public void setAssignedCarriers(List<AssignedCarrier> assignedCarriers) {
		mAssignedCarriers = assignedCarriers;
	}

	@Override
	public String toString() {
		return "CarrierInfo{" +
				"mCarriers=" + mCarriers +
				", mAssignedCarriers=" + mAssignedCarriers +
				'}';
	}

	/**
	 * Writes only the two lists, carriers first. readObject must read them back in this same
	 * order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(mCarriers);
		out.writeObject(mAssignedCarriers);
	}

	/**
	 * Java serialization does not run this class's field initializers, so both fields come only
	 * from the stream. A list written as null reads back as null, and the casts are unchecked.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mCarriers = (List<Carrier>) in.readObject();
		mAssignedCarriers = (List<AssignedCarrier>) in.readObject();
	}
}
