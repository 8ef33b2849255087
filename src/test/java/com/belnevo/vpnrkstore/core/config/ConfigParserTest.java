package com.belnevo.vpnrkstore.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

    static final String VLESS = "vless://0b8c0d6e-1f3a-4b5c-9d7e-2a1b3c4d5e6f@127.0.0.1:10443"
            + "?type=ws&security=tls&path=%2Fws&host=cdn.test&sni=sni.test#Server%20SG%201";
    static final String TROJAN = "trojan://p%40ss@127.0.0.1:10444?type=tcp&security=tls&sni=t.test#Trojan";
    static final String SSH = "ssh://user:p%3Ass@127.0.0.1:2222#SSH%20ID";

    private static String vmessLink() {
        VmessConfig v = new VmessConfig();
        v.remark = "VMess JP"; v.address = "127.0.0.1"; v.port = 10445; v.alterId = 0;
        v.uuid = "1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f"; v.net = "ws"; v.path = "/vm"; v.host = "h.test";
        return v.toLink();
    }

    @Test public void everyKindRoundTrips() throws Exception {
        for (String link : new String[]{VLESS, TROJAN, SSH, vmessLink()}) {
            VpnConfig c = ConfigParser.parse(link);
            assertNull(c.id);
            VpnConfig back = ConfigParser.parse(c.toLink());
            assertEquals(c.toLink(), back.toLink());
        }
        VlessConfig v = (VlessConfig) ConfigParser.parse(VLESS);
        assertEquals("Server SG 1", v.remark);
        assertEquals("ws", v.type);
        assertEquals("/ws", v.path);
        assertEquals(10443, v.port);
        assertEquals("p@ss", ((TrojanConfig) ConfigParser.parse(TROJAN)).password);
        SshConfig s = (SshConfig) ConfigParser.parse(SSH);
        assertEquals("p:ss", s.password);
        assertEquals("[ssh] SSH ID", s.toString());
        VmessConfig m = (VmessConfig) ConfigParser.parse(vmessLink());
        assertEquals("VMess JP", m.remark);
        assertEquals("h.test", m.host);
    }

    @Test public void badLinksAreRejected() {
        for (String bad : new String[]{null, "", "hello", "vless://127.0.0.1:443", "ssh://user@127.0.0.1:22",
                "foo://a@b:1", "vmess://!!!"}) {
            try { ConfigParser.parse(bad); fail(bad); } catch (Exception expected) { }
        }
    }

    @Test public void engineAcceptsGeneratedConfig() throws Exception {
        for (String link : new String[]{VLESS, TROJAN, vmessLink(), "vless://0b8c0d6e-1f3a-4b5c-9d7e-2a1b3c4d5e6f@127.0.0.1:1#plain"}) {
            String json = V2RayJson.generate(ConfigParser.parse(link));
            assertTrue(json.contains("10808"));
            File f = File.createTempFile("v2ray", ".json");
            Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder("v2ray", "-test", "-config", f.getPath()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(out, 0, p.waitFor());
        }
    }
}
