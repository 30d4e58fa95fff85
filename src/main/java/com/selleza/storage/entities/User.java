package com.selleza.storage.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An account of the "users" collection: salted password hash, permission strings ("*" for all)
 * and the device groups whose devices the user reaches.
 */
@Entity(value = User.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class User implements UserLabel {

    public static final String COLLECTION_NAME = "users";

    @Id
    UUID id;
    String username;
    @JsonIgnore
    String passwordHash;
    @JsonIgnore
    String salt;
    Set<String> permissions = new HashSet<>();
    Set<UUID> deviceGroups = new HashSet<>();

    public boolean canAccess(Device device) {
        return permissions.contains("*") || (device.getDeviceGroup() != null && deviceGroups.contains(device.getDeviceGroup()));
    }
}
