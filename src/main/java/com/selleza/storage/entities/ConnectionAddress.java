package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An address the device answers SSH on, with the port of its web UI there; a key of the SSH session cache.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionAddress {
    String address;
    int port = 22;
    int webUiPort = 443;
}
