/*
 * Collects an email address and a comment and leaves the actual sending to an
 * EmailLogRequestPresenter. PresenterManager builds that presenter through create() and hands it
 * back through setPresenter. Intent extras set the primary/co-driver flag, the manual-test flag
 * and the transfer type. Type 17 changes the comment label and sends Send through an ELD
 * connectivity check, while type 6 picks the email title. Presenter results come back through
 * showEmailMessage, whose dialog calls onRequestSent or onDataTransferRequested, and finishDisplay
 * closes the screen with a result code.
 */
package com.dorderix.hos.ui.emaillogrequest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.emaillogrequest.presenter.EmailLogRequestPresenter;
import com.dorderix.hos.ui.emaillogrequest.presenter.EmailLogRequestViewModel;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;

/**
 * This activity controls the email log request screen for HOS.
 */
public class EmailLogRequestActivity extends BaseHOSTitleBarActivity
        implements IEmailLogRequestContract.View, IPresenterFactory<IEmailLogRequestContract.Presenter>, IEmailLogRequestContract.RequestSent
{
    /*
     * Constants
     */
    public static final String EMAIL_LOG_REQUEST_MESSAGE_TAG = "EMAIL_LOG_REQUEST_MESSAGE_TAG";

    // The maximum length of the email address
    public static final int MAX_EMAIL_LENGTH = 256;

    // The maximum length of the comment
    public static final int MAX_COMMENT_LENGTH = 60;

    /**
     * The key to the flag to determine if the logged in driver is the primary or the co-driver.
     */
    public static final String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";

    /**
     * The key to the flag to determine if this is a manual test.
     */
    public static final String KEY_IS_MANUAL_TEST = "KEY_IS_MANUAL_TEST";

    /**
     * Key for the email action type
     */
    public static final String KEY_EMAIL_ACTION_TYPE = "KEY_EMAIL_ACTION_TYPE";

    /*
     * Members
     */
    private boolean mIsPrimaryDriver;
    /**
     * Read from the intent extras, defaulting to false, and passed to the presenter when it is
     * created.
     */
    private boolean mIsManualTest;
    /**
     * Defaults to 6 when the extra is absent, and it is compared against 6 for the title and 17
     * for the label and the Send path.
     */
    private int mEmailTransferType;
    /**
     * Assigned only in setPresenter, which is why the dialog callbacks check it for null before
     * use.
     */
    private IEmailLogRequestContract.Presenter mPresenter;
    private Button mSendButton;
    private ClearTextInputView mEmailAddressEditText;
    private ClearTextInputView mEmailCommentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_log_request_activity);

        final Intent intent = getIntent();
        // Defaults to true when the caller passes no flag.
        mIsPrimaryDriver = intent.getBooleanExtra(KEY_IS_PRIMARY_DRIVER, true);
        mIsManualTest = intent.getBooleanExtra(KEY_IS_MANUAL_TEST, false);
        // 6 is the email transfer type
        mEmailTransferType = intent.getIntExtra(KEY_EMAIL_ACTION_TYPE, 6);

        // Must follow reading the extras, because initialize branches on mEmailTransferType.
        initialize();

        // This activity is both view and factory, and create() reads the two flags set above, so
        // they must be assigned before this line.
        mPresenterManager = new PresenterManager<>(this, this, this);
        EmailLogRequestViewModel model = new ViewModelProvider(this).get(EmailLogRequestViewModel.class);
        initViewModel(model, this);
        // ViewModelProvider returns the retained model on re-creation, so the driver flag is
        // pushed only on the first creation.
        if (savedInstanceState == null)
        {
            model.setPrimaryDriver(mIsPrimaryDriver);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Any type other than 6, for example 17, gets the data transfer title. The title is
        // reapplied on every onStart.
        final String title = (6 == mEmailTransferType ?
                getString(R.string.email_title) : getString(R.string.can_data_transfer_title));

        initTitleBar(true, title, null);
    }

    /**
     * Initializes all of the fields.
     */
    public void initialize()
    {
        // 17 is the Canadian data transfer type
        if (17 == mEmailTransferType)
        {
            // Only the label text differs for this type, and the field limits set below are the
            // same for every type.
            final TextView commentLabelTextView = findViewById(R.id.email_comment_label);
            commentLabelTextView.setText(getString(R.string.can_data_transfer_annotation_label));
        }

        mEmailAddressEditText = findViewById(R.id.email_address_clear_text);
        // Caps the address at 256 characters with a visible counter and limits input to ASCII
        // letters, digits and the characters - _ . @ /.
        mEmailAddressEditText.setMaxLength(MAX_EMAIL_LENGTH);
        mEmailAddressEditText.setCounterEnabled(true);
        mEmailAddressEditText.setAllowCharacters(true);
        mEmailAddressEditText.setAllowedCharacters("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_.@/1234567890");
        mEmailAddressEditText.setTextChangedListener(new ITextChangedListener()
        {
            @Override
            public void onTextChanged(CharSequence text)
            {
                // Any non-empty text enables Send, even a single character, because the address
                // format is judged only when Send is tapped.
                if (text.toString().equals(""))
                {
                    sendButtonStatus(false);
                }
                else
                {
                    sendButtonStatus(true);
                }
            }
        });

        mEmailCommentEditText = findViewById(R.id.email_comment_edit_text);
        // Caps the comment at 60 characters. Unlike the address field it allows a space, but it
        // rejects @ and /.
        mEmailCommentEditText.setMaxLength(MAX_COMMENT_LENGTH);
        mEmailCommentEditText.setCounterEnabled(true);
        mEmailCommentEditText.setAllowCharacters(true);
        mEmailCommentEditText.setAllowedCharacters("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.1234567890");

        mSendButton = findViewById(R.id.email_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An address that fails StringUtils.isValidEmail stays on screen with an inline
                // error, and nothing is sent.
                if (StringUtils.isValidEmail(mEmailAddressEditText.getText()))
                {
                    if (17 == mEmailTransferType)
                    {
                        // For type 17 the presenter checks connectivity first. The resulting
                        // dialog's proceed button then leads to sendCanadaDataTransfer through
                        // onDataTransferRequested.
                        mPresenter.checkEldConnectivityForCanadaDataTransfer();
                    }
                    else
                    {
                        mPresenter.send();
                    }
                }
                else
                {
                    showEmailAddressError(getString(R.string.email_error_message));
                }
            }
        });
        // Starts disabled until the text listener sees a non-empty address.
        mSendButton.setEnabled(false);

        final Button cancelButton = findViewById(R.id.email_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPresenter.cancel();
            }
        });
    }

    /**
     * Updates the Send button status
     *
     * @param status The enabled/disabled status of the button.
     */
    public void sendButtonStatus(boolean status)
    {
        mSendButton.setEnabled(status);
    }

    /**
     * Displays an error message next to the email editTextView.
     *
     * @param errorMessage The error message.
     */
    public void showEmailAddressError(String errorMessage)
    {
        mEmailAddressEditText.setError(errorMessage);
    }

    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        // PresenterManager supplies the presenter as an IBasePresenter, and it is narrowed to the
        // contract type here.
        this.mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public IEmailLogRequestContract.Presenter create()
    {
        // The presenter receives the flags as they stand when it is created.
        return new EmailLogRequestPresenter(this, mIsPrimaryDriver, mIsManualTest);
    }

    @Override
    public void showEmailMessage(String processTitle, String processMessage, int actionType)
    {
        // Hides the keyboard before the dialog appears.
        dismissSoftwareKeyboard();

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment prev = fm.findFragmentByTag(EMAIL_LOG_REQUEST_MESSAGE_TAG);
        // Removes any dialog already shown under the same tag, so only one message dialog is added
        // by this method at a time.
        if (prev != null)
        {
            fm.beginTransaction().remove(prev).commit();
        }

        final EmailLogRequestDialogFragment dialogFragment = EmailLogRequestDialogFragment.newInstance(processTitle, processMessage, actionType);
        // The action type travels with the dialog, which uses it to choose its buttons and
        // callback.
        dialogFragment.show(fm, EMAIL_LOG_REQUEST_MESSAGE_TAG);
    }

    /*
    * Callback handler when the driver pressed the info messages dialog box.
    */
    @Override
    public void onRequestSent()
    {
        if (mPresenter != null)
        {
            // Called from the dialog's buttons, and it does nothing before setPresenter has run.
            mPresenter.messageDismissed();
        }
    }

    @Override
    public void onDataTransferRequested()
    {
        if (mPresenter != null)
        {
            // Reached from the proceed button or from OK on a SEND_CANADIAN_DATA_TRANSFER message.
            mPresenter.sendCanadaDataTransfer();
        }
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        // The result code is passed on to the caller as the activity result.
        setResult(resultCode);
        // setResult comes first so the caller receives the code when the activity finishes.
        finish();
    }

    @Override
    public String getEmailCommentText()
    {
        // Read by the presenter when it builds the request.
        return mEmailCommentEditText.getText();
    }

    @Override
    public String getEmailAddressText()
    {
        return mEmailAddressEditText.getText();
    }
}
