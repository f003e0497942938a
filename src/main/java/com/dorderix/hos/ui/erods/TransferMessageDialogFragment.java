/*
 * Shows a one-button alert with a title and a message, and reports the button press to its host
 * activity. newInstance stores both strings in the fragment arguments, and onCreateDialog reads
 * them back to build the dialog. Pressing OK calls onTransferMessageComplete on the host activity
 * and then dismisses the dialog.
 */
package com.dorderix.hos.ui.erods;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorderix.hos.ui.R;

/**
 * Fragment displaying a file transfer message. Expects encapsulating class to implement
 * IErodsFileTransferContract.TransferMessageResult
 */
public class TransferMessageDialogFragment extends DialogFragment {
    private static final String TRANSFER_MESSAGE_TITLE_KEY = "TRANSFER_MESSAGE_TITLE_KEY";
    private static final String TRANSFER_MESSAGE_MESSAGE_KEY = "TRANSFER_MESSAGE_MESSAGE_KEY";

    public static TransferMessageDialogFragment newInstance(String title, String message) {

        final Bundle args = new Bundle();
        // The strings go in the arguments bundle rather than in fields, so they are restored when
        // the system recreates the fragment.
        args.putString(TRANSFER_MESSAGE_TITLE_KEY, title);
        args.putString(TRANSFER_MESSAGE_MESSAGE_KEY, message);

        final TransferMessageDialogFragment fragment = new TransferMessageDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String title = args.getString(TRANSFER_MESSAGE_TITLE_KEY);
        final String message = args.getString(TRANSFER_MESSAGE_MESSAGE_KEY);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dorderix_Alert_Dialog);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The host activity must implement TransferMessageResult or this cast
                        // throws. The null check covers a fragment that is no longer attached to
                        // an activity.
                        final IErodsFileTransferContract.TransferMessageResult result =
                                (IErodsFileTransferContract.TransferMessageResult)getActivity();
                        if (result != null) {
                            result.onTransferMessageComplete();
                        }
                        TransferMessageDialogFragment.this.dismiss();
                    }
                });
        return builder.create();
    }
}
