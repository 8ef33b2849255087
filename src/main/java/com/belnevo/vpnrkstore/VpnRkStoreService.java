package com.belnevo.vpnrkstore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.ToneGenerator;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.belnevo.vpnrkstore.core.config.ConfigParser;
import com.belnevo.vpnrkstore.core.config.SshConfig;
import com.belnevo.vpnrkstore.core.config.TrojanConfig;
import com.belnevo.vpnrkstore.core.config.V2RayJson;
import com.belnevo.vpnrkstore.core.config.VlessConfig;
import com.belnevo.vpnrkstore.core.config.VmessConfig;
import com.belnevo.vpnrkstore.core.config.VpnConfig;
import com.belnevo.vpnrkstore.core.net.PacketProcessor;
import com.belnevo.vpnrkstore.core.net.ProxyProbe;
import com.belnevo.vpnrkstore.core.net.TetherProxy;
import com.belnevo.vpnrkstore.core.net.UpstreamChannel;
import com.belnevo.vpnrkstore.core.net.UpstreamConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service VPN utama.
 *
 * Yang dilakukan:
 *   1. Jalankan engine (v2ray / SSH SOCKS) di 127.0.0.1:10808.
 *   2. VpnService.Builder().setSession().addAddress("10.8.0.2/32").establish()
 *      → dapat FileDescriptor TUN.
 *   3. Loop baca paket IP dari TUN, teruskan ke PacketProcessor, yang akan
 *      bicara dengan SOCKS5 lokal lewat UpstreamConnector.
 *   4. Setiap koneksi upstream di-protect() via VpnService.protect(sock)
 *      biar tidak loop.
 */
public class VpnRkStoreService extends VpnService {

    /**
     * Tag for android Log calls only; the LogBuffer calls pass their own section tags.
     */
    private static final String TAG = "VpnLinked";

    /**
     * Both actions are handled in onStartCommand; a CONNECT that arrives while running or starting
     * is ignored.
     */
    public static final String ACTION_CONNECT = "com.belnevo.vpnrkstore.CONNECT";
    public static final String ACTION_DISCONNECT = "com.belnevo.vpnrkstore.DISCONNECT";
    /**
     * Holds the ConfigStore id that startVpn hands to doStart; reconnectCurrent and switchToServer
     * get a fresh id from ConfigStore.save before starting.
     */
    public static final String EXTRA_CONFIG_ID = "config_id";
    /** Sambung senyap: tanpa ucapan. */
    public static final String EXTRA_QUIET = "quiet";

    // 10.8.0.1 dan 10.8.0.2 sebagai int
    private static final int TUN_DNS = 168296449;
    /**
     * Handed to PacketProcessor as the tunnel's own address, so it has to stay equal to the
     * address given to addAddress in doStart.
     */
    private static final int TUN_IP = 168296450;

    /** Referensi statis ke instance service yang hidup, untuk protect(socket). */
    private static volatile VpnRkStoreService sInstance;

    /**
     * Lets other classes exempt a socket from the tunnel. It returns false when no service
     * instance is alive or protect throws, so a false result means the socket was not exempted.
     */
    public static boolean protectSocket(Socket s) {
        VpnRkStoreService svc = sInstance;
        if (svc == null) return false;
        try { return svc.protect(s); } catch (Exception e) { return false; }
    }

    /**
     * Written from the start thread, the watcher thread and stopVpn, and read by other components,
     * hence volatile; running becomes true only at the end of a successful doStart and false in
     * stopVpn.
     */
    public static volatile boolean running = false;
    public static volatile String connectedRemark = "";
    public static volatile String connectedProto = "";
    public static volatile String statusText = "Terputus";

    // Proxy tethering (hotspot) aktif?
    public static volatile boolean tetherActive = false;

    // Penghitung trafik (byte) untuk notifikasi kecepatan
    public static volatile long bytesUp = 0;
    /**
     * Cumulative byte totals that this class does not reset on disconnect; the speed loop works on
     * differences between samples, so only their growth matters.
     */
    public static volatile long bytesDown = 0;

    /**
     * Created in onCreate and shut down in onDestroy; speak uses it only once ttsReady is true.
     */
    private TextToSpeech tts;
    private volatile boolean ttsReady = false; // true hanya setelah TTS bisa bahasa Indonesia

    // ─── Auto-reconnect & failover server ───
    private Thread failoverThread = null;
    /**
     * Checked by the watcher thread after each sleep and probe; set by stopFailoverWatcher before
     * the interrupt.
     */
    private volatile boolean failoverStop = false;
    private volatile boolean failoverSwitching = false; // stopVpn dipanggil service sendiri (bukan user) → jangan matikan watchdog
    /**
     * Consumed once by the next successful doStart, which shows it in the notification instead of
     * speaking; reconnectCurrent only overwrites it when given a non-null text.
     */
    private String pendingFailoverAnnouncement = null;
    /**
     * Updated only when a replacement scan actually runs, before the scan, so a scan that finds
     * nothing still blocks the next one for 5 minutes.
     */
    private long lastFailoverScan = 0; // rate limit: scan paling cepat 5 menit sekali

    /**
     * Shared by restartBudgetOk and the watcher's server-switch limit, so tunnel restarts and
     * server switches draw on one budget of 3 entries per 10 minutes.
     */
    private List<Long> failoverTimes = new ArrayList<>(); // riwayat restart/pindah (ms)
    private int stopGen = 0; // generasi stop — cegah stopSelf tertunda mematikan koneksi baru
    // Start sedang berjalan (sampai running true atau gagal); stopVpn membatalkannya.
    private volatile boolean starting = false;

    // Sambungan berikutnya tanpa ucapan
    private volatile boolean quietNextConnect = false;

    // ─── Kecepatan per 10 detik ───
    private Handler speedHandler;
    /**
     * Reposts itself on speedHandler every 10 s; stopSpeedLoop removes it and drops the reference.
     */
    private Runnable speedRunnable;
    /**
     * Baseline counters and time of the previous speed sample; each speed figure is the change
     * since this baseline.
     */
    private long lastUp = 0, lastDown = 0, lastSpeedMs = 0;
    // Saluran notifikasi sudah disiapkan (sekali per proses); saluran lama "vpnrkstore" dihapus.
    private boolean notifChannelReady = false;

    // ─── Laporan koneksi ke panel ───
    private Handler connHandler;
    /**
     * Reposts itself on connHandler every 60 s while running is true.
     */
    private Runnable connRunnable;

    /**
     * The established TUN descriptor; closing it in stopVpn is what makes the blocking read in the
     * io loop fail and end.
     */
    private ParcelFileDescriptor tun;
    private PacketProcessor processor;
    /**
     * Daemon thread that reads packets from the TUN until stopFlag is set or the read fails.
     */
    private Thread ioThread;
    /**
     * Set by stopVpn before the TUN is closed, so the io loop can tell an intended stop from a
     * broken tunnel.
     */
    private volatile boolean stopFlag;

    /**
     * At most one of v2ray and ssh is created per doStart, chosen by the config type; stopVpn
     * stops and clears both.
     */
    private V2RayManager v2ray;
    private SshManager ssh;
    /**
     * Forwards hotspot clients to the local SOCKS; its failure to start does not stop the
     * connection.
     */
    private TetherProxy tetherProxy;
    // Host & port server aktif, dipantau oleh failover watcher
    private String connectedHost = null;
    /**
     * Zero together with a null connectedHost means no server address is known, and then no
     * failover watcher runs.
     */
    private int connectedPort = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so protectSocket works from here on; onDestroy clears it.
        sInstance = this;
        try {
            // The TTS engine starts asynchronously; until its callback confirms the Indonesian
            // locale, ttsReady stays false and speak falls back to tones.
            tts = new TextToSpeech(this, status -> {
                if (status != TextToSpeech.SUCCESS) return;
                try {
                    int r = tts.setLanguage(new Locale("id", "ID"));
                    // Bahasa Indonesia tidak tersedia → speak() dilewati, nada bunyi dipakai sebagai ganti.
                    ttsReady = !(r == TextToSpeech.LANG_MISSING_DATA
                              || r == TextToSpeech.LANG_NOT_SUPPORTED);
                } catch (Exception ignored) {}
            });
        } catch (Exception e) { tts = null; }
    }

    /**
     * Alarm berulang (inexact) tiap 15 menit yang membangunkan WatchdogReceiver.
     */
    public static void scheduleWatchdog(Context ctx) {
        // Any failure while scheduling is swallowed, so a missing alarm service only means no
        // watchdog.
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = watchdogPendingIntent(ctx);
            // 15 × 60 × 1000 = 900,000 ms; the first alarm fires one interval after now, then
            // repeats at that interval.
            long interval = 15 * 60 * 1000L;
            // Uses elapsed realtime with wakeup so the alarm fires while the device sleeps;
            // re-registering the same PendingIntent replaces the earlier alarm rather than adding
            // another.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pi);
        } catch (Exception ignored) {}
    }

    /**
     * Alarm sekali ~5 detik dari sekarang untuk WatchdogReceiver.
     */
    public static void scheduleWatchdogSoon(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = watchdogPendingIntent(ctx);
            // One-shot alarm 5,000 ms after now, on the same PendingIntent as the repeating
            // watchdog.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000L, pi);
        } catch (Exception ignored) {}
    }

    public static void cancelWatchdog(Context ctx) {
        // Rebuilds an equal PendingIntent, so this matches alarms set by either schedule method.
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = watchdogPendingIntent(ctx);
            am.cancel(pi);
            // Cancelling the PendingIntent itself as well means a later schedule call creates a
            // new one.
            pi.cancel(); // sekalian hapus PendingIntent-nya
        } catch (Exception ignored) {}
    }

    private static PendingIntent watchdogPendingIntent(Context ctx) {
        // Explicit intent to WatchdogReceiver with a fixed action; request code 0 together with
        // this intent makes every call return the same PendingIntent.
        Intent i = new Intent(ctx, WatchdogReceiver.class).setAction(WatchdogReceiver.ACTION_WATCHDOG);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
        // FLAG_UPDATE_CURRENT keeps the one existing instance.
        return PendingIntent.getBroadcast(ctx, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ─── Wake lock ───
    // Dipegang selama tersambung (stopVpn melepasnya) supaya CPU tidak tidur.
    private PowerManager.WakeLock wakeLock;

    private void acquireWakeLock() {
        try {
            // Repeated connects reuse a lock that is already held instead of creating another.
            if (wakeLock != null && wakeLock.isHeld()) return;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "netrkstore:keepalive");
            // Not reference counted, so the single release in releaseWakeLock frees it however
            // often acquire ran.
            wakeLock.setReferenceCounted(false);
            // Acquired without a timeout; it stays held until stopVpn calls releaseWakeLock.
            wakeLock.acquire();
        } catch (Exception ignored) {}
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        // Cleared even if release threw, so the next acquire builds a new lock.
        wakeLock = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart by the system; the saved "want_connected" flag
        // decides between a silent reconnect and stopping.
        if (intent == null) {
            // Service dihidupkan ulang sistem tanpa Intent: ikuti flag "want_connected".
            if (getSharedPreferences("vpnrkstore", MODE_PRIVATE).getBoolean("want_connected", false)) {
                reconnectCurrent(null);  // sambung ulang senyap
            } else {
                stopSelf();
            }
            // Every branch returns START_STICKY, so a killed service is recreated and arrives here
            // with a null intent.
            return START_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            stopVpn();
        } else if (ACTION_CONNECT.equals(action)) {
            // A CONNECT arriving while connected or still connecting is dropped, including its
            // quiet extra.
            if (!running && !starting) {
                // The quiet extra can only set the flag; doStart clears it after a successful
                // connect.
                if (intent.getBooleanExtra(EXTRA_QUIET, false)) quietNextConnect = true;
                startVpn(intent.getStringExtra(EXTRA_CONFIG_ID));
            }
        }
        return START_STICKY;
    }

    /**
     * Sambung ulang senyap ke server terpilih: parse "selected_link", simpan ulang
     * (config_id baru), lalu startVpn kalau belum jalan.
     */
    private void reconnectCurrent(String pendingAnnouncement) {
        // Set before any check, so it stays true even when the method returns early, until the
        // next successful doStart.
        quietNextConnect = true;
        try {
            SharedPreferences sp = getSharedPreferences("vpnrkstore", MODE_PRIVATE);
            String link = sp.getString("selected_link", "");
            // With no saved link there is nothing to reconnect to, so no start happens.
            if (link.isEmpty()) return;
            VpnConfig cfg = ConfigParser.parse(link);
            // Saving the parsed link yields an id that doStart can load through ConfigStore.get.
            String newId = ConfigStore.save(this, cfg);
            // A null argument keeps whatever announcement the caller already set, as
            // restartCurrentServer does.
            if (pendingAnnouncement != null) pendingFailoverAnnouncement = pendingAnnouncement;
            // If a session is already running, only the quiet and announcement fields change.
            if (!running) startVpn(newId);
        } catch (Exception e) {
            LogBuffer.log("SVC", "sambung ulang gagal: " + e.getMessage());
        }
    }

    /**
     * Maksimal 3 restart dalam 10 menit; lebih dari itu berhenti dan minta sambung manual.
     */
    private boolean restartBudgetOk() {
        // Sliding window: with entries at minutes 0, 4 and 8, a call at minute 9 finds 3 and
        // returns false; at minute 10.5 the minute-0 entry is over 600,000 ms old and is dropped,
        // leaving 2, so the call records itself and returns true.
        long now = System.currentTimeMillis();
        // Buang jejak restart yang sudah > 10 menit lalu
        while (!failoverTimes.isEmpty() && now - failoverTimes.get(0) > 600_000) {
            failoverTimes.remove(0);
        }
        if (failoverTimes.size() >= 3) return false;
        failoverTimes.add(now);
        return true;
    }

    /** Tunnel macet → tutup, tunggu sesaat, sambung ulang ke server yang sama. */
    private void restartCurrentServer(String loggedReason) {
        // Runs on the watcher thread or a helper thread, never the main thread, because it sleeps
        // 1.2 s.
        try {
            if (!restartBudgetOk()) {
                LogBuffer.log("SVC", "batas restart tercapai, berhenti mencoba: " + loggedReason);
                stopVpn();
                statusText = "Mesin VPN bermasalah — sambungkan ulang manual";
                return;
            }
            // Past this point the attempt has already been counted by restartBudgetOk.
            LogBuffer.log("SVC", "restart tunnel: " + loggedReason);
            // Kept across reconnectCurrent(null) and shown by doStart in the notification instead
            // of a spoken message.
            pendingFailoverAnnouncement = "Menyambung ulang ke " + connectedRemark;
            // Makes stopVpn keep "want_connected" and the alarms and skip the report, speech and
            // stopSelf; stopVpn resets the flag when a session was running.
            failoverSwitching = true; // stopVpn dari service sendiri: watchdog tetap jalan
            stopVpn();
            // Bersihkan status interrupt (mis. dari stopFailoverWatcher) sebelum sleep
            Thread.interrupted();
            // Gives the engine and the TUN time to shut down before the new start.
            Thread.sleep(1200);
            // Reconnects from the saved "selected_link", not from the config id of the session
            // that just stopped.
            reconnectCurrent(null);
        } catch (Exception e) {
            LogBuffer.log("SVC", "restart gagal: " + e.getMessage());
            failoverSwitching = false;
            // If the sequence fails partway, the flag is reset and the whole service stops instead
            // of staying half torn down.
            stopSelf();
        }
    }

    private void startVpn(String cfgId) {
        // A stopSelf posted by an earlier stopVpn only runs if stopGen is unchanged, so this bump
        // cancels it.
        stopGen++; // batalkan stopSelf tertunda dari disconnect sebelumnya
        starting = true;
        // Opened on every start, before the first log line of the session.
        LogBuffer.init(new File(getFilesDir(), "vpnrkstore.log"));
        LogBuffer.log("SVC", "tombol hubungkan ditekan, cfgId=" + cfgId);
        acquireWakeLock();
        // Called on the caller's thread before any slow work, since a service started with
        // startForegroundService must promptly call startForeground.
        startForegroundWithNotification("Menghubungkan...");

        // The start sequence blocks for up to 15 s in waitSocksReady, so it runs off the main
        // thread; any exception tears the session down through stopVpn.
        new Thread(() -> {
            try {
                doStart(cfgId);
            } catch (Exception e) {
                Log.e(TAG, "gagal start", e);
                LogBuffer.logErr("SVC", e);
                boolean failed = starting;  // false: disconnect during the start cancelled it
                stopVpn();
                if (failed) statusText = "Gagal: " + e.getMessage();
            }
        }).start();
    }

    private void doStart(String cfgId) throws Exception {
        LogBuffer.log("SVC", "doStart mulai");
        VpnConfig cfg = ConfigStore.get(this, cfgId);
        // A stale or unknown id ends the start here; startVpn's catch then calls stopVpn.
        if (cfg == null) throw new IOException("config tidak ditemukan (id=" + cfgId + ")");
        LogBuffer.log("SVC", "config ketemu: " + cfg.protocol() + " / " + cfg.remark + " / " + describeTarget(cfg));

        statusText = "Menyiapkan " + cfg.protocol() + "...";
        connectedRemark = cfg.remark;
        connectedProto = cfg.protocol();
        // A config without a usable host and port leaves connectedHost null, and
        // startFailoverWatcher then returns without starting a watcher.
        String[] hp = hostPortOf(cfg);
        connectedHost = hp != null ? hp[0] : null;
        // The port string comes from String.valueOf of an int in hostPortOf, so parsing it back
        // cannot fail.
        connectedPort = hp != null ? Integer.parseInt(hp[1]) : 0;

        // SshConfig selects SshManager; every other config type, Trojan included, becomes a v2ray
        // JSON config. The field is set once start returns, so the stop at the end of doStart also
        // ends an engine that a stop during its start missed.
        if (cfg instanceof SshConfig) {
            statusText = "Menghubungkan SSH...";
            LogBuffer.log("SSH", "menghubungkan...");
            SshManager manager = new SshManager();
            try { manager.start(this, (SshConfig) cfg); } finally { ssh = manager; }
            LogBuffer.log("SSH", "sesi tersambung, SOCKS5 di 127.0.0.1:10808");
        } else {
            statusText = "Menjalankan v2ray...";
            LogBuffer.log("V2RAY", "menyiapkan...");
            V2RayManager engine = new V2RayManager();
            String json = V2RayJson.generate(cfg);
            LogBuffer.log("V2RAY", "config json dibuat (" + json.length() + " char)");
            try { engine.start(this, json); } finally { v2ray = engine; }
            LogBuffer.log("V2RAY", "proses dijalankan");
        }

        // Throws after 15 s without an accepting SOCKS port, which aborts the start before any TUN
        // is created.
        waitSocksReady();
        LogBuffer.log("SVC", "SOCKS5 127.0.0.1:10808 siap");
        statusText = "Engine siap, membuka tunnel...";

        // Proxy hotspot (gagal tidak fatal)
        try {
            // Points at the same local SOCKS the tunnel uses; a start failure here is logged and
            // only clears tetherActive.
            tetherProxy = new TetherProxy("127.0.0.1", 10808);
            tetherProxy.start();
            tetherActive = true;
            LogBuffer.log("SVC", "Proxy Hotspot aktif 0.0.0.0:8080");
        } catch (Exception e) {
            tetherActive = false;
            LogBuffer.log("SVC", "Proxy Hotspot gagal: " + e.getMessage());
        }

        Builder builder = new Builder()
            .setSession("NET RK STORE")
            .addAddress("10.8.0.2", 32)
            .addDnsServer("10.8.0.1")
            .addRoute("0.0.0.0", 0)
            .setMtu(1500);
        // Trafik aplikasi ini sendiri (engine) tidak lewat TUN
        try { builder.addDisallowedApplication(getPackageName()); }
        catch (Exception e) { Log.w(TAG, "addDisallowedApplication gagal: " + e.getMessage()); }
        // setMetered exists from API 29; on older versions the system default applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);

        // establish returns null when VPN permission is not granted, which becomes an exception
        // handled in startVpn.
        tun = builder.establish();
        if (tun == null) throw new IOException("establish() gagal (tidak diizinkan?)");
        LogBuffer.log("SVC", "TUN established (10.8.0.2)");

        // Both streams wrap the one TUN descriptor: the io loop reads, and the writer below writes
        // packets coming back from upstream.
        final FileOutputStream tunOut = new FileOutputStream(tun.getFileDescriptor());
        final FileInputStream tunIn = new FileInputStream(tun.getFileDescriptor());

        // These counters feed the 10-second speed calculation in startSpeedLoop.
        PacketProcessor.Stats stats = new PacketProcessor.Stats() {
            @Override public void addUp(long n) { bytesUp += n; }
            @Override public void addDown(long n) { bytesDown += n; }
        };

        // Tiap koneksi upstream: socket protected → SOCKS5 lokal → handshake ke tujuan
        UpstreamConnector connector = new UpstreamConnector() {
            @Override
            public UpstreamChannel connect(String host, int port) throws IOException {
                final Socket s = new Socket();
                // Protected before connecting so this socket is exempt from the VPN and cannot
                // loop back into the TUN.
                protect(s);
                // 8,000 ms connect timeout to the local SOCKS; the SOCKS5 handshake then asks the
                // engine to reach host:port on the processor's behalf.
                try {
                    s.connect(new InetSocketAddress("127.0.0.1", 10808), 8000);
                    ProxyProbe.socks5HandshakeStreams(s.getInputStream(), s.getOutputStream(), host, port);
                } catch (IOException e) {
                    s.close();
                    throw e;
                }
                // The channel wraps the same socket, so closing the channel closes the upstream
                // connection.
                return new UpstreamChannel() {
                    @Override public InputStream in() throws IOException { return s.getInputStream(); }
                    @Override public OutputStream out() throws IOException { return s.getOutputStream(); }
                    @Override public void shutdownOutput() throws IOException { s.shutdownOutput(); }
                    @Override public void close() throws IOException { s.close(); }
                };
            }
        };

        PacketProcessor.TunWriter writer = new PacketProcessor.TunWriter() {
            @Override
            public void write(byte[] packet) {
                try {
                    // Writes are serialised on tunOut so that whole packets from different callers
                    // never interleave on the descriptor.
                    synchronized (tunOut) {
                        tunOut.write(packet);
                    }
                } catch (IOException ignored) {}
            }
        };

        // Started before the io loop so that the first packet read already has a running
        // processor.
        processor = new PacketProcessor(writer, connector, stats, TUN_IP);
        processor.start();

        stopFlag = false;
        ioThread = new Thread(() -> {
            // 32,767 bytes leaves room for any packet at MTU 1500; the same buffer is reused on
            // every read.
            byte[] buf = new byte[32767];
            try {
                while (!stopFlag) {
                    // Blocks until a packet arrives; zero or negative counts are skipped and the
                    // loop checks stopFlag again.
                    int n = tunIn.read(buf);
                    if (n > 0) processor.handlePacket(buf, n);
                }
            } catch (IOException e) {
                Log.i(TAG, "io loop berhenti");
                // Berhenti bukan karena stopVpn → restart tunnel
                if (!stopFlag) new Thread(() -> restartCurrentServer("io loop berhenti")).start();
            }
        });
        // Daemon, so this thread alone never keeps the process alive.
        ioThread.setDaemon(true);
        ioThread.start();

        // Only from here on are the watcher and timer loops allowed to run. A stop that came
        // during the start tears down what was started.
        synchronized (this) {
            if (!starting) { stopVpn(); return; }
            running = true;
            starting = false;
        }
        statusText = "Tersambung";
        LogBuffer.log("SVC", "TERSAMBUNG: " + cfg);
        // Lets a sticky restart with a null intent and onTaskRemoved know the user still wants the
        // tunnel.
        getSharedPreferences("vpnrkstore", MODE_PRIVATE).edit().putBoolean("want_connected", true).apply();
        scheduleWatchdog(this);
        startSpeedLoop();
        startConnLoop();
        ConnReport.post(this, "connected", cfg.remark);

        // A pending restart or switch message replaces both the plain notification text and the
        // spoken message; the quiet flag is cleared on both paths.
        if (pendingFailoverAnnouncement != null) {
            startForegroundWithNotification(pendingFailoverAnnouncement + " — " + cfg.remark);
            pendingFailoverAnnouncement = null;
            quietNextConnect = false;
        } else {
            startForegroundWithNotification("Tersambung — " + cfg.remark);
            if (quietNextConnect) {
                quietNextConnect = false;
            } else {
                speak("VPN tersambung");
            }
        }
        // Started last, after running is true, because the watcher loop ends as soon as running is
        // false.
        startFailoverWatcher();
    }

    /**
     * Builds a short target description for the log; Trojan and any other type give "?".
     */
    private static String describeTarget(VpnConfig cfg) {
        if (cfg instanceof VlessConfig) {
            VlessConfig v = (VlessConfig) cfg;
            return v.address + ":" + v.port + " type=" + v.type + " sec=" + v.security;
        } else if (cfg instanceof VmessConfig) {
            VmessConfig v = (VmessConfig) cfg;
            return v.address + ":" + v.port + " net=" + v.net + " tls=" + v.tls;
        } else if (cfg instanceof SshConfig) {
            SshConfig s = (SshConfig) cfg;
            return s.username + "@" + s.host + ":" + s.port;
        }
        return "?";
    }

    /** Tunggu sampai engine benar-benar nerima koneksi SOCKS di 127.0.0.1:10808. */
    private void waitSocksReady() throws Exception {
        // With instant refusals each try costs about 300 ms, giving roughly 50 tries in 15 s; with
        // 1,000 ms connect timeouts each try costs about 1.3 s, giving roughly 12.
        long deadline = System.currentTimeMillis() + 15_000;
        int tries = 0;
        while (System.currentTimeMillis() < deadline) {
            tries++;
            Socket s = new Socket();
            try {
                protect(s);
                s.connect(new InetSocketAddress("127.0.0.1", 10808), 1000);
                // Only the ability to connect is checked; no SOCKS handshake is attempted.
                s.close();
                LogBuffer.log("SVC", "SOCKS siap setelah " + tries + "x coba");
                return;
            } catch (IOException e) {
                s.close();
                Thread.sleep(300);
            }
        }
        // For a v2ray start, the tail of the engine log is recorded before giving up; SSH starts
        // have no such tail here.
        if (v2ray != null) LogBuffer.log("V2RAY", "log tail: " + v2ray.readLogTail(this, 2000));
        throw new IOException("engine tidak merespons (SOCKS 10808) setelah 15 dtk");
    }

    /**
     * Called from the main thread, from the start thread on failure and from the watcher thread;
     * the watcher is stopped first so it does not react to the teardown that follows.
     */
    private void stopVpn() {
        LogBuffer.log("SVC", "stopVpn dipanggil");
        // Read before running is reset, to choose between report plus delayed stop and an
        // immediate stopSelf.
        boolean wasRunning;
        synchronized (this) { wasRunning = running; starting = false; }
        stopFailoverWatcher();
        stopSpeedLoop();
        stopConnLoop();
        // Stop untuk restart/pindah server oleh service sendiri: flag & watchdog dibiarkan.
        if (!failoverSwitching) {
            getSharedPreferences("vpnrkstore", MODE_PRIVATE).edit().putBoolean("want_connected", false).apply();
            cancelWatchdog(this);
        }
        // Set before tun.close so the IOException raised in the io loop does not trigger a
        // restart.
        stopFlag = true;
        running = false;
        tetherActive = false;
        statusText = "Terputus";
        // connectedRemark is kept, so the disconnect report below can still name the server.
        connectedHost = null; connectedPort = 0;
        try { if (processor != null) processor.stop(); } catch (Exception ignored) {}
        try { if (tun != null) tun.close(); } catch (IOException ignored) {}
        try { if (tetherProxy != null) tetherProxy.stop(); } catch (Exception ignored) {}
        try { if (v2ray != null) v2ray.stop(); } catch (Exception ignored) {}
        try { if (ssh != null) ssh.stop(); } catch (Exception ignored) {}
        tun = null;
        processor = null;
        tetherProxy = null;
        v2ray = null;
        ssh = null;
        releaseWakeLock();
        // Removing the foreground state also removes the notification.
        try { stopForeground(true); } catch (Exception ignored) {}

        if (wasRunning) {
            // The service's own stop for a restart or switch consumes the flag here, so the next
            // user stop behaves normally.
            if (failoverSwitching) {
                // Restart/pindah server otomatis: tanpa laporan, ucapan, dan stopSelf.
                failoverSwitching = false;
            } else {
                ConnReport.post(this, "disconnected", connectedRemark);
                speak("VPN terputus");
                // stopSelf tertunda, dibatalkan kalau startVpn dipanggil lagi (stopGen berubah)
                final int myGen = ++stopGen;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!running && stopGen == myGen) stopSelf();
                }, 2000);
            }
        } else {
            // A session that never reached running, such as a failed start, stops the service at
            // once.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown so protectSocket returns false from now on.
        sInstance = null;
        stopVpn();
        // TTS is shut down after stopVpn, so the disconnect message is queued on a live engine.
        try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
        tts = null;
        super.onDestroy();
    }

    /**
     * Aplikasi disapu dari recents: kalau masih ingin tersambung, pasang watchdog
     * berulang dan satu alarm cepat (~5 detik).
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Task removal happens while the process may still live; the alarms let WatchdogReceiver
        // act later if it is killed.
        super.onTaskRemoved(rootIntent);
        try {
            boolean want = getSharedPreferences("vpnrkstore", MODE_PRIVATE).getBoolean("want_connected", false);
            if (want) {
                scheduleWatchdog(this);
                scheduleWatchdogSoon(this);
            }
        } catch (Exception ignored) {}
    }

    /** Ambil host & port server dari berbagai tipe config. */
    static String[] hostPortOf(VpnConfig cfg) {
        // Returns null for an unknown config type, an empty or null address, or a port of zero or
        // below; the port comes back as a decimal string that callers parse.
        try {
            if (cfg instanceof VlessConfig) {
                VlessConfig v = (VlessConfig) cfg;
                return (v.address == null || v.address.isEmpty() || v.port <= 0) ? null : new String[]{v.address, String.valueOf(v.port)};
            } else if (cfg instanceof VmessConfig) {
                VmessConfig v = (VmessConfig) cfg;
                return (v.address == null || v.address.isEmpty() || v.port <= 0) ? null : new String[]{v.address, String.valueOf(v.port)};
            } else if (cfg instanceof TrojanConfig) {
                TrojanConfig t = (TrojanConfig) cfg;
                return (t.address == null || t.address.isEmpty() || t.port <= 0) ? null : new String[]{t.address, String.valueOf(t.port)};
            } else if (cfg instanceof SshConfig) {
                SshConfig s = (SshConfig) cfg;
                return (s.host == null || s.host.isEmpty() || s.port <= 0) ? null : new String[]{s.host, String.valueOf(s.port)};
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ─── TTS helper ───
    private void speak(String text) {
        // (A) TTS dulu kalau siap bahasa Indonesia
        try {
            // QUEUE_FLUSH drops any message still being spoken, so only the latest state is heard.
            if (tts != null && ttsReady) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "netrkstore");
                return;
            }
        } catch (Exception ignored) {}
        // (B) Nada bunyi pengganti TTS: terputus = 1 nada panjang, lainnya = 2 nada pendek.
        try {
            ToneGenerator tone = new ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 80);
            // Matches the lowercase word in "VPN terputus", which gets the single long tone.
            if (text.contains("terputus")) {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 400);
            } else {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                // Blocks the calling thread for 200 ms between the two short tones.
                Thread.sleep(200);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }
            // Lepas ToneGenerator setelah selesai
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { tone.release(); } catch (Exception ignored) {}
            }, 1200);
        } catch (Exception ignored) {}
    }

    // ─── Failover watcher ───
    //   1. Diam dulu 60 detik setelah connect.
    //   2. Tiap 30 detik probe TCP ke host:port server aktif dan ke SOCKS lokal;
    //      tiap putaran ke-3 juga uji tunnel end-to-end.
    //   3. SOCKS lokal 2x gagal atau uji tunnel 2x gagal → restartCurrentServer().
    //   4. Host 3x gagal berturut-turut → tryFailover() cari server pengganti dari
    //      servers_cache lalu switchToServer() (maks. 3x per 10 menit, scan maks. tiap 5 menit).

    private void startFailoverWatcher() {
        // Stops any earlier watcher, so at most one watcher thread exists at a time.
        stopFailoverWatcher();
        if (connectedHost == null) return;
        failoverStop = false;
        failoverThread = new Thread(() -> {
            // An interrupt during the initial quiet period ends the thread without probing.
            try { Thread.sleep(60_000); } catch (InterruptedException e) { return; }
            // Timeline from connect: first probe at 90 s; two SOCKS failures can restart at 120 s;
            // three host failures reach the scan at 150 s; the tunnel test runs at ticks 3 and 6,
            // so its earliest restart is at 240 s.
            int hostFails = 0, socksFails = 0, tick = 0, tunFails = 0;
            while (!failoverStop && running) {
                try { Thread.sleep(30_000); } catch (InterruptedException e) { return; }
                if (failoverStop || !running) return;
                String host = connectedHost;
                int port = connectedPort;
                // Skipping here also skips tick++, so rounds without a host do not advance the
                // tunnel-test schedule.
                if (host == null || port <= 0) continue;
                boolean ok = probeHost(host, port);
                // The host probe can take up to 3 s, so the stop flag is checked again before
                // acting on results.
                if (failoverStop) return;
                // SOCKS lokal 10808 mati → engine bermasalah, restart
                if (!probeSocks()) {
                    socksFails++;
                    LogBuffer.log("FAILOVER", "SOCKS lokal gagal " + socksFails + "x");
                    if (socksFails >= 2) {
                        restartCurrentServer("SOCKS lokal mati");
                        return;
                    }
                } else socksFails = 0;

                // Uji tunnel end-to-end tiap putaran ke-3; 2x gagal beruntun = restart.
                tick++;
                if (tick % 3 == 0) {
                    if (!probeTunnel()) {
                        tunFails++;
                        LogBuffer.log("FAILOVER", "uji tunnel gagal " + tunFails + "x");
                        if (tunFails >= 2) {
                            restartCurrentServer("tunnel macet (tidak ada trafik)");
                            return;
                        }
                    } else tunFails = 0;
                }

                // The host check comes after the SOCKS and tunnel checks, so those can force a
                // restart even while the server still answers TCP.
                if (ok) { hostFails = 0; continue; }
                hostFails++;
                LogBuffer.log("FAILOVER", "probe gagal " + hostFails + "x: " + host + ":" + port);
                if (hostFails >= 3) {
                    // Server utama mati. Cari server pengganti.
                    hostFails = 0;
                    long now = System.currentTimeMillis();
                    // Within 5 minutes of the last scan, no scan is made and the watcher keeps
                    // going on the current server.
                    if (now - lastFailoverScan < 5 * 60_000) continue;
                    // Buang jejak > 10 menit lalu
                    while (!failoverTimes.isEmpty() && now - failoverTimes.get(0) > 600_000) {
                        failoverTimes.remove(0);
                    }
                    if (failoverTimes.size() >= 3) {
                        LogBuffer.log("FAILOVER", "batas 3x pindah/10 menit tercapai, pemantau diam");
                        continue;
                    }
                    lastFailoverScan = now;
                    // Blocks this thread while the candidates are probed one after another.
                    String bestLink = tryFailover(host, port);
                    if (bestLink == null) {
                        LogBuffer.log("FAILOVER", "tidak ada server pengganti yang merespons");
                        continue;
                    }
                    // Recorded only when a replacement was found; the return below ends this
                    // watcher, and doStart starts a new one after the switch.
                    failoverTimes.add(now);
                    switchToServer(bestLink);
                    return;
                }
            }
        });
        failoverThread.setDaemon(true);
        failoverThread.start();
    }

    private void stopFailoverWatcher() {
        // Set before the interrupt so a watcher between checks exits at its next test.
        failoverStop = true;
        Thread th = failoverThread;
        failoverThread = null;
        if (th == null) return;
        th.interrupt();
        // When the watcher itself calls stopVpn, joining would wait on its own thread, so the join
        // is skipped.
        if (th != Thread.currentThread()) {
            // Tunggu sebentar sampai thread watcher selesai
            try { th.join(1000); } catch (Exception ignored) {}
        }
    }

    private boolean probeHost(String host, int port) {
        Socket s = new Socket();
        // Protected so the probe reaches the server over the real network rather than through the
        // tunnel; 3,000 ms connect timeout. tryFailover times this call as latency.
        try { protect(s); s.connect(new InetSocketAddress(host, port), 3000); return true; }
        catch (Exception e) { return false; }
        finally { try { s.close(); } catch (Exception ignored) {} }
    }

    /** Cek SOCKS5 lokal :10808 masih menerima koneksi. */
    private boolean probeSocks() {
        Socket s = new Socket();
        // 1,000 ms timeout; only checks that the engine still listens, not that it reaches the
        // server.
        try { protect(s); s.connect(new InetSocketAddress("127.0.0.1", 10808), 1000); return true; }
        catch (Exception e) { return false; }
        finally { try { s.close(); } catch (Exception ignored) {} }
    }

    /**
     * Uji tunnel end-to-end: HTTP GET generate_204 lewat SOCKS lokal; kode 2xx/3xx = OK.
     */
    private boolean probeTunnel() {
        HttpURLConnection conn = null;
        try {
            // Going through the local SOCKS exercises the engine and the remote server together,
            // so a stuck tunnel fails here even when both TCP probes pass.
            Proxy proxy = new Proxy(Proxy.Type.SOCKS,
                new InetSocketAddress("127.0.0.1", 10808));
            URL url = new URL("http://connectivitycheck.gstatic.com/generate_204");
            conn = (HttpURLConnection) url.openConnection(proxy);
            // 5 s each for connect and read, so one test can take about 10 s.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** Scan semua server tersimpan. Return link mentah config yang merespons TCP paling cepat. */
    private String tryFailover(String excludeHost, int excludePort) {
        try {
            SharedPreferences sp = getSharedPreferences("vpnrkstore", MODE_PRIVATE);
            // Expects a JSON object whose "servers" array holds objects with a "link" field; a
            // missing cache means no replacement.
            String raw = sp.getString("servers_cache", "");
            if (raw.isEmpty()) return null;
            JSONArray arr = new JSONObject(raw).getJSONArray("servers");
            String bestLink = null;
            long bestMs = Long.MAX_VALUE;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String link = o.optString("link", "");
                if (link.isEmpty()) continue;
                VpnConfig cfg;
                // Unparseable links are skipped instead of failing the whole scan.
                try { cfg = ConfigParser.parse(link); } catch (Exception e) { continue; }
                String[] hp = hostPortOf(cfg);
                if (hp == null) continue;
                // Only an exact host and port match is excluded; the same host on another port is
                // still a candidate.
                if (hp[0].equals(excludeHost) && Integer.parseInt(hp[1]) == excludePort) continue;
                long t0 = System.currentTimeMillis();
                // Probes run one after another, each up to 3 s, so ten dead servers can take about
                // 30 s.
                boolean ok = probeHost(hp[0], Integer.parseInt(hp[1]));
                if (!ok) continue;
                long ms = System.currentTimeMillis() - t0;
                // Strict comparison keeps the earlier entry on a tie; example: times of 120, 80
                // and 80 ms select the second server.
                if (ms < bestMs) { bestMs = ms; bestLink = link; }
            }
            return bestLink;
        } catch (Exception e) {
            LogBuffer.log("FAILOVER", "scan gagal: " + e.getMessage());
            return null;
        }
    }

    /** Save config pilihan baru lalu restart VPN. Dipanggil dari watcher thread. */
    private void switchToServer(String link) {
        try {
            // Parsing and saving before stopping means a bad link fails here while the current
            // session is still up.
            VpnConfig cfg = ConfigParser.parse(link);
            String newId = ConfigStore.save(this, cfg);
            // Saved as the selected server so later silent reconnects and sticky restarts use the
            // new server.
            getSharedPreferences("vpnrkstore", MODE_PRIVATE).edit().putString("selected_link", link).apply();
            // Shown by doStart in the notification in place of the spoken message.
            pendingFailoverAnnouncement = "Pindah server otomatis ke " + cfg.remark;
            failoverSwitching = true; // stopVpn ini milik failover: tanpa laporan, ucapan, dan stopSelf
            stopVpn();
            // Bersihkan status interrupt (dari stopFailoverWatcher) sebelum sleep
            Thread.interrupted();
            Thread.sleep(1200);
            // Goes through onStartCommand; stopVpn has set running to false, so this CONNECT is
            // accepted, and the quiet extra keeps it silent.
            Intent si = new Intent(this, VpnRkStoreService.class)
                .setAction(ACTION_CONNECT)
                .putExtra(EXTRA_CONFIG_ID, newId)
                .putExtra(EXTRA_QUIET, true);
            // startForegroundService is required for starting services from the background on O
            // and later; startVpn then calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(si);
            else startService(si);
        } catch (Exception e) {
            LogBuffer.log("FAILOVER", "pindah gagal: " + e.getMessage());
            failoverSwitching = false;
            stopSelf();
        }
    }

    // ─── Foreground / notification ───
    private void startForegroundWithNotification(String text) {
        // Id 1 is shared with updateSpeedNotification, so speed updates replace this notification
        // rather than adding one.
        Notification n = buildNotification(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground service type is passed explicitly as special use.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
    }

    private Notification buildNotification(String text) {
        // Sekali per proses: hapus saluran lama "vpnrkstore", buat saluran "netrkstore".
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Done only on the first call in each service instance; the delete sits inside try so
        // failures are ignored.
        if (!notifChannelReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try { nm.deleteNotificationChannel("vpnrkstore"); } catch (Exception ignored) {}
                // Low importance keeps the persistent notification silent.
                NotificationChannel ch = new NotificationChannel("netrkstore", "NET RK STORE", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(ch);
            }
            notifChannelReady = true;
        }

        // Tombol 'Berhenti' mengirim ACTION_DISCONNECT ke service
        Intent off = new Intent(this, VpnRkStoreService.class).setAction(ACTION_DISCONNECT);
        // Request code 1 keeps this service PendingIntent separate from other PendingIntents of
        // the app.
        PendingIntent offPi = PendingIntent.getService(this, 1, off,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        // Channels exist from O; older versions use the deprecated builder without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, "netrkstore");
        } else {
            //noinspection deprecation
            b = new Notification.Builder(this);
        }
        b.setContentTitle("NET RK STORE")
         .setContentText(text)
         .setSmallIcon(R.mipmap.ic_launcher)
         .addAction((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Notification.Action.Builder(null, "Berhenti", offPi)
                 : new Notification.Action.Builder(0, "Berhenti", offPi)).build());
        return b.build();
    }

    // ─── Kecepatan tiap 10 detik di notifikasi ───
    private void startSpeedLoop() {
        // Clears any earlier loop so only one runnable reposts itself.
        stopSpeedLoop();
        if (speedHandler == null) speedHandler = new Handler(Looper.getMainLooper());
        // The baseline starts at the current totals, so the first figure covers only this session.
        lastUp = bytesUp; lastDown = bytesDown; lastSpeedMs = System.currentTimeMillis();
        speedRunnable = new Runnable() {
            @Override public void run() {
                // Returning without reposting ends the loop once disconnected.
                if (!running) return;
                long now = System.currentTimeMillis();
                long dt = now - lastSpeedMs;
                // Guards against division by zero if the clock has not moved or went back.
                if (dt <= 0) dt = 1;
                // Example: 5,120,000 bytes in 10,000 ms gives 5,120,000 × 1000 / 10,000 = 512,000
                // B/s, which fmtSpeed shows as "500.0 KB/s".
                long up = (bytesUp - lastUp) * 1000 / dt;
                long down = (bytesDown - lastDown) * 1000 / dt;
                StatsStore.add(VpnRkStoreService.this, bytesUp - lastUp, bytesDown - lastDown);
                lastUp = bytesUp; lastDown = bytesDown; lastSpeedMs = now;
                updateSpeedNotification(up, down);
                speedHandler.postDelayed(this, 10_000);
            }
        };
        speedHandler.postDelayed(speedRunnable, 10_000);
    }

    private void stopSpeedLoop() {
        if (speedHandler != null && speedRunnable != null) speedHandler.removeCallbacks(speedRunnable);
        speedRunnable = null;
    }

    private void updateSpeedNotification(long upBps, long downBps) {
        try {
            String text = "Tersambung — " + connectedRemark + "  |  ↑ " + fmtSpeed(upBps) + "  ↓ " + fmtSpeed(downBps);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reposts under id 1, replacing the foreground notification text.
            if (nm != null) nm.notify(1, buildNotification(text));
        } catch (Exception ignored) {}
    }

    private static String fmtSpeed(long bps) {
        // Example: 1,536 B/s is at least 1,024, so it prints 1536 / 1024 = "1.5 KB/s"; Locale.US
        // keeps the decimal point a dot.
        if (bps < 1024) return bps + " B/s";
        if (bps < 1024 * 1024) return String.format(Locale.US, "%.1f KB/s", bps / 1024.0);
        return String.format(Locale.US, "%.1f MB/s", bps / (1024.0 * 1024.0));
    }

    // ─── Laporan "connected" ke panel tiap 60 detik ───
    private void startConnLoop() {
        // Clears any earlier loop; the first "connected" report comes from doStart, and this loop
        // repeats it every 60 s.
        stopConnLoop();
        if (connHandler == null) connHandler = new Handler(Looper.getMainLooper());
        connRunnable = new Runnable() {
            @Override public void run() {
                // Stops reposting once running is false; stopConnLoop also removes the pending
                // runnable.
                if (!running) return;
                ConnReport.post(VpnRkStoreService.this, "connected", connectedRemark);
                connHandler.postDelayed(this, 60_000);
            }
        };
        connHandler.postDelayed(connRunnable, 60_000);
    }

    private void stopConnLoop() {
        // Removes only the currently stored runnable; it is cleared so a later start builds a
        // fresh one.
        if (connHandler != null && connRunnable != null) connHandler.removeCallbacks(connRunnable);
        connRunnable = null;
    }

}
