/*
 * Serves JSON endpoints under "aliases" that read a device's aliases, apply a list of alias
 * changes to one device, fetch a stored alias update by id, and create updates in bulk. Every
 * endpoint hands the work to the injected AliasesService and only shapes the HTTP response. Shiro
 * permission annotations gate every method, and device id parameters carry DeviceAccessible.
 */
package com.selleza.rest;

import com.selleza.aliases.AliasChangeList;
import com.selleza.aliases.exceptions.AliasChangeException;
import com.selleza.services.AliasesService;
import com.selleza.services.dto.AliasOrRuleUpdateFailure;
import com.selleza.services.dto.BulkAliasUpdateCreateRequest;
import com.selleza.services.dto.BulkAliasUpdateCreateResponse;
import com.selleza.services.valdation.DeviceAccessible;
import com.selleza.storage.entities.AliasUpdate;
import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("aliases")
@Produces(MediaType.APPLICATION_JSON)
public class AliasResource extends RestResource {
    private final AliasesService aliasesService;

    @Inject
    public AliasResource(AliasesService aliasesService) {
        this.aliasesService = aliasesService;
    }

    @GET
    @Path("device/{deviceId}")
    @RequiresPermissions("aliases:read")
    public Response get(@DeviceAccessible @PathParam("deviceId") UUID deviceId) {
        // Aliases are returned as a ready-made JSON string
        return Response.ok(aliasesService.getAliasesForDevice(deviceId).asJsonString(),
            MediaType.APPLICATION_JSON_TYPE).build();
    }

    @POST
    @Path("device/{deviceId}")
    @RequiresPermissions("aliases:write")
    public Response applyChanges(@DeviceAccessible @PathParam("deviceId") UUID deviceId, AliasChangeList aliasChangeList) {
        try {
            // The id of the new update is passed to the inherited createCreatedResponse under the
            // label "update".
            UUID updateId = aliasesService.createUpdate(deviceId, aliasChangeList);
            return createCreatedResponse(updateId, "update");
        } catch(AliasChangeException e) {
            // A rejected change produces a single-entry map from the failing change's name value
            // to its cause message, sent with status 400.
            AliasOrRuleUpdateFailure response = new AliasOrRuleUpdateFailure(ImmutableMap.<String, String>builder()
                .put(e.failedChange().name().value(), e.getCauseMessage())
                .build());
            return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
        }
    }

    @GET
    @Path("update/{updateId}")
    @RequiresPermissions("alias_updates:read")
    public Response getAliasUpdate(@PathParam("updateId") UUID updateId) {
        AliasUpdate aliasUpdate = aliasesService.getAliasUpdate(updateId);
        // A missing update gives 204 with no body rather than 404, so clients must check the
        // status before reading an entity.
        if (aliasUpdate == null)
            return Response.status(Response.Status.NO_CONTENT).build();
        return Response.ok(aliasUpdate).build();
    }

    /**
     * With no Path of its own, this handles POST on "aliases" itself. The body is validated and
     * must be non-null before the service is called, and the service's result is serialized as
     * JSON.
     */
    @POST
    @RequiresPermissions("aliases:write")
    public BulkAliasUpdateCreateResponse createUpdates(
        @Valid @NotNull BulkAliasUpdateCreateRequest request) {
        return aliasesService.createUpdates(request);
    }
}
