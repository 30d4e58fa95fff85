/*
 * Runs a reverse proxy that serves the web UI of a registered device to a browser under the path
 * /proxy/<device uuid>/, logging the user into the device automatically when stored credentials
 * exist. service gates each request on proxy settings, an auth cookie, a Referer/Origin check and
 * device access, then sets the target URI and host as request attributes, which the inherited
 * executor and the header and cookie rewriters read later. Outbound requests lose Referer, Origin
 * and the proxy's own auth cookie, and Content-Length is left to the client. Responses get
 * Location, Set-Cookie and links in text bodies rewritten back into the per-device prefix.
 * pfSense, OPNsense and SelleZaFirewall are handled; logout and login use a CSRF token scraped
 * from the device's HTML.
 */
package com.selleza.proxy;

import com.selleza.services.ProxyService;
import com.selleza.services.dto.DeviceProxyUiSettings;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.ProxyCredentials;
import com.selleza.storage.entities.ProxySettings;
import com.selleza.storage.entities.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selleza.storage.entities.Device.DeviceOs.SelleZaFirewall;
import static com.selleza.storage.entities.Device.DeviceOs.OPNsense;
import static com.selleza.storage.entities.Device.DeviceOs.pfSense;
import static org.apache.commons.lang3.StringUtils.startsWith;

/**
 * Implementation of the reverse proxy.
 *
 * Note that we enforce a prefix in this class, and we use our own uuid in the URL so that we don't aggregate
 * all devices via various cookies.
 */
@SuppressWarnings({"squid:S2259" /* Warning with constructors */, "CdiInjectionPointsInspection"})
public class ProxyServlet extends org.mitre.dsmiley.httpproxy.ProxyServlet {
    // Path prefix that every rewritten Location header and body link is placed under, followed by
    // the device UUID.
    public static final String PREFIX = "/proxy";
    // Name of the browser cookie whose value service passes to proxyService to find an authorized
    // user; it is removed from the Cookie header sent on to devices.
    public static final String AUTH_DFMDV_COOKIE_NAME = "authDFMDV";
    // Matches the auth cookie with an optional leading "; " separator, so that removing it from
    // "a=1; authDFMDV=x-y.z" leaves "a=1"; the value may hold word characters, dashes and dots.
    private static final Pattern REMOVE_DFMDV_COOKIE_PATTERN = Pattern.compile("((; )?" + AUTH_DFMDV_COOKIE_NAME + "=[\\w-.]+)");
    private static final Logger logger = LoggerFactory.getLogger(ProxyServlet.class);
    // pfSense pages carry the CSRF token in an inline script; the named groups give the form field
    // name and its value for the login and logout POSTs.
    private static final Pattern PFSENSE_CSRF_PATTERN = Pattern.compile("csrfMagicToken = \"(?<value>.*)\";var csrfMagicName = \"(?<name>\\w*)\";</script>");
    // OPNsense and SelleZaFirewall pages carry the CSRF token as a hidden input, optionally with
    // an autocomplete attribute; groups name and value feed the login form.
    private static final Pattern OPNSENSE_CSRF_PATTERN = Pattern.compile("<input type=\"hidden\" name=\"(?<name>\\w*)\" value=\"(?<value>\\w*)\"( autocomplete=\"new-password\")? />");
    // Request attribute key under which getDeviceIdFromRequest stores the parsed UUID;
    // copyProxyCookie and rewriteUrlFromResponse read it back, so they rely on that parse having
    // run first.
    private static String ATTR_DEVICE_ID = "deviceId";

    // Base URIs of this server; a Referer or Origin matching any of them passes
    // refererOrOriginIsOkay.
    private final List<String> serverUris;

    @Inject
    private ProxyService proxyService;

    // serverUris is kept as given and only read, in the Referer/Origin check.
    public ProxyServlet(List<String> serverUris) {
        this.serverUris = serverUris;
    }

    // Builds the outgoing client with a TLS factory using the JVM default trust store and standard
    // hostname verification; any failure is wrapped in a RuntimeException.
    @Override
    protected HttpClient createHttpClient() {
        try {
            HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                    .setDefaultRequestConfig(buildRequestConfig())
                    .setDefaultSocketConfig(buildSocketConfig());
            // The devices' certificates are checked against the JVM's trust store (javax.net.ssl.trustStore).
            SSLContext trustedCertsSslContext = SSLContexts.createSystemDefault();
            // Hostname verification makes the device's certificate name match the host in its
            // configured URL.
            HostnameVerifier matchingHosts = new DefaultHostnameVerifier();
            clientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(trustedCertsSslContext, matchingHosts));
            // The same limit is used for the total pool and for each route, so a single device may
            // use the whole pool; reading it from proxyService needs injection to be done before
            // this method runs.
            clientBuilder.setMaxConnTotal(proxyService.getMaxOutgoingConnections());
            clientBuilder.setMaxConnPerRoute(proxyService.getMaxOutgoingConnections());
            // With system properties on, JVM settings such as proxy and TLS properties are applied
            // over the builder's values.
            if (useSystemProperties)
                clientBuilder.useSystemProperties();
            return clientBuilder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Checks run in a fixed order, each ending the request with its own status: no settings 501,
    // disabled 503, no auth cookie 401, unknown user 401, bad Referer/Origin 403, no UUID in the
    // path 400, no device access 401, device settings lookup failing 404.
    @Override
    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        logIncomingRequest(servletRequest);

        // A null settings object means the proxy has never been configured, which is reported
        // apart from an explicit disable.
        ProxySettings proxySettings = proxyService.getProxySettings();
        if (proxySettings == null) {
            handleMissingConfiguration(servletResponse);
            return;
        }
        if (!proxySettings.isProxyEnabled()) {
            handleDisabled(servletResponse);
            return;
        }

        // Only the presence of the cookie is checked here; whether its value belongs to an
        // authorized user is decided by proxyService on the next step.
        Optional<String> cookieValue = getAuthCookieValue(servletRequest);
        if (cookieValue.isEmpty()) {
            handleNoCookie(servletRequest, servletResponse);
            return;
        }
        User currentUser = cookieValue.map(s -> proxyService.getUserIfAuthorizedToUseProxy(s)).orElse(null);
        if (currentUser == null) {
            handleNotAuthorized(servletRequest, servletResponse, null, null);
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Authenticated and authorized user {}.", currentUser.getId());
        }
        // Runs before the device is looked up, so a cross-site request is refused without
        // revealing whether the device exists.
        if (!refererOrOriginIsOkay(servletRequest, proxySettings)) {
            handleIncorrectReferer(servletRequest, servletResponse);
            return;
        }
        // Also stores the UUID as a request attribute that the cookie and URL rewriters need later
        // in this request.
        UUID deviceId = getDeviceIdFromRequest(servletRequest);
        if (deviceId == null) {
            handleBadRequest(servletResponse);
            return;
        }


        // Reuses the 401 handler with user and device so the log records who tried to reach which
        // device.
        if (!proxyService.currentUserCanAccessDevice(currentUser, deviceId)) {
            handleNotAuthorized(servletRequest, servletResponse, currentUser, deviceId);
            return;
        }

        // Any exception from the settings lookup, including one for a missing device, is reported
        // as 404.
        DeviceProxyUiSettings deviceProxyUiSettings;
        String connectionAddress;
        try {
            deviceProxyUiSettings = proxyService.getDeviceProxySettings(deviceId);
            connectionAddress = deviceProxyUiSettings.url();
        } catch (Exception e) {
            handleNoDevice(deviceId, servletResponse);
            return;
        }

        // Set the target so that it passes 'preserveHost=false' checks.
        servletRequest.setAttribute(ATTR_TARGET_URI, connectionAddress);
        // ATTR_TARGET_HOST is what getTargetHost returns, so the Host header rewrite and the login
        // request target depend on it being set here; an unparsable address throws out of service
        // as a RuntimeException from getDeviceUri.
        servletRequest.setAttribute(ATTR_TARGET_HOST, URIUtils.extractHost(getDeviceUri(connectionAddress)));

        // Credentials are fetched before the logout branch even though only the automatic login
        // uses them; null means no stored login.
        ProxyCredentials loginCredentials = getLoginCredentials(deviceId, currentUser);

        // A query containing DFMDV-LOGOUT is handled fully by makeLogoutAttempt and never
        // forwarded as is.
        if (logoutRequested(servletRequest)) {
            makeLogoutAttempt(servletRequest, servletResponse, deviceProxyUiSettings);
            return;
        }


        // Left is the device response, right is its body text once it has been read for the login
        // check; null right means the entity is still unread.
        Pair<HttpResponse, String> proxyResponseAndBody = null;
        try {
            BasicHttpRequest proxyRequest = createProxyRequest(servletRequest);
            copyRequestHeaders(servletRequest, proxyRequest);
            try {
                proxyResponseAndBody = Pair.of(doExecute(servletRequest, servletResponse, proxyRequest), null);

                // Skipped for a GET ending in logout, so the login page a device shows right after
                // logging out is not answered by logging straight back in.
                if (!requestWasLogOut(servletRequest) && loginDataPresentAndTypeIndicatesHtml(loginCredentials, proxyResponseAndBody.getLeft())) {
                    proxyResponseAndBody = makeAutomaticLoginAttempt(proxyResponseAndBody, servletRequest, proxyRequest, deviceProxyUiSettings.os(), loginCredentials, deviceId, currentUser);
                }

                // Status, headers and body are written only after a possible login attempt, so the
                // browser gets the login response instead of the login page.
                processAndSendResponse(servletRequest, servletResponse, deviceId, deviceProxyUiSettings, proxyResponseAndBody);
            } catch (Exception e) {
                handleRequestException(proxyRequest, proxyResponseAndBody != null ? proxyResponseAndBody.getLeft() : null, e);
            } finally {
                // Consuming the entity returns the connection to the pool; for an entity already
                // read by getBodyText this is harmless.
                if (proxyResponseAndBody != null && proxyResponseAndBody.getLeft() != null)
                    EntityUtils.consumeQuietly(proxyResponseAndBody.getLeft().getEntity());
            }
        } catch (IOException e) {
            // An IOException reaching here comes from building or copying the request or from the
            // inner handler; a chunked response may already be partly sent, so no 504 is written
            // over it.
            if (proxyResponseAndBody == null || proxyResponseAndBody.getLeft() == null || !proxyResponseAndBody.getLeft().getEntity().isChunked()) {
                handleNoResponse(servletResponse, deviceId, e, deviceProxyUiSettings.usingConAg());
            }
        }

        logOutgoingResponse(servletResponse);
    }

    // Logs the browser out of the device's UI, sending the device's reply straight back; the
    // request target comes from the device URL in the settings, not from the request attributes.
    private void makeLogoutAttempt(HttpServletRequest servletRequest, HttpServletResponse servletResponse, DeviceProxyUiSettings deviceProxyUiSettings) throws IOException {
        HttpHost target = HttpHost.create(deviceProxyUiSettings.url());
        BasicHttpRequest logoutRequest;
        switch (deviceProxyUiSettings.os()) {
            case pfSense: {
                // pfSense needs a CSRF token for its logout POST, so any page is fetched first
                // just to scrape it.
                HttpRequest preflightRequest = new BasicHttpRequest("GET", "/status_services.php");
                copyRequestHeaders(servletRequest, preflightRequest);
                HttpResponse preflightResponse = getProxyClient().execute(target, preflightRequest);
                // A non-200 preflight status is passed to the browser as is, with no body.
                if (preflightResponse.getStatusLine().getStatusCode() != 200) {
                    EntityUtils.consumeQuietly(preflightResponse.getEntity());
                    servletResponse.setStatus(preflightResponse.getStatusLine().getStatusCode());
                    return;
                }
                String bodyText = getBodyText(preflightResponse);
                Matcher matcher = getMatcherForOs(bodyText, deviceProxyUiSettings.os());
                // No token found means the logout form cannot be built, reported as 406.
                if (matcher != null && matcher.find()) {
                    logoutRequest = new BasicHttpEntityEnclosingRequest("POST", "/index.php");
                    copyRequestHeaders(servletRequest, logoutRequest);
                    List<NameValuePair> urlParameters = new ArrayList<>();
                    urlParameters.add(new BasicNameValuePair(matcher.group("name"), matcher.group("value")));
                    urlParameters.add(new BasicNameValuePair("logout", ""));
                    ((BasicHttpEntityEnclosingRequest) logoutRequest).setEntity(new UrlEncodedFormEntity(urlParameters));
                } else {
                    servletResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    return;
                }
                break;
            }
            // These systems log out with a plain GET; the query ending in logout also makes
            // requestWasLogOut true if it is proxied again.
            case OPNsense:
            case SelleZaFirewall:
                logoutRequest = new BasicHttpRequest("GET", "/index.php?logout");
                copyRequestHeaders(servletRequest, logoutRequest);
                break;
            // Any other OS ends with an exception instead of a response.
            default:
                logger.warn("OS not supported, please contact dev team [{}].", deviceProxyUiSettings.os());
                throw new IllegalArgumentException("OS not supported. " + deviceProxyUiSettings.os());
        }
        // Any IOException while sending the logout or copying the reply is turned into a 400; the
        // entity is consumed in all cases.
        HttpResponse logoutResponse = null;
        try {
            logoutResponse = getProxyClient().execute(target, logoutRequest);
            servletResponse.setStatus(logoutResponse.getStatusLine().getStatusCode());
            this.copyResponseHeaders(logoutResponse, servletRequest, servletResponse);
            this.copyResponseEntity(logoutResponse, servletResponse, logoutRequest, servletRequest);
        } catch (IOException e) {
            servletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } finally {
            if (logoutResponse != null)
                EntityUtils.consumeQuietly(logoutResponse.getEntity());
        }
    }

    // Matches anywhere in the query string; a null query gives false.
    private boolean logoutRequested(HttpServletRequest servletRequest) {
        return StringUtils.contains(servletRequest.getQueryString(), "DFMDV-LOGOUT");
    }

    // Writes the device response to the browser: 304 gets a zero length and no body, server-sent
    // event streams are piped through unbuffered, and everything else is buffered whole, then
    // rewritten if it is text or JavaScript.
    private void processAndSendResponse(HttpServletRequest servletRequest, HttpServletResponse servletResponse, UUID deviceId, DeviceProxyUiSettings deviceProxyUiSettings, Pair<HttpResponse, String> proxyResponseAndBody) throws IOException {
        int statusCode = setStatusInServletResponse(servletResponse, proxyResponseAndBody.getLeft());
        copyResponseHeaders(proxyResponseAndBody.getLeft(), servletRequest, servletResponse);
        // A 304 must not carry a body, so the copied Content-Length is replaced by 0.
        if (statusCode == HttpServletResponse.SC_NOT_MODIFIED) {
            // 304 needs special handling.
            // Don't send body entity/content!
            servletResponse.setIntHeader(HttpHeaders.CONTENT_LENGTH, 0);
        } else {
            // Send the content to the client
            HttpEntity entity = proxyResponseAndBody.getLeft().getEntity();
            if (entity != null) {
                // Only chunked text/event-stream bodies are streamed, because buffering would hold
                // events until the stream ends.
                if (entity.isChunked() && entity.getContentType() != null && entity.getContentType().getValue().contains("text/event-stream")) {
                    InputStream is = entity.getContent();
                    OutputStream os = servletResponse.getOutputStream();
                    byte[] buffer = new byte[10240];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);

                        // Flushes whenever no more bytes are ready, so each event reaches the
                        // browser when it arrives rather than when the buffer fills.
                        if (is.available() == 0)
                            os.flush();
                    }
                } else {
                    byte[] responseBytes;
                    // A body already read as text during the login check cannot be read from the
                    // entity again, so it is turned back into bytes using the response charset.
                    if (proxyResponseAndBody.getRight() != null) {
                        final Charset responseCharset = getResponseCharset(entity);
                        responseBytes = proxyResponseAndBody.getRight().getBytes(responseCharset);
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        entity.writeTo(baos);
                        responseBytes = baos.toByteArray();
                    }

                    OutputStream servletOutputStream = servletResponse.getOutputStream();

                    // Non-text bodies go out unchanged, with the device's Content-Length header as
                    // copied.
                    if (!responseTypeIndicatesRewrite(proxyResponseAndBody.getLeft())) {
                        servletOutputStream.write(responseBytes);
                    } else {
                        byte[] bytes = applyResponseRewrites(responseBytes, deviceId, deviceProxyUiSettings.os(), getResponseCharset(entity));
                        // Rewriting changes the size: replacing the "/" after href=" by
                        // "/proxy/<36-char uuid>/" adds 43 bytes per match in ASCII, so the length
                        // is set from the rewritten bytes.
                        servletResponse.setHeader(HttpHeaders.CONTENT_LENGTH, "" + bytes.length);
                        servletOutputStream.write(bytes);
                    }
                }
            }
        }
    }

    // Falls back to UTF-8 when there is no entity, no Content-Type or no header elements.
    private Charset getResponseCharset(HttpEntity entity) {
        if (entity == null || entity.getContentType() == null || ArrayUtils.isEmpty(entity.getContentType().getElements()))
            return StandardCharsets.UTF_8;

        // Takes the value of the first header element named charset, case ignored; elements are
        // the comma-separated parts of the header value, and a name unknown to Charset.forName
        // throws.
        return Stream.of(entity.getContentType().getElements())
                .filter(e -> e.getName().equalsIgnoreCase("charset"))
                .findFirst()
                .map(headerElement -> Charset.forName(headerElement.getValue()))
                .orElse(StandardCharsets.UTF_8);
    }

    // Reads the device's HTML; if it is a login page with a CSRF token, posts the stored
    // credentials instead and returns that reply, else returns the original response with its body
    // text attached.
    private Pair<HttpResponse, String> makeAutomaticLoginAttempt(Pair<HttpResponse, String> proxyResponseAndBody, HttpServletRequest servletRequest, HttpRequest proxyRequest, Device.DeviceOs os, ProxyCredentials loginCredentials, UUID deviceId, User currentUser) throws IOException {
        // Reading the body consumes the entity, so the text is kept in the pair for
        // processAndSendResponse to send.
        proxyResponseAndBody = Pair.of(proxyResponseAndBody.getLeft(), getBodyText(proxyResponseAndBody.getLeft()));
        // Without a login form the pair is returned with its text, so the original page is still
        // sent.
        if (bodyContainsLoginForm(proxyResponseAndBody.getRight())) {
            Optional<HttpRequest> optionalHttpRequest = createLoginRequest(proxyResponseAndBody, servletRequest, proxyRequest.getRequestLine().getUri(), os, loginCredentials);
            if (optionalHttpRequest.isPresent()) {
                logOutgoingRequest(optionalHttpRequest.get());
                HttpResponse loginResponse = getProxyClient().execute(getTargetHost(servletRequest), optionalHttpRequest.get());
                logIncomingResponse(loginResponse, proxyRequest);
                // The login page is discarded; the returned pair has a null body so the login
                // response entity is streamed as it is.
                EntityUtils.consumeQuietly(proxyResponseAndBody.getLeft().getEntity());
                proxyResponseAndBody = Pair.of(loginResponse, null);
                // A 302 is taken as success, since the device redirects after a good login.
                if (loginResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_FOUND) {
                    logger.debug("Login for device {} with user {} was successful", deviceId, loginCredentials.getUsername());
                } else {
                    logger.debug("Login for device {} with user {} not successful, skipping", deviceId, loginCredentials.getUsername());
                    // Any other status deletes the stored credentials, so later requests stop
                    // retrying a login that fails.
                    deleteLoginCredentials(deviceId, currentUser);
                }
            }
        }
        // When no token was found, the pair still carries the body text read above.
        return proxyResponseAndBody;
    }

    // True for a GET whose query ends in logout, such as the device's own logout link or the
    // "?logout" Location added after a pfSense logout.
    private boolean requestWasLogOut(HttpServletRequest servletRequest) {
        return "GET".equals(servletRequest.getMethod()) && StringUtils.endsWith(servletRequest.getQueryString(), "logout");
    }

    // Each header goes through copyResponseHeader, which needs to know whether this reply is a
    // pfSense logout to mark its redirect.
    @Override
    protected void copyResponseHeaders(HttpResponse proxyResponse, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // Checked once per response because the flag depends on all Set-Cookie headers, not on the
        // one being copied.
        boolean isLogout = isPfSenseLogout(proxyResponse, servletRequest);
        for (Header header : proxyResponse.getAllHeaders()) {
            copyResponseHeader(servletRequest, servletResponse, header, isLogout);
        }
    }

    // Detects a logout reply: a POST answered with 302 whose Set-Cookie expires the PHPSESSID
    // session cookie at the epoch.
    private boolean isPfSenseLogout(HttpResponse proxyResponse, HttpServletRequest servletRequest) {
        if ("POST".equals(servletRequest.getMethod()) && proxyResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_FOUND) {
            Header[] setCookie = proxyResponse.getHeaders("Set-Cookie");
            for (Header header : setCookie) {
                if (header.getValue().startsWith("PHPSESSID=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT;")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Hop-by-hop headers are dropped, Set-Cookie goes through copyProxyCookie, Location is
    // rewritten into the proxy prefix, and all other headers are copied unchanged.
    private void copyResponseHeader(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Header header, boolean isLogout) {
        String headerName = header.getName();
        if (hopByHopHeaders.containsHeader(headerName))
            return;
        String headerValue = header.getValue();
        if (headerName.equalsIgnoreCase(org.apache.http.cookie.SM.SET_COOKIE) ||
                headerName.equalsIgnoreCase(org.apache.http.cookie.SM.SET_COOKIE2)) {
            copyProxyCookie(servletRequest, servletResponse, headerValue);
        } else if (headerName.equalsIgnoreCase(HttpHeaders.LOCATION)) {
            // LOCATION Header may have to be rewritten
            String newLocation = rewriteUrlFromResponse(servletRequest, headerValue);
            // Marking the redirect with "?logout" makes the browser's follow-up GET satisfy
            // requestWasLogOut, so it is not logged straight back in.
            if (isLogout)
                newLocation = newLocation + "?logout";
            servletResponse.addHeader(headerName, newLocation);
        } else {
            servletResponse.addHeader(headerName, headerValue);
        }

    }


    // Logs the user id before asking proxyService to remove the user's stored credentials for the
    // device.
    private void deleteLoginCredentials(UUID deviceId, User currentUser) {
        logger.info("Deleting saved credentials for device {} for user {}.", deviceId, currentUser.getId());
        proxyService.deleteLoginCredentials(deviceId, currentUser);
    }

    // Builds the login POST to the same URI as the page that showed the form, or returns empty
    // when no CSRF token matches, including for an OS with no matcher.
    private Optional<HttpRequest> createLoginRequest(Pair<HttpResponse, String> proxyResponseAndBody, HttpServletRequest servletRequest, String uri, Device.DeviceOs os, ProxyCredentials loginCredentials) throws UnsupportedEncodingException {
        BasicHttpEntityEnclosingRequest loginRequest = new BasicHttpEntityEnclosingRequest("POST", uri);
        final String responseBody = proxyResponseAndBody.getRight();
        Matcher matcher = getMatcherForOs(responseBody, os);
        if (matcher != null && matcher.find()) {
            // Browser headers are copied first; copySessionCookies then replaces their Cookie
            // header with the device's new session cookies.
            copyRequestHeaders(servletRequest, loginRequest);
            // The CSRF token belongs to the session the login page just set, so those cookies must
            // go with the POST for the token to be accepted.
            copySessionCookies(proxyResponseAndBody.getLeft(), loginRequest);
            List<NameValuePair> urlParameters = new ArrayList<>();
            urlParameters.add(new BasicNameValuePair(matcher.group("name"), matcher.group("value")));
            urlParameters.add(new BasicNameValuePair("usernamefld", loginCredentials.getUsername()));
            urlParameters.add(new BasicNameValuePair("passwordfld", loginCredentials.getPassword().getValue()));
            // pfSense expects the submit button's label as the login value; the other systems
            // accept 1.
            urlParameters.add(new BasicNameValuePair("login", os == pfSense ? "Sign In" : "1"));
            loginRequest.setEntity(new UrlEncodedFormEntity(urlParameters));
            return Optional.of(loginRequest);
        } else {
            logger.debug("CSRF values not found");
            return Optional.empty();
        }
    }

    // Sends back every cookie the device set on the login page as name=value pairs joined by ";",
    // for example PHPSESSID=abc;cookie_test=1.
    private void copySessionCookies(HttpResponse proxyResponse, BasicHttpEntityEnclosingRequest loginRequest) {
        Header[] headers = proxyResponse.getHeaders("Set-Cookie");
        if (headers == null)
            return;

        // HttpCookie.parse may yield several cookies from one header, hence the flattening;
        // attributes such as path and expiry are dropped.
        String cookiesHeader = Stream.of(headers).map(h -> HttpCookie.parse(h.getValue())).flatMap(Collection::stream).map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining(";"));
        if (StringUtils.isNotEmpty(cookiesHeader)) {
            loginRequest.setHeader("Cookie", cookiesHeader);
        }
    }

    // Picks the CSRF pattern for the device OS; returns null for an unknown OS, which callers
    // treat as no token found.
    private Matcher getMatcherForOs(String responseBody, Device.DeviceOs os) {
        Matcher matcher;
        if (os == pfSense) {
            matcher = PFSENSE_CSRF_PATTERN.matcher(responseBody);
        } else if (os == OPNsense || os == SelleZaFirewall) {
            matcher = OPNSENSE_CSRF_PATTERN.matcher(responseBody);
        } else {
            logger.info("Could not handle the OS {}, please contact the dev team", os);
            matcher = null;
        }
        return matcher;
    }

    // Reads the whole entity into memory and decodes it with the response charset; the entity
    // stream is consumed.
    private String getBodyText(HttpResponse proxyResponse) throws IOException {
        HttpEntity entity = proxyResponse.getEntity();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        entity.writeTo(baos);
        return baos.toString(getResponseCharset(entity));
    }

    // Two body tags, one per UI family, mark a login page; any other page is sent unchanged.
    private boolean bodyContainsLoginForm(String responseBody) {
        boolean containsLoginForm = StringUtils.containsAny(responseBody, "<body class=\"page-login\">", "<body id=\"login\" >");
        if (containsLoginForm)
            logger.trace("Response body contains login form");
        return containsLoginForm;
    }

    // Needs stored credentials, an entity with a Content-Type, a status other than 302, and a
    // first content-type element name that appears within text/html, case ignored.
    private boolean loginDataPresentAndTypeIndicatesHtml(ProxyCredentials loginCredentials, HttpResponse proxyResponse) {
        return loginCredentials != null
                && proxyResponse.getEntity() != null && proxyResponse.getEntity().getContentType() != null
                && proxyResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_FOUND
                && StringUtils.containsIgnoreCase("text/html", proxyResponse.getEntity().getContentType().getElements()[0].getName());
    }

    // The request gets an entity only when Content-Length or Transfer-Encoding is present;
    // otherwise a body-less request is built.
    private BasicHttpRequest createProxyRequest(HttpServletRequest servletRequest) throws IOException {
        String method = servletRequest.getMethod();
        String proxyRequestUri = rewriteUrlFromRequest(servletRequest);
        // spec: RFC 2616, sec 4.3: either of these two headers signal that there is a message body.
        HttpRequest proxyRequest;
        if (servletRequest.getHeader(HttpHeaders.CONTENT_LENGTH) != null ||
                servletRequest.getHeader(HttpHeaders.TRANSFER_ENCODING) != null) {
            proxyRequest = newProxyRequestWithEntity(method, proxyRequestUri, servletRequest);
        } else {
            proxyRequest = new BasicHttpRequest(method, proxyRequestUri);
        }
        return (BasicHttpRequest) proxyRequest;
    }

    // Copies the device status to the browser and returns it for the 304 check.
    private int setStatusInServletResponse(HttpServletResponse servletResponse, HttpResponse proxyResponse) {
        int statusCode = proxyResponse.getStatusLine().getStatusCode();
        servletResponse.setStatus(statusCode);
        return statusCode;
    }


    // Null when the user has no credentials stored for this device, which turns off the automatic
    // login.
    private ProxyCredentials getLoginCredentials(UUID deviceId, User currentUser) {
        return proxyService.getLoginCredentials(deviceId, currentUser);
    }

    // Same as the inherited execution, with trace logging of request and response around it.
    @Override
    protected HttpResponse doExecute(HttpServletRequest servletRequest, HttpServletResponse servletResponse, HttpRequest proxyRequest) throws IOException {
        logOutgoingRequest(proxyRequest);
        HttpResponse proxyResponse = super.doExecute(servletRequest, servletResponse, proxyRequest);
        logIncomingResponse(proxyResponse, proxyRequest);
        return proxyResponse;
    }

    // Headers are joined only when trace logging is on, avoiding the string work otherwise.
    private void logIncomingResponse(HttpResponse proxyResponse, HttpRequest proxyRequest) {
        if (logger.isTraceEnabled()) {
            logger.trace("Received the response {} to request {}.", proxyResponse.getStatusLine(), proxyRequest.getRequestLine());
            logger.trace("Received headers: \n{}", Stream.of(proxyResponse.getAllHeaders()).map(h -> h.getName() + ": " + h.getValue()).collect(Collectors.joining("\n")));
        }
    }

    private void logOutgoingRequest(HttpRequest proxyRequest) {
        if (logger.isTraceEnabled()) {
            logger.trace("Going to make the request {}.", proxyRequest.getRequestLine());
            logger.trace("Sending headers: \n{}", Stream.of(proxyRequest.getAllHeaders()).map(h -> h.getName() + ": " + h.getValue()).collect(Collectors.joining("\n")));
        }
    }

    // Redirects follow doHandleRedirects; timeouts come from proxyService, so injection must be
    // complete before this runs.
    @Override
    protected RequestConfig buildRequestConfig() {
        return RequestConfig.custom()
                .setRedirectsEnabled(doHandleRedirects)
                .setCookieSpec(CookieSpecs.IGNORE_COOKIES) // we handle the cookies ;)
                .setConnectTimeout(proxyService.getConnectTimeoutMilliseconds())
                .setSocketTimeout(proxyService.getSocketTimeoutMilliseconds())
                .setConnectionRequestTimeout(proxyService.getConnectionRequestTimeoutMilliseconds())
                .build();
    }

    // Debug logs method, full URL with query and remote address; trace also logs every header,
    // multiple values joined by "; ".
    private void logIncomingRequest(HttpServletRequest servletRequest) {
        if (logger.isDebugEnabled()) {
            String query = servletRequest.getQueryString();
            if (StringUtils.isNotEmpty(query)) {
                query = "?" + query;
            } else {
                query = "";
            }

            logger.debug("Received request. Method [{}], URL [{}], from [{}].", servletRequest.getMethod(), servletRequest.getRequestURL() + query, servletRequest.getRemoteAddr());
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Received from browser the following headers:\n{}", Collections.list(servletRequest.getHeaderNames()).stream()
                    .map(n -> n + ": " + String.join("; ", Collections.list(servletRequest.getHeaders(n))))
                    .collect(Collectors.joining("\n")));
        }
    }

    // Logs the headers actually set on the browser response, at trace level only.
    private void logOutgoingResponse(HttpServletResponse servletResponse) {
        if (logger.isTraceEnabled()) {
            logger.trace("Sending to browser the following headers:\n{}", servletResponse.getHeaderNames().stream()
                    .map(n -> n + ": " + String.join("; ", servletResponse.getHeaders(n)))
                    .collect(Collectors.joining("\n")));
        }
    }

    // Passes when either header is same-origin with a server URI or a configured allowed origin;
    // with both headers absent or empty the settings decide.
    private boolean refererOrOriginIsOkay(HttpServletRequest servletRequest, ProxySettings proxySettings) {
        String referer = servletRequest.getHeader("Referer");
        String origin = servletRequest.getHeader("Origin");
        // Only when both are missing; if just one is present it must match on its own.
        if (StringUtils.isAllEmpty(referer, origin)) {
            return proxySettings.isPermitMissingOrigin();
        }

        // Server URIs are checked first; both lists use the same prefix rule in sameOrigin.
        for (String uri : serverUris) {
            if (sameOrigin(referer, uri) || sameOrigin(origin, uri)) {
                return true;
            }
        }

        for (URI allowedOrigin : proxySettings.getAllowedOrigins()) {
            final String uri = allowedOrigin.toString();
            if (sameOrigin(referer, uri) || sameOrigin(origin, uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The header names the URI's origin itself, or a path under it.
     */
    private static boolean sameOrigin(String header, String uri) {
        // A trailing slash is trimmed, so a URI given with or without one gives the same result; a
        // header whose host merely begins with the same characters fails because it must equal the
        // origin or continue with "/".
        String origin = StringUtils.removeEnd(uri, "/");
        return header != null && (header.equals(origin) || startsWith(header, origin + "/"));
    }

    // Returns the value of the first cookie with the auth name; no cookies at all gives empty.
    private Optional<String> getAuthCookieValue(HttpServletRequest servletRequest) {
        Cookie[] cookies = servletRequest.getCookies();
        if (cookies == null)
            return Optional.empty();
        return Arrays.stream(cookies)
                .filter(c -> c.getName().equals(AUTH_DFMDV_COOKIE_NAME))
                .findFirst()
                .map(Cookie::getValue);
    }

    // Replies 403 with a pointer to the direct-view settings documentation and logs both headers.
    private void handleIncorrectReferer(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        String referer = servletRequest.getHeader("Referer");
        String origin = servletRequest.getHeader("Origin");
        logger.info("Referer and/or Origin headers incorrect or missing. Referer [{}], Origin[{}].", referer, origin);
        servletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
        servletResponse.getWriter().println("Missing or incorrect Referer and Origin. " +
                "\nCheck documentation for further details: https://docs.example/documentation/direct-view.html#settings-of-direct-view");
    }

    // Serves both the unknown-user and no-device-access cases with one message, so the reply does
    // not tell them apart.
    private void handleNotAuthorized(HttpServletRequest servletRequest, HttpServletResponse servletResponse, User currentUser, UUID deviceId) throws IOException {
        logger.warn("Unauthorized attempt to access proxy from {}.", servletRequest.getRemoteAddr());
        if (currentUser != null) {
            logger.info("Current user: {}, device ID: {}", currentUser.getId(), deviceId);
        }
        servletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        servletResponse.getWriter().println("Not authenticated or not authorized, or device does not exist.");
    }

    // Used when the settings exist but the proxy is switched off.
    private void handleDisabled(HttpServletResponse servletResponse) throws IOException {
        logger.info("Proxy not enabled");
        servletResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        servletResponse.getWriter().println("Not enabled.");
    }

    private void handleNotImplemented(HttpServletResponse servletResponse) throws IOException {
        logger.info("Attempt to use not supported feature.");
        servletResponse.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
        servletResponse.getWriter().println("Not supported yet.");
    }

    // Logs the remote address, since a missing cookie is the first sign of an unauthenticated
    // caller.
    private void handleNoCookie(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        logger.warn("Unauthorized attempt to access proxy from {}, no cookie detected.", servletRequest.getRemoteAddr());
        servletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        servletResponse.getWriter().println("Not authenticated or not authorized, or cookie not sent.");
    }

    // Reports a missing settings record as 501.
    private void handleMissingConfiguration(HttpServletResponse servletResponse) throws IOException {
        logger.info("Missing configuration of proxy");
        servletResponse.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
        servletResponse.getWriter().println("Configuration missing.");
    }

    // Logged at debug only and answered with the same text as a failed authorization.
    private void handleNoDevice(UUID deviceId, HttpServletResponse servletResponse) throws IOException {
        logger.debug("Device not found. ID: [{}].", deviceId);
        servletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
        servletResponse.getWriter().println("Not authenticated or not authorized, or device does not exist.");
    }

    // Sent when the path does not start with a parsable device UUID followed by a slash.
    private void handleBadRequest(HttpServletResponse servletResponse) throws IOException {
        logger.warn("Bad request detected. Use /proxy/device-uuid/.");
        servletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        servletResponse.getWriter().println("Bad request, use /proxy/device-uuid/.");
    }

    // Replies 504 when the device could not be reached.
    private void handleNoResponse(HttpServletResponse servletResponse, UUID deviceId, IOException e, boolean usingConAg) throws IOException {
        logger.info("Cannot connect to device [{}]", deviceId, e);
        servletResponse.setStatus(HttpServletResponse.SC_GATEWAY_TIMEOUT);
        servletResponse.getWriter().println("Cannot connect to device.");
        // For devices reached through a connection agent, proxyService may end that session after
        // the failure.
        if (usingConAg)
            proxyService.terminateConAgSessionIfNeeded(deviceId, e);
    }

    // Takes the path piece between the first "/proxy/" and the next "/", for example
    // "/proxy/123e4567-e89b-12d3-a456-426614174000/index.php" gives that UUID; a missing slash or
    // a bad UUID returns null.
    private UUID getDeviceIdFromRequest(HttpServletRequest servletRequest) {
        try {
            String requestURL = servletRequest.getRequestURL().toString();
            // Without "/proxy/" in the URL, index 1 does not exist and the catch returns null.
            String s = requestURL.split("/proxy/")[1];
            // A URL ending right after the UUID gives -1 here, so substring throws and null is
            // returned.
            int firstSlash = s.indexOf("/");
            String deviceId = s.substring(0, firstSlash);
            UUID id = UUID.fromString(deviceId);
            servletRequest.setAttribute(ATTR_DEVICE_ID, id);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Drops the device UUID from the path sent to the device.
    @Override
    protected String rewritePathInfoFromRequest(HttpServletRequest servletRequest) {
        // The super path starts with "/" plus the 36-character UUID, so cutting 37 characters
        // turns "/<uuid>/index.php" into "/index.php".
        String path = super.rewritePathInfoFromRequest(servletRequest);
        // removing the leading "/uuid" from path
        return path.substring(37);
    }

    // A syntax error in the stored device address becomes an unchecked exception.
    private URI getDeviceUri(String connectionAddress) {
        try {
            return new URI(connectionAddress);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    // Scopes each device cookie to /<servlet path>/<uuid>/ so cookies of different devices never
    // mix in the browser.
    @Override
    protected void copyProxyCookie(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                   String headerValue) {
        // build path for resulting cookie
        String path = servletRequest.getContextPath(); // path starts with / or is empty string
        path += servletRequest.getServletPath(); // servlet path starts with / or is empty string

        /* Modification here. */
        if (path.isEmpty()) {
            // Only when both context and servlet path are empty; then no device segment is added.
            path = "/";
        } else {
            // The UUID stored by getDeviceIdFromRequest picks the per-device cookie path.
            UUID deviceId = (UUID) servletRequest.getAttribute(ATTR_DEVICE_ID);
            path = path + "/" + deviceId + "/";
        }

        // The device's session deletion cookie ends in "path=/", so appending the path without its
        // leading slash gives, for servlet path /proxy, "path=/proxy/<uuid>/", deleting the
        // proxied cookie.
        if (headerValue.equals("PHPSESSID=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; Max-Age=0; path=/")) {
            servletResponse.addHeader("Set-Cookie", headerValue + path.substring(1));
            return;
        }

        // Each cookie keeps its value, comment, max-age, version and HttpOnly flag; no domain is
        // set, so it stays on this host.
        for (HttpCookie cookie : HttpCookie.parse(headerValue)) {
            // set cookie name prefixed w/ a proxy value so it won't collide w/ other cookies
            String proxyCookieName = doPreserveCookies ? cookie.getName() : (getCookieNamePrefix(cookie.getName()) + cookie.getName());
            Cookie servletCookie = new Cookie(proxyCookieName, cookie.getValue());
            servletCookie.setComment(cookie.getComment());
            servletCookie.setMaxAge((int) cookie.getMaxAge());
            // Secure is set when the server is hosted via HTTPS or the browser's Referer or Origin
            // starts with https.
            servletCookie.setPath(path); //set to the path of the proxy servlet

            /* Modification here. */
            // don't set cookie domain
            servletCookie.setSecure(proxyService.hostedViaHttps() || requestMadeViaHttps(servletRequest));
            servletCookie.setVersion(cookie.getVersion());
            servletCookie.setHttpOnly(cookie.isHttpOnly());

            servletResponse.addCookie(servletCookie);
        }
    }

    // Case-insensitive check of the scheme in Referer or Origin; absent headers count as false.
    private boolean requestMadeViaHttps(HttpServletRequest servletRequest) {
        return StringUtils.startsWithIgnoreCase(servletRequest.getHeader("Referer"), "HTTPS")
                || StringUtils.startsWithIgnoreCase(servletRequest.getHeader("Origin"), "HTTPS");
    }

    // Filters and rewrites each browser header before it goes to the device.
    @Override
    protected void copyRequestHeader(HttpServletRequest servletRequest, HttpRequest proxyRequest, String headerName) {
        // Modification here.
        // Content-Length will be filled automatically and we may alter the request.
        if (headerName.equalsIgnoreCase(HttpHeaders.CONTENT_LENGTH))
            return;

        // Hop-by-hop headers apply only to the browser's connection to this server.
        if (hopByHopHeaders.containsHeader(headerName))
            return;

        // Each value of a repeated header is copied or rewritten on its own.
        Enumeration<String> headers = servletRequest.getHeaders(headerName);
        while (headers.hasMoreElements()) {//sometimes more than one value
            String headerValue = headers.nextElement();
            // In case the proxy host is running multiple virtual servers,
            // rewrite the Host header to ensure that we get content from
            // the correct virtual server
            if (!doPreserveHost && headerName.equalsIgnoreCase(HttpHeaders.HOST)) {
                // Host is set to the device host from the request attribute, so name-based virtual
                // hosts on the device answer.
                HttpHost host = getTargetHost(servletRequest);
                headerValue = host.getHostName();
                // A port of -1 means the device URL had none, so only the host name is sent;
                // otherwise "host:8443" style.
                if (host.getPort() != -1) {
                    headerValue += ":" + host.getPort();
                }
            } else if (!doPreserveCookies && headerName.equalsIgnoreCase(org.apache.http.cookie.SM.COOKIE)) {
                // With cookie names not preserved, getRealCookie decides which cookies and names
                // reach the device.
                headerValue = getRealCookie(headerValue);
            } else if (headerName.equalsIgnoreCase(HttpHeaders.REFERER) || headerName.equalsIgnoreCase("Origin")) {
                // Referer and Origin are dropped since they name this proxy, not the device.
                continue; // remove those headers
            } else if (headerName.equalsIgnoreCase(org.apache.http.cookie.SM.COOKIE)) {
                // With names preserved, the proxy's own auth cookie is stripped so its value is
                // never sent to the device.
                headerValue = REMOVE_DFMDV_COOKIE_PATTERN.matcher(headerValue).replaceFirst("");
            }
            proxyRequest.addHeader(headerName, headerValue);
        }
    }

    // Places a URL returned by the device under /proxy/<uuid>, adding a "/" only when needed:
    // "/index.php" and "index.php" both give "/proxy/<uuid>/index.php".
    @Override
    protected String rewriteUrlFromResponse(HttpServletRequest servletRequest, String theUrl) {
        UUID deviceId = (UUID) servletRequest.getAttribute(ATTR_DEVICE_ID);
        String url = super.rewriteUrlFromResponse(servletRequest, theUrl);
        return PREFIX + "/" + deviceId + (url.startsWith("/") ? "" : "/") + url;
    }

    // Rewrites only bodies whose first content-type element names a text type or JavaScript; no
    // Content-Type means no rewrite.
    private boolean responseTypeIndicatesRewrite(HttpResponse proxyResponse) {
        return proxyResponse.getEntity().getContentType() != null && StringUtils.containsAny(proxyResponse.getEntity().getContentType().getElements()[0].getName(),
                "text/", "javascript");
    }

    // Decodes with the response charset, applies each rewrite in list order as a regex replaceAll,
    // and re-encodes with the same charset.
    private byte[] applyResponseRewrites(byte[] responseBytes, UUID deviceId, Device.DeviceOs os, Charset responseEncoding) {
        String body = new String(responseBytes, responseEncoding);
        List<Pair<String, String>> rewrites = getRewrites(deviceId, os);
        for (Pair<String, String> rewrite : rewrites) {
            // Replacement strings are also regex replacements, so an escaped "\\(" in them yields
            // a plain "("; the UUID prefix holds no "$" or backslash.
            body = body.replaceAll(rewrite.getLeft(), rewrite.getRight());
        }
        return body.getBytes(responseEncoding);
    }

    // Returns the regex and replacement pairs that move root-relative links in the body under
    // /proxy/<uuid>/.
    private List<Pair<String, String>> getRewrites(UUID deviceId, Device.DeviceOs os) {
        String pp = PREFIX + "/" + deviceId + "/";
        // Any OS other than OPNsense and SelleZaFirewall, pfSense included, gets this list,
        // matched to pfSense markup and scripts.
        if (os != OPNsense && os != SelleZaFirewall) {
            return Arrays.asList(
                    Pair.of("action=\"/", "action=\"" + pp),
                    Pair.of("src=\"/", "src=\"" + pp),
                    Pair.of("href=\"/", "href=\"" + pp),
                    Pair.of("url\\(/", "url(" + pp),
                    Pair.of("\\(\"/", "\\(\"" + pp),
                    Pair.of(".url = \"/", ".url = \"" + pp),
                    Pair.of("url: \"/", "url: \"" + pp),
                    Pair.of("url: '/", "url: '" + pp),
                    Pair.of("url\\(../../vendor/tree", "url\\(/vendor/tree"),
                    Pair.of("\"/vpn_openvpn_export\\.php\"", "\"" + pp + "vpn_openvpn_export.php\"")
            );
        } else {
            // OPNsense-style pages also use single-quoted attributes, template literals and calls
            // to /api, each given its own rule.
            return Arrays.asList(
                    Pair.of("action=\"/", "action=\"" + pp),
                    Pair.of("src=\"/", "src=\"" + pp),
                    Pair.of("src='/", "src='" + pp),
                    Pair.of("href=\"/", "href=\"" + pp),
                    Pair.of("href='/", "href='" + pp),
                    Pair.of("url\\(/", "url(" + pp),
                    Pair.of("open\\(\"/", "open\\(\"" + pp),
                    Pair.of("open\\('/", "open\\('" + pp),
                    Pair.of("'/api", "'" + pp + "api"),
                    Pair.of("\"/api", "\"" + pp + "api"),
                    Pair.of("`/api", "`" + pp + "api"),
                    Pair.of("window\\.location = '/", "window\\.location = '" + pp),
                    Pair.of("\\.post\\('/", "\\.post\\('" + pp)
            );
        }
    }
}
