/*
 * Runs an HTTP forward proxy on port 8080 on all interfaces, handling each client on a daemon
 * thread that opens a TCP socket to the configured SOCKS5 backend. serveStreams reads one request
 * head, parses the target host and port, and has the opener do a SOCKS5 handshake for that target
 * over the backend socket. CONNECT requests get a 200 reply followed by a raw tunnel; other
 * methods have their head forwarded unchanged. Socks5Server.relayStreams then copies bytes both
 * ways. The static serveStreams, parseRequest and readHead work on any streams, given an
 * UpstreamOpener.
 */
package com.belnevo.vpnrkstore.core.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * HTTP proxy (forward proxy) di port 8080, diteruskan ke backend SOCKS5.
 *
 * Mendukung:
 *  - CONNECT host:port  → HTTPS tunneling
 *  - GET/POST/etc http://host/path → forward langsung
 *  - GET/POST/etc /path (origin-form, dengan Host: header)
 *
 * Hostname tidak di-resolve lokal; diteruskan apa adanya ke SOCKS5.
 */
public class TetherProxy {

    public static final int LISTEN_PORT = 8080;

    /** Factory ke upstream untuk host + port target. */
    public interface UpstreamOpener {
        /**
         * Returns streams already connected to the target; an IOException here becomes a 502
         * reply.
         */
        Socks5Server.StreamPair open(String host, int port) throws IOException;
    }

    private final String socksHost;
    private final int socksPort;
    private ServerSocket server;
    private Thread acceptThread;
    private volatile boolean running;

    public TetherProxy(String socksHost, int socksPort) {
        this.socksHost = socksHost;
        this.socksPort = socksPort;
    }

    public void start() throws IOException {
        server = new ServerSocket(LISTEN_PORT, 50, InetAddress.getByName("0.0.0.0"));
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        // stop closes the server socket, which makes accept throw; running is
                        // false by then, so nothing is printed.
                        final Socket s = server.accept();
                        Thread t = new Thread(new Runnable() {
                            public void run() { handle(s); }
                        });
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        if (running) e.printStackTrace();
                    }
                }
            }
        });
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
    }

    /**
     * Reports only the flag: true from start until stop.
     */
    public boolean isRunning() { return running; }

    /** Parsed HTTP request line + host. */
    public static class Request {
        public String method;       // GET, POST, CONNECT, ...
        public String host;
        public int port;            // default 80
        public boolean connect;     // true untuk CONNECT tunneling
        /**
         * Forwarded unchanged upstream for non-CONNECT requests.
         */
        public byte[] rawHead;      // bytes dari awal sampai \r\n\r\n inklusif
    }

    /**
     * Parse request line + host dari head HTTP.
     * Throws IOException kalau request invalid.
     */
    public static Request parseRequest(byte[] rawHead) throws IOException {
        // ISO-8859-1 maps each byte to one char, so string positions match byte positions.
        String head = new String(rawHead, "ISO-8859-1");
        int eol = head.indexOf("\r\n");
        if (eol < 0) throw new IOException("request tanpa CRLF");
        String firstLine = head.substring(0, eol);
        // A limit of 3 keeps the HTTP version in the third part; only method and target are
        // required.
        String[] parts = firstLine.split(" ", 3);
        if (parts.length < 2) throw new IOException("request line invalid");
        Request r = new Request();
        // Upper-casing makes a lowercase "connect" count as CONNECT.
        r.method = parts[0].toUpperCase();
        r.rawHead = rawHead;
        String target = parts[1];

        if ("CONNECT".equals(r.method)) {
            r.connect = true;
            // target = "host:port"
            int colon = target.lastIndexOf(':');
            if (colon < 0) throw new IOException("CONNECT tanpa port");
            // Splitting at the last colon handles colons inside the host: "[::1]:443" gives host
            // "[::1]" and port 443; a non-numeric port throws NumberFormatException, which
            // serveStreams turns into a 400.
            r.host = target.substring(0, colon);
            r.port = Integer.parseInt(target.substring(colon + 1));
        } else if (target.regionMatches(true, 0, "http://", 0, 7)) {
            // Non-CONNECT, absolute-URI
            String rest = target.substring(7);
            int slash = rest.indexOf('/');
            String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
            int colon = hostPort.lastIndexOf(':');
            if (colon >= 0) {
                r.host = hostPort.substring(0, colon);
                r.port = Integer.parseInt(hostPort.substring(colon + 1));
            } else {
                r.host = hostPort;
                r.port = 80;
            }
        } else {
            // origin-form: pakai Host header
            r.host = headerValue(head, "host");
            if (r.host == null) throw new IOException("tanpa header Host");
            // "Host: example.com:8443" gives port 8443; a Host without a colon defaults to 80.
            int colon = r.host.lastIndexOf(':');
            if (colon >= 0) {
                r.port = Integer.parseInt(r.host.substring(colon + 1));
                r.host = r.host.substring(0, colon);
            } else {
                r.port = 80;
            }
        }
        // Rejects an empty host, as from "CONNECT :443".
        if (r.host.isEmpty()) throw new IOException("host kosong");
        return r;
    }

    private static String headerValue(String head, String name) {
        String[] lines = head.split("\r\n");
        // Starts at 1 to skip the request line; the first matching header wins, and colon > 0
        // skips lines that begin with a colon.
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                String k = lines[i].substring(0, colon).trim();
                if (k.equalsIgnoreCase(name)) {
                    return lines[i].substring(colon + 1).trim();
                }
            }
        }
        return null;
    }

    private void handle(Socket client) {
        try {
            // The 15-second timeout bounds reading the request head; the opener clears it before
            // relaying.
            client.setSoTimeout(15_000);
            // The backend socket is opened before the head is read, so even requests later
            // rejected with 400 connect to the backend.
            final Socket up = new Socket(socksHost, socksPort);
            UpstreamOpener opener = new UpstreamOpener() {
                @Override public Socks5Server.StreamPair open(String host, int port) throws IOException {
                    client.setSoTimeout(0);  // head sudah terbaca: relay boleh diam lama
                    // The hostname is passed to the backend as parsed, without local resolution.
                    ProxyProbe.socks5HandshakeStreams(
                            up.getInputStream(), up.getOutputStream(), host, port);
                    return new Socks5Server.StreamPair(up.getInputStream(), up.getOutputStream());
                }
            };
            try {
                serveStreams(client.getInputStream(), client.getOutputStream(), opener);
            } finally {
                // Runs after the relay returns or any step fails, closing both sockets.
                try { up.close(); } catch (IOException ignored) {}
                try { client.close(); } catch (IOException ignored) {}
            }
        } catch (IOException e) {
            // Reached when the backend socket could not be created; only the client needs closing.
            try { client.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Read one HTTP request from `in`, open upstream via opener, relay
     * bidirectionally. Returns true on success.
     */
    public static boolean serveStreams(InputStream in, OutputStream out, UpstreamOpener opener)
            throws IOException {
        // readHead failures (end of stream, oversize head) propagate as IOException with no HTTP
        // reply.
        byte[] head = readHead(in);
        Request req;
        try {
            req = parseRequest(head);
        } catch (IOException | NumberFormatException e) {
            out.write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            return false;
        }

        Socks5Server.StreamPair up;
        try {
            up = opener.open(req.host, req.port);
        } catch (IOException e) {
            out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            return false;
        }

        if (req.connect) {
            // HTTPS tunneling: balas 200 lalu langsung relay.
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
        } else {
            // HTTP plain: kirim raw head ke upstream.
            up.out.write(req.rawHead);
            up.out.flush();
        }
        // Blocks until the client side finishes.
        Socks5Server.relayStreams(in, out, up);
        return true;
    }

    /**
     * Read exactly until \r\n\r\n. Max head size = 64KB.
     */
    static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // ring buffer 4 byte terakhir untuk mendeteksi \r\n\r\n
        int[] lastFour = new int[4];
        int count = 0;
        while ((b = in.read()) >= 0) {
            out.write(b);
            // Slot count % 4 takes each new byte, so the last four bytes sit at (count-4)%4
            // through (count-1)%4: with count 10, slots 2, 3, 0, 1, in that order.
            lastFour[count % 4] = b;
            count++;
            if (count >= 4) {
                if (lastFour[(count - 4) % 4] == '\r'
                        && lastFour[(count - 3) % 4] == '\n'
                        && lastFour[(count - 2) % 4] == '\r'
                        && lastFour[(count - 1) % 4] == '\n') {
                    // Reading one byte at a time means nothing past the blank line is consumed,
                    // leaving any body in the stream for the relay; the result includes the
                    // terminator.
                    return out.toByteArray();
                }
            }
            // Checked after each byte, so a head still unterminated at 65,537 bytes fails.
            if (out.size() > 64 * 1024) {
                throw new IOException("head terlalu besar");
            }
        }
        throw new IOException("EOF saat baca head");
    }
}
