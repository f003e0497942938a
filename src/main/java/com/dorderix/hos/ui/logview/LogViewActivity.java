/*
 * Shows one driver's HOS log in tabs and passes presenter commands on to the fragments inside
 * them. onCreate builds the tab pager, then a PresenterManager that uses this activity both as the
 * view and as the presenter factory (create). After that, presenter callbacks such as
 * showLogViewData, setLoading and the graph-range methods are passed to each fragment registered
 * through addNotifyFragment or addGraphNotifyFragment. Options menu items start disabled, and the
 * presenter can change them through enableMenuItemOption. The reason strings cached in
 * onPrepareOptionsMenu decide whether a selected item runs its action or opens a confirmation
 * screen.
 */
package com.dorderix.hos.ui.logview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.dorderix.container.Container;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.presenter.LogViewPresenter;
import com.dorderix.hos.ui.logview.presenter.LogViewViewModel;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.ui.SwipeControlViewPager;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity that shows the driver's HOS log view in tabs.
 */
public class LogViewActivity extends BaseHOSTitleBarActivity implements ILogViewContract.View, ILogViewContract.FragmentContainer<ILogViewContract.Presenter>, IPresenterFactory<ILogViewContract.Presenter>
{
  private final String LOG_TAG = LogViewActivity.class.getSimpleName();
  /**
   * Each ORDER constant sets its item's place in the menu, so items show as log editor, eRODS
   * transfer, email, then Canada data transfer. The public ids start at Menu.FIRST so presenter
   * code can refer to them.
   */
  private static final int MENU_EDIT_LOG_ORDER = 100;
  public static final int MENU_EDIT_LOG = Menu.FIRST;
  private static final int MENU_ERODS_FILE_TRANSFER_ORDER = 101;
  public static final int MENU_ERODS_FILE_TRANSFER = Menu.FIRST + 1;
  private static final int MENU_EMAIL_DRIVER_LOG_ORDER = 102;
  public static final int MENU_EMAIL_DRIVER_LOG = Menu.FIRST + 2;
  private static final int MENU_DATA_TRANSFER_CANADA_ELD_ORDER = 103;
  public static final int MENU_DATA_TRANSFER_CANADA_ELD = Menu.FIRST + 3;
  
  /**
   * Intent extra keys read in onCreate; each one has a fallback when it is absent.
   */
  public static final String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";
  public static final String KEY_SCREEN_MODE = "KEY_SCREEN_MODE";
  public static final String KEY_OLDEST_DATE = "KEY_OLDEST_DATE";

  /**
   * Fan-out targets for presenter callbacks. Fragments register and unregister themselves through
   * the add and remove methods below.
   */
  private final List<ILogViewContract.NotifyFragment> mNotifyFragments = new ArrayList<ILogViewContract.NotifyFragment>();
  private final List<ILogViewContract.GraphNotifyFragment> mGraphNotifyFragments = new ArrayList<ILogViewContract.GraphNotifyFragment>();

  private LoginApplication mLoginApplication;
  private ILogViewContract.Presenter mPresenter;
  private boolean mLoading;

  private boolean mIsPrimaryDriver;
  private int mScreenMode;
  /**
   * Start of the shown day in UTC. It is kept up to date by showLogViewData so that create() can
   * rebuild a presenter on the day currently shown.
   */
  private DTDateTime mCurrentDateUtc;
  /**
   * Reasons returned by the presenter's check methods. An empty value means the matching action
   * may run directly; otherwise the text is shown in a confirmation screen.
   */
  private String mErodsFileTransferReasons;
  private String mEmailDriverLogReasons;
  private String mDataTransferReasons;
  private Menu mMenu;

  private LogViewSectionsPagerAdapter mSectionsPagerAdapter;
  private TabLayout mTabLayout;
  private View[] mCustomTabs;
  private TextView[] mCustomTabTitleTextViews;
  /**
   * Stays false until selectTab is first called. This keeps tab selections caused by
   * setupWithViewPager or initialize from being reported to the presenter.
   */
  private boolean mUpdatePresenterTab;
  /**
   * Badge view taken from the third custom tab (index 2) in setupCustomTabs; showCertifyCounter
   * uses it.
   */
  TextView mCertifyCountNotice;

  public LogViewActivity()
  {
    // Set before onCreate runs; onCreate later installs its own LogViewViewModel through
    // initViewModel.
    mUseDefaultViewModel = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.log_view_activity);
    setNeedOptionMenu(true, 65552);

    mLoginApplication = LoginApplication.getInstance();
    // initialize must come before the presenter is created, because it creates mTabLayout, which
    // is used a few lines below and by selectTab.
    initialize();

    Intent intent = getIntent();
    // Defaults are the primary driver and normal mode. Without an oldest date the current time is
    // used. Either value is then moved to the start of its day using the driver's active
    // start-of-day setting.
    mIsPrimaryDriver = intent.getBooleanExtra(KEY_IS_PRIMARY_DRIVER, true);
    int activeStartOfDay = mLoginApplication.getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();

    mScreenMode = intent.getIntExtra(KEY_SCREEN_MODE, IHosUi.SCREEN_MODE_NORMAL);
    long oldestDateUtc = intent.getLongExtra(KEY_OLDEST_DATE, -1);
    mCurrentDateUtc = ((oldestDateUtc == -1) ? DTDateTime.now() : new DTDateTime(oldestDateUtc));
    mCurrentDateUtc = DTUtils.getDayStartInUtc(mCurrentDateUtc, activeStartOfDay);
    // The lines right after this read mPresenter, so they rely on this constructor having
    // delivered the presenter through setPresenter. create() builds it from the three fields set
    // above.
    mPresenterManager = new PresenterManager<>(this, this, this);

    // The fields are read back from the presenter so they match its state, even when that state
    // differs from the intent values just parsed.
    mIsPrimaryDriver = mPresenter.isPrimaryDriver();
    mScreenMode = mPresenter.getScreenMode();
    mCurrentDateUtc = mPresenter.getCurrentDateUtc();

    // In log edit mode the title bar gets false as its first argument; onBackPressed also ignores
    // back in this mode.
    if (mPresenter.isLogEditScreenMode())
    {
      initTitleBar(false, getString(R.string.hos_log_view_title), null);
    }
    else
    {
      initTitleBar(true, getString(R.string.hos_log_view_title), null);
    }

    // AOBRD host edit review mode hides the tab strip and the home menu.
    if (mPresenter.getScreenMode() == IHosUi.SCREEN_MODE_AOBRD_HOST_EDIT_REVIEW)
    {
      mTabLayout.setVisibility(View.GONE);
      mHasHomeMenu = false;
    }

    // set up the view model for the fragments
    LogViewViewModel viewModel = new ViewModelProvider(this).get(LogViewViewModel.class);
    initViewModel(viewModel, this);
    // set driver info and screen mode on Creation of VM.
    if (savedInstanceState == null) {
      viewModel.setPrimaryDriver(mIsPrimaryDriver);
      viewModel.setScreenMode(mScreenMode);
    }

  }

  /**
   * Rebuilds the adapter, the pager and the tab views. It is also called from
   * onConfigurationChanged. Clearing mCustomTabs forces new tab views to be inflated, and clearing
   * mUpdatePresenterTab stops tab reports again until selectTab is called.
   */
  private void initialize()
  {
    mLoading = false;
    mCustomTabs = null;
    mUpdatePresenterTab = false;
    mSectionsPagerAdapter = new LogViewSectionsPagerAdapter(this, getSupportFragmentManager());
    SwipeControlViewPager mViewPager = findViewById(R.id.container);
    // Swiping is turned off, so pages change only through the tabs or selectTab.
    mViewPager.setPagingEnabled(false);
    mViewPager.setAdapter(mSectionsPagerAdapter);

    mTabLayout = findViewById(R.id.tabs);
    mTabLayout.setVisibility(View.VISIBLE);
    mTabLayout.setupWithViewPager(mViewPager);
    setupCustomTabs();

    mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab)
      {
        // Selections are reported only after the presenter exists and selectTab has enabled
        // reporting.
        if(mPresenter != null && mUpdatePresenterTab)
        {
          mPresenter.tabSelected(tab.getPosition());
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {}

      @Override
      public void onTabReselected(TabLayout.Tab tab) {}
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    mMenu = menu;
    // In log edit mode the base class menu is turned off before super builds it.
    if (mPresenter.isLogEditScreenMode())
    {
      setNeedOptionMenu(false, null);
    }

    boolean menuInitialized = super.onCreateOptionsMenu(mMenu);

    // disable all menu item in initialization
    String primaryDriverId = mLoginApplication.getDriverSession(mIsPrimaryDriver).getDriverId();
    //
    // allow driver to edit AOBRD log based on driver
    // settings
    //
    if (mScreenMode != IHosUi.SCREEN_MODE_AOBRD_HOST_EDIT_REVIEW || (Config.getInstance().getHosModule(primaryDriverId).isAllowAobrdLogEdit() &&
        !VehicleApplication.getLinkedObc().isEldVehicle()))
    {
      mMenu.add(Menu.NONE, MENU_EDIT_LOG, MENU_EDIT_LOG_ORDER, R.string.hos_menu_log_editor).setEnabled(false);
    }
    mMenu.add(Menu.NONE, MENU_ERODS_FILE_TRANSFER, MENU_ERODS_FILE_TRANSFER_ORDER, R.string.hos_menu_erods_file_transfer).setEnabled(false);
    mMenu.add(Menu.NONE, MENU_DATA_TRANSFER_CANADA_ELD, MENU_DATA_TRANSFER_CANADA_ELD_ORDER, R.string.hos_menu_data_transfer_canada_eld).setEnabled(false);
    mMenu.add(Menu.NONE, MENU_EMAIL_DRIVER_LOG, MENU_EMAIL_DRIVER_LOG_ORDER, R.string.hos_menu_email_driver_log).setEnabled(false);
    return menuInitialized;
  }

  @Override
  public void onLanguageChanged()
  {
    super.onLanguageChanged();

    // Reloads the log data so the fragments show it again after the language changes.
    mPresenter.updateLogViewData();
  }

  /**
   * Prepare the Screen's standard options menu to be displayed. This is called right before the menu is shown, every time it is shown. You can use this method to efficiently enable/disable items or otherwise dynamically modify the contents.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean menuInitialized = super.onPrepareOptionsMenu(menu);

    // This runs every time the menu is shown, so the cached reasons are always fresh when an item
    // is selected.
    mPresenter.checkLogEditorDisplay();
    mErodsFileTransferReasons = mPresenter.checkErodsTransferDisplay();
    mEmailDriverLogReasons = mPresenter.checkEmailDriverLogDisplay();
    mDataTransferReasons = mPresenter.checkCanadaDataTransferDisplay();

    return menuInitialized;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Each branch with its own return stops there. The Canada data transfer branch has no return
    // of its own, so after it runs the item is also passed to super.
    if (item.getItemId() == MENU_EDIT_LOG)
    { 
      mPresenter.showHosLogEditor();
      return true;
    }
    else if (item.getItemId() == MENU_ERODS_FILE_TRANSFER)
    {
      if(StringUtils.isEmpty(mErodsFileTransferReasons)) 
      {
        mPresenter.showErodsFileTransfer();
      }
      else
      {
        // start confirm activity
        startConfirmActivityCannotGoBack(true, getString(R.string.hos_menu_erods_file_transfer), null, true, mErodsFileTransferReasons, null, null, -1, !mIsPrimaryDriver);
      }
      return true;
    }
    else if (item.getItemId() == MENU_EMAIL_DRIVER_LOG)
    {
      if(StringUtils.isEmpty(mEmailDriverLogReasons)) 
      {
        mPresenter.showEmailDriverLogRequest();
      }
      else
      {
        // start confirm activity
        startConfirmActivityCannotGoBack(true, getString(R.string.hos_menu_email_driver_log), null, true, mEmailDriverLogReasons, null, null, -1, !mIsPrimaryDriver);
      }
      return true;
    }
    else if (item.getItemId() == MENU_DATA_TRANSFER_CANADA_ELD)
    {
      if(StringUtils.isEmpty(mDataTransferReasons))
      {
        mPresenter.showCanDataTransfer();
      }
      else
      {
        // start confirm activity
        startConfirmActivityCannotGoBack(true, getString(R.string.hos_menu_data_transfer_canada_eld), null, true, mDataTransferReasons, null, null, -1, !mIsPrimaryDriver);
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed()
  {
    // In log edit mode back does nothing. Otherwise the activity returns RESULT_OK, both as the
    // result code and in a "result" extra.
    if(!mPresenter.isLogEditScreenMode())
    {
      Intent intent = new Intent();
      intent.putExtra("result", Activity.RESULT_OK);
      setResult(Activity.RESULT_OK, intent);

      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Results from screens opened by the show* methods are forwarded so the presenter can decide
    // what to do next.
    mPresenter.result(requestCode, resultCode, data);
  }

  @Override
  protected void titleClickHandle()
  {
    // Uses the active driver session, which may not be the driver whose log is shown
    // (mIsPrimaryDriver).
    DriverSession driverSession = (mLoginApplication != null) ? mLoginApplication.getActiveDriverSession() : null;
    if ((driverSession != null) && (driverSession.getPaperLogMode().isInPaperLogMode()))
    {
      startDialogBox(getString(R.string.paper_log_dialog_title), getString(R.string.hos_log_paper_log_content), 285216768);
    }
  }

  @Override
  protected void setTitleIndicator()
  {
    DriverSession driverSession = (mLoginApplication != null) ? mLoginApplication.getActiveDriverSession() : null;
    if (driverSession != null)
    {
      // Shows the paper-log indicator only while the active driver is in paper log mode. With no
      // session the indicator is left as it is.
      if (driverSession.getPaperLogMode().isInPaperLogMode())
      {
        setTitleIndicator(R.drawable.hos_log_paper_log_mode_indicator);
      }
      else
      {
        setTitleIndicator(0);
      }
    }
  }

  @Override
  public void refreshCurrentScreen()
  {
    setTitleIndicator();
  }

  @Override
  public void setLoading(boolean loading)
  {
    // The flag is stored and pushed to each registered fragment.
    mLoading = loading;
    for (ILogViewContract.NotifyFragment f : mNotifyFragments)
    {
      f.setLoading(mLoading);
    }
  }

  @Override
  public void showLogViewData(LogViewData logViewData)
  {
    // Records the date of the graph being shown before the data is handed to the fragments.
    mCurrentDateUtc = logViewData.getDriverGraphData().getDateUtc();
    for (ILogViewContract.NotifyFragment f : mNotifyFragments)
    {
      f.showLogViewData(logViewData);
    }
  }

  @Override
  public void showFullDayGraph()
  {
    // Graph range commands such as this one, and the next five methods, go only to
    // GraphNotifyFragments and not to plain NotifyFragments.
    for (ILogViewContract.GraphNotifyFragment f : mGraphNotifyFragments)
    {
      f.showFullDayGraph();
    }
  }

  @Override
  public void showSixHoursGraph()
  {
    for (ILogViewContract.GraphNotifyFragment f : mGraphNotifyFragments)
    {
      f.showSixHoursGraph();
    }
  }

  @Override
  public void showEightHoursGraph()
  {
    for (ILogViewContract.GraphNotifyFragment f : mGraphNotifyFragments)
    {
      f.showEightHoursGraph();
    }
  }

  @Override
  public void showTwelveHoursGraph()
  {
    for (ILogViewContract.GraphNotifyFragment f : mGraphNotifyFragments)
    {
      f.showTwelveHoursGraph();
    }
  }

  @Override
  public void showPreviousHourGraph()
  {
    for (ILogViewContract.GraphNotifyFragment f : mGraphNotifyFragments)
    {
      f.showPreviousHourGraph();
    }
  }


  @Override
  public void showNextHourGraph()
  {
    for (ILogViewContract.GraphNotifyFragment f : mGraphNotifyFragments)
    {
      f.showNextHourGraph();
    }
  }

  @Override
  public void setPresenter(IBasePresenter presenter)
  {
     // Unchecked cast: a presenter of the wrong type is not caught here but fails later, where it
     // is used.
     this.mPresenter = Objects.uncheckedCast(presenter);
  }

  @Override
  public ILogViewContract.Presenter getPresenter()
  {
    return mPresenter;
  }

  @Override
  public void addNotifyFragment(ILogViewContract.NotifyFragment notifyFragment)
  {
    // Null is ignored. Duplicates are not checked, so a fragment added twice is notified twice and
    // needs two removals.
    if (notifyFragment != null)
    {
      mNotifyFragments.add(notifyFragment);
    }
  }

  @Override
  public void addGraphNotifyFragment(ILogViewContract.GraphNotifyFragment graphNotifyFragment)
  {
    if (graphNotifyFragment != null)
    {
      mGraphNotifyFragments.add(graphNotifyFragment);
    }
  }

  @Override
  public void removeNotifyFragment(ILogViewContract.NotifyFragment notifyFragment) 
  {
    // ArrayList.remove takes out the first equal entry only; removing an unregistered fragment
    // does nothing.
    mNotifyFragments.remove(notifyFragment);
  }

  @Override
  public void removeGraphNotifyFragment(ILogViewContract.GraphNotifyFragment graphNotifyFragment) 
  {
    mGraphNotifyFragments.remove(graphNotifyFragment);
  }

  @Override
  public void showHosLogViewMenu(int requestCode, List<Integer> disabledItemIds)
  {
    // Navigation is handed to the IHosUi resolved from the Container on each call, with this
    // activity as the caller.
    Container.getInstance().resolve(IHosUi.class).showHosLogViewMenu(this, requestCode, disabledItemIds);
  }

  @Override
  public void showLogEditConfirm(int requestCode, boolean isPrimaryDriver)
  {
    Container.getInstance().resolve(IHosUi.class).showLogEditConfirm(this, requestCode, isPrimaryDriver);
  }

  @Override
  public void showHosLogEditor(int requestCode, boolean isPrimaryDriver, DTDateTime currentDateTimeUtc)
  {
    Container.getInstance().resolve(IHosUi.class).showHosLogEditor(this, requestCode, isPrimaryDriver, currentDateTimeUtc);
  }

  @Override
  public void showCoDriverHosLogEditor(int requestCode, boolean isPrimaryDriver, DTDateTime currentDateTimeUtc)
  {
    Container.getInstance().resolve(IHosUi.class).showCoDriverHosLogEditor(this, requestCode, isPrimaryDriver, currentDateTimeUtc);
  }

  @Override
  public void showErodsFileTransfer(int requestCode, boolean isPrimaryDriver)
  {
    // The final flag is always false from this screen.
    Container.getInstance().resolve(IHosUi.class).showErodsFileTransfer(this, requestCode, isPrimaryDriver, false);
  }

  @Override
  public final void showEmailLogRequest(int requestCode, boolean isPrimaryDriver)
  {
    Container.getInstance().resolve(IHosUi.class).showDriverLogEmail(this, requestCode, isPrimaryDriver);
  }

  @Override
  public void finishDisplay(int resultCode)
  {
    // The result code is set before finish so the calling screen receives it.
    setResult(resultCode);
    finish();
  }

  @Override
  public void showCertifyCounter(int count)
  {
    // Any nonzero count shows the badge, including negative values; zero hides it. For example, 3
    // is formatted with the default locale as "3".
    if(count != 0)
    {
      mCertifyCountNotice.setVisibility(View.VISIBLE);
      mCertifyCountNotice.setText(String.format(Locale.getDefault(), "%1$d", count)); //$NON-NLS-1$
    }
    else
    {
      mCertifyCountNotice.setVisibility(View.GONE);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Only portrait and landscape changes rebuild the tabs; an undefined orientation leaves them
    // as they are.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      initialize();
    }
  }

  @Override
  public void showUnidentified(boolean showUnidentified)
  {
    // The adapter decides what changes. When its data set changes,
    // onDataSetChangeNotificationComplete applies the custom tab views again.
    mSectionsPagerAdapter.showUnidentified(showUnidentified);
  }

  @Override
  public void selectTab(int tabPos)
  {
    // Turns on presenter reporting before selecting, so this selection is reported too. An index
    // past the end falls back to the first tab (5 with 4 tabs gives 0). A negative index gets a
    // null tab and selects nothing.
    mUpdatePresenterTab = true;
    if(tabPos >= mTabLayout.getTabCount())
    {
      tabPos = 0;
    }

    TabLayout.Tab selectTab = mTabLayout.getTabAt(tabPos);
    if(selectTab != null)
    {
      selectTab.select();
    }
  }

  @Override
  public void enableMenuItemOption(boolean enable, int menuItemId)
  {
    // Calls made before onCreateOptionsMenu are dropped because mMenu is still null; the same
    // holds for the two methods below.
    if(mMenu != null)
    {
      MenuItem aMenuItem = mMenu.findItem(menuItemId);
      if(aMenuItem != null)
      {
        aMenuItem.setEnabled(enable);
      }
    }
  }

  @Override
  public void setEmailDriverLogMenuVisible(boolean visible)
  {
    if(mMenu != null)
    {
      MenuItem aMenuItem = mMenu.findItem(MENU_EMAIL_DRIVER_LOG);
      if(aMenuItem != null)
      {
        aMenuItem.setVisible(visible);
      }
    }
  }

  @Override
  public void setMenuItemDisabledColor(int menuItemIndex)
  {
    if(mMenu != null)
    {
      MenuItem aMenuItem = mMenu.findItem(menuItemIndex);
      if(aMenuItem != null)
      {
        // Only the title colour changes and the enabled state is untouched. Because the span
        // stays, the grey colour remains after the item is enabled again.
        SpannableString spanString = new SpannableString(aMenuItem.getTitle().toString());
        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.OPTION_LIST_ITEM_DISABLED_COLOR)), 0, spanString.length(), 0);
        aMenuItem.setTitle(spanString);
      }
    }
  }

  @Override
  public void showCertifyConfirm(int requestCode, boolean isPrimaryDriver, DTDateTime currentDateTimeUtc)
  {
    Container.getInstance().resolve(IHosUi.class).showLogViewCertify(this, requestCode, isPrimaryDriver, currentDateTimeUtc, false);
  }

  @Override
  public ILogViewContract.Presenter create() {
    // Called by PresenterManager, so the three fields it uses must be set before the manager is
    // created in onCreate.
    return new LogViewPresenter(this, mIsPrimaryDriver, mScreenMode, mCurrentDateUtc);
  }

  public void onDataSetChangeNotificationComplete()
  {
    // Reapply the custom tab views after the adapter's data set changed
    setupCustomTabs();
  }


  private void setupCustomTabs()
  {
    // The four tab views are inflated once per initialize. The adapter's page count must not
    // exceed four, the size of these arrays, or the loop below goes out of bounds.
    if(mCustomTabs == null)
    {
      mCustomTabs = new View[4];
      mCustomTabTitleTextViews = new TextView[4];
      for (int i = 0; i < 4; i++)
      {
        mCustomTabs[i] = LayoutInflater.from(this).inflate(R.layout.custom_tab_title_layout, null);
        mCustomTabTitleTextViews[i] = mCustomTabs[i].findViewById(R.id.custom_tab_title);
        mCustomTabTitleTextViews[i].setText(mSectionsPagerAdapter.getPageTitle(i));
        if (i == 2) // certify notice.
        {
          mCertifyCountNotice = mCustomTabs[i].findViewById(R.id.custom_tab_badge);
        }
      }
    }

    // All pages use one size, measured with the first title's Paint, so the tab titles match.
    float textSize = calculateTitleTextSize(mCustomTabTitleTextViews[0].getPaint());
    for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
    {
      mCustomTabTitleTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

      TabLayout.Tab tab = mTabLayout.getTabAt(i);
      if (tab != null)
      {
        tab.setCustomView(mCustomTabs[i]);
      }
    }
  }

  private float calculateTitleTextSize(Paint paint)
  {
    // Shrinks the toolbar text size so the widest upper-cased title fits in an equal share of the
    // screen width, less the padding, and never grows it. Example: 1080 px across 4 tabs gives 270
    // px; minus 30 px padding gives 240 px. At size 40 with a widest title of 300 px, 240 × 40 /
    // 300 = 32, so 32 is used.
    float textSizePx = getResources().getDimension(R.dimen.TOOLBAR_TAB_TEXT_SIZE);
    Paint paintToUse = new Paint(paint);
    paintToUse.setTextSize(textSizePx);

    float maxTextWidth = 0;
    for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
    {
      CharSequence title = mSectionsPagerAdapter.getPageTitle(i);
      maxTextWidth = Math.max(maxTextWidth, paintToUse.measureText(title != null ? title.toString().toUpperCase() : ""));
    }

    float screenWidthPx = getResources().getDisplayMetrics().widthPixels;
    float paddingSizePx = getResources().getDimension(R.dimen.TOOLBAR_TAB_PADDING_START) +
        getResources().getDimension(R.dimen.TOOLBAR_TAB_PADDING_END);

    // If every title is empty, maxTextWidth is 0, the float division gives Infinity, and min
    // returns the unscaled size.
    return Math.min( ( ( ( screenWidthPx / mSectionsPagerAdapter.getCount() ) - paddingSizePx ) * textSizePx / maxTextWidth ), textSizePx);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
}
