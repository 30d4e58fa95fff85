/*
 * Tests the reverse proxy that serves a device's web interface under proxy/<device id>/. Each
 * request carries explicit Cookie and Referer headers, using the admin's authDFMDV cookie taken
 * once from an API response. The proxy's behaviour depends on proxySettings in system_settings and
 * on per-user rows in proxy_credentials, and the helpers write both straight to the database. The
 * login tests start pfSense or OPNsense stubs on free web ports and follow the proxy's redirect to
 * the device page. They then check that the DFMDV-LOGOUT marker ends the session on the stub as
 * well.
 */
package com.selleza;

import static com.selleza.TestApp.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.storage.entities.Secret;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FirewallStub;

class ProxyTest {
    /**
     * The admin's session cookie as name=value, shared by every test.
     */
    private static String auth;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        auth = cookie(call("admin", "GET", "api/devices", null), "authDFMDV");
    }

    /**
     * Takes the first Set-Cookie header for the named cookie and keeps only its name=value part,
     * dropping the attributes after the first semicolon.
     */
    private static String cookie(HttpResponse<String> response, String name) {
        return response.headers().allValues("set-cookie").stream().filter(c -> c.startsWith(name + "=")).findFirst().orElseThrow().split(";")[0];
    }

    private static HttpResponse<String> open(String path, String cookies, String referer) throws Exception {
        // No user name is passed; the Cookie and Referer values go in as extra header name-value
        // pairs.
        return call(null, "GET", "proxy/" + path, null, "Cookie", cookies, "Referer", referer);
    }

    private static void proxySettings(Object settings) {
        // Applies to every document in system_settings; passing null stores null, which the
        // refusals test uses to cover absent settings.
        TestApp.db.getCollection("system_settings").updateMany(new Document(), Updates.set("proxySettings", settings));
    }

    private static UUID device(String os, int http, String password) throws Exception {
        // SSH port 1 is given because the proxy only uses the web port.
        UUID id = TestApp.createDevice(os, 1, http);
        // Stores admin's login for this device, with the password encrypted through Secret, as the
        // credentials the proxy uses to sign in to the device.
        TestApp.db.getCollection("proxy_credentials").insertOne(new Document("_id", UUID.randomUUID()).append("deviceId", id)
                .append("userId", TestApp.db.getCollection("users").find(Filters.eq("username", "admin")).first().get("_id"))
                .append("username", "admin").append("password", new Document("encrypted", new Secret(password).getEncrypted())));
        return id;
    }

    @Test
    void refusals() throws Exception {
        // No stub listens on this web port, so a request that passes every check ends in 504.
        UUID stopped = TestApp.createDevice("pfSense", 1, TestApp.freePort());
        // A foreign Referer and a missing Referer are both refused with 403, while the
        // application's own base URL is accepted.
        assertEquals(List.of(403, 403, 504), List.of(open(stopped + "/", auth, "https://evil.example/").statusCode(),
                call(null, "GET", "proxy/" + stopped + "/", null, "Cookie", auth).statusCode(), open(stopped + "/", auth, TestApp.base).statusCode()));
        // Keeps the current settings so the end of the test can restore them for the other tests.
        Object shipped = TestApp.db.getCollection("system_settings").find().first().get("proxySettings");
        proxySettings(null);
        // With no proxySettings the proxy answers 501, and with proxying disabled it answers 503.
        assertEquals(501, open(stopped + "/", auth, TestApp.base).statusCode());
        proxySettings(new Document("proxyEnabled", false));
        assertEquals(503, open(stopped + "/", auth, TestApp.base).statusCode());
        proxySettings(new Document("proxyEnabled", true).append("allowedOrigins", List.of("https://allowed.example")));
        // A request without the session cookie and one with the limited user's cookie both get
        // 401.
        assertEquals(401, open(stopped + "/", "other=1", TestApp.base).statusCode());
        assertEquals(401, open(stopped + "/", cookie(call("limited", "GET", "api/devices", null), "authDFMDV"), TestApp.base).statusCode());
        // Only the exact allowed origin counts: a host that merely begins with the allowed name is
        // still refused.
        assertEquals(List.of(403, 403), List.of(open(stopped + "/", auth, "https://evil.example/").statusCode(),
                open(stopped + "/", auth, "https://allowed.example.evil.example/").statusCode()));
        // With the allowed origin as Referer, a path segment that is not a UUID gives 400 and an
        // unknown UUID gives 404.
        assertEquals(400, open("not-a-device/", auth, "https://allowed.example/page").statusCode());
        assertEquals(404, open(UUID.randomUUID() + "/", auth, TestApp.base).statusCode());
        assertEquals(504, open(stopped + "/", auth, TestApp.base).statusCode());
        proxySettings(shipped);
    }

    @Test
    void pfSenseLoginPagesAndLogout() throws Exception {
        int http = TestApp.freePort();
        FirewallStub.start("pfSense", TestApp.freePort(), http, "pw", null);
        // With a wrong stored password the proxy shows the login page, with its form action
        // rewritten under the proxy prefix, and removes the stored credentials.
        UUID wrong = device("pfSense", http, "wrong");
        assertTrue(open(wrong + "/", auth, TestApp.base).body().contains("action=\"/proxy/" + wrong + "/index.php\""));
        assertEquals(0, TestApp.db.getCollection("proxy_credentials").countDocuments(Filters.eq("deviceId", wrong)));

        UUID id = device("pfSense", http, "pw");
        HttpResponse<String> login = open(id + "/", auth, TestApp.base);
        // With the right password the proxy logs in and redirects to index.php under the proxy
        // prefix, passing on the stub's PHPSESSID cookie.
        assertEquals(302, login.statusCode());
        assertEquals("/proxy/" + id + "/index.php", login.headers().firstValue("location").orElseThrow());
        String cookies = auth + "; " + cookie(login, "PHPSESSID");
        String page = open(id + "/index.php", cookies, TestApp.base).body();
        // The stub echoes the requested path, and the page's links are rewritten to the proxy
        // prefix.
        assertTrue(page.contains("<p id=\"path\">/index.php</p>") && page.contains("href=\"/proxy/" + id + "/"), page);
        // The logout marker answers 302; sending the same cookies straight to the stub afterwards
        // yields its login page, so the device session has ended.
        assertEquals(302, open(id + "/?DFMDV-LOGOUT", cookies, TestApp.base).statusCode());
        assertTrue(call(null, "GET", "http://127.0.0.1:" + http + "/", null, "Cookie", cookies).body().contains("<body id=\"login\" >"));
    }

    @Test
    void httpsDevicesShowOnlyATrustedCertificateForTheirName() throws Exception {
        int https = TestApp.freePort();
        // serveHttps adds an HTTPS listener; both devices target it and are switched to the https
        // scheme in the database.
        FirewallStub.start("OPNsense", TestApp.freePort(), TestApp.freePort(), "pw", null).serveHttps(https);
        UUID byAddress = device("OPNsense", https, "pw");
        UUID byName = device("OPNsense", https, "pw");
        TestApp.db.getCollection("devices").updateMany(Filters.in("_id", byAddress, byName), Updates.set("webUiScheme", "https"));
        // One device keeps an IP address while the other gets a host name; only the named device
        // passes and is redirected with 302, and the one reached by address gets 504.
        TestApp.db.getCollection("devices").updateOne(Filters.eq("_id", byName), Updates.set("connectionAddresses.0.address", "vendor.example"));
        assertEquals(List.of(504, 302), List.of(open(byAddress + "/", auth, TestApp.base).statusCode(), open(byName + "/", auth, TestApp.base).statusCode()));
    }

    @Test
    void opnSenseLoginAndLogout() throws Exception {
        int http = TestApp.freePort();
        FirewallStub.start("OPNsense", TestApp.freePort(), http, "pw", null);
        UUID id = device("OPNsense", http, "pw");
        HttpResponse<String> login = open(id + "/", auth, TestApp.base);
        // OPNsense login redirects to the proxied root rather than to index.php.
        assertEquals(Map.of(302, "/proxy/" + id + "/"), Map.of(login.statusCode(), login.headers().firstValue("location").orElseThrow()));
        String cookies = auth + "; " + cookie(login, "PHPSESSID");
        assertTrue(open(id + "/", cookies, TestApp.base).body().contains("<p id=\"path\">/</p>"));
        // Here logout answers directly with the login page instead of a redirect.
        assertTrue(open(id + "/?DFMDV-LOGOUT", cookies, TestApp.base).body().contains("<body class=\"page-login\">"));
        assertTrue(call(null, "GET", "http://127.0.0.1:" + http + "/", null, "Cookie", cookies).body().contains("<body class=\"page-login\">"));
    }
}
