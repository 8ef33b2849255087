/*
 * Stand-in for the seller's panel: a small JDK HTTP server that serves the panel contract under
 * /vpn/ from a data file (stubs/panel.json: servers, announcement, accounts, motivation lines) and
 * records and prints every conn_api.php report.
 */
package com.belnevo.vpnrkstore.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parses the data file once in the constructor and starts listening before it returns. Requests
 * are routed on the path after /vpn/. A JSON error, such as a missing key or an unparsable
 * cek_paket body, gives 400 with its message, and an unknown page gives 404. Motivation lines come
 * in turn, wrapping round, under a lock.
 */
public class PanelServer {

    public final List<String> reports = new CopyOnWriteArrayList<String>();
    private final JSONObject data;
    private final HttpServer http;
    private int nextLine;

    public PanelServer(String dataFile, int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/vpn/", this::handle);
        http.start();
    }

    /** Base URL to put into the "panel_url" setting. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/vpn/"; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath().substring("/vpn/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        int code = 200;
        try {
            switch (page) {
                case "servers.php":
                    answer = new JSONObject().put("servers", data.getJSONArray("servers"))
                            .put("pengumuman", data.optString("pengumuman", "")).toString();
                    break;
                case "cek_paket.php":
                    String link = new JSONObject(body).optString("link", "");
                    answer = data.getJSONObject("accounts").optString(link, "Akun tidak terdaftar");
                    break;
                case "motivasi.php":
                    synchronized (this) {
                        answer = data.getJSONArray("lines").getString(nextLine++ % data.getJSONArray("lines").length());
                    }
                    break;
                case "beli.php":
                    answer = "<html><body>Beli paket NET RK STORE</body></html>";
                    break;
                case "conn_api.php":
                    reports.add(body);
                    System.out.println("conn_api: " + body);
                    answer = "OK";
                    break;
                default:
                    code = 404;
                    answer = "not found";
            }
        } catch (Exception e) {
            code = 400;
            answer = "bad request: " + e.getMessage();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    public static void main(String[] args) throws Exception {
        PanelServer p = new PanelServer(args.length > 0 ? args[0] : "stubs/panel.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8088);
        System.out.println("panel: " + p.url());
    }
}
