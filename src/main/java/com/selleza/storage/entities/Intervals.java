package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Minutes between a device's periodic checks; 0 switches a check off.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Intervals {
    int configCheckMinutes = 60;
    int updateCheckMinutes = 1440;
    int performanceCheckMinutes = 60;
}
