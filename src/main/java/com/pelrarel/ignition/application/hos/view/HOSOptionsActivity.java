/*
 * Shows the hours-of-service menu as a list and turns a tap on an entry into the matching screen
 * or action. onCreate reads whether the long-click variant was requested, and initialize then
 * fetches one of two option lists from HOSApplication, binds it to the list view and installs the
 * click handler. The handler first drops separator taps and handles entries that are unavailable
 * or need a reason check. It then finds whether the primary driver is active and dispatches on the
 * item id to start an activity, call IHosUi, or ask HOSApplication to act.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.container.Container;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.util.ShippingUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Activity for the options list.
 */
public class HOSOptionsActivity extends BaseHOSTitleBarActivity {
    
//-------------------------------------------------------------------------
// Constants
//-------------------------------------------------------------------------
    
    /** Intent for determining what list to view. */
    public static final String INTENT_LONG_CLICK = "com.xrs.application.hos.long_click";

//-------------------------------------------------------------------------
// Member variables
//-------------------------------------------------------------------------
    
    /** List of menu options. */
    private List<OptionListItem> mOptionList;
    
    /** Flag determines to display the normal menu or the long click menu.  The default is the normal menu. */
    private boolean mLongClicked = false;
    
//-------------------------------------------------------------------------
// Basic Activity Overrides
//-------------------------------------------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before initialize looks up R.id.list in it.
        setContentView(R.layout.common_option_list);
        
        initTitleBar(true, getString(R.string.hos_title_name), null);
        
        // This has to run before initialize, which picks the list from this flag; a missing extra
        // keeps the default false.
        mLongClicked = getIntent().getBooleanExtra(INTENT_LONG_CLICK, mLongClicked);
        
        initialize();
    }

//-------------------------------------------------------------------------
// Initialize Data
//-------------------------------------------------------------------------
    
    private void initialize() {
        // Get Options/Menu from HOSApplication.  There are 2 lists (Normal Menu and Menu for Long click)
        // The default is Normal Menu.
        HOSApplication application = HOSApplication.getInstance();
        if(mLongClicked) {
            mOptionList = application.getMenuItemListOnLongClick();
        } else {
            mOptionList = application.getOperationList();
        }
        
        OptionListAdapter adapter = new OptionListAdapter(HOSOptionsActivity.this, 
                R.layout.common_option_list_item, android.R.id.text1, mOptionList, true);
        // Separator rows get their own layout, which is why the click handler guards against
        // positions past the end of mOptionList.
        adapter.setSeparator(R.layout.hos_menu_list_separator);
        
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= mOptionList.size())
                {
                    // Safety check in case a section separator was clicked.
                    return;
                }
                OptionListItem lSelectedItem = mOptionList.get(position);
                // Items 10 and 18 enter the check below even when marked available, so their
                // reasons are always computed; an unavailable item 16 returns silently without any
                // message.
                int itemId = lSelectedItem.getItemId();
                // Some menu options from HOSApplication may return NOT AVAILABLE else return AVAILABLE
                if (!lSelectedItem.isAvailable() || itemId == 10 || itemId == 18) 
                {
                    if (itemId == 16)
                    {
                        // Do nothing for the log editor option here
                        return;
                    }
                    String title = null;
                    String message = null;
                    // For 10 and 18 the title comes from a string resource and the reason from
                    // HOSApplication.checkFileTransferDisplayReasons; for every other item both
                    // come from the item itself.
                    if (itemId == 10 || itemId == 18) {
                        title = itemId == 10
                                ? getString(R.string.hos_menu_erods_file_transfer)
                                : getString(R.string.hos_menu_data_transfer_canada_eld);
                        message = HOSApplication.getInstance()
                                .checkFileTransferDisplayReasons(true, itemId);
                    } else {
                        title = lSelectedItem.getNotAvailableReasonTitle();
                        message = lSelectedItem.getNotAvailableReasonMessage();
                    }                        
                    // When a reason is present it is shown on a confirm screen and the option is
                    // not opened.
                    if (StringUtils.hasContent(message)) {
                        startConfirmActivityCannotGoBack(true, title, null,
                                true, message, null, null, -1);
                        return;
                    }
                    // Without a reason to show, the option is opened anyway
                }

                Intent intent = null;
                Bundle bundle = new Bundle();
                int mDriverId;

                LoginApplication loginApp = LoginApplication.getInstance();
                boolean isPrimary = loginApp.isPrimaryDriverActive();
                
                // The Driver who is on board controls the log book
                if (isPrimary) {
                    // 18 or 19 is sent as the driver_ID extra; HOSRemarkActivity treats 19 as the
                    // secondary driver and any other value as the primary.
                    mDriverId = 18;
                } else {
                    mDriverId = 19;
                }
                
                // Resolved from the container on every click; several cases hand the work to it
                // instead of starting an activity here.
                IHosUi hosUi = Container.getInstance().resolve(IHosUi.class);
                
                // Ids without a case fall to the default and are ignored.
                switch(itemId)
                {
                case 1 :
                    hosUi.showHosLogView(HOSOptionsActivity.this, -1, 1, null);
                    break;
                case 2 :
                    intent = new Intent(HOSOptionsActivity.this, CycleRecapActivity.class);
                    startActivity(intent);
                    break;
                case 12 :
                    intent = new Intent(HOSOptionsActivity.this, FuelPurchaseActivity.class);
                    startActivity(intent);
                    break;
                case 7 :
                    intent = new Intent(HOSOptionsActivity.this, HOSRulesetsAndClocksActivity.class);
                    startActivity( intent );
                    break;
                case 15 :
                    intent = new Intent(HOSOptionsActivity.this, TreatBreakTimeSelectActivity.class);
                    intent.putExtra("BUNDLE_IS_DRIVER", true);
                    startActivity( intent );
                    break;
                case 4 :
                    intent = new Intent(HOSOptionsActivity.this, HOSRemarkActivity.class);
                    // Passes the 18 or 19 selector so the remark screen picks which driver's log
                    // receives the remark.
                    bundle.putInt("driver_ID", mDriverId);
                    intent.putExtras(bundle);
                    startActivity( intent );
                    break;
                case 6 :
                    Intent shippingIntent = ShippingUtils.getShippingActivityIntent(HOSOptionsActivity.this, true, false);
                    startActivity(shippingIntent);
                    break;
                case 11 :
                    intent = new Intent(HOSOptionsActivity.this, LogAdvisorActivity.class);
                    bundle.putInt("driver_ID", mDriverId);
                    intent.putExtras(bundle);
                    startActivity( intent );
                    break;
                case 32 :
                    hosUi.showDriverCarrierChangeScreen(HOSOptionsActivity.this, -1, isPrimary);
                    break;
                case 18 :
                    // Item 18 reaches this point only after the reason check above found no
                    // message to show.
                    hosUi.showDriverLogEmail(HOSOptionsActivity.this, 18, isPrimary);
                    break;
                case 0 :
                    intent = new Intent(HOSOptionsActivity.this, HOSActivity.class);
                    // Unlike driver_ID, this screen receives 0 for the primary driver or 20
                    // otherwise.
                    bundle.putInt("hos_driver_select", (isPrimary ? 0 : 20));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 5 :
                    Intent workExtIntent = new Intent(HOSOptionsActivity.this, WorkExtensionActivity.class);
                    startActivity(workExtIntent);
                    break;
                case 10:
                    // Item 10 reaches this point only when checkFileTransferDisplayReasons
                    // returned an empty or null message.
                    hosUi.showErodsFileTransfer(HOSOptionsActivity.this, -1, isPrimary, false);
                    break;
                case 21:
                    Intent lModifyVehicleIdIntent = new Intent(HOSOptionsActivity.this, ModifyVehicleIdActivity.class);
                    startActivity(lModifyVehicleIdIntent);
                    break;
                case 14:
                    HOSApplication lApplication = HOSApplication.getInstance();
                    // disableShortHaul is called only when the singleton is present, and it
                    // receives this activity along with which driver is active.
                    if(lApplication != null) {
                        lApplication.disableShortHaul(isPrimary, HOSOptionsActivity.this);
                    }
                    break;
                case 16:
                    // Reached only when item 16 is available, because an unavailable 16 returns
                    // early above.
                    hosUi.showHosLogEditor(HOSOptionsActivity.this, 2, isPrimary, null);
                    break;
                case 17:
                    Intent willPairIntent = new Intent(HOSOptionsActivity.this, WillPairActivity.class);
                    startActivity(willPairIntent);
                    break;
                default:
                    // Intentionally do nothing.
                    break;
                }
                
            }
        });
        
    }

}
