/*
 * Builds the shared toolbar for screens that extend this class and keeps its help button and
 * diagnostic/malfunction (D&M) indicator up to date. onCreate subscribes to D&M and language
 * events, and onDestroy unsubscribes them. The cached mDMIndicatorState is refreshed on resume and
 * on each D&M event, and onCreateOptionsMenu reads it. initTitleBar must run after the layout
 * holding R.id.toolbar is set; it decides the home button, title, help target and trip-delay
 * lockout. The style methods and event handlers call invalidateOptionsMenu so that the menu
 * callbacks run again and the icons follow the motion, connection and D&M state.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorderix.busevents.contract.application.DiagnosticMalfunctionChanged;
import com.dorderix.busevents.contract.application.UserLanguageChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.diagnostic.view.DiagnosticMalfunctionDetailsActivity;
import com.pelrarel.ignition.application.help.HelpApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.gps.IMobileGpsMotion;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.util.IntegerUtils;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

public abstract class TitleBarActivity extends BaseActivity
   implements IMobileGpsMotion
{
   protected static final String HOME_BUTTON_AVAILABLE_KEY = "HOME_BUTTON_AVAILABLE";
   protected static final int INVALID_RESOURCE_ID = 0;
   private static final String LOG_TAG = TitleBarActivity.class.getSimpleName();
   private static final String SHOW_HELP_ACTION_KEY = "SHOW_HELP_ACTION";
   private Context mApplicationContext;
   private String mContextHelpPath;
   /**
    * Read by onPrepareOptionsMenu for the help item's visibility; it is set by setHelpBtn and
    * cleared by hideHomeAndHelpButton.
    */
   private boolean mShowHelpAction = true;
   private Toolbar mToolbar;
   private boolean mSubscribedToEvents;
   /**
    * Passed to DiagnosticMalfunctionDetailsActivity under HOME_BUTTON_AVAILABLE_KEY, so the
    * details screen matches this screen's home button.
    */
   private boolean mHomeButtonAvailable = true;
   /**
    * Cached result of updateDiagnosticMalfunctionState; onCreateOptionsMenu reads it instead of
    * querying the monitor.
    */
   private DMIndicatorState mDMIndicatorState = DMIndicatorState.NONE;

   /**
    * The enumeration for the diagnostic and malfunction indicator states.
    */
   enum DMIndicatorState {
      /**
       * NONE carries 0, which equals INVALID_RESOURCE_ID, so onCreateOptionsMenu adds no indicator
       * item for it.
       */
      NONE(0),
      DIAGNOSTIC(R.drawable.warning_icon_diagnostic),
      MALFUNCTION(R.drawable.warning_icon_malfunction),
      DIAGNOSTIC_AND_MALFUNCTION(R.drawable.warning_icon_malfunction_and_diagnostic);

      private final int mResourceId;

      DMIndicatorState(int resourceId)
      {
         mResourceId = resourceId;
      }

      public int getResourceId()
      {
         return mResourceId;
      }
   }

   /**
    * Handle DiagnosticMalfunctionChanged.
    */
   private final IEvent<DiagnosticMalfunctionChanged> mDiagnosticMalfunctionChanged = new IEvent<DiagnosticMalfunctionChanged>()
   {
      @Override public void onEvent(DiagnosticMalfunctionChanged event)
      {
         // The state is recomputed before the menu is invalidated, so the rebuilt menu picks up
         // the new icon.
         updateDiagnosticMalfunctionState();
         invalidateOptionsMenu();
      }
   };

   /**
    * The event handler when a user language has been changed.
    */
   private final IEvent<UserLanguageChanged> mUserLanguageChanged = new IEvent<UserLanguageChanged>()
   {
      @Override public void onEvent(UserLanguageChanged event)
      {
         // Delegates to the inherited onLanguageChanged.
         onLanguageChanged();
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mApplicationContext = Container.getInstance().resolve(Context.class);
      if (savedInstanceState != null)
      {
         // Both flags are read back so a recreated activity keeps the help and home choices made
         // by initTitleBar.
         mShowHelpAction = savedInstanceState.getBoolean(SHOW_HELP_ACTION_KEY);
         mHomeButtonAvailable = savedInstanceState.getBoolean(HOME_BUTTON_AVAILABLE_KEY);
      }

      // mPubSub comes from the base class and may be null; mSubscribedToEvents records whether
      // subscribing happened so onDestroy only unsubscribes what was subscribed.
      if (mPubSub != null)
      {
         mPubSub.subscribe(mDiagnosticMalfunctionChanged);
         mPubSub.subscribe(mUserLanguageChanged);
         mSubscribedToEvents = true;
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // Refreshes the cached D&M state each time the screen returns to the front.
      updateDiagnosticMalfunctionState();
   }

   @Override
   protected void onDestroy()
   {
      if (mSubscribedToEvents)
      {
         mPubSub.unsubscribe(mDiagnosticMalfunctionChanged);
         mPubSub.unsubscribe(mUserLanguageChanged);
         mSubscribedToEvents = false;
      }

      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // With no VehicleApplication instance, returning false shows no options menu at all.
      VehicleApplication dash = VehicleApplication.getInstance();
      if (dash == null)
         return false;

      // Help button always visible
      MenuItem helpItem = menu.add(Menu.FIRST, R.id.menu_help, Menu.FIRST + 0, R.string.hos_menu_help);
      // The help item is always added here; onPrepareOptionsMenu later decides whether it is
      // visible and enabled.
      helpItem.setIcon(R.drawable.title_bar_help);
      helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      // D&M indicator depends on some conditions
      LinkedObc linkedObc = VehicleApplication.getLinkedObc();
      // For a driver-associated ELD vehicle, the icon comes from the cached monitor state; for
      // example, a diagnostic plus a malfunction gives DIAGNOSTIC_AND_MALFUNCTION's combined
      // drawable.
      if (linkedObc.isAssociatedToDriver() && linkedObc.isEldVehicle())
      {
         int drawableId = getDMIndicatorState().getResourceId();
         if (drawableId != INVALID_RESOURCE_ID)
         {
            MenuItem dmItem = menu.add(Menu.NONE, R.id.menu_diagnostic_malfunction_indicator, Menu.NONE, R.string.menu_diagnostic_malfunction_title);
            dmItem.setIcon(drawableId);
            dmItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The item stays visible but cannot be tapped while the vehicle is in motion.
            if (dash.isInMotion())
               dmItem.setEnabled(false);
         }
      }
      else
      {
         LoginApplication login = LoginApplication.getInstance();
         // A missing HOS module counts as host mode 3, and host mode 1 never shows the indicator
         // on this path.
         HOSModule hosModule = Config.getInstance().getHosModule();
         // Host mode 3 is assumed when no HOS module is configured; mode 1 shows no indicator.
         int hostMode = (hosModule == null) ? 3 : hosModule.getHostMode();
         // In this branch the OBC is either unassociated or not an ELD vehicle; only the second
         // case with an associated driver blocks the mobile indicator.
         boolean associatedToNonEldDriver = (linkedObc.isAssociatedToDriver() && !linkedObc.isEldVehicle());
         if (login.isLogin() && hostMode != 1 && !associatedToNonEldDriver)
         {
            Driver driver = login.getDriver();
            if (driver != null && !driver.isEldExempt())
            {
               // On the mobile path only the mobile malfunction flag counts, and the icon is
               // always the plain MALFUNCTION drawable; diagnostics are not shown here.
               if (DiagnosticMalfunctionMonitorThread.getInstance().isMobileMalfunctionActive())
               {
                  int drawableId = DMIndicatorState.MALFUNCTION.getResourceId();
                  MenuItem dmItem =
                     menu.add(Menu.NONE, R.id.menu_diagnostic_malfunction_indicator, Menu.NONE, R.string.menu_diagnostic_malfunction_title);
                  dmItem.setIcon(drawableId);
                  dmItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  if (dash.isInMotion())
                     dmItem.setEnabled(false);
               }
            }
         }
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem menuItemHelp = menu.findItem(R.id.menu_help);

      if (menuItemHelp != null)
      {
         menuItemHelp.setVisible(mShowHelpAction);

         if (mShowHelpAction)
         {
            // The icon colour is multiplied by white when enabled, which leaves it unchanged, and
            // by gray in motion, which dims it to match the disabled state.
            int color = Color.WHITE;
            if (VehicleApplication.getInstance().isInMotion())
            {
               menuItemHelp.setEnabled(false);
               color = ContextCompat.getColor(this, R.color.gray);
            }
            else
            {
               menuItemHelp.setEnabled(true);
            }

            Drawable helpIcon = menuItemHelp.getIcon();
            if(helpIcon != null) {
               helpIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if( item.getItemId() == R.id.menu_help )
      {
         // mContextHelpPath is null when setHelpBtn got an empty helpId.
         final HelpApplication help = (HelpApplication) ApplicationManager.getInstance().getApplicationById( ApplicationID.APP_ID_HELP );
         help.startHelpShowScreen( this, mContextHelpPath );
         return true;
      }
      else if (item.getItemId() == R.id.menu_diagnostic_malfunction_indicator)
      {
         Intent intent = new Intent(this, DiagnosticMalfunctionDetailsActivity.class);
         // Forwards the home button choice so the details screen can show or hide its own home
         // button to match.
         intent.putExtra(HOME_BUTTON_AVAILABLE_KEY, mHomeButtonAvailable);
         startActivity(intent);
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Only the help flag is written here.
      outState.putBoolean(SHOW_HELP_ACTION_KEY, mShowHelpAction);
   }

   /**
    * Init the common title bar.
    *
    * @param homeBtnAvailable {@code true} if the home button is available and {@code false} otherwise.
    * @param title The title for the activity.
    * @param helpId The help resource id if any.
    */
   public void initTitleBar(boolean homeBtnAvailable, String title, Integer helpId)
   {
      // Passes false for showMenuItemHelp, so help shows only when helpId is not empty.
      initTitleBar(homeBtnAvailable, false, title, helpId);
   }

   /**
    * Init the common title bar.
    *
    * @param homeBtnAvailable {@code true} if the home button is available and {@code false} otherwise.
    * @param showMenuItemHelp {@code true} to show the help and {@code false} otherwise.
    * @param title The title for the activity.
    * @param helpId The help resource id if any.
    */
   public void initTitleBar(boolean homeBtnAvailable, boolean showMenuItemHelp, String title, Integer helpId)
   {
      mToolbar = findViewById(R.id.toolbar);
      // The toolbar must be installed as the action bar before the title and menu calls below,
      // which go through getSupportActionBar.
      setSupportActionBar(mToolbar);

      // Miles Ahead integration never shows the home button
      if (IgnitionGlobals.isMilesAheadIntegrationEnabled())
         mHomeButtonAvailable = false;
      else
         mHomeButtonAvailable = homeBtnAvailable;

      // The home button needs three things: it was requested, the Miles Ahead integration is off,
      // and a user is logged in; otherwise it is hidden and mHomeButtonAvailable becomes false.
      LoginApplication login = LoginApplication.getInstance();

      // The home button is shown only while a user is logged in.
      if (mHomeButtonAvailable && login != null && login.isLogin())
      {
         showHomeButton();
      }
      else
      {
         hideHomeButton();
      }

      // An empty title leaves the current title and sets no click listener, so titleClickHandle is
      // only reached for screens with a title.
      if (!StringUtils.isEmpty(title))
      {
         if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);

         mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               titleClickHandle();
            }
         });
      }

      // setHelpBtn invalidates the options menu, so the help item follows the new flag.
      setHelpBtn(helpId, showMenuItemHelp);

      setTitleIndicator();

      // This runs last, so an active trip delay overrides the home and help choices made above.
      if (isTripDelayStarted())
         hideHomeAndHelpButton();
   }

   /**
    * Init the common title bar.
    *
    * @param homeBtnAvailable {@code true} if the home button is available and {@code false} otherwise.
    * @param title The title for the activity.
    * @param helpId The help resource id if any.
    */
   public void initTitleBar(boolean homeBtnAvailable, SpannableString title, Integer helpId)
   {
      // The empty string skips the plain title and the toolbar click listener, and the spannable
      // title is then applied directly.
      initTitleBar(homeBtnAvailable, "", helpId);
      updateTitleName(title);
   }

   public void updateTitleBar(final String title, final Integer helpId)
   {
      updateTitleName(title);
      // Passes false, so an empty helpId hides the help item.
      setHelpBtn(helpId, false);
   }

   public void updateTitleName(final String name)
   {
      if (getSupportActionBar() != null)
         getSupportActionBar().setTitle(name);
   }

   public void updateTitleName(final SpannableString name)
   {
      if (getSupportActionBar() != null)
         getSupportActionBar().setTitle(name);
   }

   /**
    * The toolbar is looked up on demand, so this works before initTitleBar as long as the layout
    * has R.id.toolbar.
    */
   public void showHomeButton()
   {
      mHomeButtonAvailable = true;
      if (mToolbar == null)
         mToolbar = findViewById(R.id.toolbar);

      mToolbar.setNavigationIcon(R.drawable.title_bar_home);
      mToolbar.setNavigationContentDescription(R.string.menu_home);

      mToolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            jumpToHomeScreen();
         }
      });
   }

   public void hideHomeButton()
   {
      mHomeButtonAvailable = false;
      if (mToolbar == null)
         mToolbar = findViewById(R.id.toolbar);

      mToolbar.setNavigationIcon(null);
      // A redraw is requested so the removed icon disappears at once.
      mToolbar.invalidate();
   }

   public void hideHomeAndHelpButton()
   {
      hideHomeButton();
      mShowHelpAction = false;
      // The cleared flag takes effect when onPrepareOptionsMenu runs again.
      invalidateOptionsMenu();
   }

   private void setHelpBtn(Integer helpId, boolean showMenuItemHelp)
   {
      // An empty id clears the help path and leaves visibility to the caller's flag; a real id
      // resolves the string resource as the help path and always shows help.
      if (IntegerUtils.isEmpty(helpId))
      {
         mContextHelpPath = null;
         mShowHelpAction = showMenuItemHelp;
      }
      else
      {
         mContextHelpPath = getString(helpId);
         mShowHelpAction = true;
      }

      // To update help menu item.
      invalidateOptionsMenu();
   }

   /**
    * Empty hook for subclasses; initTitleBar calls it after the help setup.
    */
   protected void setTitleIndicator()
   {
   }

   protected void setTitleIndicator(int resId)
   {
   }

   /**
    * Logs the tap and hands off to the inherited homeButtonClicked.
    */
   protected void jumpToHomeScreen()
   {
      Logger.get().z(LOG_TAG, "jumpToHomeScreen()");
      homeButtonClicked();
   }

   /**
    * Empty hook run when a toolbar with a non-empty title is tapped.
    */
   protected void titleClickHandle()
   {
   }

   /**
    * Each style change invalidates the menu so onPrepareOptionsMenu re-runs the in-motion check on
    * the help item; the disconnected, normal and violation styles also recolour the toolbar.
    */
   @Override
   protected void setDisconnectedStyle()
   {
      if (mToolbar != null)
         mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDisconnected));
      invalidateOptionsMenu();
   }

   @Override
   protected void setNormalStyle()
   {
      if (mToolbar != null)
         mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
      invalidateOptionsMenu();
   }

   @Override
   protected void setInMotionStyle()
   {
      // The background is left as is; only the menu is refreshed so help and the D&M item become
      // disabled.
      invalidateOptionsMenu();
   }

   @Override
   protected void setViolationStyle()
   {
      if (mToolbar != null)
         mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorViolation));
      invalidateOptionsMenu();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // During a trip delay the menu key is consumed, matching the hidden home and help buttons.
      if (keyCode == KeyEvent.KEYCODE_MENU && isTripDelayStarted())
         return true;
      else
         return super.onKeyDown(keyCode, event);
   }

   private boolean isTripDelayStarted()
   {
      boolean isTripDelayStarted = false;
      // Reports false when the trip app is disabled or has no instance.
      if (Config.getInstance().getSettingModule().isTripAppEnabled())
      {
         TripApplication trip = TripApplication.getInstance();
         if (trip != null)
            isTripDelayStarted = trip.isDelayStarted();
      }
      return isTripDelayStarted;
   }

   /**
    * Update the diagnostic malfunction state. This is used to update the icon shown in the actionbar
    * indicating that a malfunction or diagnostic code exists.
    */
   private void updateDiagnosticMalfunctionState()
   {
      DiagnosticMalfunctionMonitorThread monitor = DiagnosticMalfunctionMonitorThread.getInstance();

      // Update variables to reflect current diagnostic malfunction state.
      if (monitor.isAnyDiagnosticActive())
      {
         // Maps the two monitor flags onto the enum: both give DIAGNOSTIC_AND_MALFUNCTION, only
         // one gives DIAGNOSTIC or MALFUNCTION, and neither gives NONE.
         if (monitor.isAnyMalfunctionActive())
         {
            // Both a diagnostic and a malfunction are active.
            mDMIndicatorState = DMIndicatorState.DIAGNOSTIC_AND_MALFUNCTION;
         }
         else
         {
            // Only a diagnostic is active.
            mDMIndicatorState = DMIndicatorState.DIAGNOSTIC;
         }
      }
      else if (monitor.isAnyMalfunctionActive())
      {
         // Only a malfunction is active.
         mDMIndicatorState = DMIndicatorState.MALFUNCTION;
      }
      else
      {
         // There are no malfunctions or diagnostics in this unit.
         mDMIndicatorState = DMIndicatorState.NONE;
      }
   }

   /**
    * When GPS motion stops, only an in-motion warning dialog is removed; other dialogs stay.
    */
   @Override
   public void onMobileGpsMotionStopped()
   {
      // Dismiss the In-motion warning dialog if it is in front.
      if (getDialog() instanceof InMotionWarningDialog)
         removeDialogById(268435476);
   }

   @Override
   public void onMobileGpsMotionStarted()
   {
      final LinkedObc vehicleObc = VehicleApplication.getLinkedObc();
      // Warns when motion is detected but the OBC is disconnected or not associated to a driver,
      // since no ELD connection is tracking the driving.
      if (!vehicleObc.isConnected() || !vehicleObc.isAssociatedToDriver())
      {
         // Uses the application context resolved in onCreate, so this needs onCreate to have run.
         final String messageString = mApplicationContext.getString(R.string.notification_motion_detected);
         final Notification notification = NotificationFactory.create(Event.HOS_MOTION_DETECTED_NO_ELD_CONNECTION_WARNING,
                                                               mApplicationContext.getString(R.string.notification_motion_detected_title),
                                                               messageString, null);
         ApplicationManager.getInstance().sendNotification(notification);
      }
   }

   /**
    * Get the diagnostic malfunction state monitored by the application.
    * 
    * @return the D&M indicator state
    */
   public DMIndicatorState getDMIndicatorState()
   {
      return mDMIndicatorState;
   }
}
