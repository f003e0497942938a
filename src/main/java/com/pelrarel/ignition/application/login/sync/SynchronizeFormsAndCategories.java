/*
 * When the smart form app setting is on, fetches forms, form categories and the group's form SID
 * list for a driver from the back office and hands each part to the messaging module resolved from
 * the container. performOperation gates on that setting and maps a false result from
 * retrieveFormsAndFormCategories to SYNC_REQUEST_FAILED_FORMS; otherwise it reports success. The
 * retrieval sends the last sync time the messaging module recorded for the driver and then records
 * the time the response returns. After that it saves templates and categories, reconciles local
 * templates against the SID list and stores the global validation function. Only a failed send or
 * an unsuccessful response makes it fail; errors in the later storage steps are logged and the
 * method still returns true.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.collector.Form;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;
import com.pelrarel.ignition.http.collector.SyncFormAndFormCategoryResult;
import com.pelrarel.ignition.http.request.SyncFormAndFormCategoryRequest;
import com.pelrarel.ignition.http.response.SyncFormAndFormCategoryResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * This class contains the operations necessary to synchronize Forms and Form Categories
 * during login.
 */
class SynchronizeFormsAndCategories extends SynchronizeTask
{
   /**
    * This method is used to initialize a new instance of the SynchronizeFormsAndCategories class.
    * @param driverId the id of the driver who is logging in.
    */
   SynchronizeFormsAndCategories(String driverId, CountDownLatch... args)
   {
      super(args);
      mDriverId = driverId;
   }

   private final String mDriverId;
   private final static String LOG_TAG = "SynchronizeFormsAndCategories";

   /**
    * This method is used to perform all work necessary during login
    *
    * If the SmartForm app is not enabled do nothing.
    *
    * Otherwise,
    *
    * Retrieves the forms and Form Categories.
    */
   @Override
   public ISynchronizeAppContract.SyncRequestResult performOperation()
   {
      // When the smart form app is disabled nothing is fetched and the task reports success, so a
      // disabled feature never blocks login.
      if (Config.getInstance().getSettingModule().isEnableSmartFormApp())
      {
         Logger.get().i(LOG_TAG, String.format("performOperation(): retrieving forms and form categories for driver %1$s", mDriverId));

         boolean retrieveMessagesResult = retrieveFormsAndFormCategories(mDriverId);

         if (!retrieveMessagesResult)
         {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "performOperation(): forms and form categories error for driver %1$s", mDriverId));
            return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_FORMS;
         }
      }

      return ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
   }

   /**
    * The method that actually retrieves forms and Form Categories.  The logic to parse this data occurs within the
    * Messaging Module, not here.
    *
    * @param driverId the id of the driver who is logging in.
    * @return a value indicating success
    */
   private boolean retrieveFormsAndFormCategories(String driverId)
   {
      IMessaging messagingModule = Container.getInstance().resolve(IMessaging.class);
      // In demo mode the messaging module generates a demo template for the driver, no request is
      // sent, and the step counts as a success.
      if (IgnitionGlobals.isDemo())
      {
         messagingModule.genDemoTemplate(driverId);
         return true;
      }

      PerformanceTimer timer = new PerformanceTimer();
      timer.start();

      // A null last sync time is logged as "never" and is passed to the request unchanged.
      DTDateTime lastSyncTime = messagingModule.getLastFormAndFormCategorySyncTime(driverId);

      Logger.get().i(LOG_TAG, String.format("retrieveFormsAndFormCategories(): last sync time: %1$s, sending SyncFormAndFormCategoryRequest",
            lastSyncTime == null ? "never" : lastSyncTime.toString()));

      DeviceSession session = DeviceSession.getInstance();
      SyncFormAndFormCategoryRequest request = new SyncFormAndFormCategoryRequest(
            UUID.randomUUID().toString(),
            session.getCompanyId(),
            session.getDeviceId(),
            driverId,
            VehicleApplication.getLinkedVehicleSid(),
            134,
            3,
            lastSyncTime);

      SyncFormAndFormCategoryResponse response = new SyncFormAndFormCategoryResponse();
      request.setRequestTimeouts(RequestTimeouts.moderate());

      // The response code is read and logged before the success check, so a failed exchange still
      // shows its code in the log.
      boolean retrieveFormsAndFormCategoriesResult = request.send(response);
      int responseCode = response.getResponseStatus();
      Logger.get().i(LOG_TAG, String.format(Locale.US, "retrieveFormsAndFormCategories(): Http response received "
            + "in %1$.6f seconds, response code: %2$d", timer.getElapsedTimeAtThisPointFromStart(), responseCode));
      // Restarting the timer makes the final log entry measure only the processing of the
      // response, not the HTTP round trip.
      timer.start();

      // Both the send result and the response's own success flag must hold. This is the only path
      // that returns false.
      if (!retrieveFormsAndFormCategoriesResult || !response.isSuccess())
      {
         Logger.get().e(LOG_TAG, String.format(Locale.US, "retrieveFormsAndFormCategories(): Error: response code: %1$d", responseCode));
         return false;
      }

      Logger.get().i(LOG_TAG, "retrieveFormsAndFormCategories(): success.");

      SyncFormAndFormCategoryResult data = (SyncFormAndFormCategoryResult)response.getData();

      Logger.get().i(LOG_TAG, "retrieveFormsAndFormCategories(): response last sync time: " +
         (data.getLastSyncTime() != null ? data.getLastSyncTime().toString() : "never"));

      // A failure to store the new sync time is only logged. Processing continues, and the next
      // sync sends whatever time is still stored.
      if (!messagingModule.updateLastFormAndFormCategorySyncTime(driverId, data.getLastSyncTime()))
      {
         Logger.get().e(LOG_TAG, "retrieveFormsAndFormCategories(): failed to update last sync time");
      }

      // A null or empty form list skips saving. Each form is saved separately, so one failed save
      // is logged with its SID and the remaining forms are still saved.
      if(data.getForms() != null && !data.getForms().isEmpty())
      {
         Logger.get().i(LOG_TAG, String.format(Locale.US,"retrieveFormsAndFormCategories(): %1$d form templates to process",
               data.getForms().size()));
         for(Form form : data.getForms())
         {
            if(!messagingModule.saveFormTemplate(form, driverId))
               Logger.get().e(LOG_TAG, String.format(Locale.US,"retrieveFormsAndFormCategories(): failed to save form template SID=%1$d",
                     form.getSid()));
         }
   }

      if(data.getFormCategories() != null && !data.getFormCategories().isEmpty())
      {
         Logger.get().i(LOG_TAG, String.format(Locale.US,"retrieveFormsAndFormCategories(): %1$d form categories to process",
               data.getFormCategories().size()));
         for(IFormTemplateCategory category : data.getFormCategories())
         {
            if(!messagingModule.saveFormCategory(category, driverId))
               Logger.get().e(LOG_TAG, String.format(Locale.US,"retrieveFormsAndFormCategories(): failed to save form category SID=%1$d",
                     category.getSid()));
         }
      }

      // With a non-empty SID list, templates not in the list are first removed through the
      // module's logic. Then each SID is checked, and a SID is queued for a template sync when it
      // has no local header, or when its header is marked deleted locally, in which case it is
      // resumed first. For example, with SIDs [5, 7], where 5 is present and not marked and 7 is
      // absent, only 7 is queued.
      if (data.getGroupFormSidList() != null && !data.getGroupFormSidList().isEmpty())
      {
         if(!messagingModule.deleteNotExistsFormTemplateByLogic(data.getGroupFormSidList()))
         {
            Logger.get().e(LOG_TAG, "retrieveFormsAndFormCategories(): error in deleteNotExistsFormTemplateByLogic()");
         }
         List<IFormTemplateHandle> toBeUpdated = new ArrayList<>();
         for (Long sid : data.getGroupFormSidList())
         {
            IFormTemplate formHeaderInfo = messagingModule.getFormTemplateHeaderInfo(sid, driverId);
            if(formHeaderInfo != null)
            {
               if(formHeaderInfo.isMarkDeletedForLocal())
               {
                  if(!messagingModule.resumeFormTemplate(sid))
                  {
                     Logger.get().e(LOG_TAG, String.format(Locale.US,"retrieveFormsAndFormCategories(): error in deleteNotExistsFormTemplateByLogic() for SID=%1$d", sid));
                  }
                  FormTemplateHandle fth = new FormTemplateHandle();
                  fth.setSid(sid);
                  toBeUpdated.add(fth);
               }
            }
            else
            {
               FormTemplateHandle fth = new FormTemplateHandle();
               fth.setSid(sid);
               toBeUpdated.add(fth);
            }
         }

         // syncFormTemplate runs only when at least one handle was queued. Its third argument is
         // null.
         if(!toBeUpdated.isEmpty())
         {
            if(!messagingModule.syncFormTemplate(driverId, toBeUpdated, null))
            {
               Logger.get().e(LOG_TAG, "retrieveFormsAndFormCategories(): error syncing for templates");
            }
         }
      }
      else
      {
         // An absent or empty SID list removes all of the driver's templates through the module's
         // logic.
         if(!messagingModule.deleteAllFormTemplatesByLogic(driverId))
         {
            Logger.get().e(LOG_TAG, "retrieveFormsAndFormCategories(): error deleting all form templates");
         }
      }

      // The global validation function from the response is stored on every successful response,
      // whichever list branch ran above.
      if(!messagingModule.updateFormGlobalValidationFunction(driverId, data.getGlobalFunc()))
      {
         Logger.get().e(LOG_TAG, "retrieveFormsAndFormCategories(): error updating form global validation function");
      }

      Logger.get().i(LOG_TAG, String.format(Locale.US, "retrieveFormsAndFormCategories(): processed response in %1$.6f seconds",
            timer.getElapsedTimeAtThisPointFromStart()));

      // Returns true even if any of the storage steps above failed, because those failures are
      // only logged.
      return true;
   }
}
