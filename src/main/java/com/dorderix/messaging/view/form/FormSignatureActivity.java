/*
 * Lets the user draw a signature on a FormSignatureView and returns it to the calling activity as
 * PNG bytes together with the form field index it belongs to. inData reads any earlier signature
 * and the index from the launching intent, and inScrean loads that image into the view and wires
 * the Clear, Save and Cancel buttons. Save returns RESULT_OK, and the home button's save-draft
 * dialog returns RETURN_HOME_CLICK_RESULT_OK; both attach image bytes only when the pad holds a
 * non-background pixel. One extra key carries the PNG bytes in the intent, the result and the
 * saved instance state, so every path uses the same encoding.
 */
package com.dorderix.messaging.view.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.dorderix.messaging.R;
import com.dorderix.messaging.view.MessagingSaveDraftDialog;
import com.pelrarel.ignition.application.view.TitleBarActivity;

import java.io.ByteArrayOutputStream;

/**
 * <s>User signature view</s>
 */
public class FormSignatureActivity extends TitleBarActivity 
{
    //-----------------------------------------------------------------------------------------
    // values
    //-----------------------------------------------------------------------------------------
    /**
     * <p>parmeters key for signature capture (compressed)</p>
     */     
	public static final String SIGNATURE_CAPTURE_IMAGE_NAME = "com.pelrarel.message.application.messaging.view.signature.capture.image.name";

    /**
     * <p>parmeters key for signature capture field index</p>
     */     	
    public static final String SIGNATURE_CAPTURE_FIELD_INDEX = "com.pelrarel.message.application.messaging.view.signature.capture.field.index";

    /**
     * <p>return code for home button clicked</p>
     */
	public static final int RETURN_HOME_CLICK_RESULT_OK = 1;
    
    //-----------------------------------------------------------------------------------------
    // data
    //-----------------------------------------------------------------------------------------
    /**
     * <p>save dialog</p>
     */ 
    private Dialog mSaveDraftMessageDialog;

    /**
     * <u>custom view</u> 
     */
    private FormSignatureView mView;
    
    /**
     * <u>clear button</u>
     */
    private Button mClearButton;
    
    /**
     * <u>save button</u> 
     */
    private Button mSaveButton;
    
    /**
     * <u>cancel button</u>
     */
    private Button mCancelButton;
    
    /**
     * <u>signature image</u> 
     */
    private Bitmap mSignatureImage;
    
    /**
     * <u>signature field index</u> 
     */
    private int mFieldIndex;
    
    //-----------------------------------------------------------------------------------------
    // functions for constructor
    //-----------------------------------------------------------------------------------------
	/**
	 * <s>override from {@link #onCreate(Bundle)}</s>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The layout must be set before inScrean looks up views by id, and inData must run before
		// inScrean so that an image passed in the intent is in mSignatureImage when the view is
		// filled.
		super.onCreate(savedInstanceState);
		
		// call the main UI display routings
		setContentView(R.layout.messaging_signature_capture_activity);		
		
		this.initTitleBar(true, this.getString(R.string.messaging_signature_capture_title), null);
		
		//get parameters for display signature
		this.inData();

        //create main screan of this activity
        this.inScrean();
	}

    /**
     * <s>override of Activity.onRestoreInstanceState</s>
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if(null != savedInstanceState)
        {
            if((null != mSignatureImage) && (mSignatureImage.isRecycled()))
            {
                mSignatureImage.recycle();
            }

            // The bytes are the PNG that onSaveInstanceState stored under this key.
            byte[] data = savedInstanceState.getByteArray(SIGNATURE_CAPTURE_IMAGE_NAME);
            if((null == data))
            {
                mSignatureImage = null;
            }
            else
            {
                // decodeByteArray returns null for bytes it cannot decode, and inScrean then
                // leaves the view's bitmap as it is.
                mSignatureImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            // Android calls this after onCreate, so the restored drawing replaces the image taken
            // from the intent. The views are looked up again and their listeners are attached
            // again.
            this.inScrean();
        }
    }

	/**
	 * <s>override onSaveInstanceState</s>
	 */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        if((null != mSignatureImage) && (mSignatureImage.isRecycled()))
        {
        	mSignatureImage.recycle();
        }

        // This is the view's own bitmap, not a copy, so it includes every committed stroke.
        mSignatureImage = mView.getBitmap();

        //push to memory block
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, and Android ignores the quality value for this format.
        mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, bos);

        outState.putByteArray(SIGNATURE_CAPTURE_IMAGE_NAME, bos.toByteArray());
        super.onSaveInstanceState(outState);
    }    
		
    //-----------------------------------------------------------------------------------------
    // control methods
    //-----------------------------------------------------------------------------------------  
	/**
	 * <s>in parameters for signature</s>
	 */
	private void inData()
	{
		// open the serialized data 
		Intent intt = this.getIntent();
		
		// Without this extra the view keeps the blank background bitmap that onSizeChanged
		// creates, and the user starts on an empty pad.
		byte[] data = intt.getByteArrayExtra(SIGNATURE_CAPTURE_IMAGE_NAME);
		if ((null == data))
		{
			mSignatureImage = null;
		}
		else
		{
			mSignatureImage = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		// The default of -1 is returned unchanged in every result that carries an index.
		mFieldIndex = intt.getIntExtra(SIGNATURE_CAPTURE_FIELD_INDEX, -1);
	}
	
	/**
	 * <s>in display</s>
	 */
	private void inScrean()
	{		
        // Get reference to our canvas
		mView = (FormSignatureView)findViewById(R.id.messaging_signature_capture_graphic_field);	
		
		if(null != mSignatureImage)
		{
			// setBitmap replaces the view's bitmap with a copy drawn onto the background color at
			// the source image's size. onSizeChanged enlarges it later only if it is smaller than
			// the view.
			mView.setBitmap(mSignatureImage);
		}
		
		mClearButton = (Button)findViewById(R.id.messaging_signature_capture_btn_clear);
		mClearButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // Erasing to the background color makes isDraw return false, so a later Save sends
                // no image.
                mView.clearAll();
			}
		});
		
		mSaveButton = (Button)findViewById(R.id.messaging_signature_capture_btn_save);
		mSaveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                Intent data = new Intent();
                // isDraw scans the pixels until one differs from the background. On a blank 1080
                // by 600 pad that is 648,000 getPixel calls. An image loaded from the intent
                // counts as drawn.
                if(mView.isDraw())
                {
				    mSignatureImage = mView.getBitmap();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    // This extra is missing when the pad is blank, so the caller must treat an
                    // absent image as an empty signature.
                    data.putExtra(SIGNATURE_CAPTURE_IMAGE_NAME, bos.toByteArray());
                }

                // The index is always sent so that the caller can find the field, even when no
                // image is attached.
                data.putExtra(SIGNATURE_CAPTURE_FIELD_INDEX, mFieldIndex);
                setResult(Activity.RESULT_OK, data);
                finish();
			}
		});

        mCancelButton = (Button)findViewById(R.id.messaging_signature_capture_btn_cancel);
        mCancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No data intent is attached, so a cancelled capture carries neither image nor
                // index.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
	}	

    //-----------------------------------------------------------------------------------------
    // dialog interface
    //-----------------------------------------------------------------------------------------
    /**
     * <s>jump to home screan and show save dialog</s>
     */
    @Override
    protected void jumpToHomeScreen()
    {
        // The title bar's home action is replaced by the save-draft prompt. showDialog calls
        // onCreateDialog once per id and then reuses that dialog until removeDialog is called.
        this.showDialog(FormMessageEditActivity.DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT);
    }

    /**
     * <s>Creates and returns an object to be installed by {@link #showDialog}.
     * @param id dialog ID
     * @return the object for this dialog, if we can create one
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The field is reset so that an unknown id falls through to the superclass dialog.
        mSaveDraftMessageDialog = null;
        if (FormMessageEditActivity.DIALOG_CLICK_TITLE_BAR_HOME_BUTTON_TO_SAVE_DRAFT == id)
        {
            // === Save drafts to the IDs: OK ===
            OnClickListener doOK = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent data = new Intent();
                    // This builds the same payload as the Save button, including leaving out the
                    // image when nothing is drawn.
                    if(mView.isDraw())
                    {
                        mSignatureImage = mView.getBitmap();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        data.putExtra(SIGNATURE_CAPTURE_IMAGE_NAME, bos.toByteArray());
                    }

                    data.putExtra(SIGNATURE_CAPTURE_FIELD_INDEX, mFieldIndex);
                    // The value 1 equals Activity.RESULT_FIRST_USER and differs from RESULT_OK
                    // (-1) and RESULT_CANCELED (0). This lets the caller tell a save from the home
                    // prompt apart from the Save button.
                    setResult(RETURN_HOME_CLICK_RESULT_OK, data);
                    finish();
                }
            };
            // === Save drafts to the IDs: Cancel ===
            OnClickListener doCancel = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Choosing not to save still reports RESULT_OK, but with no data intent.
                    setResult(Activity.RESULT_OK);
                    // Removing the cached dialog makes the next showDialog call build a fresh one.
                    removeDialog(id);
                    // Calling the superclass version runs the title bar's normal home behaviour
                    // and skips this class's override, which would show the dialog again.
                    FormSignatureActivity.super.jumpToHomeScreen();
                }
            };
            mSaveDraftMessageDialog = new MessagingSaveDraftDialog(FormSignatureActivity.this,
                    				 					 		   id,
                                    	                   		   doOK,
                                    	                    	   doCancel,
                                    						   this.getString(R.string.messaging_draft_save_dialog_notification_info_save));
        } 
       
        // Any other id is handled by the superclass.
        return (null == mSaveDraftMessageDialog) ? super.onCreateDialog(id) : mSaveDraftMessageDialog;
    }

}
