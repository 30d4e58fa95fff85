/*
 * Stored record of a managed firewall: its identity, OS and version, how to reach it over SSH and
 * the web UI, its check schedule and switch-off flags, its group, tags and connection agent
 * settings. Nested objects are embedded, while the device group is kept as a plain id.
 */
package com.selleza.storage.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed firewall, kept in the "devices" collection.
 */
@Entity(value = Device.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class Device implements DeviceLabel {

    public static final String COLLECTION_NAME = "devices";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    String name;
    /**
     * The OS decides which strategies apply; VersionAndUpdatesCheckStrategyFactory accepts only
     * pfSense.
     */
    DeviceOs os;
    String version;
    List<ConnectionAddress> connectionAddresses = new ArrayList<>();
    ConnectionAddress connectionAddressInUse;
    String webUiScheme = "https";
    SshConfig sshConfig;
    Address location;
    Intervals intervals = new Intervals();
    Disabled disabled = new Disabled();
    ConfigHistory configHistory;
    UUID deviceGroup;
    Set<Tag> tags = new HashSet<>();
    RemoteConfig remoteConfig;
    boolean connectionAgentUpdateInProgress;
    String connectionAgentVersion;
    @JsonIgnore
    Set<String> restrictedRules = new HashSet<>();

    public enum DeviceOs {
        pfSense, OPNsense, SelleZaFirewall
    }

    public boolean usesConnectionAgent() {
        // A device counts as using the connection agent exactly when it has a RemoteConfig, so
        // clearing remoteConfig also stops the agent version query.
        return remoteConfig != null;
    }

    /**
     * The connection agent's key and the ports of its reverse tunnels on this server.
     */
    @Entity
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RemoteConfig {
        String publicKey;
        int mainTunnelPort;
        int dvTunnelPort;
    }
}
