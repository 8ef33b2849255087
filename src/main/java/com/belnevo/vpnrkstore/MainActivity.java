/*
 * The main screen: the panel's server list, selecting and connecting, ping and fastest-server
 * probes, the hotspot proxy help, the panel's package check, motivation line and purchase page, the
 * log, the battery exemption and the usage counters. Network work runs on a new thread and posts
 * its result back to the UI thread; the status line follows VpnRkStoreService once a second.
 */
package com.belnevo.vpnrkstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.vpnrkstore.core.config.ConfigParser;
import com.belnevo.vpnrkstore.core.config.VpnConfig;
import com.belnevo.vpnrkstore.core.net.ProxyProbe;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Layar utama: daftar server dari panel, sambung/putus, ping, server tercepat, bantuan proxy
 * hotspot, cek paket, motivasi, info log, beli, baterai, pemakaian.
 */
public class MainActivity extends Activity {

    /** Alamat panel bawaan; bisa diganti lewat preferensi "panel_url". */
    public static final String PANEL_URL = "https://panel.example/vpn/";
    private static final int REQ_VPN = 1;
    private static final String UA = "NETRKStore/1.12";

    private final Handler handler = new Handler();
    private final List<String> links = new ArrayList<String>();
    private final List<VpnConfig> configs = new ArrayList<VpnConfig>();
    private ArrayAdapter<VpnConfig> adapter;
    private SharedPreferences sp;
    private TextView tvStatus, tvServer, tvPing, tvPengumuman, tvUsage, tvStats;
    private View cardPengumuman;
    private Button btnConnect;

    /** Semua URL panel dibangun dari satu pengaturan ini. */
    public static String panelUrl(Context ctx) {
        return ctx.getSharedPreferences("vpnrkstore", Context.MODE_PRIVATE).getString("panel_url", PANEL_URL);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = getSharedPreferences("vpnrkstore", Context.MODE_PRIVATE);
        LogBuffer.init(new java.io.File(getFilesDir(), "vpnrkstore.log"));

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvServer = (TextView) findViewById(R.id.tvServer);
        tvPing = (TextView) findViewById(R.id.tvPing);
        tvPengumuman = (TextView) findViewById(R.id.tvPengumuman);
        tvUsage = (TextView) findViewById(R.id.tvUsage);
        tvStats = (TextView) findViewById(R.id.tvStats);
        cardPengumuman = findViewById(R.id.cardPengumuman);
        btnConnect = (Button) findViewById(R.id.btnConnect);

        ListView lv = (ListView) findViewById(R.id.lvServers);
        adapter = new ArrayAdapter<VpnConfig>(this, android.R.layout.simple_list_item_1, configs) {
            @Override public View getView(int pos, View convert, ViewGroup parent) {
                TextView tv = (TextView) super.getView(pos, convert, parent);
                String proto = getItem(pos).protocol();
                tv.setTextColor(getResources().getColor(proto.equals("ssh") ? R.color.ssh
                        : proto.equals("vmess") ? R.color.vmess : proto.equals("vless") ? R.color.vless : R.color.text));
                return tv;
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) { select(links.get(pos)); }
        });
        showServers(sp.getString("servers_cache", ""));
        String sel = sp.getString("selected_link", "");
        if (!sel.isEmpty()) select(sel);

        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { refresh(); }
        });
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleConnect(); }
        });
        findViewById(R.id.btnPing).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { ping(); }
        });
        findViewById(R.id.btnFastest).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fastest(); }
        });
        findViewById(R.id.btnProxy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { proxyHelp(); }
        });
        findViewById(R.id.btnCekPaket).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { cekPaket(); }
        });
        findViewById(R.id.btnMotivasi).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { motivasi(); }
        });
        findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { info(); }
        });
        findViewById(R.id.btnBeli).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(panelUrl(MainActivity.this) + "beli.php")));
            }
        });
        findViewById(R.id.btnBaterai).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) { toast("Pengaturan baterai tidak tersedia"); }
            }
        });
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            tvStatus.setText(VpnRkStoreService.statusText);
            btnConnect.setText(VpnRkStoreService.running ? "Putuskan" : "Sambungkan");
            tvUsage.setText("Sesi: \u2191 " + StatsStore.fmt(VpnRkStoreService.bytesUp)
                    + "  \u2193 " + StatsStore.fmt(VpnRkStoreService.bytesDown));
            tvStats.setText(StatsStore.text(MainActivity.this));
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onResume() { super.onResume(); handler.post(tick); }

    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(tick); }

    // ─── Daftar server ───
    private void refresh() {
        toast("Memuat server...");
        background(new Runnable() { @Override public void run() {
            try {
                final String raw = PanelFetch.fetch(panelUrl(MainActivity.this) + "servers.php", UA);
                new JSONObject(raw).getJSONArray("servers");
                sp.edit().putString("servers_cache", raw).apply();
                runOnUiThread(new Runnable() { @Override public void run() {
                    showServers(raw);
                    toast(links.size() + " server dimuat");
                }});
            } catch (Exception e) {
                LogBuffer.log("MAIN", "refresh gagal: " + e.getMessage());
                toastLater("Gagal memuat server: " + e.getMessage());
            }
        }});
    }

    /** Isi daftar dari JSON panel {"servers":[{"link":…}],"pengumuman":…}; link rusak dilewati. */
    private void showServers(String raw) {
        links.clear();
        configs.clear();
        String pengumuman = "";
        try {
            JSONObject root = new JSONObject(raw);
            pengumuman = root.optString("pengumuman", "");
            JSONArray arr = root.getJSONArray("servers");
            for (int i = 0; i < arr.length(); i++) {
                String link = arr.getJSONObject(i).optString("link", "");
                try { configs.add(ConfigParser.parse(link)); links.add(link); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        tvPengumuman.setText(pengumuman);
        cardPengumuman.setVisibility(pengumuman.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private void select(String link) {
        try {
            VpnConfig cfg = ConfigParser.parse(link);
            sp.edit().putString("selected_link", link).apply();
            tvServer.setText("Server: " + cfg);
            tvPing.setText("");
        } catch (Exception e) {
            toast("Link server tidak valid");
        }
    }

    private VpnConfig selected() {
        try { return ConfigParser.parse(sp.getString("selected_link", "")); } catch (Exception e) { return null; }
    }

    // ─── Sambung / putus ───
    private void toggleConnect() {
        if (VpnRkStoreService.running) {
            startService(new Intent(this, VpnRkStoreService.class).setAction(VpnRkStoreService.ACTION_DISCONNECT));
            return;
        }
        if (selected() == null) { toast("Pilih server dulu"); return; }
        Intent perm = VpnService.prepare(this);
        if (perm != null) startActivityForResult(perm, REQ_VPN);
        else onActivityResult(REQ_VPN, RESULT_OK, null);
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req != REQ_VPN) return;
        if (result != RESULT_OK) { toast("Izin VPN ditolak"); return; }
        VpnConfig cfg = selected();
        if (cfg == null) { toast("Pilih server dulu"); return; }
        String old = ConfigStore.getActive(this);
        if (old != null) ConfigStore.delete(this, old);
        String id = ConfigStore.save(this, cfg);
        ConfigStore.setActive(this, id);
        startService(new Intent(this, VpnRkStoreService.class).setAction(VpnRkStoreService.ACTION_CONNECT)
                .putExtra(VpnRkStoreService.EXTRA_CONFIG_ID, id));
    }

    // ─── Ping & tercepat ───
    /** Waktu TCP connect dalam ms, atau -1 kalau gagal. */
    private static long tcpPing(VpnConfig cfg) {
        String[] hp = VpnRkStoreService.hostPortOf(cfg);
        if (hp == null) return -1;
        Socket s = new Socket();
        try {
            VpnRkStoreService.protectSocket(s);
            long t0 = System.currentTimeMillis();
            s.connect(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])), 3000);
            return System.currentTimeMillis() - t0;
        } catch (Exception e) {
            return -1;
        } finally {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    private void ping() {
        final VpnConfig cfg = selected();
        if (cfg == null) { toast("Pilih server dulu"); return; }
        tvPing.setText("Ping...");
        background(new Runnable() { @Override public void run() {
            final long ms = tcpPing(cfg);
            runOnUiThread(new Runnable() { @Override public void run() {
                tvPing.setText(ms < 0 ? "Ping: gagal" : "Ping: " + ms + " ms");
            }});
        }});
    }

    private void fastest() {
        if (links.isEmpty()) { toast("Daftar server kosong, tekan Refresh"); return; }
        final List<String> ls = new ArrayList<String>(links);
        final List<VpnConfig> cs = new ArrayList<VpnConfig>(configs);
        toast("Mencari server tercepat...");
        background(new Runnable() { @Override public void run() {
            int best = -1;
            long bestMs = Long.MAX_VALUE;
            for (int i = 0; i < cs.size(); i++) {
                long ms = tcpPing(cs.get(i));
                if (ms >= 0 && ms < bestMs) { bestMs = ms; best = i; }
            }
            final int b = best;
            final long m = bestMs;
            runOnUiThread(new Runnable() { @Override public void run() {
                if (b < 0) { toast("Tidak ada server yang merespons"); return; }
                select(ls.get(b));
                tvPing.setText("Ping: " + m + " ms");
            }});
        }});
    }

    // ─── Bantuan proxy hotspot ───
    private void proxyHelp() {
        background(new Runnable() { @Override public void run() {
            ProxyProbe.Result r = ProxyProbe.findProxy("127.0.0.1", ProxyProbe.COMMON_PORTS, 5000);
            final String msg;
            if (r == null) {
                msg = "Tidak ada proxy yang aktif. Sambungkan VPN dulu.";
            } else {
                StringBuilder sb = new StringBuilder("Proxy " + r.type + " aktif di port " + r.port
                        + ".\nDi perangkat klien isi proxy:");
                for (String ip : localAddresses()) sb.append("\n  ").append(ip).append(" : ").append(r.port);
                msg = sb.toString();
            }
            runOnUiThread(new Runnable() { @Override public void run() { dialog("Proxy Hotspot", msg); }});
        }});
    }

    private static List<String> localAddresses() {
        List<String> out = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) out.add(a.getHostAddress());
        } catch (Exception ignored) {}
        return out;
    }

    // ─── Panel ───
    private void cekPaket() {
        final String link = sp.getString("selected_link", "");
        if (link.isEmpty()) { toast("Pilih server dulu"); return; }
        final String instId = ConnReport.installId(this);
        background(new Runnable() { @Override public void run() {
            String msg;
            try {
                String json = new JSONObject().put("install_id", instId).put("link", link).toString();
                msg = PanelFetch.postJson(panelUrl(MainActivity.this) + "cek_paket.php", json, UA);
            } catch (Exception e) {
                msg = "Gagal cek paket: " + e.getMessage();
            }
            final String m = msg;
            runOnUiThread(new Runnable() { @Override public void run() { dialog("Cek Paket", m); }});
        }});
    }

    private void motivasi() {
        background(new Runnable() { @Override public void run() {
            String msg;
            try { msg = PanelFetch.fetch(panelUrl(MainActivity.this) + "motivasi.php", UA).trim(); }
            catch (Exception e) { msg = "Gagal memuat motivasi: " + e.getMessage(); }
            final String m = msg;
            runOnUiThread(new Runnable() { @Override public void run() { dialog("Motivasi", m); }});
        }});
    }

    // ─── Info & log ───
    private void info() {
        String ver = "1.12";
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        new AlertDialog.Builder(this)
                .setTitle("NET RK STORE v" + ver)
                .setMessage(LogBuffer.allText())
                .setPositiveButton("Tutup", null)
                .setNeutralButton("Hapus log", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { LogBuffer.clear(); toast("Log dihapus"); }
                })
                .show();
    }

    // ─── Helper ───
    private static void background(Runnable r) { new Thread(r).start(); }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    private void toastLater(final String msg) {
        runOnUiThread(new Runnable() { @Override public void run() { toast(msg); }});
    }

    private void dialog(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("OK", null).show();
    }
}
