package com.dorderix.messaging.form;

/**
 * A Form Page is a container for all FormFields and FormRepeats belonging to the Page. 
 */
public class FormPage extends FieldContainer
{
}
