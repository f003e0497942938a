/*
 * Abstract vertical container that holds child field views for a FieldContainer model and the form
 * message it belongs to. Children are collected with addBaseFormView and only attached to the
 * layout when paint runs, which paints each child first. getAllFormFieldViews flattens nested
 * containers into one list of single field views and caches it on first use, so children added
 * afterwards are not included. setCustomFieldBackground forwards one fixed value to every child
 * rather than alternating.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IFieldContainerView;
import com.dorderix.messaging.form.FieldBase;
import com.dorderix.messaging.form.FieldContainer;

import java.util.ArrayList;
import java.util.List;

public abstract class  FieldContainerView extends AbsFieldView implements IFieldContainerView
{
    private IFormMessage mFormMessage;

    private FieldContainer mFieldContainer;

    /**
     * Order of addition is the order of painting and of getSubFieldViewByIndex.
     */
    protected List<AbsFieldView> mSubViews;//include field, field container, and other view

    /**
     * Built lazily by getAllFormFieldViews and never rebuilt.
     */
    protected List<IBaseFormFieldView> mAllSubFormFieldViews;

    protected static int CUSTOM_FIELD_BACKGROUND_COLOR_DARK = 1;

    protected static int CUSTOM_FIELD_BACKGROUND_COLOR_LIGHT = 0;

    public FieldContainerView(Context parentContext)
    {
        // With no container, getField and getFieldContainer return null.
        this(parentContext, null, null);
    }

    public FieldContainerView(Context parentContext, FieldContainer fieldContainer, IFormMessage formMessage)
    {
        super(parentContext);
        mFormMessage = formMessage;
        mFieldContainer = fieldContainer;
        mSubViews = new ArrayList<AbsFieldView>();
        setOrientation(VERTICAL);
    }

    public IFormMessage getFormMessage()
    {
        return mFormMessage;
    }

    public FieldContainer getFieldContainer()
    {
        return mFieldContainer;
    }

    /**
     * Get field object
     */
    public FieldBase getField()
    {
        return mFieldContainer;
    }

    /**
     * Get the field views list under the container
     * @return the list of field views under the container
     */
    public List<AbsFieldView> getBaseFormViewList()
    {
        return mSubViews;
    }

    /**
     * Add a field view
     * @param baseFormFieldView the base form field view need added
     */
    public void addBaseFormView(AbsFieldView baseFormFieldView)
    {
        // Null and the container itself are ignored, so it cannot directly contain itself; the
        // same view can still be added twice.
        if(baseFormFieldView != null && baseFormFieldView != this)
        {
            mSubViews.add(baseFormFieldView);
        }
    }

    @Override
    public void paint()
    {
        if(mSubViews != null && mSubViews.size() > 0)
        {
            for( AbsFieldView view : mSubViews)
            {
                // Each child is painted before it is attached, and hidden fields are still
                // attached but set GONE, so they keep their position. Every child must return a
                // non-null field.
                view.paint();
                addView(view);

                if(view.getField().isHidden())
                {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public List<IBaseFormFieldView> getAllFormFieldViews()
    {
        // Recurses through each child; a single field view returns a list with just itself.
        if (mAllSubFormFieldViews == null)
        {
            mAllSubFormFieldViews = new ArrayList<IBaseFormFieldView>();
            for (AbsFieldView absFormView : getBaseFormViewList())
            {
                mAllSubFormFieldViews.addAll(absFormView.getAllFormFieldViews());
            }
        }

        return mAllSubFormFieldViews;
    }

    @Override
    public AbsFieldView getSubFieldViewByIndex(int index)
    {
        // Negative indexes clamp to 0, so -3 returns the first child; an index past the end
        // returns null.
        if (index < 0)
        {
            index = 0;
        }
        if (mSubViews.size() <= index)
        {
            return null;
        }
        return mSubViews.get(index);
    }

    protected void setLabel(TextView lblFieldName)
    {
        if(mFieldContainer != null && lblFieldName != null)
        {
            lblFieldName.setText(mFieldContainer.getLabel());
        }
    }

    @Override
    public int setCustomFieldBackground(int index)
    {
        for(AbsFieldView view : mSubViews)
        {
            // Every child gets 1; for a single field view BaseFormFieldView turns that into 2 and
            // uses the dark color. The return value is 0 whatever index was passed.
            view.setCustomFieldBackground(CUSTOM_FIELD_BACKGROUND_COLOR_DARK);
        }
        return CUSTOM_FIELD_BACKGROUND_COLOR_LIGHT;
    }

    @Override
    public List<AbsFieldView> getAllSubViews()
    {
        return mSubViews;
    }
}
