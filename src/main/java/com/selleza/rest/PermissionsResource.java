/*
 * Exposes the "permissions" collection: listing stored permissions, importing one from a posted
 * string or online by licence id, forcing an online recheck, decoding text and reporting limits.
 * Each handler delegates to PermissionsService; decode and maxDevicesNow need only an
 * authenticated user, the rest a permissions:* right.
 */
package com.selleza.rest;

import com.selleza.services.PermissionsService;
import com.selleza.storage.entities.Permission;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;

@Path("permissions")
@Produces(MediaType.APPLICATION_JSON)
public class PermissionsResource extends RestResource {
    private final PermissionsService permissionsService;

    @Inject
    public PermissionsResource(PermissionsService permissionsService) {
        this.permissionsService = permissionsService;
    }

    @GET
    @RequiresPermissions("permissions:read")
    public List<Permission> getAll() {
        return permissionsService.getAll();
    }

    @POST
    @RequiresPermissions("permissions:create")
    public Response importNew(String newPermission) {
        // The whole request body is taken as the permission string, and the stored entity's id
        // becomes the 201 reply through createCreatedResponse.
        Permission permission = permissionsService.importNew(newPermission);
        return createCreatedResponse(permission.getId());
    }
    
    @POST
    @Path("decode")
    @RequiresAuthentication
    @Produces(MediaType.TEXT_PLAIN)
    public String decode(String toDecode) {
        // Only authentication is required, and the service's result is returned as plain text
        // rather than JSON.
        return permissionsService.decode(toDecode);
    }
    
    @POST
    @Path("importOnline")
    @RequiresPermissions("permissions:create")    
    public Response importOnline(@QueryParam("license") UUID licence) {
        // The query parameter is named "license" and must parse as a UUID to bind.
        Permission permission = permissionsService.importOnline(licence);
        return createCreatedResponse(permission.getId());
    }
    
    @POST
    @Path("forceCheckOnline")
    @RequiresPermissions("permissions:create")    
    public List<Permission> forceCheckOnline() {
        return permissionsService.forceCheckOnline();
    }
    
    @GET
    @Path("max")
    @RequiresPermissions("permissions:read")
    public Permission getMaxPermission() {
        return permissionsService.getMaxPermission();
    }    
    
    @GET
    @Path("maxDevicesNow")
    @RequiresAuthentication
    public int getMaxDevicesAllowedNow() {
        // The int from the service is written as a bare JSON number.
        return permissionsService.getMaxAllowedDevicesNow();
    }
}
