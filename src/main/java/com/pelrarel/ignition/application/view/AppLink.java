/*
 * Dashboard tile that shows one application's icon, name and notice-count badge, and starts that
 * application when tapped. The constructor inflates the tile layout, fills in the icon and name
 * from the IApplication, and installs a click listener. That listener is kept in a field so the
 * display-state methods can remove it and put it back. repaint updates the badge from the
 * application's current count and, for the login app, switches the label between login and logout.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.common.contract.application.IApplication;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.xrsmainlibs.R;

public class AppLink extends LinearLayout {

    private IApplication mApplication;
    private View.OnClickListener mAppLinkClickListener;
    private int mLastNoticeNumber = 0;
    private int mCurrentNoticeNumber = 0;
    private Context mContext;

    private TextView mNoticeTextView;
    private ImageView mAppIconImageView;
    private TextView mAppNameTextView;

    /**
     * iApp must be non-null, because initScreenData reads its icon and name straight away.
     */
    public AppLink(Context context, IApplication iApp) {
        super(context);
        mApplication = iApp;
        mContext = context;
        LayoutInflater.from(getContext()).inflate(R.layout.dashboard_application_link_item, this);
        mNoticeTextView = (TextView) findViewById(R.id.dashboard_application_link_item_notice);
        mAppIconImageView = (ImageView) findViewById(R.id.dashboard_application_link_item_imgView);
        mAppNameTextView = (TextView) findViewById(R.id.dashboard_application_link_item_textView);
        initScreenData();

        // A click starts the app with the constructor's context, and only when ApplicationManager
        // reports its ID as available.
        mAppLinkClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // apps without rights (hidden/disabled) may not be opened
                if (mApplication != null && ApplicationManager.getInstance().isAppAvailable(mApplication.getAppId())) {
                    mApplication.onStart(mContext);
                }
            }
        };
        this.setOnClickListener(mAppLinkClickListener);

    }

    public void setDefaultOnClickListener() {
        this.setOnClickListener(mAppLinkClickListener);
    }

    public void displayViolationUI() {
    }

    /**
     * Removes the listener so taps do nothing; displayNormalUI or setDefaultOnClickListener put
     * the stored listener back.
     */
    public void displayInMotionUI() {
        this.setOnClickListener(null);
    }


    public void displayNormalUI() {
        this.setOnClickListener(mAppLinkClickListener);
    }


    public void repaint() {
        refreshNotification();
        setAppLinkName();
    }

    /**
     * Only the login tile is relabelled; every other tile keeps the name set by initScreenData.
     */
    public void setAppLinkName() {
        if (getApplication().getAppId().equals(ApplicationID.APP_ID_LOGIN)) {
            if (LoginApplication.getInstance().isCoLogin()) {
                mAppNameTextView.setText(R.string.login_app_name_logout);
            } else {
                mAppNameTextView.setText(R.string.login_app_name);
            }
        }
    }

    public void initScreenData() {
        mAppIconImageView.setImageResource(mApplication.getAppIcon());
        mAppNameTextView.setText(mApplication.getAppName());
    }

    /**
     * Reads the count on every call but changes the badge only when the count differs from the
     * last one shown. The last value starts at 0, so a first count of 0 leaves the badge as the
     * layout defines it.
     */
    private void refreshNotification() {
        mCurrentNoticeNumber = mApplication.getAppLinkNoticeNumber();
        if (mLastNoticeNumber != mCurrentNoticeNumber) {
            if (mCurrentNoticeNumber == 0) {
                mNoticeTextView.setVisibility(View.GONE);
            } else {
                mNoticeTextView.setVisibility(View.VISIBLE);
                // Caps the badge text at three characters: 150 shows "99+", 42 shows "42".
                if (mCurrentNoticeNumber > 99) {
                    mNoticeTextView.setText("99+");
                } else {
                    mNoticeTextView.setText(Integer.toString(mCurrentNoticeNumber));
                }
            }
            mLastNoticeNumber = mCurrentNoticeNumber;
        }
    }

    /**
     * Getter for mApplication
     *
     * @return the mApplication
     */
    public IApplication getApplication() {
        return mApplication;
    }
}
