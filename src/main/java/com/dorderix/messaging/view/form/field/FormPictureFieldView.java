/*
 * Shows one picture or signature form field and keeps its value as an image file name plus
 * checksum. paint() inflates the layout, checks the stored file against its checksum, decodes a
 * scaled bitmap and calls initView(), which sets the field up for one of three modes chosen by
 * mType: edit, view or download-view. In edit mode, tapping the image opens a dialog that starts
 * the camera, gallery or signature activity for a result; callers then feed the outcome back
 * through updatePictureByFileName() or updatePictureByBitmap(). paint() must run before any method
 * that touches the views, because every view field stays null until the layout is inflated.
 */
package com.dorderix.messaging.view.form.field;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dorderix.container.Logger;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.util.IImageCompressionUtils;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IFormPictureFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.messaging.view.form.FormSignatureActivity;
import com.dorderix.utility.GenericFileProvider;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.ImageCompressionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The mode is fixed when the view is built: the four-argument constructor leaves edit mode, and
 * the seven-argument one sets mode, label colour and display name.
 */
public class FormPictureFieldView extends BaseFormFieldView implements IFormPictureFieldView {

    private static final String LOG_TAG = "FormPictureFieldView";

    /**
     * The decoded bitmap this view owns: it is recycled whenever it is replaced or cleared, and
     * getFieldValidateData() returns it, so null means "no picture" to validation.
     */
    private Bitmap mBitmap;
    private ImageView mImageView;
    private LinearLayout mMainLayout;
    /**
     * Holds the most recent dialog built by showDialog() or a click listener; isDialogShowing()
     * and closeDialog() act on it.
     */
    private AlertDialog mDialog;

    /**
     * Assumed to be the hosting Activity, which is used to start activities for a result.
     */
    private Activity mParentActivity;
    private TextView mPictureView;
    private TextView mLoadingView;
    private TextView mPictureFileNameView;
    private ProgressBar mProgressBar;
    private LinearLayout mProgressBarLayout;
    /**
     * Filled by setBackground(int) and swapped in by the focus listener on the main layout.
     */
    private Drawable mStateNormal = null;
    private Drawable mStateFocus = null;
    // extra attributes
    private int mLabelColor = -1;
    /**
     * One of the FORM_PICTURE_TYPE_* constants; it decides both the set-up in initView() and the
     * behaviour of updateLoading().
     */
    private int mType = FORM_PICTURE_TYPE_EDIT;
    /**
     * Set to true only by initView() in download-view mode, when field data exists but no bitmap
     * could be decoded.
     */
    private boolean mIsNeedDownLoad = false;
    private boolean mIsLoading = false;
    /**
     * True only after a download-view load finishes without a bitmap while field data exists; it
     * is reset to false when there is no field data.
     */
    private boolean mIsDownLoadFailed = false;
    private IFormFieldData mFieldData;


    /**
     * Records which picker was launched last (PICK_FROM_CAMERA or PICK_FROM_FILE), so the activity
     * result can be told apart; it starts as NO_TYPE.
     */
    private int mCurrentType = NO_TYPE;
    /**
     * A bare file name, resolved against the image directory whenever it is decoded or shared.
     */
    private String mLocalFileName;
    private String mDisplayFileName;
    /**
     * Compared with the file by MessageUtils.checkSum before any decode; hasData() needs both this
     * and the file name to be non-empty.
     */
    private String mCheckSum;
    private int mIndexInFieldViewList;
    /**
     * Kept so that updateLoading() can put it back on the image when a download-view load fails.
     */
    private View.OnClickListener mCustomClickListener;


    /**
     * The mode values, used only for mType; they are a separate set from the request codes below,
     * even where the numbers match.
     */
    public static final int FORM_PICTURE_TYPE_EDIT = 0;
    public static final int FORM_PICTURE_TYPE_VIEW = 1;
    public static final int FORM_PICTURE_TYPE_DOWNLOAD_VIEW = 2;
    /**
     * Stored in mCurrentType to tell which picker was launched; camera and gallery both use
     * getFieldRequestCode() as their request code.
     */
    public static final int PICK_FROM_CAMERA = 1;
    public static final int PICK_FROM_FILE = 2;
    /**
     * The request code for the signature capture activity, which is separate from the per-field
     * code used for the camera and gallery.
     */
    public static final int REQUEST_SIGNATURE_CAPTURE = 3;
    public static final int NO_TYPE = -1;

    /**
     * Seeds mLocalFileName from stored field data, but not the checksum, so setCheckSum() has to
     * run before paint() for the stored picture to pass its check.
     */
    public FormPictureFieldView(Context context, FormField field, IFormFieldData fieldData, int indexInFieldViewList) {
        super(context, field, fieldData, indexInFieldViewList);
        mFieldData = fieldData;
        mParentActivity = (Activity) context;

        mIndexInFieldViewList = indexInFieldViewList;

        if (fieldData != null && fieldData.getFieldData() != null){
            this.mLocalFileName = fieldData.getFieldData();
            Logger.get().v("FormPictureFieldView onCreate():", fieldData.getFieldData());
        }

    }

    /**
     * Delegates to the base constructor first, then applies the label colour, the display file
     * name and the mode that initView() will read.
     */
    public FormPictureFieldView(Context context, FormField field, IFormFieldData fieldData, int indexInFieldViewList,
                                int labelColor, String fileName, int type) {

        this(context, field, fieldData, indexInFieldViewList);

        this.mLabelColor = labelColor;
        this.mType = type;
        this.mDisplayFileName = fileName;
    }

    /**
     * Detaches the bitmap from the ImageView before recycling it, so the view never draws a
     * recycled bitmap.
     */
    public void clear() {
        mImageView.setImageBitmap(null);

        if ((mBitmap != null) && (mBitmap.isRecycled() == false)) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    /**
     * An empty name or a checksum mismatch clears both the name and the checksum and shows the
     * default picture. Otherwise the new name is stored before decoding, because
     * getDisplayBitMap() reads the file through mLocalFileName.
     */
    @Override
    public  void updatePictureByFileName(String localFileName, String checkSum, boolean isLoading){

        if(StringUtils.isEmpty(localFileName)){
            resetData();
            updatePictureByBitmap(null, isLoading);
        }else{
            if(!localFileName.equals(getLocalFileName())){
                setLocalFileName(localFileName);
            }

            if(MessageUtils.checkSum(checkSum, localFileName)){
                setCheckSum(checkSum);
                updatePictureByBitmap(getDisplayBitMap(localFileName), isLoading);
            }else{
                resetData();
                updatePictureByBitmap(null, isLoading);
            }
        }
    }

    /**
     * A null bitmap shows the default drawable, while mBitmap still becomes null. The old bitmap
     * is recycled only after the ImageView has been given its replacement, and the loading state
     * is updated last.
     */
    @Override
    public  void updatePictureByBitmap(Bitmap bitmap, boolean isLoading){
        if(bitmap == null){
            mImageView.setImageBitmap(BitmapFactory.decodeResource(mParentActivity.getResources(),
                    R.drawable.messaging_default_picture));
        }else{
            mImageView.setImageBitmap(bitmap);
        }

        if ((mBitmap != null) && (mBitmap.isRecycled() == false)) {
            mBitmap.recycle();
        }

        this.mBitmap = bitmap;
        updateLoading(isLoading);
    }


    /**
     * Inflates the layout into this view itself, so findViewById works directly on this
     * afterwards.
     */
    @Override
    public void paint(){
        LayoutInflater layoutInflater = LayoutInflater.from(getParentContext());
        View mainView = layoutInflater.inflate(R.layout.messaging_field_picture, this);

        this.mMainLayout = (LinearLayout) mainView.findViewById(R.id.messaging_picture_layout);
        this.mProgressBarLayout = (LinearLayout) mainView.findViewById(R.id.messaging_picture_progress_bar_layout);
        this.mPictureView = (TextView) findViewById(R.id.messaging_picture_help_label_name);
        this.mLoadingView = (TextView) findViewById(R.id.messaging_img_loading_text);
        this.mPictureFileNameView = (TextView) findViewById(R.id.messaging_picture_file_name);
        this.mProgressBar = (ProgressBar) findViewById((R.id.messaging_picture_progress_bar));

        mPictureView.setText(getFormField().getLabel());
        mImageView = (ImageView) findViewById(R.id.messaging_picture_view);
        // A bitmap is decoded only when a file name exists and matches the checksum; otherwise the
        // stored name and checksum are cleared, so that getFormFieldData() won't report a stale
        // file.
        if(!StringUtils.isEmpty(mLocalFileName) && MessageUtils.checkSum(getCheckSum(), mLocalFileName)){
            mBitmap = getDisplayBitMap(mLocalFileName);
        }else{
            resetData();
            mBitmap = null;
        }

        initView();
    }

    /**
     * Only the dark and light colour ids pick new state drawables; for any other id, mStateNormal
     * and mStateFocus keep their earlier values, which start out null.
     */
    @Override
    public void setBackground(int background){
        if (background == R.color.COMMON_FORM_MESSAGE_COLOR_DARK) {
            setBackground(getDarkDrawable());
            mStateNormal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_unfocus_background);
            mStateFocus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_focus_background);
        } else if (background == R.color.COMMON_FORM_MESSAGE_COLOR_LIGHT) {
            setBackground(getLightDrawable());
            mStateNormal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_unfocus_background);
            mStateFocus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_focus_background);
        }

        // Switches between the focused and unfocused drawables each time the main layout gains or
        // loses focus.
        mMainLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
            @SuppressWarnings("deprecation")

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    setBackground(mStateFocus);
                } else {
                    setBackground(mStateNormal);
                }
            }
        });
    }

    /**
     * Intentionally empty: the field's value is the image file name, not text.
     */
    @Override
    public void setText(String text) {

    }

    /**
     * Builds the data record lazily from the form field and the current file name (null when
     * empty). An existing record is updated only when a name is present, which is why the delete
     * paths set mFieldData to null so the next call rebuilds it.
     */
    @Override
    public IFormFieldData getFormFieldData() {
        if(mFieldData == null) {
            mFieldData = new FormFieldData(getFormField().getName(),
                    !StringUtils.isEmpty(getLocalFileName()) ? getLocalFileName() : null,
                    getFormField().getContainerName(),
                    getFormField().getCurrentRepeatIndex());

            Logger.get().v("FormPictureFieldView getFieldData", getLocalFileName() != null ? getLocalFileName() : "path is null");
        }else if(!StringUtils.isEmpty(getLocalFileName())){
            mFieldData.setFieldData(getLocalFileName());
        }
        return mFieldData;
    }

    @Override
    public Bitmap getFieldValidateData(){
        return mBitmap;
    }

    @Override
    public boolean isFieldFocus(){
        return hasFocus();
    }

    @Override
    public void setFieldFocus(){
        requestFocus();
    }

    public FormFieldViewType getFormFieldViewType() {
        return FormFieldViewType.FormPictureFieldView;
    }

    /**
     * Chooses the dialog by the field's type string; a type other than "Picture" or "Signature"
     * shows nothing.
     */
    @Override
    public void showDialog(){
        if (getFormField().getType().equals("Picture")) {
            mDialog = createPictureAlertDialog();
            mDialog.show();
        } else if (getFormField().getType().equals("Signature")) {
            mDialog = createSignatureAlertDialog();
            mDialog.show();
        }
    }

    @Override
    public boolean isDialogShowing(){
        if(mDialog == null){
            return false;
        }else {
            return mDialog.isShowing();
        }
    }

    /**
     * Precondition: a dialog must have been created first, for example after isDialogShowing()
     * returned true.
     */
    @Override
    public void closeDialog(){
        mDialog.cancel();
        mDialog = null;
    }

    /**
     * The label is refreshed only in edit mode; the view modes keep their label as painted.
     */
    @Override
    public void setValidationError(boolean isError) {
        super.setValidationError(isError);

        if(mType == FORM_PICTURE_TYPE_EDIT){
            setLabel(mPictureView);
        }
    }

    @Override
    public void clearFieldData(){
        // The name is read before resetData() nulls it, because it is needed afterwards to delete
        // the image file.
        String localFileName = getLocalFileName();
        resetData();
        updatePictureByBitmap(null, false);
        MessageUtils.deleteImageFile(localFileName);
        mFieldData = null;
    }

    /**
     * Re-checks the file against its checksum each time it is called; as a side effect, a mismatch
     * clears the field and shows the default image.
     */
    public boolean hasData(){
        if(!StringUtils.isEmpty(mLocalFileName) && !StringUtils.isEmpty(mCheckSum)){
            boolean isValid = MessageUtils.checkSum(mCheckSum, mLocalFileName);

            if(!isValid){
                updatePictureByFileName(null, null, false);
            }

            return isValid;
        }else{
            return false;
        }
    }

    @Override
    public int getCurrentType(){
        return mCurrentType;
    }

    @Override
    public void setCurrentType(int type){
        mCurrentType = type;
    }

    @Override
    public String getLocalFileName() {
        return mLocalFileName;
    }

    @Override
    public void setLocalFileName(String localFileName) {
        this.mLocalFileName = localFileName;
    }

    @Override
    public boolean isLoading(){
        return mIsLoading;
    }

    @Override
    public  boolean isDownLoadFailed(){ return mIsDownLoadFailed; }

    /**
     * Only edit and download-view modes react to the loading state; in plain view mode only the
     * flag changes.
     */
    @Override
    public void updateLoading(boolean isLoading){
        mIsLoading = isLoading;
        if(mType == FORM_PICTURE_TYPE_EDIT){
            if(isLoading){
                mImageView.setEnabled(false);
                mLoadingView.setVisibility(TextView.VISIBLE);
            }else{
                mImageView.setEnabled(true);
                mLoadingView.setVisibility(TextView.GONE);
            }
        }else if(mType == FORM_PICTURE_TYPE_DOWNLOAD_VIEW){
            if(isLoading){
                mImageView.setEnabled(false);
                mLoadingView.setVisibility(TextView.GONE);
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
                mProgressBarLayout.setVisibility(ProgressBar.VISIBLE);
            }else{
                // After a successful download, tapping the image opens it in an external viewer,
                // and the file name replaces the progress bar.
                if(mBitmap != null){
                    mImageView.setEnabled(true);
                    mImageView.setOnClickListener(mPictureViewListener);
                    mLoadingView.setVisibility(TextView.GONE);
                    mPictureFileNameView.setText(mDisplayFileName);
                    mProgressBar.setVisibility(ProgressBar.GONE);
                    mProgressBarLayout.setVisibility(ProgressBar.GONE);
                }else{
                    mLoadingView.setVisibility(TextView.VISIBLE);
                    mProgressBar.setVisibility(ProgressBar.GONE);
                    mProgressBarLayout.setVisibility(ProgressBar.GONE);
                    // Field data without a bitmap means the picture was expected but did not load.
                    // The red span starts right after the display name, so for "a.jpg" (length 5)
                    // it colours from index 5 on, which is the bracketed failure text only.
                    if(mFieldData != null) {
                        mImageView.setEnabled(true);
                        mImageView.setOnClickListener(mCustomClickListener);
                        SpannableString text = new SpannableString(mDisplayFileName +
                                "(" + mContext.getResources().getString(R.string.messaging_form_picture_download_failed) + ")");
                        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_RED)),
                                mDisplayFileName.length(),
                                text.length(), 0);
                        mPictureFileNameView.setText(text);
                        mIsDownLoadFailed = true;
                    }else{
                        mImageView.setEnabled(false);
                        mPictureFileNameView.setText(mContext.getResources().getString(
                                R.string.messaging_form_picture_no_picture));
                        mIsDownLoadFailed = false;
                    }
                }
            }

        }
    }

    /**
     * The listener is also saved, so the download-failure branch of updateLoading() can reinstall
     * it after other listeners have replaced it.
     */
    public void setImageListener(View.OnClickListener listener){
        mCustomClickListener = listener;
        mImageView.setOnClickListener(listener);
    }

    @Override
    public boolean isNeedDownLoad() {
        return mIsNeedDownLoad;
    }

    @Override
    public void setCheckSum(String checkSum) {
        this.mCheckSum = checkSum;
    }

    @Override
    public String getCheckSum() {
        return mCheckSum;
    }

    /**
     * The authority is the application's package name plus a fixed suffix, and it has to match a
     * FileProvider declared for that name; the URI points into the given directory.
     */
    public Uri getFileUri(String path, String name){
        File file = new File(path, name);
        return GenericFileProvider.getUriForFile(mContext,
                String.format("%s%s", mContext.getApplicationContext().getPackageName(), ".utility.library.provider"),
                file);
    }

    /**
     * With no signature yet, a tap goes straight to capture; once a signature exists, it offers to
     * re-sign or delete instead.
     */
    private OnClickListener mSignatureListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            requestFocus();
            if (mBitmap == null) {
                startSignatureActivity();
            } else {
                mDialog = createSignatureAlertDialog();
                mDialog.show();
            }
        }
    };

    private OnClickListener mPictureListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            requestFocus();
            mDialog = createPictureAlertDialog();
            mDialog.show();
        }
    };

    /**
     * Lends the stored file to an external image viewer with temporary read permission, through
     * the provider URI.
     */
    private final OnClickListener mPictureViewListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getFileUri(IImageCompressionUtils.XRS_IMG_PATH, mLocalFileName), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mParentActivity.startActivity(intent);
        }
    };

    /**
     * Sends any existing signature to the capture screen as PNG bytes (the quality argument does
     * not matter for lossless PNG), together with this field's index, so the result can be routed
     * back to this field.
     */
    private void startSignatureActivity() {
        Intent intent = new Intent(getParentContext(), FormSignatureActivity.class);
        if (getFieldValidateData() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            getFieldValidateData().compress(Bitmap.CompressFormat.PNG, 100, baos);
            intent.putExtra("com.pelrarel.message.application.messaging.view.signature.capture.image.name", baos.toByteArray());
        }

        intent.putExtra("com.pelrarel.message.application.messaging.view.signature.capture.field.index", mIndexInFieldViewList);
        mParentActivity.startActivityForResult(intent, REQUEST_SIGNATURE_CAPTURE);
    }

    /**
     * Option 0 starts signature capture and option 1 deletes; the adapter order defines these
     * indices.
     */
    private AlertDialog createSignatureAlertDialog() {
        String[] options = {IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_signature),
                IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_delete)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getParentContext(),
                R.layout.picture_selection_dialog_item,
                options);

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentContext(), com.pelrarel.xrsmainlibs.R.style.Dorderix_Alert_Dialog);

        builder.setTitle(IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_signature_title));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0){
                    // Signature
                    startSignatureActivity();
                }else{
                    //delete
                    updatePictureByFileName(null, null, false);
                    mFieldData = null;
                }
            }
        });

        return builder.create();
    }

    /**
     * Delete is offered only while a bitmap is shown, so index 2 can occur only in the
     * three-option case.
     */
    private AlertDialog createPictureAlertDialog() {
        String[] options;
        if(mBitmap == null){
            options = new String[]{IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_take_from_camera),
                    IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_select_from_gallery)};
        }else{
            options = new String[]{IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_take_from_camera),
                    IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_select_from_gallery),
                    IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_delete)};
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getParentContext(),
                R.layout.picture_selection_dialog_item,
                options);

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentContext(),
                R.style.Dorderix_Alert_Dialog);

        builder.setTitle(IgnitionApp.getContext().getString(R.string.messaging_smart_forms_dialog_title));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0){
                    //take from camera
                    try {
                        Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full image to one fixed temporary name in the
                        // image directory, so each capture overwrites the last.
                        intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(IImageCompressionUtils.XRS_IMG_PATH, "tmp_image.jpg"));
                        intent_camera.putExtra("return-data", true);
                        // mCurrentType is set before launching, so it is already valid when the
                        // result arrives.
                        mCurrentType = PICK_FROM_CAMERA;
                        mParentActivity.startActivityForResult(intent_camera, getFieldRequestCode());
                    } catch (Exception e) {
                        SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG,  "Unable to find camera application on your device.", e);
                        ((BaseActivity) mParentActivity).startDialogBox(getParentContext().getResources().getString(R.string.messaging_smart_forms_error),
                                getParentContext().getResources().getString(R.string.messaging_smart_forms_field_camera_application_enable),
                                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                    }
                }else if(which == 1){
                    // select from Gallery
                    try {
                        Intent intent_gallery = new Intent();
                        intent_gallery.setType("image/*");
                        intent_gallery.setAction(Intent.ACTION_GET_CONTENT);
                        mCurrentType = PICK_FROM_FILE;
                        // The chooser lets the user pick among all apps that can return an image
                        // for ACTION_GET_CONTENT.
                        mParentActivity.startActivityForResult(Intent.createChooser(intent_gallery, "Complete action using"), getFieldRequestCode());
                    } catch (Exception e) {
                        SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG,  "Unable to find gallery application on your device.", e);
                        ((BaseActivity) mParentActivity).startDialogBox(getParentContext().getResources().getString(R.string.messaging_smart_forms_error),
                                getParentContext().getResources().getString(R.string.messaging_smart_forms_field_gallery_application_enable),
                                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                    }
                }else{
                    // delete
                    updatePictureByFileName(null, null, false);
                    // Dropping the record makes getFormFieldData() rebuild it with null data,
                    // rather than keep the old file name.
                    mFieldData = null;
                }
            }
        });

        return builder.create();
    }

    /**
     * Read-only fields, and calls with false, get no image listener at all, so taps do nothing.
     */
    private void setImageViewListener(boolean enableListener) {
        if (enableListener && !getFormField().isReadOnly()) {
            if (getFormField().getType().equals("Picture")) {
                mImageView.setOnClickListener(mPictureListener);
            } else if (getFormField().getType().equals("Signature")) {
                mImageView.setOnClickListener(mSignatureListener);
            }

        } else {
            mImageView.setOnClickListener(null);
        }
    }

    private void initView(){
        if (mLabelColor != -1){
            mPictureView.setTextColor(mLabelColor);
        }

        // Edit mode wires up help, the click and key listeners and the label. View mode only shows
        // an existing bitmap. Download-view shows the file name and the download state.
        switch (mType) {
            case FORM_PICTURE_TYPE_EDIT:
                mLoadingView.setText(mContext.getResources().getString(R.string.messaging_form_picture_loading));
                if(mBitmap != null){
                    mImageView.setImageBitmap(mBitmap);
                }else if(getFormField().isReadOnly()){
                    // A read-only edit field with no picture shows the disabled drawable instead
                    // of the default one.
                    mImageView.setImageResource(R.drawable.messaging_disable_picture);
                }
                this.initHelpButton(R.id.messaging_picture_help_title);
                setImageViewListener(true);
                setMainLayoutListener();
                setLabel(mPictureView);
                break;
            case FORM_PICTURE_TYPE_VIEW:
                mLoadingView.setText(mContext.getResources().getString(R.string.messaging_form_picture_click_to_download));
                if(mBitmap != null){
                    mImageView.setImageBitmap(mBitmap);
                    mImageView.setOnClickListener(mPictureViewListener);
                }
                break;
            case FORM_PICTURE_TYPE_DOWNLOAD_VIEW:
                mLoadingView.setText(mContext.getResources().getString(R.string.messaging_form_picture_click_to_download));
                mPictureFileNameView.setVisibility(TextView.VISIBLE);

                // The checks run in order: no display name means no picture; a decoded bitmap is
                // shown; field data without a bitmap means a download is needed; anything else
                // means no picture.
                if(StringUtils.isEmpty(mDisplayFileName)){
                    mPictureFileNameView.setText(mContext.getResources().getString(
                            R.string.messaging_form_picture_no_picture));
                }else if(mBitmap != null){
                    mPictureFileNameView.setText(mDisplayFileName);
                    mImageView.setImageBitmap(mBitmap);
                    mImageView.setOnClickListener(mPictureViewListener);
                }else if(mFieldData != null){
                    mPictureFileNameView.setText(mDisplayFileName);
                    mLoadingView.setVisibility(TextView.VISIBLE);
                    mIsNeedDownLoad = true;
                }else{
                    mPictureFileNameView.setText(mContext.getResources().getString(
                            R.string.messaging_form_picture_no_picture));
                }
                break;
        }
    }

    /**
     * Tapping the layout only takes focus. An Enter key-down simulates a tap on the image, so
     * keyboard users can open the same dialog; the matching key-up is not consumed.
     */
    private void setMainLayoutListener(){
        mMainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFocus();
            }
        });

        mMainLayout.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    if (event.getAction() == KeyEvent.ACTION_DOWN){
                        mImageView.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Decodes in two passes: it reads the bounds first, then decodes with a subsample ratio so the
     * bitmap is close to the ImageView's layout size. It reads the path from mLocalFileName.
     */
    private Bitmap getDisplayBitMap(String fileName){

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ImageCompressionUtils.XRS_IMG_PATH + File.separator + mLocalFileName, options);

        // A missing or undecodable file leaves the bounds at zero, so null is returned and callers
        // show the default picture.
        if (options.outWidth == 0 || options.outHeight == 0) {
            return null;
        }

        // For example, a 4000x3000 image shown in a 200x200 view gives ratios of 20 and 15; the
        // larger one, 20, becomes the sample size.
        int widthRatio = options.outWidth / mImageView.getLayoutParams().width;
        int heightRatio = options.outHeight / mImageView.getLayoutParams().height;

        if (widthRatio > heightRatio) {
            options.inSampleSize = widthRatio;
        } else {
            options.inSampleSize = heightRatio;
        }

        // An image smaller than the view gives a ratio of 0, which is raised to 1 (full size). An
        // odd ratio above 1 is lowered by one, so 3 becomes 2 and 5 becomes 4.
        if (options.inSampleSize == 0) {
            options.inSampleSize = 1;
        } else if (options.inSampleSize % 2 != 0 && options.inSampleSize > 1) {
            options.inSampleSize--;
        }

        options.inJustDecodeBounds = false;


        return BitmapFactory.decodeFile(ImageCompressionUtils.XRS_IMG_PATH + File.separator + mLocalFileName, options);
    }

    /**
     * Clears the name and checksum together, so hasData() and paint() see both as absent.
     */
    private void resetData() {
        setLocalFileName(null);
        setCheckSum(null);
    }
}
