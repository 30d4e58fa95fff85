/*
 * Runs the server's SSH paths end to end against FirewallStub firewalls on free local ports.
 * TestApp starts once for the class. Each test creates a device, triggers update checks over REST
 * and polls until the device's check list grows, then reads the latest check. It also checks
 * device state, the device's latest record and entries in the log_entries collection. Log counts
 * are read straight from MongoDB by device id and message code.
 */
package com.selleza;

import static com.selleza.TestApp.call;
import static com.selleza.TestApp.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Filters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FirewallStub;

class SshTest {
    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * Counting the checks before posting lets the wait target before + 1, even when the device
     * already has checks from earlier in the same test.
     */
    private static JsonNode checkUpdates(String path) throws Exception {
        int before = json("admin", "GET", path + "updateChecks", null).size();
        assertEquals(200, call("admin", "POST", path + "updateChecks", null).statusCode());
        return awaitCheck(path, before + 1);
    }

    /**
     * Polls until the device has exactly this many update checks, then returns the newest one.
     */
    private static JsonNode awaitCheck(String path, int checks) throws Exception {
        TestApp.await(() -> json("admin", "GET", path + "updateChecks", null).size() == checks);
        return json("admin", "GET", path + "updateChecks/latest", null);
    }

    /**
     * The device id is matched as a string in params.deviceId, the form used both by the server's
     * entries and by the ones this class inserts itself.
     */
    private static long logged(UUID device, String code) {
        return TestApp.db.getCollection("log_entries").countDocuments(Filters.and(Filters.eq("params.deviceId", device.toString()),
                Filters.eq("messageCode", code)));
    }

    @Test
    void updateChecksAndTheFailurePath() throws Exception {
        int ssh = TestApp.freePort();
        FirewallStub stub = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null);
        UUID id = TestApp.createDevice("pfSense", ssh, 1);
        String path = "api/devices/" + id + "/";
        assertEquals(200, call("admin", "POST", path + "updateChecks", null).statusCode());
        // The second request is sent while the first check is still pending, and it expects 406.
        assertEquals(406, call("admin", "POST", path + "updateChecks", null).statusCode());
        JsonNode check = awaitCheck(path, 1);
        assertEquals(List.of("FALSE", "2.7.2-RELEASE-p1"), List.of(check.get("updatesAvailable").asText(), check.get("version").asText()));
        assertEquals("2.7.2-RELEASE-p1", json("admin", "GET", path, null).get("version").asText());
        // With the stub's upgrade-answer file written, the next check expects TRUE and one
        // UPDATES_AVAILABLE entry. The updates list stays empty because the version does not
        // change.
        Files.writeString(stub.root().resolve("upgrade-answer"), "2\nUpdates available\n");
        assertEquals("TRUE", checkUpdates(path).get("updatesAvailable").asText());
        assertEquals(1, logged(id, "UPDATES_AVAILABLE"));
        assertEquals(0, json("admin", "GET", path + "updates", null).size());

        stub.stop();
        // Once the stub is stopped, the device gets two addresses: the dead SSH port and port 1.
        // After the failing check, the address in use is port 1, so a failure moves the device on
        // to the next address.
        json("admin", "POST", path + "connectionAddresses", List.of(Map.of("address", "127.0.0.1", "port", ssh), Map.of("address", "127.0.0.1", "port", 1)));
        assertEquals("ERROR_SSH", checkUpdates(path).get("updatesAvailable").asText());
        JsonNode latest = json("admin", "GET", path + "latest", null);
        Duration delay = Duration.between(Instant.now(), Instant.parse(latest.get("nextConnectionAttempt").asText()));
        // After the first failure, the next connection attempt is expected between 50 and 60
        // seconds ahead. That window is the anti-lockout.
        assertTrue(!latest.get("failedSsh").isNull() && delay.getSeconds() > 50 && delay.getSeconds() <= 60, latest.toString());
        assertEquals(List.of(1L, 1L, 1L), List.of(logged(id, "SSH_DEVICE_ERROR_OCCURRED"), logged(id, "SSH_WENT_DOWN"), logged(id, "CANNOT_CHECK_FOR_UPDATES")));
        assertEquals(1, json("admin", "GET", path, null).get("connectionAddressInUse").get("port").asInt());
        // A check made while the anti-lockout is active does not fail silently. Its output says
        // so.
        assertTrue(checkUpdates(path).get("output").asText().contains("anti lockout active"));

        assertEquals(200, call("admin", "DELETE", path + "antilockout", null).statusCode());
        // Ten SSH_DEVICE_ERROR_OCCURRED entries are inserted directly into the log. After one more
        // failure, the next attempt must lie more than 7100 seconds ahead, so the delay follows
        // the logged failure count.
        for (int i = 0; i < 10; i++) {
            TestApp.db.getCollection("log_entries").insertOne(new Document("messageCode", "SSH_DEVICE_ERROR_OCCURRED")
                    .append("params", Map.of("deviceId", id.toString())).append("createdAt", new java.util.Date()));
        }
        checkUpdates(path);
        latest = json("admin", "GET", path + "latest", null);
        assertTrue(Duration.between(Instant.now(), Instant.parse(latest.get("nextConnectionAttempt").asText())).getSeconds() > 7100);
    }

    @Test
    void aChangedHostKeyIsRefusedAndAMissingVersionFileChangesNoVersion() throws Exception {
        int ssh = TestApp.freePort();
        FirewallStub stub = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null);
        String path = "api/devices/" + TestApp.createDevice("pfSense", ssh, 1) + "/";
        assertEquals("FALSE", checkUpdates(path).get("updatesAvailable").asText());
        stub.stop();
        // A new stub on the same port must be refused with a host key change message. Restarted on
        // its old root, the first stub is accepted again once the anti-lockout is deleted.
        FirewallStub impostor = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null);
        assertTrue(checkUpdates(path).get("output").asText().contains("HostKey has been changed"));
        impostor.stop();
        stub = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", stub.root());
        assertEquals(200, call("admin", "DELETE", path + "antilockout", null).statusCode());
        assertEquals("FALSE", checkUpdates(path).get("updatesAvailable").asText());

        // With etc/version gone, two more checks run.
        Files.delete(stub.root().resolve("etc/version"));
        assertEquals(200, call("admin", "POST", path + "updateChecks", null).statusCode());
        boolean[] firstCheckDone = {false};
        // The poll posts until the server answers 200 again, which means the first check has
        // finished. The |= keeps the flag true once it is set, and the array makes it writable
        // from the lambda.
        TestApp.await(() -> firstCheckDone[0] |= call("admin", "POST", path + "updateChecks", null).statusCode() == 200);
        // There are three checks and no updates, so a check that finds no version file records no
        // version change.
        assertEquals(List.of(3, 0), List.of(json("admin", "GET", path + "updateChecks", null).size(), json("admin", "GET", path + "updates", null).size()));
    }

    @Test
    void settingsSetDuringAnUpdateCheckStay() throws Exception {
        int ssh = TestApp.freePort();
        FirewallStub stub = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null);
        Path upgrade = stub.root().resolve("bin/pfSense-upgrade");
        // Stretching the stub's upgrade script to a 3-second sleep makes the tags and location
        // below land while the check is still running. The test then asserts that the check's
        // version write keeps them.
        Files.writeString(upgrade, Files.readString(upgrade).replace("sleep 1", "sleep 3"));
        String path = "api/devices/" + TestApp.createDevice("pfSense", ssh, 1) + "/";
        assertEquals(200, call("admin", "POST", path + "updateChecks", null).statusCode());
        json("admin", "POST", path + "tags", List.of("rack1"));
        json("admin", "POST", path + "location", Map.of("city", "Prague"));
        TestApp.await(() -> json("admin", "GET", path, null).get("version").asText().equals("2.7.2-RELEASE-p1"));
        JsonNode device = json("admin", "GET", path, null);
        assertEquals(List.of("[\"rack1\"]", "Prague"), List.of(device.get("tags").toString(), device.get("location").get("city").asText()));
        stub.stop();
    }

    @Test
    void aDeviceNeverReachedFailsEachTimeAndWentDownOnce() throws Exception {
        // No stub listens on this port, so every check fails. Both failures are logged, but
        // SSH_WENT_DOWN appears only once.
        UUID id = TestApp.createDevice("pfSense", TestApp.freePort(), 1);
        String path = "api/devices/" + id + "/";
        assertEquals("ERROR_SSH", checkUpdates(path).get("updatesAvailable").asText());
        assertEquals(200, call("admin", "DELETE", path + "antilockout", null).statusCode());
        assertEquals("ERROR_SSH", checkUpdates(path).get("updatesAvailable").asText());
        assertEquals(List.of(2L, 1L), List.of(logged(id, "SSH_DEVICE_ERROR_OCCURRED"), logged(id, "SSH_WENT_DOWN")));
    }

    @Test
    void performanceChecksOfThePeriodicCheck() throws Exception {
        int ssh = TestApp.freePort();
        FirewallStub stub = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null);
        // This server runs periodic checks every second with a 100000-byte download test. Its URL
        // prefixes the device's path.
        String server = TestApp.server("periodic", "periodicCheckIntervalInSeconds=1", "performanceCheckDownloadSize=100000");
        UUID id = TestApp.createDevice(server, "pfSense", ssh, 1);
        String path = server + "api/devices/" + id + "/";
        // Waits until the performance, config and update checks have each run at least once.
        TestApp.await(() -> json("admin", "GET", path + "performanceStats", null).get("checks").asInt() > 0
                        && json("admin", "GET", path + "configs", null).size() > 0 && json("admin", "GET", path + "updateChecks", null).size() > 0);
        JsonNode stats = json("admin", "GET", path + "performanceStats", null);
        // These exact averages and the swap maximum come from the stub's fixed outputs.
        assertEquals(3.8, stats.get("cpuUsedPerc").get("average").asDouble(), 0.001);
        assertEquals(14.2, stats.get("ramUsedPerc").get("average").asDouble(), 0.001);
        assertEquals(10, stats.get("swapUsedPerc").get("max").asInt());
        assertTrue(stats.get("downloadBytesPerSecond").get("min").asDouble() > 0 && stats.get("uploadBytesPerSecond").get("min").asDouble() > 0);
        assertEquals("WAN_DHCP", stats.get("latest").get("gatewayPerformanceChecks").get(0).get("name").asText());
        stub.stop();
    }
}
