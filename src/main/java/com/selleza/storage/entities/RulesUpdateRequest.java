/*
 * Stores only an id and a creation time per request in "rules_update_requests". Both are set when
 * an instance is made; the grouped updates are not held in this document.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A request that groups rules updates of several devices.
 */
@Entity(value = RulesUpdateRequest.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class RulesUpdateRequest {

    public static final String COLLECTION_NAME = "rules_update_requests";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();

}
