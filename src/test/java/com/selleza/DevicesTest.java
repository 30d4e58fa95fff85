/*
 * Covers device inventory, per-device settings, notes, contacts and tags through the HTTP API,
 * plus the access limits of a restricted user. Each test creates its own devices with
 * TestApp.createDevice, so no test depends on another's data. Where the API offers no way to set
 * up a case, tests write to MongoDB directly through TestApp.db, for example to move a device into
 * a foreign group or to schedule a future connection attempt. Some outcomes, such as a finished
 * deletion, are checked in the database rather than through the API. Requests run as "admin" or as
 * "limited", and the last test checks that the latter reaches only devices of its own groups.
 */
package com.selleza;

import static com.selleza.TestApp.call;
import static com.selleza.TestApp.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DevicesTest {
    /**
     * One connection address, reused as the address list in the PUT body and as the first entry in
     * the address-list checks.
     */
    private static final Map<String, Object> ADDRESS = Map.of("address", "127.0.0.1", "port", 22);

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void inventory() throws Exception {
        // Ports 22 and 443 are only stored; no stub listens behind them, and none of these tests
        // connect to a device.
        UUID pf = TestApp.createDevice("pfSense", 22, 443);
        UUID opn = TestApp.createDevice("OPNsense", 22, 443);
        assertEquals("pfSense", json("admin", "GET", "api/devices/" + pf, null).get("os").asText());
        // The list endpoint takes a JSON array of ids and returns one entry per device.
        assertEquals(2, json("admin", "POST", "api/devices/list", List.of(pf, opn)).size());
        assertTrue(json("admin", "GET", "api/devices", null).toString().contains(opn.toString()));
        // The body carries pf's id, but the response keeps opn's id, so the id in the path wins
        // over an id in the body.
        JsonNode updated = json("admin", "PUT", "api/devices/" + opn, Map.of("name", "renamed", "os", "SelleZaFirewall",
                "connectionAddresses", List.of(ADDRESS), "id", pf));
        assertEquals(List.of(opn.toString(), "renamed", "SelleZaFirewall"), List.of(updated.get("id").asText(), updated.get("name").asText(),
                updated.get("os").asText()));
        // Creating a device without an os field is rejected.
        assertEquals(400, call("admin", "POST", "api/devices", Map.of("name", "no os")).statusCode());
        assertEquals(200, call("admin", "DELETE", "api/devices/" + opn, null).statusCode());
        // Deletion completes asynchronously, so poll the devices collection until the document is
        // gone.
        TestApp.await(() -> TestApp.db.getCollection("devices").countDocuments(Filters.eq("_id", opn)) == 0);
        // Exactly two log entries are expected for this device: one for the deletion request and
        // one for the completed deletion.
        assertEquals(2, TestApp.db.getCollection("log_entries").countDocuments(Filters.and(Filters.eq("params.deviceId", opn.toString()),
                Filters.in("messageCode", "DEVICE_DELETION_REQUESTED", "DEVICE_DELETED"))));
        // Deleting a device that is already gone answers 400, not 404.
        assertEquals(400, call("admin", "DELETE", "api/devices/" + opn, null).statusCode());
    }

    @Test
    void settingsOfADevice() throws Exception {
        UUID id = TestApp.createDevice("pfSense", 22, 443);
        String path = "api/devices/" + id + "/";
        // A body consisting of the JSON literal null is rejected with 400.
        assertEquals(400, call("admin", "POST", path + "sshconfig", "null").statusCode());
        assertEquals("key", json("admin", "POST", path + "sshconfig", Map.of("username", "u", "authType", "key", "secret", "k"))
                .get("sshConfig").get("authType").asText());
        assertEquals("Prague", json("admin", "POST", path + "location", Map.of("city", "Prague")).get("location").get("city").asText());
        assertEquals(5, json("admin", "POST", path + "intervals", Map.of("configCheckMinutes", 5)).get("intervals").get("configCheckMinutes").asInt());
        assertTrue(json("admin", "POST", path + "disabled", Map.of("firewallUpdates", true)).get("disabled").get("firewallUpdates").asBoolean());
        assertEquals(2, json("admin", "POST", path + "configHistory", Map.of("keepLast", 2)).get("configHistory").get("keepLast").asInt());
        // A random group id is refused, while TestApp.GROUP is accepted and echoed back as
        // deviceGroup.
        assertEquals(400, call("admin", "POST", path + "deviceGroup", UUID.randomUUID().toString()).statusCode());
        assertEquals(TestApp.GROUP.toString(), json("admin", "POST", path + "deviceGroup", TestApp.GROUP).get("deviceGroup").asText());
        assertEquals("[\"a\",\"b\"]", json("admin", "POST", path + "tags", List.of("a", "b")).get("tags").toString());
        // The address list must hold between one and ten entries: both an empty list and eleven
        // addresses get 400.
        assertEquals(400, call("admin", "POST", path + "connectionAddresses", List.of()).statusCode());
        assertEquals(400, call("admin", "POST", path + "connectionAddresses", java.util.stream.IntStream.range(0, 11)
                .mapToObj(i -> Map.of("address", "10.0.0." + i)).toList()).statusCode());
        Map<String, Object> second = Map.of("address", "127.0.0.2", "port", 22, "webUiPort", 443);
        // The endpoint returns the stored address list, here with two entries.
        assertEquals(2, json("admin", "POST", path + "connectionAddresses", List.of(ADDRESS, second)).size());
        // The address to use is sent as a full entry matching one in the list; an address not in
        // the list, as below, gets 400.
        assertEquals(200, call("admin", "POST", path + "connectionAddressToUse", second).statusCode());
        assertEquals("127.0.0.2", json("admin", "GET", path, null).get("connectionAddressInUse").get("address").asText());
        assertEquals(400, call("admin", "POST", path + "connectionAddressToUse", Map.of("address", "10.9.9.9")).statusCode());
    }

    @Test
    void notesContactsLatestAndAntiLockout() throws Exception {
        UUID id = TestApp.createDevice("pfSense", 22, 443);
        String path = "api/devices/" + id + "/";
        // The note's URL comes from the Location header and is later reused as-is for the DELETE.
        String note = call("admin", "POST", path + "notes", Map.of("text", "hello")).headers().firstValue("Location").orElseThrow();
        assertTrue(note.contains(path + "notes/"), note);
        assertEquals("hello", json("admin", "GET", path + "notes", null).get(0).get("text").asText());
        assertEquals(200, call("admin", "DELETE", note, null).statusCode());
        assertEquals(0, json("admin", "GET", path + "notes", null).size());
        String contact = call("admin", "POST", path + "contacts", Map.of("name", "Ann")).headers().firstValue("Location").orElseThrow();
        assertTrue(contact.contains(path + "contacts/"), contact);
        // Posting to the contact's own URL updates it and returns the updated contact.
        assertEquals("Bob", json("admin", "POST", contact, Map.of("name", "Bob", "email", "b@example.org")).get("name").asText());
        assertEquals("b@example.org", json("admin", "GET", path + "contacts", null).get(0).get("email").asText());
        assertEquals(200, call("admin", "DELETE", contact, null).statusCode());
        assertEquals(0, json("admin", "GET", path + "contacts", null).size());
        // The latest endpoint nests the device under a device field.
        assertEquals(id.toString(), json("admin", "GET", path + "latest", null).get("device").get("id").asText());
        // With no pending connection attempt there is no anti-lockout to clear, so DELETE answers
        // 404.
        assertEquals(404, call("admin", "DELETE", path + "antilockout", null).statusCode());
        // Setting nextConnectionAttempt one minute ahead creates the state that DELETE antilockout
        // clears once; the repeated DELETE then finds nothing and answers 404 again.
        TestApp.db.getCollection("latest").updateOne(Filters.eq("_id", id), Updates.set("nextConnectionAttempt", new Date(System.currentTimeMillis() + 60000)));
        assertEquals(200, call("admin", "DELETE", path + "antilockout", null).statusCode());
        assertEquals(404, call("admin", "DELETE", path + "antilockout", null).statusCode());
    }

    @Test
    void tagsAcrossDevices() throws Exception {
        UUID one = TestApp.createDevice("pfSense", 22, 443);
        UUID two = TestApp.createDevice("pfSense", 22, 443);
        // Tagging reports how many devices changed, here both.
        assertEquals(2, json("admin", "POST", "api/devices/tags/rack1", List.of(one, two)).get("updated").asInt());
        // The tag summary counts devices per tag.
        assertTrue(json("admin", "GET", "api/devices/tags", null).toString().contains("{\"tag\":\"rack1\",\"devices\":2}"));
        // PATCH lists only the first device; afterwards deleting the tag touches one device and
        // the second has no tags, so PATCH left the tag only on the listed device.
        assertEquals(1, json("admin", "PATCH", "api/devices/tags/rack1", List.of(one)).get("updated").asInt());
        assertEquals(1, json("admin", "DELETE", "api/devices/tags/rack1", null).get("updated").asInt());
        assertEquals("[]", json("admin", "GET", "api/devices/" + two, null).get("tags").toString());
    }

    @Test
    void userReachesOnlyTheDevicesOfItsGroups() throws Exception {
        UUID own = TestApp.createDevice("pfSense", 22, 443);
        UUID other = TestApp.createDevice("pfSense", 22, 443);
        // Moves the second device into a random group that the limited user does not belong to.
        TestApp.db.getCollection("devices").updateOne(Filters.eq("_id", other), Updates.set("deviceGroup", UUID.randomUUID()));
        assertEquals(200, call("limited", "GET", "api/devices/" + own, null).statusCode());
        // A device outside the user's groups answers 400, not 403, and a list request that
        // includes such a device fails as a whole.
        assertEquals(400, call("limited", "GET", "api/devices/" + other, null).statusCode());
        assertEquals(400, call("limited", "POST", "api/devices/list", List.of(own, other)).statusCode());
        // The limited user can read its own device but is forbidden to add a contact to it.
        assertEquals(403, call("limited", "POST", "api/devices/" + own + "/contacts", Map.of("name", "x")).statusCode());
    }
}
