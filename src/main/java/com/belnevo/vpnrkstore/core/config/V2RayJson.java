package com.belnevo.vpnrkstore.core.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Membuat config klien v2ray: inbound SOCKS 127.0.0.1:10808 (tanpa auth, UDP aktif) dan satu outbound.
 */
public final class V2RayJson {

    public static final int SOCKS_PORT = 10808;

    private V2RayJson() {}

    public static String generate(VpnConfig cfg) throws Exception {
        JSONObject outbound;
        JSONObject stream;
        if (cfg instanceof VlessConfig) {
            VlessConfig v = (VlessConfig) cfg;
            JSONObject user = new JSONObject().put("id", v.uuid).put("encryption", "none");
            if (!v.flow.isEmpty()) user.put("flow", v.flow);
            outbound = server("vless", "vnext", new JSONObject().put("address", v.address).put("port", v.port)
                    .put("users", new JSONArray().put(user)));
            stream = stream(v.type, "tls".equals(v.security), v.path, v.host, v.sni);
        } else if (cfg instanceof VmessConfig) {
            VmessConfig v = (VmessConfig) cfg;
            JSONObject user = new JSONObject().put("id", v.uuid).put("alterId", v.alterId).put("security", "auto");
            outbound = server("vmess", "vnext", new JSONObject().put("address", v.address).put("port", v.port)
                    .put("users", new JSONArray().put(user)));
            stream = stream(v.net, "tls".equals(v.tls), v.path, v.host, v.sni);
        } else if (cfg instanceof TrojanConfig) {
            TrojanConfig t = (TrojanConfig) cfg;
            outbound = server("trojan", "servers", new JSONObject().put("address", t.address).put("port", t.port)
                    .put("password", t.password));
            stream = stream(t.type, "tls".equals(t.security), t.path, t.host, t.sni);
        } else {
            throw new IllegalArgumentException("bukan config v2ray: " + cfg);
        }
        outbound.put("tag", "proxy").put("streamSettings", stream);

        JSONObject inbound = new JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", SOCKS_PORT)
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "noauth").put("udp", true));
        return new JSONObject()
                .put("log", new JSONObject().put("loglevel", "warning"))
                .put("inbounds", new JSONArray().put(inbound))
                .put("outbounds", new JSONArray().put(outbound))
                .toString(2);
    }

    private static JSONObject server(String protocol, String key, JSONObject server) throws Exception {
        return new JSONObject().put("protocol", protocol)
                .put("settings", new JSONObject().put(key, new JSONArray().put(server)));
    }

    private static JSONObject stream(String network, boolean tls, String path, String host, String sni) throws Exception {
        String net = network == null || network.isEmpty() ? "tcp" : network;
        JSONObject s = new JSONObject().put("network", net).put("security", tls ? "tls" : "none");
        if (net.equals("ws")) {
            JSONObject ws = new JSONObject().put("path", path.isEmpty() ? "/" : path);
            if (!host.isEmpty()) ws.put("headers", new JSONObject().put("Host", host));
            s.put("wsSettings", ws);
        } else if (net.equals("grpc")) {
            s.put("grpcSettings", new JSONObject().put("serviceName", path));
        }
        if (tls) {
            String name = !sni.isEmpty() ? sni : host;
            JSONObject t = new JSONObject();
            if (!name.isEmpty()) t.put("serverName", name);
            s.put("tlsSettings", t);
        }
        return s;
    }
}
