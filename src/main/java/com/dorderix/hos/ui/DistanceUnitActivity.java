/*
 * Shows a single-choice list of two distance units, kilometres and miles, with OK and Cancel
 * buttons, and checks the unit that IgnitionGlobals currently reports. OK stays disabled until the
 * user taps the other unit. OK writes the checked unit back through IgnitionGlobals.setLenUnitKm
 * and finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED and changes nothing.
 */
package com.dorderix.hos.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for setting distance unit (mi or km).
 */
public class DistanceUnitActivity extends BaseHOSTitleBarActivity
{
   /**
    * The option ids also serve as list positions, because the items are added in this order: id 0
    * is row 0 and id 1 is row 1. setItemChecked and the position test in the click listener depend
    * on this match.
    */
   private static final int UNIT_OPT_KM = 0;
   private static final int UNIT_OPT_MI = 1;

   private ListView mUnitListView;
   private Button mBtnOk;
   private Button mBtnCancel;

   private List<OptionListItem> mUnitListItem;
   /**
    * Holds the option that was checked when the screen opened; each tap is compared with it to
    * decide whether OK is enabled.
    */
   private int mInitUnitOpt;


   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(com.pelrarel.xrsmainlibs.R.layout.common_list_with_buttons_layout);
      initialize();
   }

   private void initialize()
   {
      initTitleBar(BaseActivity.mHasHomeMenu, getString(R.string.summary_distance_unit_title), null);

      // List view
      mUnitListView = (ListView) findViewById(com.pelrarel.xrsmainlibs.R.id.msg_list);
      
      // OK button
      mBtnOk = (Button) findViewById(com.pelrarel.xrsmainlibs.R.id.common_buttons_layout_btn_left);
      mBtnOk.setText(com.pelrarel.xrsmainlibs.R.string.btn_ok);
      
      // Cancel button
      mBtnCancel = (Button) findViewById(com.pelrarel.xrsmainlibs.R.id.common_buttons_layout_btn_right);
      mBtnCancel.setText(com.pelrarel.xrsmainlibs.R.string.btn_cancel);

      // List item
      mUnitListItem = new ArrayList<OptionListItem>();
      mUnitListItem.add(new OptionListItem(UNIT_OPT_KM, getString(R.string.hos_daily_summary_distance_unit_km)));
      mUnitListItem.add(new OptionListItem(UNIT_OPT_MI, getString(R.string.hos_daily_summary_distance_unit_mi)));
      
      OptionListAdapter aa = new OptionListAdapter(
         this, 
         com.pelrarel.xrsmainlibs.R.layout.common_list_item_single_choice, 
         android.R.id.text1, 
         mUnitListItem);
      mUnitListView.setAdapter(aa);
      mUnitListView.setItemsCanFocus(false);
      mUnitListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      
      if (IgnitionGlobals.isLenUnitKm())
      {
         mUnitListView.setItemChecked(UNIT_OPT_KM, true);
         mInitUnitOpt = UNIT_OPT_KM;
      }
      else
      {
         mUnitListView.setItemChecked(UNIT_OPT_MI, true);
         mInitUnitOpt = UNIT_OPT_MI;
      }

      // OK starts disabled because the checked row already matches the stored unit, so confirming
      // would change nothing.
      mBtnOk.setEnabled(false);

      mUnitListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // Example: the stored unit is km, so mInitUnitOpt is 0. Tapping the miles row
            // (position 1) enables OK, and tapping the km row again disables it.
            mBtnOk.setEnabled(position != mInitUnitOpt);
         }
      });

      mBtnOk.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Only process following code if one item is selected.
            int selectedItemPosition = mUnitListView.getCheckedItemPosition();
            // If no row is checked, the stored unit is left as it is, but the activity still
            // finishes below.
            if (selectedItemPosition != ListView.INVALID_POSITION)
            {
               // After identify the item position, get the item object by its position
               OptionListItem selectedItem = mUnitListItem.get(selectedItemPosition);

               // Map the item ID back to the distance unit
               IgnitionGlobals.setLenUnitKm(selectedItem.getItemId() == UNIT_OPT_KM);
            }
         
            // RESULT_OK is returned whether or not a unit was written.
            setResult(Activity.RESULT_OK);
            finish();
         }
      });

      mBtnCancel.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            setResult(Activity.RESULT_CANCELED);
            finish();
         }
      });
   }
}
