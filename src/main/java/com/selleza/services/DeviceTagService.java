/*
 * Contract for counting tags across all devices and for adding or removing a tag on many devices
 * at once, answering how many devices changed.
 */
package com.selleza.services;

import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.Tag;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Tags across devices.
 */
public interface DeviceTagService {
    List<DeviceTag> getAllTags();

    long addTagToDevices(Tag tag, Set<UUID> deviceIds);

    long removeTagFromDevices(Tag tag, Set<UUID> deviceIds);

    long removeTagFromAllDevices(Tag tag);
}
