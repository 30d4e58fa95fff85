/*
 * Stored snapshot of one device's config.xml text. It is tied to the device by a plain id, not a
 * reference, and each snapshot gets its own random id and creation time.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A device's config.xml as it was pulled from the device.
 */
@Entity(value = Config.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class Config {

    public static final String COLLECTION_NAME = "configs";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    UUID deviceId;
    String content;

    public Config(UUID deviceId, String content) {
        this.deviceId = deviceId;
        this.content = content;
    }
}
