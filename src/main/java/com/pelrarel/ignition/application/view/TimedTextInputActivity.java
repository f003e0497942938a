/*
 * Adds a one-second countdown to the text input screen. When it reaches zero, it writes a default
 * answer into the first input and submits it through the Ok button. The parent onCreate builds the
 * screen first; initialize then reads the timeout and default answer, reuses the optional prompt
 * as the countdown label, and replaces the Cancel action. The countdown is posted in onStart and
 * removed in onStop, and every text change restarts it from the full timeout.
 */
package com.pelrarel.ignition.application.view;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.utility.StringUtils;

/**************************************************************************************
 Description: Text input screen that submits a default answer when its countdown runs out.
 *************************************************************************************/
public class TimedTextInputActivity extends TextInputActivity implements TextWatcher
{
    /**
     * Extra keys for the timeout in seconds and for the answer submitted when it expires.
     */
    public static final String BUNDLE_TEXT_TIMEOUT = "BUNDLE_TEXT_TIMEOUT";
    public static final String BUNDLE_TEXT_DEFAULT_ANSWER = "BUNDLE_TEXT_DEFAULT_ANSWER";

    /**
     * Tick interval in milliseconds.
     */
    private static final int PER_DELAY_TIME = 1000; // 1 seconds
    private TextView m_tvCountDown;
    private ClearTextInputView m_inputLayout;
    /**
     * A value of 0 or less turns the countdown off. It stays 0 when the Intent has no extras,
     * unless setTimeout is called.
     */
    private int m_timeOut;
    private int m_countDown;
    private String m_defaultAnswer;

    // Handler and runnable for show count down
    private boolean m_cancelCountDown = false;
    /**
     * Ticks run on the thread that created the activity.
     */
    private Handler m_handler = new Handler();
    private Runnable countDown = new Runnable()
    {
        /********************************************************************
         run
         */
        public void run()
        {

            if ( !m_cancelCountDown )
            {
                // Decrement first, then test. For example, with a timeout of 3, onStart sets 3,
                // the ticks show 2 and then 1, and the third tick reaches 0 and submits about
                // three seconds after start.
                m_countDown -= 1;

                if ( m_countDown > 0 )
                {
                    if ( m_tvCountDown != null )
                    {
                        m_tvCountDown.setText(
                                getString( com.pelrarel.xrsmainlibs.R.string.hos_wait_autoclose_text,
                                        StringUtils.secondsToPretty( m_countDown ) ) );
                    }

                    // Reschedules itself for the next tick.
                    m_handler.postDelayed( this, PER_DELAY_TIME );
                }
                else
                {   // time out default value

                    defaultValue();
                }
            }
        }
    };

    /**************************************************************************
     onCreate
     * @param savedInstanceState
     *****************************/
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Runs after the parent has built the screen, so the views and the parent's Ok listener
        // already exist.
        initialize(); // initialize data
    }

    /**************************************************************************
     onTextChanged
     * @param s
     * @param start
     * @param before
     * @param count
     *****************************/
    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
        // reset time out
        if ( m_timeOut > 0 )
        {
            // Typing restarts the countdown from the full timeout.
            m_countDown = m_timeOut;
        }
        enableOkButtonOnInputLength();
    }

    /********************************************************************
     initialize
     */
    private void initialize()
    {
        m_inputLayout = (ClearTextInputView) findViewById( com.pelrarel.xrsmainlibs.R.id.edit_text_1 );

        // parse parameters
        Bundle bundle = getIntent().getExtras();

        if ( bundle != null )
        {
            // 10 seconds is used only when the key is missing from the extras.
            m_timeOut = bundle.getInt( BUNDLE_TEXT_TIMEOUT, 10 );

            // A non-positive timeout stops any tick from acting, and onStart never posts one.
            if ( m_timeOut <= 0 )
            {
                m_cancelCountDown = true;
            }

            m_defaultAnswer = bundle.getString( BUNDLE_TEXT_DEFAULT_ANSWER );

            if ( m_defaultAnswer == null )
            {
                // A missing answer becomes empty text.
                m_defaultAnswer = "";
            }
        }

        // text watcher for check button's enabled states
        m_inputLayout.setTextChangeWatcher( this );
        // prepare GUI

        final LinearLayout mOptionalGrp = (LinearLayout) findViewById( com.pelrarel.xrsmainlibs.R.id.optional_input_group );
        // The optional group is shown only to host the countdown label. INVISIBLE keeps the second
        // input's space in the layout.
        mOptionalGrp.setVisibility( View.VISIBLE );

        ClearTextInputView mClearInputView2 = (ClearTextInputView) findViewById( com.pelrarel.xrsmainlibs.R.id.edit_text_2 );
        mClearInputView2.setVisibility( View.INVISIBLE );

        m_tvCountDown = (TextView) findViewById( com.pelrarel.xrsmainlibs.R.id.optional_prompt );

        Button mCancelBtn = (Button) findViewById( com.pelrarel.xrsmainlibs.R.id.btn_cancel );
        // This replaces the parent's Cancel action. It stops the countdown and submits the default
        // answer through Ok, so the caller gets RESULT_OK with the default answer, not
        // RESULT_CANCELED.
        mCancelBtn.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                m_cancelCountDown = true;
                defaultValue();
                finish();
            }
        } );
    }

    /********************************************************************
     defaultValue
     */
    private void defaultValue()
    {
        ClearTextInputView mClearTextInputView = (ClearTextInputView) findViewById( com.pelrarel.xrsmainlibs.R.id.edit_text_1 );
        mClearTextInputView.setText( m_defaultAnswer );

        Button btnOK = (Button) findViewById( com.pelrarel.xrsmainlibs.R.id.btn_ok );
        // Clicking Ok reuses the parent's result path, which trims the text, sets RESULT_OK and
        // finishes.
        btnOK.performClick();
    }

    /********************************************************************
     onStart
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Each start restarts from the full timeout, so returning to the screen resumes with a
        // fresh count.
        if ( m_timeOut > 0 )
        {
            m_countDown = m_timeOut;
            m_handler.postDelayed( countDown, PER_DELAY_TIME );
        }
    }

    /********************************************************************
     onStop
     */
    @Override
    protected void onStop()
    {
        // Removing the callback stops ticks while the screen is not visible.
        m_handler.removeCallbacks( countDown );
        super.onStop();
    }

    /********************************************************************
     onDestroy
     */
    @Override
    protected void onDestroy()
    {
        // A tick that is already queued then does nothing.
        m_cancelCountDown = true;
        super.onDestroy();
    }

    /**************************************************************************
     setTimeout
     * @param second
     *          timeout in seconds
     *****************************/
    public void setTimeout( int second )
    {
        // Read by onStart and onTextChanged; it does not reset the cancel flag.
        m_timeOut = second;
    }

    /**************************************************************************
     setDefaultAnswer
     * @param answer
     *          answer submitted when the countdown runs out
     *****************************/
    public void setDefaultAnswer( String answer )
    {
        // Used by defaultValue when the countdown expires or Cancel is pressed.
        m_defaultAnswer = answer;
    }
}
