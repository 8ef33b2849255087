package com.belnevo.vpnrkstore.core.config;

import android.util.Base64;

import org.json.JSONObject;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Mengubah link (vmess://, vless://, trojan://, ssh://) menjadi VpnConfig.
 * id dibiarkan null (ConfigStore.save memberi id baru); link yang tidak terbaca melempar exception.
 */
public final class ConfigParser {

    private ConfigParser() {}

    public static VpnConfig parse(String link) throws Exception {
        if (link == null) throw new IllegalArgumentException("link kosong");
        link = link.trim();
        int sep = link.indexOf("://");
        if (sep <= 0) throw new IllegalArgumentException("bukan link: " + link);
        String scheme = link.substring(0, sep).toLowerCase();
        if (scheme.equals("vmess")) return parseVmess(link.substring(sep + 3));

        URI u = new URI(link);
        String host = u.getHost();
        int port = u.getPort();
        String user = u.getRawUserInfo();
        if (host == null || port <= 0 || user == null || user.isEmpty())
            throw new IllegalArgumentException("link tidak lengkap: " + link);
        Map<String, String> q = params(u.getRawQuery());
        String remark = dec(u.getRawFragment());
        switch (scheme) {
            case "vless": {
                VlessConfig c = new VlessConfig();
                c.address = host; c.port = port; c.uuid = dec(user); c.remark = remark;
                c.type = or(q.get("type"), "tcp"); c.security = or(q.get("security"), "none");
                c.path = or(q.get("path"), ""); c.host = or(q.get("host"), "");
                c.sni = or(q.get("sni"), ""); c.flow = or(q.get("flow"), "");
                return c;
            }
            case "trojan": {
                TrojanConfig c = new TrojanConfig();
                c.address = host; c.port = port; c.password = dec(user); c.remark = remark;
                c.type = or(q.get("type"), "tcp"); c.security = or(q.get("security"), "tls");
                c.path = or(q.get("path"), ""); c.host = or(q.get("host"), "");
                c.sni = or(q.get("sni"), "");
                return c;
            }
            case "ssh": {
                int colon = user.indexOf(':');
                if (colon < 0) throw new IllegalArgumentException("ssh tanpa password: " + link);
                SshConfig c = new SshConfig();
                c.host = host; c.port = port; c.remark = remark;
                c.username = dec(user.substring(0, colon)); c.password = dec(user.substring(colon + 1));
                return c;
            }
            default:
                throw new IllegalArgumentException("protokol tidak dikenal: " + scheme);
        }
    }

    private static VmessConfig parseVmess(String body) throws Exception {
        JSONObject o = new JSONObject(new String(Base64.decode(body, Base64.DEFAULT), "UTF-8"));
        VmessConfig c = new VmessConfig();
        c.remark = o.optString("ps", "");
        c.address = o.getString("add");
        c.port = Integer.parseInt(o.get("port").toString());
        c.uuid = o.getString("id");
        c.alterId = Integer.parseInt(or(o.optString("aid", "0"), "0"));
        c.net = or(o.optString("net", ""), "tcp");
        c.host = o.optString("host", "");
        c.path = o.optString("path", "");
        c.tls = o.optString("tls", "");
        c.sni = o.optString("sni", "");
        if (c.address.isEmpty() || c.port <= 0) throw new IllegalArgumentException("vmess tidak lengkap");
        return c;
    }

    /** Query string untuk vless/trojan; parameter kosong dilewati. */
    static String query(String type, String security, String path, String host, String sni, String flow) {
        StringBuilder sb = new StringBuilder("?type=").append(enc(type)).append("&security=").append(enc(security));
        if (!path.isEmpty()) sb.append("&path=").append(enc(path));
        if (!host.isEmpty()) sb.append("&host=").append(enc(host));
        if (!sni.isEmpty()) sb.append("&sni=").append(enc(sni));
        if (!flow.isEmpty()) sb.append("&flow=").append(enc(flow));
        return sb.toString();
    }

    private static Map<String, String> params(String raw) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), dec(kv.substring(eq + 1)));
        }
        return m;
    }

    static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String dec(String s) throws Exception {
        return s == null ? "" : URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static String or(String s, String def) {
        return s == null || s.isEmpty() ? def : s;
    }
}
