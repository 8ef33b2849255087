package com.belnevo.vpnrkstore.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Socks5Server, ProxyProbe and TetherProxy chained over loopback, byte for byte per RFC 1928. */
public class ProxyChainTest {

    private ServerSocket echo;
    private Socks5Server socks;

    @Before public void setUp() throws IOException {
        echo = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] head = new byte[4096];
                    int n = in.read(head);
                    String req = new String(head, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1);
                    byte[] out = req.startsWith("GET ")
                            ? ("HTTP/1.0 200 OK\r\n\r\nhello " + req.split(" ")[1]).getBytes(StandardCharsets.ISO_8859_1)
                            : req.getBytes(StandardCharsets.ISO_8859_1);
                    s.getOutputStream().write(out);
                } catch (IOException e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
        socks = new Socks5Server((host, port) -> {
            // like the engine: a CONNECT is accepted, but only loopback is reached
            if (!host.startsWith("127.")) return new Socks5Server.StreamPair(InputStream.nullInputStream(), OutputStream.nullOutputStream());
            Socket up = new Socket(host, port);
            return new Socks5Server.StreamPair(up.getInputStream(), up.getOutputStream());
        });
        socks.start("127.0.0.1", 0);
    }

    @After public void tearDown() throws IOException {
        socks.stop();
        echo.close();
    }

    /** Reads to EOF: the relay must end the client side once the upstream ends. */
    private static String readToEnd(Socket s) throws IOException {
        s.setSoTimeout(5000);
        return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test public void socksConnectRelaysToTheTarget() throws IOException {
        try (Socket s = new Socket("127.0.0.1", socks.getPort())) {
            ProxyProbe.socks5Handshake(s, "127.0.0.1", echo.getLocalPort(), 3000);
            s.getOutputStream().write("ping".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("ping", readToEnd(s));
        }
        assertEquals(ProxyProbe.TYPE_SOCKS5, ProxyProbe.probePort("127.0.0.1", socks.getPort()));
    }

    @Test public void socksRefusesOtherCommandsAndUnreachableTargets() throws IOException {
        try (Socket s = new Socket("127.0.0.1", socks.getPort())) {
            OutputStream out = s.getOutputStream();
            out.write(new byte[]{5, 1, 0, 5, 2, 0, 1, 127, 0, 0, 1, 0, 80});
            byte[] reply = s.getInputStream().readAllBytes();
            assertEquals(12, reply.length);
            assertEquals(0, reply[1]);
            assertEquals(7, reply[3]);
        }
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        try (Socket s = new Socket("127.0.0.1", socks.getPort())) {
            ProxyProbe.socks5Handshake(s, "127.0.0.1", port, 3000);
            fail("connected to a closed port");
        } catch (IOException expected) {
            assertEquals("SOCKS5 CONNECT gagal", expected.getMessage());
        }
    }

    @Test public void relaysOutlastAClientThatStaysQuietPastTheHandshakeTimeout() throws Exception {
        TetherProxy tether = new TetherProxy("127.0.0.1", socks.getPort());
        tether.start();
        try (Socket viaSocks = new Socket("127.0.0.1", socks.getPort());
             Socket viaTether = new Socket("127.0.0.1", TetherProxy.LISTEN_PORT)) {
            ProxyProbe.socks5Handshake(viaSocks, "127.0.0.1", echo.getLocalPort(), 3000);
            ProxyProbe.httpConnect(viaTether, "127.0.0.1", echo.getLocalPort(), 3000);
            Thread.sleep(16000);
            viaSocks.getOutputStream().write("late".getBytes(StandardCharsets.ISO_8859_1));
            viaTether.getOutputStream().write("later".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("late", readToEnd(viaSocks));
            assertEquals("later", readToEnd(viaTether));
        } finally {
            tether.stop();
        }
    }

    @Test public void tetherProxyCarriesConnectAndPlainGetThroughSocks() throws IOException {
        TetherProxy tether = new TetherProxy("127.0.0.1", socks.getPort());
        tether.start();
        try {
            ProxyProbe.Result found = ProxyProbe.findProxy("127.0.0.1", ProxyProbe.COMMON_PORTS, 5000);
            assertEquals(TetherProxy.LISTEN_PORT, found.port);
            assertEquals(ProxyProbe.TYPE_HTTP, found.type);
            try (Socket s = new Socket("127.0.0.1", TetherProxy.LISTEN_PORT)) {
                ProxyProbe.httpConnect(s, "127.0.0.1", echo.getLocalPort(), 3000);
                s.getOutputStream().write("tunnel".getBytes(StandardCharsets.ISO_8859_1));
                assertEquals("tunnel", readToEnd(s));
            }
            try (Socket s = new Socket("127.0.0.1", TetherProxy.LISTEN_PORT)) {
                s.getOutputStream().write(("GET http://127.0.0.1:" + echo.getLocalPort() + "/x HTTP/1.0\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                String want = "HTTP/1.0 200 OK\r\n\r\nhello http://127.0.0.1:" + echo.getLocalPort() + "/x";
                assertEquals(want, readToEnd(s));
            }
            try (Socket s = new Socket("127.0.0.1", TetherProxy.LISTEN_PORT)) {
                s.getOutputStream().write("nonsense\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", readToEnd(s));
            }
        } finally {
            tether.stop();
        }
    }
}
