/*
 * Serves static resources through the class loader, except that the root and index.html are
 * answered from a copy of index.html read once at construction. In that copy the version, instance
 * and server URI placeholders are already replaced. Every other path goes to the Grizzly static
 * handler.
 */
package com.selleza.app;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.app.configuration.VersionConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.glassfish.grizzly.http.server.CLStaticHttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

/**
 * Serves the web UI's files; its index.html gets the version, instance ID and server URL filled in.
 */
public class CLStaticHttpHandlerWithConfig extends CLStaticHttpHandler {
    private final String index;

    public CLStaticHttpHandlerWithConfig(ClassLoader classLoader, MainConfiguration configuration,
            VersionConfiguration version, UUID instance, String... docRoots) {
        super(classLoader, docRoots);
        // Class-loader resource names have no leading slash, so the first doc root is expected to
        // start and end with a slash: "/web/" gives "web/index.html". A read failure is rethrown
        // unchecked, so construction fails.
        try (InputStream in = classLoader.getResourceAsStream(docRoots[0].substring(1) + "index.html")) {
            index = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${version}", version.getVersion())
                    .replace("${instance}", instance.toString()).replace("${serverUri}", configuration.getServerUri().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected boolean handle(String resourcePath, Request request, Response response) throws Exception {
        // Both the bare root and /index.html get the prepared page, so the placeholders are never
        // served unfilled. Returning true marks the request as handled.
        if ("/".equals(resourcePath) || "/index.html".equals(resourcePath)) {
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(index);
            return true;
        }
        return super.handle(resourcePath, request, response);
    }
}
