package com.pelrarel.ignition.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.util.TestLogger;
import com.dorderix.driverlog.contract.util.OperatingZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HOS module line: what toInitString writes (and ConfigManager persists) is what initialize
 * reads back at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class HOSModuleTest
{
    @Before
    public void logger()
    {
        if (Logger.get() == null)
            Logger.init(new TestLogger());
    }

    @Test
    public void persistedHosSettingsReadBackUnchanged()
    {
        HOSModule fromHost = new HOSModule();
        fromHost.initialize("module=HOS;defaulthosruleca=6;hostmode=ELD;ddstcmt=0");

        HOSModule restored = new HOSModule();
        restored.initialize(fromHost.toInitString());

        assertEquals(5, restored.getDefaultHOSRule(OperatingZone.CANADA_SOUTH));
        assertTrue(restored.isEldHostMode());
        assertEquals(1, restored.getManualDutyStatusChangeNumberOfCommentsEnabled());
    }

    @Test
    public void moduleWithoutEnabledRulesAnswersRuleQueries()
    {
        HOSModule module = new HOSModule();
        module.initialize("module=HOS;hostmode=ELD");

        assertFalse(module.isRuleEnabled(25));
        assertEquals(0, module.getEnabledRulesInt().length);
    }
}
