package com.belnevo.vpnrkstore.core.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DNS: query UDP dari client → di-forward lewat koneksi TCP ke DNS server tunnel
 * (format DNS-over-TCP: 2-byte panjang + payload).
 */
public class DnsHandler {

    private static final String[] DNS_SERVERS = {"8.8.8.8", "1.1.1.1"};

    private final PacketProcessor.TunWriter tunWriter;
    private final UpstreamConnector connector;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public DnsHandler(PacketProcessor.TunWriter tunWriter, UpstreamConnector connector) {
        this.tunWriter = tunWriter;
        this.connector = connector;
    }

    public void shutdown() {
        pool.shutdownNow();
    }

    public void handle(byte[] pkt, final int totalLen) {
        int ipHeaderLen = (pkt[0] & 0x0F) * 4;
        int udpOff = ipHeaderLen;
        final int clientPort = IpUtil.getU16(pkt, udpOff);
        int dstPort = IpUtil.getU16(pkt, udpOff + 2);
        if (dstPort != 53) return;                      // hanya DNS

        final int clientIp = (int) IpUtil.getU32(pkt, 12);
        final int destIp = (int) IpUtil.getU32(pkt, 16);
        int udpLen = IpUtil.getU16(pkt, udpOff + 4);
        int dnsOff = udpOff + 8;
        final int dnsLen = Math.min(udpLen - 8, totalLen - dnsOff);
        if (dnsLen <= 12) return;                       // terlalu pendek untuk DNS

        final byte[] query = new byte[dnsLen];
        System.arraycopy(pkt, dnsOff, query, 0, dnsLen);

        pool.execute(new Runnable() {
            @Override public void run() {
                byte[] resp = resolveViaTcp(query);
                if (resp == null) return;
                // balas ke client: src = destIp asli tempat query dikirim, dst = client
                byte[] reply = IpUtil.buildUdp(destIp, clientIp, 53, clientPort, resp, 0, resp.length);
                tunWriter.write(reply);
            }
        });
    }

    private byte[] resolveViaTcp(byte[] query) {
        for (String server : DNS_SERVERS) {
            UpstreamChannel ch = null;
            try {
                ch = connector.connect(server, 53);
                OutputStream out = ch.out();
                InputStream in = ch.in();
                // DNS over TCP: 2 byte panjang + payload
                out.write((query.length >> 8) & 0xFF);
                out.write(query.length & 0xFF);
                out.write(query);
                out.flush();

                int h = in.read(), l = in.read();
                if (h < 0 || l < 0) continue;
                int rlen = (h << 8) | l;
                if (rlen <= 0 || rlen > 4096) continue;
                byte[] resp = new byte[rlen];
                int got = 0;
                while (got < rlen) {
                    int r = in.read(resp, got, rlen - got);
                    if (r < 0) break;
                    got += r;
                }
                if (got == rlen) return resp;
            } catch (IOException ignore) {
                // coba server berikutnya
            } finally {
                if (ch != null) try { ch.close(); } catch (IOException ignore) {}
            }
        }
        return null;
    }
}
