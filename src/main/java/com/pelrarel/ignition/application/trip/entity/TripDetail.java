/*
 * Holds one trip as a mutable record: plan and actual identifiers, a status code from TripStatus,
 * planned and actual times, driver and vehicle data, and an ordered list of stops that each carry
 * activities. Lookups such as getStopByUUID, getActivityBySID and getActivityByUUID walk that stop
 * list. Changing the status through setStatus also moves the trip into a route group, and
 * addUnplannedStop numbers a new stop, places it and links it back to this trip. Custom
 * writeObject and readObject fix a field order for Java serialization, with a version byte that
 * controls whether form numbers and outbound message ids follow. compareTo orders trips by planned
 * start time, and trips with no start time sort first.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TripDetail implements Serializable, Comparable<ITripDetail>, ITripDetail
{
	// <editor-fold desc="Interface" defaultstate="collapsed">
	public static final int ROUTE_GROUP_TYPE_UNKNOWN = 0;
	/**
	 * Route group codes kept in mGroupType; setStatus sets CURRENT or FUTURE, and other values
	 * come only from setGroupType or deserialization.
	 */
	public static final int ROUTE_GROUP_TYPE_CURRENT = 1;
	public static final int ROUTE_GROUP_TYPE_FUTURE = 2;
	public static final int ROUTE_GROUP_TYPE_COMPLETE = 3;

	/**
	 * Fixes the stream class id so that streams written by writeObject stay readable after the
	 * class is recompiled.
	 */
	private static final long serialVersionUID = -4000822702042438693L;
	
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mPlanSID;
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
	private String mTripID;
	@IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mStatus; // TripStatus

	@IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
	private DTDateTime mStartTime;
	@IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
	private DTDateTime mEndTime;

	@IgnitionSerializeIndexAnnotation(index = 6, type = IgnitionSerializeType.Interface, actualType = IStopDetail.class)
	private List<IStopDetail> mStops;

	@IgnitionSerializeIndexAnnotation(index = 7, type = IgnitionSerializeType.String, actualType = String.class)
	private String mRouteID;
	@IgnitionSerializeIndexAnnotation(index = 8, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mActualSID;
	@IgnitionSerializeIndexAnnotation(index = 9, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mDriverSID;
	@IgnitionSerializeIndexAnnotation(index = 10, type = IgnitionSerializeType.String, actualType = String.class)
	private String mDriverID;
	@IgnitionSerializeIndexAnnotation(index = 11, type = IgnitionSerializeType.String, actualType = String.class)
	private String mDriverName;
	@IgnitionSerializeIndexAnnotation(index = 12, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mVehicleSID;
	@IgnitionSerializeIndexAnnotation(index = 13, type = IgnitionSerializeType.String, actualType = String.class)
	private String mVehicleID;

	@IgnitionSerializeIndexAnnotation(index = 14, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
	private DTDateTime mActualStartTime;
	@IgnitionSerializeIndexAnnotation(index = 15, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
	private DTDateTime mActualEndTime;
	@IgnitionSerializeIndexAnnotation(index = 16, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
	private DTDateTime mLastModifiedTime;

	@IgnitionSerializeIndexAnnotation(index = 17, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mCargoOption;
	
	/**
	 * Format version of the serialized form; when it is 2 or more, writeObject, readObject and
	 * toString also handle mFormNumbers and mOutboundMessageIds.
	 */
	@IgnitionSerializeIndexAnnotation(index = 18, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mVersion;
	
	/**
	 * Not annotated, but writeObject and readObject still carry this time and mTripAcceptedTime as
	 * epoch values.
	 */
	private DTDateTime mLastTripStatusTime;
	
	private DTDateTime mTripAcceptedTime;
	// </editor-fold>

	// <editor-fold desc="Instance Field" defaultstate="collapsed">
	private String mUnplannedUUID;
	/**
	 * Route group of the trip, one of the ROUTE_GROUP_TYPE constants, written to the stream as an
	 * int.
	 */
	private int mGroupType;
	// </editor-fold>

	/*
	 * serialized only from version 2 on
	 */
	@IgnitionSerializeIndexAnnotation(index = 19, type = IgnitionSerializeType.String, actualType = String.class)
	private String mFormNumbers;
	/**
	 * Serialized after mFormNumbers and written only when mVersion is at least 2.
	 */
	@IgnitionSerializeIndexAnnotation(index = 20, type = IgnitionSerializeType.String, actualType = String.class)
	private List<String> mOutboundMessageIds;

	public TripDetail()
	{
		mUnplannedUUID = null;
	}

	@Override
	public String getID()
	{
		// A planned trip is identified by its plan SID as a decimal string (SID 42 gives "42"); an
		// unplanned trip is identified by its UUID.
		return isPlannedTrip() ? mPlanSID + "" : mUnplannedUUID;
	}

	@Override
	public boolean isPlannedTrip()
	{
		// A trip counts as planned whenever no unplanned UUID is set, so both null and empty mean
		// planned.
		return StringUtils.isEmpty(mUnplannedUUID);
	}

	@Override
	public long getSID()
	{
		return mPlanSID;
	}

	@Override
	public void setSID(long SID)
	{
		mPlanSID = SID;
	}

	@Override
	public String getTripID()
	{
		return mTripID;
	}

	@Override
	public void setTripID(String tripId)
	{
		mTripID = tripId;
	}

	@Override
	public String getRouteID()
	{
		return mRouteID;
	}

	@Override
	public void setRouteID(String routeId)
	{
		mRouteID = routeId;
	}

	@Override
	public byte getStatus()
	{
		return mStatus;
	}

	@Override
	public void setStatus(byte status)
	{
		// The field is set before the group is derived, so the checks below test the new status.
		mStatus = status;

		// Only IN_PROGRESS and QUEUED change the group; any other status leaves mGroupType as it
		// was.
		if (mStatus == TripStatus.IN_PROGRESS)
		{
			mGroupType = ROUTE_GROUP_TYPE_CURRENT;
		} else if (mStatus == TripStatus.QUEUED)
		{
			mGroupType = ROUTE_GROUP_TYPE_FUTURE;
		}
	}

	@Override
	public DTDateTime getStartTime()
	{
		return mStartTime;
	}

	@Override
	public void setStartTime(DTDateTime startTime)
	{
		mStartTime = startTime;
	}

	@Override
	public  DTDateTime getEndTime()
	{
		return mEndTime;
	}

	@Override
	public void setEndTime(DTDateTime endTime)
	{
		mEndTime = endTime;
	}

	@Override
	public List<IStopDetail> getStops()
	{
		return mStops;
	}

	@Override
	public void setStops(List<IStopDetail> stopDetails)
	{
		mStops = stopDetails;
	}

	@Override
	public DTDateTime getActualStartTime()
	{
		return mActualStartTime;
	}

	@Override
	public void setActualStartTime(DTDateTime actualStartTime)
	{
		mActualStartTime = actualStartTime;
	}

	@Override
	public DTDateTime getActualEndTime()
	{
		return mActualEndTime;
	}

	@Override
	public void setActualEndTime(DTDateTime actualEndTime)
	{
		mActualEndTime = actualEndTime;
	}

	@Override
	public DTDateTime getLastModifiedTime()
	{
		return mLastModifiedTime;
	}

	@Override
	public void setLastModifiedTime(DTDateTime lastModifiedTime)
	{
		mLastModifiedTime = lastModifiedTime;
	}

	@Override
	public byte getCargoOption()
	{
		return mCargoOption;
	}

	@Override
	public void setCargoOption(byte option)
	{
		mCargoOption = option;
	}

	@Override
	public String getUnplannedUUID()
	{
		return mUnplannedUUID;
	}

	@Override
	public void setUnplannedUUID(String unplannedUUID)
	{
		mUnplannedUUID = unplannedUUID;
	}

	@Override
	public int getGroupType()
	{
		return mGroupType;
	}

	@Override
	public void setGroupType(int type)
	{
		mGroupType = type;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder("{");
		builder.append("mPlanSID=").append(mPlanSID);
		builder.append(", mTripID=").append(mTripID);
		// Prints the localized status label instead of the raw byte.
		builder.append(", mStatus=").append(TripStatus.statusToString(mStatus));
		builder.append(", mStartTime=").append(mStartTime);
		builder.append(", mEndTime=").append(mEndTime);

		//Append all stops
		builder.append(", mStops={");
		if(mStops != null)
		{
			for (IStopDetail stopDetail : mStops)
			{
				builder.append(stopDetail.toString() + ", ");
			}
		}
		builder.append("}, ");

		builder.append("mRouteID=" + mRouteID + ", ");
		builder.append("mActualSID=" + mActualSID + ", ");
		builder.append("mDriverSID=" + mDriverSID + ", ");
		builder.append("mDriverID=" + mDriverID + ", ");
		builder.append("mDriverName=" + mDriverName + ", ");
		builder.append("mVehicleSID=" + mVehicleSID + ", ");
		builder.append("mVehicleID=" + mVehicleID + ", ");
		builder.append("mActualStartTime=" + mActualStartTime + ", ");
		builder.append("mActualEndTime=" + mActualEndTime + ", ");
		builder.append("mLastModifiedTime=" + mLastModifiedTime + ", ");
		builder.append("mCargoOption=" + mCargoOption + ", ");
		builder.append("mUnplannedUUID=" + StringUtils.notNullStr(mUnplannedUUID) + ", ");
		builder.append("mLastTripStatusTime=" + mLastTripStatusTime + ", ");
		builder.append("mTripAcceptedTime=" + mTripAcceptedTime + ", ");
		
		builder.append("mVersion=" + mVersion);
		
		// Mirrors writeObject: the version 2 fields are printed only when the stream would carry
		// them.
		if(mVersion >= 2)
		{
			builder.append(", ");
			builder.append("mFormNumbers=" + mFormNumbers + ", ");
			//Append all outbound message ids
			builder.append("mOutboundMessageIds={");
			if(mOutboundMessageIds != null)
			{
				for (String id : mOutboundMessageIds)
				{
					builder.append(id + ", ");
				}
			}
			builder.append("}");
		}
		
		builder.append("}");
		return builder.toString();
	}

	@Override
	public int getStopsCount()
	{
		// A missing stop list counts as zero stops, so callers can use this before iterating
		// mStops.
		if(mStops == null)
		{
			return 0;
		}

		return mStops.size();
	}

	@Override
	public IStopDetail getStopDetail(int index)
	{
		if (mStops == null)
		{
			return null;
		}
		// An index past the end gives null rather than an exception.
		if (index >= mStops.size())
		{
			return null;
		}

		return mStops.get(index);
	}

	@Override
	public IStopDetail getStopByUUID(String stopUUID)
	{
		if (StringUtils.isEmpty(stopUUID))
		{
			return null;
		}

		if (mStops == null || mStops.isEmpty())
		{
			return null;
		}

		IStopDetail stopDetail = null;
		for (IStopDetail detail : mStops)
		{
			// Matches on the stop's unplanned UUID and returns the first stop that matches;
			// planned stops with no UUID never match.
			if (stopUUID.equals(detail.getUnplannedUUID()))
			{
				stopDetail = detail;
				break;
			}
		}

		return stopDetail;
	}

	@Override
	public void addUnplannedStop(IStopDetail stop)
	{
		if (stop == null)
		{
			return;
		}

		// The list is created lazily, so the first unplanned stop added to a trip with no stops
		// starts a new list.
		if(mStops == null)
		{
			mStops = new ArrayList<IStopDetail>();
		}

		int nSize = mStops.size();
		// The sequence is one more than the current count, so a trip with 3 stops gives the new
		// stop sequence 4 wherever it is placed.
		int nSequence = nSize + 1;
		stop.setSequence(nSequence);

		// Planned trips insert the stop at the position chosen by TripApplication; unplanned trips
		// append it at the end.
		if(isPlannedTrip())
		{
			int position = TripApplication.getInstance().findUnplannedStopInsertPosition(mStops, stop);
			mStops.add(position, stop);
		} else
		{
			mStops.add(stop);
		}
		// Sets the stop's back-reference to this trip after it is added.
		stop.setTrip(this);

	}

	@Override
	public IActivityDetail getActivityBySID(long nSid)
	{
		// A SID of 0 is taken as no identifier and never matches.
		if(nSid == 0)
		{
			return null;
		}

		if(getStopsCount() == 0)
		{
			return null;
		}

		for (IStopDetail stop : mStops)
		{
			if(stop.getActivities() != null)
			{
				// Searches stops in list order and activities in stop order, and returns the first
				// activity whose SID matches.
				for (IActivityDetail activity : stop.getActivities())
				{
					long nSID = activity.getSID();
					if (nSID == nSid)
					{
						return activity;
					}
				}
			}

		}

		return null;
	}

	@Override
	public IActivityDetail getActivityByUUID(String activityUUID)
	{
		if (StringUtils.isEmpty(activityUUID))
		{
			return null;
		}

		if (getStopsCount() == 0)
		{
			return null;
		}

		for (IStopDetail stop : mStops)
		{
			if(stop.getActivities() != null)
			{
				for (IActivityDetail activity : stop.getActivities())
				{
					// Returns the first activity across all stops whose activity UUID equals the
					// argument.
					if(activityUUID.equals(activity.getActivityUUID()))
					{
						return activity;
					}
				}
			}

		}

		return null;
	}

	/**
	 * Writes fields in a fixed order that readObject must read back exactly. Null strings go
	 * through StringUtils.notNullStr because writeUTF cannot take null, and null times are written
	 * as 0.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeLong(mPlanSID);
		oos.writeUTF(StringUtils.notNullStr(mTripID));
		oos.writeByte(mStatus); // TripStatus

		oos.writeLong(mStartTime == null ? 0 : mStartTime.getTime());
		oos.writeLong(mEndTime == null ? 0 : mEndTime.getTime());

		oos.writeUTF(StringUtils.notNullStr(mRouteID));

		oos.writeLong(mActualSID);

		oos.writeLong(mDriverSID);
		oos.writeUTF(StringUtils.notNullStr(mDriverID));
		oos.writeUTF(StringUtils.notNullStr(mDriverName));
		oos.writeLong(mVehicleSID);
		oos.writeUTF(StringUtils.notNullStr(mVehicleID));

		oos.writeLong(mActualStartTime == null ? 0 : mActualStartTime.getTime());
		oos.writeLong(mActualEndTime == null ? 0 : mActualEndTime.getTime());

		oos.writeLong(mLastModifiedTime == null ? 0 : mLastModifiedTime.getTime());
		oos.writeByte(mCargoOption);

		oos.writeUTF(StringUtils.notNullStr(mUnplannedUUID));
		oos.writeInt(mGroupType);

		oos.writeLong(mLastTripStatusTime == null ? 0 : mLastTripStatusTime.getTime());
		oos.writeLong(mTripAcceptedTime == null ? 0 : mTripAcceptedTime.getTime());
		
		// Stops are written before the version byte, so the version fields come after the stop
		// list in the stream.
		oos.writeObject(mStops);
		
		oos.writeByte(mVersion);
		
		// Form numbers and outbound message ids are written only when mVersion is 2 or more,
		// matching the check in readObject.
		if(mVersion >= 2)
		{
			oos.writeUTF(StringUtils.notNullStr(mFormNumbers));
			oos.writeObject(mOutboundMessageIds);			
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException
	{
		mPlanSID = ois.readLong();
		mTripID = ois.readUTF();
		mStatus = ois.readByte(); // TripStatus

		// Each time is rebuilt from its stored long, so a time written as 0 for null comes back as
		// a DTDateTime built from 0, not as null.
		mStartTime = new DTDateTime(ois.readLong());
		mEndTime = new DTDateTime(ois.readLong());

		mRouteID = ois.readUTF();

		mActualSID = ois.readLong();

		mDriverSID = ois.readLong();
		mDriverID = ois.readUTF();
		mDriverName = ois.readUTF();
		mVehicleSID = ois.readLong();
		mVehicleID = ois.readUTF();

		mActualStartTime = new DTDateTime(ois.readLong());
		mActualEndTime = new DTDateTime(ois.readLong());

		mLastModifiedTime = new DTDateTime(ois.readLong());
		mCargoOption = ois.readByte();

		// readUTF never returns null, so a UUID that was null on write comes back as the string
		// that notNullStr wrote, and isPlannedTrip treats it according to StringUtils.isEmpty.
		mUnplannedUUID = ois.readUTF();
		mGroupType = ois.readInt();
		mLastTripStatusTime = new DTDateTime(ois.readLong());
		mTripAcceptedTime = new DTDateTime(ois.readLong());

		mStops = (List<IStopDetail>) ois.readObject();

		// Stops deserialize separately, so each one is pointed back at this trip again.
		if (mStops != null)
		{
			for (IStopDetail stopDetail : mStops)
			{
				stopDetail.setTrip(this);
			}
		}
		
		// The version is read only after the stops, and it decides whether the two extra fields
		// follow.
		mVersion = ois.readByte();
		
		if(mVersion >= 2)
		{
			mFormNumbers = ois.readUTF();
			mOutboundMessageIds = Objects.<List<String>> uncheckedCast(ois.readObject());
		}
	}

	@Override
	public int compareTo(ITripDetail another)
	{
		DTDateTime start = this.getStartTime();
		DTDateTime another_start = another.getStartTime();

		// A start time counts as missing when DTUtils.isEmptyTime reports it empty or it equals
		// IgnitionGlobals.NONE_DATE_TIME. If both trips lack one, an error is logged and they
		// compare equal.
		if ((DTUtils.isEmptyTime(start) || start.isEq(IgnitionGlobals.NONE_DATE_TIME)) && (DTUtils.isEmptyTime(another_start) || another_start.isEq(IgnitionGlobals.NONE_DATE_TIME)))
		{
			SysLog.error(SysLog.SL_MODULE_TRIP, "TripDetail", "Sort the trips by plan start time error with 'null start time'.", null);
			return 0;
		}
		else if ((DTUtils.isEmptyTime(start) || start.isEq(IgnitionGlobals.NONE_DATE_TIME)) && !(DTUtils.isEmptyTime(another_start) || another_start.isEq(IgnitionGlobals.NONE_DATE_TIME)))
		{
			// A trip with no start time sorts before one that has a start time.
			return -1;
		}
		else if (!(DTUtils.isEmptyTime(start) || start.isEq(IgnitionGlobals.NONE_DATE_TIME)) && (DTUtils.isEmptyTime(another_start) || another_start.isEq(IgnitionGlobals.NONE_DATE_TIME)))
		{
			return 1;
		}
		else
		{
			// When both start times exist, the earlier start comes first and equal times compare
			// as 0.
			if (start.isLess(another_start))
			{
				return -1;
			}
			else if (start.isGreater(another_start))
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}

	@Override
	public long getActualSID()
	{
		return mActualSID;
	}

	@Override
	public void setActualSID(long sid)
	{
		mActualSID = sid;
	}

	@Override
	public boolean isCompleted()
	{
		return (mStatus == TripStatus.COMPLETED);
	}

	@Override
	public boolean isInProgress()
	{
		return (mStatus == TripStatus.IN_PROGRESS);
	}

	/**
	 * if the trip is active: IN_PROGRESS or QUEUED then return true else
	 * return false
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isActive()
	{
		// Only QUEUED and IN_PROGRESS count as active, the same two statuses that setStatus maps
		// to route groups.
		return (mStatus == TripStatus.IN_PROGRESS || mStatus == TripStatus.QUEUED);
	}

	@Override
	public boolean areAllStopsCompleted()
	{
		// With no stops, or an empty list, the result is true. Otherwise the first active stop
		// gives false.
		if (mStops != null && !mStops.isEmpty())
		{
			for (IStopDetail stop : mStops)
			{
				if (stop.isActive())
				{
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean areAllNoneMallStopsCompletedBetween(IStopDetail former,
			IStopDetail latter)
	{
		if (former == null || latter == null)
		{
			return false;
		}

		int formerIndex = -1;
		int latterIndex = -1;
		// Stops are matched by SID. If several stops share a SID, the last matching index wins.
		for (int i = 0; i < mStops.size(); i++)
		{
			if (mStops.get(i).getSID() == former.getSID())
			{
				formerIndex = i;
			}
			if (mStops.get(i).getSID() == latter.getSID())
			{
				latterIndex = i;
			}
		}

		if (formerIndex == -1 || latterIndex == -1)
		{
			return false;
		}

		// Only stops strictly between the two indices are checked, so former at index 1 and latter
		// at 4 checks indices 2 and 3, and adjacent stops give true.
		for (int i = Math.min(formerIndex, latterIndex) + 1; i < Math.max(
				formerIndex, latterIndex); i++)
		{
			// A stop at the same site as either end stop is skipped. Any other stop that is not
			// complete makes the result false.
			if (mStops.get(i).getSiteID() != null &&
					(mStops.get(i).getSiteID().equals(former.getSiteID()) || mStops.get(i)
							.getSiteID().equals(latter.getSiteID())))
			{
				continue;
			} else if (!mStops.get(i).isComplete())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public long getDriverSID()
	{
		return mDriverSID;
	}

	@Override
	public void setDriverSID(long driverSID)
	{
		mDriverSID = driverSID;
	}

	@Override
	public String getDriverId()
	{
		return mDriverID;
	}

	@Override
	public void setDriverId(String driverId)
	{
		mDriverID = driverId;
	}

	@Override
	public String getDriverName()
	{
		return mDriverName;
	}

	@Override
	public void setDriverName(String driverName)
	{
		mDriverName = driverName;
	}

	@Override
	public long getVehicleSID()
	{
		return mVehicleSID;
	}

	@Override
	public void setVehicleSID(long vehicleSID)
	{
		mVehicleSID = vehicleSID;
	}

	@Override
	public String getVehicleID()
	{
		return mVehicleID;
	}

	@Override
	public void setVehicleID(String vehicleID)
	{
		mVehicleID = vehicleID;
	}

	@Override
	public String getFormNumbers()
	{
		return mFormNumbers;
	}

	@Override
	public List<String> getOutboundMessageIds()
	{
		return mOutboundMessageIds;
	}

	@Override
	public DTDateTime getLastTripStatusTime()
	{
		return mLastTripStatusTime;
	}

	@Override
	public void setLastTripStatusTime(DTDateTime lastTripStatusTime)
	{
		mLastTripStatusTime = lastTripStatusTime;
	}

	@Override
	public DTDateTime getTripAcceptedTime()
	{
		return mTripAcceptedTime;
	}

	@Override
	public void setTripAcceptedTime(DTDateTime tripAcceptedTime)
	{
		mTripAcceptedTime = tripAcceptedTime;
	}
}
