package com.pelrarel.ignition.application.wifi.data.access;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentialsType;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hotspot credentials kept in the program's database: a save after two rows of the same type
 * were stored (as two saves at once once left them) replaces what a later read gives.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiNetworkCredentialsStoreTest
{
    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void aSaveReplacesTheCredentialsReadEvenWithTwoStoredRows() throws Exception
    {
        ProgramStart.initialized();
        SQLiteDatabase db = RecStoreUtils.getInstance(IgnitionApp.getContext()).getWritableDatabase();
        WifiNetworkCredentialsStore store = WifiNetworkCredentialsStore.getInstance();
        for (int i = 0; i < 2; i++)
        {
            ContentValues row = new ContentValues();
            row.put("type", WifiNetworkCredentialsType.OBC_HOTSPOT.value());
            row.put("network_credentials", "{\"mSSID\":\"OLD\"}");
            db.insert("credentials", null, row);
        }

        store.updateNetworkCredentials(new WifiNetworkCredentials("TRUCK01-AP", "secret01", WifiNetworkCredentialsType.OBC_HOTSPOT));

        WifiNetworkCredentials read = store.getNetworkCredentials(WifiNetworkCredentialsType.OBC_HOTSPOT);
        assertEquals("TRUCK01-AP", read.getSSID());
        assertEquals("secret01", read.getPassword());
    }
}
