/*
 * Loads one driver's file-transfer remark entries on a background thread when a view attaches and
 * hands the filtered list to that view. The constructor starts a dedicated BackgroundHandler.
 * onViewAttached posts the lookup to it, and onDestroyed stops it. The finished list goes back
 * through mViewManager.withViewQueued rather than calling mView directly from the background
 * thread.
 */
package com.dorderix.hos.ui.erods.presenter;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.ui.erods.IErodsFileTransferHistoryContract;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.thread.BackgroundHandler;

import java.util.ArrayList;
import java.util.List;

public class ErodsFileTransferHistoryPresenter extends BasePresenter<IErodsFileTransferHistoryContract.View> implements IErodsFileTransferHistoryContract.Presenter
{
   private final BackgroundHandler mBackgroundHandler;
   /**
    * Passed to getDriverLog to choose whose log is read.
    */
   private final boolean           mIsPrimaryDriver;

   public ErodsFileTransferHistoryPresenter(boolean isPrimaryDriver)
   {
      mIsPrimaryDriver = isPrimaryDriver;
      mBackgroundHandler = new BackgroundHandler(ErodsFileTransferHistoryPresenter.class.getSimpleName());
      mBackgroundHandler.start();
   }

   @Override
   public void onViewAttached(IBaseView view)
   {
      super.onViewAttached(view);
      mBackgroundHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            // If the manager returns no log, an empty list stands in, so the view still receives
            // an empty history instead of nothing.
            IDriverLog logManager = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
            // entry type 45: remark entries
            final List<? extends IDriverLogEntry> list = (logManager != null)
                  ? logManager.getDriverLogEntriesByType(45)
                  : new ArrayList<IDriverLogEntry>();
            // A separate list holds only the file-transfer remarks. It is fully built before being
            // captured by the view runnable.
            final List<IRemarkDriverLogEntry> history = new ArrayList<>();
            for(IDriverLogEntry entry : list)
            {
               // The cast assumes every entry returned for this type implements
               // IRemarkDriverLogEntry.
               IRemarkDriverLogEntry remarkLogEntry = (IRemarkDriverLogEntry) entry;
               // remark type 16: file transfer
               if(remarkLogEntry.getRemarkType() == 16)
               {
                  history.add(remarkLogEntry);
               }
            }

            mViewManager.withViewQueued(new Runnable()
            {
               @Override
               public void run()
               {
                  mView.showHistory(history);
               }
            });
         }
      });
   }

   @Override
   public void onDestroyed()
   {
      // Stops the handler's thread, which the constructor started.
      mBackgroundHandler.stop();
   }
}
