/*
 * Parses the options of the start command and runs the whole startup sequence in `run`. The order
 * is: early exits for version and help, logger choice, PID file, configuration read and optional
 * dump, MongoDB connection and migrations, then reading the instance UUID. After that come an
 * optional license import, the license and device-count check, and the encryption check. Last, it
 * builds a Grizzly server that combines the Jersey application, a proxy webapp and a static
 * handler, and starts it. The static `logger` is chosen in `run`, and every helper logs through
 * it. Most failures end the JVM with a distinct exit code.
 */
package com.selleza.cli;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.selleza.SelleZaMain;
import com.selleza.app.CLStaticHttpHandlerWithConfig;
import com.selleza.app.SelleZaApp;
import com.selleza.app.MongoDriverProvider;
import com.selleza.app.configuration.MainConfiguration;
import com.selleza.app.configuration.VersionConfiguration;
import com.selleza.exceptions.SelleZaErrorPageGenerator;
import com.selleza.proxy.ProxyServlet;
import com.selleza.services.PermissionsServiceImpl;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.glassfish.grizzly.http.server.CLStaticHttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.servlet.ServletRegistration;
import org.glassfish.grizzly.servlet.WebappContext;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;

@Command(name = "start", description = "Starts SelleZa® Manager")
public class StartCommand implements Runnable {
	/**
	 * Static and without an initializer, so it is null until `run` assigns it. Every helper logs
	 * through it, so no helper may be called before `run` has chosen between the NOP logger and
	 * the class logger.
	 */
	private static Logger logger;

	@Option(name = { "--config", "-c" }, description = "Path to custom config file (instead of the default one).")
	private String configFilePath;

	@Option(name = { "--print-config",
			"-pc" }, description = "Print current config to standard output. Can be used with --exit-after-config-print.")
	private boolean showConfig;

	@Option(name = { "--exit-after-config-print",
			"-eac" }, description = "Don't start the server, which is useful with --print-config, exit right after config dump.")
	private boolean exitAfterConfigPrint;

	@Option(name = { "--print-uuid-and-exit", "-pu" }, description = "Print SelleZa® Manager Instance ID and exit.")
	private boolean printUUIDAndExit;

	@Option(name = { "-version", "--version" }, description = "Print version to standard output and exit.")
	private boolean printVersionAndExit;

	@Option(name = "--pid-file", description = "Write PID to the specified file.")
	private String pidfile;

	@Option(name = "--import-license", description = "Path to file with license to be imported. Exits after import.")
	private String permissionsFilePath;

	@Option(name = { "-h", "--help", "-help" })
	private boolean helpRequested;

	/**
	 * Appended to every license-related error message so the user is pointed to the license
	 * documentation.
	 */
	private static final String LICENSE_DOC = "https://vendor.example/documentation/licenses.html";

	/**
	 * Builds the server without starting it (the final `false` passed to the factory), so `run`
	 * can register the shutdown hook first. Passing `sslEngineConfigurator != null` as the secure
	 * flag means a null configurator yields a plain HTTP server. The proxy webapp and the static
	 * handler are added after the Jersey container exists, because the proxy servlet needs that
	 * container's injection manager.
	 */
	@SuppressWarnings("unchecked")
	private static HttpServer createServer(MainConfiguration mainConfiguration, VersionConfiguration version, UUID instance) {
		URI uri = mainConfiguration.getBaseUri();

		SSLEngineConfigurator sslEngineConfigurator = createSslEngineConfigurator(mainConfiguration);

		HttpServer server = GrizzlyHttpServerFactory.createHttpServer(uri, new SelleZaApp(mainConfiguration),
				sslEngineConfigurator != null, sslEngineConfigurator, false);

		// At this point the Jersey container is the only handler registered, so the first
		// mapping's key can be cast to `GrizzlyHttpContainer`. Adding another handler before this
		// line would break that cast.
		final GrizzlyHttpContainer handler = (GrizzlyHttpContainer) server.getServerConfiguration()
				.getHttpHandlersWithMapping().entrySet().iterator().next().getKey();
		final InjectionManager injectionManager = handler.getApplicationHandler().getInjectionManager();

		WebappContext proxyContext = createProxyContext(injectionManager, getAllBoundUris(mainConfiguration));
		proxyContext.deploy(server);

		final CLStaticHttpHandler staticHttpHandler = new CLStaticHttpHandlerWithConfig(
				SelleZaMain.class.getClassLoader(), mainConfiguration, version, instance,
				"/web/dist/");
		server.getServerConfiguration().addHttpHandler(staticHttpHandler, "/");
		server.getServerConfiguration().setDefaultErrorPageGenerator(new SelleZaErrorPageGenerator());

		return server;
	}

	private static WebappContext createProxyContext(InjectionManager injectionManager, List<String> serverUris) {
		WebappContext context = new WebappContext("proxy");
		ProxyServlet ps = new ProxyServlet(serverUris);
		injectionManager.inject(ps);
		ServletRegistration proxyServlet = context.addServlet(ProxyServlet.class.getName(), ps);

		proxyServlet.setInitParameter("targetUri", "PLACEHOLDER");
		proxyServlet.setInitParameter("http.protocol.handle-redirects", "true");
		proxyServlet.setInitParameter("preserveCookies", "true");

		proxyServlet.addMapping("/proxy/*");

		return context;
	}

	/**
	 * Returns null in two cases: HTTPS is disabled, or the keystore could not be loaded. In the
	 * load-failure case the exception is logged and not rethrown, so `createServer` falls back to
	 * a non-secure server.
	 */
	private static SSLEngineConfigurator createSslEngineConfigurator(MainConfiguration mainConfiguration) {
		SSLEngineConfigurator configurator = null;

		if (mainConfiguration.isUseHttps()) {
			byte[] keyStoreBytes = null;
			try {
				keyStoreBytes = loadBytesFromProvidedOrDefaultKeystore(mainConfiguration);
			} catch (Exception e) {
				logger.error("Cannot load keystore", e);
			}

			if (keyStoreBytes != null) {
				SSLContextConfigurator sslContext = new SSLContextConfigurator();
				sslContext.setKeyStoreBytes(keyStoreBytes);
				// The configured password is a boxed `Character[]`, so it is converted to `char[]`
				// for the SSL context.
				sslContext.setKeyStorePass(ArrayUtils.toPrimitive(mainConfiguration.getKeystorePassword()));

				// The three booleans set server mode (client mode false) and request no client
				// certificate, neither needed nor wanted.
				configurator = new SSLEngineConfigurator(sslContext, false, false, false);

			}
		} else {
			String msg = "SelleZa® Manager IS NOT RUNNING USING HTTPS! This is highly unrecommended. (Unless it is served by HTTPS-enabled proxy is some cases.)";
			logger.warn(msg);
			System.err.println(msg);
		}

		return configurator;

	}

	/**
	 * Prefers the keystore file from the configuration. Otherwise it uses the bundled
	 * `/keystore_server` classpath resource. Both streams are closed by try-with-resources, and
	 * read errors propagate to the caller as `IOException`.
	 */
	private static byte[] loadBytesFromProvidedOrDefaultKeystore(MainConfiguration mainConfiguration) throws IOException {
		byte[] keyStoreBytes;
		if (mainConfiguration.getKeystoreLocation() != null) {
			try (FileInputStream fis = new FileInputStream(mainConfiguration.getKeystoreLocation().toFile())) {
				keyStoreBytes = ByteStreams.toByteArray(fis);

				logger.info("Loaded keystore from {}.", mainConfiguration.getKeystoreLocation());
			}

		} else {
			try (final InputStream is = StartCommand.class.getResourceAsStream("/keystore_server")) {
				keyStoreBytes = ByteStreams.toByteArray(is);

				logger.warn("Loaded default keystore for HTTPS. It is recommended to use your own.");

			}
		}
		return keyStoreBytes;
	}

	/**
	 * The runtime MXBean name is commonly `pid@hostname`, so the text before `@` is taken:
	 * `12345@host` gives `12345`.
	 */
	private static String getPid() {
		return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	}

	@Override
	public void run() {
		VersionConfiguration version = VersionConfiguration.get();

		// The version and help options are handled before any logger is assigned, so these paths
		// only print to standard output and return.
		if (printVersionAndExit) {
			System.out.println(version.getVersion());
			return;
		}

		if (helpRequested) {
			System.out.println("To see help, please run \"help\" command, not \"-h\" or \"--help\" parameter.");
			return;
		}

		// With `--exit-after-config-print`, all logging in this run goes to the NOP logger.
		// Otherwise the class logger is used and the log directory is checked.
		if (exitAfterConfigPrint) {
			logger = NOPLogger.NOP_LOGGER;
		} else {
			logger = LoggerFactory.getLogger(StartCommand.class);
			GeneralActions.warnAboutIncorrectLogDir();
		}

		System.out.println("Running SelleZa® Manager. For other commands run help.");
		System.out.println(version);
		logger.info("Running SelleZa® Manager. {}.", version);

		// Runs before the configuration is read, so a bad `--pid-file` stops startup before any
		// database work.
		createPidFileIfRequested();

		final MainConfiguration mainConfiguration = GeneralActions.readConfiguration(configFilePath, showConfig,
				logger);

		if (showConfig) {
			printConfig(mainConfiguration);
		}

		// Exits before any MongoDB connection is opened, so only configuration reading happens in
		// this mode.
		if (exitAfterConfigPrint) {
			System.exit(0);
		}

		// Migrations run before the settings are read, so `getSettings` sees the migrated
		// `system_settings` collection.
		MongoClient client = MongoDriverProvider.getInstance(mainConfiguration);
		MongoActions.handleMigrations(mainConfiguration, client, logger);

		MongoDatabase database = client.getDatabase(mainConfiguration.getMongoDatabase());
		// The instance UUID is the `_id` of the oldest settings document. License import and
		// checking both compare against it.
		UUID instance = getSettings(database);

		System.out.println("SelleZa® Manager Instance ID (UUID): " + instance);
		logger.info("SelleZa® Manager Instance ID (UUID): {}", instance);

		// `--print-uuid-and-exit` needs the database, which is why it is handled only after the
		// connection and migrations.
		if (printUUIDAndExit) {
			System.exit(0);
		}
		// When `--import-license` is given, this call ends the JVM, so nothing below it runs in
		// that mode.
		importPermissions(permissionsFilePath, database, instance);
		checkPermissions(database, instance);
		EncryptionActions.checkEncryption(database, mainConfiguration.getEncryptionPassword(), logger);

		final HttpServer server = createServer(mainConfiguration, version, instance);
		// Registered before `start`, so Ctrl+C stops the server through this hook.
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));

		// A start failure ends the process with exit code 1.
		try {
			server.start();
		} catch (IOException e) {
			String message = "Cannot start the server. Exiting.";
			GeneralActions.exitWithError(1, message, e, logger);
		}

		System.out.println("Press Ctrl + C to quit the server");
		System.out.println("Running with PID " + getPid());

		printIpAddresses(mainConfiguration);

	}

	private static List<String> getAllBoundUris(MainConfiguration mainConfiguration) {
		if (!mainConfiguration.isBindToAll()) {
			String uri = mainConfiguration.getServerUri().toString();

			return Collections.singletonList(uri);
		}

		List<String> uris = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			while (nifs.hasMoreElements()) {
				NetworkInterface nif = nifs.nextElement();

				Enumeration<InetAddress> addresses = nif.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && !"0.0.0.0".equals(address.getHostAddress())) {
						String uri = MainConfiguration.createHostUri(mainConfiguration.isUseHttps(),
								address.getHostAddress(),
								mainConfiguration.getHostAndPort().getPortOrDefault(9090));

						uris.add(uri);
					}
				}
			}

			uris.add(MainConfiguration.createHostUri(mainConfiguration.isUseHttps(),
					"localhost", mainConfiguration.getHostAndPort().getPortOrDefault(9090)));

		} catch (Exception e) {
			String msg = "Cannot access local network interfaces to obtain available URLs.";
			logger.warn(msg);
			logger.debug(msg, e);
		}

		return uris;
	}

	/**
	 * Runs after the server has started and only prints. With bind-to-all it prints the same list
	 * that was given to the proxy servlet.
	 */
	private void printIpAddresses(MainConfiguration mainConfiguration) {
		if (mainConfiguration.isBindToAll()) {
			System.out.println("SelleZa® Manager is bound to all local addresses. Try browsing using one of");

			getAllBoundUris(mainConfiguration).forEach(System.out::println);
		} else {
			System.out.println("The URL is: " + mainConfiguration.getServerUri());
		}
	}

	/**
	 * The checks run in order, and each failure ends startup via `logErrorAndExit`. A blank or
	 * absent option does nothing.
	 */
	private void createPidFileIfRequested() {
		if (StringUtils.isBlank(pidfile)) {
			return;
		}

		File f = new File(pidfile);
		if (f.exists()) {
			GeneralActions.logErrorAndExit("Cannot start because PID file [" + pidfile + "] already exists. Exiting.",
					logger);
		}

		if (f.isDirectory()) {
			GeneralActions.logErrorAndExit(
					"Provided PID file [" + pidfile + "] is actually a directory. Exiting", logger);
		}

		// `getAbsoluteFile` makes a relative name such as `app.pid` resolve to the working
		// directory, so `parent` is never null for a bare file name.
		File parent = f.getAbsoluteFile().getParentFile();
		if (!parent.exists()) {
			GeneralActions.logErrorAndExit("Directory to write PID file [" + parent.getAbsolutePath()
					+ "] does not exist. Exiting.", logger);
		}

		if (!parent.canWrite()) {
			GeneralActions.logErrorAndExit("Directory to write PID file [" + parent.getAbsolutePath()
					+ "] is not writable for this process. Exiting.", logger);
		}

		try {
			// The PID is written in the platform default charset. `deleteOnExit` removes the file
			// on normal JVM termination, including `System.exit` and Ctrl+C.
			Files.asCharSink(f, Charset.defaultCharset()).write(getPid());
			f.deleteOnExit();
		} catch (IOException e) {
			GeneralActions.logErrorAndExit(
					"Cannot write PID file [" + pidfile + "], reason [" + e.getMessage() + "]. Exiting", logger);
		}

	}

	/**
	 * Reads the license file, stores it, and then exits with code 0, whether the license was new
	 * or already present. Read failures exit with 5 and database failures with 6, both using the
	 * same message `m`.
	 */
	private void importPermissions(String permissionsFilePath, MongoDatabase database, UUID instance) {
		if (StringUtils.isNotBlank(permissionsFilePath)) {
			File f = new File(permissionsFilePath);

			final String m = "Cannot read from file given in --import-license=" + permissionsFilePath;
			String toImport = getLicenseStringFromFile(f, m);

			importPermissionToDatabase(database, instance, m, toImport);
			System.exit(0);
		}

	}

	/**
	 * Duplicates are detected by an exact match on the stored `imported` string. So the same text
	 * imported twice is inserted only once, and the second attempt returns empty. A new entry is
	 * parsed, checked against this instance, and stamped with a random `_id`, a creation date and
	 * the OS user name. Any exception becomes exit code 6 with the caller's message.
	 */
	private Optional<Document> importPermissionToDatabase(MongoDatabase database, UUID instance, final String m,
			String toImport) {
		try {
			MongoCollection<Document> col = database.getCollection("permissions");
			long numberOfDocumentsWithImported = col.countDocuments(new Document("imported", new Document("$eq", toImport)));

			if (numberOfDocumentsWithImported == 0) {
				Document entry = PermissionsServiceImpl.createPermissionsEntry(toImport);
				checkInstance(instance, entry);

				entry.put("_id", UUID.randomUUID());
				entry.put("createdAt", new Date());
				entry.put("createdBy", "CLI (" + System.getProperty("user.name") + ")");

				col.insertOne(entry);

				System.out.println("License import successful.");
				// Only the first 176 characters of the license text are logged. The call assumes
				// the text has at least that many.
				logger.info("License import successful. [{}...]", toImport.substring(0, 176));
				return Optional.of(entry);
			} else {
				logger.info("License already imported. [{}...]", toImport.substring(0, 176));
				System.out.println("License already imported.");
				return Optional.empty();
			}

		} catch (Exception e) {
			GeneralActions.exitWithError(6, m, null, logger);
			return Optional.empty();
		}
	}

	/**
	 * Exits with code 5 if the path is not a readable regular file or if reading fails. The
	 * content is read as UTF-8 and then normalized by `clearInputToImport` before it is imported.
	 */
	private String getLicenseStringFromFile(File f, final String m) {
		if (!f.isFile() || !f.canRead()) {
			GeneralActions.exitWithError(5, m, null, logger);
		}

		String toImport = "";
		try {
			toImport = Files.asCharSource(f, Charsets.UTF_8).read();
			toImport = PermissionsServiceImpl.clearInputToImport(toImport);
			
		} catch (Exception e) {
			GeneralActions.exitWithError(5, m, e, logger);
		}
		return toImport;
	}

	/**
	 * The parsed entry must carry an `instance` equal to this installation's UUID. A missing value
	 * or a mismatch exits with code 8. The field is then removed, so the stored document has no
	 * `instance`. Later checks re-parse the `imported` text to get it back.
	 */
	private void checkInstance(UUID settId, Document entry) {
		if (entry.get("instance") == null) {
			GeneralActions.exitWithError(8,
					"Incorrect license detected. Please, contact support@vendor.example, see " + LICENSE_DOC, null, logger);
		}

		if (!settId.equals(entry.get("instance"))) {
			GeneralActions.exitWithError(8,
					"License not matching this SelleZa® Manager. Please, contact support@vendor.example, see " + LICENSE_DOC, null, logger);
		}

		entry.remove("instance");
	}

	/**
	 * Sorts ascending by `createdAt` and takes one document, so the oldest settings document
	 * defines the instance. No document, or a null `_id`, exits with code 7.
	 */
	private UUID getSettings(MongoDatabase database) {
		MongoCollection<Document> syssett = database.getCollection("system_settings");
		FindIterable<Document> sort = syssett.find().sort(Document.parse("{'createdAt': 1}")).limit(1);
		Document firstSett = sort.first();
		if (firstSett == null) {
			GeneralActions.exitWithError(7, "No settings detected.", null, logger);
			return null;
		}

		UUID settId = firstSett.get("_id", UUID.class);
		if (settId == null) {
			GeneralActions.exitWithError(7, "Invalid settings detected.", null, logger);
		}

		return settId;
	}

	/**
	 * While the check runs, this logger stops propagating to root and writes only to root's
	 * appenders other than `STDOUT`, so license messages stay off the console log. With three or
	 * fewer devices no license is required and the method returns at once.
	 */
	private void checkPermissions(MongoDatabase database, UUID instance) {
		disableConsoleAppender(logger);

		MongoCollection<Document> col = database.getCollection("permissions");
		long devices = database.getCollection("devices").countDocuments();

		if (devices <= 3) {
			revertAppenders(logger);
			return;
		}

		// Matches permissions whose validity window contains the current time and whose `limit` is
		// at least the device count. Example: with 5 devices, a license with limit 10 matches, but
		// one with limit 4 does not.
		FindIterable<Document> docs = col.find(Document.parse("{validSince : {$lt: ISODate() },"
				+ " validTo: {$gt: ISODate()}, limit: {$gte: " + devices + "}}"));
		// A `MutableBoolean` is used because the lambda cannot assign a local variable. It becomes
		// true once any matching document passes both checks.
		MutableBoolean r = new MutableBoolean(false);
		docs.forEach(d -> {
			String importedField = d.get("imported", String.class);

			Map<String, Object> imported = PermissionsServiceImpl.createPermissionsEntry(importedField);

			// Each stored field is compared with the values re-parsed from the document's own
			// `imported` text, and the instance is compared as well. Any difference exits with
			// code 1.
			if (!d.getInteger("limit").equals(imported.get("limit"))
					|| !d.getDate("validSince").equals(imported.get("validSince"))
					|| !d.getDate("validTo").equals(imported.get("validTo"))
					|| !d.get("license", UUID.class).equals(imported.get("license"))
					|| !instance.equals(imported.get("instance"))) {
				System.exit(1);
			}

			// Re-checks the window against the local clock. A license outside it exits with code
			// 2.
			if (d.getDate("validSince").after(new Date()) || d.getDate("validTo").before(new Date())) {
				System.exit(2);
			}

			r.setValue(true);
		});

		// Called even when a license matched, because its flag decides whether device statistics
		// are sent. If there is no acceptable license at all, it exits with code 8.
		Pair<Boolean, UUID> licenseRenewalSettings = shouldDownloadRenewal(database);
		// With no valid license, exit code 3 is used when renewal downloads are disabled. When
		// they are enabled, an online renewal is attempted.
		if (!r.getValue()) {
			if (!licenseRenewalSettings.getLeft()) {
				String m = "License has expired. Automatic download of license renewals has been disabled in settings. Please, renew your license for instance ["
						+ instance.toString() + "] at https://shop.vendor.example. In case of any problems, contact us at support@vendor.example. See " + LICENSE_DOC;
				logger.error(m);
				System.out.println(m);
				System.exit(3);
			} else {
				importLicenseOnline(database, instance, licenseRenewalSettings.getRight(), devices);
			}

		} else {
			if (licenseRenewalSettings.getLeft()) {
				sendDeviceStats(database, instance, licenseRenewalSettings.getRight());
			}
		}

		revertAppenders(logger);
	}

	/**
	 * Unlike `getSettings`, this sorts by `createdAt` descending, so the flag comes from the
	 * newest settings document. It returns the `downloadLicenseRenewals` flag paired with the
	 * license UUID of the latest acceptable license.
	 */
	private Pair<Boolean, UUID> shouldDownloadRenewal(MongoDatabase database) {
		MongoCollection<Document> syssett = database.getCollection("system_settings");
		FindIterable<Document> sort = syssett.find().sort(Document.parse("{'createdAt': -1}")).limit(1);
		Document firstSett = sort.first();
		if (firstSett == null) {
			GeneralActions.exitWithError(7, "No settings detected.", null, logger);
			return Pair.of(false, null);
		}

		boolean shouldDownload = firstSett.getBoolean("downloadLicenseRenewals");

		Optional<PermissionsServiceImpl.LatestLicense> lastPerm = PermissionsServiceImpl.getLatestAcceptableLicense(database);

		if (lastPerm.isEmpty()) {
			UUID instance = getSettings(database);
			GeneralActions.exitWithError(8,
					"No license detected for instance [" + instance
							+ "]. Please, login to https://shop.vendor.example and make sure you have a valid license. In case of any problems, contact us at support@vendor.example. See "
							+ LICENSE_DOC,
					null, logger);
			return Pair.of(false, null);
		}

		return Pair.of(shouldDownload, lastPerm.get().getLicense());
	}

	/**
	 * Turning additivity off stops events from reaching root's appenders through propagation.
	 * Root's non-`STDOUT` appenders are then attached directly to this logger. If the logger is
	 * not a Logback logger the cast fails, the exception is ignored, and logging is unchanged.
	 */
	private void disableConsoleAppender(Logger logger) {
		try {
			ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
			logbackLogger.setAdditive(false);

			ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory
					.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);

			Iterator<Appender<ILoggingEvent>> it = rootLogger.iteratorForAppenders();
			while (it.hasNext()) {
				Appender<ILoggingEvent> appender = it.next();

				if (!"STDOUT".equals(appender.getName())) {
					logbackLogger.addAppender(appender);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Undoes `disableConsoleAppender` by detaching every appender on this logger and restoring
	 * additivity. Appenders configured directly on this logger would be detached too. Errors are
	 * ignored, as in `disableConsoleAppender`.
	 */
	private void revertAppenders(Logger logger) {
		try {
			ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
			Iterator<Appender<ILoggingEvent>> it = logbackLogger.iteratorForAppenders();
			while (it.hasNext()) {
				Appender<ILoggingEvent> appender = it.next();
				logbackLogger.detachAppender(appender);
			}
			logbackLogger.setAdditive(true);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Exits with code 14 if nothing was imported, which includes the case where the downloaded
	 * text was already stored. It exits with 15 if the imported license has already expired, and
	 * with 16 if its limit is below the device count: limit 10 with 12 devices gives 16.
	 */
	private void importLicenseOnline(MongoDatabase database, UUID instance, UUID license, long devices) {
		Optional<Document> importedLicense = tryDownloadAndImportLicenseRenewal(database, instance, license);

		if (!importedLicense.isPresent()) {
			GeneralActions.exitWithError(14,
					"Did not manage to import new license online for instance [" + instance
							+ "]. Please, make sure your license has been renewed at http://shop.vendor.example or try manual import. In case of any problems, contact us at support@vendor.example. See "
							+ LICENSE_DOC,
					null, logger);
		} else {
			Document imported = importedLicense.get();
			Instant validTo = imported.get("validTo", Date.class).toInstant();

			if (Instant.now().isAfter(validTo)) {
				GeneralActions.exitWithError(15,
						"The license imported online has already expired. Please, renew the license for instance ["
								+ instance.toString() + "] at https://shop.vendor.example. In case of any problems, contact us at support@vendor.example. See " + LICENSE_DOC,
						null, logger);
			} else {
				Integer limit = imported.get("limit", Integer.class);
				if (limit < devices) {
					GeneralActions.exitWithError(16, String.format(
							"The license imported online has lower limit of devices [%s] than current number of devices [%s]. Please, upgrade the license for instance [%s] at https://shop.vendor.example. In case of any problems, contact us at support@vendor.example. See "
									+ LICENSE_DOC,
							limit, devices, instance.toString()), null, logger);
				}
			}
		}
	}

	/**
	 * Sends the instance, the license and device statistics in one request. On HTTP 200 the body
	 * lines are joined with newlines, printed, normalized and imported. Any other status reads the
	 * error body and exits with code 11, and an `IOException` exits with code 12. The bodies are
	 * decoded with the platform default charset.
	 */
	private Optional<Document> tryDownloadAndImportLicenseRenewal(MongoDatabase database, UUID instance,
			UUID license) {
		try {
			String w = "It has been detected that current license key has expired. Going to download license renewal for instance ["
					+ instance + "]. Please wait.";
			System.out.println(w);
			logger.info(w);

			String deviceStatsParams = PermissionsServiceImpl.getDeviceStatsParams(database);
			HttpURLConnection conn = PermissionsServiceImpl.requestLicenseCheck(instance, license, deviceStatsParams);

			int code = conn.getResponseCode();
			if (code == 200) {
				try (InputStream is = conn.getInputStream()) {

					String message = new BufferedReader(new InputStreamReader(is)).lines()
							.collect(Collectors.joining("\n"));

					String m = String.format("Going to import the following downloaded license \n %s", message);

					logger.info(m);
					System.out.println(m);

					String toImport = PermissionsServiceImpl.clearInputToImport(message);
					return importPermissionToDatabase(database, instance,
							"Failed importing downloaded license. Please, contact us at support@vendor.example. See " + LICENSE_DOC,
							toImport);
				}
			} else {
				try (InputStream is = conn.getErrorStream()) {
					String message = new BufferedReader(new InputStreamReader(is)).lines()
							.collect(Collectors.joining("\n"));

					String m = String.format(
							"Not able to read renewed license. Response code [%s] and message [%s]. Please, contact us at support@vendor.example.",
							code, message);

					GeneralActions.exitWithError(11, m, null, logger);
					return Optional.empty();
				}
			}

		} catch (IOException e) {
			String msg = "Cannot contact license server and obtain renewed license.\nPlease try importing license manually "
					+ "or make sure that SelleZa® Manager is allowed to contact https://license.vendor.example. It might require adding following PASS rule to your firewall:\n"
					+ "Allow FROM IP_of_your_SelleZa_Manager_server any port TO license.vendor.example ON TCP port 443"
					+ "In case of problems, contact us at support@vendor.example. See " + LICENSE_DOC;
			GeneralActions.exitWithError(12, msg, e, logger);
			return Optional.empty();
		}

	}

	/**
	 * Sends the same request as the renewal download, but only to report statistics while a
	 * license is valid. Non-200 responses and connection failures only warn and never exit.
	 */
	private void sendDeviceStats(MongoDatabase database, UUID instance, UUID license) {

		try {
			String w = "Checking the license for instance [" + instance + "].";
			System.out.println(w);
			logger.info(w);

			String deviceStatsParams = PermissionsServiceImpl.getDeviceStatsParams(database);
			HttpURLConnection conn = PermissionsServiceImpl.requestLicenseCheck(instance, license, deviceStatsParams);

			int code = conn.getResponseCode();
			if (code != 200) {
				try (InputStream is = conn.getErrorStream()) {

					String message = new BufferedReader(new InputStreamReader(is)).lines()
							.collect(Collectors.joining("\n"));

					String m = String.format(
							"Not able to check the license on the license server. DFM won't be able to renew the license when it expires. Response code [%s] and message [%s]. Please, contact us at support@vendor.example.",
							code, message);
					System.out.println(m);

					logger.warn(m);
				}
			}

		} catch (IOException e) {
			String m = "Cannot contact the license server. DFM won't be able to renew the license when it expires. Please, contact us at support@vendor.example.";

			logger.warn(m);
			System.out.println(m);
		}
	}

	/**
	 * Prints `key=value` lines in three blocks: the configuration contents, every environment
	 * variable, and every system property.
	 */
	private void printConfig(MainConfiguration mainConfiguration) {
		BiConsumer<Object, Object> printer = (k, v) -> System.out.println(k + "=" + v);

		System.out.println("This is SelleZa® Manager's config:");
		mainConfiguration.getContents().forEach(printer);
		System.out.println();

		System.out.println("These are environment properties:");
		System.getenv().forEach(printer);
		System.out.println();

		System.out.println("These are system properties:");
		System.getProperties().forEach(printer);
		System.out.println();
	}

}
