/*
 * Wraps a Properties object and derives typed settings from it on each call. Values are trimmed
 * and blank ones count as absent, so an empty property behaves like a missing one. The server
 * address comes from "server" as a host and an optional port, with 9090 as the default port.
 * getNamedValues turns every non-blank property into a Boolean, an Integer or a String for
 * injection by name.
 */
package com.selleza.app.configuration;

import com.google.common.net.HostAndPort;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The settings, read from a properties file. Every setting is also bound under its name for
 * injection, as an Integer, a Boolean or a String.
 */
public class MainConfiguration {
    private final Properties properties;

    public MainConfiguration(Properties properties) {
        this.properties = properties;
    }

    public static String createHostUri(boolean https, String host, int port) {
        return (https ? "https" : "http") + "://" + host + ":" + port + "/";
    }

    private String get(String key) {
        return StringUtils.trimToNull(properties.getProperty(key));
    }

    public HostAndPort getHostAndPort() {
        // A missing or blank "server" setting reaches here as null, which HostAndPort.fromString
        // does not accept.
        return HostAndPort.fromString(get("server"));
    }

    /**
     * The URI the server is reached at.
     */
    public URI getServerUri() {
        return URI.create(createHostUri(isUseHttps(), getHostAndPort().getHost(), getHostAndPort().getPortOrDefault(9090)));
    }

    /**
     * The URI the REST API is bound to; the wildcard address with bind-to-all.
     */
    public URI getBaseUri() {
        return URI.create(createHostUri(isUseHttps(), isBindToAll() ? "0.0.0.0" : getHostAndPort().getHost(),
                getHostAndPort().getPortOrDefault(9090)) + "api/");
    }

    public boolean isUseHttps() {
        return Boolean.parseBoolean(get("useHttps"));
    }

    public boolean isBindToAll() {
        return Boolean.parseBoolean(get("bindToAll"));
    }

    public Path getKeystoreLocation() {
        return get("keystoreLocation") == null ? null : Path.of(get("keystoreLocation"));
    }

    public Character[] getKeystorePassword() {
        // An unset password gives an empty array, not null.
        return ArrayUtils.toObject(StringUtils.defaultString(get("keystorePassword")).toCharArray());
    }

    public String getMongoUri() {
        return get("mongoUri");
    }

    public String getMongoDatabase() {
        return get("mongoDatabase");
    }

    public String getEncryptionPassword() {
        return get("encryptionPassword");
    }

    public String getLicenseServerUrl() {
        return get("licenseServerUrl");
    }

    public InetAddress getSshBindAddress() {
        try {
            // Unset gives null; a name that does not resolve is rethrown as
            // IllegalArgumentException.
            return get("sshBindAddress") == null ? null : InetAddress.getByName(get("sshBindAddress"));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Incorrect sshBindAddress.", e);
        }
    }

    public Map<String, String> getContents() {
        // The TreeMap orders keys alphabetically, and the values are kept raw and untrimmed.
        Map<String, String> contents = new TreeMap<>();
        properties.stringPropertyNames().forEach(k -> contents.put(k, properties.getProperty(k)));
        return contents;
    }

    /**
     * The non-blank settings typed for injection by name.
     */
    public Map<String, Object> getNamedValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        getContents().forEach((k, v) -> {
            String value = v.trim();
            // Only the exact lowercase words, after trimming, become Booleans; "TRUE" stays a
            // String.
            if ("true".equals(value) || "false".equals(value)) {
                values.put(k, Boolean.valueOf(value));
            } else if (value.matches("-?\\d{1,9}")) {
                values.put(k, Integer.valueOf(value));
            } else if (!value.isEmpty()) {
                values.put(k, value);
            }
        });
        return values;
    }
}
