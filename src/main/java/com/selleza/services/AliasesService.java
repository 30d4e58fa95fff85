/*
 * Contract for reading a device's aliases, creating an alias update for one device or for several
 * at once, and fetching a stored update by its id.
 */
package com.selleza.services;

import com.selleza.aliases.AliasChangeList;
import com.selleza.aliases.Aliases;
import com.selleza.aliases.exceptions.AliasChangeException;
import com.selleza.services.dto.BulkAliasUpdateCreateRequest;
import com.selleza.services.dto.BulkAliasUpdateCreateResponse;
import com.selleza.storage.entities.AliasUpdate;

import java.util.UUID;

/**
 * Devices' aliases: read and updated.
 */
public interface AliasesService {
    Aliases getAliasesForDevice(UUID deviceId);

    UUID createUpdate(UUID deviceId, AliasChangeList changes) throws AliasChangeException;

    AliasUpdate getAliasUpdate(UUID updateId);

    BulkAliasUpdateCreateResponse createUpdates(BulkAliasUpdateCreateRequest request);
}
