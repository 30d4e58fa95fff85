/*
 * Imports licences given as text or fetched from the licence server, stores them as Permission
 * documents, and answers which licence is in force. Both import paths end in importNew, which
 * cleans the text, refuses duplicates, verifies the signature through readLicence and checks the
 * instance before saving and logging. The online paths use static helpers that work on a raw
 * MongoDatabase and need setLicenseServerUrl to have been called. Errors reach the REST caller as
 * WebApplicationExceptions with a plain-text reason.
 */
package com.selleza.services;

import com.selleza.security.UserRealm;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.storage.entities.Permission;
import com.selleza.storage.entities.SystemSettings;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.Value;

import org.bson.Document;

/**
 * Licences. A licence text is base64 of its JSON content (instance, limit, validSince, validTo,
 * license), a dot and base64 of its SHA256withRSA signature, which must verify against the
 * public key the program ships; pasted text may carry BEGIN/END lines and line breaks.
 */
public class PermissionsServiceImpl implements PermissionsService {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Static and volatile so a value set once through setLicenseServerUrl is seen by every
     * instance and thread that builds a request.
     */
    private static volatile String licenseServerUrl;

    private final Datastore datastore;
    private final LogService logService;

    @Inject
    public PermissionsServiceImpl(Datastore datastore, LogService logService) {
        this.datastore = datastore;
        this.logService = logService;
    }

    public static void setLicenseServerUrl(String url) {
        licenseServerUrl = url;
    }

    public static String clearInputToImport(String input) {
        // Strips armour lines such as -----BEGIN LICENSE----- and all whitespace, so a pasted
        // block with line breaks reduces to the bare text that importNew compares for duplicates.
        return input.replaceAll("-----[A-Z ]*-----", "").replaceAll("\\s", "");
    }

    private static PublicKey publicKey() throws Exception {
        // The key resource is read as US-ASCII PEM and cleaned like a licence, leaving base64 of
        // an X.509-encoded key; it is reloaded on every signed read.
        try (InputStream in = PermissionsServiceImpl.class.getResourceAsStream("/license_public_key.pem")) {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(clearInputToImport(new String(in.readAllBytes(), StandardCharsets.US_ASCII)))));
        }
    }

    /**
     * The licence's content; throws IllegalArgumentException for text that is not a licence and,
     * when signed is true, for one whose signature does not verify.
     */
    private static Map<String, Object> readLicence(String imported, boolean signed) {
        // Text without a dot yields one part, so its content still parses and only the signed
        // check rejects it; three or more parts are rejected the same way.
        String[] parts = imported.split("\\.");
        try {
            Map<String, Object> content = JSON.readValue(Base64.getDecoder().decode(parts[0]), Map.class);
            if (signed) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(publicKey());
                // The signature covers the base64 text of the content exactly as given, not the
                // decoded JSON bytes.
                signature.update(parts[0].getBytes(StandardCharsets.US_ASCII));
                if (parts.length != 2 || !signature.verify(Base64.getDecoder().decode(parts[1]))) {
                    throw new IllegalArgumentException("The licence's signature is not valid.");
                }
            }
            return content;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("The text is not a licence.", e);
        }
    }

    public static Document createPermissionsEntry(String imported) {
        Map<String, Object> content = readLicence(imported, true);
        // The fields are read as UUID strings, a number and ISO-8601 instants; limit keeps only
        // the integer part, so 10.7 becomes 10.
        return new Document("instance", UUID.fromString((String) content.get("instance")))
                .append("limit", ((Number) content.get("limit")).intValue())
                .append("validSince", Date.from(Instant.parse((String) content.get("validSince"))))
                .append("validTo", Date.from(Instant.parse((String) content.get("validTo"))))
                .append("license", UUID.fromString((String) content.get("license")))
                .append("imported", imported);
    }

    /**
     * The newest stored licence, expired ones included.
     */
    public static Optional<LatestLicense> getLatestAcceptableLicense(MongoDatabase database) {
        // Newest by createdAt descending; an empty collection gives an empty Optional.
        return Optional.ofNullable(database.getCollection(Permission.COLLECTION_NAME).find().sort(new Document("createdAt", -1)).first())
                .map(d -> new LatestLicense(d.get("license", UUID.class)));
    }

    public static String getDeviceStatsParams(MongoDatabase database) {
        var devices = database.getCollection("devices");
        // Builds the query string of device counts, for example devices=5 followed by &name=count
        // for each of the three OS names in list order, each counted by its own query.
        return "devices=" + devices.countDocuments() + List.of("pfSense", "OPNsense", "SelleZaFirewall").stream()
                .map(os -> "&" + os + "=" + devices.countDocuments(Filters.eq("os", os))).collect(Collectors.joining());
    }

    public static HttpURLConnection requestLicenseCheck(UUID instance, UUID license, String params) throws IOException {
        // openConnection does not connect; the request is sent when the caller first asks for the
        // response code or the stream.
        HttpURLConnection connection = (HttpURLConnection) new URL(licenseServerUrl + "?instance=" + instance + "&license=" + license
                + "&" + params).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static WebApplicationException refused(int status, String reason) {
        return new WebApplicationException(reason, Response.status(status).type(MediaType.TEXT_PLAIN).entity(reason).build());
    }

    private UUID instance() {
        // The instance id is the id of the oldest SystemSettings document.
        return datastore.find(SystemSettings.class).first(new FindOptions().sort(Sort.ascending("createdAt"))).getId();
    }

    @Override
    public List<Permission> getAll() {
        return datastore.find(Permission.class).iterator(new FindOptions().sort(Sort.ascending("createdAt"))).toList();
    }

    @Override
    public Permission importNew(String licence) {
        String imported = clearInputToImport(licence);
        // Compared on the cleaned text, so the same licence pasted with other line breaks or
        // armour lines is still a duplicate.
        if (datastore.find(Permission.class).filter(dev.morphia.query.filters.Filters.eq("imported", imported)).count() > 0) {
            throw refused(409, "License already imported.");
        }
        Document entry;
        try {
            entry = createPermissionsEntry(imported);
        } catch (IllegalArgumentException e) {
            // Both the not-a-licence and the bad-signature errors become 400 with their message.
            throw refused(400, e.getMessage());
        }
        if (!instance().equals(entry.get("instance"))) {
            throw refused(400, "The licence is not for this instance.");
        }
        Permission permission = Permission.builder().createdBy(UserRealm.currentUser().getUsername())
                .validSince(entry.getDate("validSince").toInstant()).validTo(entry.getDate("validTo").toInstant())
                .limit(entry.getInteger("limit")).license(entry.get("license", UUID.class)).imported(imported).build();
        datastore.save(permission);
        // Logged only after the save succeeds; the params carry the licence id as a string.
        logService.addLogEntry(MessageCode.NEW_LICENSE_IMPORTED, LogEntry.Severity.INFO, Map.of("license", permission.getLicense().toString()));
        return permission;
    }

    @Override
    public String decode(String licence) {
        String imported = clearInputToImport(licence);
        try {
            // The unsigned read comes first so the content is shown even when the signature fails;
            // only unreadable text is refused with 400.
            Map<String, Object> content = readLicence(imported, false);
            String valid;
            try {
                readLicence(imported, true);
                valid = "valid";
            } catch (IllegalArgumentException e) {
                valid = "not valid";
            }
            // One key: value line per field in the map's order, then a Signature line, for example
            // limit: 10 followed by Signature: valid.
            return content.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.joining("\n"))
                    + "\nSignature: " + valid;
        } catch (IllegalArgumentException e) {
            throw refused(400, e.getMessage());
        }
    }

    /**
     * Asks the licence server for the licence; a refusal or an unreachable server answers 502.
     */
    @Override
    public Permission importOnline(UUID licence) {
        String reason;
        try {
            HttpURLConnection connection = requestLicenseCheck(instance(), licence, getDeviceStatsParams(datastore.getDatabase()));
            // With 200 the body is the licence text and goes through importNew, whose 409 and 400
            // refusals propagate unchanged instead of becoming 502.
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    return importNew(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // Any other status, such as 404, gives the reason The licence server refused with
            // [404].
            reason = "The licence server refused with [" + connection.getResponseCode() + "].";
        } catch (IOException e) {
            reason = "Cannot contact the licence server: " + e.getMessage();
        }
        // Both failure kinds are logged as CANNOT_DOWNLOAD_LICENSE errors before the 502 is
        // thrown.
        logService.addLogEntry(MessageCode.CANNOT_DOWNLOAD_LICENSE, LogEntry.Severity.ERROR, Map.of("reason", reason));
        throw refused(502, reason);
    }

    @Override
    public List<Permission> forceCheckOnline() {
        // Re-fetches the newest stored licence by its id and, when that import succeeds, returns
        // every stored licence in creation order.
        importOnline(getLatestAcceptableLicense(datastore.getDatabase()).map(LatestLicense::getLicense).orElse(null));
        return getAll();
    }

    /**
     * The licence valid now with the highest limit, or null.
     */
    @Override
    public Permission getMaxPermission() {
        Instant now = Instant.now();
        // A licence is in force from validSince inclusive to validTo exclusive; of two in force
        // with limits 10 and 50, the one with 50 is returned.
        return getAll().stream().filter(p -> !p.getValidSince().isAfter(now) && p.getValidTo().isAfter(now))
                .max(Comparator.comparingInt(Permission::getLimit)).orElse(null);
    }

    /**
     * The limit of the licence valid now, or the three devices that need no licence.
     */
    @Override
    public int getMaxAllowedDevicesNow() {
        Permission max = getMaxPermission();
        return max == null ? 3 : max.getLimit();
    }

    @Value
    public static class LatestLicense {
        UUID license;
    }
}
