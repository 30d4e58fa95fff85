package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A change of a device's OS version, seen by an update check.
 */
@Entity(value = DeviceUpdate.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class DeviceUpdate {

    public static final String COLLECTION_NAME = "device_updates";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    UUID deviceId;
    String fromVersion;
    String toVersion;
}
