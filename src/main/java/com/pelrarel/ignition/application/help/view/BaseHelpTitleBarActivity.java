/*
 * Title-bar activity base for help screens; its back button simply finishes the activity instead
 * of using inherited back handling.
 */
package com.pelrarel.ignition.application.help.view;

import android.os.Bundle;

import com.pelrarel.ignition.application.view.TitleBarActivity;

public class BaseHelpTitleBarActivity extends TitleBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
