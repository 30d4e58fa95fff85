package com.selleza.services.dto;

import com.selleza.aliases.AliasChangeList;
import com.selleza.services.valdation.DevicesAccessible;

import java.util.Set;
import java.util.UUID;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * The same alias changes for several devices.
 */
public record BulkAliasUpdateCreateRequest(@NotEmpty @DevicesAccessible Set<UUID> deviceIds, @NotNull AliasChangeList changes) {
}
