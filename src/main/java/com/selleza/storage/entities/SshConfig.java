package com.selleza.storage.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.morphia.annotations.Entity;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How to log in to a device over SSH: a password, or a private key in OpenSSH form.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SshConfig {
    @NotBlank
    String username;
    @NotNull
    AuthType authType;
    @NotNull
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    Secret secret;

    public enum AuthType {
        password, key
    }
}
