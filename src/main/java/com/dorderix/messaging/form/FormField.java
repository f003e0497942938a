/*
 * Describes one form template field: its display and validation settings, and the JavaScript that
 * validates it. Setting a validate script extracts the script's function name and whether that
 * function takes a parameter. getJSScript(index) then records the index and renames the function
 * with an _index suffix. getJSExecuteMethod wraps the renamed function in an _exec function that
 * passes its result to android.callback, and toJSExecuteString builds the javascript: URL that
 * calls the wrapper with JSON data. All three read the index last given to getJSScript, so that
 * call must come first for a given field. As a leaf in the field tree, the field returns itself
 * for lookups and adds itself when fields are collected.
 */
package com.dorderix.messaging.form;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.utility.StringUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FormField extends FieldBase implements IFormField
{
    private static final String LOG_TAG = "FormField";
    private static final String JS_HEAD = "javascript:";
    private static final String JS_FUNCTION = "function";
    private static final String JS_PARAMETER = "jsonData";
    private static final String JS_PARENTHESIS_LEFT = "(";
    private static final String JS_PARENTHESIS_RIGHT = ")";
    /**
     * Suffix that names the wrapper of a renamed function, e.g. checkQty_3_exec.
     */
    private static final String JS_EXECUTE_PRIX = "_exec";
    /**
     * Public name of the script interface; the callback call built in getJSExecuteMethod writes
     * the same name literally.
     */
    public static final String JS_INTERFACE_NAME = "android";

    // Repeat Index of this field which is currently used.
    private int mCurrentRepeatIndex = FormFieldData.UNINITIALIZED_INDEX;
    private String mId;
    private String mType;

    // MessageLibrary is the content of the field which is displayed as options in a picklist field
    private String mMessageLibrary;

    // External field ID that's common across all versions of a template
    private String mExternalId;

    private boolean mIsRequired;

    // Template field mandatory flag.
    private boolean mMandatory;

    // message length type - Format control information.
    private String mMessageLengthType;

    // message length - For string fields, the maximum text length. For floats, the length of the number.
    private int mLength;

    // The number of displayable decimal places
    private int mDecimalPlaces;

    // * HELPTIP - Optional - Help text to display for the field.
    private String mHelpTip;

    // *  HIDDEN - Optional - Doesn't show the field on the Form. Default=FALSE
    private boolean mIsHidden;

    // DEFAULT - Optional - Default value to display.
    private Object mDefaultValue;

    // VALIDATE SCRIPT - Optional - Is Java Script.
    private String mValidateScript;

    // the validation error message
    private String mValidationErrorMessage;

    // * PICTURE - Optional - Contains picture file name.
    private String mPictureFileName;

    // * BARCODE Scannable - Optional - Optical Barcode Scannable.
    private String mBarcodeScannable;

    // * AUTO FILL FORM NUMBER(S) - Optional - List of forms to look for last done value.
    private List<String> mAutoFillInFormNumbers;

    // * AUTO FILL FIELD NAME - Optional - Name of field from other forms to use.
    private String mAutoFillInFieldName;

    // ACTIVITY FIELDNAME - Optional - Name of field to get default from Activity field.
    private String mActivityFieldName;

    // * READ ONLY - Optional - if True display field, but field cannot be edited. Default=FALSE
    private boolean mIsReadOnly;

    /**
     * Stored by reference as given, and shared with any copy made by the copy constructor.
     */
    private List<FormFieldOption> mOptionList;

    /**
     * Function name taken from the validate script by setValidateScript, or "" when there is none;
     * getMethod appends "_" and mIndex to it.
     */
    private String mMethod;
    /**
     * True when the script's first parentheses enclose any text, which makes the wrapper take and
     * forward a jsonData argument.
     */
    private boolean mHasParameter;
    /**
     * Index last passed to getJSScript; it is 0 until then and goes into every generated function
     * name.
     */
    private int mIndex;
    /**
     * Name of the enclosing container, or null when the field is not in one; a null container keys
     * the field by name alone.
     */
    private String mContainerName;

    public FormField()
    {
        super();
    }

    /**
     * Copies every field of the source, including the inherited sequence, name, label and page id.
     * The lists and the default value object are shared with the source, not duplicated. A null
     * source leaves a field with default values.
     */
    public FormField(FormField formField)
    {
        super();

        if(formField==null)
            return;

        this.mSequence = formField.mSequence;
        this.mName = formField.mName;
        this.mLabel = formField.mLabel;
        this.mPageId = formField.mPageId;

        this.mId = formField.mId;
        this.mType = formField.mType;
        this.mMessageLibrary = formField.mMessageLibrary;
        this.mExternalId = formField.mExternalId;
        this.mIsRequired = formField.mIsRequired;
        this.mMandatory = formField.mMandatory;

        this.mMessageLengthType = formField.mMessageLengthType;
        this.mLength = formField.mLength;
        this.mDecimalPlaces = formField.mDecimalPlaces;
        this.mHelpTip = formField.mHelpTip;
        this.mIsHidden = formField.mIsHidden;
        this.mDefaultValue = formField.mDefaultValue;
        this.mValidateScript = formField.mValidateScript;

        this.mValidationErrorMessage = formField.mValidationErrorMessage;

        this.mPictureFileName = formField.mPictureFileName;
        this.mBarcodeScannable = formField.mBarcodeScannable;
        this.mAutoFillInFormNumbers = formField.mAutoFillInFormNumbers;
        this.mAutoFillInFieldName = formField.mAutoFillInFieldName;
        this.mActivityFieldName = formField.mActivityFieldName;

        this.mIsReadOnly = formField.mIsReadOnly;

        this.mOptionList = formField.mOptionList;

        this.mMethod = formField.mMethod;
        this.mHasParameter = formField.mHasParameter;
        this.mIndex = formField.mIndex;
        this.mContainerName = formField.mContainerName;
        this.mCurrentRepeatIndex = formField.mCurrentRepeatIndex;
    }

    public String getFieldId()
    {
        return mId;
    }

    public void setFieldId(String mId)
    {
        this.mId = mId;
    }

    public String getType()
    {
        return mType;
    }

    public void setType(String mType)
    {
        this.mType = mType;
    }

    public String getMessageLibrary()
    {
        return mMessageLibrary;
    }

    public void setMessageLibrary(String mMessageLibrary)
    {
        this.mMessageLibrary = mMessageLibrary;
    }

    public boolean isMandatory()
    {
        return mMandatory;
    }

    public void setMandatory(boolean mandatory)
    {
        this.mMandatory = mandatory;
    }

    public String getMessageLengthType()
    {
        return mMessageLengthType;
    }

    public void setMessageLengthType(String mMessageLengthType)
    {
        this.mMessageLengthType = mMessageLengthType;
    }

    public int getLength()
    {
        return mLength;
    }

    public void setLength(int mLength)
    {
        this.mLength = mLength;
    }

    public String getHelpTip()
    {
        return mHelpTip;
    }

    public void setHelpTip(String mHelpTip)
    {
        this.mHelpTip = mHelpTip;
    }

    public boolean isHidden()
    {
        return mIsHidden;
    }

    public void setIsHidden(boolean mIsHidden)
    {
        this.mIsHidden = mIsHidden;
    }

    public Object getDefaultValue()
    {
        return mDefaultValue;
    }

    public void setDefaultValue(Object defaultValue)
    {
        this.mDefaultValue = defaultValue;
    }

    public String getValidateScript()
    {
        return mValidateScript;
    }

    /**
     * For "function checkQty(jsonData){ return true; }", the text between "function" and the first
     * "(" gives mMethod "checkQty". The text between the first "(" and the first ")" is
     * "jsonData", so mHasParameter is true. "function go(){...}" gives "go" and false.
     */
    public void setValidateScript(String mValidateScript)
    {
        this.mValidateScript = mValidateScript;

        if(StringUtils.hasContent(mValidateScript))
        {
            mMethod = divide(mValidateScript, JS_FUNCTION, JS_PARENTHESIS_LEFT);
            mHasParameter = StringUtils.hasContent(divide(mValidateScript, JS_PARENTHESIS_LEFT, JS_PARENTHESIS_RIGHT));
        }
        else
        {
            // A script without content is stored as "" and clears the derived name and flag, so
            // the builders never see null or a name left from an earlier script.
            this.mValidateScript = "";
            mMethod = "";
            mHasParameter = false;
        }
    }

    public String getValidationErrorMessage()
    {
        return mValidationErrorMessage;
    }

    public void setValidationErrorMessage(String mValidationErrorMessage)
    {
        this.mValidationErrorMessage = mValidationErrorMessage;
    }

    public String getExternalId()
    {
        return mExternalId;
    }

    public void setExternalId(String mExternalId)
    {
        this.mExternalId = mExternalId;
    }

    public boolean isRequired()
    {
        return mIsRequired;
    }

    public void setIsRequired(boolean mIsRequired)
    {
        this.mIsRequired = mIsRequired;
    }

    public int getDecimalPlaces()
    {
        return mDecimalPlaces;
    }

    public void setDecimalPlaces(int mDecimalPlaces)
    {
        this.mDecimalPlaces = mDecimalPlaces;
    }

    public String getPictureFileName()
    {
        return mPictureFileName;
    }

    public void setPictureFileName(String mPictureFileName)
    {
        this.mPictureFileName = mPictureFileName;
    }

    public String getBarcodeScannable()
    {
        return mBarcodeScannable;
    }

    public void setBarcodeScannable(String mBarcodeScannable)
    {
        this.mBarcodeScannable = mBarcodeScannable;
    }

    public List<String> getAutoFillInFormNumbers()
    {
        return mAutoFillInFormNumbers;
    }

    /**
     * Splits on semicolons, so "12;15" gives ["12","15"]. The argument must not be null.
     * Arrays.asList returns a fixed-size list, so adding to or removing from the result throws.
     */
    public void setAutoFillInFormNumbers(String autoFillInFormNumbers)
    {
        this.mAutoFillInFormNumbers = Arrays.asList(autoFillInFormNumbers.split(";"));
    }

    public String getAutoFillInFieldName()
    {
        return mAutoFillInFieldName;
    }

    public void setAutoFillInFieldName(String mAutoFillInFieldName)
    {
        this.mAutoFillInFieldName = mAutoFillInFieldName;
    }

    public String getActivityFieldName()
    {
        return mActivityFieldName;
    }

    public void setActivityFieldName(String mActivityFieldName)
    {
        this.mActivityFieldName = mActivityFieldName;
    }

    public boolean isReadOnly()
    {
        return mIsReadOnly;
    }

    public void setIsReadOnly(boolean mIsReadOnly)
    {
        this.mIsReadOnly = mIsReadOnly;
    }

    public List<FormFieldOption> getOptionList()
    {
        return mOptionList;
    }

    public void setOptionList(List<FormFieldOption> mOptionList)
    {
        this.mOptionList = mOptionList;
    }

    /**
     * Records index for the later builders and emits the script under its renamed function. For
     * checkQty with index 3, the result is "function checkQty_3 (jsonData){ return true; }", with
     * the body running from the script's first "(".
     */
    public String getJSScript(int index)
    {
        mIndex = index;

        StringBuilder sb = new StringBuilder();
        sb.append(JS_FUNCTION).append(" ").append(getMethod()).append(" ").append(getJSBody(mValidateScript));

        Logger.get().v(LOG_TAG, "getJSScript(): " + sb.toString());

        return sb.toString();
    }

    /**
     * With mMethod checkQty, index 3 and a parameter, this yields "function
     * checkQty_3_exec(jsonData){android.callback(checkQty_3(jsonData));}". Without a parameter,
     * both argument lists are empty. Returns "" when no function name was found.
     */
    public String getJSExecuteMethod()
    {
        if(StringUtils.hasContent(mMethod))
        {
            StringBuilder sb = new StringBuilder();
            sb.append(JS_FUNCTION).append(" ").append(getMethod()).append(JS_EXECUTE_PRIX).append(JS_PARENTHESIS_LEFT);
            if(mHasParameter)
            {
                sb.append(JS_PARAMETER);
            }
            sb.append(JS_PARENTHESIS_RIGHT).append("{");

            sb.append("android.callback").append(JS_PARENTHESIS_LEFT).append(getMethod()).append(JS_PARENTHESIS_LEFT);

            if(mHasParameter)
            {
                sb.append(JS_PARAMETER);
            }

            sb.append(JS_PARENTHESIS_RIGHT).append(JS_PARENTHESIS_RIGHT).append(";}");

            Logger.get().v(LOG_TAG, "getJSExecuteMethod(): " + sb.toString());

            return sb.toString();
        }
        return "";
    }

    /**
     * Builds the URL that runs the wrapper, e.g. "javascript:checkQty_3_exec({"a":1})", or
     * "javascript:checkQty_3_exec()" when the function takes no parameter. data must be non-null
     * because it is logged in both cases.
     */
    public String toJSExecuteString(JSONObject data)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(JS_HEAD).append(getMethod()).append(JS_EXECUTE_PRIX);
        if(mHasParameter)
        {
            sb.append(JS_PARENTHESIS_LEFT).append(data.toString()).append(JS_PARENTHESIS_RIGHT);
        }
        else
        {
            sb.append(JS_PARENTHESIS_LEFT).append(JS_PARENTHESIS_RIGHT);
        }

        Logger.get().v(LOG_TAG, "toJSExecuteString(): " + data.toString());

        return sb.toString();
    }

    /**
     * Returns the trimmed text between the first occurrence of left and the first occurrence of
     * right. Returns "" when either is missing or left does not start before right. For "function
     * go(x)" with "function" and "(", the result is "go".
     */
    private String divide(String str, String left, String right)
    {
        if(str==null || str.isEmpty())
        {
            return "";
        }

        int indexLeft = str.indexOf(left);
        int indexRight = str.indexOf(right);

        if(indexLeft==-1 || indexRight==-1 || indexLeft>=indexRight)
            return "";

        String jsMethod = str.substring(indexLeft + left.length(), indexRight);

        return jsMethod.trim();
    }

    /**
     * Returns the script from its first "(" onward, trimmed, which holds the parameter list and
     * the body; the result is "" when the script is empty or has no "(". The position is found in
     * str but the text is cut from mValidateScript; at the only call site these are the same
     * string.
     */
    private String getJSBody(String str)
    {
        if(StringUtils.isEmpty(str))
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        int indexLeft = str.indexOf(JS_PARENTHESIS_LEFT);

        if(indexLeft != -1)
        {
            sb.append(mValidateScript.substring(indexLeft).trim());
        }

        return sb.toString();
    }

    /**
     * The index suffix lets the same script exist under different function names when fields are
     * given different indexes, e.g. checkQty_3.
     */
    private String getMethod()
    {
        return mMethod + "_" + mIndex;
    }

    /**
     * A single field answers for every non-negative index with itself; negative indexes give null.
     */
    @Override
    public FieldBase getFieldByIndex(int index)
    {
        if(index < 0)
        {
            return null;
        }

        return this;
    }

    /**
     * Matches only when both names have content and are equal; otherwise returns null.
     */
    @Override
    public FormField getFormFieldByFieldName(String fieldName)
    {
        if(StringUtils.hasContent(mName) && StringUtils.hasContent(fieldName))
        {
            if(mName.equals(fieldName))
            {
                return this;
            }
        }

        return null;
    }

    /**
     * Appends this field to the caller's list; a null list is ignored.
     */
    public void takeAllFormFields(List<IFormField> allFields)
    {
        if(allFields==null)
            return;

        allFields.add(this);
    }

    /**
     * A single field has nothing to order.
     */
    public void sort()
    {
        //No Sort
    }

    public int getCurrentRepeatIndex()
    {
        return mCurrentRepeatIndex;
    }

    public void setCurrentRepeatIndex(int index)
    {
        this.mCurrentRepeatIndex = index;
    }

    public String getContainerName()
    {
        return mContainerName;
    }

    public void setContainerName(String containerName)
    {
        this.mContainerName = containerName;
    }

    /**
     * Name "Qty" in container "Items" at repeat 2 gives "Qty_Items_2". With a null container the
     * bare name is returned, while an empty container name still produces the long form.
     */
    public String getKeyWithNameAndContainer()
    {
        if(mContainerName==null)
            return mName;

        StringBuilder sb = new StringBuilder();
        sb.append(mName).append("_").append(mContainerName).append("_").append(mCurrentRepeatIndex);

        return sb.toString();
    }

    /**
     * Delegates entirely to the superclass clone; no field of this class is copied here.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Names must match exactly, and this field's name must be non-null. If this field has no
     * container, the name alone decides, whatever container the data has. Otherwise the container
     * name and the repeat index must both match.
     */
    public boolean isSameFieldData(IFormFieldData fieldData)
    {
        if(fieldData==null) return false;
        if(!getName().equals(fieldData.getFieldName())) return false;
        if(StringUtils.isEmpty(getContainerName())) return true;//no container, equals name ok

        return (getContainerName().equals(fieldData.getContainerName()) && getCurrentRepeatIndex() == fieldData.getCurrentRepeatIndex());
    }
}
