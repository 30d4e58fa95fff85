/*
 * Reads one gateway's status, delay, standard deviation and loss from a map of raw values, keyed
 * by gateway name, into decimal fields.
 */
package com.selleza.storage.entities;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The dpinger statistics of one gateway.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GatewayPerformanceCheck {
    String name;
    String status;
    BigDecimal delayMs;
    BigDecimal stddevMs;
    BigDecimal lossPerc;

    /**
     * Reads one gateway of pfSense's or OPNsense's gateway status ("0.5ms", "0.0 %", ...).
     */
    public static GatewayPerformanceCheck parseAllSenses(Map.Entry<String, Map<String, ?>> entry) {
        Map<String, ?> v = entry.getValue();
        return new GatewayPerformanceCheck(entry.getKey(), Objects.toString(v.get("status"), null),
                number(v.get("delay")), number(v.get("stddev")), number(v.get("loss")));
    }

    private static BigDecimal number(Object value) {
        // Every character except digits, dot and minus is removed: "0.5ms" gives 0.5 and "0.0 %"
        // gives 0.0. A missing value, or one with no digits left, gives null.
        String s = value == null ? "" : value.toString().replaceAll("[^0-9.\\-]", "");
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
