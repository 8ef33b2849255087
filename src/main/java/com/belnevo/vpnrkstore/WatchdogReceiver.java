/*
 * Runs on each watchdog broadcast and keeps a self-rescheduling check going for as long as the
 * want_connected preference is true. Each run first schedules the next one through
 * VpnRkStoreService. If the service's running flag is false, it then re-parses the saved
 * selected_link, stores the result with ConfigStore and starts the service with ACTION_CONNECT in
 * quiet mode. Once want_connected is false nothing is rescheduled, so the chain ends. An exception
 * during reconnection leads to a notification offering a manual connect.
 */
package com.belnevo.vpnrkstore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.belnevo.vpnrkstore.core.config.ConfigParser;

/**
 * Pengawas: kalau tombol NYALA dipilih (want_connected), jadwalkan pengawas berikutnya
 * dan sambung lagi bila layanan tidak berjalan — tidak ada batas percobaan.
 * Tombol MATI -> berhenti di sini, tidak nyambung.
 */
public class WatchdogReceiver extends BroadcastReceiver {
    public static final String ACTION_WATCHDOG = "com.belnevo.vpnrkstore.WATCHDOG";

    /**
     * The outer try keeps every exception inside the receiver and turns it into the fallback
     * notification.
     */
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("vpnrkstore", Context.MODE_PRIVATE);
            // user tekan MATI -> jangan dihidupkan, selesai.
            if (!p.getBoolean("want_connected", false)) return;

            // jadwalkan pengawas berikutnya dulu (loop terus selama nyala)
            VpnRkStoreService.scheduleWatchdog(ctx);

            // service masih idup -> beres, tidak perlu apa-apa.
            if (VpnRkStoreService.running) return;

            // service mati tapi tombol masih nyala -> sambung lagi otomatis (tanpa batas).
            String link = p.getString("selected_link", "");
            // With no saved link there is nothing to reconnect to, but the next check was already
            // scheduled, so polling continues.
            if (link.isEmpty()) return;
            // The link is parsed and saved again on every attempt, which produces the id the
            // service loads; a parse failure lands in the catch below.
            String id = ConfigStore.save(ctx, ConfigParser.parse(link));
            Intent s = new Intent(ctx, VpnRkStoreService.class)
                    .setAction(VpnRkStoreService.ACTION_CONNECT)
                    .putExtra(VpnRkStoreService.EXTRA_CONFIG_ID, id)
                    .putExtra(VpnRkStoreService.EXTRA_QUIET, true);   // percobaan otomatis: tanpa notifikasi
            // From Android 8 on, a start from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(s);
            else ctx.startService(s);
        } catch (Exception e) {
            // sambung otomatis gagal -> tampilkan notifikasi untuk sambung manual
            try { postReconnectNotification(ctx); } catch (Exception ignored) {}
        }
    }

    /**
     * Builds its own intent again from selected_link. If parsing fails here too, the exception is
     * swallowed and no notification appears.
     */
    private void postReconnectNotification(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("vpnrkstore", Context.MODE_PRIVATE);
            String lastLink = p.getString("selected_link", "");
            if (lastLink.isEmpty()) return;
            String id = ConfigStore.save(ctx, ConfigParser.parse(lastLink));
            Intent conn = new Intent(ctx, VpnRkStoreService.class)
                    .setAction(VpnRkStoreService.ACTION_CONNECT)
                    .putExtra(VpnRkStoreService.EXTRA_CONFIG_ID, id);
            // Request codes 2 and 3 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
            // replaces the extras so the action carries the newly saved config id.
            PendingIntent piConn = PendingIntent.getService(ctx, 2, conn,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent piOpen = PendingIntent.getActivity(ctx, 3,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Channels exist only from Android 8 on, and creating one that already exists with the
            // same id leaves it unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel("netrkstore-watch",
                        "NET RK STORE \u2014 Pengawas", NotificationManager.IMPORTANCE_HIGH));
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, "netrkstore-watch")
                    : new Notification.Builder(ctx);
            Notification n = b
                    .setContentTitle("NET RK STORE mati")
                    .setContentText("VPN terputus sendiri \u2014 ketuk Sambungkan untuk menghidupkan lagi.")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(piOpen)
                    .addAction(new Notification.Action.Builder(null, "Sambungkan", piConn).build())
                    .setAutoCancel(true)
                    .build();
            // The fixed id 2 means repeated failures replace one notification rather than stacking
            // new ones.
            nm.notify(2, n);
        } catch (Exception ignored) {}
    }
}
