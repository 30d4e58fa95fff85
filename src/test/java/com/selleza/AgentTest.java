package com.selleza;

import static com.selleza.TestApp.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selleza.cli.GeneralActions;
import com.selleza.app.SelleZaApp;
import com.selleza.services.dto.UpdateConnectionAgentRequest;
import com.selleza.services.remoteAgent.ConnectionAgentServiceImpl;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bson.Document;
import org.glassfish.jersey.server.ApplicationHandler;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import stubs.FirewallStub;
import stubs.VendorStub;

class AgentTest {
    private final JSch jsch = new JSch();

    private Session login(String username) throws Exception {
        Session session = jsch.getSession(username, "127.0.0.1", TestApp.AGENT_PORT);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(10000);
        return session;
    }

    private static String exec(Session session, String command) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        var in = channel.getInputStream();
        channel.connect();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Document device(UUID id) {
        return TestApp.db.getCollection("devices").find(Filters.eq("_id", id)).first();
    }

    @Test
    void agentRegistersAttachesTunnelsAndUpdates() throws Exception {
        TestApp.start();
        KeyPair key = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        key.writePrivateKey(privateKey);
        jsch.addIdentity("agent", privateKey.toByteArray(), null, null);
        int ssh = TestApp.freePort();
        FirewallStub stub = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null);
        UUID id = TestApp.createDevice("pfSense", 1, 1);
        assertThrows(JSchException.class, () -> login("intruder"));

        String ports = exec(login("register"), "register");
        int main = Integer.parseInt(ports.replaceAll("(?s)MAIN-TUNNEL-PORT=(\\d+).*", "$1"));
        assertEquals("DV-TUNNEL-PORT=" + (main + 1), ports.trim().split("\n")[1]);
        assertEquals("ATTACHED=" + id + "\n", exec(login("attach"), "attach " + id));
        TestApp.db.getCollection("latest").updateOne(Filters.eq("_id", id), Updates.set("nextConnectionAttempt", new Date(System.currentTimeMillis() + 60000)));
        Session robot = login("robot");
        assertEquals(404, call("admin", "DELETE", "api/devices/" + id + "/antilockout", null).statusCode());
        ChannelExec keepAlive = (ChannelExec) robot.openChannel("exec");
        keepAlive.setCommand("robot");
        keepAlive.connect();
        assertThrows(JSchException.class, () -> robot.setPortForwardingR("127.0.0.1", main + 2, "127.0.0.1", ssh));
        robot.setPortForwardingR("127.0.0.1", main, "127.0.0.1", ssh);

        assertEquals(200, call("admin", "POST", "api/devices/" + id + "/updateChecks", null).statusCode());
        TestApp.await(() -> call("admin", "GET", "api/devices/" + id + "/updateChecks/latest", null).body().contains("\"FALSE\""));

        ApplicationHandler app = new ApplicationHandler(new SelleZaApp(GeneralActions.readConfiguration(TestApp.config("main").toString(), false,
                LoggerFactory.getLogger(getClass()))));
        ConnectionAgentServiceImpl agents = app.getInjectionManager().getInstance(ConnectionAgentServiceImpl.class);
        UpdateConnectionAgentRequest request = new UpdateConnectionAgentRequest();
        request.setDeviceIds(Set.of(id));
        assertEquals(true, agents.requestConnectionAgentPluginVersionsCheck(request));
        TestApp.await(() -> "1.0.0".equals(device(id).getString("connectionAgentVersion")));
        assertEquals(true, agents.requestConnectionAgentPluginUpdate(request));
        TestApp.await(() -> "1.1.0".equals(device(id).getString("connectionAgentVersion")) && !device(id).getBoolean("connectionAgentUpdateInProgress"));
        request.setDeviceIds(Set.of(TestApp.createDevice("pfSense", 1, 1)));
        assertEquals(false, agents.requestConnectionAgentPluginUpdate(request));
        VendorStub.start("os-selleza-agent=1.2.0");
        agents.fetchPluginsFromSellezaCom();
        assertEquals(Map.of("os-selleza-agent", "1.2.0"), agents.getLatestPluginVersions().getVersions());

        TestApp.db.getCollection("system_settings").updateMany(new Document(), Updates.set("proxySettings", new Document("proxyEnabled", true)));
        String auth = call("admin", "GET", "api/devices", null).headers().firstValue("set-cookie").orElseThrow().split(";")[0];
        assertEquals(504, call(null, "GET", "proxy/" + id + "/", null, "Cookie", auth, "Referer", TestApp.base).statusCode());
        TestApp.await(() -> !robot.isConnected());
        stub.stop();
    }
}
