/*
 * The Android host's part for one example run (README "Run"): starts SplashActivity under
 * Robolectric, follows it to MainActivity, performs the taps given in -Dtaps (view ids such as
 * btnRefresh, lvServers:N for a row, dialog:positive|neutral for the open dialog's buttons,
 * tun:http and tun:dns for an exchange through the TUN), and prints the screen's texts, dialogs,
 * toasts and started intents after each step. It uses the stand-ins that StandIns started, or
 * starts its own and stops them at the end.
 */
package com.belnevo.vpnrkstore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.vpnrkstore.MainActivity;
import com.belnevo.vpnrkstore.R;
import com.belnevo.vpnrkstore.SplashActivity;
import com.belnevo.vpnrkstore.VpnRkStoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunDescriptor.class})
public class AppRun {

    private static final String[] TEXTS = {"tvTitle", "tvStatus", "tvServer", "tvPing", "tvPengumuman", "tvUsage", "tvStats", "btnConnect"};
    private Activity screen;
    private AlertDialog lastDialog;
    private Toast lastToast;
    private String lastSnapshot = "";
    private long stableSince;

    @Test public void run() throws Exception {
        StandIns own = null;
        try { new Socket("127.0.0.1", StandIns.PANEL_PORT).close(); } catch (Exception e) { own = new StandIns(); }
        try {
            Host.prepare("http://127.0.0.1:" + StandIns.PANEL_PORT + "/vpn/");
            screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show("SplashActivity");
            ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(screen).getNextStartedActivity();
            System.out.println("started: " + next);
            screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            show("MainActivity");
            String taps = System.getProperty("taps", "btnRefresh,lvServers:0,btnConnect,tun:http,tun:dns,btnConnect");
            for (String tap : taps.split(",")) {
                try { tap(tap.trim()); } catch (Exception e) { System.out.println("  gagal: " + e); }
                lastSnapshot = "";
                Host.await(45000, this::settled);
                show(tap);
            }
            if (VpnRkStoreService.running) {
                screen.startService(new Intent(screen, VpnRkStoreService.class).setAction(VpnRkStoreService.ACTION_DISCONNECT));
                Host.await(15000, () -> !VpnRkStoreService.running);
            }
        } finally {
            if (own != null) own.stop();
        }
    }

    private void tap(String tap) throws Exception {
        String[] p = tap.split(":");
        if (p[0].equals("tun")) {
            if (ShadowTunBuilder.peer == null) { System.out.println("  TUN belum ada"); return; }
            TunClient tun = new TunClient(ShadowTunBuilder.peer);
            if (p[1].equals("dns")) {
                System.out.println("  DNS panel.example via 8.8.8.8 -> " + tun.dns("8.8.8.8", "panel.example"));
            } else {
                System.out.println("  HTTP lewat TUN:\n" + tun.tcp("127.0.0.1", StandIns.PANEL_PORT,
                        "GET /vpn/motivasi.php HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n"));
            }
        } else if (p[0].equals("dialog")) {
            int which = p[1].equals("neutral") ? AlertDialog.BUTTON_NEUTRAL
                    : p[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE;
            ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        } else {
            View v = screen.findViewById(R.id.class.getField(p[0]).getInt(null));
            if (p.length > 1) ((ListView) v).performItemClick(null, Integer.parseInt(p[1]), 0);
            else v.performClick();
        }
    }

    /** Settled once no MainActivity or service start/stop work runs on another thread, the status shows and the screen stays still. */
    private boolean settled() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t == Thread.currentThread()) continue;
            for (StackTraceElement f : t.getStackTrace()) {
                if (f.getClassName().startsWith(MainActivity.class.getName() + "$")) return false;
                if (f.getClassName().equals(VpnRkStoreService.class.getName()) && f.getMethodName().matches("doStart|stopVpn")) return false;
            }
        }
        if (!text("tvStatus").equals(VpnRkStoreService.statusText)) return false;
        String snap = snapshot();
        long now = System.currentTimeMillis();
        if (!snap.equals(lastSnapshot)) { lastSnapshot = snap; stableSince = now; }
        String st = VpnRkStoreService.statusText;
        boolean between = st.startsWith("Menyiapkan") || st.startsWith("Menghubungkan") || st.startsWith("Menjalankan") || st.startsWith("Engine");
        return !between && now - stableSince > 500;
    }

    private String snapshot() {
        StringBuilder sb = new StringBuilder();
        for (String name : TEXTS) {
            if (name.equals("tvUsage") || name.equals("tvStats")) continue;
            sb.append(text(name)).append('|');
        }
        return sb.append(ShadowToast.getLatestToast()).append(ShadowAlertDialog.getLatestAlertDialog()).toString();
    }

    private String text(String name) {
        try {
            View v = screen.findViewById(R.id.class.getField(name).getInt(null));
            return v instanceof TextView ? ((TextView) v).getText().toString() : "";
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private void show(String step) {
        System.out.println("== " + step);
        if (screen instanceof SplashActivity) {
            System.out.println("  tvSplashTitle: " + ((TextView) screen.findViewById(R.id.tvSplashTitle)).getText());
            return;
        }
        for (String name : TEXTS) System.out.println("  " + name + ": " + text(name).replace("\n", "\n      "));
        System.out.println("  cardPengumuman: " + (screen.findViewById(R.id.cardPengumuman).getVisibility() == View.VISIBLE ? "tampil" : "tersembunyi"));
        ListView lv = (ListView) screen.findViewById(R.id.lvServers);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("  lvServers:" + i + " " + lv.getAdapter().getItem(i));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d != lastDialog) {
            lastDialog = d;
            System.out.println("  dialog: " + shadowOf(d).getTitle() + "\n    " + shadowOf(d).getMessage().toString().replace("\n", "\n    "));
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != lastToast) {
            lastToast = t;
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent i;
        while ((i = shadowOf(screen).getNextStartedActivity()) != null) System.out.println("  activity: " + i + " " + i.getDataString());
    }
}
