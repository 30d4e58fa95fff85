/*
 * Embedded street, city and country of a device's location, with Lombok accessors.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a device stands.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Address {
    String street;
    String city;
    String country;
}
