/*
 * Base for fragments that show an HOS graph next to a list of driver log entries.
 * showSelectedLogDetail turns a time on the graph into the nearest log entry and scrolls the list
 * to that entry. Subclasses must set mHosGraphView, mLogDetailLayoutManager and mLogDetailList
 * before it is called. isCanadianOperatingZone returns false here.
 */
package com.dorderix.hos.ui;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.ui.hosgraph.HosGraphView;

import java.util.Iterator;
import java.util.List;

/**
 * A base class for graph fragments.
 */
public abstract class GraphLogViewFragment extends Fragment
{
   protected static final String LOG_TAG =
      GraphLogViewFragment.class.getSimpleName();

   // Graph view
   protected HosGraphView mHosGraphView;

   // Used to sync the scroll position between the graph events and log detail.
   protected int mCurrentFirstLogDetail = 0;
   protected LinearLayoutManager mLogDetailLayoutManager;
   protected List<IDriverLogEntry> mLogDetailList;

   /**
    * Cleared just before the scroll in showSelectedLogDetail; nothing in this class sets it back
    * to true.
    */
   protected boolean mIsValidScroll = true;

   public void showSelectedLogDetail(int seconds)
   {
      Logger.get().v(LOG_TAG, "showSelectedLogDetail(): ");

      try
      {
         if ((null != mLogDetailList) && (mLogDetailList.size() > 0))
         {
            // The scan relies on entries being in ascending time order and stops at the first
            // entry whose distance grows. On a tie, the later entry wins only if the target is
            // after the earlier one. Example: entries at 100 and 200 seconds with a target of 150
            // both differ by 50, and 150 < 200, so index 0 stays.
            int curIndex = -1;
            int curDiff = Integer.MAX_VALUE;
            for (IDriverLogEntry logDetail : mLogDetailList)
            {
               curIndex++;
               int logSeconds = mHosGraphView.getDayOffsetSeconds(logDetail.getTimestamp());
               int diff = Math.abs(logSeconds - seconds);
               if (diff < curDiff || (diff == curDiff && seconds > logSeconds))
               {
                  // Update current log detail position
                  mCurrentFirstLogDetail = curIndex;
                  curDiff = diff;
               }
               else
               {
                  break;
               }
            }
         }
      }
      catch (Exception ex)
      {
         Logger.get().w(LOG_TAG, "showSelectedLogDetail(): Exception", ex);
      }

      // Mark the following scroll as not originated by the user.
      mIsValidScroll = false;
      // If the list is null or empty, or an exception is thrown, this scrolls to the previously
      // kept index; mLogDetailLayoutManager must be non-null because it sits outside the try.
      mLogDetailLayoutManager.scrollToPositionWithOffset(mCurrentFirstLogDetail, 0);
   }

   public boolean isCanadianOperatingZone()
   {
      return false;
   }
}
