package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many of a device's stored configs are kept.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigHistory {
    int keepLast;
}
