package com.dorderix.xrsvehicledatareporting;

import android.content.Context;
import android.os.Looper;

import com.dorderix.container.Container;
import com.dorderix.xrsvehicledatareporting.contract.IPerformanceMonitoring;
import com.dorderix.xrsvehicledatareporting.contract.IPerformanceMonitoringSummaryCallback;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vehicle data reporting (job 37): the performance monitoring summary is fetched from the
 * vehicle-data service at the host_address setting, kept, and shown from the kept copy when the
 * service cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceMonitoringTest
{
    private HostStandIn mHost;
    private String mGatewayUrl;

    private static final class Answer implements IPerformanceMonitoringSummaryCallback
    {
        Map<String, String> retrieved;
        Map<String, String> failed;

        @Override
        public void onFailure(Map<String, String> map)
        {
            failed = map;
        }

        @Override
        public void onProgress(boolean inProgress)
        {
        }

        @Override
        public void onRetrieve(Map<String, String> map)
        {
            retrieved = map;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        while (!Container.getInstance().canResolve(IPerformanceMonitoring.class))
        {
            Thread.sleep(50);
        }
        String hostAddress = RuntimeEnvironment.getApplication().getString(R.string.host_address);
        HostStandIn.trustStandIn();
        mHost = HostStandIn.start(Integer.parseInt(hostAddress.substring(hostAddress.indexOf(':') + 1)));
        // as the application's initialization builds it from the setting
        mGatewayUrl = "https://" + hostAddress + "/deviceintegrator/api/";
    }

    @After
    public void tearDown()
    {
        if (mHost != null)
        {
            mHost.stop();
        }
    }

    private Answer retrieve(String driverId) throws InterruptedException
    {
        Context context = RuntimeEnvironment.getApplication();
        Answer answer = new Answer();
        Container.getInstance().resolve(IPerformanceMonitoring.class)
                .retrieveSummary(context, mGatewayUrl, "DEVICE01", "V1", driverId, answer);
        long deadline = System.currentTimeMillis() + 10000L;
        while (answer.retrieved == null && answer.failed == null && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer;
    }

    @Test
    public void summaryIsKeptAndShownWhenTheServiceIsDown() throws Exception
    {
        Answer online = retrieve("d500");
        assertNotNull(online.retrieved);
        assertEquals("D500", online.retrieved.get("Identifier"));
        assertEquals("D500", online.retrieved.get("LastName"));

        mHost.stop();
        mHost = null;
        Answer offline = retrieve("d500");

        assertNotNull(offline.failed);
        assertEquals("D500", offline.failed.get("Identifier"));
        assertEquals("Driver", offline.failed.get("FirstName"));
        assertEquals("D500", offline.failed.get("LastName"));
    }
}
