/*
 * Shows a Wi-Fi test form where the user enters an SSID and password, then hands them to
 * WiFiTestViewModel, which reports back through the contract's setContent and showWaitView.
 * onCreate builds the form before asking the view model to check the Wi-Fi status, so the field
 * references exist when it writes to them. Back presses are refused once a connection attempt
 * starts.
 */
package com.pelrarel.ignition.application.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.pelrarel.ignition.application.view.viewmodel.WiFiTestViewModel;
import com.pelrarel.xrsmainlibs.R;

public class WiFiTestActivity extends TitleBarActivity implements IWiFiTestContract.View
{
   private EditText mTextNetworkSsid;
   private EditText mTextNetworkPassword;
   private TextView mTextStatus;
   private Button mBtnConnect;
   private boolean mShouldAllowBack;

   private WiFiTestViewModel mViewModel;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // ViewModelProvider keeps one WiFiTestViewModel per activity scope, so it outlives
      // configuration changes; initViewModel links it to this view before the form is built.
      mViewModel = new ViewModelProvider(this).get(WiFiTestViewModel.class);
      initViewModel(mViewModel, this);
      initComponents();

      mViewModel.validateWifiStatus();
   }

   @Override
   public void initComponents()
   {
      setContentView(R.layout.wifi_test_layout);
      initTitleBar(false, getString(R.string.hidden_diagnostics_wifi_test), null);

      // Reset each time the form is built, so back works again after the layout is restored.
      mShouldAllowBack = true;

      mTextNetworkSsid = findViewById(R.id.txt_wifi_ssid);
      mTextNetworkPassword = findViewById(R.id.txt_wifi_password);
      mBtnConnect = findViewById(R.id.btn_connect);
      Button btnCancel = findViewById(R.id.btn_cancel);
      mTextStatus = findViewById(R.id.txt_status);

      mBtnConnect.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view)
         {
            final String networkSsid = mTextNetworkSsid.getText().toString();
            final String networkPassword = mTextNetworkPassword.getText().toString();
            // Blocks the back button for the rest of the connection attempt; Cancel is still
            // available.
            mShouldAllowBack = false;
            mViewModel.performOperation(networkSsid, networkPassword);
         }
      });

      btnCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view)
         {
            // Stops the view model before finishing, so its work ends along with the screen.
            mViewModel.stop();
            setResult(Activity.RESULT_CANCELED);
            finish();
         }
      });
   }

   @Override
   public void setContent(String networkSsid, String networkPassword, String status, String connectText)
   {
      mTextNetworkSsid.setText(networkSsid);
      mTextNetworkPassword.setText(networkPassword);
      mTextStatus.setText(status);
      mBtnConnect.setText(connectText);
   }

   @Override
   public void showWaitView()
   {
      final String title = getString(R.string.wait_title);
      // The wait layout replaces the form, and the title bar is rebuilt because the toolbar
      // belongs to the new layout.
      setContentView(R.layout.common_wait);
      initTitleBar(false, title, null);
      CommonWaitView commonWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
      commonWaitView.startView();
      commonWaitView.updateView(title);
   }

   @Override
   public void onBackPressed()
   {
      if (mShouldAllowBack)
         super.onBackPressed();
   }
}
