package com.selleza.services.dto;

import java.util.UUID;

/**
 * A queued config restore; the outcome is logged as CONFIG_RESTORED or CONFIG_RESTORED_WITH_ERRORS.
 */
public record ConfigRestoreCreateResponse(UUID deviceId, UUID configId, boolean accepted) {
}
