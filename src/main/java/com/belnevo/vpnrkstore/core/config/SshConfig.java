package com.belnevo.vpnrkstore.core.config;

/**
 * Akun SSH (dipakai SshManager): ssh://user:pass@host:port#remark
 */
public class SshConfig extends VpnConfig {

    public String host = "";
    public int port = 22;
    public String username = "";
    public String password = "";

    @Override
    public String protocol() { return "ssh"; }

    @Override
    public String toLink() {
        return "ssh://" + ConfigParser.enc(username) + ":" + ConfigParser.enc(password) + "@" + host + ":" + port
                + "#" + ConfigParser.enc(remark);
    }
}
