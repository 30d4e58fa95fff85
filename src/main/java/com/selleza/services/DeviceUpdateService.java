/*
 * Contract for queueing a version and updates check on a device and for reading its stored checks
 * and recorded version changes, newest first.
 */
package com.selleza.services;

import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdateCheck;

import java.util.List;
import java.util.UUID;

/**
 * Version and update checks of devices.
 */
public interface DeviceUpdateService {
    boolean requestUpdateCheckForDevice(UUID deviceId);

    List<DeviceUpdateCheck> getUpdateChecksForDevice(UUID deviceId);

    DeviceUpdateCheck getLatestUpdateCheckForDevice(UUID deviceId);

    List<DeviceUpdate> getUpdatesForDevice(UUID deviceId);
}
