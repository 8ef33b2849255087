package com.belnevo.vpnrkstore.core.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Si otak tethering: menerima paket IPv4 raw mentah dari kernel (via TUN),
 * me-routing yang TCP ke tiap koneksi, yang UDP ke DnsHandler, dan menulis
 * paket balasan kembali ke TUN lewat callback TunWriter.
 *
 * Tidak ada android.* di kelas ini.
 */
public class PacketProcessor {

    /** Callback untuk menulis paket balasan ke TUN. */
    public interface TunWriter {
        void write(byte[] pkt);
    }

    /** Sink statistik. */
    public interface Stats {
        void addDown(long bytes);   // dari remote ke klien
        void addUp(long bytes);     // dari klien ke remote
    }

    private final TunWriter rawWriter;
    private final TunWriter syncWriter;
    private final UpstreamConnector connector;
    private final Stats stats;
    private final DnsHandler dns;
    private final int clientIp;
    private final Map<String, TcpConnection> conns = new HashMap<String, TcpConnection>();
    final Object lock = new Object();          // exposed untuk TcpConnection lock-runner
    private volatile boolean stopped;
    private Thread reaper;

    public PacketProcessor(TunWriter rawWriter, UpstreamConnector connector,
                           Stats stats, int clientIp) {
        this.rawWriter = rawWriter;
        this.connector = connector;
        this.stats = stats;
        this.clientIp = clientIp;
        // semua penulisan berbagi 1 lock → tidak ada race antar koneksi
        this.syncWriter = new TunWriter() {
            @Override public void write(byte[] pkt) {
                synchronized (lock) { rawWriter.write(pkt); }
            }
        };
        this.dns = new DnsHandler(syncWriter, connector);
    }

    /** Mulai thread pembersih koneksi idle. */
    public void start() {
        reaper = new Thread(new Runnable() {
            @Override public void run() {
                while (!stopped) {
                    try { Thread.sleep(30000); } catch (InterruptedException e) { return; }
                    reapIdle();
                }
            }
        }, "reaper");
        reaper.setDaemon(true);
        reaper.start();
    }

    public void stop() {
        stopped = true;
        Thread reaper = this.reaper;
        if (reaper != null) reaper.interrupt();
        dns.shutdown();
        synchronized (lock) {
            for (TcpConnection c : new ArrayList<TcpConnection>(conns.values())) c.resetIdle();
            conns.clear();
        }
    }

    /** Jumlah koneksi TCP aktif saat ini. */
    public int connectionCount() {
        synchronized (lock) { return conns.size(); }
    }

    private void reapIdle() {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            List<TcpConnection> idle = new ArrayList<TcpConnection>();
            for (TcpConnection c : conns.values()) if (c.isIdle(now)) idle.add(c);
            for (TcpConnection c : idle) c.resetIdle();
        }
    }

    /** Proses satu paket IPv4 mentah. {@code pkt} boleh lebih panjang dari {@code length}. */
    public void handlePacket(byte[] pkt, int length) {
        synchronized (lock) {
            if (stopped || length < 20) return;
            int version = (pkt[0] >> 4) & 0xF;
            if (version != 4) return;                            // selain IPv4 di-drop
            int ipHeaderLen = (pkt[0] & 0x0F) * 4;
            if (length < ipHeaderLen || ipHeaderLen < 20) return;

            int proto = pkt[9] & 0xFF;
            int src = (int) IpUtil.getU32(pkt, 12);
            if (src != clientIp) return;                         // paket bukan dari klien kita

            if (proto == 6) {
                handleTcp(pkt, length, ipHeaderLen);
            } else if (proto == 17) {
                dns.handle(pkt, length);
            }
            // ICMP dan protokol lain: di-drop saja
        }
    }

    private void handleTcp(byte[] pkt, int totalLen, int ipHeaderLen) {
        if (totalLen < ipHeaderLen + 20) return;
        int t = ipHeaderLen;
        int srcPort = IpUtil.getU16(pkt, t);
        int dstPort = IpUtil.getU16(pkt, t + 2);
        long seq = IpUtil.getU32(pkt, t + 4);
        long ack = IpUtil.getU32(pkt, t + 8);
        int flags = pkt[t + 13] & 0xFF;
        int dataOffset = ((pkt[t + 12] >> 4) & 0xF) * 4;
        if (dataOffset < 20) return;
        int payloadOff = ipHeaderLen + dataOffset;
        int payloadLen = totalLen - payloadOff;
        if (payloadLen < 0) return;

        final int dstIp = (int) IpUtil.getU32(pkt, 16);
        final String key = srcPort + ":" + dstIp + ":" + dstPort;
        TcpConnection conn = conns.get(key);

        if (conn == null) {
            if ((flags & IpUtil.SYN) != 0 && (flags & IpUtil.ACK) == 0) {
                TcpConnection fresh = new TcpConnection(clientIp, srcPort, dstIp, dstPort,
                        syncWriter, connector, stats,
                        new TcpConnection.LockRunner() {
                            @Override public void runLocked(Runnable r) {
                                synchronized (lock) { r.run(); }
                            }
                        },
                        new Runnable() {
                            @Override public void run() { conns.remove(key); }
                        });
                conns.put(key, fresh);
                fresh.onSyn(seq);
            } else if ((flags & IpUtil.RST) == 0) {
                // paket untuk koneksi tak dikenal → kirim RST
                byte[] rst = IpUtil.buildTcp(dstIp, clientIp, dstPort, srcPort,
                        (flags & IpUtil.ACK) != 0 ? ack : 0, seq + payloadLen + ((flags & IpUtil.FIN) != 0 ? 1 : 0),
                        IpUtil.RST | IpUtil.ACK, null, 0, 0, 0);
                syncWriter.write(rst);
            }
            return;
        }

        conn.onPacket(seq, ack, flags, pkt, payloadOff, payloadLen);
    }
}
