package com.belnevo.vpnrkstore.core.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream bidirectional ke upstream (server target). */
public interface UpstreamChannel {
    OutputStream out() throws IOException;
    InputStream in()  throws IOException;
    /** Kirim FIN ke server tanpa menutup baca-sisi (half-close). */
    void shutdownOutput() throws IOException;
    void close() throws IOException;
}
