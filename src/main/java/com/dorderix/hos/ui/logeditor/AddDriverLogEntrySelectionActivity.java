/*
 * Lists the driver-log entry kinds that can be created, using the list from IEventsUi. When one is
 * tapped, it creates a new entry of that kind, puts it in the shared IDriverLogEntryHolder and
 * finishes with RESULT_OK. DriverLogEntryEditorActivity reads its entry back through the same
 * holder type.
 */
package com.dorderix.hos.ui.logeditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.ui.IEventsUi;
import com.dorderix.driverlog.contract.ui.util.ICreatableDriverLogDisplayEntry;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.hos.ui.R;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddDriverLogEntrySelectionActivity extends BaseHOSTitleBarActivity
{
    /**
     * Every row uses this same option id; rows are told apart by the creatable entry stored as
     * their data.
     */
    private static final int OPTION_NEW_DRIVER_LOG_ENTRY = 1;

    OptionListAdapter mAddDriverLogEntriesAdapter;
    List<OptionListItem> mAddDriverLogEntryOptionListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);

        String title = getString(R.string.add_driver_log_entry_selection_title);
        initTitleBar(false, title, null);

        ListView itemListView = (ListView) findViewById(com.pelrarel.xrsmainlibs.R.id.list);

        List<ICreatableDriverLogDisplayEntry> creatableDriverLogDisplayEntries =
                Container.getInstance().resolve(IEventsUi.class).getCreatableDriverLogDisplayEntries();
        // Resolved once and captured by the click listener; the created entry reaches the caller
        // through this holder, not through the result intent.
        final IDriverLogEntryHolder driverLogEntryHolder =
                Container.getInstance().resolve(IDriverLogEntryHolder.class);

        // Rows are built in list order, so an adapter position maps back to the same creatable
        // entry; each label is resolved from that entry's display string resource. An empty list
        // gives an empty screen.
        mAddDriverLogEntryOptionListItems = new ArrayList<OptionListItem>();
        for(int j = 0; j < creatableDriverLogDisplayEntries.size(); j++)
        {
            ICreatableDriverLogDisplayEntry creatableDriverLogDisplayEntry = creatableDriverLogDisplayEntries.get(j);
            mAddDriverLogEntryOptionListItems.add(
                    new OptionListItem(OPTION_NEW_DRIVER_LOG_ENTRY,
                            getString(creatableDriverLogDisplayEntry.getDisplayResId()),
                            creatableDriverLogDisplayEntry, null)
            );
        }

        mAddDriverLogEntriesAdapter =
                new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1,
                        mAddDriverLogEntryOptionListItems);
        itemListView.setAdapter(mAddDriverLogEntriesAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
            {
                ICreatableDriverLogDisplayEntry creatableDriverLogDisplayEntry = (ICreatableDriverLogDisplayEntry)
                        ((OptionListItem) mAddDriverLogEntriesAdapter.getItem(position)).getData();
                // A fresh entry is created on each tap, and setResult carries no intent data, only
                // RESULT_OK.
                IDriverLogEntry driverLogEntry =  creatableDriverLogDisplayEntry.createDriverLogEntry();
                driverLogEntryHolder.setEntry(driverLogEntry);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
