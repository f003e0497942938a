package com.pelrarel.ignition.application.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelrarel.ignition.application.help.view.HelpActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Help with search. The driver opens the help from the dashboard's drawer, which shows the
 * help index of the device language; a search lists the topics of the words entered, and a topic
 * opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void theDriverSearchesTheHelpAndOpensATopic() throws Exception
    {
        ProgramStart.openFromDrawer(ProgramStart.logIn("D3201", "pass3201"), 69632);
        HelpActivity screen = ProgramStart.followScreensTo(HelpActivity.class, s -> { }, 10000L);
        assertNotNull(screen);
        WebView page = screen.findViewById(R.id.webview_help_index);
        assertEquals("file:///android_asset/help/en/Default.htm", shadowOf(page).getLastLoadedUrl());

        ClearTextInputView keyword = screen.findViewById(R.id.clear_input_layout);
        keyword.setText("trailer");
        screen.findViewById(R.id.help_activity_go).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView results = screen.findViewById(R.id.search_result);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(2, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        assertEquals("file:///android_asset/help/en/Content/TrailerPreTrip.htm", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getVisibility() == View.VISIBLE);
    }
}
