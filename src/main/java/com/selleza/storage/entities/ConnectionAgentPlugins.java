/*
 * Stored map from plugin name to the latest connection agent plugin version, with the time it was
 * fetched.
 */
package com.selleza.storage.entities;

import com.selleza.services.dto.ConnectionAgentPluginsDto;

import java.util.HashMap;
import java.util.Map;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The latest connection agent plugin versions, as fetched from the vendor.
 */
@Entity(value = ConnectionAgentPlugins.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class ConnectionAgentPlugins {

    public static final String COLLECTION_NAME = "connection_agent_plugins";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    Instant fetchedAt;
    Map<String, String> versions = new HashMap<>();

    /**
     * Replaces the whole map with a copy of the DTO's versions, so names missing from the DTO are
     * dropped, and stamps fetchedAt; createdAt stays as it was.
     */
    public void updateFromDto(ConnectionAgentPluginsDto dto) {
        versions = new HashMap<>(dto.getVersions());
        fetchedAt = Instant.now();
    }
}
