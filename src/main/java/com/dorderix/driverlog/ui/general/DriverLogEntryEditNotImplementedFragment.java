package com.dorderix.driverlog.ui.general;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.dorderix.driverlog.contract.ui.modify.IDisplayable;
import com.dorderix.driverlog.contract.ui.modify.ISavable;
import com.dorderix.driverlog.ui.R;
import com.pelrarel.ignition.application.view.BaseFragment;

/**
 * Default not implemented screen to inform user edit driver log entry not implemented.
 */
public class DriverLogEntryEditNotImplementedFragment extends BaseFragment implements IDisplayable, ISavable
{
    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate the fragment layout.
        return inflater.inflate(R.layout.not_implemented_driver_log_entry_modify_fragment, container, false);
    }

    /** {@inheritDoc} */
    @Override
    public int getDisplayResId()
    {
        // Title shown by the hosting container for this placeholder screen.
        return R.string.not_implemented_driver_log_entry_display_text;
    }

    /** {@inheritDoc} */
    @Override
    public void validateAndSave()
    {
        // The fragment can be detached when a save is requested, so a missing activity makes this
        // a no-op.
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            //User acknowledge message and submitted not implemented modify feedback on activity.
            activity.setResult(Activity.RESULT_OK);

            //Exit out of container activity (root activity).
            activity.finish();
        }
    }
}
