package com.pelrarel.ignition.application.setting.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.dorderix.container.Logger;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Adapter to provide custom views in SettingsViewActivity.
 * 
 */
public class SettingsViewAdapter extends BaseAdapter {
    /**
     * Setting info list
     */
    private List<ISettingInfo> mSettingsInfoList = null;

    /**
     * activity context
     */
    private final Context mContext;

    /**
     * Constructor of custom adapter.
     * 
     * @param context activity context
     * @param settingList List of items to display in this custom list box.
     */
    public SettingsViewAdapter(Context context, List<ISettingInfo> settingList) {
        mContext = context;
        setSettingInfoList(settingList);
    }
    
    /**
     * Setting list info
     * @param listInfo setting info
     */
    public void setSettingInfoList(List<ISettingInfo> listInfo) {
    	// Replacing the list refreshes the attached view immediately.
    	mSettingsInfoList = listInfo;
    	notifyDataSetChanged();
    }

    /**
     * Get the count of the settings.
     */
    @Override
    public int getCount() {
        return mSettingsInfoList == null ? 0 : mSettingsInfoList.size();
    }

    /**
     * Get the Item of an array position
     */
    @Override
    public Object getItem(int position) {
        return mSettingsInfoList == null ? null : mSettingsInfoList.get(position);
    }

    /**
     * Get the item Id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Whether the setting at the given position is enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        // Unlike the other accessors this has no null check; it must only be called while a list
        // is set.
        return mSettingsInfoList.get(position).isEnabled();
    }
    

    /**
     * Get the custom view of an array position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without a list there is nothing to bind, so the recycled view is handed back unchanged.
        if (mSettingsInfoList == null) {
            return convertView;
        }
        ISettingInfo settingItem = mSettingsInfoList.get(position);
        // A recycled view of another type, or none, is replaced by a new item; a null setting
        // leaves convertView as it was.
        if (!(convertView instanceof SettingViewItem)) {
        	if (null != settingItem) {
        		convertView = new SettingViewItem(mContext, settingItem);
        	}
        } else { // To assure that the right setting name is showed.
        	((SettingViewItem)convertView).setViewItemName(settingItem.getSettingName());
        	((SettingViewItem)convertView).bindState(settingItem);
        }
        Logger.get().v(LOG_TAG, "getView -> position = " + position);
        return convertView;
    }

    /**
     * View item showing a single setting in the list.
     */
    public static class SettingViewItem extends LinearLayout {
        /**
         * Constructor
         * 
         * @param context Application context
         */
        public SettingViewItem(Context context) {
            super(context);
        }

        /**
         * Init a view item for the setting list
         * 
         * @param context Activity context
         * @param settingInfo Setting info
         */
        public SettingViewItem(Context context, ISettingInfo settingInfo) {
            super(context);

            settingInfo.getSettingLayout();
            LayoutInflater.from(context).inflate(R.layout.setting_view_item, this);

            mSettingName = (TextView) findViewById(R.id.setting_name);
            mDefaultColors = mSettingName.getTextColors();
            mDefaultEnabled = mSettingName.isEnabled();
            mDefaultClickable = mSettingName.isClickable();
            mSettingName.setText(settingInfo.getSettingName());
            bindState(settingInfo);
            Logger.get().v(LOG_TAG, "SettingViewItem -> SettingName = " + settingInfo.getSettingName());
        }

        /**
         * Update the name in item view
         * 
         * @param name New name for the setting
         */
        public void setViewItemName(String name) {
            // The view built with the one-argument constructor has no name view, so updating it
            // does nothing.
            if (null != mSettingName) {
                mSettingName.setText(name);
            }
        }

        /**
         * Apply the enabled and available state of the setting to the name view. A disabled
         * setting is greyed and made non-clickable; an unavailable one is only greyed and stays
         * clickable.
         *
         * @param settingInfo Setting info
         */
        private void bindState(ISettingInfo settingInfo) {
            if (null == mSettingName || null == settingInfo) {
                return;
            }
            boolean enabled = settingInfo.isEnabled();
            mSettingName.setEnabled(enabled && mDefaultEnabled);
            mSettingName.setClickable(enabled && mDefaultClickable);
            if (!enabled || !settingInfo.isAvailable()) {
                mSettingName.setTextColor(Color.GRAY);
            } else {
                mSettingName.setTextColor(mDefaultColors);
            }
        }

        private TextView mSettingName;

        private ColorStateList mDefaultColors;

        private boolean mDefaultEnabled;

        private boolean mDefaultClickable;
    }
    
    /**
     * logging tag
     */
    private static final String LOG_TAG = "SettingsViewAdapter";
}
