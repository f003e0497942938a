package com.pridatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pridatra.model.UiEvent;
import com.pridatra.providers.UiProvider;

/**
 * Stand-in for the screens of the Drive SDK (com.pridatra, an outside SDK that is not available;
 * its HTML renderer is not rebuilt): shows the "uiEvent" extra's visual content as plain text,
 * closes on "hide", and reports each action back to the engine as done.
 */
abstract class UiEventActivity extends Activity {
    private TextView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new TextView(this);
        setContentView(content);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        UiEvent event = (UiEvent) intent.getSerializableExtra("uiEvent");
        if (event == null) {
            return;
        }
        if ("hide".equals(event.getAction())) {
            finish();
        } else {
            String data = event.getVisualContent().data;
            content.setText(data.isEmpty() ? event.getScreenName() : data);
        }
        UiProvider.notifyActionComplete(event);
    }
}
