package com.belnevo.vpnrkstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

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

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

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
            if (row == 3) {  // an SSH server whose key is not the one stored for it is refused
                KeyPair other = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
                File knownHosts = new File(a.getFilesDir(), "ssh_known_hosts");
                Files.write(knownHosts.toPath(), ("[127.0.0.1]:10822 ecdsa-sha2-nistp256 "
                        + Base64.getEncoder().encodeToString(other.getPublicKeyBlob()) + "\n").getBytes(StandardCharsets.US_ASCII));
                a.findViewById(R.id.btnConnect).performClick();
                assertTrue(Host.await(30000, () -> status.getText().toString().startsWith("Gagal")));
                assertTrue(knownHosts.delete());
            }
            a.findViewById(R.id.btnConnect).performClick();
            assertTrue("row " + row + ": " + status.getText() + LogBuffer.allText(),
                    Host.await(30000, () -> status.getText().toString().equals("Tersambung")));
            TunClient tun = new TunClient(ShadowTunBuilder.peer);
            String http = tun.tcp("127.0.0.1", StandIns.PANEL_PORT, "GET /vpn/motivasi.php HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n");
            assertTrue(http, http.startsWith("HTTP/1.") && http.contains("\r\n\r\n"));
            assertEquals("127.0.0.1", tun.dns("8.8.8.8", "panel.example"));
            if (row == 0) {  // the device's FIN on its last data segment is acknowledged
                tun.finWithRequest = true;
                assertTrue(tun.tcp("127.0.0.1", StandIns.PANEL_PORT, "GET /vpn/motivasi.php HTTP/1.0\r\n\r\n").startsWith("HTTP/1."));
                assertEquals(0, tun.unacked);
                tun.finWithRequest = false;
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
                assertTrue(StatsStore.text(a), !StatsStore.text(a).startsWith("Hari ini: \u2191 0 B  \u2193 0 B"));
            }
            if (row == 3) {  // connections the SSH server refuses leave no socket open
                int closedPort;
                try (ServerSocket gone = new ServerSocket(0)) { closedPort = gone.getLocalPort(); }
                long fds = openFds();
                for (int i = 0; i < 20; i++) {
                    try { tun.tcp("127.0.0.1", closedPort, "x"); fail("connected to a closed port"); } catch (IOException refused) {}
                }
                assertTrue(openFds() < fds + 10);
            }
            a.findViewById(R.id.btnConnect).performClick();
            assertTrue(Host.await(15000, () -> status.getText().toString().equals("Terputus")));
        }
        assertTrue(Host.await(10000, () -> standIns.panel.reports.stream().filter(r -> r.contains("state=connected")).count() == 4));

        // "Berhenti" while the start is still under way: the tunnel does not come up afterwards
        lv.performItemClick(null, 0, 0);
        a.findViewById(R.id.btnConnect).performClick();
        Host.pumpServices();
        a.startService(new Intent(a, VpnRkStoreService.class).setAction(VpnRkStoreService.ACTION_DISCONNECT));
        assertFalse(Host.await(5000, () -> VpnRkStoreService.running));
        assertEquals("Terputus", status.getText().toString());
        assertTrue("the engine outlived the stop", Host.await(15000, () -> {  // nor does its engine stay up
            try (Socket engine = new Socket("127.0.0.1", 10808)) { return false; } catch (IOException gone) { return true; }
        }));
    }

    private static long openFds() throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) { return fds.count(); }
    }
}
