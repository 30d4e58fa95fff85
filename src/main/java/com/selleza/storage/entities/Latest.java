package com.selleza.storage.entities;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A device's latest state, under the device's id: when SSH last worked and failed, and the next
 * connection attempt; while that lies ahead, the anti-lockout is active.
 */
@Entity(value = Latest.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class Latest {

    public static final String COLLECTION_NAME = "latest";

    @Id
    UUID id;
    @JsonSerialize(as = DeviceLabel.class)
    @Reference(idOnly = true, ignoreMissing = true)
    Device device;
    Instant ssh;
    Instant failedSsh;
    Instant nextConnectionAttempt;

    public Latest(Device device) {
        this.id = device.getId();
        this.device = device;
    }
}
