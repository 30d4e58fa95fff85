package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server: it refuses every request with HTTP 403.
 * Usage: LicenseServerStub PORT, with the setting licenseServerUrl=http://127.0.0.1:PORT/license
 */
public final class LicenseServerStub {
    private LicenseServerStub() {
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "License refused.".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in (refuses everything) on http://127.0.0.1:" + args[0] + "/license");
    }
}
