/*
 * Shows a list of log-view options (whole day, 6/8/12-hour zoom, previous/next day or hour) plus a
 * distance-unit item. Choosing a view option hands its id back to the calling screen and closes
 * this one. Choosing the distance item opens DistanceUnitActivity and keeps this screen open. When
 * that screen returns RESULT_OK, the list is rebuilt so the new unit symbol shows.
 * loadViewItemData fills the shared mOptionsList, which the adapter built in setViewItemData also
 * displays.
 */
package com.dorderix.hos.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.List;

public class HosViewItemActivity extends BaseHOSTitleBarActivity
{
   private ListView mListView;
   private List<OptionListItem> mOptionsList;
   private OptionListAdapter mOptionListAdapter;
   private DriverSession mDriverSession;
   /**
    * Marks results coming from DistanceUnitActivity so onActivityResult can tell them apart from
    * other results.
    */
   private static final int REQUEST_DISTANCE_UNIT = 1;

   /**
    * Item ids passed back to the caller under VIEW_ITEM_CODE. OPTION_NONE is never added to the
    * list.
    */
   public static final int OPTION_NONE = -1;
   public static final int OPTION_ZOOM_ALL = 1;
   public static final int OPTION_ZOOM_6H = 2;
   public static final int OPTION_ZOOM_8H = 3;
   public static final int OPTION_ZOOM_12H = 4;
   public static final int OPTION_PREVIOUS_DAY = 5;
   public static final int OPTION_NEXT_DAY = 6;
   public static final int OPTION_PREVIOUS_HOUR = 7;
   public static final int OPTION_NEXT_HOUR = 8;
   public static final int OPTION_DISTANCE_TODAY = 9;

   public static final String VIEW_ITEM_CODE = "com.pelrarel.ignition.HOS.View.HosViewItemActivity.VIEW_ITEM_CODE";
   public static final String DISABLED_ITEM_IDS = "com.pelrarel.ignition.HOS.View.HosViewItemActivity.DISABLED_ITEM_IDS";

   /**
    * Filled from the DISABLED_ITEM_IDS extra on each rebuild.
    */
   private ArrayList<Integer> mDisabledIdList;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.common_option_list);
      initTitleBar(BaseActivity.mHasHomeMenu, getString(R.string.hos_menu_log_options), null);

      mListView = (ListView)findViewById(R.id.list);

      // Read again on every rebuild to get the current distance unit symbol.
      mDriverSession = LoginApplication.getInstance().getActiveDriverSession();

      mOptionsList = new ArrayList<>();
      // Loading runs before the adapter exists, so the adapter starts with the full list and the
      // notify call in loadViewItemData is skipped.
      loadViewItemData();
      setViewItemData();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      if (requestCode == REQUEST_DISTANCE_UNIT && resultCode == RESULT_OK)
      {
         // Refresh the item list to reflect the changed units
         loadViewItemData();
      }
   }

   private void loadViewItemData()
   {
      mOptionsList.clear();
      mOptionsList.add(new OptionListItem(OPTION_ZOOM_ALL, getString(R.string.hos_view_options_show_the_whole_day)));
      mOptionsList.add(new OptionListItem(OPTION_ZOOM_6H, getString(R.string.hos_view_options_show_hours, 6)));
      mOptionsList.add(new OptionListItem(OPTION_ZOOM_8H, getString(R.string.hos_view_options_show_hours, 8)));
      mOptionsList.add(new OptionListItem(OPTION_ZOOM_12H, getString(R.string.hos_view_options_show_hours, 12)));
      mOptionsList.add(new OptionListItem(OPTION_PREVIOUS_DAY, getString(R.string.hos_view_options_previous_day)));
      mOptionsList.add(new OptionListItem(OPTION_NEXT_DAY, getString(R.string.hos_view_options_next_day)));
      mOptionsList.add(new OptionListItem(OPTION_PREVIOUS_HOUR, getString(R.string.hos_view_options_previous_hour)));
      mOptionsList.add(new OptionListItem(OPTION_NEXT_HOUR, getString(R.string.hos_view_options_next_hour)));

      // Each value is used as a position in mOptionsList, counted from 0, not as an item id. The
      // extra must be present, because iterating a null list throws.
      mDisabledIdList = getIntent().getIntegerArrayListExtra(DISABLED_ITEM_IDS);
      for (Integer disable : mDisabledIdList)
      {
         mOptionsList.get(disable).setEnabled(false);
         mOptionsList.get(disable).setForeColor(ContextCompat.getColor(this, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
      }

      // Distance unit item; the unit symbol after the label gets the value style.
      String distLabel = getString(R.string.summary_distance_unit);
      String distString = distLabel + ": " + mDriverSession.getUnitOfDistanceSymbol();
      OptionListItem distItem = new OptionListItem(OPTION_DISTANCE_TODAY, distString);
      // The style starts after the label and the two-character ": " separator. For example, with
      // the label "Units" and the symbol "km", the string "Units: km" is styled from 7 to 9, which
      // covers only "km".
      OptionListItem.TextAppearanceStyleSpanInfo span = new OptionListItem.TextAppearanceStyleSpanInfo(R.style.Dorderix_Value, distLabel.length() + 2, distString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      distItem.addSpan(span);
      mOptionsList.add(distItem);

      // This is null on the first call from onCreate. On a refresh it makes the list view redraw
      // the rebuilt items.
      if (mOptionListAdapter != null)
         mOptionListAdapter.notifyDataSetChanged();
   }

   private void setViewItemData()
   {
      mOptionListAdapter = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mOptionsList);
      mListView.setAdapter(mOptionListAdapter);
      mListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener()
            {
               @Override
               public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
               {
                  // The position maps straight to the item because the adapter wraps this same
                  // list.
                  int itemId = ( mOptionsList.get(position)).getItemId();
                  executeByItem(itemId);
               }
            });
   }

   private void executeByItem(int itemId)
   {
      if (itemId == OPTION_DISTANCE_TODAY)
      {
         // The distance item does not close this screen. Its outcome comes back through
         // onActivityResult.
         Intent intent = new Intent(this, DistanceUnitActivity.class);
         startActivityForResult(intent, REQUEST_DISTANCE_UNIT);
      }
      else
      {
         Intent intent = new Intent();
         // Any other item returns its id to the caller with RESULT_OK and ends this screen.
         intent.putExtra(VIEW_ITEM_CODE, itemId);
         setResult(RESULT_OK, intent);
         finish();
      }
   }
}
