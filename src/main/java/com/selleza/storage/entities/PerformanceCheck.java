/*
 * Records one check of a device in "performance_checks": the connection time, transfer rates,
 * swap, CPU and RAM use, and one result per gateway.
 */
package com.selleza.storage.entities;

import java.math.BigDecimal;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Figures of one performance check of a device.
 */
@Entity(value = PerformanceCheck.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PerformanceCheck {

    public static final String COLLECTION_NAME = "performance_checks";

    /**
     * Builder.Default keeps the random id and the current time when the builder is used; without
     * it the builder would leave both fields null.
     */
    @Id
    @Builder.Default
    UUID id = UUID.randomUUID();
    @Builder.Default
    Instant createdAt = Instant.now();
    UUID deviceId;
    BigDecimal establishingConnectionMs;
    BigDecimal downloadBytesPerSecond;
    BigDecimal uploadBytesPerSecond;
    BigDecimal swapUsedPerc;
    BigDecimal cpuUsedPerc;
    BigDecimal ramUsedPerc;
    Set<GatewayPerformanceCheck> gatewayPerformanceChecks;
}
