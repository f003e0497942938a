/*
 * Shows the load entries and trailer hook/drop pairs of the main driver's log for one selectable
 * log day, and lets the user add, edit or delete them through dialogs. refresh() starts a
 * RetrieveLoadDataTask, which builds a LoadData off the UI thread and passes it back to
 * displayData. displayData fills the two list adapters and keeps the result in mData for later
 * clicks. mSelectedDayStartUtc decides which path a write takes. On the current day, writes go
 * through ShippingList, InspectionState and the DVIR application. On a past day, they go straight
 * into the driver log and a DriverLogDataChanged event is posted. When a co-driver log exists,
 * some edits are repeated on it in the background.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.edit.IRemarkDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.dvir.util.HookAndDrop;
import com.pelrarel.ignition.application.dvir.util.TrailerListProcessor;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.util.ViewLayoutUtils;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Trailer;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This view shows a list of load info's and trailer hooks for the current Driver Log.
 */
public class LoadsActivity extends BaseHOSTitleBarActivity
{
    /**
     * Intent extra. When true, the first displayData closes the screen unless the day has trailers
     * but no load, so the screen stays open only to ask for missing load info.
     */
    public static final String CHECK_CONDITIONS_EXTRA = "com.xrs.application.hos.loadsactivity.check_conditions";
    /**
     * Bundle key. The selected day start is saved under it as whole seconds, and onCreate
     * multiplies it by 1000 when rebuilding the DTDateTime.
     */
    private static final String DAY_START_IN_SECONDS_KEY = "DAY_START_IN_SECONDS";
    private static final String LOG_TAG = LoadsActivity.class.getSimpleName();

    private ListView mLoadsListView;
    private ListView mTrailersListView;
    private ImageView mPreviousDayButton;
    private ImageView mNextDayButton;
    private TextView mDateTextView;
    private TextView mNoLoadInfoWarningTextView;
    /**
     * Start of the selected log day in UTC. It stays null until onCreate restores it or the first
     * refresh sets it to today's start, and every add, edit and navigation path reads it.
     */
    private DTDateTime mSelectedDayStartUtc;
    /**
     * Hour at which a log day begins, read once from the main driver log. It is passed to every
     * day-boundary calculation and date comparison below.
     */
    private int mDayStartHour;

    private IDriverLog mDriverLog;
    /**
     * Null when there is no co-driver. Every step that repeats an edit on the co-driver log checks
     * it first.
     */
    private IDriverLog mCoDriverLog;

    /**
     * Latest result from RetrieveLoadDataTask. Click handlers and the adapters read it, so it is
     * null until the first task delivers.
     */
    private LoadData mData;

    private DvirApplication mDvirApplication;

    private View mRootContainer;
    /**
     * Working copy of CHECK_CONDITIONS_EXTRA. displayData clears it after the first display.
     */
    private boolean mCheckConditions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loads_activity);

        mLoadsListView = (ListView) findViewById(R.id.load_activity_load_list);
        mTrailersListView = (ListView) findViewById(R.id.load_activity_trailer_list);
        mPreviousDayButton = (ImageView) findViewById(R.id.previous_day_button);
        mNextDayButton = (ImageView) findViewById(R.id.next_day_button);
        mDateTextView = (TextView) findViewById(R.id.date_text_view);
        mNoLoadInfoWarningTextView = (TextView) findViewById(R.id.no_load_info_warning_text_view);
        mRootContainer = findViewById(R.id.root_container);

        String title = getContext().getString(R.string.hos_list_option_view_loads);
        initTitleBar(true, title, null);

        mCheckConditions = getIntent().getBooleanExtra(CHECK_CONDITIONS_EXTRA, false);
        // Used by addTrailer to hook and drop trailers on the current day.
        mDvirApplication = (DvirApplication) ApplicationManager.getInstance()
            .getApplicationById(ApplicationID.APP_ID_DVIR);

        LoginApplication mLoginApplication = (LoginApplication) ApplicationManager
            .getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
        mDriverLog = mDriverLogManager.getDriverLog(true);
        mCoDriverLog = mDriverLogManager.getDriverLog(false);
        // Cached here, so day navigation after this point uses the value as it was when the screen
        // opened.
        mDayStartHour = mDriverLog.getDayStartHour();


        // restore the selected day if it was preserved
        if(savedInstanceState != null && savedInstanceState.containsKey(DAY_START_IN_SECONDS_KEY))
        {
            // The seconds written by onSaveInstanceState are multiplied by 1000 before building
            // the DTDateTime. When the key is absent the field stays null, and refresh falls back
            // to today.
            mSelectedDayStartUtc = new DTDateTime(
                savedInstanceState.getLong( DAY_START_IN_SECONDS_KEY ) * 1000);
        }

        // Loading is asynchronous, so the lists and root container stay hidden until displayData
        // runs.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // save the current day position
        savedInstanceState.putLong(DAY_START_IN_SECONDS_KEY, mSelectedDayStartUtc.getTotalSeconds());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate already started one load for the restored day. This starts another for the same
        // day.
        refresh();
    }

    public void refresh()
    {
        // Without a restored or navigated day, the current log day is used. Its start is computed
        // from now and mDayStartHour.
        if(mSelectedDayStartUtc == null)
        {
            mSelectedDayStartUtc = DTUtils.getDayStartInUtc(DTDateTime.now(), mDayStartHour);
        }
        // The task holds only this callback, which forwards the result to this activity's
        // displayData on the UI thread through onPostExecute.
        RetrieveLoadDataTask task = new RetrieveLoadDataTask(mSelectedDayStartUtc, mDriverLog,
            new RetrieveLoadDataTask.IDataDisplay()
            {
                @Override public void displayData(LoadData data)
                {
                    LoadsActivity.this.displayData(data);
                }
            });
        task.execute();
    }

    public void displayData(LoadData data)
    {
        // In check mode, the screen closes when the day has at least one load or no trailers at
        // all. For example, 0 loads with 2 trailers keeps it open, while 1 load with 2 trailers
        // closes it.
        if (mCheckConditions)
        {
            if (data.getLoadLogEntries().size() > 0 || data.getHookAndDropLogEntries().size() == 0)
            {
                finish();
            }
        }

        // Both the field and the intent extra are cleared. Later refreshes from day changes or
        // edits, and a recreation from the same intent, must not close the screen again.
        mCheckConditions = false;
        getIntent().putExtra(CHECK_CONDITIONS_EXTRA, false);

        // Kept for the click handlers, which check loads, trailers and association times against
        // the last displayed data.
        mData = data;

        mRootContainer.setVisibility(View.VISIBLE);

        LoadsAdapter loadsAdapter = new LoadsAdapter(this, data.getLoadLogEntries());
        mLoadsListView.setAdapter(loadsAdapter);

        TrailerAdapter trailersAdapter = new TrailerAdapter(this, data.getHookAndDropLogEntries());
        mTrailersListView.setAdapter(trailersAdapter);

        mNextDayButton.setEnabled(canSelectNextDay());
        mPreviousDayButton.setEnabled(canSelectPreviousDay());
        // The label is the date of the UTC day start formatted as year-month-day.
        mDateTextView.setText(mSelectedDayStartUtc.toString("yyyy-MM-dd"));

        // Sizes each list to its rows. This must follow setAdapter, because the row count comes
        // from the new adapter.
        ViewLayoutUtils.setDynamicHeight(mLoadsListView);
        ViewLayoutUtils.setDynamicHeight(mTrailersListView);

        // Same condition that keeps the screen open in check mode: trailers exist but no load
        // does.
        boolean showNoLoadInfoWarning = data.getHookAndDropLogEntries().size() > 0 && data.getLoadLogEntries().size() == 0;
        mNoLoadInfoWarningTextView.setVisibility(showNoLoadInfoWarning ? View.VISIBLE : View.GONE);
    }

    public void onClickAddLoadButton(View view)
    {
        // A fresh view is inflated on each click, so the fields always start empty.
        final View dialogView = View.inflate(this.getContext(), R.layout.load_information_view, null);
        final EditText loadIdEditText = (EditText) dialogView.findViewById(R.id.load_id_edit_text);
        final EditText billOfLadingEditText = (EditText) dialogView.findViewById(R.id.bill_of_lading_edit_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
            .setMessage(R.string.add_load_info_prompt)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String loadId = loadIdEditText.getText().toString().trim();
                    // The trimmed load ID must be non-empty. The bill of lading may be empty and
                    // is stored trimmed.
                    if (!StringUtils.isEmpty(loadId))
                    {
                        String billOfLading = billOfLadingEditText.getText().toString().trim();
                        addLoadInfo(loadId, billOfLading);
                        dialog.dismiss();
                    }
                    else
                    {
                        new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                            .setMessage(R.string.invalid_load_id_empty)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setView(dialogView);

        // Builds and shows the dialog, colouring its cancel button text white.
        setupAndDisplayDialog(builder);
    }

    public void onClickAddTrailerButton(View view)
    {
        // trailers require an association and load to add
        if (mData.getAssociationTimestamp() == null)
        {
            new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                .setMessage(R.string.cannot_add_trailer_no_association)
                .setPositiveButton(android.R.string.ok, null)
                .show();
            return;
        }
        // Every trailer must sit under a load. The delete handler in LoadsAdapter keeps the same
        // rule from the other side.
        if (mData.getLoadLogEntries().size() == 0)
        {
            new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                .setMessage(R.string.cannot_add_trailer_no_load_info)
                .setPositiveButton(android.R.string.ok, null)
                .show();
            return;
        }
        final View dialogView = View.inflate(this.getContext(), R.layout.trailer_id_view, null);
        final EditText trailerIdEditText = (EditText) dialogView.findViewById(R.id.trailer_id_edit_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
            .setMessage(R.string.add_trailer_prompt)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String trailerId = trailerIdEditText.getText().toString().trim();
                    // The trimmed trailer ID needs at least 2 characters. For example, "7" is
                    // rejected and "T7" accepted.
                    if (trailerId.length() >= 2)
                    {
                        addTrailer(trailerId);
                        dialog.dismiss();
                    }
                    else
                    {
                        new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                            .setMessage(R.string.invalid_trailer_id_too_short)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setView(dialogView);

        setupAndDisplayDialog(builder);
    }

    public void selectPreviousDay(View view)
    {
        // When the previous day is out of range, the day is left unchanged but refresh still
        // reloads it.
        if (canSelectPreviousDay())
        {
            // Moves to the start of the log day before the selected one, using the configured day
            // start hour.
            mSelectedDayStartUtc = DTUtils.getDayStartInUtc(mSelectedDayStartUtc, -1, mDayStartHour);
        }
        refresh();
    }

    public void selectNextDay(View view)
    {
        if (canSelectNextDay())
        {
            // Moves to the start of the next log day. canSelectNextDay stops this at today.
            mSelectedDayStartUtc = DTUtils.getDayStartInUtc(mSelectedDayStartUtc, 1, mDayStartHour);
        }
        refresh();
    }

    protected Context getAlertDialogContext()
    {
        // Wraps the activity context in the alert dialog theme. Most dialogs on this screen are
        // built on it.
        return new ContextThemeWrapper(getContext(), R.style.themed_alert_dialog);
    }

    private boolean canSelectPreviousDay()
    {
        int lastRuleId = mDriverLog.getLastHosRuleId();
        // The number of days the log may show comes from the HOS rule whose ID was last recorded
        // in the main driver log.
        int logDisplayDays = Config.getInstance().getHosRules().getRule(lastRuleId).getLogDisplayDays();
        DTDateTime minDate = DTUtils.toLocal(DTDateTime.now()).getDateOffsetByDays(-logDisplayDays);
        DTDateTime dayStartLocal = DTUtils.toLocal(mSelectedDayStartUtc);
        // Going back is allowed while the selected local date is later than today minus that many
        // days. For example, with 8 display days on the 20th, going back is allowed down to the
        // 13th and stops there.
        return dayStartLocal.isGreaterDate(minDate, mDayStartHour);
    }

    private boolean canSelectNextDay()
    {
        DTDateTime nowLocal = DTUtils.toLocal(DTDateTime.now());
        DTDateTime dayStartLocal = DTUtils.toLocal(mSelectedDayStartUtc);
        // Going forward is allowed only while the selected day is before today, so today is the
        // last selectable day.
        return dayStartLocal.isLessDate(nowLocal, mDayStartHour);
    }

    private boolean isCurrentDay()
    {
        // True when the selected day is today in local time, under the same day start hour. Most
        // writes use this to choose between live state and direct log edits.
        return DTUtils.toLocal(mSelectedDayStartUtc).isSameDate(DTUtils.toLocal(DTDateTime.now()), mDayStartHour);
    }

    private boolean isCurrentDay(IDriverLogEntry entry)
    {
        // Like isCurrentDay(), but tests an entry's own timestamp instead of the selected day.
        // Co-driver repetition and past-day event posting use this.
        return DTUtils.toLocal(entry.getTimestamp()).isSameDate(DTUtils.toLocal(DTDateTime.now()), mDayStartHour);
    }

    /**
     * Result of one background load. Both lists start empty, so displayData and the click handlers
     * can take sizes even when nothing was found.
     */
    public static class LoadData
    {
        /**
         * Filled in place through getLoadLogEntries(); there is no setter.
         */
        private List<IShipperInfoDriverLogEntry> mLoadLogEntries = new ArrayList<IShipperInfoDriverLogEntry>();
        private List<HookAndDrop> mHookAndDropLogEntries = new ArrayList<HookAndDrop>();
        /**
         * Start of the vehicle association in effect for the day, or null when there is none.
         */
        private DTDateTime mAssociationTimestamp;
        /**
         * End of that association, found after the day start. It can fall after the day end, and
         * is null while the association is still open.
         */
        private DTDateTime mDisassociationTimestamp;

        public List<HookAndDrop> getHookAndDropLogEntries()
        {
            return mHookAndDropLogEntries;
        }

        public void setHookAndDropLogEntries(List<HookAndDrop> hookAndDropLogEntries)
        {
            mHookAndDropLogEntries = hookAndDropLogEntries;
        }

        public List<IShipperInfoDriverLogEntry> getLoadLogEntries()
        {
            return mLoadLogEntries;
        }

        DTDateTime getAssociationTimestamp()
        {
            return mAssociationTimestamp;
        }

        /**
         * Private, but reachable from RetrieveLoadDataTask because both are nested in the same
         * outer class.
         */
        private void setAssociationTimestamp(DTDateTime associationTimestamp)
        {
            mAssociationTimestamp = associationTimestamp;
        }

        DTDateTime getDisassociationTimestamp()
        {
            return mDisassociationTimestamp;
        }

        private void setDisassociationTimestamp(DTDateTime disassociationTimestamp)
        {
            mDisassociationTimestamp = disassociationTimestamp;
        }
    }

    /**
     * Static, so it holds no reference to the activity beyond the callback. doInBackground builds
     * the LoadData on a worker thread, and onPostExecute hands it to the callback on the UI
     * thread.
     */
    public static class RetrieveLoadDataTask extends AsyncTask<Void, Void, LoadData>
    {
        private DTDateTime mDayStartUtc;
        private IDriverLog mDriverLog;
        private IDataDisplay mDataDisplay;

        interface IDataDisplay
        {
            void displayData(LoadData data);
        }

        @Override
        protected void onPostExecute(LoadData data)
        {
            // Runs on the UI thread, so the callback may touch views directly.
            mDataDisplay.displayData(data);
        }

        RetrieveLoadDataTask(DTDateTime dayStartUtc, IDriverLog driverLog, IDataDisplay dataDisplay)
        {
            mDayStartUtc = dayStartUtc;
            mDriverLog = driverLog;
            mDataDisplay = dataDisplay;
        }

        @Override
        protected LoadData doInBackground(Void... params)
        {
            LoadData data = new LoadData();

            // The window is one day long. For example, a start of 06:00 UTC gives an end of 06:00
            // UTC the next day.
            DTDateTime dayEnd = mDayStartUtc.getDateOffsetByDays(1);

            // Entries of type 42 inside the window. Each one is cast to a shipper info entry and
            // kept only when its shipping type is 4.
            List<IDriverLogEntry> entriesOnDay = mDriverLog.getDriverLogEntriesBetweenTimes(
                    42,
                    mDayStartUtc,
                    dayEnd);

            for (IDriverLogEntry entry : entriesOnDay)
            {
                IShipperInfoDriverLogEntry shipperInfo = (IShipperInfoDriverLogEntry) entry;
                if (shipperInfo.getShippingType() == 4)
                {
                    data.getLoadLogEntries().add(shipperInfo);
                }
            }

            // The processor builds the hook and drop pairs for the day from the same log and day
            // start.
            TrailerListProcessor trailerListProcessor = new TrailerListProcessor(mDriverLog, mDayStartUtc, false);
            data.setHookAndDropLogEntries(trailerListProcessor.getHooksAndDrops());

            DTDateTime associationTimestamp = null;
            DTDateTime disassociationTimestamp = null;
            // Type 62 entries are walked in list order. The early break on the first entry past
            // the day end reads the list as ordered by time.
            List<IDriverLogEntry> vaLogEntryList = mDriverLog.getDriverLogEntriesByType(62);
            for (IDriverLogEntry entry : vaLogEntryList)
            {
                IVehicleAssociationDriverLogEntry vaEntry = (IVehicleAssociationDriverLogEntry) entry;
                DTDateTime timestamp = vaEntry.getTimestamp();
                // The walk stops past the day end only while no association is open. Once one is
                // open, it continues so a later disassociation can still be recorded as its end.
                if (associationTimestamp == null && timestamp.isGreater(dayEnd))
                {
                    break;
                }
                // 1 = association, 0 = disassociation
                if (vaEntry.getVehicleAssociationType() == 1 && timestamp.isLess(dayEnd))
                {
                    associationTimestamp = timestamp;
                    disassociationTimestamp = null;
                }
                else if (vaEntry.getVehicleAssociationType() == 0)
                {
                    // Only the first disassociation after an open association counts. Later ones
                    // are ignored until a new association appears.
                    if (associationTimestamp != null && disassociationTimestamp == null)
                    {
                        // A disassociation before the day start means the association ended before
                        // the day, so it is dropped. For example, association at 02:00 and
                        // disassociation at 03:00 the previous day leave both values null.
                        if (timestamp.isGreaterEq(mDayStartUtc))
                        {
                            disassociationTimestamp = timestamp;
                        }
                        else
                        {
                            associationTimestamp = null;
                        }
                    }
                }
            }
            data.setAssociationTimestamp(associationTimestamp);
            data.setDisassociationTimestamp(disassociationTimestamp);

            return data;
        }
    }

    /**
     * Inner class, so its handlers can read mData and call the activity's edit and delete methods.
     * Views are reused, so text and listeners are reset on every call.
     */
    class LoadsAdapter extends ArrayAdapter<IShipperInfoDriverLogEntry>
    {
        LoadsAdapter(Context context, List<IShipperInfoDriverLogEntry> entries)
        {
            super(context, 0, entries);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            final IShipperInfoDriverLogEntry item = getItem(position);

            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.text_with_edit_and_delete_buttons, parent, false);
            }

            TextView textView = (TextView) view.findViewById(R.id.text_view);
            // The shipping info or manifest field is shown as the load ID and the commodity as the
            // bill of lading. editLoad writes the two fields in the same order.
            textView.setText(getContext().getString(
                    R.string.load_id_and_bill_of_lading_format,
                            item.getShippingInfoOrManifest(),
                            item.getCommodity()));

            ImageView editButtonImage = (ImageView) view.findViewById(R.id.edit_button);
            editButtonImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    final View dialogView = View.inflate(getContext(), R.layout.load_information_view, null);
                    final EditText loadIdEditText = (EditText) dialogView.findViewById(R.id.load_id_edit_text);
                    final EditText billOfLadingEditText = (EditText) dialogView.findViewById(R.id.bill_of_lading_edit_text);
                    // Unlike the add dialog, the edit dialog is pre-filled with the current
                    // values.
                    loadIdEditText.setText(item.getShippingInfoOrManifest());
                    billOfLadingEditText.setText(item.getCommodity());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.themed_alert_dialog)
                        .setMessage(R.string.edit_load_prompt)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String loadId = loadIdEditText.getText().toString().trim();
                                // Same rule as adding: the trimmed load ID must not be empty.
                                if (!StringUtils.isEmpty(loadId))
                                {
                                    String billOfLading = billOfLadingEditText.getText().toString().trim();
                                    editLoad(item, loadId, billOfLading);
                                    dialog.dismiss();
                                }
                                else
                                {
                                    new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                                        .setMessage(R.string.invalid_load_id_empty)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setView(dialogView);

                    setupAndDisplayDialog(builder);
                }
            });

            ImageView deleteButton = (ImageView) view.findViewById(R.id.delete_button);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The last load cannot be deleted while any trailer exists. For example, 1
                    // load with 1 trailer is blocked, while 2 loads with 1 trailer may lose one.
                    if (mData.getHookAndDropLogEntries().size() > 0 && mData.getLoadLogEntries().size() == 1)
                    {
                        new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                            .setMessage(R.string.cannot_delete_load_with_trailer)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                        .setMessage(R.string.confirm_delete_load)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only runs after the user confirms in the yes/cancel dialog.
                                deleteLoad(item);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                    setupAndDisplayDialog(builder);
                }
            });
            return view;
        }
    }

    private static AlertDialog setupAndDisplayDialog(AlertDialog.Builder builder)
    {
        // The dialog is created and given the listener before show. The listener runs once the
        // dialog is shown, which is when its cancel button can be looked up and recoloured.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Inner class that lists hook/drop pairs by the hook's trailer name. Edit and delete go
     * through the activity's trailer methods, and views are rebound on every call.
     */
    class TrailerAdapter extends ArrayAdapter<HookAndDrop>
    {
        TrailerAdapter(Context context, List<HookAndDrop> hookAndDrops)
        {
            super(context, 0, hookAndDrops);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            final HookAndDrop hookAndDrop = getItem(position);

            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.text_with_edit_and_delete_buttons, parent, false);
            }

            TextView textView = (TextView) view.findViewById(R.id.text_view);
            textView.setText(hookAndDrop.hook.getTrailerName());

            ImageView editButtonImage = (ImageView) view.findViewById(R.id.edit_button);
            editButtonImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The edit dialog starts empty rather than showing the current trailer name.
                    final View dialogView = View.inflate(getContext(), R.layout.trailer_id_view, null);
                    final EditText trailerIdEditText = (EditText) dialogView.findViewById(R.id.trailer_id_edit_text);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                        .setMessage(R.string.edit_trailer_prompt)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String trailerId = trailerIdEditText.getText().toString().trim();
                                // Same 2-character minimum as adding a trailer.
                                if (trailerId.length() >= 2)
                                {
                                    editTrailer(hookAndDrop, trailerId);
                                    dialog.dismiss();
                                }
                                else
                                {
                                    new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                                        .setMessage(R.string.invalid_trailer_id_too_short)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setView(dialogView);

                    setupAndDisplayDialog(builder);
                }
            });

            ImageView deleteButton = (ImageView) view.findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAlertDialogContext(), R.style.Dorderix_Alert_Dialog)
                        .setMessage(R.string.confirm_delete_trailer)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Deletes the hook and its drop, if any, after the user confirms.
                                deleteTrailer(hookAndDrop);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                    setupAndDisplayDialog(builder);
                }
            });

            return view;
        }
    }

    private void editTrailer(final HookAndDrop existingHookAndDrop, final String newTrailerId)
    {
        // On the current day, InspectionState is updated first: the old trailer name is removed.
        if (isCurrentDay())
        {
            // On the current day the inspection state must follow the edit. The old trailer name
            // is removed and, unless the trailer was dropped, the new one added, so the state
            // never holds both.
            InspectionState.getInstance().removeTrailer(existingHookAndDrop.hook.getTrailerName());
            // A pair with no drop is still hooked, so only then is the new ID added as a trailer
            // to inspect.
            if (existingHookAndDrop.drop == null)
            {
                InspectTrailer inspectTrailer = new InspectTrailer();
                inspectTrailer.setTrailer(new Trailer(newTrailerId, ""));
                InspectionState.getInstance().addTrailer(inspectTrailer);
            }
        }

        // The main driver log is rewritten before refresh, so the reload shows the new name.
        editTrailer(existingHookAndDrop, newTrailerId, true);

        refresh();


        // Edit co-driver
        if (mCoDriverLog != null && occurredDuringCurrentAssociation(existingHookAndDrop.hook))
        {
            AsyncTask.execute(new Runnable()
            {
                @Override public void run()
                {
                    // First, we need to find the entry from the co-driver's log
                    HookAndDrop coDriverHookAndDrop = findCoDriverDropAndHook(existingHookAndDrop);

                    if (coDriverHookAndDrop != null)
                    {
                        editTrailer(coDriverHookAndDrop, newTrailerId, false);
                    }
                }
            });
        }
    }

    private void deleteTrailer(final HookAndDrop hookAndDrop)
    {
        if (isCurrentDay())
        {
            // Keeps InspectionState from listing a trailer whose hook no longer exists.
            InspectionState.getInstance().removeTrailer(hookAndDrop.hook.getTrailerName());
        }

        deleteTrailer(hookAndDrop, true);

        refresh();


        // Delete from co-driver (if we are team)
        if (mCoDriverLog != null && occurredDuringCurrentAssociation(hookAndDrop.hook))
        {
            AsyncTask.execute(new Runnable()
            {
                @Override public void run()
                {
                    // First, we need to find the entry from the co-driver's log
                    HookAndDrop coDriverHookAndDrop = findCoDriverDropAndHook(hookAndDrop);

                    if (coDriverHookAndDrop != null)
                    {
                        deleteTrailer(coDriverHookAndDrop, false);
                    }
                }
            });
        }
    }

    private void deleteLoad(final IShipperInfoDriverLogEntry existingEntry)
    {
        // The main log entry is deleted before refresh; the co-driver copy, if any, follows in the
        // background.
        deleteLoad(existingEntry, true);

        refresh();


        // Delete from co-driver (if we are team)
        if (mCoDriverLog != null && isCurrentDay(existingEntry))
        {
            AsyncTask.execute(new Runnable()
            {
                @Override public void run()
                {
                    // First, we need to find the entry from the co-driver's log
                    IShipperInfoDriverLogEntry coDriverEntry = findCoDriverShippingEntry(existingEntry);

                    if (coDriverEntry != null)
                    {
                        deleteLoad(coDriverEntry, false);
                    }
                }
            });
        }
    }



    /**
     * Rewrites the remark text of the hook and, when present, the drop in the chosen log. Each
     * entry is cloned, given text built from the hook or drop remark format with the new ID, and
     * passed to editDriverLogEntry.
     */
    private void editTrailer(HookAndDrop hookAndDrop, String newTrailerId, boolean mainDriver)
    {
        IDriverLog driverLog = mainDriver ? mDriverLog : mCoDriverLog;
        String hookRemark = IgnitionApp.getContext()
                .getString(R.string.inspection_hos_trailer_remark_hook_trailer, newTrailerId);

        IRemarkDriverLogEntryEdit editHook = (IRemarkDriverLogEntryEdit) ((IDriverLogEntry) hookAndDrop.hook).clone();
        editHook.setText(hookRemark);
        driverLog.editDriverLogEntry((IDriverLogEntry) editHook);

        if (hookAndDrop.drop != null)
        {
            IRemarkDriverLogEntryEdit editDrop = (IRemarkDriverLogEntryEdit) ((IDriverLogEntry) hookAndDrop.drop).clone();
            editDrop.setText(IgnitionApp.getContext()
                .getString(R.string.inspection_hos_trailer_remark_drop_trailer, newTrailerId));
            driverLog.editDriverLogEntry((IDriverLogEntry) editDrop);
        }

        // Post an update only when a past day was edited
        if (!isCurrentDay(hookAndDrop.hook))
        {
            notifyDriverLogChanged(mainDriver);
        }
    }

    private void addTrailer(String trailerId)
    {
        // The hook time is the later of the association start and the day start, plus one second.
        // For example, with a day start of 06:00 UTC: an association at 04:00 gives 06:00:01, and
        // one at 09:30 gives 09:30:01.
        DTDateTime hookTime = mData.getAssociationTimestamp();
        if (hookTime == null || hookTime.isLess(mSelectedDayStartUtc))
        {
            hookTime = mSelectedDayStartUtc;
        }

        if (isCurrentDay())
        {
            // On the current day the DVIR application records the hook. A drop one second before
            // the disassociation is added only if the association has already ended.
            mDvirApplication.hookTrailer( new Trailer(trailerId, ""), hookTime.getDateOffsetBySeconds(1) );
            if (mData.getDisassociationTimestamp() != null)
            {
                mDvirApplication.dropTrailer( new Trailer(trailerId, ""), mData.getDisassociationTimestamp().getDateOffsetBySeconds(-1) );
            }
        }
        else
        {
            String hookRemark = IgnitionApp.getContext()
                    .getString(R.string.inspection_hos_trailer_remark_hook_trailer, trailerId);
            // On a past day the hook is written directly as a remark of type 13, subtype 130.
            // findCoDriverDropAndHook looks for the same subtype as a hook.
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                    mDriverLog,
                    hookTime.getDateOffsetBySeconds(1),
                    13,
                    130,
                    hookRemark,
                    DTDateTime.now());

            DTDateTime dropTime = mData.getDisassociationTimestamp();
            // The drop time is the earlier of the disassociation and the next day start, minus one
            // second. With no disassociation and a 06:00 start, the drop lands at 05:59:59 the
            // next day, so a past day always gets a drop.
            if (dropTime == null || dropTime.isGreater(mSelectedDayStartUtc.getDateOffsetByDays(1)))
            {
                dropTime = mSelectedDayStartUtc.getDateOffsetByDays(1);
            }
            String dropRemark = IgnitionApp.getContext()
                    .getString(R.string.inspection_hos_trailer_remark_drop_trailer, trailerId);
            // The drop is written as subtype 131, the drop subtype paired with 130.
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                    mDriverLog,
                    dropTime.getDateOffsetBySeconds(-1),
                    13,
                    131,
                    dropRemark,
                    DTDateTime.now());
            notifyDriverLogChanged(true);
        }

        // Reloads the day whichever path added the trailer.
        refresh();
    }

    private void editLoad(final IShipperInfoDriverLogEntry existingEntry, final String newLoadId, final String newBillOfLading)
    {
        // The main log entry is edited before refresh, so the list shows the new values.
        editLoad(existingEntry, newLoadId, newBillOfLading, true);

        refresh();


        // Edit co-driver (if we are team)
        if (mCoDriverLog != null && isCurrentDay(existingEntry))
        {
            AsyncTask.execute(new Runnable()
            {
                @Override public void run()
                {
                    // First, we need to find the entry from the co-driver's log
                    IShipperInfoDriverLogEntry coDriverEntry = findCoDriverShippingEntry(existingEntry);

                    if (coDriverEntry != null)
                    {
                        editLoad(coDriverEntry, newLoadId, newBillOfLading, false);
                    }
                }
            });
        }
    }

    private boolean occurredDuringCurrentAssociation(IDriverLogEntry existingEntry)
    {
        // True only when an association start is known, no end was found, and the entry is at or
        // after the start. For example, association 08:00 and hook 09:00 gives true; any recorded
        // disassociation gives false.
        return (mData.getDisassociationTimestamp() == null)
                   && mData.getAssociationTimestamp() != null
                   && mData.getAssociationTimestamp().isLessEq(existingEntry.getTimestamp());
    }

    private HookAndDrop findCoDriverDropAndHook(HookAndDrop hookAndDrop)
    {
        HookAndDrop coDriverHookAndDrop = null;
        try
        {
            String trailerName = hookAndDrop.hook.getTrailerName();
            // Reads type 45 entries from the main hook's time onward, inclusive, and casts each to
            // a remark entry.
            Iterator<IDriverLogEntry> iterator = mCoDriverLog
                    .getDriverLogEntriesAfterCertainTimeInclusive(45, hookAndDrop.hook.getTimestamp())
                    .iterator();

            // Pair the co-driver's hook remark (130) with the drop remark (131) that follows it
            while (iterator.hasNext())
            {
                IRemarkDriverLogEntry remark = (IRemarkDriverLogEntry) iterator.next();
                // Each hook remark with the same trailer name starts a new candidate, replacing
                // any earlier one.
                if (remark.getRemarkSubType() == 130 && remark.getTrailerIdForHookDropRemark().equals(trailerName))
                {
                    coDriverHookAndDrop = new HookAndDrop(remark, null);
                }
                else if (remark.getRemarkSubType() == 131 && remark.getTrailerIdForHookDropRemark().equals(trailerName)
                        && coDriverHookAndDrop != null && coDriverHookAndDrop.hook != null)
                {
                    coDriverHookAndDrop.drop = remark;
                    return coDriverHookAndDrop;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is logged, and the pair built so far is returned below.
            Logger.get().e(LOG_TAG, "Encountered an error finding co-driver drop/hook");
        }
        // Without a matching drop, the last matching hook is returned with a null drop; with no
        // hook at all, null.
        return coDriverHookAndDrop;
    }

    /**
     * This uses slightly more loose checks to figure out which co-driver entry is the matching entry
     * and not necessarily complete equality.
     */
    private IShipperInfoDriverLogEntry findCoDriverShippingEntry(IShipperInfoDriverLogEntry shippingEntry)
    {
        IShipperInfoDriverLogEntry minuteFoundEntry;

        // Only co-driver entries of type 42 from this timestamp to five seconds later, inclusive,
        // are checked.
        DTDateTime timestamp = shippingEntry.getTimestamp();

        // Get exact matches
        for (IDriverLogEntry entry : mCoDriverLog
                    .getDriverLogEntriesBetweenTimesInclusive(
                            42,
                            timestamp,
                            timestamp.getDateOffsetBySeconds(5)))
        {
            minuteFoundEntry = (IShipperInfoDriverLogEntry) entry;

            // The first candidate with equal load ID and bill of lading wins. For example, a main
            // entry at 10:00:00 matches a co-driver entry at 10:00:03 but not one at 10:00:06.
            if ((minuteFoundEntry.getShippingInfoOrManifest().equals(shippingEntry.getShippingInfoOrManifest()))
                    && (minuteFoundEntry.getCommodity().equals(shippingEntry.getCommodity())))
            {
                return minuteFoundEntry;
            }
        }

        return null;
    }

    private void editLoad(IShipperInfoDriverLogEntry existingEntry, String newLoadId, String newBillOfLading, boolean mainDriver)
    {
        IDriverLog driverLog = mainDriver ? mDriverLog : mCoDriverLog;
        // Whether this counts as the current day depends on the selected day, not on the entry's
        // timestamp.
        boolean editingCurrent = isCurrentDay();
        if (editingCurrent)
        {
            // The live Shipping for this driver is found by type 4 and the old load ID and bill of
            // lading, so the lookup must happen before the entry is changed.
            Shipping load = ShippingList.getInstance().find(
                    mainDriver,
                    4,
                    existingEntry.getShippingInfoOrManifest(),
                    existingEntry.getCommodity());

            if (load != null)
            {
                load.setShipperInfo(newLoadId);
                load.setCommodity(newBillOfLading);
            }
        }

        // The log entry is edited through a clone carrying the new load ID and bill of lading,
        // passed to editDriverLogEntry of the chosen log.
        IShipperInfoDriverLogEntry editedEntry = (IShipperInfoDriverLogEntry) ((IDriverLogEntry) existingEntry).clone();
        editedEntry.setShippingInfoOrManifest(newLoadId);
        editedEntry.setCommodity(newBillOfLading);

        driverLog.editDriverLogEntry(editedEntry);

        // Post an update only when a past day was edited
        if (!editingCurrent)
        {
            notifyDriverLogChanged(mainDriver);
        }
    }

    private void addLoadInfo(String loadId, String billOfLading)
    {
        // The load is built as an ADD operation with the entered values.
        Shipping shipping = Shipping.buildLoadInfo(Shipping.OPT.ADD, loadId, billOfLading);

        if (isCurrentDay())
        {
            ShippingList list = ShippingList.getInstance();

            // Each driver gets its own clone, added for the main driver and, in a team, the
            // co-driver, before the list is saved.
            list.add(shipping.clone(), true);
            if (mCoDriverLog != null)
            {
                list.add(shipping.clone(), false);
            }
            list.save();
        }
        else
        {
            // A past-day load is timed one second after the day start. For example, a day start of
            // 06:00 UTC gives 06:00:01. It is written straight into the main log.
            shipping.setTime(mSelectedDayStartUtc.getDateOffsetBySeconds(1));
            mDriverLogUtils.createShipperInfoDriverLogEntry(mDriverLog, shipping, DTDateTime.now());
            notifyDriverLogChanged(true);
        }

        // Reloads the day so the new load appears.
        refresh();
    }

    private void deleteTrailer(HookAndDrop hookAndDrop, boolean mainDriver)
    {
        IDriverLog driverLog = mainDriver ? mDriverLog : mCoDriverLog;

        // The hook is deleted first, then its drop when the pair has one.
        driverLog.deleteDriverLogEntry(hookAndDrop.hook);

        if (hookAndDrop.drop != null)
        {
            driverLog.deleteDriverLogEntry(hookAndDrop.drop);
        }

        // Post an update only when a past day was edited
        if (!isCurrentDay(hookAndDrop.hook))
        {
            notifyDriverLogChanged(mainDriver);
        }
    }

    private void deleteLoad(IShipperInfoDriverLogEntry existingEntry, boolean mainDriver)
    {
        IDriverLog driverLog = mainDriver ? mDriverLog : mCoDriverLog;

        // The log entry is removed first. On the current day, the matching Shipping for this
        // driver is also removed by type 4 and the entry's values.
        driverLog.deleteDriverLogEntry(existingEntry);
        if (isCurrentDay())
        {
            ShippingList list = ShippingList.getInstance();
            list.remove(mainDriver, 4, existingEntry.getShippingInfoOrManifest(), existingEntry.getCommodity());
        }
        else
        {
            // Post an update only when a past day was edited
            notifyDriverLogChanged(mainDriver);
        }
    }

    /**
     * Posts a DriverLogDataChanged event; the flag says whether the main driver's log or the
     * co-driver's log changed.
     */
    private void notifyDriverLogChanged(boolean mainDriver)
    {
        // Notify that the driver log has changed
        mPubSub.post(new DriverLogDataChanged(mainDriver));
    }
}
