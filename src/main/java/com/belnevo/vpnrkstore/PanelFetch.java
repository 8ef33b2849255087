/*
 * Fetches text from a panel over HTTPS and posts form or JSON bodies to it, with one fallback
 * chain per public method. When VpnRkStoreService.running is true, a request first goes through a
 * local SOCKS5 tunnel, then over a direct socket passed to VpnRkStoreService.protectSocket, and
 * finally through HttpURLConnection. An IOException from the first two routes is swallowed and the
 * next route is tried, so only the final route's failure reaches the caller; a POST whose body a
 * route has already sent is not sent again, and that route's failure is final. The two raw-socket
 * routes build their own HTTP/1.0 requests, check the server certificate with verifyHostname, and
 * return only the response body.
 */
package com.belnevo.vpnrkstore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Ambil data dari panel. Selagi VPN nyala, jalur dicoba berurutan:
 *   ① via lubang SOCKS VPN (127.0.0.1:10808) → ② direct + protect →
 *   ③ HttpURLConnection mentah (terakhir).
 */
public class PanelFetch {

    /** Gagal setelah body POST terkirim: jalur lain tidak boleh mengirim ulang. */
    static class SentException extends IOException {
        SentException(IOException cause) { super(cause.getMessage(), cause); }
    }

    /** Fetch URL teks. Otomatis pilih jalur (lubang SOCKS → protect → plain). */
    public static String fetch(String url, String ua) throws IOException {
        URL u = new URL(url);
        String host = u.getHost();
        String path = u.getFile();
        if (path == null || path.isEmpty()) path = "/";

        // While the service is not running, both raw-socket routes are skipped and the request
        // goes straight to HttpURLConnection.
        if (VpnRkStoreService.running) {
            // ① via lubang SOCKS — nama host di-resolve di sisi proxy.
            try {
                return fetchViaSocks(host, path, ua);
            } catch (IOException e) { /* fallthrough ke protect */ }
            // ② direct + protect
            try {
                return fetchProtected(host, path, ua);
            } catch (IOException e) { /* fallthrough ke plain */ }
        }
        // ③ HttpURLConnection mentah (VPN belum nyala / semua gagal)
        return fetchPlain(url, ua);
    }

    /**
     * Uses the JVM's default HTTP handling and returns the body as sent, line breaks included.
     */
    private static String fetchPlain(String url, String ua) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", ua);
        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        try {
            while ((n = br.read(buf)) >= 0) sb.append(buf, 0, n);
        } finally { br.close(); }
        return sb.toString();
    }

    /** POST dgn body x-www-form-urlencoded. Otomatis
     *  pilih jalur: ① SOCKS → ② protect → ③ HttpURLConnection mentah. */
    public static String post(String url, String body, String ua) throws IOException {
        // Same route order as fetch. The body is sent exactly as given, so it must already be
        // URL-encoded. Once a route has sent the body, its failure is final: no route sends it again.
        URL u = new URL(url);
        String host = u.getHost();
        String path = u.getFile();
        if (path == null || path.isEmpty()) path = "/";
        if (VpnRkStoreService.running) {
            try { return postViaSocks(host, path, body, ua, "application/x-www-form-urlencoded"); }
            catch (SentException e) { throw e; }
            catch (IOException e) { /* fallthrough */ }
            try { return postProtected(host, path, body, ua, "application/x-www-form-urlencoded"); }
            catch (SentException e) { throw e; }
            catch (IOException e) { /* fallthrough */ }
        }
        return postPlain(url, body, ua, "application/x-www-form-urlencoded");
    }

    /** POST dgn body JSON. */
    public static String postJson(String url, String json, String ua) throws IOException {
        // Identical to post apart from the JSON Content-Type header.
        URL u = new URL(url);
        String host = u.getHost();
        String path = u.getFile();
        if (path == null || path.isEmpty()) path = "/";
        if (VpnRkStoreService.running) {
            try { return postViaSocks(host, path, json, ua, "application/json"); }
            catch (SentException e) { throw e; }
            catch (IOException e) { /* fallthrough */ }
            try { return postProtected(host, path, json, ua, "application/json"); }
            catch (SentException e) { throw e; }
            catch (IOException e) { /* fallthrough */ }
        }
        return postPlain(url, json, ua, "application/json");
    }

    /** Bikin socket TLS ke host:443 lewat lubang SOCKS VPN (127.0.0.1:10808). */
    private static SSLSocket socksTlsSocket(String host) throws IOException {
        // Returns a TLS socket to host:443 tunnelled through the local SOCKS5 port; the caller
        // owns it and must close it. On any IOException the plain socket is closed before
        // rethrowing, so a half-built tunnel is not left open.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress("127.0.0.1", 10808), 10000);
            s.setSoTimeout(15000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream din = new DataInputStream(s.getInputStream());
            // greeting: VER=5, 1 metode, NO AUTH
            out.write(new byte[]{ 5, 1, 0 });
            out.flush();
            int ver = din.readUnsignedByte();
            int method = din.readUnsignedByte();
            if (ver != 5 || method != 0) throw new IOException("SOCKS greeting ditolak");
            // The host travels as a domain name (ATYP 3) so the proxy does the DNS lookup. Its
            // length goes into a single byte, so the name must be at most 255 UTF-8 bytes.
            byte[] hb = host.getBytes("UTF-8");
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            req.write(5);   // VER
            req.write(1);   // CMD CONNECT
            req.write(0);   // RSV
            req.write(3);   // ATYP domain
            req.write(hb.length);
            req.write(hb);
            // The port is written big-endian: 443 = 1×256 + 187, giving bytes 0x01, 0xBB.
            req.write((443 >> 8) & 0xFF);
            req.write(443 & 0xFF);
            out.write(req.toByteArray());
            out.flush();
            int ver2 = din.readUnsignedByte();
            int rep = din.readUnsignedByte();
            if (ver2 != 5 || rep != 0) throw new IOException("SOCKS CONNECT gagal: " + rep);
            din.readUnsignedByte(); // RSV
            // The bound address in the reply is read and discarded. IPv4 is 4 address bytes plus 2
            // port bytes (6), IPv6 is 16 + 2 (18), and a domain is its length byte plus name plus
            // 2.
            int atyp = din.readUnsignedByte();
            if (atyp == 1) {                     // IPv4 + port
                din.readFully(new byte[6]);
            } else if (atyp == 3) {              // domain
                int dl = din.readUnsignedByte();
                din.readFully(new byte[dl + 2]);
            } else if (atyp == 4) {              // IPv6 + port
                din.readFully(new byte[18]);
            } else {
                throw new IOException("SOCKS atyp tidak dikenal: " + atyp);
            }
            SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose true means closing the returned SSLSocket also closes the tunnel socket
            // beneath it.
            SSLSocket ss = (SSLSocket) ssf.createSocket(s, host, 443, true);
            ss.setSoTimeout(15000);
            ss.startHandshake();
            // The handshake must finish before the peer certificates exist, and the check runs
            // before any request bytes are written.
            verifyHostname(ss, host);
            return ss;
        } catch (IOException e) {
            try { s.close(); } catch (Exception ig) {}
            throw e;
        }
    }

    /** Baca respons HTTP (header CRLF), kembalikan body; tanpa baris kosong → "". */
    private static String readHttpResponse(InputStream in) throws IOException {
        // Reads until EOF, which works because every raw request sends HTTP/1.0 with Connection:
        // close. The status line must contain " 200 ": "HTTP/1.1 200 OK" passes, while "HTTP/1.1
        // 204 No Content" throws. The body is everything after the first CRLFCRLF, with a leading
        // BOM removed.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) >= 0) os.write(b, 0, n);
        String resp = new String(os.toByteArray(), "UTF-8");
        int sl = resp.indexOf("\r\n");
        if (sl < 0) throw new IOException("respons HTTP tidak valid");
        String status = resp.substring(0, sl);
        if (!status.contains(" 200 ")) throw new IOException("HTTP " + status);
        int bl = resp.indexOf("\r\n\r\n");
        if (bl < 0) return "";
        String out = resp.substring(bl + 4);
        if (out.startsWith("\uFEFF")) out = out.substring(1);
        return out;
    }

    /** GET via lubang SOCKS VPN — DNS di server proxy. */
    private static String fetchViaSocks(String host, String path, String ua)
            throws IOException {
        SSLSocket ss = socksTlsSocket(host);
        try {
            // The request line uses the path from fetch, and its query string, unchanged.
            String req = "GET " + path + " HTTP/1.0\r\n"
                    + "Host: " + host + "\r\n"
                    + "User-Agent: " + ua + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = ss.getOutputStream();
            out.write(req.getBytes("UTF-8"));
            out.flush();
            return readHttpResponse(ss.getInputStream());
        } finally {
            try { ss.close(); } catch (Exception ig) {}
        }
    }

    /** POST via lubang SOCKS VPN — DNS di server proxy. */
    private static String postViaSocks(String host, String path, String body, String ua,
                                       String contentType) throws IOException {
        SSLSocket ss = socksTlsSocket(host);
        try {
            // Content-Length counts encoded bytes, not characters: "é" adds 2.
            byte[] bb = body.getBytes("UTF-8");
            String req = "POST " + path + " HTTP/1.0\r\n"
                    + "Host: " + host + "\r\n"
                    + "User-Agent: " + ua + "\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "Content-Length: " + bb.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = ss.getOutputStream();
            out.write(req.getBytes("UTF-8"));
            out.write(bb);
            out.flush();
            try { return readHttpResponse(ss.getInputStream()); }
            catch (IOException e) { throw new SentException(e); }
        } finally {
            try { ss.close(); } catch (Exception ig) {}
        }
    }

    private static String postPlain(String url, String body, String ua,
                                    String contentType) throws IOException {
        // Final POST route. A status of 400 or above is turned into an IOException instead of
        // being returned.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", ua);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream os = c.getOutputStream();
        os.write(body.getBytes("UTF-8"));

        int code = c.getResponseCode();
        // For error statuses HttpURLConnection only exposes the body through getErrorStream, which
        // can be null, hence the explicit throw.
        InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        if (is == null) throw new IOException("HTTP " + code);
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = br.read(buf)) >= 0) sb.append(buf, 0, n);
        br.close();
        String txt = sb.toString();
        if (txt.startsWith("\uFEFF")) txt = txt.substring(1);
        // The message keeps at most 120 characters of the body and drops it if it looks like
        // markup. For example, a 403 with "<html>…" becomes just "HTTP 403".
        if (code >= 400) {
            // HTTP error (403 dll) — jangan kembalikan HTML error page, lempar + ringkas
            if (txt.length() > 120) txt = txt.substring(0, 120);
            if (txt.trim().startsWith("<")) txt = "";
            throw new IOException("HTTP " + code + (txt.isEmpty() ? "" : " " + txt));
        }
        return txt;
    }

    /** POST via direct + protect() + verifikasi cert. */
    private static String postProtected(String host, String path, String body, String ua,
                                        String contentType) throws IOException {
        // protectSocket is called on the unconnected socket before connect; if it returns false
        // the route fails at once. InetSocketAddress resolves the host locally here, unlike the
        // SOCKS route.
        Socket s = new Socket();
        SSLSocket ss = null;
        try {
            if (!VpnRkStoreService.protectSocket(s)) throw new IOException("protect soket gagal");
            s.connect(new InetSocketAddress(host, 443), 10000);
            s.setSoTimeout(15000);

            SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            ss = (SSLSocket) ssf.createSocket(s, host, 443, true);
            ss.setSoTimeout(15000);
            ss.startHandshake();
            verifyHostname(ss, host);

            byte[] bb = body.getBytes("UTF-8");
            String req = "POST " + path + " HTTP/1.0\r\n"
                    + "Host: " + host + "\r\n"
                    + "User-Agent: " + ua + "\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "Content-Length: " + bb.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = ss.getOutputStream();
            out.write(req.getBytes("UTF-8"));
            out.write(bb);
            out.flush();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            InputStream in = ss.getInputStream();
            byte[] tmp = new byte[4096];
            int n;
            try {
                while ((n = in.read(tmp)) >= 0) os.write(tmp, 0, n);
            } catch (IOException e) { throw new SentException(e); }
            String resp = new String(os.toByteArray(), "UTF-8");

            // The same status and body parsing as readHttpResponse, inlined. It has no LF-only
            // fallback, so a missing CRLFCRLF returns "".
            int statusEnd = resp.indexOf("\r\n");
            if (statusEnd < 0) throw new SentException(new IOException("respons HTTP tidak valid"));
            String status = resp.substring(0, statusEnd);
            if (!status.contains(" 200 ")) throw new SentException(new IOException("HTTP " + status));

            int bodyStart = resp.indexOf("\r\n\r\n");
            if (bodyStart < 0) return "";
            String txt = resp.substring(bodyStart + 4);
            if (txt.startsWith("\uFEFF")) txt = txt.substring(1);
            return txt;
        } finally {
            // The SSLSocket is closed first; the plain socket is closed as well to cover failures
            // that happen before ss exists.
            if (ss != null) try { ss.close(); } catch (Exception ig) {}
            try { s.close(); } catch (Exception ig) {}
        }
    }

    /** GET via direct + protect() + verifikasi cert. */
    private static String fetchProtected(String host, String path, String ua) throws IOException {
        // GET counterpart of postProtected, using the same protect, connect, handshake and verify
        // order.
        Socket s = new Socket();
        SSLSocket ss = null;
        try {
            if (!VpnRkStoreService.protectSocket(s)) throw new IOException("protect soket gagal");
            s.connect(new InetSocketAddress(host, 443), 10000);
            s.setSoTimeout(15000);

            SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            ss = (SSLSocket) ssf.createSocket(s, host, 443, true);
            ss.setSoTimeout(15000);
            ss.startHandshake();
            verifyHostname(ss, host);   // ← verifikasi cert

            String req = "GET " + path + " HTTP/1.0\r\n"
                    + "Host: " + host + "\r\n"
                    + "User-Agent: " + ua + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = ss.getOutputStream();
            out.write(req.getBytes("UTF-8"));
            out.flush();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            InputStream in = ss.getInputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) >= 0) os.write(tmp, 0, n);
            String resp = new String(os.toByteArray(), "UTF-8");

            // Respons HTTP: baris status + header, dipisah baris kosong (CRLF normal);
            // fallback ke "\n\n" supaya header LF-only juga jalan.
            int statusEnd = resp.indexOf("\r\n");
            if (statusEnd < 0) throw new IOException("respons HTTP tidak valid");
            String status = resp.substring(0, statusEnd);
            if (!status.contains(" 200 ")) throw new IOException("HTTP " + status);

            int bodyStart = resp.indexOf("\r\n\r\n");      // normal (CRLF)
            String txt;
            if (bodyStart >= 0) {
                txt = resp.substring(bodyStart + 4);
            } else {
                int b2 = resp.indexOf("\n\n");            // fallback LF-only
                if (b2 < 0) throw new IOException("respons HTTP tidak valid");
                txt = resp.substring(b2 + 2);
            }
            if (txt.startsWith("\uFEFF")) txt = txt.substring(1);
            return txt;
        } finally {
            if (ss != null) try { ss.close(); } catch (Exception ig) {}
            try { s.close(); } catch (Exception ig) {}
        }
    }

    /** Nama persis, atau wildcard "*.domain" untuk tepat satu label paling kiri. */
    private static boolean nameMatches(String host, String name) {
        if (host.equalsIgnoreCase(name)) return true;
        return name.startsWith("*.") && host.indexOf('.') > 0
                && host.substring(host.indexOf('.')).equalsIgnoreCase(name.substring(1));
    }

    /** Pastikan host cocok dengan CN/SAN di sertifikat — hindari man-in-the-middle. */
    private static void verifyHostname(SSLSocket ss, String host) throws IOException {
        try {
            // Only the leaf certificate (index 0) is inspected; an empty chain fails immediately.
            Certificate[] certs = ss.getSession().getPeerCertificates();
            if (certs == null || certs.length == 0) throw new IOException("sertifikat tidak ditemukan");
            Certificate cert0 = certs[0];
            if (cert0 instanceof X509Certificate) {
                X509Certificate x = (X509Certificate) cert0;
                // cek SubjectAltName dulu
                try {
                    Collection<List<?>> san = x.getSubjectAlternativeNames();
                    if (san != null) {
                        for (List<?> e : san) {
                            if (e == null || e.size() < 2) continue;
                            // tipe 2 = dNSName, tipe 7 = iPAddress
                            if (e.get(0) instanceof Integer
                                    && (((Integer) e.get(0)).intValue() == 2 || ((Integer) e.get(0)).intValue() == 7)) {
                                if (nameMatches(host, (String) e.get(1))) return;
                            }
                        }
                    }
                } catch (Exception ig) { /* abaikan, fallback CN */ }
                // fallback: CN
                String dn = x.getSubjectX500Principal().getName();
                for (String part : dn.split(",")) {
                    part = part.trim();
                    if (part.startsWith("CN=")) {
                        if (nameMatches(host, part.substring(3))) return;
                    }
                }
                throw new IOException("hostname sertifikat tidak cocok");
            }
            // Reached when the leaf certificate is not an X509Certificate.
            throw new IOException("sertifikat tidak ditemukan");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("verifikasi sertifikat gagal: " + e.getMessage());
        }
    }
}
