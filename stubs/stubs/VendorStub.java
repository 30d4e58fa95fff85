package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's site: serves the connection agent plugins' versions document
 * (https://vendor.example/versions.json) over HTTPS on 127.0.0.1:443 with the certificate of
 * stubs/vendor/vendor-keystore.p12. The program's JVM resolves vendor.example to 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/vendor/hosts and trusts the certificate with
 * -Djavax.net.ssl.trustStore=stubs/vendor/vendor-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 * Usage: VendorStub PLUGIN=VERSION... (run from the project folder, as root for port 443)
 */
public final class VendorStub {
    private VendorStub() {
    }

    /** TLS with the certificate of vendor-keystore.p12 (for vendor.example). */
    static SSLContext ssl() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/vendor/vendor-keystore.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    public static HttpsServer start(String... versions) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        StringBuilder json = new StringBuilder("{\"versions\":{");
        for (int i = 0; i < versions.length; i++) {
            String[] pluginAndVersion = versions[i].split("=");
            json.append(i == 0 ? "" : ",").append('"').append(pluginAndVersion[0]).append("\":\"").append(pluginAndVersion[1]).append('"');
        }
        byte[] body = json.append("}}").toString().getBytes(StandardCharsets.UTF_8);
        server.createContext("/versions.json", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("Vendor stand-in serving https://vendor.example/versions.json on 127.0.0.1:443");
    }
}
