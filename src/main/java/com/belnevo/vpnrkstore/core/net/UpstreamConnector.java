package com.belnevo.vpnrkstore.core.net;

import java.io.IOException;

/**
 * Factory untuk membuka koneksi upstream ke target (ip:port).
 */
public interface UpstreamConnector {
    UpstreamChannel connect(String targetIp, int targetPort) throws IOException;
}
