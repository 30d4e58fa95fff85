package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What is switched off for a device: its periodic checks, and firewall rule and alias updates.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Disabled {
    boolean device;
    boolean firewallUpdates;
}
