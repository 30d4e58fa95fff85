/*
 * Lists, imports and decodes licences, fetches them from the licence server, and reports the
 * licence in force and its device limit.
 */
package com.selleza.services;

import com.selleza.storage.entities.Permission;

import java.util.List;
import java.util.UUID;

/**
 * Licences: imported, decoded and checked with the licence server.
 */
public interface PermissionsService {
    List<Permission> getAll();

    Permission importNew(String licence);

    String decode(String licence);

    Permission importOnline(UUID licence);

    List<Permission> forceCheckOnline();

    Permission getMaxPermission();

    int getMaxAllowedDevicesNow();
}
