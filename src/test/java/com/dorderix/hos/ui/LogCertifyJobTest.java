package com.dorderix.hos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.google.android.material.tabs.TabLayout;
import com.dorderix.hos.ui.logcertify.LogCertifyActivity;
import com.dorderix.hos.ui.logview.LogViewCertifyFragment;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the log view the driver opens the certify page and certifies the day; the day shows
 * as certified and can't be certified twice.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCertifyJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    private static View certifyPage()
    {
        for (Fragment fragment : ((FragmentActivity) ProgramStart.topScreen()).getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof LogViewCertifyFragment)
            {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void driverCertifiesTheDayFromTheLogView() throws Exception
    {
        HosTestSupport.startWithDriver("drv10", "");
        Activity logView = HosJobSupport.openLogView();
        ((TabLayout) logView.findViewById(R.id.tabs)).getTabAt(2).select();
        assertTrue(ProgramStart.followScreens(() -> certifyPage() != null
                && certifyPage().findViewById(R.id.log_view_certify_button).isEnabled(), HosTestSupport.ACKNOWLEDGE_ALERTS, 10000L));
        TextView check = certifyPage().findViewById(R.id.log_view_certify_check_title);
        assertEquals(logView.getString(R.string.log_not_certify_check), check.getText().toString());

        certifyPage().findViewById(R.id.log_view_certify_button).performClick();
        // the certify screen's Agree is enabled once the day's entries are shown
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof LogCertifyActivity
                && ProgramStart.topScreen().findViewById(R.id.log_view_certify_agree).isEnabled(), HosTestSupport.ACKNOWLEDGE_ALERTS, 10000L));
        ProgramStart.topScreen().findViewById(R.id.log_view_certify_agree).performClick();
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() == logView
                && check.getText().toString().equals(logView.getString(R.string.log_certify_check)), HosTestSupport.ACKNOWLEDGE_ALERTS, 10000L));
        assertFalse(certifyPage().findViewById(R.id.log_view_certify_button).isEnabled());
        int certifications = 0;
        for (IDriverLogEntry entry : ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog().getAllDriverLogEntries())
        {
            certifications += entry instanceof ICertificationOfRecordsDriverLogEntry ? 1 : 0;
        }
        assertEquals(1, certifications);
    }
}
