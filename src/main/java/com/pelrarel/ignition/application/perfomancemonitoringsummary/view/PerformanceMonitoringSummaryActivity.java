/*
 * Shows a driver's performance summary as a list of label/value rows plus a timestamp, fetched
 * from an IPerformanceMonitoring service resolved from the Container. onResume resolves the
 * service and requests a summary, and the refresh button requests it again; onPause drops the
 * reference, so a refresh click while paused does nothing. The request is only sent when the
 * linked OBC is associated to a driver; otherwise a message view is shown instead. The callback
 * passes the returned string map to showSummary, which rebuilds the shared row list through
 * addToSummaryArray and the static formatters. The rows survive recreation through the saved
 * instance state.
 */
package com.pelrarel.ignition.application.perfomancemonitoringsummary.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.xrsvehicledatareporting.contract.IPerformanceMonitoring;
import com.dorderix.xrsvehicledatareporting.contract.IPerformanceMonitoringSummaryCallback;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.VehicleDataReportingModule;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Map;

public class PerformanceMonitoringSummaryActivity extends TitleBarActivity
{
   private static final String                 LOG_TAG               = "PerformanceMonitoringSummaryActivity";

   /**
    * Non-null only between onResume and onPause; retrieveSummary treats null as a reason to do
    * nothing.
    */
   private IPerformanceMonitoring              mPerformanceMonitoring = null;
   private ArrayAdapter<String>                mSummaryAdapter;
   /**
    * The same list object backs mSummaryAdapter, so rows are changed in place and the adapter is
    * notified, rather than the list being replaced.
    */
   private ArrayList<String>                   mSummaryDetailsArray;
   private TextView                            mTimestampView;
   private TextView                            mVehicleAssociationMessage;

   private static final String                 KEY_SUMMARY_ARRAY     = "Summary Array";

   /**
    * Seconds value that timeConversion renders as "00:00:00" instead of converting it.
    */
   private static final int INVALID_TIME_VALUE = -1;

   /**
    * Chooses the validity check and formatting branch taken in addToSummaryArray.
    */
   enum SummaryValueType
   {
      PERCENT_VALUE,
      UNIT_VALUE,
      TIME_VALUE
   }

   @Override
   protected void onSaveInstanceState(Bundle savedInstanceState)
   {
      // Saving the rows lets onCreate restore the last summary after recreation, before a new
      // response arrives.
      savedInstanceState.putStringArrayList(KEY_SUMMARY_ARRAY, mSummaryDetailsArray);
      super.onSaveInstanceState(savedInstanceState);
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_performance_monitoring_summary);
      initTitleBar(true, getString(R.string.summary_title_name), null);
      
      mTimestampView = (TextView)findViewById(R.id.tv_summary_timestamp);
      mVehicleAssociationMessage = (TextView)findViewById(R.id.tv_vehicle_association_message);

      if (null != savedInstanceState)
      {
         mSummaryDetailsArray = savedInstanceState.getStringArrayList(KEY_SUMMARY_ARRAY);
      }
      else
      {
         mSummaryDetailsArray = new ArrayList<String>();
      }
      
      // Built after mSummaryDetailsArray is set, so the adapter wraps the restored or new list
      // that showSummary later fills.
      mSummaryAdapter = new ArrayAdapter<String>(this, R.layout.common_option_list_item, android.R.id.text1, mSummaryDetailsArray);
      ListView listView = (ListView) findViewById(R.id.summary_list);
      listView.setAdapter(mSummaryAdapter);

      Button refreshButton = (Button)findViewById(R.id.btn_refresh);
      refreshButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            retrieveSummary(mPerformanceMonitoring);
         }
      });
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // onResume resolves the reference again, so a refresh click only works while resumed.
      mPerformanceMonitoring = null;
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // Create a shortcut with all the required service references
      mPerformanceMonitoring = Container.getInstance().resolve(IPerformanceMonitoring.class);

      // Runs on every resume, including the first display, so the rows are refreshed each time the
      // screen returns.
      retrieveSummary(mPerformanceMonitoring);
   }

   private void retrieveSummary(IPerformanceMonitoring performanceMonitoring)
   {
      if (performanceMonitoring == null)
      {
         // only update if required services are present
         return;
      }

      IPerformanceMonitoringSummaryCallback callback = new IPerformanceMonitoringSummaryCallback()
      {
         @Override
         public void onRetrieve(Map<String, String> results)
         {
            showSummary(results);
         }

         @Override
         public void onProgress(boolean displayWaitDialog)
         {
            Logger.get().v(LOG_TAG, "onProgress(): " + displayWaitDialog);
         }

         @Override
         public void onFailure(Map<String, String> results)
         {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.performance_monitoring_summary_retrieval_failure), 
                    Toast.LENGTH_SHORT).show();
            // After the toast, a failure still renders whatever map the service passes back.
            showSummary(results);
         }
      };

      // When the linked OBC has no driver, no request is made and the list keeps its current rows.
      if (!VehicleApplication.getLinkedObc().isAssociatedToDriver())
      {
         showVehicleNotAssociatedMessage();
      }
      else
      {
         Logger.get().v(LOG_TAG, "retrieveSummary(): Starting to retrieve summary...");
         hideVehicleNotAssociatedMessage();
         performanceMonitoring.retrieveSummary(
                 getContext(),
                 VehicleDataReportingModule.getUrl(),
                 DeviceSession.getInstance().getDeviceId(),
                 VehicleApplication.getLinkedObc().getVehicleName(),
                 LoginApplication.getInstance().getDriverId(),
                 callback);
      }
   }
   
   private void showSummary(Map<String, String> results)
   {
      // Clearing first makes each response replace the earlier rows instead of appending to them.
      mSummaryDetailsArray.clear();
      
      String firstName = results.get("FirstName");
      String lastName = results.get("LastName");

      // Both names must be non-empty; if either is empty, the row becomes the label followed by
      // the not-available text.
      if (!firstName.equals("") && !lastName.equals("")) 
      {
         String driverNameDisplayText = getString(R.string.performance_monitoring_summary_driver_name) + ": " + firstName + " " + lastName;
         mSummaryDetailsArray.add(driverNameDisplayText);
      }
      else
      {
         mSummaryDetailsArray.add(formatValueWithErrorCode(getString(R.string.performance_monitoring_summary_driver_name)));         
      }

      // The row order follows these calls: name, three unit values, engine runtime, then four
      // percentages.
      addToSummaryArray(getString(R.string.performance_monitoring_summary_distance_value), results.get("DistanceValue"), results.get("DistanceUnit"), SummaryValueType.UNIT_VALUE);
      addToSummaryArray(getString(R.string.performance_monitoring_summary_fuel_economy_value), results.get("FuelEconomyValue"), results.get("FuelEconomyUnit"), SummaryValueType.UNIT_VALUE);
      addToSummaryArray(getString(R.string.performance_monitoring_summary_fuel_used_value), results.get("FuelUsedValue"), results.get("FuelUsedUnit"), SummaryValueType.UNIT_VALUE);

      // Engine runtime arrives as a whole number of seconds and is turned into hh:mm:ss, so it
      // gets no unit.
      addToSummaryArray(getString(R.string.performance_monitoring_summary_engine_runtime), results.get("EngineRuntime"), "", SummaryValueType.TIME_VALUE);

      addToSummaryArray(getString(R.string.performance_monitoring_summary_high_speed_time), results.get("HighSpeedPercent"), "", SummaryValueType.PERCENT_VALUE);
      addToSummaryArray(getString(R.string.performance_monitoring_summary_idle_time), results.get("IdleTimePercent"), "", SummaryValueType.PERCENT_VALUE);
      addToSummaryArray(getString(R.string.performance_monitoring_summary_cruise_control_time), results.get("TimeInCruiseControlPercent"), "", SummaryValueType.PERCENT_VALUE);
      addToSummaryArray(getString(R.string.performance_monitoring_summary_top_gear_time), results.get("TimeInTopGearPercent"), "", SummaryValueType.PERCENT_VALUE);     

      mSummaryAdapter.notifyDataSetChanged();
      // The timestamp is shown exactly as received, without reformatting.
      String timestampDisplayText = getString(R.string.performance_monitoring_summary_timestamp) + ": " + results.get("Timestamp");
      mTimestampView.setText(timestampDisplayText);
   }
   
   private void addToSummaryArray(String label, String value, String unit, SummaryValueType dataType)
   {
      // Percent and unit values are only marked unavailable when the string equals
      // String.valueOf(-1.0F), that is "-1.0"; a value such as "-1" is displayed as a number.
      if (dataType == SummaryValueType.PERCENT_VALUE)
      {
         // the server reports -1.0 when a value is unavailable
         if (!value.equals(String.valueOf(-1.0F)))
         {
            mSummaryDetailsArray.add(formatPercentValue(label, value));
         }
         else
         {
            mSummaryDetailsArray.add(formatValueWithErrorCode(label));
         }
      }
      else if (dataType == SummaryValueType.UNIT_VALUE)
      {
         if (!value.equals(String.valueOf(-1.0F)))
         {
            mSummaryDetailsArray.add(formatValueWithUnit(label, value, unit, getContext()));
         }
         else
         {
            mSummaryDetailsArray.add(formatValueWithErrorCode(label));
         }
      }
      else if (dataType == SummaryValueType.TIME_VALUE)
      {
         // The value must be an integer count of seconds, since Integer.parseInt throws
         // NumberFormatException for text such as "12.5". An unavailable time of -1 shows as
         // 00:00:00 rather than the not-available text.
         int time = Integer.parseInt(value);
         String errorCode = timeConversion(time);
         mSummaryDetailsArray.add(label + ": " + errorCode);
      }
   }
   
   private static String formatPercentValue(String label, String percent)
   {
      // For example, label "Idle" and percent "12.5" give "Idle: 12.5 % ".
      return label + ": " + percent + " % ";
   }

   private static String formatValueWithUnit(String label, String value, String unit, Context context)
   {
      return label + ": " + value + " " + formatUnit(context, unit);
   }

   private static String formatValueWithErrorCode(String displayLabel)
   {
       // Being static, it reads the string through IgnitionApp's context; the text is appended
       // directly after the label with no separator.
       return displayLabel + IgnitionApp.getContext().getString(R.string.performance_monitoring_summary_na);
   }

   private static String timeConversion(int totalSeconds) 
   {
      if (totalSeconds == INVALID_TIME_VALUE) 
      {
         return "00:00:00";
      }
      else
      {
         final int MINUTES_IN_AN_HOUR = 60;
         final int SECONDS_IN_A_MINUTE = 60;

         // Example: 3725 seconds gives seconds 5, totalMinutes 62, minutes 2 and hours 1,
         // displayed as "01:02:05".
         int seconds = totalSeconds % SECONDS_IN_A_MINUTE;
         int totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
         int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
         int hours = totalMinutes / MINUTES_IN_AN_HOUR;
         
         // Padding only adds one zero below 10, so hours of 100 or more print in full; for
         // example, 360000 seconds gives "100:00:00".
         String hoursDisplayTime = hours < 10 ? "0" + hours : String.valueOf(hours);
         String minutesDisplayTime = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
         String secondsDisplayTime = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
         String timeDisplayText = hoursDisplayTime + ":" + minutesDisplayTime + ":" + secondsDisplayTime;

         return timeDisplayText;
      }
   }
   
   private void showVehicleNotAssociatedMessage()
   {
      mVehicleAssociationMessage.setVisibility(View.VISIBLE);
   }

   private void hideVehicleNotAssociatedMessage()
   {
      mVehicleAssociationMessage.setVisibility(View.GONE);
   }

   private static String formatUnit(Context context, String unit)
   {
      // Only these two unit codes are replaced by localized text; any other unit, including null,
      // is returned unchanged.
      if ("MilesPerHour".equals(unit))
      {
         unit = context.getString(R.string.performance_monitoring_miles_per_hour_display_text);
      }
      else if ("KilometersPerHour".equals(unit))
      {
         unit = context.getString(R.string.performance_monitoring_kilometers_per_hour_display_text);
      }

      return unit;
   }
}
