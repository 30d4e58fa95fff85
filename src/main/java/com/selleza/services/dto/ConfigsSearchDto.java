package com.selleza.services.dto;

import java.util.List;
import java.util.UUID;

/**
 * The devices whose configs are searched.
 */
public record ConfigsSearchDto(List<UUID> deviceIds) {
}
