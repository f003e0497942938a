/*
 * Builds the view tree for a form message from its model: pages hold fields, groups and repeats,
 * repeats hold sub-repeats, and each leaf FormField becomes one BaseFormFieldView chosen by its
 * type string. There are two parallel families of builders: one produces the type-specific
 * editors, and the other (the LabelView methods) produces display views with fixed extra
 * arguments. An IndexHolder is passed through the recursion as a shared counter. Every leaf field
 * consumes one index, which picks its view id, and every repeat skips a further block of indices
 * for rows it may add later. Indices are handed out depth-first in list order, so the same tree
 * and starting value yield the same ids.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.util.IndexHolder;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.form.FieldBase;
import com.dorderix.messaging.form.FormField;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormGroup;
import com.dorderix.messaging.form.FormPage;
import com.dorderix.messaging.form.FormRepeat;
import com.dorderix.messaging.form.FormSubRepeat;
import com.dorderix.messaging.form.MessageUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.messaging.AutoFieldDataManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.ResIDUtils;

public class FormFieldViewFactory {
     private static final String LOG_TAG = "FormFieldFactory";

     /**
      * Resource-name pattern for view ids: index 3 gives "messaging_field_3", which ResIDUtils
      * resolves by name to an id.
      */
     private static final String MESSAGE_FIELD_ID = "messaging_field_%1$d";

     /**
      * Entry point for one node of the tree: a FormField becomes a single editor view, a FormPage
      * becomes a full page view, and any other node type yields null. The holder is not
      * null-checked and must be non-null for both branches.
      */
     public static AbsFieldView getBaseFieldView(Context context, IFieldBase iBase, IFormMessage iMsg, IndexHolder holder) {
          if (context == null || iBase == null || iMsg == null) {
               return null;
          }

          if (iBase instanceof FormField) {
               // Unlike the index-based overload below, a lookup result of 0 is used as is.
               // Missing field data is not replaced by an auto-filled default, so the view may
               // receive null data.
               int id = ResIDUtils.getIdsIDByIdName(context, String.format(MESSAGE_FIELD_ID, holder.value()));

               IFormMessageData fmd = iMsg.getFormMessageData();
               // Stored values are keyed by field name plus container name and repeat index, so
               // the same field in different repeat rows resolves to different entries.
               IFormFieldData data = fmd.getFieldDataByFieldName(iBase.getName(), ((FormField) iBase).getContainerName(), ((FormField)iBase).getCurrentRepeatIndex());

               // The holder is advanced only after the id is taken, so this field owns the current
               // index and the next node starts at the following one.
               holder.increase();
               return getFormFieldView(((FormField) iBase).getType(), context, (FormField) iBase, data, id);
          } else if (iBase instanceof FormPage) {
               return getFormPageView(context, (FormPage) iBase, iMsg, holder);
          }
          return null;
     }

     /**
      * Maps a type string to the view class that edits it. An unrecognised type is logged and
      * still gets a FormInputFieldView. Any exception thrown while choosing or constructing the
      * view is logged and leaves null as the result. That includes the NullPointerException raised
      * when fieldType is null.
      */
     public static BaseFormFieldView getFormFieldView(String fieldType, Context context, FormField field, IFormFieldData fieldData, int id) {
          if (context == null || field == null) {
               return null;
          }

          BaseFormFieldView fv = null;
          try {
               if (fieldType.equals("Label")) {
                    fv = new FormLabelFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("Text")
                       || fieldType.equals("PageBreak")
                       || fieldType.equals("SiteField")
                       || fieldType.equals("AddressField")
                       || fieldType.equals("CityField")
                       || fieldType.equals("StateField")
                       || fieldType.equals("ZipField") 
                       || fieldType.equals("PhoneNumberField")
                       || fieldType.equals("EmailAddress")) {
                    fv = new FormInputFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("TextArea")) {
                    fv = new FormInputFieldView(context, field, fieldData, id, 0);
               } else if (fieldType.equals("Integer")
                        || fieldType.equals("StopSequence")
                        || fieldType.equals("StopDetentionFrequency")) {
                    fv = new FormInputFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("RealNumber")
                       || fieldType.equals("StopArrivalRadius")
                       || fieldType.equals("StopArrivalPolygon")) {
                    fv = new FormInputFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("PhoneNumber")) {
                    fv = new FormInputFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("Password")) {
                    fv = new FormInputFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("Url")) {
                    fv = new FormInputFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("Date")
                       || fieldType.equals("DateTime")
                       || fieldType.equals("AutomaticDate")
                       || fieldType.equals("AutomaticDateTime")
                       || fieldType.equals("StopDate")
                       || fieldType.equals("StopDateTime")) {
                    fv = new FormDateTimeFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("Time")
                       || fieldType.equals("TwelveHourTime")
                       || fieldType.equals("AutomaticTime")
                       || fieldType.equals("StopTime")) {

                    fv = new FormDateTimeFieldView(context, field, fieldData, id);

               } else if (fieldType.equals("List")
                       || fieldType.equals("StopArrivalGeoCodeType")
                       || fieldType.equals("StopDepartureGeoCodeType")
                       || fieldType.equals("StopGeoFenceUM")) {
                    fv = new FormDropDownFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("RadioButtonSingleSelect")) {
                    fv = new FormRadioFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("CheckBoxMultiSelect")) {
                    fv = new FormCheckboxMultiFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("CheckBoxYesNo")) {
                    fv = new FormCheckboxSingleFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("Picture")) {
                    fv = new FormPictureFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("Signature")) {
                    fv = new FormPictureFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("Monetary")) {
                    fv = new FormMonetaryFieldView(context, field, fieldData, id, 0);
               } else if (fieldType.equals("Defect")) {
                    fv = new FormInspectionDefectFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("DefectCDN")) {
                    fv = new FormInspectionCanadaDefectFieldView(context, field, fieldData, id);
               } else if (fieldType.equals("ReportedDefects")) {
                    fv = new FormReportedDefectFieldView(context, field, fieldData, id);
               } else {
                    SysLog.warn(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "getFormFieldView() Can't generate instance for this type field![fieldType=" + fieldType + "]", null);
                    fv = new FormInputFieldView(context, field, fieldData, id);
               }
          } catch (Exception e) {
               SysLog.error(SysLog.SL_MODULE_MESSAGING, LOG_TAG, "FormFieldFactory get FieldView Error!", e);
          }
          return fv;
     }

     /**
      * Builds one editor view for a field whose index the caller has already taken from the
      * holder. It resolves the id and fills in default data before delegating to the type-based
      * overload.
      */
     public static BaseFormFieldView getFormFieldView(Context context, FormField field, IFormMessage msg, int index) {
          int fieldId = ResIDUtils.getIdsIDByIdName(context, String.format(MESSAGE_FIELD_ID, index));
          // When no resource matches, the id falls back to the negated index so sibling views
          // still get distinct ids: index 7 yields -7.
          if (fieldId == 0) {
             // Set different id for every field
             fieldId -= index;
          }

          IFormFieldData fieldData = msg.getFormMessageData().getFieldDataByFieldName(field.getName(), field.getContainerName(), field.getCurrentRepeatIndex());
          // Without stored data, a new FormFieldData is created, so the view always receives a
          // non-null object, though its value may be null.
          if (fieldData == null) {
               String defaultData = null;
               // The auto value is fetched for every non-relay type, and for relay types only when
               // relay communication is allowed. A relay type with relay communication disallowed
               // keeps defaultData null. The value is looked up by field type for the logged-in
               // driver id.
               if(AutoFieldData.isRelayData(field.getType()) == false || (AutoFieldData.isRelayData(field.getType()) == true && IgnitionGlobals.allowCommunicateWithRelay() == true))
               {
                  defaultData = AutoFieldDataManager.getInstance().getAutoFieldValue(field.getType(), LoginApplication.getInstance().getDriverId());
               }
               fieldData = new FormFieldData(field.getName(), defaultData, field.getContainerName());
          }

          return getFormFieldView(field.getType(), context, field, fieldData, fieldId);
     }

     /**
      * Builds a page view and fills it in page field order. Leaf fields take one index each here,
      * while groups and repeats receive the holder and advance it themselves. Nodes of any other
      * type are skipped without using an index.
      */
     public static FormPageView getFormPageView(Context context, FormPage page, IFormMessage formMessage, IndexHolder holder) {
          if (page == null || formMessage == null) {
               return null;
          }

          FormPageView pageView = new FormPageView(context, page, formMessage);
          FieldBase field = null;
          for (int i = 0; i < page.getFieldsList().size(); i++) {
               field = page.getFieldByIndex(i);
               if (field instanceof FormField) {
                    BaseFormFieldView fieldView = FormFieldViewFactory.getFormFieldView(context, (FormField) field, formMessage, holder.value());
                    holder.increase();
                    pageView.addBaseFormView(fieldView);
               } else if (field instanceof FormGroup) {
                    pageView.addBaseFormView(FormFieldViewFactory.getFormGroupView(context, (FormGroup) field, formMessage, holder));
               } else if (field instanceof FormRepeat) {
                    pageView.addBaseFormView(FormFieldViewFactory.getFormRepeatView(context, (FormRepeat) field, formMessage, holder));
               }
          }

          return pageView;
     }

     /**
      * Builds a group view whose children must all be FormField. Each child is cast directly, so
      * any other node type throws ClassCastException. Each child consumes one index in list order.
      */
     public static FormGroupView getFormGroupView(Context context, FormGroup group, IFormMessage formMessage, IndexHolder holder) {
          if (group == null || formMessage == null) {
               return null;
          }

          FormGroupView groupView = new FormGroupView(context, group, formMessage);

          for (int i = 0; i < group.getFieldsList().size(); i++) {
               BaseFormFieldView fieldView = getFormFieldView(context, (FormField) group.getFieldByIndex(i),formMessage, holder.value());
               holder.increase();
               groupView.addBaseFormView(fieldView);
          }

          return groupView;
     }

     /**
      * Builds a repeat view from the rows that currently exist, then reserves indices for rows not
      * yet created. Existing sub-repeats consume indices as their fields are built. Only the first
      * getCurrentCount() entries of getSubRepeats() are read, so that list must hold at least that
      * many.
      */
     public static FormRepeatView getFormRepeatView(Context context, FormRepeat repeat, IFormMessage formMessage, IndexHolder holder) {
          if (repeat == null || formMessage == null) {
               return null;
          }

          FormRepeatView repeatView = new FormRepeatView(context, repeat, formMessage, true);
          for (int i = 0; i < repeat.getCurrentCount(); i++) {
               repeatView.addBaseFormView(FormFieldViewFactory.getFormSubRepeatView(context, repeat.getSubRepeats().get(i), formMessage,holder, repeatView));
          }

          int fieldsCount = repeat.getFieldCount();
          // The block covers the remaining rows plus one, times the fields per row. With a maximum
          // of 5 rows, 2 present and 3 fields per row, reserveIndex is 4 and needHandleCount is
          // 12.
          int reserveIndex = repeat.getMaxRepeatCount() - repeat.getCurrentCount() + 1;

          int needHandleCount = reserveIndex * fieldsCount;

          // The start of the reserved block is read before the holder is advanced by the block
          // size, so whatever follows this repeat starts past the reserved indices. With the
          // numbers above and a holder at 20, the block starts at 20 and the next node gets 32.
          repeatView.setReserveIndex(holder.value());

          // reserve cache id
          holder.add(needHandleCount);

          // The context is registered as change listener only when it implements the interface;
          // otherwise no listener is set here.
          if (context instanceof FormRepeatView.OnRepeatViewChangeListener) {
               repeatView.setOnRepeatViewChangeListener((FormRepeatView.OnRepeatViewChangeListener)context);
          }
          return repeatView;
     }

     /**
      * Builds one repeat row. Each child is cast to FormField and takes one index in list order,
      * and the parent repeat view is handed to the row view.
      */
     public static FormSubRepeatView getFormSubRepeatView(Context context, FormSubRepeat subRepeat, IFormMessage formMessage, IndexHolder holder, FormRepeatView repeatView) {
          if (subRepeat == null || formMessage == null) {
               return null;
          }

          FormSubRepeatView subRepeatView = new FormSubRepeatView(context, subRepeat, formMessage, repeatView);

          for (int i = 0; i < subRepeat.getFieldsList().size(); i++) {
               BaseFormFieldView fieldView = FormFieldViewFactory.getFormFieldView(context, (FormField) subRepeat.getFieldByIndex(i), formMessage, holder.value());
               holder.increase();
               subRepeatView.addBaseFormView(fieldView);
          }
          return subRepeatView;
     }

     //********************************************************************************************************
     // The following functions are used to get label FormFieldViews
     //********************************************************************************************************
     public static AbsFieldView getBaseFieldLabelView(Context context, IFieldBase iBase, IFormMessage iMsg, IndexHolder holder) {
          // Label-family counterpart of getBaseFieldView. The holder value taken here is an index,
          // which getFormFieldLabelView turns into a view id. No argument is null-checked before
          // use; a null iBase matches neither instanceof test and returns null.
          if (iBase instanceof FormField) {
               int id = holder.value();

               holder.increase();
               return getFormFieldLabelView(context, (FormField) iBase, iMsg, id);
          } else if (iBase instanceof FormPage) {
               return getFormPageLabelView(context, (FormPage) iBase, iMsg, holder);
          }
          return null;
     }

     /**
      * Builds a display view for one field. Stored data is looked up the same way as for editors
      * but is not replaced by an auto-filled default, so fieldData may be null and is passed on as
      * is. Construction exceptions are not caught here.
      */
     public static BaseFormFieldView getFormFieldLabelView(Context context, FormField field, IFormMessage msg, int index) {
          if (context == null || field == null || msg == null) {
               return null;
          }

          int id = ResIDUtils.getIdsIDByIdName(context, String.format(MESSAGE_FIELD_ID, index));
          if (id == 0) {
             // Set different id for every field
             id -= index;
          }

          IFormFieldData fieldData = msg.getFormMessageData().getFieldDataByFieldName(field.getName(), field.getContainerName(), field.getCurrentRepeatIndex());

          // The match is on the stored data's field name, ignoring case, so the rename only
          // happens when data exists for the field.
          if (fieldData != null && fieldData.getFieldName().equalsIgnoreCase("RouteID")) {
               String label = field.getLabel();

               //If the unique route/trip id strategy is 2
               if (Config.getInstance().getTripModule().getUniqueRouteTripIDStrategy() == 2) {
                    //Replace the route wording in the label with the trip wording
                    String newLabel = label.replace(IgnitionApp.getStringByResId(R.string.trip_config_not_trip_id_only_related_screen_lower_route_string_show), IgnitionApp.getStringByResId(R.string.trip_config_trip_id_only_related_screen_lower_trip_string_show));

                    // The new label is written back into the FormField model, so it outlives this
                    // view and any later reader of the field sees the trip wording.
                    field.setLabel(newLabel);
               }
          }

          BaseFormFieldView fv = null;
          String fieldType = field.getType();
          if (fieldType.equals("Label")) {
               fv = new FormLabelFieldView(context, field, fieldData, id);
          } else if (fieldType.equals("Picture")
                    || fieldType.equals("Signature")) {
               // imageFileName is never assigned, so with no field data the image lookup receives
               // null. Otherwise the stored field value is used as the image file name.
               String imageFileName = null;
               IImage image = msg.getImageByFileName(fieldData != null ? fieldData.getFieldData() : imageFileName);

               // The display name comes from the field's picture file name, with values from the
               // message's field data substituted by MessageUtils.replaceFormField. An empty
               // result falls back to a default string resource.
               String orignalFileName = MessageUtils.replaceFormField(field.getPictureFileName(),
                                                                      msg.getFormMessageData().getFieldDataList());
               if (StringUtils.isEmpty(orignalFileName)) {
                    orignalFileName = context.getResources().getString(R.string.messaging_form_picture_default_name);
               }
               // For inbox messages the name is passed only if a matching image was found;
               // otherwise an empty name is passed. Both inbox cases pass 2 as the last argument,
               // while every other box passes the name with 1.
               if (msg.getMessageBox() == MessageBox.BOX_INBOX) {
                    if (image != null) {
                         fv = new FormPictureFieldView(context, field, fieldData, id, ContextCompat.getColor(context, R.color.COMMON_FONT_COLOR_PRIMARY), orignalFileName, 2);
                    } else {
                         fv = new FormPictureFieldView(context, field, fieldData, id, ContextCompat.getColor(context, R.color.COMMON_FONT_COLOR_PRIMARY), "", 2);
                    }


               }  else {
                    fv = new FormPictureFieldView(context, field, fieldData, id, ContextCompat.getColor(context, R.color.COMMON_FONT_COLOR_PRIMARY), orignalFileName, 1);
               }
               // Checksum and local file name are copied to the view only when the image exists,
               // in either box.
               if (image != null) {
                  ((FormPictureFieldView) fv).setCheckSum(image.getCheckSum());
                  ((FormPictureFieldView) fv).setLocalFileName(image.getLocalFileName());
               }
          } else if (fieldType.equals("Url")) {
               fv = new FormInputFieldView(context, field, fieldData, id, 2);
          } else if (fieldType.equals("Password")) {
               fv = new FormInputFieldView(context, field, fieldData, id, 4);
          }   else if (fieldType.equals("Monetary")) {
               fv = new FormMonetaryFieldView(context, field, fieldData, id, 1);
          }  else if (fieldType.equals("EmailAddress")) {
               fv = new FormInputFieldView(context, field, fieldData, id, 5);
          } else if (fieldType.equals("ReportedDefects")) {
               fv = new FormReportedDefectFieldView(context, field, fieldData, id);
          } else if (fieldType.equals("KeyValueLabel")) {
               fv = new FormKeyValueLabelFieldView(context, field, fieldData, id);
          } else {
            // Every type not listed above, including the date, list and checkbox types, is shown
            // by a FormInputFieldView with argument 1. Unknown types are not logged here.
            fv = new FormInputFieldView(context, field, fieldData, id, 1);
          }
          return fv;
     }

     /**
      * Mirrors getFormPageView using the label builders. A form walked both ways from the same
      * holder value therefore hands the same indices to the same fields.
      */
     public static FormPageView getFormPageLabelView(Context context, FormPage page, IFormMessage formMessage, IndexHolder holder) {
          if (page == null || formMessage == null)  {
               return null;
          }

          FormPageView pageView = new FormPageView(context, page, formMessage);
          FieldBase field = null;
          for (int i = 0; i < page.getFieldsList().size(); i++) {
               field = page.getFieldByIndex(i);
               if (field instanceof FormField) {
                    // The field itself is used to build its label view.
                    BaseFormFieldView fieldView = FormFieldViewFactory.getFormFieldLabelView(context,
                            (FormField) field, formMessage, holder.value());
                    holder.increase();
                    pageView.addBaseFormView(fieldView);
               } else if (field instanceof FormGroup) {
                    pageView.addBaseFormView(FormFieldViewFactory.getFormGroupLabelView(context, (FormGroup) field, formMessage, holder));
               } else if (field instanceof FormRepeat) {
                    pageView.addBaseFormView(FormFieldViewFactory.getFormRepeatLabelView(context, (FormRepeat) field, formMessage, holder));
               }
          }

          return pageView;
     }

     /**
      * As in getFormGroupView, every child is cast to FormField, so a group containing any other
      * node type throws ClassCastException.
      */
     public static FormGroupView getFormGroupLabelView(Context context, FormGroup group, IFormMessage formMessage, IndexHolder holder) {
          if (group == null || formMessage == null)  {
             return null;
          }

          FormGroupView groupView = new FormGroupView(context, group, formMessage);

          for (int i = 0; i < group.getFieldsList().size(); i++) {
             BaseFormFieldView fieldView = getFormFieldLabelView(context, (FormField) group.getFieldByIndex(i),
                   formMessage, holder.value());
             holder.increase();
             groupView.addBaseFormView(fieldView);
          }

          return groupView;
     }

     /**
      * Uses the same index reservation as getFormRepeatView, but passes false instead of true to
      * the view and registers no change listener.
      */
     public static FormRepeatView getFormRepeatLabelView(Context context, FormRepeat repeat,
                                                         IFormMessage formMessage, IndexHolder holder) {
          if (repeat == null || formMessage == null)  {
             return null;
          }

          FormRepeatView repeatView = new FormRepeatView(context, repeat, formMessage, false);
          for (int i = 0; i < repeat.getCurrentCount(); i++) {
               repeatView.addBaseFormView(FormFieldViewFactory.getFormSubRepeatLabelView(context, repeat.getSubRepeats().get(i),
                       formMessage, holder, repeatView));
          }

          int fieldsCount = repeat.getFieldCount();
          int reserveIndex = repeat.getMaxRepeatCount() - repeat.getCurrentCount() + 1;

          int needHandleCount = reserveIndex * fieldsCount;

          repeatView.setReserveIndex(holder.value());

          // reserve cache id
          holder.add(needHandleCount);
          return repeatView;
     }

     /**
      * Label-family row builder. Children are cast to FormField and take one index each in list
      * order.
      */
     public static FormSubRepeatView getFormSubRepeatLabelView(Context context, FormSubRepeat subRepeat,
                                                               IFormMessage formMessage, IndexHolder holder, FormRepeatView repeatView) {
          if (subRepeat == null || formMessage == null)  {
               return null;
          }

          FormSubRepeatView subRepeatView = new FormSubRepeatView(context, subRepeat, formMessage, repeatView);

          for (int i = 0; i < subRepeat.getFieldsList().size(); i++) {
               BaseFormFieldView fieldView = FormFieldViewFactory.getFormFieldLabelView(context,
                       (FormField) subRepeat.getFieldByIndex(i), formMessage, holder.value());
               holder.increase();
               subRepeatView.addBaseFormView(fieldView);
          }
          return subRepeatView;
     }
}
