/*
 * Reports the result of saving a UVA review. A status is paired either with an int message or with
 * three lists: violation change info, violations to add and violations to delete. Only status is
 * final. Each constructor sets one group and leaves the other at its default, so callers should
 * read the fields that match the constructor used.
 */
package com.pelrarel.ignition.common;

import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;

import java.util.List;

public class UvaReviewSaveStatusMessage {

	private final Status status;
	private int message;
	private List<ViolationChangeInfo> violationChangeInfoList;
	private List<IViolationDriverLogEntry> violationsToAdd;
	private List<IViolationDriverLogEntry> violationsToDelete;

	/**
	 * Leaves all three lists null.
	 */
	public UvaReviewSaveStatusMessage(final Status status, final int message) {
		this.status = status;
		this.message = message;
	}

	/**
	 * Leaves message at 0.
	 */
	public UvaReviewSaveStatusMessage(final Status status,
			final List<ViolationChangeInfo> violationChangeInfoList,
			final List<IViolationDriverLogEntry> violationsToAdd, final List<IViolationDriverLogEntry> violationsToDelete) {
		this.status = status;
		this.violationChangeInfoList = violationChangeInfoList;
		this.violationsToAdd = violationsToAdd;
		this.violationsToDelete = violationsToDelete;
	}

	public Status getStatus() {
		return status;
	}

	public int getMessage() {
		return message;
	}

	public List<ViolationChangeInfo> getViolationChangeInfoList() {
		return violationChangeInfoList;
	}

	public List<IViolationDriverLogEntry> getViolationsToAdd() {
		return violationsToAdd;
	}

	public List<IViolationDriverLogEntry> getViolationsToDelete() {
		return violationsToDelete;
	}

	/**
	 * Save outcomes, ranging from a processing failure or no OBC connection to success.
	 */
	public enum Status {

		UVA_PROCESSING_FAILURE,
		NO_OBC_CONNECTION,
		SUCCESS
	}
}
