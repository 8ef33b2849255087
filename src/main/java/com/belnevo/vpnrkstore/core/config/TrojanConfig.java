package com.belnevo.vpnrkstore.core.config;

/**
 * Node Trojan: trojan://password@host:port?type=&security=&path=&host=&sni=#remark
 */
public class TrojanConfig extends VpnConfig {

    public String address = "";
    public int port;
    public String password = "";
    public String type = "tcp";
    /** Trojan selalu lewat TLS kecuali link meminta lain. */
    public String security = "tls";
    public String path = "";
    public String host = "";
    public String sni = "";

    @Override
    public String protocol() { return "trojan"; }

    @Override
    public String toLink() {
        return "trojan://" + ConfigParser.enc(password) + "@" + address + ":" + port
                + ConfigParser.query(type, security, path, host, sni, "") + "#" + ConfigParser.enc(remark);
    }
}
