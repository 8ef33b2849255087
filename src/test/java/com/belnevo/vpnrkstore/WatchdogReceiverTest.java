package com.belnevo.vpnrkstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchdogReceiverTest {

    @Test public void reconnectsFromSelectedLinkOnlyWhileWanted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent tick = new Intent(WatchdogReceiver.ACTION_WATCHDOG);
        app.getSharedPreferences("vpnrkstore", 0).edit().putString("selected_link", MainActivityTest.VLESS).apply();

        new WatchdogReceiver().onReceive(app, tick);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(am).getNextScheduledAlarm());

        app.getSharedPreferences("vpnrkstore", 0).edit().putBoolean("want_connected", true).apply();
        new WatchdogReceiver().onReceive(app, tick);
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(VpnRkStoreService.ACTION_CONNECT, s.getAction());
        assertTrue(s.getBooleanExtra(VpnRkStoreService.EXTRA_QUIET, false));
        assertEquals("VLESS Loopback", ConfigStore.get(app, s.getStringExtra(VpnRkStoreService.EXTRA_CONFIG_ID)).remark);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }
}
