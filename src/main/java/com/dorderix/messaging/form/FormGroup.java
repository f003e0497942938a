/*
 * Groups form fields, adding one FormField or a list through the inherited FieldContainer addField
 * methods.
 */
package com.dorderix.messaging.form;

import java.util.List;

public class FormGroup extends FieldContainer
{
    public void addFormField(FormField formField)
    {
        super.addField(formField);
    }

    public void addFormField(List<FormField> formFieldList)
    {
        super.addField(formFieldList);
    }
}
