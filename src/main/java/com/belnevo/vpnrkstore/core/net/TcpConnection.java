/*
 * Plays the server side of one TCP connection for packets taken from a TUN device: it answers the
 * client's SYN itself, tracks sequence numbers, and writes in-order client payload to an
 * UpstreamChannel opened on a background thread by an UpstreamConnector. That same thread reads
 * upstream bytes and passes them through LockRunner to onUpstreamData, which cuts them into
 * segments written back to the TUN. Every background-thread update runs inside runLocked so it can
 * be serialized with onPacket calls made under the same lock. close is guarded against repeats,
 * closes the upstream and then runs onClose.
 */
package com.belnevo.vpnrkstore.core.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Satu koneksi TCP antara sisi client (paket dari TUN) dan sisi server (target).
 * Connect ke upstream dilakukan di thread lain lalu marshal balik lewat
 * {@link LockRunner}.
 */
public class TcpConnection {

    /**
     * Three minutes; isIdle compares it with lastActivity, which client packets and upstream
     * events both refresh.
     */
    static final long IDLE_TIMEOUT_MS = 180_000;

    /**
     * SYN_RCVD after our SYN|ACK; CLOSE_WAIT after the client's FIN; FIN_WAIT after our FIN while
     * the client is still open; LAST_ACK after our FIN that follows the client's.
     */
    private static final int SYN_RCVD   = 1;
    private static final int ESTABLISHED= 2;
    private static final int CLOSE_WAIT = 3;
    private static final int LAST_ACK   = 4;
    private static final int FIN_WAIT   = 5;

    /**
     * Largest payload per downstream segment, and the value passed to buildTcp with each SYN|ACK.
     */
    private static final int MSS = 1460;

    private final int clientIp, clientPort, serverIp, serverPort;
    private final PacketProcessor.TunWriter tun;
    private final UpstreamConnector connector;
    private final PacketProcessor.Stats stats;
    private final LockRunner lockRunner;
    private final Runnable onClose;

    /**
     * sndNxt is the next sequence number we send and rcvNxt the next client byte expected; every
     * packet built here carries both.
     */
    private long sndNxt;
    private long rcvNxt;
    private int state;

    /**
     * Holds client payload that arrives before the upstream is connected, capped just under 64 KB.
     */
    private final ByteArrayOutputStream pendingUp = new ByteArrayOutputStream();
    private boolean upstreamReady;
    private OutputStream upOut;
    private UpstreamChannel channel;

    long lastActivity;
    /**
     * Volatile because the background thread checks it outside the lock.
     */
    private volatile boolean closed;

    public interface LockRunner { void runLocked(Runnable r); }

    public TcpConnection(int clientIp, int clientPort,
                         int serverIp, int serverPort,
                         PacketProcessor.TunWriter tun,
                         UpstreamConnector connector,
                         PacketProcessor.Stats stats,
                         LockRunner lockRunner,
                         Runnable onClose) {
        this.clientIp = clientIp;
        this.clientPort = clientPort;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.tun = tun;
        this.connector = connector;
        this.stats = stats;
        this.lockRunner = lockRunner;
        this.onClose = onClose;
        this.lastActivity = System.currentTimeMillis();
    }

    public boolean isClosed() { return closed; }

    public boolean isIdle(long now) {
        // A closed connection never counts as idle; one last active 200,000 ms ago is idle, since
        // 200,000 > 180,000.
        return !closed && (now - lastActivity) > IDLE_TIMEOUT_MS;
    }

    /** Dipanggil saat SYN pertama tiba. */
    public void onSyn(long clientSeq) {
        rcvNxt = clientSeq + 1;
        // Random ISS kept as an unsigned 32-bit value; the SYN uses one sequence number on each
        // side, hence iss + 1 and clientSeq + 1.
        long iss = new Random().nextInt() & 0xFFFFFFFFL;
        sndNxt = iss + 1;
        state = SYN_RCVD;

        tun.write(IpUtil.buildTcp(serverIp, clientIp, serverPort, clientPort,
                iss, rcvNxt, IpUtil.SYN | IpUtil.ACK,
                null, 0, 0, MSS));

        // Connecting on a separate thread keeps a slow upstream from blocking packet processing;
        // the thread is named after the client port.
        Thread t = new Thread(new Runnable() {
            public void run() { connectUpstream(); }
        }, String.valueOf(clientPort));
        t.setDaemon(true);
        t.start();
    }

    /** Dipanggil untuk paket dari client selain SYN pertama. */
    public void onPacket(long seq, long ack, int flags,
                         byte[] payload, int off, int plen) {
        if (closed) return;
        lastActivity = System.currentTimeMillis();

        // A client RST ends the connection immediately, with no reply.
        if ((flags & IpUtil.RST) != 0) { close(); return; }

        // SYN diulang: kirim ulang SYN|ACK
        if (state == SYN_RCVD && (flags & IpUtil.SYN) != 0) {
            // sndNxt - 1 is the ISS, so this repeats the original SYN|ACK exactly.
            tun.write(IpUtil.buildTcp(serverIp, clientIp, serverPort, clientPort,
                    sndNxt - 1, rcvNxt,
                    IpUtil.SYN | IpUtil.ACK,
                    null, 0, 0, MSS));
            return;
        }

        // Our FIN has been sent; an ACK equal to sndNxt, which already counts the FIN,
        // acknowledges it and finishes the connection.
        if ((state == FIN_WAIT || state == LAST_ACK)
                && (flags & IpUtil.ACK) != 0 && ack == sndNxt) {
            close();
            return;
        }

        if (state == SYN_RCVD) {
            // The handshake completes only when the client acknowledges our SYN; other packets in
            // SYN_RCVD are dropped, while the completing ACK's own payload is handled below.
            if ((flags & IpUtil.ACK) != 0 && ack == sndNxt) {
                state = ESTABLISHED;
            } else {
                return;
            }
        }

        if (state == ESTABLISHED) {
            if (plen > 0) {
                // Only the exact next segment is accepted; out-of-order or repeated data is not
                // buffered but answered with an ACK for the current rcvNxt so the client resends.
                if (seq == rcvNxt) {
                    writeUpstream(payload, off, plen);
                    // writeUpstream may have closed the connection on a write failure or buffer
                    // overflow, so no ACK is sent then.
                    if (closed) return;
                    rcvNxt += plen;
                    sendAck();
                } else {
                    sendAck();
                }
            }
            // The FIN counts only when it sits right after accepted data: seq 1000, plen 0 and
            // rcvNxt 1000 make rcvNxt 1001; a FIN on out-of-order data fails this check.
            if ((flags & IpUtil.FIN) != 0 && seq + plen == rcvNxt) {
                rcvNxt += 1;
                sendAck();
                try {
                    // Half-closes the upstream to pass on the client's FIN while replies can still
                    // be read.
                    if (channel != null) channel.shutdownOutput();
                } catch (IOException ignored) {}
                state = CLOSE_WAIT;
            }
        } else if (state == CLOSE_WAIT) {
            // In CLOSE_WAIT, any ACK-bearing client packet is answered with the current numbers.
            if ((flags & IpUtil.ACK) != 0) sendAck();
        }
    }

    /** Kirim RST|ACK sekali, lalu close. */
    public void resetIdle() {
        if (closed) return;
        tun.write(IpUtil.buildTcp(serverIp, clientIp, serverPort, clientPort,
                sndNxt, rcvNxt, IpUtil.RST | IpUtil.ACK,
                null, 0, 0, 0));
        close();
    }

    private void sendAck() {
        tun.write(IpUtil.buildTcp(serverIp, clientIp, serverPort, clientPort,
                sndNxt, rcvNxt, IpUtil.ACK, null, 0, 0, 0));
    }

    private void writeUpstream(byte[] data, int off, int len) {
        try {
            if (!upstreamReady || upOut == null) {
                // upstream belum siap: tampung, reset kalau buffer penuh
                if (pendingUp.size() + len < 64 * 1024) {
                    pendingUp.write(data, off, len);
                } else {
                    resetIdle();
                }
                return;
            }
            upOut.write(data, off, len);
            upOut.flush();
            stats.addUp(len);
        } catch (IOException e) {
            close();
        }
    }

    // ── Background threads ────────────────────────────────────────────────

    private void connectUpstream() {
        // The upstream target is the destination IP from the client's packets, in text form.
        final String targetIp = IpUtil.ipToString(serverIp);
        final UpstreamChannel ch;
        try {
            ch = connector.connect(targetIp, serverPort);
        } catch (IOException e) {
            // On connect failure the RST is sent under the lock, and only if the connection was
            // not already closed meanwhile.
            lockRunner.runLocked(new Runnable() {
                public void run() {
                    if (closed) return;
                    tun.write(IpUtil.buildTcp(serverIp, clientIp,
                            serverPort, clientPort,
                            sndNxt, rcvNxt,
                            IpUtil.RST | IpUtil.ACK,
                            null, 0, 0, 0));
                    close();
                }
            });
            return;
        }

        lockRunner.runLocked(new Runnable() {
            public void run() {
                // The connection ended while connecting, so the new channel is dropped at once.
                if (closed) { closeQuiet(ch); return; }
                channel = ch;
                // channel and upOut are set before upstreamReady, and the pending bytes are
                // flushed in the same locked block, so later onPacket writes land after the
                // buffered data.
                try { upOut = ch.out(); } catch (Exception e) { close(); return; }
                upstreamReady = true;
                if (pendingUp.size() > 0) {
                    try {
                        byte[] pend = pendingUp.toByteArray();
                        upOut.write(pend);
                        upOut.flush();
                        stats.addUp(pend.length);
                    } catch (IOException e) { close(); return; }
                    pendingUp.reset();
                }
            }
        });

        // Checked outside the lock; reading closed is safe since it is volatile.
        if (closed) return;

        try {
            InputStream in = ch.in();
            byte[] buf = new byte[16384];
            int n;
            while (!closed && (n = in.read(buf)) >= 0) {
                // The buffer is reused by the next read while the queued runnable may run later,
                // so each chunk is copied.
                final byte[] copy = Arrays.copyOf(buf, n);
                lockRunner.runLocked(new Runnable() {
                    public void run() { onUpstreamData(copy, 0, copy.length); }
                });
            }
        } catch (IOException ignored) {
        }

        // End of stream and read errors are both reported as the upstream ending.
        lockRunner.runLocked(new Runnable() {
            public void run() { onUpstreamEnded(); }
        });
    }

    void onUpstreamData(byte[] data, int off, int len) {
        // Once our FIN is out, further upstream data is dropped.
        if (closed || state == FIN_WAIT || state == LAST_ACK) return;
        lastActivity = System.currentTimeMillis();
        int remaining = len;
        int p = off;
        while (remaining > 0) {
            // Splits into MSS-sized segments: 4000 bytes go out as 1460, 1460 and 1080, advancing
            // sndNxt by 4000.
            int seg = Math.min(remaining, MSS);
            tun.write(IpUtil.buildTcp(serverIp, clientIp, serverPort, clientPort,
                    sndNxt, rcvNxt, IpUtil.PSH | IpUtil.ACK,
                    data, p, seg, 0));
            sndNxt += seg;
            p += seg;
            remaining -= seg;
            stats.addDown(seg);
        }
    }

    void onUpstreamEnded() {
        if (closed) return;
        lastActivity = System.currentTimeMillis();
        // The FIN uses one sequence number; from CLOSE_WAIT it leads to LAST_ACK, otherwise to
        // FIN_WAIT, and onPacket closes when the client acknowledges it.
        if (state == ESTABLISHED || state == SYN_RCVD || state == CLOSE_WAIT) {
            tun.write(IpUtil.buildTcp(serverIp, clientIp, serverPort, clientPort,
                    sndNxt, rcvNxt, IpUtil.FIN | IpUtil.ACK, null, 0, 0, 0));
            sndNxt += 1;
            state = (state == CLOSE_WAIT) ? LAST_ACK : FIN_WAIT;
        }
    }

    public void close() {
        // The guard makes repeated calls no-ops, so the channel close and onClose are not
        // repeated.
        if (closed) return;
        closed = true;
        UpstreamChannel ch = channel;
        if (ch != null) closeQuiet(ch);
        channel = null;
        onClose.run();
    }

    private static void closeQuiet(UpstreamChannel ch) {
        try { ch.close(); } catch (IOException ignored) {}
    }
}
