/*
 * Shows a dialog with caller-supplied text and three buttons. The yes and no buttons run listeners
 * handed in by the caller, while cancel asks the owning activity to remove the dialog by its id.
 * The constructor stores the arguments and inflates the layout; onCreate then binds the views and
 * wires up the buttons.
 */
package com.dorderix.messaging.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.messaging.R;

public class MessagingSaveDraftDialog extends Dialog 
{       
    private View.OnClickListener mYesButtonOnClickListener;
    private View.OnClickListener mNoButtonOnClickListener;
    private TextView mDialogContentTextView;
    private Button mYesButton;
    private Button mNoButton;
    private Button mCancleButton;
    private int mDialogId;
    private String mDialogContent;
    private Activity mSendMessageActivity;
    
    /**
     * @param context
     * @param dialogId
     * @param yesButtonOnClickListener
     * @param noButtonOnClickListener
     * @param dialogContent
     */
    public MessagingSaveDraftDialog(Context context, int dialogId, 
            View.OnClickListener yesButtonOnClickListener,
            View.OnClickListener noButtonOnClickListener,
            String dialogContent)
    {
        super(context, R.style.Dorderix_Alert_Dialog);
        setContentView(R.layout.messaging_save_draft_dialog);
        // The context must be an Activity, since the cancel button calls removeDialog on it; any
        // other context makes this cast throw ClassCastException.
        mSendMessageActivity = (Activity) context;
        mDialogId = dialogId;
        mYesButtonOnClickListener = yesButtonOnClickListener;
        mNoButtonOnClickListener  = noButtonOnClickListener;
        mDialogContent = dialogContent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        initialDialog();
    }

    
    private void initialDialog()
    {
        mYesButton = (Button) findViewById(R.id.messaging_save_draft_btn_yes);
        mNoButton = (Button) findViewById(R.id.messaging_save_draft_btn_no);
        mCancleButton = (Button) findViewById(R.id.messaging_save_draft_btn_cancel);
        mDialogContentTextView = (TextView) findViewById(R.id.messaging_save_draft_dialog_content);
        mDialogContentTextView.setText(mDialogContent);
        LinearLayout dialogView = (LinearLayout) findViewById(R.id.messaging_save_draft_dialog_layout);

        this.setCancelable(true);
        // The back key cancels the dialog, but a touch outside it does not.
        this.setCanceledOnTouchOutside(false);
        this.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event)
            {
                // if press search key, will no response
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0)
                {
                    // Only the first search key event, the one with a repeat count of zero, is
                    // consumed. Other keys return false, so default handling, including back,
                    // still applies.
                    return true;
                }
                
                return false;
            }
        });
        
        // The dialog does not dismiss itself on yes or no; the caller's listeners decide what
        // happens to it.
        mYesButton.setOnClickListener(mYesButtonOnClickListener);
        mNoButton.setOnClickListener(mNoButtonOnClickListener);
        mCancleButton.setOnClickListener(new View.OnClickListener() 
        {
            
            @Override
            public void onClick(View v)
            {
                // removeDialog dismisses the dialog and drops the activity's managed copy for this
                // id, so the next showDialog with that id builds a fresh one.
                mSendMessageActivity.removeDialog(mDialogId);
            }
        });
    }
}
