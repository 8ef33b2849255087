/*
 * Stand-in for the seller's SSH server: Apache MINA sshd with one password login. direct-tcpip
 * reaches loopback only; DNS that the tunnel sends to 8.8.8.8/1.1.1.1:53 is handed to the VPN
 * server stand-in's DNS port on this machine (127.0.0.1:10853), so nothing leaves it.
 */
package com.belnevo.vpnrkstore.stubs;

import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.DirectTcpipFactory;
import org.apache.sshd.server.forward.RejectAllForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;
import org.apache.sshd.server.forward.TcpipServerChannel;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.util.Collections;

/**
 * Starts the server before the constructor returns. Only a direct-tcpip channel factory is
 * registered. It rewrites the DNS targets, then hands the library's own init a rebuilt open
 * request with the remaining bytes unchanged. Connections are allowed only to host names starting
 * with 127.
 */
public class SshServerStub {

    public static final int DNS_PORT = 10853;
    private final SshServer sshd = SshServer.setUpDefaultServer();

    public SshServerStub(int port, final String user, final String password) throws IOException {
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
        sshd.setForwardingFilter(new RejectAllForwardingFilter() {
            @Override public boolean canConnect(TcpForwardingFilter.Type type, SshdSocketAddress address, Session session) {
                return address.getHostName().startsWith("127.");
            }
        });
        sshd.setChannelFactories(Collections.singletonList(new DirectTcpipFactory() {
            @Override public Channel createChannel(Session session) {
                return new TcpipServerChannel(getType(), getExecutorService()) {
                    @Override protected OpenFuture doInit(Buffer buffer) {
                        String host = buffer.getString();
                        int port = buffer.getInt();
                        if (port == 53 && (host.equals("8.8.8.8") || host.equals("1.1.1.1"))) {
                            host = "127.0.0.1";
                            port = DNS_PORT;
                        }
                        Buffer b = new ByteArrayBuffer();
                        b.putString(host);
                        b.putInt(port);
                        b.putRawBytes(buffer.array(), buffer.rpos(), buffer.available());
                        return super.doInit(b);
                    }
                };
            }
        }));
        sshd.start();
    }

    public void stop() throws IOException { sshd.stop(true); }
}
