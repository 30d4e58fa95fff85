/*
 * Checks a device group id against the raw "device_groups" collection by counting documents with
 * that _id, without mapping an entity, and then checks the current user's rights. A user holding
 * the "*" permission reaches any existing group; any other user needs the id among their device
 * groups.
 */
package com.selleza.services.valdation;

import com.selleza.security.UserRealm;
import com.selleza.storage.entities.User;

import java.util.UUID;

import org.bson.Document;

import dev.morphia.Datastore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Inject;
import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The device group exists in "device_groups" and the current user reaches it; null removes the group.
 */
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DeviceGroupAccessible.Validator.class)
public @interface DeviceGroupAccessible {
    String message() default "device group does not exist or is not accessible";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<DeviceGroupAccessible, UUID> {
        @Inject
        Datastore datastore;

        @Override
        public boolean isValid(UUID value, ConstraintValidatorContext context) {
            User user = UserRealm.currentUser();
            // && binds tighter than ||, so a null id passes at once, though currentUser has
            // already been fetched. A non-null id must both exist and be reachable, and the count
            // query runs before the permission check.
            return value == null || datastore.getDatabase().getCollection("device_groups").countDocuments(new Document("_id", value)) > 0
                    && (user.getPermissions().contains("*") || user.getDeviceGroups().contains(value));
        }
    }
}
