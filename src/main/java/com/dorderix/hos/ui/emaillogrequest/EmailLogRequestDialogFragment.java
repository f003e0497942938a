/*
 * Shows a titled message for the email or data transfer flow, with buttons that depend on the
 * action type, and reports the driver's choice to the host activity through
 * IEmailLogRequestContract.RequestSent. newInstance stores the values in the argument Bundle, and
 * onCreateDialog reads them back. The host activity must implement RequestSent, because
 * getActivity() is cast to it.
 */
package com.dorderix.hos.ui.emaillogrequest;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorderix.hos.ui.R;

/**
 * This dialogFragment shows error/info messages related to email
 * email log request flow
 */
public class EmailLogRequestDialogFragment extends DialogFragment
{
    /**
     * Keys into the argument Bundle, shared by newInstance and onCreateDialog.
     */
    private static final String PROCESS_TITLE_KEY = "PROCESS_TITLE_KEY";
    private static final String PROCESS_MESSAGE_KEY = "PROCESS_MESSAGE_KEY";
    private static final String PROCESS_ACTION_KEY = "PROCESS_ACTION_KEY";

    /**
     * Use this factory instead of the constructor so that the arguments are attached before the
     * dialog is created.
     */
    public static EmailLogRequestDialogFragment newInstance(String processTitle, String processMessage, int actionType)
    {
        final Bundle args = new Bundle();
        args.putString(PROCESS_TITLE_KEY, processTitle);
        args.putString(PROCESS_MESSAGE_KEY, processMessage);
        args.putInt(PROCESS_ACTION_KEY, actionType);
        final EmailLogRequestDialogFragment fragment = new EmailLogRequestDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        final String processTitle = args.getString(PROCESS_TITLE_KEY);
        final String processMessage = args.getString(PROCESS_MESSAGE_KEY);
        // getInt returns 0 for a missing key. 0 matches SEND_EMAIL_DRIVER_LOG, which falls to the
        // final branch and calls onRequestSent.
        final int actionType = args.getInt(PROCESS_ACTION_KEY);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Dorderix_Alert_Dialog);
        dialogBuilder.setTitle(processTitle)
                .setMessage(processMessage);

        // Connectivity check (2): Proceed asks for the transfer, and Cancel Request only reports
        // the dialog as dismissed.
        if (actionType == IEmailLogRequestContract.Presenter.VERIFY_ELD_CONNECTIVITY_BEFORE_DATA_TRANSFER)
        {
            dialogBuilder.setPositiveButton(R.string.btn_proceed_with_transfer, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The null check covers a fragment that is no longer attached to an activity.
                    final IEmailLogRequestContract.RequestSent activity = (IEmailLogRequestContract.RequestSent)getActivity();
                    if (activity != null)
                    {
                        activity.onDataTransferRequested();
                    }
                    dismiss();
                }
            }).setNegativeButton(R.string.btn_cancel_request, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    final IEmailLogRequestContract.RequestSent activity = (IEmailLogRequestContract.RequestSent)getActivity();
                    if (activity != null)
                    {
                        activity.onRequestSent();
                    }
                }
            });
        }
        else if (actionType == IEmailLogRequestContract.Presenter.NO_ELD_lOGIN_LOGOUT_EVENTS_FOUND_PREVENT_DATA_TRANSFER)
        {
            dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    final IEmailLogRequestContract.RequestSent activity = (IEmailLogRequestContract.RequestSent)getActivity();
                    if (activity != null)
                    {
                        activity.onRequestSent();
                    }
                    dismiss();
                }
            });
        }
        else
        {
            dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    final IEmailLogRequestContract.RequestSent activity = (IEmailLogRequestContract.RequestSent)getActivity();
                    if (activity != null)
                    {
                        // For example, type 1 makes OK request the data transfer, while type 0
                        // only reports the dialog as dismissed.
                        if (actionType == IEmailLogRequestContract.Presenter.SEND_CANADIAN_DATA_TRANSFER)
                        {
                            activity.onDataTransferRequested();
                        }
                        else
                        {
                            activity.onRequestSent();
                        }
                    }
                    dismiss();
                }
            });
        }
        return dialogBuilder.create();
    }
}
