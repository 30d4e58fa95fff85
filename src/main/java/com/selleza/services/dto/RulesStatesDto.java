package com.selleza.services.dto;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * The packet filter's counters of each rule of a device, by rule id.
 */
public record RulesStatesDto(UUID deviceId, Instant fetchedAt, Map<String, Map<String, Long>> states) {
}
