/*
 * Starts the stand-ins that a run needs on this machine: the panel (PanelServer, port 8088), the
 * SSH server (SshServerStub, port 10822) and the remote VPN server (Debian v2ray with
 * stubs/v2ray-server.json). main keeps them up until it is killed.
 */
package com.belnevo.vpnrkstore.stubs;

import java.io.File;

public class StandIns {

    public static final int PANEL_PORT = 8088;
    public final PanelServer panel;
    private final SshServerStub ssh;
    private final Process v2ray;

    public StandIns() throws Exception {
        panel = new PanelServer("stubs/panel.json", PANEL_PORT);
        ssh = new SshServerStub(10822, "rkuser", "rkpass");
        v2ray = new ProcessBuilder("v2ray", "-config", "stubs/v2ray-server.json")
                .redirectErrorStream(true).redirectOutput(new File("target/v2ray-server.log")).start();
        Thread.sleep(500);
        System.out.println("stand-ins up: panel " + panel.url() + ", ssh 127.0.0.1:10822, v2ray 10811-10813/10853");
    }

    public void stop() throws Exception {
        panel.stop();
        ssh.stop();
        v2ray.destroy();
        v2ray.waitFor();
    }

    public static void main(String[] args) throws Exception {
        new File("target").mkdirs();
        final StandIns up = new StandIns();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { up.stop(); } catch (Exception ignored) {} }));
        Thread.currentThread().join();
    }
}
