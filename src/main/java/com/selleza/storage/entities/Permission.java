/*
 * Defines a permission record that is stored in the "permissions" collection and served as a
 * JSON:API resource, which can be read only with the "permissions:read" permission. The public
 * builder takes only the business fields. It fills in a random id and the current time. Field
 * setters are package-private, so only code in this package can change a permission once it is
 * built.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiResource;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = Permission.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = Permission.COLLECTION_NAME)
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PACKAGE, force = true)
@Permissions(get = @RequiresPermissions(value = "permissions:read"))
public class Permission {

    /**
     * The same constant names both the stored collection and the JSON:API resource type, so
     * changing it renames both.
     */
    public static final String COLLECTION_NAME = "permissions";

    @Id
    @JsonApiId
    @Setter(value = AccessLevel.PACKAGE)
    UUID id;

    @Setter(value = AccessLevel.PACKAGE)
    Instant createdAt;

    @NonNull
    @Setter(value = AccessLevel.PACKAGE)
    String createdBy;

    @NonNull
    @Setter(value = AccessLevel.PACKAGE)
    Instant validSince;

    @NonNull
    @Setter(value = AccessLevel.PACKAGE)
    Instant validTo;

    /**
     * A primitive int defaults to 0 when it is not supplied, and nothing here checks its range.
     */
    @Setter(value = AccessLevel.PACKAGE)
    int limit;

    @NonNull
    @Setter(value = AccessLevel.PACKAGE)
    UUID license;

    /**
     * Jackson leaves this field out of JSON output, but it must still be non-null when the object
     * is built.
     */
    @JsonIgnore
    @NonNull
    @Setter(value = AccessLevel.PACKAGE)
    String imported;

    /**
     * Equality covers every field, id and createdAt included, so two builds from identical inputs
     * are never equal.
     */
    @Builder
    public Permission(
        @NonNull String createdBy,
        @NonNull Instant validSince,
        @NonNull Instant validTo,
        int limit,
        @NonNull UUID license,
        @NonNull String imported
    ) {
        // Delegates to the all-args constructor with a fresh random UUID and Instant.now() for id
        // and createdAt.
        this(UUID.randomUUID(), Instant.now(), createdBy, validSince, validTo, limit, license, imported);
    }

}
