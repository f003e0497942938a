/*
 * Base screen that builds an editable form from a form template and keeps the typed-in field data
 * across activity recreation. In onCreate, the subclass first supplies template data, the DVIR
 * application then creates the form message, and the subclass inflates the content view. After
 * that one field view is built per template field and added to the main layout. When state was
 * saved, building waits for onRestoreInstanceState, so the restored field data is in place before
 * any view is built from the message.
 */
package com.pelrarel.ignition.application.dvir.view.form;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.util.IndexHolder;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is used for creating an inspection form
 */
public abstract class BaseFormMessageEditActivity extends TitleBarActivity
{
    //--------------------------------------------------------------------------------------------
    // protected data members
    //--------------------------------------------------------------------------------------------
    protected IFormMessage mFormMessage;
    /**
     * prepareMessageData reads this right after initMessageTemplateData returns, so the subclass's
     * initMessageTemplateData is where its value has to be set.
     */
    protected long mFormTemplateId;

    /**
     * Has to be assigned by the subclass in initContentView; displayViews finishes the activity
     * when it is still null.
     */
    protected LinearLayout mMainLayout; // main layout of this screen

    // the base form view list created by the input form template object (cached)
    protected List<IBaseFormFieldView> mFormFieldViewList = new ArrayList<IBaseFormFieldView>();

    // views created from the fields of the form template
    protected List<AbsFieldView> mDisplayingFormViews = new ArrayList<AbsFieldView>();

    //--------------------------------------------------------------------------------------------
    // private constant data members
    //--------------------------------------------------------------------------------------------
    private static final String FORM_RESTORE = "com.dorderix.messaging.view.form.restore";

    //--------------------------------------------------------------------------------------------
    // Initializing defaults
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters: the message must exist before the views that read from it are built,
        // and the layout must exist before views are added to it.
        super.onCreate(savedInstanceState);

        // Runs before initContentView, so mFormMessage is already set when the subclass builds its
        // content.
        prepareMessageData();

        initContentView();
        displayViews(savedInstanceState);
    }

    private void prepareMessageData()
    {
        //load Template Data
        initMessageTemplateData();

        //load message object
        DvirApplication dvirApplication = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        // The message is created from mFormTemplateId; initFormFields later reads its template and
        // builds views bound to it.
        mFormMessage = dvirApplication.generateInspectionFormMessage(mFormTemplateId);
    }



    /**
     * Left empty, so the back key does not close the form.
     */
    @Override
    public void onBackPressed()
    {
        //do nothing on backpress
    }

    private void displayViews(Bundle savedInstanceState)
    {
        if(mMainLayout == null)
        {
            finish();
        }

        // With saved state, fields are built in onRestoreInstanceState instead, after the saved
        // data is put back; building here too would add every view twice.
        if(savedInstanceState == null)
        {
            initFormFields();
            displayForm();
        }
    }

    //--------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Field data is restored first because initFormFields creates views from the message's
            // current data.
            restoreFormMessageInstanceState(savedInstanceState);
            initFormFields();
            displayForm();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Life cycling
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The field data is written before the superclass saves its own state, into the same
        // bundle.
        saveFormMessageInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        // Drops the cached field views and detaches every view from the layout before the
        // superclass tears the activity down.
        mFormFieldViewList.clear();

        if(mMainLayout != null)
        {
            mMainLayout.removeAllViews();
            mMainLayout = null;
        }
        super.onDestroy();
    }


    //--------------------------------------------------------------------------------------------
    // Initialize inspection form view
    //--------------------------------------------------------------------------------------------
    protected abstract void initContentView();
    protected abstract void initMessageTemplateData();

    /**
     * Add all the source form field views to the main layout.
     */
    protected void addFormFieldViews()
    {
        // each view sets its background and passes on the state for the next one
        int displayDirection = 0;
        for (AbsFieldView fieldView : mDisplayingFormViews)
        {
            // Each view is added to the layout before paint() and before its background is set.
            mMainLayout.addView(fieldView);

            fieldView.paint();
            // The value returned by one view is handed to the next one's setCustomFieldBackground,
            // starting from 0 for the first view.
            displayDirection = fieldView.setCustomFieldBackground(displayDirection);
        }
    }



    private void displayForm()
    {
        // add the fields to the main layout
        addFormFieldViews();

        // show the visible fields and hide the hidden ones
        showVisbleForms(0);
    }

    private boolean initFormFields()
    {
        IFormTemplate formTemplate = mFormMessage.getFormTemplate();
        // Without a template nothing is built and the cached lists keep their previous contents.
        if(formTemplate == null)
        {
            return false;
        }

        // Sorting first fixes the order in which the views are created and later added to the
        // layout.
        formTemplate.sort();

        // Both caches are emptied so that a rebuild after a restore replaces the views instead of
        // adding to them.
        mFormFieldViewList.clear();
        mDisplayingFormViews.clear();

        IMessaging imm = Container.getInstance().resolve(IMessaging.class);

        AbsFieldView formFieldView;

        // One holder is shared by all fields in this pass, so each getBaseFieldView call sees the
        // index state the calls before it left.
        IndexHolder preAvailIndexHolder = new IndexHolder();
        for (IFieldBase field : formTemplate.getAllFields())
        {
            formFieldView = imm.getBaseFieldView(this, field, mFormMessage, preAvailIndexHolder);
            // Fields for which no view is produced are skipped and get no entry in either list.
            if(formFieldView == null) continue;
            addBaseFormView2Cache(formFieldView);
        }
        return true;
    }


    private void addBaseFormView2Cache(AbsFieldView baseFormFieldView)
    {
        mDisplayingFormViews.add(baseFormFieldView);

        // mDisplayingFormViews gets one entry per top-level view, while mFormFieldViewList gets
        // every inner field view from that view, flattened.
        addFormFieldViews2Cache(baseFormFieldView.getAllFormFieldViews());
    }

    private void addFormFieldViews2Cache(List<IBaseFormFieldView> formFieldViewList)
    {
        for (IBaseFormFieldView fieldView : formFieldViewList)
        {
            mFormFieldViewList.add(fieldView);
        }
    }

    private void saveFormMessageInstanceState(Bundle savedInstanceState)
    {
        // Stores the message's field data list under FORM_RESTORE. The raw ArrayList cast means
        // the list must be an ArrayList at runtime.
        savedInstanceState.putParcelableArrayList(FORM_RESTORE, (ArrayList)mFormMessage.getFormMessageData().getFieldDataList());
    }


    private void restoreFormMessageInstanceState(Bundle savedInstanceState)
    {
        ArrayList dataList = savedInstanceState.getParcelableArrayList(FORM_RESTORE);

        // A missing or empty saved list leaves the message's current field data as it is.
        if(dataList != null && !dataList.isEmpty())
        {
            // The old entries are cleared before the saved ones are added, so the restored list
            // replaces them instead of being appended.
            mFormMessage.getFormMessageData().clearFieldDataList();
            for(int i = 0; i < dataList.size(); i++)
            {
                IFormFieldData data = (IFormFieldData) dataList.get(i);
                mFormMessage.getFormMessageData().addToFieldDataList(data);
            }
        }
    }



    //--------------------------------------------------------------------------------------------
    // Inspection Form Show and Hide
    //--------------------------------------------------------------------------------------------
    private void showVisbleForms(int displayDirection)
    {
        AbsFieldView baseFormFieldView;

        for (int i = 0; i < mDisplayingFormViews.size(); i++)
        {
            baseFormFieldView = mDisplayingFormViews.get(i);

            // Hidden fields take no layout space (GONE) and are never given focus.
            if(baseFormFieldView.getField().isHidden())
            {
                baseFormFieldView.setVisibility(View.GONE);
            }
            else
            {
                // Only the first visible view gets focus, because the counter is still 0 only
                // then. For example, with hidden, visible, visible, the second view is focused.
                if(displayDirection == 0) baseFormFieldView.requestFocus();
                displayDirection++;
                baseFormFieldView.setVisibility(View.VISIBLE);
            }
        }
    }
}
