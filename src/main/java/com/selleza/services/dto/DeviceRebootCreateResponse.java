package com.selleza.services.dto;

import java.util.UUID;

/**
 * The id of a reboot request, to follow at devices/reboot/{id}.
 */
public record DeviceRebootCreateResponse(UUID id) {
}
