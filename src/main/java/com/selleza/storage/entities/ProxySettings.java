/*
 * Groups the direct view's on/off switch, its missing-origin allowance and the origins it allows.
 */
package com.selleza.storage.entities;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The direct view's settings, kept with the system settings.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProxySettings {
    boolean proxyEnabled;
    boolean permitMissingOrigin;
    /**
     * Starts as an empty list, so a no-args instance never returns null here; the all-args
     * constructor can still pass null.
     */
    List<URI> allowedOrigins = new ArrayList<>();
}
