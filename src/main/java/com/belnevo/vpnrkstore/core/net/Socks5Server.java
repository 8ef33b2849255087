/*
 * Runs a minimal SOCKS5 listener: a daemon accept thread hands each client to its own daemon
 * thread, which does a no-authentication greeting, parses one CONNECT request, and asks the
 * ChannelFactory for an upstream StreamPair. Once the success reply is sent, bytes are copied both
 * ways until the client side ends. handleStreams can also be driven over arbitrary streams, and
 * relayStreams, readAddress and readN are shared helpers (relayStreams is also used by
 * TetherProxy). start must run before stop or getPort mean anything, and the volatile running flag
 * is what tells the accept loop that a failed accept came from stop.
 */
package com.belnevo.vpnrkstore.core.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * SOCKS5 server (CONNECT only). Upstream dibuka lewat {@link ChannelFactory}
 * dengan host+port persis seperti yang dikirim client.
 */
public class Socks5Server {

    /** Factory: dipanggil untuk tiap CONNECT request dengan host + port target. */
    public interface ChannelFactory {
        /**
         * Called once per request, only after the address and port are fully parsed; an
         * IOException here makes the server reply with code 0x05 (connection refused) and drop the
         * client.
         */
        StreamPair open(String host, int port) throws IOException;
    }

    /**
     * Holds the two sides of an upstream; relayStreams writes client bytes into out, copies in
     * back to the client, and closes both once the client stops sending.
     */
    public static class StreamPair {
        public final InputStream in;
        public final OutputStream out;
        public StreamPair(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }

    private final ChannelFactory factory;
    private ServerSocket server;
    private Thread acceptThread;
    /**
     * Volatile so the accept thread sees the false written by stop.
     */
    private volatile boolean running;

    public Socks5Server(ChannelFactory factory) {
        this.factory = factory;
    }

    public void start(String host, int port) throws IOException {
        // Backlog 50, bound only to the given local address; with port 0 the OS picks a port,
        // which getPort then reports.
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        // Closing the server socket in stop makes accept throw; running is already
                        // false then, so nothing is printed and the loop exits.
                        final Socket client = server.accept();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                handle(client);
                            }
                        });
                        // Daemon threads, so open connections never keep the JVM alive.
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
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {}
    }

    public int getPort() {
        // Returns -1 until start has created the socket.
        return server == null ? -1 : server.getLocalPort();
    }

    private void handle(Socket client) {
        try {
            // The 15-second read timeout bounds the handshake: a silent client makes read throw,
            // which ends up in the close below.
            client.setSoTimeout(15000);
            handleStreams(client.getInputStream(), client.getOutputStream(), client);
        } catch (IOException e) {
            // Covers failures before handleStreams is entered; a second close on an already closed
            // socket has no effect.
            try { client.close(); } catch (IOException ignored) {}
        }
    }

    /** Handshake + relay di atas stream; cleanupSock (boleh null) ditutup di akhir. */
    public void handleStreams(InputStream in, OutputStream out, Socket cleanupSock) throws IOException {
        try {
            // ── Greeting ──
            int ver = in.read();
            // read returns -1 at end of stream, so nMethods < 0 catches a client that disconnects
            // right after the version byte.
            int nMethods = in.read();
            if (ver != 0x05 || nMethods < 0) throw new IOException("greeting invalid");
            // The offered methods are read and discarded; the reply 05 00 always selects no
            // authentication.
            for (int i = 0; i < nMethods; i++) in.read();  // skip method list
            out.write(new byte[]{0x05, 0x00});
            out.flush();

            // ── CONNECT request ──
            byte[] reqHead = readN(in, 4);
            // The header is VER, CMD, RSV, ATYP; only CMD 0x01 is served, anything else gets reply
            // 0x07 (command not supported) with a zero IPv4 bind address and port.
            if (reqHead[0] != 0x05 || reqHead[1] != 0x01) {
                out.write(new byte[]{0x05, 0x07, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
                out.flush();
                throw new IOException("bukan CONNECT");
            }
            int atyp = reqHead[3];
            String host = readAddress(in, atyp);
            byte[] portBuf = readN(in, 2);
            // Big-endian port: bytes 0x01 0xBB give (1 << 8) | 187 = 443.
            int port = ((portBuf[0] & 0xFF) << 8) | (portBuf[1] & 0xFF);

            StreamPair pair;
            try {
                pair = factory.open(host, port);
            } catch (IOException e) {
                // A new IOException is thrown after the failure reply, so the finally block closes
                // the client socket.
                out.write(new byte[]{0x05, 0x05, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
                out.flush();
                throw new IOException("factory gagal");
            }
            // The success reply, with a zero bind address, goes out only after the factory
            // returned, so the client cannot start sending before an upstream exists.
            out.write(new byte[]{0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
            out.flush();

            // timeout 15 dtk hanya untuk handshake; relay boleh diam lama
            if (cleanupSock != null) cleanupSock.setSoTimeout(0);
            // Blocks until the client-to-upstream copy ends; only then does the finally close the
            // socket.
            relayStreams(in, out, pair);
        } finally {
            if (cleanupSock != null) {
                try { cleanupSock.close(); } catch (IOException ignored) {}
            }
        }
    }

    /** Relay di atas Socket (tanpa read timeout). */
    private void relay(Socket client, StreamPair pair) {
        try { client.setSoTimeout(0); } catch (IOException ignored) {}
        relayStreams(safeIn(client), safeOut(client), pair);
        try { client.close(); } catch (IOException ignored) {}
    }

    private static InputStream safeIn(Socket s) {
        try { return s.getInputStream(); } catch (IOException e) { return null; }
    }
    private static OutputStream safeOut(Socket s) {
        try { return s.getOutputStream(); } catch (IOException e) { return null; }
    }

    /**
     * Relay dua arah: upstream → client di thread daemon, client → upstream
     * di thread pemanggil. Upstream ditutup setelah sisi client selesai.
     */
    static void relayStreams(final InputStream in, final OutputStream out, final StreamPair pair) {
        Thread down = new Thread(new Runnable() {
            public void run() { copy(pair.in, out, true); }
        });
        down.setDaemon(true);
        down.start();
        // Runs on the caller thread, so relayStreams returns only when the client stops sending or
        // a write fails; passing false keeps the upstream output open until the explicit closes
        // below.
        copy(in, pair.out, false);
        // Closing the upstream after the client side ends is what lets the down thread finish once
        // its read fails or reaches end of stream.
        try { pair.in.close(); } catch (IOException ignored) {}
        try { pair.out.close(); } catch (IOException ignored) {}
    }

    private static void copy(InputStream in, OutputStream out, boolean sendHalfCloseOnEof) {
        // 32 KB buffer; each chunk is flushed at once so small interactive writes are not held
        // back.
        byte[] buf = new byte[32 * 1024];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            // Only the downstream copy passes true, so the client's output is closed when the
            // upstream ends, signalling end of stream to the client.
            if (sendHalfCloseOnEof) {
                try { out.close(); } catch (IOException ignored) {}
            }
        }
    }

    public static String readAddress(InputStream in, int atyp) throws IOException {
        if (atyp == 0x01) {
            byte[] buf = readN(in, 4);
            // Masking turns signed bytes into 0–255, so byte -64 prints as 192.
            return (buf[0] & 0xFF) + "." + (buf[1] & 0xFF) + "." +
                    (buf[2] & 0xFF) + "." + (buf[3] & 0xFF);
        } else if (atyp == 0x03) {
            // The domain form is one length byte followed by that many bytes, with no terminator.
            int len = in.read();
            byte[] domain = readN(in, len);
            return new String(domain, "UTF-8");
        } else if (atyp == 0x04) {
            byte[] ip6 = readN(in, 16);
            StringBuilder sb = new StringBuilder();
            // Eight 16-bit groups are printed in hex with no padding or zero compression, so
            // loopback becomes 0:0:0:0:0:0:0:1.
            for (int i = 0; i < 16; i += 2) {
                if (i > 0) sb.append(':');
                sb.append(Integer.toHexString(((ip6[i] & 0xFF) << 8) | (ip6[i + 1] & 0xFF)));
            }
            return sb.toString();
        }
        // Any other address type ends the handshake with an IOException and no SOCKS reply.
        throw new IOException("atyp tidak didukung: " + atyp);
    }

    static byte[] readN(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            // read may return fewer bytes than requested, so the loop continues until n bytes are
            // filled; end of stream mid-field is an error, and n = 0 returns an empty array.
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new IOException("EOF");
            off += r;
        }
        return buf;
    }
}
