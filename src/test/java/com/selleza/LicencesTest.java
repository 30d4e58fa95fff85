/*
 * Checks licence handling, both through the permissions API and through the command-line start
 * entry point. MADE_UP is a licence assembled in the test: a Base64 content part and a Base64
 * signature part, framed by BEGIN and END LICENSE lines, which the server is expected to report as
 * having an invalid signature. Command-line tests run the application through TestApp.run against
 * separate databases selected by config. They assert the exit code held in element 0 and, where
 * needed, the captured output in element 1.
 */
package com.selleza;

import static com.selleza.TestApp.call;
import static com.selleza.TestApp.config;
import static com.selleza.TestApp.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.services.PermissionsServiceImpl;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicencesTest {
    /**
     * Random instance and licence ids make the content differ on every run; limit 50 is what the
     * decode check searches for.
     */
    private static final String CONTENT = "{\"instance\":\"" + UUID.randomUUID() + "\",\"limit\":50,\"validSince\":\"2026-01-01T00:00:00Z\","
            + "\"validTo\":\"2036-01-01T00:00:00Z\",\"license\":\"" + UUID.randomUUID() + "\"}";
    /**
     * Each part sits on one line, with a dot separating the content from the signature.
     */
    private static final String MADE_UP = "-----BEGIN LICENSE-----\n" + Base64.getEncoder().encodeToString(CONTENT.getBytes(StandardCharsets.UTF_8))
            + ".\n" + Base64.getEncoder().encodeToString(new byte[256]) + "\n-----END LICENSE-----\n";

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void permissionsApi() throws Exception {
        // A fresh instance has no permissions stored, so the list is an empty JSON array.
        assertEquals("[]", call("admin", "GET", "api/permissions", null).body());
        var imported = call("admin", "POST", "api/permissions", MADE_UP);
        assertEquals(List.of(400, "The licence's signature is not valid."), List.of(imported.statusCode(), imported.body()));
        // Decode parses and prints the licence even when the signature fails, ending its output
        // with the verification result.
        String decoded = call("admin", "POST", "api/permissions/decode", MADE_UP).body();
        assertTrue(decoded.contains("limit: 50") && decoded.endsWith("Signature: not valid"), decoded);
        // Both online calls answer 502 here, and each one logs a CANNOT_DOWNLOAD_LICENSE entry,
        // which the count of two checks.
        assertEquals(502, call("admin", "POST", "api/permissions/importOnline?license=" + UUID.randomUUID(), null).statusCode());
        assertEquals(502, call("admin", "POST", "api/permissions/forceCheckOnline", null).statusCode());
        assertEquals(2, TestApp.db.getCollection("log_entries").countDocuments(Filters.eq("messageCode", "CANNOT_DOWNLOAD_LICENSE")));
        // With no valid licence, max has nothing to report and answers 204, while the limited user
        // still sees an allowance of 3 devices.
        assertEquals(204, call("admin", "GET", "api/permissions/max", null).statusCode());
        assertEquals("3", call("limited", "GET", "api/permissions/maxDevicesNow", null).body());
    }

    @Test
    void importFromTheCommandLine() throws Exception {
        String config = config("import").toString();
        Path file = Files.createTempFile("licence", ".txt");
        // A path to a file that does not exist gives exit code 5, and the licence with the failing
        // signature gives 6.
        assertEquals(5, run("start", "-c", config, "--import-license", file + ".missing")[0]);
        Files.writeString(file, MADE_UP);
        assertEquals(6, run("start", "-c", config, "--import-license", file.toString())[0]);
        // Stores the licence in the form produced by clearInputToImport, so the next import finds
        // it already present, exits with 0 and prints a message.
        TestApp.database("import").getCollection("permissions").insertOne(new Document("imported", PermissionsServiceImpl.clearInputToImport(MADE_UP)));
        Object[] again = run("start", "-c", config, "--import-license", file.toString());
        assertEquals(0, again[0]);
        assertTrue(((String) again[1]).contains("License already imported."));
    }

    @Test
    void moreThanThreeDevicesNeedALicence() throws Exception {
        MongoDatabase database = TestApp.database("licence");
        for (int i = 0; i < 4; i++) {
            // Four devices, one more than the allowance of 3 that applies without a licence.
            database.getCollection("devices").insertOne(new Document("_id", UUID.randomUUID()).append("os", "pfSense"));
        }
        String config = config("licence", "server=127.0.0.1:" + TestApp.freePort()).toString();
        // Start with -pu exits with 0 even with four devices, while a plain start exits with 8.
        assertEquals(0, run("start", "-c", config, "-pu")[0]);
        assertEquals(8, run("start", "-c", config)[0]);
        // A stored licence whose validTo lies in the past, which changes the plain start's exit
        // code to 11.
        database.getCollection("permissions").insertOne(new Document("_id", UUID.randomUUID()).append("createdAt", new Date())
                .append("validSince", new Date(0)).append("validTo", new Date(1000)).append("limit", 10).append("license", UUID.randomUUID()));
        assertEquals(11, run("start", "-c", config)[0]);
        // Pointing licenseServerUrl at a free port instead changes the exit code to 12.
        assertEquals(12, run("start", "-c", config("licence", "licenseServerUrl=http://127.0.0.1:" + TestApp.freePort() + "/license").toString())[0]);
    }
}
