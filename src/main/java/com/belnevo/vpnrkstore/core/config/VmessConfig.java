package com.belnevo.vpnrkstore.core.config;

import android.util.Base64;

import org.json.JSONObject;

/**
 * Node VMess: vmess://base64(JSON {ps, add, port, id, aid, net, host, path, tls, sni}).
 */
public class VmessConfig extends VpnConfig {

    public String address = "";
    public int port;
    public String uuid = "";
    public int alterId;
    /** Transport: tcp, ws atau grpc. */
    public String net = "tcp";
    /** "tls" atau "" (tanpa TLS). */
    public String tls = "";
    public String path = "";
    public String host = "";
    public String sni = "";

    @Override
    public String protocol() { return "vmess"; }

    @Override
    public String toLink() {
        try {
            JSONObject o = new JSONObject();
            o.put("v", "2").put("ps", remark).put("add", address).put("port", String.valueOf(port))
                    .put("id", uuid).put("aid", String.valueOf(alterId)).put("net", net)
                    .put("host", host).put("path", path).put("tls", tls).put("sni", sni);
            return "vmess://" + Base64.encodeToString(o.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
