/*
 * Tracks one request to apply a list of rule changes to a device, from creation through start to a
 * final or rejected state. The builder stores the creator, device, request and changes, and sets
 * the status to REQUESTED. Callers then use markStarted, markFinishedWithStatus or markRejected,
 * each of which stamps the matching timestamp. getRulesUpdateStrategy picks a factory method from
 * the device OS, and equality rests on the id alone.
 */
package com.selleza.storage.entities;

import com.selleza.rules.RuleChange;
import com.selleza.rules.RuleChangeList;
import com.selleza.security.Permissions;
import com.selleza.services.strategies.RulesUpdateStrategy;
import com.selleza.services.strategies.RulesUpdateStrategyFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;
import dev.morphia.annotations.Version;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

import scala.jdk.javaapi.CollectionConverters;

@Entity(value = RulesUpdate.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "rulesUpdates")
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Permissions(get = @RequiresPermissions("rules_updates:read"))
public class RulesUpdate implements HasDeviceReference{

    public static final String COLLECTION_NAME = "rules_updates";
    public static final String DEVICE_PROP = "device";
    public static final String CREATED_BY_PROP = "createdBy";

    /**
     * The id is the only field in equals/hashCode, so two copies with the same id are equal
     * whatever their status or version.
     */
    @Id
    @JsonApiId
    @EqualsAndHashCode.Include
    UUID id = UUID.randomUUID();

    /**
     * Morphia's version field bumps on each save and rejects saving a stale copy. It is hidden
     * from JSON.
     */
    @Version
    @JsonIgnore
    Long version;

    Instant createdAt = Instant.now();

    /**
     * Only the user's id is stored. JSON renders it through the UserLabel view, and JSON:API sends
     * only the id.
     */
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NonNull
    User createdBy;

    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "rulesUpdates")
    @Reference(idOnly = true)
    Device device;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    RulesUpdateRequest request;

    /**
     * Public setters let callers change status and rejectionReason without the timestamps that the
     * mark methods record.
     */
    @Setter
    RulesUpdateStatus status;

    @Setter
    RulesUpdateRejectionReason rejectionReason;

    @Setter(value = AccessLevel.PRIVATE)
    Instant startedAt;

    @Setter(value = AccessLevel.PRIVATE)
    Instant finishedAt;

    @Setter(value = AccessLevel.PRIVATE)
    List<RuleChange> changes;

    public UUID getId() {
        return id;
    }

    @Builder
    public RulesUpdate(
        final User createdBy,
        final Device device,
        final RuleChangeList changes,
        final RulesUpdateRequest request
    ) {
        this.createdBy = createdBy;
        this.device = device;
        // The changes come as a Scala collection and are turned into a java.util.List. A null
        // changes argument throws NullPointerException here.
        this.changes = CollectionConverters.asJava(changes.changes());
        // Each new update starts as REQUESTED, with startedAt and finishedAt left null until a
        // mark method runs.
        this.status = RulesUpdateStatus.REQUESTED;
        this.request = request;
    }

    /**
     * The field initializers still run here, so even this constructor gives the object a fresh id
     * and createdAt.
     */
    protected RulesUpdate() {
    }

    /**
     * The constants after the marker describe request-level states. Of these, only REJECTED is set
     * by code in this class, through markRejected.
     */
    public enum RulesUpdateStatus {
        REQUESTED,
        STARTED,
        SUCCESSFUL,
        FAILED,
        DEVICE_NOT_REACHABLE,
        INTERRUPTED,
        NOT_APPLICABLE,

        /* Request Statuses */
        REQUEST_WAITING,
        REQUEST_IN_PROGRESS,
        REQUEST_FINISHED,
        REQUEST_FINISHED_ERRORS,
        REJECTED
    }

    public enum RulesUpdateRejectionReason {
        FIREWALL_UPDATES_DISABLED_GLOBALLY,
        FIREWALL_UPDATES_DISABLED_FOR_DEVICE,
        VERSION_NOT_SUPPORTED
    }

    /**
     * Picks the strategy from the device OS: SelleZaFirewall shares the OPNsense strategy. A null OS
     * or any other OS throws IllegalStateException.
     */
    @JsonIgnore
    public RulesUpdateStrategy getRulesUpdateStrategy(RulesUpdateStrategyFactory factory) {
        // The OS is checked first because a switch on a null enum would throw NullPointerException
        // instead of this message.
        if (device.getOs() == null) {
            throw new IllegalStateException("Cannot get OS update strategy for unknown OS.");
        }
        switch (device.getOs()) {
            // This case falls through, so SelleZaFirewall devices use the OPNsense strategy.
            case SelleZaFirewall:
            case OPNsense:
                return factory.createOpnsenseRulesUpdateStrategy(this);
            case pfSense:
                return factory.createPfSenseRulesUpdateStrategy(this);
            default:
                throw new IllegalStateException("Cannot get OS update strategy for unsupported OS[" + device.getOs() + "].");
        }
    }

    /**
     * The current status is not checked, so calling this again resets startedAt.
     */
    public void markStarted() {
        startedAt = Instant.now();
        status = RulesUpdateStatus.STARTED;
    }

    /**
     * Any status is accepted, even a non-final one such as STARTED, and finishedAt is set
     * regardless.
     */
    public void markFinishedWithStatus(RulesUpdateStatus status) {
        finishedAt = Instant.now();
        this.status = status;
    }

    /**
     * Rejection sets the status, the reason and finishedAt together but leaves startedAt
     * untouched.
     */
    public void markRejected(RulesUpdateRejectionReason rejectionReason) {
        this.status = RulesUpdateStatus.REJECTED;
        this.rejectionReason = rejectionReason;
        this.finishedAt = Instant.now();
    }

}
