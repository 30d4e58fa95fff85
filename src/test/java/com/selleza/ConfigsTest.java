/*
 * Checks device config backups against a pfSense FirewallStub whose config.xml on disk the tests
 * edit. Pulls store new configs, and restores write a stored or edited XML back and log
 * CONFIG_RESTORED. Pruning keeps the newest entries. checkConfig and restored poll the database,
 * because the work behind each request finishes in the background.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import stubs.FirewallStub;

class ConfigsTest {

    private static JsonNode checkConfig(String path, int expected) throws Exception {
        assertEquals(200, call("admin", "POST", path + "configs", null).statusCode());
        // The device id is the third segment: "api/devices/<id>/" splits into api, devices and id.
        TestApp.await(() -> TestApp.db.getCollection("configs").countDocuments(Filters.eq("deviceId", UUID.fromString(path.split("/")[2]))) == expected);
        // When the count already equals expected, as on a repeated pull, the await passes at once.
        // Only this pause then leaves room for the requested pull to finish.
        Thread.sleep(1000);
        return json("admin", "GET", path + "configs", null);
    }

    @Test
    void pullListRestoreAndPrune() throws Exception {
        TestApp.start();
        int ssh = TestApp.freePort();
        Path config = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null).root().resolve("conf/config.xml");
        UUID id = TestApp.createDevice("pfSense", ssh, 1);
        String path = "api/devices/" + id + "/";
        // No pull has run yet, so there is no latest config.
        assertEquals(404, call("admin", "GET", path + "configs/latest", null).statusCode());
        String first = Files.readString(config);
        checkConfig(path, 1);
        assertEquals(first, call("admin", "GET", path + "configs/latest", null).body());
        JsonNode rich = json("admin", "GET", path + "configs/latestCached", null);
        assertEquals("pfSense home.arpa [\"wan\",\"lan\"]", rich.get("hostname").asText() + " " + rich.get("domain").asText() + " " + rich.get("interfaces"));
        Files.writeString(config, first.replace("<hostname>pfSense</hostname>", "<hostname>edge</hostname>"));
        checkConfig(path, 2);
        JsonNode configs = checkConfig(path, 2);
        assertEquals("edge", json("admin", "GET", path + "configs/latestCached", null).get("hostname").asText());

        // The list is newest first, so index 1 is the config pulled first.
        String firstId = configs.get(1).get("id").asText();
        assertEquals(Map.of("deviceId", id.toString(), "configId", firstId, "accepted", true),
                TestApp.JSON.convertValue(json("admin", "POST", path + "configRestore/" + firstId, null), Map.class));
        // Waits for one restore log entry for this device and for the file to hold the first
        // config again.
        TestApp.await(() -> restored(id) == 1 && read(config).equals(first));
        String edited = first.replace("home.arpa", "example.org");
        assertEquals(200, call("admin", "POST", path + "configRestoreXml/" + firstId, edited).statusCode());
        TestApp.await(() -> restored(id) == 2 && read(config).equals(edited));
        // conf/../commands.log resolves to the FirewallStub root, where rc.reload_all must have
        // been recorded.
        assertTrue(read(config.resolveSibling("../commands.log")).contains("rc.reload_all"));
        // Malformed XML is rejected with 400.
        assertEquals(400, call("admin", "POST", path + "configRestoreXml/" + firstId, "<pfsense>").statusCode());
        assertEquals(404, call("admin", "POST", path + "configRestore/" + UUID.randomUUID(), null).statusCode());

        // Keeping only the last config deletes the older one; the survivor must be the newest one
        // listed before.
        json("admin", "POST", path + "configHistory", Map.of("keepLast", 1));
        TestApp.await(() -> TestApp.db.getCollection("configs").countDocuments(Filters.eq("deviceId", id)) == 1);
        assertEquals(configs.get(0).get("id").asText(), json("admin", "GET", path + "configs", null).get(0).get("id").asText());
    }

    @Test
    void anUnreadConfigIsNotStored() throws Exception {
        TestApp.start();
        int ssh = TestApp.freePort();
        Path config = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null).root().resolve("conf/config.xml");
        String path = "api/devices/" + TestApp.createDevice("pfSense", ssh, 1) + "/";
        String first = checkConfig(path, 1).get(0).get("id").asText();
        // With config.xml removed, the next pull reads nothing, and the list must still hold only
        // the first config.
        Files.delete(config);
        JsonNode configs = checkConfig(path, 1);
        assertEquals(List.of(1, first), List.of(configs.size(), configs.get(0).get("id").asText()));
    }

    private static long restored(UUID id) {
        // Matches the LogEntry layout: messageCode is stored by name and the device id as a string
        // inside params.
        return TestApp.db.getCollection("log_entries").countDocuments(Filters.and(Filters.eq("messageCode", "CONFIG_RESTORED"),
                Filters.eq("params.deviceId", id.toString())));
    }

    private static String read(Path file) throws Exception {
        return Files.readString(file);
    }
}
