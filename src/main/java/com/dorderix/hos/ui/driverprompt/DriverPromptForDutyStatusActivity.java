/*
 * Shows a yes/no prompt asking the driver to switch to On duty, or finishes at once when
 * IgnitionGlobals does not allow the prompt. Button taps go to
 * DriverPromptForDutyStatusChangeViewModel, which sends a local broadcast with the answer and asks
 * the view to finish. Back presses and menu selections are ignored, so only a button, or the view
 * model reacting to a vehicle motion change, closes it.
 */
package com.dorderix.hos.ui.driverprompt;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.driverprompt.presenter.DriverPromptForDutyStatusChangeViewModel;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.view.TitleBarActivity;

/**
 * Activity for prompting the driver to switch to an On duty status.
 */
public class DriverPromptForDutyStatusActivity extends TitleBarActivity implements IDriverPromptForDutyStatusChangeContract.View
{
    /**
     * View model object for this activity.
     */
    private DriverPromptForDutyStatusChangeViewModel mViewModel;

    /**
     * A context for the application.
     */
    private Context mContext;

    /**
     * Constructor.
     */
    public DriverPromptForDutyStatusActivity()
    {
        // Clears the inherited default-view-model flag, because onCreate obtains its own view
        // model and registers it with initViewModel.
        mUseDefaultViewModel = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false leaves every menu selection unhandled here.
        return false;
    }

    /**
     * Empty and without a call to super, so Back never closes the prompt.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the prompt is not allowed, the activity finishes before any layout or view model is
        // set up.
        if (!IgnitionGlobals.isDriverPromptForDutyStatusDisplayAllowed())
        {
            finish();
        }
        else
        {
            setContentView(R.layout.prompt_for_duty_status);

            // do not display the menu.
            initTitleBar(false, getString(R.string.hos_list_option_change_duty_status), null);

            mViewModel =  new ViewModelProvider(this).get(DriverPromptForDutyStatusChangeViewModel.class);
            initViewModel(mViewModel, this);
            // Must be assigned before initialize, which reads the note string through mContext.
            mContext = getApplicationContext();

            initialize();
        }
    }

    /**
     * Initializes the activity.
     */
    private void initialize()
    {
        final Button yesButton = findViewById(R.id.prompt_for_duty_status_btn_yes);
        yesButton.setText(R.string.btn_yes);
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The first tap disables the button, and this check skips any later taps. The view
                // model's yes handling, a broadcast plus finishDisplay, therefore runs only once
                // per button.
                if(yesButton.isEnabled())
                {
                    yesButton.setEnabled(false);

                    // Notify view model
                    mViewModel.onYesButtonClicked();
                }
            }
        });

        final Button noButton = findViewById(R.id.prompt_for_duty_status_btn_no);
        noButton.setText(R.string.btn_no);
        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Notify view model
                mViewModel.onNoButtonClicked();
            }
        });


        TextView message = findViewById(R.id.prompt_driver_content_text);
        message.setText(com.dorderix.hos.ui.R.string.hos_prompt_driver_switch_to_on_duty);

        TextView note = findViewById(R.id.prompt_driver_note_text);
        note.setText(mContext.getString(com.dorderix.hos.ui.R.string.hos_prompt_driver_switch_to_on_duty_note));
    }
}
