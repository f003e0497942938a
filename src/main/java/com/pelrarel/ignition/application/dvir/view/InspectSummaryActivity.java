/*
 * Builds a read-only screen that lists the driver's inspection reports as an expandable list, one
 * group per inspection. onCreate resolves the session, driver log and messaging service, then
 * calls showInspections. showInspections fetches the report messages from the DVIR application and
 * passes each one to generateOneInspectionReport. That method reads the form fields and derives
 * the inspection type, asset, time, location and country. It then appends a title to mGroupList
 * and a list of detail lines to mChildrenList, using the Canadian or the US layout. The two lists
 * stay index-aligned and are handed by reference to the adapter, which colours the text after the
 * first colon.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.inspect.Defect;
import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.inspect.DefectRepair;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InspectSummaryActivity extends BaseDvirTitleBarActivity
{
   private static final String LOG_TAG = InspectSummaryActivity.class.getSimpleName();

   private DriverSession mDriverSession;
   private TextView mNoInspectTextView;
   /**
    * Position of the message currently being processed, set by showInspections before each call;
    * generateOneInspectionReport uses it to pair the i-th message with the i-th driver log entry
    * since login.
    */
   private Integer mCurrentIndex;
   private IDriverLog mDriverLog;
   private IMessaging mMessaging = null;
   private DvirApplication mDvirApplication;
   /**
    * Country name derived from the company's state abbreviation; getRegulatoryNoticeMessage checks
    * it so that a US-layout inspection can still get the Canadian notice.
    */
   private String mCompanyCountry;

   /**
    * Matched case-insensitively in the US layout, where such a defect shows its comment in place
    * of its name.
    */
   private static final String DEFECT_OTHER = "Other";

   /**
    * Index-aligned with mChildrenList: group i is the title of inspection i and child list i holds
    * its detail lines. Each complete call to generateOneInspectionReport adds one entry to both
    * lists.
    */
   private List<String> mGroupList;
   private List<List<String>> mChildrenList;

   private ExpandableListView mExpandListView;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.common_expand_list);
      initTitleBar(true, getString(R.string.inspection_summary), null);

      mNoInspectTextView = findViewById(R.id.common_expand_list_empty);
      mNoInspectTextView.setVisibility(View.GONE);
      mExpandListView = findViewById(R.id.common_expand_list);

      // These dependencies must be resolved before showInspections runs, because the report
      // builders read the session, driver log and messaging service.
      mDriverSession = LoginApplication.getInstance().getActiveDriverSession();
      mCompanyCountry = AutoFieldData.getCountryNameByStateAbbreviation(
            ApplicationsRuntimeData.getInstance().getCompanyDetails().getState());
      mDriverLog = mDriverLogManager.getDriverLog();
      mMessaging = Container.getInstance().resolve(IMessaging.class);

      // Must run before setAdapter, because it creates the two lists the adapter keeps; with no
      // inspections the lists stay empty and the adapter shows zero groups.
      showInspections();

      mExpandListView.setAdapter(new DetailBaseExpandableListAdapter(this, mGroupList, mChildrenList));

      //notify DVIR application
      if (savedInstanceState == null)
      {
         // Receivers must register this exact action string to get the notification.
         Intent intent = new Intent("DvirApplication.ACTION_API_COMPLETED");
         LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
      }
   }

   /**
    *
    * @param inspectionType Pre-Trip, Mid-Trip, Post-Trip
    * @param isSafe True or False
    * @return title concated with pre-, mid- or post-trip and Passed or Failed
    */
   private String getItemTitleValue(int inspectionType, boolean isSafe)
   {
      String passed = getString(R.string.hos_inspection_summary_other_inspection);
      if (1 == inspectionType)
      {
         if (!isSafe)
         {
            passed = getString(R.string.hos_inspection_summary_failed_pre_trip_inspection);
         }
         else
         {
            passed = getString(R.string.hos_inspection_summary_pre_trip_inspection);
         }
      }
      else if (2 == inspectionType)
      {
         if (!isSafe)
         {
            passed = getString(R.string.hos_inspection_summary_failed_post_trip_inspection);
         }
         else
         {
            passed = getString(R.string.hos_inspection_summary_post_trip_inspection);
         }
      }
      else if (inspectionType == 0)
      {
         if (!isSafe)
         {
            passed = getString(R.string.hos_inspection_summary_failed_mid_trip_inspection);
         }
         else
         {
            passed = getString(R.string.hos_inspection_summary_mid_trip_inspection);
         }
      }

      return passed;
   }

   /**
    * Treats the stored odometer value as miles and converts it only when the driver uses
    * kilometres, so 100 becomes about 160.9. The field text must be numeric; a parse failure is
    * not caught here.
    */
   private double convertOdometerValue(IFormFieldData odometerFieldData)
   {
      double odometerValue = Double.parseDouble(odometerFieldData.getFieldData());
      if (mDriverSession.isDriversUnitOfDistanceKm())
      {
         odometerValue = GeoUtils.milesToKm(odometerValue);
      }
      return odometerValue;
   }

   private String getOdometerUnit()
   {
      // Reads the same flag as convertOdometerValue, so the printed unit always matches the
      // converted number.
      return mDriverSession.isDriversUnitOfDistanceKm() ? getString(R.string.dvir_odometer_unit_km) : getString(R.string.dvir_odometer_unit_mi);
   }

   /**
    * Canadian layout: carrier, then asset lines, location, the Canadian certification statement
    * and a with/without-defects line. Next come a count, one line per defect with its severity
    * label, and the previous-inspection line for pre- and mid-trip. Unlike the US layout, the time
    * is shown only when the asset is known, and the form comment is not listed.
    */
   private List<String> getCanadaInspectionItemsValue(IFormMessageData formMessageData, IFormTemplate formTemplate,
               boolean isTractor, int inspectionIndex, long rtsn, DTDateTime submitTime, int lastInspecIndex, String storedLocation)
   {
      List<String> result = new ArrayList<>();

      //add carrier name
      result.add(getString(R.string.hos_inspection_summary_carrier_name,
            Config.getInstance().getHosModule().getCarrierName()));

      String asset = "";
      String state = "";

      if (isTractor)
      {
         // Looks the tractor up by serial number; if it is not found, only the serial is shown and
         // the time, jurisdiction, manufacturer and odometer lines are left out.
         Tractor tractor = Fleet.getInstance().getTractor(rtsn);
         if (tractor != null)
         {
            asset = tractor.getName();
            result.add(getString(R.string.hos_inspection_summary_vehicle, asset));

            //add local date&time
            DTDateTime localTime = DTUtils.toLocal(submitTime);
            result.add(getString(R.string.hos_inspection_summary_canada_time, localTime.toString("yyyy-MM-dd HH:mm:ss ap")));

            String id = tractor.getPlate();
            // A plate without content is printed as an empty string so the jurisdiction line still
            // formats.
            if (!StringUtils.hasContent(id))
            {
               id = "";
            }
            String vehicleStateCode = tractor.getVehicleStateCode();
            if (StringUtils.hasContent(vehicleStateCode))
            {
               // A non-numeric state code is ignored and leaves state empty;
               // transferStateCodeToName also returns empty for codes outside the valid range.
               try
               {
                  state = transferStateCodeToName(Integer.parseInt(vehicleStateCode));
               }
               catch (NumberFormatException ex)
               {
                  // Do nothing
               }
            }
            IFormFieldData odometerFieldData = formMessageData.getFieldDataByFieldName("Odometer");
            result.add(getString(R.string.hos_inspection_summary_vehicle_jurisdiction, id, state));
            result.add(getString(R.string.hos_inspection_summary_vehicle_manufacturer_info,
                  tractor.getManufacturer(), tractor.getManufacturedDate()));
            // The converted odometer reading is rounded to one decimal place before formatting.
            result.add(getString(R.string.hos_inspection_summary_vehicle_odometer,
                  String.valueOf(NumberUtils.roundDouble(convertOdometerValue(odometerFieldData), 1)), getOdometerUnit()));
         }
         else
         {
            asset = Long.toString(rtsn);
            result.add(getString(R.string.hos_inspection_summary_vehicle, asset));
         }
      }
      else
      {
         IFormFieldData trailerId = formMessageData.getFieldDataByFieldName("TrailerID");
         // Trailer lines, including the time, appear only when a TrailerID field exists and has
         // content; otherwise the layout has no asset lines at all.
         if (trailerId != null)
         {
            asset = trailerId.getFieldData();
            if (StringUtils.hasContent(asset))
            {
               result.add(getString(R.string.inspection_upper_case_trailer) + getString(R.string.dvir_inspect_summary_text_divider) + asset);

               //search for its reference inspection
               IInspectionDriverLogEntry ref = mDriverLog.getFirstTrailerInspectionEntryAfterCertainTime(asset,
                     LoginApplication.getInstance().getDriverSession().getLoginTime());
               String plate = "";
               if (ref != null)
               {
                  plate = ref.getTrailerPlate();
                  state = ref.getTrailerState();
               }
               result.add(getString(R.string.hos_inspection_summary_trailer_jurisdiction, plate, state));

               //add local date&time
               DTDateTime localTime = DTUtils.toLocal(submitTime);
               result.add(getString(R.string.hos_inspection_summary_canada_time, localTime.toString("yyyy-MM-dd HH:mm:ss ap")));
            }
         }
      }

      //add location
      result.add(getString(R.string.hos_inspection_summary_loc, storedLocation));

      //statement
      String statement = getRegulatoryNoticeMessage(true);
      // Passing true always selects the Canadian regulatory notice in this layout.
      result.add(getString(R.string.hos_inspection_summary_performed_and_certified_by, LoginApplication.getInstance().getDriverName(),
            statement));

      formMessageData.getFieldDataByFieldName("Comment");

      //add defect
      List<Defect> defectList = mDvirApplication.getSelectedDefectList(formTemplate, formMessageData);
      int defects = defectList.size();

      // Any selected defect switches the summary to the "with defects" statement, so one minor
      // defect is enough.
      if (defects > 0)
      {
         result.add(getString(R.string.hos_inspection_summary_canada_with_defects));
      }
      else
      {
         result.add(getString(R.string.hos_inspection_summary_canada_without_defects));
      }

      result.add(getString(R.string.hos_inspection_summary_defects_noted, defects));

      if (defects > 0)
      {
         Defect defect = null;
         for (int i = 0; i < defects; i++)
         {
            defect = defectList.get(i);
            // Each line combines the defect name and its severity label, then the comment divider
            // with the defect's comment.
            result.add(String.format(Locale.US, "%1$s %2$s", getString(R.string.hos_inspection_summary_canada_defect,
                  defect.getDefectName(), DefectRepair.getLabelBySeverity(defect.getSeverity())),
                  getString(R.string.dvir_inspect_summary_comment_divider, defect.getComment())));
         }
      }

      //last inspection acknowledgement
      if (1 == inspectionIndex || inspectionIndex == 0)
      {
         String reviewedText = (lastInspecIndex == 1) ?
               getString(R.string.hos_inspection_summary_prev_insp_reviewed) : getString(R.string.hos_inspection_summary_prev_insp_instructed_to_review);
         result.add(getString(R.string.hos_inspection_summary_prev_insp, reviewedText));
      }

      return result;
   }

   /**
    * get the items for every inspection including the carrier name, truck no., certification statement, defect items, etc.
    * @param isTractor true - isTractor, false - trailer
    * @param inspectionIndex 0 - Midtrip, 1 - Pretrip, 2 - Posttrip
    */
   private List<String> getInspectionItemsValue(IFormMessageData formMessageData, IFormTemplate formTemplate, boolean isTractor,
            boolean isCanadaInspec, int inspectionIndex, long rtsn, DTDateTime submitTime, int lastInspecIndex, String storedLocation)
   {
      // Display each inspection differently based on the inspection's country
      List<String> resultVal = null;
      // The layout follows the country of the form's StateCode, not the company's country.
      if (isCanadaInspec)
      {
         resultVal = getCanadaInspectionItemsValue(formMessageData, formTemplate, isTractor, inspectionIndex, rtsn, submitTime,
               lastInspecIndex, storedLocation);
      }
      else
      {
         resultVal = getUsInspectionItemsValue(formMessageData, formTemplate, isTractor, inspectionIndex, rtsn, submitTime, lastInspecIndex,
               storedLocation);
      }

      return resultVal;
   }

   /**
    * US layout: carrier, asset lines, then separate date and time lines that are always added even
    * when the asset is unknown. Location, the certification statement and the comment come next
    * when present. A defect count follows, with one line per defect, and the previous-inspection
    * line for pre- and mid-trip.
    */
   private List<String> getUsInspectionItemsValue(IFormMessageData formMessageData, IFormTemplate formTemplate, boolean isTractor,
         int inspectionIndex, long rtsn, DTDateTime submitTime, int lastInspecIndex, String storedLocation)
   {
      List<String> result = new ArrayList<>();

      //add carrier name
      result.add(getString(R.string.hos_inspection_summary_carrier_name, Config.getInstance().getHosModule().getCarrierName()));

      String asset = "";
      String state = "";

      if (isTractor)
      {
         Tractor tractor = Fleet.getInstance().getTractor(rtsn);
         if (tractor != null)
         {
            asset = tractor.getName();
            result.add(getString(R.string.hos_inspection_summary_vehicle, asset));

            String id = tractor.getPlate();
            if (!StringUtils.hasContent(id))
            {
               id = "";
            }
            String vehicleStateCode = tractor.getVehicleStateCode();
            if (StringUtils.hasContent(vehicleStateCode))
            {
               try
               {
                  state = transferStateCodeToName(Integer.parseInt(vehicleStateCode));
               }
               catch (NumberFormatException ex)
               {
                  // Do nothing
               }
            }
            IFormFieldData odometerFieldData = formMessageData.getFieldDataByFieldName("Odometer");
            result.add(getString(R.string.hos_inspection_summary_vehicle_jurisdiction, id, state));
            result.add(getString(R.string.hos_inspection_summary_vehicle_manufacturer_info,
                  tractor.getManufacturer(), tractor.getManufacturedDate()));

            result.add(getString(R.string.hos_inspection_summary_vehicle_odometer,
                  String.valueOf(NumberUtils.roundDouble(convertOdometerValue(odometerFieldData), 1)), getOdometerUnit()));
         }
         else
         {
            asset = Long.toString(rtsn);
            result.add(getString(R.string.hos_inspection_summary_vehicle, asset));
         }
      }
      else
      {
         IFormFieldData trailerId = formMessageData.getFieldDataByFieldName("TrailerID");
         if (trailerId != null)
         {
            asset = trailerId.getFieldData();
            if (StringUtils.hasContent(asset))
            {
               result.add(getContext().getString(R.string.inspection_upper_case_trailer) + getString(R.string.dvir_inspect_summary_text_divider) + asset);

               //search for its reference inspection
               IInspectionDriverLogEntry ref = mDriverLog.getFirstTrailerInspectionEntryAfterCertainTime(asset,
                     LoginApplication.getInstance().getDriverSession().getLoginTime());
               String plate = "";
               if (ref != null)
               {
                  plate = ref.getTrailerPlate();
                  state = ref.getTrailerState();
               }
               result.add(getString(R.string.hos_inspection_summary_trailer_jurisdiction, plate, state));
            }
         }
      }

      //add local date&time
      DTDateTime localTime = DTUtils.toLocal(submitTime);
      // The date line uses only the calendar date, while the time line repeats the full date
      // together with the time.
      result.add(getString(R.string.hos_inspection_summary_date, localTime.toString("yyyy-MM-dd")));
      result.add(getString(R.string.hos_inspection_summary_time, localTime.toString("yyyy-MM-dd HH:mm:ss ap")));

      //add location
      result.add(getString(R.string.hos_inspection_summary_loc, storedLocation));

      //statement
      String statement = getRegulatoryNoticeMessage(false);
      // The notice here depends on the company's country; see getRegulatoryNoticeMessage.
      result.add(getString(R.string.hos_inspection_summary_performed_and_certified_by, LoginApplication.getInstance().getDriverName(),
            statement));

      //add comment
      IFormFieldData commentFieldData = formMessageData.getFieldDataByFieldName("Comment");
      // The comment line is skipped when the field is missing or empty.
      if (commentFieldData != null && StringUtils.hasContent(commentFieldData.getFieldData()))
      {
         result.add(getString(R.string.hos_inspection_summary_comments, commentFieldData.getFieldData()));
      }

      //add defect
      List<Defect> defectList = mDvirApplication.getSelectedDefectList(formTemplate, formMessageData);
      int defects = defectList.size();

      // The count line is added even when it is zero, unlike the defect lines below.
      result.add(getString(R.string.hos_inspection_summary_defects_noted, defects));

      // Show defects including the Other defect
      if (defects > 0)
      {
         Defect defect;
         String defectName;
         for (int i = 0; i < defects; i++)
         {
            defect = defectList.get(i);
            defectName = defect.getDefectName();
            // An "Other" defect shows its comment through the other label, or its own name when
            // the comment is empty; for example, comment "Broken mirror" prints the other label
            // with "Broken mirror".
            if (defectName.equalsIgnoreCase(DEFECT_OTHER))
            {
               if (!StringUtils.isEmpty(defect.getComment()))
               {
                  result.add(getString(R.string.hos_inspection_summary_other, defect.getComment()));
               }
               else
               {
                  result.add(getString(R.string.hos_inspection_summary_other, defectName));
               }
            }
            else
            {
               // Other defects get the child label prefix, and the comment is appended after the
               // divider only when present.
               defectName = getString(R.string.dvir_inspect_summary_child_label) + defectName;

               if (!StringUtils.isEmpty(defect.getComment()))
               {
                  result.add(String.format(Locale.US, "%1$s %2$s", defectName,
                        getString(R.string.dvir_inspect_summary_comment_divider, defect.getComment())));
               }
               else
               {
                  result.add(defectName);
               }
            }
         }
      }

      //last inspection acknowledgement
      if (1 == inspectionIndex || inspectionIndex == 0)
      {
         String reviewedText = (lastInspecIndex == 1) ?
               getString(R.string.hos_inspection_summary_prev_insp_reviewed) : getString(R.string.hos_inspection_summary_prev_insp_instructed_to_review);
         result.add(getString(R.string.hos_inspection_summary_prev_insp, reviewedText));
      }

      return result;
   }

   private String getRegulatoryNoticeMessage(boolean isCanada)
   {
      // Returns the US notice only when isCanada is false and the company country does not contain
      // the localized word for Canada, ignoring case. A US-layout inspection for a Canadian
      // company therefore still shows the Canadian notice.
      if (!isCanada && !mCompanyCountry.toLowerCase().contains(getString(R.string.inspection_country_canada).toLowerCase()))
      {
         return getString(R.string.hos_inspection_summary_regulatory_notice_usa);
      }
      else
      {
         return getString(R.string.hos_inspection_summary_regulatory_notice_canada);
      }
   }

   // Returns the index of the option whose value matches, or 0 if none matches
   private static int searchOptionIndex(List<FormFieldOption> options, String value)
   {
      // value must be non-null because equals is called on it. The 0 fallback makes an unmatched
      // value look like the first option, so an unknown InspectionType reads as mid-trip and an
      // unknown AssetType as tractor.
      for (int i = 0; i <= options.size() - 1; i++)
      {
         if (value.equals(options.get(i).getValue()))
         {
            return i;
         }
      }
      return 0;
   }

   /**
    * Based on one IMessage, add the inspection information to the group list and children list
    * @param message The IMessage we try to get information from
    */
   private void generateOneInspectionReport(IFormMessage message)
   {
      boolean isCanadaInspec;
      int inspectionIndex;
      int assetIndex;
      boolean isTractor;
      IFormFieldData assetTimeFieldData;
      DTDateTime submitTime;
      long rtsn;
      IFormFieldData assetRTSNFieldData;
      IFormFieldData stateCodeFieldData;
      int stateCodeVal;
      IDriverLogEntry inspection;

      // Early returns add nothing to either list, which keeps the group and child lists aligned.
      if (message == null)
      {
         return;
      }

      // The template is reloaded before it is read so that field and option lookups below use its
      // latest state.
      message.reloadFormTemplate();
      IFormTemplate formTemp = message.getFormTemplate();

      if (formTemp == null)
      {
         return;
      }

      //refresh the form message data
      mMessaging.getFormMessageData(message);
      IFormMessageData formMsgData = message.getFormMessageData();

      //get country info
      stateCodeFieldData = formMsgData.getFieldDataByFieldName("StateCode");
      // The invalid default survives a parse failure, and isStateCodeForCountry then decides the
      // layout from that value.
      stateCodeVal = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
      try
      {
         stateCodeVal = Integer.parseInt(stateCodeFieldData.getFieldData());
      }
      catch (NumberFormatException ex)
      {
         // Do nothing
      }
      isCanadaInspec = AutoFieldData.isStateCodeForCountry(stateCodeVal, "Canada");

      // first group value - inspection type, failed/passed
      boolean isSafe = "Yes".equals(formMsgData.getFieldDataByFieldName("IsSafe").getFieldData());
      IFormField field = formTemp.getFormFieldByFieldName("InspectionType");
      IFormFieldData fieldData = formMsgData.getFieldDataByFieldName("InspectionType");
      inspectionIndex = searchOptionIndex(field.getOptionList(), fieldData.getFieldData());
      mGroupList.add(getItemTitleValue(inspectionIndex, isSafe));

      // second group value - asset type, tractor/trailer
      field = formTemp.getFormFieldByFieldName("AssetType");
      fieldData = formMsgData.getFieldDataByFieldName("AssetType");
      assetIndex = searchOptionIndex(field.getOptionList(), fieldData.getFieldData());
      // Option index 0 means tractor, which also covers an AssetType that matched no option.
      isTractor = assetIndex == 0;

      //get submit time
      assetTimeFieldData = formMsgData.getFieldDataByFieldName("RecordTime");
      DTDateTime trailerChangeInspTime = LoginApplication.getInstance().getDriverSession().getLoginTime();
      // Entries of type code 71 since login; the entry at mCurrentIndex is paired with this
      // message.
      List<IDriverLogEntry> entries = mDriverLog.getDriverLogEntriesAfterCertainTime(71,
            trailerChangeInspTime);

      submitTime = null;
      // A blank or whitespace-only RecordTime counts as missing, so the driver-log timestamp
      // fallback below can apply.
      if (StringUtils.hasContent(assetTimeFieldData.getFieldData().trim()))
      {
         submitTime = DTUtils.getDTDateTime(assetTimeFieldData.getFieldData(),
               "MM/dd/yyyy hh:mm:ss aa", Locale.US);
      }

      inspection = null;
      // Bounds check: a message with no entry at its position gets no paired entry, and the
      // fallbacks below skip it.
      if (mCurrentIndex >= 0 && mCurrentIndex < entries.size())
      {
         inspection = entries.get(mCurrentIndex);
      }

      // The entry's timestamp is used only when the form has no record time.
      if (submitTime == null && inspection != null)
      {
         Logger.get().i(LOG_TAG, " generateOneInspectionReport(): Inspection time missing in form field data."
               + " Retrieving time from driver log entry. Field Value: " + assetTimeFieldData.getFieldData());
         submitTime = inspection.getTimestamp();
      }

      // third group value - the asset serial number
      assetRTSNFieldData = formMsgData.getFieldDataByFieldName("RTSerialNumber");
      // A missing or non-numeric serial leaves 0, which the tractor lookup then receives.
      rtsn = 0L;
      try
      {
         rtsn = Long.parseLong(assetRTSNFieldData.getFieldData());
      }
      catch (NumberFormatException e)
      {
         // Do nothing
      }

      //get last previous inspecion acknowledgement index
      field = formTemp.getFormFieldByFieldName("LastInspectionAcknowledgement");
      fieldData = formMsgData.getFieldDataByFieldName("LastInspectionAcknowledgement");
      int lastInspecIndex = searchOptionIndex(field.getOptionList(), fieldData.getFieldData());

      //get the location for this inspection information
      String storedLocation = "";
      // Location priority: the inspection entry logged at the submit time with valid GPS, then the
      // paired entry with valid GPS, then the ManualLocation field, and otherwise an empty string.
      IInspectionDriverLogEntry storedInspection = mDriverLog.getInspectionDriverLogEntryAtCertainTime(submitTime);
      if (storedInspection != null && storedInspection.isGpsLocationValid())
      {
         storedLocation = ((IDriverLogEntryLocation) storedInspection).getLocation();
      }
      else if (inspection != null && inspection.isGpsLocationValid())
      {
         storedLocation = ((IDriverLogEntryLocation) inspection).getLocation();
      }
      else
      {
         fieldData = formMsgData.getFieldDataByFieldName("ManualLocation");
         if (fieldData.getFieldData() != null)
         {
            storedLocation = fieldData.getFieldData();
         }
      }

      // Added last so the child list lands at the same index as the title added above.
      mChildrenList.add(getInspectionItemsValue(formMsgData, formTemp, isTractor, isCanadaInspec, inspectionIndex, rtsn, submitTime,
            lastInspecIndex, storedLocation));
   }

   /**
    * Recreates both lists on every call, so earlier results are dropped. It also sets
    * mDvirApplication, which the report builders use for defect lookup, before any report is
    * generated.
    */
   private void showInspections()
   {
      mGroupList = new ArrayList<>();
      mChildrenList = new ArrayList<>();

      mDvirApplication = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
      List<IMessage> messages = mDvirApplication.getInspectionSummaryReports();

      int inspections = messages.size();

      // With no reports, the list view is hidden, the empty-state text is shown, and the lists
      // stay empty.
      if (inspections <= 0)
      {
         mExpandListView.setVisibility(View.GONE);
         mNoInspectTextView.setVisibility(View.VISIBLE);
         mNoInspectTextView.setText(R.string.hos_inspection_summary_no_inspections_performed);
         return;
      }

      for (int i = 0; i <= messages.size() - 1; i++)
      {
         // Set before each call so generateOneInspectionReport can pick the driver log entry at
         // the same position.
         mCurrentIndex = i;
         generateOneInspectionReport((IFormMessage) messages.get(i));
      }
   }

   private String transferStateCodeToName(int stateCode)
   {
      String state = "";

      // Codes outside the valid GPS range give an empty name rather than a lookup.
      if (GpsLocation.isStateCodeValid(stateCode))
      {
         state = AutoFieldData.getStateNameByStateCode(stateCode);
      }

      return state;
   }

   /**
    * Keeps references to the activity's lists, so it reflects what they held when the list was
    * drawn; group and child ids are plain positions.
    */
   private static class DetailBaseExpandableListAdapter extends BaseExpandableListAdapter
   {
      Context mContext;
      List<String> mParentList;
      List<List<String>> mChildList;

      public DetailBaseExpandableListAdapter(Context context, List<String> parent, List<List<String>> child)
      {
         mContext = context;
         mParentList = parent;
         mChildList = child;
      }

      @Override
      public int getGroupCount()
      {
         return mParentList.size();
      }

      @Override
      public int getChildrenCount(int groupPosition)
      {
         // Depends on the child list being index-aligned with the parent list.
         return mChildList.get(groupPosition).size();
      }

      @Override
      public Object getGroup(int groupPosition)
      {
         return mParentList.get(groupPosition);
      }

      @Override
      public Object getChild(int groupPosition, int childPosition)
      {
         return mChildList.get(groupPosition).get(childPosition);
      }

      @Override
      public long getGroupId(int groupPosition)
      {
         return groupPosition;
      }

      @Override
      public long getChildId(int groupPosition, int childPosition)
      {
         // Child ids repeat across groups because they are positions within one group;
         // hasStableIds returns false.
         return childPosition;
      }

      @Override
      public boolean hasStableIds()
      {
         return false;
      }

      @Override
      public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
      {
         // convertView is ignored, so a new row is inflated for every call.
         return getGroupGenericView(mParentList.get(groupPosition));
      }

      @Override
      public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
      {
         return getChildGenericView(mChildList.get(groupPosition).get(childPosition));
      }

      @Override
      public boolean isChildSelectable(int groupPosition, int childPosition)
      {
         return true;
      }

      public TextView getGroupGenericView(String textValue)
      {
         LayoutInflater inflater = LayoutInflater.from(mContext);
         // Inflates the row without a parent and returns the TextView found inside it.
         TextView defect = (TextView) inflater.inflate(R.layout.hos_view_item, null).findViewById(R.id.hos_view_item);
         defect.setText(textValue);
         return defect;
      }

      public TextView getChildGenericView(String textValue)
      {
         LayoutInflater inflater = LayoutInflater.from(mContext);
         TextView defect = (TextView) inflater.inflate(R.layout.hos_view_item, null).findViewById(R.id.hos_view_item);

         Spannable span = new SpannableString(textValue);
         // Text after the first colon is coloured, so "Vehicle: 12" colours " 12" from index 8 to
         // 11. Text without a colon stays uncoloured.
         int index = textValue.indexOf(':');
         if (index >= 0)
         {
            final int end = textValue.length();
            int tealColor = ContextCompat.getColor(mContext, R.color.textColorSecondary);
            span.setSpan(new ForegroundColorSpan(tealColor), index + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         }

         defect.setText(span);

         return defect;
      }
   }
}
