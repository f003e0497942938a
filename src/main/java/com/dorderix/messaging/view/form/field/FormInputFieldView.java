/*
 * Shows one form field either as an editable text box or as a read-only label, depending on the
 * custom box type given to the constructor. The constructor picks the starting text. paint()
 * inflates the layout, then initScreen looks up the child views and branches on the box type, then
 * initInputType sets the keyboard class and length filter from the field's type string. Most
 * public methods act on mTextBox, so paint must run before them. setText checks the value for some
 * field types and shows an alert dialog on a mismatch, but stores the text either way.
 */
package com.dorderix.messaging.view.form.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.text.ParseException;

public class FormInputFieldView extends BaseFormFieldView

{
    /**
     * Upper bound on input length, 50 unless the form field gives a positive length;
     * initTextBoxWidth uses it to size the box and initInputType uses it for the length filter.
     */
    private int mMaxInputLength = DEFAULT_MAX_LENGTH;
    private static final String LOG_TAG = "FormInputFieldView";
    public static final int DEFAULT_MAX_LENGTH = 50;
    private EditText mTextBox;
    private String  mDefaultValue;
    private TextView mLabelView;
    private TextView mLabel;
    private static final String URL_PREFIX_HTTP = "http://";
    private static final String URL_PREFIX_HTTPS = "https://";

    // Custom definition in form fields
    public static final int CUSTOM_EDIT_BOX_TYPE_EDIT_DEFAULT_SINGLE_LINE = 0;
    public static final int CUSTOM_EDIT_BOX_TYPE_LABEL = 1;
    public static final int CUSTOM_EDIT_BOX_TYPE_LABEL_URL = 2;
    public static final int CUSTOM_EDIT_BOX_TYPE_EDIT_AREA_MULTIPLE_LINE = 3;
    public static final int CUSTOM_EDIT_BOX_TYPE_LABEL_PASSWORD = 4;
    public static final int CUSTOM_EDIT_BOX_TYPE_LABEL_EMAIL_ADDRESS = 5;
    /**
     * Read twice: in the constructor to decide whether the form field's default applies, and in
     * initScreen to choose between the edit box and the label view.
     */
    private int mFieldType = CUSTOM_EDIT_BOX_TYPE_EDIT_DEFAULT_SINGLE_LINE;

    /**
     * Constructor of FormInputFieldView, using the default single line edit box
     */
    public FormInputFieldView(Context menu, FormField formField, IFormFieldData fieldData, int fieldRequestCode)
    {
        this(menu, formField, fieldData, fieldRequestCode, CUSTOM_EDIT_BOX_TYPE_EDIT_DEFAULT_SINGLE_LINE);
    }

    /**
     * Stored field data wins over the form field default. Without stored data, the LABEL,
     * LABEL_URL and LABEL_PASSWORD types leave mDefaultValue null, while every other type,
     * including LABEL_EMAIL_ADDRESS, gets the form field default, or "" when that default is null.
     */
    public FormInputFieldView(Context menu, FormField formField, IFormFieldData fieldData, int fieldRequestCode, int customBoxType)
    {
        super(menu,formField,fieldData,fieldRequestCode);
        mFieldType = customBoxType;

        if (fieldData != null && fieldData.getFieldData() != null)
        {
            mDefaultValue = fieldData.getFieldData();
        }
        else if (mFieldType != CUSTOM_EDIT_BOX_TYPE_LABEL
            && mFieldType != CUSTOM_EDIT_BOX_TYPE_LABEL_URL
            && mFieldType != CUSTOM_EDIT_BOX_TYPE_LABEL_PASSWORD)
        {
            mDefaultValue = getFormField().getDefaultValue() == null ? "" : getFormField().getDefaultValue().toString();
        }
    }

    @Override
    public void paint()
    {
        // Inflating into this view must come first so that the findViewById calls in initScreen
        // find the children; initInputType runs last because it needs mTextBox and the final
        // mMaxInputLength.
        LayoutInflater.from(getContext()).inflate(R.layout.messaging_field_input,this);
        initScreen();
        initInputType();
    }

    @Override
    public FormFieldViewType getFormFieldViewType()
    {
        return FormFieldViewType.FormInputFieldView;
    }

    /**
     * Set Input FiledView background drawable, distinguish the valid&invalid
     */
    public void setBackground (int drawableId)
    {
        setBackgroundResource(drawableId);
    }

    /**
     * To get the value of the FormInputFieldView , use for valid logic
     */
    public Object getFieldValidateData ()
    {
        // Returns the edit box text even for label types, where the box is hidden and holds only
        // the starting value.
        return mTextBox.getText().toString();
    }

    /**
     * To check if the TextView is focus OK
     */
    public boolean isFieldFocus ()
    {
        return mTextBox.isFocused();
    }

    /**
     * To set the TextView to be focus
     */
    public void setFieldFocus ()
    {
        mTextBox.requestFocus();
    }

    /**
     * Indicate the valid error
     */
    @Override
    public void setValidationError(boolean mValidateError)
    {
        super.setValidationError(mValidateError);

        if (mValidateError)
        {
            TextViewCompat.setTextAppearance(mTextBox, R.style.Dorderix_TextAppearance_Error);

        }
        else
        {
            TextViewCompat.setTextAppearance(mTextBox, R.style.Dorderix_TextAppearance);

        }
        // Applies setLabel to the label again after the parent class has recorded the new error
        // flag.
        setLabel(mLabel);
    }

    /**
     * To init the edit box, display the layout of this control
     */
    private void initScreen ()
    {
        mLabel = (TextView) findViewById(R.id.messaging_field_input_label_text);
        mLabel.setText(getFormField().getLabel());

        mTextBox = (EditText) findViewById(R.id.messaging_field_input_text_edit);
        // The edit box gets the starting text for every box type, including label types that hide
        // it later.
        mTextBox.setText(mDefaultValue);

        mLabelView = (TextView) findViewById(R.id.messaging_field_input_label_view);
        if(!StringUtils.isEmpty(mDefaultValue))
        {
            try
            {
                // The label view shows the value as formatted by parseFormData for the field's
                // type; if parsing fails, the label is left empty rather than showing the raw
                // text.
                mLabelView.setText(MessageUtils.parseFormData(getFormField().getType(), mDefaultValue));
            }
            catch (ParseException e)
            {
                mLabelView.setText("");
            }
        }


        // A length of zero or less keeps the default; for example, a field length of 10 sets the
        // limit to 10.
        if (getFormField().getLength() > 0)
        {
            int inputLength = getFormField().getLength();
            if (inputLength > 0)
            {
                mMaxInputLength = inputLength;
            }
        }

        // Edit types keep mTextBox visible and give it the field's resource id; label types hide
        // it in initLabel. An unknown type changes neither view.
        switch (mFieldType)
        {
            case CUSTOM_EDIT_BOX_TYPE_EDIT_DEFAULT_SINGLE_LINE:
                initTextBoxWidth();
                break;
            case CUSTOM_EDIT_BOX_TYPE_LABEL:
                initLabel();
                break;
            case CUSTOM_EDIT_BOX_TYPE_LABEL_URL:
                initLabel();
                setLinkAction();
                break;
            case CUSTOM_EDIT_BOX_TYPE_EDIT_AREA_MULTIPLE_LINE:
                initTextArea();
                break;
            case CUSTOM_EDIT_BOX_TYPE_LABEL_PASSWORD:
                initLabel();
                // Masks the shown label text the same way a password box would.
                mLabelView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case CUSTOM_EDIT_BOX_TYPE_LABEL_EMAIL_ADDRESS:
                initLabel();
                setEmailAction();
                break;
            default:
                break;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Both listeners go to the inner edit box, not to this container, so taps and focus
        // changes on the box are what they see.
        mTextBox.setOnClickListener(l);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        mTextBox.setOnFocusChangeListener(l);
    }

    public void setTxtBoxFocusable(boolean focusable)
    {
        mTextBox.setFocusable(focusable);
    }
    public void setTxtBoxCursorVisible(boolean visibility)
    {
        mTextBox.setCursorVisible(visibility);
    }
    /**
     * Set edit box type
     */
    public void setInputType(int type)
    {
        mTextBox.setInputType(type);
    }

    /**
     * Add barcode scan button to the dialog layout
     */
    private void initScanButton()
    {
        // The scan button is made visible only through initEdit, and only for field types that can
        // be scanned.
        ImageButton scanButton = (ImageButton) findViewById(R.id.messaging_field_input_scan_button);
        scanButton.setVisibility(View.VISIBLE);
        initBarcodeScanButton(scanButton);
        setViewReadOnly(scanButton);
    }

    /**
     * Adjust edit box to be proper width
     */
    private void initTextBoxWidth()
    {
        // Sizes the box to fit mMaxInputLength copies of "W", the widest usual glyph, plus
        // padding. That width is used if the whole row, including outer padding and the landscape
        // left column, fits beside the scan button; otherwise the box takes the space that is
        // left. Example: "W" is 20px and the limit is 50, giving 1000 plus 20 of padding = 1020;
        // with outer padding 16 on each side the row is 1052. On a 1080px portrait screen with a
        // 100px scan button, 1052 is not below 980, so the width becomes 1080-32-20-0-100 = 928.
        setLabel(mLabel);
        initEdit();

        WindowManager wm = (WindowManager) getParentContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        int screenWidth = pt.x;

        // Calculate mTextBox width
        float textWidth = mTextBox.getPaint().measureText("W") * mMaxInputLength + mTextBox.getPaddingLeft() + mTextBox.getPaddingRight();
        float textBoxTotalWidth = 2 * getResources().getDimension(R.dimen.LAYOUT_TEXT_PADDING_LEFT) + textWidth;
        float leftPartWidth = 0;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            leftPartWidth = getResources().getDimension(R.dimen.FORM_MESSAGE_SEND_LANDSCAPE_SCREEN_LEFT_COLUMN_WIDTH)
                    + getResources().getDimension(R.dimen.FORM_MESSAGE_SEND_LANDSCAPE_SCREEN_LEFT_COLUMN_MARGIN);
            textBoxTotalWidth += leftPartWidth;
        }
        // The scan button width is reserved whether or not the scan button is shown.
        int scanButtonWidth = IgnitionApp.getContext().getResources().getDimensionPixelSize(R.dimen.MESSAGING_BARCODE_BUTTON_SCAN_WIDTH);

        if(textBoxTotalWidth < (screenWidth - scanButtonWidth))
        {
            // Only the text width is applied here; the outer padding and left column count only in
            // the fit test.
            setInputTextWidth((int)textWidth);
        }
        else
        {
            float spareWidth = screenWidth - 2 * getResources().getDimension(R.dimen.LAYOUT_TEXT_PADDING_LEFT) - mTextBox.getPaddingLeft()
                    - mTextBox.getPaddingRight() - leftPartWidth - scanButtonWidth;
            setInputTextWidth((int)spareWidth);
        }
        mTextBox.setSingleLine(true);
    }

    /**
     * Config the input type of edit box, init edit box filters
     */
    private void initInputType()
    {
        // Each type string is checked on its own. Types not listed here, for example "Date", keep
        // the input type set in the layout.
        if (getFormField().getType().equals("Text"))
        {
            setInputType(InputType.TYPE_CLASS_TEXT);
        }
        if (getFormField().getType().equals("TextArea"))
        {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        if (getFormField().getType().equals("Integer")
            || getFormField().getType().equals("StopSequence")
            || getFormField().getType().equals("StopDetentionFrequency"))
        {
            setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        }

        if (getFormField().getType().equals("RealNumber")
            || getFormField().getType().equals("AutomaticHeading")
            || getFormField().getType().equals("AutomaticSpeed")
            || getFormField().getType().equals("AutomaticOdometer")
            || getFormField().getType().equals("StopArrivalRadius")
            || getFormField().getType().equals("StopDepartureRadius"))
        {
            setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_CLASS_NUMBER);
        }
        if (getFormField().getType().equals("PhoneNumber"))
        {
            setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (getFormField().getType().equals("Password"))
        {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (getFormField().getType().equals("Url"))
        {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }

        if (getFormField().getType().equals("EmailAddress"))
        {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        // The filter is set after initScreen has put in the starting text, so that text is not
        // cut; later typing, pasting and setText calls are limited. The fallback to
        // DEFAULT_MAX_LENGTH only matters if the limit is not positive.
        mTextBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxInputLength > 0 ? mMaxInputLength : DEFAULT_MAX_LENGTH) });
    }

    /**
     * Init label type edit box
     */
    private void initLabel()
    {
        // Giving the label view the field's resource id lets lookups by that id reach the visible
        // view instead of the hidden edit box.
        mTextBox.setVisibility(View.GONE);
        mLabelView.setVisibility(View.VISIBLE);
        mLabelView.setId(getFieldViewResourceId());
    }

    /**
     * Init the TextArea type edit box
     */
    private void initTextArea()
    {
        setLabel(mLabel);
        initEdit();
        // A text area starts its text at the top and is at least two lines tall; unlike the
        // single-line type, its width is left to the layout.
        mTextBox.setGravity(Gravity.TOP);
        mTextBox.setMinLines(2);
    }

    /**
     * To set the width of mTextBox edit box
     *
     * @param width
     */
    private void setInputTextWidth(int width)
    {

        // Relies on the layout params the inflated layout has already set on the box.
        ViewGroup.LayoutParams lp = mTextBox.getLayoutParams();
        lp.width = width;

        mTextBox.setLayoutParams(lp);
    }

    /**
     * Init barcode scan button, init data source and interface
     */
    private void initEdit()
    {
        // Registers the help button and id. The scan button is added only when the type is one of
        // the six listed and the barcode flag, trimmed and compared without case, reads "true".
        // Then read-only handling from the base class is applied to the box.
        initHelpButton(R.id.messaging_edit_help_button);
        mTextBox.setId(getFieldViewResourceId());
        if ((getFormField().getType().equals("Integer")
                || getFormField().getType().equals("RealNumber")
                || getFormField().getType().equals("PhoneNumber")
                || getFormField().getType().equals("TextArea")
                || getFormField().getType().equals("Text")
                || getFormField().getType().equals("Url"))
            && "True".toLowerCase().equals(
            StringUtils.trimAll(getFormField().getBarcodeScannable().toLowerCase())))
        {
            initScanButton();
        }
        setViewReadOnly(mTextBox);
    }

    private void setEmailAction()
    {
        // Only a label with text becomes a link. The whole text is underlined, and a tap sends a
        // mailto: URI built from the trimmed text. If starting the activity throws, for example
        // because no app handles it, the error is logged and a one-button alert is shown. The
        // parent context must be a BaseActivity for that alert.
        if(!StringUtils.isEmpty(mLabelView.getText().toString()))
        {
            SpannableString content = new SpannableString(mLabelView.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, mLabelView.getText().toString().length(), 0);
            mLabelView.setText (content);
            mLabelView.setClickable(true);
            mLabelView.setFocusable(true);
            mLabelView.setOnClickListener (new OnClickListener ()
            {

                @Override
                public void onClick (View v)
                {
                    try
                    {
                        String emailAddress = mLabelView.getText().toString().trim();
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:" + emailAddress));

                        getParentContext().startActivity(emailIntent);
                    }
                    catch(Exception ex)
                    {
                        SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "Unable to find email application on your device.", ex);
                        ((BaseActivity)getParentContext()).startDialogBox(getParentContext().getResources().getString(R.string.messaging_smart_forms_error),
                                getParentContext().getResources().getString(R.string.messaging_smart_forms_field_email_application_enable),
                                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                    }
                }
            });
        }
    }

    private void setLinkAction()
    {
        if(!StringUtils.isEmpty(mLabelView.getText().toString()))
        {
            SpannableString content = new SpannableString(mLabelView.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, mLabelView.getText().toString().length(), 0);
            mLabelView.setText (content);
            mLabelView.setClickable(true);
            mLabelView.setFocusable(true);
            mLabelView.setOnClickListener (new OnClickListener ()
            {

                @Override
                public void onClick (View v)
                {
                    try
                    {
                        String webutl = mLabelView.getText().toString().trim();
                        if(!webutl.startsWith(URL_PREFIX_HTTP) && !webutl.startsWith(URL_PREFIX_HTTPS))
                        {
                            webutl = URL_PREFIX_HTTP + webutl;
                        }
                        Uri webAddress = Uri.parse(webutl);
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW, webAddress);

                        getParentContext().startActivity(emailIntent);
                    }
                    catch(Exception ex)
                    {
                        SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "Unable to find browser on your device.", ex);
                        ((BaseActivity)getParentContext()).startDialogBox(getParentContext().getResources().getString(R.string.messaging_smart_forms_error),
                                getParentContext().getResources().getString(R.string.messaging_smart_forms_field_browser_enable),
                                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                    }
                }
            });
        }
    }

    /**
     * Display the parameter string to the edit box
     *
     * @param text
     */
    public void setText(String text)
    {
        // The checks only warn. For every branch the text is still placed in the box, through the
        // length filter.
        if (getFormField().getType().equals("Integer"))
        {
            try
            {
                // Parses each character on its own, so only plain digits pass. For example, "12a"
                // fails at 'a', and "-5" also fails at '-', even though the keyboard allows signed
                // input.
                char[] chars = text.toCharArray();
                for (char c : chars)
                {
                    Integer.parseInt(Character.toString(c));
                }
            }
            catch (Exception e)
            {
                ((BaseActivity)getParentContext()).startDialogBox(getParentContext().getString(R.string.messaging_smart_forms_error),
                                    getParentContext().getString(R.string.messaging_smart_forms_field_incorrect_integer),
                                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);

            }
            mTextBox.setText(text);

        }
        else if (getFormField().getType().equals("RealNumber"))
        {
            if (!MessageUtils.isRealNumber(text))
            {
                ((BaseActivity)getParentContext()).startDialogBox(getParentContext().getString(R.string.messaging_smart_forms_error),
                                    getParentContext().getString(R.string.messaging_smart_forms_field_incorrect_real_number),
                                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
            }
            mTextBox.setText(text);
        }
        else if (getFormField().getType().equals("PhoneNumber"))
        {
            if(!MessageUtils.isPhoneNumber(text))
            {
                ((BaseActivity)getParentContext()).startDialogBox(getParentContext().getString(R.string.messaging_smart_forms_error),
                                    getParentContext().getString(R.string.messaging_smart_forms_field_incorrect_phone_numver),
                                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
            }
            mTextBox.setText(text);
        }
        else if(getFormField().getType().equals("Url"))
        {
            if(!MessageUtils.isWebUrl(text))
            {
                ((BaseActivity)getParentContext()).startDialogBox(getParentContext().getString(R.string.messaging_smart_forms_error),
                        getParentContext().getString(R.string.messaging_smart_forms_field_incorrect_link),
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
            }
            mTextBox.setText(text);
        }
        else
        {
            mTextBox.setText(text);
        }

    }

    /**
     * Barcode Setup.<br>
     * Init Barcode button, set onclick event to start the barcode scanner
     */
    protected void initBarcodeScanButton(ImageButton scanButton)
    {
        scanButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mContext must be an Activity. The field's request code is registered with
                // FormMessageEditActivity before the scan starts, so the result delivered back to
                // that activity can be routed to this field.
                IntentIntegrator scanIntegrator = new IntentIntegrator((Activity) mContext);
                scanIntegrator.setOrientationLocked(true);
                if (mContext instanceof FormMessageEditActivity)
                {
                    ((FormMessageEditActivity) mContext).addBarcodeScanFieldRequestCode(getFieldRequestCode());
                }

                scanIntegrator.initiateScan();
            }
        });
    }

    /**
     * Clear dialog data
     */
    @Override
    public void clearFieldData()
    {
        // Restores the starting text chosen in the constructor, or empty text when that was null.
        mTextBox.setText(StringUtils.notNullStr(mDefaultValue));
    }

    /* (non-Javadoc)
     * @see com.dorderix.messaging.contract.view.form.IBaseFormFieldView#showDialog()
     */
    @Override
    public void showDialog()
    {

    }

    /* (non-Javadoc)
     * @see com.dorderix.messaging.contract.view.form.IBaseFormFieldView#isDialogShowing()
     */
    @Override
    public boolean isDialogShowing()
    {
        // This field never opens a dialog, so showDialog and closeDialog do nothing.
        return false;
    }

    /* (non-Javadoc)
     * @see com.dorderix.messaging.contract.view.form.IBaseFormFieldView#closeDialog()
     */
    @Override
    public void closeDialog()
    {

    }
}
