/*
 * Hosts the fragment that adds, updates or removes one driver-log entry. It picks the fragment
 * from the action extra and the event type of the entry in the shared IDriverLogEntryHolder. The
 * proceed button asks the fragment, as ISavable, to validate and save, while cancel finishes with
 * RESULT_CANCELED. On recreation, the fragment restored by the fragment manager is reused and only
 * the title is derived again.
 */
package com.dorderix.hos.ui.logeditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.ui.IEventsUi;
import com.dorderix.driverlog.contract.ui.modify.IDisplayable;
import com.dorderix.driverlog.contract.ui.modify.ISavable;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.hos.ui.R;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;

public class DriverLogEntryEditorActivity extends BaseHOSTitleBarActivity
{
    /**
     * Intent extra keys; when they are absent, the action defaults to ACTION_ADD and the
     * primary-driver flag to true.
     */
    public static final String KEY_DRIVER_LOG_ENTRY_ACTION = "KEY_DRIVER_LOG_ENTRY_ACTION";
    public static final String KEY_DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER =
            "KEY_DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER";

    private Fragment mDriverLogEntryEditorFragment;
    /**
     * String resource id for the title bar, taken from the fragment for add and update and fixed
     * for remove.
     */
    private int mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_log_entry_editor_activity);
        int action = getIntent().getIntExtra(KEY_DRIVER_LOG_ENTRY_ACTION,
                ILogEditorContract.View.ACTION_ADD);
        boolean isPrimaryDriver = getIntent().getBooleanExtra(KEY_DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER,
                true);
        // Read from the same holder type that AddDriverLogEntrySelectionActivity fills; its event
        // type selects which fragment IEventsUi returns.
        final IDriverLogEntry displayDriverLogEntry =
                (Container.getInstance().resolve(IDriverLogEntryHolder.class)).getEntry();

        // If the layout has no fragment holder, the activity finishes straight away without
        // setting a result.
        if (findViewById(R.id.driver_log_entry_fragment_holder) != null)
        {
            // Fragments are created and committed only on a first start; after recreation the
            // fragment manager already holds one.
            if (savedInstanceState == null)
            {
                IEventsUi eventsUi = Container.getInstance().resolve(IEventsUi.class);
                switch (action)
                {
                    case ILogEditorContract.View.ACTION_ADD:
                        // add fragment
                        mDriverLogEntryEditorFragment =
                                eventsUi.getDriverLogEntryAddFragment(
                                        displayDriverLogEntry.getEventType(), isPrimaryDriver);
                        // Add and update fragments must implement IDisplayable, which supplies the
                        // title; the remove fragment is not cast here and gets a fixed title
                        // instead.
                        IDisplayable displayable = (IDisplayable) mDriverLogEntryEditorFragment;
                        mTitle = displayable.getDisplayResId();
                        break;

                    case ILogEditorContract.View.ACTION_UPDATE:
                        // add fragment
                        mDriverLogEntryEditorFragment =
                                eventsUi.getDriverLogEntryUpdateFragment(
                                        displayDriverLogEntry.getEventType(), isPrimaryDriver);
                        displayable = (IDisplayable) mDriverLogEntryEditorFragment;
                        mTitle = displayable.getDisplayResId();
                        break;

                    case ILogEditorContract.View.ACTION_REMOVE:
                        mDriverLogEntryEditorFragment =
                                eventsUi.getDriverLogEntryRemoveFragment(displayDriverLogEntry.getEventType(),
                                        isPrimaryDriver);
                        mTitle = R.string.remove_duty_status_driver_log_entry_display_text;
                        break;

                    default:
                        break;
                }
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.driver_log_entry_fragment_holder,
                        mDriverLogEntryEditorFragment);
                fragmentTransaction.commit();
            }
            else
            {
                // The restored fragment is found by its container id, and the title is derived the
                // same way as on first creation.
                mDriverLogEntryEditorFragment = getSupportFragmentManager().findFragmentById(
                        R.id.driver_log_entry_fragment_holder);
                if (action == ILogEditorContract.View.ACTION_REMOVE)
                {
                    mTitle = R.string.remove_duty_status_driver_log_entry_display_text;
                }
                else
                {
                    mTitle = ((IDisplayable) mDriverLogEntryEditorFragment).getDisplayResId();
                }
            }

            Button proceedButton =
                    (Button) findViewById(R.id.driver_log_entry_editor_proceed_button);
            if (action == ILogEditorContract.View.ACTION_REMOVE)
            {
                proceedButton.setText(R.string.btn_remove);
            }
            // The fragment must implement ISavable; this handler does not finish the activity
            // itself.
            proceedButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismissSoftwareKeyboard();
                    ISavable checkAndSaveFragment = (ISavable) mDriverLogEntryEditorFragment;
                    checkAndSaveFragment.validateAndSave();
                }
            });

            Button cancelButton =
                    (Button) findViewById(R.id.driver_log_entry_editor_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismissSoftwareKeyboard();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });

            // After a restore mTitle is taken again from the restored fragment or the remove
            // action.
            initTitleBar(false, getString(mTitle), null);
        }
        else
        {
            finish();
        }
    }

    /**
     * Left empty, so the back button does not close this screen; the cancel and proceed buttons
     * handle leaving.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Returning false keeps any options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }
}
