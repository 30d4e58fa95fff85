package com.selleza.storage.entities;

import dev.morphia.Datastore;
import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The system settings; the oldest document's id is the instance ID.
 */
@Entity(value = SystemSettings.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class SystemSettings {

    public static final String COLLECTION_NAME = "system_settings";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    boolean downloadLicenseRenewals = true;
    boolean firewallUpdatesDisabled;
    SshConfig sshConfig;
    ProxySettings proxySettings;

    /**
     * The newest settings document, which holds the settings in force.
     */
    public static SystemSettings newest(Datastore datastore) {
        return datastore.find(SystemSettings.class).first(new FindOptions().sort(Sort.descending("createdAt")));
    }
}
