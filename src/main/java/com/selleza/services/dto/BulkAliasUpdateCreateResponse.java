package com.selleza.services.dto;

import java.util.Map;
import java.util.UUID;

/**
 * Each device's update id, or its failure.
 */
public record BulkAliasUpdateCreateResponse(Map<UUID, UUID> updates, Map<UUID, AliasOrRuleUpdateFailure> failures) {
}
