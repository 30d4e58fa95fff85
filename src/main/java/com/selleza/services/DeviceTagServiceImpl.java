/*
 * Implements DeviceTagService by loading every device into memory and working on each device's tag
 * set; changed devices are saved one by one rather than in a bulk update.
 */
package com.selleza.services;

import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceTag;
import com.selleza.storage.entities.Tag;

import dev.morphia.Datastore;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class DeviceTagServiceImpl implements DeviceTagService {
    private final Datastore datastore;

    @Inject
    public DeviceTagServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public List<DeviceTag> getAllTags() {
        // Counts devices per tag: the tags are a Set, so each device adds at most one to a tag's
        // count; tags group by Tag's equals and hashCode, and the result order is unspecified.
        return datastore.find(Device.class).iterator().toList().stream().flatMap(d -> d.getTags().stream())
                .collect(Collectors.groupingBy(t -> t, Collectors.counting())).entrySet().stream()
                .map(e -> new DeviceTag(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    /**
     * Applies the change to each chosen device; answers how many it changed.
     */
    private long change(Predicate<Device> chosen, Predicate<Set<Tag>> change) {
        // Set.add and Set.remove answer true only when the set changed, so only changed devices
        // are saved and counted. Adding a tag to three chosen devices, two of which already have
        // it, saves one device and returns 1.
        return datastore.find(Device.class).iterator().toList().stream()
                .filter(d -> chosen.test(d) && change.test(d.getTags())).peek(datastore::save).count();
    }

    @Override
    public long addTagToDevices(Tag tag, Set<UUID> deviceIds) {
        return change(d -> deviceIds.contains(d.getId()), tags -> tags.add(tag));
    }

    @Override
    public long removeTagFromDevices(Tag tag, Set<UUID> deviceIds) {
        return change(d -> deviceIds.contains(d.getId()), tags -> tags.remove(tag));
    }

    @Override
    public long removeTagFromAllDevices(Tag tag) {
        return change(d -> true, tags -> tags.remove(tag));
    }
}
