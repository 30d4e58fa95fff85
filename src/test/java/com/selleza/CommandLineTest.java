/*
 * Runs the application's command line through TestApp.run, which yields an exit code and the
 * printed text. It checks the exit codes and output of version, help, print-config, first start, a
 * pid file and a wrong encryption password. One test starts a separate JVM that binds over plain
 * HTTP and stops on a signal. Another checks pages and permissions on the server that TestApp
 * started.
 */
package com.selleza;

import static com.selleza.TestApp.call;
import static com.selleza.TestApp.config;
import static com.selleza.TestApp.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.cli.EncryptionActions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class CommandLineTest {
    /**
     * Captures the instance ID printed at start, up to the next whitespace.
     */
    private static final Pattern UUID_LINE = Pattern.compile("Instance ID \\(UUID\\): (\\S+)");

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void versionAndHelp() throws Exception {
        // List.of spreads the returned array, so this compares exit code 0 and the version text
        // together.
        assertEquals(List.of(0, "1.0.0\n"), List.of(run("start", "--version")));
        assertTrue(((String) run("start", "-h")[1]).contains("please run \"help\" command"));
        assertTrue(((String) run("help", "start")[1]).contains("--print-uuid-and-exit"));
    }

    @Test
    void printsConfigWithoutDatabaseAndRefusesUnreadableConfig() throws Exception {
        // The config points Mongo at port 1, where no database is expected, yet printing the
        // config must still exit 0.
        Object[] result = run("start", "-c", config("none", "mongoUri=mongodb://127.0.0.1:1").toString(), "--print-config", "-eac");
        assertEquals(0, result[0]);
        assertTrue(((String) result[1]).contains("mongoDatabase=none") && ((String) result[1]).contains("These are system properties:"));
        assertEquals(4, run("start", "-c", "/nonexistent.properties", "-eac")[0]);
    }

    @Test
    void firstStartCreatesSettingsAndAdminOnceAndPidFileIsRemoved() throws Exception {
        String config = config("uuid").toString();
        Path pid = Files.createTempDirectory("pid").resolve("selleza.pid");
        // Both runs use the same config and database. Only the first creates the admin user, and
        // both must print the same instance ID.
        Object[] first = run("start", "-c", config, "--pid-file", pid.toString(), "--print-uuid-and-exit");
        Object[] second = run("start", "-c", config, "--print-uuid-and-exit");
        assertEquals(List.of(0, 0), List.of(first[0], second[0]));
        assertTrue(((String) first[1]).contains("Created the user \"admin\" with the password"));
        assertFalse(((String) second[1]).contains("Created the user"));
        Matcher one = UUID_LINE.matcher((String) first[1]);
        Matcher two = UUID_LINE.matcher((String) second[1]);
        assertTrue(one.find() && two.find());
        assertEquals(one.group(1), two.group(1));
        assertFalse(Files.exists(pid));
        Files.writeString(pid, "1");
        // With a pid file already present, here naming PID 1, start refuses with exit code 1.
        assertEquals(1, run("start", "-c", config, "--pid-file", pid.toString(), "-pu")[0]);
    }

    @Test
    void serverServesPageApiAndErrorPage() throws Exception {
        String page = call(null, "GET", "", null).body();
        assertTrue(page.contains("Version: 1.0.0") && page.matches("(?s).*Instance ID: [0-9a-f-]{36}.*"), page);
        assertEquals(401, call(null, "GET", "api/devices", null).statusCode());
        // The "limited" user is logged in but lacks the permission, hence 403 rather than 401.
        assertEquals(403, call("limited", "GET", "api/permissions", null).statusCode());
        assertEquals(200, call("admin", "GET", "api/permissions", null).statusCode());
        var missing = call(null, "GET", "nothing/here", null);
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("SelleZa"));
    }

    @Test
    void bindToAllOverHttpListsUrlsAndStopsOnSignal() throws Exception {
        int port = TestApp.freePort();
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), SelleZaMain.class.getName(), "start", "-c",
                config("bind", "server=127.0.0.1:" + port, "useHttps=false", "bindToAll=true").toString()).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Stops reading at the line with the localhost URL. If the process ends first, readLine
        // returns null and the assertion below fails, showing the output.
        for (String line = reader.readLine(); line != null && !line.contains("http://localhost:" + port); line = reader.readLine()) {
            output.append(line).append('\n');
        }
        assertTrue(output.toString().contains("bound to all local addresses"), output.toString());
        assertEquals(200, call(null, "GET", "http://127.0.0.1:" + port + "/", null).statusCode());
        process.destroy();
        // 143 is 128 plus 15, the exit status of a JVM ended by the SIGTERM that destroy sends.
        assertEquals(143, process.waitFor());
    }

    @Test
    void wrongEncryptionPasswordIsRefused() throws Exception {
        // Runs once with one password against the "encryption" database; a start with a different
        // encryptionPassword must then exit with 13.
        EncryptionActions.checkEncryption(TestApp.database("encryption"), "change-this-password", LoggerFactory.getLogger(getClass()));
        assertEquals(13, run("start", "-c", config("encryption", "encryptionPassword=another").toString())[0]);
    }
}
