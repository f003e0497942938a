package com.pelrarel.ignition.application.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Activity that shows a list of strings with an OK/CANCEL button selection.
 */
public class ListInfoActivity extends TitleBarActivity implements AdapterView.OnItemClickListener
{
    private static final String LOG_TAG = "ListInfoActivity";

    public static final String KEY_ITEM_ID   = "com.XATA.Ignition.App.Driver.View.itemId";
    public static final String KEY_ITEM_DATA = "com.XATA.Ignition.App.Driver.View.data";
    public static final String KEY_LIST_CONFIG = "com.XATA.Ignition.App.Driver.View.config";

    // Configurator for this activity.
    private OptionListConfig mConfig;

    // Working list of items.
    private List<OptionListItem> mOptionList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_with_buttons_layout);
        initialize();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if ( mConfig != null )
        {
            if ( mConfig.isClickable() )
            {
                if( mConfig.isShowDetail() )
                {
                    // Invoke a detail viewing activity for the current selected list item.
                    showItemDetail(mConfig.getListTitle(), mOptionList.get(position), getString(R.string.btn_back));
                }
                else
                {
                    Intent intent = new Intent();
                    // The caller gets the item id, plus the data as a string when the item has
                    // data; position indexes the list trimmed by verifyItemsCount, which is the
                    // same list the adapter shows.
                    intent.putExtra(KEY_ITEM_ID, mOptionList.get(position).getItemId());

                    if( mOptionList.get(position).getData() != null )
                    {
                        Logger.get().d(LOG_TAG, "onItemClick: " + mOptionList.get(position).getData().toString());

                        intent.putExtra(KEY_ITEM_DATA, mOptionList.get(position).getData().toString() );
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    private void initialize()
    {
        // Obtain our configuration that will drive our title, layout, and options.
        Intent intent = getIntent();
        // A missing config leaves mConfig null, and the configuration below is skipped.
        mConfig = intent.getParcelableExtra(KEY_LIST_CONFIG);

        // Create the title bar for this view's activity.
        String title = mConfig != null ? mConfig.getListTitle() : null;
        initTitleBar(true, title, 0);

        // Obtain our UI instances.
        ListView lstItems = (ListView)findViewById(R.id.msg_list);
        Button btnOk = (Button) findViewById(R.id.common_buttons_layout_btn_left);
        // These default captions are replaced with the config captions whenever both buttons are
        // found.
        btnOk.setText(R.string.btn_ok);
        Button btnCancel = (Button) findViewById(R.id.common_buttons_layout_btn_right);
        btnCancel.setText(R.string.btn_cancel);

        // If we have a configurator, initialize the list and button
        // actions/visibility.
        if ( mConfig != null )
        {

            mOptionList = mConfig.getListItems();

            // Force us to trim the least recent items from our size item limit.
            verifyItemsCount(mConfig.getMaxItemCount());

            // Setup the adapter to format the list items per our view.
            if (lstItems != null)
            {
                // Show-data takes priority over clickability and uses the two-line item layout.
                if ( mConfig.isShowData() )
                {
                    Logger.get().v(LOG_TAG, "break is show data");

                    lstItems.setAdapter(new OptionListAdapter(
                            this,
                            R.layout.common_list_multiple_item,
                            android.R.id.text1,
                            android.R.id.text2,
                            mOptionList));
                }
                else
                {
                    if( mConfig.isClickable() )
                    {
                        Logger.get().v(LOG_TAG, "break is click");

                        lstItems.setAdapter(new OptionListAdapter(
                                this,
                                R.layout.common_option_list_item,
                                android.R.id.text1,
                                mOptionList,
                                mConfig.isClickable()));
                    }
                    else
                    {
                        Logger.get().v(LOG_TAG, "break debug place start");

                        lstItems.setAdapter(new OptionListAdapter(
                                this,
                                R.layout.common_option_list_item,
                                android.R.id.text1,
                                mOptionList,
                                mConfig.isClickable()));

                        Logger.get().v(LOG_TAG, "break debug place end");
                    }
                }

                // Hide the list separator if the user wanted.
                if ( !mConfig.isShowDivider() )
                {
                    lstItems.setDividerHeight(0);
                }
                lstItems.setOnItemClickListener(this);
            }

            // Configure button view based on the contents of our configuration.
            if ( btnOk != null && btnCancel != null )
            {
                btnOk.setText(mConfig.getButtonCaption());
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                btnCancel.setText(mConfig.getAdditionalButtonCaption());
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The additional button reports RESULT_FIRST_USER, so callers can tell it
                        // apart from OK and from a back press, which gives RESULT_CANCELED.
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                });

                // Mode 2 shows both buttons, mode 1 only the left one, any other mode none.
                switch (mConfig.getButtonMode()) {
                    case 2:
                        break;

                    case 1:
                        btnCancel.setVisibility(View.GONE);
                        break;

                    default:
                        btnOk.setVisibility(View.GONE);
                        btnCancel.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    // Starts a detail activity for the given item.
    private void showItemDetail(String title, final OptionListItem item, String button)
    {
        Intent intent = new Intent( this, com.pelrarel.ignition.application.view.ItemDetailActivity.class);
        intent.putExtra(com.pelrarel.ignition.application.view.ItemDetailActivity.KEY_TITLE, title);
        intent.putExtra(com.pelrarel.ignition.application.view.ItemDetailActivity.KEY_ITEM, item);
        intent.putExtra(com.pelrarel.ignition.application.view.ItemDetailActivity.KEY_BUTTON, button);
        startActivity(intent);
    }

    /**
     * Removes any items that exceeds the maximum item count limit.
     *
     * @param maxCount
     *        the maximum count of items to keep.
     */
    private void verifyItemsCount(int maxCount)
    {
        // Drops items from the front until the size fits; for example 12 items with a limit of 10
        // removes the first two. A negative limit empties the list.
        while( !mOptionList.isEmpty() && mOptionList.size() > maxCount )
        {
            mOptionList.remove(0);
        }
    }
}
