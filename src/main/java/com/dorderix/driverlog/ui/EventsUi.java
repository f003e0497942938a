/*
 * Maps driver log event type codes to the fragments that add, update or remove an entry, and
 * builds the list of entry kinds the user may create. Codes without a dedicated screen fall back
 * to DriverLogEntryEditNotImplementedFragment. getCreatableDriverLogDisplayEntries joins the
 * creator from the IDriverLogEntryFactory and the permission from the
 * IDriverLogEntryModifyChecker, both resolved from Container on each call, with the display string
 * chosen by getDisplayResourceId.
 */
package com.dorderix.driverlog.ui;

import androidx.fragment.app.Fragment;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.ui.IEventsUi;
import com.dorderix.driverlog.contract.ui.util.ICreatableDriverLogDisplayEntry;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogEntryModifyChecker;
import com.dorderix.driverlog.ui.dutystatus.add.DutyStatusDriverLogEntryAddFragment;
import com.dorderix.driverlog.ui.dutystatus.update.DutyStatusDriverLogEntryUpdateFragment;
import com.dorderix.driverlog.ui.general.DriverLogEntryEditNotImplementedFragment;
import com.dorderix.driverlog.ui.operatingzone.OperatingZoneDriverLogEntryUpdateFragment;
import com.dorderix.driverlog.ui.remark.add.RemarkDriverLogEntryAddFragment;
import com.dorderix.driverlog.ui.shippinginfo.add.ShippingInfoDriverLogEntryAddFragment;
import com.dorderix.driverlog.ui.shippinginfo.update.ShippingInfoDriverLogEntryUpdateFragment;
import com.dorderix.driverlog.ui.util.CreatableDriverLogDisplayEntry;

import java.util.ArrayList;
import java.util.List;

public class EventsUi implements IEventsUi
{
   @Override
   public Fragment getDriverLogEntryAddFragment(int eventType, boolean isPrimaryDriver)
   {
      // Only codes 41, 45 and 42 have add screens, and each new fragment receives isPrimaryDriver.
      switch(eventType)
      {
         case 41:
            return DutyStatusDriverLogEntryAddFragment.newInstance(isPrimaryDriver);
         case 45:
            return RemarkDriverLogEntryAddFragment.newInstance(isPrimaryDriver);
         case 42:
            return ShippingInfoDriverLogEntryAddFragment.newInstance(isPrimaryDriver);
         default:
            return new DriverLogEntryEditNotImplementedFragment();
      }
   }

   @Override
   public Fragment getDriverLogEntryUpdateFragment(int eventType, boolean isPrimaryDriver)
   {
      // The update set differs from the add set: 106 has an update screen but no add screen, and
      // 45 has an add screen but no update screen.
      switch(eventType)
      {
         case 41:
            return DutyStatusDriverLogEntryUpdateFragment.newInstance(isPrimaryDriver, true);
         case 106:
            return OperatingZoneDriverLogEntryUpdateFragment.newInstance(isPrimaryDriver);
         case 42:
            return ShippingInfoDriverLogEntryUpdateFragment.newInstance(isPrimaryDriver);
         default:
            return new DriverLogEntryEditNotImplementedFragment();
      }
   }

   @Override
   public Fragment getDriverLogEntryRemoveFragment(int eventType, boolean isPrimaryDriver)
   {
      // The event type is ignored; every removal opens the duty status update fragment with its
      // second flag false, where the update path passes true.
      return DutyStatusDriverLogEntryUpdateFragment.newInstance(isPrimaryDriver, false);
   }

   @Override
   public List<ICreatableDriverLogDisplayEntry> getCreatableDriverLogDisplayEntries()
   {
      List<ICreatableDriverLogDisplayEntry> creatableDriverLogDisplayEntries = new ArrayList<>();
      IDriverLogEntryFactory factory = Container.getInstance().resolve(IDriverLogEntryFactory.class);
      IDriverLogEntryModifyChecker checker = Container.getInstance().resolve(IDriverLogEntryModifyChecker.class);

      // walk the range of event type codes
      for(int eventType = 20; eventType < 95; eventType++)
      {
         // Codes 20 through 94 are tried in ascending order, and only those the checker allows to
         // be added become entries, so the list keeps that order.
         if(!checker.canAdd(eventType))
         {
            continue;
         }
         // Each entry pairs the factory's creator for the code with its display string id.
         CreatableDriverLogDisplayEntry entry = new CreatableDriverLogDisplayEntry(factory.getDriverLogEntryCreator(eventType), getDisplayResourceId(eventType));
         creatableDriverLogDisplayEntries.add(entry);
      }
      return creatableDriverLogDisplayEntries;
   }

   private int getDisplayResourceId(int eventType)
   {
      // Codes outside the switch keep the not-implemented text, so a code the checker allows but
      // no case lists still gets a label.
      int result = R.string.not_implemented_driver_log_entry_display_text;
      switch(eventType)
      {
         case 41:
            result = R.string.duty_status_driver_log_entry_display_text;
            break;
         case 45:
            result = R.string.comment_driver_log_entry_display_text;
            break;
         case 42:
            result = R.string.shipper_info_driver_log_entry_display_text;
            break;
         case 106:
            result = R.string.operating_zone_driver_log_entry_display_text;
            break;
         default:
            break;
      }
      return result;
   }
}
