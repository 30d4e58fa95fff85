/*
 * Keeps MongoDB clients in a concurrent map keyed by connection string, so each distinct mongoUri
 * creates one client for the process and later calls share it. Clients use the standard UUID
 * representation, the same one the Morphia mapper is given.
 */
package com.selleza.app;

import com.selleza.app.configuration.MainConfiguration;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.UuidRepresentation;

/**
 * One MongoDB client per configured address, with UUIDs in the standard representation.
 */
public final class MongoDriverProvider {
    private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

    private MongoDriverProvider() {
    }

    public static MongoClient getInstance(MainConfiguration configuration) {
        // ConcurrentHashMap takes no null keys, so an unset mongoUri makes this call throw
        // NullPointerException.
        return CLIENTS.computeIfAbsent(configuration.getMongoUri(), uri -> MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri)).uuidRepresentation(UuidRepresentation.STANDARD).build()));
    }
}
