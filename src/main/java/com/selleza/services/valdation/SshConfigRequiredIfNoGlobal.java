/*
 * Constraint on a device's SshConfig field: a missing value is accepted only while the newest
 * system settings carry a global SSH config.
 */
package com.selleza.services.valdation;

import com.selleza.storage.entities.SshConfig;
import com.selleza.storage.entities.SystemSettings;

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
 * A device without its own SSH config needs the global one of the system settings.
 */
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = SshConfigRequiredIfNoGlobal.Validator.class)
public @interface SshConfigRequiredIfNoGlobal {
    String message() default "SSH config is required, because no global SSH config is set";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<SshConfigRequiredIfNoGlobal, SshConfig> {
        @Inject
        Datastore datastore;

        @Override
        public boolean isValid(SshConfig value, ConstraintValidatorContext context) {
            // The database is read only when the value is null, so a present config passes without
            // a lookup. The settings are read again on each call, so a global config added later
            // makes later checks pass.
            return value != null || SystemSettings.newest(datastore).getSshConfig() != null;
        }
    }
}
