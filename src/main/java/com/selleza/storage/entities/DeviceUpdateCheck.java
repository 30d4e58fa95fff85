/*
 * Stored result of one version-and-updates check of a device: whether updates are available, the
 * version and raw output that were read, and the connection agent version.
 */
package com.selleza.storage.entities;

import com.selleza.services.dto.VersionAndUpdatesCheckResult;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of one version-and-updates check of a device.
 */
@Entity(value = DeviceUpdateCheck.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class DeviceUpdateCheck {

    public static final String COLLECTION_NAME = "device_update_checks";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    UUID deviceId;
    VersionAndUpdatesCheckResult.UpdatesAvailable updatesAvailable;
    String version;
    String output;
    String connectionAgentVersion;
}
