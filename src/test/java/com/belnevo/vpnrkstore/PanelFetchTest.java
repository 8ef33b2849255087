package com.belnevo.vpnrkstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belnevo.vpnrkstore.core.net.Socks5Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The tunnel routes of PanelFetch against an HTTPS panel on loopback, reached through a SOCKS5 on
 * 10808 as the engine offers it. The build makes the panel's certificate (name only in a DNS SAN,
 * localhost) and the trust store that the test JVM uses.
 */
public class PanelFetchTest {

    private ServerSocket tls;
    private Socks5Server socks;
    private final AtomicInteger posts = new AtomicInteger();

    @Before public void setUp() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = tls.accept()) {
                    // answers a GET with the HTTP version of its request line, refuses every POST
                    StringBuilder head = new StringBuilder();
                    InputStream in = s.getInputStream();
                    int c;
                    while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) head.append((char) c);
                    if (head.indexOf("\r\n") < 0) continue;  // a client that gave up after the handshake
                    String first = head.substring(0, head.indexOf("\r\n"));
                    boolean post = first.startsWith("POST ");
                    if (post) {
                        posts.incrementAndGet();
                        int cl = head.indexOf("Content-Length: ") + 16;
                        in.readNBytes(Integer.parseInt(head.substring(cl, head.indexOf("\r\n", cl))));
                    }
                    String reply = post
                            ? "HTTP/1.0 500 Gagal\r\n\r\nditolak"
                            : "HTTP/1.0 200 OK\r\n\r\n" + first.substring(first.lastIndexOf(' ') + 1);
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    if (tls.isClosed()) return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        socks = new Socks5Server((host, port) -> {
            Socket up = new Socket(InetAddress.getLoopbackAddress(), tls.getLocalPort());
            return new Socks5Server.StreamPair(up.getInputStream(), up.getOutputStream());
        });
        socks.start("127.0.0.1", 10808);
        VpnRkStoreService.running = true;
    }

    @After public void tearDown() throws IOException {
        VpnRkStoreService.running = false;
        socks.stop();
        tls.close();
    }

    private String url(String file) { return "https://localhost:" + tls.getLocalPort() + "/vpn/" + file; }

    @Test public void tunnelRouteAcceptsACertificateNamingTheHostInItsDnsSan() throws IOException {
        // the SOCKS route speaks HTTP/1.0; the plain fallback would send HTTP/1.1
        assertEquals("HTTP/1.0", PanelFetch.fetch(url("motivasi.php"), "test"));
    }

    @Test public void aPostThePanelAnsweredIsNotSentAgainOverAnotherRoute() {
        try {
            PanelFetch.postJson(url("cek_paket.php"), "{\"install_id\":\"x\"}", "test");
            fail("a refused POST came back as an answer");
        } catch (IOException expected) {
            assertEquals(1, posts.get());
        }
    }
}
