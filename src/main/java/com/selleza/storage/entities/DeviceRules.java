package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A device's rules as last fetched, under the device's id: the config.xml they were read from and
 * the packet filter's counters of each rule.
 */
@Entity(value = DeviceRules.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceRules {

    public static final String COLLECTION_NAME = "device_rules";

    @Id
    UUID id;
    Instant fetchedAt;
    String configXml;
    Map<String, Map<String, Long>> states;
}
