/*
 * Seeds the message database for one user with demo form templates parsed by FormTemplateParser
 * from the named XML files, two demo categories and a global validation script read from an app
 * asset. genDemoTemplate runs the full seed, while genScheduleTemplate redoes only the schedule
 * stop template plus the categories. Every write goes through MessageDatabaseHelper as an
 * existence check followed by a save, or an update when the id is reported present. Template ids
 * come from each file's position in the name array, except for two files with fixed ids.
 */
package com.dorderix.messaging.form;

import com.dorderix.messaging.contract.form.IDemoFormTemplate;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DemoFormTemplate implements IDemoFormTemplate {

	/**
	 * Created eagerly, so getInstance always finds it set.
	 */
	private static DemoFormTemplate mInstance = new DemoFormTemplate();
	public static final String SCHEDULE_STOP_FORM_TEMPLATE_FILE_NAME = "13_schedule_Stop_template.xml";
	/**
	 * Fixed id that replaces the index-based id for the schedule stop file, which sits at index
	 * 12.
	 */
	public static final long SCHEDULE_STOP_FORM_TEMPLATE_ID = 347192834L;
	public static final String OUTBOUND_FORM_TEMPLATE_FILE_NAME = "7_del_load_empty_call_template.xml";
	/**
	 * Fixed id that replaces the index-based id for the outbound file, which sits at index 6.
	 */
	public static final long OUTBOUND_FORM_TEMPLATE_ID = 285212673L;

	/**
	 * Twenty file names. A template's id is its index here, so 1_all_fields_template.xml gets 0,
	 * except for the two entries taken from the constants above.
	 */
	private static final String[] mTempFormValue = { "1_all_fields_template.xml", "2_accident_report_template.xml", "3_automatic_template_for_unit_test.xml",
			"4_automatic_template_with_no_subject_display_field_for_unit_test.xml", "5_breakdown_report_template.xml", "6_check_call_template.xml", OUTBOUND_FORM_TEMPLATE_FILE_NAME,
			"8_hours_update_template.xml", "9_loaded_at_shipper_template.xml", "10_manual_template_for_unit_test.xml", "11_pre_plan_ld_assign_template.xml",
			"12_prevent_maint_due_template.xml", SCHEDULE_STOP_FORM_TEMPLATE_FILE_NAME, "14_v7_load_info_template.xml", "15_v7_payroll_template.xml",
			"16_v7_route_info_template.xml", "17_schedule_Stop_AutoFieldIn_template.xml", "18_form_message_enhance_template_with_page.xml",
			"19_form_message_enhance_template_with_group.xml", "20_form_message_enhance_template_with_repeat_for_unit_test.xml" };

	/**
	 * The index whose template goes to the test category; every other index uses the default
	 * category.
	 */
	private static final int DATA_ID_0 = 0;
	/**
	 * Negative sids for the default demo category, with -101 below for the test category.
	 */
	private static final long DEMO_FORM_CATEGORY_SID = -100L;
	private static final long DEMO_FORM_CATEGORY_SID_ID_0 = -101L;

	private DemoFormTemplate() {

	}

	public static final DemoFormTemplate getInstance() {
		if (mInstance == null) {
			mInstance = new DemoFormTemplate();
		}
		return mInstance;
	}

	@Override
	public void genDemoTemplate(String userId) {
		saveFormTemplate(userId);
		saveFormCategories(userId);
		saveGlobalValidationFuncton(userId);
	}

	@Override
	public void genScheduleTemplate(String userId) {
		// A null parse skips all template work, but the categories are still written at the end.
		IFormTemplate formTemplate = FormTemplateParser.parseFormTemplate(SCHEDULE_STOP_FORM_TEMPLATE_FILE_NAME);
		if (formTemplate != null) {
			formTemplate.setFormTemplateId(SCHEDULE_STOP_FORM_TEMPLATE_ID);
			// setting local data
			List<String> replyForms = new ArrayList<String>();
			// Same reply list (1 to 5 and 18) that saveFormTemplate gives this file, so both paths
			// store the same data.
			replyForms.add("1");
			replyForms.add("2");
			replyForms.add("3");
			replyForms.add("4");
			replyForms.add("5");
			replyForms.add("18");
			formTemplate.setReplyForms(replyForms);

			// 1 is not DATA_ID_0, so this goes to the default category (sid -100), matching
			// saveFormTemplate where the file's index is 12.
			setDemoFormCategoryInfo(formTemplate, 1);

			// Save when absent, otherwise update in place under the same id and user.
			if (!MessageDatabaseHelper.getInstance().isFormTemplateExist(formTemplate.getFormTemplateId(), userId)) {
				MessageDatabaseHelper.getInstance().saveFormTemplate(formTemplate, userId);
			}
			else {
				MessageDatabaseHelper.getInstance().updateFormTemplate(formTemplate, userId);
			}
		}
		// Runs even when parsing failed, so both demo categories always exist afterwards.
		saveFormCategories(userId);
	}

	private void saveFormTemplate(String userId) {
		IFormTemplate formTemplate;
		// A file that fails to parse is skipped, and the loop goes on with the next name.
		for (int i = 0; i < mTempFormValue.length; i++) {
			formTemplate = FormTemplateParser.parseFormTemplate(mTempFormValue[i]);
			// Id has to be manually set since it is not in the XML.
			if (formTemplate != null) {
				// Matched by file name, so these two files take their fixed ids instead of the
				// index.
				if (mTempFormValue[i].equals(SCHEDULE_STOP_FORM_TEMPLATE_FILE_NAME)) {
					formTemplate.setFormTemplateId(SCHEDULE_STOP_FORM_TEMPLATE_ID);

					// setting local data
					List<String> replyForms = new ArrayList<String>();
					replyForms.add("1");
					replyForms.add("2");
					replyForms.add("3");
					replyForms.add("4");
					replyForms.add("5");
					replyForms.add("18");
					formTemplate.setReplyForms(replyForms);
				}
				else if (mTempFormValue[i].equals(OUTBOUND_FORM_TEMPLATE_FILE_NAME)) {
					formTemplate.setFormTemplateId(OUTBOUND_FORM_TEMPLATE_ID);

					// setting local data
					List<String> replyForms = new ArrayList<String>();
					replyForms.add("1");
					replyForms.add("18");
					replyForms.add("19");
					formTemplate.setReplyForms(replyForms);

					// The demo message is built here, after the fixed id is set but before the
					// template itself is saved.
					genFormMessage(formTemplate, userId);
				}
				else {
					// Example: 5_breakdown_report_template.xml at index 4 gets id 4.
					formTemplate.setFormTemplateId(i);
				}
				// Runs after the id is chosen; only index 0 (1_all_fields_template.xml) lands in
				// the test category.
				setDemoFormCategoryInfo(formTemplate, i);
				if (!MessageDatabaseHelper.getInstance().isFormTemplateExist(formTemplate.getFormTemplateId(), userId)) {
					MessageDatabaseHelper.getInstance().saveFormTemplate(formTemplate, userId);

				}
				else {
					MessageDatabaseHelper.getInstance().updateFormTemplate(formTemplate, userId);
				}
			}
		}
	}

	private void genFormMessage(IFormTemplate formTemplate, String userId) {
		// Each call makes fresh random UUIDs, so every run saves a message with new ids and fixed
		// demo values.
		IFormMessage message = new FormMessage(UUID.randomUUID().toString(), "messageTitle8", "messageBody8", 268435457,
				3, 1, new DTDateTime(2012, 2, 18, 12, 12, 12), 286261264, false, DTDateTime.now(), UUID.randomUUID()
						.toString(), true, true, DTDateTime.now(), false, true, DTDateTime.now(), false, false, "omnidemodriver1");

		// Only fields named Load, BL, CurrentTrailer or Date get data; every other field in the
		// template is left without a value.
		for (IFormField field : formTemplate.getFormFieldList()) {
			if ("Load".equals(field.getName())) {
				FormFieldData data = new FormFieldData(field.getName(), "Loading...");
				message.getFormMessageData().addToFieldDataList(data);
			}
			else if ("BL".equals(field.getName())) {
				FormFieldData data = new FormFieldData(field.getName(), "OK");
				message.getFormMessageData().addToFieldDataList(data);
			}
			else if ("CurrentTrailer".equals(field.getName())) {
				FormFieldData data = new FormFieldData(field.getName(), "BMW");
				message.getFormMessageData().addToFieldDataList(data);
			}
			else if ("Date".equals(field.getName())) {
				FormFieldData data = new FormFieldData(field.getName(), "9/14/2012 2:58:00 PM");
				message.getFormMessageData().addToFieldDataList(data);
			}
		}
		// need to set the template id manually as it was not set for the parser.
		message.getFormTemplate().setFormTemplateId(formTemplate.getFormTemplateId());
		// Saved once the message's own template carries the outbound template id copied on the
		// line above.
		MessageDatabaseHelper.getInstance().save(message);
	}

	private void saveFormCategories(String userId) {

		// Both categories use fixed negative sids, so a rerun takes the update path for each.
		IFormTemplateCategory formTemplateCategory = new FormTemplateCategory();
		formTemplateCategory.setSid(DEMO_FORM_CATEGORY_SID);
		formTemplateCategory.setCategoryName("Default -- Demo Form Template");
		saveFormCategory(formTemplateCategory, userId);

		formTemplateCategory = new FormTemplateCategory();
		formTemplateCategory.setSid(DEMO_FORM_CATEGORY_SID_ID_0);
		formTemplateCategory.setCategoryName("Test -- Demo Form Template");
		saveFormCategory(formTemplateCategory, userId);
	}

	private void setDemoFormCategoryInfo(IFormTemplate formTemplate, int index) {

		// Index 0 maps to the test category sid -101; any other index, such as 12, maps to -100.
		if (index != DATA_ID_0) {
			formTemplate.setCategorySid(DEMO_FORM_CATEGORY_SID);
		}
		else {
			formTemplate.setCategorySid(DEMO_FORM_CATEGORY_SID_ID_0);
		}
	}

	private void saveFormCategory(IFormTemplateCategory formTemplateCategory, String userId) {
		// Same save-or-update pattern that is used for templates, keyed by category sid and user.
		if (!MessageDatabaseHelper.getInstance().isFormCategoryExist(formTemplateCategory.getSid(), userId)) {
			MessageDatabaseHelper.getInstance().saveFormCategory(formTemplateCategory, userId);
		}
		else {
			MessageDatabaseHelper.getInstance().updateFormCategory(formTemplateCategory, userId);
		}
	}

	private void saveGlobalValidationFuncton(String userId) {
		// Passes the script text, or null when reading the asset failed.
		MessageDatabaseHelper.getInstance().updateFormGlobalValidationFunction(userId, genGlobalValidationFuncton());
	}

	private String genGlobalValidationFuncton() {
		try {
			// Opened through the application context's asset manager.
			InputStream assetsStream = IgnitionApp.getContext().getResources().getAssets().open("form/GlobalFormValidationFunction.js");
			// The buffer is sized from available() and filled by a single read call.
			int size = assetsStream.available();
			byte[] buffer = new byte[size];
			assetsStream.read(buffer);
			assetsStream.close();
			// Bytes are decoded with the platform default charset.
			return new String(buffer);
		} catch (IOException e) {
			// On IOException the trace is printed and null is returned rather than thrown.
			e.printStackTrace();
			return null;
		}
	}

}
