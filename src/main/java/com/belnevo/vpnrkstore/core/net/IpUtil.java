package com.belnevo.vpnrkstore.core.net;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper rendah-level untuk parsing & pembuatan paket IP/TCP/UDP.
 * Semua operasi pada byte[] dengan offset eksplisit.
 */
public final class IpUtil {

    private IpUtil() {}

    // ---- baca integer big-endian ----
    public static int getU16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static long getU32(byte[] b, int off) {
        return ((long) (b[off] & 0xFF) << 24)
                | ((long) (b[off + 1] & 0xFF) << 16)
                | ((long) (b[off + 2] & 0xFF) << 8)
                | ((long) (b[off + 3] & 0xFF));
    }

    public static void putU16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static void putU32(byte[] b, int off, long v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    // ---- alamat IP <-> int (big-endian) ----
    public static String ipToString(int ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static int ipFromString(String s) {
        String[] p = s.split("\\.");
        return (Integer.parseInt(p[0]) << 24) | (Integer.parseInt(p[1]) << 16)
                | (Integer.parseInt(p[2]) << 8) | Integer.parseInt(p[3]);
    }

    /** Checksum Internet (untuk IP header). */
    public static int checksum(byte[] b, int off, int len) {
        long sum = 0;
        int i = off;
        int end = off + len;
        while (i + 1 < end) {
            sum += ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
            i += 2;
        }
        if (i < end) sum += (b[i] & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    /** Checksum TCP dengan pseudo-header. */
    public static int tcpChecksum(int srcIp, int dstIp, byte[] tcp, int tcpOff, int tcpLen) {
        long sum = 0;
        // pseudo header
        sum += ((srcIp >> 16) & 0xFFFF) + (srcIp & 0xFFFF);
        sum += ((dstIp >> 16) & 0xFFFF) + (dstIp & 0xFFFF);
        sum += 0x0006;            // protocol TCP
        sum += tcpLen;
        int i = tcpOff;
        int end = tcpOff + tcpLen;
        while (i + 1 < end) {
            sum += ((tcp[i] & 0xFF) << 8) | (tcp[i + 1] & 0xFF);
            i += 2;
        }
        if (i < end) sum += (tcp[i] & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    // ---- konstanta TCP flag ----
    public static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;

    private static final AtomicInteger IP_ID = new AtomicInteger(1);

    /**
     * Bangun paket TCP lengkap (IP + TCP) arah server → client.
     * @param srcIp IP asal paket (= remote host, karena dari sisi server)
     * @param dstIp IP tujuan (= client/tun)
     * @param srcPort port asal (= remote port)
     * @param dstPort port tujuan (= client port)
     * @param seq sequence number dari sisi server
     * @param ack acknowledgment number
     * @param flags kombinasi flag (SYN/ACK/PSH/RST/FIN)
     * @param data payload (boleh null kalau tanpa data)
     * @param dataOff offset data
     * @param dataLen panjang data
     * @param mss kalau >0, sertakan opsi MSS; kalau 0 abaikan opsi
     */
    public static byte[] buildTcp(int srcIp, int dstIp, int srcPort, int dstPort,
                                  long seq, long ack, int flags,
                                  byte[] data, int dataOff, int dataLen, int mss) {
        int optLen = (mss > 0) ? 4 : 0;             // opsi MSS = 4 byte
        int tcpHeaderLen = 20 + optLen;
        int tcpTotal = tcpHeaderLen + dataLen;
        byte[] pkt = new byte[20 + tcpTotal];

        // ---- IP header ----
        pkt[0] = 0x45;                              // version 4, IHL 5
        pkt[1] = 0;
        putU16(pkt, 2, pkt.length);                 // total length
        putU16(pkt, 4, IP_ID.incrementAndGet() & 0xFFFF); // identification
        putU16(pkt, 6, 0x4000);                     // don't fragment
        pkt[8] = 64;                                // TTL
        pkt[9] = 6;                                 // protocol TCP
        putU16(pkt, 10, 0);                         // checksum (isi nanti)
        putU32(pkt, 12, srcIp & 0xFFFFFFFFL);
        putU32(pkt, 16, dstIp & 0xFFFFFFFFL);
        putU16(pkt, 10, checksum(pkt, 0, 20));

        // ---- TCP header ----
        int t = 20;
        putU16(pkt, t, srcPort);
        putU16(pkt, t + 2, dstPort);
        putU32(pkt, t + 4, seq);
        putU32(pkt, t + 8, ack);
        pkt[t + 12] = (byte) ((tcpHeaderLen / 4) << 4); // data offset
        pkt[t + 13] = (byte) flags;
        putU16(pkt, t + 14, 65535);                 // window
        putU16(pkt, t + 16, 0);                     // checksum (isi nanti)
        putU16(pkt, t + 18, 0);                     // urgent

        int o = t + 20;
        if (optLen > 0) {                           // opsi MSS
            pkt[o] = 2; pkt[o + 1] = 4;
            putU16(pkt, o + 2, mss);
        }
        if (dataLen > 0) {
            System.arraycopy(data, dataOff, pkt, 20 + tcpHeaderLen, dataLen);
        }
        // checksum TCP (butuh pseudo-header)
        putU16(pkt, t + 16, tcpChecksum(srcIp, dstIp, pkt, 20, tcpTotal));
        return pkt;
    }

    /** Bangun paket UDP lengkap (IP + UDP), arah server → client. */
    public static byte[] buildUdp(int srcIp, int dstIp, int srcPort, int dstPort,
                                  byte[] data, int dataOff, int dataLen) {
        int udpTotal = 8 + dataLen;
        byte[] pkt = new byte[20 + udpTotal];

        pkt[0] = 0x45;
        pkt[1] = 0;
        putU16(pkt, 2, pkt.length);
        putU16(pkt, 4, IP_ID.incrementAndGet() & 0xFFFF);
        putU16(pkt, 6, 0x4000);
        pkt[8] = 64;
        pkt[9] = 17;                                // protocol UDP
        putU16(pkt, 10, 0);
        putU32(pkt, 12, srcIp & 0xFFFFFFFFL);
        putU32(pkt, 16, dstIp & 0xFFFFFFFFL);
        putU16(pkt, 10, checksum(pkt, 0, 20));

        int u = 20;
        putU16(pkt, u, srcPort);
        putU16(pkt, u + 2, dstPort);
        putU16(pkt, u + 4, udpTotal);
        putU16(pkt, u + 6, 0);                      // checksum UDP opsional (0 = skip)
        System.arraycopy(data, dataOff, pkt, 28, dataLen);
        return pkt;
    }
}
