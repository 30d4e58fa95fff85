/*
 * Static helpers run at startup: a check of the log directory, loading the settings by laying a
 * file over the bundled defaults, and stopping the process with a logged error and a given exit
 * code. readConfiguration also passes the license server URL to the permissions service, so it has
 * to run before that service is used.
 */
package com.selleza.cli;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.services.PermissionsServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * What the start needs before anything else: the settings, and the ways it exits on errors.
 */
public final class GeneralActions {
    public static final String LOG_DIR_PROPERTY = "selleza.logDir";

    private GeneralActions() {
    }

    public static void warnAboutIncorrectLogDir() {
        File dir = new File(System.getProperty(LOG_DIR_PROPERTY, "logs")).getAbsoluteFile();
        // The directory is usable only if it already exists or can be created, and is writable;
        // otherwise a warning is printed and startup continues.
        if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
            System.err.println("Log directory [" + dir + "] is not writable, so no log file is written. Set -D"
                    + LOG_DIR_PROPERTY + " to a writable directory.");
        }
    }

    /**
     * Reads the default settings from the classpath, then the given file over them. An unreadable
     * file exits with code 4.
     */
    public static MainConfiguration readConfiguration(String path, boolean showConfig, Logger logger) {
        Properties properties = new Properties();
        try (InputStream in = GeneralActions.class.getResourceAsStream("/selleza.properties")) {
            properties.load(in);
            if (path != null) {
                try (InputStream custom = new FileInputStream(path)) {
                    // Loading the file into the same Properties overrides the defaults key by key,
                    // and keys the file lacks keep their default values.
                    properties.load(custom);
                }
            }
        } catch (IOException e) {
            // exitWithError ends the JVM, so the steps below never run with a partial
            // configuration.
            exitWithError(4, "Cannot read configuration file [" + path + "]. Exiting.", e, logger);
        }
        String source = path == null ? "the default settings" : path;
        logger.info("Configuration read from {}.", source);
        if (showConfig) {
            System.out.println("Configuration read from " + source + ".");
        }
        MainConfiguration configuration = new MainConfiguration(properties);
        PermissionsServiceImpl.setLicenseServerUrl(configuration.getLicenseServerUrl());
        return configuration;
    }

    public static void exitWithError(int code, String msg, Throwable e, Logger logger) {
        // The message goes to both the log and stderr, so it is seen even when no log file can be
        // written.
        logger.error(msg, e);
        System.err.println(msg);
        System.exit(code);
    }

    public static void logErrorAndExit(String msg, Logger logger) {
        exitWithError(1, msg, null, logger);
    }
}
