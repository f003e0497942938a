/*
 * Adapts a trip's stops into one category row and binds each stop row with two text lines, a dial
 * button and a map button. initListItemsData wraps every stop in a single StopCategoryListItem,
 * and setHolderViewValue styles each row and attaches its click listeners on every bind. The dial
 * button checks the third-line text as a phone number and checks the device's telephony before it
 * opens the dialer. Depending on configuration, the map button either opens TripMapDetailActivity
 * focused on that stop or sends the stop's address and coordinates to the preferred navigator.
 * Failures show as one-button warning dialogs posted to the current view, or are only logged.
 */
package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.navigator.contract.INavigatorProvider;
import com.dorderix.navigator.contract.NavigationInformation;
import com.dorderix.navigator.contract.NavigatorAction;
import com.dorderix.navigator.contract.NavigatorResultCodes;
import com.dorderix.navigator.contract.entities.Address;
import com.dorderix.navigator.contract.entities.Coordinate;
import com.dorderix.navigator.contract.entities.Destination;
import com.dorderix.navigator.contract.entities.ServiceLocation;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.view.TripMapDetailActivity;
import com.pelrarel.ignition.application.trip.view.entity.StopCategoryListItem;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Class for trip stop category list adapter
 *
 */
public class StopCategoryListAdapter extends CommonCategoryListAdapter
{
    //Key =====================================================================
    private static final String LOG_TAG                = "StopCategoryListAdapter";
    /**
     * URI scheme put in front of the stop's number so ACTION_DIAL receives a tel URI; for example
     * 5550100 becomes tel:5550100.
     */
    private static final String PHONE_CALL_PREFIX      = "tel:";

    //Constructor =============================================================
    public StopCategoryListAdapter(Context context, ITripDetail data)
    {
        super(context, data);
        
    }

    /**
     * Narrows the stored data to ITripDetail; the cast holds while the data is still the trip
     * given to the constructor, and throws ClassCastException if data of another type has been
     * stored since.
     */
    @Override
    public ITripDetail getData() {
    	return (ITripDetail)super.getData();
    }

    /**
     * Adds nothing when the trip is null or has no stops, which leaves the list empty; otherwise
     * one StopCategoryListItem wraps the whole stop list, so each call adds exactly one entry.
     */
    @Override
    protected void initListItemsData()
    {
        if (getData() != null && getData().getStopsCount() != 0)
        {
            List<IStopDetail> stops = getData().getStops();
            StopCategoryListItem stopItem = new StopCategoryListItem(getContext(), stops);
            getListData().add(stopItem);

        }
    }


    /**
     * Binds one row. The superclass binding runs first, so every visibility, text and color set
     * here overrides it. Category rows only get the layout and text switches; stop rows also get
     * their key texts, the dial button and, when mapping is allowed, the map button.
     */
    @Override
    protected void setHolderViewValue(int itemType, ViewHolder holder, final TripCommonListItem tripCommonListItem, int position)
    {
        super.setHolderViewValue(itemType, holder, tripCommonListItem, position);

        // Title text is made white on every row, before the type-specific visibility below decides
        // whether it shows at all.
        holder.getTitleTextView().setTextColor(ContextCompat.getColor(getContext(), R.color.COMMON_FONT_COLOR_WHITE));

        // A category row is hidden entirely when it is the only entry in the list (size 1); with
        // two or more entries it shows. Both branches set visibility explicitly, so a reused
        // holder does not keep the state of a previous row.
        if (itemType == TYPE_CATEGORY_ITEM && getListData().size() == 1)
        {
            holder.getItemLayout().setVisibility(View.GONE);
        }
        else
        {
            holder.getItemLayout().setVisibility(View.VISIBLE);
        }

        // Category rows show neither title nor value text; only stop rows below get their extra
        // lines filled.
        if (itemType == TYPE_CATEGORY_ITEM)
        {
            holder.getTitleTextView().setVisibility(View.GONE);
            holder.getValueTextView().setVisibility(View.GONE);
        }
        else
        {
            holder.getTitleTextView().setVisibility(View.VISIBLE);
            holder.getValueTextView().setVisibility(View.VISIBLE);

            holder.getSecondLineTextViewLayout().setVisibility(View.VISIBLE);
            holder.getSecondKeyTextView().setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the value view's space in the layout, while only
            // the key text from getLeftFirst is shown.
            holder.getSecondValueTextView().setVisibility(View.INVISIBLE);
            holder.getSecondKeyTextView().setText(tripCommonListItem.getLeftFirst());
            holder.getSecondKeyTextView().setTextColor(ContextCompat.getColor(getContext(), R.color.TRIP_FONT_COLOR));

            holder.getThirdLineTextViewLayout().setVisibility(View.VISIBLE);
            holder.getThirdKeyTextView().setVisibility(View.VISIBLE);
            holder.getThirdValueTextView().setVisibility(View.INVISIBLE);
            // This third-line key text is the same getLeftSecond value that the dial button below
            // treats as the phone number.
            holder.getThirdKeyTextView().setText(tripCommonListItem.getLeftSecond());
            holder.getThirdKeyTextView().setTextColor(ContextCompat.getColor(getContext(), R.color.TRIP_FONT_COLOR));

            holder.getListItemRightPartLayoutBottom().setVisibility(View.VISIBLE);
            // setOnClickListener replaces any earlier listener, so on a reused holder the click
            // always acts on the item bound last.
            holder.getListItemRightPartLayoutBottomLeftImageButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Any exception from the checks or from startActivity, such as
                    // ActivityNotFoundException when no app handles ACTION_DIAL, is only logged
                    // and no dialog is shown.
                    try
                    {
                        //confirm that the phone number is not empty
                        if (StringUtils.isEmpty(tripCommonListItem.getLeftSecond()))
                        {
                            // An empty number ends the click here with a one-button warning posted
                            // to whichever view is current, instead of opening the dialer with a
                            // bare tel URI.
                            final String title = getContext().getString(R.string.msg_warn_txt_big);
                            final String content = getContext().getString(R.string.trip_no_telephone_number);
                            AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                            {
                                @Override
                                public void execute(IBaseContract.View view)
                                {
                                    (view).startDialogBox(title, content, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, null, null);
                                }
                            });
                            return;
                        }
                        // confirm that phone can dial and call voice
                        TelephonyManager telphNyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        // Dialing is refused when the telephony service is unavailable, when the
                        // device reports no phone type, or when no SIM is present; each case shows
                        // the same voice-calling warning and returns.
                        if (telphNyManager == null || telphNyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || telphNyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
                        {
                            final String title = getContext().getString(R.string.msg_warn_txt_big);
                            final String content = getContext().getString(R.string.trip_voice_calling_not_supported);
                            AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                            {
                                @Override
                                public void execute(IBaseContract.View view)
                                {
                                    (view).startDialogBox(title, content, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, null, null);
                                }
                            });
                            return;
                        }
                        // ACTION_DIAL opens the dialer with the number filled in and leaves
                        // placing the call to the user.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(PHONE_CALL_PREFIX + tripCommonListItem.getLeftSecond()));
                        getContext().startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Logger.get().e(LOG_TAG, e.toString());
                    }
                }
            });

            // The map button gets a listener only when the trip module allows mapping; otherwise
            // it is taken out of the layout with GONE.
            if (Config.getInstance().getTripModule().isAllowMapping())
            {
                holder.getListItemRightPartLayoutBottomRightImageButton().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            // Exceptions from building the intent or calling the navigator are
                            // logged without a dialog; this includes a ClassCastException in the
                            // navigator branch when the item's data is not a StopDetail.
                            startTripMapDetailView(tripCommonListItem);
                        }
                        catch(Exception e)
                        {
                            Logger.get().e(LOG_TAG, e.toString());
                        }
                    }
                });
            }
            else
            {
                holder.getListItemRightPartLayoutBottomRightImageButton().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the map for one stop row. When Google Play services are allowed, it launches
     * TripMapDetailActivity with the whole trip and the stop to focus. Otherwise it hands a single
     * destination to the preferred navigator and warns the user when the result is not Success.
     */
    private void startTripMapDetailView(TripCommonListItem tripCommonListItem)
    {
        //Use the map activity when Google Play Services may be used
        if (Config.getInstance().getMessagingModule().isAllowUseGooglePlayService())
        {
            ITripDetail tripDetail = getData();
            // indexOf compares the row's data with the trip's stops using equals; a stop missing
            // from the list gives -1, which is passed on unchanged as the focus index.
            int focusStopIndex = tripDetail.getStops().indexOf(tripCommonListItem.getData());

            Intent intent = new Intent(getContext(), TripMapDetailActivity.class);
            // The whole trip is sent so the map has every stop, the index picks the stop to focus,
            // and the new-route flag is always true here.
            intent.putExtra("com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_MARKERS_DATA", tripDetail);
            intent.putExtra("com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_MARKERS_FOCUS_STOP_INDEX", focusStopIndex);
            intent.putExtra("com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_IS_NEW_ROUTE", true);
            getContext().startActivity(intent);
        }
        else
        {
            //Navigate to stop location
            GpsLocation stopGpsLocation = ((StopDetail) tripCommonListItem.getData()).getStopGeoLocation();

            // A stop without a geo location does not abort navigation; it falls back to a
            // Coordinate made by the no-argument constructor.
            Coordinate coordinate = (stopGpsLocation != null ? new Coordinate(stopGpsLocation.getLatitude(), stopGpsLocation.getLongitude()) : new Coordinate());
            StopDetail stopDetail = (StopDetail) tripCommonListItem.getData();
            // Only street address, city, state and zip code are filled; the remaining Address
            // slots are passed as null.
            Address destinationAddress = new Address(stopDetail.getAddress(), null, stopDetail.getCity(),
                    null, stopDetail.getState(), null, stopDetail.getZipCode());
            ServiceLocation destination = new ServiceLocation(null, ((StopDetail) tripCommonListItem.getData()).getSiteName(), null,
                    destinationAddress, coordinate);
            NavigationInformation information = new NavigationInformation(new Destination(destination), NavigatorAction.Navigate);
            // The navigator is resolved from the container on every click, so the preferred
            // navigator is looked up again each time rather than kept.
            NavigatorResultCodes result = Container.getInstance().resolve(INavigatorProvider.class)
                    .getPreferredNavigator(getContext()).navigateToLocation(getContext(), information);

            // Any result other than Success both shows the mapping-failure dialog and logs the
            // result code name.
            if (result != NavigatorResultCodes.Success)
            {
                final String title = getContext().getString(R.string.schedule_stop_mapping_fail_title);
                final String content = getContext().getString(R.string.schedule_stop_mapping_fail_content);
                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        (view).startDialogBox(title, content, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, null, null);
                    }
                });
                Logger.get().e(LOG_TAG, "Could not start navigator, failure code: " + result.name());
            }
        }
    }
}
