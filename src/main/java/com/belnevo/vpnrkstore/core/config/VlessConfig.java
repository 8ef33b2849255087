package com.belnevo.vpnrkstore.core.config;

/**
 * Node VLESS: vless://uuid@host:port?type=&security=&path=&host=&sni=&flow=#remark
 */
public class VlessConfig extends VpnConfig {

    public String address = "";
    public int port;
    public String uuid = "";
    /** Transport: tcp, ws atau grpc. */
    public String type = "tcp";
    /** "tls" atau "none". */
    public String security = "none";
    public String path = "";
    public String host = "";
    public String sni = "";
    public String flow = "";

    @Override
    public String protocol() { return "vless"; }

    @Override
    public String toLink() {
        return "vless://" + ConfigParser.enc(uuid) + "@" + address + ":" + port
                + ConfigParser.query(type, security, path, host, sni, flow) + "#" + ConfigParser.enc(remark);
    }
}
