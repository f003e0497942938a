/*
 * Drives a review screen where the driver accepts or rejects UVA segments and then saves them into
 * the driver log. start() gets review data from HOSProcessor, or rebuilds it from the review
 * source on a private background thread, and processUvaReviewData() stores the reviews, the
 * per-date graph map and a new UvaReviewDataResolver before rendering. Accept and reject calls
 * change the stop log entry's final edit action and then recheck the save button. Saving goes
 * through the resolver, shows a violation change list, and on OK writes the violation entries and
 * posts DriverLogDataChanged. Background work and view updates share mUvaReviews, the resolver and
 * the mCommandProcessing flag; every view call is queued through mViewManager.withViewQueued, and
 * every other entry point needs start() to have loaded data first.
 */
package com.dorderix.hos.ui.uvareview.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.loader.app.LoaderManager;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewGraphData;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStart;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStartStop;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStop;
import com.dorderix.hos.ui.HosViewItemActivity;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.uvareview.IUvaReviewContract;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.UvaReviewSource;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataResolver;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataWorker;
import com.pelrarel.ignition.common.UvaReviewSaveStatusMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * mView and mViewManager come from BasePresenter. The view is touched only inside withViewQueued
 * tasks, because many of the methods below run on the background handler thread.
 */
public class UvaReviewPresenter extends BasePresenter<IUvaReviewContract.View>
      implements IUvaReviewContract.Presenter
{

   // =====================================================================================================================
   // REQUEST CODES
   // -------------------------------------------------------------------------------------------
   private final static int REQUEST_VIEW_ITEM_CODE = 1;
   /**
    * Request codes that come back through result(). Processing failure and OBC disconnect are
    * handled the same way: the screen closes as cancelled.
    */
   public final static int REQUEST_UVA_PROCESSING_FAILED = 2;
   public final static int REQUEST_UVA_MESSAGE_CONFIRMATION = 3;
   public final static int REQUEST_CHANGE_VIOLATIONS = 4;
   public final static int REQUEST_OBC_DISCONNECTED_ON_SAVE = 5;

   /**
    * Exposed to the view through getMinLocationLength().
    */
   public static final int MINIMUM_LOCATION_LENGTH = 5;

   /**
    * Lower bound that validate() uses for a rejected UVA's reason length; the same value is passed
    * into the error string.
    */
   private static final int MINIMUM_REJECT_COMMENT_LENGTH = 0;

   private final String LOG_TAG = "UvaReviewPresenter";

   /**
    * Stored as the application context, so string lookups never hold the caller's Activity or any
    * other short-lived context.
    */
   private final Context mApplicationContext;

   private final int mScreenMode;

   private final boolean mIsPrimaryDriver;

   /**
    * Keyed by the local-time millisecond value of a graph date, as built in selectUvaGraphDate().
    * These three fields stay null until processUvaReviewData() runs, and start() reuses the map
    * and the list once both are set.
    */
   private Map<Long, IUvaReviewGraphData> mUvaReviewGraphDataMap;
   private List<IUvaReview> mUvaReviews;
   private IUvaReviewGraphData mSelectedUvaReviewGraphData;

   /**
    * Filled in the view-queued task after a successful save, then read when
    * REQUEST_CHANGE_VIOLATIONS returns OK.
    */
   private List<IViolationDriverLogEntry> mViolationsToAdd;
   private List<IViolationDriverLogEntry> mViolationsToDelete;

   // the most recently selected graph date
   private long mSelectedDate;

   private final IPubSub mPubSub;
   private final MainHandler mMainHandler;
   private final BackgroundHandler mBackgroundHandler;

   /**
    * Volatile because the main-handler tasks posted from background work read it. Set only by
    * onDestroyed().
    */
   private volatile boolean mIsDestroyed = false;

   /**
    * Set when a save starts and cleared once the violation change result is handled. While it is
    * set, start() skips reloading, and checkForSave() and renderUvaReviewData() keep save
    * disabled.
    */
   private final AtomicBoolean mCommandProcessing;

   /**
    * Resolved once for the chosen driver and may be null, which is why the constructor and
    * isUvaOverlappingSpecialDrivingCondition() check it.
    */
   private final IDriverLog mDriverLog;
   /**
    * Replaced on every processUvaReviewData() call and bound to that call's review list. It stays
    * null until then, and save() and isFinalSaveEnabled() are called on it.
    */
   private UvaReviewDataResolver mUvaReviewDataResolver;

   /**
    * Cached at construction; 0 when no driver log was found.
    */
   private final int mDayStartHour;

   /**
    * Resolves shared services from the IoC container and starts a dedicated background thread,
    * which onDestroyed() stops.
    */
   public UvaReviewPresenter(Context applicationContext, boolean isPrimaryDriver, final int screenMode)
   {
      mApplicationContext = applicationContext.getApplicationContext();
      mScreenMode = screenMode;
      mIsPrimaryDriver = isPrimaryDriver;

      // 0 means no graph date has been chosen, so renderUvaReviewData() shows no graph until
      // selectUvaGraphDate() is called.
      mSelectedDate = 0;

      IPortableIoC container = Container.getInstance();
      mPubSub = container.resolve(IPubSub.class);
      mMainHandler = container.resolve(MainHandler.class);

      mCommandProcessing = new AtomicBoolean(false);
      mDriverLog = container.resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
      mDayStartHour = (mDriverLog != null) ? mDriverLog.getDayStartHour() : 0;

      // The handler is started here so that tasks posted from any later method actually run.
      mBackgroundHandler = new BackgroundHandler("UvaReviewPresenter");
      mBackgroundHandler.start();
   }

   // =====================================================================================================================
   // --------------------------------------------------------------------------------------------
   // Interface

   @Override
   public void start(LoaderManager loaderManager)
   {
      // Data loaded by an earlier start() or rebuild is rendered again as it is, without asking
      // HOSProcessor.
      if (mUvaReviews != null && mUvaReviewGraphDataMap != null)
      {
         Logger.get().d(LOG_TAG, "start(): using existing UVA review data");
         renderUvaReviewData();
         return;
      }

      // While a save is in flight, a reload would replace the review list and the resolver the
      // save is using. Only the loading state is shown again.
      if (mCommandProcessing.get())
      {
         Logger.get().d(LOG_TAG, "start(): command processing is active; skipping UVA reload");
         mViewManager.withViewQueued(() ->
         {
            mView.setLoading(true);
            mView.enableSave(false);
         });
         return;
      }

      HOSProcessor hosProcessor = Container.getInstance().resolve(HOSProcessor.class);
      IUvaReviewData uvaReviewData = hosProcessor.getUvaReviewData();
      UvaReviewSource uvaReviewSource = hosProcessor.getUvaReviewSource();
      // A source counts only when it exists and reports itself non-empty.
      boolean hasReviewSource = uvaReviewSource != null && !uvaReviewSource.isEmpty();

      // Close with OK only when the data was saved earlier and there is neither prepared data nor
      // a source left to review.
      if (hosProcessor.isUvaDataSaved() && uvaReviewData == null && !hasReviewSource)
      {
         Logger.get().d(LOG_TAG, "start(): UVA review data already saved; closing review");
         mViewManager.withViewQueued(() -> mView.finishDisplay(Activity.RESULT_OK));
         return;
      }

      // Prepared data is used directly on the calling thread, with no background step.
      if (uvaReviewData != null)
      {
         processUvaReviewData(uvaReviewData);
         return;
      }

      // Neither prepared data nor inputs to rebuild from, so the failure dialog is shown.
      if (!hasReviewSource)
      {
         Logger.get().w(LOG_TAG, "start(): UVA review launched before review data or review inputs were ready");
         onUvaProcessingFailure(R.string.uva_review_unknown_failure_message);
         return;
      }

      // Loading is shown and save is disabled before the background rebuild, so the driver cannot
      // save an empty screen.
      mViewManager.withViewQueued(() ->
      {
         mView.setLoading(true);
         mView.enableSave(false);
      });

      // The rebuild runs on the background thread. Its result is posted back to the main handler,
      // so processUvaReviewData() and its field writes run on the main thread.
      mBackgroundHandler.post(() ->
      {
         try
         {
            IUvaReviewData rebuiltUvaReviewData = UvaReviewDataWorker.getInstance().buildReviewDataFromSource(uvaReviewSource);
            mMainHandler.post(() ->
            {
               // The presenter may have been destroyed between the post and its run; then the
               // result is dropped.
               if (!mIsDestroyed)
               {
                  processUvaReviewData(rebuiltUvaReviewData);
               }
            });
         }
         catch (Exception e)
         {
            // Any exception from the rebuild ends in the same generic failure dialog as the
            // missing-data case.
            Logger.get().e(LOG_TAG, "start(): error rebuilding UVA review data for workflow launch", e);
            mMainHandler.post(() ->
            {
               if (!mIsDestroyed)
               {
                  onUvaProcessingFailure(R.string.uva_review_unknown_failure_message);
               }
            });
         }
      });
   }

   @Override
   public boolean isPrimaryDriver()
   {
      return mIsPrimaryDriver;
   }

   /**
    * These zoom and scroll methods only forward to the view. result() also calls them for choices
    * made in HosViewItemActivity.
    */
   @Override
   public void zoomFullDay()
   {
      mViewManager.withViewQueued(() ->
         mView.showFullDayGraph());
   }

   @Override
   public void zoomSixHours()
   {
      mViewManager.withViewQueued(() ->
         mView.showSixHoursGraph());
   }

   @Override
   public void zoomEightHours()
   {
      mViewManager.withViewQueued(() ->
         mView.showEightHoursGraph());
   }

   @Override
   public void zoomTwelveHours()
   {
      mViewManager.withViewQueued(() ->
         mView.showTwelveHoursGraph());

   }

   @Override
   public void previousHour()
   {
      mViewManager.withViewQueued(() ->
         mView.showPreviousHourGraph());
   }

   @Override
   public void nextHour()
   {
      mViewManager.withViewQueued(() ->
         mView.showNextHourGraph());

   }

   /**
    * Dispatches results from dialogs and child screens by request code. Codes not listed here are
    * ignored.
    */
   @Override
   public void result(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         // Closing and clearing HOSProcessor's review state happen together in one queued task,
         // with the screen finished first.
         case REQUEST_UVA_PROCESSING_FAILED:
         case REQUEST_OBC_DISCONNECTED_ON_SAVE:
         {
            mViewManager.withViewQueued(() ->
            {
               mView.finishDisplay(Activity.RESULT_CANCELED);
               HOSProcessor.getInstance().clearUvaReviewState();
            });

            break;
         }

         case REQUEST_UVA_MESSAGE_CONFIRMATION:
            // Go to change violations screen IF the OK button was pressed in the Uva Confirmation Message Box
            // dialog
            if (resultCode == Activity.RESULT_OK)
            {
               // The flag is set before the background save so that checkForSave() and start()
               // hold off while it runs.
               mCommandProcessing.set(true);
               mViewManager.withViewQueued(() ->
               {
                  mView.setLoading(true);
                  mView.enableSave(false);
               });

               // Same save sequence as validateAndSave(), reached after the driver confirms the
               // accepted drive-time message. A status other than the three handled leaves the
               // screen in its loading state.
               mBackgroundHandler.post(() ->
               {
                  final UvaReviewSaveStatusMessage message = mUvaReviewDataResolver.save();
                  if (message.getStatus() == UvaReviewSaveStatusMessage.Status.SUCCESS)
                  {
                     // The violation lists are stored in the same queued task that shows the
                     // change list, so they are in place before that screen can return
                     // REQUEST_CHANGE_VIOLATIONS.
                     mViewManager.withViewQueued(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           mView.showViolationChangeList(REQUEST_CHANGE_VIOLATIONS, message.getViolationChangeInfoList());
                           mViolationsToAdd = message.getViolationsToAdd();
                           mViolationsToDelete = message.getViolationsToDelete();
                        }
                     });
                  }
                  else if (message.getStatus() == UvaReviewSaveStatusMessage.Status.UVA_PROCESSING_FAILURE)
                  {
                     // getMessage() is passed where a string resource id is expected.
                     onUvaProcessingFailure(message.getMessage());
                  }
                  else if (message.getStatus() == UvaReviewSaveStatusMessage.Status.NO_OBC_CONNECTION)
                  {
                     onUvaSaveObcDisconnected();
                  }
               });
            }
            break;

         // OK on the change list writes the pending violations; cancel returns the screen to an
         // editable state.
         case REQUEST_CHANGE_VIOLATIONS:
            if (resultCode == Activity.RESULT_OK)
            {
               mBackgroundHandler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // Each added violation that supports editing gets record status 3, the
                     // current time, edit action 1 and the driver's SID, and is then stored with
                     // addDriverLogEntry(entry, 4). The delete loop below does the same with edit
                     // action 2. Entries that do not implement IDriverLogEntryEdit are skipped.
                     for (IViolationDriverLogEntry entry : mViolationsToAdd)
                     {
                        if (entry instanceof IDriverLogEntryEdit)
                        {
                           IDriverLogEntryEdit e = (IDriverLogEntryEdit)entry;
                           e.setRecordStatus(3);
                           e.setEditedTime(DTDateTime.now());
                           e.setEditAction(1);
                           e.setEditedBySid(mDriverLog.getDriverSid());

                           mDriverLog.addDriverLogEntry(entry, 4);
                        }
                     }

                     for (IViolationDriverLogEntry entry : mViolationsToDelete)
                     {
                        if (entry instanceof IDriverLogEntryEdit)
                        {
                           IDriverLogEntryEdit e = (IDriverLogEntryEdit)entry;
                           e.setRecordStatus(3);
                           e.setEditedTime(DTDateTime.now());
                           e.setEditAction(2);
                           e.setEditedBySid(mDriverLog.getDriverSid());

                           mDriverLog.addDriverLogEntry(entry, 4);
                        }
                     }

                     // After the writes, the screen closes with OK and DriverLogDataChanged is
                     // posted for this driver, so subscribers learn that the log changed.
                     mViewManager.withViewQueued(() ->
                     {
                        mView.setLoading(false);
                        mView.finishDisplay(Activity.RESULT_OK);
                        mPubSub.post(new DriverLogDataChanged(mIsPrimaryDriver));
                     });
                     mCommandProcessing.set(false);
                  }
               });
            }
            else
            {
               // On cancel, loading is cleared and save is re-enabled so the driver can adjust
               // reviews and save again.
               mViewManager.withViewQueued(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     mView.setLoading(false);
                     mView.enableSave(true);
                  }
               });
            }
            // Cleared for both the OK and the cancel outcome.
            mCommandProcessing.set(false);
            break;

         // A menu result from HosViewItemActivity; an item code that matches no case does nothing.
         case REQUEST_VIEW_ITEM_CODE:
            if (resultCode == Activity.RESULT_OK && data != null)
            {
               int viewItemCode = data.getIntExtra("com.pelrarel.ignition.HOS.View.HosViewItemActivity.VIEW_ITEM_CODE", 0);

               switch (viewItemCode)
               {
                  case HosViewItemActivity.OPTION_ZOOM_ALL:
                     zoomFullDay();
                     break;
                  case HosViewItemActivity.OPTION_ZOOM_6H:
                     zoomSixHours();
                     break;
                  case HosViewItemActivity.OPTION_ZOOM_8H:
                     zoomEightHours();
                     break;
                  case HosViewItemActivity.OPTION_ZOOM_12H:
                     zoomTwelveHours();
                     break;
                  case HosViewItemActivity.OPTION_PREVIOUS_HOUR:
                     previousHour();
                     break;
                  case HosViewItemActivity.OPTION_NEXT_HOUR:
                     nextHour();
                     break;
               }
            }
            break;
      }
   }

   /**
    * Runs on the background thread and indexes mUvaReviews by position, so data must be loaded
    * first. Only STOP and START_STOP reviews have a stop entry to mark; START reviews are left
    * untouched.
    */
   @Override
   public void confirmEdit(final int position, final IUvaReview.UvaType uvaType)
   {
      mBackgroundHandler.post(() ->
      {
         IUvaReview uvaReview = mUvaReviews.get(position);

         IDriverLogEntry uvaStopLogEntry = null;
         boolean isEditable = true;

         // Mark the stop UVA log entry as Accepted;
         switch (uvaReview.getType())
         {
            case START_STOP:
               uvaStopLogEntry = ((IUvaReviewStartStop)uvaReview).getStopUvaLogEntry();

               break;
            case STOP:
               uvaStopLogEntry = ((IUvaReviewStop)uvaReview).getStopUvaLogEntry();
               break;

            case START:
            default:
               isEditable = false;
               break;
         }

         if (isEditable)
         {
            // The stop entry must implement IDriverLogEntryEdit, or this cast throws.
            IDriverLogEntryEdit uvaStopLogEdit = (IDriverLogEntryEdit)uvaStopLogEntry;

            uvaStopLogEdit.setFinalEditAction(4);
            // The reject reason is emptied so that text typed for an earlier rejection of this
            // entry is not kept once it is accepted.
            uvaStopLogEdit.setRejectReason("");
            // The chosen type decides which bucket generateAcceptedDriveTimeUvaMessage() charges
            // this segment's time to.
            uvaReview.setUvaType(uvaType);
            // The new final edit action is saved to the driver log right away, before the overall
            // save.
            mDriverLog.updateDriverLogEntryFinalEditAction(uvaStopLogEntry);

            mViewManager.withViewQueued(() -> mView.showHideRejectCommentInfo(position, false));
            // checkForSave() runs on this same background thread after the entry is updated, so
            // the resolver sees the new state.
            checkForSave();
         }
      });
   }

   /**
    * Mirrors confirmEdit() with final edit action 5. The reject comment area is shown, and the
    * reason is left for the driver to enter and for validate() to check.
    */
   @Override
   public void rejectEdit(final int position)
   {
      mBackgroundHandler.post(() ->
      {
         IDriverLogEntry uvaStopLogEntry = null;
         IUvaReview uvaReview = mUvaReviews.get(position);
         boolean isEditable = true;

         // Mark the stop UVA log entry as Rejected
         switch (uvaReview.getType())
         {
            case START_STOP:
               uvaStopLogEntry = ((IUvaReviewStartStop)uvaReview).getStopUvaLogEntry();

               break;
            case STOP:
               uvaStopLogEntry = ((IUvaReviewStop)uvaReview).getStopUvaLogEntry();
               break;

            case START:
            default:
               isEditable = false;
               break;
         }

         if (isEditable)
         {
            ((IDriverLogEntryEdit)uvaStopLogEntry).setFinalEditAction(5);

            mDriverLog.updateDriverLogEntryFinalEditAction(uvaStopLogEntry);
            mViewManager.withViewQueued(() -> mView.showHideRejectCommentInfo(position, true));
            checkForSave();
         }
      });
   }

   /**
    * Looks up the driver log again on each call and returns false when there is none. The review
    * must be START_STOP, or the cast below throws ClassCastException. The vehicle is identified by
    * the serial number of the start OBC entry.
    */
   @Override
   public boolean uvaOverlapsWithDriveEvent(IUvaReview uvaReview)
   {
      IDriverLog pdl = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);

      if (pdl == null)
      {
         return false;
      }

      IUvaReviewStartStop uvaStartStop = (IUvaReviewStartStop)uvaReview;

      DTDateTime startTime = uvaStartStop.getStartUvaLogEntry().getTimestamp();
      DTDateTime endTime = uvaStartStop.getStopUvaLogEntry().getTimestamp();
      long serial = uvaStartStop.getStartUvaObcEntry().getSerialNumber();
      boolean containsShift = false;
      boolean containsSerial = false;

      // Get a list of drive events between the start and stop UVA events and check if
      // any of them indicate a shift or serial number change
      List<IDriverLogEntry> entries = pdl.getDriverLogEntriesBetweenTimesInclusive(41, startTime, endTime);
      // A shift is a duty status 2 entry that was auto- or UVA-changed and whose serial differs
      // from the UVA's. For example, with a UVA serial of 1001, such an entry with serial 1002
      // inside the window makes this true, and the loop stops at the first match.
      for (IDriverLogEntry entry : entries)
      {
         if (!(entry instanceof IDutyStatusDriverLogEntry))
         {
            continue;
         }

         IDutyStatusDriverLogEntry dsEntry = (IDutyStatusDriverLogEntry)entry;
         boolean isShift = dsEntry.getDutyStatus() == 2 &&
            (dsEntry.isAutoChanged() || dsEntry.isUvaChanged());
         long entrySerial = dsEntry.getSerialNumber();

         if (isShift && isDifferentVehicle(entrySerial, serial))
         {
            containsShift = true;
            break;
         }
      }

      // Also check whether the duty status before the start UVA is a drive shift
      // from a different vehicle
      IDutyStatusDriverLogEntry priorDrive = pdl.getPreviousDutyStatus(startTime);
      // Uses the same shift test as the loop, applied to the last duty status before the start
      // timestamp.
      boolean priorShift = priorDrive != null &&
         priorDrive.getDutyStatus() == 2 &&
         (priorDrive.isAutoChanged() || priorDrive.isUvaChanged()) &&
         isDifferentVehicle(priorDrive.getSerialNumber(), serial);

      return containsShift || priorShift || containsSerial;
   }

   @Override
   public boolean isUvaOverlappingPersonalConveyance(IUvaReview uva)
   {
      // Both overlap checks share one helper and differ only in the special driving condition code
      // passed to the driver log.
      return isUvaOverlappingSpecialDrivingCondition(uva, 49);
   }

   @Override
   public boolean isUvaOverlappingYardMove(IUvaReview uva)
   {
      return isUvaOverlappingSpecialDrivingCondition(uva, 68);
   }

   /**
    * Returns false when there is no driver log, the review is not START_STOP, either timestamp is
    * missing, or the start is not strictly before the stop. For example, equal start and stop
    * times give false without asking the log.
    */
   private boolean isUvaOverlappingSpecialDrivingCondition(IUvaReview uva, int specialDrivingCondition)
   {
      if (mDriverLog == null ||
         !(uva instanceof IUvaReviewStartStop))
      {
         return false;
      }

      IUvaReviewStartStop startStop = (IUvaReviewStartStop)uva;
      IDriverLogEntry startUvaEntry = startStop.getStartUvaLogEntry();
      IDriverLogEntry stopUvaEntry = startStop.getStopUvaLogEntry();
      DTDateTime startTimeUtc = (startUvaEntry != null) ? startUvaEntry.getTimestamp() : null;
      DTDateTime endTimeUtc = (stopUvaEntry != null) ? stopUvaEntry.getTimestamp() : null;

      if (startTimeUtc != null && endTimeUtc != null && startTimeUtc.isLess(endTimeUtc))
      {
         return mDriverLog.overlapsSpecialDrivingCondition(specialDrivingCondition, startTimeUtc, endTimeUtc);
      }

      return false;
   }

   @Override
   public void showAnyOverlapError(int position)
   {
      // Runs on the calling thread. Any one of the three overlaps produces the same single error.
      IUvaReview uvaReview = mUvaReviews.get(position);

      if (uvaOverlapsWithDriveEvent(uvaReview) ||
         isUvaOverlappingPersonalConveyance(uvaReview) ||
         isUvaOverlappingYardMove(uvaReview))
      {
         mViewManager.withViewQueued(() -> mView.showErrorUvaAndDriveOverlap());
      }
   }

   @Override
   public void checkProvidedLocation(int position)
   {
      // Only schedules a save-button recheck on the background thread; the resolver decides
      // whether the entered locations are enough.
      mBackgroundHandler.post(() -> checkForSave());
   }

   private void checkForSave()
   {
      // Every caller in this class runs this on the background handler, so the resolver check
      // stays off the main thread.
      boolean enabled;

      // While a save is running, save stays disabled whatever the resolver reports.
      if (mCommandProcessing.get())
      {
         enabled = false;
         mViewManager.withViewQueued(() -> mView.enableSave(enabled));
      }
      else
      {
         enabled = mUvaReviewDataResolver.isFinalSaveEnabled();
         mViewManager.withViewQueued(() -> mView.enableSave(enabled));
      }
   }

   /**
    * Checks only reviews that have a stop entry and a final edit action of 5, and stops at the
    * first rejection whose reason is shorter than the minimum, showing the error at that index. An
    * empty review list passes. getRejectReason() must not return null here.
    */
   private boolean validate()
   {
      for (int i = 0; i < mUvaReviews.size(); i++)
      {
         IUvaReview review = mUvaReviews.get(i);

         boolean hasStop;
         IDriverLogEntry uvaStopLogEntry;

         switch (review.getType())
         {
            case START_STOP:
               uvaStopLogEntry = ((IUvaReviewStartStop)review).getStopUvaLogEntry();
               hasStop = true;
               break;
            case STOP:
               uvaStopLogEntry = ((IUvaReviewStop)review).getStopUvaLogEntry();
               hasStop = true;
               break;

            case START:
            default:
               uvaStopLogEntry = null;
               hasStop = false;
               break;
         }

         if (hasStop)
         {
            IDriverLogEntryEdit uvaStopLogEdit = (IDriverLogEntryEdit)uvaStopLogEntry;

            // A UVA that is marked as Reject must have a reason for the rejection
            if (uvaStopLogEdit.getFinalEditAction() == 5)
            {
               String rejectCommentLength = uvaStopLogEdit.getRejectReason();

               if (rejectCommentLength.length() < MINIMUM_REJECT_COMMENT_LENGTH)
               {
                  final int finalI = i;
                  mViewManager.withViewQueued(() ->
                  {
                     String msg = mApplicationContext.getString(R.string.host_editor_reject_error_message, MINIMUM_REJECT_COMMENT_LENGTH);

                     mView.showRejectReasonErrorMessage(finalI, msg);
                  });

                  return false;
               }
            }
         }
      }

      return true;
   }


   // ============================================================================
   // --------------------------------------------------------------------------------------------
   // ValidateAndSave

   @Override
   public void validateAndSave()
   {
      // With at least one accepted START_STOP segment, the save waits for the driver to confirm
      // the charged minutes; the actual save then runs from result() with
      // REQUEST_UVA_MESSAGE_CONFIRMATION. Otherwise the save runs straight away on the background
      // thread.
      if (hasUvaSegmentBeenAccepted())
      {
         // Ask the driver to confirm the accepted UVA time before saving
         mViewManager.withViewQueued(() ->
         {
            if (validate())
            {
               mView.showUvaDriveTimeMessageConfirmation(generateAcceptedDriveTimeUvaMessage());
            }
         });
      }
      else
      {
         mBackgroundHandler.post(() ->
         {
            if (validate())
            {
               // The flag is set before the loading state is shown, so a checkForSave() queued in
               // between still keeps save disabled.
               mCommandProcessing.set(true);
               mViewManager.withViewQueued(() ->
               {
                  mView.setLoading(true);
                  mView.enableSave(false);
               });

               UvaReviewSaveStatusMessage message = mUvaReviewDataResolver.save();

               if (message.getStatus() == UvaReviewSaveStatusMessage.Status.SUCCESS)
               {
                  mViewManager.withViewQueued(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        mView.showViolationChangeList(REQUEST_CHANGE_VIOLATIONS, message.getViolationChangeInfoList());
                        mViolationsToAdd = message.getViolationsToAdd();
                        mViolationsToDelete = message.getViolationsToDelete();
                     }
                  });
               }
               else if (message.getStatus() == UvaReviewSaveStatusMessage.Status.UVA_PROCESSING_FAILURE)
               {
                  onUvaProcessingFailure(message.getMessage());
               }
               else if (message.getStatus() == UvaReviewSaveStatusMessage.Status.NO_OBC_CONNECTION)
               {
                  onUvaSaveObcDisconnected();
               }
            }
         });
      }
   }

   @Override
   public void selectUvaGraphDate(DTDateTime selectedDate)
   {
      // If graph data exists for the selected date, then render that graph data.
      mSelectedDate = DTUtils.toLocal(selectedDate).getTime();
      // The key must match the map's local-time millisecond keys. A date with no graph leaves the
      // graph unchanged, but the date is still remembered for renderUvaReviewData().
      mSelectedUvaReviewGraphData = mUvaReviewGraphDataMap.get(mSelectedDate);

      mViewManager.withViewQueued(() ->
      {
         if (mSelectedUvaReviewGraphData != null)
         {
            mView.updateUvaReviewGraphData(mSelectedUvaReviewGraphData);
         }
      });
   }

   @Override
   public void showDateTitle()
   {
      // Nothing is shown until a graph date has been selected.
      if (mSelectedUvaReviewGraphData != null)
      {
         DTDateTime date = DTUtils.toLocal(mSelectedUvaReviewGraphData.getDateUtc());
         DTDateTime currDate = DTUtils.toLocal(DTDateTime.now());

         mViewManager.withViewQueued(() ->
            mView.setDriverInfo(mSelectedUvaReviewGraphData.getDriverInfo()));

         // The date counts as today using the driver log's day start hour, so an hour after
         // midnight but before that start hour still counts as the previous log day.
         if (date.isSameDate(currDate, mDriverLog.getDayStartHour()))
         {
            mViewManager.withViewQueued(() ->
               mView.setDateInfo(String.format("%1$s%2$s", date.toString("yyyy-MM-dd"), mApplicationContext.getString(R.string.hos_log_date_today))));
         }
         else
         {
            mViewManager.withViewQueued(() ->
               mView.setDateInfo(date.toString("yyyy-MM-dd")));
         }

         mViewManager.withViewQueued(() ->
            mView.setHosRule(mSelectedUvaReviewGraphData.getCurrentDaily().getRuleAbbreviation()));
      }
   }

   @Override
   public int getLogEditMode()
   {
      // Fixed values that tell shared log-view code which mode this screen runs in.
      return 2;
   }

   @Override
   public boolean isLogEditScreenMode()
   {
      return false;
   }

   @Override
   public int getScreenMode()
   {
      return mScreenMode;
   }

   @Override
   public void displayUvaReviewGraph(final DTDateTime serverDateTime)
   {
      // Shows the graph for the given time and hides the save button.
      mViewManager.withViewQueued(() ->
      {
         mView.showUvaReviewGraphData(serverDateTime);
         mView.showSaveButton(false);
      });
   }

   @Override
   public void onDestroyed()
   {
      // The flag is set before the handler stops. Main-handler tasks still pending see it and skip
      // their work, and the resolver reads it through the supplier given in
      // processUvaReviewData().
      mIsDestroyed = true;
      mBackgroundHandler.stop();
   }

   @Override
   public int getMinLocationLength()
   {
      return MINIMUM_LOCATION_LENGTH;
   }

   @Override
   public int getDayStartHour()
   {
      return mDayStartHour;
   }

   // =====================================================================================================================

   private boolean isDifferentVehicle(long serial1, long serial2)
   {
      return (serial1 != serial2);
   }

   private void onUvaProcessingFailure(int messageId)
   {
      // Takes a string resource id. Safe to call from the background thread, because the string
      // lookup and the dialog both happen in the queued view task.
      mViewManager.withViewQueued(() ->
      {
         mView.showUvaProcessingFailureConfirmation(
            mApplicationContext.getString(messageId));
      });
   }

   private void onUvaSaveObcDisconnected()
   {
      mViewManager.withViewQueued(() ->
      {
         mView.showUvaObcDisconnectedOnSave(
            mApplicationContext.getString(R.string.uva_review_obc_disconnected_message));
      });
   }

   // =====================================================================================================================
   // ValidateAndSave

   private boolean hasUvaSegmentBeenAccepted()
   {
      // Only START_STOP reviews count. The first stop entry with a final edit action of 4, the
      // value confirmEdit() writes, returns true. The stop entry must implement
      // IDutyStatusDriverLogEntryEdit.
      boolean hasAcceptedUVAs = false;
      for (int i = 0; i < mUvaReviews.size(); i++)
      {
         IUvaReview review = mUvaReviews.get(i);

         if (review.getType() == IUvaReview.UvaReviewType.START_STOP)
         {
            IUvaReviewStartStop uvaStartStop = (IUvaReviewStartStop)review;
            IDutyStatusDriverLogEntryEdit uvaStopLogEdit = (IDutyStatusDriverLogEntryEdit)uvaStartStop.getStopUvaLogEntry();

            if (uvaStopLogEdit.getFinalEditAction() == 4)
            {
               hasAcceptedUVAs = true;
               break;
            }
         }
      }

      return hasAcceptedUVAs;
   }

   private String generateAcceptedDriveTimeUvaMessage()
   {
      long chargeDriveTimeMs = 0;
      long chargeYardMoveTimeMs = 0;
      long chargePersonalConveyanceTimeMs = 0;

      // Build up the drive and yard move times that need to be charged
      // based on the segments that the use has accepted
      for (int i = 0; i < mUvaReviews.size(); i++)
      {
         IUvaReview review = mUvaReviews.get(i);
         IUvaReview.UvaReviewType type = review.getType();
         IUvaReview.UvaType uvaType = review.getUvaType();

         IDriverLogEntry uvaStopLogEntry;
         IDriverLogEntry uvaStartLogEntry;

         if (type == IUvaReview.UvaReviewType.START_STOP)
         {
            IUvaReviewStartStop uvaStartStop = (IUvaReviewStartStop)review;
            uvaStopLogEntry = uvaStartStop.getStopUvaLogEntry();
            uvaStartLogEntry = uvaStartStop.getStartUvaLogEntry();
         }
         else
         {
            continue;
         }

         IDutyStatusDriverLogEntryEdit uvaStopLogEdit = (IDutyStatusDriverLogEntryEdit)uvaStopLogEntry;
         if (uvaStopLogEdit.getFinalEditAction() == 4)
         {
            // Time is summed per UVA type, only for accepted START_STOP segments; other types add
            // nothing.
            DTTimeSpan timeSpan = new DTTimeSpan(uvaStopLogEntry.getTimestamp(), uvaStartLogEntry.getTimestamp());

            if (uvaType == IUvaReview.UvaType.DRIVING)
            {
               chargeDriveTimeMs += timeSpan.getTime();
            }
            else if (uvaType == IUvaReview.UvaType.YARD_MOVE)
            {
               chargeYardMoveTimeMs += timeSpan.getTime();
            }
            else if (uvaType == IUvaReview.UvaType.PERSONAL_CONVEYANCE)
            {
               chargePersonalConveyanceTimeMs += timeSpan.getTime();
            }
         }
      }

      // Creating the drive and yard move strings that will be used in the
      // message below
      int driveMinutesToCharge = (int)Math.ceil(chargeDriveTimeMs / 60000.0);
      int yardMoveMinutesToCharge = (int)Math.ceil(chargeYardMoveTimeMs / 60000.0);
      int personalConveyanceMinutesToCharge = (int)Math.ceil(chargePersonalConveyanceTimeMs / 60000.0);

      // Each total was rounded up to whole minutes, so 90,000 ms gives 2 and 60,000 ms gives 1.
      // Non-zero parts are joined with " and " in the order drive, yard move, personal conveyance,
      // and a part that is zero is left out.
      StringBuilder minutesString = new StringBuilder();
      if (driveMinutesToCharge != 0)
      {
         minutesString.append(
            mApplicationContext.getString(R.string.minutes_of_uva, driveMinutesToCharge, mApplicationContext.getString(R.string.accept_uva_drive)));
      }

      if (yardMoveMinutesToCharge != 0)
      {
         if (minutesString.length() > 0)
         {
            minutesString.append(" and ");
         }

         minutesString.append(
            mApplicationContext.getString(R.string.minutes_of_uva, yardMoveMinutesToCharge, mApplicationContext.getString(R.string.accept_uva_ym_annotation)));
      }

      if (personalConveyanceMinutesToCharge != 0)
      {
         if (minutesString.length() > 0)
         {
            minutesString.append(" and ");
         }

         minutesString.append(
            mApplicationContext.getString(R.string.minutes_of_uva, personalConveyanceMinutesToCharge, mApplicationContext.getString(R.string.accept_uva_pc_annotation)));
      }

      // Creating the final message, using the strings above for the billable time
      return mApplicationContext.getString(R.string.accept_uva_time, minutesString.toString());

   }

   @Override
   public boolean isDataMissingForAcceptedUva(IUvaReview uvaReview)
   {
      // For STOP and START_STOP the stop entry is checked, and for START the start entry. A review
      // with no such entry counts as not missing data.
      IDriverLogEntry logEntry = null;

      switch (uvaReview.getType())
      {
         case STOP:
            IUvaReviewStop uvaStop = (IUvaReviewStop)uvaReview;
            logEntry = uvaStop.getStopUvaLogEntry();
            break;

         case START_STOP:
            IUvaReviewStartStop uvaStartStop = (IUvaReviewStartStop)uvaReview;
            logEntry = uvaStartStop.getStopUvaLogEntry();
            break;

         case START:
            IUvaReviewStart uvaStart = (IUvaReviewStart)uvaReview;
            logEntry = uvaStart.getStartUvaLogEntry();
            break;
      }

      if (logEntry == null)
      {
         return false;
      }

      // Data is missing only when the GPS location is invalid and no manual location was typed.
      // getManualLocation() must not return null.
      return !logEntry.isGpsLocationValid() && logEntry.getManualLocation().isEmpty();
   }

   // =====================================================================================================================
   // Implementation

   private void processUvaReviewData(IUvaReviewData uvaReviewData)
   {
      // Reached with null only from the background rebuild path. It shows the generic failure
      // instead of rendering.
      if (uvaReviewData == null)
      {
         Logger.get().w(LOG_TAG, "processUvaReviewData(): UVA review data is null");
         onUvaProcessingFailure(R.string.uva_review_unknown_failure_message);
         return;
      }

      mUvaReviewGraphDataMap = uvaReviewData.getUvaReviewGraphMap();

      mUvaReviews = uvaReviewData.getUvaReviews();
      // A new resolver is built for every dataset, so save and save-button checks always work on
      // the review list just stored.
      mUvaReviewDataResolver = new UvaReviewDataResolver(mApplicationContext, mIsPrimaryDriver, mUvaReviews);
      mUvaReviewDataResolver.enableAcknowledgementRecovery(() -> mIsDestroyed);

      // Runs before renderUvaReviewData(), so the first render and the first save check already
      // see these rejections.
      mUvaReviewDataResolver.rejectLongUvas(mUvaReviews);

      renderUvaReviewData();
   }

   private void renderUvaReviewData()
   {
      // While a save is in flight, a render keeps the screen loading with save disabled instead of
      // clearing the loading state.
      mViewManager.withViewQueued(() ->
      {
         if (mCommandProcessing.get())
         {
            mView.enableSave(false);
            mView.setLoading(true);
         }
         else
         {
            mView.setLoading(false);
         }
      });

      // Restores the graph for the last selected date when data is reloaded; 0 means no date was
      // picked, so no graph is shown.
      if (mSelectedDate == 0)
      {
         mSelectedUvaReviewGraphData = null;
      }
      else
      {
         mSelectedUvaReviewGraphData = mUvaReviewGraphDataMap.get(mSelectedDate);
      }

      // The queued task reads the list and the selected graph when it runs, not when it is queued.
      mViewManager.withViewQueued(() ->
      {
         mView.updateUvaReview(mUvaReviews);

         if (mSelectedUvaReviewGraphData != null)
         {
            mView.updateUvaReviewGraphData(mSelectedUvaReviewGraphData);
         }

         // With no reviews left, the screen closes with OK.
         if (mUvaReviews.isEmpty())
         {
            mView.finishDisplay(Activity.RESULT_OK);
         }
      });

      // The save button state is worked out on the background thread once the data is in place.
      mBackgroundHandler.post(this::checkForSave);
   }

}
