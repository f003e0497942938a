package com.pelrarel.ignition.application.view;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.xrsmainlibs.R;

/**
 * Shows item content (could be message content) with ACK button
 */
public class ItemDetailActivity extends TitleBarActivity
{

    public static final String KEY_TITLE = "com.XATA.Ignition.App.Driver.View.title";
    public static final String KEY_BUTTON = "com.XATA.Ignition.App.Driver.View.button";
    public static final String KEY_ITEM = "com.XATA.Ignition.App.Driver.View.item";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_detail);
        initialize();
    }

    /**
     * Initialize all the item views.
     */
    private void initialize()
    {
        // Get reference to the in-out controls on our view.
        TextView itemDetailText = (TextView) findViewById(R.id.item_detail_text);
        Button ackButton = (Button) findViewById(R.id.item_detail_button);

        // Restore any view state that we need.
        Bundle bundle = getIntent().getExtras();
        // With no extras the title, button text and item text all stay as the layout defines them.
        if (bundle != null )
        {
            // Set the message title bar text.
            String title = bundle.getString(KEY_TITLE);
            initTitleBar(BaseActivity.mHasHomeMenu, title, null);

            // Restore the string into the acknowledge set text button.
            String strButton = bundle.getString(KEY_BUTTON);
            // A missing KEY_BUTTON gives null, which leaves the button with empty text.
            ackButton.setText(strButton);

            // Restore the message formatted into the visible item detail panel.
            OptionListItem listItem = bundle.getParcelable(KEY_ITEM);
            if (listItem != null )
            {
                // Restore any message formatting and set the detailed item
                // information of the list option.
                SpannableString spnItem = new SpannableString(listItem.toString());
                for ( OptionListItem.SpanInfo spanInfo : listItem.getSpans() )
                {
                    spnItem.setSpan(
                            spanInfo.getCharacterStyle(this),
                            spanInfo.getStart(),
                            spanInfo.getEnd(),
                            spanInfo.getFlags() );
                }

                itemDetailText.setText(spnItem);

                // The colour is applied only when the item exists, so the layout's own colour
                // stays for an empty detail view.
                ColorStateList colorStateList = AppCompatResources.getColorStateList(getBaseContext(), R.color.COMMON_FONT_COLOR_WHITE);
                if( colorStateList != null )
                {
                    itemDetailText.setTextColor(colorStateList);
                }
            }
        }

        // Add a listener for when the ack button is pressed.
        ackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any result the caller gets from this screen is RESULT_OK, since the acknowledge
                // button is the only way to finish it that sets a result.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
