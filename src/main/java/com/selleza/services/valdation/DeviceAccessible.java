/*
 * Bean Validation constraint on a device id. The Validator loads the Device by _id and asks the
 * current user whether it can access it. A null id passes, and only a present id is looked up.
 * isAccessible is static and package-visible, and DevicesAccessible reuses it for each id of a
 * collection.
 */
package com.selleza.services.valdation;

import com.selleza.security.UserRealm;
import com.selleza.storage.entities.Device;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.UUID;

import javax.inject.Inject;
import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The device exists and the current user reaches it.
 */
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DeviceAccessible.Validator.class)
public @interface DeviceAccessible {
    String message() default "device does not exist or is not accessible";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<DeviceAccessible, UUID> {
        @Inject
        Datastore datastore;

        @Override
        public boolean isValid(UUID value, ConstraintValidatorContext context) {
            return value == null || isAccessible(datastore, value);
        }

        static boolean isAccessible(Datastore datastore, UUID id) {
            // first() gives null when no document matches. A missing device then fails the same
            // way as one the user cannot access.
            Device device = datastore.find(Device.class).filter(Filters.eq("_id", id)).first();
            return device != null && UserRealm.currentUser().canAccess(device);
        }
    }
}
