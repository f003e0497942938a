/*
 * Models a repeating group of fields. The fields added to it act as a template, and each row is a
 * FormSubRepeat that holds copies of them tagged with the row's id. mCurrentCount tracks how many
 * rows exist; setCurrentCount, increaseRepeat, decreaseRepeat and removeSubRepeat change it
 * together with mSubRepeats. Adding fields rebuilds every row from the new template.
 * takeAllFormFields hands out the fields of the first mCurrentCount rows, so collected form fields
 * come from the rows, not from the template itself.
 */
package com.dorderix.messaging.form;

import com.dorderix.messaging.contract.form.IFormField;

import java.util.ArrayList;
import java.util.List;

public class FormRepeat extends FieldContainer
{
    public static final int DEFAULT_MAX_REPEAT_COUNT = 1;
    public static final int DEFAULT_MIN_REPEAT_COUNT = 0;

    private int mMinRepeatCount = DEFAULT_MIN_REPEAT_COUNT;
    private int mMaxRepeatCount = DEFAULT_MAX_REPEAT_COUNT;    
    private int mCurrentCount = 0;
    private List<FormSubRepeat> mSubRepeats = new ArrayList<FormSubRepeat>();


    /// Creates a form repeat object containing the given fields
    public FormRepeat(List<? extends FieldBase> fields)
    {
        super(fields);  
        setCurrentCount(mMinRepeatCount);
    }

    public FormRepeat()
    {
        this(null);
    }
    
    public int getMinRepeatCount()
    {
    	return mMinRepeatCount;
    }

    public void setMinRepeatCount(int minRepeatCount)
    {
    	// A negative minimum becomes 0 and leaves the maximum alone. Otherwise the maximum is
    	// raised to meet the minimum, so max 1 followed by setMinRepeatCount(3) makes both 3.
    	if(minRepeatCount < 0)
    	{
    		mMinRepeatCount = 0;
    	}
    	else
    	{
    		mMinRepeatCount = minRepeatCount;
    		
    		if(mMaxRepeatCount < minRepeatCount)
    		{
    			mMaxRepeatCount = minRepeatCount;
    		}
    	}
    }

    public int getMaxRepeatCount()
    {
        return mMaxRepeatCount;        
    }

    public void setMaxRepeatCount(int maxRepeatCount)
    {    				
    	// Clamped to the minimum, so with min 3, setMaxRepeatCount(1) stores 3.
    	mMaxRepeatCount = (maxRepeatCount < mMinRepeatCount) ? mMinRepeatCount : maxRepeatCount; 
    }

    public int getCurrentCount()
    {
    	return mCurrentCount;
    }
    
    public void setCurrentCount(int currentCount)
    {
    	if(currentCount < 0)
    	{
    		return;
    	}
    	
    	// Growing appends rows whose ids continue from the current count, so going from 2 to 4
    	// creates rows 2 and 3.
    	if(mCurrentCount < currentCount)
    	{
    		for(int i = 0; i < currentCount - mCurrentCount; i++)
    		{
    			createSubRepeat(mCurrentCount + i);
    		}
    	}
    	else if(mCurrentCount > currentCount)
    	{
    		for(int i = 0; i < mCurrentCount - currentCount; i++)
    		{
    			// Shrinking removes rows from the end, so the rows that remain keep their
    			// original ids.
    			mSubRepeats.remove(mSubRepeats.size() - 1);
    		}
    	}
    
    	mCurrentCount = currentCount;
    }
    
    @Override
    public void addField(List<? extends FieldBase> fields)
    {
    	super.addField(fields);    	
    	reCreateSubRepeat();
    }
    
    @Override
    public void addField(FieldBase fieldBase)
    {
    	super.addField(fieldBase);
    	reCreateSubRepeat();
    }
    
    public boolean increaseRepeat()
    {
    	// The new row takes the list size as its id and is appended to the end. The call only
    	// fails once the count is already above the maximum.
    	if(mCurrentCount > mMaxRepeatCount)
    	{
    		return false;
    	}
    	else
    	{
    		createSubRepeat(mSubRepeats.size());
    		mCurrentCount++;
    		return true;
    	}
    }
       
    public boolean decreaseRepeat(int position)
    {
    	// Refuses when the removal would leave fewer than min + 1 rows, or when the position is
    	// outside the row list.
    	if(mCurrentCount <= mMinRepeatCount + 1  || position < 0 || position >= mSubRepeats.size())
    	{
    		return false;
    	}
    	else
    	{
    		mSubRepeats.remove(position);    		
    		mCurrentCount--;    		
    		return true;
    	}
    }
    
    private FormSubRepeat createSubRepeat(int id)
    {
    	FormSubRepeat subRepeat = new FormSubRepeat(this, id);
    	mSubRepeats.add(subRepeat);
    	return subRepeat;
    }
    
    private void reCreateSubRepeat()
    {
    	mSubRepeats.clear();
    	// Rows are rebuilt from scratch with at least min + 1 of them. mCurrentCount is reset to 0
    	// first, so setCurrentCount creates every row with ids from 0 upward; for example, min 0
    	// and count 0 give one row with id 0.
    	int currentCount = (mCurrentCount < mMinRepeatCount + 1) ? (mMinRepeatCount + 1) : mCurrentCount;
    	mCurrentCount = 0;
    	setCurrentCount(currentCount);
    }
    
    @Override
    public void setPageId(int pageId)
    {
    	super.setPageId(pageId);
    	// The rows hold copies of the fields, so they move to the page as well.
    	for (FormSubRepeat subRepeat : mSubRepeats)
    	{
    		subRepeat.setPageId(pageId);
    	}
    }

    public FormSubRepeat removeSubRepeat(int index)
    {
    	if(index >= 0 && index < mSubRepeats.size())
    	{
    		// Unlike decreaseRepeat, this doesn't check the minimum.
    		FormSubRepeat removed = mSubRepeats.remove(index);
    		mCurrentCount--;
    		return removed;
    	}
    	
    	return null;
    }

    @Override
    public void takeAllFormFields(List<IFormField> allFormFields)
    {
    	if(allFormFields == null)
    	{
    		return;
    	}
    	
        // Indexes rows up to mCurrentCount, so the count must not exceed the list size;
        // setSubRepeats replaces the list without changing the count.
        for (int i = 0; i < mCurrentCount; i++)
        {
            mSubRepeats.get(i).takeAllFormFields(allFormFields);
        }
    }

	public List<FormSubRepeat> getSubRepeats() {
		return mSubRepeats;
	}

	public void setSubRepeats(List<FormSubRepeat> subRepeats) {
		mSubRepeats = subRepeats;
	}

	public FormSubRepeat getLastSubRepeat()
	{
	 	if(mSubRepeats == null || mSubRepeats.isEmpty())
    	{
    		return null;
    	}
    		    	
    	int lastElementIndex = mSubRepeats.size() - 1;
    	return mSubRepeats.get(lastElementIndex);
	}
	
	public FormSubRepeat getSubRepeat(int index)
	{
	 	if(mSubRepeats == null || index < 0 || index >= mSubRepeats.size())
    	{
    		return null;
    	}
    		    	   	
    	return mSubRepeats.get(index);
	}
	
	public int getFieldCount()
	{
		// Counts the template fields, not the rows.
		return this.getFieldsList().size();
	}
}
