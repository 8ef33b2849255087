package com.belnevo.vpnrkstore;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.belnevo.vpnrkstore.core.config.SshConfig;
import com.belnevo.vpnrkstore.core.net.Socks5Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshManager {
    private static final String TAG = "SshManager";
    private Session session;
    private Socks5Server socks;

    /** Sambung SSH lalu buka SOCKS5 lokal di 127.0.0.1:10808. */
    public void start(Context ctx, SshConfig cfg) throws Exception {
        JSch jsch = new JSch();
        // kunci host disimpan saat sambung pertama; sambungan berikutnya harus kunci yang sama
        File knownHosts = new File(ctx.getFilesDir(), "ssh_known_hosts");
        knownHosts.createNewFile();
        jsch.setKnownHosts(knownHosts.getAbsolutePath());
        // Looks up a stored key under the name the known-hosts file uses: the bare host for port
        // 22, otherwise "[host]:port". For example, host h on port 2222 is looked up as
        // "[h]:2222".
        HostKey[] known = jsch.getHostKeyRepository().getHostKey(cfg.port == 22 ? cfg.host : "[" + cfg.host + "]:" + cfg.port, null);
        session = jsch.getSession(cfg.username, cfg.host, cfg.port);
        session.setPassword(cfg.password);
        // Strict checking is turned on only when a key for this host is already recorded, so a
        // different key then makes connect fail. With none recorded it is off and the presented
        // key is accepted.
        session.setConfig("StrictHostKeyChecking", known != null && known.length > 0 ? "yes" : "no");
        // kompresi paket data SSH di kedua arah
        session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
        session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
        // keepalive: ping tiap 15 dtk
        try { session.setServerAliveInterval(15000); } catch (Exception ignored) {}
        // timeout baca 30 dtk
        try { session.setTimeout(30000); } catch (Exception ignored) {}

        Log.i(TAG, "menghubungkan SSH ke " + cfg.host + ":" + cfg.port);
        LogBuffer.log("SSH", "connect ke " + cfg.host + ":" + cfg.port + " user=" + cfg.username);
        // Blocks up to 30 s for the TCP connect, key exchange and password login, and any of these
        // failing throws from here.
        session.connect(30_000);
        if (!session.isConnected()) throw new IOException("SSH tidak tersambung");
        Log.i(TAG, "SSH tersambung");

        // The anonymous factory below uses this final copy, so it keeps referring to this session
        // even after stop clears the field.
        final Session sess = session;
        socks = new Socks5Server(new Socks5Server.ChannelFactory() {
            @Override
            public Socks5Server.StreamPair open(String host, int port) throws IOException {
                try {
                    ChannelDirectTCPIP ch = (ChannelDirectTCPIP) sess.openChannel("direct-tcpip");
                    ch.setHost(host);
                    ch.setPort(port);
                    // The originator address and port are sent in the direct-tcpip request and
                    // describe the local end, not the target host:port.
                    ch.setOrgIPAddress("127.0.0.1");
                    ch.setOrgPort(0);
                    // Waits up to 15 s for the server to open the channel to the requested host
                    // and port.
                    ch.connect(15_000);
                    final InputStream in = ch.getInputStream();
                    final OutputStream out = ch.getOutputStream();
                    // menutup stream keluar juga memutus channel
                    return new Socks5Server.StreamPair(in, new OutputStream() {
                        @Override public void write(int b) throws IOException { out.write(b); }
                        @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
                        @Override public void flush() throws IOException { out.flush(); }
                        // Each close runs in its own try, so a failing stream close still
                        // disconnects the channel.
                        @Override public void close() throws IOException {
                            try { out.close(); } catch (IOException ignored) {}
                            try { ch.disconnect(); } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    // Any failure, such as a refused channel, reaches the SOCKS server as an
                    // IOException that keeps only the original message.
                    throw new IOException("direct-tcpip gagal: " + e.getMessage());
                }
            }
        });
        socks.start("127.0.0.1", 10808);
        Log.i(TAG, "SOCKS5 SSH jalan di 127.0.0.1:10808");
    }

    /**
     * Stops the proxy first, then the SSH session. Each step swallows its own errors so one
     * failure cannot skip the other, and clearing both fields makes isAlive report false.
     */
    public void stop() {
        try { if (socks != null) socks.stop(); } catch (Exception ignored) {}
        try { if (session != null) session.disconnect(); } catch (Exception ignored) {}
        socks = null; session = null;
    }

    /**
     * Reflects only the SSH session; the SOCKS server's state is not checked.
     */
    public boolean isAlive() {
        return session != null && session.isConnected();
    }
}
