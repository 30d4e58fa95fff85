/*
 * Builds a minimal HTML error page from the status code and reason phrase only, leaving out the
 * description and the exception, so no stack trace reaches the client.
 */
package com.selleza.exceptions;

import org.apache.commons.lang3.StringEscapeUtils;
import org.glassfish.grizzly.http.server.ErrorPageGenerator;
import org.glassfish.grizzly.http.server.Request;

/**
 * The page the server answers with where no handler serves the request.
 */
public class SelleZaErrorPageGenerator implements ErrorPageGenerator {
    @Override
    public String generate(Request request, int status, String reasonPhrase, String description, Throwable exception) {
        // The reason phrase is HTML-escaped; the status is an int.
        return "<!DOCTYPE html><html><head><title>SelleZa® Manager - " + status + "</title></head><body><h1>" + status
                + " " + StringEscapeUtils.escapeHtml4(reasonPhrase) + "</h1><p>SelleZa® Manager</p></body></html>";
    }
}
