/*
 * The device's side of the TUN stand-in: writes raw IPv4 packets from 10.8.0.2 into the tunnel and
 * reads the answers, for one TCP exchange (handshake, request, reply until FIN) or one DNS query.
 * Packets are built with the app's own IpUtil.
 */
package com.belnevo.vpnrkstore.stubs;

import com.belnevo.vpnrkstore.core.net.IpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;

public class TunClient {

    static final int ME = IpUtil.ipFromString("10.8.0.2");
    private final DatagramChannel tun;
    private int nextPort = 40000;
    /** When set, the request's segment also carries FIN (the device half-closes with its last data). */
    public boolean finWithRequest;
    /** How much of what the device sent (FIN included) the last packet from the tunnel left unacknowledged. */
    public long unacked;

    public TunClient(DatagramChannel tun) { this.tun = tun; }

    private void send(byte[] pkt) throws IOException { tun.write(java.nio.ByteBuffer.wrap(pkt)); }

    private byte[] receive(long deadline) throws IOException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) throw new SocketTimeoutException("tidak ada jawaban lewat TUN");
        tun.socket().setSoTimeout((int) left);
        DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
        tun.socket().receive(p);
        return java.util.Arrays.copyOf(p.getData(), p.getLength());
    }

    /** Opens a TCP connection to ip:port through the TUN, sends request, returns the bytes until the server's FIN or 2 s of quiet. */
    public String tcp(String ip, int port, String request) throws IOException {
        int dst = IpUtil.ipFromString(ip), sport = nextPort++;
        long seq = 1000, ack = 0, deadline = System.currentTimeMillis() + 15000;
        byte[] data = request.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        send(IpUtil.buildTcp(ME, dst, sport, port, seq, 0, IpUtil.SYN, null, 0, 0, 1460));
        while (true) {
            byte[] p;
            try {
                p = receive(got.size() > 0 ? Math.min(deadline, System.currentTimeMillis() + 2000) : deadline);
            } catch (SocketTimeoutException e) {
                if (got.size() > 0) return got.toString("ISO-8859-1");  // a relay that never closes: 2 s of quiet ends it
                throw e;
            }
            if (p[9] != 6 || IpUtil.getU16(p, 20 + 2) != sport) continue;
            int flags = p[33] & 0xFF, off = 20 + ((p[32] >> 4) & 0xF) * 4;
            long pseq = IpUtil.getU32(p, 24);
            if ((flags & IpUtil.RST) != 0) throw new IOException("RST dari tunnel");
            unacked = seq - IpUtil.getU32(p, 28);
            if ((flags & IpUtil.SYN) != 0) {
                ack = pseq + 1;
                send(IpUtil.buildTcp(ME, dst, sport, port, ++seq, ack, IpUtil.ACK, null, 0, 0, 0));
                send(IpUtil.buildTcp(ME, dst, sport, port, seq, ack, IpUtil.PSH | IpUtil.ACK | (finWithRequest ? IpUtil.FIN : 0), data, 0, data.length, 0));
                seq += data.length + (finWithRequest ? 1 : 0);
                continue;
            }
            if (pseq == ack && p.length > off) {
                got.write(p, off, p.length - off);
                ack += p.length - off;
            }
            if ((flags & IpUtil.FIN) != 0 && pseq + Math.max(0, p.length - off) == ack) {
                ack++;
                send(IpUtil.buildTcp(ME, dst, sport, port, seq, ack, IpUtil.FIN | IpUtil.ACK, null, 0, 0, 0));
                return got.toString("ISO-8859-1");
            }
            send(IpUtil.buildTcp(ME, dst, sport, port, seq, ack, IpUtil.ACK, null, 0, 0, 0));
        }
    }

    /** Sends an A query for name to server:53 through the TUN and returns the first IPv4 answer. */
    public String dns(String server, String name) throws IOException {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        for (String label : name.split("\\.")) { q.write(label.length()); q.write(label.getBytes(StandardCharsets.US_ASCII), 0, label.length()); }
        q.write(new byte[]{0, 0, 1, 0, 1}, 0, 5);
        byte[] query = q.toByteArray();
        int sport = nextPort++;
        byte[] pkt = IpUtil.buildUdp(ME, IpUtil.ipFromString(server), sport, 53, query, 0, query.length);
        send(pkt);
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            byte[] p = receive(deadline);
            if (p[9] != 17 || IpUtil.getU16(p, 22) != sport) continue;
            int ancount = IpUtil.getU16(p, 28 + 6);
            if (ancount == 0) return "(tanpa jawaban)";
            int a = 28 + query.length;                      // first answer: name, then 10 bytes, then the address
            if ((p[a] & 0xC0) == 0xC0) a += 2; else { while (p[a] != 0) a += (p[a] & 0xFF) + 1; a++; }
            a += 10;
            return (p[a] & 0xFF) + "." + (p[a + 1] & 0xFF) + "." + (p[a + 2] & 0xFF) + "." + (p[a + 3] & 0xFF);
        }
    }
}
