/*
 * Sends a one-shot connection status report as a form-encoded POST through PanelFetch.post, on a
 * new thread for each call. The body carries a persistent install id, device brand, model, Android
 * release, app version, the given state and server. Any exception inside the thread is discarded,
 * so callers never see a failure and get no result.
 */
package com.belnevo.vpnrkstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * Pelaporan status koneksi ke panel.
 *
 * Selalu fire-and-forget di background thread; error ditelan (jangan ganggu alur VPN).
 */
public class ConnReport {

    /** Install id, also sent by the main screen's package check. */
    static String installId(Context ctx) {
        SharedPreferences sp =
            ctx.getSharedPreferences("vpnrkstore", Context.MODE_PRIVATE);
        String instId = sp.getString("install_id", null);
        // The install id is created on first use and reused after that; it lives in the
        // "vpnrkstore" preferences file, not in ConfigStore's file.
        if (instId == null) {
            instId = UUID.randomUUID().toString();
            sp.edit().putString("install_id", instId).apply();
        }
        return instId;
    }

    public static void post(final Context ctx, final String state, final String server) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String instId = installId(ctx);
                    // This fallback is sent when the package lookup throws.
                    String appVer = "1.12";
                    try { appVer = ctx.getPackageManager().getPackageInfo(
                        ctx.getPackageName(), 0).versionName; } catch (Exception ignore) {}
                    // Null build fields become "" because URLEncoder.encode would throw on null
                    // and the whole report would be dropped.
                    String brand = Build.BRAND == null ? "" : Build.BRAND;
                    String model = Build.MODEL == null ? "" : Build.MODEL;
                    String release = Build.VERSION.RELEASE == null
                        ? "" : Build.VERSION.RELEASE;
                    String ua = "NETRKStore/" + appVer;
                    // Each value is URL-encoded as UTF-8 so spaces or ampersands cannot split
                    // fields; a model "Pixel 7" is sent as Pixel+7.
                    String data = "install_id=" + URLEncoder.encode(instId, "UTF-8")
                        + "&brand=" + URLEncoder.encode(brand, "UTF-8")
                        + "&model=" + URLEncoder.encode(model, "UTF-8")
                        + "&android=" + URLEncoder.encode(release, "UTF-8")
                        + "&app_ver=" + URLEncoder.encode(appVer, "UTF-8")
                        + "&state=" + URLEncoder.encode(state, "UTF-8")
                        + "&server=" + URLEncoder.encode(server == null ? "" : server, "UTF-8");
                    PanelFetch.post(MainActivity.panelUrl(ctx) + "conn_api.php", data, ua);
                } catch (Exception ignore) { }
            }
        }).start();
    }
}
