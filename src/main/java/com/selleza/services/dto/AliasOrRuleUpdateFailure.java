package com.selleza.services.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * The failing change of an update, keyed by its index or alias name, with its cause.
 */
public record AliasOrRuleUpdateFailure(@JsonValue Map<String, String> failures) {
}
