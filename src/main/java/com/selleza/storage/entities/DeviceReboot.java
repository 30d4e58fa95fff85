/*
 * One reboot request across several devices, with each device's status stored under its id as a
 * string. The map starts as a ConcurrentHashMap, so parallel reboots can record their statuses on
 * the same instance; it rejects null keys and values.
 */
package com.selleza.storage.entities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A reboot request with the status of each of its devices, by device id.
 */
@Entity(value = DeviceReboot.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class DeviceReboot {

    public static final String COLLECTION_NAME = "device_reboots";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    Map<String, RebootStatus> statuses = new ConcurrentHashMap<>();

    public enum RebootStatus {
        REQUESTED, STARTED, SUCCESSFUL, DEVICE_NOT_REACHABLE, FAILED
    }
}
