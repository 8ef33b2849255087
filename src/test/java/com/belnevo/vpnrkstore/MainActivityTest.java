package com.belnevo.vpnrkstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevo.vpnrkstore.core.config.ConfigParser;
import com.belnevo.vpnrkstore.core.net.Socks5Server;
import com.belnevo.vpnrkstore.stubs.Host;
import com.belnevo.vpnrkstore.stubs.PanelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String UUID = "6f1c3b2a-8d4e-4f5a-9b6c-7d8e9f0a1b2c";
    static final String VLESS = "vless://" + UUID + "@127.0.0.1:10811?type=ws&security=none&path=%2Fvl#VLESS%20Loopback";

    private Application app;
    private SharedPreferences sp;
    private PanelServer panel;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("vpnrkstore", Context.MODE_PRIVATE);
        panel = new PanelServer("stubs/panel.json", 0);
        sp.edit().putString("panel_url", panel.url()).apply();
    }

    @After public void tearDown() {
        panel.stop();
        VpnRkStoreService.running = false;
        VpnRkStoreService.statusText = "Terputus";
        VpnRkStoreService.bytesUp = 0;
        VpnRkStoreService.bytesDown = 0;
    }

    static void waitUntil(java.util.function.BooleanSupplier cond) {
        if (!Host.await(15000, cond)) throw new AssertionError("timed out");
    }

    static String text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String cache(String... links) {
        StringBuilder sb = new StringBuilder("{\"servers\":[");
        for (int i = 0; i < links.length; i++) sb.append(i > 0 ? "," : "").append("{\"link\":\"").append(links[i]).append("\"}");
        return sb.append("]}").toString();
    }

    static String vless(int port, String name) { return "vless://" + UUID + "@127.0.0.1:" + port + "?type=tcp&security=none#" + name; }

    private MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private static AlertDialog awaitDialog() throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void refreshShowsPanelListTintedAndCachedAcrossStarts() throws Exception {
        MainActivity a = open();
        final ListView lv = (ListView) a.findViewById(R.id.lvServers);
        assertEquals(View.GONE, a.findViewById(R.id.cardPengumuman).getVisibility());
        a.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> lv.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardPengumuman).getVisibility());
        assertEquals("Server baru: SG Loopback", text(a, R.id.tvPengumuman));
        TextView sshRow = (TextView) lv.getAdapter().getView(3, null, lv);
        assertEquals("[ssh] SSH Loopback", sshRow.getText().toString());
        assertEquals(a.getResources().getColor(R.color.ssh), sshRow.getCurrentTextColor());
        assertTrue(sp.getString("servers_cache", "").contains("servers"));

        panel.stop();
        ListView again = (ListView) open().findViewById(R.id.lvServers);
        assertEquals(4, again.getAdapter().getCount());
    }

    @Test public void refreshFailureKeepsListAndSaysSo() throws Exception {
        sp.edit().putString("servers_cache", cache(VLESS)).putString("panel_url", "http://127.0.0.1:1/vpn/").apply();
        MainActivity a = open();
        a.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Gagal memuat server"));
        assertEquals(1, ((ListView) a.findViewById(R.id.lvServers)).getAdapter().getCount());
    }

    @Test public void selectThenConnectStartsServiceWithSavedIdAndDisconnects() throws Exception {
        String ssh = "ssh://rkuser:rkpass@127.0.0.1:10822#SSH";
        sp.edit().putString("servers_cache", cache(VLESS, ssh)).apply();
        MainActivity a = open();
        ListView lv = (ListView) a.findViewById(R.id.lvServers);
        for (int round = 0; round < 2; round++) {
            lv.performItemClick(null, 1, 1);
            assertEquals(ssh, sp.getString("selected_link", ""));
            assertEquals("Server: [ssh] SSH", text(a, R.id.tvServer));
            a.findViewById(R.id.btnConnect).performClick();
            Intent perm = shadowOf(a).getNextStartedActivity();
            if (perm != null) shadowOf(a).receiveResult(perm, android.app.Activity.RESULT_OK, null);
            Intent svc = shadowOf(app).getNextStartedService();
            assertEquals(VpnRkStoreService.ACTION_CONNECT, svc.getAction());
            String id = svc.getStringExtra(VpnRkStoreService.EXTRA_CONFIG_ID);
            assertEquals(ConfigStore.getActive(a), id);
            assertEquals(ConfigParser.parse(ssh).toLink(), ConfigStore.get(a, id).toLink());
        }
        assertEquals(1, ConfigStore.all(a).size());

        VpnRkStoreService.running = true;
        VpnRkStoreService.statusText = "Tersambung";
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Tersambung", text(a, R.id.tvStatus));
        assertEquals("Putuskan", text(a, R.id.btnConnect));
        a.findViewById(R.id.btnConnect).performClick();
        assertEquals(VpnRkStoreService.ACTION_DISCONNECT, shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void tapsNeedingAServerSaySoWhenNoneIsSelected() throws Exception {
        MainActivity a = open();
        for (int id : new int[]{R.id.btnConnect, R.id.btnPing, R.id.btnCekPaket}) {
            ShadowToast.reset();
            a.findViewById(id).performClick();
            assertEquals("Pilih server dulu", ShadowToast.getTextOfLatestToast());
        }
        a.findViewById(R.id.btnFastest).performClick();
        assertEquals("Daftar server kosong, tekan Refresh", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void pingAndFastestMeasureTcpConnect() throws Exception {
        ServerSocket dead = new ServerSocket(0);
        int deadPort = dead.getLocalPort();
        dead.close();
        try (ServerSocket live = new ServerSocket(0)) {
            String liveLink = vless(live.getLocalPort(), "live");
            sp.edit().putString("servers_cache", cache(vless(deadPort, "dead"), liveLink))
                    .putString("selected_link", vless(deadPort, "dead")).apply();
            final MainActivity a = open();
            a.findViewById(R.id.btnPing).performClick();
            waitUntil(() -> text(a, R.id.tvPing).equals("Ping: gagal"));
            a.findViewById(R.id.btnFastest).performClick();
            waitUntil(() -> text(a, R.id.tvPing).matches("Ping: \\d+ ms"));
            assertEquals(liveLink, sp.getString("selected_link", ""));
        }
        sp.edit().putString("servers_cache", cache(vless(deadPort, "dead"))).apply();
        open().findViewById(R.id.btnFastest).performClick();
        waitUntil(() -> "Tidak ada server yang merespons".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void cekPaketPostsLinkAndInstallIdAndMotivasiShowsALine() throws Exception {
        sp.edit().putString("selected_link", VLESS).apply();
        MainActivity a = open();
        a.findViewById(R.id.btnCekPaket).performClick();
        AlertDialog d = awaitDialog();
        assertEquals("Paket Premium aktif sampai 2027-01-31", shadowOf(d).getMessage().toString());
        assertTrue(sp.getString("install_id", "").length() > 0);
        ShadowAlertDialog.reset();
        a.findViewById(R.id.btnMotivasi).performClick();
        assertEquals("Jangan menyerah, koneksi terbaik sedang menunggumu.", shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test public void proxyHelpNamesTheLocalProxyThatAnswers() throws Exception {
        MainActivity a = open();
        a.findViewById(R.id.btnProxy).performClick();
        assertEquals("Tidak ada proxy yang aktif. Sambungkan VPN dulu.", shadowOf(awaitDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        Socks5Server socks = new Socks5Server((host, port) -> { throw new java.io.IOException("offline"); });
        socks.start("127.0.0.1", 10808);
        try {
            a.findViewById(R.id.btnProxy).performClick();
            assertTrue(shadowOf(awaitDialog()).getMessage().toString().startsWith("Proxy SOCKS5 aktif di port 10808."));
        } finally {
            socks.stop();
        }
    }

    @Test public void infoShowsLogAndClearsIt() throws Exception {
        MainActivity a = open();
        LogBuffer.log("TEST", "baris log");
        a.findViewById(R.id.btnInfo).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("TEST: baris log"));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", LogBuffer.allText());
    }

    @Test public void beliOpensPanelPageAndBateraiAsksExemption() {
        MainActivity a = open();
        a.findViewById(R.id.btnBeli).performClick();
        Intent beli = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, beli.getAction());
        assertEquals(panel.url() + "beli.php", beli.getDataString());
        a.findViewById(R.id.btnBaterai).performClick();
        Intent bat = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bat.getAction());
        assertEquals("package:com.belnevo.vpnrkstore", bat.getDataString());
    }

    @Test public void usageAndStatsFollowTheService() {
        MainActivity a = open();
        VpnRkStoreService.bytesUp = 2048;
        VpnRkStoreService.bytesDown = 3 * 1024 * 1024;
        // counts stored on an earlier day and month start again from zero
        app.getSharedPreferences("vpnstats", 0).edit().putString("day", "2000-01-01").putLong("day_up", 5000)
                .putString("month", "2000-01").putLong("month_up", 5000).apply();
        StatsStore.add(a, 1024, 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Sesi: \u2191 2.0 KB  \u2193 3.0 MB", text(a, R.id.tvUsage));
        assertEquals(StatsStore.text(a), text(a, R.id.tvStats));
        assertTrue(text(a, R.id.tvStats).startsWith("Hari ini: \u2191 1.0 KB  \u2193 0 B\nBulan ini: \u2191 1.0 KB"));
    }
}
