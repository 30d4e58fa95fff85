package com.selleza.services.dto;

import com.selleza.storage.entities.Device;

/**
 * Where the direct view reaches a device's web UI.
 */
public record DeviceProxyUiSettings(String url, Device.DeviceOs os, boolean usingConAg) {
}
