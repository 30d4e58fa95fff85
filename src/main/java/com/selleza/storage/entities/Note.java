/*
 * Stores one free-text note per document in the "notes" collection, tied to a device through
 * deviceId. The id and creation time are filled in when an instance is made.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A note written about a device.
 */
@Entity(value = Note.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class Note {

    public static final String COLLECTION_NAME = "notes";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    UUID deviceId;
    String text;
    String createdBy;
}
