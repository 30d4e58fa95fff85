/*
 * Carries a new device's input for Bean Validation: name non-blank, OS required.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.SshConfig;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

/**
 * A new device's data.
 */
@Data
public class DeviceCreateDto {
    @NotBlank
    String name;
    @NotNull
    Device.DeviceOs os;
    @NotNull
    @Size(min = 1, max = 10)
    @Valid
    List<ConnectionAddress> connectionAddresses;
    @Valid
    SshConfig sshConfig;
    UUID deviceGroup;
    String webUiScheme;
}
