package com.selleza.services.dto;

import com.selleza.services.valdation.DevicesAccessible;

import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotEmpty;

/**
 * The devices to reboot.
 */
public record DeviceRebootCreateRequest(@NotEmpty @DevicesAccessible Set<UUID> deviceIds) {
}
