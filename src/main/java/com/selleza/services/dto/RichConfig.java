package com.selleza.services.dto;

import com.selleza.storage.entities.Config;

import java.util.List;

/**
 * The newest config of a device with what its XML says of the device.
 */
public record RichConfig(Config config, String hostname, String domain, String version, List<String> interfaces) {
}
