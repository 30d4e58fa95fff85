/*
 * Contact details for a device, kept in their own collection and tied to the device only by its
 * id.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A person to contact about a device.
 */
@Entity(value = Contact.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class Contact {

    public static final String COLLECTION_NAME = "contacts";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    UUID deviceId;
    String name;
    String email;
    String phone;
}
