package com.selleza.services.dto;

import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.SshConfig;

import java.util.UUID;

import lombok.Value;

/**
 * Where and how to reach a device over SSH.
 */
@Value
public class SshConnectionInfo {
    ConnectionAddress connectionAddress;
    SshConfig sshConfig;
    UUID deviceId;
    boolean usingConAg;
    boolean ignoreAntilockout;
}
