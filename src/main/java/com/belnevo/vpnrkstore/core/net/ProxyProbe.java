package com.belnevo.vpnrkstore.core.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Handshake proxy HTTP (CONNECT) dan SOCKS5 atas koneksi TCP yang sudah ada,
 * plus probing port lokal untuk menebak jenis proxy.
 */
public final class ProxyProbe {

    private ProxyProbe() {}

    public static final String TYPE_HTTP = "HTTP";
    public static final String TYPE_SOCKS5 = "SOCKS5";

    public static final int[] COMMON_PORTS = {8080, 3128, 8888, 1080, 10808, 10809};

    // ---------- HTTP CONNECT ----------

    /** Handshake CONNECT → sukses bila proxy membalas 200. */
    public static void httpConnect(Socket s, String host, int port, int timeoutMs)
            throws IOException {
        s.setSoTimeout(timeoutMs);
        try {
            httpConnectStreams(s.getInputStream(), s.getOutputStream(), host, port);
        } finally {
            try { s.setSoTimeout(0); } catch (IOException ignore) {}
        }
    }

    public static void httpConnectStreams(InputStream in, OutputStream out,
                                          String host, int port) throws IOException {
        String req = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n"
                + "Host: " + host + ":" + port + "\r\n"
                + "Proxy-Connection: Keep-Alive\r\n\r\n";
        out.write(req.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        String status = readHttpHead(in);
        if (!status.startsWith("HTTP/") || !status.contains(" 200 ")) {
            throw new IOException("Proxy menolak CONNECT: " + firstLine(status));
        }
    }

    // ---------- SOCKS5 ----------

    /** Handshake SOCKS5 (no-auth) + CONNECT host:port. */
    public static void socks5Handshake(Socket s, String host, int port, int timeoutMs)
            throws IOException {
        s.setSoTimeout(timeoutMs);
        try {
            socks5HandshakeStreams(s.getInputStream(), s.getOutputStream(), host, port);
        } finally {
            try { s.setSoTimeout(0); } catch (IOException ignore) {}
        }
    }

    public static void socks5HandshakeStreams(InputStream in, OutputStream out,
                                              String host, int port) throws IOException {
        out.write(new byte[]{5, 1, 0});
        out.flush();
        byte[] reply = readN(in, 2);
        if (reply[0] != 5 || reply[1] != 0) throw new IOException("SOCKS5 ditolak");

        // CONNECT ke IPv4 host
        String[] oct = host.split("\\.");
        if (oct.length != 4) throw new IOException("SOCKS5 butuh IPv4");
        byte[] req = new byte[10];
        req[0] = 5;
        req[1] = 1;   // CONNECT
        req[2] = 0;
        req[3] = 1;   // IPv4
        for (int i = 0; i < 4; i++) req[4 + i] = (byte) Integer.parseInt(oct[i]);
        req[8] = (byte) (port >> 8);
        req[9] = (byte) port;
        out.write(req);
        out.flush();
        byte[] resp = readN(in, 10);
        if (resp[0] != 5 || resp[1] != 0) throw new IOException("SOCKS5 CONNECT gagal");
    }

    // ---------- probing lokal ----------

    /**
     * Coba sapa 1 port lokal dan tentukan jenis proxy-nya.
     * @return "HTTP", "SOCKS5", atau null (bukan proxy / tertutup)
     */
    public static String probePort(String ip, int port) {
        // coba HTTP CONNECT dulu
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), 1500);
            s.setSoTimeout(1500);
            // sonda CONNECT ke host arbitrer; 200 = proxy HTTP valid.
            OutputStream out = s.getOutputStream();
            String req = "CONNECT 8.8.8.8:80 HTTP/1.1\r\nHost: 8.8.8.8:80\r\n\r\n";
            out.write(req.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = readHttpHead(s.getInputStream());
            if (status.startsWith("HTTP/") && status.contains(" 200 ")) return TYPE_HTTP;
        } catch (IOException ignore) {
        } finally {
            closeQuiet(s);
        }
        // coba SOCKS5
        s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), 1500);
            s.setSoTimeout(1500);
            OutputStream out = s.getOutputStream();
            out.write(new byte[]{5, 1, 0});
            out.flush();
            byte[] resp = readN(s.getInputStream(), 2);
            if (resp[0] == 5 && resp[1] == 0) return TYPE_SOCKS5;
        } catch (IOException ignore) {
        } finally {
            closeQuiet(s);
        }
        return null;
    }

    /**
     * Sweep parallel atas kandidat port dalam batas waktu total.
     * @return port pertama yang terbukti proxy, atau null.
     */
    public static Result findProxy(final String ip, int[] ports, long maxMs) {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(ports.length, 8)));
        try {
            List<Future<Result>> futs = new ArrayList<Future<Result>>();
            for (final int p : ports) {
                futs.add(pool.submit(new Callable<Result>() {
                    @Override public Result call() {
                        String type = probePort(ip, p);
                        return type == null ? null : new Result(p, type);
                    }
                }));
            }
            long deadline = System.currentTimeMillis() + maxMs;
            for (Future<Result> f : futs) {
                long remain = deadline - System.currentTimeMillis();
                if (remain <= 0) break;
                try {
                    Result r = f.get(remain, TimeUnit.MILLISECONDS);
                    if (r != null) {
                        for (Future<Result> g : futs) g.cancel(true);
                        return r;
                    }
                } catch (Exception ignore) {}
            }
            return null;
        } finally {
            pool.shutdownNow();
        }
    }

    public static class Result {
        public final int port;
        public final String type;
        public Result(int port, String type) { this.port = port; this.type = type; }
    }

    // ---------- util stream ----------

    private static String readHttpHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int prev3 = 0, prev2 = 0, prev1 = 0, cur;
        while ((cur = in.read()) >= 0) {
            buf.write(cur);
            if (cur == '\n' && prev1 == '\r' && prev2 == '\n' && prev3 == '\r') break;
            prev3 = prev2; prev2 = prev1; prev1 = cur;
            if (buf.size() > 8192) break;
        }
        return new String(buf.toByteArray(), StandardCharsets.US_ASCII);
    }

    private static String firstLine(String head) {
        int i = head.indexOf("\r\n");
        return i >= 0 ? head.substring(0, i) : head;
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("EOF saat handshake proxy");
            off += r;
        }
        return b;
    }

    private static void closeQuiet(Socket s) {
        try { s.close(); } catch (IOException ignore) {}
    }
}
