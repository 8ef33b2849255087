package com.belnevo.vpnrkstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.vpnrkstore.stubs.Host;
import com.belnevo.vpnrkstore.stubs.ShadowTunBuilder;
import com.belnevo.vpnrkstore.stubs.ShadowTunDescriptor;
import com.belnevo.vpnrkstore.stubs.StandIns;
import com.belnevo.vpnrkstore.stubs.TunClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Each kind of server connected through the real service, the engine and server stand-ins and the TUN stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunDescriptor.class})
public class ConnectTest {

    private static StandIns standIns;

    @BeforeClass public static void startStandIns() throws Exception { standIns = new StandIns(); }

    @AfterClass public static void stopStandIns() throws Exception { standIns.stop(); }

    @Test public void everyKindConnectsCarriesTrafficCountsUsageAndDisconnects() throws Exception {
        Host.prepare(standIns.panel.url());
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView status = (TextView) a.findViewById(R.id.tvStatus);
        final ListView lv = (ListView) a.findViewById(R.id.lvServers);
        a.findViewById(R.id.btnRefresh).performClick();
        assertTrue(Host.await(10000, () -> lv.getAdapter().getCount() == 4));
        for (int row = 0; row < 4; row++) {
            lv.performItemClick(null, row, row);
            a.findViewById(R.id.btnConnect).performClick();
            assertTrue("row " + row + ": " + status.getText() + LogBuffer.allText(),
                    Host.await(30000, () -> status.getText().toString().equals("Tersambung")));
            TunClient tun = new TunClient(ShadowTunBuilder.peer);
            String http = tun.tcp("127.0.0.1", StandIns.PANEL_PORT, "GET /vpn/motivasi.php HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n");
            assertTrue(http, http.startsWith("HTTP/1.") && http.contains("\r\n\r\n"));
            assertEquals("127.0.0.1", tun.dns("8.8.8.8", "panel.example"));
            if (row == 0) {
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
                assertTrue(StatsStore.text(a), !StatsStore.text(a).startsWith("Hari ini: \u2191 0 B  \u2193 0 B"));
            }
            a.findViewById(R.id.btnConnect).performClick();
            assertTrue(Host.await(15000, () -> status.getText().toString().equals("Terputus")));
        }
        assertTrue(Host.await(10000, () -> standIns.panel.reports.stream().filter(r -> r.contains("state=connected")).count() == 4));
    }
}
