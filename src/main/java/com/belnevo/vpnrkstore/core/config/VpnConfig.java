package com.belnevo.vpnrkstore.core.config;

/**
 * Representasi generik satu konfigurasi (node) dari port VPN eksternal.
 */
public abstract class VpnConfig {

    /** Tipe protokol. */
    public abstract String protocol();

    /** Nama/remark tampilan. */
    public String remark = "";

    /** Identitas konfigurasi. */
    public String id;

    /** Serialisasi balik ke link standar (vmess://, vless://, ...). */
    public abstract String toLink();

    @Override
    public String toString() {
        return "[" + protocol() + "] " + remark;
    }
}
