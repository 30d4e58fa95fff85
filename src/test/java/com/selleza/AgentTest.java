/*
 * Drives the connection-agent SSH server end to end. Agents register, attach to devices and open
 * reverse tunnels to FirewallStub instances. The HTTP API then runs update checks, plugin version
 * checks and plugin updates through those tunnels, fetches plugin versions from VendorStub, and
 * kills sessions. Each exec call logs in again, because exec closes its session after reading the
 * reply.
 */
package com.selleza;

import static com.selleza.TestApp.call;
import static com.selleza.TestApp.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import stubs.FirewallStub;
import stubs.VendorStub;

class AgentTest {
    private static final String API = "api/connectionAgent/";

    /**
     * An agent with a key of its own that knows the server's key as it was read over the API.
     */
    private static JSch agent(String knownHost) throws Exception {
        JSch jsch = new JSch();
        // Generates a new 2048-bit RSA key per agent, so each agent presents its own identity.
        KeyPair key = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        key.writePrivateKey(privateKey);
        jsch.addIdentity("agent", privateKey.toByteArray(), null, null);
        // Loading the known-hosts text makes JSch check the server's key against the one read over
        // the API.
        jsch.setKnownHosts(new ByteArrayInputStream(knownHost.getBytes(StandardCharsets.UTF_8)));
        return jsch;
    }

    private static Session login(JSch jsch, String username) throws Exception {
        Session session = jsch.getSession(username, "127.0.0.1", TestApp.AGENT_PORT);
        session.connect(10000);
        return session;
    }

    private static String exec(Session session, String command) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        var in = channel.getInputStream();
        channel.connect();
        // Reads until the server closes the channel's output. Disconnecting afterwards ends the
        // whole session, so every call needs a fresh login.
        String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        session.disconnect();
        return answer;
    }

    /**
     * Registers the agent, attaches it to the device and opens the device's main tunnel to the SSH
     * port; answers the robot session that holds it.
     */
    private static Session attach(JSch jsch, UUID id, int ssh) throws Exception {
        String ports = exec(login(jsch, "register"), "register");
        // (?s) lets .* run over newlines. For example,
        // "MAIN-TUNNEL-PORT=40000\nDV-TUNNEL-PORT=40001\n" gives 40000, and the second line must
        // then name 40001.
        int main = Integer.parseInt(ports.replaceAll("(?s)MAIN-TUNNEL-PORT=(\\d+).*", "$1"));
        assertEquals("DV-TUNNEL-PORT=" + (main + 1), ports.trim().split("\n")[1]);
        assertEquals("ATTACHED=" + id + "\n", exec(login(jsch, "attach"), "attach " + id));
        TestApp.db.getCollection("latest").updateOne(Filters.eq("_id", id), Updates.set("nextConnectionAttempt", new Date(System.currentTimeMillis() + 60000)));
        Session robot = login(jsch, "robot");
        assertEquals(404, call("admin", "DELETE", "api/devices/" + id + "/antilockout", null).statusCode());
        ChannelExec keepAlive = (ChannelExec) robot.openChannel("exec");
        keepAlive.setCommand("robot");
        keepAlive.connect();
        // A remote forward on main + 2 is refused, while the forward on main itself, made next,
        // succeeds.
        assertThrows(JSchException.class, () -> robot.setPortForwardingR("127.0.0.1", main + 2, "127.0.0.1", ssh));
        robot.setPortForwardingR("127.0.0.1", main, "127.0.0.1", ssh);
        // Gives the server a moment after the forward is set up before the tunnel is used.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // JSch may interrupt the thread that waited for a forwarding reply after it has seen the reply.
        }
        return robot;
    }

    private static Document device(UUID id) {
        return TestApp.db.getCollection("devices").find(Filters.eq("_id", id)).first();
    }

    @Test
    void agentRegistersAttachesTunnelsAndUpdates() throws Exception {
        TestApp.start();
        int ssh = TestApp.freePort();
        // A FirewallStub whose SSH server listens on ssh, the port the main tunnel forwards to.
        FirewallStub stub = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null);
        TestApp.await(() -> call("admin", "GET", API + "server/started", null).body().equals("true"));
        String knownHost = "[127.0.0.1]:" + call("admin", "GET", API + "server/port", null).body() + " "
                + call("admin", "GET", API + "server/publicKey", null).body();
        JSch jsch = agent(knownHost);
        UUID id = TestApp.createDevice("pfSense", 1, 1);
        UUID other = TestApp.createDevice("pfSense", 1, 1);
        // An unknown username is refused at login.
        assertThrows(JSchException.class, () -> login(jsch, "intruder"));
        Session robot = attach(jsch, id, ssh);
        int otherSsh = TestApp.freePort();
        FirewallStub otherStub = FirewallStub.start("pfSense", otherSsh, TestApp.freePort(), "pw", null);
        Session otherRobot = attach(agent(knownHost), other, otherSsh);
        // Both attached devices appear, in any order, among the agent sessions.
        assertEquals(Set.of(id.toString(), other.toString()), Set.copyOf(TestApp.JSON.convertValue(json("admin", "GET", API + "sessions", null), List.class)));

        assertEquals(200, call("admin", "POST", "api/devices/" + id + "/updateChecks", null).statusCode());
        TestApp.await(() -> call("admin", "GET", "api/devices/" + id + "/updateChecks/latest", null).body().contains("\"FALSE\""));

        Map<String, Object> both = Map.of("deviceIds", List.of(id, other));
        assertEquals(200, call("admin", "POST", API + "pluginVersionsCheck", both).statusCode());
        // Both firewalls report 1.0.0, and the version is stored on each device.
        TestApp.await(() -> "1.0.0".equals(device(id).getString("connectionAgentVersion")) && "1.0.0".equals(device(other).getString("connectionAgentVersion")));
        assertEquals(200, call("admin", "POST", API + "pluginUpdate", both).statusCode());
        // An immediate second update for the same devices is refused with 406.
        assertEquals(406, call("admin", "POST", API + "pluginUpdate", both).statusCode());
        for (UUID agentDevice : List.of(id, other)) {
            // Each device must reach 1.1.0 and have its in-progress flag cleared. The loop
            // variable is effectively final, so the lambda may capture it.
            TestApp.await(() -> "1.1.0".equals(device(agentDevice).getString("connectionAgentVersion")) && !device(agentDevice).getBoolean("connectionAgentUpdateInProgress"));
        }
        // A device with no attached agent gets 406, and an unknown device id gets 400.
        assertEquals(406, call("admin", "POST", API + "pluginUpdate", Map.of("deviceIds", List.of(TestApp.createDevice("pfSense", 1, 1)))).statusCode());
        assertEquals(400, call("admin", "POST", API + "pluginUpdate", Map.of("deviceIds", List.of(UUID.randomUUID()))).statusCode());

        // Answers 204 before any plugin list has been fetched.
        assertEquals(204, call("admin", "GET", API + "plugins/latest", null).statusCode());
        HttpsServer vendor = VendorStub.start("os-selleza-agent=1.2.0");
        assertEquals(204, call("admin", "POST", API + "plugins/fetch", null).statusCode());
        vendor.stop(0);
        // With VendorStub stopped, the fetch fails with 502, yet the versions from the earlier
        // fetch are still served.
        assertEquals(502, call("admin", "POST", API + "plugins/fetch", null).statusCode());
        assertEquals("{\"os-selleza-agent\":\"1.2.0\"}", json("admin", "GET", API + "plugins/latest", null).get("versions").toString());

        // Remote forwards read as "port:host:hostport"; the first field is the main tunnel port
        // that the kill request takes.
        int otherMain = Integer.parseInt(otherRobot.getPortForwardingR()[0].split(":")[0]);
        assertEquals(204, call("admin", "POST", API + "sessions/kill", List.of(otherMain)).statusCode());
        TestApp.await(() -> !otherRobot.isConnected());

        // Keeps only the name=value part of the session cookie the admin call received.
        String auth = call("admin", "GET", "api/devices", null).headers().firstValue("set-cookie").orElseThrow().split(";")[0];
        // The direct-view proxy for the first device answers 504, and the robot session is then
        // expected to close.
        assertEquals(504, call(null, "GET", "proxy/" + id + "/", null, "Cookie", auth, "Referer", TestApp.base).statusCode());
        TestApp.await(() -> !robot.isConnected());
        stub.stop();
        otherStub.stop();
    }
}
