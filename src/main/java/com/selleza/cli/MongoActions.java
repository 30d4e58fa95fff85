/*
 * Seeds an empty database at startup. When the settings collection is empty it inserts one default
 * settings document, and when the users collection is empty it creates an admin user with a random
 * password. Each step checks only its own collection, so running this again on a seeded database
 * changes nothing.
 */
package com.selleza.cli;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.security.UserRealm;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.Document;
import org.slf4j.Logger;

/**
 * Brings the database to what this version needs; on an empty database, the first settings
 * document (with the direct view enabled) and the first user, "admin".
 */
public final class MongoActions {
    private MongoActions() {
    }

    public static void handleMigrations(MainConfiguration configuration, MongoClient client, Logger logger) {
        MongoDatabase database = client.getDatabase(configuration.getMongoDatabase());
        MongoCollection<Document> settings = database.getCollection("system_settings");
        // Only an empty collection triggers the insert; an existing document is never altered.
        if (settings.countDocuments() == 0) {
            settings.insertOne(new Document("_id", UUID.randomUUID()).append("createdAt", new Date())
                    .append("downloadLicenseRenewals", true).append("proxySettings", new Document("proxyEnabled", true)
                            .append("permitMissingOrigin", false).append("allowedOrigins", Collections.emptyList())));
            logger.info("Created the first system settings.");
        }
        MongoCollection<Document> users = database.getCollection("users");
        if (users.countDocuments() == 0) {
            SecureRandom random = new SecureRandom();
            // Twenty alphanumeric characters drawn from SecureRandom; the salt is drawn the same
            // way and stored beside the hash.
            String password = RandomStringUtils.random(20, 0, 0, true, true, null, random);
            String salt = RandomStringUtils.random(20, 0, 0, true, true, null, random);
            // The "*" permission matches every Shiro permission check, so this user is allowed
            // everything.
            users.insertOne(new Document("_id", UUID.randomUUID()).append("username", "admin")
                    .append("passwordHash", UserRealm.hash(password, salt)).append("salt", salt)
                    .append("permissions", Collections.singletonList("*")).append("deviceGroups", Collections.emptyList()));
            logger.info("Created the user \"admin\".");
            // The plain password is shown only here, on stdout; only its salted hash is stored, so
            // it cannot be read back later.
            System.out.println("Created the user \"admin\" with the password: " + password);
        }
    }
}
