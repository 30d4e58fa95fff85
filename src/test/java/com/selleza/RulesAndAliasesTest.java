/*
 * Tests reading and changing firewall rules and aliases on pfSense and OPNsense stubs, and checks
 * the results in each stub's conf/config.xml. The shared setup starts both stubs, registers
 * devices on their SSH ports and passes each device to fetched, which requests a rule download and
 * waits until the cached rules and the alias list are available. Changes are POSTed as lists of
 * add, update or remove actions. A valid list returns the Location of an asynchronous job, which
 * finished polls until it leaves REQUESTED or STARTED. Invalid changes come back at once as a JSON
 * map from the failing change's position or alias name to its message.
 */
package com.selleza;

import static com.selleza.TestApp.call;
import static com.selleza.TestApp.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FirewallStub;

class RulesAndAliasesTest {
    /**
     * An add action for a block rule on wan; its descr text is what the config files are later
     * searched for.
     */
    private static final Map<String, Object> NEW_RULE = Map.of("action", "add", "rule", Map.of("type", "block", "interface", "wan", "descr", "added by test"));
    private static Path pfConfig;
    private static Path opnConfig;
    private static UUID pf;
    private static UUID opn;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        int pfSsh = TestApp.freePort();
        int opnSsh = TestApp.freePort();
        pfConfig = FirewallStub.start("pfSense", pfSsh, TestApp.freePort(), "pw", null).root().resolve("conf/config.xml");
        opnConfig = FirewallStub.start("OPNsense", opnSsh, TestApp.freePort(), "pw", null).root().resolve("conf/config.xml");
        pf = fetched(TestApp.createDevice("pfSense", pfSsh, 1));
        opn = fetched(TestApp.createDevice("OPNsense", opnSsh, 1));
    }

    private static UUID fetched(UUID device) throws Exception {
        // The download runs asynchronously, so this POST only starts it.
        assertEquals(200, call("admin", "POST", "api/devices/" + device + "/rules", null).statusCode());
        // Each stub starts with two rules; waiting for both the cached rules and a 200 from the
        // alias endpoint ensures the tests start from fetched data.
        TestApp.await(() -> rules("admin", device).size() == 2 && call("admin", "GET", "api/aliases/device/" + device, null).statusCode() == 200);
        return device;
    }

    private static JsonNode rules(String user, UUID device) throws Exception {
        return json(user, "GET", "api/devices/" + device + "/rules/latestCached", null).get("rules");
    }

    private static JsonNode finished(String location) throws Exception {
        // Polls only the job's status field, since each job reports a single status.
        TestApp.await(() -> !json("admin", "GET", location, null).get("status").asText().matches("REQUESTED|STARTED"));
        return json("admin", "GET", location, null);
    }

    private static String update(String path, Object changes) throws Exception {
        var response = call("admin", "POST", path, changes);
        // A valid change list is accepted with 201; the body is added to the failure message.
        assertEquals(201, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void rulesReadRestrictedAndUpdated() throws Exception {
        String path = "api/devices/" + pf + "/rules/";
        // The stub's state data gives the rule with this id 10 evaluations.
        assertEquals(10, json("admin", "GET", path + "states", null).get("states").get("1700000001").get("evaluations").asInt());
        // After the restriction, admin still sees both rules while limited sees only one.
        assertEquals(200, call("admin", "POST", path + "restrict", List.of("1700000001")).statusCode());
        assertEquals(List.of(2, 1), List.of(rules("admin", pf).size(), rules("limited", pf).size()));
        // One request mixes an add and a removal; afterwards the config holds the new rule and no
        // longer mentions the removed id.
        String location = update(path + "update", List.of(NEW_RULE, Map.of("action", "remove", "ruleId", "1700000002")));
        assertTrue(location.contains("api/devices/rules/update/"), location);
        assertEquals("SUCCESSFUL", finished(location).get("status").asText());
        String config = Files.readString(pfConfig);
        assertTrue(config.contains("added by test") && !config.contains("1700000002"), config);
        // The error is keyed by the failing change's position in the list, here 1, the update of
        // an unknown rule.
        assertEquals("{\"1\":\"Rule [nope] does not exist.\"}", call("admin", "POST", path + "update",
                List.of(NEW_RULE, Map.of("action", "update", "ruleId", "nope", "rule", Map.of("descr", "x")))).body());
        // An unknown update job id answers 204.
        assertEquals(204, call("admin", "GET", "api/devices/rules/update/" + UUID.randomUUID(), null).statusCode());

        assertEquals("SUCCESSFUL", finished(update("api/devices/" + opn + "/rules/update", List.of(NEW_RULE))).get("status").asText());
        // At least three rule elements with a uuid must appear in the OPNsense config before the
        // new description.
        assertTrue(Files.readString(opnConfig).matches("(?s)(.*<rule uuid=){3}.*added by test.*"));
        // Disabling firewall updates makes the next job end REJECTED with a reason; the flag is
        // cleared afterwards so later updates of this device still go through.
        json("admin", "POST", "api/devices/" + opn + "/disabled", Map.of("firewallUpdates", true));
        JsonNode rejected = finished(update("api/devices/" + opn + "/rules/update", List.of(NEW_RULE)));
        assertEquals("REJECTED FIREWALL_UPDATES_DISABLED_FOR_DEVICE", rejected.get("status").asText() + " " + rejected.get("rejectionReason").asText());
        json("admin", "POST", "api/devices/" + opn + "/disabled", Map.of("firewallUpdates", false));
    }

    @Test
    void editsOfOneDeviceSentAtOnceAllLand() throws Exception {
        int ssh = TestApp.freePort();
        Path config = FirewallStub.start("pfSense", ssh, TestApp.freePort(), "pw", null).root().resolve("conf/config.xml");
        UUID device = fetched(TestApp.createDevice("pfSense", ssh, 1));
        // Two rule updates and one alias update for the same device are sent without waiting
        // between them.
        List<String> locations = List.of(
                update("api/devices/" + device + "/rules/update", List.of(Map.of("action", "add", "rule", Map.of("type", "pass", "descr", "first")))),
                update("api/devices/" + device + "/rules/update", List.of(Map.of("action", "add", "rule", Map.of("type", "pass", "descr", "second")))),
                update("api/aliases/device/" + device, List.of(Map.of("action", "add", "name", "third", "type", "host", "content", List.of("10.0.0.3")))));
        for (String location : locations) {
            assertEquals("SUCCESSFUL", finished(location).get("status").asText());
        }
        // The lookaheads allow the three entries in any order, but all three must be present, so
        // no concurrent edit was lost.
        assertTrue(Files.readString(config).matches("(?s)(?=.*<descr>first</descr>)(?=.*<descr>second</descr>)(?=.*<name>third</name>).*"));
    }

    @Test
    void aliases() throws Exception {
        // The pfSense stub starts with an alias named webservers.
        assertEquals("webservers", json("admin", "GET", "api/aliases/device/" + pf, null).get(0).get("name").asText());
        String location = update("api/aliases/device/" + pf, List.of(Map.of("action", "update", "name", "webservers", "type", "host",
                "content", List.of("10.0.0.9"), "description", "changed")));
        assertTrue(location.contains("api/aliases/update/"), location);
        assertEquals("SUCCESSFUL", finished(location).get("status").asText());
        assertTrue(Files.readString(pfConfig).contains("<address>10.0.0.9</address>"));
        // Errors for alias changes are keyed by alias name instead of position.
        assertEquals("{\"missing\":\"Alias does not exist.\"}", call("admin", "POST", "api/aliases/device/" + pf,
                List.of(Map.of("action", "remove", "name", "missing"))).body());
        assertEquals(204, call("admin", "GET", "api/aliases/update/" + UUID.randomUUID(), null).statusCode());

        // The bulk endpoint starts one alias job per device and returns the job ids under updates,
        // keyed by device id, plus a failures map that must be empty.
        JsonNode bulk = json("admin", "POST", "api/aliases", Map.of("deviceIds", List.of(pf, opn), "changes",
                List.of(Map.of("action", "add", "name", "bulk1", "type", "network", "content", List.of("10.1.0.0/16")))));
        assertEquals(0, bulk.get("failures").size());
        for (UUID device : List.of(pf, opn)) {
            assertEquals("SUCCESSFUL", finished("api/aliases/update/" + bulk.get("updates").get(device.toString()).asText()).get("status").asText());
        }
        assertTrue(Files.readString(opnConfig).matches("(?s).*<alias uuid=.*<name>bulk1</name>.*<content>10.1.0.0/16</content>.*"));
        // Empty device and change lists are rejected with 400.
        assertEquals(400, call("admin", "POST", "api/aliases", Map.of("deviceIds", List.of(), "changes", List.of())).statusCode());
    }
}
