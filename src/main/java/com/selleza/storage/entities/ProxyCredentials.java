package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's saved web UI login for a device, used by the direct view.
 */
@Entity(value = ProxyCredentials.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class ProxyCredentials {

    public static final String COLLECTION_NAME = "proxy_credentials";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    UUID userId;
    UUID deviceId;
    String username;
    Secret password;
}
