package com.dorderix.messaging.contract.form;

/**
 * Defines forms related to demo apps.
 */
public interface IDemoFormTemplate {
	/**
	 * Demo outbound message
	 */
	static final String OUTBOUND_FORM_TEMPLATE_FILE_NAME = "7_del_load_empty_call_template.xml";
	/**
	 * Template id used together with the file name above.
	 */
	static final long OUTBOUND_FORM_TEMPLATE_ID = 285212673L;
	/**
	 * Demo schedule stop message
	 */
	static final String SCHEDULE_STOP_FORM_TEMPLATE_FILE_NAME = "13_schedule_Stop_template.xml";
	/**
	 * Template id used together with the schedule stop file name above.
	 */
	static final long SCHEDULE_STOP_FORM_TEMPLATE_ID = 347192834L;

	/**
	 * Saves the demo form templates, categories and validation function for the driver.
	 */
	void genDemoTemplate(String userId);

	/**
	 * Saves the demo schedule stop form template for the driver.
	 */
	void genScheduleTemplate(String userId);
}
