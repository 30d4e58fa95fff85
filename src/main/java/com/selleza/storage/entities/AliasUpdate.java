/*
 * Records a request to change aliases on one device and tracks its outcome, using the rules update
 * status and rejection reason types. A new instance starts as REQUESTED, with a random id and the
 * creation time. The creator and the device are stored as id-only references, serialized as their
 * label views, and a missing referent is ignored on load.
 */
package com.selleza.storage.entities;

import com.selleza.aliases.AliasChange;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One set of alias changes applied to a single device, with its outcome.
 */
@Entity(value = AliasUpdate.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class AliasUpdate implements HasDeviceReference {

    public static final String COLLECTION_NAME = "alias_updates";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    @JsonSerialize(as = UserLabel.class)
    @Reference(idOnly = true, ignoreMissing = true)
    User createdBy;
    @JsonSerialize(as = DeviceLabel.class)
    @Reference(idOnly = true, ignoreMissing = true)
    Device device;
    List<AliasChange> changes;
    RulesUpdate.RulesUpdateStatus status = RulesUpdate.RulesUpdateStatus.REQUESTED;
    RulesUpdate.RulesUpdateRejectionReason rejectionReason;
    Instant finishedAt;

    public AliasUpdate(User createdBy, Device device, List<AliasChange> changes) {
        this.createdBy = createdBy;
        this.device = device;
        this.changes = changes;
    }
}
