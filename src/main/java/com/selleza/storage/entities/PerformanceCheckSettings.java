/*
 * Carries the single download size that a performance check transfers.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a performance check transfers.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PerformanceCheckSettings {
    int downloadSize;
}
