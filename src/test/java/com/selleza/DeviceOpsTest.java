/*
 * Exercises the device-operation endpoints of the running test application against stub firewalls
 * reached over SSH. The shared setup starts one pfSense and one OPNsense stub, each on its own
 * free SSH and web ports, and registers one device for each, so every test works on those two
 * devices and their stub file trees. Tests drive the HTTP API through TestApp.call and
 * TestApp.json, poll asynchronous jobs with TestApp.await, and then check both the reported
 * statuses and the commands.log files the stubs write. Tests that need an unusual stub or device
 * create their own, leaving the shared ones untouched.
 */
package com.selleza;

import static com.selleza.TestApp.call;
import static com.selleza.TestApp.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FirewallStub;

class DeviceOpsTest {
    private static FirewallStub pfSense;
    private static FirewallStub opnSense;
    private static UUID pf;
    private static UUID opn;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        int pfSsh = TestApp.freePort();
        int opnSsh = TestApp.freePort();
        pfSense = FirewallStub.start("pfSense", pfSsh, TestApp.freePort(), "pw", null);
        opnSense = FirewallStub.start("OPNsense", opnSsh, TestApp.freePort(), "pw", null);
        // Each device is registered on the SSH port its stub listens on; the web port argument is
        // 1, which these tests never contact.
        pf = TestApp.createDevice("pfSense", pfSsh, 1);
        opn = TestApp.createDevice("OPNsense", opnSsh, 1);
    }

    @Test
    void reboot() throws Exception {
        // Points at a fresh free port with no stub behind it, so the reboot job cannot reach this
        // device.
        UUID stopped = TestApp.createDevice("pfSense", TestApp.freePort(), 1);
        String id = json("admin", "POST", "api/devices/reboot", Map.of("deviceIds", List.of(pf, opn, stopped))).get("id").asText();
        // Reboots run asynchronously, so poll until no status anywhere in the job's JSON text is
        // still REQUESTED or STARTED.
        TestApp.await(() -> !json("admin", "GET", "api/devices/reboot/" + id, null).toString().matches(".*(REQUESTED|STARTED).*"));
        JsonNode statuses = json("admin", "GET", "api/devices/reboot/" + id, null).get("statuses");
        // Statuses are keyed by device id, and this list follows the request order: pf, opn, then
        // the unreachable device.
        assertEquals(List.of("SUCCESSFUL", "SUCCESSFUL", "DEVICE_NOT_REACHABLE"), List.of(statuses.get(pf.toString()).asText(),
                statuses.get(opn.toString()).asText(), statuses.get(stopped.toString()).asText()));
        // The stub writes each command it runs to commands.log, which shows that rc.reboot was
        // really executed over SSH.
        assertTrue(Files.readString(pfSense.root().resolve("commands.log")).contains("rc.reboot"));
        // An unknown job id answers 204 rather than 404, and an empty device list is rejected with
        // 400.
        assertEquals(204, call("admin", "GET", "api/devices/reboot/" + UUID.randomUUID(), null).statusCode());
        assertEquals(400, call("admin", "POST", "api/devices/reboot", Map.of("deviceIds", List.of())).statusCode());
    }

    @Test
    void aRebootCommandOutlastingItsTimeoutLeavesNoSessionOpen() throws Exception {
        int ssh = TestApp.freePort();
        FirewallStub stub = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null);
        // Replaces the stub's reboot script with one that sleeps five seconds, longer than the
        // two-second command timeout configured below.
        Files.writeString(stub.root().resolve("etc/rc.reboot"), "#!/bin/sh\nsleep 5\n");
        // Starts a second application instance with deviceCommandTimeoutInSeconds set to 2; the
        // returned base URL prefixes every call to that instance.
        String server = TestApp.server("shortCommands", "deviceCommandTimeoutInSeconds=2");
        String device = TestApp.createDevice(server, "pfSense", ssh, 1).toString();
        String id = json("admin", "POST", server + "api/devices/reboot", Map.of("deviceIds", List.of(device))).get("id").asText();
        // The reboot is still reported SUCCESSFUL even though the command outlives the timeout.
        TestApp.await(() -> json("admin", "GET", server + "api/devices/reboot/" + id, null).toString().contains("SUCCESSFUL"));
        // The stub must then count zero open SSH sessions, so the timed-out command did not leave
        // its session behind.
        TestApp.await(() -> stub.sessions() == 0);
    }

    @Test
    void serviceControl() throws Exception {
        for (UUID device : List.of(pf, opn)) {
            String path = "api/devices/" + device + "/serviceControl";
            // The restart body is compared exactly, including the trailing newline the stub
            // prints.
            assertEquals("{\"success\":true,\"output\":\"Service ntpd restarted.\\n\"}",
                    call("admin", "POST", path, Map.of("service", "ntpd", "action", "restart")).body());
            // Stopping the service first makes the following status call report the stopped state.
            json("admin", "POST", path, Map.of("service", "ntpd", "action", "stop"));
            assertEquals("ntpd is stopped\n", json("admin", "POST", path, Map.of("service", "ntpd", "action", "status")).get("output").asText());
            // An unknown service and a name containing a shell separator both answer with success
            // false in the body, while an unknown action is rejected with 400.
            assertEquals(false, json("admin", "POST", path, Map.of("service", "nope", "action", "start")).get("success").asBoolean());
            assertEquals(false, json("admin", "POST", path, Map.of("service", "ntpd;reboot", "action", "start")).get("success").asBoolean());
            assertEquals(400, call("admin", "POST", path, Map.of("service", "ntpd", "action", "explode")).statusCode());
        }
    }

    @Test
    void carp() throws Exception {
        String path = "api/devices/" + opn + "/";
        // The OPNsense stub reports two CARP interfaces, and the body must match this JSON
        // exactly, field order included.
        assertEquals("{\"interfaces\":[{\"interfaceName\":\"em0\",\"vhid\":1,\"state\":\"MASTER\"},{\"interfaceName\":\"em1\",\"vhid\":2,\"state\":\"BACKUP\"}]}",
                call("admin", "GET", path + "carpStatus", null).body());
        assertEquals(200, call("admin", "POST", path + "carpSync", null).statusCode());
        // An immediate second sync request gets 406; the first sync completes later, as the wait
        // on commands.log shows.
        assertEquals(406, call("admin", "POST", path + "carpSync", null).statusCode());
        TestApp.await(() -> Files.readString(opnSense.root().resolve("commands.log")).contains("rc.filter_synchronize"));
        // Backup services are read from the pfSense device: three are expected, with openvpn
        // reported as not running.
        JsonNode services = json("admin", "GET", "api/devices/" + pf + "/carpBackupServices", null).get("services");
        assertTrue(services.toString().contains("{\"name\":\"openvpn\",\"running\":false}") && services.size() == 3, services.toString());
    }
}
