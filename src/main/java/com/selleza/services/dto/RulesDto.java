package com.selleza.services.dto;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A device's firewall rules as last fetched, each as its config.xml element in JSON form.
 */
public record RulesDto(UUID deviceId, Instant fetchedAt, List<Map<String, Object>> rules) {
}
