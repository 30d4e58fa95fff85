/*
 * Authenticates each JAX-RS request from its Basic Authorization header with Shiro and binds the
 * resulting subject to the thread while the request runs. The request filter builds and binds a
 * fresh subject, which is logged in only when the credentials match. The response filter reads
 * that same thread-bound subject, adds a session cookie if it is authenticated, and then unbinds
 * it. The two filters therefore work as a pair on the same thread.
 */
package com.selleza.security;

import com.selleza.proxy.ProxyServlet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * Logs the request's HTTP Basic credentials in as the request's Shiro subject. An authenticated
 * answer carries the authDFMDV cookie: the id of the user's server-side session, for the direct view.
 */
@Priority(Priorities.AUTHENTICATION)
public class BasicAuthFilter implements ContainerRequestFilter, ContainerResponseFilter {
    private final SecurityManager securityManager;

    public BasicAuthFilter(SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        // A new subject is built for each request, so the login state comes only from this
        // request's header.
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith("Basic ")) {
            // The decoded text is split on the first colon only, so a password may itself contain
            // colons: "alice:a:b" gives user "alice" and password "a:b". Text with no colon gives
            // one element, and the next line then uses an empty password.
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            try {
                subject.login(new UsernamePasswordToken(credentials[0], credentials.length > 1 ? credentials[1] : ""));
            } catch (AuthenticationException e) {
                // stays anonymous: the resource's annotations answer 401
            }
        }
        // The subject is bound whether or not login succeeded, so the response filter and resource
        // checks see an anonymous subject rather than none.
        ThreadContext.bind(subject);
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        Subject subject = ThreadContext.getSubject();
        if (subject != null && subject.isAuthenticated()) {
            // The cookie has max age -1 (it lasts for the browser session), is scoped to the proxy
            // prefix path, is HTTP-only, and is marked secure only when the request itself was
            // secure. getSession() creates a session if the subject has none.
            response.getHeaders().add(HttpHeaders.SET_COOKIE, new NewCookie(ProxyServlet.AUTH_DFMDV_COOKIE_NAME,
                    subject.getSession().getId().toString(), ProxyServlet.PREFIX, null, null, -1,
                    request.getSecurityContext().isSecure(), true));
        }
        // Ends the thread binding made in the request filter.
        ThreadContext.unbindSubject();
    }
}
