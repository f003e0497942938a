/*
 * Reads the current AVL record from the OBC on a background thread and hands it to a feedback sink
 * on the UI thread. doInBackground asks the manager's current IObc for the record and sets the
 * success flag. onPostExecute then passes that flag and the record, which may be null, to the sink
 * under FT_COM with the COM_AVL_BURST_READ key.
 */
package com.pelrarel.ignition.common.obc;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;

public class ReadAVLBurstWorker extends AsyncTask<Void, Void, AvlData>
{
   public static final String  COM_AVL_BURST_READ = "burstwrkr_AVL_burst";
   
   final private IObcManager mObcManager;
   private IFeedbackSink mFeedbackSink;
   private String mBtAddress;
   /**
    * Written in doInBackground and read in onPostExecute. It stays false when no OBC is returned,
    * when the read throws, or when the record has an empty serial number.
    */
   private boolean success = false;
   
   private final static String LOG_TAG = "ReadAVLBurstWorker";

   
   /**
   * Constructor to read AVL Burst
   */
  public ReadAVLBurstWorker(IFeedbackSink feedbackSink, String btAddress)
  {
      mFeedbackSink = feedbackSink;
      mBtAddress = btAddress;
      mObcManager = Container.getInstance().resolve(IObcManager.class);
  }
   
   @Override
   protected AvlData doInBackground(Void... params)
   {      
      AvlData avlData = null;
      IObc obcComm = mObcManager.get();
      try
      {
         if(obcComm != null)
         {
            avlData = obcComm.retrieveCurrentAvl();
         }
         success = (avlData != null && !StringUtils.isEmpty(avlData.getSerialNo())); 
      }
      catch(Exception ex)
      {
         Logger.get().w(LOG_TAG, "ReadAVLBurstWorker mBtAddress:"+mBtAddress, ex);
      }

      return avlData;
   }
  
   
   @Override
   protected void onPostExecute(AvlData result)
   {
      if(mFeedbackSink != null)
      {
         // result can be null - ok
         mFeedbackSink.processFeedback(IFeedbackSink.FT_COM, COM_AVL_BURST_READ, success, result);
      }
      // Dropping the sink after the callback means each worker reports at most once.
      mFeedbackSink = null;
   }   
};
