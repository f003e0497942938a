package com.pelrarel.ignition.application.setting.view.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The hidden diagnostics screen for the ELD data recording memory malfunction: the threshold must
 * be 0 to 100 and the duration 0 to 999, both are required, and nothing is saved unless both are
 * valid.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRecordingMemoryDiagnosticActivityTest
{
    private DataRecordingMemoryDiagnosticActivity mScreen;
    private HOSModule mHosModule;

    /** The view model works on its own thread; its answers come back through the main looper. */
    private static void settle(BooleanCondition condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.holds(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private interface BooleanCondition
    {
        boolean holds();
    }

    @Before
    public void openTheScreen() throws InterruptedException
    {
        IgnitionApp.setWasLaunchedCorrectly(true);
        mHosModule = Config.getInstance().getHosModule();
        mHosModule.setEldDataRecordingComplianceMonitoringAvailableMemoryPercentage(15);
        mHosModule.setEldDataRecordingMemoryMalfunctionDuration(5);
        mScreen = Robolectric.buildActivity(DataRecordingMemoryDiagnosticActivity.class).setup().get();
        final EditText threshold = mScreen.findViewById(R.id.memory_threshold_edit_text);
        settle(() -> threshold.getText().length() > 0);
    }

    private EditText field(int id)
    {
        return mScreen.findViewById(id);
    }

    @Test
    public void theScreenShowsTheStoredValuesAndSavesValidOnes() throws InterruptedException
    {
        assertEquals("15", field(R.id.memory_threshold_edit_text).getText().toString());
        assertEquals("5", field(R.id.memory_duration_edit_text).getText().toString());

        field(R.id.memory_threshold_edit_text).setText("100");
        field(R.id.memory_duration_edit_text).setText("0");
        mScreen.findViewById(R.id.btn_save).performClick();
        settle(() -> mScreen.isFinishing());

        assertTrue(mScreen.isFinishing());
        assertEquals(100, mHosModule.getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage());
        assertEquals(0, mHosModule.getEldDataRecordingAvailableMemoryMalfunctionDuration());
    }

    @Test
    public void anOutOfRangeOrMissingValueSavesNothingAndMarksItsField() throws InterruptedException
    {
        field(R.id.memory_threshold_edit_text).setText("101");
        field(R.id.memory_duration_edit_text).setText("");
        mScreen.findViewById(R.id.btn_save).performClick();
        settle(() -> mScreen.getDialog() != null);

        assertNotNull(mScreen.getDialog());
        assertFalse(mScreen.isFinishing());
        assertNotNull(field(R.id.memory_threshold_edit_text).getError());
        assertNotNull(field(R.id.memory_duration_edit_text).getError());
        assertEquals(15, mHosModule.getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage());
        assertEquals(5, mHosModule.getEldDataRecordingAvailableMemoryMalfunctionDuration());

        // Once the value is in range its mark goes, while the other field still holds the save.
        mScreen.getDialog().findViewById(R.id.common_dialog_alert_btn_ok).performClick();
        field(R.id.memory_threshold_edit_text).setText("0");
        mScreen.findViewById(R.id.btn_save).performClick();
        settle(() -> field(R.id.memory_threshold_edit_text).getError() == null);
        assertNull(field(R.id.memory_threshold_edit_text).getError());
        assertNotNull(field(R.id.memory_duration_edit_text).getError());
        assertEquals(15, mHosModule.getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage());
    }

    @Test
    public void aThresholdTooLongForANumberIsReportedAndNothingIsSaved() throws InterruptedException
    {
        field(R.id.memory_threshold_edit_text).setText("10000000000");
        mScreen.findViewById(R.id.btn_save).performClick();
        settle(() -> mScreen.getDialog() != null);

        assertNotNull(mScreen.getDialog());
        assertNotNull(field(R.id.memory_threshold_edit_text).getError());
        assertEquals(15, mHosModule.getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage());
    }
}
