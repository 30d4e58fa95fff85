/*
 * Contract for searching stored configs by device, queuing a download or a restore of a device's
 * config, and reading a device's newest stored config, either plain or with fields taken from its
 * XML.
 */
package com.selleza.services;

import com.selleza.services.dto.ConfigRestoreCreateResponse;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.services.dto.RichConfig;
import com.selleza.storage.entities.Config;

import java.util.List;
import java.util.UUID;

/**
 * Devices' configs: pulled, stored and restored.
 */
public interface ConfigService {
    List<Config> search(ConfigsSearchDto dto);

    boolean requestConfigCheckForDevice(UUID deviceId);

    ConfigRestoreCreateResponse requestConfigRestoreOnDevice(UUID configId, UUID deviceId);

    ConfigRestoreCreateResponse requestConfigXmlRestoreOnDevice(String xml, UUID configId, UUID deviceId);

    Config getLatestForDevice(UUID deviceId);

    RichConfig getLatestRichConfigForDevice(UUID deviceId);
}
