/*
 * One row of a FormRepeat. The constructor copies each of the repeat's fields, which must be
 * FormField instances, and stamps each copy with the row id. Name and label are read from the
 * owning repeat, so it must be set.
 */
package com.dorderix.messaging.form;

public class FormSubRepeat extends FieldContainer
{
    private FormRepeat mFormRepeat;

    public FormSubRepeat(FormRepeat formRepeat, int id)
    {
    	mFormRepeat = formRepeat;
    	
    	for (FieldBase fieldBase : formRepeat.getFieldsList())
        {
            FormField field = new FormField(((FormField) fieldBase));
            field.setCurrentRepeatIndex(id);
            
            addField(field);
        }        	
    }
    
    public FormRepeat getFormRepeat()
    {
    	return mFormRepeat;
    }

    public void setFormRepeat(FormRepeat formRepeat)
    {
    	mFormRepeat = formRepeat;
    }

    @Override
    public String getName()
    {
        return mFormRepeat.getName();
    }

    @Override
    public String getLabel()
    {
        return mFormRepeat.getLabel();
    }
}
