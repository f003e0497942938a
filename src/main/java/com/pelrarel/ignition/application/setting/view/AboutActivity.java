/*
 * Shows the About screen: a list of about items from SettingsApplication, buttons that start
 * manual updates of the mobile client and the route tracker, and a menu action to reconnect the
 * route tracker. onCreate builds the list and its adapter once. Each onResume reloads the items
 * into that same list and decides which update buttons are enabled from the download state and the
 * linked OBC. Tapping an item opens a detail screen. The reconnect action either starts a vehicle
 * scan at once or first asks for confirmation, and starts the scan in onActivityResult when the
 * answer is OK.
 */
package com.pelrarel.ignition.application.setting.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.ItemDetailActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class AboutActivity extends BaseSettingsTitleBarActivity implements AdapterView.OnItemClickListener
{
    public static final int MENU_RECONNECT_RT_ID    	= 268435475;
    public static final int MENU_RECONNECT_RT_ORDER   	= 2;
    private static final String LOG_TAG = "AboutActivity";
    
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on the first two.
     */
    private static final int REQUEST_CONNECT_RT = 1;
    private static final int REQUEST_ASK_RECONNECT_RT = 2;
    private static final int REQUEST_UPDATE_RT = 3;//update RT
    private static final int REQUEST_UPDATE_MC = 4;//update MC
    
    private OptionListAdapter mAdapter;
    private List<OptionListItem> mOptionList;
    
    private ListView mListView;
    private Button mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        initTitleBar(true, getString(R.string.settings_list_option_about), null);
        initView();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        refreshPage();
        initButtonStatus();     
    }
    


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(IBaseContract.MENU_GROUP_ID, IBaseContract.MENU_HOME_ITEM_ID, IBaseContract.MENU_HOME_ORDER, R.string.menu_home);
        menu.add(IBaseContract.MENU_GROUP_ID, IBaseContract.MENU_HELP_ITEM_ID, IBaseContract.MENU_HELP_ORDER, R.string.menu_help);
        // Group 0 keeps this item apart from the shared home and help group added above.
        menu.add(0, MENU_RECONNECT_RT_ID, MENU_RECONNECT_RT_ORDER, R.string.settings_about_menu_reconnect_rt);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base class handles the shared menu items; this method still returns true for every
        // item.
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case MENU_RECONNECT_RT_ID:
                askReconnectRT();
                break;
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes mOptionList directly, which works because the adapter is built on
        // that same list object.
        showItemDetail(getString(R.string.settings_list_option_about), mOptionList.get(position), getString(R.string.btn_back));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data); 
        
        switch (requestCode)
        {       
            case REQUEST_CONNECT_RT:
                
                // Coming back from a connect flow may change what the about items report, so they
                // are reloaded.
                refreshPage();
                
                break;
         
            case REQUEST_ASK_RECONNECT_RT:
                
                // The scan starts only when the confirmation screen returned OK; any other result
                // leaves things as they are.
                if (RESULT_OK == resultCode)
                {
                    VehicleApplication.startVehicleScan(this, 1, 2, VehicleApplication.getLinkedObc().getObcDeviceId());
                }
                
                break;
        }
    }


    private void initView()
    {

    	mListView = (ListView)findViewById(R.id.msg_list);
		// The adapter keeps this list object, so refreshPage must refill it in place rather than
		// replace it.
		mOptionList = SettingsApplication.getAboutItems();
	
        mListView.setDividerHeight(0);     
          
	
		mListView.setOnItemClickListener(this);
    	
    	mAdapter = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mOptionList, true);
    	
    	mListView.setAdapter(mAdapter);
    	
    	mBack = (Button)findViewById(R.id.btn_back);

    	mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{					
				AboutActivity.this.finish();				
			}});
	}	    
    
    private void askReconnectRT()
    {
        // A direct reconnect needs a linked OBC device id and at least one of relay communication
        // or OBC detail display.
        boolean showDetail = ((VehicleApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE)).isShowObcInformationDetail();
        boolean relayCommunationEnabled = IgnitionGlobals.allowCommunicateWithRelay();
        // Example: with a device id but neither relay communication nor detail display, the
        // confirmation screen appears instead of a scan.
        if (StringUtils.isEmpty(VehicleApplication.getLinkedObc().getObcDeviceId()) ||  
                !(relayCommunationEnabled || showDetail))
        {
            startConfirmActivityCannotGoBack(true, 
                    getString(R.string.settings_list_option_about), 
                    null, 
                    false, 
                    getString(R.string.settings_about_not_have_connected_rt),
                    getString(R.string.btn_ok), 
                    getString(R.string.btn_cancel), 
                    REQUEST_ASK_RECONNECT_RT);
        }
        else
        {
            VehicleApplication.startVehicleScan(this, 1, 2, VehicleApplication.getLinkedObc().getObcDeviceId());
        }
    }


    private void refreshPage() 
    {    	
    	// Clearing and refilling the existing list, then notifying, keeps the adapter and click
    	// positions in step. This depends on initView having run first, as onCreate does before
    	// onResume.
    	mOptionList.clear();
    	
    	// re-init option list
    	List<OptionListItem> tempList = SettingsApplication.getAboutItems();
        for(int i = 0; i < tempList.size(); i ++) 
        {
        	mOptionList.add(tempList.get(i));
        }
    	
    	mAdapter.notifyDataSetChanged();
    }
    
    private void showItemDetail(String title, OptionListItem item, String buttonStr)
    {    
        Intent intent = new Intent(this, ItemDetailActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.title", title);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.item", item);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.button", buttonStr);            
        startActivity(intent);
    }
    
    private void initButtonStatus()
    {
        Button  btnUpdateMC = (Button)findViewById(R.id.btn_update_mobile_client);
        Button btnUpdateRT = (Button)findViewById(R.id.btn_update_route_tracker);
        TextView tipMessage = (TextView)findViewById(R.id.update_tip_message);
        
        // The mobile client update button is locked while the app download runs, and the tip is
        // shown to explain why.
        if(OTAApplication.getInstance().isAppDownloading())
        {
            tipMessage.setVisibility(View.VISIBLE);
            btnUpdateMC.setEnabled(false);
        }
        else
        {
            tipMessage.setVisibility(View.GONE);
            btnUpdateMC.setEnabled(true);
        }
        
        
        boolean showObcDetails = ((VehicleApplication)ApplicationManager.getInstance().getApplicationById(
                ApplicationID.APP_ID_VEHICLE)).isShowObcInformationDetail();
        
        boolean relayCommunationEnabled = IgnitionGlobals.allowCommunicateWithRelay();
        
        
        // The route tracker button needs a linked OBC plus detail display or relay communication.
        // It stays disabled while an OBC download runs or when the linked device is a black box.
        if(VehicleApplication.getLinkedObc().hasLinkedObc() && (showObcDetails || relayCommunationEnabled))
        {
            if (OTAApplication.getInstance().isObcDownloading())
            {
                tipMessage.setVisibility(View.VISIBLE);
                btnUpdateRT.setEnabled(false);
            }
            else if (VehicleApplication.getLinkedObc().isBlackBoxDevice())
            {
                tipMessage.setVisibility(View.GONE);
                btnUpdateRT.setEnabled(false);
            }
            else
            {
                tipMessage.setVisibility(View.GONE);
                btnUpdateRT.setEnabled(true);
            }           
        }
        else
        {
            tipMessage.setVisibility(View.GONE);
            btnUpdateRT.setEnabled(false);
        }

    }
    
    /**
     * Both update methods take a View, the form a layout click handler needs. This one passes 2
     * and startUpdateRT passes 1 under the same ManualOTAActivity extra key. onActivityResult has
     * no case for their request codes, so on return only onResume refreshes the page and buttons.
     */
    public void startUpdateMobileClient(View view)
    {
        Intent intent = new Intent(this, ManualOTAActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.setting.ManualOTAActivity", 2);
        startActivityForResult(intent, REQUEST_UPDATE_MC);
    }
    
    public void startUpdateRT(View view)
    {
        Intent intent = new Intent(this, ManualOTAActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.setting.ManualOTAActivity", 1);
        startActivityForResult(intent, REQUEST_UPDATE_RT);
    }
}
