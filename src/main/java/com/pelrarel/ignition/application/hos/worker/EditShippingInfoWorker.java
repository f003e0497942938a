package com.pelrarel.ignition.application.hos.worker;

import android.content.Context;
import android.os.AsyncTask;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.EditShippingInfoRequest;
import com.pelrarel.ignition.http.response.EditShippingInfoResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sends shipping edits to the host for the primary driver and, when a co-driver is logged in, for
 * the co-driver too. The local shipping list changes only after every request that was sent has
 * succeeded.
 */
public class EditShippingInfoWorker extends AsyncTask<Void, Void, EditShippingInfoWorker.Result>
{
	private static final String LOG_TAG = EditShippingInfoWorker.class.getSimpleName();

	private final Context mContext;
	private final List<ShippingPair> mShippingPairs;
	private final IEditShippingInfoListener mListener;

	public EditShippingInfoWorker(Context context, List<ShippingPair> shippingPairs, IEditShippingInfoListener listener)
	{
		mContext = context;
		mShippingPairs = shippingPairs;
		mListener = listener;
	}

	@Override
	protected void onPostExecute(Result result)
	{
		super.onPostExecute(result);

		// The listener may be null. In that case the result is dropped, but the local list has
		// already been updated in doInBackground.
		if (mListener != null)
		{
			if (result.isSuccess())
			{
				mListener.onEditShippingInfoSuccess(result.isDeleteOnly());
			}
			else
			{
				mListener.onEditShippingInfoFailure(result.getResponseStatus());
			}
		}
	}

	@Override
	protected Result doInBackground(Void... params)
	{
		/*
		 Send an edit shipping info request to host to update the shipping info
		 on the host for the primary driver.
		 */
		List<Shipping> ioPrimaryShippings = new ArrayList<>();
		for (ShippingPair shippingPair : mShippingPairs)
		{
			ioPrimaryShippings.add(shippingPair.getCachedShipping());
		}
		EditShippingInfoRequest primaryRequest = new EditShippingInfoRequest(
				UUID.randomUUID().toString(),
				DeviceSession.getInstance().getCompanyId(),
				DeviceSession.getInstance().getDeviceId(),
				LoginApplication.getInstance().getDriverId(),
				VehicleApplication.getLinkedVehicleSid());
		primaryRequest.setShipping(ioPrimaryShippings);

		EditShippingInfoResponse primaryResponse = new EditShippingInfoResponse();
		Logger.get().d(LOG_TAG, "Sending edit shipping info request to host for the primary driver.");
		// A status of 0 counts as success. Any other status, or a failed send, returns a failure
		// carrying that status, and local state is left unchanged.
		if (primaryRequest.send(primaryResponse) && primaryResponse.getResponseStatus() == 0)
		{
			Logger.get().d(LOG_TAG, "Successfully updated the shipping info on the host for the primary driver.");

			EditShippingInfoResponse.SidClientIdPair[] ioCoResponseSids = null;

			/*
			Send an edit shipping info request to host to update the shipping info
			on the host for the co-driver, if one is logged in.
			 */
			List<Shipping> oCoDriverShippings = new ArrayList<>();
			if (LoginApplication.getInstance().isCoLogin())
			{
				for (ShippingPair shippingPair : mShippingPairs)
				{
					// The co-driver records are clones, so changing their opt, SID or time does
					// not touch the primary driver's cached records.
					Shipping shipping = shippingPair.getCachedShipping().clone();
					byte shippingOpt = shipping.getOpt();
					if (shippingOpt == Shipping.OPT.EDIT.mV)
					{
						Shipping existingShipping = ShippingList.getInstance().getShippingByClientId(shipping.getClientId(), false);
						// An edit whose client ID is not found in the list is sent to the
						// co-driver as a new record with the current time.
						if (existingShipping == null)
						{
							/*
							If the shipping instance returned to the application is an existing shipping instance from the co-driver
							log created by the driver, then the generated client ID will not match the generated client ID for any of
							the entries in the shipping list. In this case, we
								- set the opt back to ADD as we do not want to send an edit request to the host
								- update the time to be now
							 */
							shipping.setOpt(Shipping.OPT.ADD);
							shipping.setTime(DTDateTime.now());
						}
						else
						{
							shipping.setSid(existingShipping.getSid());
						}
					}
					else if (shippingOpt == Shipping.OPT.DEL.mV)
					{
						Shipping existingShipping = ShippingList.getInstance().getShippingByClientId(shipping.getClientId(), false);
						// A delete that has no matching list entry is left out of the co-driver
						// request and also out of the later local co-driver updates.
						if (existingShipping == null)
						{
							/*
							this will only happen if we trying to delete an existing shipping instance from the co-driver
							log and that shipping instance is not present in the shipping list for that log. this should
							never happen but we need to handle it accordingly. we can ignore it accordingly.
							 */
							continue;
						}

						/*
						 set the SID to be the value of the SID for the co-driver's log. setting
						 this value guarantees that the co-driver log will be updated accordingly
						 */
						shipping.setSid(existingShipping.getSid());
					}
					else
					{
						/*
						 any other record is sent as a new one, so the SID is cleared to 0
						 */
						shipping.setSid(0L);
					}
					oCoDriverShippings.add(shipping);
				}

				// When every co-driver record was skipped, no co-driver request is sent and
				// ioCoResponseSids stays null.
				if (!oCoDriverShippings.isEmpty())
				{
					EditShippingInfoRequest coRequest = new EditShippingInfoRequest(
							UUID.randomUUID().toString(),
							DeviceSession.getInstance().getCompanyId(),
							DeviceSession.getInstance().getDeviceId(),
							LoginApplication.getInstance().getCoDriverId(),
							VehicleApplication.getLinkedVehicleSid());
					coRequest.setShipping(oCoDriverShippings);

					EditShippingInfoResponse coResponse = new EditShippingInfoResponse();
					Logger.get().d(LOG_TAG, "Sending edit shipping info request to host for co-driver.");
					if (coRequest.send(coResponse) && coResponse.getResponseStatus() == 0)
					{
						Logger.get().d(LOG_TAG, "Successfully updated the shipping info on the host for the co-driver");

						ioCoResponseSids = coResponse.getSidClientIdPairs();
					}
					else
					{
						Logger.get().d(LOG_TAG, "Failed to update the shipping info on the host for the co-driver. Code: " + coResponse.getResponseStatus());
						// Returning here means the primary host update has already succeeded, but
						// the local list is not updated for either driver.
						return new Result(false, false, coResponse.getResponseStatus());
					}
				}
			}

			/*
			Shipping info update was successful so go ahead and update our local shipping list.
			Step 1 is create a proper shipping list from the updated shipping list.
			 */
			EditShippingInfoResponse.SidClientIdPair[] primaryShippingManifestPairs = primaryResponse.getSidClientIdPairs();
			// The host returns SIDs for added records. These are matched by client ID and applied
			// only to ADD records before they are cloned into the list.
			if (primaryShippingManifestPairs != null)
			{
				Logger.get().d(LOG_TAG, "Updating the primary driver SID client ID pairs...");

				for (EditShippingInfoResponse.SidClientIdPair clientIdPair : primaryShippingManifestPairs)
				{
					final int clientId = clientIdPair.getClientId();
					for (ShippingPair shippingPair : mShippingPairs)
					{
						Shipping shipping = shippingPair.getCachedShipping();
						if (shipping.getOpt() == Shipping.OPT.ADD.mV && clientId == shipping.getClientId())
						{
							shipping.setSid(clientIdPair.getSid());
						}
					}
				}
			}

			Logger.get().d(LOG_TAG, "Updating the primary driver shipping pairs..");
			// This stays true only when no ADD or EDIT record exists for either driver. An empty
			// pair list therefore also counts as delete-only.
			boolean ioIsDeleteOnly = true;
			for (ShippingPair shippingPair : mShippingPairs)
			{
				Shipping shipping = shippingPair.getCachedShipping();
				byte opt = shipping.getOpt();
				if (opt == Shipping.OPT.ADD.mV)
				{
					ShippingList.getInstance().add(shipping.clone(), true);
					ioIsDeleteOnly = false;
				}
				else if (opt == Shipping.OPT.DEL.mV)
				{
					// Deletes and edits act on the live list instance held by the pair, not on the
					// dialog's cached copy.
					ShippingList.getInstance().remove(shippingPair.getShipping(), true);
				}
				else if (opt == Shipping.OPT.EDIT.mV)
				{
					ShippingList.getInstance().edit(shippingPair.getShipping(), shipping.getShipperInfo(), shipping.getCommodity(), true);
					ioIsDeleteOnly = false;
				}
			}

			if (ioCoResponseSids != null)
			{
				Logger.get().d(LOG_TAG, "Updating the co-driver SID client ID pairs...");

				for (EditShippingInfoResponse.SidClientIdPair clientIdPair : ioCoResponseSids)
				{
					final int clientId = clientIdPair.getClientId();
					// The SIDs are matched against the co-driver clones, so the host's co-driver
					// SIDs are never applied to the primary records.
					for (Shipping shipping : oCoDriverShippings)
					{
						if (shipping.getOpt() == Shipping.OPT.ADD.mV && clientId == shipping.getClientId())
						{
							shipping.setSid(clientIdPair.getSid());
						}
					}
				}
			}

			Logger.get().d(LOG_TAG, "Updating the co-driver shipping list..");
			for (Shipping shipping : oCoDriverShippings)
			{
				byte opt = shipping.getOpt();
				if (opt == Shipping.OPT.ADD.mV)
				{
					ShippingList.getInstance().add(shipping.clone(), false);
					ioIsDeleteOnly = false;
				}
				else if (opt == Shipping.OPT.DEL.mV)
				{
					ShippingList.getInstance().remove(shipping, false);
				}
				else if (opt == Shipping.OPT.EDIT.mV)
				{
					ShippingList.getInstance().edit(shipping, shipping.getShipperInfo(), shipping.getCommodity(), false);
					ioIsDeleteOnly = false;
				}
			}
			// A single save persists the primary and co-driver changes together, after both have
			// been applied.
			ShippingList.getInstance().save();

			// When only deletions were made, record a remark in the driver log
			if (ioIsDeleteOnly)
			{
				IPortableIoC container = Container.getInstance();
				IDriverLogUtils driverLogUtils = container.resolve(IDriverLogUtils.class);
				IDriverLogManager driverLogManager = container.resolve(IDriverLogManager.class);

				final String remark = mContext.getString(R.string.hos_shipping_info_title_deleted_by_driver,
						LoginApplication.getInstance().getDriverName());
				// The remark is written only to the primary driver's log, using the primary
				// driver's name.
				driverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLogManager.getDriverLog(),
						2, remark);
			}

			return new Result(true, ioIsDeleteOnly, primaryResponse.getResponseStatus());
		}
		else
		{
			Logger.get().d(LOG_TAG, "Failed to update the shipping info on the host for the primary driver. Code: " + primaryResponse.getResponseStatus());
			return new Result(false, false, primaryResponse.getResponseStatus());
		}
	}

	public static class Result
	{
		private final boolean mIsSuccess;
		private final boolean mIsDeleteOnly;
		private final int mResponseStatus;

		public Result(boolean isSuccess, boolean isDeleteOnly, int responseStatus)
		{
			mIsSuccess = isSuccess;
			mIsDeleteOnly = isDeleteOnly;
			mResponseStatus = responseStatus;
		}

		public boolean isSuccess()
		{
			return mIsSuccess;
		}

		public boolean isDeleteOnly()
		{
			return mIsDeleteOnly;
		}

		public int getResponseStatus()
		{
			return mResponseStatus;
		}
	}

	/**
	 * Pairs the dialog's working copy, which holds the opt and the new values, with the list
	 * instance that the change applies to.
	 */
	public static class ShippingPair
	{
		/*
		When we launch the shipping info dialog, we pass a clone of the shipping info of the log entry clicked. Then,
		when we add/edit/delete a record, that copy is modified accordingly. As we want the application to reflect
		the changes, we must perform the add/edit/delete on the actual Shipping instance in the Shipping List.
		 */
		private final Shipping mCacheShipping;
		private final Shipping mShipping;

		public ShippingPair(Shipping cacheShipping, Shipping shipping)
		{
			mCacheShipping = cacheShipping;
			mShipping = shipping;
		}

		public Shipping getCachedShipping()
		{
			return mCacheShipping;
		}

		public Shipping getShipping()
		{
			return mShipping;
		}
	}

	public interface IEditShippingInfoListener
	{
		void onEditShippingInfoSuccess(boolean isDeleteOnly);
		void onEditShippingInfoFailure(int responseStatus);
	}
}
