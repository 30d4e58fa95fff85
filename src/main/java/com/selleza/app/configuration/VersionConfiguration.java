/*
 * Reads the version from the classpath properties resource on each get() call and holds it for
 * getVersion and toString; the static handler puts it into the index page.
 */
package com.selleza.app.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The program's version, as the build wrote it into /version.properties.
 */
public class VersionConfiguration {
    private final String version;

    private VersionConfiguration(String version) {
        this.version = version;
    }

    public static VersionConfiguration get() {
        try (InputStream in = VersionConfiguration.class.getResourceAsStream("/version.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return new VersionConfiguration(properties.getProperty("version"));
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "Version " + version;
    }
}
