package com.selleza.storage.entities;

import lombok.Value;

/**
 * A tag in use and how many devices carry it.
 */
@Value
public class DeviceTag {
    Tag tag;
    long devices;
}
