/*
 * Shows the bundled privacy notice, an HTML page from the app assets, in a zoomable WebView, under
 * a title bar labelled with the privacy policy settings string.
 */
package com.pelrarel.ignition.application.setting.view;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelrarel.xrsmainlibs.R;

public class PrivacyPolicyActivity extends BaseSettingsTitleBarActivity {
	
    @Override
   	protected void onCreate(Bundle savedInstanceState) {
   		// The title string is read before super.onCreate and passed to initTitleBar once the
   		// layout is set.
   		String mLeftTitleText   = getString(R.string.settings_list_option_privacy_policy);
   		super.onCreate(savedInstanceState);
   		setContentView(R.layout.privacy_policy_activity);
   		initTitleBar(true, mLeftTitleText, null);

		WebView myWebView = (WebView) findViewById(R.id.pdfWebView);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		myWebView.loadUrl("file:///android_asset/files/pdf_privacy_notice.htm");
	}

}
