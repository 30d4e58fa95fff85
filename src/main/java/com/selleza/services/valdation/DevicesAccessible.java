/*
 * Applies DeviceAccessible's check to each id of a collection and fails when any one id is missing
 * or cannot be accessed.
 */
package com.selleza.services.valdation;

import java.util.Collection;
import java.util.UUID;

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
 * Each of the devices exists and the current user reaches it.
 */
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DevicesAccessible.Validator.class)
public @interface DevicesAccessible {
    String message() default "some devices do not exist or are not accessible";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<DevicesAccessible, Collection<UUID>> {
        @Inject
        Datastore datastore;

        @Override
        public boolean isValid(Collection<UUID> value, ConstraintValidatorContext context) {
            // A null collection passes, and so does an empty one, since allMatch is true when
            // there are no elements. Checking stops at the first id that fails, so later ids are
            // not looked up.
            return value == null || value.stream().allMatch(id -> DeviceAccessible.Validator.isAccessible(datastore, id));
        }
    }
}
