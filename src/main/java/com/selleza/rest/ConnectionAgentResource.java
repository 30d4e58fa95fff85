/*
 * Exposes the connection agent service over REST. GET endpoints read the agents' SSH server key,
 * port and running state, the devices with open sessions, and the latest known plugin versions.
 * POST endpoints close sessions, queue plugin updates or version checks, and fetch plugin
 * versions. Reads need devices:read and changes need devices:update, checked by Shiro's annotation
 * filter. Each method delegates to the injected service and only maps its result or exception to
 * an HTTP status.
 */
package com.selleza.rest;

import com.selleza.services.dto.UpdateConnectionAgentRequest;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.storage.entities.ConnectionAgentPlugins;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * JAX-RS resource for the connection agents' SSH server, their sessions and plugins under
 * "connectionAgent", serving JSON unless a method overrides it.
 */
@Path("connectionAgent")
@Produces(MediaType.APPLICATION_JSON)
public class ConnectionAgentResource extends RestResource {
    private final ConnectionAgentService connectionAgentService;

    @Inject
    public ConnectionAgentResource(ConnectionAgentService connectionAgentService) {
        this.connectionAgentService = connectionAgentService;
    }

    @GET
    @Path("server/publicKey")
    @RequiresPermissions("devices:read")
    @Produces(MediaType.TEXT_PLAIN)
    public String getServerPublicKey() {
        // Sent as plain text, so clients get the key string without JSON quoting.
        return connectionAgentService.getServerPublicKeyString();
    }

    @GET
    @Path("server/port")
    @RequiresPermissions("devices:read")
    public int getServerPort() {
        // Serialized as a bare JSON number.
        return connectionAgentService.getServerPort();
    }

    @GET
    @Path("server/started")
    @RequiresPermissions("devices:read")
    public boolean isStarted() {
        return connectionAgentService.isStarted();
    }

    @GET
    @Path("sessions")
    @RequiresPermissions("devices:read")
    public Set<UUID> getDevicesWithActiveSessions() {
        return connectionAgentService.getDevicesWithActiveSessions();
    }

    /**
     * Closes the sessions that hold any of the tunnel ports.
     */
    @POST
    @Path("sessions/kill")
    @RequiresPermissions("devices:update")
    public Response killSessionsWithTunnelPorts(@NotNull Set<Integer> tunnelPorts) {
        // The body is a JSON array of port numbers; a missing body fails bean validation before
        // this runs. The answer is 204 No Content, because the service reports no result.
        connectionAgentService.killSessionsWithTunnelPorts(tunnelPorts);
        return Response.noContent().build();
    }

    @POST
    @Path("pluginUpdate")
    @RequiresPermissions("devices:update")
    public Response requestPluginUpdate(@NotNull @Valid UpdateConnectionAgentRequest request) {
        // Only queues the updates. A refused request maps to 406, not an error body.
        return accepted(connectionAgentService.requestConnectionAgentPluginUpdate(request));
    }

    @POST
    @Path("pluginVersionsCheck")
    @RequiresPermissions("devices:update")
    public Response requestPluginVersionsCheck(@NotNull @Valid UpdateConnectionAgentRequest request) {
        return accepted(connectionAgentService.requestConnectionAgentPluginVersionsCheck(request));
    }

    private static Response accepted(boolean requestAccepted) {
        // true gives 200 with no body; false gives 406 Not Acceptable.
        return requestAccepted ? Response.ok().build() : Response.status(Response.Status.NOT_ACCEPTABLE).build();
    }

    @GET
    @Path("plugins/latest")
    @RequiresPermissions("devices:read")
    public Response getLatestPluginVersions() {
        // No fetched versions give 204 No Content rather than 404.
        ConnectionAgentPlugins plugins = connectionAgentService.getLatestPluginVersions();
        return plugins != null ? Response.ok(plugins).build() : Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Fetches the latest plugin versions from the vendor now; an unreachable vendor answers 502.
     */
    @POST
    @Path("plugins/fetch")
    @RequiresPermissions("devices:update")
    public Response fetchPlugins() {
        try {
            // Only IOException is mapped. Success gives 204, and on failure the exception's
            // toString, its class and message, becomes the plain-text 502 body.
            connectionAgentService.fetchPluginsFromSellezaCom();
            return Response.noContent().build();
        } catch (IOException e) {
            return Response.status(Response.Status.BAD_GATEWAY).type(MediaType.TEXT_PLAIN).entity(e.toString()).build();
        }
    }
}
