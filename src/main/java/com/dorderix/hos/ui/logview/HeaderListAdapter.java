/*
 * Shows description/value string pairs as two-column rows in an Android list view, recycling row
 * views through a holder kept in each view's tag. The constructor reads login, vehicle and HOS
 * configuration to decide inspection mode, and keeps the active driver's log. Callers hand rows to
 * setHeaderList and may then call applyCarrierInspectionMode, which cuts the carrier, address and
 * DOT rows down to their first text line. It picks those row positions by whether the last
 * operating zone was Canadian. Neither method notifies data-set observers.
 */
package com.dorderix.hos.ui.logview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.ui.R;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;

import java.util.ArrayList;
import java.util.List;

/**
 *  Header list adapter for the log view.
 */
@SuppressWarnings("all")
public class HeaderListAdapter extends BaseAdapter {

    /**
     * Marks a row that does not exist; CAN_DOT holds this value, so Canadian inspection mode trims
     * only the carrier and address rows.
     */
    private static final int NO_HEADER_INDEX = -1;
    /**
     * Fixed positions in the header list. The list given to setHeaderList must be longer than the
     * largest position used for its zone (9 rows for US, 22 for Canadian), or
     * applyCarrierInspectionMode throws IndexOutOfBoundsException.
     */
    private static final int US_CARRIER = 3;
    private static final int US_ADDRESS = 4;
    private static final int US_DOT = 8;
    private static final int CAN_CARRIER = 19;
    private static final int CAN_ADDRESS = 21;
    private static final int CAN_DOT = -1;

    private final LayoutInflater mInflater;
    private List<Pair<String, String>> mHeader;

    private final IPortableIoC mContainer;
    private final IDriverLogManager driverLogManager;
    private final LoginApplication loginApplication = LoginApplication.getInstance();
    private final boolean isPrimaryDriverActive;
    private final IDriverLog mDriverLog;
    private final VehicleApplication vehicleApplication;
    private final LinkedObc linkedObc;
    private final String mDriverId;
    private final boolean isEldVehicle;
    private final boolean isAobrdCompany;

    /**
     * Inspection mode allows the display of only the first line of a multiple-line address.
     */
    private static boolean mIsInspectionMode;

    /**
     * The Class ViewHolder.
     */
    private static class ViewHolder {

        /** The m description text view. */
        public TextView mDescriptionTextView;

        /** The m value text view. */
        public TextView mValueTextView;
    }

    /**
     * Instantiates a new header list adapter.
     *
     * @param context
     *            the context
     */
    public HeaderListAdapter(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeader = new ArrayList<Pair<String, String>>();
        mContainer = Container.getInstance();
        driverLogManager = mContainer.resolve(IDriverLogManager.class);

        // Primary or co-driver is picked once here; the driver log and the driver id used for the
        // HOS module config both follow this choice and do not change later.
        isPrimaryDriverActive = loginApplication.isPrimaryDriverActive();
        mDriverLog = driverLogManager.getDriverLog(isPrimaryDriverActive);
        vehicleApplication = VehicleApplication.getInstance();
        linkedObc = VehicleApplication.getLinkedObc();
        // vehicle state flag for a linked ELD vehicle
        isEldVehicle = vehicleApplication.isInState(8192) && linkedObc.isEldVehicle();

        mDriverId = loginApplication.getDriverSession(isPrimaryDriverActive).getDriverId();
        isAobrdCompany =  Config.getInstance().getHosModule(mDriverId).isAobrdHostMode();

        // This writes the static flag, so building any adapter resets the mode for all instances
        // and overrides an earlier setInspectionMode call.
        mIsInspectionMode = isEldVehicle && !isAobrdCompany;
    }

    /**
     * Called to fill the header when it's necessary.
     *
     * @param list
     *            the new header list
     */
    public void setHeaderList(List<Pair<String, String>> list) {
        // Copies the list, so the row replacements made by applyFirstLineAtPosition change only
        // this adapter's copy and never the caller's list.
        mHeader = new ArrayList<Pair<String, String>>(list);
    }

    /**
     * Apply inspection mode to a copy of the raw data.
     */
    public void applyCarrierInspectionMode() {
        // if inspection mode, use first line of address
        if (mIsInspectionMode) {
            // Uses the driver log captured in the constructor. Calling this method again is
            // harmless, because a first line has no newline left to cut.
            boolean isOperatingZoneCanadian = mDriverLog.isLastOperatingZoneCanadian();
            int carrierIndex = (isOperatingZoneCanadian ? CAN_CARRIER : US_CARRIER);
            int addressIndex = (isOperatingZoneCanadian ? CAN_ADDRESS : US_ADDRESS);
            int dotIndex = (isOperatingZoneCanadian ? CAN_DOT : US_DOT);

            applyFirstLineAtPosition(carrierIndex);
            applyFirstLineAtPosition(addressIndex);
            if (dotIndex != NO_HEADER_INDEX) {
                applyFirstLineAtPosition(dotIndex);
            }
        }
    }

    private void applyFirstLineAtPosition(int position) {
        Pair<String, String> header = mHeader.get(position);
        // Pair is immutable, so a new pair with the same description and the trimmed value
        // replaces the old one; a null value would throw in getFirstLine.
        Pair<String, String> modifiedHeader = new Pair<String, String>(header.first, getFirstLine(header.second));
        mHeader.set(position, modifiedHeader);
    }

    private static String getFirstLine(String text) {
        // Example: for "Line A" + newline + "Line B" the newline is at index 6, so substring(0, 6)
        // gives "Line A"; text without a newline comes back whole.
        int i = text.indexOf('\n');
        if (i >= 0) {
            return text.substring(0, i);
        }
        return text; // only one line
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mHeader.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mHeader.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the hash of the description text rather than the position, so a row keeps its
        // id when rows shift.
        return mHeader.get(position).first.hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its two
        // text views are cached in a ViewHolder tag; recycled rows reuse the tag and skip
        // findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.log_view_header_list_item, null);
            holder = new ViewHolder();
            holder.mDescriptionTextView = (TextView)convertView.findViewById(R.id.log_view_header_description);
            holder.mValueTextView = (TextView)convertView.findViewById(R.id.log_view_header_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.mDescriptionTextView.setText(mHeader.get(position).first);
        holder.mValueTextView.setText(mHeader.get(position).second);
        return convertView;
    }
    
    /**
     * Toggles inspection mode to the specified value.
     * @param enabled 
     *          state to set
     */
    public static void setInspectionMode(boolean enabled) {
        mIsInspectionMode = enabled;
    }
}
