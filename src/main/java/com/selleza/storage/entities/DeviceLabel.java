package com.selleza.storage.entities;

import java.util.UUID;

/**
 * What a device is shown as where another record refers to it.
 */
public interface DeviceLabel {
    UUID getId();

    String getName();
}
