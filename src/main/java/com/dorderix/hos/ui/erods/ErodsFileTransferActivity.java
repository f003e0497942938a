/*
 * Collects the driver's choice of ERODS transfer method and a file comment, and forwards each user
 * action to a presenter built from the intent flags. onCreate reads the flags, wires the views,
 * then creates a PresenterManager with this activity as view and factory, and sets the driver flag
 * on an activity-scoped view model. Every listener forwards only while mNotifyPresenter is true
 * and mPresenter is set. The presenter drives the screen back through the View methods: radio
 * selection, the message dialog, history and finishing. Acknowledging the dialog comes back
 * through onTransferMessageComplete.
 */
package com.dorderix.hos.ui.erods;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.container.Container;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.erods.presenter.ErodsFileTransferPresenter;
import com.dorderix.hos.ui.erods.presenter.ErodsFileTransferViewModel;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;

/**
 * Allows driver to send ERODS file transfers and view their history.
 */
public class ErodsFileTransferActivity extends BaseHOSTitleBarActivity implements IErodsFileTransferContract.View,
        IPresenterFactory<IErodsFileTransferContract.Presenter>,
        IErodsFileTransferContract.TransferMessageResult
{
    /**
     * Fragment tag for the transfer message dialog, so showTransferMessage can find and remove an
     * earlier dialog before showing a new one.
     */
    private static final String TRANSFER_MESSAGE_TAG = "TRANSFER_MESSAGE_TAG";

    /**
     * Intent extra keys read in onCreate. A missing primary-driver extra counts as true and a
     * missing manual-test extra counts as false.
     */
    public static final String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";
    public static final String KEY_IS_MANUAL_TEST = "KEY_IS_MANUAL_TEST";

    private IErodsFileTransferContract.Presenter mPresenter;
    private RadioGroup mFileTransferMethodRadioGroup;
    private EditText mFileCommentEditText;

    /**
     * Both flags come from the intent in onCreate and are handed to the presenter in create().
     */
    private boolean mIsPrimaryDriver;
    private boolean mIsManualTest;

    /**
     * Controls whether a radio selection notifies the presenter.
     * When the presenter sets the radio selection, disable notification
     */
    private boolean mNotifyPresenter;

    public ErodsFileTransferActivity()
    {
        // Activity requires an internal UI model implementation
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.erods_file_transfer_activity);

        final Intent intent = getIntent();
        mIsPrimaryDriver = intent.getBooleanExtra(KEY_IS_PRIMARY_DRIVER, true);
        mIsManualTest = intent.getBooleanExtra(KEY_IS_MANUAL_TEST, false);

        // Views and listeners are set up before any presenter exists, so mPresenter is null here
        // and every listener skips its call until setPresenter runs.
        initialize();

        // The factory method create() reads mIsPrimaryDriver and mIsManualTest, so both must
        // already be taken from the intent before this line.
        mPresenterManager = new PresenterManager<>(this, this, this);
        // The provider is scoped to this activity, so after a configuration change it returns the
        // same model instance that was used before.
        final ErodsFileTransferViewModel model = new ViewModelProvider(this)
                .get(ErodsFileTransferViewModel.class);

        initViewModel(model, this);

        // Initialization occurs before view call backs, so only set driver upon creation
        // Additional times this activity will be created:
        // (Manually configure or destroy apps settings, system may stop activity when requesting permissions, or change orientation)
        if (savedInstanceState == null)
        {
            model.setPrimaryDriver(mIsPrimaryDriver);
        }
    }

    private void initialize()
    {
        mFileTransferMethodRadioGroup = (RadioGroup)findViewById(R.id.transfer_method_radio_group);
        // Forwards user selections. The web services button selects that type, and any other
        // checked id selects email; this includes -1, which the group reports when it is cleared.
        mFileTransferMethodRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if(mNotifyPresenter && mPresenter != null)
                {
                    if(checkedId == R.id.transfer_method_web_services_button)
                    {
                        mPresenter.selectWebServicesFileTransferType();
                    }
                    else
                    {
                        mPresenter.selectEmailFileTransferType();
                    }
                }
            }
        });

        mFileCommentEditText = (EditText)findViewById(R.id.file_comment_edit_text);
        mFileCommentEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs after every edit, so the presenter receives the full current text on each
                // keystroke, not just the change.
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.fileCommentChanged(s.toString());
                }
            }
        });

        final ImageButton clearCommentButton = (ImageButton)findViewById(R.id.file_comment_clear_button);
        clearCommentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing goes through setText, so afterTextChanged fires and the presenter
                // receives an empty comment.
                mFileCommentEditText.setText("");
            }
        });

        final Button historyButton = (Button)findViewById(R.id.erods_history_button);
        historyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.viewHistory();
                }
            }
        });

        final Button sendButton = (Button)findViewById(R.id.erods_send_button);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.send();
                }
            }
        });

        final Button cancelButton = (Button)findViewById(R.id.erods_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.cancel();
                }
            }
        });

        // The field is false by default and is set last, so no listener forwards events while the
        // views are still being wired.
        mNotifyPresenter = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        initTitleBar(false, getString(R.string.erods_file_transfer_title), null);
    }

    // =========================
    //        IPresenterFactory
    // =========================
    @Override
    public IErodsFileTransferContract.Presenter create()
    {
        // Builds the presenter with this view and the two flags read from the intent.
        return new ErodsFileTransferPresenter(this, mIsPrimaryDriver, mIsManualTest);
    }

    // =========================
    //          IErodsFileTransferContract.View
    // =========================
    @Override
    public void selectWebServicesFileTransfer()
    {
        // RadioGroup.check fires the change listener synchronously. Turning notification off
        // around the call keeps a selection made by the presenter from being echoed back to it as
        // a user selection.
        mNotifyPresenter = false;
        mFileTransferMethodRadioGroup.check(R.id.transfer_method_web_services_button);
        mNotifyPresenter = true;
    }

    @Override
    public void selectEmailFileTransfer()
    {
        mNotifyPresenter = false;
        mFileTransferMethodRadioGroup.check(R.id.transfer_method_email_button);
        mNotifyPresenter = true;
    }

    @Override
    public void showTransferMessage(String title, String message)
    {
        // The keyboard is hidden first so it does not stay over the message dialog.
        dismissSoftwareKeyboard();

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Ensure a preexisting dialog isn't already displayed
        final Fragment preexistingFragment = fragmentManager.findFragmentByTag(TRANSFER_MESSAGE_TAG);
        // Removing any dialog still under the tag means a new message replaces an earlier one
        // instead of stacking on top of it.
        if(preexistingFragment != null)
        {
            fragmentManager.beginTransaction().remove(preexistingFragment).commit();
        }
        
        final TransferMessageDialogFragment newFragment = TransferMessageDialogFragment.newInstance(title, message);
        newFragment.show(fragmentManager,TRANSFER_MESSAGE_TAG);
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        // The result is set before finish so the launching activity receives resultCode.
        setResult(resultCode);
        finish();
    }

    @Override
    public void showTransferHistory(boolean isPrimaryDriver)
    {
        // Opening the history screen is delegated to the IHosUi service resolved from the
        // container, with this activity and the driver flag passed along.
        Container.getInstance().resolve(IHosUi.class).showErodsFileTransferHistory(this,
                -1, isPrimaryDriver);
    }

    // =========================
    //       IBaseView
    // =========================

    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        // Stored as the file transfer presenter type. Until this runs, every listener and
        // onTransferMessageComplete skip their calls.
        mPresenter = Objects.uncheckedCast(presenter);
    }

    // =========================
    //        TransferMessageResult
    // =========================
    @Override
    public void onTransferMessageComplete()
    {
        // Called from the dialog's OK button, and guarded the same way as the view listeners
        // before the acknowledgement reaches the presenter.
        if(mNotifyPresenter && mPresenter != null)
        {
            mPresenter.transferMessageComplete();
        }
    }
}
