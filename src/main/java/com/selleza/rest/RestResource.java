package com.selleza.rest;

import java.util.UUID;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Base of the REST resources: 201 answers whose Location names the new record under the
 * resource's own path.
 */
public abstract class RestResource {
    @Context
    private UriInfo uriInfo;

    protected Response createCreatedResponse(UUID id) {
        return createCreatedResponse(id, null);
    }

    protected Response createCreatedResponse(UUID id, String subPath) {
        UriBuilder builder = getUriBuilderToSelf();
        if (subPath != null) {
            builder.path(subPath);
        }
        return Response.created(builder.path(id.toString()).build()).build();
    }

    protected UriBuilder getUriBuilderToSelf() {
        return uriInfo.getBaseUriBuilder().path(getClass());
    }
}
